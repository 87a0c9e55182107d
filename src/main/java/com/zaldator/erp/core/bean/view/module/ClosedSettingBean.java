/*
 * A JSF view-scoped bean behind a screen that closes or reverts records of the ERP modules whose
 * closed setting is not automatic. At construction it reads the cached closed settings, picks a
 * beId and a module, and loads that module's handler class by reflection. Most data work is passed
 * to the handler through invokeMethod, with a map whose "action" key names the step: preparing
 * columns, loading rows, closing or reverting, relabeling, saving or loading a setting, and footer
 * cell rules. beId, module, settingMap, filterData and showTable are shared state, so a change of
 * beId or module is followed by updateModuleList, updateFilterData and then loadData, which
 * reloads the handler before it rebuilds the table.
 */
package com.zaldator.erp.core.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.bean.view.FrameController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FilterCriteriaDto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.dto.FrameRight;
import com.zaldator.core.share.dto.UserRightInfo;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.UserLib;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.Operators;
import com.zaldator.core.share.meta.search.SearchField;
import com.zaldator.core.share.meta.search.SearchFormatSrc;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.IMacBeanHelper;
import com.zaldator.erp.core.bean.view.MacBeanDelegate;
import com.zaldator.erp.core.share.interfaces.MenuFilter;
import com.zaldator.erp.core.share.meta.closedSetting.ClosedSetting;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.component.buttonselect.BtnSelectOption;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.config.MessComboOption;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "coreClosedSetting")
@ViewScoped
public class ClosedSettingBean extends ViewBean implements IMacBeanHelper {

	private static final long serialVersionUID = 1L;

	/**
	 * Id of the coreGenSetting record last saved or picked. It stays 0 until the save dialog
	 * returns OK or a record is chosen in the view dialog, and it is passed as dialogModuleId on
	 * the next save.
	 */
	private long setId = 0;
	private long beId;
	private List<BtnSelectOption> beList;
	private String module;
	private List<MessComboOption> moduleList;
	/**
	 * Grid table. Its columns come from the handler's prepareData result plus the fixed control
	 * columns added in prepareData.
	 */
	private SqlTable showTable;
	
	/**
	 * Created in initialized after prepareData. loadData calls its init, so it relies on
	 * initialized having run first.
	 */
	MacBeanDelegate beanDelegate;
	
	/**
	 * Current filter criteria. updateFilterData resets them, loadData turns them into query
	 * conditions, and saveSetting stores them as JSON.
	 */
	FilterGroupDto filterData = new FilterGroupDto();
	FilterFieldData filterFields = new FilterFieldData();
	/**
	 * Maps a module name to its filter search key. It holds only settings whose isAuto is false,
	 * and a menu appears in moduleList only if its module is a key here.
	 */
	private HashMap<String, String> settingMap = new HashMap<>();
	
	private String closedSettingXhtml = "";
	/**
	 * Handler instance built from the setting's getJsfClass. It is null when no class is
	 * configured or loading fails, and then invokeMethod returns null and every caller falls back
	 * to its own default.
	 */
	private Object closedSettingClass = null;
	
	/**
	 * Steps run in a fixed order. settingMap is filled first because the module filter reads it.
	 * beId is checked before the module list because rights are looked up per beId.
	 * updateClosedSetting runs last because it needs the chosen module.
	 */
	@PostConstruct
	public void initClosedSettingXhtml() {
		List<String> settingkeys = CawCache.getCache("erp_closedSetting").getKeys();
		for (String module : settingkeys) {
			ClosedSetting setting = (ClosedSetting) CawCache.getObject("erp_closedSetting", module);
			if(!setting.isAuto()) {
				settingMap.put(module, setting.getFilterSearch());
			}
		}
		beList = MacBeanUtil.createBeSelectList();
		beId = MacBeanUtil.getDefBeId();
		
		// If the stored default beId is not among the options, the first option is used instead.
		// For example, a default of 7 with options 3 and 5 gives beId 3.
		boolean match = false;
		for(BtnSelectOption comb : beList) {
			if(ConvertLib.toLong(comb.getValue()) == beId) {
				match = true;
				break;
			}
		}
		
		if(!match && beList != null && beList.size() > 0) {
			beId = ConvertLib.toLong(beList.get(0).getValue());
		}
		
		updateModuleList();
		
		updateClosedSetting();
	}
	
