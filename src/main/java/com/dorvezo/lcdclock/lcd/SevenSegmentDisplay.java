/*
 * Builds the outline of each bar of a seven-segment digit and maps '0' to '9' to the bars they
 * light. onCreateDrawable first places the top (A), bottom (D) and middle (G) bars unslanted and
 * then slants them. It derives the four side bars from their slanted corners, moved away by a
 * fixed gap, and finally turns every point list into a closed Path for setPaths. The copy
 * constructor reuses another instance's outlines instead of rebuilding them.
 */
package com.dorvezo.lcdclock.lcd;

import android.graphics.Path;
import android.util.SparseArray;

public final class SevenSegmentDisplay extends SegmentDisplay {
    /**
     * Each index is used in four places: the position in a table row after the key, the on/off
     * arrays, the point map and the Path array, so all four must agree.
     */
    private static final int SEGMENT_A = 0;
    private static final int SEGMENT_B = 1;
    private static final int SEGMENT_C = 2;
    private static final int SEGMENT_D = 3;
    private static final int SEGMENT_E = 4;
    private static final int SEGMENT_F = 5;
    private static final int SEGMENT_G = 6;

    /**
     * The row keyed 0 is the blank glyph; for example '1' lights only B and C, and '8' lights all
     * seven.
     */
    private static final int[][] CHARACTER_SEGMENTS = {
            { 0, // character value
                    0, // segment A
                    0, // segment B
                    0, // segment C
                    0, // segment D
                    0, // segment E
                    0, // segment F
                    0 // segment G
            }, { '0', 1, 1, 1, 1, 1, 1, 0 },
            { '1', 0, 1, 1, 0, 0, 0, 0 },
            { '2', 1, 1, 0, 1, 1, 0, 1 },
            { '3', 1, 1, 1, 1, 0, 0, 1 },
            { '4', 0, 1, 1, 0, 0, 1, 1 },
            { '5', 1, 0, 1, 1, 0, 1, 1 },
            { '6', 1, 0, 1, 1, 1, 1, 1 },
            { '7', 1, 1, 1, 0, 0, 0, 0 },
            { '8', 1, 1, 1, 1, 1, 1, 1 },
            { '9', 1, 1, 1, 1, 0, 1, 1 } };

    public SevenSegmentDisplay(final Properties properties) {
        super(properties, CHARACTER_SEGMENTS);
    }

    public SevenSegmentDisplay(final SevenSegmentDisplay segmentDisplay) {
        super(segmentDisplay);
    }

