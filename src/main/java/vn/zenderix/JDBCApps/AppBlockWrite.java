package vn.zenderix.JDBCApps;

import java.sql.Connection;
import java.util.List;
import java.util.Set;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.Writers.ESIWriter;

/**
 *
 * [App Block Write] Danh sách các yêu cầu để thi hành bước sau khi ứng dụng được
 * biên dịch. Điều này có nghĩa là thi hành ghi tập lệnh và mỗi bước phải gọi
 * phương thức <code>execWrite</code> của {@link AppExecWritingStep}.
 * <br>
 * Dữ liệu được ghi bằng <code>ESIWriter</code>.
 *
 */
public class AppBlockWrite {

    /**
     * Shared empty block with no root output; execWriteBlock returns null for it.
     */
    public static final AppBlockWrite EMPTY_WRITE_BLOCK = new AppBlockWrite(new AppExecWritingStep[0], null);
    private final AppExecWritingStep[] runStep;
    private final String rootOutput;  // Tên stepset bắt đầu tài liệu ghi

    AppBlockWrite(AppExecWritingStep[] runStep, String rootOutput) {
        this.runStep = runStep;
        this.rootOutput = rootOutput;
    }

    @Override
    public String toString() {
        return "AppBlockWrite[total steps=" + runStep.length + ", rootOutput=\"" + rootOutput + "\"]";
    }

    /**
     * Thi hành các bước ghi của khối. Trả về <code>null</code> nếu khối rỗng.
     *
     * @param jdbc
     * @param stateData
     * @param flags
     * @param rsWriter
     * @param limit
     * @param offset
     * @param dbgList
     * @return
     * @throws AppExecException
     */
    public AppExecReturn[] execWriteBlock(Connection jdbc, ESIVSet stateData,
            Set<String> flags, ESIWriter rsWriter,
            int limit, int offset, List<ESIVSet> dbgList)
            throws AppExecException {

        ESIVSet dbgInfo = null;
        if (dbgList != null) {
            dbgInfo = new ESIVSet(4, false);
            dbgInfo.putValue("block", toString());
            dbgList.add(dbgInfo);
        }

        // Nếu chương trình khối trống rỗng, Hủy bỏ tất cả thao tác
        if (runStep.length == 0) {
            if (dbgInfo != null) {
                dbgInfo.putValue("emptyBlock", "true");
            }
            // Returns null, not an empty array, so callers must check for null before passing the
            // result to onWriteEnd.
            return null;
        }
        // Write failures propagate from here as AppExecException, and run-count is then not
        // recorded.
        AppExecReturn[] blockReturn = AppBlockRunSteps.execWriteStep(
                runStep, rootOutput, jdbc,
                stateData, flags, rsWriter, limit, offset, dbgList);

        if (blockReturn != null) {
            int runCount = 0;
            for (AppExecReturn r : blockReturn) {
                // Skipped steps report STEP_NOEXEC, so only steps that actually wrote are counted.
                if (r != null && !r.getLastStepResult().equals(ExecutionResultCode.STEP_NOEXEC)) {
                    runCount++;
                }
            }

            if (dbgInfo != null) {
                dbgInfo.putValue("run-count", runCount);
            }
        }
        return blockReturn;
    }

    public String getRootOutput() {
        return rootOutput;
    }

    /**
     * Báo cho từng bước ghi rằng khối đã ghi xong, bằng cách gọi
     * <code>onWriteBlockFinish</code> với kết quả tương ứng.
     *
     * @param blockReturn
     * @param stateData
     * @param flags
     * @throws ESIException
     */
    public void onWriteEnd(AppExecReturn[] blockReturn, ESIVSet stateData, Set<String> flags)
            throws ESIException {
        // blockReturn can be shorter than runStep when a step returned early. Only attempted steps
        // are notified, with result i going to step i.
        for (int i = 0; i < blockReturn.length; i++) {
            runStep[i].onWriteBlockFinish(blockReturn[i], stateData, flags);
        }
    }
}
