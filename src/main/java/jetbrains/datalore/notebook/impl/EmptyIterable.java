/*
 * Iterable with no elements: each iterator it hands out has nothing to return.
 */
package jetbrains.datalore.notebook.impl;

import java.util.Collections;
import java.util.Iterator;

final class EmptyIterable<T> implements Iterable<T> {
    @Override
    public Iterator<T> iterator() {
        return Collections.emptyIterator();
    }
}
