/*
 * Animates a colored segment of fixed length that runs clockwise around the border of the view,
 * using a position measured along the perimeter. start sets up the paint and turns drawing on.
 * Each onDraw turns the position into one or two line segments, draws them, advances the position
 * and schedules the next frame after 75 ms. stop ends that loop at the next frame. The first
 * segment lies on the side that holds the position and is clipped at its corner; when clipping
 * shortens it, a second segment carries the rest onto the next side.
 */
package com.selvivia.android.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.selvivia.android.R;

public class SnakeLoadingView extends FrameLayout {
    /**
     * Length of the snake in pixels along the track; onDraw also advances the position by half of
     * it each frame.
     */
    private int SNAKE_LENGTH = 600;
    private int SNAKE_WIDTH = 20; // 20 px

    private Paint paint;
    /**
     * Last size reported by onSizeChanged; all track geometry is derived from it.
     */
    private int mHeight, mWidth;
    /**
     * Rear end of the snake along the perimeter, starting at 0 at the top-left corner and running
     * right along the top, down the right side, left along the bottom and up the left side; the
     * segment extends forward from it.
     */
    private int mLastPosition;
    /**
     * Perimeter length, the point at which the position wraps back toward the top-left corner.
     */
    private int mTotalTrackLength;
    private long mStartTime;
    private boolean mStarted = false;

    /**
     * Side codes in the order the track visits them; getStartingSide maps a position to one of
     * them.
     */
    private static final int TOP = 0;
    private static final int RIGHT = 1;
    private static final int BOTTOM = 2;
    private static final int LEFT = 3;

    public SnakeLoadingView(Context context) {
        super(context);
    }

