/*
 * Saves the result of polygon extraction, a list of ColoredPolygon objects plus the PixelGrid they
 * were traced from, as a GZIP-compressed big-endian binary file, and loads it back. The header
 * holds a magic int, format version 7 and the MD5 hex of the map file, so isCacheValid can reject
 * a cache whose map changed. loadCache rejects one whose grid size differs from the size the map
 * would be extracted at. saveCache and loadCache must handle the same fields in the same order,
 * and a layout change needs the version updated in all three checks. Each save also writes PNG
 * previews of the ten largest colour regions.
 */
package app.editor;

import app.core.AppSupport;
import com.badlogic.gdx.graphics.Color;

import app.core.Budget;
import com.badlogic.gdx.graphics.Pixmap;
import app.render2.PngWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import com.badlogic.gdx.files.FileHandle;

public final class MapCache
{
  /**
   * Result of loadCache: the polygons in file order and the rebuilt pixel grid with its colour
   * index.
   */
  public static final class MapCacheData
  {
    public ArrayList polygons;
    public PolygonExtractor.PixelGrid grid;
  }

  /**
   * Reads only the header, never the body, and returns true when magic and version match and the
   * stored hash equals the current map hash; any read error, including a missing or non-GZIP file,
   * is logged and gives false.
   */
  public static boolean isCacheValid(FileHandle cacheFile, String mapFilePath)
  {
    try
    {
      String currentHash = computeMapHash(mapFilePath);
      InputStream raw = cacheFile.read();
      DataInputStream dis;
      try
      {
        dis = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw)));
      }
      catch (Exception ex)
      {
        raw.close();
        throw ex;
      }
      try
      {
        int magic = dis.readInt();
        if (magic != 0x43475331) return false;

        int version = dis.readInt();
        if (version != 7) return false;

        String storedHash = dis.readUTF();

        return storedHash.equals(currentHash);
      }
      finally
      {
        dis.close();
      }
    }
    catch (Exception e)
    {
      Budget.platformConfig.log("MapCache","Cache validation failed for " + cacheFile.path()+": "+e.getMessage());
      return false;
    }
  }
  
  /**
   * Streams the resolved map file through MD5 in 8 KB blocks and returns the 32-character
   * lowercase hex digest; on any failure it logs and returns the fixed string "unknown" instead of
   * throwing.
   */
  public static String computeMapHash(String mapFilePath)
  {
    try
    {
      FileHandle mapFile = ScenarioFileResolver.resolveFile(mapFilePath);
      MessageDigest md = MessageDigest.getInstance("MD5");
      InputStream in = mapFile.read();
      try
        {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
          {
          md.update(buffer, 0, read);
          }
        }
      finally
        {
        in.close();
        }
      
      byte[] digest = md.digest();
      StringBuilder hexString = new StringBuilder();
      for (byte b : digest)
      {
        // Masking with 0xff keeps negative bytes as two hex digits, so byte -1 gives "ff" rather
        // than a sign-extended value.
        hexString.append(String.format("%02x", b & 0xff));
      }
      return hexString.toString();
    }
    catch (Exception e)
    {
      AppSupport.platformConfig.log("MapCache","Failed to compute map hash: "+e.getMessage());
      return "unknown";
    }
  }

  /**
   * Renders the ten largest colour regions of the grid as PNGs into loading_shapes/ beside the map file,
   * for the loading screen.
   */
  public static void writeShapePreviews(PolygonExtractor.PixelGrid grid, String mapFilePath)
  {
    AppSupport.platformConfig.log("MapCache","Generating Top 10 country shapes for loading screen...");
    int pW = grid.width;
    int pH = grid.height;

    // 1. Find top 10 colors by pixel area
    Map<Integer, Integer> colorAreas = new HashMap<>();
    for (int y = 0; y < pH; y++)
    {
      for (int x = 0; x < pW; x++)
      {
        int cIdx = grid.grid[y][x];
        if (cIdx != -1)
        {
          // Counts pixels per colour index, skipping cells that hold -1.
          colorAreas.put(cIdx, (Integer) MapUtils.getIntegerOrZero(colorAreas, cIdx)+1);
        }
      }
    }

    ArrayList<Map.Entry<Integer, Integer>> sortedAreas = new ArrayList<>(colorAreas.entrySet());
    sortedAreas.sort(new Comparator<Map.Entry<Integer, Integer>>()
    {
      @Override
      public int compare(Map.Entry<Integer, Integer> o1, Map.Entry<Integer, Integer> o2)
      {
        // Largest area first, so shape_0 is the biggest region; List.sort is stable, so ties keep
        // HashMap iteration order.
        return Integer.compare(o2.getValue(), o1.getValue()); // Descending
      }
    });

    int topCount = Math.min(10, sortedAreas.size());
    int lastSlash = mapFilePath.lastIndexOf('/');
    // Keeps the trailing slash, so "maps/world.png" yields "maps/" and the folder
    // "maps/loading_shapes"; a bare file name gives just "loading_shapes".
    String folderPath = lastSlash != -1 ? mapFilePath.substring(0, lastSlash+1) : "";
    com.badlogic.gdx.backends.android.g_2 shapesDir = AppSupport.fileHandler.d(folderPath+"loading_shapes");
    if (shapesDir.exists()) shapesDir.deleteDirectory();
    shapesDir.mkdirs();

    // 2. Render each top shape to a PNG
    for (int i = 0; i < topCount; i++)
    {
      Map.Entry<Integer, Integer> entry = sortedAreas.get(i);
      int cIdx = entry.getKey();

      // Find bounding box
      int minX = pW;
      int minY = pH;
      int maxX = -1;
      int maxY = -1;

      for (int y = 0; y < pH; y++)
      {
        for (int x = 0; x < pW; x++)
        {
          if (grid.grid[y][x] == cIdx)
          {
            if (x < minX) minX = x;
            if (x > maxX) maxX = x;
            if (y < minY) minY = y;
            if (y > maxY) maxY = y;
          }
        }
      }

      int shapeW = maxX - minX + 1;
      int shapeH = maxY - minY + 1;
      if (shapeW <= 0 || shapeH <= 0) continue;

      Pixmap bmp = new Pixmap(shapeW, shapeH, Pixmap.Format.RGBA8888);
      Color col = grid.colorIndex.get(cIdx);
      int rgbaPixel = Color.rgba8888(col);

      for (int y = minY; y <= maxY; y++)
      {
        for (int x = minX; x <= maxX; x++)
        {
          if (grid.grid[y][x] == cIdx)
          {
            // Pixels are shifted by the box origin, so a region spanning x 40..59 fills bitmap
            // columns 0..19; pixels of other colours inside the box are not drawn.
            bmp.drawPixel(x - minX, y - minY, rgbaPixel);
          }
        }
      }

      // File names follow rank order, from shape_0.png up to at most shape_9.png.
      com.badlogic.gdx.backends.android.g_2 outFile = shapesDir.a("shape_" + i + ".png");
      PngWriter.writePng(outFile, bmp);
      bmp.dispose();
    }
    AppSupport.platformConfig.log("MapCache","Top 10 country shapes generated.");
  }

  /**
   * Returns null instead of throwing when the file is unreadable, has the wrong magic or version,
   * is truncated, or holds a grid whose size differs from the map's expected size; the stored hash
   * is read but not compared here, as isCacheValid does that.
   */
  public static MapCacheData loadCache(String cacheFilePath, String mapFilePath)
  {
    FileHandle cacheFile = ScenarioFileResolver.resolveFile(cacheFilePath);

    if (!cacheFile.exists())
    {
      cacheFile = AppSupport.fileHandler.d(cacheFilePath);
    }

    long startTime = System.currentTimeMillis();

    MapCacheData cacheData = null;
    try
    {
      // A 64 KB buffer over the GZIP stream keeps the many small readInt and readFloat calls from
      // reaching the decompressor one at a time.
      InputStream raw = cacheFile.read();
      DataInputStream dis;
      try
      {
        dis = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw), 65536));
      }
      catch (Exception ex)
      {
        raw.close();
        throw ex;
      }
      try
      {
        int magic = dis.readInt();
        if (magic != 0x43475331) throw new RuntimeException("Invalid cache magic");
        
        int version = dis.readInt();
        if (version != 7) throw new RuntimeException("Invalid cache version");
        
        // Stored map hash; checked by isCacheValid
        dis.readUTF();
        
        cacheData = new MapCacheData();
        
        // One 64 KB scratch array is shared by the float, short and pixel bulk reads below, since
        // each decodes its chunk fully before the next read overwrites it.
        byte[] buffer = new byte[65536];
        
        int polygonCount = dis.readInt();
        cacheData.polygons = new ArrayList(polygonCount);
        
        for (int i = 0; i < polygonCount; i++)
        {
          // Each polygon record is: id, colour RGBA, fill colour RGBA, outer flag, originalPoints,
          // triangles, then either -1 or the points array, in the same order saveCache writes
          // them.
          int id = dis.readInt();
          float cr = dis.readFloat();
          float cg = dis.readFloat();
          float cb = dis.readFloat();
          float ca = dis.readFloat();
          Color color = new Color(cr, cg, cb, ca);
          float fr = dis.readFloat();
          float fg = dis.readFloat();
          float fb = dis.readFloat();
          float fa = dis.readFloat();
          Color fillColor = new Color(fr, fg, fb, fa);
          boolean outer = dis.readBoolean();
          
          int ptCount = dis.readInt();
          float[] originalPoints = new float[ptCount];
          // Read floats bulk
          readFloats(dis, originalPoints, buffer);
          
          int triCount = dis.readInt();
          short[] triangles = new short[triCount];
          // Read shorts bulk
          int sChunkBytes = 65536;
          // Two bytes per short give 32768 items per chunk, so 70000 indices are read as 32768,
          // 32768 and 4464.
          int sChunkItems = sChunkBytes >> 1;
          int sRemaining = triCount;
          int sDestIdx = 0;
          while (sRemaining > 0)
          {
            int toRead = Math.min(sRemaining, sChunkItems);
            dis.readFully(buffer, 0, toRead << 1);
            int bIdx = 0;
            for (int j = 0; j < toRead; j++)
            {
              // Shorts are big-endian; the high byte is left unmasked because the cast to short
              // drops the sign-extended upper bits.
              triangles[sDestIdx + j] = (short)((buffer[bIdx] << 8) | (buffer[bIdx + 1] & 0xFF));
              bIdx += 2;
            }
            sDestIdx += toRead;
            sRemaining -= toRead;
          }
          
          int ptsLen = dis.readInt();
          float[] points;
          // -1 means points was the same array as originalPoints when saved, so the loaded polygon
          // again shares one array instead of holding a copy.
          if (ptsLen == -1)
          {
            points = originalPoints;
          }
          else
          {
            points = new float[ptsLen];
            readFloats(dis, points, buffer);
          }
          
          PolygonExtractor.ColoredPolygon p = new PolygonExtractor.ColoredPolygon(id, color, originalPoints, triangles, outer);
          p.fillColor = fillColor;
          p.points = points;
          
          cacheData.polygons.add(p);
        }
        
        cacheData.grid = new PolygonExtractor.PixelGrid();
        cacheData.grid.width = dis.readInt();
        cacheData.grid.height = dis.readInt();
        
        // Use int[] directly for pixel grid
        cacheData.grid.grid = new int[cacheData.grid.height][cacheData.grid.width];
        
        // Read pixel data row-by-row with bulk reads
        byte[] pixelBuffer = buffer;
        // A row wider than one chunk is split, so a 40000-pixel row is read as 16384, 16384 and
        // 7232 pixels.
        int maxPixelsPerChunk = 16384; // 64KB / 4 bytes per int = 16384 pixels per chunk
        
        for (int y = 0; y < cacheData.grid.height; y++)
        {
          int[] row = cacheData.grid.grid[y];
          int x = 0;
          
          while (x < row.length)
          {
            int toRead = Math.min(row.length - x, maxPixelsPerChunk);
            int bytesToRead = toRead << 2; // * 4 bytes per int
            
            dis.readFully(pixelBuffer, 0, bytesToRead);
            
            // Parse the ints
            for (int i = 0; i < toRead; i++)
            {
              row[x + i] = ((pixelBuffer[i << 2] & 0xFF) << 24) |
                           ((pixelBuffer[(i << 2) + 1] & 0xFF) << 16) |
                           ((pixelBuffer[(i << 2) + 2] & 0xFF) << 8) |
                           (pixelBuffer[(i << 2) + 3] & 0xFF);
            }
            x += toRead;
          }
        }
        
        int colorCount = dis.readInt();
        cacheData.grid.colorIndex = new HashMap<>(colorCount);
        
        for (int i = 0; i < colorCount; i++)
        {
          int idx = dis.readInt();
          float cr = dis.readFloat();
          float cg = dis.readFloat();
          float cb = dis.readFloat();
          float ca = dis.readFloat();
          Color color = new Color(cr, cg, cb, ca);
          cacheData.grid.colorIndex.put(Integer.valueOf(idx), color);
        }
        
        long loadTime = System.currentTimeMillis() - startTime;
        AppSupport.platformConfig.log("MapCache","Loaded from cache in "+loadTime+
                        "ms ("+cacheData.polygons.size()+" polygons, "+
                        cacheData.grid.width+"x"+cacheData.grid.height+" grid)");
      }
      finally
      {
        dis.close();
      }
    }
    catch (Exception e)
    {
      AppSupport.platformConfig.log("MapCache","Failed to load cache: "+e.getMessage());
      // Any exception discards the partly read data, so callers never receive a half-filled
      // MapCacheData.
      cacheData = null;
    }
      
    if (cacheData != null && cacheData.grid != null)
    {
      int[] origSize = null;
      try
      {
        FileHandle mapFile = ScenarioFileResolver.resolveFile(mapFilePath);
        InputStream is = mapFile.read();
        try
        {
          // Reads the first 24 bytes of a PNG: the 8-byte signature, the IHDR length and type,
          // then width at offset 16 and height at offset 20, both big-endian.
          byte[] header = new byte[24];
          int totalRead = 0;
          while (totalRead < 24)
          {
            int read = is.read(header, totalRead, 24 - totalRead);
            if (read < 0) break;
            totalRead += read;
          }
          if (totalRead >= 24 && (header[0] & 0xFF) == 0x89 &&
              header[1] == 'P' && header[2] == 'N' && header[3] == 'G')
          {
            int w = ((header[16] & 0xFF) << 24) | ((header[17] & 0xFF) << 16) |
                    ((header[18] & 0xFF) << 8) | (header[19] & 0xFF);
            int h = ((header[20] & 0xFF) << 24) | ((header[21] & 0xFF) << 16) |
                    ((header[22] & 0xFF) << 8) | (header[23] & 0xFF);
            if (w > 0 && h > 0)
            {
              // When PolygonExtractor.shouldDownscale says so, the expected grid is half size with
              // integer division, so a 4097x2049 map expects 2048x1024.
              origSize = PolygonExtractor.shouldDownscale(w,mapFilePath) ? new int[]{w/2,h/2} : new int[]{w,h};
            }
          }
        }
        finally
        {
          is.close();
        }
      }
      catch (Throwable t)
      {
      }
      
      // A map that is not a PNG, is shorter than 24 bytes, or cannot be read leaves origSize null,
      // and the cached grid is then accepted without a size check.
      if (origSize != null)
      {
        if (cacheData.grid.width != origSize[0] || cacheData.grid.height != origSize[1])
        {
          AppSupport.platformConfig.log("MapCache","Cached grid "+cacheData.grid.width+"x"+cacheData.grid.height+
                          " is not the "+origSize[0]+"x"+origSize[1]+
                          " this map is used at, rebuilding");
          cacheData = null;
        }
      }
    }
    return cacheData;
  }

  /** Reads out.length big-endian floats, using buffer as scratch space. */
  public static void readFloats(DataInputStream dis, float[] out, byte[] buffer) throws IOException
  {
    // With the 64 KB buffer this is 16384 floats per chunk, so 20000 floats take reads of 16384
    // and 3616.
    int chunkItems = buffer.length >> 2;
    int remaining = out.length;
    int destIdx = 0;
    while (remaining > 0)
    {
      int toRead = Math.min(remaining, chunkItems);
      dis.readFully(buffer, 0, toRead << 2);
      int bIdx = 0;
      for (int j = 0; j < toRead; j++)
      {
        out[destIdx + j] = Float.intBitsToFloat(
            ((buffer[bIdx] & 0xFF) << 24) |
            ((buffer[bIdx + 1] & 0xFF) << 16) |
            ((buffer[bIdx + 2] & 0xFF) << 8) |
            (buffer[bIdx + 3] & 0xFF));
        bIdx += 4;
      }
      destIdx += toRead;
      remaining -= toRead;
    }
  }
  
  /**
   * Writes the cache in the exact order loadCache reads it, then generates the shape previews;
   * every failure, including one while rendering previews, is logged as a failed save and not
   * thrown.
   */
  public static void saveCache(ArrayList polygons, PolygonExtractor.PixelGrid grid, String cacheFilePath, String mapFilePath)
  {
    FileHandle cacheFile = ScenarioFileResolver.getFileHandle(cacheFilePath);
    long startTime = System.currentTimeMillis();
    try
    {
      // The hash is computed before the output file is opened, and "unknown" is stored if hashing
      // fails.
      String mapHash = computeMapHash(mapFilePath);
      
      DataOutputStream dos = null;
      try
      {
        // Closing dos in the finally block finishes the GZIP stream, writing the trailer
        // GZIPInputStream expects when loadCache reads it back.
        dos = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(cacheFile.write(false)), 65536));
        
        dos.writeInt(0x43475331); // Magic "CGS1"
        dos.writeInt(7);
        
        dos.writeUTF(mapHash);
        
        dos.writeInt(polygons.size());
        Iterator polygonIterator = polygons.iterator();
        while (polygonIterator.hasNext())
        {
          PolygonExtractor.ColoredPolygon p = (PolygonExtractor.ColoredPolygon)polygonIterator.next();
          short[] triangles = p.triangles;
          float[] originalPoints = p.originalPoints;
          Color color = p.color;
          
          dos.writeInt(p.id);
          dos.writeFloat(color.r);
          dos.writeFloat(color.g);
          dos.writeFloat(color.b);
          dos.writeFloat(color.a);
          
          dos.writeFloat(p.fillColor.r);
          dos.writeFloat(p.fillColor.g);
          dos.writeFloat(p.fillColor.b);
          dos.writeFloat(p.fillColor.a);
          dos.writeBoolean(p.outer);
          
          // Each array's length comes before its elements so loadCache can size it; elements are
          // written one by one here, while loadCache reads the same big-endian bytes in bulk
          // chunks.
          dos.writeInt(originalPoints.length);
          for (float f : originalPoints)
          {
            dos.writeFloat(f);
          }
          
          dos.writeInt(triangles.length);
          for (short s : triangles)
          {
            dos.writeShort(s);
          }
          
          // Reference identity, not equal content, decides the -1 flag, so an equal but separate
          // points array is written out in full.
          if (p.points == originalPoints)
          {
            dos.writeInt(-1); // Flag for "same as original"
          }
          else
          {
            dos.writeInt(p.points.length);
            for (float f : p.points)
            {
              dos.writeFloat(f);
            }
          }
        }
        
        dos.writeInt(grid.width);
        dos.writeInt(grid.height);
        
        // Write pixel grid row by row
        for (int y = 0; y < grid.height; y++)
        {
          int[] row = grid.grid[y];
          for (int x = 0; x < grid.width; x++)
          {
            dos.writeInt(row[x]);
          }
        }
        
        dos.writeInt(grid.colorIndex.size());
        Iterator entryIterator = grid.colorIndex.entrySet().iterator();
        while (entryIterator.hasNext())
        {
          Map.Entry entry = (Map.Entry)entryIterator.next();
          dos.writeInt(((Integer)entry.getKey()).intValue());
          dos.writeFloat(((Color)entry.getValue()).r);
          dos.writeFloat(((Color)entry.getValue()).g);
          dos.writeFloat(((Color)entry.getValue()).b);
          dos.writeFloat(((Color)entry.getValue()).a);
        }
        
        dos.flush();
      }
      finally
      {
        if (dos != null) dos.close();
      }
      
      long saveTime = System.currentTimeMillis() - startTime;
      // The size is shown in megabytes with one decimal, so 3,250,586 bytes appears as "3.1 MB".
      long fileSize = cacheFile.length();
      AppSupport.platformConfig.log("MapCache","Saved cache in "+saveTime+
                      "ms ("+polygons.size()+" polygons, "+
                      String.format("%.1f", Float.valueOf((float)fileSize / 1024.0F / 1024.0F))+" MB)");
 
      // Previews are written only after the cache file has been fully written and closed.
      writeShapePreviews(grid, mapFilePath);
    }
    catch (Exception e)
    {
      AppSupport.platformConfig.log("MapCache","Failed to save cache: "+e.getMessage());
    }
  }
  
}
