package vn.zenderix.DBTools.Readers;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIVSetReader;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueParse;

/**
 * Reads value sets from an XML stream or text. A record is the root element or, with "wrapped-key",
 * each element of that name (one per call, then null). A value is found in the record by path of
 * elements ("a/b", "a/@attr", "@attr"; a leading "/" or the record's name is skipped), else by element
 * name at any depth. Every name gets a value, a typed NULL when absent; an array parser gets all the
 * repeated elements.
 */
public class ESIVSetXmlStreamSource extends ESIVSetReader {
    /**
     * One reader per instance: the stream opened by the first call is read on by later calls.
     */
    private XMLStreamReader reader;
    /**
     * Once set, the stream is not read again.
     */
    private boolean done;

    public static ESIVSetXmlStreamSource newInstance(Map<String, ? extends ESIValueParse> parsers) throws ESIException {
        ESIVSetXmlStreamSource source = new ESIVSetXmlStreamSource();
        source.nameSource.putAll(parsers);
        return source;
    }

    @Override
    public String getSourceType() {
        return "XMLStream";
    }

    /**
     * @param source an InputStream, a Reader or an XML text, opened at the first call; later calls
     *        read on and ignore it
     * @return the next record, null at the end
     */
    @Override
    public ESIVSet getValueSet(Object source, Map<String, ESIException> parseExceptions) throws ESIException {
        // Null after the last record, after an error, or after the single root record.
        if (done)
            return null;
        String key = properties.get(PROP_WRAPPED_KEY);
        try {
            if (reader == null)
                reader = open(source);
            while (reader.hasNext()) {
                // Without a key, the first element (the root) is the record. With a key, each
                // element of that name is a record in document order, at any depth. A match inside
                // a record is read as part of that record.
                if (reader.next() == XMLStreamConstants.START_ELEMENT && (key == null || key.equals(reader.getLocalName()))) {
                    String recordName = reader.getLocalName();
                    Map<String, List<String>> values = readRecord();
                    // Without a key there is only one record.
                    done = key == null;
                    return toValueSet(recordName, values, parseExceptions);
                }
            }
            done = true;
            // XMLStreamReader.close() does not close the underlying stream or reader; that is left
            // to the caller.
            reader.close();
            return null;
        } catch (XMLStreamException e) {
            // A failed stream is marked done, so later calls return null instead of parsing on.
            done = true;
            throw new ESIException("Invalid XML input: " + e.getMessage(), e);
        }
    }

    private static XMLStreamReader open(Object source) throws XMLStreamException {
        XMLInputFactory f = XMLInputFactory.newInstance();
        // With DTDs and external entities off, a document can not make the parser fetch other
        // resources or expand declared entities.
        f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        if (source instanceof InputStream)
            return f.createXMLStreamReader((InputStream) source);
        // Any source that is not a stream or a Reader is taken as XML text through String.valueOf.
        return f.createXMLStreamReader(source instanceof Reader ? (Reader) source : new StringReader(String.valueOf(source)));
    }

    /**
     * Reads the record element the reader is on, up to its end: the texts of its leaf elements by
     * relative path and by "//name", its attributes by "path/@name".
     */
    private Map<String, List<String>> readRecord() throws XMLStreamException {
        Map<String, List<String>> values = new HashMap<>();
        Deque<String> path = new ArrayDeque<>();
        StringBuilder text = new StringBuilder();
        boolean leaf = true;
        // Starts at START_ELEMENT because the reader already stands on the record's start tag.
        int event = XMLStreamConstants.START_ELEMENT;
        do {
            switch (event) {
                case XMLStreamConstants.START_ELEMENT:
                    // The record itself is pushed as "", its children as "a", and deeper elements
                    // as "a/b".
                    String p = path.isEmpty() ? "" : path.peek().isEmpty() ? reader.getLocalName() : path.peek() + "/" + reader.getLocalName();
                    path.push(p);
                    for (int i = 0; i < reader.getAttributeCount(); i++)
                        add(values, (p.isEmpty() ? "@" : p + "/@") + reader.getAttributeLocalName(i), reader.getAttributeValue(i));
                    // Text restarts at every start tag, so mixed content keeps only the text after
                    // the last child.
                    text.setLength(0);
                    leaf = true;
                    break;
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.CDATA:
                case XMLStreamConstants.SPACE:
                    text.append(reader.getText());
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    String ended = path.pop();
                    // Leaf means no child element ended inside it. The record itself is never
                    // stored as text.
                    if (leaf && !ended.isEmpty()) {
                        add(values, ended, text.toString());
                        // The same text is also stored under "//name" for lookup at any depth.
                        // Repeated elements add further texts in document order.
                        add(values, "//" + reader.getLocalName(), text.toString());
                    }
                    // After any end tag, the enclosing element is no longer a leaf.
                    leaf = false;
                    break;
                default:
            }
        } while (!path.isEmpty() && (event = reader.next()) != XMLStreamConstants.END_DOCUMENT);
        return values;
    }

    private static void add(Map<String, List<String>> values, String key, String text) {
        values.computeIfAbsent(key, k -> new ArrayList<>(1)).add(text);
    }

    private ESIVSet toValueSet(String recordName, Map<String, List<String>> values, Map<String, ESIException> parseExceptions) {
        ESIVSet set = new ESIVSet(nameSource.size());
        for (Map.Entry<String, ESIValueParse> e : nameSource.entrySet()) {
            String name = e.getKey();
            ESIValueParse parser = e.getValue();
            // For a record "rec", the names "/rec/a", "./a", "rec/a" and "a" all look up "a".
            String p = name.startsWith("/") ? name.substring(1) : name.startsWith("./") ? name.substring(2) : name;
            if (p.startsWith(recordName + "/"))
                p = p.substring(recordName.length() + 1);
            // An exact path wins; "//" + name is only tried when there is none, so "b" finds a
            // direct child b before a deeper one.
            List<String> texts = values.getOrDefault(p, values.get("//" + p));
            ESIValue value = null;
            try {
                if (texts != null) // a scalar parser takes the first text
                    value = parser.parseValue(texts.toArray(new String[0]));
            } catch (ESIException ex) {
                if (parseExceptions != null)
                    parseExceptions.put(name, ex);
            }
            // Unlike the JSON source, every name is set: an absent or failed value becomes a typed
            // NULL.
            set.putValue(name, value != null ? value : ESIValue.buildNULLValue(parser.getType()));
        }
        return set;
    }
}
