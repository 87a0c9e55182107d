/*
 * Static helpers support the "update fields" editor of batch journal generation. They build the
 * list of fields a user may choose, create and reset BatchGenJlUpdateField entries, read
 * text-pattern settings and option lists for the value editor, and classify which editor a field
 * needs. refreshUpdateColumn shows the chosen fields as edit-table columns. It first calls
 * removeUpdateColumn to mark every known update column as a system column, then re-enables the
 * selected ones, chaining each column after the previous through afterColumn. The convenience
 * overloads map doctypeId to the table column jlDoctypeId.
 */
package com.zaldator.erp.ac.bean.view.util;

import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.DatePattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.pattern.NumberPattern;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.pattern.TextPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.server.batchgenjlfield.BatchGenJlUpdateField;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.config.Option;
import com.zaldator.web.MessAttributeDecorator;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BatchGenJlBeanUtil {

    public static List<ComboOption> getUpdateFieldList(long beId, boolean needAI) {
        Map<Integer, Boolean> aiVisibleMap = MacBeanUtil.getIfAICodeVisible(beId);
        List<ComboOption> availableFieldList = ListLib.newList();
        for (DdColumn ddc : FinanceUtil.getBatchGenJlUpdateFields(needAI)) {
            String colName = ddc.getName();

            // batchNo is offered only when batch numbers are enabled for the business entity beId.
            if (MacUtil.isIn(colName, "batchNo") && !FinanceUtil.isEnabledBatchNo(beId)) {
                continue;
            }
            // For an AI field, the name past its first two characters is parsed as the integer
            // visibility key. A missing or false entry in the map hides the field.
            if (MacUtil.isAIField(colName) && !ConvertLib.toBoolean(aiVisibleMap.get(ConvertLib.toInteger(colName.substring(2))))) {
                continue;
            }

            ComboOption option = new ComboOption();
            option.setValue(colName);
            option.setLabel(CawGlobal.getMess(ddc.getMess()));
            availableFieldList.add(option);
        }

        return availableFieldList;
    }

    public static void addUpdateField(List<BatchGenJlUpdateField> updateFields, String fieldName) {
        // This overload appends the new field at the end of the list.
        addUpdateField(updateFields, fieldName, updateFields.size());
    }

    public static void addUpdateField(List<BatchGenJlUpdateField> updateFields, String fieldName, int index) {
        BatchGenJlUpdateField myField = new BatchGenJlUpdateField();
        // A random UUID gives each entry its own key even when two entries share a fieldName.
        myField.setKey(UUID.randomUUID().toString());
        myField.setFieldName(fieldName);

        resetUpdateField(myField);

        // index must lie between 0 and size inclusive, otherwise List.add throws
        // IndexOutOfBoundsException.
        updateFields.add(index, myField);
    }

    public static void resetUpdateField(BatchGenJlUpdateField myField) {
        // fieldName must be non-null, because isEmpty is called on it. A non-empty name that
        // matches no update column (AI fields included) leaves the entry unchanged.
        if (!myField.getFieldName().isEmpty()) {
            String fieldName = myField.getFieldName();
            for (DdColumn ddc : FinanceUtil.getBatchGenJlUpdateFields(true)) {
                if (fieldName.equals(ddc.getName())) {
                    myField.setFieldType("value");
                    myField.setDfValue("");
                    myField.setUpdateNeed(true);
                    myField.setFieldPattern(ddc.getDefPattern());
                    myField.setDdColumn(ddc);
                }
            }
        } else {
            myField.setFieldType("value");
            myField.setDfValue("");
            myField.setUpdateNeed(false);
            myField.setFieldPattern("");
            myField.setDdColumn(null);
        }
    }

    public static int getTextLength(BatchGenJlUpdateField mf) {
        if (mf != null) {
            // The text helpers read the pattern of the field from the "maint" table. A null entry
            // or a non-text pattern yields 0, false or "".
            CawPattern pattern = WebUtil.getPattern("maint", mf.getFieldName());
            if (pattern instanceof TextPattern) {
                return ((TextPattern) pattern).getLength();
            }
        }
        return 0;
    }

    public static boolean getTextTrim(BatchGenJlUpdateField mf) {
        if (mf != null) {
            CawPattern pattern = WebUtil.getPattern("maint", mf.getFieldName());
            if (pattern instanceof TextPattern) {
                return ((TextPattern) pattern).isTrim();
            }
        }
        return false;
    }

    public static boolean getTextUpperCase(BatchGenJlUpdateField mf) {
        if (mf != null) {
            CawPattern pattern = WebUtil.getPattern("maint", mf.getFieldName());
            if (pattern instanceof TextPattern) {
                return ((TextPattern) pattern).isUpperCase();
            }
        }

        return false;
    }

    public static String getTextMask(BatchGenJlUpdateField mf) {
        if (mf != null) {
            String mask = "";
            CawPattern pattern = WebUtil.getPattern("maint", mf.getFieldName());
            if (pattern instanceof TextPattern) {
                mask = ((TextPattern) pattern).getMask();
            }
            // A null mask and an empty mask both come back as "".
            return StringLib.isEmpty(mask) ? "" : mask;
        }
        return "";
    }

    public static boolean isType(BatchGenJlUpdateField mf, String type) {
        // The pattern comes from the stored fieldPattern, not from a table. Each type requires
        // fieldType "value", and an unknown type name returns false.
        CawPattern pattern = CawGlobal.getPattern(mf.getFieldPattern());
        if (type.equals("lookup")) {
            return (mf.getFieldType().equals("value") &&
                    pattern != null && pattern instanceof LookupPattern);
        } else if (type.equals("text")) {
            // A field with no resolvable pattern is treated as text, so a plain text input is the
            // fallback editor.
            return (mf.getFieldType().equals("value") && (pattern == null || pattern instanceof TextPattern));
        } else if (type.equals("combo")) {
            return mf.getFieldType().equals("value") &&
                    pattern != null && pattern instanceof OptionsPattern;
        } else if (type.equals("decimal")) {
            return mf.getFieldType().equals("value") &&
                    pattern != null && pattern instanceof NumberPattern;
        }

        return false;
    }

    public static List<ComboOption> getComboOption(BatchGenJlUpdateField mf) {
        List<ComboOption> comboOptions = new ArrayList<>();
        if (mf != null) {
            // The options are read from the "t" table pattern, unlike the text helpers, which use
            // "maint".
            CawPattern pattern = WebUtil.getPattern("t", mf.getFieldName());

            if (pattern instanceof OptionsPattern) {
                List<OptionItem> items = ((OptionsPattern) pattern).getItems();
                for (OptionItem item : items) {
                    ComboOption option = new ComboOption();
                    option.setType("option");
                    // The label is resolved through the message decorator, while the raw label key
                    // is kept under "mess" in the option data.
                    option.setValueExpression("label", new MessAttributeDecorator(item.getLabel()));
                    option.setValue(item.getValue());

                    Map<String, Object> data = new HashMap<>();
                    data.put("mess", item.getLabel());
                    option.setData(data);

                    comboOptions.add(option);
                }
                return comboOptions;
            }
        }
        return comboOptions;
    }

    public static boolean refreshUpdateColumn(List<BatchGenJlUpdateField> updateFields, EditTable eTable, String lastField) {
        // This overload defaults needAI to true.
        return refreshUpdateColumn(updateFields, eTable, lastField, true);
    }

    public static boolean refreshUpdateColumn(List<BatchGenJlUpdateField> updateFields, EditTable eTable, String lastField, boolean needAI) {
        Map<String, String> fieldsMapping = new HashMap<>();
        // The journal table shows the document type as jlDoctypeId, so doctypeId is remapped.
        fieldsMapping.put("doctypeId", "jlDoctypeId");
        return refreshUpdateColumn(updateFields, eTable, lastField, needAI, fieldsMapping);
    }

    /**
     *  @param fieldsMapping 覆蓋fieldName，即key為updatefield中的fieldName, value為eTable中實際要顯示的column
     */
    public static boolean refreshUpdateColumn(List<BatchGenJlUpdateField> updateFields, EditTable eTable, String lastField, boolean needAI, Map<String, String> fieldsMapping) {
        // With a null table nothing changes. The method returns true in every case.
        if (eTable != null) {
            // Every update column is hidden first, so fields deselected since the last refresh
            // stay hidden. Only entries with a ddColumn and updateNeed are then re-shown.
            removeUpdateColumn(eTable, fieldsMapping);
            for (BatchGenJlUpdateField updateField : updateFields) {
                DdColumn ddColumn = updateField.getDdColumn();
                if (ddColumn != null && updateField.isUpdateNeed()) {
                    String key = ddColumn.getName();

                    if (fieldsMapping != null && fieldsMapping.containsKey(key)) {
                        key = ConvertLib.toString(fieldsMapping.get(key));
                    }

                    // The AI check runs on the key after mapping.
                    if (!needAI && MacUtil.isAIField(key)) {
                        continue;
                    }

                    boolean addColumn = false;
                    Option column = eTable.getColumn(key);
                    // A column missing from the table is created here and added only after its
                    // attributes are filled in.
                    if (column == null) {
                        column = new Option("tableColumn");
                        addColumn = true;
                    }

                    // A date pattern gives cawDate, lookup gives cawLookup, options give cawCombo
                    // and number gives cawNum. A text pattern named "html" gives cawMemo. A "bit"
                    // column type overrides all of these with cawCheckbox, and anything left empty
                    // becomes cawText.
                    String editType = "";
                    CawPattern pattern = CawGlobal.getPattern(ddColumn.getDefPattern());
                    if (pattern != null) {
                        if (pattern instanceof DatePattern) {
                            editType = "cawDate";
                        } else if (pattern instanceof LookupPattern) {
                            editType = "cawLookup";
                        } else if (pattern instanceof OptionsPattern) {
                            editType = "cawCombo";
                        } else if (pattern instanceof NumberPattern) {
                            editType = "cawNum";
                        } else if (pattern instanceof TextPattern) {
                            if (ddColumn.getDefPattern().equals("html")) {
                                editType = "cawMemo";
                            }
                        }
                    }

                    if (ddColumn.getType().equals("bit")) {
                        editType = "cawCheckbox";
                    }

                    if (StringLib.isEmpty(editType)) {
                        editType = "cawText";
                    }

                    column.addAttribute("columnName", key);
                    // The label joins the column's message with the voucher message, in the #key#
                    // placeholder form.
                    column.addAttribute("label", "#" + ddColumn.getMess() + "#(#ce01_ac.voucher#)");
                    column.addAttribute("edittype", editType);
                    column.addAttribute("pattern", ddColumn.getDefPattern());
                    column.addAttribute("width", 100);
                    // The columns are chained. With lastField "amount" and chosen fields A and B,
                    // A goes after amount and B after A, so the table keeps the list order.
                    column.addAttribute("afterColumn", lastField);
                    if (editType.equals("cawMemo")) {
                        // A memo column is made editable through readonly=false, and the other
                        // editors through editable=true.
                        column.addAttribute("readonly", false);
                    } else {
                        column.addAttribute("editable", true);
                    }
                    column.addAttribute("sysColumn", false);

                    if (addColumn) {
                        eTable.addOption(column);
                    }
                    lastField = key;
                }
            }
        }
        return true;
    }

    public static void removeUpdateColumn(EditTable eTable) {
        Map<String, String> fieldsMapping = new HashMap<>();
        fieldsMapping.put("doctypeId", "jlDoctypeId");
        removeUpdateColumn(eTable, fieldsMapping);
    }

    public static void removeUpdateColumn(EditTable eTable, Map<String, String> fieldsMapping) {
        if (eTable != null) {
            // All update columns, AI ones included, are marked as system columns. Keys with no
            // column in the table are skipped.
            for (DdColumn ddColumn : FinanceUtil.getBatchGenJlUpdateFields(true)) {
                String key = ddColumn.getName();

                if (fieldsMapping != null && fieldsMapping.containsKey(key)) {
                    key = ConvertLib.toString(fieldsMapping.get(key));
                }

                Option column = eTable.getColumn(key);
                if (column != null) {
                    column.addAttribute("sysColumn", true);
                }
            }
        }
    }

    public static String getLastFields(List<BatchGenJlUpdateField> updateFields, int curIndex, String defaultLastField) {
        String lastField = defaultLastField;
        // The scan covers indices curIndex down to 1 and stops at the nearest entry with a
        // ddColumn and updateNeed. For example, with curIndex 3 and entry 2 qualifying, the name
        // of entry 2 is returned. curIndex must be below the list size.
        for (int i = curIndex; i > 0; i--) {
            BatchGenJlUpdateField field = updateFields.get(i);

            if (field.getDdColumn() != null && field.isUpdateNeed()) {
                // The raw fieldName is returned, without the doctypeId mapping.
                lastField = field.getFieldName();
                break;
            }
        }

        return lastField;
    }

    public static Class<?> getJavaType(DdColumn ddc) {
        // The SQL column type maps to a Java class. A null or unlisted type falls back to String.
        if (ddc.getType() != null) {
            switch (ddc.getType()) {
                case "int":
                    return Integer.class;
                case "bigint":
                case "int_unsigned":
                    return Long.class;
                case "numeric":
                case "decimal":
                    return Double.class;
                case "bit":
                    return Boolean.class;
                case "date":
                case "datetime":
                    return Date.class;
                default:
                    return String.class;
            }
        } else {
            return String.class;
        }
    }

}
