/*
 * Shows a list table handed in by the opener as the "uplist" param, next to the product's values
 * for required user-defined attributes. The constructor builds one UICompItem for each required
 * attribute type of the "pro" module. controllerInitialized then stores quantity and unit-price
 * precision and the virtual-department setting for the business entity. It also queries the
 * product named by the list's first row and fills each item's value from it. "quit" closes with OK
 * and returns the list table, and the other listener callbacks do nothing.
 */
package com.zaldator.erp.trdg.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.DialogViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.bean.view.ViewData;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.entity.UICompItem;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "trdgGenUplist")
@ViewScoped
public class GenUplistBean implements DialogViewListener {

    /**
     * Set only in controllerInitialized, so it is still null while the constructor runs.
     */
    ViewController controller;

    SqlTable uplist;

    List<UICompItem> items = new ArrayList<>();

    public GenUplistBean() {
        // 初始化自定義屬性
        List<FormatCond> appendConds = ListLib.newList();
        appendConds.add(ErpQueryUtil.simpleCond("coreSearchAttType.id.attTypeFooter.required", "=", "1"));
        appendConds.add(ErpQueryUtil.simpleCond("coreSearchAttType.id.attTypeFooter.appModule", "=", "pro"));

        // Selects attribute types whose footer is marked required and whose module is "pro"; each
        // row becomes one lookup item.
        SqlTable attTypes = ErpQueryUtil.searchWsData("coreSearchAttType", null, appendConds);
        if (attTypes != null && attTypes.size() > 0) {
            // SqlTable rows are read 1-based here, so the loop runs from 1 to size inclusive. Each
            // item receives its row number, for example the second attribute type gets 2.
            for (int rec = 1; rec <= attTypes.size(); rec++) {
                String fieldName = MacUtil.getUDFAttFieldName(attTypes.getString(rec, "code"));
                String messCode = MacBeanUtil.getI18nValueStr("atttype", attTypes, rec, "desc");
                items.add(new UICompItem(rec, fieldName, messCode, "lookup", 0l, "attValue"));
            }
        }
    }

    @Override
    public void controllerInitialized(ViewController controller) {
        this.controller = controller;

        // beId stays 0 when the view has no ViewData variable, and the precision and
        // virtual-department lookups then run with 0.
        long beId = 0;
        Object viewDate = controller.getVariable("com.zaldator.web.viewData");
        if (viewDate != null && viewDate instanceof ViewData) {
            beId = ((ViewData) viewDate).getBeId();
        }

        controller.setVariable("qtyDecimal", TradeUtil.getQtyDecimal(beId, "uplist"));
        controller.setVariable("upDecimal", TradeUtil.getUpDecimal(beId));
        controller.setVariable("enableVirDept", VirDeptUtil.enableVirDept(beId));

        // A missing param is replaced by an empty table so that getUplist and the quit action have
        // a non-null table.
        uplist = (SqlTable) ((DialogController) controller).getParam("uplist");
        if (uplist == null) {
            uplist = new SqlTable();
        }

        List<FormatCond> appendConds = ListLib.newList();
        // Only row 1's proId is used, so the attribute values shown always belong to the first
        // line's product even when the list has several rows.
        appendConds.add(ErpQueryUtil.simpleCond("id", "in", uplist.getLong(1, "proId") + ""));

        List<String> extraFields = ListLib.newList();
        for (int i = 0; i < items.size(); i++) {
            extraFields.add(items.get(i).getFieldName());
        }

        // The query asks only for the attribute fields collected from the items. Values come from
        // the first result row, and when no product matches, the items keep their current values.
        SqlTable proAttType = ErpQueryUtil.searchWsData("pro", extraFields, appendConds);
        if (proAttType != null && proAttType.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                items.get(i).setFieldValue(proAttType.getValue(1, items.get(i).getFieldName()));
            }
        }
   }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        String actionCommand = vae.getActionCommand();
        // Returns the list table itself, not a copy, as the OK result.
        if ("quit".equals(actionCommand)) {
            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, uplist);
            return;
        }

    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {

    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        return true;
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {

    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
    }

    @Override
    public boolean beforeClose(DialogObject returnObject) {
        return true;
    }

    public SqlTable getUplist() {
        return uplist;
    }

    public void setUplist(SqlTable uplist) {
        this.uplist = uplist;
    }

    public List<UICompItem> getItems() {
        return items;
    }

    public void setItems(List<UICompItem> items) {
        this.items = items;
    }

}
