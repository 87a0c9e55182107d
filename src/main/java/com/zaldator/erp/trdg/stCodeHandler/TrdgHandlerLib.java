/*
 * Fills and recalculates trade document line rows (the footer table) from source documents and
 * product data, then rolls line amounts up into header totals, charges, discounts and a deposit.
 * getSourceData loads and caches a source document's header and lines, copying packing columns
 * under unit-suffixed names. genTargetTable picks the source row matching one footer row, and the
 * efe_mainfooter_up and efe_mainfooter_desc overloads copy price, discount, descriptions and
 * packing data from that row, or fall back to module-origin defaults. Each writer appends the
 * names of the fields it set to a caller-supplied change list. For totals, calc_invamt calls
 * calc_adisc and then calc_deposit, so line amounts from efe_calc_a_mainfooter_up must already be
 * current.
 */
package com.zaldator.erp.trdg.stCodeHandler;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.module.MdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.interfaces.local.ProLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.share.interfaces.ImpPriceDescOriginHelper;
import com.zaldator.erp.trdg.share.interfaces.LoadTradeFooter;
import com.zaldator.erp.trdg.share.util.BuyXGetYUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("all")
public class TrdgHandlerLib {

	/**
	 * Chooses rounding decimals by kind: "amt" uses the entity's amount decimals and "up" uses the
	 * uc decimals for modules os, k, st and stlot and the up decimals elsewhere. Any other kind
	 * gets 2, so getDeci(be, "so", "qty") returns 2.
	 */
	public static int getDeci(long beId, String module, String type) {
		if (type.equals("amt")) {
			return MacUtil.getAmtDecimal(beId);
		} else if (type.equals("up")) {
			if (MacUtil.isIn(module, new String[] { "os", "k", "st", "stlot" })) {
				return TradeUtil.getUcDecimal(beId);
			} else {
				return TradeUtil.getUpDecimal(beId);
			}
		} else {
			return 2;
		}
	}

	/**
	 * Maps a logical field key to a column name. "qty" becomes "qty1" only when the entity has the
	 * enableBuyXGetY plugin setting and the module is in the BuyXGetY transaction list. Unlisted
	 * keys lose any "main_" prefix, so "main_remark" gives "remark" and "curId" comes back
	 * unchanged.
	 */
	public static String getFieldName(long beId, String module, String type) {
		if (type.equals("qty")) {
			if(MacUtil.isBePluginSettingEnabled(beId,"enableBuyXGetY") && MacUtil.isIn(module, BuyXGetYUtil.getBgxyTran())) {
				return "qty1";
			}
			return "qty";
		} else if (type.equals("up")) {
			return "up";
		} else if (type.equals("uc")) {
			return "uc";
		} else if (type.equals("proId")) {
			return "proId";
		} else if (type.equals("unitId")) {
			return "unitId";
		} else if (type.equals("main_tDate")) {
			return "tDate";
		} else if (type.equals("main_curId")) {
			return "curId";
		} else if (type.equals("main_rate")) {
			return "rate";
		} else {
			return type.replace("main_", "");
		}
	}