	/**
	 * Runs once the controller exists. It pushes beId to the FrameController, builds the filter
	 * for the chosen module, prepares the columns and only then creates the delegate.
	 */
	@Override
	protected void initialized() {
		super.initialized();
		
		if(controller instanceof FrameController) {
			((FrameController)controller).setBeId(beId);
		}
		
		updateFilterData();
		
		prepareData();
		
		beanDelegate = new MacBeanDelegate(this);
	}
	
	/**
	 * The handler's table is passed through genEmptyTable and then gets the control columns.
	 * closed and reverted are the ticks the user sets, closedFooter marks a row already closed,
	 * and hasRight gates editing in footerCellEditable.
	 */
	public void prepareData() {
		showTable = null;
		
		Map<String, Object> maps = new HashMap<String, Object>();
		maps.put("action", "prepareData");
		maps.put("controller", controller);
		maps.put("beId", beId);
		Object result = invokeMethod(maps);
		if(result != null && (result instanceof SqlTable)) {
			showTable = ((SqlTable)result).genEmptyTable();
		}
		
		if(showTable == null) {
			showTable = new SqlTable();
		}

		showTable.addField(new SqlTableField("closed", Boolean.class));
		showTable.addField(new SqlTableField("reverted", Boolean.class));
		showTable.addField(new SqlTableField("beId", long.class));
		showTable.addField(new SqlTableField("module", String.class));
		showTable.addField(new SqlTableField("moduleMess", String.class));
		showTable.addField(new SqlTableField("closedFooter", Boolean.class));
		showTable.addField(new SqlTableField("closedHeader", Boolean.class));
		showTable.addField(new SqlTableField("hasRight", Boolean.class));
	}
	
	public void updateModuleList() {
		// Rights are read once for the current user and captured by the filter below. beId is read
		// each time the filter runs.
		UserRightInfo urInfo = UserLib.getRight(CawContext.getUser().getUid());
		moduleList = MacBeanUtil.createModuleList(new MenuFilter() {
			private static final long serialVersionUID = 1L;

			@Override
            public boolean isMenuIncluded(String code) {
				// A menu is included only if its module has a manual closed setting and the user can
				// visit and save it. The user also needs the CloseTransaction right or menu-admin
				// status. Without right information, nothing is included.
				boolean flag = settingMap.containsKey(MacUtil.getModuleName(code)); // the menu's module (oldso of trdgSalesOrder)
				if(flag && urInfo != null) {
					FrameRight frameRight = urInfo.getFrameRight(code, beId);
					return (frameRight.isVisit() && frameRight.isSave()
							&& ((frameRight.withRight("CloseTransaction"))
									|| urInfo.isMenuAdmin()));
				}
				return false;
			}
		}, true, false);
		// The chosen module is always reset to the first allowed option, or to "" when none is
		// allowed. loadSetting re-applies a saved module after this call.
		if(moduleList != null && moduleList.size() > 0) {
			module = ConvertLib.toString(moduleList.get(0).getValue());
		} else {
			module = "";
		}
	}
	
	/**
	 * An empty module returns early and leaves the old filter untouched. Otherwise fields come
	 * from the module's search format, and the closed field is detected by key. "so.closed" gives
	 * "closed", "completed" gives "completed", and the last matching field in the list wins. The
	 * default filter then keeps only rows where that field equals "false".
	 */
	public void updateFilterData() {
		if(StringLib.isEmpty(module)) {
			return;
		}
		
		String closedField = "";
		FilterFieldData fieldInfo = new FilterFieldData();
		String stSearch = settingMap.get(module);
		SearchFormatSrc formatData = StLookupLib.getFormatSrc(stSearch);
		if(formatData != null) {
			List<SearchField> fields = formatData.getCondFields();
			if(fields != null && !fields.isEmpty()) {
				for(SearchField field : fields) {
					if(field.isFolder()) {
						fieldInfo.addField(FilterField.createGroup(field.getKey(), field.getParentKey(), field.getMess()));
					} else {
						fieldInfo.addField(FilterField.createField(field.getKey(), field.getParentKey(), field.getMess(), field.getPattern()));
					}
					
					if(MacUtil.isIn(field.getKey(), new String[]{"completed", "closed"})) {
						closedField = field.getKey();
					} else if(field.getKey().endsWith(".completed")) {
						closedField = "completed";
					} else if(field.getKey().endsWith(".closed")) {
						closedField = "closed";
					}
				}
			}
		}
		
		setFilterFields(fieldInfo);
		
		FilterGroupDto filterGroupDto = new FilterGroupDto();
		if(!StringLib.isEmpty(closedField)) {
			filterGroupDto.addCriteria(new FilterCriteriaDto(closedField, Operators.getOperator("equal"), "false"));
		}
		setFilterData(filterGroupDto);
	}
	
	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		super.lookupParameter(event);
		
