/*
 * Serves trade-module checks and lookups for a business entity. Each JAX-RS Response wrapper sits
 * over a method that builds SQL text, runs it through CawDs and returns SqlTable results. Most
 * checks build one query per module taken from the global module registry, the module cache or a
 * business-flow definition, and join them with union all so one round trip tells whether any
 * document exists. The wrappers serialise results with MacJSONUtil or CheckMsgLib, and some add a
 * totalRows header. SqlTable rows are numbered from 1, so every single-row status table is written
 * at row 1 after one addRow. The bean is stateless and has no fields, so its methods can be called
 * in any order.
 */
package com.zaldator.erp.trdg.ejb.eao.bean;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.bsflow.BsFlow;
import com.zaldator.erp.core.share.util.BsFlowCoreUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.interfaces.local.CommonLocal;
import com.zaldator.erp.trdg.share.interfaces.restful.CommonRestful;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.BuyXGetYUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

/*************************************************************************
 *					Trade General Common EJB (For Quick Reference)
 * Function List:
 * 		1. wsValidHeaderDate : Valid the new date is valid or not
 * 		2. wsGetLotnoInfo : Get the latest Lotno Cost Info
 * 		3. wsGetRefCode : Get the latest Reference Code
 * 		4. efe_check_sales_status : Check the editable status of Sales Modules
 * 		5. efe_check_purchase_status : Check the editable status of Purchase Modules
 * 		6. efe_check_pro_status : Check the editable status of MainPro
 * 		7. wsCheckLoad : Check Main Tran is loaded to Sales / Purchase / Stock 
 * 		8. wsProSoleLotno : Check Sole Lotno
 * 		9. efe_check_qtydeci_status : Check the editable status of CompPara qtydeci
 * 		10.efe_check_lotnolot_status : Check Lotno Lot Checking
 * 		11.wsLoadDisc : Load Footer Disc
 * 		12.wsLoadRem : Load Footer Remark
 * 		13.efe_check_be_status : Check the editable status of MainBe
 * 		14.get_source_cli : Get source cli id of multiTran footer ref. source type and source id
 */
@Stateless(name = "ce01_trdg/CommonEJB")
@Local({ CommonLocal.class, CommonRestful.class })
public class CommonEJB implements CommonLocal, CommonRestful {

	// Valid the new date is valid or not
	public Response wsValidHeaderDate(Long beId, Long tranId, String tranType, String date, JSONObject entityParam) {		
		// Returns null rather than an empty response when the parameter object is missing or has
		// no footer entry. The lot-number table is optional; when absent it stays null and the lot
		// check adds nothing.
		if(entityParam != null && entityParam.containsKey("footer")) {
			SqlTable footer = MacJSONUtil.jsonToObject(entityParam.getString("footer"), SqlTable.class);
			SqlTable lotnoTable = null;
			if(entityParam.containsKey("lotnoTable"))
				lotnoTable = MacJSONUtil.jsonToObject(entityParam.getString("lotnoTable"), SqlTable.class);
			List<SqlTable> results = validHeaderDate(beId, tranId, tranType, date, footer, lotnoTable);		
			return Response.ok(MacJSONUtil.objectToJson(results)).build();
		}
		return null;
	}
	
	// Returns two tables in a fixed order: index 0 lists source documents that conflict with the
	// new header date, and index 1 lists lots whose cost record conflicts. Callers read them by
	// position, so the order of the two adds below matters.
	public List<SqlTable> validHeaderDate(Long beId, Long tranId, String tranType, String tDate, SqlTable footer, SqlTable lotnoTable) {
		
		List<SqlTable> retList = new ArrayList<SqlTable>();
		SqlTable retTable1 = new SqlTable();
		retTable1.addField(new SqlTableField("tranType", String.class));
		retTable1.addField(new SqlTableField("tranCode", String.class));
		retTable1.addField(new SqlTableField("tDate", Date.class));
		retTable1.addField(new SqlTableField("sourceType", String.class));
		retTable1.addField(new SqlTableField("sourceId", Long.class));
		
		SqlTable retTable2 = new SqlTable();
		retTable2.addField(new SqlTableField("proId", Long.class));
		retTable2.addField(new SqlTableField("lotNoId", Long.class));
		retTable2.addField(new SqlTableField("proCode", String.class));
		retTable2.addField(new SqlTableField("lotno", String.class));
		retTable2.addField(new SqlTableField("tDate", Date.class));
		
		// Both checks only append rows, so an empty table means no conflict of that kind.
		chk_header_date_dependent(retTable1, tDate, footer);		
		check_header_date_lotno(beId, retTable2, tDate, lotnoTable);
		retList.add(retTable1);
		retList.add(retTable2);
		return retList;
	}
	
