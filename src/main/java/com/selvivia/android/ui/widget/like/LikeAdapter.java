package com.selvivia.android.ui.widget.like;

import android.database.DataSetObserver;

/**
 * This adapter creates text representations of a data set. Unlike
 * {@link android.widget.Adapter} it can't produce {@link android.view.View} items;
 * it can only create string representations of data items.
 */
public interface LikeAdapter {
    /**
     * Register an observer to handle notification of internal data change.
     *
     * @param observer
     *            An implementation of DataSetObserver that will receive
     *            callbacks when a data set change occurs.
     */
    void registerDataSetObserver(DataSetObserver observer);
    /**
     * This method unregisters previously registered observer.
     * @param observer
     *        Observer that was previously registered.
     */
    void unregisterDataSetObserver(DataSetObserver observer);
    /**
     * Method returning string which is used as a text representative of data set.
     *
     * @return String that visualize current data set of this adapter.
     */
    String getRepresentation();
    /**
     * This method returns <code>CharSequence</code> which will be used as a delimiter
     * between the items in visual representation.
     *
     * @return delimiter between items
     */
    CharSequence getDivider();
}
