/*
 * Adapter whose role depends on kind and owner. upload sends one gzip-compressed JSON batch by
 * POST and turns the reply into an UploadBackend.Response. execute runs one of several background
 * jobs, and setTiltWanted updates the launcher. owner must have the type that the called method
 * casts to, or a ClassCastException follows.
 */
package app.editor;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import encoding.EncodingException;
import json.JsonEncoderConfig;
import json.JsonEncodingContext;
import app.editor.LogUtil;
import model.EventContext;
import payload.BatchRequest;
import payload.UploadResponse;
import ru.nortarex.david.cgs.AndroidLauncher;
import ru.nortarex.david.cgs.platform.PlatformTiltService;
import storage.EventDatabase;
import tasks.TaskQueue;
import transport.UploadBackend;
import storage.EventStore;

/**
 * Shared implementation for adapter-style callbacks that only differ by owner and operation.
 */
public final class CctUploader implements PlatformTiltService, TaskQueue.Task {

    /**
     * Selects the branch in execute; upload and setTiltWanted ignore it.
     */
    public final int kind;

    public final Object owner;

    public CctUploader(int kind, Object owner) {
        this.kind  = kind;
        this.owner = owner;
    }

    /**
     * request must be an UploadBackend.Request, and owner is the UploadBackend that supplies the
     * read timeout and encoder. Connect and encoding failures become 500 and 400 responses, while
     * an IOException thrown later, such as from getResponseCode, propagates to the caller.
     */
    public UploadBackend.Response upload(Object request) throws IOException {
        UploadBackend.Request uploadRequest = (UploadBackend.Request) request;
        UploadBackend backend = (UploadBackend) owner;
        URL url = uploadRequest.url;
        String tag = LogUtil.tag("CctTransportBackend");
        if (Log.isLoggable(tag, 4)) {
            Log.i(tag, String.format("Making request to: %s", url));
        }
        HttpURLConnection connection = (HttpURLConnection) uploadRequest.url.openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(backend.readTimeout);
        connection.setDoOutput(true);
        // Automatic following is switched off so that 3xx codes reach the redirect branch below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("User-Agent", "datatransport/3.1.8 android/");
        connection.setRequestProperty("Content-Encoding", "gzip");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        String apiKey = uploadRequest.apiKey;
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey);
        }

        // Closing these streams writes the gzip trailer and completes the request body before the
        // response code is read.
        try (OutputStream outputStream = connection.getOutputStream();
             OutputStream gzipStream = new GZIPOutputStream(outputStream)) {
            DataEncoder encoder = backend.encoder;
            BatchRequest body = uploadRequest.body;
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(gzipStream));
            JsonEncoderConfig config = (JsonEncoderConfig) encoder.config;
            JsonEncodingContext context = new JsonEncodingContext(writer, config.objectEncoders,
                    config.valueEncoders, config.fallbackEncoder, config.ignoreNullValues);
            context.encode(body);
            context.finish();
            // The BufferedWriter itself is never closed, so this flush pushes the buffered JSON
            // into the gzip stream before it closes; without it the body would be cut short.
            context.jsonWriter.flush();
        } catch (ConnectException | UnknownHostException e) {
            LogUtil.error("CctTransportBackend", "Couldn't open connection, returning with 500", e);
            return new UploadBackend.Response(500, null, 0L);
        } catch (EncodingException | IOException e) {
            LogUtil.error("CctTransportBackend", "Couldn't encode request, returning with 400", e);
            return new UploadBackend.Response(400, null, 0L);
        }

        int responseCode = connection.getResponseCode();
        String statusTag = LogUtil.tag("CctTransportBackend");
        if (Log.isLoggable(statusTag, 4)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode));
        }
        LogUtil.debug(connection.getHeaderField("Content-Type"), "CctTransportBackend", "Content-Type: %s");
        LogUtil.debug(connection.getHeaderField("Content-Encoding"), "CctTransportBackend",
                "Content-Encoding: %s");
        // Redirects are handed back to the caller instead of being followed.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            String location = connection.getHeaderField("Location");
            return new UploadBackend.Response(responseCode, new URL(location), 0L);
        }
        // Any other code, including 4xx and 5xx, returns with no redirect URL and zero wait.
        if (responseCode != 200) {
            return new UploadBackend.Response(responseCode, null, 0L);
        }
        // The reply is decompressed only when the server labels it gzip, and its parsed waitMillis
        // is returned with the 200 code.
        try (InputStream inputStream = connection.getInputStream();
             InputStream stream = "gzip".equals(connection.getHeaderField("Content-Encoding"))
                     ? new GZIPInputStream(inputStream) : inputStream) {
            long waitMillis = UploadResponse.parse(new BufferedReader(new InputStreamReader(stream))).waitMillis;
            return new UploadBackend.Response(responseCode, null, waitMillis);
        }
    }

    @Override
    public Object execute() {
        // Kind 4 cleans up an EventDatabase, 5 lists its contexts and 6 resets its client
        // metrics; every other kind reschedules each stored EventContext with argument 1. Only 4
        // and 5 can return non-null.
        switch (kind) {
            case 4: return ((EventDatabase) owner).cleanUp();
            case 6:
                
                ((EventDatabase) owner).metrics.reset();
                return null;
            case 5: return ((EventDatabase) owner).loadContexts();
            default:
                EventStore store = (EventStore) owner;
                for (EventContext evt : store.source.loadContexts())
                    store.scheduler.schedule(evt, 1);
                return null;
        }
    }

    @Override
    public void setTiltWanted(boolean wanted) {
        AndroidLauncher activity = (AndroidLauncher) owner;
        // The flag is set before MainThreadTask kind 1 is queued on the UI thread, so it is
        // already in place when that task runs.
        activity.tiltWanted = wanted;
        activity.runOnUiThread(new MainThreadTask(1, activity));
    }
}
