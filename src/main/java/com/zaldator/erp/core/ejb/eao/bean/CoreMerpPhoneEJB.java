/*
 * Serves a mobile ERP client with per-entity module settings, an offline flag, paged customer or
 * vendor lists, a single customer or vendor detail, and adding a customer contact. Each ws method
 * calls a JSON-building method and wraps the JSON text in an ok Response, so any error travels as
 * a code inside the body. The list and detail paths build lookup SQL with CoreMerpSearchUtil and
 * run it through CawDs. They then pass the SqlTable through CoreMerpPhoneUtil for field renaming,
 * multilingual text, field rights and phone joining before converting it to JSON. The bean holds
 * no fields, so every call builds its own state.
 */
package com.zaldator.erp.core.ejb.eao.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FrameRight;
import com.zaldator.core.share.dto.UserRightInfo;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateFormatLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.UserLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.FormatSort;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.util.erpphone.CoreMerpBeanUtil;
import com.zaldator.erp.core.ejb.util.erpphone.CoreMerpPhoneUtil;
import com.zaldator.erp.core.ejb.util.erpphone.CoreMerpSearchKey;
import com.zaldator.erp.core.ejb.util.erpphone.CoreMerpSearchUtil;
import com.zaldator.erp.core.ejb.util.erpphone.CoreMerpTemplateUtil;
import com.zaldator.erp.core.ejb.util.erpphone.CoreTradeUtil;
import com.zaldator.erp.core.share.interfaces.local.CoreMerpPhoneLocal;
import com.zaldator.erp.core.share.interfaces.restful.CoreMerpPhoneRestful;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

/**
 * Stateless bean with no instance fields, exposed under both the restful and the local interface,
 * so each request starts from nothing and needs no call order.
 */
@Stateless(name = "ce01_core/MerpPhoneEJB")
@Local({ CoreMerpPhoneRestful.class, CoreMerpPhoneLocal.class })
public class CoreMerpPhoneEJB implements CoreMerpPhoneRestful, CoreMerpPhoneLocal {


	// The HTTP status is ok even when the body carries the unknown-module code, so callers must
	// read the JSON to tell success from failure.
	@Override
	public Response wsGetModuleSetting(String beListStr, String tranType, boolean deciOnly) {

		JSONObject retObj = getModuleSetting(beListStr, tranType, deciOnly);

		return Response.ok(retObj.toJSONString()).build();
	}

