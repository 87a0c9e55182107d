/*
 * Defines a JSF output component for a resource calendar whose settings (style, model, source and
 * resource types, view switches, edit flags) are kept in the StateHelper and read by the renderer
 * to build the client options. The renderer's decode turns each client action into either a
 * ResourceCalendarEvent or an ActionEvent. The two listeners added in onComponentCreated receive
 * these: the first hands the event to the CalendarModel, and the second calls
 * #{controller.triggerActionEvent}. getDefaultView checks the requested view against the enabled
 * view flags, so the client starts in an enabled view whenever one exists.
 */
package com.zaldator.erp.component.resourceCalendar;

import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.erp.component.resourceCalendar.interfaces.CalendarModel;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.component.CawCompListener;
import com.zaldator.ui.component.CawComponent;
import com.zaldator.ui.component.CawFacesComponent;
import com.zaldator.ui.util.FacesUtil;

import javax.faces.application.ResourceDependencies;
import javax.faces.application.ResourceDependency;
import javax.faces.component.UIComponent;
import javax.faces.component.UIOutput;
import javax.faces.event.FacesEvent;
import javax.faces.event.MethodExpressionActionListener;
import javax.faces.view.facelets.FaceletContext;

/**
 * Scripts and stylesheets the page loads for the client calendar: jQuery and jQuery UI, Bootstrap,
 * select2, the datepicker, moment with time zone data, and the calendar bundle with its styles and
 * theme.
 */
@ResourceDependencies({
    @ResourceDependency(library = "js/main", name = "jquery.min.js"), @ResourceDependency(library = "js/main", name = "jquery-ui.min.js"),
    @ResourceDependency(library = "bootstrap4/js", name = "tether.min.js"), @ResourceDependency(library = "bootstrap4/js", name = "bootstrap.min.js"),
    @ResourceDependency(library = "js/cawfaces", name = "select2.min.js"), @ResourceDependency(library = "js/cawfaces", name = "bootstrap-datepicker.min.js"),
    @ResourceDependency(library = "js/component/resourceCalendar", name = "jquery-ui-1.8.16.custom.js"),
    @ResourceDependency(library = "js/component/resourceCalendar", name = "moment.min.js"),
    @ResourceDependency(library = "js/component/resourceCalendar", name = "moment-timezone-with-data.min.js"),
    @ResourceDependency(library = "js/component/resourceCalendar", name = "fullcalendarYV.min.js"),
    @ResourceDependency(library = "js/component/resourceCalendar", name = "lang-allYV.min.js"),
    @ResourceDependency(library = "js/component/resourceCalendar", name = "cawResourceCalendar.min.js"),
    @ResourceDependency(library = "bootstrap4/css", name = "bootstrap.min.css"), @ResourceDependency(library = "css/cawfaces", name = "cawfaces.min.css"),
    @ResourceDependency(library = "css/cawfaces", name = "select2.min.css"), @ResourceDependency(library = "css/cawfaces", name = "cawfaces.min.css"),
    @ResourceDependency(library = "css/cawfaces", name = "bootstrap-datepicker.min.css"),
    @ResourceDependency(library = "css/component/resourceCalendar", name = "fullcalendarYV.min.css"),
    @ResourceDependency(library = "css/component/resourceCalendar", name = "cawFullCalendar.min.css"),
    @ResourceDependency(library = "css/component/resourceCalendar", name = "cawResourceCalendar.min.css"),
    @ResourceDependency(library = "css/component/resourceCalendar", name = "yearView.min.css"),
    @ResourceDependency(library = "font/cawIcon", name = "style.min.css"), @ResourceDependency(library = "font/cawFaces", name = "style.min.css"),
    @ResourceDependency(library = "themes/css", name = "theme/calendar.dynamic.css")
})
@CawFacesComponent(value = "com.zaldator.faces.resourceCalendar", name = "resourceCalendar", rendererType = "com.zaldator.faces.resourceCalendar")
public class ResourceCalendar extends UIOutput implements CawComponent, CawCompListener {

