/*
 * Creates a new blank scenario on disk and opens it in the editor. It writes political, landscape
 * and growth maps at the requested size, plus a background that is either scaled from the imported
 * image or filled with one colour. It also writes the country and scenario text files and copies
 * the template files. Then it selects the new ScenarioData on the owning screen and posts a
 * ScenarioTask. Every bitmap is kept in a local, so the finally block disposes whichever ones were
 * created, even after a failure.
 */
package app.editor;

import app.core.AppSupport;
import app.render2.PngWriter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import ru.nortarex.david.cgs.game.LanguageManager;

public final class BlankScenarioCreator
implements Runnable
{

	public final ScreenHolder creator;

	public final String scenarioId;

	public final String scenarioName;

	public final int year;

	public final int width;

	public final int height;

	public final byte[] imageBytes;

	public BlankScenarioCreator(ScreenHolder creator, String scenarioId, String scenarioName, int year, int width, int height, byte[] imageBytes)
	{
		this.creator = creator;
		this.scenarioId = scenarioId;
		this.scenarioName = scenarioName;
		this.year = year;
		this.width = width;
		this.height = height;
		this.imageBytes = imageBytes;
	}

	@Override
	public final void run()
	{
		EditorSelectScreen screen = this.creator.screen;
		Pixmap political = null;
		Pixmap landscape = null;
		Pixmap growth = null;
		Pixmap background = null;
		Pixmap source = null;
		try
		{
			// The directory is created before any write, and every file below resolves against it.
			FileHandle dir = ScenarioFileResolver.getFileHandle("scenarios/" + this.scenarioId + "/");
			dir.mkdirs();
			Pixmap.Format format = Pixmap.Format.RGBA8888;
			political = new Pixmap(this.width, this.height, format);
			Pixmap.Blending blending = Pixmap.Blending.None;
			// With blending set to None, drawing replaces pixels rather than mixing with them.
			political.setBlending(blending);
			Color white = Color.WHITE;
			political.setColor(white);
			political.fill();
			Color starterColor = Color.valueOf("C84B31");
			// The centred starter-country block covers a sixth of each side and is at least 8 px.
			// A 600×300 map gets a 100×50 block at (250, 125), and a 30-px side still gets 8 px.
			int markerWidth = Math.max(8, this.width / 6);
			int markerHeight = Math.max(8, this.height / 6);
			political.setColor(starterColor);
			political.fillRectangle((this.width - markerWidth) / 2, (this.height - markerHeight) / 2, markerWidth, markerHeight);
			PngWriter.writePng(dir.child(this.scenarioId + "_political.png"), political);

			landscape = new Pixmap(this.width, this.height, format);
			landscape.setBlending(blending);
			landscape.setColor(Color.valueOf("204A0B"));
			landscape.fill();
			PngWriter.writePng(dir.child(this.scenarioId + "_landscape.png"), landscape);

			growth = new Pixmap(this.width, this.height, format);
			growth.setBlending(blending);
			growth.setColor(white);
			growth.fill();
			PngWriter.writePng(dir.child(this.scenarioId + "_growth.png"), growth);

			byte[] bytes = this.imageBytes;
			if (bytes != null)
			{
				source = new Pixmap(bytes, 0, bytes.length);
				Pixmap sourceData = source;
				float targetWidth = this.width;
				float scaleX = sourceData.getWidth() / targetWidth;
				float targetHeight = this.height;
				float scaleY = sourceData.getHeight() / targetHeight;
				// Keep up to the imported image's resolution, at least the map size and at most 2048 px per side
				float limit = 2048;
				// Take a 400×300 map and a source whose size ratios to it are 3 and 2.5. The
				// larger ratio, 3, is under the cap of min(5.12, 6.83), so the background is
				// 1200×900. A source smaller than the map gives scale 1, which is the map size.
				float scale = Math.max(1.0F, Math.min(Math.max(scaleX, scaleY), Math.min(limit / targetWidth, limit / targetHeight)));
				int backgroundWidth = Math.max(1, Math.round(targetWidth * scale));
				int backgroundHeight = Math.max(1, Math.round(targetHeight * scale));
				background = new Pixmap(backgroundWidth, backgroundHeight, format);
				background.setFilter(Pixmap.Filter.BiLinear);
				background.setBlending(blending);
				// The whole source is stretched onto the background with bilinear filtering. The
				// source bitmap is released right after drawing.
				background.drawPixmap(sourceData, 0, 0, sourceData.getWidth(), sourceData.getHeight(), 0, 0, backgroundWidth, backgroundHeight);
				source.dispose();
				source = null;
			}
			else
			{
				background = new Pixmap(this.width, this.height, format);
				background.setBlending(blending);
				background.setColor(Color.valueOf("2C4A6EFF"));
				background.fill();
			}
			PngWriter.writePng(dir.child(this.scenarioId + "_bg_map.png"), background);
			PngWriter.writePng(dir.child(this.scenarioId + "_bg_map_base.png"), background);

			String starterName = LanguageManager.translate("editor_new_starter_country");
			FileHandle tags = dir.child("country_tags.txt");
			String colorText = starterColor.toString();
			// Color.toString gives eight hex digits with alpha last, so the first six form the tag
			// colour, which matches the block painted on the political map. "aaa" is the tag that
			// the name, government and diplomacy files refer to.
			tags.writeString("#" + colorText.substring(0, 6).toUpperCase() + " = aaa\n", false, "UTF-8");
			String names = "aaa = " + starterName + "\n";
			dir.child("country_names.txt").writeString(names, false, "UTF-8");
			dir.child("country_names_Eng.txt").writeString(names, false, "UTF-8");
			dir.child("country_names_Rus.txt").writeString(names, false, "UTF-8");
			dir.child("governments.txt")
					.writeString("// Starting government forms for countries\naaa = PRESIDENTIAL_REPUBLIC\n", false, "UTF-8");
			dir.child("diplomacy.txt")
					.writeString("// Starting diplomacy (alliances and relations)\n", false, "UTF-8");

			// A template is copied only when findTemplate returns one. A missing template is
			// skipped without error.
			for (String fileName : EditorSelectScreen.templateFiles)
			{
				FileHandle template = EditorSelectScreen.findTemplate(fileName);
				if (template != null)
				{
					template.copyTo(dir.child(fileName));
				}
			}

			float estimated = ScenarioData.estimateKmPerPixel(this.width, this.height);
			// A non-positive estimate falls back to 25 km per pixel.
			float kmPerPixel = estimated <= 0.0F ? 25.0F : estimated;
			dir.child("scenario.txt")
					.writeString("name=" + this.scenarioName + "\ndescription="
					+ LanguageManager.translate("editor_new_description") + "\nyear="
					+ this.year + "\nkm_per_pixel=" + kmPerPixel + "\n", false, "UTF-8");
			AppSupport.platform.log("EditorSelectScreen",
					"Created blank scenario " + this.scenarioId + " (" + this.width + "x" + this.height + ")");
			String description = LanguageManager.translate("editor_new_description");
			String path = "scenarios/" + this.scenarioId + "/";
			// The new entry is selected and the list refreshed before openingEditor is set, so the
			// posted ScenarioTask gets that same selected ScenarioData.
			screen.selectedMod = new ScenarioData(this.scenarioId, this.scenarioName, description, this.year, path);
			screen.refreshList();
			GameContext game = screen.game;
			ScenarioData selected = screen.selectedMod;
			game.openingEditor = true;
			game.post(new ScenarioTask(game, selected, 0));
		}
		catch (Exception e)
		{
			// Any failure is logged and shown as a translated error, and no ScenarioTask is
			// posted.
			AppSupport.platform.error("EditorSelectScreen", "Failed to create blank scenario " + this.scenarioId, e);
			screen.showError(LanguageManager.translate("editor_new_err_failed"));
		}
		finally
		{
			if (political != null)
			{
				political.dispose();
			}
			if (landscape != null)
			{
				landscape.dispose();
			}
			if (growth != null)
			{
				growth.dispose();
			}
			if (background != null)
			{
				background.dispose();
			}
			if (source != null)
			{
				source.dispose();
			}
		}
	}
}
