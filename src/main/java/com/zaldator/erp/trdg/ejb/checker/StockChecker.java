/*
 * Runs stock, lot-number, stock-closing-date and combined-stock rules for trading documents as
 * annotated entity checks. Each check's annotation gives its stage (BEFORE, SAVING, AFTER or
 * ROLLBACK), whether it handles save or delete, and its order. Most checks honour the
 * skipStockChecker request flag. Most also return null for any module outside the trading app
 * module that was not opened from a trading user-defined editor. BEFORE checks validate
 * configuration, closed periods, lot numbers and negative stock. The SAVING checks work on the
 * save's own Connection and queue follow-up SQL through the param's sqlAfter lists, and the AFTER
 * and ROLLBACK checks refresh combined stock, unit history and lot cost.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeRunSqlDto;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.ICawMsg;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.ejb.checker.dualunit.DualUnitLib;
import com.zaldator.erp.trdg.share.entity.NegativeStockInfo;
import com.zaldator.erp.trdg.share.interfaces.local.StockLocal;
import com.zaldator.erp.trdg.share.message.TrdgError;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Each annotated method returns null when it has nothing to report, or a CheckMsg describing the
 * failure. The only instance state is the flag key below, so calls share nothing through this
 * object.
 */
public class StockChecker {

	/**
	 * Key read from the request's JSON parameters. When it is true, every check that reads it
	 * returns null at once, so a caller can bypass stock processing for a single save or delete.
	 */
	String skipStockChecker = "skipStockChecker";

