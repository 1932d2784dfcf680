/*
 * Tests the XML and JSON stream sources that read records into an ESIVSet using a map from entry
 * name to ESIValueParse. Names may be element names, paths, @attributes or $-paths. A wrapped-key
 * property picks the element or key each record is read from. Bad values are collected in the
 * error map under their name instead of being thrown, while malformed input throws.
 */
package vn.zenderix.DBTools.Readers;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValueParse;

class ESIVSetReadersTest {

    /**
     * Takes name/type pairs and keeps them in order. A "[]" type is built with the array flag,
     * because a parser built from the plain string "int[]" is not an array parser.
     */
    private static Map<String, ESIValueParse> parsers(String... nameType) throws ESIException {
        Map<String, ESIValueParse> m = new LinkedHashMap<>();
        for (int i = 0; i < nameType.length; i += 2)
            m.put(nameType[i], nameType[i + 1].endsWith("[]") ? new ESIValueParse(nameType[i + 1].replace("[]", ""), true)
                    : new ESIValueParse(nameType[i + 1]));
        return m;
    }

    @Test
    void xmlGivesOneRecordPerWrappedElementInParserOrder() throws Exception {
        // Three rows; the third has a qty that is not an int.
        String text = "<list><row id='1'><qty>2</qty><name>a</name><tag>x</tag><tag>y</tag></row>"
                + "<row id='2'><name>b</name></row><row id='3'><qty>bad</qty></row></list>";
        ESIVSetXmlStreamSource src = ESIVSetXmlStreamSource.newInstance(parsers("name", "string", "/row/qty", "int", "@id", "int", "tag", "string[]"));
        // With wrapped-key "row", each call gives the next row element as one record.
        src.setProperty("wrapped-key", "row");
        Map<String, ESIException> errors = new HashMap<>();

        ESIVSet r = src.getValueSet(text, errors);
        // Entries follow the parser map's order, not the document's: qty comes first in the XML
        // but "name" is at position 1.
        assertEquals("name", r.getName(1));
        assertEquals("/row/qty", r.getName(2));
        assertEquals(2, r.get(2).getInt());
        assertEquals(1, r.get("@id").getInt());
        // The repeated tag elements are gathered into one array of 2.
        assertEquals(2, r.get("tag").arraySize());

        r = src.getValueSet(new String(text), errors); // same text again: the next record
        assertEquals("b", r.get(1).toString());
        // A row without qty still gives all four entries, with qty as a NULL value.
        assertEquals(4, r.size());
        assertTrue(r.get(2).isNull());
        assertTrue(errors.isEmpty());

        // The bad qty is put in errors under its name instead of failing the call; after the last
        // row the source returns null.
        src.getValueSet(text, errors);
        assertTrue(errors.containsKey("/row/qty"));
        assertNull(src.getValueSet(text, errors));
    }

    @Test
    void xmlWithoutWrappedKeyReadsTheRootOnce() throws Exception {
        // Without wrapped-key, the whole root is one record, and names are found at any depth (c
        // sits under x).
        ESIVSetXmlStreamSource src = ESIVSetXmlStreamSource.newInstance(parsers("a/b", "int", "c", "string"));
        ESIVSet r = src.getValueSet(new ByteArrayInputStream("<r><a><b>5</b></a><x><c>t</c></x></r>".getBytes(StandardCharsets.UTF_8)), null);
        assertEquals(5, r.get("a/b").getInt());
        assertEquals("t", r.get("c").toString());
        assertNull(src.getValueSet(null, null));
        // Unclosed XML throws instead of going to the error map.
        assertThrows(ESIException.class, () -> ESIVSetXmlStreamSource.newInstance(parsers("a", "int")).getValueSet("<r><a>", null));
    }

    @Test
    void jsonStreamReadsNamesAndPathsInsideTheWrappedKey() throws Exception {
        ESIVSetJsonStreamSource src = ESIVSetJsonStreamSource.newInstance(
                parsers("id", "int", "$.item.name", "string", "flag", "boolean", "ids", "int[]", "bad", "int", "absent", "string"));
        // Names and $-paths are read inside the "data" object.
        src.setProperty("wrapped-key", "data");
        String json = "{\"data\":{\"id\":7,\"item\":{\"name\":\"n\"},\"flag\":true,\"ids\":[1,2,3],\"bad\":\"x\"}}";
        Map<String, ESIException> errors = new HashMap<>();
        ESIVSet r = src.getValueSet(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), errors);
        assertEquals(7, r.get("id").getInt());
        assertEquals("n", r.get("$.item.name").toString());
        assertTrue(r.get("flag").isTrue());
        assertEquals(3, r.get("ids").arraySize());
        // Unlike the XML source, a key absent from the JSON gives no entry at all, while "x" for
        // an int is reported under "bad".
        assertFalse(r.containsKey("absent"));
        assertTrue(errors.containsKey("bad"));
    }
}
