/*
 * Dialog bean that collects lot-number ranges, a quantity and a unit for one product passed in by
 * the opener. initialized stores the opener's product and lot flags, and starts the inputs empty
 * with a unit of 0. The unit lookup offers only units that have a price row for the product.
 * Confirm returns the six inputs as a JSON object. beforeClose refuses an OK close when qty or
 * unit is zero, posting one message for each value that is missing.
 */
package com.zaldator.erp.trdg.bean.view.dialog;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.DialogViewListener;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "trdgDialogGenBarCodeByStock")
@ViewScoped
public class GenBarCodeByExStockBean extends ViewBean implements DialogViewListener {

	private static final long serialVersionUID = 1L;

	@Override
	protected void initialized() {
		// The product id, lot flags and decimal places come from the opener and are kept as
		// variables for the page and for the unit lookup.
		getController().setVariable("proId", ConvertLib.toLong(getController().getParam("proId")));
		getController().setVariable("useLotno", ConvertLib.toBoolean(getController().getParam("useLotno")));
		getController().setVariable("useLotnoLot", ConvertLib.toBoolean(getController().getParam("useLotnoLot")));
		getController().setVariable("qtyDecimal", ConvertLib.toInteger(getController().getParam("qtyDecimal")));
		getController().setVariable("lotnoFrom", "");
		getController().setVariable("lotnoTo", "");
		getController().setVariable("lotnoLotFrom", "");
		getController().setVariable("lotnoLotTo", "");
		getController().setVariable("qty", "");
		getController().setVariable("unitId", 0L);
	}

	private DialogController getController() {
		return (DialogController) controller;
	}

	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		super.lookupParameter(event);
		StParameter param = (StParameter) event.getSource();
		List<FormatCond> appendConds = param.getAppendConds();

		// Only the "unit" lookup is narrowed; other lookups keep the default parameters.
		if (event.getStSearch().equals("unit")) {
			long proId = ConvertLib.toLong(getController().getVariable("proId"));
			// With no product, the always-false condition 1 = 2 makes the unit lookup return
			// nothing.
			if (proId == 0) {
				appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
			} else {
				// Otherwise a unit is kept only if some price row with hId equal to the product id
				// references it through price.unitId.
				appendConds.add(ErpQueryUtil.simpleCond(" exists (select 1 from price "
						+ "where #unit#.id = price.unitId"
						+ " and price.hId = "
						+ proId + ")"));
			}
		}
	}

	@Override
	public void actionPerformed(final ViewActionEvent vae) {
		final String actionCommand = vae.getActionCommand();

		if ("confirm".equals(actionCommand)) {
			// The values are copied exactly as they are stored in the variables, with no
			// conversion or checking; the checks happen in beforeClose.
			JSONObject object = new JSONObject();
			object.put("lotnoFrom", getController().getVariable("lotnoFrom"));
			object.put("lotnoTo", getController().getVariable("lotnoTo"));
			object.put("lotnoLotFrom", getController().getVariable("lotnoLotFrom"));
			object.put("lotnoLotTo", getController().getVariable("lotnoLotTo"));
			object.put("qty", getController().getVariable("qty"));
			object.put("unitId", getController().getVariable("unitId"));

			((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, object);

		} else if ("cancel".equals(actionCommand)) {
			((DialogController) controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
		}
	}

	/**
	 * The checks run only for an OK close, and both of them run, so a dialog missing both qty and
	 * unit posts two messages before returning false. A cancel always returns true.
	 */
	public boolean beforeClose(DialogObject returnObject) {
		boolean status = true;
		if(returnObject.getStatus() == DialogObject.DialogStatus.OK) {
			if(ConvertLib.toDouble(getController().getVariable("qty")) == 0.0) {
				MessageUtil.postMessage(CawGlobal.getMess("#needInput# #ce01_core.qty#"));
				status = false;
			}
			if(ConvertLib.toLong(getController().getVariable("unitId")) == 0) {
				MessageUtil.postMessage(CawGlobal.getMess("#needInput# #ce01_core.unit#"));
				status = false;
			}
		}
		return status;

	}

}
