package com.zaldator.erp.ac.ejb.checker.voucher;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.lib.EaoLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.GenerateVoucher;
import com.zaldator.erp.core.share.util.MacUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoucherLib {
	static class AccPrd implements Serializable {
		private static final long serialVersionUID = -1622510331874363381L;
		Date tDate;
		Long monthlyPeriodId;
		Long weeklyPeriodId;
		public AccPrd(Date tDate, Long monthlyPeriodId, Long weeklyPeriodId) {
			this.tDate = tDate;
			this.monthlyPeriodId = monthlyPeriodId;
			this.weeklyPeriodId = weeklyPeriodId;
		}

		public Date gettDate() {
			return tDate;
		}

		public Long getMonthlyPeriodId() {
			return monthlyPeriodId;
		}

		public Long getWeeklyPeriodId() {
			return weeklyPeriodId;
		}
	}

	public static Object generateVoucherSql(Long beId, String moduleName,
                                            SqlEntity entity, String accDFModule, boolean isPost) {
		return generateVoucherSql(beId, moduleName, entity, accDFModule, isPost, false);
	}

	public static Object generateVoucherSql(Long beId, String moduleName,
                                            SqlEntity entity, String accDFModule, boolean isPost, boolean removeOld) {
		return generateVoucherSql(beId, moduleName, entity, accDFModule, isPost, removeOld, null, 0);
	}

	public static Object generateVoucherSql(Long beId, String moduleName,
											SqlEntity entity, String accDFModule, boolean isPost, boolean removeOld,
											SqlTable tranList, int rec) {
		return generateVoucherSql(beId, moduleName, entity, accDFModule, isPost, removeOld, tranList, rec, 0L);
	}

	public static Object generateVoucherSql(Long beId, String moduleName, SqlEntity entity,
											String accDFModule, boolean isPost, boolean removeOld, SqlTable tranList, int rec, long accdfId) {
		List<String> genVoucherSql = new ArrayList<>();
		List<GenerateVoucher> interfaces = MacUtil
				.getAllImplClassInstance(GenerateVoucher.class.getName(), GenerateVoucher.class);
		// Only a GenerateVoucher whose UDF order is strictly greater than the best so far can
		// replace the result, so on a tie the earlier implementation wins. For example, orders 2,
		// 5 and 5 keep the first list returned at order 5.
		int order = -1;
		for (GenerateVoucher instance : interfaces) {
			int sqlOrder = instance.getUDFOrder(beId, moduleName, entity, accDFModule);
			if (order < sqlOrder) {
				Object retValue = instance.GenerateUDFVoucher(beId, moduleName, entity, accDFModule);
				if (retValue == null) {
					continue;
				}
				// A CheckMsg from any implementation stops the whole generation at once, even if a
				// higher-order implementation would have produced SQL.
				if (retValue instanceof CheckMsg) {
					return retValue;
				}
				// An empty list does not count as a result and does not raise the order, so a
				// later implementation with a lower order can still win.
				if (retValue instanceof List<?>) {
					List<String> sqlList = (List<String>) retValue;
					if (sqlList.size() > 0) {
						genVoucherSql = sqlList;
						order = sqlOrder;
					}
				}
			}
		}
		// A non-empty UDF result replaces the built-in generation completely, and none of the
		// before and after hooks below run.
		if (genVoucherSql.size() > 0) {
			return genVoucherSql;
		}

		Module module = CawGlobal.getModule(moduleName);
		SqlTable mainTable = entity.getMainData();
		SqlTable remTable = null;
		if (module != null	) {
			if (module.getParam().containsKey("remTable")) {
				// 获取附注表SqlEntity
				remTable = entity.getData((String)module.getParam().get("remarkFooter"));
			} else if (module.getParam().containsKey("remarkFooter")) {
				remTable = entity.getData((String)module.getParam().get("remarkFooter"));
			}
		}

		Long tranId = mainTable.getLong(1, "id");
		SqlTable mainAccdf = getVoucherRuleMainTable(beId, moduleName, entity, accDFModule, accdfId);
		// Zero or several rule rows both mean there is no usable rule, and the caller receives
		// null rather than a message.
		if (mainAccdf == null || mainAccdf.size() != 1) {
			return null;
		}

		// 配置的平差科目
		SqlTable adjTable = CawDs.getSqlResult("select a.id from chacc a, befile b where a.coaSetId = b.coaSetId and b.beId = " + beId + " and a.adjExAcc = 1");
		// Without an adjustment account for the business entity's chart set, the footer SQL below
		// has no account to balance to, so saving fails here before any SQL is collected.
		if (adjTable == null || adjTable.size() == 0) {
			CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
			msg.setInfo_desc(CawGlobal.getMess("ce01_ac.adjItemIsNotExists"));
			return msg;
		}

		// 调用UDF接口, 生成凭证前的SQL
		for (GenerateVoucher instance : interfaces) {
			String sql = instance.beforeGenerateVoucher(beId, moduleName, entity, accDFModule);
			if (!StringLib.isEmpty(sql)) {
				genVoucherSql.add(sql);
			}
		}

		Long voucherId = mainAccdf.getLong(1, "id");
		boolean sumAcc = mainAccdf.getBoolean(1, "sumAcc");
		boolean indVoucherFormat = mainAccdf.getBoolean(1, "indVoucherFormat");
		boolean genModel = mainAccdf.getBoolean(1, "genModel");

		SqlTableCurdEAO stEAO = new SqlTableCurdEAO();

		String remtName = getRemTableName(genModel, accDFModule);
		Long adjAcc = adjTable.getLong(1, "id");
		SqlTable maint = null;
		SqlTable remt = null;

		// When old data is kept, the existing voucher row is loaded so it can be updated in place.
		// When removeOld is set, delete statements are queued instead, maint stays null and a new
		// voucher is inserted.
		if (!removeOld) {
			//查询mainTable表
			StringBuilder sb = new StringBuilder();
			sb.append("select * from ");
			sb.append(VoucherLib.getMainTableName(genModel, accDFModule));
			sb.append(" where ce01Module = '" + moduleName + "'");
			sb.append(" and sTranId =" + tranId + " and beId =" + beId);
			if (!genModel) {
				sb.append(" and accDFModule = '" + accDFModule + "'");
			}

			maint = CawDs.getSqlResult(sb.toString());
			// Only the general model records a mirror of the current voucher revision, and this
			// happens before the update statements are queued, so the image holds the state before
			// the change.
			if (genModel && maint != null && maint.size() > 0) {
				// 记录已有凭证的镜像
				long vId = maint.getLong(1,"id");
				int iRev = ConvertLib.toInteger(maint.getValue(1,"iRev"));
				String viewVoucherName = "viewJl";
				if ("accDFE".equals(accDFModule)) {
					viewVoucherName = "viewExtJl";
				}
				Module voucherModule = CawGlobal.getModule(viewVoucherName);
				genVoucherSql.add(EaoLib.getInsertMirSql(voucherModule,vId,iRev,null));
			}
		} else {
			VoucherLib.removeOldData(genModel, genVoucherSql, moduleName, tranId, accDFModule);
		}
		String dateField = mainAccdf.getValueStr(1, "dateField");
		// A qualified field such as "x.tDate" is reduced to its last segment "tDate", so that it
		// can be looked up in the main table.
		if (dateField.contains(".")) {
			String[] array = dateField.split("\\.");
			dateField = array[array.length - 1];
		}

		Date tDate = DateLib.getCurDate();
		// If the configured date field is not in the main table, the current date is used.
		// Formatting and then parsing again strips the time part, so map lookups by date match.
		if (mainTable.isFieldExist(dateField)) {
			tDate = (Date) mainTable.getValue(1, dateField);
			tDate = DateLib.parseDate(DateLib.dateToString(tDate));
		}
		// A frozen accounting date ends generation with the lock message before any period is
		// resolved.
		CheckMsg lockDateMsg = chkAcFrozenDate(beId, tDate, getMainTableName(genModel, accDFModule), "tDate");
		if (lockDateMsg != null) {
			return lockDateMsg;
		}

		// 下面所有的日期涉及逻辑判断的, 都要按照日期格式化后的日期
		Map<Date, AccPrd> accPrdMap = new HashMap<Date, AccPrd>();
		boolean needChkPrd = isNeedChekPrd(moduleName, genModel);
		Object retAccPrd = getAccPrd(beId, tDate, needChkPrd);
		if(retAccPrd instanceof CheckMsg) {
			return retAccPrd;
		}
		// The map is keyed by the normalised date. The footer SQL receives the map and may add
		// entries for other dates.
		accPrdMap.put(tDate, (AccPrd) retAccPrd);

		long docTypeId = 0;
		if (tranList != null) {
			// 赋值整理后的日期
			if (tranList.isFieldExist("tranDate")) {
				tranList.setValue(rec, "tranDate", tDate);
			}
			if (tranList.isFieldExist("jlDoctypeId")) {
				docTypeId = tranList.getLong(rec, "jlDoctypeId");
			}

			String batchOption = mainAccdf.getValueStr(1, "batchOption");
			// 有填写凭证编号时, 使用该编号作为凭证的code
			if (tranList.isFieldExist("jlCode") && !StringLib.isEmpty(tranList.getValueStr(rec, "jlCode"))) {
				// A code typed in the transaction list is applied only for an individual voucher
				// or a per-transaction batch, and it forces indVoucherFormat so that the code is
				// used as given.
				if (tranList.getBoolean(rec, "indVoucher") || batchOption.equals("transaction")) {
					indVoucherFormat = true;
					mainTable.setValue(1, "code",  tranList.getValueStr(rec, "jlCode"));
				}
			}
		}

		// mainId stays 0 when a new voucher is inserted. The @ID parameter statement below then
		// has to resolve the id by other means.
		Long mainId = 0L;
		if (maint != null && maint.size() > 0) {
			mainId = maint.getLong(1, "id");
			maint.setValue(1, "lastModifyUid", mainTable.getLong(1, "lastModifyUid"));
			maint.setValue(1, "lastModifyDate", mainTable.getValue(1, "lastModifyDate"));
			maint.setValue(1, "createUid", mainTable.getLong(1, "createUid"));
			maint.setValue(1, "status", mainTable.getValue(1, "status"));
			maint.setValue(1, "statusModifyDate", mainTable.getValue(1, "statusModifyDate"));
			maint.setValue(1, "lastApproveUid", mainTable.getLong(1, "lastApproveUid"));
			maint.setValue(1, "staffId", mainTable.getValue(1, "staffId"));

			// A non-zero rec means the call comes from a transaction list, so that list's document
			// type takes precedence over the fields of the main table.
			if (rec != 0) {
				maint.setValue(1, "doctypeId", docTypeId);
			} else if (mainTable.isFieldExist("jlTypeId")) {
				maint.setValue(1, "doctypeId", mainTable.getValue(1, "jlTypeId"));
			} else if (mainTable.isFieldExist("doctypeId")) {
				maint.setValue(1, "doctypeId", mainTable.getValue(1, "doctypeId"));
			}
			if (mainTable.isFieldExist("batchNo")) {
				maint.setValue(1, "batchNo", mainTable.getValue(1, "batchNo"));
			}
			// 替换相关凭证的附件个数
			if (mainTable.isFieldExist("attachmentCount")) {
				maint.setValue(1, "attachmentCount", mainTable.getValue(1, "attachmentCount"));
			}
			maint.setValue(1, "cnDeptId", mainTable.getValue(1, "cnDeptId"));
			maint.setValue(1, "virDeptId", mainTable.getValue(1, "virDeptId"));
			maint.setValue(1, "ce01Module", moduleName);
			maint.setValue(1, "tDate", tDate);
			maint.setValue(1, "monthlyPeriodId", accPrdMap.get(tDate).getMonthlyPeriodId());
			maint.setValue(1, "weeklyPeriodId", accPrdMap.get(tDate).getWeeklyPeriodId());
			maint.setValue(1, "iRev", mainTable.getValue(1, "iRev"));
			maint.setValue(1, "rev", mainTable.getValue(1, "rev"));
			// 添加main的code更新
			String newCode = mainTable.getValueStr(1, "code");

			// The code is replaced only for the individual format and only when it differs, so
			// saving the same code again skips the duplicate check.
			if (indVoucherFormat && !newCode.equals(maint.getValueStr(1, "code"))) {
				maint.setValue(1, "code", newCode);

				if (genModel) {
					// 判断Code是否重复
					String ce01Module = checkCodeUsed(beId, newCode, moduleName, tranId, accDFModule);
					if (!StringLib.isEmpty(ce01Module)) {
						String retMessage = CawGlobal.getMess("ce01_ac.duplicatedJVCode");
						String dupModuleMess = "";
						Module dupModule = CawGlobal.getModule(ce01Module);
						if (dupModule != null) {
							dupModuleMess = dupModule.getMess();
						}
						retMessage = retMessage.replaceFirst("%tranCode%", newCode);
						retMessage = retMessage.replaceFirst("%moduleName%", CawGlobal.getMess(dupModuleMess));
						CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
						msg.setInfo_desc(retMessage);
						return msg;
					}
				}
			}

			genVoucherSql.add(getUpdateSqlforMainTable(voucherId, mainId, tDate, maint,
					moduleName, accPrdMap.get(tDate), genModel, accDFModule) + ";");
		} else if (!indVoucherFormat ) {
			String maintName = VoucherLib.getMainTableName(genModel, accDFModule);
			maint = stEAO.getEmptyTable(maintName);
			maint.addRow();
			maint.setValue(1, "beId", beId);
			maint.setValue(1, "curId", MacUtil.getDomCurId(beId));
			maint.setValue(1, "rate", 1);
			maint.setValue(1, "expired", false);
			maint.setValue(1, "expiredDate", DateLib.getEmptyTime());
			maint.setValue(1, "expiredUid", 0L);
			maint.setValue(1, "lastModifyUid", mainTable.getLong(1, "lastModifyUid"));
			maint.setValue(1, "createUid", mainTable.getLong(1, "createUid"));
			maint.setValue(1, "status", mainTable.getValue(1, "status"));
			maint.setValue(1, "statusModifyDate", mainTable.getValue(1, "statusModifyDate"));
			maint.setValue(1, "lastApproveUid", mainTable.getLong(1, "lastApproveUid"));
			maint.setValue(1, "staffId", mainTable.getValue(1, "staffId"));

			if (docTypeId != 0) {
				maint.setValue(1, "doctypeId", docTypeId);
			} else if (mainTable.isFieldExist("jlTypeId")) {
				maint.setValue(1, "doctypeId", mainTable.getValue(1, "jlTypeId"));
			} else if (mainTable.isFieldExist("doctypeId")) {
				maint.setValue(1, "doctypeId", mainTable.getValue(1, "doctypeId"));
			}
			if (mainTable.isFieldExist("batchNo")) {
				maint.setValue(1, "batchNo", mainTable.getValue(1, "batchNo"));
			}
			// 替换相关凭证的附件个数
			if (mainTable.isFieldExist("attachmentCount")) {
				maint.setValue(1, "attachmentCount", mainTable.getValue(1, "attachmentCount"));
			}
			maint.setValue(1, "cnDeptId", mainTable.getValue(1, "cnDeptId"));
			maint.setValue(1, "virDeptId", mainTable.getValue(1, "virDeptId"));
			maint.setValue(1, "ce01Module", moduleName);
			maint.setValue(1, "tDate", tDate);
			maint.setValue(1, "monthlyPeriodId", accPrdMap.get(tDate).getMonthlyPeriodId());
			maint.setValue(1, "weeklyPeriodId", accPrdMap.get(tDate).getWeeklyPeriodId());
			maint.setValue(1, "iRev", mainTable.getValue(1, "iRev"));
			maint.setValue(1, "rev", mainTable.getValue(1, "rev"));

			if (genModel) {
				String code = genCode(maint, accDFModule);
				// An empty generated code is treated as a failure, with a separate message for the
				// accDFE module.
				if (StringLib.isEmpty(code)) {
					CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
					if (accDFModule.equals("accDFE")) {
						msg.setInfo_desc(CawGlobal.getMess("ce01_ac.genJlExtCodeError"));
					} else {
						msg.setInfo_desc(CawGlobal.getMess("ce01_ac.genJlCodeError"));
					}
					return msg;
				}
				maint.setValue(1, "code", code);
			} else {
				maint.setValue(1, "code", mainTable.getValueStr(1, "code"));
			}

			genVoucherSql.add(getInsertSqlforMainTable(beId, tranId,
					moduleName, true, genModel, accDFModule)
					+ getMaintSql(voucherId, beId, tDate, tranId, maint,
					moduleName, accPrdMap.get(tDate), genModel, accDFModule, false) + ";");
		} else {
			// 添加main的code更新
			String newCode = mainTable.getValueStr(1, "code");
			if (genModel) {
				// 判断Code是否重复
				String ce01Module = checkCodeUsed(beId, newCode, moduleName, tranId, accDFModule);
				if (!StringLib.isEmpty(ce01Module)) {
					String retMessage = CawGlobal.getMess("ce01_ac.duplicatedJVCode");
					String dupModuleMess = "";
					Module dupModule = CawGlobal.getModule(ce01Module);
					if (dupModule != null) {
						dupModuleMess = dupModule.getMess();
					}
					retMessage = retMessage.replaceFirst("%tranCode%", newCode);
					retMessage = retMessage.replaceFirst("%moduleName%", CawGlobal.getMess(dupModuleMess));
					CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
					msg.setInfo_desc(retMessage);
					return msg;
				}
			}
			genVoucherSql.add(getInsertSqlforMainTable(beId, tranId,
					moduleName, true, genModel, accDFModule)
					+ getMaintSql(voucherId, beId, tDate, tranId, mainTable,
					moduleName, accPrdMap.get(tDate), genModel, accDFModule, false) + ";");
		}

		String sourceSql = "";
		String refSourceSql = "";
		// The result is either a CheckMsg or a map holding footerSql, sourceSql and refSourceSql.
		// Any other value is passed unchanged to the account insert below.
		Object retObj = getFooterSql(voucherId, beId, adjAcc, tDate, tranId,
				moduleName, entity, accPrdMap, genModel, accDFModule, isPost);

		if (retObj instanceof CheckMsg) {
			return retObj;
		} else if (retObj instanceof Map) {
			String footerSql = "";
			for (Object key : ((Map) retObj).keySet()) {
				if (key.equals("footerSql")) {
					footerSql = ConvertLib.toString(((Map) retObj).get(key));
				} else if (key.equals("sourceSql")) {
					sourceSql = ConvertLib.toString(((Map) retObj).get(key));
				} else if (key.equals("refSourceSql")) {
					refSourceSql = ConvertLib.toString(((Map) retObj).get(key));
				}
			}
			retObj = footerSql;
		}

		// This sets the @ID variable that the remark, account and access-right statements rely on,
		// so it must come after the main-table statement.
		genVoucherSql.add(getSqlforMaintIdPara(mainId) + ";");
		// 根据mainId获取附注表数据
		StringBuilder sb = new StringBuilder();
		sb.append("select * from ");
		sb.append(remtName);
		sb.append(" where hId = " + mainId + ";");
		remt = CawDs.getSqlResult(sb.toString());
		// If no remark row exists yet, a new one is built. Because its id is 0, the insert branch
		// below is taken.
		if (remt == null || remt.size() <= 0) {
			remt = stEAO.getEmptyTable(remtName);
			remt.addRow();
			remt.setValue(1, "hId", mainId);
		}
		long remId = remt.getLong(1, "id");
		// 总账凭证的iRev和备注表附注/日记帐的iRev一致
		SqlTable iRevSource = (maint != null && maint.size() > 0) ? maint : mainTable;
		remt.setValue(1, "iRev", iRevSource.getValue(1, "iRev"));
		remt.setValue(1, "hId", mainId);

		if (remTable != null) {
			remt.setValue(1, "remarks", remTable.getValueStr(1, "remarks"));
			remt.setValue(1, "i18nField", remTable.getValueStr(1, "i18nField"));
		}

		if (remId > 0) {
			genVoucherSql.add(getUpdateSqlforRemTable(remId, remt, moduleName, genModel,
					accDFModule));
		} else {
			genVoucherSql.add(getInsertSqlforRemTable(beId, tranId,
					moduleName, true, genModel, accDFModule)
					+ getRemtSql(remt, moduleName, genModel, accDFModule) + ";");
		}

		for (GenerateVoucher instance : interfaces) {
			String sql = instance.beforeGenT(beId, moduleName, entity, accDFModule);
			if (!StringLib.isEmpty(sql)) {
				genVoucherSql.add(sql);
			}
		}

		String tableName = getAccTable(genModel, accDFModule);
		// With the general model and summarised accounts, the lines first go to the detail table,
		// and the grouping insert below then fills the summary table.
		if (genModel && sumAcc) {
			tableName = getDetailAccTable(genModel, accDFModule);
		}
		genVoucherSql.add(getInsertSqlforAcc(beId, tranId, moduleName,
				tableName, genModel, accDFModule, retObj));

		if (!StringLib.isEmpty(sourceSql)) {
			genVoucherSql.add(sourceSql + ";");
		}
		if (!StringLib.isEmpty(refSourceSql)) {
			genVoucherSql.add(refSourceSql + ";");
		}

		if (genModel && sumAcc) {
			genVoucherSql.add(getInsertSqlforGroup(beId, tranId, moduleName,
					Long.valueOf(0), true, accDFModule, sumAcc, genModel, null, null, null, voucherId) + ";");
		}

		// 同步凭证的访问权限
		if (genModel) {
			genVoucherSql.add(getAccessRightSql(tranId, entity.getMainTableName(), accDFModule));
		}

		// Each hook is called twice: first with a flag for the accDFS module, then with the module
		// name and the voucher row in otherParam. maint is null here when a new voucher was built
		// in the individual format or when old data was removed.
		for (GenerateVoucher instance : interfaces) {
			String sql = instance.afterGenerateVoucher(beId, moduleName, entity, accDFModule.equals("accDFS") ,
					voucherId, genModel, removeOld);
			if (!StringLib.isEmpty(sql)) {
				genVoucherSql.add(sql);
			}
			Map<String, Object> otherParam = new HashMap<>();
			otherParam.put("maint", maint);
			sql = instance.afterGenerateVoucher(beId, moduleName, entity, accDFModule ,
					voucherId, genModel, removeOld, otherParam);
			if (!StringLib.isEmpty(sql)) {
				genVoucherSql.add(sql);
			}
		}

		if (genModel) {
			for (GenerateVoucher instance : interfaces) {
				String sql =  instance.afterGenerateInstanceVoucher(beId, moduleName, entity, accDFModule);
				if (!StringLib.isEmpty(sql)) {
					genVoucherSql.add(sql);
				}
			}
		}

		return genVoucherSql;
	}

	/**
	 * Kept only for callers that have no module argument, and it always targets the accDF tables.
	 */
	@Deprecated
	public static String getAccessRightSql(long tranId, String mainTableName) {
		return getAccessRightSql(tranId, mainTableName, "accDF");
	}

	public static String getAccessRightSql(long tranId, String mainTableName, String accDFModule) {
		StringBuilder sb = new StringBuilder();
		String maintName = getMainTableName(true, accDFModule);
		// A. 移除/更新 jlAccessRight属性
		sb.append(" update " + maintName + " a, " + mainTableName + " b");
		sb.append(" set a.useAccess = b.useAccess, a.useAccessBl = b.useAccessBl, a.useAccessWl = b.useAccessWl");
		sb.append(" where a.id = @ID and b.id = " + tranId);
		sb.append(";");

		// B. 移除/添加 jlAccessRight黑名单
		sb.append("delete from " + maintName + "_black where hId = @ID;");
		sb.append("insert into " + maintName + "_black(hId, roleId, iRev, userId)");
		sb.append(" select @ID, roleId, iRev, userId");
		sb.append(" from " + mainTableName + "_black");
		sb.append(" where hId = " + tranId);
		sb.append(";");

		// C. 移除/添加 jlAccessRight白名单
		sb.append("delete from " + maintName + "_white where hId = @ID;");
		sb.append("insert into " + maintName + "_white(hId, roleId, iRev, userId)");
		sb.append(" select @ID, roleId, iRev, userId");
		sb.append(" from " + mainTableName + "_white");
		sb.append(" where hId = " + tranId);
		sb.append(";");

		return sb.toString();
	}

}
