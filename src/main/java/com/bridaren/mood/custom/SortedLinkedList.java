/*
 * Keeps a LinkedList in comparator order, or in natural order when no comparator is given. add
 * inserts each element at its binary-search position, and addAll with more than four elements
 * appends them all and sorts once.
 */
package com.bridaren.mood.custom;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class SortedLinkedList<T> extends LinkedList<T> {
    private Comparator<? super T> comparator = null;

    public SortedLinkedList() {
        super();
    }

    public SortedLinkedList(Comparator<? super T> comparator) {
        super();
        this.comparator = comparator;
    }

    @Override
    public boolean add(T object) {
        int idx = Collections.binarySearch(this, object, comparator);
        // For a missing value, binarySearch returns -(insertion point)-1, e.g. 4 in [1,3,5] gives
        // -3 and is inserted at index 2; an equal value goes at the index found.
        super.add(idx > -1 ? idx : (-idx)-1, object);
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends T> collection) {
        boolean modified = false;
        if (collection.size() > 4) {
            modified = super.addAll(collection);
            Collections.sort(this, comparator);
        } else {
            for (T t : collection) {
                modified |= add(t); 
            }
        }
        return modified;
    }
}
