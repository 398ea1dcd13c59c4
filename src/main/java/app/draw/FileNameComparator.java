/*
 * Raw comparator ordering storage FileHandle objects by file name, ignoring case; other argument
 * types throw ClassCastException.
 */
package app.draw;

import java.util.Comparator;

import com.badlogic.gdx.files.FileHandle;

public final class FileNameComparator implements Comparator{
	@Override
	public final int compare(Object o0,Object o1){
		final FileHandle f0=(FileHandle)o0;
		final FileHandle f1=(FileHandle)o1;
		return f0.file().getName().compareToIgnoreCase(f1.file().getName());
	}
}
