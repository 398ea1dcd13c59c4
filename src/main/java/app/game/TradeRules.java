/*
 * Keeps the list of disabled mod ids. The list is loaded once from the local file
 * disabled_mods.json when the shared instance is first requested, and save writes it back as a
 * JSON string array. isEnabled reports a mod as enabled unless its id is in the list. Both loading
 * and saving do nothing when Budget.fileHandler is null, and both log failures instead of
 * throwing, so a missing or unreadable file leaves the list empty.
 */
package app.game;

import com.badlogic.gdx.utils.Array;
import app.core.Budget;
import com.badlogic.gdx.utils.Json;

import com.badlogic.gdx.backends.android.g_2;

import com.badlogic.gdx.Files;

public final class TradeRules
{
	public static TradeRules instance;
	public Array<String> disabledMods = new Array<String>();
	
	public static TradeRules getInstance()
	{
		if(instance == null)
		{
			instance = new TradeRules();
			
            if (Budget.fileHandler != null)
            {
            	try
        		{
        			g_2 file = new g_2(null, "disabled_mods.json", Files.FileType.Local);
        			
        			if ( file.exists() )
        			{
        				Json json = new Json();
        				
        				String[] loaded = json.fromJson(String[].class, file);
        				
        				if (loaded != null)
        				{
        					// The list is cleared before copying so that only the file's ids
        					// remain; a null parse result leaves the list unchanged.
        					instance.disabledMods.clear();
        					for (String id : loaded) 
        					{
        						instance.disabledMods.add(id);
        					}
        				}
        			}
        		}
        		catch (Exception e)
        		{
    				if(Budget.platformConfig != null)
    				{
    					Budget.platformConfig.error("ModManager", "Failed to load disabled mods", e);
    				}
        		}
            }
		}
		
		return instance;
	}
	
	public boolean isEnabled( String modId )
	{
		boolean isDisabled = disabledMods.contains(modId, false);
		
		return !isDisabled;
	}
	
	public void save() 
	{
        if (Budget.fileHandler == null) return;
        
        try
		{
			g_2 file = new g_2(null, "disabled_mods.json", Files.FileType.Local);

			Json json = new Json();
			json.setOutputType(com.badlogic.gdx.utils.JsonWriter.OutputType.json);
			
			// An empty list saves an empty array, so on the next load every mod counts as enabled.
			String[] array = new String[disabledMods.size];
			
			for(int i = 0; i < disabledMods.size; i++)
			{
				array[i] = disabledMods.get(i);
			}
			
			String data = json.toJson(array);
			file.writeString(data, false, "UTF-8");
		}
		catch (Exception e)
		{
			if(Budget.platformConfig != null)
			{
				Budget.platformConfig.error("ModManager", "Failed to save disabled mods", e);
			}
		}
    }
}
