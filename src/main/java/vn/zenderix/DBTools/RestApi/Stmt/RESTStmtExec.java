/*
 * Runs the statement of a RESTStmtAction for one request and writes its outcome, with every step
 * sharing the stateData value set. Path keys are parsed first and recorded in pathParams, so the
 * later query-map or JSON-body reading skips those names. Once parameters are gathered, run
 * executes an update or call and keeps its outcome in result. doExecuteAndWrite then writes that
 * result, or runs the query itself, so it must follow doExecuteAndRead for an update's result to
 * appear.
 */
package vn.zenderix.DBTools.RestApi.Stmt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.json.JsonException;
import javax.servlet.http.HttpServletRequest;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtCallableExecutor;
import vn.zenderix.DBTools.ESIStmtExecutorFactory;
import vn.zenderix.DBTools.ESIStmtQueryExecutor;
import vn.zenderix.DBTools.ESIStmtUpdateExecutor;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueParse;
import vn.zenderix.DBTools.Readers.ESIVSetJsonStreamSource;
import vn.zenderix.DBTools.RestApi.Default.DefaultExec;
import vn.zenderix.DBTools.RestApi.RESTAction;
import vn.zenderix.DBTools.RestApi.RESTEntity;
import vn.zenderix.DBTools.RestApi.RESTException;
import vn.zenderix.DBTools.RestApi.RESTExec;
import vn.zenderix.DBTools.RestApi.RESTInstance;
import vn.zenderix.DBTools.RestApi.RESTWriter;
import vn.zenderix.DBTools.Writers.ESIWriter;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;

/**
 * The run of a RESTStmtAction: the statement parameters are read from the path keys (which win), the
 * query or the body; an update or call runs in doExecuteAndRead, a query when its result is written.
 */
class RESTStmtExec implements RESTExec, RESTWriter {
    /**
     * Used only to log statement failures met while writing.
     */
    private static final Logger log = Logger.getLogger(RESTStmtExec.class.getName());

    private final RESTInstance instance;
    private final RESTEntity entity;
    private final RESTStmtAction action;
    private final ESIStmt stmt;
    private final ESIWriterDescriptor desc;
    private final Set<String> varyHeader;
    /**
     * Holds the setup and authorization variables and the parsed parameters, and is passed as the
     * input of every executor.
     */
    private final ESIVSet stateData = new ESIVSet();
    /**
     * Names set from path keys; the query-map and body readers skip them, so a path value wins.
     */
    private final Set<String> pathParams = new HashSet<>();
    /** the rows count, generated id or OUT values of an update or call */
    private ESIVSet result;

    /**
     * varyHeader is the set that helper.findWriterDescriptor filled while choosing desc, kept here
     * to emit the Vary header.
     */
    RESTStmtExec(RESTInstance instance, RESTEntity entity, RESTStmtAction action, ESIWriterDescriptor desc, Set<String> varyHeader) {
        this.instance = instance;
        this.entity = entity;
        this.action = action;
        this.stmt = action.getStmt();
        this.desc = desc;
        this.varyHeader = varyHeader;
    }

