/*
 * Backs a view-scoped JSF page that edits one accounting period setup per business entity, keeping
 * monthly and weekly periods in two separate tree tables that are split out of the entity's single
 * "accprd" table. On create, read or refresh, prepareData rebuilds both tables, giving each
 * financial year a period-0 root row with the periods below it as leaves, and records which period
 * ids are already in use so that those rows are locked. The generate buttons fill tempTable
 * through genPeriod and merge it into the chosen table, and are refused when the new years would
 * overlap or not touch the neighbouring years. Footer add and delete hooks keep period numbers and
 * chained dates in order. Before saving, every non-root row of both tables is copied back into
 * "accprd", and a confirmation dialog may hold up the save.
 */
package com.zaldator.erp.core.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.DatePart;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.local.AccPrdLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.AccPeriodUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.component.form.inputcombo.InputCombo;
import com.zaldator.web.ActionMessage;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Managed bean for the account period view; its state lasts for the life of the JSF view, so the
 * split tables, usedSet and agreeToSave stay in place between requests on the same page.
 */
@ManagedBean(name = "coreAccountPeriod")
@ViewScoped

public class AccountPeriodBean extends MacModuleBean {

	private static final long serialVersionUID = 1L;

	private List<ComboOption> beList = new ArrayList<>();
	/**
	 * Monthly view table, rebuilt by updateAllViewTableFromDB; root rows have parentId 0 and
	 * isLeaf false, and period rows point to their year's root through parentId equal to the
	 * root's tree_id.
	 */
	private SqlTable accprdMonthly;
	/**
	 * Weekly view table, with the same tree layout as accprdMonthly.
	 */
	private SqlTable accprdWeekly;
	/**
	 * Scratch table of generated periods with columns year (kept as a String and read back with
	 * Integer.parseInt), prdCount, sDate and eDate; it is cleared at the start of each generation
	 * run.
	 */
	private SqlTable tempTable;
	/**
	 * Becomes true when the user answers YES in needSaveDataDialog; the next beforeSaveAction uses
	 * it and sets it back to false, and prepareData also resets it.
	 */
	private boolean agreeToSave;
	/**
	 * Ids of period rows that getAccPrdUsedTable reports as in use; such rows cannot be re-dated,
	 * deleted or given new rows. It stays null until prepareData runs, and the footer hooks read
	 * it without a null check.
	 */
	private HashSet<Long> usedSet;

	/**
	 * Reports view status as true for every beId, whatever its value.
	 */
	@Override
	public boolean isViewStatus(Long beId) {
		return true;
	}

	@Override
	public void initialized() {
		// Both view tables start empty here and are replaced in prepareData; tempTable gets its
		// columns only once, because generateAccountingPeriod just clears its rows.
		super.initialized();
		setAccprdMonthly(new SqlTable());
		setAccprdWeekly(new SqlTable());
		tempTable = new SqlTable();
		tempTable.addField(new SqlTableField("year", String.class));
		tempTable.addField(new SqlTableField("prdCount", Integer.class));
		tempTable.addField(new SqlTableField("sDate", Date.class));
		tempTable.addField(new SqlTableField("eDate", Date.class));
	}

