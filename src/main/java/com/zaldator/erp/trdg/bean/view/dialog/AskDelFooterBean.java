/*
 * Backs a confirmation dialog shown before footer rows are deleted. On initialization it takes the
 * main record, footer table and lot number table from the dialog parameters. It sets flags the
 * page uses to show each table and an expiry date column, and builds the title and delete message.
 * OK or CANCEL closes the dialog with the matching status and no result.
 */
package com.zaldator.erp.trdg.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.DialogObject;

import java.util.Date;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "trdgAskDelFooter")
@ViewScoped
public class AskDelFooterBean extends MacViewBean {
  private static final long serialVersionUID = 1L;

  private SqlTable mainData;
  public SqlTable footer;
  public SqlTable lotno;
  public boolean showFooter = false;
  public boolean showLotno = false;
  public boolean chkExpDate = false;
  @Override
  public DialogController getController() {
    return (DialogController) controller;
  }

  @Override
  protected void initialized() {
    mainData = (SqlTable) getController().getParam("mainData");
    // footerTable and lotnoTable must both be passed, because their sizes are read directly below.
    footer = (SqlTable) getController().getParam("footerTable");
    lotno = (SqlTable) getController().getParam("lotnoTable");
    Object title = getController().getParam("title");
    // A missing or blank title falls back to the key ce01_core.invalid_input, which is then
    // resolved through getMess like any passed key.
    if (title == null || StringLib.isEmpty(title.toString())) {
      title = "ce01_core.invalid_input";
    }
    showFooter = footer.size() > 0;
    showLotno = lotno.size() > 0;
    // The expiry date column is shown only when the footer table has an expDate field.
    chkExpDate = footer.isFieldExist("expDate");
    controller.setVariable("title", CawGlobal.getMess(title.toString()));
    // The delete message variable is set only when mainData was passed.
    if(mainData != null) {
    	Date tDate = (Date)mainData.getValue(1,"tDate");
    	String msg = "";
    	// With a transaction date, footer_del_message3 is used with %tranDate% replaced by the
    	// formatted date; an empty date falls back to the plain footer_del_message.
    	if(!DateLib.isEmptyDate(tDate)) {
    		String dateStr = DateLib.dateToString(tDate);
    		msg = CawGlobal.getMess("ce01_core.footer_del_message3").replace("%tranDate%", dateStr);
    	}else {
    		msg = CawGlobal.getMess("ce01_core.footer_del_message");
    	}
    	controller.setVariable("delFooterTranMsg", msg);
    }
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    if ("OK".equals(vae.getActionCommand())) {
      getController().closeDialog(DialogObject.DialogStatus.OK, null);
    } else if ("CANCEL".equals(vae.getActionCommand())) {
      getController().closeDialog(DialogObject.DialogStatus.CANCEL, null);
    }
  }

  public SqlTable getMainData() {
    return mainData;
  }

  public void setMainData(SqlTable mainData) {
    this.mainData = mainData;
  }

  public SqlTable getFooter() {
    return footer;
  }

  public SqlTable getLotno() {
    return lotno;
  }

  public boolean getShowFooter() {
    return showFooter;
  }

  public boolean getShowLotno() {
    return showLotno;
  }
  
  public boolean getChkExpDate() {
	    return chkExpDate;
  }
}
