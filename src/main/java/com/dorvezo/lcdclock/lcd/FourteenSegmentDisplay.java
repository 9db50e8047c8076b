package com.dorvezo.lcdclock.lcd;

import android.graphics.Path;

/**
 * Segment indices: A top, B upper right, C lower right, D bottom, E lower left, F upper left, G1
 * middle left, G2 middle right, H upper left diagonal, I upper middle, J upper right diagonal, K
 * lower left diagonal, L lower middle, M lower right diagonal. The order must match the flag
 * columns in CHARACTER_SEGMENTS.
 */
public final class FourteenSegmentDisplay extends SegmentDisplay {
    /**
     * Values 0 to 13 index segmentPoints. Segment i's flag sits at row entry i + 1, after the
     * character value.
     */
    private static final int SEGMENT_A = 0;
    private static final int SEGMENT_B = 1;
    private static final int SEGMENT_C = 2;
    private static final int SEGMENT_D = 3;
    private static final int SEGMENT_E = 4;
    private static final int SEGMENT_F = 5;
    private static final int SEGMENT_G1 = 6;
    private static final int SEGMENT_G2 = 7;
    private static final int SEGMENT_H = 8;
    private static final int SEGMENT_I = 9;
    private static final int SEGMENT_J = 10;
    private static final int SEGMENT_K = 11;
    private static final int SEGMENT_L = 12;
    private static final int SEGMENT_M = 13;

