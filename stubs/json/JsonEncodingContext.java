/*
 * Stand-in (outside code): writes one object as JSON for the analytics transport. Numbers,
 * booleans, strings, maps, collections and arrays are written as such; any other object is
 * written as a JSON object of its public instance fields. The encoder maps are kept for the
 * caller's configuration and not consulted.
 */
package json;

import android.util.JsonWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

public final class JsonEncodingContext {
    public final JsonWriter jsonWriter;
    public final Map<Class<?>, Object> objectEncoders;
    public final Map<Class<?>, Object> valueEncoders;
    public final Object fallbackEncoder;
    public final boolean ignoreNullValues;

    public JsonEncodingContext(Writer writer, Map<Class<?>, Object> objectEncoders, Map<Class<?>, Object> valueEncoders,
            Object fallbackEncoder, boolean ignoreNullValues) {
        this.jsonWriter = new JsonWriter(writer);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }

    public JsonEncodingContext encode(Object value) throws IOException {
        if (value == null) {
            jsonWriter.nullValue();
        } else if (value instanceof Number) {
            jsonWriter.value((Number) value);
        } else if (value instanceof Boolean) {
            jsonWriter.value((Boolean) value);
        } else if (value instanceof CharSequence || value instanceof Enum || value instanceof Character) {
            jsonWriter.value(value.toString());
        } else if (value instanceof Map) {
            jsonWriter.beginObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (e.getValue() == null && ignoreNullValues) continue;
                jsonWriter.name(String.valueOf(e.getKey()));
                encode(e.getValue());
            }
            jsonWriter.endObject();
        } else if (value instanceof Iterable) {
            jsonWriter.beginArray();
            for (Object o : (Iterable<?>) value) encode(o);
            jsonWriter.endArray();
        } else if (value.getClass().isArray()) {
            jsonWriter.beginArray();
            for (int i = 0, n = Array.getLength(value); i < n; i++) encode(Array.get(value, i));
            jsonWriter.endArray();
        } else {
            jsonWriter.beginObject();
            for (Field f : value.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                Object v;
                try {
                    v = f.get(value);
                } catch (IllegalAccessException e) {
                    continue;
                }
                if (v == null && ignoreNullValues) continue;
                jsonWriter.name(f.getName());
                encode(v);
            }
            jsonWriter.endObject();
        }
        return this;
    }

    /** Flushes what was written. */
    public void finish() throws IOException {
        jsonWriter.flush();
    }
}
