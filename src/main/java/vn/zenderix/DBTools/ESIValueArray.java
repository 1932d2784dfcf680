package vn.zenderix.DBTools;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * An array of values of one type, built item by item. getType() is the type of the items;
 * the text form is the items' text forms joined by ",".
 */
public class ESIValueArray extends ESIValue {
    private static final long serialVersionUID = 1L;

    private final List<ESIValue> items = new ArrayList<>();

    public ESIValueArray(String elementType) {
        super(elementType, true);
    }

    /** a Java null item is added as the NULL of the array's type */
    public void addArrayValue(ESIValue v) {
        items.add(v != null ? v : buildNULLValue(type));
    }

    /** parses the text to the array's type; a null text is added as NULL */
    public void addArrayValue(String v) throws ESIException {
        addArrayValue(buildValue(type, v));
    }

    public ESIValue toValue() {
        return this;
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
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
        return items.stream().map(ESIValue::getValue).toArray();
    }

    @Override
    public Object getValue() {
        return getArrayValue();
    }

    @Override
    public String toString() {
        return items.stream().map(ESIValue::toString).collect(Collectors.joining(","));
    }
}
