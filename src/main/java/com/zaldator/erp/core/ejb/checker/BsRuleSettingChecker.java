/*
 * Runs the save checks for a rule-setting record whose rules sit in the bsrulet table and their
 * conditions in bsrulecond. Before the save SQL runs, upFMSaving finds the distinct modules of
 * rules that belong to a registered module which does not allow a per-BE option. It then queues a
 * reset_fm_bsrule stored procedure for those modules. After the save, updatCacheAfterSave moves
 * those same rules, and the conditions that share their footerKey, into a shared set cached under
 * key 0, and caches what remains under the record's beId. Each cache write is announced to the
 * cluster. Uniqueness per BE is delegated to MacCheckerUtil.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeRunSqlDto;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.server.cluster.ErpClusterEvent;
import com.zaldator.erp.core.share.util.MacXMLUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 拆帳規則設定 Checker
 */
public class BsRuleSettingChecker {

	// 拆帳明細設定權限處理
	@EntityCheck(range = CheckRange.SAVING, type = CheckType.SAVE, checkOrder = 999, actionBreaker = true)
	public CheckMsg upFMSaving(SeSaveParam param) {

		// Rows are 1-based; beId is read from the single main-data row.
		Long beId = param.getSqlEntity().getMainData().getLong(1, "beId");
		SqlTable mainFooter = param.getSqlEntity().getData("bsrulet");

		// genEmptyTable gives an empty table with the same columns as the footer, so whole rows
		// can be copied into it.
		SqlTable tempTable = mainFooter.genEmptyTable(); // 本次異動中showBeOption=0的規則
		for (int rec = 1; rec <= mainFooter.size(); rec++) {
			Module module = CawGlobal.getModule(mainFooter.getValueStr(rec, "module"));
			// A row is kept only when its module is registered and showBeOption is false.
			if (module == null || module.showBeOption()) // 沒設置所屬模組，或有設置，但允許分公司配置的，都跳過
				continue;

			SqlTableLib.copyRow(rec, mainFooter, tempTable);
		}
		// 每一個module處理一次
		SqlTable fmTable = MacSqlTableLib.selectDistinctTable(tempTable, "module");
		// 呼叫store procedure
		SeRunSqlDto dto = new SeRunSqlDto();
		// The distinct modules are sent as XML with beId. For example, three qualifying rows of
		// module A and one of module B give fmTable two rows, so the XML lists A and B once each.
		// The call is queued even when no row qualifies.
		dto.setSql("call reset_fm_bsrule(" + beId + ", '"
				+ ConvertLib.toString(MacXMLUtil.buildXmlString(fmTable, new String[]{"module"})) + "')");
		dto.setExceptionContinue(false);// 出錯的時候停止
		// The statement goes into this save's after-SQL list, so it runs after the entity's own
		// rows are written.
		param.getSqlAfterDtos().add(dto);

		return null;
	}

	@EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
	public CheckMsg updatCacheAfterSave(SeSaveParam param) {
		Long beId = param.getSqlEntity().getMainData().getLong(1, "beId");
		List<SqlTable> bsRuleSetting = new ArrayList<>();
		// update FM cache
		SqlTable bsrulet = param.getSqlEntity().getData("bsrulet");
		SqlTable bsrulecond = param.getSqlEntity().getData("bsrulecond");
		// The footerKeys of the moved rules are collected so that their conditions can be moved
		// with them.
		List<String> footerKeyList = new ArrayList<>();
		SqlTable tempTable = bsrulet.genEmptyTable();

		List<Integer> recList = new ArrayList<Integer>();
		for (int rec = 1; rec <= bsrulet.size(); rec++) {
			Module module = CawGlobal.getModule(bsrulet.getValueStr(rec, "module"));
			if (module == null || module.showBeOption()) // 沒設置所屬模組，或有設置，但允許分公司配置的，都跳過
				continue;

			// copyRow returns the row index in the target table. The copy's beId, hId and id are
			// zeroed so that the shared set is not tied to this BE or record.
			int i = SqlTableLib.copyRow(rec, bsrulet, tempTable);
			tempTable.setValue(i, "beId", 0);
			tempTable.setValue(i, "hId", 0);
			tempTable.setValue(i, "id", 0);

			footerKeyList.add(bsrulet.getValueStr(rec, "footerKey"));
			recList.add(rec);
		}
		// Rows are deleted only after the loop, so the 1-based indices used during iteration stay
		// valid. This changes the entity's own bsrulet, so later steps see only the
		// BE-configurable rules.
		bsrulet.deleteRows(recList);

		SqlTable condTable = null;
		// condTable stays null when no rule was moved or there is no condition table, and it is
		// cached as null in that case.
		if (footerKeyList.size() > 0 && bsrulecond != null) {
			recList = new ArrayList<>();
			condTable = bsrulecond.genEmptyTable();

			for (int rec = 1; rec <= bsrulecond.size(); rec++) {
				String footerKey = bsrulecond.getValueStr(rec, "footerKey");

				if (footerKeyList.contains(footerKey)) {
					int i = SqlTableLib.copyRow(rec, bsrulecond, condTable);
					condTable.setValue(i, "beId", 0);
					condTable.setValue(i, "hId", 0);
					condTable.setValue(i, "id", 0);
					recList.add(rec);
				}
			}
			bsrulecond.deleteRows(recList);
		}
		List<SqlTable> fmRuleSetting = new ArrayList<>();
		fmRuleSetting.add(tempTable);
		fmRuleSetting.add(condTable);

		// The shared set is cached under key 0 and broadcast with "0". The remaining rows are
		// cached under beId afterwards.
		CawCache.putObject("erp_bsRuleSetting", 0L, fmRuleSetting);
		CawClusterLib.callClusterEvent(ErpClusterEvent.COREBSRULESETTING, ConvertLib.toString(0));
		// update BE cache
		bsRuleSetting.add(bsrulet);
		// bsrulecond may be null here and is cached as it is.
		bsRuleSetting.add(bsrulecond);
		CawCache.putObject("erp_bsRuleSetting", beId, bsRuleSetting);
		CawClusterLib.callClusterEvent(ErpClusterEvent.COREBSRULESETTING, ConvertLib.toString(beId));
		return null;
	}


	// 唯一性檢查
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 1000)
	public CheckMsg chkBeConfigUnique(SeSaveParam param) {
		return MacCheckerUtil.chkBeConfigUnique(param);
	}


}
