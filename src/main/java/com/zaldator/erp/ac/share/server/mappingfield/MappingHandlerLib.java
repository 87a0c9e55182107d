/*
 * Keeps a process-wide registry of mapping fields gathered from handler classes loaded by name,
 * and answers which field names apply for a beId. Registration stores each field under its name
 * once and records its position. Every inclusion check goes to the handler stored on the field.
 * Handlers must be added before lookups can see their fields. Separately, the class caches the
 * column names of two dictionary tables as the source fields.
 */
package com.zaldator.erp.ac.share.server.mappingfield;

import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.server.CawGlobal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MappingHandlerLib {

    /**
     * Fields are kept in registration order, and fieldMap stores each name's index in this list,
     * so the two are only ever appended together.
     */
    private static final List<MappingRightField> mappingFieldList = new ArrayList<>();

    private static final Map<String, Integer> fieldMap = new HashMap<>();

    /**
     * The field list of the source tables
     */
    private static volatile List<String> sourceFieldList = null;

    /**
     * The list is built once on first use and then cached. A table that is missing then is never
     * picked up later. The list is shared only once it is filled.
     */
    public static List<String> getSourceField() {
        List<String> list = sourceFieldList;
        // Threads that both see null each build their own list, and the last write wins; a list is
        // published only after it has been filled.
        if (list == null) {
            list = ListLib.newList();
            DdTable analyTable = CawGlobal.getDDTable("ce01_tx_t_analy");
            DdTable aiTable = CawGlobal.getDDTable("ce01_tx_aicode");

            if (analyTable != null) {
                // A table that is not found is skipped, so its columns never become source fields;
                // a column present in both tables appears twice.
                list.addAll(analyTable.getColumn().keySet());
            }
            if (aiTable != null) {
                list.addAll(aiTable.getColumn().keySet());
            }
            sourceFieldList = list;
        }
        return list;
    }

    public static boolean isSourceField(String fieldName) {
        boolean isSource = false;
        List<String> sourceList = MappingHandlerLib.getSourceField();
        if (sourceList != null && sourceList.contains(fieldName)) {
            isSource = true;
        }
        return isSource;
    }

    public static List<String> getMappingField() {
        // 0 stands for the default option, as MappingHandler describes.
        return MappingHandlerLib.getMappingField(0L);
    }

    public static List<String> getMappingField(Long beId) {
        List<String> fieldList = new ArrayList<>();
        for (MappingRightField field : mappingFieldList) {
            // The result keeps registration order and drops any field that its owning handler
            // excludes for beId.
            if (MappingHandlerLib.isFieldInclude(beId, field)) {
                fieldList.add(field.getFieldName());
            }
        }
        return fieldList;
    }

    public static void addMappingHandler(String className) {
        MappingHandler handler = ClassLib.getNewInstan(className, MappingHandler.class);
        // When no instance comes back, nothing is registered.
        if (handler != null) {
            MappingHandlerLib.addMappingField(handler.getMappingFieldList());
        }
    }

    private static void addMappingField(List<MappingRightField> fieldList) {
        if (fieldList == null) {
            return ;
        }
        for (MappingRightField field : fieldList) {
            // The first name wins: if two handlers both list cusId, only the first one's field,
            // condition and handler are kept, and the later one is dropped silently.
            if (!fieldMap.containsKey(field.getFieldName())) {
                // The current size is the index the field is about to take.
                fieldMap.put(field.getFieldName(), mappingFieldList.size());
                mappingFieldList.add(field);
            }
        }
    }

    public static boolean isFieldExists(String fieldName) {
        // Ignores beId, so a field that its handler excludes still counts as existing.
        return fieldMap.containsKey(fieldName);
    }

    public static boolean isFieldExists(Long beId, String fieldName) {
        if (fieldMap.containsKey(fieldName)) {
            // Looks up the stored field by its index and applies its handler's rule.
            return MappingHandlerLib.isFieldInclude(beId, mappingFieldList.get(fieldMap.get(fieldName)));
        } else {
            return false;
        }
    }

    public static boolean isFieldInclude(Long beId, MappingRightField field) {
        MappingHandler handler = field.getHandler();
        // A field with no handler is treated as excluded.
        if (handler != null) {
            return handler.isFieldInclude(beId, field);
        } else {
            return false;
        }
    }
}
