package vn.zenderix.JDBCApps;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.Writers.ESIWriter;

/**
 *
 * [App Block Run Steps] Tập chứa các câu lệnh được sử dụng cho thực thi
 * tuần tự tất cả các câu lệnh trong khối chương trình khi biên dịch.
 *
 */
public class AppBlockRunSteps {

    /**
     * Chạy tuần tự các câu lệnh trong khối chương trình. Các câu lệnh được
     * chạy theo thứ tự và dừng khi kết quả của câu lệnh cuối cùng báo
     * <code>isBreak()</code>. Ngoại lệ của từng bước được ghi vào kết quả,
     * không ném ra ngoài.
     *
     * @param runStep
     * @param jdbc
     * @param stateData
     * @param flags
     * @param headers
     * @param sessions
     * @param dbgList
     * @return
     */
    static AppExecEarlyReturn[] execRunStep(AppExecWoWritingStep[] runStep,
            Connection jdbc, ESIVSet stateData,
            Set<String> flags, Map<String, ESIValue> headers,
            Map<String, ESIValue> sessions, List<ESIVSet> dbgList) {

        int i = 0;
        // One slot per step. Slots after a breaking step stay null, and later code reads null as
        // "not reached".
        AppExecEarlyReturn[] blockReturn = new AppExecEarlyReturn[runStep.length];
        while (i < runStep.length) {
            AppExecEarlyReturn execReturn = null;
            AppExecWoWritingStep run = runStep[i];

            ESIVSet dbgInfo = null;
            if (dbgList != null) {
                dbgInfo = new ESIVSet(8, false);
                // Step numbers are 1-based, matching the number passed to exec and to
                // AppExecException.
                dbgInfo.putValue("step", 1 + i);//Giá trị bước 
                dbgInfo.putValue("exec", run.getType().name()); //Tên kiểu thi hành
                dbgList.add(dbgInfo);
            }

            // Every failure, including one from conditionCheck, becomes an exception result so the
            // loop and onBlockFinish bookkeeping still run. For ESIException the cause kept is
            // e.getCause(), not e. RuntimeException has no cause attached, so its stack trace is
            // copied into the message.
            try {
                // Kiểm tra điều kiện thi hành trước khi thi hành các câu lệnh 
                if (run.conditionCheck(stateData, flags, dbgInfo)) {
                    execReturn = run.exec(1 + i, jdbc, stateData, flags, headers, sessions, dbgList);
                }

            } catch (ESIException e) {
                // Xử lí ngoại lệ ở đây không phải là throw
                execReturn = AppExecEarlyReturn.build(
                        new AppExecException(1 + i, e.getName() + "[" + e.getCode()
                                + "]: " + e.getMessage(), e.getCause()),
                        new AppExecReturn[0]);
            } catch (RuntimeException e) {
                // Bẫy lỗi, ghi kèm stack trace
                execReturn = AppExecEarlyReturn.build(
                        new AppExecException(1 + i, "Fatal error: " + e.getMessage() + "\n    "
                                + Arrays.stream(e.getStackTrace()).map(t -> t.toString()).collect(Collectors.joining("\n    "))),
                        new AppExecReturn[0]);
            } catch (AppExecException e) {
                // Xử lí ngoại lệ.
                execReturn = AppExecEarlyReturn.build(e, new AppExecReturn[0]);
            }

            // Nếu chưa thi hành thì tạo kết quả STEP_NOEXEC
            if (execReturn == null) {
                execReturn = AppExecEarlyReturn.build(ExecutionResultCode.STEP_NOEXEC, 0, new AppExecReturn[0]);
            }
            blockReturn[i] = execReturn;
            i++;

            if (execReturn == null) {
                continue;
            }

            if (dbgInfo != null) {
                dbgInfo.putValue("step-return", execReturn.toString());
            }

            // Kiểm tra trạng thái kết quả cuối cùng
            if (execReturn.isBreak()) {
                // Later slots stay null; consolidateResult and onBlockFinish skip them.
                break;
            }
        }
        return blockReturn;
    }

