/*
 * Stands for the SQL NULL of a type: it is null and empty, has no Java value and an empty text
 * form, and ESIValue.equals treats any two NULLs as equal.
 */
package vn.zenderix.DBTools;

/**
 * The NULL value of a type.
 */
public class ESIValueNULL extends ESIValue {
    private static final long serialVersionUID = 1L;

    public ESIValueNULL(String type) {
        super(type, false);
    }

    @Override
    public boolean isNull() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public String toString() {
        return "";
    }
}
