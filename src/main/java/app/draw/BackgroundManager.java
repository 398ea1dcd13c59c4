/*
 * Keeps a rotation of full-screen backgrounds, built from extra folders, the built-in images and
 * the local backgrounds folder, and draws it as a timed crossfading slideshow. Nearly every entry
 * point first calls refresh, which rebuilds the rotation whenever GameSettings.backgroundMode
 * differs from the mode it was last built for; mode 2 leaves it empty, so only the plain fill is
 * drawn. update advances WorldMapRenderer's shared static animation state and the slideshow
 * timers, at most once per frame id, while renderAt and renderBackdrop only draw. Slot textures
 * load lazily in getTexture and are disposed by release and refresh, with acquire keeping the two
 * most recently requested slots loaded.
 */
package app.draw;

import app.core.AppSupport;
import app.core.Budget;
import ru.nortarex.david.cgs.game.Texts;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import app.editor.Easing;

import app.editor.LayoutMath;
import app.editor.ScenarioFileResolver;
import ui.Screen;

import com.badlogic.gdx.backends.android.AndroidFileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Graphics;

import ru.nortarex.david.cgs.game.GameSettings;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.backends.android.g_2;

public final class BackgroundManager{
	public static BackgroundManager instance;
	/**
	 * Matched against the end of the lower-cased file name in scan, so .PNG and .Jpg also count.
	 */
	public static final String[] imageExtensions={".png", ".jpg", ".jpeg"};

	/** Built-in backgrounds looked up under images/bg/; missing ones are
	 * skipped. */
	public static final String[] worldMapNames={"world_map",};
	public static final String[] backgroundNames={"bg0", "bg1", "bg2", "bg3",
		"bg4", "bg5", "bg6", "bg7", "bg8", "bg9", "bg10", "bg11"};
	/**
	 * Set once in the static block: world map names first, then backgroundNames, so refresh adds
	 * the world map before bg0; with the arrays shown it holds 13 names.
	 */
	public static final String[] allNames;

	/** Slideshow timing in seconds. */
//	Seconds a background stays fully visible before crossfading
	final private static float displayTime=8f;
	/**
	 * Together with displayTime this gives one background change every 9.5 seconds: 8 fully shown
	 * plus 1.5 fading.
	 */
	final private static float crossfadeTime=1.5f;

//	All backgrounds the rotation can show, in scan order.
	public final ArrayList entries=new ArrayList();
//	Extra folders scanned before the built-in backgrounds.
	public final ArrayList files=new ArrayList();
//	Slot shown right now
	public int currentIndex=0;
//	Slot crossfading towards (only meaningful while crossfading)
	public int nextIndex=0;
//	Seconds the current background has been fully visible
	public float idleTime=0f;
//	How far into the current crossfade, in seconds
	public float currentTime=0f;
//	whether the crossfade is running
	public boolean crossfading=false;
//	Mode the rotation was last scanned for
	public int lastMode=-1;
	/** Frame id of the last update, so repeated calls within one frame do
	 * not advance the timers; -1 when unknown. */
	public long timeFrame=-1;
//	The slot last acquired and the one before it; both stay loaded.
	public int lastIndex=-1;
	public int previousIndex=-1;
//	Scratch colour for the plain fill
	public final Color tint=new Color();
//	Loaded built-in backgrounds by name
	public final HashMap<String,LazyTexture> shippedImages=new HashMap<>();
//	Built-in names that are missing or failed to load
	public final HashSet<String> missingShipped=new HashSet<>();

	static{
		final String[] n=new String[worldMapNames.length + backgroundNames.length];
		System.arraycopy(worldMapNames, 0, n, 0, worldMapNames.length);
		System.arraycopy(backgroundNames, 0, n, worldMapNames.length,
			backgroundNames.length);
		allNames=n;
	}

	public BackgroundManager(){
		// Builds the rotation at once, since lastMode starts at -1 and so differs from any mode
		// other than -1.
		refresh();
	}

