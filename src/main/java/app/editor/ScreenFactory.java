/*
 * Builds screens on demand for a Game from an integer kind fixed at construction, and also
 * produces a one-line diagnostic text about the running game. create() uses that kind to pick a
 * screen. Most kinds construct a fresh screen around the shared Game, while kinds 8 and 9 also
 * manage cached screens stored on the Game itself. describeState() reads the Game's current
 * screen, the global GameState and the GameSettings singleton without changing any of them.
 */
package app.editor;

import com.badlogic.gdx.Screen;

import app.ui.ModsScreen;
import ru.nortarex.david.cgs.game.GameSettings;
import ru.nortarex.david.cgs.game.GameState;

public final class ScreenFactory implements GameContext.ScreenSupplier {
    public final GameContext screens;
    public final int kind;

    public ScreenFactory(GameContext game, int kind) {
        this.kind = kind;
        this.screens = game;
    }

    @Override
    public Screen create() {
        // Kinds 1 to 7 each map to one screen class, and any unlisted value falls to RecapScreen,
        // so create() never returns null from these branches.
        switch (this.kind) {
            case 1: {
                GameContext game = this.screens;
                // The getClass() call throws NullPointerException when the factory was built with
                // a null Game, so no screen is constructed around a null Game.
                game.getClass();
                return new BackgroundEditorScreen(game);
            }
            case 2: {
                GameContext game = this.screens;
                game.getClass();
                return new StatsScreen(game);
            }
            case 3: {
                GameContext game = this.screens;
                game.getClass();
                return new HelpScreen(game);
            }
            case 4: {
                GameContext game = this.screens;
                game.getClass();
                return new EditorSelectScreen(game);
            }
            case 5: {
                GameContext game = this.screens;
                game.getClass();
                return new LanguageSelectScreen(game);
            }
            case 6: {
                GameContext game = this.screens;
                game.getClass();
                return new AchievementScreen(game);
            }
            case 7: {
                GameContext game = this.screens;
                game.getClass();
                return new AgeScreen(game);
            }
            case 8: {
                GameContext game = this.screens;
                // The cached scenario screen is released only while the Game is flagged busy;
                // otherwise it is kept as is.
                if (game.busy) {
                    ScenarioScreen scenarioScreen = game.scenarioScreen;
                    if (scenarioScreen != null) {
                        // It is disposed first and then nulled, so the Game never keeps a
                        // reference to a disposed screen.
                        scenarioScreen.dispose();
                        game.scenarioScreen = null;
                    }
                }
                return game.defaultScreen();
            }
            case 9: {
                GameContext game = this.screens;
                ModsScreen modsScreen = game.modsScreen;
                // Any previous mods screen is disposed before it is replaced, so repeated
                // navigation keeps a single live instance; the false flag differs from
                // ModeSelectTask, which opens the same screen with true.
                if (modsScreen != null) {
                    modsScreen.dispose();
                }
                game.busy = true;
                game.modsScreen = new ModsScreen(game, false);
                return game.modsScreen;
            }
            default: {
                GameContext game = this.screens;
                game.getClass();
                return new RecapScreen(game);
            }
        }
    }

    // Short diagnostic summary of the current screen, map size and graphics settings.
    public String describeState() {
        GameContext game = this.screens;
        game.getClass();
        StringBuilder builder = new StringBuilder(128);

        // Width and height are held as long, so the product below is computed in 64 bits.
        long width;
        long height;
        // Each of the three sections has its own try block that swallows any Throwable, so a
        // failure in one still returns the text already appended by the others; a failing settings
        // lookup, for example, yields only the screen and map parts.
        try {
            builder.append("screen=");
            Screen screen = game.currentScreen;
            String screenName;
            if (screen == null) {
                screenName = "none";
            } else if (screen instanceof MapScreen) {
                screenName = "MapScreen";
            } else if (screen instanceof LoadingScreen) {
                screenName = "LoadingScreen";
            } else if (screen instanceof MainMenuScreen) {
                screenName = "MainMenuScreen";
            } else if (screen instanceof ScenarioScreen) {
                // ScenarioScreen is reported as ScenarioSelectScreen, and unlisted screens fall
                // back to their simple class name.
                screenName = "ScenarioSelectScreen";
            } else if (screen instanceof CrashScreen) {
                screenName = "CrashScreen";
            } else {
                screenName = screen.getClass().getSimpleName();
            }

            builder.append(screenName);
        } catch (Throwable ignored) {
        }

        try {
            GameState state = GameState.current;
            if (state == null) {
                builder.append(", game=none");
            } else {
                WarManager war = state.warManager;
                if (war == null) {
                    builder.append(", war=none");
                } else {
                    width = war.width;
                    height = war.height;
                    builder.append(", map=");
                    builder.append(width);
                    builder.append('x');
                    builder.append(height);
                    builder.append(" (");
                    // Integer division truncates: a 4000x3000 map gives 12000000 / 1000000 = 12,
                    // shown as "(12Mpx)", while a 1000x500 map shows "(0Mpx)".
                    builder.append(width * height / 1000000L);
                    builder.append("Mpx)");
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            GameSettings settings = GameSettings.getInstance();
            builder.append(", quality=");
            builder.append(settings.graphicsQuality);
            builder.append(", mapDetail=");
            String detail;
            if (settings.mapDetailHigh) {
                detail = "high";
            } else {
                detail = "lite";
            }

            builder.append(detail);
        } catch (Throwable ignored) {
        }

        return builder.toString();
    }
}
