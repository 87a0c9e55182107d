/*
 * Keeps a record's payment-method fields and its per-installment table (named at construction)
 * consistent while the user edits them. validateValue rejects bad header or cell input, and
 * valueChange applies the side effects: a recomputed due date cpDate, resized installment rows,
 * matching rates and amounts, and ordered due dates. Both share row 1 of the main data and the
 * installment SqlTable, and publish totals to the view variables ttlHpRate and ttlHpAmt. Rows must
 * match installNo, which updateHp_installment ensures, before recalc_hprate spreads rates and
 * recalc_hpamt derives amounts from them.
 */
package com.zaldator.erp.core.bean.view.util;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.DatePart;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.ModuleBeanHelper;
import com.zaldator.erp.core.share.lib.MacDateLib;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage.MessageType;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import javax.faces.component.UIComponent;

public class PayMethodHelper extends ModuleBeanHelper implements Serializable {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Name of the installment SqlTable in the entity and of its edit table; every table lookup,
	 * validation match and reload in this helper goes through it.
	 */
	private String tableName;
	/**
	 * Decimal places used to round installment amounts; rates are always rounded to 2 places
	 * instead.
	 */
	private int amtDecimal;

	public String getTableName() {
		return tableName;
	}

	public PayMethodHelper(ModuleController controller, String hpTable, int amtDecimal) {
		super(controller);
		this.tableName = hpTable;
		this.amtDecimal = amtDecimal;
	}

	/**
	 * Rows are trimmed or added to match installNo first, which also refreshes ttlHpRate, and then
	 * field read-only states are set from method and hpSetting without resetting cp.
	 */
	public void prepareData(ModuleAction action) {
		updateHp_installment(); 
		show_hire_purchase_page();
		enableMonthEndDate();
	}	

	public void actionPerformed(ViewActionEvent vae) {
		String command = vae.getActionCommand();
		// Spreads 100% evenly over the installments, derives amounts from it, then reloads the
		// table so the new values are drawn.
		if("btn_recalhp".equals(command)) {
			recalc_hprate();
			MacWebUtil.reloadEditTable(tableName);
		}
	}