	/** Opens the local "backgrounds" folder, creating it if it is missing. */
	public static FileHandle openBackgroundsFolder(){
		final AndroidFileHandle bearer=new g_2(null,"backgrounds",Files.FileType.Local);
		try{
			// The handle is returned even when mkdirs fails; the failure is only logged, and scan
			// later skips a folder that does not exist.
			if(!bearer.exists()){bearer.mkdirs();}
		}catch(Exception exc){
			LayoutMath.logError(exc,new StringBuilder("Could not create backgrounds: "),Budget.app,
				"BackgroundManager");
		}
		return bearer;
	}

	public static BackgroundManager getInstance(){
		if(instance==null){
			instance=new BackgroundManager();
		}
		return instance;
	}

	public static boolean isWorldMap(String name){
		if(name==null){
			return false;
		}
		// Only the first worldMapNames entry counts; null names, which folder slots carry, are
		// never the world map.
		return worldMapNames[0].equals(name);
	}

	/** Finds a built-in background image; the world map is a jpg, the rest
	 * are png. Returns null when it is not present. */
	public static FileHandle findShipped(String name){
		FileHandle found=null;
		try{
			// For example, "bg3" gives images/bg/bg3.png, and assets/images/bg/bg3.png is tried if
			// that does not exist; "world_map" gets .jpg instead.
			String path=new StringBuilder("images/bg/").append(name)
				.append(isWorldMap(name)?".jpg":".png").toString();
			FileHandle file=ScenarioFileResolver.resolveFile(path);
			if(!file.exists()){
				file=ScenarioFileResolver.resolveFile(new StringBuilder("assets/").append(path).toString());
			}
			if(file.exists()){
				found=file;
			}
		}catch(Exception e){
			// an unreadable asset counts as missing
		}
		return found;
	}

	public final LazyTexture getShipped(String name){
		if(name==null){
			return null;
		}
		// Loads are cached in shippedImages and failures in missingShipped; nothing in this class
		// removes names from either, so each name is loaded at most once here.
		LazyTexture cached=shippedImages.get(name);
		if(cached!=null){
			return cached;
		}
		if(missingShipped.contains(name)){
			return null;
		}
		FileHandle file=findShipped(name);
		if(file==null){
			missingShipped.add(name);
			return null;
		}
		try{
			Texture texture=new Texture(file);
			texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			LazyTexture image=new LazyTexture(texture);
			shippedImages.put(name,image);
			return image;
		}catch(Exception e){
			missingShipped.add(name);
			LayoutMath.logError(e,new StringBuilder(Texts.join("Bad shipped background ",name,": ")),Budget.app,"BackgroundManager");
			return null;
		}catch(OutOfMemoryError e){
			missingShipped.add(name);
			return null;
		}
	}

	/** Adds every image file of a folder to the rotation, sorted by name,
	 * skipping sub-folders and the excluded names. */
	public final void scan(FileHandle folder,Set<String> excluded){
		if(folder==null){
			return;
		}
		try{
			if(!folder.exists()||!folder.isDirectory()){
				return;
			}
			// Matches are collected first and appended to entries only after sorting, so a failure
			// while listing adds nothing from this folder, and each folder's files stay grouped in
			// name order.
			ArrayList found=new ArrayList();
			for(FileHandle child:folder.list()){
				boolean directory=child.isDirectory();
				File file=child.file();
				// Exclusion is by exact, case-sensitive file name, while the extension test
				// ignores case; Locale.ROOT keeps lower-casing independent of the device language.
				if(!directory&&!excluded.contains(file.getName())){
					String lower=file.getName().toLowerCase(Locale.ROOT);
					for(String extension:imageExtensions){
						if(lower.endsWith(extension)){
							found.add(child);
							break;
						}
					}
				}
			}
			Collections.sort(found,new FileNameComparator());
			Iterator iterator=found.iterator();
			while(iterator.hasNext()){
				FileHandle file=(FileHandle)iterator.next();
				// Folder files get a nameless Slot, so getName returns null for them and they are
				// never taken for the world map.
				entries.add(new Slot(file));
			}
		}catch(Exception e){
			LayoutMath.logError(e,new StringBuilder("Could not scan ").append(folder).append(": "),Budget.app,
				"BackgroundManager");
		}
	}

