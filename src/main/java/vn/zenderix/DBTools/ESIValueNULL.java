package vn.zenderix.DBTools;

import java.math.BigDecimal;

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
    public boolean isTrue() {
        return false;
    }

    @Override
    public Integer getInt() {
        return null;
    }

    @Override
    public long getLong() {
        return 0;
    }

    @Override
    public BigDecimal getDecimal() {
        return null;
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
