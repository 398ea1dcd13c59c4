/*
 * Loads the selected parts of a scenario on a worker thread: layer bitmaps into an EnumMap, plus
 * the optional country roster, cities, diplomacy, region overlay (filled from the region bitmap),
 * terrain JSON and growth items. It also works out the map size. Everything is copied into
 * effectively-final locals and posted through AppSupport.platformConfig.o to a runnable that
 * installs it into panel.owner in a fixed order. The loaded map is the one piece of shared state,
 * and it owns the bitmaps until each is handed to the editor. Every path disposes what is left
 * over and resets panel.working.
 */
package app.cyrito;

import app.core.AppSupport;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import app.cyrito.ScenarioTransfer.MapLayer;
import app.editor.MapEditor;
import app.editor.MapEditor.ActionKind;
import app.editor.ScenarioData;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;

import ru.nortarex.david.cgs.game.LanguageManager;

/** Background step of a scenario import. It loads the selected layer bitmaps, the optional
	region overlay, the landscape config, the growth part, the countries, the cities and the
	diplomacy of a scenario, then hands all of it to the editor on the main thread in one go. */
public final class ScenarioImportWorker implements Runnable
{
	public final ScenarioImportPanel panel;
	public final EnumSet<MapLayer> layers;
	public final ScenarioData scenario;
	/**
	 * Gates only the country roster: when false, countryRecords stays null and the editor's
	 * countries are never touched.
	 */
	public final boolean replaceExisting;
	/**
	 * Read only when no political bitmap was loaded; a null size or a non-positive width or height
	 * turns into 0.
	 */
	public final ScenarioTransfer.Dimensions fallbackSize;

	public ScenarioImportWorker(ScenarioImportPanel panel, EnumSet<MapLayer> layers, ScenarioData scenario,
			boolean replaceExisting, ScenarioTransfer.Dimensions fallbackSize)
	{
		this.panel = panel;
		this.layers = layers;
		this.scenario = scenario;
		this.replaceExisting = replaceExisting;
		this.fallbackSize = fallbackSize;
	}