	// For each footer line, finds the source module from sourceType, reads that document's header
	// from the module's main table by sourceId, and records it when its dates conflict with the
	// new date.
	private void chk_header_date_dependent (SqlTable retTable, String tDate, SqlTable footer) {		
		
		if(footer != null && footer.size() > 0) {		
			// Footer rows run from 1 to size inclusive.
			for(int i = 1; i <= footer.size(); i++) {					
				Module srcModule = CawGlobal.getModule(footer.getValueStr(i, "sourceType"));
				// Lines whose sourceType names no registered module are skipped without a query.
				if (srcModule == null)
					continue;
				String tableName = srcModule.getMainTable();				
				String Sql = "select id, code, tDate, ce01Module from " + tableName + " where id = " + footer.getLong(i, "sourceId");			
				// Only the two quotation main tables also select and test expDate. The expDate
				// column is added to the result only inside this branch, so it exists only when a
				// quotation source is met.
				boolean chkExpDate = tableName.equals("mainvqu")||tableName.equals("mainqu");
				if (chkExpDate) {
					Sql = "select id, code, tDate, expDate, ce01Module from " + tableName + " where id = " + footer.getLong(i, "sourceId");
					retTable.addField(new SqlTableField("expDate", Date.class));
				}					
				SqlTable data = CawDs.getSqlResult(Sql);
				if(data != null && data.size() > 0) {							
					// A row is added when dateDiff from the source date to the new date is
					// negative. For a quotation, a row is also added when dateDiff from its expiry
					// date to the new date is positive. Each source document adds at most one row.
					if (DateLib.dateDiff(DateLib.parseDate(data.getValueStr(1, "tDate")), DateLib.parseDate(tDate), "day") < 0
							|| (chkExpDate && DateLib.dateDiff(DateLib.parseDate(data.getValueStr(1, "expDate")), DateLib.parseDate(tDate), "day") > 0)) {
						int rec = retTable.addRow();
						// tranType holds the translated display name of the module stored on the
						// source record in ce01Module, while the raw sourceType is kept in its own
						// column below.
						retTable.setValue(rec, "tranType", CawGlobal.getMess(CawGlobal.getModule(data.getValueStr(1, "ce01Module")).getMess()));
						retTable.setValue(rec, "tranCode", data.getValueStr(1, "code"));
						retTable.setValue(rec, "tDate", DateLib.parseDate(data.getValueStr(1, "tDate")));							
						if(chkExpDate)
							retTable.setValue(rec, "expDate", DateLib.parseDate(data.getValueStr(1, "expDate")));							
						retTable.setValue(rec, "sourceType", footer.getValueStr(i, "sourceType"));
						retTable.setValue(rec, "sourceId", footer.getValueStr(i, "sourceId"));
					}
				}					 
			}				
		}
	}
	
	// Checks each chosen lot against the new date, using the lotcost record that matches this
	// entity, product and lot id.
	private void check_header_date_lotno (Long beId, SqlTable retTable, String tDate, SqlTable lotnoTable) {		
		if(lotnoTable != null && lotnoTable.size() > 0) {
			for(int i = 1; i <= lotnoTable.size(); i++) {
				// Rows are skipped when their lot id equals the entity's default product lot id,
				// when the lot id is 0, or when newLotno is 1.
				if(!lotnoTable.getValueStr(i, "lotNoId").equals(TradeUtil.getdefaProLotno(beId)+"") 
						&& !lotnoTable.getValueStr(i, "lotNoId").equals("0") && !lotnoTable.getValueStr(i, "newLotno").equals("1")) {
					// The lot id goes into the query as a quoted Unicode string with single quotes
					// doubled. Entity and product ids are numeric and appended directly.
					String Sql = "select a.tDate as tranDate, b.code, a.lotno from lotcost a, pro b where a.proId = b.id and a.beId = " + beId + " and a.proId =" + lotnoTable.getLong(i, "proId") + " and a.id = N'" + lotnoTable.getValueStr(i, "lotNoId").replace("'", "''")+"'";
					SqlTable data = CawDs.getSqlResult(Sql);
					if(data != null && data.size() > 0) {			
						// Uses the same sign test as for source documents: a negative day
						// difference from the lot's transaction date to the new date records the
						// lot.
						if (DateLib.dateDiff(DateLib.parseDate(data.getValueStr(1, "tranDate")), DateLib.parseDate(tDate), "day") < 0) {
							int rec = retTable.addRow();
							retTable.setValue(rec, "proId", lotnoTable.getValue(i, "proId"));
							retTable.setValue(rec, "lotNoId", lotnoTable.getValue(i, "lotNoId"));
							retTable.setValue(rec, "proCode", data.getValue(1, "code"));
							retTable.setValue(rec, "lotno", data.getValue(1, "lotno"));
							retTable.setValue(rec, "tDate", DateLib.parseDate(data.getValueStr(1, "tranDate")));
						}
					}
				}				
			}
		}
	}
	
	/********* wsGetLotnoInfo *********/
	public Response wsGetLotnoInfo(String beId, String xml) {
		// totalRows is the number of rows the info_lotno procedure returned.
		SqlTable myTable = getLotnoList(beId, xml);
		ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(myTable);
		builder.header("totalRows", myTable.size());
		return builder.build();
	}
	
	@Override
	public SqlTable getLotnoList(String beId, String xml) {
		MacQuery query = new MacQuery();
		// Single quotes in the XML are doubled so it stays one SQL string literal. A non-null beId
		// must be numeric after trimming, or Long.parseLong throws NumberFormatException.
		String safeXml = xml == null ? null : xml.replace("'", "''");
		Long safeBeId = beId == null ? null : Long.parseLong(beId.trim());
		query.setQuery("CALL info_lotno(" + safeBeId + "," + CawContext.getUser().getUid() + ", '" + safeXml + "')");
		return CawDs.getSqlResult(query);
	}
	
	 // Get the latest Reference Code
    public Response wsGetRefCode(String type, String searchName, long beId, long refId, String proId, String sourceId, String sourceType, String sourceLot, String tDate, String curId) {
    	// Blank or missing numeric parameters become 0; non-numeric text throws
    	// NumberFormatException.
    	long myProId = StringLib.isEmpty(proId) ? 0L : Long.parseLong(proId);
    	long mySourceId = StringLib.isEmpty(sourceId) ? 0L : Long.parseLong(sourceId);
    	long myCurId = StringLib.isEmpty(curId) ? 0L : Long.parseLong(curId);

    	SqlTable result = getRefCode(type, searchName, beId, refId, myProId, mySourceId, sourceType, sourceLot, tDate, myCurId);

        // An empty result, as MacSqlTableLib judges it, is replaced by a new empty SqlTable before
        // the response is built.
        if(MacSqlTableLib.isEmptyTable(result))
            result = new SqlTable();
        ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(result);
        return builder.build();
    }

