package com.zaldator.erp.ac.ejb.query;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.query.QueryRowHandler;
import com.zaldator.core.share.query.entities.QueryOutputColumn;

import java.util.List;

/**
 * Conditional display of the analy dependt fields.
 */
public class AnalyQueryHandler extends QueryRowHandler {

	@Override
	protected boolean pass(SqlTable rowData) {
		return true;
	}

	@Override
	protected void init() {
		//do nothing
	}

	@Override
	public void handleOutputCols(List<QueryOutputColumn> outputColumns) {
		int aiCode = 0;
		for (QueryOutputColumn col : outputColumns) {
			if (aiCode > 0) {
				break;
			}
			if (col.getTableAlias().equals("DEPENDT")) {
				// The code number comes from deleting analy and dependt from the table name, so
				// analy3dependt gives 3. A name that does not parse leaves 0, and the loop tries
				// the next DEPENDT column.
				String aiCodeStr = col.getTableName().replaceAll("analy", "").replaceAll("dependt", "");
				try {
					aiCode = Integer.parseInt(aiCodeStr);
				} catch (Exception ex) {
					aiCode = 0;
				}
			}
		}

		boolean hasDependAiCode = hasDependAiCode(aiCode);
		for (QueryOutputColumn col : outputColumns) {
			if (col.getTableAlias().equals("DEPENDT") && !hasDependAiCode) {
				col.setHide(true);
			}
		}

		super.handleOutputCols(outputColumns);
	}

	public boolean hasDependAiCode(int aiCode){
		// Returns true only when a cached, non-empty setting exists whose source is analy plus the
		// same number and whose dependAiCode is positive. A code of 0 normally finds no such
		// setting.
		SqlTable aiCodeSettingTable = (SqlTable) CawCache.getObject("ac_aiCodeSetting", (long) aiCode);
		if(aiCodeSettingTable != null && aiCodeSettingTable.size() > 0){
			return aiCodeSettingTable.getValueStr(1, "source").equals("analy" + aiCode) && aiCodeSettingTable.getInteger(1, "dependAiCode") > 0;
		} else{
			return false;
		}
	}

}