	/**
	 * Returns a map holding "main" (source header) and, when the line search gives a table,
	 * "mainFooter" (source lines), memoized in the caller's cache under a key such as "so^v^42".
	 * The key holds only sourceType and sourceId, so later calls with other lookup types for the
	 * same pair get the first result.
	 */
	public static Map<String, SqlTable> getSourceData(Long beId, Map<String, Map<String, SqlTable>> cache, String moduleName, SqlTable main,
			SqlTable mainFooter, int rowIndex, String sourceType, long sourceId, String sourceLookupType, String keyLookupType) {
		MacSearchLocal search = MacEJBLib.getMacSearchEJB();
		String key = sourceType + "^v^" + sourceId;
		// A cached map is returned as stored, even when it has no "mainFooter" entry.
		if (!cache.containsKey(key)) {
			Map<String, SqlTable> srcModuleData = new HashMap<>();
			List<String> extraFieldList = ListLib.newList();
			extraFieldList.add("flowTypeId");
            extraFieldList.add("curId");
            extraFieldList.add("rate");
            extraFieldList.add("measUnit");
            extraFieldList.add("weightUnit");
			List<FormatCond> appendConds = ListLib.newList();
			appendConds.add(MacUtil.simpleCond("id", "=", sourceId + ""));
			// The header is found by id, and the extra fields are what later steps read from its
			// row 1: currency, rate and the measure and weight units.
			SqlTable sourceMain = search.searchData(beId, sourceLookupType, extraFieldList, appendConds);

			srcModuleData.put("main", sourceMain);

			extraFieldList = ListLib.newList();
			extraFieldList.add("bDesc");
			extraFieldList.add("dDesc");
			extraFieldList.add("i18nField");
			extraFieldList.add("up");
			extraFieldList.add("disc");
			extraFieldList.add("amt");
			extraFieldList.add("qty");
			extraFieldList.add("unitId");
			extraFieldList.add("refCode");
            extraFieldList.add("packingUnitId");
            extraFieldList.add("innerQty");
            extraFieldList.add("innerUnitId");
            extraFieldList.add("perCtn");
            extraFieldList.add("packingDesc");
            extraFieldList.add("shipMark");
            extraFieldList.add("nw");
            extraFieldList.add("gw");
            extraFieldList.add("length");
            extraFieldList.add("width");
            extraFieldList.add("height");
            extraFieldList.add("volume");
			// Each registered ImpPriceDescOriginHelper may add more line columns before the line
			// search runs.
			List<ImpPriceDescOriginHelper> interfacesList = MacUtil.getAllImplClassInstance("com.zaldator.erp.trdg.share.interfaces.ImpPriceDescOriginHelper",
					ImpPriceDescOriginHelper.class, true);
			for (ImpPriceDescOriginHelper impl : interfacesList) {
				impl.loadMoreFooterFields(extraFieldList);
			}

			appendConds = ListLib.newList();
			appendConds.add(MacUtil.simpleCond("hId", "=", sourceId + ""));
			// Lines are found by their header id hId.
			SqlTable sourceMainFooter = search.searchData(beId, keyLookupType, extraFieldList, appendConds);
			if(sourceMainFooter != null){
                // Every line gets the header's curId and rate, so efe_mainfooter_up can convert
                // prices per row when it falls back to those columns; basicQty is added but left
                // unset.
                sourceMainFooter.addField(new SqlTableField("curId",Long.class));
                sourceMainFooter.addField(new SqlTableField("rate",Double.class));
                sourceMainFooter.addField(new SqlTableField("basicQty",Double.class));
				for(int i : sourceMainFooter){
                    sourceMainFooter.setValue(i, "curId", sourceMain.getValue(1,"curId"));
                    sourceMainFooter.setValue(i, "rate", sourceMain.getValue(1,"rate"));
                }
				// Dimension columns are duplicated under unit-suffixed names chosen by the source
				// header's units. For example, measUnit "cbm" puts length in lengthCm, and any
				// other value puts it in lengthIn. assignPropack later detects these names and
				// changeMeasUnit and changeWeightUnit read them.
				if ("cbm".equals(sourceMain.getValueStr(1,"measUnit"))){
                    sourceMainFooter.addDupCol("length","lengthCm");
                    sourceMainFooter.addDupCol("width","widthCm");
                    sourceMainFooter.addDupCol("height","heightCm");
                    sourceMainFooter.addDupCol("volume","bmctn");
                } else {
                    sourceMainFooter.addDupCol("length","lengthIn");
                    sourceMainFooter.addDupCol("width","widthIn");
                    sourceMainFooter.addDupCol("height","heightIn");
                    sourceMainFooter.addDupCol("volume","cuftctn");
                }
                // Weight follows the same pattern: "kg" fills gwkg and nwkg, and any other
                // weightUnit fills gwlb and nwlb.
                if ("kg".equals(sourceMain.getValueStr(1,"weightUnit"))){
                    sourceMainFooter.addDupCol("gw","gwkg");
                    sourceMainFooter.addDupCol("nw","nwkg");
                } else {
                    sourceMainFooter.addDupCol("gw","gwlb");
                    sourceMainFooter.addDupCol("nw","nwlb");
                }
                srcModuleData.put("mainFooter", sourceMainFooter);
            }
			// The entry is cached even when the line search returned null.
			cache.put(key, srcModuleData);
		}
		return cache.get(key);
	}

