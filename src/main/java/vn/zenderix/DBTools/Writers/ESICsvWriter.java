/*
 * Maps the base writer's hooks onto CSV lines. A result-set header, an array row and a standalone
 * value each become one line. An unnamed set opened outside any row gathers every value nested in
 * it into a single row, which is written when that set closes. Fields are joined by commas and are
 * quoted, with inner quotes doubled, only when they contain a comma, quote, CR or LF.
 */
package vn.zenderix.DBTools.Writers;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import vn.zenderix.DBTools.ESIValue;

/**
 * CSV (RFC 4180, CRLF lines): a result set is a header line of the column names and a line per row;
 * a writeValueArray call is a line; any other named value is a "name,value" line. Sets and the document
 * add no lines.
 */
class ESICsvWriter extends ESIWriterBase {
    private final Writer w;
    private List<String> row; // the fields of the row being written
    /**
     * depth counts the open sets, and rowDepth is the depth at which the current row's set was
     * opened, so only the matching close ends the row.
     */
    private int depth, rowDepth;

    ESICsvWriter(ESIWriterDescriptor desc, OutputStream out) {
        super(desc);
        w = new BufferedWriter(new OutputStreamWriter(out, desc.getEncoding()));
    }

    private void line(Iterable<String> fields) throws IOException {
        String sep = "";
        for (String f : fields) {
            w.write(sep);
            sep = ",";
            // Example: the field a"b is written as "a""b", while abc stays unquoted.
            if (f.indexOf(',') >= 0 || f.indexOf('"') >= 0 || f.indexOf('\r') >= 0 || f.indexOf('\n') >= 0) {
                w.write('"' + f.replace("\"", "\"\"") + '"');
            } else {
                w.write(f);
            }
        }
        w.write("\r\n");
    }

    @Override
    protected void openRoot(String name, boolean array) {
    }

    @Override
    protected void closeRoot(boolean array) {
    }

    @Override
    protected void openSet(String name) {
        // Only an unnamed set starts a row (a result-set row or an array item); a set nested
        // inside a row adds its values to that same row.
        if (name == null && row == null) {
            row = new ArrayList<>();
            rowDepth = depth;
        }
        depth++;
    }

    @Override
    protected void closeSet() throws IOException {
        // Example: a row opened at depth 0 raises depth to 1 and a nested set raises it to 2; the
        // nested close returns to 1 and is ignored, and the outer close returns to 0 and writes
        // the line.
        if (--depth == rowDepth && row != null) {
            line(row);
            row = null;
        }
    }

    @Override
    protected void openArray(String name) {
    }

    @Override
    protected void closeArray() {
    }

    @Override
    protected void resultHeader(String[] names) throws IOException {
        line(List.of(names));
    }

    @Override
    protected void arrayRow(ESIValue[] row) throws IOException {
        List<String> fields = new ArrayList<>();
        for (int i = 0; row != null && i < row.length; i++) fields.add(field(row[i], null));
        line(fields);
    }

    private static String field(ESIValue v, String format) {
        // Null values become empty fields.
        return v == null || v.isNull() ? "" : text(v, format);
    }

    @Override
    protected void value(String name, ESIValue v, String format) throws IOException {
        // Inside a row the value is appended as a field; outside a row an unnamed value is a
        // one-field line and a named one is a name,value line.
        if (row != null) row.add(field(v, format));
        else if (name == null) line(List.of(field(v, format)));
        else line(List.of(name, field(v, format)));
    }

    @Override
    protected void flushOut() throws IOException {
        // BufferedWriter keeps output until it is flushed; the base calls flushOut when the
        // document ends and on close.
        w.flush();
    }
}
