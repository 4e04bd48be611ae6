/*
 * Runs a database operation supplied by a subclass's command method. If it fails with one of a
 * fixed set of SQLState codes, the operation is retried. The code is checked on the thrown
 * SQLException or on the first or second cause of a RuntimeException. Between attempts the calling
 * thread sleeps. Any other failure, or an interrupt during the wait, ends the retries. When no
 * attempt returns, the last error is logged and getInternalErrorResult is returned instead of
 * throwing.
 */
package zalmeno.command;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Command<T> {

     public static final String PARAMETER_ITERATIONS="numTentativi.default"; 
    
    
    /**
     * Attempt count used when execute gets zero or a negative count; it is public and not final,
     * so a change affects every subclass.
     */
    public static int DEFAULT_ITERATIONS=5;
    
    private final static Logger logger = LoggerFactory.getLogger(Command.class);

    /**
     * SQLState values treated as worth retrying; a null SQLState never matches.
     */
    private final static Set<String> SQLSTATEERRORS = new HashSet<>(Arrays.asList("40001", "08004", "08007", "08S01", "42000", "41000"));

    public T execute(int iterations, Object... params) {
        boolean repeatquery = false;
        T result;
        Throwable lastError = null;
        int loop = DEFAULT_ITERATIONS;
        if (iterations > 0){
            loop = iterations;
        }
        do {
            repeatquery = false;
            try {
                result = command(params);
                return result;
            } catch (SQLException ex) {
                lastError = ex;
                if (SQLSTATEERRORS.contains(ex.getSQLState())) {
                    repeatquery = true;
                    try {
                        // The wait grows with the remaining count, which the finally block lowers
                        // after each attempt. With 3 attempts the waits are 800, 700 and 600 ms,
                        // and the last one is also taken before giving up.
                        Thread.sleep(500 + (loop * 100));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        repeatquery = false;
                    }
                }
            } catch ( RuntimeException e) {
                lastError = e;
                if (e.getCause() instanceof SQLException) {
                    if (SQLSTATEERRORS.contains(((SQLException) e.getCause()).getSQLState())) {
                        repeatquery = true;
                        try {
                            Thread.sleep(500 + (loop * 100));
                        } catch (InterruptedException f) {
                            Thread.currentThread().interrupt();
                            repeatquery = false;
                        }
                    }
                } else {
                    if (e.getCause() != null && e.getCause().getCause() instanceof SQLException) {
                        if (SQLSTATEERRORS.contains(((SQLException) e.getCause().getCause()).getSQLState())) {
                            repeatquery = true;
                            try {
                                Thread.sleep(500 + (loop * 100));
                            } catch (InterruptedException f) {
                                Thread.currentThread().interrupt();
                                repeatquery = false;
                            }
                        }
                    } else {
                        repeatquery = false;
                    }
                }
            }catch (Throwable e) {
                lastError = e;
                //ricalcolare il senso di ripetere la query
                repeatquery = false;
            }
            finally{
                loop--;
            }
        } while (repeatquery && loop > 0);
        // lastError is always set here, because every path that skips the return passes through a
        // catch.
        logger.error(lastError.getMessage(), lastError);
        return getInternalErrorResult();
    }

    public abstract T command(Object... params) throws SQLException, Throwable;

    public abstract T getInternalErrorResult();

}
