package vn.zenderix.JDBCApps;

/**
 * Checked exception thrown by a custom method when it can not compute its result.
 */
public class AppCustomException extends Exception {
    private static final long serialVersionUID = 1L;

    public AppCustomException(String message) {
        super(message);
    }

    public AppCustomException(String message, Throwable cause) {
        super(message, cause);
    }
}
