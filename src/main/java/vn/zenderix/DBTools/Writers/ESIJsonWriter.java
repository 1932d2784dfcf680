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

    @Override
    protected void openSet(String name) {
        if (name == null) gen.writeStartObject();
        else gen.writeStartObject(name);
    }

    @Override
    protected void closeSet() {
        gen.writeEnd();
    }

    @Override
    protected void openArray(String name) {
        if (name == null) gen.writeStartArray();
        else gen.writeStartArray(name);
    }

    @Override
    protected void closeArray() {
        gen.writeEnd();
    }

    @Override
    protected void value(String name, ESIValue v, String format) {
        if (v == null || v.isNull()) {
            if (name == null) gen.writeNull();
            else gen.writeNull(name);
        } else if (format == null && v.isArray()) {
            openArray(name);
            for (int i = 0; i < v.arraySize(); i++) value(null, v.getArrayItem(i), null);
            gen.writeEnd();
        } else if (format == null && v.isType("boolean")) {
            if (name == null) gen.write(v.isTrue());
            else gen.write(name, v.isTrue());
        } else if (format == null && v.isNumber()) {
            if (name == null) gen.write(v.getDecimal());
            else gen.write(name, v.getDecimal());
        } else if (name == null) {
            gen.write(text(v, format));
        } else {
            gen.write(name, text(v, format));
        }
    }

    @Override
    protected void flushOut() {
        gen.flush();
    }
}
