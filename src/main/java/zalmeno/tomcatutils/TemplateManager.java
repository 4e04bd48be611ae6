package zalmeno.tomcatutils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Classe per la composizione dei messaggi partendo da un messaggio template e
 * sostituendo dei valori alle variabili presenti nel corpo del messaggio
 * rappresentate da $$Nomevariabile$$ (case-sensitive). Se la variabile è
 * oscurabile è racchiusa tra ##
 */
public abstract class TemplateManager {

    public static final String TEMPLATE_SEPARATOR = "_";
    public static final String TEMPLATE_CLEAR_VALUE_PREFIX = "$$";
    public static final String TEMPLATE_CLEAR_VALUE_SUFFIX = "$$";
    public static final String TEMPLATE_SECURE_VALUE_PREFIX = "##";
    public static final String TEMPLATE_SECURE_VALUE_SUFFIX = "##";

    private static final String REGEX_BOOKMARK = "\\S+";
    /**
     * Lazy \S+? stops at the first closing marker, so "$$a$$b$$" yields "$$a$$". A bookmark never
     * contains whitespace and needs at least one character between its markers.
     */
    private static final String REGEX_SEARCH_TEMPLATE = "(\\$\\$\\S+?\\$\\$|##\\S+?##)";
    private static final Pattern PATTERN_SEARCH_TEMPLATE = Pattern.compile(REGEX_SEARCH_TEMPLATE);
    
    protected static final String NO_TEMPLATE_FOUND = "NO TEMPLATE FOUND";

    // in questa variabile viene salvato:
    // o il nome dell’applicazione che effettua il load dei messaggi (tomcatclient, authserver, iprovider,..)
    // o il nome di una sottodirectory (vedi prossima riga)
    // o il nome della directory locale dove vengono salvati i template (tipo dei template come business o altro)
    protected String appName;

    // path su file system dei template
    protected String path;

    // contiene le configurazioni, che vengono aggiornate a runtime se viene
    // modificato il file di configurazione
    protected WebAppConfig appConfig;
       
    // definisce il nome di una directory personalizzata nella quale salvare i templats
    // il nome della directory è valorizzato sulla base del parametro 
    // della configurazione PARAMETER_CUSTOM_TEMPLATE_DIR_NAME
    protected String customTemplateDirName;
    
    // indica come utilizzare il nome dell’applicazione per determinare il template
    // da utilizzare
    protected int appNameType;
    
    // valore per i template quando associati al nome dell’applicazione: (nome applicazione)_
    public static final int APPNAME_AS_TEMPLATE_NAME_PREFIX = 1;
    // valore per i template quando associati al nome dell’applicazione: (nome applicazione)/
    public static final int APPNAME_AS_TEMPLATE_SUBDIR = 2;
    // valore per i template quando associati al nome dell’applicazione: (custom name)/
    public static final int APPNAME_AS_CUSTOM_TEMPLATE_DIR_NAME = 3;
    // errore sul tipo dell’applicazione (tra quelle consentite)
    protected static final String APPNAME_TYPE_ERROR = "WRONG APPNAME TYPE";


    // definisce il tipo di default template da utilizzare
    protected int defTemplateType;
    
    // il template di default è memorizzato a livello stringa
    public static final int DEFAULT_TEMPLATE_AS_TEXT = 1;
    // il template di default è memorizzato a livello file
    public static final int DEFAULT_TEMPLATE_AS_FILE = 2;
    // errore sul tipo di template di defult (tra quelli consentiti)
    protected static final String DEFAULT_TEMPLATE_TYPE_ERROR = "WRONG DEFAULT TEMPLATE TYPE";

    protected static final String PARAMETER_APPNAME_TEMPLATE_TYPE = "appname_template_type";
    protected static final String DEFAULT_APPNAME_TEMPLATE_TYPE = "1";   
    
    protected static final String PARAMETER_DEFAULT_TEMPLATE_TYPE = "default_template_type";
    protected static final String DEFAULT_DEFAULT_TEMPLATE_TYPE = "1";   
    
    protected static final String PARAMETER_CUSTOM_TEMPLATE_DIR_NAME = "custom_template_dir_name";
    protected static final String DEFAULT_CUSTOM_TEMPLATE_DIR_NAME = "";
    
