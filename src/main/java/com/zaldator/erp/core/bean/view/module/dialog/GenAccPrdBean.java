/*
 * Builds a preview table of accounting periods in a dialog and returns it to the caller.
 * initialized seeds view variables (start and end year, start month and day, extra periods, week
 * end day, year-end policy, period length) from the caller's parameters and defaults. refresh then
 * clears the table and fills it through genPeriod, which sends weekly lengths to genWeekPeriod and
 * all others to genOtherPeriod. valueChange keeps the enabled fields and the year range in step
 * with the chosen type and length, and validateValue checks the year, month and day inputs. btn_ok
 * closes the dialog with the accPrdType field and the table as last filled, so these two fields
 * carry state between the steps.
 */
package com.zaldator.erp.core.bean.view.module.dialog;

import com.zaldator.bean.view.DialogController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "coreGenAccPrd")
@ViewScoped
public class GenAccPrdBean extends ViewBean {

	private static final long serialVersionUID = 1L;
	/**
	 * Columns are the year, the period number within that year, and the start and end dates; extra
	 * periods carry no dates. The table is cleared before each fill.
	 */
	private SqlTable table;
	/**
	 * Copy of the accPrdType view variable, refreshed in initialized and when that field changes;
	 * btn_ok returns this field, not the variable.
	 */
	private String accPrdType;
	/**
	 * Start year for the monthly type; its setter stores the next year after the given value, or
	 * the current year for 0.
	 */
	private int monthFinYear;
	private int weekFinYear;

	public GenAccPrdBean() {
		super();
	}

	public DialogController getController() {
		return (DialogController) this.controller;
	}

	@Override
	public void initialized() {
		/** ACTION >> initTbl */
		initTable();

		// The casts unbox into int, so monthFinYear and weekFinYear must both be passed as Integer
		// values.
		setMonthFinYear((Integer)getController().getParam("monthFinYear"));
		setWeekFinYear((Integer)getController().getParam("weekFinYear"));
		// A missing or empty currentType falls back to monthly.
		if(getController().getParam("currentType") == null || "".equals(getController().getParam("currentType"))){
			controller.setVariable("accPrdType", "monthly");
		}else{
			controller.setVariable("accPrdType", (String)getController().getParam("currentType"));
		}
		accPrdType = (String) controller.getVariable("accPrdType");
		// sYear follows the type: for example, monthFinYear 2023 gives sYear 2024.
		if("monthly".equals(accPrdType)){
			controller.setVariable("sYear", getMonthFinYear());
		}else if("weekly".equals(accPrdType)){
			controller.setVariable("sYear", getWeekFinYear());
		}
		
		// The preview spans eleven years, sYear through sYear + 10 inclusive, e.g. 2024 to 2034.
		controller.setVariable("eYear", (Integer) controller.getVariable("sYear") + 10);

		controller.setVariable("sMonth", new Integer(1));
		controller.setVariable("sDate", 1);
		controller.setVariable("addPrd", 0);
		controller.setVariable("eWeek", "Sat");

		// Must run after eWeek is set, because the option labels name that week day.
		createYearEndOption();
		controller.setVariable("yearEndPolicy", "last");
		if("monthly".equals(accPrdType)){
			controller.setVariable("lengthOfPrd", "month");
		}else{
			controller.setVariable("lengthOfPrd", "week");
		}
		WebUtil.setDisabled(false, new String[]{"lengthOfPrd"});
		// Weekly periods disable the start day and enable the week end day and the year-end
		// policy; other lengths do the reverse.
		WebUtil.setDisabled("week".equals(controller.getVariable("lengthOfPrd")), new String[]{"sDate"});
		WebUtil.setDisabled(!"week".equals(controller.getVariable("lengthOfPrd")), new String[]{"eWeek","yearEndPolicy"});

		// Fills the table once with the defaults, so the dialog opens with rows.
		this.refresh();
	}

