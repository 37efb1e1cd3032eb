/*
 * Lays out typed text as a list of lines, each a list of string units, and draws it with a
 * blinking cursor through TXTRenderingUtil. Input comes through onKeyReceived, which adds a unit,
 * deletes one or breaks the line, and wraps at the width left after the side margins. The text
 * size then shrinks until the lines fit the height left after the vertical margins, or grows back
 * after deletes up to the size first drawn. Manual breaks are kept by character index so that
 * rebalanceLines can rewrap every unit after a size change. Nothing happens until heightSet is
 * called and a first onDraw creates the paints; redraws come from EventBus events while the view
 * is attached.
 */
package com.selvivia.android.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.selvivia.android.utils.TXTRenderingUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TXTTool extends View {

    private Paint mTextPaint, mCursorPaint, mTestTextPaint;
    /**
     * Lines of units, where a unit is one char or one input string; new input always goes to the
     * last line.
     */
    private List<List<String>> text;
    /**
     * Blocks drawing, and with it paint creation and all input, until heightSet is called.
     */
    private boolean heightNotSet;
    /**
     * Flipped on each draw, so the cursor shows every other frame.
     */
    private boolean mShowCursorThisFrame = false;
    /**
     * Index the next unit or manual break will take; units and manual breaks each use one index,
     * automatic wraps none.
     */
    private int totalCharIndex;
    /**
     * Manual break indexes: true for an active break, false for one deleted again, which
     * createNextList then ignores.
     */
    private Map<Integer, Boolean> manualLineBreaks;
    /**
     * Text size at the first draw with a char on the first line, used as the ceiling for growing;
     * -1 until then.
     */
    private float largestTextSize = -1;
    /**
     * Set by the last key; the text may grow again only after a delete.
     */
    boolean lastCharWasRemoved;

    public TXTTool(Context context) {
        super(context);
        init(context);
    }

    public TXTTool(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TXTTool(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Runs only once onDraw has created the paints; restores the starting size for the layout
     * height and keeps the test paint in step.
     */
    private void resetTextSize() {
        if (mTextPaint != null) {
            mTextPaint = TXTRenderingUtil.createTextPaint(getContext(), getLayoutParams().height);
            mTestTextPaint.setTextSize(mTextPaint.getTextSize());
        }
    }

    private void init(Context c) {
        heightNotSet = true;
        mCursorPaint = TXTRenderingUtil.createCursorPaint(c, false);
        text = new ArrayList<List<String>>();
        text.add(new ArrayList<String>());
        manualLineBreaks = new HashMap<Integer, Boolean>();
    }

    public void setPrivate() {
        mCursorPaint = TXTRenderingUtil.createCursorPaint(getContext(), true);
    }

    public void heightSet() {
        heightNotSet = false;
    }

    /**
     * Ignored until the first draw has created the text paint. After the edit the size is fitted
     * to the height; if it changed, the lines are rewrapped for the new widths and the height is
     * checked again, since rewrapping can change the line count.
     */
    public void onKeyReceived(char c, int keycode) {
        if (mTextPaint == null) {
            return;
        }
        if (keycode == KeyEvent.KEYCODE_DEL) {
            lastCharWasRemoved = true;
            removeChar();
        } else if (keycode != KeyEvent.KEYCODE_BREAK && keycode != KeyEvent.KEYCODE_ENTER) {
            lastCharWasRemoved = false;
            addChar(String.valueOf(c));
        } else {
            lastCharWasRemoved = false;
            newLine();
        }
        float oldSize = mTextPaint.getTextSize();
        adjustHeightIfNeeded();
        if (oldSize != mTextPaint.getTextSize()) {
            rebalanceLines();
            adjustHeightIfNeeded();
        }
    }

    /**
     * Same as the char form, except that after a delete that changes the size it returns without
     * rewrapping.
     */
    public void onKeyReceived(String input, int keycode) {
        if (mTextPaint == null) {
            return;
        }
        if (keycode == KeyEvent.KEYCODE_DEL) {
            lastCharWasRemoved = true;
            removeChar();
        } else if (keycode != KeyEvent.KEYCODE_BREAK && keycode != KeyEvent.KEYCODE_ENTER) {
            lastCharWasRemoved = false;
            addChar(input);
        } else {
            lastCharWasRemoved = false;
            newLine();
        }
        float oldSize = mTextPaint.getTextSize();
        adjustHeightIfNeeded();
        if (oldSize != mTextPaint.getTextSize()) {
            if (lastCharWasRemoved) {
                return;
            }
            rebalanceLines();
            adjustHeightIfNeeded();
        }
    }

    /**
     * Rebuilds every line from the flat unit list, so wrapping follows the current text size.
     * charsProcessedSoFar walks the same index space as totalCharIndex, so manual breaks land
     * where they were typed.
     */
    private void rebalanceLines() {
        List<String> flatText = flattenCurrentText();
        List<List<String>> newText = new ArrayList<List<String>>();
        int charsProcessedSoFar = 0;
        while (flatText.size() > 0) {
            charsProcessedSoFar = createNextList(newText, flatText, charsProcessedSoFar);
        }
        // keep manual line breaks that come after the last processed char
        for (Integer key : manualLineBreaks.keySet()) {
            // For A then Enter, the units are [A] and the breaks are {1: true}; the loop stops at
            // index 1, and this adds the empty line after A.
            if (key >= charsProcessedSoFar && manualLineBreaks.get(key)) {
                newText.add(new ArrayList<String>());
            }
        }
        text = newText;
    }

    // returns the number of chars processed so far
    private int createNextList(List<List<String>> newText, List<String> flatText, int charsProcessedSoFar) {
        // Fills one line while the next unit still fits the inner width. Example: A, B, Enter, C
        // gives indexes 0, 1 and 3 and the break {2: true}; the first call takes A and B, meets
        // the break at 2, skips to 3 and ends the line, and the next call takes C.
        List<String> newLine = new ArrayList<String>();
        while (!flatText.isEmpty() && getLineSize(TXTRenderingUtil.getString(newLine) + flatText.get(0)) < getWidth() - (getWidth()
                * TXTRenderingUtil.SIDE_MARGIN_PERCENTAGE * 2)) {
            if (manualLineBreaks.containsKey(charsProcessedSoFar)) {
                // start a new line
                if (manualLineBreaks.get(charsProcessedSoFar)) {
                    charsProcessedSoFar++;
                    break;
                }
            }
            newLine.add(flatText.get(0));
            flatText.remove(0);
            charsProcessedSoFar++;
        }
        newText.add(newLine);
        return charsProcessedSoFar;
    }

    private List<String> flattenCurrentText() {
        List<String> flatText = new ArrayList<String>();
        for (List<String> line : text) {
            for (String word : line) {
                flatText.add(word);
            }
        }

        return flatText;
    }

    /**
     * The break takes an index of its own, so later units are counted after it.
     */
    private void newLine() {
        text.add(new ArrayList<String>());
        manualLineBreaks.put(totalCharIndex, true);
        totalCharIndex++;
    }

    private void addChar(String charToAdd) {
        if (text.size() == 0) {
            text.add(new ArrayList<String>());
        }
        List<String> currentLine = text.get(text.size() - 1);

        // The measure includes the new unit; reaching the inner width moves the trailing word down
        // with it instead of splitting the word.
        if (getLineSize(TXTRenderingUtil.getString(currentLine) + charToAdd) >= getWidth() - (getWidth()
                * TXTRenderingUtil.SIDE_MARGIN_PERCENTAGE * 2)) {
            moveLastWordPlusChar(charToAdd);
        } else {
            currentLine.add(charToAdd);
        }

        totalCharIndex++;
    }

    private void moveLastWordPlusChar(String charToAdd) {
        List<String> oldLastLine = text.get(text.size() - 1);
        text.add(new ArrayList<String>());
        List<String> newLastLine = text.get(text.size() - 1);
        extractLastUnbrokenLine(oldLastLine, newLastLine, charToAdd);
    }

    /**
     * Moves the trailing non-blank units, the last word, from the old line to the start of the new
     * one. Example: [H, I, space, W, O] plus R leaves [H, I, space] and gives [W, O, R]. If the
     * whole line is one word, it is put back and only the new unit starts the new line.
     */
    private void extractLastUnbrokenLine(List<String> oldLine, List<String> newLine, String charToAdd) {
        for (int i = oldLine.size() - 1; i > -1; i--) {
            String currentWord = oldLine.get(i);
            if (currentWord.trim().isEmpty()) {
                break;
            }
            oldLine.remove(i);
            newLine.add(0, currentWord);
        }
        if (oldLine.isEmpty()) {
            oldLine.addAll(newLine);
            newLine.clear();
        }
        newLine.add(charToAdd);
    }

    /**
     * Layout height less the vertical margin fraction at top and bottom.
     */
    private float getAvailableSpace() {
        return getLayoutParams().height - (TXTRenderingUtil.VERTICAL_MARGIN_PERCENTAGE * getLayoutParams().height * 2);
    }

    private void adjustHeightIfNeeded() {
        int totalTextH = TXTRenderingUtil.getTextHeight(text, mTextPaint);
        float availableSpace = getAvailableSpace();
        if (totalTextH > availableSpace) {
            // Shrinks one unit at a time, never below size 1; shrinkTextIfNeeded repeats until the
            // text fits or reaches size 1.
            mTextPaint.setTextSize(Math.max(mTextPaint.getTextSize() - 1, 1));
            shrinkTextIfNeeded();
        } else {
            if (totalTextH < availableSpace) {
                // Growth is tried only after a delete and below the recorded largest size. It
                // probes one size up with the test paint, so the real paint changes only if the
                // bigger size fits.
                if (mTextPaint.getTextSize() < largestTextSize && lastCharWasRemoved) {
                    mTestTextPaint.setTextSize(Math.max(mTextPaint.getTextSize() + 1, 1));
                    if (TXTRenderingUtil.getTextHeight(text, mTestTextPaint) < availableSpace) {
                        mTextPaint.setTextSize(Math.max(mTextPaint.getTextSize() + 1, 1));
                        growTextIfNeeded();
                    }
                }
            }
        }
    }

    private void shrinkTextIfNeeded() {
        int totalTextH = TXTRenderingUtil.getTextHeight(text, mTextPaint);
        float availableSpace = getAvailableSpace();
        if (totalTextH > availableSpace && mTextPaint.getTextSize() > 1) {
            mTextPaint.setTextSize(Math.max(mTextPaint.getTextSize() - 1, 1));
            shrinkTextIfNeeded();
        }
    }

    private float getAvailableWidth() {
        return getWidth() - (getWidth() * TXTRenderingUtil.SIDE_MARGIN_PERCENTAGE * 2);
    }

    private void growTextIfNeeded() {
        int totalTextH = TXTRenderingUtil.getTextHeight(text, mTextPaint);
        float availableSpace = getAvailableSpace();
        // Needs 10 px of slack, so growth stops just short of filling the height; if the larger
        // size makes a line too wide, the lines are rewrapped.
        if (totalTextH < availableSpace - 10 && mTextPaint.getTextSize() < largestTextSize) {
            mTextPaint.setTextSize(Math.max(mTextPaint.getTextSize() + 1, 1));
            growTextIfNeeded();
        }
        float totalTextW = TXTRenderingUtil.getLongestWidth(text, 0, mTextPaint);
        if (totalTextW > getAvailableWidth()) {
            rebalanceLines();
        }
    }

    private float getLineSize(String line) {
        // Measures the upper-case form, so wrapping allows for capitals whatever case the units
        // have.
        return mTextPaint.measureText(line.toUpperCase());
    }

    private void removeChar() {
        if (text == null || text.isEmpty() || text.size() <= 0) {
            return;
        }
        List<String> lastLine = text.get(text.size() - 1);
        if (lastLine.isEmpty()) {
            // A single empty line is left as it is, so a delete on empty text changes nothing.
            if (text.size() - 1 != 0) {
                text.remove(text.size() - 1);
                // An empty line left by an automatic wrap holds no break index, so the delete
                // goes on to the last char of the line above.
                if (!Boolean.TRUE.equals(manualLineBreaks.get(totalCharIndex - 1))) {
                    removeChar();
                    return;
                }
                // Deleting a manual break frees its index and marks it false rather than removing
                // it, so rebalanceLines no longer breaks there.
                totalCharIndex--;
                manualLineBreaks.put(totalCharIndex, false);
                if (!text.isEmpty() && text.size() > 0) {
                    lastLine = text.get(text.size() - 1);
                }
            }
        } else if (lastLine.size() > 0) {
            lastLine.remove(lastLine.size() - 1);
            totalCharIndex--;
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        // The paints are created on the first draw after heightSet, from the layout height, so any
        // key before then is dropped.
        if (text == null || heightNotSet) {
            return;
        }
        if (mTextPaint == null) {
            mTextPaint = TXTRenderingUtil.createTextPaint(getContext(), getLayoutParams().height);
            mTestTextPaint = TXTRenderingUtil.createTextPaint(getContext());
            mTestTextPaint.setTextSize(mTextPaint.getTextSize());
        }

        TXTRenderingUtil.renderText(text, getLayoutParams().height, getLayoutParams().width, c, mTextPaint,
                mCursorPaint, mShowCursorThisFrame, false);

        // Records the size in use at the first draw that shows a char on the first line, as the
        // growth ceiling.
        if (largestTextSize == -1 && text.size() > 0 && text.get(0).size() > 0) {
            largestTextSize = mTextPaint.getTextSize();
        }
        mShowCursorThisFrame = !mShowCursorThisFrame;
    }

    /**
     * EventBus delivers this on the main thread by method name; each event redraws, which also
     * drives the cursor blink.
     */
    public void onEventMainThread(NewAnimatedImageView.InvalidateEvent e) {
        invalidate();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        try {
            // Exceptions from unregistering are ignored, so detaching still reaches super.
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
        }
        super.onDetachedFromWindow();
    }

    /**
     * Removes trailing single-space units from the stored last line itself, then returns the live
     * list rather than a copy.
     */
    public List<List<String>> getTextTruncateLastLine() {
        if (text.size() > 0) {
            List<String> lastLine = text.get(text.size() - 1);
            for (int i = lastLine.size() - 1; i >= 0; i--) {
                String word = lastLine.get(i);
                if (word.equals(" ")) {
                    lastLine.remove(i);
                } else {
                    break;
                }
            }
        }

        return text;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Consumes back while the parent is visible, so back does not reach the input method then;
        // the parent must be a View.
        if (keyCode == KeyEvent.KEYCODE_BACK && ((View) getParent()).getVisibility() == VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts over with one empty line, no breaks and index 0. The text size goes back to its
     * starting value only if the paints exist, and the growth ceiling is kept.
     */
    public void clearText() {
        text = new ArrayList<List<String>>();
        text.add(new ArrayList<String>());
        manualLineBreaks.clear();
        totalCharIndex = 0;
        resetTextSize();
    }

}