	@Override
	public void afterCreated(ModuleAction action) {
		SqlTable bePeriod = ErpQueryUtil.getBePeriod(getBeId());

		if(bePeriod!=null && bePeriod.size()>0) {
			getModuleController().readRecord(bePeriod.getLong(1, "id"));
			WebUtil.update(new String[] { "mainView" });
		} else {
			super.afterCreated(action);
		}
		prepareData(action);
	}

	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		// The view data is rebuilt only when the action carries a true status flag; a missing flag
		// counts as false.
		if( action.getDataOrDefault(ModuleAction.ActionParam.status, false) ) {
			prepareData(action);
		}
	}

	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
		prepareData(action);
	}

	/**
	 * Rebuilds all view-side state from the main data and the entity's accprd table: the original
	 * enable flags, the type switches, the two tree tables with the current year expanded, the
	 * generator inputs, and the set of used periods with the controls it locks.
	 */
	private void prepareData(ModuleAction action) {
		// The enable flags are kept as they were loaded so that beforeSaveAction can tell whether
		// the user switched a flag on in this session.
		controller.setVariable("oriMonthlyEnable", getMainData().getBoolean(1, "monthlyEnable"));
		controller.setVariable("oriWeeklyEnable", getMainData().getBoolean(1, "weeklyEnable"));

		String mainAccPrdType = getMainData().getString(1, "accPrdType");
		switchDisplaySetting(mainAccPrdType, false);

		// Both types default to the current calendar year; the loop below replaces that with the
		// finYear of a row whose date range covers today.
		Date curDate = DateLib.getCurDate();
		String curYearMonthly = DateLib.dateValue(curDate, DatePart.Year);
		String curYearWeekly = DateLib.dateValue(curDate, DatePart.Year);
		SqlTable accprd = getEntity().getData("accprd");
		// The display column is added to the entity table itself, so the filtered copies built by
		// getfilteredAccPrdTable carry it along.
		accprd.addField(new SqlTableField("accPrdTypeDisplay", String.class));
		for (int i = 1; i<=accprd.size(); i++) {
			//acc prd display
			String curAccPrdType = accprd.getString(i, "accPrdType");
			accprd.setString(i, "accPrdTypeDisplay", changeToAccPrdTypeDisplay(curAccPrdType));

			//expanded
			Date startDate = (Date) accprd.getValue(i, "startDate");
			Date endDate = (Date) accprd.getValue(i, "endDate");
			// For example, a monthly row running 2024-04-01 to 2024-04-30 with finYear 2023, and
			// today being 2024-04-15, makes curYearMonthly "2023". Every non-monthly row goes to
			// the weekly year.
			if (startDate != null && endDate != null &&
					startDate.compareTo(curDate) <= 0 && endDate.compareTo(curDate) >= 0) {
				if ("monthly".equals(curAccPrdType)) {
					curYearMonthly = accprd.getInteger(i, "finYear") + "";
				} else {
					curYearWeekly = accprd.getInteger(i, "finYear") + "";
				}
			}
		}
		// The view tables must be rebuilt before expandYear, because expandYear marks the root row
		// inside them.
		updateAllViewTableFromDB();
		expandYear(this.getAccprdMonthly(), curYearMonthly);
		expandYear(this.getAccprdWeekly(), curYearWeekly);
		// Resets the generator inputs for both the monthly and the weekly side, not just the type
		// given.
		refreshSetting("monthly");

		MacBeanUtil.customizedBeSelect(getModule(), getBeId());
		agreeToSave = false;

		usedSet = new HashSet<>();
		AccPrdLocal accPrdEjb = MacEJBLib.getAccPrdEJB();
		// Used periods are looked up only for a saved record (id > 0); a new record gets an empty
		// set, so nothing is locked.
		if(accPrdEjb!=null && (getMainData().getLong(1, "id")>0)) {
			SqlTable usedTable = accPrdEjb.getAccPrdUsedTable(getBeId());
			if(usedTable!=null && usedTable.size()>0) {
				for(int i=1;i<=usedTable.size();i++) {
					usedSet.add(usedTable.getLong(i, "id"));
				}
			}
		}
		// Once any period is in use, the type selector and both clear-all buttons are disabled.
		WebUtil.setDisabled(usedSet.size()>0, new String[] {"beperiod_accPrdType", "btn_clearAllMonthly", "btn_clearAllWeekly"});
	}

	@Override
	protected boolean beforeSaveAction(ModuleAction action) {
		SqlTable accprd = getEntity().getData("accprd");
		accprd.clear();
		for (int i=1;i<=accprdMonthly.size();i++){
			if(accprdMonthly.getInteger(i, "parentId")!=0)
				SqlTableLib.copyRow(i, accprdMonthly, accprd);
		}

		for (int i=1;i<=accprdWeekly.size();i++){
			if(accprdWeekly.getInteger(i, "parentId")!=0)
				SqlTableLib.copyRow(i, accprdWeekly, accprd);
		}

		if(getMainData().getLong(1, "id")> 0L) {
			String checkDataField = "";
			// The cast relies on prepareData having stored oriMonthlyEnable earlier in this view.
			if( (((Boolean) controller.getVariable("oriMonthlyEnable")).booleanValue()!=getMainData().getBoolean(1, "monthlyEnable") ) &&
					getMainData().getBoolean(1, "monthlyEnable")) {
				checkDataField = "monthlyPeriodId";
			}
			if( (((Boolean) controller.getVariable("oriWeeklyEnable")).booleanValue()!=getMainData().getBoolean(1, "weeklyEnable") ) &&
					getMainData().getBoolean(1, "weeklyEnable")) {
				checkDataField = "weeklyPeriodId";
			}
			AccPrdLocal accPrdEjb = MacEJBLib.getAccPrdEJB();
			if(accPrdEjb!=null && !checkDataField.isEmpty()) {
				SqlTable myTable = accPrdEjb.getDataFixTable(getBeId(), checkDataField, true);
				if(myTable!=null && myTable.size()>0) {
					// On the first attempt the dialog is shown and the save is cancelled.
					// dialogCallback then sets agreeToSave and clicks the save button again, so
					// the second pass returns true and clears the flag. That return skips the base
					// class check.
					if( !agreeToSave ) {
						WebUtil.askif("needSaveDataDialog", null, CawGlobal.getMess("ce01_core.dataFixRequired"), "");
						return false;
					} else {
						agreeToSave = false;
						return true;
					}
				}
			}
		}
		return super.beforeSaveAction(action);
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
		String id = vae.getActionCommand();
		if ("btn_generate".equals(id)) {
			generateAccountingPeriod("monthly");
			// Tells the client frame that the record has changed, so the frame shows it as
			// modified.
			FacesAssistant.getCurrentInstance()
				.execute("if(myFrame) {myFrame.setModified(true);myFrame.updateFrameTitle();}");

		} else if ("btn_generateWeek".equals(id)){
			generateAccountingPeriod("weekly");
			FacesAssistant.getCurrentInstance()
				.execute("if(myFrame) {myFrame.setModified(true);myFrame.updateFrameTitle();}");

		} else if ("langChanged".equals(id)) {		//Language changed
			// Year-end combo labels and period type labels come from localized messages, so they
			// are rebuilt for the new language. Each view table holds only one type, which is why
			// every row gets the same label.
			createYearEndOption();
			if(this.getAccprdMonthly()!=null && this.getAccprdMonthly().size()>0) {
				for (int i=1; i<=this.getAccprdMonthly().size(); i++) {
					this.getAccprdMonthly().setValue(i, "accPrdTypeDisplay", changeToAccPrdTypeDisplay("monthly"));
				}
			}
			if(this.getAccprdWeekly()!=null && this.getAccprdWeekly().size()>0) {
				for (int i=1; i<=this.getAccprdWeekly().size(); i++) {
					this.getAccprdWeekly().setValue(i, "accPrdTypeDisplay", changeToAccPrdTypeDisplay("weekly"));
				}
			}

		}  else if ("btn_clearAllMonthly".equals(id)) {
			// Removes every monthly row, roots included. refreshSetting then works from the empty
			// table, so the start year falls back to the current year minus 2.
			accprdMonthly.clear();
			refreshSetting("monthly");
			MacWebUtil.reloadEditTable("accprdMonthly");
			FacesAssistant.getCurrentInstance()
				.execute("if(myFrame) {myFrame.setModified(true);myFrame.updateFrameTitle();}");
		}  else if ("btn_clearAllWeekly".equals(id)) {
			accprdWeekly.clear();
			refreshSetting("weekly");
			MacWebUtil.reloadEditTable("accprdWeekly");
			FacesAssistant.getCurrentInstance()
				.execute("if(myFrame) {myFrame.setModified(true);myFrame.updateFrameTitle();}");
		} else if (vae.getComponent() instanceof EditTable) {	// Footer actions
			EditTable eTable = (EditTable) vae.getComponent();
			String tableName = eTable.getTableName();
			EditTableModel tableModel = getTableModel(tableName);
			// The addExtra variable is true only while the addRow event runs, so
			// beforeFooterAddRow knows to create an extra row rather than a normal period.
			if("addExtra".equals(id)) {
				setVariable("addExtra", true);
				tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
				setVariable("addExtra", false);
			}
		}
	}

	@Override
	public boolean validateValue(ValidateEvent ve) {
		UIComponent component = ve.getComponent();
		Object value = ve.getNewValue();

		if (component instanceof EditTable ) {
			EditTable eTable = (EditTable) ve.getComponent();
			String tableName = eTable.getTableName();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			SqlTable myFooter = getSeperateAccPrdTable(tableName);
			String columnName = eTable.getCellColumnName();
			if ("accprdMonthly".equals(tableName) || "accprdWeekly".equals(tableName)) {
				String currentAccPrdType = myFooter.getString(rowIndex, "accPrdType");
				if ("startDate".equals(columnName)) {
					// Only the row directly above is compared. For example, a previous end of
					// 2024-01-31 rejects a start of 2024-01-31 but accepts 2024-02-01.
					if(rowIndex > 1 && currentAccPrdType.equals(myFooter.getString(rowIndex - 1, "accPrdType"))
							&& myFooter.getBoolean(rowIndex - 1, "isLeaf")
							&& myFooter.getValue(rowIndex - 1, "endDate") != null) {
						return ((Date)value).compareTo((Date) myFooter.getValue(rowIndex - 1, "endDate")) > 0;
					}
				} else if("endDate".equals(columnName)) {
					if(myFooter.getValue(rowIndex, "startDate") != null
							&& !DateLib.isEmptyDate((Date)myFooter.getValue(rowIndex, "startDate"))) {
						// Equal dates pass, so one-day periods such as extra rows (start = end)
						// are valid.
						return ((Date) value).compareTo((Date) myFooter.getValue(rowIndex, "startDate")) >= 0;
					}else return true;
				}
			}
		}
		else {
			if ("sYear".equals(component.getId())) {
				int sYear = ConvertLib.toInteger(value);
				int eYear = ConvertLib.toInteger(controller.getVariable("eYear"));
				return eYear >= sYear;
			} else if ("eYear".equals(component.getId())){
				int eYear = ConvertLib.toInteger(value);
				int sYear = ConvertLib.toInteger(controller.getVariable("sYear"));
				return eYear >= sYear;
			}else if ("weekSYear".equals(component.getId())) {
				int sYear = ConvertLib.toInteger(value);
				int eYear = ConvertLib.toInteger(controller.getVariable("weekEYear"));
				return eYear >= sYear;
			} else if ("weekEYear".equals(component.getId())){
				int eYear = ConvertLib.toInteger(value);
				int sYear = ConvertLib.toInteger(controller.getVariable("weekSYear"));
				return eYear >= sYear;
			} else if ("lengthOfPrd".equals(component.getId())) {
				// A length that is no date part (DateLib) gives no end date to generate the periods with.
				try {
					// The computed date is thrown away; the only thing checked is whether the call
					// throws.
					getGenEndDate(DateLib.getCurDate(), ConvertLib.toString(value));
				} catch (IllegalArgumentException e) {
					return false;
				}
			}
		}

		return super.validateValue(ve);
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
		UIComponent component = vce.getComponent();
		String id = component.getId();

		if ("beSelect".equals(component.getId())){
			// A new record is always created first; when the chosen beId has a saved record, that
			// record is then read in over it.
			long beId = Long.valueOf(vce.getNewValue().toString());
			SqlTable bePeriod = ErpQueryUtil.getBePeriod(beId);

			if(bePeriod==null || bePeriod.size()==0) {
				getModuleController().createRecord();
			} else {
				getModuleController().createRecord();
				getModuleController().readRecord(bePeriod.getLong(1, "id"));
			}

			WebUtil.update(new String[]{"setting", "mainView"});

		} else if ((getMTName() + "_monthlyEnable").equals(id)) {
			WebUtil.update(new String[] { "mainView" });
		} else if ((getMTName() + "_weeklyEnable").equals(id)){
			WebUtil.update(new String[] { "mainView" });

		} else if ((getMTName() + "_weekEWeek").equals(id)) {
			// The weekday chosen as week end appears in both year-end policy labels, so the
			// options are rebuilt and that combo re-rendered.
			createYearEndOption();
			WebUtil.update(new String[] { getMTName() + "_weekYearEndPolicy" });
		} else if ((getMTName() + "_accPrdType").equals(component.getId())) {
			// autoCheck is true here, so choosing a type also ticks that type's enable flag and
			// locks its checkbox.
			switchDisplaySetting(vce.getNewValue().toString(), true);
		}
		else if(component instanceof EditTable) {
			EditTable eTable = (EditTable) vce.getComponent();
			String tableName = eTable.getTableName();
			EditTableModel tableModel = getTableModel(tableName);
			int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
			String columnName = eTable.getCellColumnName();
			if ("accprdMonthly".equals(tableName) || "accprdWeekly".equals(tableName)){
				SqlTable accprd = getSeperateAccPrdTable(tableName);
				if("monthly".equals(accprd.getString(rowIndex, "accPrdType"))) {
					if ("startDate".equals(columnName)) {
						Date startDate = (Date) accprd.getValue(rowIndex, "startDate");
						if(!DateLib.isEmptyDate(startDate)){
							// A monthly period runs one calendar month less one day; for example,
							// a start of 2024-01-15 gives 2024-02-15, then 2024-02-14. Chaining
							// starts at the next row, so the edited row keeps the end computed
							// here.
							Date endDate = DateLib.dateAdd(DateLib.dateAdd(startDate, 1, "month"), -1, "day");
							accprd.setValue(rowIndex, "endDate", endDate);
							//refresh the account period
							updateAccountPeriodMonth(eTable, rowIndex + 1, tableName);
						}
					} else if ("endDate".equals(columnName)){
						// An edited end date leaves its own row alone and only moves the start and
						// end of the periods after it.
						Date endDate = (Date) accprd.getValue(rowIndex, "endDate");
						if(!DateLib.isEmptyDate(endDate)){
							//refresh the account period
							updateAccountPeriodMonth(eTable, rowIndex + 1, tableName);
						}
					}
				} else if ("weekly".equals(accprd.getString(rowIndex, "accPrdType"))) {
					if ("startDate".equals(columnName)) {
						Date startDate = (Date) accprd.getValue(rowIndex, "startDate");
						if(!DateLib.isEmptyDate(startDate)){
							// A weekly period covers 7 days, start plus 6; for example, 2024-01-01
							// gives 2024-01-07.
							Date endDate = DateLib.dateAdd(startDate, 6, "day");
							accprd.setValue(rowIndex, "endDate", endDate);
							//refresh the account period
							updateAccountPeriodWeek(rowIndex, startDate, endDate, tableName);
						}
					} else if ("endDate".equals(columnName)){
						Date endDate = (Date) accprd.getValue(rowIndex, "endDate");
						if(!DateLib.isEmptyDate(endDate)){
							// The start is worked out back from the new end, and
							// updateAccountPeriodWeek rewrites this row too. For example, an end
							// of 2024-01-10 gives a start of 2024-01-04, and the row becomes
							// 2024-01-04 to 2024-01-10, so the week stays 7 days long.
							Date startDate = DateLib.dateAdd(endDate, -6, "day");
							//refresh the account period
							updateAccountPeriodWeek(rowIndex, startDate, endDate, tableName);
						}
					}
				}
			}
		}
	}

	@Override
	public void dialogCallback(ViewActionEvent vae) {
		super.dialogCallback(vae);
		CawDialog dialog = (CawDialog) vae.getSource();
		String dialogName = dialog.getDialogName();
		if ("needSaveDataDialog".equals(dialogName)) {
			DialogObject.DialogStatus status = dialog.getCloseStatus();
			// The close status is matched by its enum name; on YES the page's save button is
			// clicked on the client, which runs beforeSaveAction again with the flag set.
			if ("YES".equals(status.name())) {
				agreeToSave = true;
				FacesAssistant.getCurrentInstance().execute("if( $(\"button[data-action='save']\").length>0 ){ $(\"button[data-action='save']\")[0].click() }");
			} else {
				agreeToSave = false;
			}
		}
	}

	@Override
	public void footerDefault(String tableName, int rowIndex) {
		super.footerDefault(tableName, rowIndex);
		if (("accprdMonthly".equals(tableName) || "accprdWeekly".equals(tableName))
				&& getSeperateAccPrdTable(tableName) != null
				&& getSeperateAccPrdTable(tableName).size() > 1) {
			int prevAccPeriod = getSeperateAccPrdTable(tableName).getInteger(rowIndex-1, "accPeriod");
			int prevFinYear = getSeperateAccPrdTable(tableName).getInteger(rowIndex-1, "finYear");
			String accPrdType = getSeperateAccPrdTable(tableName).getString(rowIndex-1, "accPrdType");
			getSeperateAccPrdTable(tableName).setValue(rowIndex, "finYear", prevFinYear);
			getSeperateAccPrdTable(tableName).setValue(rowIndex, "accPeriod", prevAccPeriod+1);
			getSeperateAccPrdTable(tableName).setValue(rowIndex, "accPrdType", accPrdType);
			getSeperateAccPrdTable(tableName).setValue(rowIndex, "accPrdTypeDisplay", changeToAccPrdTypeDisplay(accPrdType));

			updateFooterAccPeriod(tableName, (EditTable) WebUtil.findComponent(tableName), rowIndex);
		}
	}

	/**
	 * Adds the rows itself for the period tables
	 * @return false when the rows were added here
	 */
	@Override
	public boolean beforeFooterAddRow(String tableName, int rowIndex) {
		// Only the monthly and weekly tables return a non-null table, so other tables and rowIndex
		// 0 go to the base class. A leaf row gets a new period inserted after it; a root row gets
		// the whole next financial year appended.
		if (getSeperateAccPrdTable(tableName) != null && rowIndex>0) {
			// is leaf, it should add a row to the next level
			if (getSeperateAccPrdTable(tableName).getBoolean(rowIndex, "isLeaf")) {
				//wrong leaf
				if (getSeperateAccPrdTable(tableName).getInteger(rowIndex, "accPeriod")==0) {
					// A period-0 row marked as a leaf has its leaf flag cleared here, but the
					// insertion below still goes ahead from this row.
					this.getSeperateAccPrdTable(tableName).setBoolean(rowIndex, "isLeaf", false);
				}
				int prevAccPeriod = getSeperateAccPrdTable(tableName).getInteger(rowIndex, "accPeriod");
				int prevFinYear = getSeperateAccPrdTable(tableName).getInteger(rowIndex, "finYear");
				String accPrdType = getSeperateAccPrdTable(tableName).getString(rowIndex, "accPrdType");
				// Returns the tree_id of this year's root row, adding a collapsed root first when
				// none exists.
				int parentId = checkParentId(getSeperateAccPrdTable(tableName), accPrdType, prevFinYear, false);

				// The new row goes after the clicked row and after any extra rows just below it;
				// for example, clicking row 5 when rows 6 and 7 are extras inserts at row 8.
				int rec = rowIndex + 1;
				SqlTable myFooter = getSeperateAccPrdTable(tableName);
				while (rec<=myFooter.size() && myFooter.getBoolean(rec, "isExtra")) rec++;

				getSeperateAccPrdTable(tableName).addRow(rec);
				getSeperateAccPrdTable(tableName).setValue(rec, "finYear", prevFinYear);
				getSeperateAccPrdTable(tableName).setValue(rec, "accPeriod", prevAccPeriod+1);
				getSeperateAccPrdTable(tableName).setValue(rec, "accPrdType", accPrdType);
				getSeperateAccPrdTable(tableName).setValue(rec, "accPrdTypeDisplay", changeToAccPrdTypeDisplay(accPrdType));
				getSeperateAccPrdTable(tableName).setValue(rec, "tree_id", getNextTreeId(getSeperateAccPrdTable(tableName)));
				getSeperateAccPrdTable(tableName).setValue(rec, "loaded", true);
				getSeperateAccPrdTable(tableName).setValue(rec, "expanded", false);
				getSeperateAccPrdTable(tableName).setValue(rec, "level", 1);
				getSeperateAccPrdTable(tableName).setValue(rec, "isLeaf", true);
				getSeperateAccPrdTable(tableName).setValue(rec, "parentId", parentId);

				// An extra row is a zero-length period placed on the end date of the clicked row.
				if(ConvertLib.toBoolean(getVariable("addExtra"))) {
					Date preEndDate = (Date) getSeperateAccPrdTable(tableName).getObject(rowIndex, "endDate");
					getSeperateAccPrdTable(tableName).setValue(rec, "isExtra", true);
					getSeperateAccPrdTable(tableName).setValue(rec, "startDate", preEndDate);
					getSeperateAccPrdTable(tableName).setValue(rec, "endDate", preEndDate);
				}

				//refresh the table
				getTableModel(tableName).fireRowInsert(rec);
				// Period numbers, extraNo and periodAnalysis for the whole year are recalculated,
				// because the insert shifts the numbering of every row after it.
				updateFooterAccPeriod(tableName, (EditTable) WebUtil.findComponent(tableName), rec);
				MacWebUtil.reloadEditTable(tableName);
				return false;
			} else { // is root, it should add the periods of the next year
				String accPrdType = getSeperateAccPrdTable(tableName).getString(rowIndex, "accPrdType");
				// The next year is the clicked root's year plus one; nothing is added when any row
				// of that type already has that year.
				int nextFinYear = getSeperateAccPrdTable(tableName).getInteger(rowIndex, "finYear") + 1;
				if (isFinYearExist(tableName, accPrdType, nextFinYear)) { // duplicated year
					return false;
				}
				// A root created here starts expanded, so the new year's periods are shown.
				int parentId = checkParentId(getSeperateAccPrdTable(tableName), accPrdType, nextFinYear, true);

				int rec = 0;
				int periodGen = 1;
				// A monthly year gets 12 periods and any other type gets 1; their dates stay empty
				// for the user to fill in.
				if ("monthly".equals(accPrdType)) {
					periodGen = 12;
				}
				for (int i = 1; i<=periodGen; i++) { //insert the periods of the year
					rec = getSeperateAccPrdTable(tableName).addRow();
					getSeperateAccPrdTable(tableName).setValue(rec, "finYear", nextFinYear);
					getSeperateAccPrdTable(tableName).setValue(rec, "accPeriod", i);
					getSeperateAccPrdTable(tableName).setValue(rec, "accPrdType", accPrdType);
					getSeperateAccPrdTable(tableName).setValue(rec, "accPrdTypeDisplay", changeToAccPrdTypeDisplay(accPrdType));
					// For example, year 2025 and period 3 give "2025-03".
					getSeperateAccPrdTable(tableName).setValue(rec, "periodAnalysis", nextFinYear + "-" + StringLib.padl(i+"", 2, '0'));
					getSeperateAccPrdTable(tableName).setValue(rec, "tree_id", getNextTreeId(getSeperateAccPrdTable(tableName)));
					getSeperateAccPrdTable(tableName).setValue(rec, "loaded", true);
					getSeperateAccPrdTable(tableName).setValue(rec, "expanded", false);
					getSeperateAccPrdTable(tableName).setValue(rec, "level", 1);
					getSeperateAccPrdTable(tableName).setValue(rec, "isLeaf", true);
					getSeperateAccPrdTable(tableName).setValue(rec, "parentId", parentId);
				}

				// The new rows were appended at the bottom, so the table is sorted again and
				// itemNo renumbered before only the new year is expanded.
				reGenItemNo(getSeperateAccPrdTable(tableName));
				hideOtherTreeRoot(tableName, nextFinYear);
				MacWebUtil.reloadEditTable(tableName);

				return false;
			}
		}
		return super.beforeFooterAddRow(tableName, rowIndex);
	}

	@Override
	public boolean beforeFooterDelete(String tableName, int rowIndex) {
		// The row's flags are saved in view variables because the row is already gone when
		// afterFooterDelete runs.
		SqlTable myFooter = getSeperateAccPrdTable(tableName);
		if(myFooter != null && rowIndex>0){
			setVariable("deletedRowIndex", rowIndex);
			setVariable("deletedLeaf", myFooter.getBoolean(rowIndex, "isLeaf"));
			setVariable("deletedIsExtra", myFooter.getBoolean(rowIndex, "isExtra"));
			setVariable("deletedFinYear", myFooter.getInteger(rowIndex, "finYear"));
			setVariable("deletedAccPeriod", myFooter.getInteger(rowIndex, "accPeriod"));
		}
		return super.beforeFooterDelete(tableName, rowIndex);
	}

	@Override
	public void afterFooterDelete(String tableName) {
		super.afterFooterDelete(tableName);
		SqlTable myFooter = getSeperateAccPrdTable(tableName);
		if(myFooter!= null){
			EditTable eTable = (EditTable) WebUtil.findComponent(tableName);
			int rowIndex = ConvertLib.toInteger(getVariable("deletedRowIndex"));
			boolean isLeaf = ConvertLib.toBoolean(getVariable("deletedLeaf"));
			boolean isExtra = ConvertLib.toBoolean(getVariable("deletedIsExtra"));
			int finYear = ConvertLib.toInteger(getVariable("deletedFinYear"));
			int accPeriod = ConvertLib.toInteger(getVariable("deletedAccPeriod"));
			if(isLeaf) {
				// if it is not extra, delete the other extra rows first
				if(!isExtra) {
					// The walk goes from the bottom up to rowIndex, which now holds the row that
					// followed the deleted one, so deleting rows never shifts rows not yet
					// checked. Only extras with the deleted row's year and period go.
					for(int i= myFooter.size();i>= rowIndex; i--) {
						if(myFooter.getBoolean(i, "isExtra") &&
								finYear == myFooter.getInteger(i, "finYear") && accPeriod == myFooter.getInteger(i, "accPeriod") ) {
							myFooter.deleteRow(i);
						}
					}
				}
				//update the accPeriod
				updateFooterAccPeriod(tableName, eTable, rowIndex-1);
			}
			refreshAccountPeriodSetting();
		}
	}

	@Override
	public boolean footerActionEnable(String tableName, int rowIndex, String columnName, String action) {
		SqlTable myFooter = getSeperateAccPrdTable(tableName);
		if ("accprdMonthly".equals(tableName) || "accprdWeekly".equals(tableName)) {
			if("addRow".equals(action)) {
				if( myFooter.getBoolean(rowIndex, "isExtra") ) return false;
				if( usedSet.contains(myFooter.getLong(rowIndex, "id")) ) {
					int year = myFooter.getInteger(rowIndex, "finYear");
					for(int i=rowIndex+1;i<=myFooter.size() && myFooter.getInteger(i, "finYear")==year;i++){
						if( usedSet.contains(myFooter.getLong(i, "id")) && !myFooter.getBoolean(i, "isExtra") ) return false;
					}
					return true;
				}
			} else if("delRow".equals(action)) {
				if( myFooter.getInteger(rowIndex, "accPeriod") == 0 ) {
					int year = myFooter.getInteger(rowIndex, "finYear");
					for(int i=rowIndex+1;i<=myFooter.size() && myFooter.getInteger(i, "finYear")==year;i++){
						if( usedSet.contains(myFooter.getLong(i, "id")) ) return false;
					}
					return true;
				}
				return !usedSet.contains(myFooter.getLong(rowIndex, "id"));
			}
		}
		return super.footerActionEnable(tableName, rowIndex, columnName, action);
	}

	@Override
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
		SqlTable myFooter = getSeperateAccPrdTable(tableName);
		if( !("accprdMonthly".equals(tableName) || "accprdWeekly".equals(tableName)) || !isIn(columnName, "startDate", "endDate") ) {
			return super.footerCellEditable(tableName, rowIndex, columnName);
		}
		if( myFooter.getInteger(rowIndex, "accPeriod") == 0 ) return false;
		if( myFooter.getBoolean(rowIndex, "isExtra") ) return false;
		return !usedSet.contains(myFooter.getLong(rowIndex, "id"));
	}

	/**
	 * Renumbers every row of the given row's year. Normal rows count 1, 2, 3, and extras take the
	 * last normal number plus a running extraNo. For example, normal, extra, extra, normal give
	 * accPeriod 1, 1, 1, 2, extraNo 0, 1, 2, 0 and periodAnalysis 2024-01, 2024-01-1, 2024-01-2,
	 * 2024-02.
	 */
	public void updateFooterAccPeriod(String tableName, EditTable eTable, int rowIndex) {
		SqlTable myFooter = getSeperateAccPrdTable(tableName);
		if( myFooter!= null && myFooter.size()>0) {
			//renumber the periods of the year of the given row
			int year = myFooter.getInteger(rowIndex, "finYear");

			// Only this year's root stays expanded.
			hideOtherTreeRoot(tableName, year);

			//get start row and period number
			for(int i=(rowIndex-1); i>=1 ; i--) {
				if(myFooter.getInteger(i, "finYear") == year && myFooter.getInteger(i, "accPeriod")==0) {
					rowIndex = i;
					break;
				}
			}
			int periodNum = 0;
			int extraNum = 0;
			for(int i=rowIndex+1; i<=myFooter.size(); i++) {
				int finYear = myFooter.getInteger(i, "finYear");
				boolean isExtra = myFooter.getBoolean(i, "isExtra");
				// Stops at the first row of another year, so it depends on rows being sorted by
				// year.
				if(finYear != year) {
					break;
				}
				if(isExtra) {
					extraNum++;
				}else {
					periodNum++;
					extraNum = 0;
				}
				myFooter.setValue(i, "accPeriod", periodNum);
				myFooter.setValue(i, "extraNo", extraNum);
				myFooter.setValue(i, "periodAnalysis", finYear+"-"+StringLib.padl(periodNum+"", 2, '0') + (isExtra ? ("-" + extraNum) : ""));
			}
		}
		MacWebUtil.reloadEditTable(tableName);
	}

	/**
	 * Re-chains monthly dates from rowIndex down the table: each period starts the day after the
	 * previous end and lasts one calendar month less a day, while extras take the previous end as
	 * both dates. Period-0 rows are skipped without moving the chain, and the walk stops at the
	 * first used row, so locked periods and everything after them stay as they are.
	 */
	public void updateAccountPeriodMonth(EditTable eTable, int rowIndex, String tableName) {
		SqlTable myFooter = getSeperateAccPrdTable(tableName);
		// rowIndex is the edited row plus one, so it is never 0 from valueChange; when the edited
		// row is the last one, the loop below does not run.
		if( rowIndex == 0) return;
		Date previousEndDate = null;
		if(rowIndex != 1) {
			previousEndDate = (Date) myFooter.getValue(rowIndex-1, "endDate");
		} else {
			// Row 1 has no row above it, so the chain starts from 31 December of the year before;
			// finYear 2024 gives 2023/12/31 and a first start of 2024-01-01.
			previousEndDate = DateLib.createDate(myFooter.getInteger(rowIndex, "finYear")-1+"/12/31", "");
		}
		for (int i = rowIndex; i <= myFooter.size(); i++) {
			if ("monthly".equals(myFooter.getString(i, "accPrdType")) && myFooter.getInteger(i, "accPeriod")!=0) {
				if( usedSet.contains(myFooter.getLong(i, "id")) ) return;
				Date startDate = DateLib.dateAdd(previousEndDate, 1, "day");
				// For example, a previous end of 2024-01-31 gives 2024-02-01 to 2024-02-29.
				Date endDate = DateLib.dateAdd(DateLib.dateAdd(startDate, 1, "month"), -1, "day");
				if (myFooter.getBoolean(i, "isExtra")) {
					startDate = previousEndDate;
					endDate = previousEndDate;
				}
				myFooter.setValue(i, "startDate", startDate);
				myFooter.setValue(i, "endDate", endDate);
				previousEndDate = endDate;
				eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
			}
		}
	}

	/**
	 * Weekly version of the re-chaining, starting at the edited row itself: the chain starts the
	 * day before startDate, and each later weekly period is moved to run 7 days from the day after
	 * the previous end. The parameters are reused as loop variables, and the walk stops at the
	 * first used row.
	 */
	public void updateAccountPeriodWeek(int rowIndex, Date startDate, Date endDate, String tableName) {
		SqlTable myFooter = getSeperateAccPrdTable(tableName);
		Date previousEndDate = DateLib.dateAdd(startDate, -1, "day");
		for (int i = rowIndex; i <= myFooter.size(); i++) {
			if("weekly".equals(myFooter.getString(i, "accPrdType")) && myFooter.getInteger(i, "accPeriod")!=0) {
				if( usedSet.contains(myFooter.getLong(i, "id")) ) return;
				startDate = DateLib.dateAdd(previousEndDate, 1, "day");
				endDate = DateLib.dateAdd(startDate, 6, "day");
				if (myFooter.getBoolean(i, "isExtra")) {
					startDate = previousEndDate;
					endDate = previousEndDate;
				}
				myFooter.setValue(i, "startDate", startDate);
				myFooter.setValue(i, "endDate", endDate);
				previousEndDate = endDate;
			}
		}
		MacWebUtil.reloadEditTable(tableName);
	}

	@Override
	public SqlTable getMainFooter() {
		// Returns null when no entity is loaded.
		if(getEntity() == null) return null;
		return getEntity().getData("accprd");
	}

	/**
	 * Maps monthly and weekly, in any letter case, to localized labels; any other non-null type is
	 * shown upper-cased, and null is returned as null.
	 */
	private String changeToAccPrdTypeDisplay (String accPrdType) {
		String accPrdTypeDisplay = accPrdType;
		if (accPrdType != null) {
			accPrdTypeDisplay = accPrdType.toUpperCase();
			switch (accPrdType.toLowerCase()) {
			case "monthly":
				accPrdTypeDisplay = CawGlobal.getMess("ce01_core.monthlyPeriod");
				break;
			case "weekly":
				accPrdTypeDisplay = CawGlobal.getMess("ce01_core.weeklyPeriod");
				break;
			}
		}
		return accPrdTypeDisplay;
	}

	/**
	 * Highest finYear of the given type in its view table, or 0 when it has none.
	 */
	private int getLastFinancialYear(String accPrdType) {
		int finYear = 0;
		SqlTable accprd  = getSeperateAccPrdTable(getAccPrdTableNameByPrdType(accPrdType));
		for (int i=1;i<=accprd.size();i++){
			if(accPrdType.equals(accprd.getString(i, "accPrdType"))
					&& accprd.getInteger(i, "finYear") > finYear) {
				finYear = accprd.getInteger(i, "finYear");
			}
		}
		return finYear;
	}

	/**
	 * Generates periods for the years sYear..eYear into tempTable, then merges each generated year
	 * into the view table unless that year already has dated rows or would overlap a neighbouring
	 * existing year. A merged year must start exactly one day after the previous existing year
	 * ends and end one day before the next begins; otherwise the table is restored from a copy, an
	 * error message is posted and nothing is kept.
	 */
	private void generateAccountingPeriod(String type) {
		tempTable.clear();
		String sYearField = type.equals("monthly")?"sYear":"weekSYear";
		int sYear = ConvertLib.toInteger(controller.getVariable(sYearField));
		String eYearField = type.equals("monthly")?"eYear":"weekEYear";
		int eYear = ConvertLib.toInteger(controller.getVariable(eYearField));
		String sMonthField = type.equals("monthly")?"monthSMonth":"weekSMonth";
		// Start month and day come from the main record, while years and period length come from
		// the controller variables set by refreshSetting or edited by the user.
		int sMonth = getMainData().getInteger(1, sMonthField);
		String sDateField = type.equals("monthly")?"monthSDate":"weekSDate";
		int sDate = getMainData().getInteger(1, sDateField);
		String lengthOfPrdField = type.equals("monthly")?"lengthOfPrd":"weekLengthOfPrd";
		String lengthOfPrd = ConvertLib.toString(controller.getVariable(lengthOfPrdField));
		String eWeek = getMainData().getValueStr(1, "weekEWeek");
		String yearEndPolicy = getMainData().getValueStr(1, "weekYearEndPolicy");
		genPeriod(type, sYear, eYear, sMonth, sDate, lengthOfPrd, eWeek, yearEndPolicy);

		SqlTable accprd = getSeperateAccPrdTable(getAccPrdTableNameByPrdType(type));
		// Earliest start and latest end for each existing year; rows without dates, such as roots,
		// are left out.
		HashMap<Integer,Date> sDateMap = new HashMap<>();
		HashMap<Integer,Date> eDateMap = new HashMap<>();
		for (int i = 1; i<= accprd.size(); i++) {
			int year = accprd.getInteger(i, "finYear");
			Date startDate = (Date) accprd.getValue(i, "startDate");
			Date endDate = (Date) accprd.getValue(i, "endDate");
			if(startDate != null && endDate != null) {
				if(sDateMap.containsKey(year)) {
					if(startDate.before(sDateMap.get(year))) {
						sDateMap.put(year, startDate);
					}
					if(endDate.after(eDateMap.get(year))) {
						eDateMap.put(year, endDate);
					}
				} else {
					sDateMap.put(year, startDate);
					eDateMap.put(year, endDate);
				}
			}

		}
		// Copy taken before any change, so a failed neighbour check can put the table back.
		SqlTable accprd_v = MacSqlTableLib.copyTable(accprd);
		HashMap<Integer,Date> nsDateMap = new HashMap<>();
		HashMap<Integer,Date> neDateMap = new HashMap<>();

		for (int i = 1;i<=tempTable.size();i++) {
			int year = Integer.parseInt(tempTable.getString(i, "year"));
			int period = tempTable.getInteger(i, "prdCount");
			// Finds the year's root, or adds one, before the skip check below.
			int parentId = checkParentId(accprd, type, year);
			Date startDate = (Date)tempTable.getValue(i, "sDate");
			Date endDate = (Date)tempTable.getValue(i, "eDate");

			// A generated row is skipped when its year already has dated rows, or when it would
			// start before the previous existing year ends or end after the next existing year
			// starts. For example, with 2024 ending 2024-12-31, a 2025 row starting 2024-12-20 is
			// skipped.
			if(sDateMap.containsKey(year) ||
					(startDate != null && sDateMap.containsKey(year-1) && startDate.before(eDateMap.get(year-1))) ||
					(endDate != null && sDateMap.containsKey(year+1) && endDate.after(sDateMap.get(year+1)))) continue;
			int row = accprd.addRow();

			accprd.setValue(row, "accPrdTypeDisplay", changeToAccPrdTypeDisplay(type));
			accprd.setValue(row, "accPrdType", type);
			accprd.setValue(row, "finYear", year);
			accprd.setValue(row, "accPeriod", period);
			accprd.setValue(row, "startDate", startDate);
			accprd.setValue(row, "endDate", endDate);
			accprd.setValue(row, "tree_id", getNextTreeId(accprd));
			accprd.setValue(row, "loaded", true);
			accprd.setValue(row, "expanded", false);
			accprd.setValue(row, "level", 1);
			accprd.setValue(row, "isLeaf", true);
			accprd.setValue(row, "periodAnalysis", year+"-"+StringLib.padl(period+"", 2, '0'));
			accprd.setValue(row, "parentId", parentId);

			// Tracks the span of each newly merged year for the neighbour checks below.
			if(startDate != null && endDate != null) {
				if(nsDateMap.containsKey(year)) {
					if(startDate.before(nsDateMap.get(year))) {
						nsDateMap.put(year, startDate);
					}
					if(endDate.after(neDateMap.get(year))) {
						neDateMap.put(year, endDate);
					}
				} else {
					nsDateMap.put(year, startDate);
					neDateMap.put(year, endDate);
				}
			}
		}

		//Check year before and year after
		ActionMessage msg = new ActionMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_ac.periodStartError"));
		msg.setAutoClose(true);
		msg.setClosable(true);
		msg.setDelayClose(10000);
		for(Map.Entry<Integer, Date> en: nsDateMap.entrySet()) {
			int year = en.getKey();
			Date startDate = en.getValue();
			Date endDate = neDateMap.get(year);
			// For example, if 2024 ends 2024-12-31, a newly merged 2025 must start on 2025-01-01.
			if(sDateMap.containsKey(year-1) && DateLib.dateDiff(eDateMap.get(year-1), startDate, "day")!=1) {
				accprd.clear();
				// Clearing and appending the copy also removes the root rows that checkParentId
				// added during this run.
				SqlTableLib.append(accprd, accprd_v);
				MessageUtil.postMessage(msg);
				return;
			}
			if(sDateMap.containsKey(year+1) && DateLib.dateDiff(endDate, sDateMap.get(year+1), "day")!=1) {
				accprd.clear();
				SqlTableLib.append(accprd, accprd_v);
				MessageUtil.postMessage(msg);
				return;
			}
		}
		// Add period 0 rows for gaps to the neighbouring years
		for(Map.Entry<Integer, Date> en: nsDateMap.entrySet()) {
			int year = en.getKey();
			Date startDate = en.getValue();
			Date endDate = neDateMap.get(year);
			int parentId = checkParentId(accprd, type, year);
			if(sDateMap.containsKey(year-1)) {
				if( DateLib.dateDiff(eDateMap.get(year-1), startDate, "day")!=1) {
					int row = accprd.addRow();
					accprd.setValue(row, "accPrdTypeDisplay", changeToAccPrdTypeDisplay(type));
					accprd.setValue(row, "accPrdType", type);
					accprd.setValue(row, "finYear", year);
					accprd.setValue(row, "accPeriod", 0);
					// The row runs from the day after the previous year's end to the day before
					// this year's start.
					accprd.setValue(row, "startDate", DateLib.dateAdd(eDateMap.get(year-1), 1, "day"));
					accprd.setValue(row, "endDate", DateLib.dateAdd(startDate, -1, "day"));
					accprd.setValue(row, "tree_id", getNextTreeId(accprd));
					accprd.setValue(row, "loaded", true);
					accprd.setValue(row, "expanded", false);
					accprd.setValue(row, "level", 1);
					accprd.setValue(row, "isLeaf", true);
					accprd.setValue(row, "periodAnalysis", year+"-"+StringLib.padl("0", 2, '0'));
					accprd.setValue(row, "parentId", parentId);
				}
			}
			if(sDateMap.containsKey(year+1)) {
				if(DateLib.dateDiff(endDate, sDateMap.get(year+1), "day")!=1) {
					int row = accprd.addRow();
					accprd.setValue(row, "accPrdTypeDisplay", changeToAccPrdTypeDisplay(type));
					accprd.setValue(row, "accPrdType", type);
					accprd.setValue(row, "finYear", year);
					accprd.setValue(row, "accPeriod", 0);
					accprd.setValue(row, "startDate", DateLib.dateAdd(endDate, 1, "day"));
					accprd.setValue(row, "endDate", DateLib.dateAdd(sDateMap.get(year+1), -1, "day"));
					accprd.setValue(row, "tree_id", getNextTreeId(accprd));
					accprd.setValue(row, "loaded", true);
					accprd.setValue(row, "expanded", false);
					accprd.setValue(row, "level", 1);
					accprd.setValue(row, "isLeaf", true);
					accprd.setValue(row, "periodAnalysis", year+"-"+StringLib.padl("0", 2, '0'));
					accprd.setValue(row, "parentId", parentId);
				}
			}
		}
		// New rows were appended at the bottom, so the table is sorted again and itemNo renumbered
		// before reloading.
		reGenItemNo(accprd);

		MacWebUtil.reloadEditTable(getAccPrdTableNameByPrdType(type));
		// Periods now exist for this type, so its generator settings become disabled.
		refreshAccountPeriodSetting();
	}

	public List<ComboOption> getBeList() {
		return beList;
	}

	public void setBeList(List<ComboOption> beList) {
		this.beList = beList;
	}

	public SqlTable getAccprdMonthly() {
		return accprdMonthly;
	}

	public void setAccprdMonthly(SqlTable accprdMonthly) {
		this.accprdMonthly = accprdMonthly;
	}

	public SqlTable getAccprdWeekly() {
		return accprdWeekly;
	}

	public void setAccprdWeekly(SqlTable accprdWeekly) {
		this.accprdWeekly = accprdWeekly;
	}

	public SqlTable getTempTable() {
		return tempTable;
	}

	public void setTempTable(SqlTable tempTable) {
		this.tempTable = tempTable;
	}

	/**
	 * Builds one type's view table from the entity's accprd rows whose lower-cased type equals
	 * prdType, adds the tree columns, and hangs each period row under its year's root. A copied
	 * row gets leaf settings only when its type, year and period key is found in the entity table.
	 * Roots added during the loop are visited too, and keep their root settings unless the entity
	 * table has a period-0 row of that type and year.
	 */
	private SqlTable getfilteredAccPrdTable(String prdType) {
		SqlTable accprd = getEntity().getData("accprd");
		SqlTable copiedTable = accprd.genEmptyTable();

		// Keeps the key parts apart; without it, year 2024 with period 11 and year 20241 with
		// period 1 would make the same key.
		final String sep = "~^~";

		ITableAppend accprdAppendToUI = new TableAppendAuto(copiedTable, accprd) {
			@Override
			public boolean condition() {
				// incRow is the source row being considered; lower-casing lets a stored value such
				// as "Monthly" match.
				return accprd.getString(incRow, "accPrdType").toLowerCase().equals(prdType);
			}
		};
		accprdAppendToUI.action();

		TableStaticIndexAdapter accPrdIndex = new TableStaticIndexAdapter(accprd) {
			@Override
			public String getIndexKey() {
				return src.getValueStr(srcRow, "accPrdType")+sep+src.getValueStr(srcRow, "finYear")+sep+src.getValueStr(srcRow, "accPeriod");
			}
		};
		accPrdIndex.action();

		if (copiedTable != null) {
			copiedTable.addField(new SqlTableField("tree_id", Integer.class));
			copiedTable.addField(new SqlTableField("parentId", Integer.class));
			copiedTable.addField(new SqlTableField("level", Integer.class));
			copiedTable.addField(new SqlTableField("isLeaf", Boolean.class));
			copiedTable.addField(new SqlTableField("expanded", Boolean.class));
			copiedTable.addField(new SqlTableField("loaded", Boolean.class));
			copiedTable.addField(new SqlTableField("periodAnalysis", String.class));

			for (int i=1; i<=copiedTable.size(); i++) {
				int year = copiedTable.getInteger(i, "finYear");
				int period = copiedTable.getInteger(i, "accPeriod");
				int extraNo = copiedTable.getInteger(i, "extraNo");
				// Adds the year's root on the first period of a new year and returns its tree_id
				// for the rest.
				int parentId = checkParentId(copiedTable, prdType, year);
				int rec = accPrdIndex.seek(prdType + sep + year + sep + period);
				if(rec > 0) {
					copiedTable.setValue(i, "tree_id", getNextTreeId(copiedTable));
					copiedTable.setValue(i, "loaded", true);
					copiedTable.setValue(i, "expanded", false);
					copiedTable.setValue(i, "level", 1);
					copiedTable.setValue(i, "isLeaf", true);
					// Extra rows get their number added, for example "2024-03-2".
					copiedTable.setValue(i, "periodAnalysis", year+"-"+StringLib.padl(period+"", 2, '0')+(extraNo>0?"-"+extraNo:""));
					copiedTable.setValue(i, "parentId", parentId);
				}
			}
			reGenItemNo(copiedTable);
		}
		return copiedTable;
	}

	/**
	 * Expands the row whose finYear and accPeriod join to year + "0", which is the year's period-0
	 * row; for example, "2024" looks up "20240". Nothing happens when there is no such row.
	 */
	private void expandYear(SqlTable targetTable, String year) {
		TableStaticIndexAdapter accPrdIndex = new TableStaticIndexAdapter(targetTable) {
			@Override
			public String getIndexKey() {
				return src.getValueStr(srcRow, "finYear")+src.getValueStr(srcRow, "accPeriod");
			}
		};
		accPrdIndex.action();
		int rec = accPrdIndex.seek(year + "0");
		if(rec > 0) {
			targetTable.setBoolean(rec, "expanded", true);
		}
	}

	/**
	 * Same as the four-argument form, with any new root created collapsed.
	 */
	private int checkParentId(SqlTable targetTable, String padType, int year) {
		return checkParentId(targetTable, padType, year, false);
	}

	/**
	 * Returns the tree_id of the year's period-0 row, appending a root row when there is none, so
	 * an empty table always gets one. A null table returns 0. A new root's itemNo is its row index
	 * padded to 6 characters.
	 */
	private int checkParentId(SqlTable targetTable, String prdType, int year, boolean expanded){
		int rec = 0;
		int treeId = 0;
		if (targetTable != null && targetTable.size()>0) {
			TableStaticIndexAdapter accPrdIndex = new TableStaticIndexAdapter(targetTable) {
				@Override
				public String getIndexKey() {
					return src.getValueStr(srcRow, "finYear")+src.getValueStr(srcRow, "accPeriod");
				}
			};
			accPrdIndex.action();
			rec = accPrdIndex.seek(year + "0");
		}
		if (targetTable != null) {
			if (rec <= 0) {
				rec = targetTable.addRow();
				treeId = getNextTreeId(targetTable);
				targetTable.setValue(rec, "tree_id", treeId);
				targetTable.setValue(rec, "loaded", true);
				targetTable.setValue(rec, "expanded", expanded);
				targetTable.setValue(rec, "parentId", 0);
				targetTable.setValue(rec, "level", 0);
				targetTable.setValue(rec, "isLeaf", false);
				// A root's periodAnalysis is just the year, for example 2024.
				targetTable.setValue(rec, "periodAnalysis", year);
				targetTable.setValue(rec, "finYear", year);
				targetTable.setValue(rec, "accPeriod", 0);
				targetTable.setValue(rec, "accPrdType", prdType);
				targetTable.setValue(rec, "accPrdTypeDisplay", changeToAccPrdTypeDisplay(prdType));
				targetTable.setValue(rec, "itemNo", StringLib.padl(rec+"", 6, ' '));
			} else {
				treeId = targetTable.getInteger(rec, "tree_id");
			}
		}
		return treeId;
	}

	/**
	 * Largest positive tree_id plus one, so tree_ids 1, 3 and 2 give 4, and an empty or null table
	 * gives 1; each call scans the whole table.
	 */
	private int getNextTreeId(SqlTable accPeriod) {
		int newTreeId = 0;
		if (accPeriod != null && accPeriod.size()>0) {
			for (int i=1; i<=accPeriod.size(); i++) {
				int curTreeId = accPeriod.getInteger(i, "tree_id");
				if (curTreeId > 0 && curTreeId > newTreeId) {
					newTreeId = curTreeId;
				}
			}
		}
		return newTreeId+1;
	}

	private String getAccPrdTableNameByPrdType(String prdType) {
		// Any other type maps to "", which getSeperateAccPrdTable turns into null.
		prdType = prdType.toLowerCase().trim();
		if(prdType.equals("monthly")) {
			return "accprdMonthly";
		} else if(prdType.equals("weekly")) {
			return "accprdWeekly";
		}
		return "";
	}

	/**
	 * Returns the live view table, not a copy, or null for any other name; the footer hooks use
	 * that null to tell period tables from others.
	 */
	public SqlTable getSeperateAccPrdTable(String tableName) {
		if(tableName.equals("accprdMonthly")) {
			return accprdMonthly;
		} else if(tableName.equals("accprdWeekly")) {
			return accprdWeekly;
		}
		return null;
	}

	private void updateAllViewTableFromDB(){
		this.setAccprdMonthly( getfilteredAccPrdTable("monthly") );
		this.setAccprdWeekly( getfilteredAccPrdTable("weekly") );
	}

	/**
	 * The chosen main type's enable checkbox is locked, and ticked as well when autoCheck is true,
	 * while the other type's checkbox is unlocked. Other types change nothing but still re-render.
	 * accPrdType must not be null.
	 */
	private void switchDisplaySetting(String accPrdType, boolean autoCheck) {
		if(accPrdType.equals("monthly")) {
			if (autoCheck) {
				getMainData().setBoolean(1, "monthlyEnable", true);
			}
			WebUtil.setDisabled(true, new String[]{getMTName() + "_monthlyEnable"});
			WebUtil.setDisabled(false, new String[]{getMTName() + "_weeklyEnable"});
		} else if(accPrdType.equals("weekly")) {
			if (autoCheck) {
				getMainData().setBoolean(1, "weeklyEnable", true);
			}
			WebUtil.setDisabled(true, new String[]{getMTName() + "_weeklyEnable"});
			WebUtil.setDisabled(false, new String[]{getMTName() + "_monthlyEnable"});
		}
		WebUtil.update(new String[] { getMTName() + "_monthlyEnable",getMTName() + "_weeklyEnable", "mainView" });
	}

	/**
	 * Only root rows (isLeaf false) are touched: exceptYear's root is expanded and every other
	 * root collapsed.
	 */
	private void hideOtherTreeRoot(String tableName, int exceptYear){
		SqlTable tarTable = getSeperateAccPrdTable(tableName);
		for(int i=1;i<= tarTable.size();i++){
			if(!tarTable.getBoolean(i, "isLeaf")) {
				if(tarTable.getInteger(i, "finYear")!=exceptYear){
					tarTable.setValue(i, "expanded", false);
				} else tarTable.setValue(i, "expanded", true);
			}
		}
	}

	/**
	 * Each start year is one after the last existing year of its type and each end year ten after
	 * that; for example, a last monthly year of 2024 gives 2025 to 2035, and an empty table in
	 * 2024 gives 2022 to 2032. Period lengths reset to month and week.
	 */
	private void refreshSetting(String currentType) {
		controller.setVariable("sYear", getMonthFinYear());
		// The cast works because the value just stored was the boxed int from getMonthFinYear.
		controller.setVariable("eYear", ((Integer) controller.getVariable("sYear")).intValue()+10);
		controller.setVariable("lengthOfPrd", "month");
		controller.setVariable("weekSYear", getWeekFinYear());
		controller.setVariable("weekEYear", ((Integer) controller.getVariable("weekSYear")).intValue()+10);
		controller.setVariable("weekLengthOfPrd", "week");
		createYearEndOption();
		WebUtil.setDisabled(false, new String[] {
				"lengthOfPrd", "weekLengthOfPrd"
		});
		refreshAccountPeriodSetting();
		WebUtil.update(new String[] { "lengthOfPrd", "weekLengthOfPrd",
				getMTName() + "_monthSMonth", getMTName() + "_weekSMonth",  getMTName() + "_monthSDate",
				getMTName() + "_weekEWeek", getMTName() + "_weekYearEndPolicy",
				"sYear", "eYear", "weekSYear", "weekEYear" });
	}

	/**
	 * Offers two year-end policies, "last" and "nearest", whose labels have %weekDay replaced by
	 * the localized name of the main record's weekEWeek value. The combo is updated only when it
	 * is found in the current view.
	 */
	public void createYearEndOption() {
		ComboOption option = new ComboOption();
		final ArrayList<ComboOption> yearEndOption = new ArrayList<>();

		final String weekDay = CawGlobal.getMess("ce01_core.prd" + getMainData().getValueStr(1, "weekEWeek"));

		option = new ComboOption();
		option.setLabel(CawGlobal.getMess("ce01_core.lastWeekDay").replace("%weekDay", weekDay));
		option.setValue("last");
		option.setType("option");
		yearEndOption.add(option);

		option = new ComboOption();
		option.setLabel(CawGlobal.getMess("ce01_core.nearestWeekDay").replace("%weekDay", weekDay));
		option.setValue("nearest");
		option.setType("option");
		yearEndOption.add(option);

		InputCombo combo = (InputCombo) (Object) WebUtil.findComponent(getMTName() + "_weekYearEndPolicy");
		if (combo != null) {
			combo.setDataOption(yearEndOption);
		}
	}

	public int getMonthFinYear() {
		int monthFinYear = getLastFinancialYear("monthly");
		if(monthFinYear == 0 ) {
			return getCurrentYear()-2;
		} else return monthFinYear+1;
	}

	public int getWeekFinYear() {
		int weekFinYear = getLastFinancialYear("weekly");
		if(weekFinYear == 0 ) {
			return getCurrentYear()-2;
		} else return weekFinYear+1;
	}

	public int getCurrentYear() {
		// Date.getYear counts from 1900, so a raw 124 becomes 2024.
		return DateLib.getCurDate().getYear()+1900;
	}

	/**
	 * Weekly generation uses the week-end day and year-end policy; every other type is generated
	 * from a fixed period length.
	 */
	public void genPeriod(String accPrdType, int sYear, int eYear, int sMonth, int sDate, String lengthOfPrd, String eWeek, String yearEndPolicy) {
		if("weekly".equals(accPrdType)) {
			genWeekPeriod(sYear, eYear, sMonth, sDate, eWeek, yearEndPolicy);
		} else {
			genOtherPeriod(sYear, eYear, sMonth, sDate, lengthOfPrd);
		}
	}

	/**
	 * Weeks are chained from the day after the financial year end that AccPeriodUtil gives for
	 * sYear-1. A 7-day week belongs to year j while its end is on or before year j's end date; a
	 * week that crosses that date goes to the next year. The row counter starts at 1 and expects
	 * tempTable to be empty, which generateAccountingPeriod makes sure of, and week numbers
	 * restart at 1 each year.
	 */
	private void genWeekPeriod(int sYear, int eYear, int sMonth, int sDate, String eWeek, String yearEndPolicy) {
		Date lastEndDate = AccPeriodUtil.getFinancialYearEndDateByWeek(sYear-1, sMonth, sDate, eWeek, yearEndPolicy);
		Date startDate = DateLib.dateAdd(lastEndDate, 1, "day");
		Date endDate = DateLib.dateAdd(DateLib.dateAdd(startDate, 7, "day"), -1, "day");
		int row = 1;
		int i = 0;
		for(int j = sYear ; j <= eYear; j++) {
			i = 1;
			Date thisEndDate = AccPeriodUtil.getFinancialYearEndDateByWeek(j, sMonth, sDate, eWeek, yearEndPolicy);
			while(endDate.compareTo(thisEndDate) <= 0) {
				tempTable.addRow();
				tempTable.setValue(row, "year", j);
				tempTable.setValue(row, "prdCount", i);
				tempTable.setValue(row, "sDate", startDate);
				tempTable.setValue(row, "eDate", endDate);

				//calculate next date
				startDate = DateLib.dateAdd(endDate, 1, "day");
				endDate = DateLib.dateAdd(DateLib.dateAdd(startDate, 7, "day"), -1, "day");;
				i++;
				row++;
			}
		}
	}

	/**
	 * Each financial year covers one calendar year from the configured start date; a period is
	 * added to year j only when both its start and end fall before the next year's start, and a
	 * period that crosses that boundary becomes the first period of the following year.
	 */
	public void genOtherPeriod(int sYear, int eYear, int sMonth, int sDate, String lengthOfPrd) {
		Date startDate = DateLib.createDateWithFormat(sYear+"-"+sMonth+"-"+sDate, "yyyy-MM-dd");
		Date yearStartDate = startDate;
		Date firstStartDate = startDate;
		int prdIndex = 1;
		Date endDate = getGenEndDate(startDate, lengthOfPrd);
		for(int j = sYear ; j <= eYear; j++) {
			yearStartDate = DateLib.dateAdd(yearStartDate, 1, "year");
			int periodCount = 1;
			while(startDate.compareTo(yearStartDate)<0 && endDate.compareTo(yearStartDate)<0) {
				int row = tempTable.addRow();
				tempTable.setValue(row, "year", j);
				tempTable.setValue(row, "prdCount", periodCount);
				tempTable.setValue(row, "sDate", startDate);
				tempTable.setValue(row, "eDate", endDate);

				//calculate next date
				startDate = DateLib.dateAdd(endDate, 1, "day");
				endDate = "week".equals(lengthOfPrd.toLowerCase()) ? getGenEndDate(startDate, lengthOfPrd)
						: DateLib.dateAdd(DateLib.dateAdd(firstStartDate, ++prdIndex, lengthOfPrd), -1, "day");
				periodCount++;
			}
		}
	}

	/**
	 * "week", in any letter case, gives a 7-day period; any other value is passed to
	 * DateLib.dateAdd as the unit for one step, less a day. lengthOfPrd must not be null.
	 */
	public Date getGenEndDate(Date startDate, String lengthOfPrd) {
		if("week".equals(lengthOfPrd.toLowerCase())) {
			return DateLib.dateAdd(DateLib.dateAdd(startDate, 7, "day"), -1, "day");
		}
		return DateLib.dateAdd(DateLib.dateAdd(startDate, 1, lengthOfPrd), -1, "day");
	}

	/**
	 * True when the named view table has a row of that type and financial year; an unknown table
	 * name gives false.
	 */
	public boolean isFinYearExist(String tableName, String accPrdType, int finYear){
		SqlTable accprd = getSeperateAccPrdTable(tableName);
		if(accprd !=null && accprd.size()>0){
			for (int i = 1; i <= accprd.size(); i++){
				if(accPrdType.equals(accprd.getString(i, "accPrdType")) && accprd.getInteger(i, "finYear")==finYear) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * While a type's view table has any row, that type's start-day, week-end, year-end policy and
	 * length controls are disabled, so they cannot be changed under existing periods.
	 */
	public void refreshAccountPeriodSetting() {
		boolean isDisable = isAccountingPeriodExist("monthly");
		WebUtil.setDisabled(isDisable, new String[] {
		getMTName() + "_monthSDate", "lengthOfPrd"
		});
		WebUtil.update(new String[] {
		getMTName() + "_monthSDate", "lengthOfPrd"
		});

		isDisable = isAccountingPeriodExist("weekly");
		WebUtil.setDisabled(isDisable, new String[] {
		getMTName() + "_weekEWeek", getMTName() + "_weekYearEndPolicy", "weekLengthOfPrd"
		});
		WebUtil.update(new String[] {
		getMTName() + "_weekEWeek", getMTName() + "_weekYearEndPolicy", "weekLengthOfPrd"
		});
	}

	/**
	 * Each view table holds only its own type, so any row with that type counts; after a clear-all
	 * this returns false.
	 */
	public boolean isAccountingPeriodExist(String accPrdType) {
		SqlTable accprd = getSeperateAccPrdTable(getAccPrdTableNameByPrdType(accPrdType));
		if(accprd !=null && accprd.size()>0){
			for (int i = 1; i <= accprd.size(); i++){
				if(accPrdType.equals(accprd.getString(i, "accPrdType"))){
					return true;
				}
			}
		}
		return false;
	}

	private void reGenItemNo(SqlTable periodTable) {
		// Sorts rows by finYear, then accPeriod, then extraNo, so each year's rows end up next to
		// each other, which the scans in footerActionEnable and updateFooterAccPeriod rely on.
		// itemNo then becomes the row position padded with spaces to 6 characters.
		MacSqlTableLib.changeOrder(periodTable, new String[] { "finYear", "accPeriod","extraNo"}, true);
		if (periodTable != null && periodTable.size()>0) {
			for(int i=1; i<=periodTable.size();i++) {
				periodTable.setValue(i, "itemNo", StringLib.padl(i+"", 6, ' '));
			}
		}
	}
}