	/**
	 * Returns false to reject the new value. Header fields are matched by component id prefixed
	 * with getMTName(), and cells by table name and column. Anything unmatched is accepted.
	 */
	public boolean validateValue(ValidateEvent ve) {
		final UIComponent component = ve.getComponent();
		Object value = ve.getNewValue();
		{
			final EditTable eTable = component instanceof EditTable ? (EditTable) component : null;
			String columnName = eTable != null ? eTable.getCellColumnName() : null;
			if ((getMTName()+"_cp").equals(component.getId())) { 		//CP
				return ConvertLib.toInteger(value) >= 0;
			} else if ((getMTName()+"_dayOfMonth").equals(component.getId())) {
				// Only 1 to 31 is checked here; change_duedate_day_of_month lowers the day to the
				// month's last day when the month is shorter.
				return ConvertLib.toInteger(value) > 0 && ConvertLib.toInteger(value) <= 31;
			} else if ((getMTName()+"_aInvMonth").equals(component.getId())) {
				return ConvertLib.toInteger(value) >= 0;
			} else if ((getMTName()+"_installNo").equals(component.getId())) {
				return ConvertLib.toInteger(value) >= 1;
			} else if((getMTName()+"_cpDate").equals(component.getId())){
				// The due date may equal the transaction date tDate but not precede it.
				boolean pass = ((Date)ve.getNewValue()).compareTo((Date)getMainData().getValue(1,"tDate")) >= 0;
				if(!pass) {
					MessageUtil.postMessage(MessageType.ERROR, CawGlobal.getMess("ce01_core.dueDateInvalid"), false, true);
					return false;
				}
				return true;
			} else if (eTable != null && tableName.equals(eTable.getTableName())) {
				SqlTable hpInfo = getEntity().getData(tableName);
				int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
				if("hpRate".equals(columnName)) {
					if(ConvertLib.toDouble(value) < 0) {
						return false;
					}
					// The loop sums the stored rates, and the next line swaps the row's stored
					// rate for the new one. Example: rows 40, 30, 30 with row 2 set to 35 gives
					// 100 + 35 - 30 = 105, which is rejected.
					double ttlhprate = 0;
					for (int i = 1; i <= hpInfo.size(); i++) {
						ttlhprate = MathLib.round(ttlhprate + hpInfo.getDouble(i, "hpRate"),2);
					}
					ttlhprate = MathLib.round(ttlhprate + (Double)ve.getNewValue() - hpInfo.getDouble(rowIndex, "hpRate"),2);
					if(ttlhprate > 100) {
						MessageUtil.postMessage(MessageType.ERROR, CawGlobal.getMess("ce01_core.totalHprateGreaterThan100"), false, true);
						return false;
					}
					return true;
				} else if("amt".equals(columnName)) {
					// Same swap for amounts; magnitudes are compared, so a negative net amount is
					// bounded the same way as a positive one.
					double ttlhpamt = 0;
					for (int i = 1; i <= hpInfo.size(); i++) {
						ttlhpamt += hpInfo.getDouble(i, "amt");
					}
					ttlhpamt += (Double)ve.getNewValue() - hpInfo.getDouble(rowIndex, "amt");
					double netamt = getMainData().getDouble(1, "amt");
					if (MathLib.abs(MathLib.round(ttlhpamt, amtDecimal)) > MathLib.abs(netamt)) {
			            MessageUtil.postMessage(MessageType.ERROR, CawGlobal.getMess("ce01_core.hpAmtLargeThanInvAmt"), false, true);
			            return false;
			        }
					return true;
				} else if("aInvDay".equals(columnName)) {
					int aInvDay = (Integer)ve.getNewValue();
					
					// No earlier row may have a larger aInvDay, so days after invoice never
					// decrease down the table; later rows are not checked because valueChange
					// raises them.
					for (int i = 1; i <= hpInfo.size(); i++) {
						if ((rowIndex) > i) {
							if (aInvDay < hpInfo.getInteger(i, "aInvDay")) {
								MessageUtil.postMessage(MessageType.ERROR, CawGlobal.getMess("ce01_core.aInvDayTooSmall"), false, true);
					            return false;
							}
						}
					}
					
					return ((Integer)ve.getNewValue()).intValue() >= 0;
				} else if ("cpDate".equals(columnName)) {
					// Same rule as the header due date, applied to each installment.
					boolean pass = ((Date)ve.getNewValue()).compareTo((Date)getMainData().getValue(1,"tDate")) >= 0;
					if(!pass) {
						MessageUtil.postMessage(MessageType.ERROR, CawGlobal.getMess("ce01_core.dueDateInvalid"), false, true);
						return false;
					}
					return true;
				}
			}
		}

		return true;
	}

