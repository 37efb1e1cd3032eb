package com.selvivia.android.ui.widget.like;

/**
 * This interface provides rules to format lines of text. Also it provides
 * abbreviated text representatives of items in not visible item line
 * (see <code>labelForInvisibleItems</code>).
 */
public interface FormatRule {
    /**
     * This method should return abbreviated text representatives of items in not visible item line.
     *
     * @return label string to cover not visible items
     */
    String labelForInvisibleItems();
    /**
     * @return divider string which separates all item strings in lines
     */
    CharSequence divider();
    /**
     * This methods represents mode which indicates how items should
     * be presented in output.
     *
     * @see FormatMode
     *
     * @return desirable mode of formatting
     */
    FormatMode mode();
    /**
     * @return default value of this rule
     */
    CharSequence defaultValue();
}
