package com.zaldator.erp.ac.ejb.query;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.query.QueryRowHandler;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;

public class AgingByInvSettleStatusHandler extends QueryRowHandler {

	@Override
	protected void init() {
		//empty
	}

	@Override
	protected boolean pass(SqlTable rowData) {
		//settle
		if(rowData.isFieldExist("settle") && rowData.isFieldExist("settleMess")){
			if(rowData.getInteger(1, "settle") == 1){
				rowData.setString(1, "settleMess", CawGlobal.getMess("ce01_ac.fullSettled"));
			}
			else if(rowData.getInteger(1, "settle") == 0){
				rowData.setString(1, "settleMess", CawGlobal.getMess("ce01_ac.notSettled"));
			}
			else{
				rowData.setString(1, "settleMess", CawGlobal.getMess("ce01_ac.parSettled"));
			}
		}

		//status
		if (rowData.isFieldExist("status") && rowData.isFieldExist("statusMess")) {
			// The status is read as a string, mapped by MacUtil to a message key, and then
			// translated.
			String mess = MacUtil.getApvStatus(rowData.getValueStr(1, "status"));
			rowData.setString(1, "statusMess", CawGlobal.getMess(mess));
		}
		return true;
	}

}
