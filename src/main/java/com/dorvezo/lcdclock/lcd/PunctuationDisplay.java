package com.dorvezo.lcdclock.lcd;

/**
 * Two round dots, one above the other: both make the time's colon, the lower one alone the dot
 * between day and month. Point 0 is the upper dot and point 1 the lower one, matching the flag
 * columns in CHARACTER_SEGMENTS.
 */
public final class PunctuationDisplay extends SegmentDisplay {

    private static final int[][] CHARACTER_SEGMENTS = {
            { 0, // character value
                    0, // upper dot
                    0 // lower dot
            }, { ':', 1, 1 },
            { '.', 0, 1 } };

    public PunctuationDisplay(final Properties properties) {
        super(properties, CHARACTER_SEGMENTS);
    }

    @Override
    protected final void onCreateDrawable(final Properties properties) {
        // Each dot is drawn with a diameter of one segment width and sits one segment width in
        // from the left, then leans with the skew like the digits.
        final float x = properties.segmentWidth;
        // The dots sit at one and two thirds of the height, so a height of 90 puts them at y = 30
        // and y = 60.
        final float upperY = properties.height / 3.0f;
        final float lowerY = properties.height * 2.0f / 3.0f;
        // Points are x,y pairs, upper dot first. With segmentWidth 10, height 90 and tangent 0.1,
        // the upper dot's x is 10 + 0.1 × 60 = 16, and the width becomes ceil(16 + 10) = 26.
        final float[] points = new float[] {
                x + properties.getSkewTangent() * (properties.height - upperY), upperY,
                x + properties.getSkewTangent() * (properties.height - lowerY), lowerY };
        setPoints(points);

        // Only as wide as the leaning upper dot, so the colon is narrower than a digit.
        setIntrinsicSize((int) Math.ceil(points[0] + properties.segmentWidth),
                (int) Math.ceil(properties.height));
    }
}
