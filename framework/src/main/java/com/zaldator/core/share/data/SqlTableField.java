/*
 * Describes one table column by its name plus three linked values: the Java class of its values,
 * that class's simple name, and a SqlClassType kind. setFieldClass and setFieldClassName each keep
 * the three in step. The first wraps primitives and reads the simple name; the second resolves the
 * name to a class. setClassType changes only the kind. getCopy returns a shallow clone that shares
 * the same name and Class references.
 */
package com.zaldator.core.share.data;

import com.alibaba.fastjson.annotation.JSONType;

import java.io.Serializable;
import java.util.Date;

/**
 * One column of a {@link SqlTable}: its name, the Java class of its values and the kind of data
 * (text, number, date, ...). The class name is the simple name ("Long", "String", "Date") that
 * callers compare against.
 */
@JSONType(includes = {"name", "fieldClassName", "classType"}, orders = {"name", "fieldClassName", "classType"})
public class SqlTableField implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String name;

    // The three defaults agree, so a field built with the no-argument constructor is a String
    // column of kind Str.
    private Class<?> fieldClass = String.class;

    private String fieldClassName = "String";

    private SqlClassType classType = SqlClassType.Str;

    public SqlTableField(String name, Class<?> fieldClass) {
        this.name = name;
        // Going through setFieldClass means a null class becomes Object and a primitive such as
        // int.class becomes Integer, with the name and kind set from it.
        setFieldClass(fieldClass);
    }

    public SqlTableField() {
    }

    public SqlClassType getClassType() {
        return classType;
    }

    public void setClassType(SqlClassType classType) {
        this.classType = classType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFieldClassName() {
        return fieldClassName;
    }

    /**
     * Sets the class by its simple name (or full name); the class and the kind of data follow it.
     */
    public void setFieldClassName(String fieldClassName) {
        this.fieldClassName = fieldClassName;
        // An unresolvable name leaves the class and kind as they were, but fieldClassName still
        // takes the new text, so afterwards the name can differ from the class.
        Class<?> clazz = classForName(fieldClassName);
        if (clazz != null) {
            this.fieldClass = clazz;
            // "DateTime" and "Datetime" resolve to java.util.Date, which classTypeOf would call
            // Date, so the kind is forced to DateTime here. "Date" resolves to the same class but
            // keeps the kind Date.
            this.classType = "DateTime".equalsIgnoreCase(fieldClassName) ? SqlClassType.DateTime : classTypeOf(clazz);
        }
    }

    public Class<?> getFieldClass() {
        return fieldClass;
    }

    /**
     * Sets the value class; primitive classes stand for their wrappers. The class name and the
     * kind of data follow the class.
     */
    public void setFieldClass(Class<?> fieldClass) {
        // For example, int.class is stored as Integer, with the name "Integer" and the kind Num;
        // null is stored as Object, with the kind Other.
        Class<?> clazz = wrap(fieldClass == null ? Object.class : fieldClass);
        this.fieldClass = clazz;
        this.fieldClassName = clazz.getSimpleName();
        this.classType = classTypeOf(clazz);
    }

    public SqlTableField getCopy() {
        try {
            return (SqlTableField) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name + "(" + fieldClassName + ")";
    }

    // Timestamp is a subclass of Date, so it is tested first to get DateTime rather than Date.
    // Character counts as text, byte[] as Img, and anything unmatched as Other.
    static SqlClassType classTypeOf(Class<?> clazz) {
        if (clazz == String.class || clazz == Character.class) {
            return SqlClassType.Str;
        } else if (Number.class.isAssignableFrom(clazz)) {
            return SqlClassType.Num;
        } else if (clazz == Boolean.class) {
            return SqlClassType.Boolean;
        } else if (java.sql.Timestamp.class.isAssignableFrom(clazz)) {
            return SqlClassType.DateTime;
        } else if (Date.class.isAssignableFrom(clazz)) {
            return SqlClassType.Date;
        } else if (clazz == byte[].class) {
            return SqlClassType.Img;
        }
        return SqlClassType.Other;
    }

    private static Class<?> wrap(Class<?> clazz) {
        if (!clazz.isPrimitive()) {
            return clazz;
        } else if (clazz == long.class) {
            return Long.class;
        } else if (clazz == int.class) {
            return Integer.class;
        } else if (clazz == double.class) {
            return Double.class;
        } else if (clazz == boolean.class) {
            return Boolean.class;
        } else if (clazz == float.class) {
            return Float.class;
        } else if (clazz == short.class) {
            return Short.class;
        } else if (clazz == byte.class) {
            return Byte.class;
        } else if (clazz == char.class) {
            return Character.class;
        }
        // All eight value primitives are listed above, so only void.class reaches this line and
        // maps to Object.
        return Object.class;
    }

    private static Class<?> classForName(String name) {
        if (name == null) {
            return null;
        }
        // Common simple names resolve directly; any other text is loaded as a full class name
        // without initializing the class. A missing or unloadable class gives null, which callers
        // treat as "leave unchanged".
        switch (name) {
            case "String":
                return String.class;
            case "Long":
                return Long.class;
            case "Integer":
                return Integer.class;
            case "Double":
                return Double.class;
            case "Boolean":
                return Boolean.class;
            case "Date":
            case "DateTime":
            case "Datetime":
                return Date.class;
            case "BigDecimal":
                return java.math.BigDecimal.class;
            default:
                try {
                    return Class.forName(name, false, SqlTableField.class.getClassLoader());
                } catch (ClassNotFoundException | LinkageError e) {
                    return null;
                }
        }
    }
}
