package com.selvivia.android.ui.widget.like;

import java.util.Collection;

/**
 * An interface describing actions on a collection of items.
 *
 * @param <T>
 *        Class of items which will be used to display.
 */
public interface NodeAction<T> {
    /**
     * Method removes All items from the collection.
     */
    void clear();
    /**
     * Method that replaces all elements of this collection with elements
     * contained in the specified collection.
     *
     * @param elements
     *        Collection containing new set of elements.
     */
    void setItems(Collection<T> elements);
    /**
     * Method that adds item to this collection.
     *
     * @param t
     *        Element to add.
     */
    void addItem(T t);
    /**
     * Method that removes element from this collection.
     *
     * @param t
     *        Element to remove.
     */
    void removeItem(T t);
    /**
     * Method that removes one element from this collection by index.
     *
     * @param index
     *        Index of the element to remove.
     */
    void removeItem(int index);
    /**
     * Method returns element from this collection.
     *
     * @param index
     *        Index of the element to return.
     *
     * @return Element contained in this collection with given index.
     */
    T getItem(int index);
    /**
     * Method returns number of elements contained in this collection.
     *
     * @return number of elements contained in this collection.
     */
    int getCount();
}
