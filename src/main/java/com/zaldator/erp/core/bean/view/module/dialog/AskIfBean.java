/*
 * Backs a yes/no confirmation dialog. On opening, it copies the caller's "message" parameter into
 * a view variable for display and puts focus on the OK button. btn_ok closes the dialog with YES
 * and btn_quit closes it with NO; neither returns data.
 */
package com.zaldator.erp.core.bean.view.module.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.DialogObject;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "coreAskIf")
@ViewScoped
public class AskIfBean extends ViewBean {

	private static final long serialVersionUID = 1L;

	public AskIfBean() {
		super();
	}

	public DialogController getController() {
		return (DialogController) this.controller;
	}

	@Override
	public void initialized() {
		getController().setVariable("message", ConvertLib.toString(getController().getParam("message")));
		WebUtil.focusComponent("btn_ok");
	}

	public void actionPerformed(ViewActionEvent vae) {
		// The base handling runs before the dialog closes. Component ids other than the two
		// buttons leave the dialog open.
		super.actionPerformed(vae);

		/** ACTION >> btn_ok */
		if (vae.getComponent().getId().equals("btn_ok")) {

			getController().closeDialog(DialogObject.DialogStatus.YES, null);

			/** ACTION >> btn_quit */
		} else if (vae.getComponent().getId().equals("btn_quit")) {

			getController().closeDialog(DialogObject.DialogStatus.NO, null);
		}
	}

}
