/*
 * Saves an edited chart-of-accounts tree for one COA set. The REST entry `save` parses the JSON
 * payload into a tree table plus per-node access rights and passes them to `saveTree`. `saveTree`
 * first deletes stored accounts of the set that no longer appear in the tree, deleting children
 * before parents. It then saves each modified account row, saving an unsaved parent account before
 * its child so the child can point at the parent's id. The first failure stops the run and comes
 * back under key "-1". After a successful batch, tree and sub-account descriptions are regenerated
 * asynchronously through a container-obtained reference to this same bean.
 */
package com.zaldator.erp.core.ejb.eao.bean;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.ge.AccessRightDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.AccessLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.ejb.checker.AccTreeUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.local.AccountTreeLocal;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.interfaces.restful.AccountTreeRestful;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Asynchronous;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.naming.NamingException;
import javax.ws.rs.core.Response;

/**
 * `afterSaveMultiAcc` looks this bean up by this exact name through JNDI, so renaming it stops the
 * asynchronous regeneration from running.
 */
@Stateless(name = "ce01_core/AccountTreeEJB")
@Local(value = {AccountTreeLocal.class, AccountTreeRestful.class})
public class AccountTreeEJB implements AccountTreeLocal, AccountTreeRestful {

	@EJB
	protected MacSearchLocal search;
	@EJB
	protected SqlTableCurdEAO stEAO;

	@EJB
	CawEntityCurdAction curdEJB;

	// Holds the account ids deleted during the current `saveTree` call, including children that
	// `deleteAccount` removes recursively, so the removal loop skips them; it is cleared at the
	// start of every `saveTree`.
	private List<Long> deletedAccIdList = new ArrayList<>();

	// 保存table key[accTree] 保存修改过的tree
	// 返回Map<String, String>  key 是 tree id, value 是 account id
	// 返回Map key=-1 表示有错误，错误信息在value里面
	public Response save(long coaSetId, JSONObject data) {
		// A zero COA set id is rejected with 400 before the payload is parsed.
		if (coaSetId == 0) {
			return Response.status(400).build();
		}
		
		// The tree arrives as a JSON string under the "accTree" key; a null parse result gives
		// 400.
		SqlTable accTree = MacJSONUtil.jsonToObject(data.getString("accTree"), SqlTable.class);
		if (accTree == null) {
			return Response.status(400).build();
		}
		
		// `saveAccount` marks rows written during this request in this column, so an account saved
		// early as another row's parent is not saved again when the loop reaches its own row.
		accTree.addField(new SqlTableField("saved", Boolean.class));
		
		Map<Integer, AccessRightDto> accessMap = new HashMap<>();
		if (data.containsKey("accessMap")) {
			// Keys are tree ids as strings and values are JSON strings of access rights; keys are
			// turned into Integer so they match the `tree_id` lookup in `saveAccount`, and a
			// non-numeric key throws NumberFormatException.
			Map<String, String> accessStringMap = (Map<String, String>)MacJSONUtil.jsonToObject(data.getString("accessMap"), Map.class);
			if (accessStringMap != null) {
				for (Map.Entry<String, String> entry : accessStringMap.entrySet()) {
					accessMap.put(Integer.valueOf(String.valueOf(entry.getKey())), MacJSONUtil.jsonToObject(entry.getValue(), AccessRightDto.class));
				}
			}
		}
		
		Map<String, String> retMap = saveTree(coaSetId, accTree, accessMap);
		// A failure message is sent back as a check-message response; otherwise the body maps tree
		// id to account id, for example {"5":"1203"}.
		if (retMap.containsKey("-1")) {
			CheckMsg msg = MacJSONUtil.jsonToObject(retMap.get("-1"), CheckMsg.class);
			return CheckMsgLib.returnCheckMsg(msg);
		}
		return Response.ok(MacJSONUtil.objectToJson(retMap)).build();
	}
	
