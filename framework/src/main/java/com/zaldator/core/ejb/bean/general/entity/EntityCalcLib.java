/*
 * Reads entity fields and tests entities against nested filter groups. getValue resolves a field
 * name to a table and column and reads row 1. isConditionPass walks a group and recurses into
 * nested groups. Each plain criterion goes to isPass, which reads the field through getValue and
 * compares it with the criterion's value using compare, or, for list operators, using values and
 * contains.
 */
package com.zaldator.core.ejb.bean.general.entity;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FilterCriteria;
import com.zaldator.core.share.dto.FilterCriteriaDto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.search.Operators;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Works on the values of an entity: a field is named "table.column" (a table of the entity, its
 * first row), or "column" of its main table.
 */
public class EntityCalcLib {

    /** The field's value, or null when the entity has no such table, row or column. */
    public static Object getValue(SqlEntity entity, String field, Class<Object> type) {
        if (entity == null || field == null) {
            return null;
        }
        // The last dot splits the name, so "a.b.c" gives table "a.b" and column "c". With no dot,
        // dot is -1, and substring(0) keeps the whole name as a column of the main table.
        int dot = field.lastIndexOf('.');
        SqlTable table = dot < 0 ? entity.getMainData() : entity.getData(field.substring(0, dot));
        String column = field.substring(dot + 1);
        if (table == null || table.size() == 0 || !table.isFieldExist(column)) {
            return null;
        }
        // type.cast throws when the value is not of that type. With Object.class, as isPass
        // passes, it cannot throw.
        return type.cast(table.getValue(1, column));
    }

    /** Whether the entity meets the filter: each group's criteria joined by its and/or; an empty filter passes. */
    public static boolean isConditionPass(SqlEntity entity, FilterGroupDto filter) {
        if (filter == null || filter.getCriterias().isEmpty()) {
            return true;
        }
        // Any mode other than or is treated as and.
        boolean or = filter.getMode() == FilterGroupDto.FilterMode.or;
        for (FilterCriteria criteria : filter.getCriterias()) {
            // A criterion that is neither a group nor a FilterCriteriaDto counts as failing.
            boolean pass = criteria instanceof FilterGroupDto ? isConditionPass(entity, (FilterGroupDto) criteria)
                    : criteria instanceof FilterCriteriaDto && isPass(entity, (FilterCriteriaDto) criteria);
            if (or && pass) {
                return true;
            }
            if (!or && !pass) {
                return false;
            }
        }
        // If the loop ends without returning, an or group had no passing criterion and fails,
        // while an and group had all pass and passes. For example, or over [false, false] gives
        // false.
        return !or;
    }

    private static boolean isPass(SqlEntity entity, FilterCriteriaDto criteria) {
        Object value = getValue(entity, criteria.getField(), Object.class);
        // A missing operator means equality.
        Operators op = criteria.getOperator() == null ? Operators.EQUAL : criteria.getOperator();
        switch (op) {
            case IN:
                return contains(values(criteria.getValue()), value);
            case NOTIN:
                return !contains(values(criteria.getValue()), value);
            case CONTAINS:
                return ConvertLib.toString(value).toUpperCase().contains(ConvertLib.toString(criteria.getValue()).toUpperCase());
            default:
                // All remaining operators compare, and an operator not listed below falls back to
                // equality.
                int compare = compare(value, criteria.getValue());
                switch (op) {
                    case UNEQUAL:
                        return compare != 0;
                    case LARGERTHAN:
                        return compare > 0;
                    case LARGEROREQUAL:
                        return compare >= 0;
                    case LESSTHAN:
                        return compare < 0;
                    case LESSOREQUAL:
                        return compare <= 0;
                    default:
                        return compare == 0;
                }
        }
    }

    /** Compares numbers as numbers, dates as dates, flags as flags and anything else as text. */
    private static int compare(Object value, Object other) {
        // The class of the entity's value, not the criterion's, picks the comparison. A null
        // entity value falls through to the text comparison. As text, "3" compared with "10" is
        // larger, so LESSTHAN fails there even though 3 < 10 as numbers.
        if (value instanceof Number || value instanceof Boolean) {
            if (value instanceof Boolean) {
                return Boolean.compare((Boolean) value, ConvertLib.toBoolean(other));
            }
            return Double.compare(((Number) value).doubleValue(), ConvertLib.toDouble(other));
        }
        if (value instanceof Date) {
            Object date = other instanceof Date ? other : ConvertLib.toDate(ConvertLib.toString(other));
            // When the other side cannot become a Date, the entity's date counts as larger. Then
            // only UNEQUAL, LARGERTHAN and LARGEROREQUAL pass.
            return date instanceof Date ? ((Date) value).compareTo((Date) date) : 1;
        }
        return ConvertLib.toString(value).compareTo(ConvertLib.toString(other));
    }

    private static boolean contains(List<Object> values, Object value) {
        for (Object v : values) {
            // Matching uses compare, so a numeric entity value is tested against each listed value
            // converted to a number.
            if (compare(value, v) == 0) {
                return true;
            }
        }
        return false;
    }

    /** The values of an array, a collection or a comma-separated text. */
    private static List<Object> values(Object value) {
        List<Object> values = new ArrayList<>();
        // A null criterion value gives an empty list, so IN fails and NOTIN passes.
        if (value == null) {
            return values;
        }
        // Arrays are read through reflection, so primitive arrays work too.
        if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else {
            // Any other object uses its text, split on commas and trimmed, so "a, b ,c" gives a, b
            // and c.
            for (String v : value.toString().split(",")) {
                values.add(v.trim());
            }
        }
        return values;
    }
}
