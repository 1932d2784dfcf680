/*
 * Declares what the request handler reads from the final phase of a request: the status or
 * redirect target, whether to store or invalidate session values, the encoding and trailer names,
 * and whether a body is needed. doExecuteAndWrite then runs the work on the given JDBC connection,
 * sets headers and trailers through the two setters, and writes to a stream obtained from the
 * supplier.
 */
package vn.zenderix.DBTools.RestApi;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;

/**
 * The last phase of a request: status, redirection, session values and the body.
 */
public interface RESTWriter {
    /**
     * A shared zero-length array that implementations can return from getTrailerHeaders when they
     * declare no trailers.
     */
    String[] EMPTY_TRAILER = new String[0];

    int getStatus();

    boolean isRedirection();

    String getRedirectLocation();

    boolean needSessionData();

    boolean invalidateSessionData();

    Map<String, Object> getSessionData();

    Charset getEncoding();

    String[] getTrailerHeaders() throws ESIException;

    boolean needWritingOut();

    void doExecuteAndWrite(Connection jdbcConn, BiConsumer<String, ESIValue> headerSetter, BiConsumer<String, ESIValue> trailerSetter,
                           Supplier<OutputStream> getDataOutput, int limit, int offset,
                           List<ESIValue> freeResourceList, List<ESIVSet> dbgList) throws IOException;
}
