/*
 * Stand-in for the Ellips logging library (it.actalis.ellips.capi.logging), which no registry serves:
 * the appender settings that WebAppLogger fills in and EllipsLoggerFactory reads.
 * The rolling settings are kept but not applied: the stand-in writes one file that does not roll.
 */
package it.actalis.ellips.capi.logging;

import java.io.File;

public class LoggerConfig {

    private String outputFormat = "TEXT";
    private File fileAppender;
    private boolean consoleAppender = false;
    private String dailyRollingPattern;
    private boolean dailyRollingEnable = false;
    private int spaceRolling = 0;
    private int timeRolling = 0;

    public String getOutputFormat() {
        return outputFormat;
    }

    public void setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
    }

    public File getFileAppender() {
        return fileAppender;
    }

    public void setFileAppender(File fileAppender) {
        this.fileAppender = fileAppender;
    }

    public boolean isConsoleAppender() {
        return consoleAppender;
    }

    public void setConsoleAppender(boolean consoleAppender) {
        this.consoleAppender = consoleAppender;
    }

    public void setDailyRollingPattern(String dailyRollingPattern) {
        this.dailyRollingPattern = dailyRollingPattern;
    }

    public void setDailyRollingEnable(boolean dailyRollingEnable) {
        this.dailyRollingEnable = dailyRollingEnable;
    }

    public void setSpaceRolling(int spaceRolling) {
        this.spaceRolling = spaceRolling;
    }

    public void setTimeRolling(int timeRolling) {
        this.timeRolling = timeRolling;
    }
}
