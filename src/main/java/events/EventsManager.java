/*
 * Runs scenario events on the day tick. load parses a script into an EventStore and clears all
 * per-scenario state. checkTriggers then fires due delayed events and scans each enabled event's
 * trigger on a throttled schedule. Matching countries go through fireEvent, which records the fire
 * and then either queues the event for the human player's dialog or picks and applies an AI option
 * by weight. Fire counts, cooldowns and last choices are kept per event and country tag in fires.
 * triggerEvent lets effects chain into other events, either at once or after a delay.
 */
package events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import app.core.Budget;
import ru.nortarex.david.cgs.game.CountryState;
import ru.nortarex.david.cgs.game.GameState;
import ru.nortarex.david.cgs.game.XorShiftRandom;

/**
 * Event engine. Scans the active scenario's triggers every day, fires events,
 * and resolves the player's choices.
 *
 * Perf note: this runs on the day tick, so event scanning is throttled.
 * Each event's trigger is only scanned every N days, and each event's first
 * check is offset by its id so work does not align to the exact same tick.
 */
public final class EventsManager {
    public static EventsManager instance;
    /**
     * Lazily creates the shared instance on the first call; later calls return the same object.
     */
    public static EventsManager getInstance(){ if(instance==null) instance=new EventsManager(); return instance; }

    // ---- loaded script ----
    public EventStore store = new EventStore();
    public String source = "";     // source last loaded

    // ---- scheduler ----
    /** eventId -> next global day to even consider scanning it */
    public final HashMap<String,Integer> nextCheckDay = new HashMap<String,Integer>();
    /** eventId|tag -> {count, lastDay, lastChoice} */
    public final HashMap<String,FireRecord> fires = new HashMap<String,FireRecord>();
    /** eventId -> already fired for someone (global_once) */
    public final HashSet<String> firedGlobal = new HashSet<String>();
    /** delayed events from triggerEvent: eventId for a country, due on fireDay */
    public final ArrayList<PendingEvent> pending = new ArrayList<PendingEvent>();
    // The same tables under the names the save code writes them by.
    public final HashSet<String> globallyFired = firedGlobal;
    public final HashMap<String,FireRecord> fireRecords = fires;
    public final ArrayList<PendingEvent> pendingEvents = pending;
    /** re-entrancy depth guard for trigger_event chain reactions */
    public int triggerDepth = 0;
    /** seeded from the game seed; drives AI option picks and trigger chances */
    public XorShiftRandom rng = new XorShiftRandom(24301L);

    /**
     * lastChoice of -1 means no option index has been recorded yet.
     */
    public static final class FireRecord { public int count=0; public int lastDay=Integer.MIN_VALUE; public int lastChoice=-1; }
    public static final class PendingEvent { public String eventId; public String countryTag; public int fireDay; }
    /**
     * The tag is lowercased with Locale.ROOT so "FRA" and "fra" share one record, and a null tag
     * becomes "?"; key("war", "FRA") gives "war|fra".
     */
    public static String key(String eventId, String tag){ return eventId + "|" + (tag==null ? "?" : tag.toLowerCase(Locale.ROOT)); }

    /** Loads a scenario's events and resets all scheduling state.
     *  src=null is treated as empty. */
    public final void load(String src){
        EventImageCache.clear();   // drop what was cached for the previous scenario
        if(src == null) src = "";
        source = src;
        store = EventStore.load(src);
        // Schedules, fire history, delayed events and the player dialog queue are all cleared so
        // nothing from the previous scenario carries over.
        nextCheckDay.clear();
        fires.clear();
        firedGlobal.clear();
        pending.clear();
        playerQueue.clear();
        long seed=24301L;
        // If reading the game seed throws, the fixed fallback seed is kept.
        try{ seed=GameState.getInstance().seed; }catch(Exception ignored){}
        // Mixing the seed with a fixed constant keeps it deterministic: the same game seed always
        // yields the same chance rolls and AI picks.
        rng=new XorShiftRandom(seed ^ 0x45564e54L);
        // With no events parsed the method returns here, so the call below runs only when at least
        // one event was loaded.
        if(store.events.isEmpty()) return;
        Budget.platformConfig.log("EventsManager", "Loaded "+store.events.size()
                +" event(s) for "+source);
    }

    // ---- player dialog queue (fired for the human-played country) ----------
    public static final class QueuedEvent { public final Event event; public final CountryState country;
        public QueuedEvent(Event e, CountryState c){ event=e; country=c; } }
    public final ArrayList<QueuedEvent> playerQueue = new ArrayList<QueuedEvent>();

    /** Applies the chosen option (if any) of a queued event, then drops the front queued event. */
    /** choosePlayerEventOption under the name the option dialog's listener calls it by. */
    public final void resolveOption(QueuedEvent q, EventOption opt){
        choosePlayerEventOption(q, opt);
    }