    protected TemplateManager(String path, String appName, WebAppConfig appConfig, int appNameType, int defTemplateType, String customTemplateDirName) {
        this.path = path;
        this.appName = appName;
        this.appConfig = appConfig;
        this.appNameType = appNameType;
        this.defTemplateType = defTemplateType;
        this.customTemplateDirName = customTemplateDirName;
    }
 
    /**
     * Method per la composizione del template, cerca il template, sostituisce
     * i valori ai bookmark e tratta le exception.
     *
     * @param replaceMap mappa dei bookmark e dei valori da sostituire
     * @param templateName nome del template (va a comporre il nome del file
     * insieme a "path" e al prefisso dell'applicazione)
     * @param templateDefault template di default
     * @param obfuscate
     * @throws java.lang.Exception
     * @return
     */
    @Deprecated
    public String compose(HashMap<String, String> replaceMap, String templateName, String templateDefault, boolean obfuscate) throws Exception {
        return compose(replaceMap, templateName, templateDefault, obfuscate, false);
    }

    public String compose(HashMap<String, String> replaceMap, String templateName, String templateDefault, boolean obfuscate, boolean encodeHtml) throws Exception {

        // The lookup runs outside the try, so a missing template's IOException reaches the caller
        // without being logged here.
        File templateFile = checkTemplatePath(templateName, templateDefault);

        String body = "";
        try {
            body = getTemplateBody(templateFile, templateDefault);

            // HashMap iteration order is unspecified, so if a value itself contains another
            // bookmark, that bookmark may or may not be replaced too.
            for (Map.Entry<String, String> entry : replaceMap.entrySet()) {
                String value = entry.getValue();
                // Entries with a null value are skipped, so their bookmark stays in the body as
                // written.
                if (value != null) {
                    BV bookmarkValue = composeBookmarkAndValue(entry.getKey(), value, obfuscate, encodeHtml);
                    body = body.replace(bookmarkValue.getBookmark(), bookmarkValue.getValue());
                }
            }
        } catch (Exception ex) {
            WebAppConfig.getLogger(appName).error("Errore in composizione messaggio", ex);
            // se NON sei riuscito a leggere il template o a comporre il messaggio, alza
            // l’eccezione, in modo tale che il chiamante possa gestire il problema
            throw ex;
        }

        return body;
    }

    /**
     * Classe di utilità interna
     */
    final protected class BV {

        private final String bookmark;
        private final String value;

        public BV(String bookmark, String value) {
            this.bookmark = bookmark;
            this.value = value;
        }

        /**
         * Ritorna il segnaposto da cercare nel template
         *
         * @return
         */
        public final String getBookmark() {
            return bookmark;
        }

        /**
         * Ritorna il valore da sostituire al segnaposto
         *
         * @return
         */
        public final String getValue() {
            return value;
        }
    }

    /**
     * Ritorna in chiave pulita il bookmark passato
     *
     * @param bookmark
     * @return
     */
    final protected String cleanBookmark(String bookmark) {
        String rv;
        if (bookmark.startsWith(TEMPLATE_CLEAR_VALUE_PREFIX)) {
            // Relies on the bookmark being at least prefix plus suffix long, which the search
            // pattern guarantees. For example, "##pin##" gives "pin".
            rv = bookmark.substring(TEMPLATE_CLEAR_VALUE_PREFIX.length(), bookmark.length() - TEMPLATE_CLEAR_VALUE_SUFFIX.length());
        } else if (bookmark.startsWith(TEMPLATE_SECURE_VALUE_PREFIX)) {
            rv = bookmark.substring(TEMPLATE_SECURE_VALUE_PREFIX.length(), bookmark.length() - TEMPLATE_SECURE_VALUE_SUFFIX.length());
        } else {
            // Any other string is returned unchanged as the key.
            rv = bookmark;
        }
        return rv;
    }

