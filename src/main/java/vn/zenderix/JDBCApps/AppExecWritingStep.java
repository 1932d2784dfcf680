/*
 * Contract for steps that stream output to an ESIWriter. execWrite runs the step with a paging
 * limit and offset, onWriteBlockFinish gets back the result it produced, and getSetName names the
 * value set the step opens, or returns null.
 */
package vn.zenderix.JDBCApps;

import java.sql.Connection;
import java.util.List;
import java.util.Set;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.Writers.ESIWriter;

public interface AppExecWritingStep extends AppExecStepBase {
    String getSetName();
    AppExecReturn execWrite(int stepIndex, Connection jdbc, ESIVSet stateData, Set<String> flags, boolean rootWrite, ESIWriter rsWriter, int limit, int offset, List<ESIVSet> dbgList) throws AppExecException, ESIException;
    void onWriteBlockFinish(AppExecReturn result, ESIVSet stateData, Set<String> flags) throws ESIException;
}
