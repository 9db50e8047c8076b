/*
 * Draws one character cell of a segmented LCD-style display as a Drawable. The constructor turns a
 * table of character rows into one on/off array per character. It then calls onCreateDrawable,
 * where the subclass must supply geometry as closed Paths (setPaths) or as x,y point pairs
 * (setPoints). setValue and clearValue choose the active on/off array and request a redraw, and
 * draw paints every segment: lit ones in the enabled color, the rest in the disabled color. Colors
 * come only from setColors, so it has to be called before draw.
 */
package com.dorvezo.lcdclock.lcd;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

public abstract class SegmentDisplay extends Drawable {
    private final Properties mProperties;
    /**
     * Maps a character code to its segment flags; key 0 is the blank glyph used at start and after
     * clearValue.
     */
    private final SparseArray<boolean[]> mCharacterSegments;
    private final Paint mPaint;
    /**
     * draw uses these paths if set and falls back to mSegmentPoints; with neither set it draws
     * nothing.
     */
    private Path[] mSegmentPaths;
    private float[] mSegmentPoints;
    /**
     * Current character as an int code; 0 means blank and matches the key that mSegmentStates was
     * looked up with.
     */
    private int mCharacterIndex = 0;
    private boolean[] mSegmentStates;
    private ColorStateList mColorStateList;

    private int mIntrinsicWidth;
    private int mIntrinsicHeight;

    protected SegmentDisplay(final Properties properties,
            final int[][] characterSegments) {
        super();
        mProperties = properties;
        // Width adds the skew's horizontal shift over the full height plus one pixel. Properties
        // already shrank width so that width plus that shift equals defaultWidth; at 0 degrees
        // with defaultWidth 100 and ratio 2 this gives 101 by 200.
        mIntrinsicWidth = (int) (Math.ceil(mProperties.width
                + mProperties.getSkewTangent() * mProperties.height + 1.0f));
        mIntrinsicHeight = (int) Math.ceil(mProperties.height);
        mCharacterSegments = new SparseArray<boolean[]>(
                characterSegments.length);
        // Each row is {character, flag for segment 0, flag for segment 1, ...}; the key is
        // dropped, so flag j lands at index j. Because the loop runs backwards, an earlier row
        // with a duplicate key overwrites a later one.
        for (int i = characterSegments.length - 1; i >= 0; i--) {
            final boolean[] segments = new boolean[characterSegments[i].length - 1];
            for (int j = segments.length - 1; j >= 0; j--) {
                segments[j] = characterSegments[i][j + 1] > 0;
            }
            mCharacterSegments.put(characterSegments[i][0], segments);
        }
        // Starts blank, so the table must contain a row keyed 0.
        mSegmentStates = mCharacterSegments.get(0);

        // FILL_AND_STROKE with round joins grows each polygon by half the stroke width and rounds
        // its corners; Properties makes that stroke twice the corner radius.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Runs before any subclass field initializers, so onCreateDrawable can rely only on its
        // argument and static data.
        onCreateDrawable(mProperties);
    }

    /**
     * Shares the other display's metrics, Paint, geometry and character map by reference and skips
     * onCreateDrawable. The value starts blank and colors are not carried over, so setColors is
     * needed before drawing; draw resets the shared Paint's color and stroke before each use.
     */
    protected SegmentDisplay(final SegmentDisplay segmentDisplay) {
        mProperties = segmentDisplay.getProperties();
        setIntrinsicSize(segmentDisplay.getIntrinsicWidth(),
                segmentDisplay.getIntrinsicHeight());
        mPaint = segmentDisplay.getPaint();
        mSegmentPaths = segmentDisplay.getPaths();
        mSegmentPoints = segmentDisplay.getPoints();
        mCharacterSegments = segmentDisplay.getCharacterSegments();
        mSegmentStates = mCharacterSegments.get(0);
    }

    /**
     * Returns true only when the value really changed, and only then requests a redraw.
     */
    public final boolean clearValue() {
        boolean changed = false;
        if (mCharacterIndex != 0) {
            mCharacterIndex = 0;
            mSegmentStates = mCharacterSegments.get(mCharacterIndex);
            invalidateSelf();
            changed = true;
        }
        return changed;
    }

    @Override
    public final void draw(final Canvas canvas) {
        draw(canvas, 0.0f, 0.0f);
    }

