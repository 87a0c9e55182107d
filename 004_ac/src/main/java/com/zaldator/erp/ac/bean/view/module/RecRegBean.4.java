package com.zaldator.erp.ac.bean.view.module;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.bean.view.util.FinanceBeanUtil;
import com.zaldator.erp.ac.share.util.AiCodeSettingUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * View-scoped backing bean for the receipt register form. It reacts to edits on the header fields
 * and on three footer tables: recregt holds settlement rows, recregdepo holds deposit-applied
 * rows, and recregdbt holds debit rows. After each edit it recomputes the dependent amounts and
 * the header totals.
 */
@ManagedBean(name = "acRecReg")
@ViewScoped
public class RecRegBean extends MacAcCalcModuleBean {

    /**
     * The row index of the footer row edited most recently. Each table edit overwrites it, so it
     * only reflects the latest edit event.
     */
    private int currentRowIndex = 0;

    /**
     * This list is replaced whenever an account is picked on a recregdbt row. It holds the result
     * of MacBeanUtil.getAccountList.
     */
    List<Long> accList = new ArrayList<>();
    /**
     * This field is declared here but never read or written in valueChange. The sTranType used
     * below is a local variable that shadows it.
     */
    private String sTranType = "";


    @Override
    public void valueChange(ValueChangeEvent vce) {
        // The superclass and the deposit-application helper see every event first. The branches
        // below only add behaviour specific to this form.
        super.valueChange(vce);

        getDepositApplicationHelper().valueChange(vce);

        UIComponent component = vce.getComponent();
        String id = component.getId();
        //main tab
        if (id.equals("beSelect")) {
            updateLabel();
            WebUtil.update("recregdbt", "recregdepo");

        } else if ((getMTName() + "_AIId").equals(id)) {
            // Changing the AI field is handled by type. For "cus" and "ven" the new party's data
            // is assigned, and for any other type invoices and utilised deposits are auto-loaded.
            // If the record is in a blacklisted state or the footers already hold data, the old
            // value and lookup type are stored instead. Nothing is cleared in that case, so a
            // later step can use these variables to confirm the change or restore the old value.
            String curAIType = getMainData().getString(1, "AIType");
            if ("cus".equals(curAIType)) {
                if (isBlackStatus() || hasTableData()) {
                    // This unboxing throws if the old value is null. It relies on the AI field
                    // always holding a Long, even before its first assignment.
                    setVariable("oldValue", ((Long) vce.getOldValue()).longValue());
                    setVariable("lookupType", "cus");
                } else {
                    clearTableData();
                    assign_cus(ConvertLib.toLong(vce.getNewValue()));

                }
            } else if ("ven".equals(curAIType)) {
                if (isBlackStatus() || hasTableData()) {
                    setVariable("oldValue", ((Long) vce.getOldValue()).longValue());
                    setVariable("lookupType", "ven");
                } else {
                    clearTableData();
                    assign_ven(ConvertLib.toLong(vce.getNewValue()));

                }
            } else {
                if (isBlackStatus() || hasTableData()) {
                    setVariable("oldValue", ((Long) vce.getOldValue()).longValue());
                    setVariable("lookupType", curAIType);
                } else {
                    clearTableData();
                    // Auto-loading only happens for a positive id. Clearing the field to 0 just
                    // empties the footers.
                    if (ConvertLib.toLong(vce.getNewValue()) > 0) {
                        autoLoadArInvoice();
                        autoLoadDepoUtilised();
                    }
                }
            }

        } else if (id.startsWith(getMTName() + "_AI")) {
            // For example, "recreg_AIField1" with getMTName() returning "recreg" gives "AIField1".
            // The same column name is then used on the footer.
            String fieldName = id.replace(getMTName() + "_", "");

            if (MacUtil.isAIField(fieldName)) {
                SqlTable recregt = getMainFooter();
                // A header AI value is copied down only to deposit rows that have no source
                // transaction or no value yet for that field. Rows that are already linked or
                // already filled keep their own value. After each copy, the dependent code columns
                // of that row are cleared so they cannot go stale.
                for (int row : recregt) {
                    if ("deposit".equals(recregt.getString(row, "settleType"))
                            && (recregt.getLong(row, "sTranId") <= 0
                            || recregt.getLong(row, fieldName) <= 0)) {
                        recregt.setValue(row, fieldName, getMainData().getValue(1, fieldName));
                        AiCodeSettingUtil.clearAiCodeDependCol(recregt, row, fieldName);
                    }
                }
                MacWebUtil.reloadEditTable("recregt");
            }

        } else if ((getMTName() + "_virDeptId").equals(id)) {
            // The department change itself is not applied here. Only the old value is stored.
            // hasTableData() is called for its side effect, and its result is ignored.
            setVariable("oldVirDeptId", ((Long) vce.getOldValue()).longValue());
            setVariable("lookupType", "virDept");
            hasTableData();

        } else if ((getMTName() + "_manId").equals(id)) {
            MacBeanUtil.assignContact(getMainData(), getMTName(), getMainData().getString(1, "AIType") + "t", (Long) vce.getNewValue(), true);

        } else if ((getMTName() + "_tDate").equals(id)) {
            // An invalid date keeps the old date so it can be restored. Only a valid date goes on
            // to assign_date().
            if (isDateInvalid()) {
                setVariable("oldDate", (Date) vce.getOldValue());

            } else {
                assign_date();
            }

        } else if ((getMTName() + "_multiFlowBeId").equals(id)) {
            // Changing the multi-flow BE resets the chosen flow to 0, because a flow picked under
            // the old BE may no longer apply.
            getMainData().setValue(1, "multiFlowId", 0L);
            WebUtil.update(getMTName() + "_multiFlowId");

        } else if ((getMTName() + "_debitAmtCurId").equals(id)) {
            // All four header currency fields go through the same changeHeaderCurrency path, using
            // the id that was just selected.
            changeHeaderCurrency(getMainData().getLong(1, "debitAmtCurId"));

        } else if ((getMTName() + "_depoAppliedAmtCurId").equals(id)) {
            changeHeaderCurrency(getMainData().getLong(1, "depoAppliedAmtCurId"));

        } else if ((getMTName() + "_settledAmtCurId").equals(id)) {
            changeHeaderCurrency(getMainData().getLong(1, "settledAmtCurId"));

        } else if ((getMTName() + "_receivedAmtCurId").equals(id)) {
            changeHeaderCurrency(getMainData().getLong(1, "receivedAmtCurId"));

        } else if (component instanceof EditTable) {

            //footer tab
            EditTable eTable = (EditTable) vce.getComponent();
            String columnName = eTable.getCellColumnName();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            SqlTable myTable = eTable.getLookupResult();

            // This is recorded before the per-table branches, so it is set even for columns that
            // none of the branches handle.
            currentRowIndex = rowIndex;

            if ("recregt".equals(id)) {
                SqlTable recregt = getMainFooter();
                if ("settleType".equals(columnName)) {
                    if (!vce.getNewValue().equals(vce.getOldValue())) {
                        // A real change of settlement type clears the row. The extra true flag
                        // requests a fuller clear than the sTranType branch below does. A deposit
                        // row that has no source type then takes the AI party's default currency,
                        // and its invRate is set equal to the rate.
                        clearMainFooter(rowIndex, true);
                        if (recregt.getString(rowIndex, "settleType").equals("deposit")
                                && recregt.getString(rowIndex, "sTranType").isEmpty()) {
                            setAITypeDefaultCur(recregt, rowIndex, getMainData().getString(1, "AIType"),
                                    getMainData().getLong(1, "AIId"));
                            recregt.setValue(rowIndex, "invRate", recregt.getValue(rowIndex, "rate"));
                        }
                    }
                } else if ("sTranType".equals(columnName)) {
                    // This equals() throws if the new value is null. The cell is expected to
                    // always carry a non-null value.
                    if (!vce.getNewValue().equals(vce.getOldValue())) {
                        clearMainFooter(rowIndex); // clear sTranId relates data
                        if (recregt.getString(rowIndex, "settleType").equals("deposit")
                                && recregt.getString(rowIndex, "sTranType").isEmpty()) {
                            setAITypeDefaultCur(recregt, rowIndex, getMainData().getString(1, "AIType"),
                                    getMainData().getLong(1, "AIId"));
                            recregt.setValue(rowIndex, "invRate", recregt.getValue(rowIndex, "rate"));
                        }
                    }
                } else if ("settle".equals(columnName)) {
                    handleSettle(rowIndex);
                } else if ("amt".equals(columnName)) {
                    // The settle flag follows the amount: any non-zero amount marks the row
                    // settled, and zero unmarks it.
                    recregt.setBoolean(rowIndex, "settle", recregt.getDouble(rowIndex, "amt") != 0 ? true : false);

                    // domAmt is recomputed unless domestic amounts may be edited by hand and the
                    // current value is still within tolerance. For example, amt 100 with invRate
                    // 7.8 gives domAmt 780.00 at 2 decimals. Invoice rows use invRate, while other
                    // rows use rate.
                    if ("invoice".equals(recregt.getString(rowIndex, "settleType"))) {
                        // based on amt & invRate to get domAmt
                        if (!FinanceUtil.isAllowEditDomAmt(getBeId()) ||
                                FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                        FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregt, rowIndex, "amt", "invRate", "domAmt")) {
                            double domAmt = 0.0;
                            domAmt = MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "invRate"), getAmtDecimal());
                            recregt.setValue(rowIndex, "domAmt", domAmt);
                        }

                        //re-calculate early discount amount
                        reCalEarlyDiscountAmt(rowIndex);
                    } else {
                        if (!FinanceUtil.isAllowEditDomAmt(getBeId()) ||
                                FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                        FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregt, rowIndex, "amt", "rate", "domAmt")) {
                            recregt.setValue(rowIndex, "domAmt", MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                        }

                    }

                    // curDomAmt always uses the current rate, not invRate. For invoice rows it can
                    // therefore differ from domAmt, and the difference is the gap between the two
                    // rates.
                    if (!FinanceUtil.isAllowEditDomAmt(getBeId()) ||
                            FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                    FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregt, rowIndex, "amt", "rate", "curDomAmt"))
                        recregt.setValue(rowIndex, "curDomAmt", MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                } else if ("domAmt".equals(columnName)) {
                    recregt.setBoolean(rowIndex, "settle", recregt.getDouble(rowIndex, "domAmt") != 0 ? true : false);

                    // This is the inverse of the amt branch: amt = domAmt / rate. The division is
                    // skipped when the rate is 0, and amt then keeps its old value.
                    if ("invoice".equals(recregt.getString(rowIndex, "settleType"))) {
                        // based on domAmt & invRate to get amt
                        if ((!FinanceUtil.isAllowEditDomAmt(getBeId()) ||
                                FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                        FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregt, rowIndex, "amt", "invRate", "domAmt"))
                                && recregt.getDouble(rowIndex, "invRate") != 0.0)
                            recregt.setValue(rowIndex, "amt", MathLib.round(recregt.getDouble(rowIndex, "domAmt") / recregt.getDouble(rowIndex, "invRate"), getAmtDecimal()));

                        //re-calculate early discount amount
                        reCalEarlyDiscountAmt(rowIndex);

                    } else {
                        if ((!FinanceUtil.isAllowEditDomAmt(getBeId()) ||
                                FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                        FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregt, rowIndex, "amt", "rate", "domAmt"))
                                && recregt.getDouble(rowIndex, "rate") != 0.0)
                            recregt.setValue(rowIndex, "amt", MathLib.round(recregt.getDouble(rowIndex, "domAmt") / recregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                    }

                    // Unlike the other paths, this curDomAmt refresh ignores the allow-edit
                    // setting. It depends only on the tolerance check.
                    if (FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregt, rowIndex, "amt", "rate", "curDomAmt"))
                        recregt.setValue(rowIndex, "curDomAmt", MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                } else if ("curDomAmt".equals(columnName)) {
                    recregt.setBoolean(rowIndex, "settle", recregt.getDouble(rowIndex, "curDomAmt") != 0 ? true : false);

                    // When the edited value is out of tolerance, amt is first derived back from
                    // curDomAmt / rate. domAmt is then recomputed from that new amt, so this order
                    // matters.
                    if (FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregt, rowIndex, "amt", "rate", "curDomAmt")) {
                        if (recregt.getDouble(rowIndex, "rate") != 0.0) {
                            recregt.setValue(rowIndex, "amt", MathLib.round(recregt.getDouble(rowIndex, "curDomAmt") / recregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                        }
                    }

                    if ("invoice".equals(recregt.getString(rowIndex, "settleType"))) {
                        // based on amt & invRate to get domAmt
                        if (!FinanceUtil.isAllowEditDomAmt(getBeId()) ||
                                FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                        FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregt, rowIndex, "amt", "invRate", "domAmt")) {
                            double domAmt = 0.0;
                            domAmt = MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "invRate"), getAmtDecimal());
                            recregt.setValue(rowIndex, "domAmt", domAmt);
                        }