    public final void choosePlayerEventOption(QueuedEvent q, EventOption opt){
        // A null option only dequeues, without recording a choice or applying effects.
        if(opt!=null){
            Event ev=q.event;
            // The slot is the option's index in the full options list, not the visible list; -1
            // (not found) is ignored by setLastChoice.
            int slot=ev.options.indexOf(opt);
            CountryState cs=q.country;
            setLastChoice(ev, cs, slot);
            opt.applyEffects(cs);
        }
        // Removes index 0 regardless of which entry q is.
        if(!playerQueue.isEmpty()) playerQueue.remove(0);
    }

    /** Day tick: fire delayed events that are due, then scan eligible
     *  triggers. Each event is only scanned when its check day comes. */
    public final void checkTriggers(){
        if(store==null || store.events==null || store.events.isEmpty()) return;
        GameState gs=GameState.getInstance();
        // A game over or pause skips the whole tick, so delayed events wait instead of firing.
        if(gs.gameOver || gs.paused) return;
        int day=gs.day, ph=gs.currentYear();

        // due delayed events (scheduled through triggerEvent with a delay)
        if(!pending.isEmpty()){
            // Walking backwards lets remove(i) run without skipping entries. An event scheduled on
            // day 10 with delay 3 fires on the first unpaused tick with day >= 13.
            for(int i=pending.size()-1;i>=0;i--){
                PendingEvent pe=pending.get(i);
                if(pe.fireDay>day) continue;
                pending.remove(i);
                CountryState cs=gs.findCountry(pe.countryTag);
                // If the tagged country cannot be found the entry is dropped without firing.
                if(cs!=null) triggerEvent(0, pe.eventId, cs);   // delay 0: fire now
            }
        }

        for(int ei=0; ei<store.events.size(); ei++){
            Event ev=store.events.get(ei);
            if(ev==null || !ev.enabled || ev.id==null || ev.id.isEmpty()) continue;
            if(firedGlobal.contains(ev.id)) continue;
            EventTrigger t=ev.trigger;
            if(t==null || t.windowExpired(day, ph)) continue;

            // throttle global scans.
            Integer nxt=nextCheckDay.get(ev.id);
            if(nxt==null){
                // stagger first checks so events do not line up.
                int off=Math.abs((ev.id.hashCode() % Math.max(1,t.checkIntervalDays)));
                nxt=Integer.valueOf(day+off);
                nextCheckDay.put(ev.id, nxt);
            }
            if(day < nxt.intValue()) continue;
            // The next check is booked before the window test, so an event outside its window
            // still waits a full interval.
            nextCheckDay.put(ev.id, Integer.valueOf(day + Math.max(1,t.checkIntervalDays)));

            if(!t.inWindow(day, ph)) continue;

            // candidate countries by trigger scope
            ArrayList<CountryState> callbacks=new ArrayList<CountryState>();
            // PLAYER checks only the human country, TAGS only listed tags that exist, and any
            // other scope every country in the game.
            if("PLAYER".equals(t.scope)){
                CountryState player=gs.playerCountry;
                if(player!=null) callbacks.add(player);
            }else if("TAGS".equals(t.scope)){
                if(t.countryTags!=null){
                    for(int ti=0; ti<t.countryTags.size(); ti++){
                        CountryState tagged=gs.findCountry(t.countryTags.get(ti));
                        if(tagged!=null) callbacks.add(tagged);
                    }
                }
            }else{
                ConcurrentHashMap all=gs.countries;
                if(all!=null) callbacks.addAll(all.values());
            }
            for(int ci=0; ci<callbacks.size(); ci++){
                CountryState cs=callbacks.get(ci);
                if(cs==null || !t.allowsCountry(cs)) continue;

                // repeat/cooldown (before the pricy condition check)
                FireRecord fr=fires.get(key(ev.id, cs.getTag()));
                // Repeat rules apply only to countries that already have a record: non-repeatable
                // events never refire, maxFires of 0 or less means no cap, and the cooldown is at
                // least one day, so cooldownDays 5 with lastDay 10 allows the next fire from day
                // 15.
                if(fr!=null){
                    if(!t.repeatable) continue;
                    if(t.maxFires>0 && fr.count>=t.maxFires) continue;
                    if((day - fr.lastDay) < Math.max(1,t.cooldownDays)) continue;
                }
                if(!ev.conditionsHold(cs)) continue;
                // Chance below 100 percent rolls rng; negative percentages clamp to 0 before the
                // roll.
                if(t.chancePercent<100f && !rng.chance(Math.max(0f,t.chancePercent)/100f)) continue;

                fireEvent(ev, cs, day);
                // With global_once the first matching country claims the event and the remaining
                // candidates are not tried.
                if(t.globalOnce){ firedGlobal.add(ev.id); break; }
            }
            if(firedGlobal.contains(ev.id)) continue; // done, nothing more for it
        }
    }

