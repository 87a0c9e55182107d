/*
 * Backs a module's print-settings screen. It keeps one current "printSetting" record, whose id is
 * the view variable curdSetId, along with a ReportBaseDto of report options. Users create, load,
 * save, save-as and delete these records through toolbar actions and dialog callbacks. All record
 * state lives in controller variables (curdCode, curdDesc, formatId, reportDto), so
 * createRecordAction, readRecordAction and saveRecordAction read and write the same keys. The
 * selected beId filters lookups and the web-service calls that load user and global defaults.
 * initialized must run before afterInitialized, whose user-default load may replace the blank
 * record that initialized created.
 */
package com.zaldator.erp.core.bean.view;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.FrameController;
import com.zaldator.bean.view.ModuleData;
import com.zaldator.bean.view.ViewData;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.WsLib;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.ireport.ReportBaseDto;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.component.buttonselect.BtnSelectOption;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;

import javax.faces.component.UIComponent;

import org.apache.http.HttpResponse;

/**
 * reportDtoName must name a ReportBaseDto subclass with a no-argument constructor; otherwise
 * createRecordAction and readRecordAction log the exception and leave reportDto as it was.
 */
public abstract class MacModuleReportBean extends MacViewBean {
	private static final long serialVersionUID = 4384697460586370344L;
	protected String provider; // printSetting.provider
	protected String reportCode; // printFormat.code
	protected String reportDtoName; // class name of ReportBaseDto
	/**
	 * Mirrors the "defaultFormat" view variable through setDefaultFormat; true when the current
	 * setting is the user's saved default.
	 */
	private boolean defaultFormat = false;
	/**
	 * Row 1 holds the user-default record returned by loadUserDefFormat; it stays null until
	 * readUserDefault succeeds, and saveUserDefault does nothing while it is null.
	 */
	private SqlTable userDefaultTable;

	/**
	 * Stays 0 until initialized picks the default beId or the first entry of beList.
	 */
	protected long beId = 0;
	protected ArrayList<BtnSelectOption> beList = new ArrayList<>();

	@Override
	protected void initialized() {
		super.initialized();
		createRecordAction();

		setVariable("module", getModule());
		setVariable("menuCode", getMenuCode());

		// Both print flags default to true and are narrowed only when the view data carries module
		// rights.
		setVariable("canPrint", true);
		setVariable("canPrintAs", true);
		ViewData viewData = getViewData();
		if (viewData instanceof ModuleData) {
			ModuleData moduleDate = (ModuleData) viewData;
			// Preview right alone allows printing; print-as needs the print right itself.
			setVariable("canPrint", moduleDate.getRight().isPreview() || moduleDate.getRight().isPrint());
			setVariable("canPrintAs", moduleDate.getRight().isPrint());
		}

		beList = MacBeanUtil.createBeSelectList();
		beId = getDefBeId();
		// Example: with option values 3 and 5 and a default of 7, no option matches, so beId
		// becomes 3; with a default of 5 it stays 5; an empty list keeps the default.
		if (beList != null) {
			boolean match = false;
			for (BtnSelectOption comb : beList) {
				if (ConvertLib.toLong(comb.getValue()) == beId) {
					match = true;
					break;
				}
			}
			if (!match && beList != null && beList.size() > 0) {
				beId = ConvertLib.toLong(beList.get(0).getValue());
			}
		}
		// 0 marks an unsaved record; saveRecordAction creates a new entity for it.
		setVariable("curdSetId", 0l);
		setVariable("beId", beId);
		setVariable("beList", beList);
		// Enables the beId condition added in lookupParameter.
		setVariable("showBeList", true);
		if (controller instanceof FrameController) {
			((FrameController) controller).setBeId(beId);
		}
		// Reads provider, so provider must be set before initialized for the new-record parameter
		// to carry it.
		resetPrintSettingNewRecordParam();
	}

