package vn.zenderix.DBTools;

/**
 * How ESIWriter.writeResultSet writes the values of a type: a format, such as "base64" or "hex" for
 * blobs, "text" for clobs, or a date pattern for dates and times.
 */
public class ESIValueOutput {
    private final String type;
    private final String format;

    public ESIValueOutput(String type, String format) {
        this.type = type;
        this.format = format;
    }

    public String getType() {
        return type;
    }

    public String getFormat() {
        return format;
    }
}
