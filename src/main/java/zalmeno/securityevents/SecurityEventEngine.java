package zalmeno.securityevents;

import java.sql.Timestamp;
import java.util.List;

import javax.sql.DataSource;

/**
 * Interfaccia del gestore per la scrittura su DB degli eventi di sicurezza e il
 * recupero degli stessi
 *
 */
public interface SecurityEventEngine {

    public SecurityEventReturn WriteEvent(SecurityEventItem secEvent, DataSource dataSource) throws Exception;

    public List<SecurityEventItem> readEvent(DataSource dataSource, String eventType, String nomeutente, String referenceData, Timestamp minDateTime, Timestamp maxDateTime) throws Exception;
    
}