	public final int pickNext(){
		ArrayList list=entries;
		// With 0 or 1 slots there is nothing to switch to.
		if(list.size()<2){
			return currentIndex;
		}
		// Order 1 picks uniformly among the other slots by retrying until the index differs, which
		// ends because there are at least two; any other order steps forward and wraps, e.g. slot
		// 2 of 3 is followed by 0.
		if(GameSettings.getInstance().menuBackgroundOrder==1){
			int index;
			do{
				index=(int)(Math.random()*list.size());
			}while(index==currentIndex);
			return index;
		}
		return (currentIndex+1)%list.size();
	}

	/** Same as render. */
	public final void draw(SpriteBatch batch,float alpha){
		render(batch,alpha);
	}

	// The names the title menu draws its background by.
	/** Picks up a background mode change before the frame is drawn. */
	public final void beginFrame(){
		refresh();
	}

	public final void drawPlain(float alpha,int width,int height,SpriteBatch batch){
		renderPlain(alpha,width,height,batch);
	}

	/** The rotation shifted by the tilt offsets, padded so the shift never shows an edge. */
	public final void drawParallax(SpriteBatch batch,float alpha,float x,float y,float padX,float padY){
		renderAt(batch,alpha,x,y,padX,padY);
	}

	/** The world map behind the menu is the one background kept bright (it is painted on), so the menu shades it less. */
	public final boolean isBright(){
		return usesWorldMap();
	}

	public final boolean isLight(){
		return isBright();
	}

	/** The default world map is the background (the other screens' name for isBright). */
	public final boolean isDefaultOnly(){
		return usesWorldMap();
	}

	public final void renderWithOverlay(SpriteBatch batch,float alpha,float x,float y,float padX,float padY){
		renderBackdrop(batch,alpha,x,y,padX,padY);
	}

	public final void renderFallback(float alpha,int width,int height,SpriteBatch batch){
		renderPlain(alpha,width,height,batch);
	}

	public final LazyTexture select(int index){
		return acquire(index);
	}

	public final LazyTexture loadAt(int index){
		return getTexture(index);
	}

	// The names the background editor uses.
	public static final String[] BUILTIN_NAMES=backgroundNames;
	/** The shipped backgrounds loaded so far, by name. */
	public final HashMap<String,LazyTexture> loadedBackgrounds=shippedImages;

	/** A built-in background and whether the user left it on. */
	public static final class BuiltinEntry{
		public final String name;
		public final boolean enabled;

		public BuiltinEntry(String name,boolean enabled){
			this.name=name;
			this.enabled=enabled;
		}
	}

	public static FileHandle getBackgroundDir(){
		return openBackgroundsFolder();
	}

	public final LazyTexture loadBackground(String name){
		return getShipped(name);
	}

	/** renderAt under the name the achievements screen draws it by. */
	public final void draw(SpriteBatch batch,float alpha,float x,float y,float padX,float padY){
		renderAt(batch,alpha,x,y,padX,padY);
	}

	public final void render(SpriteBatch batch,float alpha){
		// Draws at the origin with no padding.
		renderAt(batch,alpha,0.0F,0.0F,0.0F,0.0F);
	}

