/*
 * Stand-in for the Ellips logging library (it.actalis.ellips.capi.logging), which no registry serves:
 * builds a log4j2 logger with a file and/or console appender, laid out with the given (log4j) pattern
 * for TEXT or as one JSON object a line, with the MDC, for JSON, at the given level.
 */
package it.actalis.ellips.capi.logging;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.JsonLayout;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class EllipsLoggerFactory {

    public static synchronized EllipsLogger createLogger(String name, String pattern, LoggerLevel level, LoggerConfig config) {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration configuration = context.getConfiguration();
        String loggerName = "ellips." + name;

        // un logger ricreato sostituisce i propri appender
        org.apache.logging.log4j.core.config.LoggerConfig previous = configuration.getLoggers().get(loggerName);
        if (previous != null) {
            configuration.removeLogger(loggerName);
            for (Appender appender : previous.getAppenders().values()) {
                appender.stop();
            }
        }

        Layout<?> layout;
        if ("JSON".equals(config.getOutputFormat())) {
            layout = JsonLayout.newBuilder().setConfiguration(configuration).setCompact(true).setEventEol(true)
                    .setProperties(true).build();
        } else {
            layout = PatternLayout.newBuilder().withConfiguration(configuration).withPattern(pattern).build();
        }

        org.apache.logging.log4j.core.config.LoggerConfig loggerConfig =
                new org.apache.logging.log4j.core.config.LoggerConfig(loggerName, Level.toLevel(level.name()), false);
        if (config.getFileAppender() != null) {
            addAppender(loggerConfig, FileAppender.newBuilder().setName(loggerName + "-file")
                    .withFileName(config.getFileAppender().getAbsolutePath()).setLayout(layout).setConfiguration(configuration).build());
        }
        if (config.isConsoleAppender()) {
            addAppender(loggerConfig, ConsoleAppender.newBuilder().setName(loggerName + "-console")
                    .setLayout(layout).setConfiguration(configuration).build());
        }
        configuration.addLogger(loggerName, loggerConfig);
        context.updateLoggers();

        return new EllipsLogger(context.getLogger(loggerName), config);
    }

    private static void addAppender(org.apache.logging.log4j.core.config.LoggerConfig loggerConfig, Appender appender) {
        appender.start();
        loggerConfig.addAppender(appender, null, null);
    }
}
