/*
 * Checked exception signalling a job error; each constructor passes its message and cause straight
 * to Exception.
 */
package zalmeno.jobs.exception;

public class JobErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	public JobErrorException() {
		super();
	}

	public JobErrorException(String message) {
		super(message);
	}

	public JobErrorException(Throwable cause) {
		super(cause);
	}

	public JobErrorException(String message, Throwable cause) {
		super(message, cause);
	}

}
