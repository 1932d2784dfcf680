package vn.zenderix.DBTools.Readers;

import java.util.Map;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIVSetReader;
import vn.zenderix.DBTools.ESIValueParse;

/**
 * Reads value sets from an XML stream or text: values by element name or path. With "wrapped-key",
 * each repeated element of that name is one record.
 */
public class ESIVSetXmlStreamSource extends ESIVSetReader {

    public static ESIVSetXmlStreamSource newInstance(Map<String, ? extends ESIValueParse> parsers) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    protected ESIValueParse newSource(String name, Element elm) throws ESIException {
        return new ESIValueParse(elm);
    }

    @Override
    public String getSourceType() {
        throw new UnsupportedOperationException("TODO");
    }

    /** @param source an InputStream, or an XML text that is read from its start at the first call */
    @Override
    public ESIVSet getValueSet(Object source, Map<String, ESIException> parseExceptions) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }
}
