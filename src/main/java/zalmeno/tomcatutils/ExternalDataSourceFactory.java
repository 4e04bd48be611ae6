/*
 * Builds a pooled JDBC DataSource when a naming lookup hands over a Reference that names a web app
 * and one of its databases. Pool settings are read from that app's WebAppConfig under keys made of
 * the database name plus a fixed suffix. If the URL key is blank, every key for that database is
 * first overwritten with values from the Reference's def_ addresses, or with the built-in
 * defaults, and the config is saved. Any value still blank or -1 then falls back to a built-in
 * default, the full set goes to PoolBuilder, and the result is stored in WebAppConfig before being
 * returned. Every failure reaches the caller as an IOException.
 */
package zalmeno.tomcatutils;

import zalmeno.db.datasource.PoolBuilder;

import java.io.IOException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * crea un datasource dinamicamente prendendo i dati da un oggetto Reference e
 * altri dati dalla configurazione della webapp
 */
public class ExternalDataSourceFactory implements ObjectFactory {

	/**
	 * nome del database
	 */
	public static final String PARAMETER_DATABASE_DBNAME = "dbname";

	/**
	 * parametri di default letti dal Reference, usati quando la
	 * configurazione del database non esiste ancora
	 */
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_POOL_TYPE = "def_pool_type";
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_URL = "def_url";
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_DRIVE = "def_drive";
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_USER = "def_user";
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_PWD = "def_pwd";
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_TESTSQL = "def_test";
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_DEBUG = "def_debug";
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_MAX_POOL_SIZE = "def_max_pool_size";
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_MIN_POOL_SIZE = "def_min_pool_size";
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_MAX_IDLE_TIME = "def_max_idle_time";
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_IDLE_CONNECTION_TEST_PERIOD = "def_idle_connection_test_period";
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_CHECKOUT_TIMEOUT = "def_checkout_timeout";
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_ACQUIRE_INCREMENT = "def_acquire_increment";
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_ACQUIRE_RETRY_ATTEMPTS = "def_acquire_retry_attempts";
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_ACQUIRE_RETRY_DELAY = "def_acquire_retry_delay";
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_CONTEXT_CLASS_LOADER_SOURCE = "def_context_class_loader_source";
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_UNRETURNED_CONNECTION_TIMEOUT = "def_unreturned_connection_timeout";
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_FORCE_SYNCHRONOUS_CHECKINS = "def_force_synchronous_checkins";
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_INITIAL_POOL_SIZE = "def_initial_pool_size";
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_MAX_CONNECTION_AGE = "def_max_connection_age";
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_MAX_IDLE_TIME_EXCESS_CONNECTIONS = "def_max_idle_time_excess_connections";
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_MAX_STATEMENTS = "def_max_statements";
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_MAX_STATEMENTS_PER_CONNECTION = "def_max_statements_per_connection";
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_NUM_HELPER_THREADS = "def_num_helper_threads";
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_STATEMENT_CACHE_NUM_DEFERRED_CLOSE_THREADS = "def_statement_cache_num_deferred_close_threads";
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_PRIVILEGE_SPAWNED_THREADS = "def_privilege_spawned_threads";
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_AUTOMATIC_TEST_TABLE = "def_automatic_test_table";
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_TEST_CONNECTION_ON_CHECKIN = "def_test_connection_on_checkin";
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_TEST_CONNECTION_ON_CHECKOUT = "def_test_connection_on_checkout";
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_CONNECTION_TESTER_CLASS_NAME = "def_connection_tester_class_name";
	public static final String PARAMETER_DATABASE_DEFAULT_JDBC_CONNECTION_VALIDATION_TIMEOUT = "def_connection_validation_timeout";

