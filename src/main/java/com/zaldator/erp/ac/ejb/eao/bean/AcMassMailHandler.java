/*
 * Builds mass-mail recipient rows for account transactions and adjusts report settings for account
 * reports. handleEmailTable checks the mass-mail flags and the module's aiType, and gives records
 * without an AIType column the type "cus". It then hands off to sendTo. sendTo builds a single
 * union-all query covering every record whose type is known, runs it once, and copies each
 * record's identifiers, plus any email found, into emailTable. handleReportDto acts only on
 * AcRepJrDto objects that require comparison.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.erp.ac.share.data.ireport.acrep.AcRepJrDto;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.root.share.interfaces.MassMailHandler;

import java.util.List;

public class AcMassMailHandler implements MassMailHandler {

	@Override
	public void handleEmailTable(SqlTable emailTable, SqlTable massmail, SqlTable mainData) {
		// Only row 1 of massmail is read; the recipient flags, module name and print setting id
		// all come from that row.
		boolean sendToCus = massmail.getBoolean(1, "sendToCus");
		boolean sendToVen = massmail.getBoolean(1, "sendToVen");
		String moduleName = massmail.getValueStr(1, "moduleName");
		Module module = CawGlobal.getModule(moduleName);
		// Nothing is added to emailTable unless the module matches "ce01_ac", is registered, at
		// least one recipient flag is set and the records carry AIId.
		if (!MacUtil.matchAppModule(moduleName, "ce01_ac") || module == null || !(sendToCus || sendToVen) 
				|| !mainData.isFieldExist("AIId")) {
			return;
		}
		String aiType = ConvertLib.toString(module.getParam().get("aiType"));
		// Because && binds tighter than ||, each clause stands alone: for example, aiType "debtor"
		// with sendToCus false returns here even when sendToVen is true.
		if (MacUtil.isIn(moduleName, new String[] { "prtcmon" }) && !sendToCus || 
				"debtor".equals(aiType) && !sendToCus || "creditor".equals(aiType) && !sendToVen) {
			return;
		}
		// Records without an AIType column are treated as customer records
		if (!mainData.isFieldExist("AIType")) {
			mainData.addField(new SqlTableField("AIType", String.class));
			for (int i = 1; i <= mainData.size(); i++) {
				mainData.setValue(i, "AIType", "cus");
			}
		}
		sendTo(emailTable, massmail, mainData);
	}
	
	private void sendTo(SqlTable emailTable, SqlTable massmail, SqlTable mainData){
		// A record whose AIType matches no entry in this list gets no select, so it gets no
		// receiverEmail.
		List<String> aiTypeList = AITypeUtil.getAllAITypeName();
		StringBuffer sql = new StringBuffer();
		for (int index = 0; index < aiTypeList.size(); index++) {
			String aiType = aiTypeList.get(index);
			for (int i = 1; i <= mainData.size(); i++) {
				if (!mainData.getString(i, "AIType").equals(aiType)) {
					continue;
				}
				long tranId = mainData.getLong(i, "id");
				long cusId = mainData.getLong(i, "AIId");
				long manId = mainData.getLong(i, "manId");
				String mainTable = aiType.toLowerCase();
				// For example, type "cus" reads accounts from table "cus" and contact persons from
				// table "cust".
				String manTable = aiType.toLowerCase() + "t";
				DdTable mainDdt = CawGlobal.getDDTable(mainTable);
				DdTable manDdt = CawGlobal.getDDTable(manTable);
				// Types whose account table has no email column are skipped here.
				if (mainDdt == null || !mainDdt.getColumn().containsKey("email")) {
					continue;
				}
				if (sql.length() > 0) {
					sql.append(" union all ");
				}
				// Prefer the contact person's email when available, otherwise use the account's own email
				if (manDdt == null || !manDdt.getColumn().containsKey("email")) {
					sql.append(" select " + tranId + " as tranId, a.email ");
					sql.append(" from " + mainTable + " a ");
					sql.append(" where a.id = " + cusId + " and a.email != ''");
				}else {
					// ifnull falls back to the account email when the join finds no unexpired
					// contact with id manId and a non-blank email.
					sql.append(" select " + tranId + " as tranId, ifnull(b.email, a.email) as email ");
					sql.append(" from " + mainTable + " a left join " + manTable + " b");
					sql.append(" on a.id = b.hId and b.id = " + manId + " and b.email != '' and b.expired = 0");
					sql.append(" where a.id = " + cusId + " and ifnull(b.email, a.email) != ''");
				}
			}
		}
		if (sql.length() == 0) {
			return;
		}
		SqlTable myTable = CawDs.getSqlResult(sql.toString());
		// When the query finds nothing, emailTable gets no rows at all, not even rows without an
		// email.
		if (myTable == null || myTable.size() == 0) {
			return;
		}
		// Every record gets a row, including records skipped in the query; receiverEmail is set
		// only when seek finds a result row with the same tranId.
		for (int i = 1; i <= mainData.size(); i++) {
			int rec = emailTable.addRow();
			emailTable.setValue(rec, "tranId", mainData.getValue(i, "id"));
			emailTable.setValue(rec, "tranCode", mainData.getValue(i, "code"));
			emailTable.setValue(rec, "tranDate", mainData.getValue(i, "tDate"));
			emailTable.setValue(rec, "receiverId", mainData.getValue(i, "AIId"));
			emailTable.setValue(rec, "receiverType", mainData.getValue(i, "AIType"));
			int index = MacSqlTableLib.seek(myTable, new String[] { "tranId" }, mainData, new String[] { "id" }, i);
			if (index > 0) {
				emailTable.setValue(rec, "receiverEmail", myTable.getValue(index, "email"));
			}
		}
	}
	
	@Override
	public void handleReportDto(SqlTable massmail, SqlTable printsetting, IreportParam reportDto) {
		if (!(reportDto instanceof AcRepJrDto)) {
			return;
		}
		AcRepJrDto dto = (AcRepJrDto) reportDto;
		long printsettingId = massmail.getLong(1, "printsettingId");
		long printFormat = 0;
		if (printsetting != null && printsetting.size() > 0) {
			// printFormat stays 0 when printsetting is null or empty.
			printFormat = printsetting.getLong(1, "printFormat");
		}
		if (!dto.isRequireCompare()) {
			return;
		}
		// A comparison report falls back to "@ac_acrep2_sql" unless both the print setting id and
		// its format are positive.
		if (printsettingId <= 0 || printFormat <= 0) {
			dto.setReportCode("@ac_acrep2_sql");
		}
	}

}
