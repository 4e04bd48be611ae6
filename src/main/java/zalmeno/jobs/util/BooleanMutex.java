/*
 * Wraps one boolean whose reads and writes all lock on the instance, so a value set by one thread
 * is seen by others.
 */
package zalmeno.jobs.util;

public class BooleanMutex {

    private boolean value;

    public BooleanMutex(boolean value) {
        synchronized (this) {
            this.value = value;
        }
    }

    public void setValue(boolean value) {
        synchronized (this) {
            this.value = value;
        }
    }

    public boolean getValue() {
        synchronized (this) {
            return this.value;
        }
    }

}
