/*
 * Connects the project work done modules (AP and AR work done) to voucher generation.
 * get3pdAccount resolves a third-party account from a project tree node named in the rule type.
 * The batch hooks copy each main project's staff onto temporary vouchers and prime the accounting
 * period cache. For accDFE generation, afterGenerateVoucher returns a SQL script that starts from
 * the voucher the caller's script holds in @ID and builds one temporary voucher per distinct line
 * date: it copies that date's lines plus a reversal of the previous date's lines, copies the
 * remarks, and deletes vouchers for dates no longer present. afterGenerateTranVoucher returns SQL
 * that realigns a voucher's code with the transaction code, fills missing accounting periods and
 * copies staff onto the lines.
 */
package com.zaldator.erp.pjmac.ejb.checker.voucher;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.GenerateVoucher;
import com.zaldator.erp.ac.share.server.mappingfield.MappingHandlerLib;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.pjm.share.PjmStaticVar;
import com.zaldator.erp.pjm.share.interfaces.local.PjmBaseLocal;
import com.zaldator.erp.pjm.share.lib.PjmEJBLib;
import com.zaldator.erp.pjmac.share.PjmAcUtil;
import com.zaldator.erp.sho.share.ListUtil;
import com.zaldator.erp.sho.share.SHOEJBLib;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.SqlTableUtil;
import com.zaldator.erp.sho.share.StrUtil;
import com.zaldator.erp.sho.share.dto.AccPeriodDto;
import com.zaldator.erp.sho.share.interfaces.local.SearchUtil;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Hooks that return null contribute no SQL. Apart from get3pdAccount, each hook here that does
 * work first checks that the module is one of the two work done modules, and some also require
 * accDFModule to be accDFE.
 */
public class PjmVoucherGenImpl implements GenerateVoucher {
    /**
     * The project and search session beans are looked up once per instance and shared by every
     * call on it.
     */
    PjmBaseLocal ejb = PjmEJBLib.getProjectBaseEJB();
    SearchUtil search = SHOEJBLib.getSearchEJB();

    /**
     * Only rule types starting with pjmf are resolved here. Any other rule type, and any pjmf case
     * that finds no row, falls back to the interface's default. The first bracketed token of the
     * rule type names a project tree type, and that type's id field on the data row picks the node
     * record to read.
     */
    @Override
    public long get3pdAccount(long beId, SqlTable ruleTable, int ruleIndex, SqlTable dataTable, int dataIndex, SqlEntity dataEntity) {
        String ruleType = ruleTable.getString(ruleIndex, "ruleType");
        if (ruleType.startsWith("pjmf")) {
            String accFormula = ruleTable.getString(ruleIndex, "accFormula");
            // Without a dotted formula the node's accId column is read. With a formula such as
            // node.accCode, the column named after the first dot is read instead.
            if (StringLib.isEmpty(accFormula) || !accFormula.contains(".")) {
                List<String> keys = ListLib.newList();
                // Every match is collected but only the first is used. Square brackets are
                // stripped from it before the tree type lookup, so a match of [abc] becomes abc.
                Matcher match = StrUtil.extract_bracket_content.matcher(ruleType);
                while (match != null && match.find()) {
                    keys.add(match.group());
                }
                if (keys.size() > 0) {
                    String key = keys.get(0).replaceAll("[\\[\\]]", "");
                    PjmStaticVar.TreeConfig.TreeType type = PjmStaticVar.TreeConfig.TreeType.getType(key);
                    // The id field must exist on the data table and hold a positive id. A zero id
                    // means the row has no node, and the default applies.
                    if (type != null && dataTable.isFieldExist(type.getIdField()) && dataTable.getLong(dataIndex, type.getIdField()) > 0) {
                        long id = dataTable.getLong(dataIndex, type.getIdField());
                        SqlTable result = search.searchTableWithFields(type.getTable(), "id = " + id, Arrays.asList("accId"));
                        if (SHOUtil.hasData(result)) {
                            // SqlTable rows are counted from 1, so this reads the first row found.
                            return result.getLong(1, "accId");
                        }
                    }
                }
            } else {
                List<String> keys = ListLib.newList();
                Matcher match = StrUtil.extract_bracket_content.matcher(ruleType);
                while (match != null && match.find()) {
                    keys.add(match.group());
                }
                if (keys.size() > 0) {
                    String key = keys.get(0).replaceAll("[\\[\\]]", "");
                    PjmStaticVar.TreeConfig.TreeType type = PjmStaticVar.TreeConfig.TreeType.getType(key);
                    if (type != null && dataTable.isFieldExist(type.getIdField()) && dataTable.getLong(dataIndex, type.getIdField()) > 0) {
                        // Everything after the first dot is the column name: x.accCode gives
                        // accCode, and with several dots the rest stays joined, so a.b.c gives
                        // b.c.
                        String accIdField = accFormula.substring(accFormula.indexOf(".") + 1, accFormula.length());
                        long id = dataTable.getLong(dataIndex, type.getIdField());
                        SqlTable result = search.searchTableWithFields(type.getTable(), "id = " + new Long(id).toString(), Arrays.asList(accIdField));
                        if (SHOUtil.hasData(result)) {
                            return result.getLong(1, accIdField);
                        }
                    }
                }
            }
        }
        return GenerateVoucher.super.get3pdAccount(beId, ruleTable, ruleIndex, dataTable, dataIndex, dataEntity);
    }

