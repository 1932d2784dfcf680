/*
 * Streams the writer base's callbacks as StAX XML events. openRoot and closeRoot wrap the document
 * in one root element, sets and arrays become nested elements, and value writes one element per
 * field, recursing into array values. Names pass through xmlName, so any string yields a legal
 * element name. Calls must nest the way the base drives them, because each close call just ends
 * the innermost open element.
 */
package vn.zenderix.DBTools.Writers;

import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import vn.zenderix.DBTools.ESIValue;

/**
 * XML: the root element is rootName, else the document name, else "document"; sets, arrays and values
 * are elements named by their names (made valid XML names); unnamed items (rows, array items) are
 * elements named resultName ("row") for sets and arrays, "value" for values. With colName, values are
 * written as &lt;colName name="NAME"&gt;. A null value is an empty element.
 */
class ESIXmlWriter extends ESIWriterBase {
    private static final XMLOutputFactory FACTORY = XMLOutputFactory.newInstance();
    private final XMLStreamWriter xml;

    ESIXmlWriter(ESIWriterDescriptor desc, OutputStream out) throws XMLStreamException {
        super(desc);
        xml = FACTORY.createXMLStreamWriter(out, desc.getEncoding().name());
    }

    /**
     * Letters and underscores are kept anywhere, and digits, hyphens and dots are kept after the
     * first character; every other char becomes '_'. Example: "1st name" becomes "_st_name", and
     * null or empty gives "_".
     */
    static String xmlName(String n) {
        if (n == null || n.isEmpty()) return "_";
        StringBuilder sb = new StringBuilder(n.length());
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            boolean ok = Character.isLetter(c) || c == '_' || i > 0 && (Character.isDigit(c) || c == '-' || c == '.');
            sb.append(ok ? c : '_');
        }
        return sb.toString();
    }

    private String item() {
        // Unnamed sets and array rows use resultName, which defaults to row when it is unset or
        // empty.
        return desc.resultName == null || desc.resultName.isEmpty() ? "row" : xmlName(desc.resultName);
    }

    @Override
    protected void openRoot(String name, boolean array) throws XMLStreamException {
        // The declaration uses the same encoding name the stream was created with, so the declared
        // and the actual bytes agree.
        xml.writeStartDocument(desc.getEncoding().name(), "1.0");
        // Precedence is rootName, then the document name, then document; this format does not use
        // the array flag.
        xml.writeStartElement(xmlName(desc.rootName != null ? desc.rootName : name != null ? name : "document"));
    }

    @Override
    protected void closeRoot(boolean array) throws XMLStreamException {
        xml.writeEndElement();
        xml.writeEndDocument();
    }

    @Override
    protected void openSet(String name) throws XMLStreamException {
        xml.writeStartElement(name == null ? item() : xmlName(name));
    }

    @Override
    protected void closeSet() throws XMLStreamException {
        xml.writeEndElement();
    }

    @Override
    protected void openArray(String name) throws XMLStreamException {
        // Arrays get the same element shape as sets.
        openSet(name);
    }

    @Override
    protected void closeArray() throws XMLStreamException {
        xml.writeEndElement();
    }

    @Override
    protected void arrayRow(ESIValue[] row) throws XMLStreamException {
        // Each cell becomes an unnamed value element; a null row writes nothing between the
        // array's tags.
        for (int i = 0; row != null && i < row.length; i++) value(null, row[i], null);
    }

    @Override
    protected void value(String name, ESIValue v, String format) throws XMLStreamException {
        // colName mode applies only to named values: the element takes the colName, and the
        // original, unsanitised name goes into the name attribute.
        boolean col = name != null && desc.colName != null && !desc.colName.isEmpty();
        xml.writeStartElement(name == null ? "value" : xmlName(col ? desc.colName : name));
        if (col) xml.writeAttribute("name", name);
        if (v != null && !v.isNull()) {
            // An array value without a format is expanded into child value elements, recursively;
            // with a format it is rendered as text instead.
            if (format == null && v.isArray()) {
                for (int i = 0; i < v.arraySize(); i++) value(null, v.getArrayItem(i), null);
            } else {
                xml.writeCharacters(text(v, format));
            }
        }
        xml.writeEndElement();
    }

    @Override
    protected void flushOut() throws Exception {
        xmlFlush();
    }

    /**
     * Package-visible so the XSLT subclass can push buffered events into its byte buffer without
     * touching its final stream.
     */
    void xmlFlush() throws XMLStreamException {
        xml.flush();
    }
}
