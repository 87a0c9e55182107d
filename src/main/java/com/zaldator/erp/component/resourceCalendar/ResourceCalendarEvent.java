/*
 * Carries a calendar client action name and the view's menu code from the renderer's decode to
 * ResourceCalendarListener.
 */
package com.zaldator.erp.component.resourceCalendar;

import javax.faces.component.UIComponent;
import javax.faces.event.FacesEvent;
import javax.faces.event.FacesListener;

public class ResourceCalendarEvent extends FacesEvent {

  private static final long serialVersionUID = -8581835514168939907L;

  private String action;

  private String menuCode;

  public ResourceCalendarEvent(UIComponent component) {
    super(component);
  }

  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  public String getMenuCode() {
    return menuCode;
  }

  public void setMenuCode(String menuCode) {
    this.menuCode = menuCode;
  }

  /**
   * Only ResourceCalendarListener instances receive this event, so the component's
   * method-expression action listener skips it.
   */
  @Override
  public boolean isAppropriateListener(FacesListener listener) {
    return (listener instanceof ResourceCalendarListener);
  }

  @Override
  public void processListener(FacesListener listener) {
    ((ResourceCalendarListener) listener).processEvent(this);
  }
}
