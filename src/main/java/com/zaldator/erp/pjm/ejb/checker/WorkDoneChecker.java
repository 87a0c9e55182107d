/*
 * Runs entity checks on project work-done records, each called by the check framework at the stage
 * and position set by its annotation. Before save, adjustData (order 2) trims and fills the entity
 * in place, and checkReadOnlyFields (order 999) then rejects duplicated dates and edits to lines
 * already covered by generated vouchers. During saving, saving1 asks the database whether another
 * work-done record conflicts, and during deleting, deleting1 clears the main project's link to the
 * record. In every check, the module name picks the PjmStaticVar.WorkDone entry that supplies
 * table names, the tree type and the module prefix, and a null return lets the action go on.
 */
package com.zaldator.erp.pjm.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.sort.SortField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.pjm.share.PjmStaticVar;
import com.zaldator.erp.pjm.share.data.ItemDto;
import com.zaldator.erp.pjm.share.interfaces.local.PjmBaseLocal;
import com.zaldator.erp.pjm.share.interfaces.local.WorkDoneLocal;
import com.zaldator.erp.pjm.share.lib.PjmEJBLib;
import com.zaldator.erp.sho.share.DateUtil;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.SqlTableUtil;
import com.zaldator.erp.sho.share.StrUtil;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Holds no fields, so every check reads only its parameters, the connection it is given, and the
 * beans it looks up itself.
 */
public class WorkDoneChecker {
	
	/**
	 * Builds one statement that sets iRev up by one and zeroes the mainpj column named from the
	 * module prefix plus "Id" wherever it holds the deleted id, e.g. prefix P gives "update mainpj
	 * set iRev = iRev + 1, PId = 0 where PId = ?".
	 */
	@EntityCheck(range = CheckRange.DELETEING, type = CheckType.DELETE, checkOrder = 50)
	public CheckMsg deleting1(SeDeleteParam param, Connection conn) {
		CheckMsg msg = null;
		
		String moduleName = param.getModule();
		PjmStaticVar.WorkDone type = PjmStaticVar.WorkDone.getWorkDone(moduleName);
		List<String> deleteSql = new ArrayList<>();
		long tranId = param.getEntityId();
		deleteSql.add (
		StrUtil.genSqlStrObjects(
				new StringBuilder()
					.append("update mainpj set iRev = iRev + 1, ")
					.append(type.getModuleName()).append("Id = ").append("0")
					.append(" where ").append(type.getModuleName())
					.append("Id = ").append("?").toString(),
				tranId));
		
		// Any exception from the update is caught here, so the delete gets a FAILED_SAVE message
		// back and the cause goes only to the log.
		try {
			MacCheckerUtil.runSqlList(conn, deleteSql);
			
		} catch (Exception e) {
			msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE);
			msg.setInfo_desc(CawGlobal.getMess(CawError.FAILED_SAVE.getMess()));
			CawLog.error(new StringBuilder("update mainpj status fail")
					.append(e.getMessage()).toString());
		}
		
