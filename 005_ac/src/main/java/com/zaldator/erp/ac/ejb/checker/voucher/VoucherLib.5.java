package com.zaldator.erp.ac.ejb.checker.voucher;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.VersionType;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.GenerateVoucher;
import com.zaldator.erp.ac.share.server.mappingfield.MappingHandlerLib;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class VoucherLib {

	public static String getRev(Long beId) {
		SqlTable verTable = CawDs.getResult("select sequenceType from versionsetting where beId = " + beId
				+ " and moduleType = 'jl'");
		if (verTable != null && verTable.size() > 0) {
			return VersionType.getNextSequence("", verTable.getString(1, "sequenceType"));
		}
		return "1";
	}

	@Deprecated
	public static String checkCodeUsed(Long beId, String chkCode, String tranType, Long tranId) {
		return checkCodeUsed(beId, chkCode, tranType, tranId, "accDF");
	}

	public static String checkCodeUsed(Long beId, String chkCode, String tranType, Long tranId, String accDFModule) {
		SqlTable chkTable = CawDs
				.getResult(FinanceUtil.getCheckDupCodeSql(beId, chkCode, tranType, tranId, accDFModule));
		if (chkTable != null && chkTable.size() > 0) {
			return chkTable.getValueStr(1, "ce01Module");
		}
		return "";
	}

	private static String getInsertSqlforMainTable(Long beId, Long tranId, String tranType, boolean needRemoveOld,
			boolean genModel, String accDFModule) {
		String mainTableName = getMainTableName(genModel, accDFModule);
		StringBuilder sb = new StringBuilder();
		if (needRemoveOld) {
			String sql = "select id from " + mainTableName + " where ce01Module = '" + tranType + "' and sTranId ="
					+ tranId + " and beId =" + beId + ";";
			SqlTable chkTable = CawDs.getResult(sql);
			if (chkTable != null && chkTable.size() > 0) {
				sb.append(removeOldData(chkTable, mainTableName));
			}
		}
		sb.append("insert into " + mainTableName + "(");
		sb.append("beId, accdfId, sTranId, tDate, lastModifyUid, createUid, status, statusModifyDate, lastApproveUid, batchGen");
		sb.append(", code, docTypeId, ce01Module, cnDeptId, staffId, virDeptId, curId, rate, postStatus, postDate, postUid");
		if (!genModel) {
			sb.append(", accDFModule");
		}
		sb.append(", expired, expiredDate, expiredUid, monthlyPeriodId, weeklyPeriodId, rev, iRev, batchNo, isStock,attachmentCount,slmId,bankSlipNo) values");
		return sb.toString();
	}

	private static String getInsertSqlforRemTable(Long beId, Long tranId, String tranType, boolean needRemoveOld,
			boolean genModel, String accDFModule) {
		String remTableName = getRemTableName(genModel, accDFModule);
		String mainTableName = getMainTableName(genModel, accDFModule);
		StringBuilder sb = new StringBuilder();
		if (needRemoveOld) {
			String sql = "select a.id from " + remTableName + " a, " + mainTableName
					+ " b where a.hId = b.id and b.ce01Module = '" + tranType + "' and b.sTranId =" + tranId
					+ " and b.beId =" + beId + ";";
			SqlTable chkTable = CawDs.getResult(sql);
			if (chkTable != null && chkTable.size() > 0) {
				sb.append(removeOldData(chkTable, remTableName));
			}
		}
		sb.append("insert into " + remTableName + "(hId, iRev, remarks, i18nField) values");
		return sb.toString();
	}

	private static String getInsertSqlforMainTable(boolean isStock, long beId, long tranId, String tranType,
			long tranJlId, String accDFModule) {

		String mainTableName = getMainTableName(true, accDFModule);

		StringBuilder sb = new StringBuilder();
		sb.append("insert into " + mainTableName + "(");
		sb.append("beId, accdfId, sTranId, tDate, lastModifyUid, createUid, status, statusModifyDate, lastApproveUid, batchGen, isStock");
		sb.append(", code, docTypeId, ce01Module, cnDeptId, staffId, virDeptId, curId, rate, postStatus, postDate, postUid");
		sb.append(", expired, expiredDate, expiredUid, monthlyPeriodId, weeklyPeriodId, rev, iRev, attachmentCount, batchNo, bankSlipNo, slmId)");

		sb.append(" select beId, accdfId, sTranId, tDate, lastModifyUid, createUid, status, statusModifyDate, lastApproveUid, batchGen,");
		sb.append(isStock ? 1 : 0);
		sb.append(", code, docTypeId, ce01Module, cnDeptId, staffId, virDeptId, curId, rate,");
		sb.append(isStock ? ("'P', lastModifyDate, lastModifyUid") : ("'U', '1900-01-01', 0"));
		sb.append(", expired, expiredDate, expiredUid, monthlyPeriodId, weeklyPeriodId, rev, iRev, attachmentCount, batchNo, bankSlipNo, slmId");
		sb.append(" from " + getTempMainTable(accDFModule));
		sb.append(" where beId = " + beId);
		sb.append(" and sTranId = " + tranId);
		sb.append(" and ce01Module = '" + tranType + "'");
		sb.append(" and accDFModule = '" + accDFModule + "'");
		if (tranJlId > 0) {
			sb.append(" and id = " + tranJlId);
		}
		sb.append(";");
		sb.append("set @ID = last_insert_id()");

		return sb.toString();
	}

	private static String getInsertSqlforRemTable(long beId, long tranId, String tranType, long tranJlId,
			String accDFModule) {

		String remTableName = getRemTableName(true, accDFModule);
		StringBuilder sb = new StringBuilder();
		sb.append("insert into " + remTableName + "(");
		sb.append("hId, iRev, remarks, i18nField)");
		sb.append(" select @ID, a.iRev, a.remarks, a.i18nField");
		sb.append(" from " + getTempRemTable(accDFModule) + " a, " + getTempMainTable(accDFModule) + " b");
		sb.append(" where a.hId = b.id");
		sb.append(" and b.beId = " + beId);
		sb.append(" and b.sTranId = " + tranId);
		sb.append(" and b.ce01Module = '" + tranType + "'");
		sb.append(" and b.accDFModule = '" + accDFModule + "'");
		if (tranJlId > 0) {
			sb.append(" and b.id = " + tranJlId);
		}
		sb.append(";");
		return sb.toString();
	}

	private static String getSqlforMaintIdPara(Long mainId) {
		if (mainId != 0) {
			return "set @ID = " + mainId;
		}
		return "set @ID = last_insert_id()";
	}

	private static String getInsertSqlforAcc(Long beId, Long tranId, String tranType, String tableName,
			boolean genModel, String accDFModule, Object footerValuesSql) {
		StringBuilder sb = new StringBuilder();
		sb.append(removeAccData(beId, tranId, tranType, tableName, accDFModule));
		if (!StringLib.isEmpty(ConvertLib.toString(footerValuesSql))) {
			sb.append("insert into " + tableName + "(");
			sb.append("hId, itemNo, beId, tDate, ce01Module, sTranId, amt, domAmt, c_d, curId, rate, accId, accDesc, particular, sourceMappingKey, sourceTableKey, isAdj");
			if (!genModel) {
				sb.append(", accDFModule");
			}
			for (String fieldName : MappingHandlerLib.getMappingField()) {
				sb.append("," + fieldName);
			}
			sb.append(") values ");
			sb.append(footerValuesSql + ";");
		}
		return sb.toString();
	}

	private static String removeAccData(Long beId, Long tranId, String tranType, String tableName,
			String accDFModule) {
		String sql = "";
		StringBuilder sb = new StringBuilder();
		sb.append("select id from " + tableName);
		sb.append(" where ce01Module = '" + tranType + "' ");
		sb.append(" and sTranId =" + tranId);
		sb.append(" and beId =" + beId);
		if (tableName.equals(getAccTable(false, accDFModule))) {
			sb.append(" and accDFModule = '" + accDFModule + "' ");
		}

		SqlTable chkTable = CawDs.getResult(sb.toString());
		if (chkTable != null && chkTable.size() > 0) {
			sql = removeOldData(chkTable, tableName);
		}
		return sql;
	}
	
    private static String removeVoucherData(String tranType, long tranId, long tranJlId, long beId,
                                            String accDFModule) {
        StringBuilder sb = new StringBuilder();
        String maintName = getMainTableName(true, accDFModule);
        String tName = getAccTable(true, accDFModule);
        if (tranJlId == 0)
            sb.append("select a.id from " + tName + " a, " + maintName + " b where a.hId = b.id and b.ce01Module = '"
                    + tranType + "' and b.sTranId =" + tranId + " and b.beId =" + beId + " ;");
        else
            sb.append("select a.id from " + tName + " a, " + maintName + " b where a.hId = b.id and b.ce01Module = '"
                    + tranType + "' and b.sTranId =" + tranId + " and b.id = " + tranJlId + " and b.beId =" + beId
                    + " ;");
        String sql = "";
        SqlTable chkTable = CawDs.getResult(sb.toString());
        if (chkTable != null && chkTable.size() > 0) {
            sql = removeOldData(chkTable, tName);
        }
        return sql;
    }

	private static String getInsertSqlforGroup(Long beId, Long tranId, String tranType, Long tranJlId,
			boolean needRemoveOld, String accDFModule, boolean sumAcc, boolean genModel, List<Long> ids,
			List<Long> jlIds, Date sumDate, long accdfId) {

		String tName = getAccTable(true, accDFModule);
		String maintName = getMainTableName(true, accDFModule);
		DdTable t = CawGlobal.getDDTable(tName);
		String accTableName = getDetailAccTable(genModel, accDFModule);

		StringBuilder sb = new StringBuilder();
		if (needRemoveOld && !accDFModule.equals("accDFS")) {
			sb.append(removeVoucherData(tranType, tranId, tranJlId, beId, accDFModule));
		}

		String groupFieldList = "";
		 
		List<String> excludeSumFields = ListLib.newList();
		
		String descSumMethod = "all";

		boolean needUpdateBuildinAIFieldFromHead = false;
		
		if (sumAcc && accdfId > 0) {
			
			SqlTable mainaccdf = getVoucherRuleMainTable(accdfId);
			String sumMethod = mainaccdf.getValueStr(1, "sumMethod");
			excludeSumFields = getSumMethodExcludeFields(sumMethod);
			descSumMethod = mainaccdf.getValueStr(1, "descSumMethod");
			
			if (sumMethod.equals("excludeAiCode")) {
				needUpdateBuildinAIFieldFromHead = true;
			}
		}
		
		boolean sumDrCr = true;

		StringBuilder selectFields = new StringBuilder();
		sb.append("insert into " + tName + "(");
		sb.append("itemNo, hId, beId, tDate, postStatus, ce01Module, amt, domAmt, c_d, curId, rate, accId, accDesc, particular, sourceMappingKey, sourceTableKey, isAdj, iRev");
		selectFields.append("a.hId, a.beId, a.tDate, a.postStatus, a.ce01Module, a.amt, a.domAmt, a.c_d, a.curId, a.rate, a.accId, a.accDesc, a.particular, a.sourceMappingKey, a.sourceTableKey, a.isAdj, a.iRev");
		for (String fieldName : MappingHandlerLib.getMappingField()) {
			if (sumDate != null && MacUtil.isIn(fieldName, new String[]{"monthlyPeriodId", "weeklyPeriodId"})) {
				continue;
			}
			
			if (excludeSumFields.contains(fieldName)) {
				continue;
			}
			
			sb.append("," + fieldName);
			selectFields.append(",a." + fieldName);
		}
		if (sumDate != null) {
			sb.append(", monthlyPeriodId, weeklyPeriodId");
			selectFields.append(", a.monthlyPeriodId, a.weeklyPeriodId");
		}
		if (ids == null) {
			sb.append(", sTranId");
			selectFields.append(", a.sTranId");
		}
		sb.append(") ");

		sb.append(" select fn_lpad(6, (@rowno:=@rowno + 1), ' ') as itemNo, " + selectFields.toString() + " from (");
		sb.append(" select c.`code` as accCode,");
		if (ids != null && ids.size() > 0) {
			sb.append(" @ID as hId, ");
		} else {
			sb.append(" a.hId, ");
		}
		sb.append(" a.beId");
		if (sumDate == null) {
			sb.append(", a.tDate");
		} else {
			sb.append(", '" + DateLib.dateToString(sumDate) + "' as tDate");
		}

		sb.append("," + ("accDFS".equals(accDFModule) ? "'P'" : "'U'") + " as postStatus");
		sb.append(", a.ce01Module");

		if (sumDrCr) {
			sb.append(", abs(sum(a.amt * a.c_d)) as amt, abs(sum(a.domAmt * a.c_d)) as domAmt, if(sum(a.domAmt * a.c_d) > 0, 1, -1) as c_d");
		} else {
			sb.append(", sum(a.amt) as amt, sum(a.domAmt) as domAmt, a.c_d");
		}

		sb.append(", a.curId, a.rate, a.accId,");
		if (descSumMethod.equals("firstRow")) {
			//只寫第一行
			sb.append(" a.accDesc, a.particular, a.sourceMappingKey, a.sourceTableKey, a.isAdj, a.iRev ");
		} else {
			sb.append(" substring(group_concat(a.accDesc separator ' '), 1, 100) as accDesc, group_concat(a.particular separator ' ') as particular, a.sourceMappingKey, a.sourceTableKey, a.isAdj, a.iRev ");
		}

		for (String fieldName : MappingHandlerLib.getMappingField()) {
			if (sumDate != null && MacUtil.isIn(fieldName, new String[]{"monthlyPeriodId", "weeklyPeriodId"})) {
				continue;
			}
			DdColumn tCol = (DdColumn) t.getColumn().get(fieldName);
			if (tCol.getJavaType().equals(String.class)) {
				String pattern = tCol.getDefPattern();
				if (!StringLib.isEmpty(pattern)
						&& CawGlobal.getPattern(pattern) instanceof OptionsPattern) {
					sb.append(", max(a." + fieldName + ") as " + fieldName);
				} else {
					int length = tCol.getLength();
					if (length > 0) {
						sb.append(", substring(group_concat(a." + fieldName + " separator ' '), 1, " + length + ") as "
								+ fieldName);
					} else {
						sb.append(", group_concat(a." + fieldName + " separator ' ') as " + fieldName);
					}
				}
			} else {
				if (!excludeSumFields.contains(fieldName)) {
					sb.append(",a." + fieldName);
					groupFieldList += ",a." + fieldName;
				}
			}
		}
		if (sumDate != null) {
			Object retAccPrd = getAccPrd(beId, sumDate);
			if (retAccPrd instanceof CheckMsg) {
				sb.append(", 0 as monthlyPeriodId, 0 as weeklyPeriodId");
			} else {
				AccPrd accPrd = (AccPrd) retAccPrd;
				sb.append(", " + accPrd.getMonthlyPeriodId() + " as monthlyPeriodId, " + accPrd.getWeeklyPeriodId()
						+ " as weeklyPeriodId");
			}
		}
		if (ids == null) {
			sb.append(", a.sTranId");
		}
		sb.append(" from " + accTableName + " a, chacc c");
		sb.append(" where a.accId = c.id and a.ce01Module = '" + tranType + "'  and a.beId =" + beId);

		if ("actempvoucheracc".equals(accTableName)) {
			sb.append(" and a.accDFModule = '" + accDFModule + "'");
		}

		if (ids != null && ids.size() > 0) {
			sb.append(" and a.sTranId in (");
			int count = 1;
			for (Long id : ids) {
				sb.append(id);
				if (count < ids.size()) {
					sb.append(",");
					count++;
				}
			}
			sb.append(" )");
			
			if (!accDFModule.equals("accDFS") && jlIds != null && jlIds.size() > 0) {
				sb.append(" and a.hId in (");
				int jlCount = 1;
				for (Long id : jlIds) {
					sb.append(id);
					if (jlCount < jlIds.size()) {
						sb.append(",");
						jlCount++;
					}
				}
				sb.append(" )");
			}
			
		} else {
			sb.append(" and a.sTranId =" + tranId + (tranJlId == 0 ? "" : (" and a.hId = " + tranJlId)));

		}
		sb.append(" group by ");
		if (ids == null || ids.size() == 0) {
			sb.append(" a.hId, ");
		}
		sb.append("  a.beId");
		if (sumDate == null) {
			sb.append(", a.tDate");
		}
		if (sumDrCr) {
			sb.append(", a.ce01Module, a.curId, a.rate, a.accId, a.iRev");
		} else {
			sb.append(", a.ce01Module, a.c_d, a.curId, a.rate, a.accId, a.isAdj, a.iRev");
		}

		sb.append(groupFieldList);
		if (ids == null) {
			sb.append(", a.sTranId" + (tranJlId == 0 ? "" : ", a.hId"));
		}
		if (!sumAcc) {
			sb.append(", a.hId, a.itemNo");
		}
		sb.append(") a, (select @rowno:=0) b");
		if (sumAcc) {
			sb.append(" order by a.c_d, a.accCode");
		}
		
		if (needUpdateBuildinAIFieldFromHead) {
			sb.append(" ; ");
			sb.append(" update " + tName + " a, " + maintName + " b ");
			sb.append(" set a.staffId = if(a.staffId = 0, b.staffId, a.staffId) ");
			sb.append(" , a.cnDeptId = if(a.cnDeptId = 0, b.cnDeptId, a.cnDeptId) ");
			sb.append(" , a.virDeptId = if(a.virDeptId = 0, b.virDeptId, a.virDeptId) ");
			sb.append(" where a.hId = b.id and b.id = @ID; ");
		}
		
		return sb.toString();
	}

	@Deprecated
	public static String getUpdateSumJLSql(long beId, String moduleName, List<Long> ids, List<Long> jlIds,
			boolean isStock) {

		String accDFModule = getAccDFModule(isStock);

		return getUpdateSumJLSql(beId, moduleName, ids, jlIds, accDFModule);

	}

	public static String getUpdateSumJLSql(long beId, String moduleName, List<Long> ids, List<Long> jlIds,
			String accDFModule) {
		StringBuilder sb = new StringBuilder();
		sb.append(" update " + getTempMainTable(accDFModule));
		sb.append(" set sumJLId = @ID , irev = irev + 1");
		sb.append(" where beId = " + beId);
		sb.append(" and ce01Module = '" + moduleName + "'");
		sb.append(" and accDFModule = '" + accDFModule + "'");

		sb.append(" and sTranId in (");
		int count = 1;
		for (Long id : ids) {
			sb.append(id);
			if (count < ids.size()) {
				sb.append(",");
				count++;
			}
		}
		sb.append(" )");
		
		if (jlIds != null && jlIds.size() > 0) {
			String tempIds = "";
			for (long jlId : jlIds) {
				
				if (jlId == 0)
					continue;
				
				if (!StringLib.isEmpty(tempIds))
					tempIds += "," ;
				tempIds += jlId;
			}
			
			if (!StringLib.isEmpty(tempIds)) {
				sb.append(" and id in (");
				sb.append(tempIds);
				sb.append(" )");
			}
		}

		return sb.toString();
	}

	@Deprecated
	public static CheckMsg beforePostVoucher(long beId, SqlTable voucherList) {
		CheckMsg msg = null;
		List<GenerateVoucher> interfaces = MacUtil
				.getAllImplClassInstance("com.zaldator.erp.ac.share.interfaces.GenerateVoucher", GenerateVoucher.class);
		for (GenerateVoucher instance : interfaces) {
			msg = instance.beforePostVoucher(beId, voucherList);
			if (msg != null && !msg.isPass()) {
				return msg;
			}
		}
		return msg;
	}
	
    public static CheckMsg beforePostVoucher(long beId, SqlTable voucherList, String jlDataSource) {
        CheckMsg msg = null;
        List<GenerateVoucher> interfaces = MacUtil.getAllImplClassInstance(
                "com.zaldator.erp.ac.share.interfaces.GenerateVoucher", GenerateVoucher.class);
        for (GenerateVoucher instance : interfaces) {
            msg = instance.beforePostVoucher(beId, voucherList, jlDataSource);
            if (msg != null && !msg.isPass()) {
                return msg;
            }
        }
        return msg;
    }

	@Deprecated
	public static CheckMsg beforeUnpostingVoucher(long beId, SqlTable voucherList) {
		CheckMsg msg = null;
		List<GenerateVoucher> interfaces = MacUtil
				.getAllImplClassInstance("com.zaldator.erp.ac.share.interfaces.GenerateVoucher", GenerateVoucher.class);
		for (GenerateVoucher instance : interfaces) {
			msg = instance.beforeUnpostingVoucher(beId, voucherList);
			if (msg != null && !msg.isPass()) {
				return msg;
			}
		}
		return msg;
	}
	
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
	
}
