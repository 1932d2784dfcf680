/*
 * Sets the common contract of execution steps, plus static checks that rank result codes by how
 * far they stop a run.
 */
package vn.zenderix.JDBCApps;

import java.util.Set;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;

/*--------------------------------------------
     Abstract for Other Execution steps
 *--------------------------------------------*/
@SuppressWarnings("javadoc")
public interface AppExecStepBase {

    String getIfFlag();

    String getNotFlag();

    /**
     * Returns true when the step should run; the shown implementation accepts a null dbgInfo and
     * then records nothing.
     */
    boolean conditionCheck(ESIVSet runVar, Set<String> flags, ESIVSet dbgInfo) throws ESIException;

    Enum<ExecutionType> getType();

    /*--------------------------------------------
     * Shortcutting early return/break 
     *--------------------------------------------*/
    static boolean isBreak(ExecutionResultCode ret) {
        // The checks nest: EXCEPTION counts as a stop, a stop or RETURN counts as a return, and a
        // return or BREAK counts as a break. Any other code, such as STEP_EXEC, matches none of
        // them.
        return ret.equals(ExecutionResultCode.STEP_BREAK) ||
                isReturn(ret);

    }

    static boolean isReturn(ExecutionResultCode ret) {
        return ret.equals(ExecutionResultCode.STEP_RETURN) ||
                isStopRun(ret);
    }

    static boolean isStopRun(ExecutionResultCode ret) {
        return ret.equals(ExecutionResultCode.STEP_FINALIZE) ||
                isException(ret);
    }
    
    static boolean isException(ExecutionResultCode ret) {
        return ret.equals(ExecutionResultCode.STEP_EXCEPTION);
    }
}
