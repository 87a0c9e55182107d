/*
 * Dialog for setting up the automatic account-balance close schedule. initialized reads the
 * opener's parameters and turns the comma-separated alert user ids into user lookup DTOs, dropping
 * ids that do not resolve. It then shows the close date as curEndDate plus autoCloseDays. Each
 * change to the "autoCloseDays" field recomputes that date. "saveSchedule" closes the dialog with
 * a JSON object holding action 1 and the chosen settings. "delSchedule" closes it with action 0
 * and reset values, and "cancel" closes it with no result.
 */
package com.zaldator.erp.ac.bean.view.dialog;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.DialogViewListener;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.DatePart;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "autoAccBal")
@ViewScoped
public class AutoAccBalBean extends ViewBean implements DialogViewListener {

    private static final long serialVersionUID = 1L;

    /**
     * Only read from the parameters and shown; it is never recomputed or returned.
     */
    private String nextFireTime = "";

    /**
     * These defaults are overwritten from the dialog parameters in initialized.
     */
    private int autoCloseDays = 0;
    private String viewCloseDate = "";
    /**
     * Same value that "delSchedule" returns, so a deleted schedule reports a midnight close time.
     */
    private String autoCloseTime = "00:00:00";

    /**
     * Users to alert. "saveSchedule" turns their ids back into a comma-separated string.
     */
    private List<StLookupDto> userList = new ArrayList<>();
    /**
     * Base date for the close-date preview. It is replaced by the "curEndDate" parameter, so the
     * dialog expects a Date there.
     */
    private Date curEndDate = DateLib.getCurDate();


    @Override
    public void initialized() {

        nextFireTime = ConvertLib.toString(getController().getParam("nextFireTime"));
        autoCloseDays = ConvertLib.toInteger(getController().getParam("autoCloseDays"));
        autoCloseTime = ConvertLib.toString(getController().getParam("autoCloseTime"));
        curEndDate = (Date) getController().getParam("curEndDate");

        String alertUserList = ConvertLib.toString(getController().getParam("alertUserList"));
        if (!alertUserList.isEmpty()) {
            String[] userIds = alertUserList.split(",");
            for (String userId : userIds) {
                // Each id is looked up as a "user" DTO; ids that return no DTO are silently
                // dropped from the list.
                StLookupDto thisUserDto = StLookupLib.getDto("user", ConvertLib.toLong(userId));
                if (thisUserDto != null) {
                    userList.add(thisUserDto);
                }
            }
        }


        // calculate next auto closing date
        Date closeDate = DateLib.dateAdd(curEndDate, autoCloseDays, DatePart.Day);
        // Stored as a string because it is only displayed. For example, a curEndDate with
        // autoCloseDays 3 shows the date three days later.
        setViewCloseDate(DateLib.dateToString(closeDate));

    }

    private DialogController getController() {
        return (DialogController) controller;
    }


    @Override
    public void valueChange(ValueChangeEvent vce) {
        // recalculate View Close Date whenever the autoCloseDays is changed (value changed)
        if (vce.getComponent().getId().equals("autoCloseDays")) {
            // Uses the autoCloseDays field as it stands when the event arrives. A negative value
            // moves the close date before curEndDate.
            Date closeDate = DateLib.dateAdd(curEndDate, autoCloseDays, DatePart.Day);
            setViewCloseDate(DateLib.dateToString(closeDate));
            // Re-renders only the "viewCloseDate" component so the new date appears without
            // refreshing the whole dialog.
            WebUtil.update(new String[]{"viewCloseDate"});
        }
    }


    @Override
    public void actionPerformed(ViewActionEvent vae) {

        final String actionCommand = vae.getActionCommand();

        if ("saveSchedule".equals(actionCommand)) {
            String myuserList = "";
            for (StLookupDto thisUser : userList) {
                // Adds a comma before every id except the first, so ids 7 and 12 become "7,12". An
                // empty list gives "".
                myuserList += myuserList.isEmpty() ? thisUser.getId() : "," + thisUser.getId();
            }

            // return the schedule settings to the caller
            JSONObject object = new JSONObject();
            // action 1 means save or replace the schedule, and action 0 below means delete it. The
            // caller tells the two apart by this key.
            object.put("action", 1);
            object.put("autoCloseDays", autoCloseDays);
            object.put("autoCloseTime", autoCloseTime);
            object.put("alertUserList", myuserList);
            getController().closeDialog(DialogObject.DialogStatus.OK, object);
            return;
        }

        if ("delSchedule".equals(actionCommand)) {
            JSONObject object = new JSONObject();
            // Deletion sends neutral values rather than the current fields, so the caller receives
            // a cleared schedule.
            object.put("action", 0);
            object.put("autoCloseDays", 0);
            object.put("autoCloseTime", "00:00:00");
            object.put("alertUserList", "");
            getController().closeDialog(DialogObject.DialogStatus.OK, object);
            return;
        }

        if ("cancel".equals(actionCommand)) {
            getController().closeDialog(DialogObject.DialogStatus.CANCEL, null);
            return;
        }
    }

    @Override
    public boolean beforeClose(DialogObject returnObject) {
        return true;
    }


    /**
     * @return the nextFireTime
     */
    public String getNextFireTime() {
        return nextFireTime;
    }

    /**
     * @param nextFireTime the nextFireTime to set
     */
    public void setNextFireTime(String nextFireTime) {
        this.nextFireTime = nextFireTime;
    }

    /**
     * @return the autoCloseDays
     */
    public int getAutoCloseDays() {
        return autoCloseDays;
    }

    /**
     * @param autoCloseDays the autoCloseDays to set
     */
    public void setAutoCloseDays(int autoCloseDays) {
        this.autoCloseDays = autoCloseDays;
    }


    /**
     * @return the autoCloseTime
     */
    public String getAutoCloseTime() {
        return autoCloseTime;
    }

    /**
     * @param autoCloseTime the autoCloseTime to set
     */
    public void setAutoCloseTime(String autoCloseTime) {
        this.autoCloseTime = autoCloseTime;
    }

    /**
     * @return the viewCloseDate
     */
    public String getViewCloseDate() {
        return viewCloseDate;
    }

    /**
     * @param viewCloseDate the viewCloseDate to set
     */
    public void setViewCloseDate(String viewCloseDate) {
        this.viewCloseDate = viewCloseDate;
    }

    /**
     * @return the userList
     */
    public List<StLookupDto> getUserList() {
        return userList;
    }

    /**
     * @param userList the userList to set
     */
    public void setUserList(List<StLookupDto> userList) {
        // Replaces the list that "saveSchedule" later turns into the alert id string.
        this.userList = userList;
    }


}
