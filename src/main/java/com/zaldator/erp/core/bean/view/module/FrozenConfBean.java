/*
 * Backs a view-scoped screen that configures, per business entity, which frozen types and which
 * date columns apply to each module, plus the per-language captions of the frozen types. Loading
 * fills the entity's frozentype rows from a cache, fetches their captions into messConfig, adds
 * one checkbox column per active frozen type to the frozenConf edit table, and copies the
 * service's per-module settings into showTable. The user edits showTable through that table and
 * the date-column lookup dialog. Before saving, showTable is flattened back into the frozensetting
 * and frozenfieldsetting entity tables, and the edited captions are saved to mymess.
 */
package com.zaldator.erp.core.bean.view.module;

import com.zaldator.CawContext;
import com.zaldator.bean.util.SqlTableDataUtil;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.EntityLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.general.MessLocal;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.config.Option;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

import org.apache.http.HttpResponse;

@ManagedBean(name = "coreFrozenConf")
@ViewScoped
public class FrozenConfBean extends MacModuleBean {
	private static final long serialVersionUID = -4156526340133594550L;

	/**
	 * One row per module: fixed string columns from initialized(), plus frozenType_<id> boolean
	 * columns and modify-audit columns that updateEditTable() adds; it backs the frozenConf edit
	 * table and is never saved directly.
	 */
	private SqlTable showTable;
	private List<MyMessLang> langList;
	/**
	 * Message records keyed by code "ce01_core.frozenType_<code>" with one column per language
	 * key; starts empty, is replaced by initMessConfig() and edited by changeMess().
	 */
	private SqlTable messConfig;

	public FrozenConfBean() {
		// Copies the configured i18n languages once, so the language columns stay the same for the
		// bean's lifetime.
		langList = new ArrayList<MyMessLang>();
		MessInfo info = MessLib.getMessInfo();
		for (MyMessLang lang : info.getI18nLangList()) {
			langList.add(lang);
		}
		messConfig = new SqlTable();
	}

	@Override
	public void initialized() {
		super.initialized();
		// Only the fixed columns are created here; "dateList" holds "table.column" entries joined
		// by ";", and "dateListMess" holds their captions in the same order.
		showTable = new SqlTable();
		showTable.addField(new SqlTableField("moduleGroupMess", String.class));
		showTable.addField(new SqlTableField("moduleMess", String.class));
		showTable.addField(new SqlTableField("module", String.class));
		showTable.addField(new SqlTableField("date", String.class));
		showTable.addField(new SqlTableField("dateList", String.class));
		showTable.addField(new SqlTableField("dateListMess", String.class));
		// Registers the inner listener so a select-all click in frozenConf marks the page as
		// modified.
		getTableModel("frozenConf").addListener(new ActionListener());
	}

