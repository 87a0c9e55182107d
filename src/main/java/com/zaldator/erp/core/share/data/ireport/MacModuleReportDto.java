/*
 * Report settings object built on ModuleReportDto. Its constructor turns on the version,
 * own-signature and client-signature flags, and it adds text format, logo and signature type
 * settings. It keeps sort-order labels that getSortOrder() renders as readable text, and it looks
 * up in the database whether an approval QR code is printed.
 */
package com.zaldator.erp.core.share.data.ireport;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.ireport.ModuleReportDto;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;

import java.util.ArrayList;

public class MacModuleReportDto extends ModuleReportDto {
	private static final long serialVersionUID = 1L;
	private boolean autoLang = false;
	private boolean prtTextHtml = true;
	private String prtTextFormat = "richText";
	private String prtLogoType = "dept";
	private String prtOwnSignType = "staff";

	/**
	 * Each entry holds a field key and the message key of its label.
	 */
	private ArrayList<String[]> sortOrderFields;
	/**
	 * Each entry holds an index into sortOrderFields and a direction, where 0 means ascending and
	 * any other value means descending.
	 */
	private ArrayList<Integer[]> sortOrderValues;

	public MacModuleReportDto() {
		super.setPrtVersion(true);
		super.setPrtOwnSignature(true);
		super.setPrtClientSignature(true);
	}

	/**
	 * If either array is null or the lengths differ, both lists stay as they were. Otherwise the
	 * values list is reset to empty.
	 */
	public void setSortOrderFields(String[] fieldKeys, String[] fieldMesss) {
		if (fieldKeys != null && fieldMesss != null && fieldKeys.length == fieldMesss.length) {
			sortOrderFields = new ArrayList<>();
			sortOrderValues = new ArrayList<>();
			for (int i = 0; i < fieldKeys.length; i++) {
				sortOrderFields.add(new String[]{fieldKeys[i], fieldMesss[i]});
			}
		}
	}

	/**
	 * Example: fields [["a","m.a"],["b","m.b"]] with values [[1,0],[0,1]] give the label of m.b
	 * plus the ascending icon, then " + ", then the label of m.a plus the descending icon. No
	 * values gives "".
	 */
	public String getSortOrder() {
		StringBuffer buf = new StringBuffer();
		if (sortOrderValues != null && sortOrderValues.size() > 0) {
			for (int i = 0; i < sortOrderValues.size(); i++) {
				Integer[] values = sortOrderValues.get(i);
				String[] fields = sortOrderFields.get(values[0]);
				if (buf.length() > 0) {
					buf.append(" + ");
				}
				buf.append(CawGlobal.getMess(fields[1]));
				buf.append(CawGlobal.getMess(values[1] == 0 ? "ce01_core.ascendIcon" : "ce01_core.descendIcon"));
			}
		}
		return buf.toString();
	}

	public boolean isAutoLang() {
		return autoLang;
	}

	public void setAutoLang(boolean autoLang) {
		this.autoLang = autoLang;
	}

	public boolean isPrtTextHtml() {
		return prtTextFormat.equals("html");
	}

	public void setPrtTextHtml(boolean prtTextHtml) {
		this.prtTextHtml = prtTextHtml;
	}

	public String getPrtTextFormat() {
		return prtTextFormat;
	}

	public void setPrtTextFormat(String prtTextFormat) {
		this.prtTextFormat = prtTextFormat;
	}

	public String getPrtLogoType() {
		return prtLogoType;
	}

	public void setPrtLogoType(String prtLogoType) {
		this.prtLogoType = prtLogoType;
	}

	public boolean getShowLogoType() {
		return true;
	}

	public String getPrtOwnSignType() {
		return prtOwnSignType;
	}

	public void setPrtOwnSignType(String prtOwnSignType) {
		this.prtOwnSignType = prtOwnSignType;
	}

	/**
	 * Looks for a printcountsetting row that matches this beId, module and menu code, and whose
	 * provider has a jrxml with this report code. It returns true when the search EJB is
	 * unavailable or no row matches.
	 */
	public boolean isPrtApvQrcode() {
		MacSearchLocal mac = MacEJBLib.getMacSearchEJB();
		if (mac != null) {
			String cond = "beId = " + getBeId() +
					" and module = '" + escapeSql(getModuleName()) +
					"' and menuCode = '" + escapeSql(getMenuCode()) +
					"' and exists(select 1 from jrxml j where j.code ='" + escapeSql(getReportCode()) + "' and j.provider = a.provider)";
			SqlTable ptTb = mac.searchDataByCond("printcountsetting", cond);
			if (ptTb != null && ptTb.size() > 0) {
				// Only the row at index 1 is read, even if several rows match.
				return ptTb.getBoolean(1, "prtApvQrcode");
			}
		}
		return true;
	}

	// Doubles single quotes so a value cannot end its SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	public ArrayList<String[]> getSortOrderFields() {
		return sortOrderFields;
	}

	public void setSortOrderFields(ArrayList<String[]> sortOrderFields) {
		this.sortOrderFields = sortOrderFields;
	}

	public ArrayList<Integer[]> getSortOrderValues() {
		return sortOrderValues;
	}

	public void setSortOrderValues(ArrayList<Integer[]> sortOrderValues) {
		this.sortOrderValues = sortOrderValues;
	}
}
