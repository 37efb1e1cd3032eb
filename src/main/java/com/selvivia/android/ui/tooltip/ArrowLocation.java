/*
 * Contract for objects that configure how a TooltipView draws onto a Canvas.
 */
package com.selvivia.android.ui.tooltip;

import android.graphics.Canvas;

interface ArrowLocation {
  void configureDraw(TooltipView parent, Canvas canvas);
}
