/*
 * Collects c3p0 connection-pool settings through setters and turns them into a
 * ComboPooledDataSource in build. build first rejects a blank JDBC URL and any pool type other
 * than c3p0, loads the driver class if one is named, then copies every other setting onto the new
 * pool. Settings never set reach the pool as Java defaults (null, 0, false), replacing c3p0's own
 * defaults with those values. The fields stay as they are after build, so calling build again
 * gives another pool with the same settings.
 */
package zalmeno.db.datasource;

import java.beans.PropertyVetoException;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

import com.mchange.v2.c3p0.ComboPooledDataSource;

/**
 * Costruisce un pool di connessioni c3p0 con i parametri impostati
 */
public class PoolBuilder {

	/**
	 * Compared ignoring case, so "C3P0" is accepted; a blank pool type also counts as c3p0.
	 */
	public static final String POOL_TYPE_C3P0 = "c3p0";

	private String poolType;
	private String url;
	/**
	 * JDBC driver class name, loaded with Class.forName; optional.
	 */
	private String drive;
	private String user;
	private String pwd;
	private String testSql;
	private boolean debug;
	private int maxPoolSize;
	private int minPoolSize;
	/**
	 * These values go to c3p0 unchanged, so c3p0's units apply: seconds for maxIdleTime,
	 * idleConnectionTestPeriod, unreturnedConnectionTimeout, maxConnectionAge and
	 * maxIdleTimeExcessConnections, and milliseconds for checkoutTimeout and acquireRetryDelay.
	 */
	private int maxIdleTime;
	private int idleConnectionTestPeriod;
	private int checkoutTimeout;
	private int acquireIncrement;
	private int acquireRetryAttempts;
	private int acquireRetryDelay;
	private String contextClassLoaderSource;
	private int unreturnedConnectionTimeout;
	private boolean forceSynchronousCheckins;
	private int initialPoolSize;
	private int maxConnectionAge;
	private int maxIdleTimeExcessConnections;
	private int maxStatements;
	private int maxStatementsPerConnection;
	private int numHelperThreads;
	private int statementCacheNumDeferredCloseThreads;
	private boolean privilegeSpawnedThread;
	private String automaticTestTable;
	private boolean testConnectionOnCheckin;
	private boolean testConnectionOnCheckout;
	private String connectionTesterClassName;
	/**
	 * Applied through c3p0's setConnectionIsValidTimeout.
	 */
	private int connectionValidationTimeout;

	/**
	 * Suppresses the warning for the deprecated Class.newInstance used to load the driver.
	 */
	@SuppressWarnings("deprecation")
	public ComboPooledDataSource build() throws IllegalAccessException, InstantiationException, ClassNotFoundException,
			PropertyVetoException, SQLException {
		// isBlank also rejects null and whitespace-only URLs, before any pool object is created.
		if (StringUtils.isBlank(url)) {
			throw new SQLException("jdbc url non configurato");
		}
		// Only a non-blank type other than c3p0 is rejected, e.g. "other" throws while null
		// passes.
		if (StringUtils.isNotBlank(poolType) && !POOL_TYPE_C3P0.equalsIgnoreCase(poolType)) {
			throw new InstantiationException("tipo di pool non disponibile: " + poolType);
		}
		ComboPooledDataSource objReturn = new ComboPooledDataSource();
		if (StringUtils.isNotBlank(drive)) {
			// registra il driver jdbc
			Class.forName(drive).newInstance();
			// An unknown class fails with ClassNotFoundException before any setting is copied;
			// with a blank name neither loading nor setDriverClass happens.
			objReturn.setDriverClass(drive);
		}
		objReturn.setJdbcUrl(url);
		objReturn.setUser(user);
		objReturn.setPassword(pwd);
		// testSql becomes the query c3p0 runs when testing connections.
		objReturn.setPreferredTestQuery(testSql);
		// debug only turns on c3p0's stack traces for unreturned connections.
		objReturn.setDebugUnreturnedConnectionStackTraces(debug);
		objReturn.setMaxPoolSize(maxPoolSize);
		objReturn.setMinPoolSize(minPoolSize);
		objReturn.setMaxIdleTime(maxIdleTime);
		objReturn.setIdleConnectionTestPeriod(idleConnectionTestPeriod);
		objReturn.setCheckoutTimeout(checkoutTimeout);
		objReturn.setAcquireIncrement(acquireIncrement);
		objReturn.setAcquireRetryAttempts(acquireRetryAttempts);
		objReturn.setAcquireRetryDelay(acquireRetryDelay);
		objReturn.setContextClassLoaderSource(contextClassLoaderSource);
		objReturn.setUnreturnedConnectionTimeout(unreturnedConnectionTimeout);
		objReturn.setForceSynchronousCheckins(forceSynchronousCheckins);
		objReturn.setInitialPoolSize(initialPoolSize);
		objReturn.setMaxConnectionAge(maxConnectionAge);
		objReturn.setMaxIdleTimeExcessConnections(maxIdleTimeExcessConnections);
		objReturn.setMaxStatements(maxStatements);
		objReturn.setMaxStatementsPerConnection(maxStatementsPerConnection);
		objReturn.setNumHelperThreads(numHelperThreads);
		objReturn.setStatementCacheNumDeferredCloseThreads(statementCacheNumDeferredCloseThreads);
		// The singular field feeds c3p0's plural privilegeSpawnedThreads setting.
		objReturn.setPrivilegeSpawnedThreads(privilegeSpawnedThread);
		objReturn.setAutomaticTestTable(automaticTestTable);
		objReturn.setTestConnectionOnCheckin(testConnectionOnCheckin);
		objReturn.setTestConnectionOnCheckout(testConnectionOnCheckout);
		objReturn.setConnectionTesterClassName(connectionTesterClassName);
		objReturn.setConnectionIsValidTimeout(connectionValidationTimeout);
		return objReturn;
	}

