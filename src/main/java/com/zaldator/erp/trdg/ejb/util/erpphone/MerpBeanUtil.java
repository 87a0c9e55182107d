/*
 * Fills in the dependent fields of a mobile ERP transaction form after one field changes, and
 * returns them as a JSON object keyed "table.field". valueChange builds the qualified field names
 * from the module's main table and its "remTable" parameter, then sends the change to one handler.
 * Each handler looks up the customer, vendor, contact, shipping code, currency rate or stock level
 * and writes the results into the shared result object. Handlers also call one another: a customer
 * change also fills currency, rate, contact and shipping address, and a vendor change also fills
 * currency, rate and contact. Other helpers write per-language i18n keys, copy a customer's
 * default shipping address into a SqlTable row, and work out carton counts.
 */
package com.zaldator.erp.trdg.ejb.util.erpphone;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateFormatLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.util.erpphone.CoreMerpBeanUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.erp.trdg.share.interfaces.local.StockLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Has only static helpers with no state of their own; the retObj passed between them is the single
 * output, so a later put for the same key replaces an earlier one.
 */
public class MerpBeanUtil {

	/**
	 * Returns an empty object when tranType names no module. At most one handler runs, and only
	 * when jsonParam itself holds the changed field's key. For example, with main table "so", the
	 * field "so.cusId" and {"so.cusId": 7}, the call goes to assginCus with cusId 7. A blank or
	 * unparsable parameter string leaves jsonParam empty, so no handler runs.
	 */
	public static JSONObject valueChange(long beId, String tranType, String fieldName, String jsonParamStr) {
		// The true argument makes fastjson keep keys in insertion order, so the fields come back
		// in the order they were written.
		JSONObject retObj = new JSONObject(true);
		Module module = CawGlobal.getModule(tranType);
		if (module == null) {
			return retObj;
		}
		JSONObject jsonParam = null;
		if (!StringLib.isEmpty(jsonParamStr)) {
			jsonParam = JSON.parseObject(jsonParamStr);
		}
		if (jsonParam == null) {
			jsonParam = new JSONObject();
		}
		String MTName = module.getMainTable();
		String RMName = ConvertLib.toString(module.getParam().get("remTable"));
		// The remark-table name RMName prefixes the shipCodeId key and the lookup keys for
		// shipCode and smth below; all other keys use the main-table name MTName.
		if (fieldName.equals(MTName + ".cusId") && jsonParam.containsKey(fieldName)) {
			assginCus(retObj, beId, jsonParam.getLongValue(fieldName), module, jsonParam);
		} else if (fieldName.equals(MTName + ".venId") && jsonParam.containsKey(fieldName)) {
			assginVen(retObj, beId, jsonParam.getLongValue(fieldName), module, jsonParam);
		} else if (fieldName.equals(MTName + ".curId") && jsonParam.containsKey(fieldName)) {
			assginCur(retObj, beId, jsonParam.getLongValue(fieldName), module, jsonParam);
		} else if (fieldName.equals(MTName + ".staffId") && jsonParam.containsKey(fieldName)) {
			// Changing the staff member only moves the department fields. The virtual department
			// is forced to 0 when virtual departments are off for this beId.
			long staffId = jsonParam.getLongValue(fieldName);
			retObj.put(MTName + ".cnDeptId", getCnDeptId(staffId));
			retObj.put(MTName + ".virDeptId", (VirDeptUtil.enableVirDept(beId)) ? getVirDeptId(staffId) : 0L);
		} else if (fieldName.equals(MTName + ".manId") && jsonParam.containsKey(fieldName)) {
			// Passing true makes assginContact search by the contact's own id rather than by the
			// customer or vendor it belongs to.
			assginContact(retObj, true,beId, jsonParam.getLongValue(fieldName), module, jsonParam);
		} else if (fieldName.equals(RMName + ".shipCodeId") && jsonParam.containsKey(fieldName)) {
			// cusId is 0 here, so assginShipCode keeps the row found by the chosen ship code id
			// instead of swapping in a customer default.
			assginShipCode(retObj,beId, 0, jsonParam.getLongValue(fieldName), module, jsonParam);
		} else if (fieldName.equals(MTName + ".locId") && jsonParam.containsKey(fieldName)) {
			assginStLoc(retObj, beId, jsonParam.getLongValue(fieldName), module, jsonParam);
		}
		// These lookup entries are added on every call, whichever branch ran and even when none
		// ran; the work is done in CoreMerpBeanUtil.
		addFieldLookupDto(retObj, "staff", MTName + ".staffId");
		addFieldLookupDto(retObj, "cnDept", MTName + ".cnDeptId");
		addFieldLookupDto(retObj, "core_virDept", MTName + ".virDeptId");
		addFieldLookupDto(retObj, "cur", MTName + ".curId");
		addFieldLookupDto(retObj, "approvedBsFLowType", MTName + ".flowTypeId");

		addFieldLookupDto(retObj, "shipCode", RMName + ".shipCodeId");
        addFieldLookupDto(retObj, "smth", RMName + ".smthId");
		return retObj;
	}

