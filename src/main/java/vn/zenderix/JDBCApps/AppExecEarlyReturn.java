/*
 * Builds step results that also carry an HTTP status and, for redirects, a target location. The
 * build methods hand back shared instances for the common error cases (statuses 400, 404 and 500
 * without sub-results, and STEP_NOEXEC with status 0) and create fresh ones otherwise.
 * buildRedirect is the only factory that attaches a location, and the code-and-status build
 * refuses redirect status codes so that such a result cannot be made without its location.
 */
package vn.zenderix.JDBCApps;

/** 
 * Execution result carrying an HTTP status and an optional redirect location
 */
@SuppressWarnings("javadoc")
public class AppExecEarlyReturn extends AppExecReturn {
    /**
     * Shared instances hold no exception and no sub-results, and every field is final, so handing
     * the same object to many callers leaves it unchanged.
     */
    private static final AppExecEarlyReturn EARLY_NOEXEC  = new AppExecEarlyReturn(ExecutionResultCode.STEP_NOEXEC, null, 0, null);
    
    
    private static final AppExecEarlyReturn EARLY400_FINAL  = new AppExecEarlyReturn(ExecutionResultCode.STEP_FINALIZE, null, 400, null);
    private static final AppExecEarlyReturn EARLY400_RETURN = new AppExecEarlyReturn(ExecutionResultCode.STEP_RETURN,   null, 400, null);
    private static final AppExecEarlyReturn EARLY400_BREAK   = new AppExecEarlyReturn(ExecutionResultCode.STEP_BREAK,    null, 400, null);
    
    private static final AppExecEarlyReturn EARLY404_FINAL  = new AppExecEarlyReturn(ExecutionResultCode.STEP_FINALIZE, null, 404, null);
    private static final AppExecEarlyReturn EARLY404_RETURN = new AppExecEarlyReturn(ExecutionResultCode.STEP_RETURN,   null, 404, null);
    private static final AppExecEarlyReturn EARLY404_BREAK   = new AppExecEarlyReturn(ExecutionResultCode.STEP_BREAK,    null, 404, null);

    private static final AppExecEarlyReturn EARLY500_FINAL  = new AppExecEarlyReturn(ExecutionResultCode.STEP_FINALIZE, null, 500, null);
    /**
     * Status 500 has no shared BREAK instance, so build(STEP_BREAK, 500) creates a new one.
     */
    private static final AppExecEarlyReturn EARLY500_RETURN = new AppExecEarlyReturn(ExecutionResultCode.STEP_RETURN,   null, 500, null);
    /**
     * Selects the redirect status in buildRedirect.
     */
    public enum REDIRECT_MODE { SEE_OTHER, TEMPORARILY, PERMANENTLY }
    
    /**
     * HTTP status, 0 when none is set; toString prints it only when positive.
     */
    protected final int status;
    /**
     * Redirect target, set only through buildRedirect and null otherwise.
     */
    protected final String location;
    
    protected AppExecEarlyReturn(ExecutionResultCode stepResult, AppExecException exception, int status, String location, AppExecReturn... subReturns) {
        super(stepResult, exception, subReturns);
        this.status = status;
        this.location = location;
    }
    
