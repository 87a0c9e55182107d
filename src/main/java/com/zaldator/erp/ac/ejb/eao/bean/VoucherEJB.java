/*
 * Counts, lists, generates, allocates and reverts accounting vouchers for the documents of
 * business modules. Most work is done by building SQL text and running it through CawDs, while
 * VoucherLib performs the voucher generation itself. reGenVoucher regenerates one rule's unposted
 * vouchers, then generates vouchers for matching documents that have none, and reports through an
 * audit trail and a user alert. allocVoucherId orders generation so that each document follows the
 * documents it takes accounts from; batchGenVoucher splits screen rows into void, stock and
 * finance groups and generates per rule. Helpers pass results in maps keyed module^v^tranId, and
 * the ws methods wrap the Java methods as JAX-RS responses.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.AuditTrailData;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.AuditTrailLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.progress.ProgressUtil;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.SysAlertUtil;
import com.zaldator.erp.ac.ejb.checker.FinanceCheckerUtil;
import com.zaldator.erp.ac.ejb.checker.voucher.VoucherLib;
import com.zaldator.erp.ac.share.alert.VoucherAlert;
import com.zaldator.erp.ac.share.interfaces.GenerateVoucher;
import com.zaldator.erp.ac.share.interfaces.local.VoidUnvoidLocal;
import com.zaldator.erp.ac.share.interfaces.local.VoucherLocal;
import com.zaldator.erp.ac.share.interfaces.restful.VoucherRestful;
import com.zaldator.erp.ac.share.meta.jlConf.JlConf;
import com.zaldator.erp.ac.share.meta.jlConf.JlConfItem;
import com.zaldator.erp.ac.share.meta.voucherOption.VoucherOption;
import com.zaldator.erp.ac.share.meta.voucherOption.VoucherOptionField;
import com.zaldator.erp.ac.share.meta.voucherOption.VoucherOptionItem;
import com.zaldator.erp.ac.share.meta.voucherOption.VoucherOptionLib;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.ac.share.util.VoucherUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.ErpXmlCache;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

import org.jboss.ejb3.annotation.TransactionTimeout;

/**
 * Registered under the EJB name ce01_ac/VoucherEJB and exposed through both the local and the
 * restful interface. It keeps no per-call state in fields, so each method works only from its
 * arguments, the global caches and the database.
 */
@Stateless(name = "ce01_ac/VoucherEJB")
@Local({VoucherLocal.class, VoucherRestful.class})
public class VoucherEJB implements VoucherLocal, VoucherRestful {

    // Container-injected entity EAO. Only batchGenVoucher uses it, to load the document of a void
    // group; the other methods fetch an EAO through MacCheckerUtil.getSqlEntityEAO instead.
    @EJB
    SqlEntityEAOLocal entityEao;

    // Answers with a JSON array of two tables for one rule id: element 0 counts only posted
    // vouchers, and element 1 counts posted plus unposted vouchers. Both counts cover maint,
    // extmaint and actempvoucher.
    public Response wsGetVoucherPostCount(long id) {
        List<SqlTable> retList = new ArrayList<SqlTable>();
        retList.add(getVoucherPostCount(id));
        retList.add(getVoucherCount(id));
        return Response.ok(MacJSONUtil.objectToJson(retList)).build();
    }


    // Passing "P" makes both sides of the OR in the status test identical, so only rows whose
    // postStatus is P are counted.
    @Override
    public SqlTable getVoucherPostCount(Long id) {
        return CawDs.getSqlResult(getVoucherCountSql(id, "P"));
    }

    // Passing "U" counts rows whose postStatus is P or U; rows with any other status are left out.
    @Override
    public SqlTable getVoucherCount(Long id) {
        return CawDs.getSqlResult(getVoucherCountSql(id, "U"));
    }

    // Builds one count per voucher table, joins them with union all, and sums them in the outer
    // select as postCount. For example, 3 matching rows in maint, 0 in extmaint and 2 in
    // actempvoucher give postCount 5. The id is written into the text as is.
    private String getVoucherCountSql(Long id, String postStatus) {
        StringBuilder sb = new StringBuilder();
        sb.append("select SUM(rowCount) as postCount");
        sb.append(" from (");
        sb.append(" select count(1) rowCount");
        sb.append(" from maint ");
        sb.append(" where accdfId = " + id);
        // The status is written inside quotes. The only values reaching here are the two constants
        // from the public methods above.
        sb.append(" and (postStatus = 'P' or postStatus = '" + postStatus + "')");
        sb.append(" union all ");
        sb.append(" select count(1) rowCount");
        sb.append(" from extmaint ");
        sb.append(" where accdfId = " + id);
        sb.append(" and (postStatus = 'P' or postStatus = '" + postStatus + "')");
        sb.append(" union all ");
        sb.append(" select count(1) rowCount");
        sb.append(" from actempvoucher ");
        sb.append(" where accdfId = " + id);
        sb.append(" and (postStatus = 'P' or postStatus = '" + postStatus + "')");
        // The derived table is given the alias a because MySQL rejects a subquery in FROM without
        // one.
        sb.append(" ) a ;");

        return sb.toString();
    }

    // Counts one rule's vouchers in maint and actempvoucher whose tDate lies between the two
    // dates, with BETWEEN including both ends, and also returns the earliest and latest date
    // found. extmaint is not searched here. The dates are formatted by DateLib.dateToString and
    // quoted as text.
    @Override
    public SqlTable getVoucherCount(Long id, Date fromDate, Date toDate) {
        StringBuilder sb = new StringBuilder();
        // The outer MIN and MAX combine the per-table extremes. A table with no matching rows
        // gives NULL for both, which MIN and MAX skip, so the other table's dates still come
        // through.
        sb.append("select SUM(rowCount) as postCount, min(minDate) as minDate, max(maxDate) as maxDate");
        sb.append(" from (");
        sb.append(" select count(1) rowCount, min(tDate) as minDate, max(tDate) as maxDate");
        sb.append(" from maint ");
        sb.append(" where accdfId = " + id);
        sb.append(" and tDate between '" + DateLib.dateToString(fromDate) + "' and '" + DateLib.dateToString(toDate) + "'");
        sb.append(" union all ");
        sb.append(" select count(1) rowCount, min(tDate) as minDate, max(tDate) as maxDate");
        sb.append(" from actempvoucher ");
        sb.append(" where accdfId = " + id);
        sb.append(" and tDate between '" + DateLib.dateToString(fromDate) + "' and '" + DateLib.dateToString(toDate) + "'");
        sb.append(" ) a ;");
        return CawDs.getSqlResult(sb.toString());
    }

    // Returns "module" and "tranDate" first, then the option value of each VoucherOptionField in
    // the order VoucherOptionLib gives them. The batch loaders skip the first two through
    // skipField, because every query branch already emits those columns itself.
    private List<String> getOptionList() {
        List<String> optionList = new ArrayList<String>();
        optionList.add("module");
        optionList.add("tranDate");
        for (VoucherOptionField field : VoucherOptionLib.getFieldList()) {
            optionList.add(field.getOptionValue());
        }

        return optionList;
    }

