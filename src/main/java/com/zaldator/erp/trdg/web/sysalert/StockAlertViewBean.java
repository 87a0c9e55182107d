/*
 * View-scoped bean behind the stock alert page. initialized copies beId and detail from the
 * StockAlert held by the alert controller, and picks the target module from its chk flag.
 * actionPerformed opens that module with the beId on "openRecord", and the getters supply the
 * page's detail and company text. If the alert object is not a StockAlert, the fields keep their
 * defaults and every action posts a failure message instead.
 */
package com.zaldator.erp.trdg.web.sysalert;

import com.zaldator.bean.view.AlertViewController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.sysalert.SysAlertObj;
import com.zaldator.erp.trdg.share.message.StockAlert;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean
@ViewScoped
public class StockAlertViewBean extends ViewBean implements Serializable {

  private static final long serialVersionUID = -792696263258455107L;

  /**
   * Zero means no business entity was loaded; both actionPerformed and getBeDesc test for it.
   */
  private long beId = 0;
  private String moduleName = "";
  private String detail = "";


  @Override
  protected void initialized() {
    // The cast assumes the controller is an AlertViewController, and throws ClassCastException
    // otherwise.
    final SysAlertObj obj = ((AlertViewController) this.controller).getAlertItem().getAlertObj();
    if (obj instanceof StockAlert) {
      final StockAlert cfg = (StockAlert) obj;
      if (cfg != null) {
        beId = cfg.getBeId();
        // The raw detail is kept, and getDetailText returns it without passing it through getMess.
        detail = cfg.getDetail();
        if (cfg.isChk()) {
          moduleName = "trdgCheckStockData";
        } else {
          moduleName = "trdgUpdateStockCost";
        }
      }
    }
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {

    // The guard runs before the command is checked, so with beId 0 any action, not only
    // "openRecord", posts the failure message.
    if (StringLib.isEmpty(this.moduleName) || this.beId == 0) {
      MessageUtil.postMessage(CawGlobal.getMess("failed"), false, true);
      return;
    }

    // Commands other than "openRecord" are ignored.
    if ("openRecord".equals(vae.getActionCommand())) {
      final Map<String, Object> params = new HashMap<>();
      params.put("beId", this.beId);
      WebUtil.openFrame(this.moduleName, params);
    }
  }

  public String getDetailText() {
    return this.detail;
  }

  /**
   * Returns an empty string when beId is 0 or the lookup finds nothing; the lookup repeats on
   * every call.
   */
  public String getBeDesc() {
    String beDesc = "";
    if (this.beId != 0) {
      final StLookupDto dto = StLookupLib.getDto("beId", this.beId);
      if (dto != null) {
        beDesc = dto.getDesc();
      }
    }
    return beDesc;
  }
}