    /**
     * Row 0 with character value 0 is the all-off blank state that SegmentDisplay requires as key
     * 0. The digits show seconds; the letters show AM/PM, weekdays and military zone letters.
     */
    private static final int[][] CHARACTER_SEGMENTS = {
            { 0, // character value
                    0, 0, 0, 0, 0, 0, // segments A to F
                    0, 0, // segments G1 and G2
                    0, 0, 0, 0, 0, 0 // segments H to M
            },
            //       A  B  C  D  E  F G1 G2  H  I  J  K  L  M
            { '0', 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 0, 0 },
            { '1', 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { '2', 1, 1, 0, 1, 1, 0, 1, 1, 0, 0, 0, 0, 0, 0 },
            { '3', 1, 1, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0 },
            { '4', 0, 1, 1, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0 },
            { '5', 1, 0, 1, 1, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0 },
            { '6', 1, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0 },
            { '7', 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { '8', 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0 },
            { '9', 1, 1, 1, 1, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0 },
            { 'A', 1, 1, 1, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0 },
            { 'B', 1, 1, 1, 1, 0, 0, 0, 1, 0, 1, 0, 0, 1, 0 },
            { 'C', 1, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 'D', 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0 },
            { 'E', 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0 },
            { 'F', 1, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0 },
            { 'G', 1, 0, 1, 1, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0 },
            { 'H', 0, 1, 1, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0 },
            { 'I', 1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0 },
            { 'J', 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 'K', 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 1, 0, 0, 1 },
            { 'L', 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 'M', 0, 1, 1, 0, 1, 1, 0, 0, 1, 0, 1, 0, 0, 0 },
            { 'N', 0, 1, 1, 0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 1 },
            { 'O', 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 'P', 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0 },
            { 'Q', 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1 },
            { 'R', 1, 1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1 },
            { 'S', 1, 0, 1, 1, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0 },
            { 'T', 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0 },
            { 'U', 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 'V', 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 0, 0 },
            { 'W', 0, 1, 1, 0, 1, 1, 0, 0, 0, 0, 0, 1, 0, 1 },
            { 'X', 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1 },
            { 'Y', 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0 },
            { 'Z', 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0 } };

    public FourteenSegmentDisplay(final Properties properties) {
        super(properties, CHARACTER_SEGMENTS);
    }

    /**
     * Builds from an existing display; the test reader makes one of these for each candidate
     * character.
     */
    public FourteenSegmentDisplay(final FourteenSegmentDisplay segmentDisplay) {
        super(segmentDisplay);
    }

    @Override
    protected final void onCreateDrawable(final Properties properties) {
        final float sw = properties.getShapeWidth();
        // Half the gap between neighbouring segment tips; the stroke grows each shape by the
        // corner radius, so the stroke width is added to the distance.
        final float g = (properties.segmentDistance + properties.getStrokeWidth()) / 2.0f;

        // centre lines of the outer, middle and inner segments
        final float left = properties.segmentWidth / 2.0f;
        final float right = properties.width - left;
        final float middleX = properties.width / 2.0f;
        final float top = properties.segmentWidth / 2.0f;
        final float bottom = properties.height - top;
        final float middleY = properties.height / 2.0f;

        // the cells between the centre lines that hold the diagonals
        final float leftCellX0 = left + sw / 2.0f + g;
        final float leftCellX1 = middleX - sw / 2.0f - g;
        final float rightCellX0 = middleX + sw / 2.0f + g;
        final float rightCellX1 = right - sw / 2.0f - g;
        final float upperCellY0 = top + sw / 2.0f + g;
        final float upperCellY1 = middleY - sw / 2.0f - g;
        final float lowerCellY0 = middleY + sw / 2.0f + g;
        final float lowerCellY1 = bottom - sw / 2.0f - g;

        // Indexed by the SEGMENT_ constants. All 14 slots are filled below, each as x,y pairs.
        final float[][] segmentPoints = new float[14][];
        // Straight segments stop g short of the centre lines they meet, so tips meeting in a line,
        // such as G1 and G2 at middleX, end 2g apart.
        segmentPoints[SEGMENT_A] = horizontal(left + g, right - g, top, sw);
        segmentPoints[SEGMENT_B] = vertical(right, top + g, middleY - g, sw);
        segmentPoints[SEGMENT_C] = vertical(right, middleY + g, bottom - g, sw);
        segmentPoints[SEGMENT_D] = horizontal(left + g, right - g, bottom, sw);
        segmentPoints[SEGMENT_E] = vertical(left, middleY + g, bottom - g, sw);
        segmentPoints[SEGMENT_F] = vertical(left, top + g, middleY - g, sw);
        segmentPoints[SEGMENT_G1] = horizontal(left + g, middleX - g, middleY, sw);
        segmentPoints[SEGMENT_G2] = horizontal(middleX + g, right - g, middleY, sw);
        segmentPoints[SEGMENT_I] = vertical(middleX, top + g, middleY - g, sw);
        segmentPoints[SEGMENT_L] = vertical(middleX, middleY + g, bottom - g, sw);
        // Each diagonal is a band of one shape width running corner to corner across its cell.
        segmentPoints[SEGMENT_H] = new float[] { leftCellX0, upperCellY0, leftCellX0 + sw,
                upperCellY0, leftCellX1, upperCellY1, leftCellX1 - sw, upperCellY1 };
        // J mirrors H about middleX: its band runs from the upper right of its cell down to the
        // lower left. It keeps H's winding of top edge first.
        segmentPoints[SEGMENT_J] = new float[] { rightCellX1 - sw, upperCellY0, rightCellX1,
                upperCellY0, rightCellX0 + sw, upperCellY1, rightCellX0, upperCellY1 };
        // K runs from the upper right of the lower left cell down to its lower left corner, and M
        // from the upper left down to the lower right.
        segmentPoints[SEGMENT_K] = new float[] { leftCellX1 - sw, lowerCellY0, leftCellX1,
                lowerCellY0, leftCellX0 + sw, lowerCellY1, leftCellX0, lowerCellY1 };
        segmentPoints[SEGMENT_M] = new float[] { rightCellX0, lowerCellY0, rightCellX0 + sw,
                lowerCellY0, rightCellX1, lowerCellY1, rightCellX1 - sw, lowerCellY1 };

        final Path[] segmentPaths = new Path[segmentPoints.length];
        for (int i = 0, length = segmentPaths.length; i < length; i++) {
            final float[] points = segmentPoints[i];
            segmentPaths[i] = new Path();
            // Points come in x,y pairs. Skew shifts x by tangent × (height − y). With tangent 0.1
            // and height 100, a point at y = 0 moves 10 right and one at y = 100 stays, so a
            // positive tangent leans the shape right.
            for (int j = 0, count = points.length; j < count; j += 2) {
                // transform points with skew, as SevenSegmentDisplay does
                final float x = points[j] + properties.getSkewTangent()
                        * (properties.height - points[j + 1]);
                // The first pair opens the contour, and close() below joins the last point back to
                // it.
                if (j == 0) {
                    segmentPaths[i].moveTo(x, points[j + 1]);
                } else {
                    segmentPaths[i].lineTo(x, points[j + 1]);
                }
            }
            segmentPaths[i].close();
        }
        setPaths(segmentPaths);
    }

    /**
     * A hexagon along the centre line y from x0 to x1, pointed at both ends.
     */
    private static float[] horizontal(final float x0, final float x1, final float y,
            final float sw) {
        final float h = sw / 2.0f;
        return new float[] { x0, y, x0 + h, y - h, x1 - h, y - h, x1, y, x1 - h, y + h, x0 + h,
                y + h };
    }

    /**
     * A hexagon along the centre line x from y0 to y1, pointed at both ends.
     */
    private static float[] vertical(final float x, final float y0, final float y1,
            final float sw) {
        final float h = sw / 2.0f;
        return new float[] { x, y0, x + h, y0 + h, x + h, y1 - h, x, y1, x - h, y1 - h, x - h,
                y0 + h };
    }
}