	/**
	 * Builds an XML string from the proId column of proTable and asks the product service for the
	 * unit list of those products.
	 */
	public static SqlTable getPriceTable(long beId, SqlTable proTable) {
		ProLocal proLocal = MacEJBLib.getProEJB();
		String proInfo = MacXMLUtil.buildXmlString(proTable, new String[] { "proId" });
		return proLocal.getProUnitList(beId + "", proInfo);
	}

	/**
	 * Sets the unit price of one footer row. When the matched source row has upOrigin and
	 * descOrigin columns and a non-empty upOrigin, the price is copied with currency conversion.
	 * Otherwise, if moduleOriginRec points into moduleOrigin, its defaultUp is used, rounded to up
	 * decimals. If neither applies, the row and changeFields stay untouched.
	 */
	public static void efe_mainfooter_up(long beId, String module, SqlTable main, SqlTable mainFooter, int rowIndex, SqlTable srcTable,
                                         boolean fromUc, SqlTable moduleOrigin, int moduleOriginRec, List<String> changeFields) {
		SqlTable tarTable = genTargetTable(mainFooter, rowIndex, srcTable);

		if (tarTable.size() > 0 && tarTable.isFieldExist("upOrigin") && tarTable.isFieldExist("descOrigin") && !StringLib.isEmpty(tarTable.getValueStr(1, "upOrigin"))) {
			efe_mainfooter_up(beId, module, main, mainFooter, rowIndex, tarTable, 1, fromUc, changeFields);
		} else if (moduleOrigin != null && moduleOrigin.size() > 0 && moduleOriginRec > 0) {
			double defaultUp = moduleOrigin.getDouble(moduleOriginRec, "defaultUp");
			mainFooter.setValue(rowIndex, getFieldName(beId, module, "up"), MathLib.round(defaultUp, getDeci(beId, module, "up")));
			changeFields.add(getFieldName(beId, module, "up"));
		}
	}

	/**
	 * Copies price data from row rec of tarTable, converting currency. fromUc reads the uc column
	 * instead of up, and ucCurId/ucRate or upCurId/upRate are preferred over curId/rate when
	 * present. The result is always written into the footer's up column.
	 */
	public static void efe_mainfooter_up(long beId, String module, SqlTable main, SqlTable mainFooter, int rowIndex, SqlTable tarTable, int rec,
                                         boolean fromUc, List<String> changeFields) {
		String curField = "curId";
		String rateField = "rate";
		String upField = fromUc? getFieldName(beId, module, "uc") : getFieldName(beId, module, "up");
		if (fromUc && tarTable.isFieldExist("ucCurId")) {
			curField = "ucCurId";
			rateField = "ucRate";
		} else if (!fromUc && tarTable.isFieldExist("upCurId")) {
			curField = "upCurId";
			rateField = "upRate";
		}
		double rate = 0;
		// Same currency means factor 1. Otherwise factor is source rate / header rate, e.g. source
		// rate 7.8 and header rate 1 turn a source price of 10 into 78. If the header rate is 0,
		// the factor stays 0 and up and qup are skipped, but disc is still copied.
		if (main.getLong(1, getFieldName(beId, module, "curId")) == tarTable.getLong(rec, curField)) {
			rate = 1;
		} else {
			if (main.getDouble(1, getFieldName(beId, module, "rate")) != 0) {
				rate = tarTable.getDouble(rec, rateField) / main.getDouble(1, getFieldName(beId, module, "rate"));
			}
		}
		if (mainFooter.isFieldExist(getFieldName(beId, module, "up")) && tarTable.isFieldExist(upField) && rate != 0) {
			mainFooter.setValue(rowIndex, getFieldName(beId, module, "up"), MathLib.round(tarTable.getDouble(rec, upField) * rate, getDeci(beId, module, "up")));
			changeFields.add(getFieldName(beId, module, "up"));
		}
		if (mainFooter.isFieldExist("qup") && tarTable.isFieldExist("qup") && rate != 0) {
			mainFooter.setValue(rowIndex, "qup", MathLib.round(tarTable.getDouble(rec, "qup") * rate, getDeci(beId, module, "up")));
			changeFields.add("qup");
		}
		// Discount is a percentage, so it is copied without conversion or rounding;
		// efe_calc_a_mainfooter_up applies it as (1 - disc / 100).
		if (mainFooter.isFieldExist("disc") && tarTable.isFieldExist("disc")) {
			mainFooter.setValue(rowIndex, "disc", tarTable.getDouble(rec, "disc"));
			changeFields.add("disc");
		}
	}