	/**
	 * parametri accoppiati per il database che poi compongono il nome del
	 * parametro tramite suffisso dbname+suffisso
	 */
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_POOL_TYPE = ".jdbc_pool_type";
	/**
	 * The full config key is the database name followed by the suffix, for example dbname "main"
	 * gives "main.jdbc_url". newDataSource reads these keys and writeConfigDefaults writes them,
	 * so changing a suffix means values stored under the old key are no longer found.
	 */
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_URL = ".jdbc_url";
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_DRIVE = ".jdbc_drive";
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_USER = ".jdbc_user";
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_PWD = ".jdbc_pwd";
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_TESTSQL = ".jdbc_testsql";
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_DEBUG = ".jdbc_debug";
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_MAX_POOL_SIZE = ".jdbc_max_pool_size";
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_MIN_POOL_SIZE = ".jdbc_min_pool_size";
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_MAX_IDLE_TIME = ".jdbc_max_idle_time";
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_IDLE_CONNECTION_TEST_PERIOD = ".jdbc_idle_connection_test_period";
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_CHECKOUT_TIMEOUT = ".jdbc_checkout_timeout";
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_ACQUIRE_INCREMENT = ".jdbc_acquire_increment";
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_ACQUIRE_RETRY_ATTEMPTS = ".jdbc_acquire_retry_attempts";
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_ACQUIRE_RETRY_DELAY = ".jdbc_acquire_retry_delay";
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_CONTEXT_CLASS_LOADER_SOURCE = ".jdbc_context_class_loader_source";
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_UNRETURNED_CONNECTION_TIMEOUT = ".jdbc_unreturned_connection_timeout";
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_FORCE_SYNCHRONOUS_CHECKINS = ".jdbc_force_synchronous_checkins";
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_INITIAL_POOL_SIZE = ".jdbc_initial_pool_size";
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_MAX_CONNECTION_AGE = ".jdbc_max_connection_age";
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_MAX_IDLE_TIME_EXCESS_CONNECTIONS = ".jdbc_max_idle_time_excess_connections";
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_MAX_STATEMENTS = ".jdbc_max_statements";
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_MAX_STATEMENTS_PER_CONNECTION = ".jdbc_max_statements_per_connection";
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_NUM_HELPER_THREADS = ".jdbc_num_helper_threads";
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_STATEMENT_CACHE_NUM_DEFERRED_CLOSE_THREADS = ".jdbc_statement_cache_num_deferred_close_threads";
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_PRIVILEGE_SPAWNED_THREADS = ".jdbc_privilege_spawned_threads";
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_AUTOMATIC_TEST_TABLE = ".jdbc_automatic_test_table";
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_TEST_CONNECTION_ON_CHECKIN = ".jdbc_test_connection_on_checkin";
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_TEST_CONNECTION_ON_CHECKOUT = ".jdbc_test_connection_on_checkout";
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_CONNECTION_TESTER_CLASS_NAME = ".jdbc_connection_tester_class_name";
	public static final String PARAMETER_DATABASE_SUFFIX_JDBC_CONNECTION_VALIDATION_TIMEOUT = ".jdbc_connection_validation_timeout";

	/**
	 * valori di default per varie proprietà
	 */
	private static final String DEFAULT_JDBC_TESTSQL = null;
	/**
	 * newDataSource turns debug on only for the exact string "Y", so this default enables it. A
	 * stored "y" or "yes" disables it.
	 */
	private static final String DEFAULT_JDBC_DEBUG = "Y";
	/**
	 * Each numeric default is used twice. writeConfigDefaults stores it as text when the Reference
	 * lacks the def_ address, and newDataSource uses it when getPropertyInt returns -1.
	 */
	private static final int DEFAULT_JDBC_MAX_POOL_SIZE = 20;
	private static final int DEFAULT_JDBC_MIN_POOL_SIZE = 1;
	private static final int DEFAULT_JDBC_MAX_IDLE_TIME = 600;
	private static final int DEFAULT_JDBC_IDLE_CONNECTION_TEST_PERIOD = 10;
	private static final int DEFAULT_JDBC_CHECKOUT_TIMEOUT = 30000;
	private static final int DEFAULT_JDBC_ACQUIRE_INCREMENT = 1;
	private static final int DEFAULT_JDBC_ACQUIRE_RETRY_ATTEMPTS = 30;
	private static final int DEFAULT_JDBC_ACQUIRE_RETRY_DELAY = 1000;
	private static final String DEFAULT_JDBC_CONTEXT_CLASS_LOADER_SOURCE = "library";
	private static final int DEFAULT_JDBC_UNRETURNED_CONNECTION_TIMEOUT = 300;
	private static final boolean DEFAULT_JDBC_FORCE_SYNCHRONOUS_CHECKINS = false;
	private static final int DEFAULT_JDBC_INITIAL_POOL_SIZE = 3;
	/**
	 * These zero defaults pass through newDataSource unchanged, because only -1 is replaced. A
	 * stored 0 therefore reaches PoolBuilder as 0.
	 */
	private static final int DEFAULT_JDBC_MAX_CONNECTION_AGE = 0;
	private static final int DEFAULT_JDBC_MAX_IDLE_TIME_EXCESS_CONNECTIONS = 0;
	private static final int DEFAULT_JDBC_MAX_STATEMENTS = 0;
	private static final int DEFAULT_JDBC_MAX_STATEMENTS_PER_CONNECTION = 0;
	private static final int DEFAULT_JDBC_NUM_HELPER_THREADS = 3;
	private static final int DEFAULT_JDBC_STATEMENT_CACHE_NUM_DEFERRED_CLOSE_THREADS = 0;
	private static final boolean DEFAULT_JDBC_PRIVILEGE_SPAWNED_THREADS = true;
	private static final String DEFAULT_JDBC_AUTOMATIC_TEST_TABLE = null;
	private static final boolean DEFAULT_JDBC_TEST_CONNECTION_ON_CHECKIN = false;
	private static final boolean DEFAULT_JDBC_TEST_CONNECTION_ON_CHECKOUT = false;
	/**
	 * writeConfigDefaults stores this class name in the config as text, and newDataSource uses it
	 * when the stored name is blank. Either way, PoolBuilder receives it only as a string.
	 */
	private static final String DEFAULT_JDBC_CONNECTION_TESTER_CLASS_NAME = "com.mchange.v2.c3p0.impl.DefaultConnectionTester";
	private static final int DEFAULT_JDBC_CONNECTION_VALIDATION_TIMEOUT = 5;

