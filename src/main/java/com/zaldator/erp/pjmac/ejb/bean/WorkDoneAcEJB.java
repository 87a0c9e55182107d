/*
 * Looks up work-done transactions and their vouchers for one entity, module and date range by
 * building SQL strings and running them through CawDs. The PjmStaticVar.WorkDone value supplies
 * the module name and the transaction main table. The condition-based calls first turn conditions
 * into transaction ids through the MAC search bean. The extmaint table ties module, source
 * transaction and date to generated vouchers: loadTran leaves out temp vouchers already recorded
 * there, while loadVoucher reads them.
 */
package com.zaldator.erp.pjmac.ejb.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.pjm.share.PjmStaticVar;
import com.zaldator.erp.pjmac.share.interfaces.local.WorkDoneAcLocal;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.StrUtil;

import java.util.Date;
import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_pjmac/WorkDoneAcEJB")
@Local({ WorkDoneAcLocal.class })
public class WorkDoneAcEJB implements WorkDoneAcLocal {

	// Returns the id of the generated voucher for this transaction and date, counting only
	// vouchers that have at least one extt detail row; 0 means there is none.
	public long getVoucherId(long beId, PjmStaticVar.WorkDone wd, long wdId, Date date) {
		String sql = StrUtil.genSqlStrObjects("select a.id from extmaint as a where  a.beId = ? and a.ce01Module = ?  and  a.sTranId = ? "
				+ "and a.tDate = ? and id in( select b.hId from extt as b where b.hId = a.id);",
				new Object[] { beId, wd.getModuleName(), wdId, DateLib.dateToString(date) });
		SqlTable result = CawDs.getSqlResult(sql);
		if (SHOUtil.hasData(result)) {
			// Takes the id from row 1 of the result, so if several vouchers match, only that one
			// is returned.
			return result.getLong(1, "id");
		}
		return 0;
	}

	// Loads batch-generated temporary vouchers with status 'Y' for the given transaction ids and
	// date range, joined to the transaction and its project. It keeps only vouchers that have
	// detail lines and are not yet recorded in extmaint.
	public SqlTable loadTran(long beId, PjmStaticVar.WorkDone wd, long[] tranIds, Date sDate, Date eDate) {
		// 单据主档表
		String maint = "actempvoucher";
		String extmaint = "extmaint";
		// 单据详情表
		String detailt = "actempvoucheracc";

		StringBuffer buf = new StringBuffer();
		buf.append(" select a.id as tranJlId, '" + wd.getModuleName() + "' as module");
		buf.append(" , a.id as jlId, b.pjId, c.cnDeptId, a.code as jlCode, a.tDate as jlDate");
		buf.append(" , a.sTranId as tranId, b.code as tranCode, a.tDate as tranDate, a.accdfId");
		buf.append(" , c.doctypeId, c.staffId, b.expired ");

		buf.append(" from " + maint + " a, " + wd.getMtableName() + " b, mainpj c ");
		buf.append(" where a.beId = " + beId);
		buf.append(" and a.ce01Module = '" + wd.getModuleName() + "'");
		
		buf.append(" and c.id = b.pjId ");
		buf.append(" and a.sTranId in " + StrUtil.forInWithParenthses(tranIds));
		buf.append(" and a.tDate between '" + DateLib.dateTimeToString(sDate) + "' and '"
				+ DateLib.dateTimeToString(eDate) + "'");
		buf.append(" and a.batchGen = 1");
		buf.append(" and a.status = 'Y'");		
		// 加上单据详情表筛选，只加载有数据的单据
		buf.append(" and  exists (select 1 from " + detailt + " as dt where a.id = dt.hId)");
		// 过滤掉已过帐的事务单
		buf.append(" and (a.ce01Module, a.sTranId, a.tDate) not in (select t.ce01Module, t.sTranId, t.tDate from "
				+ extmaint + " as t where t.ce01Module = '" + wd.getModuleName() + "' and t.sTranId In "
				+ StrUtil.forInWithParenthses(tranIds) + ")");
		// Together with the not-in filter above, a temp voucher is dropped once extmaint holds a
		// row with the same module, source transaction and date. For example, transaction 42 on
		// one date disappears from the result after its voucher is generated.
		buf.append(" and a.sTranId = b.id");

		// 根据[主单Id,单据日期,编号]排序
		buf.append(" order by a.sTranId, a.tDate, a.code;");

		return CawDs.getSqlResult(buf.toString());
	}