	/**
	 * Description counterpart of the price filler. The matched source row is used unless its
	 * noOrigin flag is true. Otherwise the module-origin default goes into bDesc and dDesc is
	 * cleared. The default is also written into bDesc_<lang> for the current user's language, or
	 * MessLib.sys_en when there is no user, but only if that column exists.
	 */
	public static void efe_mainfooter_desc(long beId, String module, SqlTable main, SqlTable mainFooter, int rowIndex, SqlTable srcTable,
										   SqlTable moduleOrigin, int moduleOriginRec, List<String> changeFields) {
		SqlTable tarTable = genTargetTable(mainFooter, rowIndex, srcTable);

		if (tarTable.size() > 0 && (!tarTable.isFieldExist("noOrigin") || !tarTable.getBoolean(1, "noOrigin"))) {
			efe_mainfooter_desc(beId, module, main, mainFooter, rowIndex, tarTable, 1, changeFields);
		} else if (moduleOrigin != null && moduleOrigin.size() > 0 && moduleOriginRec > 0) {
			String defaultBDesc = moduleOrigin.getValueStr(moduleOriginRec, "defaultBDesc");
			mainFooter.setValue(rowIndex, "bDesc", defaultBDesc);
			mainFooter.setValue(rowIndex, "dDesc", "");
			String thisLang = MessLib.sys_en;
			UserDto user = CawContext.getUser();
			if (user != null) {
				thisLang = user.getLang();
			}
			if (mainFooter.isFieldExist("bDesc_" + thisLang)) {
				mainFooter.setValue(rowIndex, "bDesc_" + thisLang, defaultBDesc);
			}
			changeFields.add("bDesc");
			changeFields.add("dDesc");
		}
	}

	/**
	 * Copies bDesc and dDesc whenever the source has them. refCode is copied only when the
	 * footer's value is empty, so a value already entered is kept. Then i18n text and packing data
	 * are applied. Each LoadTradeFooter implementation runs last and sees every value set before
	 * it.
	 */
	public static void efe_mainfooter_desc(long beId, String module, SqlTable main, SqlTable mainFooter, int rowIndex, SqlTable tarTable, int rec,
                                           List<String> changeFields) {
		if (tarTable.isFieldExist("bDesc")) {
			mainFooter.setValue(rowIndex, "bDesc", tarTable.getValue(rec, "bDesc"));
			changeFields.add("bDesc");
		}
		if (tarTable.isFieldExist("dDesc")) {
			mainFooter.setValue(rowIndex, "dDesc", tarTable.getValue(rec, "dDesc"));
			changeFields.add("dDesc");
		}
		if (tarTable.isFieldExist("refCode") && mainFooter.isFieldExist("refCode") && StringLib.isEmpty(mainFooter.getValueStr(rowIndex, "refCode"))) {
			mainFooter.setValue(rowIndex, "refCode", tarTable.getValue(rec, "refCode"));
			changeFields.add("refCode");
		}
		setI18nDescription(mainFooter.getName(), mainFooter, rowIndex, tarTable, rec);
		assignPropack(beId, module, main, mainFooter, rowIndex, tarTable, rec,changeFields);
		List<LoadTradeFooter> interfacesList = MacUtil.getAllImplClassInstance("com.zaldator.erp.trdg.share.interfaces.LoadTradeFooter",
				LoadTradeFooter.class, true);
		for (LoadTradeFooter impl : interfacesList) {
			impl.assign_footer_updesc(mainFooter, rowIndex, tarTable, rec);
		}
	}

