/*
 * Keeps a static, thread-safe map from names to DataSource objects; adding an existing name
 * replaces the old entry, and looking up an unknown name returns null.
 */
package zalmeno.db.datasource;

import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.slf4j.Logger;

/**
 * Registro dei DataSource per nome
 */
public class DataSourceMap {

	private static final ConcurrentHashMap<String, DataSource> dataSources = new ConcurrentHashMap<String, DataSource>();

	public static void addDataSource(String dataSourceName, DataSource dataSource, Logger logger) {
		dataSources.put(dataSourceName, dataSource);
		logger.info("Registrato DataSource {}", dataSourceName);
	}

	public static DataSource getDataSource(String dataSourceName) {
		return dataSources.get(dataSourceName);
	}

}