    @Override
    public void setup(HttpServletRequest request) {
        // setup declares no checked exception, so a failure while setting up variables is rethrown
        // unchecked.
        try {
            DefaultExec.setupVariables(stateData, instance, entity, action, request);
        } catch (ESIException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Request attributes and headers are not used: each check answers false and each input method
     * ignores what it gets.
     */
    @Override
    public boolean needAttributeData() { return false; }
    @Override
    public void inputHeader(String header, String... values) { }
    @Override
    public boolean isIntHeader(String header) { return false; }
    @Override
    public void inputIntHeader(String header, int value) { }
    @Override
    public boolean isDateHeader(String header) { return false; }
    @Override
    public void inputDateHeader(String header, long value) { }

    /** no session data, in nor out */
    @Override
    public boolean needSessionData() { return false; }
    @Override
    public void inputSessionProp(String id, boolean isNew, long createTime, long lastTouch) { }
    @Override
    public void inputSessionData(String key, Object value) { }

    /**
     * Keys naming no statement parameter are ignored; a null parsed value is not stored, yet the
     * key is still marked as set by the path.
     */
    @Override
    public void parsePathData(String key, String data) throws ESIException {
        ESIValueParse p = action.getParsers().get(key);
        if (p != null) {
            putParam(key, p.parseValue(data));
            pathParams.add(key);
        }
    }

    /**
     * Required roles come from the instance, not from the entity or statement.
     */
    @Override
    public String[] getRoles() { return instance.getRoles(); }

    /**
     * Always grants access once the auth variables are recorded in stateData; jdbcConn is not
     * read.
     */
    @Override
    public boolean doAuthorization(Connection jdbcConn, String authScheme, String username, String... userRoles) {
        DefaultExec.setupAuthVariables(stateData, authScheme, username, userRoles);
        return true;
    }

    /**
     * Only statement parameter names are reported as used.
     */
    @Override
    public boolean usingParam(String param) { return action.getParsers().containsKey(param); }

    @Override
    public void doExecuteAndRead(Connection jdbcConn, Map<String, String[]> paramMap, Map<String, ESIValue> nonParsingMap,
                                 List<ESIValue> freeResourceList, List<ESIVSet> dbgList) throws RESTException {
        try {
            // Walks parameters in statement order. For path id=7 and query ?id=5, id stays 7; with
            // no path value, a non-empty query array is parsed, else an unparsed value is taken as
            // is, else the parameter is left unset.
            for (Map.Entry<String, ESIValueParse> e : action.getParsers().entrySet()) {
                String n = e.getKey();
                if (pathParams.contains(n))
                    continue;
                String[] vals = paramMap.get(n);
                if (vals != null && vals.length > 0)
                    putParam(n, e.getValue().parseValue(vals)); // the first value for a scalar type
                else if (nonParsingMap.containsKey(n))
                    putParam(n, nonParsingMap.get(n));
            }
        } catch (ESIException e) {
            // A value that fails to parse is reported as a client error, status 400.
            throw new RESTException(entity, 400, e);
        }
        // Runs only after every parameter source has been read.
        run(jdbcConn, dbgList);
    }

    @Override
    public void doExecuteAndRead(Connection jdbcConn, String contentType, String contentEncoding, InputStream dataInput, long dataLength,
                                 List<ESIValue> freeResourceList, List<ESIVSet> dbgList) throws RESTException {
        // A prefix match, so "application/json; charset=utf-8" passes; any other type gets 415.
        if (!contentType.startsWith("application/json") && !contentType.startsWith("text/json"))
            throw new RESTException(entity, 415, "Not supported content-type " + contentType);
        // Per-field parse failures are gathered here; one of them, in map order, is thrown and
        // becomes a 400.
        Map<String, ESIException> parseExceptions = new HashMap<>(4);
        try {
            ESIVSet row = ESIVSetJsonStreamSource.newInstance(action.getParsers()).getValueSet(dataInput, parseExceptions);
            if (!parseExceptions.isEmpty())
                throw parseExceptions.values().iterator().next();
            // A null row adds no parameters; body fields never overwrite path values.
            if (row != null)
                for (Map.Entry<String, ESIValue> e : row.entrySet())
                    if (!pathParams.contains(e.getKey()))
                        putParam(e.getKey(), e.getValue());
        } catch (ESIException | JsonException e) {
            throw new RESTException(entity, 400, e);
        }
        run(jdbcConn, dbgList);
    }

    /**
     * Null values are skipped, so an earlier value for the name stays.
     */
    private void putParam(String name, ESIValue v) {
        if (v != null)
            stateData.putValue(name, v);
    }

    /** runs an update or a call; a query runs when it is written */
    private void run(Connection jdbcConn, List<ESIVSet> dbgList) throws RESTException {
        // A query touches the connection only in the write phase, so here it returns at once.
        if (stmt.isQuery())
            return;
        // The debug entry is listed before execution, so it stays in the list even when execution
        // fails.
        ESIVSet dbgInfo = newDebugInfo(dbgList);
        try {
            // A call keeps its OUT values as result; an update stores either generatedId, only
            // when an id came back, or updatedRows.
            if (stmt.isCall()) {
                try (ESIStmtCallableExecutor call = ESIStmtExecutorFactory.createCallableExecutor(stmt, jdbcConn)) {
                    result = call.callProc(stateData, dbgInfo);
                }
            } else {
                try (ESIStmtUpdateExecutor update = ESIStmtExecutorFactory.createUpdateExecutor(stmt, jdbcConn)) {
                    result = new ESIVSet();
                    if (ESIStmt.RESULT_TYPE.GENERATED_ID.equals(stmt.getResultType())) {
                        ESIValue id = update.doUpdateReturnID(stateData, dbgInfo);
                        if (id != null)
                            result.putValue("generatedId", id);
                    } else
                        result.putValue("updatedRows", update.doUpdate(stateData, dbgInfo));
                }
            }
        } catch (ESIException e) {
            // Executor failures are wrapped with the entity and a message prefixed by "SQL error".
            throw new RESTException(entity, "SQL error: " + e.getMessage(), e);
        }
    }

    /**
     * A null list turns debugging off; otherwise each call appends a fresh, empty set and returns
     * it.
     */
    private static ESIVSet newDebugInfo(List<ESIVSet> dbgList) {
        if (dbgList == null)
            return null;
        ESIVSet d = new ESIVSet();
        dbgList.add(d);
        return d;
    }

    @Override
    public ESIVSet getStateData() { return stateData; }
    @Override
    public RESTAction getAction() { return action; }
    @Override
    public RESTEntity getEntity() { return entity; }
    /**
     * No message is given, since doAuthorization never refuses.
     */
    @Override
    public String getFailAuthorizationMessage() { return null; }
    /**
     * This object also writes the response, so it is its own last-phase writer.
     */
    @Override
    public RESTWriter getLastPhaseWriter() { return this; }

    // RESTWriter: the result under the entity's document name (else the statement id), status 200

    @Override
    public int getStatus() { return 0; }
    @Override
    public boolean isRedirection() { return false; }
    @Override
    public String getRedirectLocation() { return null; }
    @Override
    public boolean invalidateSessionData() { return false; }
    @Override
    public Map<String, Object> getSessionData() { return Collections.emptyMap(); }
    /**
     * The charset is the chosen writer descriptor's, matching what the writer produces.
     */
    @Override
    public Charset getEncoding() { return desc.getEncoding(); }
    @Override
    public String[] getTrailerHeaders() { return EMPTY_TRAILER; }
    /**
     * Output is always written, even when there is only an update result.
     */
    @Override
    public boolean needWritingOut() { return true; }

    /**
     * Headers are set before the output stream is fetched; the stream and writer are closed
     * together by the try block.
     */
    @Override
    public void doExecuteAndWrite(Connection jdbcConn, BiConsumer<String, ESIValue> headerSetter, BiConsumer<String, ESIValue> trailerSetter,
                                  Supplier<OutputStream> getDataOutput, int limit, int offset,
                                  List<ESIValue> freeResourceList, List<ESIVSet> dbgList) throws IOException {
        // For a document name of null and statement id "listUsers", the document is named
        // "listUsers".
        String name = entity.getDocumentName() != null ? entity.getDocumentName() : stmt.getStmtID();
        try {
            // Vary is sent only when the join of the negotiated headers yields a value.
            String vary = DefaultExec.stringJoin(varyHeader, ", ");
            if (vary != null)
                headerSetter.accept("Vary", ESIValue.buildValue("string", vary));
            headerSetter.accept("Content-Type", ESIValue.buildValue("string", DefaultExec.contentType(desc)));
            try (OutputStream out = getDataOutput.get(); ESIWriter writer = desc.newWriter(out)) {
                // Attached before beginDocument so debug entries are available to the writer
                // throughout.
                writer.attachDebugList(dbgList);
                writer.beginDocument(name);
                try {
                    // An update writes the result stored by run; result stays null, and nothing is
                    // written, when run was not reached.
                    if (!stmt.isQuery()) {
                        if (result != null) writer.writeValueSet(result);
                    } else
                        try (ESIStmtQueryExecutor query = ESIStmtExecutorFactory.createQueryExecutor(stmt, jdbcConn)) {
                            ESIVSet dbgInfo = newDebugInfo(dbgList);
                            // With limit 10 and offset 20 on a paging statement, the executor
                            // fetches that page; otherwise the full query runs and the writer
                            // stops after 10 rows, or writes all when limit is 0.
                            if (stmt.isPaging() && limit > 0) { // the page only; else at most limit rows (all when 0)
                                query.prepare(stateData, dbgInfo, limit, offset);
                                query.execute();
                                writer.writeResultSet(name, query.getResultSet(), limit);
                            } else
                                writer.writeResultSet(name, query.doQuery(stateData, dbgInfo), limit);
                        }
                } catch (SQLException | ESIException e) {
                    // Failures while querying or writing rows are logged and printed into the
                    // document, and endDocument still runs so the document is closed.
                    log.warning("Statement " + stmt.getStmtID() + " failed: " + e);
                    writer.printException(e);
                }
                writer.endDocument();
            }
        } catch (ESIException e) {
            // Header, writer or document errors leave as IOException, the only checked type this
            // method declares.
            throw new IOException(e);
        }
    }
}
