/*
 * Static helpers that read per-entity trading, inventory, lot-number and availability settings
 * from CawCache and from module or menu metadata, and apply them to SqlTable rows. Most getters
 * fetch a table or list cached under a beId, then read row 1 or filter rows by a module column.
 * When the cache holds nothing they fall back to a fixed default. Other helpers generate and check
 * one- or two-character lot codes on footer rows, convert quantities between a unit and a dual
 * unit with integer ratios, and copy product or purchase info into rows through EJB calls.
 * SqlTable rows are addressed from 1 throughout, and several helpers write results straight into
 * the tables passed in.
 */
package com.zaldator.erp.trdg.share.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableGroupSelectAdapter;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.menu.UDFMenuTreeNode;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.interfaces.local.ProLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.share.interfaces.LoadBomDataSourceHelper;
import com.zaldator.erp.trdg.share.interfaces.ModuleSettingHelper;
import com.zaldator.erp.trdg.share.interfaces.TradingSettingHelper;
import com.zaldator.erp.trdg.share.interfaces.UpStkHelper;
import com.zaldator.erp.trdg.share.interfaces.local.CostLocal;
import com.zaldator.erp.trdg.share.interfaces.local.PurchaseLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.meta.origin.LatestTran;
import com.zaldator.erp.trdg.share.meta.origin.PriceDescOrigin;
import com.zaldator.erp.trdg.share.meta.originsetting.ModuleOrigin;
import com.zaldator.erp.trdg.share.meta.originsetting.OriginOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;

import net.sf.ehcache.Ehcache;

/**
 * Holds only static methods and no fields, so all state lives in CawCache, CawGlobal and the
 * tables that callers pass in.
 */
public class TradeUtil {

	/**
	 * Resolves the source search name behind a lookup type. When CawGlobal has no search info for
	 * it, the lookup type itself is returned.
	 */
	public static String getSrcSt(String lookupType) {
		String srcSt = lookupType;
		StSearchInfo info = CawGlobal.getSearchInfo(lookupType);
		if (info != null) {
			srcSt = info.getSrcSt();
		}
		return srcSt;
	}

	/**
	 * Scans the cached lot-number lookup attribute table for the row whose attrCode is
	 * "lotnoLookupAttr" followed by num, and returns that row's pattern; num 2 matches
	 * "lotnoLookupAttr2". The first match wins. An empty string comes back when the cache is
	 * missing or empty, or has no such row.
	 */
	public static String getAttrLookup(int num, long beId) {
		SqlTable lookupAttr = (SqlTable) CawCache.getObject("trdg_lotnoLookupAttr", beId);
		if (lookupAttr != null && lookupAttr.size() > 0) {
			for (int i = 1; i <= lookupAttr.size(); i++) {
				if (lookupAttr.getString(i, "attrCode").equals("lotnoLookupAttr" + num)) {
					return lookupAttr.getString(i, "pattern");
				}
			}
		}
		return "";
	}

	/**
	 * True only for a user-defined menu whose param map holds template equal to "inventory". A
	 * null code, an unknown menu or a menu without that param all give false. loadOriginSetting
	 * uses this test to pick the menus that get a default origin.
	 */
	public static boolean isTradingUdfEditor(String menuCode) {
		if (menuCode == null) return false;
		MenuItemConfig menu = CawGlobal.getNavMenu(menuCode);
		if (menu == null) {
			return false;
		}
		if (menu.isUdf() && menu.getParam() != null && menu.getParam().containsKey("template") &&
				 menu.getParam().get("template").equals("inventory")) {
			return true;
		}
		return false;
	}

	/**
	 * Copies every cached erp_viewSetting row whose module column equals srcModule into a new
	 * table of the same shape. The two empty results differ. Null means the cache itself is
	 * missing or empty. An empty table means settings exist but none are for this module.
	 * checkAllowNegativeQty depends on that difference.
	 */
	public static SqlTable getTradeModuleSetting(Long beId, String srcModule) {
		SqlTable viewSetting = (SqlTable) CawCache.getObject("erp_viewSetting", beId);
		if (viewSetting != null && viewSetting.size() > 0) {
			SqlTable setting = viewSetting.genEmptyTable();
			for (int rec = 1; rec <= viewSetting.size(); rec++) {
				if (viewSetting.getValueStr(rec, "module").equals(srcModule)) {
					SqlTableLib.copyRow(rec, viewSetting, setting);
				}
			}
			return setting;
		}
		return null;
	}

	/**
	 * Positions 0, 1 and 2 of the same cached erp_availConf list hold the main, formula and type
	 * availability tables, read by this getter and the next two. Each returns null when the list
	 * is not cached.
	 */
	public static SqlTable getMainAvailConfTable(Long beId) {
		List<SqlTable> availConf = (List<SqlTable>) CawCache.getObject("erp_availConf", beId);
		if (availConf != null) {
			return availConf.get(0);
		}
		return null;
	}

	public static SqlTable getAvailFormulaConfTable(Long beId) {
		List<SqlTable> availConf = (List<SqlTable>) CawCache.getObject("erp_availConf", beId);
		if (availConf != null) {
			return availConf.get(1);
		}
		return null;
	}

	public static SqlTable getAvailTypeConfTable(Long beId) {
		List<SqlTable> availConf = (List<SqlTable>) CawCache.getObject("erp_availConf", beId);
		if (availConf != null) {
			return availConf.get(2);
		}
		return null;
	}

	/**
	 * Reads a boolean flag from the module's param map; an unknown module or a missing key gives
	 * false. The next two methods follow the same pattern for systemCalcUc and movingModule.
	 */
	public static boolean isDefaultStockOutModule(String moduleName) {
		Module module = CawGlobal.getModule(moduleName);
		if (module != null && module.getParam().containsKey("stockOut")) {
			return ConvertLib.toBoolean(module.getParam().get("stockOut"));
		}
		return  false;
	}
	public static boolean isDefaultSystemCalcUcModule(String moduleName) {
		Module module = CawGlobal.getModule(moduleName);
		if (module != null && module.getParam().containsKey("systemCalcUc")) {
			return ConvertLib.toBoolean(module.getParam().get("systemCalcUc"));
		}
		return  false;
	}

	public static boolean isMovingModule(String moduleName) {
		Module module = CawGlobal.getModule(moduleName);
		if (module != null && module.getParam().containsKey("movingModule")) {
			return ConvertLib.toBoolean(module.getParam().get("movingModule"));
		}
		return  false;
	}

	/**
	 * Treats a module as a production module when its params contain both the matFooter and
	 * matLotno keys; the values themselves are not inspected.
	 */
	public static boolean isProductionModule(String moduleName) {
		Module module = CawGlobal.getModule(moduleName);
		if (module != null && module.getParam().containsKey("matFooter") && module.getParam().containsKey("matLotno")) {
			return true;
		}
		return  false;
	}

	/**
	 * Asks the cost EJB for the close-stock state of the entity and reads closeStock from the
	 * first returned row. No EJB or no rows gives false.
	 */
	public static boolean isRunningCloseStock(Long beId) {
		CostLocal ejb = TrdgEJBLib.getCostEJB();
		if (ejb != null) {
			SqlTable myTable = ejb.isRunningCloseStock(beId);
			if (myTable != null && myTable.size() > 0) {
				return myTable.getBoolean(1, "closeStock");
			}
		}
		return false;
	}

	/**
	 * Requires both the module's hasQcSourceStock param and the "p" flag from SFUtil. An unknown
	 * module gives false.
	 */
	public static boolean isHasQcSourceStock(String moduleName) {
		Module module = CawGlobal.getModule(moduleName);
		if (module != null) {
			return ConvertLib.toBoolean(module.getParam().get("hasQcSourceStock")) &&
					SFUtil.isFlagEnable("p");
		}
		return false;
	}

	/**
	 * The cached trdg_stkConf list holds the main inventory table at position 0 and the per-module
	 * table at position 1. The overload that takes moduleName filters position 1.
	 */
	public static SqlTable getMainInventoryConfTable(Long beId) {
		List<SqlTable> stkConf = (List<SqlTable>) CawCache.getObject("trdg_stkConf", beId);
		if (stkConf != null) {
			return stkConf.get(0);
		}
		return null;
	}

	public static SqlTable getInventoryConfTable(Long beId) {
		List<SqlTable> stkConf = (List<SqlTable>) CawCache.getObject("trdg_stkConf", beId);
		if (stkConf != null) {
			return stkConf.get(1);
		}
		return null;
	}

	/**
	 * Collects the per-module inventory rows whose module column matches. Unlike
	 * getTradeModuleSetting, it returns null rather than an empty table when nothing matches, so
	 * callers need only a null check.
	 */
	public static SqlTable getInventoryConfTable(Long beId, String moduleName) {
		List<SqlTable> stkConf = (List<SqlTable>) CawCache.getObject("trdg_stkConf", beId);
		if (stkConf != null) {
			SqlTable conf = stkConf.get(1);
			SqlTable retTable = conf.genEmptyTable();
			for (int rec = 1; rec <= conf.size(); rec++) {
				if (conf.getValueStr(rec, "module").equals(moduleName)) {
					SqlTableLib.copyRow(rec, conf, retTable);
				}
			}
			if (retTable.size() > 0) {
				return retTable;
			}
		}
		return null;
	}

