/*
 * Backs the view for a sales opportunity. The main record holds the customer or prospect, currency
 * and rate, amounts and progress state. Footer tables hold the action timeline (crmoppt), project
 * staff, competitors, losing reasons, and contact reminders with their reminder users. The
 * lifecycle hooks rebuild derived view state after create, read and refresh, and prepare derived
 * values before save; valueChange, validateValue, lookupParameter and the dialog callbacks react
 * to single edits. Controller variables carry shared state: manPattern picks the contact source,
 * opp holds the header percentage, and the inProgress variables drive read-only fields and the
 * losing-reason tab.
 */
package com.zaldator.erp.crm.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.email.MacEmailSenderLocal;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Registered as the view-scoped managed bean crmOpp, so one instance holds this opportunity's
 * state across the requests of one page view.
 */
@ManagedBean(name = "crmOpp")
@ViewScoped
public class OppBean extends MacModuleBean {
	private static final long serialVersionUID = 1L;
	
	MacEmailSenderLocal senderEJB = null;

    @Override
    protected void initialized() {
        super.initialized();
    }

    @Override
    public void afterCreated(ModuleAction action) {
        // A new record has no timeline row to read a percentage from, so the header shows 0%.
        // assignInProgress runs before the tab and cache calls, so an unset state of 0 is already
        // turned into 1 when they read it.
        super.afterCreated(action);
        prepareData(action);
        setVariable("opp", "0%");
        WebUtil.update("hideHeader");
    	assignInProgress();
    	setLosingReasonTabDisable();
    	setInProgress();
    }

    /**
     * Picks manPattern, adds the text columns for looked-up descriptions, restores the header
     * percentage and progress state, then refills staff and competitor descriptions from their
     * stored ids. afterRefresh repeats the same steps in the same order.
     */
    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        prepareData(action);
        addField(action);
        
        SqlTable mainFooter = getMainFooter();

