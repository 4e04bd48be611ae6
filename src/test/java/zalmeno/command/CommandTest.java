/*
 * Checks the retry rule of Command.execute using Flaky, a command that throws a fixed sequence of
 * exceptions and then succeeds. As the assertions show, the first argument of execute is the
 * attempt limit and the remaining arguments reach command. Transient SQL states are retried, also
 * when wrapped as a cause; any other error returns getInternalErrorResult after one call.
 */
package zalmeno.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class CommandTest {

    /** Fails with the given errors, then answers "ok". */
    static class Flaky extends Command<String> {
        /**
         * Counts every call, failed or not, so the tests can check how many attempts execute made.
         */
        final AtomicInteger calls = new AtomicInteger();
        final Exception[] failures;

        Flaky(Exception... failures) {
            this.failures = failures;
        }

        @Override
        public String command(Object... params) throws Throwable {
            // Call 0 throws failures[0], call 1 throws failures[1], and so on. Once the index
            // passes the end of the array, the call succeeds.
            int call = calls.getAndIncrement();
            if (call < failures.length) {
                throw failures[call];
            }
            return "ok " + params[0];
        }

        @Override
        public String getInternalErrorResult() {
            return "errore";
        }
    }

    @Test
    void transientSqlStatesAreRetried() {
        // State 40001 thrown directly and 08S01 as the cause of a RuntimeException both count as
        // retryable. Two failures and then a success make 3 calls, within the limit of 3.
        Flaky deadlock = new Flaky(new SQLException("deadlock", "40001"), new RuntimeException(new SQLException("link", "08S01")));
        assertEquals("ok 7", deadlock.execute(3, 7));
        assertEquals(3, deadlock.calls.get());

        // Three failures against a limit of 2: execute stops after 2 attempts and returns the
        // internal error result.
        Flaky alwaysDown = new Flaky(new SQLException("a", "08S01"), new SQLException("b", "08S01"), new SQLException("c", "08S01"));
        assertEquals("errore", alwaysDown.execute(2, 1));
        assertEquals(2, alwaysDown.calls.get());
    }

    @Test
    void otherErrorsGiveTheInternalErrorResultAtOnce() {
        // State 23000 is not retried, so there is one call and the error result at once.
        Flaky duplicate = new Flaky(new SQLException("duplicate key", "23000"));
        assertEquals("errore", duplicate.execute(3, 1));
        assertEquals(1, duplicate.calls.get());

        Flaky bug = new Flaky(new IllegalStateException("bug"));
        assertEquals("errore", bug.execute(3, 1));
        assertEquals(1, bug.calls.get());
    }
}
