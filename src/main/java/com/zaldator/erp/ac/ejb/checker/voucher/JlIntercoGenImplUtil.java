package com.zaldator.erp.ac.ejb.checker.voucher;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.ejb.checker.JlIntercoCheckerUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Map;

/**
 * Jl Interco Voucher Implementation
 *
 */
public class JlIntercoGenImplUtil {
	
	/**
	 * Only recReg and payReg are handled; other modules leave the batch untouched. strIds is a
	 * comma-separated id list matched with find_in_set, so it must not contain spaces around the
	 * commas.
	 */
	public static void beforeBatchGenVoucher(long beId, SqlTable tranTable, Map<String, Integer> tranTableIndex, String moduleName, String strIds) {
		if (MacUtil.isIn(moduleName, "recReg", "payReg")) {
			Module module = CawGlobal.getModule(moduleName);
			// Quotes and backslashes in strIds are doubled so the list stays one string literal
			// inside the query.
			SqlTable moduleResults = CawDs.getSqlResult("select id, multiFlowId from " + module.getMainTable() + " where find_in_set(id,'" + escapeSqlText(strIds) + "')");
			if (moduleResults != null && moduleResults.size() > 0) {
				for(int i = 1; i <= moduleResults.size(); i++) {
					if (moduleResults.getLong(i, "multiFlowId") != 0) {
						// linked to a multi flow
						String key = moduleName + "^v^" + moduleResults.getLong(i, "id");
						if (tranTableIndex.containsKey(key)) {
							// Rows with no matching index entry are skipped silently rather than
							// added.
							tranTable.setValue(tranTableIndex.get(key), "indVoucher", true); // gen voucher for search mul flow id
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns null when the module is not recReg or payReg or when no matching unreversed voucher
	 * exists; a failed update returns an error message; otherwise returns the result of the interco
	 * generation.
	 */
	public static CheckMsg genIntercoVoucher(long beId, String moduleName, long sTranId, Connection conn) {
		// generate the interco voucher for a transaction linked to a multi flow
		SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
		if (curdEao == null) {
			return CheckMsgLib.createMsg(CawError.FAILED_DELETE, CawGlobal.getMess("SqlEntityEAOLocal is null"));
		}
		if (MacUtil.isIn(moduleName, "recReg", "payReg")) {
            Module module = CawGlobal.getModule(moduleName);
			// Only the unreversed voucher of this transaction is touched; both updates and the
			// later lookup share this condition so they act on the same rows.
			String jlCond = "a.beId = " + beId + " and a.ce01Module = '" + moduleName + "' and a.sTranId = " + sTranId + " and a.reverse = 0";
			// update maint, t for multiFlowId
			ArrayList<String> sqlList = new ArrayList<String>();
			StringBuilder sb = new StringBuilder();
			// The header update must run before generation, since voucherType becomes
			// 'intercoSingle' only when the transaction carries a nonzero multiFlowId.
			sb.append(" update maint a, " + module.getMainTable() + " b ");
			sb.append(" set a.voucherType = case when b.multiFlowId = 0 then 'normal' else 'intercoSingle' end, a.multiFlowId = b.multiFlowId ");
			sb.append(" where " + jlCond + " and b.id = " + sTranId + ";");
			sqlList.add(sb.toString());
			sb = new StringBuilder();
			sb.append(" update t c, maint a, " + module.getMainTable() + " b ");
			sb.append(" set c.multiFlowId = b.multiFlowId ");
			sb.append(" where c.hId = a.id and " + jlCond + " and b.id = " + sTranId + ";");
			sqlList.add(sb.toString());
			
			// A failed update batch, whether it throws or reports a failed status (runSqlList
			// returns false on a database error), is returned as an error message.
			boolean status = true;
			try {
				status = VoucherLib.runSqlList(conn, sqlList);
			} catch(Exception e) {
				status = false;
			}
			if (!status) {
				return CheckMsgLib.createMsg(CawError.SQL_EXCEPTION, "");
			}
			if (status) {
				// When several vouchers match, only the first row is used.
				SqlTable myTable = CawDs.getSqlResult("select a.id from maint a where " + jlCond);
				if (myTable != null && myTable.size() > 0) {
					SeReadParam intercoReadParam = new SeReadParam("jl");
					intercoReadParam.setEntityId(myTable.getLong(1, "id"));
					SqlEntity intercoEntity = curdEao.loadEntity(intercoReadParam);
					SqlTable t = intercoEntity.getData("t");
					if (t != null && t.size() > 0) {
						return JlIntercoCheckerUtil.genIntercoVoucher(intercoEntity, conn);
					} else {
						SqlTable detailt = CawDs.getResult("select a.*, b.multiFlowId from detailt a, "+ module.getMainTable() + " b where a.hId = " + myTable.getLong(1, "id") + " and b.id = " + sTranId);
						SqlTableLib.append(t, detailt);
						return JlIntercoCheckerUtil.genIntercoVoucher(intercoEntity, conn, false);
					}
				}
			}
		}
		return null;
	}
	
	private static String escapeSqlText(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first; doing it after the quote step would not change quotes,
		// but doing it second would double the escape characters added for other text.
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	public static CheckMsg afterBatchRevertVoucher(long beId, long jlId, Connection conn) {
		// delete interco
		return JlIntercoCheckerUtil.deleteInterco(jlId, conn);
	}
}
