/*
 * Turns a bitmap into a bit-packed mask and shrinks a mask with a square window. Pixel (x,y) is
 * index i=y*w+x, stored in word i>>>6 at bit i&63. No state is kept between calls.
 */
package app.cyrito;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Format;


import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** Bitmap-to-mask helpers: turning a loaded {@link Pixmap} into a bit mask, and eroding that
	mask. Stateless; the masks are bit-packed arrays of {@code long}s, one bit per pixel in row order. */
public final class PixelMasks
{
	/** Erode one mask into another: a cell is set in {@code dst} when every cell in its
	 *  (2·radius+1)² window, clipped to the map, is set in {@code src}.  {@code tmp} receives the
	 *  result of the horizontal pass; both {@code dst} and {@code tmp} are cleared first. */
	public static void dilateMask(final long[] src, final long[] dst, final long[] tmp,
			final int w, final int h, final int radius)
	{
		// One scratch array serves both the row pass and the column pass, so it is sized to the
		// larger dimension.
		final int maxDim = Math.max(w, h);
		final int[] rowRun = new int[maxDim];
		// separable window: horizontal into tmp, then vertical into dst
		Arrays.fill(tmp,0L);
		Arrays.fill(dst,0L);
		// horizontal pass: for each row, run lengths of set bits → mark cell if window all set
		for(int y=0; y<h; y++)
		{
			final int base = y*w;
			// run of consecutive set bits ending at x
			{
				int run = 0;
				for(int x=0; x<w; x++)
				{
					// rowRun[x] is the number of consecutive set cells ending at x; a clear cell
					// resets it to 0.
					int i=base+x; if((src[i>>>6] & (1L<<(i&63)))!=0L) run++; else run = 0; rowRun[x]=run;
				}
			}
			for(int x=0; x<w; x++)
			{
				// The window is clipped at the edges. Example: radius 1, w=5, x=0 gives xa=0 and
				// xb=1, so the cell is kept only if rowRun[1]>=2, that is, if cells 0 and 1 are
				// both set.
				int xa = x-radius; if(xa<0)xa=0; int xb = x+radius; if(xb>=w)xb=w-1;
				// window all set ⟺ run ending at xb ≥ window length
				if(rowRun[xb] >= xb-xa+1) { int i=base+x; tmp[i>>>6] |= (1L<<(i&63)); }
			}
		}
		// vertical pass: same idea over columns of tmp
		for(int x=0; x<w; x++)
		{
			{
				int run = 0;
				for(int y=0; y<h; y++)
				{
					int i=y*w+x; if((tmp[i>>>6] & (1L<<(i&63)))!=0L) run++; else run = 0; rowRun[y]=run;
				}
			}
			for(int y=0; y<h; y++)
			{
				// Same test down the column, applied to the row-pass result held in tmp.
				int ya = y-radius; if(ya<0)ya=0; int yb = y+radius; if(yb>=h)yb=h-1;
				if(rowRun[yb] >= yb-ya+1) { int i=y*w+x; dst[i>>>6] |= (1L<<(i&63)); }
			}
		}
	}
	// bitmap to bit mask: a pixel is set when its R+G+B sum is over 400; null for an empty bitmap
	public static long[] toBitMask(final Pixmap bitmap)
	{
		final Pixmap pm = bitmap;
		final int w = pm.getWidth(), h = pm.getHeight();
		// Mask length is the pixel count rounded up to whole longs: 10×7 is 70 bits, and
		// (70+63)>>>6 gives 2 longs.
		if(w<=0 || h<=0)  return null;
		// one bit per pixel, rounded up to whole longs
		final long[] mask = new long[(int)((long)w*h +63L>>>6)];
		// bytes per pixel of the formats read directly from the buffer, 0 for all others
		final int step;
		final Format format = bitmap.getFormat();
		if(format==Format.RGBA8888)  step = 4;  else
		if(format==Format.RGB888)  step = 3;  else
		if(format==Format.LuminanceAlpha)  step = 2;  else
		if(format==Format.Alpha)  step = 1;  else  step = 0;
		if(step==0) // other formats are read pixel by pixel
		{
			for(int y=0;y<h;y++)  for(int x=0;x<w;x++)
			{
				// The test is strictly over 400: (200,200,1) sums to 401 and is set, while
				// (200,200,0) sums to 400 and is not.
				final int n = pm.getPixel(x,y); // RGBA8888, red in the top byte
				if(((n>>>24&0xFF) + (n>>>16&0xFF) + (n>>>8&0xFF)) > 400)
				{
					final int i = y*w+x;
					mask[i>>>6] |= 1L<<(i&63);
				}
			}
			return mask;
		}
		// otherwise read the raw bytes row by row; a duplicate keeps the bitmap's buffer position untouched
		final ByteBuffer px = bitmap.getPixels().duplicate();
		// Row y is read from byte offset y*w*step, so rows are taken to lie back to back with no
		// padding.
		final byte[] row = new byte[w*step]; // one row of pixels
		for(int y=0;y<h;y++)
		{
			((Buffer)px).position(y*w*step); // start of row y
			px.get(row,0,w*step);
			// RGB sum; luminance counts three times; alpha-only pixels are always set
			for(int x=0;x<w;x++)  if((step>=3?(row[x*step]&0xFF)+(row[x*step+1]&0xFF)+(row[x*step+2]&0xFF):step==2?(row[x*step]&0xFF)*3:765)>400)
			{
				// Luminance counts three times: 134 gives 402 and is set, 133 gives 399 and is
				// not. Alpha-only pixels count as 765, so every one is set.
				final int i = y*w+x;
				mask[i>>>6] |= 1L<<(i&63);
			}
		}
		return mask;
	}
}
