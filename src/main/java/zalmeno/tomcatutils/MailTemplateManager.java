package zalmeno.tomcatutils;

/**
 * Composizione dei messaggi mail dai template della directory mail dell'applicazione
 */
public class MailTemplateManager extends TemplateManager {

    public MailTemplateManager(String path, String appName, WebAppConfig appConfig, int appNameType, int defTemplateType, String customTemplateDirName) {
        super(path, appName, appConfig, appNameType, defTemplateType, customTemplateDirName);
    }

}
