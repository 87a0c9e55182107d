/*
 * Runs accounting checks for a business entity by building SQL text through string concatenation
 * and running it with CawDs. chkload picks the tables that can point back at a transaction, based
 * on its type, and sums the matching rows across them. check_be_status walks the cached modules of
 * the ce01_ac app and builds five union queries, one per status flag, then returns a single row of
 * Boolean flags. get_source_cli looks up the client on each source document named in a footer
 * table, and the ws/efe methods wrap these results in HTTP responses.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.local.CommonLocal;
import com.zaldator.erp.ac.share.interfaces.restful.CommonRestful;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

@Stateless(name="ce01_ac/CommonEJB")
@Local(value = { CommonLocal.class, CommonRestful.class})
public class CommonEJB implements CommonLocal, CommonRestful{

	@Override
	public Response wsCheckLoad(Long beId, Long tranId, String tranType) {
		// chkload returns null for a tranType it does not map, and that null goes straight to the
		// JSON conversion.
		SqlTable checkLoad = chkload(beId, tranId, tranType);
		return Response.ok(MacJSONUtil.objectToJson(checkLoad)).build();
	}

	@Override
	public SqlTable chkload(Long beId, Long tranId, String tranType) {
		// The list stays empty for any tranType not matched below, which makes the method return
		// null.
		List<String> tableNameList = new ArrayList<>();
		// AR types are checked against the receipt register and allocation tables, and AP types
		// against the payment register and allocation tables.
		if(MacUtil.isIn(tranType, new String[]{"arTran", "arIni", "siso"})) {
			tableNameList.add("recregt");
			tableNameList.add("arapallot");
		}else if(MacUtil.isIn(tranType, new String[]{"apTran", "apIni", "pi"})) {
			tableNameList.add("payregt");
			tableNameList.add("arapallot");
		}else if(MacUtil.isIn(tranType, new String[]{"drIni"})) {
			// drIni and recReg share the AR deposit footer, while dpIni and payReg share the AP
			// one; the table names come from FinanceUtil.
			tableNameList = FinanceUtil.getDepoAppliedTableName("arDepoFooter");
			
		}else if(MacUtil.isIn(tranType, new String[]{"dpIni"})) {
			tableNameList = FinanceUtil.getDepoAppliedTableName("apDepoFooter");
			
		}else if(MacUtil.isIn(tranType, new String[]{"recReg"})) {
			tableNameList = FinanceUtil.getDepoAppliedTableName("arDepoFooter");
			
		}else if(MacUtil.isIn(tranType, new String[]{"payReg"})) {
			tableNameList = FinanceUtil.getDepoAppliedTableName("apDepoFooter");
			
		}
		
		if(!tableNameList.isEmpty()) {
			StringBuffer sb = new StringBuffer();
			for (String tableName : tableNameList) {
				// The separator is added only once the buffer already holds a subquery, so the
				// first subquery has no leading union all.
				if(!sb.toString().isEmpty())
					sb.append(" union all ");
				sb.append("select count(1) as cnt from "+tableName);
				sb.append(" where sTranId = "+tranId+" ");
				sb.append(" and sTranType = '"+tranType+"' ");
				sb.append(" and beId = "+beId+" ");
			}
		
			if(!sb.toString().isEmpty()) {
				// Example: arTran with tranId 5 and beId 2 gives two count subqueries on recregt
				// and arapallot. If they count 3 and 0 rows, the outer sum returns one row with
				// cnt = 3.
				String SQL = "select sum(cnt) as cnt from ("+sb.toString()+") as a;";
				return CawDs.getSqlResult(new MacQuery(SQL));
			}
		}
		return null;
	}

	@Override
	@Deprecated
	public Response wsGetSpecRate(Long beId) {
		SqlTable specRate = getSpecRate(beId);
		return Response.ok(MacJSONUtil.objectToJson(specRate)).build();
	}

	@Override
	@Deprecated
	public SqlTable getSpecRate(Long beId) {
		// beId is concatenated into the call text, so a null Long becomes the literal text null.
		String sql = "CALL getSpecRate("+beId+")";
		return CawDs.getSqlResult(sql);
	}

	@Override
	public Response efe_check_be_status(long beId) {
		// check_be_status builds its table itself rather than reading it from a query, so beFile
		// is not null here.
		SqlTable beFile = check_be_status(beId);
		Response.ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(beFile);
		builder.header("totalRows", beFile.size());
		return builder.build();
	}

	@Override
	public SqlTable check_be_status(Long beId) {
		// Each flag is only ever set to true, when its query finds a row; a flag whose query finds
		// nothing keeps whatever value the new row starts with.
		SqlTable retTable = new SqlTable();
		retTable.addField(new SqlTableField("virDeptStatus", Boolean.class));
		retTable.addField(new SqlTableField("sourceCliStatus", Boolean.class));
		retTable.addField(new SqlTableField("batchNoStatus", Boolean.class));
		retTable.addField(new SqlTableField("otherARAPStatus", Boolean.class));
		retTable.addField(new SqlTableField("acMultiFlowStatus", Boolean.class));
		
		StringBuffer virDeptSql = new StringBuffer();
		StringBuffer sourceCliSql = new StringBuffer();
		StringBuffer batchNoSql = new StringBuffer();
		StringBuffer otherARAPSql = new StringBuffer();
		StringBuffer acMultiFlowSql = new StringBuffer();
		
		// A module contributes only if it is non-null, uses business entities, belongs to ce01_ac
		// and has a data dictionary entry for its main table.
		List<?> moduleList = CawCache.getCache("moduleCache").getKeys();
		for (Object name : moduleList) {
			Module module = CawGlobal.getModule(ConvertLib.toString(name));
			if(module!=null && module.isUseBe()&&MacUtil.matchAppModule(module.getName(), "ce01_ac")&&CawGlobal.getDDTable(module.getMainTable())!=null) {
				DdTable mainTable = CawGlobal.getDDTable(module.getMainTable());
				if(mainTable.getColumn().containsKey("virDeptId")) {
					// All five buffers follow the same pattern: each module adds one parenthesized
					// branch with limit 1, so a non-empty result means at least one module has a
					// matching row.
					if(virDeptSql.length()>0)
						virDeptSql.append(" union all ");
					
					virDeptSql.append(" (select '"+ConvertLib.toString(name)+"' as module");
					virDeptSql.append(" from "+module.getMainTable());
					virDeptSql.append(" where beId = "+beId);
					virDeptSql.append(" limit 1)");
				}
				if(mainTable.getColumn().containsKey("batchNo")) {
					if(batchNoSql.length()>0)
						batchNoSql.append(" union all ");
					
					batchNoSql.append(" (select '"+ConvertLib.toString(name)+"' as module");
					batchNoSql.append(" from "+module.getMainTable());
					// Rows with an empty batch number are excluded, and in SQL a NULL batchNo also
					// fails the != test.
					batchNoSql.append(" where batchNo != '' ");
					batchNoSql.append(" and beId = "+beId);
					batchNoSql.append(" limit 1)");
				}
				// aiType is reused below to choose the settle and deposit views, after being
				// mapped at the next step.
				String aiType = "";
				if(module.getParam().containsKey("aiType"))
					aiType = module.getParam().get("aiType");
				if(!StringLib.isEmpty(aiType)&&mainTable.getColumn().containsKey("AIType")) {
					// debtor maps to cus and any other non-empty value maps to ven. For example,
					// aiType debtor produces the filter AIType != 'cus'.
					aiType = aiType.equals("debtor")?"cus":"ven";
					if(otherARAPSql.length()>0)
						otherARAPSql.append(" union all ");
					otherARAPSql.append(" (select '"+ConvertLib.toString(name)+"' as module");
					otherARAPSql.append(" from "+module.getMainTable());
					otherARAPSql.append(" where AIType != '"+aiType+"' ");
					otherARAPSql.append(" and beId = "+beId);
					otherARAPSql.append(" limit 1)");
				}
				
				String mainFooter = "";
				if(module.getParam().containsKey("mainFooter"))
					mainFooter = module.getParam().get("mainFooter");
				// The footer must exist in the data dictionary with sTranType and sTranId columns,
				// and the main table must have an AIType column.
				if(!StringLib.isEmpty(mainFooter)&&CawGlobal.getDDTable(mainFooter)!=null&&mainTable.getColumn().containsKey("AIType")
						&&CawGlobal.getDDTable(mainFooter).getColumn().containsKey("sTranType")&&CawGlobal.getDDTable(mainFooter).getColumn().containsKey("sTranId")) {
					// If the module has no aiType parameter, aiType is still empty here, so the
					// comparison fails and v_ap_settle is chosen.
					String v_settle = aiType.equals("cus")?"v_ar_settle":"v_ap_settle";
					if(sourceCliSql.length()>0)
						sourceCliSql.append(" union all ");
					
					sourceCliSql.append(" (select '"+ConvertLib.toString(name)+"' as module");
					sourceCliSql.append(" from "+ mainFooter + " a, " + module.getMainTable()+" b, "+v_settle+" c ");
					sourceCliSql.append(" where a.hId = b.id ");
					sourceCliSql.append(" and b.beId = "+beId);
					sourceCliSql.append(" and a.sTranType = c.sTranType ");
					sourceCliSql.append(" and a.sTranId = c.sTranId ");
					// A row counts when the document names a client (a multi receipt or payment names
					// none: its receipts and payments do) that is not the client on the settled source.
					sourceCliSql.append(" and b.AIType != '' and !(b.AIType = c.AIType and b.AIId = c.AIId) ");
					sourceCliSql.append(" limit 1)");
					
				}
				// Deposit application footers are checked the same way against the deposit views,
				// and they append into sourceCliSql, so sourceCliStatus covers both kinds of
				// footer.
				String depoAppFooter = "";
				if(module.getParam().containsKey("depoAppFooter"))
					depoAppFooter = module.getParam().get("depoAppFooter");
				if(!StringLib.isEmpty(depoAppFooter)&&CawGlobal.getDDTable(depoAppFooter)!=null&&mainTable.getColumn().containsKey("AIType")
						&&CawGlobal.getDDTable(depoAppFooter).getColumn().containsKey("sTranType")&&CawGlobal.getDDTable(depoAppFooter).getColumn().containsKey("sTranId")) {
					String v_depo = aiType.equals("cus")?"v_ar_depo":"v_ap_depo";
					if(sourceCliSql.length()>0)
						sourceCliSql.append(" union all ");
					
					sourceCliSql.append(" (select '"+ConvertLib.toString(name)+"' as module");
					sourceCliSql.append(" from "+ depoAppFooter + " a, " + module.getMainTable()+" b, "+v_depo+" c ");
					sourceCliSql.append(" where a.hId = b.id ");
					sourceCliSql.append(" and b.beId = "+beId);
					sourceCliSql.append(" and a.sTranType = c.sTranType ");
					sourceCliSql.append(" and a.sTranId = c.sTranId ");
					sourceCliSql.append(" and b.AIType != '' and !(b.AIType = c.AIType and b.AIId = c.AIId) ");
					sourceCliSql.append(" limit 1)");
					
				}
				String multiFlowTable = "";
				if(module.getParam().containsKey("acMultiFlowTable"))
					multiFlowTable = module.getParam().get("acMultiFlowTable");
				// A module flags multi-flow use as soon as any row of its flow table joins to a
				// main-table row for this beId.
				if(!StringLib.isEmpty(multiFlowTable)&&CawGlobal.getDDTable(multiFlowTable)!=null) {
					if(acMultiFlowSql.length()>0)
						acMultiFlowSql.append(" union all ");
					acMultiFlowSql.append(" (select '"+ConvertLib.toString(name)+"' as module");
					acMultiFlowSql.append(" from "+multiFlowTable + " a, " + module.getMainTable()+" b ");
					acMultiFlowSql.append(" where a.hId = b.id ");
					acMultiFlowSql.append(" and b.beId = "+beId);
					acMultiFlowSql.append(" limit 1)");
				}
				// The module named jl is also checked directly on maint for any row with a nonzero
				// multiFlowId.
				if(module.getName().equals("jl")){
					if(acMultiFlowSql.length()>0)
						acMultiFlowSql.append(" union all ");
					acMultiFlowSql.append(" (select '"+ConvertLib.toString(name)+"' as module");
					acMultiFlowSql.append(" from maint a ");
					acMultiFlowSql.append(" where a.multiFlowId != 0 ");
					acMultiFlowSql.append(" and a.beId = "+beId);
					acMultiFlowSql.append(" limit 1)");
				}
			}
		}
		// The flags below are written to row 1, which is the row added here.
		retTable.addRow();
		// A buffer left empty because no module qualified is still passed in, and the null and
		// size checks cover the outcome.
		SqlTable virDeptTable = CawDs.getResult(virDeptSql.toString());
		if(virDeptTable!=null&&virDeptTable.size()>0)
			retTable.setValue(1, "virDeptStatus", true);
		SqlTable sourceCliTable = CawDs.getResult(sourceCliSql.toString());
		if(sourceCliTable!=null&&sourceCliTable.size()>0)
			retTable.setValue(1, "sourceCliStatus", true);
		SqlTable batchNoTable = CawDs.getResult(batchNoSql.toString());
		if(batchNoTable!=null&&batchNoTable.size()>0)
			retTable.setValue(1, "batchNoStatus", true);
		SqlTable otherARAPTable = CawDs.getResult(otherARAPSql.toString());
		if(otherARAPTable!=null&&otherARAPTable.size()>0)
			retTable.setValue(1, "otherARAPStatus", true);
		SqlTable acMultiFlowTable = CawDs.getResult(acMultiFlowSql.toString());
		if(acMultiFlowTable!=null&&acMultiFlowTable.size()>0)
			retTable.setValue(1, "acMultiFlowStatus", true);
			
		return retTable;
	}

	@Override
	public SqlTable get_source_cli(long beId, String tranType, SqlTable footer, String refField, String sourceTypeField, String sourceIdField) {
		StringBuffer sql = new StringBuffer();
		// The footer iterator yields row numbers as Integer objects, and these are used to read
		// each footer value.
		for(Iterator IT = footer.iterator();IT.hasNext();) {
			int row = (Integer)IT.next();
			String sourceType = footer.getValueStr(row, sourceTypeField);
			long sourceId = footer.getLong(row, sourceIdField);
			// The source type is used directly as the module name, and footer rows whose type
			// names no known module are skipped.
			String sourceModuleName = sourceType;
			Module sourceModule = CawGlobal.getModule(sourceModuleName);
			if(sourceModule!=null) {
				String mainTableName = sourceModule.getMainTable();
				if(!sql.toString().isEmpty())
					sql.append(" union all ");
				DdTable ddt = CawGlobal.getDDTable(mainTableName);
				// The AIId column is preferred when the source main table has it; otherwise the
				// caller's refField is used. For example, a table without AIId but with refField
				// "cusId" selects a.cusId.
				String refField2 = ddt!=null&&ddt.getColumn().containsKey("AIId")?"AIId":refField;
				// The cast gives the sourceType column the same type in every branch of the union.
				sql.append(" select cast('"+sourceType+"' as char(100)) as sourceType, a.id as sourceId, a."+refField2+" as sourceCliId ");
				sql.append(" from "+mainTableName + " a ");
				sql.append(" where a.id = "+sourceId +" ");
			}
		}
		
		if(!sql.toString().isEmpty())
			return CawDs.getResult(sql.toString());
		// null is returned when no footer row names a known module, which includes an empty
		// footer.
		return null;
	}

}
