/*
 * Contract for steps run without a result writer. exec receives the step index, connection, shared
 * state, flags, headers and session values, and gives an early-return result. onBlockFinish takes
 * that result along with whether an exception occurred.
 */
package vn.zenderix.JDBCApps;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;

public interface AppExecWoWritingStep extends AppExecStepBase {
    AppExecEarlyReturn exec(int stepIndex, Connection jdbc, ESIVSet stateData, Set<String> flags, Map<String, ESIValue> headers, Map<String, ESIValue> sessions, List<ESIVSet> dbgList) throws AppExecException, ESIException;

    void onBlockFinish(AppExecEarlyReturn result, boolean hasException, ESIVSet stateData, Set<String> flags, List<ESIVSet> dbgList) throws ESIException;
}
