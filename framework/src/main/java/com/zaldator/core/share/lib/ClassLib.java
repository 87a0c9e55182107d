/*
 * Offers reflection helpers for deep copies through Java serialisation, field and accessor lookup
 * by bean naming, type tests on classes and SqlClassType values, and conversion of a value to a
 * target type through ConvertLib. copyObject and copyElements call each other, so each element of
 * a non-serialisable collection is copied on its own, recursively. getGetters builds on
 * getAllFields and getGetter, which relies on publicMethod and capitalize.
 */
package com.zaldator.core.share.lib;

import com.zaldator.core.share.data.SqlClassType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reflection helpers: bean accessors, type tests, deep copies.
 */
public class ClassLib {

    /**
     * A deep copy made by serialising the object; null stays null. A collection or map that cannot
     * be serialised (a map's key set or values, a list's sub list) comes back as a new set, list or
     * map of copies of its elements.
     */
    @SuppressWarnings("unchecked")
    public static <T> T copyObject(T obj) {
        if (obj == null) {
            return null;
        }
        // Only a collection or map that is not Serializable takes the element-wise path; any other
        // non-serialisable object, or a serialisable collection holding one, fails in writeObject
        // and ends in IllegalStateException.
        if (!(obj instanceof Serializable) && (obj instanceof Collection || obj instanceof Map)) {
            return (T) copyElements(obj);
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(obj);
            }
            // Classes are resolved through the copied object's own class loader, and a null loader
            // (bootstrap classes) falls back to ClassLib's loader. A class that loader cannot find
            // falls back to the default resolution.
            ClassLoader loader = obj.getClass().getClassLoader();
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    try {
                        return Class.forName(desc.getName(), false, loader != null ? loader : ClassLib.class.getClassLoader());
                    } catch (ClassNotFoundException e) {
                        return super.resolveClass(desc);
                    }
                }
            }) {
                return (T) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("cannot copy " + obj.getClass().getName(), e);
        }
    }

    private static Object copyElements(Object obj) {
        if (obj instanceof Map) {
            // Any map comes back as a LinkedHashMap in the source's iteration order, so a sorted
            // map keeps its order but not its comparator.
            Map<Object, Object> copy = new LinkedHashMap<>();
            ((Map<?, ?>) obj).forEach((key, value) -> copy.put(copyObject(key), copyObject(value)));
            return copy;
        }
        // A set becomes a LinkedHashSet and any other collection an ArrayList, so a queue, for
        // one, comes back as a list.
        Collection<Object> copy = obj instanceof Set ? new LinkedHashSet<>() : new ArrayList<>();
        for (Object element : (Collection<?>) obj) {
            copy.add(copyObject(element));
        }
        return copy;
    }

    /** The fields of the class and its parents, static ones left out, the class's own first. */
    public static Set<Field> getAllFields(Class<?> clazz) {
        Set<Field> fields = new LinkedHashSet<>();
        // Walks up to but not including Object; a field hidden by a subclass field of the same
        // name is listed twice, once per declaring class.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /** The public getter of the field (getX, or isX for a boolean), or null. */
    public static Method getGetter(Field field) {
        String cap = capitalize(field.getName());
        Method method = publicMethod(field.getDeclaringClass(), "get" + cap);
        // For a boolean field named active, getActive is tried first and isActive only when there
        // is none.
        if (method == null && (field.getType() == boolean.class || field.getType() == Boolean.class)) {
            method = publicMethod(field.getDeclaringClass(), "is" + cap);
        }
        return method;
    }

    /** The public setter of the field, taking the field's type, or null. */
    public static Method getSetter(Field field) {
        try {
            // The parameter type must match the field's type exactly: a long field x with only
            // setX(Long) gets null.
            return field.getDeclaringClass().getMethod("set" + capitalize(field.getName()), field.getType());
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /** The named fields of the class (and its parents) that have getters, with their getters. */
    public static LinkedHashMap<Field, Method> getGetters(Class<?> clazz, List<String> fieldNames) {
        LinkedHashMap<Field, Method> getters = new LinkedHashMap<>();
        for (Field field : getAllFields(clazz)) {
            // Order follows getAllFields, not fieldNames; a named field with no getter is left
            // out.
            if (fieldNames.contains(field.getName())) {
                Method getter = getGetter(field);
                if (getter != null) {
                    getters.put(field, getter);
                }
            }
        }
        return getters;
    }

    /** A new instance of the named class, which must be of the given type. */
    public static <T> T getNewInstan(String className, Class<T> type) {
        try {
            Class<?> clazz = Class.forName(className, true, Thread.currentThread().getContextClassLoader() != null
                    ? Thread.currentThread().getContextClassLoader() : ClassLib.class.getClassLoader());
            // An instance of the wrong type throws ClassCastException from type.cast, which is not
            // wrapped.
            return type.cast(clazz.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    /** "class.method(line)" of the code that called the caller of this method. */
    public static String getCallerClass() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack.length < 3) {
            return "";
        }
        // Index 0 is this method and 1 the method that called it, so 2 is that method's caller; if
        // a calls b and b calls getCallerClass, the answer names a.
        StackTraceElement caller = stack[2];
        return caller.getClassName() + "." + caller.getMethodName() + "(" + caller.getLineNumber() + ")";
    }

    public static boolean isNumberType(SqlClassType type) {
        return type == SqlClassType.Num;
    }

    public static boolean isNumberType(Class<?> clazz) {
        // Primitive int, long, double and the like count as numbers; boolean and char do not, nor
        // does Character, which is not a Number.
        return Number.class.isAssignableFrom(clazz) || (clazz.isPrimitive() && clazz != boolean.class && clazz != char.class);
    }

    public static boolean isBooleanType(SqlClassType type) {
        return type == SqlClassType.Boolean;
    }

    /** True for date columns, with or without the time of day. */
    public static boolean isDateTimeType(SqlClassType type) {
        return type == SqlClassType.Date || type == SqlClassType.DateTime;
    }

    public static boolean isStringType(Class<?> clazz) {
        return clazz == String.class;
    }

    public static boolean isDateType(Class<?> clazz) {
        return Date.class.isAssignableFrom(clazz);
    }

    public static boolean isDataType(Class<?> clazz) {
        return isDateType(clazz);
    }

    public static boolean isBooleanClass(Class<?> clazz) {
        return clazz == Boolean.class || clazz == boolean.class;
    }

    public static boolean isLongClass(Class<?> clazz) {
        return clazz == Long.class || clazz == long.class;
    }

    public static boolean isIntegerClass(Class<?> clazz) {
        return clazz == Integer.class || clazz == int.class;
    }

    public static boolean isDoubleClass(Class<?> clazz) {
        return clazz == Double.class || clazz == double.class;
    }

    /** The value in the given type, as ConvertLib reads it. */
    static Object convert(Object value, Class<?> type) {
        // The checks run in order and the first match decides; a type none of them matches gets
        // the value back unchanged, whatever its class.
        if (type == String.class) {
            return ConvertLib.toString(value);
        } else if (isLongClass(type)) {
            return ConvertLib.toLong(value);
        } else if (isIntegerClass(type)) {
            return ConvertLib.toInteger(value);
        } else if (isDoubleClass(type)) {
            return ConvertLib.toDouble(value);
        } else if (isBooleanClass(type)) {
            return ConvertLib.toBoolean(value);
        } else if (type == BigDecimal.class) {
            return value instanceof BigDecimal ? value : BigDecimal.valueOf(ConvertLib.toDouble(value));
        } else if (isDateType(type) && !(value instanceof Date)) {
            return value == null ? null : ConvertLib.toDate(value.toString());
        } else if (type.isEnum() && value instanceof String) {
            for (Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(value)) {
                    return constant;
                }
            }
            return null;
        }
        return value;
    }

    private static Method publicMethod(Class<?> clazz, String name) {
        try {
            return clazz.getMethod(name);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static String capitalize(String name) {
        // Only the first character is upper-cased: "name" gives "Name", and "" stays "".
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