    // Builds a CALL to the sales or purchase reference-code procedure, then keeps only distinct
    // rows over the key fields chosen by searchName.
    public SqlTable getRefCode(String type, String searchName, long beId, long refId, long proId, long sourceId, String sourceType, String sourceLot, String tDate, long curId) {
    	StringBuffer sql = new StringBuffer();

    	// A blank date becomes 9999-12-31, and a null lot becomes an empty string, so every text
    	// argument has a value to quote.
    	tDate = StringLib.isEmpty(tDate) ? "9999-12-31" : tDate;
    	sourceLot = sourceLot == null ? "" : sourceLot;

    	String proc = "getrefcode_purchase";
    	// Any type other than "cus" selects the purchase procedure. A null type throws
    	// NullPointerException at equals.
    	if(type.equals("cus"))
    		proc = "getrefcode_sales";
    	// Arguments go in this order: beId, uid, refId, proId, sourceId, sourceType, sourceLot,
    	// tDate, curId. The three text arguments are quoted with single quotes doubled, and a null
    	// sourceType becomes the text null through String.valueOf.
    	sql.append("CALL ").append(proc).append("(")
    		.append(beId).append(", ")
    		.append(CawContext.getUser().getUid()).append(", ")
    		.append(refId).append(", ")
    		.append(proId).append(", ")
    		.append(sourceId).append(", '")
    		.append(String.valueOf(sourceType).replace("'", "''")).append("', '")
    		.append(sourceLot.replace("'", "''")).append("', '")
    		.append(tDate.replace("'", "''")).append("', ")
    		.append(curId)
    		.append(")");

    	SqlTable table = CawDs.getSqlResult(sql.toString());
    	// Empty results are returned as they are, skipping the distinct step.
    	if(MacSqlTableLib.isEmptyTable(table))
    		return table;

        String[] fields = null;
        // The names ending in 1 leave proId out of the key, giving one row per reference code and
        // client. For example, rows (A, 5, 9) and (A, 6, 9) collapse to one under venRefCode1 but
        // stay two under venRefCode.
        if (searchName.equals("venRefCode")) {
            fields = new String[] { "refCode", "proId", "venId" };
        } else if (searchName.equals("venRefCode1")) {
            fields = new String[] { "refCode", "venId" };
        } else if (searchName.equals("cusRefCode")) {
            fields = new String[] { "refCode", "proId", "cusId" };
        } else if (searchName.equals("cusRefCode1")) {
            fields = new String[] { "refCode", "cusId" };
        }
        table = MacSqlTableLib.selectDistinctTable(table, fields, true);

        return table;
    }
    
    // Check the editable status of Sales Modules
	public Response efe_check_sales_status(long beId) {
		// totalRows carries the number of sales document ids found for the entity; zero means none
		// exist.
		SqlTable beFile = check_sales_status(beId);
		ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(beFile);
		builder.header("totalRows", beFile.size());
		return builder.build();
	}
	
	// Check the editable status of Purchase Modules
	public Response efe_check_purchase_status(long beId) {
		// totalRows carries the number of purchase document ids found for the entity; zero means
		// none exist.
		SqlTable beFile = check_purchase_status(beId);
		ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(beFile);
		builder.header("totalRows", beFile.size());
		return builder.build();
	}

	 // Check the editable status of MainPro
	public Response efe_check_pro_status(long proId) {
		// Returns the product flags as JSON, including the used column when a product row exists.
		SqlTable results = check_pro_status(proId);		
		return Response.ok(MacJSONUtil.objectToJson(results)).build();
	}
	
	// Check the editable status of BuyXGetY
	public Response efe_check_bgxy_status(long beId) {
		// The result has one row with bgxyStatus true when any buy-X-get-Y transaction module has
		// a document for the entity, and no rows otherwise.
		SqlTable retTable = new SqlTable();
		retTable.addField(new SqlTableField("bgxyStatus", Boolean.class));
		StringBuffer sql = new StringBuffer();
		
		for(Object name:BuyXGetYUtil.getBgxyTran()) {
			Module module = CawGlobal.getModule(ConvertLib.toString(name));
			// Modules that are not registered, not entity-based, or have no main table in the data
			// dictionary are left out of the union.
			if(module != null && module.isUseBe() && CawGlobal.getDDTable(module.getMainTable()) != null){
				if (sql.length() > 0) {
					sql.append(" union all ");
				}
				// select distinct gives at most one row per module, holding only the module name.
				sql.append("select distinct '" + module.getName() + "'  as module from " + module.getMainTable() + " where beId = " + beId);
			}
		}
		
		List<SqlTable> results = CawDs.getSqlResults(sql.toString());
		
		if (results!=null){
			// Only the first result set is read, because the union comes back as a single set.
			SqlTable moduleTable = results.get(0);
				
			if (moduleTable!= null && moduleTable.size() > 0) {
				retTable.addRow();
				retTable.setValue(1, "bgxyStatus", true);
			}
		}
		return Response.ok(MacJSONUtil.objectToJson(retTable)).build();
	}
	
