package com.zaldator.bean.view;

import com.zaldator.bean.view.module.DialogModuleBaseBean;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.ViewListener;
import com.zaldator.web.WebMessage;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.sysalert.SysAlertItem;
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.event.FacesEvent;
import javax.faces.event.PhaseId;
import javax.faces.validator.ValidatorException;

/**
 * The controller of one view (frame, module screen or dialog). It holds the view's variables and
 * edit table models, binds the view's bean and its listeners and decorators, and hands each event
 * of the view to the bean first and then to every listener.
 */
public class ViewController implements EventHandler, Serializable {

    private static final long serialVersionUID = 1L;

    /** The variable that holds the view's edit table models, by table name. */
    public static final String TABLE_MODEL_VARIABLE = "cawTableModel";
    /** The variable that holds the view's ViewData. */
    public static final String VIEW_DATA_VARIABLE = "com.zaldator.web.viewData";
    /** The name of the view's controller in the view scope. */
    public static final String VIEW_CONTROLLER = "controller";
    /** The request parameter that names the dialog a dialog view is opened for. */
    public static final String DIALOG_ID_PARAM = "dialogId";

    private static final ThreadLocal<ViewController> CURRENT = new ThreadLocal<>();

    protected Object bean;
    private final Map<String, Object> variables = new HashMap<>();
    private final List<Object> listeners = new ArrayList<>();
    private final List<Object> decorators = new ArrayList<>();
    private final List<Object> tableListeners = new ArrayList<>();

    /**
     * The controller for a view opened with these request parameters: a DialogController when a
     * dialog id is given (or, with no dialog, for a dialog's module bean that the menu opens: a
     * dialog of no parameters), an AlertViewController for a view of an alert (alertId), a
     * ModuleController for a module bean, a FrameController otherwise; a frame opens on the business entity of the request, else on the one the user chose.
     */
    public static ViewController create(Object bean, Map<String, String> requestParams) {
        String dialogId = requestParams.get(DIALOG_ID_PARAM);
        if (dialogId != null && CawDialog.findDialog(dialogId) != null) {
            return new DialogController(CawDialog.findDialog(dialogId));
        }
        if (bean instanceof DialogModuleBaseBean) {
            return new DialogController(new CawDialog(null, requestParams.get("menuCode")));
        }
        String alertId = requestParams.get("alertId");
        if (alertId != null) {
            // the view shows the alert: it is read; an alert the user has not shows nothing
            SysAlertItem item = SysAlertItem.findItem(alertId);
            if (item != null) {
                item.setUnread(false);
            }
            return new AlertViewController(item != null ? item : new SysAlertItem(alertId, null));
        }
        String menuCode = requestParams.get("menuCode");
        long beId = requestParams.get("beId") == null ? LoginBean.currentBeId() : toLong(requestParams.get("beId"));
        if (bean instanceof ModuleBean) {
            ModuleController controller = new ModuleController(menuCode);
            controller.setBeId(beId);
            controller.setId(toLong(requestParams.get("id")));
            return controller;
        }
        FrameController controller = new FrameController(menuCode);
        controller.setBeId(beId);
        return controller;
    }

