package com.selvivia.android.utils.YouData;

/**
 * simple interface that can be added to any object that can be identified with some long value
 */
public interface IdentifiableThing {
    /**
     * Used both to filter out deleted ids and as the likes paging cursor.
     */
    long getId();
}