  // Keys under which each attribute is stored in the StateHelper; getters evaluate them, so a
  // value may be a literal or a value expression, with each getter supplying its own default.
  protected enum PropertyKeys {
    style,
    styleClass,
    model,
    sourceType,
    resourceType,
    sharedSchedule,
    editable,
    dragable,
    defaultView,
    showYearView,
    showMonthView,
    showWeekView,
    showDayView,
    showEventFilter,
    showResourceFilter
  }

  // Name of the last non-built-in client action, set by the renderer's decode just before it
  // queues an ActionEvent; it lives in a plain field rather than the StateHelper.
  private String actionCommand = "";

  // Binds the component to ResourceCalendarRenderer, whose rendererType is the same string.
  public ResourceCalendar() {
    setRendererType("com.zaldator.faces.resourceCalendar");
  }

  @Override
  public String getRole() {
    return "resourceCalendar";
  }

  public String getStyleClass() {
    return (String) getStateHelper().eval(PropertyKeys.styleClass);
  }

  public String getStyle() {
    return (String) getStateHelper().eval(PropertyKeys.style);
  }

  public String getCawObj() {
    return null;
  }

  // Must equal the renderer's componentFamily, or JSF will not pair ResourceCalendarRenderer with
  // this component.
  @Override
  public String getFamily() {
    return "com.macfaces.component";
  }

  public void setStyleClass(String styleClass) {
    getStateHelper().put(PropertyKeys.styleClass, styleClass);
  }

  public void setStyle(String style) {
    getStateHelper().put(PropertyKeys.style, style);
  }

  public void setDefaultView(String defaultView) {
    getStateHelper().put(PropertyKeys.defaultView, defaultView);
  }

  // Shared schedules use the timeline views (timeline, timelineWeek, timelineday) and others use
  // month, agendaWeek, agenda or year. The stored value is kept only if it names one of these and
  // that view is enabled. Otherwise the first enabled view is taken in month, week, day order
  // (then year), falling back to the month-level view when none is enabled.
  public String getDefaultView() {
    String defView = ConvertLib.toString(getStateHelper().eval(PropertyKeys.defaultView));
    // Example: sharedSchedule true, defaultView "month", showMonthView true; "month" is not a
    // timeline name, so the first test fails and showMonthView gives "timeline".
    if (getSharedSchedule()) {
      if ((getShowMonthView() && defView.equals("timeline"))
          || (getShowWeekView() && defView.equals("timelineWeek"))
          || (getShowDayView() && defView.equals("timelineday")))
        return defView;
      else if (getShowMonthView()) {
        defView = "timeline";
      } else if (getShowWeekView()) {
        defView = "timelineWeek";
      } else if (getShowDayView()) {
        defView = "timelineday";
      } else {
        defView = "timeline";
      }
    } else {
      // Year view is considered only on this branch, so shared schedules ignore showYearView.
      // Example: showMonthView false, showWeekView true, defaultView "month"; the match fails
      // because month is hidden, and the result is "agendaWeek".
      if ((getShowMonthView() && defView.equals("month"))
          || (getShowWeekView() && defView.equals("agendaWeek"))
          || (getShowDayView() && defView.equals("agenda"))
          || (getShowYearView() && defView.equals("year")))
        return defView;
      else if (getShowMonthView()) {
        defView = "month";
      } else if (getShowWeekView()) {
        defView = "agendaWeek";
      } else if (getShowDayView()) {
        defView = "agenda";
      } else if (getShowYearView()) {
        defView = "year";
      } else {
        defView = "month";
      }
    }
    return defView;
  }

  // Each view switch defaults to true when unset, so every view shows unless it is turned off.
  public boolean getShowYearView() {
    return (boolean) getStateHelper().eval(PropertyKeys.showYearView, true);
  }

  public void setShowYearView(boolean showYearView) {
    getStateHelper().put(PropertyKeys.showYearView, showYearView);
  }

  public boolean getShowMonthView() {
    return (boolean) getStateHelper().eval(PropertyKeys.showMonthView, true);
  }

  public void setShowMonthView(boolean showMonthView) {
    getStateHelper().put(PropertyKeys.showMonthView, showMonthView);
  }

