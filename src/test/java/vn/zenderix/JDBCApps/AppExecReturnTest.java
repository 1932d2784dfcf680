package vn.zenderix.JDBCApps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Step results keep the sub-results they are built with (a tree's or block's steps are told when it finishes). */
class AppExecReturnTest {

    @Test
    void subReturnsKept() {
        AppExecReturn sub = AppExecReturn.build(ExecutionResultCode.STEP_EXEC);
        // Every result code, and for early returns every status including 0, must keep its one
        // sub-return.
        for (ExecutionResultCode c : ExecutionResultCode.values()) {
            assertEquals(1, AppExecReturn.build(c, sub).getSubReturns().length, c.name());
            for (int status : new int[]{0, 400, 404, 500})
                assertEquals(1, AppExecEarlyReturn.build(c, status, sub).getSubReturns().length, c + " " + status);
        }
    }
}