	@SuppressWarnings("unlikely-arg-type")
	public void valueChange(ValueChangeEvent vce) {
		UIComponent component = vce.getComponent();
		
		if ((getMTName()+"_method").equals(component.getId())) { 		//Method
			Object value = vce.getNewValue();
			// cpDate is computed from the current cp before show_hire_purchase_page may zero cp.
			// The old method is passed so the installment tab is disabled only when leaving "hp".
			enableMonthEndDate();
			getMainData().setValue(1, "cpDate", MacBeanUtil.credit_period(
					(Date) getMainData().getValue(1, "tDate"), value.toString(),
					getMainData().getInteger(1, "cp"),ConvertLib.toInteger(getMainData().getValue(1, "monthEndDate"))));
			show_hire_purchase_page(vce.getOldValue().toString(), true);
		} else if ((getMTName()+"_cp").equals(component.getId())) { 	//cp
			getMainData().setValue(1, "cpDate", MacBeanUtil.credit_period(
					(Date) getMainData().getValue(1, "tDate"), getMainData().getString(1, "method"),
							getMainData().getInteger(1, "cp"),ConvertLib.toInteger(getMainData().getValue(1, "monthEndDate"))));
			WebUtil.update(getMTName()+"_cpDate");
		} else if ((getMTName()+"_monthEndDate").equals(component.getId())) { 	//monthEndDate
			getMainData().setValue(1, "cpDate", MacBeanUtil.credit_period(
					(Date) getMainData().getValue(1, "tDate"), getMainData().getString(1, "method"), getMainData().getInteger(1, "cp"),
							ConvertLib.toInteger(getMainData().getValue(1, "monthEndDate"))));
			WebUtil.update(getMTName()+"_cpDate");
		} else if ((getMTName()+"_installNo").equals(component.getId())) { //Number of installments
			// Resizes rows and gives new rows due dates per hpSetting; rates are not redistributed
			// here, which is what btn_recalhp does.
			updateHp_installment();
			change_hire_purchase_duedate();
			MacWebUtil.reloadEditTable(tableName);
		} else if ((getMTName()+"_hpSetting").equals(component.getId())) { //Hire Purchase Due day setting
			// Also refreshes read-only states and the footer, since the aInvDay footer cell is
			// visible only for the dayAfterInv setting.
			updateHp_installment();
			show_hire_purchase_page();
			change_hire_purchase_duedate();
			MacWebUtil.reloadEditTable(tableName);
			WebUtil.update("hpInfoFooter");
		} else if ((getMTName()+"_dayOfMonth").equals(component.getId()) 
				|| (getMTName()+"_aInvMonth").equals(component.getId())) {
			change_hire_purchase_duedate();
			MacWebUtil.reloadEditTable(tableName);
		} else if (component instanceof EditTable) {
			final EditTable eTable = (EditTable) component;
			final String columnName = eTable.getCellColumnName();
			if (tableName.equals(eTable.getTableName())) {
				SqlTable hpInfo = getEntity().getData(tableName);
				int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
				if ("hpRate".equals(columnName)) {
					// Amount follows the rate: net 1000 at 33.33% with amtDecimal 2 gives 333.30.
					// If the total then exceeds net in magnitude, this row is set to net minus the
					// other rows' sum so the total equals net.
					calc_ttlhprate();
					double netamt = getMainData().getDouble(1, "amt");
	                double hpamt = MathLib.round((netamt * hpInfo.getDouble(rowIndex, "hpRate") / 100), amtDecimal);
	                hpInfo.setValue(rowIndex, "amt", MathLib.round(hpamt,amtDecimal));
	                double ttlhpamt = 0;
	                for (int i = 1; i <= hpInfo.size(); i++) {
	                	ttlhpamt += hpInfo.getDouble(i, "amt");
	                }
	                if (MathLib.abs(ttlhpamt) > MathLib.abs(netamt)) {
	    				hpInfo.setValue(rowIndex, "amt", netamt - (ttlhpamt - hpInfo.getDouble(rowIndex, "amt")));
	    			}
	                calc_ttlhpamt();
	            }else if ("amt".equals(columnName)) {
	            	// The total is refreshed first, then the rate is derived back: 250 of a net
	            	// 1000 gives 25.00.
	            	calc_ttlhpamt();
	                double netamt = getMainData().getDouble(1,"amt");
	                // The rate is worked out again from the edited amount. A net amount of 0 gives
	                // a rate of 0.
	                double hprate = netamt == 0 ? 0 : MathLib.round((hpInfo.getDouble(rowIndex, "amt") * 100 / netamt), 2);
	                hpInfo.setValue(rowIndex,"hpRate", MathLib.round(hprate, 2));
	                calc_ttlhprate();                
	            } else if ("aInvDay".equals(columnName)) {
	            	// The row's due date becomes tDate plus aInvDay days. Any later row with a
	            	// smaller aInvDay is raised to the same day and date and redrawn alone,
	            	// keeping the sequence non-decreasing; each row gets its own Date copy.
	            	int aInvDay = (Integer)vce.getNewValue();
	            	Date cpdate = (Date)getMainData().getValue(1,"tDate");
	            	cpdate = DateLib.dateAdd(cpdate, aInvDay, DatePart.Day);
	            	
	            	EditTableModel tableModel = MacWebUtil.getTableModel(tableName);

	            	for (int i = 1; i <= hpInfo.size(); i++) {
	            		if ((rowIndex)<i) {
	            			if (aInvDay>hpInfo.getInteger(i, "aInvDay")) {
	            				hpInfo.setValue(i, "aInvDay", aInvDay);
								hpInfo.setValue(i, "cpDate", cpdate.clone());
								eTable.fireTableRowUpdate(tableModel.getRowId(i));
							}
						}
					}
	            	
	            	hpInfo.setValue(rowIndex, "cpDate", cpdate.clone());
	            } else if ("cpDate".equals(columnName)) {
	            	// Earlier rows are visited first, so an earlier row with a later date rejects
	            	// the edit before any later row changes; later rows with an earlier date are
	            	// moved up to the new date.
	            	final Date cpdate = (Date) vce.getNewValue();
	            	EditTableModel tableModel = MacWebUtil.getTableModel(tableName);
	            	
	            	for (int i = 1; i <= hpInfo.size(); i++) {
						if ((rowIndex)>i) {
							if (cpdate.compareTo((Date)hpInfo.getValue(i, "cpDate")) < 0) {
								MessageUtil.postMessage(MessageType.ERROR, CawGlobal.getMess("ce01_core.cpDateTooEarly"), false, true);
								// The edit is undone by writing the old value back into cpDate.
								hpInfo.setValue(rowIndex, "cpDate", vce.getOldValue());
					    		return;
							}
						} else if ((rowIndex)<i) {
			            	if (cpdate.compareTo((Date)hpInfo.getValue(i, "cpDate")) > 0) {
			            		hpInfo.setValue(i, "cpDate", cpdate.clone());
			            		eTable.fireTableRowUpdate(tableModel.getRowId(i));
			            	}
			            }
					}

	            }
			}
		}

	}
	
