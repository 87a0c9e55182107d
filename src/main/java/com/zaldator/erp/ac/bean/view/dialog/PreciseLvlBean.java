/*
 * Lets the user pick a set of flags: five fixed ones (cus, ven, pro, staff, cndept) and thirty AI
 * flags. initialized copies every flag from the opener's dialog parameters into fields. It then
 * hides the AI checkboxes that MacBeanUtil reports as not visible for the beId, and sizes the
 * dialog from how many checkboxes remain. On confirm the same thirty-five keys go back into a map
 * returned with OK, so the opener reads results under the names it passed in; cancel returns
 * nothing.
 */
package com.zaldator.erp.ac.bean.view.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.DialogObject;

import java.util.HashMap;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "acPreciseLvl")
@ViewScoped
public class PreciseLvlBean extends ViewBean {

    private static final long serialVersionUID = 1L;
    /**
     * Identifier passed by the opener; initialized uses it to ask which AI checkboxes to show.
     */
    private long beId;
    /**
     * The five fixed flags; the height calculation always counts them as shown.
     */
    private boolean cus, ven, pro, staff, cndept;
    /**
     * One flag per parameter AI1 to AI30, read from and returned under those upper-case keys.
     */
    private boolean ai1, ai2, ai3, ai4, ai5, ai6, ai7, ai8, ai9, ai10, ai11, ai12, ai13, ai14, ai15, ai16, ai17, ai18, ai19, ai20,
        ai21, ai22, ai23, ai24, ai25, ai26, ai27, ai28, ai29, ai30;
    /**
     * Dialog height; 200 is only the starting value and is replaced by the computed height once
     * initialized runs.
     */
    private int height = 200;

    public DialogController getController() {
        return (DialogController) controller;
    }

    /**
     * Every value the dialog shows and later returns is taken from the opener's params here.
     */
    @Override
    public void initialized() {
        // Each field has one parameter, and these keys must match the ones confirm writes so the
        // opener gets back the flags it sent.
        setBeId(ConvertLib.toLong(getController().getParam("beId")));
        setCus(ConvertLib.toBoolean(getController().getParam("cus")));
        setVen(ConvertLib.toBoolean(getController().getParam("ven")));
        setPro(ConvertLib.toBoolean(getController().getParam("pro")));
        setStaff(ConvertLib.toBoolean(getController().getParam("staff")));
        setCndept(ConvertLib.toBoolean(getController().getParam("cndept")));
        setAi1(ConvertLib.toBoolean(getController().getParam("AI1")));
        setAi2(ConvertLib.toBoolean(getController().getParam("AI2")));
        setAi3(ConvertLib.toBoolean(getController().getParam("AI3")));
        setAi4(ConvertLib.toBoolean(getController().getParam("AI4")));
        setAi5(ConvertLib.toBoolean(getController().getParam("AI5")));
        setAi6(ConvertLib.toBoolean(getController().getParam("AI6")));
        setAi7(ConvertLib.toBoolean(getController().getParam("AI7")));
        setAi8(ConvertLib.toBoolean(getController().getParam("AI8")));
        setAi9(ConvertLib.toBoolean(getController().getParam("AI9")));
        setAi10(ConvertLib.toBoolean(getController().getParam("AI10")));
        setAi11(ConvertLib.toBoolean(getController().getParam("AI11")));
        setAi12(ConvertLib.toBoolean(getController().getParam("AI12")));
        setAi13(ConvertLib.toBoolean(getController().getParam("AI13")));
        setAi14(ConvertLib.toBoolean(getController().getParam("AI14")));
        setAi15(ConvertLib.toBoolean(getController().getParam("AI15")));
        setAi16(ConvertLib.toBoolean(getController().getParam("AI16")));
        setAi17(ConvertLib.toBoolean(getController().getParam("AI17")));
        setAi18(ConvertLib.toBoolean(getController().getParam("AI18")));
        setAi19(ConvertLib.toBoolean(getController().getParam("AI19")));
        setAi20(ConvertLib.toBoolean(getController().getParam("AI20")));
        setAi21(ConvertLib.toBoolean(getController().getParam("AI21")));
        setAi22(ConvertLib.toBoolean(getController().getParam("AI22")));
        setAi23(ConvertLib.toBoolean(getController().getParam("AI23")));
        setAi24(ConvertLib.toBoolean(getController().getParam("AI24")));
        setAi25(ConvertLib.toBoolean(getController().getParam("AI25")));
        setAi26(ConvertLib.toBoolean(getController().getParam("AI26")));
        setAi27(ConvertLib.toBoolean(getController().getParam("AI27")));
        setAi28(ConvertLib.toBoolean(getController().getParam("AI28")));
        setAi29(ConvertLib.toBoolean(getController().getParam("AI29")));
        setAi30(ConvertLib.toBoolean(getController().getParam("AI30")));

        // The map is keyed by AI code, and each entry shows or hides the checkbox whose id is
        // chkAI followed by that code. AI codes absent from the map are left with their existing
        // rendering and are not counted.
        Map<Integer, Boolean> visibleMap = MacBeanUtil.getIfAICodeVisible(this.getBeId());
        // counter ends as the number of checkboxes on screen: the five fixed ones plus each AI
        // entry whose value is true.
        int counter = 5; //default no of chk_box
        // Base height before any rows of checkboxes are added.
        int initHeight = 100;
        for (Map.Entry<Integer, Boolean> entry : visibleMap.entrySet()) {
            Integer aiCode = entry.getKey();
            Boolean show = entry.getValue();
            // A false entry hides its checkbox and adds nothing to the height.
            if(show) {
                WebUtil.setRendered(true, "chkAI" + aiCode);
                counter++;
            }
            else {
                WebUtil.setRendered(false, "chkAI" + aiCode);
            }
        }
        // The arithmetic treats checkboxes as rows of three at 24 each, so a remainder adds one
        // more row.
        if (counter % 3 != 0) {
            initHeight += 24;
        }
        // counter / 3 is already integer division, so this adds 24 per full row; overall the
        // height is 100 + 24 × ceil(counter / 3). For example, 5 fixed and 2 visible AI boxes give
        // counter 7: 7 % 3 is 1, so 124 + 2 × 24 = 172. With 4 visible AI boxes, counter 9 gives
        // 100 + 3 × 24 = 172 as well.
        setHeight(initHeight + (ConvertLib.toInteger(MathLib.floor((counter / 3)) * 24)));
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        // Value changes are passed to the superclass.
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        component.getId();
    }

