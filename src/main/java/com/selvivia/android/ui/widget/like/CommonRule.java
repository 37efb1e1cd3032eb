/*
 * FormatRule that joins items on a single line with a comma and space, gives "0" as its default
 * value, and returns the label handed to its constructor for items that are not shown.
 */
package com.selvivia.android.ui.widget.like;

public class CommonRule implements FormatRule {
    private static final String DEFAULT_VALUE = "0";
    private static final String DIVIDER = ", ";
    private String invisibleLabel;
    /**
     * @param label label string to cover not visible items
     */
    public CommonRule(final String label) {
        this.invisibleLabel = label;
    }
    @Override
    public String labelForInvisibleItems() {
        return invisibleLabel;
    }
    @Override
    public CharSequence divider() {
        return DIVIDER;
    }
    @Override
    public FormatMode mode() {
        return FormatMode.SINGLELINE;
    }
    @Override
    public CharSequence defaultValue() {
        return DEFAULT_VALUE;
    }
}