	@Override
	public final void run()
	{
		final ScenarioData scenario = this.scenario; // the scenario to import from
		// Owns each bitmap until it is removed and handed to the editor; the disposal loops below
		// free whatever is still in it.
		final EnumMap<MapLayer,Pixmap> loaded = new EnumMap<>(MapLayer.class); // the bitmaps loaded so far
		try
		{
			// Parts are loaded in partOrder, and only the parts listed there can ever be loaded.
			for(final MapLayer part : ScenarioImportPanel.partOrder) // step the order of the parts...
			{
				// only the parts the user selected
				if(!layers.contains(part))  continue;
				// cities and diplomacy are parsed as data, not as bitmaps
				if(part==MapLayer.CITIES || part==MapLayer.DIPLOMACY)  continue;
				// so get each of their images
				final Pixmap bitmap = ScenarioTransfer.loadLayer(scenario,part);
				// A null result just leaves the part out, so later loaded.get calls for it return
				// null and nothing of it is installed.
				if(bitmap!=null)  loaded.put(part,bitmap); // keep the ones that exist
			}
			// the country roster
			ArrayList countryRecords = null;
			if(replaceExisting)  countryRecords = ScenarioTransfer.loadCountries(scenario);
			ArrayList cityRecords = null; // the cities
			if(layers.contains(MapLayer.CITIES))  cityRecords = ScenarioTransfer.loadCities(scenario);
			ArrayList diplomacyEntries = null; // the diplomacy entries
			if(layers.contains(MapLayer.DIPLOMACY))  diplomacyEntries = ScenarioTransfer.loadDiplomacy(scenario);
			MapRegions regions = null; // the region overlay
			// The overlay is filled from the REGIONS bitmap. The count that comes back is 0 when
			// there is no overlay, a negative count later shows the "too many" toast, and a
			// positive one shows the "built" toast.
			if(layers.contains(MapLayer.REGIONS)) // region overlay
			{
				// an empty overlay without a scenario, else the scenario's own
				regions = (scenario==null)?
					new MapRegions():
					MapRegions.load(scenario.directory,scenario.folderName);
			}
			// build the regions from the loaded region bitmap
			final int regionStored = (regions==null)?0:ScenarioTransfer.buildRegions(regions,loaded.get(MapLayer.REGIONS));
			// the terrain config
			JsonValue terrainConfig = null;
			if(layers.contains(MapLayer.LANDSCAPE)) // landscape config
			{
				// The newer file name is tried first, then the older one. A parse failure is only
				// logged, so the import goes on with terrainConfig left null.
				FileHandle config = ScenarioTransfer.findFile(scenario,"terrain.json");
				// maybe with an older name?
				if(config==null)  config = ScenarioTransfer.findFile(scenario,"terrain_config.json");
				if(config!=null) // ok
				{
					try  {  terrainConfig = new JsonReader().parse(config);  }
					catch(Exception failed)
					{
						AppSupport.platformConfig.error("ScenarioTransfer","Failed to read terrain config of "+scenario.folderName,failed);
					}
				}
			}
			// the growth part
			ArrayList scenarioItems = null;
			if(layers.contains(MapLayer.GROWTH))  scenarioItems = ScenarioTransfer.loadScenarioItems(scenario);
			// the map size: that of the political bitmap if it was loaded, else the fallback size
			final Pixmap political = loaded.get(MapLayer.POLITICAL);
			final int mapW, mapH;
			// Example: a 1024×512 political bitmap gives mapW=1024 and mapH=512 whatever
			// fallbackSize says; without it, a fallback of width -5 and height 300 gives 0 and
			// 300.
			if(political!=null) // that's the size we use
			{
				mapW = political.getWidth();
				mapH = political.getHeight();
			}
			else // the fallback size, 0 where it is missing or not positive
			{
				if(fallbackSize==null || fallbackSize.width<=0)  mapW = 0;
				else  mapW = fallbackSize.width;
				if(fallbackSize==null || fallbackSize.height<=0)  mapH = 0;
				else  mapH = fallbackSize.height;
			}

			// local read-only copies for the main-thread runnable (anonymous Runnable needs effectively-final captures).
			final ArrayList countryList = countryRecords;
			final ArrayList cityList = cityRecords;
			final ArrayList diplomacyEntryList = diplomacyEntries;
			final MapRegions regionsReady = regions;
			final int regionCount = regionStored;
			final JsonValue terrain = terrainConfig;
			final ArrayList itemList = scenarioItems;
			// From here on the posted runnable owns the loaded map, and it must dispose every
			// bitmap it does not hand over.
			AppSupport.platformConfig.postRunnable(new Runnable()
			{
				@Override
				public final void run() // on the main thread
				{
					// This early return skips the finally block below, so it has to free the
					// bitmaps and clear the working flag itself.
					if(panel.statusPending) // nothing is applied, the loaded bitmaps are thrown away
					{
						for(final Pixmap handle : loaded.values())
							if(handle!=null)  handle.dispose(); // free the bitmaps
						loaded.clear();
						panel.working = false;
						return;
					}
					try
					{
						// the editor layers matching the loaded parts
						final ArrayList<ActionKind> editorLayers = new ArrayList<>();
						// EnumMap keys come back in enum order, and POLITICAL is still in the map
						// at this point, so it is listed too.
						for(final MapLayer layer : loaded.keySet()) // matching editor part
						{
							final ActionKind kind = switch(layer)
							{
								case POLITICAL->ActionKind.POLITICAL;
								case LANDSCAPE->ActionKind.LANDSCAPE;
								case GROWTH->ActionKind.GROWTH;
								case BACKGROUND->ActionKind.BACKGROUND;
								case REGIONS->ActionKind.REGIONS;
								case WASTELAND->ActionKind.WASTELAND;
								case RESOURCES->ActionKind.RESOURCES;
								default->null; // parts without an editor layer
							};
							if(kind!=null)  editorLayers.add(kind); // skipping null-kinds
						}
						// The editor is given the layer kinds before any image arrives.
						panel.owner.importLayers(editorLayers);
						// Removing the bitmap from loaded hands it to the editor, so the finally
						// block will not dispose it.
						Pixmap politicalInstalled = loaded.remove(MapLayer.POLITICAL);
						if(politicalInstalled!=null) // the political layer goes in first
							panel.owner.importLayerImage(ActionKind.POLITICAL,politicalInstalled);
						// POLITICAL was already removed, so this loop only installs the other
						// layers; each remove likewise hands its bitmap over.
						for(final MapLayer layer : ScenarioImportPanel.partOrder) // then every other loaded layer
						{
							final Pixmap handle = loaded.remove(layer); // its freshly loaded bitmap
							if(handle==null)  continue;
							final ActionKind kind = switch(layer)
							{
								case POLITICAL->ActionKind.POLITICAL;
								case LANDSCAPE->ActionKind.LANDSCAPE;
								case GROWTH->ActionKind.GROWTH;
								case BACKGROUND->ActionKind.BACKGROUND;
								case REGIONS->ActionKind.REGIONS;
								case WASTELAND->ActionKind.WASTELAND;
								case RESOURCES->ActionKind.RESOURCES;
								default->null; // parts without an editor layer
							};
							panel.owner.importLayerImage(kind,handle);
						}
						// the country roster, only when the scenario brought one
						if(countryList!=null && !countryList.isEmpty())
							panel.owner.importCountries(countryList,scenario);
						// the terrain config
						if(terrain!=null)  panel.owner.importTerrain(terrain);
						// then the growth part
						if(itemList!=null && !itemList.isEmpty())
							panel.owner.importScenarioItems(itemList);
						// the region overlay
						if(regionsReady!=null)  panel.owner.importOverlay(regionsReady);
						// the cities
						if(cityList!=null)
						{
							// Cities get the size derived above, which is 0×0 when there was
							// neither a political bitmap nor a usable fallback.
							panel.owner.importCities(mapW,mapH,cityList);
						}
						// the diplomacy replaces the editor's
						if(diplomacyEntryList!=null)
						{
							// The editor's whole diplomacy list is replaced, so an empty loaded
							// list clears it.
							final MapEditor screen = panel.owner.screen;
						    screen.diplomacy.clear();
						    screen.diplomacy.addAll(diplomacyEntryList);
							
						}
						// The count is the number of selected parts, cities and diplomacy
						// included, not the number of bitmaps loaded.
						final String done = LanguageManager.format("editor_transfer_done",
							String.valueOf(layers.size()),scenario.title);
						panel.owner.abortWithMessage(done);
						// a toast about the regions if any were built or there were too many, else the usual message
						if(regionCount<0)
							panel.showToast(LanguageManager.format("editor_transfer_regions_too_many",
								String.valueOf(2048)));
						else if(regionCount>0)
							panel.showToast(LanguageManager.format("editor_transfer_regions_built",String.valueOf(regionCount)));
						else
							panel.showToast(done);
					}
					catch(Exception failed)
					{
						// The parts already applied stay in the editor; the finally block still
						// frees the bitmaps that were not handed over.
						AppSupport.platformConfig.error("ScenarioImportPanel","Applying the import failed",failed);
						panel.showToast(ScenarioImportPanel.localize("editor_transfer_failed","Transfer failed"));
					}
					finally
					{
						// Only bitmaps never removed above are still here, for example after an
						// exception partway through installing.
						for(final Pixmap handle : loaded.values())
							if(handle!=null)  handle.dispose(); // free the bitmaps left over
						loaded.clear();
						panel.working = false;
					}
				}
			});
		}
		catch(Exception failed)
		{
			// Reached when loading or posting fails: every bitmap loaded so far is freed here, and
			// a runnable is posted to clear the working flag and show the failure toast.
			AppSupport.platformConfig.error("ScenarioImportPanel","Import from "+scenario.folderName+" failed",failed);
			for(final Pixmap handle : loaded.values())
				if(handle!=null)  handle.dispose(); // free the bitmaps
			AppSupport.platformConfig.postRunnable(new Runnable()
			{
				@Override
				public final void run()
				{
					panel.working = false;
					panel.showToast(ScenarioImportPanel.localize("editor_transfer_failed","Transfer failed"));
				}
			});
		}
	}
}