	@Override
	public Map<String, String> saveTree(long coaSetId, SqlTable accTree, Map<Integer, AccessRightDto> accessMap) {
		Map<String, String> retMap = new HashMap<>();
		deletedAccIdList.clear();
		List<FormatCond> appendCond = new ArrayList<>();
		appendCond.add(MacUtil.simpleCond("coaSetId", "=", coaSetId + ""));
		// Loads every stored account of this COA set so that accounts removed from the tree can be
		// detected.
		SqlTable oriAccounts = search.searchData(0L, "account", (List<String>) null, appendCond, true);
		// Indexes tree rows by account id; rows for new accounts carry id 0 and will not match any
		// stored account.
		TableStaticIndexAdapter accIndex = new TableStaticIndexAdapter(accTree) {
			@Override
			public String getIndexKey() {
				return src.getValueStr(srcRow, "id");
			}
		};
		accIndex.action();
		
// 需要判断在Account Tree中被删除的Account, 是否能够删除, 不能够则提示
		if (oriAccounts != null && oriAccounts.size() > 0) {
			for (int i = 1; i <= oriAccounts.size(); i++) {
				long oriAccId = oriAccounts.getLong(i, "id");
				int accTreeRowNum = accIndex.seek(oriAccId + "");
				// A stored account missing from the tree is deleted unless it was already removed
				// as a child. Example: if 10 is the parent of 11 and both were removed, deleting
				// 10 also deletes 11, so 11 is skipped when reached.
				if (accTreeRowNum <= 0 && !deletedAccIdList.contains(oriAccId)) {
					CheckResult result = deleteAccount(coaSetId, oriAccId);
					if (!result.isPass()) {
						// Only the first message is returned, and no further deletions or any
						// saves are attempted.
						retMap.put("-1", MacJSONUtil.objectToJson(result.getMsgs().get(0)));
						return retMap;
					}
				}
			}
		}
		
		if (accTree != null && accTree.size() > 0) {
			Set<Long> updateSuccessIdSet = new HashSet<>();
			
			for (int i = 1; i <= accTree.size(); i++) {
				String dataType = accTree.getString(i, "type");
				int treeId = accTree.getInteger(i, "tree_id");
				boolean modified = accTree.getBoolean(i, "modified");

				// `accNature` rows only group accounts and are never written; only modified
				// account rows are saved.
				if (modified && !"accNature".equals(dataType)) {
					if ("account".equals(dataType)) {
						// 保存Account
						CheckResult result = saveAccount(coaSetId, accTree, accessMap, i);
						if (!result.isPass()) {
							// Locators are added that point at tree row i: one for the column of
							// the first existing locator and one for the code column. Row i is
							// used even when the failure came from saving this row's parent.
							if (result.getMsgs().get(0).getLocators().size() > 0) {
								MsgLocator locCol = new MsgLocator("chacc", result.getMsgs().get(0).getLocators().get(0).getColName());
								locCol.setRow(i);
								result.getMsgs().get(0).getLocators().add(locCol);
							}
							MsgLocator locCode = new MsgLocator("chacc", "code");
							locCode.setRow(i);
							result.getMsgs().get(0).getLocators().add(locCode);
							retMap.put("-1", MacJSONUtil.objectToJson(result.getMsgs().get(0)));
							return retMap;
						} else {
							// The new or existing account id is written back and the modified flag
							// is cleared. A parent saved earlier by recursion reaches this branch
							// through the saved short-circuit in `saveAccount`, which returns its
							// id.
							accTree.setValue(i, "id", result.getEntityId());
							accTree.setValue(i, "modified", false);
							retMap.put(treeId + "", result.getEntityId() + "");

							updateSuccessIdSet.add(result.getEntityId());
						}
					}
				}
			}
			
			if (updateSuccessIdSet.size() > 0) {
				afterSaveMultiAcc(updateSuccessIdSet);
			}
		}
		return retMap;
	}
	
