/*
 * Generates and undoes the inter-company records that an approved source document produces, and
 * reports whether a multi-company flow is referenced anywhere. genMultiFlow loads the source
 * entity and asks AcIntercoCheckerUtil to create the target record for one entry line. It then
 * writes the outcome back into the source module's flow table, whose name comes from the module
 * parameter acMultiFlowTable. undoMultiFlow deletes the target first and only then resets the
 * matching flow rows, and both methods bump irev on the source header in the same update batch.
 * chkFLowUsed builds one counting query over the modules recorded for the flow in
 * acmultiflowtrans.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.ejb.checker.AcIntercoCheckerUtil;
import com.zaldator.erp.ac.share.interfaces.local.AcMultiFlowLocal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.logging.CawLog;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_ac/AcMultiFlowEJB")
@Local(value = { AcMultiFlowLocal.class })
public class AcMultiFlowEJB implements AcMultiFlowLocal {

	// create relative source data by status=Y and modify status
	public CheckMsg genMultiFlow(String fromModule, long entityId, String itemNo) {
		// Without the entity EAO nothing can be loaded, so an INVALID_PARAM message is returned
		// instead of throwing.
		SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
		if (curdEao == null) {
			return CheckMsgLib.createMsg(CawError.INVALID_PARAM, "sqlEntityEao == null");
		}

		SeReadParam readParam = new SeReadParam(fromModule);
		readParam.setEntityId(entityId);
		SqlEntity entity = curdEao.loadEntity(readParam);
		// 0.只处理[已审核]的单据
		if (!entity.getMainData().getValueStr(1, "status").equals("Y"))
			return null;

		// 1.获取相关信息(多公司流程模块,本公司,分录信息),生成关联模块(本公司-相关主体),返回推荐相关模块单据号
		CheckMsg msg = AcIntercoCheckerUtil.genIntercoRecord(entity, null, itemNo);

		// A null message from genIntercoRecord means nothing was generated, so no update runs and
		// null is returned.
		if (msg != null) {
			StringBuilder sb = new StringBuilder();
			// 0.来源单据主表修改标记
			sb.append("update " + entity.getMainTableName() + " set irev = irev+1 where id = " + entityId + ";");
			// 1.修改来源单据多公司流程指定分录行,更新状态
			// get acMultiFlowTable name from module
			sb.append("update " + readParam.getModuleInfo().getParam().get("acMultiFlowTable"));
			// On success the message's JSON string holds the new target id: "1024" is stored as
			// tarId 1024 with an empty status, and msg is cleared so the caller receives null. On
			// failure the line is reset to tarId 0 with the genStatus2 key, and the failure
			// message is returned.
			if (msg.isPass()) {
				sb.append(" set tarId = " + ConvertLib.toLong(msg.getJsonStr()) + ", status = ''");
				msg = null;
			} else {
				sb.append(" set tarId = 0, status = 'ce01_core.genStatus2'");
			}
			// add where priority
			sb.append(" where hId = " + entityId + " and itemNo = '" + sqlStr(itemNo) + "';");
			// exec sql
			try {
				// Both statements go in one runUpdate call; any exception is logged and turned
				// into an INVALID_PARAM message in place of the checker result.
				CawDs.runUpdate(sb.toString());
			} catch (Exception e) {
				CawLog.error("genMultiFlowModule:" + e);
				return CheckMsgLib.createMsg(CawError.INVALID_PARAM, "genMultiFlowModule:" + e);
			}
		}
		return msg;
	}

	// on delete target source entity
	public CheckMsg undoMultiFlow(String fromModule, long entityId, String tarModule, long tarId) {
		// The target record is deleted before the source is touched; a null or failing result is
		// passed straight back and leaves the source flow rows unchanged.
		CheckMsg msg = AcIntercoCheckerUtil.delIntercoRecord(tarModule, tarId, null);
		if ((msg == null) || (!msg.isPass()))
			return msg;

		Module curModule = CawGlobal.getModule(fromModule);

		StringBuilder sb = new StringBuilder();

		// 来源单据主表修改标记
		sb.append("update " + curModule.getMainTable() + " set irev = irev +1 where id = " + entityId + ";");
		// 修改来源单据多公司流程指定分录行,更新状态
		sb.append("update " + curModule.getParam().get("acMultiFlowTable"));
		sb.append(" set tarId = 0, status = 'ce01_core.genStatus1' ");
		// Only rows pointing at this exact target module and id are reset, so other lines of the
		// same source keep their targets.
		sb.append(" where hId = " + entityId + " and tarModule ='" + sqlStr(tarModule) + "' and tarId = " + tarId + ";");

		// exec sql
		try {
			CawDs.runUpdate(sb.toString());
		} catch (Exception e) {
			CawLog.error("undoMultiFlow:" + e);
			return CheckMsgLib.createMsg(CawError.INVALID_PARAM, "undoMultiFlow:" + e);
		}
		// Null signals success to the caller, as in genMultiFlow.
		return null;
	}

	// Doubles backslashes and single quotes so the value can sit inside a quoted SQL literal; null
	// stays null.
	private static String sqlStr(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}

	@Override
	public boolean chkFLowUsed(Long flowId) {
		// null flow can remove
		if (flowId == 0L)
			return false;

		boolean isUsed = false;
		String SQL;
		SqlTable chkTable;
		SqlTable trans = CawDs.getSqlResult("select distinct srcModule from acmultiflowtrans where hId = " + flowId);

		if ((trans != null) && (trans.size() > 0)) {
			StringBuilder sb = new StringBuilder();
			Module module;
			for (int rec = 1; rec <= trans.size(); rec++) {
				// Rows are read 1-based and unknown module names are skipped. Each known module
				// adds a count over its main table by multiFlowFlowId and, when it declares
				// acMultiFlowTable, a count over that table by flowId. Modules A (with a flow
				// table) and B (without) give three counts joined by union all.
				module = CawGlobal.getModule(trans.getValueStr(rec, "srcModule"));
				if (module != null) {
					if (!sb.toString().isEmpty()) {
						sb.append(" union all ");
					}
					sb.append(" select count(1) as cnt from " + module.getMainTable());
					sb.append(" where multiFlowFlowId = " + flowId);

					if (module.getParam().containsKey("acMultiFlowTable")) {
						sb.append(" union all ");
						sb.append(" select count(1) as cnt from " + module.getParam().get("acMultiFlowTable"));
						sb.append(" where flowId = " + flowId);
					}
				}
			}
			// If no recorded module resolves, no query runs and the flow reports as unused.
			if (!sb.toString().isEmpty()) {
				SQL = "select sum(cnt) as cnt from (" + sb.toString() + ") as a;";

				// query db
				chkTable = CawDs.getSqlResult(new MacQuery(SQL));
				// The summed count is read as a double, and any positive total such as 0+2+0 marks
				// the flow as used.
				if ((chkTable != null) && (chkTable.size() >= 1) && (chkTable.getDouble(1, "cnt") > 0D)) {
					isUsed = true;
				}
			}
		}

		return isUsed;
	}

}
