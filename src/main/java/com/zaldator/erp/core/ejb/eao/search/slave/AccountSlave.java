/*
 * Tailors chart-of-accounts lookups for the account, nGroupAcc and settlemthAccount searches.
 * Before the query it requests extra columns, description variants and a coa-set filter. After the
 * query it may remap ids and replace descriptions with their descCn counterparts. addDescCnField
 * and descCnUpdateDesc work as a pair: the first requests the descCn columns and the
 * showParentDesc flag, and the second reads them for each row. Both check the same "chacc"/"desc"
 * i18n switch, so they agree on whether per-language columns exist.
 */
package com.zaldator.erp.core.ejb.eao.search.slave;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.share.util.MacUtil;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_core/AccountSlave")
@Local(SearchSlave.class)
public class AccountSlave extends SearchSlaveAdapter {

	@Override
	public void afterDatalookup(SearchResult result, StParameter param) {
		if (param.getStSearch().equals("settlemthAccount")) {
			SqlTable myTable = result.getResultTable();
			if (myTable == null)
				return;

			// The id remapping is opt-in: without a true changeId parameter, settlemthAccount rows
			// and their descriptions are returned as the lookup produced them.
			if (!ConvertLib.toBoolean(param.getParams().get("changeId"))) {
				return;
			}

			// The accId column must exist before the loop writes to it. Rows are indexed from 1 up
			// to size() inclusive.
			myTable.addField(new SqlTableField("accId", Long.class));

			// keep the account id in accId and expose the payment account id as id
			for (int i = 1; i <= myTable.size(); i++) {
				myTable.setValue(i, "accId", myTable.getValue(i, "id"));

				myTable.setValue(i, "id", myTable.getValue(i, "settlemthAccount.id.paymentAccount.id"));
			}

			descCnUpdateDesc(myTable, "settlemthAccount.");

		} else if (MacUtil.isIn(param.getStSearch(), "account", "nGroupAcc")) {
			// For account and nGroupAcc the description rewrite is the default and
			// notUpdateAccDesc switches it off, the reverse of how changeId works above.
			if (!ConvertLib.toBoolean(param.getParams().get("notUpdateAccDesc"))) {
				SqlTable myTable = result.getResultTable();
				descCnUpdateDesc(myTable, "account.");
			}
		}
	}

	@Override
	public void beforeDatalookup(StParameter param) {
		if (param.getStSearch().equals("account")) {
			param.addExtraField("account.coaSetId");
			param.addExtraField("account.curId");
			param.addExtraField("account.curId.cur.code");
			param.addExtraField("account.curId.cur.curDesc");
			param.addExtraField("account.curId.cur.sym");
			param.addExtraField("account.accNatureId");
			param.addExtraField("account.helpKey");
			param.addExtraField("account.upLvlAccId");
			param.addExtraField("account.accLvl");
			param.addExtraField("account.topUpLvlAccId");
			param.addExtraField("account.openAccId");
			param.addExtraField("account.direction");
			param.addExtraField("account.groupAcc");
			param.addExtraField("account.slmId");
			param.addExtraField("account.bankAcc");
			param.addExtraField("account.adjExAcc");
			param.addExtraField("account.cashAcc");
			param.addExtraField("account.profitLoss");
			param.addExtraField("account.needReval");
			param.addExtraField("account.isCorrAccAR");
			param.addExtraField("account.isCorrAccAP");
			param.addExtraField("account.accGp1");
			param.addExtraField("account.accGp2");
			param.addExtraField("account.accGp3");
			param.addExtraField("account.accGp4");
			param.addExtraField("account.accGp5");
			param.addExtraField("account.accGp6");
			param.addExtraField("account.accGp7");
			param.addExtraField("account.accGp8");
			param.addExtraField("account.accGp9");
			param.addExtraField("account.accGp10");
			param.addExtraField("account.useAccess");
			param.addExtraField("account.useAccessAutoCalc");
			param.addExtraField("account.accNatureId.accNature.direction");
            param.addExtraField("slmId");
            param.addExtraField("i18nField");
            param.addExtraField("account.slmId.settlemth.desc");
			
			// The descCn columns and the showParentDesc flag requested here are the columns
			// descCnUpdateDesc reads after the lookup to decide on the description swap and carry
			// it out.
			this.addDescCnField(param, "account.");
			this.appendCoaSet(param);

		} else if (param.getStSearch().equals("nGroupAcc")) {
			param.addExtraField("account.direction");
			param.addExtraField("account.coaSetId.coaSet.id");
			param.addExtraField("account.accNatureId.accNature.direction");
			
			this.addDescCnField(param, "account.");
			this.appendCoaSet(param);

		} else if (param.getStSearch().equals("settlemthAccount")) {
			param.addExtraField("coaSetId");

			param.addExtraField("settlemthAccount.id.paymentAccount.id");
			param.addExtraField("settlemthAccount.id.paymentAccount.hId");
			param.addExtraField("settlemthAccount.id.paymentAccount.hId.settlemth.id");

			this.addDescCnField(param, "settlemthAccount.");
			this.appendCoaSet(param);

		}
	}

