/*
 * Stores and reads per-user column settings as a JSON array in rootudfcol, with one row per
 * business entity id, owner user id and key. Both public methods take the user from CawContext and
 * share getUDFTable for the lookup. saveUDFColumn then either fills the loaded row or starts a new
 * one before saving.
 */
package com.zaldator.erp.root.ejb.eao.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.root.share.interfaces.local.CommonLocal;
import com.zaldator.logging.CawLog;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_root/CommonEJB")
@Local(CommonLocal.class)
public class CommonEJB implements CommonLocal {

	/**
	 * Table name used by saveUDFColumn; the query in getUDFTable writes the same name out
	 * literally.
	 */
	public static final String curTableName = "rootudfcol";
	
	@EJB
	protected SqlTableCurdEAO curdEAO;
	
	@Override
	public boolean saveUDFColumn(long beId, String key, JSONArray udfCol) {

		boolean status = false;
		// Requires a user in CawContext; the row is always owned by that user, not by one passed
		// in.
		long userId = CawContext.getUser().getUid();

		SqlTable myTable = getUDFTable(userId, beId, key);
		
		if (myTable != null) {
			// With no stored row yet, a new row gets its three identifying columns so the save
			// creates the record.
			if (myTable.size() == 0) {
				myTable.addRow();
				myTable.setValue(1, "beId", beId);
				myTable.setValue(1, "ownerUid", userId);
				myTable.setValue(1, "key", key);
			}
			// Replaces the whole stored array; existing settings are not merged.
			myTable.setValue(1, "sysJson", udfCol.toJSONString());
			
			StUpdateParam param = new StUpdateParam();
			param.setTableName(curTableName);
			param.setData(myTable);
			// Every column of the loaded or new row is written.
			param.setFields(myTable.getFieldsName());

			try {
				curdEAO.save(param);
				// True only when the save returns without throwing. A null lookup result or a
				// failed save gives false, and a failed save logs its message.
				status = true;
			} catch (Exception e) {
				CawLog.error(e.getMessage());
			}
		}

		return status;
	}

	@Override
	public JSONArray getUDFColumn(long beId, String key) {

		long userId = CawContext.getUser().getUid();

		SqlTable myTable = getUDFTable(userId, beId, key);

		if (myTable == null || myTable.size() < 1) {
			return null;
		}

		// Parses the stored JSON text back into an array.
		return JSON.parseArray(myTable.getValueStr(1, "sysJson"));
	}

	/**
	 * Loads the user's stored UDF column settings for the given business entity and key.
	 */
	private SqlTable getUDFTable(long userId, long beId, String key) {

		MacQuery query = new MacQuery(
				"select * from " + "rootudfcol" + " where beId = :beId " + " and ownerUid = :userId" +
						" and `key` = :mykey ");

		query.addParam("beId", beId);
		query.addParam("userId", userId);
		query.addParam("mykey", key);

		query.setPrintSql(true);
		
		return CawDs.getResult(query);
	}
}
