/*
 * Renders stock alerts in the system alert list and handles what the user does with them.
 * encodeItemContent writes the alert's translated detail text and a company line looked up by
 * beId, then appends a "goTo" button whose data-action is "doAction". decodeAlert reacts to that
 * action by opening a module frame keyed by beId and marking the alert read, while "onAlert" fires
 * a frame activation event in the browser's top window. getViewUrl supplies a fixed page for
 * viewing the alert.
 */
package com.zaldator.erp.trdg.web.sysalert;

import com.zaldator.core.share.annotation.SysAlertRenderer;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.sysalert.SysAlertObj;
import com.zaldator.erp.trdg.share.message.StockAlert;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.util.CawRenderBuilder;
import com.zaldator.ui.util.CawUI;
import com.zaldator.ui.util.RenderUtil;
import com.zaldator.web.WebUtil;
import com.zaldator.web.sysalert.SysAlertItem;
import com.zaldator.web.sysalert.render.AbstractAlertRender;

import java.util.HashMap;
import java.util.Map;

import javax.faces.context.FacesContext;

@SysAlertRenderer(rendererType = "com.zaldator.trdg.stock.alert.message")
public class StockAlertRender extends AbstractAlertRender {

  public void decodeAlert(FacesContext context, SysAlertItem alert, String action) {
    // The action string must be non-null, since equals is called on it directly.
    if (action.equals("doAction")) {
      SysAlertObj obj = alert.getAlertObj();
      if (obj instanceof StockAlert) {
        final Map<String, Object> params = new HashMap<>();
        params.put("beId", ((StockAlert) obj).getBeId());
        // Checked alerts open the stock data check and the rest the stock cost update, both keyed by the
        // alert's beId.
        if (((StockAlert) obj).isChk()) {
          WebUtil.openFrame("trdgCheckStockData", params);
        } else {
          WebUtil.openFrame("trdgUpdateStockCost", params);
        }
      }
      // This runs for any alert reaching "doAction", so an alert whose object is not a StockAlert
      // is still marked read even though no frame opens.
      alert.setUnread(false);
    } else if (action.equals("onAlert")) {
      // The script acts only when top.myApp exists, and triggers 'frame.actived' on the first
      // element of its current frame.
      FacesAssistant.getCurrentInstance().execute("if(top.myApp) {top.myApp.triggerFrameEvent(top.myApp.getCurrentFrame()[0], 'frame.actived');}");
    }
  }

  @Override
  protected void encodeItemContent(FacesContext context, CawRenderBuilder builder, SysAlertItem item) {
    final SysAlertObj obj = item.getAlertObj();
    if (obj instanceof StockAlert) {
      StringBuilder sb = new StringBuilder();
      // The detail text is used as a message key, and the company label follows a literal break
      // tag; if the lookup returns null, the line ends with ": " and no name.
      sb.append(CawGlobal.getMess(obj.getDetailText()));
      sb.append("<br/>");
      sb.append(CawGlobal.getMess("ce01_core.company")).append(": ");
      StLookupDto dto = StLookupLib.getDto("beId", ((StockAlert) obj).getBeId());
      if (dto != null) {
        sb.append(dto.getDesc());
      }
      builder.write(sb.toString());
    } else {
      // Non-stock alerts fall back to the base rendering but still get the button below.
      super.encodeItemContent(context, builder, item);
    }
    // Passing false as dismiss writes data-dismiss false on the button.
    encodeDoActionButton(builder, CawGlobal.getMess("goTo"), "doAction", false, CawUI.BootstrapColor.primary);
  }

  /**
   * The data-action value is the string decodeAlert later compares, so it must match "doAction"
   * for the click to open a frame.
   */
  protected void encodeDoActionButton(CawRenderBuilder builder, String text, String action, boolean dismiss, CawUI.BootstrapColor color) {
    builder.startElement("button").setAttribute("type", "button").addClass("btn");
    builder.addClass(RenderUtil.getColorStyle(CawUI.BootstrapElement.button, color));
    builder.addStyle("float", "right");
    builder.setData("action", action);
    builder.setData("dismiss", dismiss);
    builder.append(text);
    builder.endElement("button");
  }

  protected String getViewUrl(final SysAlertItem item) {
    // The same URL is returned for every item, whatever its content.
    return "/view/erp/trdg/alert/stockAlertView.faces?xxx=yy";
  }
}