    /**
     *
     * Tổng hợp kết quả chuỗi thực thi, được thu thập trong khi thực hiện của
     * mỗi bước của khối.
     *
     * @param blockReturn
     * @param dbgInfo
     * @param subReturns
     * @return
     * @throws ESIException
     */
    static AppExecEarlyReturn consolidateResult(
            AppExecEarlyReturn[] blockReturn, ESIVSet dbgInfo,
            AppExecReturn... subReturns)
            throws ESIException {

        // 0 means no status yet. Below, a plain positive status is only taken while status is
        // still 0.
        int status = 0;
        String location = null;
        AppExecException exception = null;
        ExecutionResultCode lastResult = null;
        ExecutionResultCode breakOrFinalResultCode = null;
        int runCount = 0;

        // Duyệt ngược từ bước cuối cùng
        for (int j = blockReturn.length - 1; j >= 0; j--) {
            if (blockReturn[j] != null) {
                AppExecEarlyReturn ret = blockReturn[j];
                // Walking backwards, the first non-null slot is the last step that has a result.
                // lastResult only decides whether any step was reached.
                if (lastResult == null) {
                    lastResult = ret.getLastStepResult();
                }

                // Precedence is FINALIZE over RETURN over BREAK, whatever order the steps produced
                // them in.
                switch (ret.getLastStepResult()) {

                    case STEP_BREAK:
                        if (ExecutionResultCode.STEP_RETURN.equals(breakOrFinalResultCode)
                                || ExecutionResultCode.STEP_FINALIZE.equals(breakOrFinalResultCode)) {
                            break;
                        }
                        breakOrFinalResultCode = ExecutionResultCode.STEP_BREAK;
                        break;

                    case STEP_RETURN:
                        if (!ExecutionResultCode.STEP_FINALIZE.equals(breakOrFinalResultCode)) {
                            breakOrFinalResultCode = ExecutionResultCode.STEP_RETURN;
                        }
                        break;

                    case STEP_FINALIZE:
                        breakOrFinalResultCode = ExecutionResultCode.STEP_FINALIZE;
                        break;

                    default:
                        break;
                }

                // Giữ redirect đầu tiên tìm thấy, nếu không thì giữ status khác 0 đầu tiên
                if (ret.isRedirect() && location == null) {
                    // Walking backwards, the redirect kept is the latest one. For example, with
                    // redirects at steps 2 and 5, step 5's location and status win. A redirect
                    // also replaces a plain status already taken from a later step.
                    location = ret.getLocation();
                    status = ret.getStatus();
                } else if (ret.getStatus() > 0 && status == 0) {
                    status = ret.getStatus();
                }

                // Gộp các ngoại lệ phát sinh trong lúc thi hành các bước của khối
                if (ret.isException()) {
                    if (exception == null) {
                        exception = ret.getException();
                    } else {
                        // Each further exception wraps the previous one: the message carries the
                        // later step's exception and the cause is the earlier step's. Here j is
                        // the 0-based slot index, unlike the 1-based step numbers used elsewhere.
                        exception = new AppExecException(j, "Multiple exceptions: " + exception, ret.getException());
                    }
                }

                // Counts steps that ran, including failed ones. The count is used only for debug
                // output.
                if (!ret.stepResult.equals(ExecutionResultCode.STEP_NOEXEC)) {
                    runCount++;
                }
            }
        }

        if (dbgInfo != null) {
            dbgInfo.putValue("run-count", runCount);
            dbgInfo.putValue("status", status);
            dbgInfo.putValue("location", location);
        }

        // Nếu chưa chạy qua bước nào, kết quả là noexec
        if (lastResult == null) {
            return AppExecEarlyReturn.build(
                    ExecutionResultCode.STEP_NOEXEC,/*result*/
                    0, /*status*/ new AppExecReturn[0]);
        }

        // Trường hợp đã thi hành và không có lỗi, redirect hay kết quả đặc biệt
        if (status == 0 && location == null && exception == null && breakOrFinalResultCode == null && subReturns.length <= 0) {
            // Any subReturns force the full result below, even when nothing else needs reporting.
            return AppExecEarlyReturn.build(
                    ExecutionResultCode.STEP_EXEC,/*result*/
                    0, /*status*/ new AppExecReturn[0]);
        }

        // Kết quả đầy đủ: ngoại lệ được ưu tiên, sau đó đến break/return/finalize
        return new AppExecEarlyReturn(
                exception != null ? ExecutionResultCode.STEP_EXCEPTION
                : (breakOrFinalResultCode != null ? breakOrFinalResultCode
                        : ExecutionResultCode.STEP_EXEC)/*result*/,
                exception, status, location, subReturns);
    }

