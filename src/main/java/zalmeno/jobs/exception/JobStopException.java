/*
 * Checked exception signalling that a job stopped; each constructor passes its message and cause
 * straight to Exception.
 */
package zalmeno.jobs.exception;

public class JobStopException extends Exception {

	private static final long serialVersionUID = 1L;

	public JobStopException() {
		super();
	}

	public JobStopException(String message) {
		super(message);
	}

	public JobStopException(Throwable cause) {
		super(cause);
	}

	public JobStopException(String message, Throwable cause) {
		super(message, cause);
	}

}
