/*
 * Dialog bean that receives a table of origin settings and a message key from its opener and gives
 * the table back unchanged when the user confirms. The title is built from a fixed message plus,
 * when the key is not empty, the key's message in brackets. The same title expression runs in
 * initialized and again on a language change. Confirm closes with OK and a map holding the table
 * and a "source" marker of "desc". Cancel closes with no data.
 */
package com.zaldator.erp.trdg.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.DialogObject;

import java.util.HashMap;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "trdgDescOriginList")
@ViewScoped
public class DescOriginList extends ViewBean{
	private static final long serialVersionUID = 2116602550692558479L;
	private SqlTable originSetting;
	private String moduleMess = "";

	public SqlTable getOriginSetting() {
		return originSetting;
	}

	public void setOriginSetting(SqlTable originSetting) {
		this.originSetting = originSetting;
	}

	public String getModuleMess() {
		return moduleMess;
	}

	public void setModuleMess(String moduleMess) {
		this.moduleMess = moduleMess;
	}

	public DialogController getController() {
		return (DialogController) controller;
	}

	@Override
	public void initialized() {
		super.initialized();
		originSetting = (SqlTable) getController().getParam("originSetting");
		// The opener must supply moduleMess, because toString is called on it directly. An empty
		// value leaves the title without the bracketed part.
		moduleMess = getController().getParam("moduleMess").toString();
		// For example, a key of "x" gives the text for ce01_trdg.descOriginList followed by " (" +
		// the text for "x" + ")".
		controller.setVariable("title",
				CawGlobal.getMess("ce01_trdg.descOriginList") + (moduleMess.isEmpty() ? "" : " (" + CawGlobal.getMess(moduleMess) + ")"));
	}

	@Override
	public void actionPerformed(final ViewActionEvent vae) {
		final String actionCommand = vae.getActionCommand();
		if ("confirm".equals(actionCommand)) {
			// The OK payload carries the same originSetting object under "data" and a one-entry
			// map under "var" whose "source" value is "desc".
			final Map<String, Object> obj = new HashMap<>();
			obj.put("data", originSetting);

			HashMap<String, String> sourceInfo = new HashMap<>();
			sourceInfo.put("source", "desc");
			obj.put("var", sourceInfo);
			((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, obj);
		} else if ("cancel".equals(actionCommand)) {
			((DialogController) controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
		} else if("langChanged".equals(actionCommand)) {
			// This repeats the initialized expression so that both messages are looked up again
			// after the language changes.
			controller.setVariable("title",
					CawGlobal.getMess("ce01_trdg.descOriginList") + (moduleMess.isEmpty() ? "" : " (" + CawGlobal.getMess(moduleMess) + ")"));
		}
	}

	@Override
	public void valueChange(final ValueChangeEvent vce) {
		super.valueChange(vce);
	}
}
