/*
 * Checks that a ZalmenoBlockingQueue hands each added item to managePoll, and that an item added
 * after shutdown stays queued and is never served.
 */
package zalmeno.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import zalmeno.TestSupport;

class ZalmenoBlockingQueueTest {

    @Test
    void workersServeTheQueueUntilShutdown() throws Exception {
        // managePoll may run on threads other than the test thread, so the served items go into a
        // thread-safe list.
        List<String> served = new CopyOnWriteArrayList<String>();
        ZalmenoBlockingQueue<String> queue = new ZalmenoBlockingQueue<String>(2, 100, TimeUnit.MILLISECONDS) {
            @Override
            public void managePoll(String poll) {
                served.add(poll);
            }
        };
        for (int i = 0; i < 5; i++) {
            queue.add("item" + i);
        }
        TestSupport.waitFor("served items", () -> served.size() == 5);

        queue.shutdown();
        // Each pause is well past the 100 ms given to the constructor, so 5 served and 1 still
        // queued show that the late item was accepted but never polled.
        Thread.sleep(300);
        queue.add("late");
        Thread.sleep(300);
        assertEquals(5, served.size());
        assertEquals(1, queue.queue.size());
    }
}