	/**
	 * Stops a save when the module posts inventory for the business entity but no stock
	 * configuration row applies to this document. For six stock modules it then clears isInventory
	 * on every footer row before saving. Expects the main data's first row to carry beId.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 101, actionBreaker = true)
	public CheckMsg chkInventoryConf(SeSaveParam param) {
		// fastjson's getBooleanValue gives false for a missing key, so the flag only takes effect
		// when the caller sends it.
		if(param.getJsonParam().getBooleanValue(this.skipStockChecker)) return null;

		// Only documents of the trading app module, or those edited through a trading user-defined
		// editor, are processed; anything else passes untouched.
		if (!MacUtil.matchAppModule(param.getModule(), "ce01_trdg") &&
				!TradeUtil.isTradingUdfEditor(param.getMenuCode())) {
			return null;
		}

		String moduleName = param.getModule();

		SqlEntity entity = param.getSqlEntity();

		Long beId = entity.getMainData().getLong(1, "beId");
		// A configuration is only required when the module keeps inventory transactions for this
		// beId.
		if (TradeUtil.checkInventoryModule(beId, moduleName)) {
			//Search the available inventory conf
			SqlTable v_stockconf = StockCheckerUtil.getEffectiveConf(entity, TradeUtil.getInventoryConfTable(beId, moduleName));
			if (v_stockconf == null || v_stockconf.size() == 0) {
				return CheckMsgLib.createMsg(TrdgError.INV_CONFIG_NOT_EXISTS, "");
			}
		}

		//As it was not in the stockconf but reset the isInventory as false
		if (MacUtil.isIn(moduleName, new String[] {"dn", "siso", "sret", "an", "pi", "pret"})) {
			Module module = CawGlobal.getModule(moduleName);
			// The module parameter mainFooter names the detail table; a module without it, or with
			// an empty footer, is left as it is.
			if (module != null && module.getParam().containsKey("mainFooter")) {
				SqlTable mainFooter = entity.getData(module.getParam().get("mainFooter"));
				if (mainFooter != null && mainFooter.size() > 0) {
					for (int rec : mainFooter) {
						mainFooter.setValue(rec, "isInventory", false);
					}
				}
			}
		}

		return null;
	}

	/**
	 * Refuses to save a document dated inside a closed stock period. It passes isSave as true, so
	 * an existing document's stored copy is checked as well as the edited values.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 140, actionBreaker = true)
	public CheckMsg lockDateScSave(SeSaveParam param) {
		if(param.getJsonParam().getBooleanValue(this.skipStockChecker)) return null;

		CheckMsg msg = null;

		if(!MacUtil.matchAppModule(param.getModule(), "ce01_trdg") &&
				!TradeUtil.isTradingUdfEditor(param.getMenuCode())) {
			return msg;
		}

		SqlEntity entity = param.getSqlEntity();

		Long beId = entity.getMainData().getLong(1, "beId");
		//check inventory tran maintain or not
		if(!TradeUtil.checkInventoryModule(beId, param.getModule())) {
			return msg;
		}

		// The stored document is loaded inside chkStkCloseDate because only a save with an id
		// above zero has a stored version.
		return chkStkCloseDate(beId, param.getModule(), entity, CoreError.FROZENSAVEERROR, true);

	}

	/**
	 * Delete counterpart of lockDateScSave. The delete param carries only the entity id, so the
	 * stored entity is loaded to read beId and the document dates. If the EAO or the entity cannot
	 * be found, the delete goes ahead without the date check.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 140, actionBreaker = true)
	public CheckMsg lockDateScDelete(SeDeleteParam param) {
		if(param.getJsonParam().getBooleanValue(this.skipStockChecker)) return null;

		CheckMsg msg = null;

		if(!MacUtil.matchAppModule(param.getModule(), "ce01_trdg") &&
				!TradeUtil.isTradingUdfEditor(param.getMenuCode())) {
			return msg;
		}

		SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
		if(curdEao == null) {
			CawLog.error("SqlEntityEAOLocal is null");
			return msg;
		}

		SeReadParam readParam = new SeReadParam(param.getModule());
		readParam.setEntityId(param.getEntityId());
		SqlEntity entity = curdEao.loadEntity(readParam);
		if(entity == null) {
			 return msg;
		}

		Long beId = entity.getMainData().getLong(1, "beId");
		//check inventory tran maintain or not
		if(!TradeUtil.checkInventoryModule(beId, param.getModule())) {
			return msg;
		}

		// isSave stays false here because the loaded entity already is the stored version.
		return chkStkCloseDate(beId, param.getModule(), entity, CoreError.FROZENDELETEERROR);

	}

	/**
	 * Runs only for saves flagged from_bpm, and it does not read skipStockChecker. With order 189
	 * it runs just before upLotnoSave at 190. It restores lot-number details on the entity when
	 * the business entity uses lot numbers and the module keeps either inventory or lot-number
	 * transactions.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 189, actionBreaker = true)
	public CheckMsg restoreLotno(SeSaveParam param) {
		
		CheckMsg msg = null;

		if(!param.getJsonParam().getBooleanValue("from_bpm")) return msg;
		
		if (!MacUtil.matchAppModule(param.getModule(), "ce01_trdg") &&
				!TradeUtil.isTradingUdfEditor(param.getMenuCode())) {
			return null;
		}

		String moduleName = param.getModule();

		SqlEntity entity = param.getSqlEntity();

		long beId = entity.getMainData().getLong(1, "beId");
		// getUseLotno is called two ways: with beId it reads the company-level lot setting, and
		// with the module name it tells whether that module keeps lot transactions.
		boolean useLotno = TradeUtil.getUseLotno(beId);
		//check inventory tran maintain or not
		boolean stockEditor = TradeUtil.checkInventoryModule(beId, moduleName);
		//		check inventory lotno tran maintain or not
		boolean lotnoEditor = TradeUtil.getUseLotno(moduleName);
		// Both conditions are needed: the company uses lots, and the module posts stock or lot
		// transactions.
		if (useLotno && (stockEditor || lotnoEditor)) {
			//Search the available inventory conf
			SqlTable v_stockconf = StockCheckerUtil.getEffectiveConf(entity, TradeUtil.getInventoryConfTable(beId, moduleName));
			if (v_stockconf != null && v_stockconf.size() > 0) {
				TradeLotnoUtil.restoreLotnoInfo(entity, beId, moduleName, v_stockconf);
			}
		}

		return msg;
	}

	/**
	 * Prepares lot numbers before the save. The steps are: set lot flags, then either auto-assign
	 * lots or validate the user-entered ones, then generate lot records, then insert lot-cost
	 * rows. The first step that returns a message ends the check with that message.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 190, actionBreaker = true)
	public CheckMsg upLotnoSave(SeSaveParam param) {
		if(param.getJsonParam().getBooleanValue(this.skipStockChecker)) return null;

		if (!MacUtil.matchAppModule(param.getModule(), "ce01_trdg") &&
				!TradeUtil.isTradingUdfEditor(param.getMenuCode())) {
			return null;
		}

		CheckMsg msg = null;

		String moduleName = param.getModule();

		Module module = CawGlobal.getModule(moduleName);
		// Modules not bound to a business entity have no beId to work with and are skipped, as are
		// saves marked import_check.
		if(module != null && !module.isUseBe()) return msg;
		
		if(param.getJsonParam().getBooleanValue("import_check")) return msg;
		
		SqlEntity entity = param.getSqlEntity();

		Long beId = entity.getMainData().getLong(1, "beId");
		//check inventory or lotno tran maintain or not
		if (TradeUtil.checkInventoryModule(beId, moduleName) || TradeUtil.getUseLotno(moduleName)) {
			// Auto-assignment is the default. It can only be switched off through the module
			// parameter when no effective configuration is found and the default configuration is
			// used instead.
			boolean autoAssigned = true;
			//Search the available inventory conf
			SqlTable v_stockconf = StockCheckerUtil.getEffectiveConf(entity, TradeUtil.getInventoryConfTable(beId, moduleName));
			// Fallback example: no effective configuration and a module parameter
			// autoAssignedLotno of "false" means the branch below only checks the lots already
			// entered.
			if(v_stockconf == null ) {
				v_stockconf = TradeLotnoUtil.getDefaultConf(beId, moduleName);
				if(module.getParam().containsKey("autoAssignedLotno")) {
					autoAssigned = ConvertLib.toBoolean(module.getParam().get("autoAssignedLotno"));
				}
			}

			// With neither an effective nor a default configuration there are no lot rules, so the
			// save proceeds.
			if (v_stockconf == null || v_stockconf.size() == 0) {
				return msg;
			}

			TradeLotnoUtil.initLotnoFlag(entity, beId, moduleName, v_stockconf);

			// On the auto path, shop-server saves need both the request flag and the ce01_possync
			// flag. After assignment, clearLotnoId is applied with the same configuration.
			if(autoAssigned) {
				boolean isShopServer = param.getJsonParam().getBooleanValue("isShopServer") && MacUtil.getFlag("ce01_possync");

				msg = TradeLotnoUtil.autoAssignedLotno(isShopServer, entity, beId, moduleName, v_stockconf);
				if(msg != null) return msg;
				
				TradeLotnoUtil.clearLotnoId(entity, beId, moduleName, v_stockconf);
				
			}else {
				msg = TradeLotnoUtil.chkAssignedLotno(entity, beId, moduleName, v_stockconf);
				if(msg != null) return msg;
			}

			// Both paths then generate lot information and insert lot cost, in that order. The
			// lot-cost result is the method's result.
			msg = TradeLotnoUtil.autoGenerateLotnoInfo(entity, beId, moduleName, v_stockconf);
			if(msg != null) return msg;

			msg = TradeLotnoUtil.insertLotCost(entity, beId, moduleName, v_stockconf);
			
		}
		return msg;

	}

	/**
	 * Updates the dual-unit lot table before save, at order 200. All four gates must pass: dual
	 * units enabled, lot numbers used, the module uses a lot table, and the module keeps
	 * inventory. Any failed gate returns null.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 200, actionBreaker = true)
	public CheckMsg updateDualUnitLotnoTable(SeSaveParam param) {
		if(param.getJsonParam().getBooleanValue(this.skipStockChecker)) return null;

		if (!MacUtil.matchAppModule(param.getModule(), "ce01_trdg") &&
				!TradeUtil.isTradingUdfEditor(param.getMenuCode())) {
			return null;
		}

		CheckMsg msg = null;
		Module module = CawGlobal.getModule(param.getModule());
		if(module != null && module.isUseBe() ) {
			SqlTable mainData = param.getSqlEntity().getMainData();
			long beId = mainData.getLong(1, "beId");
			// use duel unit, use lotno, check lotnotran, check inventory tran
			if(!TradeUtil.isDualUnitEnabled(beId)) return msg;
			if(!TradeUtil.getUseLotno(beId)) return msg;
			if(!TradeUtil.checkUseLotnoTable(beId, param.getModule())) return msg;
			if(!TradeUtil.checkInventoryModule(beId, param.getModule())) return msg;

			msg = DualUnitLib.updateDualUnitLotnoTable(param.getSqlEntity());
		}
		return msg;

	}


	/**
	 * Runs inside the save transaction at order 310, after upStkSave at 300. It queues a lot-cost
	 * refresh, then collects this document's lotcost ids. It finds those that no configured lot
	 * table still references for this header. If chk_speclotno_used reports any of them as used,
	 * the save is refused; otherwise a delete of the orphans is queued.
	 */
	@EntityCheck(range = CheckRange.SAVING, type = CheckType.SAVE, checkOrder = 310, actionBreaker = true)
	public CheckMsg upLotnoSaving(SeSaveParam param, Connection conn) {
		if(param.getJsonParam().getBooleanValue(this.skipStockChecker)) return null;

		if(!MacUtil.matchAppModule(param.getModule(), "ce01_trdg") &&
				!TradeUtil.isTradingUdfEditor(param.getMenuCode())) {
			return null;
		}

		String moduleName = param.getModule();

		Module module = CawGlobal.getModule(moduleName);
		// Non-BE modules and import_check saves are skipped. The second isUseBe test below
		// therefore only guards against a null module.
		if(module != null && !module.isUseBe()) return null;

		if(param.getJsonParam().getBooleanValue("import_check")) return null;
		
		if(module != null && module.isUseBe()) {
			SqlTable mainData = param.getSqlEntity().getMainData();
			Long beId = mainData.getLong(1, "beId");
			if(TradeUtil.getUseLotno(beId)) {
				if(module.getParam().containsKey("mainFooter")) {

					//Search the available inventory conf
					SqlTable v_stockconf = TradeUtil.getInventoryConfTable(beId, param.getModule());
					if(v_stockconf == null) {
						v_stockconf = TradeLotnoUtil.getDefaultConf(beId, moduleName);
					}

					if (v_stockconf != null && v_stockconf.size() > 0) {
						// For import_save the two queued statements are not added, but the
						// used-lot check below still runs and can still refuse the save.
						if(!param.getJsonParam().getBooleanValue("import_save")) {
							// Single quotes in the code are doubled to form an SQL literal; for
							// example, the code A'1 becomes 'A''1'.
							param.getSqlAfter().add("call uplotcostuc(" + beId + "," + mainData.getLong(1, "id") + ",'" +
								param.getModule() + "','" + mainData.getValueStr(1, "code").replace("'", "''") + "','','')");
						}

						// The list is seeded with -1 so the IN clause is never empty; ids 7 and 9
						// give "-1,7,9".
						String lotIds = "-1";
						StringBuilder sb = new StringBuilder();
						sb.append("select id from lotcost where beId =" + beId);
						sb.append(" and lotcost.tranType = '" + param.getModule() + "'");
						sb.append(" and lotcost.tranCode = '" + mainData.getValueStr(1, "code").replace("'", "''") + "'");
						// Queries on conn run within the current save, so they see the rows this
						// save has written.
						List<SqlTable> chkResults = MacCheckerUtil.getSqlResults(conn, sb.toString());
						if(chkResults != null && chkResults.size()>0) {
							SqlTable lotTable = chkResults.get(0);
							if(lotTable != null && lotTable.size() > 0) {
								for(int rec : lotTable) {
									lotIds = lotIds + "," + lotTable.getLong(rec, "id");
								}
							}
						}
						// sb1 is the delete and sb2 the matching select, joined to this header row
						// in the main table. Both receive the same not-exists clause for each
						// configuration row, so the ids checked for use are the ids that will be
						// deleted.
						StringBuilder sb1 = new StringBuilder();
						sb1.append(" delete from lotcost where id in (" + lotIds + ") ");
						StringBuilder sb2 = new StringBuilder();
						sb2.append(" select l.id from lotcost l, " + module.getMainTable() + " m");
						sb2.append(" where m.id =" + mainData.getLong(1, "id"));
						sb2.append(" and l.id in (" + lotIds + ")");
						// Each configuration row names a lot table (lotnoTableName) and its column
						// (lotnoName) holding the lotcost id. A lot survives if any of those
						// tables references it under this header's hId.
						if(v_stockconf != null && v_stockconf.size() > 0) {
							for(int rec = 1; rec <= v_stockconf.size(); rec++) {
								sb1.append(" and not exists( select 1 from "+v_stockconf.getValueStr(rec, "lotnoTableName"));
								sb1.append(" as b where lotcost.tranId = b.hId and lotcost.id = b." + v_stockconf.getValueStr(rec, "lotnoName") + ")");
								sb2.append(" and not exists( select 1 from "+v_stockconf.getValueStr(rec, "lotnoTableName"));
								sb2.append(" as b where m.id = b.hId and l.id = b." + v_stockconf.getValueStr(rec, "lotnoName") + ")");
							}
						}
						List<SqlTable> results = MacCheckerUtil.getSqlResults(conn, sb2.toString());
						if(results!= null && results.size() > 0) {
							SqlTable delLotno = results.get(0);
							if(delLotno != null && delLotno.size() > 0) {
								// The orphan ids are passed to chk_speclotno_used as XML built
								// from the id column. Any rows returned are sent back as
								// LOTNO_USED, with the rows attached as JSON.
								SqlTable usedLotno = CawDs.getSqlResult("call chk_speclotno_used(" +
										mainData.getLong(1, "id") + ", '" + param.getModule() + "', '" +
										MacXMLUtil.buildXmlString(delLotno, new String[] {"id"}) + "')");
								if(usedLotno != null && usedLotno.size() > 0) {
									CheckMsg msg = CheckMsgLib.createMsg(TrdgError.LOTNO_USED, "");
					            	msg.setJsonStr(MacJSONUtil.objectToJson(usedLotno));
									return msg;
								}
							}
						}
						
						// The delete is queued only once the used-lot check has passed.
						if(!param.getJsonParam().getBooleanValue("import_save")) {
							param.getSqlAfter().add(sb1.toString());
						}
						
					}
				}
			}
		}
		return null;
	}

