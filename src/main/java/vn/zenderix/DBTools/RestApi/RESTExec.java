/*
 * Receives one request's data through the input and parse methods, is asked for its roles and
 * authorization, executes and reads either the parameter map or the raw body, and finally hands
 * over the writer of the response. The default methods let an implementation skip attributes and
 * pre-parsing.
 */
package vn.zenderix.DBTools.RestApi;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;

/**
 * The run of an action for one request, in the order RESTServlet calls it: setup, attributes,
 * headers, session, path data, authorization, pre-parsing, read and execute, then the last-phase writer.
 */
public interface RESTExec {

    void setup(HttpServletRequest request);

    /**
     * Only when this is true does the servlet fetch the request attributes named by
     * getAttributeNames.
     */
    boolean needAttributeData();

    default String[] getAttributeNames() {
        return new String[0];
    }

    default void inputAttribute(String name, Object obj) throws ESIException {
    }

    void inputHeader(String header, String... values) throws ESIException;

    /**
     * The servlet passes lower-cased names, asks isIntHeader and then isDateHeader, and sends a
     * header that is neither to inputHeader with all its values.
     */
    boolean isIntHeader(String header);

    void inputIntHeader(String header, int value);

    boolean isDateHeader(String header);

    void inputDateHeader(String header, long value);

    /**
     * When true, only an existing session is read; none is created for the exec.
     */
    boolean needSessionData();

    void inputSessionProp(String id, boolean isNew, long createTime, long lastTouch);

    void inputSessionData(String key, Object value) throws ESIException;

    void parsePathData(String key, String data) throws ESIException;

    String[] getRoles();

    /**
     * userRoles holds those of getRoles that the container grants the user; false makes the
     * servlet answer 403 with getFailAuthorizationMessage.
     */
    boolean doAuthorization(Connection jdbcConn, String authScheme, String username, String... userRoles) throws RESTException;

    default boolean doExecutePreparsing(Connection jdbcConn, String queryString, List<ESIVSet> dbgList) throws RESTException {
        // Returning true lets the servlet go on to doExecuteAndRead; with false it skips the read
        // and still writes the last-phase writer.
        return true;
    }

    /**
     * True keeps the servlet from reading limit or offset as paging values.
     */
    boolean usingParam(String param);

    /**
     * The parameter form, used for GET, DELETE, HEAD, forms and bodiless requests; the next
     * overload takes the raw body.
     */
    void doExecuteAndRead(Connection jdbcConn, Map<String, String[]> paramMap, Map<String, ESIValue> nonParsingMap,
                          List<ESIValue> freeResourceList, List<ESIVSet> dbgList) throws RESTException, IOException;

    void doExecuteAndRead(Connection jdbcConn, String contentType, String contentEncoding, InputStream dataInput, long dataLength,
                          List<ESIValue> freeResourceList, List<ESIVSet> dbgList) throws RESTException, IOException;

    ESIVSet getStateData();

    RESTAction getAction();

    RESTEntity getEntity();

    String getFailAuthorizationMessage();

    default String getEarlyRedirection() {
        return null;
    }

    default int getEarlyStatus() {
        return 0;
    }

    RESTWriter getLastPhaseWriter();
}
