/*
 * Runs the batch-generation screen for the "siso" module: it fills footer rows of the show table
 * from the option fields, recomputes the credit-period due date (cpDate) when its inputs change,
 * and keeps a lot-number subtable for each footer row. genLotnoTable holds the lot rows of all
 * footer rows, linked to their footer row by the footerKey column. showLotnoTable is the editable
 * lot grid with the same columns. editFooterIndex records which footer row last opened the lot
 * dialog, and later lot-grid validation and lookups read tranCode, tranDate, virDeptId, sourceType
 * and sourceId from that row. initVat must run before any lot handling because it builds both lot
 * tables; most handlers act only when the bean module equals "siso".
 */
package com.zaldator.erp.trdg.bean.batchgen;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.listener.BatchGenSourceListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.module.BatchGenSettingBean;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.batchgen.BatchGenOptionField;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.TradeStaticVar;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.UpdateColumn;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;

public class GenSisoListener extends GenModuleListener{
	private static final long serialVersionUID = 1L;

	/**
	 * genLotnoTable holds lot rows for every footer row, each tagged with that row's footerKey.
	 * showLotnoTable has the same columns and starts with no rows. initLotnoTableStru replaces
	 * both, so any lot rows already held are dropped.
	 */
	protected SqlTable genLotnoTable, showLotnoTable;

	/**
	 * 1-based row in the show table of the footer row whose lot dialog was opened last; initVat
	 * resets it to 0. Lookups and validation coming from the lot grid read that footer row,
	 * because lot rows have no tranDate, tranCode or virDeptId columns.
	 */
	private int editFooterIndex = 0;

	/**
	 * 基本資料
	 */
	@Override
	public String getSupportModule() {
		// Module code used in the TradeUtil setting checks and compared with getBeanModule() to
		// decide whether this listener's handlers act.
		return "siso";
	}

	public boolean isInventoryModule() {
		// True when the trading settings of the current business entity mark this module as an
		// inventory module; initVat uses it for the isInventoryModule and useLotno view variables.
		return TradeUtil.checkInventoryModule(this.getBeId(), this.getSupportModule());
	}

	/*
     * 初始化控件
     */
	@Override
	public void controllerInitialized(ViewController controller) {
		// The superclass sets up the controller first, so this.controller and the bean are usable
		// by initVat.
		super.controllerInitialized(controller);
		this.initVat();

		// Registers the inner ActionListener on the show table's model so that batch row updates
		// also recompute cpDate; nothing is registered if no showTable component is found.
		EditTable eTable = (EditTable)WebUtil.findComponent("showTable");
		if (eTable != null) {
			eTable.getModel().addListener(new ActionListener());
		}
	}

	public void initVat() {
        // The remembered footer row belongs to the old lot data, so it is cleared before the lot
        // tables are rebuilt below.
        this.editFooterIndex = 0;

        this.controller.setVariable("isInventoryModule", this.isInventoryModule());
        // Lots are used only when the business entity uses them and either this is an inventory
        // module or the module itself is set to use lots.
        this.controller.setVariable("useLotno", TradeUtil.getUseLotno(this.getBeId()) && (this.isInventoryModule() || TradeUtil.getUseLotno(this.getSupportModule())));
        this.controller.setVariable("useLotnoTable", TradeUtil.checkUseLotnoTable(this.getBeId(), this.getSupportModule()));
        this.controller.setVariable("isShowLotnoTable", false);

        this.controller.setVariable("showLotnowpos", TradeUtil.getShowLotnowpos(this.getBeId(), this.getSupportModule()));
        this.controller.setVariable("showLotnownz", TradeUtil.getShowLotnownz(this.getBeId(), this.getSupportModule()));

        // One lookup variable per lot attribute index, e.g. index 2 sets lotnoAttr2Lookup to the
        // entity's lookup for attribute 2.
        for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
            this.controller.setVariable("lotnoAttr"+i+"Lookup", this.getAttrLookup(i));
        }

        // Skipped when no business entity is selected; otherwise each map entry sets two variables
        // with the same flag, e.g. key 3 set to false gives aiCode_3_visible and
        // aiCode_3_visible_footer both false.
        if (this.getBeId() != 0) {
            Map<Integer, Boolean> vMap = MacBeanUtil.getIfAICodeVisible(this.getBeId());
            for (Map.Entry<Integer, Boolean> entry : vMap.entrySet()) {
                Integer key = entry.getKey();
                Boolean value = entry.getValue();
                controller.setVariable("aiCode_"+key+"_visible", value);
                controller.setVariable("aiCode_"+key+"_visible_footer", value);
            }
        }

        //default source listener
        this.setDefaSource();

