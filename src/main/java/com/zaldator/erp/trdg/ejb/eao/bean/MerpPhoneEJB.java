/*
 * Serves a mobile client's REST calls for trading data: app and module settings, customer, vendor
 * and product lookups, barcode stock checks, sales and purchase history and fulfilment, pricing,
 * and loading, saving or deleting transaction documents. Most methods follow one path: they parse
 * paging, sorting and date arguments into a shared reply JSONObject, build lookup SQL through
 * MerpSearchUtil or call a stored procedure through CawDs, then post-process the SqlTable for
 * translations and field rights through MerpPhoneUtil before serialising it. A reply object that
 * is no longer empty after a parsing step is treated as an error already written by that helper,
 * so the method returns it at once. Several endpoints hand the whole job to coreMerpPhoneLocal or
 * MerpTemplateUtil, and no state is kept between calls beyond the injected local bean.
 */
package com.zaldator.erp.trdg.ejb.eao.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FieldRight;
import com.zaldator.core.share.dto.FilterCriteriaDto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.dto.FrameRight;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateFormatLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.Format;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.FormatSort;
import com.zaldator.core.share.meta.search.Operators;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.local.CoreMerpPhoneLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.erp.trdg.ejb.checker.TradeCheckUtil;
import com.zaldator.erp.trdg.ejb.util.erpphone.MerpBeanUtil;
import com.zaldator.erp.trdg.ejb.util.erpphone.MerpPhoneUtil;
import com.zaldator.erp.trdg.ejb.util.erpphone.MerpSearchKey;
import com.zaldator.erp.trdg.ejb.util.erpphone.MerpSearchUtil;
import com.zaldator.erp.trdg.ejb.util.erpphone.MerpTemplateUtil;
import com.zaldator.erp.trdg.share.entity.ProInfo;
import com.zaldator.erp.trdg.share.interfaces.IMacCalcHandler;
import com.zaldator.erp.trdg.share.interfaces.local.RefCodeLocal;
import com.zaldator.erp.trdg.share.interfaces.local.StockLocal;
import com.zaldator.erp.trdg.share.interfaces.restful.MerpPhoneRestful;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

/**
 *
 * ERP and ERP Mobile communicate with each other
 *
 */

@Stateless(name = "ce01_trdg/MerpPhoneEJB")
@Local(MerpPhoneRestful.class)

public class MerpPhoneEJB implements MerpPhoneRestful {

	/**
	 * Injected local bean. The module-setting, customer and vendor list and info, and add-contact
	 * endpoints pass their arguments straight to it and only wrap the JSONObject it returns in an
	 * HTTP 200 response.
	 */
	@EJB
	protected CoreMerpPhoneLocal coreMerpPhoneLocal;

	/**
	 * Builds the mobile entry-form setup for one transaction type: a header row from the app
	 * configuration with the business entity's template, and a list of form fields described from
	 * the data dictionary. The reply always goes out as HTTP 200; outcomes are told apart by the
	 * code that getJSONObjert writes: 7 when the module is unknown or has no remark table, 2 when
	 * either SQL result set is missing, otherwise 1 for no field rows and 0 for some.
	 */
	@Override
	public Response wsGetAppSetting(long beId, String tranType) {

		// Passing true to fastjson's JSONObject keeps keys in insertion order, so the code written
		// by getJSONObjert comes before "data" in the serialised reply.
		JSONObject retObj = new JSONObject(true);

		// "st" and "stlot" share one mobile configuration, so every later lookup (module, menuCode
		// in SQL, rights) uses "stlot".
		if (MacUtil.isIn(tranType, new String[] { "st", "stlot" })) {
			tranType = "stlot";
		}

		Module module = CawGlobal.getModule(tranType);

		// Without a "remTable" parameter the remark table's dictionary columns could not be mapped
		// below, so such modules get code 7 straight away.
		if (module == null || !module.getParam().containsKey("remTable"))
			{ retObj = MerpPhoneUtil.getJSONObjert(retObj, 7); return Response.ok(retObj.toJSONString()).build(); }

		// addField and delField are SQL IN lists that start as a lone empty literal so they are
		// never empty. With virtual departments on and inventory off for a main table T, addField
		// becomes '' ,'T.virDeptId' and delField becomes '' ,'T.locId'. reqList holds the bare
		// column names that are forced to required further down.
		List<String> reqList = new ArrayList<String>();
		String addField = "''";
		String delField = "''";
		if (VirDeptUtil.enableVirDept(beId)) { addField = addField + ",'" + module.getMainTable() + ".virDeptId'"; reqList.add("virDeptId");
		} else { delField = delField + ",'" + module.getMainTable() + ".virDeptId'"; }
		if (TradeUtil.checkInventoryModule(beId, tranType)) { addField = addField + ",'" + module.getMainTable() + ".locId'"; reqList.add("locId");
		} else { delField = delField + ",'" + module.getMainTable() + ".locId'"; }

		// Two statements run as one batch; CawDs.getSqlResults returns one SqlTable per statement.
		// The first reads the app row and, through left joins, the template assigned to this
		// business entity, so a missing template still gives a row with templateId 0 and empty
		// code and description. tranType is escaped because it is placed inside a quoted literal.
		String sql = "select a.androidId, a.androidArgu, a.iosId, a.iosArgu, a.showPro, a.showDisc, a.showIntOnly, a.langId , ifnull(b.templateId, 0) as templateId, ifnull(t.tpCode, '') as templateCode, ifnull(t.tpCesc, '') as templateDesc " +
				" from coremobileapp a left join coremobiletemplate b left outer join template t on b.templateId = t.id on a.id = b.hId and b.tranBeId = " + beId + " where a.menuCode = '" + escapeSqlLiteral(tranType) + "'; ";
		// Keeps field rows that are marked required or named in addField, drops those named in
		// delField and any whose name ends in ".id", and orders them by priority so the client
		// shows them in that order.
		sql = sql + "select a.fieldName, a.lookupFormat, a.fieldRequired from coremobileappt a, coremobileapp b where a.hId = b.id and b.menuCode = '" + escapeSqlLiteral(tranType) + "' and (a.required = 1 or a.fieldName in (" + addField + ")) and a.fieldName not in (" + delField + ") and a.fieldName not like '%.id' order by a.priority";

		List<SqlTable> results = CawDs.getSqlResults(sql);
		// Both result sets must exist; anything else falls to the else branch and answers with
		// code 2.
		if (results != null && results.size() == 2 && results.get(0) != null && results.get(1) != null) {
			SqlTable mainTable = results.get(0);
			SqlTable queryTable = results.get(1);

			// Price and discount editing default to true on the header row; each is switched off
			// only when the module has a footer table that has an "up" or "disc" column and the
			// user's field right on that column has a level other than 0.
			FrameRight rightInfo = MerpPhoneUtil.getFrameRight(tranType, beId);
			mainTable.addField(new SqlTableField("editPrice", Boolean.class));
			mainTable.addField(new SqlTableField("editDisc", Boolean.class));
			if (mainTable.size() > 0) {
				mainTable.setValue(1, "editPrice", true);
				mainTable.setValue(1, "editDisc", true);
				if (module.getParam().containsKey("mainFooter")) {

					String proTableName = module.getParam().get("mainFooter");
					DdTable proTable = CawGlobal.getDDTable(proTableName);
					if (proTable != null && rightInfo != null) {
						Map<String, FieldRight> fieldRightList = rightInfo.getFieldRights().get(proTableName);
						if (fieldRightList != null) {
							if (proTable.getColumn().containsKey("up") && fieldRightList.containsKey("up")) {
								FieldRight right = fieldRightList.get("up");
								if (right.getLevel() != 0) {
									mainTable.setValue(1, "editPrice", false);
								}
							}
							if (proTable.getColumn().containsKey("disc") && fieldRightList.containsKey("disc")) {
								FieldRight right = fieldRightList.get("disc");
								if (right.getLevel() != 0) {
									mainTable.setValue(1, "editDisc", false);
								}
							}
						}
					}
				}
			}

			// Gathers dictionary columns under "table.column" keys from the main table, the remark
			// table and, when the module names them, the footer and discount tables. The field
			// names read from the second SQL result use the same "table.column" form, so they can
			// be looked up directly.
			Map<String, DdColumn> ddColumnMap = new HashMap<String, DdColumn>();
			DdTable mdTable = CawGlobal.getDDTable(module.getMainTable());
			for (Map.Entry<String, DdColumn> et : mdTable.getColumn().entrySet()) {
				String newKey = module.getMainTable() + "." + et.getKey();
				ddColumnMap.put(newKey, et.getValue());
			}
			DdTable rdTable = CawGlobal.getDDTable(module.getParam().get("remTable"));
			for (Map.Entry<String, DdColumn> et : rdTable.getColumn().entrySet()) {
				String newKey = module.getParam().get("remTable") + "." + et.getKey();
				ddColumnMap.put(newKey, et.getValue());
			}
			DdTable mFooter = CawGlobal.getDDTable(module.getParam().get("mainFooter"));
			if (mFooter != null) {
				for (Map.Entry<String, DdColumn> et : mFooter.getColumn().entrySet()) {
					String newKey = module.getParam().get("mainFooter") + "." + et.getKey();
					ddColumnMap.put(newKey, et.getValue());
				}
			}
			DdTable discFooter = CawGlobal.getDDTable(module.getParam().get("mainDisc"));
			if (discFooter != null) {
				for (Map.Entry<String, DdColumn> et : discFooter.getColumn().entrySet()) {
					String newKey = module.getParam().get("mainDisc") + "." + et.getKey();
					ddColumnMap.put(newKey, et.getValue());
				}
			}

			// The code is set before the loop from the raw row count, so it stays 0 even if every
			// field row is skipped below and the footer array ends up empty.
			retObj = MerpPhoneUtil.getJSONObjert(retObj, (queryTable.size() == 0  ? 1 : 0));
			JSONArray queryArray = new JSONArray();
			for (int i = 1 ; i <= queryTable.size() ; i++) {
				String field = queryTable.getValueStr(i, "fieldName");
				// Rows whose field is not in the gathered dictionary, or whose column carries the
				// skipMobileApp parameter, are left out of the reply.
				if (!ddColumnMap.containsKey(field)) {continue;}
				DdColumn col = ddColumnMap.get(field);
				if (col == null || ConvertLib.toBoolean(col.getParam("skipMobileApp"))) { continue; }

				// A field is required if the dictionary column says so, if its bare name was
				// forced into reqList (virDeptId or locId), or if the configuration row sets
				// fieldRequired; the first true value wins.
				boolean required = col.isRequired();
				if (!required) required = reqList.contains(col.getName());
				if (!required) required = queryTable.getBoolean(i, "fieldRequired");

				// fieldRight sent to the client is 0 by default, 1 when the user's right on the
				// column is read-only, and 2 when it is censored or hidden. A missing rights
				// object, table entry or column entry leaves it at 0.
				int fieldRight = 0;
				// The table part is the text before the first dot, so a field "T.locId" is checked
				// against the rights map of table T using the column name from the dictionary.
				String tableName = field.substring(0, field.indexOf("."));
				if (rightInfo == null || !rightInfo.getFieldRights().containsKey(tableName)) {}
				else {
					Map<String, FieldRight> fieldRightList = rightInfo.getFieldRights().get(tableName);
					if (fieldRightList == null || !fieldRightList.containsKey(col.getName())) {}
					else {
						FieldRight right = fieldRightList.get(col.getName());
						if (right.getLevel() == FieldRight.readonly.getLevel())
							{ fieldRight = 1; }
						else if (right.getLevel() == FieldRight.censored.getLevel() || right.getLevel() == FieldRight.hidden.getLevel())
							{ fieldRight = 2; }
					}
				}

				queryArray.add(MerpPhoneUtil.ConvertDdColumnToJSON(col, field, queryTable.getLong(i, "lookupFormat"), required, fieldRight));
			}

			// The reply's data holds "header", the first result set's row turned into an object,
			// and "footer", the array of field descriptions built above.
			JSONObject queryObj = new JSONObject();
			queryObj.put("header", MerpPhoneUtil.transaleSqlTableToObject(mainTable));
			queryObj.put("footer", queryArray);

			retObj.put("data", queryObj);
		}
		else {
			retObj = MerpPhoneUtil.getJSONObjert(retObj, 2);
			return Response.ok(retObj.toJSONString()).build();
		}

		return Response.ok(retObj.toJSONString()).build();
	}

	@Override
	public Response wsGetModuleSetting(String beListStr, String tranType, boolean deciOnly) {
		JSONObject retObj = coreMerpPhoneLocal.getModuleSetting(beListStr, tranType, deciOnly);
		return Response.ok(retObj.toJSONString()).build();
	}

	@Override
	public Response wsGetCusList(String beListStr, String keyWord, String paging, String sorting, String tranType) {
		JSONObject retObj = coreMerpPhoneLocal.getCusList(beListStr, keyWord, paging, sorting, tranType);
		return Response.ok(retObj.toJSONString()).build();
	}

	@Override
	public Response wsGetVenList(String beListStr, String keyWord, String paging, String sorting, String tranType) {
		JSONObject retObj = coreMerpPhoneLocal.getVenList(beListStr, keyWord, paging, sorting, tranType);
		return Response.ok(retObj.toJSONString()).build();
	}

	/**
	 * Kept for the deprecated search path: turns the business entity list string into ids and runs
	 * the shared list builder without currency columns.
	 */
	@Deprecated
	private Response wsGetCusOrVenList(String searchName, boolean isCus, String beListStr, String keyWord, String paging, String sorting, String tranType) {
		List<Long> beList = MerpPhoneUtil.getBeList(beListStr);
		return wsGetCusOrVenList(searchName, isCus, false, beList, keyWord, paging, sorting, tranType);
	}
	
