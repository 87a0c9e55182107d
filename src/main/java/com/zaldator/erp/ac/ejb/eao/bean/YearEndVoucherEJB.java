/*
 * Builds, saves and reverses year-end closing vouchers, and keeps the posted flags on accounting
 * periods and the entity's posted date in step with them. generateByAccPeriod resolves the period
 * ids and reads closing balances through a stored procedure. It turns each nonzero balance into a
 * line that clears it plus a merged line on the target account, optionally adds next-day rows and
 * flips signs by account direction, then saves the journal through the injected CRUD bean. After a
 * passing save, or after reverse deletes a voucher, updateCache sets or clears isPostPl on accprd
 * rows, reloads the cached period table and recomputes the posted date through updatePostPlDate.
 * When posting, it may also move a frozen date forward. The deprecated entry points pass their
 * positional flags into the same JSON or CALL argument form.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.ejb.checker.voucher.VoucherLib;
import com.zaldator.erp.ac.share.interfaces.GenerateVoucher;
import com.zaldator.erp.ac.share.interfaces.local.YearEndVoucherLocal;
import com.zaldator.erp.ac.share.interfaces.restful.YearEndVoucherRestful;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.local.FrozenPeriodLocal;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.server.cluster.ErpClusterEvent;
import com.zaldator.erp.core.share.util.AccPeriodUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.Date;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

@Stateless(name = "ce01_ac/YearEndVoucherEJB")
@Local({YearEndVoucherLocal.class, YearEndVoucherRestful.class})
public class YearEndVoucherEJB implements YearEndVoucherLocal, YearEndVoucherRestful {
    // Container-injected CRUD bean that creates, updates and deletes the "jl" journal entity, both
    // for generation and for reversal.
    @EJB CawEntityCurdAction curdEJB;
    // Used only by updateCache, to save a frozen date after a posting.
    @EJB
    protected FrozenPeriodLocal frozenPeriodLocal;

    // Deprecated positional form of generateByAccPeriod: it packs every argument into a JSON
    // object and delegates, so both paths share one implementation. No postPlDirType key is set,
    // so the direction flip in generateByAccPeriod is not applied. No accPrdIds key is set either,
    // so no caller-supplied id list is passed.
    @Deprecated
    public Response generateByPeriod(
            long beId,
            long startAccPeriodId,
            long endAccPeriodId,
            long staffId,
            String jlCode,
            long jlType,
            long targetAccId,
            boolean dept,
            boolean cus,
            boolean ven,
            boolean pro,
            boolean staff,
            boolean virDept,
            boolean ai1,
            boolean ai2,
            boolean ai3,
            boolean ai4,
            boolean ai5,
            boolean ai6,
            boolean ai7,
            boolean ai8,
            boolean ai9,
            boolean ai10,
            boolean ai11,
            boolean ai12,
            boolean ai13,
            boolean ai14,
            boolean ai15,
            boolean ai16,
            boolean ai17,
            boolean ai18,
            boolean ai19,
            boolean ai20,
            boolean ai21,
            boolean ai22,
            boolean ai23,
            boolean ai24,
            boolean ai25,
            boolean ai26,
            boolean ai27,
            boolean ai28,
            boolean ai29,
            boolean ai30,
            long virDeptId
    ) {
        final JSONObject jsonObj = new JSONObject();
        jsonObj.put("startAccPeriodId", startAccPeriodId);
        jsonObj.put("endAccPeriodId", endAccPeriodId);
        jsonObj.put("jlCode", jlCode);
        jsonObj.put("jlType", jlType);
        jsonObj.put("staffId", staffId);

        // targetAccId is stored as a string. generateByAccPeriod reads it back with getLongValue,
        // which parses a numeric string, so "42" becomes 42.
        jsonObj.put("targetAccId", targetAccId + "");

        // Flags are written as "true"/"false" strings and read back with getBooleanValue, which
        // accepts those strings.
        jsonObj.put("dept", dept ? "true" : "false");
        jsonObj.put("cus", cus ? "true" : "false");
        jsonObj.put("ven", ven ? "true" : "false");
        jsonObj.put("pro", pro ? "true" : "false");
        jsonObj.put("staff", staff ? "true" : "false");
        jsonObj.put("virDept", virDept ? "true" : "false");
        jsonObj.put("ai1", ai1 ? "true" : "false");
        jsonObj.put("ai2", ai2 ? "true" : "false");
        jsonObj.put("ai3", ai3 ? "true" : "false");
        jsonObj.put("ai4", ai4 ? "true" : "false");
        jsonObj.put("ai5", ai5 ? "true" : "false");
        jsonObj.put("ai6", ai6 ? "true" : "false");
        jsonObj.put("ai7", ai7 ? "true" : "false");
        jsonObj.put("ai8", ai8 ? "true" : "false");
        jsonObj.put("ai9", ai9 ? "true" : "false");
        jsonObj.put("ai10", ai10 ? "true" : "false");
        jsonObj.put("ai11", ai11 ? "true" : "false");
        jsonObj.put("ai12", ai12 ? "true" : "false");
        jsonObj.put("ai13", ai13 ? "true" : "false");
        jsonObj.put("ai14", ai14 ? "true" : "false");
        jsonObj.put("ai15", ai15 ? "true" : "false");
        jsonObj.put("ai16", ai16 ? "true" : "false");
        jsonObj.put("ai17", ai17 ? "true" : "false");
        jsonObj.put("ai18", ai18 ? "true" : "false");
        jsonObj.put("ai19", ai19 ? "true" : "false");
        jsonObj.put("ai20", ai20 ? "true" : "false");
        jsonObj.put("ai21", ai21 ? "true" : "false");
        jsonObj.put("ai22", ai22 ? "true" : "false");
        jsonObj.put("ai23", ai23 ? "true" : "false");
        jsonObj.put("ai24", ai24 ? "true" : "false");
        jsonObj.put("ai25", ai25 ? "true" : "false");
        jsonObj.put("ai26", ai26 ? "true" : "false");
        jsonObj.put("ai27", ai27 ? "true" : "false");
        jsonObj.put("ai28", ai28 ? "true" : "false");
        jsonObj.put("ai29", ai29 ? "true" : "false");
        jsonObj.put("ai30", ai30 ? "true" : "false");
        // An empty description ends up as accDesc on every generated line and target row.
        jsonObj.put("bDesc", "");
        jsonObj.put("virDeptId", virDeptId);
        // The response comes straight from generateByAccPeriod, including its null returns.
        return generateByAccPeriod(beId, JSON.toJSONString(jsonObj));
    }

    // Deprecated direct query of closing balances for a comma-separated list of period ids. Each
    // flag becomes a 1 or 0 argument in the fixed order dept, cus, ven, pro, staff, virDept, ai1
    // to ai30, so this order must match the procedure's parameter list.
    @Deprecated
    public SqlTable getClosingBalanceByPeriod(
            Long beId,
            String accPrdIds,
            boolean dept,
            boolean cus,
            boolean ven,
            boolean pro,
            boolean staff,
            boolean virDept,
            boolean ai1,
            boolean ai2,
            boolean ai3,
            boolean ai4,
            boolean ai5,
            boolean ai6,
            boolean ai7,
            boolean ai8,
            boolean ai9,
            boolean ai10,
            boolean ai11,
            boolean ai12,
            boolean ai13,
            boolean ai14,
            boolean ai15,
            boolean ai16,
            boolean ai17,
            boolean ai18,
            boolean ai19,
            boolean ai20,
            boolean ai21,
            boolean ai22,
            boolean ai23,
            boolean ai24,
            boolean ai25,
            boolean ai26,
            boolean ai27,
            boolean ai28,
            boolean ai29,
            boolean ai30
    ) {
        // the id list is embedded in the statement, so only digits, commas and blanks are accepted
        if (accPrdIds != null && !accPrdIds.matches("[0-9,\\s]*")) {
            // A rejected id list yields null rather than an empty table, so callers have to check
            // for null.
            return null;
        }
        // For beId 7, ids "5,6" and only dept set, the statement reads CALL
        // getClosingBalanceByAccPrd (7, '5,6', 1, 0, 0, 0, 0, 0, followed by thirty zeros.
        final String sql = "CALL getClosingBalanceByAccPrd ("
                + beId + ", "
                + "'" + accPrdIds + "', "
                + (dept ? 1 : 0) + ", "
                + (cus ? 1 : 0) + ", "
                + (ven ? 1 : 0) + ", "
                + (pro ? 1 : 0) + ", "
                + (staff ? 1 : 0) + ", "
                + (virDept ? 1 : 0) + ", "
                + (ai1 ? 1 : 0) + ", "
                + (ai2 ? 1 : 0) + ", "
                + (ai3 ? 1 : 0) + ", "
                + (ai4 ? 1 : 0) + ", "
                + (ai5 ? 1 : 0) + ", "
                + (ai6 ? 1 : 0) + ", "
                + (ai7 ? 1 : 0) + ", "
                + (ai8 ? 1 : 0) + ", "
                + (ai9 ? 1 : 0) + ", "
                + (ai10 ? 1 : 0) + ", "
                + (ai11 ? 1 : 0) + ", "
                + (ai12 ? 1 : 0) + ", "
                + (ai13 ? 1 : 0) + ", "
                + (ai14 ? 1 : 0) + ", "
                + (ai15 ? 1 : 0) + ", "
                + (ai16 ? 1 : 0) + ", "
                + (ai17 ? 1 : 0) + ", "
                + (ai18 ? 1 : 0) + ", "
                + (ai19 ? 1 : 0) + ", "
                + (ai20 ? 1 : 0) + ", "
                + (ai21 ? 1 : 0) + ", "
                + (ai22 ? 1 : 0) + ", "
                + (ai23 ? 1 : 0) + ", "
                + (ai24 ? 1 : 0) + ", "
                + (ai25 ? 1 : 0) + ", "
                + (ai26 ? 1 : 0) + ", "
                + (ai27 ? 1 : 0) + ", "
                + (ai28 ? 1 : 0) + ", "
                + (ai29 ? 1 : 0) + ", "
                + (ai30 ? 1 : 0) + ")";
        return CawDs.getSqlResult(sql);
    }

    // Same argument layout as getClosingBalanceByPeriod but calls the per-currency procedure.
    // generateByAccPeriod reads sumAmt, sumDomAmt, rate, accId, curId, openAccId and the dimension
    // columns from its rows. It has no id-list check of its own: its only caller either validates
    // accPrdIds or builds the list from numeric period ids.
    private SqlTable getClosingBalanceByPrdCur(
            Long beId,
            String accPrdIds,
            boolean dept,
            boolean cus,
            boolean ven,
            boolean pro,
            boolean staff,
            boolean virDept,
            boolean ai1,
            boolean ai2,
            boolean ai3,
            boolean ai4,
            boolean ai5,
            boolean ai6,
            boolean ai7,
            boolean ai8,
            boolean ai9,
            boolean ai10,
            boolean ai11,
            boolean ai12,
            boolean ai13,
            boolean ai14,
            boolean ai15,
            boolean ai16,
            boolean ai17,
            boolean ai18,
            boolean ai19,
            boolean ai20,
            boolean ai21,
            boolean ai22,
            boolean ai23,
            boolean ai24,
            boolean ai25,
            boolean ai26,
            boolean ai27,
            boolean ai28,
            boolean ai29,
            boolean ai30
    ) {
        String sql = "CALL getClosingBalanceByPrdCur ("
                + beId + ", "
                + "'" + accPrdIds + "', "
                + (dept ? 1 : 0) + ", "
                + (cus ? 1 : 0) + ", "
                + (ven ? 1 : 0) + ", "
                + (pro ? 1 : 0) + ", "
                + (staff ? 1 : 0) + ", "
                + (virDept ? 1 : 0) + ", "
                + (ai1 ? 1 : 0) + ", "
                + (ai2 ? 1 : 0) + ", "
                + (ai3 ? 1 : 0) + ", "
                + (ai4 ? 1 : 0) + ", "
                + (ai5 ? 1 : 0) + ", "
                + (ai6 ? 1 : 0) + ", "
                + (ai7 ? 1 : 0) + ", "
                + (ai8 ? 1 : 0) + ", "
                + (ai9 ? 1 : 0) + ", "
                + (ai10 ? 1 : 0) + ", "
                + (ai11 ? 1 : 0) + ", "
                + (ai12 ? 1 : 0) + ", "
                + (ai13 ? 1 : 0) + ", "
                + (ai14 ? 1 : 0) + ", "
                + (ai15 ? 1 : 0) + ", "
                + (ai16 ? 1 : 0) + ", "
                + (ai17 ? 1 : 0) + ", "
                + (ai18 ? 1 : 0) + ", "
                + (ai19 ? 1 : 0) + ", "
                + (ai20 ? 1 : 0) + ", "
                + (ai21 ? 1 : 0) + ", "
                + (ai22 ? 1 : 0) + ", "
                + (ai23 ? 1 : 0) + ", "
                + (ai24 ? 1 : 0) + ", "
                + (ai25 ? 1 : 0) + ", "
                + (ai26 ? 1 : 0) + ", "
                + (ai27 ? 1 : 0) + ", "
                + (ai28 ? 1 : 0) + ", "
                + (ai29 ? 1 : 0) + ", "
                + (ai30 ? 1 : 0) + ")";
        return CawDs.getSqlResult(sql);
    }

    // Returns closing balances as at a date. An empty date is replaced by DateLib.getEmptyTime(),
    // so the procedure always receives a formatted date string.
    public SqlTable getClosingBalanceByAsAt(long beId, Date asAt) {
        if (DateLib.isEmptyDate(asAt)) {
            asAt = DateLib.getEmptyTime();
        }
        String sql = "CALL getClosingBalanceByAsAt (" + beId + ", '"+ DateLib.dateToString(asAt) +"')";
        return CawDs.getSqlResult(sql);
    }

    // Lists the entity's year-end vouchers, with each profit-and-loss account found on their lines
    // reported as targetAccId. Only headers with yearEndVoucherFromPeriod above zero qualify,
    // which is the case for headers written by generateByAccPeriod with a nonzero start period.
    public SqlTable getYearEndVoucher(long beId) {
        final StringBuffer buf = new StringBuffer();
        // distinct collapses repeated lines of one voucher on one account into a single row. A
        // voucher with lines on two profit-and-loss accounts still yields two rows.
        buf.append("select distinct a.id, a.code, a.tDate, a.monthlyPeriodId, a.weeklyPeriodId ");
        buf.append(", a.yearEndVoucherFromPeriod, a.yearEndVoucherToPeriod, b.accId as targetAccId ");
        buf.append("from maint a, t b, chacc c ");
        buf.append("where a.beId = " + beId);
        buf.append(" and a.yearEndVoucherFromPeriod > 0");
        buf.append(" and a.id = b.hId");
        buf.append(" and b.accId = c.id");
        buf.append(" and c.profitLoss = 1");
        return CawDs.getSqlResult(buf.toString());
    }

    // Deletes a year-end voucher and then clears the posted flags from its period onward, through
    // updateCache with isPostPl 0.
    public Response reverse(long beId, long voucherId, long accPrdId) {
        CheckResult saveResult = new CheckResult();
        if (voucherId > 0) {
            // When found, the start period stored on the voucher header replaces the passed
            // accPrdId, so the reset starts at the voucher's own start period. If no row is found,
            // the caller's value is kept.
            SqlTable table = CawDs.getSqlResult("select yearEndVoucherFromPeriod from maint where id = " + voucherId + ";");
            if (table != null && table.size() > 0) {
                accPrdId = table.getLong(1, "yearEndVoucherFromPeriod");
            }
            SeDeleteParam tempDeleteParam = new SeDeleteParam("jl");
            tempDeleteParam.setMenuCode("jl");
            tempDeleteParam.setEntityId(voucherId);
            // These flags tell the delete that it comes from year-end reversal and ask it to skip
            // the lock-date check, matching the flags the save sets in generateByAccPeriod.
            tempDeleteParam.getJsonParam().put("reverseFromYearEndPosting", true);
            tempDeleteParam.getJsonParam().put("skipLockDateChecking", true);
            saveResult = curdEJB.deleteEntity(tempDeleteParam);
        }

        // With voucherId 0 nothing is deleted and saveResult is still the fresh CheckResult. The
        // cache is reset only when the result passes and a nonzero period id is known.
        if (saveResult.isPass() && ConvertLib.toLong(accPrdId) != 0) {
            updateCache(beId, ConvertLib.toLong(accPrdId), 0);
        }
        // The CheckResult is serialized to JSON inside a 200 response, whether or not it passed.
        return Response.ok(MacJSONUtil.objectToJson(saveResult)).build();
    }

    // Main generation path. The JSON carries period ids, voucher code and type, staffId,
    // virDeptId, target account, description, an optional accPrdIds list, postPlDirType and the
    // dimension flags. Returns null when the id list is rejected or no period is found; otherwise
    // a 200 response with the save result and any message from the cache update.
    public Response generateByAccPeriod(long beId, String jsonStr) {
        final JSONObject jsonObj = JSON.parseObject(jsonStr);
        final long startAccPeriodId = jsonObj.getLongValue("startAccPeriodId");
        final long endAccPeriodId = jsonObj.getLongValue("endAccPeriodId");
        final String jlCode = jsonObj.getString("jlCode");
        final long jlType = jsonObj.getLongValue("jlType");
        final long staffId = jsonObj.getLongValue("staffId");
        final long virDeptId = jsonObj.getLongValue("virDeptId");

        // A targetAccId of 0 later empties the balance table, so no lines are built for it.
        final long targetAccId = jsonObj.getLongValue("targetAccId");

        final String bDesc = jsonObj.getString("bDesc");

        final String postPlDirType = jsonObj.getString("postPlDirType");

        // A supplied id list takes precedence over the start/end range, which is only used when
        // the list is empty.
        String accPrdIds = ConvertLib.toString(jsonObj.getString("accPrdIds"));
        // the id list is embedded in the statement, so only digits, commas and blanks are accepted
        if (accPrdIds != null && !accPrdIds.matches("[0-9,\\s]*")) {
            return null;
        }

        boolean dept = jsonObj.getBooleanValue("dept");
        boolean cus = jsonObj.getBooleanValue("cus");
        boolean ven = jsonObj.getBooleanValue("ven");
        boolean pro = jsonObj.getBooleanValue("pro");
        boolean staff = jsonObj.getBooleanValue("staff");
        boolean virDept = jsonObj.getBooleanValue("virDept");

        boolean ai1 = jsonObj.getBooleanValue("ai1");
        boolean ai2 = jsonObj.getBooleanValue("ai2");
        boolean ai3 = jsonObj.getBooleanValue("ai3");
        boolean ai4 = jsonObj.getBooleanValue("ai4");
        boolean ai5 = jsonObj.getBooleanValue("ai5");
        boolean ai6 = jsonObj.getBooleanValue("ai6");
        boolean ai7 = jsonObj.getBooleanValue("ai7");
        boolean ai8 = jsonObj.getBooleanValue("ai8");
        boolean ai9 = jsonObj.getBooleanValue("ai9");
        boolean ai10 = jsonObj.getBooleanValue("ai10");
        boolean ai11 = jsonObj.getBooleanValue("ai11");
        boolean ai12 = jsonObj.getBooleanValue("ai12");
        boolean ai13 = jsonObj.getBooleanValue("ai13");
        boolean ai14 = jsonObj.getBooleanValue("ai14");
        boolean ai15 = jsonObj.getBooleanValue("ai15");
        boolean ai16 = jsonObj.getBooleanValue("ai16");
        boolean ai17 = jsonObj.getBooleanValue("ai17");
        boolean ai18 = jsonObj.getBooleanValue("ai18");
        boolean ai19 = jsonObj.getBooleanValue("ai19");
        boolean ai20 = jsonObj.getBooleanValue("ai20");
        boolean ai21 = jsonObj.getBooleanValue("ai21");
        boolean ai22 = jsonObj.getBooleanValue("ai22");
        boolean ai23 = jsonObj.getBooleanValue("ai23");
        boolean ai24 = jsonObj.getBooleanValue("ai24");
        boolean ai25 = jsonObj.getBooleanValue("ai25");
        boolean ai26 = jsonObj.getBooleanValue("ai26");
        boolean ai27 = jsonObj.getBooleanValue("ai27");
        boolean ai28 = jsonObj.getBooleanValue("ai28");
        boolean ai29 = jsonObj.getBooleanValue("ai29");
        boolean ai30 = jsonObj.getBooleanValue("ai30");

        // Whether the end period is an extra period decides which periods join the range, whether
        // next-day rows are added, and how updateCache selects rows.
        boolean isEndPeriodExtra = AccPeriodUtil.isExtraAccPeriod(beId, endAccPeriodId);
        boolean monthlyEnabled = AccPeriodUtil.isPeriodEnabled(beId, "monthly");
        boolean weeklyEnabled = AccPeriodUtil.isPeriodEnabled(beId, "weekly");
        String mainAccPeriodType = AccPeriodUtil.getMainAccountPeriodType(beId);
        // For main type "monthly" this gives "monthlyPeriodId", the field that receives
        // endAccPeriodId on the header and on each line.
        String mainAccPrdFieldName = mainAccPeriodType + "PeriodId";

        if (StringLib.isEmpty(accPrdIds)) {
            int startFinYear = AccPeriodUtil.getAccPrdFinYear(beId, startAccPeriodId);
            int endFinYear = AccPeriodUtil.getAccPrdFinYear(beId, endAccPeriodId);
            int startAccPeriod = AccPeriodUtil.getAccPrdAccPeriod(beId, startAccPeriodId);
            int endAccPeriod = AccPeriodUtil.getAccPrdAccPeriod(beId, endAccPeriodId);

            // Periods are compared as finYear*10000+accPeriod. Year 7 period 3 gives 70003 and
            // year 8 period 1 gives 80001, so the ordering holds across years as long as accPeriod
            // stays below 10000.
            int startPeriodBase = (startFinYear * 10000) + (startAccPeriod);
            int endPeriodBase = (endFinYear * 10000) + (endAccPeriod);

            // Every period of the main type is scanned, and any whose number lies inside the
            // inclusive range is appended by id.
            SqlTable allAccPrd = AccPeriodUtil.getAccPrd(beId, mainAccPeriodType);
            if (allAccPrd != null && allAccPrd.size() > 0) {
                for (int i = 1; i <= allAccPrd.size(); i++) {
                    int curFinYear = allAccPrd.getInteger(i, "finYear");
                    int curAccPeriod = allAccPrd.getInteger(i, "accPeriod");
                    int curPeriodNum = (curFinYear * 10000) + curAccPeriod;
                    boolean isCurPeriodExtra = allAccPrd.getBoolean(i, "isExtra");
                    long curAccPrdId = allAccPrd.getLong(i, "id");
                    if (startPeriodBase <= curPeriodNum && curPeriodNum <= endPeriodBase) {
                        // only period with same extra setting with end period can be selected.
                        if (isEndPeriodExtra == isCurPeriodExtra) {
                            // Ids are joined with commas and no leading comma, e.g. "11,12,13".
                            accPrdIds += StringLib.isEmpty(accPrdIds) ? curAccPrdId : "," + curAccPrdId;
                        }
                    }
                }
            }
        }

        // With no periods there is no voucher, no cache update and a null response.
        if (StringLib.isEmpty(accPrdIds)) {
            return null;
        }

        SqlTable result = getClosingBalanceByPrdCur(beId, accPrdIds,
                dept, cus, ven, pro, staff, virDept,
                ai1, ai2, ai3, ai4, ai5, ai6, ai7, ai8, ai9, ai10,
                ai11, ai12, ai13, ai14, ai15, ai16, ai17, ai18, ai19, ai20,
                ai21, ai22, ai23, ai24, ai25, ai26, ai27, ai28, ai29, ai30
        );
        // Stays a fresh result when no voucher is saved, and is then what decides whether the
        // cache update runs.
        CheckResult saveResult = new CheckResult();
        int amtDecimal = MacUtil.getAmtDecimal(beId);

        // Voucher and line dates use the end date of the end period. The other period type's ids
        // are looked up for that date so that header and lines can carry both types.
        Date eDate = AccPeriodUtil.getAccPrdEndDate(beId, endAccPeriodId);
        // Row 1 supplies the monthly and weekly period ids that cover eDate.
        SqlTable getAltPeriod = MacUtil.getAccprdTable(beId, eDate);
        long altMonthlyPeriodId = getAltPeriod.getLong(1, "monthlyPeriodId");
        long altWeeklyPeriodId =  getAltPeriod.getLong(1, "weeklyPeriodId");

        if (result != null && result.size() > 0) {
            // Clearing the table skips the line loop, so the save below only runs if the freshly
            // created line table is not empty.
            if (targetAccId == 0) {
                result.clear();
            }

            // A new journal entity is built in memory. Nothing is stored until updateEntity at the
            // end.
            final SeCreateParam tempCreateParam = new SeCreateParam("jl");
            EntityResult entityResult = curdEJB.createEntity(tempCreateParam);
            final SqlTable maint = entityResult.getEntity().getMainData();
            final SqlTable t = entityResult.getEntity().getData("t");
            // openAccId is a working column added to the line table. It carries each balance's
            // opening account into the next-day rows, and is set to 0 on target-account rows so
            // they get no next-day pair.
            t.addField(new SqlTableField("openAccId", Long.class));

            maint.setValue(1, "beId", beId);
            maint.setValue(1, "code", jlCode);
            maint.setValue(1, "doctypeId", jlType);

            maint.setValue(1, "staffId", staffId);
            maint.setValue(1, "rate", 1);
            maint.setValue(1, "tDate", eDate);
            // The header is written as already posted, with the current time and user.
            maint.setValue(1, "postStatus", "P");
            maint.setValue(1, "postDate", DateLib.getCurTime());
            maint.setValue(1, "postUid", CawContext.getUser().getUid());
            maint.setValue(1, "yearEndVoucher", true);
            maint.setValue(1, "voucherType", "yearEndVoucher");
            // These two period ids mark the header as a year-end voucher; reverse reads back the
            // start one.
            maint.setValue(1, "yearEndVoucherFromPeriod", startAccPeriodId);
            maint.setValue(1, "yearEndVoucherToPeriod", endAccPeriodId);
            maint.setValue(1, "virDeptId", virDeptId);

            long domCurId = MacUtil.getDomCurId(beId);

            // Only the main period field gets endAccPeriodId. The other type's field gets the id
            // covering eDate, but only when that type is enabled.
            if (maint.isFieldExist(mainAccPrdFieldName)) {
                maint.setValue(1, mainAccPrdFieldName, endAccPeriodId);
                if (mainAccPrdFieldName.equals("monthlyPeriodId")) {
                    if (weeklyEnabled) {
                        maint.setValue(1, "weeklyPeriodId", altWeeklyPeriodId);
                    }
                } else if (mainAccPrdFieldName.equals("weeklyPeriodId")) {
                    if (monthlyEnabled) {
                        maint.setValue(1, "monthlyPeriodId", altMonthlyPeriodId);
                    }
                }
            }

            // A code is generated only when jlCode was empty. This happens after the header fields
            // are filled, since genCode receives the whole header row.
            if (maint.getValueStr(1, "code").isEmpty()) {
                final String code = VoucherLib.genCode(maint, "accDF");
                maint.setValue(1, "code", code);
            }


            // Each balance row gives one line that clears it, plus a new or merged row on the
            // target account.
            for (int i = 1; i <= result.size(); i++) {
                // Both amounts are rounded to the entity's decimals before the zero test. With 2
                // decimals, a balance of 0.004 whose amt also rounds to zero is skipped.
                double domAmt = MathLib.round(result.getDouble(i, "sumDomAmt"), amtDecimal);
                double amt = MathLib.round(result.getDouble(i, "sumAmt"), amtDecimal);
                double rate = MathLib.round(result.getDouble(i, "rate"), 8);
                if (amt == 0 && domAmt == 0) {
                    continue;
                }
                final int newRowIndex = t.addRow();
                t.setValue(newRowIndex, "amt", MathLib.abs(amt));
                t.setValue(newRowIndex, "domAmt", MathLib.abs(domAmt));
                // Amounts are stored as absolute values with c_d as the sign, so amount*c_d is the
                // signed value. A balance with domAmt 100 gives 100 with c_d -1, i.e. signed -100,
                // clearing it. A balance with domAmt 0 but nonzero amt still gets a line here; the
                // zero sweep below removes it.
                t.setValue(newRowIndex, "c_d", domAmt > 0 ? -1 : 1);
                t.setValue(newRowIndex, "accDesc", bDesc);
                t.setValue(newRowIndex, "accId", result.getValue(i, "accId"));
                t.setValue(newRowIndex, "curId", result.getValue(i, "curId"));
                t.setValue(newRowIndex, "rate", rate);
                t.setValue(newRowIndex, "tDate", eDate);
                t.setValue(newRowIndex, "cnDeptId", result.getValue(i, "cnDeptId"));
                t.setValue(newRowIndex, "debtorType", result.getValue(i, "debtorType"));
                t.setValue(newRowIndex, "creditorType", result.getValue(i, "creditorType"));
                t.setValue(newRowIndex, "cusId", result.getValue(i, "cusId"));
                t.setValue(newRowIndex, "venId", result.getValue(i, "venId"));
                t.setValue(newRowIndex, "proId", result.getValue(i, "proId"));
                t.setValue(newRowIndex, "staffId", result.getValue(i, "staffId"));
                t.setValue(newRowIndex, "virDeptId", result.getValue(i, "virDeptId"));
                t.setValue(newRowIndex, "postStatus", "P");
                // Copied from the balance row so the next-day step knows which account receives
                // the opening amount.
                t.setValue(newRowIndex, "openAccId", result.getValue(i, "openAccId"));
                t.setValue(newRowIndex, "AI1", result.getValue(i, "AI1"));
                t.setValue(newRowIndex, "AI2", result.getValue(i, "AI2"));
                t.setValue(newRowIndex, "AI3", result.getValue(i, "AI3"));
                t.setValue(newRowIndex, "AI4", result.getValue(i, "AI4"));
                t.setValue(newRowIndex, "AI5", result.getValue(i, "AI5"));
                t.setValue(newRowIndex, "AI6", result.getValue(i, "AI6"));
                t.setValue(newRowIndex, "AI7", result.getValue(i, "AI7"));
                t.setValue(newRowIndex, "AI8", result.getValue(i, "AI8"));
                t.setValue(newRowIndex, "AI9", result.getValue(i, "AI9"));
                t.setValue(newRowIndex, "AI10", result.getValue(i, "AI10"));
                t.setValue(newRowIndex, "AI11", result.getValue(i, "AI11"));
                t.setValue(newRowIndex, "AI12", result.getValue(i, "AI12"));
                t.setValue(newRowIndex, "AI13", result.getValue(i, "AI13"));
                t.setValue(newRowIndex, "AI14", result.getValue(i, "AI14"));
                t.setValue(newRowIndex, "AI15", result.getValue(i, "AI15"));
                t.setValue(newRowIndex, "AI16", result.getValue(i, "AI16"));
                t.setValue(newRowIndex, "AI17", result.getValue(i, "AI17"));
                t.setValue(newRowIndex, "AI18", result.getValue(i, "AI18"));
                t.setValue(newRowIndex, "AI19", result.getValue(i, "AI19"));
                t.setValue(newRowIndex, "AI20", result.getValue(i, "AI20"));
                t.setValue(newRowIndex, "AI21", result.getValue(i, "AI21"));
                t.setValue(newRowIndex, "AI22", result.getValue(i, "AI22"));
                t.setValue(newRowIndex, "AI23", result.getValue(i, "AI23"));
                t.setValue(newRowIndex, "AI24", result.getValue(i, "AI24"));
                t.setValue(newRowIndex, "AI25", result.getValue(i, "AI25"));
                t.setValue(newRowIndex, "AI26", result.getValue(i, "AI26"));
                t.setValue(newRowIndex, "AI27", result.getValue(i, "AI27"));
                t.setValue(newRowIndex, "AI28", result.getValue(i, "AI28"));
                t.setValue(newRowIndex, "AI29", result.getValue(i, "AI29"));
                t.setValue(newRowIndex, "AI30", result.getValue(i, "AI30"));

                // Header staffId and virDeptId fill in lines whose balance had none, before the
                // dimension match below compares them.
                if (virDeptId != 0 && t.getLong(newRowIndex, "virDeptId") == 0) {
                    t.setValue(newRowIndex, "virDeptId", virDeptId);
                }

                if (staffId != 0 && t.getLong(newRowIndex, "staffId") == 0) {
                    t.setValue(newRowIndex, "staffId", staffId);
                }

                // Lines get the same main and alternate period ids as the header.
                if (t.isFieldExist(mainAccPrdFieldName)) {
                    t.setValue(newRowIndex, mainAccPrdFieldName, endAccPeriodId);
                    if (mainAccPrdFieldName.equals("monthlyPeriodId")) {
                        if (weeklyEnabled) {
                            t.setValue(newRowIndex, "weeklyPeriodId", altWeeklyPeriodId);
                        }
                    } else if (mainAccPrdFieldName.equals("weeklyPeriodId")) {
                        if (monthlyEnabled) {
                            t.setValue(newRowIndex, "monthlyPeriodId", altMonthlyPeriodId);
                        }
                    }
                }

                // Looks for an earlier target-account row in the domestic currency whose selected
                // dimensions equal those of the line just added.
                int reIndex = getTarAccRow(targetAccId, domCurId, t, newRowIndex,
                        dept, cus, ven, pro, staff, virDept,
                        ai1, ai2, ai3, ai4, ai5, ai6, ai7, ai8, ai9, ai10,
                        ai11, ai12, ai13, ai14, ai15, ai16, ai17, ai18, ai19, ai20,
                        ai21, ai22, ai23, ai24, ai25, ai26, ai27, ai28, ai29, ai30
                );

                // With no match, the clearing line is copied, so the new target row inherits its
                // dimensions. It is then moved to the target account in domestic currency at rate
                // 1, with signed value equal to domAmt: domAmt 100 gives 100 with c_d 1, balancing
                // the -100 line.
                if (reIndex <= 0) {
                    reIndex = SqlTableLib.copyRow(newRowIndex, t, t);
                    t.setValue(reIndex, "accId", targetAccId);
                    t.setValue(reIndex, "accDesc", bDesc);
                    t.setValue(reIndex, "amt", MathLib.abs(domAmt));
                    t.setValue(reIndex, "domAmt", MathLib.abs(domAmt));
                    t.setValue(reIndex, "curId", domCurId);
                    t.setValue(reIndex, "rate", 1);
                    t.setValue(reIndex, "c_d", domAmt < 0 ? -1 : 1);
                    t.setValue(reIndex, "openAccId", 0);
                } else {
                    // With a match, the signed values are added. An existing 100 with c_d 1 plus a
                    // domAmt of -30 gives 70 with c_d 1. A total of 0 gives 0 with c_d 1, and the
                    // zero sweep removes that row.
                    double myDomAmt = MathLib.round(t.getValueNum(reIndex, "domAmt") * t.getInteger(reIndex, "c_d") + domAmt, amtDecimal);
                    t.setValue(reIndex, "amt", MathLib.abs(myDomAmt));
                    t.setValue(reIndex, "domAmt", MathLib.abs(myDomAmt));
                    t.setValue(reIndex, "c_d", myDomAmt < 0 ? -1 : 1);
                }

            }

            // Walking backward keeps the indexes of rows not yet visited valid while rows are
            // deleted.
            for (int i = t.size(); i >= 1; i--) {
                if (t.getValueNum(i, "domAmt") == 0) {
                    t.deleteRow(i);
                }
            }
            // Sorting by accId happens before the next-day rows are appended, so those rows stay
            // at the end.
            MacSqlTableLib.changeOrder(t, "accId");
            // The header takes virDeptId from the first line after sorting.
            maint.setValue(1, "virDeptId", t.getValue(1, "virDeptId"));
            // count fixes the loop bound, so the copies appended below are not themselves copied
            // again.
            int count = t.size();

            if (!isEndPeriodExtra && count > 0) {
                // Next-day rows are dated one day after the end period's end date, and carry
                // period ids 0.
                eDate = DateLib.dateAdd(eDate, 1, "day");
                for (int i = 1; i <= count; i++) {
                    // Target rows have openAccId 0 and are skipped. Each other line gets two
                    // copies. The first flips c_d and reverses the line on the next day. The
                    // second keeps the sign but moves to openAccId, so the cleared amount
                    // reappears on the opening account.
                    if (t.getLong(i, "openAccId") != 0) {
                        int newRowIndex1 = SqlTableLib.copyRow(i, t, t);
                        int newRowIndex2 = SqlTableLib.copyRow(i, t, t);
                        t.setValue(newRowIndex1, "accDesc", CawGlobal.getMess("ce01_core.closingAccDesc"));
                        t.setValue(newRowIndex1, "c_d", -1 * t.getInteger(newRowIndex1, "c_d"));
                        t.setValue(newRowIndex1, "tDate", eDate);
                        t.setValue(newRowIndex1, "monthlyPeriodId", 0);
                        t.setValue(newRowIndex1, "weeklyPeriodId", 0);

                        t.setValue(newRowIndex2, "accDesc", CawGlobal.getMess("ce01_core.openingAccDesc"));
                        t.setValue(newRowIndex2, "accId", t.getValue(newRowIndex2, "openAccId"));
                        t.setValue(newRowIndex2, "tDate", eDate);
                        t.setValue(newRowIndex2, "monthlyPeriodId", 0);
                        t.setValue(newRowIndex2, "weeklyPeriodId", 0);
                    }
                }
            }

            // With "acBalDir", lines are turned to their account's normal side. A credit on a
            // debit-direction account, or a debit on a credit-direction account, becomes a
            // negative amount on the other side: credit 50 becomes debit -50. The signed value
            // amount*c_d stays the same.
            if ("acBalDir".equals(postPlDirType)) {
                String accIds = MacUtil.getIdByComma(t, "accId");
                // accIds is built from the line table's numeric account ids.
                String sql = "select id as accId, direction from chacc where id in (" + accIds + ")";
                SqlTable chacc = CawDs.getSqlResult(sql);
                if (chacc != null && chacc.size() > 0) {
                    // The index on accId gives a record number for each line. A result of 0 or
                    // less means the account was not found, and the line is left unchanged.
                    TableStaticIndexAdapter chaccIndex = MacUtil.getStaticIndex(chacc, new String[] {"accId"});
                    for (int i:t) {
                        int chaccRec = chaccIndex.seek(MacUtil.getIndexStr(t, i, new String[] {"accId"}));
                        if (chaccRec > 0) {
                            int c_d = t.getInteger(i, "c_d");
                            double amt = t.getValueNum(i, "amt");
                            double domAmt = t.getValueNum(i, "domAmt");
                            String direction = chacc.getValueStr(chaccRec, "direction");
                            if (c_d == -1 && direction.equals("debit")) {
                                t.setValue(i, "amt", -amt);
                                t.setValue(i, "domAmt", -domAmt);
                                t.setValue(i, "c_d", 1);
                            } else if (c_d == 1 && direction.equals("credit")) {
                                t.setValue(i, "amt", -amt);
                                t.setValue(i, "domAmt", -domAmt);
                                t.setValue(i, "c_d", -1);
                            }
                        }
                    }
                }
            }



            // The voucher is saved only when lines remain. The GenerateVoucher implementations
            // found at runtime may change the entity first, and they receive the input JSON with
            // isFromYearEndPosting added.
            if (t.size() != 0) {
                MacUtil.setDefDate("maint", maint);
                MacUtil.setDefDate("t", t);
                SeSaveParam tempSaveParam = new SeSaveParam("jl");
                tempSaveParam.setMenuCode("jl");
                tempSaveParam.setSqlEntity(entityResult.getEntity());
                tempSaveParam.getJsonParam().put("isFromYearEndPosting", true);
                tempSaveParam.getJsonParam().put("skipLockDateChecking", true);
                List<GenerateVoucher> interfaces = MacUtil.getAllImplClassInstance("com.zaldator.erp.ac.share.interfaces.GenerateVoucher", GenerateVoucher.class);
                jsonObj.put("isFromYearEndPosting", true);
                for (GenerateVoucher instance:interfaces) {
                    instance.beforeUpdateEntity(entityResult.getEntity(), JSON.toJSONString(jsonObj));
                }
                // The CheckResult from updateEntity replaces the fresh one.
                saveResult = curdEJB.updateEntity(tempSaveParam);
            }
        }

        // A passing result marks periods up to the end period as posted. Whatever updateCache
        // returns, either a failure message from the frozen-date step or null, is appended to
        // saveResult.
        if (saveResult.isPass()) {
            saveResult.appendCheckMsg(updateCache(beId, endAccPeriodId, 1));
        }
        return Response.ok(MacJSONUtil.objectToJson(saveResult)).build();
    }

    // Returns the 1-based index of the first row, other than newRowIndex, that is on targetAccId
    // in domCurId and agrees with newRowIndex on every dimension whose flag is set. Returns 0 when
    // none matches. Unset flags are not compared, so lines that differ only in those dimensions
    // share one target row.
    private int getTarAccRow(
            long targetAccId,
            long domCurId,
            SqlTable t,
            int newRowIndex,
            boolean dept,
            boolean cus,
            boolean ven,
            boolean pro,
            boolean staff,
            boolean virDept,
            boolean ai1,
            boolean ai2,
            boolean ai3,
            boolean ai4,
            boolean ai5,
            boolean ai6,
            boolean ai7,
            boolean ai8,
            boolean ai9,
            boolean ai10,
            boolean ai11,
            boolean ai12,
            boolean ai13,
            boolean ai14,
            boolean ai15,
            boolean ai16,
            boolean ai17,
            boolean ai18,
            boolean ai19,
            boolean ai20,
            boolean ai21,
            boolean ai22,
            boolean ai23,
            boolean ai24,
            boolean ai25,
            boolean ai26,
            boolean ai27,
            boolean ai28,
            boolean ai29,
            boolean ai30
    ) {
        // Iterating the SqlTable yields row indexes starting at 1, which is why 0 can signal that
        // no row matched.
        for (int i:t) {
            if (i != newRowIndex &&
                    t.getLong(i, "accId") == targetAccId && t.getLong(i, "curId") == domCurId &&
                    (!dept || t.getLong(i, "cnDeptId") == t.getLong(newRowIndex, "cnDeptId")) &&
                    (!cus || t.getLong(i, "cusId") == t.getLong(newRowIndex, "cusId")) &&
                    (!ven || t.getLong(i, "venId") == t.getLong(newRowIndex, "venId")) &&
                    (!pro || t.getLong(i, "proId") == t.getLong(newRowIndex, "proId")) &&
                    (!staff || t.getLong(i, "staffId") == t.getLong(newRowIndex, "staffId")) &&
                    (!virDept || t.getLong(i, "virDeptId") == t.getLong(newRowIndex, "virDeptId")) &&
                    (!ai1 || t.getLong(i, "AI1") == t.getLong(newRowIndex, "AI1")) &&
                    (!ai2 || t.getLong(i, "AI2") == t.getLong(newRowIndex, "AI2")) &&
                    (!ai3 || t.getLong(i, "AI3") == t.getLong(newRowIndex, "AI3")) &&
                    (!ai4 || t.getLong(i, "AI4") == t.getLong(newRowIndex, "AI4")) &&
                    (!ai5 || t.getLong(i, "AI5") == t.getLong(newRowIndex, "AI5")) &&
                    (!ai6 || t.getLong(i, "AI6") == t.getLong(newRowIndex, "AI6")) &&
                    (!ai7 || t.getLong(i, "AI7") == t.getLong(newRowIndex, "AI7")) &&
                    (!ai8 || t.getLong(i, "AI8") == t.getLong(newRowIndex, "AI8")) &&
                    (!ai9 || t.getLong(i, "AI9") == t.getLong(newRowIndex, "AI9")) &&
                    (!ai10 || t.getLong(i, "AI10") == t.getLong(newRowIndex, "AI10")) &&
                    (!ai11 || t.getLong(i, "AI11") == t.getLong(newRowIndex, "AI11")) &&
                    (!ai12 || t.getLong(i, "AI12") == t.getLong(newRowIndex, "AI12")) &&
                    (!ai13 || t.getLong(i, "AI13") == t.getLong(newRowIndex, "AI13")) &&
                    (!ai14 || t.getLong(i, "AI14") == t.getLong(newRowIndex, "AI14")) &&
                    (!ai15 || t.getLong(i, "AI15") == t.getLong(newRowIndex, "AI15")) &&
                    (!ai16 || t.getLong(i, "AI16") == t.getLong(newRowIndex, "AI16")) &&
                    (!ai17 || t.getLong(i, "AI17") == t.getLong(newRowIndex, "AI17")) &&
                    (!ai18 || t.getLong(i, "AI18") == t.getLong(newRowIndex, "AI18")) &&
                    (!ai19 || t.getLong(i, "AI19") == t.getLong(newRowIndex, "AI19")) &&
                    (!ai20 || t.getLong(i, "AI20") == t.getLong(newRowIndex, "AI20")) &&
                    (!ai21 || t.getLong(i, "AI21") == t.getLong(newRowIndex, "AI21")) &&
                    (!ai22 || t.getLong(i, "AI22") == t.getLong(newRowIndex, "AI22")) &&
                    (!ai23 || t.getLong(i, "AI23") == t.getLong(newRowIndex, "AI23")) &&
                    (!ai24 || t.getLong(i, "AI24") == t.getLong(newRowIndex, "AI24")) &&
                    (!ai25 || t.getLong(i, "AI25") == t.getLong(newRowIndex, "AI25")) &&
                    (!ai26 || t.getLong(i, "AI26") == t.getLong(newRowIndex, "AI26")) &&
                    (!ai27 || t.getLong(i, "AI27") == t.getLong(newRowIndex, "AI27")) &&
                    (!ai28 || t.getLong(i, "AI28") == t.getLong(newRowIndex, "AI28")) &&
                    (!ai29 || t.getLong(i, "AI29") == t.getLong(newRowIndex, "AI29")) &&
                    (!ai30 || t.getLong(i, "AI30") == t.getLong(newRowIndex, "AI30"))
            ) {
                return i;
            }
        }
        return 0;
    }

    // Sets isPostPl on accprd rows starting from one period, reloads the cached period table,
    // recomputes the posted date and, when posting, may save a frozen date. Returns a failure
    // message or null. If the period id is not found, nothing is changed and null is returned.
    private CheckMsg updateCache(Long beId, Long accPrdId, int isPostPl) {
        final String accPrdType = AccPeriodUtil.getMainAccountPeriodType(beId);
        // This overload looks up one period by id, unlike the type-based overload used further
        // down.
        final SqlTable accPrd = AccPeriodUtil.getAccPrd(beId.longValue(), accPrdId.longValue());
        if (accPrd != null && accPrd.size() > 0) {
            StringBuffer buf = new StringBuffer();
            // iRev is incremented on every row the update touches.
            buf.append(" update accprd set iRev = iRev + 1, isPostPl = " + isPostPl);
            buf.append(" where beId = " + beId);
            buf.append(" \tand accPrdType = '" + accPrdType + "'");
            // An extra period is updated on its own. For a regular period, posting (1) marks every
            // unposted regular period ending on or before this period's end. Reversing (0) clears
            // every posted regular period ending on or after it.
            if (accPrd.getBoolean(1, "isExtra")) {
                buf.append(" and id = " + accPrdId);
            } else {
                String endDate = DateLib.dateToString((Date) accPrd.getValue(1, "endDate"));
                if (isPostPl == 1) {
                    buf.append(" and isPostPl = 0");
                    buf.append(" and endDate <= '" + endDate + "'");
                } else {
                    buf.append(" and isPostPl = 1");
                    buf.append(" and endDate >= '" + endDate + "'");
                }
                buf.append(" and isExtra = 0");
            }
            // A failed update is raised before the cache is reloaded from the table.
            try {
                CawDs.runUpdate(buf.toString());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            // The whole accprd table for the entity is read again after the update, so the cache
            // carries the new flags and iRev values.
            final SqlTable accprd = CawDs.getSqlResult("select * from accprd where beId = " + beId + ";");

            CawCache.putObject("erp_accPrd", beId, accprd);
            // The COREACCPRD cluster event is raised, keyed by beId as a string.
            CawClusterLib.callClusterEvent(
                    ErpClusterEvent.COREACCPRD,
                    ConvertLib.toString(beId)

            );
            // These defaults remain when the first period is not posted.
            Date postPlDate = DateLib.getEmptyTime();
            Long postPlAccPrdId = 0L;
            final SqlTable postPlTable = AccPeriodUtil.getAccPrd(beId.longValue(), accPrdType);
            if (postPlTable != null && postPlTable.size() > 0) {
                // The posted date becomes the end date of the last period before the first one not
                // posted, or of the last period when all are posted; if the first period is not
                // posted, the empty date and id 0 stay.
                MacSqlTableLib.changeOrder(postPlTable, new String[]{"finYear", "accPeriod", "extraNo", "isExtra"});
                // With periods 1 to 3 posted and period 4 not, the loop breaks at i=4 and takes
                // the endDate and id of period 3.
                for (int i = 1; i <= postPlTable.size(); i++) {
                    if (!postPlTable.getBoolean(i, "isPostPl")) {
                        if (i != 1) {
                            postPlDate = (Date) postPlTable.getValue(i - 1, "endDate");
                            postPlAccPrdId = postPlTable.getLong(i - 1, "id");
                        }
                        break;
                    }
                    if (i == postPlTable.size()) {
                        postPlDate = (Date) postPlTable.getValue(i, "endDate");
                        postPlAccPrdId = postPlTable.getLong(i, "id");
                    }
                }
            }
            // Runs after both posting and reversal. updatePostPlDate may still raise an empty date
            // to accClosed.
            updatePostPlDate(beId, postPlDate, postPlAccPrdId);

            // Reversal stops here and leaves the frozen date unchanged.
            if (isPostPl == 0) {
                return null;
            }

            // The frozen type whose updType is "upAcBal" is used; if several match, the last one
            // wins. If none matches, the frozen-date step is skipped.
            long frozenTypeId = 0L;
            final SqlTable cacheFrozenType = (SqlTable) CawCache.getObject("erp_frozenType", 0L);
            for (int rec = 1; rec <= cacheFrozenType.size(); rec++) {
                if (cacheFrozenType.getValueStr(rec, "updType").equals("upAcBal")) {
                    frozenTypeId = ConvertLib.toLong(cacheFrozenType.getValue(rec, "id"));
                }
            }

            if (frozenTypeId > 0) {
                final SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
                if (beFile != null && beFile.size() > 0) {
                    Date lockDateAc = (Date) beFile.getValue(1, "lockDateAc");
                    // A frozen date is saved only when lockDateAc is set, a posted date exists,
                    // and that date is later than lockDateAc.
                    if (lockDateAc != null && !DateLib.isEmptyDate(postPlDate) &&  postPlDate.after(lockDateAc)) {

                        // Any row returned by saveFrozenDate is treated as a failure, and its
                        // message column becomes the description of the returned message.
                        SqlTable saveFrozenDateResult = frozenPeriodLocal.saveFrozenDate(beId, frozenTypeId, postPlDate);
                        if (saveFrozenDateResult != null && saveFrozenDateResult.size() > 0) {
                            // The failure message built here is returned to the caller's result.
                            CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
                            msg.setInfo_desc(saveFrozenDateResult.getString(1, "message"));
                            msg.setPass(false);
                            return msg;
                        }
                    }
                }

            }
        }
        // Also reached when the period id is unknown.
        return null;
    }

    // Writes the posted date and period id to the entity's befile row and to the cached global
    // setting, with the date never earlier than accClosed when the setting row exists.
    public void updatePostPlDate(Long beId, Date meDate, Long accPrdId) {
        final SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
        if (beFile != null && beFile.size() > 0) {
            // A meDate earlier than accClosed is replaced by accClosed. If the setting row is
            // missing, the date is used as given and the cache is not refreshed, but the database
            // row is still updated.
            if (meDate.compareTo((Date) beFile.getValue(1, "accClosed")) < 0) {
                meDate = (Date) beFile.getValue(1, "accClosed");
            }
        }

        final StringBuffer buf = new StringBuffer();
        buf.append("update befile set rev = rev + 1 ");
        // When the date equals sysDate, the statement stores sysDate itself; otherwise it stores
        // the literal date.
        buf.append(", postPlDate = case when cast('" + DateLib.dateToString(meDate) + "' as Date) = sysDate then sysDate " +
                "else cast('" + DateLib.dateToString(meDate) + "' as Date) end");
        buf.append(", postPlAccPrdId = " + accPrdId);
        // The modify date and user are stamped on each call.
        buf.append(", postPlModifyDate = cast('" + DateLib.dateToString(DateLib.getCurDate()) + "' as Date)");
        buf.append(", postPlModifyUid = " + CawContext.getUser().getUid());
        buf.append(" where beId = " + beId);
        try {
            CawDs.runUpdate(buf.toString());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (beFile != null && beFile.size() > 0) {
            // The cached copy holds the empty time when meDate equals the row's sysDate, and
            // meDate otherwise.
            if (meDate.compareTo(DateLib.parseDate(beFile.getValueStr(1, "sysDate"))) == 0) {
                beFile.setValue(1, "postPlDate", DateLib.getEmptyTime());
            } else {
                beFile.setValue(1, "postPlDate", meDate);
            }
            beFile.setValue(1, "postPlAccPrdId", accPrdId);
            beFile.setValue(1, "postPlModifyDate", DateLib.getCurDate());
            beFile.setValue(1, "postPlModifyUid", CawContext.getUser().getUid());
            // The updated row is put back under the same cache key and announced with the
            // COREGLOBALSETTING cluster event.
            CawCache.putObject("erp_beGlobalSetting", beId, beFile);
            CawClusterLib.callClusterEvent(
                    ErpClusterEvent.COREGLOBALSETTING,
                    beFile.getValueStr(1, "beId")
            );
        }

    }
}
