/*
 * Holds lifetime player statistics in a lazily created shared instance backed by the
 * CGS_Statistics preferences store. getInstance reads every counter with a default of zero. It
 * also rebuilds per-scenario play counts from keys prefixed with played_, deleting any key whose
 * suffix holds characters other than letters, digits and underscores. save writes everything back,
 * resets dirty and pendingPlayTime, then asks Achievements to sync and ignores any failure there.
 * Callers change the public fields directly and then call save; recordTechResearched is one such
 * increment-then-save path.
 */
package app.game;

import app.core.Budget;

import com.badlogic.gdx.backends.android.o_2;

import java.util.HashMap;
import java.util.Map;

public final class GameStatistics 
{
    public static GameStatistics instance;
    
    public int gamesStarted;
    public int warsWon;
    public int warsLost;
    public float playTimeSeconds;
    public int provincesConquered;
    public int countriesCapitulated;
    public long casualtiesInflicted;
    public int maxProvincesHeld;
    public long maxPopulation;
    public int techsResearched;
    public int upgradesPurchased;
    public int friendsMade;
    public int enemiesMade;
    public int revolutionsSuppressed;
    public int epidemicsSurvived;
    public int maxPuppetsHeld;
    public int maxNukesBuilt;
    public int ticksWithoutWar;
    public int currentWinStreak;
    public long totalClicks;
    public int bestWinStreak;
    public int longestPeaceDays;
    public String lastScenarioPath;
    public int nukesLaunched;
    public HashMap<String, Integer> scenarioPlays = new HashMap<String, Integer>();
    public float pendingPlayTime = 0;
    public boolean dirty = false;
    
    public static GameStatistics getInstance() 
    {
        if (instance == null) 
        {
            instance = new GameStatistics();
            o_2 prefs = (o_2)Budget.platformConfig.getPreferences("CGS_Statistics");
            instance.playTimeSeconds = prefs.a.getFloat("playTimeSeconds", 0);
            instance.gamesStarted = prefs.a.getInt("gamesStarted", 0);
            instance.warsWon = prefs.a.getInt("warsWon", 0);
            instance.warsLost = prefs.a.getInt("warsLost", 0);
            instance.provincesConquered = prefs.a.getInt("provincesConquered", 0);
            instance.countriesCapitulated = prefs.a.getInt("countriesCapitulated", 0);
            instance.casualtiesInflicted = prefs.a.getLong("casualtiesInflicted", 0);
            instance.maxProvincesHeld = prefs.a.getInt("maxProvincesHeld", 0);
            instance.maxPopulation = prefs.a.getLong("maxPopulation", 0);
            instance.upgradesPurchased = prefs.a.getInt("upgradesPurchased", 0);
            instance.techsResearched = prefs.a.getInt("techsResearched", 0);
            instance.friendsMade = prefs.a.getInt("friendsMade", 0);
            instance.enemiesMade = prefs.a.getInt("enemiesMade", 0);
            instance.revolutionsSuppressed = prefs.a.getInt("revolutionsSuppressed", 0);
            instance.epidemicsSurvived = prefs.a.getInt("epidemicsSurvived", 0);
            instance.maxPuppetsHeld = prefs.a.getInt("maxPuppetsHeld", 0);
            instance.maxNukesBuilt = prefs.a.getInt("maxNukesBuilt", 0);
            instance.ticksWithoutWar = prefs.a.getInt("ticksWithoutWar", 0);
            instance.currentWinStreak = prefs.a.getInt("currentWinStreak", 0);
            instance.totalClicks = prefs.a.getLong("totalClicks", 0);
            // bestWinStreak never loads below the current streak: a stored best of 3 with a
            // current streak of 5 loads as 5.
            instance.bestWinStreak = Math.max(prefs.a.getInt("bestWinStreak", 0), instance.currentWinStreak);
            // longestPeaceDays likewise never loads below ticksWithoutWar: stored values of 10 and
            // 14 give 14.
            instance.longestPeaceDays = Math.max(prefs.a.getInt("longestPeaceDays", 0), instance.ticksWithoutWar);
            instance.nukesLaunched = prefs.a.getInt("nukesLaunched", 0);
            instance.lastScenarioPath = prefs.a.getString( "lastScenarioPath",null );
            instance.scenarioPlays.clear();
            
            Map<String, ?> all = prefs.a.getAll();
            boolean edited = false;
            for (String key : all.keySet()) 
            {
                if (key.startsWith("played_")) 
                {
                    // Cutting at index 7 drops the seven-character played_ prefix, so
                    // played_europe_1936 yields europe_1936.
                    String scenPath = key.substring(7);
                    
                    // Security: Only allow alphanumeric and underscores in keys
                    if (!scenPath.matches("[a-zA-Z0-9_]+")) 
                    {
                        // Each rejected key is removed from the store, and edited makes the code
                        // call prefs.b() once after the loop, only if something was removed.
                        prefs.a();
                        prefs.remove(key);
                        edited = true;
                        continue;
                    }
                    
                    try {
                        // A value that does not parse as an int, or is missing, throws and is
                        // skipped without notice, so that scenario gets no entry.
                        instance.scenarioPlays.put(scenPath, Integer.parseInt(all.get(key).toString()));
                    } catch (Exception e) {}
                }
            }
            if (edited) prefs.flush();
        }
        return instance;
    }
	
