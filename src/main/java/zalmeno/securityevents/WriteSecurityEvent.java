/*
 * Records login security events in a table and decides when repeated failures become an account
 * suspension. WriteEvent stores suspension events directly. For other events it counts recent
 * matching rows and either inserts the event or, once the count reaches koSuspendAttemps, rewrites
 * it as a suspension and calls itself to store that instead. The event type column is
 * configurable, and an optional random delay of a few milliseconds accompanies inserts.
 */
package zalmeno.securityevents;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.sql.DataSource;

import org.slf4j.Logger;

/**
 * Implementazione del gestore per la scrittura di eventi di sicurezza su DB
 *
 */
public class WriteSecurityEvent implements SecurityEventEngine {

    protected Logger logger;
    private Integer koSuspendAttemps;
    private Integer koSuspendThreshold;
    protected String securityEventTableName;
    protected String columName;
	
    private boolean addRandomicSleep = false;
    private Integer minSleep = 1;
    private Integer maxSleep = 50;

    public WriteSecurityEvent(Logger logger, Integer koSuspendThreshold, Integer koSuspendAttemps, String securityEventTableName, boolean randomicSleep) {
        this.logger = logger;
        this.koSuspendThreshold = koSuspendThreshold;
        this.koSuspendAttemps = koSuspendAttemps;
        this.securityEventTableName = securityEventTableName;
        this.addRandomicSleep = randomicSleep;
    }

    public WriteSecurityEvent(Logger logger, Integer koSuspendThreshold, Integer koSuspendAttemps, String securityEventTableName, boolean randomicSleep,String columnName) {
        this.logger = logger;
        this.koSuspendThreshold = koSuspendThreshold;
        this.koSuspendAttemps = koSuspendAttemps;
        this.securityEventTableName = securityEventTableName;
        this.addRandomicSleep = randomicSleep;
        columName=columnName;
    }