	public void setPoolType(String poolType) {
		this.poolType = poolType;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDrive(String drive) {
		this.drive = drive;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public void setTestSql(String testSql) {
		this.testSql = testSql;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setMaxPoolSize(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}

	public void setMinPoolSize(int minPoolSize) {
		this.minPoolSize = minPoolSize;
	}

	public void setMaxIdleTime(int maxIdleTime) {
		this.maxIdleTime = maxIdleTime;
	}

	public void setIdleConnectionTestPeriod(int idleConnectionTestPeriod) {
		this.idleConnectionTestPeriod = idleConnectionTestPeriod;
	}

	public void setCheckoutTimeout(int checkoutTimeout) {
		this.checkoutTimeout = checkoutTimeout;
	}

	public void setAcquireIncrement(int acquireIncrement) {
		this.acquireIncrement = acquireIncrement;
	}

	public void setAcquireRetryAttempts(int acquireRetryAttempts) {
		this.acquireRetryAttempts = acquireRetryAttempts;
	}

	public void setAcquireRetryDelay(int acquireRetryDelay) {
		this.acquireRetryDelay = acquireRetryDelay;
	}

	public void setContextClassLoaderSource(String contextClassLoaderSource) {
		this.contextClassLoaderSource = contextClassLoaderSource;
	}

	public void setUnreturnedConnectionTimeout(int unreturnedConnectionTimeout) {
		this.unreturnedConnectionTimeout = unreturnedConnectionTimeout;
	}

	public void setForceSynchronousCheckins(boolean forceSynchronousCheckins) {
		this.forceSynchronousCheckins = forceSynchronousCheckins;
	}

	public void setInitialPoolSize(int initialPoolSize) {
		this.initialPoolSize = initialPoolSize;
	}

	public void setMaxConnectionAge(int maxConnectionAge) {
		this.maxConnectionAge = maxConnectionAge;
	}

	public void setMaxIdleTimeExcessConnections(int maxIdleTimeExcessConnections) {
		this.maxIdleTimeExcessConnections = maxIdleTimeExcessConnections;
	}

	public void setMaxStatements(int maxStatements) {
		this.maxStatements = maxStatements;
	}

	public void setMaxStatementsPerConnection(int maxStatementsPerConnection) {
		this.maxStatementsPerConnection = maxStatementsPerConnection;
	}

	public void setNumHelperThreads(int numHelperThreads) {
		this.numHelperThreads = numHelperThreads;
	}

	public void setStatementCacheNumDeferredCloseThreads(int statementCacheNumDeferredCloseThreads) {
		this.statementCacheNumDeferredCloseThreads = statementCacheNumDeferredCloseThreads;
	}

	public void setPrivilegeSpawnedThread(boolean privilegeSpawnedThread) {
		this.privilegeSpawnedThread = privilegeSpawnedThread;
	}

	public void setAutomaticTestTable(String automaticTestTable) {
		this.automaticTestTable = automaticTestTable;
	}

	public void setTestConnectionOnCheckin(boolean testConnectionOnCheckin) {
		this.testConnectionOnCheckin = testConnectionOnCheckin;
	}

	public void setTestConnectionOnCheckout(boolean testConnectionOnCheckout) {
		this.testConnectionOnCheckout = testConnectionOnCheckout;
	}

	public void setConnectionTesterClassName(String connectionTesterClassName) {
		this.connectionTesterClassName = connectionTesterClassName;
	}

	public void setConnectionValidationTimeout(int connectionValidationTimeout) {
		this.connectionValidationTimeout = connectionValidationTimeout;
	}
}