		StParameter param = (StParameter) event.getSource();
		// Lookups of saved general settings are limited to the current beId and to closedSetting
		// records, with access and expiry checks switched on.
		if (param.getStSearch().equals("coreGenSetting")) {
			param.setCheckAccess(true);
			param.setCheckExpired(true);
			param.getAppendConds().add(ErpQueryUtil.simpleCond("beId", "=" ,beId +""));
			param.getAppendConds().add(ErpQueryUtil.simpleCond("ce01Module", "=" ,"closedSetting"));
		}
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
		
		String command = vae.getActionCommand();
        if (command.equals("refresh")) {
            loadData();
    	} else if (command.equals("langChanged")) {
			langChanged();
		} else if(MacUtil.isIn(command, new String[]{"close", "revert"})) {
			boolean selected = false;
			boolean warning4 = false;
			boolean warning5 = false;
			for(int i=1; i<=showTable.size(); i++) {
				if((command.equals("close") && showTable.getBoolean(i, "closed")) ||
						(command.equals("revert") && showTable.getBoolean(i, "reverted"))){
					selected = true;
					break;
				} else if(command.equals("close") && showTable.getBoolean(i, "reverted")) {
					warning4 = true;
				} else if(command.equals("revert") && showTable.getBoolean(i, "closed")) {
					warning5 = true;
				}
			}
			
			if(selected) {
				boolean isclosing = (command.equals("close") ? true : false);
				// The choice is kept in a controller variable because the confirmation answer
				// arrives later, in dialogCallback, under the dialog name "updateData".
				controller.setVariable("isclosing", isclosing);
				WebUtil.askif("updateData", null, CawGlobal.getMess("ce01_core.startXXXX").
						replace("%xxxx%", CawGlobal.getMess(isclosing ? "core.close" : "ce01_core.revert")),"");
				return;
			}
			
			// warning4 beats warning5, and type 1 means nothing was ticked. For example, pressing
			// close when one row has only reverted ticked shows closeWarning4.
			String warnType = warning4 ? "4" : (warning5 ? "5" :"1");
			WebUtil.showMessage(CawGlobal.getMess("ce01_core.closeWarning"+warnType));
		} else if(command.equals("saveSetting")) {
			CawDialog dialog = new CawDialog("/view/erp/core/dialog/saveGenSetting.faces");
			dialog.addParam("dialogModule", "coreGenSetting");
			dialog.addParam("dialogModuleId", setId);
			dialog.addParam("beId", beId);
			dialog.addParam("sourceMenu", "closedSetting");
			// The dialog gets the current option JSON, which the handler may enrich. On OK the
			// returned id becomes setId, so the next save passes it as dialogModuleId.
			dialog.addParam("optionJSON", saveSetting().toJSONString());
			dialog.setCallback(new DialogCallback() {
				private static final long serialVersionUID = -6857964033526056354L;

				@Override
				public void processAction(CawDialog dialog) {
					if (dialog.getCloseStatus().equals(DialogObject.DialogStatus.OK)) {
						setId =  ConvertLib.toLong(dialog.getReturn().getResult()); 
					}
				}
			});

			WebUtil.showDialog(dialog);
		} else if(command.equals("viewSetting")) {
			// The callback name "viewGenSetting" is handled in dialogCallback.
			MacWebUtil.browseData("coreGenSetting", false, "viewGenSetting");
		}
	}

	@Override
	public void dialogCallback(ViewActionEvent vae) {
		CawDialog dialog = (CawDialog) vae.getSource();
		String dialogName = dialog.getDialogName();
		
		// The YES answer reuses the isclosing flag stored by actionPerformed.
		if (dialogName.equals("updateData")) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				updateData((Boolean)controller.getVariable("isclosing"));
			}
		} else if("viewGenSetting".equals(dialogName)) {
			if(dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
				JSONObject obj = (JSONObject) dialog.getReturn().getResult();
				if(obj != null && obj.containsKey("id")) {
					setId = ConvertLib.toLong(obj.get("id"));
					SqlEntity entity = MacBeanUtil.readModuleEntity("coreGenSetting", setId);
					if(entity != null) {
						// The saved option JSON is read from the first row of the record's main
						// data. An empty value leaves the screen as it is.
						String optionStr = entity.getMainData().getValueStr(1, "optionJson");
						if(!StringLib.isEmpty(optionStr)) {
							JSONObject option = MacJSONUtil.jsonToObject(optionStr, JSONObject.class);
							loadSetting(option);
						}
					}
				}
			}
		}
	}

	@Override
	public boolean validateValue(ValidateEvent ve) {
		return super.validateValue(ve);
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
		
		UIComponent component = vce.getComponent();
		String id = component.getId();
		
		// After the beId changes, the new value is pushed to the controller, the client and the
		// stored default. The module list and filter are rebuilt, which resets module to the first
		// allowed option. loadData(false) then reloads the handler and columns without querying
		// rows.
		if(id.equals("beList")) {
			
			if(controller instanceof FrameController) {
				((FrameController)controller).setBeId(ConvertLib.toLong(vce.getNewValue()));
			}
			
			FacesUtil.getAssistant().addCallbackParam("beId", ConvertLib.toLong(vce.getNewValue()));
			WebUtil.update("@form", vce.getComponent());
			
			MacBeanUtil.setDefBeId(ConvertLib.toLong(vce.getNewValue()));
			updateModuleList();
			updateFilterData();
			WebUtil.update(new String[] {"mainHeader"});
			
			loadData(false);
	    }  else if(id.equals("moduleList")) {
			updateFilterData();
			WebUtil.update(new String[] {"mainHeader"});
			
	    	loadData(false);
	    }
	}

	@Override
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
		// The handler's answer wins when it is a Boolean. Otherwise closed is editable only on
		// rows not yet closed and reverted only on closed rows, both requiring hasRight. For
		// example, closedFooter true with hasRight true locks closed and opens reverted.
		Object result = invokeEditableMethod("footerCellEditable", tableName, columnName, rowIndex);
		if(result != null && result instanceof Boolean) {
			return (boolean)result;
		}
		
		if("showTable".equals(tableName)) {
			if(columnName.equals("closed")) {
				return !showTable.getBoolean(rowIndex, "closedFooter") && showTable.getBoolean(rowIndex, "hasRight");
			} else if(columnName.equals("reverted")) {
				return showTable.getBoolean(rowIndex, "closedFooter") && showTable.getBoolean(rowIndex, "hasRight");
			}
		}
		return false;
	}
	
	@Override
	public boolean footerCellVisible(String tableName, String columnName) {
		// No row applies here, so -1 is sent as the row index. Footers are visible unless the
		// handler says otherwise.
		Object result = invokeEditableMethod("footerCellVisible", tableName, columnName, -1);
		if(result != null && result instanceof Boolean) {
			return (boolean)result;
		}
		return true;
	}
	
	@Override
    public int getFooterNumberDecimal(String tableName, int rowIndex, String columnName) {
		Object result = invokeEditableMethod("getFooterNumberDecimal", tableName, columnName, rowIndex);
		if(result != null && result instanceof Integer) {
			return (int)result;
		}
		
        // -1 is returned when the handler gives no Integer.
        return -1;
    }
	
	@Override
    public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
		Object result = invokeEditableMethod("getFooterLookupType", tableName, columnName, rowIndex);
		if(result != null && result instanceof String) {
			return (String)result;
		}
		// The tranId column looks up against the module stored in the same row.
		if(tableName.equals("showTable") && columnName.equals("tranId")) {
			return showTable.getValueStr(rowIndex, "module");
		}

		return "";
	}

	@Override
	public Map<String, EditTableModel> getEditTableModels() {
		// Table models live in the controller variable "cawTableModel". The result is null until
		// that variable is set.
		Serializable tableModels = controller.getVariable("cawTableModel");
		return tableModels == null ? null : (Map<String, EditTableModel>) tableModels;
	}
	
	public long getBeId() {
		return beId;
	}

	public void setBeId(long beId) {
		this.beId = beId;
	}

	public List<BtnSelectOption> getBeList() {
		return beList;
	}

	public void setBeList(List<BtnSelectOption> beList) {
		this.beList = beList;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}
	
	public List<MessComboOption> getModuleList() {
		return moduleList;
	}

	public void setModuleList(List<MessComboOption> moduleList) {
		this.moduleList = moduleList;
	}

	public void setShowTable(SqlTable showTable) {
		this.showTable = showTable;
	}

	public SqlTable getShowTable() {
		return showTable;
	}

	/* FilterList */
	public FilterGroupDto getFilterData() {
		return filterData;
	}
	
	public void setFilterData(FilterGroupDto filterData) {
		this.filterData = filterData;
	}
	
	public FilterFieldData getFilterFields() {
		return filterFields;
	}
	
	public void setFilterFields(FilterFieldData filterFields) {
		this.filterFields = filterFields;
	}
	
	public String getClosedSettingXhtml() {
		return closedSettingXhtml;
	}

	public void setClosedSettingXhtml(String closedSettingXhtml) {
		this.closedSettingXhtml = closedSettingXhtml;
	}

	public void loadData() {
		loadData(true);
	}
	
	/**
	 * An empty module returns before anything is cleared. The handler is reloaded first because
	 * the module may have changed, and then the columns are rebuilt.
	 */
	public void loadData(boolean refresh) {
		if(StringLib.isEmpty(module)) {
			return;
		}
		
		if(getTableModel("showTable") != null) {
			getTableModel("showTable").clear();
		}
		
		updateClosedSetting();
		
		prepareData();
		
		if(refresh) {
			long uId = CawContext.getUser().getUid();
			String stSearch = settingMap.get(module);
			// The id list starts with "-1" so it is never empty. For example, search hits 12 and
			// 15 give "-1,12,15", which is passed to the handler as a StringBuffer.
			StringBuffer footerIds = new StringBuffer("-1");
			List<FormatCond> conds = StLookupLib.filter2Cond(filterData);
			conds.add(MacUtil.simpleCond("beId", "=" ,beId +""));
			
			// The search uses the module's filter search key with the current filter conditions
			// plus the beId condition.
			SqlTable footerlist = ErpQueryUtil.searchWsData(0l, stSearch, ListLib.newList(), conds);
			if(footerlist != null && footerlist.size() > 0) {
				for(int i=1; i<=footerlist.size(); i++) {
					footerIds.append("," + footerlist.getLong(i, "id"));
				}
			}
			
			Map<String, Object> maps = new HashMap<String, Object>();
			maps.put("action", "loadData");
			maps.put("beId", beId);
			maps.put("uId", uId);
			maps.put("module", module);
			maps.put("footerIds", footerIds);
			maps.put("controller", controller);
			Object result = invokeMethod(maps);
			// A table returned by the handler replaces the rows in showTable, which keeps the
			// columns built by prepareData.
			if(result != null && (result instanceof SqlTable)) {
				showTable.clear();
				SqlTableLib.append(showTable, (SqlTable)result);
			}
		}
		
		WebUtil.update(new String[] {"mainTab"});
		beanDelegate.init();
	}
	
	/**
	 * The handler receives the whole table with the user's ticks. A returned table replaces
	 * showTable as a whole.
	 */
	public void updateData(boolean isclosing) {
		Map<String, Object> maps = new HashMap<String, Object>();
		maps.put("action", "updateData");
		maps.put("isclosing", isclosing);
		maps.put("showTable", showTable);
		Object result = invokeMethod(maps);
		if(result != null && (result instanceof SqlTable)) {
			showTable = (SqlTable) result;
		}
		WebUtil.update(new String[] {"mainTab"});
	}
	
	public void langChanged() {
		// The beId options are rebuilt only when the dept desc text is localized. Row labels are
		// refreshed by the handler.
		if(MessLib.isUseI18n("dept", "desc")) {
			beList = MacBeanUtil.createBeSelectList();
		}
		
		Map<String, Object> maps = new HashMap<String, Object>();
		maps.put("action", "langChanged");
		maps.put("showTable",showTable);
		Object result = invokeMethod(maps);
		if(result != null && (result instanceof SqlTable)) {
			showTable = (SqlTable) result;
		}
		WebUtil.update(new String[] {"mainTab"});
	}
	
	/**
	 * If the cache has no setting for the module, the previous xhtml and handler stay in place. A
	 * configured class is created through its no-argument constructor, and any failure leaves the
	 * handler null.
	 */
	public void updateClosedSetting() {
		if(StringLib.isEmpty(module)) {
			return;
		}
		ClosedSetting setting = (ClosedSetting) CawCache.getObject("erp_closedSetting", module);
		if(setting != null) {
			setClosedSettingXhtml(setting.getJsfXhtml());
			String jsfClass = setting.getJsfClass();
			if(!StringLib.isEmpty(jsfClass)) {
				Class<?> classz;
				try {
					classz = Class.forName(jsfClass);
					closedSettingClass = classz.newInstance();
				} catch (Exception e) {
					e.printStackTrace();
					closedSettingClass = null;
				}
			} else {
				closedSettingClass = null;
			}
		}
		
		if(WebUtil.isDebug() && closedSettingClass == null) {
			WebUtil.showMessage("closedSettingClass is null");
		}
	}
	
	/**
	 * getDeclaredMethod finds only an invokeMethod(Map) declared on the handler's own class, not
	 * an inherited one. A failure returns null, the same as having no handler, so callers cannot
	 * tell the two apart.
	 */
	public Object invokeMethod(Map<String, Object> maps) {
		if(closedSettingClass != null) {
			try {
				Method method = closedSettingClass.getClass().getDeclaredMethod("invokeMethod", Map.class);
				return method.invoke(closedSettingClass, maps);
			} catch (Exception e) {
				e.printStackTrace();
				if(WebUtil.isDebug()) {
					WebUtil.showMessage("invokeMethod Exception");
				}
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Packs a grid query into the action map. rowIndex is -1 when the query concerns no row.
	 */
	public Object invokeEditableMethod(String actionName, String tableName, String columnName, int rowIndex) {
		Map<String, Object> maps = new HashMap<String, Object>();
		maps.put("action", actionName);
		maps.put("tableName", tableName);
		maps.put("columnName", columnName);
		maps.put("rowIndex", rowIndex);
		
		return invokeMethod(maps);
	}
	
	/**
	 * The default option holds beId, module and the filter as a JSON string. A JSONObject returned
	 * by the handler replaces it entirely.
	 */
	public JSONObject saveSetting() {
		JSONObject option = new JSONObject();
		option.put("beId", beId);
		option.put("module", module);
		option.put("filterData", MacJSONUtil.objectToJson(filterData));
		
		Map<String, Object> maps = new HashMap<String, Object>();
		maps.put("action", "saveSetting");
		maps.put("option",option);
		Object result = invokeMethod(maps);
		if(result != null && (result instanceof JSONObject)) {
			return (JSONObject)result;
		}
		
		return option;
	}
	
	/**
	 * Follows the same order as construction: check beId against the options, rebuild the module
	 * list, then check the saved module. If the saved module is no longer offered, the first one
	 * is used and the saved filter is dropped in favor of the default from updateFilterData.
	 */
	public void loadSetting(JSONObject option) {
		beId = option.getLong("beId");
		boolean match = false;
		for(BtnSelectOption comb : beList) {
			if(ConvertLib.toLong(comb.getValue()) == beId) {
				match = true;
				break;
			}
		}
		
		if(!match && beList != null && beList.size() > 0) {
			beId = ConvertLib.toLong(beList.get(0).getValue());
		}
		
		updateModuleList();
		
		module = option.getString("module");
		match = false;
		for(MessComboOption comb : moduleList) {
			if(ConvertLib.toString(comb.getValue()).equals(module)) {
				match = true;
				break;
			}
		}
		
		if(!match && moduleList != null && moduleList.size() > 0) {
			module = ConvertLib.toString(moduleList.get(0).getValue());
		}
		
		updateFilterData();
		if(match) {
			filterData = MacJSONUtil.jsonToObject(option.getString("filterData"), FilterGroupDto.class);
		}
		
		updateClosedSetting();
		
		Map<String, Object> maps = new HashMap<String, Object>();
		maps.put("action", "loadSetting");
		maps.put("option", option);
		// The handler gets the saved option to restore its own part. Its return value is ignored.
		invokeMethod(maps);
		
		WebUtil.update(new String[]{"mainView"});
	}
}
