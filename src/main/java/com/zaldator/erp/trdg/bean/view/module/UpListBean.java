/*
 * A view-scoped JSF bean that keeps a header row with currency, rate, effective date tDate and
 * expiry date dDate, a footer table "upt" of product lines carrying unit price up, unit cost uc,
 * discount and vendor, and a child table "upphoto" of photos. Each photo row points to its line
 * only through the line's footerKey, so every path that replaces or deletes a line also deletes
 * that line's photo rows. The create, read and refresh hooks all pass through prepareData.
 * validateValue rejects bad dates and out-of-range numbers. valueChange reacts to header edits and
 * to cell edits on "upt", where a product lookup fills one or more lines, converts their prices
 * into the header currency and rebuilds their photos. Row indexes in every table start at 1, and
 * header values are always read from row 1.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.MacPriceUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * @Description Product Price List
 */
@ManagedBean(name = "trdgUpList")
@ViewScoped
public class UpListBean extends MacCalcModuleBean {

    private static final long serialVersionUID = 1L;

    /**
     * Runs the parent first because getMainData is only read after it returns. Defaulting dDate to
     * DateLib.getMaxDate gives a new record an expiry that never comes before any effective date
     * validateValue might see.
     */
    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData(action);
        // A null main data set skips only the expiry default; prepareData has already run.
        if (getMainData() != null) {
            //expDate default value
            getMainData().setValue(1, "dDate", DateLib.getMaxDate());
        }
    }

    /**
     * A reload runs prepareData only when the action carries a true status flag, and an action
     * without the flag counts as false.
     */
    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
        }
    }

    /**
     * Unlike afterRead, a refresh always rebuilds the prepared state.
     */
    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    /**
     * Shared by all three lifecycle hooks. It enables the rate field first, sets the currency
     * symbol only when an entity is loaded, and always adds the footer column that the
     * getVendorName methods write.
     */
    private void prepareData(ModuleAction action) {
        enableRateField();
        SqlEntity entity = getEntity();
        if (entity != null) {
            //currency
            setCurSym();
        }
        // "venDesc" holds each line's vendor description, filled by getVendorName from the vendor
        // lookup.
        getMainFooter().addField(new SqlTableField("venDesc", String.class));
    }

    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
        // Only deletions from "upt" have photo rows to clean up; other footer tables pass through
        // after the parent's handling.
        if ("upt".equals(tableName)) {
            // The key of the deleted line is read from the view variable "upt_footerKey" and kept
            // final so the anonymous adapter below can capture it.
            final String myfooterkey =
                    ConvertLib.toString(getVariable(tableName + "_footerKey"));
            TableDeleteAdapter delete =
                    new TableDeleteAdapter(getEntity().getData("upphoto")) {
                @Override
                public boolean condition() {
                    // Calling equals on the captured key means a photo row with a null footerKey
                    // simply fails to match.
                    return myfooterkey.equals(
                            src.getString(srcRow, "footerKey"));
                }
            };
            delete.action();
        }
    }

    /**
     * Adjusts the product lookup before the parent builds it, then adjusts approval checking after
     * the parent has run, so the parent's defaults cannot override that last setting.
     */
    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        StParameter param = (StParameter) event.getSource();
        // A line's product is looked up as on the sales documents (salesPro), so that a product picked or typed
        // takes its sale unit and description.
        if ("mainFooter".equals(event.getComponentId()) && "proId".equals(event.getLookupAction().getFrom())) {
            // Both the lookup action and the search parameter are switched, and the format is
            // cleared so the salesPro search runs without the default product format.
            event.getLookupAction().setLookupType("salesPro");
            param.setStSearch("salesPro");
            param.setFormat(null);
            // valueChange reads this per-table variable through getVarProIdLookupType and fills
            // line fields only when it equals "salesPro".
            setVariable(getFTName() + "_proId_lookupType", "salesPro");
        }
        super.lookupParameter(event);
        param.getAppendConds();
        // The row index comes from the lookup action, so the check uses the sourceType of the line
        // being edited, not of the current row.
        if ("mainFooter".equals(event.getComponentId())) {
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            if ("proId".equals(columnName)) {
                if ("pro".equals(getMainFooter().getValueStr(index,
                        "sourceType"))) {
                    // For lines whose sourceType is "pro", the lookup runs with
                    // setCheckApv(false); other source types keep whatever the parent set.
                    param.setCheckApv(false);
                }
            }
        }
    }

    /**
     * Returning false rejects the entered value. Branches are tried in order: header rate, header
     * effective date, header expiry date, then cells of "upt". A value that passes a header date
     * check, and any component not matched here, falls through to the parent's validation at the
     * end.
     */
    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        String compId = component.getId();
        Object value = ve.getNewValue();
        // The rate branch returns straight away, so the parent never validates the rate. A rate of
        // 0 or below is rejected, and this keeps the divisions by rate elsewhere in this bean away
        // from zero.
        if ((getMTName() + "_rate").equals(component.getId())) {
            return ConvertLib.toDouble(value) > 0;
        } else if ((getMTName() + "_tDate").equals(compId)) {
            // The effective date may equal the expiry date but may not come after it.
            Date effDate = (Date) value;
            // The value being entered is compared with the stored expiry. For example, an
            // effective date of the 10th against an expiry of the 9th fails, while two equal dates
            // pass. A missing date on either side skips the check.
            Date expDate = (Date) getMainData().getObject(1, "dDate");
            if (effDate != null && expDate != null && effDate.after(expDate)) {
                MessageUtil.postMessage(component, WebMessage.MessageType.ERROR,
                        CawGlobal.getMess("ce01_trdg.msgEffDateNotBeforeExpDate"));
                return false;
            }
        } else if ((getMTName() + "_dDate").equals(compId)) {
            // Mirror check for when the expiry itself is edited: it is compared with the stored
            // effective date, so the rule holds whichever of the two fields changes last.
            Date effDate = (Date) getMainData().getObject(1, "tDate");
            Date expDate = (Date) value;
            if (effDate != null && expDate != null && effDate.after(expDate)) {
                MessageUtil.postMessage(component, WebMessage.MessageType.ERROR,
                        CawGlobal.getMess("ce01_trdg.msgEffDateNotBeforeExpDate"));
                return false;
            }
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) component;
            String columnName = eTable.getCellColumnName();
            if ("upt".equals(eTable.getTableName())) {
                // A line's own expiry must not come before the header effective date. For example,
                // header tDate 1 March with a line dDate of 28 February gives compareTo below 0
                // and is rejected. The same date passes, and a null on either side is accepted.
                if ("dDate".equals(columnName)) {
                    return value == null || getMainData().getValue(1, "tDate") == null || ((Date) value).
                            compareTo((Date) getMainData().
                                    getValue(1, "tDate")) >= 0;
                } else if ("disc".equals(columnName)) {
                    return ConvertLib.toDouble(value) >= 0
                            && ConvertLib.toDouble(value) <= 100;
                } else if ("up".equals(columnName)) {
                    // Unit price and unit cost, checked separately below, may be zero but never
                    // negative. These four cell checks return without consulting the parent.
                    return ConvertLib.toDouble(value) >= 0;
                } else if ("uc".equals(columnName)) {
                    return ConvertLib.toDouble(value) >= 0;
                }
            }
        }
        return super.validateValue(ve);
    }

    /**
     * The parent handles the action first; then two commands are added on top of it.
     */
    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        // "photo" opens the photo editor for the clicked row of "upt", and the edited photos are
        // kept in "upphoto" against that row.
        if ("photo".equals(command)) {
            EditTable eTable = (EditTable) vae.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            MacWebUtil.editProPhoto(
                    rowIndex,
                    getEntity(),
                    getEntity().getData("upt"),
                    "upphoto");
        } else if (command.startsWith("add_")) {
            String[] splits = command.split("_");
            MacBeanUtil.addRemark(
                    splits[1],
                    getEntity().getData("remup"),
                    "remup",
                    splits[2],
                    getBeId());
        }
    }

    /**
     * Dialog results are handled after the parent's callback. Only dialogs whose name begins with
     * "remup_" are handled here.
     */
    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        if (dialogName.startsWith("remup_")) {
            // Remarks are loaded into the "remup" table only when the dialog closes with OK; any
            // other close status leaves the table unchanged. The full dialog name is passed on to
            // loadRemark along with the result.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacBeanUtil.loadRemark(
                        getEntity().getData("remup"),
                        dialog.getDialogName(),
                        dialog.getReturn().getResult());
            }
        }
    }

    /**
     * Dispatches on the changed component. Header expiry, currency and virtual department are
     * matched by their ids, and any other edit table is handled cell by cell. The parent's
     * valueChange always runs first.
     */
    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        if ((getMTName() + "_dDate").equals(component.getId())) {
            // Clearing the header expiry does not touch any line.
            if (DateLib.isEmptyDate((Date) vce.getNewValue())) {
                return;
            }
            SqlTable upt = getEntity().getData("upt");
            for (int i = 1; i <= upt.size(); i++) {
                if (upt.getLong(i, "proId") == 0
                        || DateLib.isEmptyDate((Date) upt.getValue(i,
                        "dDate"))) {
                    upt.setValue(i, "dDate",
                            ((Date) vce.getNewValue()).clone());
                }
            }
            // The footer component is redrawn so the copied dates become visible without another
            // request.
            MacWebUtil.reloadEditTable("mainFooter");
        } else if ((getMTName() + "_curId").equals(component.getId())) {
            // A currency change is handed to assign_cur; existing line prices are not converted
            // here.
            assign_cur();
        } else if ((getMTName() + "_virDeptId").equals(component.getId())) {
            // A virtual department change runs checkBsFlow for that field before prices are
            // reloaded for the lines.
            checkBsFlow("virDeptId");
            reload_price_pro();
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();
            EditTableModel tableModel = getTableModel(tableName);
            // The cell's rowid is mapped to a row number through the table model, so the index
            // matches the SqlTable rows even when the displayed order differs.
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
            if ("upt".equals(tableName)) {
                SqlTable upt = getEntity().getData(tableName);
                if ("proId".equals(columnName)) {
                    SqlTable proList = eTable.getLookupResult();
                    // An empty or missing lookup result clears the line through
                    // clearMainFooterInfo and ends the handling.
                    if (proList == null || proList.size() == 0) {
                        clearMainFooterInfo(rowIndex);
                        return;
                    }
                    // Lines are filled only when the last product lookup was switched to salesPro
                    // in lookupParameter; otherwise the lookup result is not copied here.
                    if (getVarProIdLookupType().equals("salesPro")) {
                        // Currency, rate and effective date are read once, before the loop, and
                        // the same values are used to convert the prices of every picked product.
                        long curId = getMainData().getLong(1, "curId");
                        double rate = getMainData().getValueNum(1, "rate");
                        String tDate = getMainData().getValueStr(1, "tDate");

                        //Search photo information
                        StringBuffer cond = new StringBuffer();
                        cond.append(
                                "#prophoto#.expired <> 1 and ");
                        cond.append("#prophoto#.hId in (");
                        // All picked ids go into one query. For ids 11 and 12, the condition ends
                        // in "hId in (11,12)". proList is non-empty at this point, so the list is
                        // never empty.
                        for (int i = 1; i <= proList.size(); i++) {
                            if (i != 1) {
                                cond.append(",");
                            }
                            cond.append(proList.getLong(i, "id"));
                        }
                        cond.append(")");
                        List<FormatCond> conds = ListLib.newList();
                        conds.add(ErpQueryUtil.simpleCond(cond.toString()));
                        SqlTable proPhoto = ErpQueryUtil.
                                searchWsData("proPhoto",
                                        null, conds);
                        proPhoto.addDupCol("photoCode", "code");
                        // Photos are indexed by hId as a string. Later lookups use the line's
                        // proId read as a string too, so both sides use the same text form of the
                        // id.
                        TableStaticIndexAdapter photoStaticIndex =
                                new TableStaticIndexAdapter(proPhoto) {
                            @Override
                            public String getIndexKey() {
                                return src.getValueStr(srcRow, "hId");
                            }
                        };
                        photoStaticIndex.action();
                        //clear proPhoto table in same footerKey
                        SqlTable upphoto = getEntity().getData("upphoto");
                        // The key is taken from the edited row before the loop, because rowIndex
                        // is reassigned there for each extra product.
                        final String proFooterKey =
                                upt.getString(rowIndex, "footerKey");
                        TableDeleteAdapter delete =
                                new TableDeleteAdapter(upphoto) {
                            @Override
                            public boolean condition() {
                                return src.getString(srcRow, "footerKey").
                                        equals(proFooterKey);
                            }
                        };
                        delete.action();
                        //assign lookup value

                        List<Integer> rowIndexs = ListLib.newList();
                        // The first picked product fills the edited row; each further product gets
                        // a new row. rowIndexs collects every filled row for assignDualUnit at the
                        // end.
                        for (int i = 1; i <= proList.size(); i++) {
                            if (i != 1) {
                                // A new row is requested through the table model's addRow event.
                                // If the event returns false, that product is skipped entirely and
                                // its row is not added to rowIndexs.
                                boolean flag = getTableModel("upt").
                                        triggerTableEvent(eTable,
                                                TableAction.ActionType.addRow);
                                if (!flag) {
                                    continue;
                                }
                                rowIndex = eTable.getNewIndex();
                            }
                            // Identity, descriptions, sale unit and the dual-unit and catch-weight
                            // flags come from the salesPro columns of the lookup result.
                            // Quantities are then set to zero below.
                            rowIndexs.add(rowIndex);
                            upt.setValue(rowIndex, "proId",
                                    proList.getValue(i, "id"));
                            upt.setValue(rowIndex, "bDesc",
                                    proList.getValue(i, "desc"));
                            upt.setValue(rowIndex, "dDesc",
                                    proList.getValue(i, "dDesc"));
                            upt.setValue(rowIndex, "unitId",
                                    proList.getValue(i, "salesPro.id.price.id"));
                            upt.setValue(rowIndex, "dualUnitNeed",
                                    proList.getValue(i, "salesPro.id.proco.dualUnitNeed"));
                            upt.setValue(rowIndex, "catchWeightNeed",
                                    proList.getValue(i, "salesPro.id.proco.catchWeightNeed"));
                            upt.setValue(rowIndex, "catchWeightUnit",
                                    proList.getValue(i, "salesPro.id.proco.catchWeightUnit"));

                            // Lookup display entries are registered for both the product and its
                            // price unit; the unit entry reads its fields under the
                            // "salesPro.id.price.unitId.unit." prefix.
                            setLookupShow(true, "salesPro", proList, i, "");
                            setLookupShow(true, "proUnit", proList, i, "salesPro.id.price.unitId.unit.");
                            // The lot and the sub footer key are generated for each row; the
                            // footerKey read later for the photo rows comes from the row after
                            // this step.
                            TradeBeanUtil.generateLOT(rowIndex, upt);
                            MacUtil.genSubFooterkey(rowIndex, upt);
                            upt.setValue(rowIndex, "qty", 0);
                            upt.setValue(rowIndex, "dualQty", 0);
                            MacBeanUtil.setI18nTextFieldValue(getMainFooter(),
                                    proList, "pro", "desc", getFTName(), "bDesc", rowIndex, i, true);
                            MacBeanUtil.setI18nTextFieldValue(getMainFooter(),
                                    proList, "pro", getFTName(), "dDesc", rowIndex, i, true);

                            // Prices are converted only when the header rate is non-zero.
                            // Otherwise uc and up are not written, and the row keeps whatever
                            // values it already had.
                            if (getMainData().getValueNum(1, "rate") != 0) {
                                double uc = proList.getValueNum(i, "salesPro.id.price.uc");
                                double up = proList.getValueNum(i, "salesPro.id.price.up");
                                long upCurId = proList.getLong(i, "salesPro.id.price.upCurId");
                                long ucCurId = proList.getLong(i, "salesPro.id.price.ucCurId");
                                //calculate up & uc
                                double upRate = 0;
                                double ucRate = 0;
                                // A price already in the header currency is kept. Otherwise it
                                // goes through domestic currency: the factor is 1 for a domestic
                                // price, or the openRate for the effective date, and the result is
                                // divided by the header rate. For example, a domestic up of 80
                                // with header rate 8 gives 80 * 1 / 8 = 10, rounded to the
                                // unit-price decimals. If no rate is found, the factor is 0 and so
                                // is the price.
                                if (curId != upCurId) {
                                    if (upCurId != MacUtil.getDomCurId(getBeId())) {
                                        SqlTable rateInfo = ErpQueryUtil.getRateInfo(upCurId, MacUtil.getDomCurId(getBeId()), tDate);
                                        if (rateInfo != null && rateInfo.size() > 0) {
                                            upRate = rateInfo.getValueNum(1, "openRate");
                                        } else {
                                            upRate = 0;
                                        }
                                    } else {
                                        upRate = 1;
                                    }
                                    up = MathLib.round(up * upRate / rate, TradeUtil.getUpDecimal(getBeId()));
                                }
                                if (curId != ucCurId) {
                                    if (ucCurId != MacUtil.getDomCurId(getBeId())) {
                                        SqlTable rateInfo = ErpQueryUtil.getRateInfo(ucCurId, MacUtil.getDomCurId(getBeId()), tDate);
                                        if (rateInfo != null && rateInfo.size() > 0) {
                                            ucRate = rateInfo.getValueNum(1, "openRate");
                                        } else {
                                            ucRate = 0;
                                        }
                                    } else {
                                        ucRate = 1;
                                    }
                                    // Unit cost uses the same conversion rules as unit price and
                                    // is also rounded to the unit-price decimals.
                                    uc = MathLib.round(uc * ucRate / rate, TradeUtil.getUpDecimal(getBeId()));
                                }
                                upt.setValue(rowIndex, "uc", uc);
                                upt.setValue(rowIndex, "up", up);
                            }

                            // One "upphoto" row is added for each indexed photo of this product,
                            // tagged with the row's footerKey. A product without photos adds none.
                            Integer[] photoIndex = photoStaticIndex.
                                    seekMultiple(
                                            upt.getValueStr(rowIndex, "proId"));
                            if (photoIndex != null && photoIndex.length > 0) {
                                String footerKey =
                                        upt.getString(rowIndex, "footerKey");
                                for (Integer photo : photoIndex) {
                                    int index = upphoto.addRow();
                                    upphoto.setString(index, "footerKey",
                                            footerKey);
                                    upphoto.
                                            setLong(index, "photoId",
                                                    proPhoto.
                                                            getLong(photo,
                                                                    "id"));
                                    upphoto.
                                            setString(index, "desc",
                                                    proPhoto.
                                                            getString(photo,
                                                                    "desc"));
                                    setLookupShow(true,
                                            "proPhoto", proPhoto, photo);
                                }
                            }
                            // The table model gets the lookup row as well, so its own bookkeeping
                            // for the assigned product stays in step with the values written
                            // above.
                            getTableModel(eTable.getTableName()).
                                    assignedLookupData(eTable.getTableName(),
                                            rowIndex,
                                            proList, i);
                        }
                        // Dual units are assigned once, over every filled row, after all rows have
                        // been written.
                        MacBeanUtil.
                                assignDualUnit(getBeId(), upt, rowIndexs);
                    }
                } else if ("venId".equals(columnName)) {
                    // A vendor change refreshes only this line's venDesc.
                    getVendorName(rowIndex);
                } else if ("unitId".equals(eTable.getCellColumnName())
                        && upt.getLong(rowIndex, "proId") != 0
                        && upt.getLong(rowIndex, "unitId") != 0) {
                    // A unit change reloads this line's price with reload set to true, and only
                    // when both product and unit are set. This means upOrigin no longer blocks
                    // loading the price for "pro" lines.
                    reload_price_one_pro(
                            true,
                            upt,
                            rowIndex);
                }
            }
        }
    }

    /**
     * Looks up the distinct vendor ids of the footer, so each vendor is checked once and ids of 0
     * are skipped. Ids with no cached lookup entry are searched together. At the end, venDesc is
     * set on every line whose vendor has an entry from getLookupDto.
     */
    private void getVendorName() {
        List<Long> idList = new ArrayList<>();
        SqlTable vendor = MacSqlTableLib.
                selectDistinctTable(getMainFooter(), "venId");
        if (vendor != null && vendor.size() > 0) {
            StLookupDto dto;
            for (int i = 1; i <= vendor.size(); i++) {
                if (vendor.getLong(i, "venId") != 0) {
                    dto = getLookupDto("ven",
                            vendor.getLong(i, "venId"));
                    if (dto == null) {
                        idList.add(vendor.getLong(i, "venId"));
                    }
                }
            }
            if (idList.size() > 0) {
                SqlTable venList = ErpQueryUtil.searchData("ven", idList);
                for (int i = 1; i <= venList.size(); i++) {
                    dto = getLookupDto("ven",
                            getMainFooter().getLong(i, "venId"));
                    if (dto == null) {
                        dto = new StLookupDto();
                        dto.setCode(venList.getString(i, "code"));
                        dto.setDesc(venList.getString(i, "desc"));
                    }
                }
            }
            // Lines whose vendor has no lookup entry keep their current venDesc.
            for (int i = 1; i <= getMainFooter().size(); i++) {
                dto = getLookupDto("ven",
                        getMainFooter().getLong(i, "venId"));
                if (dto != null) {
                    getMainFooter().setValue(i, "venDesc", dto.getDesc());
                }
            }
        }
    }

    /**
     * A vendor id of 0 leaves venDesc unchanged. A cached lookup entry is used first; otherwise
     * the vendor is searched by id and the first row's desc is used. If nothing is found, venDesc
     * stays unchanged.
     */
    private void getVendorName(int rowIndex) {
        if (getMainFooter().getLong(rowIndex, "venId") != 0) {
            StLookupDto dto = getLookupDto("ven",
                    getMainFooter().getLong(rowIndex, "venId"));
            if (dto == null) {
                SqlTable venList = ErpQueryUtil.
                        searchData("ven",
                                getMainFooter().getLong(rowIndex, "venId"));
                if (venList != null && venList.size() > 0) {
                    dto = new StLookupDto();
                    dto.setCode(venList.getString(1, "code"));
                    dto.setDesc(venList.getString(1, "desc"));
                    getMainFooter().setString(rowIndex, "venDesc", dto.getDesc());
                }
            } else {
                getMainFooter().setString(rowIndex, "venDesc", dto.getDesc());
            }
        }
    }

    @Override
    public void reload_price_one_pro(
            boolean reload,
            SqlTable upt,
            int rowIndex) {
        // Both origin variables must be set on the controller, because toString is called on them
        // directly.
        String upOrigin = controller.getVariable("upOrigin").toString();
        String descOrigin = controller.getVariable("descOrigin").toString();
        // Price and description load only for lines with sourceType "pro", and then only when
        // reload is forced or the origin is not "PRO". For example, with reload false and upOrigin
        // "PRO", the price is left as it is.
        boolean loadUp =
                upt.getValueStr(rowIndex, "sourceType").
                        equals("pro")
                        && (
                        reload || !upOrigin.equals("PRO"));
        boolean loadDesc =
                upt.getValueStr(rowIndex, "sourceType").
                        equals("pro")
                        && (
                        reload || !descOrigin.equals("PRO"));
        if (loadUp || loadDesc) {
            // Prices are fetched for the header customer using a footer table built from just this
            // row.
            SqlTable priceList = MacPriceUtil.
                    multi_get_price(
                            getMainData().getLong(1, "cusId"),
                            MacPriceUtil.
                                    buildFooterTable(
                                            upt,
                                            rowIndex
                                    ),
                            upOrigin,
                            descOrigin);
            if (priceList != null) {
                // The header rate must be non-zero because it is a divisor in the uc formula
                // below.
                if (getMainData().getDouble(1, "rate") != 0
                        && loadUp) {
                    // The price row matching the line's proId and unitId is copied into an empty
                    // table of the same layout, and uc is read from row 1 of that table.
                    SqlTable tarTable = priceList.genEmptyTable();
                    int incRow =
                            MacSqlTableLib.seek(priceList, new
                                    String[]{"proId", "unitId"}, upt, rowIndex);
                    if (incRow != -1) {
                        SqlTableLib.
                                copyRow(incRow, priceList, tarTable);
                    }
                    // uc is taken as is when its currency is the header currency; otherwise it is
                    // multiplied by ucRate divided by the header rate. For example, uc 50 with
                    // ucRate 8 and header rate 4 gives 100. The result is rounded to the
                    // unit-price decimals.
                    getMainFooter().
                            setValue(rowIndex, "uc",
                                    MathLib.
                                            round(tarTable.getDouble(1,
                                                            "uc") * (
                                                    getMainData().getLong(1, "curId")
                                                            ==
                                                            tarTable.getLong(1,
                                                                    "ucCurId") ?
                                                            1 :
                                                            tarTable.getDouble(1,
                                                                    "ucRate") /
                                                                    getMainData()
                                                                            .getDouble(1, "rate"))
                                            , getUpDecimal()));
                    // The price list is applied to the line's unit price, and the line is then
                    // recalculated from that price.
                    getCalcDelegate().
                            efe_mainfooter_up(
                                    false,
                                    rowIndex,
                                    priceList);
                    getCalcDelegate().
                            calc_a_mainfooter_up(rowIndex);
                }
                // Descriptions are applied on their own flag, so a line can get new descriptions
                // while its price stays unchanged.
                if (loadDesc) {
                    getCalcDelegate().
                            efe_mainfooter_desc(
                                    rowIndex,
                                    priceList);
                }
            }
        }
    }

    /**
     * The caller decides what to load through loadUp and loadDesc, and reload forces both. Unlike
     * the three-argument version, this one does not check sourceType or the origin variables.
     */
    @Override
    public void reload_price_one_pro(
            boolean reload,
            SqlTable mainFooter,
            int rowIndex,
            boolean loadUp,
            boolean loadDesc) {
        String upOrigin = controller.getVariable("upOrigin").toString();
        String descOrigin = controller.getVariable("descOrigin").toString();
        // With all three flags false, no price is fetched, but the photo rows below are still
        // rebuilt.
        if (reload || loadUp || loadDesc) {
            SqlTable priceList = MacPriceUtil.
                    multi_get_price(
                            getMainData().getLong(1, "cusId"),
                            MacPriceUtil.
                                    buildFooterTable(
                                            mainFooter,
                                            rowIndex
                                    ),
                            upOrigin,
                            descOrigin);
            if (priceList != null) {
                // Same matching, currency scaling and recalculation as the three-argument version,
                // but uc is written to the table that was passed in.
                if (getMainData().getDouble(1, "rate") != 0
                        && (
                        reload || loadUp)) {
                    SqlTable tarTable = priceList.genEmptyTable();
                    int incRow =
                            MacSqlTableLib.seek(priceList, new
                                    String[]{"proId", "unitId"}, mainFooter, rowIndex);
                    if (incRow != -1) {
                        SqlTableLib.
                                copyRow(incRow, priceList, tarTable);
                    }
                    mainFooter.
                            setValue(rowIndex, "uc",
                                    MathLib.
                                            round(tarTable.getDouble(1,
                                                            "uc") * (
                                                    getMainData().getLong(1, "curId")
                                                            ==
                                                            tarTable.getLong(1,
                                                                    "ucCurId") ?
                                                            1 :
                                                            tarTable.getDouble(1,
                                                                    "ucRate") /
                                                                    getMainData()
                                                                            .getDouble(1, "rate"))
                                            , getUpDecimal()));
                    getCalcDelegate().
                            efe_mainfooter_up(
                                    false,
                                    rowIndex,
                                    priceList);
                    getCalcDelegate().
                            calc_a_mainfooter_up(rowIndex);
                }
                if (reload || loadDesc) {
                    getCalcDelegate().
                            efe_mainfooter_desc(
                                    rowIndex,
                                    priceList);
                }
            }
        }
        //update proPhoto table
        SqlTable upphoto = getEntity().getData("upphoto");
        // Only photos with expired = 0 and print = 1 are attached here, which is narrower than the
        // product lookup in valueChange (expired not equal to 1, with no print filter). A line
        // without a product queries with hId = 0.
        StringBuffer cond = new StringBuffer();
        cond.append(
                "#prophoto#.expired = 0 and #prophoto#.print = 1 and #prophoto#.hId = ");
        cond.append(mainFooter.getLong(rowIndex, "proId"));
        List<FormatCond> conds = ListLib.newList();
        conds.add(ErpQueryUtil.simpleCond(cond.toString()));
        SqlTable proPhoto = ErpQueryUtil.
                searchWsData("proPhoto",
                        null, conds);
        proPhoto.addDupCol("photoCode", "code");
        String footerKey =
                mainFooter.getString(rowIndex, "footerKey");
        // Existing photo rows with this line's footerKey are removed before new ones are added, so
        // running this again does not duplicate them.
        TableDeleteAdapter delete =
                new TableDeleteAdapter(upphoto) {
            @Override
            public boolean condition() {
                return src.getString(srcRow, "footerKey").
                        equals(footerKey);
            }
        };
        delete.action();
        // One "upphoto" row is added for each photo found, each with its own display entry; a
        // product without printable photos ends up with none.
        if (proPhoto != null && proPhoto.size() > 0) {
            for (int i = 1; i <= proPhoto.size(); i++) {
                int index = upphoto.addRow();
                upphoto.setString(index, "footerKey",
                        footerKey);
                upphoto.
                        setLong(index, "photoId",
                                proPhoto.
                                        getLong(i,
                                                "id"));
                upphoto.
                        setString(index, "desc",
                                proPhoto.
                                        getString(i,
                                                "desc"));
                setLookupShow(true,
                        "proPhoto", proPhoto, i);
            }
        }
    }
}
