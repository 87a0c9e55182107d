/*
 * Stateless bean that builds SQL text and stored-procedure calls for journal (jl) accounting data,
 * and turns some results into JSON responses. getAccInfo, getVoucherMaxDate, check_extraPrd_status
 * and getJlCodeDupTable each send one statement through CawDs and return the table it produces.
 * Year-end voucher generation first calls getPeriodVoucher to get closing balances. It then uses
 * the injected CRUD bean to create a jl entity, fills its header and line tables, runs the
 * before-save checkers, and saves only if they pass. The ws-prefixed methods wrap their results as
 * JSON in an OK response, except that wsGetAccInfo returns null when nothing is found.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import com.zaldator.CawContext;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.CheckerLib;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.local.JlLocal;
import com.zaldator.erp.ac.share.interfaces.restful.JlRestful;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.util.AccPeriodUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

/**
 * JlEJB.java
 * <p>
 * it is used to design the function of call stored procedure or query sql string
 *
 */
@Stateless(name = "ce01_ac/JlEJB")
@Local({JlLocal.class, JlRestful.class})
public class JlEJB implements JlLocal, JlRestful {
    // CRUD service for the year-end voucher path: createEntity supplies the blank jl entity, and
    // updateEntity saves it after the checkers pass.
    @EJB
    CawEntityCurdAction curdEJB;
    @EJB(beanName = "ce01_core/MacSearchEJB")
    private MacSearchLocal searchEJB;

    // Returns null rather than an empty response when the procedure yields no result sets, so
    // callers must handle a missing response; otherwise the list of tables is sent as JSON with
    // status OK.
    public Response wsGetAccInfo(long beId, long uId, String accInfo) {
        List<SqlTable> results = getAccInfo(beId, uId, accInfo);
        if (results == null || results.size() == 0) {
            return null;
        } else {
            return Response.ok(MacJSONUtil.objectToJson(results)).build();
        }
    }

    /**
     * get the database information of account by calling the stored procedure
     *
     * @param beId     business entity id of user
     * @param uId      user id
     * @param accInfo  account information
     * @return a resultsets of sql table
     */
    @Override
    public List<SqlTable> getAccInfo(long beId, long uId, String accInfo) {
        // The numeric ids are concatenated as they are, while accInfo is passed through
        // StringLib.replaceSqlStr and wrapped in single quotes as the third argument; beId 5 and
        // uId 9 give CALL getAccInfo (5, 9, '...').
        String sql = "CALL getAccInfo (" + beId + ", " + uId + ", '" + StringLib.replaceSqlStr(accInfo) + "')";
        // getSqlResults collects every result set the procedure produces, one SqlTable each.
        return CawDs.getSqlResults(sql);
    }

