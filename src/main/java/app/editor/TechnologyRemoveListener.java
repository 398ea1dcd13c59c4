/*
 * On confirmation, removes a technology from the editor's config and strips its id from every
 * remaining prerequisite list. It then recomputes positions, clears the row selection and lays out
 * the panels again.
 */
package app.editor;

import java.util.List;

import app.editor2.ConfirmDialog;
import ru.nortarex.david.cgs.game.Technology;

public final class TechnologyRemoveListener implements ConfirmDialog.ConfirmListener {
	public final UpgradesEditorScreen editor;
	public final Technology technology;

	public TechnologyRemoveListener(UpgradesEditorScreen editor, Technology technology) {
		this.editor = editor;
		this.technology = technology;
	}

	@Override
	public void onConfirm() {
		UpgradesEditorScreen self = editor;
		List<Technology> technologies = self.config.technologies;
		technologies.remove(technology);
		// This pass runs after the removal, so the removed technology is not visited.
		for (Technology tech : self.config.technologies) {
			if (tech.prerequisites != null) tech.prerequisites.remove(technology.id);
		}
		self.rebuildTechPositions();
		// -1 means no row is selected.
		self.selectedRowIndex = -1;
		self.layoutPanels();
	}

	@Override
	public void onCancel() {
	}
}
