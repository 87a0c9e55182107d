/*
 * Holds the input for the vendor label report: a table of vendors with address, region and type
 * columns, plus a label type that starts as "label". The constructor sets up the table's columns.
 * The title falls back to a localized default when the report title is empty, and one-row mode is
 * turned off. It has the same layout as the customer label DTO, but with no shipping columns and
 * no address type.
 */
package com.zaldator.erp.core.share.data.ireport.venlabel;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

/**
 * VenLabelJrDto is a DTO for vendor label report
 */
public class VenLabelJrDto extends MacModuleReportDto {

    private static final long serialVersionUID = 161986253660954352L;

    private SqlTable venList = new SqlTable();

    private String labelType = "label";

    public VenLabelJrDto() {
       // Columns are added in this order: the Boolean select flag, then vendor fields (ven_), then
       // type fields (vent_).
       this.venList.addField(new SqlTableField("select", Boolean.class));
       this.venList.addField(new SqlTableField("ven_id", Long.class));
       this.venList.addField(new SqlTableField("ven_code", String.class));
       this.venList.addField(new SqlTableField("ven_desc", String.class));
       this.venList.addField(new SqlTableField("ven_ad1", String.class));
       this.venList.addField(new SqlTableField("ven_ad2", String.class));
       this.venList.addField(new SqlTableField("ven_ad3", String.class));
       this.venList.addField(new SqlTableField("ven_ad4", String.class));
       // ven_ad is its own String column beside the four numbered lines; nothing here builds it
       // from them.
       this.venList.addField(new SqlTableField("ven_ad", String.class));
       this.venList.addField(new SqlTableField("ven_regionId", Long.class));
       this.venList.addField(new SqlTableField("ven_regionCode", String.class));
       this.venList.addField(new SqlTableField("ven_regionDesc", String.class));
       this.venList.addField(new SqlTableField("vent_code", String.class));
       this.venList.addField(new SqlTableField("vent_man", String.class));
    }

    @Override
    public boolean isOneRowMode() {
        return false;
    }

    @Override
    public String getDefaultTitle() {
        return CawGlobal.getMess(getLangCode(), "ce01_core.prtVenLabel");
    }

    @Override
    public String getTitle() {
        // A report title made only of spaces is not empty, so it is used; only an empty string
        // falls back to the ce01_core.prtVenLabel message.
        return !getReportTitle().isEmpty() ? getReportTitle() : getDefaultTitle();
    }

    public SqlTable getVenList() {
        return venList;
    }

    public void setVenList(SqlTable venList) {
        // The table passed in replaces the one built in the constructor, including its columns.
        this.venList = venList;
    }

    public String getLabelType() {
        return labelType;
    }

    public void setLabelType(String labelType) {
        this.labelType = labelType;
    }
}