    // Runs in two phases under a ten-hour transaction timeout, with progress shown in the
    // "genVoucher" group. With status 1 it first regenerates the rule's unposted, unreversed
    // vouchers. With status 0 or 1 it then searches for documents that fit the rule but have no
    // voucher, and generates those. Finally it writes audit entries and alerts the calling user.
    @Override
    @TransactionTimeout(value = 10, unit = TimeUnit.HOURS)
    public void reGenVoucher(Long accdfId, int status) {
        // The group process started here is closed by ProgressUtil.endProcess at the end of the
        // method.
        ProgressUtil.startGroupProcess("genVoucher", CawGlobal.getMess("ce01_ac.reGenVoucher"));
        // Every later read of the rule uses row 1 of this table. When the rule is not found,
        // nothing is generated and only the progress start and end run.
        SqlTable mainTable = VoucherLib.getVoucherRuleMainTable(accdfId);

        if (mainTable != null && mainTable.size() > 0) {
            String moduleName = mainTable.getString(1, "module");
            String accDFModule = mainTable.getString(1, "ce01Module");
            long beId = mainTable.getLong(1, "beId");
            boolean chkStatus = true;
            // When no user is in the context, uId stays 0, and the alerts below are addressed to
            // recipient 0.
            long uId = 0;
            if (CawContext.getUser() != null) {
                uId = CawContext.getUser().getUid();
            }
            List<AuditTrailData> datas = new ArrayList<AuditTrailData>();
            List<Long> chkList = new ArrayList<Long>();
            // Collects one row per document handled in either phase: id, code, and the generation
            // message. For summing rules it later also gets the voucher date and post status, and
            // it becomes the alert detail as JSON.
            SqlTable chkResult = new SqlTable();
            chkResult.addField(new SqlTableField("tranId", Long.class));
            chkResult.addField(new SqlTableField("tranCode", String.class));
            chkResult.addField(new SqlTableField("message", String.class));
            chkResult.addField(new SqlTableField("tDate", Date.class));
            chkResult.addField(new SqlTableField("postStatusMess", String.class));
            // Rules whose ce01Module is accDFE keep their vouchers in extmaint; all other rules
            // use maint. Both phases and the final summary read this table name.
            String maintName = "maint";
            if (accDFModule.equals("accDFE")) {
                maintName = "extmaint";
            }
            SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
            // Phase one needs the EAO and status 1. With status 0 this block is skipped and only
            // new documents are generated.
            if (curdEao != null && status == 1) {
                StringBuilder sb = new StringBuilder();
                // Rows from the voucher table carry genFlag 1 and rows from actempvoucher carry
                // genFlag 0, so the loop below can tell where each row came from. Only unposted
                // (U), unreversed rows of this rule are read.
                sb.append("select a.sTranId, a.sumJLId  , a.batchGen, 1 genFlag");
                sb.append(" from " + maintName + " a");
                sb.append(" where a.postStatus = 'U' and a.reverse = 0 and a.accdfId = " + accdfId);
                sb.append(" union all ");
                sb.append("select a.sTranId, a.sumJLId , a.batchGen, 0 genFlag");
                sb.append(" from actempvoucher a");
                sb.append(" where a.postStatus = 'U' and a.reverse = 0 and a.accdfId = " + accdfId);
                SqlTable tranList = CawDs.getResult(sb.toString());
                if (tranList != null && tranList.size() > 0) {
                    for (int rec = 1; rec <= tranList.size(); rec++) {
                        long tranId = tranList.getLong(rec, "sTranId");
                        long sumJLId = tranList.getLong(rec, "sumJLId");
                        boolean batchGen = ConvertLib.toBoolean(tranList.getValue(rec, "batchGen"));
                        boolean genFlag = ConvertLib.toBoolean(tranList.getValue(rec, "genFlag"));
                        // A document is skipped if chkList already has it, if its id is 0, if it
                        // is already summed into a voucher (sumJLId not 0), or if it is a
                        // batch-generated row of the voucher table. For example, a maint row with
                        // batchGen 1 is skipped, but the same document's actempvoucher row with
                        // batchGen 1 is kept.
                        if (!chkList.contains(tranId) && tranId != 0 && sumJLId == 0 && (!batchGen || !genFlag)) {
                            chkList.add(tranId);
                            StLookupDto dto = StLookupLib.getDto(moduleName, tranId);
                            // Status is always 1 inside this block, so the bar moves from 5 by
                            // (rec - 1) * 90 / size using integer division. With 100 rows, row 51
                            // shows 5 + 50 * 90 / 100 = 50.
                            ProgressUtil.updateProcessStatus(5 + (rec - 1) * (40 + (status == 1 ? 50 : 0)) / tranList.size(), CawGlobal.getMess("ce01_ac.reGenVoucher") + " : "
                                    + CawGlobal.getMess("ce01_core.tranCode") + " ( " + dto.getCode() + " ) "
                            );
                            SeReadParam readParam = new SeReadParam(moduleName);
                            readParam.setEntityId(tranId);
                            SqlEntity entity = curdEao.loadEntity(readParam);
                            if (entity != null) {
                                SqlTable mainData = entity.getMainData();
                                // Voided (expired) documents are skipped, except in module pos.
                                // They get no chkResult row, but they stay in chkList, so phase
                                // two will not pick them up again.
                                if (!"pos".equals(moduleName) && mainData.getBoolean(1, "expired")) {
                                    continue;
                                }

                                // The row is added before generation so that a failure message can
                                // be written to it; chkResult.size() is the index of the row just
                                // added.
                                chkResult.addRow();
                                chkResult.setValue(chkResult.size(), "tranCode", dto.getCode());
                                chkResult.setValue(chkResult.size(), "tranId", tranId);

                                AuditTrailData data = new AuditTrailData();
                                data.setCode(dto.getCode());
                                data.setExeTime(10L);
                                data.setMenuCode(mainTable.getValueStr(1, "ce01Module"));
                                data.setModuleName(moduleName);
                                data.setOperation("ce01_ac.genVoucher");
                                data.setOperationDesc("ce01_core.generateSuccess");

                                // Any non-null message counts as a failure here, with no isPass
                                // test. The failure replaces the audit description, is stored
                                // untranslated in chkResult, and turns the alert status to error.
                                CheckMsg msg = VoucherLib.generateVoucher(beId, moduleName, entity, null, false, accDFModule);
                                if (msg != null) {
                                    data.setOperationDesc(msg.getInfo_desc());
                                    chkResult.setValue(chkResult.size(), "message", msg.getInfo_desc());
                                    chkStatus = false;
                                }

                                datas.add(data);
                            }
                        }
                    }
                }
            }

            // Phase two runs for status 0 or 1, and only for modules that have search info.
            if ((status == 0 || status == 1) && CawGlobal.getSearchInfo(moduleName) != null) {
                StSearchInfo info = CawGlobal.getSearchInfo(moduleName);
                if (info == null) {
                    return;
                }

                // A qualified date field keeps only the part after its last dot; for example
                // "x.tDate" becomes "tDate".
                String condFormula = mainTable.getString(1, "condFormula");
                String dateFieldName = mainTable.getString(1, "dateField");
                if (dateFieldName.contains(".")) {
                    dateFieldName = dateFieldName.substring(dateFieldName.lastIndexOf(".") + 1);
                }

                // The rule's start and expiry dates bound the search window below.
                String ruleDate = mainTable.getValueStr(1, "tDate");
                String expDate = mainTable.getValueStr(1, "expDate");
                // An empty expiry date or 19000101 is treated as no expiry, and 99991231 becomes
                // the upper bound.
                if (StringLib.isEmpty(expDate) || expDate.equals("19000101")) {
                    expDate = "99991231";
                }

                List<FormatCond> conds = new ArrayList<FormatCond>();
                // The rule's filter JSON becomes search conditions. In each left field the main
                // table's name is replaced by the module name, and every "_" and "#" becomes ".".
                // For example, with main table m1 and module x, "m1_code" becomes "x.code".
                // Underscores inside a column name are turned into dots as well.
                if (!MacUtil.isEmptyFilter(condFormula)) {
                    String mainTableName = CawGlobal.getModule(moduleName).getMainTable();
                    FilterGroupDto dto = MacJSONUtil.jsonToObject(condFormula, FilterGroupDto.class);
                    conds = StLookupLib.filter2Cond(dto);
                    for (FormatCond cond : conds) {
                        String leftField = cond.getLeftField();
                        leftField = leftField.replace(mainTableName, moduleName);
                        leftField = leftField.replace("_", ".").replace("#", ".");
                        cond.setLeftField(leftField);
                    }
                }
                // Both bounds are inclusive, so documents dated on the rule's start or expiry date
                // are included.
                conds.add(MacUtil.simpleCond(dateFieldName, ">=", ruleDate));
                conds.add(MacUtil.simpleCond(dateFieldName, "<=", expDate));
                // only a main table that several modules share tells them apart by ce01Module
                if (CawGlobal.getDDTable(CawGlobal.getModule(moduleName).getMainTable()).getColumn().containsKey("ce01Module")) {
                    conds.add(MacUtil.simpleCond("ce01Module", "=", moduleName));
                }
                // Module pos adds the condition isOffSet = 0.
                if ("pos".equals(moduleName)) {
                    conds.add(MacUtil.simpleCond("isOffSet", "=", "0"));
                }
                // These raw conditions keep only documents that have no voucher of this module in
                // the rule's voucher table. The #srcSt#.id term links each subquery to the
                // searched document's id.
                conds.add(MacUtil.simpleCond("not exists (select 1 from " + maintName + " t where t.ce01Module='" + moduleName + "' and t.sTranId = #" + info.getSrcSt() + "#.id)"));
                // Also leaves out documents that already have a temp voucher of this module under
                // the same accDFModule.
                conds.add(MacUtil.simpleCond("not exists (select 1 from actempvoucher t where t.ce01Module='" + moduleName + "' and t.accDFModule = '" + accDFModule + "' and t.sTranId = #" + info.getSrcSt() + "#.id)"));
                MacSearchLocal searchEJB = MacEJBLib.getMacSearchEJB();
                if (searchEJB != null) {
                    SqlTable tranList = searchEJB.searchData(beId, moduleName, null, conds, true);

                    if (tranList != null && tranList.size() > 0) {
                        for (int rec = 1; rec <= tranList.size(); rec++) {
                            long tranId = tranList.getLong(rec, "id");
                            String tranCode = tranList.getValueStr(rec, "code");
                            // chkList is shared with phase one, so a document regenerated there is
                            // not generated a second time.
                            if (!chkList.contains(tranId)) {
                                chkList.add(tranId);
                                // Status here is 0 or 1, never 3, so the bar runs from 5 by (rec -
                                // 1) * 40 / size. With 10 rows, row 6 shows 5 + 5 * 40 / 10 = 25.
                                ProgressUtil.updateProcessStatus((5 + (status == 3 ? 45 : 0)) + (rec - 1) * 40 / tranList.size(),
                                        CawGlobal.getMess("ce01_ac.reGenVoucherInfo") + " : "
                                                + tranCode
                                );
                                SeReadParam readParam = new SeReadParam(moduleName);
                                readParam.setEntityId(tranId);
                                SqlEntity entity = curdEao.loadEntity(readParam);
                                if (entity != null) {
                                    SqlTable mainData = entity.getMainData();
                                    // Unlike phase one, expired documents are skipped in every
                                    // module, pos included.
                                    if (mainData.getBoolean(1, "expired")) {
                                        continue;
                                    }

                                    // addRow returns the index of the new row, which the following
                                    // setValue calls use.
                                    int i = chkResult.addRow();
                                    chkResult.setValue(i, "tranId", tranId);
                                    chkResult.setValue(i, "tranCode", tranCode);

                                    AuditTrailData data = new AuditTrailData();
                                    data.setCode(tranCode);
                                    data.setExeTime(10L);
                                    data.setMenuCode(mainTable.getValueStr(1, "ce01Module"));
                                    data.setModuleName(moduleName);
                                    data.setOperation("ce01_ac.genVoucher");
                                    data.setOperationDesc("ce01_core.generateSuccess");

                                    CheckMsg msg = VoucherLib.generateVoucher(beId, moduleName, entity, null, false, accDFModule);
                                    if (msg != null) {
                                        data.setOperationDesc(msg.getInfo_desc());
                                        // Unlike phase one, the message stored in the result is
                                        // passed through getMess before it is stored.
                                        chkResult.setValue(i, "message", CawGlobal.getMess(msg.getInfo_desc()));
                                        chkStatus = false;
                                    }

                                    datas.add(data);
                                }
                            }
                        }
                    }
                }
            }

            // One call writes the audit entries of both phases, whether each generation succeeded
            // or failed.
            AuditTrailLib.addAuditTrail(datas);
            // When genModel is off, the alert lists the vouchers that sum this rule's temp
            // vouchers and points to viewJl with batchGenVoucher set; no alert is sent if none
            // exist. When genModel is on, the alert lists each document processed instead.
            if (!mainTable.getBoolean(1, "genModel")) {
                StringBuilder sb = new StringBuilder();
                // MySQL's if() maps P to the posted message key and every other status to the
                // unposted key.
                sb.append(" select a.id as tranId, a.code as tranCode, a.tDate, a.postStatus, if(a.postStatus = 'P', 'ce01_ac.posted', 'ce01_ac.unposted') as postStatusMess");
                sb.append(" from " + maintName + " a ");
                // Summing vouchers are found as the sumJLId values of this rule's actempvoucher
                // rows; the test id > 0 drops the zero placeholders.
                sb.append(" where a.id in (select x.sumJLId from actempvoucher x where x.accdfId = " + accdfId + ") ");
                sb.append(" and a.id > 0 ");
                SqlTable sumMaint = CawDs.getResult(sb.toString());
                if (sumMaint != null && sumMaint.size() > 0) {
                    JSONObject param = new JSONObject();
                    param.put("batchGenVoucher", true);
                    VoucherAlert alert = new VoucherAlert();
                    alert.setBeId(beId);
                    alert.setModuleName("viewJl");
                    alert.setMessage("ce01_ac.voucherAlert");
                    alert.setStatus("ce01_ac.voucherAlertBatchGen");
                    alert.setCode(mainTable.getString(1, "code"));
                    alert.setDetail(MacJSONUtil.objectToJson(sumMaint));
                    alert.setParam(param);

                    List<Long> recipients = new ArrayList<Long>();
                    recipients.add(uId);
                    SysAlertUtil.sendAlert(alert, recipients);
                }
            } else {
                // An alert is sent only when at least one document was picked up. Documents that
                // were skipped as expired count toward this but have no row.
                if (chkList.size() > 0) {
                    // each document's row tells of the voucher it has now, as the summing vouchers' rows do
                    for (int i = 1; i <= chkResult.size(); i++) {
                        // The query is parameterised by module and document id. When a document
                        // has more than one voucher, only the first row returned is used.
                        MacQuery query = new MacQuery("select a.tDate, if(a.postStatus = 'P', 'ce01_ac.posted', 'ce01_ac.unposted')"
                                + " as postStatusMess from " + maintName + " a where a.ce01Module = :module and a.sTranId = :tranId");
                        query.addParam("module", moduleName);
                        query.addParam("tranId", chkResult.getLong(i, "tranId"));
                        SqlTable voucher = CawDs.getResult(query);
                        // A failed generation finds no voucher, so tDate and postStatusMess stay
                        // empty for that row.
                        if (voucher != null && voucher.size() > 0) {
                            chkResult.setValue(i, "tDate", voucher.getValue(1, "tDate"));
                            chkResult.setValue(i, "postStatusMess", voucher.getValue(1, "postStatusMess"));
                        }
                        // Rows with no failure message are marked with the translated success
                        // text.
                        if (StringLib.isEmpty(chkResult.getValueStr(i, "message"))) {
                            chkResult.setValue(i, "message", CawGlobal.getMess("ce01_core.generateSuccess"));
                        }
                    }
                    VoucherAlert alert = new VoucherAlert();
                    alert.setBeId(beId);
                    alert.setModuleName(moduleName);
                    alert.setMessage("ce01_ac.voucherAlert");
                    // The status is success only when no generation in either phase returned a
                    // message.
                    alert.setStatus(chkStatus == true ? "ce01_ac.voucherAlertSuccess" : "ce01_ac.voucherAlertError");
                    alert.setCode(mainTable.getString(1, "code"));
                    alert.setDetail(MacJSONUtil.objectToJson(chkResult));
                    List<Long> recipients = new ArrayList<Long>();
                    recipients.add(uId);
                    SysAlertUtil.sendAlert(alert, recipients);
                }
            }
        }

        // Closes the progress group opened at the start.
        ProgressUtil.endProcess();
    }

    // Lists the documents of each known module for one beId, dated on or before asDate, that have
    // no maint voucher at all, with one union all branch per module. Returns null when no module
    // in the list is known.
    public SqlTable getAllocVoucherIdLoadTran(long beId, String asDate, List<String> moduleList) {
        // asDate is put inside quotes, so backslashes and single quotes in it are doubled first.
        asDate = escapeSqlText(asDate);
        //Load all transaction data for viewing.
        StringBuilder sb = new StringBuilder();
        Module module;
        for (String moduleName : moduleList) {
            module = CawGlobal.getModule(moduleName);
            if (module != null) {
                // Each branch emits the same columns in the same order; a column the main table
                // lacks becomes the constant 0, so the branches stay union-compatible.
                DdTable mainTable = CawGlobal.getDDTable(module.getMainTable());
                if (!StringLib.isEmpty(sb.toString())) {
                    sb.append(" union all ");
                }
                sb.append(" select '" + moduleName + "' as module");
                sb.append(" , b.tDate as tranDate ");
                sb.append(" , b.id as tranId ");
                if (mainTable.getColumn().containsKey("cnDeptId")) {
                    sb.append(" , b.cnDeptId ");
                } else {
                    sb.append(" , 0 as cnDeptId ");
                }
                // doctypeId is taken from jlTypeId when the table has it, otherwise from
                // doctypeId, otherwise 0.
                if (mainTable.getColumn().containsKey("jlTypeId")) {
                    sb.append(" , b.jlTypeId as doctypeId");
                } else if (mainTable.getColumn().containsKey("doctypeId")) {
                    sb.append(" , b.doctypeId as doctypeId");
                } else {
                    sb.append(" , 0 as doctypeId ");
                }
                if (mainTable.getColumn().containsKey("staffId")) {
                    sb.append(" , b.staffId ");
                } else {
                    sb.append(" , 0 as staffId ");
                }
                if (mainTable.getColumn().containsKey("virDeptId")) {
                    sb.append(" , b.virDeptId ");
                } else {
                    sb.append(" , 0 as virDeptId ");
                }
                if (mainTable.getColumn().containsKey("batchNo")) {
                    sb.append(" , b.batchNo ");
                } else {
                    sb.append(" , 0 as batchNo ");
                }
                sb.append(" from " + module.getMainTable() + " b ");
                sb.append(" where b.beId = " + beId);
                // DATE_FORMAT cuts the time part, so a document dated later on the asDate day
                // still counts.
                sb.append(" and DATE_FORMAT(b.tDate, '%Y-%m-%d') <=  cast('" + asDate + "' as Date)");
                sb.append(" and b.ce01Module = '" + moduleName + "'");
                // A voucher of any rule in maint for the document excludes it.
                sb.append(" and not exists(select 1 from maint a where a.ce01Module = b.ce01Module and a.sTranId = b.id)");
            }
        }

        if (!StringLib.isEmpty(sb.toString())) {
            return CawDs.getResult(sb.toString());
        }

        return null;
    }

    // Maps every module to an empty condition, which adds no extra filter, and delegates to the
    // map overload.
    public SqlTable getAllocVoucherIdLoadVoucher(long beId, String asDate, List<String> moduleList) {
        Map<String, String> moduleMap = new HashMap<String, String>();
        for (String module : moduleList) {
            moduleMap.put(module, "");
        }
        return getAllocVoucherIdLoadVoucher(beId, asDate, moduleMap);
    }


    // Lists the unposted, unreversed, unsummed vouchers of the given modules, dated after the
    // accounting lock date and on or before asDate, each joined to its document. maint is searched
    // only for non-batch rows, and actempvoucher only for accDF rows. Returns null when no module
    // is known.
    public SqlTable getAllocVoucherIdLoadVoucher(long beId, String asDate, Map<String, String> moduleMap) {
        asDate = escapeSqlText(asDate);
        StringBuilder sb = new StringBuilder();
        Module module;
        //lock date
        Date lockDate = DateLib.getEmptyTime();
        // lockDate stays the empty time from DateLib when the business entity has no global
        // setting row.
        SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
        if (beFile != null && beFile.size() > 0) {
            lockDate = (Date) beFile.getValue(1, "lockDateAc");
        }

        // Looping over tables on the outside puts all maint branches before all actempvoucher
        // branches in the union.
        String[] tables = {"maint", "actempvoucher"};
        for (String tableName : tables) {
            for (String moduleName : moduleMap.keySet()) {
                module = CawGlobal.getModule(moduleName);
                String cond = moduleMap.get(moduleName);
                if (module != null) {
                    DdTable mainTable = CawGlobal.getDDTable(module.getMainTable());
                    if (!StringLib.isEmpty(sb.toString())) {
                        sb.append(" union all ");
                    }
                    sb.append(" select '" + moduleName + "' as module");
                    sb.append(" , a.tDate as tranDate ");
                    sb.append(" , b.id as tranId");
                    sb.append(" , a.accdfId");
                    // jlId is the voucher id only for non-batch rows; a batch-generated row
                    // reports 0.
                    sb.append(" , case when a.batchGen = 0 then a.id else 0 end as jlId");
                    if (mainTable.getColumn().containsKey("cnDeptId")) {
                        sb.append(" , b.cnDeptId ");
                    } else {
                        sb.append(" , 0 as cnDeptId ");
                    }
                    if (mainTable.getColumn().containsKey("jlTypeId")) {
                        sb.append(" , b.jlTypeId as doctypeId");
                    } else if (mainTable.getColumn().containsKey("doctypeId")) {
                        sb.append(" , b.doctypeId as doctypeId");
                    } else {
                        sb.append(" , 0 as doctypeId ");
                    }
                    if (mainTable.getColumn().containsKey("staffId")) {
                        sb.append(" , b.staffId ");
                    } else {
                        sb.append(" , 0 as staffId ");
                    }
                    if (mainTable.getColumn().containsKey("virDeptId")) {
                        sb.append(" , b.virDeptId ");
                    } else {
                        sb.append(" , 0 as virDeptId ");
                    }
                    if (mainTable.getColumn().containsKey("batchNo")) {
                        sb.append(" , b.batchNo ");
                    } else {
                        sb.append(" , 0 as batchNo ");
                    }
                    // The comma join is an inner join, and the conditions below link it through
                    // ce01Module and sTranId.
                    sb.append(" from " + tableName + " a, " + module.getMainTable() + " b ");
                    sb.append(" where a.beId = " + beId);
                    sb.append(" and DATE_FORMAT(a.tDate, '%Y-%m-%d') <=  cast('" + asDate + "' as Date)");
                    sb.append(" and DATE_FORMAT(a.tDate, '%Y-%m-%d') > cast('" + DateLib.dateToString(lockDate) + "' as Date)");
                    sb.append(" and b.ce01Module = '" + moduleName + "'");
                    sb.append(" and a.ce01Module = b.ce01Module ");
                    sb.append(" and a.sTranId = b.id");
                    // Voided documents are left out, except in module pos.
                    sb.append(" and (b.expired = 0 or b.ce01Module='pos')");
                    sb.append(" and a.reverse = 0");
                    sb.append(" and a.sumJLId = 0");
                    sb.append(" and a.postStatus = 'U'");
                    // maint rows must be non-batch, while temp rows must belong to accDF; each
                    // table gets only its own test.
                    if ("maint".equals(tableName)) {
                        sb.append(" and a.batchGen = 0");

                    } else {
                        sb.append(" and a.accDFModule = 'accDF'");
                    }

                    // A non-empty condition is appended raw after "and", so it must be a full SQL
                    // predicate written against aliases a and b.
                    if (!(cond.isEmpty())) {
                        sb.append(" and " + cond);
                    }
                }
            }
        }

        if (!StringLib.isEmpty(sb.toString())) {
            return CawDs.getResult(sb.toString());
        }

        return null;
    }

