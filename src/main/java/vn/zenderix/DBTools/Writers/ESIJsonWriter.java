package vn.zenderix.DBTools.Writers;

import java.io.OutputStream;

import javax.json.Json;
import javax.json.stream.JsonGenerator;
import javax.json.stream.JsonGeneratorFactory;

import vn.zenderix.DBTools.ESIValue;

/**
 * JSON: the document is an object (or an array with singleRootResult), sets are objects, arrays and
 * result sets are arrays of values and row objects; values keep their JSON kinds.
 */
class ESIJsonWriter extends ESIWriterBase {
    private static final JsonGeneratorFactory FACTORY = Json.createGeneratorFactory(null);
    private final JsonGenerator gen;

    ESIJsonWriter(ESIWriterDescriptor desc, OutputStream out) {
        super(desc);
        gen = FACTORY.createGenerator(out, desc.getEncoding());
    }

    @Override
    protected void openRoot(String name, boolean array) {
        if (array) gen.writeStartArray();
        else gen.writeStartObject();
    }

    @Override
    protected void closeRoot(boolean array) {
        gen.writeEnd();
    }

    /** the generator, after the key when the item is named */
    private JsonGenerator at(String name) {
        return name == null ? gen : gen.writeKey(name);
    }

    @Override
    protected void openSet(String name) {
        at(name).writeStartObject();
    }

    @Override
    protected void closeSet() {
        gen.writeEnd();
    }

    @Override
    protected void openArray(String name) {
        at(name).writeStartArray();
    }

    @Override
    protected void closeArray() {
        gen.writeEnd();
    }

    @Override
    protected void value(String name, ESIValue v, String format) {
        if (v == null || v.isNull()) {
            at(name).writeNull();
        } else if (format == null && v.isArray()) {
            openArray(name);
            for (int i = 0; i < v.arraySize(); i++) value(null, v.getArrayItem(i), null);
            closeArray();
        } else if (format == null && v.isType("boolean")) {
            at(name).write(v.isTrue());
        } else if (format == null && v.isNumber()) {
            at(name).write(v.getDecimal());
        } else {
            at(name).write(text(v, format));
        }
    }

    @Override
    protected void flushOut() {
        gen.flush();
    }
}