	/**
	 * Before a delete, asks the stock EJB whether this transaction's lots are used elsewhere; if
	 * so, the delete is refused with the rows as JSON. Otherwise it queues deletion of every
	 * lotcost row tied to this module and entity id. Unlike the save path it matches on tranId,
	 * not tranCode, and reads through CawDs instead of a save connection.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 400, actionBreaker = true)
	public CheckMsg upLotnoDelete(SeDeleteParam param) {
		if(param.getJsonParam().getBooleanValue(this.skipStockChecker)) return null;

		if(!MacUtil.matchAppModule(param.getModule(), "ce01_trdg") &&
				!TradeUtil.isTradingUdfEditor(param.getMenuCode())) {
			return null;
		}

		Module module = CawGlobal.getModule(param.getModule());
		if(module != null && module.isUseBe()) {
			StockLocal search = TradeCheckUtil.getStockEJB();
			// Without the stock EJB the lot check cannot run, so the delete is stopped with a
			// NULL_EXCEPTION message.
			if (search == null) {
				return CheckMsgLib.createMsg(CawError.NULL_EXCEPTION, "StockLocal is can not access");
			}
			SqlTable myTable = search.chkLotnoUsed(param.getEntityId(), param.getModule());
			if(myTable != null && myTable.size() > 0) {
				CheckMsg msg = CheckMsgLib.createMsg(TrdgError.LOTNO_USED, "");
            	msg.setJsonStr(MacJSONUtil.objectToJson(myTable));
				return msg;
			}

			// The same -1 seed keeps the IN list valid when the transaction has no lotcost rows.
			String lotIds = "-1";
			StringBuilder sb = new StringBuilder();
			sb.append("select id from lotcost ");
			sb.append(" where lotcost.tranType = '" + param.getModule() + "'");
			sb.append(" and lotcost.tranId = " + param.getEntityId());
			SqlTable lotTable = CawDs.getResult(sb.toString());
			if(lotTable != null && lotTable.size() > 0) {
				for(int rec : lotTable) {
					lotIds = lotIds + "," + lotTable.getLong(rec, "id");
				}
			}
			SeRunSqlDto dto = new SeRunSqlDto();
			dto.setSql("delete from lotcost where id in (" + lotIds + ");");
			param.getSqlAfterDtos().add(dto);
				
		}
		return null;
	}

	/**
	 * Adds at most one locator to msg. It finds the configuration row whose id equals stockConfId,
	 * then the first footer row of that configuration's footer table whose itemNo matches. The
	 * locator points at that row's proFieldName column. It adds nothing if either key is empty,
	 * the footer table is missing, empty or lacks itemNo, or no row matches. Rows are numbered
	 * from 1.
	 */
	private void setLocator(CheckMsg msg, String stockConfId, String itemNo,
			SqlEntity entity, SqlTable stockconf) {
		if(StringLib.isEmpty(stockConfId) || StringLib.isEmpty(itemNo)) return;

		for (int rec = 1; rec <= stockconf.size(); rec++) {
			if (!stockConfId.equals(stockconf.getValueStr(rec, "id"))) continue;

			MsgLocator locator = new MsgLocator(stockconf.getValueStr(rec, "footerTableName"), stockconf.getValueStr(rec, "proFieldName"));
			SqlTable footerData = entity.getData(stockconf.getValueStr(rec, "footerTableName"));
			// Only the first configuration row with this id is used; a footer that cannot be
			// searched ends the search.
			if (footerData == null || footerData.size() <= 0 || !footerData.isFieldExist("itemNo")) break;

			for (int j = 1; j <= footerData.size(); j++) {
				if (footerData.getValueStr(j, "itemNo").equals(itemNo)) {
					locator.setRow(j);
					msg.getLocators().add(locator);
					return;
				}
			}
			break;
		}

	}

