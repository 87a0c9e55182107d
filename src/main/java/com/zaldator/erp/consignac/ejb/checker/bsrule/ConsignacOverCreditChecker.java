/*
 * Adds a consignment amount to the trading over-credit check. After the parent prepares the check
 * table, it adds a coAmt column. It then calls a stored procedure with the transaction header
 * values and, when the main footer has all six needed fields, an XML string built from those
 * footer lines. Only the first row of the procedure's result is read, and with no rows coAmt is
 * left unset.
 */
package com.zaldator.erp.consignac.ejb.checker.bsrule;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdgac.ejb.checker.bsrule.TrdgOverCreditChecker;

import java.util.Date;
import java.util.List;

public class ConsignacOverCreditChecker extends TrdgOverCreditChecker {
	@Override
	public void beforeChkData(SqlTable myTable, SqlEntity entity, int includepdc, String tranType, String AIType) {
		super.beforeChkData(myTable, entity, includepdc, tranType, AIType);
		// The field has to exist on myTable before row 1 can receive the procedure's coAmt value
		// below.
		myTable.addField(new SqlTableField("coAmt", Double.class));
		
		SqlTable mainData = entity.getMainData();
		long beId = mainData.getLong(1, "beId");
		long tranId = mainData.getLong(1, "id");
		long AIId = getAIId(tranType, entity.getMainData());
		String tDate = DateLib.dateToString((Date)mainData.getValue(1, "tDate"));
		
		long curId = mainData.getLong(1, "curId");
		
		Module module = CawGlobal.getModule(entity.getModuleType());
		SqlTable mainFooter = entity.getData(module.getParam().get("mainFooter"));
		// Stays empty unless the footer has all six fields, so the procedure then receives an
		// empty quoted string.
		String proInfo = "";
		if (mainFooter.isFieldExist("sourceType") && mainFooter.isFieldExist("sourceId") &&
				mainFooter.isFieldExist("proId") && mainFooter.isFieldExist("sourceLot") &&
				mainFooter.isFieldExist("lot") && mainFooter.isFieldExist("amt")) {
			proInfo = MacXMLUtil.buildXmlString(mainFooter,
					new String[] { "sourceType", "sourceId", "proId", "sourceLot", "amt", "lot" });
		}
		// Every argument is inlined as a literal; only the type, date and XML text are wrapped in
		// single quotes, and only the XML text goes through quoteSqlText.
		String sql = "CALL l_overc_consignac3 (" + beId + ", '" + tranType + "', " + tranId + ", " 
				+ AIId + ", '" + tDate + "', " + includepdc + "," + curId 
				+ ", '" + quoteSqlText(proInfo) + "')"; 
		SqlTable tranTable = CawDs.getSqlResult(sql);
		if (tranTable != null && tranTable.size() > 0) {
			myTable.setValue(1, "coAmt", tranTable.getValue(1, "coAmt"));
		}
	}
	
	/**
	 * Null becomes an empty string. Otherwise each backslash and each single quote is doubled, so
	 * it's becomes it''s and a\b becomes a\\b inside the quoted literal.
	 */
	private static String quoteSqlText(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	@Override
	public List<BrowseItem> getBrowseItems(BsRuleItem item, String tranType, int includepdc) {
		List<BrowseItem> bsItems = super.getBrowseItems(item, tranType, includepdc);
		// Inserting at index 5 needs the parent list to hold at least five items, or List.add
		// throws IndexOutOfBoundsException.
		bsItems.add(5, new BrowseItem("coAmt", "cawNum", "ce01_consignac.coAmt", "n_number16_2"));
		
		return bsItems;
	}
}