	/**
	 * Makes a web-service call and may replace the curdSetId and reportDto set up in initialized.
	 */
	public void afterInitialized() {
		readUserDefault();
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
		UIComponent component = vce.getComponent();
		if (component.getId().equals("formatCombo")) {
			// A positive id rereads the stored record and 0 resets to a blank one; a negative id
			// does neither.
			if (getCurdSetId() > 0) {
				readRecordAction();
			} else if (getCurdSetId() == 0) {
				createRecordAction();
			}
			WebUtil.update(new String[] { "mainView", "printToolbar" });
		} else if (component.getId().equals("beList")) {
			// Order matters: the new beId is stored as the default before readUserDefault queries
			// with it, and a blank record is created only if no saved setting was loaded.
			beId = ConvertLib.toLong(vce.getNewValue());
			if (controller instanceof FrameController) {
				((FrameController) controller).setBeId(beId);
			}
			FacesUtil.getAssistant().addCallbackParam("beId", beId);
			MacBeanUtil.setDefBeId(beId);
			readUserDefault();
			if (getCurdSetId() <= 0) {
				createRecordAction();
			}
			WebUtil.update(new String[] { "mainView", "printToolbar", "curdPanel" });
		}
	}

	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		super.lookupParameter(event);
		StParameter param = (StParameter) event.getSource();
		// Example: with beId 5 the search adds "#printSetting#.beId = 5 or #printSetting#.beId =
		// 0" after the provider filter.
		if (param.getStSearch().equals("printSetting")) {
			param.getAppendConds().add(ErpQueryUtil.simpleCond("provider", "=", provider));
			if (ConvertLib.toBoolean(getVariable("showBeList"))) {
				param.getAppendConds()
						.add(ErpQueryUtil.simpleCond("#printSetting#.beId = " + beId + " or #printSetting#.beId = 0"));
			}
		}
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);

		String id = vae.getComponent().getId();
		String action = vae.getActionCommand();

		if ("curdToolbar".equals(id)) {
			if ("load".equals(action)) {
				// Opens a browse dialog named "readRecordAction"; its chosen id is handled in
				// dialogCallback.
				MacWebUtil.browseData("printSetting", false, "readRecordAction");
			} else if ("create".equals(action)) {
				createRecordAction();
			} else if ("save".equals(action)) {
				saveRecordAction();
			} else if ("delete".equals(action)) {
				deleteRecordAction();
			} else if ("saveAs".equals(action)) {
				// The code typed here comes back through dialogCallback under the name
				// "printSettingSaveAs".
				CawDialog dialog = CawDialog.createDialog("/view/dialog/printSettingSaveAs.faces");
				WebUtil.showDialog(dialog);
			}
		} else if (action.equals("langChanged")) {
			// Rebuilds the list so its labels follow the new language, but only when MessLib
			// reports i18n for dept desc.
			if (MessLib.isUseI18n("dept", "desc")) {
				beList = MacBeanUtil.createBeSelectList();
				setVariable("beList", beList);
			}
		} else if ("printToolbar".equals(id)) {
			if (action.equals("setDef")) {
				// The flag is set first because saveUserDefault reads it, and it restores the flag
				// if the save fails.
				setDefaultFormat(true);
				saveUserDefault();
				WebUtil.update(new String[] { "printToolbar", "isDefault" });
			} else if (action.equals("undoDef")) {
				setDefaultFormat(false);
				saveUserDefault();
				WebUtil.update(new String[] { "printToolbar", "isDefault" });
			}
		}
	}

	@Override
	public void dialogCallback(ViewActionEvent vae) {
		super.dialogCallback(vae);
		CawDialog dialog = (CawDialog) vae.getSource();
		String dialogName = dialog.getDialogName();
		if ("readRecordAction".equals(dialogName)) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
				JSONObject obj = (JSONObject) dialog.getReturn().getResult();
				// A cancelled dialog or a result without "id" leaves the current record untouched.
				if (obj != null && obj.containsKey("id")) {
					setCurdSetId(ConvertLib.toLong(obj.get("id")));
					readRecordAction();
				}
			}
		} else if ("printSettingSaveAs".equals(dialogName)) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
				String code = (String) dialog.getReturn().getResult();
				// Resetting the id to 0 makes saveRecordAction create a new record holding the
				// current values under the new code.
				setCurdSetId(0l);
				setVariable("curdCode", code);
				saveRecordAction();
			}
		}
	}

	/**
	 * Resets to a blank, unsaved setting. If reportDtoName is empty, reportDto keeps its previous
	 * value instead of getting a fresh instance.
	 */
	public void createRecordAction() {
		setCurdSetId(0);
		setVariable("curdCode", "");
		setVariable("curdDesc", "");
		setVariable("formatId", 0l);
		if (!StringLib.isEmpty(reportDtoName)) {
			try {
				ReportBaseDto reportDto = (ReportBaseDto) Class.forName(reportDtoName).newInstance();
				setVariable("reportDto", reportDto);
			} catch (Exception e) {
				CawLog.error(e);
			}
		}
		WebUtil.update(new String[] { "curdPanel", "mainView" });
	}

	/**
	 * Loads the record named by curdSetId into the view variables, and returns silently if it
	 * cannot be read. A non-empty settingInfo is parsed from JSON into the reportDtoName class; an
	 * empty one yields a default instance.
	 */
	public void readRecordAction() {
		long setId = getCurdSetId();
		SqlEntity entity = MacBeanUtil.readModuleEntity("printSetting", setId);
		if (entity == null) {
			return;
		}
		SqlTable printsetting = entity.getMainData();
		setVariable("curdCode", printsetting.getString(1, "code"));
		setVariable("curdDesc", printsetting.getString(1, "desc"));
		setVariable("formatId", printsetting.getLong(1, "printFormat"));
		try {
			String settinginfo = printsetting.getString(1, "settingInfo");
			ReportBaseDto reportDto = null;
			if (!settinginfo.isEmpty()) {
				reportDto = (ReportBaseDto) JSON.parseObject(settinginfo, Class.forName(reportDtoName));
			} else {
				reportDto = (ReportBaseDto) Class.forName(reportDtoName).newInstance();
			}
			setVariable("reportDto", reportDto);
		} catch (Exception e) {
			CawLog.error(e);
		}
		WebUtil.update(new String[] { "curdPanel", "mainView" });
	}

	/**
	 * Updates the record when curdSetId is positive and creates one otherwise. reportcode comes
	 * from getReportCode, so it follows the chosen formatId. A returned id of 0 or less leaves
	 * curdSetId unchanged; a positive one is reread so the view shows the stored values.
	 */
	public void saveRecordAction() {
		long setId = getCurdSetId();
		SqlEntity entity;
		if (setId > 0) {
			entity = MacBeanUtil.readModuleEntity("printSetting", setId);
		} else {
			entity = MacBeanUtil.createModuleEntity("printSetting");
		}
		if (entity == null) {
			return;
		}

		SqlTable printSetting = entity.getMainData();
		printSetting.setValue(1, "code", ConvertLib.toString(getVariable("curdCode")));
		printSetting.setValue(1, "desc", ConvertLib.toString(getVariable("curdDesc")));
		printSetting.setValue(1, "printFormat", ConvertLib.toLong(getVariable("formatId")));
		printSetting.setValue(1, "settingInfo", JSON.toJSONString(getVariable("reportDto")));
		printSetting.setValue(1, "module", getModule());
		printSetting.setValue(1, "provider", provider);
		printSetting.setValue(1, "reportcode", getReportCode());
		setId = MacBeanUtil.saveModuleEntity("printSetting", entity, true);
		if (setId > 0) {
			setCurdSetId(setId);
			readRecordAction();
		}
		WebUtil.update(new String[] { "curdPanel", "mainView" });
	}

	public void deleteRecordAction() {
		long setId = getCurdSetId();
		// Only the unsaved id 0 is rejected before calling the delete; after a successful delete
		// the view falls back to a blank record.
		if (setId == 0) {
			MessageUtil.postNotice(WebMessage.MessageType.ERROR, CawGlobal.getMess("deleteFail"));
			return;
		}
		boolean status = MacBeanUtil.deleteModuleRecord("printSetting", setId, true);
		if (status) {
			createRecordAction();
		}
		WebUtil.update(new String[] { "curdPanel", "mainView" });
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public void setReportCode(String reportCode) {
		this.reportCode = reportCode;
	}

	/**
	 * Example: formatId 12 returns the code of printFormat 12 from the lookup cache; formatId 0
	 * returns the reportCode field.
	 */
	public String getReportCode() {
		long formatId = ConvertLib.toLong(getVariable("formatId"));
		if (formatId > 0) {
			return StLookupLib.getDto("printFormat", formatId).getCode();
		} else {
			return reportCode;
		}
	}

	public String getReportDtoName() {
		return reportDtoName;
	}

	public void setReportDtoName(String reportDtoName) {
		this.reportDtoName = reportDtoName;
	}

	/**
	 * Returns "" when the controller is not a FrameController; getMenuCode follows the same rule.
	 */
	public String getModule() {
		if (controller instanceof FrameController) {
			return ((FrameController) controller).getModule();
		} else {
			return "";
		}
	}

	public String getMenuCode() {
		if (controller instanceof FrameController) {
			return ((FrameController) controller).getMenuCode();
		} else {
			return "";
		}
	}

	public long getBeId() {
		return beId;
	}

	public void setBeId(long beId) {
		this.beId = beId;
	}

	public ArrayList<BtnSelectOption> getBeList() {
		return beList;
	}

	public void setBeList(ArrayList<BtnSelectOption> beList) {
		this.beList = beList;
	}

	/**
	 * The id lives in a controller variable rather than a field, so every reader sees what
	 * setCurdSetId last stored there.
	 */
	public long getCurdSetId() {
		return ConvertLib.toLong(getVariable("curdSetId"));
	}

	public void setCurdSetId(long curdSetId) {
		setVariable("curdSetId", curdSetId);
	}

	/**
	 * Asks the service for the global default setting of this beId, menu and provider. If the id
	 * is positive, it loads that setting and returns true. An HTTP failure or an id of 0 or less
	 * returns false and leaves the current record as it is.
	 */
	public boolean loadSettingList() {
		boolean status = false;
		RestfulWs ws = WsFactory.createWS("printSetting/loadGlobalDefaultFormat", WsType.get);
		ws.addQueryParam("beId", getBeId() + "");
		ws.addQueryParam("menuCode", getMenuCode());
		ws.addQueryParam("provider", getProvider());
		HttpResponse response = ws.sendRequest();
		if (!WsFactory.isResponseOK(response)) {
			return status;
		} else {
			long setId = ConvertLib.toLong(WsFactory.resolveResponse(response));
			if (setId > 0) {
				setCurdSetId(setId);
				readRecordAction();
				status = true;
			}
		}
		return status;

	}

	protected void saveUserDefault() {
		long id = getCurdSetId();
		if (userDefaultTable == null) {
			return;
		}
		long oldSettingId = userDefaultTable.getLong(1, "settingId");
		// Sends only when turning the default on, or off for the setting that is currently the
		// default. Example: old 7, current 7, off sends 0; old 7, current 9, off sends nothing; on
		// with current 9 sends 9.
		if (isDefaultFormat() || oldSettingId == id) {
			long settingId = 0l;

			if (isDefaultFormat()) {
				settingId = id;
			}

			userDefaultTable.setLong(1, "settingId", settingId);

			RestfulWs ws = WsFactory.createWS("printSetting/saveUserDefFormat", WsType.put);
			ws.addQueryParam("data", JSON.toJSONString(userDefaultTable));

			HttpResponse response = ws.sendRequest();
			if (!WsLib.isResponseOK(response)) {
				// On failure the old id is put back and the flag is set true only if that old id
				// is positive and equals the current one.
				userDefaultTable.setLong(1, "settingId", oldSettingId);
				setDefaultFormat(oldSettingId > 0 && oldSettingId == id);
				MessageUtil.postNotice(WebMessage.MessageType.ERROR, CawGlobal.getMess("saveFail"));
				return;
			}
		}
	}

	public void setDefaultFormat(boolean defaultFormat) {
		this.defaultFormat = defaultFormat;
		setVariable("defaultFormat", defaultFormat);
	}

	public boolean isDefaultFormat() {
		return defaultFormat;
	}

	/**
	 * Queries with beId, module and reportCode, which is passed under the "provider" key.
	 */
	protected void readUserDefault() {
		RestfulWs ws = WsFactory.createWS("printSetting/loadUserDefFormat", WsType.get);
		ws.addQueryParam("beId", String.valueOf(beId));
		ws.addQueryParam("module", getModule());
		ws.addQueryParam("provider", reportCode);

		HttpResponse response = ws.sendRequest();
		if (!WsFactory.isResponseOK(response)) {
			return;
		}
		userDefaultTable = JSON.parseObject(WsFactory.resolveResponse(response), SqlTable.class);

		long printSettingId = userDefaultTable.getLong(1, "settingId");

		// A settingId of 0 or less falls back to the global default with the flag off; if none is
		// found, curdSetId keeps this value and the record variables stay as they were.
		if (printSettingId <= 0) {
			setCurdSetId(printSettingId);
			loadSettingList();
			setDefaultFormat(false);
		} else {
			setCurdSetId(printSettingId);
			readRecordAction();
			setDefaultFormat(true);
		}
	}

	/**
	 * The printSetting new-record form receives provider as "providerCode".
	 */
	public void resetPrintSettingNewRecordParam() {
		JSONObject obj = new JSONObject();
		obj.put("providerCode", provider);
		setVariable("printSettingNewRecordParam", obj);
	}
}
