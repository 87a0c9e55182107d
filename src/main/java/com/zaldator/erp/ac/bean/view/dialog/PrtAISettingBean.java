/*
 * Lets the user choose which field names appear in the prtAISetting list, from six fixed ids plus
 * AI1 up to ErpStaticVar.AICode.numAICode. The constructor builds the items, and initialized marks
 * those named in the opener's list and shows or hides each sel_AI checkbox. confirm rewrites that
 * same list with the selected names and returns it with OK.
 */
package com.zaldator.erp.ac.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.DialogViewListener;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.entity.UICompItem;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "prtAISetting")
@ViewScoped
public class PrtAISettingBean extends ViewBean implements DialogViewListener {

    private static final long serialVersionUID = 1L;
    private long beId;
    /**
     * Field names passed in by the opener; confirm clears and refills this list and returns it
     * rather than a new one.
     */
    private ArrayList<String> prtAISetting;
    /**
     * Item order fixes the order of names in the result.
     */
    private List<UICompItem> items = new ArrayList<>();

    /**
     * Indices run from 0 with no gaps: 0 to 5 for the fixed fields, then 6 onward for AI1, AI2 and
     * so on.
     */
    public PrtAISettingBean() {
        int i = -1;
        i++;
        items.add(new UICompItem(i, "staffId", "ce01_core.staff", "", false, ""));
        i++;
        items.add(new UICompItem(i, "cnDeptId", "ce01_core.cnDept", "", false, ""));
        i++;
        items.add(new UICompItem(i, "cusId", "ce01_ac.debtor", "", false, ""));
        i++;
        items.add(new UICompItem(i, "venId", "ce01_ac.creditor", "", false, ""));
        i++;
        items.add(new UICompItem(i, "proId", "ce01_core.pro", "", false, ""));
        i++;
        items.add(new UICompItem(i, "virDeptId", "ce01_core.virDept", "", false, ""));

        for(int j = 1; j <= ErpStaticVar.AICode.numAICode; j++) {
            i++;
            items.add(new UICompItem(i, "AI" + j, "ce01_core.AI" + j, "", false, ""));
        }
    }

    @Override
    public void initialized() {
        // Both parameters are cast directly, so beId must arrive as a Long and prtAISetting as an
        // ArrayList.
        this.beId = (Long) getController().getParam("beId");
        this.prtAISetting = (ArrayList<String>) getController().getParam("prtAISetting");

        // Matching is by field name, so listed names that match no item are ignored here and
        // dropped when confirm rebuilds the list.
        for (int i = 0;i < items.size(); i++) {
            UICompItem item = items.get(i);
            if(prtAISetting.contains(item.getFieldName())) {
                item.setFieldValue(true);
            }
        }

        // Each AI code from 1 to numAICode sets the rendering of the sel_AI checkbox with that
        // number; panel1 is then updated to show the change.
        Map<Integer, Boolean> visibleMap = MacBeanUtil.getIfAICodeVisible(this.beId);
        for(int j = 1; j <= ErpStaticVar.AICode.numAICode; j++) {
            WebUtil.setRendered(visibleMap.get(j), "sel_AI" + j);
        }
        WebUtil.update("panel1");
    }

    private DialogController getController() {
        return (DialogController) controller;
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        return true;
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {

    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        String command = vae.getActionCommand();
        if ("confirm".equals(command)) {

            // Clearing first means the result holds exactly the items whose value converts to
            // true, in item order.
            prtAISetting.clear();
            for (int i = 0; i < items.size(); i++) {
                UICompItem item = items.get(i);
                if (ConvertLib.toBoolean(item.getFieldValue())){
                    prtAISetting.add(item.getFieldName());
                }
            }

            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, prtAISetting);

        } else if ("cancel".equals(command)) {
            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
        }
    }

    /**
     * Closing is never vetoed.
     */
    @Override
    public boolean beforeClose(DialogObject returnObject) {
        return true;
    }

    public List<UICompItem> getItems() {
        return items;
    }

    public void setItems(List<UICompItem> items) {
        this.items = items;
    }
}