    /**
     * get the period voucher by calling the stored procedure
     *
     * @param beId                   business entity id of user
     * @param sDate                  start date of filtered date range
     * @param eDate                  end date of filtered date range
     * @param dept                   output result show the cnDeptId field or not
     * @param cus                    output result show the cusId field or not
     * @param ven                    output result show the venId field or not
     * @param pro                    output result show the proId field or not
     * @param staff                  output result show the staffId field or not
     * @param virDept                output result show the virDeptId field or not
     * @param ai1 - ai30             output result show the aiX (x:1, 2, ..., 30) field or not
     * @return a table of sql table, representing a result of closing balance voucher
     */
    public SqlTable getPeriodVoucher(Long beId, String sDate, String eDate, boolean dept, boolean cus, boolean ven, boolean pro,
                                     boolean staff, boolean virDept,
                                     boolean ai1, boolean ai2, boolean ai3, boolean ai4, boolean ai5,
                                     boolean ai6, boolean ai7, boolean ai8, boolean ai9, boolean ai10,
                                     boolean ai11, boolean ai12, boolean ai13, boolean ai14, boolean ai15,
                                     boolean ai16, boolean ai17, boolean ai18, boolean ai19, boolean ai20,
                                     boolean ai21, boolean ai22, boolean ai23, boolean ai24, boolean ai25,
                                     boolean ai26, boolean ai27, boolean ai28, boolean ai29, boolean ai30) {
        // Builds 39 positional arguments: beId, the two escaped date strings, the six dimension
        // flags, then ai1 to ai30, with each flag written as 1 or 0 (dept true and cus false give
        // ..., 1, 0, ...); the order must match the procedure's parameter list because nothing is
        // named.
        String sql = "CALL getClosingBalance (" + beId + ", '" + StringLib.replaceSqlStr(sDate) + "', '" + StringLib.replaceSqlStr(eDate) + "', " + (dept ? 1 : 0) + ", " + (cus ? 1 : 0) + ", " + (ven ? 1 : 0) + ", "
                + (pro ? 1 : 0) + ", " + (staff ? 1 : 0) + ", " + (virDept ? 1 : 0) +
                ", " + (ai1 ? 1 : 0) + ", " + (ai2 ? 1 : 0) + ", " + (ai3 ? 1 : 0) + ", " + (ai4 ? 1 : 0) + ", " + (ai5 ? 1 : 0) +
                ", " + (ai6 ? 1 : 0) + ", " + (ai7 ? 1 : 0) + ", " + (ai8 ? 1 : 0) + ", " + (ai9 ? 1 : 0) + ", " + (ai10 ? 1 : 0) +
                ", " + (ai11 ? 1 : 0) + ", " + (ai12 ? 1 : 0) + ", " + (ai13 ? 1 : 0) + ", " + (ai14 ? 1 : 0) + ", " + (ai15 ? 1 : 0) +
                ", " + (ai16 ? 1 : 0) + ", " + (ai17 ? 1 : 0) + ", " + (ai18 ? 1 : 0) + ", " + (ai19 ? 1 : 0) + ", " + (ai20 ? 1 : 0) +
                ", " + (ai21 ? 1 : 0) + ", " + (ai22 ? 1 : 0) + ", " + (ai23 ? 1 : 0) + ", " + (ai24 ? 1 : 0) + ", " + (ai25 ? 1 : 0) +
                ", " + (ai26 ? 1 : 0) + ", " + (ai27 ? 1 : 0) + ", " + (ai28 ? 1 : 0) + ", " + (ai29 ? 1 : 0) + ", " + (ai30 ? 1 : 0) + ")";
        // Only a single table is read back, unlike getAccInfo, which collects all result sets.
        return CawDs.getSqlResult(sql);
    }

