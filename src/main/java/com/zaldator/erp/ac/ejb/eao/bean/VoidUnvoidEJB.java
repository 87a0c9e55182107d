/*
 * Voids and unvoids the accounting vouchers of source transactions through the database procedure
 * doVoid, with checks before and follow-up work after. The REST entry points voidTran and
 * unvoidTran read a JSON request and load the entity through the injected curdEJB. They then call
 * voidVoucher or unVoidVoucher. Those run the VoucherLib hooks and the pre-check methods, work out
 * the reverse code, call instanceVoid or instanceUnVoid, and turn the status row the procedure
 * returns into a CheckMsg. On success they also mark the source as completed, call the
 * after-hooks, update the module status and, on unvoid, free the serial number for reuse. Each
 * check returns at its first failure, so the order of the checks decides which message the user
 * sees.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.core.ejb.bean.general.gencode.AutoGenCodeEJB;
import com.zaldator.core.ejb.bean.general.gencode.GenCodeLib;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.CheckerLib;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.gencode.GenCodeSetting;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.AutoGenCodeLocal;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.ac.ejb.checker.FinanceCheckerUtil;
import com.zaldator.erp.ac.ejb.checker.voucher.VoucherLib;
import com.zaldator.erp.ac.share.AcError;
import com.zaldator.erp.ac.share.interfaces.local.VoidUnvoidLocal;
import com.zaldator.erp.ac.share.interfaces.restful.VoidUnvoidRestful;
import com.zaldator.erp.ac.share.server.BsFlowAccLib;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.checker.ModuleStatusChecker;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.naming.NamingException;
import javax.ws.rs.core.Response;

/**
 * A stateless bean published under both the local and the RESTful interface, so the same methods
 * serve in-process callers and web-service callers.
 */
@Stateless(name = "ce01_ac/VoidUnvoidEJB")
@Local({
		VoidUnvoidLocal.class,
		VoidUnvoidRestful.class
})
public class VoidUnvoidEJB implements VoidUnvoidLocal, VoidUnvoidRestful {

	// The injected CRUD bean that voidTran and unvoidTran use to load the entity. getGenCodeMsg
	// does not use this field; it looks up its own instance.
	@EJB
	CawEntityCurdAction curdEJB;

	// Wraps the rows from doVoid in a JSON response. It returns null, not an empty response, when
	// the procedure gives back no tables.
	@Deprecated
	public Response wsDoVoid(long beId, long uId, long sTranId,
							 String voidDate, String moduleName, String mainTableName, String reverseCode, boolean reverseNegAmt) {
		List<SqlTable> results = doVoid(beId, uId, sTranId, voidDate, moduleName, mainTableName, reverseCode, reverseNegAmt);
		if (results == null || results.size() == 0) {
			return null;
		}

		return Response.ok(MacJSONUtil.objectToJson(results)).build();
	}

	@Deprecated
	public List<SqlTable>  doVoid(long beId, long uId, long sTranId,
							   String voidDate, String moduleName, String mainTableName, String reverseCode, boolean reverseNegAmt) {
		// Passes an empty sysJSON, so this path never stores generated-code JSON. Because of this,
		// markSnReuse has nothing to release when such a void is later undone.
		return instanceVoid(beId, uId, sTranId, voidDate, moduleName, mainTableName, reverseCode, "", reverseNegAmt);
	}

	// Same wrapping as wsDoVoid, done for the unvoid procedure call.
	@Deprecated
	public Response wsDoUnvoid(long beId, long uId, long sTranId,
							   String moduleName, String mainTableName) {
		List<SqlTable> results = doUnvoid(beId, uId, sTranId, moduleName, mainTableName);
		if (results == null || results.size() == 0) {
			return null;
		}

		return Response.ok(MacJSONUtil.objectToJson(results)).build();
	}


	@Deprecated
	public List<SqlTable> doUnvoid(long beId, long uId, long sTranId, String moduleName, String mainTableName) {
		// Goes straight to the procedure with none of the checks, hooks or follow-up updates that
		// unVoidVoucher performs.
		return instanceUnVoid(beId, uId, sTranId, moduleName, mainTableName);
	}


	// getGenCode gives an empty string rather than null when no code is produced, so the caller
	// normally receives an empty JSON string instead of a null response.
	public Response wsGetGenCode(long beId, String moduleName) {
		String reverseCode = getGenCode(beId, moduleName);
		if (reverseCode == null) {
			return null;
		}

		return Response.ok(MacJSONUtil.objectToJson(reverseCode)).build();
	}

	/**
	 * Description	: get gencode
	 * Param 		: beId
	 * Param 		: moduleName
	 * Return		: reverseCode
	 */
	@Override
	public String getGenCode(long beId, String moduleName) {
		return getGenCode(beId, moduleName, null);
	}

	// Reduces getGenCodeMsg to a plain string: the info of a passing message, or "" for a null or
	// failing message.
	public String getGenCode(long beId, String moduleName, SqlEntity tempEntity) {
		CheckMsg msg = getGenCodeMsg(beId, moduleName, tempEntity);
		if (msg != null && msg.isPass()) {
			return msg.getInfo();
		}
		return "";
	}

	/**
	 * Description	: get code
	 * Param 		: moduleName
	 * Param 		: tempEntity
	 * Return		: code
	 */
	public CheckMsg getGenCodeMsg(long beId, String moduleName, SqlEntity tempEntity){
		// This local variable hides the injected field. It is looked up through JNDI on every
		// call, and a failed lookup ends the method with null.
		CawEntityCurdAction curdEJB = null;
		try {
			curdEJB = JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
		} catch (NamingException e) {
			e.printStackTrace();
		}
		if (curdEJB == null ){
			return null;
		}
		AutoGenCodeLocal autoGenCodeEJB = null;
		try {
			autoGenCodeEJB = JNDILocator.getInstance().
					lookupEJB(AutoGenCodeEJB.class, AutoGenCodeLocal.class);
		} catch (NamingException e) {
			CawLog.logException(e);
		}
		// A null return here means "no code" to every caller. voidVoucher turns it into the
		// codeRuleNotSet failure.
		if (autoGenCodeEJB == null) {
			return null;
		}
		GenCodeSetting gcs = autoGenCodeEJB.getGenCodeSetting(moduleName);
		// A code is generated only when the module has a setting with auto-generation switched on.
		// Otherwise the method returns null.
		if(gcs != null && gcs.isUseAutoGen()) {
			// With no entity supplied, a new entity of the module is built through createEntity,
			// so the code rule has fields to read.
			if (tempEntity == null ) {
				SeCreateParam tempCreateParam = new SeCreateParam(moduleName);
				EntityResult entityResult = curdEJB.createEntity(tempCreateParam);
				tempEntity = entityResult.getEntity();
			}
			// voidVoucher takes getInfo of the result as the reverse code and getJsonStr as the
			// sysJSON it passes to the procedure.
			return GenCodeLib.genCode(tempEntity,gcs);
		}
		return null;
	}

