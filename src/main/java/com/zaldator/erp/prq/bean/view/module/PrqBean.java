/*
 * Backs a view-scoped screen where a user sets up material requirement rules, runs a background
 * load of demand and supply, and saves the outcome. init builds empty rule tables and initialized
 * picks the business entity and default view variables. loadDemand hands a PrqDto to the injected
 * EJB on a worker thread and stores the demand rows in mrpDemandResultTable and the supply table
 * in the "supplyTable" view variable. Saving, the Excel export and the per-row supply drill-downs
 * read that variable, so they need a finished load first. Toggling shortageOnly moves zero-demand
 * rows between mrpDemandResultTable and mrpDemandTempTable.
 */
package com.zaldator.erp.prq.bean.view.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.util.FileUtil;
import com.zaldator.bean.view.FrameController;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.longrequest.LongRequestLib;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.dto.gencode.GenCodeSetting;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.exception.ProcessInterruptException;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ExcelLib;
import com.zaldator.core.share.lib.FileLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.AutoGenCodeLocal;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.progress.ProgressUtil;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.erp.prq.bean.util.PrqBeanUtil;
import com.zaldator.erp.prq.bean.view.IMRPViewBeanHelper;
import com.zaldator.erp.prq.share.entity.PrqDto;
import com.zaldator.erp.prq.share.interfaces.local.PrqLocal;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.application.WaitAction;
import com.zaldator.ui.component.buttonselect.BtnSelectOption;
import com.zaldator.ui.config.Option;
import com.zaldator.ui.config.TreeComboData;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.ActionMessage;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.config.MessComboOption;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;
import com.zaldator.web.util.MessageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import javax.naming.NamingException;

import org.apache.http.HttpResponse;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Registered as managed bean "prqPrq" and view scoped, so all fields and view variables last
 * across postbacks of one view. Implementing IMRPViewBeanHelper lets PrqBeanUtil and the worker
 * thread reach the rule tables and filters through the interface getters.
 */
@ManagedBean(name = "prqPrq")
@ViewScoped
public class PrqBean extends MacViewBean implements IMRPViewBeanHelper {
    private static final long serialVersionUID = -8896429147216330987L;
    /**
     * Id returned by the save web service for the last saved result. It stays 0 until a save
     * succeeds, and the prqGen frame opened by prqGenBtn receives it.
     */
    private long recordId = 0;
    /**
     * Current business entity. Change it only through setBeId, which also publishes the "beId"
     * view variable and refreshes "qtyDecimal".
     */
    private long beId = 0;
    /**
     * Ids of the avail types whose "availType_<id>" columns are shown in the result table.
     * prepareAvailTypeField clears and rebuilds this list whenever the entity changes.
     */
    private List<Long> availList = ListLib.newList();
    private boolean treeStatus = false;
    /**
     * Read once from the request in init. getMenuTitle uses it to choose the screen title.
     */
    private String menuCode = "";

    /**
     * Only used inside the loadDemand worker thread, where loadMrpPro returns the demand and
     * supply tables.
     */
    @EJB(name = "ce01_prq/PrqEJB")
    PrqLocal MRPEJB;

    /**
     * Product filter built with AND mode. Replacing it through setProFilterData sets "reloadPro",
     * so the next load rebuilds the product list.
     */
    private FilterGroupDto proFilterData = new FilterGroupDto(FilterGroupDto.FilterMode.and);
    private List < MessComboOption > moduleList;
    /**
     * Built once when the field is initialised and never rebuilt. moduleList, by contrast, is
     * recomputed each time the quantity-type rows change.
     */
    private List < MessComboOption > allModuleList = PrqBeanUtil.initAllModuleList();

    private SqlTable mrpProTable;

    /**
     * Demand and supply quantity tables come from the same constructor but are separate instances,
     * so edits to one never show in the other.
     */
    private SqlTable mrpDemandQtyTable;
    private SqlTable mrpSupplyQtyTable;

    private SqlTable mrpShortageQtyTable;
    private SqlTable mrpDemandSourceTable;
    private SqlTable mrpSupplySourceTable;

    private SqlTable mrpPriorityTable;

    /**
     * The ETD and quantity adjustment tables share a structure. Their rows stay disabled for
     * filter or formula editing until qtySourceId is set (see footerCellEditable).
     */
    private SqlTable mrpDemandETDAdjTable;
    private SqlTable mrpDemandQtyAdjTable;
    private SqlTable mrpTranFilterTable;

    /**
     * mrpDemandResultTable holds the rows returned by a load. mrpDemandSupplyTable holds the
     * supply rows for one drill-down. mrpDemandTempTable holds zero-demand rows hidden by
     * shortageOnly and is null when none are hidden.
     */
    private SqlTable mrpDemandResultTable;
    private SqlTable mrpDemandSupplyTable;
    private SqlTable mrpDemandTempTable;
    private SqlTable tempDemandQtyTable;

    /**
     * Each rule table has a filter value and field-set pair. The interface setters replace both
     * when a filter dialog is used.
     */
    private FilterGroupDto mrpDemandFilterData = new FilterGroupDto();
    private FilterFieldData mrpDemandFilterFields = new FilterFieldData();

    private FilterGroupDto mrpSupplyFilterData = new FilterGroupDto();
    private FilterFieldData mrpSupplyFilterFields = new FilterFieldData();

    private FilterGroupDto mrpPriorityFilterData = new FilterGroupDto();
    private FilterFieldData mrpPriorityFilterFields = new FilterFieldData();

    private FilterGroupDto mrpETDAdjFilterData = new FilterGroupDto();
    private FilterFieldData mrpETDAdjFilterFields = new FilterFieldData();

    private FilterGroupDto mrpQtyAdjFilterData = new FilterGroupDto();
    private FilterFieldData mrpQtyAdjFilterFields = new FilterFieldData();

    private FilterGroupDto mrpTranFilterData = new FilterGroupDto();
    private FilterFieldData mrpTranFilterFields = new FilterFieldData();

    /**
     * Runs once per bean instance after injection, before initialized. It only creates empty table
     * shapes. Values that depend on the business entity are filled later, after prepareBeList has
     * chosen the entity.
     */
    @PostConstruct
    public void init() {
        this.moduleList = PrqBeanUtil.initModuleList();

        this.mrpProTable = PrqBeanUtil.constructProTable();

        this.mrpShortageQtyTable = PrqBeanUtil.constructShortageTable();

        // Demand and supply source tables are built separately for the same reason as the quantity
        // tables: each side keeps its own rows.
        this.mrpDemandSourceTable = PrqBeanUtil.constructSourceTable();
        this.mrpSupplySourceTable = PrqBeanUtil.constructSourceTable();

        this.mrpDemandQtyTable = PrqBeanUtil.constructQtyTable();
        this.mrpSupplyQtyTable = PrqBeanUtil.constructQtyTable();

        this.mrpPriorityTable = PrqBeanUtil.constructPriorityTable();

        this.mrpTranFilterTable = PrqBeanUtil.constructModuleFilterTable();

        this.mrpDemandETDAdjTable = PrqBeanUtil.constructAdjTable();
        this.mrpDemandQtyAdjTable = PrqBeanUtil.constructAdjTable();

        // Both result tables start with the result layout. Extra quantity columns are added later
        // by prepareAvailQtyField and prepareAvailTypeField.
        this.mrpDemandResultTable = PrqBeanUtil.initResultTable();
        this.mrpDemandSupplyTable = PrqBeanUtil.initResultTable();

        this.tempDemandQtyTable = PrqBeanUtil.constructQtyTable();

        // The menu code only comes from the request that creates the bean. Later postbacks do not
        // change it.
        Map<String, String> paramMap = FacesUtil.getRequestParamMap();
        if (paramMap != null && paramMap.containsKey("menuCode")) {
            this.menuCode = paramMap.get("menuCode");
        }
    }

    /**
     * Sets up view variables for the selected entity. prepareBeList runs first because isAllowNs,
     * the avail and quantity columns, and the default quantity rows all read getBeId. prqGenBtn
     * starts disabled and is enabled only after a save returns a record id.
     */
    @Override
    protected void initialized() {
        super.initialized();
        this.treeStatus = false;
        // loadMRPSetting checks this value and only reloads the product table when it is "prq".
        setVariable("mrpType", "prq");
        prepareBeList();
        // Entities for which isAllowNs holds start with avail filling switched on. The others keep
        // whatever value PrqBeanUtil.resetMrpVar sets.
        if ( TradeUtil.isAllowNs(getBeId()) ) {
            setVariable("fillAvail", true);
        }
        prepareAvailQtyField();
        resetVarlist();
        PrqBeanUtil.resetMrpVar(this);
        PrqBeanUtil.appendDefaultQtyTable(getBeId(), this);
        // The module list depends on the quantity-type rows added just above, so it is rebuilt
        // after appendDefaultQtyTable.
        moduleList = PrqBeanUtil.resetModuleList(this);
        setVariable("mrpPrioritySortTable", PrqBeanUtil.constructSortTable());
        setVariable("prodFlag", MacUtil.getFlag("ce01_pdcore"));
        WebUtil.setDisabled(true, "prqGenBtn");
    }

