/*
 * Runs SecurityJob in two setups. In the first, a shell-started job's main SecurityJobThread runs
 * two Processor threads, each counting its executions; the test waits until both have run twice,
 * stops the job, and checks that every thread terminated and that the stop was logged. In the
 * second, the job's processor throws in onInitThread. There startJobFromShell and startJob are
 * expected to throw, and stopJob must still return within ten seconds.
 */
package zalmeno.jobs.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import zalmeno.TestSupport;
import zalmeno.jobs.thread.SecurityThread;

class SecurityJobTest {

    public static class Processor extends SecurityThread {
        /**
         * Incremented on every onExecuteThread call and read from the test thread, hence atomic.
         */
        final AtomicInteger iterations = new AtomicInteger();

        public Processor(SecurityJob job) {
            super(job);
        }

        @Override public String defineSecurityThreadName() { return "processor"; }
        @Override protected void onInitThread() { }
        @Override protected void onExecuteThread() { iterations.incrementAndGet(); }
        @Override protected void onFinishThread() { }
    }

    public static class ShellJob extends SecurityJob {
        @Override
        public String defineSecurityJobName() {
            return "shelljob";
        }

        @Override
        public SecurityJobThread defineSecurityJobThread() {
            // The main thread is built here, and getListaProcessorThread later returns the
            // processors defined below.
            return new SecurityJobThread(this) {
                @Override public String defineSecurityThreadName() { return "shelljob-main"; }
                @Override public List<SecurityThread> defineListaProcessorThread() {
                    // Two processors for the same job; the test expects both to iterate.
                    return List.of(new Processor(getSecurityJob()), new Processor(getSecurityJob()));
                }
            };
        }
    }

    public static class BrokenJob extends ShellJob {
        @Override
        public String defineSecurityJobName() {
            return "brokenjob";
        }

        @Override
        public SecurityJobThread defineSecurityJobThread() {
            return new SecurityJobThread(this) {
                @Override public String defineSecurityThreadName() { return "brokenjob-main"; }
                @Override public List<SecurityThread> defineListaProcessorThread() {
                    // An anonymous Processor whose onInitThread throws, so starting this job
                    // fails.
                    return List.of(new Processor(getSecurityJob()) {
                        @Override protected void onInitThread() { throw new IllegalStateException("init fallito"); }
                    });
                }
            };
        }
    }

    @Test
    void jobWhoseThreadFailsToStartIsReportedAndStopsAtOnce() throws Exception {
        // The file name and the key prefix match the job name returned by defineSecurityJobName.
        Path properties = Files.createTempDirectory("brokenjob").resolve("brokenjob.properties");
        Files.writeString(properties, "brokenjob.sleep_time=1\n");

        // The IllegalStateException from onInitThread reaches the caller of startJobFromShell.
        assertThrows(IllegalStateException.class, () -> SecurityJob.startJobFromShell(BrokenJob.class, properties.toString()));

        SecurityJob job = new BrokenJob();
        // Runs initJob and then startJob separately. Any exception type is accepted from startJob,
        // but stopJob must not hang after the failed start.
        job.initJob(properties.toString());
        assertThrows(Exception.class, job::startJob);
        assertTimeoutPreemptively(Duration.ofSeconds(10), job::stopJob);
    }

    @Test
    void shellStartedJobRunsItsProcessorsUntilStopped() throws Exception {
        Path home = Files.createTempDirectory("shelljob");
        // The configuration sits in home/conf, and the log is expected in home/logs, next to it.
        Path properties = Files.createDirectories(home.resolve("conf")).resolve("shelljob.properties");
        Files.writeString(properties, "shelljob.sleep_time=1\n");

        SecurityJob job = SecurityJob.startJobFromShell(ShellJob.class, properties.toString());
        SecurityJobThread main = job.getSecurityJobThread();
        List<SecurityThread> processors = main.getListaProcessorThread();
        // Every processor here is a Processor, so the cast reaches its counter.
        TestSupport.waitFor("two iterations each", () -> processors.stream().allMatch(p -> ((Processor) p).iterations.get() >= 2));
        // The sleep_time of 1 from the properties file reaches each processor.
        assertEquals(1, processors.get(0).getSleepTime());
        assertTrue(main.isAlive());

        // Right after stopJob, the main thread and every processor report isTerminated. join then
        // waits up to two seconds for each processor to end.
        job.stopJob();

        assertTrue(main.isTerminated());
        for (SecurityThread processor : processors) {
            assertTrue(processor.isTerminated());
            processor.join(2000);
            assertFalse(processor.isAlive());
        }
        // The job's log file records the successful stop.
        assertTrue(Files.readString(home.resolve("logs/shelljob.log")).contains("Stopping job shelljob > [OK]"));
    }
}
