package zalmeno.jobs.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import zalmeno.TestSupport;
import zalmeno.jobs.thread.SecurityThread;

class SecurityJobTest {

    public static class Processor extends SecurityThread {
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
            return new SecurityJobThread(this) {
                @Override public String defineSecurityThreadName() { return "shelljob-main"; }
                @Override public List<SecurityThread> defineListaProcessorThread() {
                    return List.of(new Processor(getSecurityJob()), new Processor(getSecurityJob()));
                }
            };
        }
    }

    @Test
    void shellStartedJobRunsItsProcessorsUntilStopped() throws Exception {
        Path home = Files.createTempDirectory("shelljob");
        Path properties = Files.createDirectories(home.resolve("conf")).resolve("shelljob.properties");
        Files.writeString(properties, "shelljob.sleep_time=1\n");

        SecurityJob job = SecurityJob.startJobFromShell(ShellJob.class, properties.toString());
        SecurityJobThread main = job.getSecurityJobThread();
        List<SecurityThread> processors = main.getListaProcessorThread();
        TestSupport.waitFor("two iterations each", () -> processors.stream().allMatch(p -> ((Processor) p).iterations.get() >= 2));
        assertEquals(1, processors.get(0).getSleepTime());
        assertTrue(main.isAlive());

        job.stopJob();

        assertTrue(main.isTerminated());
        for (SecurityThread processor : processors) {
            assertTrue(processor.isTerminated());
            processor.join(2000);
            assertFalse(processor.isAlive());
        }
        assertTrue(Files.readString(home.resolve("logs/shelljob.log")).contains("Stopping job shelljob > [OK]"));
    }
}
