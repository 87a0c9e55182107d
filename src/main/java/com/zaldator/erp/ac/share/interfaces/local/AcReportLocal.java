/*
 * Declares report data loaders that return SqlTable results, plus getDataSet, which turns a report
 * code and an IreportParam into a CawReportDataSet.
 */
package com.zaldator.erp.ac.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.util.ireport.IreportParam;

import java.util.List;

public interface AcReportLocal {

	/**
	 * docNo is a double here rather than a string.
	 */
	List<SqlTable> loadAcRepExtData(long bookId, String docType, String yearCode, long periodCode, double docNo, String blAcCode);

    SqlTable loadChequeNo(long chequeId, String bankGroupCode);

    CawReportDataSet getDataSet(String reportCode, IreportParam param);

    SqlTable loadClassAccCn(long periodId, boolean isIncome);
	
}
