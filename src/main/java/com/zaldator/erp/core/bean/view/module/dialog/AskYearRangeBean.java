/*
 * Backs a dialog that asks for a range of years. On opening, the start year is set to the current
 * year and the end year to five years later. validateValue checks both years as they are typed.
 * btn_ok closes with OK and hands back yearFrom and yearTo, while btn_quit closes with CANCEL and
 * no data.
 */
package com.zaldator.erp.core.bean.view.module.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.DialogObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "coreAskYearRange")
@ViewScoped
public class AskYearRangeBean extends ViewBean {

	private static final long serialVersionUID = 1L;

	public AskYearRangeBean() {
		super();
	}

	public DialogController getController() {
		return (DialogController) this.controller;
	}

	@Override
	public void initialized() {
		/** ACTION >> initTbl */
		initTable();

		Date curDate = DateLib.getCurDate();
		// Date.getYear counts from 1900, so adding 1900 gives the calendar year: in 2024, sYear is
		// 2024 and eYear is 2029.
		controller.setVariable("sYear", curDate.getYear() + 1900);
		// eYear is derived from the stored sYear, so this line must come after sYear is set.
		controller.setVariable("eYear", (Integer) controller.getVariable("sYear") + 5);
	}

	/** Table Initiator */
	private void initTable() {

	}

	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);

		UIComponent component = vce.getComponent();
		component.getId();
	}

	/**
	 * A false return rejects the new value. Ids other than sYear and eYear are accepted unchecked.
	 */
	public boolean validateValue(ValidateEvent ve) {

		UIComponent component = ve.getComponent();
		Object value = ve.getNewValue();

		String id = component.getId();

		/** FIELD >> sYear */
		if ("sYear".equals(id)) {
			// Null or non-numeric input is rejected by returning false.
			if (value == null) {
				return false;
			}
			try {
				// Only integers above 1900 pass: "2024" is accepted, while "1900" and "abc" are
				// rejected.
				return Integer.parseInt(value.toString()) > 1900;
			} catch (NumberFormatException e) {
				return false;
			}

			/** FIELD >> eYear */
		} else if ("eYear".equals(id)) {
			// ظ¾¦‚hnW­¼ظƒهٹï¶َ‹JظƒهŒ¶W«…ظ¾ïنZ”½¤ْ¶‹
			return ConvertLib.toInteger(value) >= 1900
					&& ConvertLib.toInteger(value) >= (Integer) controller.getVariable("sYear");

		}
		return true;

	}

	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);

		/** ACTION >> btn_ok */
		if (vae.getComponent().getId().equals("btn_ok")) {

			Map<String, Object> params = new HashMap<String, Object>();
			// The casts need both variables to hold Integer values, as initialized stores them.
			params.put("yearFrom", (Integer) controller.getVariable("sYear"));
			params.put("yearTo", (Integer) controller.getVariable("eYear"));

			getController().closeDialog(DialogObject.DialogStatus.OK, params);

			/** ACTION >> btn_quit */
		} else if (vae.getComponent().getId().equals("btn_quit")) {

			getController().closeDialog(DialogObject.DialogStatus.CANCEL, null);
		}
	}

}