	/**
	 * Posts stock within the save transaction at order 300. upallstk builds the SQL that generates
	 * allstock rows, and that SQL is run on conn. The check then looks for lines posted by more
	 * than one configuration and, unless this is a shop-server save, checks for negative stock.
	 * Finally it queues the isInventory update for the six stock modules. Each stage can return a
	 * message that stops the save.
	 */
	@EntityCheck(range = CheckRange.SAVING, type = CheckType.SAVE, checkOrder = 300, actionBreaker = true)
	public CheckMsg upStkSave(SeSaveParam param, Connection conn) {
		if(param.getJsonParam().getBooleanValue(this.skipStockChecker)) return null;

		if(!MacUtil.matchAppModule(param.getModule(), "ce01_trdg") &&
				!TradeUtil.isTradingUdfEditor(param.getMenuCode())) {
			return null;
		}

		// Shop-server mode needs both the request flag and the ce01_possync flag.
		boolean isShopServer = param.getJsonParam().getBooleanValue("isShopServer") && MacUtil.getFlag("ce01_possync");

		CheckMsg msg = null;
		Long beId = param.getSqlEntity().getMainData().getLong(1, "beId");
		Long tranId = param.getSqlEntity().getMainData().getLong(1, "id");
		// status is only compared with "Y", for the negative-stock option that limits checking to
		// one document status.
		String apvStatus = param.getSqlEntity().getMainData().getString(1, "status");

		SqlTable stockconf = StockCheckerUtil.getEffectiveConf(param.getSqlEntity(),
				TradeUtil.getInventoryConfTable(beId, param.getModule()));

		CawLog.info("upStkSave 1:" + DateLib.dateTimeToString(DateLib.getCurTime()));

		// upallstk returns null or a CheckMsg, which becomes the result directly, or a List of SQL
		// strings to run.
		Object result = StockCheckerUtil.upallstk(param.getModule(), param.getSqlEntity(), stockconf);

		CawLog.info("upStkSave 2:" + DateLib.dateTimeToString(DateLib.getCurTime()));
		if(result == null || result instanceof CheckMsg) {
			msg = (CheckMsg)result;
		}else if(result instanceof List){
			List<String> sqlList = (List<String>) result;
			// Run the SQL to generate allStock
			boolean status = true;
			try {
				// Any exception from running the list becomes status false, which leads to the
				// INV_CONFIG message further down unless this is a shop-server save.
				status = MacCheckerUtil.runSqlList(conn, sqlList);
			} catch (Exception e) {
				status = false;
			}
			if(status) {
				// Groups the allstock rows this document produced by footer table, item, product
				// and location, and concatenates the stock configuration ids of each group. Two
				// distinct ids in one group mean two configurations posted the same line.
				StringBuilder sb = new StringBuilder();
				sb.append(" select b.footerTableName, a.itemNo, a.proId, a.locId, group_concat(a.stockConfId separator ',') as stockConf" );
				sb.append("  from allstock a, stockconf b ");
				sb.append(" where a.tranId = " + tranId);
				sb.append(" and a.tranType = '" + param.getModule() + "'");
				sb.append(" and a.stockConfId = b.id");
				sb.append(" group by b.footerTableName, a.itemNo, a.proId, a.locId");

				List<SqlTable> tableList = MacCheckerUtil.getSqlResults(conn, sb.toString());
				if(tableList!= null && tableList.size() == 1) {
					if(tableList.get(0).size() > 0) {
						SqlTable chkTable = tableList.get(0);
						for(int rec = 1; rec <= chkTable.size(); rec++) {
							// Duplicate ids are dropped first: "5,5" counts as one configuration
							// and passes, while "5,8" is reported, with a locator at the line
							// found through configuration 5.
							if(chkTable.getValueStr(rec, "stockConf").contains(",")) {
								String[] array = chkTable.getValueStr(rec, "stockConf").split(",");
								List<String> chkList = new ArrayList<>();
								for(String key : array) {
									if(!chkList.contains(key)) {
										chkList.add(key);
									}
								}
								if(chkList.size() > 1) {
									Map<String, Object> params = new HashMap<>();
									params.put("beId", beId);
									// One HTML message covers all duplicates; each duplicated line
									// only adds a locator. The JSON of params has its double
									// quotes turned into single quotes because it sits inside a
									// double-quoted onclick attribute; for example, {"beId":3}
									// becomes {'beId':3}.
									if(msg == null) {
										msg = CheckMsgLib.createMsg(TrdgError.GEN_ALLSTOCK_DUP, "");
										msg.setHtmlMessage(true);
										msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.genAllstockDuplicated").replace("%stkConf%", "<a onclick=\"top.myApp.openFrame('stkConf'," + JSONObject.toJSONString(params).replace("\"", "'") + ")\">[" + CawGlobal.getMess("ce01_trdg.stockOnConf") + "]</a>"));
									}
									setLocator(msg, chkList.get(0), chkTable.getValueStr(rec, "itemNo"), param.getSqlEntity(), stockconf);
								}
							}
						}
						if(msg != null) return msg;
					}
				}
			}

