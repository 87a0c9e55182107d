/*
 * Checks saves of an account-set record (coaset) and its accnatureconfigt footer. Before the save,
 * it clears the default flag on other account sets when this one is marked default, rejects
 * duplicate nature codes, and compares showParentDesc and descSeparator with the stored row. It
 * records in the JSON parameter whether sub-account descriptions need regenerating. After a
 * passing save, updateCacheAfterSave evicts the footer rows from the npAccNature lookup cache and
 * notifies the cluster. updateChaccDescCn reads the flag left by chkUpdateChaccDescCn and asks the
 * AccountTree EJB to regenerate descriptions, so both checks must run in the same save.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.local.AccountTreeLocal;
import com.zaldator.erp.core.share.server.cluster.ErpClusterEvent;

import javax.naming.NamingException;

public class CoaSetChecker {

	/**
	 * 当保存帳戶設定時，
	 * 如果選擇到「預設」時，把已存在的預設的數據，取消預設
	 * update <主表> set coaset.default = 0 , coaset.irev = coaset.irev + 1  where 
	 * coaset.id != <主表IdVal> and coaset.default = 1 条件
	 * **/
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
	public CheckMsg checkDefault(SeCurdParam param) {
		// Any parameter other than a save passes without a check.
		if(!(param instanceof SeSaveParam)) {
			return null;
		}
		SqlEntity entity = ((SeSaveParam)param).getSqlEntity();
		SqlTable data = entity.getMainData();
		CheckMsg msg = null;
		// Only the first main-data row is considered.
		if(data != null && data.size() > 0) {
			long id = data.getLong(1, "id");
			if(data.getBoolean(1, "default")) {
				// The update runs at once through CawDs during the before stage. It is not queued
				// after the save SQL.
				updateDefault(param.getModuleInfo(), id);
			}
		}
		return msg;
	}
	
	private void updateDefault(Module module, long id) {
		StringBuffer sb = new StringBuffer();
		// The columns are qualified with coaset, so the statement relies on the module's main
		// table being coaset.
		sb.append("update ").append(module.getMainTable());
		sb.append(" set coaset.default = 0 , coaset.irev = coaset.irev + 1");
		sb.append(" where coaset.id != ").append(id);
		sb.append("  and coaset.default = 1 ");
		CawDs.getSqlResult(sb.toString());		
	}

	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 50)
	public CheckMsg duplicateAccNatureCode(SeSaveParam param) {

		// The message is built in advance and returned only if a duplicate is found. Locators are
		// added to it as duplicates are met.
		CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("codeIsDup"));
		msg.setInfo_desc(CawGlobal.getMess("codeIsDup"));

		SqlTable accnatureconfigt = param.getSqlEntity().getData("accnatureconfigt");
		// 索引加速搜索速度
		TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(accnatureconfigt) {

			@Override
			public String getIndexKey() {
				return src.getString(srcRow, "code");
			}
		};

		footerIndex.action(); // 主动建立索引（必须）
		boolean duplicated = false;

		for (int i = 1; i <= accnatureconfigt.size(); i++) {
			String accNatureCode = accnatureconfigt.getString(i, "code");
			// seekMultiple returns every row that shares the code. If rows 1 and 3 both have code
			// A, then at i=1 a locator is added for row 3, and at i=3 a locator is added for row
			// 1. So every duplicate row is flagged once for each other row that shares its code.
			Integer[] rowIndexs = footerIndex.seekMultiple(accNatureCode);
			if (rowIndexs != null && rowIndexs.length > 1) {
				for (int counter = 0; counter < rowIndexs.length; counter++) {
					if (i != rowIndexs[counter]) {
						duplicated = true;
						MsgLocator locator = new MsgLocator("accnatureconfigt", "code");
						locator.setRow(rowIndexs[counter]);
						msg.getLocators().add(locator);
					}
				}

			}

		}
		if (duplicated) {
			return msg;
		} else {
			return null;
		}
	}
	
	@EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
	public CheckMsg updateCacheAfterSave(SeSaveParam param) {
		// The cache and cluster are touched only when the save succeeded.
		if(param.isPass()) {
			// update StLookup cache
			SqlTable accnatureconfigt = param.getSqlEntity().getData("accnatureconfigt");
			for (int i = 1; i <= accnatureconfigt.size(); i++) {
				// Each footer row id is evicted from the npAccNature lookup cache, so the next
				// lookup reloads it.
				StLookupLib.removeDto("npAccNature", accnatureconfigt.getLong(i, "id"));
			}
			// notify cluster
			CawClusterLib.callClusterEvent(ErpClusterEvent.COREACCNATURE, 
					param.getSqlEntity().getMainData().getValueStr(1, "id"));
		}
		return null;
	}
	
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 400)
	public CheckMsg chkUpdateChaccDescCn(SeSaveParam param) {
		
		SqlEntity entity = param.getSqlEntity();
		SqlTable coaset = entity.getMainData();
		boolean needUpdateDescCn = false;
		
		// When showParentDesc is off, the flag stays false and no query is run.
		if (coaset.getBoolean(1, "showParentDesc")) {
			String descSeparator = coaset.getValueStr(1, "descSeparator");
			long id = coaset.getLong(1, "id");
			
			StringBuffer sb = new StringBuffer();
			// This reads the stored values before this save overwrites them.
			sb.append("select a.showParentDesc, a.descSeparator from coaset a where a.id = " + id +";"); // 查詢原來值
			SqlTable oldCoaset = CawDs.getSqlResult(sb.toString());
			
			if (oldCoaset != null && oldCoaset.size() > 0) {
				// The flag is set when parent descriptions were previously off or the separator
				// changed, for example from "-" to "/".
				if (!oldCoaset.getBoolean(1, "showParentDesc")
						|| !descSeparator.equals(oldCoaset.getValueStr(1, "descSeparator"))) {
					needUpdateDescCn = true;
				}
			} else {
				// 新增的話也要更新dsccn
				needUpdateDescCn = true;
			}
		}
		// The flag is always written, so the after-save step can read it even when it is false.
		param.getJsonParam().put("needUpdateDescCn", needUpdateDescCn);
		return null;
	}
	
	@EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
	public CheckMsg updateChaccDescCn(SeSaveParam param) {
		if (param.isPass() && ConvertLib.toBoolean(param.getJsonParam().get("needUpdateDescCn"))) {
			long coaSetId = param.getSqlEntity().getMainData().getLong(1, "id");
			this.runUpdateThreed(coaSetId);
		}
		return null;
	}

	private void runUpdateThreed(long coaSetId) {
		AccountTreeLocal ejb = null;
		try {
			// If the lookup fails, the stack trace is printed, ejb stays null and regeneration is
			// skipped without failing the save.
			ejb = JNDILocator.getInstance().lookupEJB("ce01_core/AccountTreeEJB",
					AccountTreeLocal.class);

		} catch (NamingException e) {
			e.printStackTrace();
		}

		if (ejb != null) {
			ejb.reGenSubAccDescCn(coaSetId, 0);
		}
	}
}
