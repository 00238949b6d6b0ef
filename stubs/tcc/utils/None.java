package tcc.utils;

import java.util.Collection;

/**
 * Stand-in for the maker's utility library, which no registry serves: argument and value checks.
 */
public class None {

    public static void notNull(Object value, String name) {
        if (value == null) {
            throw new NullPointerException(name + " can't be null");
        }
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNonBlank(String text) {
        return text != null && text.trim().length() > 0;
    }
}
