package com.zaldator.bean.view;

import com.zaldator.bean.decorator.ValueChangeDecorator;
import com.zaldator.bean.listener.ApproveListener;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.EntityLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.udflogic.ValueChangeDto;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.core.share.util.ModuleFuncRight;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.util.MessageUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

/**
 * The controller of a module screen, a frame that edits a module's records: it keeps the module
 * record being edited (the entity) and runs the record actions (create, read, refresh, save, save
 * as, delete) through the server's entity service, calling the bean's and the listeners' hooks
 * around each.
 */
public class ModuleController extends FrameController {

    private static final long serialVersionUID = 1L;

    /** Module parameter naming the classes of the module's view listeners, comma separated. */
    public static final String LISTENER_PARAM = "viewListener";

    /** The key of the error whose message carries the records that refer to a record (CoreError.FOOTERTARGETFKERROR). */
    private static final String FK_MESSAGE_KEY = "ce01_core_101601";

    private final String menuCode;
    private final String module;
    private long beId;
    private long id;
    private SqlEntity entity;
    private final Map<String, Set<ModuleAction.ActionType>> actionParamKeys = new LinkedHashMap<>();

    public ModuleController(String menuCode) {
        super(menuCode);
        this.menuCode = menuCode == null ? "" : menuCode;
        MenuItemConfig menu = this.menuCode.isEmpty() ? null : CawGlobal.getNavMenu(this.menuCode);
        this.module = menu != null && menu.getModule() != null && !menu.getModule().isEmpty() ? menu.getModule()
                : this.menuCode;
    }

    @Override
    public String getMenuCode() {
        return menuCode;
    }

    @Override
    public String getModule() {
        return module;
    }

    public MenuItemConfig getModuleInfo() {
        return CawGlobal.getNavMenu(menuCode);
    }

    @Override
    public long getBeId() {
        return beId;
    }

    @Override
    public void setBeId(long beId) {
        this.beId = beId;
        ViewData viewData = (ViewData) getVariable(VIEW_DATA_VARIABLE);
        if (viewData != null) {
            viewData.setBeId(beId);
        }
    }

    /**
     * The id of the record on screen; 0 for a new record.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public SqlEntity getEntity() {
        return entity;
    }

    /**
     * Puts a record on screen; each of its footer tables gets an edit table model if it has none
     * yet.
     */
    public void setEntity(SqlEntity entity) {
        this.entity = entity;
        for (EditTableModel model : getTableModels().values()) {
            model.reset();
        }
        if (entity != null && entity.getSubDatas() != null) {
            for (String tableName : entity.getSubDatas().keySet()) {
                getTableModel(tableName);
            }
        }
    }

    /**
     * Sends the view variable of this name as a parameter of the record actions of these types.
     */
    public void addActionParamKey(String key, ModuleAction.ActionType... types) {
        actionParamKeys.computeIfAbsent(key, name -> EnumSet.noneOf(ModuleAction.ActionType.class))
                .addAll(Arrays.asList(types));
    }

    /**
     * The parameters sent with an action of this type: the registered view variables, in their JSON
     * form (a table as its JSON object, its fields before its rows as a table is read back, an enum as
     * its name), which the checkers read back as text.
     */
    private JSONObject actionParams(ModuleAction.ActionType type) {
        JSONObject params = new JSONObject();
        for (Map.Entry<String, Set<ModuleAction.ActionType>> key : actionParamKeys.entrySet()) {
            if (key.getValue().contains(type)) {
                params.put(key.getKey(), JSON.parse(JSON.toJSONString(getVariable(key.getKey())), Feature.OrderedField));
            }
        }
        return params;
    }

