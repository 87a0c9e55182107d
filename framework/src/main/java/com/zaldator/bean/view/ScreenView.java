package com.zaldator.bean.view;

import com.zaldator.bean.view.module.DialogModuleBaseBean;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FieldRight;
import com.zaldator.core.share.dto.FrameRight;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacPrintUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.core.share.util.ireport.ReportBaseDto;
import com.zaldator.core.share.meta.pr.CawReport;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.ActionMessage;
import com.zaldator.web.FieldLocator;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.lookup.LookupField;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.LookupAction;
import com.zaldator.web.util.MessageUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import com.zaldator.core.share.localinterface.general.FileLocal;
import com.zaldator.core.share.util.JNDILocator;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.RequestScoped;
import javax.faces.component.UICommand;
import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.component.UIViewRoot;
import javax.faces.component.visit.VisitResult;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;
import javax.ws.rs.core.Response;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.http.HttpResponse;

/**
 * The screen page (/WEB-INF/screen.xhtml), which shows every /view/&lt;bean&gt;.xhtml and every dialog page:
 * the screen's bean by its EL name (a dialog page names its bean in the request attribute "cawBean"), bound
 * to its controller once JSF has made it. On a module screen it shows the record's main fields as inputs
 * whose changes reach the bean through the controller (id "mainTable_field", as the beans read them), with
 * the lookup of each field that takes another record, the grids of the record's other tables, and the
 * record functions of the screen's menu item (New, Save, Save as, Delete, Open, Print, Preview, void). The
 * browser frame (caw.js) sends the page's commands (a lookup, a closed dialog, a frame action) through
 * {@link #command()}.
 */
