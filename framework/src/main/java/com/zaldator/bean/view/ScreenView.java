package com.zaldator.bean.view;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.WebMessage;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.RequestScoped;
import javax.faces.context.FacesContext;

/**
 * The screen page (/WEB-INF/screen.xhtml), which shows every /view/&lt;bean&gt;.xhtml: the screen's bean by
 * its EL name, bound to its controller once JSF has made it, the record's main fields and the rows of its
 * other tables as inputs, and, on a module screen, the record actions run through its ModuleController.
 */
@ManagedBean(name = "cawScreen")
@RequestScoped
public class ScreenView implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object bean;
    private long recordId;

    /** The screen's bean name: the view's file name. */
    public String getName() {
        String viewId = FacesContext.getCurrentInstance().getViewRoot().getViewId();
        String name = viewId.substring(viewId.lastIndexOf('/') + 1);
        return name.endsWith(".xhtml") ? name.substring(0, name.length() - ".xhtml".length()) : name;
    }

    public String getTitle() {
        String menuCode = isModule() ? ((ModuleBean) getBean()).getController().getMenuCode()
                : FacesUtil.getRequestParamMap().get("menuCode");
        MenuItemConfig menu = CawGlobal.getNavMenu(menuCode);
        return menu == null ? getName() : CawGlobal.getMess(menu.getMessCode());
    }

    public Object getBean() {
        if (bean == null) {
            FacesContext context = FacesContext.getCurrentInstance();
            bean = context.getApplication().evaluateExpressionGet(context, "#{" + getName() + "}", Object.class);
            if (bean instanceof ModuleBean && ((ModuleBean) bean).controller == null) {
                ((ModuleBean) bean).bindController();
            } else if (bean instanceof ViewBean && ((ViewBean) bean).controller == null) {
                ((ViewBean) bean).bindController();
            }
        }
        return bean;
    }

    public boolean isModule() {
        return getBean() instanceof ModuleBean && ((ModuleBean) getBean()).getEntity() != null;
    }

    private SqlTable getMainData() {
        return isModule() ? ((ModuleBean) getBean()).getMainData() : null;
    }

    public List<String> getMainFields() {
        SqlTable main = getMainData();
        return main == null || main.size() == 0 ? Collections.emptyList() : main.getFieldsName();
    }

    /** Row 1 of the main table, by field name, as the text of the inputs. */
    public Map<String, Object> getMain() {
        return row(getMainData(), 1);
    }

    /** The rows of one of the screen's tables, each by field name, as the text of the inputs. */
    public List<Map<String, Object>> rows(SqlTable table) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int rec = 1; rec <= table.size(); rec++) {
            rows.add(row(table, rec));
        }
        return rows;
    }

    private static Map<String, Object> row(SqlTable table, int rec) {
        return new AbstractMap<String, Object>() {
            @Override
            public Object get(Object field) {
                return ConvertLib.toString(table.getObject(rec, (String) field));
            }

            @Override
            public Object put(String field, Object value) {
                Object old = get(field);
                table.setValue(rec, field, value);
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

    /** Adds a row to one of the screen's tables through its table model, as the grid's add button does. */
    public void addRow(String tableName) {
        ViewController controller = getBean() instanceof ModuleBean ? ((ModuleBean) getBean()).controller
                : getBean() instanceof ViewBean ? ((ViewBean) getBean()).controller : null;
        EditTableModel model = controller == null ? null : controller.getTableModel(tableName);
        if (model != null) {
            // the grid of the table, as the beans' table listeners read it
            EditTable grid = new EditTable();
            grid.setId(tableName);
            grid.setTableName(tableName);
            ViewController previous = controller.enter();
            try {
                model.triggerTableEvent(grid, TableAction.ActionType.addRow);
            } finally {
                ViewController.release(previous);
            }
        }
    }

    /** The record's other tables, or the tables of a view screen's edit tables. */
    public List<SqlTable> getTables() {
        List<SqlTable> tables = new ArrayList<>();
        if (isModule()) {
            SqlEntity entity = ((ModuleBean) getBean()).getEntity();
            entity.getSubDatas().values().stream().filter(table -> table != null).forEach(tables::add);
        } else if (getBean() instanceof ViewBean && ((ViewBean) getBean()).controller != null) {
            for (EditTableModel model : ((ViewBean) getBean()).controller.getTableModels().values()) {
                if (model.getTable() != null) {
                    tables.add(model.getTable());
                }
            }
        }
        return tables;
    }

    public List<String> getMessages() {
        List<String> messages = new ArrayList<>();
        for (Map.Entry<String, WebMessage> entry : FacesAssistant.getCurrentInstance().getMessages()) {
            WebMessage message = entry.getValue();
            messages.add(message.getSummary() + (message.isDetailSet() ? ": " + message.getDetail() : ""));
        }
        return messages;
    }

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public void create() {
        run(ModuleAction.ActionType.create, null);
    }

    public void read() {
        run(ModuleAction.ActionType.read, Collections.singletonMap(ModuleAction.ActionParam.id, recordId));
    }

    public void save() {
        run(ModuleAction.ActionType.save, null);
    }

    public void delete() {
        run(ModuleAction.ActionType.delete, null);
    }

    private void run(ModuleAction.ActionType type, Object param) {
        ((ModuleBean) getBean()).getController().runModuleAction(new ModuleAction(type, param));
    }
}