    /**
     * generate the year end voucher
     *
     * @param beId                   business entity id of user
     * @param sDate                  start date of filtered date range
     * @param eDate                  end date of filtered date range
     * @param staffId                staff id of generated voucher
     * @param jlCode                 code of year end voucher
     * @param jlType                 voucher type id of generated voucher
     * @param targetAccId            target account id
     * @param dept                   output result show the cnDeptId field or not
     * @param cus                    output result show the cusId field or not
     * @param ven                    output result show the venId field or not
     * @param pro                    output result show the proId field or not
     * @param staff                  output result show the staffId field or not
     * @param virDept                output result show the virDeptId field or not
     * @param ai1 - ai30             output result show the aiX (x:1, 2, ..., 30) field or not
     * @return a response holding the check result of saving the generated year end voucher as json
     */
    public Response wsGenYearEndVoucher(long beId, String sDate, String eDate, long staffId, String jlCode, long jlType, long targetAccId, boolean dept, boolean cus, boolean ven, boolean pro,
                                        boolean staff, boolean virDept,
                                        boolean ai1, boolean ai2, boolean ai3, boolean ai4, boolean ai5,
                                        boolean ai6, boolean ai7, boolean ai8, boolean ai9, boolean ai10,
                                        boolean ai11, boolean ai12, boolean ai13, boolean ai14, boolean ai15,
                                        boolean ai16, boolean ai17, boolean ai18, boolean ai19, boolean ai20,
                                        boolean ai21, boolean ai22, boolean ai23, boolean ai24, boolean ai25,
                                        boolean ai26, boolean ai27, boolean ai28, boolean ai29, boolean ai30) {
        // Closing balances are fetched with the same date range and flags, so the caller's choices
        // decide which grouping columns are present in the result.
        SqlTable result = getPeriodVoucher(beId, sDate, eDate, dept, cus, ven, pro, staff, virDept, ai1, ai2, ai3, ai4, ai5,
                ai6, ai7, ai8, ai9, ai10, ai11, ai12, ai13, ai14, ai15,
                ai16, ai17, ai18, ai19, ai20, ai21, ai22, ai23, ai24, ai25,
                ai26, ai27, ai28, ai29, ai30);

        // Starts as a blank result; each branch below either fills it with a failure message or
        // replaces it with the outcome of the save.
        CheckResult saveResult = new CheckResult();

        // Number of decimal places for amounts of this business entity, used to round each balance
        // before it becomes a line.
        int amtDecimal = MacUtil.getAmtDecimal(beId);
        if (result != null && result.size() > 0) {
            result.addField(new SqlTableField("generated", Boolean.class));
            // With no target account the balances are discarded, so the loop adds no lines and the
            // method falls through to the no-record failure below.
            if (targetAccId == 0L) {
                result.clear();
            }

            // Creates an unsaved jl entity; its main table holds the voucher header in row 1, and
            // its t table receives the lines.
            SeCreateParam tempCreateParam = new SeCreateParam("jl");
            EntityResult entityResult = curdEJB.createEntity(tempCreateParam);
            SqlTable maint = entityResult.getEntity().getMainData();
            SqlTable t = entityResult.getEntity().getData("t");
            maint.setValue(1, "beId", beId);
            maint.setValue(1, "code", jlCode);
            maint.setValue(1, "doctypeId", jlType);
            maint.setValue(1, "staffId", staffId);
            maint.setValue(1, "rate", 1);
            // The voucher is dated on the end of the range, and the same parsed date is written to
            // every line.
            maint.setValue(1, "tDate", DateLib.parseDate(eDate));
            // The header and lines are written as already posted, with the post time and posting
            // user taken from the current context.
            maint.setValue(1, "postStatus", "P");
            maint.setValue(1, "postDate", DateLib.getCurTime());
            maint.setValue(1, "postUid", com.zaldator.CawContext.getUser().getUid());
            maint.setValue(1, "yearEndVoucher", true);
            maint.setValue(1, "viewCode", "yearEndVoucher");
            maint.setValue(1, "voucherType", "yearEndVoucher");
            // Every line uses the domestic currency of the business entity at rate 1.
            long domCurId = MacUtil.getDomCurId(beId);

            // SqlTable rows are 1-based, and after each addRow t.size() is the index of the row
            // just added, so every setValue below goes to that new row.
            for (int i = 1; i <= result.size(); i++) {
                // Balances that round to zero are skipped; with amtDecimal 2, a sumAmt of 0.004
                // becomes 0.0 and produces no lines.
                Double amt = MathLib.round(result.getDouble(i, "sumAmt"), amtDecimal);
                if (amt != 0) {
                    // The first line of the pair reverses the balance on its own account and
                    // copies all dimension and analysis columns from the result row.
                    t.addRow();
                    t.setValue(t.size(), "amt", amt * -1);
                    t.setValue(t.size(), "accId", result.getValue(i, "accId"));
                    t.setValue(t.size(), "curId", domCurId);
                    t.setValue(t.size(), "rate", 1);
                    t.setValue(t.size(), "tDate", DateLib.parseDate(eDate));
                    t.setValue(t.size(), "cnDeptId", result.getValue(i, "cnDeptId"));
                    t.setValue(t.size(), "virDeptId", result.getValue(i, "virDeptId"));
                    t.setValue(t.size(), "debtorType", result.getValue(i, "debtorType"));
                    t.setValue(t.size(), "creditorType", result.getValue(i, "creditorType"));
                    t.setValue(t.size(), "cusId", result.getValue(i, "cusId"));
                    t.setValue(t.size(), "venId", result.getValue(i, "venId"));
                    t.setValue(t.size(), "proId", result.getValue(i, "proId"));
                    t.setValue(t.size(), "staffId", result.getValue(i, "staffId"));
                    t.setValue(t.size(), "postStatus", "P");
                    t.setValue(t.size(), "AI1", result.getValue(i, "AI1"));
                    t.setValue(t.size(), "AI2", result.getValue(i, "AI2"));
                    t.setValue(t.size(), "AI3", result.getValue(i, "AI3"));
                    t.setValue(t.size(), "AI4", result.getValue(i, "AI4"));
                    t.setValue(t.size(), "AI5", result.getValue(i, "AI5"));
                    t.setValue(t.size(), "AI6", result.getValue(i, "AI6"));
                    t.setValue(t.size(), "AI7", result.getValue(i, "AI7"));
                    t.setValue(t.size(), "AI8", result.getValue(i, "AI8"));
                    t.setValue(t.size(), "AI9", result.getValue(i, "AI9"));
                    t.setValue(t.size(), "AI10", result.getValue(i, "AI10"));
                    t.setValue(t.size(), "AI11", result.getValue(i, "AI11"));
                    t.setValue(t.size(), "AI12", result.getValue(i, "AI12"));
                    t.setValue(t.size(), "AI13", result.getValue(i, "AI13"));
                    t.setValue(t.size(), "AI14", result.getValue(i, "AI14"));
                    t.setValue(t.size(), "AI15", result.getValue(i, "AI15"));
                    t.setValue(t.size(), "AI16", result.getValue(i, "AI16"));
                    t.setValue(t.size(), "AI17", result.getValue(i, "AI17"));
                    t.setValue(t.size(), "AI18", result.getValue(i, "AI18"));
                    t.setValue(t.size(), "AI19", result.getValue(i, "AI19"));
                    t.setValue(t.size(), "AI20", result.getValue(i, "AI20"));
                    t.setValue(t.size(), "AI21", result.getValue(i, "AI21"));
                    t.setValue(t.size(), "AI22", result.getValue(i, "AI22"));
                    t.setValue(t.size(), "AI23", result.getValue(i, "AI23"));
                    t.setValue(t.size(), "AI24", result.getValue(i, "AI24"));
                    t.setValue(t.size(), "AI25", result.getValue(i, "AI25"));
                    t.setValue(t.size(), "AI26", result.getValue(i, "AI26"));
                    t.setValue(t.size(), "AI27", result.getValue(i, "AI27"));
                    t.setValue(t.size(), "AI28", result.getValue(i, "AI28"));
                    t.setValue(t.size(), "AI29", result.getValue(i, "AI29"));
                    t.setValue(t.size(), "AI30", result.getValue(i, "AI30"));

                    // The second line posts the same amount to targetAccId with the same
                    // dimensions, so each pair nets to zero; a sumAmt of 150.25 gives -150.25 on
                    // the source account and 150.25 on the target account.
                    t.addRow();
                    t.setValue(t.size(), "amt", amt);
                    // Only the offset line gets a description, taken from the message resource.
                    t.setValue(t.size(), "accDesc", CawGlobal.getMess("ce01_ac.plAccUnAppPro"));
                    t.setValue(t.size(), "accId", targetAccId);
                    t.setValue(t.size(), "curId", domCurId);
                    t.setValue(t.size(), "rate", 1);
                    t.setValue(t.size(), "tDate", DateLib.parseDate(eDate));
                    t.setValue(t.size(), "cnDeptId", result.getValue(i, "cnDeptId"));
                    t.setValue(t.size(), "virDeptId", result.getValue(i, "virDeptId"));
                    t.setValue(t.size(), "debtorType", result.getValue(i, "debtorType"));
                    t.setValue(t.size(), "creditorType", result.getValue(i, "creditorType"));
                    t.setValue(t.size(), "cusId", result.getValue(i, "cusId"));
                    t.setValue(t.size(), "venId", result.getValue(i, "venId"));
                    t.setValue(t.size(), "proId", result.getValue(i, "proId"));
                    t.setValue(t.size(), "staffId", result.getValue(i, "staffId"));
                    t.setValue(t.size(), "postStatus", "P");
                    t.setValue(t.size(), "AI1", result.getValue(i, "AI1"));
                    t.setValue(t.size(), "AI2", result.getValue(i, "AI2"));
                    t.setValue(t.size(), "AI3", result.getValue(i, "AI3"));
                    t.setValue(t.size(), "AI4", result.getValue(i, "AI4"));
                    t.setValue(t.size(), "AI5", result.getValue(i, "AI5"));
                    t.setValue(t.size(), "AI6", result.getValue(i, "AI6"));
                    t.setValue(t.size(), "AI7", result.getValue(i, "AI7"));
                    t.setValue(t.size(), "AI8", result.getValue(i, "AI8"));
                    t.setValue(t.size(), "AI9", result.getValue(i, "AI9"));
                    t.setValue(t.size(), "AI10", result.getValue(i, "AI10"));
                    t.setValue(t.size(), "AI11", result.getValue(i, "AI11"));
                    t.setValue(t.size(), "AI12", result.getValue(i, "AI12"));
                    t.setValue(t.size(), "AI13", result.getValue(i, "AI13"));
                    t.setValue(t.size(), "AI14", result.getValue(i, "AI14"));
                    t.setValue(t.size(), "AI15", result.getValue(i, "AI15"));
                    t.setValue(t.size(), "AI16", result.getValue(i, "AI16"));
                    t.setValue(t.size(), "AI17", result.getValue(i, "AI17"));
                    t.setValue(t.size(), "AI18", result.getValue(i, "AI18"));
                    t.setValue(t.size(), "AI19", result.getValue(i, "AI19"));
                    t.setValue(t.size(), "AI20", result.getValue(i, "AI20"));
                    t.setValue(t.size(), "AI21", result.getValue(i, "AI21"));
                    t.setValue(t.size(), "AI22", result.getValue(i, "AI22"));
                    t.setValue(t.size(), "AI23", result.getValue(i, "AI23"));
                    t.setValue(t.size(), "AI24", result.getValue(i, "AI24"));
                    t.setValue(t.size(), "AI25", result.getValue(i, "AI25"));
                    t.setValue(t.size(), "AI26", result.getValue(i, "AI26"));
                    t.setValue(t.size(), "AI27", result.getValue(i, "AI27"));
                    t.setValue(t.size(), "AI28", result.getValue(i, "AI28"));
                    t.setValue(t.size(), "AI29", result.getValue(i, "AI29"));
                    t.setValue(t.size(), "AI30", result.getValue(i, "AI30"));
                }
            }
            // No lines means nothing to post, either because every balance rounded to zero or
            // because targetAccId was 0; the result then carries a single failed-save message.
            if (t.size() == 0) {
                saveResult.setPass(false);
                List<CheckMsg> checkMsgList = new ArrayList<>();
                CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.NoRecord"));
                msg.setInfo_desc(CawGlobal.getMess("ce01_core.NoRecord"));
                msg.setPass(false);
                checkMsgList.add(msg);
                saveResult.setMsgs(checkMsgList);
            } else {
                // Default date fields are set on both tables before the checkers run, so the
                // checkers see the filled entity.
                MacUtil.setDefDate("maint", maint);
                MacUtil.setDefDate("t", t);
                SeSaveParam tempSaveParam = new SeSaveParam("jl");
                tempSaveParam.setMenuCode("jl");
                tempSaveParam.setSqlEntity(entityResult.getEntity());
                // The flag is placed in the JSON parameters before the checkers run, so the
                // before-save checkers can read it.
                tempSaveParam.getJsonParam().put("skipLockDateChecking", true);
                // The before-save checkers record their pass flag and messages on tempSaveParam,
                // and the entity is saved only when they pass.
                CheckerLib.runChecker(tempSaveParam, CheckType.SAVE, CheckRange.BEFORE);
                if (tempSaveParam.isPass()) {
                    // On a pass, the CRUD bean's own result replaces saveResult, including any
                    // failure it reports.
                    saveResult = curdEJB.updateEntity(tempSaveParam);
                    if (!saveResult.isPass()) {
                        for (CheckMsg tempMsg : saveResult.getMsgs()) {
                            if (tempMsg.isPass()) {
                            }
                        }
                    }
                } else {
                    // When the checkers fail, a no-record message is placed first, followed by all
                    // of the checkers' messages.
                    saveResult.setPass(false);
                    List<CheckMsg> checkMsgList = new ArrayList<>();
                    CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.NoRecord"));
                    msg.setInfo_desc(CawGlobal.getMess("ce01_core.NoRecord"));
                    msg.setPass(false);
                    checkMsgList.add(msg);
                    checkMsgList.addAll(tempSaveParam.getMsgs());
                    saveResult.setMsgs(checkMsgList);
                }
            }
        } else {
            // Reached when getPeriodVoucher returns null or an empty table.
            saveResult.setPass(false);
            List<CheckMsg> checkMsgList = new ArrayList<>();
            CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.NoRecord"));
            msg.setInfo_desc(CawGlobal.getMess("ce01_core.NoRecord"));
            msg.setPass(false);
            checkMsgList.add(msg);
            saveResult.setMsgs(checkMsgList);
        }
        // The response status is OK in every branch; success or failure is carried only by the
        // pass flag and messages in the JSON body.
        return Response.ok(MacJSONUtil.objectToJson(saveResult)).build();
    }

