/*
 * Writes selected state variables to the result writer, optionally wrapped in a named value set,
 * then frees LOB values once writing is done. The constructor rejects any return type other than a
 * value or value set, treating RETURN_NONE as one of them depending on toSetName. execWrite writes
 * each name from stateData, falling back to a constant value at the same position.
 * onWriteBlockFinish later frees the written LOBs.
 */
package vn.zenderix.JDBCApps;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIRule;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.Writers.ESIWriter;

@SuppressWarnings("UnusedReturnValue")
public class AppExecStepOutput extends AppExecStepBaseImpl implements AppExecWritingStep {

    protected final String[] valueName;
    protected final String[] toName;
    protected final String toSetName;
    protected final ESIValue[] values;

    AppExecStepOutput(ExecutionType execType,
                      String conditionVar, ESIRule condition,
                      ExecutionResultType returnAs,
                      String ifFlag, String notFlag,
                      String[] valueName,
                      String toSetName,
                      String[] toName,
                      ESIValue[] inVals) throws ESIException {

        super(execType,
                conditionVar, condition,
                returnAs,
                ifFlag, notFlag);

        this.valueName = valueName;
        this.toSetName = toSetName;
        this.toName = toName;
        this.values = inVals;

        // Reassigning the parameter only affects this validation. The base class has already
        // received the original returnAs.
        if (returnAsAre(returnAs, ExecutionResultType.RETURN_NONE)) {
            returnAs = toSetName != null ? ExecutionResultType.RETURN_VALUESET : ExecutionResultType.RETURN_VALUE;
        }
        if (valueName == null || !returnAsAre(returnAs, ExecutionResultType.RETURN_VALUESET, ExecutionResultType.RETURN_VALUE))
            throw new ESIException("the 'output' node can only return as 'writeValue' or 'writeValueSet' and must define 'valueName' attribute!");
    }

    @Override
    public String toString() {
        return super.toString() + " output[" + Arrays.toString(valueName) + "]: toSet " + toSetName;
    }

    @Override
    public AppExecReturn execWrite(int stepIndex,
                                   Connection jdbc,
                                   ESIVSet stateData,
                                   Set<String> flags,
                                   boolean rootWrite, ESIWriter rsWriter, int limit, int offset, List<ESIVSet> dbgList) throws AppExecException, ESIException {

        ESIVSet dbgInfo = null;
        if (dbgList != null) {
            dbgInfo = new ESIVSet();
            dbgInfo.putValue("exec", execType.name());
            if (toSetName != null)
                dbgInfo.putValue("returnName", toSetName);
            dbgList.add(dbgInfo);
        }
        switch (execType) {
            case EXEC_WRITE:
            case EXEC_OUTPUT:

                // At root level no set wrapper is written. Begin and end use the same condition,
                // so they stay paired.
                if (!rootWrite && toSetName != null)
                    rsWriter.beginValueSet(toSetName);

                int i = 0;

                // i tracks the position in valueName for both toName and values, and advances even
                // when nothing is written. With valueName {"a","b"} and toName {"x"}, a is written
                // as x and b as b; if b is absent and values[1] exists, values[1] is written under
                // b.
                for (String k : valueName) {
                    if (stateData.contains(k)) {
                        rsWriter.writeValueSet(
                                toName != null && toName.length > i ? toName[i] : k,
                                stateData.get(k));
                    } else if (values != null && values.length > i) {
                        rsWriter.writeValueSet(
                                toName != null && toName.length > i ? toName[i] : k,
                                values[i]);
                    }

                    i++;
                }

                if (!rootWrite && toSetName != null)
                    rsWriter.endValueSet();

                break;
            default:
                throw new UnsupportedOperationException(execType.name());
        }
        return AppExecReturn.build(ExecutionResultCode.STEP_EXEC);
    }

    @Override
    public void onWriteBlockFinish(AppExecReturn result, ESIVSet stateData, Set<String> flags) throws ESIException {
        // release LOB values once they have been written
        //noinspection Duplicates
        for (String k : valueName) {
            // Only non-null LOB values are freed; other values stay usable in stateData.
            if (stateData.contains(k)) {
                ESIValue v = stateData.get(k);
                if (!v.isNull() && v.isLOB())
                    v.free();
            }
        }
    }

    @Override
    public String getSetName() {
        return this.toSetName;
    }
}
