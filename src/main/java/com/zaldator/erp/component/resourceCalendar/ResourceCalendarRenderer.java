/*
 * Renders the resource calendar and turns its Ajax posts into events. decode reads fcAction and
 * queues either a ResourceCalendarEvent for the built-in actions or an ActionEvent for the rest.
 * encodeEnd writes the container markup, any commandAddon facet and the registration script, whose
 * options come from createOption.
 */
package com.zaldator.erp.component.resourceCalendar;

import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.render.CawCoreRenderer;
import com.zaldator.ui.util.CawRenderBuilder;

import java.io.IOException;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.render.FacesRenderer;

@FacesRenderer(
  componentFamily = "com.macfaces.component",
  rendererType = "com.zaldator.faces.resourceCalendar"
)
public class ResourceCalendarRenderer extends CawCoreRenderer {

  @Override
  public void decode(FacesContext context, UIComponent component) {
    // Null arguments fail at once with NullPointerException, as the JSF Renderer contract
    // specifies.
    if (null == context || null == component) {
      throw new NullPointerException();
    }
    Map<String, String> params = context.getExternalContext().getRequestParameterMap();
    String action = params.get("fcAction");

    if (action != null) {
      ResourceCalendar calendar = (ResourceCalendar) component;
      ResourceCalendarEvent event = new ResourceCalendarEvent(calendar);
      event.setAction(action);
      event.setMenuCode(getMenuCode(context));

      // udfAction=true sends even a built-in action name down the ActionEvent path; for example,
      // fcAction=create with udfAction=true skips model.onCreate.
      boolean isUdfAction =
          params.containsKey("udfAction") && ConvertLib.toBoolean(params.get("udfAction"));

      if (!isUdfAction
          && MacUtil.isIn(
              action,
              new String[] {
                "init",
                "create",
                "refresh",
                "edit",
                "drag",
                "resize",
                "sourceFilter",
                "resourceFilter",
                "reloadFilterCombo"
              })) {
        // Built-in actions reach ResourceCalendarListener through the event's
        // isAppropriateListener check.
        calendar.queueEvent(event);
      } else {
        // Other actions are queued only when a model exists and its beforeCalendarActionPerformed
        // accepts the event. actionCommand is set first so the controller can read which action
        // fired.
        if (calendar.getModel() != null && calendar.getModel().beforeCalendarActionPerformed(event)) {
          calendar.setActionCommand(action);
          calendar.queueEvent(new ActionEvent(calendar));
        }
      }
    }
  }

  @Override
  public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
    if (!shouldEncode(component)) return;
    if (!(component instanceof ResourceCalendar)) {
      return;
    }
    CawRenderBuilder builder = CawRenderBuilder.getBuilder(context);
    String clientId = component.getClientId(context);

    // createComponentDiv opens the outer element, which the last of the three endElement calls
    // below closes.
    createComponentDiv(builder, context, component);

    builder
        .startElement("div")
        .setAttribute("id", clientId + ":fc")
        .addClass(new String[] {"caw-full-calender caw-resource-calender"});

    builder.startElement("div").addClass(new String[] {"caw-fc-command-addon-container"});
    UIComponent commandAddon = component.getFacet("commandAddon");
    // The builder is built before the facet encodes itself, so the markup started so far comes out
    // ahead of the facet's output.
    if (commandAddon != null) {
      builder.build();
      commandAddon.encodeAll(context);
    }

    builder.endElement("div");

    builder.endElement("div");

    builder.endElement("div");
    builder.flush();
    // The script is written after the markup is flushed, so the elements it targets come before
    // it.
    encodeScript(context, component);
  }

  protected void encodeScript(FacesContext context, UIComponent component) throws IOException {
    encodeRegisterScript(context, component);
  }

  /**
   * Adds the calendar settings to the parent's options. The client's editable option takes the
   * dragable property, and selectable takes the editable property.
   */
  @Override
  protected void createOption(
      CawRenderBuilder builder, FacesContext context, UIComponent component) {
    super.createOption(builder, context, component);
    ResourceCalendar calendar = (ResourceCalendar) component;
    String clientId = calendar.getClientId(context);
    builder.addOption("Id", clientId);
    builder.addOption("dateFormat", CawGlobal.getGlobalOption().getDateFormat());
    // A new unique key on each render; the listener copies the request's fcContextKey into refresh
    // responses.
    builder.addOption("fcContextKey", CawLib.getUqKey());
    builder.addOption("sourceType", calendar.getSourceType());
    builder.addOption("resourceType", calendar.getResourceType());
    builder.addOption("defaultView", calendar.getDefaultView());
    builder.addOption("sharedSchedule", calendar.getSharedSchedule());
    builder.addOption("editable", calendar.getDragable());
    builder.addOption("selectable", calendar.getEditable());
    builder.addOption("showYearView", calendar.getShowYearView());
    builder.addOption("showMonthView", calendar.getShowMonthView());
    builder.addOption("showWeekView", calendar.getShowWeekView());
    builder.addOption("showDayView", calendar.getShowDayView());
    builder.addOption("showEventFilter", calendar.getShowEventFilter());
    builder.addOption("showResourceFilter", calendar.getShowResourceFilter());

    builder.flush();
  }

  /**
   * Reads the menu code attribute from the view root; a null or empty value becomes an empty
   * string.
   */
  protected String getMenuCode(FacesContext context) {
    String menuCode = (String) context.getViewRoot().getAttributes().get("com.zaldator.web.menuCode");
    if (StringLib.isEmpty(menuCode)) {
      return "";
    } else {
      return menuCode;
    }
  }
}