    public Response wsGetVoucherMaxDate(long beId) {

        // Serializes whatever getVoucherMaxDate returns, including its empty-time default.
        return Response.ok(MacJSONUtil.objectToJson(getVoucherMaxDate(beId))).build();
    }

    public Date getVoucherMaxDate(long beId) {
        // Falls back to DateLib.getEmptyTime, and is replaced only when the query returns at least
        // one row.
        Date maxDate = DateLib.getEmptyTime();
        // Latest transaction date among the t rows of this business entity.
        String sql = "SELECT MAX(a.tDate) maxDate FROM t a WHERE a.beId = " + beId;
        SqlTable result = CawDs.getSqlResult(sql);
        if (result != null && result.size() > 0) {
            maxDate = (Date) result.getObject(1, "maxDate");
        }
        return maxDate;
    }

    public SqlTable check_extraPrd_status(long beId) {
        // The period type decides which period column of t is joined below.
        String accPrdType = AccPeriodUtil.getMainAccountPeriodType(beId);

        StringBuffer buf = new StringBuffer();
        buf.append(" select a.id");
        buf.append(" from accprd a, t b ");
        buf.append(" where a.beId = " + beId);
        buf.append(" \tand a.accPrdType = '" + accPrdType + "'");
        buf.append("   and a.isExtra = 1");
        buf.append("   and b.beId = " + beId);
        buf.append("   and b.isMainAccPrdExtra = 1");
        // Monthly and weekly types join accprd to t on the matching period id column.
        if (accPrdType.equals("monthly")) {
            buf.append("   and a.id = b.monthlyPeriodId");
        } else if (accPrdType.equals("weekly")) {
            buf.append("   and a.id = b.weeklyPeriodId");
        } else {
            // Any other period type gets an always-false condition, so the query returns no rows
            // instead of failing.
            buf.append("   and 1 = 2");
        }
        // Grouping by a.id lists each extra period id once, however many t rows point to it.
        buf.append(" group by a.id;");
        return CawDs.getSqlResult(buf.toString());
    }

