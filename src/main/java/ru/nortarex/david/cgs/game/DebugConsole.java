/*
 * Turns one typed console line into a single game action and returns the text to display. execute
 * trims and splits the line on whitespace, lower-cases the first word to choose a handler, and
 * passes every handler the same word array with the command itself at index 0. Country-targeting
 * commands join the remaining words into a name, resolve it through listCountries and findCountry,
 * and then act on the shared GameState singleton and its warManager. Sandbox and lock commands
 * work mainly on MapScreen.instance and keep its flags in step with the matching GameState flags.
 * Resource, institution and upgrade commands change the player's Country or PlayerState directly.
 */
package ru.nortarex.david.cgs.game;

import app.editor.MapScreen;
import app.editor.NationInfo;
import app.editor.WarManager;
import app.game.Effects;

import java.util.Collection;
import java.util.Locale;
import app.core.Budget;

/**
 * Debug console commands. Every command except {@code help} and {@code ?}
 * marks the clean run as broken.
 */
public final class DebugConsole {

    /**
     * True for every non-blank command except {@code help} and {@code ?}.
     */
    public static boolean isExecutableCommand(String command) {
        // Null, empty and all-whitespace input all count as not executable, so the split below
        // always has a non-empty first token.
        if (command == null || command.trim().isEmpty()) return false;
        // Only the first word decides, compared with the root locale; for example "  HELP me"
        // gives the verb "help" and the result false.
        String verb = command.trim().split("\\s+")[0].toLowerCase(Locale.ROOT);
        // Every other verb returns true, including ones execute does not recognise, such as "foo".
        return !("help".equals(verb) || "?".equals(verb));
    }

    /**
     * All known countries that have a non-empty name.
     */
    public static java.util.ArrayList listCountries() {
        // Returns an empty list, never null, when there is no war manager or no player table.
        java.util.ArrayList out = new java.util.ArrayList();
        WarManager war = GameState.getInstance().warManager;
        if (war == null || war.playersByColor == null) return out;
        // The cast is unchecked; any non-NationInfo value in playersByColor would throw here at
        // run time.
        for (NationInfo info : war.playersByColor.values()) {
            // Skipping null and nameless entries keeps countries out of the matching that no
            // command could act on.
            if (info == null || info.name == null || info.name.isEmpty()) continue;
            out.add(info);
        }
        return out;
    }

    /**
     * Finds a country by exact name, then case-insensitive name, then a unique
     * case-insensitive prefix; {@code null} if none matches.
     */
    public static NationInfo findCountry(String query) {
        // joinArgs returns null for a command with no arguments, so that case ends here as "not
        // found".
        if (query == null || query.trim().isEmpty()) return null;
        String q = query.trim();
        // The list is rebuilt on every lookup, so it reflects the war manager's state at the time
        // of the call.
        java.util.ArrayList<NationInfo> list = listCountries();
        // Exact match first.
        for (NationInfo c : list) if (q.equals(c.getDisplayName())) return c;
        // Case-insensitive exact match.
        for (NationInfo c : list) if (q.equalsIgnoreCase(c.getDisplayName())) return c;
        // Unique case-insensitive prefix match.
        String lower = q.toLowerCase(Locale.ROOT);
        // With countries "France" and "Finland", the query "f" matches both prefixes, so count is
        // 2 and the result is null. The query "fr" matches only France and returns it.
        NationInfo hit = null;
        int count = 0;
        for (NationInfo c : list) {
            // When two names match the query exactly, the earlier passes have already returned the
            // first one in iteration order before this loop runs.
            if (c.getDisplayName().toLowerCase(Locale.ROOT).startsWith(lower)) { hit = c; count++; }
        }
        // Zero matches and ambiguous matches both yield null, and callers report either case as
        // "target not found".
        return count == 1 ? hit : null;
    }

