package vn.zenderix.JDBCApps;

import java.io.File;
import java.io.IOException;
import java.util.function.BiFunction;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmtDict;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;

/**
 * Reads an application definition file and builds its AppMainInstance.
 */
public class AppMainLoader {
    static final Logger log = Logger.getLogger(AppMainLoader.class.getName());

    public void setPropertyGetter(BiFunction<AppCustomMethodFactory.ConfigSpace, String, ESIValue> propertyGetter) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setResolveServletPath(boolean resolveServletPath) {
        throw new UnsupportedOperationException("TODO");
    }

    public AppMainInstance load(File xml) throws ParserConfigurationException, SAXException, IOException, ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    ESIStmtDict getDict() {
        throw new UnsupportedOperationException("TODO");
    }

    ESIWriterDescriptor getDefaultWriter() {
        throw new UnsupportedOperationException("TODO");
    }

    AppBlockPreparse loadAppPreExecBlock(Element elm) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    AppBlockMain loadAppExecBlock(Element elm) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    AppBlockWrite loadAppPostExecBlock(Element elm) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    AppBlockError loadAppErrorBlock(Element elm) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }
}
