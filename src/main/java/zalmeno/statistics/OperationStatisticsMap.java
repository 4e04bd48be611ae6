/*
 * Aggregates execution times for each application and operation id into a count, minimum, maximum
 * and running average, and renders them as a fixed-width text table sent to a per-application
 * logger. One shared instance owns the two-level map. updateStatistic folds each sample into the
 * entry for its operation. getLogStatistics prints every entry with at least one execution and,
 * unless the empty_map property turns this off, calls emptyStatistics on it after printing. Both
 * methods are synchronized on the instance, and nothing is recorded or printed until
 * setStatisticsEnabled(true) is called.
 */
package zalmeno.statistics;

import zalmeno.statistics.bean.OperationStatistics;
import zalmeno.tomcatutils.WebAppConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class OperationStatisticsMap
{
    /**
     * Property keys; getLogStatistics reads only empty_map, through WebAppConfig.getConf(appname).
     */
    public static final String PARAMETER_STATISTICS_ENABLED             = "statistics.enabled";
    public static final String PARAMETER_STATISTICS_EMPTY_MAP           = "statistics.empty_map";
    public static final String PARAMETER_STATISTICS_SLEEP_TIME          = "statistics.sleep_time";

    private static final String TABLE_SPACE                             = "-+-";
    private static final String COLUMN_SPACE                            = " | ";

    private static final String COLUMN_OID_TITLE                        = "OPERATION ID";
    private static final String COLUMN_NUM_TITLE                        = "COUNT EXECUTIONS (num)";
    private static final String COLUMN_AVG_TITLE                        = "AVG EXECUTION TIME (s)";
    private static final String COLUMN_MIN_TITLE                        = "MIN EXECUTION TIME (s)";
    private static final String COLUMN_MAX_TITLE                        = "MAX EXECUTION TIME (s)";

    /**
     * Widths in characters: the count and time columns are exactly their titles' 22 characters, so
     * a separator line is 70 + 4 × 22 + 4 × 3 = 170, matching the TABLE_SIZE star borders.
     */
    private static int TABLE_SIZE                                       = 170;
    /**
     * Minimum width to which getTitleAppName centres a short application name.
     */
    private static int COLUMN_TIT_SIZE                                  = 21;
    private static int COLUMN_OID_SIZE                                  = 70;
    private static int COLUMN_NUM_SIZE                                  = COLUMN_NUM_TITLE.length();
    private static int COLUMN_AVG_SIZE                                  = COLUMN_AVG_TITLE.length();
    private static int COLUMN_MIN_SIZE                                  = COLUMN_MIN_TITLE.length();
    private static int COLUMN_MAX_SIZE                                  = COLUMN_MAX_TITLE.length();

    private static final OperationStatisticsMap instance                = new OperationStatisticsMap();

    private boolean statisticsEnabled                                   = false;
    /**
     * appname -> operation id -> aggregated statistics; plain HashMaps, reached only from the
     * synchronized methods.
     */
    private Map<String, Map<String, OperationStatistics>> statisticsMap = new HashMap<String, Map<String, OperationStatistics>>();

    private OperationStatisticsMap()
    {

    }

    public static OperationStatisticsMap getInstance()
    { 
        return instance;
    }

    public boolean isStatisticsEnabled()
    {
        return statisticsEnabled;
    }

    public void setStatisticsEnabled(boolean statisticsEnabled)
    {
        this.statisticsEnabled = statisticsEnabled;
    }

    /**
     * Raw nanoTime reading, meaningful only as the difference between two readings.
     */
    public long getCurrentTimeNanos()
    {
        return System.nanoTime();
    }

    public long getDurationNanos(long duration)
    {
        return TimeUnit.NANOSECONDS.toNanos(duration);
    }
    
    /**
     * Truncating conversion, e.g. 2,500,000 ns gives 2 ms.
     */
    public long getDurationMillis(long duration)
    {
        return TimeUnit.NANOSECONDS.toMillis(duration);
    }


    /**
     * Folds one sample into the operation's entry, creating the application map and the entry on
     * first use. The anonymous Runnable runs immediately on the calling thread, still under the
     * instance lock.
     */
    public synchronized void updateStatistic(final String appname, final String operationId, final long executionTimeNanos)
    {
        if (isStatisticsEnabled())
        {
            new Runnable()
            {
                public void run()
                {
                    // Recupero la mappa di un'applicazione.
                    Map<String, OperationStatistics> appStatisticsMap = statisticsMap.get(appname);
                    if (appStatisticsMap == null)
                    {
                        appStatisticsMap = new HashMap<String, OperationStatistics>();
                        statisticsMap.put(appname, appStatisticsMap);
                    }

                    // Recupero le statistiche di un'operazione.
                    OperationStatistics statistic = appStatisticsMap.get(operationId);
                    if (statistic == null)
                    {
                        statistic = new OperationStatistics(operationId);
                        appStatisticsMap.put(operationId, statistic);
                    }

                    // E' richiesto un synchronized in quanto statistic e' condivisa tra piu' thread.
                    synchronized (statistic)
                    {
                        // A stored minimum of 0 counts as no minimum yet, so the next sample
                        // replaces it whatever its size.
                        if (statistic.getMinExecutionTime() == 0 || executionTimeNanos < statistic.getMinExecutionTime())
                        {
                            statistic.setMinExecutionTime(executionTimeNanos);
                        }
                        if (executionTimeNanos > statistic.getMaxExecutionTime())
                        {
                            statistic.setMaxExecutionTime(executionTimeNanos);
                        }
                        // Integer running mean, computed before the count is increased: an average
                        // of 100 over 2 runs plus a 130 ns sample gives (200 + 130) / 3 = 110.
                        // Division truncates, so an average of 100 over 1 run plus 101 stays 100.
                        long avgExecutionTime = ((statistic.getAvgExecutionTime() * statistic.getCountExecutions()) + executionTimeNanos) / (statistic.getCountExecutions() + 1);
                        statistic.setAvgExecutionTime(avgExecutionTime);
                        statistic.increaseCountExecutions();
                    }
                }
            }.run();
        }
    }

    /**
     * Builds the report and writes it at info level to the logger named appname + "-statistics";
     * with resetting on, each log covers only the samples since the previous report.
     */
    public void logStatistics(String appname)
    {
        String logStatistics = getLogStatistics(appname);
        WebAppConfig.getLogger(appname, appname + "-statistics").info(logStatistics);
    }

    /**
     * Except when statistics are disabled, always emits the framed table; rows appear only for
     * operations with a count above 0, in HashMap iteration order.
     */
    public synchronized String getLogStatistics(String appname)
    {
        StringBuilder logStatistics = new StringBuilder();

        // Il sistema delle statistiche deve essere abilitato.
        if (!isStatisticsEnabled())
        {
            logStatistics.append("Statistiche non abilitate");
        }
        else
        {
            // Recupero il parametro che verifica se la mappa delle statistiche deve essere svuotata.
            boolean emptyStatistic = true;
            // Resetting is the default: only "0" or "false" in any case turns it off, so a missing
            // or empty value, or any other value such as "no", keeps it on.
            String emptyStatisticParam = WebAppConfig.getConf(appname).getProperty(OperationStatisticsMap.PARAMETER_STATISTICS_EMPTY_MAP);
            if (!StringUtils.isEmpty(emptyStatisticParam) && ("0".equals(emptyStatisticParam) || "FALSE".equalsIgnoreCase(emptyStatisticParam)))
            {
                emptyStatistic = false;
            }

            logStatistics.append("\n");
            logStatistics.append("\n");
            logStatistics.append(StringUtils.repeat("*", TABLE_SIZE));
            logStatistics.append("\n");
            logStatistics.append(getTitleRow(appname));
            logStatistics.append("\n");
            logStatistics.append(getTableLineRow());
            logStatistics.append("\n");
            logStatistics.append(getHeaderRow());
            logStatistics.append("\n");
            logStatistics.append(getTableLineRow());
            logStatistics.append("\n");

            // Only the given application's entries are printed or reset; entries are never removed
            // here, so every operation id seen stays in the map.
            Map<String, OperationStatistics> appStatisticsMap = statisticsMap.get(appname);
            if (appStatisticsMap != null && !appStatisticsMap.isEmpty())
            {
                Iterator<String> statisticsMapIterator = appStatisticsMap.keySet().iterator();
                while (statisticsMapIterator.hasNext())
                {
                    String operationId = statisticsMapIterator.next();
                    OperationStatistics statistic = appStatisticsMap.get(operationId);

                    // E' richiesto un synchronized in quanto statistic e' condivisa tra piu' thread.
                    synchronized (statistic)
                    {
                        // Entries with no counted executions are skipped and produce no row.
                        if (statistic.getCountExecutions() > 0)
                        {
                            String countsExecutions = "" + statistic.getCountExecutions();
                            // Average, minimum and maximum are read under the entry's lock, so all
                            // three describe the same set of samples.
                            String avgExecutionTime = getExecutionTimeInSeconds(statistic.getAvgExecutionTime());
                            String minExecutionTime = getExecutionTimeInSeconds(statistic.getMinExecutionTime());
                            String maxExecutionTime = getExecutionTimeInSeconds(statistic.getMaxExecutionTime());

                            logStatistics.append(StringUtils.rightPad(operationId, COLUMN_OID_SIZE, " "));
                            logStatistics.append(COLUMN_SPACE);
                            // Counts and times are left-padded so they align right under their
                            // 22-character titles.
                            logStatistics.append(StringUtils.leftPad(countsExecutions, COLUMN_NUM_SIZE, " "));
                            logStatistics.append(COLUMN_SPACE);
                            logStatistics.append(StringUtils.leftPad(avgExecutionTime, COLUMN_AVG_SIZE, " "));
                            logStatistics.append(COLUMN_SPACE);
                            logStatistics.append(StringUtils.leftPad(minExecutionTime, COLUMN_MIN_SIZE, " "));
                            logStatistics.append(COLUMN_SPACE);
                            logStatistics.append(StringUtils.leftPad(maxExecutionTime, COLUMN_MAX_SIZE, " "));
                            logStatistics.append("\n");

                            // The reset happens under the same locks as the read, so no sample can
                            // be recorded between printing an entry and resetting it.
                            if (emptyStatistic)
                            {
                                // Resetto l'oggetto delle statistiche.
                                statistic.emptyStatistics();
                            }
                        }
                    }
                }
            }
            logStatistics.append(getTableLineRow());
            logStatistics.append("\n");
            logStatistics.append(getHeaderRow());
            logStatistics.append("\n");
            logStatistics.append(getTableLineRow());
            logStatistics.append("\n");
            logStatistics.append(StringUtils.repeat("*", TABLE_SIZE));
            logStatistics.append("\n");
        }
        return logStatistics.toString();
    }

    /**
     * Title line with the current local time in the dd/MM/yyyy HH:mm:ss pattern.
     */
    private String getTitleRow(String appname)
    {
        StringBuilder title = new StringBuilder();
        String now = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
        title.append(appname + " - Operations Statistics del " + now);
        return title.toString();

    }

    /**
     * Package-private alternative title: one leading newline, then three star-bordered lines, each
     * followed by a newline, carrying the centred application name, a fixed heading and the
     * current time.
     */
    String getTitleRowOld(String appname)
    {
        StringBuilder title = new StringBuilder();
        String now = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
        title.append("\n");
        title.append("************************* " + getTitleAppName(appname) + " *************************");
        title.append("\n");
        title.append("************************* OPERATIONS STATISTICS *************************");
        title.append("\n");
        title.append("*************************  " + now + "  *************************");
        title.append("\n");
        return title.toString();
    }

    /**
     * Names shorter than 21 characters are centred with spaces to 21, e.g. "app" becomes 9 spaces,
     * "app", 9 spaces; longer names come back unchanged.
     */
    private String getTitleAppName(String appname)
    {
        String titleAppName = appname;
        if (titleAppName.length() < COLUMN_TIT_SIZE)
        {
            titleAppName = StringUtils.center(titleAppName, COLUMN_TIT_SIZE, " ");
        }
        return titleAppName;
    }

    /**
     * Titles are right-padded to the data widths, so the " | " gaps sit under the "-+-" crossings
     * of the separator line.
     */
    private String getHeaderRow()
    {
        StringBuilder header = new StringBuilder();
        header.append(StringUtils.rightPad(COLUMN_OID_TITLE, COLUMN_OID_SIZE, " "));
        header.append(COLUMN_SPACE);
        header.append(StringUtils.rightPad(COLUMN_NUM_TITLE, COLUMN_NUM_SIZE, " "));
        header.append(COLUMN_SPACE);
        header.append(StringUtils.rightPad(COLUMN_AVG_TITLE, COLUMN_AVG_SIZE, " "));
        header.append(COLUMN_SPACE);
        header.append(StringUtils.rightPad(COLUMN_MIN_TITLE, COLUMN_MIN_SIZE, " "));
        header.append(COLUMN_SPACE);
        header.append(StringUtils.rightPad(COLUMN_MAX_TITLE, COLUMN_MAX_SIZE, " "));
        return header.toString();
    }

    private String getTableLineRow()
    {
        StringBuilder header = new StringBuilder();
        header.append(StringUtils.repeat("-", COLUMN_OID_SIZE));
        header.append(TABLE_SPACE);
        header.append(StringUtils.repeat("-", COLUMN_NUM_SIZE));
        header.append(TABLE_SPACE);
        header.append(StringUtils.repeat("-", COLUMN_AVG_SIZE));
        header.append(TABLE_SPACE);
        header.append(StringUtils.repeat("-", COLUMN_MIN_SIZE));
        header.append(TABLE_SPACE);
        header.append(StringUtils.repeat("-", COLUMN_MAX_SIZE));
        return header.toString();
    }


    /**
     * Values in [0, 1 hour) become mm:ss.SSS, e.g. 2,005,000,000 ns gives 00:02.005, with days and
     * hours always 0 in that range; negative values, or an hour or more, are returned as raw
     * nanosecond digits.
     */
    private String getExecutionTimeInSeconds(long executionTimeNanos)
    {
        StringBuilder result = new StringBuilder();
        // E' ammesso un tempo di al massimo un'ora.
        if (executionTimeNanos >= 0 && executionTimeNanos < TimeUnit.HOURS.toNanos(1))
        {

            long dd = TimeUnit.NANOSECONDS.toDays(executionTimeNanos);
            executionTimeNanos -= TimeUnit.DAYS.toNanos(dd);
            long hh = TimeUnit.NANOSECONDS.toHours(executionTimeNanos);
            executionTimeNanos -= TimeUnit.HOURS.toNanos(hh);
            long mm = TimeUnit.NANOSECONDS.toMinutes(executionTimeNanos);
            executionTimeNanos -= TimeUnit.MINUTES.toNanos(mm);
            long ss = TimeUnit.NANOSECONDS.toSeconds(executionTimeNanos);
            executionTimeNanos -= TimeUnit.SECONDS.toNanos(ss);
            long ms = TimeUnit.NANOSECONDS.toMillis(executionTimeNanos);

            result.append(StringUtils.leftPad("" + mm, 2, "0"));
            result.append(":");
            result.append(StringUtils.leftPad("" + ss, 2, "0"));
            result.append(".");
            result.append(StringUtils.leftPad("" + ms, 3, "0"));
        }
        else
        {
            result.append(executionTimeNanos);
        }

        return result.toString();
    }
}
