/*
 * View bean for a stock movement document whose header and footer rows each carry a locId and an
 * alocId, built on MacCalcModuleBean's lifecycle hooks. After create, after a successful read and
 * after refresh, prepareData refreshes the location lookups and reloads the linked "k" records
 * into the view variables k1Id and k2Id. Header location edits spread into footer rows, and
 * product or unit picks in the footer fetch prices and run the calc delegate. btn_genK and
 * btn_delK create or remove a linked k record, either directly or through the genDocType and delK
 * dialog callbacks. k1Id and k2Id are the state these methods share, and 0 means no record.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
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
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;
import com.zaldator.web.util.MessageUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Registered as trdgIntTransfer and view scoped, so the cached defaultALocDto lives across
 * requests on the same page.
 */
@ManagedBean(name = "trdgIntTransfer")
@ViewScoped
public class IntTransferBean extends MacCalcModuleBean {
    private static final long serialVersionUID = 1L;

    /**
     * Cached lookup display for the header alocId; it starts as an empty dto and is filled lazily
     * by getDefaultALocDto.
     */
    private StLookupDto defaultALocDto = new StLookupDto();

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // Re-prepares only when the read reports success in its status flag; a missing flag
        // defaults to false and skips it.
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
        // Both checks register under the same approvedLoc key, so when both ids are set the locId
        // dto is registered last.
        if (getMainData().getLong(1, "alocId") != 0) {
            setLookupShow("approvedLoc", getDefaultALocDto());
        }

        if (getMainData().getLong(1, "locId") != 0) {
            setLookupShow("approvedLoc", getDefaultLocDto());
        }

