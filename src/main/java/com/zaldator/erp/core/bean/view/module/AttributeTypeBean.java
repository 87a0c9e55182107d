/*
 * A view-scoped JSF bean that edits one attribute type record: it lists the modules that accept
 * attribute sets, decides which field types and fields are editable, and guards saves that change
 * the type's superior attribute type. On init, footerModuleList is filled once. After create,
 * refresh, or a successful read, prepareData merges that list into the "atttypet" footer table and
 * sets read-only flags. When a save changes a stored superior type, beforeSaveAction collects the
 * linked sub values, cancels the save and opens a conflict dialog. dialogCallback handles that
 * dialog and an optional second one, passing the first table between them through the controller
 * variable "attTypeConflictData", and finally clicks the page's save button again.
 */
package com.zaldator.erp.core.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.udf.UdfColType;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.MenuFilter;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.UdfAttributeUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.MessComboOption;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "coreAttType")
@ViewScoped
public class AttributeTypeBean extends MacModuleBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Module options shown in the footer. prepareData reads this list to make sure "atttypet" has
	 * a row for each module in it.
	 */
	private List<MessComboOption> footerModuleList = new ArrayList<MessComboOption>();
	
	/**
	 * Stays null until updateAvailableFieldType first runs. After that the same list instance is
	 * cleared and refilled.
	 */
	List<ComboOption> availableFieldType;	
	

	@Override
	protected void initialized() {
		super.initialized();
		// A menu code is included only when its nav menu exists and that menu's module has an
		// "allowAttSet" key in its params. The two false flags are passed to createModuleList as
		// they are.
		setFooterModuleList(MacBeanUtil.createModuleList(new MenuFilter() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isMenuIncluded(String code) {
				// Returning here when there is no nav menu keeps the getModule() call below from
				// dereferencing null.
				if( CawGlobal.getNavMenu(code) == null ) {
					return false;
				}
				String moduleName = CawGlobal.getNavMenu(code).getModule();
				Module module = CawGlobal.getModule(moduleName);
				if( module != null && module.getParam().containsKey("allowAttSet"))
					return true;
				return false;
			}
		}, false, false));
	}
	
	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);
		prepareData(action);
	}

	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		// The status flag defaults to false, so the footer is prepared only when the read reports
		// success.
		if( action.getDataOrDefault(ModuleAction.ActionParam.status, false) )
			prepareData(action);
	}
	
	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
		prepareData(action);
	}

	/**
	 * Initialize the field type that will be available in this pop up
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void updateAvailableFieldType() {
		// The list is reused rather than replaced, so a reference already returned by
		// getAvailableFieldType sees the new options.
		if( availableFieldType == null ) {
			availableFieldType = new ArrayList<>();
		}else {
			availableFieldType.clear();
		}
		for( UdfColType colType : UdfColType.values() ) {
			MessComboOption option = new MessComboOption();
			// Only these seven column types are offered, in the enum's order. For example, a
			// "date" type gets the message code "udf.type.date".
			if( MacUtil.isIn(colType.getValue(), new String[]{"lookup", "string", "text", "date", "number", "boolean", "image"}) ){
				option.setValue(colType.getValue());
				option.setMessCode("udf.type."+colType.getValue());
				((List) availableFieldType).add(option);
			}
		}
	}	

	/**
	 * Used to update applicable module
	 * @param action
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void prepareData(ModuleAction action) {
		// The two display columns are added in memory on every prepare and are filled below.
		// moduleMessCode keeps the message code so that a language change can rebuild moduleMess.
		SqlTable atttypet = getEntity().getData("atttypet");
		atttypet.addField(new SqlTableField( "moduleMess", String.class));
		atttypet.addField(new SqlTableField( "moduleMessCode", String.class));
		// Index the existing rows by application module
		TableStaticIndexAdapter originIndex = new TableStaticIndexAdapter(atttypet) {										
			@Override
			public String getIndexKey() {
				return src.getString(srcRow, "appModule");
			}
		};
		originIndex.action();
		// If the moduleKey not in database , then append the module with readonly add in
		for( ComboOption moduleOption : (List<ComboOption>) (List) getFooterModuleList()) {
			String module = moduleOption.getValue().toString();
			// Rows are 1-based, so an index below 1 means no row exists yet for this module.
			int rowIndex =  originIndex.seek(module);
			if( rowIndex < 1 ){
				// A module that has no stored row gets a new one with its name and message.
				// genSubFooterkey then sets up that new row's key.
				rowIndex = atttypet.addRow();
				atttypet.setValue(rowIndex, "appModule", module);
				atttypet.setValue(rowIndex, "moduleMess", CawGlobal.getMess(CawGlobal.getModule(module).getMess()));
				atttypet.setValue(rowIndex, "moduleMessCode", CawGlobal.getModule(module).getMess());
				MacUtil.genSubFooterkey(rowIndex,atttypet);
			}else {
				// Existing rows only have their display message refreshed from the module's
				// message code.
				atttypet.setValue(rowIndex, "moduleMess", CawGlobal.getMess(CawGlobal.getModule(atttypet.getString(rowIndex, "appModule")).getMess()));
				atttypet.setValue(rowIndex, "moduleMessCode", CawGlobal.getModule(atttypet.getString(rowIndex, "appModule")).getMess());
			}
		}
		// Sorting by appModule puts the appended rows in order among the existing ones.
		MacSqlTableLib.changeOrder(atttypet, new String[] {"appModule"});
		updateAvailableFieldType();
		toggleSupAttType();
		boolean isOptionReadOnly = true;
		// An id above 0 means the record is already saved. A new record always keeps its column
		// options editable.
		long curAttTypeId = this.getMainData().getLong(1, "id");
		if( curAttTypeId > 0 ) {
			List<FormatCond> appCond = new ArrayList<FormatCond>();
			appCond.add(MacUtil.simpleCond("id", "=", curAttTypeId + ""));
			// Looks for footer rows of this type that are marked required. If any exist, colType,
			// textLength, numPoint and numDecimal become read-only; otherwise they stay editable.
			appCond.add(MacUtil.simpleCond("coreSearchAttType.id.attTypeFooter.required", "=", "1"));
			List<String> extraFields = new ArrayList<String>();
			extraFields.add("coreSearchAttType.id.attTypeFooter.appModule");
			extraFields.add("colType");
			SqlTable attTypeModules = MacEJBLib.getMacSearchEJB().searchData(0L, "coreSearchAttType", extraFields, appCond);
			if( attTypeModules != null && attTypeModules.size() > 0) {
				isOptionReadOnly = true;
			}else {
				isOptionReadOnly = false;
			}
		}else {
			isOptionReadOnly = false;
		}
		// The flag is stored as a view variable as well as being applied to the components below.
		this.setVariable("isOptionReadOnly", isOptionReadOnly);
		WebUtil.setReadonly(isOptionReadOnly, new String[]{"atttype_colType", "atttype_textLength", "atttype_numPoint", "atttype_numDecimal"});
	}

	/**
	 * Only a "lookup" column type may have a superior attribute type. Any other type, including a
	 * null colType, locks the field and clears it.
	 */
	private void toggleSupAttType() {
		String colType = getMainData().getString(1, "colType");
		if( "lookup".equals(colType) ) {
			toggleSupAttType(false);
		}else {
			toggleSupAttType(true);
		}
	}

	private void toggleSupAttType(boolean readonly) {
		// Setting supAttType to 0 when the field is locked means a non-lookup type never keeps a
		// superior link.
		if( readonly )
			getMainData().setValue(1, "supAttType", 0);
		
		WebUtil.setReadonly(readonly, new String[]{"atttype_supAttType"});
		WebUtil.update(new String[]{getMTName()+"_supAttType"});
	
	}
	
	@Override
	public boolean validateValue(ValidateEvent ve) {
		UIComponent component = ve.getComponent();
		// The returned value is discarded.
		ve.getNewValue();
		String compId = component.getId();
		if( (getMTName()+"_code").equals(compId) ) {
			String code = ve.getNewValue().toString();
			// The code must contain only uppercase letters and digits; an empty string also
			// matches. For example, "AB1" passes, while "ab-1" clears the messages and posts the
			// error. The method's result is still whatever super.validateValue returns.
			if( !code.matches("^[A-Z0-9]*$") ) {
				MessageUtil.clearMessage();
				MessageUtil.postMessage(CawGlobal.getMess("ce01_core.attTypeCodeValidate"), false, true);
			}
		}
		return super.validateValue(ve);
	}

	@Override
	protected boolean beforeSaveAction(ModuleAction action) {
		long curAttTypeId = this.getMainData().getLong(1, "id");
		// The conflict check runs only for a save of an already stored record. A new record goes
		// straight to super.
		if( action.getActionType().equals(ModuleAction.ActionType.save) 
				&& curAttTypeId != 0 ) {
			List<FormatCond> attTypeAppendCond = new ArrayList<FormatCond>();
			attTypeAppendCond.add(ErpQueryUtil.simpleCond("id", "=", curAttTypeId + ""));
			List<String> attTypeExtraFields = new ArrayList<String>();
			attTypeExtraFields.add("attType.supAttType");
			// The stored supAttType is read from the database so it can be compared with the value
			// being edited.
			SqlTable dbAttType = ErpQueryUtil.searchWsData("attType", attTypeExtraFields, attTypeAppendCond);
			if( dbAttType != null && dbAttType.size() > 0) {
				long oldSupAttType = dbAttType.getLong(1, "supAttType");
				long newSupAttType = this.getMainData().getLong(1, "supAttType");
				// The check runs only when a stored superior existed and the new value differs.
				// For example, old 12 and new 0 or 15 are checked, while old 0 and new 12 are not.
				if( oldSupAttType != 0 && oldSupAttType != newSupAttType ) {
					// get the supAttTypeId
					// get the record of supAttTypeId search in attValue
					// if have , append to atttype conflict
					SqlTable conflictTable = new SqlTable();
	        		conflictTable.addField(new SqlTableField("supAttTypeId" , Long.class));
	        		conflictTable.addField(new SqlTableField("supAttTypeCode" , String.class));
	        		conflictTable.addField(new SqlTableField("supAttValueId" , Long.class));
	        		conflictTable.addField(new SqlTableField("supAttValueCode" , String.class));
	        		conflictTable.addField(new SqlTableField("subAttTypeId" , Long.class));
	        		conflictTable.addField(new SqlTableField("subAttTypeCode" , String.class));
	        		conflictTable.addField(new SqlTableField("subAttValueId" , Long.class));
	        		conflictTable.addField(new SqlTableField("subAttValueCode" , String.class));
					List<FormatCond> attValuesAppendCond = new ArrayList<FormatCond>();
					attValuesAppendCond.add(ErpQueryUtil.simpleCond("attTypeId", "=", oldSupAttType + ""));
					// Selects the values of the old superior type whose sub rows point at this
					// attribute type.
					attValuesAppendCond.add(ErpQueryUtil.simpleCond("coreSearchAttValue.id.attValueSub.subAttTypeId", "=", (curAttTypeId+"") ));
					List<String> attValuesExtraFields = new ArrayList<String>();
					attValuesExtraFields.add("coreSearchAttValue.id.attValueSub.subAttTypeId");
					attValuesExtraFields.add("coreSearchAttValue.id.attValueSub.subAttTypeId.attType.code");
					attValuesExtraFields.add("coreSearchAttValue.id.attValueSub.subAttTypeId.attType.desc");
					attValuesExtraFields.add("coreSearchAttValue.id.attValueSub.subAttValueId");
					attValuesExtraFields.add("coreSearchAttValue.id.attValueSub.subAttValueId.tableAttValue.code");
					attValuesExtraFields.add("coreSearchAttValue.id.attValueSub.subAttValueId.tableAttValue.desc");
					SqlTable attValues = ErpQueryUtil.searchWsData("coreSearchAttValue",  attValuesExtraFields, attValuesAppendCond);
					if( attValues != null && attValues.size() > 0 ) {
				        // Adds one conflict row for each matching sub row. Because rows are added
				        // one at a time, conflictTable.size() is always the index of the row just
				        // added.
				        for( int i = 1 ; i <= attValues.size() ; i ++ ) {
				        	conflictTable.addRow();
				        	conflictTable.setValue(conflictTable.size(), "supAttTypeId", oldSupAttType);
				        	conflictTable.setValue(conflictTable.size(), "supAttTypeCode", getLookupDto("attTypeDesc", Long.valueOf(oldSupAttType)).getCode());
				        	conflictTable.setValue(conflictTable.size(), "supAttValueId", attValues.getValue(i, "id"));
				        	conflictTable.setValue(conflictTable.size(), "supAttValueCode",  attValues.getValue(i, "code"));
				        	conflictTable.setValue(conflictTable.size(), "subAttTypeId",  this.getMainData().getValue(1, "id"));
				        	conflictTable.setValue(conflictTable.size(), "subAttTypeCode",  this.getMainData().getValue(1, "code"));
				        	conflictTable.setValue(conflictTable.size(), "subAttValueId", attValues.getValue(i, "coreSearchAttValue.id.attValueSub.subAttValueId"));
				        	conflictTable.setValue(conflictTable.size(), "subAttValueCode", attValues.getValue(i, "coreSearchAttValue.id.attValueSub.subAttValueId.tableAttValue.code"));
				        }				        						
					}
					// Returning false cancels this save. It runs again later from dialogCallback
					// once the conflicts are resolved.
					if( conflictTable.size() > 0 ) {
						CawDialog dialog = CawDialog.createDialog("/view/erp/core/dialog/attTypeConflictDialog.faces", "attTypeConflictDialog");
						dialog.addParam("conflictTable", conflictTable);
						WebUtil.showDialog(dialog);
						return false;
					}
				}				
			}
		}		
		return super.beforeSaveAction(action);
	}
	
	@Override
	public void beforeSave(ModuleAction action) {
		super.beforeSave(action);
	}

	@Override
	public void afterSaved(ModuleAction action) {
		super.afterSaved(action);
	}

	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		super.lookupParameter(event);
		StParameter param = (StParameter) event.getSource();
		String compId = event.getComponentId();
		// The superior type lookup leaves out the record itself once it has an id, and lists only
		// lookup-type attribute types.
		if( compId.equals(getMTName()+"_supAttType")) {
			if( this.getMainData().getLong(1, "id") != 0 )
				param.getAppendConds().add(ErpQueryUtil.simpleCond("id", "!=", this.getMainData().getLong(1, "id") + ""));
			param.getAppendConds().add(MacUtil.simpleCond("colType", "=", "lookup"));
		}
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
		UIComponent component = vce.getComponent();
		String compId = component.getId();
		// A change of column type re-renders the field attribute panel and applies the superior
		// type lock again.
		if ("atttype_colType".equals(compId)) {
			WebUtil.update(new String[] { "fpFieldAttr" });
			this.toggleSupAttType();
		}
	}

	public List<MessComboOption> getFooterModuleList() {
		return footerModuleList;
	}

	public void setFooterModuleList(List<MessComboOption> footerModuleList) {
		this.footerModuleList = footerModuleList;
	}

	@Override
	public void dialogCallback(ViewActionEvent vae) {
		super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        if( "attTypeConflictDialog".equals(dialogName)) {			
			// Only the YES answer continues; any other close status leaves the record untouched.
			if (DialogObject.DialogStatus.YES.equals(dialog.getCloseStatus())) {
				@SuppressWarnings("unchecked")
				Map<String, Object> params = (Map<String, Object>) dialog.getReturn().getResult();
				SqlTable conflictTable = (SqlTable) params.get("conflictTable");
				// The result of this call with 0L and null is the table that each value's
				// conflicts are appended to.
				SqlTable conflictData = UdfAttributeUtil.getDeleteAttValueConflict(0L, null);
				// Stores the first dialog's table so the attValueConflictDialog branch can finish
				// the removal after the user confirms.
				controller.setVariable("attTypeConflictData", conflictTable);
				if( conflictTable != null && conflictTable.size() > 0 ) {
					// Every conflict row was built with the current type's id, so the first row
					// gives it.
					long oriAttTypeId = conflictTable.getLong(1, "subAttTypeId"); 
					// Making the superior values distinct means each attribute value entity is
					// read only once.
					SqlTable attValues = MacSqlTableLib.selectDistinctTable(conflictTable, "supAttValueId");
					if( attValues != null && attValues.size() > 0 ){
						for( int i = 1 ; i <= attValues.size() ; i ++ ) {
							long curAttValueId = attValues.getLong(i, "supAttValueId");
							SqlEntity attValueEntity = MacBeanUtil.readModuleEntity("attValue", curAttValueId );
							SqlTable attvaluet = attValueEntity.getData("attvaluet");
			                // Removes this type's sub rows only in the loaded copy, without
			                // saving, so the utility can report records that would conflict once
			                // they are gone.
			                ITableDelete delete = new TableDeleteAdapter(attvaluet) {
			                    @Override
			                    public boolean condition() {    
			                    	return attvaluet.getLong(srcRow, "subAttTypeId") == oriAttTypeId;
			                    }
			                };
			                delete.action();							
							SqlTable tempConflict = UdfAttributeUtil.getDeleteAttValueConflict(curAttValueId, attvaluet);
							SqlTableLib.append(conflictData, tempConflict);
						}
					}
				}
				// If any records conflict, the user must confirm in a second dialog. Otherwise the
				// links are removed now.
				if( conflictData != null && conflictData.size() > 0 ) {
					CawDialog attValueConflictDialog = CawDialog.createDialog("/view/erp/core/dialog/attValueConflictDialog.faces");
					attValueConflictDialog.addParam("conflictTable", conflictData);
					WebUtil.showDialog(attValueConflictDialog);
				}else {
					// When every attribute value saves, the script clicks the first save button on
					// the page. That reruns the save, and because the sub rows are gone,
					// beforeSaveAction's search finds nothing.
					if( removeAttTypeFromAttValue(conflictTable))
						FacesAssistant.getCurrentInstance().execute("if( $(\"button[data-action='save']\").length>0 ){ $(\"button[data-action='save']\")[0].click() }");
				}	
			}
		
        	
		}else if( "attValueConflictDialog".equals(dialogName) ){
			if( DialogObject.DialogStatus.OK.equals(dialog.getCloseStatus()) ) {
				@SuppressWarnings("unchecked")
				Map<String, Object> params = (Map<String, Object>) dialog.getReturn().getResult();
				SqlTable conflictTable = (SqlTable) params.get("conflictTable");					
				if( conflictTable != null && conflictTable.size() > 0 ) {
					// For each row, the named module's record is loaded and its UDF attribute
					// field for the type code is set to 0. A save that returns 0 posts a message
					// and stops, which skips the remaining rows and the link removal.
					for( int i = 1 ; i <= conflictTable.size() ; i ++ ){
						String moduleName = conflictTable.getString(i, "moduleName");
						long dataId = conflictTable.getLong(i, "id");
						String attTypeCode = conflictTable.getString(i, "subAttTypeCode");						
						SqlEntity tempEntity = MacBeanUtil.readModuleEntity(moduleName, dataId);
						tempEntity.getMainData().setValue(1, MacUtil.getUDFAttFieldName(attTypeCode), 0);
						if( MacBeanUtil.saveModuleEntity(moduleName, tempEntity).longValue() == 0L ) {
							String moduleMess = conflictTable.getString(i, "moduleMess");
							String code = conflictTable.getString(i, "code");
							MessageUtil.postMessage("Attribute Type (" + attTypeCode +") in module ( "+moduleMess+") with code ( "+code+ ") cannot be deleted." , false ,true );
							return;
						}
					}
				}
				
				// Reads the table stored by the first dialog's handler and finishes the same
				// removal and save click as in that branch.
				if( controller.getVariable("attTypeConflictData")!=null){
					SqlTable attValueRemove = (SqlTable) controller.getVariable("attTypeConflictData");
					if( removeAttTypeFromAttValue(attValueRemove) ) {
						FacesAssistant.getCurrentInstance().execute("if( $(\"button[data-action='save']\").length>0 ){ $(\"button[data-action='save']\")[0].click() }");
					}
				}
				
			}
		}
		
	}
	
	/**
	 * For each distinct superior value, this deletes the sub rows that point at the type and saves
	 * the value. The first failed save posts a message and returns false. A null or empty table
	 * returns true without doing anything.
	 */
	private boolean removeAttTypeFromAttValue(SqlTable attValueRemove) {
		if( attValueRemove != null && attValueRemove.size() > 0) {
			long oriAttTypeId = attValueRemove.getLong(1, "subAttTypeId");
			String oriAttTypeCode = attValueRemove.getString(1, "subAttTypeCode");
			SqlTable attValues = MacSqlTableLib.selectDistinctTable(attValueRemove, "supAttValueId");
			if( attValues != null && attValues.size() > 0 ){
				for( int i = 1 ; i <= attValues.size() ; i ++ ) {
					long curAttValueId = attValues.getLong(i, "supAttValueId");
					SqlEntity attValueEntity = MacBeanUtil.readModuleEntity("attValue", curAttValueId );
					String curAttValueCode = attValueEntity.getMainData().getString(1, "code");
					
					SqlTable attvaluet = attValueEntity.getData("attvaluet");
	                ITableDelete delete = new TableDeleteAdapter(attvaluet) {
	                    @Override
	                    public boolean condition() {    
	                    	return attvaluet.getLong(srcRow, "subAttTypeId") ==  oriAttTypeId;
	                    }
	                };
	                delete.action();	               
	                
	                if( MacBeanUtil.saveModuleEntity("attValue", attValueEntity).longValue() == 0L ) {
	                	MessageUtil.postMessage("Supervisory Attribute Value (" + curAttValueCode + ") have some problem when removing Subordinate Attribute Type (" + oriAttTypeCode +").", false, true);
	                	return false;
	                }							
				}
			}
		}
		return true;
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
		String command = vae.getActionCommand();
		// On a language change, moduleMess is rebuilt for each footer row from the stored
		// moduleMessCode.
		if( "langChanged".equals(command)) {
			SqlTable atttypet = getEntity().getData("atttypet");
			if ( atttypet != null && atttypet.size()>0 ) {
				for( int i = 1 ; i <= atttypet.size() ; i ++ ) {
					String messCode = atttypet.getString(i, "moduleMessCode");
					atttypet.setString(i, "moduleMess", CawGlobal.getMess(messCode));
				}
			}
		}
	}

	/**
	 * Returns null until prepareData has run once.
	 */
	public List<ComboOption> getAvailableFieldType() {
		return availableFieldType;
	}
		
}