	/**
	 * This and the next three methods only pass their arguments on to CoreMerpBeanUtil and return
	 * its result unchanged.
	 */
	public static Date getTranDate(long beId, String tranType) {
		return CoreMerpBeanUtil.getTranDate(beId , tranType);
	}

	public static long getFlowTypeId(long beId, String tranType) {
		return CoreMerpBeanUtil.getFlowTypeId(beId , tranType);
	}

	public static long getCnDeptId(long staffId) {
		return CoreMerpBeanUtil.getCnDeptId(staffId);
	}

	public static long getVirDeptId(long staffId) {
		return CoreMerpBeanUtil.getVirDeptId(staffId);
	}

	/**
	 * For each target field that MessLib marks as using i18n, writes one key per non-expired
	 * language. The key is the table name, a dot, the field, an underscore and the language key;
	 * for example table "rem", field "payTerm" and language key "en" give "rem.payTerm_en". The
	 * value comes from the parsed i18n JSON, or is an empty string when the JSON lacks it or
	 * parses to nothing. Writing the empty string replaces any translation left over from an
	 * earlier selection. Expired languages are skipped.
	 */
	public static void resetI18nField(JSONObject jsonParam, String i18nFieldValue, String tarTableName, String... tarFieldNames) {
		JSONObject i18nObj = JSONObject.parseObject(i18nFieldValue);
		for (String tarFieldName : tarFieldNames) {
			if (MessLib.isUseI18n(tarTableName, tarFieldName)) {
				MessInfo info = MessLib.getMessInfo();
				for (MyMessLang lang : info.getI18nLangList()) {
					String key = tarFieldName + "_" + lang.getKey();
					if (!lang.isExpired()) {
						if (i18nObj != null && i18nObj.containsKey(key)) {
							jsonParam.put(tarTableName + "." + key, i18nObj.get(key));
						} else {
							jsonParam.put(tarTableName + "." + key, "");
						}
					}
				}
			}
		}
	}

