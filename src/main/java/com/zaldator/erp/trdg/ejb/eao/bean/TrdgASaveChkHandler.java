/*
 * Builds the SQL text for an after-save check on trading modules. The query looks for referencing
 * rows that conflict with the saved value. It returns null unless the module belongs to ce01_trdg
 * and the checked field is flowTypeId, cusId or venId. The query selects labelled columns (key
 * number, checked value, reference number, messages) from the reference table c joined to its main
 * table d, using the caller's join condition. A field-specific condition is then added: for
 * customers and vendors, references outside the allowed ids; for flow types, pairs that no active
 * flow mapping permits.
 */
package com.zaldator.erp.trdg.ejb.eao.bean;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.interfaces.ASaveChkHandler;
import com.zaldator.erp.core.share.interfaces.local.util.ErpQueryLocal;
import com.zaldator.erp.core.share.meta.asavechk.ASaveChkItem;
import com.zaldator.erp.core.share.util.MacUtil;

public class TrdgASaveChkHandler implements ASaveChkHandler {

	public String getASaveChkSql(ASaveChkItem item, String moduleName, SqlTable mainData, String chkValue,
	        String joinkeycol) {
		if (!MacUtil.matchAppModule(moduleName, "ce01_trdg") || !MacUtil.isIn(item.getChkField(),
		        new String[] { "flowTypeId", "cusId", "venId" })) {
			return null;
		}

		// ce01Module is selected only when the reference main table's dictionary has that column.
		// Otherwise an empty literal keeps the result columns the same.
		boolean chkMenuCode = false;
		if (CawGlobal.getDDTable(item.getRefMain()) != null
		        && CawGlobal.getDDTable(item.getRefMain()).getColumn().containsKey("ce01Module")) {
			chkMenuCode = true;
		}
		long beId = mainData.getLong(1, "beId");
		String keyno = mainData.getValueStr(1, item.getChkCodeCol());
		// Alias M means the reference field lives on the main table d; any other alias points to
		// the detail table c.
		String refField = (item.getRefAlias().equals("M") ? "d." : "c.") + item.getRefField();

		StringBuffer mySql = new StringBuffer();
		mySql.append("SELECT DISTINCT ");
		// Only keyno passes through replaceSqlStr; the other literals are inserted as given, each
		// with the N prefix for Unicode text.
		mySql.append("N'" + StringLib.replaceSqlStr(keyno) + "' as KEYNO, ");
		mySql.append("N'" + chkValue + "' as CHKFIELD, ");
		mySql.append("d." + item.getRefCodeCol() + " as REFNO, ");
		mySql.append((chkMenuCode ? "d.ce01Module" : "''") + " as ce01Module, ");
		mySql.append(refField + " as REFFIELD, ");
		mySql.append("N'" + moduleName + "' as TRANTYPE, ");
		mySql.append("N'" + item.getErrorMess() + "' as ERRORMESS, ");
		mySql.append("N'" + item.getChkMess() + "' as CHKMESS, ");
		mySql.append("N'" + item.getRefMess() + "' as REFMESS, ");
		mySql.append("N'" + item.getRefType() + "' as REFTYPE ");
		mySql.append("FROM " + item.getRefTable() + " c, " + item.getRefMain() + " d ");
		// joinkeycol opens the WHERE clause, so it must be a complete condition linking c and d.
		mySql.append("WHERE " + joinkeycol);

		if (MacUtil.isIn(item.getChkField(), new String[] { "cusId", "venId" })) {
			String cliIdStr = chkValue;
			if (MacUtil.isEnabledGroupCo(beId)) {
				// Takes the first three letters of the checked field, giving cus or ven.
				String cliType = item.getChkField().substring(0, 3);
				ErpQueryLocal search = MacCheckerUtil.getQueryEJB();
				if (search != null) {
					// With group companies on, the cliId of the first group row replaces the
					// single saved id. If the query bean is missing or returns no rows, the saved
					// id stays.
					SqlTable gpCoData = search.get_group_cli(cliType, ConvertLib.toLong(chkValue), 1);
					if (gpCoData != null && gpCoData.size() > 0) {
						cliIdStr = gpCoData.getString(1, "cliId");
					}
				}
			}

			mySql.append(" AND " + refField + " not in (" + cliIdStr + ")");
		} else if (MacUtil.isIn(item.getChkField(), new String[] { "flowTypeId" })) {
			// A check key column of id means the saved document is the source and the reference is
			// the target. Otherwise the roles swap, and the flow header is looked up by the saved
			// value instead.
			String srcModuleName = moduleName;
			String tarModuleName = item.getRefType();
			boolean chkRef = true;
			if (!item.getChkKeyCol().equals("id")) {
				srcModuleName = item.getRefType();
				tarModuleName = moduleName;
				chkRef = false;
			}

			// A row is reported only when no unexpired flow type has a bsflow row with the right
			// source and target modules. That row must also match the flow type directly or allow
			// other flow types through loadOtherFlowType.
			mySql.append(" AND not exists (select 1 from flowtype ft, bsflow bf ");

			if (chkRef) {
				mySql.append(" where bf.hId = " + refField);
			} else {
				mySql.append(" where bf.hId = " + chkValue);
			}

			mySql.append(" and (" + chkValue + " = " + refField);

			if (chkRef) {
				mySql.append(" or (bf.flowTypeId = " + chkValue + " and bf.loadOtherFlowType = 1))");
			} else {
				mySql.append(" or (bf.flowTypeId = " + refField + " and bf.loadOtherFlowType = 1))");
			}

			mySql.append(" and bf.srcModuleName = '" + srcModuleName + "'");
			mySql.append(" and bf.tarModuleName = '" + tarModuleName + "'");
			mySql.append(" and ft.id = bf.hId and ft.expired = 0) ");
		}

		return mySql.toString();
	}
}