	/**
	 * Each row with a positive rate gets net × rate / 100 rounded to amtDecimal; rows with zero or
	 * negative rate keep their amount. count always equals i, so last_hp ends as the last
	 * positive-rate row.
	 */
	public void recalc_hpamt() {
		double ttlhpamt = 0;
		double ttlhprate = 0;
		double netamt = getMainData().getDouble(1, "amt");
		int first_hp = 0;
		int last_hp = 0;
		int count = 0;
		SqlTable pihp = getEntity().getData(tableName);
		for (int i = 1; i <= pihp.size(); i++) {
			count++;
			double hpRate = pihp.getDouble(i, "hpRate");
			if (hpRate > 0) {
				if (first_hp == 0)
					first_hp = count;
				last_hp = count;
				double hpamt = MathLib.round((netamt * hpRate / 100), amtDecimal);
				pihp.setDouble(i, "amt", hpamt);
				ttlhprate = MathLib.round(ttlhprate + hpRate,2);
				ttlhpamt = MathLib.round(ttlhpamt + hpamt,2);
			}
		}
		// put the rounding difference on the last installment
		if (ttlhprate == 100 && Math.abs(ttlhpamt - netamt) > 0.0000001) {
			// Either branch leaves that row holding its amount plus netamt minus the total.
			// Example: net 10 with rates 33.33, 33.33, 33.34 gives 3.33 each, total 9.99, so the
			// last row becomes 3.34.
			if (Math.abs(ttlhpamt) > Math.abs(netamt)) {
				pihp.setDouble(last_hp, "amt", pihp.getDouble(last_hp, "amt") - (ttlhpamt - netamt));
			} else {
				pihp.setDouble(last_hp, "amt", pihp.getDouble(last_hp, "amt") + (netamt - ttlhpamt));
			}
		}
		calc_ttlhpamt();
		MacWebUtil.reloadEditTable(tableName);
	}
	
	
	/**
	 * Splits 100 evenly, rounded to 2 places, and the last installment takes the remainder:
	 * installNo 3 gives 33.33 twice, and 33.33 - (99.99 - 100) = 33.34. A zero installNo only
	 * posts a warning. Missing rows are added first; rows beyond installNo keep their rates.
	 */
	public void recalc_hprate() {
		int installno = getMainData().getInteger(1, "installNo");
		if (installno == 0) {
			MessageUtil.postMessage(MessageType.WARNING, CawGlobal.getMess("ce01_core.installNo")
					+ CawGlobal.getMess("ce01_core.emptyInput"));
			return;
		}
		SqlTable pihp = getEntity().getData(tableName);
		double hprate = MathLib.round((double) 100 / (double) installno, 2);
		double hp_total = MathLib.round(hprate * (double) installno,2);
		double last_hprate = MathLib.round(hprate - (hp_total - 100),2);
		if (pihp.size() < installno)
			updateHp_installment();
		for (int i = 1; i <= installno; i++) {
			if (i == installno)
				pihp.setDouble(i, "hpRate", last_hprate);
			else {
				pihp.setDouble(i, "hpRate", hprate);
			}
		}
		calc_ttlhprate();
		recalc_hpamt();
	}
	