    /**
     * Per tenere separati i dettagli di codifica (es. sanitizzazione html)
     * realizzo una routine dove composerò il bookmark e il relativo valore,
     * codificato o meno
     *
     * @param key
     * @param value
     * @param obfuscate
     * @param encodeHtml
     * @return
     */
    protected BV composeBookmarkAndValue(String key, String value, boolean obfuscate, boolean encodeHtml) {
        String bookmark = key;
        String text;
        if (encodeHtml) {
            text = StringEscapeUtils.escapeHtml(value);
            // Only the platform line separator becomes <br/>. On a platform whose separator is
            // "\r\n", a lone "\n" inside the value is left as is.
            text = text.replace(System.getProperty("line.separator"), "<br/>");
        } else {
            text = value;
        }

        // Masking applies only to keys wrapped in ##. A key in $$...$$ is kept as is, and any
        // other key becomes $$key$$, so a bare key never targets a ## bookmark.
        if ((bookmark.startsWith(TEMPLATE_SECURE_VALUE_PREFIX) && bookmark.endsWith(TEMPLATE_SECURE_VALUE_SUFFIX))) {
            if (obfuscate) {
                // The mask length comes from the raw value, not the HTML-escaped text, so "a&b"
                // becomes "***" even with encodeHtml set.
                text = StringUtils.repeat("*", value.length());
            }
        } else if (!bookmark.startsWith(TEMPLATE_CLEAR_VALUE_PREFIX) || !bookmark.endsWith(TEMPLATE_CLEAR_VALUE_SUFFIX)) {
            // caso non standard (non prefissato da ## o $$)
            bookmark = TEMPLATE_CLEAR_VALUE_PREFIX + key + TEMPLATE_CLEAR_VALUE_SUFFIX;
        }

        return new BV(bookmark, text);
    }

    /**
     * Recupera il corpo del template limitandosi a recuperarlo da file.
     * Attenzione che in questo caso NON viene eseguita la sostituzione delle
     * variabili.
     *
     * @param templateName
     * @return il corpo del template
     */
    public String getTemplateBody(String templateName, String templateDefault) throws FileNotFoundException, UnsupportedEncodingException, IOException {
        File templateFile = checkTemplatePath(templateName, templateDefault);
        return getTemplateBody(templateFile, templateDefault);
    }