	public final void renderAt(SpriteBatch batch,float alpha,float x,float y,float padX,float padY){
		// refresh runs before the alpha check, so a mode change is picked up even while the
		// background is invisible.
		refresh();
		if(alpha<=0.001F){
			return;
		}
		int width=Screen.width;
		int height=Screen.height;
		ArrayList list=entries;
		if(list.isEmpty()){
			renderPlain(alpha,width,height,batch);
			return;
		}
		// A world-map slot has no file and is drawn by WorldMapRenderer; if draw returns false,
		// getTexture returns null for that slot and the plain fill is drawn instead.
		if(isWorldMap(getName(currentIndex))&&WorldMapRenderer.draw(batch,alpha,x,y,padX,padY)){
			batch.setColor(Color.WHITE);
			return;
		}
		LazyTexture current=getTexture(currentIndex);
		if(current==null){
			renderPlain(alpha,width,height,batch);
			batch.setColor(Color.WHITE);
			return;
		}
		if(isWorldMap(getName(currentIndex))&&WorldMapRenderer.draw(batch,alpha,x,y,padX,padY)){
			batch.setColor(Color.WHITE);
			return;
		}
		// The rectangle grows by the padding on every side and moves by x and y; e.g. an 800-wide
		// screen with padX 10 and x 0 draws from -10 with width 820.
		int left=(int)(-padX+x);
		int bottom=(int)(-padY+y);
		int drawWidth=(int)(padX*2.0F+width);
		int drawHeight=(int)(padY*2.0F+height);
		if(crossfading&&list.size()>1){
			float blend;
			if(crossfading&&list.size()>1){
				// currentTime runs from 0 to crossfadeTime, so progress goes from 0 to 1 and
				// Easing.cubic turns it into blend; the current image is drawn with
				// (1-blend)*alpha and the next with blend*alpha as batch.G's fourth argument, over
				// the same rectangle. If the next slot yields no texture, only the fading current
				// image is drawn.
				float progress=currentTime/crossfadeTime;
				blend=Easing.cubic(progress,2.0F,3.0F,progress*progress);
			}else{
				blend=0.0F;
			}
			batch.setColor(1.0F,1.0F,1.0F,(1.0F-blend)*alpha);
			current.draw(batch,left,bottom,drawWidth,drawHeight);
			LazyTexture next=getTexture(nextIndex);
			if(next!=null){
				batch.setColor(1.0F,1.0F,1.0F,alpha*blend);
				next.draw(batch,left,bottom,drawWidth,drawHeight);
			}
		}else{
			batch.setColor(1.0F,1.0F,1.0F,alpha);
			current.draw(batch,left,bottom,drawWidth,drawHeight);
		}
		batch.setColor(Color.WHITE);
	}

	/** Fills the area with the plain background colour. */
	public final void renderPlain(float alpha,int width,int height,SpriteBatch batch){
		// The fill always covers 0,0 to width,height, ignoring the offsets and padding renderAt
		// was given; if ImageCache has no plain image, nothing is drawn.
		Color color=Screen.backgroundColor;
		Color tint=this.tint;
		tint.set(color);
		batch.setColor(tint.r,tint.g,tint.b,alpha);
		LazyTexture plain=ImageManager.getImage(ImageAssets.pixelImage);
		if(plain!=null){
			plain.draw(batch,0,0,width,height);
		}
		batch.setColor(Color.WHITE);
	}

	public final void renderBackdrop(SpriteBatch batch,float alpha,float x,float y,float padX,float padY){
		refresh();
		if(!(alpha<=0.001F)){
			// Mode 2 always gets the plain fill; in that mode the rotation is empty, so the
			// overlay below is skipped too.
			if(GameSettings.getInstance().menuBackgroundMode==2){
				renderPlain(alpha,Screen.width,Screen.height,batch);
			}else{
				renderAt(batch,alpha,x,y,padX,padY);
			}
		}
		// darken the world map behind the menu
		if(!(alpha<=0.001F)&&!entries.isEmpty()&&isWorldMap(getName(currentIndex))){
			LazyTexture plain=ImageManager.getImage(ImageAssets.pixelImage);
			if(plain==null){
				return;
			}
			// A near-black layer at 60 percent of alpha over the whole screen; it is drawn on top
			// of whatever was just drawn, including the plain fill when WorldMapRenderer.draw
			// returned false.
			batch.setColor(0.0F,0.0F,0.02F,alpha*0.6F);
			plain.draw(batch,0,0,Screen.width,Screen.height);
			batch.setColor(Color.WHITE);
		}
	}

