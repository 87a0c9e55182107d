/*
 * Builds the extra SQL script that runs after a voucher is generated for a fixed asset or an asset
 * disposal. For an asset, each depreciation or impairment amount on a non-opening fadepret row
 * gets its own footer voucher header. A new header is copied from the header held in @ID, or an
 * existing one with the same sourceMappingKey is updated in place, and the two private builders
 * then move that key's account lines and copy the remarks under it. Ids to delete collect in the
 * session variables @myJlAccDelIds and @myJlRemDelIds and are deleted only at the end, so every
 * copy still reads the original lines. A second hook renames a footer voucher from its group
 * suffix and fills its empty period ids; the remaining overloads return null.
 */
package com.zaldator.erp.fa.ejb.bean.voucher;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.GenerateVoucher;
import com.zaldator.erp.ac.share.server.mappingfield.MappingHandlerLib;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.fa.share.util.FixedAssetUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FaGenerateVoucher implements GenerateVoucher {
    /**
     * Returns null, as do the other overloads here that produce no statements.
     */
    @Override
    public String beforeGenerateVoucher(long beId, String moduleName, SqlEntity entity, boolean isStock) {
        return null;
    }

    @Override
    public String beforeGenerateVoucher(long beId, String moduleName, SqlEntity entity, String accDFModule) {
        return null;
    }

    @Override
    public String beforeGenT(long beId, String moduleName, SqlEntity entity, boolean isStock) {
        return null;
    }

    @Override
    public String beforeGenT(long beId, String moduleName, SqlEntity entity, String accDFModule) {
        return null;
    }

    @Override
    public String afterGenerateVoucher(long beId, String moduleName, SqlEntity entity, boolean isStock, Long voucherId, boolean genModel, boolean removeOld) {
        return null;
    }

    @Override
    public String afterGenerateVoucher(long beId, String moduleName, SqlEntity entity, String accDFModule, Long voucherId, boolean genModel, boolean removeOld) {
        if(MacUtil.isIn(accDFModule, new String[]{"accDF", "accDFS"})) {
            if("faFixedAsset".equals(moduleName)) {
                SqlTable mainData = entity.getMainData();
                SqlTable fadepret = entity.getData("fadepret");
                String tranType = moduleName;
                // The asset's id, group and code come from row 1 of the main table; the code
                // prefixes every footer voucher code.
                long tranId = mainData.getLong(1, "id");
                long faGroupId = mainData.getLong(1, "faGroupId");
                String tranCode = mainData.getString(1, "code");
                SqlTable faGroup = CawDs.getSqlResult("select depreVoucherSuffix, impairVoucherSuffix from fafag where  id = " + faGroupId + "; ");
                String depreSuffix = "-DEP";
                String impairSuffix = "-IMP";
                // Group suffixes replace the defaults only when the group row exists. A blank (or
                // null) column there gives no suffix, as the renaming in afterGenerateTranVoucher does.
                if(faGroup != null && faGroup.size() > 0) {
                    depreSuffix = faGroup.getString(1, "depreVoucherSuffix");
                    impairSuffix = faGroup.getString(1, "impairVoucherSuffix");
                }

                // Footer headers, their remarks and their account lines all live in these three
                // temporary voucher tables.
                String voucherTableName = "actempvoucher";
                String voucherRemTableName = "actempremvoucher";
                String voucherAccName = "actempvoucheracc";
                // @myJlAccDelIds and @myJlRemDelIds hold comma-separated ids of account lines and
                // remarks to delete; they start empty and are consumed only by the two deletes at
                // the end of the script.
                String sql = "set @myJlAccDelIds = '';set @myJlRemDelIds = '';";
                // Loads this asset's existing headers for this entity: the main voucher plus any
                // footer headers from earlier saves.
                SqlTable maint = CawDs.getSqlResult("select * from actempvoucher where ce01Module = '" + tranType + "' and sTranId =" + tranId + " and beId =" + beId + "; ");
                Map<String, Date> codeDateMapping = new HashMap<>();
                TableStaticIndexAdapter maintIndex = null;
                if(maint != null && maint.size() > 0) {
                    for(int i = 1; i <= maint.size(); i++) {
                        String code = maint.getString(i, "code");
                        if(code != null) {
                            codeDateMapping.put(code, (Date)(maint.getObject(i, "tDate")));
                        }
                    }

                    // Indexes the loaded headers by sourceMappingKey, so a footer header from an
                    // earlier save is found again and updated rather than duplicated; action()
                    // must run before the first seek.
                    maintIndex = new TableStaticIndexAdapter(maint) {
                        @Override
                        public String getIndexKey() {
                            return src.getValueStr(srcRow, "sourceMappingKey");
                        }
                    };
                    maintIndex.action();
                }

                // rowIndex is shared by both branches and every row. When no headers were loaded
                // it stays -1, and any value of zero or less is treated as no existing header,
                // which leads to an insert.
                int rowIndex = -1;
                if(fadepret != null && fadepret.size() > 0) {
                    // footerIndex records every footer key produced in this run; the cleanup loop
                    // after the rows deletes footer headers whose key is missing from it.
                    Map<String, Integer> footerIndex = new HashMap<>();
                    for (int i = 1; i <= fadepret.size(); i++) {
                        // Opening-balance rows get no footer voucher. A row with both amounts
                        // above zero yields two headers, D then I, and an amount of zero or below
                        // yields none.
                        if(!fadepret.getBoolean(i, "isInitBalance")) {
                            double depreAmt = fadepret.getDouble(i, "depreAmt");
                            double impairAmt = fadepret.getDouble(i, "impairAmt");
                            long mainId = 0;
                            if(depreAmt > 0) {
                                String sourceMappingKey = FixedAssetUtil.getJlSourceMappingKey("fadepret", fadepret, i, "D");
                                if(maintIndex != null) {
                                    rowIndex = maintIndex.seek(sourceMappingKey);
                                }
                                // Example: tranCode FA001, suffix -DEP and the fourth row (i = 4)
                                // pad 3 to 003, giving FA001-DEP003. The pad only widens, so a row
                                // index of 1000 or more gives more than three digits. The result
                                // is escaped for the quoted literal.
                                String specificTranCode = sqlText(tranCode + depreSuffix +  StringUtils.leftPad((i - 1) + "", 3, '0'));
                                // New footer header: copies the header row in @ID but takes date,
                                // currency, rate and period ids from the first account line of @ID
                                // with this key, then stamps type D and the key. With no such line
                                // the select returns no row and nothing is inserted.
                                if(rowIndex <= 0) {
                                    StringBuilder sb = new StringBuilder();
                                    sb.append("insert into " + voucherTableName + "(");
                                    sb.append("beId, accdfId, sTranId, tDate, lastModifyUid, createUid, status, batchGen");
                                    sb.append(", code, docTypeId, ce01Module, cnDeptId, staffId, virDeptId, curId, rate, postStatus, accDFModule");
                                    sb.append(", expired, expiredDate, expiredUid, monthlyPeriodId, weeklyPeriodId, rev, iRev, batchNo, attachmentCount, slmId, bankSlipNo, isStock, faFooterType, sourceMappingKey) ");
                                    sb.append(" select a.beId, a.accdfId, a.sTranId, b.tDate, a.lastModifyUid, a.createUid, a.status, a.batchGen");
                                    sb.append(", '" + specificTranCode + "', a.docTypeId, a.ce01Module, a.cnDeptId, a.staffId, a.virDeptId, b.curId, b.rate, a.postStatus, a.accDFModule");
                                    sb.append(", a.expired, a.expiredDate, a.expiredUid, b.monthlyPeriodId, b.weeklyPeriodId, a.rev, a.iRev, a.batchNo, a.attachmentCount, a.slmId, a.bankSlipNo, a.isStock, 'D', '" + sourceMappingKey + "'");
                                    sb.append(" from " + voucherTableName + " a, " + voucherAccName + " b");
                                    sb.append(" where a.id = @ID and b.hId = @ID and b.sourceMappingKey = '" + sourceMappingKey + "' limit 1;");
                                    sql += sb;
                                } else {
                                    // Existing footer header: its id comes from the matching
                                    // loaded row, and it is refreshed from the asset's current
                                    // main data instead of being copied again.
                                    mainId = maint.getLong(rowIndex, "id");
                                    // Without an expiredDate column on the main table, the empty
                                    // time is written.
                                    Date expiredDate = DateLib.getEmptyTime();
                                    if(mainData.isFieldExist("expiredDate")) {
                                        expiredDate = (Date)mainData.getValue(1, "expiredDate");
                                    }

                                    String batchNo = sqlText(mainData.getString(1, "batchNo"));

                                    // @TID_FA is the account line whose date and periods feed the
                                    // update below. If none matches, @TID_FA is null and the update
                                    // touches no row.
                                    sql += "set @TID_FA = (select id from " + voucherAccName + " where hId = @ID and sourceMappingKey = '" + sourceMappingKey + "' limit 1);";
                                    StringBuilder rowValue = new StringBuilder();
                                    rowValue.append(" update " + voucherTableName + " a, " + voucherAccName + " b");
                                    rowValue.append(" set a.tDate = b.tDate");
                                    rowValue.append(" , a.accdfId = " + voucherId);
                                    rowValue.append(" , a.irev = a.irev + 1 ");
                                    rowValue.append(" , a.rev = '" + sqlText(ConvertLib.toString(mainData.getValue(1, "rev"))) + "'");
                                    rowValue.append(" , a.lastModifyUid = " + mainData.getLong(1, "lastModifyUid"));
                                    rowValue.append(" , a.status = '"+ sqlText(ConvertLib.toString(mainData.getValue(1, "status"))) + "'");
                                    // batchGen becomes 0 when genModel is set and 1 otherwise;
                                    // genModel also resets sumJLId to 0, which is the value the
                                    // disposal status pass selects on.
                                    rowValue.append(" , a.batchGen = " + (genModel ? 0 : 1));
                                    if(genModel) {
                                        rowValue.append(" , a.sumJLId = 0");
                                    }
                                    rowValue.append(" , a.code = '" + specificTranCode + "'");
                                    rowValue.append(" , a.doctypeId = " + ConvertLib.toLong(mainData.getValue(1, "doctypeId")));
                                    rowValue.append(" , a.cnDeptId = " + ConvertLib.toLong(mainData.getValue(1, "cnDeptId")));
                                    rowValue.append(" , a.staffId = " + ConvertLib.toLong(mainData.getValue(1, "staffId")));
                                    rowValue.append(" , a.virDeptId = " + ConvertLib.toLong(mainData.getValue(1, "virDeptId")));
                                    rowValue.append(" , a.expired = " + (ConvertLib.toBoolean(mainData.getValue(1, "expired")) ? 1 : 0));
                                    rowValue.append(" , a.expiredDate = '" + DateLib.dateTimeToString(expiredDate) + "'");
                                    rowValue.append(" , a.expiredUid = " + ConvertLib.toLong(mainData.getValue(1, "expiredUid")));
                                    rowValue.append(" , a.monthlyPeriodId = b.monthlyPeriodId");
                                    rowValue.append(" , a.weeklyPeriodId = b.weeklyPeriodId");
                                    rowValue.append(" , a.batchNo = '" + batchNo + "'");
                                    rowValue.append(documentFieldsSql(mainData));
                                    rowValue.append(" , a.isStock = 0");
                                    rowValue.append(" , a.faFooterType = 'D'");
                                    rowValue.append(" , a.sourceMappingKey = '" + sourceMappingKey + "'");
                                    rowValue.append(" where a.id = " + mainId + " and b.id = @TID_FA;");
                                    sql += rowValue;
                                }

                                // The key is recorded whether the header was inserted or updated,
                                // so the cleanup loop keeps it.
                                footerIndex.put(sourceMappingKey, i);
                                // Must come straight after the insert or update: when mainId is 0
                                // the builder reads last_insert_id(), so no other insert may come
                                // in between. It then moves this key's account lines from @ID to
                                // the footer header.
                                sql += getDeleteOriVoucherSql(mainId, voucherAccName, moduleName, tranId, beId, sourceMappingKey);
                                // The remarks of @ID are copied to the depreciation header now,
                                // while @ID_FAT still points at it.
                                sql += getGenRemtSql(voucherTableName, voucherRemTableName);
                            }
                            if(impairAmt > 0) {
                                // Same steps as the depreciation branch, but with type I, the
                                // impairment suffix and its own key; the code uses the same row
                                // number.
                                String sourceMappingKey = FixedAssetUtil.getJlSourceMappingKey("fadepret", fadepret, i, "I");
                                // Reset so that a depreciation header id found for the same row is
                                // not reused as the impairment header's id; 0 makes the builder
                                // use last_insert_id().
                                mainId = 0;
                                if(maintIndex != null) {
                                    rowIndex = maintIndex.seek(sourceMappingKey);
                                }
                                String specificTranCode = sqlText(tranCode + impairSuffix +  StringUtils.leftPad((i - 1) + "", 3, '0'));
                                if(rowIndex <= 0) {
                                    StringBuilder sb = new StringBuilder();
                                    sb.append("insert into " + voucherTableName + "(");
                                    sb.append("beId, accdfId, sTranId, tDate, lastModifyUid, createUid, status, batchGen");
                                    sb.append(", code, docTypeId, ce01Module, cnDeptId, staffId, virDeptId, curId, rate, postStatus, accDFModule");
                                    sb.append(", expired, expiredDate, expiredUid, monthlyPeriodId, weeklyPeriodId, rev, iRev, batchNo, attachmentCount, slmId, bankSlipNo, isStock, faFooterType, sourceMappingKey) ");
                                    sb.append(" select a.beId, a.accdfId, a.sTranId, b.tDate, a.lastModifyUid, a.createUid, a.status, a.batchGen");
                                    sb.append(", '" + specificTranCode + "', a.docTypeId, a.ce01Module, a.cnDeptId, a.staffId, a.virDeptId, b.curId, b.rate, a.postStatus, a.accDFModule");
                                    sb.append(", a.expired, a.expiredDate, a.expiredUid, b.monthlyPeriodId, b.weeklyPeriodId, a.rev, a.iRev, a.batchNo, a.attachmentCount, a.slmId, a.bankSlipNo, a.isStock, 'I', '" + sourceMappingKey + "'");
                                    sb.append(" from " + voucherTableName + " a, " + voucherAccName + " b");
                                    sb.append(" where a.id = @ID and b.hId = @ID and b.sourceMappingKey = '" + sourceMappingKey + "' limit 1;");
                                    sql += sb;

                                } else {
                                    mainId = maint.getLong(rowIndex, "id");
                                    Date expiredDate = DateLib.getEmptyTime();
                                    if(mainData.isFieldExist("expiredDate")) {
                                        expiredDate = (Date)mainData.getValue(1, "expiredDate");
                                    }
                                    String batchNo = sqlText(mainData.getString(1, "batchNo"));

                                    sql += "set @TID_FA = (select id from " + voucherAccName + " where hId = @ID and sourceMappingKey = '" + sourceMappingKey + "' limit 1);";
                                    StringBuilder rowValue = new StringBuilder();
                                    rowValue.append(" update " + voucherTableName + " a, " + voucherAccName + " b");
                                    rowValue.append(" set a.tDate = b.tDate");
                                    rowValue.append(" , a.accdfId = " + voucherId);
                                    rowValue.append(" , a.irev = a.irev + 1 ");
                                    rowValue.append(" , a.rev = '" + sqlText(ConvertLib.toString(mainData.getValue(1, "rev"))) + "'");
                                    rowValue.append(" , a.lastModifyUid = " + mainData.getLong(1, "lastModifyUid"));
                                    rowValue.append(" , a.status = '"+ sqlText(ConvertLib.toString(mainData.getValue(1, "status"))) + "'");
                                    rowValue.append(" , a.batchGen = " + (genModel ? 0 : 1));
                                    if(genModel) {
                                        rowValue.append(" , a.sumJLId = 0");
                                    }
                                    rowValue.append(" , a.code = '" + specificTranCode + "'");
                                    rowValue.append(" , a.doctypeId = " + ConvertLib.toLong(mainData.getValue(1, "doctypeId")));
                                    rowValue.append(" , a.cnDeptId = " + ConvertLib.toLong(mainData.getValue(1, "cnDeptId")));
                                    rowValue.append(" , a.staffId = " + ConvertLib.toLong(mainData.getValue(1, "staffId")));
                                    rowValue.append(" , a.virDeptId = " + ConvertLib.toLong(mainData.getValue(1, "virDeptId")));
                                    rowValue.append(" , a.expired = " + (ConvertLib.toBoolean(mainData.getValue(1, "expired")) ? 1 : 0));
                                    rowValue.append(" , a.expiredDate = '" + DateLib.dateTimeToString(expiredDate) + "'");
                                    rowValue.append(" , a.expiredUid = " + ConvertLib.toLong(mainData.getValue(1, "expiredUid")));
                                    rowValue.append(" , a.monthlyPeriodId = b.monthlyPeriodId");
                                    rowValue.append(" , a.weeklyPeriodId = b.weeklyPeriodId");
                                    rowValue.append(" , a.batchNo = '" + batchNo + "'");
                                    rowValue.append(documentFieldsSql(mainData));
                                    rowValue.append(" , a.isStock = 0");
                                    // Only the footer type differs from the depreciation update.
                                    rowValue.append(" , a.faFooterType = 'I'");
                                    rowValue.append(" , a.sourceMappingKey = '" + sourceMappingKey + "'");
                                    rowValue.append(" where a.id = " + mainId + " and b.id = @TID_FA;");
                                    sql += rowValue;
                                }
                                footerIndex.put(sourceMappingKey, i);
                                sql += getDeleteOriVoucherSql(mainId, voucherAccName, moduleName, tranId, beId, sourceMappingKey);
                            }

                            // Remarks are copied to each footer header built for the row. Here
                            // @ID_FAT points at the impairment header when impairAmt > 0.
                            if(impairAmt > 0) {
                                sql += getGenRemtSql(voucherTableName, voucherRemTableName);
                            }
                        }
                    }

                    // Footer headers from earlier saves whose key was not produced now are deleted
                    // along with their remarks, for example when a row's amount dropped to zero or
                    // the row was removed. Only keys with the fadepret-D- or fadepret-I- prefix
                    // are touched, so headers with other keys stay.
                    for(int i = 1; i <= maint.size(); i++) {
                        String sourceMappingKey = maint.getValueStr(i, "sourceMappingKey");
                        if((sourceMappingKey.startsWith("fadepret-D-") || sourceMappingKey.startsWith("fadepret-I-"))
                                && !footerIndex.containsKey(sourceMappingKey)) {
                            sql += " set @myDelIds = ''; ";
                            // Remark ids go to the shared list; through the left join and ifnull,
                            // a header without remarks contributes -1.
                            sql += " select group_concat(ifnull(b.id, -1), '') into @myDelIds from " + voucherTableName + " a left join " + voucherRemTableName + " b on a.id = b.hId where a.ce01Module = 'faFixedAsset' and a.sTranId = " + tranId + " and a.sourceMappingKey = '" + sourceMappingKey + "';";
                            sql += " set @myJlRemDelIds = concat(@myJlRemDelIds,  if(ifnull(@myJlRemDelIds, '') <> '' and ifnull(@myDelIds, '') <> '', ',', ''), ifnull(@myDelIds, ''));";

                            sql += " set @myDelIds = ''; ";
                            // These headers are deleted at once, before the account-line sweep
                            // below, so that sweep sees their lines as orphaned.
                            sql += " select group_concat(id, '') into @myDelIds from " + voucherTableName + " where ce01Module = 'faFixedAsset' and sTranId = " + tranId + " and sourceMappingKey = '" + sourceMappingKey + "';";
                            sql += "DELETE FROM " + voucherTableName + " WHERE find_in_set(id, @myDelIds);";
                        }
                    }
                }
                // Runs on every save of an asset and re-checks the asset's vouchers against any
                // disposal of it.
                sql += getDisposalFASQL(beId, tranId);

                sql += " set @myDelIds = ''; ";
                // Adds to the delete list the account lines of this asset whose header no longer
                // exists, such as those under the footer headers just deleted.
                sql += " select group_concat(id, '') into @myDelIds from " + voucherAccName + " where ce01Module = '" + tranType + "' and sTranId =" + tranId + " and beId =" + beId + " and hId not in (select id from " + voucherTableName + " where ce01Module = '" + tranType + "' and sTranId =" + tranId + ");";
                sql += " set @myJlAccDelIds = concat(@myJlAccDelIds,  if(ifnull(@myJlAccDelIds, '') <> '' and ifnull(@myDelIds, '') <> '', ',', ''), ifnull(@myDelIds, ''));";

                // The deletes run last, after every copy has read the original lines of @ID.
                // find_in_set matches each id in the comma list, and an empty list matches
                // nothing.
                sql += "delete from " + voucherAccName + " where find_in_set(id, @myJlAccDelIds);";
                sql += "DELETE FROM " + voucherRemTableName + " WHERE find_in_set(id, @myJlRemDelIds);";
                return sql;
            } else if("faDisposal".equals(moduleName)) {
                SqlTable mainData = entity.getMainData();
                if(mainData != null) {
                    long faId = mainData.getLong(1, "faId");
                    // The disposal being saved is not yet visible to a search, so its own date is taken.
                    return getDisposalFASQL(beId, faId, mainData);
                }
            }
        }
        return null;
    }

    private String getDeleteOriVoucherSql(long maintId, String tableName, String moduleName, long tranId, long beId, String sourceMappingKey) {
        StringBuilder sb = new StringBuilder();
        if(maintId != 0) {
            sb.append("set @ID_FAT = " + maintId + ";");
        } else {
            sb.append("set @ID_FAT = last_insert_id();");
        }
        // Existing lines are listed before the insert, so the fresh copies never enter the delete
        // list.
        sb.append(" set @myDelIds = ''; ");
        sb.append(" select group_concat(id, '') into @myDelIds from " + tableName + " where ce01Module = '" + moduleName + "' and sTranId =" + tranId + " and beId =" + beId + " and hId = @ID_FAT;");
        // Adds a comma only when both sides are non-empty: '' plus '5,6' gives '5,6', then '5,6'
        // plus '9' gives '5,6,9'. Every delete list in the script uses this idiom.
        sb.append("set @myJlAccDelIds = concat(@myJlAccDelIds,  if(ifnull(@myJlAccDelIds, '') <> '' and ifnull(@myDelIds, '') <> '', ',', ''), ifnull(@myDelIds, ''));");
        // @rowno numbers itemNo from 1 across the copied lines, passing each number through
        // fn_lpad with 6 and a space.
        sb.append("set @rowno = 0;");
        sb.append("insert into " + tableName + "(");
        sb.append("hId, itemNo, beId, tDate, ce01Module, accDFModule, sTranId, amt, domAmt, c_d, curId, rate, accId, accDesc, particular, sourceMappingKey, isAdj");
        // The mapping fields are appended to the column list and again to the select list; both
        // loops must yield the same names in the same order, or values land in the wrong columns.
        for(String fieldName : MappingHandlerLib.getMappingField()) {
            sb.append("," + fieldName);
        }
        sb.append(") ");
        sb.append("select @ID_FAT, fn_lpad(6, (@rowno:=@rowno + 1), ' '), beId, tDate, ce01Module, accDFModule, sTranId, amt, domAmt, c_d, curId, rate, accId, accDesc, particular, sourceMappingKey, isAdj");
        for(String fieldName : MappingHandlerLib.getMappingField()) {
            sb.append("," + fieldName);
        }
        sb.append(" from " + tableName + " where hId = @ID and sourceMappingKey = '" + sourceMappingKey + "' ;");


        // The originals under @ID are marked only after the copy, so the main voucher loses these
        // lines once the final delete runs.
        sb.append(" set @myDelIds = ''; ");
        sb.append(" select group_concat(id, '') into @myDelIds from " + tableName + " where hId = @ID and sourceMappingKey = '" + sourceMappingKey + "'; ");
        sb.append("set @myJlAccDelIds = concat(@myJlAccDelIds,  if(ifnull(@myJlAccDelIds, '') <> '' and ifnull(@myDelIds, '') <> '', ',', ''), ifnull(@myDelIds, ''));");

        return sb.toString();
    }

    private String getGenRemtSql(String maintName, String remtName) {
        StringBuilder sb = new StringBuilder();
        sb.append(" set @myDelIds = ''; ");
        sb.append(" select group_concat(b.id, '') into @myDelIds from " + maintName + " a, " + remtName + " b where a.id = b.hId and a.id = @ID_FAT;");
        sb.append("set @myJlRemDelIds = concat(@myJlRemDelIds,  if(ifnull(@myJlRemDelIds, '') <> '' and ifnull(@myDelIds, '') <> '', ',', ''), ifnull(@myDelIds, ''));");
        sb.append("insert into " + remtName + "(hId, iRev, remarks, i18nField)");
        sb.append(" select @ID_FAT, iRev, remarks, i18nField ");
        sb.append(" from " + remtName + " where hId = @ID;");
        return sb.toString();
    }

    @Override
    public String afterGenerateInstanceVoucher(long beId, String moduleName, SqlEntity entity, boolean isStock) {
        return null;
    }

    @Override
    public String afterGenerateInstanceVoucher(long beId, String moduleName, SqlEntity entity, String accDFModule) {
        return null;
    }

    @Override
    public String afterGenerateModuleVoucher(long beId, String moduleName, List<Long> ids, boolean isStock) {
        return null;
    }

    @Override
    public String afterGenerateModuleVoucher(long beId, String moduleName, List<Long> ids, String accDFModule) {
        return null;
    }

    @Override
    public String afterGenerateTranVoucher(long beId, String moduleName, long ids, boolean isStock) {
        return null;
    }

    @Override
    public String afterGenerateTranVoucher(long beId, String moduleName, long ids, String accDFModule) {
        return null;
    }

    @Override
    public String afterGenerateTranVoucher(long beId, String moduleName, long id, long jlId, boolean isStock) {
        return null;
    }

    @Override
    public String afterGenerateTranVoucher(long beId, String moduleName, long id, long jlId, String accDFModule) {
        // Only faFixedAsset under accDF or accDFS gets the rename and the period fill. The asset's
        // main table comes from the registered module, and without that module null is returned.
        if(MacUtil.isIn(accDFModule, new String[]{"accDF", "accDFS"}) && MacUtil.isIn(moduleName, new String[]{"faFixedAsset"})) {
            String voucherTableName = "actempvoucher";
            String voucherAccName = "actempvoucheracc";
            Module module = CawGlobal.getModule(moduleName);
            if (module != null) {
                StringBuffer retSql = new StringBuffer();
                StringBuffer buf = new StringBuffer();
                // The suffix is the group's depreciation suffix for keys starting fadepret-D- and
                // its impairment suffix for any other key. A voucher with an empty key gives no
                // row, so the main voucher is never renamed.
                buf.append("select a.code as tranCode, b.code as jlCode, case when b.sourceMappingKey like 'fadepret-D-%' then c.depreVoucherSuffix else c.impairVoucherSuffix end as suffix ");
                buf.append("from " + module.getMainTable() + " a, " + voucherTableName + " b, fafag c ");
                buf.append("where a.id = " + id + " and b.id = " + jlId + " and a.faGroupId = c.id and b.sourceMappingKey != '' ");
                SqlTable myTable = CawDs.getResult(buf.toString());
                if (myTable != null && myTable.size() > 0) {
                    String jlCode = myTable.getString(1, "jlCode");
                    String tranCode = myTable.getString(1, "tranCode");
                    String suffix = myTable.getString(1, "suffix");
                    // The last three characters of the current code are kept as the row number.
                    // Example: code FA001-DEP003 with tranCode FA001 and suffix -DPR gives
                    // FA001-DPR003. A code equal to tranCode, or one that already matches, is left
                    // unchanged.
                    String leftPad = jlCode.substring(jlCode.length() - 3);
                    String newJlCode = tranCode + suffix + leftPad;
                    if (!jlCode.equals(tranCode) && !jlCode.equals(newJlCode)) {
                        // Before the code changes, removeDto is called for jlId under jl and
                        // viewJl, and iRev is bumped together with the new code.
                        StLookupLib.removeDto("jl", jlId);
                        StLookupLib.removeDto("viewJl", jlId);
                        retSql.append("update " + voucherTableName + " set code = '" + sqlText(newJlCode) + "', iRev=iRev+1 where id = " + jlId + ";");
                    }
                }

                // Fills period ids on the header and its account lines only where both are still
                // 0. The values come from the accprd row of the same beId whose start and end
                // dates span the date part of tDate. A monthly row sets monthlyPeriodId to its id
                // and weeklyPeriodId to 0; a weekly row does the reverse.
                retSql.append(" update " + voucherTableName + " a, accprd b set a.monthlyPeriodId = case when b.accPrdType = 'monthly' then b.id else 0 end, a.weeklyPeriodId = case when b.accPrdType = 'weekly' then b.id else 0 end ");
                retSql.append(" where a.id = " + jlId + " and a.beId = b.beId and date_format(a.tDate, '%Y-%m-%d') between b.startDate and b.endDate and (a.monthlyPeriodId = 0 && a.weeklyPeriodId = 0); ");
                retSql.append(" update " + voucherAccName + " a, accprd b set a.monthlyPeriodId = case when b.accPrdType = 'monthly' then b.id else 0 end, a.weeklyPeriodId = case when b.accPrdType = 'weekly' then b.id else 0 end ");
                retSql.append(" where a.hId = " + jlId + " and a.beId = b.beId and date_format(a.tDate, '%Y-%m-%d') between b.startDate and b.endDate and (a.monthlyPeriodId = 0 && a.weeklyPeriodId = 0); ");

                // The period updates are always appended, so any found module yields a script.
                if(!retSql.toString().isEmpty()) {
                    return retSql.toString();
                }
            }
        }
        return null;
    }

    @Override
    public String afterBatchRevertVoucher(long beId, long jlId) {
        return null;
    }

    @Override
    public String afterBatchRevertVoucher(long beId, long jlId, String accDFModule) {
        return null;
    }

    /** The voucher's attachments, salesman and bank slip from the document's main table; an asset, which has none, leaves the voucher its own. */
    private static String documentFieldsSql(SqlTable mainData) {
        StringBuilder sql = new StringBuilder();
        if(mainData.isFieldExist("attachmentCount")) {
            sql.append(" , a.attachmentCount = " + ConvertLib.toInteger(mainData.getValue(1, "attachmentCount")));
        }
        if(mainData.isFieldExist("slmId")) {
            sql.append(" , a.slmId = " + ConvertLib.toLong(mainData.getValue(1, "slmId")));
        }
        if(mainData.isFieldExist("bankSlipNo")) {
            sql.append(" , a.bankSlipNo = '" + sqlText(ConvertLib.toString(mainData.getValue(1, "bankSlipNo"))) + "'");
        }
        return sql.toString();
    }

    /**
     * Escapes text for a single-quoted SQL literal, doubling backslashes first and then quotes:
     * it's becomes it''s and a\b becomes a\\b. Null is returned as null, which string
     * concatenation then writes as the text null.
     */
    private static String sqlText(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Builds len characters, each drawn by SecureRandom from the 62 digits and ASCII letters in
     * AB; a len of zero gives an empty string.
     */
    private String randomJLCode(int len) {
        String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        SecureRandom rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder( len );
        for( int i = 0; i < len; i++ )
            sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
        return sb.toString();
    }

    /**
     * Finds disposals of the asset through the search service, asking for tDate and depreCurMonth,
     * and passes the result on; only its first row is used.
     */
    private String getDisposalFASQL(long beId, long faId) {
        List<FormatCond> appendConds = new ArrayList<>();
        appendConds.add(MacUtil.simpleCond("faId", "=", faId + ""));
        List<String> extraFields = new ArrayList<>();
        extraFields.add("tDate");
        extraFields.add("depreCurMonth");
        SqlTable faDisposal = MacEJBLib.getMacSearchEJB().searchData(0l, "faDisposal", extraFields, appendConds, null, false);
        return getDisposalFASQL(beId, faId, faDisposal);
    }

    /**
     * Sets each voucher of the asset that has sumJLId 0 to status N when it is dated after the
     * cut-off date, and to Y otherwise. No disposal row, or an empty date, gives an empty string.
     */
    private String getDisposalFASQL(long beId, long faId, SqlTable faDisposal) {
        String sql = "";
        if(faDisposal != null && faDisposal.size() > 0) {
            Date disposalDate = (Date)faDisposal.getObject(1, "tDate");
            // With depreCurMonth set, the cut-off moves to FixedAssetUtil.getNextDate of the
            // disposal date.
            if(faDisposal.getBoolean(1, "depreCurMonth")) {
                disposalDate = FixedAssetUtil.getNextDate(disposalDate);
            }

            if(!DateLib.isEmptyDate(disposalDate)) {
                SqlTable notYetGenVoucher = CawDs.getSqlResult("select A.id, A.tDate from actempvoucher A where A.id != 0 and A.ce01Module = 'faFixedAsset' and A.sTranId =" + faId + " and A.beId =" + beId + " and A.sumJLId = 0 ;");
                if(notYetGenVoucher != null && notYetGenVoucher.size() > 0) {
                    for(int i = 1; i <= notYetGenVoucher.size(); i++) {
                        long id = notYetGenVoucher.getLong(i, "id");
                        Date tDate = (Date)notYetGenVoucher.getValue(i, "tDate");
                        // A voucher dated on the cut-off itself is not after it, so it becomes Y;
                        // only strictly later vouchers become N.
                        if(tDate.after(disposalDate)) {
                            sql += "update actempvoucher set status = 'N' where id = '" + id + "' ;";
                        } else {
                            sql += "update actempvoucher set status = 'Y' where id = '" + id + "' ;";
                        }
                    }
                }
            }
        }
        return sql;
    }
}
