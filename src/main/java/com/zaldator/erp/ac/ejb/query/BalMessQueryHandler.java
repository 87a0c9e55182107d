package com.zaldator.erp.ac.ejb.query;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.query.QueryRowHandler;
import com.zaldator.core.share.server.CawGlobal;

public class BalMessQueryHandler extends QueryRowHandler {

	@Override
	protected boolean pass(SqlTable rowData) {
		// Comparisons are exact and case-sensitive, so only the listed spellings are translated.
		if (rowData.isFieldExist("balDesc")) {
			String balDesc = rowData.getString(1, "balDesc");
			if (balDesc != null) {
				// The plain tokens openBal, closeBal, periodBal, periodEndBal and endBal each map
				// to a single message.
				if (balDesc.equals("openBal")) {
					rowData.setString(1, "balDesc", CawGlobal.getMess("ce01_core.openBal"));
				} else if (balDesc.equals("closeBal")) {
					rowData.setString(1, "balDesc", CawGlobal.getMess("ce01_core.closeBal"));
				} else if (balDesc.equals("periodBal")){
					rowData.setString(1, "balDesc", CawGlobal.getMess("ce01_ac.balWithinPeriod"));
				} else if (balDesc.equals("arOpenBalOri")){
					// For example, arOpenBalOri becomes the openBal text, then the AR text, then
					// the OriginalCur text. The last two are each wrapped as a space, an open
					// bracket, the text and a close bracket.
					rowData.setString(1, "balDesc", CawGlobal.getMess("ce01_core.openBal")+ " ("
							+ CawGlobal.getMess("ce01_ac.AR")+ ")"+ " (" + CawGlobal.getMess("ce01_ac.OriginalCur") + ")");
				} else if (balDesc.equals("depoOpenBalOri")){
					rowData.setString(1, "balDesc", CawGlobal.getMess("ce01_core.openBal")+ " ("
							+ CawGlobal.getMess("ce01_ac.deposit")+ ")"+ " (" + CawGlobal.getMess("ce01_ac.OriginalCur") + ")");
				} else if (balDesc.equals("arPeriodEndBalOri")){
					// The PeriodEndBal variants use the periodEndBal message, and the EndBal
					// variants use the endBalance message.
					rowData.setString(1, "balDesc", CawGlobal.getMess("ce01_ac.periodEndBal")+ " ("
							+ CawGlobal.getMess("ce01_ac.AR")+ ")"+ " (" + CawGlobal.getMess("ce01_ac.OriginalCur") + ")");
				} else if (balDesc.equals("depoPeriodEndBalOri")){
					rowData.setString(1, "balDesc", CawGlobal.getMess("ce01_ac.periodEndBal")+ " ("
							+ CawGlobal.getMess("ce01_ac.deposit")+ ")"+ " (" + CawGlobal.getMess("ce01_ac.OriginalCur") + ")");
				} else if (balDesc.equals("arEndBalOri")){
					rowData.setString(1, "balDesc", CawGlobal.getMess("ce01_ac.endBalance")+ " ("
							+ CawGlobal.getMess("ce01_ac.AR")+ ")"+ " (" + CawGlobal.getMess("ce01_ac.OriginalCur") + ")");
				} else if (balDesc.equals("depoEndBalOri")){
					rowData.setString(1, "balDesc", CawGlobal.getMess("ce01_ac.endBalance")+ " ("
							+ CawGlobal.getMess("ce01_ac.deposit")+ ")"+ " (" + CawGlobal.getMess("ce01_ac.OriginalCur") + ")");
				} else if (balDesc.equals("periodEndBal")){
					rowData.setString(1, "balDesc", CawGlobal.getMess("ce01_ac.periodEndBal"));
				} else if (balDesc.equals("endBal")){
					rowData.setString(1, "balDesc", CawGlobal.getMess("ce01_ac.endBalance"));
				} else if (balDesc.equals("apOpenBalOri")){
					rowData.setString(1, "balDesc", CawGlobal.getMess("ce01_core.openBal")+ " ("
							+ CawGlobal.getMess("ce01_ac.AP")+ ")"+ " (" + CawGlobal.getMess("ce01_ac.OriginalCur") + ")");
				} else if (balDesc.equals("apPeriodEndBalOri")){
					rowData.setString(1, "balDesc", CawGlobal.getMess("ce01_ac.periodEndBal")+ " ("
							+ CawGlobal.getMess("ce01_ac.AP")+ ")"+ " (" + CawGlobal.getMess("ce01_ac.OriginalCur") + ")");
				} else if (balDesc.equals("apEndBalOri")){
					rowData.setString(1, "balDesc", CawGlobal.getMess("ce01_ac.endBalance")+ " ("
							+ CawGlobal.getMess("ce01_ac.AP")+ ")"+ " (" + CawGlobal.getMess("ce01_ac.OriginalCur") + ")");
				}
			}
		}

		// Cr. maps to the credit message and Dr. to the debit message. Any other value is kept.
		if (rowData.isFieldExist("direction")) {
			String direction = rowData.getString(1, "direction");
			if (direction != null) {
				if (direction.equals("Cr.")) {
					rowData.setString(1, "direction", CawGlobal.getMess("ce01_ac.credit"));
				} else if (direction.equals("Dr.")) {
					rowData.setString(1, "direction", CawGlobal.getMess("ce01_ac.debit"));
				}
			}
		}

		// This is checked on its own, so a row may carry direction, periodDir, or both.
		if (rowData.isFieldExist("periodDir")) {
			String periodDir = rowData.getString(1, "periodDir");
			if (periodDir != null) {
				if (periodDir.equals("Cr.")) {
					rowData.setString(1, "periodDir", CawGlobal.getMess("ce01_ac.credit"));
				} else if (periodDir.equals("Dr.")) {
					rowData.setString(1, "periodDir", CawGlobal.getMess("ce01_ac.debit"));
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