    private static long toLong(String text) {
        try {
            return text == null || text.isEmpty() ? 0 : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The controller whose view is being handled on this thread, or null.
     */
    public static ViewController getCurrent() {
        return CURRENT.get();
    }

    /**
     * Marks this controller as the one handled on this thread and returns the one it replaces, to
     * be handed back to {@link #release(ViewController)}.
     */
    public ViewController enter() {
        ViewController previous = CURRENT.get();
        CURRENT.set(this);
        return previous;
    }

    public static void release(ViewController previous) {
        if (previous == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(previous);
        }
    }

    /**
     * Binds the view's bean to this controller: sets the bean's controller field, then lets the
     * bean initialize itself.
     */
    public void bind(Object viewBean) {
        this.bean = viewBean;
        publish();
        ViewController previous = enter();
        try {
            if (viewBean instanceof ViewBean) {
                ((ViewBean) viewBean).controllerInitialized(this);
            } else if (viewBean instanceof ViewListener) {
                ((ViewListener) viewBean).controllerInitialized(this);
            }
        } finally {
            release(previous);
        }
    }

    /**
     * Makes this controller the view's "controller" (the name the view's expressions use), when a
     * view is being built.
     */
    protected void publish() {
        FacesContext context = FacesContext.getCurrentInstance();
        if (context != null && context.getViewRoot() != null) {
            context.getViewRoot().getViewMap().put(VIEW_CONTROLLER, this);
        }
    }

    public Object getBean() {
        return bean;
    }

    public void setVariable(String key, Object value) {
        variables.put(key, value);
    }

    public Serializable getVariable(String key) {
        return (Serializable) variables.get(key);
    }

    /**
     * The view's edit table models by table name; the map is kept as the variable
     * "cawTableModel".
     */
    @SuppressWarnings("unchecked")
    public Map<String, EditTableModel> getTableModels() {
        Object models = variables.get(TABLE_MODEL_VARIABLE);
        if (models == null) {
            models = new LinkedHashMap<String, EditTableModel>();
            variables.put(TABLE_MODEL_VARIABLE, models);
        }
        return (Map<String, EditTableModel>) models;
    }

    /**
     * The view's model of the edit table of this name; a table that no module table backs (one the
     * bean fills from its own data) gets its model when first asked for, as its grid would.
     */
    public EditTableModel getTableModel(String tableName) {
        return getTableModels().computeIfAbsent(tableName, this::newTableModel);
    }

    /** A new model of the edit table of this name, which the view's table listeners hear. */
    protected <T> EditTableModel<T> newTableModel(String tableName) {
        EditTableModel<T> model = new EditTableModel<>(tableName, this);
        for (Object listener : tableListeners) {
            model.addListener(listener);
        }
        return model;
    }

    /**
     * Joins a table listener to every edit table model of the view, those there now and those made
     * later (as the page draws their grids), once each.
     */
    public void addTableListener(Object listener) {
        if (!tableListeners.contains(listener)) {
            tableListeners.add(listener);
        }
        for (EditTableModel model : getTableModels().values()) {
            model.addListener(listener);
        }
    }

    /**
     * Registers a listener of this view. Its controllerInitialized is not called here: the caller
     * does that before or after, once.
     */
    public void addViewListener(Object listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Registers a listener and initializes it with this controller.
     */
    public void registerViewListener(Object listener) {
        addViewListener(listener);
        if (listener instanceof ViewListener) {
            ((ViewListener) listener).controllerInitialized(this);
        }
    }

    /**
     * The registered listeners that are of the named class (or a subclass, or implement the
     * named interface).
     */
    public ViewListener[] getViewListener(String className) {
        List<ViewListener> found = new ArrayList<>();
        for (Object listener : listeners) {
            if (listener instanceof ViewListener && isOfType(listener.getClass(), className)) {
                found.add((ViewListener) listener);
            }
        }
        return found.toArray(new ViewListener[0]);
    }

    private static boolean isOfType(Class<?> type, String className) {
        if (type == null) {
            return false;
        }
        if (type.getName().equals(className)) {
            return true;
        }
        for (Class<?> face : type.getInterfaces()) {
            if (isOfType(face, className)) {
                return true;
            }
        }
        return isOfType(type.getSuperclass(), className);
    }

    public void addViewDecorator(Object decorator) {
        if (decorator != null && !decorators.contains(decorator)) {
            decorators.add(decorator);
        }
    }

    /**
     * The bean, the listeners and the decorators of this view, in that order, each once.
     */
    protected List<Object> getParticipants() {
        List<Object> all = new ArrayList<>();
        if (bean != null) {
            all.add(bean);
        }
        for (Object listener : listeners) {
            if (!all.contains(listener)) {
                all.add(listener);
            }
        }
        for (Object decorator : decorators) {
            if (!all.contains(decorator)) {
                all.add(decorator);
            }
        }
        return all;
    }

    /**
     * The listeners (not the bean) of this view.
     */
    protected List<Object> getListeners() {
        return listeners;
    }

    @Override
    public <T> List<T> getAllListeners(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object participant : getParticipants()) {
            if (type.isInstance(participant)) {
                found.add(type.cast(participant));
            }
        }
        return found;
    }

    /**
     * Calls the function on each participant of the view that is of the given type, with the
     * given parameters.
     */
    public <T> void notifyDecorator(Class<T> type, BiConsumer<T, Object[]> function, Object... params) {
        ViewController previous = enter();
        try {
            for (T decorator : getAllListeners(type)) {
                function.accept(decorator, params);
            }
        } finally {
            release(previous);
        }
    }

    /**
     * Calls the function on each participant of the given type and hands what it returns to the
     * callback; the visit stops when the callback returns false.
     */
    public <T> void visitDecorator(Class<T> type, BiFunction<T, Object[], Object> function, Object[] params,
            DecorateVisitCallback<T> callback) {
        ViewController previous = enter();
        try {
            for (T decorator : getAllListeners(type)) {
                Object returned = function.apply(decorator, params);
                if (callback != null && !callback.visited(decorator, returned)) {
                    break;
                }
            }
        } finally {
            release(previous);
        }
    }

    /* ---------------------------------------- events ---------------------------------------- */

    /**
     * Hands a button or command of the view to the bean and the listeners, then tells the bean
     * it was handled (afterActionPerformed).
     */
    public void actionPerformed(ViewActionEvent event) {
        dispatch(participant -> {
            if (participant instanceof ViewBean) {
                ((ViewBean) participant).actionPerformed(event);
            } else if (participant instanceof ModuleBean) {
                ((ModuleBean) participant).actionPerformed(event);
            } else if (participant instanceof ViewListener) {
                ((ViewListener) participant).actionPerformed(event);
            }
        });
        dispatch(participant -> {
            if (participant == bean && participant instanceof ViewBean) {
                ((ViewBean) participant).afterActionPerformed(event);
            } else if (participant == bean && participant instanceof ModuleBean) {
                ((ModuleBean) participant).afterActionPerformed(event);
            }
        });
    }

    public void actionPerformed(UIComponent component, String actionCommand) {
        actionPerformed(new ViewActionEvent(component, component, actionCommand));
    }

    /**
     * Hands a changed value to the bean and the listeners, after the new value is in the model.
     */
    public void valueChange(ValueChangeEvent event) {
        dispatch(participant -> {
            if (participant instanceof ViewBean) {
                ((ViewBean) participant).valueChange(event);
            } else if (participant instanceof ModuleBean) {
                ((ModuleBean) participant).valueChange(event);
            } else if (participant instanceof ViewListener) {
                ((ViewListener) participant).valueChange(event);
            }
        });
    }

    /**
     * Asks the bean and the listeners whether a new value may be taken; the first refusal ends
     * the check. A refusal that told the user nothing posts that the value is not accepted, for
     * the component.
     */
    public boolean validateValue(ValidateEvent event) {
        ViewController previous = enter();
        int messages = FacesAssistant.getCurrentInstance().getMessages().size();
        try {
            for (Object participant : getParticipants()) {
                boolean valid = true;
                if (participant instanceof ViewBean) {
                    valid = ((ViewBean) participant).validateValue(event);
                } else if (participant instanceof ModuleBean) {
                    valid = ((ModuleBean) participant).validateValue(event);
                } else if (participant instanceof ViewListener) {
                    valid = ((ViewListener) participant).validateValue(event);
                }
                if (!valid) {
                    if (FacesAssistant.getCurrentInstance().getMessages().size() == messages) {
                        MessageUtil.postMessage(event.getComponent(), WebMessage.MessageType.ERROR,
                                CawGlobal.getMess("msg.invalidValue"));
                    }
                    return false;
                }
            }
            return true;
        } finally {
            release(previous);
        }
    }

    /**
     * Lets the bean and the listeners set the search parameter of a lookup before it runs.
     */
    public void lookupParameter(LookupDecorateEvent event) {
        dispatch(participant -> {
            if (participant instanceof ViewBean) {
                ((ViewBean) participant).lookupParameter(event);
            } else if (participant instanceof ModuleBean) {
                ((ModuleBean) participant).lookupParameter(event);
            } else if (participant instanceof ViewListener) {
                ((ViewListener) participant).lookupParameter(event);
            }
        });
    }

    /**
     * Lets the bean and the listeners change the result of a lookup before it is shown.
     */
    public void lookupData(LookupDecorateEvent event) {
        dispatch(participant -> {
            if (participant instanceof ViewBean) {
                ((ViewBean) participant).lookupData(event);
            } else if (participant instanceof ModuleBean) {
                ((ModuleBean) participant).lookupData(event);
            } else if (participant instanceof ViewListener) {
                ((ViewListener) participant).lookupData(event);
            }
        });
    }

    /**
     * Hands a closed dialog back to the view that opened it: to the dialog's own callback when it
     * has one, else to the bean and the listeners as a dialog event whose source is the dialog.
     */
    public void dialogCallback(CawDialog dialog) {
        ViewController previous = enter();
        try {
            if (dialog.getCallback() != null) {
                dialog.getCallback().processAction(dialog);
                return;
            }
        } finally {
            release(previous);
        }
        ViewActionEvent event = new ViewActionEvent(dialog, null, dialog.getDialogName());
        dispatch(participant -> {
            if (participant instanceof ViewBean) {
                ((ViewBean) participant).dialogCallback(event);
            } else if (participant instanceof ModuleBean) {
                ((ModuleBean) participant).dialogCallback(event);
            } else if (participant instanceof ViewListener) {
                ((ViewListener) participant).dialogCallback(event);
            }
        });
    }

    /**
     * Fires a faces event on this view: a value change reaches valueChange, an action (a button)
     * reaches actionPerformed with the button's "actionCommand" attribute, else its id, as the
     * command.
     */
    public void fireFacesEvent(FacesEvent event) {
        if (event instanceof javax.faces.event.ValueChangeEvent) {
            valueChange(new ValueChangeEvent((javax.faces.event.ValueChangeEvent) event));
        } else if (event instanceof ActionEvent) {
            UIComponent component = event.getComponent();
            Object command = component instanceof EditTable ? ((EditTable) component).getActionCommand()
                    : component.getAttributes().get("actionCommand");
            actionPerformed(component, command == null ? component.getId() : command.toString());
        }
    }

    /**
     * The value change listener of the view's inputs (#{controller.triggerChangeEvent}). JSF
     * calls it before the new value is in the model, so the event is queued again for the invoke
     * application phase, when it is handed on.
     */
    public void triggerChangeEvent(FacesEvent event) {
        // An unticked check box of a variable that has no value yet posts false, and the empty choice of a select
        // (JSF takes it as null) of an empty text: nothing changed.
        if (event instanceof javax.faces.event.ValueChangeEvent) {
            Object oldValue = ((javax.faces.event.ValueChangeEvent) event).getOldValue();
            Object newValue = ((javax.faces.event.ValueChangeEvent) event).getNewValue();
            if (oldValue == null && Boolean.FALSE.equals(newValue) || "".equals(oldValue) && newValue == null) {
                return;
            }
        }
        if (event.getPhaseId() != PhaseId.INVOKE_APPLICATION && FacesContext.getCurrentInstance() != null) {
            event.setPhaseId(PhaseId.INVOKE_APPLICATION);
            event.queue();
            return;
        }
        fireFacesEvent(event);
    }

    /**
     * The action listener of the view's buttons (#{controller.triggerActionEvent}).
     */
    public void triggerActionEvent(FacesEvent event) {
        fireFacesEvent(event);
    }

    /**
     * The validator of the view's inputs: a changed value that the bean or a listener refuses is
     * not taken. JSF validates every input of a posted form; an unchanged one is not asked about.
     */
    public void validate(FacesContext context, UIComponent component, Object value) {
        Object old = component instanceof javax.faces.component.UIInput ? ((javax.faces.component.UIInput) component).getValue()
                : null;
        if (java.util.Objects.equals(old, value) || (old != null && value != null && old.toString().equals(value.toString()))) {
            return;
        }
        if (!validateValue(new ValidateEvent(component, value))) {
            throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "", ""));
        }
    }

    /**
     * Runs the callback of a dialog of this view that was closed: what the client asks for once
     * the dialog window is gone.
     */
    public void fireDialogCallback(String dialogId) {
        CawDialog dialog = CawDialog.findDialog(dialogId);
        if (dialog == null) {
            CawLog.info("no open dialog " + dialogId);
            return;
        }
        CawDialog.removeDialog(dialogId);
        dialogCallback(dialog);
    }

    protected interface Handler {
        void handle(Object participant);
    }

    protected void dispatch(Handler handler) {
        ViewController previous = enter();
        try {
            for (Object participant : getParticipants()) {
                handler.handle(participant);
            }
        } finally {
            release(previous);
        }
    }
}
