package com.selvivia.android.ui.widget.like;

/**
 * Presentation modes of a set of items.
 */
public enum FormatMode {
    /**
     * Presents all items in one string separated by divider.
     */
    SINGLELINE,
    /**
     * Presents each item string in new line.
     */
    MULTILINE,
    /**
     * Unknown presentation modes.
     */
    UNKNOWN
}
