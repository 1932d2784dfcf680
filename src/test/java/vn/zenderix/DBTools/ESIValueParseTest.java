/*
 * Tests how ESIValueParse turns text into typed ESIValue objects, and the options it reads from a
 * <param> element. Covered here are arrays, equality across types, Java serialization of an
 * ESIVSet, sets built from a JDBC ResultSet, and LOB loading against an in-memory H2 database. The
 * static helpers elm and parse are also imported by ESIRuleTest.
 */
package vn.zenderix.DBTools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class ESIValueParseTest {

    /**
     * Parses an XML string and returns its root element, so test parameters can be written inline.
     */
    static Element elm(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /**
     * A one-off parser with default options for the given type name.
     */
    static ESIValue parse(String type, String text) throws ESIException {
        return new ESIValueParse(type).parseValue(text);
    }

    @Test
    void parsesEachTypeToItsJavaValueAndTextForm() throws Exception {
        // int text gives an Integer, so it equals the boxed literal 42.
        assertEquals(42, parse("int", "42").getValue());
        assertEquals(Byte.valueOf((byte) -7), parse("byte", "-7").getValue());
        // decimal keeps its scale: "1.50" prints with both digits.
        assertEquals("1.50", parse("decimal", "1.50").toString());
        // double is printed in plain notation, so 1e10 prints as 10000000000.
        assertEquals("10000000000", parse("double", "1e10").toString());
        // Boolean words are read case-insensitively: "YES" is true and "off" is false.
        assertEquals(Boolean.TRUE, parse("boolean", "YES").getValue());
        assertFalse(parse("boolean", "off").isTrue());
        assertEquals("2024-02-29", parse("date", "2024-02-29").toString());
        assertEquals("10:15:30", parse("time", "10:15:30").toString());
        // The fraction .5 is printed as milliseconds (.500), and getLong gives the same epoch
        // milliseconds as java.sql.Timestamp.
        ESIValue ts = parse("datetime", "2024-01-02 10:15:30.5");
        assertEquals("2024-01-02T10:15:30.500", ts.toString());
        assertEquals(Timestamp.valueOf("2024-01-02 10:15:30.5").getTime(), ts.getLong());
        // getInt on a timestamp gives null instead of a truncated number.
        assertNull(ts.getInt());
        assertEquals("2024-01-02T10:15:30", parse("timestamp", "2024-01-02T10:15:30").toString());
        // blob text is base64. "AP8=" holds the bytes 00 and ff, shown as hex on request and as
        // base64 by default.
        assertEquals("00ff", parse("blob", "AP8=").toString("hex"));
        assertEquals("AP8=", parse("blob", "AP8=").toString());
        // getInt on a string reads numeric text and gives null for anything else.
        assertEquals(12, parse("string", "12").getInt());
        assertNull(parse("string", "x").getInt());
        // buildValue with null text returns null, not a NULL value.
        assertNull(ESIValue.buildValue("string", (String) null));
        // From a long, 1 is true for boolean and the number is taken as epoch milliseconds for
        // timestamp.
        assertTrue(ESIValue.buildValue("boolean", 1L).isTrue());
        assertEquals(1700000000123L, ESIValue.buildValue("timestamp", 1700000000123L).getLong());
        // getType returns null for an unknown name and strips a [] suffix; isLOB also accepts the
        // suffix.
        assertNull(ESIBaseType.getType("integer"));
        assertEquals("int", ESIBaseType.getType("int[]"));
        assertTrue(ESIBaseType.isLOB("clob[]"));
    }

    @Test
    void badTextAndFormatsFailWithTheTypeInTheMessage() throws Exception {
        // Each row is a type, bad text and an optional format, and the error message must name the
        // type. 31/02/2024 with dd/MM/yyyy is expected to fail rather than roll over into March,
        // and a trailing x must fail the decimal pattern.
        String[][] bad = {{"int", "abc", null}, {"int", "1.5", null}, {"byte", "300", null}, {"int", "", null},
            {"boolean", "maybe", null}, {"date", "2024-13-01", null}, {"time", "25:00", null},
            {"date", "31/02/2024", "dd/MM/yyyy"}, {"decimal", "1,234.5x", "#,##0.##"}};
        for (String[] b : bad) {
            ESIValueParse p = new ESIValueParse(b[0]);
            p.setParseFormat(b[2]);
            ESIException e = assertThrows(ESIException.class, () -> p.parseValue(b[1]), b[1]);
            assertTrue(e.getMessage().contains(b[0]), e.getMessage());
        }
        // 5,000,000,000 is outside int range, so building an int from it throws. An unknown type
        // name is rejected in the constructor.
        assertThrows(ESIException.class, () -> ESIValue.buildValue("int", 5_000_000_000L));
        assertThrows(ESIException.class, () -> new ESIValueParse("integer"));

        // The format attribute sets the pattern, and the grouped decimal "1,234.5" parses to
        // 1234.5.
        ESIValueParse d = new ESIValueParse(elm("<param type='date' format='dd/MM/yyyy'/>"));
        assertEquals("2024-02-29", d.parseValue("29/02/2024").toString());
        ESIValueParse n = new ESIValueParse(elm("<param type='decimal' format='#,##0.##'/>"));
        assertEquals(new BigDecimal("1234.5"), n.parseValue("1,234.5").getDecimal());
    }

    @Test
    void optionsAndEmptyText() throws Exception {
        // trim runs before toUpper, and all-blank text becomes an empty string, not null.
        ESIValueParse p = new ESIValueParse(elm("<param type='nstring' trim='true' toUpper='yes'/>"));
        assertEquals("AB C", p.parseValue("  ab c ").toString());
        assertEquals("", p.parseValue("  ").toString());
        // With no type attribute the parser defaults to string.
        ESIValueParse lower = new ESIValueParse(elm("<param toLower='1'/>"));
        assertEquals("string", lower.getType());
        assertEquals("ab", lower.parseValue("AB").toString());

        // emptyIsNull turns blank (after trim) or null text into a NULL value that keeps the int
        // type and prints as empty.
        ESIValueParse n = new ESIValueParse(elm("<param type='int' trim='true' emptyIsNull='true'/>"));
        ESIValue v = n.parseValue(" ");
        assertTrue(v.isNull() && v.isType("int") && v.getInt() == null && v.toString().isEmpty());
        assertTrue(n.parseValue((String) null).isNull());
        // With ignoreEmpty as well, empty text gives a null reference, so the value is dropped,
        // while other text is parsed as usual.
        ESIValueParse ign = new ESIValueParse(elm("<param type='int' emptyIsNull='true' ignoreEmpty='true'/>"));
        assertNull(ign.parseValue(""));
        assertEquals(3, ign.parseValue("3").getInt());
    }

    @Test
    void arrays() throws Exception {
        // An int[] type attribute makes an array parser.
        ESIValueParse p = new ESIValueParse(elm("<param type='int[]' ignoreEmpty='true'/>"));
        assertTrue(p.isArray() && p.isInteger());
        // ignoreEmpty drops the empty item but keeps the null one as a NULL element: ("1", "",
        // "2", null) becomes [1, 2, null]. The array reports its element type.
        ESIValue a = p.parseValue("1", "", "2", null);
        assertTrue(a instanceof ESIValueArray && a.isArray());
        assertEquals("int", a.getType());
        assertArrayEquals(new Object[] {1, 2, null}, (Object[]) a.getArrayValue());
        assertTrue(a.getArrayItem(2).isNull());
        // When every item is empty the whole result is null.
        assertNull(p.parseValue("", ""));
        assertEquals(1, p.parseValue("7").arraySize());
        // One bad item fails the whole array.
        assertThrows(ESIException.class, () -> p.parseValue("1", "x"));

        // Built from the plain string "int[]", the parser is not an array parser: it takes only
        // the first text (7) and gives a NULL value for none.
        ESIValueParse scalar = new ESIValueParse("int[]");
        assertFalse(scalar.isArray());
        assertEquals(7, scalar.parseValue("7", "8").getValue());
        assertTrue(scalar.parseValue(new String[0]).isNull());
    }

    @Test
    void equalityAndSerialization() throws Exception {
        // Equality compares values across types: int 5 equals decimal 5.00 and string "5", and a
        // date equals the timestamp at its midnight. NULLs of any type are equal to each other but
        // not to 0.
        assertEquals(parse("int", "5"), parse("decimal", "5.00"));
        assertEquals(parse("int", "5"), parse("string", "5"));
        assertNotEquals(parse("int", "5"), parse("int", "6"));
        assertEquals(parse("date", "2024-01-02"), parse("timestamp", "2024-01-02T00:00:00"));
        assertEquals(ESIValue.buildNULLValue("int"), ESIValue.buildNULLValue("string"));
        assertNotEquals(ESIValue.buildNULLValue("int"), parse("int", "0"));
        assertNotEquals(parse("int", "5"), null);

        // The set holds an int, a null string, an int array and an in-memory character LOB, and
        // must survive a Java serialization round trip unchanged.
        ESIVSet set = new ESIVSet();
        set.putValue("i", 3);
        set.putValue("s", (String) null);
        set.putValue("a", new ESIValueParse("int", true).parseValue("1", "2"));
        set.putValue("l", ESIValueLOB.loadLOB("txt".getBytes(StandardCharsets.UTF_8), true));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(set);
        }
        Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(set, back);
        // Positions start at 1, so position 3 is the array "a", printed comma-separated.
        assertEquals("1,2", ((ESIVSet) back).get(3).toString());
    }

    @Test
    void buildFromResultSetAndLOBsWithH2() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:valuetest");
             Statement st = c.createStatement()) {
            st.execute("CREATE TABLE T(ID INT, NAME VARCHAR(10), PRICE DECIMAL(10,2), D DATE, TS TIMESTAMP,"
                    + " OK BOOLEAN, TXT CLOB, BIN BLOB, MISSING INT)");
            st.execute("INSERT INTO T VALUES(1, 'a', 2.50, DATE '2024-01-02', TIMESTAMP '2024-01-02 03:04:05',"
                    + " TRUE, 'long text', X'00ff', NULL)");
            try (ResultSet rs = st.executeQuery("SELECT * FROM T")) {
                assertTrue(rs.next());
                // With no target set and no names, one entry is made per column, named by its
                // label.
                ESIVSet s = ESIVSet.buildFromResultSet(null, rs, new String[] {});
                assertEquals(9, s.size());
                assertEquals("ID", s.getName(1));
                assertEquals(1, s.get(1).getValue());
                assertEquals("2.50", s.get("PRICE").toString());
                assertEquals("2024-01-02", s.get("D").toString());
                assertEquals("2024-01-02T03:04:05", s.get("TS").toString());
                assertTrue(s.get("OK").isTrue());
                assertEquals("long text", s.get("TXT").toString());
                assertEquals("AP8=", s.get("BIN").toString("base64"));
                // An SQL NULL in an INT column becomes a NULL value that keeps the int type.
                assertTrue(s.get(9).isNull() && s.get(9).isType("int"));
                // Positions outside 1..9 give null.
                assertNull(s.get(0));
                assertNull(s.get(10));
                // The names array renames columns from the first one on, in order; the rest keep
                // their labels, so PRICE stays at position 3.
                ESIVSet named = ESIVSet.buildFromResultSet(new ESIVSet(), rs, new String[] {"id", "name"});
                assertEquals("a", named.get("name").toString());
                assertEquals("PRICE", named.getName(3));
            }

            // true loads a character LOB through the connection as a Clob, and the UTF-8 text with
            // é comes back the same both ways.
            ESIValueLOB clob = ESIValueLOB.loadLOB(c, new ByteArrayInputStream("héllo".getBytes(StandardCharsets.UTF_8)), true);
            assertTrue(clob.getValue() instanceof Clob);
            assertEquals("héllo", clob.toString());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            clob.writeOutLOB(out);
            assertEquals("héllo", out.toString(StandardCharsets.UTF_8));
            // false loads the bytes as a binary LOB; after free it reports empty.
            ESIValueLOB blob = ESIValueLOB.loadLOB(c, new ByteArrayInputStream(new byte[] {1, (byte) 0xAB}), false);
            assertEquals("01ab", blob.toString("hex"));
            assertFalse(blob.isEmpty());
            blob.free();
            assertTrue(blob.isEmpty());
        }
    }
}