	private void appendCoaSet(StParameter param) {
		if (!MacUtil.isIn(param.getStSearch(), "account", "nGroupAcc", "settlemthAccount")) {
			return;
		}
		
		// A beId of 0 adds no condition, so no coa-set restriction is applied to the search.
		if (param.getBeId() != 0l) {
			param.getAppendConds().add(MacUtil.simpleCond("coaSetId", "=", MacUtil.getCoaSetId(param.getBeId()) + ""));
		}
	}

	private void addDescCnField(StParameter param, String preFix) {
		// With i18n on for chacc desc, one descCn_<key> column is requested per configured
		// language; for example, keys a and b give descCn_a and descCn_b. Otherwise a single
		// descCn column is requested. The showParentDesc flag is requested in both cases.
		boolean i18nEnabled = MessLib.isUseI18n("chacc", "desc");
		if (i18nEnabled) {
			MessInfo info = MessLib.getMessInfo();
			for (MyMessLang lang : info.getI18nLangList()) {
				param.addExtraField(preFix + "descCn_" + lang.getKey());
			}
		} else {
			param.addExtraField(preFix + "descCn");
		}
		param.addExtraField(preFix + "coaSetId.coaSet.showParentDesc");
	}

	private void descCnUpdateDesc(SqlTable myTable, String preFix) {
		String myPreFix = preFix;
		// Drops a single-segment prefix: for "account." both indexOf and lastIndexOf return 7, so
		// myPreFix becomes "" and desc, descCn and i18nField are read unprefixed. A prefix with
		// two or more dots is kept. The showParentDesc flag is still read with the full preFix,
		// the same way addDescCnField requested it.
		if (myPreFix.indexOf(".") == myPreFix.lastIndexOf(".")) {
			myPreFix = "";
		}

		boolean i18nEnabled = MessLib.isUseI18n("chacc", "desc");
		for (int i = 1; i <= myTable.size(); i++) {
			// Rows whose coa set does not enable showParentDesc keep their desc and i18nField
			// untouched.
			if (myTable.getBoolean(i, preFix + "coaSetId.coaSet.showParentDesc")) {
				if (myTable.isFieldExist(myPreFix + "desc") && myTable.isFieldExist(myPreFix + "descCn")) {
					myTable.setValue(i, myPreFix + "desc", myTable.getValue(i, myPreFix + "descCn"));
				}

				if (i18nEnabled) {
					JSONObject chaccI18nObject = null;
					if (myTable.isFieldExist(myPreFix + "i18nField")) {
						// An empty i18nField leaves chaccI18nObject null, so the JSON rewrite
						// further down is skipped for that row.
						if (!myTable.getString(i, myPreFix + "i18nField").isEmpty()) {
							chaccI18nObject = JSONObject.parseObject(myTable.getString(i, myPreFix + "i18nField"));
						}
					}

					// Without a logged-in user the language falls back to MessLib.sys_en. That
					// language decides which descCn_<key> column feeds desc__lang.
					String thisLang = MessLib.sys_en;
					UserDto user = CawContext.getUser();
					if (user != null) {
						thisLang = user.getLang();
					}

					MessInfo info = MessLib.getMessInfo();
					for (MyMessLang lang : info.getI18nLangList()) {
						String descCnKey = "descCn_" + lang.getKey();
						String descKey = "desc_" + lang.getKey();
						if (myTable.isFieldExist(descCnKey) && myTable.isFieldExist(descKey)) {
							myTable.setValue(i, descKey, myTable.getValue(i, descCnKey));
						}

						if (thisLang.equals(lang.getKey())) {
							if (myTable.isFieldExist(descCnKey)) {
								myTable.setValue(i, "desc__lang", myTable.getValue(i, descCnKey));
							}
						}

						if (chaccI18nObject != null) {
							// A JSON entry is overwritten only when both keys are already present,
							// so no new keys are added to i18nField.
							if (chaccI18nObject.containsKey(descKey) && chaccI18nObject.containsKey(descCnKey)) {
								chaccI18nObject.put(descKey, chaccI18nObject.get(descCnKey));
							}
						}
					}

					// The edited JSON is written back so that i18nField matches the desc_<key>
					// columns updated above.
					if (chaccI18nObject != null) {
						myTable.setValue(i, myPreFix + "i18nField", chaccI18nObject.toJSONString());
					}
				}
			}
		}
	}
	
}
