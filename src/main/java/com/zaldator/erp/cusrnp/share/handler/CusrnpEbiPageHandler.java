/*
 * Supplies EBI page hooks for the customer portal. Output columns are not handled and the method
 * returns null. For portal users, a rights map switches off each listed EBI function, including
 * row and grid toggles, column editing, statistics, grouping, formulas, printing, export, mail and
 * format saving or loading.
 */
package com.zaldator.erp.cusrnp.share.handler;

import com.zaldator.core.share.ebi.EbiHandler;
import com.zaldator.core.share.ebi.EbiOutputColumn;
import com.zaldator.erp.cusrnp.share.util.CusrnPortalUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CusrnpEbiPageHandler implements EbiHandler {

	@Override
	public Set<String> handleOutputCol(Map<String, EbiOutputColumn> ebiOutputCols, Map<String, Object> reportOption) {
		return null;
	}

	@Override
	public Map<String, Boolean> handleEBIFuncRight() {
		Map<String, Boolean> cusrnpEBIRight = new HashMap<>();

		cusrnpEBIRight.put("toggleRowNo", false);
		cusrnpEBIRight.put("toggleGrid", false);
		cusrnpEBIRight.put("addCols", false);
		cusrnpEBIRight.put("delCols", false);
		cusrnpEBIRight.put("autoAdjExcTitle", false);
		cusrnpEBIRight.put("autoAdjReset", false);
		cusrnpEBIRight.put("statistics", false);
		cusrnpEBIRight.put("clearStatistics", false);
		cusrnpEBIRight.put("summaryOnly", false);
		cusrnpEBIRight.put("summaryFieldsOnly", false);
		cusrnpEBIRight.put("dataAnalView", false);

		cusrnpEBIRight.put("groupbySetup", false);
		cusrnpEBIRight.put("udfFormula", false);

		cusrnpEBIRight.put("preview", false);
		cusrnpEBIRight.put("pdfPrint", false);
		cusrnpEBIRight.put("exportSetup", false);
		cusrnpEBIRight.put("sendMail", false);
		cusrnpEBIRight.put("previewSepa", false);

		cusrnpEBIRight.put("saveFormat", false);
		cusrnpEBIRight.put("loadFormat", false);

		cusrnpEBIRight.put("loadOtherFormat", false);
		cusrnpEBIRight.put("delFormat", false);

		// The map is always built but only returned for portal users; every other user gets null
		// instead.
		if (CusrnPortalUtil.isCustomerPortalUser()) {
			return cusrnpEBIRight;
		}
		return null;
	}
}
