/*
 * View-scoped bean behind the voucher alert view. On initialization it copies beId, the module
 * name and the detail rows out of the current VoucherAlert, and it sets the batchGenVoucher view
 * variable. Later, pressing the open button on a row of the voucher alert table opens that
 * module's frame for the row's tranId under the same beId. This is why initialized must run before
 * any action arrives.
 */
package com.zaldator.erp.ac.web.sysalert;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.AlertViewController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.sysalert.SysAlertObj;
import com.zaldator.erp.ac.share.alert.VoucherAlert;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean
@ViewScoped
public class VoucherAlertViewBean extends ViewBean implements Serializable {

	/**
	 * In view scope the bean's state is kept between requests, so the class implements
	 * Serializable with a fixed version id.
	 */
	private static final long serialVersionUID = -792696263258455107L;

	/**
	 * These defaults of 0 and the empty string remain when the alert object is not a VoucherAlert.
	 */
	private long beId = 0L;
	private String moduleName = "";
	SqlTable detailTable = null;
	JSONObject param = null;

	@Override
	protected void initialized() {

		// The controller must be an AlertViewController, or this cast throws ClassCastException.
		SysAlertObj obj = ((AlertViewController) controller).getAlertItem().getAlertObj();
		if (obj instanceof VoucherAlert) {
			VoucherAlert cfg = (VoucherAlert) obj;
			if(cfg !=null){
				beId = cfg.getBeId();
				moduleName = cfg.getModuleName();
				// The detail JSON is parsed into a table whose rows actionPerformed later reads by
				// row index.
				detailTable = MacJSONUtil.jsonToObject(cfg.getDetail(), SqlTable.class);
				// The variable is reset to false first. It stays false unless the alert param has
				// a batchGenVoucher key, whose value is then converted to a boolean.
				controller.setVariable("batchGenVoucher",false);
					param = cfg.getParam();
					if (param != null && param.containsKey("batchGenVoucher")) {
						controller.setVariable("batchGenVoucher",
								ConvertLib.toBoolean(param.getBoolean("batchGenVoucher")));
					}
			}
		}

	}
	@Override
	public void actionPerformed(ViewActionEvent vae) {
		if (vae.getComponent().getId().equals("voucherAlertTable")) {
			EditTable eTable = (EditTable) vae.getComponent();
			// The clicked row's index is used directly as the row in detailTable, so the table on
			// screen must list the same rows in the same order.
			int index = MacWebUtil.getEditTableRowIndex(eTable);
			if (eTable.getActionCommand().equals("openBtn")) {
				Map<String, Object> param = new HashMap<String, Object>();
				// The frame receives the row's tranId as id together with this alert's beId. For
				// example, pressing open on row 2 opens the tranId stored in detailTable row 2.
				param.put("id", detailTable.getLong(index, "tranId"));
				param.put("beId", beId);
				WebUtil.openFrame(moduleName, param);
			}
		}
	}

	/**
	 * These accessors expose the module name and detail rows to the view.
	 */
	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public SqlTable getDetailTable() {
		return detailTable;
	}

	public void setDetailTable(SqlTable detailTable) {
		this.detailTable = detailTable;
	}

}
