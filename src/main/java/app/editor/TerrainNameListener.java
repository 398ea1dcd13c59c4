/*
 * Receives the result of a text-input dialog and uses it to rename a TerrainType, marking the
 * editor screen as having unsaved changes.
 */
package app.editor;

import app.editor2.NumberInputDialog;

import deposits.TerrainType;

public final class TerrainNameListener implements NumberInputDialog.Listener2 {
		
		public final EditorScreen2 screen;
		
		public final TerrainType holder;
		 
		public TerrainNameListener(EditorScreen2 screen, TerrainType holder) {
	        this.screen = screen;
	        this.holder = holder;
	    }
		
	    @Override
	    public final void onCancel() {
	        // Ничего не делаем при отмене ввода
	    }
	
	    @Override
	    public final void onSubmit(String inputText) {
	        // Surrounding whitespace is trimmed first, and input that is blank after trimming
	        // leaves both the name and the unsaved flag unchanged.
	        String trimmed = inputText.trim();
	        if (!trimmed.isEmpty()) {
	            holder.name = trimmed;
	            screen.unsavedChanges = true;
	        }
	    }
	}
