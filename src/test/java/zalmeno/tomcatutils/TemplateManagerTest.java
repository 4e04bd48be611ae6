/*
 * Checks the SMS and mail template managers. It covers loading a template file per application,
 * filling $$name$$ and ##name## bookmarks, the fallback when the file is missing, the three
 * directory layouts picked by the appname template type, and the report of which variables are
 * present. Template files are written under each application's home before they are read.
 */
package zalmeno.tomcatutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import zalmeno.TestSupport;

class TemplateManagerTest {

    private static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    @Test
    void smsTemplateIsComposedWithClearAndSecretBookmarks() throws Exception {
        WebAppConfig conf = TestSupport.conf("tplsms");
        // In the default layout the file name is the app name, an underscore, then the template
        // name. The clear value is keyed by its bare name, the secret one by its whole ##otp##
        // marker.
        write(TestSupport.home("tplsms").resolve("webconf/sms/tplsms_otp.txt"), "Ciao $$nome$$, il codice e' ##otp##");
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("nome", "<Anna & Co>");
        values.put("##otp##", "123456");

        // Text read from a file gains a trailing newline. With both flags true, the clear value is
        // HTML-escaped and the secret becomes one asterisk per character, six for 123456.
        assertEquals("Ciao <Anna & Co>, il codice e' 123456\n", conf.getSmsManager().compose(values, "otp.txt", null, false, false));
        assertEquals("Ciao &lt;Anna &amp; Co&gt;, il codice e' ******\n", conf.getSmsManager().compose(values, "otp.txt", null, true, true));
    }

    @Test
    void missingTemplateFallsBackToTheDefaultTextOrFileOrFails() throws Exception {
        WebAppConfig conf = TestSupport.conf("tpldefault");
        Path mail = TestSupport.home("tpldefault").resolve("webconf/mail");
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("nome", "Anna");

        // With no file, the default text is itself the template and gets no newline; a blank
        // default gives NO TEMPLATE FOUND.
        assertEquals("Gentile Anna", conf.getMailManger().compose(values, "assente.html", "Gentile $$nome$$", false, false));
        IOException noText = assertThrows(IOException.class, () -> conf.getMailManger().compose(values, "assente.html", " ", false, false));
        assertEquals("NO TEMPLATE FOUND", noText.getMessage());

        // With DEFAULT_TEMPLATE_AS_FILE the default names another template, resolved with the same
        // prefix: base.html reads tpldefault_base.html. A missing default file also fails.
        MailTemplateManager byFile = new MailTemplateManager(mail.toString(), "tpldefault", conf,
                TemplateManager.APPNAME_AS_TEMPLATE_NAME_PREFIX, TemplateManager.DEFAULT_TEMPLATE_AS_FILE, "");
        write(mail.resolve("tpldefault_base.html"), "Base per $$nome$$");
        assertEquals("Base per Anna\n", byFile.compose(values, "assente.html", "base.html", false, false));
        IOException noFile = assertThrows(IOException.class, () -> byFile.getTemplateBody("assente.html", "manca.html"));
        assertEquals("NO TEMPLATE FOUND", noFile.getMessage());
    }

    @Test
    void appnameTemplateTypeChoosesPrefixSubdirOrCustomDir() throws Exception {
        WebAppConfig conf = TestSupport.conf("tpllayout");
        Path sms = TestSupport.home("tpllayout").resolve("webconf/sms");
        write(sms.resolve("tpllayout_t.txt"), "prefisso");
        write(sms.resolve("tpllayout/t.txt"), "sottodirectory");
        write(sms.resolve("mia/t.txt"), "personalizzata");

        String[] expected = { "prefisso\n", "sottodirectory\n", "personalizzata\n" };
        // Type 1 reads tpllayout_t.txt, type 2 the tpllayout subdirectory and type 3 the custom
        // directory mia passed last, so expected[type - 1] is the file written for each.
        for (int type = 1; type <= 3; type++) {
            SmsTemplateManager manager = new SmsTemplateManager(sms.toString(), "tpllayout", conf, type,
                    TemplateManager.DEFAULT_TEMPLATE_AS_TEXT, "mia");
            assertEquals(expected[type - 1], manager.getTemplateBody("t.txt", null));
        }
        // Type 9 matches none of these and fails with WRONG APPNAME TYPE, even though a default x
        // is given.
        SmsTemplateManager wrongType = new SmsTemplateManager(sms.toString(), "tpllayout", conf, 9, 1, "");
        assertEquals("WRONG APPNAME TYPE", assertThrows(IOException.class, () -> wrongType.getTemplateBody("t.txt", "x")).getMessage());
    }

    @Test
    void variablePresenceIsCheckedBothWays() throws Exception {
        WebAppConfig conf = TestSupport.conf("tplcheck");
        Map<String, String> values = new HashMap<String, String>();
        values.put("nome", "Anna");
        values.put("pin", null);
        values.put("extra", "x");

        Map<String, TemplateVariablePresenceCheckEnum> result = conf.getSmsManager()
                .checkVariablePresence("$$nome$$ ##pin## $$data$$", values, false, false);

        // Every name in the template or the map gets a verdict: OK when it has a value,
        // MISSING_VALUE when mapped to null, MISSING_KEY when only in the template, UNKNOWN_KEY
        // when only in the map.
        assertEquals(Map.of("nome", TemplateVariablePresenceCheckEnum.OK, "pin", TemplateVariablePresenceCheckEnum.MISSING_VALUE,
                "data", TemplateVariablePresenceCheckEnum.MISSING_KEY, "extra", TemplateVariablePresenceCheckEnum.UNKNOWN_KEY), result);
        assertFalse(TemplateVariablePresenceCheckEnum.hasAllOk(result));
        assertTrue(TemplateVariablePresenceCheckEnum.hasMissingVariable(result));
        assertTrue(TemplateVariablePresenceCheckEnum.hasMissingKey(result));
        assertTrue(TemplateVariablePresenceCheckEnum.hasUnknownKey(result));
    }
}