	/**
	 * Applies the source row's JSON i18nField. First, every language column of bDesc and dDesc
	 * that MessLib marks as i18n is cleared, plus the base column for the default language, so
	 * languages absent from the JSON end up blank rather than keeping old text. Nothing happens
	 * when the column is missing or empty.
	 */
	public static void setI18nDescription(String tableName, SqlTable tarTable, int rowIndex, SqlTable sourceTable, int rec) {
		if (sourceTable.isFieldExist("i18nField") && sourceTable.size() > 0 && !sourceTable.getString(rec, "i18nField").equals("")) {
			JSONObject i18nObject = JSONObject.parseObject(sourceTable.getString(rec, "i18nField"));
			Set<Map.Entry<String, Object>> entrySet = i18nObject.entrySet();
			String defLang = MessLib.getMessInfo().getDefLangKey();
			MessInfo info = MessLib.getMessInfo();
			for (MyMessLang lang : info.getI18nLangList()) {
				if (MessLib.isUseI18n(tableName, "bDesc")) {
					tarTable.setString(rowIndex, "bDesc_" + lang.getKey(), "");
					if(lang.getKey().equals(defLang))
						tarTable.setString(rowIndex, "bDesc","");
				}
				if (MessLib.isUseI18n(tableName, "dDesc")) {
					tarTable.setString(rowIndex, "dDesc_" + lang.getKey(), "");
					if(lang.getKey().equals(defLang))
						tarTable.setString(rowIndex, "dDesc","");
				}
			}
			// Keys starting with "desc_" go to bDesc_<suffix>, and other keys are used directly as
			// column names. When the part after the first underscore is the default language, the
			// base column is written too. With default "en", {"desc_en":"Bolt","dDesc_fr":"Vis"}
			// sets bDesc_en and bDesc to "Bolt" and dDesc_fr to "Vis".
			for (Map.Entry<String, Object> i18nSingleItem : entrySet) {
				if (i18nSingleItem.getKey().startsWith("desc_")) {
					tarTable.setValue(rowIndex, "bDesc_" + i18nSingleItem.getKey().split("_")[1], i18nSingleItem.getValue().toString());
					if(i18nSingleItem.getKey().split("_")[1].equals(defLang))
						tarTable.setValue(rowIndex, "bDesc", i18nSingleItem.getValue().toString());
				} else {
					tarTable.setValue(rowIndex, i18nSingleItem.getKey(), i18nSingleItem.getValue().toString());
					if(i18nSingleItem.getKey().split("_")[1].equals(defLang))
						tarTable.setValue(rowIndex, i18nSingleItem.getKey().split("_")[0], i18nSingleItem.getValue().toString());
				}
			}
		}
	}

	/**
	 * Copies the six packing columns that exist on the footer. Weight and dimensions are copied
	 * only when the source has gwkg or gwlb, the suffixed columns built by getSourceData; they are
	 * then picked by the target header's weightUnit and measUnit. The carton count is recalculated
	 * last because it depends on the perCtn and packingUnitId just copied.
	 */
	public static void assignPropack(long beId, String module, SqlTable main,SqlTable footer,int rowIndex,SqlTable srcTable
            ,int srcIndex,List<String> changeFields){
        String[] fields = new String[]{"packingUnitId","innerQty","innerUnitId","perCtn","packingDesc","shipMark"};
        for (String key : fields){
            if (footer.isFieldExist(key)){
                footer.setValue(rowIndex,key,srcTable.getValue(srcIndex,key));
                changeFields.add(key);
            }
        }
        boolean loadFromPro = srcTable.isFieldExist("gwkg") || srcTable.isFieldExist("gwlb");
        if (loadFromPro){
            if (footer.isFieldExist("gw") && footer.isFieldExist("nw")){
                // Both gw and nw must exist on the footer, because changeWeightUnit always writes
                // both.
                changeWeightUnit(footer,rowIndex,srcTable,srcIndex,main.getString(1,"weightUnit"),changeFields);
            }
            if (footer.isFieldExist("length") && footer.isFieldExist("width") && footer.isFieldExist("height")
                    && footer.isFieldExist("volume")){
                changeMeasUnit(footer,rowIndex,srcTable,srcIndex,main.getString(1,"measUnit"),changeFields);
            }
        }
        if (footer.isFieldExist("ctn")){
            calc_ctn(rowIndex,footer,changeFields);
        }
    }

