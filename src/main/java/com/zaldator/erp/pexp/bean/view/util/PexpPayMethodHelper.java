/*
 * A PayMethodHelper subclass that validates and recalculates the installment table named by
 * hpTable. validateValue checks range limits on the cp, dayOfMonth, aInvMonth, installNo and
 * cpDate fields. On installment rows it keeps the rate total at or below 100, the amount total
 * within the main amount, and due dates from going backwards; anything else goes to the parent.
 * recalc_hprate spreads the remaining amount and rate over installments after the last one that
 * has a jlId or is frozen. valueChange and change_duedate_days_after_invoice keep aInvDay and
 * cpDate consistent: each aInvDay is the day gap from the previous due date, or from tDate for the
 * first row.
 */
package com.zaldator.erp.pexp.bean.view.util;

import com.zaldator.bean.view.ModuleController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.DatePart;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.util.PayMethodHelper;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;
import java.util.Date;

import javax.faces.component.UIComponent;

public class PexpPayMethodHelper extends PayMethodHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This is the same table name passed to the parent, kept here to look up installment rows and
     * match edit events.
     */
    private String tableName;
    /**
     * This caps the decimals used by recalc_hprate when it is smaller than the "recalDp" variable.
     */
    private int amtDecimal;

    public PexpPayMethodHelper(ModuleController controller, String hpTable, int amtDecimal) {
        super(controller, hpTable, amtDecimal);
        tableName = hpTable;
        this.amtDecimal = amtDecimal;
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        Object value = ve.getNewValue();
        if (component instanceof EditTable) {
            EditTable eTable = (EditTable)component;
            String columnName = eTable.getCellColumnName();

            // These id checks only run when the event component is an EditTable. The ids are the
            // main table name plus a field suffix.
            if ((getMTName() + "_cp").equals(component.getId())) {
                return ConvertLib.toInteger(value) >= 0;
            }
            if ((getMTName() + "_dayOfMonth").equals(component.getId())) {
                // Valid days of the month are 1 through 31 inclusive.
                return ConvertLib.toInteger(value) > 0 && ConvertLib.toInteger(value) <= 31;
            }
            if ((getMTName() + "_aInvMonth").equals(component.getId())) {
                return ConvertLib.toInteger(value) >= 0;
            }
            if ((getMTName() + "_installNo").equals(component.getId())) {
                return ConvertLib.toInteger(value) >= 1;
            }
            if ((getMTName() + "_cpDate").equals(component.getId())) {
                // A due date equal to tDate passes; only an earlier date posts the error.
                boolean pass = ((Date)ve.getNewValue()).compareTo((Date) getMainData().getValue(1, "tDate")) >= 0;
                if (!pass) {
                    MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.dueDateInvalid"), false, true);
                    return false;
                } else {
                    return true;
                }
            }
            // Only cells of the installment table reach the column checks below; other tables fall
            // through to the parent.
            if (tableName.equals(eTable.getTableName())) {
                SqlTable hpInfo = getEntity().getData(tableName);
                int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

                if ("hpRate".equals(columnName)) {
                    if (ConvertLib.toDouble(value) < 0) {
                        return false;
                    }

                    // The loop sums the rates of all current rows, and the next line swaps the
                    // edited row's old rate for the new one. For rates 40, 30 and 30, changing row
                    // 2 to 40 gives 100 + 40 − 30 = 110, which is rejected.
                    double ttlhprate = 0.0;
                    for (int i = 1; i <= hpInfo.size(); i++) {
                        ttlhprate = MathLib.round(ttlhprate + hpInfo.getDouble(i, "hpRate"), 2);
                    }
                    ttlhprate = MathLib.round(ttlhprate + (Double) ve.getNewValue() - hpInfo.getDouble(rowIndex, "hpRate"), 2);

                    if (ttlhprate > 100) {
                        MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_pexp.totalHprateGreaterThan100"), false, true);
                        return false;
                    } else return true;

                } else if ("amt".equals(columnName)) {
                    // "recalDp" must be set as an Integer; it sets the decimals used for the
                    // amount total.
                    int amtDp = (int)controller.getVariable("recalDp");
                    double ttlhpamt = 0;
                    for (int i = 1; i <= hpInfo.size(); i++) {
                        ttlhpamt = MathLib.round(ttlhpamt + hpInfo.getDouble(i, "amt"), amtDp);
                    }
                    ttlhpamt = MathLib.round(ttlhpamt + (Double) ve.getNewValue() - hpInfo.getDouble(rowIndex, "amt"), amtDp);

                    double netamt = getMainData().getDouble(1, "amt");

                    // Totals are compared by absolute value, so negative amounts work. For
                    // example, a main amount of −500 against installments totalling −600 is
                    // rejected.
                    if (MathLib.abs(ttlhpamt) > MathLib.abs(netamt)) {
                        MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_pexp.hpAmtLargeThanInvAmt"), false, true);
                        return false;
                    } else return true;
                } else if ("aInvDay".equals(columnName)) {
                    return (int) ve.getNewValue() >= 0;
                } else if ("cpDate".equals(columnName)) {
                    Date cpdate = (Date)ve.getNewValue();
                    // Row 1 may not be due before tDate. Every later row may not be due before any
                    // earlier row. For example, row 3 with a date earlier than row 1's date is
                    // rejected.
                    if (rowIndex == 1 && cpdate.compareTo((Date) getMainData().getValue(1, "tDate")) < 0) {
                        MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.cpDateTooEarly"), false, true);
                        return false;
                    } else {
                        for (int i = 1; i <= hpInfo.size(); i++) {
                            if (rowIndex > i && cpdate.compareTo((Date) hpInfo.getValue(i, "cpDate")) < 0) {
                                MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.cpDateTooEarly"), false, true);
                                return false;
                            }
                        }
                        return true;
                    }
                }
            }
        }
        // Components and columns not handled above are validated by PayMethodHelper.
        return super.validateValue(ve);
    }

    /**
     * 重新計算PayMethod (已生成Voucher或已凍結的分期無需再分期)
     */
    public void recalc_hprate() {
        int installno = getMainData().getInteger(1, "installNo");
        // With installNo 0, the method warns and leaves the rows untouched.
        if (installno == 0) {
            MessageUtil.postMessage(WebMessage.MessageType.WARNING, CawGlobal.getMess("ce01_core.installNo")+CawGlobal.getMess("ce01_core.emptyInput"));
            return;
        }
        SqlTable pihp = getEntity().getData(tableName);
        int amtDp = (int) controller.getVariable("recalDp");
        // The recalculation uses the smaller of "recalDp" and amtDecimal.
        if (amtDecimal < amtDp) amtDp = amtDecimal;

        // 已生成Voucher的期數
        int maxVoucherRow = 0;
        double usedHpRate = 0.0;
        double usedHpAmt = 0.0;
        // 获取最后一个不分期的行
        for (int i = pihp.size(); i >= 1; i--) {
            if (pihp.getLong(i, "jlId") > 0 || pihp.getBoolean(i, "isFrozen")) {
                maxVoucherRow = i;
                for (int j = 1; j <= i; j++) {
                    usedHpRate = MathLib.round(usedHpRate + pihp.getDouble(j, "hpRate"), 2);
                    usedHpAmt = MathLib.round(usedHpAmt + pihp.getDouble(j, "amt"), 2);
                }
                break;
            }
        }
        // 全部生成Voucher
        // 无需再分期
        if ((installno - maxVoucherRow <= 0) || MathLib.round(100 - usedHpRate, 2) <= 0) return;

        double netamt = getMainData().getDouble(1, "amt");
        // 平均分面額
        double mamt = MathLib.round((netamt - usedHpAmt) / (installno - maxVoucherRow), 4, 3);
        // 依小数位截斷
        double pamt = MathLib.round(mamt, amtDp);
        // 去除均分後餘額
        double pamt_total = MathLib.round(usedHpAmt + pamt * (installno - maxVoucherRow), amtDp);

        // 平均分hprate
        double hprate = MathLib.round((100.0 - usedHpRate) / (installno - maxVoucherRow), 2);
        // 去除均分後餘率
        double hp_total = MathLib.round(usedHpRate + hprate * (installno - maxVoucherRow), 2);

        // 首次分期面額
        double first_pamt = pamt;
        // 末次分期面額
        double last_pamt = pamt;

        // 首次分期比率
        double first_hprate = hprate;
        // 末次分期比率
        double last_hprate = hprate;

        // 到最后调整金额
        boolean toLast = true;

        // When truncation lost value (mamt > pamt), the last row absorbs the remainder; otherwise
        // the first open row does. In the example above the rows become 33.33, 33.33 and 33.34,
        // and the rates match. An amount of 200 gives pamt 66.67 and a total of 200.01, so the
        // first row gets 66.66 and a rate of 33.34.
        if (mamt > pamt) {
            toLast = true;
            last_pamt = MathLib.round(pamt + (netamt - pamt_total), amtDp);
            last_hprate = MathLib.round(hprate + (100 - hp_total), 2);
        } else {
            toLast = false;
            first_pamt = MathLib.round(pamt + (netamt - pamt_total), amtDp);
            first_hprate = MathLib.round(hprate + (100 - hp_total), 2);
        }

        // 插入分期
        if (pihp.size() < installno) {
            // This runs before the loop, which writes every row from maxVoucherRow + 1 through
            // installno. Rows after installno are not changed.
            updateHp_installment();
        }

        for (int i = maxVoucherRow+1; i <= installno; i++) {
            if (!toLast && i == maxVoucherRow+1) {
                pihp.setDouble(i, "amt", first_pamt);
                pihp.setDouble(i, "hpRate", first_hprate);
            } else if (toLast && i == installno) {
                pihp.setDouble(i, "amt", last_pamt);
                pihp.setDouble(i, "hpRate", last_hprate);
            } else {
                pihp.setDouble(i, "amt", pamt);
                pihp.setDouble(i, "hpRate", hprate);
            }
        }
        // The totals are recomputed after the rows change, and the edit table is reloaded so the
        // new values appear.
        calc_ttlhprate();
        calc_ttlhpamt();

        // 重新读取editTable数据
        MacWebUtil.reloadEditTable(tableName);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        // The parent handles the change first; the steps below only adjust the installment table.
        super.valueChange(vce);
        UIComponent component = vce.getComponent();

        if (component instanceof EditTable) {
            EditTable eTable = (EditTable) component;
            String columnName = eTable.getCellColumnName();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

            if(tableName.equals(eTable.getTableName())) {
                if("aInvDay".equals(columnName)) {
                    // Each cpDate depends on the row before it, so one aInvDay edit can shift all
                    // the later dates. That is why every row is refreshed.
                    change_duedate_days_after_invoice();

                    SqlTable pihp = getEntity().getData(tableName);
                    for(int i = 1 ; i <= pihp.size(); i ++) {
                        eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
                    }

                } else if("cpDate".equals(columnName)) {
                    String hpSetting = getMainData().getString(1, "hpSetting");
                    // Only the "dayAfterInv" setting derives aInvDay back from an edited due date.
                    if("dayAfterInv".equals(hpSetting)){
                        SqlTable pihp = getEntity().getData(tableName);

                        if(rowIndex == 1) {
                            // For example, if row 1 is due 30 days after tDate, its aInvDay
                            // becomes 30. If row 2's date is moved 5 days later, its gap grows by
                            // 5. Row 3 keeps its gap, so the rebuild also moves row 3 five days
                            // later.
                            pihp.setValue(rowIndex, "aInvDay",
                                    DateLib.dateDiff((Date) getMainData().getValue(1,
                                                    "tDate"), (Date)pihp.getValue(rowIndex, "cpDate"), DatePart.Day));
                        }else {
                            pihp.setValue(rowIndex, "aInvDay",
                                    DateLib.dateDiff((Date)pihp.getValue(rowIndex - 1, "cpDate"),
                                            (Date)pihp.getValue(rowIndex, "cpDate"), DatePart.Day));
                        }

                        change_duedate_days_after_invoice();

                        for(int i = 1 ; i <= pihp.size(); i ++) {
                            eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
                        }
                    }
                }
            }
        }
    }

    /**
     * Due dates are rebuilt as a chain: row 1 is tDate plus its aInvDay, and each later row is the
     * previous due date plus its own aInvDay. Gaps of 30 and 30 give due dates 30 and 60 days
     * after tDate.
     */
    public void change_duedate_days_after_invoice() {
        SqlTable pihp = getEntity().getData(tableName);
        Date tDate = (Date) getMainData().getValue(1, "tDate");
        for(int i = 1 ; i <= pihp.size(); i ++) {
            pihp.setValue(i, "cpDate",
                    DateLib.dateAdd(tDate, pihp.getInteger(i, "aInvDay"), DatePart.Day));
            tDate = (Date)pihp.getValue(i, "cpDate");
        }
    }
}
