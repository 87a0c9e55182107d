package com.zaldator.core.share.data;

/**
 * Appends to srcData the rows of incData that meet {@link #condition()}. For each such row
 * (incRow) a row is added to srcData (srcRow), the fields the two tables share by name are
 * copied when {@link #isNeedAutoAppend()}, and {@link #manualAppend()} then sets whatever else
 * the row needs.
 */
public class TableAppendAuto implements ITableAppend {

    /** The row just added to srcData. */
    public int srcRow;

    /** The row of incData being appended. */
    public int incRow;

    private final SqlTable srcData;

    private final SqlTable incData;

    public TableAppendAuto(SqlTable srcData, SqlTable incData) {
        this.srcData = srcData;
        this.incData = incData;
    }

    public SqlTable getSrcData() {
        return srcData;
    }

    public SqlTable getIncData() {
        return incData;
    }

    /** Runs once before the first row. */
    public void init() {
    }

    /** Whether row incRow is appended; every row by default. */
    public boolean condition() {
        return true;
    }

    /** Whether the shared fields are copied before manualAppend. */
    public boolean isNeedAutoAppend() {
        return true;
    }

    /** Sets the values of srcRow that copying does not give. */
    public void manualAppend() {
    }

    @Override
    public void action() {
        init();
        java.util.List<String> shared = new java.util.ArrayList<>();
        for (String fieldName : incData.getFieldsName()) {
            if (srcData.isFieldExist(fieldName)) {
                shared.add(fieldName);
            }
        }
        for (incRow = 1; incRow <= incData.size(); incRow++) {
            if (!condition()) {
                continue;
            }
            srcRow = srcData.addRow();
            if (isNeedAutoAppend()) {
                for (String fieldName : shared) {
                    srcData.setValue(srcRow, fieldName, incData.getValue(incRow, fieldName));
                }
            }
            manualAppend();
        }
    }
}
