/*
 * Builds a MySQL script that runs after a pexp voucher is generated for accDF or accDFS. The
 * script splits the source voucher, read from session variable @ID, into one voucher per "pexppat"
 * instalment, matched by source mapping key. For each instalment it either updates the voucher
 * that already has the key or inserts one copied from @ID. It then moves @ID's entries and copies
 * @ID's remarks for that key to the instalment's voucher. At the end it deletes vouchers whose key
 * is gone, orphaned entries and replaced remarks, using id lists collected in session variables.
 * Every other hook returns null, meaning no extra SQL.
 */
package com.zaldator.erp.pexp.ejb.checker.voucher;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.erp.ac.share.interfaces.GenerateVoucher;
import com.zaldator.erp.ac.share.server.mappingfield.MappingHandlerLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.pexp.share.util.PexpUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PexpGenerateVoucher implements GenerateVoucher {

    @Override
    public String beforeGenerateVoucher(long beId, String moduleName, SqlEntity entity, boolean isStock) {
        return null;
    }

    @Override
    public String beforeGenT(long beId, String moduleName, SqlEntity entity, boolean isStock) {
        return null;
    }

    @Override
    public String afterGenerateVoucher(long beId, String moduleName, SqlEntity entity, boolean isStock, Long voucherId, boolean genModel, boolean removeOld) {
        return null;
    }

    @Override
    public String afterGenerateVoucher(long beId, String moduleName, SqlEntity entity, String accDFModule, Long voucherId, boolean genModel, boolean removeOld) {
        // Any other accDFModule or module gets null, so no SQL is added.
        if(MacUtil.isIn(accDFModule, new String[]{"accDF", "accDFS"}) && moduleName.equals("pexp")) {
            SqlTable mainData = entity.getMainData();
            SqlTable subData = entity.getData("pexppat");

            String tranType = moduleName;
            long tranId = mainData.getLong(1, "id");
            String voucherTableName = "actempvoucher", voucherRemTableName = "actempremvoucher", voucherEntryTableName = "actempvoucheracc";
            // These two variables collect comma-separated ids of entry rows and remark rows. The
            // rows are deleted only at the very end of the script.
            String sql = "set @myJlAccDelIds = '';set @myJlRemDelIds = '';"; //set ids for delete usage
            List<String> sourceMappingKeyList = new ArrayList<>();
            for(int i = 1; i <= subData.size(); i++) {
                SqlTable maint = null;
                String code = subData.getString(i, "jlCode");
                // The raw key goes into the list, which is escaped again when the keep-list is
                // built; the escaped key is used inline here.
                String sourceMappingKey = PexpUtil.getJlSourceMappingKey("pexppat", subData, i);
                String sqlMappingKey = escapeSql(sourceMappingKey);
                Long existTemplateVoucherId = 0l;

                sourceMappingKeyList.add(sourceMappingKey);

                // With removeOld set, no existing voucher is looked up, so every instalment takes
                // the insert branch.
                if(!removeOld) {
                    maint = CawDs.getSqlResult("select * from " + voucherTableName + " where  ce01Module = '" + tranType + "' and sTranId =" + tranId + " and beId =" + beId + " and sourceMappingKey = '" + sqlMappingKey + "'");
                }
                if(maint != null && maint.size() > 0) {
                    existTemplateVoucherId = maint.getLong(1, "id");
                    StringBuilder sb = new StringBuilder();
                    Date expiredDate = DateLib.getEmptyTime();
                    if(mainData.isFieldExist("expiredDate")) expiredDate = (Date)mainData.getValue(1, "expiredDate");
                    String batchNo = mainData.getString(1, "batchNo");
                    int attachmentCount = mainData.getInteger(1, "attachmentCount");
                    // @TID_PEXPA picks one of @ID's entries with this key. If there is none, the
                    // condition b.id = @TID_PEXPA cannot match and the update changes no rows.
                    sql += "set @TID_PEXPA = (select id from " + voucherEntryTableName + " where hId = @ID and sourceMappingKey = '" + sqlMappingKey + "' limit 1);";
                    sb.append(" update " + voucherTableName + " a, " + voucherEntryTableName + " b");
                    sb.append(" set a.tDate = b.tDate");
                    sb.append(" , a.accdfId = " + voucherId);
                    sb.append(" , a.irev = a.irev + 1 ");
                    sb.append(" , a.rev = '" + escapeSql(ConvertLib.toString(mainData.getValue(1, "rev"))) + "'");
                    sb.append(" , a.lastModifyUid = " + mainData.getLong(1, "lastModifyUid"));
                    sb.append(" , a.status = '" + escapeSql(ConvertLib.toString(mainData.getValue(1, "status"))) + "'");
                    // Under genModel, batchGen becomes 0 and sumJLId is reset to 0; otherwise
                    // batchGen is 1 and sumJLId is left alone.
                    sb.append(" , a.batchGen = " + (genModel ? 0 : 1));
                    if(genModel) sb.append(" , a.sumJLId = 0");
                    sb.append(" , a.code = '" + escapeSql(code) + "'");
                    sb.append(" , a.doctypeId = " + ConvertLib.toLong(mainData.getValue(1, "doctypeId")));
                    sb.append(" , a.cnDeptId = " + ConvertLib.toLong(mainData.getValue(1, "cnDeptId")));
                    sb.append(" , a.staffId = " + ConvertLib.toLong(mainData.getValue(1, "staffId")));
                    sb.append(" , a.virDeptId = " + ConvertLib.toLong(mainData.getValue(1, "virDeptId")));
                    sb.append(" , a.expired = " + (ConvertLib.toBoolean(mainData.getValue(1, "expired")) ? 1 : 0));
                    // Falls back to the empty time when the header has no expiredDate field.
                    sb.append(" , a.expiredDate = '" + DateLib.dateTimeToString(expiredDate) + "'");
                    sb.append(" , a.expiredUid = " + ConvertLib.toLong(mainData.getValue(1, "expiredUid")));
                    sb.append(" , a.monthlyPeriodId = b.monthlyPeriodId");
                    sb.append(" , a.weeklyPeriodId = b.weeklyPeriodId");
                    sb.append(" , a.batchNo = '" + escapeSql(batchNo) + "'");
                    sb.append(" , a.attachmentCount = " + attachmentCount + "");
                    sb.append(" , a.isStock = 0");
                    sb.append(" , a.sourceMappingKey = '" + sqlMappingKey + "'");
                    sb.append(" where a.id =  " + existTemplateVoucherId + " and b.id = @TID_PEXPA;");
                    sql += sb;
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append("insert into " + voucherTableName + "(");
                    sb.append("beId, accdfId, sTranId, tDate, lastModifyUid, createUid, status, batchGen");
                    sb.append(", code, docTypeId, ce01Module, cnDeptId, staffId, virDeptId, curId, rate, postStatus, accDFModule");
                    sb.append(", expired, expiredDate, expiredUid, monthlyPeriodId, weeklyPeriodId, rev, iRev, batchNo, attachmentCount, isStock, sourceMappingKey) ");
                    // Copies the header from @ID and tDate, currency, rate and periods from the
                    // first entry with this key. If no entry has the key, no row is inserted.
                    sb.append(" select a.beId, a.accdfId, a.sTranId, b.tDate, a.lastModifyUid, a.createUid, a.status, a.batchGen");
                    sb.append(", '" + escapeSql(code) + "', a.docTypeId, a.ce01Module, a.cnDeptId, a.staffId, a.virDeptId, b.curId, b.rate, a.postStatus, a.accDFModule");
                    sb.append(", a.expired, a.expiredDate, a.expiredUid, b.monthlyPeriodId, b.weeklyPeriodId, a.rev, a.iRev, a.batchNo, a.attachmentCount, a.isStock, '" + sqlMappingKey + "' from " + voucherTableName + " a, " + voucherEntryTableName + " b where a.id = @ID and b.hId = @ID and b.sourceMappingKey = '" + sqlMappingKey + "' limit 1;");
                    sql += sb;
                }
                if(existTemplateVoucherId != 0) sql += "set @ID_PEXPPA = " + existTemplateVoucherId  + ";";
                else sql += "set @ID_PEXPPA = if(row_count() > 0, last_insert_id(), 0);";

                StringBuilder sb = new StringBuilder();
                sb.append(" set @myDelIds = ''; ");
                // Entries already under the instalment's voucher are queued for deletion, because
                // fresh copies replace them below.
                sb.append(" select group_concat(id, '') into @myDelIds from " + voucherEntryTableName + " where ce01Module = '" + tranType + "' and sTranId =" + tranId + " and beId =" + beId + " and hId = @ID_PEXPPA;");
                // Adds a comma only when both parts are non-empty. '' plus '12,13' gives '12,13',
                // then '12,13' plus '20' gives '12,13,20'.
                sb.append("set @myJlAccDelIds = concat(@myJlAccDelIds,  if(ifnull(@myJlAccDelIds, '') <> '' and ifnull(@myDelIds, '') <> '', ',', ''), ifnull(@myDelIds, ''));");
                sb.append("set @rowno = 0;");

                sb.append("insert into " + voucherEntryTableName + "(");
                sb.append("hId, itemNo, beId, tDate, ce01Module, accDFModule, sTranId, amt, domAmt, c_d, curId, rate, accId, accDesc, particular, sourceMappingKey, isAdj");
                // The mapping fields are appended in the same order to the column list and the
                // select list, so each column lines up with its value.
                for(String mappingField: MappingHandlerLib.getMappingField()) {
                    sb.append("," + mappingField);
                }
                sb.append(") ");
                // itemNo comes from the counter @rowno, which is reset to 0 just above, so each
                // instalment's entries are numbered from 1.
                sb.append("select @ID_PEXPPA, fn_lpad(6, (@rowno:=@rowno + 1), ' '), beId, tDate, ce01Module, accDFModule, sTranId, amt, domAmt, c_d, curId, rate, accId, accDesc, particular, sourceMappingKey, isAdj");
                for(String mappingField: MappingHandlerLib.getMappingField()) {
                    sb.append("," + mappingField);
                }
                sb.append(" from " + voucherEntryTableName + " where hId = @ID and sourceMappingKey = '" + sqlMappingKey + "';");
                sb.append(" set @myDelIds = ''; ");
                // The source entries for this key are then queued, so after the deletes they
                // remain only under the instalment's voucher.
                sb.append(" select group_concat(id, '') into @myDelIds from " + voucherEntryTableName + " where hId = @ID and sourceMappingKey = '" + sqlMappingKey + "';");
                sb.append("set @myJlAccDelIds = concat(@myJlAccDelIds,  if(ifnull(@myJlAccDelIds, '') <> '' and ifnull(@myDelIds, '') <> '', ',', ''), ifnull(@myDelIds, ''));");

                sql += sb;

                // Must come after @ID_PEXPPA is set, because the remark SQL reads it.
                sql += getGenRemtSql(voucherTableName, voucherRemTableName);

            }
            //delete vouchers of this transaction whose source mapping key no longer exists
            if(sourceMappingKeyList.size() > 0) {
                String keyListStr = "";
                for(String s: sourceMappingKeyList) {
                    // Keys a and b'c give 'a', 'b''c'.
                    keyListStr += (keyListStr.isEmpty() ? "" : ", ") + "'" + escapeSql(s) + "'";
                }
                sql += " set @myDelIds = ''; ";
                sql += " select group_concat(ifnull(b.id, -1), '') into @myDelIds from " + voucherTableName + " a left join " + voucherRemTableName + " b on a.id = b.hId where a.ce01Module = '" + tranType + "' and a.sTranId =" + tranId + " and a.beId =" + beId + " and a.id != @ID and a.sourceMappingKey not in (" + keyListStr + ");";
                sql += " set @myJlRemDelIds = concat(@myJlRemDelIds,  if(ifnull(@myJlRemDelIds, '') <> '' and ifnull(@myDelIds, '') <> '', ',', ''), ifnull(@myDelIds, ''));";
                sql += " set @myDelIds = ''; ";
                sql += " select group_concat(id, '') into @myDelIds from " + voucherTableName + " where ce01Module = '" + tranType + "' and sTranId =" + tranId + " and beId =" + beId + " and id != @ID and sourceMappingKey not in (" + keyListStr + ");";
                sql += "delete from " + voucherTableName + " where find_in_set(id, @myDelIds);";
            } else {
                // With no instalments, every voucher of the transaction except @ID is deleted.
                sql += " set @myDelIds = ''; ";
                sql += " select group_concat(ifnull(b.id, -1), '') into @myDelIds from " + voucherTableName + " a left join " + voucherRemTableName + " b on a.id = b.hId where a.ce01Module = '" + tranType + "' and a.sTranId =" + tranId + " and a.beId =" + beId + " and a.id != @ID;";
                sql += " set @myJlRemDelIds = concat(@myJlRemDelIds,  if(ifnull(@myJlRemDelIds, '') <> '' and ifnull(@myDelIds, '') <> '', ',', ''), ifnull(@myDelIds, ''));";
                sql += " set @myDelIds = ''; ";
                sql += " select group_concat(id, '') into @myDelIds from " + voucherTableName + " where ce01Module = '" + tranType + "' and sTranId =" + tranId + " and beId =" + beId + " and id != @ID;";
                sql += "delete from " + voucherTableName + " where find_in_set(id, @myDelIds);";
            }
            sql += " set @myDelIds = ''; ";
            // Picks entries whose hId no longer names a voucher of this transaction, including
            // copies made with hId 0.
            sql += " select group_concat(id, '') into @myDelIds from " + voucherEntryTableName + " where ce01Module = '" + tranType + "' and sTranId =" + tranId + " and beId =" + beId + " and hId not in (select id from " + voucherTableName + " where ce01Module = '" + tranType + "' and sTranId =" + tranId + ");";
            sql += " set @myJlAccDelIds = concat(@myJlAccDelIds,  if(ifnull(@myJlAccDelIds, '') <> '' and ifnull(@myDelIds, '') <> '', ',', ''), ifnull(@myDelIds, ''));";
            // Both queued lists are deleted here, after all copying is done, so no row is removed
            // while a later statement still reads it.
            sql += "delete from " + voucherEntryTableName + " where find_in_set(id, @myJlAccDelIds);";
            sql += "delete from " + voucherRemTableName + " where find_in_set(id, @myJlRemDelIds);";
            return sql.toString();
        }
        return null;
    }

    // escapes backslashes and doubles single quotes so the value can be placed in a quoted SQL literal
    private static String escapeSql(String value) {
        // Returns null for null. For example, a'b\c becomes a''b\\c.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    private String getGenRemtSql(String maintName, String remtName) {
        StringBuilder sb = new StringBuilder();
        sb.append(" set @myDelIds = ''; ");
        sb.append(" select group_concat(b.id, '') into @myDelIds from " + maintName + " a, " + remtName + " b where a.id = b.hId and a.id = @ID_PEXPPA;");
        sb.append("set @myJlRemDelIds = concat(@myJlRemDelIds,  if(ifnull(@myJlRemDelIds, '') <> '' and ifnull(@myDelIds, '') <> '', ',', ''), ifnull(@myDelIds, ''));");

        sb.append("insert into " + remtName + "(hId, iRev, remarks, i18nField)");
        sb.append(" select @ID_PEXPPA, iRev, remarks, i18nField ");
        sb.append(" from " + remtName + " where hId = @ID and @ID_PEXPPA <> 0;");
        return sb.toString();
    }

    /**
     * Returns null for all inputs.
     */
    public String afterGenerateInstanceVoucher(long beId, String moduleName, SqlEntity entity, boolean isStock) { return null; }

    @Override
    public String afterGenerateModuleVoucher(long beId, String moduleName, List<Long> ids, boolean isStock) {
        return null;
    }

    @Override
    public String afterGenerateTranVoucher(long beId, String moduleName, long ids, boolean isStock) {
        return null;
    }

    /**
     * Returns null for all inputs, whatever accDFModule is.
     */
    @Override
    public String afterGenerateTranVoucher(long beId, String moduleName, long id, long jlId, String accDFModule) {
        if(MacUtil.isIn(accDFModule, new String[]{"accDF", "accDFS"})) {
        }
        return null;
    }

    @Override
    public String afterBatchRevertVoucher(long beId, long jlId) {
        return null;
    }
}