	public String getMostPlayedScenario() 
    {
        // Returns Unknown when the map is empty or no count is above 0, because a count is taken
        // only when it exceeds maxPlays, which starts at 0; on a tie, the entry met first in
        // HashMap order wins.
        String bestPath = "Unknown";
        int maxPlays = 0;
        for (java.util.Map.Entry<String, Integer> e : scenarioPlays.entrySet()) 
        {
            if (e.getValue() > maxPlays) 
            { 
                maxPlays = e.getValue(); 
                bestPath = e.getKey(); 
            }
        }
        return bestPath;
    }
	
    public void recordTechResearched() 
    {
        techsResearched++;
        // Each research writes the whole store, not just this counter.
        save();
    }
    
    // Write all statistics to the preferences
    public void save( ) 
    {
        // The same store name as getInstance is used, so the values written here are the ones read
        // on the next first load.
        o_2 p = (o_2) Budget.platformConfig.getPreferences("CGS_Statistics");
        p.putFloat( "playTimeSeconds",playTimeSeconds );
        p.putInteger( "gamesStarted",gamesStarted );
        p.putInteger( "warsWon",warsWon );
        p.putInteger( "warsLost",warsLost );
        p.putInteger( "provincesConquered",provincesConquered );
        p.putInteger( "countriesCapitulated",countriesCapitulated );
        p.a();
        p.putLong( "casualtiesInflicted",casualtiesInflicted );
        p.putInteger( "maxProvincesHeld",maxProvincesHeld );
        p.a();
        p.putLong( "maxPopulation",maxPopulation );
        p.putInteger( "upgradesPurchased",upgradesPurchased );
        p.putInteger( "techsResearched",techsResearched );
        p.putInteger( "friendsMade",friendsMade );
        p.putInteger( "enemiesMade",enemiesMade );
        p.putInteger( "revolutionsSuppressed",revolutionsSuppressed );
        p.putInteger( "epidemicsSurvived",epidemicsSurvived );
        p.putInteger( "maxPuppetsHeld",maxPuppetsHeld );
        p.putInteger( "maxNukesBuilt",maxNukesBuilt );
        p.putInteger( "ticksWithoutWar",ticksWithoutWar );
        p.putInteger( "currentWinStreak",currentWinStreak );
        p.a();
        p.putLong( "totalClicks",totalClicks );
        p.putInteger( "bestWinStreak",bestWinStreak );
        p.putInteger( "longestPeaceDays",longestPeaceDays );
        p.putInteger( "nukesLaunched",nukesLaunched );
        
        // A null path writes no value for that key.
        if( lastScenarioPath != null ) 
        {
			p.putString( "lastScenarioPath",lastScenarioPath );
		}
        
        // Only scenarios in the map are written, so keys deleted during loading never come back.
        for( Map.Entry<String,Integer> entry : scenarioPlays.entrySet() ) 
        {
            String pKey = "played_" + entry.getKey();
			p.putInteger( pKey, entry.getValue() );
		}
        
        // p.b() runs once after every value is set, and only then are dirty and pendingPlayTime
        // cleared.
        p.flush();
        dirty = false;
        pendingPlayTime = 0;
        
        try 
	    {
	        // Achievements sync runs after the statistics are stored, and any exception from it is
	        // swallowed, so it cannot make save fail.
	        Achievements.getInstance().sync();
	    } 
	    catch (Exception e) {}
    }



}
