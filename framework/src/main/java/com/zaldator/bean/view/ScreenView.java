package com.zaldator.bean.view;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.WebMessage;
import com.zaldator.web.component.edittable.EditTableModel;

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
 * its EL name, bound to its controller once JSF has made it, the record's main fields as inputs and its
 * other tables as rows, and, on a module screen, the record actions run through its ModuleController.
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
        SqlTable main = getMainData();
        return new AbstractMap<String, Object>() {
            @Override
            public Object get(Object field) {
                return ConvertLib.toString(main.getObject(1, (String) field));
            }

            @Override
            public Object put(String field, Object value) {
                Object old = get(field);
                main.setValue(1, field, value);
                return old;
            }

            @Override
            public Set<Entry<String, Object>> entrySet() {
                Set<Entry<String, Object>> entries = new LinkedHashSet<>();
                for (String field : getMainFields()) {
                    entries.add(new SimpleEntry<>(field, get(field)));
                }
                return entries;
            }
        };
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