	// Builds one call to the doVoid procedure that both voids and unvoids; the trailing two
	// arguments are an action flag (1 here) and an amount sign, -1 when reverseNegAmt is set and 1
	// otherwise. voidDate, moduleName, mainTableName and reverseCode go through sqlText, while
	// sysJSON only has single quotes doubled, so it may not be null.
	private List<SqlTable> instanceVoid(long beId, long uId, long sTranId, String voidDate, String moduleName, String mainTableName, String reverseCode, String sysJSON, boolean reverseNegAmt) {
		// Numeric ids go in unquoted. A null text value passes through sqlText as null, and
		// StringBuilder appends it as the word null inside the quotes. Example: beId 5, uId 2,
		// sTranId 100, moduleName "ar", mainTableName "mt", reverseCode "X-R", empty sysJSON and
		// reverseNegAmt true give CALL doVoid (5, 2, 100, '<date>' , 'ar', 'mt', 'X-R', '', 1,
		// -1).
		String sql = new StringBuilder()
				.append("CALL doVoid (")
				.append(beId).append(", ")
				.append(uId).append(", ")
				.append(sTranId).append(", '")
				.append(sqlText(voidDate)).append("' , '")
				.append(sqlText(moduleName)).append("', '")
				.append(sqlText(mainTableName)).append("', '")
				.append(sqlText(reverseCode)).append("', '")
				.append(sysJSON.replace("'","''")).append("', ")
				.append(1).append(", ")
				.append(reverseNegAmt ? -1 : 1)
				.append(")").toString();
		// Callers read only the first returned table, taking the "status" column of its row 1.
		return CawDs.getSqlResults(sql);
	}

	private List<SqlTable> instanceUnVoid(long beId, long uId, long sTranId, String moduleName, String mainTableName) {
		// For the unvoid, the call uses the same procedure with the fixed date literal 1900-01-01,
		// an empty reverse code, an empty sysJSON, 0 as the action flag and 1 as the sign.
		// Example: CALL doVoid (5, 2, 100, '1900-01-01' , 'ar', 'mt','', '', 0, 1).
		String sql = new StringBuilder()
				.append("CALL doVoid (")
				.append(beId).append(", ")
				.append(uId).append(", ")
				.append(sTranId).append(", '")
				.append("1900-01-01").append("' , '")
				.append(sqlText(moduleName)).append("', '")
				.append(sqlText(mainTableName)).append("','', '', ")
				.append(0).append(", ")
				.append(1)
				.append(")").toString();
		return CawDs.getSqlResults(sql);
	}

