/*
 * Orders int[] points, read as [x, y], by squared distance from a fixed centre, nearest first.
 */
package app.editor;

import java.util.Comparator;

public final class DistanceComparator implements Comparator<int[]> {

    public final double centerX;
    public final double centerY;

    public DistanceComparator(double centerX, double centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
    }

    @Override
    public int compare(int[] left, int[] right) {
        // Square roots are skipped because they do not change the order: from centre (0,0), [3,4]
        // scores 25 and sorts before [5,5] at 50.
        double leftDistance  = Math.pow(left[0]  - centerX, 2) + Math.pow(left[1]  - centerY, 2);
        double rightDistance = Math.pow(right[0] - centerX, 2) + Math.pow(right[1] - centerY, 2);
        return Double.compare(leftDistance, rightDistance);
    }
}