                        //re-calculate early discount amount
                        reCalEarlyDiscountAmt(rowIndex);

                    } else {
                        if (!FinanceUtil.isAllowEditDomAmt(getBeId()) ||
                                FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                        FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregt, rowIndex, "amt", "rate", "domAmt"))
                            recregt.setValue(rowIndex, "domAmt", MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                    }
                } else if ("curId".equals(columnName)) {

                    // This unboxing throws on null. A currency cleared to 0 is expected to arrive
                    // as 0L.
                    long curId = (Long) vce.getNewValue();

                    recregt.setDouble(rowIndex, "rate", getRate(curId));
                    // one for one
                    if ("deposit".equals(recregt.getString(rowIndex, "settleType"))) {
                        // On deposit rows, the invoice rate and the current rate are kept equal,
                        // so domAmt and curDomAmt come out the same.
                        recregt.setValue(rowIndex, "invRate", recregt.getValue(rowIndex, "rate"));
                        recregt.setValue(rowIndex, "domAmt", MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                        // automatic assign lot if depo no selected
                        if (recregt.getValueStr(rowIndex, "lot").isEmpty()) {
                            // A lot is generated only when none is set yet. This means a lot the
                            // user typed in is never overwritten.
                            recregt.setValue(rowIndex, "lot", FinanceBeanUtil.generateDepoLot(rowIndex, recregt, null, "lot", "sTranId"));
                        }
                    }
                    recregt.setValue(rowIndex, "curDomAmt", MathLib.round(recregt.getDouble(rowIndex, "amt") * recregt.getDouble(rowIndex, "rate"), getAmtDecimal()));

                    // This runs after lot generation, so a row with no currency ends up with an
                    // empty lot even if one was just generated.
                    if (curId == 0) { //clear lot of curId = 0
                        recregt.setValue(rowIndex, "lot", "");
                    }
                } else if ("rate".equals(columnName)) {
                    afterChagneFooterRate("recregt", recregt, rowIndex);
                } else if ("eDiscAmt".equals(columnName)) {
                    // The cast fails if the stored eDiscAmt is not a Double. The two results
                    // convert the discount at invRate and at rate respectively.
                    recregt.setValue(rowIndex, "domEDiscAmt", MathLib.round((double) recregt.getValue(rowIndex, "eDiscAmt") * recregt.getDouble(rowIndex, "invRate"), getAmtDecimal()));
                    recregt.setValue(rowIndex, "curDomEDiscAmt", MathLib.round((double) recregt.getValue(rowIndex, "eDiscAmt") * recregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                } else if ("sTranId".equals(columnName)) {
                    if (recregt.getLong(rowIndex, "sTranId") == 0L) {
                        clearMainFooter(rowIndex);
                    } else {
                        // Field that needs to be saved
                        String settleType = recregt.getString(rowIndex, "settleType");
                        String sTranType = recregt.getString(rowIndex, "sTranType");
                        long sTranId = recregt.getLong(rowIndex, "sTranId");
                        // Assign header feilds first
                        if (getMainData().getLong(1, "AIId") == 0) {
                            assign_header(myTable);
                        }
                        recregt.setValue(rowIndex, "settleType", settleType);
                        recregt.setValue(rowIndex, "sTranType", sTranType);
                        recregt.setValue(rowIndex, "sTranId", sTranId);
                        // Assign fields that needs to be down in different ways
                        if ("deposit".equals(settleType)) {
                            // Only deposit rows whose source is "oldso" are filled from the
                            // lookup. Other deposit sources keep just the three key fields.
                            if ("oldso".equals(sTranType)) {
                                assign_depositfooter(eTable, myTable);
                            }
                        } else if (MacUtil.isIn(sTranType,
                                new String[]{
                                        "arTran", "arIni",
                                        "siso", "poscoreDeliveryNote",
                                })
                        ) {
                            assign_footer(eTable, myTable);
                        }
                    }

                }

                // The row is redrawn first, and then the header totals are recalculated. Suspense
                // is computed last because it depends on the received and settled totals.
                eTable.fireTableRowUpdate(((EditTableModel) eTable.getModel()).getRowId(rowIndex));
                // calculate data
                calReceivedAmt();
                calSettledAmt();
                calSuspenseAmt();
            } else if ("recregdepo".equals(id)) {
                SqlTable recregdepo = (SqlTable) getEntity().getData("recregdepo");

                if ("depoAmt".equals(columnName)) {
                    // Deposit rows use two rates. depositRate gives domDepoAmt, and the current
                    // rate gives curDomDepoAmt.
                    if (!FinanceUtil.isAllowEditDomAmt(getBeId()) ||
                            FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                    FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregdepo, rowIndex, "depoAmt", "depositRate", "domDepoAmt"))
                        recregdepo.setValue(rowIndex, "domDepoAmt",
                                MathLib.round(recregdepo.getDouble(rowIndex, "depoAmt") * recregdepo.getDouble(rowIndex, "depositRate"), getAmtDecimal()));

                    if (!FinanceUtil.isAllowEditDomAmt(getBeId()) ||
                            FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                    FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregdepo, rowIndex, "depoAmt", "rate", "curDomDepoAmt")) {
                        recregdepo.setValue(rowIndex, "curDomDepoAmt",
                                MathLib.round(recregdepo.getDouble(rowIndex, "depoAmt") * recregdepo.getDouble(rowIndex, "rate"), getAmtDecimal()));
                    }
                } else if ("domDepoAmt".equals(columnName)) {
                    if ((!FinanceUtil.isAllowEditDomAmt(getBeId()) ||
                            FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                    FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregdepo, rowIndex, "depoAmt", "depositRate", "domDepoAmt"))) {
                        if (recregdepo.getDouble(rowIndex, "depositRate") != 0.0)
                            recregdepo.setValue(rowIndex, "depoAmt",
                                    MathLib.round(recregdepo.getDouble(rowIndex, "domDepoAmt") / recregdepo.getDouble(rowIndex, "depositRate"), getAmtDecimal()));
                    }

                    if (!FinanceUtil.isAllowEditDomAmt(getBeId()) ||
                            FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                    FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregdepo, rowIndex, "depoAmt", "rate", "curDomDepoAmt")) {
                        recregdepo.setValue(rowIndex, "curDomDepoAmt",
                                MathLib.round(recregdepo.getDouble(rowIndex, "depoAmt") * recregdepo.getDouble(rowIndex, "rate"), getAmtDecimal()));
                    }
                } else if ("curDomDepoAmt".equals(columnName)) {
                    if ((!FinanceUtil.isAllowEditDomAmt(getBeId()) ||
                            FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                    FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregdepo, rowIndex, "depoAmt", "rate", "curDomDepoAmt"))) {
                        if (recregdepo.getDouble(rowIndex, "rate") != 0.0) {
                            recregdepo.setValue(rowIndex, "depoAmt",
                                    MathLib.round(recregdepo.getDouble(rowIndex, "curDomDepoAmt") / recregdepo.getDouble(rowIndex, "rate"), getAmtDecimal()));
                        }
                    }

                    if (!FinanceUtil.isAllowEditDomAmt(getBeId()) ||
                            FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                                    FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregdepo, rowIndex, "depoAmt", "depositRate", "domDepoAmt"))
                        recregdepo.setValue(rowIndex, "domDepoAmt",
                                MathLib.round(recregdepo.getDouble(rowIndex, "depoAmt") * recregdepo.getDouble(rowIndex, "depositRate"), getAmtDecimal()));
                } else if ("sTranId".equals(columnName)) {
                    // Clearing the source transaction resets every field that was derived from it,
                    // including all rates and amounts, to empty or 0.
                    if (recregdepo.getLong(rowIndex, "sTranId") == 0L) {
                        recregdepo.setValue(rowIndex, "sTranType", "");
                        recregdepo.setValue(rowIndex, "sTranTypeMess", "");
                        recregdepo.setValue(rowIndex, "refType", "");
                        recregdepo.setValue(rowIndex, "refTypeMess", "");
                        recregdepo.setValue(rowIndex, "curId", 0);
                        recregdepo.setValue(rowIndex, "rate", 0);
                        recregdepo.setValue(rowIndex, "depositRate", 0);
                        recregdepo.setValue(rowIndex, "depoReceived", 0);
                        recregdepo.setValue(rowIndex, "depoUsed", 0);
                        recregdepo.setValue(rowIndex, "depoBal", 0);
                        recregdepo.setValue(rowIndex, "depoAmt", 0);
                        recregdepo.setValue(rowIndex, "domDepoAmt", 0);
                        recregdepo.setValue(rowIndex, "curDomDepoAmt", 0);
                    } else {
                        if (getMainData().getLong(1, "AIId") == 0) {
                            assign_header(myTable);
                        }
                        assign_depofooter(eTable, myTable);
                    }
                } else if ("rate".equals(columnName)) {
                    afterChagneFooterRate("recregdepo", recregdepo, rowIndex);
                }


                // After any deposit edit, both the applied total and the suspense are refreshed,
                // whichever column changed.
                calDepoAppliedAmt();
                calSuspenseAmt();

            } else if ("recregdbt".equals(id)) {
                SqlTable recregdbt = (SqlTable) getEntity().getData("recregdbt");
                if ("curId".equals(columnName)) {
                    //tab - footer
                    // after select curId from look up, load rate and reCal crAmt / drAmt

                    SqlTable dcurList = eTable.getLookupResult();
                    // Rates and amounts are only updated when the lookup returned a row. A cleared
                    // or unmatched currency leaves the row as it is.
                    if (dcurList != null && dcurList.size() > 0) {
                        long curId = ConvertLib.toLong(vce.getNewValue());

                        recregdbt.setDouble(rowIndex, "rate", getRate(curId));
                        // c_d records the side of the row: 1 means credit, so crAmt is filled, and
                        // -1 means debit, so drAmt is filled. Other values change neither amount.
                        if (recregdbt.getInteger(rowIndex, "c_d") == 1) {
                            recregdbt.setValue(rowIndex, "crAmt", MathLib.round(recregdbt.getDouble(rowIndex, "amt") * recregdbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                        } else if (recregdbt.getInteger(rowIndex, "c_d") == -1) {
                            recregdbt.setValue(rowIndex, "drAmt", MathLib.round(recregdbt.getDouble(rowIndex, "amt") * recregdbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                        }
                    }

                } else if ("rate".equals(columnName)) {
                    afterChagneFooterRate("recregdbt", recregdbt, rowIndex);
                    // The row is stored so that a later step can refer back to the row whose rate
                    // changed.
                    setVariable("rowIndex", rowIndex);

                } else if ("amt".equals(columnName)) {
                    // Only one side may hold an amount. The opposite side is zeroed, and any c_d
                    // other than -1 is treated as credit.
                    String crDrField = "crAmt";

                    if (recregdbt.getInteger(rowIndex, "c_d") == -1) {
                        crDrField = "drAmt";
                        //if crAmt is larger than 0, assign to 0
                        recregdbt.setValue(rowIndex, "crAmt", 0);
                    } else {
                        recregdbt.setValue(rowIndex, "drAmt", 0);
                    }
                    if ((FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                            FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregdbt, rowIndex, "amt", "rate", "c_d", "crAmt", "drAmt"))
                            || !FinanceUtil.isAllowEditDomAmt(getBeId()))
                        recregdbt.setValue(rowIndex, crDrField, MathLib.round(recregdbt.getDouble(rowIndex, "amt") * recregdbt.getDouble(rowIndex, "rate"), getAmtDecimal()));

                } else if (eTable.getCellColumnName().equals("drAmt")) {
                    // manual re-calculate of Amt = DrAmt / Rate
                    recregdbt.setValue(rowIndex, "crAmt", 0);
                    // Typing a debit amount forces the row to the debit side. amt is derived back
                    // as drAmt / rate, and UDFs that depend on amt are rerun.
                    recregdbt.setValue(rowIndex, "c_d", -1);
                    if (((FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                            FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregdbt, rowIndex, "amt", "rate", "c_d", "crAmt", "drAmt"))
                            || !FinanceUtil.isAllowEditDomAmt(getBeId()))
                            && recregdbt.getDouble(rowIndex, "rate") != 0.0) {

                        recregdbt.setValue(rowIndex, "amt", MathLib.round(recregdbt.getDouble(rowIndex, "drAmt") / recregdbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                        MacWebUtil.runUdfUpdate(eTable, "amt", getModuleController());
                    }
                } else if (eTable.getCellColumnName().equals("crAmt")) {
                    // manual re-calculate of Amt = CrAmt / Rate
                    recregdbt.setValue(rowIndex, "drAmt", 0);
                    recregdbt.setValue(rowIndex, "c_d", 1);
                    if (((FinanceUtil.isAllowEditDomAmt(getBeId()) &&
                            FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), recregdbt, rowIndex, "amt", "rate", "c_d", "crAmt", "drAmt"))
                            || !FinanceUtil.isAllowEditDomAmt(getBeId()))
                            && recregdbt.getDouble(rowIndex, "rate") != 0.0) {

                        recregdbt.setValue(rowIndex, "amt", MathLib.round(recregdbt.getDouble(rowIndex, "crAmt") / recregdbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                        MacWebUtil.runUdfUpdate(eTable, "amt", getModuleController());
                    }
                } else if ("bkopNoId".equals(columnName)) {
                    long bankNoId = ConvertLib.toLong(vce.getNewValue());
                    SqlTable bankInfo = ErpQueryUtil.searchData("cusbank", bankNoId);
                    if (bankInfo != null && bankInfo.size() > 0) {
                        recregdbt.setValue(rowIndex, "bkopAc", bankInfo.getValue(1, "bkopAc"));
                    }
                } else if ("slmId".equals(columnName)) {
                    SqlTable slmInfo = eTable.getLookupResult();

                    if (slmInfo != null && slmInfo.size() > 0) {
                        recregdbt.setValue(rowIndex, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmInfo, 1, "desc"));
                    } else {
                        recregdbt.setValue(rowIndex, "slmDesc", "");
                    }
                } else if ("accId".equals(columnName)) {

                    SqlTable accInfo = eTable.getLookupResult();
                    if (accInfo != null && accInfo.size() > 0) {

                        accList = MacBeanUtil.getAccountList(getTableModel("recregdbt"), recregdbt, "recregdbt", accInfo, eTable, rowIndex,
                                "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));

                        // Picking an account on a row that has a currency and a rate but no amount
                        // lets the row be auto-filled from the balance. The row is zeroed first,
                        // and then autoSettleBottomUp fills it.
                        if (recregdbt.getDouble(rowIndex, "amt") == 0 && recregdbt.getLong(rowIndex, "curId") > 0 && recregdbt.getDouble(rowIndex, "rate") > 0) {

                            recregdbt.setValue(rowIndex, "amt", 0);
                            recregdbt.setValue(rowIndex, "drAmt", 0);
                            recregdbt.setValue(rowIndex, "crAmt", 0);

                            autoSettleBottomUp(rowIndex);
                        }

                    } else {
                        // Without a matching account, the fields that depend on the account are
                        // cleared.
                        recregdbt.setValue(rowIndex, "aDesc", "");
                        recregdbt.setValue(rowIndex, "slmId", 0L);
                        recregdbt.setValue(rowIndex, "slmDesc", "");
                        recregdbt.setValue(rowIndex, "isFixedCur", false);
                    }
                } else if ("accDesc".equals(columnName)) {

                    // ".." copies accDesc from the previous row, and rows start at 1, so row 1 has
                    // no previous row. "//" copies it from the first row. The account id is then
                    // looked up again from the resulting description.
                    if (vce.getNewValue().equals("..")) { // get the value from the last record
                        if (rowIndex > 1) {
                            recregdbt.setValue(rowIndex, "accDesc", recregdbt.getValue(rowIndex - 1, "accDesc"));
                        }
                    } else if (vce.getNewValue().equals("//")) { // get the value from the first record
                        recregdbt.setValue(rowIndex, "accDesc", recregdbt.getValue(1, "accDesc"));
                    }

                    List<FormatCond> bjmtConds = ListLib.newList();

                    loadAccIdFromBjm(recregdbt, "recregdbt", rowIndex, "accId", "accDesc", getCoaSetId(), bjmtConds, getBeId());
                } else if ("calculate".equals(columnName)) {
                    // Ticking calculate reruns the same auto-fill used on account pick. It needs a
                    // currency and a positive rate, and unticking does nothing.
                    if (ConvertLib.toBoolean(vce.getNewValue()) && recregdbt.getLong(rowIndex, "curId") > 0 && recregdbt.getDouble(rowIndex, "rate") > 0) {

                        recregdbt.setValue(rowIndex, "amt", 0);
                        recregdbt.setValue(rowIndex, "drAmt", 0);
                        recregdbt.setValue(rowIndex, "crAmt", 0);

                        autoSettleBottomUp(rowIndex);

                    }
                } else if ("chequeDate".equals(columnName)) {
                    afterChangeFooterTDate("recregdbt", rowIndex);
                }

                eTable.fireTableRowUpdate(((EditTableModel) eTable.getModel()).getRowId(rowIndex));

                // Debit edits only refresh the debit total and the suspense. Receipt and
                // settlement totals are not touched.
                calDebitAmt();
                calSuspenseAmt();
            }
        }

    }

}
