/*
 * Starts a scenario transfer for a ScenarioImportPanel without blocking the caller. run first
 * marks the panel busy with a "Transferring…" status. It then starts a thread named
 * ScenarioImportThread that runs ScenarioImportWorker with the panel, the chosen parts, the
 * snapshot, the overwrite flag and the panel's current sourceInfo.
 */
package app.cyrito;

import app.editor.ScenarioData;

import java.util.EnumSet;

/** Runnable that marks the panel busy and starts the scenario transfer on a background thread. */
public final class ScenarioImportTask implements Runnable {
    public final ScenarioImportPanel owner;
    public final ScenarioData snapshot;
    public final EnumSet parts;
    public final boolean overwrite;

    public ScenarioImportTask(ScenarioImportPanel owner, ScenarioData snapshot, EnumSet parts, boolean overwrite) {
        this.owner = owner;
        this.snapshot = snapshot;
        this.parts = parts;
        this.overwrite = overwrite;
    }

    @Override
    public void run() {
        ScenarioImportPanel panel = owner;
        ScenarioData snapshot = this.snapshot;
        EnumSet parts = this.parts;
        boolean overwrite = this.overwrite;

        // The busy flag and status are set before the worker starts, so they are already in place
        // when the thread begins.
        panel.working = true;
        panel.statusMessage = ScenarioImportPanel.localize("editor_transfer_working", "Transferring…");
        // The sourceInfo reference is read now, so a later reassignment of panel.sourceInfo does
        // not change which bundle the worker uses.
        final ScenarioTransfer.Dimensions captured = panel.sourceInfo;
        Thread worker = new Thread(new ScenarioImportWorker(panel, parts, snapshot, overwrite, captured));
        worker.setName("ScenarioImportThread");
        worker.start();
    }
}