    public SnakeLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnakeLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Resets the snake to the top-left corner with a new Paint and begins the frame loop.
     */
    public void start(){
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.hyper_green));
        paint.setStrokeWidth(SNAKE_WIDTH);
        mLastPosition = 0;
        mStarted = true;
        // A layout with no background skips onDraw until told otherwise; the first frame starts
        // the loop that onDraw keeps going.
        setWillNotDraw(false);
        invalidate();
    }

    public void stop(){
        // onDraw checks this flag before anything else, so the loop ends at the next frame without
        // posting another, and that frame draws nothing.
        mStarted = false;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w,h,oldw,oldh);

        mWidth = w;
        mHeight = h;

        // For example, a 1000 x 800 view gives a track of 3600 px.
        mTotalTrackLength = (2 * mWidth) + (2 * mHeight);

    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        if (!mStarted) return;

        float[] initalLines = getFirstLine(mLastPosition);
        float[] secondLine = null;
        // Example with the 1000 x 800 view: position 900 is on the top, so the first line runs
        // from (900,0) to (1000,0), only 100 px. The second line then runs from (1000,0) down to
        // (1000,500) to make up the 600.
        boolean isSecondLine = isSecondLine(initalLines, mLastPosition);
        if (isSecondLine) secondLine = getSecondLine(initalLines, mLastPosition);
        canvas.drawLines(initalLines, paint);
        if (isSecondLine) canvas.drawLines(secondLine, paint);

        // advance half a snake length per frame and wrap around the border track
        mLastPosition += SNAKE_LENGTH / 2;
        // Only a position strictly past the perimeter wraps. One exactly equal to it, such as 3600
        // in the example, is drawn as the end of the left side with a zero-length first line and
        // all 600 px along the top; the next step gives 3900 - 3600 = 300.
        if (mLastPosition > mTotalTrackLength) mLastPosition -= mTotalTrackLength;

        // Re-invalidating from onDraw is what keeps the animation running, at roughly 13 frames a
        // second.
        postInvalidateDelayed(75);
    }

    /**
     * Compares the first line's extent along its own side's axis with the full length; a shorter
     * line means it was clipped at a corner.
     */
    private boolean isSecondLine(float[] firstLine, int startPosition){
        int startingSide = getStartingSide(startPosition);
        if (startingSide == TOP || startingSide == BOTTOM){
            return Math.abs(firstLine[0] - firstLine[2]) < SNAKE_LENGTH;
        }
        return Math.abs(firstLine[1] - firstLine[3]) < SNAKE_LENGTH;
    }

    /**
     * Each coordinate getter picks its case from the starting side again and uses the first line's
     * clipped length to find how far the remainder reaches onto the next side.
     */
    private float[] getSecondLine(float[] initialLine, int lastPosition){
        int startX = getSecondLineXStart(initialLine, lastPosition);
        int endX = getSecondLineXEnd(initialLine, lastPosition);
        int startY = getSecondLineYStart(initialLine, lastPosition);
        int endY = getSecondLineYEnd(initialLine, lastPosition);
        return new float[] {startX, startY, endX, endY};
    }

    private float[] getFirstLine(int lastPosition) {
        int startX = getFirstLineXStart(lastPosition);
        int endX = getFirstLineXEnd(lastPosition);
        int startY = getFirstLineYStart(lastPosition);
        int endY = getFirstLineYEnd(lastPosition);
        return new float[] {startX, startY, endX, endY};
    }

    /**
     * Maps a perimeter position to a side by cumulative side lengths: below W is top, below W + H
     * is right, below 2W + H is bottom, and everything else is left, including positions at or
     * past the perimeter.
     */
    private int getStartingSide(int startPositon){
        if (startPositon < mWidth){
            return TOP;
        }
        else

        if (startPositon < mWidth + mHeight){
            return RIGHT;
        }
        else

        if (startPositon < (mWidth * 2) + mHeight){
            return BOTTOM;
        }
        return LEFT;
    }

    private int getFirstLineXStart(int lastPosition){
        switch(getStartingSide(lastPosition)){
            case TOP:
                return lastPosition;
            case RIGHT:
                return mWidth;
            case BOTTOM:
                // On the bottom, x runs back from W: position 2000 in the 1000 x 800 view gives x
                // = 1000 - (2000 - 1800) = 800.
                return mWidth - (lastPosition - mWidth - mHeight);
            case LEFT:
                return 0;
            default:
                return 0;
        }
    }

    private int getFirstLineXEnd(int lastPosition){
        switch(getStartingSide(lastPosition)){
            case TOP:
                return Math.min(lastPosition + SNAKE_LENGTH, mWidth);
            case RIGHT:
                return mWidth;
            case BOTTOM:
                return Math.max(mWidth - (lastPosition - mWidth - mHeight) - SNAKE_LENGTH, 0);
            // The left side falls to this default because its x is 0 at both ends; the top side's
            // y values likewise come from the defaults below.
            default:
                return 0;
        }
    }

    private int getFirstLineYStart(int lastPosition){
        switch(getStartingSide(lastPosition)){
            case RIGHT:
                return lastPosition - mWidth;
            case BOTTOM:
                return mHeight;
            case LEFT:
                // The left side counts up from y = H: position 3000 gives 800 - (3000 - 2800) =
                // 600, and the end is clipped at 0.
                return mHeight - (lastPosition - mHeight - (mWidth * 2));
            default:
                return 0;
        }
    }

    private int getFirstLineYEnd(int lastPosition){
        switch(getStartingSide(lastPosition)){
            case RIGHT:
                return Math.min(lastPosition - mWidth + SNAKE_LENGTH, mHeight);
            case BOTTOM:
                return mHeight;
            case LEFT:
                return Math.max(mHeight - (lastPosition - mHeight - (mWidth * 2)) - SNAKE_LENGTH, 0);
            default:
                return 0;
        }
    }

    /**
     * The second line starts at the corner reached after the starting side: top-right,
     * bottom-right, bottom-left or top-left.
     */
    private int getSecondLineXStart(float[] firstLine, int lastPosition){
        switch(getStartingSide(lastPosition)){
            case TOP: return mWidth;
            case RIGHT: return mWidth;
            case BOTTOM: return 0;
            case LEFT: return 0;
            default: throw new RuntimeException("problem");
        }
    }

    private int getSecondLineXEnd(float[] firstLine, int lastPosition){
        switch(getStartingSide(lastPosition)){
            case TOP: return mWidth;
            // The remainder, L minus the first line's vertical length, is laid leftward along the
            // bottom from x = W.
            case RIGHT: return (mWidth - (int)(SNAKE_LENGTH - Math.abs(firstLine[3] - firstLine[1])));
            case BOTTOM: return 0;
            case LEFT: return (int)(SNAKE_LENGTH - Math.abs(firstLine[3] - firstLine[1]));
            default: throw new RuntimeException("problem");
        }
    }

    private int getSecondLineYStart(float[] firstLine, int lastPosition){
        switch(getStartingSide(lastPosition)){
            case TOP: return 0;
            case RIGHT: return mHeight;
            case BOTTOM: return mHeight;
            case LEFT: return 0;
            default: throw new RuntimeException("problem");
        }
    }

    private int getSecondLineYEnd(float[] firstLine, int lastPosition){
        switch(getStartingSide(lastPosition)){
            // From the top example: 600 - |1000 - 900| = 500, so the line ends at y = 500.
            case TOP: return (int)(SNAKE_LENGTH - Math.abs(firstLine[2] - firstLine[0]));
            case RIGHT: return mHeight;
            case BOTTOM: return mHeight - (int)(SNAKE_LENGTH - Math.abs(firstLine[2] - firstLine[0]));
            case LEFT: return 0;
            default: throw new RuntimeException("problem");
        }
    }
}
