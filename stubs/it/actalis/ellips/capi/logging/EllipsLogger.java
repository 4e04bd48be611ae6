/*
 * Stand-in for the Ellips logging library (it.actalis.ellips.capi.logging), which no registry serves:
 * an slf4j Logger over a log4j2 logger (log4j's own slf4j adapter), that keeps the configuration it was built with.
 */
package it.actalis.ellips.capi.logging;

import org.apache.logging.log4j.spi.ExtendedLogger;
import org.apache.logging.slf4j.Log4jLogger;
import org.apache.logging.slf4j.Log4jMarkerFactory;

public class EllipsLogger extends Log4jLogger {

    private static final long serialVersionUID = 1L;

    private final transient LoggerConfig config;

    EllipsLogger(ExtendedLogger logger, LoggerConfig config) {
        super(new Log4jMarkerFactory(), logger, logger.getName());
        this.config = config;
    }

    public LoggerConfig getConfig() {
        return config;
    }
}
