/*
 * Holds the input for the customer label report: a table of customers with address, region, type
 * and shipping columns, plus label and address type strings that start as "label" and "address".
 * The constructor defines the table's columns, so rows added later must use those column names.
 * The title falls back to a localized default when the report title is empty, and one-row mode is
 * turned off.
 */
package com.zaldator.erp.core.share.data.ireport.cuslabel;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

/**
 * CusLabelJrDto is a DTO for customer label report
 */
public class CusLabelJrDto extends MacModuleReportDto {

    private static final long serialVersionUID = 8376252416662520551L;

    /**
     * The constructor adds columns to this table but no rows.
     */
    private SqlTable cusList = new SqlTable();

    private String labelType = "label";

    private String addressType = "address";


    public CusLabelJrDto() {
       // Columns are added in this order: the Boolean select flag, then customer fields (cus_),
       // type fields (cust_) and shipping fields (cusship_).
       this.cusList.addField(new SqlTableField("select", Boolean.class));
       this.cusList.addField(new SqlTableField("cus_id", Long.class));
       this.cusList.addField(new SqlTableField("cus_code", String.class));
       this.cusList.addField(new SqlTableField("cus_desc", String.class));
       this.cusList.addField(new SqlTableField("cus_ad1", String.class));
       this.cusList.addField(new SqlTableField("cus_ad2", String.class));
       this.cusList.addField(new SqlTableField("cus_ad3", String.class));
       this.cusList.addField(new SqlTableField("cus_ad4", String.class));
       // cus_ad is its own String column beside the four numbered address lines; nothing here
       // builds it from them.
       this.cusList.addField(new SqlTableField("cus_ad", String.class));
       this.cusList.addField(new SqlTableField("cus_regionId", Long.class));
       this.cusList.addField(new SqlTableField("cus_regionCode", String.class));
       this.cusList.addField(new SqlTableField("cus_regionDesc", String.class));
       this.cusList.addField(new SqlTableField("cust_code", String.class));
       this.cusList.addField(new SqlTableField("cust_man", String.class));
       // The shipping columns follow the same pattern as the address: an id, a code, four lines
       // and a separate combined cusship_shipAd column.
       this.cusList.addField(new SqlTableField("cusship_shipId", Long.class));
       this.cusList.addField(new SqlTableField("cusship_shipCode", String.class));
       this.cusList.addField(new SqlTableField("cusship_shipAd1", String.class));
       this.cusList.addField(new SqlTableField("cusship_shipAd2", String.class));
       this.cusList.addField(new SqlTableField("cusship_shipAd3", String.class));
       this.cusList.addField(new SqlTableField("cusship_shipAd4", String.class));
       this.cusList.addField(new SqlTableField("cusship_shipAd", String.class));

    }

    /**
     * Overrides the inherited flag so this report is not in one-row mode.
     */
    @Override
    public boolean isOneRowMode() {
        return false;
    }

    @Override
    public String getDefaultTitle() {
        return CawGlobal.getMess(getLangCode(), "ce01_core.prtCusLabel");
    }

    @Override
    public String getTitle() {
        // A report title made only of spaces is not empty, so it is used as is; only an empty
        // string falls back to the ce01_core.prtCusLabel message.
        return !getReportTitle().isEmpty() ? getReportTitle() : getDefaultTitle();
    }

    public SqlTable getCusList() {
        return cusList;
    }

    /**
     * A new table replaces the column layout built in the constructor; the table passed in brings
     * its own columns.
     */
    public void setCusList(SqlTable cusList) {
        this.cusList = cusList;
    }

    public String getLabelType() {
        return labelType;
    }

    public void setLabelType(String labelType) {
        this.labelType = labelType;
    }

    public String getAddressType() {
        return addressType;
    }

    public void setAddressType(String addressType) {
        this.addressType = addressType;
    }
}