	@Override
	public void afterCreated(ModuleAction action) {
		// At most one frozen configuration is kept per business entity: if a mainfrozentype record
		// for this beId exists, it is opened instead of creating a new one.
		SqlTable mainfrozentype = ErpQueryUtil.searchDataByCond("mainfrozentype", "beId = " + getBeId());

		if (mainfrozentype != null && mainfrozentype.size() > 0) {
			// Only the first matching record is used.
			Long id = mainfrozentype.getLong(1, "id");
			getModuleController().readRecord(id);
			WebUtil.update(new String[] { "mainView" });
		} else {
			super.afterCreated(action);
			prepareData(action);
		}
	}

	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);

		// Data is rebuilt only when the read action carries a true status flag; otherwise the read
		// keeps what is already loaded.
		if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
			prepareData(action);
		}
	}

	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);

		prepareData(action);
	}

	private void prepareData(ModuleAction action) {
		// Adds one String column per language key to frozentype so the caption cells can be edited
		// there, then empties the table and refills it from the cached frozen types.
		final SqlTable frozentype = getEntity().getData("frozentype");
		for (int i = 0; i < langList.size(); i++) {
			frozentype.addField(new SqlTableField(langList.get(i).getKey(), String.class));
		}
		frozentype.clear();
		this.showTable.clear();
		final SqlTable myfrozentype = (SqlTable) CawCache.getObject("erp_frozenType", 0L);
		if ((myfrozentype != null) && (myfrozentype.size() > 0)) {
			SqlTableLib.append(frozentype, myfrozentype);
		}

		// Order matters: initMessConfig() needs the frozentype codes, updateEditTable() needs both
		// the codes and messConfig, and updateEditTable() must run before the rows are copied so
		// showTable already has its frozenType_<id>, modifyDate and modifyUid fields.
		this.initMessConfig();
		this.updateEditTable();

		final SqlTable showData = ErpQueryUtil.getWsData("erp/frozen/getConfSetting/" + getBeId());
		if (showData != null && showData.size() > 0) {
			for (int rec = 1; rec <= showData.size(); rec++) {
				SqlTableLib.copyRow(rec, showData, this.showTable);
				// The "date" cell shows the edit caption; clicking it sends the "date" command
				// that opens the column lookup in actionPerformed().
				this.showTable.setValue(rec, "date", CawGlobal.getMess("core.edit"));
				MacBeanUtil.setModifyField(this.showTable, rec, false);
			}
			this.updateLabel();
		}
		MacBeanUtil.customizedBeSelect(this.getModule(), this.getBeId());
		// Exposes "sf" to the page: true for a super user or when flag "j" is enabled.
		this.setVariable("sf", MacUtil.isSuperUser() || SFUtil.isFlagEnable("j"));
	}

	@Override
	public boolean beforeSaveAction(ModuleAction action) {
		// Converts the edited language columns into the entity's i18n JSON form first, using the
		// frozenType module definition.
		EntityLib.i18nFieldToJson(getEntity(), CawGlobal.getModule("frozenType"), false);

		final SqlTable frozentype = getEntity().getData("frozentype");
		final SqlTable frozenSetting = getEntity().getData("frozensetting");
		final SqlTable frozenFieldSetting = getEntity().getData("frozenfieldsetting");
		// Both setting tables are rebuilt from scratch on every save, so any row not checked in
		// showTable is dropped.
		frozenSetting.clear();
		frozenFieldSetting.clear();

		for (int rec = 1; rec <= this.showTable.size(); rec++) {
			final String module = this.showTable.getString(rec, "module");

			for (int index = 1; index <= frozentype.size(); index++) {
				// Expired frozen types are skipped, so a module keeps no setting for them even if
				// its old checkbox value was true.
				if (frozentype.getBoolean(index, "expired")) {
					continue;
				}

				// The column may be missing when a frozen type had no code when the table was
				// built; such types produce no setting.
				if (this.showTable.isFieldExist("frozenType_" + frozentype.getLong(index, "id"))) {
					if (this.showTable.getBoolean(rec, "frozenType_" + frozentype.getLong(index, "id"))) {
						frozenSetting.addRow();
						frozenSetting.setValue(frozenSetting.size(), "beId", getBeId());
						frozenSetting.setValue(frozenSetting.size(), "module", module);
						frozenSetting.setValue(frozenSetting.size(), "frozenTypeId",
								frozentype.getLong(index, "id"));
					}
				}
			}

			final Map<String, String> dateMap = new HashMap<String, String>();
			// Each entry must be "table.column". For example "maintrn.tDate;trnitem.dueDate" gives
			// two rows: (maintrn, tDate) and (trnitem, dueDate). Empty entries, such as those from
			// an empty dateList, are skipped.
			final String[] dateList = this.showTable.getString(rec, "dateList").split(";");
			for (final String key : dateList) {
				if (!StringLib.isEmpty(key)) {
					final String tableName = key.replace(".", ";").split(";")[0];
					final String columnName = key.replace(".", ";").split(";")[1];
					frozenFieldSetting.addRow();
					frozenFieldSetting.setValue(frozenFieldSetting.size(), "beId", getBeId());
					frozenFieldSetting.setValue(frozenFieldSetting.size(), "module", module);
					frozenFieldSetting.setValue(frozenFieldSetting.size(), "tableName", tableName);
					frozenFieldSetting.setValue(frozenFieldSetting.size(), "columnName", columnName);
					// Every field row of a module carries that module row's last-modify date and
					// user.
					frozenFieldSetting.setValue(frozenFieldSetting.size(), "modifyDate",
							this.showTable.getValue(rec, "modifyDate"));
					frozenFieldSetting.setValue(frozenFieldSetting.size(), "modifyUid",
							this.showTable.getValue(rec, "modifyUid"));
					dateMap.put(key, key);
				}
			}
		}

		return true;
	}

	@Override
	public void beforeSave(final ModuleAction action) {
		super.beforeSave(action);
		// Captions are saved only when messConfig holds rows. The MessEJB refresh then lets the
		// new texts take effect; a failure there is logged and does not stop the save.
		if (messConfig != null && messConfig.size() > 0) {
			SqlTableDataUtil.save("mymess", messConfig);
			try {
				MessLocal messEJB = JNDILocator.getInstance().lookupEJB("MessEJB", MessLocal.class);
				messEJB.updateMess();
			} catch (Exception e) {
				CawLog.logException(e);
			}
		}
	}

	@Override
	public String getMTName() {
		return "";
	}

	public void actionPerformed(final ViewActionEvent vae) {
		super.actionPerformed(vae);

		// Commands from the frozenConf table act on the row under the current cell; the other
		// commands are page-level.
		if (vae.getComponent().getId().equals("frozenConf")) {
			final EditTable eTable = (EditTable) vae.getComponent();
			final int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

			if (vae.getActionCommand().equals("date")) {
				MacWebUtil.browseData(eTable, "date", rowIndex);
			} else if (vae.getActionCommand().equals("clearDate")) {
				// The modified flag is raised only when there was a date list to clear, but the
				// row is cleared and marked modified in either case.
				if (!this.showTable.getString(rowIndex, "dateList").isEmpty()) {
					this.setVariable("modified", true);
					FacesAssistant.getCurrentInstance()
							.execute("if(myFrame) {myFrame.setModified(true);}");
				}
				this.showTable.setValue(rowIndex, "dateList", "");
				this.showTable.setValue(rowIndex, "dateListMess", "");
				MacBeanUtil.setModifyField(this.showTable, rowIndex);
				// The cell row id must be set before firing the row update so the table redraws
				// the cleared row.
				eTable.setCellRowid(this.getTableModel("frozenConf").getRowId(rowIndex));
				eTable.fireTableRowUpdate(eTable.getCellRowid());

			}
		} else if (vae.getActionCommand().equals("langChanged")) {
			// After a language switch, the date captions are rebuilt in the new language and the
			// table is reloaded to show them.
			this.updateLabel();
			MacWebUtil.reloadEditTable("frozenConf");
		} else if (vae.getActionCommand().equals("openForzenPeriod")) {
			final Map<String, Object> paras = new HashMap<String, Object>();
			paras.put("beId", getBeId());
			// Opens the frozen period screen for the same business entity.
			WebUtil.openFrame("coreFrozenPeriod", paras);
		}
	}

	@Override
	public boolean validateValue(final ValidateEvent ve) {
		final UIComponent component = ve.getComponent();
		if (component.getId().equals("frozentype")) {
			final EditTable eTable = (EditTable) ve.getComponent();
			final int index = MacWebUtil.getEditTableRowIndex(eTable);

			// Empty codes are not checked. A non-empty code must not match the code of any other
			// frozentype row; the edited row itself is excluded by its index.
			if (eTable.getCellColumnName().equals("code") && !StringLib.isEmpty(ConvertLib.toString(ve.getNewValue()))) {
				final SqlTable chkTable = getEntity().getData("frozentype");
				for (int i = 1; i <= chkTable.size(); i++) {
					if (i != index && chkTable.getValue(i, "code").equals(ve.getNewValue())) {
						MacWebUtil.addDuplicatedMessage(ve.getComponent(), "code");
						return false;
					}
				}
			}

		}
		return super.validateValue(ve);
	}

	@Override
	public void valueChange(final ValueChangeEvent vce) {
		super.valueChange(vce);

		final UIComponent component = vce.getComponent();
		if (component.getId().equals("frozentype")) {
			final EditTable eTable = (EditTable) component;
			final int index = MacWebUtil.getEditTableRowIndex(eTable);

			// The expiry user and date are stamped only when expired is switched on.
			if (eTable.getCellColumnName().equals("expired") && ConvertLib.toBoolean(vce.getNewValue())) {
				getEntity().getData("frozentype").setValue(index, "expiredUid", CawContext.getUser().getUid());
				getEntity().getData("frozentype").setValue(index, "expiredDate", DateLib.getCurDate());
			}

			// keep the edited value in the frozen type's message record
			final SqlTable frozentype = getEntity().getData("frozentype");
			// Each edited language cell of a frozen type is written to its message record, keyed by
			// the column name. Other columns are not written to messConfig. A
			// null new value throws an exception here.
			for (final MyMessLang lang : langList) {
				if (lang.getKey().equals(eTable.getCellColumnName())) {
					changeMess(frozentype.getValueStr(index, "code"), eTable.getCellColumnName(), vce.getNewValue().toString());
				}
			}

		} else if (component.getId().equals("frozenConf")) {
			final EditTable eTable = (EditTable) component;
			final int index = MacWebUtil.getEditTableRowIndex(eTable);

			// Any edit in a module row marks that row as modified.
			MacBeanUtil.setModifyField(this.showTable, index);
		}
	}

	@Override
	public void lookupParameter(final LookupDecorateEvent event) {
		final StParameter param = (StParameter) event.getSource();
		final int index = event.getLookupAction().getRowIndex();

		super.lookupParameter(event);

		// Narrows the date-column lookup to the current database schema, datetime columns, columns
		// other than the listed audit dates, and tables of the row's module.
		if (event.getComponentId().equals("frozenConf") && param.getStSearch().equals("columnList")) {
			param.getAppendConds().add(
					ErpQueryUtil.simpleCond("tableSchema", "=", CawLib.getConfig("caw.database.dbname")));
			param.getAppendConds().add(ErpQueryUtil.simpleCond("dataType", "=", "datetime"));
			param.getAppendConds().add(ErpQueryUtil.simpleCond("columnName", " not in ",
					"'statusModifyDate','lastModifyDate','createDate','expiredDate'"));
			// For example, a module with tables maintrn and trnitem gives the condition tableName
			// in 'maintrn','trnitem'; the last comma is trimmed. If the module is unknown, no
			// table condition is added.
			final Module module = CawGlobal.getModule(this.showTable.getString(index, "module"));
			if (module != null) {
				// The module name and beId are published as variables for use by the lookup.
				this.setVariable("curModuleName", module.getName());
				this.setVariable("curBeId", getBeId());
				String tableName = "";
				for (final String key : module.getTable().keySet()) {
					tableName += "'" + key + "',";
				}
				if (tableName.length() > 0) {
					tableName = tableName.substring(0, tableName.length() - 1);
				}
				param.getAppendConds().add(ErpQueryUtil.simpleCond("tableName", "in", tableName));
			}
		}

	}

	@Override
	public void dialogCallback(final ViewActionEvent vae) {
		super.dialogCallback(vae);

		final CawDialog dialog = (CawDialog) vae.getSource();

		if ("tablelookup".equals(dialog.getDialogName())) {
			final Map<String, Object> params = (Map<String, Object>) getModuleController().getVariable("browseDataParam");
			// Reacts only to an OK close of a table lookup that was opened for a frozenConf date
			// cell; the row index comes back in the browse parameters.
			if ((params != null) && params.containsKey("from")
					&& params.get("from").equals("frozenConf_date")
					&& dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
				final int rowIndex = Integer.parseInt(params.get("rowIndex").toString());

				final Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
				final SqlTable lookupResult = (SqlTable) retMap.get("data");
				if ((lookupResult != null) && (lookupResult.size() > 0)) {
					String dateList = "";
					String dateListMess = "";
					// Builds the stored list and the caption list in the same order; three picked
					// columns give "t1.c1;t2.c2;t3.c3" and three matching captions.
					for (int rec = 1; rec <= lookupResult.size(); rec++) {
						dateList += lookupResult.getString(rec, "tableName") + "."
								+ lookupResult.getString(rec, "columnName") + ";";
						dateListMess += getColumnMess(lookupResult.getString(rec, "tableName"), lookupResult.getString(rec, "columnName")) + ";";
					}
					if (dateList.length() > 0) {
						dateList = dateList.substring(0, dateList.length() - 1);
					}
					if (dateListMess.length() > 0) {
						dateListMess = dateListMess.substring(0, dateListMess.length() - 1);
					}
					// The row is marked modified only when the stored list really changed, while
					// the page-level modified flag is raised after any OK pick.
					final boolean dataChange = !this.showTable.getString(rowIndex, "dateList").equals(dateList);
					this.showTable.setValue(rowIndex, "dateList", dateList);
					this.showTable.setValue(rowIndex, "dateListMess", dateListMess);
					if (dataChange) {
						MacBeanUtil.setModifyField(this.showTable, rowIndex);
					}

					final EditTable eTable = (EditTable) WebUtil.findComponent("frozenConf");
					eTable.setCellRowid(this.getTableModel("frozenConf").getRowId(rowIndex));
					eTable.fireTableRowUpdate(eTable.getCellRowid());

					MacWebUtil.partialUpdateEditTable(eTable);

					this.setVariable("modified", true);
					FacesAssistant.getCurrentInstance().execute("if(myFrame) {myFrame.setModified(true);}");
				}
			}
		}
	}

	/**
	 * Rebuilds the dynamic columns of frozenConf to match the current frozen types, and fills the
	 * language captions of frozentype from messConfig.
	 */
	private void updateEditTable() {
		final EditTable eTable = (EditTable) WebUtil.findComponent("frozenConf");
		final List<String> fieldsName = this.showTable.getFieldsName();
		for (int i = 0; i < fieldsName.size(); i++) {
			final String colname = fieldsName.get(i);
			// First hides every existing frozen type column; the loop below shows again only the
			// active ones, so expired or code-less types stay hidden.
			if (colname.startsWith("frozenType_")) {
				if (eTable.getColumn(colname) != null) {
					eTable.getColumn(colname).addAttribute("sysColumn", true);
				}
			}
		}

		final SqlTable frozentype = getEntity().getData("frozentype");
		for (int rec = 1; rec <= frozentype.size(); rec++) {
			if (frozentype.getBoolean(rec, "expired") || frozentype.getString(rec, "code").isEmpty()) {
				continue;
			}

			// A column and its boolean showTable field are created only once per frozen type id
			// and are reused on later rebuilds.
			Option column = eTable.getColumn("frozenType_" + frozentype.getLong(rec, "id"));
			if (column == null) {
				column = new Option("tableColumn");
				column.addAttribute("columnName", "frozenType_" + frozentype.getLong(rec, "id"));
				// The header caption is the message key built from the type's code, the same key
				// format used in messConfig.
				column.addAttribute("label", "ce01_core.frozenType_" + frozentype.getString(rec, "code"));
				column.addAttribute("edittype", "cawCheckbox");
				column.addAttribute("allowSelectAll", "true");
				eTable.addOption(column);
				this.showTable.addField(new SqlTableField("frozenType_" + frozentype.getLong(rec, "id"), Boolean.class));
			}
			column.addAttribute("sysColumn", false);

			// fill the per-language captions from the message config
			final SqlTable tempMess = getMessConfig(messConfig, frozentype.getString(rec, "code"));

			// Copies the caption of each language from the matching message record; types with no
			// record keep their language cells empty after the earlier clear().
			if (tempMess != null && tempMess.size() > 0) {
				for (int messCount = 0; messCount < langList.size(); messCount++) {
					final String tempMessKey = langList.get(messCount).getKey();
					frozentype.setValue(rec, tempMessKey, tempMess.getString(1, tempMessKey));
				}
			}

		}

		Option column = eTable.getColumn("modifyDateStr");
		if (column == null) {
			column = new Option("tableColumn");
			column.addAttribute("columnName", "modifyDateStr");
			column.addAttribute("label", "core.lastModifyDate");
			column.addAttribute("edittype", "cawText");
			column.addAttribute("pattern", "char40");
			eTable.addOption(column);
			// modifyDate is added together with the modifyDateStr column, so both fields exist
			// from the first build on.
			this.showTable.addField(new SqlTableField("modifyDate", Date.class));
			this.showTable.addField(new SqlTableField("modifyDateStr", String.class));
		}
		column.addAttribute("sysColumn", false);

		column = eTable.getColumn("modifyUid");
		if (column == null) {
			column = new Option("tableColumn");
			column.addAttribute("columnName", "modifyUid");
			column.addAttribute("label", "core.lastModifyUid");
			column.addAttribute("edittype", "cawLookup");
			column.addAttribute("pattern", "simpleUser");
			eTable.addOption(column);
			this.showTable.addField(new SqlTableField("modifyUid", Long.class));
		}
		column.addAttribute("sysColumn", false);

		eTable.getColumnInfo();
	}
	/**
	 * Recomputes every row's caption list from its stored "table.column" entries in the current
	 * language; entries without a dot are dropped.
	 */
	private void updateLabel() {
		for (int rec = 1; rec <= showTable.size(); rec++) {
			String dateListMess = "";
			final String[] fieldList = this.showTable.getValueStr(rec, "dateList").split(";");
			for (final String field : fieldList) {
				if (field.contains(".")) {
					final String[] array = field.replace(".", ";").split(";");
					// For example "maintrn.tDate" is split into table "maintrn" and column "tDate"
					// for the caption lookup.
					dateListMess += getColumnMess(array[0], array[1]) + ";";
				}
			}
			if (dateListMess.length() > 0) {
				dateListMess = dateListMess.substring(0, dateListMess.length() - 1);
			}
			this.showTable.setValue(rec, "dateListMess", dateListMess);
			this.showTable.setValue(rec, "date", CawGlobal.getMess("core.edit"));
		}
	}

	@Override
	public boolean beforeFooterAddRow(final String tableName, final int rowIndex) {
		// Module rows come only from the loaded settings, so rows can't be added to frozenConf.
		if (tableName.equals("frozenConf")) {
			return false;
		}
		return true;
	}

	@Override
	public boolean beforeFooterDelete(final String tableName, final int rowIndex) {
		if (tableName.equals("frozentype")) {
			// Frozen types flagged sysUse can't be deleted; module rows in frozenConf can never be
			// deleted.
			return !getEntity().getData("frozentype").getBoolean(rowIndex, "sysUse");
		} else if (tableName.equals("frozenConf")) {
			return false;
		}
		return true;
	}

	@Override
	public boolean footerCellEditable(final String tableName, final int rowIndex, final String columnName) {
		if (tableName.equals("frozentype")) {
			// For sysUse frozen types, the code, update type and built-in description columns are
			// locked.
			if (this.isIn(columnName, "code", "updType", "desc_" + MessLib.sys_en,
					"desc_" + MessLib.sys_tw,
					"desc_" + MessLib.sys_cn)) {
				return !getEntity().getData("frozentype").getBoolean(rowIndex, "sysUse");
			}
		} else if (tableName.equals("frozenConf")) {
			// Date caption and audit columns are read-only; the "date" cell acts as a button
			// instead.
			if (this.isIn(columnName, "modifyDate", "modifyUid", "modifyDateStr", "date")) {
				return false;
			}
		}
		return super.footerCellEditable(tableName, rowIndex, columnName);
	}

	@Override
	public boolean footerActionEnable(final String tableName, final int rowIndex, final String columnName,
			final String action) {
		if (tableName.equals("frozentype") && action.equals("delRow")) {
			// Disables the delete-row action on sysUse frozen types, in line with
			// beforeFooterDelete().
			return !getEntity().getData("frozentype").getBoolean(rowIndex, "sysUse");
		}
		return super.footerActionEnable(tableName, rowIndex, columnName, action);
	}

	public void setShowTable(final SqlTable showTable) {
		this.showTable = showTable;
	}

	public SqlTable getShowTable() {
		return this.showTable;
	}

	/**
	 * Builds a column caption from the data dictionary cache; the table must be present in
	 * ddCache. A found column in a table whose name contains "main", or one flagged
	 * frozenConfDate, gets only its own caption. Otherwise the table caption from its first "(" is
	 * appended: column "Due Date" in table "Item (Sales)" gives "Due Date (Sales)". If the table
	 * caption has no "(" or starts with one, the whole table caption is appended.
	 */
	public String getColumnMess(final String tableName, final String columnName) {
		final DdTable table = (DdTable) CawCache.getObject("ddCache", tableName);
		final DdColumn column = table.getColumn().get(columnName);
		if ((column != null) && (tableName.indexOf("main") >= 0)) {
			return CawGlobal.getMess(column.getMess());
		} else if ((column != null) && ConvertLib.toBoolean(column.getParam("frozenConfDate"))) {
			return CawGlobal.getMess(column.getMess());
		} else {
			final String tableMess = CawGlobal.getMess(table.getMess());
			final int index = tableMess.indexOf("(");
			if (column == null) {
				// Columns missing from the dictionary get a caption only for lot expiry or lot
				// date attribute names; any other missing column gives "".
				if (columnName.equals("lotnoExpDate")) {
					return CawGlobal.getMess("ce01_trdg.expDate") + " "
							+ tableMess.substring(index > 0 ? index : 0);
				} else if (columnName.startsWith("lotnoDateAttr")) {
					return CawGlobal.getMess("ce01_trdg." + columnName + "Label") + " "
							+ tableMess.substring(index > 0 ? index : 0);
				} else {
					return "";
				}
			} else {
				return CawGlobal.getMess(column.getMess()) + " "
						+ tableMess.substring(index > 0 ? index : 0);
			}
		}
	}

	/**
	 * Listens to frozenConf table actions and raises both the bean's and the browser frame's
	 * modified flag on a select-all change.
	 */
	class ActionListener implements TableActionListener, Serializable {

		private static final long serialVersionUID = -6540774287202706505L;

		@Override
		public void afterAction(final TableAction action) {
			if (action.getActionType().equals(TableAction.ActionType.selectAllChange)) {
				FrozenConfBean.this.setVariable("modified", true);
				FacesAssistant.getCurrentInstance().execute("if(myFrame) {myFrame.setModified(true);}");
			}
		}
	}

	@Override
	public void afterFooterAction(final String tableName, final TableAction.ActionType actionType) {
		super.afterFooterAction(tableName, actionType);

		// A select-all on expired stamps or clears the expiry user and date of every frozentype
		// row, unlike a single-cell change, which only stamps.
		if (tableName.equals("frozentype")) {
			final UIComponent comp = WebUtil.findComponent("frozentype");

			if ((comp != null) && (comp instanceof EditTable)) {
				final EditTable eTable = (EditTable) comp;
				final String columnName = eTable.getCellColumnName();
				final SqlTable data = getEntity().getData(tableName);

				if (actionType.equals(TableAction.ActionType.selectAllChange)) {
					if (columnName.equals("expired")) {
						for (int i = 1; i <= data.size(); i++) {
							if (data.getBoolean(i, columnName)) {
								data.setValue(i, "expiredUid", CawContext.getUser().getUid());
								data.setValue(i, "expiredDate", DateLib.getCurDate());
							} else {
								data.setValue(i, "expiredUid", 0L);
								data.setValue(i, "expiredDate", DateLib.getEmptyTime());
							}
						}
					}
				}
				eTable.fireTableDataChanged();
			}
		} else if (tableName.equals("frozenConf")) {
			// A select-all on a frozenConf checkbox column changes every row, so each row is
			// marked modified before the table is reloaded.
			if (actionType.equals(TableAction.ActionType.selectAllChange)) {
				for (int i = 1; i <= this.showTable.size(); i++) {
					MacBeanUtil.setModifyField(this.showTable, i);
				}
			}
			MacWebUtil.reloadEditTable("frozenConf");
		}
	}

	public List<MyMessLang> getLangList() {
		return langList;
	}

	public void setLangList(List<MyMessLang> langList) {
		this.langList = langList;
	}

	private void initMessConfig() {
		// Requests the caption records of every frozen type in one call, with codes joined by ";".
		// For example, codes A and B give "ce01_core.frozenType_A;ce01_core.frozenType_B".
		final RestfulWs ws = WsFactory.createWS("mess/getMessInfo", WsType.get);
		String messCodeList = "";
		final SqlTable frozentype = getEntity().getData("frozentype");
		for (int rec = 1; rec <= frozentype.size(); rec++) {
			messCodeList += (StringLib.isEmpty(messCodeList) ? "" : ";") + "ce01_core.frozenType_"
					+ frozentype.getString(rec, "code");
		}
		ws.addQueryParam("messCode", messCodeList);

		final HttpResponse response = ws.sendRequest();
		// On a failed response, messConfig keeps its earlier content.
		if (WsFactory.isResponseOK(response)) {
			messConfig = WsFactory.resolveResponseAsSqlTable(response);
		}
	}

	/**
	 * Returns a table with the same columns as messConfig holding the first record for the given
	 * code, or an empty table when there is none or messConfig is null.
	 */
	private SqlTable getMessConfig(SqlTable messConfig, String ftCode) {
		SqlTable resultTable = new SqlTable();

		if (messConfig != null) {
			resultTable = messConfig.genEmptyTable();
			for (int i = 1; i <= messConfig.size(); i++) {
				if (messConfig.getString(i, "code").equals("ce01_core.frozenType_" + ftCode)) {
					SqlTableLib.copyRow(i, messConfig, resultTable.addRow(), resultTable);
					return resultTable;
				}
			}
			return resultTable;
		} else {
			return resultTable;
		}

	}

	/**
	 * Writes one language caption of a frozen type into messConfig. Every record with a matching
	 * code is updated and time-stamped; when none matches, a new record is appended with create
	 * user, create time and code. beforeSave() saves the result.
	 */
	private void changeMess(String ftCode, String langCode, String value) {
		boolean newRecord = true;
		if (messConfig != null && messConfig.size() > 0) {
			for (int i = 1; i <= messConfig.size(); i++) {
				if (messConfig.getString(i, "code").equals("ce01_core.frozenType_" + ftCode)) {
					messConfig.setValue(i, langCode, value);
					messConfig.setObject(i, "lastModifyDate", DateLib.getCurTime());
					newRecord = false;
				}
			}
		}

		if (newRecord) {
			int newRowIndex = messConfig.addRow();
			messConfig.setValue(newRowIndex, "createUid", CawContext.getUser().getUid());
			messConfig.setObject(newRowIndex, "createDate", DateLib.getCurTime());
			messConfig.setObject(newRowIndex, "lastModifyDate", DateLib.getCurTime());
			messConfig.setValue(newRowIndex, "code", "ce01_core.frozenType_" + ftCode);
			messConfig.setValue(newRowIndex, langCode, value);
		}

	}

}
