/*
 * Data fix for famainfa rows that are flagged depreNotReq but still have notReqMonth 0. It marks
 * their fadepret lines with zero depreciation and zero impairment as not required, then sets
 * notReqMonth to the count of those lines.
 */
package com.zaldator.erp.fa.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.ConvertLib;

public class FaDepreNotReqFix extends DataFixAdapter {

	@Override
	public int run() {
		StringBuilder sb = new StringBuilder();

		sb.append(" update famainfa a, fadepret b set b.depreNotReq = a.depreNotReq where a.id > 0 and a.depreNotReq = 1 and a.notReqMonth = 0 and a.id = b.hId and b.depreAmt = 0 and b.impairAmt = 0; ");
		// The per-asset counts go through a temporary table so that the famainfa update can join
		// on grouped results. For example, an asset with three zero-amount lines gets notReqMonth
		// 3.
		sb.append(" drop temporary table if exists t_temp_famainfa_count; ");
		sb.append(" create temporary table t_temp_famainfa_count ");
		sb.append(" select a.id, count(1) as notReqMonth ");
		sb.append(" from famainfa a, fadepret b  ");
		sb.append(" where a.id > 0 and a.depreNotReq = 1 and a.notReqMonth = 0 and a.id = b.hId and b.depreAmt = 0 and b.impairAmt = 0 group by a.id; ");
		sb.append(" update famainfa a, t_temp_famainfa_count b set a.notReqMonth = b.notReqMonth where a.id = b.id;");
		// The update count is captured in @ctn before the temporary table is dropped, so the final
		// select returns the number of famainfa rows updated.
		sb.append(" set @ctn = row_count();");
		sb.append(" drop temporary table if exists t_temp_famainfa_count;");
		sb.append(" select @ctn as ctn;");

		final SqlTable chkTable = CawDs.getSqlResult(sb.toString());
		if (chkTable != null && chkTable.size() > 0) {
			return ConvertLib.toInteger(chkTable.getValue(1, "ctn"));
		} else {
			return 0;
		}
	}
}
