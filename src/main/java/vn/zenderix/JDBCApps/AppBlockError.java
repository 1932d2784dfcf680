package vn.zenderix.JDBCApps;

import java.util.HashSet;
import java.util.logging.Logger;

import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.Writers.ESIWriter;

/**
 *
 * Bắt Exception và xử lí lỗi
 *
 */
public class AppBlockError {

    /**
     * Shared by all instances; write failures in the error block are reported here instead of
     * being thrown.
     */
    private static Logger logger = Logger.getLogger(AppBlockError.class.getName());
    private final AppExecWritingStep[] outputStep;

    AppBlockError(AppExecWritingStep[] outputStep) {
        this.outputStep = outputStep;
    }

    @Override
    public String toString() {
        return "AppBlockError[total steps=" + outputStep.length + ']';
    }

    /**
     * Thực thi khối Error Block và ghi thông tin lỗi bằng <code>rsWriter</code>.
     * Lỗi khi ghi chỉ được ghi log, không ném ra ngoài.
     *
     * @param stateData
     * @param rsWriter
     */
    public void execErrorBlock(ESIVSet stateData, ESIWriter rsWriter) {
        // With no error steps, nothing is written and the writer is left untouched.
        if (outputStep.length == 0) {
            return;
        }
        try {
            // No root output, so no step opens a document. There is no connection, no limit or
            // offset, and a fresh empty flag set. A failing write step ends the loop early, and
            // that failure is only logged.
            AppBlockRunSteps.execWriteStep(outputStep, null, null, stateData, new HashSet<>(1), rsWriter, 0, 0, null);
        } catch (AppExecException e) {
            logger.warning("Error in execErrorBlock: " + e.getMessage());
        }
    }
}