    /**
     * Returns a shared instance where one exists for the status and code, else a new one; any
     * sub-results force a new instance. Example: build(STEP_RETURN, 404) returns the shared 404
     * RETURN object, build(STEP_EXEC, 0) a new one, and build(STEP_EXEC, 302) throws.
     */
    public static AppExecEarlyReturn build(ExecutionResultCode stepResult, int status, AppExecReturn... subReturns) {
        if(status == 0 && subReturns.length == 0) { // the shared results have no sub-results
            switch(stepResult) {
            case STEP_EXEC:
                // With status 0, STEP_EXEC, FINALIZE, RETURN and BREAK are built fresh each call;
                // only STEP_NOEXEC is shared.
                return new AppExecEarlyReturn(ExecutionResultCode.STEP_EXEC, null, 0, null, subReturns);
            case STEP_FINALIZE:
                return new AppExecEarlyReturn(ExecutionResultCode.STEP_FINALIZE, null, 0, null, subReturns);
            case STEP_RETURN:
                return new AppExecEarlyReturn(ExecutionResultCode.STEP_RETURN, null, 0, null, subReturns);
            case STEP_BREAK:
                return new AppExecEarlyReturn(ExecutionResultCode.STEP_BREAK, null, 0, null, subReturns);
            case STEP_NOEXEC:
                return  EARLY_NOEXEC;
            default:
                break;
            }
            
        } else if(status == 400 && subReturns.length == 0) {
            switch(stepResult) {
            case STEP_FINALIZE:
                    return EARLY400_FINAL;
            case STEP_RETURN:
                    return EARLY400_RETURN;
            case STEP_BREAK:
                    return EARLY400_BREAK;
            default:
                break;
            }
        } else if (status == 404 && subReturns.length == 0) {
            switch(stepResult) {
            case STEP_FINALIZE:
                    return EARLY404_FINAL;
            case STEP_RETURN:
                    return EARLY404_RETURN;
            case STEP_BREAK:
                    return EARLY404_BREAK;
            default:
                break;
            }
        } else if (status == 500 && subReturns.length == 0) {
            switch(stepResult) {
            case STEP_FINALIZE:
                    return EARLY500_FINAL;
            case STEP_RETURN:
                    return EARLY500_RETURN;
            default:
                break;
            }
        }
        // Reached for every status and code pair without a shared instance, including
        // STEP_EXCEPTION, which gets a null exception here.
        AppExecEarlyReturn ret = new AppExecEarlyReturn(stepResult, null, status, null, subReturns);
        // Redirect codes are refused because this path cannot set a location.
        if(ret.isRedirect()) {
            throw new IllegalArgumentException("please use correct constructor for HTTP redirection");
        }
        return ret;
    }
    /**
     * Always STEP_EXEC with the given status; unlike the other status build, it does not check for
     * redirect codes.
     */
    public static AppExecEarlyReturn build(int status, AppExecReturn... subReturns) {
        return new AppExecEarlyReturn(ExecutionResultCode.STEP_EXEC , null, status, null, subReturns);
    }

    /**
     * Exception result with a status and no sub-results.
     */
    public static AppExecEarlyReturn build(AppExecException exception, 
            int status) {
        return new AppExecEarlyReturn(ExecutionResultCode.STEP_EXCEPTION, exception, status, null);
    }
    
    /**
     * Exception result with status 0 that keeps any sub-results.
     */
    public static AppExecEarlyReturn build(AppExecException exception, AppExecReturn... subReturns) {
        return new AppExecEarlyReturn(ExecutionResultCode.STEP_EXCEPTION, exception, 0, null, subReturns);
    }

    /**
     * Every redirect ends the run with STEP_FINALIZE: PERMANENTLY maps to 301, SEE_OTHER to 303,
     * TEMPORARILY to 302, and any other mode to 307.
     */
    public static AppExecEarlyReturn buildRedirect(REDIRECT_MODE mode, 
            String location, AppExecReturn... subReturns) {
        switch(mode) {
        case PERMANENTLY:
            return new AppExecEarlyReturn(ExecutionResultCode.STEP_FINALIZE, null, 301, location, subReturns); 
        case SEE_OTHER:
            return new AppExecEarlyReturn(ExecutionResultCode.STEP_FINALIZE, null, 303, location, subReturns);  
        case TEMPORARILY:
            return new AppExecEarlyReturn(ExecutionResultCode.STEP_FINALIZE, null, 302, location, subReturns);  
        default:
            return new AppExecEarlyReturn(ExecutionResultCode.STEP_FINALIZE, null, 307, location, subReturns);
        }
        
    }
    
    public int getStatus() {
        return status;
    }
    
    public String getLocation() {
        return location;
    }
    
    public boolean isRedirect() {
        // Matches the four redirect codes 301, 302, 303 and 307; build uses it to refuse them.
        return status == 307 || status == 301 || status == 302 || status == 303;
    }

    @Override
    public String toString() {
        // A skipped step prints as the bare code name, without status or location.
        if(stepResult.equals(ExecutionResultCode.STEP_NOEXEC)) return ExecutionResultCode.STEP_NOEXEC.toString();
        StringBuilder sb = new StringBuilder(super.toString());
        if(status > 0) 
            sb.append(", Http[").append(status).append("]");
        if(location != null)
            sb.append(", redirect location=").append(location);
        return sb.toString();
    }
}
