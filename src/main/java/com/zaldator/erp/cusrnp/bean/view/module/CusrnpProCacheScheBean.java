/*
 * Drives a schedule screen that lists customer users in the "cusrnpproscheusert" table and runs
 * the access-pro cache schedule for the ones the user ticks. After a create, a read or a refresh,
 * prepareData trims the toolbar and adds a transient "select" checkbox column. It also appends any
 * customer user missing from the table and fills a display column with translated status text. On
 * "updateSelected", the ticked user ids go to the schedule runner, and the main record is re-read
 * on success so the table shows the new state.
 */
package com.zaldator.erp.cusrnp.bean.view.module;

import com.zaldator.bean.dto.ToolbarStatus;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.cusrnp.share.util.CusrnPortalUtil;
import com.zaldator.erp.cusrnp.share.util.CusrnpUtil;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.util.MessageUtil;

import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name="cusrnpProCacheSchedule")
@ViewScoped
public class CusrnpProCacheScheBean	extends ModuleBean {
	private static final long serialVersionUID = 1L;

	@Override
	public void initialized() {
		super.initialized();
	}

	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);
		// A positive id means a schedule record already exists, so it is loaded instead of leaving
		// a blank new record.
		long id = CusrnpUtil.getAccessProCacheScheduleId();
		if(id>0){
			getModuleController().readRecord(id);
		}

		prepareData( action);
	}

	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		prepareData( action);
	}

	/**
	 * Uses the same base read handling and data preparation as afterRead, so a refreshed record
	 * gets the same extra columns and rows.
	 */
	public void afterRefresh(ModuleAction action){
		super.afterRead(action);
		prepareData( action);
	}

	private void prepareData(ModuleAction action){
		// The toolbar status is optional in the view; when it is absent, the button hiding is
		// skipped.
		ToolbarStatus ts = ( ToolbarStatus)WebUtil.getViewController().getVariable("ToolbarStatus");
		if(ts!=null){
			ts.getDelete().setVisible( false);
			ts.getSaveAs().setVisible( false);
			ts.getSaveAsDraft().setVisible( false);
			ts.getDraft().setVisible( false);
		}
		SqlTable usert = getEntity().getData( "cusrnpproscheusert");
		// The "select" column is only for the screen; it is what actionPerformed reads to pick
		// users.
		usert.addField( new SqlTableField("select", Boolean.class));
		// Ids already present in the table are gathered first so customer users are not added
		// twice.
		List<Long> currenctIds = ListLib.newList();
		if(usert.size()>0){
			for(int rec: usert){
				currenctIds.add( usert.getLong( rec, "userId"));
			}
		}
		// Example: the table holds users 5 and 7 and getCustomerUsers returns 5 and 8, so one new
		// row is appended for user 8 and 5 is skipped.
		List<Long> userIds = CusrnPortalUtil.getCustomerUsers();
		if(userIds.size()>0){
			for(long id: userIds){
				if(currenctIds.contains(id)){
					continue;
				}
				int rowIndex = usert.addRow();
				usert.setLong( rowIndex, "userId", id);
			}
		}
		// Each row's "status" code is turned into a localized message for display, including rows
		// appended above.
		usert.addField( new SqlTableField("statusStr", String.class));
		for(int rec: usert){
			usert.setString( rec, "statusStr", CawGlobal.getMess( usert.getString( rec, "status")));
		}
		// Re-renders the "usert" component so the added columns and rows appear.
		WebUtil.update("usert");

	}
	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		// The base handling runs first for every command, and "updateSelected" is then handled on
		// top of it.
		super.actionPerformed(vae);
		String command = vae.getActionCommand();
		if("updateSelected".equals( command)){
			// A fresh one-column table of user ids is built so only ticked rows are passed on, not
			// the whole screen table.
			SqlTable selectUser = new SqlTable();
			selectUser.addField( new SqlTableField("userId", Long.class));
			SqlTable usert = getEntity().getData( "cusrnpproscheusert");
			//fill up selectUser
			for(int rec: usert){
				boolean isSelect = usert.getBoolean( rec, "select");
				long  id = usert.getLong( rec, "userId");
				if(isSelect){
					int rowIndex = selectUser.addRow();
					selectUser.setLong( rowIndex, "userId", id);
				}
			}
			// The runner is told which column holds the ids; a false result posts the failure
			// message and leaves the record as is.
			if(CusrnpUtil.runAccessProCacheSchedule( selectUser, "userId")){
				MessageUtil.postMessage( WebMessage.MessageType.SUCCESS, CawGlobal.getMess( "updateSuccess"));
				// The record is re-read from its id in row 1 of the main data, which runs
				// afterRead and so rebuilds the table.
				long id =  getMainData().getLong( 1, "id");
			  getModuleController().readRecord( id);
			} else{
				MessageUtil.postMessage( WebMessage.MessageType.ERROR, CawGlobal.getMess( "ce01_core.updateFail"));
			}

		}
	}

	}
