/*
 * Tests the writers that ESIWriterFactory builds from <writer> elements, all of them writing rows
 * of one three-row H2 table. The JSON cases cover nesting, nulls, top-level result arrays, row
 * limits, debug sets, error output and a bare array root. The XML, CSV and XSLT cases check
 * element naming, quoting with a column subset and a row limit, content types, and template and
 * type errors.
 */
package vn.zenderix.DBTools.Writers;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIResultSetColumn;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueOutput;
import vn.zenderix.DBTools.RestApi.RESTException;

class ESIWritersTest {
    static Connection conn;

    /**
     * The in-memory table is shared by every test in the class. Row 1 has a name with a comma and
     * quotes and the bytes 0a ff. Row 2 is null except id and ok=false. Row 3 has a null ok and a
     * whole-number price.
     */
    @BeforeAll
    static void db() throws Exception {
        conn = DriverManager.getConnection("jdbc:h2:mem:writers");
        try (Statement st = conn.createStatement()) {
            st.execute("create table t(id int, name varchar(20), ok boolean, price decimal(6,2), d date, b varbinary(4))");
            st.execute("insert into t values (1, 'a,\"b\"', true, 1.50, date '2024-01-31', x'0aff'),"
                    + " (2, null, false, null, null, null), (3, 'c', null, 3, date '2024-02-01', null)");
        }
    }

    @AfterAll
    static void close() throws Exception {
        conn.close();
    }

    /**
     * Opens a fresh result set on each call; ordering by id fixes the row order that the
     * assertions depend on.
     */
    static ResultSet rs() throws Exception {
        return conn.createStatement().executeQuery("select * from t order by id");
    }

