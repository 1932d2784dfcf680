package vn.zenderix.DBTools.Readers;

import java.util.Map;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIVSetReader;
import vn.zenderix.DBTools.ESIValueParse;

/**
 * Reads one JSON object from a stream: its values by name or JSON path.
 */
public class ESIVSetJsonStreamSource extends ESIVSetReader {

    public static ESIVSetJsonStreamSource newInstance(Map<String, ? extends ESIValueParse> parsers) throws ESIException {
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

    @Override
    public ESIVSet getValueSet(Object source, Map<String, ESIException> parseExceptions) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }
}
