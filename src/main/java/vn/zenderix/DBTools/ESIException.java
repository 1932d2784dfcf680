package vn.zenderix.DBTools;

/**
 * Checked exception of the DBTools library. It may carry the name of the param, statement or
 * function it is about, and an error code.
 */
public class ESIException extends Exception {
    /**
     * Any cause is kept as the chained cause, but only an ESIException cause passes on its code.
     */
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String code;

    public ESIException(String message) {
        this(null, message, null);
    }

    public ESIException(String name, String message) {
        this(name, message, null);
    }

    public ESIException(String message, Throwable cause) {
        this(null, message, cause);
    }

    public ESIException(Throwable cause) {
        this(null, cause == null ? null : cause.getMessage(), cause);
    }

    public ESIException(String name, ESIException cause) {
        // The cause must not be null, because its message is read before delegating.
        this(name, cause.getMessage(), cause);
    }

    public ESIException(String name, String message, Throwable cause) {
        super(message, cause);
        this.name = name;
        // Wrapping an ESIException keeps its code through each layer; other causes leave the code
        // null.
        this.code = (cause instanceof ESIException) ? ((ESIException) cause).getCode() : null;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
