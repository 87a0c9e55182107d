/*
 * Null-tolerant checks on lists and arrays, joining of string arrays, and sorting of objects by a
 * field read through reflection. sortObjectList builds a comparator that, for every comparison,
 * reads each element's field with propertyValue and orders the two values with compareValues.
 * compareValues puts nulls below any value, uses natural order when both values share a class, and
 * otherwise compares their text.
 */
package com.zaldator.core.share.lib;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ListLib {

    public static <T> List<T> newList() {
        return new ArrayList<>();
    }

    public static boolean isEmptyArray(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isNotEmpty(List<?> list) {
        return !isEmpty(list);
    }

    public static boolean contains(String[] array, String value) {
        return array != null && Arrays.asList(array).contains(value);
    }

    /** The arrays joined in order; null arrays are skipped. */
    public static String[] concat(String[]... arrays) {
        List<String> result = new ArrayList<>();
        for (String[] array : arrays) {
            if (array != null) {
                result.addAll(Arrays.asList(array));
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * Sorts the objects by the named property (a field of the class or its parents), nulls first.
     */
    public static void sortObjectList(List<? extends Object> list, String property, boolean ascending) {
        // Lists of fewer than two items return before any field is read, so a missing property
        // raises no error there.
        if (list == null || list.size() < 2) {
            return;
        }
        Comparator<Object> comparator = (a, b) -> compareValues(propertyValue(a, property), propertyValue(b, property));
        // Reversing the whole comparator also moves nulls to the end in descending order.
        list.sort(ascending ? comparator : comparator.reversed());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        // Values of different classes fall through to text: Integer 10 against Long 9 compares
        // "10" with "9", so 10 sorts first.
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return ConvertLib.toString(a).compareTo(ConvertLib.toString(b));
    }

    private static Object propertyValue(Object obj, String property) {
        if (obj == null) {
            return null;
        }
        // The subclass is searched first, so its field hides a parent field of the same name.
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(property);
                field.setAccessible(true);
                return field.get(obj);
            } catch (NoSuchFieldException e) {
                // look in the parent class
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no property " + property + " in " + obj.getClass().getName());
    }
}
