/*
 * Converts one imported cell into the value stored in an entity's column, chosen by the column's
 * default pattern and value class. convertValue first trims the cell's text. A lookup column
 * returns a record id at once, found by lookupId, which searches by code within the entity's
 * business entity. An options column has a matching label or value swapped for the option's value.
 * The text is then converted to the column's value class.
 */
package com.zaldator.core.ejb.bean.dataTran.importer;

import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lang.enums.FieldDataType;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Turns the cells of an imported sheet into the values of an entity's columns: the code of a
 * looked-up record into its id, the label of an option into its value, and text into the
 * column's type.
 */
public class EntityExcelConverter {

    /**
     * A lookup column's result is a long id whatever the column's value class is. Every other
     * column goes through the value-class conversion below.
     */
    protected Object convertValue(DdTable ddTable, DdColumn ddColumn, FieldDataType fieldDataType, Object value,
            SqlEntity entity, String codeValue, int entityInd, int excelRow) {
        String text = ConvertLib.toString(value).trim();
        CawPattern pattern = CawGlobal.getPattern(ddColumn.getDefPattern());
        if (pattern instanceof LookupPattern) {
            // An empty lookup cell gives 0L without running any search.
            return text.isEmpty() ? 0L : lookupId(pattern.getCode(), text, entity);
        }
        if (pattern instanceof OptionsPattern) {
            for (OptionItem item : ((OptionsPattern) pattern).getItems()) {
                // A cell may hold either the stored value or the translated label, and the first
                // item that matches wins. When nothing matches, the text is passed on unchanged to
                // the conversion below.
                if (text.equals(item.getValue()) || text.equals(CawGlobal.getMess(item.getLabel()))) {
                    text = item.getValue();
                    break;
                }
            }
        }
        Class<?> type = ddColumn.getValueClass();
        if (type == Long.class) {
            return ConvertLib.toLong(text);
        }
        if (type == Integer.class) {
            return ConvertLib.toInteger(text);
        }
        if (type == Double.class) {
            return ConvertLib.toDouble(text);
        }
        if (type == Boolean.class) {
            return ConvertLib.toBoolean(text);
        }
        if (type == Date.class) {
            // A cell that already holds a Date is kept as it is, so only text gets parsed.
            return value instanceof Date ? value : ConvertLib.toDate(text);
        }
        // Any value class not handled above receives the trimmed text.
        return text;
    }

    /** The id of the record of the search whose code is the text; 0 when there is none. */
    private long lookupId(String searchName, String code, SqlEntity entity) {
        StSearchInfo info = CawGlobal.getSearchInfo(searchName);
        if (info == null) {
            return 0L;
        }
        FormatCond cond = new FormatCond();
        // The condition tests the code field of the search's source table for equality with the
        // cell's text.
        cond.setLeftField(info.getSrcSt() + ".code");
        cond.setOperator("=");
        cond.setRightField(code);
        List<FormatCond> conds = new ArrayList<>();
        conds.add(cond);
        // The search is limited to the beId in row 1 of the entity's main table when that field
        // exists. Otherwise 0 is passed.
        long beId = entity != null && entity.getMainData() != null && entity.getMainData().isFieldExist("beId")
                ? entity.getMainData().getLong(1, "beId") : 0L;
        Map<Long, StLookupDto> found = StLookupLib.getSearchDto(searchName, conds, beId, null, false);
        // When several records share the code, the first key in the returned map's iteration order
        // is used.
        return found.isEmpty() ? 0L : found.keySet().iterator().next();
    }
}
