/*
 * A stateless bean for bank reconciliation, reachable locally and over REST.
 * getLatestReconciledDate returns the newest reconDate for an entity across tables t and extt.
 * doReconcile turns a JSON payload into two tables, one of lines to reconcile and one to undo. It
 * serializes them to XML and passes both strings to the doReconcile2 procedure. The ws methods
 * wrap results as JSON, or return null when no tables come back.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.erp.ac.share.interfaces.local.BankRecLocal;
import com.zaldator.erp.ac.share.interfaces.restful.BankRecRestful;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;

import java.util.Date;
import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

@Stateless(name = "ce01_ac/BankRecEJB")
@Local({BankRecLocal.class, BankRecRestful.class})
public class BankRecEJB implements BankRecLocal, BankRecRestful {

	@Override
	public Response wsGetLatestReconciledDate(long beId) {

		// Null when the query returns no tables.
		List<SqlTable> results = this.getLatestReconciledDate(beId);

		if (results == null || results.size() == 0) {
			return null;
		}

		return Response.ok(MacJSONUtil.objectToJson(results)).build();
	}

	// The union all merges both tables before sorting, so descending order with limit 1 gives at
	// most one row: the latest date from either table.
	@Override
	public List<SqlTable> getLatestReconciledDate(long beId) {

		StringBuffer sb = new StringBuffer();

		sb = new StringBuffer();
		sb.append(" select c.reconDate from");
		sb.append(" ( ");
		sb.append(" select a.reconDate ");
		sb.append(" from t a");
		sb.append(" where a.beId = ").append(beId).append(" ");
		sb.append(" union all ");
		sb.append(" select b.reconDate ");
		sb.append(" from extt b");
		sb.append(" where b.beId = ").append(beId).append(" ");
		sb.append(" ) as c ");
		sb.append(" order by c.reconDate desc limit 1 ");

		return CawDs.getSqlResults(sb.toString());
	}


	// Null when doReconcile2 returns nothing.
	public Response wsDoReconcile(long beId, JSONObject entityParam) {
		List<SqlTable> results = this.doReconcile(beId, entityParam);
		if (results == null || results.size() == 0) {
			return null;
		}

		return Response.ok(MacJSONUtil.objectToJson(results)).build();
	}

	// Accepts two payload shapes, each needing both of its keys. reconcileList plus undoReconList
	// are copied into the tables built above, with jlType set to "jl". reconcileTable plus
	// undoReconTable are used as sent. With neither shape, both tables stay empty and the
	// procedure is still called with two empty strings.
	@Override
	public List<SqlTable> doReconcile(long beId, JSONObject entityParam) {

		SqlTable reconcileTable = new SqlTable();
		reconcileTable.addField(new SqlTableField("jlType", String.class));
		reconcileTable.addField(new SqlTableField("id", Long.class));
		reconcileTable.addField(new SqlTableField("reconDate", Date.class));

		SqlTable undoReconTable = new SqlTable();
		undoReconTable.addField(new SqlTableField("jlType", String.class));
		undoReconTable.addField(new SqlTableField("id", Long.class));

		if (entityParam != null && entityParam.containsKey("reconcileList") && entityParam.containsKey("undoReconList")) {

			SqlTable reconcileList = MacJSONUtil.jsonToObject(entityParam.getString("reconcileList"), SqlTable.class);
			List<Long> undoReconList = MacJSONUtil.jsonToList(entityParam.getString("undoReconList"), Long.class);

			if (reconcileList != null && reconcileList.size() > 0) {
				// Iterating a SqlTable yields row numbers, which are used here with getValue.
				// addRow returns the new row's number for setValue.
				for (int i : reconcileList) {
					int rec = reconcileTable.addRow();
					reconcileTable.setValue(rec, "jlType", "jl");
					reconcileTable.setValue(rec, "id", reconcileList.getValue(i, "id"));
					reconcileTable.setValue(rec, "reconDate", reconcileList.getValue(i, "reconDate"));
				}
			}
			for (Long id : undoReconList) {
				int rec = undoReconTable.addRow();
				undoReconTable.setValue(rec, "jlType", "jl");
				undoReconTable.setValue(rec, "id", id);
			}

		} else if (entityParam != null && entityParam.containsKey("reconcileTable") && entityParam.containsKey("undoReconTable")) {

			// These tables replace the ones built above, so they must carry the column names used
			// for the XML below.
			reconcileTable = MacJSONUtil.jsonToObject(entityParam.getString("reconcileTable"), SqlTable.class);
			undoReconTable = MacJSONUtil.jsonToObject(entityParam.getString("undoReconTable"), SqlTable.class);
		}

		String reconcileListXML = "";

		// Stays an empty string when the table is null or has no rows.
		if (reconcileTable != null && reconcileTable.size() > 0) {
			// Column names and XML tag names are the same arrays, so each column keeps its name as
			// its tag.
			reconcileListXML = MacXMLUtil.buildXmlString(reconcileTable , new String[]{ "jlType", "id", "reconDate" }, new String[]{ "jlType", "id", "reconDate" });
		}

		String undoReconIdListXML = "";

		if (undoReconTable != null && undoReconTable.size() > 0) {
			undoReconIdListXML = MacXMLUtil.buildXmlString(undoReconTable, new String[]{ "jlType", "id" }, new String[]{ "jlType", "id" });
		}

		// The XML is escaped because it is embedded inside single-quoted arguments.
		String sql = "CALL doReconcile2 (" + beId + ", '" + sqlStr(reconcileListXML) + "', '" + sqlStr(undoReconIdListXML) + "')";

		return CawDs.getSqlResults(sql);

	}

	// Doubles backslashes and single quotes so text stays inside its quoted literal.
	private static String sqlStr(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}

}