	/**
	 * Publishes the amount total, rounded to amtDecimal, as the view variable ttlHpAmt.
	 */
	public void calc_ttlhpamt() {
		double ttlhpamt = 0;
		SqlTable pihp = getEntity().getData(tableName);
		for (int i = 1; i <= pihp.size(); i++) {
			ttlhpamt += pihp.getDouble(i, "amt");
		}
		setVariable("ttlHpAmt", MathLib.round(ttlhpamt, amtDecimal));
	}

	/**
	 * Deletes rows above installNo, then appends rows up to it, copying aInvDay and cpDate from
	 * the last remaining row, or 0 and tDate when none remain. Item numbers are the row index
	 * left-padded to width 6; new rows get no rate or amount.
	 */
	public void updateHp_installment() {
		SqlTable pihp = getEntity().getData(tableName);
		final int installno = getMainData().getInteger(1, "installNo");
		TableDeleteAdapter delete = new TableDeleteAdapter(pihp) {
			@Override
			public boolean condition() {
				// Rows whose srcRow exceeds installNo are removed.
				return srcRow > installno;
			}
		};
		delete.action();
		int ainvdays = 0;
		Date cpdate = (Date)getMainData().getValue(1,"tDate");
		if(pihp.size() > 0) {
			ainvdays = pihp.getInteger(pihp.size(), "aInvDay");
			cpdate = (Date)pihp.getValue(pihp.size(), "cpDate");
		}

		for (int i = pihp.size() + 1; i <= installno; i++) {
			int index = pihp.addRow();
			pihp.setInteger(index,"aInvDay",ainvdays);
			pihp.setValue(index, "itemNo", StringLib.padl(index + "", 6, ' '));
			pihp.setValue(index, "cpDate", cpdate.clone());
		}
		calc_ttlhprate();
	}

	/**
	 * Publishes the rate total, rounded to 2 places, as ttlHpRate.
	 */
	public void calc_ttlhprate() {
		double ttlhprate = 0;
		SqlTable pihp = getEntity().getData(tableName);

		for (int i = 1; i <= pihp.size(); i++) {
			ttlhprate += pihp.getDouble(i, "hpRate");
		}
		ttlhprate = MathLib.round(ttlhprate, 2);
		setVariable("ttlHpRate", ttlhprate);

	}	

	public void show_hire_purchase_page() {
		show_hire_purchase_page(getMainData().getString(1,"method"), false);
	}	

	/**
	 * With update false, as on page preparation, cp is not reset and the tab classes are
	 * untouched; with update true, as on a method change, both may change.
	 */
	public void show_hire_purchase_page(String oldMethod, boolean update) {
		String method = getMainData().getString(1, "method");
		// Methods cod and hp have no credit period, so cp and cpDate become read-only.
		boolean is_no_cp = method.equals("cod") || method.equals("hp");
		WebUtil.setReadonly(is_no_cp, getMTName()+"_cpDate", getMTName()+"_cp");
		if(is_no_cp && update)
			getMainData().setValue(1, "cp", 0);
		
		String hpSetting = getMainData().getString(1, "hpSetting");
		// dayOfMonth is editable only under the dayOfMonth setting; aInvMonth is editable under
		// any setting except dayAfterInv.
		WebUtil.setReadonly(!"dayOfMonth".equals(hpSetting), getMTName()+"_dayOfMonth");
		WebUtil.setReadonly("dayAfterInv".equals(hpSetting), getMTName()+"_aInvMonth");
		
		
		if (update) {
			if (method.equals("hp")) {
				// jQuery run in the browser toggles the disabled class on the hpInfo tab and its
				// link.
				FacesAssistant.getCurrentInstance().execute("$(\"li.hpInfo\").removeClass(\"disabled\");$(\"li.hpInfo\").children(\"a.nav-link\").removeClass(\"disabled\");");
			} else {
				if(oldMethod.equals("hp")) {
					FacesAssistant.getCurrentInstance().execute("$(\"li.hpInfo\").addClass(\"disabled\");$(\"li.hpInfo\").children(\"a.nav-link\").addClass(\"disabled\");");
				}
			}
		}
		
		WebUtil.update(getMTName()+"_cp", getMTName()+"_cpDate", getMTName()+"_method", getMTName()+"_hpSetting", getMTName()+"_installNo", getMTName()+"_dayOfMonth", getMTName()+"_aInvMonth");
	}
	
