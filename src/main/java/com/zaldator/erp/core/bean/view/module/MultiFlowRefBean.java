/*
 * Backs a view-scoped JSF editing screen for a record that maps entries of one selectable
 * reference module from a source unit to a target unit. The header holds srcBeId, tarBeId and
 * refModule, and the footer table holds srcId/tarId pairs plus display-only descriptions. After
 * create and refresh, and after a read whose status flag is set, prepareData adds the description
 * columns, rebuilds labels and descriptions, and stores a flowUsed view variable from the query
 * bean's usage check. That shared flag disables toolbar delete, locks saved footer rows and blocks
 * footer row removal. Footer lookups are narrowed to the matching header unit, and
 * getSettingModule turns refModule into the lookup type used for every description fetch.
 */
package com.zaldator.erp.core.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.dto.ToolbarStatus;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.interfaces.local.util.ErpQueryLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.util.MessageUtil;

import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * Registered as coreMultiFlowRef for page expressions; view scope keeps the labels and view
 * variables alive across postbacks of the same view.
 */
@ManagedBean(name = "coreMultiFlowRef")
@ViewScoped
public class MultiFlowRefBean extends MacModuleBean {

	private static final long serialVersionUID = 1L;
	/**
	 * The four labels are rebuilt by resetModule from message keys and read by the page for the
	 * footer column headers.
	 */
	private String srcLabel;
	private String srcDescLabel;
	private String tarLabel;
	private String tarDescLabel;
	
	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);
		prepareData(action);
	}
	
	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		// A read only prepares the screen when the action carries a true status parameter; a
		// missing parameter counts as false.
		if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
			prepareData(action);
		}
	}
	
	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
		prepareData(action);
	}
	
	@Override
	protected boolean beforeSaveAction(ModuleAction action) {
		// Only saved records (id above 0) that were unused when the screen was prepared are
		// checked again here, so a record that became used after loading is refused with a
		// refresh-page error. Returning false stops the save.
		if (this.getMainData().getLong(1, "id")>0 && !ConvertLib.toBoolean(this.getVariable("flowUsed"))) {
	         final ErpQueryLocal ejb = MacEJBLib.getQueryEJB();
	         if (ejb != null) {
	        	 boolean used = ejb.chkFLowRefUsed(this.getMainData().getLong(1, "id"));
	        	 if (used) {
	     			MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_core.refreshPage"), false, true);
	     			return false;
	        	 }
	         }
		}
		return super.beforeSaveAction(action);
	}
	
	/**
	 * Columns are added before resetDesc runs, because resetDesc writes srcDesc and tarDesc into
	 * them. flowUsed is set to false first, so a new record or a missing query bean leaves the
	 * footer fully editable.
	 */
	private void prepareData(final ModuleAction action) {
		this.getMainFooter().addField(new SqlTableField("srcDesc", String.class));
		this.getMainFooter().addField(new SqlTableField("tarDesc", String.class));
		resetModule();
		resetDesc();
		this.setVariable("flowUsed", false);
		if (this.getMainData().getLong(1, "id")>0) {
	         final ErpQueryLocal ejb = MacEJBLib.getQueryEJB();
	         if (ejb != null) {
	        	 boolean used = ejb.chkFLowRefUsed(this.getMainData().getLong(1, "id"));
	        	 this.setVariable("flowUsed", used);
	        	 if (used) {
	        		 // Relies on the controller holding a ToolbarStatus under this name; only the
	        		 // delete button is touched.
	        		 ToolbarStatus ts = (ToolbarStatus) controller.getVariable("ToolbarStatus");
	        		 ts.getDelete().setDisable(true);
	        	 }
	         }
		}
		
		// beList feeds the unit select lists and sf holds the "o" flag state for the page.
		this.setVariable("beList", MacBeanUtil.createMultiFlowBeSelectList());
		this.setVariable("sf", SFUtil.isFlagEnable("o"));
	}
	
	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		super.lookupParameter(event);
		final String compId = ConvertLib.toString(event.getComponentId());
		StParameter param = (StParameter) event.getSource();
		List<FormatCond> appendConds = param.getAppendConds();
		// For the module's own search list (component id empty or "filter"), rows are kept only
		// when the current user has a userrole entry for both the source and the target unit.
		if (MacUtil.isIn(compId, "", "filter") && this.getModule().equals(param.getStSearch())) {
			param.getAppendConds().add(ErpQueryUtil.simpleCond("exists (select 1 from userrole where userrole.hId = @uId and #" + this.getModule() + "#.srcBeId = userrole.beId) and exists (select 1 from userrole where userrole.hId = @uId and #" + this.getModule() + "#.tarBeId = userrole.beId)"));
		}else if(MacUtil.isIn(compId, "coremoltiflowref_srcBeId", "coremoltiflowref_tarBeId")) {
			// The source and target unit pickers offer only units whose befile row has
			// enableMultiFlow = 1.
			param.getAppendConds().add(ErpQueryUtil.simpleCond(" exists (select 1 from befile where #dept#.id = befile.beId and befile.enableMultiFlow = 1)"));
		}else if (compId.equals("mainFooter")) {
			// getFrom gives the footer column the lookup was opened from, which decides whether
			// the source or the target header unit applies.
			String columnName = event.getLookupAction().getFrom();
			String refModule = this.getMainData().getValueStr(1, "refModule");
			if (columnName.equals("srcId")) {
				long srcBeId = this.getMainData().getLong(1, "srcBeId"); 
				// When the lookup type checks units, both the search parameter and the lookup
				// action are bound to the header's source unit, so the picked records belong to
				// it.
				if (MacUtil.isStSerchCheckBE(event.getLookupAction().getLookupType())) {
					param.setBeId(srcBeId);
					event.getLookupAction().setBeId(srcBeId);
				}
				// For accounts, the lookup is limited to the unit's coaSetId and to rows whose
				// groupAcc is 0.
				if (refModule.equals("account")) {
					appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", MacUtil.getCoaSetId(srcBeId) + ""));
					appendConds.add(ErpQueryUtil.simpleCond("groupAcc", "=", "0"));
				}
			}else if (columnName.equals("tarId")) {
				long tarBeId = this.getMainData().getLong(1, "tarBeId"); 
				if (MacUtil.isStSerchCheckBE(event.getLookupAction().getLookupType())) {
					param.setBeId(tarBeId);
					event.getLookupAction().setBeId(tarBeId);
				}
				if (refModule.equals("account")) {
					appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", MacUtil.getCoaSetId(tarBeId) + ""));
					appendConds.add(ErpQueryUtil.simpleCond("groupAcc", "=", "0"));
				}
			}
		}
	}
	
	@Override
	public boolean validateValue(ValidateEvent ve) {
		String id = ve.getComponent().getId();
		// Rejects picking the same unit on both sides; for example, with tarBeId 5 a new srcBeId
		// of 5 returns false. A value of 0 (unset) always passes on to the parent check.
		if (MacUtil.isIn(id, "coremoltiflowref_srcBeId", "coremoltiflowref_tarBeId")) {
			long newValue = ConvertLib.toLong(ve.getNewValue());
			long refValue = 0;
			if ("coremoltiflowref_srcBeId".equals(id)) {
				refValue = this.getMainData().getLong(1, "tarBeId");
			}else {
				refValue = this.getMainData().getLong(1, "srcBeId");
			}
			if (newValue == refValue && newValue != 0) 
				return false;
		}
		return super.validateValue(ve);
	}
	
	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
		final String compId = ConvertLib.toString(vce.getComponent().getId());
		if(compId.equals("coremoltiflowref_isSameId")) {
			// Keeps at least one footer row so the re-rendered panel has a row to edit.
			if (this.getMainFooter().size() == 0) {
				this.getMainFooter().addRow();
			}
			WebUtil.update("mainPanel");
		}else if (compId.equals("coremoltiflowref_refModule")) {
			// A new reference module changes the labels and makes existing ids meaningless, so the
			// footer is emptied and then given one blank row.
			resetModule();
			EditTableModel tableModel = this.getTableModel(getFTName());
			if(tableModel != null) {
				tableModel.clear();
			}
			if (this.getMainFooter().size() == 0) {
				this.getMainFooter().addRow();
			}
			WebUtil.update("mainPanel");
		} else if (MacUtil.isIn(compId, "srcBeList", "tarBeList")) {
			// The old and new values are read as srcBeId and tarBeId; the casts need both to be
			// non-null Longs. When the new value is 0 or the module is separated per unit, every
			// footer row's id and description on the changed side are cleared.
			long srcBeId = (long) vce.getOldValue();
			long tarBeId = (long) vce.getNewValue();
			if (tarBeId == 0 || this.isModuleSeperate(srcBeId, tarBeId)) {
				String idField = compId.endsWith("srcBeList") ? "srcId" : "tarId";
				String descField = compId.endsWith("srcBeList") ? "srcDesc" : "tarDesc";
				SqlTable footer = this.getEntity().getData(this.getFTName());
				// SqlTable rows are 1-based, so the loop runs from 1 to size inclusive.
				for (int i = 1; i <= footer.size(); i++) {
					footer.setValue(i, idField, 0L);
					footer.setValue(i, descField, "");
				}
			}
			WebUtil.update("mainPanel");
		}
		else if (compId.equals("mainFooter")) {
			EditTable eTable = (EditTable) vce.getComponent();
			String columnName = eTable.getCellColumnName();
			// The edited cell gives a row id, which the model converts to the row index used by
			// the SqlTable.
			final int rowIndex = eTable.getModel().getRowIndex(eTable.getCellRowid()); 
			SqlTable myTable = this.getMainFooter();
			if (MacUtil.isIn(columnName, "srcId", "tarId")) {
				SqlTable searchList = eTable.getLookupResult();
				// A non-empty lookup result fills rows; otherwise the cell was cleared, so only
				// its description is blanked.
				if (searchList != null && searchList.size() > 0) {
					assign_footer(rowIndex, eTable, searchList, columnName.equals("srcId"));
				} else {
					String descName = columnName.equals("srcId") ? "srcDesc" : "tarDesc";
					myTable.setValue(rowIndex, descName, "");
				}
			}
		}
	}
	
	@Override
	public void actionPerformed(final ViewActionEvent vae) {
		String command = vae.getActionCommand();
		// On a language switch, labels and descriptions are rebuilt in the new language; the unit
		// list is rebuilt only when dept descriptions are translated.
		if (command.equals("langChanged")) {
			resetModule();
			resetDesc();
			if (MessLib.isUseI18n("dept", "desc")) {
				this.setVariable("beList", MacBeanUtil.createMultiFlowBeSelectList());
			}
		}
	}
	
	@Override
	public void appendNewRecordParam(final JSONObject paramObj, final String tableName, final int rowIndex, final String columnName) {
		// A record created from a footer lookup receives the header unit of the side it was opened
		// from as beId.
		if (tableName.equals(this.getFTName())) {
			if ("srcId".equals(columnName)) {
				paramObj.put("beId", this.getMainData().getValue(1, "srcBeId"));
			}else if("tarId".equals(columnName)) {
				paramObj.put("beId", this.getMainData().getValue(1, "tarBeId"));
			}
		}
	}
	
	@Override
	public String getFooterLookupType(final String tableName, final int rowIndex, final String columnName) {
		// Both footer id columns look up records of the module type chosen in the header.
		if (tableName.equals(this.getFTName()) && MacUtil.isIn(columnName, "srcId", "tarId")) {
			return getSettingModule();
		}
		return super.getFooterLookupType(tableName, rowIndex, columnName);
	}
	
	/**
	 * The first result goes into the edited row, and each further result asks the table to add a
	 * row and writes into the new index. If adding is refused, that result is skipped. For
	 * example, three results picked at row 2 fill row 2 and two new rows.
	 */
	private void assign_footer(int rowIndex, EditTable eTable, SqlTable lookupResult, boolean isSrc) { 
		if (lookupResult == null || lookupResult.size() <= 0)
			return;
		SqlTable myTable = this.getMainFooter();
		String curModule = getSettingModule();
		int currentIndex = rowIndex;
		for (int i = 1; i <= lookupResult.size(); i++) {
			if (i != 1) {
				boolean flag = eTable.getModel().triggerTableEvent(eTable, TableAction.ActionType.addRow);
				if(!flag) 
					continue;
				currentIndex = eTable.getNewIndex();
			}
			String idField = isSrc ? "srcId" : "tarId";
			String descField = isSrc ? "srcDesc" : "tarDesc";
			myTable.setValue(currentIndex, idField, lookupResult.getLong(i, "id"));
			// A description is fetched only for a non-zero id; a missing lookup record leaves the
			// description unchanged.
			if (lookupResult.getLong(i, "id") != 0) {
				StLookupDto dto = StLookupLib.getDto(curModule, lookupResult.getLong(i, "id"));
				if (dto != null) {
					myTable.setValue(currentIndex, descField, dto.getDesc());
				}
			}
		}
	}
	
	public void resetModule() {
		String moduleMess = "";
		final String curModule = this.getMainData().getValueStr(1, "refModule");
		// The label of the option whose value equals refModule becomes the label key, and the last
		// match wins. With no pattern or no match, the key "recordNo" is used.
		final OptionsPattern pattern = (OptionsPattern) CawGlobal.getPattern("core_multiFlowRefModule");
		if (pattern != null) {
			for (final OptionItem item : pattern.getItems()) {
				if (item.getValue().equals(curModule)) {
					moduleMess = item.getLabel();
				}
			}
		}
		if (StringLib.isEmpty(moduleMess)) {
			moduleMess = "recordNo";
		}
		// Each label combines two message keys, for example "source" plus the module label key,
		// into one translated string.
		this.setSrcLabel(CawGlobal.getMess("#ce01_core.source# #" + moduleMess + "#"));
		this.setSrcDescLabel(CawGlobal.getMess("#ce01_core.source# #ce01_core.desc#"));
		this.setTarLabel(CawGlobal.getMess("#ce01_core.target# #" + moduleMess + "#"));
		this.setTarDescLabel(CawGlobal.getMess("#ce01_core.target# #ce01_core.desc#"));
	}
	
	public void resetDesc() {
		SqlTable myTable = this.getMainFooter();
		if (myTable == null || myTable.size() <= 0)
			return;
		String curModule = getSettingModule();
		// Rewrites descriptions for every non-zero id; rows with id 0, or ids that have no lookup
		// record, keep their current text.
		for (int rec = 1; rec <= myTable.size(); rec++) {
			long srcId = myTable.getLong(rec, "srcId");
			if (srcId != 0) {
				StLookupDto dto = StLookupLib.getDto(curModule, srcId);
				if (dto != null) {
					myTable.setValue(rec, "srcDesc", dto.getDesc());
				}
			}
			long tarId = myTable.getLong(rec, "tarId");
			if (tarId != 0) {
				StLookupDto dto = StLookupLib.getDto(curModule, tarId);
				if (dto != null) {
					myTable.setValue(rec, "tarDesc", dto.getDesc());
				}
			}
		}
	}
	
	@Override
	public void afterCopyExcel(final String tableName, final int rowIndex, final JSONObject extParams) {
		// After a paste into the footer, the whole table is scanned rather than only rowIndex, and
		// only empty descriptions are filled, so existing text is kept.
		if (getFTName().equals(tableName)) {
			SqlTable myTable = this.getMainFooter();
			if (myTable == null || myTable.size() <= 0)
				return;
			String curModule = getSettingModule();
			for (int rec = 1; rec <= myTable.size(); rec++) {
				long srcId = myTable.getLong(rec, "srcId");
				if (srcId != 0 && StringLib.isEmpty(myTable.getValueStr(rec, "srcDesc"))) {
					StLookupDto dto = StLookupLib.getDto(curModule, srcId);
					if (dto != null) {
						myTable.setValue(rec, "srcDesc", dto.getDesc());
					}
				}
				long tarId = myTable.getLong(rec, "tarId");
				if (tarId != 0 && StringLib.isEmpty(myTable.getValueStr(rec, "tarDesc"))) {
					StLookupDto dto = StLookupLib.getDto(curModule, tarId);
					if (dto != null) {
						myTable.setValue(rec, "tarDesc", dto.getDesc());
					}
				}
			}
		}
	}
	
	
	@Deprecated
	public boolean isSameCode(ValidateEvent ve, long srcId, long tarId, String refModule) {
		// Returns false as soon as either id is 0 or the module is empty, without calling the
		// duplicate check.
		if (srcId == 0 || tarId == 0 || StringLib.isEmpty(refModule)) {
			return false;
		} else {
			return MacWebUtil.isSameCode(ve, genCode(srcId, tarId, refModule), this.getModuleController());
		}
	}
	
	@Deprecated
	public String genCode() {
		return genCode(this.getMainData().getLong(1, "srcBeId"), this.getMainData().getLong(1, "tarBeId"), this.getMainData().getValueStr(1, "refModule"));
	}
	
	@Deprecated
	public String genCode(long srcId, long tarId, String module) {
		// Builds the code from both units' dept codes; for example, codes "A" and "B" with module
		// "stock" give "A_B(stock)". Both ids must have a dept lookup record, because each result
		// is dereferenced directly.
		return StLookupLib.getDto("dept", srcId).getCode() + "_" + StLookupLib.getDto("dept", tarId).getCode() + "(" + module + ")";
	}
	
	public String getSettingModule() {
		String curModule = this.getMainData().getValueStr(1, "refModule");
		// A module value prefixed with "analy" is resolved through getAILookupType using the rest
		// of the value; for example, "analy3" passes "3".
		if (curModule.startsWith("analy")) {
			curModule = MacBeanUtil.getAILookupType(curModule.substring("analy".length()));
		}
		return curModule;
	}
	
	public boolean isFooterReadonly() {
		// The footer is read-only when no module is chosen, or when the module is not separated
		// per unit and isSameId is set.
		boolean readonly = false;
		String curModule = this.getMainData().getValueStr(1, "refModule");
		if (StringLib.isEmpty(curModule)) {
			readonly = true;
		} else {
			if (!MacUtil.isBESeparate(curModule) && this.getMainData().getBoolean(1, "isSameId")) {
				readonly = true;
			} 
		}
		return readonly;
	}
	
	public boolean isModuleSeperate() {
		return isModuleSeperate(this.getMainData().getLong(1, "srcBeId"), this.getMainData().getLong(1, "tarBeId"));
	}
	
	/**
	 * The checks run in order: a lookup type that checks units is separated; accounts are
	 * separated when both units are set and their coaSetId values differ; otherwise the module's
	 * moduleSeperate parameter decides, defaulting to false.
	 */
	public boolean isModuleSeperate(long srcBeId, long tarBeId) {
		String curModule = getSettingModule();
		if (MacUtil.isStSerchCheckBE(curModule)) {
			return true;
		}
		if (curModule.equals("account") && srcBeId != 0 && tarBeId != 0 && (MacUtil.getCoaSetId(srcBeId) != MacUtil.getCoaSetId(tarBeId))) {
			return true;
		}
		Module module = CawGlobal.getModule(curModule);
		if (module != null && module.getParam().containsKey("moduleSeperate")) {
			return ConvertLib.toBoolean(module.getParam().get("moduleSeperate"));
		}return false;
	}
	
	@Override
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
		// Once the record is in use, only rows not yet saved (id 0) stay editable, so stored
		// mappings cannot change.
		if (this.getFTName().equals(tableName) && ConvertLib.toBoolean(this.getVariable("flowUsed"))) {
			return this.getMainFooter().getLong(rowIndex, "id") == 0;
		}
		return super.footerCellEditable(tableName, rowIndex, columnName);
	}
	
	@Override
	public boolean beforeFooterDelete(String tableName, int rowIndex) {
		// Footer rows of a used record cannot be deleted; other tables follow the parent rule.
		if (this.getFTName().equals(tableName)) {
			return !ConvertLib.toBoolean(this.getVariable("flowUsed"));
		}
		return super.beforeFooterDelete(tableName, rowIndex);
	}
	
	@Override
	public boolean footerActionEnable(String tableName, int rowIndex, String columnName, String action) {
		// Hides the delete-row action on the footer while the record is in use, matching
		// beforeFooterDelete.
		if (this.getFTName().equals(tableName) && "delRow".equals(action)) {
			return !ConvertLib.toBoolean(this.getVariable("flowUsed"));
		}
		return super.footerActionEnable(tableName, rowIndex, columnName, action);
	}
	
	@Override
	public String getFTName() {
		// Name of the footer table that every footer check in this bean compares against.
		return "coremoltiflowreft";
	}
	
	public String getSrcLabel() {
		return srcLabel;
	}
	public void setSrcLabel(String srcLabel) {
		this.srcLabel = srcLabel;
	}
	public String getSrcDescLabel() {
		return srcDescLabel;
	}
	public void setSrcDescLabel(String srcDescLabel) {
		this.srcDescLabel = srcDescLabel;
	}
	public String getTarLabel() {
		return tarLabel;
	}
	public void setTarLabel(String tarLabel) {
		this.tarLabel = tarLabel;
	}
	public String getTarDescLabel() {
		return tarDescLabel;
	}

	public void setTarDescLabel(String tarDescLabel) {
		this.tarDescLabel = tarDescLabel;
	}
}
