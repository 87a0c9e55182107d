/*
 * Rewrites the c_d column from the raw word Debit or Credit into a localized add or less message.
 */
package com.zaldator.erp.ac.ejb.query;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.query.QueryRowHandler;
import com.zaldator.core.share.server.CawGlobal;

public class ARAPDepMovementQueryHandler extends QueryRowHandler {

	@Override
	protected boolean pass(SqlTable rowData) {
		if (rowData.isFieldExist("c_d")) {
			// Only the presence of an ARCrAmt column, not its value, decides the sense: with it,
			// Debit reads as add; without it, Debit reads as less.
			boolean isARRep = rowData.isFieldExist("ARCrAmt");
			String c_d = rowData.getString(1, "c_d");
			if (c_d != null && !c_d.equals("")) {
				if (c_d.equals("Debit")) {
					if (isARRep) rowData.setString(1, "c_d", CawGlobal.getMess("ce01_ac.add"));
					else rowData.setString(1, "c_d", CawGlobal.getMess("ce01_ac.less"));
				} else if (c_d.equals("Credit")) {
					if (isARRep) rowData.setString(1, "c_d", CawGlobal.getMess("ce01_ac.less"));
					else rowData.setString(1, "c_d", CawGlobal.getMess("ce01_ac.add"));
				}
			}
		}
		return true;
	}

	@Override
	protected void init() {
		//empty
	}

}
