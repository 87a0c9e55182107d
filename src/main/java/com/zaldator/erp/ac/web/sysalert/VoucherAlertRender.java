/*
 * Renders voucher alert items in the system alert list and handles clicks on them. When an item
 * carries a VoucherAlert, its content is built as three HTML lines: the localized beId label with
 * its lookup description, the module's message, and the detail text. Any other alert object falls
 * back to the parent's rendering. A click on a VoucherAlert runs client script that opens the
 * shared system alert view frame.
 */
package com.zaldator.erp.ac.web.sysalert;

import com.zaldator.core.share.annotation.SysAlertRenderer;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.sysalert.SysAlertObj;
import com.zaldator.erp.ac.share.alert.VoucherAlert;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.util.CawRenderBuilder;
import com.zaldator.web.sysalert.SysAlertItem;
import com.zaldator.web.sysalert.render.AbstractAlertRender;

import javax.faces.context.FacesContext;

@SysAlertRenderer(rendererType = "com.zaldator.ac.voucher.alert.message")
public class VoucherAlertRender extends AbstractAlertRender {

	/**
	 * Only the "click" action is handled and all other actions are ignored. The action must be
	 * non-null, because equals is called on it.
	 */
	public void decodeAlert(FacesContext context, SysAlertItem alert, String action) {
		if (action.equals("click")) {
			SysAlertObj obj = alert.getAlertObj();
			if (obj instanceof VoucherAlert) {
				// Opens the system alert frame on the client side
				FacesAssistant.getCurrentInstance().execute(
						"top.myApp.openFrameLink('sysalert.sysalert', 'view/function/sysAlertView', null, { global: true, code: 'sysAlert', icon: '<i class=\"cicon-sysNotify\"></i>', title: $.CawFaces.localeText('sysalert', 'sysalert') });");
			}

		}
	}

	/**
	 * Returns the same fixed view address for every item, whatever the item contains.
	 */
	protected String getViewUrl(SysAlertItem item) {
		return "/view/erp/ac/alert/voucherAlertView.faces?xxx=yy";
	}

	@Override
	protected void encodeItemContent(FacesContext context, CawRenderBuilder builder, SysAlertItem item) {

		SysAlertObj obj = item.getAlertObj();
		if (obj instanceof VoucherAlert) {
			VoucherAlert alert = (VoucherAlert) obj;

			StringBuilder sb = new StringBuilder();
			sb.append(CawGlobal.getMess("core.beId"));
			sb.append(": ");
			// The lookup may find no entry for this beId. In that case the first line ends right
			// after the colon, for example the label followed by ": " and nothing else.
			StLookupDto dto = StLookupLib.getDto("beId", alert.getBeId());
			if (dto != null) {
				sb.append(dto.getDesc());
			}
			sb.append("<br/>");
			// The module message is written only when the module name resolves through
			// CawGlobal.getModule. Otherwise an empty line is left between the two breaks, which
			// keeps the three-line layout.
			if (CawGlobal.getModule(alert.getModuleName()) != null) {
				sb.append(CawGlobal.getMess(CawGlobal.getModule(alert.getModuleName()).getMess()));
			}
			sb.append("<br/>");
			sb.append(CawGlobal.getMess(obj.getDetailText()));
			builder.write(sb.toString());
		} else {
			super.encodeItemContent(context, builder, item);
		}
	}

}