	/**
	 * Shared list builder for customers (isCus true) or vendors, paged and sorted, with each
	 * record's default contact merged into its row. needCur adds the account currency id, code and
	 * symbol and a curRate column computed per row. Replies with code 2 when the query returns
	 * null, 1 when it returns no rows, and 0 with data and field descriptions otherwise.
	 */
	@Deprecated
	private Response wsGetCusOrVenList(String searchName, boolean isCus, boolean needCur, List<Long> beList, String keyWord, String paging, String sorting, String tranType) {

		// setLang returns the default language, which is needed later to build the field
		// descriptions.
		String defLang = MerpPhoneUtil.setLang(tranType);		
		JSONObject retObj = new JSONObject();

		// Sorting, start row and page size are parsed in that order; any of them may write an
		// error into retObj, so the reply is checked after sorting and again after paging.
		List<FormatSort> sorts = MerpPhoneUtil.handleFormatSort(sorting, retObj);
		if (!retObj.isEmpty()) {return Response.ok(retObj.toJSONString()).build();}
		int startRow = MerpPhoneUtil.handleStartRow(paging, retObj);
		int pageSize = MerpPhoneUtil.handlePageSize(paging, retObj);
		if (!retObj.isEmpty()) {return Response.ok(retObj.toJSONString()).build();}

		// Code 0 is written before the query and replaced with 2 or 1 if the query fails or finds
		// nothing.
		retObj = MerpPhoneUtil.getJSONObjert(retObj, 0);

		List<String> extraFieldList = null;
		if (isCus) { extraFieldList = MerpSearchKey.search_cus.getKeys(); }
		else { extraFieldList = MerpSearchKey.search_ven.getKeys(); }
		// The currency fields follow the customer or vendor account's curId path so the search
		// returns id, code and symbol of that currency.
		if (needCur) {
			if (isCus) { extraFieldList.add("cus.id.cusacc.curId"); extraFieldList.add("cus.id.cusacc.curId.cur.code"); extraFieldList.add("cus.id.cusacc.curId.cur.sym"); } 
			else {extraFieldList.add("ven.id.venacc.curId"); extraFieldList.add("ven.id.venacc.curId.cur.code"); extraFieldList.add("ven.id.venacc.curId.cur.sym"); }
		}
		extraFieldList.add("i18nField");
		List<FormatCond> appendConds = ListLib.newList();
		// A keyword is not matched in the SQL text; it is first turned into a list of matching ids
		// by getRefIds and applied as an "id in" condition.
		if (!StringLib.isEmpty(keyWord))
			{ appendConds.add(MacUtil.simpleCond("id", "in", MerpSearchUtil.getRefIds(isCus, keyWord, beList))); } 
		Map<String, Object> extraParams = new HashMap<String, Object>();
		// The lookup takes a 1-based inclusive row range: with startRow 20 and pageSize 10 it asks
		// for rows 21 to 30.
		extraParams.put("startRow", startRow + 1);
		extraParams.put("endRow", startRow + pageSize);
		String searchSql = MerpSearchUtil.getLookupSql(searchName, extraFieldList, appendConds, sorts, beList, extraParams, false, false);
		SqlTable myTable = CawDs.getResult(searchSql);
		
		if (myTable == null) { retObj = MerpPhoneUtil.getJSONObjert(retObj, 2); } 
		else if (myTable.size() == 0) { retObj = MerpPhoneUtil.getJSONObjert(retObj, 1); } 
		else if (myTable.size() > 0) {

			myTable = MerpPhoneUtil.resetLookupTableField(searchName, myTable);

			long uId = CawContext.getUser().getUid();
			// Translates the description and the four address lines, then applies the user's field
			// rights on the customer or vendor table, before any rows are combined with contacts.
			MerpPhoneUtil.handleI18InfoField(tranType, myTable, (isCus ? "cus" : "ven") , "desc", "desc");
			MerpPhoneUtil.handleI18InfoField(tranType, myTable, (isCus ? "cus" : "ven") , "ad1", "ad1");
			MerpPhoneUtil.handleI18InfoField(tranType, myTable, (isCus ? "cus" : "ven") , "ad2", "ad2");
			MerpPhoneUtil.handleI18InfoField(tranType, myTable, (isCus ? "cus" : "ven"), "ad3", "ad3");
			MerpPhoneUtil.handleI18InfoField(tranType, myTable, (isCus ? "cus" : "ven"), "ad4", "ad4");
			MerpPhoneUtil.handleFieldRight(myTable, (isCus ? "cus" : "ven"), uId);

			// Contact columns are added empty; rows whose record has no default contact keep them
			// empty.
			myTable.addField(new SqlTableField("manId", Long.class));
			myTable.addField(new SqlTableField("man", String.class));
			myTable.addField(new SqlTableField("manPosition", String.class));
			myTable.addField(new SqlTableField("manEmail", String.class));
			myTable.addField(new SqlTableField("manTel", String.class));
			if (needCur) { myTable.addField(new SqlTableField("curRate", Double.class)); }

			// hIdStr starts with "0" so the contact IN list is never empty; ids 5 and 9 give
			// "0,5,9". myMap maps each record id to its row number so contact rows can be written
			// back to the right line.
			String hIdStr = "0";
			Map<Long, Integer> myMap = new HashMap<Long, Integer>();
			for (int rec = 1; rec <= myTable.size(); rec++) {
				long id = myTable.getLong(rec, "id");

				hIdStr = hIdStr + "," + id;
				myMap.put(id, rec);

				// The phone number sent to the client is the combined country, area and local
				// parts; the separate country and area columns are dropped after the loop.
				myTable.setValue(rec, "tel", MerpPhoneUtil.concatTel(myTable.getValueStr(rec, "telCountry"), myTable.getValueStr(rec, "telArea"), myTable.getValueStr(rec, "tel")));
				// Rates are always taken against the first business entity in the list.
				if (needCur) { myTable.setValue(rec, "curRate", MerpSearchUtil.getRate(beList.get(0), myTable.getLong(rec, "curId")));	}
				// When customers or vendors are not kept per business entity, beId is blanked to 0
				// so the be lookup added later reflects that.
				if (!MacUtil.isBESeparate(isCus ? "cus" : "ven")) { myTable.setValue(rec, "beId", 0l); }
			}
			myTable.deleteField("telCountry");
			myTable.deleteField("telArea");

			// Customers take their contacts from the salesMan search and vendors from venContact,
			// restricted to contacts flagged default.
			String manSearch = (isCus ? "salesMan" : "venContact");

			extraFieldList = MerpSearchKey.search_man.getKeys();
			extraFieldList.add("hId");
			extraFieldList.add("i18nField");

			appendConds.clear();
			appendConds.add(MacUtil.simpleCond("hId", "in", hIdStr));
			appendConds.add(MacUtil.simpleCond("default", "=", "1"));
			String manSql = MerpSearchUtil.getLookupSql(manSearch, extraFieldList, appendConds, beList, false, false);

			SqlTable manTable = CawDs.getResult(manSql);
			if (manTable != null && manTable.size() > 0) {
				manTable = MerpPhoneUtil.resetLookupTableField(manSearch, manTable);
				MerpPhoneUtil.handleI18InfoField(tranType, manTable, (isCus ? "cust" : "vent") , "man", "man");
				MerpPhoneUtil.handleI18InfoField(tranType, manTable, (isCus ? "cust" : "vent"), "position", "position");
				MerpPhoneUtil.handleFieldRight(manTable, (isCus ? "cust" : "vent"), uId);

				for (int rec = 1; rec <= manTable.size(); rec++) {
					long hId = manTable.getLong(rec, "hId");
					// The IN condition limits contact hIds to the listed record ids, so the map
					// has a row for each. If a record had more than one default contact, the last
					// one read overwrites the earlier ones.
					int i = myMap.get(hId);

					myTable.setValue(i, "manId", manTable.getValue(rec, "id"));
					myTable.setValue(i, "man", manTable.getValue(rec, "man"));
					myTable.setValue(i, "manPosition", manTable.getValue(rec, "position"));
					myTable.setValue(i, "manEmail", manTable.getValue(rec, "email"));
					myTable.setValue(i, "manTel", MerpPhoneUtil.concatTel(manTable.getValueStr(rec, "telCountry"), manTable.getValueStr(rec, "telArea"), manTable.getValueStr(rec, "tel")));
				}
			}

			// A be lookup object is attached for beId before the table is turned into the data
			// array.
			MerpPhoneUtil.addFieldLookupDto(myTable, "be", "beId");
			retObj.put("data", MerpPhoneUtil.transaleSqlTableToArray(myTable));
			retObj.put("fieldDesc", MerpPhoneUtil.getFieldDesc(defLang, myTable, searchName));
		}

		return Response.ok(retObj.toJSONString()).build();
	}

	@Override
	public Response wsGetCusInfo(String beListStr, long cusId, String tranType) {
		JSONObject retObj = coreMerpPhoneLocal.getCusInfo(beListStr, cusId, tranType);
		return Response.ok(retObj.toJSONString()).build();
	}

	@Override
	public Response wsGetVenInfo(String beListStr, long venId, String tranType) {
		JSONObject retObj = coreMerpPhoneLocal.getVenInfo(beListStr, venId, tranType);
		return Response.ok(retObj.toJSONString()).build();
	}

	/**
	 * Deprecated detail loader for one customer or vendor: the record's row with translated fields
	 * and rights, sales or purchase totals and, when accounting is on, payment totals and total
	 * balance from a stored procedure, plus all its contacts. It finishes with an audit trail
	 * entry that records the elapsed time.
	 */
	@Deprecated
	private Response wsGetCusOrVenInfo(boolean isCus, String beListStr, long refId, String tranType) {

		MerpPhoneUtil.setLang(tranType);
		// The start time is taken before any lookup so the audit entry measures the whole load.
		long startTime = System.currentTimeMillis();
		JSONObject retObj = new JSONObject();
		
		tranType = ConvertLib.toString(tranType);

		List<String> extraFieldList = null;
		if (isCus) { extraFieldList = MerpSearchKey.search_cus.getKeys(); }
		else { extraFieldList = MerpSearchKey.search_ven.getKeys(); }
		// Unlike the list, the detail view always asks for the account currency columns.
		if (isCus) { extraFieldList.add("cus.id.cusacc.curId"); extraFieldList.add("cus.id.cusacc.curId.cur.code"); extraFieldList.add("cus.id.cusacc.curId.cur.sym"); }
		else {extraFieldList.add("ven.id.venacc.curId"); extraFieldList.add("ven.id.venacc.curId.cur.code"); extraFieldList.add("ven.id.venacc.curId.cur.sym"); }
		extraFieldList.add("i18nField");

		List<FormatCond> appendConds = ListLib.newList();
		appendConds.add(MacUtil.simpleCond("id", "=", refId + ""));

		String searchName = (isCus ? "approvedCus" : "approvedVen");
		String manSearch = (isCus ? "salesMan" : "venContact");
		String procName = (isCus ? "phone_cusinfo" : "phone_veninfo");

		// When the search's access module shows the business entity option, the record's own
		// business entity is used instead of the list the client sent.
		boolean useBeOption = false;
		String accessModule = CawGlobal.getSearchInfo(searchName).getAccessModule();
		if (!StringLib.isEmpty(accessModule)) {
			Module module = CawGlobal.getModule(accessModule);
			if (module != null) {
				useBeOption = module.showBeOption();
			}
		}
		List<Long> beList = ListLib.newList();
		if (useBeOption)
		{
			long beId = MerpSearchUtil.getRefBeId((isCus ? "cus" : "ven"), refId);
			beList.add(beId);
		}
		else
		{
			beList = MerpPhoneUtil.getBeList(beListStr);
		}
		
		String searchSql = MerpSearchUtil.getLookupSql(searchName, extraFieldList, appendConds, beList, false, false);
		SqlTable myTable = CawDs.getResult(searchSql);

		if (myTable == null) { retObj = MerpPhoneUtil.getJSONObjert(retObj, 2); } 
		else if (myTable.size() == 0) { retObj = MerpPhoneUtil.getJSONObjert(retObj, 1); } 
		else if (myTable.size() > 0) {
			retObj = MerpPhoneUtil.getJSONObjert(retObj, 0);
			myTable = MerpPhoneUtil.resetLookupTableField(searchName, myTable);

			long uId = CawContext.getUser().getUid();
			MerpPhoneUtil.handleI18InfoField(tranType, myTable, (isCus ? "cus" : "ven"), "desc", "desc");
			MerpPhoneUtil.handleI18InfoField(tranType, myTable, (isCus ? "cus" : "ven"), "ad1", "ad1");
			MerpPhoneUtil.handleI18InfoField(tranType, myTable, (isCus ? "cus" : "ven"), "ad2", "ad2");
			MerpPhoneUtil.handleI18InfoField(tranType, myTable, (isCus ? "cus" : "ven"), "ad3", "ad3");
			MerpPhoneUtil.handleI18InfoField(tranType, myTable, (isCus ? "cus" : "ven"), "ad4", "ad4");
			MerpPhoneUtil.handleFieldRight(myTable, (isCus ? "cus" : "ven"), uId);

			// The ce01_ac flag decides whether payment figures and the balance come from the
			// second and third result sets or the balance from the second.
			boolean acEnabled = MacUtil.getFlag("ce01_ac");
			// The prefixes build the column names, such as salesCurMonth for a customer and
			// purchaseLastYear or payLastYear for a vendor.
			String order = (isCus ? "sales" : "purchase");
			String payment = (isCus ? "receipt" : "pay");

			myTable.addField(new SqlTableField("acEnabled", Boolean.class));
			myTable.addField(new SqlTableField(order + "CurMonth", Double.class));
			myTable.addField(new SqlTableField(order + "LastMonth", Double.class));
			myTable.addField(new SqlTableField(order + "CurYear", Double.class));
			myTable.addField(new SqlTableField(order + "LastYear", Double.class));
			myTable.addField(new SqlTableField(payment + "CurMonth", Double.class));
			myTable.addField(new SqlTableField(payment + "LastMonth", Double.class));
			myTable.addField(new SqlTableField(payment + "CurYear", Double.class));
			myTable.addField(new SqlTableField(payment + "LastYear", Double.class));

			// The lookup filters on a single id, so only row 1 is filled with the totals.
			myTable.setValue(1, "acEnabled", acEnabled);
			JSONObject queryObj = new JSONObject();

			String beStr = "";
			// beStr gets a leading comma for each entry, so business entities 3 and 7 give ",3,7",
			// which is passed as the procedure's first argument.
			for (long beId : beList) { beStr = beStr + "," + beId; }
			String sql = "CALL " + procName + "('" + beStr + "', " + refId + ", " + (acEnabled ? 1 : 0) + ")";

			List<SqlTable> results = CawDs.getResults(sql);
			// In each figures set month_N goes to the current month, month_D to the last month,
			// year_N to the current year and year_D to the last year, each rounded to 2 decimals.
			if (results != null && results.size() >= 1) {
				SqlTable yoyTable = results.get(0);
				myTable.setValue(1, order + "CurMonth", MathLib.round(yoyTable.getValueNum(1, "month_N"), 2));
				myTable.setValue(1, order + "LastMonth", MathLib.round(yoyTable.getValueNum(1, "month_D"), 2));
				myTable.setValue(1, order + "CurYear", MathLib.round(yoyTable.getValueNum(1, "year_N"), 2));
				myTable.setValue(1, order + "LastYear", MathLib.round(yoyTable.getValueNum(1, "year_D"), 2));

				if (acEnabled) {
					SqlTable yoyTable2 = results.get(1);
					myTable.setValue(1, payment + "CurMonth", MathLib.round(yoyTable2.getValueNum(1, "month_N"), 2));
					myTable.setValue(1, payment + "LastMonth", MathLib.round(yoyTable2.getValueNum(1, "month_D"), 2));
					myTable.setValue(1, payment + "CurYear", MathLib.round(yoyTable2.getValueNum(1, "year_N"), 2));
					myTable.setValue(1, payment + "LastYear", MathLib.round(yoyTable2.getValueNum(1, "year_D"), 2));

					SqlTable ttlTable = results.get(2);
					queryObj.put("totalBal", MathLib.round(ttlTable.getValueNum(1, "amt"), 2));
				}
				else {
					SqlTable ttlTable = results.get(1);
					queryObj.put("totalBal", MathLib.round(ttlTable.getValueNum(1, "amt"), 2));
				}
			}

			// As in the list, beId is blanked when customers or vendors are not kept per business
			// entity.
			if (!MacUtil.isBESeparate((isCus ? "cus" : "ven"))) { myTable.setValue(1, "beId", 0l); }

			MerpPhoneUtil.addFieldLookupDto(myTable, "be", "beId");
			List<String> fieldsName = myTable.getFieldsName();
			// Row 1 is flattened into queryObj; i18n columns and the separate phone parts are left
			// out since tel already holds the combined number.
			myTable.setValue(1, "tel", MerpPhoneUtil.concatTel(myTable.getValueStr(1, "telCountry"), myTable.getValueStr(1, "telArea"), myTable.getValueStr(1, "tel")));
			for (String fieldName : fieldsName) {
				if (fieldName.endsWith("i18nField") || MacUtil.isIn(fieldName, "telCountry", "telArea")) { continue; }
				else { queryObj.put(fieldName, myTable.getValue(1, fieldName)); }
			}

			// the contacts' own fields, as the list reads them
			extraFieldList = new ArrayList<>(MerpSearchKey.search_man.getKeys());
			extraFieldList.add("i18nField");
			appendConds.clear();
			// Unlike the list, no default flag is applied, so every contact of the record is
			// returned in manList.
			appendConds.add(MacUtil.simpleCond("hId", "in", myTable.getValueStr(1, "id")));
			String manSql = MerpSearchUtil.getLookupSql(manSearch, extraFieldList, appendConds, beList, false, false);

			SqlTable manTable = CawDs.getResult(manSql);
			if (manTable != null && manTable.size() > 0) {
				manTable = MerpPhoneUtil.resetLookupTableField(manSearch, manTable);
				MerpPhoneUtil.handleI18InfoField(tranType, manTable, (isCus ? "cust" : "vent") , "man", "man");
				MerpPhoneUtil.handleI18InfoField(tranType, manTable, (isCus ? "cust" : "vent"), "position", "position");
				MerpPhoneUtil.handleFieldRight(manTable, (isCus ? "cust" : "vent"), uId);
				for (int i = 1; i <= manTable.size(); i++) {
					manTable.setValue(i, "tel", MerpPhoneUtil.concatTel(manTable.getValueStr(i, "telCountry"), manTable.getValueStr(i, "telArea"), manTable.getValueStr(i, "tel")));
				}
				manTable.deleteField("telCountry");
				manTable.deleteField("telArea");
			}
			queryObj.put("manList", MerpPhoneUtil.transaleSqlTableToArray(manTable));

			retObj.put("data", queryObj);

			long exeTime = System.currentTimeMillis() - startTime;
			// Logs a successful load against the record's business entity and code with the
			// elapsed milliseconds.
			MerpPhoneUtil.addAuditTrail((isCus ? "cus" : "ven"), (isCus ? "cus" : "ven"), "core.load", "loadSuccess", myTable.getLong(1, "beId"), myTable.getString(1, "code"), exeTime);
		}

		return Response.ok(retObj.toJSONString()).build();
	}

