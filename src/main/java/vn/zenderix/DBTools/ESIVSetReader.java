package vn.zenderix.DBTools;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Reads value sets from a source: each named value with its parser, in the order they were added.
 */
public abstract class ESIVSetReader {
    /** property: the key (JSON) or element name (XML) the values are wrapped in */
    public static final String PROP_WRAPPED_KEY = "wrapped-key";
    protected Map<String, ESIValueParse> nameSource = new LinkedHashMap<>();
    protected final Map<String, String> properties = new HashMap<>();

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    /** builds the parser of a named value from its definition element */
    protected ESIValueParse newSource(String name, Element elm) throws ESIException {
        return new ESIValueParse(elm);
    }

    public abstract String getSourceType();

    /** @return the next value set of the source, null at its end; parse errors go into parseExceptions by name */
    public abstract ESIVSet getValueSet(Object source, Map<String, ESIException> parseExceptions) throws ESIException;
}
