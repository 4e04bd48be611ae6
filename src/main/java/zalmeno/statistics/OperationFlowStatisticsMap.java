/*
 * Collects, for each application, service and start timestamp, the ordered list of operations run
 * in one flow, with each operation's time in nanoseconds. It later turns the flows into a
 * fixed-width text table written to a per-application logger. One shared instance holds the nested
 * maps: updateFlowStatistic adds entries, and getLogFlowStatistics prints and removes entries
 * whose timestamp is older than the configured offset. Both methods are synchronized on the
 * instance, so recording and reporting never interleave. Nothing is recorded or printed until
 * setStatisticsFlowEnabled(true) has been called.
 */
package zalmeno.statistics;

import zalmeno.statistics.bean.OperationStatistics;
import zalmeno.tomcatutils.WebAppConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class OperationFlowStatisticsMap
{
    /**
     * Configuration keys; getLogFlowStatistics reads only the offset and max_iteration ones,
     * through WebAppConfig.getConf(appname), once for each timestamp entry it visits.
     */
    public static final String PARAMETER_STATISTICS_FLOW_ENABLED        = "statistics.flow.enabled";
    public static final String PARAMETER_STATISTICS_SLEEP_TIME          = "statistics.flow.sleep_time";
    public static final String PARAMETER_STATISTICS_OFFEST              = "statistics.flow.offset";
    public static final String PARAMETER_STATISTICS_MAX_ITERATION       = "statistics.flow.max_iteration";

    private static final String TABLE_SPACE                             = "-+-";
    private static final String COLUMN_SPACE                            = " | ";

    private static final String COLUMN_SERVICE_TITLE                    = "SERVICE ID";
    private static final String COLUMN_TIMESTAMP_TITLE                  = "TIMESTAMP";
    private static final String COLUMN_OID_TITLE                        = "OPERATION ID";
    private static final String COLUMN_EXE_TITLE                        = "EXECUTION TIME (s)";

    /**
     * Column widths in characters; a separator line is 40 + 3 + 40 + 3 + 95 + 3 + 20 = 204
     * characters wide, while the star border lines are TABLE_SIZE long.
     */
    private static int TABLE_SIZE                                       = 195;
    private static int COLUMN_SERVICE_SIZE                              = 40;
    private static int COLUMN_TIMESTAMP_SIZE                            = 40;
    private static int COLUMN_OID_SIZE                                  = 95;
    private static int COLUMN_EXE_SIZE                                  = 20;

    /**
     * Built eagerly, and the constructor is private, so every caller shares one set of maps and
     * one enabled flag.
     */
    private static final OperationFlowStatisticsMap instance            = new OperationFlowStatisticsMap();

    /**
     * Off by default: until it is set true, updates are ignored and reports contain only the
     * disabled message.
     */
    private boolean statisticsFlowEnabled                               = false;
    /**
     * appname -> service id -> flow start timestamp (epoch milliseconds, as compared in the
     * report) -> operations in the order recorded; plain HashMaps, reached only from the
     * synchronized methods.
     */
    private Map<String, Map<String, Map<Long, List<OperationStatistics>>>> flowStatisticsMap    = new HashMap<String, Map<String, Map<Long, List<OperationStatistics>>>>();

    private OperationFlowStatisticsMap()
    {

    }

    public static OperationFlowStatisticsMap getInstance()
    { 
        return instance;
    }

    public boolean isStatisticsFlowEnabled()
    {
        return statisticsFlowEnabled;
    }

    public void setStatisticsFlowEnabled(boolean statisticsFlowEnabled)
    {
        this.statisticsFlowEnabled = statisticsFlowEnabled;
    }

    /**
     * Raw System.nanoTime reading, meaningful only as the difference between two readings.
     */
    public long getCurrentTimeNanos()
    {
        return System.nanoTime();
    }

    /**
     * Nanoseconds to nanoseconds, so the input comes back unchanged.
     */
    public long getDurationNanos(long duration)
    {
        return TimeUnit.NANOSECONDS.toNanos(duration);
    }
    
    /**
     * Truncates toward zero, e.g. 1,999,999 ns gives 1 ms.
     */
    public long getDurationMillis(long duration)
    {
        return TimeUnit.NANOSECONDS.toMillis(duration);
    }


    /**
     * Appends one sample as a new OperationStatistics with min, max and average all set to
     * executionTimeNanos and a count of 1, creating any missing level of the nested map on the
     * way. The anonymous Runnable runs directly on the calling thread while the instance lock is
     * held. Duplicate operation ids under the same timestamp are kept as separate entries,
     * preserving call order.
     */
    public synchronized void updateFlowStatistic(final String appname, final String serviceName, final Long timestamp, final String operationId, final long executionTimeNanos)
    {
        if (isStatisticsFlowEnabled())
        {
            new Runnable()
            {
                public void run()
                {
                    // Recupero la mappa di un'applicazione.
                    Map<String, Map<Long, List<OperationStatistics>>> appFlowStatisticsMap = flowStatisticsMap.get(appname);
                    if (appFlowStatisticsMap == null)
                    {
                        appFlowStatisticsMap = new HashMap<String, Map<Long, List<OperationStatistics>>>();
                        flowStatisticsMap.put(appname, appFlowStatisticsMap);
                    }

                    // Recupero la mappa del servizio per un'applicazione.
                    Map<Long, List<OperationStatistics>> mapServiceStatistics = appFlowStatisticsMap.get(serviceName);
                    if (mapServiceStatistics == null)
                    {
                        mapServiceStatistics = new HashMap<Long, List<OperationStatistics>>();
                        appFlowStatisticsMap.put(serviceName, mapServiceStatistics);
                    }

                    // Recupero la lista di statistiche. Si occupa di conservare il flusso delle operazioni
                    List<OperationStatistics> listOperationStatistics = mapServiceStatistics.get(timestamp);
                    // The timestamp is boxed as a Long key, so every call with the same appname,
                    // service and timestamp value appends to one list.
                    if (listOperationStatistics == null)
                    {
                        listOperationStatistics = new ArrayList<OperationStatistics>();
                        mapServiceStatistics.put(timestamp, listOperationStatistics);
                    }

                    // E' richiesto un synchronized in quanto la lista e' condivisa tra piu' thread.
                    synchronized (listOperationStatistics)
                    {
                        // Each entry holds exactly one sample, so the report can show its average
                        // as that operation's own time.
                        OperationStatistics statistic = new OperationStatistics(operationId);
                        statistic.setMinExecutionTime(executionTimeNanos);
                        statistic.setMaxExecutionTime(executionTimeNanos);
                        statistic.setAvgExecutionTime(executionTimeNanos);
                        statistic.setCountExecutions(1);
                        listOperationStatistics.add(statistic);
                    }
                }
            }.run();
        }
    }

    /**
     * Builds the report first and then writes it at info level to the logger named appname +
     * "-flow-statistics"; because building the report removes the flows it visits, each flow is
     * logged at most once.
     */
    public void logFlowStatistics(String appname)
    {
        String logStatistics = getLogFlowStatistics(appname);
        WebAppConfig.getLogger(appname, appname + "-flow-statistics").info(logStatistics);
    }

    /**
     * Prints the title, separator and header, then one block per eligible flow, then the
     * separator, header and separator again between star borders. When the feature is disabled,
     * only the fixed disabled message is returned and nothing is removed; an unknown or empty
     * application gives just the frame.
     */
    public synchronized String getLogFlowStatistics(String appname)
    {
        StringBuilder logFlowStatistics = new StringBuilder();

        // Il sistema delle statistiche deve essere abilitato.
        if (!isStatisticsFlowEnabled())
        {
            logFlowStatistics.append("Statistiche non abilitate");
        }
        else
        {
            logFlowStatistics.append("\n");
            logFlowStatistics.append("\n");
            logFlowStatistics.append(StringUtils.repeat("*", TABLE_SIZE));
            logFlowStatistics.append("\n");
            logFlowStatistics.append(getTitleStatisticsRow(appname));
            logFlowStatistics.append("\n");
            logFlowStatistics.append(getTableLineRow());
            logFlowStatistics.append("\n");
            logFlowStatistics.append(getHeaderRow());
            logFlowStatistics.append("\n");
            logFlowStatistics.append(getTableLineRow());
            logFlowStatistics.append("\n");

            // Only this application's subtree is read and pruned; flows of other applications are
            // left untouched.
            Map<String, Map<Long, List<OperationStatistics>>> appStatisticsMap = flowStatisticsMap.get(appname);
            if (appStatisticsMap != null && !appStatisticsMap.isEmpty())
            {
                // Il conteggio parte da 1.
                int index = 0;
                // index counts services, not timestamps, in HashMap iteration order, so which
                // services fall beyond max_iteration has no fixed order.
                Iterator<Map.Entry<String, Map<Long, List<OperationStatistics>>>> serviceStatisticsMapIterator = appStatisticsMap.entrySet().iterator();

                while (serviceStatisticsMapIterator.hasNext())
                {
                    index ++;
                    Map.Entry<String, Map<Long, List<OperationStatistics>>> entryMapServiceStatistic = serviceStatisticsMapIterator.next();

                    String serviceId = entryMapServiceStatistic.getKey();
                    Map<Long, List<OperationStatistics>> timestampMapStatistics = entryMapServiceStatistic.getValue();

                    Iterator<Map.Entry<Long, List<OperationStatistics>>> timestampStatisticsMapIterator = timestampMapStatistics.entrySet().iterator();
                    while (timestampStatisticsMapIterator.hasNext())
                    {
                        Map.Entry<Long, List<OperationStatistics>> entryMapOperationsStatistic = timestampStatisticsMapIterator.next();

                        Long timestamp = entryMapOperationsStatistic.getKey();
                        List<OperationStatistics> listOperationstatistics = entryMapOperationsStatistic.getValue();

                        // The cutoff is computed for each entry: with offset 5000 and now
                        // 1,000,000, a flow stamped 996,000 is skipped and kept for a later
                        // report, while one stamped 994,000 is processed. A missing or non-numeric
                        // offset makes Long.valueOf throw NumberFormatException.
                        long current = System.currentTimeMillis();
                        // Recupero l'Offset del tempo.
                        String offest = WebAppConfig.getConf(appname).getProperty(OperationFlowStatisticsMap.PARAMETER_STATISTICS_OFFEST);
                        // Verifico che non siano servizi ancora attivi.
                        if (timestamp >= (current - Long.valueOf(offest)))
                        {
                            continue;
                        }

                        // Rimuovo l'entry dalla mappa.
                        timestampStatisticsMapIterator.remove();

                        // Numero massimo di iterazioni.
                        String maxIteration = WebAppConfig.getConf(appname).getProperty(OperationFlowStatisticsMap.PARAMETER_STATISTICS_MAX_ITERATION);
                        // With max_iteration 3, flows of the first three services visited are
                        // printed and flows of the fourth onward are dropped; a missing or
                        // non-numeric value makes Integer.valueOf throw NumberFormatException.
                        if (index > Integer.valueOf(maxIteration))
                        {
                            continue;
                        }

                        // E' richiesto un synchronized in quanto la lista e' condivisa tra piu' thread.
                        synchronized (listOperationstatistics)
                        {
                            Iterator<OperationStatistics> statistics = listOperationstatistics.iterator();
                            // The block's header row is printed only if the list has at least one
                            // entry; it shows the service id, the flow start date and "tot. N" for
                            // N entries.
                            if (statistics.hasNext())
                            {
                                // A separator goes above every block except those of the first
                                // service, so a further flow of the first service follows the
                                // previous one directly.
                                if (index > 1)
                                {
                                    logFlowStatistics.append(getTableLineRow());
                                    logFlowStatistics.append("\n");
                                }

                                logFlowStatistics.append(StringUtils.rightPad(serviceId, COLUMN_SERVICE_SIZE, " "));
                                logFlowStatistics.append(COLUMN_SPACE);

                                // format accepts the Long as a Number of epoch milliseconds; the
                                // trailing Z prints the zone offset of the JVM's default time
                                // zone.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSSZ");
                                String timestampTime = dateFormat.format(timestamp);
                                logFlowStatistics.append(StringUtils.rightPad(timestampTime, COLUMN_TIMESTAMP_SIZE, " "));
                                logFlowStatistics.append(COLUMN_SPACE);

                                logFlowStatistics.append(StringUtils.rightPad("tot. " + listOperationstatistics.size(), COLUMN_OID_SIZE, " "));
                                logFlowStatistics.append(COLUMN_SPACE);
                                logFlowStatistics.append(StringUtils.rightPad(" ", COLUMN_EXE_SIZE, " "));
                                logFlowStatistics.append("\n");
                            }

                            
                            // The same iterator continues from the first element, since hasNext
                            // above did not consume it, so every recorded operation gets one row
                            // in insertion order.
                            while (statistics.hasNext())
                            {
                                OperationStatistics statistic = statistics.next();

                                String operationId = statistic.getOperationId();
                                String executionTime = getExecutionTimeInSeconds(statistic.getAvgExecutionTime());

                                logFlowStatistics.append(StringUtils.rightPad(" ", COLUMN_SERVICE_SIZE, " "));
                                logFlowStatistics.append(COLUMN_SPACE);
                                logFlowStatistics.append(StringUtils.rightPad(" ", COLUMN_TIMESTAMP_SIZE, " "));
                                logFlowStatistics.append(COLUMN_SPACE);
                                logFlowStatistics.append(StringUtils.rightPad(operationId, COLUMN_OID_SIZE, " "));
                                logFlowStatistics.append(COLUMN_SPACE);
                                // Times are left-padded so they align on the right edge of the
                                // 20-character column.
                                logFlowStatistics.append(StringUtils.leftPad(executionTime, COLUMN_EXE_SIZE, " "));
                                logFlowStatistics.append("\n");
                            }
                        }
                    }
                }
            }

            // The closing separator, header and border mirror the opening ones, so the table is
            // framed at both ends even when no block was printed.
            logFlowStatistics.append(getTableLineRow());
            logFlowStatistics.append("\n");
            logFlowStatistics.append(getHeaderRow());
            logFlowStatistics.append("\n");
            logFlowStatistics.append(getTableLineRow());
            logFlowStatistics.append("\n");
            logFlowStatistics.append(StringUtils.repeat("*", TABLE_SIZE));
            logFlowStatistics.append("\n");
        }
        
        return logFlowStatistics.toString();
    }

    /**
     * Title line with the current local time in the dd/MM/yyyy HH:mm:ss pattern, at second
     * precision.
     */
    private String getTitleStatisticsRow(String appname)
    {
        StringBuilder title = new StringBuilder();
        String now = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
        title.append(appname + " - Operations Flow Statistics del " + now);
        return title.toString();
    }

    /**
     * Titles are right-padded to the same widths as the data rows, so each " | " gap sits under a
     * "-+-" crossing of getTableLineRow; both are 3 characters.
     */
    private String getHeaderRow()
    {
        StringBuilder header = new StringBuilder();
        header.append(StringUtils.rightPad(COLUMN_SERVICE_TITLE, COLUMN_SERVICE_SIZE, " "));
        header.append(COLUMN_SPACE);
        header.append(StringUtils.rightPad(COLUMN_TIMESTAMP_TITLE, COLUMN_TIMESTAMP_SIZE, " "));
        header.append(COLUMN_SPACE);
        header.append(StringUtils.rightPad(COLUMN_OID_TITLE, COLUMN_OID_SIZE, " "));
        header.append(COLUMN_SPACE);
        header.append(StringUtils.rightPad(COLUMN_EXE_TITLE, COLUMN_EXE_SIZE, " "));
        return header.toString();
    }

    private String getTableLineRow()
    {
        StringBuilder header = new StringBuilder();
        header.append(StringUtils.repeat("-", COLUMN_SERVICE_SIZE));
        header.append(TABLE_SPACE);
        header.append(StringUtils.repeat("-", COLUMN_TIMESTAMP_SIZE));
        header.append(TABLE_SPACE);
        header.append(StringUtils.repeat("-", COLUMN_OID_SIZE));
        header.append(TABLE_SPACE);
        header.append(StringUtils.repeat("-", COLUMN_EXE_SIZE));
        return header.toString();
    }


    /**
     * Formats nanoseconds as mm:ss.SSS for values from 0 up to just under one hour, e.g.
     * 75,250,000,000 ns gives 01:15.250; in that range days and hours always come out 0 and are
     * not printed. Negative values, or an hour or more, are returned as the raw nanosecond digits,
     * e.g. 3600000000000.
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
