/*
 * Routes a touch point through a root panel and a stack of overlay panels, leaving only the actors
 * under the point marked active. handleTouch records the point in Budget and clears every actor's
 * active flag. It then lets a tooltip, the root's children (topmost first) and the overlay layers
 * (last added first) claim the touch, in that order. Root children are re-tested only if nothing
 * claimed the touch and no popup layer is showing. isPointBlocked separately reports whether the
 * UI covers a point, with its own rule for cinematic screens. The layers list is used without a
 * null check, so it must be assigned before any method runs.
 */
package app.game;

import app.core.Budget;
import app.editor.Navigator;
import app.editor.UiDraw;
import app.ui.Panel;
import app.ui.Tooltip;
import ui.cell.BaseActor;

import java.util.ArrayList;
import java.util.List;

public final class TouchRouter
{
    public static int counter;
    public Panel rootLayer;
	public ArrayList<Panel> layers;
    
	public boolean handleTouch(int screenX, int screenY) 
	{   
		// Remember the last touch position
		Budget.volatileCounterI = screenX;
		Budget.volatileCounterJ = screenY;
        
        // On cinematic screens this returns before the reset below, so actors keep whatever active
        // flags they already had.
        if (Navigator.getInstance().screenType == Navigator.ScreenType.CINEMATIC) 
        {
            return false; 
        }
	
		// Reset states of Root-level children
		if (rootLayer != null && rootLayer.children != null)
		{
			for (BaseActor actor : rootLayer.children)
			{
				if (actor != null) actor.setActive(false);
			}
		}

		// Reset states for all overlay layers
		for (Panel layer : layers)
		{
			if (layer != null && layer.children != null) 
			{
				for (BaseActor actor : layer.children)
				{
					if (actor != null) actor.setActive(false);
				}
			}
		}

        // A tooltip hit returns true after the reset, so every actor is left inactive.
        if (Tooltip.isOverPinned(screenX, screenY)) 
        {
            return true; 
        }
	
		boolean touchConsumed = false;
	
		// Priority: game components
		List<BaseActor> components = null;
		if (rootLayer != null && rootLayer.visible && !layerCovers(screenX, screenY)) 
		{
			components = rootLayer.getChildren();
		}
		
		if (components != null)
		{
			// Iterate backwards to handle components drawn on top first
			for (int i = components.size() - 1; i >= 0 && !touchConsumed; i--)
			{
				BaseActor act = components.get(i);
				if (act != null && act.visible) 
				{
					// Bounds are half-open: for an actor with x 10 and width 20, screenX 10
					// through 29 hits and 30 does not.
					if (screenX >= act.x && screenX < act.x + act.width &&
						screenY >= act.y && screenY < act.y + act.height) 
					{
						act.setActive(true); // Interact with actor
						touchConsumed = true;
					}
				}
			}
		}
	
		// If no component touched, check overlay layers from front to back
		for (int k = layers.size() - 1; k >= 0; k--) 
		{
			Panel layer = layers.get(k);
			if (layer != null && layer.visible) 
			{
				// Once the touch is consumed, every remaining layer is skipped, so its children
				// stay inactive from the reset.
				if (touchConsumed) continue; // Skip layers behind if one in front was touched
				
				if (layer.containsPoint(screenX, screenY))
				{
					// Touch is over a panel. We handle its children.
					if (layer.children != null) 
					{
						for (BaseActor actor : layer.children) 
						{
							if (actor != null && actor.visible) 
							{
								// Every visible child of the hit layer is set, true or false, so
								// only the children under the point end up active.
								actor.setActive(
									screenX >= actor.x && screenX < actor.x + actor.width &&
									screenY >= actor.y && screenY < actor.y + actor.height
								);
							}
						}
					}
					touchConsumed = true; // Stop propagation to layers or Root behind this one
				}
			}
		}
		// Otherwise update the Root children under the touch
		if (!touchConsumed && !hasActiveLayer()) 
		{
			if (rootLayer != null && rootLayer.visible && rootLayer.children != null) 
			{
				for (BaseActor actor : rootLayer.children) 
				{
					if (actor != null && actor.visible) 
					{
						actor.setActive(
							screenX >= actor.x && screenX < actor.x + actor.width &&
							screenY >= actor.y && screenY < actor.y + actor.height
						);
					}
				}
			}
		}
		
		return touchConsumed;
	}
	
	// Helper to ensure we don't accidentally touch the game under an open menu
	public boolean hasActiveLayer() 
	{
		for (int i = 0; i < layers.size(); i++) 
		{
			Panel l = layers.get(i);
			// Only visible layers whose isPopup is true count, so a visible non-popup layer does
			// not stop the root pass.
			if (l != null && l.visible && l.isPopup()) return true;
		}
		return false;
	}
	
	private boolean layerCovers(int x, int y)
	{
		for (Panel l : layers)
		{
			if (l != null && l.visible && l.containsPoint(x, y)) return true;
		}
		return false;
	}
	
	public void addLayer(Panel layer)
	{
		// Layers added later are tested first in handleTouch, because it walks the list from the
		// end.
		layers.add(layer);
	}
	
	// Tells whether the UI covers the point, so game clicks there are blocked.
	public boolean isPointBlocked(int x, int y)
	{
		// While UiDraw.touchDisabled is set, no point is reported as blocked, not even one under a
		// layer.
		if (UiDraw.touchDisabled) return false;
		
        if (Navigator.getInstance().screenType == Navigator.ScreenType.CINEMATIC)
        {
            // During cinematics only this corner area blocks clicks.
            int sw = UiDraw.scaled(100);
            int sh = UiDraw.scaled(60);
            // The blocked rectangle spans x from 0 to the scaled 100 and the last scaled-60 rows
            // up to screenHeight, edges included; for example, with scaled values 100 and 60 on a
            // 720-high screen, x 0..100 and y 660..720 block.
            int sy = UiDraw.screenHeight - sh;
            if (x >= 0 && x <= sw && y >= sy && y <= sy + sh) return true;
            return false; 
        }
        
		// Layers block clicks on any point they cover.
		for (int i = 0; i < layers.size(); i++) 
		{
			Panel l = layers.get(i);
			// Unlike hasActiveLayer, any visible layer that covers the point blocks it, whether or
			// not it is a popup.
			if (l != null && l.visible && l.containsPoint(x, y)) return true;
		}

		// Check only visible game components. 
		// If a component is hidden (visible=false), it shouldn't block clicks.
		if (rootLayer != null && rootLayer.visible && rootLayer.children != null) 
		{
			// Iterate forward to check components under cursor
			for (BaseActor actor : rootLayer.children) 
			{
				// Only actors with interactive set block here, while handleTouch activates any
				// visible actor regardless of that flag.
				if (actor != null && actor.visible && actor.interactive) 
				{
					if (x >= actor.x && x < actor.x + actor.width &&
						y >= actor.y && y < actor.y + actor.height) 
					{
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
}