    /**
     * "lb" reads the gwlb and nwlb columns, and any other value, including null, reads the kg
     * columns.
     */
    private static void changeWeightUnit(SqlTable footer, int rowIndex, SqlTable propack, int rec, String weightUnit,
                                         List<String> changeFields){
	    if ("lb".equals(weightUnit)){
            footer.setValue(rowIndex,"gw",propack.getValue(rec,"gwlb"));
            footer.setValue(rowIndex,"nw",propack.getValue(rec,"nwlb"));
        } else {
            footer.setValue(rowIndex,"gw",propack.getValue(rec,"gwkg"));
            footer.setValue(rowIndex,"nw",propack.getValue(rec,"nwkg"));
        }
        changeFields.add("gw");
	    changeFields.add("nw");
    }
    /**
     * "cuft" reads the inch columns and cuftctn, and any other value reads the cm columns and
     * bmctn.
     */
    private static void changeMeasUnit(SqlTable footer, int rowIndex, SqlTable propack, int rec, String measUnit
            ,List<String> changeFields){
        if ("cuft".equals(measUnit)){
            footer.setValue(rowIndex,"length",propack.getValue(rec,"lengthIn"));
            footer.setValue(rowIndex,"width",propack.getValue(rec,"widthIn"));
            footer.setValue(rowIndex,"height",propack.getValue(rec,"heightIn"));
            footer.setValue(rowIndex,"volume",propack.getValue(rec,"cuftctn"));
        } else {
            footer.setValue(rowIndex,"length",propack.getValue(rec,"lengthCm"));
            footer.setValue(rowIndex,"width",propack.getValue(rec,"widthCm"));
            footer.setValue(rowIndex,"height",propack.getValue(rec,"heightCm"));
            footer.setValue(rowIndex,"volume",propack.getValue(rec,"bmctn"));
        }
        changeFields.add("length");
        changeFields.add("width");
        changeFields.add("height");
        changeFields.add("volume");
    }
    /**
     * Sets ctn to ceil(qty / perCtn) when packingUnitId and qty are both non-zero, e.g. qty 25 and
     * perCtn 12 give 3. A zero perCtn gives 1 carton, and no packing unit or zero qty gives 0. The
     * plain qty column is read here, not the name from getFieldName.
     */
    private static void calc_ctn(int rowIndex,SqlTable footer,List<String> changeFields){
	    if (footer.getLong(rowIndex,"packingUnitId") != 0
                && footer.getDouble(rowIndex,"qty") != 0){
	        if (footer.getDouble(rowIndex, "perCtn") == 0){
                footer.setValue(rowIndex,"ctn",1);
            } else {
                double ctn = Math.ceil(footer.getDouble(rowIndex, "qty") / footer.getDouble(rowIndex, "perCtn"));
                footer.setValue(rowIndex, "ctn", ctn);
            }
        } else {
            footer.setValue(rowIndex,"ctn",0);
        }
        changeFields.add("ctn");
    }
	/**
	 * Returns an empty table with srcTable's columns, holding at most the one matched row at index
	 * 1, which callers pass as rec. A match on proId, unitId and qty is tried first, then proId
	 * and unitId alone; seek returns -1 when nothing matches, leaving the table empty.
	 */
	private static SqlTable genTargetTable(SqlTable mainFooter, int rowIndex, SqlTable srcTable) {
		SqlTable tarTable = srcTable.genEmptyTable();
		int incRow = MacSqlTableLib.seek(srcTable, new String[] {"proId", "unitId", "qty"}, mainFooter, rowIndex);
		if (incRow == -1) {
			incRow = MacSqlTableLib.seek(srcTable, new String[] {"proId", "unitId"}, mainFooter, rowIndex);
		}
		if (incRow != -1) {
			SqlTableLib.copyRow(incRow, srcTable, tarTable);
		}
		return tarTable;
	}