	// Builds one entry per business entity, in beList order. With deciOnly an entry holds only
	// beId and the four decimal settings as strings. Otherwise it adds the access message, plugin
	// flags and a defaultData object filled only when the user may use the module for that entity.
	public JSONObject getModuleSetting(String beListStr, String tranType, boolean deciOnly) {
		JSONObject retObj = new JSONObject();
		JSONArray array = new JSONArray();
		List<Long> beList = CoreMerpPhoneUtil.getBeList(beListStr);

		// st 與 stlot 統一按 stlot 處理
		if (MacUtil.isIn(tranType, new String[] { "st", "stlot" })) {
			// Normalising here means the module lookup, the decimal query and the moduleorigin
			// match below all use "stlot" for both values.
			tranType = "stlot";
		}

		// Defaults shared by every entity, keyed by main table name plus field, for example
		// "<table>.staffId". They are copied into each entity's defaultData rather than written
		// per entity.
		JSONObject defObj = new JSONObject();
		String MTName = "";
		long virDeptId = 0;
		UserRightInfo urInfo = null;
		// When deciOnly is true this block is skipped and urInfo stays null; it is read only
		// inside the later block guarded by the same flag.
		if (!deciOnly) {
			Module module = CawGlobal.getModule(tranType);
			if (module == null) {
				// An unknown module ends the call with code 7 and no "data" key, before any entity
				// is processed.
				retObj = CoreMerpPhoneUtil.getJSONObjert(retObj, 7);
				return retObj;
			}
			MTName = module.getMainTable();
			long staffId = MacUtil.getDefStaffId();
			defObj.put(MTName + ".staffId", staffId);
			defObj.put(MTName + ".cnDeptId", CoreMerpBeanUtil.getCnDeptId(staffId));
			defObj.put(MTName + ".dDate", DateLib.dateToString(DateLib.getEmptyTime()));
			defObj.put(MTName + ".staffId.isEdit", MacUtil.isEditStaff());
			CoreMerpBeanUtil.addFieldLookupDto(defObj, "staff", MTName + ".staffId");
			CoreMerpBeanUtil.addFieldLookupDto(defObj, "cnDept", MTName + ".cnDeptId");

			// Rights are loaded once for the current user and then queried per entity and module
			// inside the loop.
			urInfo = UserLib.getRight(CawContext.getUser().getUid());
			virDeptId = CoreMerpBeanUtil.getVirDeptId(staffId);
		}
		// Depends only on tranType, so it is computed once outside the loop.
		boolean sysAssignOnly = CoreMerpSearchUtil.isSysAssignOnly(tranType);
		for (int i = 0; i < beList.size(); i++) {
			long beId = beList.get(i);
			JSONObject query = new JSONObject();
			query.put("beId", beId);
			query.put("qtyDeci", String.valueOf(CoreTradeUtil.getQtyDecimal(beId, tranType)));
			query.put("upDeci", String.valueOf(CoreTradeUtil.getUpDecimal(beId)));
			query.put("ucDeci", String.valueOf(CoreTradeUtil.getUcDecimal(beId)));
			query.put("amtDeci", String.valueOf(MacUtil.getAmtDecimal(beId)));

			/** 取 price or desc origin -- start -- */
			String upOrigin = "PRO";
			// Both origins start as "PRO" and are replaced by the moduleorigin row whose module
			// equals tranType. If several rows match, the last one wins, because the loop keeps
			// overwriting.
			String descOrigin = "PRO";
			Map<String, SqlTable> setting = CoreTradeUtil.getTradingSetting(beId);
			if (setting != null && setting.containsKey("moduleorigin")) {
				SqlTable moduleOrigin = setting.get("moduleorigin");
				// SqlTable rows are numbered from 1, so the loop runs 1 to size inclusive.
				for (int moduleRow = 1; moduleRow <= moduleOrigin.size(); moduleRow++) {
					if (moduleOrigin.getString(moduleRow, "module").equals(tranType)) {
						upOrigin = moduleOrigin.getString(moduleRow, "defaultPrice");
						descOrigin = moduleOrigin.getString(moduleRow, "defaultDesc");
					}
				}
			}
			// A matching row with a blank defaultPrice or defaultDesc falls back to "PRO" as well,
			// not only a missing row.
			if (StringLib.isEmpty(upOrigin)) {
				upOrigin = "PRO";
			}
			if (StringLib.isEmpty(descOrigin)) {
				descOrigin = "PRO";
			}
			/** 取 price or desc origin -- end -- */

			if (!deciOnly) {
				String accessMess = "";
				FrameRight frameRight = urInfo.getFrameRight(tranType, beId);
				// Master-file modules pro, cus and ven need only the visit right. Other modules
				// need visit and save plus a configured view status. For example, a user with
				// visit but no save right gets no message for "cus" but the no-access message for
				// any other module.
				boolean isFM = MacUtil.isIn(tranType, new String[] { "pro", "cus", "ven" });
				if (isFM) {
					if (!frameRight.isVisit()) {
						accessMess = CawGlobal.getMess("ce01_core.merpPhoneNoAccess");
					}
				} else {
					if (frameRight.isVisit() && frameRight.isSave()) {
						if (!CoreMerpBeanUtil.checkViewStatus(beId, tranType)) {
							accessMess = CawGlobal.getMess("ce01_core.merpConfNotSet");
						}
					} else {
						accessMess = CawGlobal.getMess("ce01_core.merpPhoneNoAccess");
					}
				}

				query.put("accessMessage", accessMess);
				query.put("bxgyEnabled", MacUtil.isBePluginSettingEnabled(beId, "enableBuyXGetY"));
				query.put("vatEnabled", MacUtil.isBePluginSettingEnabled(beId, "useVat"));
				query.put("virDeptEnabled", MacUtil.isBePluginSettingEnabled(beId, "enableVirDept"));
				query.put("trdgEnabled", MacUtil.getFlag("ce01_trdg"));
				query.put("acEnabled", MacUtil.getFlag("ce01_ac"));
				query.put("sysAssignOnly", sysAssignOnly);

				JSONObject defData = new JSONObject();
				// An empty message means access is allowed. Only then are defaults filled;
				// otherwise defaultData stays an empty object.
				if (accessMess.isEmpty()) {
					// Copies the shared defaults into a fresh object, so the per-entity keys added
					// next never leak into defObj and reach the following entity.
					for (Map.Entry<String, Object> et : defObj.entrySet()) {
						defData.put(et.getKey(), et.getValue());
					}
					defData.put(MTName + ".tDate", DateLib.dateToString(CoreMerpBeanUtil.getTranDate(beId, tranType)));
					defData.put(MTName + ".flowTypeId", CoreMerpBeanUtil.getFlowTypeId(beId, tranType));
					// The staff's virtual department is offered only where the entity enables
					// virtual departments; otherwise 0L is sent.
					defData.put(MTName + ".virDeptId", VirDeptUtil.enableVirDept(beId) ? virDeptId : 0L);
					defData.put(MTName + ".upOrigin", ConvertLib.toString(upOrigin));
					defData.put(MTName + ".descOrigin", ConvertLib.toString(descOrigin));
					CoreMerpBeanUtil.addFieldLookupDto(defData, "approvedBsFLowType", MTName + ".flowTypeId");
					CoreMerpBeanUtil.addFieldLookupDto(defData, "core_virDept", MTName + ".virDeptId");

					DdTable mTable = CawGlobal.getDDTable(MTName);
					// expDate takes its default from the data dictionary column. The literal
					// defaults 19000101 and 99991231 are parsed as yyyyMMdd, "NOW()" in any letter
					// case becomes today, and any other default leaves expDate out.
					if (mTable != null && mTable.getColumn().containsKey("expDate")) {
						String defValue = mTable.getColumn().get("expDate").getDefValue();
						if (MacUtil.isIn(defValue, new String[] { "19000101", "99991231" })) {
							defData.put(MTName + ".expDate",
									DateLib.dateToString(DateFormatLib.createDate(defValue, "yyyyMMdd")));
						} else if ("NOW()".equalsIgnoreCase(defValue)) {
							defData.put(MTName + ".expDate", DateLib.dateToString(DateLib.getCurDate()));
						}
					}
				}
				query.put("defaultData", defData);
			}
			array.add(query);
		}
		// On success no status code is set; the body holds only the data array.
		retObj.put("data", array);
		return retObj;

	}

