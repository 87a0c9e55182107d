/*
 * Lets the user view and change a frozen date for each frozen type of the entry selected by beId.
 * Those types and their stored dates are loaded from the web service
 * "erp/frozen/getDateSetting/{beId}", and each change is sent back with a PUT request to
 * "erp/frozen/saveDate". initCompList fills two structures that must stay aligned: the flat items
 * list, with five UI entries per frozen type, and the frozenDate table, with one 1-based row per
 * type. Component ids and action commands end in "_N", where N is that row number. The constructor
 * picks beId and builds the rows, controllerInitialized publishes the close dates, and a change of
 * the beList selection or a "refresh" action rebuilds everything.
 */
package com.zaldator.erp.core.bean.view.module;

import com.zaldator.CawContext;
import com.zaldator.bean.view.FrameController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateFormatLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.WsLib;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.entity.UICompItem;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.buttonselect.BtnSelectOption;
import com.zaldator.ui.component.form.inputdate.InputDate;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

import org.apache.http.HttpResponse;

@ManagedBean(name = "coreFrozenPeriod")
@ViewScoped
public class FrozenPeriodBean extends ViewBean {

    private static final long serialVersionUID = -2909140079012503068L;

    /**
     * Five entries per frozen type, always in the order curDate, orgDate, modifyDate, modifyUid,
     * button, so row N owns the zero-based indices (N-1)*5 to (N-1)*5+4; for example, row 2 covers
     * indices 5 to 9.
     */
    List<UICompItem> items = new ArrayList<>();
    private List<BtnSelectOption> beList = new ArrayList<>();
    private long beId = 0;

    /**
     * Holds one row per frozen type, in the same order as items: the type id, the date string the
     * user entered, the stored date ("orgDate") and the message key.
     */
    private SqlTable frozenDate = new SqlTable();

    public FrozenPeriodBean() {
        frozenDate.addField(new SqlTableField("frozenTypeId", Long.class));
        frozenDate.addField(new SqlTableField("frozenDate", String.class));
        frozenDate.addField(new SqlTableField("orgDate", Date.class));
        frozenDate.addField(new SqlTableField("mess", String.class));

        // If the default beId is not among the options, the first option is used instead; with an
        // empty list the default is kept.
        beList = MacBeanUtil.createBeSelectList();
        beId = MacBeanUtil.getDefBeId();
        boolean match = false;
        for(BtnSelectOption comb: beList) {
            if(ConvertLib.toLong(comb.getValue()) == beId) {
                match = true;
                break;
            }
        }
        if(!match && beList != null && beList.size() > 0) {
            beId = ConvertLib.toLong(beList.get(0).getValue());
        }
        // Builds the rows without updating components; the close-date controller variables are set
        // later, in controllerInitialized.
        initCompList(false);
    }

