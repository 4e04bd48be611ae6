/*
 * Reads and purges rows of the security event table named at construction, on top of the insert
 * logic it inherits. Each method takes a DataSource per call, opens its own connection and closes
 * statement, result set and connection in finally, so no JDBC state lives between calls. Reads
 * build a parameterized query holding only the filters supplied and turn each row into a
 * SecurityEventItem.
 */
package zalmeno.securityevents;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.LinkedList;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;

public class LoginSecurityEventManager extends WriteSecurityEvent{

    public Long retentionTime;

    public LoginSecurityEventManager(Logger logger,Integer koSuspendThreshold,Integer koSuspendAttemps, String securityEventTableName,boolean randomicSleep,long retentionTime) {
        super(logger,koSuspendThreshold,koSuspendAttemps,securityEventTableName,randomicSleep);
	this.retentionTime = retentionTime;
    }
	
    /**
     * Ricerca degli eventi
     */
    @Override
    public List<SecurityEventItem> readEvent(DataSource dataSource, String eventType, String nomeutente, String referenceData, Timestamp minDateTime, Timestamp maxDateTime) throws Exception {
        // eventType is required; user, reference data and both time bounds are optional filters,
        // and an empty user or reference string means no filter.
        checkNullOrEmpty(dataSource, eventType);
        Connection objConn = null;
        PreparedStatement selectStmt = null;
        ResultSet objResult = null;
        List<SecurityEventItem> events = new LinkedList<SecurityEventItem>();

        try {

            objConn = dataSource.getConnection();
            objConn.setReadOnly(true);
            selectStmt = buildQuery(objConn, eventType, nomeutente, referenceData, minDateTime, maxDateTime);

            objResult = selectStmt.executeQuery();
            while (objResult.next()) {
                events.add(this.toEventItem(objResult));
            }

        }
        catch (SQLException ex) {
            // Only SQLException is logged here; other exceptions pass through unlogged, and
            // resources are released in finally in both cases.
            logger.error("Impossibile recuperare gli eventi di sicurezza su DB", ex);
            throw ex;
        } finally {
            closeQuitely(selectStmt);
            closeQuitely(objResult);
            closeQuitely(objConn);

        }
        return events;
    }

    /**
     * Removes each row whose event_date is at or before minDateTime and returns how many were
     * removed; a null DataSource or cutoff throws before a connection is opened.
     */
    public int deleteEvents(DataSource dataSource, Timestamp minDateTime) throws Exception {

        checkNullOrEmpty(dataSource, minDateTime);
        // The -1 is never returned, since any failure before executeUpdate propagates as an
        // exception.
        int result = -1;
        Connection objConn = null;
        PreparedStatement updateStmt = null;

        try {

            objConn = dataSource.getConnection();
            updateStmt = objConn.prepareStatement("DELETE FROM " + this.securityEventTableName + " WHERE event_date <= ?");
            updateStmt.setTimestamp(1, minDateTime);
            result = updateStmt.executeUpdate();
        } catch (SQLException ex) {
            logger.error("Impossibile cancellare gli eventi di sicurezza su DB", ex);
            throw ex;
        } finally {
            closeQuitely(updateStmt);

            closeQuitely(objConn);
        }
        return result;
    }

    private void checkNullOrEmpty(Object... args) throws Exception {

        // Only an explicitly passed null array is skipped; null elements and empty strings throw,
        // and non-string values are checked just for null.
        if (args == null) {
            return;
        }

        for (Object arg : args) {
            if (arg == null) {
                logger.error("Null argument");

                throw new Exception("Null argument");
            }
            if (arg instanceof String && ((String) arg).isEmpty()) {
                logger.error("Empty argument");
                throw new Exception("Empty argument");
            }
        }
    }

    /**
     * Columns holding SQL NULL come back as 0 from getLong and getInt, so a missing notify_attemps
     * reads as 0.
     */
    private SecurityEventItem toEventItem(ResultSet rs) throws SQLException {
        SecurityEventItem event = new SecurityEventItem();
        event.setId(rs.getLong("id"));
        event.setNomeutente(rs.getString("nomeutente"));
        event.setHaTipoEventoId(rs.getString("tipo_evento_id"));
        event.setReference_data(rs.getString("reference_data"));
        event.setEvent_date(rs.getTimestamp("event_date"));
        event.setNotify_date(rs.getTimestamp("notify_date"));
        event.setNotify_attemps(rs.getInt("notify_attemps"));
        return event;
    }

    private PreparedStatement buildQuery(Connection objConn, String eventTypeName, String nomeutente, String referenceData, Timestamp minDateTime, Timestamp maxDateTime) throws SQLException {

        StringBuilder sb = new StringBuilder();
        // Conditions are appended here and bound below in the same order, so adding or reordering
        // a filter must change both blocks. Example: user "u1" plus minDateTime gives "... where
        // tipo_evento_id = ? and nomeutente = ? and event_date >= ?", bound as 1 type, 2 "u1", 3
        // minDateTime.
        sb.append("select * from " + securityEventTableName + " where tipo_evento_id = ?");
        if (nomeutente != null && !nomeutente.isEmpty()) {
            sb.append(" and nomeutente = ?");
        }
        if (minDateTime != null) {
            sb.append(" and event_date >= ?");
        }

        if (maxDateTime != null) {
            sb.append(" and event_date <= ?");
        }

        if (referenceData != null && !referenceData.isEmpty()) {
            sb.append(" and reference_data = ?");
        }

        PreparedStatement selectStmt = objConn.prepareStatement(sb.toString());

        // Pre-increment makes the first parameter index 1, as JDBC requires.
        int index = 0;

        selectStmt.setString(++index, eventTypeName);

        if (nomeutente != null && !nomeutente.isEmpty()) {
            selectStmt.setString(++index, nomeutente);
        }

        if (minDateTime != null) {
            selectStmt.setTimestamp(++index, minDateTime);
        }

        if (maxDateTime != null) {
            selectStmt.setTimestamp(++index, maxDateTime);
        }


        if (referenceData != null && !referenceData.isEmpty()) {
            selectStmt.setString(++index, referenceData);
        }

        return selectStmt;
    }

    /**
     * Close errors are dropped so they cannot replace an exception already thrown from the try
     * block.
     */
    private void closeQuitely(AutoCloseable closeable) {

        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (Exception ex) {
        } // no op
    }

    public Long getRetentionTime(){
        return this.retentionTime;
    }

}