	@Override
	public Response wsGetOfflineSetting(String tranType) {
		boolean allowOffline = false;
		// select allowOffline from coremobileoffline where moduleName = 'xx'
		StringBuilder sb = new StringBuilder();
		sb.append(" select allowOffline ");
		sb.append(" from coremobileoffline");
		// Each backslash and each single quote is doubled before the value is placed between
		// quotes. String.valueOf turns a null tranType into the text "null".
		sb.append(" where moduleName = '" + String.valueOf(tranType).replace("\\", "\\\\").replace("'", "''") + "'");
		SqlTable chkTable = CawDs.getResult(sb.toString());
		if (chkTable != null && chkTable.size() > 0) {
			allowOffline = chkTable.getBoolean(1, "allowOffline");
		}

		JSONObject retObj = new JSONObject();
		retObj = CoreMerpPhoneUtil.getJSONObjert(retObj, 0);
		retObj.put("allowOffline", allowOffline);

		return Response.ok(retObj.toJSONString()).build();
	}

	@Override
	public Response wsGetCusList(String beListStr, String keyWord, String paging, String sorting, String tranType) {
		JSONObject retObj = getCusList(beListStr, keyWord, paging, sorting, tranType);

		return Response.ok(retObj.toJSONString()).build();
	}

	public JSONObject getCusList(String beListStr, String keyWord, String paging, String sorting, String tranType) {
		// Customer lists use the "cus" search and customer-specific branches below.
		return wsGetCusOrVenList("cus", true, beListStr, keyWord, paging, sorting, tranType);
	}

	@Override
	public Response wsGetVenList(String beListStr, String keyWord, String paging, String sorting, String tranType) {
		JSONObject retObj = getVenList(beListStr, keyWord, paging, sorting, tranType);

		return Response.ok(retObj.toJSONString()).build();
	}

	public JSONObject getVenList(String beListStr, String keyWord, String paging, String sorting, String tranType) {
		// Vendor lists use the "ven" search and the vendor branches.
		return wsGetCusOrVenList("ven", false, beListStr, keyWord, paging, sorting, tranType);
	}

	private JSONObject wsGetCusOrVenList(String searchName, boolean isCus, String beListStr, String keyWord,
			String paging, String sorting, String tranType) {
		List<Long> beList = CoreMerpPhoneUtil.getBeList(beListStr);
		// The public list entry points come through here with needCur false, so list rows never
		// carry currency columns or a rate.
		return wsGetCusOrVenList(searchName, isCus, false, beList, keyWord, paging, sorting, tranType);
	}