    /**
     * Binds a module bean: sets up the view data and the edit table models of the module's
     * tables, lets the bean initialize, registers the module's view listeners, and opens the
     * record asked for (or a new one).
     */
    @Override
    public void bind(Object viewBean) {
        this.bean = viewBean;
        publish();
        ModuleBean moduleBean = (ModuleBean) viewBean;
        moduleBean.controller = this;
        ModuleData viewData = new ModuleData();
        viewData.setMenuCode(menuCode);
        viewData.setModule(module);
        viewData.setBeId(beId);
        viewData.setRight(WebUtil.getFrameRight(menuCode, beId));
        setVariable(VIEW_DATA_VARIABLE, viewData);

        Module moduleInfo = CawGlobal.getModule(module);
        if (moduleInfo != null && moduleInfo.getTable() != null) {
            for (String tableName : moduleInfo.getTable().keySet()) {
                if (!tableName.equals(moduleInfo.getMainTable())) {
                    getTableModels().put(tableName, this.<SqlTable>newTableModel(tableName));
                }
            }
        }
        ViewController previous = enter();
        try {
            moduleBean.initialized();
            if (moduleInfo != null && moduleInfo.isUseApv()) {
                registerViewListener(new ApproveListener());
            }
            if (moduleInfo != null && moduleInfo.getParam() != null && moduleInfo.getParam().get(LISTENER_PARAM) != null) {
                for (String className : moduleInfo.getParam().get(LISTENER_PARAM).split(",")) {
                    if (!className.trim().isEmpty()) {
                        registerViewListener(newListener(className.trim()));
                    }
                }
            }
        } finally {
            release(previous);
        }
        if (id > 0) {
            readRecord(id);
        } else {
            createRecord();
        }
    }

    static Object newListener(String className) {
        try {
            return Class.forName(className, true, Thread.currentThread().getContextClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("view listener " + className, e);
        }
    }

    /**
     * The module bean of this screen.
     */
    public ModuleBean getModuleBean() {
        return (ModuleBean) bean;
    }

    public void createRecord() {
        runModuleAction(new ModuleAction(ModuleAction.ActionType.create, null));
    }

    public void readRecord(long recordId) {
        ModuleAction action = new ModuleAction(ModuleAction.ActionType.read, null);
        action.setData(ModuleAction.ActionParam.id, recordId);
        runModuleAction(action);
    }

    /**
     * Runs a record action: the listeners may refuse it first (beforeAction), then the action's
     * own hooks run around the server call; the bean shows the toolbar (processModuleAction) before
     * its after hooks (afterCreated, ..., and the after-action hook), which may adjust it. The outcome
     * is left on the action as ActionParam.status.
     */
    public void runModuleAction(ModuleAction action) {
        ViewController previous = enter();
        try {
            for (Object listener : getListeners()) {
                if (listener instanceof ModuleViewListener && !((ModuleViewListener) listener).beforeAction(action)) {
                    action.setData(ModuleAction.ActionParam.status, false);
                    return;
                }
            }
            if (!withRight(action.getActionType())) {
                MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("msg.noRight"));
                action.setData(ModuleAction.ActionParam.status, false);
                return;
            }
            switch (action.getActionType()) {
                case create:
                    create(action);
                    break;
                case read:
                    read(action);
                    break;
                case refresh:
                    refresh(action);
                    break;
                case save:
                case saveAs:
                    save(action);
                    break;
                case delete:
                    delete(action);
                    break;
                default:
                    break;
            }
        } finally {
            release(previous);
        }
    }

    /** Whether the user's right on the menu allows the action, as the toolbar shows it (ModuleBean.processModuleAction). */
    private boolean withRight(ModuleAction.ActionType type) {
        com.zaldator.core.share.dto.FrameRight right = WebUtil.getFrameRight(menuCode, getBeId());
        switch (type) {
            case save:
                return id == 0 ? right.isSave_new() : right.isSave() && (right.isSave_other() || isOwn(menuCode, entity));
            case saveAs:
                return right.isSaveAs();
            case delete:
                return right.isDelete() && (right.isDelete_other() || isOwn(menuCode, entity));
            default:
                return right.isVisit();
        }
    }

