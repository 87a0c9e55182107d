package com.zaldator.erp.vat.bean.util;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.vat.share.util.VatUtil;

import java.util.Map;

/**
 * Bean-side entry point for VAT footer formulas; every overload ends in VatUtil.triggerVatFormula,
 * so formula behaviour is defined there, not here.
 */
public class MacVatUtil {
	/**
	 * Trigger VAT formula in footer table
	 * @param beId - BE ID
	 * @param tableName - Value changed table name
	 * @param mainFooter - Footer table which named main
	 * @param rowIndex - Value changed row index
	 */
	public static Map<String, Double> triggerVatFormula(long beId, String tableName, SqlTable mainFooter, int rowIndex, String columnName) {
		// Defaults isFooter to true, meaning the changed value is taken to be in the footer table.
		return triggerVatFormula(beId, tableName, mainFooter, rowIndex, columnName, true);
	}

	/**
	 * Trigger VAT formula in footer table
	 * @param beId - BE ID
	 * @param tableName - Value changed table name
	 * @param mainFooter - Footer table which named main
	 * @param rowIndex - Value changed row index
	 */
	public static Map<String, Double> triggerVatFormula(long beId, String tableName, SqlTable mainFooter, int rowIndex, String columnName, boolean isFooter) {
		// Passes a null decimal mapping, so VatUtil receives no per-field decimal places from this
		// overload.
		return triggerVatFormula(beId, tableName, mainFooter, rowIndex, columnName, isFooter, null);
	}

	/**
	 * Trigger VAT formula in footer table
	 * @param beId - Business Entity (BE) Id
	 * @param tableName - Value changed table name
	 * @param mainFooter - Main footer table
	 * @param rowIndex - Value changed row index
	 * @param columnName - Value changed column name
	 * @param isFooter - Is the value changed in footer table?
	 * @param decimalMapping - Key: Field name, Value: Number of decimal
	 */
	public static Map<String, Double> triggerVatFormula(long beId, String tableName, SqlTable mainFooter, int rowIndex, String columnName, boolean isFooter, Map<String, Integer> decimalMapping) {
		return VatUtil.triggerVatFormula(beId, tableName, mainFooter, rowIndex, columnName, isFooter, decimalMapping);
	}
}
