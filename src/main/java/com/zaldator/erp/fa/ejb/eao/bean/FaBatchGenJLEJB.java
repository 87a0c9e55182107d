/*
 * Builds the SQL that lists fixed-asset and disposal journal entries eligible for batch voucher
 * generation, for one business entity and date range. Each public method has an overload taking
 * search conditions, which runs the module search to turn them into a comma-separated transaction
 * id list and then delegates to the overload taking that list. loadTran returns pending temporary
 * voucher lines not yet rolled into a summary, while loadVoucher returns unposted voucher headers
 * together with the temporary lines already linked to them. Transaction types starting with
 * faFixedAsset share the faFixedAsset module and differ only by a filter on sourceMappingKey. The
 * id list and both dates pass through sqlLiteral before being spliced into the SQL.
 */
package com.zaldator.erp.fa.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.fa.share.interfaces.local.FaBatchGenJLLocal;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_fa/FaBatchGenJLEJB")
@Local(FaBatchGenJLLocal.class)
public class FaBatchGenJLEJB implements FaBatchGenJLLocal {
	public SqlTable loadTran(long beId, String tranType, List<FormatCond> conds, String sDate, String eDate) {
		// faFixedAssetNew, faFixedAssetDepre and faFixedAssetImpair all map to the faFixedAsset
		// module; any other type is used as the module name unchanged.
		String moduleName = tranType.startsWith("faFixedAsset") ? "faFixedAsset" : tranType;
		Module module = CawGlobal.getModule(moduleName);
		// An unknown module yields null before any search runs.
		if (module == null) {
			return null;
		}
		// Seeding the list with -1 keeps it non-empty when the search finds nothing; ids 5 and 9
		// give "-1,5,9", which find_in_set then matches against.
		StringBuffer buf = new StringBuffer("-1");
		SqlTable idTable = MacEJBLib.getMacSearchEJB().searchData(Long.valueOf(beId), moduleName, null, conds);
		if (idTable != null && idTable.size() > 0) {
			// SqlTable rows are 1-based, hence the loop from 1 to size inclusive.
			for (int i = 1; i <= idTable.size(); i++) {
				buf.append("," + idTable.getLong(i, "id"));
			}
		}

		return loadTran(beId, tranType, buf.toString(), sDate, eDate);
	}