	// Parses sorting and paging, adds a keyword filter and a row window, and runs the lookup. Each
	// row's phone parts are joined, and each row gets its default contact from a second lookup
	// keyed by row id. It returns data and fieldDesc.
	private JSONObject wsGetCusOrVenList(String searchName, boolean isCus, boolean needCur, List<Long> beList,
			String keyWord, String paging, String sorting, String tranType) {
		// 設置i18n語言
		String defLang = CoreMerpPhoneUtil.setLang(tranType);
		JSONObject retObj = new JSONObject();
		// 從前端穿進來的json中, 判斷是否有需要排序的字段, 有的話整理成想要的格式
		List<FormatSort> sorts = CoreMerpPhoneUtil.handleFormatSort(sorting, retObj);
		// The handle helpers signal bad input by writing into retObj, so a non-empty retObj here
		// means an error and ends the call.
		if (!retObj.isEmpty()) {
			return retObj;
		}
		// 從前端穿進來的json中, 按條件拿要顯示哪些資料
		int startRow = CoreMerpPhoneUtil.handleStartRow(paging, retObj);
		int pageSize = CoreMerpPhoneUtil.handlePageSize(paging, retObj);
		if (!retObj.isEmpty()) {
			return retObj;
		}
		// Status 0 is set before the query and is replaced by 2 for a null result or 1 for no
		// rows.
		retObj = CoreMerpPhoneUtil.getJSONObjert(retObj, 0);
		List<String> extraFieldList = null;
		if (isCus) {
			extraFieldList = CoreMerpSearchKey.search_cus.getKeys();
		} else {
			extraFieldList = CoreMerpSearchKey.search_ven.getKeys();
		}

		// The currency id, code and symbol come from the account table linked by the row id.
		if (needCur) {
			if (isCus) {
				extraFieldList.add("cus.id.cusacc.curId");
				extraFieldList.add("cus.id.cusacc.curId.cur.code");
				extraFieldList.add("cus.id.cusacc.curId.cur.sym");
			} else {
				extraFieldList.add("ven.id.venacc.curId");
				extraFieldList.add("ven.id.venacc.curId.cur.code");
				extraFieldList.add("ven.id.venacc.curId.cur.sym");
			}
		}

		extraFieldList.add("i18nField");

		List<FormatCond> appendConds = ListLib.newList();
		// A keyword becomes an "id in" condition over ids that getRefIds finds for it; an empty
		// keyword adds no condition.
		if (!StringLib.isEmpty(keyWord)) {
			appendConds.add(MacUtil.simpleCond("id", "in", CoreMerpSearchUtil.getRefIds(isCus, keyWord, beList)));
		}

		Map<String, Object> extraParams = new HashMap<>();
		// The window is inclusive and one-based. For example, startRow 20 with pageSize 10 asks
		// for rows 21 to 30.
		extraParams.put("startRow", startRow + 1);
		extraParams.put("endRow", startRow + pageSize);

		// 獲取基本的lookupSql
		String searchSql = CoreMerpSearchUtil.getLookupSql(searchName, extraFieldList, appendConds, sorts, beList,
				extraParams, false, false);
		// 獲取基本的lookup結果集
		SqlTable myTable = CawDs.getResult(searchSql);
		// In both the null and empty cases the body has only a status code and no data or
		// fieldDesc.
		if (myTable == null) {
			retObj = CoreMerpPhoneUtil.getJSONObjert(retObj, 2);
		} else if (myTable.size() == 0) {
			retObj = CoreMerpPhoneUtil.getJSONObjert(retObj, 1);
		} else if (myTable.size() > 0) {
			// 處理自定義字段名顯示設置
			myTable = CoreMerpPhoneUtil.resetLookupTableField(searchName, myTable);
			long uId = CawContext.getUser().getUid();

			// 處理多語言字段, 這裏需要根據myTable裏面的信息, 重置一下Desc, AD1~AD4
			CoreMerpPhoneUtil.handleI18InfoField(tranType, myTable, isCus ? "cus" : "ven", "desc", "desc");
			CoreMerpPhoneUtil.handleI18InfoField(tranType, myTable, isCus ? "cus" : "ven", "ad1", "ad1");
			CoreMerpPhoneUtil.handleI18InfoField(tranType, myTable, isCus ? "cus" : "ven", "ad2", "ad2");
			CoreMerpPhoneUtil.handleI18InfoField(tranType, myTable, isCus ? "cus" : "ven", "ad3", "ad3");
			CoreMerpPhoneUtil.handleI18InfoField(tranType, myTable, isCus ? "cus" : "ven", "ad4", "ad4");

			// 處理字段權限顯示
			CoreMerpPhoneUtil.handleFieldRight(myTable, isCus ? "cus" : "ven", uId);

			// Contact columns start empty and are filled only for rows that have a default contact
			// in the second lookup.
			myTable.addField(new SqlTableField("manId", Long.class));
			myTable.addField(new SqlTableField("man", String.class));
			myTable.addField(new SqlTableField("manPosition", String.class));
			myTable.addField(new SqlTableField("manEmail", String.class));
			myTable.addField(new SqlTableField("manTel", String.class));
			if (needCur) {
				myTable.addField(new SqlTableField("curRate", Double.class));
			}

			// hIdStr starts with "0" so the later IN list is never empty; ids 5 and 9 give
			// "0,5,9". myMap maps each id to its row number so contacts can be placed back.
			String hIdStr = "0";
			Map<Long, Integer> myMap = new HashMap<>();
			for (int rec = 1; rec <= myTable.size(); rec++) {
				long id = myTable.getLong(rec, "id");
				hIdStr += "," + id;
				myMap.put(id, rec);
				// 把國家碼、區號和號碼組成完整的電話字段
				myTable.setValue(rec, "tel", CoreMerpPhoneUtil.concatTel(myTable.getValueStr(rec, "telCountry"),
						myTable.getValueStr(rec, "telArea"), myTable.getValueStr(rec, "tel")));
				// 處理匯率
				if (needCur) {
					// The rate uses the first entity in beList and the row's currency, so this
					// path needs at least one entity.
					myTable.setValue(rec, "curRate",
							CoreMerpSearchUtil.getRate(beList.get(0), myTable.getLong(rec, "curId")));
				}

				// 非BE分開時, beId設置為0, 讓前端不選此字段
				if (!MacUtil.isBESeparate(isCus ? "cus" : "ven")) {
					// Zeroing is applied to every row before the be lookup is added, so the lookup
					// sees 0 in that case.
					myTable.setValue(rec, "beId", 0L);
				}
			}

			// The phone parts are dropped only after every row's tel has been joined from them.
			myTable.deleteField("telCountry");
			myTable.deleteField("telArea");

			// Customers use sales men and vendors use vendor contacts. Only contacts flagged
			// default whose head id is in hIdStr are fetched.
			String manSearch = (isCus ? "salesMan" : "venContact");
			extraFieldList = CoreMerpSearchKey.search_man.getKeys();
			extraFieldList.add("hId");
			extraFieldList.add("i18nField");
			appendConds.clear();
			appendConds.add(MacUtil.simpleCond("hId", "in", hIdStr));
			appendConds.add(MacUtil.simpleCond("default", "=", "1"));
			String manSql = CoreMerpSearchUtil.getLookupSql(manSearch, extraFieldList, appendConds, beList, false,
					false);

			SqlTable manTable = CawDs.getResult(manSql);

			if (manTable != null && manTable.size() > 0) {
				manTable = CoreMerpPhoneUtil.resetLookupTableField(manSearch, manTable);

				// Contact tables use the "cust" and "vent" prefixes for multilingual text and
				// field rights, not the "cus" and "ven" prefixes used for the main table.
				CoreMerpPhoneUtil.handleI18InfoField(tranType, manTable, isCus ? "cust" : "vent", "man", "man");
				CoreMerpPhoneUtil.handleI18InfoField(tranType, manTable, isCus ? "cust" : "vent", "position",
						"position");
				CoreMerpPhoneUtil.handleFieldRight(manTable, (isCus ? "cust" : "vent"), uId);
				for (int rec = 1; rec <= manTable.size(); rec++) {
					long hId = manTable.getLong(rec, "hId");
					// The row is found through myMap by head id. If a head had two default
					// contacts, the later one would overwrite the earlier.
					int i = myMap.get(hId);
					myTable.setValue(i, "manId", manTable.getValue(rec, "id"));
					myTable.setValue(i, "man", manTable.getValue(rec, "man"));
					myTable.setValue(i, "manPosition", manTable.getValue(rec, "position"));
					myTable.setValue(i, "manEmail", manTable.getValue(rec, "email"));
					myTable.setValue(i, "manTel", CoreMerpPhoneUtil.concatTel(manTable.getValueStr(rec, "telCountry"),
							manTable.getValueStr(rec, "telArea"), manTable.getValueStr(rec, "tel")));
				}
			}

			CoreMerpPhoneUtil.addFieldLookupDto(myTable, "be", "beId");

			retObj.put("data", CoreMerpPhoneUtil.transaleSqlTableToArray(myTable));
			// fieldDesc uses the language returned by setLang at the start of the call.
			retObj.put("fieldDesc", CoreMerpPhoneUtil.getFieldDesc(defLang, myTable, searchName));
		}
		return retObj;
	}