	/**
	 * Entry point called by the naming service with the bound object. Only a Reference is handled,
	 * and its content is dereferenced directly, so both the app-name address and the dbname
	 * address must be present. newDataSource may rewrite and save the app's config before the pool
	 * is built.
	 */
	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx,
			Hashtable<?, ?> environment) throws IOException {
		if (obj instanceof Reference) {
			String appname = null;
			String dbname = null;
			Reference ref = (Reference) obj;
			appname = ref.get(WebAppConfig.PARAMETER_APPNAME).getContent().toString();
			// The dbname value is the prefix of every per-database config key, so it must match
			// the names stored in the app's configuration.
			dbname = ref.get(PARAMETER_DATABASE_DBNAME).getContent().toString();

			DataSource dataSource = newDataSource(ref, appname, dbname);
			// memorizza il DataSource creato nella classe di configurazione per
			// la web app appropriata
			WebAppConfig.overrideDataSource(appname, dbname, dataSource);
			// This returns the value read back from WebAppConfig, not the local dataSource. The
			// caller therefore gets whatever that registry holds for this app and database once
			// the override is done.
			return WebAppConfig.getDataSource(appname, dbname);
		}
		// Under the ObjectFactory contract, null tells the naming service that this factory cannot
		// create an object from obj.
		return null;
	}// getObjectInstance

	/**
	 * The first argument may be null when called through the two-argument overload. In that case,
	 * a blank URL still triggers writeConfigDefaults, but every address lookup yields nothing, so
	 * pool type, URL, driver, user and password are written as null and the rest get built-in
	 * defaults.
	 */
	private static DataSource newDataSource(Reference ref, String appname,
			String dbname) throws IOException {
		// The logger is declared outside the try so that the catch blocks can use it. It stays
		// null if getConf or getLogger throws, which is why every log call below checks it first.
		Logger logger = null;
		try {
			// legge i parametri ed imposta i valori di default appropriati
			WebAppConfig config = WebAppConfig.getConf(appname);
			logger = WebAppConfig.getLogger(appname);
			// The URL alone decides whether the database counts as configured. A blank URL
			// replaces every property of this database, not only the URL, with values from the
			// Reference or the defaults.
			String url = config.getProperty(dbname
					+ PARAMETER_DATABASE_SUFFIX_JDBC_URL);

			// se l'url è mancante inizializza tutta la configurazione del db
			if (StringUtils.isBlank(url)) {
				// After the defaults are written and saved, the URL is read again so the value
				// taken from def_url is used. All later reads also see the values just written.
				writeConfigDefaults(ref, config, dbname);
				// reset di url
				url = config.getProperty(dbname
						+ PARAMETER_DATABASE_SUFFIX_JDBC_URL);
			}

			// Pool type, driver and user have no fallback here and reach PoolBuilder exactly as
			// read, even when blank.
			String pool_type = config.getProperty(dbname
					+ PARAMETER_DATABASE_SUFFIX_JDBC_POOL_TYPE);
			String drive = config.getProperty(dbname
					+ PARAMETER_DATABASE_SUFFIX_JDBC_DRIVE);
			String user = config.getProperty(dbname
					+ PARAMETER_DATABASE_SUFFIX_JDBC_USER);
			// The password is the only value read through getSecureProperty. writeConfigDefaults
			// stores it with the ordinary setProperty like every other key.
			String pwd = config.getSecureProperty(dbname
					+ PARAMETER_DATABASE_SUFFIX_JDBC_PWD);
			String test_sql = config.getProperty(dbname
					+ PARAMETER_DATABASE_SUFFIX_JDBC_TESTSQL);
			// The default here is null, so a missing, empty or whitespace-only test query all
			// reach PoolBuilder as null.
			if (StringUtils.isBlank(test_sql)) {
				test_sql = DEFAULT_JDBC_TESTSQL;
			}
			String debug = config.getProperty(dbname
					+ PARAMETER_DATABASE_SUFFIX_JDBC_DEBUG);
			// A blank value becomes "Y", so debug stays on unless the stored value is some other
			// non-blank string. For example, "N" becomes false when it is converted below.
			if (StringUtils.isBlank(debug)) {
				debug = DEFAULT_JDBC_DEBUG;
			}
			int max_pool_size = config.getPropertyInt(dbname
					+ PARAMETER_DATABASE_SUFFIX_JDBC_MAX_POOL_SIZE);
			// This code treats -1 from getPropertyInt as unset. A stored "-1" is replaced just
			// like a missing key, while 0 or any other number is kept: with no key the size
			// becomes 20, and with "5" it stays 5. The same rule applies to every int setting
			// below.
			if (max_pool_size == -1) {
				max_pool_size = DEFAULT_JDBC_MAX_POOL_SIZE;
			}
			int min_pool_size = config.getPropertyInt(dbname
					+ PARAMETER_DATABASE_SUFFIX_JDBC_MIN_POOL_SIZE);
			if (min_pool_size == -1) {
				min_pool_size = DEFAULT_JDBC_MIN_POOL_SIZE;
			}
			int max_idle_time = config.getPropertyInt(dbname
					+ PARAMETER_DATABASE_SUFFIX_JDBC_MAX_IDLE_TIME);
			if (max_idle_time == -1) {
				max_idle_time = DEFAULT_JDBC_MAX_IDLE_TIME;
			}
			int idle_connection_test_period = config
					.getPropertyInt(dbname
							+ PARAMETER_DATABASE_SUFFIX_JDBC_IDLE_CONNECTION_TEST_PERIOD);
			if (idle_connection_test_period == -1) {
				idle_connection_test_period = DEFAULT_JDBC_IDLE_CONNECTION_TEST_PERIOD;
			}
			int checkout_timeout = config.getPropertyInt(dbname
					+ PARAMETER_DATABASE_SUFFIX_JDBC_CHECKOUT_TIMEOUT);
			if (checkout_timeout == -1) {
				checkout_timeout = DEFAULT_JDBC_CHECKOUT_TIMEOUT;
			}
			int acquire_increment = config.getPropertyInt(dbname
					+ PARAMETER_DATABASE_SUFFIX_JDBC_ACQUIRE_INCREMENT);
			if (acquire_increment == -1) {
				acquire_increment = DEFAULT_JDBC_ACQUIRE_INCREMENT;
			}
			int acquire_retry_attempts = config
					.getPropertyInt(dbname
							+ PARAMETER_DATABASE_SUFFIX_JDBC_ACQUIRE_RETRY_ATTEMPTS);
			if (acquire_retry_attempts == -1) {
				acquire_retry_attempts = DEFAULT_JDBC_ACQUIRE_RETRY_ATTEMPTS;
			}
			int acquire_retry_delay = config
					.getPropertyInt(dbname
							+ PARAMETER_DATABASE_SUFFIX_JDBC_ACQUIRE_RETRY_DELAY);
			if (acquire_retry_delay == -1) {
				acquire_retry_delay = DEFAULT_JDBC_ACQUIRE_RETRY_DELAY;
			}
			String context_class_loader_source = config
					.getProperty(dbname
							+ PARAMETER_DATABASE_SUFFIX_JDBC_CONTEXT_CLASS_LOADER_SOURCE);
			if (StringUtils.isBlank(context_class_loader_source)) {
				context_class_loader_source = DEFAULT_JDBC_CONTEXT_CLASS_LOADER_SOURCE;
			}
			int unreturned_connection_timeout = config
					.getPropertyInt(dbname
							+ PARAMETER_DATABASE_SUFFIX_JDBC_UNRETURNED_CONNECTION_TIMEOUT);
			if (unreturned_connection_timeout == -1) {
				unreturned_connection_timeout = DEFAULT_JDBC_UNRETURNED_CONNECTION_TIMEOUT;
			}
			// Boolean settings pass their default straight to getPropertyBoolean, so the fallback
			// is decided inside WebAppConfig and not by a -1 check.
			boolean force_synchronous_checkins = config
					.getPropertyBoolean(
							dbname
									+ PARAMETER_DATABASE_SUFFIX_JDBC_FORCE_SYNCHRONOUS_CHECKINS,
							DEFAULT_JDBC_FORCE_SYNCHRONOUS_CHECKINS);
			int initial_pool_size = config
					.getPropertyInt(dbname
							+ PARAMETER_DATABASE_SUFFIX_JDBC_INITIAL_POOL_SIZE);
			if (initial_pool_size == -1) {
				initial_pool_size = DEFAULT_JDBC_INITIAL_POOL_SIZE;
			}
			int max_connection_age = config
					.getPropertyInt(dbname
							+ PARAMETER_DATABASE_SUFFIX_JDBC_MAX_CONNECTION_AGE);
			if (max_connection_age == -1) {
				max_connection_age = DEFAULT_JDBC_MAX_CONNECTION_AGE;
			}
			int max_idle_time_excess_connections = config
					.getPropertyInt(dbname
							+ PARAMETER_DATABASE_SUFFIX_JDBC_MAX_IDLE_TIME_EXCESS_CONNECTIONS);
			if (max_idle_time_excess_connections == -1) {
				max_idle_time_excess_connections = DEFAULT_JDBC_MAX_IDLE_TIME_EXCESS_CONNECTIONS;
			}
			int max_statements = config.getPropertyInt(dbname
					+ PARAMETER_DATABASE_SUFFIX_JDBC_MAX_STATEMENTS);
			if (max_statements == -1) {
				max_statements = DEFAULT_JDBC_MAX_STATEMENTS;
			}
			int max_statements_per_connection = config
					.getPropertyInt(dbname
							+ PARAMETER_DATABASE_SUFFIX_JDBC_MAX_STATEMENTS_PER_CONNECTION);
			if (max_statements_per_connection == -1) {
				max_statements_per_connection = DEFAULT_JDBC_MAX_STATEMENTS_PER_CONNECTION;
			}
			int num_helper_threads = config.getPropertyInt(dbname
					+ PARAMETER_DATABASE_SUFFIX_JDBC_NUM_HELPER_THREADS);
			if (num_helper_threads == -1) {
				num_helper_threads = DEFAULT_JDBC_NUM_HELPER_THREADS;
			}
			// Like the other int settings, -1 here falls back to the default, which is 0, so unset
			// and explicitly 0 end up the same.
			int statement_cache_num_deferred_close_threads = config
					.getPropertyInt(dbname
							+ PARAMETER_DATABASE_SUFFIX_JDBC_STATEMENT_CACHE_NUM_DEFERRED_CLOSE_THREADS);
			if (statement_cache_num_deferred_close_threads == -1) {
				statement_cache_num_deferred_close_threads = DEFAULT_JDBC_STATEMENT_CACHE_NUM_DEFERRED_CLOSE_THREADS;
			}
			boolean privilege_spawned_thread = config
					.getPropertyBoolean(dbname
							+ PARAMETER_DATABASE_SUFFIX_JDBC_PRIVILEGE_SPAWNED_THREADS,
							DEFAULT_JDBC_PRIVILEGE_SPAWNED_THREADS);
			String automatic_test_table = config
					.getProperty(dbname
							+ PARAMETER_DATABASE_SUFFIX_JDBC_AUTOMATIC_TEST_TABLE);
			// The default is null, so a blank table name reaches PoolBuilder as null.
			if (StringUtils.isBlank(automatic_test_table)) {
				automatic_test_table = DEFAULT_JDBC_AUTOMATIC_TEST_TABLE;
			}
			boolean test_connection_on_checkin = config
					.getPropertyBoolean(
							dbname
									+ PARAMETER_DATABASE_SUFFIX_JDBC_TEST_CONNECTION_ON_CHECKIN,
							DEFAULT_JDBC_TEST_CONNECTION_ON_CHECKIN);
			boolean test_connection_on_checkout = config
					.getPropertyBoolean(
							dbname
									+ PARAMETER_DATABASE_SUFFIX_JDBC_TEST_CONNECTION_ON_CHECKOUT,
							DEFAULT_JDBC_TEST_CONNECTION_ON_CHECKOUT);
			String connection_tester_class_name = config
					.getProperty(dbname
							+ PARAMETER_DATABASE_SUFFIX_JDBC_CONNECTION_TESTER_CLASS_NAME);
			// A blank tester class name becomes the built-in class name, so PoolBuilder always
			// receives a non-blank name here.
			if (StringUtils.isBlank(connection_tester_class_name)) {
				connection_tester_class_name = DEFAULT_JDBC_CONNECTION_TESTER_CLASS_NAME;
			}
			// This is the only int lookup that passes an explicit -1 default. It then maps -1 to 5
			// just like the others, so a missing key gives 5.
			int connectionValidationTimeout = config
					.getPropertyInt(dbname
							+ PARAMETER_DATABASE_SUFFIX_JDBC_CONNECTION_VALIDATION_TIMEOUT,
							-1);
			if (connectionValidationTimeout == -1) {
				connectionValidationTimeout = DEFAULT_JDBC_CONNECTION_VALIDATION_TIMEOUT;
			}

			// prepara il pool con i valori letti
			PoolBuilder builder = new PoolBuilder();
			// Each value is handed to the builder as read or defaulted. No range or consistency
			// check happens here, for example between the minimum, initial and maximum pool sizes.
			builder.setPoolType(pool_type);
			builder.setUrl(url);
			builder.setDrive(drive);
			builder.setUser(user);
			builder.setPwd(pwd);
			builder.setTestSql(test_sql);
			// "Y".equals(debug) cannot throw, and any value other than exactly "Y" gives false.
			builder.setDebug("Y".equals(debug));
			builder.setMaxPoolSize(max_pool_size);
			builder.setMinPoolSize(min_pool_size);
			builder.setMaxIdleTime(max_idle_time);
			builder.setIdleConnectionTestPeriod(idle_connection_test_period);
			builder.setCheckoutTimeout(checkout_timeout);
			builder.setAcquireIncrement(acquire_increment);
			builder.setAcquireRetryAttempts(acquire_retry_attempts);
			builder.setAcquireRetryDelay(acquire_retry_delay);
			builder.setContextClassLoaderSource(context_class_loader_source);
			builder.setUnreturnedConnectionTimeout(unreturned_connection_timeout);
			builder.setForceSynchronousCheckins(force_synchronous_checkins);
			builder.setInitialPoolSize(initial_pool_size);
			builder.setMaxConnectionAge(max_connection_age);
			builder.setMaxIdleTimeExcessConnections(max_idle_time_excess_connections);
			builder.setMaxStatements(max_statements);
			builder.setMaxStatementsPerConnection(max_statements_per_connection);
			builder.setNumHelperThreads(num_helper_threads);
			builder.setStatementCacheNumDeferredCloseThreads(statement_cache_num_deferred_close_threads);
			builder.setPrivilegeSpawnedThread(privilege_spawned_thread);
			builder.setAutomaticTestTable(automatic_test_table);
			builder.setTestConnectionOnCheckin(test_connection_on_checkin);
			builder.setTestConnectionOnCheckout(test_connection_on_checkout);
			builder.setConnectionTesterClassName(connection_tester_class_name);
			builder.setConnectionValidationTimeout(connectionValidationTimeout);
			// Some call in this try declares IllegalAccessException and InstantiationException,
			// because Java rejects a catch of a checked exception that the block cannot throw.
			return builder.build();

		} catch (IllegalAccessException iae) {
			// The error is logged with the database and app names before it is rethrown, so the
			// log shows which pool failed even if the caller discards the exception.
			if (logger != null) {
				logger.error("Errore durante l'inizializzazione del DataSource per il db "
						+ dbname + " della webapp " + appname, iae);
			}
			NamingException ne = new NamingException(iae.getMessage());
			ne.setRootCause(iae);
			// Here the IOException's direct cause is the IllegalAccessException itself.
			throw new IOException("Unable to create DataSource!!", iae);
		} catch (InstantiationException ie) {
			if (logger != null) {
				logger.error("Errore durante l'inizializzazione del DataSource per il db "
						+ dbname + " della webapp " + appname, ie);
			}
			NamingException ne = new NamingException(ie.getMessage());
			ne.setRootCause(ie);
			// Unlike the other two branches, the IOException's cause here is a NamingException,
			// and the original InstantiationException is its root cause. Code that inspects
			// getCause must unwrap one level further in this case.
			throw new IOException("Unable to create DataSource!!", ne);
		} catch (Exception e) {
			if (logger != null) {
				logger.error("Errore durante l'inizializzazione del DataSource per il db "
						+ dbname + " della webapp " + appname, e);
			}
			throw new IOException("Unable to create DataSource!!", e);
		}
	}

	/**
	 * Package-level entry that rebuilds a pool from the app's saved config without a Reference. It
	 * returns the new DataSource without registering it in WebAppConfig, which only
	 * getObjectInstance does.
	 */
	static DataSource newDataSource(String appname, String dbname)
			throws IOException {
		return newDataSource(null, appname, dbname);
	}

	/**
	 * sovrascrive tutta la configurazione riferita al database corrente
	 * 
	 * @param ref
	 * @param config
	 * @param dbname
	 */
	private static void writeConfigDefaults(Reference ref, WebAppConfig config,
			String dbname) {
		// The first five values use getFromReference without a fallback, so a missing or blank
		// address becomes null. The remaining values fall back to the built-in defaults, turned
		// into text.
		String def_pool_type = getFromReference(ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_POOL_TYPE);
		String def_url = getFromReference(ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_URL);
		String def_drive = getFromReference(ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_DRIVE);
		String def_user = getFromReference(ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_USER);
		String def_pwd = getFromReference(ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_PWD);
		// The default passed here is null, so a blank def_test gives null rather than text. The
		// automatic-test-table value below behaves the same way.
		String def_test = getFromReferenceWithDefault(ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_TESTSQL, DEFAULT_JDBC_TESTSQL);
		String def_debug = getFromReferenceWithDefault(ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_DEBUG, DEFAULT_JDBC_DEBUG);
		// The number is stored as text, for example "20", and newDataSource parses it back later
		// through getPropertyInt.
		String def_max_pool_size = getFromReferenceWithDefault(ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_MAX_POOL_SIZE,
				String.valueOf(DEFAULT_JDBC_MAX_POOL_SIZE));
		String def_min_pool_size = getFromReferenceWithDefault(ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_MIN_POOL_SIZE,
				String.valueOf(DEFAULT_JDBC_MIN_POOL_SIZE));
		String def_max_idle_time = getFromReferenceWithDefault(ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_MAX_IDLE_TIME,
				String.valueOf(DEFAULT_JDBC_MAX_IDLE_TIME));
		String def_idle_connection_test_period = getFromReferenceWithDefault(
				ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_IDLE_CONNECTION_TEST_PERIOD,
				String.valueOf(DEFAULT_JDBC_IDLE_CONNECTION_TEST_PERIOD));
		String def_checkout_timeout = getFromReferenceWithDefault(ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_CHECKOUT_TIMEOUT,
				String.valueOf(DEFAULT_JDBC_CHECKOUT_TIMEOUT));
		String def_acquire_increment = getFromReferenceWithDefault(ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_ACQUIRE_INCREMENT,
				String.valueOf(DEFAULT_JDBC_ACQUIRE_INCREMENT));
		String def_acquire_retry_attempts = getFromReferenceWithDefault(ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_ACQUIRE_RETRY_ATTEMPTS,
				String.valueOf(DEFAULT_JDBC_ACQUIRE_RETRY_ATTEMPTS));
		String def_acquire_retry_delay = getFromReferenceWithDefault(ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_ACQUIRE_RETRY_DELAY,
				String.valueOf(DEFAULT_JDBC_ACQUIRE_RETRY_DELAY));
		// String.valueOf on a String constant returns that same string, so this default is stored
		// exactly as declared.
		String def_context_class_loader_source = getFromReferenceWithDefault(ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_CONTEXT_CLASS_LOADER_SOURCE,
				String.valueOf(DEFAULT_JDBC_CONTEXT_CLASS_LOADER_SOURCE));
		String def_unreturned_connection_timeout = getFromReferenceWithDefault(ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_UNRETURNED_CONNECTION_TIMEOUT,
				String.valueOf(DEFAULT_JDBC_UNRETURNED_CONNECTION_TIMEOUT));
		// Boolean defaults become "true" or "false" through String.valueOf, and getPropertyBoolean
		// reads them back later.
		String def_force_synchronous_checkins = getFromReferenceWithDefault(ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_FORCE_SYNCHRONOUS_CHECKINS,
				String.valueOf(DEFAULT_JDBC_FORCE_SYNCHRONOUS_CHECKINS));
		String def_initial_pool_size = getFromReferenceWithDefault(ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_INITIAL_POOL_SIZE,
				String.valueOf(DEFAULT_JDBC_INITIAL_POOL_SIZE));
		String def_max_connection_age = getFromReferenceWithDefault(ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_MAX_CONNECTION_AGE,
				String.valueOf(DEFAULT_JDBC_MAX_CONNECTION_AGE));
		String def_max_idle_time_excess_connections = getFromReferenceWithDefault(
				ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_MAX_IDLE_TIME_EXCESS_CONNECTIONS,
				String.valueOf(DEFAULT_JDBC_MAX_IDLE_TIME_EXCESS_CONNECTIONS));
		String def_max_statements = getFromReferenceWithDefault(ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_MAX_STATEMENTS,
				String.valueOf(DEFAULT_JDBC_MAX_STATEMENTS));
		String def_max_statements_per_connection = getFromReferenceWithDefault(
				ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_MAX_STATEMENTS_PER_CONNECTION,
				String.valueOf(DEFAULT_JDBC_MAX_STATEMENTS_PER_CONNECTION));
		String def_num_helper_threads = getFromReferenceWithDefault(ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_NUM_HELPER_THREADS,
				String.valueOf(DEFAULT_JDBC_NUM_HELPER_THREADS));
		String def_statement_cache_num_deferred_close_threads = getFromReferenceWithDefault(
				ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_STATEMENT_CACHE_NUM_DEFERRED_CLOSE_THREADS,
				String.valueOf(DEFAULT_JDBC_STATEMENT_CACHE_NUM_DEFERRED_CLOSE_THREADS));
		String def_privilege_spawned_threads = getFromReferenceWithDefault(ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_PRIVILEGE_SPAWNED_THREADS,
				String.valueOf(DEFAULT_JDBC_PRIVILEGE_SPAWNED_THREADS));
		String def_automatic_test_table = getFromReferenceWithDefault(ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_AUTOMATIC_TEST_TABLE,
				DEFAULT_JDBC_AUTOMATIC_TEST_TABLE);
		String def_test_connection_on_checkin = getFromReferenceWithDefault(
				ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_TEST_CONNECTION_ON_CHECKIN,
				String.valueOf(DEFAULT_JDBC_TEST_CONNECTION_ON_CHECKIN));
		String def_test_connection_on_checkout = getFromReferenceWithDefault(
				ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_TEST_CONNECTION_ON_CHECKOUT,
				String.valueOf(DEFAULT_JDBC_TEST_CONNECTION_ON_CHECKOUT));
		String def_connection_tester_class_name = getFromReferenceWithDefault(
				ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_CONNECTION_TESTER_CLASS_NAME,
				String.valueOf(DEFAULT_JDBC_CONNECTION_TESTER_CLASS_NAME));
		String defConnectionValidationTimeout = getFromReferenceWithDefault(
				ref,
				PARAMETER_DATABASE_DEFAULT_JDBC_CONNECTION_VALIDATION_TIMEOUT,
				String.valueOf(DEFAULT_JDBC_CONNECTION_VALIDATION_TIMEOUT));

		// Every key for the database is overwritten unconditionally, so values set by hand while
		// the URL was blank are replaced. Nothing is checked for null before it is written.
		config.setProperty(dbname + PARAMETER_DATABASE_SUFFIX_JDBC_POOL_TYPE,
				def_pool_type);
		config.setProperty(dbname + PARAMETER_DATABASE_SUFFIX_JDBC_URL, def_url);
		config.setProperty(dbname + PARAMETER_DATABASE_SUFFIX_JDBC_DRIVE,
				def_drive);
		config.setProperty(dbname + PARAMETER_DATABASE_SUFFIX_JDBC_USER,
				def_user);
		config.setProperty(dbname + PARAMETER_DATABASE_SUFFIX_JDBC_PWD, def_pwd);
		config.setProperty(dbname + PARAMETER_DATABASE_SUFFIX_JDBC_TESTSQL,
				def_test);
		config.setProperty(dbname + PARAMETER_DATABASE_SUFFIX_JDBC_DEBUG,
				def_debug);
		config.setProperty(dbname + PARAMETER_DATABASE_SUFFIX_JDBC_MAX_POOL_SIZE,
				def_max_pool_size);
		config.setProperty(dbname + PARAMETER_DATABASE_SUFFIX_JDBC_MIN_POOL_SIZE,
				def_min_pool_size);
		config.setProperty(dbname + PARAMETER_DATABASE_SUFFIX_JDBC_MAX_IDLE_TIME,
				def_max_idle_time);
		config.setProperty(dbname
				+ PARAMETER_DATABASE_SUFFIX_JDBC_IDLE_CONNECTION_TEST_PERIOD,
				def_idle_connection_test_period);
		config.setProperty(dbname + PARAMETER_DATABASE_SUFFIX_JDBC_CHECKOUT_TIMEOUT,
				def_checkout_timeout);
		config.setProperty(dbname
				+ PARAMETER_DATABASE_SUFFIX_JDBC_ACQUIRE_INCREMENT,
				def_acquire_increment);
		config.setProperty(dbname
				+ PARAMETER_DATABASE_SUFFIX_JDBC_ACQUIRE_RETRY_ATTEMPTS,
				def_acquire_retry_attempts);
		config.setProperty(dbname
				+ PARAMETER_DATABASE_SUFFIX_JDBC_ACQUIRE_RETRY_DELAY,
				def_acquire_retry_delay);
		config.setProperty(dbname
				+ PARAMETER_DATABASE_SUFFIX_JDBC_CONTEXT_CLASS_LOADER_SOURCE,
				def_context_class_loader_source);
		config.setProperty(dbname
				+ PARAMETER_DATABASE_SUFFIX_JDBC_UNRETURNED_CONNECTION_TIMEOUT,
				def_unreturned_connection_timeout);
		config.setProperty(dbname
				+ PARAMETER_DATABASE_SUFFIX_JDBC_FORCE_SYNCHRONOUS_CHECKINS,
				def_force_synchronous_checkins);
		config.setProperty(dbname
				+ PARAMETER_DATABASE_SUFFIX_JDBC_INITIAL_POOL_SIZE,
				def_initial_pool_size);
		config.setProperty(dbname
				+ PARAMETER_DATABASE_SUFFIX_JDBC_MAX_CONNECTION_AGE,
				def_max_connection_age);
		config.setProperty(
				dbname
						+ PARAMETER_DATABASE_SUFFIX_JDBC_MAX_IDLE_TIME_EXCESS_CONNECTIONS,
				def_max_idle_time_excess_connections);
		config.setProperty(dbname + PARAMETER_DATABASE_SUFFIX_JDBC_MAX_STATEMENTS,
				def_max_statements);
		config.setProperty(dbname
				+ PARAMETER_DATABASE_SUFFIX_JDBC_MAX_STATEMENTS_PER_CONNECTION,
				def_max_statements_per_connection);
		config.setProperty(dbname
				+ PARAMETER_DATABASE_SUFFIX_JDBC_NUM_HELPER_THREADS,
				def_num_helper_threads);
		config.setProperty(
				dbname
						+ PARAMETER_DATABASE_SUFFIX_JDBC_STATEMENT_CACHE_NUM_DEFERRED_CLOSE_THREADS,
				def_statement_cache_num_deferred_close_threads);
		config.setProperty(dbname
				+ PARAMETER_DATABASE_SUFFIX_JDBC_PRIVILEGE_SPAWNED_THREADS,
				def_privilege_spawned_threads);
		config.setProperty(dbname
				+ PARAMETER_DATABASE_SUFFIX_JDBC_AUTOMATIC_TEST_TABLE,
				def_automatic_test_table);
		config.setProperty(dbname
				+ PARAMETER_DATABASE_SUFFIX_JDBC_TEST_CONNECTION_ON_CHECKIN,
				def_test_connection_on_checkin);
		config.setProperty(dbname
				+ PARAMETER_DATABASE_SUFFIX_JDBC_TEST_CONNECTION_ON_CHECKOUT,
				def_test_connection_on_checkout);
		config.setProperty(dbname
				+ PARAMETER_DATABASE_SUFFIX_JDBC_CONNECTION_TESTER_CLASS_NAME,
				def_connection_tester_class_name);
		// This is the last key written before the single save below, which means newDataSource
		// reads every key from config only after all of them are in place.
		config.setProperty(dbname
				+ PARAMETER_DATABASE_SUFFIX_JDBC_CONNECTION_VALIDATION_TIMEOUT,
				defConnectionValidationTimeout);

		// salva la configurazione
		config.save();
	}

	/**
	 * StringUtils.isBlank treats null, empty and whitespace-only as blank. An address holding "  "
	 * therefore yields defaultValue, while " 7 " is returned untrimmed.
	 */
	private static String getFromReferenceWithDefault(Reference ref,
			String addrType, String defaultValue) {
		String rv = getFromReference(ref, addrType);
		if (StringUtils.isBlank(rv)) {
			rv = defaultValue;
		}
		return rv;
	}

	/**
	 * Tolerates a null Reference (the two-argument overload), a missing address and null content,
	 * returning null in each case. Reference.get returns the first address of the given type, so
	 * if a type appears twice the first one wins.
	 */
	private static String getFromReference(Reference ref, String addrType) {
		String rv = null;
		if (ref != null) {
			RefAddr refAddr = ref.get(addrType);

			if (refAddr != null) {
				Object content = refAddr.getContent();

				if (content != null) {
					// The content is turned into a string with toString, without trimming or any
					// other conversion.
					rv = content.toString();
				}

			}

		}

		// A null result is never written into the config by this method itself.
		// writeConfigDefaults stores it as-is for the five keys that have no fallback.
		return rv;
	}
}
