/*
 * Groups child steps into one sub-tree step that runs them together and reports one combined
 * result. The constructor scans the children once to record whether any of them, or any nested
 * block, needs a JDBC connection. exec hands the children to AppBlockRunSteps.execRunStep and,
 * when that yields returns, consolidates them into this block's result. onBlockFinish then passes
 * each non-null sub-return to the child at the same index.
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

@SuppressWarnings("Duplicates")
public class AppExecStepBlock extends AppExecStepBaseImpl implements AppExecWoWritingStep {

    /**
     * Child steps in run order; position j here must match position j of the sub-returns read back
     * in onBlockFinish.
     */
    protected final AppExecWoWritingStep[] runStep;
    protected final boolean needSQLConnection;

    AppExecStepBlock(String conditionVar, ESIRule condition,
                     String ifFlag, String notFlag,
                     AppExecWoWritingStep[] runStep) {

        super(ExecutionType.EXEC_SUB_TREE,
                conditionVar, condition,
                ExecutionResultType.RETURN_NONE,
                ifFlag, notFlag);

        this.runStep = runStep;

        // The scan stops at the first match. A nested block adds its own cached flag, so a block
        // holding a block that contains an AppExecStepSQLQuery also ends up true. Nested blocks
        // are built before they are passed in, so their flags are already final.
        boolean need = false;

        //check step block if there are need connection available
        for (AppExecWoWritingStep step : runStep) {
            if (step instanceof AppExecStepSQL
                    || step instanceof AppExecStepSQLBulk
                    || step instanceof AppExecStepSQLQuery) {
                need = true;
                break;
            } else if (step instanceof AppExecStepBlock) {
                AppExecStepBlock block = (AppExecStepBlock) step;
                if (block.isNeedSQLConnection()) {
                    need = true;
                    break;
                }
            }
        }

        needSQLConnection = need;
    }

    @Override
    public String toString() {
        return "AppSubBlock[total steps=" + runStep.length + "]";
    }

    /**
     * Lets an enclosing block's constructor reuse this result instead of scanning again.
     */
    public boolean isNeedSQLConnection() {
        return needSQLConnection;
    }

    @Override
    public AppExecEarlyReturn exec(int stepIndex,
                                   Connection jdbc,
                                   ESIVSet stateData,
                                   Set<String> flags,
                                   Map<String, ESIValue> headers,
                                   Map<String, ESIValue> sessions,
                                   List<ESIVSet> dbgList) throws AppExecException, ESIException {

        // The block's debug entry is added before the children run, so it comes before their
        // entries in dbgList.
        ESIVSet dbgInfo = null;
        if (dbgList != null) {
            dbgInfo = new ESIVSet(4, false);
            dbgInfo.putValue("block", this.toString());
            dbgList.add(dbgInfo);
        }
        AppExecEarlyReturn[] blockReturns = null;

        blockReturns = AppBlockRunSteps.execRunStep(runStep, jdbc, stateData, flags, headers, sessions, dbgList);
        // A null result from execRunStep is reported as STEP_NOEXEC with an empty sub-return
        // array.
        if (blockReturns != null)
            return AppBlockRunSteps.consolidateResult(blockReturns, dbgInfo, blockReturns);

        return AppExecEarlyReturn.build(ExecutionResultCode.STEP_NOEXEC, 0, new AppExecReturn[0]);
    }

    @Override
    public void onBlockFinish(AppExecEarlyReturn result,
                              boolean hasException,
                              ESIVSet stateData,
                              Set<String> flags,
                              List<ESIVSet> dbgList) throws ESIException {

        // Each sub-return is cast to AppExecEarlyReturn, so the sub-returns must be of that type.
        // Each child is told whether this block's own result is an exception.
        AppExecReturn[] blockReturn = result.getSubReturns();

        if (blockReturn != null) {
            for (int j = 0; j < blockReturn.length; j++) {
                if (blockReturn[j] != null) {
                    AppExecWoWritingStep run = runStep[j];
                        run.onBlockFinish((AppExecEarlyReturn) blockReturn[j], result != null && result.isException(), stateData, flags, dbgList);
                }
            }
        }
    }
}