	/**
	 * Paged product list for the mobile client, with on-hand quantities as at a date, a quantity
	 * decimal setting and a photo link per product. asAt defaults to the maximum date. Replies
	 * with code 2 on a failed query, 1 on no rows, otherwise 0 with the data array.
	 */
	@Override
	public Response wsGetProList(String beListStr, String keyWord, String asAt, String paging, String sorting, String tranType) {

		JSONObject retObj = new JSONObject();

		List<Long> beList = MerpPhoneUtil.getBeList(beListStr);
		tranType = ConvertLib.toString(tranType);
		MerpPhoneUtil.setLang(tranType);
		List<FormatSort> sorts = MerpPhoneUtil.handleFormatSort(sorting, retObj);
		if (!retObj.isEmpty()) {return Response.ok(retObj.toJSONString()).build();}
		int startRow = MerpPhoneUtil.handleStartRow(paging, retObj);
		int pageSize = MerpPhoneUtil.handlePageSize(paging, retObj);
		asAt = MerpPhoneUtil.getDate(asAt, DateLib.getMaxDate(), retObj);
		if (!retObj.isEmpty()) {return Response.ok(retObj.toJSONString()).build();}

		String searchName = "trdgpro";
		List<String> extraFieldList = MerpSearchKey.search_pro.getKeys();
		List<FormatCond> appendConds = ListLib.newList();
		// Only the price row of the basic unit is joined, so each product yields one row and its
		// unit columns describe the basic unit.
		appendConds.add(MacUtil.simpleCond("pro.id.price.basicUnit", "=", "1"));
		extraFieldList.add("pro.id.price.id");
		extraFieldList.add("pro.seriesId");
		extraFieldList.add("pro.seriesId.series.code");
		extraFieldList.add("pro.seriesId.series.desc");
		extraFieldList.add("pro.seriesId.series.i18nField");
		extraFieldList.add("pro.id.price.unitId.unit.code");
		extraFieldList.add("i18nField");
		Map<String, Object> extraParams = new HashMap<String, Object>();
		extraParams.put("startRow", startRow + 1);
		extraParams.put("endRow", startRow + pageSize);
		// Here the keyword goes to the lookup itself rather than being turned into an id list
		// first.
		String searchSql = MerpSearchUtil.getLookupSql(searchName, keyWord, "", extraFieldList, appendConds, sorts, beList, extraParams, false, false, null);
		SqlTable myTable = CawDs.getResult(searchSql);

		if (myTable == null) { retObj = MerpPhoneUtil.getJSONObjert(retObj, 2); } 
		else if (myTable.size() == 0) { retObj = MerpPhoneUtil.getJSONObjert(retObj, 1); } 
		else if (myTable.size() > 0) {

			retObj = MerpPhoneUtil.getJSONObjert(retObj, 0);
			// b_id is renamed to unitId before resetLookupTableField reshapes the table's field
			// names.
			myTable.replaceDataSetFieldName("b_id", "unitId");
			myTable = MerpPhoneUtil.resetLookupTableField(searchName, myTable);

			long uId = CawContext.getUser().getUid();
			MerpPhoneUtil.handleI18InfoField(tranType, myTable, "pro", "desc", "desc");
			MerpPhoneUtil.handleI18InfoField(tranType, myTable, "pro", "dDesc", "dDesc");
			MerpPhoneUtil.handleI18InfoField(tranType, myTable, "series", "desc", "seriesDesc", "seriesI18nField");
			MerpPhoneUtil.handleFieldRight(myTable, "pro", uId);
			myTable.addField(new SqlTableField("phyQty", Double.class));
			myTable.addField(new SqlTableField("mrpQty", Double.class));
			myTable.addField(new SqlTableField("qtyDeci", Integer.class));
			myTable.addField(new SqlTableField("urlLink", String.class));

			// proStr is a plain comma list without a leading comma, so products 4 and 8 give
			// "4,8"; proMap points each product id at its row.
			String proStr = "";
			Map<Long, Integer> proMap = new HashMap<Long, Integer>();
			for (int rec = 1 ; rec <= myTable.size() ; rec++) {
				long proId = myTable.getLong(rec, "id");
				if (!StringLib.isEmpty(proStr)) {proStr = proStr + ",";}
				proStr = proStr + proId;
				proMap.put(proId, rec);
			}

			// The decimal count sent for quantities is the largest over all business entities:
			// entities with 2 and 3 decimals give 3.
			int qtyDeci = 0;
			String beStr = "";
			for (long beId : beList) {
				if (!StringLib.isEmpty(beStr)) {beStr = beStr + ",";}
				beStr = beStr + beId;
				int curDeci = TradeUtil.getQtyDecimal(beId);
				if (curDeci > qtyDeci) {qtyDeci = curDeci;}
			}
			// Stock sums are written only for products on this page; products with no sum row keep
			// empty quantity and qtyDeci columns.
			SqlTable proSumTable = MerpPhoneUtil.getProSumTable(asAt, beStr, proStr);
			if (proSumTable != null && proSumTable.size() > 0) {
				for (int rec = 1 ; rec <= proSumTable.size() ; rec++) {
					long proId = proSumTable.getLong(rec, "proId");
					if (proMap.containsKey(proId)) {
						int i = proMap.get(proId);
						myTable.setValue(i, "phyQty", proSumTable.getValue(rec, "phyQty"));
						myTable.setValue(i, "mrpQty", proSumTable.getValue(rec, "mrpQty"));
						myTable.setValue(i, "qtyDeci", qtyDeci);
					}
				}
			}

			// Photo links are looked up once per distinct product id and copied back by id.
			SqlTable proPhoto = MacSqlTableLib.selectDistinctTable(myTable, "id");
			proPhoto = MerpPhoneUtil.getImgCodeLink(proPhoto, "id");
			if (proPhoto != null && proPhoto.size() > 0) {
				for (int rec = 1 ; rec <= proPhoto.size() ; rec++) {
					long proId = proPhoto.getLong(rec, "id");
					if (proMap.containsKey(proId)) {
						int i = proMap.get(proId);
						myTable.setValue(i, "urlLink", proPhoto.getValue(rec, "urlLink"));
					}
				}
			}

			MerpPhoneUtil.addFieldLookupDto(myTable, "be", "beId");
			retObj.put("data", MerpPhoneUtil.transaleSqlTableToArray(myTable));
		}

		return Response.ok(retObj.toJSONString()).build();
	}

	/**
	 * Detail view of one product: its row with translated fields and rights, summary quantities,
	 * photos, stock per location and a quantity breakdown per business entity. Replies with code 2
	 * when the query or the detail call returns nothing, 1 when the product is not found,
	 * otherwise 0 and an audit entry with the elapsed time.
	 */
	@Override
	public Response wsGetProInfo(String beListStr, String asAt, long proId, String tranType) {

		long startTime = System.currentTimeMillis();
		JSONObject retObj = new JSONObject();

		String searchName = "trdgpro";
		tranType = ConvertLib.toString(tranType);
		MerpPhoneUtil.setLang(tranType);
		asAt = MerpPhoneUtil.getDate(asAt, DateLib.getMaxDate(), retObj);
		if (!retObj.isEmpty()) {return Response.ok(retObj.toJSONString()).build();}

		List<String> extraFieldList = MerpSearchKey.search_pro.getKeys();
		extraFieldList.add("pro.id.price.id");
		extraFieldList.add("pro.seriesId");
		extraFieldList.add("pro.seriesId.series.code");
		extraFieldList.add("pro.seriesId.series.desc");
		extraFieldList.add("pro.seriesId.series.i18nField");
		extraFieldList.add("pro.id.price.unitId.unit.code");
		extraFieldList.add("i18nField");
		List<FormatCond> appendConds = ListLib.newList();
		// The product is filtered both by id and by the basic-unit price row, so at most one row
		// is expected.
		appendConds.add(MacUtil.simpleCond("id", "=", proId + ""));
		appendConds.add(MacUtil.simpleCond("pro.id.price.basicUnit", "=", "1"));

		// As for customer and vendor detail, a search that shows the business entity option uses
		// the product's own business entity instead of the client's list.
		boolean useBeOption = false;
		String accessModule = CawGlobal.getSearchInfo(searchName).getAccessModule();
		if (!StringLib.isEmpty(accessModule)) {
			Module module = CawGlobal.getModule(accessModule);
			if (module != null) {
				useBeOption = module.showBeOption();
			}
		}
		List<Long> beList = ListLib.newList();
		if (useBeOption)
		{
			long beId = MerpSearchUtil.getRefBeId("pro", proId);
			beList.add(beId);
		}
		else
		{
			beList = MerpPhoneUtil.getBeList(beListStr);
		}
		
		String searchSql = MerpSearchUtil.getLookupSql(searchName, extraFieldList, appendConds, beList, false, false);
		SqlTable myTable = CawDs.getResult(searchSql);

		if (myTable == null) { retObj = MerpPhoneUtil.getJSONObjert(retObj, 2); } 
		else if (myTable.size() == 0) { retObj = MerpPhoneUtil.getJSONObjert(retObj, 1); } 
		else if (myTable.size() > 0) {

			retObj = MerpPhoneUtil.getJSONObjert(retObj, 0);
			myTable.replaceDataSetFieldName("b_id", "unitId");
			myTable = MerpPhoneUtil.resetLookupTableField(searchName, myTable);

			long uId = CawContext.getUser().getUid();
			MerpPhoneUtil.handleI18InfoField(tranType, myTable, "pro", "desc", "desc");
			MerpPhoneUtil.handleI18InfoField(tranType, myTable, "pro", "dDesc", "dDesc");
			MerpPhoneUtil.handleI18InfoField(tranType, myTable, "series", "desc", "seriesDesc", "seriesI18nField");
			MerpPhoneUtil.handleFieldRight(myTable, "pro", uId);
			myTable.addField(new SqlTableField("phyQty", Double.class));
			myTable.addField(new SqlTableField("mrpQty", Double.class));
			myTable.addField(new SqlTableField("qtyDeci", Integer.class));

			int maxDeci = 0;
			String beStr = "";
			for (long beId : beList) {
				if (!StringLib.isEmpty(beStr)) {beStr = beStr + ",";}
				beStr = beStr + beId;
				int curDeci = TradeUtil.getQtyDecimal(beId);
				if (curDeci > maxDeci) {maxDeci = curDeci;}
			}
			// The detail call returns several sets read by position: 0 the quantity summary, 1
			// photos, 2 stock levels, 3 the per-business-entity breakdown.
			List<SqlTable> results = MerpPhoneUtil.getProDetailTable(asAt, beStr, proId);

			if (results == null || results.size() == 0 || results.get(0) == null) { retObj = MerpPhoneUtil.getJSONObjert(retObj, 2); } 
			else {

				SqlTable queryTable = results.get(0);
				SqlTable photoTable = results.get(1);
				SqlTable stockTable = results.get(2);
				SqlTable queryTable2 = results.get(3);

				// Summary quantities are copied only when the summary has exactly one row.
				if (queryTable != null && queryTable.size() == 1) {
					myTable.setValue(1, "phyQty", queryTable.getValue(1, "phyQty"));
					myTable.setValue(1, "mrpQty", queryTable.getValue(1, "mrpQty"));
					myTable.setValue(1, "qtyDeci", maxDeci);
				}

				// Stock rows all get the largest decimal count, while breakdown rows get the
				// decimal count of their own business entity.
				if (stockTable != null && stockTable.size() > 0) {
					stockTable.addField(new SqlTableField("qtyDeci", Integer.class));
					for (int rec : stockTable) {
						stockTable.setValue(rec, "qtyDeci", maxDeci);
					}
				}
				if (queryTable2 != null && queryTable2.size() > 0) {
					queryTable2.addField(new SqlTableField("qtyDeci", Integer.class));
					for (int rec : queryTable2) {
						queryTable2.setValue(rec, "qtyDeci", TradeUtil.getQtyDecimal(queryTable2.getLong(rec, "beId")));
					}
				}

				MerpPhoneUtil.handlePhoto(photoTable);

				MerpPhoneUtil.addFieldLookupDto(myTable, "be", "beId");
				MerpPhoneUtil.addFieldLookupDto(stockTable, "loc", "loc");
				MerpPhoneUtil.addFieldLookupDto(queryTable2, "be", "beId");

				// Photos, stock levels and the breakdown are nested inside the product object as
				// proPhoto, stockLvl and qtyDetail.
				JSONObject myObj = MerpPhoneUtil.transaleSqlTableToObject(myTable);
				JSONArray proPhoto = MerpPhoneUtil.transaleSqlTableToArray(photoTable);
				JSONArray stockLvl = MerpPhoneUtil.transaleSqlTableToArray(stockTable);
				JSONArray query2 = MerpPhoneUtil.transaleSqlTableToArray(queryTable2);

				myObj.put("proPhoto", proPhoto);
				myObj.put("stockLvl", stockLvl);
				myObj.put("qtyDetail", query2);

				retObj.put("data", myObj);

				long exeTime = System.currentTimeMillis() - startTime;
				MerpPhoneUtil.addAuditTrail("pro", "pro", "core.load", "loadSuccess", myTable.getLong(1, "beId"), myTable.getString(1, "code"), exeTime);
			}
		}

		return Response.ok(retObj.toJSONString()).build();
	}

	/**
	 * Looks up products by barcode keyword for one business entity and returns each match with
	 * on-hand quantity at a location and date, and, for stock-take types, the default
	 * descriptions. Replies with code 2 when the procedure returns nothing.
	 */
	@Override
	public Response wsGetProBarcode(long beId, String keyWord, long locId, String tDate, String jsonParamStr) {

		JSONObject retObj = new JSONObject();

		List<Long> beIdSet = MerpPhoneUtil.getBeList(beId);
		// The lookup result is embedded as a quoted string argument of the barcode procedure,
		// which also gets 1 or 0 for whether the business entity uses lot numbers.
		String proIds = MerpSearchUtil.getLookupSql("pro", keyWord, MerpSearchKey.search_pro.getKeys(), beIdSet, false, true);

		String sql = "CALL phone_pro_barcode(" + beId + ",'" + proIds + "'," + ((TradeUtil.getUseLotno(beId)) ? 1 : 0) + ")";
		List<SqlTable> results = CawDs.getSqlResults(sql);

		if (results == null || results.size() == 0 || results.get(0) == null) { retObj = MerpPhoneUtil.getJSONObjert(retObj, 2); } 
		else {
			SqlTable queryTable = results.get(0);

			long uId = CawContext.getUser().getUid();
			MerpPhoneUtil.handleFieldRight(queryTable, "pro", uId);
			MerpPhoneUtil.handleFieldRight(queryTable, "probarcodet", uId);
			if (!retObj.isEmpty()) {return Response.ok(retObj.toJSONString()).build();}

			// One stock request per distinct product and lot pair, each tagged with the requested
			// location, is serialised to XML with keys renamed to proId, lotNoId and locId.
			SqlTable proTable = MacSqlTableLib.selectDistinctTable(queryTable, "id", "lotNoId");
			proTable.addField(new SqlTableField("locId", Long.class));
			for (int i = 1; i <= proTable.size(); i++) {
				proTable.setValue(i, "locId", ConvertLib.toLong(locId));
			}
			String proList = MacXMLUtil.buildXmlString(proTable, new String[]{"id", "lotNoId", "locId"}, new String[]{"proId", "lotNoId", "locId"});
			// The stock date defaults to today; a bad date writes an error and ends the call.
			tDate = MerpPhoneUtil.getDate(tDate, DateLib.getCurDate(), retObj);
			if (!retObj.isEmpty()) {return Response.ok(retObj.toJSONString()).build();}
			SqlTable stockTable = null;
			StockLocal search = TradeCheckUtil.getStockEJB();
			if (search != null && proList != null) {
				stockTable = search.getSt_stock(beId, uId, tDate, proList, "");
			}

			SqlTable priceInfo = new SqlTable();
			// Prices and descriptions are looked up only when extra JSON parameters are given and
			// the transaction type is st or stlot; otherwise priceInfo stays an empty table and
			// every row gets empty descriptions.
			if(!StringLib.isEmpty(jsonParamStr)) {
				JSONObject jsonParam = JSON.parseObject(jsonParamStr);
				String tranType = ConvertLib.toString(jsonParam.getString("tranType"));
				MerpPhoneUtil.setLang(tranType);
				long virDeptId = ConvertLib.toLong(jsonParam.getLong("virDeptId"));

				if (MacUtil.isIn(tranType, new String[] { "st", "stlot" })) {
					String upOrigin = "";
					String descOrigin = "";
					// Price and description origins come from the first moduleorigin row for this
					// transaction type that has a non-empty value for each; when none has one they
					// default to "PRO".
					Map<String, SqlTable> setting = TradeUtil.getTradingSetting(beId);
					if (setting != null) {
						if (setting.containsKey("moduleorigin")) {
							SqlTable moduleOrigin = setting.get("moduleorigin");
							for (int moduleRow = 1; moduleRow <= moduleOrigin.size(); moduleRow++) {
								if (moduleOrigin.getString(moduleRow, "module").equals(tranType)) {
									if (StringLib.isEmpty(upOrigin)) {
										upOrigin = moduleOrigin.getString(moduleRow, "defaultPrice");
									}
									if (StringLib.isEmpty(descOrigin)) {
										descOrigin = moduleOrigin.getString(moduleRow, "defaultDesc");
									}
								}
							}
						}
					}

					if (StringLib.isEmpty(upOrigin)) {upOrigin = "PRO";}
					if (StringLib.isEmpty(descOrigin)) {descOrigin = "PRO";}

					// One ProInfo per barcode row, using the barcode's quantity and unit so the
					// price matches what was scanned.
					List<ProInfo> proInfoList = ListLib.newList();
					for (int i = 1; i <= queryTable.size(); i++) {
						ProInfo proInfo = new ProInfo();
						proInfo.setProId(queryTable.getLong(i, "id"));
						proInfo.setQty(queryTable.getDouble(i, "barCodeQty"));
						proInfo.setUnitId(queryTable.getLong(i, "barCodeUnitId"));
						proInfoList.add(proInfo);
					}

					// Customer id 0 is passed because a stock-take has no client.
					priceInfo = MerpSearchUtil.getProPrice(0L, virDeptId, DateLib.getCurDate(), tranType, beId, upOrigin, descOrigin, proInfoList, retObj);
					if (!retObj.isEmpty()) {return Response.ok(retObj.toJSONString()).build();}
					Module module = CawGlobal.getModule(tranType);
					String footerTable = "";
					if (module != null) {
						if (module.getParam().containsKey("mainFooter")) {
							footerTable = module.getParam().get("mainFooter");
						}
					}
					// bDesc is translated from the module's footer table and then from the product
					// description; dDesc only from the footer table.
					MerpPhoneUtil.handleI18InfoField(tranType, priceInfo, footerTable, "bDesc", "bDesc");
					MerpPhoneUtil.handleI18InfoField(tranType, priceInfo, "pro", "desc", "bDesc");
					MerpPhoneUtil.handleI18InfoField(tranType, priceInfo, footerTable, "dDesc", "dDesc");
				}
			}

			retObj = MerpPhoneUtil.getJSONObjert(retObj, queryTable.size() == 0 ? 1 : 0);
			JSONArray queryArray = new JSONArray();

			List<String> fieldsName = queryTable.getFieldsName();
			for (int i = 1 ; i <= queryTable.size() ; i++) {
				JSONObject query = new JSONObject();
				for (String fieldName : fieldsName) {
					// Internal columns and useLotno are held back from each row object; useLotno
					// is still read below.
					if (MacUtil.isIn(fieldName, "i18nField", "bei18nField", "totalPages", "useLotno")) { continue; }
					query.put(fieldName, queryTable.getValue(i, fieldName));
				}

				boolean useLotno = queryTable.getBoolean(i, "useLotno");
				// For lot-tracked products stock is matched on product and lot, otherwise on
				// product only; a product with no stock row reports qtyPhy 0.
				int index = MacSqlTableLib.seek(stockTable, (useLotno ? new String[]{"proId", "lotNoId"} : new String[]{"proId"}), queryTable, (useLotno ? new String[]{"id", "lotNoId"} : new String[]{"id"}), i);
				if (index > 0) {
					query.put("qtyPhy", stockTable.getValue(index, "qty"));
				} else {
					query.put("qtyPhy", 0);
				}

				index = MacSqlTableLib.seek(priceInfo, new String[]{"proId"}, queryTable, new String[]{"id"}, i);
				if (index > 0) {
					query.put("bDesc", priceInfo.getValueStr(index, "bDesc"));
					query.put("dDesc", priceInfo.getValueStr(index, "dDesc"));
				} else {
					query.put("bDesc", "");
					query.put("dDesc", "");
				}

				queryArray.add(query);
			}

			// The procedure repeats the page count on every row, so row 1 is read for it.
			retObj.put("totalPages", queryTable.getValueNum(1, "totalPages"));
			retObj.put("data", queryArray);
		}

		return Response.ok(retObj.toJSONString()).build();
	}