	public SqlTable loadTran(long beId, String tranType, String tranIds, String sDate, String eDate) {
		String moduleName = tranType.startsWith("faFixedAsset") ? "faFixedAsset" : tranType;
		// Escaping here lets these values sit inside single-quoted literals, so a'b becomes a''b.
		tranIds = sqlLiteral(tranIds);
		sDate = sqlLiteral(sDate);
		eDate = sqlLiteral(eDate);
		String faFooterTypeCond = "";
		// Subtype filter: New keeps only lines with an empty sourceMappingKey, Depre and Impair
		// keep lines whose key starts with fadepret-D- or fadepret-I-; other types get no filter.
		if (tranType.equals("faFixedAssetNew")) {
			faFooterTypeCond = " and a.sourceMappingKey = ''";
		}else if (tranType.equals("faFixedAssetDepre")) {
			faFooterTypeCond = " and a.sourceMappingKey like 'fadepret-D-%'";
		}else if (tranType.equals("faFixedAssetImpair")) {
			faFooterTypeCond = " and a.sourceMappingKey like 'fadepret-I-%'";
		}
		Module module = CawGlobal.getModule(moduleName);
		if (module == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		buf.append(" select a.id as tranJlId, '" + moduleName + "' as module");
		buf.append(" , a.id as jlId, a.code as jlCode, b.tDate as mainDate, a.tDate as jlDate, case when a.sourceMappingKey like 'fadepret-D-%' then 'D' when a.sourceMappingKey like 'fadepret-I-%' then 'I' else '' end as faFooterType");
		buf.append(" , a.sTranId as tranId, b.code as tranCode, a.tDate as tranDate, a.accdfId");
		buf.append(" , b.doctypeId, b.staffId, b.cnDeptId, b.virDeptId, b.batchNo ");
		// Comma join with the module's main table; the a.sTranId = b.id condition below makes it
		// an inner join, so lines whose transaction row is missing are dropped.
		buf.append(" from actempvoucher a, " + module.getMainTable() + " b ");
		buf.append(" where a.beId = " + beId);
		buf.append(" and a.ce01Module = '" + moduleName + "'");
		buf.append(" and find_in_set(a.sTranId, '" + tranIds + "')");
		buf.append(" and a.tDate between '" + sDate + "' and '" + eDate + "'");
		buf.append(faFooterTypeCond);
		// Only active (status Y), batch-generated lines not yet rolled into a summary voucher
		// (sumJLId 0) are returned.
		buf.append(" and a.sumJLId = 0");
		buf.append(" and a.batchGen = 1");
		buf.append(" and a.status = 'Y'");
		buf.append(" and a.sTranId = b.id");
		// Transactions with zero or negative cost are excluded, checked on cost for assets and on
		// domCost for disposals.
		if (moduleName.equals("faFixedAsset")) {
			buf.append(" and b.cost > 0");
		}else if(moduleName.equals("faDisposal")) {
			buf.append(" and b.domCost > 0");
		}
		buf.append(" order by a.sTranId, a.tDate, a.code;");

		return CawDs.getSqlResult(buf.toString());
	}
	/**
	 * Same search-and-join step as the conditions overload of loadTran, delegating to the id-list
	 * loadVoucher.
	 */
	public List<SqlTable> loadVoucher(long beId, String tranType, List<FormatCond> conds, String sDate, String eDate) { 
		String moduleName = tranType.startsWith("faFixedAsset") ? "faFixedAsset" : tranType;
		Module module = CawGlobal.getModule(moduleName);  
		if(module == null) {  
			return null;
		}  
		StringBuffer buf = new StringBuffer("-1");  
		SqlTable idTable = MacEJBLib.getMacSearchEJB().searchData(Long.valueOf(beId), moduleName, null, conds);
		if(idTable != null && idTable.size() > 0) {
			for(int i=1; i<=idTable.size();i++) {
				buf.append("," + idTable.getLong(i, "id"));  
			}
		}   
		return loadVoucher(beId, tranType, buf.toString(), sDate, eDate);
	}

	@Override
	public List<SqlTable> loadVoucher(long beId, String tranType, String tranIds, String sDate, String eDate) {
		String moduleName = tranType.startsWith("faFixedAsset") ? "faFixedAsset" : tranType;
		tranIds = sqlLiteral(tranIds);
		sDate = sqlLiteral(sDate);
		eDate = sqlLiteral(eDate);
		// Two copies of the subtype filter are needed because the first query applies it to the
		// header alias a and its subquery to actempvoucher alias t.
		String faFooterTypeCondA = "";
		String faFooterTypeCondT = "";
		if (tranType.equals("faFixedAssetNew")) {
			faFooterTypeCondA = " and a.sourceMappingKey = ''";
			faFooterTypeCondT = " and t.sourceMappingKey = ''";
		}else if (tranType.equals("faFixedAssetDepre")) {
			faFooterTypeCondA = " and a.sourceMappingKey like 'fadepret-D-%'";
			faFooterTypeCondT = " and t.sourceMappingKey like 'fadepret-D-%'";
		}else if (tranType.equals("faFixedAssetImpair")) {
			faFooterTypeCondA = " and a.sourceMappingKey like 'fadepret-I-%'";
			faFooterTypeCondT = " and t.sourceMappingKey like 'fadepret-I-%'";
		}
		Module module = CawGlobal.getModule(moduleName);  
		if(module == null) {  
			return null;
		}  
		StringBuffer buf = new StringBuffer();
		buf.append(" select a.id as tranJlId, '" + moduleName + "' as module");  
		buf.append(" , a.id as jlId, a.code as jlCode, a.tDate as jlDate");  
		buf.append(" , a.sTranId as tranId, ifnull(b.code,'') as tranCode, a.tDate as tranDate, ifnull(b.tDate, cast('1900-01-01' as datetime)) as mainDate, a.accdfId");  
		buf.append(" , a.doctypeId, a.staffId, a.cnDeptId, a.virDeptId, a.batchNo, ifnull(b.expired, 0) as expired ");  
		// The left join keeps headers whose transaction row is gone; ifnull then supplies an empty
		// code, a 1900-01-01 mainDate and expired 0.
		buf.append(" from maint a left join " + module.getMainTable() + " b on a.sTranId = b.id");  
		buf.append(" where a.beId = " + beId);  
		buf.append(" and a.ce01Module = '" + moduleName + "'");  
		buf.append(" and a.tDate between '" + sDate + "' and '" + eDate + "'");  
		buf.append(" and a.status = 'Y'");  
		buf.append(" and a.postStatus = 'U'");  
		// A header qualifies either as a batch-generated voucher with detail rows in t for one of
		// the requested transactions, or as a voucher that some temporary line of those
		// transactions points to through sumJLId; both branches also need status Y, postStatus U
		// and a date in range.
		buf.append(" and ((a.batchGen = 1 and exists(select 1 from t where a.id = t.hId) and find_in_set(a.sTranId, '" + tranIds + "')" + faFooterTypeCondA + ")");
		buf.append(" \tor (a.id in (select distinct t.sumJLId from actempvoucher t where t.beId =" + beId + " and t.sumJLId != 0 and find_in_set(t.sTranId, '" + tranIds + "')" + faFooterTypeCondT + ")))");  
		buf.append(" order by a.sTranId, a.tDate, a.code;");  
		
		// Second statement, appended to the same string: temporary lines already summarised,
		// giving each line's jlId so it can be tied to a header from the first statement.
		buf.append(" select a.id as tranJlId, a.sumJLId as jlId, '" + moduleName + "' as module");  
		buf.append(" , a.sTranId as tranId, b.code as tranCode, a.tDate as tranDate, case when a.sourceMappingKey like 'fadepret-D-%' then 'D' when a.sourceMappingKey like 'fadepret-I-%' then 'I' else '' end as faFooterType");  
		buf.append(" from actempvoucher a, " + module.getMainTable() + " b ");  
		buf.append(" where a.beId = " + beId);  
		buf.append(" and a.sumJLId != 0");  
		buf.append(" and a.ce01Module = '" + moduleName + "'");  
		buf.append(" and find_in_set(a.sTranId, '" + tranIds + "')");   
		buf.append(" and a.tDate between '" + sDate + "' and '" + eDate + "'");  
		buf.append(" and a.sTranId = b.id");  
		buf.append(" order by a.sTranId, a.tDate, a.code;");  
		// getSqlResults runs both statements and returns their results as a list.
		return CawDs.getSqlResults(buf.toString());
	}

	/**
	 * Doubles backslashes and single quotes for use inside a single-quoted SQL literal where
	 * backslash is an escape character; null passes through as null.
	 */
	private static String sqlLiteral(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}
}