	/**
	 * Sets amt to up times qty (qty1 under BuyXGetY), times (1 - disc / 100) when a disc column
	 * exists, rounded to amount decimals. For example, up 12.5, qty 4 and disc 10 give 45.00. Rows
	 * without an amt column are left alone.
	 */
	public static void efe_calc_a_mainfooter_up(long beId, String module, SqlTable mainFooter, int rec, List<String> changeFields) {
		int amtDeci = getDeci(beId, module, "amt");
		if (mainFooter.isFieldExist("amt")) {
			if (!mainFooter.isFieldExist("disc")) {
				mainFooter.setDouble(rec, "amt", MathLib.round(mainFooter.getValueNum(rec, getFieldName(beId, module, "up"))
						* mainFooter.getValueNum(rec, getFieldName(beId, module, "qty")), amtDeci));
				changeFields.add("amt");

			} else {
				mainFooter.setDouble(rec, "amt", MathLib.round(mainFooter.getValueNum(rec, getFieldName(beId, module, "up"))
						* mainFooter.getValueNum(rec, getFieldName(beId, module, "qty"))
						* (1 - mainFooter.getDouble(rec, "disc") / 100), amtDeci));
				changeFields.add("amt");

			}
		}
	}

	/**
	 * Sums the line amounts into ttlAmt, rounding each one first, so with 2 decimals lines of
	 * 10.004 and 5.004 give 15.00. Charge and discount rows are then applied. Next the header amt
	 * is rebuilt from the ttlCharge and ttlDisc that calc_adisc just wrote, or equals ttlAmt when
	 * those columns are missing. Deposit comes last because it reads that amt.
	 */
	public static void calc_invamt(long beId, String module, SqlEntity entity, SqlTable mainFooter, SqlTable aDisc, List<String> mainChangeFields) {
		int amtDeci = getDeci(beId, module, "amt");
		SqlTable main = entity.getMainData();
		double totalamt = 0;
		for (int i = 1; i <= mainFooter.size(); i++) {
			totalamt += MathLib.round(mainFooter.getDouble(i, "amt"), amtDeci);
		}
		main.setValue(1, "ttlAmt", totalamt);
		mainChangeFields.add("ttlAmt");
		if (aDisc != null && aDisc.size() > 0) {
			calc_adisc(beId, module, entity, aDisc, mainChangeFields);
		}

		if (main.isFieldExist("ttlCharge") && main.isFieldExist("ttlDisc")) {
			main.setValue(1, "amt", MathLib.round(totalamt + main.getDouble(1, "ttlCharge") - main.getDouble(1, "ttlDisc"), amtDeci));
		} else {
			main.setValue(1, "amt", MathLib.round(totalamt, amtDeci));
		}
		mainChangeFields.add("amt");
		if (main.isFieldExist("depoRate")) {
			calc_deposit(beId, module, main, mainChangeFields);
		}
	}

	/**
	 * Needs ttlAmt already set on the header. For each row with a non-zero accId, a positive
	 * discRate recalculates the row amt as |ttlAmt| times rate / 100, e.g. ttlAmt -200 at 5 gives
	 * 10; otherwise the stored amt is kept. Rows with c_d "charge" add to charges, and every other
	 * row adds to discounts. Rows with accId 0 are skipped entirely.
	 */
	public static void calc_adisc(long beId, String module, SqlEntity entity, SqlTable aDisc, List<String> mainChangeFields) {
		int amtDeci = getDeci(beId, module, "amt");

		SqlTable main = entity.getMainData();
		double ttlCharge = 0;
		double ttlDiscount = 0;

        List<ImpPriceDescOriginHelper> interfacesList = MacUtil.getAllImplClassInstance("com.zaldator.erp.trdg.share.interfaces.ImpPriceDescOriginHelper",
                ImpPriceDescOriginHelper.class, true);
        Module myModule = CawGlobal.getModule(module);
        // The module's mainDisc parameter gives the name that is passed on to each
        // ImpPriceDescOriginHelper.
        String mainDiscName = ConvertLib.toString(myModule.getParam().get("mainDisc"));
		for (int i = 1; i <= aDisc.size(); i++) {
            List<String> adiscChangeFields = ListLib.newList();
			if (aDisc.getLong(i, "accId") != 0) {
				if (aDisc.getValueNum(i, "discRate") > 0) {
					double amt = MathLib.round(MathLib.abs(main.getDouble(1, "ttlAmt")) * aDisc.getValueNum(i, "discRate") / 100, amtDeci);

					aDisc.setDouble(i, "amt", amt);
                    adiscChangeFields.add("amt");
				}
				if ("charge".equals(aDisc.getString(i, "c_d"))) {
					ttlCharge += aDisc.getDouble(i, "amt");
				} else {
					ttlDiscount += aDisc.getDouble(i, "amt");
				}
                for (ImpPriceDescOriginHelper impl : interfacesList) {
                    // Called once for each contributing row, with that row's index.
                    impl.afterChangeTableFields(beId, module, entity, mainDiscName, aDisc, i, mainChangeFields, null);
                }
			}
		}
		main.setValue(1, "ttlCharge", ttlCharge);
		main.setValue(1, "ttlDisc", ttlDiscount);
		// The header amt is set here as well; calc_invamt then sets it again from the stored
		// totals.
		main.setValue(1, "amt", MathLib.round(main.getDouble(1, "ttlAmt") + ttlCharge - ttlDiscount, amtDeci));
		mainChangeFields.add("ttlCharge");
		mainChangeFields.add("ttlDisc");

	}

