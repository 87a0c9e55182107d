/*
 * Runs as entity checks for the ce01_ac module and keeps inter-company records in step with the
 * multi-flow table that the module parameter acMultiFlowTable names. The annotations order the
 * save path. At checkOrder 10 the flow rows are checked for duplicates. At 999, before saving, a
 * new record's rows are reset and its source link is cleared. At 999 during saving, each pending
 * row gets a target record and its tarId or status is written back by SQL. On delete, records
 * linked to a source are blocked unless the call comes from interco handling, and generated
 * targets are then removed on the same connection; void and unvoid go to AcIntercoCheckerUtil.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.checker.ModuleCheckerUtil;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AcIntercoChecker
{

	/**
	 * Being an action breaker, a duplicate message returned here stops the save before any interco
	 * record is generated.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 10, actionBreaker = true)
	public CheckMsg saveIntercoRecord(SeSaveParam param)
	{
		CheckMsg msg = null;

		if (!MacUtil.matchAppModule(param.getModule(), "ce01_ac"))
			return null;

		SqlEntity entity = param.getSqlEntity();

		// Multi-flow is switched on per business entity, so a disabled beId skips every flow
		// check.
		if (checkMultiFlow(entity))
		{
			if (param.getModuleInfo().getParam().containsKey("acMultiFlowTable"))
			{
				/*************************************************************
				 *
				 * Multi Flow
				 */

				SqlTable flowTable = entity.getData(param.getModuleInfo().getParam().get("acMultiFlowTable"));
				if (flowTable != null && flowTable.size() > 0)
				{
					// Two rows with the same flowId, tarBeId and tarModule would point one flow at
					// the same target twice, so the combination must be unique in the table.
					msg = ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(), flowTable, "acMultiFlowTable", "flowId, tarBeId, tarModule");
					if (msg != null)
						return msg;
				}
			}
		}

		return null;
	}

	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 10)
	public CheckMsg deleteIntercoRecord(SeDeleteParam param)
	{
		CheckMsg msg = null;

		// Unlike the save checks, this check tests no module name; it runs for any module whose
		// parameters name a multi-flow table.
		if (param.getModuleInfo().getParam().containsKey("acMultiFlowTable")) //Multi Flow
		{
			SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
			if (curdEao == null)
				return CheckMsgLib.createMsg(CawError.INVALID_PARAM, "sqlEntityEao == null");

			SeReadParam readParam = new SeReadParam(param.getModuleInfo().getName());
			readParam.setEntityId(param.getEntityId());

			SqlEntity entity = curdEao.loadEntity(readParam);
			if (entity == null)
				return msg;

			// A nonzero multiFlowSrcId marks a record that was generated from another company's
			// transaction; rows are 1-based, so row 1 is the single main row.
			long fromInterCoId = entity.getMainData().getLong(1, "multiFlowSrcId");
			if (fromInterCoId != 0)
			{
				JSONObject deleteParamJSON = param.getJsonParam();

				// Only a delete flagged isFromInterco, meaning interco handling is deleting the
				// generated copy itself, may remove such a record.
				if (!(deleteParamJSON.containsKey("isFromInterco") && (Boolean)deleteParamJSON.get("isFromInterco")))
				{
					String message = CawGlobal.getMess("ce01_ac.cannotDeleteFromInterco");
					msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, message); 
					msg.setInfo_desc(message);
				}
			}
		}

		return msg;
	}

	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 999)
	public CheckMsg genIntercoRecord(SeSaveParam param)
	{
		if (!MacUtil.matchAppModule(param.getModule(), "ce01_ac"))
			return null;

		SqlEntity entity = param.getSqlEntity();

		if (checkMultiFlow(entity)) //Multi Flow
		{
			if (param.getModuleInfo().getParam().containsKey("acMultiFlowTable"))
			{
				long recId = entity.getMainData().getLong(1, "id");
				// An id of 0 means the record has not been saved yet, so this reset applies only
				// to inserts.
				if (recId == 0) //new
				{
					/**********************************************************
					 *
					 * For Multi Flow
					 */
					SqlTable flowTable = entity.getData(param.getModuleInfo().getParam().get("acMultiFlowTable"));
					if (flowTable != null && flowTable.size() > 0)
					{
						//cannot save tarId when new rec.
						for (int rec = 1; rec <= flowTable.size(); rec++)
						{
							// Setting tarId to 0 and status to genStatus1 marks every row as
							// pending, which is what the later SAVING check looks for when it
							// picks rows to generate.
							flowTable.setValue(rec, "tarId", 0);
							flowTable.setValue(rec, "status", "ce01_core.genStatus1");
						}
					}

					/**********************************************************
					 *
					 * For auto-generated interco trans
					 */
					SqlTable mainData = entity.getMainData();
					if (mainData.getLong(1, "multiFlowSrcId") > 0)
					{
						JSONObject saveParamJSON = param.getJsonParam();

						// A user copying or entering a record with source fields must not inherit
						// the link; only interco generation keeps these four fields.
						if (!(saveParamJSON.containsKey("isFromInterco") && (Boolean)saveParamJSON.get("isFromInterco")))
						{
							mainData.setValue(1, "multiFlowFlowId", 0);
							mainData.setValue(1, "multiFlowSrcBeId", 0);
							mainData.setValue(1, "multiFlowSrcModule", "");
							mainData.setValue(1, "multiFlowSrcId", 0);
						}
					}
				}
			}
		}

		return null;
	}

	@EntityCheck(range = CheckRange.SAVING, type = CheckType.SAVE, checkOrder = 999, actionBreaker = true)
	public List<CheckMsg> genIntercoRecord(SeSaveParam param, Connection conn)
	{
		List<CheckMsg> msgs = ListLib.newList();

		// A different module gets null rather than an empty list.
		if (!MacUtil.matchAppModule(param.getModule(), "ce01_ac"))
			return null;

		SqlEntity entity = param.getSqlEntity();

		if (checkMultiFlow(entity)) //Multi Flow
		{
			if (param.getModuleInfo().getParam().containsKey("acMultiFlowTable"))
			{
				String tableName = param.getModuleInfo().getParam().get("acMultiFlowTable");
				SqlTable flowTable = entity.getData(tableName);

				if (flowTable != null && flowTable.size() > 0)
				{
					// tranId is the main record id that the UPDATE statements below match against
					// hId.
					long tranId = entity.getMainData().getLong(1, "id");
					long srcBeId = entity.getMainData().getLong(1, "beId");
					String apvStatus= entity.getMainData().getValueStr(1, "status");

					String srcModule = param.getModule();

					long flowId, tarBeId;
					String tarModule, itemNo;
					String handingOption;

					CheckMsg msg;

					List<String> sqlList = new java.util.ArrayList<String>();

					for (int rec = 1; rec <= flowTable.size(); rec++)
					{
						// A row is processed only if it has no target yet, has a flow and has an
						// item number, since itemNo is needed to find the row again in SQL.
						if (flowTable.getLong(rec, "tarId") == 0 && flowTable.getLong(rec, "flowId") != 0 && !StringLib.isEmpty(flowTable.getValueStr(rec, "itemNo")))
						{
							flowId = flowTable.getLong(rec, "flowId");
							tarBeId = flowTable.getLong(rec, "tarBeId");
							tarModule = flowTable.getValueStr(rec, "tarModule");
							itemNo = flowTable.getValueStr(rec, "itemNo");

							//Check Option
							handingOption = AcIntercoCheckerUtil.getFlowHandingOption(flowId, srcBeId, srcModule, tarBeId, tarModule);
							// Generation happens only when the main record's status is "Y" and the
							// flow's handling option for this source and target pair is "save".
							if (apvStatus.equals("Y") && (handingOption.equals("save")))
							{
								//Do create Interco records if needed
								msg = AcIntercoCheckerUtil.genIntercoRecord(entity, conn, itemNo);

								if (msg != null)
								{
									StringBuilder sb;
									sb = new StringBuilder();
									sb.append("update " + tableName);

									// On success the message's JSON string holds the new target
									// id; for example "57" becomes tarId = 57 and clears the row
									// status.
									if (msg.isPass())
									{
										//Genr Interco records
										sb.append(" set tarId = " + ConvertLib.toLong(msg.getJsonStr()) + ", status = '' ");
									}
									else
									{
										//Cannot generate required Interco records
										sb.append(" set tarId = 0, status = 'ce01_core.genStatus2'");
										// The failure is marked as passing and collected, so the
										// save goes on while the row keeps tarId 0 with status
										// genStatus2.
										msg.setPass(true);

										msgs.add(msg);
									}

									// escape quotes so itemNo cannot break out of the SQL literal
									sb.append(" where hId = " + tranId + " and itemNo = '" + itemNo.replace("'", "''") + "';");
									sqlList.add(sb.toString());
								}
							}
						}
					}

					try
					{
						// The updates are batched and run after the loop, on the same connection
						// as the save.
						MacCheckerUtil.runSqlList(conn, sqlList);
					}
					catch (Exception e)
					{
						// A failed update is only logged; the collected messages are still
						// returned, so the save is not broken by it.
						CawLog.error("checkMultiFlowRule:" + e);
					}
				}
			}
		}

		return msgs;
	}

	@EntityCheck(range = CheckRange.DELETEING, type = CheckType.DELETE, checkOrder = 999, actionBreaker = true)
	public CheckMsg delIntercoRecord(SeDeleteParam param, Connection conn)
	{
		CheckMsg msg = null;

		if (!MacUtil.matchAppModule(param.getModule(), "ce01_ac"))
			return null;

		if (param.getModuleInfo().getParam().containsKey("acMultiFlowTable")) //Multi Flow
		{
			SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
			if (curdEao == null)
				return CheckMsgLib.createMsg(CawError.INVALID_PARAM, "sqlEntityEao == null");

			SeReadParam readParam = new SeReadParam(param.getModuleInfo().getName());
			readParam.setEntityId(param.getEntityId());

			SqlEntity entity = curdEao.loadEntity(readParam);
			if (entity == null)
				return msg;

			SqlTable flowTable = entity.getData(param.getModuleInfo().getParam().get("acMultiFlowTable"));
			if (flowTable != null && flowTable.size() > 0)
			{
				for (int rec = 1; rec <= flowTable.size(); rec++)
				{
					// Only rows with a nonzero tarId have a generated target to remove.
					if (flowTable.getLong(rec, "tarId") != 0)
					{
						msg = AcIntercoCheckerUtil.delIntercoRecord(flowTable.getValueStr(rec, "tarModule"), flowTable.getLong(rec, "tarId"),conn);
						// The first failed deletion is returned at once, and later rows are left
						// untouched.
						if (msg != null && !msg.isPass())
							return msg;
					}
				}
			}
		}

		return msg;
	}

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 9999, actionBreaker = true)
    public CheckMsg voidUnvoidIntercoRecord(SeSaveParam param)
    {
        if (!MacUtil.matchAppModule(param.getModule(), "ce01_ac"))
            return null;

        // Only the actions "void" and "unvoid" are handled; any other acAction, or no JSON
        // parameter at all, falls through to null.
        if ((param.getJsonParam() != null) && param.getJsonParam().containsKey("acAction") && MacUtil.isIn(param.getJsonParam().getString("acAction"), new String[]
                { "void", "unvoid" }))
        {
            if (param.getModuleInfo().getParam().containsKey("acMultiFlowTable"))
            {
                String acAction = param.getJsonParam().getString("acAction"); //void or unvoid
                Date voidDate = param.getJsonParam().getDate("voidDate");
                // A missing or null justPreChecking counts as false, so the helper does the real
                // void or unvoid unless it is told to only check.
                boolean preChecking = Boolean.TRUE.equals(param.getJsonParam().getBoolean("justPreChecking"));

                return AcIntercoCheckerUtil.voidUnvoidIntercoRecord(acAction, voidDate, param.getModule(), param.getEntityId(), preChecking);
            }
        }

        return null;
    }

	/**
	 * Reads beId from the first main row; a null entity counts as multi-flow disabled.
	 */
	private boolean checkMultiFlow(SqlEntity entity)
	{
		boolean status = false;
		if (entity != null)
			status = FinanceUtil.isEnabledAcMultiFlow(entity.getMainData().getLong(1, "beId"));
		
		return status;
	}

}
