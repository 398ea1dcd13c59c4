/*
 * Runs a fixed number of simulation steps on one WarManager as a Runnable; each step advances by
 * delta, refreshes, and then updates the simulation with the level's width and height.
 */
package app.editor;

public final class UpdateTask implements Runnable {
    public final WarManager level;
    public final int steps;
    public final float delta;

    public UpdateTask(WarManager level, int steps, float delta) {
        this.level = level;
        this.steps = steps;
        this.delta = delta;
    }

    @Override
    public void run() {
        // Stops at the first step that fails.
        for (int i = 0; i < steps; i++) {
            try {
                level.advance(delta);
                level.refresh();
                level.simulation.update(delta, level, level.width, level.height);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }
}
