package com.selvivia.android.ui.refresh;

/**
 * Receives the header's visual state changes: reset, prepare, begin, complete, and every position
 * change.
 */
public interface PtrUIHandler {

    // Call by framework

    public void onUIReset(CustomPtrFrameLayout frame);

    public void onUIRefreshPrepare(CustomPtrFrameLayout frame);

    public void onUIRefreshBegin(CustomPtrFrameLayout frame);

    public void onUIRefreshComplete(CustomPtrFrameLayout frame);

    /**
     * When position change. This maybe very useful when you need to develop some special UI effect.
     * For example, scale or alpha.
     *
     * @param isUnderTouch Is finger under touch or not
     * @param status       Current refresh status
     * @param ptrIndicator Include all data you need
     */
    public void onUIPositionChange(CustomPtrFrameLayout frame, boolean isUnderTouch, byte status, final PtrIndicator ptrIndicator);
}
