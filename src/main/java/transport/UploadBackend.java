/*
 * The bundled event transport's upload backend: where batches go and how they are encoded. The
 * endpoint is a setting, the system property cgs.transport.endpoint, and by default the collector
 * on this machine. CctUploader sends a Request and turns the HTTP reply into a Response.
 */
package transport;

import java.net.MalformedURLException;
import java.net.URL;

import app.editor.DataEncoder;
import payload.BatchRequest;

public final class UploadBackend {
    public static final String ENDPOINT_SETTING = "cgs.transport.endpoint";

    public final DataEncoder encoder;
    public final int readTimeout;
    public final URL endpoint;

    public UploadBackend(DataEncoder encoder, int readTimeout) throws MalformedURLException {
        this.encoder = encoder;
        this.readTimeout = readTimeout;
        this.endpoint = new URL(System.getProperty(ENDPOINT_SETTING, "http://localhost:8765/log/batch"));
    }

    /** One upload: the batch, where it goes and the key the collector may ask for. */
    public static final class Request {
        public final URL url;
        public final BatchRequest body;
        public final String apiKey;

        public Request(URL url, BatchRequest body, String apiKey) {
            this.url = url;
            this.body = body;
            this.apiKey = apiKey;
        }
    }

    /** The HTTP status, a redirect target for 301/302/307, and the wait the collector asked for. */
    public static final class Response {
        public final int code;
        public final URL redirect;
        public final long nextRequestMillis;

        public Response(int code, URL redirect, long nextRequestMillis) {
            this.code = code;
            this.redirect = redirect;
            this.nextRequestMillis = nextRequestMillis;
        }
    }
}