	/**
	 * Generic paged search used by the client's pickers. Some search names are mapped to the
	 * server's names and extra conditions are built per search from the JSON parameters; the
	 * search bean then runs with access, visibility, expiry, lock and, unless nonapproved is set,
	 * approval checks. Replies with code 1 on no rows, 0 with data and descriptions, and 2 when
	 * the bean, the result or the table is missing.
	 */
	@Override
	public Response wsGetSearch(long beId, String stSearch, String keyWord, String paging, String tranType, long refId, String jsonParamStr, long formatId, boolean nonapproved) {
		String defLang = MerpPhoneUtil.setLang(tranType);
		nonapproved = ConvertLib.toBoolean(nonapproved);

		JSONObject jsonParam = null;
		if (!StringLib.isEmpty(jsonParamStr))
		{
			jsonParam = JSON.parseObject(jsonParamStr);
		}
		if (jsonParam == null)
		{
			jsonParam = new JSONObject();
		}

		if (MacUtil.isIn(tranType, new String[] { "st", "stlot" })) {
			tranType = "stlot";
		}
		String menuCode = tranType;
		
		// Aliases from the client: nGroupAcc_footer becomes nGroupAcc, loc_footer becomes
		// approvedLoc and bsFlowType becomes approvedBsFLowType, the form the later branches test
		// for.
		if (!MacUtil.isIn(stSearch, new String[]{"salesMan", "venContact"}))
		{
			if (stSearch.equals("nGroupAcc_footer"))
			{
				stSearch = "nGroupAcc";
			}
			else if (stSearch.equals("loc_footer"))
			{
				stSearch = "approvedLoc";
			}
			else if (stSearch.equals("oldqu"))
			{

			}
			else if (stSearch.equals("bsFlowType"))
			{
				stSearch = "approvedBsFLowType";
			}
			else if (stSearch.equals("approvedDoctype"))
			{
				if (jsonParam.containsKey("menuCode"))
				{
					menuCode = jsonParam.getString("menuCode");
				}
			}
		}
		List<FormatCond> appendConds = ListLib.newList();
		// Contact searches are restricted to one customer or vendor through hId.
		if (MacUtil.isIn(stSearch, new String[]{"salesMan", "venContact"})) 
		{
			refId = ConvertLib.toLong(refId);
			appendConds.add(MacUtil.simpleCond("hId", "=", refId + ""));
		}
		else if (stSearch.equals("nGroupAcc")) {
			appendConds.add(MacUtil.simpleCond("coaSetId", "=", MacUtil.getCoaSetId(beId) + ""));
			appendConds.add(MacUtil.simpleCond("status", "=", "Y"));
			tranType = ConvertLib.toString(tranType);
			if (TradeUtil.isSalesEditor(tranType, beId)) 
			{
				appendConds.add(MacUtil.simpleCond("isCorrAccAR", "=", "1"));
			}
			if (TradeUtil.isPurchaseEditor(tranType, beId)) 
			{
				appendConds.add(MacUtil.simpleCond("isCorrAccAP", "=", "1"));
			}
		}
		else if (stSearch.equals("oldqu"))
		{
			// Quotation searches filter on customer, currency and virtual department only when the
			// parameter is present and not 0, so a 0 means no filter.
			String [] fieldList = new String [] {"cusId", "curId", "virDeptId"};
			for (String fieldName : fieldList)
			{
				if (jsonParam.containsKey(fieldName))
				{
					long fieldId = ConvertLib.toLong(jsonParam.get(fieldName));
					if (fieldId != 0) 
					{
						appendConds.add(MacUtil.simpleCond(fieldName, "=", fieldId + ""));
					}
				}
			}
			// Only quotations dated on or before the given date, or today when none is given, are
			// offered.
			Date tDate = DateLib.getCurDate();
			if (jsonParam.containsKey("tDate"))
			{
				tDate = DateFormatLib.createDate(jsonParam.getString("tDate"));
			}
			appendConds.add(MacUtil.simpleCond("tDate", "<=", DateLib.dateToString(tDate)));
			BsFlowItem item = BsFlowUtil.getBsFlowItem("oldso", "oldqu");
			// When the quotation-to-sales-order flow checks flow types, a flow condition is added;
			// flowTypeId defaults to 0 when not given.
			if (item != null && item.isCheckFlowType())
			{
				long flowTypeId = 0;
				if (jsonParam.containsKey("flowTypeId"))
				{
					flowTypeId = ConvertLib.toLong(jsonParam.get("flowTypeId"));
				}
				appendConds.add(BsFlowUtil.applyBsFlowCond("mainqu", "oldqu", "oldso", flowTypeId));
			}
		}
		else if (stSearch.equals("approvedBsFLowType"))
		{
			// The flow type search needs a one-row header to evaluate its rules, so one is built
			// from the JSON parameters; absent ids are left unset and tDate falls back to today.
			String [] fieldList = new String [] {"cusId", "venId", "doctypeId", "staffId", "cnDeptId", "virDeptId"};
			SqlTable mainTable = new SqlTable();
			mainTable.addField(new SqlTableField("tDate", Date.class));
			for (String fieldName : fieldList)
			{
				mainTable.addField(new SqlTableField(fieldName, Long.class));
			}
			int rec = mainTable.addRow();
			if (jsonParam.containsKey("tDate"))
			{
				mainTable.setValue(rec, "tDate", DateFormatLib.createDate(jsonParam.getString("tDate")));
			}
			else
			{
				mainTable.setValue(rec, "tDate", DateLib.getCurDate());
			}
			for (String fieldName : fieldList)
			{
				if (jsonParam.containsKey(fieldName))
				{
					mainTable.setValue(rec, fieldName, ConvertLib.toLong(jsonParam.get(fieldName)));
				}
			}
			appendConds.add(MacUtil.simpleCond(BsFlowUtil.applyBsFlowCond(mainTable, tranType, beId, true)));
		}

		JSONObject retObj = new JSONObject();

		int startRow = MerpPhoneUtil.handleStartRow(paging, retObj);
		int pageSize = MerpPhoneUtil.handlePageSize(paging, retObj);
		if (!retObj.isEmpty()) {return Response.ok(retObj.toJSONString()).build();}
		// Counting is off, so the result has no total; rows are taken as a 1-based range from
		// startRow plus 1 to startRow plus pageSize.
		StParameter param = new StParameter();
		param.setStSearch(stSearch);
		param.setNeedCount(false);
		param.setCheckAccess(true);
		param.setNeedShow(true);
		param.setCheckExpired(true);
		param.setCheckLocked(true);
		param.setCheckApv(!nonapproved);
		param.setBeId(beId);
		param.setStartRow(startRow + 1);
		param.setEndRow(startRow + pageSize);
		param.setQuickSearchStr(keyWord);
		// The format, taken from formatId when given, decides the columns; it is also described
		// back to the client as formatFieldDesc.
		Format format = MerpSearchUtil.genFormat(beId, stSearch, formatId);
		param.setFormat(format);
		param.setAppendConds(appendConds);
		SearchLocal search = MacEJBLib.getSearchEJB();
		if(search!=null) {
			SearchResult result = search.searchData(param);
			if (result != null) {
				SqlTable myTable = result.getResultTable();
				if(myTable==null) {
					retObj = MerpPhoneUtil.getJSONObjert(retObj, 2);
				}
				else if(myTable.size()==0) {
					retObj = MerpPhoneUtil.getJSONObjert(retObj, 1);
				}
				else if(myTable.size()>0) {
					retObj = MerpPhoneUtil.getJSONObjert(retObj, 0);
					retObj.put("data", SqlTableLib.genDataJson(myTable, true));
					retObj.put("fieldDesc", MerpPhoneUtil.getFieldDesc(defLang, myTable, stSearch));
					retObj.put("formatFieldDesc", MerpPhoneUtil.getFormatFieldDesc(defLang, format));
				}
			}
		}
		// Any path that wrote nothing, such as a missing search bean or a null result, ends as
		// code 2.
		if(retObj.isEmpty()) {
			retObj = MerpPhoneUtil.getJSONObjert(retObj, 2);
		}
		return Response.ok(retObj.toJSONString()).build();
	}

    /**
     * Deprecated search built on lookup SQL instead of the search bean. Customer and vendor
     * searches go to the list builder with currency columns; other searches pick a key set, build
     * conditions like wsGetSearch, always sort by code ascending and post-process some results.
     */
    @Deprecated
    public Response wsGetSearch2(long beId, String stSearch, String keyWord, String paging, String tranType, long refId, String jsonParamStr, long formatId) {
        String defLang = MerpPhoneUtil.setLang(tranType);

        JSONObject jsonParam = null;
        if (!StringLib.isEmpty(jsonParamStr))
        {
            jsonParam = JSON.parseObject(jsonParamStr);
        }
        if (jsonParam == null)
        {
            jsonParam = new JSONObject();
        }

        if (MacUtil.isIn(tranType, new String[] { "st", "stlot" })) {
            tranType = "stlot";
        }
        // A fixed sort string is parsed by the same helper as client sorting, so every search here
        // is sorted by code ascending.
        String sorting = "sortby=code&order=asc";
        List<Long> beList = MerpPhoneUtil.getBeList(beId);

        if (MacUtil.isIn(stSearch, new String[]{"approvedCus", "approvedVen"})) {
            return wsGetCusOrVenList(stSearch, stSearch.equals("approvedCus"), true, beList, keyWord, paging, sorting, tranType);
        }

        JSONObject retObj = new JSONObject();

        String menuCode = tranType;
        // Contact searches read the contact keys and quotation searches the quotation keys; other
        // searches use the general keys.
        List<String> searchKey = MerpSearchKey.search.getKeys();
        if (MacUtil.isIn(stSearch, new String[]{"salesMan", "venContact"})) {
            searchKey = MerpSearchKey.search_man.getKeys();
        }
        else if (stSearch.equals("nGroupAcc_footer"))
        {
            stSearch = "nGroupAcc";
            searchKey = MerpSearchKey.search.getKeys();
        }
        else if (stSearch.equals("loc_footer"))
        {
            stSearch = "approvedLoc";
            searchKey = MerpSearchKey.search.getKeys();
        }
        else if (stSearch.equals("oldqu"))
        {
            searchKey = MerpSearchKey.search_qu.getKeys();
        }
        else if (stSearch.equals("bsFlowType"))
        {
            stSearch = "approvedBsFLowType";
            searchKey = MerpSearchKey.search.getKeys();
        }
        else if (stSearch.equals("approvedDoctype"))
        {
            searchKey = MerpSearchKey.search.getKeys();
            if (jsonParam.containsKey("menuCode"))
            {
                menuCode = jsonParam.getString("menuCode");
            }
        }
        
        List<FormatCond> appendConds = ListLib.newList();
        if (MacUtil.isIn(stSearch, new String[]{"salesMan", "venContact"})) {
            refId = ConvertLib.toLong(refId);
            appendConds.add(MacUtil.simpleCond("hId", "=", refId + ""));
        } else if (stSearch.equals("nGroupAcc")) {
            appendConds.add(MacUtil.simpleCond("coaSetId", "=", MacUtil.getCoaSetId(beId) + ""));
            appendConds.add(MacUtil.simpleCond("status", "=", "Y"));
            // Expiry and lock are filtered here as plain conditions because this path does not use
            // the search bean's checks.
            appendConds.add(MacUtil.simpleCond("expired", "=", "0"));
            appendConds.add(MacUtil.simpleCond("locked", "=", "0"));
            tranType = ConvertLib.toString(tranType);
            if (TradeUtil.isSalesEditor(tranType, beId))
            {
                appendConds.add(MacUtil.simpleCond("isCorrAccAR", "=", "1"));
            }
            if (TradeUtil.isPurchaseEditor(tranType, beId))
            {
                appendConds.add(MacUtil.simpleCond("isCorrAccAP", "=", "1"));
            }
            // direction is fetched so account rows can be labelled charge or discount below.
            searchKey.add("direction");
        }
        else if (stSearch.equals("oldqu"))
        {
            String [] fieldList = new String [] {"cusId", "curId", "virDeptId"};
            for (String fieldName : fieldList)
            {
                if (jsonParam.containsKey(fieldName))
                {
                    long fieldId = ConvertLib.toLong(jsonParam.get(fieldName));
                    if (fieldId != 0)
                    {
                        appendConds.add(MacUtil.simpleCond(fieldName, "=", fieldId + ""));
                    }
                }
            }
            Date tDate = DateLib.getCurDate();
            if (jsonParam.containsKey("tDate"))
            {
                tDate = DateFormatLib.createDate(jsonParam.getString("tDate"));
            }
            appendConds.add(MacUtil.simpleCond("tDate", "<=", DateLib.dateToString(tDate)));
            BsFlowItem item = BsFlowUtil.getBsFlowItem("oldso", "oldqu");
            if (item != null && item.isCheckFlowType())
            {
                long flowTypeId = 0;
                if (jsonParam.containsKey("flowTypeId"))
                {
                    flowTypeId = ConvertLib.toLong(jsonParam.get("flowTypeId"));
                }
                appendConds.add(BsFlowUtil.applyBsFlowCond("mainqu", "oldqu", "oldso", flowTypeId));
            }
        }
        else if (stSearch.equals("approvedBsFLowType"))
        {
            String [] fieldList = new String [] {"cusId", "venId", "doctypeId", "staffId", "cnDeptId", "virDeptId"};
            SqlTable mainTable = new SqlTable();
            mainTable.addField(new SqlTableField("tDate", Date.class));
            for (String fieldName : fieldList)
            {
                mainTable.addField(new SqlTableField(fieldName, Long.class));
            }
            int rec = mainTable.addRow();
            if (jsonParam.containsKey("tDate"))
            {
                mainTable.setValue(rec, "tDate", DateFormatLib.createDate(jsonParam.getString("tDate")));
            }
            else
            {
                mainTable.setValue(rec, "tDate", DateLib.getCurDate());
            }
            for (String fieldName : fieldList)
            {
                if (jsonParam.containsKey(fieldName))
                {
                    mainTable.setValue(rec, fieldName, ConvertLib.toLong(jsonParam.get(fieldName)));
                }
            }
            appendConds.add(MacUtil.simpleCond(BsFlowUtil.applyBsFlowCond(mainTable, tranType, beId, true)));
        }

        // Paging is parsed before sorting here, and each is checked for an error before moving on.
        int startRow = MerpPhoneUtil.handleStartRow(paging, retObj);
        int pageSize = MerpPhoneUtil.handlePageSize(paging, retObj);
        if (!retObj.isEmpty()) {return Response.ok(retObj.toJSONString()).build();}
        List<FormatSort> sorts = MerpPhoneUtil.handleFormatSort(sorting, retObj);
        if (!retObj.isEmpty()) {return Response.ok(retObj.toJSONString()).build();}

        Format format = MerpSearchUtil.genFormat(beId, stSearch, formatId);
        Map<String, Object> extraParams = new HashMap<String, Object>();
        extraParams.put("startRow", startRow + 1);
        extraParams.put("endRow", startRow + pageSize);
        String searchSql = MerpSearchUtil.getLookupSql(stSearch, keyWord, menuCode, searchKey, appendConds, sorts, beList, extraParams, false, false, format);
        SqlTable myTable = CawDs.getResult(searchSql);

        if (myTable == null) { retObj = MerpPhoneUtil.getJSONObjert(retObj, 2); }
        else if (myTable.size() == 0) { retObj = MerpPhoneUtil.getJSONObjert(retObj, 1); }
        else if (myTable.size() > 0) {

            retObj = MerpPhoneUtil.getJSONObjert(retObj, 0);
            long uId = CawContext.getUser().getUid();

            myTable = MerpPhoneUtil.resetLookupTableField(stSearch, myTable);

            // Contact results get rights from the customer or vendor contact table and a combined
            // phone number.
            if (MacUtil.isIn(stSearch, new String[]{"salesMan", "venContact"})) {
                MerpPhoneUtil.handleFieldRight(myTable, (stSearch.equals("salesMan") ? "cust" : "vent"), uId);
                for (int i = 1; i <= myTable.size(); i++) {
                    myTable.setValue(i, "tel", MerpPhoneUtil.concatTel(myTable.getValueStr(i, "telCountry"), myTable.getValueStr(i, "telArea"), myTable.getValueStr(i, "tel")));
                }
                myTable.deleteField("telCountry");
                myTable.deleteField("telArea");
            }
            else
            {
                // Other results get rights from the main table of the search's access module, when
                // it has one.
                String accessModule = CawGlobal.getSearchInfo(stSearch).getAccessModule();
                if (!StringLib.isEmpty(accessModule)) {
                    Module module = CawGlobal.getModule(accessModule);
                    if (module != null) {
                        MerpPhoneUtil.handleFieldRight(myTable, module.getMainTable(), uId);
                    }
                }
                // Quotation rows drop some columns and carry their date as the string column
                // quDate instead of tDate.
                if (stSearch.equals("oldqu"))
                {
                    myTable.deleteField("flowtypeCode");
                    myTable.deleteField("flowtypeDesc");
                    myTable.deleteField("curSym");
                    myTable.deleteField("desc");
                    myTable.addField(new SqlTableField("quDate", String.class));
                    for (int i = 1; i <= myTable.size(); i++) {
                        myTable.setValue(i, "quDate", DateLib.dateToString((Date)myTable.getValue(i, "tDate")));
                    }
                    myTable.deleteField("tDate");
                }
                else if (stSearch.equals("nGroupAcc") && MacUtil.isIn(tranType, new String[] {"oldqu", "oldso", "po"}))
                {
                    myTable.addField(new SqlTableField("c_d", String.class));
                    for (int i = 1; i <= myTable.size(); i++) {
                        myTable.setValue(i, "c_d", (myTable.getValueStr(i, "direction").equals("credit") ? "charge" : "discount"));
                    }
                    myTable.deleteField("direction");
                }
            }

            JSONArray queryArray = MerpPhoneUtil.transaleSqlTableToArray(myTable);
            retObj.put("data", queryArray);
            retObj.put("fieldDesc", MerpPhoneUtil.getFieldDesc(defLang, myTable, stSearch));
            retObj.put("formatFieldDesc", MerpPhoneUtil.getFormatFieldDesc(defLang, format));
        }

        return Response.ok(retObj.toJSONString()).build();
    }

