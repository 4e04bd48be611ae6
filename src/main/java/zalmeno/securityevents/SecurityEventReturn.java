/*
 * Carries one boolean, banned, false until set.
 */
package zalmeno.securityevents;

public class SecurityEventReturn {

    private boolean banned;

    public boolean isBanned() {
        return banned;
    }

    public void setBanned(boolean banned) {
        this.banned = banned;
    }
}
