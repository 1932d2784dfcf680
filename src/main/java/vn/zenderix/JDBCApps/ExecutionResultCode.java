/*
 * Six constants naming possible outcomes of executing a step.
 */
package vn.zenderix.JDBCApps;

public enum ExecutionResultCode {
	STEP_NOEXEC,
	STEP_EXEC,
	STEP_RETURN,
	STEP_BREAK,
	STEP_FINALIZE,
	STEP_EXCEPTION
}