	/**
	 * Any setting other than dayAfterInv or dayOfMonth, including null, produces end-of-month
	 * dates.
	 */
	public void change_hire_purchase_duedate() {
		String hpSetting = getMainData().getString(1, "hpSetting");
		if("dayAfterInv".equals(hpSetting)) {
			change_duedate_days_after_invoice();
		} else if("dayOfMonth".equals(hpSetting)) {
			change_duedate_day_of_month();
		} else {
			change_duedate_end_of_month();
		}
	}
	
	/**
	 * Each row's due date is tDate plus that row's aInvDay days.
	 */
	public void change_duedate_days_after_invoice() {
		SqlTable pihp = getEntity().getData(tableName);
		Date tDate = (Date) getMainData().getValue(1, "tDate");
		for (int i = 1; i <= pihp.size(); i++) {
			pihp.setValue(i, "cpDate", DateLib.dateAdd(tDate, pihp.getInteger(i, "aInvDay"), DatePart.Day));
		}
	}
	
	/**
	 * Row dates come from MacDateLib.getLastDayOfAddMonth for tDate and a month count starting at
	 * aInvMonth and rising by one per row, with the day lowered to dayOfMonth when larger. A date
	 * before tDate moves one count later, and the shift carries on: aInvMonth 0 with the first row
	 * shifted gives counts 1, 2, 3.
	 */
	public void change_duedate_day_of_month() {
		SqlTable pihp = getEntity().getData(tableName);
		Date tDate = (Date) getMainData().getValue(1, "tDate");
		int dayofmonth = getMainData().getInteger(1, "dayOfMonth");
		// A dayOfMonth of 0 falls back to end-of-month dates.
		if(dayofmonth == 0) {
			change_duedate_end_of_month();
			return; 
		}
		int count = getMainData().getInteger(1, "aInvMonth");
		for (int i = 1; i <= pihp.size(); i++) {
			Calendar cpdate = Calendar.getInstance();
			cpdate.setTime(MacDateLib.getLastDayOfAddMonth(tDate, count));
			if(cpdate.get(Calendar.DATE) > dayofmonth) {
				cpdate.set(Calendar.DATE, dayofmonth);
			}
			// due date must not fall before the transaction date
			if(tDate.compareTo(cpdate.getTime()) > 0) {
				count++;
				cpdate.setTime(MacDateLib.getLastDayOfAddMonth(tDate, count));
				if (cpdate.get(Calendar.DATE) > dayofmonth) {
					cpdate.set(Calendar.DATE, dayofmonth);
				}
			}
			pihp.setValue(i, "cpDate", cpdate.getTime());
			count++;
		}
	}
	
	/**
	 * The month count starts at aInvMonth and rises by one per row, so aInvMonth 1 with three rows
	 * uses 1, 2, 3.
	 */
	public void change_duedate_end_of_month() {
		SqlTable pihp = getEntity().getData(tableName);
		Date tDate = (Date) getMainData().getValue(1, "tDate");
		int count = getMainData().getInteger(1, "aInvMonth");
		for (int i = 1; i <= pihp.size(); i++) {
			pihp.setValue(i, "cpDate", MacDateLib.getLastDayOfAddMonth(tDate, count));
			count++;
		}
	}
	
	@Override
	public boolean footerCellVisible(String tableName, String columnName) {
		if (columnName.equals("aInvDay")) {
			return getMainData().getString(1, "hpSetting").equals("dayAfterInv");
		}
		return true;
	}
	
	/**
	 * monthEndDate is editable only for the monthlyPlusCp and monthlyWithCp methods; its value
	 * feeds credit_period when cpDate is recomputed.
	 */
	public void enableMonthEndDate() {
		String method = getMainData().getString(1, "method");
		boolean isEnable = "monthlyPlusCp".equals(method) || "monthlyWithCp".equals(method);
		WebUtil.setReadonly(!isEnable, new String[] {getMTName()+"_monthEndDate"});
		WebUtil.update(getMTName()+"_monthEndDate");
	}
}
