/*
 * Stand-in (outside code): the configuration of the analytics transport's JSON data encoder, read
 * by CctUploader: the per-class encoders, a fallback and whether null values are skipped.
 */
package json;

import java.util.HashMap;
import java.util.Map;

public final class JsonEncoderConfig {
    public final Map<Class<?>, Object> objectEncoders = new HashMap<>();
    public final Map<Class<?>, Object> valueEncoders = new HashMap<>();
    public Object fallbackEncoder;
    public boolean ignoreNullValues;
}
