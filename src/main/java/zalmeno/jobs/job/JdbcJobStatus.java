/*
 * Job lifecycle states whose declaration order gives ordinals 0, 1 and 2.
 */
package zalmeno.jobs.job;

public enum JdbcJobStatus {
	STOPPED, INITIALIZING, RUNNIG
}