    /**
     * Whether the record is the signed-in user's own (its createUid), or records no maker, or the menu offers no
     * rights on other users' records (SAVE_OTHERUSER of its funcs, as ERPViewListener reads it).
     */
    public static boolean isOwn(String menuCode, SqlEntity record) {
        SqlTable main = record == null ? null : record.getMainData();
        Long uid = WebUtil.getCurrentUserInfo() == null ? null : WebUtil.getCurrentUserInfo().getUid();
        MenuItemConfig menu = CawGlobal.getNavMenu(menuCode);
        return menu == null || !menu.withFunc(ModuleFuncRight.SAVE_OTHERUSER.getValue()) || main == null || main.size() == 0 || !main.isFieldExist("createUid") || uid != null && main.getLong(1, "createUid") == uid;
    }

    private void create(ModuleAction action) {
        ModuleBean moduleBean = getModuleBean();
        moduleBean.beforeCreate(action);
        eachModuleListener(listener -> listener.beforeCreate(action));
        SqlEntity created = createEntity(module, menuCode, beId);
        boolean status = created != null;
        if (status) {
            id = 0;
            setEntity(created);
        }
        action.setData(ModuleAction.ActionParam.status, status);
        moduleBean.processModuleAction(action);
        moduleBean.afterCreated(action);
        eachModuleListener(listener -> listener.afterCreated(action));
        moduleBean.afterCreateAction(action);
    }