	// Turns search conditions into transaction ids through the MAC search bean and delegates to
	// the id-based loadTran. Returns null when the search finds nothing.
	public SqlTable loadTran(long beId, PjmStaticVar.WorkDone wd, List<FormatCond> conds, Date sDate, Date eDate) {
		//加载查询Sql数据
		SqlTable idTable = MacEJBLib.getMacSearchEJB().searchData(beId, wd.getModuleName(), null, conds);
		if (SHOUtil.hasData(idTable)) {
			return loadTran(beId, wd, idTable.getLongArray("id"), sDate, eDate);
		}
		return null;
	}

	// Returns two tables from one call: the extmaint vouchers with status 'Y' and postStatus 'U'
	// for the searched transactions, and the temp vouchers whose module, transaction and date
	// match an extmaint row. Returns null when the module is unknown or nothing comes back.
	public List<SqlTable> loadVoucher(long beId, PjmStaticVar.WorkDone wd, List<FormatCond> conds, Date sDate, Date eDate) {

		Module module = CawGlobal.getModule(wd.getModuleName());
		if (null == module) {
			return null;
		}

		SqlTable idTable = MacEJBLib.getMacSearchEJB().searchData(beId, wd.getModuleName(), null, conds);
		long[] tranIds = idTable.getLongArray("id");

		// 单据主档表
		String maintName = "extmaint";
		String tName = "extt";
		StringBuffer buf = new StringBuffer();

		// 1.根据条件加载事务单
		buf.append("" + " select a.id as tranJlId, '" + wd.getModuleName() + "' as module");
		buf.append(" , a.id as jlId, a.code as jlCode, c.cnDeptId, b.pjId, a.tDate as jlDate");
		buf.append(" , a.sTranId as tranId, ifnull(b.code,'') as tranCode, a.tDate as tranDate, a.accdfId");
		buf.append(" , c.doctypeId, c.staffId, a.batchNo ");

		// The left joins keep extmaint rows whose transaction or project row is missing; tranCode
		// then falls back to an empty string, and the project columns are null.
		buf.append(" from " + maintName + " a"
				+ " left join "+ module.getMainTable() + "  b on a.sTranId = b.id"
				+ " left join mainpj c "
				+ " on c.id = b.pjId ");
		buf.append(" where a.beId = " + beId);
		buf.append(" and a.ce01Module = '" + wd.getModuleName() + "'");
		buf.append(" and a.tDate between '" + DateLib.dateTimeToString(sDate) + "' and '"
				+ DateLib.dateTimeToString(eDate) + "'");
		
		buf.append(" and a.status = 'Y'");
		buf.append(" and a.postStatus = 'U'");
		buf.append(" and a.sTranId in " + StrUtil.forInWithParenthses(tranIds));

		// 根据[主单Id,单据日期,编号]排序
		buf.append(" order by a.sTranId, a.tDate, a.code;");

		// 2.根据事务单加载已生成的凭证
		buf.append("" + " select a.id as tranJlId, a.sumJLId as jlId, '" + wd.getModuleName() + "' as module");
		buf.append(" , a.sTranId as tranId, b.code as tranCode, a.tDate as tranDate");

		// This second statement is appended to the same buffer after the first one's semicolon, so
		// both run in the single getSqlResults call below.
		buf.append(" from actempvoucher a, " + module.getMainTable() + " b ");

		buf.append(" where a.beId = " + beId);
		buf.append(" and (a.ce01Module, a.sTranId, a.tDate) in (select t.ce01Module, t.sTranId, t.tDate from "
				+ maintName + " as t where t.ce01Module = '" + wd.getModuleName() + "' and t.sTranId In "
				+ StrUtil.forInWithParenthses(tranIds) + ")");
		buf.append(" and a.ce01Module = '" + wd.getModuleName() + "'");
		buf.append(" and a.sTranId in " + StrUtil.forInWithParenthses(tranIds));
		buf.append(" and a.tDate between '" + DateLib.dateTimeToString(sDate) + "' and '"
				+ DateLib.dateTimeToString(eDate) + "'");

		buf.append(" and a.sTranId = b.id");
		buf.append(" order by a.sTranId, a.tDate, a.code;");

		List<SqlTable> list = CawDs.getSqlResults(buf.toString());
		if (SHOUtil.hasData(list)) {
			return list;
		}
		
		return null;
	}
}
