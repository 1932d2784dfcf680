package vn.zenderix.DBTools;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * An array of values of one type, built item by item.
 */
public class ESIValueArray extends ESIValue {
    private static final long serialVersionUID = 1L;

    private final List<ESIValue> items = new ArrayList<>();

    public ESIValueArray(String elementType) {
        super(elementType, true);
    }

    public void addArrayValue(ESIValue v) {
        throw new UnsupportedOperationException("TODO");
    }

    public void addArrayValue(String v) throws ESIException {
        throw new UnsupportedOperationException("TODO");
    }

    public ESIValue toValue() {
        return this;
    }

    @Override
    public boolean isEmpty() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public int arraySize() {
        return items.size();
    }

    @Override
    public ESIValue getArrayItem(int index) {
        return items.get(index);
    }

    @Override
    public Object getArrayValue() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public boolean isTrue() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public Integer getInt() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public long getLong() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public BigDecimal getDecimal() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public Object getValue() {
        throw new UnsupportedOperationException("TODO");
    }
}
