/*
 * An action the tutorial's finish dialog runs for one of its buttons (DispatchTask kinds 17 and 18).
 */
package ru.nortarex.david.cgs.game;

public interface PendingAction extends Runnable {
}