	// Copies one tree row onto an account entity, loading it when the row has an id and creating
	// it otherwise, then saves it. The result's entity id is the account id.
	private CheckResult saveAccount(long coaSetId, SqlTable accTree, Map<Integer, AccessRightDto> accessMap, int rowIndex) {
		CheckResult result = new CheckResult();
		String type = accTree.getString(rowIndex, "type");
		long id = accTree.getLong(rowIndex, "id");
		int treeId = accTree.getInteger(rowIndex, "tree_id");
		
		if ("account".equals(type)) {
// 不需要保存saved = true的节点
			if (!accTree.isFieldExist("saved") || !accTree.getBoolean(rowIndex, "saved")) { 
				
				EntityResult entityResult = null;
				if (id != 0) {
					SeReadParam param = new SeReadParam("account");
					param.setEntityId(id);
					entityResult = curdEJB.loadEntity(param);
				} else {
					SeCreateParam param = new SeCreateParam("account");
					param.setMenuCode("account");
					entityResult = curdEJB.createEntity(param);
				}

				// `entityResult` is used without a null check.
				SqlEntity entity = entityResult.getEntity();
				SqlTable chacc = entity.getMainData();
				chacc.setValue(1, "code", accTree.getValue(rowIndex, "code"));
				chacc.setValue(1, "desc", accTree.getValue(rowIndex, "desc"));
				chacc.setValue(1, "helpKey", accTree.getValue(rowIndex, "helpKey"));
				chacc.setValue(1, "expired", accTree.getValue(rowIndex, "expired"));
				// The nature is taken from the nearest `accNature` ancestor in the tree, not from
				// the row itself.
				chacc.setValue(1, "accNatureId", getTopAccNatureId(accTree, rowIndex));
				chacc.setValue(1, "curId", accTree.getValue(rowIndex, "curId"));
				chacc.setValue(1, "openAccId", accTree.getValue(rowIndex, "openAccId"));
				chacc.setValue(1, "direction", accTree.getValue(rowIndex, "direction"));
				chacc.setValue(1, "slmId", accTree.getValue(rowIndex, "slmId"));
				chacc.setValue(1, "bankAcc", accTree.getValue(rowIndex, "bankAcc"));
				chacc.setValue(1, "adjExAcc", accTree.getValue(rowIndex, "adjExAcc"));
				chacc.setValue(1, "cashAcc", accTree.getValue(rowIndex, "cashAcc"));
				chacc.setValue(1, "profitLoss", accTree.getValue(rowIndex, "profitLoss"));
				chacc.setValue(1, "needReval", accTree.getValue(rowIndex, "needReval"));
				chacc.setValue(1, "accGp1", accTree.getValue(rowIndex, "accGp1"));
				chacc.setValue(1, "accGp2", accTree.getValue(rowIndex, "accGp2"));
				chacc.setValue(1, "accGp3", accTree.getValue(rowIndex, "accGp3"));
				chacc.setValue(1, "accGp4", accTree.getValue(rowIndex, "accGp4"));
				chacc.setValue(1, "accGp5", accTree.getValue(rowIndex, "accGp5"));
				chacc.setValue(1, "accGp6", accTree.getValue(rowIndex, "accGp6"));
				chacc.setValue(1, "accGp7", accTree.getValue(rowIndex, "accGp7"));
				chacc.setValue(1, "accGp8", accTree.getValue(rowIndex, "accGp8"));
				chacc.setValue(1, "accGp9", accTree.getValue(rowIndex, "accGp9"));
				chacc.setValue(1, "accGp10", accTree.getValue(rowIndex, "accGp10"));
				chacc.setValue(1, "coaSetId", coaSetId);
				chacc.setValue(1, "useAccess", accTree.getValue(rowIndex, "useAccess"));
				chacc.setValue(1, "useAccessAutoCalc", accTree.getValue(rowIndex, "useAccessAutoCalc"));
				// `parentId` holds the parent's `tree_id`, not its account id, so a second index
				// keyed on `tree_id` is built.
				int accTreeParentId = accTree.getInteger(rowIndex, "parentId");
				long upLvlAccId = 0;
				if (accTreeParentId != 0) {
					TableStaticIndexAdapter accIndex = new TableStaticIndexAdapter(accTree) {
						@Override
						public String getIndexKey() {
							return src.getValueStr(srcRow, "tree_id");
						}
					};
					accIndex.action();
					int pAccTreeRowIndex = accIndex.seek(accTreeParentId + "");
					// Only an account parent becomes `upLvlAccId`; a row directly under an
					// `accNature` node keeps 0 and is stored as top-level.
					if (pAccTreeRowIndex > 0 && "account".equals(accTree.getString(pAccTreeRowIndex, "type"))) {
						long accId = accTree.getLong(pAccTreeRowIndex, "id");
						if (accId != 0) {
							upLvlAccId = accId;
						}
						else {
							// A parent not yet stored (id 0) is saved first by recursion, which
							// also marks it saved. A failure there is returned as this row's
							// failure.
							CheckResult pCheckResult = saveAccount(coaSetId, accTree, accessMap, pAccTreeRowIndex);
							if (!pCheckResult.isPass()) {
								return pCheckResult;
							}
							upLvlAccId = pCheckResult.getEntityId();
						}
					}
				}
				
				chacc.setValue(1, "upLvlAccId", upLvlAccId);
				chacc.setValue(1, "isCorrAccAR", accTree.getValue(rowIndex, "isCorrAccAR"));
				chacc.setValue(1, "isCorrAccAP", accTree.getValue(rowIndex, "isCorrAccAP"));
				
				// When descriptions are multilingual, each language's `desc_<key>` column is
				// copied as well.
				boolean useI18n = MessLib.isUseI18n("chacc", "desc");
				if (useI18n) {
					MessInfo info = MessLib.getMessInfo();
					for (MyMessLang lang : info.getI18nLangList()) {
						String key = "desc_" + lang.getKey();
						chacc.setValue(1, key, accTree.getValue(rowIndex, key));
					}
				}
				
				// Access rights are keyed by tree id and applied only when the client sent them
				// for this node.
				if (accessMap.containsKey(treeId)) {
					AccessLib.resetAccessValue(entity, accessMap.get(treeId));
				}
				
				SeSaveParam saveParam = new SeSaveParam("account");
				saveParam.setMenuCode("account");
				saveParam.setSqlEntity(entity);
				saveParam.setInsertMir(true);
				JSONObject jsonParam = saveParam.getJsonParam();
				jsonParam.put("save_from_accountTree", true);
				result = curdEJB.updateEntity(saveParam);
				// Writing back the id and the saved flag lets later child rows and the outer loop
				// reuse this account without saving it again.
				if (result.isPass()) {
					accTree.setValue(rowIndex, "id", result.getEntityId());
					accTree.setValue(rowIndex, "saved", true);
				}
				return result;
			}
			result.setEntityId(id);
			result.setPass(true);
		}
		
		return result;
	}

