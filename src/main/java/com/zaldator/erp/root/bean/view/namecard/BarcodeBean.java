/*
 * Exposes barcode data for the current namecard view to JSF pages; each getter reads the view data
 * from WebUtil per call, so the shared bean keeps no per-view state.
 */
package com.zaldator.erp.root.bean.view.namecard;

import com.zaldator.bean.view.NamecardData;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.root.share.lib.MacBarcodeLib;
import com.zaldator.web.WebUtil;

import java.io.Serializable;

import javax.faces.bean.ApplicationScoped;
import javax.faces.bean.ManagedBean;

@ManagedBean(name = "erpBarcodeBean")
@ApplicationScoped
public class BarcodeBean implements Serializable {
	private static final long serialVersionUID = 7953022436369968633L;

	public boolean isSupport() {
		final NamecardData data = WebUtil.getViewData();
		return data != null && !StringLib.isEmpty(data.getLookupType()) ?
				MacBarcodeLib.isLookupSupport(data.getLookupType()) : false;
	}

	public String getBarCode() {
		final NamecardData data = WebUtil.getViewData();
		// Yields an empty string, without calling MacBarcodeLib, when view data is missing, the
		// lookup type is empty, or the id is zero.
		return data != null && !StringLib.isEmpty(data.getLookupType()) && data.getId() != 0L ?
				MacBarcodeLib.getBarcode(data.getLookupType(), data.getId()) : "";
	}
}
