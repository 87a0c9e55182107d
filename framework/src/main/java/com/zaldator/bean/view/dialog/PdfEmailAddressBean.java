/*
 * Backs a dialog that picks mail addresses from a list handed in as JSON. initialized parses
 * "addressList" as an array of strings. The page binds the checked entries to picked. ok closes
 * with a JSON object whose "addressGroup" array holds them; cancel closes with null.
 */
package com.zaldator.bean.view.dialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * The address book of a mail (/view/dialog/pdfEmailAddress.faces): the addresses handed in ("addressList", a JSON
 * array), each with its check box; OK answers the addresses checked, under "addressGroup".
 */
@ManagedBean(name = "cawPdfEmailAddress")
@ViewScoped
public class PdfEmailAddressBean extends ViewBean {

    private static final long serialVersionUID = 1L;

    private List<String> addresses = new ArrayList<>();
    private List<String> picked = new ArrayList<>();

    @Override
    protected void initialized() {
        // The parameter is turned into text before parsing, and parsed once on open.
        JSONArray list = JSON.parseArray(ConvertLib.toString(((DialogController) controller).getParam("addressList")));
        // A null parse result leaves the address list empty.
        if (list != null) {
            addresses = list.toJavaList(String.class);
        }
    }

    public List<String> getAddresses() {
        return addresses;
    }

    public List<String> getPicked() {
        return picked;
    }

    public void setPicked(List<String> picked) {
        // A null list from the page becomes empty, so ok always builds an array.
        this.picked = picked == null ? new ArrayList<>() : picked;
    }

    public void ok() {
        JSONObject result = new JSONObject();
        // A copy of picked is wrapped, so later changes to picked do not change the array already
        // answered.
        result.put("addressGroup", new JSONArray(new ArrayList<>(picked)));
        ((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, result);
    }

    public void cancel() {
        ((DialogController) controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
    }
}