	@Override
	public Response wsGetCusInfo(String beListStr, long cusId, String tranType) {
		JSONObject retObj = getCusInfo(beListStr, cusId, tranType);

		return Response.ok(retObj.toJSONString()).build();
	}

	public JSONObject getCusInfo(String beListStr, long cusId, String tranType) {
		return wsGetCusOrVenInfo(true, beListStr, cusId, tranType);
	}

	@Override
	public Response wsGetVenInfo(String beListStr, long venId, String tranType) {
		JSONObject retObj = getVenInfo(beListStr, venId, tranType);
		return Response.ok(retObj.toJSONString()).build();
	}

	public JSONObject getVenInfo(String beListStr, long venId, String tranType) {
		return wsGetCusOrVenInfo(false, beListStr, venId, tranType);
	}

	// Loads one record by id through the approved search with currency fields always included. It
	// adds order and payment totals from a stored procedure and the full contact list, then
	// records an audit entry with the elapsed time. Success gives status 0 and a single data
	// object rather than an array.
	private JSONObject wsGetCusOrVenInfo(boolean isCus, String beListStr, long refId, String tranType) {
		// 设置i18n语言
		CoreMerpPhoneUtil.setLang(tranType);

		long startTime = System.currentTimeMillis();

		JSONObject retObj = new JSONObject();

		// setLang has already received the raw tranType above; only the later multilingual calls
		// see this converted value.
		tranType = ConvertLib.toString(tranType);
		List<String> extraFieldList = null;
		if (isCus) {
			extraFieldList = CoreMerpSearchKey.search_cus.getKeys();
		} else {
			extraFieldList = CoreMerpSearchKey.search_ven.getKeys();
		}

		if (isCus) {
			extraFieldList.add("cus.id.cusacc.curId");
			extraFieldList.add("cus.id.cusacc.curId.cur.code");
			extraFieldList.add("cus.id.cusacc.curId.cur.sym");
		} else {
			extraFieldList.add("ven.id.venacc.curId");
			extraFieldList.add("ven.id.venacc.curId.cur.code");
			extraFieldList.add("ven.id.venacc.curId.cur.sym");
		}

		extraFieldList.add("i18nField");

		List<FormatCond> appendConds = ListLib.newList();
		appendConds.add(MacUtil.simpleCond("id", "=", refId + ""));

		String searchName = isCus ? "approvedCus" : "approvedVen";
		String manSearch = isCus ? "salesMan" : "venContact";
		String procName = isCus ? "core_phone_cusinfo" : "core_phone_veninfo";

		// 取得searchInfo的模組, 如模組顯示BE選項, 則用該記錄所屬的beId查詢;
		// 否則用傳入的beList查詢
		boolean useBeOption = false;
		// If the search's access module shows a BE option, only the record's own entity is queried
		// and beListStr is ignored; otherwise the passed list is used.
		String accessModule = CawGlobal.getSearchInfo(searchName).getAccessModule();
		if (!StringLib.isEmpty(accessModule)) {
			Module module = CawGlobal.getModule(accessModule);
			if (module != null) {
				useBeOption = module.showBeOption();
			}
		}
		List<Long> beList = ListLib.newList();
		if (useBeOption) {// BE級別
			long beId = CoreMerpSearchUtil.getRefBeId((isCus ? "cus" : "ven"), refId);
			beList.add(beId);
		} else {
			beList = CoreMerpPhoneUtil.getBeList(beListStr);
		}
		// 獲取基本的lookupSql
		String searchSql = CoreMerpSearchUtil.getLookupSql(searchName, extraFieldList, appendConds, beList, false,
				false);
		// 獲取基本的lookup結果集
		SqlTable myTable = CawDs.getResult(searchSql);
		if (myTable == null) {
			retObj = CoreMerpPhoneUtil.getJSONObjert(retObj, 2);
		} else if (myTable.size() == 0) {
			retObj = CoreMerpPhoneUtil.getJSONObjert(retObj, 1);
		} else if (myTable.size() > 0) {
			// Status 0 is set before filling, and the null and empty cases use 2 and 1 as the list
			// does.
			retObj = CoreMerpPhoneUtil.getJSONObjert(retObj, 0);
			// 處理自定義字段名顯示設置
			myTable = CoreMerpPhoneUtil.resetLookupTableField(searchName, myTable);
			long uId = CawContext.getUser().getUid();

			// 處理多語言字段, 這裏需要根據myTable裏面的信息, 重置一下Desc, AD1~AD4
			CoreMerpPhoneUtil.handleI18InfoField(tranType, myTable, isCus ? "cus" : "ven", "desc", "desc");
			CoreMerpPhoneUtil.handleI18InfoField(tranType, myTable, isCus ? "cus" : "ven", "ad1", "ad1");
			CoreMerpPhoneUtil.handleI18InfoField(tranType, myTable, isCus ? "cus" : "ven", "ad2", "ad2");
			CoreMerpPhoneUtil.handleI18InfoField(tranType, myTable, isCus ? "cus" : "ven", "ad3", "ad3");
			CoreMerpPhoneUtil.handleI18InfoField(tranType, myTable, isCus ? "cus" : "ven", "ad4", "ad4");

			CoreMerpPhoneUtil.handleFieldRight(myTable, (isCus ? "cus" : "ven"), uId);

			boolean acEnabled = MacUtil.getFlag("ce01_ac");
			boolean trdgEnabled = MacUtil.getFlag("ce01_trdg");

			String order = (isCus ? "sales" : "purchase");
			String payment = (isCus ? "receipt" : "pay");
			// 增加模組啟用標記及銷售/採購、收付款統計字段
			myTable.addField(new SqlTableField("acEnabled", Boolean.class));
			myTable.addField(new SqlTableField("trdgEnabled", Boolean.class));
			myTable.addField(new SqlTableField((order + "CurMonth"), Double.class));
			myTable.addField(new SqlTableField((order + "LastMonth"), Double.class));
			myTable.addField(new SqlTableField((order + "CurYear"), Double.class));
			myTable.addField(new SqlTableField((order + "LastYear"), Double.class));
			myTable.addField(new SqlTableField((payment + "CurMonth"), Double.class));
			myTable.addField(new SqlTableField((payment + "LastMonth"), Double.class));
			myTable.addField(new SqlTableField((payment + "CurYear"), Double.class));
			myTable.addField(new SqlTableField((payment + "LastYear"), Double.class));
			myTable.setValue(1, "acEnabled", acEnabled);
			myTable.setValue(1, "trdgEnabled", trdgEnabled);

			JSONObject queryObj = new JSONObject();
			// beStr keeps a leading comma: entities 3 and 4 give ",3,4", and the call becomes CALL
			// core_phone_cusinfo(',3,4', 12, 1, 0) for customer 12 with ac on and trdg off.
			String beStr = "";
			for (long beId : beList) {
				beStr += "," + beId;
			}
			String sql = "CALL " + procName + "(" + "'" + beStr + "'" + ", " + refId + ", " + (acEnabled ? 1 : 0) + ", "
					+ (trdgEnabled ? 1 : 0) + ")";

			List<SqlTable> results = CawDs.getResults(sql);
			// Result sets are read by position. The first always holds order totals. With ac, the
			// second holds payment totals and the third the balance; without ac, the second holds
			// the balance. Values are rounded to 2 places, and an empty first set leaves totals
			// and totalBal unset.
			if (results != null && results.size() >= 1) {
				SqlTable yoyTable = results.get(0);
				if (yoyTable != null && yoyTable.size() > 0) {
					// 设置本月/上月、本年/上年销售或采购的值
					myTable.setValue(1, (order + "CurMonth"), MathLib.round(yoyTable.getValueNum(1, "month_N"), 2));
					myTable.setValue(1, (order + "LastMonth"), MathLib.round(yoyTable.getValueNum(1, "month_D"), 2));
					myTable.setValue(1, (order + "CurYear"), MathLib.round(yoyTable.getValueNum(1, "year_N"), 2));
					myTable.setValue(1, (order + "LastYear"), MathLib.round(yoyTable.getValueNum(1, "year_D"), 2));
					// 如有ac, 设置本月本年AP/AR的值
					if (acEnabled) {
						SqlTable yoyTable2 = results.get(1);
						myTable.setValue(1, (payment + "CurMonth"), MathLib.round(yoyTable2.getValueNum(1, "month_N"), 2));
						myTable.setValue(1, (payment + "LastMonth"), MathLib.round(yoyTable2.getValueNum(1, "month_D"), 2));
						myTable.setValue(1, (payment + "CurYear"), MathLib.round(yoyTable2.getValueNum(1, "year_N"), 2));
						myTable.setValue(1, (payment + "LastYear"), MathLib.round(yoyTable2.getValueNum(1, "year_D"), 2));
						// 设置account balance的值
						SqlTable ttlTable = results.get(2);
						queryObj.put("totalBal", MathLib.round(ttlTable.getValueNum(1, "amt"), 2));
					} else {
						// 设置account balance的值
						SqlTable ttlTable = results.get(1);
						queryObj.put("totalBal", MathLib.round(ttlTable.getValueNum(1, "amt"), 2));
					}
				}
			}

			// 非BE分開時, beId設置為0, 讓前端不選此字段
			if (!MacUtil.isBESeparate((isCus ? "cus" : "ven"))) {
				myTable.setValue(1, "beId", 0L);
			}

			CoreMerpPhoneUtil.addFieldLookupDto(myTable, "be", "beId");

			// Names are read after the be lookup step, so whatever fields that step adds are
			// copied into the data object too.
			List<String> fieldsName = myTable.getFieldsName();

			// 把國家碼、區號和號碼組成完整的電話字段
			myTable.setValue(1, "tel", CoreMerpPhoneUtil.concatTel(myTable.getValueStr(1, "telCountry"),
					myTable.getValueStr(1, "telArea"), myTable.getValueStr(1, "tel")));

			// Row 1 is copied field by field, skipping the multilingual source columns and the
			// phone parts already joined into tel. totalBal, set earlier, stays alongside.
			for (String fieldName : fieldsName) {
				if (fieldName.endsWith("i18nField")
						|| MacUtil.isIn(fieldName, new String[] { "telCountry", "telArea" })) {
					continue;
				}
				queryObj.put(fieldName, myTable.getValue(1, fieldName));
			}

			// the contacts' own fields, as the list method reads them
			extraFieldList = new ArrayList<>(CoreMerpSearchKey.search_man.getKeys());
			extraFieldList.add("i18nField");
			appendConds.clear();
			// Unlike the list, there is no default filter here, so every contact of the record is
			// returned.
			appendConds.add(MacUtil.simpleCond("hId", "in", myTable.getValueStr(1, "id")));

			String manSql = CoreMerpSearchUtil.getLookupSql(manSearch, extraFieldList, appendConds, beList, false,
					false);

			SqlTable manTable = CawDs.getResult(manSql);
			if (manTable != null && manTable.size() > 0) {
				manTable = CoreMerpPhoneUtil.resetLookupTableField(manSearch, manTable);
				CoreMerpPhoneUtil.handleI18InfoField(tranType, manTable, isCus ? "cust" : "vent", "man", "man");
				CoreMerpPhoneUtil.handleI18InfoField(tranType, manTable, isCus ? "cust" : "vent", "position",
						"position");
				CoreMerpPhoneUtil.handleFieldRight(manTable, (isCus ? "cust" : "vent"), uId);
				for (int i = 1; i <= manTable.size(); i++) {
					manTable.setValue(i, "tel", CoreMerpPhoneUtil.concatTel(manTable.getValueStr(i, "telCountry"),
							manTable.getValueStr(i, "telArea"), manTable.getValueStr(i, "tel")));
				}
				manTable.deleteField("telCountry");
				manTable.deleteField("telArea");
			}

			// manList is built from the table as returned, even when the lookup gave null or no
			// rows.
			queryObj.put("manList", CoreMerpPhoneUtil.transaleSqlTableToArray(manTable));
			retObj.put("data", queryObj);

			// audit trail
			long exeTime = System.currentTimeMillis() - startTime;
			// The audit entry is written only on the success path, using the record's beId after
			// any zeroing and its code.
			CoreMerpPhoneUtil.addAuditTrail(isCus ? "cus" : "ven", (isCus ? "cus" : "ven"), "core.load", "loadSuccess",
					myTable.getLong(1, "beId"), myTable.getString(1, "code"), exeTime);
		}
		return retObj;
	}

	@Override
	public Response wsAddCusContact(long beId, long cusId, String jsonContact) {
		JSONObject retObj = addCusContact(beId, cusId, jsonContact);

		return Response.ok(retObj.toJSONString()).build();
	}

	// Returns code 8 when no curd bean is available; otherwise the template utility adds the
	// contact to the customer, with the customer flag set to true.
	public JSONObject addCusContact(long beId, long cusId, String jsonContact) {
		JSONObject retObj = new JSONObject();
		CawEntityCurdAction curdEJB = CoreMerpTemplateUtil.getCurdEJB();
		if (curdEJB == null) {
			retObj = CoreMerpPhoneUtil.getJSONObjert(retObj, 8);
			return retObj;
		}
		cusId = ConvertLib.toLong(cusId);
		return CoreMerpTemplateUtil.wsAddContact(beId, true, cusId, jsonContact, curdEJB);
	}

}