	/** Returns the texture of a slot (index clamped to the rotation) and keeps
	 * it and the previously acquired one loaded. */
	public final LazyTexture acquire(int index){
		refresh();
		ArrayList list=entries;
		if(list.isEmpty()){
			return null;
		}
		// For example, with 4 slots an index of 10 becomes 3 and -2 becomes 0.
		int clamped=Math.max(0,Math.min(list.size()-1,index));
		int last=lastIndex;
		// lastIndex and previousIndex form a two-deep history: acquiring 3, 5, then 7 releases 3
		// when 7 arrives, while acquiring either remembered index changes nothing. release runs
		// after the fields move, so it spares the two kept slots and frees the dropped one unless
		// it is current or next.
		if(clamped!=last){
			int previous=previousIndex;
			if(clamped!=previous){
				previousIndex=last;
				lastIndex=clamped;
				release(previous);
			}
		}
		return getTexture(clamped);
	}

	public final LazyTexture getTexture(int index){
		// Out-of-range indexes, the file-less world-map slot and slots that already failed give
		// null; otherwise the texture is loaded on first request and kept in the slot until
		// release or refresh disposes it.
		if(index>=0){
			ArrayList list=entries;
			if(index<list.size()){
				Slot slot=(Slot)list.get(index);
				FileHandle file=slot.file;
				if(file==null){
					return null;
				}
				LazyTexture texture=slot.texture;
				if(texture!=null){
					return texture;
				}
				if(slot.failed){
					return null;
				}
				try{
					Texture loaded=new Texture(file);
					loaded.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
					slot.texture=new LazyTexture(loaded);
				}catch(Exception e){
					// failed stops retries until refresh replaces the slots with new ones.
					slot.failed=true;
					LayoutMath.logError(e,new StringBuilder("Bad background ").append(file).append(": "),Budget.app,
						"BackgroundManager");
				}catch(OutOfMemoryError e){
					slot.failed=true;
					AppSupport.app.log("BackgroundManager","Background too large: "+file);
				}
				// After either failure slot.texture is still null, so null is returned.
				return slot.texture;
			}
		}
		return null;
	}

	public final boolean usesWorldMap(){
		refresh();
		int mode=GameSettings.getInstance().menuBackgroundMode;
		if(mode==2){
			return false;
		}
		// Outside mode 2 the answer is true both for an empty rotation and for a world-map current
		// slot.
		return entries.isEmpty()||isWorldMap(getName(currentIndex));
	}

	public final String getName(int index){
		if(index>=0){
			ArrayList list=entries;
			if(index<list.size()){
				// Folder slots carry a null name, so null also comes back for valid indexes.
				return ((Slot)list.get(index)).name;
			}
		}
		return null;
	}

	/** Rebuilds the rotation when the background mode has changed. */
	public final void refresh(){
		int mode=GameSettings.getInstance().menuBackgroundMode;
		// An unchanged mode rebuilds nothing; reload forces a rebuild by resetting lastMode.
		if(mode==lastMode){
			return;
		}
		ArrayList list=entries;
		// Loaded textures are disposed before the slots are dropped, since nothing else holds the
		// old Slot objects afterwards.
		for(Slot slot:(ArrayList<Slot>)list){
			LazyTexture texture=slot.texture;
			if(texture!=null){
				texture.release();
				slot.texture=null;
			}
		}
		list.clear();
		if(mode!=2){
			// Slot order: extra folders with no exclusions, then built-in names not hidden in
			// settings, then the local backgrounds folder minus reservedBackgroundFiles.
			for(FileHandle folder:(ArrayList<FileHandle>)files){
				scan(folder,Collections.<String>emptySet());
			}
			list.isEmpty();
			GameSettings.getInstance();
			Set hidden=GameSettings.getInstance().hiddenBackgrounds();
			for(String name:allNames){
				if(!hidden.contains(name)){
					// The world map is added whenever it is not hidden, as a file-less slot; other
					// built-ins are added only when findShipped locates their image.
					if(isWorldMap(name)){
						list.add(new Slot(null,name));
					}else{
						FileHandle file=findShipped(name);
						if(file!=null){
							list.add(new Slot(file,name));
						}
					}
				}
			}
			FileHandle folder=openBackgroundsFolder();
			GameSettings.getInstance();
			scan(folder,GameSettings.getInstance().reservedBackgroundFiles());
			// the world map is only kept when nothing else is available
			boolean hasOther=false;
			for(Object entry:list){
				if(!isWorldMap(((Slot)entry).name)){
					hasOther=true;
					break;
				}
			}
			if(hasOther){
				// Walked back to front so removing a slot does not shift slots that are still to
				// be checked.
				for(int i=list.size()-1;i>=0;i--){
					if(isWorldMap(((Slot)list.get(i)).name)){
						list.remove(i);
					}
				}
			}
		}
		lastMode=mode;
		if(list.isEmpty()){
			nextIndex=0;
			currentIndex=0;
		}else{
			// The rotation starts on a random slot, e.g. with 5 slots currentIndex 4 gives
			// nextIndex 0; timers and the acquire history reset because old indexes no longer
			// match the new list.
			currentIndex=(int)(Math.random()*list.size());
			nextIndex=(currentIndex+1)%list.size();
		}
		idleTime=0.0F;
		currentTime=0.0F;
		crossfading=false;
		previousIndex=-1;
		lastIndex=-1;
	}