@ManagedBean(name = "cawScreen")
@RequestScoped
public class ScreenView implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The request attribute in which a dialog page names its bean. */
    public static final String BEAN_ATTRIBUTE = "cawBean";
    /** The request attribute in which a screen's own page names the tables and main fields it shows its own way. */
    public static final String HIDE_ATTRIBUTE = "cawHide";
    /** The lookup dialog of a field or a cell. */
    public static final String LOOKUP_URL = "/view/dialog/lookup.faces";
    /** The request parameter of the page's command (see command()). */
    public static final String COMMAND_PARAM = "cawCmd";

    /** The dialog that edits a filter's criteria (FilterDialogBean). */
    public static final String FILTER_URL = "/view/dialog/filterDialog.faces";

    private static final Converter CONVERTER = new FieldConverter();

    private Object bean;
    private List<Grid> grids;
    private final Set<String> declared = new LinkedHashSet<>();

    /** The screen's bean name: the one the page names, else the view's file name. */
    public String getName() {
        FacesContext context = FacesContext.getCurrentInstance();
        Object named = context.getExternalContext().getRequestMap().get(BEAN_ATTRIBUTE);
        if (named != null) {
            return named.toString();
        }
        String viewId = context.getViewRoot().getViewId();
        String name = viewId.substring(viewId.lastIndexOf('/') + 1);
        return name.endsWith(".xhtml") ? name.substring(0, name.length() - ".xhtml".length()) : name;
    }

    public String getTitle() {
        ViewController controller = getController();
        if (controller instanceof DialogController) {
            Object title = ((DialogController) controller).getDialog().getOptions().get("title");
            return title == null || title.toString().isEmpty() ? getName() : title.toString();
        }
        String menuCode = controller instanceof FrameController ? ((FrameController) controller).getMenuCode()
                : FacesUtil.getRequestParamMap().get("menuCode");
        MenuItemConfig menu = menuCode == null || menuCode.isEmpty() ? null : CawGlobal.getNavMenu(menuCode);
        return menu == null ? messOr("ce01_core." + getName(), getName()) : CawGlobal.getMess(menu.getMessCode());
    }

    /** The screen's bean, as JSF makes it; its controller is bound before the page is rendered (bind). */
    public Object getBean() {
        if (bean == null) {
            FacesContext context = FacesContext.getCurrentInstance();
            bean = context.getApplication().evaluateExpressionGet(context, "#{" + getName() + "}", Object.class);
        }
        return bean;
    }

    /**
     * Binds the screen's bean to the controller that the request opens, once the page's components exist (the
     * beans look them up as they initialize): a module's or a frame's bean, a dialog's, or a view listener that
     * is a dialog's bean.
     */
    private void bind() {
        Object viewBean = getBean();
        if (viewBean instanceof ModuleBean && ((ModuleBean) viewBean).controller == null) {
            ((ModuleBean) viewBean).bindController();
        } else if (viewBean instanceof ViewBean && ((ViewBean) viewBean).controller == null) {
            ((ViewBean) viewBean).bindController();
        } else if (viewBean instanceof com.zaldator.web.ViewListener && WebUtil.getViewController() == null) {
            ViewController.create(viewBean, FacesUtil.getRequestParamMap()).bind(viewBean);
        }
    }

    /** The controller of the screen's bean, once bound. */
    public ViewController getController() {
        Object viewBean = getBean();
        return viewBean instanceof ModuleBean ? ((ModuleBean) viewBean).controller
                : viewBean instanceof ViewBean ? ((ViewBean) viewBean).controller : WebUtil.getViewController();
    }

    /**
     * The module of a module screen: its controller's, or before it is bound the one of the request's menu item, as
     * ModuleController finds it.
     */
    private static final Map<String, String> REMARK_TYPES = Map.of("tradeTerm", "tTerm", "payTerm", "pTerm",
            "packing", "packing", "shipMark", "shipMark");

    private Module getModuleInfo() {
        if (!(getBean() instanceof ModuleBean)) {
            return null;
        }
        ViewController controller = getController();
        String module = controller instanceof ModuleController ? ((ModuleController) controller).getModule() : null;
        if (module == null) {
            String menuCode = FacesUtil.getRequestParamMap().get("menuCode");
            MenuItemConfig menu = menuCode == null || menuCode.isEmpty() ? null : CawGlobal.getNavMenu(menuCode);
            module = menu != null && menu.getModule() != null && !menu.getModule().isEmpty() ? menu.getModule() : menuCode;
        }
        Module info = module == null ? null : CawGlobal.getModule(module);
        return info == null || info.getMainTable() == null || info.getMainTable().isEmpty() ? null : info;
    }

    public boolean isModule() {
        return getModuleInfo() != null;
    }

    public boolean isDialog() {
        return getController() instanceof DialogController;
    }

    private SqlEntity getEntity() {
        if (getBean() instanceof DialogModuleBaseBean) {
            // a dialog of a module's record (a saved setting): its page names the fields it shows
            return ((DialogModuleBaseBean) getBean()).getEntity();
        }
        return isModule() ? ((ModuleBean) getBean()).getEntity() : null;
    }

    private SqlTable getMainData() {
        return isModule() ? ((ModuleBean) getBean()).getMainData() : null;
    }

    public String getMainTable() {
        Module module = getModuleInfo();
        return module == null ? "" : module.getMainTable();
    }

    /** The columns of a table in the data dictionary, which the page is built from before the record is read. */
    private static List<String> columns(String tableName) {
        DdTable table = tableName == null || tableName.isEmpty() ? null : CawGlobal.getDDTable(tableName);
        return table == null || table.getColumn() == null ? new ArrayList<>() : new ArrayList<>(table.getColumn().keySet());
    }

    /** The main table's fields but its id, which the Open box shows, and those the page shows its own way (cawHide). */
    public List<String> getMainFields() {
        List<String> fields = columns(getMainTable());
        fields.remove("id");
        fields.removeAll(getHidden());
        return fields;
    }

    /** The record's tables and main fields that the page shows its own way (request attribute cawHide). */
    private List<String> getHidden() {
        Object hidden = FacesContext.getCurrentInstance().getExternalContext().getRequestMap().get(HIDE_ATTRIBUTE);
        return hidden == null ? Collections.emptyList() : java.util.Arrays.asList(hidden.toString().split(","));
    }

    /** Row 1 of the main table, by field name, in the fields' types. */
    public Map<String, Object> getMain() {
        return row(getMainData(), 1);
    }

    /** Row 1 of a table of the record (the main table, or a form table: a table of one row), by field name. */
    public Map<String, Object> form(String tableName) {
        return row(table(tableName), 1);
    }

    private SqlTable table(String tableName) {
        SqlEntity entity = getEntity();
        return entity == null ? null : tableName == null || tableName.isEmpty() || tableName.equals(entity.getMainTableName())
                ? entity.getMainData() : entity.getData(tableName);
    }

    /**
     * The record's form tables (module tables of cpnType "form", which hold one row), whose fields the page shows
     * as the main fields, with component ids "table_field"; none that the page shows its own way (cawHide).
     */
    public List<String> getFormTables() {
        List<String> forms = new ArrayList<>();
        Module module = getModuleInfo();
        if (module != null) {
            for (com.zaldator.core.share.meta.module.MdTable table : module.getTable().values()) {
                if (com.zaldator.core.share.meta.module.MdTable.cpnType_form.equals(table.getCpnType())
                        && !table.getName().equals(module.getMainTable()) && !getHidden().contains(table.getName())) {
                    forms.add(table.getName());
                }
            }
        }
        return forms;
    }

    /** The fields of a form table but its keys. */
    public List<String> formFields(String tableName) {
        List<String> fields = columns(tableName);
        fields.removeAll(java.util.Arrays.asList("id", "hId"));
        return fields;
    }

    /** The view's variables, by name, as the inputs of a screen's own page read and write them. */
    public Map<String, Object> getVars() {
        ViewController controller = getController();
        return new AbstractMap<String, Object>() {
            @Override
            public Object get(Object key) {
                return controller == null ? null : controller.getVariable((String) key);
            }

            @Override
            public Object put(String key, Object value) {
                Object old = get(key);
                controller.setVariable(key, value);
                return old;
            }

            @Override
            public Set<Entry<String, Object>> entrySet() {
                return Collections.emptySet();
            }
        };
    }

    private static Map<String, Object> row(SqlTable table, int rec) {
        return new AbstractMap<String, Object>() {
            @Override
            public Object get(Object field) {
                return table == null || !table.isFieldExist((String) field) ? null : table.getObject(rec, (String) field);
            }

            @Override
            public Object put(String field, Object value) {
                Object old = get(field);
                if (table != null) {
                    table.setValue(rec, field, value);
                }
                return old;
            }

            @Override
            public Set<Entry<String, Object>> entrySet() {
                Set<Entry<String, Object>> entries = new LinkedHashSet<>();
                for (String field : table.getFieldsName()) {
                    entries.add(new SimpleEntry<>(field, get(field)));
                }
                return entries;
            }
        };
    }

    /**
     * The module of the templates of a remark field of the record's remark table (its module's param remTable), as
     * MacBeanUtil reads them back, or "": the page gives such a field its commands (w:remark).
     */
    public String remarkType(String tableName, String field) {
        Module module = getModuleInfo();
        if (module == null || module.getParam() == null || !tableName.equals(module.getParam().get("remTable"))) {
            return "";
        }
        return REMARK_TYPES.getOrDefault(field, "");
    }

    /**
     * The label of a table's column: its message in the data dictionary, else (a table of the bean's own) the
     * message that the dictionary gives a column of that name (ce01_core.name), else its name.
     */
    public String label(String tableName, String field) {
        return columnLabel(tableName, field);
    }

    /** label, for the components that show a table's columns (a grid's headings). */
    public static String columnLabel(String tableName, String field) {
        DdColumn column = ddColumn(tableName, field);
        return messOr(column == null ? "ce01_core." + field : column.getMess(), field);
    }

    /**
     * The label of a table (a grid's heading, a message's row): its message in the data dictionary, else (a table
     * of the bean's own) the message ce01_core.name, else its name.
     */
    public String tableLabel(String tableName) {
        DdTable table = tableName == null ? null : CawGlobal.getDDTable(tableName);
        return messOr(table == null ? "ce01_core." + tableName : table.getMess(), tableName);
    }

    /** The text of the message, else (no message, or one without a text) the name. */
    private static String messOr(String mess, String name) {
        return mess == null || mess.isEmpty() || CawGlobal.getMess(mess).equals(mess) ? name : CawGlobal.getMess(mess);
    }

    public String mess(String code) {
        return CawGlobal.getMess(code);
    }

    private static DdColumn ddColumn(String tableName, String field) {
        DdTable table = tableName == null ? null : CawGlobal.getDDTable(tableName);
        return table == null || table.getColumn() == null ? null : table.getColumn().get(field);
    }

    /** The search that a table's column looks up (its lookup pattern), or null. */
    public static String lookupType(String tableName, String field) {
        DdColumn column = ddColumn(tableName, field);
        String pattern = column == null ? null : column.getDefPattern();
        if (pattern == null || pattern.isEmpty() || !(CawGlobal.getPattern(pattern) instanceof LookupPattern)) {
            return null;
        }
        return pattern;
    }

    /** The fixed values that a table's column offers (the items of its options pattern), or null. */
    public static ArrayList<ComboOption> options(String tableName, String field) {
        DdColumn column = ddColumn(tableName, field);
        String pattern = column == null ? null : column.getDefPattern();
        CawPattern options = pattern == null || pattern.isEmpty() ? null : CawGlobal.getPattern(pattern);
        if (!(options instanceof OptionsPattern) || ((OptionsPattern) options).getItems().isEmpty()) {
            return null;
        }
        ArrayList<ComboOption> list = new ArrayList<>();
        for (OptionItem item : ((OptionsPattern) options).getItems()) {
            ComboOption option = new ComboOption();
            option.setValue(item.getValue());
            option.setLabel(item.getLabel());
            list.add(option);
        }
        return list;
    }

    /**
     * The records of a lookup as the options of a select (value: id, label: code and description), searched as
     * the lookup dialog searches them for the component componentId from source: decorated by the view
     * (lookupParameter, lookupData).
     */
    public List<SelectItem> lookupItems(String lookupType, String componentId, String source) {
        StParameter param = new StParameter();
        param.setStSearch(lookupType);
        param.setBeId(getBeId());
        param.setQuickSearchStr("");
        LookupDecorateEvent event = new LookupDecorateEvent(componentId,
                new LookupAction(lookupType, source, componentId, 1, param), param);
        getController().lookupParameter(event);
        event.setSource(StLookupLib.getStResult(param).getResultTable());
        getController().lookupData(event);
        SqlTable records = (SqlTable) event.getSource();
        List<SelectItem> items = new ArrayList<>();
        for (int row = 1; records != null && row <= records.size(); row++) {
            items.add(new SelectItem(records.getLong(row, "id"), records.getValueStr(row, "code")
                    + (records.isFieldExist("desc") ? " " + records.getValueStr(row, "desc") : "")));
        }
        return items;
    }

    /**
     * The list that a map holds under a key, as a property "list" of type List, for a select of many (JSF gives an
     * untyped value, such as a map's entry, an array).
     */
    public ListEntry listAt(Map<Object, List<Object>> map, Object key) {
        return new ListEntry(map, key);
    }

    /** A map's list under a key: its "list" reads and replaces it. */
    public static class ListEntry {

        private final Map<Object, List<Object>> map;
        private final Object key;

        ListEntry(Map<Object, List<Object>> map, Object key) {
            this.map = map;
            this.key = key;
        }

        public List<Object> getList() {
            return map.get(key);
        }

        public void setList(List<Object> list) {
            map.put(key, list);
        }
    }

    public boolean isLookup(String tableName, String field) {
        return lookupType(tableName, field) != null;
    }

    /** The user's right on a field of the screen (FieldRight's name): editable, readonly, censored or hidden. */
    public String fieldRight(String tableName, String field) {
        return fieldRight(getController(), tableName, field).name();
    }

    /**
     * The user's right on a column of a table of the view: the right that the roles give it on the screen's menu in the
     * view's business entity (the view data's right, UserLib.getRight); editable where they give none.
     */
    public static FieldRight fieldRight(ViewController controller, String tableName, String field) {
        Object viewData = controller == null ? null : controller.getVariable(ViewController.VIEW_DATA_VARIABLE);
        FrameRight right = viewData instanceof ModuleData ? ((ModuleData) viewData).getRight() : null;
        Map<String, FieldRight> fields = right == null ? null : right.getFieldRights().get(tableName);
        FieldRight level = fields == null ? null : fields.get(field);
        return level == null ? FieldRight.editable : level;
    }

    public boolean isBoolean(String tableName, String field) {
        return Boolean.class.equals(fieldType(tableName, field));
    }

    /** The converter of the inputs: the text of a value in the value's type, see FieldConverter. */
    public Converter getConverter() {
        return CONVERTER;
    }

    /* ---------------------------------------------- grids ---------------------------------------------- */

    /** A grid of the page: its component id and the table it shows. */
    public static class Grid implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String id;
        private final String table;

        public Grid(String id, String table) {
            this.id = id;
            this.table = table;
        }

        public String getId() {
            return id;
        }

        public String getTable() {
            return table;
        }
    }

    /**
     * The grids of the record's other tables that the page does not show already: a table that a module
     * parameter names as the main footer, the material or the process footer has the grid of that name, the
     * module's discount table the grid "discFooter", as the beans look them up; every other table the grid of
     * its own name; none for a table that the page shows itself (a w:grid of it, or named in "cawHide"). They are
     * found once a request, from the module's definition, when the page is built.
     */
    public List<Grid> getGrids() {
        if (grids != null) {
            return grids;
        }
        grids = new ArrayList<>();
        Module module = getModuleInfo();
        if (module == null) {
            return grids;
        }
        Set<String> shown = new LinkedHashSet<>(getHidden());
        shown.addAll(getFormTables());
        shown.addAll(declared);
        shown.add(module.getMainTable());
        Map<String, String> gridIds = new LinkedHashMap<>();
        if (module.getParam() != null) {
            for (String param : new String[] {"mainFooter", "matFooter", "processFooter", "multiFlowTable"}) {
                if (module.getParam().get(param) != null) {
                    gridIds.put(module.getParam().get(param), param);
                }
            }
            if (module.getParam().get("mainDisc") != null) {
                gridIds.put(module.getParam().get("mainDisc"), "discFooter");
            }
        }
        for (String table : module.getTable().keySet()) {
            if (!shown.contains(table)) {
                grids.add(new Grid(gridIds.getOrDefault(table, table), table));
            }
        }
        return grids;
    }

    /**
     * A grid that the page itself shows (w:grid, while the page is built): the screen page shows no other grid
     * of that table. Answers false, for the tag's test.
     */
    public boolean declareGrid(String tableName) {
        declared.add(tableName);
        return false;
    }

    /* --------------------------------------------- messages --------------------------------------------- */

    /**
     * The messages of this request, each with the fields it points at: "text", and "html" for one whose text is
     * HTML.
     */
    public List<Map<String, Object>> getMessages() {
        List<Map<String, Object>> messages = new ArrayList<>();
        for (Map.Entry<String, WebMessage> entry : FacesAssistant.getCurrentInstance().getMessages()) {
            WebMessage message = entry.getValue();
            StringBuilder text = new StringBuilder(message.getSummary() == null ? "" : message.getSummary());
            String detail = message.isDetailSet() && message.getDetail() != null ? message.getDetail() : "";
            // an html detail whose first line the summary begins with (a caller's heading of both) shows the rest
            int heading = message.isHtmlMessage() ? detail.indexOf("<br>") + 4 : 0;
            if (heading > 3 && text.toString().startsWith(detail.substring(0, heading))) {
                detail = detail.substring(heading);
            }
            if (!detail.isEmpty() && !text.toString().contains(detail)) {
                text.append(": ").append(detail);
            }
            String target = entry.getKey() == null ? null : targetLabel(entry.getKey());
            if (target != null && !text.toString().contains(target)) {
                text.append(" [").append(target).append("]");
            }
            if (message instanceof ActionMessage) {
                for (FieldLocator locator : ((ActionMessage) message).getLocator()) {
                    Object tableName = locator.getData().get("tableName");
                    Object colName = locator.getData().get("colName");
                    // the texts that the message gives its table and column (tableMess, colMess), else their labels
                    String tableMess = ConvertLib.toString(locator.getData().get("tableMess"));
                    String colMess = ConvertLib.toString(locator.getData().get("colMess"));
                    if (colName != null && !colName.toString().isEmpty()) {
                        text.append(" [").append(!colMess.isEmpty() ? CawGlobal.getMess(colMess)
                                : label(tableName == null ? null : tableName.toString(), colName.toString()));
                        int row = ConvertLib.toInteger(locator.getData().get("row"));
                        if (tableName != null && !tableName.equals(getMainTable()) && row > 0) {
                            text.append(", ").append(!tableMess.isEmpty() ? CawGlobal.getMess(tableMess)
                                    : tableLabel(tableName.toString())).append(" ").append(row);
                        }
                        text.append("]");
                    }
                }
            }
            Map<String, Object> shown = new LinkedHashMap<>();
            shown.put("text", text.toString());
            shown.put("html", message.isHtmlMessage());
            messages.add(shown);
        }
        return messages;
    }

    /** The field that a message posted for a component points at: a field, a grid's cell, else the id. */
    private String targetLabel(String componentId) {
        SqlEntity entity = getEntity();
        for (String tableName : entity == null ? Collections.<String>emptySet() : entity.getSubDatas().keySet()) {
            if (componentId.startsWith(tableName + "_") && table(tableName).isFieldExist(componentId.substring(tableName.length() + 1))) {
                return label(tableName, componentId.substring(tableName.length() + 1));
            }
        }
        if (!getMainTable().isEmpty() && componentId.startsWith(getMainTable() + "_")) {
            return label(getMainTable(), componentId.substring(getMainTable().length() + 1));
        }
        UIComponent component = WebUtil.findComponent(componentId);
        if (component instanceof EditTable && ((EditTable) component).getCellColumnName() != null) {
            EditTable grid = (EditTable) component;
            return label(grid.getTableName(), grid.getCellColumnName()) + ", " + grid.getTableName() + " " + grid.getCellRow();
        }
        // a button: its label
        if (component instanceof UICommand && ((UICommand) component).getValue() != null) {
            return ((UICommand) component).getValue().toString();
        }
        return componentId;
    }

    /**
     * The scripts that this request asks the browser to run, in order, each on its own, run for this window
     * (the frame's myApp.run, so that a dialog they open answers this view).
     */
    public String getScripts() {
        StringBuilder scripts = new StringBuilder("top.myApp.run(window, function () {\n");
        for (String script : FacesAssistant.getCurrentInstance().getScripts()) {
            scripts.append("try {").append(script).append("} catch (e) { console.error(e); }\n");
        }
        return scripts.append("});").toString();
    }

    /**
     * Before the page is rendered: the bean is bound to its controller (on the first request of the page, once its
     * components exist), and an input whose value the bean refused shows the value it keeps. A screen opened by its
     * address for a menu item the user may not visit (the menu lists only those he may; an address without a menu code
     * names the item of the page's name, but for a module's screen, whose module the code names), or on another page
     * than the item's, is refused before it is bound.
     */
    public void beforeRender() throws IOException {
        FacesContext context = FacesContext.getCurrentInstance();
        Map<String, String> params = FacesUtil.getRequestParamMap();
        MenuItemConfig menu = CawGlobal.getNavMenu(ConvertLib.toString(getBean() instanceof ModuleBean ? params.get("menuCode")
                : params.getOrDefault("menuCode", getName())));
        String page = menu == null ? null : menu.getSrc() == null || menu.getSrc().isEmpty() ? "cawModule" : menu.getSrc();
        if (!context.isPostback() && !params.containsKey(ViewController.DIALOG_ID_PARAM) && !params.containsKey("alertId")
                && !(getBean() instanceof DialogModuleBaseBean) && (!context.getViewRoot().getViewId().equals("/view/" + page + ".xhtml")
                || !WebUtil.getFrameRight(menu.getCode(), getBeId()).isVisit())) {
            context.getExternalContext().responseSendError(Response.Status.FORBIDDEN.getStatusCode(), CawGlobal.getMess("msg.noRight"));
            context.responseComplete();
            return;
        }
        bind();
        if (!context.isValidationFailed()) {
            return;
        }
        UIViewRoot root = context.getViewRoot();
        root.visitTree(javax.faces.component.visit.VisitContext.createVisitContext(context), (visit, component) -> {
            if (component instanceof UIInput && !((UIInput) component).isValid()) {
                ((UIInput) component).resetValue();
            }
            return VisitResult.ACCEPT;
        });
    }

    /* ------------------------------------------ record functions ------------------------------------------ */

    /** Whether the screen's menu item offers the function (funcs of navmenu.xml) and the user may run it. */
    public boolean func(String name) {
        if (!isModule()) {
            return false;
        }
        ViewController controller = getController();
        String menuCode = controller instanceof ModuleController ? ((ModuleController) controller).getMenuCode()
                : FacesUtil.getRequestParamMap().get("menuCode");
        MenuItemConfig menu = menuCode == null ? null : CawGlobal.getNavMenu(menuCode);
        if (menu == null || !menu.withFunc(name)) {
            return false;
        }
        com.zaldator.core.share.dto.FrameRight right = WebUtil.getFrameRight(menuCode, getBeId());
        switch (name) {
            case "SAVE_NEW":
                return right != null && right.isSave_new();
            case "SAVE":
                return right != null && right.isSave();
            case "saveAs":
                return right != null && right.isSaveAs();
            case "delete":
                return right != null && right.isDelete();
            case "Print":
                return right != null && right.isPrint();
            case "Preview":
                return right != null && right.isPreview();
            default:
                return true;
        }
    }

    /**
     * The record functions that the screen's menu item offers the user, in the toolbar's order, each with the
     * frame action that runs it: New (create), Save, Save as, Delete, Print, Preview, and void, which reaches
     * the bean as its command; the void's background work is taken by the bean's command "afterVoid".
     */
    public List<Map<String, String>> getFunctions() {
        List<Map<String, String>> functions = new ArrayList<>();
        String[][] all = {{"SAVE_NEW", "create", "New"}, {"SAVE", "save", "Save"}, {"saveAs", "saveAs", "Save as"},
                {"delete", "delete", "Delete"}, {"Print", "print", "Print"}, {"Preview", "preview", "Preview"},
                {"void", "void", CawGlobal.getMess("void")}};
        for (String[] function : all) {
            if (func(function[0]) || ("save".equals(function[1]) && func("SAVE_NEW"))) {
                Map<String, String> shown = new LinkedHashMap<>();
                shown.put("action", function[1]);
                shown.put("label", function[2]);
                shown.put("after", "void".equals(function[1]) ? "afterVoid" : "");
                functions.add(shown);
            }
        }
        return functions;
    }

    /** Whether the bean holds the toolbar's function for the record on screen (its ToolbarStatus, as a voided record's Save and Delete). */
    public boolean held(String action) {
        Object status = getController() == null ? null : getController().getVariable("ToolbarStatus");
        if (!(status instanceof com.zaldator.bean.dto.ToolbarStatus)) {
            return false;
        }
        com.zaldator.bean.dto.ToolbarStatus toolbar = (com.zaldator.bean.dto.ToolbarStatus) status;
        switch (action) {
            case "create":
                return toolbar.getCreate().isDisable();
            case "save":
                return toolbar.getSave().isDisable();
            case "saveAs":
                return toolbar.getSaveAs().isDisable();
            case "delete":
                return toolbar.getDelete().isDisable();
            case "print":
            case "preview":
                return toolbar.getPrint().isDisable();
            default:
                return false;
        }
    }

    private void run(ModuleAction.ActionType type, Object param) {
        ((ModuleBean) getBean()).getController().runModuleAction(new ModuleAction(type, param));
    }

    /**
     * Prints (and previews) the saved record on screen with its module's report (report.xml: the report of the module's
     * provider), in the print setting that the module's print screens take (printSettingId), through MacPrintUtil,
     * which opens the printed PDF in the browser; the listeners may refuse it.
     */
    private void print(ModuleAction.ActionType type) {
        ModuleController controller = (ModuleController) getController();
        ModuleAction action = new ModuleAction(type, null);
        for (Object listener : controller.getListeners()) {
            if (listener instanceof ModuleViewListener && !((ModuleViewListener) listener).beforeAction(action)) {
                return;
            }
        }
        List<String> providers = CawGlobal.getProviderCodeByModule(controller.getModule());
        CawReport report = providers == null || providers.isEmpty() ? null
                : CawGlobal.getReportByProviderCode(providers.get(0));
        if (controller.getId() == 0 || report == null || report.getReportDto() == null
                || !(getBean() instanceof MacModuleBean)) {
            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("printFail"));
            return;
        }
        try {
            long settingId = printSettingId(controller, report);
            SqlEntity setting = settingId > 0 ? MacBeanUtil.readModuleEntity("printSetting", settingId) : null;
            String settingInfo = setting == null || setting.getMainData().size() == 0 ? ""
                    : setting.getMainData().getString(1, "settingInfo");
            ReportBaseDto dto = settingInfo.isEmpty()
                    ? (ReportBaseDto) Class.forName(report.getReportDto()).getDeclaredConstructor().newInstance()
                    : (ReportBaseDto) JSON.parseObject(settingInfo, Class.forName(report.getReportDto()));
            dto.setBeId(controller.getBeId());
            ViewController previous = controller.enter();
            try {
                MacPrintUtil.printPdf(report.getProviderCode(), report.getCode(), dto,
                        ((MacModuleBean) getBean()).getModuleDelegate(), Collections.singleton(controller.getId()), action);
            } finally {
                ViewController.release(previous);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(report.getReportDto(), e);
        }
    }

    /**
     * The print setting that the module's print screens take (MacModuleReportBean.readUserDefault): the user's default
     * of the report, else the business entity's default of the menu's report (printcountsetting); 0 for none.
     */
    private static long printSettingId(ModuleController controller, CawReport report) {
        RestfulWs ws = WsFactory.createWS("printSetting/loadUserDefFormat", WsType.get);
        ws.addQueryParam("beId", String.valueOf(controller.getBeId()));
        ws.addQueryParam("module", controller.getModule());
        ws.addQueryParam("provider", report.getCode());
        HttpResponse response = ws.sendRequest();
        long id = WsFactory.isResponseOK(response)
                ? JSON.parseObject(WsFactory.resolveResponse(response), SqlTable.class).getLong(1, "settingId") : 0;
        if (id > 0) {
            return id;
        }
        ws = WsFactory.createWS("printSetting/loadGlobalDefaultFormat", WsType.get);
        ws.addQueryParam("beId", String.valueOf(controller.getBeId()));
        ws.addQueryParam("menuCode", controller.getMenuCode());
        ws.addQueryParam("provider", report.getProviderCode());
        response = ws.sendRequest();
        return WsFactory.isResponseOK(response) ? ConvertLib.toLong(WsFactory.resolveResponse(response)) : 0;
    }

    /* ------------------------------------------ the page's commands ------------------------------------------ */

    /**
     * A command of the browser frame (request parameter cawCmd): "dialogCallback:key" once a dialog that this
     * view opened is closed, "lookup:componentId:field:table[:lookupType]" for the lookup of a field of the main or a form table (by default its column's pattern), "cellLookup:gridId" for the
     * lookup of the grid's current cell, "varLookup:name:lookupType" for the lookup of a view variable,
     * "listLookup:property:lookupType[:componentId]" for the records of a bean's property, or else of the view variable
     * of that name or of a property of it ("variable.property"; a list of records; the lookup is the component
     * componentId's, and the list, once they join it, is that component's value change),
     * "upload:property" for the file posted in the page's file input cawFile (its id joins the bean's property, a list
     * of file ids), "pick:componentId:lookupType" for the records of a search picked into a text (a remark's templates:
     * the bean's dialogCallback takes them as the dialog of the component's id), "after:command"
     * for the command that takes the result of background work (with its longReqKey), "event:command" for a command
     * that the bean's script asks for (myView.triggerAction), "action:name" or
     * "action:read:id" for a frame action (a record function:
     * create, read, save, saveAs, delete, refresh, print, preview, and void, which reaches the bean as its
     * command).
     */
    public void command(ActionEvent event) {
        String command = FacesUtil.getRequestParamMap().get(COMMAND_PARAM);
        if (command == null || command.isEmpty()) {
            return;
        }
        String[] parts = command.split(":", 3);
        ViewController controller = getController();
        switch (parts[0]) {
            case "dialogCallback":
                controller.fireDialogCallback(parts[1]);
                break;
            case "lookup":
                String[] target = command.split(":");
                String tableName = target.length > 3 ? target[3] : getMainTable();
                openLookup(target[1], target[2], tableName, target.length > 4 ? target[4] : lookupType(tableName, target[2]));
                break;
            case "varLookup":
                openLookup(parts[1], parts[1], null, parts[2]);
                break;
            case "listLookup":
                String[] list = command.split(":");
                CawDialog listDialog = lookupDialog(list.length > 3 ? list[3] : list[1], list[2], list[1], 1);
                listDialog.addParam("multiSelect", true);
                listDialog.setCallback(new ListLookupCallback(list[1], list.length > 3 ? list[3] : null));
                WebUtil.showDialog(listDialog);
                break;
            case "upload":
                upload(controller.getBean(), parts[1]);
                break;
            case "pick":
                CawDialog pickDialog = lookupDialog(parts[1], parts[2], parts[1], 1);
                pickDialog.addParam("multiSelect", true);
                pickDialog.addParam("sourceId", "");
                WebUtil.showDialog(pickDialog);
                break;
            case "cellLookup":
                openCellLookup((EditTable) WebUtil.findComponent(parts[1]));
                break;
            case "filter":
                String[] filter = command.split(":");
                CawDialog filterDialog = new CawDialog(FILTER_URL, filter[1]);
                try {
                    filterDialog.addParam("cond", (Serializable) propertyOrVariable(controller, filter[1]));
                    filterDialog.addParam("fields", (Serializable) propertyOrVariable(controller, filter[2]));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                filterDialog.setCallback(new FilterCallback(filter[1]));
                WebUtil.showDialog(filterDialog);
                break;
            case "after":
            case "event":
                controller.actionPerformed(event.getComponent(), parts[1]);
                break;
            case "action":
                if ("read".equals(parts[1])) {
                    ((ModuleController) controller).readRecord(parts.length > 2 ? ConvertLib.toLong(parts[2]) : 0);
                } else if ("print".equals(parts[1]) || "preview".equals(parts[1])) {
                    print(ModuleAction.ActionType.print);
                } else if ("void".equals(parts[1])) {
                    controller.actionPerformed(event.getComponent(), "void");
                } else {
                    run(ModuleAction.ActionType.valueOf(parts[1]), null);
                }
                break;
            default:
                break;
        }
    }

    /** Keeps the file posted in the input cawFile in the program's file store; its id joins the bean's list of file ids. */
    private void upload(Object target, String property) {
        try {
            Part part = ((HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest()).getPart("cawFile");
            if (part == null || part.getSize() == 0) {
                return;
            }
            File file = File.createTempFile("caw", ".upload");
            try (InputStream input = part.getInputStream()) {
                Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Response response = JNDILocator.getInstance().lookupEJB("FileEJB", FileLocal.class)
                        .uploadFile(file, part.getSubmittedFileName());
                if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                    MessageUtil.postMessage(WebMessage.MessageType.ERROR, ConvertLib.toString(response.getEntity()));
                    return;
                }
                ((List<Long>) PropertyUtils.getProperty(target, property)).add(ConvertLib.toLong(response.getEntity()));
            } finally {
                file.delete();
            }
        } catch (IOException | ServletException | NamingException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens the lookup of a field of the main or a form table, or (no table) of a view variable; picking a record
     * sets it.
     */
    private void openLookup(String componentId, String field, String tableName, String lookupType) {
        CawDialog dialog = lookupDialog(componentId, lookupType, field, 1);
        dialog.setCallback(new FieldLookupCallback(componentId, tableName, field));
        WebUtil.showDialog(dialog);
    }

    /**
     * Opens the lookup of the grid's current cell; picking a record sets the cell. A column set multiSelect picks several
     * records, which the cell's change has as its lookup result.
     */
    private void openCellLookup(EditTable grid) {
        if (grid == null || grid.getCellColumnName() == null) {
            return;
        }
        int rowIndex = grid.getCellRow();
        String column = grid.getCellColumnName();
        String lookupType = grid.getCellLookupType(rowIndex, column);
        CawDialog dialog = lookupDialog(grid.getId(), lookupType, column, rowIndex);
        dialog.addParam("multiSelect", grid.getColumn(column) != null
                && ConvertLib.toBoolean(grid.getColumn(column).getAttribute("multiSelect")));
        dialog.setCallback(new CellLookupCallback(grid.getId(), grid.getCellRowid(), column));
        WebUtil.showDialog(dialog);
    }

    private CawDialog lookupDialog(String sourceId, String lookupType, String from, int rowIndex) {
        CawDialog dialog = new CawDialog(LOOKUP_URL, sourceId);
        dialog.addParam("lookupType", lookupType);
        dialog.addParam("sourceId", sourceId);
        dialog.addParam("from", from);
        dialog.addParam("rowIndex", rowIndex);
        dialog.addParam("multiSelect", false);
        dialog.addParam("beId", getBeId());
        dialog.setOption("title", CawGlobal.getMess(lookupType));
        return dialog;
    }

    /**
     * The record picked in a field's lookup: its id goes into the field (of the main or a form table, or with no
     * table the view variable and the property the input binds), whose change reaches the bean.
     */
    static class FieldLookupCallback implements com.zaldator.web.config.DialogCallback, Serializable {

        private static final long serialVersionUID = 1L;

        private final String componentId;
        private final String tableName;
        private final String field;

        FieldLookupCallback(String componentId, String tableName, String field) {
            this.componentId = componentId;
            this.tableName = tableName;
            this.field = field;
        }

        @Override
        public void processAction(CawDialog dialog) {
            if (dialog.getCloseStatus() != DialogObject.DialogStatus.OK || !(dialog.getCloseObject() instanceof Map)) {
                return;
            }
            // an input of a repeated row (ui:repeat: the batch generation's options) is taken in the row where it is
            // shown, where the expression of its value is read
            FacesContext context = FacesContext.getCurrentInstance();
            boolean[] taken = {false};
            if (context != null) {
                context.getViewRoot().visitTree(javax.faces.component.visit.VisitContext.createVisitContext(context, null,
                        java.util.EnumSet.of(javax.faces.component.visit.VisitHint.SKIP_UNRENDERED)), (visit, component) -> {
                    if (!componentId.equals(component.getId()) || !(component instanceof UIInput)) {
                        return VisitResult.ACCEPT;
                    }
                    take(dialog, (UIInput) component);
                    taken[0] = true;
                    return VisitResult.COMPLETE;
                });
            }
            if (!taken[0]) {
                UIInput input = WebUtil.findComponent(componentId);
                if (input == null) {
                    input = new UIInput();
                    input.setId(componentId);
                }
                take(dialog, input);
            }
        }

        private void take(CawDialog dialog, UIInput input) {
            ViewController controller = ViewController.getCurrent();
            SqlTable main = tableName == null ? null : ((ModuleController) controller).getEntity().getData(tableName);
            Object newValue = ((Map<?, ?>) dialog.getCloseObject()).get("id");
            if (input instanceof LookupField && dialog.getCloseObject() instanceof JSONObject) {
                ((LookupField) input).setRequestData((JSONObject) dialog.getCloseObject());
            }
            Object oldValue = main == null ? controller.getVariable(field) : main.getValue(1, field);
            Object taken = main != null ? typed(main, field, newValue)
                    : oldValue instanceof Number || oldValue == null ? ConvertLib.toLong(newValue) : newValue;
            if (!controller.validateValue(new ValidateEvent(input, taken))) {
                return;
            }
            if (main == null) {
                controller.setVariable(field, taken);
                // an input of a bean's property (w:input) takes the record as a typed code is taken
                if (input.getValueExpression("value") != null) {
                    input.getValueExpression("value").setValue(FacesContext.getCurrentInstance().getELContext(), taken);
                }
            } else {
                main.setValue(1, field, taken);
            }
            input.resetValue();
            controller.valueChange(new com.zaldator.web.ValueChangeEvent(new ValueChangeEvent(input, oldValue, taken)));
        }
    }

    /**
     * The records picked in a cell's lookup: the first one's id (or, in a text cell that holds no id, its field of the
     * cell's column) goes into the cell, as the grid's value change.
     */
    static class CellLookupCallback implements com.zaldator.web.config.DialogCallback, Serializable {

        private static final long serialVersionUID = 1L;

        private final String gridId;
        private final String rowId;
        private final String column;

        CellLookupCallback(String gridId, String rowId, String column) {
            this.gridId = gridId;
            this.rowId = rowId;
            this.column = column;
        }

        @Override
        public void processAction(CawDialog dialog) {
            if (dialog.getCloseStatus() != DialogObject.DialogStatus.OK || !(dialog.getCloseObject() instanceof Map)) {
                return;
            }
            EditTable grid = WebUtil.findComponent(gridId);
            SqlTable picked = (SqlTable) ((Map<?, ?>) dialog.getCloseObject()).get("data");
            if (grid == null || picked == null || picked.size() == 0) {
                return;
            }
            grid.setCellRowid(rowId);
            grid.setCellColumnName(column);
            grid.setLookupResult(picked);
            // a text cell that holds no id (a payment's payee, of its vendor's payees) takes the picked record's field of its
            // name, or the one that its column shows (lookupShowField: a journal line's description, its memo's desc)
            SqlTable table = grid.getModel() == null ? null : grid.getModel().getTable();
            Object showField = grid.getColumn(column) == null ? null : grid.getColumn(column).getAttribute("lookupShowField");
            String field = showField == null || "code".equals(showField) ? column : showField.toString();
            boolean text = table != null && table.isFieldExist(column) && table.getField(column).getFieldClass() == String.class
                    && !column.endsWith("Id") && picked.isFieldExist(field);
            grid.changeCell(picked.getValue(1, text ? field : "id"), false);
        }
    }

    /**
     * The records picked in the lookup of a bean's property (or else of the view variable of that name), a list of
     * records: those it lacks join it, and the list is the value change of the component named with the command, if any.
     */
    static class ListLookupCallback implements com.zaldator.web.config.DialogCallback, Serializable {

        private static final long serialVersionUID = 1L;

        private final String property;
        private final String componentId;

        ListLookupCallback(String property, String componentId) {
            this.property = property;
            this.componentId = componentId;
        }

        @Override
        public void processAction(CawDialog dialog) {
            if (dialog.getCloseStatus() != DialogObject.DialogStatus.OK || !(dialog.getCloseObject() instanceof Map)) {
                return;
            }
            SqlTable picked = (SqlTable) ((Map<?, ?>) dialog.getCloseObject()).get("data");
            try {
                List<StLookupDto> list = (List<StLookupDto>) propertyOrVariable(ViewController.getCurrent(), property);
                for (int row = 1; picked != null && row <= picked.size(); row++) {
                    StLookupDto dto = new StLookupDto();
                    dto.setId(picked.getLong(row, "id"));
                    dto.setCode(picked.getString(row, "code"));
                    dto.setDesc(picked.isFieldExist("desc") ? picked.getString(row, "desc") : "");
                    if (list.stream().noneMatch(item -> item.getId() == dto.getId())) {
                        list.add(dto);
                    }
                }
                if (componentId != null) {
                    UIInput input = new UIInput();
                    input.setId(componentId);
                    ViewController.getCurrent().valueChange(new com.zaldator.web.ValueChangeEvent(new ValueChangeEvent(input, null, list)));
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The filter that the filter dialog answered replaces the bean's property that it edited. */
    static class FilterCallback implements com.zaldator.web.config.DialogCallback, Serializable {

        private static final long serialVersionUID = 1L;

        private final String property;

        FilterCallback(String property) {
            this.property = property;
        }

        @Override
        public void processAction(CawDialog dialog) {
            if (dialog.getCloseStatus() != DialogObject.DialogStatus.OK || dialog.getCloseObject() == null) {
                return;
            }
            ViewController controller = ViewController.getCurrent();
            if (!PropertyUtils.isWriteable(controller.getBean(), property)) {
                controller.setVariable(property, dialog.getCloseObject());
                return;
            }
            try {
                PropertyUtils.setProperty(controller.getBean(), property, dialog.getCloseObject());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A condition or its fields that the filter dialog edits, or a list of records that a list lookup fills: the bean's
     * property of that name, or, where the bean has none, the view variable of that name (a listener's, as
     * VatVenListener keeps its condition, or a dialog's, as BatchPriceDescDefOri keeps its modules).
     */
    private static Object propertyOrVariable(ViewController controller, String name) throws ReflectiveOperationException {
        if (!PropertyUtils.isReadable(controller.getBean(), name)) {
            int dot = name.indexOf('.');
            return dot < 0 ? controller.getVariable(name)
                    : PropertyUtils.getProperty(controller.getVariable(name.substring(0, dot)), name.substring(dot + 1));
        }
        return PropertyUtils.getProperty(controller.getBean(), name);
    }

    private static Object typed(SqlTable table, String field, Object value) {
        return table.isFieldExist(field) ? SqlTable.convert(table.getField(field), value) : value;
    }

    /**
     * The text of an input in the type of the value it edits: the value's own type, else the type the
     * input's "cawType" attribute names (a main field's), else text.
     */
    public static class FieldConverter implements Converter, Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public Object getAsObject(FacesContext context, UIComponent component, String text) {
            Class<?> type = null;
            Object current = component instanceof UIInput ? ((UIInput) component).getValue() : null;
            if (current != null) {
                type = current.getClass();
            } else if (component.getAttributes().get("cawType") instanceof Class) {
                type = (Class<?>) component.getAttributes().get("cawType");
            }
            String lookupType = component instanceof LookupField ? ((LookupField) component).getLookupType() : null;
            String shown = lookupType == null ? null : getAsString(context, component, current);
            if (lookupType != null && current instanceof Number && text.equals(shown)) {
                return current; // the shown code of its record, unchanged
            }
            if (lookupType != null && !lookupType.isEmpty() && !text.trim().isEmpty() && !text.equals(shown)) {
                // a lookup field holds the id of its record (as its lookup's pick gives it): a typed text is the code of
                // a record that the lookup lists, or the id of a record that it lists, else refused
                String id = component.getId();
                SqlTable record = EditTable.lookupRecord(lookupType, id, id.substring(id.indexOf('_') + 1), 1, text);
                Object typed = record.size() > 0 ? record.getValue(1, "id") : text.trim().matches("\\d{1,18}")
                        && EditTable.lookupRecord(lookupType, id, id.substring(id.indexOf('_') + 1), 1, text, true).size() > 0
                        ? text.trim() : null;
                if (typed == null) {
                    MessageUtil.postMessage(component, WebMessage.MessageType.ERROR, CawGlobal.getMess("msg.invalidValue"));
                    throw new ConverterException();
                }
                text = ConvertLib.toString(typed);
            }
            return type == null || type == String.class ? text : SqlTable.convert(new SqlTableField("value", type), text);
        }

        @Override
        public String getAsString(FacesContext context, UIComponent component, Object value) {
            // a lookup field (not a combo) shows the code of its record, as a grid's cell does, where it has one
            LookupField field = component instanceof LookupField ? (LookupField) component : null;
            StLookupDto dto = value instanceof Number && field != null && field.getLookupType() != null && !field.getLookupType().isEmpty()
                    && field.getDataOption().isEmpty() ? field.getLookupDto() : null;
            return dto != null && dto.getCode() != null && !dto.getCode().isEmpty() ? dto.getCode() : ConvertLib.toString(value);
        }
    }

    /** The type of a field of the main or a form table, which its input's converter takes a typed text to. */
    public Class<?> fieldType(String tableName, String field) {
        DdColumn column = ddColumn(tableName == null || tableName.isEmpty() ? getMainTable() : tableName, field);
        return column == null ? String.class : column.getValueClass();
    }

    /** The callback parameters of this request (a background work's longReqKey, ...), as JSON for the frame. */
    public String getCallbackParams() {
        return JSON.toJSONString(FacesAssistant.getCurrentInstance().getCallbackParams());
    }

    /** The business entity of the screen, as the page's scripts read it (window.beId). */
    public long getBeId() {
        ViewController controller = getController();
        if (controller == null) {
            String beId = FacesUtil.getRequestParamMap().get("beId");
            return beId == null ? LoginBean.currentBeId() : ConvertLib.toLong(beId);
        }
        return beId(controller);
    }

    /** The business entity of a view: its frame's, or its dialog's (which the view that opened it gives), else 0. */
    public static long beId(ViewController controller) {
        return controller instanceof FrameController ? ((FrameController) controller).getBeId()
                : controller instanceof DialogController ? ((DialogController) controller).getBeId() : 0;
    }

    /** The JSON of the menu items' pages, by menu code, for the frame's openFrame. */
    public String getFramePages() {
        JSONObject pages = new JSONObject();
        for (com.zaldator.web.config.NavMenuItem item : WebUtil.getUserConfig().getNavMenu().getRoot().getChildren()) {
            addPages(pages, item);
        }
        return JSON.toJSONString(pages);
    }

    private static void addPages(JSONObject pages, com.zaldator.web.config.NavMenuItem item) {
        if (item.getSrc() != null && !item.getSrc().isEmpty()) {
            pages.put(item.getCode(), "/view/" + item.getSrc() + ".xhtml?menuCode=" + item.getCode());
        }
        for (com.zaldator.web.config.NavMenuItem child : item.getChildren()) {
            addPages(pages, child);
        }
    }
}
