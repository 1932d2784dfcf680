/*
 * Routes all of the XML writer's output into an in-memory buffer. When closeRoot ends the
 * document, it runs the buffer through the compiled template into the real stream. Nothing reaches
 * that stream before closeRoot, so the whole document is held in memory first.
 */
package vn.zenderix.DBTools.Writers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * XSLT: builds the XML writer's document in a buffer and renders it through the template when the
 * document ends, in the descriptor's encoding.
 */
class ESIXsltWriter extends ESIXmlWriter {
    private final ByteArrayOutputStream buf;
    private final OutputStream out;
    private final ESITemplate template;

    ESIXsltWriter(ESIWriterDescriptor desc, OutputStream out, ESITemplate template) throws XMLStreamException {
        // The buffer is created here so the same instance can be both passed to super and kept in
        // a field.
        this(desc, out, template, new ByteArrayOutputStream());
    }

    private ESIXsltWriter(ESIWriterDescriptor desc, OutputStream out, ESITemplate template, ByteArrayOutputStream buf) throws XMLStreamException {
        super(desc, buf);
        this.buf = buf;
        this.out = out;
        this.template = template;
    }

    @Override
    protected void closeRoot(boolean array) throws XMLStreamException {
        super.closeRoot(array);
        // Without this flush, events still held in the StAX writer would be missing from the bytes
        // handed to the transform.
        xmlFlush();
        try {
            Transformer t = template.getTemplates().newTransformer();
            // A fresh Transformer is made per document, and its output encoding is forced to the
            // descriptor's charset whatever the template's xsl:output says.
            t.setOutputProperty(OutputKeys.ENCODING, desc.getEncoding().name());
            t.transform(new StreamSource(new ByteArrayInputStream(buf.toByteArray())), new StreamResult(out));
        } catch (TransformerException e) {
            // Transform failures are wrapped into XMLStreamException to fit closeRoot's signature,
            // keeping the template name in the message.
            throw new XMLStreamException("XSLT " + template.getName() + ": " + e.getMessage(), e);
        }
    }

    @Override
    protected void flushOut() throws Exception {
        // Flushes only the final stream, because the XML writer's own target is the buffer.
        out.flush();
    }
}
