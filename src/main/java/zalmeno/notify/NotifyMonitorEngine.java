/*
 * Declares two licence notification status queries, each run against a given DataSource and
 * returning its result as a String.
 */
package zalmeno.notify;

import javax.sql.DataSource;

public interface NotifyMonitorEngine {

    String LicenceNotifyStatus(DataSource dataSource);
    
    String LicenceNotifyKoStatus(DataSource dataSource);

}
