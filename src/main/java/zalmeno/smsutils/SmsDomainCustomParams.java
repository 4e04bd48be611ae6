/*
 * Plain settings for an SMS provider: provider name, main and alternative URL, username, password,
 * alias and quality. Only the two URLs, the username and the password have getters; provider,
 * alias and quality can be set but not read through this class.
 */
package zalmeno.smsutils;

public class SmsDomainCustomParams {

    private String smsProvider;
    private String smsUrl;
    private String smsAlternativeUrl;
    private String smsUsername;
    private String smsPassword;
    private String smsAlias;
    private String smsQuality;

    public void setSmsProvider(String smsProvider) {
        this.smsProvider = smsProvider;
    }

    public String getSmsUrl() {
        return smsUrl;
    }

    public void setSmsUrl(String smsUrl) {
        this.smsUrl = smsUrl;
    }

    public String getSmsAlternativeUrl() {
        return smsAlternativeUrl;
    }

    public void setSmsAlternativeUrl(String smsAlternativeUrl) {
        this.smsAlternativeUrl = smsAlternativeUrl;
    }

    public String getSmsUsername() {
        return smsUsername;
    }

    public void setSmsUsername(String smsUsername) {
        this.smsUsername = smsUsername;
    }

    public String getSmsPassword() {
        return smsPassword;
    }

    public void setSmsPassword(String smsPassword) {
        this.smsPassword = smsPassword;
    }

    public void setSmsAlias(String smsAlias) {
        this.smsAlias = smsAlias;
    }

    public void setSmsQuality(String smsQuality) {
        this.smsQuality = smsQuality;
    }
}
