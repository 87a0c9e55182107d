/*
 * Drives a view-scoped JSF form that edits one account record, which belongs to a chart-of-account
 * set identified by coaSetId. initialized picks the set from request parameters and builds the set
 * combo. The create, read and refresh hooks then prepare the form by recomputing which
 * account-type fields are disabled and whether the opening account field is usable. The
 * value-change, lookup, action and dialog callbacks keep row 1 of the main data, the coaSetId
 * field and the controller variables "coaSetId", "modified" and "newValue" in step with each
 * other. setCoaSetId also publishes "accountNewRecordParam" so that new-record forms carry the
 * current set.
 */
package com.zaldator.erp.core.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.decorator.AccountEditorDecorator;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.interfaces.local.util.ErpQueryLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "coreAccount")
@ViewScoped
public class AccountBean extends MacModuleBean implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Combo options for every chart-of-account set found by initialized; each option's value is
	 * the set's id.
	 */
	private List<ComboOption> coaSetList = new ArrayList<ComboOption>();
	/**
	 * Currently selected set id; 0 means none has been chosen yet, which lets the later fallbacks
	 * pick one.
	 */
	private long coaSetId = 0;
	
	@Override	
	public void initialized() {
		super.initialized();
		
		Map<String, String> requestParam = FacesUtil.getRequestParamMap();
		if (requestParam != null) {
			// An explicit coaSetId parameter wins over beId; Long.parseLong throws on a
			// non-numeric value, whereas beId goes through ConvertLib.toLong.
			if (requestParam.containsKey("coaSetId")) {
				setCoaSetId(Long.parseLong(requestParam
						.get("coaSetId")));
			}
			else if (requestParam.containsKey("beId")) {
				//Get CoaSetId by BeId
				long beId = ConvertLib.toLong(requestParam.get("beId"));
				if (beId > 0)
					setCoaSetId(MacUtil.getCoaSetId(beId));
				
			}
		}

		// Table rows are read 1-based, so the loop runs from 1 to size inclusive.
		SqlTable coaSetTable = ErpQueryUtil.searchData("coaSet");
		if (coaSetTable != null && coaSetTable.size() > 0) {
			ComboOption option = new ComboOption();
			String desc = "";
			for (int i = 1; i <= coaSetTable.size(); i++) {
				option = new ComboOption();
				// The label falls back to the bare code when desc is empty; for example, desc
				// "Main" and code "HK" give "Main ( HK )", while an empty desc gives "HK".
				desc = "".equals(coaSetTable.getString(i, "desc")) ?
						coaSetTable.getString(i, "code") :
						coaSetTable.getString(i, "desc") + " ( "
						+ coaSetTable.getString(i, "code") + " )";
				option.setLabel(desc);
				option.setDescription(coaSetTable.getString(i, "code"));
				option.setValue(coaSetTable.getValue(i, "id"));
				option.setType("option");
				
				coaSetList.add(option);
				
				// When no request parameter chose a set, the first row's id becomes the default;
				// once it is non-zero, later iterations skip this.
				if (coaSetId == 0) {
					setCoaSetId(coaSetTable.getLong(1, "id"));
				}
			}
		}
		
	}

	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);
		// Recompute the field states before applying request parameters, so the parameter-driven
		// changes below run against prepared state.
		prepareData(action);
		long accountNatureId = 0;
		
		//Open New form from upper level page
		Map<String, String> requestParam = FacesUtil.getRequestParamMap();
		if (requestParam != null) 
		{
			
			//Specific Form Action
			if (requestParam.containsKey("accNatureId")
					&& ConvertLib.toLong(requestParam.get("accNatureId")) > 0)
			{
				accountNatureId = ConvertLib.toLong(requestParam.get("accNatureId"));
			}
			
			if (requestParam.containsKey("upLvlAccId")
					&& ConvertLib.toLong(requestParam.get("upLvlAccId")) > 0)
			{
				long pAccId = ConvertLib.toLong(requestParam.get("upLvlAccId"));
				if (pAccId > 0){
					//get Parent Account Nature Id
					List<FormatCond> accountCond = ListLib.newList();
					accountCond.add(ErpQueryUtil.simpleCond("id", "=", pAccId+""));
					List<String> extraFields  = ListLib.newList();
					extraFields.add("accNatureId");
					SqlTable upLvlAccDetail = ErpQueryUtil.searchWsData("account", extraFields, accountCond);
					if(upLvlAccDetail!=null && upLvlAccDetail.size()>0){
						accountNatureId = upLvlAccDetail.getLong(1, "accNatureId");
					}else{
						accountNatureId = 0;
					}
				}
				//Force set the UpLevel Account Id
				this.getMainData().setValue(1, "upLvlAccId", pAccId);
				updateAcccountSetting("upLvlAccId");
			}
			
			//Force set the Chart of Account Set
			if (requestParam.containsKey("beId")
					|| requestParam.containsKey("srcModuleBeId")){
				long inBeId = 0;
				// srcModuleBeId is read first and beId second, so beId wins when both are
				// positive; for example, srcModuleBeId=5 and beId=7 resolve the set from 7. A
				// resolved set id of 0 leaves the current selection unchanged.
				if(requestParam.containsKey("srcModuleBeId")
						&& ConvertLib.toLong(requestParam.get("srcModuleBeId")) > 0){
					inBeId = ConvertLib.toLong(requestParam.get("srcModuleBeId"));
				}
				if(requestParam.containsKey("beId")
						&& ConvertLib.toLong(requestParam.get("beId")) > 0){
					inBeId = ConvertLib.toLong(requestParam.get("beId"));
				}
				if(inBeId !=0) {
					long inCoaSetId = MacUtil.getCoaSetId(inBeId);
					if(inCoaSetId !=0) {
						setCoaSetId(inCoaSetId);
					}
				}//End if inBeId !=0
			}
			
			// The nature is applied only when positive; passing true lets checkAccountNature
			// overwrite needReval and direction from the nature's defaults.
			if(accountNatureId > 0){
				this.getMainData().setValue(1, "accNatureId", accountNatureId);
				this.getLookupDto("npAccNature", accountNatureId);
				checkAccountNature(true);
			}
			
		}
		
		// Last fallback: take the first combo option when neither the request nor initialized
		// produced a set.
		if (getCoaSetId() == 0  && coaSetList.size() > 0) {
			setCoaSetId(ConvertLib.toLong(coaSetList.get(0).getValue()));
		}
		this.getMainData().setValue(1, "coaSetId", this.getCoaSetId());
		// The controller variable mirrors the main data so that later coaSetChange handling can
		// compare the two.
		controller.setVariable("coaSetId", this.getMainData().getLong(1, "coaSetId"));
		WebUtil.setDisabled(false,"coaSet");
		WebUtil.update("coaSet");
	}

	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		// The status flag defaults to false, so the form is re-prepared and the set is re-synced
		// from the loaded record only when the action reports true.
		Boolean modified = action.getDataOrDefault(
				ModuleAction.ActionParam.status, false);
		if (modified) {
			prepareData(action);
			setCoaSetId(getMainData().getLong(1, "coaSetId"));
			controller.setVariable("coaSetId", this.getMainData().getLong(1, "coaSetId"));
		}
	}

	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
		prepareData(action);
	}

	/**
	 * Shared preparation: recompute every account-type field, refresh the nature-dependent opening
	 * account state without overwriting values, and reset the "modified" flag that coaSetChange
	 * consults.
	 */
	private void prepareData(ModuleAction action) {
		updateAcccountSetting();
		checkAccountNature(false);
		controller.setVariable("modified", false);
	}

	@Override
	public boolean validateValue(ValidateEvent ve) {
		return super.validateValue(ve);
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
		String command = vae.getActionCommand();
		if ("btn_openCoaSet".equals(command)) {
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("coaSetId", getMainData().getLong(1, "coaSetId"));
			WebUtil.openFrame("coaSet", param);
		}else if ("coaSetChange".equals(command)) {
			long oldCoaSetId = getMainData().getLong(1, "coaSetId");
			long coaSetId = (long) controller.getVariable("coaSetId");
			if ((boolean) controller.getVariable("modified")) {
				// Unsaved edits exist, so the user is asked first. The intersection cast makes the
				// lambda serializable. YES clears the frame's modified state, starts a new record
				// and applies the new set if it differs. Any other answer restores the old id in
				// the field, the main data and the variable, and redraws the combo.
				WebUtil.askif("changeCoaSet", null, CawGlobal.getMess("refreshInfo"), 
						CawGlobal.getMess("ce01_core.changeCoaSet"), (DialogCallback & Serializable) (d) -> {
							if (d.getCloseStatus() == DialogObject.DialogStatus.YES) {
								FacesAssistant.getCurrentInstance().execute("if(myFrame) {myFrame.setModified(false);myFrame.triggerAction('create');}");
								if (coaSetId != getMainData().getLong(1, "coaSetId")) {
									setCoaSetId(coaSetId);
									getMainData().setValue(1, "coaSetId", coaSetId);
									setVariable("coaSetId", coaSetId);
									FacesAssistant.getCurrentInstance().execute("mySearch.refresh();");
								}
							} else {
								setCoaSetId(oldCoaSetId);
								getMainData().setValue(1, "coaSetId", oldCoaSetId);
								setVariable("coaSetId", oldCoaSetId);
								WebUtil.update("coaSet");
							}
			});
			} else {
				// With no pending edits, switch straight away: start a new record and, if the set
				// changed, apply it and refresh the search list.
				FacesAssistant.getCurrentInstance().execute("if(myFrame) {myFrame.triggerAction('create');}");
				if (coaSetId != getMainData().getLong(1, "coaSetId")) {
					setCoaSetId(coaSetId);
					getMainData().setValue(1, "coaSetId", coaSetId);
					setVariable("coaSetId", coaSetId);
					FacesAssistant.getCurrentInstance().execute("mySearch.refresh();");
				}
			}

		}
	}

	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		// implement this method to apply condition to lookup query
		StParameter param = (StParameter) event.getSource();
		String compId = event.getComponentId();
		// The parent-account lookup excludes the record itself by code and id, stays within the
		// same set, skips profit-and-loss and adjustment-exchange accounts, and narrows to the
		// same nature only when one is set.
		if ((this.getMTName() + "_upLvlAccId").equals(compId)) {
			List<FormatCond> appendConds = param.getAppendConds();
			appendConds.add(ErpQueryUtil.simpleCond("code", "!=",
					this.getMainData().getString(1, "code") + ""));
			appendConds
					.add(ErpQueryUtil.simpleCond("id", "!=", this
							.getMainData().getValueStr(1, "id")));
			appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", this.getMainData()
					.getLong(1, "coaSetId") + ""));
			appendConds.add(ErpQueryUtil.simpleCond("profitLoss", "=", "0"));			
			appendConds.add(ErpQueryUtil.simpleCond("adjExAcc", "=", "0"));			
			if (this.getMainData().getLong(1, "accNatureId") != 0)
				appendConds.add(ErpQueryUtil.simpleCond("accNatureId", "=",
						this.getMainData().getLong(1, "accNatureId") + ""));
		} else if ((this.getMTName() + "_openAccId").equals(compId)) {
			// The opening account lookup applies the same self-exclusion and set filters, and
			// additionally requires curId 0 and non-group accounts.
			List<FormatCond> appendConds = param.getAppendConds();
			appendConds.add(ErpQueryUtil.simpleCond("code", "!=",
					this.getMainData().getString(1, "code") + ""));
			appendConds
					.add(ErpQueryUtil.simpleCond("id", "!=", this
							.getMainData().getValueStr(1, "id")));
			appendConds.add(ErpQueryUtil.simpleCond("curId", "=", "0"));
			appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", this.getMainData()
					.getLong(1, "coaSetId") + ""));
			appendConds.add(ErpQueryUtil.simpleCond("groupAcc", "=", "0"));
			appendConds.add(ErpQueryUtil.simpleCond("profitLoss", "=", "0"));
			appendConds.add(ErpQueryUtil.simpleCond("adjExAcc", "=", "0"));
		}else if ((this.getMTName() + "_accNatureId").equals(compId)) {
			List<FormatCond> appendConds = param.getAppendConds();
			// Natures are filtered by hId against the coaSetId field, not the main data value.
			appendConds.add(ErpQueryUtil.simpleCond("hId", "=", this.coaSetId+""));
		}else if ("".equals(compId))
		{
			// With an empty component id, only "account" lookups are narrowed, and only once a set
			// has been chosen.
			if (event.getLookupAction().getLookupType()
					.equals("account") && coaSetId > 0) {
				List<FormatCond> appendConds = param.getAppendConds();
				appendConds.add(ErpQueryUtil.simpleCond("account.coaSetId", "=", this.coaSetId+""));
			}
		}
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
		UIComponent component = vce.getComponent();
		String id = component.getId();
		if ((this.getMTName() + "_code").equals(id)) {
			String code = this.getMainData().getString(1, "code");
			// checkSameCode stores the matching id in "newValue" before checkCodeRight reads it,
			// so this call order must be kept.
			if (checkSameCode()) {
				if (!checkCodeRight()) {
					// Without the right, the typed code is cleared so the duplicate cannot be
					// entered; with it, the "askOpen" dialog offers to open the existing record,
					// and dialogCallback handles the answer.
					WebUtil.showMessage(
							code + " " + CawGlobal.getMess("existRecordNoRight"), "");
					this.getMainData().setString(1, "code", "");
					WebUtil.update( this.getMTName() + "_code");
				} else
					WebUtil.askif("askOpen", code + " " + CawGlobal.getMess("askOpenExistRecord"), "");
			}
		} else if ((this.getMTName() + "_bankAcc").equals(id)) {
			updateAcccountSetting("bankAcc");
		} else if ((this.getMTName() + "_cashAcc").equals(id)) {
			updateAcccountSetting("cashAcc");
		} else if ((this.getMTName() + "_adjExAcc").equals(id)) {
			updateAcccountSetting("adjExAcc");
			updateOpenStockAccStatus();
		} else if ((this.getMTName() + "_profitLoss").equals(id)) {
			updateAcccountSetting("profitLoss");
			updateOpenStockAccStatus();
		} else if ((this.getMTName() + "_needReval").equals(id)) {
			updateAcccountSetting("needReval");
		} else if ((this.getMTName() + "_isCorrAccAR").equals(id)) {
			updateAcccountSetting("isCorrAccAR");
		} else if ((this.getMTName() + "_isCorrAccAP").equals(id)) {
			updateAcccountSetting("isCorrAccAP");
		} else if ((this.getMTName() + "_accNatureId").equals(id)) {
			// Changing the nature first resets direction to debit; checkAccountNature(true) may
			// then replace it with the nature's own default direction.
			getMainData().setValue(1, "direction", "debit");
			WebUtil.update(this.getMTName() + "_direction",
					this.getMTName() + "_profitLoss");
			checkAccountNature(true);
		} else if ((this.getMTName() + "_upLvlAccId").equals(id)) {
			if ("".equals(getMainData().getString(1, "code"))) {
				
			}
			// A positive new parent copies the parent's nature onto this record, or clears the
			// nature if the parent is not found; a zero or empty parent leaves the nature as it
			// is.
			if(ConvertLib.toLong(vce.getNewValue()) > 0){
				//get Parent Account Nature Id
				List<FormatCond> accountCond = ListLib.newList();
				accountCond.add(ErpQueryUtil.simpleCond("id", "=", vce.getNewValue()+""));
				List<String> extraFields  = ListLib.newList();
				extraFields.add("accNatureId");
				SqlTable upLvlAccDetail = ErpQueryUtil.searchWsData("account", extraFields, accountCond);
				if(upLvlAccDetail!=null && upLvlAccDetail.size()>0){
					getMainData().setLong(1, "accNatureId", upLvlAccDetail.getLong(1, "accNatureId"));
				}else{
					getMainData().setValue(1, "accNatureId", null);
				}
			}
			
			updateAcccountSetting("upLvlAccId");
			checkAccountNature(true);
			ErpQueryLocal ejb = MacEJBLib.getQueryEJB();
			if (ejb != null) {
				MessageUtil.clearMessage();

				// The query service takes the record id and the new parent id; any non-empty text
				// it returns is posted as a message after earlier messages are cleared.
				String chkInfo = ejb.chkChaccReplaceNeed(getMainData().getLong(1, "id"), getMainData().getLong(1, "upLvlAccId"));
				if (!chkInfo.isEmpty())
					MessageUtil.postMessage(chkInfo, false, true);
			}	
		} else if ((this.getMTName() + "_curId").equals(id)) {
			updateAcccountSetting("curId");			
		} else if (vce.getComponent().getId().equals("coaSet")) {

		}
		// Every value change marks the form as modified, which makes a later set switch ask for
		// confirmation.
		controller.setVariable("modified", true);
	}
	
	/**
	 * Runs the single-field update for each of the nine settings in turn; each pass also
	 * re-evaluates all disabled states, so the final state reflects every setting, with upLvlAccId
	 * applied last.
	 */
	private void updateAcccountSetting()	{
		this.updateAcccountSetting("bankAcc");
		this.updateAcccountSetting("cashAcc");
		this.updateAcccountSetting("adjExAcc");
		this.updateAcccountSetting("profitLoss");
		this.updateAcccountSetting("needReval");
		this.updateAcccountSetting("isCorrAccAR");
		this.updateAcccountSetting("isCorrAccAP");
		this.updateAcccountSetting("curId");
		this.updateAcccountSetting("upLvlAccId");
	}
	
	private void updateAcccountSetting(String myAccount)	{
		// Passes the named field to MacUtil for row 1 of the main data, then re-reads the disabled
		// state of every flag field and the nature field, because a change to one can lock or
		// unlock the others.
		MacUtil.updateAccTypeSetting(getMainData(),1, myAccount);
		WebUtil.setDisabled(MacUtil.isAccTypeDisable(getMainData(),1, "profitLoss"), this.getMTName() + "_profitLoss");
		WebUtil.setDisabled(MacUtil.isAccTypeDisable(getMainData(),1, "bankAcc"), this.getMTName() + "_bankAcc");
		WebUtil.setDisabled(MacUtil.isAccTypeDisable(getMainData(),1, "cashAcc"), this.getMTName() + "_cashAcc");		
		WebUtil.setDisabled(MacUtil.isAccTypeDisable(getMainData(),1, "adjExAcc"), this.getMTName() + "_adjExAcc");
		WebUtil.setDisabled(MacUtil.isAccTypeDisable(getMainData(),1, "curId"), this.getMTName() + "_curId");
		WebUtil.setDisabled(MacUtil.isAccTypeDisable(getMainData(),1, "needReval"), this.getMTName() + "_needReval");
		WebUtil.setDisabled(MacUtil.isAccTypeDisable(getMainData(),1, "isCorrAccAR"), this.getMTName() + "_isCorrAccAR");
		WebUtil.setDisabled(MacUtil.isAccTypeDisable(getMainData(),1, "isCorrAccAP"), this.getMTName() + "_isCorrAccAP");	
		WebUtil.setDisabled(MacUtil.isAccTypeDisable(getMainData(),1, "accNatureId"), this.getMTName() + "_accNatureId");
		//Decorator
		controller.notifyDecorator(AccountEditorDecorator.class, 
				(decorator, params) -> decorator.afterUpdateAccountSetting((String)params[0]), 
				myAccount);
		//update view
		WebUtil.update(this.getMTName() + "_bankAcc", this.getMTName() + "_cashAcc",this.getMTName() + "_adjExAcc",
				this.getMTName() + "_profitLoss", this.getMTName() + "_curId", this.getMTName() + "_upLvlAccId",
				this.getMTName() + "_accNatureId", this.getMTName() + "_needReval", this.getMTName() + "_isCorrAccAR",
				this.getMTName() + "_isCorrAccAP",this.getMTName() + "_accNatureId","fpAccountType");
	}
	
	public List<ComboOption> getCoaSetList() {
		return coaSetList;
	}

	public void setCoaSetList(List<ComboOption> coaSetList) {
		this.coaSetList = coaSetList;
	}

	@Override
	public Long getCoaSetId() {		
		return this.coaSetId;
	}

	/**
	 * Besides storing the id, this rebuilds "accountNewRecordParam" on every call; an id of 0 or
	 * less publishes an empty object, so new-record forms then receive no set.
	 */
	public void setCoaSetId(long coaSetId) {
		this.coaSetId = coaSetId;
		
		//Force the Add New Form to get right Chart Of Account Id
		JSONObject resultJObj = new JSONObject();
		if (coaSetId > 0) 
			resultJObj.put("coaSetId", coaSetId);
		setVariable("accountNewRecordParam", resultJObj);
	}
	
	/**
	 * Loads the nature's closingStockType, needReval and direction by id. With changeValue false,
	 * only the opening account state is refreshed. A missing nature row counts as not a closing
	 * stock type, which clears and disables the opening account.
	 */
	private void checkAccountNature(boolean changeValue){	
		boolean isClosingStockType = false;

		Long accNatureId = getMainData().getLong(1,"accNatureId");
		List<FormatCond> accNatureConds = ListLib.newList();
		accNatureConds.add(ErpQueryUtil.simpleCond("id", "=", accNatureId+""));
		List<String> extraFields  = ListLib.newList();
		extraFields.add("closingStockType");
		extraFields.add("needReval");
		extraFields.add("direction");
		SqlTable accNatureDetail = ErpQueryUtil.searchWsData("accNature", extraFields, accNatureConds);
		if(accNatureDetail!=null && accNatureDetail.size()>0){
			isClosingStockType = accNatureDetail.getBoolean(1, "closingStockType");
			if(changeValue) {
				//Update NeedReaval
				getMainData().setValue(1, "needReval", accNatureDetail.getValue(1, "needReval"));
				this.updateAcccountSetting("needReval");
				//Updat Direction
				String accNatureDefDirection = accNatureDetail.getString(1, "direction");
				// A nature direction that is empty or "0" keeps the record's current direction.
				if(!StringLib.isEmpty(accNatureDefDirection) && !accNatureDefDirection.equals("0")){
					getMainData().setString(1, "direction", accNatureDefDirection);
					WebUtil.update(this.getMTName() + "_direction");
				}
			}
		}
		
		updateOpenStockAccStatus(isClosingStockType);
		
	}
	
	private boolean checkSameCode() {
		boolean isSame = false;
		long coaSetId = this.getCoaSetId();
		String code = this.getMainData().getString(1, "code");
		// escape backslashes and quotes so the code cannot break out of the SQL literal
		String safeCode = code == null ? null : code.replace("\\", "\\\\").replace("'", "''");
		String cond = "coaSetId = " + coaSetId + " and code = '" + safeCode + "'";
		SqlTable myAccount = ErpQueryUtil.searchDataByCond("chacc", cond);
		if (myAccount != null && myAccount.size() > 0) {
			// The first matching row's id is kept in "newValue" for checkCodeRight and for the
			// "askOpen" dialog.
			setVariable("newValue", myAccount.getLong(1, "id"));
			isSame = true;
		}

		return isSame;
	}

	/**
	 * Precondition: checkSameCode has just set "newValue". This returns true only when the
	 * "account" query, matching that id, the set and the code, returns at least one row.
	 */
	private boolean checkCodeRight() {
		boolean hasRight = false;
		long coaSetId = this.getCoaSetId();
		String code = this.getMainData().getString(1, "code");

		List<FormatCond> conds = ListLib.newList();
		conds.add(ErpQueryUtil.simpleCond("id", "=",
				(long) getVariable("newValue") + ""));
		conds.add(ErpQueryUtil.simpleCond("coaSetId", "=", coaSetId + ""));
		conds.add(ErpQueryUtil.simpleCond("code", "=", code));
		SqlTable accountInfo = ErpQueryUtil.searchWsData("account", null, conds);
		if (accountInfo != null && accountInfo.size() > 0) {
			hasRight = true;
		}

		return hasRight;
	}


	@Override
	public void dialogCallback(ViewActionEvent vae) {
		super.dialogCallback(vae);
		CawDialog dialog = (CawDialog) vae.getSource();
		String dialogName = dialog.getDialogName();
		if ("askOpen".equals(dialogName)) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				// On YES, the frame's modified flag is cleared before the existing record, whose
				// id is held in "newValue", is read into it.
				FacesAssistant.getCurrentInstance().execute("if (window.myFrame !== undefined) {myFrame.setModified(false);myFrame.updateFrameTitle();};");
				FacesAssistant.getCurrentInstance().execute("if(myFrame) {myFrame.triggerAction('read', { id: " +  ConvertLib.toLong(getVariable("newValue")) + "});}");
			}else {
				// On any other answer, the duplicate code is cleared from the form.
				this.getMainData().setString(1, "code", "");
				WebUtil.update(this.getMTName() + "_code");
			}
		}
	}
	
	/**
	 * Like checkAccountNature(false), except the nature query is skipped when the id is not
	 * positive; both paths then apply the same opening account rule.
	 */
	private void updateOpenStockAccStatus(){
		boolean isClosingStockType = false;

		Long accNatureId = getMainData().getLong(1,"accNatureId");
		if(accNatureId > 0){
			List<FormatCond> accNatureConds = ListLib.newList();
			accNatureConds.add(ErpQueryUtil.simpleCond("id", "=", accNatureId+""));
			List<String> extraFields  = ListLib.newList();
			extraFields.add("closingStockType");
			extraFields.add("needReval");
			extraFields.add("direction");
			SqlTable accNatureDetail = ErpQueryUtil.searchWsData("accNature", extraFields, accNatureConds);
			if(accNatureDetail!=null && accNatureDetail.size()>0){
				isClosingStockType = accNatureDetail.getBoolean(1, "closingStockType");
			}
		}
		
		updateOpenStockAccStatus(isClosingStockType);	
	}
	
	private void updateOpenStockAccStatus(boolean isClosingStockType){

		// The opening account stays editable only for a closing stock nature that is neither
		// profit-and-loss nor adjustment-exchange; in every other case its value is reset to 0 and
		// the field is disabled.
		if(isClosingStockType && !getMainData().getBoolean(1,"profitLoss") && !getMainData().getBoolean(1,"adjExAcc")){
			//Closing Account Nature
			
			WebUtil.setDisabled(false, this.getMTName() + "_openAccId");
		}else{
			getMainData().setValue(1, "openAccId", 0L);
			WebUtil.setDisabled(true, this.getMTName() + "_openAccId");
		}
		
		WebUtil.update(this.getMTName() + "_openAccId");
	}
}