	/**
	 * Sales history across sales orders, delivery notes and sales invoices for the chosen
	 * customers, products and date range, with photos and linked users per line. Replies with code
	 * 2 when the procedure or the user table fails, 1 when there are no rows, otherwise 0 with
	 * totalPages.
	 */
	@Override
	public Response wsGetSalesHistory(String beListStr, String tranType, String sDate, String eDate, String cusList, String cusFilter, String proFilter, String paging, String sorting) {

		MerpPhoneUtil.setLang(tranType);
		JSONObject retObj = new JSONObject();

		List<Long> beIdSet = MerpPhoneUtil.getBeList(beListStr);
		String refIds = "";
		// An explicit customer id list wins over the customer filter, which is otherwise resolved
		// to ids.
		if (!StringLib.isEmpty(cusList)) { refIds = MerpPhoneUtil.getIdsStr(cusList); }
		else { refIds = MerpSearchUtil.getRefIds(true, cusFilter, beIdSet); }
		// Each document type gets its own id set from its closed-document search, built from the
		// product filter and the customer ids; the three sets go into the procedure as quoted
		// strings.
		String soIds = MerpSearchUtil.getLookupSql("soClosedFilter", ListLib.newList(), MerpSearchUtil.handleFormatCond("so", proFilter, refIds), beIdSet, false, true);
		String dnIds = MerpSearchUtil.getLookupSql("dnClosedFilter", ListLib.newList(), MerpSearchUtil.handleFormatCond("dn", proFilter, refIds), beIdSet, false, true);
		String siIds = MerpSearchUtil.getLookupSql("siClosedFilter", ListLib.newList(), MerpSearchUtil.handleFormatCond("si", proFilter, refIds), beIdSet, false, true);
		String orderLimit = MerpPhoneUtil.handlePageAndSort(paging, sorting, retObj);

		// Missing dates widen to the empty time and the maximum date, so no dates means the whole
		// history.
		sDate = MerpPhoneUtil.getDate(sDate, DateLib.getEmptyTime(), retObj);
		eDate = MerpPhoneUtil.getDate(eDate, DateLib.getMaxDate(), retObj);

		if (!retObj.isEmpty()) {return Response.ok(retObj.toJSONString()).build();}

		String sql = "CALL phone_history_sales('" + escapeSqlLiteral(tranType) + "', '" + sDate + "', '" + eDate + "', '" + soIds + "', '" + dnIds + "', '" + siIds + "', '" + orderLimit + "')";
		List<SqlTable> results = CawDs.getSqlResults(sql);

		if (results == null || results.size() == 0 || results.get(0) == null) { retObj = MerpPhoneUtil.getJSONObjert(retObj, 2); }
		else {
			// The procedure returns the lines first and their photos second.
			SqlTable queryTable = results.get(0);
			SqlTable photoTable = results.get(1);

			long uId = CawContext.getUser().getUid();
			// tables and modules pair up by index, such as sot with oldso and art with siso; each
			// row's orderType picks which pair applies to it.
			String[] tables = new String[] {"mainso", "sot", "maindn", "dnt", "maintar", "art"};
			String[] modules = new String[] {"oldso", "oldso", "dn", "dn", "siso", "siso"};

			MerpPhoneUtil.handleI18InfoField(queryTable, new String[] {"sot", "dnt", "art"}, new String[] {"oldso", "dn", "siso"}, "orderType", "bDesc", "bDesc");
			MerpPhoneUtil.handleI18InfoField(queryTable, "dept", "desc", "beDesc", "bei18nField", false, "orderType");
			MerpPhoneUtil.handleI18InfoField(queryTable, "cus", "desc", "cusDesc", "cusi18nField", false, "orderType");
			MerpPhoneUtil.handleI18InfoField(queryTable, "staff", "desc", "staffDesc", "staffi18nField", false, "orderType");
			MerpPhoneUtil.handleFieldRight(queryTable, tables, modules, "orderType", uId);
			// Sales order rows whose orderType is eshop take their rights from the eshop module.
			MerpPhoneUtil.handleFieldRight(queryTable, new String[] {"mainso", "sot"}, new String[] {"eshop", "eshop"}, "orderType", uId);
			MerpPhoneUtil.handleFieldRight(photoTable, "prophoto", uId);

			MerpPhoneUtil.handlePhoto(photoTable);

			SqlTable userTable = MerpSearchUtil.getUserTable(queryTable);
			if (userTable == null) { retObj = MerpPhoneUtil.getJSONObjert(retObj, 2); }

			if (!retObj.isEmpty()) {return Response.ok(retObj.toJSONString()).build();}

			retObj = MerpPhoneUtil.getJSONObjert(retObj, queryTable.size() == 0 ? 1 : 0);
			JSONArray queryArray = new JSONArray();

			List<String> fieldsName = queryTable.getFieldsName();
			for (int i = 1 ; i <= queryTable.size() ; i++) {
				JSONObject query = new JSONObject();
				for (String fieldName : fieldsName) {
					// Internal columns are held back, tDate is sent as a date string, and
					// orderTypeMess carries the module's message, the web order message for eshop,
					// or the raw type.
					if (!MacUtil.isIn(fieldName, "i18nField", "bei18nField", "cusi18nField", "staffi18nField", "footerKey", "tDate", "totalPages")) {
						query.put(fieldName, queryTable.getValue(i, fieldName));
					}
					if (fieldName.equals("tDate")) {
						query.put(fieldName, MerpPhoneUtil.getDateStr(queryTable.getValue(i, fieldName)));
					}
					if (fieldName.equals("orderType")) {
						String orderType = queryTable.getValueStr(i, fieldName);
						if (CawGlobal.getModule(orderType) != null) {
							query.put("orderTypeMess", CawGlobal.getMess(CawGlobal.getModule(orderType).getMess()));
						}
						else if (orderType.equals("eshop")) {
							query.put("orderTypeMess", CawGlobal.getMess("ce01_core.webOrder"));
						}
						else {
							query.put("orderTypeMess", orderType);
						}
					}
				}
				long orderId  = queryTable.getLong(i, "orderId");
				String orderType  = queryTable.getValueStr(i, "orderType");
				String footerKey  = queryTable.getValueStr(i, "footerKey");

				// A photo belongs to a line when order id, order type and footer key all match.
				JSONArray photoArray = new JSONArray();
				for (int j = 1 ; j <= photoTable.size() ; j++) {
					if (orderId == photoTable.getLong(j, "orderId") &&
							orderType.equals(photoTable.getValueStr(j, "orderType")) &&
							footerKey.equals(photoTable.getValueStr(j, "footerKey"))) {
							JSONObject photo = new JSONObject();
							photo.put("urlLink", photoTable.getValue(j, "urlLink"));
							photoArray.add(photo);
					}
				}
				query.put("proPhoto", photoArray);

				long staffId = queryTable.getLong(i, "staffId");
				// Users are matched to the line's staff through hId, and each matching user's
				// description is translated before it is copied.
				JSONArray userArray = new JSONArray();
				for (int j = 1 ; j <= userTable.size() ; j++) {
					if (staffId == userTable.getLong(j, "hId")) {
						MerpPhoneUtil.handleI18InfoField(orderType, userTable, j, "user", "desc", "desc", MessLib.i18nField, false);
						JSONObject user = new JSONObject();
						user.put("userId", userTable.getValue(j, "id"));
						user.put("userCode", userTable.getValue(j, "code"));
						user.put("userDesc", userTable.getValue(j, "desc"));
						userArray.add(user);
					}
				}
				query.put("user", userArray);

				queryArray.add(query);
			}

			retObj.put("totalPages", queryTable.getValueNum(1, "totalPages"));
			retObj.put("data", queryArray);
		}

		return Response.ok(retObj.toJSONString()).build();
	}

	/**
	 * Purchase history over purchase orders, arrival notes and purchase invoices; it follows the
	 * sales history flow with vendor data and without an eshop case.
	 */
	@Override
	public Response wsGetPurHistory(String beListStr, String tranType, String sDate, String eDate, String venList, String venFilter, String proFilter, String paging, String sorting) {

		MerpPhoneUtil.setLang(tranType);
		JSONObject retObj = new JSONObject();

		List<Long> beIdSet = MerpPhoneUtil.getBeList(beListStr);
		String refIds = "";
		// An explicit vendor id list wins over the vendor filter.
		if (!StringLib.isEmpty(venList)) { refIds = MerpPhoneUtil.getIdsStr(venList); }
		else { refIds = MerpSearchUtil.getRefIds(false, venFilter, beIdSet); }
		String poIds = MerpSearchUtil.getLookupSql("poClosedFilter", ListLib.newList(), MerpSearchUtil.handleFormatCond("po", proFilter, refIds), beIdSet, false, true);
		String anIds = MerpSearchUtil.getLookupSql("anClosedFilter", ListLib.newList(), MerpSearchUtil.handleFormatCond("an", proFilter, refIds), beIdSet, false, true);
		String piIds = MerpSearchUtil.getLookupSql("piClosedFilter", ListLib.newList(), MerpSearchUtil.handleFormatCond("pi", proFilter, refIds), beIdSet, false, true);
		String orderLimit = MerpPhoneUtil.handlePageAndSort(paging, sorting, retObj);

		sDate = MerpPhoneUtil.getDate(sDate, DateLib.getEmptyTime(), retObj);
		eDate = MerpPhoneUtil.getDate(eDate, DateLib.getMaxDate(), retObj);

		if (!retObj.isEmpty()) {return Response.ok(retObj.toJSONString()).build();}

		String sql = "CALL phone_history_pur('" + escapeSqlLiteral(tranType) + "', '" + sDate + "', '" + eDate + "', '" + poIds + "', '" + anIds + "', '" + piIds + "', '" + orderLimit + "')";
		List<SqlTable> results = CawDs.getSqlResults(sql);

		if (results == null || results.size() == 0 || results.get(0) == null) { retObj = MerpPhoneUtil.getJSONObjert(retObj, 2); }
		else {
			SqlTable queryTable = results.get(0);
			SqlTable photoTable = results.get(1);

			long uId = CawContext.getUser().getUid();
			// Pairs by index as in sales history: mainpo and pot with po, mainan and ant with an,
			// maintap and apt with pi.
			String[] tables = new String[] {"mainpo", "pot", "mainan", "ant", "maintap", "apt"};
			String[] modules = new String[] {"po", "po", "an", "an", "pi", "pi"};

			MerpPhoneUtil.handleI18InfoField(queryTable, new String[] {"pot", "ant", "apt"}, new String[] {"po", "an", "pi"}, "orderType", "bDesc", "bDesc");
			MerpPhoneUtil.handleI18InfoField(queryTable, "dept", "desc", "beDesc", "bei18nField", false, "orderType");
			MerpPhoneUtil.handleI18InfoField(queryTable, "ven", "desc", "venDesc", "veni18nField", false, "orderType");
			MerpPhoneUtil.handleI18InfoField(queryTable, "staff", "desc", "staffDesc", "staffi18nField", false, "orderType");
			MerpPhoneUtil.handleFieldRight(queryTable, tables, modules, "orderType", uId);
			MerpPhoneUtil.handleFieldRight(photoTable, "prophoto", uId);

			MerpPhoneUtil.handlePhoto(photoTable);

			SqlTable userTable = MerpSearchUtil.getUserTable(queryTable);
			if (userTable == null) { retObj = MerpPhoneUtil.getJSONObjert(retObj, 2); }

			if (!retObj.isEmpty()) {return Response.ok(retObj.toJSONString()).build();}

			retObj = MerpPhoneUtil.getJSONObjert(retObj, queryTable.size() == 0 ? 1 : 0);
			JSONArray queryArray = new JSONArray();

			List<String> fieldsName = queryTable.getFieldsName();
			for (int i = 1 ; i <= queryTable.size() ; i++) {
				JSONObject query = new JSONObject();
				for (String fieldName : fieldsName) {
					if (!MacUtil.isIn(fieldName, "i18nField", "bei18nField", "veni18nField", "staffi18nField", "footerKey", "tDate", "totalPages")) {
						query.put(fieldName, queryTable.getValue(i, fieldName));
					}
					if (fieldName.equals("tDate")) {
						query.put(fieldName, MerpPhoneUtil.getDateStr(queryTable.getValue(i, fieldName)));
					}
					// orderTypeMess is the module's message when the type is a known module,
					// otherwise the raw type.
					if (fieldName.equals("orderType")) {
						String orderType = queryTable.getValueStr(i, fieldName);
						if (CawGlobal.getModule(orderType) != null) {
							query.put("orderTypeMess", CawGlobal.getMess(CawGlobal.getModule(orderType).getMess()));
						}
						else {
							query.put("orderTypeMess", orderType);
						}
					}
				}
				long orderId  = queryTable.getLong(i, "orderId");
				String orderType  = queryTable.getValueStr(i, "orderType");
				String footerKey  = queryTable.getValueStr(i, "footerKey");

				JSONArray photoArray = new JSONArray();
				for (int j = 1 ; j <= photoTable.size() ; j++) {
					if (orderId == photoTable.getLong(j, "orderId") &&
							orderType.equals(photoTable.getValueStr(j, "orderType")) &&
							footerKey.equals(photoTable.getValueStr(j, "footerKey"))) {
							JSONObject photo = new JSONObject();
							photo.put("urlLink", photoTable.getValue(j, "urlLink"));
							photoArray.add(photo);
					}
				}
				query.put("proPhoto", photoArray);

				long staffId = queryTable.getLong(i, "staffId");
				JSONArray userArray = new JSONArray();
				for (int j = 1 ; j <= userTable.size() ; j++) {
					if (staffId == userTable.getLong(j, "hId")) {
						MerpPhoneUtil.handleI18InfoField(orderType, userTable, j, "user", "desc", "desc", MessLib.i18nField, false);
						JSONObject user = new JSONObject();
						user.put("userId", userTable.getValue(j, "id"));
						user.put("userCode", userTable.getValue(j, "code"));
						user.put("userDesc", userTable.getValue(j, "desc"));
						userArray.add(user);
					}
				}
				query.put("user", userArray);

				queryArray.add(query);
			}

			retObj.put("totalPages", queryTable.getValueNum(1, "totalPages"));
			retObj.put("data", queryArray);
		}

		return Response.ok(retObj.toJSONString()).build();
	}

