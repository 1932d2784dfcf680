package vn.zenderix.JDBCApps;

/**
 * Callback object after successfully executed the user's implementation.
 */
public interface AppCustomMethodResult {
  
  /**
   * @return what to do next step.
   */
  ExecutionResultCode getExecutionResult();
}
