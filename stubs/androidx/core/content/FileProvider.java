/*
 * Stand-in for AndroidX's FileProvider (AndroidX is not on Maven Central): getUriForFile gives a
 * content Uri under the authority, with the file's absolute path as the Uri path.
 */
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        return new Uri.Builder().scheme("content").authority(authority).path(file.getAbsolutePath()).build();
    }
}