    /**
     * Vòng lặp cho <em>read-and-write chạy lệnh</em>.
     * Mỗi câu lệnh được thực hiện theo thứ tự và dừng lại nếu kết quả của
     * câu lệnh cuối cùng báo <code>isReturn()</code>.
     *
     * @param runStep
     * @param rootOutput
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
    static AppExecReturn[] execWriteStep(AppExecWritingStep[] runStep,
            String rootOutput, Connection jdbc, ESIVSet stateData,
            Set<String> flags, ESIWriter rsWriter, int limit, int offset,
            List<ESIVSet> dbgList) throws AppExecException {

        // An empty list gives one STEP_NOEXEC entry rather than an empty array.
        if (runStep.length == 0) {
            return new AppExecReturn[]{AppExecReturn.build(ExecutionResultCode.STEP_NOEXEC)};
        }
        AppExecReturn[] blockReturn = new AppExecReturn[runStep.length];
        int i = 0;

        while (i < runStep.length) {
            AppExecWritingStep run = runStep[i];
            ESIVSet dbgInfo = null;
            if (dbgList != null) {
                dbgInfo = new ESIVSet(8, false);
                dbgInfo.putValue("write", 1 + i);
                dbgInfo.putValue("exec", run.getType().name());
                dbgList.add(dbgInfo);
            }

            AppExecReturn ret = null;
            try {
                // Kiểm tra điều kiện trước khi ghi
                if (run.conditionCheck(stateData, flags, dbgInfo)) {
                    // Without a root name, no document is opened and every step is told it is not
                    // the root.
                    if (rootOutput != null && !rootOutput.isEmpty()) {
                        try {
                            // Bắt đầu tài liệu nếu đây là bước root
                            if (rootOutput.equals(run.getSetName())) {
                                // The document opens before the root step writes and closes in the
                                // finally block, so a failing root step still ends it.
                                rsWriter.beginDocument(rootOutput);
                            }
                            ret = run.execWrite(1 + i, jdbc, stateData, flags, rootOutput.equals(run.getSetName()),
                                    rsWriter, limit, offset, dbgList);
                        } finally {
                            // Kết thúc tài liệu root step
                            if (rootOutput.equals(run.getSetName())) {
                                rsWriter.endDocument();
                            }
                        }
                    } else {// Không có rootOutput
                        ret = run.execWrite(1 + i, jdbc, stateData, flags, false,
                                rsWriter, limit, offset, dbgList);
                    }
                }
            } catch (ESIException e) {
                // Unlike execRunStep, write failures are thrown and stop the remaining steps. The
                // step number is 1-based.
                throw new AppExecException(1 + i, e);
            } catch (RuntimeException e) {
                throw new AppExecException(1 + i, "Fatal writing error: " + e.getMessage(), e);
            }

            // Nếu không thi hành bất cứ điều gì, trả về kết quả no-exec.
            if (ret == null) {
                ret = AppExecReturn.build(ExecutionResultCode.STEP_NOEXEC);
            }
            blockReturn[i] = ret;
            i++;

            if (ret == null) {
                continue;
            }

            if (dbgInfo != null) {
                dbgInfo.putValue("return", ret.toString());
            }

            if (ret.isReturn()) {
                break;
            }
        }
        // The array is trimmed to the steps attempted. For example, a return at the 2nd of 5 steps
        // gives a length of 2.
        return i < blockReturn.length ? Arrays.copyOf(blockReturn, i) : blockReturn;
    }
}
