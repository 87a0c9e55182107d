/*
 * Backs the purchase quotation screen: a header row, a line table "vqut", a charge/discount table
 * "vqudisc" and a remark table "remvqu". Lifecycle hooks prepare the UI and lock fields. Change,
 * lookup and validation events then route by component id or edit-table column to the matching
 * handler. Line edits reach prices through load_pro_code and reload_price_one_pro and reach totals
 * through calc_invamt and calc_adisc. Those two share the header fields ttlAmt, ttlCharge, ttlDisc
 * and amt, and each pushes the results to the page with updateSummaryUI. Dialog answers come back
 * through dialogCallback, which finishes work that valueChange started, such as the blacklist
 * vendor check.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.MacPriceUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.erp.trdg.bean.view.util.ProPackUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.component.form.fileupload.FileCell;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.lookup.LookupField;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "trdgPurchaseQuotation")
@ViewScoped
public class PurchaseQuotationBean extends MacCalcModuleBean {

    private static final long serialVersionUID = 1L;

    /**
     * Accounts left over from the last multi-account pick on a discount row; dialogCallback
     * assigns them to the rows below. The bean is view scoped, so the list lasts between the accId
     * change and the dialog's return.
     */
    List<Long> accList = new ArrayList<Long>();

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData(action);
        setVariable("picutre", new FileCell());

        // Seeds the remark table's ship code from the department of the current business entity
        // when the document is created.
        MacBeanUtil.assignVShipCode(getEntity().getData("remvqu"), "remvqu", "dept", getBeId());
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // Prepare only when the action carries a true status; a missing status counts as false, so
        // a read without it keeps the current UI setup.
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    private void prepareData(ModuleAction action) {
        // Extra line columns are added before anything else reads the footer table.
        prepareUIData(action);
        controller.setVariable("footerTableName", "vqut");
        SqlEntity entity = getEntity();
        if(entity != null) {
            setCurSym();
        }

        String mtName = getMTName();
        // When chkload reports true, the vendor, flow type, currency and rate are locked. Virtual
        // department is locked only if that holds and the entity sources it from virtual
        // departments as well.
        boolean isDisable = chkload();
        WebUtil.setDisabled(isDisable, new String[]{mtName + "_flowTypeId", mtName + "_venId", mtName + "_curId", mtName + "_rate"});
        WebUtil.setDisabled(isDisable && TradeUtil.useVirDeptSourceId(getBeId()), new String[]{mtName + "_virDeptId"});
        // An editable document goes through enableRateField, so the rate's own enable rule still
        // applies.
        if (!isDisable) {
            enableRateField();
        }
        setVariable("countryList", MacBeanUtil.getISOCountryList());
    }

    /**
     * Adds the working columns prWaiting, prUnitId and suggestedETA to the line table so cells and
     * lookups can bind to them.
     */
    private void prepareUIData(ModuleAction action) {
        SqlTable vqut = getMainFooter();
        vqut.addField(new SqlTableField("prWaiting", Double.class));
        vqut.addField(new SqlTableField("prUnitId", Long.class));
        vqut.addField(new SqlTableField("suggestedETA", Date.class));
    }
    @Override
    public SqlTable getADisc() {
        if(getEntity() == null) {
            return null;
        }
        return getEntity().getData("vqudisc");
    }
     //<editor-fold defaultstate="collapsed" desc="Footer Event">
     @Override
     public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        // New charge/discount rows start as "charge"; calc_adisc counts any other c_d value as a
        // discount.
        if(tableName.equals("vqudisc")) {
            SqlTable vqudisc = getEntity().getData("vqudisc");
            vqudisc.setValue(rowIndex, "c_d", "charge");
        }
     }

    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
        if ("vqut".equals(tableName)) {
            calc_invamt();
        }else if("vqudisc".equals(tableName)) {
            calc_adisc();
        }
        updateSummaryUI();
    }
