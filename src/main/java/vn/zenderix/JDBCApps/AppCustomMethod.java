package vn.zenderix.JDBCApps;

import java.sql.Connection;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;

/**
 * A custom operation that gets the connection, state data, flags and debug list. lineCallback
 * takes a name paired with a value.
 */
public interface AppCustomMethod {

    /**
     * Thi hành phương thức tùy biến và trả về giá trị kết quả.
     *
     * @param jdbc
     * @param stateData
     * @param flags
     * @param lineCallback
     * @param dbgList
     * @return
     * @throws AppCustomException
     * @throws ESIException
     */
    ESIValue exec(Connection jdbc, ESIVSet stateData, Set<String> flags, BiConsumer<String, ESIValue> lineCallback, List<ESIVSet> dbgList)
            throws AppCustomException, ESIException;
}