    /**
     * Commands other than confirm and cancel leave the dialog open.
     */
    @Override
    public void actionPerformed(ViewActionEvent vae) {
        String actionCommand = vae.getActionCommand();
        // confirm sends every flag back, including AI flags whose checkboxes were hidden; those
        // keep the value the opener passed in.
        if ("confirm".equals(actionCommand)) {
            Map<String, Object> obj = new HashMap<>();
            // Keys are lower-case for the fixed flags and upper-case AI1 to AI30, exactly as read
            // in initialized.
            obj.put("cus", this.isCus());
            obj.put("ven", this.isVen());
            obj.put("pro", this.isPro());
            obj.put("staff", this.isStaff());
            obj.put("cndept", this.isCndept());
            obj.put("AI1", this.isAi1());
            obj.put("AI2", this.isAi2());
            obj.put("AI3", this.isAi3());
            obj.put("AI4", this.isAi4());
            obj.put("AI5", this.isAi5());
            obj.put("AI6", this.isAi6());
            obj.put("AI7", this.isAi7());
            obj.put("AI8", this.isAi8());
            obj.put("AI9", this.isAi9());
            obj.put("AI10", this.isAi10());
            obj.put("AI11", this.isAi11());
            obj.put("AI12", this.isAi12());
            obj.put("AI13", this.isAi13());
            obj.put("AI14", this.isAi14());
            obj.put("AI15", this.isAi15());
            obj.put("AI16", this.isAi16());
            obj.put("AI17", this.isAi17());
            obj.put("AI18", this.isAi18());
            obj.put("AI19", this.isAi19());
            obj.put("AI20", this.isAi20());
            obj.put("AI21", this.isAi21());
            obj.put("AI22", this.isAi22());
            obj.put("AI23", this.isAi23());
            obj.put("AI24", this.isAi24());
            obj.put("AI25", this.isAi25());
            obj.put("AI26", this.isAi26());
            obj.put("AI27", this.isAi27());
            obj.put("AI28", this.isAi28());
            obj.put("AI29", this.isAi29());
            obj.put("AI30", this.isAi30());



            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.OK, obj);

        } else if ("cancel".equals(actionCommand)) {
            ((DialogController) controller).closeDialog(DialogObject.DialogStatus.CANCEL, null);
        }
    }

    /**
     * Accessors for the five fixed flags: initialized fills them through the setters, and confirm
     * reads them through the getters.
     */
    public boolean isCus() {
        return cus;
    }

    public void setCus(boolean cus) {
        this.cus = cus;
    }

    public boolean isVen() {
        return ven;
    }

    public void setVen(boolean ven) {
        this.ven = ven;
    }

    public boolean isPro() {
        return pro;
    }

    public void setPro(boolean pro) {
        this.pro = pro;
    }

    public boolean isStaff() {
        return staff;
    }

    public void setStaff(boolean staff) {
        this.staff = staff;
    }

    public boolean isCndept() {
        return cndept;
    }

    public void setCndept(boolean cndept) {
        this.cndept = cndept;
    }

    /**
     * The AI flag accessors follow the same pattern for AI1 to AI30: each is set from the AI
     * parameter with the same number and read back under that key on confirm.
     */
    public boolean isAi1() {
        return ai1;
    }

    public void setAi1(boolean ai1) {
        this.ai1 = ai1;
    }

    public boolean isAi2() {
        return ai2;
    }

    public void setAi2(boolean ai2) {
        this.ai2 = ai2;
    }

    public boolean isAi3() {
        return ai3;
    }

    public void setAi3(boolean ai3) {
        this.ai3 = ai3;
    }

    public boolean isAi4() {
        return ai4;
    }

    public void setAi4(boolean ai4) {
        this.ai4 = ai4;
    }

    public boolean isAi5() {
        return ai5;
    }

    public void setAi5(boolean ai5) {
        this.ai5 = ai5;
    }

    public boolean isAi6() {
        return ai6;
    }

    public void setAi6(boolean ai6) {
        this.ai6 = ai6;
    }

    public boolean isAi7() {
        return ai7;
    }

    public void setAi7(boolean ai7) {
        this.ai7 = ai7;
    }

    public boolean isAi8() {
        return ai8;
    }

    public void setAi8(boolean ai8) {
        this.ai8 = ai8;
    }

    public boolean isAi9() {
        return ai9;
    }

    public void setAi9(boolean ai9) {
        this.ai9 = ai9;
    }

    public boolean isAi10() {
        return ai10;
    }

    public void setAi10(boolean ai10) {
        this.ai10 = ai10;
    }

    public boolean isAi11() {
        return ai11;
    }

    public void setAi11(boolean ai11) {
        this.ai11 = ai11;
    }

    public boolean isAi12() {
        return ai12;
    }

    public void setAi12(boolean ai12) {
        this.ai12 = ai12;
    }

    public boolean isAi13() {
        return ai13;
    }

    public void setAi13(boolean ai13) {
        this.ai13 = ai13;
    }

    public boolean isAi14() {
        return ai14;
    }

    public void setAi14(boolean ai14) {
        this.ai14 = ai14;
    }

    public boolean isAi15() {
        return ai15;
    }

    public void setAi15(boolean ai15) {
        this.ai15 = ai15;
    }

    public boolean isAi16() {
        return ai16;
    }

    public void setAi16(boolean ai16) {
        this.ai16 = ai16;
    }

    public boolean isAi17() {
        return ai17;
    }

    public void setAi17(boolean ai17) {
        this.ai17 = ai17;
    }

    public boolean isAi18() {
        return ai18;
    }

    public void setAi18(boolean ai18) {
        this.ai18 = ai18;
    }

    public boolean isAi19() {
        return ai19;
    }

    public void setAi19(boolean ai19) {
        this.ai19 = ai19;
    }

    public boolean isAi20() {
        return ai20;
    }

    public void setAi20(boolean ai20) {
        this.ai20 = ai20;
    }

    public boolean isAi21() {
        return ai21;
    }

    public void setAi21(boolean ai21) {
        this.ai21 = ai21;
    }

    public boolean isAi22() {
        return ai22;
    }

    public void setAi22(boolean ai22) {
        this.ai22 = ai22;
    }

    public boolean isAi23() {
        return ai23;
    }

    public void setAi23(boolean ai23) {
        this.ai23 = ai23;
    }

    public boolean isAi24() {
        return ai24;
    }

    public void setAi24(boolean ai24) {
        this.ai24 = ai24;
    }

    public boolean isAi25() {
        return ai25;
    }

    public void setAi25(boolean ai25) {
        this.ai25 = ai25;
    }

    public boolean isAi26() {
        return ai26;
    }

    public void setAi26(boolean ai26) {
        this.ai26 = ai26;
    }

    public boolean isAi27() {
        return ai27;
    }

    public void setAi27(boolean ai27) {
        this.ai27 = ai27;
    }

    public boolean isAi28() {
        return ai28;
    }

    public void setAi28(boolean ai28) {
        this.ai28 = ai28;
    }

    public boolean isAi29() {
        return ai29;
    }

    public void setAi29(boolean ai29) {
        this.ai29 = ai29;
    }

    public boolean isAi30() {
        return ai30;
    }

    public void setAi30(boolean ai30) {
        this.ai30 = ai30;
    }

    /**
     * initialized reads beId through this getter when fetching the AI visibility map.
     */
    public long getBeId() {
        return beId;
    }

    public void setBeId(long beId) {
        this.beId = beId;
    }

    /**
     * Returns 200 until initialized has computed the real height.
     */
    public int getHeight() {
        return height;
    }

    /**
     * initialized calls this once with the computed value.
     */
    public void setHeight(int height) {
        this.height = height;
    }
}
