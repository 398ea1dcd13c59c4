/*
 * Implements the platform file chooser on Android. pickImage, importFile and exportFile each store
 * their callback in a public field, plus the source file for export, and then post a task to the
 * UI thread. Because of this, only the latest request of each kind keeps a live callback.
 * convertToPng and readLimitedBytes both read a content Uri through the launcher's content
 * resolver. The first turns an image into an upright PNG no larger than 800 px per side, and the
 * second stops reading at 128 KiB.
 */
package app.editor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import com.badlogic.gdx.files.FileHandle;
import ru.nortarex.david.cgs.AndroidLauncher;
import ru.nortarex.david.cgs.platform.ImageSniff;
import ru.nortarex.david.cgs.platform.PlatformFileChooser;

public final class AndroidFileChooser implements PlatformFileChooser {
    public final AndroidLauncher launcher;
    public PlatformFileChooser.FileChooserCallback fileChooserCallback;
    public PlatformFileChooser.ImportCallback importCallback;
    public PlatformFileChooser.ExportCallback exportCallback;
    public FileHandle exportSource;

    public AndroidFileChooser(AndroidLauncher launcher) {
        this.launcher = launcher;
    }

    // converts an android image uri to a png byte array scaled down to at most 800 px
    public byte[] convertToPng(Uri uri, byte[] header) throws IOException {
        // The first pass decodes bounds only, so only outWidth and outHeight are filled and no
        // pixels are allocated. That stream is then used up, so the full decode below opens the
        // Uri a second time.
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        try (InputStream boundsStream = this.launcher.getContentResolver().openInputStream(uri)) {
            if (boundsStream == null) return null;
            BitmapFactory.decodeStream(boundsStream, null, boundsOptions);
        }

        // Zero or negative bounds mean the content did not decode as an image, so the method
        // returns null before allocating anything.
        if (boundsOptions.outWidth <= 0 || boundsOptions.outHeight <= 0) return null;
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = 1;

        // Doubles the sample size while one more halving would still leave the long side at 800 or
        // more. For 4000x3000 the loop tests 2000 (sample becomes 2), then 1000 (sample becomes
        // 4), then 500, which is under 800, so it stops and the decode comes out near 1000x750.
        while (Math.max(boundsOptions.outWidth, boundsOptions.outHeight) / (decodeOptions.inSampleSize * 2) >= 800)
            decodeOptions.inSampleSize *= 2;

        Bitmap bitmap;
        try (InputStream imageStream = this.launcher.getContentResolver().openInputStream(uri)) {
            if (imageStream == null) return null;
            bitmap = BitmapFactory.decodeStream(imageStream, null, decodeOptions);
        }

        if (bitmap == null) return null;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Sampling only gets close to the limit, so an exact scale follows. For 1000x750 the scale
        // is min(0.8, 1.07) = 0.8, giving 800x600, and the larger intermediate bitmap is recycled.
        if (width > 800 || height > 800) {
            float scale = Math.min(800.0F / width, 800.0F / height);
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(height * scale), true);
            bitmap.recycle();
            bitmap = scaled;
        }

        // bake the EXIF orientation read from the raw header bytes into the pixels
        int orientation = ImageSniff.jpegOrientation(header);
        Matrix matrix = new Matrix();
        // Orientation codes other than 2 to 8 set the matrix to null and leave the pixels as they
        // are. The cases with a 90-degree turn swap width and height, which is harmless because
        // the size limit was already applied.
        switch (orientation) {
            case 2 -> matrix.setScale(-1.0F, 1.0F);
            case 3 -> matrix.setRotate(180.0F);
            case 4 -> {
                matrix.setRotate(180.0F);
                matrix.postScale(-1.0F, 1.0F);
            }
            case 5 -> {
                matrix.setRotate(90.0F);
                matrix.postScale(-1.0F, 1.0F);
            }
            case 6 -> matrix.setRotate(90.0F);
            case 7 -> {
                matrix.setRotate(-90.0F);
                matrix.postScale(-1.0F, 1.0F);
            }
            case 8 -> matrix.setRotate(-90.0F);
            default -> matrix = null;
        }
        if (matrix != null) {
            Bitmap transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap may return the source bitmap itself, so the source is recycled only
            // when a separate bitmap came back.
            if (transformed != bitmap) bitmap.recycle();
            bitmap = transformed;
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        // The bitmap is recycled right after compression, so the PNG byte array is the only thing
        // that survives the call.
        bitmap.recycle();
        return output.toByteArray();
    }

    // reads at most the first 128 KiB of the uri's content
    public byte[] readLimitedBytes(Uri uri) throws IOException {
        byte[] result = null;
        try (InputStream input = this.launcher.getContentResolver().openInputStream(uri)) {
            if (input == null) return null;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];

            int read;
            // Each read asks for no more than the bytes still allowed, so the total can never pass
            // 131072 even when a chunk comes back short. Empty content gives an empty array, and a
            // null stream gives null.
            while (output.size() < 131072 && (read = input.read(buffer, 0, Math.min(buffer.length, 131072 - output.size()))) != -1)
                output.write(buffer, 0, read);

            result = output.toByteArray();
        }

        return result;
    }

    @Override
    public void pickImage(FileChooserCallback callback) {
        // The callback is kept in a field rather than handed to the task, so a second pickImage
        // before the first completes replaces it.
        this.fileChooserCallback = callback;
        this.launcher.runOnUiThread(new FileChooserTask(this, 4));
    }

    @Override
    public void importFile(String type, ImportCallback callback) {
        this.importCallback = callback;
        this.launcher.runOnUiThread(new FileOpenTask(this, type, 1));
    }

    @Override
    public void exportFile(FileHandle source, String name, String type, ExportCallback callback) {
        this.exportCallback = callback;
        // Both the source and the callback are overwritten on every call, so overlapping exports
        // share the latest pair.
        this.exportSource = source;
        this.launcher.runOnUiThread(new ActionRunnable(this, type, name, 0));
    }

    @Override
    public void openScenariosFolder() {
        this.launcher.runOnUiThread(new FileChooserTask(this, 3));
    }
}
