/*
 * Carries the entity, HTTP status, optional error code, message and cause of a failed request;
 * every public constructor feeds the private one, and a status of 0 or below is reported as 500.
 */
package vn.zenderix.DBTools.RestApi;

/**
 * A request failure with its HTTP status (0 means 500) and an optional error code.
 */
public class RESTException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Being transient, the entity is not serialized and reads back as null.
     */
    private final transient RESTEntity entity;
    private final int status;
    private final String errorCode;

    public RESTException(RESTEntity entity, int status, Throwable cause) {
        // The message is taken from the cause, and is null when the cause is null.
        this(entity, status, null, cause == null ? null : cause.getMessage(), cause);
    }

    public RESTException(RESTEntity entity, String message, Throwable cause) {
        // Status 0 here makes getStatus report 500.
        this(entity, 0, null, message, cause);
    }

    public RESTException(RESTEntity entity, int status, String errorCode, String message) {
        this(entity, status, errorCode, message, null);
    }

    public RESTException(RESTEntity entity, int status, String message, Throwable cause) {
        this(entity, status, null, message, cause);
    }

    public RESTException(RESTEntity entity, int status, String message) {
        this(entity, status, null, message, null);
    }

    public RESTException(int status, Throwable cause) {
        this(null, status, null, cause == null ? null : cause.getMessage(), cause);
    }

    public RESTException(int status, String message) {
        this(null, status, null, message, null);
    }

    private RESTException(RESTEntity entity, int status, String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.entity = entity;
        this.status = status;
        this.errorCode = errorCode;
    }

    /** @return the HTTP status, 500 when unset */
    public int getStatus() {
        // For example, 0 or -1 gives 500, while 404 stays 404.
        return status > 0 ? status : 500;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public RESTEntity getEntity() {
        return entity;
    }
}