			// A shop-server save returns here with msg still null. It therefore skips the
			// negative-stock check, the INV_CONFIG message for a failed SQL run and the
			// isInventory update.
			if(isShopServer) return msg;

			if(status) {
				SqlTable tradingSetting = TradeUtil.getTradingSettingData(beId);
				if(tradingSetting != null && tradingSetting.size() > 0) {
					boolean allowNs = tradingSetting.getBoolean(1, "allowNs");
					boolean chkNSAllStk = tradingSetting.getBoolean(1, "chkNSAllStk");
					boolean chkNSApvStkOnly = tradingSetting.getBoolean(1, "chkNSApvStkOnly");
					// The check runs only when negative stock is not allowed and either all stock
					// is checked, or only documents with status Y are checked and this one is Y.
					// With allowNs false, chkNSAllStk false, chkNSApvStkOnly true and status N,
					// nothing is checked.
					if(!allowNs && (chkNSAllStk || (chkNSApvStkOnly && apvStatus.equals("Y")))) {
						String skipXml = StockCheckerUtil.getSkipStockXml(param.getModule(), tranId);
						// The procedure runs on the save connection, so it sees the allstock rows
						// just generated; getSkipStockXml supplies its last argument.
						String sql = "call asavechkstk3(" + beId +  ", " + tranId +  ",'" + param.getModule() + "'" +  ", 0, '" + skipXml + "')";
						List<SqlTable> tableList = MacCheckerUtil.getSqlResults(conn, sql);
						if(tableList != null && tableList.size() > 0) {
							// reGenStockTable needs exactly four result sets and returns only the
							// lines whose running balance goes negative.
							SqlTable chkData = reGenStockTable(beId, tableList);
							if(chkData != null && chkData.size() > 0) {
								msg = CheckMsgLib.createMsg(TrdgError.NEGATIVESTOCK, "ce01_core.negativeStock");
				            	NegativeStockInfo info = new NegativeStockInfo();
				            	info.setBeId(beId);
				            	info.setModule(param.getModule());
				            	info.setChkData(chkData);
				            	msg.setJsonStr(MacJSONUtil.objectToJson(info));

				            	// Locators are added for every footer row whose proId matches a
				            	// negative line, so a product that appears on several rows is
				            	// marked on each.
				            	SqlTable footer = param.getSqlEntity().getData(CawGlobal.getModule(param.getModule()).getParam().get("mainFooter"));
				            	if(footer != null && footer.size() > 0) {
				            		MsgLocator locator = new MsgLocator(CawGlobal.getModule(param.getModule()).getParam().get("mainFooter"), "proId");
				            		for(int i=1; i<=chkData.size(); i++) {
				            			for(int j=1; j<=footer.size(); j++) {
				            				if(footer.getLong(j, "proId") == chkData.getLong(i, "proId")) {
				            					locator.setRow(j);
					            				msg.getLocators().add(locator);
				            				}
				            			}
				            		}
				            	}
				            	return msg;
							}
						}
					}
				}

			}else {
				// The generation SQL failed, which is reported as an inventory configuration
				// error.
				msg = CheckMsgLib.createMsg(TrdgError.INV_CONFIG, "ce01_trdg.inventoryConfigError");
				msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.inventoryConfigError"));
			}

