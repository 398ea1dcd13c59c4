/*
 * Test helper for the multiplayer jobs: starts the program, opens the scenario carousel the way the
 * title menu's new-game button does (GameTask code 8, from behind the genuine lock), taps its
 * multiplayer button and drives the lobby that opens. Frames run until a condition holds, with an
 * optional step of the other side (a second session in this process) between frames.
 */
package ru.nortarex.david.cgs.multiplayer;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import app.editor.CrashScreen;
import app.editor.GameContext;
import app.editor.GameTask;
import app.editor.MultiplayerLobbyScreen;
import app.editor.ScenarioScreen;
import app.editor.UiDraw;
import app.editor2.NumberInputDialog;
import ru.nortarex.david.cgs.StartHarness;
import ru.nortarex.david.cgs.game.GameState;
import ui.cell.TextButton;

final class LobbyDriver {
  final StartHarness app;
  final GameContext game;
  MultiplayerLobbyScreen lobby;
  /** Run between frames: the other side's frame. */
  Runnable other = () -> { };

  private LobbyDriver(StartHarness app) {
    this.app = app;
    this.game = (GameContext) app.launcher().getApplicationListener();
  }

  /** Points the LAN settings at free ports of this machine, so runs side by side don't meet. */
  static void useFreeLanPorts() throws Exception {
    try (ServerSocket tcp = new ServerSocket(0); DatagramSocket udp = new DatagramSocket(0)) {
      System.setProperty("cgs.lan.tcpPort", String.valueOf(tcp.getLocalPort()));
      System.setProperty("cgs.lan.udpPort", String.valueOf(udp.getLocalPort()));
    }
  }

  static LobbyDriver start() {
    return new LobbyDriver(StartHarness.launch(new PrintStream(OutputStream.nullOutputStream())));
  }

  /** The carousel's multiplayer button: the lobby for the focused scenario. */
  MultiplayerLobbyScreen openLobby() {
    new GameTask(game, 8).run();
    app.frames(2);
    ScenarioScreen carousel = (ScenarioScreen) app.screen();
    app.frames(1);
    app.run("tap " + (carousel.multiplayerButtonX + carousel.multiplayerButtonWidth / 2) + " "
        + (carousel.multiplayerButtonY + carousel.multiplayerButtonHeight / 2));
    lobby = (MultiplayerLobbyScreen) app.screen();
    return lobby;
  }

  /** Taps the lobby's button (bottom row first, then the listed rows) of the given index. */
  void tap(int button) {
    TextButton b = (TextButton) lobby.overlay.children.get(button);
    app.run("tap " + (b.x + b.width / 2) + " " + (b.y + b.height / 2));
  }

  /** Taps the lobby's name field, clears the name in the dialog that opens, types one and taps OK. */
  void typeName(String name) {
    app.run("tap " + (lobby.panelX + lobby.panelWidth / 2) + " " + (lobby.panelY + UiDraw.scale(10) + UiDraw.scale(17)));
    NumberInputDialog dialog = lobby.inputDialog;
    for (int i = dialog.text.length(); i > 0; i--) app.run("key DEL");
    app.run("type " + name);
    app.run("tap " + (dialog.okX + dialog.okW / 2) + " " + (dialog.okY + dialog.okH / 2));
  }

  /** Runs frames, the other side's in between, until the condition holds; fails after maxFrames. */
  void until(String what, int maxFrames, BooleanSupplier done) {
    for (int i = 0; i < maxFrames && !done.getAsBoolean(); i++) {
      other.run();
      app.frames(1);
      if (app.screen() instanceof CrashScreen) {
        throw new AssertionError("crashed: " + ((CrashScreen) app.screen()).fullTrace);
      }
    }
    if (!done.getAsBoolean()) throw new AssertionError("no " + what + " after " + maxFrames + " frames");
  }

  /** Ends the session and drops the match, with the seed its start set for the next one. */
  void stop() {
    if (game.multiplayerManager != null) game.multiplayerManager.shutdown();
    GameState.reset();
    GameState.seed = 0L;
  }
}
