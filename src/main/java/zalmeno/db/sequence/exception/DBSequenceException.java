/*
 * A checked exception type with only the default constructor and no fields of its own.
 */
package zalmeno.db.sequence.exception;

public class DBSequenceException extends Exception {

	private static final long serialVersionUID = 1L;

}
