/*
 * Declares three monitoring operations for a named SMS provider, each given the provider name and
 * a DataSource and returning a String.
 */
package zalmeno.smsutils;

import javax.sql.DataSource;

public interface SmsMonitorEngine {

    public String SmsProviderSendingPerformance(String providerName, DataSource dataSource);

    public String SmsProviderDeliveryStatus(String providerName, DataSource dataSource);

    public String SmsProviderNotDeliverableStatus(String providerName, DataSource dataSource);
}