			// After a clean run, the six stock modules get an update queued that sets isInventory
			// to 1 on the stored footer rows whose flag is true in the entity, matched by
			// footerKey within this header.
			if(msg == null) {
				if(MacUtil.isIn(param.getModule(), new String[] {"dn", "siso", "sret", "an", "pi", "pret"})) {
					Module module = CawGlobal.getModule(param.getModule());
					if(module != null && module.getParam().containsKey("mainFooter")) {
						String tableName = module.getParam().get("mainFooter");
						SqlTable mainFooter = param.getSqlEntity().getData(tableName);
						if(mainFooter != null && mainFooter.size() > 0) {
							String keyStr = "";
							for(int rec : mainFooter) {
								if(mainFooter.getBoolean(rec, "isInventory")) {
									if(!StringLib.isEmpty(keyStr)) keyStr += ",";
									// Backslashes are doubled, then quotes, so the key is a valid
									// literal: a\b'c becomes 'a\\b''c'. Keys are joined with
									// commas.
									keyStr += "'" + mainFooter.getValueStr(rec, "footerKey").replace("\\", "\\\\").replace("'", "''") + "'";
								}

							}
							if(!StringLib.isEmpty(keyStr)) {
								StringBuilder sb = new StringBuilder();
								sb.append(" update " + tableName );
								sb.append(" set isInventory = 1");
								sb.append(" where hId = " + tranId);
								sb.append(" and footerKey in (" + keyStr + ")");

								param.getSqlAfter().add(sb.toString());
							}


						}
					}
				}
			}
		}
		return msg;
	}

	/**
	 * Stops saves for any module that has a combined-stock configuration while a combined-stock
	 * reset is running. This check has no trading-module gate.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 101, actionBreaker = true)
	public CheckMsg chkResetComStockRunning(SeSaveParam param) {
		if(param.getJsonParam().getBooleanValue(this.skipStockChecker)) return null;

		CheckMsg msg = null;

		SqlTable confTable = ComStockUtil.getAvailConfTable(param.getModule());
		if(confTable == null || confTable.size() <= 0) return msg;

		boolean status = ComStockUtil.isResetComStockRunning(false);
		if(status) {
			msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
			msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.resetComStockRunning"));
		}
		return msg;
	}

	/**
	 * Refreshes combined stock for the saved transaction id, but only when the save passed and was
	 * not an import_save.
	 */
	@EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE, checkOrder = 101)
	public CheckMsg upComStockSave(SeSaveParam param) {
		if(param.getJsonParam().getBooleanValue(this.skipStockChecker)) return null;

		if(!param.isPass()) return null;

		if(param.getJsonParam().getBooleanValue("import_save")) return null;
		
		Long tranId = param.getSqlEntity().getMainData().getLong(1, "id");

		ComStockUtil.updateComStock(false, param.getModule(), tranId.longValue());


		return null;

	}

	/**
	 * Delete counterpart of the reset-running check: the same configuration lookup and the same
	 * FAILED_SAVE message.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 101, actionBreaker = true)
	public CheckMsg chkResetComStockRunning(SeDeleteParam param) {
		if(param.getJsonParam().getBooleanValue(this.skipStockChecker)) return null;

		CheckMsg msg = null;

		SqlTable confTable = ComStockUtil.getAvailConfTable(param.getModule());
		if(confTable == null || confTable.size() <= 0) return msg;

		boolean status = ComStockUtil.isResetComStockRunning(false);
		if(status) {
			msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
			msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.resetComStockRunning"));
		}
		return msg;
	}


	/**
	 * Updates combined stock for the deleted entity after the delete. The map passed in is new and
	 * empty, so nothing carries over between calls.
	 */
	@EntityCheck(range = CheckRange.AFTER, type = CheckType.DELETE, checkOrder = 101)
	public CheckMsg upComStockDelete(SeDeleteParam param) {
		if(param.getJsonParam().getBooleanValue(this.skipStockChecker)) return null;

		Map<String,  List<Long>> updatedMap = new HashMap<>();

		ComStockUtil.updateComStock(true, false, param.getModule(), param.getEntityId(), updatedMap);

		return null;
	}


	/**
	 * Queues removal of this transaction's allstock, stockmovement and promovement rows, keyed by
	 * module and entity id, to run with the delete.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 300, actionBreaker = true)
	public CheckMsg upStkDelete(SeDeleteParam param) {
		if(param.getJsonParam().getBooleanValue(this.skipStockChecker)) return null;

		if(!MacUtil.matchAppModule(param.getModule(), "ce01_trdg") &&
				!TradeUtil.isTradingUdfEditor(param.getMenuCode())) {
			return null;
		}

		param.getSqlAfter().add(" delete from allstock where tranType = '" + param.getModule() + "' and tranId = " + param.getEntityId() );
		param.getSqlAfter().add(" delete from stockmovement where tranType = '" + param.getModule() + "' and tranId = " + param.getEntityId() );
		param.getSqlAfter().add(" delete from promovement where tranType = '" + param.getModule() + "' and tranId = " + param.getEntityId() );

		return null;
	}

	// for stock save check
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 200, actionBreaker = true)
	public CheckMsg stockSaveChk(SeSaveParam param) {
		// Negative-stock check before save at order 200, before the SAVING stage generates stock.
		// Imports under check and BPM saves skip it.
		if(param.getJsonParam().getBooleanValue(this.skipStockChecker)) return null;

		if(!MacUtil.matchAppModule(param.getModule(), "ce01_trdg") &&
				!TradeUtil.isTradingUdfEditor(param.getMenuCode())) {
			return null;
		}
		if(param.getJsonParam().getBooleanValue("import_check")) return null;
		
		if(param.getJsonParam().getBooleanValue("from_bpm")) return null;
		
		return StockCheckerUtil.negativeStockChk(param);
	}

	// for stock delete check
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 200, actionBreaker = true)
	public CheckMsg stockDeleteChk(SeDeleteParam param) {
		// Delete counterpart; unlike the save check, import and BPM flags do not skip it.
		if(param.getJsonParam().getBooleanValue(this.skipStockChecker)) return null;

		if(!MacUtil.matchAppModule(param.getModule(), "ce01_trdg") &&
				!TradeUtil.isTradingUdfEditor(param.getMenuCode())) {
			return null;
		}

		return StockCheckerUtil.negativeStockChk(param);
	}
	
	// for dual unit stock save check
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 201, actionBreaker = true)
	public CheckMsg dualUnitStockSaveChk(SeSaveParam param) {
		// Dual-unit negative-stock check at order 201, right after the single-unit check, with the
		// same import and BPM skips.
		if(param.getJsonParam().getBooleanValue(this.skipStockChecker)) return null;

		if(!MacUtil.matchAppModule(param.getModule(), "ce01_trdg") &&
				!TradeUtil.isTradingUdfEditor(param.getMenuCode())) {
			return null;
		}
		if(param.getJsonParam().getBooleanValue("import_check")) return null;
		
		if(param.getJsonParam().getBooleanValue("from_bpm")) return null;
		
		return DualUnitStockUtil.negativeStockChk(param);
	}

	// for dual unit stock delete check
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 201, actionBreaker = true)
	public CheckMsg dualUnitStockDeleteChk(SeDeleteParam param) {
		// Dual-unit counterpart for deletes, with no import or BPM skip.
		if(param.getJsonParam().getBooleanValue(this.skipStockChecker)) return null;

		if(!MacUtil.matchAppModule(param.getModule(), "ce01_trdg") &&
				!TradeUtil.isTradingUdfEditor(param.getMenuCode())) {
			return null;
		}

		return DualUnitStockUtil.negativeStockChk(param);
	}
	
	
	@EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
	public CheckMsg saveUnitHistory(SeSaveParam param) {
		// Records unit history after every trading save; skipStockChecker does not disable it.
		if(!MacUtil.matchAppModule(param.getModule(), "ce01_trdg") &&
				!TradeUtil.isTradingUdfEditor(param.getMenuCode())) {
			return null;
		}
		SqlEntity myEntity = param.getSqlEntity();
		DualUnitLib.saveUnitHistory(myEntity);

		return null;
	}

	@EntityCheck(range = CheckRange.AFTER, type = CheckType.DELETE)
	public CheckMsg deleteUnitHistory(SeDeleteParam param) {
		// Removes unit history for the deleted entity; skipStockChecker does not apply here
		// either.
		if(!MacUtil.matchAppModule(param.getModule(), "ce01_trdg") &&
				!TradeUtil.isTradingUdfEditor(param.getMenuCode())) {
			return null;
		}
		DualUnitLib.deleteUnitHistory(param.getModule(), param.getEntityId());

		return null;
	}

	// update lot cost after the save
	@EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
	public CheckMsg afterStockSavedChk(SeSaveParam param) {
		// After a save, refreshes lot cost through lotcostChk.
		if(param.getJsonParam().getBooleanValue(this.skipStockChecker)) return null;

		return lotcostChk (param);
	}

	// update lot cost after a rolled back save
	@EntityCheck(range = CheckRange.ROLLBACK, type = CheckType.SAVE)
	public CheckMsg rollBackStockSaved(SeSaveParam param) {
		// Also runs after a rolled-back save. lotcostChk passes the param's isPass() value to the
		// procedure, so the procedure receives 0 whenever the save did not pass.
		if(param.getJsonParam().getBooleanValue(this.skipStockChecker)) return null;

		return lotcostChk (param);
	}

	/**
	 * Returns null in every case. When the company uses lots and the module keeps inventory, it
	 * calls uplotcost on a new thread that nobody joins, so the check returns at once. Errors in
	 * that call never reach the save's result. The call goes through CawDs, not the save's
	 * connection. The flag passed is 1 when isPass() is true and 0 otherwise.
	 */
	private CheckMsg lotcostChk (SeSaveParam param) {
		CheckMsg msg = null;
		if(!MacUtil.matchAppModule(param.getModule(), "ce01_trdg") &&
				!TradeUtil.isTradingUdfEditor(param.getMenuCode())) {
			return msg;
		}

		SqlEntity entity = param.getSqlEntity();

		SqlTable mainData = entity.getMainData();
		Long beId = mainData.getLong(1, "beId");

		//check use lotno or not and Inventory tran maintain or not
		if(!TradeUtil.getUseLotno(beId) || !TradeUtil.checkInventoryModule(beId, param.getModule())) {
			return msg;
		}

		long tranId = mainData.getLong(1, "id");
		String tranType = param.getModule();
		String tranCode = mainData.getValueStr(1, "code");

		boolean status = (param instanceof SeSaveParam && param.isPass())?true: false;
		// Runs uplotcost outside the save thread
		Thread lotcostThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Only tranCode is quoted, with its single quotes doubled; beId, tranId and the
				// flag are numeric.
				String sql = "call uplotcost(" + beId + ", " + tranId + ", '" + tranType + "', '" + tranCode.replace("'", "''") + "', " + (status?"1":"0") + ")";
				CawDs.getSqlResults(sql);
			}
		});

		lotcostThread.start();

		return msg;
	}

	/**
	 * Delete form: isSave false, so the stored copy is not loaded again.
	 */
	private CheckMsg chkStkCloseDate(Long beId, String moduleName, SqlEntity entity, ICawMsg cawMsg) {
		return chkStkCloseDate(beId, moduleName, entity, cawMsg, false);
	}


	/**
	 * Returns a freeze message when a document date lies inside a configuration row's effDate to
	 * expDate window and is not after the company's stkClosed date. An empty expDate counts as the
	 * maximum date. Each configuration row is checked in turn, and a later failing row overwrites
	 * the message, so the last one found is returned. With isSave, the stored copy's date is
	 * tested too.
	 */
	private CheckMsg chkStkCloseDate(Long beId, String moduleName, SqlEntity entity, ICawMsg cawMsg, boolean isSave) {
		CheckMsg msg = null;
		//Search the available inventory conf
		SqlTable v_stockconf = TradeUtil.getInventoryConfTable(beId, moduleName);
		if (v_stockconf == null|| v_stockconf.size() == 0) {
			return msg;
		}

		// An id above zero means the document is already stored; a new document has no stored date
		// to compare.
		long tranId = entity.getMainData().getLong(1, "id");
		SqlEntity entity_v = null;
		if (tranId>0 && isSave) {
			SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
			if(curdEao == null) {
				CawLog.error("SqlEntityEAOLocal is null");
				return msg;
			}
			SeReadParam readParam = new SeReadParam(moduleName);
			readParam.setEntityId(tranId);
			entity_v = curdEao.loadEntity(readParam);
		}

		for (int rec = 1; rec <= v_stockconf.size(); rec++) {
			// Reads row 1 of the configuration's date table and field. The entity must contain
			// that table and the value must be a non-null Date.
			Date tranDate = (Date)entity.getData(v_stockconf.getString(rec, "dateTableName")).getValue(1, v_stockconf.getString(rec, "dateFieldName"));
			Date expDate = (Date) v_stockconf.getValue(rec, "expDate");
			if(DateLib.isEmptyDate(expDate)) {
				expDate = DateLib.getMaxDate();
			}
			// Example: a document dated inside the configuration window and on or before stkClosed
			// is refused; one dated after stkClosed passes.
			if (!tranDate.after(expDate) && !(tranDate.before((Date) v_stockconf.getValue(rec, "effDate"))	)
					&&  !tranDate.after((Date) MacUtil.getBeGlobalSetting(beId).getValue(1, "stkClosed"))
					) {
				msg = CheckMsgLib.createMsg(cawMsg, "");
				MsgLocator locator = new MsgLocator(v_stockconf.getString(rec, "dateTableName"), v_stockconf.getString(rec, "dateFieldName"));
				locator.setRow(1);
				msg.getLocators().add(locator);
				// The JSON payload has dateList, holding the translated closed-date label and
				// date, and fieldList, mapping "table^v^field" to the translated table and column
				// labels from the data dictionary cache.
				JSONObject dateList = new JSONObject();
				JSONObject fieldList = new JSONObject();
				dateList.put("frozenDate",
						CawGlobal.getMess("ce01_core.stkClosed") + ": "
								+ MacUtil.formatDate((Date) MacUtil.getBeGlobalSetting(beId)
										.getValue(1, "stkClosed")));
				DdTable table = (DdTable) CawCache.getObject("ddCache",
						v_stockconf.getString(rec, "dateTableName"));
				DdColumn column = table.getColumn().get(v_stockconf.getString(rec, "dateFieldName"));
				fieldList.put(v_stockconf.getString(rec, "dateTableName") + "^v^"
						+ v_stockconf.getString(rec, "dateFieldName"),
						CawGlobal.getMess(table.getMess()) + "-" + CawGlobal.getMess(column.getMess()));
				JSONObject showInfo = new JSONObject();
				showInfo.put("dateList", dateList);
				showInfo.put("fieldList", fieldList);
				msg.setJsonStr(MacJSONUtil.objectToJson(showInfo));
			}

			// Testing the stored copy blocks moving a frozen document's date into an open period.
			// The same row's expDate is reused for this test.
			if(isSave && entity_v != null) {
				tranDate = (Date)entity_v.getData(v_stockconf.getString(rec, "dateTableName")).getValue(1, v_stockconf.getString(rec, "dateFieldName"));
				if (!tranDate.after(expDate)
						&& !tranDate.before((Date) v_stockconf.getValue(rec, "effDate")) &&  !tranDate.after((Date) MacUtil.getBeGlobalSetting(beId).getValue(1, "stkClosed"))) {
					msg = CheckMsgLib.createMsg(cawMsg, "");
					MsgLocator locator = new MsgLocator(v_stockconf.getString(rec, "dateTableName"), v_stockconf.getString(rec, "dateFieldName"));
					locator.setRow(1);
					msg.getLocators().add(locator);
					JSONObject dateList = new JSONObject();
					JSONObject fieldList = new JSONObject();
					dateList.put("frozenDate",
							CawGlobal.getMess("ce01_core.stkClosed") + ": "
									+ MacUtil.formatDate((Date) MacUtil.getBeGlobalSetting(beId)
											.getValue(1, "stkClosed")));
					DdTable table = (DdTable) CawCache.getObject("ddCache",
							v_stockconf.getString(rec, "dateTableName"));
					DdColumn column = table.getColumn().get(v_stockconf.getString(rec, "dateFieldName"));
					fieldList.put(v_stockconf.getString(rec, "dateTableName") + "^v^"
							+ v_stockconf.getString(rec, "dateFieldName"),
							CawGlobal.getMess(table.getMess()) + "-" + CawGlobal.getMess(column.getMess()));
					JSONObject showInfo = new JSONObject();
					showInfo.put("dateList", dateList);
					showInfo.put("fieldList", fieldList);
					msg.setJsonStr(MacJSONUtil.objectToJson(showInfo));
				}

			}

		}

		return msg;
	}

	/**
	 * Takes the four result sets from asavechkstk3: movements, locations, products and lots. It
	 * builds running balances per location, product and lot in movement order, rounded to the
	 * quantity decimals. Each movement where bal drops below zero (when chkNSAllStk) or bal_a does
	 * (when chkNSApvStkOnly) becomes an output row with location, product and lot codes. Returns
	 * null for any other number of result sets.
	 */
	private SqlTable reGenStockTable(long beId, List<SqlTable> tableList) {

		if(tableList != null && tableList.size() == 4) {
			SqlTable stockTable = tableList.get(0);
			SqlTable retTable = stockTable.genEmptyTable();
			if(stockTable != null && stockTable.size() >0) {
				// Without a trading-setting row, every negative bal is reported and bal_a is
				// ignored.
				boolean chkNSAllStk = true;
				boolean chkNSApvStkOnly = false;
				SqlTable tradingSetting =TradeUtil.getTradingSettingData(beId);
				if(tradingSetting != null && tradingSetting.size()>0) {
					chkNSAllStk = tradingSetting.getBoolean(1, "chkNSAllStk");
					chkNSApvStkOnly =  tradingSetting.getBoolean(1, "chkNSApvStkOnly");
				}

				SqlTable locTable = tableList.get(1);
				SqlTable proTable = tableList.get(2);
				SqlTable lotnoTable = tableList.get(3);

				// Static indexes keyed by id strings let each negative line find its codes; seek
				// returns a row number above zero when found.
				ITableStaticIndex locIndex = new TableStaticIndexAdapter(locTable) {
					@Override
					public String getIndexKey() {
						return src.getValueStr(srcRow, "locId");
					}
				};
				locIndex.action();

				ITableStaticIndex proIndex = new TableStaticIndexAdapter(proTable) {
					@Override
					public String getIndexKey() {
						return src.getValueStr(srcRow, "proId");
					}
				};
				proIndex.action();

				ITableStaticIndex lotnoIndex = new TableStaticIndexAdapter(lotnoTable) {
					@Override
					public String getIndexKey() {
						return src.getValueStr(srcRow, "lotNoId");
					}
				};
				lotnoIndex.action();

				retTable.addField(new SqlTableField("locCode", String.class));
				retTable.addField(new SqlTableField("proCode", String.class));
				retTable.addField(new SqlTableField("lotnoCode", String.class));

				int qtyDeci = TradeUtil.getQtyStkDecimal(beId);

				List<StockLevel> negList = new ArrayList<>();
				Map<String, List<StockLevel>> stockMap = new HashMap<>();
				for(int rec : stockTable) {
					String locId = stockTable.getValueStr(rec, "locId");
					String proId = stockTable.getValueStr(rec, "proId");
					String lotNoId = stockTable.getValueStr(rec, "lotNoId");
					Date tDate = (Date) stockTable.getValue(rec, "tDate");
					Double bal = stockTable.getValueNum(rec, "bal");
					Double bal_a = stockTable.getValueNum(rec, "bal_a");
					// Running totals are kept per location, product and lot, joined as
					// "locId^v^proId^v^lotNoId".
					String key = locId + "^v^" + proId + "^v^" + lotNoId;
					List<StockLevel> stockList = new LinkedList<>();
					if(stockMap.containsKey(key)) {
						stockList = stockMap.get(key);
						if(stockList.size() > 0){
							StockLevel lastLevel = stockList.get(stockList.size() - 1);
							// Example: movements of 5, -3 and -4 for one key give 5, 2 and -2, so
							// only the third is reported.
							bal = MathLib.round(bal + lastLevel.getBal(), qtyDeci) ;
							bal_a = MathLib.round(bal_a + lastLevel.getBal_a(), qtyDeci) ;
						}
					}

					StockLevel sl = new StockLevel(locId, proId, lotNoId, tDate);
					sl.setBal(bal);
					sl.setBal_a(bal_a);

					// && binds tighter than ||, so either balance can qualify under its own
					// setting.
					if(bal < 0 && chkNSAllStk == true || bal_a < 0 && chkNSApvStkOnly == true ) {
						negList.add(sl);
					}

					stockList.add(sl);
					stockMap.put(key, stockList);
				}

				if(negList.size() > 0) {
					for(StockLevel sl : negList) {
						int rec = retTable.addRow();
						retTable.setValue(rec, "locId", sl.getLocId());
						retTable.setValue(rec, "proId", sl.getProId());
						retTable.setValue(rec, "lotNoId", sl.getLotNoId());
						retTable.setValue(rec, "tDate", sl.gettDate());
						retTable.setValue(rec, "bal", sl.getBal());
						retTable.setValue(rec, "bal_a", sl.getBal_a());

						int index = locIndex.seek(sl.getLocId());
						if(index > 0) {
							retTable.setValue(rec, "locCode", locTable.getValueStr(index, "code"));
						}
						index = proIndex.seek(sl.getProId());
						if(index > 0) {
							retTable.setValue(rec, "proCode", proTable.getValueStr(index, "code"));
						}

						index = lotnoIndex.seek(sl.getLotNoId());
						if(index > 0) {
							retTable.setValue(rec, "lotnoCode", lotnoTable.getValueStr(index, "lotno"));
						}
					}
				}
			}
			return retTable;
		}
		return null;
	}

	/**
	 * Snapshot of one location, product and lot at tDate. bal is the running balance checked under
	 * chkNSAllStk and bal_a the one checked under chkNSApvStkOnly.
	 */
	static class StockLevel implements Serializable{
		private static final long serialVersionUID = -1622510331874363381L;
		String locId;
		String proId;
		String lotNoId;
		Date tDate;
		Double bal;
		Double bal_a;
		Double neg_na;

		public StockLevel(String locId, String proId, String lotNoId, Date tDate) {
			this.locId = locId;
			this.proId = proId;
			this.lotNoId = lotNoId;
			this.tDate = tDate;
		}

		public String getLocId() {
			return locId;
		}

		public void setLocId(String locId) {
			this.locId = locId;
		}

		public String getProId() {
			return proId;
		}

		public void setProId(String proId) {
			this.proId = proId;
		}

		public String getLotNoId() {
			return lotNoId;
		}

		public void setLotNoId(String lotNoId) {
			this.lotNoId = lotNoId;
		}

		public Date gettDate() {
			return tDate;
		}

		public void settDate(Date date) {
			this.tDate = date;
		}

		public Double getBal() {
			return bal;
		}

		public void setBal(Double bal) {
			this.bal = bal;
		}

		public Double getBal_a() {
			return bal_a;
		}

		public void setBal_a(Double bal_a) {
			this.bal_a = bal_a;
		}

		public Double getNeg_na() {
			return neg_na;
		}

		public void setNeg_na(Double neg_na) {
			this.neg_na = neg_na;
		}


	}

}