        // Rebuilds both lot tables, then publishes the new genLotnoTable instance to the view, so
        // the view never keeps a reference to the replaced table.
        this.initLotnoTableStru();
        this.controller.setVariable("genLotnoTable", this.genLotnoTable);
    }

	/**
	 * 輸入驗證
	 */
	@Override
	public boolean validateValue(ValidateEvent ve) {
		// Only typed input in the lotno column of the lot grid gets the extra lot check; every
		// other case goes straight to the superclass.
		UIComponent component = ve.getComponent();

		if (component.getId().equals("lotnoTable")) {
            EditTable eTable = (EditTable) component;
            String columnName = eTable.getCellColumnName();

            if (columnName.equals("lotno")) {
                SqlTable proList = eTable.getLookupResult();
                int rowIndex = eTable.getModel().getRowIndex(eTable.getCellRowid());

                // A non-empty lookup result means a lot was picked from the list, so no check is
                // run. Otherwise the typed text is checked with TradeBeanUtil against the lot grid
                // row and the tranCode of the footer row in editFooterIndex.
                if (proList == null || proList.size() == 0) {
                    return TradeBeanUtil.validLotnoInput(component, this.getBeId(), this.getShowTable().getValueStr(this.editFooterIndex, "tranCode"), this.showLotnoTable, rowIndex, ConvertLib.toString(ve.getNewValue()));
                }
            }
        }

		return super.validateValue(ve);
	}

	/**
	 * UI變化
	 */
	@Override
	public void valueChange(ValueChangeEvent vce) {
		// The superclass handles the event first; the branches below only add to its work.
		super.valueChange(vce);

		UIComponent component = vce.getComponent();
        String id = component.getId();

        // Changing the business entity rebuilds all view variables and both lot tables, then asks
        // the settings bean, if one is found, to rebuild its module listener list.
        if (id.equals("beList")) {
        	this.initVat();
        	if(this.getCurrentBatchGenSettingBean()!=null) {
        		this.getCurrentBatchGenSettingBean().resetModuleListenerList();
        	}
        } else if (component.getId().equals("lookupField3")) {
        	// Each lookup-type option field in list 3 that has a value and a matching show-table
        	// column fills only the rows whose value there is 0; rows that already hold an id keep
        	// it. The value goes through string concatenation and Long.valueOf, so a non-numeric
        	// value throws NumberFormatException.
        	for(BatchGenOptionField optionField : this.getBean().getCurOptionList3()) {
				if(optionField.getEditType().equals("lookupField") && this.getShowTable().isFieldExist(optionField.getFieldName()) && optionField.getFieldValue() != null ) {
					// SqlTable rows are 1-based, so the loop runs from 1 through size().
					for(int i = 1; i<= this.getShowTable().size(); i++) {
						if(this.getShowTable().getLong(i, optionField.getFieldName())==0L) {

							this.getShowTable().setValue(i, optionField.getFieldName(), Long.valueOf(optionField.getFieldValue() +""));
						}
					}
				}
        	}
			// Re-renders the table panel so the filled-in ids show at once.
			WebUtil.update(new String[] {"tablePanel"});
        } else if (component.getId().equals("lookupField2")) {
        	// Same fill-only-zero rule as lookupField3, applied to the fields of option list 2.
        	for(BatchGenOptionField optionField : this.getBean().getCurOptionList2()) {
				if(optionField.getEditType().equals("lookupField") && this.getShowTable().isFieldExist(optionField.getFieldName()) && optionField.getFieldValue() != null) {
					for(int i = 1; i<= this.getShowTable().size(); i++) {
						if(this.getShowTable().getLong(i, optionField.getFieldName())==0L) {

							this.getShowTable().setValue(i, optionField.getFieldName(), Long.valueOf(optionField.getFieldValue()+""));
						}
					}
				}
        	}
			WebUtil.update(new String[] {"tablePanel"});
        } else if (component.getId().equals("lookupField1")) {
        	// Same fill-only-zero rule, applied to the fields of option list 1.
        	for(BatchGenOptionField optionField : this.getBean().getCurOptionList1()) {
				if(optionField.getEditType().equals("lookupField") && this.getShowTable().isFieldExist(optionField.getFieldName()) && optionField.getFieldValue() != null) {
					for(int i = 1; i<= this.getShowTable().size(); i++) {
						if(this.getShowTable().getLong(i, optionField.getFieldName())==0L) {
							this.getShowTable().setValue(i, optionField.getFieldName(), Long.valueOf(optionField.getFieldValue()+""));
						}
					}
				}
        	}
        	WebUtil.update(new String[] {"tablePanel"});
        } else if (component.getId().equals("inputDate3")) {
        	 // Unlike lookup options, a date option overwrites the column in every row, whatever
        	 // the row held. The value is parsed with the default date format, and cpDate is
        	 // recomputed per row because the due date depends on tranDate.
        	 for(BatchGenOptionField optionField : this.getBean().getCurOptionList3()) {
				if(optionField.getEditType().equals("inputDate") && this.getShowTable().isFieldExist(optionField.getFieldName()) && optionField.getFieldValue() != null) {
					for(int i = 1; i<= this.getShowTable().size(); i++) {
						this.getShowTable().setValue(i, optionField.getFieldName(), DateLib.createDateWithFormat(optionField.getFieldValue().toString(), MacUtil.getDefaultDateFormat()));
						calcCpDate(i);
					}
				}
        	}
			 WebUtil.update(new String[] {"tablePanel"});
        } else if (component.getId().equals("inputDate2")) {
        	 // Same overwrite-and-recompute rule, applied to the date fields of option list 2.
        	 for(BatchGenOptionField optionField : this.getBean().getCurOptionList2()) {
        		 if(optionField.getEditType().equals("inputDate") && this.getShowTable().isFieldExist(optionField.getFieldName()) && optionField.getFieldValue() != null) {
        			 for(int i = 1; i<= this.getShowTable().size(); i++) {
        				 this.getShowTable().setValue(i, optionField.getFieldName(), DateLib.createDateWithFormat(optionField.getFieldValue().toString(), MacUtil.getDefaultDateFormat()));
        				 calcCpDate(i);
        			 }
        		 }
        	 }
        	 WebUtil.update(new String[] {"tablePanel"});
        } else if(component.getId().equals("inputDate1")) {
        	// Same overwrite-and-recompute rule, applied to the date fields of option list 1.
        	for(BatchGenOptionField optionField : this.getBean().getCurOptionList1()) {
        		if(optionField.getEditType().equals("inputDate") && this.getShowTable().isFieldExist(optionField.getFieldName()) && optionField.getFieldValue() != null) {
        			for(int i = 1; i<= this.getShowTable().size(); i++) {
        				this.getShowTable().setValue(i, optionField.getFieldName(), DateLib.createDateWithFormat(optionField.getFieldValue().toString(), MacUtil.getDefaultDateFormat()));
        				calcCpDate(i);
					}
				}
        	}

        	WebUtil.update(new String[] {"tablePanel"});
        } else if (component.getId().equals("showTable")) {
			EditTable eTable = (EditTable) component;
            String columnName = eTable.getCellColumnName();
            EditTableModel tableModel = eTable.getModel();
            // The edited cell is found by row id and turned into the 1-based row index used by
            // SqlTable.
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

            // A lot picked from the lookup copies the first result row's lot data into the footer
            // row. newLotno 0 (an existing lot) stores that result's st_id as lotNoId, and
            // newLotno 1 (a new lot) stores 0. Cleared text wipes all lot info. Free text typed
            // for an existing lot sets lotNoId to 0, because the text no longer matches a
            // looked-up lot.
            if (columnName.equals("lotno")) {
                SqlTable proList = eTable.getLookupResult();

                if (proList != null && proList.size() > 0) {
                    int newLotNo = this.getShowTable().getInteger(rowIndex, "newLotno");

                    TradeBeanUtil.assignedLotnoFieldValue(this.getShowTable(), rowIndex, proList, 1); // 將批號資料帶去表頭

                    if (newLotNo == 0) {
                        this.getShowTable().setValue(rowIndex, "lotNoId", proList.getValue(1, "st_id"));
                    } else if (newLotNo == 1) {
                    	this.getShowTable().setValue(rowIndex, "lotNoId", 0);
                    }
                } else if (ConvertLib.toString(vce.getNewValue()).isEmpty()) {
                	TradeBeanUtil.clearLotnoInfo(this.getShowTable(), rowIndex);
                } else if (this.getShowTable().getInteger(rowIndex, "newLotno") == 0) {
                	this.getShowTable().setValue(rowIndex, "lotNoId", 0);
                }
            } else if (columnName.equals("locId")) { //當locId改變時, 清空table及批號欄位資料
            	if (ConvertLib.toLong(vce.getOldValue()) != 0) {
            		TradeBeanUtil.clearLotnoInfo(this.getShowTable(), rowIndex);

            		SqlTable mLotno = this.getLotnoTable();
            		if (mLotno != null && mLotno.size() > 0) {
                    	ITableDelete delete = new TableDeleteAdapter(mLotno) {
                        	@Override
                        	public boolean condition() {
                            	return mLotno.getValueStr(srcRow, "footerKey").equals(GenSisoListener.this.getShowTable().getValueStr(rowIndex, "footerKey"));
                        	}
                    	};

                    	delete.action();
            		}
            	}
            } else if (columnName.equals("method")) {
            	// Methods cod and hp carry no credit period, so cp is forced to 0 before the due
            	// date is recomputed with the new method.
            	final String value = vce.getNewValue().toString();
			    final boolean is_no_cp = value.equals("cod") || value.equals("hp");
			    if(is_no_cp) {
			    	this.getShowTable().setValue(rowIndex, "cp", 0);
			    }
			    calcCpDate(rowIndex);
            } else if (columnName.equals("cp")) {
            	calcCpDate(rowIndex);
            } else if (columnName.equals("monthEndDate")) {
            	calcCpDate(rowIndex);
            } else if (columnName.equals("tranDate")) {
            	calcCpDate(rowIndex);
            }
        } else if (component.getId().equals("lotnoTable")) {
            // Same lot assignment rules as the footer's lotno column, applied to rows of
            // showLotnoTable.
            EditTable eTable = (EditTable) component;
            String columnName = eTable.getCellColumnName();
            int rowIndex = eTable.getModel().getRowIndex(eTable.getCellRowid());

            if (columnName.equals("lotno")) {
                SqlTable proList = eTable.getLookupResult();
                if (proList != null && proList.size() > 0) {
                    int newLotNo = this.showLotnoTable.getInteger(rowIndex, "newLotno");

                    TradeBeanUtil.assignedLotnoFieldValue(this.showLotnoTable, rowIndex, proList, 1); // 將批號資料帶去表頭

                    if (newLotNo == 0) {
                        this.showLotnoTable.setValue(rowIndex, "lotNoId", proList.getValue(1, "st_id"));
                    } else if (newLotNo == 1) {
                    	this.showLotnoTable.setValue(rowIndex, "lotNoId", 0);
                    }
                } else if (ConvertLib.toString(vce.getNewValue()).isEmpty()) {
                	TradeBeanUtil.clearLotnoInfo(this.showLotnoTable, rowIndex);
                } else if (this.showLotnoTable.getInteger(rowIndex, "newLotno") == 0) {
                	this.showLotnoTable.setValue(rowIndex, "lotNoId", 0);
                }
            } else if (columnName.equals("locId")) {
            	if (ConvertLib.toLong(vce.getOldValue()) != 0) {
            		TradeBeanUtil.clearLotnoInfo(this.showLotnoTable, rowIndex);
            	}
            }
        }
	}

	/*
     * 監聽
     */
	@Override
	public void actionPerformed(ViewActionEvent vae) {
		 String command = vae.getActionCommand();

		 // Commands are ignored unless the screen's bean module is siso.
		 if (this.getBeanModule().equals(this.getSupportModule())) {
	            if (command.equals("refresh")) {
	            	// A refresh always empties the lot grid, even when there are no footer rows
	            	// and the method returns right after.
	            	this.getShowLotnoTable().clear();

	                if (this.getShowTable().size() == 0)
	                    return;

	                MacSqlTableLib.changeOrder(this.getShowTable(), new String[] {"cusId", "sourceId"});
	                
	                // The staff id starts as the default staff and is overridden by any staffId
	                // lookup option that has a value. The lists are scanned 1, 2, 3, so the last
	                // one wins: list 1 giving 5 and list 3 giving 9 yields 9.
	                long staffId = MacUtil.getDefStaffId();

	                
		        	 for(BatchGenOptionField optionField : this.getBean().getCurOptionList1()) {
		        		 if(optionField.getEditType().equals("lookupField") && optionField.getFieldName().equals("staffId") && optionField.getFieldValue() != null) {
		        			 staffId = Long.valueOf(optionField.getFieldValue() + "");
		        		 }
		        	 }
		        	 for(BatchGenOptionField optionField : this.getBean().getCurOptionList2()) {
		        		 if(optionField.getEditType().equals("lookupField") && optionField.getFieldName().equals("staffId") && optionField.getFieldValue() != null) {
		        			 staffId = Long.valueOf(optionField.getFieldValue() + "");
		        		 }
		        	 }
		        	 for(BatchGenOptionField optionField : this.getBean().getCurOptionList3()) {
		        		 if(optionField.getEditType().equals("lookupField") && optionField.getFieldName().equals("staffId") && optionField.getFieldValue() != null) {
		        			 staffId = Long.valueOf(optionField.getFieldValue() + "");
		        		 }
		        	 }

	                // The department is looked up only when the show table has a cnDeptId column.
	                // It comes from the first staffInfo row and stays 0 when the staff has no
	                // record.
	                long cnDeptId = 0L;
	                if (this.getShowTable().isFieldExist("cnDeptId")) {
	                    SqlTable staffInfo = ErpQueryUtil.searchData("staffInfo", staffId);
	                    if (staffInfo != null && staffInfo.size() > 0) {
	                        cnDeptId = staffInfo.getLong(1, "staffInfo.dept.dept.id");
	                    }
	                }

	                // proMap maps each proId to its row number in proInfo; when a proId repeats,
	                // the later row number replaces the earlier one.
	                SqlTable proInfo = TradeUtil.getProInfo(this.getShowTable(), this.getBeId());
	                Map<Long, Integer> proMap = new HashMap<>();

	                if (proInfo != null && proInfo.size() > 0) {
	                    for (int rec = 1; rec <= proInfo.size(); rec++) {
	                        Long proId = proInfo.getLong(rec, "proId");

	                        proMap.put(proId, rec);
	                    }
	                }

	                for (int rec = 1; rec <= this.getShowTable().size(); rec++) {
	                    // tranDate falls back to today when empty. A tranDate date option with a
	                    // value then overrides it, and the last list checked wins. The second
	                    // emptiness check covers a null or empty result after the overrides.
	                    Date tranDate = (Date)this.getShowTable().getValue(rec, "tranDate");

	                    if (DateLib.isEmptyDate(tranDate)) {
	                        tranDate = DateLib.getCurDate();
	                    }

	                    for(BatchGenOptionField optionField : this.getBean().getCurOptionList1()) {
			        		 if(optionField.getEditType().equals("inputDate") && optionField.getFieldName().equals("tranDate") && optionField.getFieldValue() != null) {
			        			 tranDate = DateLib.createDateWithFormat(optionField.getFieldValue().toString(), MacUtil.getDefaultDateFormat());
			        		 }
			        	 }
			        	 for(BatchGenOptionField optionField : this.getBean().getCurOptionList2()) {
			        		 if(optionField.getEditType().equals("inputDate") && optionField.getFieldName().equals("tranDate") && optionField.getFieldValue() != null) {
			        			 tranDate = DateLib.createDateWithFormat(optionField.getFieldValue().toString(), MacUtil.getDefaultDateFormat());
			        		 }
			        	 }
			        	 for(BatchGenOptionField optionField : this.getBean().getCurOptionList3()) {
			        		 if(optionField.getEditType().equals("inputDate") && optionField.getFieldName().equals("tranDate") && optionField.getFieldValue() != null) {
			        			 tranDate = DateLib.createDateWithFormat(optionField.getFieldValue().toString(), MacUtil.getDefaultDateFormat());
			        		 }
			        	 }

	                    if (tranDate == null || DateLib.isEmptyDate(tranDate)) {
	                        tranDate = DateLib.getCurDate();
	                    }

	                    this.getShowTable().setValue(rec, "tranDate", tranDate);

	                    // Lookup options fill only columns whose value is 0 or less. Lists are
	                    // applied 1, 2, 3 here, so the first list to fill a column wins: list 1
	                    // cusId 7 and list 2 cusId 8 leave an empty row with 7.
	                    for(BatchGenOptionField optionField : this.getBean().getCurOptionList1()) {
			        		 if(optionField.getEditType().equals("lookupField") && this.getShowTable().isFieldExist(optionField.getFieldName())) {
			        			 if(this.getShowTable().getLong(rec, optionField.getFieldName()) <= 0 && optionField.getFieldValue() != null) {
			        				 this.getShowTable().setValue(rec, optionField.getFieldName(), Long.valueOf(optionField.getFieldValue()+""));
			        			 }

			        		 }
			        	 }
			        	 for(BatchGenOptionField optionField : this.getBean().getCurOptionList2()) {
			        		 if(optionField.getEditType().equals("lookupField")  && this.getShowTable().isFieldExist(optionField.getFieldName())) {
			        			 if(this.getShowTable().getLong(rec, optionField.getFieldName()) <= 0 && optionField.getFieldValue() != null) {
			        				 this.getShowTable().setValue(rec, optionField.getFieldName(), Long.valueOf(optionField.getFieldValue()+""));
			        			 }
			        		 }
			        	 }
			        	 for(BatchGenOptionField optionField : this.getBean().getCurOptionList3()) {
			        		 if(optionField.getEditType().equals("lookupField")  && this.getShowTable().isFieldExist(optionField.getFieldName())) {
			        			 if(this.getShowTable().getLong(rec, optionField.getFieldName()) <= 0 && optionField.getFieldValue() != null) {
			        				 this.getShowTable().setValue(rec, optionField.getFieldName(), Long.valueOf(optionField.getFieldValue()+""));
			        			 }
			        		 }
			        	 }

	                    // An empty sourceDate is derived with getSourceDate and written back. When
	                    // the row's tranDate is earlier than a non-empty sourceDate, tranDate is
	                    // moved forward to the source date, and the later cpDate steps use that
	                    // moved date.
	                    if (this.getShowTable().isFieldExist("sourceDate")) {
	                    	Date sourceDate = DateLib.getEmptyTime();

	                        if (DateLib.isEmptyDate((Date)this.getShowTable().getValue(rec, "sourceDate"))) {
	                            sourceDate = this.getSourceDate(this.getShowTable(), rec);
	                        } else {
	                            sourceDate = (Date)this.getShowTable().getValue(rec, "sourceDate");
	                        }

	                        this.getShowTable().setValue(rec, "sourceDate", sourceDate);

	                        if (!DateLib.isEmptyDate(sourceDate) && tranDate.before(sourceDate)) {
	                            this.getShowTable().setValue(rec, "tranDate", sourceDate);
	                            tranDate = sourceDate;
	                        }
	                    }

	                    // cpDate is first raised to at least tranDate, and a blank method defaults
	                    // to cod, so calcCpDate always receives a method.
	                    Date dDate = (Date)this.getShowTable().getValue(rec, "cpDate");

	                    if (dDate == null || dDate.before(tranDate)) {
	                        this.getShowTable().setValue(rec, "cpDate", tranDate);
	                    }
	                    if(this.getShowTable().getValueStr(rec, "method").isEmpty()) {
	                        this.getShowTable().setValue(rec, "method", "cod");
	                    }
	                    calcCpDate(rec);
	                    // For cod and hp the stored cp is set to 0, matching the rule applied when
	                    // the method is edited.
	                    final String method = this.getShowTable().getValueStr(rec, "method");
					    final boolean is_no_cp = method.equals("cod") || method.equals("hp");
					    if(is_no_cp) {
					    	this.getShowTable().setValue(rec, "cp", 0);
					    }
	                    // The resolved staff id is written only when the column exists, the id is
	                    // non-zero and the row has no staff yet.
	                    if (this.getShowTable().isFieldExist("staffId") && staffId != 0 && this.getShowTable().getLong(rec, "staffId") == 0) {
	                        this.getShowTable().setValue(rec, "staffId", staffId);
	                    }

	                    // The department is written whenever the row's cnDeptId is 0, including
	                    // when the value looked up is itself 0.
	                    if (this.getShowTable().isFieldExist("cnDeptId") && this.getShowTable().getLong(rec, "cnDeptId") == 0) {
	                        this.getShowTable().setValue(rec, "cnDeptId", cnDeptId);
	                    }

	                    long proId = this.getShowTable().getLong(rec, "proId");
	                    if (proMap.containsKey(proId)) {
	                    }
	                }
	            } else if ("lotNoTable".equals(command)) {
	                // Only the button of an EditTable bound to sisoFooter opens the lot dialog;
	                // any other source is ignored.
	                if (!(vae.getComponent() instanceof EditTable) || !((EditTable) vae.getComponent()).getTableName().equals(this.getTableName())) {
	                    return;
	                }

	                EditTable eTable = (EditTable) vae.getComponent();
	                int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
	                // Remembers the footer row so that later lot-grid lookups and validation read
	                // this row's data.
	                this.editFooterIndex = rowIndex;
	                final String footerKey = this.getShowTable().getValueStr(rowIndex, "footerKey");

	                // Copies into a fresh table of the same columns only the lot rows whose
	                // footerKey matches this footer row; that subset is what the dialog shows.
	                SqlTable lotnoTable = this.getLotnoTable().genEmptyTable();
	                ITableAppend lotnoAppend = new TableAppendAuto(lotnoTable, this.getLotnoTable()) {
	                    @Override
	                    public boolean condition() {
	                        return GenSisoListener.this.getLotnoTable().getValueStr(this.incRow, "footerKey").equals(footerKey);
	                    }
	                };

	                lotnoAppend.action();

	                // A source location is sent only for moving modules whose show table has an
	                // alocId column; otherwise 0 is passed.
	                long alocId = !TradeUtil.isMovingModule(this.getSupportModule()) || !this.getShowTable().isFieldExist("alocId") ? 0 : this.getShowTable().getLong(rowIndex, "alocId");

	                // Opens the lot dialog with the footer row's product, location, unit,
	                // quantity, source and transaction data. Its result comes back through
	                // dialogCallback, which acts only on a dialog named lotNoTable.
	                TradeWebUtil.edit_lotno_table("mainFooter", this.getTableName(), this.getLTName(), this.getBeId()
	                        , "siso", this.getShowTable().getValueStr(rowIndex, "tranCode"), this.getShowTable().getValueStr(rowIndex, "tranDate")
	                        , rowIndex, footerKey, this.getShowTable().getLong(rowIndex, "proId"), this.getShowTable().getLong(rowIndex, "locId")
	                        , alocId, this.getShowTable().getLong(rowIndex, "unitId")
	                        , this.getShowTable().getDouble(rowIndex, "qty"), lotnoTable, this.getShowTable().getBoolean(rowIndex, "soleLotno")
	                        , this.getShowTable().getValueStr(rowIndex, "sourceType"), this.getShowTable().getLong(rowIndex, "sourceId")
	                        , this.getShowTable().getLong(rowIndex, "tranId"), ConvertLib.toBoolean(this.getViewController().getVariable("showLotnowpos")), ConvertLib.toBoolean(this.getViewController().getVariable("showLotnownz")), this.getLTDialogJSONParam());
	            }
	        }
	}

	/*
     * Dialog回来
     */
	@Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);

        CawDialog dialog = (CawDialog) vae.getSource();

        String dialogName = dialog.getDialogName();
        // Only a lotNoTable dialog closed with OK is processed. The result map carries compId,
        // footerName, lotnoName, rowIndex, footerKey and the edited rows under "data".
        if ("lotNoTable".equals(dialogName) && dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
            Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
            String compId = ConvertLib.toString(retMap.get("compId"));
            String footerName = ConvertLib.toString(retMap.get("footerName"));
            String lotnoName = ConvertLib.toString(retMap.get("lotnoName"));

            // Results meant for another lot table name are ignored.
            if (!lotnoName.equals(this.getLTName())) {
                return;
            }

            SqlTable footerTable = this.getShowTable();
            final SqlTable lotnoTable = this.getLotnoTable();

            if (StringLib.isEmpty(compId) || lotnoTable == null || footerTable == null) {
                return;
            }

            final SqlTable lookupResult = (SqlTable) retMap.get("data");

            final int rowIndex = ConvertLib.toInteger(retMap.get("rowIndex"));
            final String footerKey = ConvertLib.toString(retMap.get("footerKey"));

            // Replaces this footer row's lots: every row with its footerKey is deleted first, then
            // result rows are appended. A row is appended only when it has lotno text or is a new
            // lot, and its qty is not 0; e.g. blank lotno with newLotno 0, or qty 0, is skipped.
            ITableDelete delete = new TableDeleteAdapter(lotnoTable) {
                @Override
                public boolean condition() {
                    return lotnoTable.getValueStr(this.srcRow, "footerKey").equals(footerKey);
                }
            };
            delete.action();

            ITableAppend lotnoAppend = new TableAppendAuto(lotnoTable, lookupResult) {
                @Override
                public boolean condition() {
                    return (!StringLib.isEmpty(lookupResult.getValueStr(this.incRow, "lotno")) || lookupResult.getInteger(this.incRow, "newLotno") == 1) && lookupResult.getDouble(incRow, "qty") != 0;
                }
            };
            lotnoAppend.action();

            // The same filtered rows also go into a separate table. It is stored as a JSON string
            // in the footer row's lotnoTableStr, so the row carries its own copy of its lot list.
            SqlTable lotnoTable_temp = lotnoTable.genEmptyTable();
            ITableAppend lotnoTempAppend = new TableAppendAuto(lotnoTable_temp, lookupResult) {
                @Override
                public boolean condition() {
                    return (!StringLib.isEmpty(lookupResult.getValueStr(this.incRow, "lotno")) || lookupResult.getInteger(this.incRow, "newLotno") == 1) && lookupResult.getDouble(incRow, "qty") != 0;
                }
            };
            lotnoTempAppend.action();

            String lotnoTableStr = SqlTableLib.sqlTable2jsonStr(lotnoTable_temp);
            footerTable.setValue(rowIndex, "lotnoTableStr", lotnoTableStr);

            // The row's id comes from the table model named by footerName, then only that row and
            // the edit table are re-rendered.
            UIComponent comp = WebUtil.findComponent(compId);
            if (comp != null) {
                ((EditTable)comp).fireTableRowUpdate(this.getTableModel(footerName).getRowId(rowIndex));
                MacWebUtil.partialUpdateEditTable((EditTable) comp);
            }
        }
    }

	@Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);

        // When a sisoFooter row is deleted, its lots are dropped too. The deleted row's key is
        // read from the view variable named after the table, i.e. sisoFooter_footerKey; nothing
        // happens when that variable is null.
        if (tableName.equals(this.getTableName()) && !this.getTableName().equals(this.getLTName()) && this.getLotnoTable() != null
            && this.getViewController().getVariable(tableName+"_footerKey") != null) {
            final String myfooterkey = ConvertLib.toString(this.getViewController().getVariable(tableName + "_footerKey"));

            TableDeleteAdapter delete = new TableDeleteAdapter(this.getLotnoTable()) {
                @Override
                public boolean condition() {
                    return myfooterkey.equals(GenSisoListener.this.getLotnoTable().getString(srcRow, "footerKey"));
                }
            };
            delete.action();
        }
    }

	@Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);

        // Only new rows of the lot table (named genLotnoTable) get defaults; rows of other tables
        // keep only the superclass defaults.
        if (StringLib.isEmpty(this.getLTName()) || !tableName.equals(this.getLTName()))
            return;

        // The product, location, unit, footerKey and sole-lot flag come from the lotno* view
        // variables, so new lot rows are tied to the footer row those variables describe.
        this.showLotnoTable.setValue(rowIndex, "proId", ConvertLib.toLong(this.getViewController().getVariable("lotnoProId")));
        this.showLotnoTable.setValue(rowIndex, "locId", ConvertLib.toLong(this.getViewController().getVariable("lotnoLocId")));
        this.showLotnoTable.setValue(rowIndex, "unitId", ConvertLib.toLong(this.getViewController().getVariable("lotnoUnitId")));
        this.showLotnoTable.setValue(rowIndex, "footerKey", ConvertLib.toString(this.getViewController().getVariable("lotnoFooterKey")));
        this.showLotnoTable.setValue(rowIndex, "soleLotno", ConvertLib.toBoolean(this.getViewController().getVariable("lotnoSoleLotno")));
        // New lot rows start with the maximum date as expiry and an empty time in each date
        // attribute 1..numLotnoAttr.
        this.showLotnoTable.setValue(rowIndex, "lotnoExpDate", DateLib.getMaxDate());

        for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
            this.showLotnoTable.setValue(rowIndex, "lotnoDateAttr" + i, DateLib.getEmptyTime());
        }
    }

	@Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
		if(this.getBeanModule().equals(this.getSupportModule())) {
			if(MacUtil.isIn(columnName, "qty", "unitId")) {

			}

		}
		// Rules for footer cells. The lot-table button is editable only when the row has a product
		// and the module uses lot tables; lotno is always editable; other lot-control columns
		// reach the final return true.
		if (!StringLib.isEmpty(this.getTableName()) && tableName.equals(this.getTableName())) {
            if (TradeBeanUtil.isLotnoControlField(columnName)) {
                if (columnName.equals("lotNoTable")) {
                    return this.getShowTable().getLong(rowIndex, "proId") != 0 && TradeUtil.checkUseLotnoTable(this.getBeId(), "siso");
                } else if (MacUtil.isIn(columnName, "lotno")) {
                    return true;
                }
            } else {
                // && binds tighter than ||, so venId is editable when the source type is pro, or
                // when group companies are both enabled and loaded by default.
                if (MacUtil.isIn(columnName, "venId")) {
                    return this.getShowTable().getValueStr(rowIndex, "sourceType").equals("pro") || MacUtil.isEnabledGroupCo(this.getBeId()) && MacUtil.isDefaultLoadGroupCo(this.getBeId());
                } else if (MacUtil.isIn(columnName, "curId")) {
                    return this.getShowTable().getValueStr(rowIndex, "sourceType").equals("pro");
                } else if (MacUtil.isIn(columnName, "monthEndDate")) {
                	String method = this.getShowTable().getString(rowIndex, "method");
        			boolean isEnable ="monthlyPlusCp".equals(method) || "monthlyWithCp".equals(method);
        			
        			return isEnable;
        		} else if (MacUtil.isIn(columnName, "cpDate", "cp")) {
				    final String method = this.getShowTable().getString(rowIndex, "method");
				    final boolean is_no_cp = method.equals("cod") || method.equals("hp");
				    return !is_no_cp;
                }
            }
        } else if (!StringLib.isEmpty(this.getLTName()) && tableName.equals(this.getLTName())) {
            if (MacUtil.isIn(columnName, "newLotno")) {
                return true;
            } else if (MacUtil.isIn(columnName, "lotnoLot", "lotnoExpDate") || TradeBeanUtil.isLotnoAttrField(columnName)) {
                return this.showLotnoTable.getInteger(rowIndex, "newLotno") == 1;
            }
        }

        // Any cell not matched by a rule above stays editable.
        return true;
    }

	@Override
    public boolean footerCellVisible(String tableName, String columnName) {
        if (!StringLib.isEmpty(this.getTableName()) && tableName.equals(this.getTableName())) {
            // The link key and the stored lot JSON never show in the footer grid.
            if (MacUtil.isIn(columnName, "footerKey", "lotnoTableStr")) {
                return false;
            } else if (TradeBeanUtil.isLotnoControlField(columnName)) {
                if (this.getShowTable() != null && TradeUtil.getUseLotno(this.getBeId())) {
                    if (TradeUtil.checkUseLotnoTable(this.getBeId(), "siso")) {
                        if (MacUtil.isIn(columnName, "lotNoTable", "lotnoOutQty")) {
                            return true;
                        }
                    } else {
                        if (MacUtil.isIn(columnName, "newLotno", "lotno", "lotNoId")) {
                            return true;
                        } else if (columnName.equals("lotnoLot")) {
                            return TradeUtil.checkUseLotnoLot(this.getBeId());
                        } else if (columnName.equals("lotnoExpDate")) {
                            return TradeUtil.checkUseLotnoExpDate(this.getBeId());
                        } else if (TradeBeanUtil.isLotnoAttrField(columnName)) {
                            // The setting name comes from the column name by replacing "lotno"
                            // with "use", e.g. lotnoTextAttr1 checks useTextAttr1.
                            return TradeUtil.checkUseLotnoAttr(this.getBeId(), columnName.replace("lotno", "use"));
                        }
                    }

                    return false;
                } else {
                    return false;
                }
            }
        } else if (!StringLib.isEmpty(this.getLTName()) && tableName.equals(this.getLTName())) {
            // In the lot table every column shows except lot code, expiry and attributes, which
            // follow the entity's lot settings. A footer column that is not footerKey,
            // lotnoTableStr or a lot-control column falls through to the superclass.
            if (MacUtil.isIn(columnName, "newLotno", "lotno")) {
                return true;
            } else if (columnName.equals("lotnoLot")) {
                return TradeUtil.checkUseLotnoLot(this.getBeId());
            } else if (columnName.equals("lotnoExpDate")) {
                return TradeUtil.checkUseLotnoExpDate(this.getBeId());
            } else if (TradeBeanUtil.isLotnoAttrField(columnName)) {
                return TradeUtil.checkUseLotnoAttr(this.getBeId(), columnName.replace("lotno", "use"));
            } else {
            	return true;
            }
        }

        return super.footerCellVisible(tableName, columnName);
    }

	/**
	 * qty and dualQty use the decimal places set for the entity and module; any other column or
	 * module returns -1.
	 */
	public int getFooterNumberDecimal(String tableName, int rowIndex, String columnName) {

		 if(this.getBeanModule().equals(this.getSupportModule())) {
			 if(MacUtil.isIn(columnName, "qty")) {
				 return TradeUtil.getQtyDecimal(this.getBeId(), this.getBeanModule());
			 } else if(MacUtil.isIn(columnName, "dualQty")) {
				 return TradeUtil.getDualQtyDecimal(this.getBeId(), this.getBeanModule());
			 }
	        }
		 return -1;
    }

	/**
	 * 定義搜尋參數
	 */
	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		// Lookup conditions are added only when the bean module is siso; index is the row the
		// lookup was opened from.
		if(this.getBeanModule().equals(this.getSupportModule())) {
			StParameter param = (StParameter)event.getSource();
	        String compId = ConvertLib.toString(event.getComponentId());

	        List<FormatCond> appendConds = param.getAppendConds();

	        int index = event.getLookupAction().getRowIndex();

	        // Lot lookups are limited to this business entity, exclude system transactions and are
	        // filtered by the row's product.
	        if(event.getStSearch().equals("lotcost") ) {
	            appendConds.add(ErpQueryUtil.simpleCond("beId", "=", this.getBeId()+""));
	            appendConds.add(ErpQueryUtil.simpleCond("tranType", "!=", "system"));

	            if (event.getComponentId().equals("showTable")) {
	                appendConds.add(ErpQueryUtil.simpleCond("proId", "=", this.getShowTable().getValueStr(index, "proId")));

	                // When neither the entity-level soleLotno setting nor the row's soleLotno flag
	                // is set, the search switches to lotcostDup and its format is cleared.
	                if (!TradeUtil.checkUseLotnoAttr(this.getBeId(), "soleLotno") && !this.getShowTable().getBoolean(index, "soleLotno")) {
	                    event.getLookupAction().setLookupType("lotcostDup");
	                    param.setStSearch("lotcostDup");
	                    param.setFormat(null);
	                }

	                // With virtual-department lots on, only lots that have a stock movement for
	                // the row's virDeptId are offered.
	                if (TradeUtil.useVirDeptLotno(this.getBeId()) && this.getShowTable().isFieldExist("virDeptId")) {
	                    appendConds.add(ErpQueryUtil.simpleCond("exists(select 1 from stockmovement where stockmovement.tranType = #lotcost#.tranType and stockmovement.tranId = #lotcost#.tranId and stockmovement.virDeptId = "+this.getShowTable().getLong(index, "virDeptId")+")"));
	                }

	                // With showLotnowpos on, only lots whose calc_locstklvl result is not 0 are
	                // offered; footer lookups pass location 0 and the row's own tranDate.
	                if (ConvertLib.toBoolean(this.getViewController().getVariable("showLotnowpos"))) {
	                    FormatCond cond = new FormatCond();
	                    cond.setCondString("calc_locstklvl("+this.getBeId()+", '"+"siso"+"', "+0+", '"+this.getShowTable().getValueStr(index, "tranDate")+"', 0, " + this.getShowTable().getValueStr(index, "proId") + ",  #lotcost#.id) != 0");
	                    appendConds.add(cond);
	                }
	            } else if (event.getComponentId().equals("lotnoTable")) {
	                appendConds.add(ErpQueryUtil.simpleCond("proId", "=", this.showLotnoTable.getValueStr(index, "proId")));

	                if (!TradeUtil.checkUseLotnoAttr(this.getBeId(), "soleLotno") && !this.showLotnoTable.getBoolean(index, "soleLotno")) {
	                    event.getLookupAction().setLookupType("lotcostDup");
	                    param.setStSearch("lotcostDup");
	                    param.setFormat(null);
	                }

	                if (TradeUtil.useVirDeptLotno(this.getBeId()) && this.getShowTable().isFieldExist("virDeptId")) {
	                    appendConds.add(ErpQueryUtil.simpleCond("exists(select 1 from stockmovement where stockmovement.tranType = #lotcost#.tranType and stockmovement.tranId = #lotcost#.tranId and stockmovement.virDeptId = "+this.getShowTable().getLong(this.editFooterIndex, "virDeptId")+")"));
	                }

	                if (ConvertLib.toBoolean(this.getViewController().getVariable("showLotnowpos"))) {
	                    FormatCond cond = new FormatCond();
	                    cond.setCondString("calc_locstklvl("+this.getBeId()+", '"+"siso"+"', "+0+", '"+this.getShowTable().getValueStr(this.editFooterIndex, "tranDate")+"', " + this.showLotnoTable.getValueStr(index, "locId") + ", " + this.showLotnoTable.getValueStr(index, "proId") + ",  #lotcost#.id) != 0");
	                    appendConds.add(cond);
	                }
	            }
	        } else if(event.getStSearch().equals("approvedDoctype") && compId.startsWith("lookupField")) {
	            appendConds.add(ErpQueryUtil.simpleCond("beId", "=", this.getBeId()+""));
	            appendConds.add(ErpQueryUtil.simpleCond(" exists (select 1 from doctypet where doctypet.hId = #doctype#.id and doctypet.module = 'siso' and doctypet.required = 1)"));
	        }

	        else if (!compId.equals("showTable")) {
	            // Lot-grid lookups, except the proUnit lookup on unitId, get the product,
	            // sole-lot, virtual-department and stock-level conditions without the beId and
	            // tranType ones.
	            if (compId.equals("lotnoTable") && !(event.getLookupAction().getFrom().equals("unitId") && event.getLookupAction().getLookupType().equals("proUnit"))) {
	                appendConds.add(ErpQueryUtil.simpleCond("proId", "=", this.showLotnoTable.getValueStr(index, "proId")));

	                if (!TradeUtil.checkUseLotnoAttr(this.getBeId(), "soleLotno") && !this.showLotnoTable.getBoolean(index, "soleLotno")) {
	                    event.getLookupAction().setLookupType("lotcostDup");
	                    param.setStSearch("lotcostDup");
	                    param.setFormat(null);
	                }

	                if (TradeUtil.useVirDeptLotno(this.getBeId()) && this.getShowTable().isFieldExist("virDeptId")) {
	                    appendConds.add(ErpQueryUtil.simpleCond("exists(select 1 from stockmovement where stockmovement.tranType = #lotcost#.tranType and stockmovement.tranId = #lotcost#.tranId and stockmovement.virDeptId = "+this.getShowTable().getLong(this.editFooterIndex, "virDeptId")+")"));
	                }

	                if (ConvertLib.toBoolean(this.getViewController().getVariable("showLotnowpos"))) {
	                	FormatCond cond = new FormatCond();
	                	cond.setCondString("calc_locstklvl("+this.getBeId()+", '"+"siso"+"', "+0+", '"+this.getShowTable().getValueStr(this.editFooterIndex, "tranDate")+"', " + this.showLotnoTable.getValueStr(index, "locId") + ", " + this.showLotnoTable.getValueStr(index, "proId") + ",  #lotcost#.id) != 0");
	                	appendConds.add(cond);
	                }
	            } else if (event.getLookupAction().getFrom().equals("unitId") && event.getLookupAction().getLookupType().equals("proUnit") && event.getComponentId().equals("lotnoTable")) { // 搜尋批號計量單位檔
	                appendConds.add(ErpQueryUtil.simpleCond("proUnit.hId", "=", ConvertLib.toLong(this.getViewController().getVariable("lotnoProId"))+"")); // 產品
	                appendConds.add(ErpQueryUtil.simpleCond("proUnit.expired", "=", "0"));

	                String tDate = this.getShowTable().getValueStr(this.editFooterIndex, "tranDate"); // 表頭交易日期
	                String sourceType = this.getShowTable().getValueStr(this.editFooterIndex, "sourceType"); // 來源類型

	                if (sourceType.equals("pro")) {
	                	appendConds.add(ErpQueryUtil.simpleCond("proUnit.effDate", "<=", tDate)); // 產品輸入資料
	                    appendConds.add(ErpQueryUtil.simpleCond("proUnit.endDate", ">=", tDate));
	                } else { // 來源為其他交易, 則設置為交易日期
	                    // For other source types, a source module whose main table has a tDate
	                    // column uses the source document's tDate (found by sourceId). Every other
	                    // case falls back to the footer row's tranDate.
	                    String moduleName = BsFlowUtil.getBsFlowModule("siso", sourceType);

	                    if (!moduleName.isEmpty()) {
	                        String mainTableName = CawGlobal.getModule(moduleName).getMainTable();

	                        if (CawGlobal.getDDTable(mainTableName) != null && CawGlobal.getDDTable(mainTableName).getColumn().containsKey("tDate")) {
	                        	appendConds.add(ErpQueryUtil.simpleCond("(select tDate from " + mainTableName + " where id = " + this.getShowTable().getLong(this.editFooterIndex, "sourceId") + ") between #proUnit#.effDate and #proUnit#.endDate"));
	                        } else {
	                        	appendConds.add(ErpQueryUtil.simpleCond("proUnit.effDate", "<=", tDate));
	                            appendConds.add(ErpQueryUtil.simpleCond("proUnit.endDate", ">=", tDate));
	                        }
	                    } else {
	                    	appendConds.add(ErpQueryUtil.simpleCond("proUnit.effDate", "<=", tDate));
	                        appendConds.add(ErpQueryUtil.simpleCond("proUnit.endDate", ">=", tDate));
	                    }
	                }
	            }
	        }

		}
	}

	/**
	 * Option Field的預設資料
	 *
	 */
	public void processOptionField(BatchGenOptionField field) {

		// Default values of the option fields. Price and description origins come from the trading
		// settings, sumProQty starts as "--", tranDate as today's date formatted, and staffId as
		// the default staff; other fields keep their value.
		if(field.getFieldName().equals("upOrigin")) {
			field.setFieldValue(getOriginValue(this.getBeId(), this.getSupportModule(), true));
		}else if(field.getFieldName().equals("descOrigin")) {
			field.setFieldValue(getOriginValue(this.getBeId(), this.getSupportModule(), false));
		}else if(field.getFieldName().equals("sumProQty")) {
			field.setFieldValue("--");
		}else if(field.getFieldName().equals("tranDate")) {
			field.setFieldValue(MacUtil.formatDate(new Date()) );
		}else if(field.getFieldName().equals("staffId")) {
			field.setFieldValue(MacUtil.getDefStaffId());
		}
	}

	/**
	 * Combo Box Field選擇資料
	 *
	 */
	public List<ComboOption> getComboOption(BatchGenOptionField field){
		// Returns null for fields without a rule. For sumProQty the options come from the field's
		// pattern with translated labels, and the result stays null if the pattern is not found.
		List<ComboOption> optionList = null;

		if(field.getFieldName().equals("upOrigin")) {
			optionList = TradeBeanUtil.creatOriginOption(this.getBeId(), this.getSupportModule(), true);
		}else if(field.getFieldName().equals("descOrigin")) {
			optionList = TradeBeanUtil.creatOriginOption(this.getBeId(), this.getSupportModule(), false);
		}else if(field.getFieldName().equals("sumProQty")){
			OptionsPattern comboPattern = CawGlobal.getPattern(field.getPattern());
			if(comboPattern != null) {
				optionList = new ArrayList<ComboOption>();
				for(OptionItem item : comboPattern.getItems()) {
					ComboOption option = new ComboOption();
					option.setLabel(CawGlobal.getMess(item.getLabel()));
					option.setValue(item.getValue());
					option.setType("option");
					optionList.add(option);
				}
			}
		}

		return optionList;
	}

	/**
	 * Reads the first moduleorigin setting row whose module matches: defaultPrice when isPrice is
	 * true, else defaultDesc. Returns "" when the setting or a matching row is missing.
	 */
	private Object getOriginValue(long beId, String module, boolean isPrice) {
		Object origin = "";

		Map<String, SqlTable> setting = TradeUtil.getTradingSetting(beId);

		if(setting !=null && setting.containsKey("moduleorigin")) {
			SqlTable moduleOrigin = setting.get("moduleorigin");

			for(int moduleRow = 1; moduleRow <= moduleOrigin.size(); moduleRow++) {
				if(moduleOrigin.getString(moduleRow, "module").equals(module)) {
					origin = moduleOrigin.getString(moduleRow, isPrice ? "defaultPrice" : "defaultDesc");
					return origin;
				}
			}
		}

		return origin;

	}

	public void initLotnoTableStru() {
        // Builds the lot table columns from scratch each time it is called.
        this.genLotnoTable = new SqlTable();
        this.genLotnoTable.addField(new SqlTableField("newLotno", Integer.class));
        this.genLotnoTable.addField(new SqlTableField("lotNoId", Long.class));
        this.genLotnoTable.addField(new SqlTableField("lotno", String.class));
        this.genLotnoTable.addField(new SqlTableField("lotnoLot", String.class));
        this.genLotnoTable.addField(new SqlTableField("lotnoExpDate", Date.class));

        // Four columns per attribute index; if numLotnoAttr were 2 this would add lotnoTextAttr1,
        // lotnoDateAttr1, lotnoNumAttr1, lotnoLookupAttr1 and the same four for index 2.
        for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
            this.genLotnoTable.addField(new SqlTableField("lotnoTextAttr"+i, String.class));
            this.genLotnoTable.addField(new SqlTableField("lotnoDateAttr"+i, Date.class));
            this.genLotnoTable.addField(new SqlTableField("lotnoNumAttr"+i, Double.class));
            this.genLotnoTable.addField(new SqlTableField("lotnoLookupAttr"+i, Long.class));
        }

        this.genLotnoTable.addField(new SqlTableField("proId", Long.class));
        this.genLotnoTable.addField(new SqlTableField("unitId", Long.class));
        this.genLotnoTable.addField(new SqlTableField("locId", Long.class));
        this.genLotnoTable.addField(new SqlTableField("qty", Double.class));
        this.genLotnoTable.addField(new SqlTableField("up", Double.class));
        this.genLotnoTable.addField(new SqlTableField("footerKey", String.class));

        // The lot grid gets the same columns and no rows, and the view variable is pointed at the
        // new instance.
        this.showLotnoTable = this.genLotnoTable.genEmptyTable();

        this.getViewController().setVariable("showLotnoTable", this.showLotnoTable);
    }

	public SqlTable getLotnoTable() {
        return this.genLotnoTable;
    }

	/**
	 * Matches the table name checked by the inner ActionListener and the footer events.
	 */
	public String getTableName() {
        return "sisoFooter";
    }

    /**
     * The name the dialog's lotnoName and the lot-table footer events are compared with.
     */
    public String getLTName() {
        return "genLotnoTable";
    }

    public SqlTable getShowLotnoTable() {
        return this.showLotnoTable;
    }

    public void setShowLotnoTable(SqlTable showLotnoTable) {
        this.showLotnoTable = showLotnoTable;
    }

    /**
     * Always an empty JSON object, passed to the lot dialog as its extra parameters.
     */
    public JSONObject getLTDialogJSONParam() {
        final JSONObject param = new JSONObject();

        return param;
    }

    public String getAttrLookup(int num) {
        return TradeUtil.getAttrLookup(num, this.getBeId());
    }

    public EditTableModel getTableModel(String tableName) {
        // The models come from the cawTableModel view variable; null is returned when that map is
        // missing or has no entry for the name.
        Map<String, EditTableModel> map = (Map<String, EditTableModel>) this.getViewController().getVariable("cawTableModel");
        if (map == null)
            return null;

        return map.get(tableName);
    }

    /**
     * Turns the filter on for each SisoSourceSoListener in the bean's current source listener
     * list; other listener types are left as they are.
     */
    public void setDefaSource() {
        for (BatchGenSourceListener curListener : this.getBean().getCurListenerList()) {
            if (curListener instanceof SisoSourceSoListener) {
            	curListener.setFilter(true);
            }
        }
    }

	@Override
	public List<String> getSeparateFields(){
		return super.getSeparateFields();
	}
	/**
	 * May return null; valueChange checks for that before resetting the listener list.
	 */
	private BatchGenSettingBean getCurrentBatchGenSettingBean() {
		return (BatchGenSettingBean) MacBeanUtil.getCurrentBeanInstance("coreBatchGenSetting");
	}

	/**
	 * Overwrites cpDate with credit_period of the row's tranDate, method, cp and monthEndDate (as
	 * an integer); callers set those inputs first.
	 */
	public void calcCpDate(int rowIndex) {
		getShowTable().setValue(rowIndex, "cpDate",
				MacBeanUtil.credit_period((Date)getShowTable().getValue(rowIndex, "tranDate"),
						getShowTable().getString(rowIndex, "method"),
						getShowTable().getInteger(rowIndex, "cp"),
						ConvertLib.toInteger(getShowTable().getValue(rowIndex, "monthEndDate")))
			);
	}

	/**
	 * Registered on the show table model in controllerInitialized. In each sisoFooter batch
	 * update, every changed tranDate, monthEndDate or cp column recomputes cpDate, so a batch with
	 * several of them recomputes it more than once. A changed method of cod or hp first sets cp to
	 * 0.
	 */
	class ActionListener implements TableActionListener, Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public void afterBatchUpdate(String tableName, int rowIndex, List<UpdateColumn> columnList) {
			if("sisoFooter".equals(tableName)) {
				for (UpdateColumn column : columnList) {
					if (MacUtil.isIn(column.getColName(), "tranDate", "monthEndDate", "cp")) {
						calcCpDate(rowIndex);
					} else if ("method".equals(column.getColName())) {
						final String value = ConvertLib.toString(column.getColValue());
					    final boolean is_no_cp = value.equals("cod") || value.equals("hp");
					    if(is_no_cp) {
					    	getShowTable().setValue(rowIndex, "cp", 0);
					    }
					    calcCpDate(rowIndex);
					}
				}
			}
		}
	}
}
