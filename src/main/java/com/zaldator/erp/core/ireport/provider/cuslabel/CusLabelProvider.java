package com.zaldator.erp.core.ireport.provider.cuslabel;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.core.ejb.ireport.MacModuleProvider;
import com.zaldator.erp.core.share.data.ireport.cuslabel.CusLabelJrDto;
import com.zaldator.erp.core.share.util.MacReportUtil;

public class CusLabelProvider extends MacModuleProvider {

	/**
	 * Describe the structure of the report, contains query sql condition names
	 * and relation.
	 * 
	 * @param reData CawReportDataSet as an report result object.
	 */
	public void initReportStru(CawReportDataSet reData) {
		// Binds the first query result to this report.
		reData.setQuery(0);

		int index = -1;

		// Registers the first result under the name "query" with alias "cus"; adjustData looks it
		// up by that name.
		index = MacReportUtil.setAlias(reData, index, "query", "cus");

	}

	/**
	 * Adjust data after query sql
	 * 
	 * @param reData CawReportDataSet as an report result object.
	 */
	@Override
	public void adjustData(CawReportDataSet reData) {
		CusLabelJrDto jrDto = (CusLabelJrDto) getReportDto();
		SqlTable cusList = jrDto.getCusList();

		CawReportSqlTable query = reData.getSqlResult("query");
		// Copies only the cusList columns the query lacks, so a name already in the result is
		// skipped rather than added twice.
		for (SqlTableField field : cusList.getFields()) {
			if (!query.isFieldExist(field.getName())) {
				query.addField(field.getCopy());
			}
		}


		query.addField(new SqlTableField("code", Integer.class));
		query.addField(new SqlTableField("side", Integer.class));

		// For each cusList row, condition() reads that row's "select" flag.
		ITableAppend footerAppend = new TableAppendAuto(query, cusList) {
			public boolean condition() {
				return cusList.getBoolean(incRow, "select");
			}

			public void manualAppend() {
				// For "label", consecutive rows share a code and alternate side: srcRow 0 gives
				// code 0 and side 1, srcRow 1 gives 1 and 0, srcRow 2 gives 1 and 1. Other types
				// get code = srcRow and side 0.
				if (jrDto.getLabelType().equals("label")) {
					query.setValue(srcRow, "code", String.valueOf((srcRow + 1) / 2));
					query.setValue(srcRow, "side", (srcRow + 1) % 2);
				} else {
					query.setValue(srcRow, "code", String.valueOf(srcRow));
					query.setValue(srcRow, "side", 0);
				}
			}
		};
		footerAppend.action();
	}

	
	/**
	 * Call the sql procedure and get the result.
	 * 
	 * @return CawReportDataSet object contains report result.
	 */
	@Override
	public CawReportDataSet genIdsData() {
		super.genIdsData();

		MacQuery query = new MacQuery();
		// The procedure is called with three empty arguments.
		query.setQuery("CALL get_cuslabel('','','')");

		return fillAndAdjustData(query);
	}
}