    @Override
    public String beforeGenerateVoucher(long beId, String moduleName, SqlEntity entity, boolean isStock) {
        return null;
    }

    @Override
    public String beforeGenerateVoucher(long beId, String moduleName, SqlEntity entity, String accDFModule) {
        return null;
    }

    @Override
    public String beforeGenT(long beId, String moduleName, SqlEntity entity,
                             boolean isStock) {
        return null;
    }

    @Override
    public String beforeGenT(long beId, String moduleName, SqlEntity entity,
                             String accDFModule) {
        return null;
    }

    @Override
    public String afterGenerateVoucher(long beId, String moduleName, SqlEntity entity, boolean isStock, Long voucherId,
                                       boolean genModel, boolean removeOld) {
        return null;
    }

    /**
     * Runs only for accDFE generation of the work done modules. Each transaction row's pjId is
     * mapped to its main project, and that project's staffId is written onto the temporary voucher
     * named by the row's tranJlId.
     */
    @Override
    public void beforeBatchGenVoucher(long beId, SqlTable tranTable, Map<String, Integer> tranTableIndex,
                                      String moduleName, String strIds, String accDFModule) {
        if (!MacUtil.isIn(accDFModule, new String[]{"accDFE"}) || !MacUtil.isIn(moduleName, new String[]{PjmStaticVar.WorkDone.WorkDoneAP.getModuleName(), PjmStaticVar.WorkDone.WorkDoneAR.getModuleName()}))
            return;
        long[] pjIds = tranTable.getLongArray("pjId");
        SqlTable mainpj = ejb.getMainProject(ListUtil.longArraysToList(pjIds), Arrays.asList("id as pjId", "staffId"));
        // Indexes the main project rows by their id, selected as pjId, compared as text, so each
        // transaction row is matched without a nested scan.
        TableStaticIndexAdapter TableIndex = new TableStaticIndexAdapter(mainpj) {
            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow,"pjId");
            }
        };
        TableIndex.action();

        for (Integer integer : tranTable) {
            int rec = new Integer(integer).intValue();
            // seek gives a row number above zero on a hit. Transaction rows whose pjId matches no
            // main project row are skipped.
            int tar_rec = TableIndex.seek(tranTable.getValueStr(rec,"pjId"));
            if (tar_rec > 0) {
                long staffId = mainpj.getLong(tar_rec,"staffId");
                long tranJlId = tranTable.getLong(rec, "tranJlId");
                // Each update runs on its own. A failed one is only printed, and the remaining
                // rows are still processed.
                try {
                    CawDs.runUpdate(
                            StrUtil.genSqlStrObjects("update actempvoucher set staffId = ? where id = ?",
                                    new Object[]{staffId, tranJlId}));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * For the work done modules, primes the Accprds cache before a batch. Other modules are left
     * alone.
     */
    @Override
    public void beforeBatchGenVoucher(long beId, SqlTable tranTable, Map<String, Integer> tranTableIndex,
                                      String moduleName, String strIds) {
        if (!MacUtil.isIn(moduleName, new String[]{PjmStaticVar.WorkDone.WorkDoneAP.getModuleName(), PjmStaticVar.WorkDone.WorkDoneAR.getModuleName()}))
            return;

        SHOUtil.initCache(SHOUtil.Caches.Accprds);
    }


    @Override
    public String afterGenerateVoucher(long beId, String moduleName, SqlEntity entity, String accDFModule, Long voucherId,
                                       boolean genModel, boolean removeOld) {

        if (!MacUtil.isIn(accDFModule, new String[]{"accDFE"}) || !MacUtil.isIn(moduleName, new String[]{PjmStaticVar.WorkDone.WorkDoneAP.getModuleName(), PjmStaticVar.WorkDone.WorkDoneAR.getModuleName()}))
            return null;

        // The WorkDone entry names the footer table that holds the dated lines.
        PjmStaticVar.WorkDone wd = PjmStaticVar.WorkDone.getWorkDone(moduleName);

        SqlTable mainData = entity.getMainData();
        // The main project supplies the document type, department and staff written onto updated
        // vouchers.
        long pjId = mainData.getLong(1, "pjId");
        SqlTable project = ejb.getMainProject(Arrays.asList(pjId),
                Arrays.asList("curId", "staffId", "rate", "cusId", "doctypeId", "cnDeptId"));

        SqlTable wdfooter = entity.getData(wd.getFtableName());

        // tranType is the module name, which the vouchers store in ce01Module.
        String tranType = moduleName;
        long tranId = mainData.getLong(1, "id");
        String tranCode = mainData.getString(1, "code");
        String maintName = "extmaint";
        String tName = !genModel ? "extdetailt" : "extt";
        String voucherTableName = "actempvoucher";
        String voucherRemTableName = "actempremvoucher";
        String voucherAccName = "actempvoucheracc";

        // maintName is reassigned here, so new headers always go to actempvoucher whatever
        // genModel is.
        maintName = "actempvoucher";
        tName = "actempvoucheracc";

        String sql = "";

        // Earlier date vouchers of this transaction: same module, transaction and entity, but a
        // code other than the bare transaction code. A voucher still carrying that code is
        // therefore not picked up.
        SqlTable maint = CawDs
                .getSqlResult("select * from actempvoucher where ce01Module = '" + escapeSqlString(tranType) + "' and sTranId ="
                        + tranId + " and " + "beId =" + beId + " and code != '" + escapeSqlString(tranCode) + "';");
        // The voucher generation took the work done's first temporary voucher as its own (@ID), which is removed once the
        // months' vouchers are made: at a later save it is a month's voucher, and that month gets a new one.
        SqlTable taken = genModel ? null : CawDs.getSqlResult(StrUtil.genSqlStrObjects("select id from " + voucherTableName
                + " where ce01Module = ? and sTranId = ? and beId = ? and accDFModule = ?", tranType, tranId, beId, accDFModule));
        // Walks from the last row down, so deleteRow cannot shift a row still to be checked. The
        // start is 0, which skips the loop, when there are no earlier vouchers or nothing was
        // taken.
        for (int i = maint == null || !SHOUtil.hasData(taken) ? 0 : maint.size(); i >= 1; i--) {
            if (maint.getLong(i, "id") == taken.getLong(1, "id")) {
                maint.deleteRow(i);
            }
        }
        Map<String, Date> codeDateMapping = new HashMap<>();
        TableStaticIndexAdapter maintIndex = null;

        if (maint != null && maint.size() > 0) {

            // Pairs each earlier voucher's code with its date. Rows without a code are left out.
            for (int i = 1; i <= maint.size(); i++) {
                String code = maint.getString(i, "code");
                if (code != null)
                    codeDateMapping.put(code, (Date) maint.getObject(i, "tDate"));
            }

            // Indexes the earlier vouchers by sourceMappingKey, so a date that already has a
            // voucher is found by its key.
            maintIndex = new TableStaticIndexAdapter(maint) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "sourceMappingKey");
                }
            };
            maintIndex.action();
        }

        // rowIndex stays -1 when there are no earlier vouchers, so every date then takes the
        // insert branch.
        int rowIndex = -1;

        // The footer is sorted by tDate first. distinct keeps the first occurrence of each date,
        // so the dates come out in that order and preTdate below is always the previous date in
        // it. Dates compare to the millisecond.
        SqlTableUtil.sort(wdfooter,Arrays.asList("tDate"));
        List<Date> dates = ListLib.newList();
        if (wdfooter != null) {
            dates = ListUtil.asListForDate(wdfooter.getObjectArray("tDate")).stream()
                    .distinct().collect(Collectors.toList());
        }

        Map<String, Integer> footerIndex = new HashMap<>();
        // With no footer lines no date block is built, and the cleanup below then deletes every
        // earlier date voucher.
        if (SHOUtil.hasData(wdfooter)) {

            Date preTdate = null;
            // serial counts dates from 1 and becomes the code suffix. preTdate is null for the
            // first date.
            int serial = 0;
            for (Date tDate : dates) {
                String sourceMappingKey = PjmAcUtil.getJlSourceMappingKey(tranId, tDate);
                serial += 1;
                long mainId = 0;
                if (maintIndex != null) {
                    rowIndex = maintIndex.seek(sourceMappingKey);
                }
                // Example: transaction code WD01 on the second date gives WD01002. leftPad only
                // pads, so a serial of 1000 gives WD011000.
                String specificTranCode = getJlCode(codeDateMapping, tDate, tranCode, serial);

                /* 生成凭证 */
                if (rowIndex <= 0) {
                    /* 新增凭证 */
                    StringBuilder sb = new StringBuilder();
                    // Insert branch: INSERT ... SELECT builds the header from @ID's rows in the
                    // database rather than from Java values. mainId stays 0, so the line block
                    // after it takes the new id through last_insert_id().
                    sb.append("insert into " + maintName + "(");
                    sb.append("beId, accdfId, sTranId, tDate, lastModifyUid, createUid, status, batchGen");
                    sb.append(", code, docTypeId, ce01Module, cnDeptId, staffId, virDeptId, curId, rate, postStatus, sumJLId, accDFModule");
                    sb.append(", expired, expiredDate, expiredUid, monthlyPeriodId, weeklyPeriodId, rev, iRev, batchNo, attachmentCount, slmId, bankSlipNo, isStock, sourceMappingKey) ");
                    // The new header copies @ID's header fields, but takes date, currency, rate
                    // and periods from the first @ID line carrying this date's mapping key. With
                    // no such line, nothing is inserted. Only @ID's own date keeps @ID's posting and
                    // its generated voucher (sumJLId); another date starts unposted.
                    sb.append(" select a.beId, a.accdfId, a.sTranId, b.tDate, a.lastModifyUid, a.createUid, a.status, a.batchGen");
                    // The code is escaped for a quoted literal. The mapping key is inserted as
                    // PjmAcUtil produces it.
                    sb.append(", '" + escapeSqlString(specificTranCode)
                            + "', a.docTypeId, a.ce01Module, a.cnDeptId, a.staffId, a.virDeptId, b.curId, b.rate"
                            + ", if(a.sourceMappingKey = b.sourceMappingKey, a.postStatus, 'U'), if(a.sourceMappingKey = b.sourceMappingKey, a.sumJLId, 0), a.accDFModule");
                    sb.append(
                            ", a.expired, a.expiredDate, a.expiredUid, b.monthlyPeriodId, b.weeklyPeriodId, a.rev, a.iRev, a.batchNo, a.attachmentCount, a.slmId, a.bankSlipNo, a.isStock, '"
                                    + sourceMappingKey + "' from " + voucherTableName + " a, " + voucherAccName
                                    + " b where a.id = @ID and b.hId = @ID and b.sourceMappingKey != '' and b.sourceMappingKey ="
                                    + " '" + sourceMappingKey + "' limit 1;");

                    sql += sb;

                } else {
                    // Update branch: the existing voucher keeps its id and is refreshed from the
                    // work done header, the main project and one @ID line for this date.
                    mainId = maint.getLong(rowIndex, "id");
                    // If the document has no expiredDate field, DateLib's empty time is written
                    // instead.
                    Date expiredDate = DateLib.getEmptyTime();
                    if (mainData.isFieldExist("expiredDate")) {
                        // 单据有失效功能
                        expiredDate = (Date) mainData.getValue(1, "expiredDate");
                    }
                    String batchNo = mainData.getString(1, "batchNo");
                    // 更新主档

                    sql += "set @TID_WD = (select id from " + voucherAccName + " where hId = @ID and sourceMappingKey = '" + sourceMappingKey + "' limit 1);";
                    StringBuilder rowValue = new StringBuilder();
                    rowValue.append(" update " + voucherTableName + " a, " + voucherAccName + " b");
                    rowValue.append(" set a.tDate = b.tDate");
                    rowValue.append(" , a.accdfId = " + voucherId);
                    // iRev goes up by one on each regeneration, while rev is copied from the
                    // document.
                    rowValue.append(" , a.irev = a.irev + 1 ");
                    rowValue.append(" , a.rev = '" + escapeSqlString(ConvertLib.toString(mainData.getValue(1, "rev"))) + "'");
                    rowValue.append(" , a.lastModifyDate = now() ");
                    rowValue.append(" , a.lastModifyUid = " + mainData.getLong(1, "lastModifyUid"));
                    rowValue.append(" , a.status = '" + escapeSqlString(ConvertLib.toString(mainData.getValue(1, "status"))) + "'");
                    // batchGen is 1 for a detail generation and 0 for a model one, and only a
                    // model generation clears sumJLId.
                    rowValue.append(" , a.batchGen = " + (genModel ? 0 : 1));
                    if (genModel) {
                        rowValue.append(" , a.sumJLId = 0");
                    }
                    rowValue.append(" , a.code = '" + escapeSqlString(specificTranCode) + "'");
                    rowValue.append(" , a.doctypeId = " + ConvertLib.toLong(project.getValue(1, "doctypeId")));
                    rowValue.append(" , a.cnDeptId = " + ConvertLib.toLong(project.getValue(1, "cnDeptId")));
                    rowValue.append(" , a.staffId = " + ConvertLib.toLong(project.getValue(1, "staffId")));
                    rowValue.append(" , a.virDeptId = " + ConvertLib.toLong(0));
                    rowValue.append(
                            " , a.expired = " + (ConvertLib.toBoolean(mainData.getValue(1, "expired")) ? 1 : 0));
                    rowValue.append(" , a.expiredDate = '" + DateLib.dateTimeToString(expiredDate) + "'");
                    rowValue.append(" , a.expiredUid = " + ConvertLib.toLong(mainData.getValue(1, "expiredUid")));
                    rowValue.append(" , a.monthlyPeriodId = b.monthlyPeriodId");
                    rowValue.append(" , a.weeklyPeriodId = b.weeklyPeriodId");
                    rowValue.append(" , a.batchNo = '" + escapeSqlString(batchNo) + "'");
                    // a work done has no attachments, salesman or bank slip: the voucher keeps its own
                    if (mainData.isFieldExist("attachmentCount")) {
                        rowValue.append(
                                " , a.attachmentCount = " + ConvertLib.toInteger(mainData.getValue(1, "attachmentCount")));
                    }
                    if (mainData.isFieldExist("slmId")) {
                        rowValue.append(" , a.slmId = " + ConvertLib.toLong(mainData.getValue(1, "slmId")));
                    }
                    if (mainData.isFieldExist("bankSlipNo")) {
                        rowValue.append(" , a.bankSlipNo = '" + escapeSqlString(ConvertLib.toString(mainData.getValue(1, "bankSlipNo"))) + "'");
                    }
                    rowValue.append(" , a.isStock = 0");
                    rowValue.append(" , a.sourceMappingKey = '" + sourceMappingKey + "'");
                    // The join is pinned to one header id and one line id, so only that pair is
                    // touched.
                    rowValue.append(" where a.id = " + mainId + " and b.id = @TID_WD" + ";");
                    sql += rowValue;
                }
                // Recording the key marks this date as still present, so the cleanup loop below
                // keeps its voucher.
                String merkey = sourceMappingKey;
                footerIndex.put(merkey, serial);

                /* 生成本日分录及上日冲销分录 */
                sql += getDeleteOriVoucherSql(mainId, voucherAccName, moduleName, tranId, beId, sourceMappingKey,
                        tDate, preTdate);
                // preTdate advances only after the lines are built, so each date's block reverses
                // the date just before it.
                preTdate = tDate;
                /* 重新生成订单行备注表 */
                sql += getGenRemtSql(voucherTableName, voucherRemTableName);
            }
        }

        // A date that none of the lines has any more (a month's work done cleared) keeps no voucher either.
        for (int i = 1; maint != null && i <= maint.size(); i++) {
            // Example: earlier vouchers exist for dates d1 and d2, but the lines now carry only
            // d2. d1's key is absent from footerIndex, so its remarks, lines and header are
            // deleted.
            if (!footerIndex.containsKey(maint.getString(i, "sourceMappingKey"))) {
                sql += StrUtil.genSqlStrObjects(" delete from " + voucherRemTableName + " where hId = ?; delete from " + voucherAccName
                        + " where hId = ?; delete from " + voucherTableName + " where id = ?; ", maint.getLong(i, "id"), maint.getLong(i, "id"), maint.getLong(i, "id"));
            }
        }
        // These deletes run after every per-date block, because each block copies rows from the
        // @ID voucher; clearing @ID's remarks and lines earlier would leave later dates nothing to
        // copy. @ID itself, a temporary voucher unless generated at once, goes too: the months' vouchers stand in its place.
        sql += " delete from " + voucherRemTableName + " where hId = @ID; ";
        sql += " delete from " + voucherAccName + " where hId = @ID; ";
        if (!genModel) {
            sql += " delete from " + voucherTableName + " where id = @ID; ";
        }
        return sql;
    }



    /**
     * Escapes a value for a single-quoted SQL literal by doubling backslashes and then single
     * quotes, so it's\x becomes it''s\\x. A null stays null.
     */
    private static String escapeSqlString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Only tranCode and serial shape the result: the serial is left-padded with zeros to three
     * digits and appended to the transaction code.
     */
    private String getJlCode(Map<String, Date> codeDateMapping, Date tDate, String tranCode, int serial) {
        String specificTranCode = tranCode + StringUtils.leftPad(serial + "", 3, '0');
        return specificTranCode;
    }

    private String getDeleteOriVoucherSql(long maintId, String tName, String moduleName, long tranId, long beId,
                                          String sourceMappingKey, Date tDate, Date preTdate) {
        String tDateStr = DateLib.dateToString(tDate);
        String preTdateStr = DateLib.dateToString(preTdate);

        StringBuilder sb = new StringBuilder();

        if (maintId != 0) {
            sb.append("set @ID_MAINT = " + maintId + ";");
        } else {
            sb.append("set @ID_MAINT = last_insert_id();");
        }
        // @rowno restarts at 0 so each voucher's itemNo counts from 1 across both selects of the
        // union, passed through fn_lpad with width 6.
        sb.append("set @rowno = 0;");
        sb.append("insert into " + tName + "(");
        sb.append(
                "hId, itemNo, beId, tDate, monthlyPeriodId, weeklyPeriodId,  ce01Module, accDFModule, sTranId, amt, domAmt, c_d, curId, rate, accId, accDesc, particular, isAdj");
        // Mapping fields from MappingHandlerLib are copied by name, except the two period ids the
        // fixed column list already carries. The same skip is repeated in every select so the
        // columns line up.
        for (String fieldName : MappingHandlerLib.getMappingField()) {
            if (MacUtil.isIn(fieldName, new String[]{"monthlyPeriodId", "weeklyPeriodId"}))
                continue;
            sb.append(", " + fieldName);
        }
        sb.append(", sourceMappingKey");
        sb.append(") ");
        sb.append(
                "select @ID_MAINT, fn_lpad(6, (@rowno:=@rowno + 1), ' '), a.beId, a.tDate, a.monthlyPeriodId, a.weeklyPeriodId, a.ce01Module, a.accDFModule, a.sTranId, a.amt, a.domAmt, a.c_d, a.curId, a.rate, a.accId, a.accDesc, a.particular, a.isAdj");

        for (String fieldName : MappingHandlerLib.getMappingField()) {
            if (MacUtil.isIn(fieldName, new String[]{"monthlyPeriodId", "weeklyPeriodId"}))
                continue;
            sb.append("," + fieldName);
        }
        sb.append(", '" + sourceMappingKey + "'");
        // Lines are matched on @ID only, and dates are compared as text from DateLib.dateToString.
        sb.append(" from " + tName + " a where a.hId = @ID and a.tDate = '" + tDateStr + "'");
        // The first date has a null preTdate. Reversing lines are added only when its string form
        // is not empty.
        if (!preTdateStr.equals("")) {
            // Reversing lines take the periods of the current date, or 0 when no period is found,
            // not the periods of the date they reverse.
            AccPeriodDto accPrdDto = SHOUtil.getAccprdDto(beId, tDate);
            long monthlyPeriodId = 0;
            long weeklyPeriodId = 0;
            if (accPrdDto != null) {
                monthlyPeriodId = accPrdDto.getMonthlyPeriodId();
                weeklyPeriodId = accPrdDto.getWeeklyPeriodId();
            }
            // negAmt picks how lines are reversed: either amt and domAmt are negated and c_d kept,
            // or the amounts are kept and c_d negated. Example: amt 100 with c_d 1 becomes -100
            // with c_d 1, or 100 with c_d -1.
            boolean negAmt = FinanceUtil.getReverseNegAmt(beId);

            sb.append(" union all ");
            sb.append("select @ID_MAINT, fn_lpad(6, (@rowno:=@rowno + 1), ' '), a.beId, '" + tDateStr + "', "
                    + monthlyPeriodId + ", " + weeklyPeriodId + ", a.ce01Module, a.accDFModule, a.sTranId, "
                    + (negAmt ? "-1 " : "1") + " * a.amt,  " + (negAmt ? "-1 " : "1") + " * a.domAmt,  "
                    + (negAmt ? "1 " : "-1") + " *  a.c_d, a.curId, a.rate, a.accId, a.accDesc, a.particular, a.isAdj");
            for (String fieldName : MappingHandlerLib.getMappingField()) {
                if (MacUtil.isIn(fieldName, new String[]{"monthlyPeriodId", "weeklyPeriodId"}))
                    continue;
                sb.append(", " + fieldName);
            }
            sb.append(", '" + sourceMappingKey + "'");
            sb.append(" from " + tName + " a where a.hId = @ID and a.tDate = '" + preTdateStr + "';");
        } else {
            sb.append(";");
        }
        return sb.toString();

    }

    private String getGenRemtSql(String maintName, String remtName) {
        StringBuilder sb = new StringBuilder();
        sb.append(" set @myDelIds = ''; ");
        // The ids of the date voucher's (@ID_MAINT) remark rows are gathered and then deleted,
        // and the following insert copies @ID's remarks onto that voucher.
        sb.append(" select group_concat(b.id, '') into @myDelIds from " + maintName + " a, " + remtName
                + " b where a.id = b.hId and a.id = @ID_MAINT;");
        // find_in_set matches ids in the comma list built by group_concat. With no remark rows
        // nothing matches and nothing is deleted.
        sb.append("delete from " + remtName + " where find_in_set(id, @myDelIds);");
        sb.append("insert into " + remtName + "(hId, iRev, remarks, i18nField)");
        sb.append(" select @ID_MAINT, iRev, remarks, i18nField ");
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

    /**
     * For the work done voucher jlId of transaction id, returns SQL that renames the voucher after
     * the transaction's current code, fills missing accounting periods on the header and lines,
     * and copies the header staffId to the lines. Other modules, or a module CawGlobal does not
     * know, give null.
     */
    @Override
    public String afterGenerateTranVoucher(long beId, String moduleName, long id, long jlId, String accDFModule) {
        if(!MacUtil.isIn(moduleName, new String[]{PjmStaticVar.WorkDone.WorkDoneAP.getModuleName(), PjmStaticVar.WorkDone.WorkDoneAR.getModuleName()}))
            return null;

        Module module = CawGlobal.getModule(moduleName);
        if (module == null) {
            return null;
        }

        String voucherTableName = "actempvoucher";
        String voucherAccName = "actempvoucheracc";
        StringBuffer retSql = new StringBuffer();
        StringBuffer buf = new StringBuffer();
        buf.append("select a.code as tranCode, b.code as jlCode ");
        buf.append("from " + module.getMainTable() + " a, " + voucherTableName + " b ");
        buf.append("where a.id = " + id + " and b.id = " + jlId + "");
        SqlTable myTable = CawDs.getResult(buf.toString());
        if (myTable != null && myTable.size() > 0) {
            String jlCode = myTable.getString(1, "jlCode");
            String tranCode = myTable.getString(1, "tranCode");
            // The last three characters are taken as the date serial and reattached. Example:
            // voucher WD01002 with transaction code WD05 gives WD05002.
            String leftPad = jlCode.substring(jlCode.length() - 3);
            String newJlCode = tranCode + leftPad;
            // No rename happens when the voucher already carries the bare transaction code or the
            // rebuilt one. Otherwise the cached jl and viewJl lookups for this voucher are dropped
            // so they are not served with the old code.
            if (!jlCode.equals(tranCode) && !jlCode.equals(newJlCode)) {
                StLookupLib.removeDto("jl", jlId);
                StLookupLib.removeDto("viewJl", jlId);
                retSql.append("update " + voucherTableName + " set code = '" + escapeSqlString(newJlCode)
                        + "', iRev=iRev+1 where id = " + jlId + ";");
            }

        }

        // 更新预设月期间
        retSql.append(" update " + voucherTableName + " a, accprd b set a.monthlyPeriodId = "
                + "case when b.accPrdType = 'monthly' then b.id else 0 end, a.weeklyPeriodId = "
                + "case when b.accPrdType = 'weekly' then b.id else 0 end ");
        // Only a header whose two period ids are both 0 is filled, from the accprd row of its
        // entity whose date range covers tDate. The case expressions put that row's id in the
        // column matching accPrdType and 0 in the other.
        retSql.append(" where a.id = " + jlId + " and a.beId = b.beId"
                + " and date_format(a.tDate, '%Y-%m-%d') between b.startDate and b.endDate and"
                + " (a.monthlyPeriodId = 0 && a.weeklyPeriodId = 0); ");
        // The same fill runs for the voucher's lines, each by its own tDate.
        retSql.append(" update " + voucherAccName + " a, accprd b set a.monthlyPeriodId = "
                + "case when b.accPrdType = 'monthly' then b.id else 0 end, a.weeklyPeriodId = "
                + "case when b.accPrdType = 'weekly' then b.id else 0 end ");
        retSql.append(" where a.hId = " + jlId + " and a.beId = b.beId"
                + " and date_format(a.tDate, '%Y-%m-%d') between b.startDate and b.endDate and "
                + "(a.monthlyPeriodId = 0 && a.weeklyPeriodId = 0); ");

        // The lines take the staffId of their header, which beforeBatchGenVoucher may have set
        // from the main project.
        retSql.append(" update " + voucherTableName + " a, " + voucherAccName + " b set b.staffId = a.staffId");
        retSql.append(" where a.id = " + jlId + " and a.beId = b.beId and a.id = b.hId; ");


        if (!retSql.toString().isEmpty()) {
            return retSql.toString();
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

    /**
     * Returns len characters drawn independently by SecureRandom from 62 digits and ASCII letters.
     * A len of 0 gives an empty string.
     */
    private String randomJLCode(int len) {
        final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        SecureRandom rnd = new SecureRandom();

        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        return sb.toString();
    }
}
