package vn.zenderix.DBTools.Writers;

import java.io.OutputStream;
import java.nio.charset.Charset;

import vn.zenderix.DBTools.ESIException;

/**
 * The configuration of a writer: its type (JSON, XML, CSV or XSLT), content type, encoding and
 * config params; it makes a new writer for each output.
 */
public class ESIWriterDescriptor {

    public String getDescriptorType() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getContentType() {
        throw new UnsupportedOperationException("TODO");
    }

    public Charset getEncoding() {
        throw new UnsupportedOperationException("TODO");
    }

    public void setConfigParam(String name, Object value) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    public ESIWriter newWriter(OutputStream out) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }
}
