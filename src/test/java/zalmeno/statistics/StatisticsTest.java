/*
 * Checks the per-application operation and flow statistics reports, each a text table, against
 * their configuration. It covers whether a report empties the map, how long a flow must be
 * finished before it is listed, and that updates made while reports run each appear once. The maps
 * are singletons shared by every case, so each case uses its own application name.
 */
package zalmeno.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import zalmeno.TestSupport;
import zalmeno.tomcatutils.WebAppConfig;

class StatisticsTest {

    /**
     * Matches one table line of name, count, average, minimum and maximum cells split by pipes
     * with padding; (?s) lets the surrounding .* span other lines.
     */
    private static boolean hasRow(String table, String operation, String count, String avg, String min, String max) {
        return table.matches("(?s).*\\n" + operation + " +\\| +" + count + " \\| +" + avg + " \\| +" + min + " \\| +" + max + "\\n.*");
    }

    @Test
    void operationRowsHaveCountAvgMinMaxAndAreEmptiedUnlessConfigured() throws Exception {
        // Each application's configuration must exist before its report is read; statskeep turns
        // off statistics.empty_map.
        TestSupport.conf("statsempty");
        TestSupport.conf("statskeep", "statistics.empty_map", "false");
        OperationStatisticsMap statistics = OperationStatisticsMap.getInstance();
        statistics.setStatisticsEnabled(true);
        for (String app : new String[] { "statsempty", "statskeep" }) {
            // Durations are nanoseconds. 2, 6 and 1 ms give count 3, average (2+6+1)/3 = 3 ms
            // shown as 00:00.003, minimum 00:00.001 and maximum 00:00.006.
            statistics.updateStatistic(app, "login", 2_000_000L);
            statistics.updateStatistic(app, "login", 6_000_000L);
            statistics.updateStatistic(app, "login", 1_000_000L);
        }

        assertTrue(hasRow(statistics.getLogStatistics("statsempty"), "login", "3", "00:00.003", "00:00.001", "00:00.006"));
        // By default a report empties the map, so the second report has no login row; with
        // empty_map false the same row is reported twice.
        assertFalse(statistics.getLogStatistics("statsempty").contains("login"));
        assertTrue(hasRow(statistics.getLogStatistics("statskeep"), "login", "3", "00:00.003", "00:00.001", "00:00.006"));
        assertTrue(hasRow(statistics.getLogStatistics("statskeep"), "login", "3", "00:00.003", "00:00.001", "00:00.006"));
    }

    @Test
    void finishedFlowListsItsOperationsAndActiveOneWaitsForNextReport() throws Exception {
        WebAppConfig conf = TestSupport.conf("statsflow", "statistics.flow.max_iteration", "10", "statistics.flow.offset", "3000");
        OperationFlowStatisticsMap flows = OperationFlowStatisticsMap.getInstance();
        flows.setStatisticsFlowEnabled(true);
        // Two operations of flow firma are stamped 5000 ms ago. The third is stamped 2000 ms ago,
        // inside the 3000 ms offset, so the first report leaves it out.
        long finished = System.currentTimeMillis() - 5000;
        flows.updateFlowStatistic("statsflow", "firma", finished, "verifica-pin", 12_000_000L);
        flows.updateFlowStatistic("statsflow", "firma", finished, "firma-documento", 30_000_000L);
        flows.updateFlowStatistic("statsflow", "firma", System.currentTimeMillis() - 2000, "in-corso", 1_000_000L);

        String table = flows.getLogFlowStatistics("statsflow");

        assertTrue(table.matches("(?s).*\\nfirma +\\| .+ \\| tot\\. 2 +\\|.*"), table);
        assertTrue(table.matches("(?s).*verifica-pin +\\| +00:00\\.012\\n.*firma-documento +\\| +00:00\\.030\\n.*"), table);
        assertFalse(table.contains("in-corso"), table);
        // With the offset cut to 1000 ms the later operation is old enough to list, and the two
        // already reported are gone.
        conf.setProperty("statistics.flow.offset", "1000");
        table = flows.getLogFlowStatistics("statsflow");
        assertTrue(table.contains("in-corso") && !table.contains("verifica-pin"), table);
    }

    @Test
    void concurrentRequestsAndReportsLoseNoStatistics() throws Exception {
        TestSupport.conf("statsthreads", "statistics.flow.max_iteration", "100000", "statistics.flow.offset", "1000");
        OperationStatisticsMap statistics = OperationStatisticsMap.getInstance();
        OperationFlowStatisticsMap flows = OperationFlowStatisticsMap.getInstance();
        statistics.setStatisticsEnabled(true);
        flows.setStatisticsFlowEnabled(true);
        // Four threads each record 3000 unique names, 12000 in all, while the main thread keeps
        // taking reports. One last report after the threads end picks up the rest, and every name
        // must appear once across all reports.
        long finished = System.currentTimeMillis() - 5000;
        List<Thread> threads = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            String thread = "t" + t;
            threads.add(new Thread(() -> {
                for (int i = 0; i < 3000; i++) {
                    statistics.updateStatistic("statsthreads", "op-" + thread + "-" + i, 1_000_000L);
                    flows.updateFlowStatistic("statsthreads", "srv-" + thread + "-" + i, finished, "op", 1_000_000L);
                }
            }));
        }
        threads.forEach(Thread::start);
        StringBuilder reports = new StringBuilder();
        while (threads.stream().anyMatch(Thread::isAlive)) {
            reports.append(statistics.getLogStatistics("statsthreads")).append(flows.getLogFlowStatistics("statsthreads"));
        }
        reports.append(statistics.getLogStatistics("statsthreads")).append(flows.getLogFlowStatistics("statsthreads"));

        // Splitting on a line start with the name prefix gives one more piece than the number of
        // matches.
        assertEquals(12000, reports.toString().split("\\nop-t").length - 1);
        assertEquals(12000, reports.toString().split("\\nsrv-t").length - 1);
    }
}
