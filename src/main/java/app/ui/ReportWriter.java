/*
 * A side panel whose report is laid out again on request: flush marks the layout stale, the
 * next draw lays it out and clears pendingReport.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public abstract class ReportWriter extends TitledPanel {
    /** Set by the caller before flush; cleared once the report was laid out again. */
    public boolean pendingReport;
    public boolean needsLayout;

    protected ReportWriter(String titleKey) {
        super(titleKey);
    }

    public void flush() {
        needsLayout = true;
    }

    /** Lays the panel's rows out for the current state. */
    public abstract void layoutChildren();

    @Override
    public void drawContent(SpriteBatch batch) {
        if (needsLayout) {
            layoutChildren();
            needsLayout = false;
            pendingReport = false;
        }
        super.drawContent(batch);
    }

    @Override
    public void layoutRows() {
        layoutChildren();
    }
}
