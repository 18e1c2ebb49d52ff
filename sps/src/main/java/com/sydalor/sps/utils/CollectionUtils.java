/*
 * Null-tolerant emptiness checks, plus a helper that turns a collection, an iterator or a single
 * object into a Collection.
 */
package com.sydalor.sps.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class CollectionUtils {

   public static boolean isEmpty(Collection coll) {
        return coll == null || coll.isEmpty();
    }

    public static boolean isNotEmpty(Collection coll) {
        return !isEmpty(coll);
    }

    /**
     * A Collection comes back as the same instance, and an Iterator is drained into a new
     * ArrayList. Any other object becomes an immutable one-element set, and null gives an
     * immutable empty list. Elements are cast unchecked.
     */
    public static <T> Collection<T> convertCollection(Object o, Class<T> type) {
        if (o != null) {
            if (o instanceof Collection) {
                return (Collection<T>) o;
            } else if (o instanceof Iterator) {
                Collection<T> c = new ArrayList<T>();
                Iterator it = (Iterator) o;
                while (it.hasNext()) {
                    c.add((T) it.next());
                }
                return c;
            } else {
                return (Collection<T>) Collections.singleton(o);
            }
        }
        return Collections.emptyList();
    }
}