//</editor-fold>

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();
        // Each branch targets one lookup. The early returns stop later branches from adding
        // conditions to the same parameter.
        if (event.getLookupAction().getLookupType().equals("dcur")) {
            setlookupParameter(param, "dcur");
            return;
        } else if ((getMTName() + "_venId").equals(event.getComponentId())) {
            // Vendor lookups on the header list vendors whether or not they are approved.
            param.setCheckApv(false);
            return;
        } else if("venContact".equals(event.getStSearch())) {
            param.setCheckExpired(false);
            // Contacts are limited to those that are default or not expired, and to those whose
            // header is the selected vendor; the expiry check is turned off so the condition
            // decides instead.
            appendConds.add(ErpQueryUtil.simpleCond("#vent#.default = 1 or #vent#.expired = 0"));
            appendConds.add(ErpQueryUtil.simpleCond("vent.hId", "=" ,getMainData().getValueStr(1,"venId")));
        }  else if("remvqu_shipCodeId".equals(event.getComponentId())) {
            // Ship codes are filtered by business entity id and by the header's virtual
            // department.
            setlookupParameter(param, "v_shipcode",getBeId() + "",getMainData().getValueStr(1,"virDeptId"));
            return;
        } else if ("mainFooter".equals(event.getComponentId())) {
            String columnName = event.getLookupAction().getFrom();
            if ("vqut_proId".equals(columnName)) {
                // The product code column searches by business entity with no display format.
                param.setStSearch("beId");
                param.setFormat(null);
            } else if ("proId".equals(columnName)) {
                int index = event.getLookupAction().getRowIndex();
                // Rows whose sourceType is "pro" may pick unapproved products.
                if("pro".equals(getMainFooter().getValueStr(index, "sourceType")))
                    param.setCheckApv(false);
            }
        } else if ("discFooter".equals(event.getComponentId())) {
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            if("nGroupAcc".equals(event.getLookupAction().getLookupType())) {
                // Account lookups on discount rows show only accounts flagged isCorrAccAP that
                // belong to the entity's chart-of-accounts set.
                appendConds.add(ErpQueryUtil.simpleCond("isCorrAccAP","=","1"));
                Long coaSetId = MacUtil.getCoaSetId(getBeId());
                appendConds.add(ErpQueryUtil.simpleCond("coaSetId","=",coaSetId + ""));
                setlookupParameter(param, "nGroupAcc");

                if (columnName.equals("vqudisc_accId")) {
                    // When the lookup starts from the account column, the description already
                    // typed on that row narrows the list further.
                    loadAcctCondFromBjm(param, getADisc().getValueStr(index, "accDesc"), getCoaSetId(), getBeId());
                }
            }else if("bjm".equals(event.getLookupAction().getLookupType())) {
                setlookupParameter(param, "bjm");
                // The bjm lookup is narrowed by the account already on the row.
                loadBjmCondFromAcct(param, getADisc().getLong(index, "accId"));
            }
        }
    }

    @Override
    public void lookupData(LookupDecorateEvent event) {
        super.lookupData(event);
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        Object value = ve.getNewValue();
        String mtName = getMTName();
        // Main Table Component
        // Exchange Rate
        if ((mtName + "_rate").equals(component.getId())) {
            // Rate must be strictly positive; 0 is rejected.
            return ConvertLib.toDouble(value) > 0;

        } else if ((getMTName() + "_cp").equals(component.getId())) {
            // The cp value must be a non-negative integer.
            return ConvertLib.toInteger(value) >= 0;
        } else if ((getMTName() + "_deporate").equals(component.getId())) {
            // Deposit rate is a percentage, 0 to 100 inclusive.
            return ConvertLib.toDouble(value) >= 0 && ConvertLib.toDouble(value) <= 100;
        } else if ((getMTName() + "_deposit").equals(component.getId())) {
            // Deposit may not exceed the current net amount; with amt 500, a deposit of 500 passes
            // and 500.01 fails.
            return ConvertLib.toDouble(value) >= 0 && ConvertLib.toDouble(value) <= getMainData().getDouble(1,"amt");
        // The expiry is compared with the date on save (PurchaseQuotationChecker), so the two can be
        // typed in either order.
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) component;
            String columnName = eTable.getCellColumnName();
            if ("vqut".equals(eTable.getTableName())) {
                if ("disc".equals(columnName)) {
                    // Line discount is a percentage, 0 to 100 inclusive.
                    return ConvertLib.toDouble(value) >= 0 && ConvertLib.toDouble(value) <= 100;
                } else if ("refCode".equals(columnName)) {
                    // A typed reference code that matched nothing is rejected only when vendor
                    // reference control is on. This branch returns without calling the parent
                    // check.
                    if (StringLib.isNotEmpty(ve.getNewValue().toString()) && MacSqlTableLib.isEmptyTable(eTable.getLookupResult())) {
                        return !isVenRefCtrl();
                    }
                }
            }
        }
        return super.validateValue(ve);
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        if ("btn_copyAbove".equals(command)) {
            int rowIndex = 0;
            // The selected row comes from the request parameter selrow and defaults to 0 when
            // absent.
            if (FacesUtil.getRequestParamMap().containsKey("selrow")) {
                rowIndex = Integer.parseInt(FacesUtil.getRequestParamMap().get("selrow"));
            }
            // Rows are 1-based, so row 1 has no row above to copy and anything below 2 does
            // nothing.
            if(rowIndex > 1) {
                SqlTable vqut = getMainFooter();
                for(String fieldName: vqut.getFieldsName()) {
                    // Every field, keys included, is copied from the row above. The LOT and
                    // sub-footer key are rebuilt below so the two rows don't end up sharing them.
                    vqut.setValue(rowIndex, fieldName, vqut.getValue(rowIndex - 1, fieldName));
                }
                getCalcDelegate().calc_a_mainfooter_qty(rowIndex);
                TradeBeanUtil.generateLOT(rowIndex, vqut);
                MacUtil.genSubFooterkey(rowIndex, vqut);
                calc_invamt();
                EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
                EditTableModel model = getTableModel("vqut");
                eTable.fireTableRowUpdate(model.getRowId(rowIndex));
                // If the filled row was the last one, a blank row is appended so entry can go on.
                if(vqut.size() == rowIndex) {
                    model.triggerTableEvent(eTable, TableAction.ActionType.addRow);
                }
                MacWebUtil.partialUpdateEditTable(eTable);
            }
        } else if(command.startsWith("add_")) {
            // The command is split on "_"; for "add_a_b", "a" and "b" go to addRemark as the
            // second and fourth arguments.
            String[] splits = command.split("_");
            MacBeanUtil.addRemark(splits[1], getEntity().getData("remvqu"), "remvqu", splits[2], getBeId());
        }
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        if ((getMTName() + "_venId").equals(component.getId())) {
            // Keeps the previous vendor so dialogCallback can restore it if the user declines a
            // blacklisted vendor, and so assign_valid_ven can tell whether a vendor was set
            // before.
            setVariable("oldVenId", ((Long) vce.getOldValue()).longValue());
            if (ErpQueryUtil.efe_check_cli_status(((LookupField) component).getLookupType(), (Long) vce.getNewValue())) {
                StLookupDto dto = getLookupDto(component, vce.getNewValue());
                // The message fills %1 with the vendor label and %2 with the vendor code; the
                // answer arrives in dialogCallback as "blackStatus".
                WebUtil.askif("blackStatus", null, CawGlobal.getMess("ce01_core.useBlackList").replace("%1", CawGlobal.getMess("ce01_core.ven")).replace("%2", dto.getCode()), "");
            } else {
                assign_valid_ven();
            }
        } else if ((getMTName() + "_curId").equals(component.getId())) {
            assign_cur();
        } else if((getMTName() + "_manId").equals(component.getId())) {
            MacBeanUtil.assignContact(getMainData(), getMTName(), "vent", (Long) vce.getNewValue(), true);
        } else if((getMTName() + "_virDeptId").equals(component.getId())) {
            checkBsFlow("virDeptId");
            long virDeptId = getMainData().getLong(1,"virDeptId");
            // The ship code is reassigned only when a virtual department is actually selected;
            // clearing it to 0 leaves the remark untouched.
            if(virDeptId != 0) {
                MacBeanUtil.assignVShipCode(getEntity().getData("remvqu"), "remvqu", "virDept", virDeptId);
            }
        } else if("remvqu_shipCodeId".equals(component.getId())) {
            MacBeanUtil.assignVShipCode(getEntity().getData("remvqu"),"remvqu", "id",(Long)vce.getNewValue());
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();

            EditTableModel tableModel = getTableModel(tableName);
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
            if ("vqut".equals(tableName)) {
                SqlTable vqut = getEntity().getData(tableName);
                if ("proId".equals(columnName)) {
                    SqlTable proList = eTable.getLookupResult();
                    // An empty product lookup clears the row. A product is loaded only when the
                    // product lookup type is "purPro".
                    if (proList == null || proList.size() == 0) {
                        clearMainFooterInfo(rowIndex);
                    } else {
                        if (getVarProIdLookupType().equals("purPro")) {
                            load_pro_code(rowIndex, proList, eTable, true);
                        }
                    }
                    updateSummaryUI();
                } else if ("refCode".equals(columnName)) {
                    SqlTable lookupList = eTable.getLookupResult();
                    if (MacSqlTableLib.isEmptyTable(lookupList)) return;
                    // A reference code fills a line only if the line has no product yet and the
                    // header has a vendor.
                    if (vqut.getLong(rowIndex, "proId") != 0 || getMainData().getLong(1, "venId") == 0) {
                        return;
                    }
                    long loadProId = lookupList.getLong(1, "proId");
                    if (loadProId == 0) {
                        return;
                    }
                    SqlTable proList = ErpQueryUtil.searchWsData(getBeId(), "purPro", null,
                            TradeUtil.getProductSearchCond(loadProId, "purPro", getMainData().getValueStr(1, "tDate")), null, null, true, false);
                    if (proList != null && proList.size() != 0) {
                        // Passes false, so handlePurchaseRefcode is not run for this line.
                        load_pro_code(rowIndex, proList, eTable, false);
                    }
                    updateSummaryUI();
                } else if ("up".equals(columnName)) {
                    double up = vqut.getDouble(rowIndex, columnName);
                    // A zero unit price is ignored, leaving the other amounts as they were.
                    if (up == 0) {
                        return;
                    }

                    getCalcDelegate().efe_update_qup(rowIndex, vqut);
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                    calc_invamt();
                    updateSummaryUI();
                } else if ("amt".equals(columnName)) {
                    // The line amount is recomputed and totalled before the quantity price is
                    // updated from it.
                    getCalcDelegate().calc_a_mainfooter_amt(rowIndex);
                    calc_invamt();
                    getCalcDelegate().efe_update_qup(rowIndex, vqut);
                    updateSummaryUI();
                } else if ("disc".equals(columnName)) {
                    // Passes the old discount so the delegate can back it out of the amount before
                    // applying the new one.
                    getCalcDelegate().calc_a_mainfooter_disc(rowIndex, (Double) vce.getOldValue());
                    calc_invamt();
                    updateSummaryUI();
                } else if ("qty".equals(columnName)) {
                    // Quantity changes reload the price only for lines with a product and without
                    // forcing (reload=false). Carton counts are recomputed after the amount.
                    if (vqut.getLong(rowIndex, "proId") != 0) {
                        reload_price_one_pro(false, vqut, rowIndex);
                    }
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                    calc_invamt();
                    ProPackUtil.calc_ctn(rowIndex, vqut);
                    updateSummaryUI();
                } else if ("unitId".equals(columnName)) {
                    // A unit change forces a price reload when both product and unit are set. The
                    // unit price is then converted from the old unit to the new one.
                    if (vqut.getLong(rowIndex, "proId") != 0 && vqut.getLong(rowIndex, "unitId") != 0) {
                        reload_price_one_pro(true, vqut, rowIndex);
                    }
                    getCalcDelegate().calc_up_byUnit(rowIndex, (Long) vce.getNewValue(), (Long) vce.getOldValue());
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                    calc_invamt();
                    updateSummaryUI();
                }else if("length".equals(eTable.getCellColumnName()) || "width".equals(eTable.getCellColumnName()) || "height".equals(eTable.getCellColumnName())) {
                    // Volume is recomputed from length, width and height in the header's
                    // measurement unit.
                    ProPackUtil.calc_vol(getMainData().getString(1, "measUnit"), rowIndex, vqut);
                } else if ("perCtn".equals(eTable.getCellColumnName())) {
                    ProPackUtil.calc_ctn(rowIndex, vqut);
                }else if("packingUnitId".equals(columnName)) {
                    ProPackUtil.changePackingUnit(vqut, rowIndex, this);
                }
            }else if("discFooter".equals(component.getId())) {
                SqlTable vqudisc = getEntity().getData(tableName);
                if("discRate".equals(eTable.getCellColumnName())) {
                    getCalcDelegate().calc_a_adisc_discrate(rowIndex);
                }else if("amt".equals(columnName)) {
                    getCalcDelegate().calc_a_adisc_amt(rowIndex);
                }else if("accId".equals(eTable.getCellColumnName())) {
                    SqlTable accInfo = eTable.getLookupResult();
                    if (accInfo != null && accInfo.size()>0) {
                        // Without the "ce01_ac" application, the looked-up account is assigned
                        // directly. With it, getAccountList fills the row and returns the
                        // remaining accounts, which are kept in accList for later rows.
                        if(AppManager.getApp("ce01_ac") == null) {
                            assignAccount(accInfo, eTable, rowIndex, "vqudisc");
                        } else {
                            accList = MacBeanUtil.getAccountList(getTableModel("vqudisc"), vqudisc, "discFooter", accInfo, eTable, rowIndex, "accId", "accDesc",
                                    getBeId(), getMainData().getValueStr(1, "tDate"));
                        }
                    } else {
                        vqudisc.setValue(rowIndex, "aDesc", "");
                    }
                }else if("accDesc".equals(eTable.getCellColumnName())) {
                    // ".." copies the description from the row above, except on row 1. "//" copies
                    // row 1's description. The account is then resolved from the resulting
                    // description.
                    if(vce.getNewValue().equals("..")) {
						if (rowIndex > 1) vqudisc.setValue(rowIndex, "accDesc", vqudisc.getValue(rowIndex - 1, "accDesc"));
                    } else if(vce.getNewValue().equals("//")) {
                        vqudisc.setValue(rowIndex, "accDesc", vqudisc.getValue(1, "accDesc"));
                    }
                    List<FormatCond> bjmtConds = ListLib.newList();
                    bjmtConds.add(ErpQueryUtil.simpleCond("bjmt.chaccId.account.isCorrAccAP", "=", "1"));
                    loadAccIdFromBjm(vqudisc, "discFooter", rowIndex, "accId", "accDesc", getCoaSetId(), bjmtConds, getBeId());
                }
                // Any change on a charge/discount row ends by recomputing the charge and discount
                // sums.
                calc_adisc();
            }

        }
    }

    /**
     * Fills the line table from a product lookup: the first product goes into rowIndex, and each
     * further product is placed in a newly added row. Each filled row gets the original row's
     * sourceType, product, unit, descriptions, lead time, dual-unit and catch-weight flags, zero
     * quantities, a fresh LOT and a fresh sub-footer key. Prices are fetched in one batch for all
     * filled rows when the flow uses origin pricing. Every row's price and quantity are then
     * recomputed and the document is totalled. clearref decides whether handlePurchaseRefcode runs
     * at the end.
     */
    public void load_pro_code(int rowIndex, SqlTable proList, EditTable eTable, boolean clearref) {
        long venId = getMainData().getLong(1, "venId");
        String tDate = DateLib.dateTimeToString((Date)getMainData().getValue(1,"tDate"));
        Map<String, String> fieldMap = new HashMap<>();
        fieldMap.put("purPro.id.proco.leadTime","leadTime");
        // The product list is enriched with the vendor's purchase info as of the document date,
        // with the lead time mapped to the name the loop reads.
        proList = TradeUtil.updateProPurInfo(getBeId(), venId, "id", tDate, proList, fieldMap);
        EditTableModel model = getTableModel("vqut");
        SqlTable vqut = getMainFooter();
        String unitLookup = MacWebUtil.getLookupType(eTable, "unitId");
        eTable.setCellRowid(model.getRowId(rowIndex));
        eTable.fireTableRowUpdate(eTable.getCellRowid());
        String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
        boolean useOrigin = BsFlowUtil.needUseOrigin(getModule(), sourceType);
        List<Integer> rowIndexs = ListLib.newList();
        for (int i = 1, currentIndex = rowIndex; i <= proList.size(); i++) {
            if (i != 1) {
                boolean flag = model.triggerTableEvent(eTable, TableAction.ActionType.addRow);
                // If a new row can't be added, that product is skipped, and the loop keeps going
                // with the next one.
                if(!flag)  continue;
				currentIndex= eTable.getNewIndex();
            }
            rowIndexs.add(currentIndex);
            vqut.setString(currentIndex, "sourceType", sourceType);
            setLookupShow(true, "purPro", proList, i, "");
            vqut.setLong(currentIndex, "proId", proList.getLong(i, "id"));
            setLookupShow(true, unitLookup, proList, i, "purPro.id.price.unitId.unit.");
            vqut.setLong(currentIndex, "unitId", proList.getLong(i, "purPro.id.price.id"));
            vqut.setString(currentIndex, "bDesc", proList.getString(i, "bDesc"));
            vqut.setString(currentIndex, "dDesc", proList.getString(i, "dDesc"));
            vqut.setValue(currentIndex,"leadTime", proList.getValue(i, "purPro.id.proco.leadTime"));
            vqut.setValue(currentIndex,"dualUnitNeed",proList.getValue(i,"purPro.id.proco.dualUnitNeed"));
            vqut.setValue(currentIndex, "catchWeightNeed", proList.getValue(i,"purPro.id.proco.catchWeightNeed"));
            vqut.setValue(currentIndex, "catchWeightUnit", proList.getValue(i,"purPro.id.proco.catchWeightUnit"));
            MacBeanUtil.setI18nTextFieldValue(getMainFooter(),proList, "pro", "desc", getFTName(), "bDesc", currentIndex, i, true);
            MacBeanUtil.setI18nTextFieldValue(getMainFooter(),proList, "pro", getFTName(), "dDesc", currentIndex, i, true);
            vqut.setValue(currentIndex, "qty", 0);
            vqut.setValue(currentIndex, "dualQty", 0);
            TradeBeanUtil.generateLOT(currentIndex, vqut);
            MacUtil.genSubFooterkey(currentIndex, vqut);
            getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, proList, i);
        }
        // Dual units are assigned once for all filled rows after the loop.
        MacBeanUtil.assignDualUnit(getBeId(),vqut,rowIndexs);

        // Update Price
        SqlTable priceList = null;
        if (useOrigin) {
            String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
            String descOrigin = ConvertLib.toString(getVariable("descOrigin"));
            priceList = MacPriceUtil.multi_get_price("po", venId, (Date) getMainData().getValue(1, "tDate"),
                    MacPriceUtil.buildFooterTable(vqut, rowIndexs), upOrigin, descOrigin,null);
        }
        for (int i : rowIndexs) {
            if (priceList != null) {
                // With a nonzero rate, unit prices and descriptions come from the price list; with
                // rate 0, only descriptions do.
                if (getMainData().getDouble(1, "rate") != 0)
                    getCalcDelegate().efe_mainfooter_up(true, i, priceList, true);
                else
                    getCalcDelegate().efe_mainfooter_desc(i, priceList);
            }
            getCalcDelegate().calc_a_mainfooter_up(i);
            getCalcDelegate().calc_a_mainfooter_qty(i);
        }
        calc_invamt();
        if(clearref) handlePurchaseRefcode(getBeId(), venId, (Date) getMainData().getValue(1, "tDate"), ConvertLib.toString(getVariable("descOrigin")), vqut, rowIndexs);
    }

    @Override
    public void reload_price_one_pro(boolean reload,SqlTable vqut, int rowIndex) {
        // Prices are looked up by the header vendor for this one row. The upOrigin and descOrigin
        // variables decide what may be overwritten.
        String upOrigin = getVariable("upOrigin").toString();
        String descOrigin = getVariable("descOrigin").toString();
        // Only rows with sourceType "pro" reload. A forced reload always loads. Otherwise price
        // loads unless its origin is "PRO", and description loads unless its origin is "PRO" or
        // "VENREF". For example, reload=false with upOrigin "PRO" and descOrigin "VENREF" queries
        // nothing.
        boolean loadUp = vqut.getValueStr(rowIndex, "sourceType").equals("pro") && (reload || !upOrigin.equals("PRO"));
        boolean loadDesc = vqut.getValueStr(rowIndex, "sourceType").equals("pro") && (reload || !descOrigin.equals("PRO") && !descOrigin.equals("VENREF"));
        if (loadUp || loadDesc) {
            SqlTable priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "venId"), MacPriceUtil.buildFooterTable(vqut, rowIndex), upOrigin, descOrigin);
            if (priceList != null) {
                // The price is written only when the exchange rate is nonzero.
                if (getMainData().getDouble(1, "rate") != 0 && loadUp) {
                    getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList, true);
                    getCalcDelegate().efe_update_qup(rowIndex, vqut, true);
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                }
                if (loadDesc) {
                    getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
                }else{
                    // When descriptions aren't reloaded, packing data still comes from the first
                    // price row.
                    if(priceList.size() > 0) {
                        ProPackUtil.assignPropack(vqut,rowIndex,priceList,1,this);
                    }
                }
            }
            // An empty or missing price result clears the row's packing data.
            if(priceList == null || priceList.size() == 0) {
                TradeBeanUtil.clearProPack(vqut, rowIndex);
            }
        }
    }
    @Override
    public void reload_price_one_pro(boolean reload,SqlTable vqut, int rowIndex, boolean loadUp, boolean loadDesc) {
        String upOrigin = getVariable("upOrigin").toString();
        String descOrigin = getVariable("descOrigin").toString();
        if (reload || loadUp || loadDesc) {
            SqlTable priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "venId"), MacPriceUtil.buildFooterTable(vqut, rowIndex), upOrigin, descOrigin);
            if (priceList != null) {
                if (getMainData().getDouble(1, "rate") != 0 && (reload || loadUp)) {
                    getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList, true);
                    getCalcDelegate().efe_update_qup(rowIndex, vqut, true);
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                }
                if (reload || loadDesc) {
                    getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
                }else{
                    if(priceList.size() > 0) {
                        ProPackUtil.assignPropack(vqut,rowIndex,priceList,1,this);
                    }
                }
            }
            if(priceList == null || priceList.size() == 0) {
                TradeBeanUtil.clearProPack(vqut, rowIndex);
            }
        }
    }


    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        String mtName = getMTName();
        CawDialog dialog = (CawDialog) vae.getSource();
        if ("blackStatus".equals(dialog.getDialogName())) {
            // Yes keeps the blacklisted vendor and loads its details. Any other answer puts the
            // previous vendor id back and refreshes the field.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                assign_valid_ven();
            } else {
                getMainData().setLong(1, "venId", (long) getVariable("oldVenId"));
                WebUtil.update(new String[]{mtName + "_venId"});
            }
        } else if (dialog.getDialogName().startsWith("remvqu_")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacBeanUtil.loadRemark(getEntity().getData("remvqu"), dialog.getDialogName(), dialog.getReturn().getResult());
            }
        } else if(dialog.getDialogName().equals("tablelookup")) {
            Map<String, Object> params = (Map<String, Object>)(getModuleController().getVariable("browseDataParam"));
            // The row defaults to 1 when the browse parameters carry no rowIndex.
            int rowIndex = 1;
            if (params != null && params.containsKey("rowIndex")) {
                rowIndex = ConvertLib.toInteger(params.get("rowIndex"));
            }
            if (params != null && params.containsKey("from")) {
                if (params.get("from").equals("vqudisc_accDesc")) {
                    if(dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        loadBjmFromDialog(dialog, getADisc(), "discFooter", rowIndex, "accDesc");
                    }
                    // Accounts left over from the accId pick are written from the next row down,
                    // and accList takes whatever is still left.
                    if(accList != null && !accList.isEmpty()) {
                        SqlTable vqudisc = getEntity().getData("vqudisc");
                        accList = MacBeanUtil.assignAccount(vqudisc, "discFooter", rowIndex + 1, accList, "accId", "accDesc",getBeId(), getMainData().getValueStr(1, "tDate"));
                    }
                    MacWebUtil.reloadEditTable("discFooter");
                }else if (params.get("from").equals("vqudisc_accId")) {
                    if(dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        // Every row the dialog changed is re-rendered, not just the starting row.
                        List<Integer> updatedRowIndexes = loadAcctIdFromDialog(dialog, getADisc(), "discFooter", rowIndex, "accId", "aDesc");
                        EditTable eTable = (EditTable) WebUtil.findComponent("discFooter");
                        for(Integer i : updatedRowIndexes) {
                            eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
                        }
                        MacWebUtil.partialUpdateEditTable(eTable);
                    }
                }
            }
        }
    }

    /**
     * Loads the chosen vendor's details into the header and remarks and checks the business flow.
     * Reference codes belong to a vendor, so every line's refCode is blanked, but only if a vendor
     * (oldVenId > 0) was set before.
     */
    public void assign_valid_ven() {
        MacBeanUtil.assignVen(getMainData(), getMTName(), getEntity().getData("remvqu"), "remvqu", getMainData().getLong(1, "venId"));
        checkBsFlow("venId");
        // Clear the reference codes of the previous vendor
        SqlTable vqut = getMainFooter();
        if (getVariable("oldVenId") != null && (long) getVariable("oldVenId") > 0) {
            for (int i = 1; i <= vqut.size(); i++) {
                vqut.setString(i, "refCode", "");
            }
            MacWebUtil.reloadEditTable("mainFooter");
        }
    }

    public void load_contact() {
        MacBeanUtil.assignContact(getMainData(), getMTName(), "vent", getMainData().getLong(1, "venId"), false);
    }

    @Override
    public void calc_invamt() {
        calc_invamt(false);
    }

    public void calc_invamt(boolean notRecalcADISC) {
        calc_invamt(notRecalcADISC,true);
    }

    /**
     * Sums the line amounts into ttlAmt, each rounded to the amount decimals first. With 2
     * decimals, lines of 10.004 and 5.004 total 15.00, not 15.01. When the total moves by more
     * than 1e-7, charges are refreshed: by default through the delegate's calc_update_adisc plus a
     * table reload, and with notRecalcADISC through calc_adisc. amt is then ttlAmt + ttlCharge -
     * ttlDisc, rounded.
     */
    public void calc_invamt(boolean notRecalcADISC, boolean RecalcDeposit) {
        double oldTTLAMT = getMainData().getDouble(1,"ttlAmt");
        double totalamt = 0.0;
        SqlTable vqut = getMainFooter();
        for (int i = 1; i <= vqut.size(); i++) {
            totalamt += MathLib.round(vqut.getDouble(i,"amt"), getAmtDecimal());
        }
        getMainData().setValue(1, "ttlAmt", totalamt);
        if(MathLib.abs(oldTTLAMT - totalamt) > 1e-7){
            if(!notRecalcADISC) {
                getCalcDelegate().calc_update_adisc();
                MacWebUtil.reloadEditTable("discFooter");
            }else{
                calc_adisc();
            }
        }
        getMainData().setValue(1, "amt", MathLib.round(totalamt + getMainData().getDouble(1,"ttlCharge") - getMainData().getDouble(1,"ttlDisc"), getAmtDecimal()));

        updateSummaryUI();
    }

    @Override
    public void calc_adisc(){
        double ttlCharge = 0.0;
        double ttlDiscount = 0.0;
        SqlTable vqudisc = getEntity().getData("vqudisc");
        for (int i=1; i <= vqudisc.size(); i++) {
            if(vqudisc.getLong(i, "accId") != 0) {
                if (vqudisc.getString(i, "c_d").equals("charge")) {
                    ttlCharge += vqudisc.getDouble(i, "amt");
                } else {
                    ttlDiscount += vqudisc.getDouble(i, "amt");
                }
            }
        }
        getMainData().setValue(1, "ttlCharge", ttlCharge);
        getMainData().setValue(1, "ttlDisc", ttlDiscount);
        getMainData().setValue(1, "amt", MathLib.round(getMainData().getDouble(1,"ttlAmt") + ttlCharge - ttlDiscount, getAmtDecimal()));

        updateSummaryUI();
    }

    @Override
    public void beforeSave(ModuleAction action) {
        // Totals are recomputed before saving, so the stored ttlAmt, ttlCharge, ttlDisc and amt
        // match the rows as they stand.
        super.beforeSave(action);
        calc_invamt(false, false);
        calc_adisc();
    }

    public void updateSummaryUI() {
        // Re-renders only the four summary fields, which every total calculation updates.
        WebUtil.update(new String[] {"mainvqu_ttlAmt", "mainvqu_ttlCharge", "mainvqu_ttlDisc", "mainvqu_amt"});
    }
}