	/** Table Initiator */
	private void initTable() {

		this.table = new SqlTable();
		this.table.addField(new SqlTableField("year", String.class));
		this.table.addField(new SqlTableField("prdCount", Integer.class));
		this.table.addField(new SqlTableField("sDate", Date.class));
		this.table.addField(new SqlTableField("eDate", Date.class));
	}

	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);

		UIComponent component = vce.getComponent();
		String id = component.getId();

		/** FIELD >> lengthOfPrd */
		if ("lengthOfPrd".equals(id)) {
			WebUtil.setDisabled("week".equals(controller.getVariable("lengthOfPrd")), new String[]{"sDate"});
			WebUtil.setDisabled(!"week".equals(controller.getVariable("lengthOfPrd")), new String[]{"eWeek","yearEndPolicy"});
			WebUtil.update(new String[]{"sDate","eWeek","yearEndPolicy"});

			/** FIELD >> eWeek */
		} else if ("eWeek".equals(id)) {
			// The option labels contain the week day name, so they are rebuilt when it changes.
			createYearEndOption();
			WebUtil.update(new String[]{"yearEndPolicy"});
		} else if ("accPrdType".equals(id)) {
			// Switching type resets sYear, eYear and lengthOfPrd but only empties the table; rows
			// come back on the next btn_refresh.
			accPrdType = (String) controller.getVariable("accPrdType");
			if("monthly".equals(accPrdType)){
				controller.setVariable("sYear", getMonthFinYear());
				controller.setVariable("lengthOfPrd", "month");
			}else if("weekly".equals(accPrdType)){
				controller.setVariable("sYear", getWeekFinYear());
				controller.setVariable("lengthOfPrd", "week");
			}
			controller.setVariable("eYear", (Integer) controller.getVariable("sYear") + 10);
			WebUtil.setDisabled(false, new String[]{"lengthOfPrd"});
			WebUtil.setDisabled("week".equals(controller.getVariable("lengthOfPrd")), new String[]{"sDate"});
			WebUtil.setDisabled(!"week".equals(controller.getVariable("lengthOfPrd")), new String[]{"eWeek","yearEndPolicy"});
			/** ACTION >> table.initRow */
			this.getTable().clear();

			/** ACTION >> component.update */
			WebUtil.update(new String[]{"lengthOfPrd","genAccPrd","sDate","eWeek","yearEndPolicy","sYear","eYear"});
		}
	}

	public boolean validateValue(ValidateEvent ve) {

		UIComponent component = ve.getComponent();
		Object value = ve.getNewValue();

		String id = component.getId();

		/** FIELD >> sYear */
		if ("sYear".equals(id)) {
			if (value == null) {
				return false;
			}
			// Only years after 1900 are accepted.
			return ConvertLib.toInteger(value) > 1900;

			/** FIELD >> eYear */
		} else if ("eYear".equals(id)) {
			if (value == null) {
				return false;
			}
			// ظ¾¦‚hnW­¼ظƒهٹï¶َ‹JظƒهŒ¶W«…ظ¾ïنZ”½¤ْ¶‹
			return ConvertLib.toInteger(value) >= 1900
					&& ConvertLib.toInteger(value) >= (Integer) controller.getVariable("sYear");

		} else if ("sMonth".equals(id)) {
			if (value == null) {
				return false;
			}
			// The range check accepts only real calendar months, 1 to 12.
			return ConvertLib.toInteger(value) >= 1 && ConvertLib.toInteger(value) <= 12;

		} else if ("sDate".equals(id)) {
			if (value == null) {
				return false;
			}
			// Without both a month and a year, 31 is the upper bound.
			int maxDay = 31;
			Object month = controller.getVariable("sMonth");
			Object year = controller.getVariable("sYear");
			if (month != null && year != null) {
				Calendar cal = Calendar.getInstance();
				// clear resets every field so only the date set next counts. Calendar months start
				// at 0, hence month - 1; for sYear 2024 and sMonth 2, maxDay is 29.
				cal.clear();
				cal.set(ConvertLib.toInteger(year), ConvertLib.toInteger(month) - 1, 1);
				maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			}
			return ConvertLib.toInteger(value) >= 1 && ConvertLib.toInteger(value) <= maxDay;

		}
		return true;

	}

	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);

		/** ACTION >> btn_refresh */
		if (vae.getComponent().getId().equals("btn_refresh")) {

			this.refresh();

			/** ACTION >> btn_ok */
		} else if (vae.getComponent().getId().equals("btn_ok")) {

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("accPrdType", this.accPrdType);
			// The table holds the rows from the latest refresh, or none if an accPrdType change
			// has cleared it since.
			params.put("table", table);
			getController().closeDialog(DialogObject.DialogStatus.OK, params);

			/** ACTION >> btn_quit */
		} else if (vae.getComponent().getId().equals("btn_quit")) {

			getController().closeDialog(DialogObject.DialogStatus.CANCEL, null);
		}
	}

	private void refresh() {

		/** ACTION >> table.clearRow */
		this.getTable().clear();

		// The casts need these variables to hold Integer and String values, as initialized stores
		// them.
		int sYear = (Integer) controller.getVariable("sYear");
		int eYear = (Integer) controller.getVariable("eYear");
		int sMonth = (Integer) controller.getVariable("sMonth");
		int sDate = (Integer) controller.getVariable("sDate");
		int addPrd = (Integer) controller.getVariable("addPrd");
		String lengthOfPrd = (String) controller.getVariable("lengthOfPrd");
		String eWeek = (String) controller.getVariable("eWeek");
		String yearEndPolicy = (String) controller.getVariable("yearEndPolicy");
		
		genPeriod(sYear, eYear, sMonth, sDate, addPrd, lengthOfPrd, eWeek, yearEndPolicy);
		

		WebUtil.update(new String[]{"genAccPrd"});
	}
	
	public void genPeriod(int sYear, int eYear, int sMonth, int sDate, int addPrd, String lengthOfPrd, String eWeek, String yearEndPolicy){
		// Only "week" goes to the weekly generator; month, quarter, year and any other value go to
		// genOtherPeriod.
		if("week".equals(lengthOfPrd)){
			genWeekPeriod(sYear, eYear, sMonth, sDate, addPrd, lengthOfPrd, eWeek, yearEndPolicy);
		}else{
			genOtherPeriod(sYear, eYear, sMonth, sDate, addPrd, lengthOfPrd);
		}
	}

	public void genWeekPeriod(int sYear, int eYear, int sMonth, int sDate, int addPrd, String lengthOfPrd, String eWeek, String yearEndPolicy) {
		/* Parse weekend day week date */
		int weekday = 0;
		// The numbers match Date.getDay, 0 for Sunday to 6 for Saturday; an unknown name keeps 0.
		switch (eWeek) {
		case "Sun":
			weekday = 0;
			break;
		case "Mon":
			weekday = 1;
			break;
		case "Tue":
			weekday = 2;
			break;
		case "Wed":
			weekday = 3;
			break;
		case "Thur":
			weekday = 4;
			break;
		case "Fri":
			weekday = 5;
			break;
		case "Sat":
			weekday = 6;
			break;
		default:
			break;
		}
		/* Generate first startDate & endDate */
		Date lastEndDate = null;
		// The year before sYear ends near the day before sYear-sMonth-1. Under last, it ends on
		// the latest eWeek day on or before that day: for sYear 2024, sMonth 1 and Sat, 2023-12-31
		// is a Sunday, so the end is 2023-12-30.
		if("last".equals(yearEndPolicy)){
			lastEndDate = DateLib.dateAdd(DateLib.createDateWithFormat(sYear + "-" + sMonth + "-" + 1, "yyyy-MM-dd"), -1, "day");
			while (lastEndDate.getDay() != weekday) {
				lastEndDate = DateLib.dateAdd(lastEndDate, -1, "day");
			}
		}else{
			// Otherwise two probes move one day further out on each step until the centre or a
			// probe falls on eWeek. The centre wins, then the later probe, then the earlier. The
			// probes are 2n days apart, so they never both match, and the search ends within three
			// steps; in the example above the earlier probe, 2023-12-30, wins.
			lastEndDate = DateLib.dateAdd(DateLib.createDateWithFormat(sYear + "-" + sMonth + "-" + 1, "yyyy-MM-dd"), -1, "day");
			Date lastEndDatePlusOne = DateLib.dateAdd(lastEndDate, 1, "day");
			Date lastEndDateDeductOne = DateLib.dateAdd(lastEndDate, -1, "day");
			
			while (lastEndDate.getDay() != weekday && lastEndDatePlusOne.getDay() != weekday && lastEndDateDeductOne.getDay() != weekday) {
				lastEndDatePlusOne = DateLib.dateAdd(lastEndDatePlusOne, 1, "day");
				lastEndDateDeductOne = DateLib.dateAdd(lastEndDateDeductOne, -1, "day");
			}
			
			if(lastEndDatePlusOne.getDay() == weekday){
				lastEndDate = lastEndDatePlusOne;
			}else if(lastEndDateDeductOne.getDay() == weekday){
				lastEndDate = lastEndDateDeductOne;
			}
		}
		// The first week starts the day after that end and covers seven days inclusive.
		Date startDate = DateLib.dateAdd(lastEndDate, 1, "day");
		Date endDate = DateLib.dateAdd(DateLib.dateAdd(startDate,7, "day"),-1, "day");
		/* END */
		int row = 1;
		int i = 0;
		// startDate and endDate carry over between years, so each year's weeks continue straight
		// on from the previous year's last week.
		for (int j = sYear; j <= eYear; j++) {
			i = 1;
			Date thisEndDate = null;
			// Year j ends by the same rule, applied to the day before (j+1)-sMonth-1;
			// genWeekPeriod tests only for last and treats any other value as nearest.
			if("last".equals(yearEndPolicy)){
				thisEndDate = DateLib.dateAdd(DateLib.createDateWithFormat((j + 1) + "-" + sMonth + "-" + 1, "yyyy-MM-dd"), -1, "day");
				while (thisEndDate.getDay() != weekday) {
					thisEndDate = DateLib.dateAdd(thisEndDate, -1, "day");
				}
			}else{
				thisEndDate = DateLib.dateAdd(DateLib.createDateWithFormat((j + 1) + "-" + sMonth + "-" + 1, "yyyy-MM-dd"), -1, "day");
				Date thisEndDatePlusOne = DateLib.dateAdd(thisEndDate, 1, "day");
				Date thisEndDateDeductOne = DateLib.dateAdd(thisEndDate, -1, "day");
				
				while (thisEndDate.getDay() != weekday && thisEndDatePlusOne.getDay() != weekday && thisEndDateDeductOne.getDay() != weekday) {
					thisEndDatePlusOne = DateLib.dateAdd(thisEndDatePlusOne, 1, "day");
					thisEndDateDeductOne = DateLib.dateAdd(thisEndDateDeductOne, -1, "day");
				}
				
				if(thisEndDatePlusOne.getDay() == weekday){
					thisEndDate = thisEndDatePlusOne;
				}else if(thisEndDateDeductOne.getDay() == weekday){
					thisEndDate = thisEndDateDeductOne;
				}
			}
			// Whole weeks are added while they end on or before the year end. With Sat and last,
			// 2024 runs from 2023-12-31 to 2024-12-28, giving 52 rows.
			while (endDate.compareTo(thisEndDate) <= 0) {

				/** ACTION >> table.addRow */
				table.addRow();

				/** ACTION >> table.setValues */
				table.setValue(row, "year", j);
				table.setValue(row, "prdCount", i);
				table.setValue(row, "sDate", startDate);
				table.setValue(row, "eDate", endDate);
				startDate = DateLib.dateAdd(endDate, 1, "day");
				endDate = DateLib.dateAdd(DateLib.dateAdd(startDate,7, "day"),-1, "day");
				i++;
				row++;
			}
			// addPrd extra rows follow each year, holding only the year and the period number.
			for (int k = 0; k < addPrd; k++) {
				/** ACTION >> table.addRow */
				table.addRow();

				/** ACTION >> table.setValues */
				table.setValue(row, "year", j);
				table.setValue(row, "prdCount", i);
				i++;
				row++;
			}
		}
	}
	
	public void genOtherPeriod(int sYear, int eYear, int sMonth, int sDate, int addPrd, String lengthOfPrd) {
		/* Generate first startDate & endDate */
		Date startDate = DateLib.createDateWithFormat(sYear + "-" + sMonth + "-" + sDate, "yyyy-MM-dd");
		Date firstStartDate = startDate;
		int prdIndex = 0;
		Date endDate = DateLib.dateAdd(DateLib.dateAdd(startDate, 1, lengthOfPrd), -1, "day");
		/* END */
		int row = 1;
		int stdPrd = 0;
		// Standard periods per year are 4, 12 or 1; any other length gives 0, so only addPrd
		// undated rows are made.
		switch (lengthOfPrd) {
		case "quarter":
			stdPrd = 4;
			break;
		case "month":
			stdPrd = 12;
			break;
		case "year":
			stdPrd = 1;
			break;
		default:
			break;
		}
		for (int j = sYear; j <= eYear; j++) {
			// Each year gets stdPrd + addPrd rows, and only the first stdPrd get dates. For month
			// with addPrd 1, that is 13 rows per year, the last undated.
			for (int i = 1; i <= stdPrd + addPrd; i++) {

				/** ACTION >> table.addRow */
				table.addRow();

				/** ACTION >> table.setValues */
				table.setValue(row, "year", j);
				table.setValue(row, "prdCount", i);
				if (i <= stdPrd) {
					table.setValue(row, "sDate", startDate);
					table.setValue(row, "eDate", endDate);
					prdIndex++;
					// Dates are computed from firstStartDate plus prdIndex units rather than from
					// the previous period, so each depends only on the first start and the count;
					// prdIndex keeps rising across years.
					startDate = DateLib.dateAdd(firstStartDate, prdIndex, lengthOfPrd);
					endDate = DateLib.dateAdd(DateLib.dateAdd(firstStartDate, prdIndex + 1, lengthOfPrd), -1, "day");
				}
				row++;
			}
		}
	}

	public SqlTable getTable() {
		return table;
	}

	public void setTable(SqlTable table) {
		this.table = table;
	}

	public int getMonthFinYear() {
		return monthFinYear;
	}

	public void setMonthFinYear(int monthFinYear) {
		// 0 yields the current year; any other value yields the next year, e.g. 2023 gives 2024.
		if(monthFinYear == 0){
			this.monthFinYear = getCurrentYear();
		}else{
			this.monthFinYear = monthFinYear + 1;
		}
		
	}
	
	public int getWeekFinYear() {
		return weekFinYear;
	}

	public void setWeekFinYear(int weekFinYear) {
		if(weekFinYear == 0){
			this.weekFinYear = getCurrentYear();
		}else{
			this.weekFinYear = weekFinYear + 1;
		}
	}

	public int getCurrentYear() {
		// Date.getYear counts from 1900.
		return DateLib.getCurDate().getYear() + 1900;
	}

	public void createYearEndOption() {
		ComboOption option = new ComboOption();
		ArrayList<ComboOption> yearEndOption = new ArrayList<>();
		// The week day name comes from a message key built from eWeek and replaces %weekDay in
		// both labels.
		String weekDay = CawGlobal.getMess("ce01_core.prd"+(String)controller.getVariable("eWeek"));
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
		
		controller.setVariable("yearEndOption", yearEndOption);
	}
}