	public SqlTable check_sales_status(long beId) {
		StringBuffer sql = new StringBuffer();
		
		// Each sales module's main table contributes its document ids for the entity, tagged with
		// the module name. Rows with id 0 are excluded.
		for(Module module:TradeUtil.getSalesModule(beId).values()) {
			if(sql.length()!=0) {
				sql.append("union all\n");
			}
			sql.append("select id, '").append(module.getName()).append("' as module from ").append(module.getMainTable()).append(" a where id != 0 and beId = ").append(beId).append("\n");
		}
		return CawDs.getSqlResult(sql.toString());
	}

	public SqlTable check_purchase_status(long beId) {
		StringBuffer sql = new StringBuffer();
		
		// Builds the same union as the sales check, but over the purchase modules that TradeUtil
		// returns.
		for(Module module:TradeUtil.getPurchaseModule(beId).values()) {
			if(sql.length()!=0) {
				sql.append("union all\n");
			}
			sql.append("select id, '").append(module.getName()).append("' as module from ").append(module.getMainTable()).append(" a where id != 0 and beId = ").append(beId).append("\n");
		}
		return CawDs.getSqlResult(sql.toString());
	}
	
	// Reads the product's flags from proco by hId. When a row is found, adds a used column that is
	// set to 1 if the product appears in any stock-configured footer table.
	@Override
	public SqlTable check_pro_status(long proId) {
		
		StringBuilder sb = new StringBuilder();
		sb.append(" select p.inventoryItem, p.attrib, p.useLotno, p.autoAssign, p.soleLotno");
		sb.append(" from proco as p");
		sb.append(" where p.hId =" + proId);
		SqlTable retTable = CawDs.getResult(sb.toString());
		if (retTable != null && retTable.size() > 0) {
			// used is declared Double but is set with an int 1. It stays unset when no footer
			// references the product.
			retTable.addField(new SqlTableField("used", Double.class));
			sb = new StringBuilder();
			// stockconf pairs each footer table with the column that holds the product id;
			// grouping removes duplicate pairs.
			sb.append(" select footerTableName, proFieldName ");
			sb.append(" from stockconf");
			sb.append(" group by footerTableName, proFieldName");
			SqlTable chkTable = CawDs.getResult(sb.toString());
			if  (chkTable != null && chkTable.size() > 0) {
				// SqlTable is iterable over its row numbers.
				for(int rec : chkTable) {
					String proFieldName = chkTable.getValueStr(rec, "proFieldName");
					String footerTableName = chkTable.getValueStr(rec, "footerTableName");
					DdTable table = CawGlobal.getDDTable(footerTableName); 
					// Pairs whose table or column is missing from the data dictionary are skipped,
					// so no query is built for them.
					if (table != null && table.getColumn().containsKey(proFieldName)) {
						sb = new StringBuilder();
						sb.append(" select " + proFieldName);
						sb.append(" from " + footerTableName);
						sb.append(" where " + proFieldName + " =" + proId);
						// limit 1 makes each probe stop at the first matching line.
						sb.append(" limit 1");
						SqlTable usedTable = CawDs.getResult(sb.toString());
						if (usedTable != null && usedTable.size() > 0) {
							// The first footer table that references the product ends the scan,
							// and later tables are not queried.
							retTable.setValue(1, "used", 1);
							return retTable;
						}
					}
				}
			}
		}		
		return retTable;
	}
	
	// Check Main Tran is loaded to Sales / Purchase / Stock 
	public Response wsCheckLoad(Long beId, Long tranId, String tranType) {
		// chkload returns null when no flow or no linked footer applies; the header then reports
		// 0.
		SqlTable checkLoad = chkload(beId, tranId, tranType);
		ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(checkLoad);
		if(checkLoad != null)
			builder.header("totalRows", checkLoad.size());
		else
			builder.header("totalRows", 0);
		return builder.build();
	}
	
	public SqlTable chkload(Long beId, Long tranId, String chkModule) {				
		// Looks up the business flow of the checked module. Over every module that refers to it,
		// sums the footer lines that point back at tranId.
		BsFlow flow = BsFlowCoreUtil.getBsFlow(chkModule);
		if (flow != null) {
			StringBuilder sb = new StringBuilder();
			for(String moduleName : flow.getRefModuleList().keySet()) {			
				Module module = CawGlobal.getModule(moduleName);
				// A referring module counts only if it is registered, declares a mainFooter
				// parameter, and is not excluded from load checks for this pair of modules.
				if (module != null && module.getParam().containsKey("mainFooter") && !BsFlowUtil.isSkipCheckLoad(moduleName, chkModule)) {
					DdTable dTable = CawGlobal.getDDTable(module.getParam().get("mainFooter"));
					// The footer must have both sourceType and sourceId columns, because the count
					// filters on them.
					if (dTable != null && dTable.getColumn().containsKey("sourceType") && dTable.getColumn().containsKey("sourceId")) {
						if (!sb.toString().isEmpty()) {
							sb.append(" union all ");
						}
						sb.append("select count(1) as cnt from " + module.getParam().get("mainFooter"));
						// The source type list from BsFlowUtil goes into the in clause as it is,
						// so it must already be in SQL list form.
						sb.append(" where sourceType in (" + BsFlowUtil.getBsFlowSourceType(moduleName, chkModule)+ ")");
						sb.append(" and sourceId = " + tranId);
					}
				}
			}
			if (!sb.toString().isEmpty()) {
				// The counts from each footer are summed into one row. For example, footers with 3
				// and 0 matching lines give cnt 3, and any non-zero cnt means some document was
				// loaded from tranId.
				String SQL = "select sum(cnt) as cnt from (" + sb.toString() + ") as a;";				
				return CawDs.getSqlResult(new MacQuery(SQL));
			}
		}
		return null;
	}
	
