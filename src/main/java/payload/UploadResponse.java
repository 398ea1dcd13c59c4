/*
 * The collector's reply to an upload: how long the client should wait before the next upload,
 * read from the nextRequestWaitMillis field of the JSON body.
 */
package payload;

import java.io.BufferedReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class UploadResponse {
    public final long waitMillis;

    public UploadResponse(long waitMillis) {
        this.waitMillis = waitMillis;
    }

    public static UploadResponse parse(BufferedReader reader) throws IOException {
        StringBuilder body = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            body.append(line);
        }
        try {
            // The field is a JSON string holding a number, or a number; a body without it means 0.
            return new UploadResponse(body.length() == 0 ? 0L : new JSONObject(body.toString()).optLong("nextRequestWaitMillis", 0L));
        } catch (JSONException e) {
            throw new IOException("bad upload response", e);
        }
    }
}
