/*
 * Fills an entity's tables from plain Java objects by reflection. Columns come from the class's
 * declared fields that have getters: a Column annotation's first value renames the column, enums
 * become String columns holding the constant name, and an SCLookupInfo field also adds a Long
 * column for the looked-up id. After the values are written, the code strings gathered for each
 * lookup column go to EntityHandlerLib.getIdByCode one priority at a time, and each row whose code
 * was found gets the returned id. toFooterTable appends rows to a named table, while toMainTable
 * writes the main table's first row.
 */
package com.zaldator.erp.sho.share.sqltable.convertor.dto;

import com.zaldator.core.share.annotation.Column;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.handler.EntityHandlerLib;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.erp.sho.share.sqltable.convertor.annotation.SCLookupInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class SqlTableConvertorUtil {

    /**
     * Precondition: the main table already has row 1, because its beId is read from there and
     * copied into the beId field of every new row.
     */
    public static <T> SqlTable toFooterTable(Collection<? extends T> objs, Class<T> clazz, SqlEntity se, String tableName) {

        SqlTable main = se.getMainData();
        SqlTable table = se.getData(tableName);
        long beId = main.getLong(1, "beId");
        Map<String, LookupTypeDto> lookupFields = new HashMap<>();
        Set<Integer> priorSet = new HashSet<>();
        // Only fields declared on clazz itself are scanned here, so inherited fields add no
        // columns.
        for (Field field : clazz.getDeclaredFields()) {
            String colName = field.getName();
            Column colAnno = field.getAnnotation(Column.class);
            SCLookupInfo lookupInfoAnno = field.getAnnotation(SCLookupInfo.class);
            if (colAnno != null) {
                // A Column annotation with an empty value array would throw here, since the first
                // element is read unconditionally.
                colName = colAnno.value()[0];
            }
            // lookupFields is keyed by column name, so a second field with the same column name
            // replaces the first; priorSet keeps each priority once.
            if (lookupInfoAnno != null) {
                LookupTypeDto dto = new LookupTypeDto(lookupInfoAnno);
                lookupFields.put(colName, dto);
                table.addField(new SqlTableField(lookupInfoAnno.field(), Long.class));
                priorSet.add(lookupInfoAnno.prior());
            }
            // A field without a getter adds no value column, though its lookup id column, if it
            // has one, is still added.
            Method getter = ClassLib.getGetter(field);
            if (getter != null) {
                Class<?> returnType = getter.getReturnType();
                if (returnType.isEnum()) {
                    table.addField(new SqlTableField(colName, String.class));
                } else {
                    table.addField(new SqlTableField(colName, returnType));
                }
            }
        }
        // Getters are looked up for every column now in the table, including columns that were
        // there before and the lookup id columns; colNamesToFieldNames turns each column into a
        // field name.
        LinkedHashMap<Field, Method> getters = ClassLib.getGetters(clazz, colNamesToFieldNames(clazz, table.getFieldsName()));
        for (T obj : objs) {
            // Each object is written into a row of its own, added to the footer table.
            int index = table.addRow();
            for (Map.Entry<Field, Method> entry : getters.entrySet()) {
                try {
                    Field field = entry.getKey();
                    Method getter = entry.getValue();
                    String colName = field.getName();
                    // Compared on the field name before any Column renaming, so a field named beId
                    // gets the main row's beId whatever the object holds.
                    if (colName.equals("beId")) {
                        table.setValue(index, colName, beId);
                        continue;
                    }
                    Column colAnno = field.getAnnotation(Column.class);
                    if (colAnno != null) {
                        colName = colAnno.value()[0];
                    }
                    Class<?> fieldClass = field.getType();
                    if (fieldClass.isEnum()) {
                        // A null enum value is stored as an empty string.
                        Enum enumObj = (Enum) getter.invoke(obj);
                        table.setValue(index, colName, enumObj == null ? null : enumObj.name());
                    } else {
                        table.setValue(index, colName, getter.invoke(obj));
                    }
                    if (lookupFields.containsKey(colName)) {
                        // Codes are gathered per lookup column as the stored value's string form,
                        // one entry per row, duplicates included.
                        lookupFields.get(colName).getCodes().add(table.getValueStr(index, colName));
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Can not set entity object field value!", e);
                }
            }
        }
        // resolve lookup codes to ids, in ascending order of priority
        Integer[] integers = priorSet.stream().sorted().toArray(Integer[]::new);
        for (int prior : integers) {
            // Every lookup is visited for every priority; the return only ends this entry's
            // callback, so the loop moves on to the next lookup.
            lookupFields.forEach((k, v) -> {
                if (v.getLookupInfo().prior() == prior) {
                    List<String> codes = v.getCodes();
                    SCLookupInfo lookupInfo = v.getLookupInfo();
                    // An empty searchType falls back to the module as the search type; this call
                    // passes null where toMainTable passes its check flags.
                    Map<String, Long> map = EntityHandlerLib.getIdByCode("".equals(lookupInfo.searchType()) ? lookupInfo.module() : lookupInfo.searchType(),
                            lookupInfo.module(), codes, new HashMap<>(), beId, lookupInfo.module(), se, clazz.getName(), k, 1, null);
                    if (map != null) {
                        for (int rec : table) {
                            // Rows whose code is not in the returned map keep their lookup id
                            // field as it was, and a null map leaves every row unchanged.
                            if (map.containsKey(table.getValueStr(rec, k))) {
                                table.setLong(rec, lookupInfo.field(), map.get(table.getValueStr(rec, k)));
                            }
                        }
                    }
                    return;
                }
            });
        }
        return table;
    }

    /**
     * Unlike toFooterTable, beId comes from the argument and no rows are appended: values are
     * written into row 1 of the main table.
     */
    public static <T> SqlTable toMainTable(long beId, Collection<? extends T> objs, Class<T> clazz, SqlEntity se) {
        SqlTable table = se.getMainData();
        Map<String, LookupTypeDto> lookupFields = new HashMap<>();
        Set<Integer> priorSet = new HashSet<>();
        for (Field field : clazz.getDeclaredFields()) {
            String colName = field.getName();
            Column colAnno = field.getAnnotation(Column.class);
            SCLookupInfo lookupInfoAnno = field.getAnnotation(SCLookupInfo.class);
            if (colAnno != null) {
                colName = colAnno.value()[0];
            }
            if (lookupInfoAnno != null) {
                LookupTypeDto dto = new LookupTypeDto(lookupInfoAnno);
                lookupFields.put(colName, dto);
                table.addField(new SqlTableField(lookupInfoAnno.field(), Long.class));
                priorSet.add(lookupInfoAnno.prior());
            }
            Method getter = ClassLib.getGetter(field);
            if (getter != null) {
                Class<?> returnType = getter.getReturnType();
                if (returnType.isEnum()) {
                    table.addField(new SqlTableField(colName, String.class));
                } else {
                    table.addField(new SqlTableField(colName, returnType));
                }
            }
        }
        LinkedHashMap<Field, Method> getters = ClassLib.getGetters(clazz, colNamesToFieldNames(clazz, table.getFieldsName()));
        for (T obj : objs) {
            // Every object writes row 1 of the main table, so only the last object's values
            // remain.
            int index = 1;
            for (Map.Entry<Field, Method> entry : getters.entrySet()) {
                try {
                    Field field = entry.getKey();
                    Method getter = entry.getValue();
                    String colName = field.getName();
                    if (colName.equals("beId")) {
                        table.setValue(index, colName, beId);
                        continue;
                    }
                    Column colAnno = field.getAnnotation(Column.class);
                    if (colAnno != null) {
                        colName = colAnno.value()[0];
                    }
                    Class<?> fieldClass = field.getType();
                    if (fieldClass.isEnum()) {
                        Enum enumObj = (Enum) getter.invoke(obj);
                        table.setValue(index, colName, enumObj == null ? null : enumObj.name());
                    } else {
                        table.setValue(index, colName, getter.invoke(obj));
                    }
                    if (lookupFields.containsKey(colName)) {
                        lookupFields.get(colName).getCodes().add(table.getValueStr(index, colName));
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Can not set entity object field value!", e);
                }
            }
        }
        // resolve lookup codes to ids, in ascending order of priority
        Integer[] integers = priorSet.stream().sorted().toArray(Integer[]::new);
        for (int prior : integers) {
            lookupFields.forEach((k, v) -> {
                if (v.getLookupInfo().prior() == prior) {
                    List<String> codes = v.getCodes();
                    SCLookupInfo lookupInfo = v.getLookupInfo();
                    final String cond = "";
                    // Apart from where beId comes from, this lookup call differs from
                    // toFooterTable's only by passing these flags, as strings, instead of null.
                    Map<String, Object> params = new HashMap<>();
                    params.put("checkAccess", "false");
                    params.put("checkExpired", "false");
                    params.put("checkApv", "true");
                    params.put("checkLocked", "false");
                    Map<String, Long> map = EntityHandlerLib.getIdByCode("".equals(lookupInfo.searchType()) ? lookupInfo.module() : lookupInfo.searchType(),
                            lookupInfo.module(), codes, new HashMap<>(), beId, lookupInfo.module(), se, clazz.getName(), k, 1, params
                    );
                    if (map != null) {
                        for (int rec : table) {
                            if (map.containsKey(table.getValueStr(rec, k))) {
                                table.setLong(rec, lookupInfo.field(), map.get(table.getValueStr(rec, k)));
                            }
                        }
                    }
                    return;
                }
            });
        }
        return table;
    }

    /**
     * Maps each column name back to the field it came from, using the same Column renaming but
     * over ClassLib.getAllFields. A later field with the same column name replaces an earlier one,
     * a column with no matching field maps to null, and the result keeps the input order.
     */
    private static List<String> colNamesToFieldNames(Class<?> clazz, List<String> columnNames) {
        final Map<String, String> columnFieldMap = new HashMap<>();
        final Set<Field> fields = ClassLib.getAllFields(clazz);
        for (Field field : fields) {
            String colName = field.getName();
            Column colAnno = field.getAnnotation(Column.class);

            if (colAnno != null) {
                colName = colAnno.value()[0];
            }
            columnFieldMap.put(colName, field.getName());
        }
        return columnNames.stream().map(columnFieldMap::get).collect(Collectors.toList());
    }
}
