package vn.zenderix.JDBCApps;

import java.util.function.BiFunction;
import java.util.function.Function;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIValue;

/**
 * Đối tượng dùng để tạo ra các phương thức tùy biến ({@link AppCustomMethod}).
 *
 */
public abstract class AppCustomMethodFactory {

    private final String[] allSupportedMethods;

    /**
     * Phạm vi cấu hình được dùng khi đọc tham số.
     */
    public enum ConfigSpace {
        /**
         * Selects which scope configReader reads a key from.
         */
        ENVIRONMENT,// Phạm vi môi trường
        CONTEXT;    // Phạm vi ngữ cảnh
    }

    /**
     * The array is kept as passed, without a copy. getAllSupportedMethods returns this same array,
     * so changes made through it alter this factory's list.
     */
    public AppCustomMethodFactory(String[] allSupportedMethods) {
        this.allSupportedMethods = allSupportedMethods;
    }

    /**
     * Tạo ra một đối tượng AppCustomMethod mới.
     *
     * @param methodName
     * @param onCommitExecution
     * @param valueNames
     * @param toNames
     * @param toSetName
     * @param format
     * @param varResolver Được sử dụng để thay thế biến
     * @param configReader Được sử dụng để đọc tham số cấu hình
     * @throws ESIException
     */
    public abstract AppCustomMethod newInstance(
            String methodName, boolean onCommitExecution,
            String[] valueNames, String[] toNames, String toSetName,
            String format, Function<String, String> varResolver,
            BiFunction<ConfigSpace, String, ESIValue> configReader)
            throws ESIException;

    /**
     * Trả về tên tất cả phương thức được factory này hỗ trợ.
     *
     */
    public final String[] getAllSupportedMethods() {
        return allSupportedMethods;
    }
}
