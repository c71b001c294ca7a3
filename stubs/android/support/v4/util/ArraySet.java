/*
 * Stand-in for the support library's ArraySet: a set kept in
 * one array list, small for the few elements it is meant for.
 */
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

public class ArraySet<E> extends AbstractSet<E> {
    private final ArrayList<E> elements = new ArrayList<E>();

    @Override
    public boolean add(E element) {
        // Linear scan here; the support ArraySet binary-searches sorted hash codes.
        return !elements.contains(element) && elements.add(element);
    }

    @Override
    public Iterator<E> iterator() {
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }
}