    // Takes rows with module, tranId, accdfId and newAccdfId, and generates vouchers in dependency
    // order. It finds each document's sources through rule items that use source accounts, then
    // generates documents without pending sources. It drops documents whose sources are missing
    // from the batch or that lie on a cycle, then frees documents level by level. Returns "error"
    // and "success" maps keyed module^v^tranId.
    public Map<String, Map<String, String>> allocVoucherId(long beId, SqlTable tranTable) {
        Map<String, List<Long>> tranMap = new HashMap<String, List<Long>>();
        List<String> allTranList = new ArrayList<String>();
        Map<String, long[]> accdfMap = new HashMap<String, long[]>();
        for (int rec : tranTable) {
            String tranType = tranTable.getValueStr(rec, "module");
            long tranId = tranTable.getLong(rec, "tranId");
            // Keeps the old and the new rule id for each document; if a document appears twice,
            // the later row wins.
            accdfMap.put(tranType + "^v^" + tranId, new long[] {tranTable.getLong(rec, "accdfId"), tranTable.getLong(rec, "newAccdfId")});
            List<Long> tranList = new ArrayList<Long>();
            if (tranMap.containsKey(tranType)) {
                tranList = tranMap.get(tranType);
            }
            tranList.add(Long.valueOf(tranId));
            tranMap.put(tranType, tranList);
            // Every input key is recorded here so that checkSourceNotExists can tell whether a
            // source is part of the batch.
            allTranList.add(tranType + "^v^" + tranId);
        }

        //get ref source
        Map<String, List<String>> refMap = new HashMap<String, List<String>>();
        // Joins each module's ids with commas, so [5, 9] becomes "5,9" for the IN lists below.
        for (String tranType : tranMap.keySet()) {
            String tranIds = "";
            List<Long> tranList = tranMap.get(tranType);
            for (Long tranId : tranList) {
                if (!StringLib.isEmpty(tranIds)) {
                    tranIds += ",";
                }
                tranIds += tranId;
            }

            Module curModule = CawGlobal.getModule(tranType);

            // The module's voucher config is read from the XML cache; only items that take
            // accounts from a source add references.
            JlConf conf = (JlConf) ErpXmlCache.getInstance().getCacheObject("ac_jlConf", tranType);
            for (JlConfItem item : conf.getItemMap().values()) {
                if (item.isUseSourceAcc()) {
                    //master table or detail table
                    boolean isMainTable = false;
                    // When the item's source table is the module's main table, rows match the
                    // document by id; otherwise they are detail rows and match it by hId.
                    if (curModule != null) {
                        isMainTable = item.getSourceTable().equals(curModule.getMainTable());
                    }

                    StringBuilder sb = new StringBuilder();
                    sb.append(" select a." + item.getAiRefModuleField() + " as sourceType");
                    sb.append(" , a." + item.getAiRefIdField() + " as sourceId");
                    sb.append(" , a." + (isMainTable ? "id" : "hId") + " as tranId");
                    sb.append(" from " + item.getSourceTable() + " as a");
                    sb.append(" where a." + (isMainTable ? "id" : "hId") + " in (" + tranIds + ")");
                    // References whose source already has a row in accdfsource are dropped, so
                    // they do not hold the document back.
                    sb.append(" and not exists (select 1 from accdfsource t");
                    sb.append(" where t.tranType = a." + item.getAiRefModuleField());
                    sb.append("  and t.tranId = a." + item.getAiRefIdField() + ")");
                    SqlTable myTable = CawDs.getResult(sb.toString());
                    if (myTable != null && myTable.size() > 0) {
                        for (int rec : myTable) {
                            String sourceType = myTable.getValueStr(rec, "sourceType");
                            long sourceId = myTable.getLong(rec, "sourceId");
                            long tranId = myTable.getLong(rec, "tranId");
                            // A reference counts only when the source type is non-empty, the
                            // source id is not 0, and FinanceUtil accepts that module as an
                            // accounting module for beId. Each source is listed once per document;
                            // for example, "m1^v^12" may map to ["m2^v^40"].
                            if (!StringLib.isEmpty(sourceType)
                                    && sourceId != 0
                                    && FinanceUtil.checkAccountingModule(beId, sourceType)) {
                                String key = tranType + "^v^" + tranId;
                                String refKey = sourceType + "^v^" + sourceId;
                                List<String> refList = new ArrayList<String>();
                                if (refMap.containsKey(key)) {
                                    refList = refMap.get(key);
                                }

                                if (!refList.contains(refKey)) {
                                    refList.add(refKey);
                                }

                                refMap.put(key, refList);
                            }
                        }
                    }
                }
            }
        }

        // Both maps are returned even when empty. When no EAO is found, nothing is generated and
        // both maps stay empty apart from the JSON merge below.
        Map<String, String> errorMap = new HashMap<String, String>();
        Map<String, String> successMap = new HashMap<String, String>();
        SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
        if (curdEao != null) {
            //gen voucher for transactions without source
            for (int rec : tranTable) {
                // First pass: documents with no pending reference are generated straight away;
                // documents listed in refMap wait for the level loop.
                String tranType = tranTable.getValueStr(rec, "module");
                long tranId = tranTable.getLong(rec, "tranId");
                long accdfId = tranTable.getLong(rec, "accdfId");
                long newAccdfId = tranTable.getLong(rec, "newAccdfId");
                if (refMap.containsKey(tranType + "^v^" + tranId)) {
                    continue;
                }

                genVoucher(beId, tranType, tranId, curdEao, errorMap, successMap, accdfId, newAccdfId);
            }

            //remove error tran type
            checkSourceNotExists(errorMap, refMap, allTranList);

            //check refMap if exists cycle
            checkCycle(errorMap, refMap);

            //gen voucher by each level
            boolean status = true;
            int size;
            // Each pass generates the documents whose references have all succeeded, and the loop
            // stops when refMap is empty or a pass removes nothing. For example, A needs B and B
            // needs C: C is generated first, B in pass one, A in pass two. Entries still left when
            // the loop stops get no entry in either map.
            while (refMap.size() > 0 && status) {
                size = refMap.size();
                genVoucherByLevel(beId, curdEao, errorMap, successMap, refMap, accdfMap);
                // status turns false when a pass leaves refMap the same size, which ends the loop.
                status = size > refMap.size();
            }
        }

        // Adds the jlId and accdfId now stored for each generated document to its success entry.
        resetSuccessMap(successMap);

        Map<String, Map<String, String>> retMap = new HashMap<String, Map<String, String>>();
        retMap.put("error", errorMap);
        retMap.put("success", successMap);

        return retMap;
    }

    // Queries maint and accDF actempvoucher rows for every successful key in one union, then
    // writes jlId and accdfId into that key's JSON. If both tables return a row for a key,
    // whichever row is read last sets the values. Returns without querying when the map is empty.
    private void resetSuccessMap(Map<String, String> successMap) {
        //update jlId and accdfId
        StringBuilder sb = new StringBuilder();
        for (String key : successMap.keySet()) {
            // The key is split at its first "^v^": the module part is escaped for quoting, and the
            // id part becomes a long.
            String tranType = escapeSqlText(key.substring(0, key.indexOf("^v^")));
            long tranId = ConvertLib.toLong(key.substring(key.indexOf("^v^") + 3));
            if (!StringLib.isEmpty(sb.toString())) {
                sb.append(" union all ");
            }
            sb.append(" select a.ce01Module as tranType, a.sTranId as tranId");
            sb.append(" , a.accdfId , case when a.batchGen = 0 then a.id else 0 end as jlId");
            sb.append(" from maint a");
            // Only the unreversed voucher counts, so a reversed earlier voucher cannot set the
            // ids.
            sb.append(" where a.ce01Module = '" + tranType + "'");
            sb.append(" and a.sTranId =" + tranId);
            sb.append(" and a.reverse = 0");

            sb.append(" union all ");
            sb.append(" select a.ce01Module as tranType, a.sTranId as tranId");
            sb.append(" , a.accdfId , 0 as jlId");
            sb.append(" from actempvoucher a");
            sb.append(" where a.ce01Module = '" + tranType + "'");
            sb.append(" and a.sTranId =" + tranId);
            sb.append(" and a.reverse = 0");
            sb.append(" and a.accDFModule = 'accDF'");
        }

        if (!StringLib.isEmpty(sb.toString())) {
            SqlTable myTable = CawDs.getResult(sb.toString());
            String key;
            // Rows whose key is not in the success map are ignored. Missing or invalid stored JSON
            // starts from an empty object.
            if (myTable != null && myTable.size() > 0) {
                for (int rec : myTable) {
                    key = myTable.getValueStr(rec, "tranType") + "^v^" + myTable.getLong(rec, "tranId");
                    if (successMap.containsKey(key)) {
                        String jsonStr = successMap.get(key);
                        JSONObject json = JSON.parseObject(jsonStr);
                        if (json == null) {
                            json = new JSONObject();
                        }

                        json.put("jlId", myTable.getLong(rec, "jlId"));
                        json.put("accdfId", myTable.getLong(rec, "accdfId"));
                        successMap.put(key, json.toString());
                    }
                }
            }
        }
    }

    // Any document that references a key not in the input gets allocateVoucherIdError and is taken
    // out of refMap, so the level loop never waits on it. One missing source is enough to do this.
    private void checkSourceNotExists(Map<String, String> errorMap, Map<String, List<String>> refMap, List<String> tranList) {
        List<String> removeList = new ArrayList<String>();
        for (String refKey : refMap.keySet()) {
            List<String> refList = refMap.get(refKey);
            for (String sourceKey : refList) {
                if (!tranList.contains(sourceKey)) {
                    removeList.add(refKey);
                    errorMap.put(refKey, CawGlobal.getMess("ce01_ac.allocateVoucherIdError"));
                    break;
                }
            }
        }
        // Removal happens after the scan, because removing from the map while iterating its keySet
        // would throw ConcurrentModificationException.
        if (removeList.size() > 0) {
            for (String key : removeList) {
                refMap.remove(key);
            }
        }
    }

    // Each document whose references lead back to itself is marked voucherDeadLoop and removed.
    // Every member of a cycle is caught; for example, with A needing B and B needing A, both are
    // removed. A document that only depends on a cycle stays, and fails later when
    // genVoucherByLevel finds its source in errorMap.
    private void checkCycle(Map<String, String> errorMap, Map<String, List<String>> refMap) {
        List<String> removeList = new ArrayList<String>();
        for (String key : refMap.keySet()) {
            if (checkCycle(key, refMap.get(key), refMap)) {
                removeList.add(key);
                errorMap.put(key, CawGlobal.getMess("ce01_ac.voucherDeadLoop"));
            }
        }

        if (removeList.size() > 0) {
            for (String key : removeList) {
                refMap.remove(key);
            }
        }
    }

    // Starts the depth-first search with an empty visited list.
    public boolean checkCycle(String srcKey, List<String> refList, Map<String, List<String>> refMap) {
        return checkCycle(srcKey, refList, refMap, new ArrayList<String>());
    }

