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
 * Backing bean for the payment register view. It reacts to field changes on the header and keeps
 * the three footer tables in step with it: payregt (settlement rows), payregdepo (deposit rows)
 * and payregdbt (account rows). Table rows are 1-based; row 1 of the main data is the header.
 */
@ManagedBean(name = "acPayReg")
@ViewScoped
public class PayRegBean extends MacAcCalcModuleBean {

    /**
     * Row index of the most recent edit in any footer table. It is set before each table branch
     * runs.
     */
    public int currentRowIndex = 0;

    List<Long> accList = new ArrayList<>();
	private String sTranType="";

    @Override
    public void valueChange(ValueChangeEvent vce) {
        // The parent handler runs first and the deposit application helper second, so both see the
        // event before this bean changes any dependent fields.
        super.valueChange(vce);
        getDepositApplicationHelper().valueChange(vce);
        UIComponent component = vce.getComponent();
        String id = component.getId();
        if (id.equals("beSelect")) {
            updateLabel();
            WebUtil.update(new String[]{"payregdbt", "payregdepo"});
        } else if ((getMTName() + "_AIId").equals(id)) {
            String curAIType = getMainData().getString(1, "AIType");
            if ("ven".equals(curAIType)) {
                // With no footer data, and outside the black status, the footer is cleared and
                // refilled for the new vendor at once. Otherwise the footer is left alone and the
                // old id is stored, so the change can be confirmed or reverted.
                if(!isBlackStatus()&&!hasTableData()) {
                    clearTableData();
                    assign_ven(ConvertLib.toLong(vce.getNewValue()));
                }else {
                    // existing data: keep the old value so the change can be confirmed or reverted
                    setVariable("oldValue", (long) vce.getOldValue());
                    setVariable("lookupType", "ven");
                }
            } else if ("cus".equals(curAIType)) {
                if(!isBlackStatus()&&!hasTableData()) {
                    clearTableData();
                    assign_cus(ConvertLib.toLong(vce.getNewValue()));
                } else {
                    setVariable("oldValue", (long) vce.getOldValue());
                    setVariable("lookupType", "cus");
                }
            } else {
                if(!isBlackStatus()&&!hasTableData()) {
                    clearTableData();
                    // An id of 0 or less means the party was cleared, so nothing is loaded.
                    if (ConvertLib.toLong(vce.getNewValue())>0) {
                        autoLoadApInvoice();
                        autoLoadDepoUtilised();
                    }
                } else {
                    setVariable("oldValue", (long) vce.getOldValue());
                    setVariable("lookupType", curAIType);
                }
            }
        } else if (id.startsWith(getMTName() + "_AI")) {
            String fieldName = id.replace(getMTName()+"_", "");
            if (MacUtil.isAIField(fieldName)) {
                SqlTable payregt = getMainFooter();
                for (int i : payregt) {
                    if ("deposit".equals(payregt.getString(i, "settleType"))
                            && (payregt.getLong(i, "sTranId") <= 0 || payregt.getLong(i, fieldName) <= 0)) {
                        payregt.setValue(i, fieldName,
                                getMainData().getValue(1, fieldName));
                        AiCodeSettingUtil.clearAiCodeDependCol(payregt, i, fieldName);
                    }
                }
                MacWebUtil.reloadEditTable("payregt");
            }
        } else if ((getMTName()+"_virDeptId").equals(id)) {
            // The old department is stored so the change can be confirmed or reverted when the
            // footer already has data.
            setVariable("oldVirDeptId",(long) vce.getOldValue());
            setVariable("lookupType","virDept");
            hasTableData();
        } else if ((getMTName() + "_manId").equals(id)) {
            MacBeanUtil.assignContact(getMainData(), getMTName(), getMainData().getString(1,"AIType")+"t",(Long) vce.getNewValue(), true);
        } else if ((getMTName() + "_tDate").equals(id)) {
            // An invalid date is not applied. The previous date is kept for restoring.
            if (isDateInvalid()) {
                setVariable("oldDate",(Date) vce.getOldValue());
            } else {
                assign_date();
            }
        } else if ((getMTName() + "_multiFlowBeId").equals(id)) {
            // The multi-flow id depends on the multi-flow business entity, so it is reset whenever
            // that entity changes.
            getMainData().setValue(1, "multiFlowId", 0L);
            WebUtil.update(new String[]{getMTName() + "_multiFlowId"});
        } else if ((getMTName() + "_creditAmtCurId").equals(id)) {
            changeHeaderCurrency(getMainData().getLong(1, "creditAmtCurId"));
        } else if ((getMTName() + "_depoAppliedAmtCurId").equals(id)) {
            changeHeaderCurrency(getMainData().getLong(1, "depoAppliedAmtCurId"));
        } else if ((getMTName() + "_settledAmtCurId").equals(id)) {
            changeHeaderCurrency(getMainData().getLong(1, "settledAmtCurId"));
        } else if ((getMTName() + "_receivedAmtCurId").equals(id)) {
            changeHeaderCurrency(getMainData().getLong(1, "receivedAmtCurId"));
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String columnName = eTable.getCellColumnName();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            SqlTable myTable = eTable.getLookupResult();
            currentRowIndex = rowIndex;

            if ("payregt".equals(id)) {
                SqlTable payregt = getMainFooter();
                if ("settleType".equals(columnName)) {
                    if (!vce.getNewValue().equals(vce.getOldValue())) {
                        // Changing settleType uses the two-argument clear, while changing
                        // sTranType below uses the one-argument form.
                        clearMainFooter(rowIndex, true);
                        // A deposit row with no source type takes the party's default currency.
                        // Its invoice rate starts equal to the current rate.
                        if (payregt.getString(rowIndex, "settleType").equals("deposit")
                                && payregt.getString(rowIndex, "sTranType").isEmpty()) {
                            setAITypeDefaultCur(payregt, rowIndex, getMainData().getString(1, "AIType"), getMainData().getLong(1, "AIId"));
                            payregt.setValue(rowIndex, "invRate", payregt.getValue(rowIndex, "rate"));
                        }
                    }
                } else if ("sTranType".equals(columnName)) {
                    if (!vce.getNewValue().equals(vce.getOldValue())) {
                        clearMainFooter(rowIndex);
                        if (payregt.getString(rowIndex, "settleType").equals("deposit")
                                && payregt.getString(rowIndex, "sTranType").isEmpty()) {
                            setAITypeDefaultCur(payregt, rowIndex, getMainData().getString(1, "AIType"), getMainData().getLong(1, "AIId"));
                            payregt.setValue(rowIndex, "invRate", payregt.getValue(rowIndex, "rate"));
                        }
                    }
                } else if ("settle".equals(columnName)) {
                    handleSettle(rowIndex);
                } else if ("amt".equals(columnName)) {
                    // The settle flag follows the amount: a non-zero amount marks the row as
                    // settled.
                    payregt.setBoolean(rowIndex, "settle", payregt.getDouble(rowIndex, "amt") != 0);
                    
                    // Invoice rows convert with invRate (the invoice's rate) and other rows with
                    // rate. curDomAmt always uses rate. A domestic amount is recomputed unless
                    // manual domestic editing is allowed and the row is still within tolerance.
                    // For example, amt 100 at invRate 7.8 with 2 decimals gives domAmt 780.00.
                    if ("invoice".equals(payregt.getString(rowIndex, "settleType"))) { // for invoice settleType
                        if (!FinanceUtil.isAllowEditDomAmt(getBeId())
                        		||(FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregt, rowIndex,"amt","invRate","domAmt"))) {
                        	double domAmt = 0.0;
                            domAmt = MathLib.round(payregt.getDouble(rowIndex, "amt") * payregt.getDouble(rowIndex, "invRate"), getAmtDecimal());
                            payregt.setValue(rowIndex, "domAmt", domAmt);
						}
                        // The early discount depends on the invoice amount, so it is recalculated
                        // after every amount change on an invoice row.
                        reCalEarlyDiscountAmt(rowIndex);
                    } else { // for other settleTypes
                        if (!FinanceUtil.isAllowEditDomAmt(getBeId())
                        		||(FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregt, rowIndex,"amt","rate","domAmt"))) {
                            payregt.setValue(rowIndex, "domAmt", MathLib.round(payregt.getDouble(rowIndex, "amt") * payregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
						}
					}
					if (!FinanceUtil.isAllowEditDomAmt(getBeId())
							|| (FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregt, rowIndex, "amt", "rate", "curDomAmt"))) {
						payregt.setValue(rowIndex, "curDomAmt", MathLib.round(payregt.getDouble(rowIndex, "amt") * payregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
					}
				} else if ("domAmt".equals(columnName)) {
					// When domAmt is edited, amt is derived backwards, for example 780 / 7.8 =
					// 100. A zero rate skips the division.
					payregt.setBoolean(rowIndex, "settle", payregt.getDouble(rowIndex, "domAmt") != 0);
					if ("invoice".equals(payregt.getString(rowIndex, "settleType"))) {// for invoice settleType
						if ((!FinanceUtil.isAllowEditDomAmt(getBeId())
								|| (FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(),payregt, rowIndex, "amt", "invRate", "domAmt")))
								&& payregt.getDouble(rowIndex, "invRate") != 0) {
							payregt.setValue(rowIndex, "amt", MathLib.round(payregt.getDouble(rowIndex, "domAmt") / payregt.getDouble(rowIndex, "invRate"), getAmtDecimal()));
						}
						reCalEarlyDiscountAmt(rowIndex);
					} else {// for other settleTypes
						if ((!FinanceUtil.isAllowEditDomAmt(getBeId())
								|| (FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(),payregt, rowIndex, "amt", "rate", "domAmt")))
								&& payregt.getDouble(rowIndex, "rate") != 0) {
							payregt.setValue(rowIndex, "amt",MathLib.round(payregt.getDouble(rowIndex, "domAmt") / payregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
						}
					}

					// The cross-check on curDomAmt depends on tolerance alone, not on the
					// edit-allowed setting.
					if (FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregt, rowIndex, "amt", "rate", "curDomAmt")) {
						payregt.setValue(rowIndex, "curDomAmt",MathLib.round(payregt.getDouble(rowIndex, "amt")* payregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
					}

				} else if ("curDomAmt".equals(columnName)) {
					payregt.setBoolean(rowIndex, "settle", payregt.getDouble(rowIndex, "curDomAmt") != 0);
					// amt is derived from curDomAmt first, so the domAmt computed below uses the
					// new amt. Reordering these steps would use the stale amount.
					if (FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregt, rowIndex, "amt", "rate", "curDomAmt") && payregt.getDouble(rowIndex, "rate") != 0) {
						payregt.setValue(rowIndex, "amt", MathLib.round(payregt.getDouble(rowIndex, "curDomAmt") / payregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
					}
					if ("invoice".equals(payregt.getString(rowIndex, "settleType"))) {// for invoice settleType
						if (!FinanceUtil.isAllowEditDomAmt(getBeId())|| (FinanceUtil.isAllowEditDomAmt(getBeId())&& FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregt, rowIndex,"amt", "invRate", "domAmt"))) {
							double domAmt = 0.0;
							domAmt = MathLib.round(payregt.getDouble(rowIndex, "amt") * payregt.getDouble(rowIndex, "invRate"), getAmtDecimal());
							payregt.setValue(rowIndex, "domAmt", domAmt);
						}
						reCalEarlyDiscountAmt(rowIndex);
					} else {// for other settleTypes
						if (!FinanceUtil.isAllowEditDomAmt(getBeId())|| (FinanceUtil.isAllowEditDomAmt(getBeId())&& FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregt, rowIndex,"amt", "rate", "domAmt"))) {
							payregt.setValue(rowIndex, "domAmt",MathLib.round(payregt.getDouble(rowIndex, "amt") * payregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
						}
					}
                } else if ("curId".equals(columnName)) {
                    // The rate is taken from the new currency before any amount that depends on it
                    // is recomputed.
                    long curId = (Long) vce.getNewValue();
                    payregt.setDouble(rowIndex, "rate", getRate(curId));
                    // On deposit rows, invRate mirrors rate and domAmt is recomputed.
                    if ("deposit".equals(payregt.getString(rowIndex, "settleType"))) {
                        payregt.setValue(rowIndex, "invRate", payregt.getValue(rowIndex, "rate"));
                        payregt.setValue(rowIndex, "domAmt", MathLib.round(payregt.getDouble(rowIndex, "amt") * payregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                        // A lot is generated only when the row has none, so an existing lot is
                        // kept.
                        if (payregt.getValueStr(rowIndex, "lot").isEmpty()) {
                            payregt.setValue(rowIndex, "lot", FinanceBeanUtil.generateDepoLot(rowIndex, payregt, null, "lot", "sTranId"));
                        }
                    }
                    payregt.setValue(rowIndex, "curDomAmt", MathLib.round(payregt.getDouble(rowIndex, "amt") * payregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                    // Clearing the currency also clears the lot, even one set just above.
                    if (curId == 0) payregt.setValue(rowIndex, "lot", "");
                } else if ("rate".equals(columnName)) {
                    afterChagneFooterRate("payregt",payregt,rowIndex);
                } else if ("eDiscAmt".equals(columnName)) {
                    // Discount amounts use invRate for the domestic figure and rate for the
                    // current-rate figure, like the amount columns.
                    payregt.setValue(rowIndex, "domEDiscAmt", MathLib.round((double) payregt.getValue(rowIndex, "eDiscAmt") * payregt.getDouble(rowIndex, "invRate"), getAmtDecimal()));
                    payregt.setValue(rowIndex, "curDomEDiscAmt", MathLib.round((double) payregt.getValue(rowIndex, "eDiscAmt") * payregt.getDouble(rowIndex, "rate"), getAmtDecimal()));
                } else if ("sTranId".equals(columnName)) {
                    // An id of 0 means the source transaction was cleared, so the row is reset.
                    if (payregt.getLong(rowIndex, "sTranId") == 0) {
                        clearMainFooter(rowIndex);
                    } else {
                        // The row's key values are saved before assign_header and written back
                        // afterwards, so filling the header from the lookup cannot change the
                        // chosen source.
                        String settleType = payregt.getString(rowIndex, "settleType");
                        String sTranType = payregt.getString(rowIndex, "sTranType");
                        long sTranId = payregt.getLong(rowIndex, "sTranId");
                        // The header is filled from the lookup result only when no party is set
                        // yet.
                        if (getMainData().getLong(1, "AIId") == 0) {
                            assign_header(myTable);
                        }
                        payregt.setValue(rowIndex, "settleType", settleType);
                        payregt.setValue(rowIndex, "sTranType", sTranType);
                        payregt.setValue(rowIndex, "sTranId", sTranId);
                        if ("deposit".equals(settleType)) { // for deposit settleType
                            // Only the listed source types fill a deposit row. "--" is excluded
                            // explicitly.
                            if (!"--".equals(sTranType) && MacUtil.isIn(sTranType,new String[]{"po", "pdcoreSjob", "prodSpjob"})) {
                                assign_depositfooter(eTable,myTable);
                            }
                        } else { // for invoice settleType
                            // Invoice-type rows are filled only for the listed source types. Other
                            // types leave the row as is.
                            if (MacUtil.isIn(sTranType,new String[]{"apTran", "apIni", "pi", "pdcoreSpi", "prodSi"})) {
                            	assign_footer(eTable,myTable);
                            }
                        }
                    }
                } else if ("venInvNo".equals(columnName)) {
                    // Looking up by vendor invoice number fills the row the same way as choosing a
                    // source transaction.
                    if (!ConvertLib.toString(vce.getNewValue()).isEmpty()) {
                        if (getMainData().getLong(1, "AIId") == 0) {
                            assign_header(myTable);
                        }
                        // st_code and st_desc are removed from the lookup result before
                        // assign_footer, so those lookup columns are not copied into the row.
                        myTable.deleteField("st_code");
                        myTable.deleteField("st_desc");
                        assign_footer(eTable,myTable);
                    }
                }
                // All three totals are recomputed after every edit to payregt, whichever column
                // changed. The suspense amount is calculated last.
                calReceivedAmt();
                calSettledAmt();
                calSuspenseAmt();
            } else if ("payregdepo".equals(id)) {
                SqlTable payregdepo = getEntity().getData("payregdepo");
                // Deposit rows use depositRate for domDepoAmt and rate for curDomDepoAmt, with the
                // same tolerance rule as payregt.
                if ("depoAmt".equals(columnName)) {
                    if (!FinanceUtil.isAllowEditDomAmt(getBeId())
                    		||(FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregdepo, rowIndex,"depoAmt", "depositRate", "domDepoAmt"))) {
                    	payregdepo.setValue(rowIndex, "domDepoAmt", MathLib.round(payregdepo.getDouble(rowIndex, "depoAmt") * payregdepo.getDouble(rowIndex, "depositRate"), getAmtDecimal()));
					}
                    if (!FinanceUtil.isAllowEditDomAmt(getBeId())
                    		||(FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregdepo, rowIndex,"depoAmt", "rate", "curDomDepoAmt"))) {
                    	payregdepo.setValue(rowIndex, "curDomDepoAmt", MathLib.round(payregdepo.getDouble(rowIndex, "depoAmt") * payregdepo.getDouble(rowIndex, "rate"), getAmtDecimal()));
					}
                } else if ("domDepoAmt".equals(columnName)) {
                    // A zero depositRate skips the back-calculation of depoAmt.
                    if ((!FinanceUtil.isAllowEditDomAmt(getBeId())
                    		||(FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregdepo, rowIndex,"depoAmt", "depositRate", "domDepoAmt")))
                    && payregdepo.getDouble(rowIndex, "depositRate") != 0) {
                    	payregdepo.setValue(rowIndex, "depoAmt", MathLib.round(payregdepo.getDouble(rowIndex, "domDepoAmt") / payregdepo.getDouble(rowIndex, "depositRate"), getAmtDecimal()));
					}
                    if (!FinanceUtil.isAllowEditDomAmt(getBeId())
                    		||(FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregdepo, rowIndex,"depoAmt", "rate", "curDomDepoAmt"))) {
                    	payregdepo.setValue(rowIndex, "curDomDepoAmt", MathLib.round(payregdepo.getDouble(rowIndex, "depoAmt") * payregdepo.getDouble(rowIndex, "rate"), getAmtDecimal()));
					}
                } else if ("curDomDepoAmt".equals(columnName)) {
                    // depoAmt is derived from curDomDepoAmt first. domDepoAmt is then recomputed
                    // from that new depoAmt.
                    if ((!FinanceUtil.isAllowEditDomAmt(getBeId())
                    		||(FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregdepo, rowIndex,"depoAmt", "rate", "curDomDepoAmt")))
                    && payregdepo.getDouble(rowIndex, "rate") != 0) {
                    	payregdepo.setValue(rowIndex, "depoAmt", MathLib.round(payregdepo.getDouble(rowIndex, "curDomDepoAmt") / payregdepo.getDouble(rowIndex, "rate"), getAmtDecimal()));
					}
                    if (!FinanceUtil.isAllowEditDomAmt(getBeId())
                    		||(FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregdepo, rowIndex,"depoAmt", "depositRate", "domDepoAmt"))) {
                    	payregdepo.setValue(rowIndex, "domDepoAmt", MathLib.round(payregdepo.getDouble(rowIndex, "depoAmt") * payregdepo.getDouble(rowIndex, "depositRate"), getAmtDecimal()));
					}
                } else if ("sTranId".equals(columnName)) {
                    // An id of 0 means the deposit source was cleared, so every amount and rate on
                    // the row goes back to 0.
                    if (payregdepo.getLong(rowIndex, "sTranId") == 0) {
                        // reset the deposit row's source fields
                        payregdepo.setValue(rowIndex, 	"sTranType", 		"");
                        payregdepo.setValue(rowIndex, 	"sTranTypeMess", 	"");
                        payregdepo.setValue(rowIndex, 	"refType", 			"");
                        payregdepo.setValue(rowIndex, 	"refTypeMess", 		"");
                        payregdepo.setValue(rowIndex, 	"curId", 			0);
                        payregdepo.setValue(rowIndex, 	"rate", 			0);
                        payregdepo.setValue(rowIndex, 	"depositRate", 		0);
                        payregdepo.setValue(rowIndex, 	"depoReceived", 	0);
                        payregdepo.setValue(rowIndex, 	"depoUsed", 		0);
                        payregdepo.setValue(rowIndex, 	"depoBal", 			0);
                        payregdepo.setValue(rowIndex, 	"depoAmt", 			0);
                        payregdepo.setValue(rowIndex, 	"domDepoAmt", 		0);
                        payregdepo.setValue(rowIndex,	"curDomDepoAmt", 	0);
                    } else {
                        if (getMainData().getLong(1, "AIId") == 0) {
                            assign_header(myTable);
                        }
                        assign_depofooter(eTable,myTable);
                    }
                } else if ("rate".equals(columnName)) {
                    afterChagneFooterRate("payregdepo",payregdepo,rowIndex);
                }
                // The row is redrawn before the applied and suspense totals are recalculated.
                eTable.fireTableRowUpdate(((EditTableModel) eTable.getModel()).getRowId(rowIndex));
                calDepoAppliedAmt();
                calSuspenseAmt();
            } else if ("payregdbt".equals(id)) {
                SqlTable payregdbt = getEntity().getData("payregdbt");
                if ("curId".equals(columnName)) {
                    // Nothing changes unless the currency lookup returned a row.
                    SqlTable dcurList = eTable.getLookupResult();
                    if (dcurList != null && dcurList.size() > 0) {
                        long curId = (Long) vce.getNewValue();
                        payregdbt.setDouble(rowIndex, "rate", getRate(curId));
						// c_d 1 means a credit row and puts the converted amount in crAmt. c_d -1
						// means a debit row and uses drAmt.
						if (payregdbt.getInteger(rowIndex, "c_d") == 1) {
                    		payregdbt.setValue(rowIndex, "crAmt", MathLib.round(payregdbt.getDouble(rowIndex, "amt") * payregdbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
						} else if (payregdbt.getInteger(rowIndex, "c_d") == -1) {
							payregdbt.setValue(rowIndex, "drAmt", MathLib.round(payregdbt.getDouble(rowIndex, "amt") * payregdbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
						}
				    }
                } else if ("rate".equals(columnName)) {
                	afterChagneFooterRate("payregdbt",payregdbt,rowIndex);
                    setVariable("rowIndex", rowIndex);
                }else if ("amt".equals(columnName)) {
                	// Only one side holds a value. The opposite side is zeroed before the active
                	// side is recomputed, for example amt 50 at rate 7.8 gives crAmt 390.00 on a
                	// credit row.
                	String crDrField = "crAmt";
					if (payregdbt.getInteger(rowIndex, "c_d") == -1) {
						crDrField = "drAmt";
						payregdbt.setValue(rowIndex,"crAmt", 0);
					}else {
						payregdbt.setValue(rowIndex,"drAmt", 0);
					}
					if (!FinanceUtil.isAllowEditDomAmt(getBeId())
							|| (FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregdbt, rowIndex, "amt", "rate", "c_d", "crAmt", "drAmt"))) {
							payregdbt.setValue(rowIndex,crDrField, MathLib.round(payregdbt.getDouble(rowIndex, "amt") * payregdbt.getDouble(rowIndex, "rate"), getAmtDecimal()));

					} 
                }else if ("drAmt".equals(columnName)) {
					// Entering a debit amount turns the row into a debit row and zeroes crAmt. amt
					// is then derived by dividing by rate.
					payregdbt.setValue(rowIndex, "crAmt", 0);
					payregdbt.setValue(rowIndex, "c_d", -1);
					if ((!FinanceUtil.isAllowEditDomAmt(getBeId())
							|| (FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregdbt, rowIndex,"amt", "rate", "c_d", "crAmt", "drAmt")))
							&& payregdbt.getDouble(rowIndex, "rate") != 0) {
						payregdbt.setValue(rowIndex, "amt",
								MathLib.round(payregdbt.getDouble(rowIndex, "drAmt") / payregdbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
					    // amt changed: recalculate the udf values of the record
						MacWebUtil.runUdfUpdate(eTable, "amt",getModuleController());
					}
                }else if ("crAmt".equals(columnName)) {
                	// Entering a credit amount turns the row into a credit row and zeroes drAmt.
                	payregdbt.setValue(rowIndex, "drAmt", 0);
					payregdbt.setValue(rowIndex, "c_d", 1);
					if ((!FinanceUtil.isAllowEditDomAmt(getBeId())
							|| (FinanceUtil.isAllowEditDomAmt(getBeId()) && FinanceUtil.isFooterRowExceedTolerenceLevel(getBeId(), payregdbt, rowIndex,"amt","rate","c_d","crAmt","drAmt")))
							&& payregdbt.getDouble(rowIndex, "rate") != 0) {
                		payregdbt.setValue(rowIndex, "amt",
                				MathLib.round(payregdbt.getDouble(rowIndex, "crAmt") / payregdbt.getDouble(rowIndex, "rate"), getAmtDecimal()));
    					// amt changed: recalculate the udf values of the record
    					MacWebUtil.runUdfUpdate(eTable, "amt",getModuleController());
					}
                    
                } else if ("bkopNoId".equals(columnName)) {
                    // The bank account number is copied only when the bank lookup finds a record.
                    SqlTable bankInfo = ErpQueryUtil.searchData("venbank", (long) vce.getNewValue());
                    if (bankInfo != null && bankInfo.size() > 0)
                        payregdbt.setValue(rowIndex, "bkopAc", bankInfo.getValue(1, "bkopAc"));
                } else if ("slmId".equals(columnName)) {
                	SqlTable slmInfo=eTable.getLookupResult();
                    if (slmInfo != null && slmInfo.size() > 0) {
                        payregdbt.setValue(rowIndex, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmInfo, 1, "desc"));
                    } else {
                        payregdbt.setValue(rowIndex, "slmDesc", "");
                    }
                } else if ("accId".equals(columnName)) {
                    SqlTable accInfo = eTable.getLookupResult();
                    if (accInfo != null && accInfo.size() > 0) {
                        // The account list is refreshed from the lookup for the header transaction
                        // date.
                        accList = MacBeanUtil.getAccountList(getTableModel("payregdbt"),payregdbt,"payregdbt",accInfo,eTable,rowIndex,"accId","accDesc",getBeId(),getMainData().getValueStr(1, "tDate"));
                        // An account chosen on a row with no amount, but with a currency and a
                        // positive rate, is auto-balanced with autoSettleBottomUp.
                        if (payregdbt.getDouble(rowIndex, "amt") == 0 && payregdbt.getLong(rowIndex, "curId") > 0 && payregdbt.getDouble(rowIndex, "rate") > 0) {
                            payregdbt.setValue(rowIndex, "amt", 0);
                            payregdbt.setValue(rowIndex, "drAmt", 0);
                            payregdbt.setValue(rowIndex, "crAmt", 0);
                            autoSettleBottomUp(rowIndex);
                        }
                    } else {
                        // An empty account lookup clears the fields that depend on the account.
                        payregdbt.setValue(rowIndex, "aDesc", "");
                        payregdbt.setValue(rowIndex, "slmId", 0L);
                        payregdbt.setValue(rowIndex, "slmDesc", "");
                        payregdbt.setValue(rowIndex, "isFixedCur", false);
                    }
                } else if ("accDesc".equals(columnName)) {
                    // ".." copies the previous row's description, "//" copies the first row's
                    if (vce.getNewValue().equals("..")) {
                        // Row 1 has no previous row, so ".." does nothing there.
                        if (rowIndex>1)
                        payregdbt.setValue(rowIndex, "accDesc", payregdbt.getValue(rowIndex-1, "accDesc"));
                    } else if (vce.getNewValue().equals("//")) {
                        payregdbt.setValue(rowIndex, "accDesc", payregdbt.getValue(1, "accDesc"));
                    }
                    // Each description edit starts from an empty condition list when loading the
                    // account from the description.
                    List<FormatCond> bjmtConds = ListLib.newList();
					loadAccIdFromBjm(payregdbt,"payregdbt",rowIndex,"accId","accDesc",getCoaSetId(),bjmtConds,getBeId());
				} else if ("calculate".equals(columnName)) {
                    // Ticking calculate zeroes the amounts and auto-balances the row. This happens
                    // only when the row has a currency and a positive rate.
                    if (ConvertLib.toBoolean(vce.getNewValue()) && payregdbt.getLong(rowIndex, "curId") > 0 && payregdbt.getDouble(rowIndex,"rate")>0) {
                        payregdbt.setValue(rowIndex, "amt", 0);
                        payregdbt.setValue(rowIndex, "drAmt", 0);
                        payregdbt.setValue(rowIndex, "crAmt", 0);
                        autoSettleBottomUp(rowIndex);
                    }
                } else if ("chequeDate".equals(columnName)) {
                	afterChangeFooterTDate("payregdbt",rowIndex);
				}
                // The row is redrawn before the credit and suspense totals are recalculated.
                eTable.fireTableRowUpdate(((EditTableModel) eTable.getModel()).getRowId(rowIndex));
                calCreditAmt();
                calSuspenseAmt();
            }
        }
    }

}
