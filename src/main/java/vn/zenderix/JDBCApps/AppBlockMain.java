package vn.zenderix.JDBCApps;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.List;
import java.util.Map;
import java.util.Set;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;

/**
 * [App Block Main] Khối chương trình chính:
 * - Đây là những yêu cầu (steps) đã được biên dịch để thực thi ứng dụng (App).
 * Mỗi yêu cầu trong danh sách được thi hành bằng cách gọi phương thức <code>exec</code> của bước đó.
 * <p>
 * - Nếu <code>transaction</code> là true, các bước được thực thi trong một transaction.
 * Nếu kết quả có ngoại lệ thì transaction được rollback (về <code>Savepoint</code> nếu <code>savepoint</code> là true),
 * ngược lại thì commit.
 */
public class AppBlockMain extends AppBlockPreparse {

    /**
     * Shared empty block: execBlock returns STEP_NOEXEC for it before touching the connection.
     */
    public static final AppBlockMain EMPTY_BLOCK = new AppBlockMain(new AppExecWoWritingStep[0], false, false);
    private final boolean transaction;
    private final boolean savepoint;
    private final boolean digReading;

    @Override
    public String toString() {
        return "AppBlockMain[total steps="
                + runStep.length + ", transaction=" + transaction
                + ", savepoint=" + savepoint + "]";
    }

    /**
     * <code>digReading</code> được bật nếu khối này chứa bước AppExecStepSQLBulk.
     *
     * @param runStep
     */
    AppBlockMain(AppExecWoWritingStep[] runStep, boolean transaction, boolean savepoint) {
        super(runStep);
        this.transaction = transaction;
        this.savepoint = savepoint;
        // Only direct steps are checked. A bulk step inside a nested block does not set this flag,
        // unlike needSQLConnection in the parent class.
        boolean digReading = false;
        for (AppExecWoWritingStep s : runStep) {
            if (s instanceof AppExecStepSQLBulk) {
                digReading = true;
            }
        }
        this.digReading = digReading;
    }

    public boolean isTransaction() {
        return transaction;
    }

    public boolean isSavepoint() {
        return savepoint;
    }

    public boolean isDigReading() {
        return digReading;
    }

    @Override
    public AppExecEarlyReturn execBlock(Connection jdbc, ESIVSet stateData,
            Set<String> flags, Map<String, ESIValue> headers,
            Map<String, ESIValue> sessions, List<ESIVSet> dbgList)
            throws AppExecException, ESIException {

        ESIVSet dbgInfo = null;
        if (dbgList != null) {
            dbgInfo = new ESIVSet(4, false);
            dbgInfo.putValue("block", toString());
            dbgList.add(dbgInfo);
        }

        // Nếu khối main rỗng, bỏ qua hết mục
        if (runStep.length == 0) {
            if (dbgInfo != null) {
                dbgInfo.putValue("emptyBlock", "true");
            }
            return AppExecEarlyReturn.build(
                    ExecutionResultCode.STEP_NOEXEC, 0/*status*/, new AppExecReturn[0]);
        }

        // Saved so the connection's commit mode can be put back after the commit or rollback
        // below.
        final boolean origAutoCommit;
        Savepoint point = null;
        AppExecEarlyReturn finalResult = null;
        AppExecEarlyReturn[] blockReturn = null;

        try {
            // Bắt đầu transaction nếu được yêu cầu
            if (transaction) {
                origAutoCommit = jdbc.getAutoCommit();
                jdbc.setAutoCommit(false);
                if (savepoint) {
                    // Taken after auto-commit is switched off. rollback(point) keeps any
                    // uncommitted work done on the connection before this block, while rollback()
                    // discards it.
                    point = jdbc.setSavepoint();
                }
            } else {
                origAutoCommit = true;
            }

            // Step runner
            blockReturn = AppBlockRunSteps.execRunStep(runStep, jdbc, stateData, flags, headers, sessions, dbgList);
            // Step failures come back as results, not as thrown exceptions, so the commit or
            // rollback choice below depends on finalResult.isException().
            finalResult = AppBlockRunSteps.consolidateResult(blockReturn, dbgInfo);

            if (transaction) {
                // Kết thúc transaction: rollback nếu có ngoại lệ
                if (finalResult.isException()) {
                    if (savepoint) {
                        jdbc.rollback(point);
                    } else {
                        jdbc.rollback();
                    }
                } else {
                    jdbc.commit();  // Commit DB nếu không có lỗi xảy ra
                }
                jdbc.setAutoCommit(origAutoCommit);  // Set tự động commit cũ
            }
        } catch (SQLException e) {
            // Only transaction-control calls on the connection throw SQLException here; errors
            // from the steps are already inside finalResult.
            throw new ESIException("SQL Error.", e);
        } finally {
            // Khi xử lý xong tất cả mục thì kết thúc xử lý từng mục một
            if (blockReturn != null) {
                // Only steps that got a result are notified, whether they ran or were skipped;
                // steps after a break have null slots. The failure flag is false when finalResult
                // was never set.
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
