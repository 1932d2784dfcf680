/*
 * Drives an output format through abstract hooks while it tracks the document state (NONE, OPEN,
 * DONE) and a stack of open set and array frames. beginDocument only arms a pending root, and the
 * first write opens it; the root is an array when singleRootResult lets the first array become the
 * root. Writes check the state, so they are dropped outside an open document. Hook exceptions come
 * back as ESIException, and endDocument and printException close every open frame before they
 * write debug entries or the error set.
 */
package vn.zenderix.DBTools.Writers;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIResultSetColumn;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueOutput;
import vn.zenderix.DBTools.RestApi.RESTException;

/**
 * The format-independent part of the writers: the document state, the stack of open sets and arrays,
 * result sets (columns, outputs, limit), exceptions and debug entries. Writes while no document is open
 * are dropped. A format implements the hooks below; a name is null for the items of an array.
 */
abstract class ESIWriterBase implements ESIWriter {
    private static final Logger log = Logger.getLogger(ESIWriterBase.class.getName());
    /**
     * MERGED frames are popped without any close hook, because closeRoot ends that array.
     */
    private static final int SET = 0, ARRAY = 1, MERGED = 2; // MERGED: an array that is the document root
    /**
     * DONE stops a finished document from reopening: beginDocument acts only from NONE, and every
     * write needs OPEN.
     */
    private static final int NONE = 0, OPEN = 1, DONE = 2;

    protected final ESIWriterDescriptor desc;
    private final ArrayDeque<Integer> frames = new ArrayDeque<>();
    private int state = NONE;
    /**
     * pendingRoot holds until the first write opens the root, rootArray records that the root was
     * opened as an array, and implicitArray marks a top frame that writeValueArray opened outside
     * any array.
     */
    private boolean pendingRoot, rootArray, implicitArray;
    private String docName;
    private List<ESIVSet> dbgList;

    ESIWriterBase(ESIWriterDescriptor desc) {
        this.desc = desc;
    }

    protected abstract void openRoot(String name, boolean array) throws Exception;

    protected abstract void closeRoot(boolean array) throws Exception;

    protected abstract void openSet(String name) throws Exception;

    protected abstract void closeSet() throws Exception;

    protected abstract void openArray(String name) throws Exception;

    protected abstract void closeArray() throws Exception;

    protected abstract void value(String name, ESIValue v, String format) throws Exception;

    protected abstract void flushOut() throws Exception;

    /** the column names of the rows that follow (CSV header) */
    protected void resultHeader(String[] names) throws Exception {
    }

    /** one writeValueArray call inside an array: the value itself, or a nested array of several */
    protected void arrayRow(ESIValue[] row) throws Exception {
        // A one-value row is written as the bare value, so inside an array writeValueArray(a) adds
        // a rather than [a].
        if (row != null && row.length == 1) {
            value(null, row[0], null);
        } else {
            openArray(null);
            for (int i = 0; row != null && i < row.length; i++) value(null, row[i], null);
            closeArray();
        }
    }

    interface Op {
        void run() throws Exception;
    }

    /**
     * An ESIException passes through unchanged; any other failure, such as an IOException from the
     * stream, is wrapped with its text.
     */
    private static void io(Op op) throws ESIException {
        try {
            op.run();
        } catch (ESIException e) {
            throw e;
        } catch (Exception e) {
            throw new ESIException("write error: " + e, e);
        }
    }

    private boolean inArray() {
        // With no open frame the position is the root, which is an array only when rootArray is
        // set; MERGED counts as an array, just like ARRAY.
        Integer top = frames.peek();
        return top == null ? rootArray : top != SET;
    }

    private String key(String name, String dflt) {
        // Array items get no key, and a set member takes its name or the default; for example,
        // key(null, "result") is "result" inside a set and null inside an array.
        return inArray() ? null : name != null ? name : dflt;
    }

    private void pop() throws Exception {
        int f = frames.pop();
        if (f == SET) closeSet();
        else if (f == ARRAY) closeArray();
    }

    /** @return true when a document is open; closes an implicit array (writeValueArray outside an array) */
    private boolean ready() throws Exception {
        // Example: writeValueArray(x) followed by writeValueSet("a", v) closes the implicit array
        // first, so "a" becomes a member of the enclosing set or root.
        if (state != OPEN) return false;
        if (implicitArray) {
            implicitArray = false;
            pop();
        }
        return true;
    }

