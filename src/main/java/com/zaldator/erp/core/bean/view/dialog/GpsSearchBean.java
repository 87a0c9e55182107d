/*
 * Backs a map dialog for picking a location for one row of the caller's data. It receives the
 * starting location and the row index. It stores the coordinates and address parts the page posts
 * with the "update_GPS" action. On OK it closes with status YES and a map of those values plus the
 * row index. "close" cancels the dialog, and "langChanged" asks the client to run initMap() again.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.util.HashMap;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "gpsSearch")
@ViewScoped
public class GpsSearchBean extends MacViewBean {

	private static final long serialVersionUID = 1L;
	/**
	 * Initial location text from the caller; the page reads it through getLocation.
	 */
	private String location;
	/**
	 * Row of the caller's data that the result belongs to; it is passed back unchanged on OK.
	 */
	private int rowIndex;
	/**
	 * The coordinates stay 0.0 and the address parts stay empty until the page posts them with
	 * update_GPS.
	 */
	private double lat;
	private double lng;
	private String country = "";
	private String province = "";
	private String city = "";
	private String postal = "";
	private String address = "";

	@Override
	public DialogController getController() {
		return (DialogController) controller;
	}

	@Override
	public void initialized() {
		super.initialized();
		location = getController().getParam("location").toString();
		rowIndex = ConvertLib.toInteger(getController().getParam("rowIndex"));
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		String action = vae.getActionCommand();
		DialogController dialogController = (DialogController) WebUtil.getViewController();
		// OK returns whatever update_GPS stored last, or the defaults if it never ran.
		if (action.equals("OK")) {
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("lat", lat);
			hm.put("lng", lng);
			hm.put("country", country);
			hm.put("province", province);
			hm.put("city", city);
			hm.put("postal", postal);
			hm.put("address", address);
			hm.put("rowIndex", rowIndex);
			dialogController.closeDialog(DialogObject.DialogStatus.YES, hm);
		} else if (action.equals("update_GPS")) {
			// A missing or non-numeric coordinate makes parseDouble throw before the address parts
			// are read.
			String latValue = FacesUtil.getRequestParamMap(FacesUtil.getContext()).get("latValue");
			String lngValue = FacesUtil.getRequestParamMap(FacesUtil.getContext()).get("lngValue");
			lat = Double.parseDouble(latValue);
			lng = Double.parseDouble(lngValue);
			country = FacesUtil.getRequestParamMap(FacesUtil.getContext()).get("country");
			province = FacesUtil.getRequestParamMap(FacesUtil.getContext()).get("province");
			city = FacesUtil.getRequestParamMap(FacesUtil.getContext()).get("city");
			postal = FacesUtil.getRequestParamMap(FacesUtil.getContext()).get("postal");
			address = FacesUtil.getRequestParamMap(FacesUtil.getContext()).get("address");
		} else if (action.equals("close")) {
			((DialogController) controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
			return;
		} else if (action.equals("langChanged")) {
			FacesAssistant.getCurrentInstance().execute("initMap();");
		}
	}

	@Override
	public void dialogCallback(ViewActionEvent vae) {
		// When a dialog opened from this one closes with YES, this dialog also closes, with CANCEL
		// and no result.
		CawDialog dialog = (CawDialog) vae.getSource();
		DialogObject.DialogStatus status = dialog.getCloseStatus();
		if (DialogObject.DialogStatus.YES.equals(status)) {
			DialogController controller = (DialogController) WebUtil.getViewController();
			controller.closeDialog(DialogObject.DialogStatus.CANCEL, null);
		}
	}

	@Override
	public boolean validateValue(ValidateEvent ve) {
		// Every value is accepted, and value changes are ignored.
		return true;
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
	}

	public void setLocation(String value) {
		this.location = value;
	}

	public String getLocation() {
		return this.location;
	}

	public void setLat(double value) {
		this.lat = value;
	}

	public void setLng(double value) {
		this.lng = value;
	}

	public double getLat() {
		return this.lat;
	}

	public double getLng() {
		return this.lng;
	}

}