	// Check Sole Lotno
	public Response wsProSoleLotno(Long beId, Long proId, String tranCode, String lotno) {
		// The third argument is 1 when sole-lot checking is on for the entity, else 0. tranCode
		// and lotno have quotes doubled; a null value for either throws NullPointerException at
		// replace.
		StringBuffer sql = new StringBuffer();
		sql.append("call sole_lotno (" + beId + ",'" + tranCode.replace("'", "''") + "'," + (TradeUtil.checkSoleLotno(beId)?1:0) + "," + proId + ",'" + lotno.replace("'", "''") + "');");
		// Every result set from the procedure is returned, in order, as a JSON list.
		List<SqlTable> chkList = CawDs.getSqlResults(sql.toString());
		return Response.ok(MacJSONUtil.objectToJson(chkList)).build();
	}
	
	// Check the editable status of CompPara qtydeci
	public Response efe_check_qtydeci_status(long beId) {
		SqlTable beFile = check_qtydeci_status(beId);
		return Response.ok(MacJSONUtil.objectToJson(beFile)).build();
	}
	
	// Builds one row of flags that show which kinds of documents or stock exist for the entity.
	@Override
	public SqlTable check_qtydeci_status(long beId) {
		SqlTable retTable = new SqlTable();
		retTable.addField(new SqlTableField("phyStockStatus", Boolean.class));
		retTable.addField(new SqlTableField("salesStatus", Boolean.class));
		retTable.addField(new SqlTableField("purchaseStatus", Boolean.class));
		retTable.addField(new SqlTableField("stockStatus", Boolean.class));
		retTable.addField(new SqlTableField("frozenStatus", Boolean.class));
		retTable.addField(new SqlTableField("dualUnitStatus", Boolean.class));
		
		StringBuffer sql = new StringBuffer();
		// Every module in the module cache is considered. Only entity-based modules with a
		// tradeType parameter and a main table in the data dictionary are queried.
		List<?> moduleList = CawCache.getCache("moduleCache").getKeys();
		for (Object name : moduleList) {			
			Module module = CawGlobal.getModule(ConvertLib.toString(name));
			if (module != null && module.isUseBe() && module.getParam().containsKey("tradeType") && CawGlobal.getDDTable(module.getMainTable()) != null) {
				// The editor checks run in the order sales, purchase, stock, so a module that
				// qualifies for more than one takes the first match.
				String tradeType = ConvertLib.toString(module.getParam().get("tradeType"));
				// tradeType is default, override by editor
				if (TradeUtil.isSalesEditor(module.getName(), beId)) {
					tradeType = "sales";
				} else if (TradeUtil.isPurchaseEditor(module.getName(), beId)) {
					tradeType = "purchase";
				} else if (TradeUtil.isStockEditor(module.getName(), beId)) {
					tradeType = "stock";
				}
				if (sql.length() > 0) {
					sql.append(" union all ");
				}
				// Each module adds at most one row, holding its name and effective trade type,
				// when it has documents for the entity.
				sql.append("select distinct '" + module.getName() + "'  as module,'" + tradeType + "' as tradeType from " + module.getMainTable() + " where beId = " + beId);
			}
		}
		// Three statements are sent in one batch and come back as three result sets in this order:
		// module usage, allstock, gpallstock. The indexes read below depend on this order.
		sql.append(";");
		sql.append("select 1 as ctn from allstock where beId = " + beId + " limit 1");
		sql.append(";");
		sql.append("select 1 as ctn from gpallstock where beId = " + beId + " limit 1");
		List<SqlTable> results = CawDs.getSqlResults(sql.toString());
		if (results != null) {
			retTable.addRow();
			// to check the qtydeci are used by sales/purchase/stock
			SqlTable moduleTable = results.get(0);
			if (moduleTable != null && moduleTable.size() > 0) {
				// Only distinct trade types matter. Each one sets the flag named after the type
				// plus Status when that field exists, so sales sets salesStatus and a type with no
				// matching field is ignored.
				SqlTable chkTable = MacSqlTableLib.selectDistinctTable(moduleTable, "tradeType");
				for(int rec = 1; rec <= chkTable.size(); rec++) {
					String tradeType = chkTable.getValueStr(rec, "tradeType");
					if (retTable.isFieldExist(tradeType + "Status")) {
						retTable.setValue(1, tradeType + "Status", true);
					}
				}
			}
			
			// to check the qtydeci are used by Stock/Frozen Stock
			SqlTable stock = results.get(1);
			// One row with ctn greater than 0 is enough to set the flag; limit 1 stops each probe
			// at the first stock row.
			if (stock != null && stock.size() > 0 && stock.getValueNum(1, "ctn") > 0) {
				retTable.setValue(1, "phyStockStatus", true);
			}	
			SqlTable gpstock = results.get(2);
			if (gpstock != null && gpstock.size() > 0 && gpstock.getValueNum(1, "ctn") > 0){
				retTable.setValue(1, "frozenStatus", true);
			}	
			
		} 
		// The dual-unit probe is a separate query, run only when dual units are enabled for the
		// entity. It looks for any stock row with a non-zero dualQty.
		if (TradeUtil.isDualUnitEnabled(beId)) {
			String dualSql = "select 1 as ctn from allstock where dualQty != 0 and beId = " + beId + " limit 1";
			SqlTable chkTable = CawDs.getResult(dualSql);
			if (chkTable != null && chkTable.size() > 0 && chkTable.getValueNum(1, "ctn") > 0){
				retTable.setValue(1, "dualUnitStatus", true);
			}	
		}
		return retTable;
	}

