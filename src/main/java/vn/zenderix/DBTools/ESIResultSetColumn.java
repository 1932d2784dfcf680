package vn.zenderix.DBTools;

/**
 * A column chosen for output by ESIWriter.writeResultSet: the result-set column name, the name it is
 * written under, and an optional output format.
 */
public class ESIResultSetColumn {
    private final String name;
    private final String outputName;
    private final String format;

    public ESIResultSetColumn(String name, String outputName, String format) {
        this.name = name;
        this.outputName = outputName == null || outputName.isEmpty() ? name : outputName;
        this.format = format;
    }

    public String getName() {
        return name;
    }

    public String getOutputName() {
        return outputName;
    }

    public String getFormat() {
        return format;
    }

    @Override
    public String toString() {
        return name + (outputName.equals(name) ? "" : " as " + outputName) + (format == null ? "" : " (" + format + ")");
    }
}
