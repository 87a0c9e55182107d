package com.zaldator.erp.ac.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.DateFormatLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.util.BudgetUtil;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.util.MessageUtil;

import java.util.Date;

/**
 * Prepares and checks the "budgetcurt" table of a record view. After a record is created, read or
 * refreshed, prepareData adds a text column, endDateDisplay, that shows each row's endDate in the
 * global date format. It also publishes whether budgeting is enabled as the budgetEnabled
 * variable. validateValue rejects a startDate that another row already uses and posts an error
 * tied to the edited cell. The other event handlers only pass their events to the parent.
 */
public class AcDrateListener extends MacModuleRecordViewListener {

	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);
		prepareData();
	}

	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		prepareData();
	}

	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRead(action);
		prepareData();
	}

	private void prepareData() {
		SqlTable budgetcurt = getEntity().getData("budgetcurt");
		if(budgetcurt != null) {
			budgetcurt.addField(new SqlTableField("endDateDisplay", String.class));
			if(budgetcurt.size() > 0) {
				// Table rows are 1-based, so the loop runs from 1 to size.
				for (int i = 1; i <= budgetcurt.size(); i++) {
					Date curStartDate = (Date) budgetcurt.getObject(i, "startDate");
					Date curEndDate = (Date) budgetcurt.getObject(i, "endDate");
					// The display value depends on startDate: a row without a start date shows ""
					// even if it has an endDate.
					if(DateLib.isEmptyDate(curStartDate)) {
						budgetcurt.setValue(i, "endDateDisplay", "");
					} else {
						budgetcurt.setValue(i, "endDateDisplay", DateFormatLib.date2Str(curEndDate, CawGlobal.getGlobalOption().getDateFormat()));
					}
				}
			}
		}
		setVariable("budgetEnabled", BudgetUtil.isBudgetEnabled());
	}

	@Override
	public boolean validateValue(ValidateEvent ve) {
		final String id = ve.getComponent().getId();
		if ("budgetcurt".equals(id)) {
			EditTable eTable = (EditTable) ve.getComponent();
			// Maps the edited cell's row id to its index in the table model, so that the edited
			// row is not compared with itself.
			int index = getTableModel(eTable.getTableName()).getRowIndex(eTable.getCellRowid());
			// Only startDate edits are checked, and an empty time is never treated as a duplicate,
			// so clearing a date always passes this check.
			if(eTable.getCellColumnName().equals("startDate") && !ve.getNewValue().equals(DateLib.getEmptyTime())) {
				SqlTable budgetcurt = getEntity().getData("budgetcurt");
				for (int i = 1; i <= budgetcurt.size(); i++) {
					// For example, entering in row 3 the same start date that row 2 already holds
					// matches at i = 2, posts the error and rejects the value.
					if(i != index && budgetcurt.getValue(i, "startDate").equals(ve.getNewValue())) {
						String content = CawGlobal.getMess("ce01_root.dupEffDate");
						CheckMsg msg = new CheckMsg();
						msg.setType(MsgType.Error);
						msg.setInfo(content);
						msg.setInfo_desc(content);
						msg.setTrace(ClassLib.getCallerClass());
						// The locator ties the message to the edited table, column and row, so the
						// message is shown against that cell.
						MsgLocator loc = new MsgLocator();
						loc.setTableName(eTable.getTableName());
						loc.setColName(eTable.getCellColumnName());
						loc.setRow(eTable.getCellRow());
						msg.getLocators().add(loc);
						WebMessage message = MessageUtil.createMessage(msg);
						// The message closes by itself after a delay of 6000 and can also be
						// closed by hand.
						message.setAutoClose(true);
						message.setClosable(true);
						message.setDelayClose(6000);
						MessageUtil.postMessage(eTable, message);
						return false;
					}
				}
			}
		}
		// Values that pass, and events from other components, go on to the parent's validation.
		return super.validateValue(ve);
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
	}

	@Override
	public void dialogCallback(ViewActionEvent vae) {
		super.dialogCallback(vae);
	}
}
