/*
 * Runs the save and delete checks for a fixed-asset disposal entity: each annotated method gets
 * the save or delete parameter and returns a CheckMsg to stop the action, or null to let it go on.
 * On save, the disposal date is checked against the asset's date and its latest voucher date.
 * Imports copy the asset's cost, departments, group, accounts and descriptions onto the record,
 * the group is matched against the asset, and blank accounts are filled from the group. Gain or
 * loss is then recomputed from the detail rows. Row 1 of the main table is shared state: domCost
 * and the accumulated amounts written by the asset checks are what reCalSummaryFields reads. On
 * delete, an after-SQL update is queued, and handleExceptionAfter turns its failure into a
 * failed-delete result.
 */
package com.zaldator.erp.fa.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeRunSqlDto;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityExceptionAdapter;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.fa.share.util.FixedAssetUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class FaDisposalChecker extends SqlEntityExceptionAdapter{



	/**
	 * Skips everything when the main table is empty or faId is 0, and otherwise applies two date
	 * rules in turn, both pointing the locator at famaindisposal.tDate.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
	public CheckMsg validateDisposalDate(SeSaveParam param){
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainData = entity.getMainData();
		if(mainData != null && mainData.size() > 0){
			long faId = mainData.getLong(1,"faId");
			Date tDate = (Date)mainData.getObject(1,"tDate");
			if(faId != 0L){
				SqlTable faTable = CawDs.getResult("select tDate from famainfa where id = "+faId);
				if(faTable != null && faTable.size() >  0){
					Date faDate = (Date)faTable.getValue(1,"tDate");
					// The test is strict, so a disposal on the asset's own date passes, while an
					// asset date one day after the disposal date fails.
					if(faDate.after(tDate)){
						final CheckMsg msg = CheckMsgLib.createMsg(
								CawError.FAILED_SAVE,
								CawGlobal.getMess("ce01_fa.disposalDateEarlierThanFaDate"));
						msg.setInfo_desc(CawGlobal.getMess("ce01_fa.disposalDateEarlierThanFaDate"));
						msg.getLocators().add(new MsgLocator("famaindisposal", "tDate"));
						return msg;
					}
				}
				// Reached when the asset date passed or no famainfa row was found for faId.
				Date latestVoucherDate = FixedAssetUtil.getLastestFAVoucherDate(faId);
				if(latestVoucherDate != null && latestVoucherDate.after(tDate)){
					final CheckMsg msg = CheckMsgLib.createMsg(
							CawError.FAILED_SAVE,
							CawGlobal.getMess("ce01_fa.disposalDateEarlierThanVoucherDate"));
					msg.setInfo_desc(CawGlobal.getMess("ce01_fa.disposalDateEarlierThanVoucherDate"));
					msg.getLocators().add(new MsgLocator("famaindisposal", "tDate"));
					return msg;
				}
			}
		}
		return null;
	}

	/**
	 * Only acts when the JSON parameter flags import_check or import_save, filling derived fields
	 * that an imported record may not carry; it always returns null and never blocks the save.
	 */
	@EntityCheck(
			range = CheckRange.BEFORE,
			type = CheckType.SAVE,
			checkOrder = 20)
	public CheckMsg assignFixedAsset(SeSaveParam param){
		if(param.getJsonParam().getBooleanValue("import_check")||param.getJsonParam().getBooleanValue("import_save"))
		{
			SqlEntity entity = param.getSqlEntity();
			SqlTable mainData = entity.getMainData();
			String remTableName = "faremdisposal";
			// Row 1 of faremdisposal is written below, so an imported record is expected to carry
			// that row.
			SqlTable faremdisposal = entity.getData(remTableName);

			long beId =  mainData.getLong(1,"beId");
			long faId = mainData.getLong(1,"faId");
			List<String> extraFields = ListLib.newList();
			extraFields.add("domCost");
			extraFields.add("cnDeptId");
			extraFields.add("virDeptId");
			extraFields.add("faGroupId");
			extraFields.add("faAccId");
			extraFields.add("accDepreAccId");
			extraFields.add("accImpairAccId");
			// These dotted paths pull the description fields of the asset's faRemDepre data; the
			// values are then read back by their plain names, and the same prefix is passed to the
			// i18n copies below.
			extraFields.add("faFixedAsset.id.faRemDepre.bDescReconFixedAsset");
			extraFields.add("faFixedAsset.id.faRemDepre.bDescAccDepre");
			extraFields.add("faFixedAsset.id.faRemDepre.bDescAccImpair");
			extraFields.add("faFixedAsset.id.faRemDepre.i18nField");

			SqlTable fixedAsset = MacEJBLib.getMacSearchEJB().searchData(Long.valueOf(beId), "faFixedAsset", Long.valueOf(faId), extraFields);
			if(fixedAsset != null && fixedAsset.size() > 0){

				mainData.setValue(1,"domCost",fixedAsset.getValue(1,"domCost"));
				mainData.setValue(1,"cnDeptId",fixedAsset.getValue(1,"cnDeptId"));
				mainData.setValue(1,"virDeptId",fixedAsset.getValue(1,"virDeptId"));
				mainData.setValue(1,"faGroupId",fixedAsset.getValue(1,"faGroupId"));
				mainData.setValue(1,"faAccId",fixedAsset.getValue(1,"faAccId"));
				mainData.setValue(1,"accDepreAccId",fixedAsset.getValue(1,"accDepreAccId"));
				mainData.setValue(1,"accImpairAccId",fixedAsset.getValue(1,"accImpairAccId"));

				faremdisposal.setValue(1,"bDescReconFixedAsset",fixedAsset.getValue(1,"bDescReconFixedAsset"));
				faremdisposal.setValue(1,"bDescAccDepre",fixedAsset.getValue(1,"bDescAccDepre"));
				faremdisposal.setValue(1,"bDescAccImpair",fixedAsset.getValue(1,"bDescAccImpair"));


				// Copies the language variants of each description from the faremdepre data into
				// faremdisposal row 1, after the plain values set above.
				MacUtil.setI18nTextFieldValue(faremdisposal, fixedAsset, "faremdepre", "bDescReconFixedAsset", remTableName, "bDescReconFixedAsset", 1, 1,false,"faFixedAsset.id.faRemDepre.");
				MacUtil.setI18nTextFieldValue(faremdisposal, fixedAsset, "faremdepre", "bDescAccDepre", remTableName, "bDescAccDepre", 1, 1,false,"faFixedAsset.id.faRemDepre.");
				MacUtil.setI18nTextFieldValue(faremdisposal, fixedAsset, "faremdepre", "bDescAccImpair", remTableName, "bDescAccImpair", 1, 1,false,"faFixedAsset.id.faRemDepre.");

				// Accumulated amounts are computed up to the disposal date, with the depreCurMonth
				// flag passed through, and feed the gain or loss in reCalSummaryFields.
				Map<String, Double> accumulatedAmt  = FixedAssetUtil.getAccumulatedDomAmt(faId,(Date)mainData.getObject(1, "tDate"),mainData.getBoolean(1,"depreCurMonth"));

				// When the map is null or has no depreciation key, the main row keeps its imported
				// accumulated amounts.
				if(accumulatedAmt != null && accumulatedAmt.containsKey("depreciation")){
					double accDepreciation = accumulatedAmt.get("depreciation");
					double accImpairment = accumulatedAmt.get("impairment");
					mainData.setValue(1,"domAccuDepreAmt",accDepreciation);
					mainData.setValue(1,"domAccuImpairAmt",accImpairment);
				}

			}


		}

		return null;

	}

	/**
	 * Only runs for a disposal that already has an id and an asset, so a first save skips it. It
	 * refreshes cost and department from the asset, rejects a group mismatch, then overwrites both
	 * accumulated amounts.
	 */
	@EntityCheck(
			range = CheckRange.BEFORE,
			type = CheckType.SAVE,
			checkOrder = 30)
	public CheckMsg validateFixedAsset(SeSaveParam param){
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainData = entity.getMainData();
		String mainTableName = entity.getMainTableName();
		long faId = mainData.getLong(1, "faId");
		long faGroupId = mainData.getLong(1,"faGroupId");
		Date tDate = (Date)mainData.getObject(1,"tDate");
		boolean depreCurMonth = mainData.getBoolean(1,"depreCurMonth");

		if(faId > 0){
			long id = param.getEntityId();
			if(id > 0){
				List<String> extraFields = ListLib.newList();
				List<FormatCond> appendConds = ListLib.newList();
				extraFields.add("domCost");
				extraFields.add("cnDeptId");
				extraFields.add("faGroupId");
				appendConds.add(MacUtil.simpleCond("id", "=", faId + ""));
				// Searches with business-entity id 0 and an explicit id condition rather than the
				// main row's beId.
				SqlTable fixedAsset = MacEJBLib.getMacSearchEJB().searchData(Long.valueOf(0L), "faFixedAsset", extraFields, appendConds);
				if(fixedAsset != null && fixedAsset.size()>0){
					long expectedFAGroupId = fixedAsset.getLong(1,"faGroupId");
					mainData.setValue(1,"domCost",fixedAsset.getDouble(1,"domCost"));
					mainData.setValue(1,"cnDeptId",fixedAsset.getValue(1,"cnDeptId"));

					// A group that differs from the asset's group returns the mismatch message and
					// blocks the save.
					if(faGroupId != expectedFAGroupId){
						final CheckMsg msg = CheckMsgLib.createMsg(
								CoreError.INPUT_INVALID, "");
						msg.setInfo_desc(CawGlobal.getMess("ce01_fa.errorFAnotEqFAG"));
						msg.getLocators().add(new MsgLocator(mainTableName, "faGroupId"));
						return msg;
					}
				}

				// Runs even when the asset search returned no row, so the accumulated amounts are
				// refreshed whenever this branch is reached.
				Map<String,Double> accuData = FixedAssetUtil.getAccumulatedDomAmt(faId, tDate, depreCurMonth);
				double expectedAccuDepreciation = accuData.get("depreciation");
				double expectedAccuImpairment = accuData.get("impairment");
				mainData.setValue(1,"domAccuDepreAmt",expectedAccuDepreciation);
				mainData.setValue(1,"domAccuImpairAmt",expectedAccuImpairment);
			}

		}
		return null;
	}

	/**
	 * Fills any account id left at 0 from the chosen asset group's defaults; ids already set are
	 * kept. The prepared message is returned only when it has a locator.
	 */
	@EntityCheck(
			range = CheckRange.BEFORE,
			type = CheckType.SAVE,
			checkOrder = 40)
	public CheckMsg checkFixedAssetGroupAcc(SeSaveParam param) {
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainData = entity.getMainData();

		final CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_fa.faGroupAccNotMatchFaAcc"));
		msg.setInfo_desc(CawGlobal.getMess("ce01_fa.faGroupAccNotMatchFaAcc"));

		long faGroupId = mainData.getLong(1,"faGroupId");
		long beId =  mainData.getLong(1,"beId");

		if(faGroupId > 0){
			List<String> extraFields = new ArrayList<>();
			extraFields.add("faAccId");
			extraFields.add("accDepreAccId");
			extraFields.add("accImpairAccId");
			extraFields.add("plDisposalAccId");
			List<FormatCond> appendConds = new ArrayList<>();
			appendConds.add(MacUtil.simpleCond("id", "=", faGroupId + ""));
			SqlTable faGroup = MacEJBLib.getMacSearchEJB().searchData(Long.valueOf(beId), "faFixedAssetGroup", extraFields, appendConds, true);
			if(faGroup!=null && faGroup.size()>0){
				long faAccId = mainData.getLong(1,"faAccId");
				long accDepreAccId = mainData.getLong(1,"accDepreAccId");
				long accImpairAccId = mainData.getLong(1,"accImpairAccId");
				long plDisposalAccId = mainData.getLong(1,"plDisposalAccId");

				// An id of 0 means unset, so a faAccId of 0 takes the group's faAccId while a
				// nonzero one stays as entered.
				if(faAccId == 0){
					mainData.setValue(1,"faAccId",faGroup.getLong(1,"faAccId"));
				}
				if(accDepreAccId == 0){
					mainData.setValue(1,"accDepreAccId",faGroup.getLong(1,"accDepreAccId"));
				}
				if(accImpairAccId == 0){
					mainData.setValue(1,"accImpairAccId",faGroup.getLong(1,"accImpairAccId"));
				}
				if(plDisposalAccId == 0){
					mainData.setValue(1,"plDisposalAccId",faGroup.getLong(1,"plDisposalAccId"));
				}
			}
		}
		if(msg.getLocators().size() > 0){
			return msg;
		}
		return null;
	}

	/**
	 * Recomputes the debit amount and gain or loss from the detail rows and the cost and
	 * accumulated amounts on the main row, rounding both to the business entity's amount decimals.
	 */
	@EntityCheck(
			range = CheckRange.BEFORE,
			type = CheckType.SAVE,
			checkOrder = 50)
	public CheckMsg reCalSummaryFields(SeSaveParam param){
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainData = entity.getMainData();
		long beId =  mainData.getLong(1,"beId");
		int amtDecimal = MacUtil.getAmtDecimal(beId);
		double cost = mainData.getDouble(1, "domCost");
		double accuDepreciation = mainData.getDouble(1, "domAccuDepreAmt");
		double accuImpairment = mainData.getDouble(1, "domAccuImpairAmt");

		double domDebitAmt = 0;
		SqlTable fadisposalt = entity.getData("fadisposalt");
		if(fadisposalt != null && fadisposalt.size() >0){

			// SqlTable rows are 1-based, so the loop runs from 1 to size inclusive.
			for(int i = 1; i <= fadisposalt.size(); i++){
				// Each row's c_d integer multiplies its domAmt, so the sign of a row's
				// contribution follows c_d.
				domDebitAmt += fadisposalt.getInteger(i,"c_d") * fadisposalt.getDouble(i,"domAmt");
			}

		}
		// Negating the sum gives the debit amount, for example a single row with c_d -1 and domAmt
		// 500 sums to -500 and becomes 500.
		domDebitAmt *= -1;
		// Gain or loss is the debit amount minus net book value: with cost 1000, accumulated
		// depreciation 400 and impairment 100, net book value is 500, so a debit of 500 gives 0
		// and a debit of 450 gives -50.
		double gainloss = MathLib.round(domDebitAmt - (cost - accuDepreciation - accuImpairment), amtDecimal);
		mainData.setValue(1, "domGainLoss", gainloss);
		mainData.setValue(1, "domDebitAmt", MathLib.round(domDebitAmt,amtDecimal));
		return null;
	}


	/**
	 * Runs before the delete so the disposal's faId can still be read from its stored row; nothing
	 * is queued when the id, the row or faId is missing.
	 */
	@EntityCheck(
			range = CheckRange.BEFORE,
			type = CheckType.DELETE
	)
	public CheckMsg recoverFixedAssetVouchers(SeDeleteParam param){
		long id = param.getEntityId();
		if(id > 0){
			List<String> extraFields = new ArrayList<>();
			extraFields.add("faId");
			List<FormatCond> appendConds = new ArrayList<>();
			appendConds.add(MacUtil.simpleCond("id", "=", id + ""));
			// Uses business-entity id 0 and an id condition to locate the disposal being deleted.
			SqlTable faDisposal = MacEJBLib.getMacSearchEJB().searchData(Long.valueOf(0L), "faDisposal", extraFields, appendConds);
			if(faDisposal!=null && faDisposal.size()>0){
				long faId = faDisposal.getLong(1,"faId");
				if(faId > 0){
					SeRunSqlDto afterDto = new SeRunSqlDto();
					// The update runs after the delete, through the after-SQL list, and sets
					// status 'Y' on every temporary voucher of this fixed asset, where the disposal set
					// aside the later months (FaGenerateVoucher.getDisposalFASQL). If it fails,
					// handleExceptionAfter reports the failure and marks the delete as not passed.
					afterDto.setSql("Update actempvoucher a SET a.status = 'Y' where a.ce01Module = 'faFixedAsset' and a.sTranId = "+faId);
					param.getSqlAfterDtos().add(afterDto);
				}
			}
		}

		return null;
	}

	/**
	 * Reports a failure by appending a failed-delete message to the parameter and setting pass to
	 * false, rather than by throwing. The voucher status update is the only after-SQL this class
	 * queues.
	 */
	@Override
	public void handleExceptionAfter(SeCurdParam param, SeRunSqlDto dto, SQLException e) {
		final CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_DELETE, CawGlobal.getMess("ce01_fa.deleteDisposalRevertFAVoucherFail"));
		msg.setInfo_desc(CawGlobal.getMess("ce01_fa.deleteDisposalRevertFAVoucherFail"));
		param.appendCheckMsg(msg);
		param.setPass(false);
	}

	/**
	 * Marked actionBreaker, it returns the empty-table result for the module's main footer table
	 * when the rules below call for that check.
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true)
	public CheckMsg checkFinanceEmptyTable(SeSaveParam param) {
		CheckMsg msg = null;
		//if fa not used by ac, directly return null
		if(!MacUtil.matchAppModule(param.getModule(), "ce01_ac")){
			return msg;
		}
		SqlEntity entity = param.getSqlEntity();
		SqlTable mainData = entity.getMainData();
		// A cost of zero or less skips the footer check.
		double docAmt = mainData.getValueNum(1, "domCost");
		if(docAmt > 0) {
			Module module = param.getModuleInfo();
			//Footer entity table container checker
			if(module != null && module.isUseBe() && module.getParam().containsKey("mainFooter")) {
				if(ConvertLib.toBoolean(module.getParam().get("noNeedCheckEmptyFooter")))
					return msg;

				String mainFooter = module.getParam().get("mainFooter");

				long beId = mainData.getLong(1, "beId");
				// Footer settings are read per business entity; when there are none, the footer is
				// always checked.
				SqlTable tradingFooterSetting = FinanceUtil.getFinanceFooterSetting(beId);
				if(tradingFooterSetting != null && tradingFooterSetting.size() > 0) {
					// Indexes the settings by their module column so the current module's row can
					// be found by name.
					TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(tradingFooterSetting) {
						@Override
						public String getIndexKey() {
							return src.getString(srcRow, "module");
						}
					};
					footerIndex.action();
					// seek gives a row below 1 when the module has no setting row, and then the
					// footer is checked. A row with emptyFooter false is also checked, while
					// emptyFooter true lets an empty footer through.
					int rowIndex = footerIndex.seek(module.getName());
					if(rowIndex < 1)
						return MacCheckerUtil.checkEmptyTable(
							param.getSqlEntity().getData(mainFooter), mainFooter);
					else if(!tradingFooterSetting.getBoolean(rowIndex, "emptyFooter"))
							return MacCheckerUtil.checkEmptyTable(
									param.getSqlEntity().getData(mainFooter), mainFooter);
				}else
					msg = MacCheckerUtil.checkEmptyTable(
							param.getSqlEntity().getData(mainFooter), mainFooter);
			}
		}
		return msg;
	}
}