	/**
	 * Decides whether stock-out applies to an entity. Each conf row with stkType "dec" names a
	 * data table and a date field in the entity, and the date in row 1 of that data is tested
	 * against the row's effDate..expDate window. Both ends are inclusive, and an empty expDate
	 * becomes DateLib.getMaxDate, so the window has no end. The first row that fits returns true.
	 * Rows whose date table is absent from the entity are skipped.
	 */
	public static boolean checkStkOutByEntity(SqlEntity entity, Long beId, String moduleName) {
		SqlTable stockconf = getInventoryConfTable(beId, moduleName);
		if (stockconf != null && stockconf.size() != 0) {
			for (int rec = 1; rec <= stockconf.size(); rec++) {
				if (stockconf.getValueStr(rec, "stkType").equals("dec") && entity.getData(stockconf.getString(rec, "dateTableName")) != null) {
					Date tDate = (Date) entity.getData(stockconf.getString(rec, "dateTableName")).getValue(1, stockconf.getString(rec, "dateFieldName"));
					Date expDate = (Date) stockconf.getValue(rec, "expDate");
					if (DateLib.isEmptyDate(expDate)) {
						expDate = DateLib.getMaxDate();
					}
					if (!tDate.after(expDate) && !tDate.before((Date) stockconf.getValue(rec, "effDate"))) {
						return true;
					}
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Applies the same window test as checkStkOutByEntity to a date the caller supplies. A tDate
	 * equal to effDate or to expDate passes, because the tests are !before and !after.
	 */
	public static boolean checkStkOutByDate(Date tDate, Long beId, String moduleName) {
		SqlTable stockconf = getInventoryConfTable(beId, moduleName);
		if (stockconf != null && stockconf.size() != 0) {
			for (int rec = 1; rec <= stockconf.size(); rec++) {
				if (stockconf.getValueStr(rec, "stkType").equals("dec")) {
					Date expDate = (Date) stockconf.getValue(rec, "expDate");
					if (DateLib.isEmptyDate(expDate)) {
						expDate = DateLib.getMaxDate();
					}
					if (!tDate.after(expDate) && !tDate.before((Date) stockconf.getValue(rec, "effDate"))) {
						return true;
					}
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Reads lotnoForNS from row 1 of the main lot-number conf, or returns an empty string when
	 * nothing is cached. getLotnoForPro does the same for lotnoForPro.
	 */
	public static String getLotnoForNS(Long beId) {
		String lotno = "";
		SqlTable lotnoConf = getMainLotnoConfTable(beId);
		if (lotnoConf != null) {
			lotno = lotnoConf.getString(1, "lotnoForNS");
		}
		return lotno;
	}

	public static String getLotnoForPro(Long beId) {
		String lotno = "";
		SqlTable lotnoConf = getMainLotnoConfTable(beId);
		if (lotnoConf != null) {
			lotno = lotnoConf.getString(1, "lotnoForPro");
		}
		return lotno;
	}

	/**
	 * Returns the NS lot id from the main lot-number conf, but only when the entity's useLotno
	 * plugin setting is on. Otherwise, or without conf, it returns 0. getdefaProLotno does the
	 * same with lotNoProId.
	 */
	public static Long getdefaNonLotno(Long beId){
		Long lotNoId = 0L;
		if (!getUseLotno(beId)) return lotNoId;
		SqlTable lotnoConf = getMainLotnoConfTable(beId);
		if (lotnoConf != null){
			lotNoId = lotnoConf.getLong(1, "lotNoNSId");
		}
		return lotNoId;
	}

	public static Long getdefaProLotno(Long beId){
		Long lotNoId = 0L;
		if (!getUseLotno(beId)) return lotNoId;
		SqlTable lotnoConf = getMainLotnoConfTable(beId);
		if (lotnoConf != null){
			lotNoId = lotnoConf.getLong(1, "lotNoProId");
		}
		return lotNoId;
	}

	/**
	 * trdg_lotnoConf is a cached list read by position: 0 holds the main settings, 1 the
	 * per-module rows, 2 the assigned conf and 3 the generation rules. Each getter returns null
	 * when the list is not cached.
	 */
	public static SqlTable getMainLotnoConfTable(Long beId) {
		List<SqlTable> lotnoConf = (List<SqlTable>) CawCache.getObject("trdg_lotnoConf", beId);
		if (lotnoConf != null) {
			return lotnoConf.get(0);
		}
		return null;
	}

	/**
	 * Returns a one-row copy of the first per-module lot-number row for moduleName, or null. The
	 * getters below read row 1 of this copy and keep their own defaults when it is null:
	 * getShowLotnowpos defaults to true, the others to false or 0.
	 */
	public static SqlTable getLotnoConfTable(Long beId, String moduleName) {
		List<SqlTable> lotnoConf = (List<SqlTable>) CawCache.getObject("trdg_lotnoConf", beId);
		if (lotnoConf != null) {
			SqlTable conf = lotnoConf.get(1);
			for (int rec = 1; rec <= conf.size(); rec++) {
				if (conf.getValueStr(rec, "module").equals(moduleName)) {
					return SqlTableLib.copyRow(rec, conf);
				}
			}
		}
		return null;
	}

	/**
	 * Returns position 2 of the cached lot-number list as a whole; moduleName has no effect on the
	 * result.
	 */
	public static SqlTable getLotnoAssignedConfTable(Long beId, String moduleName) {
		List<SqlTable> lotnoConf = (List<SqlTable>) CawCache.getObject("trdg_lotnoConf", beId);
		if (lotnoConf != null) {
			return lotnoConf.get(2);
		}
		return null;
	}

	public static SqlTable getGenLotnoRuleTable(Long beId) {
		List<SqlTable> lotnoConf = (List<SqlTable>) CawCache.getObject("trdg_lotnoConf", beId);
		if (lotnoConf != null) {
			return lotnoConf.get(3);
		}
		return null;
	}

	public static boolean checkUseLotnoTable(Long beId, String moduleName) {
		boolean status = false;
		SqlTable lotnoConf = getLotnoConfTable(beId, moduleName);
		if (lotnoConf != null) {
			status = lotnoConf.getBoolean(1, "useLotnoTable");
		}
		return status;
	}
	public static int getDefNewLotno(Long beId, String moduleName) {
		int newLotno = 0;
		SqlTable lotnoConf = getLotnoConfTable(beId, moduleName);
		if (lotnoConf != null) {
			newLotno = lotnoConf.getInteger(1, "newLotno");
		}
		return newLotno;
	}
	public static boolean getShowLotnowpos(Long beId, String moduleName) {
		boolean status = true;
		SqlTable lotnoConf = getLotnoConfTable(beId, moduleName);
		if (lotnoConf != null) {
			status = lotnoConf.getBoolean(1, "showLotnowpos");
		}
		return status;
	}

	public static boolean getShowLotnownz(Long beId, String moduleName) {
		boolean status = false;
		SqlTable lotnoConf = getLotnoConfTable(beId, moduleName);
		if (lotnoConf != null) {
			status = lotnoConf.getBoolean(1, "showLotnownz");
		}
		return status;
	}

	public static boolean checkUseLotnoLot(Long beId){
		boolean status = false;
		SqlTable lotnoConf = getMainLotnoConfTable(beId);
		if (lotnoConf != null) {
			status = lotnoConf.getBoolean(1, "useLot");
		}
		return status;
	}

	public static boolean checkSoleLotno(Long beId){
		boolean status = false;
		SqlTable lotnoConf = getMainLotnoConfTable(beId);
		if (lotnoConf != null) {
			status = lotnoConf.getBoolean(1, "soleLotno");
		}
		return status;
	}

	public static boolean checkUseLotnoExpDate(Long beId) {
		boolean status = false;
		SqlTable lotnoConf = getMainLotnoConfTable(beId);
		if (lotnoConf != null) {
			status = lotnoConf.getBoolean(1, "useExpDate");
		}
		return status;
	}

	/**
	 * Reads any boolean column of the main lot-number conf by name. A column the table lacks gives
	 * false instead of an error, so callers can probe optional attribute switches. getLotnoAttr
	 * does the same for string values.
	 */
	public static boolean checkUseLotnoAttr(Long beId, String fieldName) {
		boolean status = false;
		SqlTable lotnoConf = getMainLotnoConfTable(beId);
		if (lotnoConf != null && lotnoConf.isFieldExist(fieldName)) {
			status = lotnoConf.getBoolean(1, fieldName);
		}
		return status;
	}

	public static String getLotnoAttr(Long beId, String fieldName) {
		String attr = "";
		SqlTable lotnoConf = getMainLotnoConfTable(beId);
		if (lotnoConf != null && lotnoConf.isFieldExist(fieldName)) {
			attr = lotnoConf.getValueStr(1, fieldName);
		}
		return attr;
	}

	/**
	 * Reads the decimal count for numeric lot attribute num from the column "numAttr"+num+"Deci";
	 * num 3 reads numAttr3Deci. The value is cast to int, and 4 is used when the conf is absent or
	 * empty.
	 */
	public static int getLotnoNumAttrDeci(Long beId, int num) {
		SqlTable lotnoConf = getMainLotnoConfTable(beId);
		if (lotnoConf != null && lotnoConf.size() > 0) {
			return (int) lotnoConf.getValueNum(1, "numAttr" + num + "Deci");
		}
		return 4;
	}

	/**
	 * Returns the default flow type id from the first view-setting row of the module, or 0 when
	 * the module has no row.
	 */
	public static long getDefFlowType(Long beId, String moduleName) {
		long flowTypeId = 0;
		SqlTable setting = TradeUtil.getTradeModuleSetting(beId, moduleName);
		if (setting != null && setting.size() > 0) {
			flowTypeId = setting.getLong(1, "flowTypeId");
		}
		return flowTypeId;
	}

	/**
	 * Checks the module's isInventory view setting first. Only when that is false does it ask each
	 * ModuleSettingHelper implementation in turn, stopping at the first one that reports true. A
	 * helper can therefore mark a module as inventory but cannot override a true setting.
	 */
	public static boolean checkInventoryModule(Long beId, String moduleName) {
		boolean status = false;
		SqlTable setting = TradeUtil.getTradeModuleSetting(beId, moduleName);
		if (setting != null && setting.size() > 0) {
			status = setting.getBoolean(1, "isInventory");
		}
		if (!status) {
			List<ModuleSettingHelper> moduleSettingHelpers = TradeUtil.getModuleSettingHelper();
			if (moduleSettingHelpers != null && moduleSettingHelpers.size() > 0) {
				for (ModuleSettingHelper moduleSettingHelper : moduleSettingHelpers) {
					status = moduleSettingHelper.checkInventoryModule(beId, moduleName);
					if (status) {
						break;
					}
				}
			}
		}
		return status;
	}

	/**
	 * Reads allowNegaQty for the module. siso and pi default to true only when the whole
	 * view-setting cache is missing, which makes getTradeModuleSetting return null. A cache that
	 * merely lacks the module yields an empty table, so the result is false.
	 */
	public static boolean checkAllowNegativeQty(Long beId, String moduleName) {
		boolean status = false;
		SqlTable setting = TradeUtil.getTradeModuleSetting(beId, moduleName);
		if (setting != null && setting.size() > 0) {
			status = setting.getBoolean(1, "allowNegaQty");
		}
		if (setting == null) {
			if (moduleName.equals("siso") || moduleName.equals("pi"))
				status = true;
		}
		return status;
	}

	/**
	 * Builds a comma-separated list of location type ids that always starts with 0. A configured
	 * locTypeList is appended as it stands, so "3,5" gives "0,3,5". An empty setting appends every
	 * loctype id other than 0 that the search EJB finds. With no view-setting row for the module
	 * the result is just "0".
	 */
	public static String getLocTypeIdList(Long beId, String module) {
		String idList = "0";
		SqlTable setting = TradeUtil.getTradeModuleSetting(beId, module);
		if (setting != null && setting.size() > 0) {
			String locTypeList = setting.getValueStr(1, "locTypeList");
			if (!StringLib.isEmpty(locTypeList)) {
				idList = idList + "," + locTypeList;
			} else {
				MacSearchLocal search = MacEJBLib.getMacSearchEJB();
				if (search != null) {
					SqlTable loctype = search.searchDataByCond("loctype", "id != 0");
					if (loctype != null && loctype.size() > 0) {
						for (int i = 1; i <= loctype.size(); i++) {
							idList = idList + "," + loctype.getLong(i, "id");
						}
					}
				}
			}
		}

		return idList;
	}

	/**
	 * The shorter overloads default the lot column to "lot" and the product column to "proId", and
	 * pass no empty-field filter.
	 */
	public static boolean checkDupLOT(int rowIndex, SqlTable footer, String myLot) {
		return checkDupLOT(rowIndex, footer, null, "lot", "proId", myLot);
	}

	public static boolean checkDupLOT(int rowIndex, SqlTable footer, String lotField, String myLot) {
		return checkDupLOT(rowIndex, footer, null, lotField, "proId", myLot);
	}

	public static boolean checkDupLOT(int rowIndex, SqlTable footer, String lotField, String proField, String myLot) {
		return checkDupLOT(rowIndex, footer, null, lotField, proField, myLot);
	}

	/**
	 * Reports whether a footer row holds the same product and lot. A row with an empty product
	 * field gives false. So does a lot that is neither one or two uppercase letters nor one or two
	 * digits: "7" padded to "7 " passes, while "A1" fails both tests. Matching rows are grouped by
	 * product and lot, and a non-empty group means a duplicate.
	 */
	public static boolean checkDupLOT(int rowIndex, SqlTable footer, String[] emptyField, String lotField, String proField, String myLot) {
		Object mycode = footer.getValue(rowIndex, proField);
		List<String> columns = ListLib.newList();
		columns.add(proField);
		if (SqlTableLib.isEmptyRow(footer, rowIndex, columns)) {
			return false;
		}

		// Padding to two characters lets the checks below read both positions; a blank second
		// position stands for a one-character lot.
		String mLot = StringLib.padr(myLot, 2, ' ');
		char ascvalue1 = mLot.charAt(0);
		char ascvalue2 = mLot.charAt(1);

		if (!mLot.equals("")) {
			if ((ascvalue1 < 'A' || ascvalue1 > 'Z' || (ascvalue2 != ' ' && (ascvalue2 < 'A' || ascvalue2 > 'Z')))
					&& (ascvalue1 < '0' || ascvalue1 > '9' || (ascvalue2 != ' ' && (ascvalue2 < '0' || ascvalue2 > '9')))) {
				return false;
			}
		}

		// Selects rows with the same product and a non-empty lot equal to myLot. When emptyField
		// is given, rows that have values in those fields are left out. The row at rowIndex is not
		// excluded, so it counts as a match if it already holds myLot.
		TableGroupSelectAdapter select = new TableGroupSelectAdapter(footer) {
			@Override
			public boolean condition() {
				if (!ListLib.isEmptyArray(emptyField) && !SqlTableLib.isEmptyRow(src, srcRow, Arrays.asList(emptyField))) {
					return false;
				} else {
					return src.getValue(srcRow, proField).equals(mycode) &&
							!src.getString(srcRow, lotField).isEmpty() &&
							src.getString(srcRow, lotField).equals(myLot);
				}
			}
		};

		List<String> groups = ListLib.newList();
		groups.add(proField);
		groups.add(lotField);
		select.setGroupFields(groups);
		SqlTable dupLot = select.action();
		if (dupLot.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Looks up the product EJB by its JNDI name on every call. A NamingException is printed and
	 * turns into null, and each caller below then returns null.
	 */
	private static ProLocal getProEJB() {
		try {
			return JNDILocator.getInstance().lookupEJB("ce01_core/ProEJB", ProLocal.class);
		} catch (NamingException e) {
			e.printStackTrace();
		}
		return null;
	}


	public static SqlTable getProInfo(SqlTable srcTable, Long beId) {
		return getProInfo(srcTable, beId, "proId");
	}

	/**
	 * Sends srcTable's product column, named by the proId argument, to the product EJB as XML
	 * renamed to proId, and returns the product info table. A missing EJB or an empty source table
	 * gives null. getProRatioList and getProDualRatioList repeat this pattern for the unit and
	 * dual-unit ratio lists.
	 */
	public static SqlTable getProInfo(SqlTable srcTable, Long beId, String proId) {
		ProLocal ejb = TradeUtil.getProEJB();
		if (ejb == null) {
			return null;
		}

		if (srcTable != null && srcTable.size() != 0) {
			return ejb.getProcoInfo(beId + "", MacXMLUtil.buildXmlString(srcTable, new String[]{proId}, new String[]{"proId"}));
		} else {
			return null;
		}
	}

	public static SqlTable getProRatioList(SqlTable srcTable, Long beId, String proId) {
		ProLocal ejb = TradeUtil.getProEJB();
		if (ejb == null) {
			return null;
		}

		if (srcTable != null && srcTable.size() != 0) {
			return ejb.getProUnitList(beId + "", MacXMLUtil.buildXmlString(srcTable, new String[]{proId}, new String[]{"proId"}));
		} else {
			return null;
		}

	}

	public static SqlTable getProDualRatioList(SqlTable srcTable, Long beId, String proId) {
		ProLocal ejb = TradeUtil.getProEJB();
		if (ejb == null) {
			return null;
		}

		if (srcTable != null && srcTable.size() != 0) {
			return ejb.getProDualUnitList(beId + "", MacXMLUtil.buildXmlString(srcTable, new String[]{proId}, new String[]{"proId"}));
		} else {
			return null;
		}

	}

	/**
	 * Picks the next free lot code for the row at rowIndex among the other rows of the same
	 * product, and writes it into lotField when that column exists. The other rows' lots are split
	 * into all-letter codes and the rest, and the highest lot seen becomes the starting point.
	 * When no lot is seen, a configured format or "A" is used as it stands. Otherwise genCharLot
	 * or genNumLot steps the start forward until it matches no code in use.
	 */
	public static String generateLot(String module, Long beId, int rowIndex, SqlTable footer, String[] emptyField, String lotField, String proField) {
		String myCode = footer.getValueStr(rowIndex, proField);

		String mylot = "";
		ArrayList<String> charLot = new ArrayList<>();
		ArrayList<String> numLot = new ArrayList<>();
		Pattern charP = Pattern.compile("[A-Z]+");
		Pattern numP = Pattern.compile("\\d+");
		boolean calclot = true;
		List<String> emptyFields = null;
		if (!ListLib.isEmptyArray(emptyField)) {
			emptyFields = Arrays.asList(emptyField);
		}
		for (int i = 1; i <= footer.size(); i++) {
			calclot = true;
			// Rows other than rowIndex that have values in the emptyField columns are skipped;
			// without emptyField, every other row is considered.
			if ((emptyFields != null && rowIndex != i) && !SqlTableLib.isEmptyRow(footer, i, emptyFields)) {
				calclot = false;
			} else {
				if (calclot && rowIndex != i) {
					if (myCode.equals(footer.getValueStr(i, proField))) {
						String lot = footer.getValueStr(i, lotField);
						lot = lot != null ? lot : "";
						if (!StringLib.isEmpty(lot)) {
							Matcher m = charP.matcher(lot);
							if (m.matches()) {
								charLot.add(lot);
							} else {
								numLot.add(lot);
							}
						}
						// Left-padding before comparing makes one-character lots sort below
						// two-character ones (" Z" < "AA") and digits sort below letters. mylot
						// therefore ends as the highest lot: among A, Z and AB it is AB.
						if (StringLib.padl(mylot, 2, ' ').compareTo(StringLib.padl(lot, 2, ' ')) < 0) {
							mylot = lot;
						}
					}
				}
			}
		}


		// No other row of this product carries a lot, so the start comes from settings. It is the
		// purchase, sales or stock lot format, depending on which trading-setting list names the
		// module, the entity's qcLotFormat for qc, or "A" for any other module. This value is
		// returned without being checked against codes in use.
		if (mylot.equals("")) {
			if (isPurchaseEditor(module, beId)) {
				mylot = getTradingSettingData(beId).getString(1, "purchaseLotFormat");
			} else if (isSalesEditor(module, beId)) {
				mylot = getTradingSettingData(beId).getString(1, "salesLotFormat");
			} else if (isStockEditor(module, beId)) {
				mylot = getTradingSettingData(beId).getString(1, "stockLotFormat");
			}else if("qc".equals(module)){
				SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
				if (beFile != null && beFile.size() > 0) {
					mylot = beFile.getString(1, "qcLotFormat");
				}
			} else {
				mylot = "A";
			}
		} else {
			// 702 is the length of genCharLot's full letter cycle (26 single letters plus 676
			// pairs), and 100 is genNumLot's full digit cycle (0-9 plus 10-99). Once a list
			// reaches that size, that kind of code is treated as used up, and with both used up
			// the lot becomes empty.
			boolean has_char = charLot.size() < 702;
			boolean has_num = numLot.size() < 100;
			if (!has_char && !has_num) {
				mylot = "";
			} else {
				Matcher m = charP.matcher(mylot);
				// Letters are used when the start is all letters or when digits are used up, and a
				// start that is not all letters is reset to "A". With A, Z and AB in use and AB as
				// the start, one step gives AC. Otherwise digits are used, starting from the start
				// value, or from "0" if it is not all digits.
				if (has_char && (m.matches() || !has_num)) {
					if (!m.matches()) {
						mylot = "A";
					}
					while (charLot.contains(mylot)) {
						mylot = genCharLot(mylot);
					}
				} else if (has_num) {
					m = numP.matcher(mylot);
					if (!m.matches()) {
						mylot = "0";
					}
					while (numLot.contains(mylot)) {
						mylot = genNumLot(mylot);
					}
				}
			}
		}

		if (footer.isFieldExist(lotField)) {
			footer.setString(rowIndex, lotField, mylot.trim());
		}
		return mylot.trim();

	}

	/**
	 * Returns the next code in the letter cycle A..Z, AA..ZZ and back to A: Y gives Z, Z gives AA,
	 * AZ gives BA and ZZ gives A. A blank input starts the cycle at A. The input is padded to two
	 * characters, so a blank second position marks a one-letter code. Input outside these forms
	 * comes back as its first two characters, trimmed.
	 */
	public static String genCharLot(String lot) {
		String mylot = "";
		if (lot.trim().isEmpty()) {
			mylot = "A";
		} else {
			mylot = StringLib.padr(lot, 2, ' ');
			char ascvalue1 = mylot.charAt(0);
			char ascvalue2 = mylot.charAt(1);

			if (ascvalue1 >= 'A' && ascvalue1 < 'Z' && ascvalue2 == ' ') {                            // A .. Y
				ascvalue1 = (char) (ascvalue1 + 1);
			} else if (ascvalue1 == 'Z' && ascvalue2 == ' ') {                                // Z
				ascvalue1 = 'A';
				ascvalue2 = 'A';
			} else if (ascvalue1 >= 'A' && ascvalue1 <= 'Z' && ascvalue2 != ' ' && ascvalue2 < 'Z') {    // AA .. ZY
				ascvalue2 = (char) (ascvalue2 + 1);
			} else if (ascvalue1 >= 'A' && ascvalue1 < 'Z' && ascvalue2 != ' ' && ascvalue2 == 'Z') {    // AZ .. YZ
				ascvalue1 = (char) (ascvalue1 + 1);
				ascvalue2 = 'A';
			} else if (ascvalue1 == 'Z' && ascvalue2 == 'Z') {                                // ZZ
				ascvalue1 = 'A';
				ascvalue2 = ' ';
			}

			mylot = new String(new char[]{ascvalue1, ascvalue2}).trim();
		}

		return mylot;
	}

	/**
	 * The digit form of genCharLot runs 0..9, then 10..99, then back to 0: 9 gives 10, 19 gives 20
	 * and 99 gives 0. A blank input gives 0.
	 */
	public static String genNumLot(String lot) {
		String mylot = "";
		if (lot.trim().isEmpty()) {
			mylot = "0";
		} else {
			mylot = StringLib.padr(lot, 2, ' ');
			char ascvalue1 = mylot.charAt(0);
			char ascvalue2 = mylot.charAt(1);

			if (ascvalue1 >= '0' && ascvalue1 < '9' && ascvalue2 == ' ') {                            // 0 .. 8
				ascvalue1 = (char) (ascvalue1 + 1);
			} else if (ascvalue1 == '9' && ascvalue2 == ' ') {                                // 9
				ascvalue1 = '1';
				ascvalue2 = '0';
			} else if (ascvalue1 >= '0' && ascvalue1 <= '9' && ascvalue2 != ' ' && ascvalue2 < '9') {    // 00 .. 98
				ascvalue2 = (char) (ascvalue2 + 1);
			} else if (ascvalue1 >= '0' && ascvalue1 < '9' && ascvalue2 != ' ' && ascvalue2 == '9') {    // 09 19 .. 89
				ascvalue1 = (char) (ascvalue1 + 1);
				ascvalue2 = '0';
			} else if (ascvalue1 == '9' && ascvalue2 == '9') {                                // 99
				ascvalue1 = '0';
				ascvalue2 = ' ';
			}

			mylot = new String(new char[]{ascvalue1, ascvalue2}).trim();
		}
		return mylot;
	}

	/**
	 * True when the trading file sets venRefCode to "master"; isCusRefCtrl checks cusRefCode the
	 * same way. A missing trading setting gives false.
	 */
	public static boolean isVenRefCtrl(long beId) {
		SqlTable data = getTradingSettingData(beId);
		if (data != null) {
			return data.getString(1, "venRefCode").equals("master");
		}
		return false;
	}

	public static boolean isCusRefCtrl(long beId) {
		SqlTable data = getTradingSettingData(beId);
		if (data != null) {
			return data.getString(1, "cusRefCode").equals("master");
		}
		return false;
	}

	/**
	 * The cached trading setting for an entity is a map of named tables. tradingfile holds the
	 * options read at row 1, and the getters below read the sales, purchase, stock, trdgfooter,
	 * moduleorigin, priceorigin and descorigin entries. Returns null when nothing is cached.
	 */
	public static Map<String, SqlTable> getTradingSetting(Long beId) {
		Object setting = CawCache.getObject("trdg_tradingSetting", beId);
		if (setting != null) {
			return (Map<String, SqlTable>) setting;
		} else {
			return null;
		}
	}

	public static SqlTable getTradingSettingData(Long beId) {
		Map<String, SqlTable> setting = getTradingSetting(beId);
		if (setting != null) {
			return setting.get("tradingfile");
		}
		return null;
	}

	/**
	 * The isFieldExist check lets a settings table that lacks the column read as false.
	 */
	public static boolean useVirDeptSourceId(Long beId) {
		SqlTable data = getTradingSettingData(beId);
		if (data != null && data.isFieldExist("useVirDeptSourceId")) {
			return data.getBoolean(1, "useVirDeptSourceId");
		}
		return false;
	}

	/**
	 * Combines the entity-wide useVirDeptSourceId switch with the module's opt-out. A
	 * noChkSourceVirDept param of true turns the check off; a missing param leaves it on.
	 */
	public static boolean chkVirDeptSourceId(Long beId, String moduleName) {
		boolean useVirDeptSourceId = useVirDeptSourceId(beId);
		Module module = CawGlobal.getModule(moduleName);
		boolean chkSourceVirDept = true;
		if (module != null && module.getParam().containsKey("noChkSourceVirDept")) {
			chkSourceVirDept = !ConvertLib.toBoolean(module.getParam().get("noChkSourceVirDept"));
		}

		return useVirDeptSourceId && chkSourceVirDept;
	}

	public static boolean useVirDeptPrice(Long beId) {
		SqlTable data = getTradingSettingData(beId);
		if (data != null && data.isFieldExist("useVirDeptPrice")) {
			return data.getBoolean(1, "useVirDeptPrice");
		}
		return false;
	}

	public static boolean useVirDeptDesc(Long beId) {
		SqlTable data = getTradingSettingData(beId);
		if (data != null && data.isFieldExist("useVirDeptDesc")) {
			return data.getBoolean(1, "useVirDeptDesc");
		}
		return false;
	}

	public static boolean useVirDeptLotno(Long beId) {
		SqlTable data = getMainLotnoConfTable(beId);
		if (data != null && data.isFieldExist("useVirDeptLotno")) {
			return data.getBoolean(1, "useVirDeptLotno");
		}
		return false;
	}

	/**
	 * Reads the module-level switch from the useLotno param, false when the param is missing. The
	 * Long overload reads the entity's plugin setting of the same name instead, so the two results
	 * can differ.
	 */
	public static boolean getUseLotno(String moduleName) {
		boolean useLotno = false;
		Module module = CawGlobal.getModule(moduleName);
		if (module != null && module.getParam().containsKey("useLotno")) {
			useLotno = ConvertLib.toBoolean(module.getParam().get("useLotno"));
		}
		return useLotno;
	}

	public static boolean getUseLotno(Long beId) {
		return MacUtil.isBePluginSettingEnabled(beId, "useLotno");
	}

	public static boolean isQCEnabled(Long beId){
		return MacUtil.isBePluginSettingEnabled(beId, "enableQC");
	}

	/**
	 * Decimal places for stock quantities, taken from the trading file; the default is 8 when
	 * settings are not cached. getQtyDecimal reads qtyDeci, with a default of 2.
	 */
	public static int getQtyStkDecimal(Long beId) {
		SqlTable data = getTradingSettingData(beId);
		if (data != null) {
			return data.getInteger(1, "qtyStkDeci");
		}
		return 8;
	}

	public static int getQtyDecimal(Long beId) {
		SqlTable data = getTradingSettingData(beId);
		if (data != null) {
			return data.getInteger(1, "qtyDeci");
		}
		return 2;
	}

	/**
	 * Chooses between stock and ordinary quantity decimals. With trading settings cached, a module
	 * counts as stock when the stock tran list names it; without them, the module's tradeType
	 * param decides. With no settings and tradeType stock the result is the stock default of 8;
	 * any other type gives 2.
	 */
	public static int getQtyDecimal(Long beId, String module) {
		Map<String, SqlTable> setting = getTradingSetting(beId);
		if (setting != null) {
			if (isStockEditor(module, beId)) {
				return getQtyStkDecimal(beId);
			} else {
				return getQtyDecimal(beId);
			}
		} else {
			if (isStockEditor(module)) {
				return getQtyStkDecimal(beId);
			} else {
				return getQtyDecimal(beId);
			}
		}
	}

	/**
	 * Dual units need both the "F" flag and the entity's enableDualUnit plugin setting. Catch
	 * weight also needs enableCatchWeight, and checkCatchWeightModule further needs the module's
	 * catchWeight view setting.
	 */
	public static boolean isDualUnitEnabled(long beId) {
		return SFUtil.isFlagEnable("F") && MacUtil.isBePluginSettingEnabled(beId, "enableDualUnit");
	}

	public static boolean isCatchWeightEnabled(long beId) {
		return isDualUnitEnabled(beId) && MacUtil.isBePluginSettingEnabled(beId, "enableCatchWeight");
	}

	public static boolean checkCatchWeightModule(long beId, String moduleName) {
		boolean status = false;
		SqlTable setting = TradeUtil.getTradeModuleSetting(beId, moduleName);
		if (setting != null && setting.size() > 0) {
			status = setting.getBoolean(1, "catchWeight");
		}
		return isDualUnitEnabled(beId) && MacUtil.isBePluginSettingEnabled(beId, "enableCatchWeight") && status;
	}

	public static boolean isAllowDualNs(long beId) {
		SqlTable setting = getTradingSettingData(beId);
		if (setting != null && setting.size() > 0) {
			return setting.getBoolean(1, "allowDualNs");
		}
		return false;
	}

	/**
	 * The module argument is not read; both overloads return dualQtyDeci, or 2 when there are no
	 * settings.
	 */
	public static int getDualQtyDecimal(long beId, String module) {
		SqlTable data = getTradingSettingData(beId);
		if (data != null) {
			return data.getInteger(1, "dualQtyDeci");
		}
		return 2;
	}

	public static int getDualQtyDecimal(long beId) {
		SqlTable data = getTradingSettingData(beId);
		if (data != null) {
			return data.getInteger(1, "dualQtyDeci");
		}
		return 2;
	}

	/**
	 * Matches the module's tradeType param against "stock"; isSalesEditor and isPurchaseEditor
	 * below do the same for "sales" and "purchase". These one-argument forms read module metadata,
	 * while the forms that take beId read the entity's trading-setting lists.
	 */
	public static boolean isStockEditor(String moduleName) {
		boolean flag = false;
		Module module = CawGlobal.getModule(moduleName);
		if (module != null && module.getParam().containsKey("tradeType")) {
			if (ConvertLib.toString(module.getParam().get("tradeType")).equals("stock")) {
				flag = true;
			}
		}

		return flag;
	}

	public static boolean isSalesEditor(String moduleName) {
		boolean flag = false;
		Module module = CawGlobal.getModule(moduleName);
		if (module != null && module.getParam().containsKey("tradeType")) {
			if (ConvertLib.toString(module.getParam().get("tradeType")).equals("sales")) {
				flag = true;
			}
		}

		return flag;
	}

	public static boolean isPurchaseEditor(String moduleName) {
		boolean flag = false;
		Module module = CawGlobal.getModule(moduleName);
		if (module != null && module.getParam().containsKey("tradeType")) {
			if (ConvertLib.toString(module.getParam().get("tradeType")).equals("purchase")) {
				flag = true;
			}
		}

		return flag;
	}

	/**
	 * Unit price decimals default to 4 and unit cost decimals to 8 when trading settings are
	 * missing. The two Calc getters below read ucDeci and qtyDeci from the main inventory conf
	 * instead, with a default of 8.
	 */
	public static int getUpDecimal(Long beId) {
		SqlTable data = getTradingSettingData(beId);
		if (data != null) {
			return data.getInteger(1, "upDeci");
		}
		return 4;
	}

	public static int getUcDecimal(Long beId) {
		SqlTable data = getTradingSettingData(beId);
		if (data != null) {
			return data.getInteger(1, "ucDeci");
		}
		return 8;
	}

	public static int getCalcUcDecimal(Long beId) {
		SqlTable data = getMainInventoryConfTable(beId);
		if (data != null) {
			return data.getInteger(1, "ucDeci");
		}
		return 8;
	}

	public static int getCalcQtyDecimal(Long beId) {
		SqlTable data = getMainInventoryConfTable(beId);
		if (data != null) {
			return data.getInteger(1, "qtyDeci");
		}
		return 8;
	}

	/**
	 * This flag and the three required flags below default to true when trading settings are
	 * missing, unlike most boolean getters here, which default to false.
	 */
	public static boolean isEditAmt(long beId) {
		SqlTable data = getTradingSettingData(beId);
		if (data != null) {
			return data.getBoolean(1, "isEditAmt");
		}
		return true;
	}

	public static boolean isRecalcUp(long beId) {
		SqlTable data = getTradingSettingData(beId);
		if (data != null) {
			return data.getBoolean(1, "isRecalcUp");
		}
		return true;
	}

	public static boolean isRequiredPacking(long beId) {
		SqlTable data = getTradingSettingData(beId);
		if (data != null) {
			return data.getBoolean(1, "requiredPacking");
		}
		return true;
	}

	public static boolean isRequiredWeight(long beId) {
		SqlTable data = getTradingSettingData(beId);
		if (data != null) {
			return data.getBoolean(1, "requiredWeight");
		}
		return true;
	}

	public static boolean isRequiredDimension(long beId) {
		SqlTable data = getTradingSettingData(beId);
		if (data != null) {
			return data.getBoolean(1, "requiredDimension");
		}
		return true;
	}

	/**
	 * Reads allowNs, which needs a non-empty trading file; otherwise the result is false.
	 */
	public static boolean isAllowNs(long beId) {
		SqlTable setting = getTradingSettingData(beId);
		if (setting != null && setting.size() > 0) {
			return setting.getBoolean(1, "allowNs");
		}
		return false;
	}

	/**
	 * Returns the tran list for one trade type from the trading-setting map. addModuleTrans fills
	 * such a map with one table per moduleType option, holding id, module, selected and priority
	 * columns.
	 */
	public static SqlTable getSalesTranSetting(Long beId) {
		Map<String, SqlTable> setting = getTradingSetting(beId);
		if (setting != null) {
			return setting.get("sales");
		}
		return null;
	}

	public static SqlTable getPurchaseTranSetting(Long beId) {
		Map<String, SqlTable> setting = getTradingSetting(beId);
		if (setting != null) {
			return setting.get("purchase");
		}
		return null;
	}

	public static SqlTable getStockTranSetting(Long beId) {
		Map<String, SqlTable> setting = getTradingSetting(beId);
		if (setting != null) {
			return setting.get("stock");
		}
		return null;
	}

	public static SqlTable getTradingFooterSetting(Long beId) {
		Map<String, SqlTable> setting = getTradingSetting(beId);
		if (setting != null) {
			return setting.get("trdgfooter");
		}
		return null;
	}


	/**
	 * Reads replaceFooterFields from the first trdgfooter row for the module. Later rows for the
	 * same module are ignored, and no row means false.
	 */
	public static boolean needRelpaceFieldsFromHeaderToFooters(long beId, String moduleName) {
		boolean need = false;
		SqlTable trdgFooter = getTradingFooterSetting(beId);
		if (trdgFooter != null && trdgFooter.size() > 0) {
			for (int i : trdgFooter) {
				if (trdgFooter.getValueStr(i, "module").equals(moduleName)) {
					need = trdgFooter.getBoolean(i, "replaceFooterFields");
					break;
				}
			}
		}

		return need;
	}

	/**
	 * Returns the names of cached price/desc origins whose PriceDescOrigin has at least one
	 * latest-transaction entry, in the cache's key order.
	 */
	public static List<String> getAllLastOriginName() {
		Ehcache originCache = CawCache.getCache("trdg_pricedescOrigin");
		List<String> originNames = ListLib.newList();
		List<String> tranClass = originCache.getKeys();
		for (String tran : tranClass) {
			Map<String, LatestTran> options = null;
			PriceDescOrigin origin = (PriceDescOrigin) originCache.get(tran).getObjectValue();
			if (origin != null) {
				options = origin.getLastTrans();
				if (options != null && options.size() > 0) {
					originNames.add(tran);
				}
			}
		}

		return originNames;
	}

	public static PriceDescOrigin getOrigin(String originName) {
		Object origin = CawCache.getObject("trdg_pricedescOrigin", originName);
		if (origin != null) {
			return (PriceDescOrigin) origin;
		} else {
			return null;
		}
	}

	/**
	 * Looks up one origin option of a module in the price-origin cache, or returns null when the
	 * module has no entry. getModuleDescOption does the same with the desc-origin cache.
	 */
	public static OriginOption getModulePriceOption(String moduleName, String origin) {
		Object object = CawCache.getObject("trdg_priceOrigin", moduleName);
		if (object != null) {
			return ((ModuleOrigin)object).getOptions().get(origin);
		}
		return null;
	}

	public static OriginOption getModuleDescOption(String moduleName, String origin) {
		Object object = CawCache.getObject("trdg_descOrigin", moduleName);
		if (object != null) {
			return ((ModuleOrigin)object).getOptions().get(origin);
		}
		return null;
	}

	/**
	 * Walks the UDF menu tree from its root and collects the sales modules; getPurchaseModule does
	 * the same for purchase.
	 */
	public static Map<String, Module> getSalesModule(long beId) {
		Map<String, Module> modules = new HashMap<>();
		UDFMenuTreeNode umTreeNode = CawGlobal.getUdfMenu().getUdfMenuRoot();
		appendTradingModule(true, beId, umTreeNode, modules);
		return modules;
	}

	public static Map<String, Module> getPurchaseModule(long beId) {
		Map<String, Module> modules = new HashMap<>();
		UDFMenuTreeNode umTreeNode = CawGlobal.getUdfMenu().getUdfMenuRoot();
		appendTradingModule(false, beId, umTreeNode, modules);
		return modules;
	}

	/**
	 * Walks the tree depth-first. A node's related module is added once, keyed by name, when it
	 * exists, uses BE and approval, and is listed in the entity's sales or purchase tran setting,
	 * depending on isSales. Children are visited even when the node itself is skipped.
	 */
	private static void appendTradingModule(boolean isSales, long beId, UDFMenuTreeNode menu, Map<String, Module> modules) {
		String moduleName = MacUtil.getModuleName(menu.getRelateModule());
		if (!StringLib.isEmpty(moduleName) && (!modules.containsKey(moduleName))) {
			Module module = CawGlobal.getModule(moduleName);
			if (module != null && module.isUseBe() && module.isUseApv()) {
				if (isSales && isSalesEditor(moduleName, beId) || (!isSales && isPurchaseEditor(moduleName, beId))) {
					modules.put(moduleName, module);
				}
			}
		}

		if (menu.getChildren() != null) {
			for (UDFMenuTreeNode subMenu : menu.getChildren()) {
				appendTradingModule(isSales, beId, subMenu, modules);
			}
		}
	}

	/**
	 * True when any row of the entity's purchase tran list names the module; no list means false.
	 * isSalesEditor and isStockEditor do the same with the sales and stock lists.
	 */
	public static boolean isPurchaseEditor(String module, long beId) {
		SqlTable tran = getPurchaseTranSetting(beId);
		if (tran != null) {
			for (int i = 1; i <= tran.size(); i++) {
				if (module.equals(tran.getString(i, "module"))) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isSalesEditor(String module, long beId) {
		SqlTable tran = getSalesTranSetting(beId);
		if (tran != null) {
			for (int i = 1; i <= tran.size(); i++) {
				if (module.equals(tran.getString(i, "module"))) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isStockEditor(String module, long beId) {
		SqlTable tran = getStockTranSetting(beId);
		if (tran != null) {
			for (int i = 1; i <= tran.size(); i++) {
				if (module.equals(tran.getString(i, "module"))) {
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Resolves the message text for an origin value. It picks the price or desc origin cache,
	 * finds the module's option for originValue and translates that option's label. An empty
	 * value, an unknown module or an unknown option gives an empty string.
	 */
	public static String getOriginMess(boolean isPrice, String module, String originValue) {
		if (!StringLib.isEmpty(originValue)) {
			String cacheName = isPrice ? "trdg_priceOrigin" : "trdg_descOrigin";
			ModuleOrigin origin = (ModuleOrigin) CawCache.getObject(cacheName, module);
			if (origin != null) {
				Map<String, OriginOption> options = origin.getOptions();
				OriginOption option = options.get(originValue);
				if (option != null) {
					return CawGlobal.getMess(option.getLabel());
				}
			}
		}
		return "";
	}

	/**
	 * Finds the first moduleorigin row for the module and takes its footerKey. It then copies the
	 * price or desc origin rows with that footerKey into a new table sorted by priority. Returns
	 * null when settings are missing, the module has no row or the origin table is empty; a
	 * footerKey with no origin rows gives an empty table. Only the first matching module row is
	 * used, because every path past the module test returns.
	 */
	public static SqlTable getOriginSetting(long beId, boolean isPrice, String moduleName) {
		Map<String, SqlTable> setting = getTradingSetting(beId);
		if (setting != null) {
			SqlTable moduleOrigin = setting.get("moduleorigin");
			int moduleRow = 1;
			while(moduleRow <= moduleOrigin.size()) {
				if (!moduleOrigin.getString(moduleRow, "module").equals(moduleName)) {
					moduleRow++;
					continue;
				}

				String footerKey = moduleOrigin.getString(moduleRow, "footerKey");
				SqlTable originData = setting.get(isPrice ? "priceorigin" : "descorigin");
				if (originData != null && originData.size() > 0) {
					SqlTable data = originData.genEmptyTable();
					for (int originRow = 1; originRow <= originData.size(); originRow++) {
						if (originData.getString(originRow, "footerKey").equals(footerKey)) {
							int addRow = data.addRow();
							SqlTableLib.copyRow(originRow, originData, addRow, data);
						}
					}
					MacSqlTableLib.changeOrder(data, "priority");
					return data;
				}
				return null;
			}
		}
		return null;
	}

	public static List<FormatCond> getProductSearchCond(String lookupType, String tDate) {
		return getProductSearchCond(0L, lookupType, tDate);
	}

	/**
	 * Maps a product lookup type to the prefix used in price conditions: approvedSalesPro gives
	 * salesPro, purProWithAcc gives trdgProWithAcc and stPro gives stkPro. Any unlisted type is
	 * returned unchanged.
	 */
	public static String getPreProductLookupType(String lookupType) {
		String preLookupType = "";
		if (lookupType.equals("salesPro")) {
			preLookupType = "salesPro";
		} else if (lookupType.equals("approvedSalesPro")) {
			preLookupType = "salesPro";
		} else if (lookupType.equals("salesProWithAcc")) {
			preLookupType = "trdgProWithAcc";
		} else if (lookupType.equals("purPro")) {
			preLookupType = "purPro";
		} else if (lookupType.equals("approvedPurPro")) {
			preLookupType = "purPro";
		} else if (lookupType.equals("purProWithAcc")) {
			preLookupType = "trdgProWithAcc";
		} else if (lookupType.equals("stPro")) {
			preLookupType = "stkPro";
		} else if (lookupType.equals("stkPro")) {
			preLookupType = "stkPro";
		}else{
			return lookupType;
		}

		return preLookupType;
	}

	/**
	 * Builds search conditions for a product lookup. For the listed lookup types it adds a
	 * condition tying the product's sales, purchase, stock or plain unit to the price row's unit,
	 * plus the price window effDate <= tDate <= endDate. purPro, for example, gives
	 * "#purPro#.purUnitId = #purPro.id.price#.unitId". An unlisted type adds no price conditions,
	 * and a non-zero proId limits the result to that product id.
	 */
	public static List<FormatCond> getProductSearchCond(Long proId, String lookupType, String tDate) {
		List<FormatCond> conds = new ArrayList<>();

		String preLookupType = "";
		//0:do nothing, 1:sales, 2:purchase, 3:stock, 4:stock product
		int unitFlag = 0;
		if (lookupType.equals("salesPro")) {
			preLookupType = "salesPro";
			unitFlag = 1;
		} else if (lookupType.equals("approvedSalesPro")) {
			preLookupType = "salesPro";
			unitFlag = 1;
		} else if (lookupType.equals("salesProWithAcc")) {
			preLookupType = "trdgProWithAcc";
			unitFlag = 1;
		} else if (lookupType.equals("purPro")) {
			preLookupType = "purPro";
			unitFlag = 2;
		} else if (lookupType.equals("approvedPurPro")) {
			preLookupType = "purPro";
			unitFlag = 2;
		} else if (lookupType.equals("purProWithAcc")) {
			preLookupType = "trdgProWithAcc";
			unitFlag = 2;
		} else if (lookupType.equals("stPro")) {
			preLookupType = "stkPro";
			unitFlag = 3;
		} else if (lookupType.equals("stkPro")) {
			preLookupType = "stkPro";
			unitFlag = 4;
		}

		if (!StringLib.isEmpty(preLookupType)) {
			if (unitFlag == 1) {
				conds.add(MacUtil.simpleCond("#" + preLookupType + "#.saleUnitId = #" + preLookupType + ".id.price#.unitId"));
			} else if (unitFlag == 2) {
				conds.add(MacUtil.simpleCond("#" + preLookupType + "#.purUnitId = #" + preLookupType + ".id.price#.unitId"));
			} else if (unitFlag == 3) {
				conds.add(MacUtil.simpleCond("#" + preLookupType + "#.stkUnitId = #" + preLookupType + ".id.price#.unitId"));
			} else if (unitFlag == 4) {
				conds.add(MacUtil.simpleCond("#" + preLookupType + "#.unitId = #" + preLookupType + ".id.price#.unitId"));
			}


			conds.add(MacUtil.simpleCond(preLookupType + ".id.price.effDate", "<=", tDate));
			conds.add(MacUtil.simpleCond(preLookupType + ".id.price.endDate", ">=", tDate));
		}
		if (proId != 0) {
			conds.add(MacUtil.simpleCond("id", "=", ConvertLib.toString(proId)));
		}
		return conds;
	}

	/**
	 * Right-pads with a repeating pattern and cuts the last repeat short. padr("ab", 7, "xyz")
	 * appends five characters, one full "xyz" and then "xy", giving "abxyzxy". Null input gives
	 * null; a string already at the width, or an empty pattern, returns the string unchanged.
	 */
	public static String padr(String str, int width, String padStr) {
		if (str == null) {
			return null;
		}
		if (str.length() >= width) {
			return str;
		}

		if (padStr.isEmpty()) {
			return str;
		}
		int appendWidth = width - str.length();
		int times = appendWidth / padStr.length();
		int left = appendWidth % padStr.length();
		StringBuilder sb = new StringBuilder();
		sb.append(str);
		for (int i = 0; i < times; i++) {
			sb.append(padStr);
		}
		sb.append(padStr.substring(0, left));
		return sb.toString();
	}

	/**
	 * The left-padding form gives "xyzxyab" for padl("ab", 7, "xyz").
	 */
	public static String padl(String str, int width, String padStr) {
		if (str == null) {
			return null;
		}
		if (str.length() >= width) {
			return str;
		}

		if (padStr.isEmpty()) {
			return str;
		}
		int appendWidth = width - str.length();
		int times = appendWidth / padStr.length();
		int left = appendWidth % padStr.length();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < times; i++) {
			sb.append(padStr);
		}
		sb.append(padStr.substring(0, left));
		sb.append(str);
		return sb.toString();
	}

	/**
	 * Rebuilds the default origins of user-defined editors. Keys starting with "udf" are removed
	 * from both the price and desc origin caches. Then each menu that isTradingUdfEditor accepts
	 * gets a fresh ModuleOrigin in both caches. Removing first means only the currently qualifying
	 * menus keep an udf-prefixed entry.
	 */
	public static void loadOriginSetting() {
		List<String> keys = CawCache.getCache("trdg_priceOrigin").getKeys();

		for (String key : keys) {
			if (key.startsWith("udf")) {
				CawCache.remove("trdg_priceOrigin", key);
				CawCache.remove("trdg_descOrigin", key);
			}
		}

		List<String> menuKeys = CawGlobal.getUdfMenu().getMenuKeys();
		for (String menu : menuKeys) {
			if (TradeUtil.isTradingUdfEditor(menu)) {
				CawCache.putObject("trdg_priceOrigin", menu, udfOriginItem(menu));
				CawCache.putObject("trdg_descOrigin", menu, udfOriginItem(menu));
			}
		}
	}

	/**
	 * Builds the default origin for such an editor: a single PRO option, labelled with the
	 * product-master message at priority 1, which is also the default value. It is built once for
	 * each cache, so the two caches hold separate objects.
	 */
	private static ModuleOrigin udfOriginItem(String menu) {
		ModuleOrigin item = new ModuleOrigin();
		item.setModule(menu);
		item.setDefValue("PRO");
		item.setDisplay(true);
		OriginOption option = new OriginOption();
		option.setOrigin("PRO");
		option.setLabel("ce01_trdg.proMaster");
		option.setPriority(1);
		item.addOption(option);
		return item;
	}

	/**
	 * Fits a value to a length for code generation. "right" pads in front or keeps the last length
	 * characters: "42", 5, "0" gives "00042", and "123456", 4 gives "3456". "left" pads behind or
	 * keeps the first length characters. Any other direction pads in front but never cuts. Each
	 * pad step appends the whole fillupStr, so a fill string longer than one character goes past
	 * length.
	 */
	public static String fillupGenStr(String value, int length, String fillupStr, String itcDir) {
		StringBuilder preview = new StringBuilder();
		switch (itcDir) {
			case "right": {
				if (length > value.length()) {
					if (!StringLib.isEmpty(fillupStr)) {
						for (int j = 0; j < length - value.length(); j++) {
							preview.append(fillupStr);
						}
					}
					preview.append(value);
				} else {
					preview.append(value.substring(value.length() - length, value.length()));
				}
				break;
			}
			case "left": {
				if (length > value.length()) {
					preview.append(value);
					if (!StringLib.isEmpty(fillupStr)) {
						for (int j = 0; j < length - value.length(); j++) {
							preview.append(fillupStr);
						}
					}
				} else {
					preview.append(value.substring(0, length));
				}
				break;
			}
			default: {
				if (length > value.length()) {
					if (!StringLib.isEmpty(fillupStr)) {
						for (int j = 0; j < length - value.length(); j++) {
							preview.append(fillupStr);
						}
					}
				}
				preview.append(value);
				break;
			}
		}

		return preview.toString();
	}

	/**
	 * Appends filter groups for re-delivery candidates of tableName to criteriasList. Except for
	 * srett and prett, it first adds an AND group for inventory rows with the given reDeliveryType
	 * and asnId and qcId both 0. The second group, always added, matches inventory rows of that
	 * type flagged reDelivery.
	 */
	public static void setReDeliveryObj(String reDeliveryType, String tableName, JSONArray criteriasList) {
		if (!MacUtil.isIn(tableName, new String[]{"srett", "prett"})) {
			JSONObject sub1 = new JSONObject();
			JSONArray sub1List = new JSONArray();
			sub1.put("mode", "and");
			{
				JSONObject item11 = new JSONObject();
				item11.put("field", tableName + ".isInventory");
				item11.put("operator", "EQUAL");
				item11.put("value", "true");
				sub1List.add(item11);
				JSONObject item12 = new JSONObject();
				item12.put("field", tableName + ".reDeliveryType");
				item12.put("operator", "EQUAL");
				item12.put("value", reDeliveryType);
				sub1List.add(item12);
				JSONObject item14 = new JSONObject();
				item14.put("field", tableName + ".asnId");
				item14.put("operator", "EQUAL");
				item14.put("value", "0");
				sub1List.add(item14);
				JSONObject item15 = new JSONObject();
				item15.put("field", tableName + ".qcId");
				item15.put("operator", "EQUAL");
				item15.put("value", "0");
				sub1List.add(item15);
			}
			sub1.put("criterias", sub1List);
			criteriasList.add(sub1);

		}

		JSONObject sub2 = new JSONObject();
		JSONArray sub2List = new JSONArray();
		sub2.put("mode", "and");
		{
			JSONObject item21 = new JSONObject();
			item21.put("field", tableName + ".isInventory");
			item21.put("operator", "EQUAL");
			item21.put("value", "true");
			sub2List.add(item21);
			JSONObject item22 = new JSONObject();
			item22.put("field", tableName + ".reDeliveryType");
			item22.put("operator", "EQUAL");
			item22.put("value", reDeliveryType);
			sub2List.add(item22);
			JSONObject item23 = new JSONObject();
			item23.put("field", tableName + ".reDelivery");
			item23.put("operator", "EQUAL");
			item23.put("value", "true");
			sub2List.add(item23);
		}
		sub2.put("criterias", sub2List);
		criteriasList.add(sub2);

	}

	/**
	 * Fills the default field mappings in row rowIndex of an availability source conf from the
	 * dictionary columns of the module's main table and mainFooter table. condFormula is always
	 * cleared, and the date fields are set only when the main table has tDate. Footer names are
	 * written only when the column exists, except that dDateFieldName is blanked and pproFieldName
	 * falls back to proId. reShip switches the source type, tran and lot fields from the source
	 * columns to the reDelivery columns.
	 */
	public static void setDefaultFieldMapping(String moduleName, int rowIndex, SqlTable availSourceConf, boolean reShip) {
		Module module = CawGlobal.getModule(moduleName);
		if (module != null && module.getParam() != null) {
			DdTable mainTable = CawGlobal.getDDTable(module.getMainTable());
			DdTable footerTable = CawGlobal.getDDTable(module.getParam().get("mainFooter"));
			//reset condition
			availSourceConf.setValue(rowIndex, "condFormula", "");

			if (mainTable != null && mainTable.getColumn().containsKey("tDate")) {
				availSourceConf.setValue(rowIndex, "dateTableName", module.getMainTable());
				availSourceConf.setValue(rowIndex, "dateFieldName", "tDate");
			}

			if (footerTable != null) {
				availSourceConf.setValue(rowIndex, "footerTableName", module.getParam().get("mainFooter"));
				if (footerTable.getColumn().containsKey("proId")) {
					availSourceConf.setValue(rowIndex, "proFieldName", "proId");
				}
				if (footerTable.getColumn().containsKey("unitId")) {
					availSourceConf.setValue(rowIndex, "unitFieldName", "unitId");
				}
				if (footerTable.getColumn().containsKey("qty")) {
					availSourceConf.setValue(rowIndex, "qtyFieldName", "qty");
				}
				if (footerTable.getColumn().containsKey("dualUnitId")) {
					availSourceConf.setValue(rowIndex, "dualUnitFieldName", "dualUnitId");
				}
				if (footerTable.getColumn().containsKey("dualQty")) {
					availSourceConf.setValue(rowIndex, "dualQtyFieldName", "dualQty");
				}
				if (footerTable.getColumn().containsKey("lot")) {
					availSourceConf.setValue(rowIndex, "lotFieldName", "lot");
				}
				if (footerTable.getColumn().containsKey("dDate")) {
					availSourceConf.setValue(rowIndex, "dDateFieldName", "dDate");
				} else {
					availSourceConf.setValue(rowIndex, "dDateFieldName", "");
				}
				if (footerTable.getColumn().containsKey("pproId")) {
					availSourceConf.setValue(rowIndex, "pproFieldName", "pproId");
				} else {
					availSourceConf.setValue(rowIndex, "pproFieldName", "proId");
				}
				if (!reShip) {
					if (footerTable.getColumn().containsKey("sourceType")) {
						availSourceConf.setValue(rowIndex, "sourceTypeFieldName", "sourceType");
					}
					if (footerTable.getColumn().containsKey("sourceId")) {
						availSourceConf.setValue(rowIndex, "sourceTranFieldName", "sourceId");
					}
					if (footerTable.getColumn().containsKey("sourceLot")) {
						availSourceConf.setValue(rowIndex, "sourceLotFieldName", "sourceLot");
					}
				} else {
					if (footerTable.getColumn().containsKey("reDeliveryType")) {
						availSourceConf.setValue(rowIndex, "sourceTypeFieldName", "reDeliveryType");
					}
					if (footerTable.getColumn().containsKey("reDeliveryId")) {
						availSourceConf.setValue(rowIndex, "sourceTranFieldName", "reDeliveryId");
					}
					if (footerTable.getColumn().containsKey("reDeliveryLot")) {
						availSourceConf.setValue(rowIndex, "sourceLotFieldName", "reDeliveryLot");
					}
				}
			}
		}
	}

	/**
	 * Each helper getter copies the implementations found for its interface into a new list, so
	 * callers may change the list they receive.
	 */
	public static List<LoadBomDataSourceHelper> getLoadBomDataSourceHelper() {
		List<LoadBomDataSourceHelper> instanceList = MacUtil.getAllImplClassInstance("com.zaldator.erp.trdg.share.interfaces.LoadBomDataSourceHelper", LoadBomDataSourceHelper.class);
		List<LoadBomDataSourceHelper> retList = new ArrayList<>();
		for (LoadBomDataSourceHelper impl : instanceList) {
			retList.add(impl);
		}
		return retList;
	}

	public static List<ModuleSettingHelper> getModuleSettingHelper() {
		List<ModuleSettingHelper> instanceList = MacUtil.getAllImplClassInstance("com.zaldator.erp.trdg.share.interfaces.ModuleSettingHelper", ModuleSettingHelper.class);
		List<ModuleSettingHelper> retList = new ArrayList<>();
		for (ModuleSettingHelper impl : instanceList) {
			retList.add(impl);
		}
		return retList;
	}

	public static List<TradingSettingHelper> getTradingSettingHelper() {
		List<TradingSettingHelper> instanceList = MacUtil.getAllImplClassInstance("com.zaldator.erp.trdg.share.interfaces.TradingSettingHelper", TradingSettingHelper.class);
		List<TradingSettingHelper> retList = new ArrayList<>();
		for (TradingSettingHelper impl : instanceList) {
			retList.add(impl);
		}
		return retList;
	}

	/**
	 * Display flags for integer quantity and price decimals; both are false without a non-empty
	 * trading file.
	 */
	public static boolean showIntQtyDeci(long beId) {
		SqlTable setting = getTradingSettingData(beId);
		if (setting != null && setting.size() > 0) {
			return setting.getBoolean(1, "showIntQtyDeci");
		}
		return false;
	}

	public static boolean showIntUpDeci(long beId) {
		SqlTable setting = getTradingSettingData(beId);
		if (setting != null && setting.size() > 0) {
			return setting.getBoolean(1, "showIntUpDeci");
		}
		return false;
	}

	/**
	 * Returns the view-level as-at date: today when vLvlAsAt is "sysDate", otherwise the maximum
	 * date, as also when settings are missing.
	 */
	public static Date getViewLvlAsAt(Long beId) {
		Date myDate = DateLib.getMaxDate();
		SqlTable data = getTradingSettingData(beId);
		if (data != null && data.size() > 0) {
			if ("sysDate".equals(data.getString(1, "vLvlAsAt"))) {
				myDate = DateLib.getCurDate();
			} else {
				myDate = DateLib.getMaxDate();
			}
		}
		return myDate;
	}

	/**
	 * Copies translated descriptions from row rec of sourceTable into row rowIndex of tarTable.
	 * i18nField holds a JSON object whose keys are split on underscores: the first piece is the
	 * field and the second the language. First, the bDesc_ and dDesc_ columns of every i18n
	 * language are cleared where the table uses i18n for them. Then desc_ entries go to
	 * bDesc_<lang>, and other entries go to same-named columns when the base field exists. The
	 * entry for the user's language (sys_en when there is no user) also overwrites the base column
	 * when the source table uses i18n for that field.
	 */
	public static void setI18nDescription(String tableName, SqlTable tarTable, int rowIndex, SqlTable sourceTable, int rec) {
		if (sourceTable.isFieldExist("i18nField") && sourceTable.size() > 0 && !sourceTable.getString(rec, "i18nField").equals("")) {
			JSONObject i18nObject = JSONObject.parseObject(sourceTable.getString(rec, "i18nField"));
			Set<Map.Entry<String, Object>> entrySet = i18nObject.entrySet();

			String thisLang = MessLib.sys_en;
			UserDto user = CawContext.getUser();
			if (user != null) {
				thisLang = user.getLang();
			}

			MessInfo info = MessLib.getMessInfo();
			for (MyMessLang lang : info.getI18nLangList()) {
				if (MessLib.isUseI18n(tableName, "bDesc")) {
					tarTable.setString(rowIndex, "bDesc_" + lang.getKey(), "");
				}
				if (MessLib.isUseI18n(tableName, "dDesc")) {
					tarTable.setString(rowIndex, "dDesc_" + lang.getKey(), "");
				}
			}

			String sourceModuleName = "";
			if (sourceTable.isFieldExist("ce01ModuleDesc")) {
				sourceModuleName = sourceTable.getValueStr(rec, "ce01ModuleDesc");
			} else if (sourceTable.isFieldExist("ce01Module")) {
				sourceModuleName = sourceTable.getValueStr(rec, "ce01Module");
			}

			// The source table is the main table for the pro module and the mainFooter for other
			// modules; it decides whether the current-language value replaces the base field.
			String sourceTableName = "";
			if (!StringLib.isEmpty(sourceModuleName)) {
				Module sourceModule = CawGlobal.getModule(sourceModuleName);
				if (sourceModule != null) {
					if ("pro".equals(sourceModuleName)) {
						sourceTableName = sourceModule.getMainTable();
					} else if (sourceModule.getParam().containsKey("mainFooter")) {
						sourceTableName = sourceModule.getParam().get("mainFooter");
					}
				}
			}

			for (Map.Entry<String, Object> i18nSingleItem : entrySet) {
				String curKey = i18nSingleItem.getKey();
				Object curValue = i18nSingleItem.getValue();
				String curField = i18nSingleItem.getKey().split("_")[0];
				String curLang = i18nSingleItem.getKey().split("_")[1];

				if (curKey.startsWith("desc_")) {
					tarTable.setValue(rowIndex, "bDesc_" + curLang, curValue);
					if (curLang.equals(thisLang) && MessLib.isUseI18n(sourceTableName, "desc")) {
						tarTable.setValue(rowIndex, "bDesc", curValue);
					}
				} else if (tarTable.isFieldExist(curField)) {
					tarTable.setValue(rowIndex, curKey, curValue);
					if (curLang.equals(thisLang) && MessLib.isUseI18n(sourceTableName, curField)) {
						tarTable.setValue(rowIndex, curField, curValue);
					}
				}
			}
		}
	}

	/**
	 * Splits moduleTran by moduleType. For each non-empty option value of the moduleType column's
	 * pattern, it builds a table with id numbered 1..n, module, selected taken from lastTran, and
	 * priority, and stores it in tradingSetting under that value. An option with no rows still
	 * gets an empty table; a missing pattern adds nothing.
	 */
	public static void addModuleTrans(Map<String, SqlTable> tradingSetting, SqlTable moduleTran) {
		SqlTable temp = new SqlTable();
		temp.addField(new SqlTableField("id", Long.class));
		temp.addField(new SqlTableField("module", String.class));
		temp.addField(new SqlTableField("selected", Boolean.class));
		temp.addField(new SqlTableField("priority", Integer.class));

		DdTable moduletranTable = CawGlobal.getDDTable("moduletran");
		DdColumn moduleTypeColumn = ClassLib.copyObject( moduletranTable.getColumn().get("moduleType"));
		String patternName = moduleTypeColumn.getDefPattern();
		OptionsPattern moduleTypePattern = (OptionsPattern) CawCache.getObject("patternCache", patternName);
		if (moduleTypePattern != null) {
			for (OptionItem option : moduleTypePattern.getItems()) {
				String moduleType = option.getValue();
				if (moduleType != null && !moduleType.isEmpty()) {
					SqlTable tran = temp.genEmptyTable();

					for (int rowIndex = 1; rowIndex <= moduleTran.size(); rowIndex++) {
						if (moduleTran.getValueStr(rowIndex, "moduleType").equals(moduleType)) {
							tran.addRow();
							tran.setValue(tran.size(), "id", tran.size());
							tran.setValue(tran.size(), "module", moduleTran.getValue(rowIndex, "module"));
							tran.setValue(tran.size(), "selected", moduleTran.getValue(rowIndex, "lastTran"));
							tran.setValue(tran.size(), "priority", moduleTran.getValue(rowIndex, "priority"));
						}
					}

					tradingSetting.put(moduleType, tran);
				}
			}

		}
	}

	/**
	 * Links sub-footer rows to their footer row through ndFooterKey on both sides, and also copies
	 * the footer's footerKey into each linked sub row's footerKey column.
	 */
	public static void assignImportNdFooterKey(SqlTable footer, String[] keys, SqlTable subFooter, String[] subKeys) {
		Map<String, String> extraFooterKeyFields = new HashMap<>();
		extraFooterKeyFields.put("footerKey", "footerKey");
		assignImportFooterKey(footer, keys, "ndFooterKey", subFooter, subKeys, "ndFooterKey", extraFooterKeyFields);
	}

	/**
	 * Links through footerKey on both sides, with no extra fields.
	 */
	public static void assignImportFooterKey(SqlTable footer, String[] keys, SqlTable subFooter, String[] subKeys) {
		assignImportFooterKey(footer, keys, "footerKey", subFooter, subKeys, "footerKey", null);
	}

	public static void assignImportFooterKey(SqlTable footer, String[] keys, String footerKeyField, SqlTable subFooter, String[] subKeys, String subFooterKeyField) {
		assignImportFooterKey(footer, keys, footerKeyField, subFooter, subKeys, subFooterKeyField, null);
	}

	/**
	 * Links sub-footer rows to footer rows by matching key columns. keys[i] in the footer pairs
	 * with subKeys[i] in the sub-footer, so both arrays must list the columns in the same order.
	 * If any key column is missing from either table, nothing is done. Each footer row gets a
	 * generated key when its key is empty; then every sub row with the same key values receives
	 * that key and the mapped extra fields.
	 */
	public static void assignImportFooterKey(SqlTable footer, String[] keys, String footerKeyField, SqlTable subFooter, String[] subKeys, String subFooterKeyField, Map<String, String> extraFooterKeyFields) {
		for (int i = 0; i < keys.length; i++) {
			if (!footer.isFieldExist(keys[i])) {
				return;
			}
		}

		for (int i = 0; i < subKeys.length; i++) {
			if (!subFooter.isFieldExist(subKeys[i])) {
				return;
			}
		}

		TableStaticIndexAdapter subFooterIndex = MacUtil.getStaticIndex(subFooter, subKeys);

		for (int rec = 1; rec <= footer.size(); rec++) {
			String footerKey = footer.getValueStr(rec, footerKeyField);
			if (StringLib.isEmpty(footerKey)) {
				// Generating the key before matching means linked sub rows never receive an empty
				// key.
				MacUtil.genSubFooterkey(rec, footer, footerKeyField);
				footerKey = footer.getValueStr(rec, footerKeyField);
			}
			Integer[] tempIndex = subFooterIndex.seekMultiple(MacUtil.getIndexStr(footer, rec, keys));
			if (tempIndex != null) {
				for (Integer index : tempIndex) {
					subFooter.setValue(index, subFooterKeyField, footerKey);
					if (extraFooterKeyFields != null) {
						for (String extraFooterKeyField : extraFooterKeyFields.keySet()) {
							String extraSubFooterKeyField = extraFooterKeyFields.get(extraFooterKeyField);
							subFooter.setValue(index, extraSubFooterKeyField, footer.getValueStr(rec, extraFooterKeyField));
						}
					}
				}
			}
		}
	}

	/**
	 * stlot, asi and qc always count; other modules follow their useLotno param.
	 */
	public static boolean isLotnoInfoModule(String moduleName) {
		if (MacUtil.isIn(moduleName, new String[]{"stlot", "asi", "qc"})) {
			return true;
		}
		return TradeUtil.getUseLotno(moduleName);
	}

	/**
	 * Maps each active quantity type to the location ids it covers. Locations from the search EJB
	 * are first grouped by locTypeId, skipping id 0. A quantity type is used when it is not
	 * expired, has depLocType set, and its beList is empty or lists beId. Its locations come from
	 * locList if set, otherwise from each type in locTypeList, otherwise from all locations. A
	 * locTypeList of "2,4" yields the type 2 locations followed by the type 4 ones; unknown types
	 * add nothing.
	 */
	public static Map<Long, List<String>> getLocQtyTypeMap(long beId) {
		Map<Long, List<String>> locQtyTypeMap = new HashMap<Long, List<String>>();
		Map<Long, List<String>> locTypeMap = new HashMap<>();
		List<String> allLocList = new ArrayList<>();

		MacSearchLocal search = MacEJBLib.getMacSearchEJB();
		if (search != null) {
			SqlTable locTable = search.searchData(beId, "loc", true);
			for (int rec = 1; rec <= locTable.size(); rec++) {
				long locId = locTable.getLong(rec, "id");
				if (locTable.getLong(rec, "id") != 0) {
					long locTypeId = locTable.getLong(rec, "locTypeId");
					List<String> locList = new ArrayList<>();
					if (locTypeMap.containsKey(locTypeId)) {
						locList = locTypeMap.get(locTypeId);
					}
					locList.add(locId + "");
					allLocList.add(locId + "");
					locTypeMap.put(locTypeId, locList);
				}
			}
		}

		// The quantity type table is cached under key 0 and shared by all entities; beList below
		// does the per-entity filtering.
		SqlTable qtyTypeTable = (SqlTable) CawCache.getObject("erp_qtyType", 0L);

		for (int rec = 1; rec <= qtyTypeTable.size(); rec++) {
			if (!qtyTypeTable.getBoolean(rec, "expired") && !StringLib.isEmpty(qtyTypeTable.getValueStr(rec, "depLocType"))) {
				String locListStr = ConvertLib.toString(qtyTypeTable.getValueStr(rec, "locList"));
				String locTypeListStr = ConvertLib.toString(qtyTypeTable.getValueStr(rec, "locTypeList"));

				// beList is compared with beId as text after splitting on commas, so "3,7" matches
				// beId 7 but "3, 7" does not, because of the space.
				String beList = ConvertLib.toString(qtyTypeTable.getValueStr(rec, "beList"));
				boolean isInFlag = false;
				String[] beLists = beList.split(",");
				for (String be : beLists) {
					if (ConvertLib.toString(beId).equals(be)) {
						isInFlag = true;
						break;
					}
				}

				if (StringLib.isEmpty(beList) || isInFlag) {
					if (!StringLib.isEmpty(locListStr)) {
						String[] locIdList = locListStr.split(",");
						locQtyTypeMap.put(qtyTypeTable.getLong(rec, "id"), Arrays.asList(locIdList));
					} else if (!StringLib.isEmpty(locTypeListStr)) {
						String[] locTypeIdList = locTypeListStr.split(",");
						List<String> locIdList = new ArrayList<>();
						for (String locTypeId : locTypeIdList) {
							long curId = ConvertLib.toLong(locTypeId);
							if (locTypeMap.containsKey(curId)) {
								locIdList.addAll(locTypeMap.get(curId));
							}
						}
						locQtyTypeMap.put(qtyTypeTable.getLong(rec, "id"), locIdList);
					} else {
						locQtyTypeMap.put(qtyTypeTable.getLong(rec, "id"), allLocList);
					}
				}

			}
		}

		return locQtyTypeMap;
	}

	public static SqlTable updateProPurInfo(long beId, long venId, String tDate, SqlTable proTable,  Map<String, String> fieldMap) {
		return updateProPurInfo(beId, venId, "proId", tDate, proTable, fieldMap);
	}

	/**
	 * When a vendor id is given and fieldMap is non-empty, it adds a tempVenId column filled with
	 * venId to every row and fetches purchase info for each product with that vendor. It then
	 * copies the mapped columns into proTable. The table is changed in place and returned, and the
	 * tempVenId column stays on it. With venId 0 or an empty map the table is returned untouched.
	 */
	public static SqlTable updateProPurInfo(long beId, long venId, String proField, String tDate, SqlTable proTable,  Map<String, String> fieldMap) {
		if (venId > 0 && fieldMap.size() > 0) {
			proTable.addField(new SqlTableField("tempVenId", Long.class));
			for (int i = 1; i <= proTable.size(); i++) {
				proTable.setValue(i, "tempVenId", venId);
			}

			SqlTable proPurInfo = TradeUtil.getProPurInfo(beId, proTable, new String[]{proField, "tempVenId"}, tDate);
			changeProPurInfo(proTable, new String[]{proField, "tempVenId"}, proPurInfo, fieldMap);
		}
		return proTable;
	}



	public static void changeProPurInfo(SqlTable proTable, SqlTable proPurInfo, Map<String, String> fieldMap) {
		changeProPurInfo(proTable, new String[]{"proId", "venId"}, proPurInfo, fieldMap);
	}

	/**
	 * Copies values from the purchase info row whose proId and venId match a row's keyFields
	 * values. fieldMap maps a target column in proTable to a source column in proPurInfo, and a
	 * pair is skipped unless both columns exist. Rows with no match keep their values, and a null
	 * or empty table ends the call early.
	 */
	public static void changeProPurInfo(SqlTable proTable, String[] keyFields, SqlTable proPurInfo, Map<String, String> fieldMap) {
		if (proTable == null || proTable.size() <= 0) {
			return;
		}

		if (proPurInfo == null || proPurInfo.size() <= 0) {
			return;
		}

		TableStaticIndexAdapter proPurInfoIndex = MacUtil.getStaticIndex(proPurInfo, new String[]{"proId", "venId"});
		for (int i = 1; i <= proTable.size(); i++) {
			int proPurInfoRec = proPurInfoIndex.seek(MacUtil.getIndexStr(proTable, i, keyFields));
			if (proPurInfoRec > 0) {
				for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
					if (proTable.isFieldExist(entry.getKey()) && proPurInfo.isFieldExist(entry.getValue())) {
						proTable.setValue(i, entry.getKey(), proPurInfo.getValue(proPurInfoRec, entry.getValue()));
					}
				}
			}
		}
	}

	/**
	 * Sends the keyFields columns as XML, renamed to proId and venId, which is why
	 * changeProPurInfo can index the reply by those names. Returns null when the purchase EJB is
	 * unavailable.
	 */
	public static SqlTable getProPurInfo(long beId, SqlTable proVenTable, String[] keyFields, String tDate) {
		String proVens = MacXMLUtil.buildXmlString(proVenTable, keyFields, new String[]{"proId", "venId"});
		PurchaseLocal purchaseEJB = TrdgEJBLib.getPurchaseEJB();
		if (purchaseEJB != null) {
			return purchaseEJB.getProPurInfo(beId, tDate, proVens);
		}
		return null;
	}

	/**
	 * Seconds per time unit code: ss 1, mm 60, hh 3600, dd 86400. Any other code gives 0.
	 */
	public static int getTimeUnitSeconds(String timeUnit) {
		int seconds = 0;
		if (timeUnit.equals("ss")) {
			seconds = 1;
		} else if (timeUnit.equals("mm")) {
			seconds = 60;
		} else if (timeUnit.equals("hh")) {
			seconds = 60 * 60;
		} else if (timeUnit.equals("dd")) {
			seconds = 60 * 60 * 24;
		}
		return seconds;
	}

	/**
	 * Without a header flow type (0), BsFlowUtil's plain module and source rule decides; otherwise
	 * its flow-type rule for price origin applies. needUseDescOrigin splits the same way for desc
	 * origin.
	 */
	public static boolean needUsePriceOrigin(String module, String sourceType, long headerFlowTypeId, long sourceFlowTypeId) {
		boolean flag = false;
		if (headerFlowTypeId == 0) {
			flag = BsFlowUtil.needUseOrigin(module, sourceType);
		} else {
			flag = BsFlowUtil.usePriceOrigin(module, sourceType, headerFlowTypeId, sourceFlowTypeId);
		}
		return flag;
	}

	public static boolean needUseDescOrigin(String module, String sourceType, long headerFlowTypeId, long sourceFlowTypeId) {
		boolean flag = false;
		if (headerFlowTypeId == 0) {
			flag = BsFlowUtil.needUseOrigin(module, sourceType);
		} else {
			flag = BsFlowUtil.useDescOrigin(module, sourceType, headerFlowTypeId, sourceFlowTypeId);
		}
		return flag;
	}
	@Deprecated
	public static boolean isOutIncHardExceptionModule(String moduleName) {
	    return false;
    }

    /**
     * Converts the quantity of a row between its unit and its dual unit.
     *
     * @param beId
     * @param table
     * @param rec
     * @param srcRatioTable
     * @param tarRatioTable
     * @param calcDualQty   true: srcUnitField=unit, srcQtyField=qty, tarUnitField=dualUnit, tarQtyField=dualQty
     *                      false:srcUnitField=dualUnit, srcQtyField=dualQty, tarUnitField=unit, tarQtyField=qty
     */
    public static void refresh_price_dual_qty_field(long beId, SqlTable table, int rec, String srcUnitField, String srcQtyField
            , String tarUnitField, String tarQtyField, SqlTable srcRatioTable, SqlTable tarRatioTable, boolean calcDualQty) {
        String srcRatioUnitField;
        String proField = "proId";
        String tarRatioUnitField;
        // calcDualQty sets which ratio columns the rows are matched on. Converting to the dual
        // unit looks up the source unit under priceId and the target unit under dualUnitId;
        // converting back swaps them. A seek that finds nothing leaves the default ratios of 1 in
        // the overload below.
        if (calcDualQty) {
            srcRatioUnitField = "priceId";
            tarRatioUnitField = "dualUnitId";
        } else {
            srcRatioUnitField = "dualUnitId";
            tarRatioUnitField = "priceId";
        }
        int srcRatioRec = MacSqlTableLib.seek(srcRatioTable, new String[]{proField, srcRatioUnitField}, table, new String[]{proField, srcUnitField}, rec);
        int tarRatioRec = MacSqlTableLib.seek(tarRatioTable, new String[]{proField, tarRatioUnitField}, table, new String[]{proField, tarUnitField}, rec);
        TradeUtil.refresh_price_dual_qty_field(beId, table, rec, srcQtyField, tarQtyField, srcRatioTable, srcRatioRec, tarRatioTable, tarRatioRec, calcDualQty);
    }

    /**
     * Converts the quantity through the price unit as qty * srcRatioN / srcRatioD / srcRefRatio *
     * tarRefRatio / tarRatioN * tarRatioD, rounded to the dual quantity decimals. With calcDualQty
     * true, qty 10, ratio 12/1, dual ratio 6/1 and both reference ratios 1 give 10*12/6 = 20. A
     * ratio whose row is missing stays 1, so with no rows the quantity is copied over after
     * rounding.
     */
    public static void refresh_price_dual_qty_field(long beId, SqlTable table, int rec, String srcQtyField, String tarQtyField
            , SqlTable srcRatioTable, int srcRatioRec, SqlTable tarRatioTable, int tarRatioRec, boolean calcDualQty) {
        int srcRatioN = 1;
        int srcRatioD = 1;
        int tarRatioN = 1;
        int tarRatioD = 1;
        int srcRefRatio = 1;
        int tarRefRatio = 1;

        // The reference ratios always come from the dual-ratio row. priceRefRatio scales the
        // price-unit side and dualRefRatio the dual side, and the direction decides which is
        // source and which is target.
        if (calcDualQty) {
            if (srcRatioTable != null && srcRatioRec > 0) {
                srcRatioN = srcRatioTable.getInteger(srcRatioRec, "ratioN");  //unitId -> priceUnitId
                srcRatioD = srcRatioTable.getInteger(srcRatioRec, "ratioD");
            }
            if (tarRatioTable != null && tarRatioRec > 0) {
                tarRatioN = tarRatioTable.getInteger(tarRatioRec, "dualRatioN");  //priceUnitId -> dualUnitId
                tarRatioD = tarRatioTable.getInteger(tarRatioRec, "dualRatioD");
                srcRefRatio = tarRatioTable.getInteger(tarRatioRec, "priceRefRatio");
                tarRefRatio = tarRatioTable.getInteger(tarRatioRec, "dualRefRatio");
            }
        } else {
            if (srcRatioTable != null && srcRatioRec > 0) {
                srcRatioN = srcRatioTable.getInteger(srcRatioRec, "dualRatioN");  //dualUnitId -> priceUnitId
                srcRatioD = srcRatioTable.getInteger(srcRatioRec, "dualRatioD");
                srcRefRatio = srcRatioTable.getInteger(srcRatioRec, "dualRefRatio");
                tarRefRatio = srcRatioTable.getInteger(srcRatioRec, "priceRefRatio");
            }
            if (tarRatioTable != null && tarRatioRec > 0) {
                tarRatioN = tarRatioTable.getInteger(tarRatioRec, "ratioN");  //priceUnitId -> unitId
                tarRatioD = tarRatioTable.getInteger(tarRatioRec, "ratioD");
            }
        }

        double qty = MathLib.round(table.getValueNum(rec, srcQtyField) * srcRatioN / srcRatioD / srcRefRatio * tarRefRatio / tarRatioN * tarRatioD, TradeUtil.getDualQtyDecimal(beId, ""));
        table.setValue(rec, tarQtyField, qty);
    }


    /**
     * Defaults the product, dual unit, dual quantity, unit and quantity column names.
     */
    public static void assignDualUnit(long beId, SqlTable proTable, List<Integer> rowList, boolean reCalcDualQty) {
        assignDualUnit(beId, proTable, rowList, "proId", "dualUnitId", reCalcDualQty, "dualQty", "unitId", "qty");
    }

    /**
     * Sets each listed row's dual unit to its product's default from the product EJB, whose result
     * list holds the default dual units at position 0 and the price-unit ratios at 1. With
     * reCalcDualQty, the dual quantity is also recomputed from the row's unit and quantity through
     * refresh_price_dual_qty_field. The price row is found by matching the row's unit against
     * priceId. Rows whose product has no default dual unit are left untouched.
     */
    public static void assignDualUnit(long beId, SqlTable proTable, List<Integer> rowList, String proFieldName, String dualUnitField, boolean reCalcDualQty, String dualQtyField, String unitField, String qtyField) {
        ProLocal proEJB = MacEJBLib.getProEJB();
        if (proEJB == null) {
            return;
        }

        List<SqlTable> results = proEJB.getDefDualUnit(beId, proTable, proFieldName);
        if (results != null) {
            SqlTable defDualUnit = results.get(0);
            SqlTable priceUnit = results.get(1);
            if (defDualUnit != null) {
                TableStaticIndexAdapter defDualUnitIndex = MacUtil.getStaticIndex(defDualUnit,
                        new String[]{"proId"});
                TableStaticIndexAdapter priceIndex = null;
                if (reCalcDualQty) {
                    priceIndex = MacUtil.getStaticIndex(priceUnit,
                            new String[]{"proId", "priceId"});
                }

                for (int rowIndex : rowList) {
                    int dualRec = defDualUnitIndex.seek(MacUtil.getIndexStr(proTable, rowIndex, new String[]{proFieldName}));
                    if (dualRec > 0) {
                        proTable.setValue(rowIndex, dualUnitField, defDualUnit.getValue(dualRec, "dualUnitId"));
                        if (reCalcDualQty) {
                            int priceRec = priceIndex.seek(MacUtil.getIndexStr(proTable, rowIndex, new String[]{proFieldName, unitField}));
                            TradeUtil.refresh_price_dual_qty_field(beId, proTable, rowIndex, qtyField, dualQtyField, priceUnit, priceRec, defDualUnit, dualRec, true);
                        }
                    }
                }
            }

        }
    }


    /**
     * For a catch-weight row that has a product and a dual unit, moves every catch-weight detail
     * row with the same footerKey to the footer's dual unit and rescales its dualQty. Each detail
     * quantity is converted with the ratio of its own current dual unit and then divided by the
     * footer's ratio: dualQty * cwN / cwD * dualD / dualN. A detail of 3 at ratio 1000/1 with a
     * footer ratio of 1/1 becomes 3000.
     */
    public static void refresh_catch_weight_dualUnit(long beId, SqlTable table, int rec, SqlTable cw, SqlTable myDualTable) {
        long proId = table.getLong(rec, "proId");
        long dualUnitId = table.getLong(rec, "dualUnitId");
        String footerKey = table.getValueStr(rec, "footerKey");
        if (proId > 0L && dualUnitId > 0L && table.getBoolean(rec, "catchWeightNeed") && cw != null && cw.size() > 0) {
            //1. get footer dual ratio
            int myDualTableRec = MacSqlTableLib.seek(myDualTable, new String[]{"proId", "dualUnitId"}, table, new String[]{"proId", "dualUnitId"}, rec);
            // A ratio of 1/1 is used when the footer's dual unit has no ratio row.
            int dualRatioN = 1;
            int dualRatioD = 1;
            if (myDualTableRec > 0) {
                dualRatioN = myDualTable.getInteger(myDualTableRec, "dualRatioN");
                dualRatioD = myDualTable.getInteger(myDualTableRec, "dualRatioD");
            }
            //2. loop for cw to update dualUnit and dualQty
            for (int i : cw) {
                if (cw.getValueStr(i, "footerKey").equals(footerKey)) {
                    //get cw dual ratio to calculate dual qty
                    myDualTableRec = MacSqlTableLib.seek(myDualTable, new String[]{"proId", "dualUnitId"}, cw, new String[]{"proId", "dualUnitId"}, i);
                    cw.setValue(i, "dualUnitId", dualUnitId);
                    // Without a ratio row for the old unit, the dual unit still changes but
                    // dualQty is kept.
                    if (myDualTableRec > 0) {
                        int cwDualRatioN = myDualTable.getInteger(myDualTableRec, "dualRatioN");
                        int cwDualRatioD = myDualTable.getInteger(myDualTableRec, "dualRatioD");
                        cw.setValue(i, "dualQty", MathLib.round((((cw.getValueNum(i, "dualQty") * cwDualRatioN) / cwDualRatioD) * dualRatioD) / dualRatioN, getDualQtyDecimal(beId)));
                    }
                }
            }
        }
    }

    /**
     * Copies the footer row's unitId, held in the local named dualUnitId, into every catch-weight
     * detail row with the same footerKey. The preconditions match refresh_catch_weight_dualUnit,
     * and quantities are not changed.
     */
    public static void refresh_catch_weight_unit(long beId, SqlTable table, int rec, SqlTable cw, SqlTable myPriceTable) {
        long proId = table.getLong(rec, "proId");
        long dualUnitId = table.getLong(rec, "unitId");
        String footerKey = table.getValueStr(rec, "footerKey");
        if (proId > 0L && dualUnitId > 0L && table.getBoolean(rec, "catchWeightNeed") && cw != null && cw.size() > 0) {
            //loop for cw to update unit
            for (int i : cw) {
                if (cw.getValueStr(i, "footerKey").equals(footerKey)) {
                    cw.setValue(i, "unitId", dualUnitId);
                }
            }
        }
    }


    /**
     * Wraps a single footer in a list for the batch form; a null footer is ignored.
     */
    public static void prepareProDualUnitInfo(long beId, SqlTable footer) {
        if (footer != null) {
            List<SqlTable> footers = ListLib.newList();
            footers.add(footer);
            prepareProDualUnitInfo(beId, footers);
        }
    }

    /**
     * Adds the dualUnitNeed, catchWeightNeed and catchWeightUnit columns to every footer and
     * gathers all their proId values into one table. A single product-info call covers all
     * footers, and the new columns are then filled row by row. Footers are changed in place, and
     * the columns are added even when no product info comes back.
     */
    public static void prepareProDualUnitInfo(long beId, List<SqlTable> footers) {
        if (footers == null || footers.size() <= 0) {
            return;
        }

        SqlTable proTable = new SqlTable();
        proTable.addField(new SqlTableField("proId", Long.class));

        for (SqlTable footer : footers) {
            if (footer != null) {
                addProDualUnitInfoFields(footer);
                SqlTableLib.append(proTable, footer);
            }
        }

        String proXml = MacXMLUtil.buildXmlString(proTable, new String[]{"proId"});
        if (!StringLib.isEmpty(proXml)) {
            ProLocal proEJB = MacEJBLib.getProEJB();
            SqlTable proInfo = proEJB.getProcoInfo(beId + "", MacXMLUtil.buildXmlString(proTable, new String[]{"proId"}));
            for (SqlTable footer : footers) {
                if (footer != null && footer.size() > 0 && proInfo != null && proInfo.size() > 0) {
                    assignProDualUnitInfo(footer, proInfo);
                }
            }
        }


    }

    public static void addProDualUnitInfoFields(SqlTable footer) {
        footer.addField(new SqlTableField("dualUnitNeed", Boolean.class));
        footer.addField(new SqlTableField("catchWeightNeed", Boolean.class));
        footer.addField(new SqlTableField("catchWeightUnit", String.class));
    }

    /**
     * Indexes the product info by proId as text and copies the three flags into each footer row
     * whose product is found. A column the footer lacks is skipped, and rows with no match keep
     * their values.
     */
    public static void assignProDualUnitInfo(SqlTable footer, SqlTable proInfo) {
        TableStaticIndexAdapter accStaticIndex = new TableStaticIndexAdapter(proInfo) {

            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow, "proId");
            }

        };
        accStaticIndex.action();


        for (int i = 1; i <= footer.size(); i++) {
            int rec = accStaticIndex.seek(footer.getValueStr(i, "proId"));
            if (rec > 0) {
                if (footer.isFieldExist("dualUnitNeed")) {
                    footer.setValue(i, "dualUnitNeed", proInfo.getValue(rec, "dualUnitNeed"));
                }
                if (footer.isFieldExist("catchWeightNeed")) {
                    footer.setValue(i, "catchWeightNeed", proInfo.getValue(rec, "catchWeightNeed"));
                }
                if (footer.isFieldExist("catchWeightUnit")) {
                    footer.setValue(i, "catchWeightUnit", proInfo.getValue(rec, "catchWeightUnit"));
                }
            }
        }
    }

    /**
     * Uses the same copy pattern as the other helper getters, for UpStkHelper implementations.
     */
    public static List<UpStkHelper> getUpStkHelper() {
        List<UpStkHelper> instanceList = MacUtil.getAllImplClassInstance("com.zaldator.erp.trdg.share.interfaces.UpStkHelper", UpStkHelper.class);
        List<UpStkHelper> retList = new ArrayList<>();
        for (UpStkHelper impl : instanceList) {
            retList.add(impl);
        }
        return retList;
    }

    /**
     * True only when both modules exist and have equal, non-empty tradeType params, as with two
     * sales modules. An unknown module or a missing param gives false.
     */
    public static boolean isSameTradeType(String tranType, String sourceType) {
    	boolean isSame = false;

    	Module tranModule = CawGlobal.getModule(tranType);
    	Module sourceModule = CawGlobal.getModule(sourceType);

    	String tranTradeType = "";
    	String sourceTranType = "";
		if (tranModule != null && tranModule.getParam().containsKey("tradeType")) {
			tranTradeType = ConvertLib.toString(tranModule.getParam().get("tradeType"));
		}
		if (sourceModule != null && sourceModule.getParam().containsKey("tradeType")) {
			sourceTranType = ConvertLib.toString(sourceModule.getParam().get("tradeType"));
		}

		isSame = !StringLib.isEmpty(tranTradeType) && tranTradeType.equals(sourceTranType);

    	return isSame;
    }
}
