package com.zaldator.core.share.lib;

import com.zaldator.core.share.data.SqlClassType;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class ClassLib {

    public static boolean isDateTimeType(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public static <T> T copyObject(T arg0) {
        throw new UnsupportedOperationException();
    }

    public static LinkedHashMap<Field,Method> getGetters(Class<?> arg0, List<String> arg1) {
        throw new UnsupportedOperationException();
    }

    public static String getCallerClass() {
        throw new UnsupportedOperationException();
    }

    public static Method getSetter(Field arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isNumberType(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public static Method getGetter(Field arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isDateType(Class<?> arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isDataType(Class<?> arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isIntegerClass(Class<?> arg0) {
        throw new UnsupportedOperationException();
    }

    public static Set<Field> getAllFields(Class<?> arg0) {
        throw new UnsupportedOperationException();
    }

    public static <T> T getNewInstan(String arg0, Class<T> arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean isLongClass(Class<?> arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isDoubleClass(Class<?> arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isBooleanClass(Class<?> arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isBooleanType(SqlClassType arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isStringType(Class<?> arg0) {
        throw new UnsupportedOperationException();
    }
}