  public boolean getShowWeekView() {
    return (boolean) getStateHelper().eval(PropertyKeys.showWeekView, true);
  }

  public void setShowWeekView(boolean showWeekView) {
    getStateHelper().put(PropertyKeys.showWeekView, showWeekView);
  }

  public boolean getShowDayView() {
    return (boolean) getStateHelper().eval(PropertyKeys.showDayView, true);
  }

  public void setShowEventFilter(boolean showEventFilter) {
    getStateHelper().put(PropertyKeys.showEventFilter, showEventFilter);
  }

  public boolean getShowEventFilter() {
    return (boolean) getStateHelper().eval(PropertyKeys.showEventFilter, true);
  }

  public void setShowResourceFilter(boolean showResourceFilter) {
    getStateHelper().put(PropertyKeys.showResourceFilter, showResourceFilter);
  }

  public boolean getShowResourceFilter() {
    // The default follows sharedSchedule, so the resource filter appears by default only on shared
    // schedules.
    return (boolean) getStateHelper().eval(PropertyKeys.showResourceFilter, getSharedSchedule());
  }

  public void setShowDayView(boolean showDayView) {
    getStateHelper().put(PropertyKeys.showDayView, showDayView);
  }

  public void setSourceType(String sourceType) {
    getStateHelper().put(PropertyKeys.sourceType, sourceType);
  }

  public String getSourceType() {
    return (String) getStateHelper().eval(PropertyKeys.sourceType);
  }

  public void setResourceType(String resourceType) {
    getStateHelper().put(PropertyKeys.resourceType, resourceType);
  }

  public String getResourceType() {
    return (String) getStateHelper().eval(PropertyKeys.resourceType);
  }

  public void setEditable(boolean editable) {
    getStateHelper().put(PropertyKeys.editable, editable);
  }

  public boolean getEditable() {
    return (boolean) getStateHelper().eval(PropertyKeys.editable, true);
  }

  public boolean getDragable() {
    return (boolean) getStateHelper().eval(PropertyKeys.dragable, true);
  }

  public void setDragable(boolean dragable) {
    getStateHelper().put(PropertyKeys.dragable, dragable);
  }

  // Defaults to true; it picks the timeline view family in getDefaultView and sets the default for
  // showResourceFilter.
  public boolean getSharedSchedule() {
    return (boolean) getStateHelper().eval(PropertyKeys.sharedSchedule, true);
  }

  public void setSharedSchedule(boolean sharedSchedule) {
    getStateHelper().put(PropertyKeys.sharedSchedule, sharedSchedule);
  }

  // Any exception while evaluating the model is logged and null is returned; the listener and the
  // renderer's decode both check for null before they use the model.
  public CalendarModel getModel() {
    try {
      return (CalendarModel) getStateHelper().eval(PropertyKeys.model);
    } catch (Exception e) {
      CawLog.logException(e);
      return null;
    }
  }

  public void setModel(CalendarModel tableModel) {
    getStateHelper().put(PropertyKeys.model, tableModel);
  }

  public String getActionCommand() {
    return actionCommand;
  }

  public void setActionCommand(String actionCommand) {
    this.actionCommand = actionCommand;
  }

  // Registers two listeners. ResourceCalendarListener handles ResourceCalendarEvents for the
  // built-in actions. The method-expression listener passes the ActionEvent queued for other
  // actions to #{controller.triggerActionEvent}.
  @Override
  public void onComponentCreated(FaceletContext ctx, UIComponent parent) {
    addFacesListener(new ResourceCalendarListener());
    addFacesListener(createDefaultActionListener(ctx));
  }

  @Override
  public void onComponentPopulated(FaceletContext ctx, UIComponent parent) {
    // no-op
  }

  // The expression has a void return and one FacesEvent parameter, so the controller method must
  // accept a FacesEvent; an ActionEvent qualifies.
  private MethodExpressionActionListener createDefaultActionListener(FaceletContext ctx) {
    return new MethodExpressionActionListener(
        FacesUtil.createMethodExpression(
            ctx,
            "#{controller.triggerActionEvent}",
            Void.class,
            new Class[] {FacesEvent.class}));
  }
}