        // Both link ids are reset to 0 before the search, so a stale id from an earlier record
        // never survives a reload.
        controller.setVariable("k1Id", 0L);
        controller.setVariable("k2Id", 0L);
        // Inventory modules hide the k date and status, both buttons and both id fields, and they
        // also skip the k search below.
        WebUtil.setRendered(!isInventoryModule(), "mainmove_kDate", "mainmove_kStatus", "btn_genK", "k1Id", "k2Id", "btn_delK");
        // A new record (id 0) skips the search and instead gets today's date as kDate.
        if (getMainData().getLong(1, "id") != 0) {
            if (!isInventoryModule()) {
                long id = getMainData().getLong(1, "id");
                // Finds maink rows that point at this record from either side. A row with moveFoId
                // set becomes k1Id and one with moveToId set becomes k2Id; with several matches
                // the last one wins, and a row with both set fills both.
                SqlTable k = ErpQueryUtil.searchDataByCond("maink", " moveFoId = " + id + " or moveToId = " + id);
                if (k != null && k.size() > 0) {
                    for (int i = 1; i <= k.size(); i++) {
                        if (k.getLong(i, "moveFoId") != 0L) {
                            controller.setVariable("k1Id", (Long) k.getValue(i, "id"));
                        }
                        if (k.getLong(i, "moveToId") != 0L) {
                            controller.setVariable("k2Id", (Long) k.getValue(i, "id"));
                        }
                        setLookupShow(false, "k", k, i);
                    }
                }
                WebUtil.update("k1Id", "k2Id", "panel3");
            }
        } else
            getMainData().setValue(1, "kDate", DateLib.getCurDate());
    }

    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
        // dlocId is overwritten with locId on the header and on every footer row, so any value set
        // earlier is lost at save.
        getMainData().setValue(1, "dlocId", getMainData().getValue(1, "locId"));
        for (int rec = 1; rec <= getMainFooter().size(); rec++) {
            getMainFooter().setValue(rec, "dlocId", getMainFooter().getValue(rec, "locId"));
        }
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();

        // Each location lookup is filtered by the opposite location. In footer rows that is the
        // other column of the same row, and in the header it is the other header field. The dcur
        // lookup type is checked first and takes precedence over component matching.
        if (event.getLookupAction().getLookupType().equals("dcur")) {
            setlookupParameter(param, "dcur");
        } else if (compId.equals("mainFooter")) {
            int index = event.getLookupAction().getRowIndex();
            String fieldName = event.getLookupAction().getFrom();
            if (fieldName.equals("alocId")) {
                param = setLocParameter(param, getMainFooter().getLong(index, "locId"));
            } else if (fieldName.equals("locId")) {
                param = setLocParameter(param, getMainFooter().getLong(index, "alocId"));
            }
        } else if ((getMTName() + "_alocId").equals(compId)) {
            param = setLocParameter(param, getMainData().getLong(1, "locId"));
        } else if ((getMTName() + "_locId").equals(compId)) {
            param = setLocParameter(param, getMainData().getLong(1, "alocId"));
        }
    }

    public StParameter setLocParameter(StParameter param, Long locId) {
        // Passes the opposite location id to TradeBeanUtil and returns its result.
        return TradeBeanUtil.setLocParameter(param, locId);
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        Object value = ve.getNewValue();
        // kDate may not be earlier than tDate, and tDate may not be later than kDate; inventory
        // modules skip both checks. Example: tDate on the 10th with kDate on the 9th fails with
        // arrivalDateInvalid.
        if ((getMTName() + "_kDate").equals(component.getId()) && !isInventoryModule()) {
            if (((Date) value).compareTo((Date) getMainData().getValue(1, "tDate")) < 0) {
                MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_trdg.arrivalDateInvalid"), false, true);
                return false;
            }
        } else if ((getMTName() + "_tDate").equals(component.getId()) && !isInventoryModule()) {
            if (((Date) value).compareTo((Date) getMainData().getValue(1, "kDate")) > 0) {
                MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_trdg.arrivalDateInvalid"), false, true);
                return false;
            }
        } else if ((getMTName() + "_rate").equals(component.getId())) {
            // Rate passes only when it converts to a number above 0, and it returns here without
            // running the superclass validation.
            return ConvertLib.toDouble(value) > 0;
        }
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        String id = vce.getComponent().getId();
        // A header locId change reaches only footer rows that share the header alocId and still
        // lack a product or a locId. Example: with header alocId 5, a row with alocId 5 and proId
        // 0 is updated, while a row with alocId 7 is left as it is.
        if (id.equals(getMTName() + "_locId")) {
            SqlTable movet = getMainFooter();
            long alocId = getMainData().getLong(1, "alocId");
            for (int i = 1; i <= movet.size(); i++) {
                if (alocId == movet.getLong(i, "alocId") && (movet.getLong(i, "proId") == 0 || movet.getLong(i, "locId") == 0)) {
                    movet.setValue(i, "locId", getMainData().getValue(1, "locId"));
                }
            }
            // Refreshes the approvedLoc display and reloads the footer table so the edited rows
            // show.
            setLookupShow("approvedLoc", getDefaultLocDto());
            MacWebUtil.reloadEditTable("mainFooter");
        } else if ((getMTName() + "_alocId").equals(id)) {
            SqlTable movet = getMainFooter();
            long locId = getMainData().getLong(1, "locId");
            for (int i = 1; i <= movet.size(); i++) {
                // Mirror of the locId case: rows matching the header locId that lack a product or
                // an alocId take the new alocId.
                if (locId == movet.getLong(i, "locId") && (movet.getLong(i, "proId") == 0 || movet.getLong(i, "alocId") == 0)) {
                    movet.setValue(i, "alocId", getMainData().getValue(1, "alocId"));
                }
            }
            setLookupShow("approvedLoc", getDefaultALocDto());
            MacWebUtil.reloadEditTable("mainFooter");
        } else if ((getMTName() + "_curId").equals(id)) {
            setRateField();
        } else if ((getMTName() + "_kStatus").equals(id)) {
            // Setting the status to arrived stamps kDate with today and refreshes that field;
            // other statuses leave kDate alone.
            if (getMainData().getString(1, "kStatus").equals("arrived")) {
                getMainData().setValue(1, "kDate", DateLib.getCurDate());
                WebUtil.update(getMTName() + "_kDate");
            }
        } else if ("mainFooter".equals(id)) {
            EditTable eTable = (EditTable) vce.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            SqlTable movet = getMainFooter();
            if (eTable.getCellColumnName().equals("proId")) {
                // The row is cleared first, so values from the previous product never linger, even
                // when the lookup returned nothing.
                clearMainFooterInfo(rowIndex);
                SqlTable proList = eTable.getLookupResult();
                // Stops after clearing when there is no lookup result or the product lookup type
                // is not stPro.
                if (proList == null || proList.size() == 0 || !getVarProIdLookupType().equals("stPro")) return;
                String ucOrigin = ConvertLib.toString(controller.getVariable("upOrigin"));
                String descOrigin = ConvertLib.toString(controller.getVariable("descOrigin"));
                // Fetches prices for every chosen product in one call, keyed by id and the price
                // unit column, using the upOrigin and descOrigin view variables.
                SqlTable priceList = MacPriceUtil.multi_get_price(0L, MacPriceUtil.buildFooterTable(proList, "id", "stkPro.id.price.id"), ucOrigin, descOrigin);
                proList.addDupCol("id", "proId");

                List<Integer> rowIndexs = ListLib.newList();
                // The first product fills the edited row, and each further product triggers addRow
                // and uses the new index; a refused add skips that product. Example: three
                // products picked on row 4 fill row 4 plus two new rows, and rowIndexs collects
                // all three.
                for (int i = 1; i <= proList.size(); i++) {
                    if (i != 1) {
                        boolean flag = getTableModel("movet").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                        if (!flag) continue;
                        rowIndex = eTable.getNewIndex();
                    }
                    rowIndexs.add(rowIndex);
                    movet.setValue(rowIndex, "proId", proList.getValue(i, "id"));
                    movet.setValue(rowIndex, "bDesc", proList.getValue(i, "desc"));
                    movet.setValue(rowIndex, "dDesc", proList.getValue(i, "dDesc"));
                    movet.setValue(rowIndex, "unitId", proList.getValue(i, "stkPro.id.price.id"));
                    movet.setValue(rowIndex, "useLotno", proList.getValue(i, "stkPro.id.proco.useLotno"));
                    movet.setValue(rowIndex, "soleLotno", proList.getValue(i, "stkPro.id.proco.soleLotno"));
                    movet.setValue(rowIndex, "inventoryItem", proList.getValue(i, "stkPro.id.proco.inventoryItem"));
                    movet.setValue(rowIndex, "dualUnitNeed", proList.getValue(i, "stkPro.id.proco.dualUnitNeed"));
                    movet.setValue(rowIndex, "catchWeightNeed", proList.getValue(i, "stkPro.id.proco.catchWeightNeed"));
                    movet.setValue(rowIndex, "catchWeightUnit", proList.getValue(i, "stkPro.id.proco.catchWeightUnit"));
                    // Lot expiry is set only when the business entity uses lot expiry dates and
                    // the table has the column. expDay 0 gives the maximum date; otherwise the
                    // expiry is tDate plus expDay in expDayUnit.
                    if (TradeUtil.checkUseLotnoExpDate(getBeId()) && movet.isFieldExist("lotnoExpDate")) {
                        int expDay = (int) proList.getValueNum(i, "stkPro.id.proco.expDay");
                        String expDayUnit = proList.getValueStr(i, "stkPro.id.proco.expDayUnit");
                        if (expDay == 0)
                            movet.setValue(rowIndex, "lotnoExpDate", DateLib.getMaxDate());
                        else
                            movet.setValue(rowIndex, "lotnoExpDate", DateLib.dateAdd((Date) getMainData().getValue(1, "tDate"), expDay, expDayUnit));
                    }
                    // Each filled row inherits both header locations.
                    movet.setValue(rowIndex, "locId", getMainData().getValue(1, "locId"));
                    movet.setValue(rowIndex, "alocId", getMainData().getValue(1, "alocId"));
                    MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", "desc", "movet", "bDesc", rowIndex, i, true);
                    MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", "movet", "dDesc", rowIndex, i, true);
                    setLookupShow(true, "stPro", proList, i, "");
                    setLookupShow(true, "proUnit", proList, i, "stkPro.id.price.unitId.unit.");
                    // With a non-zero rate, the unit price is loaded and amounts are recalculated;
                    // with rate 0, only the description from the price list is applied.
                    if (priceList != null) {
                        if (getMainData().getDouble(1, "rate") != 0) {
                            getCalcDelegate().efe_mainfooter_up(true, rowIndex, priceList, true);
                            getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                        } else {
                            getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
                        }
                    }
                    // LOT generation, the sub-footer key and the lookup data for product i follow
                    // the pricing on each row.
                    TradeBeanUtil.generateLOT(rowIndex, movet);
                    MacUtil.genSubFooterkey(rowIndex, movet);
                    getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, proList, i);
                }
                // Dual units are assigned once, across every row collected in the loop.
                MacBeanUtil.assignDualUnit(getBeId(), movet, rowIndexs);
            } else if (eTable.getCellColumnName().equals("unitId")) {
                // A new unit refetches the price for this row only. The price is applied only with
                // a non-zero rate, but the amounts are recalculated either way.
                if (eTable.getLookupResult() != null && eTable.getLookupResult().size() > 0) {
                    String ucOrigin = ConvertLib.toString(controller.getVariable("upOrigin"));
                    String descOrigin = ConvertLib.toString(controller.getVariable("descOrigin"));
                    SqlTable priceList = MacPriceUtil.multi_get_price(0L, MacPriceUtil.buildFooterTable(movet, rowIndex), ucOrigin, descOrigin);

                    if (getMainData().getDouble(1, "rate") != 0 && priceList != null) {
                        getCalcDelegate().efe_mainfooter_up(true, rowIndex, priceList, true);
                    }
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                }
            } else if (eTable.getCellColumnName().equals("qty")) {
                // qty and up both recalculate from the unit price, while an edited amt uses the
                // amount-driven calculation instead.
                getCalcDelegate().calc_a_mainfooter_up(rowIndex);
            } else if (eTable.getCellColumnName().equals("up")) {
                getCalcDelegate().calc_a_mainfooter_up(rowIndex);
            } else if (eTable.getCellColumnName().equals("amt")) {
                getCalcDelegate().calc_a_mainfooter_amt(rowIndex);
            }
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        // remmove_ dialogs load their result into the remmove table on OK.
        if (dialog.getDialogName().startsWith("remmove_")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacBeanUtil.loadRemark(getEntity().getData("remmove"), dialog.getDialogName(), dialog.getReturn().getResult());
            }
        } else if (dialog.getDialogName().equals("genDocType")) {
            // A null dialog result leaves the code empty, and xEditorGenYEditor then reads the
            // generated code back after creation.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                String code = "";
                JSONObject result = (JSONObject) dialog.getReturn().getResult();
                if (result != null)
                    code = result.getString("code");
                xEditorGenYEditor(code);
            }
        } else if (dialog.getDialogName().equals("delK") && dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
            // The delete targets k2Id when it is set and k1Id otherwise, so k2Id is removed before
            // k1Id. The variable is reset to 0 only when the delete succeeds.
            String delField = "k1Id";
            if ((Long) getVariable("k2Id") != 0) delField = "k2Id";
            if (MacBeanUtil.deleteModuleRecord("k", (Long) getVariable(delField))) {
                setVariable(delField, 0L);
                WebUtil.update(delField, "panel3");
            }
        }
    }

    private void xEditorGenYEditor(String code) {
        // Each source sub table maps to its k counterpart for the copy. The first k record links
        // through moveFoId and a later one through moveToId, because refField switches once k1Id
        // is non-zero.
        Map<String, String> subTables = new HashMap<>();
        subTables.put("movet", "kt");
        subTables.put("remmove", "remk");
        subTables.put("mainmove_white", "maink_white");
        subTables.put("mainmove_black", "maink_black");

        // toRefField
        String refField = "moveFoId";
        if ((Long) getVariable("k1Id") != 0) refField = "moveToId";

        // Both dates become strings here, and the k2Id decision below compares them as strings.
        String kDate = DateLib.dateToString((Date) getMainData().getValue(1, "kDate"));
        String tDate= DateLib.dateToString((Date) getMainData().getValue(1, "tDate"));
        String kStatus = getMainData().getString(1, "kStatus");

        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("type", "k");
        result.put("toRefField", refField);
        result.put("toMainFooter", "kt");
        result.put("toMainFooterRefField", refField);
        result.put("kDate", kDate);
        result.put("kStatus", kStatus);
        result.put("k1Id", getVariable("k1Id"));

        // A returned id of 0 counts as failure, and nothing else in the view changes.
        Long recordId = MacBeanUtil.xEditorGenYEditor(getModule(), getMainData().getLong(1, "id"), "k", subTables, result.toJSONString());
        if (recordId != 0) {
            // With an empty code, the generated code is read back from maink using the new id.
            if (code.isEmpty()) {
                SqlTable k = ErpQueryUtil.searchDataByCond("maink", " id = " + recordId);
                if (k != null && k.size() > 0) {
                    code = k.getString(1, "code");
                }
            }

            // Registers a lookup dto with the code as both code and desc, unless one for this id
            // is already known.
            if (!containsDtoKey("k", recordId)) {
                StLookupDto dto = new StLookupDto();
                dto.setId(recordId);
                dto.setCode(code);
                dto.setDesc(code);
                setLookupShow("k", dto);
            }


            // The first creation sets k1Id, and if the status is arrived and kDate equals tDate it
            // also fills k2Id; otherwise the record becomes k2Id. Example: with status arrived and
            // both dates today, k1Id and k2Id both get the new id.
            if ((Long) getVariable("k1Id") == 0) {
                controller.setVariable("k1Id", recordId);
                if (kStatus.equals("arrived") && kDate.equals(tDate)) {
                    controller.setVariable("k2Id", recordId);
                }
            } else {
                controller.setVariable("k2Id", recordId);
            }
            // Whenever k2Id is set, a GET to the updateMove path for this record sends kDate and
            // kStatus as headers, and its response is not examined.
            if ((Long) getVariable("k2Id") != 0) {
                StringBuffer path = new StringBuffer();
                path.append("erp/trdg/stock").append("/updateMove/").append(getMainData().getLong(1, "id"));
                RestfulWs ws = WsFactory.createWS(path.toString(), WsType.get);
                ws.addHeaderParam("kDate", kDate);
                ws.addHeaderParam("kStatus", kStatus);
                ws.sendRequest();
            }
            WebUtil.update("k1Id", "k2Id", "panel3");
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        // Commands shaped add_X_Y add a remark, with X and Y being the second and third
        // underscore-separated parts; the command must have at least three parts.
        if (command.startsWith("add_")) {
            String[] splits = command.split("_");
            MacBeanUtil.addRemark(splits[1], getEntity().getData("remmove"), "remmove",
                    splits[2], getBeId());
        } else if (command.equals("btn_genK")) {
            // Once k1Id exists, another k may be generated only when kStatus is arrived; otherwise
            // moveWarning is posted.
            if ((Long) getVariable("k1Id") != 0 && !getMainData().getString(1, "kStatus").equals("arrived")) {
                MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_trdg.moveWarning"), false, true);
            } else {
                // When k codes are system-assigned only, it generates at once with an empty code;
                // otherwise it asks for a document type and continues in dialogCallback.
                if (MacBeanUtil.isSysAssignOnly("k")) {
                    xEditorGenYEditor("");
                } else {
                    MacWebUtil.showGenDocTypeDialog(null);
                }
            }
        } else if (command.equals("btn_delK")) {
            // Picks k2Id over k1Id, as the delK callback does, and asks for confirmation showing
            // that record's code.
            long kId = (Long) getVariable("k1Id");
            if ((Long) getVariable("k2Id") != 0) {
                kId = (Long) getVariable("k2Id");
            }
            String kCode = getLookupDto("k", kId).getCode();
            WebUtil.askif("delK", null, CawGlobal.getMess("ce01_trdg.delK") + " : " + kCode, "");
        }
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        SqlTable footer = getEntity().getData(tableName);
        // New movet rows take both locations from the header; other tables get only the superclass
        // defaults.
        if ("movet".equals(tableName)) {
            footer.setValue(rowIndex, "locId", getMainData().getValue(1, "locId"));
            footer.setValue(rowIndex, "alocId", getMainData().getValue(1, "alocId"));
        }
    }

    public StLookupDto getDefaultALocDto() {
        long locId = getMainData().getLong(1, "alocId");
        // Refetches only when the cached id differs from the current alocId, so repeated calls for
        // the same location reuse one lookup.
        if (defaultALocDto.getId() != locId) {
            defaultALocDto = StLookupLib.getDto("approvedLoc", locId);
        }
        return defaultALocDto;
    }

    @Override
    public void prepareLotnoInfo() {
        // Runs only when the useLotno view variable is true; the Boolean unboxing needs that
        // variable to be set.
        if ((Boolean) getVariable("useLotno")) {
            TradeBeanUtil.prepareLotnoInfo(getBeId(), getModule(), getModuleController());
        }
    }

    @Override
    public void reload_price_one_pro(boolean reload, SqlTable mainFooter, int rowIndex, boolean loadUp, boolean loadDesc) {
        String ucOrigin = ConvertLib.toString(controller.getVariable("upOrigin"));
        String descOrigin = ConvertLib.toString(controller.getVariable("descOrigin"));
        // Fetches a price for the row only when at least one of reload, loadUp or loadDesc is set.
        if (reload || loadUp || loadDesc) {
            SqlTable priceList = MacPriceUtil.multi_get_price(0L, MacPriceUtil.buildFooterTable(mainFooter, rowIndex), ucOrigin, descOrigin, "");
            if (priceList != null) {
                // The unit price and recalculation need a non-zero rate plus reload or loadUp,
                // while the description loads on reload or loadDesc whatever the rate. Unlike
                // footer product selection, efe_mainfooter_up gets false as its first argument
                // here.
                if (getMainData().getDouble(1, "rate") != 0 && (reload || loadUp)) {
                    getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList, true);
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                }
                if (reload || loadDesc) {
                    getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
                }
            }
        }
    }
}