	// Escapes a value for use inside a single-quoted SQL literal: each backslash is doubled, then
	// each quote is doubled. Example: a'b\c becomes a''b\\c. Null is returned unchanged.
	private static String sqlText(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	// Returns "" when the action is allowed, otherwise a message. For a record that is not
	// expired, it checks what blocks a void and translates the returned key. For an expired
	// record, it checks what blocks an unvoid, whose info is used as given. Row 1 of the main data
	// must exist.
	public String canVoid(SqlEntity myEntity) {
		String message = "";
		if (!myEntity.getMainData().getBoolean(1, "expired")) {
			message = checkVoidMessage(myEntity);
			if (!StringLib.isEmpty(message))
				message = CawGlobal.getMess(message);
		} else {
			CheckMsg msg = checkUnVoidMessage(myEntity);
			if (!msg.isPass()) {
				message = msg.getInfo();
			}
		}
		return message;
	}

	@Override
	public CheckMsg voidVoucher(long uId, long beId, SqlEntity myEntity, String moduleName, Date voidDate) {
		return voidVoucher(uId, beId, myEntity, moduleName, voidDate, true);
	}

	public CheckMsg voidVoucher(long uId, long beId, SqlEntity myEntity, String moduleName, Date voidDate, boolean needCheck) {
		CheckMsg response = new CheckMsg();
		SqlTable mainData = myEntity.getMainData();

		// The void date falls back in order: the stored expiredDate for an expired record, then
		// the transaction's tDate, then the current time. Example: given no date, an unexpired
		// record with an empty tDate is voided at the current time.
		if (DateLib.isEmptyDate(voidDate) && mainData.getBoolean(1, "expired")) {
			voidDate = (Date) mainData.getObject(1, "expiredDate");
		}
		if (DateLib.isEmptyDate(voidDate)) {
			voidDate = (Date) mainData.getObject(1, "tDate");
		}
		if (DateLib.isEmptyDate(voidDate)) {
			voidDate = DateLib.getCurTime();
		}
		// With needCheck false, response is still the freshly built CheckMsg. Its default pass
		// state then decides at the next test whether the void goes ahead.
		if (needCheck) {
			//before void voucher
			response = VoucherLib.beforeVoidVoucher(beId, myEntity, moduleName, voidDate);
			if (response != null && !response.isPass()) {
				return response;
			}
			response = preVoidVoucherChecking(uId, beId, myEntity, moduleName, voidDate, false);
		}
		if (!response.isPass()) {
			return response;
		}
		long sTranId = mainData.getLong(1, "id");
		String voidDateString = DateLib.dateTimeToString(voidDate);
		String reverseCode = "";
		String reverseCodeRule = FinanceUtil.getReverseCodeRule(beId);
		String reverseCodeSuffix = FinanceUtil.getReverseCodeSuffix(beId);
		String reverJSON = "";
		boolean reverseNegAmt = FinanceUtil.getReverseNegAmt(beId);
		// For the "generate" rule, tDate is set to the void date for a short time so that the code
		// rule works from the void date. The original value is put back before the result is
		// checked, so the entity keeps its own date whether or not generation succeeds.
		if ("generate".equals(reverseCodeRule)) {
			Date tempDate = (Date) mainData.getValue(1, "tDate");
			if (!DateLib.isEmptyDate(voidDate))
				mainData.setValue(1, "tDate", voidDate);
			CheckMsg msg = getGenCodeMsg(beId, moduleName, myEntity );
			if (msg != null && msg.isPass()) {
				reverseCode = msg.getInfo();
				reverJSON = msg.getJsonStr();
			}
			mainData.setValue(1, "tDate", tempDate);
			if (StringLib.isEmpty(reverseCode)) {
				response.setPass(false);
				response.setInfo(CawGlobal.getMess("ce01_ac.codeRuleNotSet"));
				response.setInfo_desc(CawGlobal.getMess("ce01_ac.codeRuleNotSet"));
				return response;
			}
		} else {
			// For any other rule, the reverse code is the source code plus the suffix. Example:
			// code "INV001" with suffix "-R" gives "INV001-R". A main table with no code field
			// gives just "-R".
			reverseCode = (mainData.isFieldExist("code") ? mainData.getString(1, "code") : "") + reverseCodeSuffix;
		}
		List<SqlTable> myTables = instanceVoid(beId, uId, sTranId, voidDateString, moduleName, myEntity.getMainTableName(), reverseCode, reverJSON, reverseNegAmt);
		if (myTables != null) {
			// The status decides the outcome. "success" and "noVoucher" both pass, "exists" fails
			// with voidExists, and any other value fails with voidFail. An empty result table also
			// fails.
			SqlTable myResult = myTables.get(0);
			if (myResult != null && myResult.size() > 0) {
				String status = myResult.getString(1, "status");
				if ("success".equals(status)) {
					// The follow-up steps run only on "success" and in this order: mark the source
					// completed, find the new reverse voucher, call the after-hook with that
					// voucher's id, then refresh the module status.
					String sql = FinanceCheckerUtil.getUpdateSourceCompleted(sTranId, moduleName);
					if (!StringLib.isEmpty(sql)) CawDs.getSqlResult(sql);
					SqlTable mainTable = getVoidVoucher(moduleName, sTranId);
					if (mainTable != null && mainTable.size() > 0) {
						VoucherLib.afterVoidVoucher(beId, moduleName, sTranId, mainTable.getLong(1, "id"));
					}
					ModuleStatusChecker.updateModuleStatus(myEntity, myEntity);
					response.setPass(true);
					response.setInfo(CawGlobal.getMess("ce01_ac.voidSuccess"));
					response.setInfo_desc(CawGlobal.getMess("ce01_ac.voidSuccess"));
					return response;
				}
				else if ("noVoucher".equals(status)) {
					response.setPass(true);
					response.setInfo(CawGlobal.getMess("ce01_ac.voidSuccess"));
					response.setInfo_desc(CawGlobal.getMess("ce01_ac.voidSuccess"));
					return response;
				}
				else if ("exists".equals(status)) {
					response.setPass(false);
					response.setInfo(CawGlobal.getMess("ce01_ac.voidExists"));
					response.setInfo_desc(CawGlobal.getMess("ce01_ac.voidExists"));
					return response;
				}
				else {
					response.setPass(false);
					response.setInfo(CawGlobal.getMess("ce01_ac.voidFail"));
					response.setInfo_desc(CawGlobal.getMess("ce01_ac.voidFail"));
					return response;
				}
			}
			else {
				response.setPass(false);
				response.setInfo(CawGlobal.getMess("ce01_ac.voidFail"));
				response.setInfo_desc(CawGlobal.getMess("ce01_ac.voidFail"));
				return response;
			}
		}
		// Reached only when the procedure returned no list at all.
		response.setPass(false);
		response.setInfo(CawGlobal.getMess("ce01_ac.voidFail"));
		response.setInfo_desc(CawGlobal.getMess("ce01_ac.voidFail"));

		return response;
	}

	public CheckMsg unVoidVoucher(long uId, long beId, SqlEntity myEntity, String moduleName) {
		// Same as the full overload with needCheck true.
		return unVoidVoucher(uId, beId, myEntity, moduleName, true);
	}

	public CheckMsg unVoidVoucher(long uId, long beId, SqlEntity myEntity, String moduleName, boolean needCheck) {
		CheckMsg response = new CheckMsg();
		// A uId of 0 means the current session user performs the unvoid.
		if (uId == 0) {
			uId = CawContext.getUser().getUid();
		}
		if (needCheck) {
			response = VoucherLib.beforeUnVoidVoucher(beId, myEntity, moduleName);
			if (response != null && !response.isPass()) {
				return response;
			}
			// As on the void path, preChecking false marks the real run. With needCheck false, the
			// default pass state of the new CheckMsg decides.
			response = preUnvoidVoucherChecking(beId, myEntity, moduleName, false);
		}
		if (!response.isPass() ){
			return response;
		}
		SqlTable mainData = myEntity.getMainData();
		long sTranId = mainData.getLong(1, "id");
		// The reverse voucher row is read before the procedure runs, so its id, code and sysJson
		// are at hand for the after-hook and for markSnReuse.
		SqlTable mainTable = getVoidVoucher(moduleName, sTranId);
		List<SqlTable> myTables = instanceUnVoid(beId, uId, sTranId, moduleName,  myEntity.getMainTableName());
		if (myTables != null) {
			SqlTable myResult = myTables.get(0);
			if (myResult != null && myResult.size() > 0) {
				String status = myResult.getString(1, "status");
				if ("success".equals(status)) {
					// The extra true selects the unvoid form of the statement that marks the
					// source completed.
					String sql = FinanceCheckerUtil.getUpdateSourceCompleted(sTranId, moduleName, true);
					if (!StringLib.isEmpty(sql)) CawDs.getSqlResult(sql);
					if (mainTable != null && mainTable.size() > 0) {
						VoucherLib.afterUnVoidVoucher(beId, moduleName, sTranId, mainTable.getLong(1,"id"));
					}
					ModuleStatusChecker.updateModuleStatus(myEntity, myEntity);
					// Releases the serial number of the reverse voucher, using the sysJson
					// captured before the procedure ran.
					markSnReuse(mainTable, moduleName, sTranId);
					response.setPass(true);
					response.setInfo(CawGlobal.getMess("ce01_ac.unvoidSuccess"));
					response.setInfo_desc(CawGlobal.getMess("ce01_ac.unvoidSuccess"));
					return response;
				}
				else if ("notExists".equals(status)) {
					response.setPass(true);
					response.setInfo(CawGlobal.getMess("ce01_ac.unvoidSuccess"));
					response.setInfo_desc(CawGlobal.getMess("ce01_ac.unvoidSuccess"));
					return response;
				}
				else {
					response.setPass(false);
					response.setInfo(CawGlobal.getMess("ce01_ac.unvoidFail"));
					response.setInfo_desc(CawGlobal.getMess("ce01_ac.unvoidFail"));
					return response;
				}
			}
			else {
				response.setPass(false);
				response.setInfo(CawGlobal.getMess("ce01_ac.unvoidFail"));
				response.setInfo_desc(CawGlobal.getMess("ce01_ac.unvoidFail"));
				return response;
			}
		}
		response.setPass(false);
		response.setInfo(CawGlobal.getMess("ce01_ac.unvoidFail"));
		response.setInfo_desc(CawGlobal.getMess("ce01_ac.unvoidFail"));

		return response;
	}

	// Finds the reverse voucher of a source transaction: the maint rows for the module and sTranId
	// that have reverse = 1. The callers read only row 1.
	private SqlTable getVoidVoucher(String moduleName, long sTranId) {
		StringBuilder sb = new StringBuilder();
		sb.append(" select id, code, sysJson");
		sb.append(" from maint");
		sb.append(" where ce01Module = '" + sqlText(moduleName)  + "'");
		sb.append(" and sTranId = " + sTranId);
		sb.append(" and reverse = 1");
		return CawDs.getSqlResult(sb.toString());
	}

	// Reads the sn and snId values from the generated-code JSON stored on the reverse voucher. It
	// hands them, together with the voucher code and the module's reuse setting, to
	// GenCodeLib.saveReuse. It returns without doing anything if there is no voucher, no JSON, no
	// code bean or no setting.
	private void markSnReuse(SqlTable mainTable, String moduleName, long sTranId) {
		if (mainTable == null || mainTable.size() == 0) {
			return;
		}
		String sysJson = mainTable.getString(1, "sysJson");
		if (!StringLib.isEmpty(sysJson)) {
			JSONObject autoGenCodeJson = JSON.parseObject( sysJson);
			if (autoGenCodeJson != null) {
				AutoGenCodeLocal autoGenCodeEJB = null;
				try {
					autoGenCodeEJB = JNDILocator.getInstance().
							lookupEJB(AutoGenCodeEJB.class, AutoGenCodeLocal.class);
				} catch (NamingException e) {
					CawLog.logException(e);
				}
				if (autoGenCodeEJB == null) {
					return;
				}
				GenCodeSetting genCodeSetting = autoGenCodeEJB.getGenCodeSetting(moduleName);
				if (genCodeSetting == null) {
					return;
				}
				GenCodeLib.saveReuse(0L, autoGenCodeJson.getString("sn"), ConvertLib.toLong(autoGenCodeJson.getString("snId")), "1", mainTable.getString(1, "code"), genCodeSetting.isReuseDelSerialNo(), "");
			}
		}

	}

	// Expects beId, moduleName, tranId and an optional voidDate in the request. It always answers
	// HTTP 200 with success, message and voucherId, so a failure shows only as success false. The
	// checks run in order: beId, module, tranId, then loading the entity.
	public Response voidTran(JSONObject data) {
		JSONObject result = new JSONObject();
		result.put("success", false);
		result.put("message", "");
		result.put("voucherId", 0L);
		long beId = ConvertLib.toLong(data.get("beId"));
		String moduleName = ConvertLib.toString(data.get("moduleName"));
		long tranId = ConvertLib.toLong(data.get("tranId"));
		// An empty or unparsable date is passed on as is, and voidVoucher then picks its fallback
		// date.
		Date voidDate = DateLib.parseDate(ConvertLib.toString(data.get("voidDate")) );
		if (beId <= 0) {
			result.put("message", CawGlobal.getMess("ce01_ac.voidEJBErrorMissedBeId"));
			return Response.ok(result.toJSONString()).build();
		}
		if (StringLib.isEmpty(moduleName) || (CawGlobal.getModule(moduleName) == null)  ) {
			result.put("message", CawGlobal.getMess("ce01_ac.voidEJBErrorMissedModule"));
			return Response.ok(result.toJSONString()).build();
		}
		if (tranId <= 0) {
			result.put("message", CawGlobal.getMess("ce01_ac.voidEJBErrorMissedTranId"));
			return Response.ok(result.toJSONString()).build();
		}
		SqlEntity myEntity = null;
		SeReadParam param = new SeReadParam(moduleName);
		param.setEntityId(tranId);
		// A null load result is reported as an invalid entity, and no void is attempted.
		EntityResult entityResult = curdEJB.loadEntity(param);
		if (entityResult != null) {
			myEntity = entityResult.getEntity();
		} else {
			result.put("message", CawGlobal.getMess("ce01_ac.voidEJBErrorInvalidEntity"));
			return Response.ok(result.toJSONString()).build();
		}
		CheckMsg msg = voidVoucher(CawContext.getUser().getUid(), beId, myEntity, moduleName, voidDate);
		if (msg != null) {
			if (msg.isPass()) {
				result.put("success", true);
				// After a successful void, the reverse voucher is looked up through the viewJl
				// search with the same module, source id and reverse filter as getVoidVoucher.
				// voucherId stays 0 if the search bean or the row is missing.
				MacSearchLocal search = MacEJBLib.getMacSearchEJB();
				if (search != null) {
					List<FormatCond> appendConds = new ArrayList<>();
					appendConds.add(MacUtil.simpleCond("ce01Module", "=", moduleName));
					appendConds.add(MacUtil.simpleCond("sTranId", "=", tranId + ""));
					appendConds.add(MacUtil.simpleCond("reverse", "=", "1"));
					SqlTable journalVoucher = search.searchData(beId, "viewJl", null, appendConds);
					if (journalVoucher != null && journalVoucher.size() > 0) {
						result.put("voucherId", journalVoucher.getLong(1, "id"));
					}
				}
			}
			// The described message is returned whether the void passed or failed.
			result.put("message", msg.getInfo_desc());
		} else {
			result.put("message", CawGlobal.getMess("ce01_ac.voidEJBErrorGeneral"));
		}
		return Response.ok(result.toJSONString()).build();
	}

	// Takes the same request keys as voidTran except voidDate, and answers in the same always-200
	// shape without a voucherId.
	public Response unvoidTran(JSONObject data) {
		JSONObject result = new JSONObject();
		result.put("success", false);
		result.put("message", "");
		long beId = ConvertLib.toLong(data.get("beId"));
		String moduleName = ConvertLib.toString(data.get("moduleName"));
		long tranId = ConvertLib.toLong(data.get("tranId"));
		if (beId == 0) {
			result.put("message", CawGlobal.getMess("ce01_ac.voidEJBErrorMissedBeId"));
			return Response.ok(result.toJSONString()).build();
		}
		if (StringLib.isEmpty(moduleName) || (CawGlobal.getModule(moduleName) == null)  ) {
			result.put("message", CawGlobal.getMess("ce01_ac.voidEJBErrorMissedModule"));
			return Response.ok(result.toJSONString()).build();
		}
		if (tranId <= 0) {
			result.put("message", CawGlobal.getMess("ce01_ac.voidEJBErrorMissedTranId"));
			return Response.ok(result.toJSONString()).build();
		}
		SqlEntity myEntity = null;
		SeReadParam param = new SeReadParam(moduleName);
		param.setEntityId(tranId);
		EntityResult entityResult = curdEJB.loadEntity(param);
		if (entityResult != null) {
			myEntity = entityResult.getEntity();
		} else {
			result.put("message", CawGlobal.getMess("ce01_ac.voidEJBErrorInvalidEntity"));
			return Response.ok(result.toJSONString()).build();
		}
		CheckMsg msg = unVoidVoucher(CawContext.getUser().getUid(), beId, myEntity, moduleName);
		if (msg != null) {
			if (msg.isPass()) {
				result.put("success", true);
			}
			result.put("message", msg.getInfo_desc());
		} else {
			result.put("message", CawGlobal.getMess("ce01_ac.unvoidEJBErrorGeneral"));
		}
		return Response.ok(result.toJSONString()).build();
	}

	// Runs the same checks as the real void but sets justPreChecking true for the save checkers.
	public CheckMsg preVoidVoucherChecking(long uId, long beId, SqlEntity myEntity, String moduleName, Date voidDate) {
		return preVoidVoucherChecking(uId, beId, myEntity, moduleName, voidDate, true);
	}

	// Returns the first failure among these checks, in order: entity and main data present, search
	// bean found, module known, void date not frozen, status "Y", not locked, not settled,
	// accounting period open, ledger and deposit date order, intercompany origin, save checkers,
	// reverse code setup.
	public CheckMsg preVoidVoucherChecking(long uId, long beId, SqlEntity myEntity, String moduleName, Date voidDate, boolean preChecking) {
		CheckMsg response = new CheckMsg();
		response.setPass(true);
		if (myEntity == null) {
			response.setPass(false);
			response.setInfo("Entity is null");
			response.setInfo_desc("Entity is null");
			return response;
		}
		SqlTable mainData = myEntity.getMainData();
		if (mainData == null || mainData.size() <= 0) {
			response.setPass(false);
			response.setInfo("mainData is null");
			response.setInfo_desc("mainData is null");
			return response;
		}
		// The search bean is only required to exist here; this method never calls it.
		MacSearchLocal search = MacEJBLib.getMacSearchEJB();
		if (search == null) {
			response.setPass(false);
			response.setInfo("search is null");
			response.setInfo_desc("search is null");
			return response;
		}
		long sTranId = mainData.getLong(1, "id");
		Module module = CawGlobal.getModule(moduleName);
		if (module == null) {
			response.setPass(false);
			response.setInfo(CawGlobal.getMess("not_found.module"));
			response.setInfo_desc(CawGlobal.getMess("not_found.module"));
			return response;
		}
		if (checkVoidDateFrozen(myEntity, moduleName, voidDate)) {
			response.setPass(false);
			response.setInfo(CawGlobal.getMess("ce01_ac.voidTDateFrozen"));
			response.setInfo_desc(CawGlobal.getMess("ce01_ac.voidTDateFrozen"));
			return response;
		}
		String status = mainData.getString(1, "status");
		// Only records whose status is exactly "Y" can be voided.
		if (!"Y".equals(status)) {
			response.setPass(false);
			response.setInfo(CawGlobal.getMess("ce01_ac.voidNonApprove"));
			response.setInfo_desc(CawGlobal.getMess("ce01_ac.voidNonApprove"));
			return response;
		}
		// The lock test applies only to modules whose main table has a locked field.
		if (mainData.isFieldExist("locked") && mainData.getBoolean(1, "locked")) {
			response.setPass(false);
			response.setInfo(CawGlobal.getMess("ce01_ac.voidLocked"));
			response.setInfo_desc(CawGlobal.getMess("ce01_ac.voidLocked"));
			return response;
		}
		// checkVoidMessage returns a message key, which is translated for both info fields.
		String settleMessage = checkVoidMessage(myEntity);
		if (!StringLib.isEmpty(settleMessage)) {
			response.setPass(false);
			response.setInfo(CawGlobal.getMess(settleMessage));
			response.setInfo_desc(CawGlobal.getMess(settleMessage));
			return response;
		}

		// The period and date-order checks run only when a void date was given.
		if (!DateLib.isEmptyDate(voidDate)) {
			SqlTable myTable = MacUtil.getAccprdTable(beId, voidDate);
			// The void date must fall in an enabled accounting period. %module% in the error is
			// replaced with a label for the period setting.
			if(!FinanceUtil.isEnablePeriodExists(beId, myTable)) {
				String errorMsg = FinanceUtil.getAccPrdMissingError(FinanceUtil.notExistsPeriod(beId, myTable));
				errorMsg = errorMsg.replace("%module%", "[" + CawGlobal.getMess("ce01_core.accountPeriodSetting") + "]");
				response.setPass(false);
				response.setInfo(errorMsg);
				response.setInfo_desc(errorMsg);
				return response;
			}
			//check void date < source record ar/ap ledger expired date
			if (module.getParam().containsKey("arLedger") || module.getParam().containsKey("apLedger")) {
				StringBuffer sb = new StringBuffer();
				sb.append("select m.id moduleId, m.ce01Module, m.tDate, m.expiredDate ");
				if (module.getParam().containsKey("arLedger"))
					sb.append("from mainrecreg m, recregt n ");
				else
					sb.append("from mainpayreg m, payregt n ");
				sb.append("where m.beId = " + beId);
				sb.append(" and m.expired = 1");
				sb.append(" and m.expiredDate > '" + DateLib.dateToString(voidDate) + "'");
				sb.append(" and m.id = n.hId");
				sb.append(" and n.settleType = 'invoice'");
				sb.append(" and n.sTranType = '").append(moduleName).append("'");
				sb.append(" and n.sTranId = ").append(sTranId);
				sb.append(" union all ");
				sb.append("select m.id moduleId, m.ce01Module, m.tDate, m.expiredDate ");
				sb.append("from mainarapallo m, arapallot n ");
				sb.append("where m.beId = " + beId);
				sb.append(" and m.expired = 1");
				sb.append(" and m.expiredDate > '" + DateLib.dateToString(voidDate) + "'");
				sb.append(" and m.id = n.hId");
				sb.append(" and n.sTranType = '").append(moduleName).append("'");
				sb.append(" and n.sTranId = ").append(sTranId);
				myTable = CawDs.getSqlResult(sb.toString());
				if (myTable != null && myTable.size() > 0) {
					String mess = CawGlobal.getMess(module.getParam().containsKey("arLedger") ?
							"ce01_ac.voidDateARError" : "ce01_ac.voidDateAPError");
					response = CheckMsgLib.createMsg(AcError.VOID_MESSAGE, mess);
					response.setInfo_desc(mess);
					response.setJsonStr(MacJSONUtil.objectToJson(myTable));
					return response;
				}
			}
			//check void date < expired date of voided deposit application records using this record
			List<String> tarModuleList = BsFlowAccLib.getDepUtilisedRefModule(moduleName);
			if (tarModuleList != null && tarModuleList.size() > 0) {
				StringBuffer sb = new StringBuffer();
				for  (String tarModuleName : tarModuleList) {
					Module tarModule = CawGlobal.getModule(tarModuleName);
					if (tarModule != null && tarModule.getParam().containsKey("depoAppFooter")) {
						String tarMainTableName = tarModule.getMainTable();
						String depoFooterName = ConvertLib.toString(tarModule.getParam().get("depoAppFooter"));
						// " union all " is added only between parts, never in front of the first
						// one.
						if (!sb.toString().isEmpty()) {
							sb.append(" union all ");
						}
						sb.append("select m.id moduleId, m.ce01Module, m.tDate, m.expiredDate ");
						sb.append("from " + tarMainTableName + " m, " + depoFooterName + " n ");
						sb.append("where m.beId = " + beId);
						sb.append(" and m.expired = 1");
						sb.append(" and m.expiredDate > '" + DateLib.dateToString(voidDate) + "'");
						sb.append(" and m.id = n.hId");
						sb.append(" and n.sTranType = '").append(moduleName).append("'");
						sb.append(" and n.sTranId = ").append(sTranId);
					}
				}
				if (!sb.toString().isEmpty()) {
					myTable = CawDs.getSqlResult(sb.toString());
					if (myTable != null && myTable.size() > 0) {
						String mess = CawGlobal.getMess("ce01_ac.voidDateEarlierThanInvoiceVoidDate");
						response = CheckMsgLib.createMsg(AcError.VOID_MESSAGE, mess);
						response.setInfo_desc(mess);
						response.setJsonStr(MacJSONUtil.objectToJson(myTable));
						return response;
					}
				}
			}
		}
		// A journal ("jl") with a nonzero fromInterCoId cannot be voided unless isFromInterco
		// exists and is true. Example: fromInterCoId 12 on a record with no isFromInterco field
		// fails.
		if (MacUtil.isIn(moduleName, new String[]{"jl"})) {
			long fromInterCoId = mainData.getLong(1, "fromInterCoId");
			if (fromInterCoId != 0L && (!mainData.isFieldExist("isFromInterco") || (!mainData.getBoolean(1, "isFromInterco")))) {
				response.setPass(false);
				response.setInfo(CawGlobal.getMess("ce01_ac.cannotVoidFromInterco"));
				response.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotVoidFromInterco"));
				return response;
			}
		}
		// Modules with multi-flow tables apply the same rule to multiFlowSrcId.
		if (module.getParam().containsKey("acMultiFlowTable")) {
			long fromInterCoId = mainData.getLong(1, "multiFlowSrcId");
			if (fromInterCoId != 0L && (!mainData.isFieldExist("isFromInterco") || (!mainData.getBoolean(1, "isFromInterco")))) {
				response.setPass(false);
				response.setInfo(CawGlobal.getMess("ce01_ac.cannotVoidFromInterco"));
				response.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotVoidFromInterco"));
				return response;
			}
		}
		// Runs the module's before-save checkers with acAction "void" and the void date. Posting
		// checks and lock-date checks are skipped, since those are covered elsewhere.
		if (myEntity != null) {
			long tranId = myEntity.getMainData().getLong(1, "id");
			SeSaveParam tranSaveParam = new SeSaveParam(moduleName);
			tranSaveParam.setSqlEntity(myEntity);
			tranSaveParam.setEntityId(tranId);
			tranSaveParam.getJsonParam().put("acAction", "void");
			tranSaveParam.getJsonParam().put("voidDate", voidDate);
			tranSaveParam.getJsonParam().put("justPreChecking", preChecking);
			tranSaveParam.getJsonParam().put("skipPostingChecking", true);
			tranSaveParam.getJsonParam().put("skipLockDateChecking", true);
			CheckerLib.runChecker(tranSaveParam, CheckType.SAVE, CheckRange.BEFORE);
			// Returns the first failing checker message. If the checkers failed without one, it
			// falls back to the generic voidFail message.
			if (!tranSaveParam.isPass()) {
				if (tranSaveParam.getMsgs() != null && tranSaveParam.getMsgs().size() > 0) {
					for(CheckMsg msg : tranSaveParam.getMsgs()) {
						if (msg != null && !msg.isPass()) {
							response = msg;
							response.setPass(false);
							return response;
						}
					}
					response.setPass(false);
					response.setInfo(CawGlobal.getMess("ce01_ac.voidFail"));
					response.setInfo_desc(CawGlobal.getMess("ce01_ac.voidFail"));
					return response;
				}
				response.setPass(false);
				response.setInfo(CawGlobal.getMess("ce01_ac.voidFail"));
				response.setInfo_desc(CawGlobal.getMess("ce01_ac.voidFail"));
				return response;
			}
		}
		// Last check: the reverse code must be obtainable. This passes with the "generate" rule or
		// a non-empty suffix. Example: any other rule with suffix "" fails with an HTML message.
		String reverseCodeRule = FinanceUtil.getReverseCodeRule(beId);
		String reverseCodeSuffix = FinanceUtil.getReverseCodeSuffix(beId);
		if ("generate".equals(reverseCodeRule) || !StringLib.isEmpty(reverseCodeSuffix)) {
			return response;
		}
		Map<String, Object> params = new HashMap<>();
		params.put("beId", beId);
		params.put("postingModuleName", moduleName);
		response.setPass(false);
		response.setInfo(CawGlobal.getMess("Suffix is empty"));
		// The parameters are written as JSON with double quotes swapped for single quotes, so they
		// fit inside the double-quoted onclick attribute. Example: {"beId":5} becomes {'beId':5}.
		response.setInfo_desc(CawGlobal.getMess(CawGlobal.getMess("ce01_ac.suffixIsEmpty").replace("%module%", "<a onclick=\"top.myApp.openFrame('financeFile'," + JSONObject.toJSONString(params).replace("\"", "\'") + ")\">[" + CawGlobal.getMess("ce01_ac.financeSetting") + "]</a>")));
		response.setHtmlMessage(true);
		return response;
	}

	// Returns a message key when something still in force uses this transaction, otherwise "". It
	// checks register detail rows settling the invoice, then AR/AP allocation rows, then deposit
	// footers in every cached module. Only rows whose header has expired = 0 count.
	public String checkVoidMessage(SqlEntity myEntity) {
		String moduleName = myEntity.getModuleType();
		long beId = myEntity.getMainData().getLong(1, "beId");
		long sTranId = myEntity.getMainData().getLong(1, "id");
		Module module = CawGlobal.getModule(moduleName);
		String chkTable = "";
		StringBuffer sb = new StringBuffer();
		sb.append(" beId = ").append(beId);
		sb.append(" and settleType = 'invoice'");
		sb.append(" and sTranType = '").append(moduleName).append("'");
		sb.append(" and sTranId = ").append(sTranId);
		if (module.getParam().containsKey("arLedger")) {
			chkTable = "recregt";
			sb.append(" and exists(select null from mainrecreg m where t.hId = m.id and m.expired = 0)");
		}
		if (module.getParam().containsKey("apLedger")) {
			chkTable = "payregt";
			sb.append(" and exists(select null from mainpayreg m where t.hId = m.id and m.expired = 0)");
		}
		if (!StringLib.isEmpty(chkTable)) {
			StringBuilder sql = new StringBuilder();
			sql.append(" select 1 ");
			sql.append(" from " + chkTable + " t ");
			sql.append(" where ");
			sql.append(sb.toString());
			SqlTable payregt = CawDs.getSqlResult(sql.toString());
			if (payregt != null && payregt.size() > 0) {
				return "ce01_ac.voidSettledInvoice";
			}
		}
		// Allocation rows count for both AR and AP ledger modules.
		if (module.getParam().containsKey("arLedger") || module.getParam().containsKey("apLedger")) {
			StringBuffer spArap = new StringBuffer();
			spArap.append(" select 1 ");
			spArap.append(" from arapallot t");
			spArap.append(" where beId = ").append(beId);
			spArap.append(" and sTranType = '").append(moduleName).append("'");
			spArap.append(" and sTranId = ").append(sTranId);
			spArap.append(" and exists(select null from mainarapallo m where t.hId = m.id and m.expired = 0)");
			SqlTable payregt = CawDs.getSqlResult(spArap.toString());
			if (payregt != null && payregt.size() > 0) {
				return "ce01_ac.voidSettledInvoice";
			}
		}
		// The two arrays are paired by index: an AR deposit source is checked against AR footers,
		// and an AP source against AP footers.
		String[] depoSources = new String[] {"arDepoSource", "apDepoSource"};
		String[] depoFooters = new String[] {"arDepoFooter", "apDepoFooter"};
		for (int i = 0; i < depoSources.length; i++) {
			if (module.getParam().containsKey(depoSources[i])) {
				// Scans every module name in the module cache. arapAllo is always included and is
				// read from the table arapallot instead of from a footer parameter.
				List moduleList = CawCache.getCache("moduleCache").getKeys();
				for (Object name : moduleList) {
					Module myModule = CawGlobal.getModule(ConvertLib.toString(name));
					if (myModule != null && (myModule.getParam().containsKey(depoFooters[i]) || "arapAllo".equals(name))) {
						String depoFooter = myModule.getParam().get(depoFooters[i]);
						if ("arapAllo".equals(name))
							depoFooter = "arapallot";
						// sb is replaced here, so the register condition built above does not leak
						// into these queries.
						sb = new StringBuffer();
						sb.append(" beId = ").append(beId);
						sb.append(" and sTranType = '").append(moduleName).append("'");
						sb.append(" and sTranId = ").append(sTranId);
						sb.append(" and exists(select null from " + myModule.getMainTable() + " m where t.hId = m.id and m.expired = 0)");
						StringBuilder sql = new StringBuilder();
						sql.append(" select 1 ");
						sql.append(" from " + depoFooter + " t ");
						sql.append(" where ");
						sql.append(sb.toString());
						SqlTable payregt = CawDs.getSqlResult(sql.toString());
						if (payregt != null && payregt.size() > 0) {
							return "ce01_ac.voidUsedDeposit";
						}
					}
				}
			}
		}
		return "";
	}

	// Blocks an unvoid when the record refers to transactions that have since been voided. A
	// register's detail rows, or a deposit footer's rows, are checked against their source tables
	// for expired = 1. Locators point the UI at the rows that caused the failure.
	public CheckMsg checkUnVoidMessage (SqlEntity myEntity) {
		CheckMsg response = new CheckMsg();
		response.setPass(true);
		String moduleName = myEntity.getModuleType();
		Module module = CawGlobal.getModule(moduleName);
		if ("recReg".equals(moduleName) || "payReg".equals(moduleName)) {
			String checkTableName = "";
			if ("recReg".equals(moduleName))
				checkTableName = "recregt";
			else if ("payReg".equals(moduleName))
				checkTableName = "payregt";
			if (!StringLib.isEmpty(checkTableName)) {
				SqlTable checkTable = myEntity.getData(checkTableName);
				if (checkTable != null && checkTable.size() > 0) {
					// Indexes the detail rows by type^v^id, so an id returned by the query can be
					// mapped back to its row number.
					TableStaticIndexAdapter checkTableIndex = new TableStaticIndexAdapter(checkTable) {
						public String getIndexKey() {
							return src.getValueStr(srcRow,"sTranType") + "^v^" + src.getValueStr(srcRow, "sTranId");
						}
					};
					checkTableIndex.action();
					// Groups positive ids by type into comma lists. Example: rows (inv,3), (inv,7)
					// and (dn,4) give inv → "3,7" and dn → "4".
					Map<String, String> tranIds = new HashMap<String, String>();
					for (int i = 1; i <= checkTable.size(); i++) {
						String sTranType = checkTable.getString(i, "sTranType");
						long id = checkTable.getLong(i, "sTranId");
						if (id > 0) {
							String ids = "";
							if (tranIds.containsKey(sTranType))
								ids = tranIds.get(sTranType);
							if (!StringLib.isEmpty(ids)) ids += ",";
							ids += id + "";
							tranIds.put(sTranType, ids);
						}
					}
					for (Map.Entry<String, String> entry : tranIds.entrySet()) {
						String tranType = entry.getKey();
						String tranId = entry.getValue();
						Module m = CawGlobal.getModule(tranType);
						if (m != null) {
							StringBuilder sb = new StringBuilder();
							sb.append(" select id");
							sb.append(" from " + m.getMainTable());
							sb.append(" where id in (" + tranId + ")");
							sb.append(" and expired = 1");
							SqlTable result = CawDs.getSqlResult(sb.toString());
							if (result != null && result.size() > 0) {
								for (int i = 1; i <= result.size(); i++) {
									long id = result.getLong(i, "id");
									// A positive seek result is the 1-based row number; zero or
									// less means the row was not found.
									int rowIndex = checkTableIndex.seek(tranType + "^v^" + id);
									if (rowIndex > 0) {
										MsgLocator locator = new MsgLocator(checkTableName, "sTranId");
										locator.setRow(rowIndex);
										response.getLocators().add(locator);
									}
								}
								// Only the first type with a voided match is reported, and the
								// locators cover every matching row of that type.
								response.setPass(false);
								response.setInfo(CawGlobal.getMess("ce01_ac.voidTranExists"));
								response.setInfo_desc(CawGlobal.getMess("ce01_ac.voidTranExists"));
								return response;
							}
						}
					}
				}
			}
		}
		// For deposit footers, each row is queried on its own, and the first voided source ends
		// the method with a single locator.
		String[] depoFooters = new String[] {"arDepoFooter", "apDepoFooter"};
		for (int i = 0; i < depoFooters.length; i++) {
			if (module.getParam().containsKey(depoFooters[i])) {
				String depoFooter = ConvertLib.toString(module.getParam().get(depoFooters[i]));
				SqlTable checkTable = myEntity.getData(depoFooter);
				if (checkTable != null && checkTable.size() > 0 && checkTable.isFieldExist("sTranType") && checkTable.isFieldExist("sTranId")) {
					for (int j = 1; j <= checkTable.size(); j ++) {
						String sTranType = checkTable.getString(j, "sTranType");
						long id = checkTable.getLong(j, "sTranId");
						Module myModule = CawGlobal.getModule(sTranType);
						if (id != 0L && myModule != null) {
							StringBuilder sb = new StringBuilder();
							sb.append(" select id");
							sb.append(" from " + myModule.getMainTable());
							sb.append(" where id = " + id);
							sb.append(" and expired = 1");
							SqlTable result = CawDs.getSqlResult(sb.toString());
							if (result != null && result.size() > 0) {
								MsgLocator locator = new MsgLocator(depoFooter, "sTranId");
								locator.setRow(j);
								response.getLocators().add(locator);
								response.setPass(false);
								response.setInfo(CawGlobal.getMess("ce01_ac.voidTranExists"));
								response.setInfo_desc(CawGlobal.getMess("ce01_ac.voidTranExists"));
								return response;
							}
						}
					}
				}
			}
		}
		return response;
	}

	public CheckMsg preUnvoidVoucherChecking(long beId, SqlEntity myEntity, String moduleName) {
		// Same as the full overload with preChecking true, so the checkers run as a preview.
		return preUnvoidVoucherChecking(beId, myEntity, moduleName, true);
	}

	// Checks in order: entity and data, search bean, module, posted reverse voucher, frozen date,
	// voided references, intercompany origin, save checkers. The first failure is returned.
	public CheckMsg preUnvoidVoucherChecking(long beId, SqlEntity myEntity, String moduleName, boolean preChecking) {
		CheckMsg response = new CheckMsg();
		response.setPass(true);
		if (myEntity == null) {
			response.setPass(false);
			response.setInfo("Entity is null");
			response.setInfo_desc("Entity is null");
			return response;
		}
		SqlTable mainData = myEntity.getMainData();
		if (mainData == null || mainData.size() <= 0) {
			response.setPass(false);
			response.setInfo("mainData is null");
			response.setInfo_desc("mainData is null");
			return response;
		}
		MacSearchLocal search = MacEJBLib.getMacSearchEJB();
		if (search == null) {
			response.setPass(false);
			response.setInfo("search is null");
			response.setInfo_desc("search is null");
			return response;
		}
		long sTranId = mainData.getLong(1, "id");
		Module module = CawGlobal.getModule(moduleName);
		if (module == null) {
			response.setPass(false);
			response.setInfo(CawGlobal.getMess("not_found.module"));
			response.setInfo_desc(CawGlobal.getMess("not_found.module"));
			return response;
		}
		//check posted maint's reverse record
		if (checkVoidPosted(beId, moduleName, sTranId)) {
			response.setPass(false);
			response.setInfo(CawGlobal.getMess("ce01_ac.unvoidPosted"));
			response.setInfo_desc(CawGlobal.getMess("ce01_ac.unvoidPosted"));
			return response;
		}

		// The frozen check uses the stored void date, not the current date.
		Date voidDate = (Date)mainData.getObject(1, "expiredDate");
		if (checkVoidDateFrozen(myEntity, moduleName, voidDate)) {
			response.setPass(false);
			response.setInfo(CawGlobal.getMess("ce01_ac.unvoidTDateFrozen"));
			response.setInfo_desc(CawGlobal.getMess("ce01_ac.unvoidTDateFrozen"));
			return response;
		}
		// response is replaced here, so a pass from checkUnVoidMessage carries on as the running
		// result.
		response = checkUnVoidMessage(myEntity);
		if (!response.isPass()) return response;
		if (MacUtil.isIn(moduleName, new String[]{"jl"})) {
			long fromInterCoId = mainData.getLong(1, "fromInterCoId");
			if (fromInterCoId != 0L && (!mainData.isFieldExist("isFromInterco") || (!mainData.getBoolean(1, "isFromInterco")))) {
				response.setPass(false);
				response.setInfo(CawGlobal.getMess("ce01_ac.cannotUnVoidFromInterco"));
				response.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotUnVoidFromInterco"));
				return response;
			}
		}
		if (module.getParam().containsKey("acMultiFlowTable")) {
			long fromInterCoId = mainData.getLong(1, "multiFlowSrcId");
			if (fromInterCoId != 0L && (!mainData.isFieldExist("isFromInterco") || (!mainData.getBoolean(1, "isFromInterco")))) {
				response.setPass(false);
				response.setInfo(CawGlobal.getMess("ce01_ac.cannotUnVoidFromInterco"));
				response.setInfo_desc(CawGlobal.getMess("ce01_ac.cannotUnVoidFromInterco"));
				return response;
			}
		}
		if (myEntity != null) {
			long tranId = myEntity.getMainData().getLong(1, "id");
			SeSaveParam tranSaveParam = new SeSaveParam(moduleName);
			// The checkers receive ClassLib.copyObject of the entity rather than the entity
			// itself, unlike the void path.
			tranSaveParam.setSqlEntity(ClassLib.copyObject(myEntity));
			tranSaveParam.setEntityId(tranId);
			tranSaveParam.getJsonParam().put("acAction", "unvoid");
			tranSaveParam.getJsonParam().put("justPreChecking", preChecking);
			tranSaveParam.getJsonParam().put("skipPostingChecking", true);
			tranSaveParam.getJsonParam().put("skipLockDateChecking", true);
			CheckerLib.runChecker(tranSaveParam, CheckType.SAVE, CheckRange.BEFORE);
			if (!tranSaveParam.isPass()) {
				if (tranSaveParam.getMsgs() != null && tranSaveParam.getMsgs().size() > 0) {
					for(CheckMsg msg : tranSaveParam.getMsgs()) {
						if (msg != null && !msg.isPass()) {
							response = msg;
							response.setPass(false);
							return response;
						}
					}
					response.setPass(false);
					response.setInfo(CawGlobal.getMess("ce01_ac.unvoidFail"));
					response.setInfo_desc(CawGlobal.getMess("ce01_ac.unvoidFail"));
					return response;
				}
				response.setPass(false);
				response.setInfo(CawGlobal.getMess("ce01_ac.unvoidFail"));
				response.setInfo_desc(CawGlobal.getMess("ce01_ac.unvoidFail"));
				return response;
			}
		}
		// The unvoid path has no reverse-code check, since the procedure is given an empty code.
		return response;
	}

	// True when the reverse voucher of this source, for this beId, exists with postStatus 'P'.
	public boolean checkVoidPosted(long beId, String moduleName, long sTranId) {
		String sql = "select id from maint where beId = " + beId + " and ce01Module = '" + sqlText(moduleName) + "' and sTranId = " + sTranId +
				" and postStatus = 'P' and reverse = 1";
		SqlTable maint = CawDs.getResult(sql);
		if (maint != null && maint.size() > 0) {
			return true;
		}

		return false;
	}

	// True when the date is inside a frozen range. An empty date is never frozen. If any frozen
	// setting rows exist, frozen dates come from the database for the module's date column.
	// Otherwise they come from cached lock-date settings. A frozen date that is not before the
	// void date blocks. Example: a frozen date equal to the void date blocks, and one a day
	// earlier does not.
	public boolean checkVoidDateFrozen(SqlEntity myEntity, String moduleName, Date voidDate) {
		if (DateLib.isEmptyDate(voidDate)) {
			return false;
		}
		SqlTable mainData = myEntity.getMainData();
		long beId = mainData.getLong(1, "beId");
		List<SqlTable> frozenSettings = MacUtil.getFrozenSetting(beId);
		if (frozenSettings != null && frozenSettings.size() > 0 && frozenSettings.get(0).size() > 0) {
			String columnName = "tDate";
			Module module = CawGlobal.getModule(moduleName);
			// The module's voucherDate parameter names the date column to match; tDate is the
			// default.
			if (module.getParam().containsKey("voucherDate")) {
				columnName = module.getParam().get("voucherDate");
			}
			StringBuffer buf = new StringBuffer();
			buf.append("select distinct d.frozenDate ");
			buf.append("from frozenfieldsetting a, frozensetting b, frozentype c, frozendate d ");
			buf.append("where a.beId = " + beId);
			buf.append(" and a.module = '" + moduleName + "'");
			buf.append(" and a.tableName = '" + module.getMainTable() + "'");
			buf.append(" and a.columnName = '" + columnName + "'");
			buf.append(" and a.hId = b.hId");
			buf.append(" and a.beId = b.beId");
			buf.append(" and a.module = b.module");
			buf.append(" and b.frozenTypeId = c.id");
			buf.append(" and c.expired = 0");
			buf.append(" and b.beId = d.beId");
			buf.append(" and b.frozenTypeId = d.frozenTypeId");
			SqlTable frozendate = CawDs.getResult(buf.toString());
			if (frozendate != null && frozendate.size() > 0) {
				for (int i = 1; i <= frozendate.size(); i++) {
					if (!((Date)frozendate.getValue(i, "frozenDate")).before(voidDate)) {
						return true;
					}
				}
			}
		} else {
			// Cache path: the module's lockDate entry lists frozen type codes in chkDate,
			// separated by ";". When skipChk is set, nothing is frozen.
			JSONObject moduleSetting = (JSONObject) CawCache.getObject("erp_lockDate", moduleName);
			SqlTable frozentype = (SqlTable) CawCache.getObject("erp_frozenType", 0L);
			SqlTable frozendate = (SqlTable) CawCache.getObject("erp_frozenDate", beId);
			if (moduleSetting != null && !moduleSetting.getBooleanValue("skipChk")) {
				ITableStaticIndex frozenTypeStaticIndex = new TableStaticIndexAdapter(
						frozentype) {
					public String getIndexKey() {
						return src.getValueStr(srcRow, "code");
					}
				};
				frozenTypeStaticIndex.action();
				ITableStaticIndex frozenStaticIndex = new TableStaticIndexAdapter(
						frozendate) {
					public String getIndexKey() {
						return src.getValueStr(srcRow, "frozenTypeId");
					}
				};
				frozenStaticIndex.action();
				String[] chkDate = moduleSetting.getString("chkDate").split(";");
				// Example: chkDate "A;B" checks types A and B. Each type that is found and not
				// expired is matched to its frozen date through the type id.
				for (String key : chkDate) {
					int index = frozenTypeStaticIndex.seek(key);
					if (index > 0 && !frozentype.getBoolean(index, "expired")) {
						int rec = frozenStaticIndex.seek(frozentype.getValueStr(index, "id"));
						if (rec > 0 && !((Date) (frozendate.getValue(rec, "frozenDate"))).before(voidDate)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
}
