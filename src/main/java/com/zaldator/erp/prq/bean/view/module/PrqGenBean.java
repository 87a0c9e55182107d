/*
 * Backs a batch-generation screen that turns requirement result lines into documents of several
 * target modules. Rows come from the "prqResultfooter" search and go into showTable, an editable
 * grid whose columns are built per target module from the cached gen settings and the data
 * dictionary. The user edits rows and fills per-module option panels (moduleList), and every
 * module's columns are recorded in fieldMap. On batchGen, the selected rows are grouped into one
 * record table per document and stored as a BatchGenStatus in the session, and a target frame
 * opens. activeFrame later writes the created document ids back onto the rows that produced them.
 */
package com.zaldator.erp.prq.bean.view.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.bean.view.DecorateVisitCallback;
import com.zaldator.bean.view.FrameController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlClassType;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.dto.FieldRight;
import com.zaldator.core.share.dto.FilterCriteriaDto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.dto.FrameRight;
import com.zaldator.core.share.dto.UserRightInfo;
import com.zaldator.core.share.dto.gencode.GenCodeSetting;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.UserLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.DatePattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.pattern.NumberPattern;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.Operators;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.IMacBeanHelper;
import com.zaldator.erp.core.bean.view.MacBeanDelegate;
import com.zaldator.erp.core.share.ErpXmlCache;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.meta.batchgen.BatchGenOptionField;
import com.zaldator.erp.core.share.meta.batchgen.BatchGenShowField;
import com.zaldator.erp.core.share.meta.batchgen.BatchGenStatus;
import com.zaldator.erp.core.share.meta.bsflow.BsFlow;
import com.zaldator.erp.core.share.util.BatchGenUtil;
import com.zaldator.erp.core.share.util.BsFlowCoreUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.erp.prq.bean.util.PrqBeanUtil;
import com.zaldator.erp.prq.bean.util.PrqQueryUtil;
import com.zaldator.erp.prq.bean.view.PrqGenDecorator;
import com.zaldator.erp.prq.share.entity.PrqGenModule;
import com.zaldator.erp.prq.share.entity.PrqGenModuleItem;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.interfaces.local.VenScoreLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.meta.venscore.ModuleScore;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.component.buttonselect.BtnSelectOption;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.config.Option;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.UpdateColumn;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.util.MessageUtil;
import com.zaldator.web.util.ModuleUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * View scope keeps showTable, moduleList, fieldMap and setId alive across the screen's ajax
 * requests, so every handler below works on the same in-memory rows until the view is left.
 */
@ManagedBean(name = "prqGen")
@ViewScoped
public class PrqGenBean extends ViewBean implements IMacBeanHelper {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the saved generation setting record this screen is working with. It is set by the save
     * dialog's callback and by loading a "prqGenSetting" dialog result, and it is sent back as
     * dialogModuleId on the next save.
     */
    private long setId;

    /**
     * Selected entity id. It scopes field rights, frame rights, domestic currency, default flow
     * types, vendor scoring and the search itself, so most lookups below change when it changes.
     */
    private long beId;
    /**
     * Raw menu code from the request. getMenuParam takes its last "_" segment, which filters the
     * target modules and adds search conditions.
     */
    private String menuCode = "";
    private List<BtnSelectOption> beList;
    private SqlTable showTable;
    private MacBeanDelegate beanDelegate;
    /**
     * One item per configured target module that passed the menu filter, in the order
     * resetModuleList met them. Client ids of the step 1 panels carry an index into this list,
     * which getCurModuleItem parses back.
     */
    private List<PrqGenModuleItem> moduleList;
    /**
     * Module name to the column names that module controls in showTable, filled by both
     * addTableColumn overloads. Its keys decide which modules separateRecored and
     * getRequiredFieldMap process, and its lists drive editability and document grouping.
     */
    private Map<String, List<String>> fieldMap;

    /**
     * Current search criteria for the source rows. refreshData turns them into query conditions,
     * and saveSetting serialises them into the setting's source JSON under the getStSearch key.
     */
    private FilterGroupDto filterData = new FilterGroupDto();
    private FilterFieldData filterFields = new FilterFieldData();

    /**
     * Column after which the next main-table dictionary column is placed. resetModuleList restarts
     * it at "tranDate", and addDitadictColumn advances it, so header columns line up in dictionary
     * order after the date.
     */
    String lastField = "";

    @PostConstruct
    public void init() {
        beList = MacBeanUtil.createBeSelectList();
        beId = MacBeanUtil.getDefBeId();
        boolean match = false;
        // Option values are compared as longs, so a default of 5 matches an option whose value is
        // the string "5".
        for (BtnSelectOption comb : beList) {
            if (ConvertLib.toLong(comb.getValue()) == beId) {
                match = true;
                break;
            }
        }
        // With no match and an empty list, beId keeps the stored default rather than becoming 0.
        if (!match) {
            if (beList != null && beList.size() > 0) {
                beId = ConvertLib.toLong(beList.get(0).getValue());
            }
        }
        setBeId(beId);

        // The grid needs its base columns before any filter or module column code touches
        // showTable.
        initShowTable();
        setFilterFields(PrqBeanUtil.getFilterFields(getStSearch()));

        Map<String, String> paramMap = FacesUtil.getRequestParamMap();
        if (paramMap != null && paramMap.containsKey("menuCode")) {
            menuCode = paramMap.get("menuCode");
        }
    }

    @Override
    protected void initialized() {
        super.initialized();
        // The delegate is created here rather than in init because it is built around this bean
        // after the base initialisation has run.
        beanDelegate = new MacBeanDelegate(this);
        beanDelegate.init();

        // A beId passed in the request wins over the one chosen in init.
        if (FacesUtil.getRequestParamMap().containsKey("beId")) {
            setBeId(ConvertLib.toLong(FacesUtil.getRequestParamMap().get("beId")));
        }

        // Defaults: load only rows with an outstanding quantity, and target purchase orders rather
        // than "prqPr". A loaded setting can overwrite both in dialogCallback.
        controller.setVariable("loadOSQty", true);
        controller.setVariable("defPr", false);
        controller.setVariable("enableVirDept", VirDeptUtil.enableVirDept(getBeId()));
        // Runs after beId is final because the option defaults (origin settings, flow types) and
        // the virtual department flag all depend on it.
        resetModuleList();
        if (controller instanceof FrameController) {
            ((FrameController) controller).setBeId(getBeId());
        }
        FacesUtil.getAssistant().addCallbackParam("beId",getBeId());

        // Opening from a specific record fills the filter with that record's code and loads its
        // lines without the user pressing refresh.
        if (FacesUtil.getRequestParamMap().containsKey("recordId")) {
            resetSearchFields(ConvertLib.toLong(FacesUtil.getRequestParamMap().get("recordId")));
            refreshData();
        }

    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        String id = component.getId();
        if (id.equals("beList")) {
            // An entity change resets the option defaults, redraws the form, stores the new
            // default entity, empties the edit table model and recomputes the virtual department
            // flag, since rows and defaults from the old entity no longer apply.
            if (controller instanceof FrameController) {
                ((FrameController) controller).setBeId(ConvertLib.toLong(vce.getNewValue()));
            }
            FacesUtil.getAssistant().addCallbackParam("beId",ConvertLib.toLong(vce.getNewValue()));
            defaultSettingFieldValue();
            WebUtil.update("@form", vce.getComponent());
            MacBeanUtil.setDefBeId(ConvertLib.toLong(vce.getNewValue()));
            EditTable eTable = (EditTable) WebUtil.findComponent("showTable");
            if (eTable != null) {
                eTable.getModel().clear();
                MacWebUtil.reloadEditTable("showTable");
            }
            controller.setVariable("enableVirDept", VirDeptUtil.enableVirDept(getBeId()));
        } else if (id.equals("showTable")) {
            EditTable eTable = (EditTable) vce.getComponent();
            String columnName = eTable.getCellColumnName();
            EditTableModel tableModel = eTable.getModel();
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
            // A row's target module changed. Its flow type is cleared and restored only if it
            // still fits. For example, with sourceType "A", new module "po" and flowTypeId 7, it
            // is kept when flow type 7's settings hold a route from "A" to "po", or when "A" is
            // the flow's skip module. Otherwise the entity's default flow type for the module is
            // used.
            if ("moduleName".equals(columnName)) {
                long flowTypeId = getShowTable().getLong(rowIndex, "flowTypeId");
                String moduleName = getShowTable().getValueStr(rowIndex, "moduleName");
                // Clearing first means every path that fails to confirm the old flow type ends at
                // the default assignment below.
                getShowTable().setValue(rowIndex, "flowTypeId", 0);

                BsFlow flow = BsFlowUtil.getBsFlow(moduleName);
                if (flowTypeId != 0L && flow != null) {
                    SqlTable bsFlowTable = BsFlowUtil.getBsFlowSetting(flowTypeId);
                    if (bsFlowTable != null && bsFlowTable.size() > 0) {
                        String sourceType = getShowTable().getValueStr(rowIndex, "sourceType");
                        boolean find = false;
                        if (!sourceType.equals(flow.getSkipModule())) {
                            for (int rec : bsFlowTable) {
                                if (bsFlowTable.getValueStr(rec, "srcModuleName").equals(sourceType) && bsFlowTable.getValueStr(rec, "tarModuleName").equals(moduleName)) {
                                    find = true;
                                    break;
                                }
                            }
                        } else {
                            find = true;
                        }
                        if (find) {
                            getShowTable().setValue(rowIndex, "flowTypeId", flowTypeId);
                        }
                    }
                }

                if (getShowTable().getLong(rowIndex, "flowTypeId") == 0L) {
                    getShowTable().setValue(rowIndex, "flowTypeId", TradeUtil.getDefFlowType(getBeId(), moduleName));
                }
            } else if ("curId".equals(columnName)) {
                long curId = ConvertLib.toLong(vce.getNewValue());
                String rateFieldName = "rate";
                if (curId != 0) {
                    assignRate(curId, rowIndex);
                } else {
                    getShowTable().setValue(rowIndex, rateFieldName, 0);
                }
            } else if (columnName.equals("staffId")) {
                SqlTable staffInfo = ErpQueryUtil.searchData("staffInfo", ConvertLib.toLong(vce.getNewValue()));
                if (staffInfo != null && staffInfo.size() > 0) {
                    String deptName = "staffInfo.dept.dept.";
                    getShowTable().setValue(rowIndex, "cnDeptId", staffInfo.getLong(1, deptName + "id"));
                }
            } else if (columnName.equals("cusId")) {
                long cusId = ConvertLib.toLong(vce.getNewValue());
                // assignCus and assignVen write both curId and rate, so they only run when the
                // grid has both columns.
                if (getShowTable().isFieldExist("curId") && getShowTable().isFieldExist("rate")) {
                    assignCus(cusId, rowIndex);
                }
            } else if (columnName.equals("venId")) {
                long venId = ConvertLib.toLong(vce.getNewValue());
                if (getShowTable().isFieldExist("curId") && getShowTable().isFieldExist("rate")) {
                    assignVen(venId, rowIndex);
                }
            }
        } else if (id.startsWith("lookupField")) {
            // step 1 option field changed
            if (ConvertLib.toLong(vce.getNewValue()) == 0L) {
                return;
            }

            String clientId = component.getClientId();
            // Module item and option field are both recovered by parsing the component's client
            // id, since the panels are rendered per item and per option list.
            PrqGenModuleItem item = getCurModuleItem(clientId);
            if (item != null) {
                BatchGenOptionField optionField = getCurOption(item, clientId, "lookupField");
                if (optionField != null) {
                    long curValue = ConvertLib.toLong(optionField.getFieldValue());
                    long cnDeptId = 0L;

                    // A staff option also drives the department option: it shows the staff's
                    // department in the "cnDept" lookup and sets every "cnDeptId" option of that
                    // item. When the staff is not found, the department option becomes 0.
                    if (optionField.getFieldName().equals("staffId")) {
                        SqlTable staffInfo = ErpQueryUtil.searchData("staffInfo", curValue);
                        if (staffInfo != null && staffInfo.size() > 0) {
                            String deptName = "staffInfo.dept.dept.";
                            MacBeanUtil.setLookupShow(false, "cnDept", staffInfo, 1, deptName);
                            cnDeptId = staffInfo.getLong(1, deptName + "id");
                        }

                        for (BatchGenOptionField field : item.getOptions()) {
                            if (field.getFieldName().equals("cnDeptId")) {
                                field.setFieldValue(cnDeptId);
                                WebUtil.update(new String[]{"step1ItemPanel"});
                            }
                        }
                    }

                    // A positive option value is pushed into the rows of that module that still
                    // lack it.
                    if (curValue > 0L) {
                        updateDefValue(item.getModuleName(), optionField.getFieldName(), curValue, cnDeptId);
                    }
                }
            }
        }
    }