	// Check Lotno Lot Checking
	public Response efe_check_lotnolot_status(long beId) {
		SqlTable lotnoSole = check_lotnolot_status(beId);
		return Response.ok(MacJSONUtil.objectToJson(lotnoSole)).build();
	}
	
	// Lists product and lot pairs of lot type 0 that occur more than once for the entity. An empty
	// table means each such lot number is unique per product.
	@Override
	public SqlTable check_lotnolot_status(long beId) {
		StringBuffer sql = new StringBuffer();
		sql.append("select proId, lotno from lotcost where beId = " + beId + " and lotnoType = 0 group by proId, lotno having count(1) > 1");
		List<SqlTable> results = CawDs.getSqlResults(sql.toString());
		// null is passed on when the data source returns no result list.
		if (results!=null){
			return results.get(0);
		} else {
			return null;
		}
	}
	
	// Load Footer Disc
	public Response wsLoadDisc(String tableName, String tranIds) {
		// Ids are normalised to a comma list of longs before they go into the in clause.
		tranIds = toIdList(tranIds);
		String sql = null;
		// The generic query reads the discount table's own rows for the given headers, joined to
		// chacc for account code and description. It is built only for tables known to the data
		// dictionary.
		if (CawGlobal.getDDTable(tableName) != null) {
			sql = "select a.id as discId, a.accId as id, a.accDesc, a.c_d, a.discRate, a.amt, b.code, b.desc from " + tableName + " a, chacc b where a.accId = b.id and a.hId in (" + tranIds + ")"; 
		}
		// The three special tables replace the generic query whether or not they are in the data
		// dictionary. They fetch the discounts of the orders referenced by the lines of the given
		// documents, leaving out lines whose order id is 0.
		if (tableName.equals("asidisc")) {
			sql = "select a.id as discId, a.accId as id, a.accDesc, a.c_d, a.discRate, a.amt, b.code, b.desc from "
					+ " podisc a, chacc b where a.accId = b.id and a.hId in (select c.poId from asit c where c.hId in(" + tranIds + ") and c.poId > 0)";  
		} else if (tableName.equals("asodisc")) {
			sql = "select a.id as discId, a.accId as id, a.accDesc, a.c_d, a.discRate, a.amt, b.code, b.desc from "
					+ " sodisc a, chacc b where a.accId = b.id and a.hId in (select c.soId from asot c where c.hId in(" + tranIds + ") and c.soId > 0)";  
		} else if (tableName.equals("qcdisc")) {
			sql = "select a.id as discId, a.accId as id, a.accDesc, a.c_d, a.discRate, a.amt, b.code, b.desc from "
					+ " sodisc a, chacc b where a.accId = b.id and a.hId in (select c.soId from qct c where c.hId in(" + tranIds + ") and c.soId > 0)";
			// For qcdisc, sales-order and purchase-order discounts come back together in one
			// union, with identical column lists on both sides.
			sql += " union all ";
			sql += "select a.id as discId, a.accId as id, a.accDesc, a.c_d, a.discRate, a.amt, b.code, b.desc from "
					+ " podisc a, chacc b where a.accId = b.id and a.hId in (select c.poId from qct c where c.hId in(" + tranIds + ") and c.poId > 0)";	
		}
		// An unknown table leaves sql null, and the response then carries the JSON of a null
		// table.
		List<SqlTable> results = sql == null ? null : CawDs.getSqlResults(sql);
		SqlTable disc = null;
		if (results != null) {
			disc = results.get(0);
		}
		return Response.ok(MacJSONUtil.objectToJson(disc)).build();
	}
	
	// Load Footer Remark
	public Response wsLoadRem(String mainTable, String remTable, String tranIds) {
		tranIds = toIdList(tranIds);
		String sql = null;
		// Both tables must be in the data dictionary. The generic query tags each remark row with
		// its document's code as serialNo.
		if (CawGlobal.getDDTable(mainTable) != null && CawGlobal.getDDTable(remTable) != null) {
			sql = "select a.code as serialNo, b.* from " + mainTable  + " a, " + remTable + " b where a.id = b.hId and a.id in (" + tranIds + ")"; 
			// These five main tables use a stored procedure instead, whose two- or three-set
			// results are handled below.
			if(MacUtil.isIn(mainTable, "mainan", "mainpret", "mainasi", "mainaso", "mainqc")) {
				sql = "call trdg_load_remarks('" + mainTable + "', '" + remTable + "', '" + tranIds + "')";
			}
		}
		// With a single result set, the first table is returned as it is.
		List<SqlTable> results = sql == null ? null : CawDs.getSqlResults(sql);
		SqlTable rem = null;
		if(results != null) {
			rem = results.get(0);
			if(results.size() == 2) { // two results: append the source remarks
				SqlTable remSource = results.get(1);
				if(rem != null && remSource != null)
					SqlTableLib.append(rem, remSource);
			} else if(results.size()==3) { // three results: a non-empty second table replaces the first, then append the source remarks
				SqlTable rem2 = results.get(1);
				SqlTable remSource = results.get(2);
				if(rem2 != null && rem2.size() > 0) {
					rem = rem2;
				}
				if(rem != null && remSource != null)
					SqlTableLib.append(rem, remSource);
			}
		}
		return Response.ok(MacJSONUtil.objectToJson(rem)).build();
	}
	
