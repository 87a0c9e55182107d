/*
 * Runs extra before-save checks for saves of modules other than ce01_core that carry
 * EXTDATE_RUN_CHECK in the JSON parameter. chkBECoaSet also runs when
 * runExtDataChecker_checkLookup is true, but it is skipped for imports. chkChangeStaff fills in or
 * enforces the user's default staff on the main row. chkBEGlobalSetting requires a global setting
 * for the record's BE. chkBECoaSet gathers the account ids held in the account lookup fields
 * chosen by getAccountField. It queries which of those ids belong to the BE's chart of accounts
 * and attaches a locator for each id that does not.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.stCodeHandler.CoreHandlerLib;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description extdata独有的上下文检查
 *
 */
public class CoreExtDataChecker {

	/**
	 * 是否允许改单据的业务员
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 80)
	public CheckMsg chkChangeStaff(SeSaveParam param) {
		// Saves of the ce01_core module itself are not checked.
		if(MacUtil.matchAppModuleItself(param.getModule(), "ce01_core")) {
			return null;
		}

		if(!param.getJsonParam().containsKey("EXTDATE_RUN_CHECK")) {
			// 非extdate保存
			return null;
		}

		// Users allowed to edit the staff field skip the whole check.
		if(MacUtil.isEditStaff()) {
			// 可以编辑业务员
			return null;
		}

		SqlEntity entity = param.getSqlEntity();
		SqlTable mainData = entity.getMainData();
		String mainTable = entity.getMainTableName();
		if(mainData == null || !mainData.isFieldExist("staffId")) {
			// 没有业务员字段
			return null;
		}

		// With no positive default staff id there is nothing to enforce.
		long defStaffId = MacUtil.getDefStaffId();
		if(defStaffId <= 0) {
			// default staffId <= 0
			return null;
		}

		// A zero staffId is filled with the default, which changes the entity before it is saved.
		// Any other value that differs from the default is rejected with a locator on staffId.
		if (mainData.getLong(1, "staffId") == 0) {
			mainData.setValue(1, "staffId", defStaffId);
		} else if(mainData.getLong(1, "staffId") != defStaffId) {
			CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.errChangeStaff"));
			msg.setInfo_desc(CawGlobal.getMess("ce01_core.errChangeStaff"));
			msg.getLocators().add(new MsgLocator(mainTable, "staffId"));
			return msg;
		}

		return null;
	}


	/**
	 * 检查业务单位是否有全局设置
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 90)
	public CheckMsg chkBEGlobalSetting(SeSaveParam param) {

		if(MacUtil.matchAppModuleItself(param.getModule(), "ce01_core")) {
			return null;
		}

		if(!param.getJsonParam().containsKey("EXTDATE_RUN_CHECK")) {
			// 非extdate保存
			return null;
		}

		SqlEntity entity = param.getSqlEntity();
		Long beId = entity.getMainData().getLong(1, "beId");
		// A record without a BE (beId 0) is not checked.
		if(beId == 0) {
			return null;
		}

		//检查业务单位是否有setting
		SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
		if(beFile == null) {
			// A missing global setting fails the save with BEGLOBAL_NOT_SET and an empty text.
			return CheckMsgLib.createMsg(CoreError.BEGLOBAL_NOT_SET, "");
		}

		return null;
	}

	/**
	 * 检查账户是否属于业务单位的科目表
	 */
	@EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 91)
	public CheckMsg chkBECoaSet(SeSaveParam param) {
		if(MacUtil.matchAppModuleItself(param.getModule(), "ce01_core")) {
			return null;
		}

		if(!(param.getJsonParam().containsKey("EXTDATE_RUN_CHECK") || param.getJsonParam().getBooleanValue("runExtDataChecker_checkLookup"))) {
			// 非extdate保存
			return null;
		}
		// Import checks and import saves skip account validation.
		if(param.getJsonParam().getBooleanValue("import_check") || param.getJsonParam().getBooleanValue("import_save")) {
			// import
			return null;
		}

		SqlEntity entity = param.getSqlEntity();
		Long beId = entity.getMainData().getLong(1, "beId");
		if(beId == 0 || !MacUtil.isBESeparate(param.getModule())) {
			// 非分業務單位的模組不需要檢察
			return null;
		}

		// 获取账户全部id
		StringBuilder sb = new StringBuilder();
		Map<String, List<String>> tableMap = new HashMap<>();
		Module module = param.getModuleInfo();
		// Tables of the module that are absent from the entity, or that have no rows, are skipped.
		for (String tableName : module.getTable().keySet()) {
			SqlTable sqlTable = entity.getData(tableName);

			// 无更新数据
			if (sqlTable == null || sqlTable.size() == 0) {
				continue;
			}

			List<String> fields = this.getAccountField(tableName);
			if (fields.size() > 0) {
				boolean valid = false;
				for (String fieldName : fields) {
					for (int rec : sqlTable) {
						long accId = sqlTable.getLong(rec, fieldName);
						if(accId == 0) {
							continue;
						}
						// Ids are joined with a trailing comma, for example "12,15,", and repeats
						// are kept.
						sb.append(accId + ",");
						valid = true;
					}
				}
				// A table is kept only if at least one of its account fields holds a nonzero id.
				if(valid) {
					tableMap.put(tableName, fields);
				}
			}
		}

		// 检查账户是否有效
		if(tableMap.size() > 0) {
			CheckMsg msg = CheckMsgLib.createMsg(CawError.DATATRAN_INVALIDLOOKUPVALUE, "invalid lookup value");

			long mainId = entity.getMainData().getLong(1, "id");
			List<Long> accList = ListLib.newList();
			StringBuilder sql = new StringBuilder();
			sql.append(" select id from chacc");
			// The query returns only the listed ids that belong to the coa set of this BE, which
			// is found through getCoaSetId.
			sql.append(" where coaSetId = " + MacUtil.getCoaSetId(beId));
			sql.append(" and FIND_IN_SET(id, '" + sb.toString() + "')");
			SqlTable chaccTable = CawDs.getSqlResult(sql.toString());
			if(chaccTable != null && chaccTable.size() > 0) {
				for (int rec : chaccTable) {
					accList.add(chaccTable.getLong(rec, "id"));
				}
			}

			// In this second pass over the same fields, each nonzero id that is missing from
			// accList gets a locator. The locator carries the main id, the row, and whether the
			// table is the main table.
			for (String tableName : tableMap.keySet()) {
				List<String> fields = tableMap.get(tableName);
				SqlTable sqlTable = entity.getData(tableName);

				for (String fieldName : fields) {
					for (int rec : sqlTable) {
						long accId = sqlTable.getLong(rec, fieldName);
						if(accId == 0 || accList.contains(accId)) {
							continue;
						}

						CoreHandlerLib.addLocator(tableName, fieldName, msg, mainId, rec, tableName.equals(entity.getMainTableName()));
					}
				}
			}

			// The message is returned only when at least one id was invalid.
			if(msg.getLocators().size() > 0) {
				return msg;
			}
		}


		return null;
	}


	// 获取账户字段
	private List<String> getAccountField(String tableName) {
		List<String> fields = ListLib.newList();

		DdTable ddTable = CawGlobal.getDDTable(tableName);

		// A column qualifies when it has lookup-value checking on, is not hId, and has a
		// LookupPattern as its default pattern. Its search info must also exist, have a non-empty
		// access module equal to "account", and have an access field other than hId.
		for (DdColumn ddColumn : ddTable.getColumn().values()) {

			if (!ddColumn.isCheckLookupVal() || "hId".equals(ddColumn.getName())) {
				continue;
			}

			CawPattern pattern = CawGlobal.getPattern(ddColumn.getDefPattern());
			if(pattern == null || !(pattern instanceof LookupPattern)) {
				continue;
			}

			StSearchInfo stSearch = CawGlobal.getSearchInfoNoInit(pattern.getCode());
			if(stSearch != null && !StringLib.isEmpty(stSearch.getAccessModule()) &&
					!stSearch.getAccessField().equals("hId")) {
				if ("account".equals(stSearch.getAccessModule())) {
					fields.add(ddColumn.getName());
				}
			}
		}

		return fields;
	}
}
