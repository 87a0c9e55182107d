/*
 * Carries the data for a prospect label report: a table of prospects with a select flag, code,
 * description, address lines and region columns, plus a label type. The constructor defines the
 * table's columns in order, so a table passed to setProspectList should carry the same field
 * names. The title falls back to a localized message when no custom report title is set.
 */
package com.zaldator.erp.crm.share.data.ireport.prospectlabel;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class ProspectLabelJrDto extends MacModuleReportDto {

	private static final long serialVersionUID = 67076104154685415L;

	/**
	 * Column names here must match the field names the report reads, so rename them on both sides
	 * together.
	 */
	private SqlTable prospectList = new SqlTable();

	/**
	 * Starts as "label" until setLabelType replaces it.
	 */
	private String labelType = "label";

	public ProspectLabelJrDto() {
		prospectList.addField(new SqlTableField("select", Boolean.class));
		prospectList.addField(new SqlTableField("prospect_id", Long.class));
		prospectList.addField(new SqlTableField("prospect_code", String.class));
		prospectList.addField(new SqlTableField("prospect_desc", String.class));
		prospectList.addField(new SqlTableField("prospect_ad1", String.class));
		prospectList.addField(new SqlTableField("prospect_ad2", String.class));
		prospectList.addField(new SqlTableField("prospect_ad3", String.class));
		prospectList.addField(new SqlTableField("prospect_ad4", String.class));
		prospectList.addField(new SqlTableField("prospect_ad", String.class));
		prospectList.addField(new SqlTableField("prospect_regionId", Long.class));
		prospectList.addField(new SqlTableField("prospect_regionCode", String.class));
		prospectList.addField(new SqlTableField("prospect_regionDesc", String.class));
		prospectList.addField(new SqlTableField("prospectt_code", String.class));
		prospectList.addField(new SqlTableField("prospectt_man", String.class));
	}

	/**
	 * Returns false because the report prints the whole prospect table rather than a single
	 * record.
	 */
	@Override
	public boolean isOneRowMode() {
		return false;
	}

	@Override
	public String getDefaultTitle() {
		return CawGlobal.getMess(getLangCode(), "ce01_crm.prtProspectLabel");
	}

	/**
	 * Uses the custom report title when it is non-empty, otherwise the localized default;
	 * getReportTitle must not return null, or isEmpty throws.
	 */
	public String getTitle() {
		return !getReportTitle().isEmpty() ? getReportTitle() : getDefaultTitle();
	}

	public SqlTable getProspectList() {
		return prospectList;
	}

	public void setProspectList(SqlTable prospectList) {
		this.prospectList = prospectList;
	}

	public String getLabelType() {
		return labelType;
	}

	public void setLabelType(String labelType) {
		this.labelType = labelType;
	}

}
