/*
 * Holds a key with a text value and a byte-array value; the array is stored by reference, not
 * copied.
 */
package zalmeno.notify;

public class DomainParams {

    private String domainKey;
    private String domainValue;
    private byte[] domainBlobValue;

    public String getDomainKey() {
        return domainKey;
    }

    public void setDomainKey(String domainKey) {
        this.domainKey = domainKey;
    }

    public String getDomainValue() {
        return domainValue;
    }

    public void setDomainValue(String domainValue) {
        this.domainValue = domainValue;
    }

    public void setDomainBlobValue(byte[] domainBlobValue) {
        this.domainBlobValue = domainBlobValue;
    }
}
