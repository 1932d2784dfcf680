package vn.zenderix.DBTools;

import org.w3c.dom.Element;

/**
 * Parses text to a typed value with its options: trim, to lower or upper case, empty is null,
 * ignore empty, and a parse format for dates and numbers.
 */
public class ESIValueParse extends ESIBaseType {
    private static final long serialVersionUID = 1L;

    private boolean emptyIsNull;
    private boolean ignoreEmpty;
    private boolean toLower;
    private boolean toUpper;
    private boolean trimSpace;
    private String parseFormat;

    public ESIValueParse(String type, boolean isArray) {
        super(type, isArray);
    }

    /** @param typeAttr a type attribute, "int" or "int[]" */
    public ESIValueParse(String typeAttr) throws ESIException {
        super(null, false);
        throw new UnsupportedOperationException("TODO");
    }

    /** reads the type and the options from the attributes of a param element */
    public ESIValueParse(Element elm) throws ESIException {
        super(null, false);
        throw new UnsupportedOperationException("TODO");
    }

    /** @return the value, null when the text is ignored (ignore empty) */
    public ESIValue parseValue(String text) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    /** @return the array value (or the first value for a scalar type), null when ignored */
    public ESIValue parseValue(String... texts) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isEmptyIsNull() {
        return emptyIsNull;
    }

    public void setEmptyIsNull(boolean emptyIsNull) {
        this.emptyIsNull = emptyIsNull;
    }

    public boolean isIgnoreEmpty() {
        return ignoreEmpty;
    }

    public void setIgnoreEmpty(boolean ignoreEmpty) {
        this.ignoreEmpty = ignoreEmpty;
    }

    public boolean isToLower() {
        return toLower;
    }

    public void setToLower(boolean toLower) {
        this.toLower = toLower;
    }

    public boolean isToUpper() {
        return toUpper;
    }

    public void setToUpper(boolean toUpper) {
        this.toUpper = toUpper;
    }

    public boolean isTrimSpace() {
        return trimSpace;
    }

    public void setTrimSpace(boolean trimSpace) {
        this.trimSpace = trimSpace;
    }

    public String getParseFormat() {
        return parseFormat;
    }

    public void setParseFormat(String parseFormat) {
        this.parseFormat = parseFormat;
    }
}
