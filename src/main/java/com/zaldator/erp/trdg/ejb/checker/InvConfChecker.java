/*
 * Validates and follows up saves of an inventory configuration entity, made of a main row (decimal
 * places, location level) and a "stockconf" detail table with one row per module and date range.
 * Before-save checks cover lot number configs, decimal places against the trade settings, required
 * field mappings against the data dictionary, negative-quantity rules, and whether added, deleted
 * or edited rows would touch stock already recorded up to each module's last date. checkSaveRecord
 * leaves the row numbers whose cost settings changed in the JSON parameter under "costTypeSet",
 * and fixCostType reads them in the saving stage to recompute stock for the affected documents.
 * After the save the cached config for the business entity is rebuilt and a cluster event is
 * raised; deletes are refused.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.message.TrdgError;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InvConfChecker {

	//M: When lot numbers are used, every listed module must have a lot number config.
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true)
	public CheckMsg checkLotnoSetting(SeSaveParam param) {
		CheckMsg msg = null;
		SqlTable mainData = param.getSqlEntity().getMainData();
		Long beId = mainData.getLong(1, "beId");
		// Only business entities that use lot numbers are checked; otherwise null is returned and
		// the save goes on.
		if (TradeUtil.getUseLotno(beId)) {
			SqlTable stockconf = param.getSqlEntity().getData("stockconf");
			for (int rec = 1; rec <= stockconf.size(); rec++) {
				String moduleName = stockconf.getValueStr(rec, "module");
				// A module needs its own lot number config only when its name is a key in the menu
				// cache, so modules absent from that cache are skipped even without a config.
				if (TradeUtil.getLotnoConfTable(beId, moduleName) == null && CawCache.getCache("menuCache").isKeyInCache(moduleName)) {
					// Stops at the first module lacking a config; the description names the lot
					// number config through the %module% placeholder of the shared "not set"
					// message.
					msg = CheckMsgLib.createMsg(TrdgError.INV_COST_CONFIG_CHG, "");
					msg.setInfo_desc(CawGlobal.getMess("ce01_core.confNotSet").replace("%module%", CawGlobal.getMess("ce01_trdg.lotnoConf")));
					return msg;
				}
			}
		}
		return msg;
	}


	//M: Check against the trade config for quantity and unit cost decimal places.
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true)
	public CheckMsg checkDeci(SeSaveParam param) {
		CheckMsg msg = null;
		SqlTable mainData = param.getSqlEntity().getMainData();
		Long beId = mainData.getLong(1, "beId");
		// The entity may not keep fewer quantity decimals than the trade setting, e.g. qtyDeci 2
		// against a trade stock decimal of 3 fails here with a locator on qtyDeci.
		if (mainData.getInteger(1, "qtyDeci") < TradeUtil.getQtyStkDecimal(beId)) {
			msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
			msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.qtyDeciLessTrdg"));
			MsgLocator locator = new MsgLocator("mainstkconf", "qtyDeci");
			msg.getLocators().add(locator);
			return msg;
		}
		// Reached only when quantity decimals pass, so the returned message carries a single
		// locator, either qtyDeci or ucDeci.
		if (mainData.getInteger(1, "ucDeci") < TradeUtil.getUcDecimal(beId)) {
			msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
			msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.ucDeciLessTrdg"));
			MsgLocator locator = new MsgLocator("mainstkconf", "ucDeci");
			msg.getLocators().add(locator);
			return msg;
		}
		return msg;
	}
	
	
	//M: Check quantity decimal places and cost type change and required field.
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
	public CheckMsg checkSaveRecord(SeSaveParam param) {
		CheckMsg msg = null;
		SqlTable mainData = param.getSqlEntity().getMainData();
		Long beId = mainData.getLong(1, "beId");
		// The three flags compare the submitted main row with the stored one; they stay false when
		// nothing is stored yet, so a first save skips the change checks.
		boolean ucDeciChanged = false;				//M: Unit cost decimal places changed.
		boolean locChanged = false;					//M: Location setting changed.
		boolean qtyDeciChanged = false;
		SqlTable v_mainStockConf = TradeUtil.getMainInventoryConfTable(beId);
		if (v_mainStockConf != null && v_mainStockConf.size() >= 1) {
			qtyDeciChanged = v_mainStockConf.getValueNum(1, "qtyDeci") != mainData.getValueNum(1, "qtyDeci");
			ucDeciChanged = v_mainStockConf.getValueNum(1, "ucDeci") != mainData.getValueNum(1, "ucDeci");
			locChanged = v_mainStockConf.getBoolean(1, "isLocLevel") != mainData.getBoolean(1, "isLocLevel");
		}
		// stkClosed is read from the business entity's global setting; once it holds a date, unit
		// cost decimals and location level may no longer change, and both offending fields get
		// locators.
		Date stkClosed = (Date) MacUtil.getBeGlobalSetting(beId).getValue(1, "stkClosed");
		if (!DateLib.isEmptyDate(stkClosed) && (ucDeciChanged || locChanged)) {
			msg = CheckMsgLib.createMsg(TrdgError.INV_COST_CONFIG_CHG, "");
			if (ucDeciChanged) {
				MsgLocator locator = new MsgLocator("mainstkconf", "ucDeci");
				msg.getLocators().add(locator);
			}
			if (locChanged) {
				MsgLocator locator = new MsgLocator("mainstkconf", "isLocLevel");
				msg.getLocators().add(locator);
			}
			return msg;
		} else if (qtyDeciChanged) {
			SqlTable qtyDeci = TradeCheckUtil.getQueryEJB().check_qtydeci_status(beId);
			if (qtyDeci.getBoolean(1, "phyStockStatus")) {
				msg = CheckMsgLib.createMsg(TrdgError.INV_COST_CONFIG_CHG, "");
				MsgLocator locator = new MsgLocator("mainstkconf", "qtyDeci");
				msg.getLocators().add(locator);
				return msg;
			}
		}
		SqlTable stockconf = param.getSqlEntity().getData("stockconf");
		// Besides validating, this call writes default lot number and source field names into the
		// submitted rows, which must happen before the field comparisons further down so both
		// sides use the filled values.
		msg = checkRequiredField(beId, stockconf);
		if (msg != null) return msg;
		// Stored detail rows; when none exist an empty table with the same columns stands in, so
		// the loops over it run zero times.
		SqlTable v_stockconf = TradeUtil.getInventoryConfTable(beId);
		if (v_stockconf == null) {
			v_stockconf = stockconf.genEmptyTable();
		}
		List<String> chkMenuSet = new ArrayList<String>();
		List<Integer> costTypeSet = new ArrayList<Integer>();
		List<Integer> chkItemSet = new ArrayList<Integer>();
		List<Integer> v_chkItemSet = new ArrayList<Integer>();
		Map<Integer, Integer> rowList = new HashMap<Integer, Integer>();
		// Indexes submitted rows by id so each stored row can be paired with its submitted
		// counterpart.
		TableStaticIndexAdapter confStaticIndex = new TableStaticIndexAdapter(stockconf) {
			@Override
			public String getIndexKey() {
				return src.getValueStr(srcRow, "id");
			}
		};
		confStaticIndex.action();
		// Sorts stored rows: those still present map stored row number to submitted row number in
		// rowList, those missing are deletions kept in v_chkItemSet, and every stored module goes
		// into chkMenuSet for the stock lookup.
		for (int rec = 1; rec <= v_stockconf.size(); rec++) {
			int index = confStaticIndex.seek(v_stockconf.getValueStr(rec, "id"));
			if (index > 0) {
				rowList.put(rec, index);
			} else {
				v_chkItemSet.add(rec);
			}
			chkMenuSet.add(v_stockconf.getValueStr(rec, "module"));
		}
		for (int rec = 1; rec <= stockconf.size(); rec++) {
			// An id of 0 marks a row added in this save; its module is also looked up.
			if (stockconf.getLong(rec, "id") == 0L) {
				chkMenuSet.add(stockconf.getValueStr(rec, "module"));
				chkItemSet.add(rec);
			}
			// A unit cost decimal change queues every submitted row for cost recomputation, not
			// only edited ones.
			if (ucDeciChanged) {
				costTypeSet.add(rec);
			}
		}
		// The list is empty only when nothing is stored and nothing is new, in which case no date
		// or field checks run.
		if (chkMenuSet.size() > 0) {
			// Stock info supplies one lastDate per module, indexed by module so each row can find
			// it; modules with no entry skip every date check below.
			SqlTable stkInfo = TradeCheckUtil.getStockEJB().getStkInfo(beId, chkMenuSet);
			TableStaticIndexAdapter stkStaticIndex = new TableStaticIndexAdapter(stkInfo) {
				@Override
				public String getIndexKey() {
					return src.getValueStr(srcRow, "module");
				}
			};
			stkStaticIndex.action();
			// Deleting a row is refused once the module has stock on or after the row's effective
			// date, e.g. effDate 1 Mar with lastDate 1 Mar fails because lastDate is not before
			// effDate.
			for (Integer rec : v_chkItemSet) {
				String module = v_stockconf.getValueStr(rec, "module");
				int index = stkStaticIndex.seek(module);
				if (index > 0) {
					Date lastDate = (Date) stkInfo.getValue(index, "lastDate");
					if (!lastDate.before((Date)v_stockconf.getValue(rec, "effDate"))) {
						String info = CawGlobal.getMess("ce01_trdg.invConfCheckerError")
								.replace("%module%", CawGlobal.getMess(CawGlobal.getModule(module).getMess()))
								.replace("%type%", CawGlobal.getMess("ce01_trdg.delete"));
						
						msg = CheckMsgLib.createMsg(TrdgError.INV_CONFIG_CHG, "");
						msg.setInfo_desc(info);
						return msg;
					}
				}
			}
			// Added rows follow the same rule, with locators pointing at the submitted row so the
			// date and module fields can be highlighted.
			for (Integer rec : chkItemSet) {
				String module = stockconf.getValueStr(rec, "module");
				int index = stkStaticIndex.seek(module);
				if (index > 0) {
					Date lastDate = (Date) stkInfo.getValue(index, "lastDate");
					if (!lastDate.before((Date)stockconf.getValue(rec, "effDate"))) {
						String info = CawGlobal.getMess("ce01_trdg.invConfCheckerError")
								.replace("%module%", CawGlobal.getMess(CawGlobal.getModule(module).getMess()))
								.replace("%type%", CawGlobal.getMess("ce01_trdg.add"));
						
						msg = CheckMsgLib.createMsg(TrdgError.INV_CONFIG_CHG, "");
						msg.setInfo_desc(info);
						MsgLocator locator = new MsgLocator("stockconf", "effDate");
						locator.setRow(rec);
						msg.getLocators().add(locator);
						locator = new MsgLocator("stockconf", "stkDate");
						locator.setRow(rec);
						msg.getLocators().add(locator);
						locator = new MsgLocator("stockconf", "module");
						locator.setRow(rec);
						msg.getLocators().add(locator);
						return msg;
					}
				}
			}
			for (Integer rec : rowList.keySet()) {
				String module = v_stockconf.getValueStr(rec, "module");
				int index = stkStaticIndex.seek(module);
				if (index > 0) {
					Date lastDate = (Date) stkInfo.getValue(index, "lastDate");
					Date effDate = (Date) stockconf.getValue(rowList.get(rec), "effDate");
					Date v_effDate = (Date) v_stockconf.getValue(rec, "effDate");
					Date expDate = (Date) stockconf.getValue(rowList.get(rec), "expDate");
					Date v_expDate = (Date) v_stockconf.getValue(rec, "expDate");
					// Empty expiry dates count as the maximum date so open-ended ranges compare
					// cleanly.
					if (DateLib.isEmptyDate(expDate)) {
						expDate = DateLib.getMaxDate();
					}
					if (DateLib.isEmptyDate(v_expDate)) {
						v_expDate = DateLib.getMaxDate();
					}
					boolean valid = true;
					// A changed effective date is allowed only if both old and new dates are after
					// lastDate, e.g. lastDate 10 Apr, old 1 Apr, new 1 May fails because the old
					// date is not after it.
					if (effDate.compareTo(v_effDate) != 0) {
						if (!(lastDate.before(effDate) && lastDate.before(v_effDate))) {
							valid = false;
						}
					} else if (expDate.compareTo(v_expDate) != 0) {
						if (lastDate.after(expDate) || lastDate.after(v_expDate)) {
							valid = false;
						}
					}
					if (!valid) {
						String info = CawGlobal.getMess("ce01_trdg.invConfCheckerError")
								.replace("%module%", CawGlobal.getMess(CawGlobal.getModule(module).getMess()))
								.replace("%type%", CawGlobal.getMess("ce01_trdg.modify"));
						
						msg = CheckMsgLib.createMsg(TrdgError.INV_CONFIG_CHG, "");
						msg.setInfo_desc(info);
						MsgLocator locator = new MsgLocator("stockconf", "effDate");
						locator.setRow(rowList.get(rec));
						msg.getLocators().add(locator);
						locator = new MsgLocator("stockconf", "stkDate");
						locator.setRow(rowList.get(rec));
						msg.getLocators().add(locator);
						locator = new MsgLocator("stockconf", "expDate");
						locator.setRow(rowList.get(rec));
						msg.getLocators().add(locator);
						locator = new MsgLocator("stockconf", "module");
						locator.setRow(rowList.get(rec));
						msg.getLocators().add(locator);
						return msg;
					}
				}
			}
			// Fields that decide where stock quantities, lots and conditions come from;
			// ucFieldList holds the fields that decide unit cost.
			List<String> fieldList = new ArrayList<String>();
			fieldList.add("dateTableName");
			fieldList.add("dateFieldName");
			fieldList.add("footerTableName");
			fieldList.add("proFieldName");
			fieldList.add("unitFieldName");
			fieldList.add("locFieldName");
			fieldList.add("qtyFieldName");
			fieldList.add("dualUnitFieldName");
			fieldList.add("dualQtyFieldName");
			fieldList.add("lotnoTableName");
			fieldList.add("lotnoName");
			fieldList.add("lotnoQtyName");
			fieldList.add("lotnoUnitName");
			fieldList.add("lotnoDualUnitFieldName");
			fieldList.add("lotnoDualQtyFieldName");
			fieldList.add("condFormula");
			fieldList.add("stkType");
			List<String> ucFieldList = new ArrayList<String>();
			ucFieldList.add("costType");
			ucFieldList.add("ucFormula");
			ucFieldList.add("curTableName");
			ucFieldList.add("curFieldName");
			ucFieldList.add("rateTableName");
			ucFieldList.add("rateFieldName");
			ucFieldList.add("costAmtFieldName");
			// For kept rows whose stored effective date is on or before lastDate, so stock already
			// exists under them, any difference in the quantity mapping fields is refused.
			for (Integer rec : rowList.keySet()) {
				SqlTable tempTable = SqlTableLib.copyRow(rowList.get(rec), stockconf);
				String module = tempTable.getValueStr(1, "module");
				int index = stkStaticIndex.seek(module);
				if (index > 0) {
					SqlTable chkTable = SqlTableLib.copyRow(rec, v_stockconf);
					Date lastDate = (Date) stkInfo.getValue(index, "lastDate");
					Date v_effDate = (Date) v_stockconf.getValue(rec, "effDate");
					if (!lastDate.before(v_effDate)) {
						if (SqlTableLib.isTableDiff(chkTable, tempTable, null, fieldList)) {
							String info = CawGlobal.getMess("ce01_trdg.invConfCheckerError")
									.replace("%module%", CawGlobal.getMess(CawGlobal.getModule(module).getMess()))
									.replace("%type%", CawGlobal.getMess("ce01_trdg.modify"));
							msg = CheckMsgLib.createMsg(TrdgError.INV_CONFIG_CHG, "");
							msg.setInfo_desc(info);
							int i = rowList.get(rec);
							MsgLocator locator = new MsgLocator("stockconf", "effDate");
							locator.setRow(i);
							msg.getLocators().add(locator);
							// This locator is built from a composed key so it can carry its own
							// column message for the stock date field.
							locator = new MsgLocator("stockconf.stkDate." + i);
							locator.setTableName("stockconf");
							locator.setColName("stkDate");
							locator.setColMess("ce01_trdg.lastStkDate");
							locator.setRow(i);
							msg.getLocators().add(locator);
					
							locator = new MsgLocator("stockconf", "module");
							locator.setRow(i);
							msg.getLocators().add(locator);
							return msg;
						}
					}
					// When the closing date is on or after the stored effective date, cost field
					// changes are refused for that row.
					if (!DateLib.isEmptyDate(stkClosed) && !stkClosed.before(v_effDate)) {
						if (SqlTableLib.isTableDiff(chkTable, tempTable, null, ucFieldList)) {
							msg = CheckMsgLib.createMsg(TrdgError.INV_COST_CONFIG_CHG,
									CawGlobal.getMess(CawGlobal.getModule(module).getMess()) + CawGlobal.getMess("ce01_trdg.notAllowModify"));
							MsgLocator locator = new MsgLocator("stockconf", "module");
							locator.setRow(rowList.get(rec));
							msg.getLocators().add(locator);
							return msg;
						}
					}
					// Otherwise a cost field change queues the submitted row number; when unit
					// cost decimals changed every row is already queued, so this is skipped to
					// avoid adding the same row twice.
					if (ucFieldList.size() > 0 && !ucDeciChanged) {
						if (SqlTableLib.isTableDiff(chkTable, tempTable, null, ucFieldList)) {
							costTypeSet.add(rowList.get(rec));
						}
					}
				}
			}
		}
		// The list reaches fixCostType only through the JSON parameter, and only when at least one
		// row was queued.
		if (costTypeSet.size() > 0) {
			param.getJsonParam().put("costTypeSet", costTypeSet);
		}
		return msg;
	}
	
	/**
	 * Validates each row's field mappings and fills derived fields in place. messcode keeps the
	 * last failing check, so when several fields are missing the message names the last one
	 * tested; rows whose module is unknown are skipped.
	 */
	private CheckMsg checkRequiredField(Long beId, SqlTable chkTable) {
		CheckMsg msg = null;
		boolean useLotno = TradeUtil.getUseLotno(beId);
		DdTable table = CawGlobal.getDDTable("stockconf");
		for (int rec = 1; rec <= chkTable.size(); rec++) {
			String messcode = "";
			MsgLocator locator = new MsgLocator("stockconf", "module");
			locator.setRow(rec);
			Module module = CawGlobal.getModule(chkTable.getValueStr(rec, "module"));
			if (module == null) continue;
			
			//M: Required Fields
			//** Date field 
			if (StringLib.isEmpty(chkTable.getValueStr(rec, "dateTableName")) ||
				StringLib.isEmpty(chkTable.getValueStr(rec, "dateFieldName"))) {
				messcode = "ce01_trdg.dateField";
			}
			//** Footer table 
			if (StringLib.isEmpty(chkTable.getValueStr(rec, "footerTableName"))) {
				messcode = table.getColumn().get("footerTableName").getMess();
			}
			// The footer table must exist in the data dictionary; if not, the error is returned at
			// once because the column checks below need it.
			DdTable footer = CawGlobal.getDDTable(chkTable.getValueStr(rec, "footerTableName"));
			if (footer == null) {
				msg = new CheckMsg();
				msg.setPass(false);
				msg.setId(CawError.REQUIRED_FIELD.getErrorId());
				msg.setInfo_desc(CawGlobal.getMess("msg.requiredFieldMiss") + "(" + CawGlobal.getMess(module.getMess()) + ":" + CawGlobal.getMess(table.getColumn().get("footerTableName").getMess()) + ")");
				msg.getLocators().add(locator);
				return msg;
			}
			if (StringLib.isEmpty(chkTable.getValueStr(rec, "proFieldName")) ||
				!footer.getColumn().containsKey(chkTable.getValueStr(rec, "proFieldName"))) {
				messcode = table.getColumn().get("proFieldName").getMess();
			}
			if (StringLib.isEmpty(chkTable.getValueStr(rec, "qtyFieldName")) ||
					!footer.getColumn().containsKey(chkTable.getValueStr(rec, "qtyFieldName"))) {
				messcode = table.getColumn().get("qtyFieldName").getMess();
			}
			if (StringLib.isEmpty(chkTable.getValueStr(rec, "unitFieldName")) ||
					!footer.getColumn().containsKey(chkTable.getValueStr(rec, "unitFieldName"))) {
				messcode = table.getColumn().get("unitFieldName").getMess();
			}
			if (StringLib.isEmpty(chkTable.getValueStr(rec, "locFieldName")) ||
					!footer.getColumn().containsKey(chkTable.getValueStr(rec, "locFieldName"))) {
				messcode = table.getColumn().get("locFieldName").getMess();
			}
			if (StringLib.isEmpty(chkTable.getValueStr(rec, "lotFieldName")) ||
					!footer.getColumn().containsKey(chkTable.getValueStr(rec, "lotFieldName"))) {
				messcode = table.getColumn().get("lotFieldName").getMess();
			}
			// The cost amount field is optional, but when given it must be a column of the footer
			// table.
			if (!StringLib.isEmpty(chkTable.getValueStr(rec, "costAmtFieldName")) &&
					!footer.getColumn().containsKey(chkTable.getValueStr(rec, "costAmtFieldName"))) {
				messcode = table.getColumn().get("costAmtFieldName").getMess();
			}
			
			//** lotno, if Use Lotno
			if (useLotno && TradeUtil.checkUseLotnoTable(beId, chkTable.getValueStr(rec, "module"))
					&& !StringLib.isEmpty(chkTable.getValueStr(rec, "lotnoTableName"))) {
				DdTable lotnoTable = CawGlobal.getDDTable(chkTable.getValueStr(rec, "lotnoTableName"));
				if (lotnoTable == null) {
					messcode = table.getColumn().get("lotnoTableName").getMess();
				} else {
					if (StringLib.isEmpty(chkTable.getValueStr(rec, "lotnoName")) ||
							!lotnoTable.getColumn().containsKey(chkTable.getValueStr(rec, "lotnoName"))) {
						messcode = table.getColumn().get("lotnoName").getMess();
					}
					if (StringLib.isEmpty(chkTable.getValueStr(rec, "lotnoQtyName")) ||
							!lotnoTable.getColumn().containsKey(chkTable.getValueStr(rec, "lotnoQtyName"))) {
						messcode = table.getColumn().get("lotnoQtyName").getMess();
					}
					if (StringLib.isEmpty(chkTable.getValueStr(rec, "lotnoUnitName")) ||
							!lotnoTable.getColumn().containsKey(chkTable.getValueStr(rec, "lotnoUnitName"))) {
						messcode = table.getColumn().get("lotnoUnitName").getMess();
					}
					if (StringLib.isEmpty(chkTable.getValueStr(rec, "lotnoLocName")) ||
							!lotnoTable.getColumn().containsKey(chkTable.getValueStr(rec, "lotnoLocName"))) {
						messcode = table.getColumn().get("lotnoLocName").getMess();
					}
				}
			} else {	//M: Default to the footer fields if no separate lotno table is in use.
				// Without a separate lot table the lot fields mirror the footer fields, with the
				// lot number column fixed to lotNoId.
				chkTable.setValue(rec, "lotnoTableName", chkTable.getValueStr(rec, "footerTableName"));
				chkTable.setValue(rec, "lotnoName", "lotNoId");
				chkTable.setValue(rec, "lotnoQtyName", chkTable.getValueStr(rec, "qtyFieldName"));
				chkTable.setValue(rec, "lotnoUnitName", chkTable.getValueStr(rec, "unitFieldName"));
				chkTable.setValue(rec, "lotnoLocName", chkTable.getValueStr(rec, "locFieldName"));
				chkTable.setValue(rec, "lotnoDualQtyFieldName", chkTable.getValueStr(rec, "dualQtyFieldName"));
				chkTable.setValue(rec, "lotnoDualUnitFieldName", chkTable.getValueStr(rec, "dualUnitFieldName"));
			}
			
			// Source checking is turned on only when the footer table has all three source
			// columns; the current-month source flag is always reset to false.
			chkTable.setValue(rec, "checkSource", false);
			chkTable.setValue(rec, "checkCurrentMonthSource", false);
			if (footer.getColumn().containsKey("sourceType") &&
				footer.getColumn().containsKey("sourceId") &&
				footer.getColumn().containsKey("sourceLot")) {
				chkTable.setValue(rec, "sourceTypeFieldName", "sourceType");
				chkTable.setValue(rec, "sourceTranFieldName", "sourceId");
				chkTable.setValue(rec, "sourceLotFieldName", "sourceLot");
				chkTable.setValue(rec, "checkSource", true);
			}
			
			// The error is raised after the row's defaults were written, so earlier rows keep
			// their filled values.
			if (!messcode.isEmpty()) {
				msg = new CheckMsg();
				msg.setPass(false);
				msg.setId(CawError.REQUIRED_FIELD.getErrorId());
				msg.setInfo_desc(CawGlobal.getMess("msg.requiredFieldMiss") + "(" + CawGlobal.getMess(module.getMess()) + ":" + CawGlobal.getMess(messcode) + ")");
				msg.getLocators().add(locator);
				return msg;
			}
		}
		return msg;
	}

	//M: Check qty type against the negative quantity setting of each inventory module.
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
	public CheckMsg checkNegaQtyRecord(SeSaveParam param) {
		CheckMsg msg = null;
		Long beId = param.getSqlEntity().getMainData().getLong(1, "beId");
		// The per-entity view setting comes from the cache; when it is absent or empty nothing is
		// checked.
		SqlTable bsflowsource = (SqlTable) CawCache.getObject("erp_viewSetting", beId);
		if (bsflowsource == null || bsflowsource.size() <= 0) return msg;
		SqlTable stockconf = param.getSqlEntity().getData("stockconf");
		// Submitted rows are split into "negative" and "positive" quantity type tables, each
		// indexed by module.
		SqlTable tempStkConf = stockconf.genEmptyTable();
		ITableAppend append = new TableAppendAuto(tempStkConf, stockconf) {
			@Override
			public boolean condition() {
				return stockconf.getValueStr(incRow, "qtyType").equals("negative");
			}
		};
		append.action();
		ITableStaticIndex moduleIndex = new TableStaticIndexAdapter(tempStkConf) {
			@Override
			public String getIndexKey() {
				return src.getValueStr(srcRow, "module");
			}
		};
		moduleIndex.action();
		
		SqlTable tempStkConf2 = stockconf.genEmptyTable();
		ITableAppend append2 = new TableAppendAuto(tempStkConf2, stockconf) {
			@Override
			public boolean condition() {
				return stockconf.getValueStr(incRow, "qtyType").equals("positive");
			}
		};
		append2.action();
		ITableStaticIndex moduleIndex2 = new TableStaticIndexAdapter(tempStkConf2) {
			@Override
			public String getIndexKey() {
				return src.getValueStr(srcRow, "module");
			}
		};
		moduleIndex2.action();
		// Each inventory module in the menu cache needs at least one matching row: a module
		// allowing negative quantities needs a "negative" row, any other needs a "positive" row;
		// the first gap ends the check.
		for (int i = 1; i <= bsflowsource.size(); i++) {
			if (bsflowsource.getBoolean(i, "isInventory")) {
				String moduleName = bsflowsource.getValueStr(i, "module");
				if (CawCache.getCache("menuCache").isKeyInCache(moduleName)) {
					if (bsflowsource.getBoolean(i, "allowNegaQty")) {
						int index = moduleIndex.seek(moduleName);
						if (index <= 0) {
							String info = CawGlobal.getMess("ce01_trdg.invConfNegaQtyError")
									.replace("%module%", CawGlobal.getMess(CawGlobal.getModule(moduleName).getMess()));
							msg = CheckMsgLib.createMsg(TrdgError.INV_CONFIG, "");
							msg.setInfo_desc(info);
							return msg;
						}
					} else {
						int index2 = moduleIndex2.seek(moduleName);
						if (index2 <= 0) {
							String info = CawGlobal.getMess("ce01_trdg.invConfPosiQtyError")
									.replace("%module%", CawGlobal.getMess(CawGlobal.getModule(moduleName).getMess()));
							msg = CheckMsgLib.createMsg(TrdgError.INV_CONFIG, "");
							msg.setInfo_desc(info);
							return msg;
						}
					}
				}
			}
		}
		return msg;
	}
	
	//M: Check delete. 
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE)
	public CheckMsg checkDeleteRecord(SeDeleteParam param) {
		// Builds the refusal for every delete request, naming the module from the parameter.
		CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_DELETE, CawGlobal.getMess(param.getModuleInfo().getMess()) + CawGlobal.getMess("core.notAllowDelete"));
		msg.setInfo_desc(CawGlobal.getMess(param.getModuleInfo().getMess()) + CawGlobal.getMess("core.notAllowDelete"));
		return msg;
	}
	
	@EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
	public CheckMsg updateStkConfCacheAfterSave(SeSaveParam param) {
		// The cache entry is a list whose first element is the submitted main row and whose second
		// is the stockconf rows re-read from the database.
		Long beId = param.getSqlEntity().getMainData().getLong(1, "beId");
		List<SqlTable> stkConf = (ArrayList<SqlTable>) CawCache.getObject("trdg_stkConf", beId);
		if(stkConf == null) {
			stkConf = new ArrayList<SqlTable>();
		}
		// The existing cached list is cleared and refilled, so a holder of the same list object
		// sees the new content.
		stkConf.clear();
		stkConf.add(param.getSqlEntity().getMainData());
		stkConf.add(CawDs.getSqlResult("select * from stockconf where beId =" + beId));
		CawCache.putObject("trdg_stkConf", beId, stkConf);
		
		// Other cluster nodes are notified with the main row id so they can refresh their copy.
		CawClusterLib.callClusterEvent("trdgStockConf", param.getSqlEntity().getMainData().getValueStr(1, "id"));
		return null;
	}
	
	//M: Fix cost type if it is changed.
	@EntityCheck(range = CheckRange.SAVING, type = CheckType.SAVE, checkOrder = 299, actionBreaker = true)
	public CheckMsg fixCostType(SeSaveParam param) {
		CheckMsg msg = null;
		JSONObject obj = param.getJsonParam();
		if (obj.containsKey("costTypeSet")) {
			Long beId = param.getSqlEntity().getMainData().getLong(1, "beId");
			@SuppressWarnings("unchecked")
			List<Integer> costTypeSet = (ArrayList<Integer>) obj.get("costTypeSet");
			// The stored rows are reloaded ordered by itemNo, and the queued row numbers are used
			// as row positions in this reloaded table.
			SqlTable stockconf = CawDs.getSqlResult("select * from stockconf where beId =" + beId + " order by itemNo");
			msg = fixCostType(param, beId, costTypeSet, stockconf);
		}
		return msg;
	}

	/**
	 * For each queued row, finds the module's documents dated between effDate and expDate and
	 * recomputes their stock; SQL produced by the recompute is added to the parameter's after-save
	 * list.
	 */
	private CheckMsg fixCostType(SeSaveParam param, Long beId, List<Integer> costTypeSet, SqlTable stockconf) {
		CheckMsg msg = null;
		SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
		// Without the entity access object nothing is recomputed and null is returned, so the save
		// continues.
		if (curdEao == null) {
	     	CawLog.error("SqlEntityEAOLocal is null");
	     	return msg;
		}
		Map<String, List<Long>> updateList = new HashMap<String, List<Long>>();
		for (Integer rowIndex : costTypeSet) {
			String moduleName = stockconf.getValueStr(rowIndex, "module");
			Date effDate = (Date)stockconf.getValue(rowIndex, "effDate");
			Date expDate = (Date)stockconf.getValue(rowIndex, "expDate");
			String dateTableName = stockconf.getString(rowIndex, "dateTableName");
			String dateFieldName = stockconf.getString(rowIndex, "dateFieldName");
			if (DateLib.isEmptyDate(expDate)) {
				expDate = DateLib.getMaxDate();
			}
			Module module = CawGlobal.getModule(moduleName);
			// Rows are skipped when the module is unknown, not business-entity based or has no
			// main table, or when the date table or date field cannot be found.
			if (module == null || !module.isUseBe() || 
				StringLib.isEmpty(module.getMainTable())) continue;
			DdTable mainTable = CawGlobal.getDDTable(module.getMainTable());
			if (mainTable == null) continue;
			DdTable dateTable = CawGlobal.getDDTable(dateTableName);
			if (dateTable == null || StringLib.isEmpty(dateFieldName) ||
				!dateTable.getColumn().containsKey(dateFieldName)) continue;
			
			// Main table alias a; when the date field lives in another table it is joined as b
			// through b.hId = a.id. E.g. entity 5 with the date on the main table gives "... where
			// a.beId = 5 and a.<date> between '<eff>' and '<exp>'".
			String sql = "select id from " + module.getMainTable() + " a";
			if (!dateTableName.equals(module.getMainTable())) {
				sql += ", " + dateTableName + " b";
			}
			sql += " where a.beId = " + beId;
			// The module filter is added only when the main table has a ce01Module column, as
			// several modules can share a table.
			if (mainTable.getColumn().containsKey("ce01Module")) {
				sql += " and a.ce01Module ='" + moduleName + "'";
			}
			if (!dateTableName.equals(module.getMainTable())) {
				sql += " and a.id = b.hId and b." + dateFieldName + " between '"
						+ DateLib.dateToString(effDate) +  "' and '" 
						+  DateLib.dateToString(expDate) + "'";
			} else {
				sql += " and a." + dateFieldName + " between '" 
						+ DateLib.dateToString(effDate) + "' and '"
						+  DateLib.dateToString(expDate) + "'";
			}
			SqlTable myTable = CawDs.getSqlResult(sql);
			if (myTable == null || myTable.size() <= 0) continue;
			
			for (int rec = 1; rec <= myTable.size(); rec++) {
				// updateList remembers document ids per module across queued rows, so a document
				// inside two overlapping ranges is recomputed once.
				List<Long> ids = new ArrayList<Long>();
				if (updateList.containsKey(moduleName)) {
					ids = updateList.get(moduleName);
				} 
				if (ids.contains(myTable.getLong(rec, "id"))) {
					continue;
				}
				ids.add(myTable.getLong(rec, "id"));
				updateList.put(moduleName, ids);
				
				SeReadParam readParam = new SeReadParam(moduleName);
				readParam.setEntityId(myTable.getLong(rec, "id"));
				SqlEntity entity = curdEao.loadEntity(readParam);
				// All stored config rows of the module are passed, not only the queued row.
				SqlTable v_stockconf = stockconf.genEmptyTable();
				for (int index = 1; index <= stockconf.size(); index++) {
					if (stockconf.getValueStr(index, "module").equals(moduleName)) {
						SqlTableLib.copyRow(index, stockconf, v_stockconf);
					}
				}
				try {
					// A null result moves on to the next document, a CheckMsg stops everything and
					// is returned, and a List is appended to the after-save SQL; exceptions are
					// logged and the loop continues.
					Object result = StockCheckerUtil.upallstk(moduleName, entity, v_stockconf);
					if (result == null || result instanceof CheckMsg) {
						msg = (CheckMsg) result;
						if (msg == null) continue;
						return msg;
					} else if (result instanceof List) {
						param.getSqlAfter().addAll((List) result);
					}
				} catch (Exception e) {
					CawLog.error(e.getMessage());
				}
			}
		}
		return msg;
	}
	
	   /**
	    * Runs late among the before-save checks, with checkOrder 1000, and delegates the
	    * uniqueness rule for the entity's configuration.
	    */
	   @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 1000)
	    public CheckMsg chkBeConfigUnique(SeSaveParam param) {
	        return MacCheckerUtil.chkBeConfigUnique(param);
	    }
	
}