    public final void draw(final Canvas canvas, final float x, final float y) {
        // Enabled is the list's default color; disabled is the color matched by a state set
        // without state_enabled, or 0 if nothing matches.
        final int enabledColor = mColorStateList.getDefaultColor();
        final int disabledColor = mColorStateList.getColorForState(
                new int[] { -android.R.attr.state_enabled }, 0);
        if (mSegmentPaths != null) {
            // Each stored path is offset into this scratch path, so the shared geometry stays at
            // the origin and x,y move only the copy.
            final Path path = new Path();
            mPaint.setStrokeWidth(mProperties.getStrokeWidth());
            // Path index i is also the segment index into mSegmentStates.
            for (int i = mSegmentPaths.length - 1; i >= 0; i--) {
                if (mSegmentStates[i]) {
                    mPaint.setColor(enabledColor);
                } else {
                    mPaint.setColor(disabledColor);
                }
                mSegmentPaths[i].offset(x, y, path);
                canvas.drawPath(path, mPaint);
            }
        } else if (mSegmentPoints != null) {
            // In point mode each segment is one dot of segmentWidth diameter, round because the
            // Paint uses a round cap.
            mPaint.setStrokeWidth(mProperties.segmentWidth);
            // Values come as x,y pairs; stepping down from the last y by two, pair i-1,i belongs
            // to segment i/2. Example: 14 values give i=13 for segment 6 at (p[12], p[13]), down
            // to i=1 for segment 0.
            for (int i = mSegmentPoints.length - 1; i > 0; i -= 2) {
                if (mSegmentStates[i / 2]) {
                    mPaint.setColor(enabledColor);
                } else {
                    mPaint.setColor(disabledColor);
                }
                canvas.drawPoint(mSegmentPoints[i - 1] + x,
                        mSegmentPoints[i] + y, mPaint);
            }
        }
    }

    private SparseArray<boolean[]> getCharacterSegments() {
        return mCharacterSegments;
    }

    public final float getCharacterWidth() {
        return mProperties.width;
    }

    public final ColorStateList getColors() {
        return mColorStateList;
    }

    @Override
    public final int getIntrinsicHeight() {
        return mIntrinsicHeight;
    }

    @Override
    public final int getIntrinsicWidth() {
        return mIntrinsicWidth;
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    private Paint getPaint() {
        return mPaint;
    }

    private Path[] getPaths() {
        return mSegmentPaths;
    }

    private float[] getPoints() {
        return mSegmentPoints;
    }

    private Properties getProperties() {
        return mProperties;
    }

    @Override
    public final void setAlpha(final int alpha) {
        // ignore call
    }

    /**
     * Order matters: ColorStateList uses the first matching state set, and the empty set matches
     * anything, so the not-enabled entry must come first.
     */
    public final void setColors(final int enabledColor, final int disabledColor) {
        final int[][] states = new int[][] {
                new int[] { -android.R.attr.state_enabled }, new int[] {} };
        final int[] colors = new int[] { disabledColor, enabledColor };
        final ColorStateList colorStateList = new ColorStateList(states, colors);
        setColors(colorStateList);
    }

    public final void setColors(final ColorStateList colorStateList) {
        mColorStateList = colorStateList;
        invalidateSelf();
    }

    @Override
    public final void setColorFilter(final ColorFilter cf) {
        // ignore call
    }

    protected final void setIntrinsicSize(final int width, final int height) {
        mIntrinsicWidth = width;
        mIntrinsicHeight = height;
    }

    protected final void setPaths(final Path[] segmentPaths) {
        mSegmentPaths = segmentPaths;
    }

    protected final void setPoints(final float[] segmentPoints) {
        mSegmentPoints = segmentPoints;
    }

    /**
     * The char is compared by its code with the stored index; repeating the same value returns
     * false and does not invalidate.
     */
    public final boolean setValue(final char character) {
        boolean changed = false;
        if (mCharacterIndex != character) {
            mCharacterIndex = character;
            mSegmentStates = mCharacterSegments.get(mCharacterIndex);
            invalidateSelf();
            changed = true;
        }
        return changed;
    }

    protected abstract void onCreateDrawable(final Properties properties);

    /**
     * Cell metrics in pixels, all scaled from the computed width.
     */
    public static class Properties {
        final float width;
        final float height;
        final float segmentCornerRadius;
        final float segmentDistance;
        final float segmentWidth;
        int skewAngleDegrees;

        public Properties(final float defaultWidth,
                final float heightWidthRatio,
                final float segmentCornerRadiusWidthRatio,
                final float segmentDistanceWidthRatio,
                final float segmentWidthWidthRatio, final int skewAngleDegrees) {
            this.skewAngleDegrees = skewAngleDegrees;
            // Shrinks width so that width * (1 + ratio * tan) equals defaultWidth, keeping the
            // slanted glyph inside it. Example: ratio 2 at 45 degrees gives w = 1/3, so
            // defaultWidth 100 yields width 33.3 and height 66.7.
            final float w = 1.0f / (1.0f
                    + heightWidthRatio * getSkewTangent());
            width = defaultWidth * w;
            height = width * heightWidthRatio;
            segmentCornerRadius = width * segmentCornerRadiusWidthRatio;
            segmentDistance = width * segmentDistanceWidthRatio;
            segmentWidth = width * segmentWidthWidthRatio;
        }

        /**
         * Thickness of the inner polygon; the stroke adds one corner radius on each side, so the
         * drawn bar is segmentWidth thick.
         */
        float getShapeWidth() {
            return segmentWidth - 2.0f * segmentCornerRadius;
        }

        /**
         * Converts degrees to radians and takes the tangent: the horizontal shift per unit of
         * height.
         */
        float getSkewTangent() {
            return (float) Math.tan(Math.PI
                    * (skewAngleDegrees / 180.0));
        }

        float getStrokeWidth() {
            return 2.0f * segmentCornerRadius;
        }
    }
}
