/*
 * Test helper (no test itself): starts the program through StartHarness and drives the scenario
 * editor's screens the way a user does: the hub's buttons and rows, its prompts, raw strokes.
 */
package app.editor;

import android.os.SystemClock;
import android.view.MotionEvent;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import java.io.OutputStream;
import java.io.PrintStream;
import ru.nortarex.david.cgs.StartHarness;
import ru.nortarex.david.cgs.game.LanguageManager;

public class EditorDriver {
    public final StartHarness harness;
    public final GameContext game;

    public EditorDriver() {
        harness = StartHarness.launch(new PrintStream(OutputStream.nullOutputStream()));
        game = (GameContext) harness.launcher().getApplicationListener();
        // The launcher copies the bundled scenarios in the background and leaves a marker file
        // when done; the editor works on that copy.
        java.io.File root = new java.io.File(ScenarioFileResolver.scenariosRoot);
        for (int i = 0; i < 300 && !copied(root); i++) {
            harness.frames(1);
        }
        if (!copied(root)) throw new AssertionError("the bundled scenarios were not copied");
    }

    private static boolean copied(java.io.File root) {
        String[] names = root.list();
        if (names == null) return false;
        for (String name : names) {
            if (name.startsWith(".scenarios_")) return true;
        }
        return false;
    }

    /** Opens the hub the way the title menu's Editor button does (ScreenActionTask 5: resumeGame). */
    public EditorSelectScreen openHub() {
        game.resumeGame();
        harness.frames(3);
        return hub();
    }

    public EditorSelectScreen hub() {
        failOnCrash();
        return (EditorSelectScreen) harness.screen();
    }

    public void failOnCrash() {
        if (harness.screen() instanceof CrashScreen) {
            throw new AssertionError("crash screen: " + ((CrashScreen) harness.screen()).fullTrace);
        }
    }

    public void frames(int n) {
        harness.frames(n);
        failOnCrash();
    }

    public void run(String command) {
        harness.run(command);
        failOnCrash();
    }

    public void tap(float x, float y) {
        run("tap " + x + " " + y);
    }

    /** A raw touch through the game view, as the device delivers it (action DOWN, MOVE or UP). */
    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        ((AndroidGraphics) harness.launcher().getGraphics()).getView().dispatchTouchEvent(event);
        event.recycle();
        frames(1);
    }

    /** A finger drawn through the points (x0, y0, x1, y1, ...). */
    public void stroke(float... xy) {
        touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) touch(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
        frames(2);
    }

    /** The hub's button titled by the language key, scrolled into the detail panel when it is there. */
    public EditorSelectScreen.MenuButton hubButton(String key) {
        String title = LanguageManager.get(key);
        EditorSelectScreen s = hub();
        EditorSelectScreen.MenuButton hit = null;
        for (EditorSelectScreen.MenuButton b : s.buttons) if (title.equals(b.title)) hit = b;
        for (EditorSelectScreen.MenuButton b : s.detailButtons) if (title.equals(b.title)) hit = b;
        if (hit == null) return null;
        for (int i = 0; i < 20 && s.detailButtons.contains(hit)
                && (hit.y + hit.height > s.detailY + s.detailHeight || hit.y < s.detailY); i++) {
            boolean down = hit.y + hit.height > s.detailY + s.detailHeight;
            int[] p = freeDetailSpot(s, down);
            int dy = s.detailHeight / 3;
            run("drag " + p[0] + " " + p[1] + " " + p[0] + " " + (down ? p[1] - dy : p[1] + dy));
        }
        return hit;
    }

    public void tapHub(String key) {
        EditorSelectScreen.MenuButton b = hubButton(key);
        if (b == null) throw new AssertionError("the hub shows no button " + LanguageManager.get(key));
        tap(b.x + b.width / 2F, b.y + b.height / 2F);
    }

    /** A point of the detail panel off every button (a drag there scrolls the panel). */
    private static int[] freeDetailSpot(EditorSelectScreen s, boolean fromBottom) {
        for (int k = 4; k < s.detailHeight - 4; k++) {
            int y = fromBottom ? s.detailY + s.detailHeight - k : s.detailY + k;
            for (int x = s.detailX + 2; x < s.detailX + s.detailWidth - 2; x += 3) {
                if (EditorSelectScreen.buttonAt(s, x, y) == null) return new int[] {x, y};
            }
        }
        throw new AssertionError("no free spot in the detail panel");
    }

    /** Answers the open text prompt: clears it, types text and presses Enter. */
    public void answer(app.editor2.NumberInputDialog dialog, String text) {
        if (!dialog.active) throw new AssertionError("no prompt is open");
        for (int i = dialog.text.length(); i > 0; i--) run("key Delete");
        run("type " + text);
        run("key Enter");
        frames(2);
    }

    /** Waits until the hub's background work is done. */
    public void waitIdle() {
        for (int i = 0; i < 300 && hub().busy; i++) frames(1);
        frames(2);
    }

    /** Taps the scenario's row in the hub's list. */
    public void selectScenario(String id) {
        EditorSelectScreen s = hub();
        for (int i = 0; i < s.filteredScenarios.size(); i++) {
            if (s.filteredScenarios.get(i).folderName.equals(id)) {
                float y = s.listY + i * (s.rowHeight + s.rowGap) - s.scrollOffset + s.rowHeight / 2F;
                if (y < s.listY || y > s.listY + s.listHeight) throw new AssertionError("row of " + id + " is scrolled away");
                tap(s.listX + s.listWidth / 2F, y);
                return;
            }
        }
        throw new AssertionError("scenario " + id + " not listed");
    }

    /** The result the program asked the system for (file pickers), answered with a file. */
    public org.robolectric.shadows.ShadowActivity.IntentForResult answerPicker(java.io.File file) {
        org.robolectric.shadows.ShadowActivity activity = org.robolectric.Shadows.shadowOf(harness.launcher());
        org.robolectric.shadows.ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
        if (request == null) throw new AssertionError("no picker was started");
        activity.receiveResult(request.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        return request;
    }

    /** Opens the map editor of the selected scenario from the hub's Map button. */
    public MapEditor openMapEditor() {
        tapHub("editor_btn_map");
        frames(3);
        if (!(harness.screen() instanceof EditorScreen2)) throw new AssertionError("map editor not shown: " + harness.screen());
        return (MapEditor) harness.screen();
    }

    /** Taps the map editor's tab of the given kind. */
    public void mapTab(MapEditor ed, MapEditor.ActionKind kind) {
        int i = java.util.Arrays.asList(MapEditor.tabOrder()).indexOf(kind);
        tap(ed.tabStartX + i * (ed.tabW + ed.tabSpacing) + ed.tabW / 2F, ed.tabY + ed.tabH / 2F);
    }

    /** Taps the map pixel (x, y) in the map editor's view. */
    public void tapMap(MapEditor ed, int x, int y) {
        tap(ed.toScreenX(x + 0.5F), ed.toScreenY(y + 0.5F));
    }

    /** The region (a tappable rectangle the screen drew last) with this id and index. */
    public static app.editor2.WidgetPanel.HitRegion region(app.editor2.WidgetPanel panel, String id, int index) {
        for (app.editor2.WidgetPanel.HitRegion r : panel.regions) {
            if (r.id.equals(id) && (index < 0 || r.index == index)) return r;
        }
        return null;
    }

    public void tapRegion(app.editor2.WidgetPanel panel, String id, int index) {
        app.editor2.WidgetPanel.HitRegion r = region(panel, id, index);
        if (r == null) throw new AssertionError("the screen shows no " + id);
        tap(r.x + r.width / 2F, r.y + r.height / 2F);
    }
}
