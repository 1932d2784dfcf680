/*
 * On init, looks up the RESTInstance a loader stored in the ServletContext and the JNDI
 * DataSource; when either is missing, the reason is kept and every request gets 503. Each request
 * is routed through the entity tree by its path segments, mapped to the action of its HTTP method,
 * and run on a fresh RESTExec fed with request data, then on one JDBC connection for
 * authorization, pre-parsing, reading and writing. Any failure becomes a RESTException and is
 * written through an error writer. Values the exec registers in the free list are freed and the
 * connection closed in every case.
 */
package vn.zenderix.DBTools.RestApi;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.RestApi.Default.DefaultExec;
import vn.zenderix.DBTools.Writers.ESIWriter;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;

/**
 * Serves the entities of a RESTInstance: routes a request to its entity and action, runs the
 * action's RESTExec on one JDBC connection and writes its result.
 */
public abstract class RESTServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(RESTServlet.class.getName());
    /**
     * The instance key is this prefix plus the config path; the load error message is stored under
     * the same prefix with "AppLoadErrorMsg".
     */
    private static final String KEY_PREFIX = "vn.zenderix.DBTools.RestApi.RESTInstance:";

    /**
     * Null when loading failed; service never reaches it then, because loadError is set.
     */
    protected RESTInstance restInstance;
    protected DataSource dataSource;
    /** when true, the debug list of each request is collected and handed to the writer */
    protected boolean traceAllow = false;
    /** why the servlet can not serve (no instance or no DataSource): every request gets 503 with it */
    private String loadError;

    /** @return the ServletContext attribute name of the instance loaded from the config file */
    public static String getRESTInstanceKey(String configPath) {
        return KEY_PREFIX + configPath;
    }

    /** looks the DataSource up through JNDI, java:comp/env/<dbResourceName> */
    public static DataSource initDataSource(String dbResourceName, ServletContext ctx) throws ServletException {
        try {
            // A bound object that is not a DataSource fails the cast and is reported the same way
            // as a missing name.
            return (DataSource) new InitialContext().lookup("java:comp/env/" + dbResourceName);
        } catch (NamingException | ClassCastException e) {
            throw new ServletException("No DataSource java:comp/env/" + dbResourceName, e);
        }
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        ServletContext ctx = config.getServletContext();
        restInstance = (RESTInstance) ctx.getAttribute(getRESTInstanceKey(ctx.getInitParameter("rest.config.file")));
        if (restInstance == null) {
            Object msg = ctx.getAttribute(getRESTInstanceKey("AppLoadErrorMsg"));
            loadError = msg != null ? msg.toString() : "The application is not loaded";
            ctx.log(getClass().getName() + ": " + loadError);
            // Returning here leaves dataSource null; loadError keeps service from using either
            // field.
            return;
        }
        String db = ctx.getInitParameter("database.resource");
        try {
            // The missing-parameter case is thrown into the same catch, so both causes end up in
            // loadError.
            if (db == null || db.isEmpty())
                throw new ServletException("Must define database.resource");
            dataSource = initDataSource(db, ctx);
        } catch (ServletException e) {
            loadError = e.getMessage();
            ctx.log(getClass().getName() + ": " + loadError, e.getCause());
        }
    }

    /** @return scheme://host[:port]/contextPath */
    protected String getBaseContextURL(HttpServletRequest req) {
        String scheme = req.getScheme();
        int port = req.getServerPort();
        boolean defPort = ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
        return scheme + "://" + req.getServerName() + (defPort ? "" : ":" + port) + req.getContextPath();
    }

    /** answers a request of the base path, with no entity: the index file of the instance, else 404 */
    protected void returnIndexFile(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        File f = restInstance.getIndexFile();
        if (f == null || !f.isFile()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // The type is guessed from the file name, with application/octet-stream when the container
        // doesn't know it.
        String ct = getServletContext().getMimeType(f.getName());
        resp.setContentType(ct != null ? ct : "application/octet-stream");
        resp.setContentLengthLong(f.length());
        Files.copy(f.toPath(), resp.getOutputStream());
    }

    /** writes the exception of a failed request into its error document; exec is null when the request failed before it */
    protected void writeException(ESIWriter writer, RESTExec exec, RESTException e) throws ESIException {
        // The default ignores exec; a subclass can override this to add exec data to the error
        // document.
        writer.printException(e);
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // No routing is tried while the servlet failed to load; the reason is the plain-text body.
        if (loadError != null) {
            resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            resp.setContentType("text/plain; charset=UTF-8");
            resp.getWriter().print(loadError);
            return;
        }
        String path = req.getPathInfo();
        // For example, servlet path "/api" and path info "/orders/7" give "/api/orders/7".
        if (restInstance.isResolveServletPath())
            path = req.getServletPath() + (path == null ? "" : path);
        List<String> segs = new ArrayList<>();
        // Empty segments are dropped, so "//orders/" gives just ["orders"].
        if (path != null)
            for (String s : path.split("/"))
                if (!s.isEmpty()) segs.add(s);
        if (segs.isEmpty()) {
            returnIndexFile(req, resp);
            return;
        }
        List<ESIValue> freeList = new ArrayList<>();
        // The debug list exists only when tracing is allowed; otherwise every consumer gets null.
        List<ESIVSet> dbgList = traceAllow ? new ArrayList<>() : null;
        RESTEntity entity = null;
        RESTAction action = null;
        RESTExec exec = null;
        Connection conn = null;
        // Zero means the paging value was not given.
        int limit = 0, offset = 0;
        try {
            // route: entity name, its key values (fewer allowed), then a sub-entity name, ...
            List<String[]> pathKeys = new ArrayList<>();
            Map<String, RESTEntity> map = restInstance.getEntityMap();
            // Segments alternate between an entity name and up to as many key values as it
            // declares; for example, ["orders","7","lines"] with orders keyed by "id" gives the
            // key (id, 7) and then looks up "lines" among orders' sub-entities. The last entity
            // found is the target, and keys from every level share one list in path order.
            for (int i = 0; i < segs.size(); ) {
                entity = map == null ? null : map.get(segs.get(i++));
                if (entity == null)
                    throw new RESTException(HttpServletResponse.SC_NOT_FOUND, "No entity at " + path);
                String[] keys = entity.getKeyParams();
                for (int k = 0; keys != null && k < keys.length && i < segs.size(); k++)
                    pathKeys.add(new String[]{keys[k], segs.get(i++)});
                map = entity.getSubEntity();
            }
            String m = req.getMethod().toLowerCase(Locale.ROOT);
            // Method names are lower-cased, so action map keys must be lower case.
            action = entity.getMethodActionMap().get("head".equals(m) ? "get" : m); // HEAD: the get action, no body
            if (action == null)
                throw new RESTException(entity, HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Method " + req.getMethod() + " is not allowed on " + entity.getEntityDN());
            try {
                // The Accept header goes to the writer helper, which picks among several writers
                // of one name.
                exec = action.newRESTExec(restInstance, entity, new AcceptWriterHelper(restInstance, req.getHeader("Accept")));
            } catch (ESIException e) {
                throw new RESTException(entity, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
            }
            // setup runs before any request data is passed in, as RESTExec requires.
            exec.setup(req);
            try {
                inputRequestData(req, exec, pathKeys);
                limit = pagingParam(req, exec, "limit");
                offset = pagingParam(req, exec, "offset");
            } catch (ESIException | IllegalArgumentException e) {
                throw new RESTException(entity, HttpServletResponse.SC_BAD_REQUEST, e);
            }
            // The connection is opened only after the input has been parsed, so bad input never
            // takes one; a getConnection failure becomes a 500.
            conn = dataSource.getConnection();
            String[] roles = exec.getRoles();
            // With no roles, the exec is asked with an empty array, never null.
            String[] userRoles = roles == null ? new String[0] : Arrays.stream(roles).filter(req::isUserInRole).toArray(String[]::new);
            if (!exec.doAuthorization(conn, req.getAuthType(), req.getRemoteUser(), userRoles))
                throw new RESTException(entity, HttpServletResponse.SC_FORBIDDEN, exec.getFailAuthorizationMessage());
            // a stop or redirect of the pre-parsing is reflected by the last-phase writer
            if (exec.doExecutePreparsing(conn, req.getQueryString(), dbgList))
                read(req, exec, conn, freeList, dbgList);
            // The writer runs even when pre-parsing stopped the read.
            write(req, resp, exec.getLastPhaseWriter(), conn, limit, offset, freeList, dbgList);
        } catch (RESTException e) {
            writeError(resp, entity, action, exec, e, dbgList);
        } catch (SQLException | RuntimeException e) {
            // Status 0 makes these 500 responses, with the exception's toString as the message.
            writeError(resp, entity, action, exec, new RESTException(entity, e.toString(), e), dbgList);
        } finally {
            // The nested finally closes the connection even when freeing a value throws.
            try {
                freeList.forEach(ESIValue::free);
            } finally {
                if (conn != null)
                    try {
                        conn.close();
                    } catch (SQLException e) {
                        // A close failure is only logged, so it never replaces the response
                        // already written.
                        log.warning("Closing the connection failed: " + e);
                    }
            }
        }
    }

    /** attributes, headers (lower-case names), session and path keys */
    private static void inputRequestData(HttpServletRequest req, RESTExec exec, List<String[]> pathKeys) throws ESIException {
        // Only the attributes the exec names are passed, and a missing one (null) is skipped.
        if (exec.needAttributeData())
            for (String n : exec.getAttributeNames()) {
                Object o = req.getAttribute(n);
                if (o != null) exec.inputAttribute(n, o);
            }
        // Names are lower-cased before the checks; getIntHeader and getDateHeader throw
        // IllegalArgumentException subclasses on values they can't convert.
        for (String h : Collections.list(req.getHeaderNames())) {
            String lc = h.toLowerCase(Locale.ROOT);
            if (exec.isIntHeader(lc))
                exec.inputIntHeader(lc, req.getIntHeader(h));
            else if (exec.isDateHeader(lc))
                exec.inputDateHeader(lc, req.getDateHeader(h));
            else
                exec.inputHeader(lc, Collections.list(req.getHeaders(h)).toArray(new String[0]));
        }
        // getSession(false) never creates a session; without one, no session data is passed.
        HttpSession s = exec.needSessionData() ? req.getSession(false) : null;
        if (s != null) {
            exec.inputSessionProp(s.getId(), s.isNew(), s.getCreationTime(), s.getLastAccessedTime());
            for (String k : Collections.list(s.getAttributeNames()))
                exec.inputSessionData(k, s.getAttribute(k));
        }
        // Path keys are passed last, in the order routing collected them.
        for (String[] kv : pathKeys)
            exec.parsePathData(kv[0], kv[1]);
    }

    /** a paging parameter (limit, offset) of the request that the action does not take as its own, else 0 */
    private static int pagingParam(HttpServletRequest req, RESTExec exec, String name) {
        // For example, "limit=20" gives 20 and "limit=" or no parameter gives 0; a parameter the
        // action uses itself is not read as paging.
        String v = exec.usingParam(name) ? null : req.getParameter(name);
        return v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
    }

    /** the parameter form for GET/DELETE/HEAD, forms and no body, else the body form */
    private static void read(HttpServletRequest req, RESTExec exec, Connection conn, List<ESIValue> freeList, List<ESIVSet> dbgList)
            throws RESTException, IOException {
        String m = req.getMethod();
        String ct = req.getContentType();
        String lct = ct == null ? "" : ct.toLowerCase(Locale.ROOT);
        long len = req.getContentLengthLong();
        // For example, a POST of application/json with length 120 goes to the body form, while a
        // POST of unknown length and no content type uses the parameter form.
        if ("GET".equals(m) || "DELETE".equals(m) || "HEAD".equals(m) || len == 0 || (ct == null && len < 0)
                || lct.startsWith("application/x-www-form-urlencoded") || lct.startsWith("multipart/"))
            exec.doExecuteAndRead(conn, req.getParameterMap(), new HashMap<>(), freeList, dbgList);
        else
            exec.doExecuteAndRead(conn, ct == null ? "" : ct, req.getCharacterEncoding(), req.getInputStream(), len, freeList, dbgList);
    }

    /** status, redirect, session and encoding first, then the headers and body of the writer */
    private static void write(HttpServletRequest req, HttpServletResponse resp, RESTWriter w, Connection conn, int limit, int offset,
                              List<ESIValue> freeList, List<ESIVSet> dbgList) throws IOException {
        int st = w.getStatus();
        boolean body = w.needWritingOut();
        if (w.isRedirection()) {
            // A redirect with no status of its own becomes 302.
            if (st <= 0) st = HttpServletResponse.SC_FOUND;
            resp.setHeader("Location", w.getRedirectLocation());
        }
        // With no status from the writer, the response is 200 when there is a body and 204
        // otherwise.
        resp.setStatus(st > 0 ? st : body ? HttpServletResponse.SC_OK : HttpServletResponse.SC_NO_CONTENT);
        if (w.needSessionData()) {
            // Unlike on input, the session is created here when the writer needs one.
            HttpSession s = req.getSession(true);
            if (w.invalidateSessionData())
                s.invalidate();
            else
                w.getSessionData().forEach(s::setAttribute);
        }
        Charset cs = w.getEncoding();
        // The charset is set before the writer asks for the stream.
        if (cs != null)
            resp.setCharacterEncoding(cs.name());
        // with no body the writer is still run for its headers (e.g. WWW-Authenticate), its output discarded
        Supplier<OutputStream> out = body ? () -> {
            // The stream is fetched only when the writer asks; UncheckedIOException carries the
            // IOException through the Supplier, which can't throw it.
            try {
                return resp.getOutputStream();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } : OutputStream::nullOutputStream;
        w.doExecuteAndWrite(conn, (k, v) -> setHeader(resp, k, v, body), (k, v) -> { }, out, limit, offset, freeList, dbgList);
    }

    private static void setHeader(HttpServletResponse resp, String name, ESIValue v, boolean body) {
        // A null or NULL value adds no header.
        if (v == null || v.isNull())
            return;
        if ("Content-Type".equalsIgnoreCase(name)) {
            // Without a body, Content-Type is dropped, so the 204 or redirect carries none.
            if (body) resp.setContentType(v.toString());
            return;
        }
        // An array adds one header per item; a date or time item is added only when its millis are
        // positive, and an integer item as an int header.
        for (int i = 0, n = v.isArray() ? v.arraySize() : 1; i < n; i++) {
            ESIValue x = v.isArray() ? v.getArrayItem(i) : v;
            if (x.isDateOrTime()) {
                if (x.getLong() > 0) resp.addDateHeader(name, x.getLong());
            } else if (x.isInteger())
                resp.addIntHeader(name, x.getInt());
            else
                resp.addHeader(name, x.toString());
        }
    }

    private void writeError(HttpServletResponse resp, RESTEntity entity, RESTAction action, RESTExec exec, RESTException e,
                            List<ESIVSet> dbgList) throws IOException {
        // Statuses of 500 and above are logged as warnings, others only at FINE.
        log.log(e.getStatus() >= HttpServletResponse.SC_INTERNAL_SERVER_ERROR ? Level.WARNING : Level.FINE, "REST request failed: " + e.getMessage(), e.getCause());
        // A committed response can no longer change status or headers, so the failure is only
        // logged.
        if (resp.isCommitted())
            return;
        // reset discards any headers and buffered body the failed request had set.
        resp.reset();
        resp.setStatus(e.getStatus());
        // The error writer is the action's, else the instance default, else plain text below.
        ESIWriterDescriptor d = action == null ? null : action.getErrorWriterDescriptor();
        if (d == null) d = restInstance.getDefaultDescriptor();
        if (d == null) {
            resp.setContentType("text/plain; charset=UTF-8");
            resp.getWriter().print(e.getMessage());
            return;
        }
        resp.setContentType(DefaultExec.contentType(d));
        // try-with-resources closes the writer before the stream.
        try (OutputStream os = resp.getOutputStream(); ESIWriter w = d.newWriter(os)) {
            w.attachDebugList(dbgList);
            w.beginDocument(entity == null ? null : entity.getDocumentName());
            writeException(w, exec, e);
            w.endDocument();
        } catch (ESIException x) {
            // A failure while writing the error document is only logged; an IOException still
            // propagates.
            log.warning("Error write-out failed: " + x);
        }
    }
}