	// Turns a comma-separated id list into a clean list of longs: blanks are skipped, and
	// non-numeric entries throw NumberFormatException. For example, " 12, ,7" gives "12,7"; an
	// all-blank input gives an empty string, and null gives null.
	private String toIdList(String ids) {
		if (ids == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (String id : ids.split(",")) {
			if (id.trim().isEmpty())
				continue;
			if (sb.length() > 0)
				sb.append(",");
			sb.append(Long.parseLong(id.trim()));
		}
		return sb.toString();
	}
	
	// efe_check_be_status : Check the editable status of MainBe
	public Response efe_check_be_status(long beId) {
		// totalRows is always 1 here, because check_be_status adds its single flag row in every
		// case.
		SqlTable beFile = check_be_status(beId);
		ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(beFile);
		builder.header("totalRows", beFile.size());
		return builder.build();
	}
	
	// Computes six flags for the entity, each true when its probe query finds at least one row.
	// The per-module probes are joined by union, and each part is limited to one row.
	public SqlTable check_be_status(Long beId) {
		
		SqlTable retTable = new SqlTable();
		retTable.addField(new SqlTableField("virDeptStatus", Boolean.class));
		retTable.addField(new SqlTableField("sourceCliStatus", Boolean.class));
		retTable.addField(new SqlTableField("multiFlowStatus", Boolean.class));
		retTable.addField(new SqlTableField("instantCostStatus", Boolean.class));
		retTable.addField(new SqlTableField("qcStatus", Boolean.class));
		retTable.addField(new SqlTableField("papdStatus", Boolean.class));
		
		StringBuffer virDeptSql = new StringBuffer();
		StringBuffer sourceCliSql = new StringBuffer();
		StringBuffer multiFlowSql = new StringBuffer();
		StringBuffer instantCostSql = new StringBuffer();
		StringBuffer qcSql = new StringBuffer();
		StringBuffer papdSql = new StringBuffer();
		
		List<?> moduleList = CawCache.getCache("moduleCache").getKeys();
		for (Object name : moduleList) {			
			Module module = CawGlobal.getModule(ConvertLib.toString(name));
			// Only entity-based modules with a tradeType parameter are examined.
			if (module != null && module.isUseBe() && module.getParam().containsKey("tradeType")) {
							
				if ( CawGlobal.getDDTable(module.getMainTable()) != null) {
					DdTable mainTable = CawGlobal.getDDTable(module.getMainTable());
					// virDeptStatus becomes true when any document exists in a module whose main
					// table has a virDeptId column.
					if (mainTable.getColumn().containsKey("virDeptId")) {
						if (virDeptSql.length() > 0) {
							virDeptSql.append(" union all ");
						}
						virDeptSql.append(" (select '" + ConvertLib.toString(name) + "' as module");
						virDeptSql.append(" from " + module.getMainTable());
						virDeptSql.append(" where beId = " + beId);
						virDeptSql.append(" limit 1)");
					}
					
					String mainFooter = "";
					if (module.getParam().containsKey("mainFooter")){
						mainFooter = module.getParam().get("mainFooter");
					}
					// The client column is cusId when present, otherwise venId. With neither, the
					// module is left out of the source-client probe.
					String cliId = mainTable.getColumn().containsKey("cusId") ? "cusId" : (mainTable.getColumn().containsKey("venId")) ? "venId" : "";
					if (!StringLib.isEmpty(mainFooter) && CawGlobal.getDDTable(mainFooter) != null && !StringLib.isEmpty(cliId) && CawGlobal.getDDTable(mainFooter).getColumn().containsKey("sourceCliId")) {
						if (sourceCliSql.length() > 0) {
							sourceCliSql.append(" union all ");
						}
						sourceCliSql.append(" (select '" + ConvertLib.toString(name) + "' as module");
						sourceCliSql.append(" from " + mainFooter + " a, " + module.getMainTable() + " b ");
						// sourceCliStatus becomes true when a footer line has a non-zero
						// sourceCliId that differs from its header's client, for example
						// sourceCliId 8 on a line under a header with cusId 5.
						sourceCliSql.append(" where a.sourceCliId != 0 ");
						sourceCliSql.append(" and a.beId = " + beId);
						sourceCliSql.append(" and a.hId = b.id ");
						sourceCliSql.append(" and a.sourceCliId != b." + cliId);
						sourceCliSql.append( " limit 1)");
					}
					
				} 
				
				// The multi-flow and process-footer probes only need their own extra table to be
				// in the data dictionary, not the module's main table.
				String multiFlowTable = "";
				if (module.getParam().containsKey("multiFlowTable")){
					multiFlowTable = module.getParam().get("multiFlowTable");
				}
				if (!StringLib.isEmpty(multiFlowTable) && CawGlobal.getDDTable(multiFlowTable) != null) {
					if (multiFlowSql.length() > 0) {
						multiFlowSql.append(" union all ");
					}
					multiFlowSql.append(" (select '" + ConvertLib.toString(name) + "' as module");
					multiFlowSql.append(" from " + multiFlowTable + " a, " + module.getMainTable() + " b ");
					multiFlowSql.append(" where a.hId = b.id ");
					multiFlowSql.append(" and b.beId = " + beId );
					multiFlowSql.append( " limit 1)");
					
				}
				
				// Only modules flagged oemModule that have a known processFooter table feed
				// instantCostStatus.
				if (ConvertLib.toBoolean(module.getParam().get("oemModule"))) {
					String processFooter = "";
					if (module.getParam().containsKey("processFooter")){
						processFooter = module.getParam().get("processFooter");
					}
					if (!StringLib.isEmpty(processFooter) && CawGlobal.getDDTable(processFooter) != null) {
						if (instantCostSql.length() > 0) {
							instantCostSql.append(" union all ");
						}
						instantCostSql.append(" (select '" + ConvertLib.toString(name) + "' as module");
						instantCostSql.append(" from " + processFooter + " a, " + module.getMainTable() + " b ");
						instantCostSql.append(" where a.hId = b.id ");
						instantCostSql.append(" and b.beId = " + beId );
						instantCostSql.append( " limit 1)");
					}
				}
				
			}
		}
		
		// The quality-check and papd probes use fixed tables rather than the module list. For
		// example, qcStatus becomes true when any line table has a qcRequired line for the entity.
		qcSql.append("(select ce01Module from mainexstk where id > 0 and beId = " + beId + " limit 1)");
		qcSql.append(" union all (select ce01Module from sot where id > 0 and qcRequired = 1 and beId = " + beId + " limit 1)");
		qcSql.append(" union all (select ce01Module from pot where id > 0 and qcRequired = 1 and beId = " + beId + " limit 1)");
		qcSql.append(" union all (select ce01Module from asot where id > 0 and qcRequired = 1 and beId = " + beId + " limit 1)");
		qcSql.append(" union all (select ce01Module from asit where id > 0 and qcRequired = 1 and beId = " + beId + " limit 1)");
		
		papdSql.append("(select ce01Module from mainasb where id > 0 and beId = " + beId + " limit 1)");
		papdSql.append(" union all (select ce01Module from maindsb where id > 0 and beId = " + beId + " limit 1)");
		// The single flag row is added before the probes so that setValue on row 1 succeeds. Flags
		// that are not set keep the table's default rather than being set to false.
		retTable.addRow();
		SqlTable virDeptTable = CawDs.getResult(virDeptSql.toString());
		if (virDeptTable != null && virDeptTable.size() > 0) {
			retTable.setValue(1, "virDeptStatus", true);
		}
		SqlTable sourceCliTable = CawDs.getResult(sourceCliSql.toString());
		if (sourceCliTable != null && sourceCliTable.size() > 0) {
			retTable.setValue(1, "sourceCliStatus", true);
		}
		SqlTable multiFlowTable = CawDs.getResult(multiFlowSql.toString());
		if (multiFlowTable != null && multiFlowTable.size() > 0)
		retTable.setValue(1, "multiFlowStatus", true);

		SqlTable instantCostTable = CawDs.getResult(instantCostSql.toString());
		if (instantCostTable != null && instantCostTable.size() > 0)
		retTable.setValue(1, "instantCostStatus", true);

		SqlTable qcTable = CawDs.getResult(qcSql.toString());
		if (qcTable != null && qcTable.size() > 0)
		retTable.setValue(1, "qcStatus", true);

		SqlTable papdTable = CawDs.getResult(papdSql.toString());
		if (papdTable != null && papdTable.size() > 0)
		retTable.setValue(1, "papdStatus", true);

		return retTable;
	}

	// For each footer line whose source type is not the flow's skip module, returns the source
	// document id and its client reference as sourceCliId. Returns null when no line qualifies.
	@Override
	public SqlTable get_source_cli(long beId, String tranType, SqlTable footer, String refField) {
		
		String refFieldName = refField;
		StringBuffer sql = new StringBuffer();
		BsFlow flow = BsFlowUtil.getBsFlow(tranType);
		// SqlTable iterates over its row numbers.
		for(int i :footer) {
			String sourceType = footer.getValueStr(i, "sourceType");
			long sourceId = footer.getLong(i, "sourceId");

			// A tranType with no business flow yields no rows at all, since every line is then
			// skipped.
			if (flow != null && !flow.getSkipModule().equals(sourceType)) {
				String sourceModuleName = BsFlowUtil.getBsFlowModule(tranType, sourceType);
				Module sourceModule = CawGlobal.getModule(sourceModuleName);
				if (sourceModule == null)
					continue;
				String mainTableName = sourceModule.getMainTable();
				// Without an explicit refField, the column is picked per source table: cusId
				// first, then venId, then asnRefId. Tables with none of these are skipped.
				if (StringLib.isEmpty(refField)) {
					DdTable ddt = CawGlobal.getDDTable(mainTableName); 
					refFieldName = "";
					if(ddt.getColumn().containsKey("cusId")) {
						refFieldName = "cusId";
					} else if (ddt.getColumn().containsKey("venId")) {
						refFieldName = "venId";
					} else if (ddt.getColumn().containsKey("asnRefId")) {
						refFieldName = "asnRefId";
					}
				}
				if (StringLib.isEmpty(refFieldName)) {
					continue;
				}
				if (!sql.toString().isEmpty()){
					sql.append(" union all ");
				}
				// The source type literal is cast to char(100) so every part of the union returns
				// the same column type.
				sql.append(" select cast('" + sourceType + "' as char(100)) as sourceType, a.id as sourceId, a." + refFieldName + " as sourceCliId ");
				sql.append(" from " + mainTableName + " a ");
				sql.append(" where a.id = " + sourceId + " ");
			} 
		}
		if (!sql.toString().isEmpty()) {
			return CawDs.getResult(sql.toString());
		}
		return null;
	}

    // cond is appended after where 1 = 1, so it must be empty or begin with a connective such as
    // and. The result lists each header id once.
    public SqlTable get_source_out_sql_ids(long beId, String tableName, String cond) {
        return CawDs.getSqlResult(" select distinct hId from "+ tableName +" where 1 = 1 "+cond);
    }
}
