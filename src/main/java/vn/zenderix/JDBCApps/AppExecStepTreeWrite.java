/*
 * Runs a block of writing steps in order, optionally inside a named value set on the writer, and
 * folds their results into one return. Each child is checked with conditionCheck, then its
 * execWrite is called with the shared state, flags, writer and paging values. A child whose result
 * is a return stops the loop. Afterwards onWriteBlockFinish walks the collected sub-returns and
 * hands each back to the child at the same position.
 */
package vn.zenderix.JDBCApps;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIRule;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.Writers.ESIWriter;

public class AppExecStepTreeWrite extends AppExecStepBaseImpl implements AppExecWritingStep {
    private final String treeName;
    /**
     * Child steps, run in array order; positions here match the positions of the sub-returns this
     * step produces, which onWriteBlockFinish relies on.
     */
    private final AppExecWritingStep[] runStep;

    AppExecStepTreeWrite(String conditionVar, ESIRule condition, String ifFlag, String notFlag, String treeName, AppExecWritingStep[] runStep) {
        super(ExecutionType.EXEC_SUB_TREE, conditionVar, condition, ExecutionResultType.RETURN_NONE, ifFlag, notFlag);
        this.treeName = treeName;
        this.runStep = runStep;
    }

    @Override
    public String toString() {
        return "AppBlockTreeWrite[total steps=" + runStep.length + ", tree=" + this.treeName + "]";
    }

    @Override
    public AppExecReturn execWrite(int stepIndex, Connection jdbc, ESIVSet stateData, Set<String> flags, boolean rootWrite, ESIWriter rsWriter, int limit, int offset, List<ESIVSet> dbgList) throws AppExecException, ESIException {
        // A named tree opens its own value set so child output nests under it; the finally block
        // closes it even when a child throws.
        if (treeName != null) {
            rsWriter.beginValueSet(treeName);
        }
        try {
            AppExecReturn[] blockReturn = new AppExecReturn[runStep.length];
            int i = 0;
            while (i < runStep.length) {
                AppExecWritingStep run = runStep[i];
                ESIVSet dbgInfo = null;
                // Debug entries use 1-based step numbers, so the first child is logged as subWrite
                // 1, matching the index passed to it and used in wrapped exceptions.
                if (dbgList != null) {
                    dbgInfo = new ESIVSet(8, false);
                    dbgInfo.putValue("subWrite", 1 + i);
                    dbgInfo.putValue("exec", run.getType().name());
                    dbgList.add(dbgInfo);
                }

                String ifFlag = run.getIfFlag();
                String notFlag = run.getNotFlag();
                if (dbgInfo != null && (ifFlag != null || notFlag != null)) {
                    dbgInfo.putValue("flags", flags.toString());
                }

                boolean flagPass = true;
                if (ifFlag != null) {
                    boolean flag = flags.contains(ifFlag);
                    flagPass &= flag;
                    if (dbgInfo != null) {
                        if (flag) {
                            dbgInfo.putValue("ifFlag-run", ifFlag);
                        } else {
                            dbgInfo.putValue("ifFlag-ignore", ifFlag);
                        }
                    }
                }
                if (notFlag != null) {
                    boolean flag = flags.contains(notFlag);
                    flagPass &= !flag;
                    if (dbgInfo != null) {
                        if (!flag) {
                            dbgInfo.putValue("notFlag-run", notFlag);
                        } else {
                            dbgInfo.putValue("notFlag-ignore", notFlag);
                        }
                    }
                }

                AppExecReturn ret = null;
                try {
                    if (run.conditionCheck(stateData, flags, dbgInfo)) {
                        // Children are always called with rootWrite false, whatever value this
                        // step was given.
                        ret = run.execWrite(1 + i, jdbc, stateData, flags, false, rsWriter, limit, offset, dbgList);
                    }
                } catch (ESIException e) {
                    throw new AppExecException(1 + i, e);
                } catch (RuntimeException e) {
                    throw new AppExecException(1 + i, "Fatal writing error: " + e.getMessage(), e);
                }
                // A child skipped by its condition, or one returning null, is recorded as
                // STEP_NOEXEC so every filled slot holds a result.
                if (ret == null) {
                    ret = AppExecReturn.build(ExecutionResultCode.STEP_NOEXEC);
                }
                blockReturn[i] = ret;
                ++i;
                if (ret == null) {
                    continue;
                }
                if (dbgInfo != null) {
                    dbgInfo.putValue("return", ret.toString());
                }
                // A return result ends the block early; i has already moved past this child, so it
                // is counted. Example: with three children and the second returning, i is 2.
                if (ret.isReturn()) {
                    break;
                }
            }
            // Reached only when runStep is empty.
            if (i == 0) {
                return AppExecReturn.build(ExecutionResultCode.STEP_NOEXEC);
            }
            AppExecReturn last = blockReturn[i - 1];
            // A break from the last child run is passed upward as STEP_BREAK together with the
            // results so far.
            if (last.getLastStepResult().equals(ExecutionResultCode.STEP_BREAK)) {
                return AppExecReturn.build(ExecutionResultCode.STEP_BREAK, Arrays.copyOf(blockReturn, i));
            }
            // When every child ran, the full array is returned; otherwise it is trimmed to the i
            // children that ran, giving length 2 in the example above.
            if (i == runStep.length) {
                return AppExecReturn.build(ExecutionResultCode.STEP_EXEC, blockReturn);
            }
            return AppExecReturn.build(ExecutionResultCode.STEP_EXEC, Arrays.copyOf(blockReturn, i));
        } finally {
            if (treeName != null) {
                rsWriter.endValueSet();
            }
        }
    }

    @Override
    public void onWriteBlockFinish(AppExecReturn result, ESIVSet stateData, Set<String> flags) throws ESIException {
        // Sub-returns may be absent; null entries are skipped and each remaining one goes to the
        // child at the same index.
        AppExecReturn[] subReturns = result.getSubReturns();
        if (subReturns != null) {
            for (int i = 0; i < subReturns.length; ++i) {
                if (subReturns[i] != null) {
                    runStep[i].onWriteBlockFinish(subReturns[i], stateData, flags);
                }
            }
        }
    }

    @Override
    public String getSetName() {
        return treeName;
    }
}