    @Override
    public SecurityEventReturn WriteEvent(SecurityEventItem event, DataSource dataSource) throws Exception {
        
	// The tipo_evento_id fallback is stored in the field, so it persists for later calls on this
	// instance.
	if(this.columName==null || this.columName.isEmpty()) this.columName="tipo_evento_id";
	
	//ritorna true, se l'evento di sicurezza ha comportato la sospensione dell'account
        SecurityEventReturn retval = new SecurityEventReturn();
	// banned stays false unless a suspension row is inserted, either in this call or in the nested
	// call below.
	retval.setBanned(false);
	    
        PreparedStatement selectStmt = null;
        PreparedStatement insertStmt = null;

        Connection objConn = null;
        ResultSet objResult = null;

        try {
	    if (this.securityEventTableName == null || this.securityEventTableName.isEmpty()) {
		throw new Exception("Error. Security table events name not specified");
	    }
	    
	    objConn = dataSource.getConnection();
	    
	    // evento di sospensione: viene registrato direttamente
	    if(event.getHaTipoEventoId().equals(SecurityEventType.EVENT_TYPE_KOSUS) || event.getHaTipoEventoId().equals(SecurityEventType.EVENT_TYPE_ADMINKOSUS)){
		// Suspension events skip counting: the row is inserted as given, and any affected row
		// marks the result banned.
		objConn.setReadOnly(false);
		String qInsert = "INSERT INTO " + this.securityEventTableName + " (nomeutente,"+columName+",reference_data,event_date) values (?,?,?,?)";
		insertStmt = objConn.prepareStatement(qInsert);
		insertStmt.setString(1, event.getNomeutente());
		insertStmt.setString(2, event.getHaTipoEventoId() );
		insertStmt.setString(3, event.getReference_data() );
		insertStmt.setTimestamp(4, new Timestamp(new Date().getTime()) );
		int affected = insertStmt.executeUpdate();
		if( this.addRandomicSleep ) randomSleep(this.minSleep, this.maxSleep);
		if(affected > 0) retval.setBanned(true);
	    } else {

        // conta gli eventi recenti dello stesso tipo per decidere se sospendere l'account
        objConn.setReadOnly(true);

        // The window starts koSuspendThreshold milliseconds before now; with a threshold of 600000
        // only events from the last ten minutes are counted.
        Long bannedTime = new Date().getTime() - this.koSuspendThreshold;

            int koAttemps = 0;
            
            String sqlEid = "select count(nomeutente) as totEvent,nomeutente,reference_data,"+columName+" from " + this.securityEventTableName + " where nomeutente = ? and reference_data = ? and "+columName+" = ? and event_date > ? group by nomeutente,reference_data,"+columName; 
            selectStmt = objConn.prepareStatement(sqlEid);
            selectStmt.setString(1, event.getNomeutente());
            selectStmt.setString(2, event.getReference_data());
            selectStmt.setString(3, event.getHaTipoEventoId());
            selectStmt.setTimestamp(4,new Timestamp(bannedTime));
            
            objResult = selectStmt.executeQuery();
            koAttemps = 0;
            // Grouping on the same columns the query filters on yields at most one row; no row
            // means no earlier matching events in the window.
            if (objResult.next()) {
                koAttemps = objResult.getInt("totEvent");
            }
            
        // Example: with koSuspendAttemps 5, four earlier matches lead to a normal insert, while
        // five switch to suspension. The caller's event object is changed and keeps the suspension
        // type afterwards.
        if (koAttemps >= this.koSuspendAttemps) {
            event.setHaTipoEventoId(retrieveSecEventTypeSuspendId(event));
            // rilascio la connessione prima di registrare l'evento di sospensione con una nuova
            objConn.close();
            // Nulling the closed connection makes finally skip it, and the nested call opens its
            // own; the select and result set stay open until finally.
            objConn = null;
            // Recursion ends after one level, because the new type takes the suspension branch.
            retval = WriteEvent(event, dataSource);
        } else {
            objConn.setReadOnly(false);
            String qInsert = "INSERT INTO " + this.securityEventTableName + " (nomeutente,"+columName+",reference_data,event_date) values (?,?,?,?)";
            insertStmt = objConn.prepareStatement(qInsert);
            
            // KOUSER events are stored with a NULL user name.
            if (event.getHaTipoEventoId().equals(SecurityEventType.EVENT_TYPE_KOUSER)) {
                insertStmt.setNull(1, Types.VARCHAR);
            } else {
                insertStmt.setString(1, event.getNomeutente());
            } 
            
            insertStmt.setString(2, event.getHaTipoEventoId() );
            insertStmt.setString(3, event.getReference_data() );
            insertStmt.setTimestamp(4, new Timestamp(new Date().getTime()) );
            
            if( this.addRandomicSleep ) randomSleep(this.minSleep, this.maxSleep);
            insertStmt.executeUpdate();

        }
	    }

        }
        catch (SQLException ex) {
            logger.error("Impossibile inserire l'evento di sicurezza su DB", ex);
            throw ex;
        } finally {
	// Each close has its own try, so one failure does not keep the rest from closing.
	try {
	    if(insertStmt != null) insertStmt.close();
	} catch(Exception ex){
	    logger.error(ex.getMessage(),ex);
	}
	try {
	    if(selectStmt != null) selectStmt.close();
	} catch(Exception ex){
	    logger.error(ex.getMessage(),ex);
	}
	try {
	    if(objResult != null) objResult.close();
	} catch(Exception ex){
	    logger.error(ex.getMessage(),ex);
	}
	try {
	    if(objConn != null) objConn.close();
	} catch(Exception ex){
	    logger.error(ex.getMessage(),ex);
	}
    }
 
	return retval;   
    }

    /**
     * Always throws; subclasses such as LoginSecurityEventManager supply the read.
     */
    @Override
    public List<SecurityEventItem> readEvent(DataSource dataSource, String eventType, String nomeutente, String referenceData, Timestamp minDateTime, Timestamp maxDteTime) throws Exception {
	throw new RuntimeException("Not Implemented");
    }

    private static void randomSleep(int min, int max) throws InterruptedException{

	Random r = new Random();
	// The range includes both ends: with 1 and 50 this is nextInt(50) + 1, a delay of 1 to 50 ms.
	int rndSleep = r.nextInt(max - min + 1) + min;
	Thread.sleep(rndSleep);
    }

       
    /**
     * ADMINKOPWD maps to ADMINKOSUS; any other type maps to KOSUS.
     */
    private String retrieveSecEventTypeSuspendId(SecurityEventItem event) {
	String retval = SecurityEventType.EVENT_TYPE_KOSUS;
	if (event.getHaTipoEventoId().equals(SecurityEventType.EVENT_TYPE_ADMINKOPWD)) {
	    retval = SecurityEventType.EVENT_TYPE_ADMINKOSUS;
	}
	return retval;
    }
}
