/*
 * Stand-in (outside code): AndroidX's FileProvider, which Maven Central does not serve. Only
 * getUriForFile is called; it names the file as a content URI under the given authority, in the
 * root-path form (content://authority/root/absolute/path).
 */
package androidx.core.content;

import android.content.Context;
import android.net.Uri;
import java.io.File;

public class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        return new Uri.Builder().scheme("content").authority(authority)
                .appendPath("root").appendEncodedPath(Uri.encode(file.getAbsolutePath(), "/").substring(1))
                .build();
    }
}