	/** Frees a slot's texture unless it is shown or was recently acquired. */
	public final void release(int index){
		if(index>=0){
			ArrayList list=entries;
			// Indexes in use as current, next or one of the two last acquired stay loaded;
			// negative ones, such as the -1 history marker, and out-of-range ones do nothing.
			if(index<list.size()&&index!=currentIndex&&index!=nextIndex&&index!=lastIndex
				&&index!=previousIndex){
				Slot slot=(Slot)list.get(index);
				LazyTexture texture=slot.texture;
				if(texture!=null){
					texture.release();
					slot.texture=null;
				}
			}
		}
	}

	public final void reload(){
		// Forces refresh to rebuild, unless backgroundMode itself is -1.
		lastMode=-1;
		refresh();
	}

	public final void update(float delta){
		refresh();
		Graphics frameInfo=Budget.graphics;
		long frameId;
		if(frameInfo!=null){
			frameId=frameInfo.getFrameId();
		}else{
			frameId=-1L;
		}
		// A second call in the same frame returns here without advancing anything; without a
		// Graphics the id is -1 and every call advances.
		if(frameId!=-1L&&frameId==timeFrame){
			return;
		}
		timeFrame=frameId;
		float time=WorldMapRenderer.time+delta;
		WorldMapRenderer.time=time;
		// keep the animation clock small enough for float precision
		if(time>100000.0F){
			WorldMapRenderer.time=time-100000.0F;
		}
		// Whenever no transition is running (transition below zero) and the renderer reports
		// ready, focusPending is set and a spawn happens at focusX, or at the screen centre when
		// focusX holds the Integer.MIN_VALUE marker.
		if(WorldMapRenderer.transition<0.0F&&WorldMapRenderer.isReady()){
			int focusX=WorldMapRenderer.focusX;
			if(focusX==Integer.MIN_VALUE){
				focusX=Screen.width/2;
			}
			if(WorldMapRenderer.focusY==Integer.MIN_VALUE){
				int screenWidth=Screen.width;
			}
			WorldMapRenderer.focusPending=true;
			WorldMapRenderer.spawnAt(focusX);
		}
		if(WorldMapRenderer.transition<0.0F){
			float target;
			if(WorldMapRenderer.state==0){
				target=1.0F;
			}else{
				target=0.0F;
			}
			// Visibility moves toward 1 in state 0 and toward 0 otherwise, at 1/0.9 per second
			// without overshooting; e.g. from 0, two steps of 0.45s reach 0.5 and then 1.0.
			float step=delta/0.9F;
			float visibility=WorldMapRenderer.visibility;
			WorldMapRenderer.visibility=target>visibility?Math.min(target,visibility+step):Math.max(target,visibility-step);
		}
		float phase=WorldMapRenderer.phase;
		float eased=WorldMapRenderer.visibility;
		// Phase advances by delta times 1 + 1.4*(3-2v)v², the smoothstep of visibility v: 1x at
		// v=0, 1.7x at v=0.5 and 2.4x at v=1.
		WorldMapRenderer.phase=((3.0F-eased*2.0F)*(eased*eased)*1.4F+1.0F)*delta+phase;
		if(WorldMapRenderer.state==0&&WorldMapRenderer.transition<0.0F&&WorldMapRenderer.highlight!=null){
			// Only in state 0 with a highlight and no transition; each spawn picks a new wait of
			// 16 to 32 seconds, and any other state resets the timer.
			if((WorldMapRenderer.idleTimer+=delta)>=WorldMapRenderer.idleInterval){
				WorldMapRenderer.idleTimer=0.0F;
				WorldMapRenderer.idleInterval=(float)Math.random()*16.0F+16.0F;
				int centerX=Screen.width/2;
				int screenWidth=Screen.width;
				WorldMapRenderer.spawnAt(centerX);
			}
		}else{
			WorldMapRenderer.idleTimer=0.0F;
		}
		// every 0.75s count the lit mask pixels on screen outside the excluded rectangle
		if((WorldMapRenderer.coverageTimer+=delta)>=0.75F){
			WorldMapRenderer.coverageTimer=0.0F;
			WorldMapRenderer.unlitPixels=0L;
			Pixmap mask=WorldMapRenderer.mask;
			if(mask!=null){
				int maskWidth=WorldMapRenderer.maskWidth;
				if(maskWidth>0&&WorldMapRenderer.maskHeight>0){
					Pixmap pixmap=mask;
					int pixelsWide=pixmap.getWidth();
					int pixelsHigh=pixmap.getHeight();
					// Maps the screen onto mask pixel columns and rows. For example, maskX -100,
					// maskWidth 1000, a mask 500 pixels wide and a screen 800 wide give columns
					// ceil(0.1*500)=50 through 900/1000*500-1=449, clamped to the mask.
					float startU=(0.0F-WorldMapRenderer.maskX)/maskWidth;
					float columns=pixelsWide;
					int firstColumn=(int)Math.ceil(startU*columns);
					int lastColumn=pixelsWide-1;
					if(firstColumn<0){
						firstColumn=0;
					}else if(firstColumn>lastColumn){
						firstColumn=lastColumn;
					}
					int endColumn=(int)((float)(Screen.width-WorldMapRenderer.maskX)/WorldMapRenderer.maskWidth*columns)-1;
					if(endColumn<0){
						lastColumn=0;
					}else if(endColumn<=lastColumn){
						lastColumn=endColumn;
					}
					float startV=(0.0F-WorldMapRenderer.maskY)/WorldMapRenderer.maskHeight;
					float rows=pixelsHigh;
					int firstRow=(int)Math.ceil(startV*rows);
					int lastRow=pixelsHigh-1;
					if(firstRow<0){
						firstRow=0;
					}else if(firstRow>lastRow){
						firstRow=lastRow;
					}
					int endRow=(int)((float)(Screen.height-WorldMapRenderer.maskY)/WorldMapRenderer.maskHeight*rows)-1;
					if(endRow<0){
						lastRow=0;
					}else if(endRow<=lastRow){
						lastRow=endRow;
					}
					if(lastColumn>=firstColumn&&lastRow>=firstRow){
						int exclusionX=WorldMapRenderer.exclusionX;
						int maskX=WorldMapRenderer.maskX;
						float scaleX=WorldMapRenderer.maskWidth;
						// The exclusion rectangle is mapped into mask cells in the same way; it is
						// only applied when exclusionHeight is positive.
						int exclusionLeft=(int)((exclusionX-maskX)/scaleX*columns);
						int exclusionRight=(int)((exclusionX+WorldMapRenderer.exclusionWidth-maskX)/scaleX*columns);
						int exclusionY=WorldMapRenderer.exclusionY;
						int maskY=WorldMapRenderer.maskY;
						float scaleY=WorldMapRenderer.maskHeight;
						int exclusionBottom=(int)((exclusionY-maskY)/scaleY*rows);
						int exclusionTop=(int)((exclusionY+WorldMapRenderer.exclusionHeight-maskY)/scaleY*rows);
						ByteBuffer pixels=WorldMapRenderer.mask.getPixels();
						long lit=0L;
						for(int row=firstRow;row<=lastRow;row++){
							boolean excludedRow=WorldMapRenderer.exclusionHeight>0&&row>=exclusionBottom&&row<=exclusionTop;
							for(int column=firstColumn;column<=lastColumn;column++){
								if(!excludedRow||column<exclusionLeft||column>exclusionRight){
									// Four bytes per pixel, row by row; a pixel counts as lit when
									// any of its first three bytes is non-zero, and the fourth is
									// ignored.
									int offset=(row*pixelsWide+column)*4;
									byte red=pixels.get(offset);
									byte green=pixels.get(offset+1);
									if(((pixels.get(offset+2)|(red|green))&0xff)!=0){
										lit+=1L;
									}
								}
							}
						}
						((Buffer)pixels).rewind();
						// pixelTotal minus lit, floored at zero; if the visible range is empty,
						// unlitPixels keeps the 0 set above.
						WorldMapRenderer.unlitPixels=Math.max(0L,WorldMapRenderer.pixelTotal-lit);
					}
				}
			}
		}
		float progress=WorldMapRenderer.transition;
		// A transition runs while transition is at least 0; once it has lasted 1.55s it is set to
		// the idle marker -1 and both of its textures are disposed.
		if(progress>=0.0F&&(WorldMapRenderer.transition=progress+delta)>=1.55F){
			WorldMapRenderer.transition=-1.0F;
			Texture oldTexture=WorldMapRenderer.oldTexture;
			if(oldTexture!=null){
				oldTexture.dispose();
				WorldMapRenderer.oldTexture=null;
			}
			Texture newTexture=WorldMapRenderer.newTexture;
			if(newTexture!=null){
				newTexture.dispose();
				WorldMapRenderer.newTexture=null;
			}
			WorldMapRenderer.transitionSource=null;
		}
		// introStage becomes 1 once 0.9 seconds have accumulated in total.
		if((WorldMapRenderer.introTimer+=delta)>0.9F){
			WorldMapRenderer.introStage=1;
		}
		ArrayList effects=WorldMapRenderer.effects;
		// Each effect ages by delta and is dropped after 1.1 seconds; iterating backwards keeps
		// removals from skipping entries.
		for(int i=effects.size()-1;i>=0;i--){
			if((((WorldMapRenderer.Effect)effects.get(i)).age+=delta)>1.1F){
				effects.remove(i);
			}
		}
		// The slideshow only advances with two or more slots while the current one is not the
		// world map; nextIndex is re-picked when a crossfade starts.
		if(entries.size()>=2&&!isWorldMap(getName(currentIndex))){
			if(!crossfading){
				if((idleTime+=delta)>=displayTime){
					idleTime=0.0F;
					crossfading=true;
					currentTime=0.0F;
					nextIndex=pickNext();
				}
			}else if((currentTime+=delta)>=crossfadeTime){
				crossfading=false;
				currentTime=0.0F;
				int previous=currentIndex;
				currentIndex=nextIndex;
				nextIndex=pickNext();
				release(previous);
			}
		}
	}

	public static final class Option{
		public final String name;
		public final boolean enabled;

		public Option(String name,boolean enabled){
			this.name=name;
			this.enabled=enabled;
		}
	}

	/** One entry per background the rotation can show. A built-in entry
	 * carries its name (the world map has no file); folder files do not. */
	public static final class Slot{
		/**
		 * Null until getTexture loads it; release and refresh dispose it and set it back to null.
		 */
		public LazyTexture texture;
		/**
		 * Set when loading throws, so getTexture stops retrying this slot.
		 */
		public boolean failed;
		public final String name;
		public final FileHandle file;

		public Slot(FileHandle file,String name){
			this.name=name;
			this.file=file;
		}

		public Slot(FileHandle file){
			this.name=null;
			this.file=file;
		}
	}

	/** The same as getInstance (the editor hub's name). */
	public static BackgroundManager get(){
		return getInstance();
	}
}
