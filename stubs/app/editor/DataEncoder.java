/*
 * Stand-in (outside code): the analytics transport's data encoder, which only carries its JSON
 * configuration (a json.JsonEncoderConfig) for CctUploader.
 */
package app.editor;

public class DataEncoder {
    public final Object config;

    public DataEncoder(Object config) {
        this.config = config;
    }
}