    static Element writerElm(String attrs) throws Exception {
        String xml = "<writer " + attrs + "/>";
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new org.xml.sax.InputSource(new StringReader(xml))).getDocumentElement();
    }

    /**
     * Templates named in the descriptor are looked up under src/test/resources/xslt.
     */
    static ESIWriterDescriptor desc(String attrs) throws Exception {
        return ESIWriterFactory.buildWriterDescriptor(new File("src/test/resources/xslt"), writerElm(attrs));
    }

    /**
     * Reads the written bytes as UTF-8 and parses them as one JSON value.
     */
    static JsonValue json(ByteArrayOutputStream out) {
        return Json.createReader(new StringReader(out.toString(StandardCharsets.UTF_8))).readValue();
    }

    @Test
    void jsonNestingKindsAndLimit() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<ESIVSet> dbg = new ArrayList<>();
        ESIVSet set = new ESIVSet();
        set.putValue("n", 7L);
        set.putValue("s", (String) null);
        try (ESIWriter w = desc("type='JSON'").newWriter(out)) {
            w.writeValueSet("dropped", "before the document");
            w.attachDebugList(dbg);
            w.beginDocument("doc");
            w.writeValueSet("Location", "/x");
            w.beginValueSet("tree");
            w.writeValueSet(set);
            w.writeValueSet("missing", (ESIValue) null);
            w.beginValueArray("list");
            w.beginValueSet(null);
            w.writeValueSet("flag", ESIValue.buildValue("boolean", "true"));
            w.endValueSet();
            w.endValueArray();
            w.endValueSet();
            w.writeValueArray(ESIValue.buildValue("int", 1L));
            w.writeValueArray(ESIValue.buildValue("string", "two"));
            assertEquals(3, w.writeResultSet("rows", rs(), 2)); // limit+1 read, 2 written
            w.beginValueSet("open"); // left open: endDocument closes it
            dbg.add(set);
            w.endDocument();
        }
        JsonObject o = json(out).asJsonObject();
        // Values written before beginDocument do not appear in the output.
        assertFalse(o.containsKey("dropped"));
        assertEquals("/x", o.getString("Location"));
        JsonObject tree = o.getJsonObject("tree");
        assertEquals(7, tree.getInt("n"));
        // A null string and a null ESIValue are both written as JSON null.
        assertTrue(tree.isNull("s") && tree.isNull("missing"));
        assertTrue(tree.getJsonArray("list").getJsonObject(0).getBoolean("flag"));
        // Values written with writeValueArray at the top level are gathered into an array named
        // "result".
        assertEquals("[1,\"two\"]", o.getJsonArray("result").toString());
        JsonArray rows = o.getJsonArray("rows");
        assertEquals(2, rows.size());
        JsonObject r1 = rows.getJsonObject(0);
        assertEquals("a,\"b\"", r1.getString("NAME"));
        assertEquals(1.5, r1.getJsonNumber("PRICE").doubleValue());
        assertEquals("2024-01-31", r1.getString("D"));
        assertEquals("Cv8=", r1.getString("B")); // blob: base64
        // A false boolean column is written as JSON false and a NULL name as JSON null.
        assertEquals(JsonValue.FALSE, rows.getJsonObject(1).get("OK"));
        assertTrue(rows.getJsonObject(1).isNull("NAME"));
        // The set left open is closed by endDocument as an empty object.
        assertEquals(0, o.getJsonObject("open").size());
        // Sets added to the attached debug list, even after it was attached, are written under
        // "debug".
        assertEquals(7, o.getJsonArray("debug").getJsonObject(0).getInt("n"));
    }

    @Test
    void jsonSingleRootResultWithColumnsAndOutputs() throws Exception {
        ESIWriterDescriptor d = desc("type='JSON'");
        // With singleRootResult the whole output is the bare array of rows rather than an object.
        d.setConfigParam("rootName", "items");
        d.setConfigParam("singleRootResult", true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ESIWriter w = d.newWriter(out)) {
            w.beginDocument("items");
            ESIResultSetColumn[] cols = {new ESIResultSetColumn("ID", "id", null),
                    new ESIResultSetColumn("D", "day", "dd/MM/yyyy"), new ESIResultSetColumn("B", null, null)};
            // The column list renames ID to id, formats D as "day" with dd/MM/yyyy and keeps B's
            // name. The output option writes blobs as hex; the case of the hex digits is not
            // checked.
            assertEquals(3, w.writeResultSet("items", rs(), cols, new ESIValueOutput[]{new ESIValueOutput("blob", "hex")}));
            w.endDocument();
        }
        JsonArray a = json(out).asJsonArray();
        assertEquals(3, a.size());
        JsonObject r = a.getJsonObject(0);
        assertEquals(1, r.getInt("id"));
        assertEquals("31/01/2024", r.getString("day"));
        assertEquals("0aff", r.getString("B").toLowerCase());
    }

    @Test
    void exceptionClosesOpenSets() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ESIWriter w = desc("type='JSON'").newWriter(out)) {
            w.beginDocument("doc");
            w.beginValueSet("a");
            w.beginValueArray("b");
            // The error is written with the outer message and the 404 status of the wrapped
            // RESTException. The parse below succeeding shows the open set "a" and array "b" were
            // closed.
            w.printException(new ESIException("wrap", new RESTException(404, "not here")));
            w.endDocument();
        }
        JsonObject err = json(out).asJsonObject().getJsonObject("error");
        assertEquals(404, err.getInt("status"));
        assertEquals("wrap", err.getString("message"));
    }

    @Test
    void xmlDocument() throws Exception {
        ESIWriterDescriptor d = desc("type='XML' colName='col'");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ESIWriter w = d.newWriter(out)) {
            w.beginDocument("orders");
            w.beginValueSet("info");
            w.writeValueSet("count(*)", ESIValue.buildValue("int", 3L));
            w.endValueSet();
            w.writeResultSet("items", rs());
        } // close ends the open document
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new java.io.ByteArrayInputStream(out.toByteArray()));
        Element root = doc.getDocumentElement();
        assertEquals("orders", root.getTagName());
        // colName='col' writes each value as a col element carrying its name in a name attribute.
        Element c = (Element) root.getElementsByTagName("info").item(0).getFirstChild();
        assertEquals("col", c.getTagName());
        assertEquals("count(*)", c.getAttribute("name"));
        // The items element gets one "row" child per table row, three in all.
        assertEquals(3, root.getElementsByTagName("items").item(0).getChildNodes().getLength());
        assertEquals("row", root.getElementsByTagName("items").item(0).getFirstChild().getNodeName());
    }

    @Test
    void csvQuotingAndLimit() throws Exception {
        ESIWriterDescriptor d = desc("type='CSV' encoding='ISO-8859-1'");
        // CSV is served as text/csv, and the output is decoded with the configured ISO-8859-1.
        assertEquals("text/csv", d.getContentType());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ESIWriter w = d.newWriter(out)) {
            w.beginDocument(null);
            ESIResultSetColumn[] cols = {new ESIResultSetColumn("ID", null, null), new ESIResultSetColumn("NAME", "name", null)};
            // With a limit of 1 the call returns 2, as in the JSON test, but only row 1 is
            // written.
            assertEquals(2, w.writeResultSet(null, rs(), cols, 1, null));
            w.endDocument();
        }
        // The header uses the alias "name" where one is given. A value with a comma is quoted with
        // its inner quotes doubled, and lines end with CRLF.
        assertEquals("ID,name\r\n1,\"a,\"\"b\"\"\"\r\n", out.toString(StandardCharsets.ISO_8859_1));
    }

    @Test
    void xsltTemplateAndFactoryErrors() throws Exception {
        ESIWriterDescriptor d = desc("type='XSLT' template='list.xsl'");
        assertEquals("text/plain", d.getContentType());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ESIWriter w = d.newWriter(out)) {
            w.beginDocument("doc");
            w.writeResultSet("items", rs());
            w.endDocument();
        }
        // The expected text has the three NAME values in id order, the NULL one empty, each
        // followed by ';'.
        assertEquals("a,\"b\";;c;", out.toString(StandardCharsets.UTF_8).trim());
        // A missing template file gives null from the resolver but makes building the writer fail.
        // An unknown writer type already fails when the descriptor is built.
        assertNull(new XSLTTemplateResolver(new File("src/test/resources/xslt")).findTemplate("none.xsl"));
        assertThrows(ESIException.class, () -> desc("type='XSLT' template='none.xsl'").newWriter(out));
        assertThrows(ESIException.class, () -> desc("type='YAML'"));
    }
}
