package vn.zenderix.DBTools.Writers;

import java.io.File;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;

/**
 * Builds writer descriptors from writer elements.
 */
public final class ESIWriterFactory {
    private ESIWriterFactory() {
    }

    /** @param baseDir the directory that relative template paths are resolved against */
    public static ESIWriterDescriptor buildWriterDescriptor(File baseDir, Element writerElm) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }
}
