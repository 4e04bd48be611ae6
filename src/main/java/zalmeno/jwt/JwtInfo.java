/*
 * Mutable holder of JWT claims: issuer, role and username strings plus issued, not-before and
 * expiration dates. The Date fields are stored and returned as the same objects, so changing a
 * Date that was passed in or returned also changes this holder.
 */
package zalmeno.jwt;

import java.util.Date;

public class JwtInfo {

    private String issuer;
    private Date expiration;
    private Date issued;
    private Date notBefore;
    private String role;
    private String username;

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public Date getExpiration() {
        return expiration;
    }

    public void setExpiration(Date expiration) {
        this.expiration = expiration;
    }

    public Date getIssued() {
        return issued;
    }

    public void setIssued(Date issued) {
        this.issued = issued;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(Date notBefore) {
        this.notBefore = notBefore;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