	/**
	 * Outstanding sales order lines with their delivered, returned and invoiced quantities, from
	 * the same quick-search query run once for delivery notes and once for invoices and merged by
	 * line id. Replies with code 2 on a failed query or lookup, 1 and totalPages 0 when both runs
	 * are empty, otherwise 0.
	 */
	@Override
	public Response wsGetSalesFulfill(String beListStr, String sDate, String eDate, String sEtd, String eEtd, String cusList, String cusFilter, String proFilter, String closeStatus, String paging, String sorting) {

		JSONObject retObj = new JSONObject();

		List<Long> beIdSet = MerpPhoneUtil.getBeList(beListStr);
		sDate = MerpPhoneUtil.getDate(sDate, DateLib.getEmptyTime(), retObj);
		eDate = MerpPhoneUtil.getDate(eDate, DateLib.getMaxDate(), retObj);
		sEtd = MerpPhoneUtil.getDate(sEtd, DateLib.getEmptyTime(), retObj);
		eEtd = MerpPhoneUtil.getDate(eEtd, DateLib.getMaxDate(), retObj);
		closeStatus = ConvertLib.toString(closeStatus);
		if (!retObj.isEmpty()) {return Response.ok(retObj.toJSONString()).build();}

		// The customer filter is built against mainso.cusId.cus fields; an explicit id list
		// replaces it with a single "in" criterion on mainso.cusId.
		FilterGroupDto cusFilterData = MerpSearchUtil.genFilterDto("cus", MerpSearchKey.search.getKeys(), cusFilter, "mainso.cusId.cus.");
		FilterGroupDto proFilterData = MerpSearchUtil.genFilterDto("pro", MerpSearchKey.search.getKeys(), proFilter);
		if (!StringLib.isEmpty(cusList)) {
			List<Long> idList = MacJSONUtil.jsonToList(cusList, Long.class);
			String[] idStrs = new String[idList.size()];
			for (int i = 0; i < idList.size(); i++) {
				idStrs[i] = String.valueOf(idList.get(i));
			}
			cusFilterData = new FilterGroupDto();
			cusFilterData.addCriteria(new FilterCriteriaDto("mainso.cusId",Operators.getOperator("in"), idStrs));
		}
		// The shared AND group carries the as-at date, the delivery date range and the close
		// status; each ship type gets its own copy so adding shipType to one does not change the
		// other.
		FilterGroupDto filterData = new FilterGroupDto(FilterGroupDto.FilterMode.and);
		filterData.addCriteria(new FilterCriteriaDto("dateAsAt",Operators.getOperator("equal"), eDate));
		filterData.addCriteria(new FilterCriteriaDto("dDateFrom",Operators.getOperator("equal"), sEtd));
		filterData.addCriteria(new FilterCriteriaDto("dDateTo",Operators.getOperator("equal"), eEtd));
		filterData.addCriteria(new FilterCriteriaDto("closeStatus",Operators.getOperator("equal"), closeStatus));
		FilterGroupDto dnfilterData = ClassLib.copyObject(filterData);
		dnfilterData.addCriteria(new FilterCriteriaDto("shipType",Operators.getOperator("equal"), "dn"));
		FilterGroupDto sifilterData = ClassLib.copyObject(filterData);
		sifilterData.addCriteria(new FilterCriteriaDto("shipType",Operators.getOperator("equal"), "si"));
		
		// Order-level conditions are keyed by module: oldso gets the start date and, if it has any
		// criteria, the customer group; pro gets the product filter.
		Map<String, FilterGroupDto> filtermap = new HashMap<String, FilterGroupDto>();
		FilterGroupDto soFilterData  = new FilterGroupDto();
		soFilterData.addCriteria(new FilterCriteriaDto("tDate",Operators.getOperator("largerOrEqual"), sDate));
		if (cusFilterData.getCriterias().size() != 0) {soFilterData.addCriteria(cusFilterData);}
		filtermap.put("oldso", soFilterData);
		filtermap.put("pro", proFilterData);

		// Description columns switch to their __lang variants when the field uses translations, so
		// the right column is both requested and renamed.
		String sotDesc = "SOT_A_bDesc";
		String cusDesc = "CUS_A_desc";
		String beDesc = "BEDEPT_A_desc";
		String staffDesc = "STAFF_A_desc";
		if (MessLib.isUseI18n("sot", "bDesc")) { sotDesc = "SOT_A_bDesc__lang"; }
		if (MessLib.isUseI18n("cus", "desc")) { cusDesc = "CUS_A_desc__lang"; }
		if (MessLib.isUseI18n("dept", "desc")) { beDesc = "BEDEPT_A_desc__lang"; }
		if (MessLib.isUseI18n("staff", "desc")) { staffDesc = "STAFF_A_desc__lang"; }

		// EBIcols and OUTcols are parallel, 30 entries each; the column at index i is renamed to
		// the name at index i, for example SOT_A_dDate to etd.
		String[] EBIcols = new String[] {"SOT_A_id", "MAIN_proId", "PRO_A_code", sotDesc, "SOT_A_unitId", "SOT_A_unitId_code", "SOT_A_up", "SOT_A_disc", "SOT_A_amt", "SOT_A_dDate", "SOT_A_qty", "MAIN_dnQty", "MAIN_srQty", "MAIN_siQty", "MAIN_outQty", "SO_A_beId", "BEDEPT_A_code", beDesc, "SO_A_id", "SO_A_code", "SO_A_cuspono", "SO_A_tDate", "SO_A_staffId", "SO_A_staffId_code", staffDesc, "SO_A_cusId", "SO_A_cusId_code", cusDesc, "SO_A_curId", "SO_A_curId_code"};
		String[] OUTcols = new String[] {"id", "proId", "proCode", "bDesc", "unitId", "unitCode", "up", "disc", "amt", "etd", "qty", "dnQty", "srQty", "siQty", "outQty", "beId", "beCode", "beDesc", "orderId", "orderCode", "cuspono", "tDate", "staffId", "staffCode", "staffDesc", "cusId", "cusCode", "cusDesc", "curId", "curCode"};
		SqlTable queryTable1 = MerpSearchUtil.getEBIquery("M18_QS_OUT_SO", dnfilterData, filtermap, beIdSet, EBIcols);
		SqlTable queryTable2 = MerpSearchUtil.getEBIquery("M18_QS_OUT_SO", sifilterData, filtermap, beIdSet, EBIcols);

		if (queryTable1 == null || queryTable2 == null) { retObj = MerpPhoneUtil.getJSONObjert(retObj, 2); }
		else {
			if (queryTable1 == null || queryTable1.size() == 0 && queryTable2.size() == 0) { retObj = MerpPhoneUtil.getJSONObjert(retObj, 1); retObj.put("totalPages", 0); }
			else {

				SqlTable queryTable = null;
				// The run with more rows becomes the base: its outQty is copied into its own
				// comparison column and the other run's outQty is merged in by SOT_A_id. With 12
				// delivery rows and 8 invoice rows, soVsDnQty is copied and soVsSiQty merged.
				if (queryTable1.size() >= queryTable2.size()) {
					queryTable = queryTable1;

					queryTable.addDupCol("MAIN_outQty", "soVsDnQty");
					queryTable.addField(new SqlTableField("soVsSiQty", Double.class));

					MerpPhoneUtil.resetOutEBIField(queryTable, queryTable2, "SOT_A_id", "MAIN_outQty", "soVsSiQty");
				} else {
					queryTable = queryTable2;

					queryTable.addDupCol("MAIN_outQty", "soVsSiQty");
					queryTable.addField(new SqlTableField("soVsDnQty", Double.class));

					MerpPhoneUtil.resetOutEBIField(queryTable, queryTable1, "SOT_A_id", "MAIN_outQty", "soVsDnQty");
				}

				// Renaming happens after the merge because the merge looks up rows by their query
				// column names.
				for (int i = 0 ; i < EBIcols.length ; i++) {
					queryTable.replaceDataSetFieldName(EBIcols[i], OUTcols[i]);
				}
					
				long uId = CawContext.getUser().getUid();
				// Paging and sorting are applied to the merged table in memory.
				MerpPhoneUtil.handlePageAndSort(queryTable, paging, sorting, retObj);

				MerpPhoneUtil.handleFieldRight(queryTable, "mainso", uId);
				MerpPhoneUtil.handleFieldRight(queryTable, "sot", uId);

				// The id list starts with -1 so find_in_set always gets a value, for example
				// "-1,101,102".
				StringBuffer footerIds = new StringBuffer("-1");
				for (int i = 1 ; i <= queryTable.size() ; i++) {
					footerIds.append("," + queryTable.getLong(i, "id"));
				}
				StringBuffer mysql = new StringBuffer();
				mysql.append("select a.id, c.imgCode from sot a, sophoto b, prophoto c ");
				mysql.append("where find_in_set(a.id, '" + footerIds + "') ");
				mysql.append(" and a.hId = b.hId and a.footerKey = b.footerKey and b.photoId = c.id;");
				SqlTable photoTable = CawDs.getResult(mysql.toString());
				// A failed lookup records code 2 but processing goes on; the check after the user
				// lookup returns the error.
				if (photoTable == null) {retObj = MerpPhoneUtil.getJSONObjert(retObj, 2);}
			
				MerpPhoneUtil.handleFieldRight(photoTable, "prophoto", uId);
				MerpPhoneUtil.handlePhoto(photoTable);
		
				footerIds = new StringBuffer("-1");
				for (int i = 1 ; i <= queryTable.size() ; i++) {
					footerIds.append("," + queryTable.getLong(i, "curId"));
				}
				mysql = new StringBuffer();
				mysql.append("select a.id, a.sym from cur a where find_in_set(a.id, '" + footerIds + "'); ");
				SqlTable curTable = CawDs.getResult(mysql.toString());
				if (curTable == null) {retObj = MerpPhoneUtil.getJSONObjert(retObj, 2);}

				SqlTable userTable = MerpSearchUtil.getUserTable(queryTable);
				if (userTable == null) {retObj = MerpPhoneUtil.getJSONObjert(retObj, 2);}

				if (!retObj.isEmpty()) {return Response.ok(retObj.toJSONString()).build();}
				MerpPhoneUtil.handleI18InfoField("oldso", userTable, "user", "desc", "desc");

				retObj = MerpPhoneUtil.getJSONObjert(retObj, 0);
				JSONArray queryArray = new JSONArray();

				for (int i = 1 ; i <= queryTable.size() ; i++) {
					JSONObject query = new JSONObject();

					for (int j = 0 ; j < OUTcols.length ; j++) {
						String fieldName = OUTcols[j];
						if (!MacUtil.isIn(fieldName, "id") && queryTable.isFieldExist(fieldName)) {
							if (MacUtil.isIn(fieldName, "tDate", "etd")) { query.put(fieldName, MerpPhoneUtil.getDateStr(queryTable.getValue(i, fieldName))); }
							else { query.put(fieldName, queryTable.getValue(i, fieldName)); }
						}
					}
					query.put("soVsDnQty", queryTable.getValue(i, "soVsDnQty"));
					query.put("soVsSiQty", queryTable.getValue(i, "soVsSiQty"));
					// outQty is sent as the sum of the two comparison quantities rather than the
					// query's own value.
					query.put("outQty", (queryTable.getDouble(i, "soVsDnQty") + queryTable.getDouble(i, "soVsSiQty")));

					// The currency symbol comes from the currency table by curId, or is empty when
					// not found.
					int k = MacSqlTableLib.seek(curTable, new String[] {"id"}, queryTable, new String[] {"curId"}, i);
					if (k > 0) {
						query.put("curSym", curTable.getValueStr(k, "sym"));
					}
					else {
						query.put("curSym", "");
					}

					long id = queryTable.getLong(i, "id");
					JSONArray photoArray = new JSONArray();
					for (int j = 1 ; j <= photoTable.size() ; j++) {
						if (id == photoTable.getLong(j, "id")) {
							JSONObject photo = new JSONObject();
							photo.put("urlLink", photoTable.getValue(j, "urlLink"));
							photoArray.add(photo);
						}
					}
					query.put("proPhoto", photoArray);

					long staffId  = queryTable.getLong(i, "staffId");
					JSONArray userArray = new JSONArray();
					for (int j = 1 ; j <= userTable.size() ; j++) {
						if (staffId == userTable.getLong(j, "hId")) {
							JSONObject user = new JSONObject();
							user.put("userId", userTable.getValue(j, "id"));
							user.put("userCode", userTable.getValue(j, "code"));
							user.put("userDesc", userTable.getValue(j, "desc"));
							userArray.add(user);
						}
					}
					query.put("user", userArray);

					queryArray.add(query);
				}

				retObj.put("totalPages", queryTable.getValueNum(1, "totalPages"));
				retObj.put("data", queryArray);
			}
		}

		return Response.ok(retObj.toJSONString()).build();
	}

