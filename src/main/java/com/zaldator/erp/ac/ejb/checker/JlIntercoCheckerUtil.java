/*
 * Keeps the vouchers generated from a journal voucher in step with it; each generated voucher is
 * found by its fromInterCoId, which holds the source voucher's id. genIntercoVoucher may build one
 * voucher from the intercot lines when interVoucherType is normal. It also builds one voucher per
 * distinct non-zero multiFlowId on the t lines. Either kind reuses a voucher already generated for
 * it when one exists, passes through every GenerateVoucher hook, and is saved by
 * AcIntercoCheckerUtil. Deleting, voiding and unvoiding are carried to the generated vouchers
 * through the same fromInterCoId lookup. A null result means nothing failed, and the first failing
 * CheckMsg stops the run and is returned.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.ac.share.interfaces.GenerateVoucher;
import com.zaldator.erp.ac.share.util.VoucherUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.ejb.multiflow.MultiFactoryUtil;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

public class JlIntercoCheckerUtil {

	/**
	 * Same as the three-argument form with updateDate true, which is passed on to the save and
	 * delete of each generated voucher.
	 */
	public static CheckMsg genIntercoVoucher(SqlEntity entity, Connection conn) {
		return genIntercoVoucher(entity, conn, true);
	}
	
	/**
	 * Deletes every voucher generated from curJlId, with no extra condition and with updateDate
	 * true.
	 */
	public static CheckMsg deleteInterco(long curJlId, Connection conn) {
		return deleteInterco(curJlId,"", conn, true);
	}

	/**
	 * Works in two passes, so nothing is voided or unvoided unless every generated voucher first
	 * passes its check; with preChecking true only the first pass runs. acAction "void" voids, and
	 * any other value unvoids. Returns null on success, and also when the EJB lookup fails or
	 * curJlId is not positive.
	 */
	public static CheckMsg voidUnvoidIntercoRecord(String acAction, java.util.Date voidDate, long curJlId, boolean preChecking){
		CawEntityCurdAction curdEJB = null;
		try {
			curdEJB = JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
		} catch (NamingException e) {
			e.printStackTrace();
		}
		if (curdEJB == null) {
			return null;
		} 
		
		if(curJlId <= 0) {
			return null;
		}
		
		ArrayList<SqlEntity> entityList = new ArrayList<SqlEntity>();
		// Vouchers with reverse not 0 are left out, so only the unreversed generated vouchers are
		// checked and changed.
		SqlTable targetInterTranInfo = CawDs.getResult("select id from maint where fromInterCoId = " + curJlId + " and reverse = 0");
		if(targetInterTranInfo != null && targetInterTranInfo.size() > 0) {
			for(int i=1; i<=targetInterTranInfo.size(); i++) {
				SeReadParam intercoReadParam = new SeReadParam("jl");
				intercoReadParam.setEntityId(targetInterTranInfo.getLong(i, "id"));
				EntityResult intercoEntityResult = curdEJB.loadEntity(intercoReadParam);
				SqlEntity intercoEntity = intercoEntityResult.getEntity();
				SqlTable intercoMaint = intercoEntity.getMainData();
				// Adds an isFromInterco column to the loaded main table and sets it true, so the
				// entity handed to VoucherUtil below carries that flag.
				intercoMaint.addField(new SqlTableField("isFromInterco", Boolean.class));
				long intercoBeId = intercoMaint.getLong(1, "beId");
				
				intercoMaint.setValue(1, "isFromInterco", true);
				
				//check void or unvoid record
				CheckMsg msg = null;	
				String message = "";
				if(acAction.equals("void")) {
					msg = VoucherUtil.preVoidVoucherChecking(CawContext.getUser().getUid(), intercoBeId, intercoEntity, "jl", voidDate);
					message = CawGlobal.getMess("ce01_ac.cannotVoidInterco");
				}else {
					msg = VoucherUtil.preUnvoidVoucherChecking(intercoBeId, intercoEntity, "jl");
					message = CawGlobal.getMess("ce01_ac.cannotUnVoidInterco");
				}

				// On the first failing check, the localized reason is put ahead of VoucherUtil's
				// text, joined by <br>, and the message is marked as HTML so the break renders.
				if(!msg.isPass()) {
					msg.setInfo(message + "<br>" + msg.getInfo());
					msg.setInfo_desc(message + "<br>" + msg.getInfo_desc());
					msg.setHtmlMessage(true);
					return msg;
				}
				entityList.add(intercoEntity);
			}
			
			// Pre-check mode stops here, after every generated voucher has passed.
			if(preChecking) {
				return null;
			}
			
			
			// Second pass: the entities loaded and checked above are reused, so each one is acted
			// on in the state it was checked in.
			for(int i=0; i < entityList.size(); i++) {
				SqlEntity intercoEntity = entityList.get(i);
				long intercoBeId = intercoEntity.getMainData().getLong(1, "beId");
				if(acAction.equals("void")) {
					VoucherUtil.voidVoucher(CawContext.getUser().getUid(), intercoBeId, intercoEntity, "jl", voidDate, false);		
				} else {
					VoucherUtil.unVoidVoucher(CawContext.getUser().getUid(), intercoBeId, intercoEntity, "jl", false);
				}

			}
		}
		return null;

	}
	

	/**
	 * Rebuilds the vouchers generated from entity; when a build or save fails, the vouchers after
	 * it are left untouched.
	 */
	public static CheckMsg genIntercoVoucher(SqlEntity entity, Connection conn, boolean updateDate) {
		CheckMsg msg = null;
		SqlTable maint = entity.getMainData();
		SqlTable t = entity.getData("t");
		ArrayList<Long> multiFlowList = new ArrayList<Long>();
		// buf starts with -1, so the comma list handed to find_in_set is never empty; lines with
		// multiFlowId 5, 0, 5, 8 give multiFlowList [5, 8] and buf "-1,5,8".
		StringBuffer buf = new StringBuffer("-1");
		for(int i=1; i <= t.size(); i++) {
			if(t.getLong(i, "multiFlowId") !=  0) {
				if(!multiFlowList.contains(t.getLong(i, "multiFlowId"))) {
					multiFlowList.add(t.getLong(i, "multiFlowId"));
					buf.append("," + t.getLong(i, "multiFlowId"));
				}
			}
		}
		// For a source whose type is not normal, generated vouchers whose multiFlowId is not among
		// the flows still on its lines are deleted first; in the example above, a voucher
		// generated for flow 3 is removed, while those for 5 and 8 are kept for reuse.
		if (!maint.getValueStr(1, "interVoucherType").equals("normal")) {
			msg = deleteInterco(maint.getLong(1, "id"), " and !find_in_set(multiFlowId, '" + buf.toString() + "')", conn, updateDate);
		} 
		if (msg != null) {
			return msg;
		}
	
		// Year-end vouchers, and vouchers that were themselves generated from another voucher,
		// produce no further vouchers, so a generated voucher never generates again.
		if(maint.getValueStr(1, "voucherType").equals("yearEndVoucher") || maint.getLong(1, "fromInterCoId") != 0) {
			return msg;
		}
		
		// Only the normal type builds the single voucher from the intercot lines, and only when
		// intercot has rows.
		if(maint.getValueStr(1, "interVoucherType").equals("normal")) {
			SqlTable intercot = entity.getData("intercot");
			if(intercot != null && intercot.size() > 0) {
				SqlEntity intercoEntity = generateIntercoEntity(entity);
				if (intercoEntity == null) {
					return CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.genIntercoFail"));
				}
				SqlTable interco = intercoEntity.getMainData();
				long intercoId = interco.getLong(1, "id");			
				msg = AcIntercoCheckerUtil.saveIntercoRecord("jl", intercoId, intercoEntity, conn, updateDate);
				if(msg != null && !msg.isPass()) {
					return msg;
				}
			}
		}
		
		// The loop below is not reached when the entity access object is unavailable, so no flow
		// voucher is built in that case.
		SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
		if(curdEao == null) {
			return CheckMsgLib.createMsg(CawError.FAILED_DELETE, CawGlobal.getMess("SqlEntityEAOLocal is null"));
		}
		
		
		for(int i=0; i <  multiFlowList.size(); i++) {
			long multiFlowId = multiFlowList.get(i);
			
			// tempT takes t's structure and, through the condition below, only the lines of the
			// current flow, in their original order.
			SqlTable tempT = t.genEmptyTable();
			ITableAppend append = new TableAppendAuto(tempT, t) {	
				public boolean condition() {	
					return t.getLong(incRow, "multiFlowId") == multiFlowId;
				}	
			};	
			append.action();
			// Each flow gets its own voucher built from only its lines; a failure to build or save
			// ends the run with that flow's message.
			SqlEntity intercoEntity = generateAutoIntercoEntity(entity, multiFlowId, tempT);
			if (intercoEntity == null) {
				return CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_ac.genIntercoFail"));
			}
			SqlTable interco = intercoEntity.getMainData();
			long intercoId = interco.getLong(1, "id");	
			msg = AcIntercoCheckerUtil.saveIntercoRecord("jl", intercoId, intercoEntity, conn, updateDate);
			if(msg != null && !msg.isPass()) {
				return msg;
			}
		}
	
		return msg;
	}
	
	/**
	 * cond is appended unchanged to the SQL after the fromInterCoId test, so it must start with a
	 * connective such as " and "; the empty string from the two-argument form adds no filter.
	 * Deletion stops at the first failed delete and leaves the later ones in place.
	 */
	public static CheckMsg deleteInterco(long curJlId, String cond, Connection conn, boolean updateDate) {
		SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
		if(curdEao == null) {
			return CheckMsgLib.createMsg(CawError.FAILED_DELETE, CawGlobal.getMess("SqlEntityEAOLocal is null"));
		}
		
		// A non-positive id selects nothing and returns success.
		if(curJlId <= 0) {
			return null;
		}
		
		//Delete the interco entities generated from this voucher
		SqlTable targetInterTranInfo = CawDs.getResult("select id from maint where fromInterCoId = " + curJlId + cond );
		if(targetInterTranInfo != null && targetInterTranInfo.size() > 0) {
			for(int i=1; i<=targetInterTranInfo.size(); i++) {
				long targetJlId = targetInterTranInfo.getLong(i, "id");
				CheckMsg msg = AcIntercoCheckerUtil.delIntercoRecord("jl", targetJlId, conn, updateDate);
				if(msg != null && !msg.isPass()) {
					return msg;
				}
			}
		}

		return null;
	}

	/**
	 * This reuses the first voucher already generated from this one without a flow when it exists, otherwise it
	 * creates a new one. The target company and date come from toBeId and toDate.
	 */
	private static SqlEntity generateIntercoEntity(SqlEntity entity) {
		SqlTable maint = entity.getMainData();		
		SqlTable maint_attach = entity.getData("maint_attach");		
		SqlTable maininterco = entity.getData("maininterco");
		SqlTable intercot = entity.getData("intercot");
		
		long id = maint.getLong(1, "id");
		long interCoId = 0;
		EntityResult intercoEntityResult = null;
		CawEntityCurdAction curdEJB = null;
		try {
			curdEJB = JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
		} catch (NamingException e) {
			e.printStackTrace();
		}
		if (curdEJB == null) {
			return null;
		}
		//check exist interco entity
		String sql = "SELECT a.id FROM maint a WHERE fromInterCoId = " + id + " and ifnull(multiFlowId, 0) = 0;";
		// Only a generated voucher with a null or 0 multiFlowId is reused here, because flow
		// vouchers are handled by generateAutoIntercoEntity; when several match, the first row
		// returned is used.
		SqlTable genIntercoVoucher = CawDs.getSqlResult(sql);
		
		if (genIntercoVoucher!= null && genIntercoVoucher.size() > 0) {
			interCoId = genIntercoVoucher.getLong(1, "id");
		}
		
		//load interco entity if exist, otherwise create a new one
		if (interCoId != 0) {
			SeReadParam intercoReadParam = new SeReadParam("jl");
			intercoReadParam.setEntityId(interCoId);
			intercoEntityResult = curdEJB.loadEntity(intercoReadParam);
		}else{
			SeCreateParam intercoCreateParam = new SeCreateParam("jl");
			intercoCreateParam.setMenuCode("jl");
			intercoEntityResult = curdEJB.createEntity(intercoCreateParam);	
		}
		SqlEntity intercoEntity = intercoEntityResult.getEntity();
		SqlTable genMaint = intercoEntity.getMainData();
		SqlTable genT = intercoEntity.getData("t");
		SqlTable genAttach = intercoEntity.getData("maint_attach");
		
		// A reused voucher keeps its own code unless maininterco has a non-empty code that
		// differs: stored "JL-7" with a maininterco code of "" stays "JL-7", and with "JL-9" it
		// becomes "JL-9"; a new voucher with an empty code takes the maininterco code.
		String code = genMaint.getString(1, "code");
		//use the maininterco code when it is set
		if(StringLib.isEmpty(code)) {
			code = maininterco.getString(1, "code");
		}
		if(!StringLib.isEmpty(maininterco.getString(1, "code")) && !maininterco.getString(1, "code").equals(code)) {
			code = maininterco.getString(1, "code");
		}
		genMaint.setValue(1, "beId", maint.getValue(1, "toBeId"));
		genMaint.setValue(1, "staffId", maint.getValue(1, "staffId"));
		genMaint.setValue(1, "tDate", maint.getValue(1, "toDate"));
		// fromInterCoId links the copy back to its source, which is how deleteInterco,
		// voidUnvoidIntercoRecord and the reuse query above find it later.
		genMaint.setValue(1, "fromInterCoId", id);
		genMaint.setValue(1, "code", code);	
		
		genMaint.setValue(1, "doctypeId", maininterco.getValue(1, "doctypeId"));	
		genMaint.setValue(1, "cnDeptId", maininterco.getValue(1, "cnDeptId"));	
		genMaint.setValue(1, "bankSlipNo", maininterco.getValue(1, "bankSlipNo"));	
		genMaint.setValue(1, "slmId", maininterco.getValue(1, "slmId"));	
		genMaint.setValue(1, "virDeptId", maininterco.getValue(1, "virDeptId"));	
		genMaint.setValue(1, "yearEndVoucher", maininterco.getValue(1, "yearEndVoucher"));	
		genMaint.setValue(1, "voucherType", maininterco.getValue(1, "voucherType"));	
			
		//clear generate entity's t
		genT.clear();
		
		// genT was emptied first, so a reused voucher ends up with exactly the current intercot
		// lines; id and hId are reset to 0 and iRev to 1, so no copied line carries the source
		// row's identity or revision.
		for(int i=1; i<=intercot.size(); i++) {
			int rec = SqlTableLib.copyRow(i, intercot, genT);

			genT.setValue(rec, "id", 0);
			genT.setValue(rec, "hId", 0);
			genT.setValue(rec, "iRev", 1);

			// Each line takes the header staffId, which was itself copied from the source header.
			genT.setValue(rec, "staffId", genMaint.getValue(1, "staffId"));
		}
		
		// Attachments are replaced in the same way, with their identity fields reset.
		genAttach.clear();
		
		for(int i=1; i<=maint_attach.size(); i++) {
			int rec = SqlTableLib.copyRow(i, maint_attach, genAttach);

			genAttach.setValue(rec, "id", 0);
			genAttach.setValue(rec, "hId", 0);
			genAttach.setValue(rec, "iRev", 1);

		}
				
		// Every GenerateVoucher implementation may adjust the new voucher before it is returned;
		// each receives the source entity as JSON, plus generateNormalIntercoEntity true, which
		// tells this path apart from the flow path.
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("entity",MacJSONUtil.objectToJson(entity));
		jsonObj.put("generateNormalIntercoEntity",true);
		List<GenerateVoucher> interfaces = MacUtil.getAllImplClassInstance("com.zaldator.erp.ac.share.interfaces.GenerateVoucher", GenerateVoucher.class);
		for(GenerateVoucher instance : interfaces){
			instance.beforeUpdateEntity(intercoEntity, JSON.toJSONString(jsonObj));
		}
		
		return intercoEntity;
	}

	/**
	 * Builds or updates the voucher for one flow from tempT, the source lines of that flow, and
	 * balances it by date and period with adjustment lines; it returns null when the EJB or the
	 * entity cannot be obtained.
	 */
	private static SqlEntity generateAutoIntercoEntity(SqlEntity entity, long multiFlowId, SqlTable tempT) {
		CawEntityCurdAction curdEJB = null;
		try {
			curdEJB = JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
		} catch (NamingException e) {
			e.printStackTrace();
		}
		if (curdEJB == null) {
			return null;
		}
		SqlEntity intercoEntity = null;
		// The voucher already generated for this source and flow is reused when one is found,
		// taking the first match.
		String sql = "SELECT a.id FROM maint a WHERE fromInterCoId = " + entity.getMainData().getLong(1, "id") + " and multiFlowId = " + multiFlowId;
		SqlTable genIntercoVoucher = CawDs.getSqlResult(sql);
		if (genIntercoVoucher!= null && genIntercoVoucher.size() > 0) {
			SeReadParam intercoReadParam = new SeReadParam("jl");
			intercoReadParam.setEntityId(genIntercoVoucher.getLong(1, "id"));
			EntityResult intercoEntityResult = curdEJB.loadEntity(intercoReadParam);
			intercoEntity = intercoEntityResult.getEntity();
		}else {
			SeCreateParam intercoCreateParam = new SeCreateParam("jl");
			intercoCreateParam.setMenuCode("jl");
			EntityResult intercoEntityResult = curdEJB.createEntity(intercoCreateParam);
			intercoEntity = intercoEntityResult.getEntity();
		}
		
		if (intercoEntity == null) {
			return null;
		}
		
		SqlTable maint = entity.getMainData();
		SqlTable attach = entity.getData("maint_attach");
		SqlTable genMaint = intercoEntity.getMainData();
		SqlTable genT = intercoEntity.getData("t");
		SqlTable genAttach = intercoEntity.getData("maint_attach");
		
		// genT is refilled with one blank row per tempT row, so that row i of each table lines up
		// for the field mapping below.
		genT.clear();
		
		for (int i = 1; i <= tempT.size();i++) {
			genT.addRow();
		}
		
		long tarBeId = 0;
		// The code expects two result sets from get_jlMultiFlow: the first row of the first gives
		// the target company tarBeId, and each row of the second maps a field named "table.field"
		// to a default value or formula; with fewer sets, tarBeId stays 0 and no field is mapped.
		List<SqlTable> results = CawDs.getResults("Call get_jlMultiFlow(" + multiFlowId + ")");
		if(results != null && results.size() >= 2) {
			SqlTable transTable = results.get(0);
			SqlTable fieldTable = results.get(1);
			tarBeId = transTable.getLong(1, "tarBeId");
			HashSet<String> fieldSet = new HashSet<String>();
			if(fieldTable != null && fieldTable.size() > 0) {
				for(int i=1; i<= fieldTable.size(); i++) {
					fieldSet.add(fieldTable.getValueStr(i, "fieldName"));
					// "t.amt" gives table t and field amt; the source is the source voucher's
					// table of that name, except for t, where only this flow's tempT lines are
					// used.
					String mapTable = fieldTable.getValueStr(i, "fieldName").split("\\.")[0];
					String mapField = fieldTable.getValueStr(i, "fieldName").split("\\.")[1];
					String defValue = fieldTable.getValueStr(i, "defValue");
					String defFormula = fieldTable.getValueStr(i, "defFormula");
					SqlTable tarTable = intercoEntity.getData(mapTable);
					SqlTable srcTable = entity.getData(mapTable);
					if(mapTable.equals("t")) {
						srcTable = tempT;
					}
	
					MultiFactoryUtil.setMultiFlowFormulaValue(tarTable, mapField, defValue, defFormula, maint, "maint", srcTable, mapTable);

				}
			}
		}
		
		// These header values are set after the mapping, so they override whatever the mapping
		// wrote to the same fields.
		genMaint.setValue(1, "beId", tarBeId);
		genMaint.setValue(1, "yearEndVoucher", false);	
		genMaint.setValue(1, "voucherType", "normal");
		genMaint.setValue(1, "interVoucherType", "intercoSingle");	
		genMaint.setValue(1, "multiFlowId", multiFlowId);
		genMaint.setValue(1, "fromInterCoId", maint.getLong(1, "id"));
		
		// virDeptId is cleared, here and on each line, when VirDeptUtil.enableVirDept is false for
		// the target company.
		if(!VirDeptUtil.enableVirDept(tarBeId)) {
			genMaint.setValue(1, "virDeptId", 0L);
		}
		
		// Decimal places, domestic currency and the adjustment account all come from the target
		// company; adjAccId stays 0 when its chart set has no account with adjExAcc = 1.
		int amtDeci = MacUtil.getAmtDecimal(tarBeId);
		long domCurId = MacUtil.getDomCurId(tarBeId);
		long adjAccId = 0;
		SqlTable adjTable = CawDs.getResult("select id from chacc where adjExAcc = 1 and coaSetId = " + MacUtil.getCoaSetId(tarBeId));
		if(adjTable != null && adjTable.size() > 0) {
			adjAccId = adjTable.getLong(1, "id");
		}
		
		// Both maps are keyed by tDate, monthlyPeriodId and weeklyPeriodId: balAmtMap sums each
		// group's signed domestic amount, and balIntMap keeps the group's last row, whose values
		// the adjustment line copies.
		HashMap<String, Integer> balIntMap = new HashMap<String, Integer>();
		HashMap<String, Double> balAmtMap = new HashMap<String, Double>();

		// Runs backwards, so deleting row i shifts only rows already handled and genT row i stays
		// aligned with tempT row i; accId comes from the source line's toAccId, and lines without
		// one are dropped.
		for(int i=genT.size(); i>0; i--) {
			genT.setValue(i, "accId", tempT.getValue(i, "toAccId"));
			genT.setValue(i, "staffId", tempT.getValue(i, "staffId"));
			genT.setValue(i, "debtorType", tempT.getValue(i, "debtorType"));
			genT.setValue(i, "creditorType", tempT.getValue(i, "creditorType"));
			genT.setValue(i, "c_d", tempT.getValue(i, "c_d"));
			if(genT.getLong(i, "accId") == 0) {
				genT.deleteRow(i);
			}
		}
		// After the deletions genT can be shorter than tempT, so c_d below is read from genT, where
		// it was copied before any row was deleted.
		for(int i=1; i<=genT.size(); i++) {
			genT.setValue(i, "multiFlowId", multiFlowId);
			
			if(!VirDeptUtil.enableVirDept(tarBeId)) {
				genT.setValue(i, "virDeptId", 0L);
			}else {
				if(genT.getLong(i, "virDeptId") == 0) {
					genT.setValue(i, "virDeptId", genMaint.getLong(1, "virDeptId"));
					
				}
			}	
			// Lines in the domestic currency get rate 1; others take openRate for the line date,
			// and keep the mapped rate when no rate is found.
			long curId = genT.getLong(i, "curId");
			java.util.Date tDate = (java.util.Date) genT.getValue(i, "tDate");
			if(domCurId == curId) {
				genT.setValue(i, "rate", 1);
			}else {
				SqlTable rateInfo = MacEJBLib.getQueryEJB().getRate(CawContext.getUser().getUid(), curId, domCurId, DateLib.dateToString(tDate));
				if(rateInfo != null && rateInfo.size() > 0) {
					genT.setValue(i, "rate", rateInfo.getValue(1, "openRate"));
				}
			}
			// c_d is read before it is flipped, so the line's side is reversed from the source,
			// and the sum adds domAmt times the new side. For example, amt 100 at rate 7.8 with
			// c_d 1 adds -780.0, and a domestic line of 770 with c_d -1 adds +770, which leaves
			// -10 for the group.
			int c_d = genT.getInteger(i, "c_d");
			double domAmt = MathLib.round(genT.getDouble(i, "amt") * genT.getDouble(i, "rate"), amtDeci);
			
			genT.setValue(i, "c_d", c_d * -1);				
			genT.setValue(i, "domAmt", domAmt);
			
			String mapKey = MacUtil.getKeyStr(genT,i,new String[]{"tDate","monthlyPeriodId","weeklyPeriodId"});	
			
			if(balAmtMap.containsKey(mapKey)) {
				double sumDomAmt = balAmtMap.get(mapKey);
				
				balIntMap.put(mapKey, i);
				balAmtMap.put(mapKey, sumDomAmt + domAmt * c_d * -1);
			}else {
				balIntMap.put(mapKey, i);
				balAmtMap.put(mapKey, domAmt * c_d * -1);
			}
		}
		
		// Each group whose sum is not zero at amtDeci places gets one adjustment line on adjAccId,
		// in domestic currency at rate 1; in the example, the sum -10 gives amt 10 with c_d 1,
		// which adds +10 and brings the group to zero.
		for(Map.Entry<String, Double> en : balAmtMap.entrySet()){
			if(MathLib.round(en.getValue(), amtDeci) != 0) {
				int index = balIntMap.get(en.getKey());
				double domAmt = MathLib.round(en.getValue(), amtDeci);
				
				int rowIndx = genT.addRow();
				genT.setValue(rowIndx, "accDesc", "");
				genT.setValue(rowIndx, "accId", adjAccId);
				genT.setValue(rowIndx, "curId", domCurId);
				genT.setValue(rowIndx, "rate", 1);
				genT.setValue(rowIndx, "amt", MathLib.abs(domAmt));
				genT.setValue(rowIndx, "domAmt", MathLib.abs(domAmt));
				genT.setValue(rowIndx, "c_d", domAmt > 0 ? -1 : 1);
				genT.setValue(rowIndx, "isAdj", true);
				genT.setValue(rowIndx, "multiFlowId", genT.getValue(index, "multiFlowId"));
				genT.setValue(rowIndx, "tDate", genT.getValue(index, "tDate"));
				genT.setValue(rowIndx, "monthlyPeriodId", genT.getValue(index, "monthlyPeriodId"));
				genT.setValue(rowIndx, "weeklyPeriodId", genT.getValue(index, "weeklyPeriodId"));
				genT.setValue(rowIndx, "virDeptId", genT.getValue(index, "virDeptId"));
				genT.setValue(rowIndx, "debtorType", genT.getValue(index, "debtorType"));
				genT.setValue(rowIndx, "creditorType", genT.getValue(index, "creditorType"));
			}
		}
		
		
		//attach
		genAttach.clear();
		// Attachments are copied from the source with their identity fields reset, as in
		// generateIntercoEntity.
		for(int i=1; i<=attach.size(); i++) {
			int rec = SqlTableLib.copyRow(i, attach, genAttach);
			genAttach.setValue(rec, "id", 0);
			genAttach.setValue(rec, "hId", 0);
			genAttach.setValue(rec, "iRev", 1);
		}
		// The hooks receive the source entity, this flow's lines, the flow id and a
		// generateAutoIntercoEntity flag.
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("entity",MacJSONUtil.objectToJson(entity));
		jsonObj.put("tempT",MacJSONUtil.objectToJson(tempT));
		jsonObj.put("multiFlowId", multiFlowId);
		jsonObj.put("generateAutoIntercoEntity",true);
		List<GenerateVoucher> interfaces = MacUtil.getAllImplClassInstance("com.zaldator.erp.ac.share.interfaces.GenerateVoucher", GenerateVoucher.class);
		for(GenerateVoucher instance : interfaces){
			instance.beforeUpdateEntity(intercoEntity, JSON.toJSONString(jsonObj));
		}

		return intercoEntity;
	}



}