    // Looks in tableName for other rows that share codeVal, leaving out the row with the given id,
    // and returns their id, module, beId and code; an empty table means the code is not used
    // elsewhere.
    public SqlTable getJlCodeDupTable(long beId, String tableName, long id, String codeVal, final String[] excludeModules) {
        StringBuffer sb = new StringBuffer();
        sb.append("select id, ce01Module, beId, code from ").append(tableName);
        sb.append(" where id != ").append(id);
        // A beId of 0 or less leaves out the business entity filter, so the search spans all
        // entities.
        if (beId > 0) {
            sb.append(" and beId = ").append(beId);
        }
        // After escaping with StringLib.replaceSqlStr, the code is compared as an N-prefixed
        // national character literal.
        sb.append(" and code").append(" = N'").append(StringLib.replaceSqlStr(codeVal)).append("'");
        // A null or empty excludeModules adds no module filter; with two entries the clause
        // becomes ce01Module not in (N'x', N'y').
        if (excludeModules != null && excludeModules.length > 0) {
            sb.append(" and ce01Module not in (");
            for (int i = 0; i < excludeModules.length; i++) {
                // A separator comes before every entry except the first.
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append("N'").append(StringLib.replaceSqlStr(excludeModules[i])).append("'");
            }
            sb.append(")");
        }
        return CawDs.getSqlResult(sb.toString());
    }
}
