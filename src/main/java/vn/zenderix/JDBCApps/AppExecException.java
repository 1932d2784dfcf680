/*
 * Signals a failed execution step, recording the index of the step and an optional error code and
 * printing both ahead of the message or cause in toString.
 */
package vn.zenderix.JDBCApps;

import vn.zenderix.DBTools.ESIException;

/** 
 * Exception raised while running an execution step
 */
@SuppressWarnings("javadoc")
public class AppExecException extends Exception  {
    private static final long serialVersionUID = -8970387163255783713L;
    /**
     * Index of the failing step as passed in by the caller, such as stepIndex in
     * AppExecCustomMethod.
     */
    private final int step;
    /**
     * Null for every constructor except the one taking an explicit error code.
     */
    private final String errorCode;
    

    
    public AppExecException(int step, String message) {
        super(message);
        this.errorCode = null;
        this.step = step;
    }
    
    public AppExecException(int step, String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
        this.step = step;
    }


    public AppExecException(int step, ESIException cause) {
        super(cause);
        this.step = step;
        this.errorCode = null;
    }

    public AppExecException(int step, String message, Throwable cause) {
        super(message, cause);
        this.step = step;
        this.errorCode = null;
    }
    

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ExecStep[");
        sb.append(step).append("]: ");
        if(errorCode != null) sb.append("Error code=" + errorCode).append(", ");
        // With a cause, the message is shown followed by ", from " and the cause only when it
        // differs from the cause's own message; otherwise only "exception " and the cause appear.
        // Example: step 3, code "E1", message "bad" and no cause give "ExecStep[3]: Error code=E1,
        // bad".
        if(getCause() != null) {
            if(getMessage() != null && !getMessage().equals(getCause().getMessage())) {
                sb.append(getMessage()).append(", from ").append(getCause().toString());
            } else {
                sb.append("exception ").append(getCause().toString());
            }
        }  else {
            sb.append(getMessage());
        }
        return sb.toString();
    }

    public int getStep() {
        return step;
    }
    
    public String getErrorCode() {
        return errorCode;
    }
}
