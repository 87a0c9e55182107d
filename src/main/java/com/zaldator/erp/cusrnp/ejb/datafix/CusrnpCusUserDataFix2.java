/*
 * Data fix run before the structure fix that deletes usercusrnpright rows whose cusrnpCustomer is
 * 0. It returns 0 on success whatever the number of rows deleted, or -1 after logging an error.
 */
package com.zaldator.erp.cusrnp.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class CusrnpCusUserDataFix2 extends DataFixAdapter{

	@Override
	public DataFix.RangeType getRange() {
		return DataFix.RangeType.Before_Db_StruFix;
	}

	@Override
	public int run() {
		int count = 0;
		try {
			String delSql = " delete from usercusrnpright where cusrnpCustomer = 0;";
			CawDs.runUpdate(delSql);
		}catch(Exception ex) {
			CawLog.error(ex);
			count = -1;
		}
		return count;
	}
	
	
}