    private void read(ModuleAction action) {
        Object recordId = action.getData(ModuleAction.ActionParam.id);
        long readId = recordId instanceof Number ? ((Number) recordId).longValue() : id;
        ModuleBean moduleBean = getModuleBean();
        eachModuleListener(listener -> listener.beforeRead(action));
        SqlEntity loaded = load(readId, action.getData(ModuleAction.ActionParam.iRev));
        if (loaded != null && !isOwn(menuCode, loaded) && !WebUtil.getFrameRight(menuCode, getBeId()).isOpen_other()) {
            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("msg.noRight_other"));
            loaded = null;
        }
        if (loaded == null && getEntity() == null) {
            // a screen opened on a record it cannot read (refused, gone) opens a new one
            create(new ModuleAction(ModuleAction.ActionType.create, null));
            return;
        }
        if (loaded != null) {
            id = readId;
            setEntity(loaded);
        }
        action.setData(ModuleAction.ActionParam.status, loaded != null);
        moduleBean.processModuleAction(action);
        moduleBean.afterRead(action);
        eachModuleListener(listener -> listener.afterRead(action));
        moduleBean.afterReadAction(action);
    }

    private SqlEntity load(long recordId, Object iRev) {
        return loadEntity(module, menuCode, recordId, iRev);
    }

    /* ------------------- the server's entity service, for module screens and dialogs ------------------- */

    /**
     * The server's entity service.
     */
    public static CawEntityCurdAction getCurdEJB() {
        try {
            return JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
        } catch (NamingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new record of the module, or null when the server made none. */
    public static SqlEntity createEntity(String module, String menuCode, long beId) {
        SeCreateParam param = new SeCreateParam(module);
        param.setMenuCode(menuCode);
        JSONObject json = new JSONObject();
        json.put("beId", beId);
        param.setJsonParam(json);
        EntityResult result = getCurdEJB().createEntity(param);
        SqlEntity created = result == null ? null : result.getEntity();
        SqlTable mainData = created == null ? null : created.getMainData();
        // a business entity (dept) is no entity's own: it keeps 0, as the seeded one
        if (beId > 0 && !"dept".equals(module) && mainData != null && mainData.size() > 0 && mainData.isFieldExist("beId")
                && mainData.getLong(1, "beId") == 0) {
            mainData.setValue(1, "beId", beId);
        }
        return created;
    }

    /** The record of this id (and revision, when given), or null when it cannot be read (its messages posted). */
    public static SqlEntity loadEntity(String module, String menuCode, long recordId, Object iRev) {
        SeReadParam param = new SeReadParam(module);
        param.setMenuCode(menuCode);
        param.setEntityId(recordId);
        if (iRev instanceof Number) {
            param.setIrev(((Number) iRev).intValue());
        }
        EntityResult result = getCurdEJB().loadEntity(param);
        if (result != null && !result.isPass() && !result.getMsgs().isEmpty()) {
            postMessages(result.getMsgs());
        }
        return result != null && result.isPass() ? result.getEntity() : null;
    }

    /** Saves the record: as the record of the given id, or as a new one for id 0. */
    public static CheckResult saveEntity(String module, String menuCode, SqlEntity entity, long recordId,
            JSONObject params) {
        SeSaveParam param = new SeSaveParam(module);
        param.setMenuCode(menuCode);
        param.setJsonParam(params);
        param.setSqlEntity(entity);
        if (recordId > 0) {
            param.setEntityId(recordId);
        }
        return getCurdEJB().updateEntity(param);
    }

    public static CheckResult deleteEntity(String module, String menuCode, long recordId) {
        SeDeleteParam param = new SeDeleteParam(module);
        param.setMenuCode(menuCode);
        param.setEntityId(recordId);
        return getCurdEJB().deleteEntity(param);
    }

    /** Posts the messages of a refused action, or the failure message when there are none. */
    public static void postMessages(List<CheckMsg> msgs) {
        if (msgs == null || msgs.isEmpty()) {
            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("saveFail"));
            return;
        }
        for (CheckMsg msg : msgs) {
            MessageUtil.postMessage(MessageUtil.createMessage(msg));
            // the records that refer to the record (the references' error, ce01_core_101601, and the data dictionary's
            // foreign keys, CawError.SQL_FK_EXCEPTION with its records) are listed in their dialog
            String json = msg.getJsonStr() == null ? "" : msg.getJsonStr();
            if (FK_MESSAGE_KEY.equals(msg.getKey()) && !json.isEmpty()
                    || CawError.SQL_FK_EXCEPTION.getMsgKey().equals(msg.getKey()) && json.contains("\"data\"")) {
                CawDialog dialog = new CawDialog(CawDialog.FK_MESSAGE_URL, "coreFKMessageDialog");
                dialog.setOption("title", CawGlobal.getMess(CawError.SQL_FK_EXCEPTION.getMess()));
                dialog.addRequestParam("jsonStr", json);
                WebUtil.showDialog(dialog);
            }
        }
    }

    private void refresh(ModuleAction action) {
        ModuleBean moduleBean = getModuleBean();
        eachModuleListener(listener -> listener.beforeRefresh(action));
        boolean status = true;
        if (id > 0) {
            SqlEntity loaded = load(id, null);
            status = loaded != null;
            if (status) {
                setEntity(loaded);
            }
        }
        action.setData(ModuleAction.ActionParam.status, status);
        moduleBean.processModuleAction(action);
        moduleBean.afterRefresh(action);
        eachModuleListener(listener -> listener.afterRefresh(action));
        moduleBean.afterRefreshAction(action);
    }

    /**
     * Saves the record. The hooks before the save may turn a save into a save as; the bean's
     * beforeSaveAction may refuse it. A save as stores the screen's values as a new record (its keys
     * and system columns cleared before the hooks, its lines with it) and leaves the record read as
     * it was. A saved record is read back, so the hooks after the save see what the server stored.
     */
    private void save(ModuleAction action) {
        ModuleBean moduleBean = getModuleBean();
        if (action.getActionType() == ModuleAction.ActionType.saveAs) {
            EntityLib.clearPKInfo(entity);
            EntityLib.clearSysInfo(entity);
            id = 0;
        }
        moduleBean.beforeSave(action);
        eachModuleListener(listener -> listener.beforeSave(action));
        boolean status = false;
        if (moduleBean.beforeSaveAction(action)) {
            long recordId = entity.getMainData().getLong(1, "id");
            CheckResult result = saveEntity(module, menuCode, entity,
                    action.getActionType() == ModuleAction.ActionType.save ? recordId : 0,
                    actionParams(action.getActionType()));
            status = result != null && result.isPass();
            if (status) {
                id = result.getEntityId();
                action.setData(ModuleAction.ActionParam.id, id);
                SqlEntity saved = load(id, null);
                if (saved != null) {
                    setEntity(saved);
                }
                MessageUtil.postMessage(WebMessage.MessageType.SUCCESS, CawGlobal.getMess("saveSuccess"));
                // the warnings and infos that the checkers gave a save that passed
                for (CheckMsg msg : result.getMsgs()) {
                    MessageUtil.postMessage(MessageUtil.createMessage(msg));
                }
            } else {
                postMessages(result == null ? null : result.getMsgs());
            }
        }
        action.setData(ModuleAction.ActionParam.status, status);
        moduleBean.processModuleAction(action);
        moduleBean.afterSaved(action);
        eachModuleListener(listener -> listener.afterSaved(action));
        moduleBean.afterSaveAction(action);
        if (status) {
            // the saved record is opened as a read one, which the beans' read hooks prepare for the page
            readRecord(id);
        }
    }

    private void delete(ModuleAction action) {
        ModuleBean moduleBean = getModuleBean();
        boolean status = false;
        if (id > 0) {
            CheckResult result = deleteEntity(module, menuCode, id);
            status = result != null && result.isPass();
            if (!status) {
                postMessages(result == null ? null : result.getMsgs());
            }
        }
        action.setData(ModuleAction.ActionParam.status, status);
        moduleBean.processModuleAction(action);
        moduleBean.afterDelete(action);
        eachModuleListener(listener -> listener.afterDelete(action));
        moduleBean.afterDeleteAction(action);
        if (status) {
            createRecord();
        }
    }

    private interface ModuleListenerCall {
        void call(ModuleViewListener listener);
    }

    private void eachModuleListener(ModuleListenerCall call) {
        for (Object listener : getListeners()) {
            if (listener instanceof ModuleViewListener) {
                call.call((ModuleViewListener) listener);
            }
        }
    }

    /**
     * Hands a changed value to the bean and the listeners, then to the value change decorators
     * with the changed table column.
     */
    @Override
    public void valueChange(ValueChangeEvent event) {
        super.valueChange(event);
        Map<String, ValueChangeDto> changes = changeOf(event);
        notifyDecorator(ValueChangeDecorator.class,
                (decorator, params) -> decorator.handlerValueChangeEvent(event, changes, entity, this));
    }

    /**
     * The table column that a value change changed: an edit table's current cell, or the field of
     * the main table or a form table of a component named "table_field"; keyed "table.column".
     */
    private Map<String, ValueChangeDto> changeOf(ValueChangeEvent event) {
        Map<String, ValueChangeDto> changes = new LinkedHashMap<>();
        if (event.getComponent() == null || entity == null) {
            return changes;
        }
        String tableName;
        String columnName;
        int rowIndex;
        if (event.getComponent() instanceof EditTable) {
            EditTable table = (EditTable) event.getComponent();
            tableName = table.getTableName();
            columnName = table.getCellColumnName();
            rowIndex = columnName == null ? 0 : table.getModel().getRowIndex(table.getCellRowid());
        } else {
            String componentId = event.getComponent().getId();
            tableName = entity.getMainTableName();
            columnName = null;
            rowIndex = 1;
            List<String> tableNames = new java.util.ArrayList<>(entity.getSubDatas().keySet());
            tableNames.add(0, entity.getMainTableName());
            for (String name : tableNames) {
                SqlTable table = entity.getData(name);
                String column = componentId != null && componentId.startsWith(name + "_") ? componentId.substring(name.length() + 1)
                        : null;
                if (table != null && column != null && table.isFieldExist(column)) {
                    tableName = name;
                    columnName = column;
                    break;
                }
            }
        }
        if (columnName != null) {
            ValueChangeDto dto = new ValueChangeDto();
            dto.setChangeInWeb(true);
            dto.setTableName(tableName);
            dto.setColumnName(columnName);
            dto.setRowList(List.of(rowIndex));
            changes.put(tableName + "." + columnName, dto);
        }
        return changes;
    }
}
