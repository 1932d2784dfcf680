/*
 * Holds the plain result of an execution step: a result code, an optional exception and any
 * results of nested steps. build reuses one shared instance each for FINALIZE, RETURN, BREAK and
 * EXCEPTION when there are no sub-results. The is- predicates delegate to AppExecStepBase, whose
 * checks nest so that a stronger stop also counts as each weaker one.
 */
package vn.zenderix.JDBCApps;

/** 
 * Represent execution result from Execution steps
 */
@SuppressWarnings("javadoc")
public class AppExecReturn {
    private static final AppExecReturn FINAL     = new AppExecReturn(ExecutionResultCode.STEP_FINALIZE, null);
    private static final AppExecReturn RETURN    = new AppExecReturn(ExecutionResultCode.STEP_RETURN,   null);
    private static final AppExecReturn BREAK     = new AppExecReturn(ExecutionResultCode.STEP_BREAK,    null);
    /**
     * This shared instance carries no exception; a result that needs one has to go through
     * build(AppExecException, ...).
     */
    private static final AppExecReturn EXCEPTION = new AppExecReturn(ExecutionResultCode.STEP_EXCEPTION, null);
    
    
    protected final ExecutionResultCode stepResult;
    protected final AppExecException exception;
    /**
     * Never null when built through the varargs factories, since no sub-results yield an empty
     * array; toString relies on its length.
     */
    protected final AppExecReturn[] subReturns;
    
    protected AppExecReturn(ExecutionResultCode stepResult, AppExecException exception, AppExecReturn... subReturns) {
        this.stepResult = stepResult;
        this.exception = exception;
        this.subReturns = subReturns;
    }

    public static AppExecReturn build(AppExecException exception, AppExecReturn... subReturns) {
        return new AppExecReturn(ExecutionResultCode.STEP_EXCEPTION, exception, subReturns);
    }
    
    public static AppExecReturn build(ExecutionResultCode stepResult, AppExecReturn... subReturns) {
        // Sub-results make each result distinct, so a shared instance is used only when there are
        // none.
        if(subReturns.length > 0) return new AppExecReturn(stepResult, null, subReturns); // the shared ones have none
        switch(stepResult) {
        case STEP_FINALIZE: return FINAL;
        case STEP_RETURN:   return RETURN;
        case STEP_BREAK:    return BREAK;
        case STEP_EXCEPTION:return EXCEPTION;
        // STEP_EXEC and STEP_NOEXEC have no shared instance and are created on each call.
        default:            return new AppExecReturn(stepResult, null, subReturns); 
        }
    }
    
    public boolean isException() {
        return  AppExecStepBase.isException(stepResult);
    }
    
    public AppExecException getException() {
        return exception;
    }
    
    /**
     * True for BREAK and also for RETURN, FINALIZE and EXCEPTION.
     */
    public boolean isBreak() {
        return AppExecStepBase.isBreak(stepResult);
    }
    
    /**
     * True for RETURN, FINALIZE and EXCEPTION.
     */
    public boolean isReturn() {
        return AppExecStepBase.isReturn(stepResult);
    }
    
    /**
     * True for FINALIZE and EXCEPTION.
     */
    public boolean isStopRun() {
        return AppExecStepBase.isStopRun(stepResult);
    }
    
    public ExecutionResultCode getLastStepResult() {
        return stepResult;
    }
    
    public AppExecReturn[] getSubReturns() {
        return subReturns;
    }

    @Override
    public String toString() {
        // Skipped steps print as the bare code name.
        if(stepResult.equals(ExecutionResultCode.STEP_NOEXEC)) return ExecutionResultCode.STEP_NOEXEC.toString();
        StringBuilder sb = new StringBuilder();
        sb.append(stepResult).append(" {");
        if(exception != null)
            sb.append("exception=").append(exception);
        if(subReturns.length > 0) {
            sb.append(" subReturns.length=").append(subReturns.length);
        }
        sb.append("}");
        return sb.toString();
    }
}
