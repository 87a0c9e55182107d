/*
 * A view-scoped dialog bean that edits, saves, deletes and runs one time schedule row in the
 * trdgcostschedule table, found by beId and schedule type. On open, initialized reads the dialog
 * params and loads the stored schedule JSON into schDto, or builds a daily default.
 * actionPerformed dispatches on the command. Save and run go through saveEntity, which updates the
 * matching row or creates one and records its id in the id field. Run saves first when no id is
 * held yet, then hands that id to the cost EJB's runJob.
 */
package com.zaldator.erp.trdg.bean.view.dialog;

import com.alibaba.fastjson.JSON;
import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.TimeScheduleDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.root.share.util.RootUtil;
import com.zaldator.erp.trdg.share.interfaces.local.CostLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "trdgViewScheduleDialog")
@ViewScoped
public class ViewScheduleDialog extends ViewBean {

    private static final long serialVersionUID = -4711802394897808171L;

    /**
     * Default type, replaced by the "scheduleType" dialog param in initialized and restored there
     * when that param is empty.
     */
    private String scheduleType = "updateStkCost";
    private String moduleName = "trdgCostSchedule";

    /**
     * Record id of the saved schedule; 0 means nothing has been saved in this dialog instance,
     * since only saveEntity sets it and delete resets it.
     */
    private long id = 0;
    private long beId = 0;
    private TimeScheduleDto schDto = new TimeScheduleDto();

    public DialogController getController() {
        return (DialogController) this.controller;
    }

    @Override
    public void initialized() {
        this.beId = ConvertLib.toLong(this.getController().getParam("beId"));
        this.scheduleType = ConvertLib.toString(this.getController().getParam("scheduleType"));
        if (this.scheduleType.isEmpty()) this.scheduleType = "updateStkCost";

        // Must run after scheduleType is settled, because the lookup filters rows by type.
        this.initEntity(this.beId);
    }

    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        final String command = vae.getActionCommand();
        if ("saveSchedule".equals(command)) {
            this.saveEntity(this.beId, true);
        } else if ("delSchedule".equals(command)) {
            // Single quotes are doubled so the type fits in the SQL string literal, e.g. a'b
            // becomes 'a''b'.
            final SqlTable schTable = ErpQueryUtil.searchDataByCond("trdgcostschedule", "beId =" + this.beId + " and type = '" + this.scheduleType.replace("'", "''") + "'");
            // A row is deleted only when exactly one match is found; otherwise only the notice is
            // posted.
            if (schTable == null || schTable.size() != 1)
                MessageUtil.postNotice(CawGlobal.getMess("deleteSuccess"));
            else {
                MacBeanUtil.deleteModuleRecord(this.moduleName, schTable.getLong(1, "id"), true);
                // Cleared so a later runSchedule saves a new record before running.
                this.id = 0;
            }

        } else if ("runSchedule".equals(command)) {
            // initEntity never sets id, so the first run in a dialog always saves first (without a
            // message) to obtain a record id.
            if (this.id == 0) {
                this.saveEntity(this.beId, false);
            }
            // If the save still left id at 0, no job is submitted.
            if (this.id != 0) {
                final CostLocal costEJB = TrdgEJBLib.getCostEJB();
                if (costEJB != null) {
                    // A non-null CheckMsg is shown as a message that stays open; null means the
                    // job was submitted, and the submit notice is posted.
                    final CheckMsg msg = costEJB.runJob(this.id, true);
                    if (msg != null) {
                        WebMessage message = MessageUtil.createMessage(msg);
                        message.setAutoClose(false);
                        MessageUtil.postMessage(message);
                    } else {
                        MessageUtil.postMessage(CawGlobal.getMess("ce01_trdg.costCalcSubmit"));
                    }
                }

            }
        } else if ("quitSchedule".equals(command)) {
            this.getController().closeDialog(DialogObject.DialogStatus.CANCEL, null);
            return;
        }
    }

    /**
     * Updates the row only when the lookup returns exactly one; otherwise a new entity is created.
     * With beId 12 and type updateStkCost, the code written is "12.updateStkCost" and the schedule
     * is schDto as JSON.
     */
    private void saveEntity(long beId, boolean showMessage) {
        SqlEntity entity = null;
        final SqlTable schTable = ErpQueryUtil.searchDataByCond("trdgcostschedule", "beId =" + beId + " and type = '" + this.scheduleType.replace("'", "''") + "'");
        if (schTable != null && schTable.size() == 1) {
            entity = MacBeanUtil.readModuleEntity(this.moduleName, schTable.getLong(1, "id"));
        } else {
            entity = MacBeanUtil.createModuleEntity(this.moduleName);
        }
        entity.getMainData().setValue(1, "beId", beId);
        // The code is the entity id and the schedule type, one code per schedule of the entity.
        entity.getMainData().setValue(1, "code", beId + "." + this.scheduleType);
        entity.getMainData().setValue(1, "type", this.scheduleType);
        entity.getMainData().setValue(1, "schedule", JSON.toJSONString(this.getSchDto()));

        // Stores the returned record id so runSchedule can pass it to runJob.
        id = MacBeanUtil.saveModuleEntity(this.moduleName, entity, showMessage);
    }

    /**
     * Takes the schedule JSON from the first matching row when any exist, unlike saveEntity, which
     * needs exactly one. An empty value gives a fresh DTO whose occurs is "daily".
     */
    private void initEntity(long beId) {
        final SqlTable schTable = ErpQueryUtil.searchDataByCond("trdgcostschedule", "beId =" + beId + " and type = '" + this.scheduleType.replace("'", "''") + "'");
        String schedule = "";
        if (schTable != null && schTable.size() > 0)
            schedule = schTable.getValueStr(1, "schedule");
        if (!StringLib.isEmpty(schedule)) {
            this.setSchDto(RootUtil.jsonToObject(schedule, TimeScheduleDto.class));
        } else {
            final TimeScheduleDto dto = new TimeScheduleDto();
            dto.setOccurs("daily");
            this.setSchDto(dto);
        }
    }

    public long getBeId() {
        return this.beId;
    }

    public void setBeId(long beId) {
        this.beId = beId;
    }

    public TimeScheduleDto getSchDto() {
        return this.schDto;
    }

    public void setSchDto(TimeScheduleDto schDto) {
        this.schDto = schDto;
    }

    public String getScheduleType() {
        return this.scheduleType;
    }

    public void setScheduleType(String scheduleType) {
        this.scheduleType = scheduleType;
    }
}