    @Override
    protected final void onCreateDrawable(final Properties properties) {
        // sw is the thickness of the inner polygon, and br is the stroke that rounds it back out
        // to segmentWidth.
        final float sw = properties.getShapeWidth();
        final float br = properties.getStrokeWidth();
        // Keyed by segment index; A, D and G must be stored before the skew loop and the others
        // after it.
        final SparseArray<float[][]> segmentPointsList = new SparseArray<float[][]>(
                7);
        float[][] segmentPoints = null;

        // SEGMENT A
        segmentPoints = new float[4][2];
        // A is a trapezoid with 45-degree ends: [0] top-left, [1] top-right, [2] bottom-right, [3]
        // bottom-left. Example: radius 1, distance 2 and segmentWidth 10 give br 2 and sw 8, so x0
        // = 1 + sqrt(16/2) = 3.83. With width 100 the corners are (3.83,1), (96.17,1), (88.17,9)
        // and (11.83,9).
        segmentPoints[0][0] = properties.segmentCornerRadius
                + (float) Math.sqrt(Math.pow(properties.segmentDistance + br, 2)
                        / 2.0);
        segmentPoints[0][1] = properties.segmentCornerRadius;
        segmentPoints[1][0] = properties.width - segmentPoints[0][0];
        segmentPoints[1][1] = segmentPoints[0][1];
        segmentPoints[2][0] = segmentPoints[1][0] - sw;
        segmentPoints[2][1] = segmentPoints[1][1] + sw;
        segmentPoints[3][0] = segmentPoints[0][0] + sw;
        segmentPoints[3][1] = segmentPoints[2][1];
        segmentPointsList.put(SEGMENT_A, segmentPoints);

        // SEGMENT D
        segmentPoints = new float[4][2];
        // D reuses A's x values with its wide edge at the bottom; its thickness (height - r) -
        // (height - segmentWidth + r) is again sw, so D mirrors A vertically.
        segmentPoints[0][0] = segmentPointsList.get(SEGMENT_A)[3][0];
        segmentPoints[0][1] = properties.height - properties.segmentWidth
                + properties.segmentCornerRadius;
        segmentPoints[1][0] = segmentPointsList.get(SEGMENT_A)[2][0];
        segmentPoints[1][1] = segmentPoints[0][1];
        segmentPoints[2][0] = segmentPointsList.get(SEGMENT_A)[1][0];
        segmentPoints[2][1] = properties.height - properties.segmentCornerRadius;
        segmentPoints[3][0] = segmentPointsList.get(SEGMENT_A)[0][0];
        segmentPoints[3][1] = segmentPoints[2][1];
        segmentPointsList.put(SEGMENT_D, segmentPoints);

        // SEGMENT G
        segmentPoints = new float[6][2];
        // G is a hexagon sw tall, centred on height/2: [0] top-left, [5] the left tip half sw
        // further out, [4] bottom-left, and [1] to [3] mirrored through width - x.
        segmentPoints[0][0] = segmentPointsList.get(SEGMENT_A)[3][0];
        segmentPoints[0][1] = properties.height / 2.0f - sw / 2.0f;
        segmentPoints[5][0] = segmentPoints[0][0] - sw / 2.0f;
        segmentPoints[5][1] = properties.height / 2.0f;
        segmentPoints[4][0] = segmentPoints[0][0];
        segmentPoints[4][1] = properties.height / 2.0f + sw / 2.0f;
        segmentPoints[1][0] = properties.width - segmentPoints[0][0];
        segmentPoints[1][1] = segmentPoints[0][1];
        segmentPoints[2][0] = properties.width - segmentPoints[5][0];
        segmentPoints[2][1] = segmentPoints[5][1];
        segmentPoints[3][0] = properties.width - segmentPoints[4][0];
        segmentPoints[3][1] = segmentPoints[4][1];
        segmentPointsList.put(SEGMENT_G, segmentPoints);

        // transform points with skew
        for (int i = 0, size = segmentPointsList.size(); i < size; i++) {
            segmentPoints = segmentPointsList.valueAt(i);
            for (int k = 0, length = segmentPoints.length; k < length; k++) {
                // Moves each point right by tan times its distance from the bottom, so points at y
                // = height stay put and the top moves most. Example: tan 0.1 and height 200 shift
                // a point at y 1 by 19.9. Only A, D and G exist at this point, so the other bars
                // are built from corners that are already slanted.
                segmentPoints[k][0] += properties.getSkewTangent()
                        * (properties.height - segmentPoints[k][1]);
            }
        }

        // offsets along the acute and obtuse corners
        float hA = (float) Math.atan2(
                segmentPointsList.get(SEGMENT_A)[2][1]
                        - segmentPointsList.get(SEGMENT_A)[1][1],
                segmentPointsList.get(SEGMENT_A)[1][0]
                        - segmentPointsList.get(SEGMENT_A)[2][0]);
        // The offset is l times (sin h, cos h), a normal to A's slanted right end running from [2]
        // to [1], so a bar built from that edge lies l away from it. l includes the stroke width
        // because each stroke grows both facing polygons by one radius, which leaves
        // segmentDistance visible between them. Unslanted, h is 45 degrees; in the example l is 4
        // and xA = yA = 2.83.
        final float l = properties.segmentDistance + br;
        final float xA = (float) Math.sin(hA) * l;
        final float yA = (float) Math.cos(hA) * l;
        // Same for G's upper-right edge from [1] to [2], applied as (xQ, -yQ). Even after skew,
        // A's end edges run parallel to G's lower edges and to D's ends, and G's upper edges
        // likewise, so B to F need only these two vectors with signs flipped per side.
        hA = (float) Math.atan2(
                segmentPointsList.get(SEGMENT_G)[2][1]
                        - segmentPointsList.get(SEGMENT_G)[1][1],
                segmentPointsList.get(SEGMENT_G)[2][0]
                        - segmentPointsList.get(SEGMENT_G)[1][0]);
        final float xQ = (float) Math.sin(hA) * l;
        final float yQ = (float) Math.cos(hA) * l;

        // SEGMENT B
        segmentPoints = new float[5][2];
        // B is a pentagon: [0] and [1] are offset from A's right end, [3] and [4] from G's
        // upper-right edge, and [2] lies sw to the right of [4].
        segmentPoints[0][0] = segmentPointsList.get(SEGMENT_A)[2][0] + xA;
        segmentPoints[0][1] = segmentPointsList.get(SEGMENT_A)[2][1] + yA;
        segmentPoints[1][0] = segmentPointsList.get(SEGMENT_A)[1][0] + xA;
        segmentPoints[1][1] = segmentPointsList.get(SEGMENT_A)[1][1] + yA;
        segmentPoints[3][0] = segmentPointsList.get(SEGMENT_G)[2][0] + xQ;
        segmentPoints[3][1] = segmentPointsList.get(SEGMENT_G)[2][1] - yQ;
        segmentPoints[4][0] = segmentPointsList.get(SEGMENT_G)[1][0] + xQ;
        segmentPoints[4][1] = segmentPointsList.get(SEGMENT_G)[1][1] - yQ;
        segmentPoints[2][0] = segmentPoints[4][0] + sw;
        segmentPoints[2][1] = segmentPoints[4][1];
        segmentPointsList.put(SEGMENT_B, segmentPoints);

        // SEGMENT C
        segmentPoints = new float[5][2];
        // C mirrors B downwards: its top comes from G's lower-right edge with the A offset, its
        // bottom from D's right end with the G offset, and [2] lies sw right of [0].
        segmentPoints[0][0] = segmentPointsList.get(SEGMENT_G)[3][0] + xA;
        segmentPoints[0][1] = segmentPointsList.get(SEGMENT_G)[3][1] + yA;
        segmentPoints[1][0] = segmentPointsList.get(SEGMENT_G)[2][0] + xA;
        segmentPoints[1][1] = segmentPointsList.get(SEGMENT_G)[2][1] + yA;
        segmentPoints[2][0] = segmentPoints[0][0] + sw;
        segmentPoints[2][1] = segmentPoints[0][1];
        segmentPoints[3][0] = segmentPointsList.get(SEGMENT_D)[2][0] + xQ;
        segmentPoints[3][1] = segmentPointsList.get(SEGMENT_D)[2][1] - yQ;
        segmentPoints[4][0] = segmentPointsList.get(SEGMENT_D)[1][0] + xQ;
        segmentPoints[4][1] = segmentPointsList.get(SEGMENT_D)[1][1] - yQ;
        segmentPointsList.put(SEGMENT_C, segmentPoints);

        // SEGMENT E
        segmentPoints = new float[5][2];
        // E mirrors C on the left side: the offsets flip their x sign, and [0] lies sw left of
        // [2].
        segmentPoints[1][0] = segmentPointsList.get(SEGMENT_G)[5][0] - xQ;
        segmentPoints[1][1] = segmentPointsList.get(SEGMENT_G)[5][1] + yQ;
        segmentPoints[2][0] = segmentPointsList.get(SEGMENT_G)[4][0] - xQ;
        segmentPoints[2][1] = segmentPointsList.get(SEGMENT_G)[4][1] + yQ;
        segmentPoints[0][0] = segmentPoints[2][0] - sw;
        segmentPoints[0][1] = segmentPoints[2][1];
        segmentPoints[3][0] = segmentPointsList.get(SEGMENT_D)[0][0] - xA;
        segmentPoints[3][1] = segmentPointsList.get(SEGMENT_D)[0][1] - yA;
        segmentPoints[4][0] = segmentPointsList.get(SEGMENT_D)[3][0] - xA;
        segmentPoints[4][1] = segmentPointsList.get(SEGMENT_D)[3][1] - yA;
        segmentPointsList.put(SEGMENT_E, segmentPoints);

        // SEGMENT F
        segmentPoints = new float[5][2];
        // F mirrors B on the left side, built from A's left end and G's upper-left edge, with [4]
        // lying sw left of [2].
        segmentPoints[0][0] = segmentPointsList.get(SEGMENT_A)[0][0] - xQ;
        segmentPoints[0][1] = segmentPointsList.get(SEGMENT_A)[0][1] + yQ;
        segmentPoints[1][0] = segmentPointsList.get(SEGMENT_A)[3][0] - xQ;
        segmentPoints[1][1] = segmentPointsList.get(SEGMENT_A)[3][1] + yQ;
        segmentPoints[2][0] = segmentPointsList.get(SEGMENT_G)[0][0] - xA;
        segmentPoints[2][1] = segmentPointsList.get(SEGMENT_G)[0][1] - yA;
        segmentPoints[3][0] = segmentPointsList.get(SEGMENT_G)[5][0] - xA;
        segmentPoints[3][1] = segmentPointsList.get(SEGMENT_G)[5][1] - yA;
        segmentPoints[4][0] = segmentPoints[2][0] - sw;
        segmentPoints[4][1] = segmentPoints[2][1];
        segmentPointsList.put(SEGMENT_F, segmentPoints);

        // The array position equals the segment key, so get(i) finds every bar and Path i lines up
        // with on/off flag i.
        final Path[] segmentPaths = new Path[7];
        for (int i = 0, length = segmentPaths.length; i < length; i++) {
            segmentPoints = segmentPointsList.get(i);
            for (int j = 0, vertexCount = segmentPoints.length; j < vertexCount; j++) {
                // The first vertex starts the outline, and close() joins the last vertex back to
                // it, forming a polygon that the Paint fills and its stroke rounds.
                if (j == 0) {
                    segmentPaths[i] = new Path();
                    segmentPaths[i].moveTo(segmentPoints[j][0],
                            segmentPoints[j][1]);
                } else {
                    segmentPaths[i].lineTo(segmentPoints[j][0],
                            segmentPoints[j][1]);
                }
            }
            segmentPaths[i].close();
        }
        // Hands the outlines to the base class, whose draw uses paths in preference to points.
        setPaths(segmentPaths);
    }
}