    /**
     * Joins all arguments after the command word with single spaces, or
     * returns {@code null} when there are none.
     */
    public static String joinArgs(String[] commandArgs) {
        // Index 0 is always the command word, so fewer than two elements means no arguments were
        // given.
        if (commandArgs.length < 2) return null;
        StringBuilder sb = new StringBuilder();
        // Because execute splits on runs of whitespace, the words "United", "States" are rejoined
        // as "United States", whatever spacing was typed.
        for (int i = 1; i < commandArgs.length; i++) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(commandArgs[i]);
        }
        return sb.toString();
    }

    /**
     * Annexes the named country into the player's country, then builds and applies an annex plan
     * from the current lease index.
     */
    public static String annex(String[] commandArgs) {
        GameState gm = GameState.getInstance();
        // The first guard checks the player country before any name lookup, so an empty game
        // reports a missing player rather than a missing target.
        CountryState player = GameState.getInstance().playerCountry;
        if (player == null) return "No active player country found.";

        String targetName = joinArgs(commandArgs);
        NationInfo target = findCountry(targetName);
        if (target == null) return "❌ Ошибка: Цель не найдена. Укажите имя страны (например 'annex France').";

        // The player's id is looked up by the player's name. The self-annex check below applies
        // only when that lookup gives an id other than -1.
        int playerId = gm.warManager.findNameId(player.getName());
        int targetId = target.id;
        if (playerId == targetId && playerId != -1) return "❌ Ошибка: Нельзя аннексировать свою собственную страну.";

        // Called with the player id first and the target id second, followed by false.
        gm.warManager.transferProvince(playerId, targetId, false);

        if (gm.warManager != null) {
            LeaseIndex leases = gm.getLeaseIndex();
            // The plan is built only after the transfer, so it sees the war manager's state after
            // the annexation.
            GameState.AnnexPlan plan = GameState.createAnnexPlan(gm.warManager, leases);
            if (plan != null) {
                // The pending flag and the lease hash are set before applyAnnexPlan runs, so they
                // are already recorded while the plan is applied. The hash is read from the same
                // LeaseIndex the plan was built from.
                gm.annexPlanPending = true;
                gm.annexPlanHash = leases.hash;
                gm.applyAnnexPlan(plan);
            }
        }

        // The success text is returned whether or not a plan was created.
        return "  ✓ Successfully annexed " + target.name + " into " + player.getName() + ".";
    }

    /**
     * Declares war on the named country, using the same lookup and self-target guard as annex.
     */
    public static String declareWar(String[] commandArgs) {
        GameState gm = GameState.getInstance();
        CountryState player = GameState.getInstance().playerCountry;
        if (player == null) return "No active player country found.";

        String targetName = joinArgs(commandArgs);
        NationInfo target = findCountry(targetName);
        if (target == null) return "❌ Ошибка: Цель не найдена. Укажите имя страны (например 'declare_war France').";

        int playerId = gm.warManager.findNameId(player.getName());
        int targetId = target.id;
        if (playerId == targetId && playerId != -1) return "❌ Ошибка: Нельзя объявить войну самому себе.";

        // The fixed reason string labels the war as coming from the console, and the trailing
        // argument is always false.
        gm.warManager.declareWar(playerId, targetId, "Debug Console Command", false);

        return "  ✓ Declared war on " + target.name + ".";
    }

    /**
     * Starts a strike effect from the player's country toward the named one. Unlike annex, this
     * method has no self-target guard.
     */
    public static String launchNuke(String[] commandArgs) {
        GameState gm = GameState.getInstance();
        CountryState player = GameState.getInstance().playerCountry;
        if (player == null) return "No active player country found.";

        String targetName = joinArgs(commandArgs);
        NationInfo target = findCountry(targetName);
        if (target == null) return "❌ Ошибка: Цель не найдена. Укажите имя страны (например 'launch_nuke France').";

        // The player id is passed on as returned, including -1 when the name lookup fails.
        int playerId = gm.warManager.findNameId(player.getName());
        int targetId = target.id;

        // The four coordinates are fixed constants, so every strike uses the same positions
        // whichever countries are involved.
        Effects.getInstance().launchStrike(400, 200, 500, 300, playerId, targetId);

        return "  ✓ Launched nuclear strike against " + target.name + ".";
    }

    /**
     * {@code lockcountry [on|off]}; without an argument the lock is toggled.
     */
    public static String lockCountry(String[] commandArgs) {
        // Works only while a MapScreen instance exists; otherwise nothing changes.
        MapScreen s = MapScreen.instance;
        if (s == null) return "No active game found.";
        // A null value is passed on unchanged, and per this method's own doc that means toggle.
        Boolean explicit = null;
        if (commandArgs.length > 1) {
            String a = commandArgs[1].toLowerCase(Locale.ROOT);
            // Accepted words are case-insensitive because of the lower-casing above; for example
            // "lockcountry ON" sets the lock.
            if ("on".equals(a) || "true".equals(a) || "1".equals(a) || "enable".equals(a)) explicit = Boolean.TRUE;
            else if ("off".equals(a) || "false".equals(a) || "0".equals(a) || "disable".equals(a)) explicit = Boolean.FALSE;
            else return "Usage: lockcountry [on|off] (no argument toggles).";
        }
        // The message shown comes straight from setCountryLock.
        return s.setCountryLock(explicit);
    }

    /**
     * {@code sandbox [on|off|lock|unlock]}; without an argument sandbox mode is toggled.
     */
    public static String sandbox(String[] commandArgs) {
        // Toggles sandbox mode on the map screen and in game state, or with lock/unlock only
        // changes the country lock.
        GameState gm = GameState.getInstance();
        MapScreen s = MapScreen.instance;
        if (s == null) return "No active game found.";
        // "sandbox lock|unlock" only switches the country lock, without sandbox-mode side effects;
        // an unrecognised value after "lock" toggles the lock.
        if (commandArgs.length > 1 && ("lock".equalsIgnoreCase(commandArgs[1])
                || "unlock".equalsIgnoreCase(commandArgs[1]))) {
            // "sandbox lock" gives TRUE, "sandbox lock off" gives FALSE, "sandbox lock maybe"
            // gives null, and "sandbox unlock" gives FALSE whatever follows it.
            Boolean want = "lock".equalsIgnoreCase(commandArgs[1])
                    ? (commandArgs.length > 2
                        ? (("on".equalsIgnoreCase(commandArgs[2]) || "true".equalsIgnoreCase(commandArgs[2])
                            || "1".equals(commandArgs[2])) ? Boolean.TRUE
                            : (("off".equalsIgnoreCase(commandArgs[2]) || "false".equalsIgnoreCase(commandArgs[2])
                                || "0".equals(commandArgs[2])) ? Boolean.FALSE : null))
                        : Boolean.TRUE)
                    : Boolean.FALSE;
            return s.setCountryLock(want);
        }
        // The parsing below mirrors lockCountry, but an unrecognised word returns the sandbox
        // usage text instead.
        Boolean explicit = null;
        if (commandArgs.length > 1) {
            String a = commandArgs[1].toLowerCase(Locale.ROOT);
            if ("on".equals(a) || "true".equals(a) || "1".equals(a) || "enable".equals(a)) explicit = Boolean.TRUE;
            else if ("off".equals(a) || "false".equals(a) || "0".equals(a) || "disable".equals(a)) explicit = Boolean.FALSE;
            else return "Usage: sandbox [on|off|lock|unlock] (no argument toggles).";
        }
        // A toggle inverts gm.sandboxEnabled, while the "already" check just below compares
        // against s.sandboxMode. The command is a no-op only when the requested state equals the
        // screen's flag.
        boolean desired = (explicit != null) ? explicit.booleanValue() : !gm.sandboxEnabled;
        // An early return here means a repeated "sandbox on" neither marks the run again nor logs
        // anything.
        if (desired == s.sandboxMode) {
            return "Sandbox mode is already " + (desired ? "on" : "off") + ".";
        }
        if (desired) {
            // Remember whether the country lock was set by entering sandbox mode.
            s.dragging4 = !s.locked;
            s.sandboxMode = true;
            s.locked = true;
            // The run is marked only when gm.sandboxEnabled was still false, so re-entering while
            // game state already had sandbox enabled does not mark it again.
            if (!gm.sandboxEnabled) WarBalance.markRunBroken("cleanrun_r_sandbox");
            gm.sandboxEnabled = true;
            // This refresh runs only on entry; the exit branch below resets the flags and panels
            // directly.
            gm.refreshSandbox(true);
            if (s.buildQueuePanel != null) s.buildQueuePanel.setSandboxActive(true);
        } else {
            s.sandboxMode = false;
            gm.sandboxEnabled = false;
            // The lock is released, and the player colour restored from playerColorKey, only when
            // dragging4 was set on entry.
            if (s.dragging4) {
                s.locked = false;
                gm.sandboxCountryLocked = false;
                int pc = s.playerColorKey;
                // -1 means no stored colour key, in which case the world's player colour is left
                // unchanged.
                if (pc != -1 && s.world != null) s.world.setPlayerColor(pc);
            }
            // Cleared on every exit, so the next entry records the lock state afresh.
            s.dragging4 = false;
            if (s.buildQueuePanel != null) s.buildQueuePanel.setSandboxActive(false);
            if (s.dimmerPanel != null) s.dimmerPanel.setVisible(false);
        }
        // Logs only actual changes, because the "already" case returned earlier.
        Budget.log("MapScreen", "Sandbox/God mode: console toggle -> " + desired);
        return "Sandbox mode " + (desired ? "enabled" : "disabled") + ".";
    }

    /**
     * Executes a console command line and returns the text to show.
     */
    public static String execute(String commandText) {
        // Blank input returns an empty string before any run marking or dispatch.
        if (commandText == null || commandText.trim().isEmpty()) {
            return "";
        }

        // Leading and trailing whitespace is removed first, so the first element is always the
        // command word and the handlers' argument indices line up.
        String[] parts = commandText.trim().split("\\s+");
        String cmd = parts[0].toLowerCase(Locale.ROOT);

        // Every command except help breaks the clean run, checked ahead of dispatch.
        if (isExecutableCommand(commandText)) {
            // This runs before dispatch, so unknown commands, commands that fail their usage
            // checks, and commands that throw all still mark the run broken.
            WarBalance.markRunBroken("cleanrun_r_console");
        }

        // Any Exception from a handler becomes a message instead of propagating; only the
        // exception's message text is shown.
        try {
            String result;
            switch (cmd) {
                case "add":
                case "give":
                    result = give(parts);
                    break;
                case "remove":
                case "deduct":
                case "sub":
                    result = remove(parts);
                    break;
                case "set":
                    result = set(parts);
                    break;
                case "set_click_multiplier":
                case "click_multiplier":
                case "clickmult":
                    result = setClickMultiplier(parts);
                    break;
                case "reset":
                    result = softReset();
                    break;
                case "reset_full":
                case "full_reset":
                    // Performs the reset directly rather than through a handler method; the text
                    // returned is fixed.
                    GameState.reset();
                    result = "Full Reset executed via GameManager.reset(). Scenario unloaded.";
                    break;
                case "simulate":
                case "sim":
                    result = simulate(parts);
                    break;
                case "annex":
                    result = annex(parts);
                    break;
                case "war":
                case "declare_war":
                    result = declareWar(parts);
                    break;
                case "nuke":
                case "launch_nuke":
                    result = launchNuke(parts);
                    break;
                case "scenario":
                case "start_scenario":
                {
                    GameState currentGm = GameState.getInstance();
                    // The path is either the first argument or the current scenario path, read
                    // before the reset. It is used only in the returned message; GameState.reset()
                    // is called without it.
                    String currentFilePath = (parts.length > 1) ? parts[1] : currentGm.warManager.label;
                    GameState.reset();
                    result = "  ✓ Scenario reset triggered for path: '" + currentFilePath + "'.";
                    break;
                }
                case "sandbox":
                case "sandbox_mode":
                    result = sandbox(parts);
                    break;
                case "inst":
                case "institutions":
                    result = setInstitutionProgress(parts);
                    break;
                case "focus":
                    result = focus(parts);
                    break;
                case "perk":
                case "reform":
                    result = reform(parts);
                    break;
                case "lock_country":
                case "lockcountry":
                    result = lockCountry(parts);
                    break;
                case "help":
                case "?":
                    // The help text is static and lists only some of the accepted aliases, such as
                    // "war", "nuke" and "sim".
                    result = "Available Debug Commands:\n"
                        + " - give <type> <amount> : Grant resource/units (e.g. give gold 5000, give tanks 10)\n"
                        + " - remove <type> <amount> : Deduct resource/units (e.g. remove infantry 5)\n"
                        + " - set <type> <amount> : Set exact resource/unit amount\n"
                        + " - set_click_multiplier <lvl> : Set click power level (x1, x10, x100)\n"
                        + " - simulate <seconds> : Fast-forward passive income (max 3600s)\n"
                        + " - annex [country] : Annex target country or selected country\n"
                        + " - declare_war [country] : Declare war on target or selected country\n"
                        + " - launch_nuke [country] : Launch nuclear strike on target or selected country\n"
                        + " - sandbox [on|off] : Toggle Sandbox/God mode (no argument flips it)\n"
                        + " - start_scenario <name> : Reload/start scenario by name\n"
                        + " - inst [institution xp [momentum]] : Show the player's institutions; set one's development experience and momentum (e.g. inst army 3440 60 = 8 points at peak tempo)\n"
                        + " - focus <slot 1-2> <institution|none> : Set a goal of the state for free, form still applies (e.g. focus 1 industry)\n"
                        + " - reform <institution> <path 1-3> <step 1-6|none> : Adopt a reform for free with what it stands on, or clear the tree (e.g. reform army 3 6)\n"
                        + " - reset : Soft reset player resources & upgrade levels\n"
                        + " - reset_full : Complete GameManager reset (returns to scenario select)\n"
                        + " - help : Show this help menu";
                    break;
                default:
                    // Echoes the lower-cased first word, not the original spelling.
                    result = "Unknown command: '" + cmd + "'. Type 'help' for command list.";
            }
            return result;
        } catch (Exception ex) {
            // The result is a normal return value, so the caller cannot tell a failed command from
            // a successful one except by its text.
            return "Error executing command: " + ex.getMessage();
        }
    }

    /**
     * {@code reform <institution> <path> <step>} adopts a node for free together
     * with its prerequisites; {@code reform <institution> none} clears the tree.
     */
    public static String reform(String[] parts) {
        // Adopts a reform node and a chain of its prerequisites, or clears the institution's whole
        // reform tree, then shows the institution summary.
        CountryState player = GameState.getInstance().playerCountry;
        if (player == null) return "No player country.";
        if (parts.length < 3) return "Usage: reform <industry|army|science|trade|diplomacy|bureaucracy> <path 1-3> <step 1-14>, or reform <institution> none";
        // A negative result means the name was not recognised; the branch is validated again below
        // through isValidBranch.
        int branch = InstitutionRules.parseInstitution(parts[1]);
        if (branch < 0) return "Unknown institution '" + parts[1] + "'.";
        // With "none" as the second argument, the path and step words are never read, so "reform
        // army none" needs only three words.
        boolean clear = "none".equalsIgnoreCase(parts[2]);
        int node;
        if (!clear) {
            if (parts.length < 4) return "Usage: reform <industry|army|science|trade|diplomacy|bureaucracy> <path 1-3> <step 1-14>, or reform <institution> none";
            int path;
            int stepNumber;
            try {
                // The path and step are typed 1-based and stored 0-based; "reform army 3 6" gives
                // path 2 and step 5.
                path = Integer.parseInt(parts[2]) - 1;
                stepNumber = Integer.parseInt(parts[3]);
            } catch (NumberFormatException e) {
                return "Usage: reform <industry|army|science|trade|diplomacy|bureaucracy> <path 1-3> <step 1-14>, or reform <institution> none";
            }
            int step = stepNumber - 1;
            if (path < 0 || path >= 3 || step < 0
                    || step >= (InstitutionRules.isValidBranch(branch) && path >= 0 && path < 3 ? InstitutionRules.pathLengths[branch * 3 + path] : 0)) {
                return "Usage: reform <industry|army|science|trade|diplomacy|bureaucracy> <path 1-3> <step 1-14>, or reform <institution> none";
            }
            // From here on, node is a single bit position in the branch's 64-bit adopted mask.
            node = InstitutionRules.nodeIndex(path, step);
        } else {
            node = -1;
        }
        String result;
        if (!InstitutionRules.isValidBranch(branch)) {
            result = "Unknown branch.";
        } else if (node != -1) {
            if (!InstitutionRules.isValidNode(branch, node)) {
                // The message derives the path as node / 14 to show the maximum step for that
                // path.
                int nodePath = node / 14;
                result = "Node must be path 1-3 and step 1-"
                        + (InstitutionRules.isValidBranch(branch) && nodePath >= 0 && nodePath < 3 ? InstitutionRules.pathLengths[branch * 3 + nodePath] : 0)
                        + ".";
            } else {
                // The loaded mask is modified locally and written back only once, after the
                // prerequisite walk.
                long adopted = InstitutionRules.adoptedMask(branch, player);
                if (InstitutionRules.isExclusiveNode(branch, node)) {
                    // For an exclusive node, every other exclusive node's bit is cleared first, so
                    // only one of them can remain adopted.
                    adopted &= ~(InstitutionRules.exclusiveMask(branch) & ~(1L << node));
                }
                // Adopt the node and walk down its prerequisites, preferring ones already adopted.
                long prerequisites;
                // Each pass moves to the lowest set bit of the remaining prerequisites. If the
                // prerequisites are 0b1010 and bit 3 is already adopted, the mask narrows to
                // 0b1000 and the walk continues at node 3.
                for (; node >= 0; node = Long.numberOfTrailingZeros(prerequisites)) {
                    // Nodes that conflict with the current node are dropped before its own bit is
                    // set, so the conflict mask can never remove the node just added.
                    adopted = (adopted & ~InstitutionRules.conflictMask(branch, node)) | (1L << node);
                    prerequisites = InstitutionRules.prerequisiteMask(branch, node);
                    if (prerequisites == 0L) {
                        break;
                    }
                    long adoptedPrerequisites = prerequisites & adopted;
                    // If no prerequisite is adopted yet, all of them stay candidates and the
                    // lowest-numbered one is chosen.
                    if (adoptedPrerequisites != 0L) {
                        prerequisites = adoptedPrerequisites;
                    }
                }
                // normalizeMask is applied to the final mask before it is stored, so the stored
                // value can differ from the one built in the loop.
                InstitutionRules.setAdoptedMask(branch, InstitutionRules.normalizeMask(branch, adopted), player);
                result = null;
            }
        } else {
            // Clearing stores an empty mask without checking prerequisites or exclusivity.
            InstitutionRules.setAdoptedMask(branch, 0L, player);
            result = null;
        }
        // A null result marks success, in which case the current institution summary is shown
        // instead.
        return result == null ? InstitutionRules.describe(player) : result;
    }

    /**
     * {@code focus <slot 1-2> <institution|none>} sets or clears a state goal for free.
     */
    public static String focus(String[] parts) {
        // Starts as the slot error, so a non-numeric slot or one outside 1..2 returns this text.
        // The institution word is still validated first, so "focus 5 foo" reports the unknown
        // institution.
        String result = "Slot must be 1..2.";
        CountryState player = GameState.getInstance().playerCountry;
        if (player == null) return "No player country.";
        if (parts.length < 3) return "Usage: focus <slot 1-2> <industry|army|science|trade|diplomacy|bureaucracy|none>";
        int slotNumber;
        try {
            slotNumber = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return result;
        }
        int slot = slotNumber - 1;
        boolean clear = "none".equalsIgnoreCase(parts[2]);
        // -1 is the marker for clearing the slot and is also what gets stored as the focus.
        int branch = clear ? -1 : InstitutionRules.parseInstitution(parts[2]);
        if (!clear && branch < 0) return "Unknown institution '" + parts[2] + "'.";
        if (slot >= 0 && slot < 2) {
            result = null;
            if (branch == -1) {
                InstitutionRules.setFocus(player, slot, -1);
                // Clearing the focus also sets that slot's momentum to 0.
                InstitutionRules.setFocusMomentum(player, slot, 0);
            } else if (!InstitutionRules.isValidBranch(branch)) {
                result = "Unknown branch.";
            } else {
                int currentSlot = InstitutionRules.findFocusSlot(branch, player);
                // If the institution already sits in the same slot, this check passes, and the
                // focus and momentum are simply written again.
                if (currentSlot >= 0 && currentSlot != slot) {
                    result = "Already in another slot.";
                } else if (!InstitutionRules.isAllowedUnderForm(player.currentForm, branch)) {
                    result = "Not allowed under the current form of government.";
                } else {
                    InstitutionRules.setFocus(player, slot, branch);
                    // A newly set focus always starts at momentum 120.
                    InstitutionRules.setFocusMomentum(player, slot, 120);
                }
            }
        }
        if (result == null) result = InstitutionRules.describe(player);
        return result;
    }

    /**
     * Adds a non-negative amount of any named resource to the player and reports the stored value
     * before and after.
     */
    public static String give(String[] parts) {
        if (parts.length < 3) return "Usage: give <type> <amount> (e.g. give gold 5000)";
        String type = parts[1];
        long amount;
        try {
            amount = Long.parseLong(parts[2]);
        } catch (NumberFormatException e) {
            return "Invalid amount: " + parts[2];
        }
        // Zero passes this check and leaves the stockpile unchanged.
        if (amount < 0L) return "Amount must be positive for 'give'. Use 'remove' to deduct.";

        CountryState player = GameState.getInstance().playerCountry;
        if (player == null) return "No active game / player country found.";

        // An unrecognised type is not rejected; its lower-cased word is used directly as the
        // resource key.
        ResourceType rt = ResourceType.parseResource(type);
        String key;
        String typeName;
        if (rt != null) {
            key = rt.key;
            typeName = rt.displayName;
        } else {
            key = type.toLowerCase(Locale.ROOT);
            typeName = key;
        }

        // Both reported values are read back from the country, not computed from the amount given.
        long oldV = player.getResourceAmount(key);
        player.addResourceAmount(key, amount);
        long newV = player.getResourceAmount(key);

        return "Granted " + amount + " " + typeName + ". (" + oldV + " -> " + newV + ")";
    }

    /**
     * {@code inst [institution xp [momentum]]}: sets an institution's experience
     * and momentum, then shows the player's institutions.
     */
    public static String setInstitutionProgress(String[] parts) {
        // Without an institution and an experience value, this only shows the current summary.
        CountryState player = GameState.getInstance().playerCountry;
        if (player == null) return "No player country.";
        if (parts.length < 3) return InstitutionRules.describe(player);
        int key = InstitutionRules.parseInstitution(parts[1]);
        if (key < 0) return "Unknown institution '" + parts[1] + "'. Use: industry army science trade diplomacy bureaucracy";
        try {
            int exp = Integer.parseInt(parts[2]);
            // Experience is clamped between 0 and the experience needed for the institution's
            // maximum level, and progress is reset to 0.
            if (InstitutionRules.isValidBranch(key)) { InstitutionRules.setExperience(player, key, Math.max(0, Math.min(InstitutionRules.experienceForLevel(InstitutionRules.maxLevel(key)), exp))); InstitutionRules.setProgress(player, key, 0); }
            if (parts.length >= 4) {
                // Momentum is clamped to 0..120 and stored multiplied by 100, so 60 becomes 6000
                // and 500 becomes 12000. If this word is not numeric, the experience above is
                // already stored when the error text is returned.
                int mom = Integer.parseInt(parts[3]);
                if (InstitutionRules.isValidBranch(key)) InstitutionRules.setMomentum(player, key, Math.max(0, Math.min(120, mom)) * 100);
            }
        } catch (NumberFormatException e) {
            return "Experience and momentum must be whole numbers.";
        }
        return InstitutionRules.describe(player);
    }

    /**
     * Mirrors give, but deducts through deductResourceAmount and reports the stored value before
     * and after.
     */
    public static String remove(String[] parts) {
        if (parts.length < 3) return "Usage: remove <type> <amount> (e.g. remove infantry 10)";
        String type = parts[1];
        long amount;
        try {
            amount = Long.parseLong(parts[2]);
        } catch (NumberFormatException e) {
            return "Invalid amount: " + parts[2];
        }
        // A negative amount is refused rather than turned into an addition.
        if (amount < 0L) return "Amount must be positive for 'remove'. Use 'give' to add.";

        CountryState player = GameState.getInstance().playerCountry;
        if (player == null) return "No active game / player country found.";

        // Key resolution is the same as in give, so an unrecognised word deducts from a raw
        // lower-cased key.
        ResourceType rt = ResourceType.parseResource(type);
        String key;
        String typeName;
        if (rt != null) {
            key = rt.key;
            typeName = rt.displayName;
        } else {
            key = type.toLowerCase(Locale.ROOT);
            typeName = key;
        }

        long oldV = player.getResourceAmount(key);
        player.deductResourceAmount(key, amount);
        long newV = player.getResourceAmount(key);

        return "Removed " + amount + " " + typeName + ". (" + oldV + " -> " + newV + ")";
    }

    /**
     * Moves a resource to an exact amount by adding or deducting the difference from its current
     * value; "set click" changes the click level instead.
     */
    public static String set(String[] parts) {
        if (parts.length < 3) return "Usage: set <type> <target_amount> (e.g. set tanks 50)";
        if ("click_multiplier".equalsIgnoreCase(parts[1]) || "click".equalsIgnoreCase(parts[1])) {
            // setClickMultiplier reads the level from the last argument.
            return setClickMultiplier(new String[]{parts[0], parts[2]});
        }
        String type = parts[1];
        long target;
        try {
            target = Long.parseLong(parts[2]);
        } catch (NumberFormatException e) {
            return "Invalid amount: " + parts[2];
        }
        // Negative targets become 0, so "set gold -5" empties the stockpile.
        if (target < 0L) target = 0L;

        CountryState player = GameState.getInstance().playerCountry;
        if (player == null) return "No active game / player country found.";

        ResourceType rt = ResourceType.parseResource(type);
        String key;
        String typeName;
        if (rt != null) {
            key = rt.key;
            typeName = rt.displayName;
        } else {
            key = type.toLowerCase(Locale.ROOT);
            typeName = key;
        }

        long oldV = player.getResourceAmount(key);
        // With 80 stored and a target of 50, 30 is deducted; with 20 stored, 30 is added; an equal
        // amount calls neither method.
        if (oldV > target) {
            player.deductResourceAmount(key, oldV - target);
        } else if (oldV < target) {
            player.addResourceAmount(key, target - oldV);
        }
        long newV = player.getResourceAmount(key);

        // The reported new value is read back after the change.
        return "Set " + typeName + " to " + newV + " (was " + oldV + ").";
    }

    /**
     * Sets the player's click power level and reports gold per click at the new level.
     */
    public static String setClickMultiplier(String[] parts) {
        if (parts.length < 2) return "Usage: set_click_multiplier <level> (e.g. set_click_multiplier 10)";
        int level;
        try {
            // The level is always taken from the last word, so "clickmult x 10" sets level 10.
            level = Integer.parseInt(parts[parts.length - 1]);
        } catch (NumberFormatException e) {
            return "Invalid level: " + parts[parts.length - 1];
        }
        // Levels below 1 are raised to 1; there is no upper limit.
        if (level < 1) level = 1;
        PlayerState ps = GameState.getInstance().playerState;
        if (ps == null) return "No active PlayerState found.";
        int oldLevel = ps.clickPowerLevel;
        ps.clickPowerLevel = level;
        // goldPerClick is evaluated after the assignment, so it reflects the new level.
        return "Click Power Level set to " + level + " (was " + oldLevel + "). Gold/click: " + ps.getBaseGold();
    }

    /**
     * Runs passive income once per simulated second for up to an hour.
     */
    public static String simulate(String[] parts) {
        if (parts.length < 2) return "Usage: simulate <seconds> (e.g. simulate 300, max 3600)";
        int secs;
        try {
            secs = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return "Invalid seconds: " + parts[1];
        }
        if (secs <= 0) return "Seconds must be > 0.";
        // For example, "simulate 5000" runs 3600 iterations, and the returned message reports
        // 3600.
        if (secs > 3600) secs = 3600; // Max 1 hour

        CountryState player = GameState.getInstance().playerCountry;
        if (player == null) return "No active game / player country found.";

        // The multiplier is read once before the loop, so changes made by the generated income do
        // not affect later iterations.
        float multiplier = player.getPassiveIncomeMultiplier();
        // Each iteration passes 1 as the second argument, making the number of calls equal to the
        // number of seconds.
        for (int s = 0; s < secs; s++) {
            player.generatePassiveIncome(multiplier, 1);
        }
        return "Simulated " + secs + " seconds of passive income for " + player.getName() + ".";
    }

    /**
     * Clears all resource stockpiles and resets the player's upgrade levels.
     */
    public static String softReset() {
        // Both the country and the player state must exist; otherwise nothing is reset.
        CountryState player = GameState.getInstance().playerCountry;
        PlayerState ps = GameState.getInstance().playerState;
        if (player == null || ps == null) return "No active game state to reset.";

        // Reset all resources
        for (ResourceType rt : ResourceType.values()) {
            // Each known resource is deducted by its current amount. Keys outside ResourceType,
            // such as raw keys added through give, are not cleared.
            player.deductResourceAmount(rt.key, player.getResourceAmount(rt.key));
        }

        // Reset PlayerState default values
        ps.clickPowerLevel = 1;
        ps.autoIncomeLevel = 1;
        ps.financeLevel = 1;
        ps.taxOfficeLevel = 0;
        ps.tradePostLevel = 0;
        ps.ironMineLevel = 0;
        ps.coalMineLevel = 0;
        ps.oilWellLevel = 0;
        ps.sawmillLevel = 0;
        ps.rubberPlantationLevel = 0;
        ps.aluminumMineLevel = 0;
        ps.uraniumMineLevel = 0;
        ps.copperMineLevel = 0;
        ps.steelMillLevel = 0;
        ps.oilRefineryLevel = 0;
        ps.munitionsFactoryLevel = 0;
        ps.partsWorkshopLevel = 0;
        ps.railroadLevel = 0;
        ps.universityLevel = 0;
        ps.lightIndustryLevel = 0;
        ps.electronicsPlantLevel = 0;
        ps.autoPlantLevel = 0;
        ps.mechBarracksLevel = 0;
        ps.barracksLevel = 0;
        ps.weaponsFactoryLevel = 0;
        ps.artilleryFactoryLevel = 0;
        ps.tankFactoryLevel = 0;
        ps.aircraftFactoryLevel = 0;
        ps.navalShipyardLevel = 0;
        ps.nuclearReactorLevel = 0;
        ps.spaceCenterLevel = 0;
        ps.fortificationLevel = 0;
        ps.diplomatLevel = 1;

        // The summary text is fixed and is returned regardless of the values that were actually
        // stored.
        return "Soft Reset complete!\n"
             + "- Cleared stockpiles: Gold, Manpower, Raw/Processed Resources, Military Units.\n"
             + "- Reset PlayerState levels to default: ClickPower=1, AutoIncome=1, Finance=1, Diplomat=1; all 26 mine/factory levels=0.";
    }
}