    /**
     * Fills defaults into rows of one module without touching values the user already entered.
     * Only cells equal to 0 are written. Example: module "po", field "staffId", value 15: a "po"
     * row with staffId 0 gets 15, a "po" row with 9 keeps 9, and "prqPr" rows are skipped. The
     * grid reloads only when some cell changed.
     */
    public void updateDefValue(String moduleName, String fieldName, long curValue, long cnDeptId) {
        SqlTable showTable = getShowTable();
        boolean reload = false;
        for (int rec : showTable) {
            if (moduleName.equals(showTable.getValueStr(rec, "moduleName"))) {
                if (showTable.isFieldExist(fieldName) && showTable.getLong(rec, fieldName) == 0L) {
                    showTable.setValue(rec, fieldName, curValue);
                    reload = true;
                }
                if (showTable.isFieldExist("cnDeptId") && showTable.getLong(rec, "cnDeptId") == 0L) {
                    showTable.setValue(rec, "cnDeptId", cnDeptId);
                    reload = true;
                }
            }
        }
        if (reload) {
            MacWebUtil.reloadEditTable("showTable");
        }
    }

    /**
     * Sets the row's currency to the customer's account currency, read through a dotted path from
     * the first result row, and then its rate. Customer 0 or an unknown customer leaves curId and
     * rate unchanged.
     */
    public void assignCus(long cusId, int rowIndex) {
        if (cusId != 0L) {
            SqlTable cusInfo = ErpQueryUtil.searchData("salesCus", cusId);
            if (cusInfo != null && cusInfo.size() > 0) {
                long curId = cusInfo.getLong(1, "salesCus.id.cusacc.curId.cur.id");
                getShowTable().setValue(rowIndex, "curId", curId);
                assignRate(curId, rowIndex);
            }
        }
    }

    /**
     * Same as assignCus, using the vendor's account currency.
     */
    public void assignVen(long venId, int rowIndex) {
        if (venId != 0L) {
            SqlTable venInfo = ErpQueryUtil.searchData("salesVen", venId);
            if (venInfo != null && venInfo.size() > 0) {
                long curId = venInfo.getLong(1, "salesVen.id.venacc.curId.cur.id");
                getShowTable().setValue(rowIndex, "curId", curId);
                assignRate(curId, rowIndex);
            }
        }
    }