	/**
	 * Sets deposit to the header amt times depoRate / 100, rounded and floored at 0, e.g. amt 1000
	 * at 30 gives 300. A rate of 0 or less, or above 100, leaves deposit and changeFields
	 * unchanged.
	 */
	public static void calc_deposit(long beId, String module, SqlTable main, List<String> changeFields) {
		int amtDeci = getDeci(beId, module, "amt");
		double depoRate = main.getDouble(1, "depoRate");
		if (depoRate > 0) {
			if (depoRate < 0 || depoRate > 100) {
				return;
			}
			double deposit = MathLib.round(main.getDouble(1, "amt") * depoRate / 100, amtDeci);
			main.setValue(1, "deposit", Double.max(deposit, 0));
			changeFields.add("deposit");
		}

	}

	/**
	 * When catch weight is disabled for the entity, adds the module's mainCw parameter value to
	 * the skip set. The set passed in is changed and returned, or a new one is created when it is
	 * null.
	 */
	public static Set<String> getSkipCwTable(long beId, String moduleName, boolean isImport, Set<String> skipSet) {
		if (skipSet == null) {
			skipSet = new HashSet<>();
		}
		Module module = CawGlobal.getModule(moduleName);

		if (!TradeUtil.isCatchWeightEnabled(beId) && module != null && module.getParam().containsKey("mainCw")) {
			skipSet.add(module.getParam().get("mainCw"));
		}
		return skipSet;
	}

	/**
	 * When dual units are disabled, gives every table of the module an entry in the skip map.
	 * dualQty and dualUnitId are added when the data dictionary table defines those columns.
	 * Existing sets are extended in place, and tables with no dictionary entry get an empty set.
	 */
	public static Map<String, Set<String>> getSkipDualColumn(long beId, String moduleName, boolean isImport, Map<String, Set<String>> skipMap) {
	    if (skipMap == null) {
	        skipMap = new HashMap<>();
        }
        Module module = CawGlobal.getModule(moduleName);

		if (!TradeUtil.isDualUnitEnabled(beId)) {
            Map<String, MdTable> subTables = module.getTable();
            for (String tableName : subTables.keySet()) {
                Set<String> mySkipSet = new HashSet<>();
                if(skipMap.containsKey(tableName))
                    mySkipSet = skipMap.get(tableName);
                DdTable ddt = CawGlobal.getDDTable(tableName);
                if(ddt != null) {
                    if (!mySkipSet.contains("dualQty") && ddt.getColumn().containsKey("dualQty")) {
                        mySkipSet.add("dualQty");
                    }
                    if (!mySkipSet.contains("dualUnitId") && ddt.getColumn().containsKey("dualUnitId")) {
                        mySkipSet.add("dualUnitId");
                    }
                }
                skipMap.put(tableName, mySkipSet);
            }

		}
		return skipMap;
	}

}
