/*
 * Seven constants naming kinds of value an execution returns.
 */
package vn.zenderix.JDBCApps;

@SuppressWarnings("ucd")
public enum ExecutionResultType {
	RETURN_NONE,
	RETURN_RESULTSET,
	RETURN_VALUESET,
	RETURN_VALUE,
	RETURN_ID,
	RETURN_KEYVALUE,
	RETURN_COLUMN
}