    // Searches depth first for srcKey among everything reachable from refList and returns true as
    // soon as it is reached. The visited list stops the walk from entering other loops forever. A
    // key with no entry in refMap passes null and yields false.
    private boolean checkCycle(String srcKey, List<String> refList, Map<String, List<String>> refMap, List<String> visited) {
        if (refList != null) {
            for (String key : refList) {
                if (srcKey.equals(key)) {
                    return true;
                } else if (!visited.contains(key)) {
                    // A node is marked before it is descended into, so each node is expanded at
                    // most once per search.
                    visited.add(key);
                    if (checkCycle(srcKey, refMap.get(key), refMap, visited)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    // One level of the allocation loop. A pending document fails as soon as one reference is in
    // errorMap. Otherwise references already in successMap are dropped, and a document left with
    // none is generated and removed. Because successMap grows during the pass, a document freed
    // earlier in the same pass may be generated now or in the next pass, depending on map order.
    private void genVoucherByLevel(long beId, SqlEntityEAOLocal curdEao, Map<String, String> errorMap, Map<String, String> successMap, Map<String, List<String>> refMap, Map<String, long[]> accdfMap) {
        List<String> removeList = new ArrayList<String>();
        for (String key : refMap.keySet()) {
            List<String> refList = refMap.get(key);
            boolean needRemove = false;
            List<String> removeRefList = new ArrayList<String>();
            for (String refKey : refList) {
                // A failed source makes the dependent document fail too, with the same allocation
                // error text.
                if (errorMap.containsKey(refKey)) {
                    needRemove = true;
                    errorMap.put(key, CawGlobal.getMess("ce01_ac.allocateVoucherIdError"));
                    break;
                } else if (successMap.containsKey(refKey)) {
                    removeRefList.add(refKey);
                }
            }

            if (needRemove) {
                removeList.add(key);
            } else {
                if (removeRefList.size() > 0) {
                    refList.removeAll(removeRefList);
                }

                // When every reference is satisfied, the document's old and new rule ids come from
                // accdfMap, which allocVoucherId filled from the input rows.
                if (refList.size() == 0) {
                    String tranType = key.substring(0, key.indexOf("^v^"));
                    long tranId = ConvertLib.toLong(key.substring(key.indexOf("^v^") + 3));
                    long[] accdf = accdfMap.get(key);
                    genVoucher(beId, tranType, tranId, curdEao, errorMap, successMap, accdf[0], accdf[1]);
                    removeList.add(key);
                } else {
                    refMap.put(key, refList);
                }
            }
        }

        if (removeList.size() > 0) {
            for (String key : removeList) {
                refMap.remove(key);
            }
        }

    }

    // Generates with both rule ids set to 0 for the old-voucher cleanup.
    private void genVoucher(long beId, String tranType, long tranId, SqlEntityEAOLocal curdEao, Map<String, String> errorMap, Map<String, String> successMap) {
        genVoucher(beId, tranType, tranId, curdEao, errorMap, successMap, 0, 0);
    }

    // Loads the document and generates its voucher under the accDF module with the new rule id. If
    // the document cannot be loaded, nothing is recorded in either map. A voided document outside
    // pos is recorded as an error; otherwise the result goes to errorMap or successMap. On
    // success, vouchers left over from a rule with a different model are removed.
    private void genVoucher(long beId, String tranType, long tranId, SqlEntityEAOLocal curdEao, Map<String, String> errorMap, Map<String, String> successMap, long accdfId, long newAccdfId) {
        String key = tranType + "^v^" + tranId;

        SeReadParam readParam = new SeReadParam(tranType);
        readParam.setEntityId(tranId);
        SqlEntity entity = curdEao.loadEntity(readParam);
        if (entity != null) {
            SqlTable mainData = entity.getMainData();
            // Expired documents outside module pos fail with voidExists and are not generated.
            if (!"pos".equals(tranType) && mainData.getBoolean(1, "expired")) {
                errorMap.put(key, CawGlobal.getMess("ce01_ac.voidExists"));
                return;
            }

            CheckMsg msg = VoucherLib.generateVoucher(beId, tranType, entity, null, false, "accDF", newAccdfId, true);
            // Unlike reGenVoucher, a returned message that passes still counts as success here.
            if (msg != null && !msg.isPass()) {
                errorMap.put(key, msg.getInfo_desc());
            } else {
                //remove old voucher data when the rule model changed
                removeVoucherData(accdfId, newAccdfId, tranType, tranId);
                // The success value is a JSON string holding chkTable when the generator's JSON
                // has one, otherwise "{}"; resetSuccessMap adds the ids later.
                JSONObject successJson = new JSONObject();
                if (msg != null) {
                    String jsonStr = msg.getJsonStr();
                    JSONObject json = JSON.parseObject(jsonStr);
                    if (json != null && json.containsKey("chkTable")) {
                        successJson.put("chkTable", json.getString("chkTable"));
                    }
                }
                successMap.put(key, successJson.toString());
            }
        }
    }

    // Acts only when both the old and the new rule are found and their genModel flags differ. It
    // then deletes this document's accDF rows from the tables that the old model's genModel value
    // selects. For example, old genModel true and new false removes the old detail, account and
    // main rows.
    private void removeVoucherData(long accdfId, long newAccdfId, String tranType, long tranId) {
        boolean modelChanged = false;  //oldRule.model != newRule.model
        boolean genModel = false;
        SqlTable oldRuleTable = VoucherLib.getVoucherRuleMainTable(accdfId);
        SqlTable newRuleTable = VoucherLib.getVoucherRuleMainTable(newAccdfId);

        if (oldRuleTable != null && oldRuleTable.size() > 0 && newRuleTable != null && newRuleTable.size() > 0) {
            genModel = oldRuleTable.getBoolean(1, "genModel");
            modelChanged = genModel != newRuleTable.getBoolean(1, "genModel");
        }

        if (!modelChanged) {
            return;
        }

        String accDFModule = "accDF";
        // Table names are chosen by VoucherLib from the old rule's genModel value.
        String mainName = VoucherLib.getMainTableName(genModel, accDFModule);
        String accName = VoucherLib.getAccTable(genModel, accDFModule);
        String detailName = VoucherLib.getDetailAccTable(genModel, accDFModule);

        //get old v
        StringBuilder sb = new StringBuilder();
        // Builds up to three SELECT statements in one script. Only the non-genModel tables are
        // also filtered by accDFModule.
        sb.append("select id from " + mainName + " where ce01Module = '" + tranType + "' and sTranId = " + tranId);
        if (!genModel) {
            sb.append(" and accDFModule ='" + accDFModule + "'");
        }
        sb.append(";");

        sb.append("select id from " + accName + " where ce01Module = '" + tranType + "' and sTranId = " + tranId);
        if (!genModel) {
            sb.append(" and accDFModule ='" + accDFModule + "'");
        }
        sb.append(";");

        if (genModel) {
            sb.append("select id from " + detailName + " where ce01Module = '" + tranType + "' and sTranId = " + tranId);
            sb.append(";");
        }

        // The result list follows statement order: index 0 is the main table, 1 the account table,
        // and 2 the detail table when genModel added it.
        List<SqlTable> results = CawDs.getResults(sb.toString());

        // Index 2 is read only when genModel added the third query.
        if (results != null && results.size() >= 2) {
            String Sql = "";
            if (genModel) {
                Sql += removeOldData(results.get(2), detailName);
            }

            // Deletes are put together as detail, then account, then main rows, and run as one
            // script.
            Sql += removeOldData(results.get(1), accName);

            Sql += removeOldData(results.get(0), mainName);

            if (!StringLib.isEmpty(Sql)) {
                // A failed delete is only logged. The new voucher was already generated, and the
                // caller still records success.
                try {
                    CawDs.runUpdate(Sql);
                } catch (Exception e) {
                    CawLog.error(e.getMessage());
                }
            }
        }
    }

    // Joins the ids with commas into a single delete; for example, ids 4 and 7 give "delete from X
    // where id in (4,7);". An empty table yields an empty string, so the caller adds nothing.
    private static String removeOldData(SqlTable chkTable, String tableName) {
        String ids = "";
        for (int rec : chkTable) {
            long id = chkTable.getLong(rec, "id");
            if (!StringLib.isEmpty(ids)) {
                ids += ",";
            }
            ids += id;
        }

        String sql = "";
        if (!StringLib.isEmpty(ids)) {
            sql = "delete from " + tableName + " where id in (" + ids + ");";
        }
        return sql;
    }

    // Asks every GenerateVoucher implementation to approve each row. The first refusal goes to
    // errorMap, and the row is dropped. Rows whose maint voucher is summed, posted, or used as a
    // source are also dropped, but silently. For each remaining document, its voucher rows and
    // source links are deleted in one script, and then each implementation's after-hook runs.
    // Returns "error" and "success" maps.
    public Map<String, Map<String, String>> revertVoucherId(long beId, SqlTable tranList) {
        //check can be reverted
        StringBuilder sb = new StringBuilder();
        Map<String, String> errorMap = new HashMap<String, String>();
        // The implementations are looked up by the interface's class name through MacUtil.
        List<GenerateVoucher> interfaces = MacUtil.getAllImplClassInstance("com.zaldator.erp.ac.share.interfaces.GenerateVoucher", GenerateVoucher.class);
        List<Integer> removeList = new ArrayList<Integer>();
        Map<String, Integer> tranMap = new HashMap<String, Integer>();
        for (int rec : tranList) {
            String tranType = tranList.getValueStr(rec, "module");
            long tranId = tranList.getLong(rec, "tranId");
            long jlId = tranList.getLong(rec, "jlId");
            boolean canRevert = true;

            for (GenerateVoucher instance : interfaces) {
                // The first implementation that refuses stops the checks for this row; its message
                // is stored under the row's key.
                CheckMsg msg = instance.beforeRevertVoucherId(beId, tranType, tranId, jlId, tranList);
                if (msg != null && !msg.isPass()) {
                    errorMap.put(tranType + "^v^" + tranId, msg.getInfo_desc());
                    canRevert = false;
                    break;
                }
            }

            if (!canRevert) {
                // Row numbers of tranList to drop; they are collected first so that numbering
                // stays stable until the single delete below.
                removeList.add(rec);
            } else {
                tranMap.put(tranType + "^v^" + tranId, rec);

                if (!StringLib.isEmpty(sb.toString())) {
                    sb.append(" union all ");
                }
                sb.append(" select a.ce01Module as tranType, a.sTranId as tranId, a.sumJLId, a.postStatus");
                // used is 1 when accdfrefsource lists this document as another document's source.
                sb.append(" , case when exists (select 1 from accdfrefsource r where r.sourceType = a.ce01Module and r.sourceId = a.sTranId)");
                sb.append("  \tthen 1 else 0 end as used");
                sb.append(" from maint a");
                sb.append(" where a.ce01Module ='" + escapeSqlText(tranType) + "'");
                sb.append(" and a.sTranId = " + tranId);
                sb.append(" and a.beId =" + beId);
            }
        }

        if (!StringLib.isEmpty(sb.toString())) {
            SqlTable myTable = CawDs.getResult(sb.toString());
            String key;
            if (myTable != null && myTable.size() > 0) {
                for (int rec : myTable) {
                    // Any maint row of the document that is summed, posted (P) or used blocks the
                    // whole document. Documents with no maint row pass this check. Blocked
                    // documents get no error entry.
                    if (myTable.getLong(rec, "sumJLId") != 0
                            || myTable.getValueStr(rec, "postStatus").equals("P")
                            || ConvertLib.toBoolean(myTable.getValue(rec, "used"))) {

                        key = myTable.getValueStr(rec, "tranType") + "^v^" + myTable.getLong(rec, "tranId");
                        // The guard keeps a row number from being listed twice when a document has
                        // several blocking voucher rows.
                        if (tranMap.containsKey(key) && !removeList.contains(tranMap.get(key))) {
                            removeList.add(tranMap.get(key));
                        }
                    }
                }

            }
        }

        // The rows are deleted from the caller's table itself, so the caller sees only the rows
        // that went on to be reverted.
        if (removeList.size() > 0) {
            tranList.deleteRows(removeList);
        }

        //remove all
        Map<String, String> successMap = new HashMap<String, String>();
        for (int rec : tranList) {
            String tranType = tranList.getValueStr(rec, "module");
            long tranId = tranList.getLong(rec, "tranId");
            long jlId = tranList.getLong(rec, "jlId");
            String tranTypeSql = escapeSqlText(tranType);
            // Each document gets its own script: detailt rows, then t rows, then the accdfsource
            // and accdfrefsource links, and finally the maint header.
            sb = new StringBuilder();
            sb.append("delete from detailt where ce01Module = '" + tranTypeSql + "' and sTranId = " + tranId + ";");
            sb.append("delete from t where ce01Module = '" + tranTypeSql + "' and sTranId = " + tranId + ";");
            sb.append("delete from accdfsource where tranType = '" + tranTypeSql + "' and tranId = " + tranId + ";");
            sb.append("delete from accdfrefsource where tranType = '" + tranTypeSql + "' and tranId = " + tranId + ";");
            sb.append("delete from maint where ce01Module = '" + tranTypeSql + "' and sTranId = " + tranId + ";");
            // A failed script is logged and recorded as sqlFailed for that document only; its
            // after-hooks are skipped, and the other documents still run.
            try {
                CawDs.runUpdate(sb.toString());
            } catch (Exception e) {
                errorMap.put(tranType + "^v^" + tranId, CawGlobal.getMess("msg.sqlFailed"));
                CawLog.error(e.getMessage());
                continue;
            }

            // After-hooks run only for documents whose delete script succeeded.
            for (GenerateVoucher instance : interfaces) {
                instance.afterRevertVoucherId(beId, tranType, tranId, jlId);
            }
            successMap.put(tranType + "^v^" + tranId, "");
        }

        Map<String, Map<String, String>> retMap = new HashMap<String, Map<String, String>>();
        retMap.put("error", errorMap);
        retMap.put("success", successMap);
        return retMap;
    }

    // Reads the module list from JSON and passes null conditions, whereas the four-argument Java
    // overload passes an empty list.
    public Response wsGetBatchGenJLLoadTran(long beId, String tranOption, String moduleListStr, String asDate) {
        List<String> moduleList = MacJSONUtil.jsonToList(moduleListStr, String.class);
        SqlTable retTable = getBatchGenJLLoadTran(beId, tranOption, asDate, moduleList, null);
        Response.ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(retTable);
        return builder.build();
    }

    // Delegates with an empty condition list.
    public SqlTable getBatchGenJLLoadTran(long beId, String tranOption, String asDate, List<String> moduleList) {
        return getBatchGenJLLoadTran(beId, tranOption, asDate, moduleList, ListLib.newList());
    }


    // Builds one SELECT per known module and joins them with UNION. Stock modules that have
    // enableAccDFS and no mainLotno list documents up to the stock closed date that have no summed
    // temp voucher. Other stock modules list frozen allstock rows in cost-calculating locations.
    // Finance modules list unsummed batch temp vouchers with status Y. Every branch emits the
    // fixed columns, AI1 to AIn, the option columns as CHAR(100), and then the batch-update
    // fields.
    public SqlTable getBatchGenJLLoadTran(long beId, String tranOption, String asDate, List<String> moduleList, List<FormatCond> conds) {
        asDate = escapeSqlText(asDate);
        //Load all transaction data for viewing.
        List<String> multiOption = getOptionList();

        StringBuilder sb = new StringBuilder();
        Module module;
        // Holds the names AI1 to AIn, where n is numAICode; for n = 3 that gives AI1, AI2 and AI3.
        String[] aiList = new String[ErpStaticVar.AICode.numAICode.intValue()];
        for (int i = 1; i <= ErpStaticVar.AICode.numAICode.intValue(); i++) {
            aiList[i - 1] = "AI" + i;
        }
        // Columns every branch already emits itself, so the option loop and the batch-update field
        // helper do not add them a second time.
        String[] skipField = ListLib.concat(
                new String[]{"module", "tranDate", "tranJlId", "jlId", "tranId", "cnDeptId", "staffId", "virDeptId", "doctypeId", "batchNo", "attachmentCount", "createDate", "iniDate"},
                aiList);
        for (String moduleName : moduleList) {
            module = CawGlobal.getModule(moduleName);
            if (module != null) {
                //ids of transactions matching the conditions
                StringBuffer buf = new StringBuffer("-1");
                // The search runs with the caller's conditions, and the ids it returns limit the
                // rows of this module below.
                SqlTable idTable = MacEJBLib.getMacSearchEJB().searchData(beId, moduleName, (List<String>) null, conds);
                if (idTable != null && idTable.size() > 0) {
                    for (int i = 1; i <= idTable.size(); i++) {
                        buf.append("," + idTable.getLong(i, "id"));
                    }
                }
                // The list always starts with -1, so it is never empty. The later isEmpty checks
                // therefore always pass, and a module whose search found nothing still gets a
                // filter that matches only id -1.
                String tranIds = buf.toString();

                // A module counts as stock when tranOption is "stock" or the module is os.
                boolean isStock = tranOption.equals("stock") || moduleName.equals("os");
                // The cached VoucherOption may be null; the option loops then fall back to
                // same-named columns or empty text.
                VoucherOption conf = (VoucherOption) CawCache.getObject("ac_voucherOption", moduleName);

                DdTable mainTable = CawGlobal.getDDTable(module.getMainTable());
                List<String> optionSkipField = ListLib.newList();

                if (!StringLib.isEmpty(sb.toString())) {
                    // UNION also removes duplicate rows. Every branch must give the same number of
                    // columns in the same order, which is why each missing column gets a
                    // placeholder.
                    sb.append(" union  ");
                }

                // Stock modules take one of two query shapes, depending on the module's mainLotno
                // and enableAccDFS parameters; finance modules use the branch further down.
                if (isStock) {

                    // no main lot number and enableAccDFS switched on
                    if (!module.getParam().containsKey("mainLotno") && ConvertLib.toBoolean(module.getParam().get("enableAccDFS")) == true) {

                        //stock closed date
                        Date stkClosed = DateLib.getEmptyTime();
                        // The stock closed date falls back to the empty time when there is no
                        // global setting, and caps the document dates below.
                        SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
                        if (beFile != null && beFile.size() > 0) {
                            stkClosed = (Date) beFile.getValue(1, "stkClosed");
                        }

                        // No voucher exists yet for these documents, so tranJlId, jlId and accdfId
                        // are all 0 and isStock is 1.
                        sb.append(" select distinct 0 as tranJlId, 0 as jlId, 1 as isStock, b.expired as expired, b.expiredDate, ");
                        sb.append(" '" + moduleName + "' as module, ");
                        sb.append(" b.tDate as tranDate, ");
                        sb.append(" b.id as tranId, 0 as accdfId, ");
                        sb.append(" b.tDate as sDate");
                        if (mainTable.getColumn().containsKey("createDate")) {
                            sb.append(" , b.createDate ");
                        } else {
                            sb.append(" , b.tDate as createDate");
                        }
                        if (mainTable.getColumn().containsKey("iniDate")) {
                            sb.append(" , b.iniDate ");
                        } else {
                            // A table without iniDate gets the fixed date 1900-01-01, so the
                            // column keeps a date type across the union.
                            sb.append(" , cast('19000101' as Date) as iniDate");
                        }
                        if (mainTable.getColumn().containsKey("cnDeptId")) {
                            sb.append(" , b.cnDeptId ");
                        } else {
                            sb.append(" , 0 as cnDeptId ");
                        }
                        if (mainTable.getColumn().containsKey("jlTypeId")) {
                            sb.append(" , b.jlTypeId as doctypeId");
                        } else if (mainTable.getColumn().containsKey("doctypeId")) {
                            sb.append(" , b.doctypeId as doctypeId");
                        } else {
                            sb.append(" , 0 as doctypeId ");
                        }
                        if (mainTable.getColumn().containsKey("staffId")) {
                            sb.append(" , b.staffId ");
                        } else {
                            sb.append(" , 0 as staffId ");
                        }
                        if (mainTable.getColumn().containsKey("virDeptId")) {
                            sb.append(" , b.virDeptId ");
                        } else {
                            sb.append(" , 0 as virDeptId ");
                        }
                        if (mainTable.getColumn().containsKey("batchNo")) {
                            sb.append(" , b.batchNo ");
                        } else {
                            sb.append(" , '' as batchNo ");
                        }
                        if (mainTable.getColumn().containsKey("attachmentCount")) {
                            sb.append(" , b.attachmentCount ");
                        } else {
                            sb.append(" , 0 as attachmentCount ");
                        }
                        for (int i = 1; i <= ErpStaticVar.AICode.numAICode.intValue(); i++) {
                            if (mainTable.getColumn().containsKey("AI" + i)) {
                                sb.append(" , b.AI" + i + " as AI" + i);
                            } else {
                                sb.append(" , 0 as AI" + i);
                            }
                        }
                        // For each option not in skipField, the module's VoucherOption may map it
                        // to another column. AIId becomes AIType joined with AIId, and other
                        // options fall back to the same-named column or empty text. Everything is
                        // cast to CHAR(100) so all union branches have matching types.
                        for (String option : multiOption) {
                            if (MacUtil.isIn(option, skipField)) {
                                continue;
                            }
                            boolean chkTableField = true;
                            if (conf != null) {
                                VoucherOptionItem item = conf.getOptionMap().get(option);
                                // The mapping is used only when the item's option value matches
                                // and the mapped column exists in the main table.
                                if (item != null && item.getOptionValue().equals(option) && mainTable.getColumn().containsKey(item.getOptionField())) {
                                    if (item.getOptionField().equals("AIId")) {
                                        sb.append(", CAST(concat(b.AIType , b.AIId) AS CHAR(100)) as " + option);
                                    } else {
                                        sb.append(", CAST(b." + item.getOptionField() + " AS CHAR(100)) as " + option);
                                    }
                                    chkTableField = false;
                                }
                            }

                            if (chkTableField) {
                                if (mainTable.getColumn().containsKey(option)) {
                                    sb.append(", CAST(b." + option + " AS CHAR(100)) as " + option);
                                } else {
                                    sb.append(", CAST('' AS CHAR(100)) as " + option);
                                }
                            }
                            // Each option handled here is added to the skip list passed to the
                            // batch-update field helper, so it is not emitted twice.
                            optionSkipField.add(option);
                        }

                        //add batch update fields
                        VoucherLib.loadTranAddBatchUpdateFields(sb, ListLib.concat(skipField, optionSkipField.toArray(new String[0])), mainTable.getColumn(), "b");
                        sb.append(" from " + module.getMainTable() + " b ");
                        sb.append(" where b.beId = " + beId);
                        //1st layer filter
                        sb.append(" and DATE_FORMAT(b.tDate, '%Y-%m-%d') <=  cast('" + DateLib.dateToString(stkClosed) + "' as Date)");
                        sb.append(" and b.ce01Module = '" + moduleName + "'");
                        //2nd layer filter
                        sb.append(" and DATE_FORMAT(b.tDate, '%Y-%m-%d') <=  cast('" + asDate + "' as Date)");
                        //3rd layer filter
                        if (!StringLib.isEmpty(tranIds)) {
                            // find_in_set tests the id against the comma list; for example, id 15
                            // matches "-1,8,15", and id 9 does not.
                            sb.append(" and find_in_set(b.id, '" + tranIds + "')");
                        }
                        //4th layer filter
                        sb.append(" and not exists (select 1 from actempvoucher s, maint where s.ce01Module = b.ce01Module and s.sTranId = b.id  and s.sumJlId = maint.id and s.sumJlId != 0)");
                    } else {
                        // Other stock modules read from allstock instead, so tranDate and tranId
                        // come from the stock rows rather than the document header.
                        sb.append(" select distinct 0 as tranJlId, 0 as jlId, 1 as isStock, b.expired as expired, b.expiredDate, ");
                        sb.append(" '" + moduleName + "' as module, ");
                        sb.append(" a.tDate as tranDate, ");
                        sb.append(" a.tranId, 0 as accdfId, ");
                        sb.append(" b.tDate as sDate");
                        if (mainTable.getColumn().containsKey("createDate")) {
                            sb.append(" , b.createDate ");
                        } else {
                            sb.append(" , b.tDate as createDate");
                        }
                        if (mainTable.getColumn().containsKey("iniDate")) {
                            sb.append(" , b.iniDate ");
                        } else {
                            sb.append(" , cast('19000101' as Date) as iniDate");
                        }
                        if (mainTable.getColumn().containsKey("cnDeptId")) {
                            sb.append(" , b.cnDeptId ");
                        } else {
                            sb.append(" , 0 as cnDeptId ");
                        }
                        if (mainTable.getColumn().containsKey("jlTypeId")) {
                            sb.append(" , b.jlTypeId as doctypeId");
                        } else if (mainTable.getColumn().containsKey("doctypeId")) {
                            sb.append(" , b.doctypeId as doctypeId");
                        } else {
                            sb.append(" , 0 as doctypeId ");
                        }
                        if (mainTable.getColumn().containsKey("staffId")) {
                            sb.append(" , b.staffId ");
                        } else {
                            sb.append(" , 0 as staffId ");
                        }
                        if (mainTable.getColumn().containsKey("virDeptId")) {
                            sb.append(" , b.virDeptId ");
                        } else {
                            sb.append(" , 0 as virDeptId ");
                        }
                        if (mainTable.getColumn().containsKey("batchNo")) {
                            sb.append(" , b.batchNo ");
                        } else {
                            sb.append(" , 0 as batchNo ");
                        }
                        if (mainTable.getColumn().containsKey("attachmentCount")) {
                            sb.append(" , b.attachmentCount ");
                        } else {
                            sb.append(" , 0 as attachmentCount ");
                        }
                        for (int i = 1; i <= ErpStaticVar.AICode.numAICode.intValue(); i++) {
                            if (mainTable.getColumn().containsKey("AI" + i)) {
                                sb.append(" , b.AI" + i + " as AI" + i);
                            } else {
                                sb.append(" , 0 as AI" + i);
                            }
                        }
                        for (String option : multiOption) {
                            if (MacUtil.isIn(option, skipField)) {
                                continue;
                            }
                            boolean chkTableField = true;
                            if (conf != null) {
                                VoucherOptionItem item = conf.getOptionMap().get(option);
                                if (item != null && item.getOptionValue().equals(option) && mainTable.getColumn().containsKey(item.getOptionField())) {
                                    if (item.getOptionField().equals("AIId")) {
                                        sb.append(", CAST(concat(b.AIType , b.AIId) AS CHAR(100)) as " + option);
                                    } else {
                                        sb.append(", CAST(b." + item.getOptionField() + " AS CHAR(100)) as " + option);
                                    }
                                    chkTableField = false;
                                }
                            }

                            if (chkTableField) {
                                if (mainTable.getColumn().containsKey(option)) {
                                    sb.append(", CAST(b." + option + " AS CHAR(100)) as " + option);
                                } else {
                                    sb.append(", CAST('' AS CHAR(100)) as " + option);
                                }
                            }
                            optionSkipField.add(option);
                        }
                        VoucherLib.loadTranAddBatchUpdateFields(sb, ListLib.concat(skipField, optionSkipField.toArray(new String[0])), mainTable.getColumn(), "b");
                        // The comma join ties allstock to the document, its location and the
                        // location type.
                        sb.append(" from allstock a, " + module.getMainTable() + " b, loc l, loctype t");
                        sb.append(" where a.beId = " + beId);
                        sb.append(" and a.beId = b.beId");
                        sb.append(" and a.tranId = b.id");
                        // Only frozen stock rows in location types with calcCost set are listed.
                        sb.append(" and a.frozen = 1");
                        sb.append(" and a.locId = l.id and l.locTypeId = t.id and t.calcCost = 1  ");
                        // The allstock tranType must equal the module name.
                        sb.append(" and a.tranType = '" + moduleName + "'");
                        //2nd layer filter
                        sb.append(" and DATE_FORMAT(a.tDate, '%Y-%m-%d') <=  cast('" + asDate + "' as Date)");
                        //3rd layer filter
                        if (!StringLib.isEmpty(tranIds)) {
                            // Here the id filter is applied to allstock's tranId.
                            sb.append(" and find_in_set(a.tranId, '" + tranIds + "')");
                        }
                        //4th layer filter
                        sb.append(" and not exists (select 1 from actempvoucher s where s.ce01Module = a.tranType and s.sTranId = a.tranId  and s.accDFModule = 'accDFS' and s.sumJlId != 0)");
                    }
                } else {
                    // Finance rows come from actempvoucher: tranJlId is the temp voucher id, and
                    // jlId is its sumJLId, which the filter below keeps at 0.
                    sb.append(" select a.id as tranJlId, a.sumJLId as jlId, 0 as isStock, b.expired as expired, b.expiredDate, ");
                    sb.append(" '" + moduleName + "' as module, ");
                    sb.append(" a.tDate as tranDate, ");
                    sb.append(" a.sTranId as tranId, a.accdfId, ");
                    sb.append(" b.tDate as sDate");
                    if (mainTable.getColumn().containsKey("createDate")) {
                        sb.append(" , a.createDate ");
                    } else {
                        sb.append(" , a.tDate as createDate");
                    }
                    if (mainTable.getColumn().containsKey("iniDate")) {
                        sb.append(" , b.iniDate ");
                    } else {
                        sb.append(" , cast('19000101' as Date) as iniDate");
                    }
                    if (mainTable.getColumn().containsKey("cnDeptId")) {
                        sb.append(" , b.cnDeptId ");
                    } else {
                        sb.append(" , 0 as cnDeptId ");
                    }
                    if (mainTable.getColumn().containsKey("jlTypeId")) {
                        sb.append(" , b.jlTypeId as doctypeId");
                    } else if (mainTable.getColumn().containsKey("doctypeId")) {
                        sb.append(" , b.doctypeId as doctypeId");
                    } else {
                        sb.append(" , 0 as doctypeId ");
                    }
                    if (mainTable.getColumn().containsKey("staffId")) {
                        sb.append(" , b.staffId ");
                    } else {
                        sb.append(" , 0 as staffId ");
                    }
                    if (mainTable.getColumn().containsKey("virDeptId")) {
                        sb.append(" , b.virDeptId ");
                    } else {
                        sb.append(" , 0 as virDeptId ");
                    }
                    if (mainTable.getColumn().containsKey("batchNo")) {
                        sb.append(" , b.batchNo ");
                    } else {
                        sb.append(" , 0 as batchNo ");
                    }
                    if (mainTable.getColumn().containsKey("attachmentCount")) {
                        sb.append(" , b.attachmentCount ");
                    } else {
                        sb.append(" , 0 as attachmentCount ");
                    }
                    for (int i = 1; i <= ErpStaticVar.AICode.numAICode.intValue(); i++) {
                        if (mainTable.getColumn().containsKey("AI" + i)) {
                            sb.append(" , b.AI" + i + " as AI" + i);
                        } else {
                            sb.append(" , 0 as AI" + i);
                        }
                    }
                    for (String option : multiOption) {
                        if (MacUtil.isIn(option, skipField)) {
                            continue;
                        }

                        boolean chkTableField = true;
                        if (conf != null) {
                            VoucherOptionItem item = conf.getOptionMap().get(option);
                            if (item != null && item.getOptionValue().equals(option) && mainTable.getColumn().containsKey(item.getOptionField())) {
                                if (item.getOptionField().equals("AIId")) {
                                    sb.append(", CAST(concat(b.AIType , b.AIId) AS CHAR(100)) as " + option);
                                } else {
                                    sb.append(", CAST(b." + item.getOptionField() + " AS CHAR(100)) as " + option);
                                }
                                chkTableField = false;
                            }
                        }

                        if (chkTableField) {
                            // When no option mapping applies, the finance branch tries AIId as
                            // AIType joined with AIId, then the same-named column, then the
                            // ai-prefixed staff and department columns, and finally empty text.
                            if (option.equals("AIId") && mainTable.getColumn().containsKey("AIId")) {
                                sb.append(", CAST(concat(b.AIType , b.AIId) AS CHAR(100)) as " + option);
                            } else if (mainTable.getColumn().containsKey(option)) {
                                sb.append(", CAST(b." + option + " AS CHAR(100)) as " + option);
                            } else if (option.equals("staffId") && mainTable.getColumn().containsKey("aiStaffId")) {
                                sb.append(", CAST(b.aiStaffId AS CHAR(100)) as " + option);
                            } else if (option.equals("cnDeptId") && mainTable.getColumn().containsKey("aiCnDeptId")) {
                                sb.append(", CAST(b.aiCnDeptId AS CHAR(100)) as " + option);
                            } else if (option.equals("virDeptId") && mainTable.getColumn().containsKey("aiVirDeptId")) {
                                sb.append(", CAST(b.aiVirDeptId AS CHAR(100)) as " + option);
                            } else {
                                sb.append(", CAST('' AS CHAR(100)) as " + option);
                            }
                        }
                        optionSkipField.add(option);
                    }

                    //add batch update fields
                    VoucherLib.loadTranAddBatchUpdateFields(sb, ListLib.concat(skipField, optionSkipField.toArray(new String[0])), mainTable.getColumn(), "b");

                    // Only unsummed, non-stock, unreversed, batch-generated temp vouchers with
                    // status Y are listed.
                    sb.append(" from actempvoucher a, " + module.getMainTable() + " b ");
                    sb.append(" where a.beId = " + beId);
                    sb.append(" and DATE_FORMAT(a.tDate, '%Y-%m-%d') <=  cast('" + asDate + "' as Date)");
                    sb.append(" and a.sTranId = b.id");
                    sb.append(" and a.sumJLId = 0");
                    sb.append(" and a.isStock = 0");
                    sb.append(" and a.batchGen = 1");
                    sb.append(" and a.reverse = 0");
                    sb.append(" and a.status = 'Y'");
                    sb.append(" and a.ce01Module = '" + moduleName + "'");
                    if (!StringLib.isEmpty(tranIds)) {
                        sb.append(" and find_in_set(a.sTranId, '" + tranIds + "')");
                    }
                }
            }
        }

        // Runs the whole union in one call.
        SqlTable retTable = CawDs.getSqlResult(sb.toString());
        MacSqlTableLib.changeOrder(retTable, new String[]{"module", "tranDate"});
        return retTable;
    }

    // Returns null instead of a Response when no result sets come back; otherwise it returns a
    // JSON array of the tables.
    public Response wsGetBatchGenJLLoadVoucher(long beId, String tranOption, String moduleListStr, String asDate) {
        List<String> moduleList = MacJSONUtil.jsonToList(moduleListStr, String.class);
        List<SqlTable> results = getBatchGenJLLoadVoucher(beId, tranOption, asDate, moduleList, null);
        if (results == null || results.size() == 0) {
            return null;
        }
        return Response.ok(MacJSONUtil.objectToJson(results)).build();
    }

    // Delegates with an empty condition list.
    public List<SqlTable> getBatchGenJLLoadVoucher(long beId, String tranOption, String asDate, List<String> moduleList) {
        return getBatchGenJLLoadVoucher(beId, tranOption, asDate, moduleList, ListLib.newList());
    }

    // Runs two statements in one script. The first lists the maint vouchers of the given modules
    // up to asDate: for stock modules, vouchers of matching documents or vouchers that sum their
    // temp rows; for finance modules, batch vouchers with t rows, or such summing vouchers. The
    // second maps each summed maint or actempvoucher row to its summing voucher through sumJLId.
    public List<SqlTable> getBatchGenJLLoadVoucher(long beId, String tranOption, String asDate, List<String> moduleList, List<FormatCond> conds) {
        asDate = escapeSqlText(asDate);
        StringBuilder sb = new StringBuilder();
        StringBuilder subSb = new StringBuilder();
        Module module;
        for (String moduleName : moduleList) {
            module = CawGlobal.getModule(moduleName);
            if (module != null) {
                //ids of transactions matching the conditions
                StringBuffer buf = new StringBuffer("-1");
                // The matching ids form the same "-1,..." list as in getBatchGenJLLoadTran, so the
                // filters below are always applied.
                SqlTable idTable = MacEJBLib.getMacSearchEJB().searchData(beId, moduleName, (List<String>) null, conds);
                if (idTable != null && idTable.size() > 0) {
                    for (int i = 1; i <= idTable.size(); i++) {
                        buf.append("," + idTable.getLong(i, "id"));
                    }
                }
                String tranIds = buf.toString();

                // isStock is written as the literal 1 or 0 and compared with the a.isStock column
                // in both statements.
                int isStock = tranOption.equals("stock") || moduleName.equals("os") ? 1 : 0;
                if (!StringLib.isEmpty(sb.toString())) {
                    sb.append(" union  ");
                    // Both builders receive their separator together, so each stays a valid union
                    // of the same number of branches.
                    subSb.append(" union  ");
                }
                // Both tranJlId and jlId hold the voucher's own id in this first result set.
                sb.append(" select a.id as tranJlId,  ");
                sb.append(" a.id as jlId, a.code as jlNo, ");
                sb.append(" '" + moduleName + "' as module, ");
                sb.append(" a.tDate as tranDate, ");
                sb.append(" a.sTranId as tranId, ");
                sb.append(" a.doctypeId, ");
                sb.append(" a.staffId, ");
                sb.append(" a.cnDeptId, ");
                sb.append(" a.virDeptId, ");
                sb.append(" a.expired, ");
                sb.append(" a.expiredDate, ");
                sb.append(" a.accdfId, ");
                sb.append(" a.postStatus, ");
                sb.append(" a.batchNo ");
                sb.append(" from maint a ");
                sb.append(" where a.beId = " + beId);
                //1st layer filter
                sb.append(" and a.tDate <=  cast('" + asDate + "' as Date)");
                // Unlike the second statement, this one compares tDate directly without
                // DATE_FORMAT.
                sb.append(" and a.ce01Module = '" + moduleName + "'");
                sb.append(" and a.isStock = " + isStock);
                //2nd layer filter
                if (isStock != 1) {
                    // Finance modules keep batch vouchers that have rows in t for a matching
                    // document, or vouchers that sum temp rows of matching documents.
                    sb.append(" and ((a.batchGen = 1 and exists(select 1 from t where a.id = t.hId) and find_in_set(a.sTranId, '" + tranIds + "'))");
                    sb.append(" \tor (a.id in (select distinct t.sumJLId from actempvoucher t where t.beId =" + beId + " and t.sumJLId != 0 and find_in_set(t.sTranId, '" + tranIds + "'))))");
                } else {
                    sb.append(" and (find_in_set(a.sTranId, '" + tranIds + "')");
                    sb.append(" \tor (a.id in (select distinct t.sumJLId from actempvoucher t where t.beId =" + beId + " and t.sumJLId != 0 and find_in_set(t.sTranId, '" + tranIds + "'))))");

                }

                // Each row of this second set links a summed voucher row (tranJlId) to its summing
                // voucher (jlId) for one document.
                subSb.append(" select a.id as tranJlId, a.sumJLId as jlId,");
                subSb.append(" a.tDate as tranDate, ");
                subSb.append(" a.sTranId as tranId ");
                subSb.append(" from maint a ");
                subSb.append(" where a.beId = " + beId);
                subSb.append(" and a.isStock = " + isStock);
                subSb.append(" and a.sumJLId != 0");
                //2nd layer filter
                subSb.append(" and DATE_FORMAT(a.tDate, '%Y-%m-%d') <=  cast('" + asDate + "' as Date)");
                subSb.append(" and a.ce01Module ='" + moduleName + "'");
                subSb.append(" and find_in_set(a.sTranId, '" + tranIds + "')");
                subSb.append(" union all ");
                subSb.append(" select a.id as tranJlId, a.sumJLId as jlId,");
                subSb.append(" a.tDate as tranDate, ");
                subSb.append(" a.sTranId as tranId ");
                subSb.append(" from actempvoucher a ");
                subSb.append(" where a.beId = " + beId);
                subSb.append(" and a.isStock = " + isStock);
                subSb.append(" and a.sumJLId != 0");
                //2nd layer filter
                subSb.append(" and DATE_FORMAT(a.tDate, '%Y-%m-%d') <=  cast('" + asDate + "' as Date)");
                subSb.append(" and a.ce01Module ='" + moduleName + "'");
                subSb.append(" and find_in_set(a.sTranId, '" + tranIds + "')");
            }
        }

        // The two statements are joined with ";", so the list holds the voucher table first and
        // the link table second.
        return CawDs.getSqlResults(sb.toString() + ";" + subSb.toString());
    }


    // Rejects with 400 when tranList is missing or lacks module, tranId or tranDate. An empty
    // message from batchGenJLVoucher gives 200; any other message is returned with 400.
    public Response wsBatchGenJLVoucher(long beId, JSONObject entityParam) {
        if (!entityParam.containsKey("tranList")) {
            return Response.status(400).build();
        }

        SqlTable tranList = MacJSONUtil.jsonToObject(entityParam.getString("tranList"), SqlTable.class);
        if (tranList == null
                || !tranList.isFieldExist("module")
                || !tranList.isFieldExist("tranId")
                || !tranList.isFieldExist("tranDate")) {
            return Response.status(400).build();
        }

        String tranOption = ConvertLib.toString(entityParam.get("tranOption"));
        boolean reGenJL = ConvertLib.toBoolean(entityParam.get("reGenJL"));
        boolean useFirstTranData = ConvertLib.toBoolean(entityParam.get("useFirstTranData"));
        boolean enableVoucherMerge = ConvertLib.toBoolean(entityParam.get("enableVoucherMerge"));
        // sumDate follows enableVoucherMerge unless the request sets it on its own.
        boolean sumDate = enableVoucherMerge;
        if (entityParam.containsKey("sumDate")) {
            sumDate = ConvertLib.toBoolean(entityParam.get("sumDate"));
        }
        String message = batchGenJLVoucher(beId, reGenJL, useFirstTranData, enableVoucherMerge, tranOption, tranList, sumDate);
        if (StringLib.isEmpty(message)) {
            return Response.ok().build();
        }

        return Response.status(400).entity(message).build();
    }

    // Uses enableVoucherMerge as the sumDate setting.
    public JSONObject batchGenVoucher(long beId,
                                      boolean reGenJL,
                                      boolean useFirstTranData,
                                      boolean enableVoucherMerge,
                                      int autoGenSource,
                                      String tranOption,
                                      SqlTable tranList) {
        boolean sumDate = enableVoucherMerge;
        return batchGenVoucher(beId, reGenJL, useFirstTranData, enableVoucherMerge, autoGenSource, tranOption, tranList, sumDate);
    }

    // Tags each row with its accDFModule, stops if a stock row is dated after stock closing, and
    // writes the UI edits of the other rows to the document and its temp vouchers. It then splits
    // rows into one group per expired row, one stock group and one finance group. Per group it may
    // regenerate, resolve rule ids through a stored procedure, and generate per rule. The returned
    // JSON has "message", which stays empty on success, and "tranIds".
    public JSONObject batchGenVoucher(long beId,
                                      boolean reGenJL,
                                      boolean useFirstTranData,
                                      boolean enableVoucherMerge,
                                      int autoGenSource,
                                      String tranOption,
                                      SqlTable tranList,
                                      boolean sumDate) {
        JSONObject obj = new JSONObject();
        obj.put("message", "");
        // In ext mode rows are tagged accDFE and are never held back by the stock closing check.
        boolean isExt = tranOption.equals("ext");
        //stock closed date
        Date stkClosed = DateLib.getEmptyTime();
        SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
        if (beFile != null && beFile.size() > 0) {
            stkClosed = (Date) beFile.getValue(1, "stkClosed");
        }
        // Adds the accDFModule column so the loop below can tag every row.
        tranList.addField(new SqlTableField("accDFModule", String.class));
        List<Integer> updateList = new ArrayList<Integer>();
        for (int rec = 1; rec <= tranList.size(); rec++) {
            boolean isStock = tranOption.equals("stock") || tranList.getValueStr(rec, "module").equals("os");
            // Stock rows outside ext mode are checked against the stock closed date and are not
            // written back; every other row is written back.
            if (isStock && !isExt) {
                Date tranDate = (Date) tranList.getValue(rec, "tranDate");
                // tranDate must be a Date. One stock row dated after the closing date stops the
                // whole call before any update; for example, closing on 31 March and a row dated 2
                // April returns reloadTransaction.
                if (tranDate.after(stkClosed)) {
                    obj.put("message", CawGlobal.getMess("ce01_ac.reloadTransaction"));
                    return obj;
                }
            } else {
                // These row numbers are the rows whose UI edits updateDataToTransaction writes
                // back.
                updateList.add(rec);
            }

            //add accDFModule
            String accDFModule = "accDF";
            // Tagging order: ext mode gives accDFE, stock gives accDFS, and everything else gives
            // accDF.
            if (isExt) {
                accDFModule = "accDFE";
            } else if (isStock) {
                accDFModule = "accDFS";
            }
            tranList.setValue(rec, "accDFModule", accDFModule);
        }

        //update data to transaction
        if (updateList.size() > 0) {
            // Any failure while writing the edits returns saveFail, and nothing is generated.
            try {
                updateDataToTransaction(beId, tranList, updateList);
            } catch (Exception e) {
                obj.put("message", CawGlobal.getMess("saveFail"));
                return obj;
            }
        }

        // Collects the ids of each module as a comma list, used to read expired flags and for the
        // before-generation hook.
        Map<String, String> searchIds = new HashMap<String, String>();
        //get expired
        Map<String, Integer> voucherIdIndex = new HashMap<String, Integer>();
        // Each entry is one table that is generated as a unit.
        List<SqlTable> voucherGroup = new ArrayList<SqlTable>();
        if (tranList != null && tranList.size() > 0) {
            // the voucher fields that the generation reads from every row, where the screen's rows leave them out
            // (addField keeps a field that is there)
            tranList.addField(new SqlTableField("batchNo", String.class));
            // slmId and bankSlipNo are added in the same way as batchNo, with their declared
            // types.
            tranList.addField(new SqlTableField("slmId", Long.class));
            tranList.addField(new SqlTableField("bankSlipNo", String.class));
            tranList.addField(new SqlTableField("expired", Boolean.class));
            // every group is read for its first row's expired and isStock flags
            tranList.addField(new SqlTableField("isStock", Boolean.class));
            // the batch screens of other parts (fixed assets, prepaid expenses) generate no individual vouchers
            // and leave the voucher's document type and attachments to the rule
            tranList.addField(new SqlTableField("indVoucher", Boolean.class));
            // The voucher document type and attachment count, filled here only when the incoming
            // rows lack them.
            tranList.addField(new SqlTableField("jlDoctypeId", Long.class));
            tranList.addField(new SqlTableField("attachmentCount", Integer.class));
        }
        // Both tables copy tranList's columns, including the fields added above.
        SqlTable stockTranList = tranList.genEmptyTable();
        SqlTable financeTranList = tranList.genEmptyTable();
        if (tranList != null && tranList.size() > 0) {
            // voucherIdIndex maps each key to its row; when a document appears twice, the last row
            // wins and is the only one updated by key below.
            for (int i = 1; i <= tranList.size(); i++) {
                String module = tranList.getString(i, "module");
                long tranId = tranList.getLong(i, "tranId");
                String indexKey = module + "^v^" + tranId;
                String strIds = "";
                if (searchIds.containsKey(module)) {
                    strIds = searchIds.get(module);
                }
                strIds += (StringLib.isEmpty(strIds) ? "" : ",") + tranId;
                searchIds.put(module, strIds);
                voucherIdIndex.put(indexKey, i);
            }

            for (Map.Entry<String, String> entry : searchIds.entrySet()) {
                String module = entry.getKey(); //moduleName
                String strIds = entry.getValue(); //ids
                if (!StringLib.isEmpty(strIds)) {
                    //get expire
                    List<FormatCond> appendConds = new ArrayList<FormatCond>();
                    // The search is limited to these ids and asked for the expired column; a row
                    // the search does not return keeps its current expired value.
                    appendConds.add(MacUtil.simpleCond("id", "in", strIds));
                    List<String> extraFieldList = new ArrayList<String>();
                    extraFieldList.add("expired");
                    SqlTable moduleResults = MacEJBLib.getMacSearchEJB().searchData(beId, module, extraFieldList, appendConds);
                    if (moduleResults != null && moduleResults.size() > 0) {
                        for (int i = 1; i <= moduleResults.size(); i++) {
                            long tranId = moduleResults.getLong(i, "id");
                            boolean isExpired = moduleResults.getBoolean(i, "expired");
                            String key = module + "^v^" + tranId;
                            if (voucherIdIndex.containsKey(key)) {
                                int tranRowIndex = voucherIdIndex.get(key);
                                // The expired flag is written back into tranList through the key
                                // index.
                                tranList.setValue(tranRowIndex, "expired", isExpired);
                            }
                        }
                    }
                    //before generate voucher
                    boolean isStock = tranOption.equals("stock") || module.equals("os");
                    // Works out the module's accDFModule the same way the first loop did, and
                    // passes it to the before-generation hook.
                    String accDFModule = "accDF";
                    if (isExt) {
                        accDFModule = "accDFE";
                    } else if (isStock) {
                        accDFModule = "accDFS";
                    }
                    // Runs once per module with the whole table, the key index and that module's
                    // id list, before any row is grouped.
                    VoucherLib.beforeBatchGenVoucher(beId, tranList, voucherIdIndex, module, strIds, accDFModule);

                }
            }

            //group voucherlist
            for (int i = 1; i <= tranList.size(); i++) {
                boolean isVoid = tranList.getBoolean(i, "expired");
                boolean isStock = tranOption.equals("stock") || tranList.getValueStr(i, "module").equals("os");
                // Each expired row becomes its own group with indVoucher set, so it gets its own
                // voucher and is voided afterwards. Stock rows outside ext mode are marked isStock
                // in the stock group; the rest go to the finance group.
                if (isVoid) {
                    SqlTable voidTable = SqlTableLib.copyRow(i, tranList);
                    voidTable.setValue(1, "indVoucher", true);
                    voucherGroup.add(voidTable);
                } else if (isStock && !isExt) {
                    // copyRow returns the index of the new row, which is then marked as stock.
                    int j = SqlTableLib.copyRow(i, tranList, stockTranList);
                    stockTranList.setValue(j, "isStock", true);
                } else {
                    SqlTableLib.copyRow(i, tranList, financeTranList);
                }
            }
        }

        // Groups run in order: each void group first, then the stock group, then the finance
        // group.
        voucherGroup.add(stockTranList);
        voucherGroup.add(financeTranList);

        // With autoGenSource 1, source documents that still have unsummed temp vouchers are added
        // to the finance group before generation.
        if (autoGenSource == 1 && financeTranList.size() > 0) {
            appendSourceRecord(beId, financeTranList);
        }

        //gen voucher
        for (SqlTable readyGenTranList : voucherGroup) {
            // Empty groups are skipped, so the stock or finance table may be empty without effect.
            if (readyGenTranList != null && readyGenTranList.size() > 0) {
                List<AuditTrailData> datas = new ArrayList<AuditTrailData>();

                // Flags are read from the first row. Only a single-row void group has expired set,
                // and the stock group has every row marked isStock.
                boolean isExpired = readyGenTranList.getBoolean(1, "expired");
                SqlEntity tranEntity = null;
                String moduleName = readyGenTranList.getString(1, "module");
                long tranId = readyGenTranList.getLong(1, "tranId"); // first row
                boolean isStock = readyGenTranList.getBoolean(1, "isStock");
                if (isExpired) {
                    SeReadParam param = new SeReadParam(moduleName);
                    param.setEntityId(tranId);
                    tranEntity = entityEao.loadEntity(param);
                    // Before a void group is generated, VoucherUtil checks that the document may
                    // be voided; a refusal returns its message, and later groups are not
                    // processed.
                    CheckMsg response = VoucherUtil.preVoidVoucherChecking(CawContext.getUser().getUid(), beId, tranEntity, moduleName);
                    if (!response.isPass()) {
                        obj.put("message", response.getInfo());
                        return obj;
                    }
                }

                //audit trail records
                for (int rec = 1; rec <= readyGenTranList.size(); rec++) {
                    // Audit entries use tranCode when the table has it and the tranId otherwise;
                    // they are written only when the group finishes.
                    AuditTrailData data = new AuditTrailData();
                    if (readyGenTranList.isFieldExist("tranCode")) {
                        data.setCode(readyGenTranList.getValueStr(rec, "tranCode"));
                    } else {
                        data.setCode(readyGenTranList.getValueStr(rec, "tranId"));
                    }
                    data.setExeTime(10);
                    data.setMenuCode("batchGenJL");
                    data.setModuleName(readyGenTranList.getValueStr(rec, "module"));
                    data.setOperation("ce01_ac.genVoucher");

                    datas.add(data);
                }

                // Regenerating comes first when reGenJL is asked for or the group is stock, using
                // the group's accDFModule; a failure returns its message.
                if (reGenJL || isStock) {
                    String accDFModule = "accDF";
                    if (isExt) {
                        accDFModule = "accDFE";
                    } else if (isStock) {
                        accDFModule = "accDFS";
                    }

                    JSONObject retObj = VoucherLib.reGenJL(beId, readyGenTranList, accDFModule, false, false, autoGenSource);
                    if (!retObj.getBooleanValue("status")) {
                        obj.put("message", retObj.getString("message"));
                        return obj;
                    }

                }

                // A group with no rows left at this point is skipped.
                if (readyGenTranList.size() == 0) {
                    continue;
                }

                // The stored procedure returns rows of ce01Module, sTranId and accdfId, giving the
                // rule or rules that apply to each document.
                SqlTable accdfTable = reloadAccdfId(beId, readyGenTranList, isStock, isExt);
                if (accdfTable != null && accdfTable.size() > 0) {
                    //get map of each rule map with readyGenTran list
                    Map<String, List<Integer>> tranMap = new HashMap<String, List<Integer>>();
                    // Maps each document key to all of its row numbers in the group, since one
                    // document can span several rows.
                    for (int rec = 1; rec <= readyGenTranList.size(); rec++) {
                        String key = readyGenTranList.getValueStr(rec, "module") + "^v^" + readyGenTranList.getValueStr(rec, "tranId");
                        if (!tranMap.containsKey(key)) {
                            List<Integer> reclist = new ArrayList<Integer>();
                            reclist.add(rec);
                            tranMap.put(key, reclist);
                        } else {
                            List<Integer> reclist = tranMap.get(key);
                            reclist.add(rec);
                        }
                    }

                    //separate accdfId list from tranMap
                    Map<Long, List<Integer>> accdfMap = new HashMap<Long, List<Integer>>();
                    // Groups row numbers by rule id without repeats; a document matched to two
                    // rules is generated under each of them.
                    for (int rec = 1; rec <= accdfTable.size(); rec++) {
                        String key = accdfTable.getValueStr(rec, "ce01Module") + "^v^" + accdfTable.getValueStr(rec, "sTranId");
                        Long accdfId = accdfTable.getLong(rec, "accdfId");
                        if (tranMap.containsKey(key)) {
                            List<Integer> indexList = tranMap.get(key);
                            List<Integer> recList = new ArrayList<Integer>();
                            if (accdfMap.containsKey(accdfId)) {
                                recList = accdfMap.get(accdfId);
                            }
                            for (Integer index : indexList) {
                                if (!recList.contains(index)) {
                                    recList.add(index);
                                }
                            }
                            accdfMap.put(accdfId, recList);
                        }
                    }

                    //each accdfId gen voucher
                    for (Long accdfId : accdfMap.keySet()) {
                        // Each rule's rows are split so that rows with indVoucher each form their
                        // own table, while the rest share one table added last.
                        SqlTable mainTable = VoucherLib.getVoucherRuleMainTable(accdfId);
                        List<SqlTable> batchGroup = new ArrayList<SqlTable>();
                        SqlTable tempTranList = readyGenTranList.genEmptyTable();
                        List<Integer> recList = accdfMap.get(accdfId);
                        for (Integer rec : recList) {
                            if (readyGenTranList.getBoolean(rec, "indVoucher")) {
                                batchGroup.add(SqlTableLib.copyRow(rec, readyGenTranList));
                            } else {
                                SqlTableLib.copyRow(rec, readyGenTranList, tempTranList);
                            }
                        }

                        // The shared table is added even when it is empty; the size test below
                        // skips it.
                        batchGroup.add(tempTranList);
                        for (SqlTable tempList : batchGroup) {
                            // Tables are generated only when the rule is found as exactly one row
                            // and the table has rows.
                            if (mainTable != null && mainTable.size() == 1 && tempList.size() > 0) {
                                boolean sumAcc = mainTable.getBoolean(1, "sumAcc");
                                String batchOption = mainTable.getValueStr(1, "batchOption");
                                // AND binds before OR, so this reads (batchOption is module and
                                // the first row is not indVoucher) or enableVoucherMerge. For
                                // example, batchOption tran with merging on still takes this
                                // merged path.
                                if (batchOption.equals("module")
                                        && !tempList.getBoolean(1, "indVoucher")
                                        || enableVoucherMerge
                                ) {
                                    List<String> groupOptionList = MacJSONUtil.jsonToList(mainTable.getValueStr(1, "multiOptionGroup"), String.class);
                                    String accDFModule = "accDF";
                                    if (isExt) {
                                        accDFModule = "accDFE";
                                    } else if (isStock) {
                                        accDFModule = "accDFS";
                                    }

                                    // The rule's multiOptionGroup list, with jlCode added, decides
                                    // how rows are grouped into vouchers.
                                    groupOptionList.add("jlCode");
                                    JSONObject retObj = VoucherLib.batchGenJLPerModule(beId, tempList, accdfId, sumAcc, accDFModule, isStock, useFirstTranData, sumDate, groupOptionList);
                                    if (!retObj.getBooleanValue("status")) {
                                        obj.put("message", retObj.getString("message"));
                                        return obj;
                                    }
                                    resetTranIds(obj, tempList);

                                } else {
                                    String accDFModule = "accDF";
                                    if (isExt) {
                                        accDFModule = "accDFE";
                                    } else if (isStock) {
                                        accDFModule = "accDFS";
                                    }

                                    // The code is updated unless the rule uses an individual
                                    // voucher format. With batchOption module, this branch is
                                    // reached only for indVoucher tables, and the code is always
                                    // updated.
                                    boolean updateCode = !mainTable.getBoolean(1, "indVoucherFormat");
                                    if (batchOption.equals("module")) {
                                        updateCode = true;
                                    }

                                    // Generates per document under this rule; a failure returns
                                    // its message at once.
                                    JSONObject retObj = VoucherLib.batchGenJLPerTran(beId, tempList, sumAcc, accDFModule, updateCode, accdfId);
                                    if (!retObj.getBooleanValue("status")) {
                                        obj.put("message", retObj.getString("message"));
                                        return obj;
                                    }
                                    resetTranIds(obj, tempList);
                                }
                            }
                        }
                    }

                    // A void group's voucher is voided after generation through the void EJB, when
                    // that EJB is found; a refusal returns its message.
                    if (isExpired) {
                        //void voucher
                        VoidUnvoidLocal voidLocal = FinanceCheckerUtil.getVoidUnvoidEJB();
                        if (voidLocal != null) {
                            CheckMsg response = voidLocal.voidVoucher(CawContext.getUser().getUid(), beId, tranEntity, moduleName, null);
                            if (!response.isPass()) {
                                obj.put("message", response.getInfo());
                                return obj;
                            }
                        }
                    }
                }


                // The success description is set only here, so a group that returned early writes
                // no audit entries.
                for (AuditTrailData data : datas) {
                    data.setOperationDesc("ce01_core.generateSuccess");
                }

                AuditTrailLib.addAuditTrail(datas);
            }
        }

        return obj;
    }

    // Starts the source search with an empty record of the documents already in the batch.
    private void appendSourceRecord(long beId, SqlTable voucherTable) {
        Map<String, List<Long>> voucherMap = new HashMap<String, List<Long>>();
        appendSourceRecord(beId, voucherTable, voucherMap, null);
    }

    // Adds to voucherTable the source documents that have unsummed, unreversed temp vouchers and
    // are not yet in the batch, then repeats for the rows just added. voucherMap grows with every
    // row seen, so a source already present is not added again. For example, A needs B and B needs
    // C: round one adds B, round two adds C, round three adds nothing.
    private void appendSourceRecord(long beId, SqlTable voucherTable, Map<String, List<Long>> voucherMap, SqlTable addTable) {
        SqlTable tempTable = addTable;
        if (addTable == null) {
            tempTable = voucherTable;
        }

        Map<String, List<Long>> tempMap = new HashMap<String, List<Long>>();
        // The first call walks the whole table; later calls walk only the rows appended in the
        // previous round.
        for (int rec : tempTable) {
            String moduleName = tempTable.getValueStr(rec, "module");
            long tranId = tempTable.getLong(rec, "tranId");
            List<Long> idList = ListLib.newList();
            if (tempMap.containsKey(moduleName)) {
                idList = tempMap.get(moduleName);
            }

            idList.add(tranId);
            tempMap.put(moduleName, idList);

            List<Long> vList = ListLib.newList();
            if (voucherMap.containsKey(moduleName)) {
                vList = voucherMap.get(moduleName);
            }
            vList.add(tranId);
            voucherMap.put(moduleName, vList);
        }


        //check source id
        Map<String, List<Long>> refMap = new HashMap<String, List<Long>>();
        for (String moduleName : tempMap.keySet()) {
            List<Long> idList = tempMap.get(moduleName);
            String ids = getIdListToString(idList);
            if (!StringLib.isEmpty(ids)) {
                StringBuilder sb = new StringBuilder();
                sb.append(" select s.sourceType, s.sourceId, s.tranType, s.tranId");
                // Finds the sources recorded in accdfrefsource whose own temp voucher is still
                // unsummed and not reversed.
                sb.append(" from actempvoucher a, accdfrefsource s");
                sb.append(" where s.tranType = '" + moduleName + "'");
                sb.append(" and s.tranId in (" + ids + ")");
                sb.append(" and a.ce01Module = s.sourceType");
                sb.append(" and a.sTranId = s.sourceId");
                sb.append(" and a.sumJLId = 0");
                sb.append(" and a.reverse = 0");
                SqlTable refTable = CawDs.getResult(sb.toString());
                if (refTable != null && refTable.size() > 0) {
                    for (int rec : refTable) {
                        String sourceType = refTable.getValueStr(rec, "sourceType");
                        long sourceId = refTable.getLong(rec, "sourceId");
                        if (voucherMap.containsKey(sourceType)
                                && voucherMap.get(sourceType).contains(sourceId)) {
                            // Sources already in the batch are skipped, which is what ends the
                            // recursion.
                            continue;
                        }

                        List<Long> refList = ListLib.newList();
                        if (refMap.containsKey(sourceType)) {
                            refList = refMap.get(sourceType);
                        }

                        refList.add(sourceId);
                        refMap.put(sourceType, refList);
                    }
                }
            }
        }


        if (refMap.size() > 0) {
            SqlTable chkTable = null;
            // The maximum date is used as the cut-off, so no source is left out because of its
            // date.
            String asAt = DateLib.dateToString(DateLib.getMaxDate());
            for (String sourceType : refMap.keySet()) {
                List<Long> refList = refMap.get(sourceType);
                String refIds = getIdListToString(refList);
                FormatCond cond = MacUtil.simpleCond("id", "in", refIds);
                List<FormatCond> conds = ListLib.newList();
                conds.add(cond);
                List<String> moduleList = ListLib.newList();
                moduleList.add(sourceType);
                // tranOption "ac" is not "stock", so sources load through the finance branch
                // unless the source module is os.
                SqlTable sourceTable = getBatchGenJLLoadTran(beId, "ac", asAt, moduleList, conds);
                if (sourceTable != null && sourceTable.size() > 0) {
                    if (chkTable == null) {
                        chkTable = sourceTable;
                    } else {
                        SqlTableLib.append(chkTable, sourceTable);
                    }
                }
            }

            // Appended rows join the finance group, and the recursion looks for their own sources.
            if (chkTable != null && chkTable.size() > 0) {
                //append to trans table
                SqlTableLib.append(voucherTable, chkTable);

                //recurse for the appended sources
                appendSourceRecord(beId, voucherTable, voucherMap, chkTable);
            }
        }

    }

    // Joins only positive ids with ", "; for example, [3, 0, 5] gives "3, 5". An empty or null
    // list gives an empty string, and callers then skip the query.
    private String getIdListToString(List<Long> list) {
        String listStr = "";
        if (list != null && list.size() > 0) {
            long id;
            for (int i = 0; i < list.size(); i++) {
                id = list.get(i);
                if (id > 0) {
                    listStr += (StringLib.isEmpty(listStr) ? "" : ", ") + id;
                }
            }
        }

        return listStr;
    }

    // Joins one table's ids with ";" and puts them in front of any earlier value with ",". For
    // example, [1, 2] gives "1;2", and a later [7] gives "7,1;2".
    private void resetTranIds(JSONObject obj, SqlTable tempList) {
        String ids = "";
        for (int rec : tempList) {
            if (!StringLib.isEmpty(ids)) {
                ids += ";";
            }

            ids += tempList.getLong(rec, "tranId");
        }

        if (obj.containsKey("tranIds")) {
            ids += "," + obj.getString("tranIds");
        }

        obj.put("tranIds", ids);
    }


    // Rejects with 400 when tranList is missing or lacks jlId, tranId or module; subList is
    // optional and is used only for audit entries.
    public Response wsRevertGenJLVoucher(long beId, JSONObject entityParam) {
        if (!entityParam.containsKey("tranList")) {
            return Response.status(400).build();
        }

        SqlTable tranList = MacJSONUtil.jsonToObject(entityParam.getString("tranList"), SqlTable.class);
        if (!tranList.isFieldExist("jlId")
                || !tranList.isFieldExist("tranId")
                || !tranList.isFieldExist("module")) {
            return Response.status(400).build();
        }

        SqlTable subList = null;

        // The optional subList is read only for its audit entries.
        if (entityParam.containsKey("subList")) {
            subList = MacJSONUtil.jsonToObject(entityParam.getString("subList"), SqlTable.class);
        }

        String tranOption = ConvertLib.toString(entityParam.get("tranOption"));

        String message = revertGenJLVoucher(beId, tranOption, tranList, subList);
        if (StringLib.isEmpty(message)) {
            return Response.ok().build();
        }

        return Response.status(400).entity(message).build();
    }

    // Builds audit entries for rows with a non-zero tranId and for every subList row. It then
    // reverts ext, stock and finance rows in that order through VoucherLib under accDFE, accDFS
    // and accDF. The first failure returns its message without writing the audit trail; success
    // writes it with revertSuccess and returns "".
    public String revertGenJLVoucher(long beId, String tranOption, SqlTable tranList, SqlTable subList) {
        //audit trail records
        boolean isExt = tranOption.equals("ext");
        List<AuditTrailData> datas = new ArrayList<AuditTrailData>();
        AuditTrailData data;
        // Rows with tranId 0 get no audit entry but are still passed on to the revert below.
        for (int rec = 1; rec <= tranList.size(); rec++) {
            if (tranList.getLong(rec, "tranId") == 0) {
                continue;
            }

            data = new AuditTrailData();
            if (tranList.isFieldExist("tranCode")) {
                data.setCode(tranList.getValueStr(rec, "tranCode"));
            } else {
                data.setCode(tranList.getValueStr(rec, "tranId"));
            }
            data.setExeTime(10);
            data.setMenuCode("batchGenJL");
            data.setModuleName(tranList.getValueStr(rec, "module"));
            data.setOperation("ce01_ac.revertVoucher");

            datas.add(data);
        }

        //sub list
        if (subList != null && subList.size() > 0) {
            for (int rec = 1; rec <= subList.size(); rec++) {

                data = new AuditTrailData();
                if (subList.isFieldExist("tranCode")) {
                    data.setCode(subList.getValueStr(rec, "tranCode"));
                } else {
                    data.setCode(subList.getValueStr(rec, "tranId"));
                }
                data.setExeTime(10);
                data.setMenuCode("batchGenJL");
                data.setModuleName(subList.getValueStr(rec, "module"));
                data.setOperation("ce01_ac.revertVoucher");

                datas.add(data);
            }
        }


        // In ext mode every row goes to the ext table; otherwise rows split by the same stock test
        // used for generation.
        SqlTable extTranList = tranList.genEmptyTable();
        SqlTable stockTranList = tranList.genEmptyTable();
        SqlTable financeTranList = tranList.genEmptyTable();
        for (int rec = 1; rec <= tranList.size(); rec++) {
            boolean isStock = tranOption.equals("stock") || tranList.getValueStr(rec, "module").equals("os");
            if (isExt) {
                SqlTableLib.copyRow(rec, tranList, extTranList);
            } else if (isStock) {
                SqlTableLib.copyRow(rec, tranList, stockTranList);
            } else {
                SqlTableLib.copyRow(rec, tranList, financeTranList);
            }
        }

        // Each non-empty table is reverted under its own accDFModule; a failure stops the
        // remaining tables.
        if (extTranList != null && extTranList.size() > 0) {
            JSONObject retObj = VoucherLib.batchRevertVoucher(beId, extTranList, "accDFE");
            if (!retObj.getBooleanValue("status")) {
                return retObj.getString("message");
            }
        }

        if (stockTranList != null && stockTranList.size() > 0) {
            JSONObject retObj = VoucherLib.batchRevertVoucher(beId, stockTranList, "accDFS");
            if (!retObj.getBooleanValue("status")) {
                return retObj.getString("message");
            }
        }

        if (financeTranList != null && financeTranList.size() > 0) {
            JSONObject retObj = VoucherLib.batchRevertVoucher(beId, financeTranList, "accDF");
            if (!retObj.getBooleanValue("status")) {
                return retObj.getString("message");
            }
        }


        for (AuditTrailData d : datas) {
            d.setOperationDesc("ce01_ac.revertSuccess");
        }
        AuditTrailLib.addAuditTrail(datas);
        return "";
    }

    // For each listed row whose module is known, whose tranId is not 0, whose updateIrev is true
    // and where updateOption exists, builds update statements. With option upEmpty or
    // upEvenNotEmpty the document header gets irev + 1 and the chosen fields. The matching temp
    // vouchers under the row's accDFModule always get the fields. Everything runs as one script,
    // and failures are thrown to the caller.
    private void updateDataToTransaction(long beId, SqlTable tranList, List<Integer> recList) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Integer rec : recList) {
            Module module = CawGlobal.getModule(tranList.getValueStr(rec, "module"));
            // Rows that do not qualify get no update, not even for their temp vouchers.
            if (module != null
                    && tranList.getLong(rec, "tranId") != 0
                    && ConvertLib.toBoolean(tranList.getValue(rec, "updateIrev"))
                    && tranList.isFieldExist("updateOption")) {
                String updateOption = tranList.getValueStr(rec, "updateOption");
                // The header is changed only for these two options; other options still reach the
                // temp voucher update below.
                if (MacUtil.isIn(updateOption, new String[]{"upEmpty", "upEvenNotEmpty"})) {
                    sb.append(" update " + module.getMainTable());
                    sb.append(" set irev = irev + 1 ");
                    addUpdateFieldsSql(module.getMainTable(), sb, tranList, rec, false);
                    sb.append(" where id = " + tranList.getLong(rec, "tranId") + ";");
                }

                Long tranId = tranList.getLong(rec, "tranId");
                Long tranJlId = tranList.getLong(rec, "tranJlId");
                String moduleName = tranList.getValueStr(rec, "module");
                String accDFModule = tranList.getValueStr(rec, "accDFModule");
                String tempTableName = VoucherLib.getTempMainTable(tranList.getValueStr(rec, "accDFModule"));

                sb.append(" update " + tempTableName);
                // irev is set to itself so the helper can append ", column = value" pieces in the
                // same form as for the header.
                sb.append(" set irev = irev ");
                addUpdateFieldsSql(tempTableName, sb, tranList, rec, true);
                sb.append(" where beId = " + beId);
                sb.append(" and sTranId = " + tranId);
                sb.append(" and ce01Module = '" + moduleName + "'");
                sb.append(" and accDFModule = '" + accDFModule + "'");
                // A positive tranJlId limits the update to that one temp voucher; otherwise all of
                // the document's temp vouchers under this accDFModule are updated.
                if (tranJlId > 0) {
                    sb.append(" and id = " + tranJlId);
                }
                sb.append(";");
            }

        }

        // Nothing runs when no row qualified.
        if (!StringLib.isEmpty(sb.toString())) {
            CawDs.runUpdate(sb.toString());
        }
    }

    // Appends ", column = value" for each batch-update column the UI listed, when the row has that
    // field and the target table has that column. Under upEmpty a value is written only where the
    // current value is empty: 1900-01-01 for dates, 0 for numbers, '' for text. Other options
    // overwrite. Booleans are always overwritten.
    private void addUpdateFieldsSql(String mainTableName, StringBuilder sb, SqlTable tranList, int rec, boolean updateJl) {
        DdTable mainDdt = CawGlobal.getDDTable(mainTableName);
        List<DdColumn> updateFields = FinanceUtil.getBatchGenJlUpdateFields(true);
        String updateOption = tranList.getValueStr(rec, "updateOption");
        String updateFieldsFromUIJson = tranList.getValueStr(rec, "updateFieldsFromUI");
        List<String> updateFieldsFromUI = MacJSONUtil.jsonToList(updateFieldsFromUIJson, String.class);
        for (DdColumn ddc : updateFields) {
            String colName = ddc.getName();
            String tranListCol = colName;
            String mainCol = colName;
            // doctypeId is read from jlDoctypeId when the row has it, and is written to jlTypeId
            // when the table has that column.
            if (colName.equals("doctypeId")) {
                if (tranList.isFieldExist("jlDoctypeId")) {
                    tranListCol = "jlDoctypeId";
                }

                if (mainDdt.getColumn().containsKey("jlTypeId")) {
                    mainCol = "jlTypeId";
                }
            }
            // The field must appear in the row's updateFieldsFromUI list, exist in the row, and
            // exist as a column in the target table.
            if (updateFieldsFromUI.contains(tranListCol)
                    && tranList.isFieldExist(tranListCol)
                    && mainDdt.getColumn().containsKey(mainCol)) {
                Class<?> type = mainDdt.getColumn().get(mainCol).getJavaType();
                if (type.equals(Date.class)) {
                    // Date and text values are escaped because they are put inside quotes.
                    if (MacUtil.isIn(updateOption, new String[]{"upEmpty"})) {
                        sb.append(", " + mainCol + " = if(" + mainCol + " = '1900-01-01', '" + escapeSqlText(tranList.getValueStr(rec, tranListCol)) + "', " + mainCol + ")");
                    } else {
                        sb.append(", " + mainCol + " = '" + escapeSqlText(tranList.getValueStr(rec, tranListCol)) + "'");
                    }
                } else if (type.equals(int.class)) {
                    if (MacUtil.isIn(updateOption, new String[]{"upEmpty"})) {
                        // Under upEmpty, numbers are quoted inside if(); for example, staffId 12
                        // gives "staffId = if(staffId = 0, '12', staffId)".
                        sb.append(", " + mainCol + " = if(" + mainCol + " = 0, '" + tranList.getInteger(rec, tranListCol) + "', " + mainCol + ")");
                    } else {
                        sb.append(", " + mainCol + " = " + tranList.getInteger(rec, tranListCol) + "");
                    }
                } else if (type.equals(double.class)) {
                    if (MacUtil.isIn(updateOption, new String[]{"upEmpty"})) {
                        sb.append(", " + mainCol + " = if(" + mainCol + " = 0, '" + tranList.getValueNum(rec, tranListCol) + "', " + mainCol + ")");
                    } else {
                        sb.append(", " + mainCol + " = " + tranList.getValueNum(rec, tranListCol) + "");
                    }
                } else if (type.equals(long.class)) {
                    if (MacUtil.isIn(updateOption, new String[]{"upEmpty"})) {
                        sb.append(", " + mainCol + " = if(" + mainCol + " = 0, '" + tranList.getLong(rec, tranListCol) + "', " + mainCol + ")");
                    } else {
                        sb.append(", " + mainCol + " = " + tranList.getLong(rec, tranListCol) + "");
                    }
                } else if (type.equals(boolean.class)) {
                    // Booleans ignore the option and are written as 1 or 0.
                    sb.append(", " + mainCol + " = " + (tranList.getBoolean(rec, tranListCol) ? "1" : "0"));
                } else {
                    if (MacUtil.isIn(updateOption, new String[]{"upEmpty"})) {
                        sb.append(", " + mainCol + " = if(" + mainCol + " = '', '" + escapeSqlText(tranList.getValueStr(rec, tranListCol)) + "', " + mainCol + ")");
                    } else {
                        sb.append(", " + mainCol + " = '" + escapeSqlText(tranList.getValueStr(rec, tranListCol)) + "'");
                    }
                }
            }
        }
    }

    // Sends the group's module and tranId columns, renamed ce01Module and sTranId, as an XML
    // string to the l_temp_accdfId procedure, together with the stock and ext flags. The caller
    // reads ce01Module, sTranId and accdfId from the result.
    private SqlTable reloadAccdfId(Long beId, SqlTable tranList, boolean isStock, boolean isExt) {
        String xmlStr = MacXMLUtil.buildXmlString(tranList, new String[]{"module", "tranId"}, new String[]{"ce01Module", "sTranId"});
        // The XML goes inside quotes, so its backslashes and single quotes are doubled first.
        String sql = "CALL l_temp_accdfId (" + beId + ",'" + escapeSqlText(xmlStr) + "', " + (isStock ? 1 : 0) + ", " + (isExt ? 1 : 0) + ")";
        return CawDs.getSqlResult(sql);
    }

    // Doubles backslashes, then single quotes, for text placed inside single quotes; for example,
    // a'b\c becomes a''b\\c. null passes through as null.
    private static String escapeSqlText(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }


    // Loads the document through the EAO and lets VoucherLib find the voucher rules that affect
    // it.
    public SqlTable getAffectVoucherRuleMainTable(Long beId, String moduleName, long tranId, String accDFModule, boolean loadAll) {
        SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
        SeReadParam readParam = new SeReadParam(moduleName);
        readParam.setEntityId(tranId);
        SqlEntity entity = curdEao.loadEntity(readParam);

        return VoucherLib.getAffectVoucherRuleMainTable(beId, moduleName, entity, accDFModule, loadAll);
    }
}