    public void controllerInitialized(ViewController controller) {
        super.controllerInitialized(controller);
        updateCloseDate();
    }

    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        // A new selection rebuilds the rows, clears the frame's modified flag, and passes the new
        // value to a FrameController, to the client callback and to the stored default, so the
        // next constructed bean starts on it.
        if(vce.getComponent().getId().equals("beList")) {
            initCompList(true);
            FacesAssistant.getCurrentInstance().execute("if(myFrame) {myFrame.setModified(false);myFrame.updateFrameTitle();}");

            if (controller instanceof FrameController) {
                ((FrameController) controller).setBeId(ConvertLib.toLong(vce.getNewValue()));
            }
            FacesUtil.getAssistant().addCallbackParam("beId", ConvertLib.toLong(vce.getNewValue()));
            WebUtil.update("@form", vce.getComponent());
            MacBeanUtil.setDefBeId(ConvertLib.toLong(vce.getNewValue()));
        }else if(vce.getComponent().getId().startsWith("curDate_")) {
            // For example, "curDate_3" splits to row 3 of frozenDate, whose frozenDate column
            // receives the raw new value.
            String[] field = vce.getComponent().getId().split("_");
            int index = Integer.parseInt(field[1]);
            frozenDate.setValue(index, "frozenDate", vce.getNewValue());
        }
    }
    
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        // "button_N" saves row N; the date string is parsed with the default date format, and an
        // empty string becomes the empty time.
        if(vae.getActionCommand().startsWith("button_")) {
            String[] field = vae.getActionCommand().split("_");
            int index = Integer.parseInt(field[1]);
            String curDateStr = frozenDate.getValueStr(index, "frozenDate");
            Date curDate = DateLib.getEmptyTime();
            if(!StringLib.isEmpty(curDateStr)) {
                curDate = DateFormatLib.createDate(curDateStr, MacUtil.getDefaultDateFormat());
            }
            // When the entered date equals the stored one, a validation message is shown and no
            // request is sent; a blank entry on a type with no stored date also matches here,
            // because both are the empty time.
            if(curDate.equals(frozenDate.getValue(index, "orgDate"))){
                MacWebUtil.addValidateMessage(vae.getComponent(), "ce01_core.frozenDateNoChanged");
                return;
            }

            // Builds the path erp/frozen/saveDate/{beId}/{frozenTypeId}/{date}.
            StringBuffer path = new StringBuffer();
            path.append("erp/frozen")
                    .append("/saveDate/")
                    .append(getBeId())
                    .append("/" + frozenDate.getValueStr(index,"frozenTypeId"))
                    .append("/" + DateLib.dateToString(curDate));


            RestfulWs ws = WsFactory.createWS(path.toString(),WsType.put);
            HttpResponse response = ws.sendRequest();
            // A response that is not OK produces no message. In an OK response, a non-empty table
            // means the save was refused: row 1's status is logged and row 1's message is shown,
            // or a default failure text when that message is empty.
            if(WsLib.isResponseOK(response)) {
                SqlTable status = WsFactory.resolveResponseAsSqlTable(response);
                if(status!= null && status.size() > 0){
                    CawLog.info("forbid by : " + status.getValue(1, "status"));
                    String mess = CawGlobal.getMess("ce01_core.updateFail");
                    if(!status.getValueStr(1, "message").isEmpty()) {
                        mess = status.getValueStr(1, "message");
                    }
                    FacesAssistant.getCurrentInstance().execute("if(myFrame) {myFrame.setModified(false);myFrame.updateFrameTitle();}");
                    MessageUtil.postHtmlMessage(WebMessage.MessageType.ERROR, WebUtil.encodeMess(mess), true, true);
                }else{
                    // Updating orgDate makes a second click with the same date count as unchanged.
                    // Offsets 1 to 3 of the row's block are orgDate, modifyDate and modifyUid; for
                    // row 2 these are indices 6, 7 and 8.
                    frozenDate.setValue(index, "orgDate", curDate);
                    items.get((index-1)*5+1).setFieldValue(MacUtil.formatDate(curDate));
                    items.get((index-1)*5+2).setFieldValue(MacUtil.formatDate(DateLib.getCurDate()));
                    items.get((index-1)*5+3).setFieldValue(CawContext.getUser().getUid());
                    WebUtil.update("compPanel");
                    FacesAssistant.getCurrentInstance().execute("if(myFrame) {myFrame.setModified(false);myFrame.updateFrameTitle();}");
                    MessageUtil.postHtmlMessage(WebMessage.MessageType.SUCCESS, WebUtil.encodeMess(CawGlobal.getMess("ce01_core.updateSuccess")), true, true);
                }
            }
        }else if(vae.getActionCommand().equals("refresh")){
            // items.size()/5 gives the number of rows. Resetting each date input clears its local
            // value, so the rebuilt values are shown.
            for(int i=1;i<=items.size()/5;i++){
                UIComponent comp = WebUtil.findComponent("curDate_"+i);
                if(comp!=null&&comp instanceof InputDate){
                    ((InputDate)comp).resetValue();
                }
            }
            // Any exception from the rebuild is only logged.
            try {
                initCompList(true);
                FacesAssistant.getCurrentInstance().execute("if(myFrame) {myFrame.setModified(false,false);myFrame.updateFrameTitle();}");
            } catch (Exception e) {
                CawLog.error(e);
            }
        }else if("langChanged".equals(vae.getActionCommand())) {
            // Relabels every button in the current language; beList is rebuilt only when the i18n
            // check for "dept"/"desc" is true.
            for(UICompItem i : items){
                if(i.getFieldName().equals("button")){
                    i.setFieldValue(CawGlobal.getMess("ce01_core.update"));
                }
            }
            if(MessLib.isUseI18n("dept","desc")){
                beList = MacBeanUtil.createBeSelectList();
            }
        }
    }

    /**
     * Result index 0 holds the frozen types and index 1 the stored dates. When the result is null,
     * items stays empty while the frozenDate field keeps its earlier rows.
     */
    private void initCompList(boolean updateComp) {
        items.clear();
        List<SqlTable> result = ErpQueryUtil.getWsDataList("erp/frozen/getDateSetting/" + getBeId());
        if(result != null) {
            if(frozenDate != null) {
                frozenDate.clear();
            }
            SqlTable frozenType = result.get(0);
            // This local variable shadows the field; below, frozenDate is the stored-date result
            // and this.frozenDate is the bean's table.
            SqlTable frozenDate = result.get(1);
            // Indexes the stored dates by frozenTypeId; seek returns a value above zero only for a
            // matching row.
            ITableStaticIndex dateStaticIndex = new TableStaticIndexAdapter(frozenDate) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "frozenTypeId");
                }
            };
            dateStaticIndex.action();
            String empDate = MacUtil.formatDate(DateLib.getEmptyTime());

            for (int rec = 1; rec <= frozenType.size(); rec++) {
                String mess = "ce01_core.frozenType_" + frozenType.getString(rec,"code");
                // Each date input starts at today, and the frozenDate column is also set to today,
                // so clicking update without editing sends today's date.
                items.add(new UICompItem(rec, "curDate", mess, "Date", MacUtil.formatDate(DateLib.getCurDate()), "", false, false));

                int index = dateStaticIndex.seek(frozenType.getValueStr(rec, "id"));
                // A type with a stored date shows that date, its modify date and its user;
                // otherwise the orgDate item shows the formatted empty time, modifyDate is blank
                // and modifyUid is 0.
                if (index > 0) {
                    this.frozenDate.addRow();
                    this.frozenDate.setValue(this.frozenDate.size(), "frozenTypeId", frozenType.getValue(rec, "id"));
                    this.frozenDate.setValue(this.frozenDate.size(), "frozenDate", MacUtil.formatDate(DateLib.getCurDate()));
                    this.frozenDate.setValue(this.frozenDate.size(), "orgDate", frozenDate.getValue(index, "frozenDate"));

                    items.add(new UICompItem(rec, "orgDate", "", "Date", MacUtil.formatDate((Date) frozenDate.getValue(index, "frozenDate")), "", true, false));
                    items.add(new UICompItem(rec, "modifyDate", "", "Date", MacUtil.formatDate((Date) frozenDate.getValue(index, "modifyDate")), "", true, false));
                    items.add(new UICompItem(rec, "modifyUid", "", "Lookup", frozenDate.getValue(index, "modifyUid"), "simpleUser", true, false));
                } else {
                    this.frozenDate.addRow();
                    this.frozenDate.setValue(this.frozenDate.size(), "frozenTypeId", frozenType.getValue(rec, "id"));
                    this.frozenDate.setValue(this.frozenDate.size(), "frozenDate", MacUtil.formatDate(DateLib.getCurDate()));
                    this.frozenDate.setValue(this.frozenDate.size(), "orgDate",DateLib.getEmptyTime());
                    items.add(new UICompItem(rec, "orgDate", "", "Date", empDate, "", true, false));

                    items.add(new UICompItem(rec, "modifyDate", "", "Date", "", "", true, false));
                    items.add(new UICompItem(rec, "modifyUid", "", "Lookup", 0,"simpleUser", true, false));
                }
                this.frozenDate.setValue(this.frozenDate.size(), "mess",mess);
                // The button is the fifth entry, which keeps the five-per-row layout that
                // actionPerformed's offsets depend on.
                items.add(new UICompItem(rec, "button", null, "Button", CawGlobal.getMess("ce01_core.update"), ""));
            }
        }
        // Only callers that run after the view exists pass true, which refreshes the panel and the
        // close dates.
        if(updateComp) {
            WebUtil.update("compPanel");
            updateCloseDate();
        }
    }

    /**
     * Publishes stkClosed and accClosed from row 1 of the global setting for beId, or the empty
     * time when there is no row. The show flags are true only when AppManager returns an app for
     * the given name.
     */
    private void updateCloseDate() {
        SqlTable beFile = MacUtil.getBeGlobalSetting(beId);
        if(beFile!=null && beFile.size()>0){
            controller.setVariable("stkClosed", (Date)beFile.getValue(1, "stkClosed"));
            controller.setVariable("accClosed", (Date)beFile.getValue(1, "accClosed"));
        } else{
            controller.setVariable("stkClosed", DateLib.getEmptyTime());
            controller.setVariable("accClosed", DateLib.getEmptyTime());
        }
        controller.setVariable("showStkClosed", AppManager.getApp("ce01_trdg")!=null);
        controller.setVariable("showAccClosed", AppManager.getApp("ce01_ac")!=null);
    }


    public List<BtnSelectOption> getBeList() {
        return beList;
    }

    public void setBeList(List<BtnSelectOption> beList) {
        this.beList = beList;
    }

    public long getBeId() {
        return beId;
    }

    public void setBeId(long beId) {
        this.beId = beId;
    }

    public List<UICompItem> getItems() {
        return items;
    }

    public void setItems(List<UICompItem> items) {
        this.items = items;
    }

    public boolean showItem(UICompItem item) {
        return item != null;
    }

}