	// Walks up the `parentId` chain until an `accNature` row is found and returns its id, or 0
	// when a row has no parent. Example: account tree_id 7 has parent 3 (an account), and 3 has
	// parent 1 (an `accNature` with id 42), so the result is 42.
	private long getTopAccNatureId(SqlTable accTree, int rowIndex) {
		String type = accTree.getString(rowIndex, "type");
		long id = accTree.getLong(rowIndex, "id");
		if ("accNature".equals(type)) {
			return id;
		}

		int accTreeParentId = accTree.getInteger(rowIndex, "parentId");
		if (accTreeParentId != 0) {
			TableStaticIndexAdapter accprdIndex = new TableStaticIndexAdapter(accTree) {
				@Override
				public String getIndexKey() {
					return src.getValueStr(srcRow, "tree_id");
				}
			};
			accprdIndex.action();
			int pAccTreeRowIndex = accprdIndex.seek(accTreeParentId + "");
			if (pAccTreeRowIndex > 0 && "accNature".equals(accTree.getString(pAccTreeRowIndex, "type"))) {
				return accTree.getLong(pAccTreeRowIndex, "id");
			}

			return getTopAccNatureId(accTree, pAccTreeRowIndex);
		}

		return 0;
	}

	// Deletes an account after recursively deleting its children, which are found by `upLvlAccId`
	// within the same COA set. An id of 0 or less, or an account that cannot be loaded, returns
	// the untouched result.
	private CheckResult deleteAccount(long coaSetId, long id) {
		CheckResult result = new CheckResult();
		if (id > 0) {
			SeReadParam readParam = new SeReadParam("account");
			readParam.setEntityId(id);
			EntityResult entityResult = curdEJB.loadEntity(readParam);
			if (entityResult != null) {
				SqlEntity entity = entityResult.getEntity();
				if (entity != null) {
					SqlTable chacc = entity.getMainData();
					String code = chacc.getString(1, "code");
					// An account belonging to another COA set is refused without deleting
					// anything.
					if (chacc.getLong(1, "coaSetId") != coaSetId) {
						result.setPass(false);
						CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "Coa Set is not match.");
						msg.setInfo_desc("Chart of Account Set does not match.");
						result.getMsgs().add(msg);
						return result;
					}
					
					List<FormatCond> appendCond = new ArrayList<>();
					appendCond.add(MacUtil.simpleCond("coaSetId", "=", coaSetId + ""));
					appendCond.add(MacUtil.simpleCond("upLvlAccId", "=", id + ""));
					SqlTable childAcc = search.searchData(0L, "account", (List<String>) null, appendCond);
					if (childAcc != null && childAcc.size() > 0) {
						for (int i = 1; i <= childAcc.size(); i++) {
							long childCoaSetId = childAcc.getLong(i, "coaSetId");
							long childAccId = childAcc.getLong(i, "id");
							String childAccCode = childAcc.getString(i, "code");
							// Each child is deleted depth-first before its parent; the first child
							// that fails stops the whole deletion.
							result = deleteAccount(childCoaSetId, childAccId);
							if (!result.isPass()) {
								CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_DELETE, CawGlobal.getMess("ce01_core.accountCannotDelete").replace("%code%", childAccCode));
								msg.setInfo_desc(CawGlobal.getMess("ce01_core.accountCannotDelete").replace("%code%", childAccCode));
								// The message is inserted at index 0 because `saveTree` reports
								// only the first message, so the user sees the code of the account
								// that could not be deleted.
								result.getMsgs().add(0, msg);
								return result;
							}
						}
					}
					SeDeleteParam deleteParam = new SeDeleteParam("account");
					deleteParam.setMenuCode("account");
					deleteParam.setEntityId(id);
					result = curdEJB.deleteEntity(deleteParam);
					if (result.isPass()) {
						// Recording the id lets the `saveTree` removal loop skip accounts already
						// deleted as children.
						deletedAccIdList.add(id);
					} else {
						CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_DELETE, CawGlobal.getMess("ce01_core.accountCannotDelete").replace("%code%", code));
						msg.setInfo_desc(CawGlobal.getMess("ce01_core.accountCannotDelete").replace("%code%", code));
						result.getMsgs().add(0, msg);
					}
				}
			}
		}
		return result;
	}

	// 异步调用
	@Override
	@Asynchronous
	public void reGenAccTree(long inAccId)
	{
		// Runs asynchronously only when invoked through a container reference, as
		// `afterSaveMultiAcc` does.
		AccTreeUtil.getInstance().genAccTree(inAccId);
	}

	// 异步调用
	@Override
	@Asynchronous
	public void reGenSubAccDescCn(long coaSetId, long inAccId)
	{
		AccTreeUtil.getInstance().genSubAccDescCn(coaSetId, inAccId);
	}
	
	// Builds a comma list of the saved ids and regenerates the account tree once, from the first
	// id in the set's iteration order. Example: for {5, 9}, one id is regenerated and `ids`
	// becomes "5,9". It then regenerates sub-account descriptions for each group account among
	// them.
	public void afterSaveMultiAcc(Set<Long> updateSuccessIdSet)
	{
		if (updateSuccessIdSet.size() > 0)
		{
			// 通过JNDI查找EJB, 使异步方法经由容器调用
			AccountTreeLocal ejb = null;
			try
			{
				// A JNDI lookup is used because @Asynchronous takes effect only through a
				// container reference, not through `this`. A failed lookup prints the stack trace
				// and skips all regeneration.
				ejb = JNDILocator.getInstance().lookupEJB("ce01_core/AccountTreeEJB", AccountTreeLocal.class);
			} catch (NamingException e)
			{
				e.printStackTrace();
			}
			if (ejb != null)
			{
				String ids = "";
				for (long accId : updateSuccessIdSet)
				{
					// `ids` is empty only on the first iteration, so only the first account
					// triggers `reGenAccTree`.
					if (StringLib.isEmpty(ids))
					{
						ejb.reGenAccTree(accId); // 对于第一条数据做重新生成AccTree
					} else
					{
						ids += ",";
					}
					ids += accId;
				}

				// 对已保存的分组科目重新生成下级科目描述
				StringBuilder sb = new StringBuilder();
				sb.append(" select id, accLvl ");
				sb.append(" from chacc a");
				sb.append(" where a.id in ("+ids+")");
				sb.append(" and a.groupAcc = 1");
				// Ordering by the second column (accLvl) submits higher-level group accounts
				// first; since the calls are asynchronous, their completion order is not fixed.
				sb.append(" order by 2");
				SqlTable chkTable = CawDs.getResult(sb.toString());
				if (chkTable != null && chkTable.size()>0)
				{
					for (int rec : chkTable)
					{
						ejb.reGenSubAccDescCn(0, chkTable.getLong(rec, "id"));
					}
				}
			}
		}
	}
	
}
