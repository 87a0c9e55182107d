/*
 * Holds the voucher configuration for one module: a map of VoucherConfItem entries keyed by type
 * and a SqlTable that mirrors items as rows, with one column per item property.
 * initializedItemTable must run before appendItemTable, because the table created at field
 * initialization has no columns and appending writes values by column name. addItem and
 * appendItemTable work independently, so a caller that wants an item in both the map and the table
 * calls each of them. The module name and debug flag are stored as given.
 */
package com.zaldator.erp.ac.share.meta.voucherconf;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class VoucherConf implements Serializable {

    private static final long serialVersionUID = -3968635215218032263L;

    String module;

    boolean debug;

    /**
     * Keyed by VoucherConfItem.getType and exposed through getSourceModuleList and
     * setSourceModuleList.
     */
    Map<String, VoucherConfItem> typeList = new HashMap<>();
    SqlTable itemTable = new SqlTable();

    /**
     * Replaces the table with a fresh one, which discards any rows already appended, then defines
     * 27 columns whose names match the VoucherConfItem properties that appendItemTable copies.
     */
    public void initializedItemTable() {

        itemTable = new SqlTable();
        // order is Integer because appendItemTable boxes the item's int order into it; the six
        // columns from needFooter on are Boolean, and the rest are String.
        itemTable.addField(new SqlTableField("order", Integer.class));
        itemTable.addField(new SqlTableField("type", String.class));
        itemTable.addField(new SqlTableField("headerTableName", String.class));
        itemTable.addField(new SqlTableField("footerTableName", String.class));
        itemTable.addField(new SqlTableField("footerTableJoinCon", String.class));
        itemTable.addField(new SqlTableField("curField", String.class));
        itemTable.addField(new SqlTableField("rateField", String.class));
        itemTable.addField(new SqlTableField("accTable", String.class));
        itemTable.addField(new SqlTableField("accField", String.class));
        itemTable.addField(new SqlTableField("accDescField", String.class));
        itemTable.addField(new SqlTableField("accJoinCon", String.class));
        itemTable.addField(new SqlTableField("amtField", String.class));
        itemTable.addField(new SqlTableField("domAmtField", String.class));
        itemTable.addField(new SqlTableField("dateField", String.class));
        itemTable.addField(new SqlTableField("c_d", String.class));
        itemTable.addField(new SqlTableField("aiFields", String.class));
        itemTable.addField(new SqlTableField("otherFields", String.class));
        itemTable.addField(new SqlTableField("otherFieldsList", String.class));
        itemTable.addField(new SqlTableField("otherTables", String.class));
        itemTable.addField(new SqlTableField("otherTablesJoinCon", String.class));
        itemTable.addField(new SqlTableField("app", String.class));
        itemTable.addField(new SqlTableField("needFooter", Boolean.class));
        itemTable.addField(new SqlTableField("needAccTable", Boolean.class));
        itemTable.addField(new SqlTableField("needOtherTables", Boolean.class));
        itemTable.addField(new SqlTableField("postZero", Boolean.class));
        itemTable.addField(new SqlTableField("enable", Boolean.class));
        itemTable.addField(new SqlTableField("isAdj", Boolean.class));
    }

    /**
     * Adds one row and copies every property of confItem into it column by column, using the row
     * index returned by addRow. A new VoucherConfItem property needs a column here and another in
     * initializedItemTable. A null confItem throws NullPointerException at the first getter.
     */
    public void appendItemTable(VoucherConfItem confItem) {
        int rec = itemTable.addRow();
        itemTable.setValue(rec, "order", confItem.getOrder());
        itemTable.setValue(rec, "type", confItem.getType());
        itemTable.setValue(rec, "headerTableName", confItem.getHeaderTableName());
        itemTable.setValue(rec, "footerTableName", confItem.getFooterTableName());
        itemTable.setValue(rec, "footerTableJoinCon", confItem.getFooterTableJoinCon());
        itemTable.setValue(rec, "curField", confItem.getCurField());
        itemTable.setValue(rec, "rateField", confItem.getRateField());
        itemTable.setValue(rec, "accTable", confItem.getAccTable());
        itemTable.setValue(rec, "accField", confItem.getAccField());
        itemTable.setValue(rec, "accDescField", confItem.getAccDescField());
        itemTable.setValue(rec, "accJoinCon", confItem.getAccJoinCon());
        itemTable.setValue(rec, "amtField", confItem.getAmtField());
        itemTable.setValue(rec, "domAmtField", confItem.getDomAmtField());
        itemTable.setValue(rec, "dateField", confItem.getDateField());
        itemTable.setValue(rec, "c_d", confItem.getC_d());
        itemTable.setValue(rec, "aiFields", confItem.getAiFields());
        itemTable.setValue(rec, "otherFields", confItem.getOtherFields());
        itemTable.setValue(rec, "otherFieldsList", confItem.getOtherFieldsList());
        itemTable.setValue(rec, "otherTables", confItem.getOtherTables());
        itemTable.setValue(rec, "otherTablesJoinCon", confItem.getOtherTablesJoinCon());
        itemTable.setValue(rec, "app", confItem.getApp());
        itemTable.setValue(rec, "needFooter", confItem.isNeedFooter());
        itemTable.setValue(rec, "needAccTable", confItem.isNeedAccTable());
        itemTable.setValue(rec, "needOtherTables", confItem.isNeedOtherTables());
        itemTable.setValue(rec, "postZero", confItem.isPostZero());
        itemTable.setValue(rec, "enable", confItem.isEnable());
        itemTable.setValue(rec, "isAdj", confItem.isAdj());
    }

    public SqlTable getItemTable() {
        return itemTable;
    }

    /**
     * Replaces the table wholesale; later appendItemTable calls write into whatever columns this
     * table defines.
     */
    public void setItemTable(SqlTable itemTable) {
        this.itemTable = itemTable;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    /**
     * Returns the type-keyed map itself, not a copy, so changes made through it alter this
     * configuration.
     */
    public Map<String, VoucherConfItem> getSourceModuleList() {
        return typeList;
    }

    /**
     * Stores the given map by reference, so later addItem calls write into that same map.
     */
    public void setSourceModuleList(Map<String, VoucherConfItem> sourceModuleList) {
        this.typeList = sourceModuleList;
    }

    /**
     * Keyed by type, so an item whose type matches an existing entry replaces it; this adds
     * nothing to itemTable.
     */
    public void addItem(VoucherConfItem confItem) {
        this.typeList.put(confItem.getType(), confItem);
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

}
