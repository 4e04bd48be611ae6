/*
 * Stand-in for the SMS gateway client beans (it.arubapec.ca.sms.bean), which no registry serves:
 * a recipient of an SMS with its delivery status and date (yyyyMMddHHmmss).
 */
package it.arubapec.ca.sms.bean;

public class SmsRecipient {

    private String destination;
    private String status;
    private String delivery_date;

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDelivery_date() {
        return delivery_date;
    }

    public void setDelivery_date(String delivery_date) {
        this.delivery_date = delivery_date;
    }
}