    protected String getTemplateBody(File templateFile, String templateDefault) throws FileNotFoundException, UnsupportedEncodingException, IOException {
        String body = "";
        BufferedReader br = null;
        try {
            if (templateFile.exists()) {
                InputStream is = new FileInputStream(templateFile);
                br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                String sTxt;
                while ((sTxt = br.readLine()) != null) {
                    // Every line gets "\n" appended, so the body always ends with a newline and
                    // "\r\n" endings come out as "\n".
                    body += sTxt + "\n";
                }
            } else {
                // se non riesco ad accedere al template specifico:
                if (defTemplateType == DEFAULT_TEMPLATE_AS_TEXT) {
                    // e la configurazione indica che posso utilizzare il template di default
                    body = templateDefault;
                } else if (defTemplateType == DEFAULT_TEMPLATE_AS_FILE) {
                    // il file di default viene già risolto in checkTemplatePath
                }
            }
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception ex) {
                    WebAppConfig.getLogger(appName).error("Errore chiusura BufferedReader", ex);
                }

            }
        }

        return body;
    }

    /**
     * Composizone del path del template controllandone l'esistenza ed
     * eventualmente gestendone l'assenza
     *
     * @param templateName template da cercareinterno alla directory dove sono
     * memorizzati i template (eventualmente in una sottodirectory con
     * caratteristiche specifiche
     * @param templateDefault template di default (nel caso in cui non sia
     * disponibile il template specifico): a seconda della configurazione è il
     * testo del template oppure il nome del file, cercato con lo stesso prefisso
     * @return
     * @throws IOException
     */
    protected File checkTemplatePath(String templateName, String templateDefault) throws IOException {
        String templatePathPrefix = composeTemplatePathPrefix();
        String templatePath = templatePathPrefix.concat(templateName);

        File templateFile = new File(templatePath);
        if (!templateFile.exists()) {
            // se non riesco ad accedere al template specifico:
            if (defTemplateType == DEFAULT_TEMPLATE_AS_TEXT) {
                // e non ho un template di default valorizzato, interrompo il processo
                if (StringUtils.isBlank(templateDefault)) {
                    throw new IOException(NO_TEMPLATE_FOUND, new Throwable(templateFile.getAbsolutePath() + " doesn't exist and default template is blank"));
                }
            } else if (defTemplateType == DEFAULT_TEMPLATE_AS_FILE) {
                // e la configurazione indica che il template di default è un file:
                // se ho un template di default valorizzato, lo cerco
                if (StringUtils.isBlank(templateDefault)) {
                    throw new IOException(NO_TEMPLATE_FOUND, new Throwable(templateFile.getAbsolutePath() + " doesn't exist and default template is blank"));
                }

                // The default file is looked up with the same prefix as the requested one, so both
                // live in the same directory or share the same name prefix.
                templatePath = templatePathPrefix.concat(templateDefault);
                templateFile = new File(templatePath);
                // se anche il file di default non esiste, interrompo il processo
                if (!templateFile.exists()) {
                    throw new IOException(NO_TEMPLATE_FOUND, new Throwable(templateFile.getAbsolutePath() + " doesn't exist and also default template doesn't exist"));
                }
            }
        }
        return templateFile;
    }

    /**
     * Composizone del path del template in termini di path e prefisso del nome
     * del template
     *
     * @return
     * @throws IOException
     */
    protected String composeTemplatePathPrefix() throws IOException {
        String templatePathPrefix;
        if (appNameType == APPNAME_AS_TEMPLATE_NAME_PREFIX) {
            // For example, path "/opt/tpl", appName "auth" and template "mail.txt" give
            // "/opt/tpl/auth_mail.txt"; with type 2 they give "/opt/tpl/auth/mail.txt".
            templatePathPrefix = path.concat(File.separator).concat(appName).concat(TEMPLATE_SEPARATOR);
        } else if (appNameType == APPNAME_AS_TEMPLATE_SUBDIR) {
            templatePathPrefix = path.concat(File.separator).concat(appName).concat(File.separator);
        } else if (appNameType == APPNAME_AS_CUSTOM_TEMPLATE_DIR_NAME) {
            templatePathPrefix = path.concat(File.separator).concat(customTemplateDirName).concat(File.separator);
        } else {
            // An unknown type is reported as an IOException, so callers handle it like a missing
            // template.
            throw new IOException(APPNAME_TYPE_ERROR);
        }

        return templatePathPrefix;
    }
    
    /**
     * Metodo di controllo della presenza del numero corretto di variabili
     * utilizzate nel template e passate dalla mappa
     *
     * @param body la stringa che rappresenta il template corrente
     * @param replaceMap la mappa che comprende le chiavi e le sostituzioni della
     * stessa
     * @param obfuscate non utilizzato
     * @param encodeHtml non utilizzato
     * @return la mappa di variabili dove la chiave è la variabile che ho cercato
     * (senza il raking di riconoscimento) e il valore è il tipo di errore
     */
    public Map<String, TemplateVariablePresenceCheckEnum> checkVariablePresence(String body, Map<String, String> replaceMap, boolean obfuscate, boolean encodeHtml) {

        Map<String, TemplateVariablePresenceCheckEnum> rv = new HashMap<>();

        // le chiavi della mappa non trovate nel template restano UNKNOWN_KEY
        for (String key : replaceMap.keySet()) {
            // Keys are compared with the cleaned name, so a map key written as "$$name$$" is never
            // matched and stays UNKNOWN_KEY.
            rv.put(key, TemplateVariablePresenceCheckEnum.UNKNOWN_KEY);
        }

        Matcher matcher = PATTERN_SEARCH_TEMPLATE.matcher(body);
        while (matcher.find()) {
            String foundBookmark = matcher.group();
            String foundKey = cleanBookmark(foundBookmark);
            if (replaceMap.containsKey(foundKey)) {
                if (replaceMap.get(foundKey) == null) {
                    // A bookmark used several times is written again with the same result, so the
                    // map holds one entry per name.
                    rv.put(foundKey, TemplateVariablePresenceCheckEnum.MISSING_VALUE);
                } else {
                    rv.put(foundKey, TemplateVariablePresenceCheckEnum.OK);
                }
            } else {
                // se la chiave del template non fa parte della mappa allora avrò MISSING_KEY
                rv.put(foundKey, TemplateVariablePresenceCheckEnum.MISSING_KEY);
            }
        }

        return rv;
    }

}