    public final void fireEvent(Event ev, CountryState cs, int day){
        FireRecord fr=fires.get(key(ev.id, cs.getTag()));
        if(fr==null){ fr=new FireRecord(); fires.put(key(ev.id, cs.getTag()), fr); }
        // The count and lastDay are updated before resolution, so the fire counts for cooldowns
        // even when no option is visible.
        fr.count++; fr.lastDay=day;
        CountryState player=GameState.getInstance().playerCountry;
        // Silent events fire for the player as they would for an AI country, resolving
        // automatically.
        if(player!=null && cs==player && (ev.trigger==null || !ev.trigger.silent)){
            // player: queue for the player's choice instead of auto-resolving
            playerQueue.add(new QueuedEvent(ev, cs));
            Budget.platformConfig.log("EventsManager", "Event '"+ev.id+"' fired for the player on day "+day);
            return;
        }
        // resolve the AI's option now, picked by weight among the visible options
        List<EventOption> visible=ev.visibleOptions(cs);
        if(visible.isEmpty()) return;
        float total=0f;
        // Negative weights count as 0. With weights 1 and 3 the total is 4; a roll of 2.5 passes
        // the running sum 1 and stops at 4, choosing the second option. If all weights are 0 the
        // first visible option is used.
        for(int i=0;i<visible.size();i++) total += Math.max(0f, visible.get(i).aiWeight);
        EventOption choice=visible.get(0);
        if(total>0f){
            float roll=rng.nextFloat()*total;
            float sum=0f;
            for(int i=0;i<visible.size();i++){
                EventOption option=visible.get(i);
                sum+=Math.max(0f, option.aiWeight);
                if(roll<=sum){ choice=option; break; }
            }
        }
        int slot=ev.options.indexOf(choice); setLastChoice(ev, cs, slot);
        choice.applyEffects(cs);
    }
    /**
     * Negative slots are ignored; a record is created if the event never fired for this country.
     */
    public final void setLastChoice(Event ev, CountryState cs, int slot){
        if(slot<0) return;
        FireRecord fr=fires.get(key(ev.id, cs.getTag()));
        if(fr==null){ fr=new FireRecord(); fires.put(key(ev.id, cs.getTag()), fr); }
        fr.lastChoice=slot;
    }
    /** Reads back the fire history and delayed events a save wrote (see GameFlags.saveGame's eventsState). */
    public final void restoreState(String state){
        fires.clear(); firedGlobal.clear(); pending.clear();
        if(state==null || state.isEmpty()) return;
        String[] parts=state.split(";", -1);
        for(String id : parts[0].split(",")) if(!id.isEmpty()) firedGlobal.add(id);
        for(int i=1;i<parts.length;i++){
            String[] f=parts[i].split("\\|", -1);
            try{
                if(f.length==4 && f[0].equals("@")){
                    PendingEvent pe=new PendingEvent();
                    pe.eventId=f[1]; pe.countryTag=f[2]; pe.fireDay=Integer.parseInt(f[3]);
                    pending.add(pe);
                }else if(f.length>=5){
                    int n=f.length;
                    FireRecord fr=new FireRecord();
                    fr.count=Integer.parseInt(f[n-3]); fr.lastDay=Integer.parseInt(f[n-2]); fr.lastChoice=Integer.parseInt(f[n-1]);
                    fires.put(parts[i].substring(0, parts[i].length()-(f[n-3].length()+f[n-2].length()+f[n-1].length()+3)), fr);
                }
            }catch(NumberFormatException ignored){}
        }
    }
    public final void queueEvent(int delayDays, String eventId, CountryState cs){ triggerEvent(delayDays, eventId, cs); }
    /** Fire eventId for cs now (depth-capped chain) or schedule it after delayDays. */
    public final void triggerEvent(int delayDays, String eventId, CountryState cs){
        if(eventId==null || store==null) return;
        String id=eventId.trim();
        if(id.isEmpty()) return;
        // The id is trimmed before lookup; an unknown id is reported and ignored.
        Event target=store.byId(id);
        if(target==null){
            Budget.platformConfig.error("EventsManager", "trigger_event points at '"+id+"', which this scenario has no event for");
            return;
        }
        if(!target.enabled) return;
        if(firedGlobal.contains(target.id)) return;   // global_once dedupe
        int day=GameState.getInstance().day;
        // A delay only queues a PendingEvent due on the current day plus the delay, with the tag
        // lowercased; checkTriggers later calls back here with delay 0.
        if(delayDays>0){
            PendingEvent pe=new PendingEvent();
            pe.eventId=target.id;
            pe.countryTag=(cs.getTag()==null?"":cs.getTag().toLowerCase(Locale.ROOT));
            pe.fireDay=day+delayDays;
            pending.add(pe);
            return;
        }
        // Each nested immediate trigger from effects raises triggerDepth; at 16 the chain stops.
        if(triggerDepth>=16){      // chain-depth guard against trigger cycles
            Budget.platformConfig.error("EventsManager",
                    "Event chain is 16 deep at '"+id+"' \u2014 looks like a loop, stopping here");
            return;
        }
        triggerDepth++;
        // The finally block restores the depth even if fireEvent throws, so one failure does not
        // block later triggers.
        try{
            fireEvent(target, cs, day);
            // This path skips the trigger's scope, condition and chance checks, but still claims
            // global_once after firing.
            if(target.trigger!=null && target.trigger.globalOnce) firedGlobal.add(target.id);
        }finally{ triggerDepth--; }
    }
}
