package com.zaldator.erp.trdg.bean.view.module;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.bean.listener.BatchGenListener;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.MacPriceUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "trdgSalesInvoice")
@ViewScoped
public class SalesInvoiceBean extends MacCalcModuleBean implements BatchGenListener {

    public void load_pro_code(int rowIndex, SqlTable proList, EditTable eTable, boolean clearref) {
        long cusId = getMainData().getLong(1, "cusId");
        SqlTable art = getMainFooter();

        String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
        boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");

        boolean useOrigin = BsFlowUtil.needUseOrigin(getModule(), sourceType);

        String locIdLookup = MacWebUtil.getLookupType(eTable, "locId");
        String locTypeList = TradeUtil.getLocTypeIdList(getBeId(), getModule());
        List<Integer> rowIndexs = ListLib.newList();
        int currentIndex = rowIndex;
        // Row 1 reuses rowIndex and each later product gets a freshly added row. When the add-row
        // event is vetoed, the product is skipped entirely, so rowIndexs lists only the rows that
        // were really filled.
        for (int i = 1; i <= proList.size(); i++) {
            if (i != 1) {
                boolean flag = getTableModel("art").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) {
                    continue;
                }
                currentIndex = eTable.getNewIndex();
            }

            rowIndexs.add(currentIndex);
            art.setValue(currentIndex, "sourceType", sourceType);
            art.setValue(currentIndex, "loadOutQty", loadOutQty);

            art.setValue(currentIndex, "proId", proList.getValue(i, "id"));
            art.setValue(currentIndex, "unitId", proList.getValue(i, "trdgProWithAcc.id.price.id"));

            art.setValue(currentIndex, "bDesc", proList.getString(i, "bDesc"));
            art.setValue(currentIndex, "dDesc", proList.getString(i, "dDesc"));

            setLookupShow(true, getSourceKeyLookupType(sourceType), proList, i, "");
            setLookupShow(true, "proUnit", proList, i, "trdgProWithAcc.id.price.unitId.unit.");

            art.setValue(currentIndex, "useLotno", proList.getValue(i, "trdgProWithAcc.id.proco.useLotno"));
            art.setValue(currentIndex, "soleLotno", proList.getValue(i, "trdgProWithAcc.id.proco.soleLotno"));
            art.setValue(currentIndex, "inventoryItem", proList.getValue(i, "trdgProWithAcc.id.proco.inventoryItem"));

            art.setValue(currentIndex, "dualUnitNeed", proList.getValue(i, "trdgProWithAcc.id.proco.dualUnitNeed"));
            art.setValue(currentIndex, "catchWeightNeed", proList.getValue(i, "trdgProWithAcc.id.proco.catchWeightNeed"));
            art.setValue(currentIndex, "catchWeightUnit", proList.getValue(i, "trdgProWithAcc.id.proco.catchWeightUnit"));

            art.setValue(currentIndex, "qty", 0);
            art.setValue(currentIndex, "dualQty", 0);

            if (TradeUtil.checkUseLotnoExpDate(getBeId())) {
                if (art.isFieldExist("lotnoExpDate")) {
                    // An expDay of 0 means no shelf life, so the lot expiry is set to the maximum
                    // date. Any other value is added to the header transaction date in the
                    // product's own unit.
                    int expDay = (int) proList.getValueNum(i, "trdgProWithAcc.id.proco.expDay");
                    String expDayUnit = proList.getValueStr(i, "trdgProWithAcc.id.proco.expDayUnit");
                    if (expDay == 0) {
                        art.setValue(currentIndex, "lotnoExpDate", DateLib.getMaxDate());
                    } else {
                        art.setValue(currentIndex, "lotnoExpDate",
                                DateLib.dateAdd((Date) getMainData().getValue(1, "tDate"), expDay, expDayUnit));
                    }
                }
            }

            String locName = "trdgProWithAcc.id.proco.locId.loc.";
            // The header location is the default. The product's location overrides it only when
            // that location is set and its type id appears in the module's allowed location-type
            // list. That list is checked by substring, against the id's text form.
            art.setLong(currentIndex, "locId", getMainData().getLong(1, "locId"));
            if (proList.getLong(i, locName + "id") != 0 && locTypeList.contains(proList.getLong(i, locName + "locTypeId") + "")) {
                art.setValue(currentIndex, "locId", proList.getValue(i, locName + "id"));
                setLookupShow(true, locIdLookup, proList, i, locName);
            }

            MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", "desc", getFTName(), "bDesc",
                    currentIndex, i, true);
            MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", getFTName(), "dDesc",
                    currentIndex, i, true);

            TradeBeanUtil.generateLOT(currentIndex, art);
            MacUtil.genSubFooterkey(currentIndex, art);

            getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, proList, i);
        }


        // Dual units are assigned after the loop, in one pass over all the new rows, and before
        // any pricing that depends on unit.
        MacBeanUtil.assignDualUnit(getBeId(), art, rowIndexs);

        SqlTable priceList = null;

        // Prices are fetched only when the source type must use its origin. Otherwise only the
        // per-row unit-price calculation runs.
        if (useOrigin) {
            String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
            String descOrigin = ConvertLib.toString(getVariable("descOrigin"));

            priceList = MacPriceUtil.multi_get_price(cusId, MacPriceUtil.buildFooterTable(art, rowIndexs), upOrigin, descOrigin);
        }

        for (int i : rowIndexs) {
            if (priceList != null) {
                if (getMainData().getDouble(1, "rate") != 0.0) {
                    getCalcDelegate().efe_mainfooter_up(true, i, priceList);
                } else {
                    getCalcDelegate().efe_mainfooter_desc(i, priceList);
                }
            }
            getCalcDelegate().calc_a_mainfooter_up(i);
        }

        calc_invamt();

        // Customer reference codes are resolved for the new rows only when the caller asks for it
        // through clearref.
        if (clearref) {
            handleSalesRefcode(getBeId(), cusId, (Date) getMainData().getValue(1, "tDate"), ConvertLib.toString(getVariable("descOrigin")), art, rowIndexs);
        }

    }

    /**
     * The values taken here are read before the header is reassigned. The customer is filled only
     * if none was set. The flow-type comparison tells askLoadingOption whether assigning the
     * header changed the flow type.
     */
    public void assign_header(int rowIndex, SqlTable lookupList, String lookupType) {
        boolean cusEmpty = getMainData().getLong(1, "cusId") == 0L;
        long bsFlowType = getMainData().getLong(1, "flowTypeId");
        assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"), lookupList, lookupType);
        if (cusEmpty) {
            assign_cus(true);
        }
        clearMainFooterInfo(rowIndex);

        // The lookup list and row index are stored in view variables so the later dialog callback
        // can find which row to fill.
        setVariable(getFTName() + "_sourceId_lookupList", lookupList);
        setVariable(getFTName() + "_rowIndex", rowIndex);

        askLoadingOption(getMainFooter().getValueStr(rowIndex, "sourceType"), bsFlowType == getMainData().getLong(1, "flowTypeId"));
    }

    /**
     * Footer rows are filled only when the dialog closed with OK and returned at least one row.
     * Discounts and remarks are still applied afterwards, whatever the close status, whenever
     * their flags and tables are present.
     */
    public void assign_dialog(CawDialog dialog) {
        if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
            Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
            SqlTable lookupResult = (SqlTable) retMap.get("data");
            if (lookupResult != null && lookupResult.size() > 0) {
                EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
                assign_footer(ConvertLib.toInteger(getVariable(getFTName() + "_rowIndex")), eTable, lookupResult);
                MacWebUtil.runUdfUpdate(eTable, "proId", getModuleController());
                MacWebUtil.partialUpdateEditTable(eTable);
            }
        }

        if (ConvertLib.toBoolean(getVariable(getFTName() + "_loadDisc")) && getVariable("discTable") != null) {
            // The second argument is true only for dialogs opened from the sales-return or
            // sales-invoice footer lookups.
            assign_disc((SqlTable) getVariable("discTable"), isIn(
                    dialog.getDialogName(),
                    getFTName() + "_proId_sretfooter",
                    getFTName() + "_proId_sifooter"
            ));
        }

        if (ConvertLib.toBoolean(getVariable(getFTName() + "_loadRemarks")) && getVariable("remTable") != null && getVariable("remTableName") != null) {
            assign_remarks((SqlTable) getVariable("remTable"), (String) getVariable("remTableName"));
            if(getVariable("soRemTable")!=null){
                assign_remarks((SqlTable) getVariable("soRemTable"), "remso");
            }
        }
    }

    public void assign_footer(int rowIndex, EditTable eTable, SqlTable lookupResult) {
        if (lookupResult != null && lookupResult.size() > 0) {
            boolean cusEmpty = getMainData().getLong(1, "cusId") == 0L;

            SqlTable mainTable = (SqlTable) getVariable("mainTable");
            SqlTable lotnoTable = (SqlTable) getVariable("lotnoTable");

            // The header is taken from the main-table row whose orderId matches the first lookup
            // row, so every loaded row is assumed to share that header.
            int incRow = MacSqlTableLib.seek(mainTable, new String[]{"orderId"}, lookupResult, 1);

            String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
            boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");

            assign_header(sourceType, SqlTableLib.copyRow(incRow, mainTable), "");


            // For "qc" sources, the header is assigned a second time from the first lookup row
            // itself, after the main-table header.
            if (sourceType.equals("qc")) {
                assign_header(sourceType, SqlTableLib.copyRow(1, lookupResult), "");
            }

            if (cusEmpty) {
                assign_cus(true);
            }
            SqlTable art = getMainFooter();

            // The edited row is selected and refreshed before new rows are added, so later add-row
            // events work relative to it.
            eTable.setCellRowid(getTableModel("art").getRowId(rowIndex));
            eTable.fireTableRowUpdate(eTable.getCellRowid());

            long headerFlowTypeId = getMainData().getLong(1, "flowTypeId");
            // The flow type from the source header, compared with the current header's flow type,
            // decides whether prices and descriptions are reloaded from their origin instead of
            // copied from the source.
            long flowTypeId = BsFlowUtil.getFlowTypeId(getModule(), sourceType, SqlTableLib.copyRow(incRow, mainTable), "flowTypeId");

            boolean usePriceOrigin = needUsePriceOrigin(sourceType, headerFlowTypeId, flowTypeId);
            boolean useDescOrigin = needUseDescOrigin(sourceType, headerFlowTypeId, flowTypeId);

            boolean nedRefCode = false;


            String unitIdLookup = MacWebUtil.getLookupType(eTable, "unitId");
            String locIdLookup = MacWebUtil.getLookupType(eTable, "locId");
            String locTypeList = TradeUtil.getLocTypeIdList(getBeId(), getModule());

            // returns are loaded with negated quantities
            int c_d = isIn(sourceType, "sret", "siso") ? -1 : 1;
            List<Integer> rowIndexs = ListLib.newList();
            List<Integer> skipCalcAmtList = ListLib.newList();

            int currentIndex = rowIndex;
            // Row 1 of the lookup result fills the row the user picked. Every later row asks the
            // table for a new row and skips that entry when the add-row event is refused. As a
            // result, rowIndexs can hold fewer entries than lookupResult.size().
            for (int i = 1; i <= lookupResult.size(); i++) {
                if (i != 1) {
                    boolean flag = getTableModel("art").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    if (!flag) {
                        continue;
                    }
                    currentIndex = eTable.getNewIndex();
                }

                rowIndexs.add(currentIndex);
                art.setValue(currentIndex, "sourceType", sourceType);
                art.setValue(currentIndex, "loadOutQty", loadOutQty);
                art.setValue(currentIndex, "sourceId", lookupResult.getValue(i, "orderId"));
                art.setValue(currentIndex, "sourceLot", lookupResult.getValue(i, "lot"));

                art.setValue(currentIndex, "sourceCliId", lookupResult.getValue(i, "cusId"));

                assignSourceRelatedFields(art, currentIndex, sourceType, lookupResult, i);

                // When the source carries an ASN reference, its id replaces the customer id as
                // sourceCliId.
                if (lookupResult.isFieldExist("asnRefType") && lookupResult.isFieldExist("asnRefId")) {
                    art.setValue(currentIndex, "sourceCliId", lookupResult.getValue(i, "asnRefId"));
                }

                if (lookupResult.isFieldExist("cuspono")) {
                    art.setValue(currentIndex, "cuspono", lookupResult.getValue(i, "cuspono"));
                }

                art.setValue(currentIndex, "proId", lookupResult.getValue(i, "st_id"));

                art.setValue(currentIndex, "unitId", lookupResult.getValue(i, "unitId"));
                art.setValue(currentIndex, "dualUnitId", lookupResult.getValue(i, "dualUnitId"));


                if (sourceType.equals("oldqu")) {
                    art.setValue(currentIndex, "qty", lookupResult.getValue(i, "qty"));
                    art.setValue(currentIndex, "dualQty", lookupResult.getValue(i, "dualQty"));
                } else {
                    // Every source except "oldqu" copies the outstanding quantity, taken from
                    // outQty, rounded to the quantity decimals and multiplied by c_d. So an outQty
                    // of 3.456 with 2 decimals becomes 3.46, or -3.46 for "sret"/"siso".
                    art.setValue(currentIndex, "qty", MathLib.round(lookupResult.getDouble(i, "outQty") * c_d, getQtyDecimal()));
                    art.setValue(currentIndex, "dualQty", MathLib.round(lookupResult.getDouble(i, "outDualQty") * c_d, getQtyDecimal()));
                }

                art.setValue(currentIndex, "refCode", lookupResult.getValue(i, "refCode"));

                // One row without a reference code is enough to trigger reference-code resolution
                // for all the loaded rows at the end.
                if (!nedRefCode && StringLib.isEmpty(art.getValueStr(currentIndex, "refCode"))) {
                    nedRefCode = true;
                }


                if (!usePriceOrigin) {
                    getCalcDelegate().efe_mainfooter_up(!useDescOrigin, currentIndex, lookupResult, i, false);


                    // inc QTY may be not equal to new QTY, try detect AMT
                    if (lookupResult.isFieldExist("soQty") && MathLib.round(lookupResult.getDouble(i, "soQty"), getQtyDecimal())
                            == MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal())) {
                        getMainFooter().setValue(currentIndex, "up", lookupResult.getValue(i, "up"));
                        getMainFooter().setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
                        getMainFooter().setValue(currentIndex, "amt", lookupResult.getValue(i, "soAmt"));
                        skipCalcAmtList.add(currentIndex);
                    } else if (lookupResult.isFieldExist("siQty") && MathLib.round(lookupResult.getDouble(i, "siQty"), getQtyDecimal())
                            == MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal())) {
                        getMainFooter().setValue(currentIndex, "up", lookupResult.getValue(i, "up"));
                        getMainFooter().setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
                        // Unlike the so/dn/aso branches, the si and sret amounts are multiplied by
                        // c_d and rounded to the amount decimals. This keeps a return's amount
                        // signed the same way as its negated quantity.
                        getMainFooter().setValue(currentIndex, "amt", MathLib.round(lookupResult.getDouble(i, "siAmt") * c_d, getAmtDecimal()));
                        skipCalcAmtList.add(currentIndex);
                    } else if (lookupResult.isFieldExist("dnQty") && MathLib.round(lookupResult.getDouble(i, "dnQty"), getQtyDecimal())
                            == MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal())) {
                        getMainFooter().setValue(currentIndex, "up", lookupResult.getValue(i, "up"));
                        getMainFooter().setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
                        getMainFooter().setValue(currentIndex, "amt", lookupResult.getValue(i, "dnAmt"));
                        skipCalcAmtList.add(currentIndex);
                    } else if (lookupResult.isFieldExist("sretQty") && MathLib.round(lookupResult.getDouble(i, "sretQty"), getQtyDecimal())
                            == MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal())) {
                        getMainFooter().setValue(currentIndex, "up", lookupResult.getValue(i, "up"));
                        getMainFooter().setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
                        getMainFooter().setValue(currentIndex, "amt", MathLib.round(lookupResult.getDouble(i, "sretAmt") * c_d, getAmtDecimal()));
                        skipCalcAmtList.add(currentIndex);
                    } else if (lookupResult.isFieldExist("asoQty") && MathLib.round(lookupResult.getDouble(i, "asoQty"), getQtyDecimal())
                            == MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal())) {
                        getMainFooter().setValue(currentIndex, "up", lookupResult.getValue(i, "up"));
                        getMainFooter().setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
                        getMainFooter().setValue(currentIndex, "amt", lookupResult.getValue(i, "asoAmt"));
                        skipCalcAmtList.add(currentIndex);
                    }

                } else {
                    if (!useDescOrigin) {
                        getCalcDelegate().efe_mainfooter_desc(currentIndex, SqlTableLib.copyRow(i, lookupResult));
                    }
                }


                setLookupShow(true, getSourceKeyLookupType(sourceType), lookupResult, i, "st_");
                setLookupShow(true, unitIdLookup, lookupResult, i, "unit");

                art.setLong(currentIndex, "locId", getMainData().getLong(1, "locId"));
                if (lookupResult.getLong(i, "locId") != 0 && locTypeList.contains(lookupResult.getLong(i, "locTypeId") + "")) {
                    art.setValue(currentIndex, "locId", lookupResult.getValue(i, "locId"));
                    setLookupShow(true, locIdLookup, lookupResult, i, "loc");
                }

                art.setValue(currentIndex, "useLotno", lookupResult.getValue(i, "useLotno"));
                art.setValue(currentIndex, "soleLotno", lookupResult.getValue(i, "soleLotno"));
                art.setValue(currentIndex, "inventoryItem", lookupResult.getValue(i, "inventoryItem"));

                if (lookupResult.isFieldExist("dualUnitNeed")) {
                    art.setValue(currentIndex, "dualUnitNeed", lookupResult.getValue(i, "dualUnitNeed"));
                }

                if (lookupResult.isFieldExist("catchWeightNeed")) {
                    art.setValue(currentIndex, "catchWeightNeed", lookupResult.getValue(i, "catchWeightNeed"));
                }

                if (lookupResult.isFieldExist("catchWeightUnit")) {
                    art.setValue(currentIndex, "catchWeightUnit", lookupResult.getValue(i, "catchWeightUnit"));
                }

                if (TradeUtil.checkUseLotnoExpDate(getBeId())) {
                    if (art.isFieldExist("lotnoExpDate")) {
                        int expDay = (int) lookupResult.getValueNum(i, "expDay");
                        String expDayUnit = lookupResult.getValueStr(i, "expDayUnit");
                        if (expDay == 0) {
                            art.setValue(currentIndex, "lotnoExpDate", DateLib.getMaxDate());
                        } else {
                            art.setValue(currentIndex, "lotnoExpDate",
                                    DateLib.dateAdd((Date) getMainData().getValue(1, "tDate"), expDay, expDayUnit));
                        }
                    }
                }

                TradeBeanUtil.generateLOT(currentIndex, art);
                MacUtil.genSubFooterkey(currentIndex, art);
                // Lot numbers are copied from the source footer matched by footerKey, with c_d
                // applied so that returns carry negated lot quantities.
                TradeBeanUtil.assignedLotnoInfo(currentIndex, getCalcDelegate(), lookupResult.getValueStr(i, "footerKey"), lotnoTable, eTable, c_d);

                getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, lookupResult, i);
            }

            SqlTable priceList = null;

            if (usePriceOrigin || useDescOrigin) {
                String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
                String descOrigin = ConvertLib.toString(getVariable("descOrigin"));

                // When only one origin applies, the other origin is pointed at the same setting.
                // This lets a single multi_get_price call serve both price and description
                // lookups.
                if (!usePriceOrigin) {
                    upOrigin = descOrigin;
                } else if (!useDescOrigin) {
                    descOrigin = upOrigin;
                }

                priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "cusId"), MacPriceUtil.buildFooterTable(art, rowIndexs), upOrigin, descOrigin);
            }


            // This runs after all rows are filled, because the price table is built from every row
            // index in rowIndexs. A non-zero header rate lets the price origin set unit prices.
            // With a zero rate, only the description is taken, and only when the description
            // origin applies.
            for (int i : rowIndexs) {
                if (priceList != null) {
                    if (usePriceOrigin) {
                        if (getMainData().getDouble(1, "rate") != 0.0) {
                            getCalcDelegate().efe_mainfooter_up(useDescOrigin, i, priceList);
                        } else if (useDescOrigin) {
                            getCalcDelegate().efe_mainfooter_desc(i, priceList);
                        }
                    } else if (useDescOrigin) {
                        getCalcDelegate().efe_mainfooter_desc(i, priceList);
                    }
                }

                // Rows whose amount was copied from the source skip recalculation unless the
                // company setting forces a unit-price recalculation. A recalculation here would
                // overwrite the copied amt with one computed from up and qty.
                if (skipCalcAmtList.contains(i) && !TradeUtil.isRecalcUp(getBeId())) {
                    continue;
                }

                getCalcDelegate().calc_a_mainfooter_up(i);
            }

            calc_invamt();
            // The whole table is redrawn only when the flow-type check reports a change to the
            // rows.
            if (TradeBeanUtil.checkFlowTypeId(getMainData().getLong(1, "flowTypeId"), getModule(), ConvertLib.toString(getVariable("srcModuleNames")), art)) {
                eTable.fireTableDataChanged();
            }

            if (nedRefCode) {
                handleSalesRefcode(getBeId(), getMainData().getLong(1, "cusId"), (Date) getMainData().getValue(1, "tDate"), ConvertLib.toString(getVariable("descOrigin")), art, rowIndexs);
            }
        }
    }
}
