/*
 * Runnable for a war report button: action 0 runs onBack when peaceState is 2 and onClose
 * otherwise, and any other action runs onBack. A null callback is skipped, and every path then
 * hides the panel.
 */
package app.ui;

public final class WarReportAction implements Runnable {
    public final int action;
    public final WarReportPanel owner;
    public WarReportAction(WarReportPanel owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        final WarReportPanel rp = this.owner;
        final int act = this.action;

        switch (act) {
            case 0:
                // Only the exact value 2 takes the onBack route; every other peaceState goes to
                // onClose.
                if (rp.peaceState == 2) {
                    if (rp.onBack != null) rp.onBack.run();
                    rp.setVisible(false);
                } else {
                    if (rp.onClose != null) rp.onClose.run();
                    rp.setVisible(false);
                }
                break;
            default:
                if (rp.onBack != null) rp.onBack.run();
                rp.setVisible(false);
                break;
        }
    }
}