    /**
     * The superclass and PrqBeanUtil handle a command before the branches below. A command matched
     * nowhere changes nothing here.
     */
    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        PrqBeanUtil.actionPerformed(vae, this);
        String command = vae.getActionCommand();
        if (command.equals("loadProBtn")) {
            setVariable("reloadPro", false);
        } else if (command.equals("resetQtyAlgBtn")) {
            setVariable("showDemandQtyIndex", 0);
            setVariable("showDemandSourceTable", false);
            setVariable("showDemandIndex", 0);
            setVariable("showDemandFilter", false);
            setVariable("showSupplyQtyIndex", 0);
            setVariable("showSupplySourceTable", false);
            setVariable("showSupplyIndex", 0);
            setVariable("showSupplyFilter", false);
            PrqBeanUtil.appendDefaultQtyTable(getBeId(), this);
            WebUtil.update("mrpDemandQtyAlg","mrpSupplyQtyAlg");
        } else if ("downloadFile".equals(command)) {
            downloadExport();
        } else if (command.equals("langChanged")) {
            // Description fields are only reloaded for tables that use translations. Otherwise the
            // text does not depend on the language.
            if (MessLib.isUseI18n("dept", "desc")) {
                setVariable("beList", MacBeanUtil.createBeSelectList());
            }
            if (MessLib.isUseI18n("prqmrp", "desc")) {
                long mrpId = ConvertLib.toLong(getVariable("mrpId"));
                if (mrpId != 0) {
                    setVariable("mrpDesc", StLookupLib.getDto("prqMrp", mrpId).getDesc());
                }
            }
        } else if (command.equals("saveMRPBtn")) {
            // Builds a prqResult entity from the loaded results and sends it to the save web
            // service. If the module entity cannot be created, the command does nothing.
            SqlEntity entity = MacBeanUtil.createModuleEntity("prqResult");
            if(entity != null) {
                String code = "";
                AutoGenCodeLocal autoGenCodeEJB = null;
                // A failed lookup is only logged. autoGenCodeEJB then stays null and the
                // code-generation check below is skipped.
                try {
                    autoGenCodeEJB = JNDILocator.getInstance().lookupEJB("AutoGenCodeEJB", AutoGenCodeLocal.class);
                } catch (NamingException e) {
                    CawLog.logException(e);
                }
                if(autoGenCodeEJB != null) {
                    GenCodeSetting gcs = autoGenCodeEJB.getGenCodeSetting("prqResult");
                    // The save stops with a message when no code setting exists for prqResult or
                    // automatic codes are switched off for it.
                    if (gcs == null || !gcs.isUseAutoGen()) {
                        MessageUtil.postMessage(CawGlobal.getMess("ce01_prq.genPrqResultCodeError"));
                        return;
                    }
                }
                entity.getMainData().setValue(1, "beId", getBeId());
                entity.getMainData().setValue(1, "code", code);
                entity.getMainData().setValue(1, "tDate", DateLib.getCurDate());
                Map<Long, Long> proMap = new HashMap<>();
                Map<String, Integer> demandMap = new HashMap<>();
                SqlTable prqDemandTable = entity.getData("prqdemandt");
                // Rows hidden by shortageOnly go back into the result table first so they take
                // part in the merge. Afterwards the result table holds all rows until shortageOnly
                // is toggled again.
                restoreTempResultTable();
                for (int rec = 1; rec <= getMrpDemandResultTable().size(); rec++) {
                    long proId = getMrpDemandResultTable().getLong(rec, "proId");
                    long unitId = getMrpDemandResultTable().getLong(rec, "bUnitId");
                    double qty = getMrpDemandResultTable().getDouble(rec, "demandQty");
                    // Every product seen is recorded with its base unit, including rows skipped
                    // just below. This map later decides which supply rows are copied and which
                    // unit they get.
                    proMap.put(proId, unitId);
                    // When the ce01_mrp flag is on, only rows ticked as selected are saved.
                    if (MacUtil.getFlag("ce01_mrp") && !getMrpDemandResultTable().getBoolean(rec, "selected")) {
                        continue;
                    }
                    // The "qty" variable read above holds the row's demandQty, so rows with
                    // negative demand are left out.
                    if (qty < 0) {
                        continue;
                    }
                    String tranType = getMrpDemandResultTable().getValueStr(rec, "tranType");
                    // Reorder, reorder-level, stock and avail rows are grouped under tranType
                    // "pro". This lets rows of one product that differ only in these generated
                    // types merge into one saved row.
                    if (MacUtil.isIn(tranType, new String[] {"mrp_reorder", "mrp_rol", "mrp_stk","mrp_avail"})) {
                        tranType = "pro";
                    }
                    // Merge key made of qtyTypeId, the remapped tranType, tranId, proId, lot and
                    // pproId, joined by "^v^". For example 3, pro, 0, 42, empty lot, 0 gives
                    // "3^v^pro^v^0^v^42^v^^v^0". Rows with the same key add into one saved row.
                    String key = getMrpDemandResultTable().getValueStr(rec, "qtyTypeId") 
                        + "^v^" + tranType
                        + "^v^" + getMrpDemandResultTable().getValueStr(rec, "tranId")
                        + "^v^" + getMrpDemandResultTable().getValueStr(rec, "proId")
                        + "^v^" + getMrpDemandResultTable().getValueStr(rec, "lot")
                        + "^v^" + getMrpDemandResultTable().getValueStr(rec, "pproId");
                    int i = 0;
                    double demandQty_o = 0;
                    double qty_o = 0;
                    // For an existing key, the running totals are read back from the saved row
                    // before its fields are overwritten.
                    if (demandMap.containsKey(key)) {
                        i = demandMap.get(key);
                        demandQty_o = prqDemandTable.getDouble(i, "demandQty");
                        qty_o = prqDemandTable.getDouble(i, "qty");
                    } else {
                        i = prqDemandTable.addRow();
                        demandMap.put(key, i);
                    }
                    // Copies every field that exists in both tables. For a merged key the later
                    // row's plain fields overwrite the earlier ones, and only the two quantities
                    // below accumulate.
                    for (String fieldName : getMrpDemandResultTable().getFieldsName()) {
                        if (prqDemandTable.isFieldExist(fieldName)) {
                            prqDemandTable.setValue(i, fieldName, getMrpDemandResultTable().getValue(rec, fieldName));
                        }
                    }
                    prqDemandTable.setValue(i, "tranType", tranType);
                    // The saved demandQty totals the result rows' qty, and the saved qty totals
                    // their demandQty. Two rows with qty 10 and demandQty 4, then qty 5 and
                    // demandQty 2, save demandQty 15 and qty 6, each rounded to the entity's
                    // quantity decimals.
                    prqDemandTable.setValue(i, "demandQty", MathLib.round(demandQty_o + getMrpDemandResultTable().getDouble(rec, "qty"), getQtyDecimal()));
                    prqDemandTable.setValue(i, "qty", MathLib.round(qty_o + qty, getQtyDecimal()));
                    prqDemandTable.setValue(i, "unitId", unitId);
                    MacUtil.genSubFooterkey(i, prqDemandTable);
                }
                // Nothing left after the filters means no row was selected or every demand was
                // negative, so nothing is sent.
                if (prqDemandTable.size() == 0) {
                    MessageUtil.postMessage(CawGlobal.getMess("core.noSelectRecord"));
                    return;
                }
                SqlTable prqSupplyTable = entity.getData("prqsupplyt");
                // Filled by the last loadDemand run, so saving needs a completed load.
                SqlTable mrpSupplyTable = (SqlTable) getVariable("supplyTable");
                for (int rec = 1; rec <= mrpSupplyTable.size(); rec++) {
                    long proId = mrpSupplyTable.getLong(rec, "proId");
                    // Only supply rows for products present in the demand results are copied.
                    // Their unitId is replaced with that product's base unit from the demand rows.
                    if (proMap.containsKey(proId)) {
                        int i = prqSupplyTable.addRow();
                        for (String fieldName : mrpSupplyTable.getFieldsName()) {
                            if (prqSupplyTable.isFieldExist(fieldName)) {
                                prqSupplyTable.setValue(i, fieldName, mrpSupplyTable.getValue(rec, fieldName));
                            }
                        }
                        prqSupplyTable.setValue(i, "unitId", proMap.get(proId));
                    }
                }
                // url parameter
                JSONObject extParam = new JSONObject();
                // searchDto is the request of the last load. When it had no transaction filters,
                // the products it searched that produced no result row are listed comma-separated,
                // for example "7,9", and sent as mrpProList.
                PrqDto dto = (PrqDto) getVariable("searchDto");
                if (dto != null && dto.getTranFilterMap().size() == 0) {
                    String idList = "";
                    SqlTable proTable = dto.getProTable();
                    for (int rec = 1; rec <= proTable.size(); rec++) {
                        long proId = proTable.getLong(rec, "proId");
                        if (proMap.containsKey(proId)) {
                            continue;
                        }
                        if (!StringLib.isEmpty(idList)) {
                            idList += ",";
                        }
                        idList += proId;
                    }
                    if (!StringLib.isEmpty(idList)) {
                        extParam.put("mrpProList", idList);
                    }
                }
                // PUT request with the entity and the extra parameters as JSON query parameters. A
                // success body is parsed as the new record id, and the generate button is then
                // enabled.
                RestfulWs ws = WsFactory.createWS("entity/save/prqResult", WsType.put);
                ws.addQueryParam("entity", JSON.toJSONString(entity));
                ws.addQueryParam("param", extParam.toJSONString());
                HttpResponse response = ws.sendRequest();
                if (WsFactory.isResponseOK(response)) {
                    String info = WsFactory.resolveResponse(response);
                    this.recordId = ConvertLib.toLong(JSON.parseObject(info, Long.class));
                    MessageUtil.postMessage(CawGlobal.getMess("saveSuccess"));
                    WebUtil.setDisabled(false, "prqGenBtn");
                    WebUtil.update("prqGenBtn");
                } else {
                    // Only the first error message is shown. It stays open until the user closes
                    // it.
                    List<CheckMsg> errorMsgs = WsFactory.getErrorInfo(
                            response,
                            WsFactory.getErrorId(response)
                    );
                    if (errorMsgs != null && errorMsgs.size() > 0) {
                        CheckMsg errorMsg = errorMsgs.get(0);
                        ActionMessage amsg = MessageUtil.createMessage(errorMsg);
                        amsg.setAutoClose(false);
                        amsg.setClosable(true);
                        MessageUtil.postMessage(amsg);
                    }
                }
            }

        } else if (command.equals("prqGenBtn")) {
            Map<String, Object> params = new HashMap<>();
            params.put("beId", this.getBeId());
            params.put("recordId", this.recordId);
            WebUtil.openFrame("prqGen", params);
        } else if (command.equals("loadAvailBtn")) {
            // refreshStatus is set to RUNNING and back to OK around the avail fill. The client
            // polls it through chkLoadAvailStatus.
            controller.setVariable("refreshStatus", "RUNNING");
            PrqBeanUtil.appendAvailTableData(getBeId(), getAvailList(), this.getMrpDemandResultTable(), this);
            MacWebUtil.reloadEditTable("mrpDemandResultTable");
            controller.setVariable("refreshStatus", "OK");
        } else if (command.equals("chkLoadAvailStatus")) {
            String chkLoadStatus = ConvertLib.toString(controller.getVariable("refreshStatus"));
            FacesUtil.getAssistant().addCallbackParam("chkStatus", chkLoadStatus);
        } else if (command.equals("chkLoadAvailFinished")) {
            MacWebUtil.reloadEditTable("mrpDemandResultTable");
        } else if (command.equals("loadDemandBtn")) {
            // Clears the previous results and drops any hidden zero-demand rows, then starts the
            // background load. The client waits on longReqKey and then sends afterLoadDemand.
            this.getMrpDemandResultTable().clear();
            resetTempResultTable();
            loadDemand();
        } else if (command.equals("afterLoadDemand")) {
            // runStatus is set by the worker thread. It stays false when the product table ended
            // up empty, which produces the message here.
            if (!runStatus) {
                MessageUtil.postMessage(
                        CawGlobal.getMess("ce01_prq.proTableEmpty"),
                        false,
                        true
                );
            } else {
                WebUtil.setDisabled(true, "prqGenBtn");
                // When the worker reloaded the product table, the product editor is refreshed once
                // and the flag is cleared so the next load does not reload it again.
                if (ConvertLib.toBoolean(getVariable("reloadPro"))) {
                    MacWebUtil.reloadEditTable("mrpProTable");
                    setVariable("reloadPro",false);
                }
                MacWebUtil.resetEditTableBtnClass("mrpDemandResultTable",
                        0, 0);
                MacWebUtil.reloadEditTable("mrpDemandResultTable");
                // An open supply drill-down belongs to the old results, so it is closed.
                if (ConvertLib.toBoolean(getVariable("showSupplyResultTable"))){
                    setVariable("showSupplyResultIndex", 0);
                    setVariable("showSupplyResultTable", false);
                    setVariable("showSupplyResultType", 0);
                    WebUtil.update("mrpSupplyPanel");
                }
            }
        } else if (command.equals("proDetailBtn")) {
            // Drill-down type 1 shows all supply rows for the clicked row's product. Clicking the
            // same row again while type 1 is open closes the panel instead.
            if (vae.getComponent().getId().equals("mrpDemandResultTable")) {
                EditTable eTable = (EditTable) vae.getComponent();
                int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
                boolean showSupplyResultTable = ConvertLib.toBoolean(getVariable("showSupplyResultTable"));
                int oldIndex = ConvertLib.toInteger(getVariable("showSupplyResultIndex"));
                int oldType = ConvertLib.toInteger(getVariable("showSupplyResultType"));
                if (showSupplyResultTable && rowIndex == oldIndex && oldType == 1) {
                    setVariable("showSupplyResultIndex", 0);
                    setVariable("showSupplyResultTable", false);
                    setVariable("showSupplyResultType", 0);
                } else {
                    // The detail model is emptied first so the appended rows replace the previous
                    // drill-down rather than adding to it.
                    this.getTableModel("prqmrpdemandsupply").clear();//demand sub
                    long proId = this.getMrpDemandResultTable().getLong(rowIndex, "proId");
                    SqlTable supplyTable = (SqlTable) getVariable("supplyTable");
                    if (supplyTable != null) {
                        // TableAppendAuto copies into the target those rows of supplyTable for
                        // which condition returns true. incRow is the source row being tested.
                        ITableAppend supplyAppend = new TableAppendAuto(this.getMrpDemandSupplyTable(), supplyTable) {
                            public boolean condition() {
                                return supplyTable.getLong(incRow, "proId") == proId;
                            }
                        };
                        supplyAppend.action();
                    }
                    setVariable("showSupplyResultIndex", rowIndex);
                    setVariable("showSupplyResultTable", true);
                    setVariable("showSupplyResultType", 1);
                }
                WebUtil.update("mrpSupplyPanel");
            }
        } else if (command.equals("supplyDetailBtn")) {
            // Drill-down type 2 shows only supply rows whose full key matches the clicked demand
            // row. Clicking the same row again while type 2 is open closes the panel.
            if ( vae.getComponent().getId().equals("mrpDemandResultTable") ) {
                EditTable eTable = (EditTable) vae.getComponent();
                int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
                boolean showSupplyResultTable = ConvertLib.toBoolean(getVariable("showSupplyResultTable"));
                int oldIndex = ConvertLib.toInteger(getVariable("showSupplyResultIndex"));
                int oldType = ConvertLib.toInteger(getVariable("showSupplyResultType"));
                if (showSupplyResultTable && rowIndex == oldIndex && oldType == 2) {
                    setVariable("showSupplyResultIndex", 0);
                    setVariable("showSupplyResultTable", false);
                    setVariable("showSupplyResultType", 0);
                } else {
                    this.getTableModel("prqmrpdemandsupply").clear();//demand sub
                    // Built from the row's raw tranType without the "pro" remapping used when
                    // saving, so it matches supply rows keyed the same way.
                    String demandKey = this.getMrpDemandResultTable().getValueStr(rowIndex, "qtyTypeId")
                        + "^v^" + this.getMrpDemandResultTable().getValueStr(rowIndex, "tranType")
                        + "^v^" + this.getMrpDemandResultTable().getValueStr(rowIndex, "tranId")
                        + "^v^" + this.getMrpDemandResultTable().getValueStr(rowIndex, "proId")
                        + "^v^" + this.getMrpDemandResultTable().getValueStr(rowIndex, "lot")
                        + "^v^" + this.getMrpDemandResultTable().getValueStr(rowIndex, "pproId");
                    SqlTable supplyTable = (SqlTable) getVariable("supplyTable");
                    if (supplyTable != null) {
                        ITableAppend supplyAppend = new TableAppendAuto(this.getMrpDemandSupplyTable(), supplyTable) {
                            public boolean condition() {
                                String supplyKey = supplyTable.getValueStr(incRow, "qtyTypeId")
                                    + "^v^" + supplyTable.getValueStr(incRow, "tranType")
                                    + "^v^" + supplyTable.getValueStr(incRow, "tranId")
                                    + "^v^" + supplyTable.getValueStr(incRow, "proId")
                                    + "^v^" + supplyTable.getValueStr(incRow, "lot")
                                    + "^v^" + supplyTable.getValueStr(incRow, "pproId");
                                return supplyKey.equals(demandKey);
                            }
                        };
                        supplyAppend.action();
                    }
                    setVariable("showSupplyResultIndex", rowIndex);
                    setVariable("showSupplyResultTable", true);
                    setVariable("showSupplyResultType", 2);
                }
                WebUtil.update("mrpSupplyPanel");
            }
        }
    }

    private void appendShortageTable() {}

    /**
     * Written by exportResult and read by downloadExport in a later request. It holds the path of
     * the most recent export.
     */
    String exportFilePath = "";

    /**
     * Last prqMrp setting entity read by loadMRPSetting.
     */
    private SqlEntity mrpEntity;

    /**
     * First step of a two-request download. The workbook is copied to the Excel output directory
     * under a unique name, and the "download" callback tells the client to send downloadFile.
     * Nothing happens when no load has produced a supply table.
     */
    public void exportResult() {
        SqlTable supplyTable = (SqlTable) getVariable("supplyTable");
        if (supplyTable == null) {
            return;
        }
        File file = ExcelLib.workbookToFile(exportTableData(supplyTable ));
        try(FileInputStream input = new FileInputStream(file)) {
            exportFilePath = ExcelLib.getOutputDir() + File.separator + StringLib.genUqKey() + ".xlsx";
            FileLib.writeStream(input, new File(exportFilePath));
            FacesUtil.getAssistant().addCallbackParam("download", true);
        } catch (Exception e) {
            CawLog.logException(e);
        }
    }

    public void downloadExport() {
        // The download name comes from a message, so it follows the user's language, while the
        // stored file keeps its unique name.
        String fileName = CawGlobal.getMess("ce01_prq.mrpGenETD") + ".xlsx";
        FileUtil.fileToRespStream(exportFilePath, fileName);
    }

    /**
     * Supply rows are first grouped by the six-part demand key, in their original order. Each
     * demand row then becomes one sheet row, followed by a sub-header and one row per supply row
     * when its key has matches.
     */
    private Workbook exportTableData(SqlTable supplyTable) {
        SqlTable demandTable = this.getMrpDemandResultTable();
        Map<String, List<Integer>> supplyMap = new HashMap<>();
        for (int rec = 1; rec <= supplyTable.size(); rec++) {
            String supplyKey = supplyTable.getValueStr(rec, "qtyTypeId")
                + "^v^" + supplyTable.getValueStr(rec, "tranType")
                + "^v^" + supplyTable.getValueStr(rec, "tranId")
                + "^v^" + supplyTable.getValueStr(rec, "proId")
                + "^v^" + supplyTable.getValueStr(rec, "lot")
                + "^v^" + supplyTable.getValueStr(rec, "pproId");
            List<Integer> recList = new ArrayList<>();
            if (supplyMap.containsKey(supplyKey)) {
                recList = supplyMap.get(supplyKey);
            }
            recList.add(rec);
            supplyMap.put(supplyKey, recList);
        }
        Workbook wb = new XSSFWorkbook();
        // Every style clones the string style's font, so text, dates and numbers share one font.
        CellStyle strStyle = wb.createCellStyle();
        Font font = wb.createFont();
        font.setFontName("Arial Unicode MS");
        strStyle.setFont(font);
        CellStyle dateStyle = wb.createCellStyle();
        dateStyle.cloneStyleFrom(strStyle);
        dateStyle.setDataFormat(wb.createDataFormat().getFormat("yyyy-MM-dd"));
        CellStyle numericStyle = wb.createCellStyle();
        // Builds the number format from the quantity decimals. With 2 decimals the string grows to
        // "#,##000" (length 7), and a point inserted at index 5 gives "#,##0.00". With 0 decimals
        // it stays "#,##0" and no point is added.
        StringBuffer formatStr = new StringBuffer("#,##0");
        for (int i = 0; i < getQtyDecimal(); i++) {
            formatStr.append("0");
        }
        if (formatStr.length() > 5) {
            formatStr.insert(5, ".");
        }
        numericStyle.cloneStyleFrom(strStyle);
        numericStyle.setDataFormat(wb.createDataFormat().getFormat(ConvertLib.toString(formatStr)));
        // Column names and header message keys are parallel arrays. Both loops skip the same four
        // columns when showPP is off, so headers stay aligned with values.
        String[] colList = {"selected", "treeLevel", "subBomId", "proId", "proDesc", "proAttrib", "proUnit", "tranType", "tranDate","tranId", "pproId", "lot", "qty", "supplyQty", "demandQty", "dDate"};
        String[] colMessList = {"ce01_trdg.selected", "ce01_bom.treeLevel", "ce01_bom.bomno", "ce01_trdg.product", "ce01_core.bDesc", "ce01_core.attrib","ce01_core.basicUnit", "ce01_prq.demandTranType", "ce01_prq.demandTranDate", "ce01_prq.demandTranId",  "ce01_prq.demandProId", "ce01_prq.demandTranLot", "ce01_prq.demandTranQty", "ce01_prq.supplyQty", "ce01_prq.demandQty", "ce01_prq.lastestOrderDate"};
        Sheet sheet = wb.createSheet("sheet1");
        int rowNo = 0;
        int colNo = 0;
        boolean showPP = MacUtil.getFlag("ce01_mrp");
        //Head Title
        Row row = sheet.createRow(rowNo++);
        // The first column is a running row number, filled for demand rows only.
        Cell cell = row.createCell(colNo++);
        cell.setCellStyle(strStyle);
        cell.setCellValue(CawGlobal.getMess("import.rowNo"));
        for (String colMess : colMessList) {
            if (!showPP && MacUtil.isIn(colMess, new String[] {"ce01_trdg.selected", "ce01_bom.treeLevel", "ce01_bom.bomno", "ce01_prq.demandProId"})) {
                continue;
            }
            cell = row.createCell(colNo++);
            cell.setCellStyle(strStyle);
            cell.setCellValue(CawGlobal.getMess(colMess));
        }
        // Data rows start at sheet row 1, under the header. rowNo also counts supply sub-rows, so
        // a first demand row with two supplies is numbered 1, the sub-header and supplies take
        // rows 2 to 4, and the next demand row is numbered 5.
        rowNo = 0;
        for (int rec = 1; rec <= demandTable.size(); rec++) {
            rowNo++;
            row = sheet.createRow(rowNo);
            colNo = 0;
            cell = row.createCell(colNo++);
            cell.setCellStyle(strStyle);
            cell.setCellValue(rowNo);
            for (String colName : colList) {
                if (!showPP && MacUtil.isIn(colName, new String[] {"selected","treeLevel", "subBomId", "pproId"})) {
                    continue;
                }
                cell = row.createCell(colNo++);
                String value = demandTable.getValueStr(rec, colName);
                // Generated transaction types are shown as their message text, other types as
                // their module's message. A type without a module is written as stored.
                if (MacUtil.isIn(colName, new String[] { "genType", "tranType" })) {
                    if (MacUtil.isIn(value, new String[] { "mrp_reorder"})) {
                        value = CawGlobal.getMess("ce01_core.minBQty");
                    } else if (MacUtil.isIn(value, new String[] { "mrp_rol"})) {
                        value = CawGlobal.getMess("ce01_core.rol");
                    } else if (MacUtil.isIn(value, new String[] { "mrp_avail"})) {
                        value = CawGlobal.getMess("ce01_prq.fillAvail");
                    } else {
                        Module module = CawGlobal.getModule(value);
                        if (module != null) {
                            value = CawGlobal.getMess(module.getMess());
                        }
                    }
                    cell.setCellStyle(strStyle);
                    cell.setCellValue(value);
                } else if (MacUtil.isIn(colName, new String[] { "selected" })) {
                    cell.setCellStyle(strStyle);
                    cell.setCellValue(CawGlobal.getMess(ConvertLib.toBoolean(value) ? "yes" : "no"));
                } else if (MacUtil.isIn(colName, new String[] { "lot", "proDesc", "treeLevel" })) {
                    cell.setCellStyle(strStyle);
                    cell.setCellValue(value);
                } else if (MacUtil.isIn(colName, new String[] { "genId" })) {
                    String lookupType = demandTable.getValueStr(rec, "genType");
                    if (StringLib.isEmpty(lookupType)) {
                        value = "";
                    } else {
                        StLookupDto dto = StLookupLib.getDto(lookupType, ConvertLib.toLong(value));
                        if (dto != null) {
                            value = dto.getCode();
                        }
                    }
                    cell.setCellStyle(strStyle);
                    cell.setCellValue(value);
                } else if (MacUtil.isIn(colName, new String[] { "tranId" })) {
                    // Reorder, reorder-level and avail rows have no transaction document, so the
                    // id column is left blank. Other ids are shown as the code found by a lookup
                    // on the row's transaction type.
                    String lookupType = demandTable.getValueStr(rec, "tranType");
                    if (MacUtil.isIn(lookupType, new String[] { "mrp_reorder", "mrp_rol", "mrp_avail" })) {
                        value = "";
                    } else {
                        StLookupDto dto = StLookupLib.getDto(lookupType, ConvertLib.toLong(value));
                        if (dto != null) {
                            value = dto.getCode();
                        }
                    }
                    cell.setCellStyle(strStyle);
                    cell.setCellValue(value);
                } else if (MacUtil.isIn(colName, new String[] { "pproId", "proId" })) {
                    StLookupDto dto = StLookupLib.getDto("pro", ConvertLib.toLong(value));
                    if (dto != null) {
                        value = dto.getCode();
                    }
                    cell.setCellStyle(strStyle);
                    cell.setCellValue(value);
                } else if (MacUtil.isIn(colName, new String[] { "proUnit" })) {
                    StLookupDto dto = StLookupLib.getDto("unit", ConvertLib.toLong(value));
                    if (dto != null) {
                        value = dto.getCode();
                    }
                    cell.setCellStyle(strStyle);
                    cell.setCellValue(value);
                } else if (MacUtil.isIn(colName, new String[] { "subBomId" })) {
                    StLookupDto dto = StLookupLib.getDto("bom", ConvertLib.toLong(value));
                    if (dto != null) {
                        value = dto.getCode();
                    }
                    cell.setCellStyle(strStyle);
                    cell.setCellValue(value);
                } else if (MacUtil.isIn(colName, new String[] { "qty","supplyQty","demandQty" })) {
                    cell.setCellStyle(numericStyle);
                    cell.setCellValue(demandTable.getDouble(rec, colName));
                } else if (MacUtil.isIn(colName, new String[] { "proAttrib" })) {
                    // The attribute value is replaced with the translated label of the first
                    // option with the same value. An unmatched value is written as is.
                    OptionsPattern pattern = (OptionsPattern) (Object) CawGlobal.getPattern("attrib");
                    for (OptionItem item : pattern.getItems()) {
                        if (item.getValue().equals(value)) {
                            value = CawGlobal.getMess(item.getLabel());
                            break;
                        }
                    }
                    cell.setCellStyle(strStyle);
                    cell.setCellValue(value);
                } else if (MacUtil.isIn(colName, new String[] { "dDate", "tranDate" })) {
                    // Dates are converted to text before writing, so the cell holds a string that
                    // carries the date style.
                    value = DateLib.dateToString((Date)demandTable.getValue(rec, colName));
                    cell.setCellStyle(dateStyle);
                    cell.setCellValue(value);
                }
            }
            // Same key layout as the supply index built above, with the raw tranType, so each
            // demand row finds exactly the supply rows of its own key.
            String demandKey = demandTable.getValueStr(rec, "qtyTypeId")
                + "^v^" + demandTable.getValueStr(rec, "tranType")
                + "^v^" + demandTable.getValueStr(rec, "tranId")
                + "^v^" + demandTable.getValueStr(rec, "proId")
                + "^v^" + demandTable.getValueStr(rec, "lot")
                + "^v^" + demandTable.getValueStr(rec, "pproId");
            if (supplyMap.containsKey(demandKey)) {
                List<Integer> recList = supplyMap.get(demandKey);
                if (recList.size() > 0) {
                    rowNo++;
                    row = sheet.createRow(rowNo);
                    // Supply rows start at column 1, leaving the row-number column empty so they
                    // read as belonging to the demand row above.
                    colNo = 1;
                    String value = "";
                    cell = row.createCell(colNo++);
                    cell.setCellStyle(strStyle);
                    cell.setCellValue(CawGlobal.getMess("ce01_prq.supplyTranType"));
                    cell = row.createCell(colNo++);
                    cell.setCellStyle(strStyle);
                    cell.setCellValue(CawGlobal.getMess("ce01_prq.supplyTranId"));
                    cell = row.createCell(colNo++);
                    cell.setCellStyle(strStyle);
                    cell.setCellValue(CawGlobal.getMess("ce01_prq.supplyTranLot"));
                    cell = row.createCell(colNo++);
                    cell.setCellStyle(strStyle);
                    cell.setCellValue(CawGlobal.getMess("ce01_prq.supplyQty"));

                    for (Integer index : recList) {
                        rowNo++;
                        row = sheet.createRow(rowNo);
                        colNo = 1;
                        value = "";
                        String sTranType = supplyTable.getValueStr(index, "sTranType");
                        // Stock supply has no document, so a stock label and an empty id are
                        // written.
                        if (MacUtil.isIn(sTranType, new String[] { "mrp_stk"})) {
                            cell = row.createCell(colNo++);
                            cell.setCellStyle(strStyle);
                            cell.setCellValue(CawGlobal.getMess("ce01_trdg.stock"));
                            cell = row.createCell(colNo++);
                            cell.setCellStyle(strStyle);
                            cell.setCellValue("");
                        } else {
                            Module module = CawGlobal.getModule(sTranType);
                            if (module != null) {
                                value = CawGlobal.getMess(module.getMess());
                            }
                            cell = row.createCell(colNo++);
                            cell.setCellStyle(strStyle);
                            cell.setCellValue(value);

                            // The supply document id is shown as its code, looked up by the
                            // supply's transaction type. When the lookup finds nothing, the raw id
                            // is written.
                            String lookupType = supplyTable.getValueStr(index, "sTranType");
                            value = supplyTable.getValueStr(index,"sTranId");
                            StLookupDto dto = StLookupLib.getDto(lookupType, ConvertLib.toLong(value));
                            if (dto != null) {
                                value = dto.getCode();
                            }
                            cell = row.createCell(colNo++);
                            cell.setCellStyle(strStyle);
                            cell.setCellValue(value);
                        }

                        // Lot and quantity follow in the next two columns for both stock and
                        // document supply.
                        cell = row.createCell(colNo++);
                        cell.setCellStyle(strStyle);
                        cell.setCellValue(supplyTable.getValueStr(index, "sLot"));
                        cell = row.createCell(colNo++);
                        cell.setCellStyle(numericStyle);
                        cell.setCellValue(supplyTable.getDouble(index, "supplyQty"));
                    }
                }
            }
        }
        return wb;
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();
        if (isIn(compId, new String[]{"mrpDemandQtyTable", "mrpSupplyQtyTable"})) {
            int index = event.getLookupAction().getRowIndex();
            if ("qtyTypeId".equals(event.getLookupAction().getFrom())) {
                // The boolean tells the helper whether the lookup came from the demand table. The
                // row index identifies the row being edited.
                PrqBeanUtil.appendSkipCond(getBeId(), getMrpDemandQtyTable(), getMrpSupplyQtyTable(), param, compId.equals("mrpDemandQtyTable"), index);
            }
        } else if (isIn(compId, new String[]{"mrpDemandQtyAdjTable", "mrpDemandETDAdjTable"})) {
            if ("qtySourceId".equals(event.getLookupAction().getFrom())) {
                // Quantity and ETD adjustments both look up sources among the demand quantity
                // rows, each against its own table.
                SqlTable curTable = compId.equals("mrpDemandQtyAdjTable") ? getMrpDemandQtyAdjTable() : getMrpDemandETDAdjTable();
                PrqBeanUtil.appendAdjCond(getBeId(), getMrpDemandQtyTable(), param, curTable);
            }
        } else if (isIn(compId, new String[]{"mrpPriorityTable"})) {
            if ("qtySourceId".equals(event.getLookupAction().getFrom())) {
                PrqBeanUtil.appendAdjCond(getBeId(), getMrpDemandQtyTable(), param, getMrpPriorityTable());
            }
        } else if (isIn(compId, new String[]{"mrpProTable"})) {
            // Excludes products already chosen in other rows, but not the row being edited, so its
            // own value stays selectable. With row 1 holding id 5, row 2 being edited and row 3
            // holding 8, the condition becomes "#pro#.id not in (5,8,0)". The trailing 0 keeps the
            // list non-empty.
            if ("proId".equals(event.getLookupAction().getFrom())) {
                int index = event.getLookupAction().getRowIndex();
                SqlTable proTable = getMrpProTable();
                StringBuilder sb = new StringBuilder();
                // Iterating a SqlTable yields its row indexes.
                for (int rec : proTable) {
                    if (index == rec) {
                        continue;
                    }
                    long proId = proTable.getLong(rec, "proId");
                    if (proId != 0) {
                        sb.append(proId + ",");
                    }
                }
                sb.append("0");
                param.getAppendConds().add(ErpQueryUtil.simpleCond("#pro#.id not in (" + sb.toString() + ")"));
                param.setBeId(getBeId());
                param.getExtraFields().add("desc");
                param.getExtraFields().add("dDesc");
                param.getExtraFields().add("i18nField");
            }
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        if (!PrqBeanUtil.validateValue(ve, this)) {
            return false;
        }
        if (ve.getComponent().getId().equals("mrpDemandResultTable")) {
            EditTable eTable = (EditTable) ve.getComponent();
            String columnName = eTable.getCellColumnName();
            if (columnName.equals("demandQty")) {
                return ConvertLib.toDouble(ve.getNewValue()) >= 0d;
            }
        }
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        PrqBeanUtil.valueChange(vce, this);

        String compId = vce.getComponent().getId();
        if (compId.equals("beSelect")) {
            // setBeId runs before prepareAvailTypeField because the avail configuration is read
            // for the new entity. The result and product tables, the default quantity rows and the
            // frame entity are then reset for it, and the choice becomes the default entity.
            this.setBeId(ConvertLib.toLong(vce.getNewValue()));
            resetVarlist();
            prepareAvailTypeField();
            if ( TradeUtil.isAllowNs(getBeId()) ) {
                setVariable("fillAvail", true);
            }
            getTableModel("mrpprotable").clear();
            getTableModel("mrpprotable").setAppendData(true);
            getTableModel("prqmrpdemandresult").clear();
            WebUtil.setDisabled(true, "prqGenBtn");
            PrqBeanUtil.appendDefaultQtyTable(getBeId(), this);
            if (controller instanceof FrameController) {
                ((FrameController) controller).setBeId(ConvertLib.toLong(vce.getNewValue()));
            }
            FacesUtil.getAssistant().addCallbackParam("beId", ConvertLib.toLong(vce.getNewValue()));
            WebUtil.update("@form", vce.getComponent());
            MacBeanUtil.setDefBeId(ConvertLib.toLong(vce.getNewValue()));
        } else if (compId.equals("mrpId")) {
            // Choosing a setting loads it. Clearing the field to 0 leaves the current rules in
            // place.
            long mrpId = ConvertLib.toLong(vce.getNewValue());
            if (mrpId != 0) {
                loadMRPSetting(mrpId);
            }
        } else if ( compId.equals("orderDateColor") ) {
            WebUtil.update("orderDateColor");
            MacWebUtil.reloadEditTable("mrpDemandResultTable");
        } else if (compId.equals("shortageOnly")) {
            // Only acts when results exist or rows are currently hidden. Switching on moves
            // zero-demand rows into the temp table, and switching off moves them back to the end
            // of the result table.
            if (getMrpDemandResultTable().size() > 0 || (mrpDemandTempTable != null && mrpDemandTempTable.size() > 0)) {
                if (ConvertLib.toBoolean(vce.getNewValue())) {
                    resetTempResultTable();
                    appendTempResultTable();
                } else {
                    restoreTempResultTable();
                }
                MacWebUtil.reloadEditTable("mrpDemandResultTable");                           
            }
        } else if (compId.equals("considerReorder")) {
            // Reorder mode resets the demand quantity rows, closes the demand panels, turns off
            // avail filling and safety level, and makes both read-only. Switching it off resets
            // the rows the other way but leaves those two fields' values as they are.
            if (ConvertLib.toBoolean(vce.getNewValue())) {
                PrqBeanUtil.resetDemandQtyTable(true, this, this.getTableModel("prqmrpdemandqty"));
                moduleList = PrqBeanUtil.resetModuleList(this);
                appendShortageTable();
                setVariable("showDemandQtyIndex", 0);
                setVariable("showDemandSourceTable", false);
                setVariable("showDemandIndex", 0);
                setVariable("showDemandFilter", false);
                setVariable("fillAvail", false);
                setVariable("considerSlevel", false);
            } else {
                PrqBeanUtil.resetDemandQtyTable(false, this, this.getTableModel("prqmrpdemandqty"));
                moduleList = PrqBeanUtil.resetModuleList(this);
                appendShortageTable();
            }
            WebUtil.setReadonly(ConvertLib.toBoolean(vce.getNewValue()), "fillAvail", "considerSlevel");
            WebUtil.update("mrpDemandQtyAlg", "fillAvail", "considerSlevel");
        } else if (MacUtil.isIn(compId, new String[]{"mrpDemandQtyTable", "mrpSupplyQtyTable"})) {
            EditTable eTable = (EditTable)vce.getComponent();
            String columnName =  eTable.getCellColumnName();
            // Only a change of quantity type affects which modules apply, so other columns leave
            // moduleList alone.
            if ("qtyTypeId".equals(columnName)) {
                moduleList = PrqBeanUtil.resetModuleList(this);
                appendShortageTable();
            }
        }
    }


    /**
     * New priority rows default their order to the row index, so the third row added gets 3. New
     * sort rows default to ascending.
     */
    public void footerDefault(String tableName, int rowIndex) {
        if (tableName.equals("prqmrppriority")) {
            getMrpPriorityTable().setValue(rowIndex, "priorityOrder", rowIndex);
        } else if (tableName.equals("prqmrpprioritysort")) {
            ((SqlTable) getVariable("mrpPrioritySortTable")).setValue(rowIndex, "sortOrder", "asc");
        }
    }

    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
        // Deleting a quantity-type row can remove modules from use, so the module list is rebuilt.
        if (isIn(tableName, new String[]{"prqmrpdemandqty", "prqmrpsupplyqty"})) {
            moduleList = PrqBeanUtil.resetModuleList(this);
            appendShortageTable();
        }
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if (tableName.equals("prqmrpdemandqty") && "detailBtn".equals(columnName)) {
            return getMrpDemandQtyTable().getLong(rowIndex, "qtyTypeId") != 0;
        } else if (tableName.equals("prqmrpsupplyqty") && "detailBtn".equals(columnName)) {
            return getMrpSupplyQtyTable().getLong(rowIndex, "qtyTypeId") != 0;
        } else if (tableName.equals("prqmrppriority") && isIn(columnName, new String[] {"condBtn", "orderBtn"})) {
            return !StringLib.isEmpty(getMrpPriorityTable().getValueStr(rowIndex, "moduleName"));
        } else if (tableName.equals("prqmrptranfilter") && "condBtn".equals(columnName)) {
            return !StringLib.isEmpty(getMrpTranFilterTable().getValueStr(rowIndex, "module"));
        } else if (isIn(tableName, new String[]{"prqmrpdemandetdadj"}) && isIn(columnName, new String[]{"adjFilterBtn", "adjFormulaBtn"})) {
            return getMrpDemandETDAdjTable().getLong(rowIndex, "qtySourceId") != 0;
        } else if (isIn(tableName, new String[]{"prqmrpdemandqtyadj"}) && isIn(columnName, new String[]{"adjFilterBtn", "adjFormulaBtn"})) {
            return getMrpDemandQtyAdjTable().getLong(rowIndex, "qtySourceId") != 0;
        } else if (tableName.equals("prqmrpdemandresult") &&  columnName.equals("selected")) {
            return MacUtil.isIn(getMrpDemandResultTable().getValueStr(rowIndex, "subBomStatus"), new String[]{"", "Y"})
                && getMrpDemandResultTable().getDouble(rowIndex, "demandQty") >= 0;
        } else if (tableName.equals("prqmrpbomresult") &&  columnName.equals("selected")) {
            return checkProStatus(rowIndex);  
        }
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
        // The lookup type of an id column is taken per row from its sibling type column, so one
        // column can show ids of different modules. For prqmrpgenpr the type is read from the
        // demand result table.
        if (isIn(tableName, new String[]{"prqmrpdemandresult", "prqmrpgenpr"})) {
            if (columnName.equals("tranId")) {
                return  getMrpDemandResultTable().getValueStr(rowIndex, "tranType");
            } else if (columnName.equals("genId")) {
                return getMrpDemandResultTable().getValueStr(rowIndex, "genType");
            }
        } else if (tableName.equals("prqmrpdemandsupply")) {
            if (columnName.equals("sTranId")) {
                return  getMrpDemandSupplyTable().getValueStr(rowIndex, "sTranType");
            } else if (columnName.equals("tranId")) {
                return  getMrpDemandSupplyTable().getValueStr(rowIndex, "tranType");
            }
        }
        return super.getFooterLookupType(tableName, rowIndex, columnName);
    }

    @Override
    public boolean beforeFooterAddRow(String tableName, int rowIndex) {
        // Result and supply tables are filled only by loads and drill-downs, so the user cannot
        // add rows to them.
        if (isIn(tableName, new String[]{"prqmrpdemandresult", "prqmrpdemandsupply", "mrpshortageqty"})) {
            return false;
        }
        return super.beforeFooterAddRow(tableName, rowIndex);
    }

    @Override
    public boolean footerCellVisible(String tableName, String columnName) {
        if (tableName.equals("prqmrpdemandresult") &&  columnName.equals("prId")) {
        }
        return super.footerCellVisible(tableName, columnName);
    }

    /**
     * Flags a dDate that is missing or before today with the colour from "orderDateColor". For
     * example "#ffcc00" gives "background-color:#ffcc00;font-size: 1rem;". Other cells get no
     * extra style.
     */
    public String getFooterCellStyle(String tableName, int rowIndex, String columnName) {
        if ( tableName.equals("prqmrpdemandresult") && columnName.equals("dDate") ) {
            Date dDate = (Date)getMrpDemandResultTable().getValue(rowIndex, "dDate");
            if ( dDate == null || dDate.before(DateLib.getCurDate()) ) {
                return "background-color:" + ConvertLib.toString(getVariable("orderDateColor")) + ";font-size: 1rem;";
            }
        }
        return "";
    }


    @Override
    public boolean beforeFooterDelete(String tableName, int rowIndex) {
        // Rows of generated tables cannot be deleted from the footer.
        if (isIn(tableName, new String[]{"prqmrpdemandresult", "prqmrpdemandsupply", "mrpshortageqty", "prqmrpgenpr"})) {
            return false;
        }
        return super.beforeFooterDelete(tableName, rowIndex);
    }

    @Override
    public void afterFooterAction(TableAction action) {
        super.afterFooterAction(action);
        EditTable table = action.getEditTable();
        TableAction.ActionType actionType =  action.getActionType();
        if ( table != null && actionType.equals(TableAction.ActionType.selectAllChange) && table.getTableName().equals("prqmrpproresult") ) {
            SqlTable bomTable = (SqlTable) getVariable("mrpBomResultTable");
            if ( bomTable != null ) {
                boolean select = ConvertLib.toBoolean(action.getRequestMap().get("selectAllChange"));
                for( int rec = 1; rec <= bomTable.size(); rec++ ) {
                    if ( !select || bomTable.getBoolean(rec, "curEff") ) {
                        bomTable.setValue(rec, "selected", select);
                    }
                }
                MacWebUtil.reloadEditTable("mrpBomResultTable");
            }
        }
    }

    /**
     * Default settings for a fresh screen or a newly chosen entity. Replacing the product filter
     * also sets "reloadPro", so the next load rebuilds the product list.
     */
    private void resetVarlist() {
        setVariable("mrpId", 0L);
        setVariable("mrpDesc", "");
        setVariable("allocationPriority", "ETD");
        setVariable("orderPolicy", "demand");
        setVariable("etdAsAt", DateLib.getMaxDate());
        setVariable("etaAsAt", DateLib.getMaxDate());
        setVariable("shortageOnly", false);
        setVariable("includeNonApv", true);
        setVariable("includeAvail", false);
        setVariable("orderDateColor","");
        setVariable("enableVirDept", VirDeptUtil.enableVirDept(getBeId()));
        setVariable("enableMrp", MacUtil.getFlag("ce01_mrp"));
        FilterGroupDto dto = new FilterGroupDto(FilterGroupDto.FilterMode.and);
        setProFilterData(dto);
    }

    /**
     * Does nothing when the result table component is not in the view.
     */
    private void prepareAvailTypeField() {
        UIComponent component = WebUtil.findComponent("mrpDemandResultTable");
        if (component != null) {
            EditTable eTable = (EditTable) component;
            prepareAvailTypeField(eTable);
        }
    }

    /**
     * Columns added for the previous entity are first hidden by marking them as system columns,
     * then the list is rebuilt from the current entity's configuration. Duplicate ids are added
     * once, existing columns are shown again, and new ones are created only when the avail type
     * has a code in the cache.
     */
    private void prepareAvailTypeField(EditTable eTable) {
        for ( long availId : availList ) {
            String fieldName = "availType_" + availId;
            Option column = eTable.getColumn(fieldName);
            if (column != null) {
                column.addAttribute("sysColumn", true);
            }
        }
        availList.clear();
        SqlTable confTable = TradeUtil.getAvailTypeConfTable(beId);
        if (confTable != null && confTable.size() > 0) {
            for (int index : confTable) {
                long availId = confTable.getLong(index, "availTypeId");
                if (availList.contains(availId)) {
                    continue;
                }
                availList.add(availId);
                String availCode = "";
                String fieldName = "availType_" + availId;
                // The avail-type cache is scanned row by row to find the code for the id. If no
                // code is found, no column is shown, but the data field below is still added.
                SqlTable cacheAvailType = (SqlTable) CawCache.getObject("erp_availType", 0L);
                for (int rec = 1; rec <= cacheAvailType.size(); rec++) {
                    if (availId == cacheAvailType.getLong(rec, "id")) {
                        availCode = cacheAvailType.getString(rec, "code");
                        break;
                    }
                }
                if (!StringLib.isEmpty(availCode)) {
                    Option column = eTable.getColumn(fieldName);
                    if (column == null) {
                        column = new Option("tableColumn");
                        column.setCacheMode(true);
                        column.addAttribute("columnName", fieldName);
                        column.addAttribute("label", "ce01_trdg.availType_" + availCode);
                        column.addAttribute("pattern", "n_number15_8");
                        column.addAttribute("edittype", "cawNum");
                        column.addAttribute("editable", "false");
                        column.addAttribute("Decimal", TradeUtil.getQtyDecimal(Long.valueOf(getBeId())));
                        eTable.addOption(column);
                    } else {
                        column.addAttribute("sysColumn", false);
                    }
                }
                // The data field is added whether or not a column exists, so avail filling has
                // somewhere to write.
                mrpDemandResultTable.addField(new SqlTableField(fieldName, Double.class));
            }
        }
    }

    /**
     * Adds the avail columns, then one read-only numeric column and one data field per non-expired
     * quantity type, named "qtyType_<id>" and labelled from that type's code.
     */
    private void prepareAvailQtyField() {
        UIComponent component = WebUtil.findComponent("mrpDemandResultTable");
        if (component != null) {
            EditTable eTable = (EditTable) component;
            prepareAvailTypeField(eTable);
            SqlTable cacheQtyType = (SqlTable) CawCache.getObject("erp_qtyType", 0L);
            for (int rec = 1; rec <= cacheQtyType.size(); rec++) {
                if (!cacheQtyType.getBoolean(rec, "expired")) {
                    String fieldName = "qtyType_" + cacheQtyType.getLong(rec, "id");
                    Option column = new Option("tableColumn");
                    column.setCacheMode(true);
                    column.addAttribute("columnName", fieldName);
                    column.addAttribute("label", "ce01_trdg.qtyType_" + cacheQtyType.getString(rec, "code"));
                    column.addAttribute("pattern", "n_number15_8");
                    column.addAttribute("edittype", "cawNum");
                    column.addAttribute("editable", "false");
                    column.addAttribute("Decimal", TradeUtil.getQtyDecimal(Long.valueOf(getBeId())));
                    eTable.addOption(column);
                    mrpDemandResultTable.addField(new SqlTableField(fieldName, Double.class));
                }
            }
        }
    }

    /**
     * The entity comes from the user's default, a "beId" request parameter overrides it, and a
     * value not in the selectable list falls back to the list's first entry. Default 5, request 9
     * and list {3,5} give 3. With an empty list the value is kept unchecked.
     */
    private void prepareBeList() {
        ArrayList<BtnSelectOption> beList = MacBeanUtil.createBeSelectList();
        setVariable("beList", beList);
        this.beId = getDefBeId();
        if (FacesUtil.getRequestParamMap().get("beId") != null) {
            beId = ConvertLib.toLong(FacesUtil.getRequestParamMap().get("beId"));
        }
        if (beList != null && beList.size() > 0) {
            boolean match = false;
            for (BtnSelectOption comb : beList) {
                if (ConvertLib.toLong(comb.getValue()) == beId) {
                    match = true;
                    break;
                }
            }
            if (!match) {
                beId = ConvertLib.toLong(beList.get(0).getValue());
            }
        }
        this.setBeId(beId);
        if (controller instanceof FrameController) {
            ((FrameController) controller).setBeId(beId);
        }
    }

    public void setMrpEntity(SqlEntity entity) {
        this.mrpEntity = entity;
    }

    public SqlEntity getMRPEntity() {
        return mrpEntity;
    }

    public void loadMRPSetting(long mrpId) {
        // Loads a saved setting and refreshes the related UI sections.
        loadMRPSetting(mrpId, true);
    }

    /**
     * Applies a saved prqMrp setting. Nothing changes when the entity cannot be read. Header flags
     * become view variables, every rule table model is cleared, and the saved child rows are
     * appended; descriptions, the shortage table and the derived variables are rebuilt after the
     * rows are in place.
     */
    public void loadMRPSetting(long mrpId, boolean updateUI) {
        SqlEntity entity = MacBeanUtil.readModuleEntity("prqMrp", mrpId);
        if (entity != null) {
            setMrpEntity(entity);
            setVariable("mrpId", mrpId);
            MacBeanUtil.setLookupShow(false, "prqMrp", entity.getMainData(), 1);
            setVariable("mrpDesc", MacBeanUtil.getI18nValueStr(entity.getMainTableName(), entity.getMainData(), 1, "desc"));
            setVariable("allocationPriority", entity.getMainData().getValueStr(1, "allocationPriority"));
            setVariable("fillAvail", entity.getMainData().getBoolean(1, "fillAvail"));
            setVariable("considerSlevel", entity.getMainData().getBoolean(1, "considerSlevel"));
            setVariable("considerReorder", entity.getMainData().getBoolean(1, "considerReorder"));
            setVariable("etdAsAt", (Date)entity.getMainData().getValue(1, "etdAsAt"));
            setVariable("etaAsAt", (Date)entity.getMainData().getValue(1, "etaAsAt"));
            setVariable("orderDateColor", entity.getMainData().getValueStr(1, "orderDateColor"));
            setVariable("includeNonApv", entity.getMainData().getBoolean(1, "nonApproved"));
            setVariable("shortageOnly", entity.getMainData().getBoolean(1, "shortageOnly"));
            // setProFilterData marks "reloadPro", and the next line clears it again, because the
            // product table is reloaded right here for the "prq" type.
            setProFilterData(MacJSONUtil.jsonToObject(entity.getMainData().getValueStr(1, "proFilter"), FilterGroupDto.class));
            setVariable("reloadPro", false);
            getTableModel("mrpprotable").clear();
            getTableModel("prqmrpdemandqty").clear();
            getTableModel("prqmrpdemandqty").setAppendData(true);
            getTableModel("prqmrpsupplyqty").clear();
            getTableModel("prqmrpsupplyqty").setAppendData(true);
            getTableModel("prqmrppriority").clear();
            getTableModel("prqmrppriority").setAppendData(true);
            getTableModel("prqmrpdemandetdadj").clear();
            getTableModel("prqmrpdemandetdadj").setAppendData(true);
            getTableModel("prqmrpdemandqtyadj").clear();
            getTableModel("prqmrpdemandqtyadj").setAppendData(true);
            getTableModel("prqmrptranfilter").clear();
            getTableModel("prqmrptranfilter").setAppendData(true);
            if (ConvertLib.toString(getVariable("mrpType")).equals("prq")) {
                PrqBeanUtil.loadProTableData(this);
            }
            PrqBeanUtil.appendTableData(getMrpDemandQtyTable(), entity.getData("prqmrpdemandqty"));
            PrqBeanUtil.appendTableData(getMrpSupplyQtyTable(), entity.getData("prqmrpsupplyqty"));
            PrqBeanUtil.appendTableData(getMrpPriorityTable(), entity.getData("prqmrppriority"));
            PrqBeanUtil.appendTableData(getMrpDemandETDAdjTable(), entity.getData("prqmrpdemandetdadj"));
            PrqBeanUtil.appendTableData(getMrpDemandQtyAdjTable(), entity.getData("prqmrpdemandqtyadj"));
            PrqBeanUtil.appendTableData(getMrpTranFilterTable(), entity.getData("prqmrptranfilter"));
            PrqBeanUtil.updateEditBtn(this);
            PrqBeanUtil.appendAjdDesc(this);
            PrqBeanUtil.appendQtyDesc(this, getBeId());
            PrqBeanUtil.appendShortageTable(this);
            PrqBeanUtil.resetMrpVar(this);
            if (updateUI) {
                WebUtil.update("step2","step3","mrpDesc");
            }
        }
    }

    private void resetBeVar() {
        // Published so the view can format quantities with the entity's decimals.
        setVariable("qtyDecimal", getQtyDecimal());
    }
    
    private int getQtyDecimal() {
        // Quantity decimals configured for the "prqPr" module of the current entity. Used for
        // rounding in the save and for the export number format.
        return TradeUtil.getQtyDecimal(Long.valueOf(this.beId), "prqPr");
    }

    public void resetTempResultTable() {
        // Only drops the reference. Rows still hidden are lost unless restoreTempResultTable ran
        // first.
        this.mrpDemandTempTable = null;
    }

    /**
     * Only acts when shortageOnly is on. Rows are scanned from the last to the first so deleting
     * one does not shift rows still to be visited: with rows 2 and 3 at zero, row 3 is moved
     * first, then row 2. Only a demand of exactly 0 is hidden.
     */
    public void appendTempResultTable() {
        if (ConvertLib.toBoolean(getVariable("shortageOnly"))) {
            this.mrpDemandTempTable = getMrpDemandResultTable().genEmptyTable();
            for (int rec = getMrpDemandResultTable().size(); rec > 0; rec--) {
                double demandQty = getMrpDemandResultTable().getDouble(rec, "demandQty");
                if (demandQty == 0) {
                    SqlTableLib.copyRow(rec, getMrpDemandResultTable(), mrpDemandTempTable);
                    getMrpDemandResultTable().deleteRow(rec);
                }
            }
        }
    }

    public void restoreTempResultTable() {
        // Hidden rows are appended at the end, so after a restore they follow the other rows
        // instead of their old positions.
        if (this.mrpDemandTempTable != null && this.mrpDemandTempTable.size() > 0) {
            SqlTableLib.append(getMrpDemandResultTable(), this.mrpDemandTempTable);
            resetTempResultTable();
        }
    }

    /**
     * Returns the selected flag of the first product result row for the BOM row's product. It is
     * false when either table is missing, the index is past the BOM table, or no product matches.
     */
    public boolean checkProStatus(int bomIndex) {
        boolean status = false;
        SqlTable bomTable = (SqlTable) getVariable("mrpBomResultTable");
        SqlTable proTable = (SqlTable) getVariable("mrpProResultTable");
        if (bomTable != null && proTable != null && bomTable.size() >= bomIndex) {
            long proId = bomTable.getLong(bomIndex, "proId");
            for (int rec = 1; rec <= proTable.size(); rec++) {
                if (proId == proTable.getLong(rec, "proId")) {
                    status = proTable.getBoolean(rec, "selected");
                    break;
                }
            }
        }
        return status;
    }

    @Override
    public long getBeId() {
        return beId;
    }

    public void setBeId(long beId) {
        this.beId = beId;
        setVariable("beId", beId);
        resetBeVar();
    }

    @Override
    public FilterGroupDto getProFilterData() {
        return proFilterData;
    }

    public void setProFilterData(FilterGroupDto proFilterData) {
        // Marks the product list for reload on the next load, because the filter that built it has
        // changed.
        this.proFilterData = proFilterData;
        setVariable("reloadPro", true);
    }

    @Override
    public SqlTable getMrpProTable() {
        return mrpProTable;
    }

    public void setMrpProTable(SqlTable mrpProTable) {
        this.mrpProTable = mrpProTable;
    }

    @Override
    public SqlTable getMrpDemandQtyTable() {
        return mrpDemandQtyTable;
    }

    public void setMrpDemandQtyTable(SqlTable mrpDemandQtyTable) {
        this.mrpDemandQtyTable = mrpDemandQtyTable;
    }

    @Override
    public SqlTable getTempDemandQtyTable() {
        return tempDemandQtyTable;
    }

    @Override
    public SqlTable getMrpSupplyQtyTable() {
        return mrpSupplyQtyTable;
    }

    public void setMrpSupplyQtyTable(SqlTable mrpSupplyQtyTable) {
        this.mrpSupplyQtyTable = mrpSupplyQtyTable;
    }

    @Override
    public SqlTable getMrpShortageQtyTable() {
        return mrpShortageQtyTable;
    }

    public void setMrpShortageQtyTable(SqlTable mrpShortageQtyTable) {
        this.mrpShortageQtyTable = mrpShortageQtyTable;
    }

    @Override
    public SqlTable getMrpDemandSourceTable() {
        return mrpDemandSourceTable;
    }

    public void setMrpDemandSourceTable(SqlTable mrpDemandSourceTable) {
        this.mrpDemandSourceTable = mrpDemandSourceTable;
    }

    @Override
    public SqlTable getMrpSupplySourceTable() {
        return mrpSupplySourceTable;
    }

    public void setMrpSupplySourceTable(SqlTable mrpSupplySourceTable) {
        this.mrpSupplySourceTable = mrpSupplySourceTable;
    }

    @Override
    public SqlTable getMrpPriorityTable() {
        return mrpPriorityTable;
    }

    public void setMrpPriorityTable(SqlTable mrpPriorityTable) {
        this.mrpPriorityTable = mrpPriorityTable;
    }

    @Override
    public SqlTable getMrpDemandETDAdjTable() {
        return mrpDemandETDAdjTable;
    }

    public void setMrpDemandETDAdjTable(SqlTable mrpDemandETDAdjTable) {
        this.mrpDemandETDAdjTable = mrpDemandETDAdjTable;
    }

    @Override
    public SqlTable getMrpDemandQtyAdjTable() {
        return mrpDemandQtyAdjTable;
    }

    public void setMrpDemandQtyAdjTable(SqlTable mrpDemandQtyAdjTable) {
        this.mrpDemandQtyAdjTable = mrpDemandQtyAdjTable;
    }

    /**
     * Null or empty when no rows are hidden by shortageOnly.
     */
    public SqlTable getMrpDemandTempTable() {
        return mrpDemandTempTable;
    }

    public SqlTable getMrpDemandResultTable() {
        return mrpDemandResultTable;
    }

    public void setMrpDemandResultTable(SqlTable mrpDemandResultTable) {
        this.mrpDemandResultTable = mrpDemandResultTable;
    }

    public SqlTable getMrpDemandSupplyTable() {
        return mrpDemandSupplyTable;
    }

    public void setMrpDemandSupplyTable(SqlTable mrpDemandSupplyTable) {
        this.mrpDemandSupplyTable = mrpDemandSupplyTable;
    }

    @Override
    public SqlTable getMrpTranFilterTable() {
        return mrpTranFilterTable;
    }

    public void setMrpTranFilterTable(SqlTable mrpTranFilterTable) {
        this.mrpTranFilterTable = mrpTranFilterTable;
    }

    @Override
    public FilterGroupDto getMrpDemandFilterData() {
        return mrpDemandFilterData;
    }

    @Override
    public void setMrpDemandFilterData(FilterGroupDto mrpDemandFilterData) {
        this.mrpDemandFilterData = mrpDemandFilterData;
    }

    public FilterFieldData getMrpDemandFilterFields() {
        return mrpDemandFilterFields;
    }

    @Override
    public void setMrpDemandFilterFields(FilterFieldData mrpDemandFilterFields) {
        this.mrpDemandFilterFields = mrpDemandFilterFields;
    }

    @Override
    public FilterGroupDto getMrpSupplyFilterData() {
        return mrpSupplyFilterData;
    }

    @Override
    public void setMrpSupplyFilterData(FilterGroupDto mrpSupplyFilterData) {
        this.mrpSupplyFilterData = mrpSupplyFilterData;
    }

    public FilterFieldData getMrpSupplyFilterFields() {
        return mrpSupplyFilterFields;
    }

    @Override
    public void setMrpSupplyFilterFields(FilterFieldData mrpSupplyFilterFields) {
        this.mrpSupplyFilterFields = mrpSupplyFilterFields;
    }

    @Override
    public FilterGroupDto getMrpPriorityFilterData() {
        return mrpPriorityFilterData;
    }

    @Override
    public void setMrpPriorityFilterData(FilterGroupDto mrpPriorityFilterData) {
        this.mrpPriorityFilterData = mrpPriorityFilterData;
    }

    public FilterFieldData getMrpPriorityFilterFields() {
        return mrpPriorityFilterFields;
    }

    @Override
    public void setMrpPriorityFilterFields(FilterFieldData mrpPriorityFilterFields) {
        this.mrpPriorityFilterFields = mrpPriorityFilterFields;
    }

    @Override
    public FilterGroupDto getMrpETDAdjFilterData() {
        return mrpETDAdjFilterData;
    }

    @Override
    public void setMrpETDAdjFilterData(FilterGroupDto mrpETDAdjFilterData) {
        this.mrpETDAdjFilterData = mrpETDAdjFilterData;
    }

    public FilterFieldData getMrpETDAdjFilterFields() {
        return mrpETDAdjFilterFields;
    }

    @Override
    public void setMrpETDAdjFilterFields(FilterFieldData mrpETDAdjFilterFields) {
        this.mrpETDAdjFilterFields = mrpETDAdjFilterFields;
    }

    @Override
    public FilterGroupDto getMrpQtyAdjFilterData() {
        return mrpQtyAdjFilterData;
    }

    @Override
    public void setMrpQtyAdjFilterData(FilterGroupDto mrpQtyAdjFilterData) {
        this.mrpQtyAdjFilterData = mrpQtyAdjFilterData;
    }

    public FilterFieldData getMrpQtyAdjFilterFields() {
        return mrpQtyAdjFilterFields;
    }

    @Override
    public void setMrpQtyAdjFilterFields(FilterFieldData mrpQtyAdjFilterFields) {
        this.mrpQtyAdjFilterFields = mrpQtyAdjFilterFields;
    }
    
    @Override
    public FilterGroupDto getMrpTranFilterData() {
        return mrpTranFilterData;
    }

    @Override
    public void setMrpTranFilterData(FilterGroupDto mrpTranFilterData) {
        this.mrpTranFilterData = mrpTranFilterData;
    }

    public FilterFieldData getMrpTranFilterFields() {
        return mrpTranFilterFields;
    }

    @Override
    public void setMrpTranFilterFields(FilterFieldData mrpTranFilterFields) {
        this.mrpTranFilterFields = mrpTranFilterFields;
    }

    public FilterFieldData getProFilterFields() {
        // Delegated on every call, so the field list is not cached in this bean.
        return PrqBeanUtil.getProFilterFields();
    }

    public List<MessComboOption> getModuleList() {
        return moduleList;
    }

    public List<MessComboOption> getAllModuleList() {
        return allModuleList;
    }

    public List<Long> getAvailList() {
        return availList;
    }

    public void setAvailList(List<Long> availList) {
        this.availList = availList;
    }

    public TreeComboData getTreeComboData() {
        // Built by PrqBeanUtil on every call from this bean's state.
        return PrqBeanUtil.getTreeComboData(this);
    }

    public boolean isTreeStatus() {
        return treeStatus;
    }

    public void setTreeStatus(boolean treeStatus) {
        this.treeStatus = treeStatus;
    }

    /**
     * Uses the menu's message key when the menu code resolves to a menu. Otherwise it falls back
     * to the "ce01_prq.prq" key.
     */
    public String getMenuTitle(){
        String menuTitle ="ce01_prq.prq";
        if (!StringLib.isEmpty(menuCode)) {
            MenuItemConfig menu = CawGlobal.getNavMenu(menuCode);
            if (menu != null) {
                menuTitle = menu.getMessCode();
            }
        }
        return menuTitle;
    }

    /**
     * Worker running the current load. Being transient, it is not kept when the view state is
     * serialized.
     */
    private transient Thread waitThread = null;

    /**
     * Written by the worker thread and read by the afterLoadDemand command. It is true only when
     * the load ran with a non-empty product table.
     */
    boolean runStatus = false;

    /**
     * Interrupts a previous load that is still running so two loads do not fill the result table
     * at once.
     */
    private void checkWaitAction() {
        if (waitThread != null && waitThread.isAlive()) {
            waitThread.interrupt();
        }
    }

    /**
     * Starts the load on a separate thread and returns at once with the long-request id. Results
     * are read from shared bean state when the client later sends afterLoadDemand.
     */
    private void loadDemand() {
        IMRPViewBeanHelper delegate = this;
        runStatus = false;
        // An empty product list forces a reload even when the user did not change the product
        // filter.
        if (PrqBeanUtil.reGenProTable(getMrpProTable()).size() == 0) {
            setVariable("reloadPro", true);
        }
        if (ConvertLib.toBoolean(getVariable("reloadPro"))) {
            this.getTableModel("mrpprotable").clear();
        }
        // The progress key is captured on the request thread and set again inside the worker, so
        // progress updates go to the key the client is watching.
        String mainProgressKey = ProgressUtil.getProgressKey();
        checkWaitAction();
        // The registered wait action's id is returned to the client as longReqKey and marked
        // finished by the worker.
        WaitAction waitAction = FacesUtil.getAssistant().registerWaitAction("loadBomDemandBtn");
        waitThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ProgressUtil.setProgressKey(mainProgressKey);
                try {
                    if (ConvertLib.toBoolean(getVariable("reloadPro"))) {
                        ProgressUtil.updateProcessStatus(10, CawGlobal.getMess("ce01_prq.loadMrpPro"));
                        PrqBeanUtil.loadProTableData(false, delegate);
                    }
                    // Set to true before the size check so only a product table that is still
                    // empty after loading reports failure.
                    runStatus = true;
                    if (getMrpProTable().size() == 0) {
                        runStatus = false;
                    } else {
                        // The request is assembled from the current view variables and rule
                        // tables. It is kept as "searchDto" for the save after a successful load.
                        PrqDto dto = new PrqDto();
                        dto.setEtdAsAt((Date) getVariable("etdAsAt"));
                        dto.setEtaAsAt((Date) getVariable("etaAsAt"));
                        dto.setIncludeNonApv(ConvertLib.toBoolean(getVariable("includeNonApv")));
                        dto.setConsiderReorder(ConvertLib.toBoolean(getVariable("considerReorder")));
                        dto.setConsiderSlevel(ConvertLib.toBoolean(getVariable("considerSlevel")));
                        dto.setFillAvail(ConvertLib.toBoolean(getVariable("fillAvail")));
                        dto.setAllocationPriority(ConvertLib.toString(getVariable("allocationPriority")));
                        dto.setOrderPolicy(ConvertLib.toString(getVariable("orderPolicy")));
                        dto.setProTable(PrqBeanUtil.reGenProTable(getMrpProTable()));
                        dto.setDemandTable(getMrpDemandQtyTable());
                        dto.setSupplyTable(getMrpSupplyQtyTable());
                        dto.setPriorityTable(PrqBeanUtil.preparePriorityTable(getMrpPriorityTable()));
                        dto.setEtdAdjTable(getMrpDemandETDAdjTable());
                        dto.setQtyAdjTable(getMrpDemandQtyAdjTable());
                        dto.setTranFilterMap(PrqBeanUtil.getTranFilterMap(getBeId(),getMrpTranFilterTable()));
                        // The EJB call is reported as a wrapped step covering progress 15 to 80.
                        ProgressUtil.startWrappedProcess("loadMrp", CawGlobal.getMess("ce01_prq.loadMrp"), 15,  80);
                        List<SqlTable> results = MRPEJB.loadMrpPro(beId, dto);
                        ProgressUtil.endProcess();
                        
                        // Index 0 holds the demand rows and index 1 the supply table. The shortage
                        // filter and the optional avail fill are applied right after the demand
                        // rows are appended.
                        if (results != null && results.size() > 0) {
                            PrqBeanUtil.appendTableData(getMrpDemandResultTable(), results.get(0), true);
                            appendTempResultTable();
                            if (ConvertLib.toBoolean(getVariable("includeAvail"))) {
                                PrqBeanUtil.appendAvailTableData(getBeId(), getAvailList(), getMrpDemandResultTable(), delegate);
                            }
                            setVariable("supplyTable", results.get(1));
                            setVariable("searchDto", dto);
                        }
                    }
                } catch (ProcessInterruptException pe) {
                    CawLog.info(pe.getMessage());
                } finally {
                    // Marks the long request finished, so the client stops waiting even after an
                    // interruption or an error.
                    LongRequestLib.getCache(waitAction.getId()).setFinished(true);
                }
            }
        });
        // The callback parameter lets the client poll this long request until the worker marks it
        // finished.
        waitThread.start();
        FacesUtil.getAssistant().addCallbackParam("longReqKey", waitAction.getId());
    }
}
