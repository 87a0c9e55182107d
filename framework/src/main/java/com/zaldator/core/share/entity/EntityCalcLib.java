/*
 * Turns configured conditions into FilterGroupDto trees and checks a SqlEntity against them
 * through the ejb-side EntityCalcLib. The main condition is checked once on the whole record. Each
 * row of one footer table is then tried in turn, on a copy of the record whose footer table holds
 * just that row, and the footer condition passes when any row does.
 */
package com.zaldator.core.share.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FilterCriteriaDto;
import com.zaldator.core.share.dto.FilterGroupDto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Conditions on a record given as configured: a filter group (a FilterGroupDto, or its JSON:
 * {"mode": "and"|"or", "criterias": [groups or {"field", "operator", "value"}]}), evaluated as
 * com.zaldator.core.ejb.bean.general.entity.EntityCalcLib does.
 */
public class EntityCalcLib {

    /**
     * Whether the record meets cond (on its main table, or "table.column" on a table's first row)
     * and footerCond, which a row of the footer tables it names must meet ("table.column"). An
     * empty condition passes.
     */
    public static boolean isConditionPass(SqlEntity entity, Object cond, Object footerCond) {
        // toFilter gives null for a null condition or one that is not a JSON object, and that null
        // is handed to the check as it is.
        FilterGroupDto filter = toFilter(cond);
        if (!com.zaldator.core.ejb.bean.general.entity.EntityCalcLib.isConditionPass(entity, filter)) {
            return false;
        }
        FilterGroupDto footerFilter = toFilter(footerCond);
        // A missing or empty footer condition passes, once the main condition has passed.
        if (footerFilter == null || footerFilter.getCriterias().isEmpty()) {
            return true;
        }
        // Only the first table named in the footer filter is split into rows. For example, the
        // fields detail.qty and detail.price both point at detail.
        String footer = footerTable(footerFilter);
        SqlTable rows = footer == null ? null : entity.getData(footer);
        // With no dotted field, or no such table in the record, the footer filter is checked once
        // against the whole record, like the main one.
        if (rows == null) {
            return com.zaldator.core.ejb.bean.general.entity.EntityCalcLib.isConditionPass(entity, footerFilter);
        }
        for (int rec = 1; rec <= rows.size(); rec++) {
            // Copies footer row rec field by field into a new table from genEmptyTable with one
            // added row, so the check sees that row alone.
            SqlTable row = rows.genEmptyTable();
            int r = row.addRow();
            for (String name : rows.getFieldsName()) {
                row.setValue(r, name, rows.getValue(rec, name));
            }
            // The copy shares the main data and the other sub tables with the original. Only the
            // map is new, so putting the one-row footer into it leaves the original record's map
            // as it was.
            SqlEntity one = new SqlEntity();
            one.setModuleType(entity.getModuleType());
            one.setMainTableName(entity.getMainTableName());
            one.setMainData(entity.getMainData());
            Map<String, SqlTable> subs = new LinkedHashMap<>(entity.getSubDatas());
            subs.put(footer, row);
            one.setSubDatas(subs);
            // Returns on the first passing row. A footer table with no rows runs no check and
            // gives false.
            if (com.zaldator.core.ejb.bean.general.entity.EntityCalcLib.isConditionPass(one, footerFilter)) {
                return true;
            }
        }
        return false;
    }

    /** The table of the first "table.column" field of the filter. */
    private static String footerTable(FilterGroupDto filter) {
        // Searches depth first: a nested group is searched before the later criteria of its outer
        // group.
        for (Object criteria : filter.getCriterias()) {
            // The table is everything before the last dot, so the field a.b.c gives a.b. A
            // criterion with no dot, or of another type, gives null and the search goes on.
            String table = criteria instanceof FilterGroupDto ? footerTable((FilterGroupDto) criteria)
                    : criteria instanceof FilterCriteriaDto && ((FilterCriteriaDto) criteria).getField() != null
                    && ((FilterCriteriaDto) criteria).getField().contains(".")
                    ? ((FilterCriteriaDto) criteria).getField().substring(0, ((FilterCriteriaDto) criteria).getField().lastIndexOf('.'))
                    : null;
            if (table != null) {
                return table;
            }
        }
        return null;
    }

    /** The filter group of a condition as configured; null for no condition. */
    static FilterGroupDto toFilter(Object cond) {
        // A FilterGroupDto is returned as it is, and null stays null.
        if (cond == null || cond instanceof FilterGroupDto) {
            return (FilterGroupDto) cond;
        }
        // A string is parsed as JSON text, and any other object goes through JSON.toJSON. A result
        // that is not a JSON object, such as an array or a number, means no condition.
        Object json = cond instanceof String ? JSON.parse((String) cond) : JSON.toJSON(cond);
        return json instanceof JSONObject ? toGroup((JSONObject) json) : null;
    }

    private static FilterGroupDto toGroup(JSONObject json) {
        // Any mode other than or (case ignored), including a missing one, makes an and group.
        FilterGroupDto group = new FilterGroupDto("or".equalsIgnoreCase(json.getString("mode"))
                ? FilterGroupDto.FilterMode.or : FilterGroupDto.FilterMode.and);
        JSONArray criterias = json.getJSONArray("criterias");
        for (int i = 0; criterias != null && i < criterias.size(); i++) {
            JSONObject item = criterias.getJSONObject(i);
            // An item holding criterias is read recursively as a nested group. Any other item
            // becomes one criterion.
            if (item.containsKey("criterias")) {
                group.addCriteria(toGroup(item));
            } else {
                FilterCriteriaDto criteria = new FilterCriteriaDto();
                criteria.setField(item.getString("field"));
                // The operator is set only when present; otherwise the criterion keeps whatever
                // FilterCriteriaDto starts with.
                if (item.get("operator") != null) {
                    criteria.setOperator(item.get("operator"));
                }
                Object value = item.get("value");
                // A value that is not Serializable is stored as its toString text, and null stays
                // null.
                criteria.setValue(value instanceof Serializable ? (Serializable) value : value == null ? null : value.toString());
                group.addCriteria(criteria);
            }
        }
        return group;
    }
}
