/*
 * Spreads queued items over a fixed pool of worker threads, each repeatedly taking one item and
 * passing it to the subclass's managePoll. The constructor starts the threads at once, so
 * managePoll may run on several threads concurrently as soon as items arrive. shutdown only clears
 * a flag, and each worker sees it after its current wait ends.
 */
package zalmeno.queue;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class ZalmenoBlockingQueue<E> {

    public LinkedBlockingQueue<E> queue = new LinkedBlockingQueue<E>();
    private List<QueueWorker> workers = new LinkedList<QueueWorker>();

    /**
     * Workers are named "0" to n-1; with n of zero no thread starts and added items are never
     * processed.
     */
    public ZalmenoBlockingQueue(int n,int tout,TimeUnit tUnit) {
        // create a pool of n worker threads polling the queue
        for (int i = 0; i < n; i++) {
            QueueWorker q1 = new QueueWorker("" + i,tout,tUnit) {
                @Override
                void poll(E poll) {
                    managePoll(poll);
                }
            };
            q1.start();
            workers.add(q1);
        }
    }

    public void add(E obj) {
        queue.add(obj);
    }

    public void shutdown() {
        for (QueueWorker q : workers) {
            q.setActive(false);
        }
    }
    public abstract void managePoll(E poll);

    
    abstract class QueueWorker extends Thread {

        private String name;
        private volatile boolean active = true;
        private int timeout;
        private TimeUnit timeoutUnit;

        QueueWorker(String wname,int tout, TimeUnit tUnit) {
            name = wname;
            timeout = tout;
            timeoutUnit = tUnit;
        }
        public void setActive(boolean active) {
            this.active = active;
        }

        @Override
        public void run() {

            System.out.println("Thread " + name + " has started");
            while (active) {
                try {
                    // The timed poll returns null when the wait expires, so the loop rechecks
                    // active at least once per timeout period.
                    E poll = queue.poll(timeout, timeoutUnit);
                    if (poll != null) {
                        System.out.println("Thread " + name + " polled: " + poll.toString());
                        poll(poll);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        abstract void poll(E item);
    }

}