		return msg;
	}
	
	/**
	 * Passes the project id, this record's id and the module to the upwdInfo procedure; the record
	 * is refused with existedAnotherWorkDone when the procedure reports a positive id.
	 */
	@EntityCheck(type = CheckType.SAVE, range = CheckRange.SAVING, actionBreaker = true, checkOrder = 50)
	public CheckMsg saving1(SeSaveParam param, Connection conn) {
		final String sql = "call upwdInfo(?, ?, ?);";
		
		SqlEntity entity = param.getSqlEntity();
        SqlTable main = entity.getMainData();
        
        String module = param.getModule();
        List<SqlTable> result = MacCheckerUtil.getSqlResults(conn,
        		StrUtil.genSqlStrObjects(sql,
        				main.getLong(1, "pjId"), main.getLong(1, "id"), module));
        
        // Only row 1 of the first result table is read; an empty result or an id of zero or less
        // lets the save go on.
        if(SHOUtil.hasData(result)) 
			if (result.get(0).getLong(1, "id") > 0) {
				return SHOUtil.createSimpleErrorChkMsg("ce01_pjm.existedAnotherWorkDone");
			}
        

		return null;
	}
	
	@EntityCheck(range = CheckRange.BEFORE, type =CheckType.SAVE, checkOrder = 999, actionBreaker = true)
	public CheckMsg checkReadOnlyFields(SeSaveParam param) {
		WorkDoneLocal wdejb = PjmEJBLib.getWorkDoneEJB();
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainData = entity.getMainData();
		mainData.getLong(1, "beId"); 
		
		String module = param.getModule();
		PjmStaticVar.WorkDone wd = PjmStaticVar.WorkDone.getWorkDone(module);
		// The footer is sorted by tDate before any check, so later lookups work on date-ordered
		// rows.
		SqlTable footer = entity.getData(wd.getFtableName());
		SqlTableUtil.sort(footer, Arrays.asList(new String[]{
				"tDate"
						}));
		// The same message object is returned by every failure path below; info_desc is
		// overwritten with the specific reason, and header-field locators pile up in it.
		CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_pjm.voucherGeneratedFieldsAmended"));
		msg.setInfo_desc(CawGlobal.getMess("ce01_pjm.voucherGeneratedFieldsAmended"));
		
		// date + tree node key per footer row, used to detect duplicated dates
		SqlTableUtil.createStringFields(footer, new String[]{
				"tempStr"
						});
		// Builds a date plus tree-node key per row, e.g. two rows on one day with node 42 both
		// give "<day>-_-42", so the distinct count falls below the row count and the save is
		// refused.
		for (Integer _rec : footer) {
			int rec = _rec;
			footer.setString(rec, "tempStr", DateLib.dateToString((Date) footer.getObject(rec, "tDate"))
					+  "-_-" + ((footer.getLong(rec, wd.getTreeType().getIdField()))));
		}
		int length = Arrays.stream(footer.getStringArray("tempStr")).distinct().collect(Collectors.toList()).size();
		if (length < footer.size()) {
			msg.setInfo_desc(CawGlobal.getMess("ce01_pjm.duplicatedDate"));
			return msg;
		}
		long id = mainData.getLong(1, "id");
		
		// New records (id 0) have no vouchers yet, so only stored records go through the voucher
		// comparison.
		if (id > 0) {
			boolean voucherGenerated = false;
			Date maxVoucherDate = DateLib.getEmptyTime();
			SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
			// Finds extmaint rows for this module and transaction that have a nonzero sumJLId or
			// at least one extt row pointing at them; any hit counts as vouchers generated.
			SqlTable vouchers = MacEJBLib.getMacSearchEJB().searchDataByCond("extmaint",
					new StringBuilder()
							.append("ce01Module = '")
							.append(param.getModule())
							.append("' AND A.sTranId = ")
							.append(id)
							.append(" AND (A.sumJLId != 0 or exists ( select * from ")
							.append("extt abc where abc.hId = A.id ) )")
							.toString());

			if (vouchers != null && vouchers.size() > 0) {
				voucherGenerated = true;
				
				for (int i = 1; i <= vouchers.size(); i++) {
					Date voucherDate = (Date) vouchers.getObject(i, "tDate");
					if (voucherDate != null && voucherDate.after(maxVoucherDate)) {
						maxVoucherDate = voucherDate;
					}
				}
			}
			
			if (voucherGenerated) {
				// Reloads the stored version of the record so each locked field can be compared
				// with the incoming one.
				SeReadParam readParam = new SeReadParam(param.getModule());
				readParam.setEntityId(id);
				SqlEntity oldEntity = curdEao.loadEntity(readParam);
				
				if (oldEntity != null) {
					SqlTable oldMainTable = oldEntity.getMainData();
					
					if (oldMainTable.getLong(1, "virDeptId") != mainData.getLong(1, "virDeptId") )
						msg.getLocators().add(
								new MsgLocator(wd.getMtableName(),
								"virDeptId"));
					
					if (oldMainTable.getLong(1, "staffId") != mainData.getLong(1, "staffId")) 
						msg.getLocators().add(
								new MsgLocator(wd.getMtableName(), "staffId"));
					
					if (oldMainTable.getLong(1, "cnDeptId") != mainData.getLong(1, "cnDeptId")) 
						msg.getLocators().add(
								new MsgLocator(wd.getMtableName(), "cnDeptId"));

					// Rate is compared after rounding the difference to two places, e.g. 7.801
					// against 7.8 gives 0.00 and passes, while 7.80 against 7.85 gives 0.05 and is
					// flagged.
					if (Math.abs(MathLib.round(oldMainTable.getDouble(1, "rate")
							- mainData.getDouble(1, "rate"), 2)) > 0) 
						msg.getLocators().add(
								new MsgLocator(wd.getMtableName(), "rate"));
					
					if (oldMainTable.getLong(1, "curId") != mainData.getLong(1, "curId")) 
						msg.getLocators().add(
								new MsgLocator(wd.getMtableName(), "curId"));

					SqlTable oldFooter = oldEntity.getData(wd.getFtableName());
					
					// The newest date among this record's voucher dates marks the cut-off; footer
					// dates at or before it are treated as locked.
					Date newestJlDate = DateUtil.getMaxDate(wdejb.getWDVouchersDates(id, wd));

					// Collects, as strings, every old and new footer date that is not after the
					// cut-off, so a date appearing only in the new footer still locks the matching
					// old rows.
					List<String> dates =
							Arrays.asList(new Object[][] { oldFooter.getObjectArray("tDate"), footer.getObjectArray("tDate") }).stream()
							.flatMap(a -> Arrays.stream(a))
							.filter(a -> newestJlDate.compareTo((Date) a) >= 0)
							.map(a -> DateLib.dateToString((Date) a))
							.collect(Collectors.toList());
					
					// Indexes the new footer rows by price item, cost item and date, so each old
					// row on a locked date can find its counterpart.
					Map<String, Integer> footerMap = SqlTableUtil.generateSingleIndexMap(footer, new String[]{
							"pricepjId",
							"costpjId",
							"tDate"
					});
					// An old row on a locked date fails the save if no new row has its key, or if
					// any listed quantity or total differs; the first failing date is appended to
					// the message.
					for (Integer oldFooter_rec: oldFooter) {
						String jldateStr = DateUtil.dateToString(oldFooter.getValue(oldFooter_rec, "tDate"));
						if (!dates.contains(jldateStr)) {
							continue;
						}
						String key = SqlTableUtil.getKey(oldFooter, oldFooter_rec, new String[]{
								"pricepjId",
								"costpjId",
								"tDate"
						});
						if (!footerMap.containsKey(key)) {
							msg.setInfo_desc(new StringBuilder()
									.append(CawGlobal.getMess("ce01_pjm.voucherGeneratedFieldsAmended"))
									.append(" : ")
									.append(jldateStr)
									.toString());
							return msg;
						}
						List<String> list = SqlTableUtil.compareTheSameFields(oldFooter, footer, oldFooter_rec, footerMap.get(key), Arrays.asList(new String[]{
								"pricepjId",
								"costpjId",
								"wd",
								"wdEst",
								"tDate",
								"vowd",
								"vowdEst",
								"ttlwd",
								"ttlwdEst"
						}));
						if (SHOUtil.hasData(list)) {
							msg.setInfo_desc(new StringBuilder()
									.append(CawGlobal.getMess("ce01_pjm.voucherGeneratedFieldsAmended"))
									.append(System.lineSeparator())
									.append(CawGlobal.getMess("ce01_core.date")).append(":")
									.append(jldateStr)
									.toString());
							return msg;
						}
					}
				}
			}
		}
		
		// Reached when no footer row failed; header differences alone still block the save,
		// otherwise the record passes.
		if (msg.getLocators().size() > 0) 
			return msg;
		
		return null;
	}
	
	/**
	 * Runs early among before-save checks and rewrites the entity in place for later checks and
	 * the save; it always returns null.
	 */
	@EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, actionBreaker = true, checkOrder = 2)
	public CheckMsg adjustData(SeSaveParam param) {
		PjmBaseLocal ejb = PjmEJBLib.getProjectBaseEJB();
		String module = param.getModule();
		PjmStaticVar.WorkDone wd = PjmStaticVar.WorkDone.getWorkDone(module);
		PjmStaticVar.TreeConfig.TreeType treeType = wd.getTreeType();
		SqlEntity entity = param.getSqlEntity();
		SqlTable main = entity.getMainData();
		SqlTable footer = entity.getData(wd.getFtableName());
		
		// Drops rows for which SHOUtil.hasData finds none of the actual or estimated quantity
		// fields, so every later step sees only rows with values.
		SqlTableUtil.deleteByCond(footer, rec -> !SHOUtil.hasData(footer, rec, new String[]{
				"wd",
				"vowd",
				"wdEst",
				"vowdEst"
						}));

		long pjId = main.getLong(1, "pjId");
		// Customer, currency, date, rate and staff on the header are overwritten with the main
		// project's values.
		SqlTable mainpj = ejb.getMainProject(Arrays.asList(new Long[] { pjId }), Arrays.asList(new String[]{
				"cusId", "curId", "tDate", "rate", "staffId"
						}));
		SqlTableUtil.copyRowByFields(1, 1, new String[]{
				"cusId", "curId", "tDate", "rate", "staffId"
						}, mainpj, main);
		// Rows whose tree node is found get the project id, the node's lot and source "pjmf"; rows
		// with unknown nodes have these cleared.
		Map<Long, ItemDto> itemsMap = ejb.getNodesInfo(footer.getLongArray(treeType.getIdField()), treeType);
		for (Integer _rec : footer) {
			int rec = _rec;
			footer.setLong(rec, new StringBuilder().append(wd.getTreeType().getIdField()).append("LevelNo").toString(), 
					footer.getLong(rec, treeType.getIdField()));
			if (itemsMap.containsKey(footer.getLong(rec, treeType.getIdField()))) {
				footer.setLong(rec, "pjId", pjId);
				footer.setString(rec, "pjmlot", itemsMap.get(footer.getLong(rec, treeType.getIdField())).getLot());
				footer.setString(rec, "pjmsource", "pjmf");
			} else {
				footer.setLong(rec, "pjId", 0);
				footer.setString(rec, "pjmlot", "");
				footer.setString(rec, "pjmsource", "");
			}
			
			
			// Row totals are rounded to two places for both actual and estimate, e.g. wd 10.25 and
			// vowd 2.4 give ttlwd 12.65.
			for ( String estSuffix  : new String[] {"", "Est"}) {
				footer.setDouble(rec, new StringBuilder().append("ttlwd").append(estSuffix).toString(), 
						MathLib.round(footer.getDouble(rec, new StringBuilder().append("wd").append(estSuffix).toString()) 
								+ footer.getDouble(rec, new StringBuilder().append("vowd").append(estSuffix).toString()), 2));
			}
		}
		if (SHOUtil.hasData(new SqlTable[] { footer })) {
			// For actual, then estimate, picks the rows with data in that pair of fields, sorts
			// them by date and keeps only those on the last date; e.g. rows on day 1 (wd 5) and
			// day 3 (wd 2 and 4) give wdDate day 3 and wd 6.
			for ( String estSuffix  : new String[] {"", "Est"}) {
				SortField sortField = new SortField();
				sortField.setFieldName("tDate");
				SqlTable tempTable = footer.genEmptyTable();
				SqlTableUtil.appendByCond(tempTable, footer, rec -> SHOUtil.hasData(footer, rec, new String[]{
						new StringBuilder().append("wd").append(estSuffix).toString(), 
						new StringBuilder().append("vowd").append(estSuffix).toString()}));
				SqlTableLib.sort(Arrays.asList(new SortField[] { sortField }), tempTable);
				int temp_row= tempTable.size();
				Date lastDate = (Date) tempTable.getObject(temp_row, "tDate");
				// Rows before the last date are removed, so the header holds the latest date's
				// sums rather than a running total.
				SqlTableUtil.deleteByCond(tempTable, rec -> {
					return lastDate.compareTo((Date) tempTable.getObject(rec, "tDate")) != 0;
				});
				if (temp_row > 0) {
					main.setObject(1, new StringBuilder()
							.append("wdDate").append(estSuffix)
							.toString(), lastDate);
					main.setValue(1, new StringBuilder()
							.append("wd").append(estSuffix)
							.toString(), Arrays.stream(tempTable.getDoubleArray(new StringBuilder()
									.append("wd").append(estSuffix).toString())).sum());
					main.setValue(1, new StringBuilder()
							.append("vowd").append(estSuffix)
							.toString(), Arrays.stream(tempTable.getDoubleArray(new StringBuilder()
									.append("vowd").append(estSuffix).toString())).sum());
					main.setValue(1, new StringBuilder()
								.append("ttlwd").append(estSuffix)
								.toString(), Arrays.stream(tempTable.getDoubleArray(new StringBuilder()
										.append("ttlwd").append(estSuffix).toString())).sum());
				} else {
					// With no rows for this suffix, the header date is reset to the empty time and
					// the three sums to zero.
					main.setObject(1, new StringBuilder()
							.append("wdDate").append(estSuffix)
							.toString(), DateLib.getEmptyTime());
					main.setValue(1, new StringBuilder()
							.append("wd").append(estSuffix)
							.toString(), 0);
					main.setValue(1, new StringBuilder()
							.append("vowd").append(estSuffix)
							.toString(), 0);
					main.setValue(1, new StringBuilder()
								.append("ttlwd").append(estSuffix)
								.toString(), 0);
				}
			}
		}
		
		return null;
	}
	
}