    /**
     * Rate to the entity's domestic currency at the row's tranDate. The domestic currency itself
     * gets 1. A foreign currency gets the "openRate" of the first rate row found, or 0 when no
     * rate exists for that date, which later shows as an empty field.
     */
    public void assignRate(long curId, int rowIndex) {
        if (curId == MacUtil.getDomCurId(getBeId())) {
            getShowTable().setValue(rowIndex, "rate", 1);
        } else {
            SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, MacUtil.getDomCurId(getBeId()), getShowTable().getValueStr(rowIndex, "tranDate"));
            if (rateInfo != null && rateInfo.size() > 0) {
                getShowTable().setValue(rowIndex, "rate", rateInfo.getValue(1, "openRate"));
            } else {
                getShowTable().setValue(rowIndex, "rate", 0);
            }
        }
    }

    // Runs the base action handling, then marks a refresh as finished
    public void afterActionPerformed(ViewActionEvent vae) {
        // The client polls "chkRefreshStatus" after a refresh. Setting "OK" here, once the base
        // handling for the refresh has run, is what the poll returns to signal that the grid can
        // be reloaded.
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        if (command.equals("refresh")) {
            controller.setVariable("refreshStatus", "OK");
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        String command = vae.getActionCommand();
        if (command.equals("frame.actived")) {
            // Fired when this frame becomes active again, for example after a target frame used
            // for generation.
            activeFrame();
        } else if (command.equals("refreshScore")) {
            // Vendor scoring rewrites venId, curId and rate on many rows, so the grid is reloaded
            // afterwards.
            refreshScore();
            MacWebUtil.reloadEditTable("showTable");
        } else if (command.equals("chkRefreshStatus")) {
            String chkLoadStatus = ConvertLib.toString(controller.getVariable("refreshStatus"));
            FacesUtil.getAssistant().addCallbackParam("chkStatus",chkLoadStatus);
        } else if (command.equals("chkStatusFinished")) {
            MacWebUtil.reloadEditTable("showTable");
        } else if (command.equals("refresh")) {
            // Marked RUNNING before loading so a poll made during the load does not report
            // completion.
            controller.setVariable("refreshStatus", "RUNNING");
            EditTable eTable = (EditTable) WebUtil.findComponent("showTable");
            if (eTable != null) {
                eTable.getModel().clear();
                MacWebUtil.reloadEditTable("showTable");
            }
            refreshData();
        } else if (MacUtil.isIn(command, new String[]{"batchGen", "batchGenAndSubmit"})) {
            batchGenData(vae);
        } else if (command.equals("splitBtn")) {
            // Splits one row into two. The dialog gets the row's quantity and returns the part to
            // move. For qty 10 and a split of 3, the row keeps 7 (rounded to the module's quantity
            // decimals) and a copy of the row gets 3. A zero split or a cancelled dialog changes
            // nothing, but the grid is still reloaded.
            EditTable eTable = (EditTable) vae.getComponent();
            EditTableModel tableModel = eTable.getModel();
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
            String moduleName = getShowTable().getValueStr(rowIndex, "moduleName");
            double qty = getShowTable().getDouble(rowIndex, "qty");

            CawDialog dialog = new CawDialog("/view/erp/prq/dialog/splitMrp.faces", "splitMrp");
            dialog.addParam("beId", getBeId());
            dialog.addParam("qty", qty);
            dialog.addParam("moduleName", moduleName);
            dialog.setCallback(new DialogCallback() {
                private static final long serialVersionUID = 1L;

                @Override
                public void processAction(CawDialog dialog) {
                    if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        double splitQty = ConvertLib.toDouble(dialog.getReturn().getResult());
                        if (splitQty != 0) {
                            // The copy is made from the same table into itself, and the returned
                            // value is used as the new row's index.
                            int i = SqlTableLib.copyRow(rowIndex, getShowTable(), getShowTable());
                            getShowTable().setValue(rowIndex, "qty", MathLib.round(qty - splitQty, TradeUtil.getQtyDecimal(getBeId(), moduleName)));
                            getShowTable().setValue(i, "qty", splitQty);
                        }
                    }
                    MacWebUtil.reloadEditTable("showTable");
                    MacWebUtil.resetEditTableBtnClass("showTable");
                }
            });
            WebUtil.showDialog(dialog);
        } else if (command.equals("saveSetting")) {
            // Saves the current choices as a named setting. The option JSON maps each module to
            // its option field values; the source JSON holds the serialised filter under the
            // search name plus the two load flags. dialogCallback reads back exactly this shape.
            JSONObject optionObj = new JSONObject();
            for (PrqGenModuleItem item : moduleList) {
                JSONObject moduleObj = new JSONObject();
                for (BatchGenOptionField optionField : item.getOptions()) {
                    moduleObj.put(optionField.getFieldName(), optionField.getFieldValue());
                }
                optionObj.put(item.getModuleName(), moduleObj);
            }

            JSONObject sourceObj = new JSONObject();
            sourceObj.put(getStSearch(), MacJSONUtil.objectToJson(getFilterData()));
            sourceObj.put("loadOSQty", ConvertLib.toBoolean(controller.getVariable("loadOSQty")));
            sourceObj.put("defPr", ConvertLib.toBoolean(controller.getVariable("defPr")));
            CawDialog dialog = new CawDialog("/view/erp/core/dialog/saveGenSetting.faces");
            dialog.addParam("dialogModule", "coreGenSetting");
            // Passing the current setId lets the dialog work on the setting already loaded; on OK,
            // setId takes the id the dialog returns.
            dialog.addParam("dialogModuleId", setId);
            dialog.addParam("beId", getBeId());
            dialog.addParam("sourceMenu", "prqGenSetting");
            dialog.addParam("sourceJSON", sourceObj.toJSONString());
            dialog.addParam("optionJSON", optionObj.toJSONString());
            dialog.setCallback(new DialogCallback() {
                private static final long serialVersionUID = 318984761600660737L;

                @Override
                public void processAction(CawDialog dialog) {
                    if (dialog.getCloseStatus().equals(DialogObject.DialogStatus.OK)) {
                        setId = ConvertLib.toLong(dialog.getReturn().getResult());
                    }
                }
            });
            WebUtil.showDialog(dialog);
        } else if (command.equals("viewSetting")) {
            MacWebUtil.browseData("coreGenSetting", false,"prqGenSetting");
        } else if (command.equals("langChanged")) {
            // Entity labels come from department descriptions, so the selector is rebuilt only
            // when those descriptions are translated.
            if (MessLib.isUseI18n("dept", "desc")) {
                beList = MacBeanUtil.createBeSelectList();
            }
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);

        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        if ("prqGenSetting".equals(dialogName) && dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
            JSONObject obj = (JSONObject) dialog.getReturn().getResult();
            if (obj != null && obj.containsKey("id")) {
                setId = ConvertLib.toLong(obj.get("id"));
                SqlEntity entity = MacBeanUtil.readModuleEntity("coreGenSetting", setId);
                if (entity != null) {
                    String optionStr = entity.getMainData().getValueStr(1, "optionJson");
                    if (!StringLib.isEmpty(optionStr)) {
                        JSONObject options = MacJSONUtil.jsonToObject(optionStr, JSONObject.class);
                        if (options != null) {
                            for (PrqGenModuleItem item : moduleList) {
                                if (options.containsKey(item.getModuleName())) {
                                    JSONObject moduleObj = options.getJSONObject(item.getModuleName());
                                    if (moduleObj != null) {
                                        for (BatchGenOptionField optionField : item.getOptions()) {
                                            if (moduleObj.containsKey(optionField.getFieldName())) {
                                                // Values are assigned as parsed from JSON, so a long
                                                // saved as a number comes back as whatever numeric
                                                // type the parser produced.
                                                optionField.setFieldValue(moduleObj.get(optionField.getFieldName()));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    String sourceStr = entity.getMainData().getValueStr(1, "sourceJson");
                    if (!StringLib.isEmpty(sourceStr)) {
                        JSONObject sources = MacJSONUtil.jsonToObject(sourceStr, JSONObject.class);
                        if (sources != null) {
                            if (sources.containsKey(getStSearch())) {
                                setFilterData(MacJSONUtil.jsonToObject(sources.getString(getStSearch()), FilterGroupDto.class));
                            }

                            if (sources.containsKey("loadOSQty")) {
                                controller.setVariable("loadOSQty", sources.getBooleanValue("loadOSQty"));
                            }
                            if (sources.containsKey("defPr")) {
                                controller.setVariable("defPr", sources.getBooleanValue("defPr"));
                            }
                        }
                    }
                    WebUtil.update(new String[]{"step1Panel", "step2Panel"});
                }
            }
        }
    }

    public void lookupParameter(LookupDecorateEvent event) {
        // Narrows lookups opened from this screen. Entity-bound lookups get beId. Option panel
        // flow-type lookups show only flow types with a route into the panel's module. Grid
        // lookups depend on the row. The setting lookup lists only this screen's saved settings
        // with access and expiry checks.
        StParameter param = (StParameter) event.getSource();
        String lookupType = event.getLookupAction().getLookupType();

        if (MacUtil.isStSerchCheckBE(event.getLookupAction().getLookupType())) {
            param.setBeId(getBeId());
        }

        String compId = ConvertLib.toString(event.getComponentId());
        if (compId.startsWith("lookupField")) {
            if (MacUtil.isIn(lookupType, new String[]{"approvedBsFLowType", "bsFLowType"})) {
                PrqGenModuleItem item = getCurModuleItem(event.getLookupAction().getSource());
                if (item != null) {
                    String moduleName = item.getModuleName();
                    // The module name is passed through escapeSqlText before being placed inside
                    // the quoted SQL literal.
                    String cond = " (exists (select 1 from bsflow where bsflow.hId = #bsFLowType#.id and bsflow.tarModuleName = '" + escapeSqlText(moduleName) + "'))";
                    param.getAppendConds().add(ErpQueryUtil.simpleCond(cond));
                } else {
                    // When the panel cannot be resolved to a module, "1 = 2" makes the lookup
                    // return nothing instead of every flow type.
                    param.getAppendConds().add(ErpQueryUtil.simpleCond("1 = 2"));
                }
            } else if ("approvedDoctype".equals(lookupType)) {
                PrqGenModuleItem item = getCurModuleItem(event.getLookupAction().getSource());
                if (item != null) {
                    param.setMenu(item.getModuleName());
                }
            }
        } else if (compId.equals("showTable")) {
            int rowIndex = event.getLookupAction().getRowIndex();
            if (event.getLookupAction().getLookupType().equals("bsFLowType") || event.getLookupAction().getLookupType().equals("approvedBsFLowType")) {
                param.getAppendConds().add(ErpQueryUtil.simpleCond(applyBsFlowCond(getShowTable(), rowIndex, getShowTable().getValueStr(rowIndex, "sourceType"), getShowTable().getValueStr(rowIndex, "moduleName"))));
            } else if (event.getLookupAction().getLookupType().equals("doctype") || event.getLookupAction().getLookupType().equals("approvedDoctype")) {
                param.setMenu(getShowTable().getValueStr(rowIndex, "moduleName"));
            } else if (event.getLookupAction().getLookupType().equals("proUnit")) {
                // Unit lookup lists only units of the row's product that are not expired and whose
                // effective range covers the row's tranDate.
                long proId = getShowTable().getLong(rowIndex, "proId");
                param.getAppendConds().add(ErpQueryUtil.simpleCond("proUnit.hId", "=", proId + ""));
                param.getAppendConds().add(ErpQueryUtil.simpleCond("proUnit.expired", "=", "0"));
                String tDate = getShowTable().getValueStr(rowIndex, "tranDate");
                param.getAppendConds().add(ErpQueryUtil.simpleCond("proUnit.effDate", "<=", tDate));
                param.getAppendConds().add(ErpQueryUtil.simpleCond("proUnit.endDate", ">=", tDate));
            }
        } else if (param.getStSearch().equals("coreGenSetting")) {
            param.setCheckAccess(true);
            param.setCheckExpired(true);
            param.getAppendConds().add(ErpQueryUtil.simpleCond("ce01Module", "=", "prqGenSetting"));
        }
    }

    public boolean validateValue(ValidateEvent ve) {

        if (ve.getComponent().getId().equals("showTable")) {
            EditTable eTable = (EditTable) ve.getComponent();
            String columnName = eTable.getCellColumnName();
            int rowIndex = eTable.getModel().getRowIndex(eTable.getCellRowid());
            if (columnName.equals("tranDate")) {
                Date newDate = (Date) ve.getNewValue();
                if (!DateLib.isEmptyDate(newDate) && getShowTable() != null) {
                    // Starting from the empty time means the date check is skipped when the grid
                    // has no sourceDate column.
                    Date sourceDate = DateLib.getEmptyTime();

                    if (getShowTable().isFieldExist("sourceDate")) {
                        sourceDate = (Date) getShowTable().getValue(rowIndex, "sourceDate");
                    }

                    if (!DateLib.isEmptyDate(sourceDate) && sourceDate.after(newDate)) {
                        MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.batchGenDateError"), false, true);
                        return false;
                    }
                }
            } else if (columnName.equals("moduleName")) {
                String tarModule = ConvertLib.toString(ve.getNewValue());
                if (!MacUtil.isIn(tarModule, new String[]{"po", "prqPr"})
                        && getShowTable().getValueStr(rowIndex, "ref_attrib").equals("pur")) {
                    return false;
                }
            }
        }
        return true;
    }

    public int getFooterNumberDecimal(String tableName, int rowIndex, String columnName) {
        // Quantity cells of this grid use the decimals of the row's target module; -1 asks the
        // table to use its own default.
        if (tableName.equals(getTableName()) && MacUtil.isIn(columnName, new String[]{"qty"})) {
            return TradeUtil.getQtyDecimal(getBeId(), getShowTable().getValueStr(rowIndex, "moduleName"));
        }
        return -1;
    }

    public void afterFooterDupCol(String tableName, int orgIndex, int tarIndex, String columnName) {
        // Duplicating a currency down the column also copies the rate, so the copied rows do not
        // keep a rate that belongs to their old currency.
        if (tableName.equals(getTableName())) {
            if (columnName.equals("curId")) {
                getShowTable().setValue(tarIndex, "rate", getShowTable().getValue(orgIndex, "rate"));
            }
        }
    }

    public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
        // tranId looks up documents of the row's target module and sourceId documents of its
        // source type, so one column serves rows of different modules.
        if (tableName.equals(getTableName())) {
            if (columnName.equals("tranId")) {
                return getShowTable().getValueStr(rowIndex, "moduleName");
            } else if (columnName.equals("sourceId")) {
                return getShowTable().getValueStr(rowIndex, "sourceType");
            }
        }
        return "";
    }

    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        // Editability per cell. Any nonzero field right level for the row's module locks the cell.
        // tranCode is locked when codes are system-assigned only. The select box needs an
        // ungenerated row, visit and save rights, and no generation in progress. Other columns
        // except moduleName and tranDate need the module to own them in fieldMap.
        if (tableName.equals(getTableName())) {
            String moduleName = getShowTable().getValueStr(rowIndex, "moduleName");
            if (checkFieldStatus(moduleName, columnName) != 0) {
                return false;
            }

            if (columnName.equals("tranCode")) {
                GenCodeSetting gcs = ModuleUtil.getGenCodeSetting(moduleName);
                if (gcs != null && gcs.isSysAssignOnly()) {
                    return false;
                }
                return true;
            } else if (columnName.equals("splitBtn")) {
                return true;
            } else if (columnName.equals("tableSelectAll")) {
                return getShowTable().getLong(rowIndex, "tranId") == 0L && withFrameRight(moduleName) && !getShowTable().getBoolean(rowIndex, "genData");
            } else if (!MacUtil.isIn(columnName, new String[]{"moduleName", "tranDate"})) {
                boolean editable = isModuleController(moduleName, columnName);
                if (editable) {
                    if (columnName.equals("rate")) {
                        // Rate is editable only for a foreign currency; the domestic one is fixed
                        // at 1 by assignRate.
                        return MacUtil.getDomCurId(getBeId()) != getShowTable().getLong(rowIndex, "curId");
                    } else if (columnName.equals("staffId")) {
                        return MacUtil.isEditStaff();
                    }
                }
                return editable;
            }
        }
        return true;
    }

    /** A column that the user's right hides in each module generated is not shown (masked in a module's rows that hide it alone). */
    public boolean footerCellVisible(String tableName, String columnName) {
        if (tableName.equals(getTableName()) && moduleList != null && !moduleList.isEmpty()) {
            for (PrqGenModuleItem item : moduleList) {
                // Example: with modules "po" and "prqPr", a column hidden for "po" but at level 0
                // for "prqPr" stays visible, and footerCellCensored masks it on the "po" rows.
                if (checkFieldStatus(item.getModuleName(), columnName) < FieldRight.hidden.getLevel()) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /** A cell whose field the user's right censors or hides in its row's module is masked. */
    public boolean footerCellCensored(String tableName, int rowIndex, String columnName) {
        return tableName.equals(getTableName())
                && checkFieldStatus(getShowTable().getValueStr(rowIndex, "moduleName"), columnName) >= FieldRight.censored.getLevel();
    }

    public boolean beforeFooterBatchUpdate(String tableName, int rowIndex, UpdateColumn col) {
        // A flow type pasted down the column is accepted per row only when it has a route from the
        // row's source module to its target module. A "pro" source accepts any flow type, 0 is
        // always accepted, and other columns are never blocked here.
        if ("flowTypeId".equals(col.getColName())) {
            long newFlowId = ConvertLib.toLong(col.getColValue());
            if (newFlowId != 0L) {
                String sourceType = getShowTable().getValueStr(rowIndex, "sourceType");
                String moduleName = getShowTable().getValueStr(rowIndex, "moduleName");
                String sourceModule = BsFlowCoreUtil.getBsFlowModule(moduleName, sourceType);
                if ("pro".equals(sourceModule)) {
                    return true;
                }

                SqlTable setting = BsFlowUtil.getBsFlowSetting(newFlowId);
                if (setting != null && setting.size() > 0) {
                    for (int rec : setting) {
                        if (setting.getValueStr(rec, "srcModuleName").equals(sourceModule)
                                && setting.getValueStr(rec, "tarModuleName").equals(moduleName)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        }

        return true;
    }

    public PrqGenModule getPrqGenModule(String moduleName) {
        // Gen settings per target module come from the XML cache; null means the module is not
        // configured for generation.
        return (PrqGenModule) ErpXmlCache.getInstance().getCacheObject("erp_prqGenSetting", moduleName);
    }

    public int checkFieldStatus(String moduleName, String columnName) {
        // Returns the user's field right level for a column of the module under the current
        // entity. It is 0 when the module name is empty, the module has no gen setting, or neither
        // table has a right entry for the column. Callers compare it with the FieldRight levels
        // for hidden and censored.
        int status = 0;

        if (!StringLib.isEmpty(moduleName)) {
            FrameRight rightInfo = WebUtil.getFrameRight(moduleName, beId);

            PrqGenModule genModule = getPrqGenModule(moduleName);
            if (genModule == null) {
                return status;
            }

            String footerName = genModule.getGenFooterName();
            String mainName = CawGlobal.getModule(moduleName).getMainTable();

            Map<String, FieldRight> frMap = null;

            DdTable md = CawGlobal.getDDTable(mainName);
            DdTable fd = CawGlobal.getDDTable(footerName);
            // the footer table's right where one is set on it there, else the main table's (a line's copy of a header
            // field, such as venId, takes the header's right)
            if (fd.getColumn().containsKey(columnName)
                    && rightInfo.getFieldRights().getOrDefault(footerName, Map.of()).containsKey(columnName)) {
                frMap = rightInfo.getFieldRights().get(footerName);
            } else if (md.getColumn().containsKey(columnName)) {
                frMap = rightInfo.getFieldRights().get(mainName);
            }
            if (frMap != null && frMap.containsKey(columnName)) {
                FieldRight fr = frMap.get(columnName);
                if (fr != null) {
                    status = fr.getLevel();
                }
            }
        }
        return status;
    }

    public void refreshScore() {
        // Reads the "venScore" option of the three modules that support vendor scoring and
        // rescores each one whose option is not empty. Modules without that option, or with it
        // blank, are left alone.
        String poScore = "";
        String prScore = "";
        String sjobScore = "";

        for (PrqGenModuleItem item : moduleList) {
            if (item.getModuleName().equals("po")) {
                for (BatchGenOptionField field : item.getOptions()) {
                    if (field.getFieldName().equals("venScore")) {
                        poScore = ConvertLib.toString(field.getFieldValue());
                        break;
                    }
                }
            } else if (item.getModuleName().equals("prqPr")) {
                for (BatchGenOptionField field : item.getOptions()) {
                    if (field.getFieldName().equals("venScore")) {
                        prScore = ConvertLib.toString(field.getFieldValue());
                        break;
                    }
                }
            } else if (item.getModuleName().equals("pdcoreSjob")) {
                for (BatchGenOptionField field : item.getOptions()) {
                    if (field.getFieldName().equals("venScore")) {
                        sjobScore = ConvertLib.toString(field.getFieldValue());
                        break;
                    }
                }
            }
        }

        if (!StringLib.isEmpty(poScore)) {
            refreshVenScore("po", poScore);
        }
        if (!StringLib.isEmpty(prScore)) {
            refreshVenScore("prqPr", prScore);
        }
        if (!StringLib.isEmpty(sjobScore)) {
            refreshVenScore("pdcoreSjob", sjobScore);
        }
    }

    public void refreshVenScore(String moduleName, String scoreName) {
        // Assigns vendors by score. Ungenerated rows of the module are copied out and reduced to
        // distinct product, unit, qty and tranDate keys. The scoring service is asked for a vendor
        // per key as of today, and every ungenerated row with the same module and key gets that
        // venId, its currency and rate, and its virtual department when enabled.
        SqlTable tempTable = getShowTable().genEmptyTable();
        //make data table
        ITableAppend supplyAppend = new TableAppendAuto(tempTable, getShowTable()) {

            @Override
            public boolean condition() {
                // incRow is the source row the appender is testing; rows with a document id are
                // excluded so generated rows keep their vendor.
                return getShowTable().getValue(incRow, "moduleName").equals(moduleName) && getShowTable().getLong(incRow, "tranId") == 0L;
            }
        };
        supplyAppend.action();

        if (tempTable.size() > 0) {
            ModuleScore moduleSetting = (ModuleScore) CawCache.getObject("trdg_venScore", moduleName);
            // Nothing happens when the module has no scoring setting or the chosen score is not
            // one of its keys.
            if (moduleSetting != null && moduleSetting.containsKey(scoreName)) {
                String keyFields[] = {"proId", "unitId", "qty", "tranDate"};
                SqlTable proTable = MacSqlTableLib.selectDistinctTable(tempTable, keyFields);
                VenScoreLocal venScoreEJB = TrdgEJBLib.getVenScoreEJB();
                if (venScoreEJB != null) {
                    SqlTable venScoreTable = venScoreEJB.getVenScore(moduleName, scoreName, getBeId(), DateLib.getCurDate(), proTable, "");
                    if (venScoreTable != null && venScoreTable.size() > 0) {
                        ITableStaticIndex disStaticIndex = new TableStaticIndexAdapter(getShowTable()) {

                            @Override
                            public String getIndexKey() {
                                // Index key: module name and each key field value, each followed
                                // by "^v^". For module "po", product 12, unit 3 and qty 5 it
                                // starts "po^v^12^v^3^v^5^v^". The lookup key below must be built
                                // in the same order or no row matches.
                                String indexKey = src.getValueStr(srcRow, "moduleName") + "^v^";
                                for (String fieldName : keyFields) {
                                    indexKey += src.getValueStr(srcRow, fieldName) + "^v^";
                                }
                                return indexKey;
                            }
                        };
                        disStaticIndex.action();

                        // Rows are rechecked for tranId because the index covers the whole grid,
                        // including generated rows of the same key.
                        for (int rec = 1; rec <= venScoreTable.size(); rec++) {
                            String indexKey = moduleName + "^v^";
                            for (String fieldName : keyFields) {
                                indexKey += venScoreTable.getValueStr(rec, fieldName) + "^v^";
                            }
                            Integer[] tempIndex = disStaticIndex.seekMultiple(indexKey);
                            if (tempIndex != null) {
                                for (Integer index : tempIndex) {
                                    if (getShowTable().getLong(index, "tranId") == 0L) {
                                        getShowTable().setValue(index, "venId", venScoreTable.getValue(rec, "venId"));
                                        assignVen(venScoreTable.getLong(rec, "venId"), index);
                                        if (VirDeptUtil.enableVirDept(getBeId())) {
                                            getShowTable().setValue(index, "virDeptId", venScoreTable.getValue(rec, "virDeptId"));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void activeFrame() {
        // Writes generation results back once the session's BatchGenStatus is completed or no
        // longer running. For each module, the i-th source record table belongs to the i-th
        // created id, and grid rows are matched to its lines by the module's key fields. The
        // status is then removed and every genData flag cleared, so rows without a document become
        // selectable again.
        Map<String, Object> sessionMap = FacesUtil.getSessionMap(FacesUtil.getContext());
        if (sessionMap.containsKey("BatchGenData")) {
            BatchGenStatus status = (BatchGenStatus) sessionMap.get("BatchGenData");
            if (status.isCompleted() || !status.isRunning()) {
                Map<String, List<Long>> idsMap = status.getIds();
                Map<String, List<SqlTable>> sourceMap = status.getSourceData();

                for (String moduleName : idsMap.keySet()) {
                    List<Long> ids = idsMap.get(moduleName);
                    List<SqlTable> recoreds = sourceMap.get(moduleName);
                    if (ids != null && recoreds != null) {
                        // The key fields are those separateRecored grouped by, so the keys built
                        // here and from the stored records line up.
                        List<String> keyFields = getKeyFieldList(moduleName);

                        TableStaticIndexAdapter disStaticIndex = new TableStaticIndexAdapter(getShowTable()) {

                            @Override
                            public String getIndexKey() {
                                String indexKey = "";
                                for (String fieldName : keyFields) {
                                    indexKey += src.getValueStr(srcRow, fieldName) + "^v^";
                                }
                                return indexKey;
                            }
                        };
                        disStaticIndex.action();

                        for (int i = 0; i < recoreds.size(); i++) {
                            SqlTable recored = recoreds.get(i);
                            // Records past the end of the id list have no document; their rows
                            // keep tranId 0.
                            if (ids.size() > i && recored != null) {
                                long tranId = ids.get(i);
                                for (int rec = 1; rec <= recored.size(); rec++) {
                                    String indexKey = "";
                                    for (String fieldName : keyFields) {
                                        indexKey += recored.getValueStr(rec, fieldName) + "^v^";
                                    }
                                    Integer[] tempIndex = disStaticIndex.seekMultiple(indexKey);
                                    if (tempIndex == null) {
                                        continue;
                                    }
                                    for (Integer index : tempIndex) {
                                        // Only rows still flagged as in-flight and selected take
                                        // the id, so a row deselected or regenerated meanwhile is
                                        // not stamped.
                                        if (getShowTable().getBoolean(index, "genData") && getShowTable().getBoolean(index, "tableSelectAll")) {
                                            getShowTable().setValue(index, "tranId", tranId);
                                            getShowTable().setValue(index, "genData", false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (status.isCompleted() || !status.isRunning()) {
                    sessionMap.remove("BatchGenData");
                    for (int rec = 1; rec <= getShowTable().size(); rec++) {
                        getShowTable().setValue(rec, "genData", false);
                    }
                }
                MacWebUtil.reloadEditTable("showTable");
            }
        }
    }

    public void refreshData() {
        // Loads source lines and appends one grid row per line. The query field list and
        // conditions can each be extended by PrqGenDecorator implementations. Each row gets its
        // target module from the flags and product attribute, source references, dates kept
        // consistent with the source, a vendor for bought or subcontracted items, option defaults
        // and a default flow type, and then decorators adjust it.
        List<String> fieldList = ListLib.newList();
        fieldList.add("tranType");
        fieldList.add("tranId");
        fieldList.add("pproId");
        fieldList.add("proId");
        fieldList.add("bDesc");
        fieldList.add("dDesc");
        fieldList.add("lot");
        fieldList.add("qty");
        fieldList.add("unitId");
        fieldList.add("dDate");
        fieldList.add("hId");
        fieldList.add("footerKey");
        fieldList.add("i18nField");
        fieldList.add("prqResultfooter.proId.pro.id.proco.attrib");
        fieldList.add("prqResultfooter.proId.pro.id.proco.venId");
        fieldList.add("prqResultfooter.proId.pro.id.proco.inventoryItem");

        // Decorator field lists are merged without duplicates, so two decorators asking for the
        // same field add it once.
        DecorateVisitCallback<PrqGenDecorator> fieldsCallBack = new DecorateVisitCallback<PrqGenDecorator>() {
            @Override
            public boolean visited(PrqGenDecorator decorator, Object returnObject) {
                if (returnObject != null) {
                    List<String> addFields = (List<String>) returnObject;
                    if (addFields != null) {
                        for (String field : addFields) {
                            if (!fieldList.contains(field)) {
                                fieldList.add(field);
                            }
                        }
                    }
                }
                return true;
            }
        };
        controller.visitDecorator(PrqGenDecorator.class, (decorator, params) -> {
            return decorator.getMoreFields();
        }, new Object[0], fieldsCallBack);

        List<FormatCond> conds = StLookupLib.filter2Cond(getFilterData());
        // Completed lines are never loaded.
        conds.add(ErpQueryUtil.simpleCond("completed", "=", "0"));
        if (ConvertLib.toBoolean(controller.getVariable("loadOSQty"))) {
            // With loadOSQty on, a database function over the line's entity, header, footer key,
            // type, id, parent product, product and lot must return more than zero for the line to
            // be loaded.
            conds.add(ErpQueryUtil.simpleCond("calc_prqkey_outstand(#" + getStSearch() + "#.beId,#" + getStSearch() + "#.hId"
                    + ", #" + getStSearch() + "#.footerKey, #" + getStSearch() + "#.tranType, #" + getStSearch() + "#.tranId"
                    + ",#" + getStSearch() + "#.pproId,#" + getStSearch() + "#.proId,#" + getStSearch() + "#.lot )>0"));
        }

        // The production menu excludes products whose attribute is "pur".
        if (getMenuParam().equals("prod")) {
            conds.add(ErpQueryUtil.simpleCond("prqResultfooter.proId.pro.id.proco.attrib", "<>", "pur"));
        }
        DecorateVisitCallback<PrqGenDecorator> condsCallBack = new DecorateVisitCallback<PrqGenDecorator>() {
            @Override
            public boolean visited(PrqGenDecorator decorator, Object returnObject) {
                if (returnObject != null) {
                    List<FormatCond> addConds = (List<FormatCond>) returnObject;
                    if (addConds != null) {
                        conds.addAll(addConds);
                    }
                }
                return true;
            }
        };
        controller.visitDecorator(PrqGenDecorator.class, (decorator, params) -> {
            return decorator.getMoreConds();
        }, new Object[0], condsCallBack);

        SqlTable myTable = ErpQueryUtil.searchWsData(getBeId(), getStSearch(), fieldList, conds);
        if (myTable != null && myTable.size() > 0) {
            // Quantities are corrected from the result data before decorators see the table.
            appendSourceTable(myTable);
            controller.notifyDecorator(PrqGenDecorator.class, (decorator, params) -> {
                decorator.beforeAssignedData((Long) params[0], (SqlTable) params[1]);
            }, new Object[]{getBeId(), myTable});

            Map<String, Object> settingFieldMap = getSettingFieldMap();

            for (int rec = 1; rec <= myTable.size(); rec++) {
                int i = getShowTable().addRow();

                // Date columns start at the empty time so no date cell is null before the copy
                // below.
                for (String fieldName : getShowTable().getFieldsName()) {
                    SqlClassType classType = getShowTable().getField(fieldName).getClassType();
                    if (classType.equals(SqlClassType.Date) || classType.equals(SqlClassType.DateTime)) {
                        getShowTable().setValue(i, fieldName, DateLib.getEmptyTime());
                    }
                }

                for (String fieldName : myTable.getFieldsName()) {
                    // The source tranId is not copied into tranId, which holds the generated
                    // document id; it goes to sourceId instead.
                    if (!fieldName.equals("tranId") && getShowTable().isFieldExist(fieldName)) {
                        getShowTable().setValue(i, fieldName, myTable.getValue(rec, fieldName));
                    }
                }

                String tranType = myTable.getValueStr(rec, "tranType");
                long tranId = myTable.getLong(rec, "tranId");

                // Target module choice: "prqPr" when defPr is on, else "po". Outside the purchase
                // menu and with the "ce01_pdcore" flag, a "subc" product goes to "pdcoreSjob" and
                // a "prod" product to "prodMjob" when "ce01_prod" is also set. Example: attribute
                // "subc" on the production menu gives "pdcoreSjob".
                if (ConvertLib.toBoolean(controller.getVariable("defPr"))) {
                    getShowTable().setValue(i, "moduleName", "prqPr");
                } else {
                    getShowTable().setValue(i, "moduleName", "po");
                }

                String attrib = myTable.getValueStr(rec, "prqResultfooter.proId.pro.id.proco.attrib");
                if (!getMenuParam().equals("pur") && MacUtil.getFlag("ce01_pdcore")) {
                    if (!attrib.equals("subc")) {
                        if (attrib.equals("prod") && MacUtil.getFlag("ce01_prod")) {
                            getShowTable().setValue(i, "moduleName", "prodMjob");
                        }
                    } else {
                        getShowTable().setValue(i, "moduleName", "pdcoreSjob");
                    }
                }
                getShowTable().setValue(i, "sourceType", tranType);
                getShowTable().setValue(i, "sourceId", tranId);
                getShowTable().setValue(i, "sourceLot", myTable.getValue(rec, "lot"));

                getShowTable().setValue(i, "prqResultId", myTable.getValue(rec, "hId"));
                getShowTable().setValue(i, "prqFooterKey", myTable.getValue(rec, "footerKey"));
                getShowTable().setValue(i, "i18nField", myTable.getValue(rec, "i18nField"));

                getShowTable().setValue(i, "ref_attrib", attrib);
                getShowTable().setValue(i, "ref_inventoryItem", myTable.getValue(rec, "prqResultfooter.proId.pro.id.proco.inventoryItem"));
                TradeUtil.setI18nDescription("", getShowTable(), i, myTable, rec);

                // Option defaults fill only empty staff, department, virtual department, flow type
                // and doctype cells, so values from the source query win.
                assignDefaultFields(getShowTable(), i, settingFieldMap);

                // tranDate starts at today and moves to the source date when the source is dated
                // later, so validateValue's rule holds from the start.
                Date tranDate = DateLib.getCurDate();
                getShowTable().setValue(i, "tranDate", tranDate);
                if (getShowTable().isFieldExist("sourceDate")) {
                    Date sourceDate = getSourceDate(tranType, tranId);

                    getShowTable().setValue(i, "sourceDate", sourceDate);

                    if (!DateLib.isEmptyDate(sourceDate) && tranDate.before(sourceDate)) {
                        getShowTable().setValue(i, "tranDate", sourceDate);
                        tranDate = sourceDate;
                    }
                }

                if (MacUtil.isIn(attrib, new String[]{"subc", "pur"})) {
                    getShowTable().setValue(i, "venId", myTable.getValue(rec, "prqResultfooter.proId.pro.id.proco.venId"));
                    assignVen(getShowTable().getLong(i, "venId"), i);
                }

                // A delivery date that is missing or before tranDate is raised to tranDate.
                Date dDate = (Date) getShowTable().getValue(i, "dDate");
                if (dDate == null || dDate.before(tranDate)) {
                    getShowTable().setValue(i, "dDate", tranDate);
                }

                String moduleName = getShowTable().getValueStr(i, "moduleName");
                // A positive default flow type replaces any flow type set from the options just
                // above.
                if (getShowTable().isFieldExist("flowTypeId") && TradeUtil.getDefFlowType(beId, moduleName) > 0L) {
                    getShowTable().setValue(i, "flowTypeId", TradeUtil.getDefFlowType(beId, moduleName));
                }

                controller.notifyDecorator(PrqGenDecorator.class, (decorator, params) -> {
                    decorator.assignedShowField((Long) params[0], (SqlTable) params[1], (Integer) params[2], (SqlTable) params[3], (Integer) params[4]);
                }, new Object[]{getBeId(), getShowTable(), i, myTable, rec});
            }
        }

    }

    public void batchGenData(ViewActionEvent vae) {
        // Starts generation. It refuses while another run is going. It then collects selected,
        // ungenerated rows not already in flight, flagging each genData as it is taken. Decorator
        // checks and the required-field check must pass. The rows are grouped into documents per
        // module, the status is stored in the session under "BatchGenData", and a target frame
        // opens with batchGenModule set.
        String command = vae.getActionCommand();
        Map<String, Object> sessionMap = FacesUtil.getSessionMap(FacesUtil.getContext());
        if (sessionMap.containsKey("BatchGenData")) {
            BatchGenStatus status = (BatchGenStatus) sessionMap.get("BatchGenData");
            if (status.isRunning()) {
                MessageUtil.postMessage(CawGlobal.getMess("ce01_core.batchGenisRunning"));
                return;
            }
        }

        String frameKey = ConvertLib.toString(FacesUtil.getRequestParamMap().get("curFrameKey"));
        SqlTable tempTable = getShowTable().genEmptyTable();
        //make data table
        ITableAppend supplyAppend = new TableAppendAuto(tempTable, getShowTable()) {

            @Override
            public boolean condition() {
                // Marking genData inside the condition flags exactly the rows copied out;
                // activeFrame later uses the flag to find them.
                boolean status = getShowTable().getBoolean(incRow, "tableSelectAll") && !getShowTable().getBoolean(incRow, "genData") && getShowTable().getLong(incRow, "tranId") == 0L;
                if (status) {
                    getShowTable().setValue(incRow, "genData", true);
                }
                return status;
            }
        };
        supplyAppend.action();

        if (tempTable.size() == 0) {
            MessageUtil.postMessage(CawGlobal.getMess("core.noSelectRecord"));
            return;
        }

        if (!validTableData(tempTable, vae.getComponent())) {
            // On a failed check every genData flag is cleared, which releases the rows just
            // flagged.
            for (int rec = 1; rec <= getShowTable().size(); rec++) {
                getShowTable().setValue(rec, "genData", false);
            }
            return;
        }

        Map<String, List<String>> reqFieldsMap = getRequiredFieldMap();
        if (!validRequired(reqFieldsMap, vae.getComponent())) {
            for (int rec = 1; rec <= getShowTable().size(); rec++) {
                getShowTable().setValue(rec, "genData", false);
            }
            return;
        }

        beforeSeparateRecored(tempTable);
        Map<String, List<SqlTable>> data = separateRecored(tempTable);
        afterSeparateRecored(data);

        //create session
        String moduleName = "";

        // Each generated module contributes the bean listener named in its gen setting.
        Map<String, String> listenerMap = new HashMap<>();
        for (String key : data.keySet()) {
            moduleName = key;
            PrqGenModule genModule = getPrqGenModule(moduleName);
            if (genModule != null) {
                listenerMap.put(key, genModule.getBeanListener());
            }
        }

        // moduleName here is the last key the loop above visited, which is also the frame opened
        // below.
        BatchGenStatus status = new BatchGenStatus(moduleName, listenerMap, data, frameKey, BatchGenUtil.maxRunCount, getOptionParam());
        // "batchGenAndSubmit" generates and submits; "batchGen" only generates.
        status.setSubmit("batchGenAndSubmit".equals(command));

        FacesUtil.getSessionMap(FacesUtil.getContext()).put("BatchGenData", status);

        //show frame
        Map<String, Object> params = new HashMap<>();
        params.put("beId", getBeId());
        params.put("batchGenModule", true);

        WebUtil.openFrame(moduleName, params);
        MacWebUtil.reloadEditTable("showTable");
    }

    public Map<String, List<SqlTable>> separateRecored(SqlTable tempTable) {
        // Groups the selected rows into documents. Per module in fieldMap, rows go into the same
        // record table when they share moduleName, tranCode, tranDate and the module's header
        // columns, meaning main-table columns not flagged as footer fields. For example, two "po"
        // rows with the same date and venId 5 form one document, and a third with venId 6 forms
        // another. Modules with no rows are left out of the map.
        Map<String, List<SqlTable>> recoredMap = new HashMap<>();

        for (String moduleName : fieldMap.keySet()) {
            PrqGenModule genModule = getPrqGenModule(moduleName);
            List<String> footerFields = new ArrayList<>();
            for (BatchGenShowField field : genModule.getFieldList()) {
                if (field.isFooterField()) {
                    footerFields.add(field.getFieldName());
                }
            }

            List<String> fieldList = new ArrayList<>();
            fieldList.add("moduleName");
            fieldList.add("tranCode");
            fieldList.add("tranDate");
            DdTable ddTable = CawGlobal.getDDTable(CawGlobal.getModule(moduleName).getMainTable());
            for (String fieldName : fieldMap.get(moduleName)) {
                String key = fieldName;
                // tranCode and tranDate are checked against the dictionary under the main table's
                // own names "code" and "tDate".
                if (fieldName.equals("tranCode")) {
                    key = "code";
                } else if (fieldName.equals("tranDate")) {
                    key = "tDate";
                }
                if (footerFields.contains(key)) {
                    continue;
                }
                if (!ddTable.getColumn().containsKey(key)) {
                    continue;
                }
                if (!fieldList.contains(fieldName)) {
                    fieldList.add(fieldName);
                }
            }

            TableStaticIndexAdapter disStaticIndex = new TableStaticIndexAdapter(tempTable) {

                @Override
                public String getIndexKey() {
                    String indexKey = "";
                    for (String fieldName : fieldList) {
                        indexKey += src.getValueStr(srcRow, fieldName) + "^v^";
                    }
                    return indexKey;
                }
            };
            disStaticIndex.action();

            SqlTable disTable = MacSqlTableLib.selectDistinctTable(tempTable, fieldList.toArray(new String[0]));
            List<SqlTable> recoreds = new ArrayList<>();
            for (int rec = 1; rec <= disTable.size(); rec++) {
                // The distinct table spans every module's rows, so only combinations of the
                // current module become records.
                if (disTable.getValueStr(rec, "moduleName").equals(moduleName)) {
                    SqlTable recored = tempTable.genEmptyTable();
                    String indexKey = "";
                    for (String fieldName : fieldList) {
                        indexKey += disTable.getValueStr(rec, fieldName) + "^v^";
                    }
                    Integer[] tempIndex = disStaticIndex.seekMultiple(indexKey);
                    for (Integer i : tempIndex) {
                        SqlTableLib.copyRow(i, tempTable, recored);
                    }
                    recoreds.add(recored);
                }
            }
            if (recoreds.size() > 0) {
                recoredMap.put(moduleName, recoreds);
            }
        }
        return recoredMap;
    }

    public void beforeSeparateRecored(SqlTable showTable) {
        controller.notifyDecorator(PrqGenDecorator.class, (decorator, params) -> {
            decorator.beforeSeparateRecored((SqlTable) params[0]);
        }, new Object[]{showTable});
    }

    public void afterSeparateRecored(Map<String, List<SqlTable>> data) {
        controller.notifyDecorator(PrqGenDecorator.class, (decorator, params) -> {
            decorator.afterSeparateRecored((Map<String, List<SqlTable>>) params[0]);
        }, new Object[]{data});
    }

    /**
     * Checks every selected ungenerated grid row against its module's required fields and reports
     * all gaps in one message that stays until closed. Each gap adds a locator and a JSON entry
     * with table, field, label and row; for example, a "po" row 3 without venId yields field
     * "venId" at row 3. tranCode is skipped for modules whose codes are generated automatically.
     */
    public boolean validRequired(Map<String, List<String>> reqFieldsMap, UIComponent component) {
        boolean valid = true;
        CheckMsg msg = CheckMsgLib.createMsg(CoreError.REQUIRED_FIELD, "module.required");
        JSONArray msgArray = new JSONArray();
        EditTable eTable = (EditTable) WebUtil.findComponent("showTable");

        for (int rec = 1; rec <= getShowTable().size(); rec++) {
            boolean status = getShowTable().getBoolean(rec, "tableSelectAll") && getShowTable().getLong(rec, "tranId") == 0L;
            if (status) {
                String moduleName = getShowTable().getValueStr(rec, "moduleName");
                boolean skipTranCode = false;
                GenCodeSetting gcs = ModuleUtil.getGenCodeSetting(moduleName);
                if (gcs != null && gcs.isUseAutoGen()) {
                    skipTranCode = true;
                }

                List<String> fieldList = reqFieldsMap.get(moduleName);
                // Selected rows need every required field of their module; tranCode is skipped
                // when the module's codes are generated (its automatic code is used).
                for (String fieldName : fieldList) {
                    if (skipTranCode && fieldName.equals("tranCode")) {
                        continue;
                    }
                    if (MacUtil.isFieldEmpty(getShowTable(), rec, fieldName)) {
                        MsgLocator locator = new MsgLocator(getTableName(), fieldName);
                        locator.setRow(rec);
                        msg.getLocators().add(locator);

                        String fieldMess = fieldName;
                        if (eTable != null) {
                            Option colOption = eTable.getColumn(fieldName);
                            if (colOption != null) {
                                // The label shown is the column's "mess-label", else its "label",
                                // else the raw field name.
                                fieldMess = ConvertLib.toString(colOption.getAttributeValue("mess-label", colOption.getAttributeValue("label")));
                            }
                        }
                        JSONObject obj = new JSONObject();
                        obj.put("tableName", getTableName());
                        obj.put("fieldName", fieldName);
                        obj.put("fieldMess", fieldMess);
                        obj.put("row", rec);
                        msgArray.add(obj);
                        valid = false;
                    }
                }
            }
        }
        if (!valid) {
            msg.setJsonStr(msgArray.toJSONString());
            WebMessage message = MessageUtil.createMessage(msg);
            message.setAutoClose(false);
            message.setClosable(true);
            MessageUtil.postMessage(component, message);
        }
        return valid;
    }

    public Map<String, List<String>> getRequiredFieldMap() {
        // Required fields per module: tranCode and tranDate always, plus module fields the
        // dictionary marks as required (footer table first, then main table), plus virDeptId when
        // virtual departments are on, plus any field a decorator requires. Dictionary names "code"
        // and "tDate" are excluded because tranCode and tranDate stand for them.
        Map<String, List<String>> reqFieldMap = new HashMap<>();
        for (String moduleName : fieldMap.keySet()) {
            List<String> fields = fieldMap.get(moduleName);
            List<String> reqFields = new ArrayList<>();
            reqFields.add("tranCode");
            reqFields.add("tranDate");

            PrqGenModule genModule = getPrqGenModule(moduleName);
            String footerTableName = genModule.getGenFooterName();
            String mainTableName = CawGlobal.getModule(moduleName).getMainTable();
            DdTable mTable = CawGlobal.getDDTable(mainTableName);
            DdTable fTable = CawGlobal.getDDTable(footerTableName);
            for (String field : fields) {
                if (fTable.getColumn().containsKey(field)) {
                    DdColumn col = fTable.getColumn().get(field);
                    if (col.isRequired() && !MacUtil.isIn(field, new String[]{"code", "tDate"})) {
                        reqFields.add(field);
                    }
                } else if (mTable.getColumn().containsKey(field)) {
                    DdColumn col = mTable.getColumn().get(field);
                    if (col.isRequired() && !MacUtil.isIn(field, new String[]{"code", "tDate"})) {
                        reqFields.add(field);
                    } else {
                        if (VirDeptUtil.enableVirDept(getBeId()) && field.equals("virDeptId")) {
                            reqFields.add(field);
                        }
                    }
                }
            }

            DecorateVisitCallback<PrqGenDecorator> reqCallBack = new DecorateVisitCallback<PrqGenDecorator>() {
                @Override
                public boolean visited(PrqGenDecorator decorator, Object returnObject) {
                    if (returnObject != null) {
                        List<String> fields = (List<String>) returnObject;
                        if (fields != null) {
                            for (String field : fields) {
                                if (!reqFields.contains(field) && !MacUtil.isIn(field, new String[]{"code", "tDate"})) {
                                    reqFields.add(field);
                                }
                            }
                        }
                    }
                    return true;
                }
            };
            controller.visitDecorator(PrqGenDecorator.class, (decorator, params) -> {
                return decorator.getRequiredFields((String) params[0]);
            }, new Object[]{moduleName}, reqCallBack);
            reqFieldMap.put(moduleName, reqFields);
        }
        return reqFieldMap;
    }

    public boolean validTableData(SqlTable tempTable, UIComponent component) {
        // Collects one check message per decorator. Every message is posted, passing ones
        // included, and a single failing message fails the whole check.
        List<CheckMsg> msgList = new ArrayList<>();
        DecorateVisitCallback<PrqGenDecorator> keysCallBack = new DecorateVisitCallback<PrqGenDecorator>() {
            @Override
            public boolean visited(PrqGenDecorator decorator, Object returnObject) {
                if (returnObject != null) {
                    CheckMsg chkMsg = (CheckMsg) returnObject;
                    if (chkMsg != null) {
                        msgList.add(chkMsg);
                    }
                }
                return true;
            }
        };
        controller.visitDecorator(PrqGenDecorator.class, (decorator, params) -> {
            return decorator.validTableData((SqlTable) params[0]);
        }, new Object[]{tempTable}, keysCallBack);

        boolean valid = true;
        for (CheckMsg chkMsg : msgList) {
            WebMessage message = MessageUtil.createMessage(chkMsg);
            message.setAutoClose(false);
            message.setClosable(true);
            MessageUtil.postMessage(component, message);
            if (!chkMsg.isPass()) {
                valid = false;
            }
        }
        return valid;
    }

    public List<String> getKeyFieldList(String moduleName) {
        // Returns the grouping fields separateRecored uses for the module, so activeFrame can
        // match stored records to grid rows. A module without its own gen setting falls back to
        // the module behind a user-defined menu of that name, reading that module's settings and
        // main table.
        PrqGenModule genModule = getPrqGenModule(moduleName);
        if (genModule == null) {
            MenuItemConfig menu = CawGlobal.getNavMenu(moduleName);
            if (menu != null && menu.isUdf() && menu.getModule() != null) {
                moduleName = menu.getModule();
                genModule = getPrqGenModule(moduleName);
            }
        }

        List<String> footerFields = new ArrayList<>();
        for (BatchGenShowField field : genModule.getFieldList()) {
            if (field.isFooterField()) {
                footerFields.add(field.getFieldName());
            }
        }

        List<String> fieldList = new ArrayList<>();
        fieldList.add("moduleName");
        fieldList.add("tranCode");
        fieldList.add("tranDate");
        DdTable ddTable = CawGlobal.getDDTable(CawGlobal.getModule(moduleName).getMainTable());
        for (String fieldName : fieldMap.get(moduleName)) {
            String key = fieldName;
            if (fieldName.equals("tranCode")) {
                key = "code";
            } else if (fieldName.equals("tranDate")) {
                key = "tDate";
            }
            if (footerFields.contains(key)) {
                continue;
            }
            if (!ddTable.getColumn().containsKey(key)) {
                continue;
            }
            if (!fieldList.contains(fieldName)) {
                fieldList.add(fieldName);
            }
        }
        return fieldList;
    }

    public boolean isModuleController(String moduleName, String fieldName) {
        // True only when the module lists the field in fieldMap; an unknown module owns nothing.
        boolean flag = false;

        if (fieldMap.containsKey(moduleName)) {
            flag = fieldMap.get(moduleName).contains(fieldName);
        }

        return flag;
    }

    public Date getSourceDate(String sourceType, long tranId) {
        // Header date of the source document: the "tDate" of the row with that id in the source
        // module's main table. It stays the empty time for unknown modules, the "pro" module,
        // tables without "tDate", and ids not found.
        Date sourceDate = DateLib.getEmptyTime();
        Module sourceModule = CawGlobal.getModule(sourceType);
        if (sourceModule != null && !sourceModule.getName().equals("pro")) {
            DdTable ddTable = CawGlobal.getDDTable(sourceModule.getMainTable());
            if (ddTable != null && ddTable.getColumn().containsKey("tDate")) {
                SqlTable sourceTable = ErpQueryUtil.searchDataByCond(sourceModule.getMainTable(), "id = " + tranId);
                if (sourceTable != null && sourceTable.size() > 0) {
                    sourceDate = (Date) sourceTable.getValue(1, "tDate");
                }
            }
        }
        return sourceDate;
    }

    public String getStSearch() {
        // Search name of the source lines, also used as the "#...#" alias in raw conditions and as
        // the filter's key in the saved source JSON.
        return "prqResultfooter";
    }

    public void initShowTable() {
        // Base grid columns present for every module. Each call replaces showTable with a new
        // empty table, so rows and module columns are gone until resetModuleList adds them back.
        showTable = new SqlTable();
        showTable.addField(new SqlTableField("tableSelectAll", Boolean.class));
        showTable.addField(new SqlTableField("genData", Boolean.class));
        showTable.addField(new SqlTableField("moduleName", String.class));
        showTable.addField(new SqlTableField("tranId", Long.class));
        showTable.addField(new SqlTableField("tranCode", String.class));
        showTable.addField(new SqlTableField("tranDate", Date.class));
        showTable.addField(new SqlTableField("prqFooterKey", String.class));
        showTable.addField(new SqlTableField("i18nField", String.class));
    }

    private boolean withFrameRight(String moduleName) {
        // Selecting a row for generation needs both visit and save rights on the target module for
        // this entity.
        UserRightInfo urInfo = UserLib.getRight(CawContext.getUser().getUid());
        FrameRight frameRight = urInfo.getFrameRight(moduleName, beId);
        if (frameRight.isVisit() && frameRight.isSave()) {
            return true;
        }
        return false;
    }

    public String getMenuParam() {
        // Last "_" segment of the menu code, or empty when there is no "_". For example,
        // "prqGen_prod" gives "prod" and "prqGen" gives "".
        String param = "";
        String[] params = menuCode.split("\\_");
        if (params.length > 1) {
            param = params[params.length - 1];
        }
        return param;
    }

    public void resetModuleList() {
        // Rebuilds everything tied to the module set: option panels, fieldMap, search filter, grid
        // columns and the empty grid. The old columns are marked as system columns before
        // initShowTable drops the old fields, and each module's option and dictionary columns are
        // then added. Option defaults and the grid are published to the controller last.
        moduleList = new ArrayList<>();
        fieldMap = new HashMap<>();
        lastField = "tranDate";
        resetSearchFields();

        EditTable eTable = (EditTable) WebUtil.findComponent("showTable");
        if (eTable != null) {
            resetTableColumn(eTable);
        }
        initShowTable();

        String menuParam = getMenuParam();
        String genModulePattern = "prq_genModuleList";
        // The module list pattern shown to the user follows the menu: jobs for "prod", purchasing
        // for "pur", the full list otherwise.
        if ("prod".equals(menuParam)) {
            genModulePattern = "prq_genJobList";
        } else if ("pur".equals(menuParam)) {
            genModulePattern = "prq_genPurList";
        }
        controller.setVariable("genModule", genModulePattern);

        Set<String> keys = ErpXmlCache.getInstance().getCacheKeySet("erp_prqGenSetting");
        for (String moduleName : keys) {
            PrqGenModule genModule = getPrqGenModule(moduleName);
            // With no menu parameter every configured module is included; with one, only modules
            // whose gen setting carries the same menu parameter.
            if (!StringLib.isEmpty(menuParam) && !menuParam.equals(genModule.getMenuParam())) {
                continue;
            }

            Module module = CawGlobal.getModule(moduleName);

            PrqGenModuleItem item = new PrqGenModuleItem();
            item.setModuleName(moduleName);
            item.setMess(module.getMess());

            for (BatchGenShowField field : genModule.getFieldList()) {
                // Expired show fields and options are skipped, so they get neither a column nor an
                // entry in fieldMap.
                if (!field.isExpired()) {
                    item.addField(ClassLib.copyObject(field));
                    addTableColumn(eTable, moduleName, field);
                }
            }
            for (BatchGenOptionField option : genModule.getOptionList()) {
                if (!option.isExpired()) {
                    BatchGenOptionField field = ClassLib.copyObject(option);
                    processOptionField(field, moduleName);
                    item.addOptionField(field);
                }
            }
            addDitadictColumn(eTable, moduleName, module.getMainTable(), genModule.getGenFooterName());

            moduleList.add(item);
        }

        defaultSettingFieldValue();
        controller.setVariable("genShowTable", showTable);
        WebUtil.update(new String[]{"step2Panel", "step3Panel", "step1Panel"});
    }

    public void addDitadictColumn(EditTable eTable, String moduleName, String mainTable, String mainFooter) {
        // Adds the module's required dictionary columns. Main-table columns are chained after
        // lastField in dictionary order, and footer columns are added without a position.
        DdTable ddTable = CawGlobal.getDDTable(mainTable);
        if (ddTable != null) {
            for (DdColumn ddColumn : ddTable.getColumn().values()) {
                if (addTableColumn(eTable, moduleName, ddColumn, true, lastField, false)) {
                    lastField = ddColumn.getName();
                }
            }
        }

        ddTable = CawGlobal.getDDTable(mainFooter);
        if (ddTable != null) {
            for (DdColumn ddColumn : ddTable.getColumn().values()) {
                addTableColumn(eTable, moduleName, ddColumn, false, "", false);
            }
        }
    }

    public boolean addTableColumn(EditTable eTable, String moduleName, DdColumn ddColumn, boolean isMain, String lastField, boolean isUDF) {
        // Only required (or user-defined) columns other than code, tDate and lot become module
        // columns. A returned true means the column was recorded in fieldMap even when the grid
        // already had it, so a column shared by two modules is owned by both.
        if (ddColumn != null && (ddColumn.isRequired() || isUDF) && !MacUtil.isIn(ddColumn.getName(), new String[]{"code", "tDate", "lot"})) {
            String key = ddColumn.getName();
            List<String> fieldList = fieldMap.get(moduleName);
            if (fieldList == null) {
                fieldList = new ArrayList<>();
            }
            fieldList.add(key);

            if (eTable != null && !getShowTable().isFieldExist(key)) {
                boolean addColumn = false;
                if (!showTable.isFieldExist(key)) {
                    showTable.addField(new SqlTableField(key, ddColumn.getJavaType()));
                    addColumn = true;
                }

                Option column = new Option("tableColumn");
                // A column already on the edit table is reused. When an option field created it,
                // its settings are kept and only sysColumn is reset.
                if (eTable.getColumnKey().contains(key)) {
                    column = eTable.getColumn(key);
                    addColumn = false;
                }

                if (addColumn || !ConvertLib.toBoolean(column.getAttributeValue("optionField"))) {
                    String editType = "";
                    // The edit type follows the column's default pattern (date, lookup, combo,
                    // number). A "bit" column is always a checkbox, and anything else is plain
                    // text.
                    CawPattern pattern = CawGlobal.getPattern(ddColumn.getDefPattern());
                    if (pattern != null) {
                        if (pattern instanceof DatePattern) {
                            editType = "cawDate";
                        } else if (pattern instanceof LookupPattern) {
                            editType = "cawLookup";
                        } else if (pattern instanceof OptionsPattern) {
                            editType = "cawCombo";
                        } else if (pattern instanceof NumberPattern) {
                            editType = "cawNum";
                        }
                    }

                    if (ddColumn.getType().equals("bit")) {
                        editType = "cawCheckbox";
                    }
                    if (StringLib.isEmpty(editType)) {
                        editType = "cawText";
                    }

                    column.addAttribute("columnName", key);
                    column.addAttribute("label", ddColumn.getMess());
                    column.addAttribute("edittype", editType);
                    column.addAttribute("pattern", ddColumn.getDefPattern());
                    column.addAttribute("width", 100);
                    if (isMain && !StringLib.isEmpty(lastField)) {
                        column.addAttribute("afterColumn", lastField);
                    }
                    column.addAttribute("editable", true);
                    // curId and cDate can always be duplicated down the column; other columns only
                    // when user-defined.
                    if (MacUtil.isIn(key, new String[]{"curId", "cDate"})) {
                        column.addAttribute("dupCol", true);
                    } else {
                        column.addAttribute("dupCol", isUDF);
                    }
                    column.addAttribute("required", ddColumn.isRequired());
                }
                column.addAttribute("sysColumn", false);
                if (addColumn) {
                    eTable.addOption(column);
                }
            }
            fieldMap.put(moduleName, fieldList);
            return true;
        }
        return false;
    }

    public void processI18nField(String key, String i18nDependency) {
        // For a text field whose dependency names a translated "table.field" pair, the grid gets
        // one copy of the field per active i18n language, named key + "_" + language key. For
        // example, with key "remark" and a language key k, it adds "remark_k". Dependencies not of
        // the form "a.b" add nothing.
        boolean useI18n = false;
        if (!StringLib.isEmpty(i18nDependency)) {
            String[] chkFields = i18nDependency.split("\\.");
            if (chkFields.length == 2) {
                useI18n = WebUtil.isUseI18n(chkFields[0], chkFields[1]);
            }
        }

        if (useI18n) {
            SqlTableField orgField = showTable.getField(key);
            if (orgField != null) {
                for (MyMessLang lang : WebUtil.getMessLang().values()) {
                    if (!lang.isExpired() && lang.isI18nLang()) {
                        if (!showTable.isFieldExist(key + "_" + lang.getKey())) {
                            SqlTableField cloneField = ClassLib.copyObject(orgField);
                            cloneField.setName(key + "_" + lang.getKey());
                            showTable.addField(cloneField);
                        }
                    }
                }
            }
        }
    }

    public void addTableColumn(EditTable eTable, String moduleName, BatchGenShowField field) {
        // Adds a column from the gen setting's show field and records it in fieldMap. The grid
        // field type comes from the declared class (LONG, DATE, DOUBLE, BOOLEAN), else from the
        // edit type, else String. The column is marked as an option field so the dictionary pass
        // keeps its settings.
        String key = field.getFieldName();
        List<String> fieldList = fieldMap.get(moduleName);
        if (fieldList == null) {
            fieldList = new ArrayList<>();
        }
        fieldList.add(key);

        if (eTable != null && !getShowTable().isFieldExist(key)) {

            if (!showTable.isFieldExist(key)) {
                Class<?> classz = String.class;
                if (!StringLib.isEmpty(field.getFieldClass())) {
                    switch (field.getFieldClass().toUpperCase()) {
                        case "LONG":
                            classz = Long.class;
                            break;
                        case "DATE":
                            classz = Date.class;
                            break;
                        case "DOUBLE":
                            classz = Double.class;
                            break;
                        case "BOOLEAN":
                            classz = Boolean.class;
                            break;
                    }
                } else {
                    switch (field.getEditType()) {
                        case "cawDate":
                            classz = Date.class;
                            break;
                        case "cawLookup":
                            classz = Long.class;
                            break;
                        case "cawNum":
                            classz = Double.class;
                            break;
                        case "cawCheckbox":
                            classz = Boolean.class;
                            break;
                    }
                }
                showTable.addField(new SqlTableField(key, classz));
            }

            boolean addColumn = true;
            Option column = new Option("tableColumn");
            if (eTable.getColumnKey().contains(key)) {
                column = eTable.getColumn(key);
                addColumn = false;
            }

            column.addAttribute("columnName", key);
            column.addAttribute("optionField", true);
            column.addAttribute("label", field.getFieldMess());
            column.addAttribute("edittype", field.getEditType());
            column.addAttribute("pattern", field.getPattern());
            column.addAttribute("width", 100);
            if (!StringLib.isEmpty(field.getShowAfter())) {
                column.addAttribute("afterColumn", field.getShowAfter());
            }

            if (MacUtil.isIn(field.getEditType(), new String[]{"cawText", "cawMemo"}) && !StringLib.isEmpty(field.getFieldDependency())) {
                column.addAttribute("i18nDependency", field.getFieldDependency());
                processI18nField(key, field.getFieldDependency());
            }

            boolean editable = false;
            if (!StringLib.isEmpty(field.getReadonlyCond())) {
                // A condition starting "var." names a controller variable; substring(4) strips the
                // prefix, so "var.loadOSQty" reads "loadOSQty".
                if (field.getReadonlyCond().startsWith("var.")) {
                    editable = ConvertLib.toBoolean(controller.getVariable(field.getReadonlyCond().substring(4)));
                } else {
                    editable = !ConvertLib.toBoolean(field.getReadonlyCond());
                }
            }

            if ("cawMemo".equals(field.getEditType())) {
                column.addAttribute("readonly", !editable);
            } else {
                column.addAttribute("editable", editable);
            }

            // Batch update and duplication are offered only for editable columns whose setting
            // allows batch update.
            if (editable && field.isBatchUpdate()) {
                column.addAttribute("dupCol", true);
                column.addAttribute("batchUpdate", true);
            } else {
                column.addAttribute("dupCol", false);
                column.addAttribute("batchUpdate", false);
            }

            boolean hidden = false;
            // Only "var." show conditions can hide a column; any other text leaves it shown.
            if (!StringLib.isEmpty(field.getShowCond())) {
                if (field.getShowCond().startsWith("var.")) {
                    hidden = !ConvertLib.toBoolean(controller.getVariable(field.getShowCond().substring(4)));
                }
            }
            column.addAttribute("hidden", hidden);

            boolean required = false;
            if (!StringLib.isEmpty(field.getRequiredCond())) {
                if (field.getRequiredCond().startsWith("var.")) {
                    required = ConvertLib.toBoolean(controller.getVariable(field.getRequiredCond().substring(4)));
                } else {
                    required = ConvertLib.toBoolean(field.getRequiredCond());
                }
            }
            column.addAttribute("required", required);
            column.addAttribute("sysColumn", false);
            if (addColumn) {
                eTable.addOption(column);
            }
        }
        fieldMap.put(moduleName, fieldList);
    }

    public String applyBsFlowCond(SqlTable main, int rowIndex, String sourceModule, String targetModule) {
        // Builds the raw condition for flow-type lookups on a grid row. The flow type must have a
        // route from the source to the target module, or any route touching the target when the
        // source is "pro". It must allow this entity, be effective by the row's tranDate, and pass
        // each customer, vendor, doctype, staff, department and virtual department check whose
        // column exists.
        String targetText = escapeSqlText(targetModule);
        String moduleCond = "bsflow.tarModuleName = '" + targetText + "' and bsflow.srcModuleName = '" + escapeSqlText(sourceModule) + "'";
        if (sourceModule.equals("pro")) {
            moduleCond = "bsflow.tarModuleName = '" + targetText + "' or bsflow.srcModuleName = '" + targetText + "'";
        }

        // Value filters are read from the row at rowIndex; a check flag of
        // 0 disables that filter, otherwise the id must appear in the matching list column.
        String condStr = " (exists (select 1 from bsflow where bsflow.hId = #bsFLowType#.id and (" + moduleCond + "))"
                + ") and (#bsFLowType#.chkBe = 0 or find_in_set(" + getBeId() + ", #bsFLowType#.beList))"
                + (main.isFieldExist("tranDate") ? " and #bsFLowType#.effDate <= '" + DateLib.dateToString((Date) main.getValue(rowIndex, "tranDate")) + "'" : "")
                + (main.isFieldExist("cusId") ? " and (#bsFLowType#.chkCus = 0 or find_in_set(" + main.getLong(rowIndex, "cusId") + ", #bsFLowType#.cusList))" : "")
                + (main.isFieldExist("venId") ? " and (#bsFLowType#.chkVen = 0 or find_in_set(" + main.getLong(rowIndex, "venId") + ", #bsFLowType#.venList))" : "")
                + (main.isFieldExist("doctypeId") ? " and (#bsFLowType#.chkDocType = 0 or find_in_set(" + main.getLong(rowIndex, "doctypeId") + ", #bsFLowType#.docTypeList))" : "")
                + (main.isFieldExist("staffId") ? " and (#bsFLowType#.chkStaff = 0 or find_in_set(" + main.getLong(rowIndex, "staffId") + ", #bsFLowType#.staffList))" : "")
                + (main.isFieldExist("cnDeptId") ? " and (#bsFLowType#.chkDept = 0 or find_in_set(" + main.getLong(rowIndex, "cnDeptId") + ", #bsFLowType#.deptList))" : "")
                + (main.isFieldExist("virDeptId") ? " and (#bsFLowType#.chkVirDept = 0 or find_in_set(" + main.getLong(rowIndex, "virDeptId") + ", #bsFLowType#.virDeptList))" : "");
        return condStr;
    }

    private static String escapeSqlText(String value) {
        // Doubles backslashes and single quotes for embedding in a quoted SQL string, so "a'b"
        // becomes "a''b". Null gives an empty string.
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    public void appendSourceTable(SqlTable myTable) {
        // Keeps each line's original quantity in "ref_qty". When the result data gives a different
        // base-unit quantity, qty is recomputed from it. Example: qty 10 with ratioN 12 and ratioD
        // 1 is 120 base units; if outQty is 60, qty becomes 60 * 1 / 12 = 5. Both sides are
        // rounded to the "prqResult" quantity decimals.
        myTable.addField(new SqlTableField("ref_qty", Double.class));

        String idList = "";
        Map<Long, Integer> recMap = new HashMap<>();
        for (int rec = 1; rec <= myTable.size(); rec++) {
            long id = myTable.getLong(rec, "id");
            recMap.put(id, rec);
            // Ids are joined with commas, for example "4,9,12", for a single lookup of all lines.
            if (!StringLib.isEmpty(idList)) {
                idList += ",";
            }
            idList += id;
            myTable.setValue(rec, "ref_qty", myTable.getValueNum(rec, "qty"));
        }

        SqlTable outTable = PrqQueryUtil.getPrqResult(idList);
        if (outTable != null && outTable.size() > 0) {
            for (int rec = 1; rec <= outTable.size(); rec++) {
                long id = outTable.getLong(rec, "id");
                if (recMap.containsKey(id)) {
                    int index = recMap.get(id);
                    double orgQty = myTable.getValueNum(index, "qty");

                    double outBasicQty = outTable.getValueNum(rec, "outQty");
                    int ratioN = outTable.getInteger(rec, "ratioN");
                    int ratioD = outTable.getInteger(rec, "ratioD");

                    double orgBasicQty = MathLib.round(orgQty * ratioN / ratioD, TradeUtil.getQtyDecimal(getBeId(), "prqResult"));
                    if (orgBasicQty != outBasicQty) {
                        double calcQty = MathLib.round(outBasicQty * ratioD / ratioN, TradeUtil.getQtyDecimal(getBeId(), "prqResult"));
                        myTable.setValue(index, "qty", calcQty);
                    }
                }
            }
        }

    }

    public void resetTableColumn(EditTable eTable) {
        // Marks the columns of the current grid as system columns and clears their option-field
        // mark before a rebuild, except the five base columns. The rebuild can then restyle or
        // reuse them for the new module set.
        if (eTable != null) {
            List<String> fieldsName = showTable.getFieldsName();
            for (int i = 0; i < fieldsName.size(); i++) {
                String colname = fieldsName.get(i);
                if (!MacUtil.isIn(colname, new String[]{"tranId", "moduleName", "tranCode", "tranDate", "tableSelectAll"}) && eTable.getColumn(colname) != null) {
                    Option column = eTable.getColumn(colname);
                    column.addAttribute("sysColumn", true);
                    column.addAttribute("optionField", false);
                }
            }
        }
    }

    private Object getOriginValue(long beId, String module, boolean isPrice) {
        // First "moduleorigin" row of the entity's trading setting for the module, giving its
        // default price or description origin. It returns an empty string when no row matches.
        Object origin = "";
        Map<String, SqlTable> setting = TradeUtil.getTradingSetting(beId);
        if (setting != null && setting.containsKey("moduleorigin")) {
            SqlTable moduleOrigin = setting.get("moduleorigin");
            for (int moduleRow = 1; moduleRow <= moduleOrigin.size(); moduleRow++) {
                if (moduleOrigin.getString(moduleRow, "module").equals(module)) {
                    origin = moduleOrigin.getString(moduleRow, (isPrice ? "defaultPrice" : "defaultDesc"));
                    return origin;
                }
            }
        }
        return origin;
    }

    public void processOptionField(BatchGenOptionField field, String moduleName) {
        // Initial option values: origin settings and the module's default vendor score from
        // configuration, "--" for quantity summing, and 0 for flow type, virtual department and
        // staff.
        if (field.getFieldName().equals("upOrigin")) {
            field.setFieldValue(getOriginValue(getBeId(), moduleName, true));
        } else if (field.getFieldName().equals("descOrigin")) {
            field.setFieldValue(getOriginValue(getBeId(), moduleName, false));
        } else if (field.getFieldName().equals("venScore")) {
            ModuleScore moduleSetting = (ModuleScore) CawCache.getObject("trdg_venScore", moduleName);
            if (moduleSetting != null) {
                field.setFieldValue(moduleSetting.getDefValue());
            }
        } else if (field.getFieldName().equals("sumProQty")) {
            field.setFieldValue("--");
        } else if (field.getFieldName().equals("flowTypeId")) {
            field.setFieldValue(0L);
        } else if (field.getFieldName().equals("virDeptId")) {
            field.setFieldValue(0L);
        } else if (field.getFieldName().equals("staffId")) {
            field.setFieldValue(0L);
        }
    }

    public List<ComboOption> getComboOption(BatchGenOptionField field, String moduleName) {
        // Choice lists for combo options. The vendor score list comes from the "<module>_venScore"
        // pattern and quantity summing from the field's own pattern, with labels translated. Other
        // fields, or a missing pattern, give null.
        List<ComboOption> optionList = null;
        if (field.getFieldName().equals("upOrigin")) {
            optionList = TradeBeanUtil.creatOriginOption(getBeId(), moduleName, true);
        } else if (field.getFieldName().equals("descOrigin")) {
            optionList = TradeBeanUtil.creatOriginOption(getBeId(), moduleName, false);
        } else if (field.getFieldName().equals("venScore")) {
            OptionsPattern comboPattern = (OptionsPattern) CawGlobal.getPattern(moduleName + "_venScore");
            if (comboPattern != null) {
                optionList = new ArrayList<>();
                for (OptionItem item : comboPattern.getItems()) {
                    ComboOption option = new ComboOption();
                    option.setLabel(CawGlobal.getMess(item.getLabel()));
                    option.setValue(item.getValue());
                    option.setType("option");
                    optionList.add(option);
                }
            }
        } else if (field.getFieldName().equals("sumProQty")) {
            OptionsPattern comboPattern = (OptionsPattern) CawGlobal.getPattern(field.getPattern());
            if (comboPattern != null) {
                optionList = new ArrayList<>();
                for (OptionItem item : comboPattern.getItems()) {
                    ComboOption option = new ComboOption();
                    option.setLabel(CawGlobal.getMess(item.getLabel()));
                    option.setValue(item.getValue());
                    option.setType("option");
                    optionList.add(option);
                }
            }
        }
        return optionList;
    }

    public JSONObject getOptionParam() {
        // Option values per module, each tagged with sourceBean "prqGen", handed to BatchGenStatus
        // for the generation run.
        JSONObject param = new JSONObject();
        for (PrqGenModuleItem item : moduleList) {
            JSONObject moduleParam = new JSONObject();
            for (BatchGenOptionField field : item.getOptions()) {
                moduleParam.put(field.getFieldName(), field.getFieldValue());
            }
            moduleParam.put("sourceBean", "prqGen");
            param.put(item.getModuleName(), moduleParam);
        }
        return param;
    }

    public void resetSearchFields() {
        resetSearchFields(0L);
    }

    public void resetSearchFields(long recoredId) {
        // A nonzero record id filters the search to that result record's code; 0, or an id not
        // found, gives an empty filter.
        FilterGroupDto filterGroupDto = new FilterGroupDto();

        if (recoredId != 0L) {
            StLookupDto DTO = StLookupLib.getDto("prqResult", recoredId);
            if (DTO != null) {
                FilterCriteriaDto filterCriteriaDto = new FilterCriteriaDto("prqResultfooter.hId.multiPrqResult.code", Operators.getOperator("equal"), DTO.getCode());
                filterGroupDto.addCriteria(filterCriteriaDto);
            }
        }
        setFilterData(filterGroupDto);
    }

    public boolean renderedPanel(PrqGenModuleItem item) {
        return item.getOptions().size() > 0;
    }

    public String getPanelTitle(PrqGenModuleItem item) {
        return CawGlobal.getMess(item.getMess());
    }

    public boolean isOptionShow(BatchGenOptionField field, String editType) {
        // An option is rendered in the input matching its edit type. A "var." show condition that
        // is false hides it whatever its type.
        boolean show = true;
        if (!StringLib.isEmpty(field.getShowCond())) {
            if (field.getShowCond().startsWith("var.")) {
                show = ConvertLib.toBoolean(controller.getVariable(field.getShowCond().substring(4)));
            }
        }
        if (show) {
            show = field.getEditType().equals(editType);
        }
        return show;
    }

    public boolean isOptionRequired(BatchGenOptionField field) {
        // Only "var." required conditions count; an option with any other condition text is not
        // required.
        boolean required = false;
        if (!StringLib.isEmpty(field.getRequiredCond())) {
            if (field.getRequiredCond().startsWith("var.")) {
                required = ConvertLib.toBoolean(controller.getVariable(field.getRequiredCond().substring(4)));
            }
        }
        return required;
    }

    public Map<String, EditTableModel> getEditTableModels() {
        // Edit table models kept by the controller, or null when none are stored yet.
        Serializable tableModels = controller.getVariable("cawTableModel");
        if (tableModels == null) {
            return null;
        }
        return (Map<String, EditTableModel>) tableModels;
    }

    public long getBeId() {
        return beId;
    }

    public void setBeId(long beId) {
        this.beId = beId;
    }

    public List<BtnSelectOption> getBeList() {
        return beList;
    }

    public void setBeList(List<BtnSelectOption> beList) {
        this.beList = beList;
    }

    public FilterGroupDto getFilterData() {
        return filterData;
    }

    public void setFilterData(FilterGroupDto filterData) {
        this.filterData = filterData;
    }

    public FilterFieldData getFilterFields() {
        return filterFields;
    }

    public void setFilterFields(FilterFieldData filterFields) {
        this.filterFields = filterFields;
    }

    public SqlTable getShowTable() {
        return showTable;
    }

    public void setShowTable(SqlTable showTable) {
        this.showTable = showTable;
    }

    public List<PrqGenModuleItem> getModuleList() {
        return moduleList;
    }

    public void setModuleList(List<PrqGenModuleItem> moduleList) {
        this.moduleList = moduleList;
    }

    public String getTableName() {
        return "prqGenTable";
    }

    public PrqGenModuleItem getCurModuleItem(String clientId) {
        // Panel index from the client id: the segment just before "itemPanel". For
        // "form:step1:2:itemPanel:x" the cut ends at the ":" before "itemPanel", the segment is
        // "2", and moduleList item 2 is returned. A non-numeric or out-of-range index gives null.
        if (!StringLib.isEmpty(clientId)) {
            int endIndex = clientId.indexOf("itemPanel") - 1;
            int startIndex = clientId.substring(0, endIndex).lastIndexOf(":") + 1;
            String iStr = clientId.substring(startIndex, endIndex);
            if (!StringLib.isEmpty(iStr)) {
                try {
                    int i = Integer.parseInt(iStr);
                    if (i < 0 || i >= moduleList.size()) {
                        return null;
                    }
                    return moduleList.get(i);
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    public void assignDefaultFields(SqlTable showTable, int i, Map<String, Object> settingFieldMap) {
        // Fills empty (0) staff, department, virtual department, flow type and doctype cells of a
        // row from the option values of its module. Options stored as null leave the cell as it
        // is.
        String moduleName = showTable.getValueStr(i, "moduleName");
        if (getShowTable().isFieldExist("staffId") && getShowTable().getLong(i, "staffId") == 0L) {
            if (settingFieldMap.get(moduleName + "_staffId") != null) {
                getShowTable().setValue(i, "staffId", settingFieldMap.get(moduleName + "_staffId"));
            }
        }

        if (getShowTable().isFieldExist("cnDeptId") && getShowTable().getLong(i, "cnDeptId") == 0L) {
            if (settingFieldMap.get(moduleName + "_cnDeptId") != null) {
                getShowTable().setValue(i, "cnDeptId", settingFieldMap.get(moduleName + "_cnDeptId"));
            }
        }

        if (getShowTable().isFieldExist("virDeptId") && getShowTable().getLong(i, "virDeptId") == 0L) {
            if (settingFieldMap.get(moduleName + "_virDeptId") != null) {
                getShowTable().setValue(i, "virDeptId", settingFieldMap.get(moduleName + "_virDeptId"));
            }
        }

        if (getShowTable().isFieldExist("flowTypeId") && getShowTable().getLong(i, "flowTypeId") == 0L) {
            if (settingFieldMap.get(moduleName + "_flowTypeId") != null) {
                getShowTable().setValue(i, "flowTypeId", settingFieldMap.get(moduleName + "_flowTypeId"));
            }
        }

        if (getShowTable().isFieldExist("doctypeId") && getShowTable().getLong(i, "doctypeId") == 0L) {
            if (settingFieldMap.get(moduleName + "_doctypeId") != null) {
                getShowTable().setValue(i, "doctypeId", settingFieldMap.get(moduleName + "_doctypeId"));
            }
        }

    }

    public Map<String, Object> getSettingFieldMap() {
        // Flattens every option to a key of module name, "_" and field name, so "po" with option
        // "staffId" becomes "po_staffId", for assignDefaultFields.
        Map<String, Object> settingFieldMap = new HashMap<>();
        for (PrqGenModuleItem item : moduleList) {
            String moduleName = item.getModuleName();
            for (BatchGenOptionField field : item.getOptions()) {
                settingFieldMap.put(moduleName + "_" + field.getFieldName(), field.getFieldValue());
            }
        }

        return settingFieldMap;
    }

    public void defaultSettingFieldValue() {
        // Resets staff options to the user's default staff and department options to that staff's
        // department. The department stays 0 when the grid has no cnDeptId column or no default
        // staff is found. Flow type options are reset to the entity's default for the module.
        for (PrqGenModuleItem item : moduleList) {
            String moduleName = item.getModuleName();
            for (BatchGenOptionField field : item.getOptions()) {
                if (field.getFieldName().equals("staffId")) {
                    field.setFieldValue(MacUtil.getDefStaffId());
                } else if (field.getFieldName().equals("cnDeptId")) {
                    long cnDeptId = 0L;
                    if (getShowTable().isFieldExist("cnDeptId")) {
                        if (MacUtil.getDefStaffId() > 0L) {
                            SqlTable staffInfo = ErpQueryUtil.searchData("staffInfo", MacUtil.getDefStaffId());
                            if (staffInfo != null && staffInfo.size() > 0) {
                                cnDeptId = staffInfo.getLong(1, "staffInfo.dept.dept.id");
                            }
                        }
                    }
                    field.setFieldValue(cnDeptId);
                } else if (field.getFieldName().equals("flowTypeId")) {
                    field.setFieldValue(TradeUtil.getDefFlowType(getBeId(), moduleName));
                }
            }
        }
    }

    public String getMenuTitle() {
        // The menu's message code when the menu code is known, else the generic screen title key.
        String menuTitle = "ce01_prq.prqGen";
        if (!StringLib.isEmpty(menuCode)) {
            MenuItemConfig menu = CawGlobal.getNavMenu(menuCode);
            if (menu != null) {
                menuTitle = menu.getMessCode();
            }
        }
        return menuTitle;
    }

    public BatchGenOptionField getCurOption(PrqGenModuleItem moduleItem, String clientId, String optionEditType) {
        // Finds an option from a client id. The text after the edit type is the option list number
        // (1 to 3) and the segment before it the position in that list. For "...:3:lookupField2"
        // it reads list 2, position 3. Other list numbers or unparsable ids give null.
        if (!StringLib.isEmpty(clientId)) {
            int optionEndIndex = clientId.indexOf(optionEditType) - 1;
            String columnIndex = clientId.substring(optionEndIndex + optionEditType.length() + 1);
            if (!StringLib.isEmpty(columnIndex)) {
                try {
                    int j = Integer.parseInt(columnIndex);
                    int optionStartIndex = clientId.substring(0, optionEndIndex).lastIndexOf(":") + 1;
                    String optionIndex = clientId.substring(optionStartIndex, optionEndIndex);
                    int i = Integer.parseInt(optionIndex);

                    List<BatchGenOptionField> list = null;
                    switch (j) {
                        case 1:
                            list = moduleItem.getCurOptionList1();
                            break;
                        case 2:
                            list = moduleItem.getCurOptionList2();
                            break;
                        case 3:
                            list = moduleItem.getCurOptionList3();
                            break;
                    }
                    if (list == null || i < 0 || i > list.size()) {
                        return null;
                    }
                    return list.get(i);
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }
}
