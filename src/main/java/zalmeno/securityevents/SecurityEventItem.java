/*
 * Holds one security event as a plain serializable bean: the user name, an event type id,
 * reference data, the event and notify dates, the count of notify attempts and an email. Each
 * field has a getter and a setter and nothing more, so none of them is checked or derived.
 */
package zalmeno.securityevents;

import java.io.Serializable;
import java.util.Date;

/**
 * No serialVersionUID is declared, so the computed default applies and changes whenever the fields
 * change.
 */
public class SecurityEventItem implements Serializable {

    /**
     * Wrapper types let id and notify_attemps stay null until set, so unset reads as null rather
     * than zero.
     */
    private Long id;
    private String nomeutente;
    private String haTipoEventoId;
    private String reference_data;
    private Date event_date;
    private Date notify_date;
    private Integer notify_attemps;

    private String email;
    
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNomeutente() {
        return nomeutente;
    }

    public void setNomeutente(String nomeutente) {
        this.nomeutente = nomeutente;
    }

    public String getHaTipoEventoId() {
        return haTipoEventoId;
    }

    public void setHaTipoEventoId(String haTipoEventoId) {
        this.haTipoEventoId = haTipoEventoId;
    }

    public String getReference_data() {
        return reference_data;
    }

    public void setReference_data(String reference_data) {
        this.reference_data = reference_data;
    }

    /**
     * The stored Date is returned as is, so a caller that changes it changes this item too.
     */
    public Date getEvent_date() {
        return event_date;
    }

    public void setEvent_date(Date event_date) {
        this.event_date = event_date;
    }

    public Date getNotify_date() {
        return notify_date;
    }

    public void setNotify_date(Date notify_date) {
        this.notify_date = notify_date;
    }

    public Integer getNotify_attemps() {
        return notify_attemps;
    }

    public void setNotify_attemps(Integer notify_attemps) {
        this.notify_attemps = notify_attemps;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

}
