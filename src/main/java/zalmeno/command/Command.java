package zalmeno.command;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class Command<T> {

     public static final String PARAMETER_ITERATIONS="numTentativi.default"; 
    
    
    public static int DEFAULT_ITERATIONS=5;
    
    private final static Set<String> SQLSTATEERRORS = new HashSet<>(Arrays.asList("40001", "08004", "08007", "08S01", "42000", "41000"));

    public T execute(int iterations, Object... params) {
        boolean repeatquery = false;
        T result;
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
                if (SQLSTATEERRORS.contains(ex.getSQLState())) {
                    repeatquery = true;
                    try {
                        Thread.sleep(500 + (loop * 100));
                    } catch (InterruptedException e) {
                    }
                }
            } catch ( RuntimeException e) {
                if (e.getCause() instanceof SQLException) {
                    if (SQLSTATEERRORS.contains(((SQLException) e.getCause()).getSQLState())) {
                        repeatquery = true;
                        try {
                            Thread.sleep(500 + (loop * 100));
                        } catch (InterruptedException f) {
                        }
                    }
                } else {
                    if (e.getCause() != null && e.getCause().getCause() instanceof SQLException) {
                        if (SQLSTATEERRORS.contains(((SQLException) e.getCause().getCause()).getSQLState())) {
                            repeatquery = true;
                            try {
                                Thread.sleep(500 + (loop * 100));
                            } catch (InterruptedException f) {
                            }
                        }
                    } else {
                        repeatquery = false;
                    }
                }
            }catch (Throwable e) {
                //ricalcolare il senso di ripetere la query
                repeatquery = false;
            }
            finally{
                loop--;
            }
        } while (repeatquery && loop > 0);
        return getInternalErrorResult();
    }

    public abstract T command(Object... params) throws SQLException, Throwable;

    public abstract T getInternalErrorResult();

}