	/**
	 * Fills the form from the salesCus record with this id, using row 1 of the search result. When
	 * the search EJB is unavailable it returns at once and writes nothing. When no record is
	 * found, no customer fields are written, but the contact and shipping steps at the end still
	 * run.
	 */
	public static void assginCus(JSONObject retObj, long beId, long cusId, Module module, JSONObject jsonParam) {
		MacSearchLocal searchEJB = MacEJBLib.getMacSearchEJB();
		if (searchEJB == null) {
			return;
		}
		String MTName = module.getMainTable();
		String RMName = ConvertLib.toString(module.getParam().get("remTable"));
		String moduleName = module.getName();
		List<String> extraFieldList = ListLib.newList();
		// The i18n column is asked for in addition to the search's usual columns, so that
		// resetI18nField below can read it.
		extraFieldList.add("salesCus.id.remcus.i18nField");
		SqlTable cusInfo = searchEJB.searchData(beId, "salesCus", cusId, extraFieldList);
		if (cusInfo != null && cusInfo.size() > 0) {
			// curId is stored first, and assginCur then sets the rate and its edit flag for that
			// same currency, using the transaction date if jsonParam carries one.
			retObj.put(MTName + ".curId", cusInfo.getLong(1, "salesCus.id.cusacc.curId.cur.id"));
			assginCur(retObj, beId, cusInfo.getLong(1, "salesCus.id.cusacc.curId.cur.id"), module, jsonParam);
			retObj.put(MTName + ".cp", cusInfo.getValue(1, "salesCus.id.cusacc.cp"));
			// The customer's staff member and its departments are copied only when staff editing
			// is allowed and the customer has a nonzero staff id; otherwise the staff already on
			// the form is left alone.
			if (MacUtil.isEditStaff() && cusInfo.getLong(1, "salesCus.staffId.staff.id") != 0) {
				retObj.put(MTName + ".staffId", cusInfo.getLong(1, "salesCus.staffId.staff.id"));
				retObj.put(MTName + ".cnDeptId", cusInfo.getLong(1, "salesCus.staffId.staff.dept.dept.id"));
				retObj.put(MTName + ".virDeptId",
						VirDeptUtil.enableVirDept(beId) ? cusInfo.getLong(1, "salesCus.staffId.staff.virDeptId.virdept.id") : 0L);
			}
			// These calls run on cusInfo before the values are copied out below, so whatever they
			// change in the table is what the form receives.
			MerpPhoneUtil.handleI18InfoField(moduleName, cusInfo, "remcus", "tradeTerm", "salesCus.id.remcus.tradeTerm", "salesCus.id.remcus.i18nField");
			MerpPhoneUtil.handleI18InfoField(moduleName, cusInfo, "remcus", "payTerm", "salesCus.id.remcus.payTerm", "salesCus.id.remcus.i18nField");
			MerpPhoneUtil.handleI18InfoField(moduleName, cusInfo, "remcus", "packing", "salesCus.id.remcus.packing", "salesCus.id.remcus.i18nField");
			MerpPhoneUtil.handleI18InfoField(moduleName, cusInfo, "remcus", "shipMark", "salesCus.id.remcus.shipMark", "salesCus.id.remcus.i18nField");
			retObj.put(RMName + ".tradeTerm", cusInfo.getValue(1, "salesCus.id.remcus.tradeTerm"));
			retObj.put(RMName + ".payTerm", cusInfo.getValue(1, "salesCus.id.remcus.payTerm"));
			retObj.put(RMName + ".packing", cusInfo.getValue(1, "salesCus.id.remcus.packing"));
			retObj.put(RMName + ".shipMark", cusInfo.getValue(1, "salesCus.id.remcus.shipMark"));
            retObj.put(RMName + ".smthId", cusInfo.getValue(1, "salesCus.id.remcus.smthId.smth.id"));
			resetI18nField(retObj, cusInfo.getString(1, "salesCus.id.remcus.i18nField"), RMName, "tradeTerm",
					"payTerm", "packing", "shipMark");
		}
		// Runs even when the customer lookup found nothing; with isContact false it searches for
		// the customer's default contact and clears the contact fields when none is found.
		assginContact(retObj, false,beId, cusId, module, jsonParam);
		// shipCodeId is 0 and cusId is set, so assginShipCode swaps in the customer's default
		// shipping code.
		assginShipCode(retObj,beId, cusId, 0, module, jsonParam);
	}

