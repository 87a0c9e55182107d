package com.zaldator.erp.ac.ejb.checker.voucher;

import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.GenerateVoucher;
import com.zaldator.erp.core.share.util.MacUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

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

    public static CheckMsg beforeUnpostingVoucher(long beId, SqlTable voucherList, String jlDataSource) {
        CheckMsg msg = null;
        List<GenerateVoucher> interfaces = MacUtil.getAllImplClassInstance("com.zaldator.erp.ac.share.interfaces.GenerateVoucher", GenerateVoucher.class);
        for(GenerateVoucher instance : interfaces) {
            msg = instance.beforeUnpostingVoucher(beId, voucherList, jlDataSource);
            if(msg != null && !msg.isPass()) {
                return msg;
            }
        }
        return msg;
    }

    public static Object generateUnpostingVoucher(long beId, long jlId, String moduleName) {
        return generateUnpostingVoucher(beId, jlId, moduleName, "jl");
    }

    public static Object generateUnpostingVoucher(long beId, long jlId, String moduleName, String jlDataSource) {
        CheckMsg msg = null;
        List<String> genVoucherSql = new ArrayList<>();
        Module module = CawGlobal.getModule(moduleName);
        if (module != null && module.isUseBe()) {
            String maintName = "maint";
            String tName = "t";
            String accDFModule = "accDF";
            if (jlDataSource.equals("extjl")) {
                maintName = "extmaint";
                tName = "extt";
                accDFModule = "accDFE";
            } else if (jlDataSource.equals("acBudget")) {
                maintName = "acmainbudt";
                tName = "acbudt";
                accDFModule = "";
            }

            StringBuffer sb1 = new StringBuffer();
            sb1.append(" update " + tName + " as a");
            sb1.append(" set a.postStatus = 'U'");
            sb1.append(" where a.beId = " + beId);
            sb1.append(" and a.ce01Module = '" + moduleName + "'");
            sb1.append(" and a.hId = " + jlId + ";");
            genVoucherSql.add(sb1.toString());

            StringBuffer sb2 = new StringBuffer();
            sb2.append(" update " + maintName + " as a");
            sb2.append(" set a.postStatus = 'U', a.irev = a.irev + 1, a.postDate='19000101', a.postUid=0");
            sb2.append(" where a.beId = " + beId);
            sb2.append(" and a.ce01Module = '" + moduleName + "'");
            sb2.append(" and a.id = " + jlId + ";");
            genVoucherSql.add(sb2.toString());

            if (MacUtil.isIn(jlDataSource, new String[]{"jl", "extjl"}) ) {
                StringBuffer sb3 = new StringBuffer();
                sb3.append(" update " + maintName + " a, actempvoucher b");
                sb3.append(" set b.postStatus = 'U', b.irev = b.irev + 1, b.postDate='19000101', b.postUid=0");
                sb3.append(" where a.beId = " + beId);
                sb3.append(" and a.id = b.sumJlId ");
                sb3.append(" and b.accDFModule = '" + accDFModule + "' ");
                sb3.append(" and a.ce01Module = '" + moduleName + "'");
                sb3.append(" and a.id = " + jlId + ";");
                genVoucherSql.add(sb3.toString());

                StringBuffer sb4 = new StringBuffer();
                sb4.append(" update " + maintName + " a, actempvoucher b, actempvoucheracc c");
                sb4.append(" set c.postStatus = 'U'");
                sb4.append(" where a.beId = " + beId);
                sb4.append(" and a.id = b.sumJlId and b.id = c.hId");
                sb4.append(" and b.accDFModule = '" + accDFModule + "' ");
                sb4.append(" and a.ce01Module = '" + moduleName + "'");
                sb4.append(" and a.id = " + jlId + ";");
                genVoucherSql.add(sb4.toString());

            }

            //Reverse maint/t need to set to Unposted too
            if (MacUtil.isIn(jlDataSource, new String[]{"jl"}) ) {
                StringBuffer sb5 = new StringBuffer();
                sb5.append(" update maint a, maint b");
                sb5.append(" set a.postStatus = 'U', a.irev = a.irev + 1, a.postDate='19000101', a.postUid=0 ");
                sb5.append(" where a.beId = " + beId );
                sb5.append(" and a.ce01Module = " + "'" + moduleName + "'");
                sb5.append(" and a.reverse = 1 ");
                if ("jl".equals(moduleName)) {
                    sb5.append(" and a.sTranId = b.id ");
                } else {
                    sb5.append(" and a.sTranId = b.sTranId ");
                }
                sb5.append(" and b.beId = " + beId);
                sb5.append(" and b.ce01Module = " + "'" + moduleName + "'");
                sb5.append(" and b.id = " + jlId + ";");
                genVoucherSql.add(sb5.toString());

                StringBuffer sb6 = new StringBuffer();
                sb6.append(" update t a, maint b");
                sb6.append(" set a.postStatus = 'U'");
                sb6.append(" where a.beId = " + beId );
                sb6.append(" and a.ce01Module = " + "'" + moduleName + "'");
                sb6.append(" and a.reverse = 1 ");
                if ("jl".equals(moduleName)) {
                    sb6.append(" and a.sTranId = b.id ");
                } else {
                    sb6.append(" and a.sTranId = b.sTranId ");
                }
                sb6.append(" and b.beId = " + beId);
                sb6.append(" and b.ce01Module = " + "'" + moduleName + "'");
                sb6.append(" and b.id = " + jlId + ";");
                genVoucherSql.add(sb6.toString());
            }
            return genVoucherSql;
        }
        return msg;
    }

    public static List<String> generatePostingVoucher(long beId, long sTranId, String moduleName) {
        return generatePostingVoucher(beId, sTranId, moduleName, "");
    }

    public static List<String> generatePostingVoucher(long beId, long sTranId, String moduleName, String jlIds) {
        return generatePostingVoucher(beId, sTranId, moduleName, jlIds, "jl");
    }

    //if use jlIds filter Main, please notice that beId , sTranId(sum id) must contain.
    public static List<String> generatePostingVoucher(long beId, long sTranId, String moduleName, String jlIds, String jlDataSource) {
        String maintName = "maint";
        String tName = "t";
        String accDFModule = "accDF";
        if (jlDataSource.equals("extjl")) {
            maintName = "extmaint";
            tName = "extt";
            accDFModule = "accDFE";
        } else if (jlDataSource.equals("acBudget")) {
            maintName = "acmainbudt";
            tName = "acbudt";
            accDFModule = "";
        }

        String mids = "";
        StringBuilder msql = new StringBuilder();
        msql.append(" select a.id");
        msql.append(" from " + maintName + " a");
        msql.append(" where a.beId = " + beId);
        msql.append(" and a.ce01Module = " + "'" + getUpdateString(moduleName) + "'");
        if (jlDataSource.equals(moduleName)) {
            msql.append(" and a.id = " + sTranId);
        } else {
            msql.append(" and a.sTranId = " + sTranId);
            if (!StringLib.isEmpty(jlIds)) {
                msql.append(" and a.id in (" + toIdList(jlIds) + ")");
            }
        }
        SqlTable mTable = CawDs.getResult(msql.toString());
        if (mTable != null && mTable.size() > 0) {
            for (Iterator iterator = mTable.iterator(); iterator.hasNext();) {
                int rec = (Integer) iterator.next();
                if (!StringLib.isEmpty(mids)) {
                    mids += ",";
                }
                mids += mTable.getValueStr(rec, "id");
            }
        }

        List<String> genVoucherSql = new ArrayList<>();
        if (!StringLib.isEmpty(mids)) {
            StringBuffer sb1 = new StringBuffer();
            sb1.append(" update " + maintName + " a");
            sb1.append(" set a.postStatus = 'P', a.irev = a.irev + 1, a.postDate=now(), a.postUid=" + CawContext.getUser().getUid());
            sb1.append(" where a.id in (" + mids + ")");
            genVoucherSql.add(sb1.toString() + ";");

            StringBuffer sb2 = new StringBuffer();
            sb2.append(" update " + tName + " a");
            sb2.append(" set a.postStatus = 'P'");
            sb2.append(" where a.hId in (" + mids + ")");
            genVoucherSql.add(sb2.toString() + ";");

            if (MacUtil.isIn(jlDataSource,  new String[]{"jl", "extjl"}) ) {
                StringBuffer sb3 = new StringBuffer();
                sb3.append(" update actempvoucher b");
                sb3.append(" set b.postStatus = 'P', b.irev = b.irev + 1, b.postDate=now(), b.postUid=" + CawContext.getUser().getUid());
                sb3.append(" where b.accDFModule = '" + accDFModule + "' ");
                sb3.append(" and b.sumJlId in (" + mids + ")");
                sb3.append(" and b.beId = " + beId);
                genVoucherSql.add(sb3.toString() + ";");

                StringBuffer sb4 = new StringBuffer();
                sb4.append(" update actempvoucher b, actempvoucheracc c");
                sb4.append(" set c.postStatus = 'P'");
                sb4.append(" where b.id = c.hId");
                sb4.append(" and b.accDFModule = '" + accDFModule + "' ");
                sb4.append(" and b.sumJlId in (" + mids + ")");
                sb4.append(" and b.beId = " + beId );
                genVoucherSql.add(sb4.toString() + ";");
            }

            if (MacUtil.isIn(jlDataSource, new String[]{"jl"}) && ( "jl".equals(moduleName) || !StringLib.isEmpty(jlIds))) {

                mids = "";
                msql = new StringBuilder();
                msql.append(" select a.id");
                msql.append(" from " + maintName + " a");
                msql.append(" where a.beId = " + beId);
                msql.append(" and a.ce01Module = " + "'" + getUpdateString(moduleName) + "'");
                msql.append(" and a.reverse = 1 ");
                msql.append(" and a.sTranId = " + sTranId);
                mTable = CawDs.getResult(msql.toString());
                if (mTable != null && mTable.size() > 0) {
                    for (Iterator iterator = mTable.iterator(); iterator.hasNext();) {
                        int rec = (Integer) iterator.next();
                        if (!StringLib.isEmpty(mids)) {
                            mids += ",";
                        }
                        mids += mTable.getValueStr(rec, "id");
                    }
                }
                if (!StringLib.isEmpty(mids)) {
                    StringBuffer sb5 = new StringBuffer();
                    sb5.append(" update maint a");
                    sb5.append(" set a.postStatus = 'P', a.irev = a.irev + 1, a.postDate=now(), a.postUid=" + CawContext.getUser().getUid());
                    sb5.append(" where a.id in (" + mids + ")");
                    genVoucherSql.add(sb5.toString() + ";");

                    StringBuffer sb6 = new StringBuffer();
                    sb6.append(" update t a");
                    sb6.append(" set a.postStatus = 'P'");
                    sb6.append(" where a.hId in (" + mids + ")");
                    genVoucherSql.add(sb6.toString() + ";");
                }
            }
        }
        return genVoucherSql;
    }

    private static String toIdList(String ids) {
        StringBuilder idList = new StringBuilder();
        for (String id : ids.split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            if (idList.length() > 0) {
                idList.append(",");
            }
            idList.append(Long.parseLong(id.trim()));
        }
        return idList.toString();
    }

    // Builds one value row for inserting into the main table.
    private static String getMaintSql(long voucherId, long beId, Date tDate, Long tranId, SqlTable mainData, String moduleName
            , AccPrd accPrd, boolean genModel, String accDFModule, boolean isPost) {
        Date statusDate = DateLib.getCurTime();
        if(mainData.isFieldExist("statusModifyDate")) {
            statusDate = (Date)mainData.getValue(1, "statusModifyDate");
        }
        StringBuilder rowValue = new StringBuilder();
        rowValue.append("(");
        rowValue.append(beId + ",");
        rowValue.append(voucherId + ",");
        rowValue.append(tranId + ",");
        rowValue.append("'" + DateLib.dateToString(tDate) + "',");
        rowValue.append(mainData.getLong(1, "lastModifyUid") + ",");
        rowValue.append(mainData.getLong(1, "createUid") + ",");
        rowValue.append("'" + getUpdateString(ConvertLib.toString(mainData.getValue(1, "status"))) + "',");
        rowValue.append("'" + DateLib.dateTimeToString(statusDate) + "',");
        rowValue.append(mainData.getLong(1, "lastApproveUid") + ",");
        rowValue.append((genModel ? 0 : 1) + ",");
        rowValue.append("'" + getUpdateString(mainData.getString(1, "code")) + "',");
        String doctypeIdField = "doctypeId";
        if(mainData.isFieldExist("jlTypeId")) {
            doctypeIdField = "jlTypeId";
        } else if(mainData.isFieldExist("doctypeId")) {
            doctypeIdField = "doctypeId";
        }
        rowValue.append(ConvertLib.toLong(mainData.getValue(1, doctypeIdField)) + ",");
        rowValue.append("'" + getUpdateString(moduleName) + "',");
        rowValue.append(ConvertLib.toLong(mainData.getValue(1, "cnDeptId")) + ",");
        rowValue.append(ConvertLib.toLong(mainData.getValue(1, "staffId")) + ",");
        rowValue.append(ConvertLib.toLong(mainData.getValue(1, "virDeptId")) + ",");
        rowValue.append(MacUtil.getDomCurId(beId) + ",");
        rowValue.append("1,");
        rowValue.append((isPost ? "'P'" : "'U'") + ",");
        if (isPost) {
            if (mainData.isFieldExist("postDate") && mainData.getValue(1, "postDate") != null) {
                rowValue.append("'" + DateLib.dateTimeToString((Date) mainData.getValue(1, "postDate")) + "',");
            } else if (mainData.isFieldExist("lastModifyDate") && mainData.getValue(1, "lastModifyDate") != null) {
                rowValue.append("'" + DateLib.dateTimeToString((Date) mainData.getValue(1, "lastModifyDate")) + "',");
            } else {
                rowValue.append("now(),");
            }
            if (mainData.isFieldExist("postUid") ) {
                rowValue.append(mainData.getLong(1, "postUid") + ",");
            } else if (mainData.isFieldExist("lastModifyUid")) {
                rowValue.append(mainData.getValue(1, "lastModifyUid") + ",");
            } else {
                rowValue.append(CawContext.getUser().getUid() + ",");
            }
        } else {
            rowValue.append("'1900-01-01', 0,");
        }
        if(!genModel) {
            rowValue.append("'" + accDFModule + "', ");
        }
        rowValue.append((ConvertLib.toBoolean(mainData.getValue(1, "expired")) ? 1 : 0) +",");
        if(mainData.isFieldExist("expiredDate")) {
            rowValue.append("'" + DateLib.dateToString((Date)mainData.getValue(1, "expiredDate")) + "',");
        } else{
            rowValue.append("'1900-01-01',");
        }

        rowValue.append(ConvertLib.toLong(mainData.getValue(1, "expiredUid")) + ",");
        rowValue.append(accPrd.getMonthlyPeriodId() + ",");
        rowValue.append(accPrd.getWeeklyPeriodId());
        rowValue.append(", '" + getUpdateString(mainData.getString(1, "rev")) + "'");
        rowValue.append(", " + mainData.getInteger(1, "iRev"));
        rowValue.append(", '" + getUpdateString(ConvertLib.toString(mainData.getValue(1, "batchNo"))) + "'");
        rowValue.append(", " + (accDFModule.equals("accDFS") ? 1 : 0 ));
        rowValue.append(", " + ConvertLib.toInteger(mainData.getValue(1, "attachmentCount")) + "");
        rowValue.append(", " + ConvertLib.toLong(mainData.getValue(1, "slmId")) + "");
        rowValue.append(", '" + getUpdateString(mainData.getValue(1, "bankSlipNo")) + "'");
        rowValue.append(")");
        return rowValue.toString();
    }

    private static String getRemtSql(SqlTable remData, String moduleName, boolean genModel, String accDFModule) {
        String remtName = getRemTableName(genModel, accDFModule);
        String[] i18nField = new String[] {"remarks"};
        StringBuilder rowValue = new StringBuilder();
        rowValue.append("(");
        rowValue.append("@ID,");
        rowValue.append(remData.getInteger(1, "iRev") + ",");
        rowValue.append("'" + getUpdateString(remData.getValue(1, "remarks")) + "',");
        rowValue.append("" + MacUtil.getI18nFieldInsertSql(remtName, remData, 1, i18nField) + "");
        rowValue.append(")");
        return rowValue.toString();
    }

    private static String getUpdateSqlforMainTable(long voucherId, long mainId, Date tDate, SqlTable mainData, String moduleName
            , AccPrd accPrd, boolean genModel, String accDFModule) {
        return getUpdateSqlforMainTable(voucherId, mainId, tDate, mainData, moduleName
                , accPrd.getMonthlyPeriodId(), accPrd.getWeeklyPeriodId(),  genModel,  accDFModule);
    }

    private static String getUpdateSqlforMainTable(long voucherId, long mainId, Date tDate, SqlTable mainData, String moduleName
            ,long monthlyPeriodId, long weeklyPeriodId, boolean genModel, String accDFModule) {
        StringBuilder rowValue = new StringBuilder();
        Date expiredDate = DateLib.getEmptyTime();
        if(mainData.isFieldExist("expiredDate") ) {
            expiredDate = (Date)mainData.getValue(1, "expiredDate");
        }
        Date statusDate = DateLib.getCurTime();
        if(mainData.isFieldExist("statusModifyDate")) {
            statusDate = (Date)mainData.getValue(1, "statusModifyDate");
        }
        Date lastModiftyDate = DateLib.getCurTime();
        if(mainData.isFieldExist("lastModifyDate") ) {
            lastModiftyDate = (Date)mainData.getValue(1, "lastModifyDate");
        }
        String batchNo = mainData.getString(1, "batchNo");

        rowValue.append(" update " + getMainTableName(genModel, accDFModule));
        rowValue.append(" set tDate = '" + DateLib.dateToString(tDate) + "'");
        rowValue.append(" , accdfId = " + voucherId);
        rowValue.append(" , irev = irev + 1 ");
        rowValue.append(" , rev = '" + getUpdateString(ConvertLib.toString(mainData.getValue(1, "rev"))) + "'");
        rowValue.append(" , lastModifyUid = " + mainData.getLong(1, "lastModifyUid"));
        rowValue.append(" , lastModifyDate = '" + DateLib.dateTimeToString(lastModiftyDate) + "'");
        rowValue.append(" , status = '" + getUpdateString(ConvertLib.toString(mainData.getValue(1, "status"))) + "'");
        rowValue.append(" , statusModifyDate = '" + DateLib.dateTimeToString(statusDate) + "'");
        rowValue.append(" , lastApproveUid = " + mainData.getLong(1, "lastApproveUid"));
        rowValue.append(" , batchGen = " + (genModel ? 0 : 1));
        if (genModel) {
            rowValue.append(" , sumJLId = 0");
        }
        rowValue.append(" , code = '" + getUpdateString(mainData.getValue(1, "code")) + "'");
        rowValue.append(" , doctypeId = " + ConvertLib.toLong(mainData.getValue(1, "doctypeId") ));
        rowValue.append(" , cnDeptId = " + ConvertLib.toLong(mainData.getValue(1, "cnDeptId")));
        rowValue.append(" , staffId = " + ConvertLib.toLong(mainData.getValue(1, "staffId")));
        rowValue.append(" , virDeptId = " + ConvertLib.toLong(mainData.getValue(1, "virDeptId")));
        rowValue.append(" , expired = " + (ConvertLib.toBoolean(mainData.getValue(1, "expired")) ? 1 : 0));
        rowValue.append(" , expiredDate = '" + DateLib.dateTimeToString(expiredDate) + "'");
        rowValue.append(" , expiredUid = " + ConvertLib.toLong(mainData.getValue(1, "expiredUid")));
        rowValue.append(" , monthlyPeriodId = " + monthlyPeriodId);
        rowValue.append(" , weeklyPeriodId = " + weeklyPeriodId);
        rowValue.append(" , batchNo = '" + getUpdateString(batchNo) + "'");
        rowValue.append(" , isStock = " + (accDFModule.equals("accDFS") ? 1 : 0));
        rowValue.append(" , attachmentCount = " + mainData.getInteger(1, "attachmentCount") + "");
        rowValue.append(" where id =  " + mainId);
        return rowValue.toString();
    }

    private static String getUpdateSqlforRemTable(long remId, SqlTable remData, String moduleName, boolean genModel, String accDFModule) {
        StringBuilder rowValue = new StringBuilder();
        String remtName = getRemTableName(genModel, accDFModule);
        String[] i18nFields = {"remarks"};
        rowValue.append(" update " + remtName);
        rowValue.append(" set irev = " + remData.getInteger(1, "iRev"));
        rowValue.append(" , hId = " + remData.getLong(1, "hId"));
        rowValue.append(" , remarks = '" + getUpdateString(remData.getValue(1, "remarks")) + "'");
        rowValue.append(" , i18nField = " + MacUtil.getI18nFieldInsertSql(remtName, remData, 1, i18nFields) + "");
        rowValue.append(" where id =  " + remId);
        return rowValue.toString();
    }

}
