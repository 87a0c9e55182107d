/*
 * Holds a module's message, name, option fields and show fields; the option fields can be read
 * back split by position into three lists.
 */
package com.zaldator.erp.prq.share.entity;

import com.zaldator.erp.core.share.meta.batchgen.BatchGenOptionField;
import com.zaldator.erp.core.share.meta.batchgen.BatchGenShowField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PrqGenModuleItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both lists stay null until set or first added to; the getters hide this by returning empty
     * lists.
     */
    String mess, moduleName;
    List<BatchGenOptionField> options;
    List<BatchGenShowField> fields;

    public String getMess() {
        return mess;
    }

    public void setMess(String mess) {
        this.mess = mess;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    /**
     * Takes the options at positions 0, 3, 6 and so on; with seven options the three lists get
     * 0,3,6 then 1,4 then 2,5.
     */
    public List<BatchGenOptionField> getCurOptionList1() {
        List<BatchGenOptionField> list = new ArrayList<>();
        int rec = 0;
        if (options != null) {
            for (BatchGenOptionField optionField : options) {
                if (rec % 3 == 0) {
                    list.add(optionField);
                }
                rec++;
            }
        }
        return list;
    }

    /**
     * Takes positions 1, 4, 7 and so on, the middle of the three index classes.
     */
    public List<BatchGenOptionField> getCurOptionList2() {
        List<BatchGenOptionField> list = new ArrayList<>();
        int rec = 0;
        if (options != null) {
            for (BatchGenOptionField optionField : options) {
                if (rec % 3 == 1) {
                    list.add(optionField);
                }
                rec++;
            }
        }
        return list;
    }

    /**
     * Takes positions 2, 5, 8 and so on; together the three lists hold every option exactly once,
     * each in its original order.
     */
    public List<BatchGenOptionField> getCurOptionList3() {
        List<BatchGenOptionField> list = new ArrayList<>();
        int rec = 0;
        if (options != null) {
            for (BatchGenOptionField optionField : options) {
                if (rec % 3 == 2) {
                    list.add(optionField);
                }
                rec++;
            }
        }
        return list;
    }

    /**
     * When options is null a fresh empty list is returned but not stored, so anything added to it
     * is lost; addOptionField creates and keeps the list.
     */
    public List<BatchGenOptionField> getOptions() {
        if (options == null) {
            return new ArrayList<>();
        } else {
            return options;
        }
    }

    public void setOptions(List<BatchGenOptionField> options) {
        this.options = options;
    }

    public void addOptionField(BatchGenOptionField field) {
        if (options == null) {
            options = new ArrayList<>();
        }
        options.add(field);
    }

    /**
     * Same null handling as getOptions: use addField so a new entry is kept.
     */
    public List<BatchGenShowField> getFields() {
        if (fields == null) {
            return new ArrayList<>();
        } else {
            return fields;
        }
    }

    public void setFields(List<BatchGenShowField> fields) {
        this.fields = fields;
    }

    public void addField(BatchGenShowField field) {
        if (fields == null) {
            fields = new ArrayList<>();
        }
        fields.add(field);
    }

}