	/**
	 * Works like assginCus, but reads the salesVen record and its remven fields and fills no
	 * shipping address; it returns without writing anything when the search EJB is unavailable.
	 */
	public static void assginVen(JSONObject retObj, long beId, long venId, Module module, JSONObject jsonParam) {
		MacSearchLocal searchEJB = MacEJBLib.getMacSearchEJB();
		if (searchEJB == null) {
			return;
		}
		String MTName = module.getMainTable();
		String RMName = ConvertLib.toString(module.getParam().get("remTable"));
		String moduleName = module.getName();
		List<String> extraFieldList = ListLib.newList();
		extraFieldList.add("salesVen.id.remven.i18nField");
		SqlTable venInfo = searchEJB.searchData(beId, "salesVen", venId, extraFieldList);
		if (venInfo != null && venInfo.size() > 0) {
			retObj.put(MTName + ".curId", venInfo.getLong(1, "salesVen.id.venacc.curId.cur.id"));
			assginCur(retObj, beId, venInfo.getLong(1, "salesVen.id.venacc.curId.cur.id"), module, jsonParam);
			retObj.put(MTName + ".cp", venInfo.getValue(1, "salesVen.id.venacc.cp"));
			if (MacUtil.isEditStaff() && venInfo.getLong(1, "salesVen.staffId.staff.id") != 0) {
				retObj.put(MTName + ".staffId", venInfo.getLong(1, "salesVen.staffId.staff.id"));
				retObj.put(MTName + ".cnDeptId", venInfo.getLong(1, "salesVen.staffId.staff.dept.dept.id"));
				retObj.put(MTName + ".virDeptId",
						VirDeptUtil.enableVirDept(beId) ? venInfo.getLong(1, "salesVen.staffId.staff.virDeptId.virdept.id") : 0L);
			}
			MerpPhoneUtil.handleI18InfoField(moduleName, venInfo, "remven", "tradeTerm", "salesVen.id.remven.tradeTerm", "salesVen.id.remven.i18nField");
			MerpPhoneUtil.handleI18InfoField(moduleName, venInfo, "remven", "payTerm", "salesVen.id.remven.payTerm", "salesVen.id.remven.i18nField");
			MerpPhoneUtil.handleI18InfoField(moduleName, venInfo, "remven", "packing", "salesVen.id.remven.packing", "salesVen.id.remven.i18nField");
			MerpPhoneUtil.handleI18InfoField(moduleName, venInfo, "remven", "shipMark", "salesVen.id.remven.shipMark", "salesVen.id.remven.i18nField");
			retObj.put(RMName + ".tradeTerm", venInfo.getValue(1, "salesVen.id.remven.tradeTerm"));
			retObj.put(RMName + ".payTerm", venInfo.getValue(1, "salesVen.id.remven.payTerm"));
			retObj.put(RMName + ".packing", venInfo.getValue(1, "salesVen.id.remven.packing"));
			retObj.put(RMName + ".shipMark", venInfo.getValue(1, "salesVen.id.remven.shipMark"));
			retObj.put(RMName + ".smthId", venInfo.getValue(1, "salesVen.id.remven.smthId.smth.id"));
			resetI18nField(retObj, venInfo.getString(1, "salesVen.id.remven.i18nField"), RMName, "tradeTerm",
					"payTerm", "packing", "shipMark");
		}
		// Runs even when the vendor lookup found nothing, so the vendor's default contact is
		// filled in, or the contact fields are cleared.
		assginContact(retObj, false,beId, venId, module, jsonParam);
	}

	/**
	 * When isContact is true, finds the contact whose id is refId; otherwise finds the default
	 * contact of the customer or vendor refId. Sales editors search "salesMan" and use the "cust"
	 * prefix for i18n values; other modules search "venContact" with "vent". Row 1 fills manId,
	 * man and position plus their language keys. With no match these are reset to 0 and empty
	 * strings. Nothing is written when the search EJB is unavailable.
	 */
	public static void assginContact(JSONObject retObj, boolean isContact, long beId, long refId, Module module, JSONObject jsonParam) {
		MacSearchLocal searchEJB = MacEJBLib.getMacSearchEJB();
		if (searchEJB != null) {

			List<String> extraFieldList = ListLib.newList();
			extraFieldList.add("i18nField");
			List<FormatCond> appendConds = new ArrayList<>();
			if (isContact) {
				appendConds.add(MacUtil.simpleCond("id", "=", refId + ""));
			} else {
				appendConds.add(MacUtil.simpleCond("hId", "=", refId + ""));
				appendConds.add(MacUtil.simpleCond("default", "=", "1"));
			}

			String MTName = module.getMainTable();
			String cust = TradeUtil.isSalesEditor(module.getName()) ? "cust" : "vent";
			String stSearch = TradeUtil.isSalesEditor(module.getName()) ? "salesMan" : "venContact";

			SqlTable contact = searchEJB.searchData(beId, stSearch, extraFieldList, appendConds);
			if (contact != null && contact.size() > 0) {
				retObj.put(MTName + ".manId", contact.getLong(1, "id"));
				retObj.put(MTName + ".man", MacUtil.getI18nValueStr(contact, cust, 1, "man"));
				retObj.put(MTName + ".position", MacUtil.getI18nValueStr(contact, cust, 1, "position"));
				resetI18nField(retObj, contact.getString(1, "i18nField"), MTName, "man", "position");
				// The contact lookup entry is added in both branches, so the form always gets
				// lookup data for manId, even after clearing.
				addFieldLookupDto(retObj, stSearch, MTName + ".manId");
			} else { // 清空
				retObj.put(MTName + ".manId", 0L);
				retObj.put(MTName + ".man", "");
				retObj.put(MTName + ".position", "");
				resetI18nField(retObj, "", MTName, "man", "position");
				addFieldLookupDto(retObj, stSearch, MTName + ".manId");
			}
		}
	}