    	setLosingReasonTabDisable();
    	setInProgress();
    	// The header percentage comes from the first timeline row; for example, opp 40 there shows
    	// 40%. An empty timeline shows 0%.
    	if(mainFooter.size() > 0) {
    		setVariable("opp", mainFooter.getInteger(1, "opp")+"%");
    	} else {
        	setVariable("opp", "0%");
    	}
    	assignInProgress();
    	// Only ids are stored in these rows, so the desc, position and dept texts are looked up
    	// again for every row on each read.
    	assign_footerStaff();
    	assign_footerCompetitor();
        WebUtil.update("hideHeader");
    }

    /**
     * Same sequence as afterRead, so a refreshed record shows the same derived columns and state
     * as a freshly read one.
     */
    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
        addField(action);
        
        SqlTable mainFooter = getMainFooter();

    	setLosingReasonTabDisable();
    	setInProgress();
    	if(mainFooter.size() > 0) {
    		setVariable("opp", mainFooter.getInteger(1, "opp")+"%");
    	} else {
        	setVariable("opp", "0%");
    	}
    	assignInProgress();
    	assign_footerStaff();
    	assign_footerCompetitor();
        WebUtil.update("hideHeader");
    }

    @Override
    public void afterSaved(ModuleAction action) {
        super.afterSaved(action);
    }

    /**
     * Sets manPattern from the main record. A customer id wins over a prospect id when both are
     * set, and with neither set the variable keeps its previous value. lookupParameter,
     * getFooterLookupType, footerDefault and the contact change all use this variable to choose
     * between salesMan and prospectMan.
     */
    private void prepareData(ModuleAction action) {
        SqlTable maincrmopp = getEntity().getMainData();
        if (maincrmopp.getLong(1, "cusId") != 0) {
            getController().setVariable("manPattern","salesMan");
		}
		else if(maincrmopp.getLong(1, "prospectId") != 0) {
            getController().setVariable("manPattern","prospectMan");
		}
    }

	/**
	 * Fills desc, position and dept of each project-staff row from its staffId, with one lookup
	 * per row.
	 */
	private void assign_footerStaff() {
    	SqlTable crmoppprojpart = getEntity().getData("crmoppprojpart");
    	for(int i = 1; i <= crmoppprojpart.size(); i++) {
    		assign_staff(crmoppprojpart.getLong(i, "staffId"), i);
    	}
	}

	/**
	 * Fills competitorId and desc of each competitor row from the competitor id already stored in
	 * it.
	 */
	private void assign_footerCompetitor() {
    	SqlTable crmoppcomp = getEntity().getData("crmoppcomp");
    	for(int i = 1; i <= crmoppcomp.size(); i++) {
    		assign_competitor(crmoppcomp.getLong(i, "competitorId"), i);
    	}
	}

    /**
     * Runs after the base hook. It computes domestic amounts, folds reminder times into their
     * dates and recomputes timeline domestic amounts. It then adds rows for the competitor and
     * losing reason chosen on the main record.
     */
    @Override
	public void beforeSave(ModuleAction action) {
		super.beforeSave(action);
        getEntity();
        // Domestic amount is the amount times the rate, rounded to the amount decimals. For
        // example, amt 100.5 at rate 7.8 with 2 decimals gives 783.9; the weighted amount follows
        // the same rule.
        getMainData().setValue(1, "domAmt",
				MathLib.round((double)getMainData().getValue(1, "amt") * getMainData().getDouble(1, "rate"), getAmtDecimal()));
        getMainData().setValue(1, "domWeightedAmt",
				MathLib.round((double)getMainData().getValue(1, "weightedAmt") * getMainData().getDouble(1, "rate"), getAmtDecimal()));
		// Each reminder row has a Date plus a separate H:mm text. The time is written into the
		// Date itself, which is changed in place and then set back on the row.
		SqlTable crmoppcontactreminder = getEntity().getData("crmoppcontactreminder");
		for(int i = 1; i <= crmoppcontactreminder.size(); i++) {
			Date eDate = (Date) crmoppcontactreminder.getValue(i, "eDate");
			String[] eTimePart = crmoppcontactreminder.getString(i, "eTime").split(":");
			// A time that is no time of the day (25:77, which the checker refuses) leaves the date as typed.
			if (eTimePart.length>1) {
				if (isDayTime(eTimePart)) {
					// For example, 9:05 sets hour 9 and minute 5 on the event date, keeping its
					// day.
					eDate.setHours(Integer.parseInt(eTimePart[0]));
					eDate.setMinutes(Integer.parseInt(eTimePart[1]));
				}
			}
			else {
				// Text without a colon, such as an empty value, is rewritten as 0:00 and the date
				// is left as it was.
				crmoppcontactreminder.setString(i, "eTime", "0:00");
			}
			crmoppcontactreminder.setValue(i, "eDate", eDate);
			
			// The reminder date and its rTime text follow the same rules as the event date above.
			Date rDate = (Date) crmoppcontactreminder.getValue(i, "rDate");
			String[] rTimePart = crmoppcontactreminder.getString(i, "rTime").split(":");
			if (rTimePart.length>1) {
				if (isDayTime(rTimePart)) {
					rDate.setHours(Integer.parseInt(rTimePart[0]));
					rDate.setMinutes(Integer.parseInt(rTimePart[1]));
				}
			}
			else {
				crmoppcontactreminder.setString(i, "rTime", "0:00");
			}
			crmoppcontactreminder.setValue(i, "rDate", rDate);
		}
		// Timeline rows get their domestic amounts from the same rate, so they match the main
		// record.
		recalc_footerDomAmt();

        // A competitor chosen on the main record is copied into the competitor table unless a row
        // already holds it. For example, rows holding 5 and 7 with a header value of 9 gain a
        // third row filled with 9, while a header value of 7 adds nothing.
        long competitorId = getMainData().getLong(1, "competitorId");
        if (competitorId != 0) {
        	SqlTable crmoppcomp = getEntity().getData("crmoppcomp");
        	boolean duplicated = false;
        	if (crmoppcomp != null && crmoppcomp.size() >= 0) {
        		for (int rowIndex = 1 ; rowIndex <= crmoppcomp.size(); rowIndex++) {
		        	if (competitorId == crmoppcomp.getLong(rowIndex, "competitorId") ) {
		        		duplicated = true;
		        	}        		
        		}
        		if (!duplicated || crmoppcomp.size() == 0) {
        			crmoppcomp.addRow();
        			assign_competitor(competitorId, crmoppcomp.size());
        		}
        	}        	
        }
        // The losing reason chosen on the main record is merged into the losing-reason table in
        // the same way, keyed on reasonId.
        long reasonId = getMainData().getLong(1, "reasonId");
        if (reasonId != 0) {
        	SqlTable crmopplosingreason = getEntity().getData("crmopplosingreason");
        	boolean duplicated = false;
        	if (crmopplosingreason != null && crmopplosingreason.size() >= 0) {
        		for (int rowIndex = 1 ; rowIndex <= crmopplosingreason.size(); rowIndex++) {
		        	if (reasonId == crmopplosingreason.getLong(rowIndex, "reasonId") ) {
		        		duplicated = true;
		        	}        		
        		}
        		if (!duplicated || crmopplosingreason.size() == 0) {
        			crmopplosingreason.addRow();
        			assign_reason(reasonId, crmopplosingreason.size());
        		}
        	}        	
        }
    }

	/** Whether "H:mm" is a time of the day, as OppChecker.checkTimeField accepts it. */
	private static boolean isDayTime(String[] timePart) {
		// Both parts are checked as digits before parsing, so parseInt cannot throw here. 9:05 and
		// 23:59 pass, while 24:00, 9:5 and 9:05:00 fail.
		return timePart.length == 2 && timePart[0].matches("\\d{1,2}") && timePart[1].matches("\\d{2}")
				&& Integer.parseInt(timePart[0]) < 24 && Integer.parseInt(timePart[1]) < 60;
	}

    /**
     * The two button commands open the reminder-user dialog for the clicked reminder row: userList
     * for internal users and extUserList for external ones. The row index comes from the edit
     * table that fired the event.
     */
    @Override
    public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
        String command = vae.getActionCommand();
        if ("userList".equals(command)) {
			EditTable eTable = (EditTable) vae.getComponent();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            editReminderUser(rowIndex, getEntity().getData("crmoppcontactreminder"), "crmoppreminderuser", false);
        } else if ("extUserList".equals(command)) {
			EditTable eTable = (EditTable) vae.getComponent();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            editReminderUser(rowIndex, getEntity().getData("crmoppcontactreminder"), "crmoppreminderuser", true);
        }
        getEntity().getData("crmoppcontactreminder");
        getEntity().getData("crmoppreminderuser");
        getEntity().getSubDatas();
    }
	
	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
		String compId = event.getComponentId();
        List<FormatCond> appendConds = param.getAppendConds();
        if (appendConds == null) {
        	appendConds = ListLib.newList();
            param.setAppendConds(appendConds);
        }
        event.getLookupAction().getLookupType();
		// Customer and prospect pickers list only records with status Y that are not expired.
		if("maincrmopp_cusId".equals(compId) || "maincrmopp_prospectId".equals(compId)) {
        	appendConds.add(ErpQueryUtil.simpleCond("status", "=", "Y"));
        	appendConds.add(ErpQueryUtil.simpleCond("expired", "!=", "1"));
		}else if("crmoppt".equals(compId)) {
        	// In the timeline, the contact picker lists only contacts whose hId is the current
        	// prospect or customer, as chosen by manPattern. With any other manPattern no filter
        	// is added.
        	String columnName = event.getLookupAction().getFrom();
        	if ("manId".equals(columnName)) {
	        	String manPattern = ConvertLib.toString(getController().getVariable("manPattern"));
	        	if ("prospectMan".equals(manPattern)) {
	        		appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "prospectId")+""));
	        	} else if ("salesMan".equals(manPattern)) {
	        		appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "cusId")+""));
	        	}
        	}
		}
	}
	/**
	 * Keeps tDate on or before estDate in each timeline row. A failing edit posts an error and
	 * returns false without calling the base validation, and an empty new value always passes. For
	 * example, with estDate on day 10 a new tDate on day 12 fails, while day 10 passes.
	 */
	@Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        Object value = ve.getNewValue();
        if (component instanceof EditTable) {
            EditTable eTable = (EditTable) ve.getComponent();
            String tableName = eTable.getTableName();
			String columnName = eTable.getCellColumnName();
			EditTableModel tableModel = getTableModel(tableName);
			int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
			if ("crmoppt".equals(tableName)) {
				SqlTable crmoppt = getMainFooter();

		    	if ("tDate".equals(columnName)) {
		    		boolean pass=value == null || ((Date) crmoppt.getValue(rowIndex, "estDate")).compareTo((Date) value)>=0;
		        	if (!pass){
		        		MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_crm.errStartEndDate"), false, true);
		                return false;
				    }
		        }
				else if("estDate".equals(columnName)) {
		    		// The mirrored check for estDate: the new estimate must not fall before the
		    		// row's tDate.
		    		boolean pass=value == null || ((Date) value).compareTo((Date) crmoppt.getValue(rowIndex, "tDate"))>=0;
		        	if (!pass){
		        		MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_crm.errStartEndDate"), false, true);
		                return false;
				    }
				}
			}
        }
        return super.validateValue(ve);
    }

    /**
     * Dispatches on the changed component's id. Main-record fields arrive as the main table name,
     * an underscore and the field name. Footer edits arrive as EditTable events and are dispatched
     * by table and column.
     */
    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        String compId = component.getId();
        if ((getMTName() + "_curId").equals(compId)) {
        	// A new currency is handled by assign_cur.
        	assign_cur();
        } else if ((getMTName() + "_rate").equals(compId)) {
        } else if ((getMTName() + "_prospectId").equals(compId)) {
            // The old prospect is kept so that dialogCallback can put it back when the user
            // declines the change.
            setVariable("oldProspectId", ConvertLib.toLong(vce.getOldValue()));
        	// With footer data present the change is not applied yet: the changeProspect dialog
        	// asks, and dialogCallback then clears the footers or restores the old id.
        	if (hasTableData()) {
        		askClearTableData("changeProspect");
        	}
			else if(ConvertLib.toLong(vce.getNewValue()) == 0) {
            	// Clearing the prospect with no footer data only blanks the contact and position
            	// of each timeline row.
            	if (getMainFooter() != null) {
	            	if (getMainFooter().size() > 0) {
						for (int rowIndex = 1; rowIndex <= getMainFooter().size(); rowIndex++) {
							getMainFooter().setLong(rowIndex, "manId", 0);
							getMainFooter().setString(rowIndex, "position","");
						}
		        		MacWebUtil.reloadEditTable("crmoppt");
	            	}
            	}
			} else {	
        		assign_prospect();
			}
            // Both id fields are redrawn after either one changes.
            WebUtil.update(getMTName() + "_prospectId", getMTName() + "_cusId");
        }else if ((getMTName() + "_cusId").equals(compId)) {
            // Customer changes follow the prospect flow above, using the changeCus dialog and
            // oldCusId.
            setVariable("oldCusId", ConvertLib.toLong(vce.getOldValue()));
        	if (hasTableData()) {
        		askClearTableData("changeCus");
        	}
			else if(ConvertLib.toLong(vce.getNewValue()) == 0) {
            	if (getMainFooter() != null) {
	            	if (getMainFooter().size() > 0) {
						for (int rowIndex = 1; rowIndex <= getMainFooter().size(); rowIndex++) {
							getMainFooter().setLong(rowIndex, "manId", 0);
							getMainFooter().setString(rowIndex, "position","");
						}
		        		MacWebUtil.reloadEditTable("crmoppt");
	            	}
            	}
			} else {	
        		assign_cus();
			}
            WebUtil.update(getMTName() + "_prospectId", getMTName() + "_cusId");
        } else if ((getMTName() + "_staffId").equals(compId)) {
        	// Picking a staff member copies that staff's dept into cnDeptId. A staff id of 0, or
        	// no matching staff, leaves cnDeptId unchanged.
        	long staffId = getMainData().getLong(1, "staffId");
        	if (staffId != 0) {
            	SqlTable staffInfo = ErpQueryUtil.searchDataByCond("staff", "id = "+ staffId +" limit 1");
            	if (staffInfo!=null && staffInfo.size() > 0) {
                	getMainData().setValue(1,"cnDeptId", staffInfo.getLong(1, "dept"));
                    WebUtil.update(getMTName() + "_cnDeptId");
            	}
        	}
        } else if ((getMTName() + "_inProgress").equals(compId)) {
        	// Resets and locks fields, toggles the losing-reason tab and caches the new state, in
        	// that order, so the tab and cache see the normalised state.
        	assignInProgress();
            setLosingReasonTabDisable();
            setInProgress();
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String tableName = eTable.getTableName();
			String columnName = eTable.getCellColumnName();
			EditTableModel tableModel = getTableModel(tableName);
			int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
			// The lookup result of this edit, which holds several rows when a multi-select lookup
			// was used.
			SqlTable myTable = eTable.getLookupResult();
			
			if ("crmoppt".equals(component.getId())) {
				SqlTable crmoppt = getMainFooter();

		    	// Row 1 of the timeline defines the percentage shown in the header and stored on
		    	// the main record.
		    	if ("opp".equals(columnName) && rowIndex==1) {
		    		setVariable("opp",crmoppt.getInteger(1, "opp")+"%");
		    		getMainData().setInteger(1, "opp", crmoppt.getInteger(1, "opp"));
		    	}
		    	// The weighted amount is amount times percentage over 100, rounded. For example,
		    	// amt 2000 at opp 30 gives 600. Row 1 also copies its amount and weighted amount
		    	// to the main record.
		    	if ("opp".equals(columnName) || "amt".equals(columnName)) {
					int opp = getMainFooter().getInteger(rowIndex, "opp");
					double estAmt = getMainFooter().getDouble(rowIndex, "amt");
					getMainFooter().setDouble(rowIndex, "weightedAmt", MathLib.round(estAmt * opp / 100, getAmtDecimal()));
					
					if (rowIndex == 1) {
			    		getMainData().setDouble(1, "amt", crmoppt.getDouble(rowIndex, "amt"));
			    		getMainData().setDouble(1, "weightedAmt", crmoppt.getDouble(rowIndex, "weightedAmt"));
			            WebUtil.update("hideHeader");
					}
		    	}
		    	
		    	// Dates of row 1 are mirrored onto the main record: tDate into asOfDate and
		    	// estDate into estDate.
		    	if ("tDate".equals(columnName) && rowIndex == 1) {
		            getMainData().setObject(1, "asOfDate", vce.getNewValue());
		            WebUtil.update(getMTName() + "_asOfDate");
		        } else if("estDate".equals(columnName) && rowIndex == 1) {
		            getMainData().setObject(1, "estDate", vce.getNewValue());
		            WebUtil.update(getMTName() + "_estDate");
		        } else if ("actionId".equals(columnName)) {
		            // Each selected action fills one row. The first fills the edited row, and each
		            // further action goes into a row added through the table's addRow event. When
		            // that event refuses, the action is skipped and myIndex stays where it was.
		            SqlTable actList = eTable.getLookupResult();
		            if (actList != null && actList.size() > 0) {
						int myIndex = tableModel.getRowIndex(eTable.getCellRowid());
		            	for(int i = 1; i <= actList.size(); i++) {
		            		if (i != 1) {
		            			boolean flag = getTableModel("crmoppt").triggerTableEvent(eTable, TableAction.ActionType.addRow);
		            			if (!flag) continue;
			            		myIndex = eTable.getNewIndex();
		            		}
			                crmoppt.setValue(myIndex, "actionId", actList.getValue(i, "id"));
		                	crmoppt.setValue(myIndex, "desc", actList.getString(i, "desc"));
		                	// The action's percentage replaces the row's, and the weighted amount
		                	// is recomputed from the amount already in the row.
		                	int opp = actList.getInteger(i, "opp");
		                	crmoppt.setValue(myIndex, "opp", opp);
		                	double estAmt = crmoppt.getDouble(myIndex, "amt");
		                	crmoppt.setDouble(myIndex, "weightedAmt", MathLib.round(estAmt * opp / 100, getAmtDecimal()));

		                	// When the filled row is row 1, its percentage and amounts are copied
		                	// to the header and main record, as in the opp and amt branch above.
		                	if (myIndex == 1) {
			                    setVariable("opp",opp+"%");
			                    getMainData().setInteger(1, "opp", opp);
			                	getMainData().setDouble(1, "amt", estAmt);
			                	getMainData().setDouble(1, "weightedAmt", crmoppt.getDouble(myIndex, "weightedAmt"));
					            WebUtil.update("hideHeader");
			                }
		                    MacBeanUtil.setI18nTextFieldValue(crmoppt, actList, 
		                    		"crmsalesaction", "desc", "crmoppt", "desc", myIndex, i);
		                	getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), myIndex, actList, i);
		            	}
		            }
		        } else if ("manId".equals(columnName)) {
		        	// Loads the chosen contact by id from the source named by manPattern and
		        	// copies its position into the row. Both known sources show the id, code and
		        	// man columns.
		        	List<FormatCond> appendConds = ListLib.newList();
		        	appendConds.add(ErpQueryUtil.simpleCond("id", "=", ConvertLib.toLong(vce.getNewValue()) + ""));
					String searchName = ConvertLib.toString(getController().getVariable("manPattern"));
					SqlTable manInfo = ErpQueryUtil.searchWsData(searchName, null, appendConds, true);
					if (manInfo != null && manInfo.size() > 0) {
						crmoppt.setValue(rowIndex, "position", manInfo.getValue(1, "position"));
	        			if ("prospectMan".equals(searchName)) {
	                        setLookupShow(true, searchName, manInfo, 1, "", 
	                				new String[] {"id","code","man"});
	                        MacBeanUtil.setI18nTextFieldValue(crmoppt, manInfo, "cust", "crmoppt", "position", rowIndex, 1);
	        			} else if ("salesMan".equals(searchName)) {
	                        setLookupShow(true, searchName, manInfo, 1, "", 
	                				new String[] {"id","code","man"});
	                        MacBeanUtil.setI18nTextFieldValue(crmoppt, manInfo, "cust", "crmoppt", "position", rowIndex, 1);
	        			}
					}
		        } else if("allDayEvent".equals(columnName) && crmoppt.getBoolean(rowIndex, "allDayEvent")){
		        	// Checking all-day sets both times to 00:00. footerCellEditable then locks the
		        	// two time cells while the box stays checked.
		        	crmoppt.setValue(rowIndex, "sTime", "00:00");
		        	crmoppt.setValue(rowIndex, "eTime", "00:00");
		        }
			} else if ("crmoppprojpart".equals(compId)) {
		    	SqlTable crmoppprojpart = getEntity().getData("crmoppprojpart");
		    	if("staffId".equals(columnName)) {
		    		assign_staff(getEntity().getData("crmoppprojpart").getLong(rowIndex, "staffId"), rowIndex);
		    	} else if("expired".equals(columnName)){
		    		// Marking a participant expired ends the participation today; unchecking it
		    		// reopens the participation to the maximum date.
		    		if (crmoppprojpart.getBoolean(rowIndex, "expired")){
		    			crmoppprojpart.setValue(rowIndex, "eDate", DateLib.getCurDate());
		    		} else {
		    			crmoppprojpart.setValue(rowIndex, "eDate", DateLib.getMaxDate());
		    		}
					
				}
			} else if ("crmoppcomp".equals(compId)) {
				if("competitorId".equals(columnName)) {
					// Competitor lookups may return several rows; assign_competitorFooter spreads
					// them over new rows.
					assign_competitorFooter(eTable, myTable, rowIndex);
				}
			} else if ("crmopplosingreason".equals(compId)) {
				if("reasonId".equals(columnName)) {
					assign_reasonFooter(eTable, myTable, rowIndex);
				}
			} else if ("crmoppcontactreminder".equals(compId)) {
				if("actionId".equals(columnName)) {
					// Choosing an action fills the reminder's description and then runs
					// genSubFooterkey for the row. footerKey is the column that links a reminder
					// row to its rows in crmoppreminderuser.
					assign_reminderAction(getEntity().getData("crmoppcontactreminder").getLong(rowIndex, "actionId"), rowIndex);
			        MacUtil.genSubFooterkey(rowIndex, getEntity().getData("crmoppcontactreminder"));

				} else if ("extReminder".equals(columnName)) {
					// Unchecking external reminders deletes this reminder's external users,
					// matched on footerKey and isExtUser; internal users stay.
					if (vce.getNewValue().toString().equals("false")) {
			        	String footerKey = getEntity().getData("crmoppcontactreminder").getString(rowIndex, "footerKey");
			            SqlTable user = getEntity().getData("crmoppreminderuser");
			            TableDeleteAdapter delete = new TableDeleteAdapter(user) {
			                public boolean condition() {
			                    return footerKey.equals(src.getString(srcRow, "footerKey"))
			                            && src.getBoolean(srcRow, "isExtUser");
			                }
			            };
			            delete.action();
					}
				} else if ("intReminder".equals(columnName)) {
					// Unchecking internal reminders deletes only this reminder's users that are
					// not external.
					if (vce.getNewValue().toString().equals("false")) {
			        	String footerKey = getEntity().getData("crmoppcontactreminder").getString(rowIndex, "footerKey");
			            SqlTable user = getEntity().getData("crmoppreminderuser");
			            TableDeleteAdapter delete = new TableDeleteAdapter(user) {
			                public boolean condition() {
			                    return footerKey.equals(src.getString(srcRow, "footerKey"))
			                            && !src.getBoolean(srcRow, "isExtUser");
			                }
			            };
			            delete.action();
					}
				}
			}
		}
    }

    /**
     * The user-list buttons can be edited only when the matching reminder kind is checked and an
     * action is chosen; otherwise the base rule decides. Timeline time cells answer directly,
     * without the base rule: they can be edited only when the row is not an all-day event.
     */
    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
    	if(tableName.equals("crmoppcontactreminder") && columnName.equals("userList")) {
    		SqlTable table = getEntity().getData(tableName);
    		if (!table.getBoolean(rowIndex, "intReminder") || table.getLong(rowIndex, "actionId") == 0) {
    			return false;
    		}
    	} else if(tableName.equals("crmoppcontactreminder") && columnName.equals("extUserList")) {
    		SqlTable table = getEntity().getData(tableName);
    		if (!table.getBoolean(rowIndex, "extReminder") || table.getLong(rowIndex, "actionId") == 0) {
    			return false;
    		}
    	} else if(tableName.equals("crmoppt") && (columnName.equals("sTime") || columnName.equals("eTime"))) {
    		SqlTable table = getEntity().getData(tableName);
    		return !table.getBoolean(rowIndex, "allDayEvent");
    	}
    	return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    /**
     * The contact column of the main footer table looks up from the source named by manPattern.
     * Every other cell, and any call while no footer table name is set, uses the base lookup type.
     */
    @Override
	public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
    	String manPattern = ConvertLib.toString(getController().getVariable("manPattern"));
		if(!StringLib.isEmpty(getFTName())) {
        	if (getMainFooter() != null) {
        		if (tableName.equals(getFTName())) {
        			if ("manId".equals(columnName)) {
        				return manPattern;
        			}
                }
            }
		}
		return super.getFooterLookupType(tableName, rowIndex, columnName);
	}
	
	/**
	 * Applies the progress state to the main record, storing 0 as 1 first. State 1 clears reason
	 * and competitor and leaves only progressId editable. State 2 clears and locks all three
	 * fields. State 3 clears progressId and leaves reason and competitor editable. Any other value
	 * changes nothing.
	 */
	private void assignInProgress() {
		
		SqlTable mainData = getEntity().getMainData();
    	int inProgress = mainData.getInteger(1, "inProgress");
		if (inProgress == 0) {
			inProgress = 1;
			mainData.setValue(1, "inProgress", 1);
		}
		if(inProgress == 1) { //not sure
			mainData.setLong(1, "reasonId", 0);
			mainData.setLong(1, "competitorId", 0);
			WebUtil.setReadonly(true, "maincrmopp_reasonId","maincrmopp_competitorId");
			WebUtil.setReadonly(false, "maincrmopp_progressId");
		} else if(inProgress == 2) { //YES
			mainData.setLong(1, "reasonId", 0);
			mainData.setLong(1, "competitorId", 0);
			mainData.setLong(1, "progressId", 0);
			WebUtil.setReadonly(true, "maincrmopp_reasonId","maincrmopp_competitorId","maincrmopp_progressId");
		} else if(inProgress == 3) {//NO
			mainData.setLong(1, "progressId", 0);
			WebUtil.setReadonly(true, "maincrmopp_progressId");
			WebUtil.setReadonly(false, "maincrmopp_reasonId","maincrmopp_competitorId");
		}
	}

    /**
     * Answers the confirm dialogs raised by valueChange. A YES zeroes the amounts, empties the
     * footer tables and loads the new prospect or customer. Any other close puts back the old id
     * kept in oldProspectId or oldCusId.
     */
    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        if ("changeProspect".equals(dialogName)) {
        	if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                getMainData().setDouble(1, "amt", 0.0);
                getMainData().setDouble(1, "weightedAmt", 0.0);
                clearFooter();
        		assign_prospect();
        	} else {
            	getMainData().setLong(1, "prospectId", (long) getVariable("oldProspectId"));
        	}
            WebUtil.update(getMTName() + "_cusId", getMTName() + "_prospectId");
		}
        if ("changeCus".equals(dialogName)) {
        	if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                getMainData().setDouble(1, "amt", 0.0);
                getMainData().setDouble(1, "weightedAmt", 0.0);
                clearFooter();
        		assign_cus();
        	} else {
            	getMainData().setLong(1, "cusId", (long) getVariable("oldCusId"));
        	}
            WebUtil.update(getMTName() + "_cusId", getMTName() + "_prospectId");
        }
    }

    /**
     * Empties the timeline, project-staff, competitor and reminder tables and leaves each with one
     * fresh row from its addRow event. It also resets the header percentage to 0%. The
     * losing-reason table and crmoppreminderuser are not in the list.
     */
    private void clearFooter() {
        String[] footerTables = "crmoppt,crmoppprojpart,crmoppcomp,crmoppcontactreminder".split(",");
        setVariable("opp", "0%");
        WebUtil.update("hideHeader");
        for (int i = 0; i < footerTables.length; i++) {
        	EditTable eTable = (EditTable) WebUtil.findComponent(footerTables[i]);
        	if (eTable!=null){
	    		getTableModel(footerTables[i]).clear();
        	}
	    	getTableModel(footerTables[i]).triggerTableEvent(eTable, TableAction.ActionType.addRow);
			MacWebUtil.reloadEditTable(footerTables[i]);
		}
    }

    /**
     * A new row of the main footer table gets the default contact of the current prospect or
     * customer. The contact id is set only when exactly one default contact exists, otherwise 0.
     * The position text comes from the first result.
     */
    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);
        if (getFTName().equals(tableName)) {
        	String manPattern = ConvertLib.toString(getController().getVariable("manPattern"));
        	if ("prospectMan".equals(manPattern)) {
				List<String> extraFields = ListLib.newList();
				extraFields.add("default");
				List<FormatCond> appendConds = ListLib.newList();
				appendConds.add(ErpQueryUtil.simpleCond("default", "=", "1"));
				appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "prospectId")+""));
                SqlTable manInfo = ErpQueryUtil.searchWsData("prospectMan",null,appendConds);
                if (manInfo != null) {
                	long manId = 0;
                	if (manInfo.size() == 1) manId = manInfo.getLong(1, "id");
                	getMainFooter().setLong(rowIndex, "manId", manId);
                	MacBeanUtil.setI18nTextFieldValue(getMainFooter(), manInfo, "cust", "crmoppt", "position", rowIndex, 1);
                }
        	} else if ("salesMan".equals(manPattern)) {
					List<String> extraFields = ListLib.newList();
					extraFields.add("default");
					List<FormatCond> appendConds = ListLib.newList();
					appendConds.add(ErpQueryUtil.simpleCond("default", "=", "1"));
					appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "cusId")+""));
					SqlTable cust = ErpQueryUtil.searchWsData("salesMan", null, appendConds);
					if (cust != null) {
                		long manId = 0;
	                	if (cust.size() == 1) manId = cust.getLong(1, "id");
						getMainFooter().setLong(rowIndex, "manId", manId);
						MacBeanUtil.setI18nTextFieldValue(getMainFooter(), cust, "cust", "crmoppt", "position", rowIndex, 1);
					}
			}
        }
    }
    
	/**
	 * cusId 0 means no customer is linked to the opportunity.
	 */
	public boolean isCusIdEmpty() {
		if (getMainData().getLong(1, "cusId")==0) return true;
		return false;
	}
	
	/**
	 * prospectId 0 means no prospect is linked to the opportunity.
	 */
	public boolean isProspectIdEmpty() {
		if (getMainData().getLong(1, "prospectId")==0) return true;
		return false;
	}
	
	/**
	 * Reads the flag stored by setLosingReasonTabDisable; before that has run, the tab counts as
	 * enabled.
	 */
	public boolean isTabDisabledByOppStatus() {
		if(controller.getVariable("disable_"+getMTName()+"_inProgress")!=null) {
			return ConvertLib.toBoolean(controller.getVariable("disable_"+getMTName()+"_inProgress"));
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the state cached by setInProgress, or 0 before the first call.
	 */
	public int getInProgress() {
		if(controller.getVariable(getMTName()+"_inProgress")!=null) {
			return ConvertLib.toInteger(controller.getVariable(getMTName()+"_inProgress"));
		} else {
			return 0;
		}
	}
	
	/**
	 * Caches the main record's state under the main table name plus _inProgress for getInProgress.
	 */
	public void setInProgress() {
		controller.setVariable(getMTName()+"_inProgress",getMainData().getInteger(1, "inProgress"));
	}
	
	/**
	 * The losing-reason tab is enabled only in state 3. In any other state it is disabled and its
	 * rows are cleared, so a record not in state 3 keeps no losing reasons.
	 */
	public void setLosingReasonTabDisable() {
		if(getMainData().getInteger(1, "inProgress")==3) {
			controller.setVariable("disable_"+getMTName()+"_inProgress", false);
			WebUtil.update("mainView");
		} else {
			controller.setVariable("disable_"+getMTName()+"_inProgress", true);
			getTableModel("crmopplosingreason").clear();
			WebUtil.update("mainView");
		}
	}
	
	/**
	 * Uses the main record's rate for every timeline row, so it has to run after that rate is
	 * final.
	 */
	private void recalc_footerDomAmt() {
		SqlTable crmoppt = getMainFooter();
        for (int i = 1; i <= crmoppt.size(); i++) {
        	crmoppt.setValue(i, "domAmt",  
    				MathLib.round((double)crmoppt.getValue(i, "amt") * getMainData().getDouble(1, "rate"), getAmtDecimal()));
        	crmoppt.setValue(i, "domWeightedAmt",
    				MathLib.round((double)crmoppt.getValue(i, "weightedAmt") * getMainData().getDouble(1, "rate"), getAmtDecimal()));
		}
	}

	/**
	 * Adds string columns that the assign methods fill with looked-up text (desc, position, dept),
	 * plus a tel column on the timeline.
	 */
	private void addField(ModuleAction action) {
        getEntity().getData("crmoppt").addField(new SqlTableField("tel", String.class));
        getEntity().getData("crmoppprojpart").addField(new SqlTableField("desc", String.class));
        getEntity().getData("crmoppprojpart").addField(new SqlTableField("position", String.class));
        getEntity().getData("crmoppprojpart").addField(new SqlTableField("dept", String.class));
        getEntity().getData("crmoppcomp").addField(new SqlTableField("desc", String.class));
	}
	
	/**
	 * Handles a multi-select competitor lookup like the action lookup. Each extra result goes into
	 * a newly added row.
	 */
	private void assign_competitorFooter(EditTable eTable, SqlTable myTable, int rowIndex) {
    	if(myTable != null && myTable.size() > 0) {
        	for(int i = 1; i <= myTable.size(); i++) {
        		if (i != 1) {
        			boolean flag = getTableModel("crmoppcomp").triggerTableEvent(eTable, TableAction.ActionType.addRow);
        			if (!flag) continue;
        			// rowIndex moves only when the row was really added, so a refused row does
        			// not shift later assignments.
        			rowIndex = eTable.getNewIndex();
        		}
        		assign_competitor(myTable.getInteger(i, "id"), rowIndex);
        	}
        } else if (myTable != null && myTable.size() == 0) {
        	// An empty lookup result blanks the row's description, and a null result leaves the
        	// row unchanged.
        	SqlTable crmoppcomp = getEntity().getData("crmoppcomp");
        	crmoppcomp.setValue(rowIndex, "desc", "");
        }
	}
	
	/**
	 * Follows assign_competitorFooter for losing reasons. Extra results go into rows added by the
	 * addRow event, a refused row skips its result, and an empty result blanks desc.
	 */
	private void assign_reasonFooter(EditTable eTable, SqlTable myTable, int rowIndex) {
    	if(myTable != null && myTable.size() > 0) {
        	for(int i = 1; i <= myTable.size(); i++) {
        		if (i != 1) {
        			boolean flag = getTableModel("crmopplosingreason").triggerTableEvent(eTable, TableAction.ActionType.addRow);
        			if (!flag) continue;
        			rowIndex = eTable.getNewIndex();
        		}
        		assign_reason(myTable.getInteger(i, "id"), rowIndex);
        	}
        } else if (myTable != null && myTable.size() == 0) {
        	SqlTable crmopplosingreason = getEntity().getData("crmopplosingreason");
        	crmopplosingreason.setValue(rowIndex, "desc", "");
        }
	}

	/**
	 * Looks up the staff member with dept, mobile and position, and writes the localized name to
	 * desc. When set, the position and department texts are fetched with two more lookups. When
	 * the staff member is not found, all three texts are emptied; a zero position or dept id
	 * leaves that text as it was.
	 */
	private void assign_staff(long staffId, int rowIndex) {
		List<FormatCond> conds = ListLib.newList();
        conds.add(ErpQueryUtil.simpleCond("staffInfo.id", "=", staffId + ""));
        List<String> extraField = new ArrayList<String>();
        extraField.add("dept");
        extraField.add("mobile");
        extraField.add("position");
        // afterCreated does not call addField, so the text columns are added here before they are
        // written.
        getEntity().getData("crmoppprojpart").addField(new SqlTableField("desc", String.class));
        getEntity().getData("crmoppprojpart").addField(new SqlTableField("position", String.class));
        getEntity().getData("crmoppprojpart").addField(new SqlTableField("dept", String.class));
    	SqlTable staffInfo = ErpQueryUtil.searchWsData("staffInfo", extraField, conds, true);
    	SqlTable crmoppprojpart = getEntity().getData("crmoppprojpart");
    	if (staffInfo!=null && staffInfo.size() > 0) {
    		String staffName = MacBeanUtil.getI18nValueStr("staff", staffInfo, 1, "desc");
    		crmoppprojpart.setValue(rowIndex, "desc", staffName);
    		if (staffInfo.getLong(1, "position") != 0) {
    			List<FormatCond> appendConds = new ArrayList<FormatCond>();
    			appendConds.add(ErpQueryUtil.simpleCond("id", "=", String.valueOf(staffInfo.getLong(1, "position"))));
    			SqlTable positionInfo = ErpQueryUtil.searchWsData("position", null, appendConds);
        		String positionDesc = MacBeanUtil.getI18nValueStr("position", positionInfo, 1, "desc");
    			crmoppprojpart.setValue(rowIndex, "position", positionDesc);
    		}
    		if (staffInfo.getLong(1, "staffInfo.dept.dept.id") != 0) {
    			List<FormatCond> appendConds = new ArrayList<FormatCond>();
    			appendConds.add(ErpQueryUtil.simpleCond("id", "=", String.valueOf(staffInfo.getLong(1, "staffInfo.dept.dept.id"))));
    			SqlTable deptInfo = ErpQueryUtil.searchWsData("dept", null, appendConds);
        		String deptDesc = MacBeanUtil.getI18nValueStr("dept", deptInfo, 1, "desc");
    			crmoppprojpart.setValue(rowIndex, "dept", deptDesc);
    		}
    	} else {
    		crmoppprojpart.setValue(rowIndex, "desc", "");
    		crmoppprojpart.setValue(rowIndex, "position", "");
    		crmoppprojpart.setValue(rowIndex, "dept", "");
    	}
	}
	
	/**
	 * Sets the id and localized description on the row and redraws the table. An unknown
	 * competitor leaves the row unchanged.
	 */
	private void assign_competitor(long competitorId, int rowIndex) {
		List<FormatCond> conds = ListLib.newList();
        conds.add(ErpQueryUtil.simpleCond("crmCompetitor.id", "=", competitorId + ""));
        SqlTable competitorInfo = ErpQueryUtil.searchWsData("crmCompetitor", null, conds, true);
        // As in assign_staff, the desc column is added here because a new record never passed
        // through addField.
        getEntity().getData("crmoppcomp").addField(new SqlTableField("desc", String.class));
    	if(competitorInfo != null && competitorInfo.size() > 0) {
    		SqlTable crmoppcomp = getEntity().getData("crmoppcomp");
    		String competitorDesc = MacBeanUtil.getI18nValueStr("crmcompetitor", competitorInfo, 1, "desc");
    		crmoppcomp.setValue(rowIndex, "competitorId", competitorId);
    		crmoppcomp.setValue(rowIndex, "desc", competitorDesc);
    		MacWebUtil.reloadEditTable("crmoppcomp");
    	}
	}
	
	/**
	 * Sets reasonId and its localized description on the row and redraws the losing-reason table.
	 * An unknown reason leaves the row unchanged.
	 */
	private void assign_reason(long reasonId, int rowIndex) {
		List<FormatCond> conds = ListLib.newList();
        conds.add(ErpQueryUtil.simpleCond("crmLosingReason.id", "=", reasonId + ""));
        SqlTable reasonInfo = ErpQueryUtil.searchWsData("crmLosingReason", null, conds, true);
    	if(reasonInfo != null && reasonInfo.size() > 0) {
    		SqlTable crmopplosingreason = getEntity().getData("crmopplosingreason");
    		String reasonDesc = MacBeanUtil.getI18nValueStr("crmlosingreason", reasonInfo, 1, "desc");
    		crmopplosingreason.setValue(rowIndex, "reasonId", reasonId);
    		crmopplosingreason.setValue(rowIndex, "desc", reasonDesc);
    		MacWebUtil.reloadEditTable("crmopplosingreason");
    	}
	}
	
	/**
	 * Copies the sales action's localized description into the reminder row. An unknown action
	 * leaves the row unchanged.
	 */
	private void assign_reminderAction(long actionId, int rowIndex) {
		List<FormatCond> conds = ListLib.newList();
        conds.add(ErpQueryUtil.simpleCond("crmSalesAction.id", "=", actionId + ""));
        SqlTable salesActionInfo = ErpQueryUtil.searchWsData("crmSalesAction", null, conds, true);
    	if(salesActionInfo != null && salesActionInfo.size() > 0) {
    		SqlTable crmoppcontactreminder = getEntity().getData("crmoppcontactreminder");
    		String actionDesc = MacBeanUtil.getI18nValueStr("crmoppcontactreminder", salesActionInfo, 1, "desc");
    		crmoppcontactreminder.setValue(rowIndex, "desc", actionDesc);
    	}
	}
	
	/**
	 * Loads the selected customer, takes its account currency and its staff, and switches
	 * manPattern to salesMan. The customer's default contact goes into every timeline row: the
	 * contact id when exactly one default exists, otherwise 0. Nothing changes when the customer
	 * is not found.
	 */
	private void assign_cus() {
		long cusId = getMainData().getLong(1, "cusId");
		SqlTable cusInfo = ErpQueryUtil.searchData("salesCus", cusId);
		if(cusInfo != null && cusInfo.size() > 0) {
			String curName ="salesCus.id.cusacc.curId.cur.";
			setLookupShow(false, "dcur", cusInfo, 1, curName, MacUtil.getCurSuffixs());
			getMainData().setValue(1, "curId", cusInfo.getLong(1, curName+"id"));
        	assign_cur();
        	MacBeanUtil.assignStaff(getMainData(), getMTName(), cusInfo,"salesCus.staffId"
                			+ ".staff.");
			getController().setVariable("manPattern","salesMan");
			List<String> extraFields = ListLib.newList();
			extraFields.add("default");
			List<FormatCond> appendConds = ListLib.newList();
			appendConds.add(ErpQueryUtil.simpleCond("default", "=", "1"));
			appendConds.add(ErpQueryUtil.simpleCond("hId", "=", cusId+""));
			SqlTable cust = ErpQueryUtil.searchWsData("salesMan", null, appendConds);
			if (cust != null) {
            	long manId = 0;
            	if (cust.size() == 1) manId = cust.getLong(1, "id");
				// Each pass sets the lookup display from the first contact and writes the same
				// contact id and position to the row.
				for (int rowIndex = 1; rowIndex <= getMainFooter().size(); rowIndex++) {
	                setLookupShow(true, "salesMan", cust, 1, "", 
	        				new String[] {"id","code","man"});
					getMainFooter().setLong(rowIndex, "manId", manId);
					MacBeanUtil.setI18nTextFieldValue(getMainFooter(), cust, "cust", "crmoppt", "position", rowIndex, 1);
				}
			}
			MacWebUtil.reloadEditTable("crmoppt");
        	WebUtil.update("hideHeader", getMTName() + "_staffId", getMTName() + "_cnDeptId");
		}
    }
	
	/**
	 * Follows assign_cus for an approved prospect: its currency, its staff, manPattern
	 * prospectMan, and its default contact on every timeline row.
	 */
	private void assign_prospect() {
		long prospectId = getMainData().getLong(1, "prospectId");

		SqlTable prosInfo = ErpQueryUtil.searchData("approvedCrmProspect", prospectId);
		if(prosInfo != null && prosInfo.size() > 0) {
			String curName ="approvedCrmProspect.curId.cur.";
			setLookupShow(false, "dcur", prosInfo, 1, curName, MacUtil.getCurSuffixs());
			getMainData().setValue(1, "curId", prosInfo.getLong(1, curName+"id"));
        	assign_cur();
        	MacBeanUtil.assignStaff(getMainData(), getMTName(), prosInfo,"approvedCrmProspect.staffId"
	            				+ ".staff.");
			getController().setVariable("manPattern","prospectMan");
			List<String> extraFields = ListLib.newList();
			extraFields.add("default");
			List<FormatCond> appendConds = ListLib.newList();
			appendConds.add(ErpQueryUtil.simpleCond("default", "=", "1"));
			appendConds.add(ErpQueryUtil.simpleCond("hId", "=", prospectId+""));
			SqlTable manInfo = ErpQueryUtil.searchWsData("prospectMan", null, appendConds);
			if (manInfo != null) {
            	long manId = 0;
            	if (manInfo.size() == 1) manId = manInfo.getLong(1, "id");
				for (int rowIndex = 1; rowIndex <= getMainFooter().size(); rowIndex++) {
	                setLookupShow(true, "prospectMan", manInfo, 1, "", 
	        				new String[] {"id","code","man"});
					getMainFooter().setLong(rowIndex, "manId", manId);
					MacBeanUtil.setI18nTextFieldValue(getMainFooter(), manInfo, "cust", "crmoppt", "position", rowIndex, 1);
				}
			}
			MacWebUtil.reloadEditTable("crmoppt");
        	WebUtil.update(getMTName() + "_staffId", getMTName() + "_cnDeptId");
		}
	}
	
    /**
     * Opens the reminder-user dialog for one reminder row; isExt picks internal or external users.
     * A row without a sales action gets a message instead. The dialog edits a copy of that row's
     * users, and only an OK close writes them back into the shared user table.
     */
    public void editReminderUser(int rowIndex, SqlTable headFooter, final String userTableName, final boolean isExt) {
    	if(headFooter == null) return;
        long actionId = headFooter.getLong(rowIndex, "actionId");
        if(actionId == 0) {
            WebUtil.showMessage(
                    CawGlobal.getMess("ce01_core.emptyInput") + CawGlobal.getMess("ce01_crm.salesAction"));
            return;
        }

        // footerKey ties the reminder row to its user rows, so users of other reminders are never
        // copied or replaced here.
        String footerKey = headFooter.getValueStr(rowIndex, "footerKey");
        final SqlTable user = getEntity().getData(userTableName);
        final SqlTable subUser = user.genEmptyTable();

        // Internal users are rows with a userId and isExtUser unset. External users are rows with
        // isExtUser set, whatever their userId.
        for (int i = 1; i <= user.size(); i++) {
            if(footerKey.equals(user.getString(i, "footerKey"))) {
            	if(!isExt) {
                    if(user.getLong(i, "userId") != 0 && !user.getBoolean(i, "isExtUser")) {
                        SqlTableLib.copyRow(i, user, subUser);
                    }
            	} else {
            		if(user.getBoolean(i, "isExtUser")) {
                        SqlTableLib.copyRow(i, user, subUser);
            		}
            	}
            }
        }

        // The dialog receives the copy as user, along with the entity, the kind and the module
        // ids. The callback below reads back the same subUser object.
        CawDialog dialog = new CawDialog("/view/erp/crm/dialog/oppUserReminder.faces", "oppUserReminder");
        dialog.addParam("tableName", userTableName);
        dialog.addParam("user", subUser);
        dialog.addParam("entity", getEntity());
        dialog.addParam("isExt", isExt);
        dialog.addRequestParam("tableName", userTableName);
        dialog.addParam("beId", getBeId());
		dialog.addParam("menuCode", getMenuCode());
        final boolean extBoolean = isExt;
        dialog.setCallback(new DialogCallback() {
            private static final long serialVersionUID = 1L;

            @Override
            public void processAction(CawDialog dialog) {
                if (DialogObject.DialogStatus.OK.equals(dialog.getCloseStatus())) {
                    // Replace, not merge: every user of this reminder and kind is deleted, then
                    // the dialog's rows are added back, so removals made in the dialog take
                    // effect.
                    TableDeleteAdapter delete = new TableDeleteAdapter(user) {
                        public boolean condition() {
                            return footerKey.equals(src.getString(srcRow, "footerKey"))
                            		&& src.getBoolean(srcRow, "isExtUser") == extBoolean;
                        }
                    };
                    delete.action();

                    for(int i = 1; i <= subUser.size(); i++) {
                        // Internal rows left without a user are dropped; external rows are stored
                        // with userId 0.
                        if(subUser.getLong(i, "userId") == 0 && !isExt) {
                            continue;
                        }
                        int index = user.addRow();
                        if(subUser.getLong(i, "userId") != 0 && !isExt) {
                            user.setLong(index, "userId", subUser.getLong(i, "userId"));
                        } else if(isExt) {
                            user.setLong(index, "userId", 0);
                        }
                        user.setString(index, "desc", subUser.getString(i, "desc"));
                        user.setString(index, "email", subUser.getString(i, "email"));
                        user.setBoolean(index, "isEMailReminder", subUser.getBoolean(i, "isEMailReminder"));
                        user.setBoolean(index, "isSysReminder", subUser.getBoolean(i, "isSysReminder"));
                        user.setString(index, "footerKey", footerKey);
                        user.setBoolean(index, "isExtUser", subUser.getBoolean(i, "isExtUser"));
                    }

                    // Calls setModified and updateFrameTitle on the page's myFrame object when it
                    // is defined.
                    FacesAssistant.getCurrentInstance().execute(
                            "if (window.myFrame !== undefined) {myFrame.setModified(true);myFrame.updateFrameTitle();};");
                }
            }
        });
        WebUtil.showDialog(dialog);
    }

}