    /** opens the root on the first write; @return true when the array written now is the root */
    private boolean root(boolean array, String name) throws Exception {
        if (!pendingRoot) return false;
        pendingRoot = false;
        // Example: with singleRootResult set and rootName "items", a first
        // beginValueArray("items") or an unnamed first array becomes the root, while
        // beginValueArray("other") gets an object root holding a named array.
        rootArray = array && desc.singleRootResult && (name == null || name.equals(desc.rootName));
        openRoot(docName, rootArray);
        return rootArray;
    }

    /** opens an array, or merges it into the root when it is the root; @return its frame (ARRAY or MERGED) */
    private int openArrayFrame(String name) throws Exception {
        // When the array is merged into the root, no openArray hook runs, because openRoot has
        // already opened it.
        if (root(true, name)) return MERGED;
        openArray(key(name, "result"));
        return ARRAY;
    }

    private void closeAll() throws Exception {
        // The flag is cleared so that a later ready does not pop a frame that is already closed.
        implicitArray = false;
        while (!frames.isEmpty()) pop();
    }

    @Override
    public String getWriterType() {
        return desc.getDescriptorType();
    }

    @Override
    public void attachDebugList(List<ESIVSet> dbgList) {
        this.dbgList = dbgList;
    }

    @Override
    public void beginDocument(String name) throws ESIException {
        // A second beginDocument is ignored, including one after the document is DONE.
        if (state != NONE) return;
        state = OPEN;
        docName = name;
        pendingRoot = true;
    }

    @Override
    public void endDocument() throws ESIException {
        io(() -> {
            if (state != OPEN) return;
            closeAll();
            // A document with no writes still opens an object root here, so the output is a
            // complete, empty document.
            root(false, null);
            if (dbgList != null) {
                // When the root is an array, the debug array is wrapped in an unnamed set, so a
                // keyed member is never written straight into the array.
                if (rootArray) openSet(null);
                openArray("debug");
                for (ESIVSet s : dbgList) {
                    openSet(null);
                    for (Map.Entry<String, ESIValue> e : s.entrySet()) value(e.getKey(), e.getValue(), null);
                    closeSet();
                }
                closeArray();
                if (rootArray) closeSet();
            }
            closeRoot(rootArray);
            state = DONE;
            // State turns DONE before the flush, so a later close sees a finished document and its
            // endDocument returns at once.
            flushOut();
        });
    }

    @Override
    public void beginValueSet(String name) throws ESIException {
        io(() -> {
            if (!ready()) return;
            root(false, null);
            openSet(key(name, "result"));
            frames.push(SET);
        });
    }

    @Override
    public void writeValueSet(String name, ESIValue value) throws ESIException {
        io(() -> {
            if (!ready()) return;
            root(false, null);
            value(key(name, "value"), value, null);
        });
    }

    @Override
    public void writeValueSet(String name, String value) throws ESIException {
        writeValueSet(name, ESIValue.buildValue("string", value));
    }

    @Override
    public void writeValueSet(ESIVSet set) throws ESIException {
        if (set == null) return;
        for (Map.Entry<String, ESIValue> e : set.entrySet()) writeValueSet(e.getKey(), e.getValue());
    }

    @Override
    public void endValueSet() throws ESIException {
        io(() -> {
            // With no open frame an extra endValueSet is ignored; otherwise the top frame is
            // popped, whatever its kind.
            if (ready() && !frames.isEmpty()) pop();
        });
    }

    @Override
    public void beginValueArray(String name) throws ESIException {
        io(() -> {
            if (ready()) frames.push(openArrayFrame(name));
        });
    }

    @Override
    public void writeValueArray(ESIValue... row) throws ESIException {
        io(() -> {
            if (state != OPEN) return;
            // Outside an array the row needs a container: the first such call opens one (possibly
            // as the root) and marks it implicit, and later calls reuse it while it stays the top
            // frame.
            if (!inArray()) {
                frames.push(openArrayFrame(null));
                implicitArray = true;
            }
            arrayRow(row);
        });
    }

    @Override
    public void endValueArray() throws ESIException {
        io(() -> {
            if (state != OPEN || frames.isEmpty()) return;
            implicitArray = false; // an implicit array is the top frame: it is the one ended
            pop();
        });
    }

    @Override
    public int writeResultSet(String setName, ResultSet rs) throws SQLException, ESIException {
        return writeResultSet(setName, rs, null, 0, null);
    }

    @Override
    public int writeResultSet(String setName, ResultSet rs, int limit) throws SQLException, ESIException {
        return writeResultSet(setName, rs, null, limit, null);
    }

    @Override
    public int writeResultSet(String setName, ResultSet rs, ESIResultSetColumn[] columns, ESIValueOutput[] outputs) throws SQLException, ESIException {
        return writeResultSet(setName, rs, columns, 0, outputs);
    }