	/**
	 * Sets the exchange rate for curId: dated by the main table's tDate when jsonParam holds it,
	 * and otherwise without a date. The rate.isEdit flag is false only when curId is the domestic
	 * currency; with domestic id 1, curId 1 gives false and curId 2 gives true.
	 */
	public static void assginCur(JSONObject retObj, long beId, long curId, Module module, JSONObject jsonParam) {
		String MTName = module.getMainTable();
		if (jsonParam.containsKey(MTName + ".tDate")) {
			Date tDate = DateFormatLib.createDate(jsonParam.getString(MTName + ".tDate"));
			retObj.put(MTName + ".rate", MerpSearchUtil.getRate(beId, curId, tDate));
		} else {
			retObj.put(MTName + ".rate", MerpSearchUtil.getRate(beId, curId));
		}
		retObj.put(MTName + ".rate.isEdit", MacUtil.getDomCurId(beId) != curId);
	}

	@Deprecated
	public static void assignShipCode(long beId, long cusId, String remTableName, SqlTable remTable) {
		assignShipCode("", beId, cusId, remTableName, remTable);
	}

	/**
	 * Copies the default shipping code of customer cusId into row 1 of remTable, which must
	 * already have that row and its columns. Unlike assginShipCode, it clears nothing when no
	 * default exists. It also sets a language key only when the i18n JSON holds it, so existing
	 * values are otherwise kept. remTableName is used only to decide which fields take i18n keys.
	 */
	public static void assignShipCode(String tranType, long beId, long cusId, String remTableName, SqlTable remTable) {
		MacSearchLocal searchEJB = MacEJBLib.getMacSearchEJB();
		if (searchEJB != null) {
			List<String> extraFieldList = ListLib.newList();
			extraFieldList.add("i18nField");
			// the address fields that the search's columns leave out
			extraFieldList.addAll(Arrays.asList("city", "country", "zipcode", "province", "gpsLong", "gpsLat", "recipient"));
			List<FormatCond> appendConds = new ArrayList<>();
			appendConds.add(MacUtil.simpleCond("hId", "=", cusId + ""));
			appendConds.add(MacUtil.simpleCond("default", "=", "1"));
			SqlTable shipInfo = searchEJB.searchData(beId, "salesShipCode", extraFieldList, appendConds);
			if (shipInfo != null && shipInfo.size() > 0) {
				MerpPhoneUtil.handleI18InfoField(tranType, shipInfo, "cusship", "shipAd1", "shipAd1");
				MerpPhoneUtil.handleI18InfoField(tranType, shipInfo, "cusship", "shipAd2", "shipAd2");
				MerpPhoneUtil.handleI18InfoField(tranType, shipInfo, "cusship", "shipAd3", "shipAd3");
				MerpPhoneUtil.handleI18InfoField(tranType, shipInfo, "cusship", "shipAd4", "shipAd4");
				MerpPhoneUtil.handleI18InfoField(tranType, shipInfo, "cusship", "recipient", "recipient");
				remTable.setValue(1, "shipCodeId", shipInfo.getLong(1, "id"));
				remTable.setValue(1, "shipAd1", shipInfo.getString(1, "shipAd1"));
				remTable.setValue(1, "shipAd2", shipInfo.getString(1, "shipAd2"));
				remTable.setValue(1, "shipAd3", shipInfo.getString(1, "shipAd3"));
				remTable.setValue(1, "shipAd4", shipInfo.getString(1, "shipAd4"));
				remTable.setValue(1, "telCountry", shipInfo.getValue(1, "telCountry"));
				remTable.setValue(1, "telArea", shipInfo.getValue(1, "telArea"));
				remTable.setValue(1, "tel", shipInfo.getValue(1, "tel"));
				remTable.setValue(1, "fax", shipInfo.getValue(1, "fax"));
				remTable.setValue(1, "city", shipInfo.getValue(1, "city"));
				remTable.setValue(1, "country",shipInfo.getValue(1, "country"));
				remTable.setValue(1, "zipcode", shipInfo.getValue(1, "zipcode"));
				remTable.setValue(1, "province",shipInfo.getValue(1, "province"));
				remTable.setValue(1, "gpsLong", shipInfo.getValue(1, "gpsLong"));
				remTable.setValue(1, "gpsLat", shipInfo.getValue(1, "gpsLat"));
				remTable.setValue(1, "recipient", shipInfo.getValue(1, "recipient"));
				
				String[] tarFieldNames = new String[]{"shipAd1", "shipAd2", "shipAd3", "shipAd4", "recipient"};
				// A missing or empty i18n column leaves i18nObj null, and the check in the loop
				// then skips every language.
				JSONObject i18nObj = JSONObject.parseObject(shipInfo.getString(1, "i18nField"));
				for (String tarFieldName : tarFieldNames) {
					if (MessLib.isUseI18n(remTableName, tarFieldName)) {
						MessInfo info = MessLib.getMessInfo();
						for (MyMessLang lang : info.getI18nLangList()) {
							String key = tarFieldName + "_" + lang.getKey();
							if (!lang.isExpired()) {
								if (i18nObj != null && i18nObj.containsKey(key)) {
									remTable.setValue(1, key, i18nObj.get(key));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Searches salesShipCode by shipCodeId. When cusId is nonzero, that result is replaced by the
	 * customer's default shipping code, so shipCodeId counts only when cusId is 0. A found row is
	 * copied into remark-table keys together with its language keys. With no row, the same keys
	 * are cleared. Nothing is written when the search EJB is unavailable.
	 */
	public static void assginShipCode(JSONObject retObj,long beId,  long cusId, long shipCodeId, Module module, JSONObject jsonParam) {
		MacSearchLocal searchEJB = MacEJBLib.getMacSearchEJB();
		String moduleName = module.getName();
		if (searchEJB != null) {
			List<String> extraFieldList = ListLib.newList();
			extraFieldList.add("i18nField");
			// the address fields that the search's columns leave out
			extraFieldList.addAll(Arrays.asList("city", "country", "zipcode", "province", "gpsLong", "gpsLat", "recipient"));
			SqlTable shipInfo = searchEJB.searchData(beId, "salesShipCode", shipCodeId, extraFieldList);
			if (cusId != 0) {
				List<FormatCond> appendConds = new ArrayList<>();
				appendConds.add(MacUtil.simpleCond("hId", "=", cusId + ""));
				appendConds.add(MacUtil.simpleCond("default", "=", "1"));
				shipInfo = searchEJB.searchData(beId, "salesShipCode", extraFieldList, appendConds);
			}
			String RMName = ConvertLib.toString(module.getParam().get("remTable"));
			if (shipInfo != null && shipInfo.size() > 0) {
				MerpPhoneUtil.handleI18InfoField(moduleName, shipInfo, "cusship", "shipAd1", "shipAd1");
				MerpPhoneUtil.handleI18InfoField(moduleName, shipInfo, "cusship", "shipAd2", "shipAd2");
				MerpPhoneUtil.handleI18InfoField(moduleName, shipInfo, "cusship", "shipAd3", "shipAd3");
				MerpPhoneUtil.handleI18InfoField(moduleName, shipInfo, "cusship", "shipAd4", "shipAd4");
				MerpPhoneUtil.handleI18InfoField(moduleName, shipInfo, "cusship", "recipient", "recipient");
				retObj.put(RMName + ".shipCodeId", shipInfo.getLong(1, "id"));
				retObj.put(RMName + ".shipAd1", shipInfo.getString(1, "shipAd1"));
				retObj.put(RMName + ".shipAd2", shipInfo.getString(1, "shipAd2"));
				retObj.put(RMName + ".shipAd3", shipInfo.getString(1, "shipAd3"));
				retObj.put(RMName + ".shipAd4", shipInfo.getString(1, "shipAd4"));
				retObj.put(RMName + ".telCountry", shipInfo.getValue(1, "telCountry"));
				retObj.put(RMName + ".telArea", shipInfo.getValue(1, "telArea"));
				retObj.put(RMName + ".tel", shipInfo.getValue(1, "tel"));
				retObj.put(RMName + ".fax", shipInfo.getValue(1, "fax"));
				retObj.put(RMName + ".city", shipInfo.getValue(1, "city"));
				retObj.put(RMName + ".country", shipInfo.getValue(1, "country"));
				retObj.put(RMName + ".zipcode", shipInfo.getValue(1, "zipcode"));
				retObj.put(RMName + ".province", shipInfo.getValue(1, "province"));
				retObj.put(RMName + ".gpsLong", shipInfo.getValue(1, "gpsLong"));
				retObj.put(RMName + ".gpsLat", shipInfo.getValue(1, "gpsLat"));
				retObj.put(RMName + ".recipient", shipInfo.getValue(1, "recipient"));
				resetI18nField(retObj, shipInfo.getString(1, "i18nField"), RMName, "shipAd1", "shipAd2", "shipAd3",
						"shipAd4", "recipient");
			} else { // 清空
				retObj.put(RMName + ".shipCodeId", 0L);
				retObj.put(RMName + ".shipAd1", "");
				retObj.put(RMName + ".shipAd2", "");
				retObj.put(RMName + ".shipAd3", "");
				retObj.put(RMName + ".shipAd4", "");
				retObj.put(RMName + ".telCountry", "");
				retObj.put(RMName + ".telArea", "");
				retObj.put(RMName + ".tel", "");
				retObj.put(RMName + ".fax", "");
				retObj.put(RMName + ".city", "");
				retObj.put(RMName + ".country", "");
				retObj.put(RMName + ".zipcode", "");
				retObj.put(RMName + ".province", "");
				retObj.put(RMName + ".gpsLong", 0);
				retObj.put(RMName + ".gpsLat", 0);
				retObj.put(RMName + ".recipient", "");
				resetI18nField(retObj, "", RMName, "shipAd1", "shipAd2", "shipAd3", "shipAd4", "recipient");

			}
		}
	}

	/**
	 * Adds the lookup data for one field through CoreMerpBeanUtil.
	 */
	public static void addFieldLookupDto(JSONObject retObj, String lookupType, String fieldKey) {
		CoreMerpBeanUtil.addFieldLookupDto(retObj, lookupType, fieldKey);
	}

	/**
	 * Works out a stock-count difference for each product line at the chosen location. It builds
	 * an in-memory table from jsonParam's "proList", queries stock as of the main table's tDate
	 * (today when absent), and matches each line to a stock row. The match is by product, lot and
	 * location first, and then by product and location alone. The lines come back under "proList"
	 * in retObj. Nothing is written when the stock EJB is unavailable.
	 */
	public static void assginStLoc(JSONObject retObj, long beId, long locId, Module module, JSONObject jsonParam) {
		StockLocal search = TrdgEJBLib.getStockEJB();
		if (search == null) {
			return;
		}
		String MTName = module.getMainTable();
		Date tDate = DateLib.getCurDate();
		SqlTable footer = new SqlTable();
		footer.addField(new SqlTableField("proId", Long.class));
		footer.addField(new SqlTableField("unitId", Long.class));
		footer.addField(new SqlTableField("lotNoId", Long.class));
		footer.addField(new SqlTableField("locId", Long.class));
		footer.addField(new SqlTableField("qtyCountBasic", Double.class));
		footer.addField(new SqlTableField("qtyPhy", Double.class));
		footer.addField(new SqlTableField("qty", Double.class));
		
		if (jsonParam.containsKey(MTName + ".tDate")) {
			tDate = DateFormatLib.createDate(jsonParam.getString(MTName + ".tDate"));
		}
		if (jsonParam.containsKey("proList")) {
			JSONArray proList = jsonParam.getJSONArray("proList");
			for (int i = 0; i < proList.size(); i++) {
				JSONObject obj = proList.getJSONObject(i);
				// Every line gets the location chosen in the form, whatever location the incoming
				// line carried.
				int row = footer.addRow();
				footer.setValue(row, "proId", obj.getLong("proId"));
				footer.setValue(row, "unitId", obj.getLong("unitId"));
				footer.setValue(row, "lotNoId", obj.getLong("lotNoId"));
				footer.setValue(row, "locId", locId);
				footer.setValue(row, "qtyCountBasic", obj.getDouble("qtyCountBasic"));
			}
		}
		long uId = CawContext.getUser().getUid();
		String date = DateLib.dateToString(tDate);
		// Only the product, lot, location and unit columns go into the XML sent to the stock
		// query.
		String proList = MacXMLUtil.buildXmlString(footer, new String[] { "proId", "lotNoId", "locId", "unitId" });
		SqlTable myTable = search.getSt_stock(beId, uId, date, proList, "merp_stlot");
		TableStaticIndexAdapter myTableIndex = null;
		TableStaticIndexAdapter myTableIndex2 = null;
		if (myTable != null && myTable.size() > 0) {
			// Key for the exact match: product, lot and location ids joined by "^v^", for example
			// "12^v^3^v^5".
			myTableIndex = new TableStaticIndexAdapter(myTable) {

				@Override
				public String getIndexKey() {
					return src.getLong(srcRow, "proId") + "^v^" + src.getLong(srcRow, "lotNoId") + "^v^" + src.getLong(srcRow, "locId");
					
				}
			};
			// The index is built here, before any seek against it below.
			myTableIndex.action();
			
			// Second index without the lot, such as "12^v^5", used when the exact lot has no stock
			// row.
			myTableIndex2 = new TableStaticIndexAdapter(myTable) {

				@Override
				public String getIndexKey() {
					return src.getLong(srcRow, "proId") + "^v^" + src.getLong(srcRow, "locId");
					
				}
			};
			myTableIndex2.action();
			
		}
		// SqlTable rows are numbered from 1, so the loop runs from 1 through size().
		for (int i = 1; i <= footer.size(); i++) {
			// qtyPhy starts at 0, so a line with no matching stock row keeps zero physical stock.
			footer.setValue(i, "qtyPhy", 0);
			if (myTable != null && myTableIndex != null ) {
				int myIndex = myTableIndex.seek(footer.getLong(i, "proId") + "^v^" + footer.getLong(i, "lotNoId")+ "^v^" + footer.getLong(i, "locId"));
				// A seek result above 0 is a matching row in myTable; otherwise the lot-free index
				// is tried.
				if (myIndex > 0) {
					footer.setValue(i, "qtyPhy", myTable.getValue(myIndex, "qty"));
				} else {
					myIndex = myTableIndex2.seek(footer.getLong(i, "proId") + "^v^" + footer.getLong(i, "locId"));
					if (myIndex > 0) {
						footer.setValue(i, "qtyPhy", myTable.getValue(myIndex, "qty"));
					}
				}
			}
			// The difference is counted minus physical: counted 10 with 7 in stock gives 3, and
			// counted 10 with no stock match gives 10.
			footer.setValue(i, "qty", footer.getDouble(i, "qtyCountBasic") - footer.getDouble(i, "qtyPhy"));
		}
		retObj.put("proList", MerpPhoneUtil.transaleSqlTableToArray(footer));
		
	}


	//用于判断单据该用户是否具有浏览权限
	public static boolean checkViewStatus(long beId, String moduleName) {
			return CoreMerpBeanUtil.checkViewStatus(beId ,moduleName);
    }
	
	/**
	 * Sets the row's carton count. It is 0 when there is no packing unit or the quantity is 0, and
	 * 1 when the per-carton quantity is 0, which also avoids dividing by zero. Otherwise it is the
	 * quantity divided by the per-carton quantity, rounded up.
	 */
	public static void calc_ctn(int rowIndex, SqlTable footer) {
		if (footer.getLong(rowIndex, "packingUnitId") == 0 || footer.getDouble(rowIndex, "qty") == 0) {
				footer.setValue(rowIndex, "ctn", 0);
		} else {
			if (footer.getDouble(rowIndex, "perCtn") == 0) {
				footer.setValue(rowIndex, "ctn", 1);
			} else {
				// Rounding up counts a part-filled carton as a whole one: qty 25 with perCtn 12
				// gives 25 / 12 ≈ 2.08, and ceil gives 3.
				double ctn = Math.ceil(footer.getDouble(rowIndex, "qty") / footer.getDouble(rowIndex, "perCtn"));
				footer.setValue(rowIndex, "ctn", ctn);
			}
		}
	}
}
