package vn.zenderix.JDBCApps;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;

/**
 * [App Block Preparse] Đây là danh sách các yêu cầu (requests) để thi hành các bước sau khi ứng dụng (App) được biên dịch.
 * <p>
 * Mỗi yêu cầu trong danh sách được thi hành bằng cách gọi phương thức <code>exec</code> của bước đó.
 * Khối này cần kết nối SQL nếu có bước SQL hoặc khối con cần kết nối SQL.
 */
public class AppBlockPreparse {

    /**
     * Shared empty block: execBlock returns STEP_NOEXEC for it without running anything.
     */
    public static final AppBlockPreparse EMPTY_PREPARSE_BLOCK = new AppBlockPreparse(new AppExecWoWritingStep[0]);
    protected final AppExecWoWritingStep[] runStep;
    protected final boolean needSQLConnection;

    AppBlockPreparse(AppExecWoWritingStep[] runStep) {
        this.runStep = runStep;
        // Stops at the first direct SQL step, or at the first nested block that reports needing
        // SQL. Each early return assigns the final field first.
        for (AppExecWoWritingStep s : runStep) {
            if (s instanceof AppExecStepSQL
                    || s instanceof AppExecStepSQLBulk || s instanceof AppExecStepSQLQuery) {
                needSQLConnection = true;
                return;
            }
            if (s instanceof AppExecStepBlock) {
                AppExecStepBlock b = (AppExecStepBlock) s;
                if (b.isNeedSQLConnection()) {
                    needSQLConnection = true;
                    return;
                }
            }
        }
        // Reached only when no direct step and no nested block needs SQL.
        needSQLConnection = false;
    }

    @Override
    public String toString() {
        return "AppBlockPreparse[total steps=" + runStep.length + "]";
    }

    public boolean isNeedSQLConnection() {
        return needSQLConnection;
    }

    /**
     * Thực thi tập lệnh của khối và tổng hợp kết quả.
     *
     * @param jdbc
     * @param stateData
     * @param flags
     * @param headers
     * @param sessions
     * @param dbgList
     * @return
     * @throws AppExecException
     * @throws ESIException
     */
    public AppExecEarlyReturn execBlock(Connection jdbc, ESIVSet stateData,
            Set<String> flags, Map<String, ESIValue> headers,
            Map<String, ESIValue> sessions, List<ESIVSet> dbgList)
            throws AppExecException, ESIException {

        // Added before the steps run, so this block's debug entry comes before its steps' entries
        // in dbgList.
        ESIVSet dbgInfo = null;
        if (dbgList != null) {
            dbgInfo = new ESIVSet(4, false);
            dbgInfo.putValue("block", toString());
            dbgList.add(dbgInfo);
        }

        // Nếu khối rỗng thì bỏ qua tất cả mục
        if (runStep.length == 0) {
            if (dbgInfo != null) {
                dbgInfo.putValue("emptyBlock", "true");
            }
            return AppExecEarlyReturn.build(
                    ExecutionResultCode.STEP_NOEXEC, 0/*status*/, new AppExecReturn[0]);
        }

        AppExecEarlyReturn finalResult = null;
        AppExecEarlyReturn[] blockReturn = null;

        try {
            // Step runner
            blockReturn = AppBlockRunSteps.execRunStep(runStep, jdbc, stateData, flags, headers, sessions, dbgList);
            finalResult = AppBlockRunSteps.consolidateResult(blockReturn, dbgInfo);
        } finally {
            // Xử lý xong tất cả các mục, báo cho từng bước đã chạy
            if (blockReturn != null) {
                for (int j = 0; j < runStep.length; j++) {
                    if (blockReturn[j] != null) {
                        AppExecWoWritingStep run = runStep[j];
                        run.onBlockFinish(blockReturn[j],
                                finalResult != null && finalResult.isException(),
                                stateData, flags, dbgList);
                    }
                }
            }
        }
        return finalResult;
    }
}