    @Override
    public int writeResultSet(String setName, ResultSet rs, ESIResultSetColumn[] columns, int limit, ESIValueOutput[] outputs) throws SQLException, ESIException {
        // A null result set writes nothing and reports zero rows.
        if (rs == null) return 0;
        ResultSetMetaData md = rs.getMetaData();
        boolean all = columns == null || columns.length == 0;
        int n = all ? md.getColumnCount() : columns.length;
        int[] idx = new int[n], types = new int[n];
        String[] names = new String[n];
        for (int i = 0; i < n; i++) {
            // Columns are read by JDBC index: either every column in order with its label, or only
            // the listed columns, found by name and written under their output names.
            idx[i] = all ? i + 1 : rs.findColumn(columns[i].getName());
            names[i] = all ? md.getColumnLabel(i + 1) : columns[i].getOutputName();
            types[i] = md.getColumnType(idx[i]);
        }
        int rows = 0;
        try {
            // ready is checked once before reading. Without an open document the loop still counts
            // rows but writes nothing. The result-set array is never pushed as a frame, and a
            // merged root array is left for endDocument to close.
            boolean write = ready(), merged = write && openArrayFrame(setName) == MERGED;
            if (write) resultHeader(names);
            while (rs.next()) {
                rows++;
                // The count goes one past the limit before stopping: with limit 10 and 25 rows the
                // result is 11, which tells the caller more rows exist, while exactly 10 rows give
                // 10; limit 0 reads every row.
                if (limit > 0 && rows > limit) break;
                if (!write) continue;
                openSet(null);
                for (int i = 0; i < n; i++) {
                    ESIValue v = ESIValue.buildValue(rs, types[i], idx[i]);
                    value(names[i], v, v == null ? null : formatFor(v, all ? null : columns[i].getFormat(), outputs));
                    // Each LOB is freed right after its value is written.
                    if (v != null && v.isLOB()) v.free();
                }
                closeSet();
            }
            if (write && !merged) closeArray();
        } catch (SQLException | ESIException e) {
            throw e;
        } catch (Exception e) {
            throw new ESIException("write error: " + e, e);
        }
        return rows;
    }

    private static String formatFor(ESIValue v, String colFormat, ESIValueOutput[] outputs) {
        // A column's own format takes precedence; otherwise the first output whose type matches
        // the value supplies the format, and null means plain toString.
        if (colFormat != null || outputs == null) return colFormat;
        for (ESIValueOutput o : outputs) {
            if (o != null && v.isType(o.getType())) return o.getFormat();
        }
        return null;
    }

    /** the text of a non-null value, formatted by ESIValue.toString(format) when a format is given */
    protected static String text(ESIValue v, String format) {
        return format == null ? v.toString() : v.toString(format);
    }

    @Override
    public void printException(Throwable e) throws ESIException {
        // beginDocument comes first so that an error before any output still produces a document;
        // a document already open keeps what it wrote and has its open frames closed.
        beginDocument(null);
        io(() -> {
            if (state != OPEN) return;
            closeAll();
            root(false, null);
            // In an object root the error set is keyed "error"; in an array root it is an unnamed
            // item.
            openSet(key("error", null));
            RESTException rest = null;
            String code = null;
            // The status comes from the first RESTException in the cause chain, and the code from
            // the first throwable that yields a non-null code. For example, a plain wrapper around
            // an ESIException with a code takes the code from that cause.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (rest == null && t instanceof RESTException) rest = (RESTException) t;
                if (code == null) code = t instanceof RESTException ? ((RESTException) t).getErrorCode()
                        : t instanceof ESIException ? ((ESIException) t).getCode() : null;
            }
            if (rest != null) value("status", ESIValue.buildValue("int", rest.getStatus()), null);
            if (code != null) value("code", ESIValue.buildValue("string", code), null);
            String msg = e.getMessage();
            // When the message only repeats the cause's toString, as Throwable(Throwable cause)
            // produces, the cause's own message is used instead.
            if (msg == null) msg = e.toString();
            else if (e.getCause() != null && msg.equals(e.getCause().toString()) && e.getCause().getMessage() != null) msg = e.getCause().getMessage();
            value("message", ESIValue.buildValue("string", msg), null);
            closeSet();
        });
    }

    /** ends a still-open document and flushes; never fails (the caller closes the stream) */
    @Override
    public void close() {
        try {
            // endDocument does nothing unless the document is OPEN, so closing after endDocument
            // only flushes again; any failure is logged and swallowed.
            endDocument();
            flushOut();
        } catch (Exception e) {
            log.log(Level.FINE, "writer close", e);
        }
    }
}
