package app.editor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.nortarex.david.cgs.MatchHarness;
import ru.nortarex.david.cgs.ShadowAndroidGraphics;
import ui.cell.TextButton;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android",
    qualifiers = "w800dp-h480dp-land-mdpi")
public class DebugProbeTest {
    @Test
    public void probe() {
        MatchHarness m = MatchHarness.start("ger");
        TextButton b = (TextButton) m.map.menu.findWidget("nav_military");
        System.out.println("PROBE btn " + b.x + "," + b.y + " " + b.width + "x" + b.height + " design " + UiDraw.designWidth);
        new ru.nortarex.david.cgs.menus.MainMenu.PanelCallback(m.map.menu);
        m.map.menu.switchTo(app.ui.BuildMode.eMILITARY);
        System.out.println("PROBE after switch " + m.map.militaryPanel.visible + " " + Navigator.getInstance().screenType);
        m.app.frames(3);
        System.out.println("PROBE after frames " + m.map.militaryPanel.visible);
        m.map.menu.switchTo(app.ui.BuildMode.eMAP);
        m.app.run("tap " + (b.x + b.width / 2) + " " + (b.y + b.height / 2));
        System.out.println("PROBE after tap " + m.map.militaryPanel.visible + " " + Navigator.getInstance().screenType);
    }
}
