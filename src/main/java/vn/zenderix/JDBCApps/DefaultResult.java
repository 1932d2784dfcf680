/*
 * Maps the single executed flag to a step result code: STEP_EXEC when the step ran, and
 * STEP_NOEXEC otherwise.
 */
package vn.zenderix.JDBCApps;

/**
 * Default return implementation
 */
class DefaultResult implements AppCustomMethodResult {
 
  private final boolean executed;
  
  DefaultResult(boolean executed) {
    this.executed = executed;
  }
  
  @Override
  public ExecutionResultCode getExecutionResult() {
    return executed ? ExecutionResultCode.STEP_EXEC : ExecutionResultCode.STEP_NOEXEC;
  }
  
  @Override
  public String toString() {
    return "DefaultResult";
  }
}
