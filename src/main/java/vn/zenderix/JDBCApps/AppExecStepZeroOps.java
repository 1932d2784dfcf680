/*
 * Carries out steps that do no database or writer work: no-op, throw, break, return, finalize, and
 * setting or clearing a flag. Both the writing and the non-writing entry points end in exec. exec
 * first applies the any-flag gate and then switches on the execution type to build an early
 * return. Flag changes go straight into the shared flag set, so later steps in the same run see
 * them.
 */
package vn.zenderix.JDBCApps;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIRule;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.Writers.ESIWriter;

public class AppExecStepZeroOps extends AppExecStepBaseImpl implements AppExecWoWritingStep, AppExecWritingStep {
    private final int status;
    private final String code;
    private final String message;
    private final boolean negativeCondition;
    /**
     * Optional gate list: when it is non-empty, the step runs only if at least one of these flags
     * is set, or, with negativeCondition, only if none is.
     */
    private final String[] anyFlagArray;

    public AppExecStepZeroOps(ExecutionType execType, String conditionVar, ESIRule condition, ExecutionResultType returnAs, String ifFlag, String notFlag, int status, String code, String message, boolean negativeCondition, String[] anyFlagArray) {
        super(execType, conditionVar, condition, returnAs, ifFlag, notFlag);
        this.status = status;
        this.code = code;
        this.message = message;
        this.anyFlagArray = anyFlagArray;
        this.negativeCondition = negativeCondition;
    }

    @Override
    public String toString() {
        return super.toString() + " {status=" + this.status + ", code=" + this.code + ", data=" + this.message + "}";
    }

    /**
     * Headers and sessions are passed as null, and the early return built by exec serves as this
     * step's write result.
     */
    @Override
    public AppExecReturn execWrite(int stepIndex, Connection jdbc, ESIVSet stateData, Set<String> flags, boolean rootWrite, ESIWriter rsWriter, int limit, int offset, List<ESIVSet> dbgList) {
        // every step, throw too, runs as in run blocks: flag lists, {var} message, code and status
        return this.exec(stepIndex, jdbc, stateData, flags, null, null, dbgList);
    }

    @Override
    public void onWriteBlockFinish(AppExecReturn result, ESIVSet stateData, Set<String> flags) throws ESIException {
        // do nothing
    }

    @Override
    public AppExecEarlyReturn exec(int stepIndex, Connection jdbc, ESIVSet stateData, Set<String> flags, Map<String, ESIValue> headers, Map<String, ESIValue> sessions, List<ESIVSet> dbgList) {
        // Example: with anyFlagArray {a, b} and flags {b} the gate passes, so the step runs; with
        // negativeCondition the same input makes it return STEP_NOEXEC.
        if (anyFlagArray != null && anyFlagArray.length > 0) {
            boolean flagPass = false;
            for (String flag : anyFlagArray) {
                if (flags.contains(flag)) {
                    flagPass = true;
                    break;
                }
            }
            if (negativeCondition) {
                if (flagPass) {
                    return AppExecEarlyReturn.build(ExecutionResultCode.STEP_NOEXEC, 0, new AppExecReturn[0]);
                }
            } else {
                if (!flagPass) {
                    return AppExecEarlyReturn.build(ExecutionResultCode.STEP_NOEXEC, 0, new AppExecReturn[0]);
                }
            }
        }
        switch (this.execType) {
            case EXEC_NOP:
                break;
            case EXEC_THROW:
                // A throw does not raise the exception; it is packed into the early return with
                // the configured status. The message is filled from stateData by template, or
                // defaults to "General exception" when none is set.
                return AppExecEarlyReturn.build(new AppExecException(stepIndex, code, message == null ? "General exception" : this.buildByTemplate(message, stateData)), status);
            case EXEC_BREAK:
                return AppExecEarlyReturn.build(ExecutionResultCode.STEP_BREAK, 0, new AppExecReturn[0]);
            case EXEC_RETURN:
                return AppExecEarlyReturn.build(ExecutionResultCode.STEP_RETURN, 0, new AppExecReturn[0]);
            case EXEC_FINAL:
                return AppExecEarlyReturn.build(ExecutionResultCode.STEP_FINALIZE, 0, new AppExecReturn[0]);
            // For the flag types, message holds the flag name; a null message leaves the flags
            // unchanged.
            case EXEC_FLAG_ON:
                if (message != null) {
                    flags.add(message);
                }
                break;
            case EXEC_FLAG_OFF:
                if (message != null) {
                    flags.remove(message);
                }
                break;
            // Any other execution type given to this class fails at run time with its name.
            default:
                throw new UnsupportedOperationException(this.execType.name());
        }
        return AppExecEarlyReturn.build(ExecutionResultCode.STEP_EXEC, 0, new AppExecReturn[0]); //proceed to next step
    }

    @Override
    public void onBlockFinish(AppExecEarlyReturn result, boolean hasException, ESIVSet stateData, Set<String> flags, List<ESIVSet> dbgList) throws ESIException {
        // do nothing
    }

    @Override
    public String getSetName() {
        return null;
    }
}
