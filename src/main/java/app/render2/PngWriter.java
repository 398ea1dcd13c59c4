/*
 * Saves a Pixmap as a PNG file. writePng streams it through an ImageWriter.Encoder and wraps I/O
 * failures in AppException, while tryWritePng turns any failure into a warning and a false return.
 */
package app.render2;

import com.badlogic.gdx.graphics.Pixmap;
import graphics.ImageWriter;

import app.core.AppException;
import app.core.Budget;
import app.core.Closeables;

import com.badlogic.gdx.files.FileHandle;

import java.io.OutputStream;
import java.io.IOException;

public final class PngWriter {

	public static void writePng(FileHandle file, Pixmap pixmap) {
		ImageWriter.Encoder encoder = new ImageWriter.Encoder(256 * 1024);
		try {
			encoder.includeAlpha = false;
			encoder.deflater.setLevel(-1);
			OutputStream output = file.write(false);
			try {
				encoder.write(output, pixmap);
			} finally {
				// The file stream is closed even if encoding throws, and the encoder is disposed
				// afterwards in the outer finally.
				Closeables.closeQuietly(output);
			}
		} catch (IOException ex) {
			throw new AppException("Error writing PNG: " + file, (Throwable) ex);
		} finally {
			encoder.dispose();
		}
	}

	/** Writes {@code pixmap} as PNG, logging and swallowing any failure. Returns true on success. */
	public static boolean tryWritePng(FileHandle file, Pixmap pixmap, String what) {
		try {
			writePng(file, pixmap);
			return true;
		} catch (Throwable ex) {
			Budget.platformConfig.log("PngWriter", "Failed to write " + what + " (" + file + "): " + ex);
			return false;
		}
	}
}