	/**
	 * Outstanding purchase order lines with arrival, return and invoice quantities, built the same
	 * way as sales fulfilment from arrival-note and invoice runs merged by POT_A_id.
	 */
	@Override
	public Response wsGetPurFulfill(String beListStr, String sDate, String eDate, String sEta, String eEta, String venList, String venFilter, String proFilter, String closeStatus, String paging, String sorting) {

		JSONObject retObj = new JSONObject();

		List<Long> beIdSet = MerpPhoneUtil.getBeList(beListStr);
		sDate = MerpPhoneUtil.getDate(sDate, DateLib.getEmptyTime(), retObj);
		eDate = MerpPhoneUtil.getDate(eDate, DateLib.getMaxDate(), retObj);
		sEta = MerpPhoneUtil.getDate(sEta, DateLib.getEmptyTime(), retObj);
		eEta = MerpPhoneUtil.getDate(eEta, DateLib.getMaxDate(), retObj);
		closeStatus = ConvertLib.toString(closeStatus);
		if (!retObj.isEmpty()) {return Response.ok(retObj.toJSONString()).build();}

		FilterGroupDto venFilterData = MerpSearchUtil.genFilterDto("ven", MerpSearchKey.search.getKeys(), venFilter, "mainpo.venId.ven.");
		FilterGroupDto proFilterData = MerpSearchUtil.genFilterDto("pro", MerpSearchKey.search.getKeys(), proFilter);
		if (!StringLib.isEmpty(venList)) {
			List<Long> idList = MacJSONUtil.jsonToList(venList, Long.class);
			String[] idStrs = new String[idList.size()];
			for (int i = 0; i < idList.size(); i++) {
				idStrs[i] = String.valueOf(idList.get(i));
			}
			venFilterData = new FilterGroupDto();
			venFilterData.addCriteria(new FilterCriteriaDto("mainpo.venId",Operators.getOperator("in"), idStrs));
		}
		FilterGroupDto filterData = new FilterGroupDto(FilterGroupDto.FilterMode.and);
		filterData.addCriteria(new FilterCriteriaDto("dateAsAt",Operators.getOperator("equal"), eDate));
		filterData.addCriteria(new FilterCriteriaDto("dDateFrom",Operators.getOperator("equal"), sEta));
		filterData.addCriteria(new FilterCriteriaDto("dDateTo",Operators.getOperator("equal"), eEta));
		filterData.addCriteria(new FilterCriteriaDto("closeStatus",Operators.getOperator("equal"), closeStatus));
		FilterGroupDto anFilterData = ClassLib.copyObject(filterData);
		anFilterData.addCriteria(new FilterCriteriaDto("shipType",Operators.getOperator("equal"), "an"));
		FilterGroupDto piFilterData = ClassLib.copyObject(filterData);
		piFilterData.addCriteria(new FilterCriteriaDto("shipType",Operators.getOperator("equal"), "pi"));

		Map<String, FilterGroupDto> filtermap = new HashMap<String, FilterGroupDto>();
		FilterGroupDto poFilterData = new FilterGroupDto();
		poFilterData.addCriteria(new FilterCriteriaDto("tDate",Operators.getOperator("largerOrEqual"), sDate));
		if (venFilterData.getCriterias().size() != 0) {poFilterData.addCriteria(venFilterData);}
		filtermap.put("po", poFilterData);
		filtermap.put("pro", proFilterData);

		String potDesc = "POT_A_bDesc";
		String venDesc = "VEN_A_desc";
		String staffDesc = "STAFF_A_desc";
		if (MessLib.isUseI18n("pot", "bDesc")) { potDesc = "POT_A_bDesc__lang"; }
		if (MessLib.isUseI18n("ven", "desc")) { venDesc = "VEN_A_desc__lang"; }
		if (MessLib.isUseI18n("staff", "desc")) { staffDesc = "STAFF_A_desc__lang"; }

		// 27 parallel entries each; business entity code and description are not in the query, so
		// they are fetched from dept below.
		String[] EBIcols = new String[] {"POT_A_id", "MAIN_proId", "PRO_A_code", potDesc, "POT_A_unitId", "POT_A_unitId_code", "POT_A_up", "POT_A_disc", "POT_A_amt", "POT_A_dDate", "POT_A_qty", "MAIN_anQty", "MAIN_prQty", "MAIN_piQty", "MAIN_outQty", "PO_A_beId", "PO_A_id", "PO_A_code", "PO_A_tDate", "PO_A_staffId", "PO_A_staffId_code", staffDesc, "PO_A_venId", "PO_A_venId_code", venDesc, "PO_A_curId", "PO_A_curId_code"};
		String[] OUTcols = new String[] {"id", "proId", "proCode", "bDesc", "unitId", "unitCode", "up", "disc", "amt", "eta", "qty", "anQty", "prQty", "piQty", "outQty", "beId", "orderId", "orderCode", "tDate", "staffId", "staffCode", "staffDesc", "venId", "venCode", "venDesc", "curId", "curCode"};
		SqlTable queryTable1 = MerpSearchUtil.getEBIquery("M18_QS_OUTPO", anFilterData, filtermap, beIdSet, EBIcols);
		SqlTable queryTable2 = MerpSearchUtil.getEBIquery("M18_QS_OUTPO", piFilterData, filtermap, beIdSet, EBIcols);

		if (queryTable1 == null || queryTable2 == null) { retObj = MerpPhoneUtil.getJSONObjert(retObj, 2); }
		else {
			if (queryTable1 == null || queryTable1.size() == 0 && queryTable2.size() == 0) { retObj = MerpPhoneUtil.getJSONObjert(retObj, 1); retObj.put("totalPages", 0); }
			else {

				SqlTable queryTable = null;
				// The larger run is the base as in sales fulfilment: with more arrival rows
				// poVsAnQty is copied and poVsPiQty merged from the invoice run.
				if (queryTable1.size() >= queryTable2.size()) {
					queryTable = queryTable1;

					queryTable.addDupCol("MAIN_outQty", "poVsAnQty");
					queryTable.addField(new SqlTableField("poVsPiQty", Double.class));

					MerpPhoneUtil.resetOutEBIField(queryTable, queryTable2, "POT_A_id", "MAIN_outQty", "poVsPiQty");
				} else {
					queryTable = queryTable2;

					queryTable.addDupCol("MAIN_outQty", "poVsPiQty");
					queryTable.addField(new SqlTableField("poVsAnQty", Double.class));

					MerpPhoneUtil.resetOutEBIField(queryTable, queryTable1, "POT_A_id", "MAIN_outQty", "poVsAnQty");
				}

				for (int i = 0 ; i < EBIcols.length ; i++) {
					queryTable.replaceDataSetFieldName(EBIcols[i], OUTcols[i]);
				}

				long uId = CawContext.getUser().getUid();
				MerpPhoneUtil.handlePageAndSort(queryTable, paging, sorting, retObj);

				MerpPhoneUtil.handleFieldRight(queryTable, "mainpo", uId);
				MerpPhoneUtil.handleFieldRight(queryTable, "pot", uId);

				StringBuffer footerIds = new StringBuffer("-1");
				for (int i = 1 ; i <= queryTable.size() ; i++) {
					footerIds.append("," + queryTable.getLong(i, "id"));
				}
				StringBuffer mysql = new StringBuffer();
				mysql.append("select a.id, c.imgCode from pot a, pophoto b, prophoto c ");
				mysql.append("where find_in_set(a.id, '" + footerIds + "') ");
				mysql.append(" and a.hId = b.hId and a.footerKey = b.footerKey and b.photoId = c.id;");
				SqlTable photoTable = CawDs.getResult(mysql.toString());
				if (photoTable == null) {retObj = MerpPhoneUtil.getJSONObjert(retObj, 2);}

				MerpPhoneUtil.handleFieldRight(photoTable, "prophoto", uId);
				MerpPhoneUtil.handlePhoto(photoTable);

				// Business entity code and translated description are looked up once by beId and
				// matched per row, with empty strings when absent.
				footerIds = new StringBuffer("-1");
				for (int i = 1 ; i <= queryTable.size() ; i++) {
					footerIds.append("," + queryTable.getLong(i, "beId"));
				}
				mysql = new StringBuffer();
				mysql.append("select a.id, a.code, a.`desc`, a.i18nField from dept a ");
				mysql.append("where find_in_set(a.id, '" + footerIds + "');");
				SqlTable beTable = CawDs.getResult(mysql.toString());
				if (beTable == null) {retObj = MerpPhoneUtil.getJSONObjert(retObj, 2);}

				MerpPhoneUtil.handleI18InfoField("po", beTable, "dept", "desc", "desc");

				footerIds = new StringBuffer("-1");
				for (int i = 1 ; i <= queryTable.size() ; i++) {
					footerIds.append("," + queryTable.getLong(i, "curId"));
				}
				mysql = new StringBuffer();
				mysql.append("select a.id, a.sym from cur a where find_in_set(a.id, '" + footerIds + "');");
				SqlTable curTable = CawDs.getResult(mysql.toString());
				if (curTable == null) {retObj = MerpPhoneUtil.getJSONObjert(retObj, 2);}

				SqlTable userTable = MerpSearchUtil.getUserTable(queryTable);
				if (userTable == null) {retObj = MerpPhoneUtil.getJSONObjert(retObj, 2);}

				if (!retObj.isEmpty()) {return Response.ok(retObj.toJSONString()).build();}

				MerpPhoneUtil.handleI18InfoField("po", userTable, "user", "desc", "desc");

				// The code depends on the row count after paging, so a page past the end answers
				// 1.
				retObj = MerpPhoneUtil.getJSONObjert(retObj, queryTable.size() == 0  ? 1 : 0);
				JSONArray queryArray = new JSONArray();

				for (int i = 1; i <= queryTable.size() ; i++) {
					JSONObject query = new JSONObject();

					for (int j = 0 ; j < OUTcols.length ; j++) {
						String fieldName = OUTcols[j];
						if (!MacUtil.isIn(fieldName, "id") && queryTable.isFieldExist(fieldName)) {
							if (MacUtil.isIn(fieldName, "tDate", "eta")) { query.put(fieldName, MerpPhoneUtil.getDateStr(queryTable.getValue(i, fieldName))); }
							else { query.put(fieldName, queryTable.getValue(i, fieldName)); }
						}
					}

					int k = MacSqlTableLib.seek(curTable, new String[] {"id"}, queryTable, new String[] {"curId"}, i);
					if (k > 0) {
						query.put("curSym", curTable.getValueStr(k, "sym"));
					}
					else {
						query.put("curSym", "");
					}

					query.put("poVsAnQty", queryTable.getValue(i, "poVsAnQty"));
					query.put("poVsPiQty", queryTable.getValue(i, "poVsPiQty"));
					// outQty is the sum of the arrival and invoice comparison quantities.
					query.put("outQty", (queryTable.getDouble(i, "poVsAnQty") + queryTable.getDouble(i, "poVsPiQty")));

					k = MacSqlTableLib.seek(beTable, new String[] {"id"}, queryTable, new String[] {"beId"}, i);
					if (k > 0) {
						query.put("beCode", beTable.getValueStr(k, "code"));
						query.put("beDesc", beTable.getValueStr(k, "desc"));
					}
					else {
						query.put("beCode", "");
						query.put("beDesc", "");
					}

					long id = queryTable.getLong(i, "id");
					JSONArray photoArray = new JSONArray();
					for (int j = 1 ; j <= photoTable.size() ; j++) {
						if (id == photoTable.getLong(j, "id")) {
							JSONObject photo = new JSONObject();
							photo.put("urlLink", photoTable.getValue(j, "urlLink"));
							photoArray.add(photo);
						}
					}
					query.put("proPhoto", photoArray);

					long staffId  = queryTable.getLong(i, "staffId");
					JSONArray userArray = new JSONArray();
					for (int j = 1 ; j <= userTable.size() ; j++) {
						if (staffId == userTable.getLong(j, "hId")) {
							JSONObject user = new JSONObject();
							user.put("userId", userTable.getValue(j, "id"));
							user.put("userCode", userTable.getValue(j, "code"));
							user.put("userDesc", userTable.getValue(j, "desc"));
							userArray.add(user);
						}
					}
					query.put("user", userArray);

					queryArray.add(query);
				}

				retObj.put("totalPages", queryTable.getValueNum(1, "totalPages"));
				retObj.put("data", queryArray);
			}
		}

		return Response.ok(retObj.toJSONString()).build();
	}

	/**
	 * Products offered on a transaction form, with units, photos, prices for the client and date,
	 * and the last reference code. Replies with code 7 when beId is 0 or tranType is empty, 2 when
	 * the procedure returns nothing, 1 when no products match, otherwise 0.
	 */
	@Override
	public Response wsGetTranPro(long beId, String proSearch, String proFilter, String refCode, long cliId, long curId, double rate, long virDeptId, String tranType, String upOrigin, String descOrigin, String paging, String sorting, String idList) {

		MerpPhoneUtil.setLang(tranType);
		// The virtual department is only used when the business entity has that plugin setting on;
		// otherwise it is forced to 0.
		virDeptId = (MacUtil.isBePluginSettingEnabled(beId, "enableVirDept") ? virDeptId : 0);
		
		JSONObject retObj = new JSONObject();

		if (beId == 0 || StringLib.isEmpty(tranType)) { retObj = MerpPhoneUtil.getJSONObjert(retObj, 7); return Response.ok(retObj.toJSONString()).build(); }

		// Without a search name the approved sales product search is used.
		if (StringLib.isEmpty(proSearch)) { proSearch = "approvedSalesPro"; }

		List<Long> beList = MerpPhoneUtil.getBeList(beId);
		List<FormatCond> appendConds = ListLib.newList();
		if (!StringLib.isEmpty(idList))	{
			appendConds.add(MacUtil.simpleCond("id", "in", idList));
		}
		String proIds = MerpSearchUtil.getLookupSql(proSearch, proFilter, MerpSearchKey.search_pro.getKeys(), null, appendConds, beList, false, true);
		String orderLimit = MerpPhoneUtil.handlePageAndSort(paging, sorting, retObj);
		refCode = ConvertLib.toString(refCode);
		// The reference code is resolved into an XML product list for the procedure; a problem
		// writes an error and ends the call.
		String proXml = MerpSearchUtil.handleRefCode(cliId, curId, DateLib.getCurDate(), tranType, beId, refCode, retObj);
		if (!retObj.isEmpty()) {return Response.ok(retObj.toJSONString()).build();}

		// Price and description origins are only filled from trading settings when the caller left
		// them empty, and fall back to "PRO".
		Map<String, SqlTable> setting = TradeUtil.getTradingSetting(beId);
		if (setting != null) {
			if (setting.containsKey("moduleorigin")) {
				SqlTable moduleOrigin = setting.get("moduleorigin");
				for (int moduleRow = 1; moduleRow <= moduleOrigin.size(); moduleRow++) {
					if (moduleOrigin.getString(moduleRow, "module").equals(tranType)) {
						if (StringLib.isEmpty(upOrigin)) {upOrigin = moduleOrigin.getString(moduleRow, "defaultPrice");}
						if (StringLib.isEmpty(descOrigin)) { descOrigin = moduleOrigin.getString(moduleRow, "defaultDesc"); }
					}
				}
			}
		}

		if (StringLib.isEmpty(upOrigin)) {upOrigin = "PRO";}
		if (StringLib.isEmpty(descOrigin)) {descOrigin = "PRO";}

		String sql = "CALL phone_tranPro(" + beId + ", '" + proIds + "', '" + proXml + "', '" + orderLimit + "')";

		List<SqlTable> results = CawDs.getSqlResults(sql);

		if (results == null || results.size() == 0 || results.get(0) == null) { retObj = MerpPhoneUtil.getJSONObjert(retObj, 2); } 
		else {

			// The procedure returns products, their units and their photos, read by position.
			SqlTable queryTable = results.get(0);
			SqlTable priceTable = results.get(1);
			SqlTable photoTable = results.get(2);

			long uId = CawContext.getUser().getUid();
			MerpPhoneUtil.handleI18InfoField(tranType, queryTable, "pro", "desc", "desc", "i18nField");
			MerpPhoneUtil.handleI18InfoField(tranType, queryTable, "pro", "dDesc", "dDesc", "i18nField");
			MerpPhoneUtil.handleFieldRight(photoTable, "prophoto", uId);

			MerpPhoneUtil.handlePhoto(photoTable);

			SqlTable priceInfo = new SqlTable();

			SqlTable refCodeInfo = null;
			TableStaticIndexAdapter refCodeStaticIndex = null;

			if (queryTable.size() > 0) {
				// Prices are asked for each product in its priceId unit with quantity 0, converted
				// into ProInfo objects.
				SqlTable proTable = new SqlTable();
				proTable.addField(new SqlTableField("proId", Long.class));
				proTable.addField(new SqlTableField("unitId", Long.class));
				proTable.addField(new SqlTableField("qty", Double.class));
				for (int i = 1 ; i <= queryTable.size() ; i++) {
					int index = proTable.addRow();
					proTable.setValue(index, "proId", queryTable.getValue(i, "id"));
					proTable.setValue(index, "unitId", queryTable.getValue(i, "priceId"));
					proTable.setValue(index, "qty", 0);
				}
				List<ProInfo> proList = SqlTableLib.toObjectList(proTable, ProInfo.class);
				priceInfo = MerpSearchUtil.getProPrice(cliId, virDeptId, DateLib.getCurDate(), tranType, beId, upOrigin, descOrigin, proList, retObj);
				if (!retObj.isEmpty()) {return Response.ok(retObj.toJSONString()).build();}
				// The prices are passed through efe_footer_up with the currency and rate before
				// they are matched to products.
				MerpPhoneUtil.efe_footer_up(beId, curId, rate, priceInfo);

				RefCodeLocal refCodeEjb = TrdgEJBLib.getRefCodeEJB();

				if (refCodeEjb != null && refCodeEjb != null) {
					// A sales editor type reads the last sales reference codes and a purchase
					// editor type the last purchase ones; a type counting as both ends with the
					// purchase result.
					if (TradeUtil.isSalesEditor(tranType, beId)) {
						refCodeInfo = refCodeEjb.getLastSalesRefCode(beId, cliId, DateLib.dateToString(DateLib.getCurDate()), descOrigin, MacJSONUtil.objectToJson(proList), null);
					}
					if (TradeUtil.isPurchaseEditor(tranType, beId)) {
						refCodeInfo = refCodeEjb.getLastPurchaseRefCode(beId, cliId, DateLib.dateToString(DateLib.getCurDate()), descOrigin, MacJSONUtil.objectToJson(proList), null);
					}

					if (refCodeInfo != null) {
						// Indexes the reference code rows by proId so each product's rows can be
						// found with seekMultiple instead of a scan.
						refCodeStaticIndex = new TableStaticIndexAdapter(refCodeInfo) {
							public String getIndexKey() { return src.getValueStr(srcRow, "proId"); }
						};
						refCodeStaticIndex.action();
					}
				}

			}

			retObj = MerpPhoneUtil.getJSONObjert(retObj, queryTable.size() == 0  ? 1 : 0);
			JSONArray queryArray = new JSONArray();

			List<String> fieldsName = queryTable.getFieldsName();
			for (int i = 1 ; i <= queryTable.size() ; i++) {
				JSONObject query = new JSONObject();
				for (String fieldName : fieldsName) {
					if (MacUtil.isIn(fieldName, "dDesc", "i18nField")) { continue; }
					query.put(fieldName, queryTable.getValue(i, fieldName));
				}

				long proId = queryTable.getLong(i, "id");
				JSONArray priceArray = new JSONArray();
				// Units are matched to the product through hId, carrying the conversion ratio
				// numerator and denominator.
				for (int j = 1 ; j <= priceTable.size() ; j++) {
					if (proId == priceTable.getLong(j, "hId")) {
						JSONObject price = new JSONObject();
						price.put("unitId", priceTable.getValue(j, "unitId"));
						price.put("unitCode", priceTable.getValue(j, "unitCode"));
						price.put("ratioN", priceTable.getValue(j, "ratioN"));
						price.put("ratioD", priceTable.getValue(j, "ratioD"));
						priceArray.add(price);
					}
				}
				query.put("proUnit", priceArray);

				JSONArray photoArray = new JSONArray();
				for (int j = 1 ; j <= photoTable.size() ; j++) {
					if (proId == photoTable.getLong(j, "hId")) {
						JSONObject photo = new JSONObject();
						photo.put("photoId", photoTable.getValue(j, "photoId"));
						photo.put("photoCode", photoTable.getValue(j, "photoCode"));
						photo.put("photoDesc", photoTable.getValue(j, "photoDesc"));
						photo.put("urlLink", photoTable.getValue(j, "urlLink"));
						photoArray.add(photo);
					}
				}
				query.put("proPhoto", photoArray);

				// Price, cost and discount come from the matching price row or default to 0.
				int k = MacSqlTableLib.seek(priceInfo, new String[] {"proId"}, queryTable, new String[] {"id"}, i);
				if (k > 0) {
					query.put("up", priceInfo.getValueNum(k, "up"));
					query.put("uc", priceInfo.getValueNum(k, "uc"));
					query.put("disc", priceInfo.getValueNum(k, "disc"));
				} else {
					query.put("up", 0);
					query.put("uc", 0);
					query.put("disc", 0);
				}

				// refCode stays empty unless the product has exactly one reference code, or
				// reference control is off for the side in use, in which case the first is used.
				// Two codes for a sales type with customer control on leave it empty.
				query.put("refCode", "");
				if (refCodeInfo != null && refCodeStaticIndex != null) {
					Integer[] indexArray = refCodeStaticIndex.seekMultiple(proId + "");
					if (indexArray != null &&
							(indexArray.length == 1 ||
							(TradeUtil.isSalesEditor(tranType, beId) && !TradeUtil.isCusRefCtrl(beId)) ||
							(TradeUtil.isPurchaseEditor(tranType, beId) && !TradeUtil.isVenRefCtrl(beId)) )) {
						query.put("refCode", refCodeInfo.getValue(indexArray[0], "refCode"));
					}
				}

				queryArray.add(query);
			}

			retObj.put("data", queryArray);
		}

		return Response.ok(retObj.toJSONString()).build();
	}

	/**
	 * Prices one product line: looks up price and descriptions, adds translated description
	 * columns, fills quantities, units, discount and VAT, runs every IMacCalcHandler on the line
	 * and picks weight and size columns in the requested units. Replies with code 7 on missing
	 * beId or tranType, 1 when no price is found, otherwise 0.
	 */
	@Override
	public Response wsGetTranPrice(long beId, long cliId, long curId, double rate, long proId, double qty1, long unit1Id, double qty2, long unit2Id, double qty, long unitId, double vatPer, double disc, long virDeptId, String tranType, String upOrigin, String descOrigin, String weightUnit, String measUnit, String tDate) {

		MerpPhoneUtil.setLang(tranType);
		virDeptId = (MacUtil.isBePluginSettingEnabled(beId, "enableVirDept") ? virDeptId : 0);
		
		JSONObject retObj = new JSONObject();

		if (beId == 0 || StringLib.isEmpty(tranType)) { retObj = MerpPhoneUtil.getJSONObjert(retObj, 7); return Response.ok(retObj.toJSONString()).build(); }

		Map<String, SqlTable> setting = TradeUtil.getTradingSetting(beId);
		if (setting != null) {
			if (setting.containsKey("moduleorigin")) {
				SqlTable moduleOrigin = setting.get("moduleorigin");
				for (int moduleRow = 1; moduleRow <= moduleOrigin.size(); moduleRow++) {
					if (moduleOrigin.getString(moduleRow, "module").equals(tranType)) {
						if (StringLib.isEmpty(upOrigin)) {upOrigin = moduleOrigin.getString(moduleRow, "defaultPrice");}
						if (StringLib.isEmpty(descOrigin)) { descOrigin = moduleOrigin.getString(moduleRow, "defaultDesc"); }
					}
				}
			}
		}

		if (StringLib.isEmpty(upOrigin)) {upOrigin = "PRO";}
		if (StringLib.isEmpty(descOrigin)) {descOrigin = "PRO";}

		SqlTable priceInfo = new SqlTable();
		List<ProInfo> proList = ListLib.newList();
		ProInfo proInfo = new ProInfo();
		proInfo.setProId(proId);
		proInfo.setQty(qty);
		proInfo.setUnitId(unitId);
		proList.add(proInfo);
		// tDate defaults to today; a bad date writes an error that the check after the price call
		// returns.
		Date date = MerpPhoneUtil.strToDate(tDate, DateLib.getCurDate(), retObj);
		priceInfo = MerpSearchUtil.getProPrice(cliId, virDeptId, date, tranType, beId, upOrigin, descOrigin, proList, retObj);
		if (!retObj.isEmpty()) {return Response.ok(retObj.toJSONString()).build();}

		if (priceInfo == null || priceInfo.size() == 0) { retObj = MerpPhoneUtil.getJSONObjert(retObj, 1); } 
		else {

			MerpPhoneUtil.efe_footer_up(beId, curId, rate, priceInfo);
			Module module = CawGlobal.getModule(tranType);
			String footerTable = "";
			if (module != null) {
				if (module.getParam().containsKey("mainFooter")) {
					footerTable = module.getParam().get("mainFooter");
				}
			}

			MerpPhoneUtil.handleI18InfoField(tranType, priceInfo, footerTable, "bDesc", "bDesc", "i18nField", true);
			MerpPhoneUtil.handleI18InfoField(tranType, priceInfo, "pro", "desc", "bDesc");
			MerpPhoneUtil.handleI18InfoField(tranType, priceInfo, footerTable, "dDesc", "dDesc", "i18nField", true);
			priceInfo.deleteField("tDate");

			retObj = MerpPhoneUtil.getJSONObjert(retObj, 0);
			if (priceInfo.size() > 0) {

				priceInfo.deleteField("ce01Module");
				priceInfo.deleteField("sourceId");
				priceInfo.deleteField("itemNo");

				// For bDesc and dDesc that the footer table translates, a column per non-expired
				// language is added, named field plus "_" plus the language key, and filled from
				// the row's i18nField JSON. A missing bDesc translation falls back to that
				// language's desc entry.
				JSONObject i18nObj = JSONObject.parseObject(priceInfo.getValueStr(1, "i18nField"));
				if (i18nObj != null) {

					MessInfo info = MessLib.getMessInfo();
					String[] i18nFields = new String[] {"bDesc", "dDesc"};
					for (String fieldName : i18nFields) {
						if (MessLib.isUseI18n(footerTable, fieldName)) {
							for (MyMessLang lang : info.getI18nLangList()) {
								String key = fieldName + "_" + lang.getKey();
								String descKey = "desc_" + lang.getKey();
								if (!lang.isExpired()) {
									priceInfo.addField(new SqlTableField(key, String.class));
									if (i18nObj.containsKey(key)) {
										priceInfo.setValue(1, key, i18nObj.get(key));
									}
									else if (fieldName.equals("bDesc") && i18nObj.containsKey(descKey)){
										priceInfo.setValue(1, key, i18nObj.get(descKey));
									}
								}
							}
						}
					}
				}

				// The caller's quantities and units are written to row 1; disc and vatPer are only
				// taken from the caller when the price lookup did not return them.
				priceInfo.addField(new SqlTableField("qty1", Double.class));
				priceInfo.addField(new SqlTableField("unit1Id", Long.class));
				priceInfo.addField(new SqlTableField("qty2", Double.class));
				priceInfo.addField(new SqlTableField("unit2Id", Long.class));
				priceInfo.addField(new SqlTableField("qty", Double.class));
				priceInfo.addField(new SqlTableField("unitId", Long.class));
				priceInfo.addField(new SqlTableField("amt", Double.class));
				priceInfo.addField(new SqlTableField("taxAmt", Double.class));
				priceInfo.addField(new SqlTableField("preTaxUp", Double.class));
				priceInfo.addField(new SqlTableField("preTaxAmt", Double.class));

				priceInfo.setValue(1, "qty1", qty1);
				priceInfo.setValue(1, "qty2", qty2);
				priceInfo.setValue(1, "qty", qty);
				priceInfo.setValue(1, "unit1Id", unit1Id);
				priceInfo.setValue(1, "unit2Id", unit2Id);
				priceInfo.setValue(1, "unitId", unitId);
				if (!priceInfo.isFieldExist("disc")) {
					priceInfo.addField(new SqlTableField("disc", Double.class));
					priceInfo.setValue(1, "disc", disc);
				}
				if (!priceInfo.isFieldExist("vatPer")) {
					priceInfo.addField(new SqlTableField("vatPer", Double.class));
					priceInfo.setValue(1, "vatPer", vatPer);
				}
				// Every IMacCalcHandler implementation is collected, sorted on its getOrder value
				// with changeOrder, and run in that sequence on row 1 of the same priceInfo.
				SqlTable handlerTable = new SqlTable();
				handlerTable.addField(new SqlTableField("handler", IMacCalcHandler.class));
				handlerTable.addField(new SqlTableField("order", Integer.class));
				List<IMacCalcHandler> instanceList = MacUtil.getAllImplClassInstance("com.zaldator.erp.trdg.share.interfaces.IMacCalcHandler", IMacCalcHandler.class);
				for (IMacCalcHandler impl : instanceList) {
					int row = handlerTable.addRow();
					handlerTable.setValue(row, "handler", impl);
					handlerTable.setValue(row, "order", impl.getOrder());
				}
				MacSqlTableLib.changeOrder(handlerTable, "order");
				for (int i = 1; i <= handlerTable.size(); i++) {
					IMacCalcHandler impl = (IMacCalcHandler) handlerTable.getValue(i, "handler");
					impl.efe_mainfooter_up(beId, tranType, priceInfo, 1);
				}
				
				priceInfo.addField(new SqlTableField("gw", Double.class));
				priceInfo.addField(new SqlTableField("nw", Double.class));
				priceInfo.addField(new SqlTableField("length", Double.class));
				priceInfo.addField(new SqlTableField("width", Double.class));
				priceInfo.addField(new SqlTableField("height", Double.class));
				priceInfo.addField(new SqlTableField("volume", Double.class));
				priceInfo.addField(new SqlTableField("ctn", Integer.class));

				// Weight defaults to kg and measures to cbm; any other value selects the lb
				// weights and the inch sizes with cubic-foot volume.
				weightUnit = ConvertLib.toString(weightUnit);
				measUnit = ConvertLib.toString(measUnit);
				if (StringLib.isEmpty(weightUnit)){ weightUnit = "kg"; }
				if (StringLib.isEmpty(measUnit)) { measUnit = "cbm"; }

				if ("kg".equals(weightUnit)) {
					priceInfo.setValue(1, "gw", priceInfo.getValue(1, "gwkg"));
					priceInfo.setValue(1, "nw", priceInfo.getValue(1, "nwkg"));
				} else {
					priceInfo.setValue(1, "gw", priceInfo.getValue(1, "gwlb"));
					priceInfo.setValue(1, "nw", priceInfo.getValue(1, "nwlb"));
				}

				if ("cbm".equals(measUnit)) {
					priceInfo.setValue(1, "length", priceInfo.getValue(1, "lengthCm"));
					priceInfo.setValue(1, "width", priceInfo.getValue(1, "widthCm"));
					priceInfo.setValue(1, "height", priceInfo.getValue(1, "heightCm"));
					priceInfo.setValue(1, "volume", priceInfo.getValue(1, "bmctn"));
				} else {
					priceInfo.setValue(1, "length", priceInfo.getValue(1, "lengthIn"));
					priceInfo.setValue(1, "width", priceInfo.getValue(1, "widthIn"));
					priceInfo.setValue(1, "height", priceInfo.getValue(1, "heightIn"));
					priceInfo.setValue(1, "volume", priceInfo.getValue(1, "cuftctn"));
				}

				// Cartons are computed after the size and volume columns are set.
				MerpBeanUtil.calc_ctn(1, priceInfo);
			}

			retObj.put("data", MerpPhoneUtil.transaleSqlTableToArray(priceInfo));

		}

		return Response.ok(retObj.toJSONString()).build();
	}

	/**
	 * Starts a new sales order from a quotation: loads the quotation, creates an empty sales order
	 * entity, copies the header, the remark row, footer lines, discounts and photos, assigns the
	 * shipping code and returns it through the template builder. Replies with code 8 when the
	 * entity bean is missing or either entity is null.
	 */
	@Override
	public Response wsGetSalesQu(long quId) {
		JSONObject retObj = new JSONObject();

		String tranType = "oldso";
		String sourceType = "oldqu";
		MerpPhoneUtil.setLang(tranType);
		
		CawEntityCurdAction curdEJB = MerpTemplateUtil.getCurdEJB();
		if (curdEJB == null) { retObj = MerpPhoneUtil.getJSONObjert(retObj, 8); return Response.ok(retObj.toJSONString()).build(); }
		SeReadParam readParam = new SeReadParam(sourceType);
		readParam.setEntityId(quId);
		SqlEntity quEntity = curdEJB.loadEntity(readParam).getEntity();
		
		SeCreateParam createParam = new SeCreateParam(tranType);
		createParam.setMenuCode(tranType);
		SqlEntity entity = curdEJB.createEntity(createParam).getEntity();
		
		if (entity == null || quEntity == null) { retObj = MerpPhoneUtil.getJSONObjert(retObj, 8); return Response.ok(retObj.toJSONString()).build(); }
		Module sourceModule = CawGlobal.getModule(sourceType);
		Module tranModule = CawGlobal.getModule(tranType);
		// Header and remark are single rows copied over row 1, while footer, discount and photo
		// tables are appended, each table name taken from the matching module parameter.
		SqlTableLib.copyRow(1, quEntity.getMainData(), 1, entity.getMainData());
		SqlTableLib.copyRow(1, quEntity.getData(sourceModule.getParam().get("remTable")), 1, entity.getData(tranModule.getParam().get("remTable")));
		SqlTableLib.append(entity.getData(tranModule.getParam().get("mainFooter")), quEntity.getData(sourceModule.getParam().get("mainFooter")));
		SqlTableLib.append(entity.getData(tranModule.getParam().get("mainDisc")), quEntity.getData(sourceModule.getParam().get("mainDisc")));
		SqlTableLib.append(entity.getData(tranModule.getParam().get("photoTable")), quEntity.getData(sourceModule.getParam().get("photoTable")));
		
		long beId = entity.getMainData().getLong(1, "beId");
		long doctypeId = entity.getMainData().getLong(1, "doctypeId");
		long cusId = entity.getMainData().getLong(1, "cusId");
		MerpBeanUtil.assignShipCode(tranType, beId, cusId, tranModule.getParam().get("remTable"), entity.getData(tranModule.getParam().get("remTable")));
		
		SqlTable mainFooter = entity.getData(tranModule.getParam().get("mainFooter"));
		// Each footer line records the quotation as its source, including the lot it came from.
		for (int rec : mainFooter) {
			mainFooter.setValue(rec, "sourceType", sourceType);
			mainFooter.setValue(rec, "sourceId", quId);
			mainFooter.setValue(rec, "sourceLot", mainFooter.getValue(rec, "lot"));
		}

		// A document type not valid for sales orders is cleared to 0.
		if (!MerpSearchUtil.validDoctype(doctypeId, tranType)) { entity.getMainData().setValue(1, "doctypeId", 0); }

		return MerpTemplateUtil.wsGetTemplate(beId, entity);
	}

	/**
	 * Works out the effects of one field change with MerpBeanUtil.valueChange and sends them as
	 * data under code 0.
	 */
	@Override
	public Response wsValueChange(long beId, String tranType, String fieldName, String jsonParam) {
		
		if (MacUtil.isIn(tranType, new String[] { "st", "stlot" })) { tranType = "stlot"; }
		MerpPhoneUtil.setLang(tranType);
		
		JSONObject retObj = MerpPhoneUtil.getJSONObjert(new JSONObject(), 0);
		retObj.put("data", MerpBeanUtil.valueChange(beId, tranType, fieldName, jsonParam));
		
		return Response.ok(retObj.toJSONString()).build();
	}

	/**
	 * Loads a template entity and returns it through the template builder; a null entity gives
	 * code 8, and any error the loader wrote is returned as is.
	 */
	@Override
	public Response wsGetTemplate(long beId, long templateId) {
		JSONObject retObj = new JSONObject();

		SqlEntity entity = MerpSearchUtil.getTemplate(templateId, retObj);
		if (entity == null) { retObj = MerpPhoneUtil.getJSONObjert(retObj, 8); }

		if (!retObj.isEmpty()) { return Response.ok(retObj.toJSONString()).build(); }
		return MerpTemplateUtil.wsGetTemplate(beId, entity);
	}

	/**
	 * Loads a saved document for editing; a null entity gives code 10.
	 */
	@Override
	public Response wsGetEntity(long beId, String moduleName, long entityId) {
		JSONObject retObj = new JSONObject();

		SqlEntity entity = MerpSearchUtil.getEntity(moduleName, entityId, retObj);
		if (entity == null) { retObj = MerpPhoneUtil.getJSONObjert(retObj, 10); }

		if (!retObj.isEmpty()) { return Response.ok(retObj.toJSONString()).build(); }
		return MerpTemplateUtil.wsGetTemplate(beId, entity, moduleName, false);
	}

	/**
	 * Saves a transaction from its JSON parts through MerpTemplateUtil; code 8 when the entity
	 * bean is missing.
	 */
	@Override
	public Response wsSaveTranOrder(long beId, long templateId, String tranType, String jsonMain, String jsonFooter, String jsonCharge, String jsonRemark) {
		JSONObject retObj = new JSONObject();

		CawEntityCurdAction curdEJB = MerpTemplateUtil.getCurdEJB();
		if (curdEJB == null) { retObj = MerpPhoneUtil.getJSONObjert(retObj, 8); return Response.ok(retObj.toJSONString()).build(); }

		templateId = ConvertLib.toLong(templateId);

		return MerpTemplateUtil.wsSaveTran(beId, templateId, tranType, jsonMain, jsonFooter, jsonCharge, jsonRemark, curdEJB);
	}

	/**
	 * Deletes a transaction through MerpTemplateUtil; code 8 when the entity bean is missing.
	 */
	@Override
	public Response wsDeleteTranOrder(String moduleName, long entityId) {
		JSONObject retObj = new JSONObject();

		CawEntityCurdAction curdEJB = MerpTemplateUtil.getCurdEJB();
		if (curdEJB == null) { retObj = MerpPhoneUtil.getJSONObjert(retObj, 8); return Response.ok(retObj.toJSONString()).build(); }

		return MerpTemplateUtil.wsDeleteTran(moduleName, entityId, curdEJB);
	}

	/**
	 * Adds a contact to a customer through the local bean.
	 */
	@Override
	public Response wsAddCusContact(long beId, long cusId, String jsonContact) {
		JSONObject retObj = coreMerpPhoneLocal.addCusContact(beId, cusId, jsonContact);
		return Response.ok(retObj.toJSONString()).build();
	}

	// Escapes a value for use inside a single-quoted MySQL string literal
	private static String escapeSqlLiteral(String value) {
		// A null value comes back as null, which string concatenation writes into the SQL as null.
		if (value == null) { return null; }
		// Backslashes are doubled and single quotes doubled, so it's\x becomes it''s\\x.
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
}
