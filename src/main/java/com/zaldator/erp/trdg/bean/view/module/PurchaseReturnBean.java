/*
 * Backs the purchase return form as a view-scoped JSF bean. Row 1 of the main data is the header,
 * and the bean edits the product footer prett, the charge and discount footer pretdisc, the
 * remarks table rempret and the lot sub-footer prettlot. A change to the vendor, currency,
 * virDeptId or flow type first saves the old value in a view variable. When the footer has rows it
 * then opens a confirm dialog, and dialogCallback either applies the change or writes the old
 * value back. Footer edits recompute the line through the calc delegate and then call calc_invamt,
 * which retotals ttlAmt and, when that total moved, the discount rows. Source-document and product
 * lookups fill rows through assign_footer and load_pro_code, which add rows, fetch prices in one
 * batch and retotal.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.MacPriceUtil;
import com.zaldator.erp.trdg.bean.decorator.ITransactionDecorator;
import com.zaldator.erp.trdg.bean.query.TradeQueryUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.lookup.LookupField;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * Registered as the view-scoped managed bean trdgPurchaseReturn, so its fields, accList among
 * them, last as long as the page view and are shared by every event handler below.
 */
@ManagedBean(name = "trdgPurchaseReturn")
@ViewScoped
public class PurchaseReturnBean extends MacCalcModuleBean {

	private static final long serialVersionUID = 1L;
	/**
	 * Keys for view variables: currentRowIndex receives the footer row being edited or looked up,
	 * and currentTable receives the last lookup result. Both are written in valueChange,
	 * dialogCallback and lookupParameter.
	 */
	private static final String currentRowIndex = "currentRowIndex";
	private static final String currentTable = "currentTable";
	/**
	 * Account ids held between two events. MacBeanUtil.getAccountList fills it when an account is
	 * picked while the ce01_ac app is present. The pretdisc_accDesc dialog callback later hands it
	 * to MacBeanUtil.assignAccount from the row after the edited one and keeps what that call
	 * returns. assign_disc declares a local set with the same name, which does not touch this
	 * field.
	 */
	List<Long> accList = new ArrayList<>();

	/**
	 * A newly created document gets the same preparation as a refreshed one.
	 */
	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);
		prepareData(action);
	}

	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		// Preparation after a read is opt-in: it runs only when the action carries a true status
		// parameter, and it defaults to false when that parameter is absent.
		if(action.getDataOrDefault(ModuleAction.ActionParam.status, false))
			prepareData(action);
	}

	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
        prepareData(action);
	}

	/**
	 * Recomputes totals first, then sets the currency symbol and the approved-location display,
	 * and finally locks or unlocks the header fields that define the document's source.
	 */
	private void prepareData(ModuleAction action) {
		//prepare main data and ui
        prepareUIData(action);

		setCurSym();

        // The approvedLoc display is set only when the header has a location; a zero locId leaves
        // it as it was.
        if(getMainData().getLong(1, "locId") != 0)
            setLookupShow("approvedLoc", getDefaultLocDto());

		// When chkload returns true, flowTypeId, venId, curId and rate are disabled, and so is
		// virDeptId, but only if useVirDeptSourceId holds for this entity. Otherwise
		// enableRateField re-evaluates the rate field.
		boolean isDisable = chkload();
		WebUtil.setDisabled(isDisable, new String[]{getMTName() + "_flowTypeId", getMTName() + "_venId",
				getMTName() + "_curId", getMTName() + "_rate"});
		WebUtil.setDisabled(isDisable && TradeUtil.useVirDeptSourceId(getBeId()), new String[]{getMTName() + "_virDeptId"});

		if(!isDisable)
			enableRateField();
	}

	private void prepareUIData(ModuleAction action) {
		// Passing true means a changed ttlAmt retotals the existing discount rows with calc_adisc,
		// instead of calling calc_update_adisc and reloading discFooter.
		calc_invamt(true);
	}

	@Override
	public SqlTable getADisc() {
		// Returns null when no entity is loaded, otherwise the pretdisc table.
		if (getEntity() == null) {
			return null;
		}
		return getEntity().getData("pretdisc");
	}

	/**
	 * Only cells of the prett edit table get the extra checks here. A failed check returns false
	 * at once and puts a message on the component. Any value that passes, like every other value,
	 * still goes through the base validateValue.
	 */
	@Override
	public boolean validateValue(ValidateEvent ve) {
		UIComponent component = ve.getComponent();
		Object value = ve.getNewValue(); // new value

		if (component instanceof EditTable) {
			EditTable eTable = (EditTable) component;
			String columnName = eTable.getCellColumnName(); //alias name(N/A in editableheader) or table's column name

			if ("prett".equals(eTable.getTableName()) ) {
				if("disc".equals(columnName)) {
					// Discount is a percentage and must lie in 0..100 inclusive: 100 passes, while
					// 100.5 and -1 fail.
					return (ConvertLib.toDouble(value) >= 0 && ConvertLib.toDouble(value) <= 100);
				} else if ("refCode".equals(columnName)) {
					// A typed reference code that matched no lookup row is accepted only when
					// isVenRefCtrl is false. Empty text, or a lookup that found rows, falls
					// through to the base check.
					if (StringLib.isNotEmpty(ve.getNewValue().toString())	//has new value
							&& MacSqlTableLib.isEmptyTable(eTable.getLookupResult())) {//result is empty
						return !isVenRefCtrl();
					}
				} else if (columnName.equals("sourceId") && isIn(getVarSourceIdLookupType(), new String[]{"multian", "multivqu", "multipi", "multiasi"})
						|| columnName.equals("proId") && isIn(getVarProIdLookupType(), new String[]{"anfooter", "vqufooter", "pifooter", "asifooter"})) {
					// Reached when sourceId was picked through a multi-document lookup or proId
					// through a source-footer lookup, because && binds tighter than || in the
					// condition. An empty pick skips every check below.
					SqlTable porList = eTable.getLookupResult();
					if(porList != null && porList.size() > 0) {
						// Rejects a pick whose documents carry flow types that
						// BsFlowUtil.checkDuplicateFlowType flags for the row's sourceType.
						if(BsFlowUtil.checkDuplicateFlowType(getModule(),getMainFooter().getValueStr(eTable.getModel().getRowIndex(eTable.getCellRowid()), "sourceType"), porList, "flowTypeId")) {
							MacWebUtil.addValidateMessage(ve.getComponent(), new String[]{"ce01_core.multipleDoctypeWarning"});
							return false;
						}
						if(columnName.equals("sourceId") && isIn(getVarSourceIdLookupType(), new String[]{"multian", "multivqu", "multipi"})
								|| columnName.equals("proId") && isIn(getVarProIdLookupType(), new String[]{"anfooter", "vqufooter", "pifooter"})) {
							// For an, vqu and pi sources, the picked rows' venId values go to
							// TradeWebUtil.multiGpCoData along with loadGpCoData(). A true result
							// refuses the pick with the multipleVenWarning message.
							if(TradeWebUtil.multiGpCoData(porList, "venId", loadGpCoData())) {
								MacWebUtil.addValidateMessage(ve.getComponent(), new String[]{"ce01_trdg.multipleVenWarning"});
								return false;
							}
						} else if(columnName.equals("sourceId") && isIn(getVarSourceIdLookupType(), new String[]{"multiasi"})
								|| columnName.equals("proId") && isIn(getVarProIdLookupType(), new String[]{"asifooter"})) {
							// asi sources name the vendor through the asnRefType and asnRefId
							// pair, so distinct pairs are counted. Two picks of (ven, 7) give one
							// row and pass; picks of (ven, 7) and (ven, 9) give two rows and are
							// refused.
							SqlTable cusList = MacSqlTableLib.selectDistinctTable(porList, new String[]{"asnRefType", "asnRefId"});
							if(cusList == null || cusList.size() > 1){
								MacWebUtil.addValidateMessage(ve.getComponent(), new String[]{"ce01_trdg.multipleVenWarning"});
								return false;
							}
						}
						// All picked documents must share one currency, and a null distinct table
						// is refused as well.
						SqlTable curList = MacSqlTableLib.selectDistinctTable(porList, "curId");
						if(curList == null || curList.size() > 1){
							MacWebUtil.addValidateMessage(ve.getComponent(), new String[]{"ce01_trdg.differentCurSO"});
							return false;
						}
						SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(porList, "virDeptId");
						// The single-virDeptId rule applies only when useVirDeptSourceId is on for
						// this entity.
						if(TradeUtil.useVirDeptSourceId(getBeId())
								&& (virDeptList == null || virDeptList.size() > 1)){
							MacWebUtil.addValidateMessage(ve.getComponent(), new String[]{"ce01_core.differentVirDept"});
							return false;
						}
					}
				}
			}
		}
		return super.validateValue(ve);
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		// The base handler runs first. After it, header fields are matched by component id, and
		// edit-table cells by table component id and column name.
		super.valueChange(vce);
		UIComponent component = vce.getComponent();
		String id = component.getId();
		if ((getMTName() + "_venId").equals(component.getId())) {
			// The previous vendor is kept so that a declined blackStatus or changeVen dialog can
			// write it back.
			setVariable("oldVenId", ((Long)vce.getOldValue()).longValue());
			// A vendor flagged by efe_check_cli_status triggers the blackStatus question, with %1
			// replaced by the ce01_core.ven message and %2 by the vendor code; dialogCallback
			// handles the answer. An unflagged vendor asks to clear unmatched footer rows when
			// rows exist, and is assigned directly otherwise.
			if(ErpQueryUtil.efe_check_cli_status((((LookupField)component).getLookupType()), (Long)vce.getNewValue())){
				StLookupDto dto = getLookupDto(component, vce.getNewValue());
				WebUtil.askif("blackStatus", null, CawGlobal.getMess("ce01_core.useBlackList").replace("%1", CawGlobal.getMess("ce01_core.ven")).replace("%2", dto.getCode()), "");
			}else if(hasTableData()){
				askClearUnmatchVenData("changeVen");
			}else{
				assign_ven();
			}
		} else if ((getMTName() + "_curId").equals(component.getId())) {
			// With footer rows present, a currency change goes through the changeCur dialog, which
			// either clears the footer and calls assign_cur or restores oldCurId.
			setVariable("oldCurId", ((Long)vce.getOldValue()).longValue());
			if(hasTableData()){
				askClearTableExceptPro("changeCur");
			} else {
				assign_cur();
			}			
		} else if ((getMTName() + "_virDeptId").equals(component.getId())) {
			setVariable("oldVirDeptId", ((Long)vce.getOldValue()).longValue());
			// A virDeptId change asks first only when virDeptId restricts sources and rows exist.
			// In every other case the flow is rechecked and product prices are reloaded at once.
			if(TradeUtil.useVirDeptSourceId(getBeId()) && hasTableData()){
				askClearTableExceptPro("changeVirDept");
			} else {
				checkBsFlow("virDeptId");
				reload_price_pro();
			}
		} else if ((getMTName() + "_flowTypeId").equals(component.getId())) {
			setVariable("oldFlowTypeId", ((Long)vce.getOldValue()).longValue());
			if(hasTableData()){
				askClearTableExceptPro("changeFlowType");
			} else {
				// With an empty footer, a new flow type only needs the footer table redrawn.
				MacWebUtil.reloadEditTable("mainFooter");
			}
		} else if ((getMTName() + "_locId").equals(id)) {
			SqlTable prett = getMainFooter();
			// Copies the new header location to rows that have no product or no location. A row
			// with a product and locId 5 keeps 5.
			for(int i = 1; i <= prett.size(); i++){
				if(prett.getLong(i, "proId") == 0 || prett.getLong(i, "locId") == 0){
					prett.setValue(i, "locId", getMainData().getValue(1, "locId"));
				}
			}
			setLookupShow("approvedLoc", getDefaultLocDto());
			MacWebUtil.reloadEditTable("mainFooter");
		} else if ((getMTName() + "_manId").equals(id)) {
			// The new manId is passed to MacBeanUtil.assignContact together with the vent table
			// name, and the header is updated in place.
			MacBeanUtil.assignContact(getMainData(), getMTName(), "vent", (Long)vce.getNewValue(), true);
		} else if (component instanceof EditTable) {

			EditTable eTable = (EditTable) vce.getComponent();
			String columnName = eTable.getCellColumnName(); //alias name(N/A in editableheader) or table's column name
			// rowIndex is the 1-based data row of the edited cell, resolved from its row id.
			// myTable is the lookup result for that cell, and it is null or empty when nothing was
			// picked.
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			SqlTable myTable = eTable.getLookupResult();
			String tableName = eTable.getTableName();

			// The id here is the component id, which is mainFooter for prett and discFooter for
			// the discount table, while tableName holds the data table name.
			if ("mainFooter".equals(id)) {
				SqlTable prett = getMainFooter();
				setVariable(currentRowIndex, rowIndex);
				if ("proId".equals(columnName)) {
					// The row is cleared before it is refilled, so no values survive from the
					// previous product. An approvedPurPro pick goes to load_pro_code with clearref
					// true, a source-footer pick goes to assign_footer, and an emptied cell only
					// retotals.
					clearMainFooterInfo(rowIndex);
					if(myTable != null && myTable.size() > 0){
						if(getVarProIdLookupType().equals("approvedPurPro")){
							load_pro_code(rowIndex, eTable, myTable, true);
						} else if(getVarProIdLookupType().equals("vqufooter") || getVarProIdLookupType().equals("anfooter") 
								|| getVarProIdLookupType().equals("asifooter") || getVarProIdLookupType().equals("pifooter")){
							assign_footer(rowIndex, eTable, myTable);
						}
					} else {
						calc_invamt();
					}
				} else if ("sourceId".equals(columnName) ) {
					SqlTable lookupList = eTable.getLookupResult();
					if(lookupList != null && lookupList.size() > 0){
						String lookupType = getVarSourceIdLookupType();
						if(isIn(lookupType, new String[]{"multian", "multivqu", "multipi", "multiasi"})){
							// flowTypeId is read before assign_header, which can change the
							// header, so askLoadingOption learns whether the flow type stayed the
							// same. The picked list and the row index are parked in variables
							// keyed by the footer name, and the _proId_ dialog branch of
							// dialogCallback reads the row index back.
							long bsFlowType = getMainData().getLong(1, "flowTypeId");
							assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"), lookupList, lookupType);
							clearMainFooterInfo(rowIndex);
							setVariable(getFTName() + "_sourceId_lookupList", lookupList);
							setVariable(getFTName() + "_rowIndex", rowIndex);
							askLoadingOption(getMainFooter().getValueStr(rowIndex, "sourceType"),
									bsFlowType == getMainData().getLong(1, "flowTypeId"));
						}
					} else {
						// Clearing the source also drops the source lot and the source vendor
						// before the totals are recomputed.
						clearMainFooterInfo(rowIndex);
						getMainFooter().setValue(rowIndex, "sourceLot", "");
						getMainFooter().setValue(rowIndex, "sourceCliId", 0);
						calc_invamt();
					}
				} else if ("refCode".equals(columnName) ) {
					SqlTable lookupList = eTable.getLookupResult();
					// A reference code fills the row only when the row has no product yet, the
					// header has a vendor and the first lookup row names a product. If any of
					// these fails, the handler returns without touching the row.
					setVariable(currentRowIndex, rowIndex);
					setVariable(currentTable, lookupList);
					if(MacSqlTableLib.isEmptyTable(lookupList)){
						return;
					}
					if (getMainFooter().getLong(rowIndex, "proId") == 0 && getMainData().getLong(1, "venId") != 0) {
						if(lookupList.getLong(1, "proId") == 0)
							return;
						
						// The row's sourceType decides how the product loads. approvedPurPro
						// searches the product again by id at the document date and loads it with
						// clearref false, which skips handlePurchaseRefcode. The source-footer
						// types fetch matching lines with load_footer and assign them.
						String lookupType = getSourceKeyLookupType(prett.getString(rowIndex, "sourceType"));
						if (lookupType.equals("approvedPurPro")) {
							SqlTable proList = ErpQueryUtil.searchWsData(Long.valueOf(getBeId()), lookupType, null, TradeUtil.getProductSearchCond(Long.valueOf(lookupList.getLong(1, "proId")), lookupType,getMainData().getValueStr(1, "tDate")), null, null, true, false);
							if(!MacSqlTableLib.isEmptyTable(proList)){
								load_pro_code(rowIndex, eTable, proList, false);
							}
						} else if (lookupType.equals("anfooter") || lookupType.equals("vqufooter") || lookupType.equals("pifooter") || lookupType.equals("asifooter")) {
							SqlTable proList = load_footer(rowIndex, lookupType, lookupList);
							if(!MacSqlTableLib.isEmptyTable(proList)){
								assign_footer(rowIndex, eTable, proList);	
							}
						}
					}
				} else if ("qty".equals(columnName)) {
					// A quantity change reprices only rows entered as plain products, meaning
					// sourceId 0 with a product. Rows from a source document keep their unit
					// price.
					if(prett.getLong(rowIndex, "sourceId") == 0 && prett.getLong(rowIndex, "proId") != 0)
						reload_price_one_pro(false, prett, rowIndex);
					getCalcDelegate().calc_a_mainfooter_up(rowIndex);
					calc_invamt();
				} else if ("unitId".equals(columnName)) {
					// A unit change reloads the price with reload true first. It then converts the
					// unit price from the old unit to the new one before recomputing the line.
					if(prett.getLong(rowIndex, "proId") != 0 && prett.getLong(rowIndex, "unitId") != 0)
						reload_price_one_pro(true, prett, rowIndex);
					getCalcDelegate().calc_up_byUnit(rowIndex, (Long) vce.getNewValue(), (Long) vce.getOldValue());
					getCalcDelegate().calc_a_mainfooter_up(rowIndex);
					calc_invamt();
				} else if ("qup".equals(columnName)) {
					// qup is copied into up only while up is still zero. Once up is set, a qup
					// edit leaves the line amount and the totals alone.
					if (prett.getDouble(rowIndex, "up") == 0) {
						prett.setDouble(rowIndex, "up", prett.getDouble(rowIndex, columnName));
						getCalcDelegate().calc_a_mainfooter_up(rowIndex);
						calc_invamt();
					}
				} else if ("up".equals(columnName)) {
					// An edit to up recomputes qup from it, then the line amount, then the totals.
					getCalcDelegate().efe_update_qup(rowIndex, prett);
					getCalcDelegate().calc_a_mainfooter_up(rowIndex);
					calc_invamt();
				} else if ("amt".equals(columnName)) {
					// An amount edit works backwards: the line is recomputed from amt, the totals
					// are updated, and qup is refreshed last.
					getCalcDelegate().calc_a_mainfooter_amt(rowIndex);
					calc_invamt();
					getCalcDelegate().efe_update_qup(rowIndex, prett);
				} else if ("disc".equals(columnName)) {
					// The delegate receives the previous disc value along with the row, and the
					// totals follow.
					getCalcDelegate().calc_a_mainfooter_disc(rowIndex, (Double) vce.getOldValue());
					calc_invamt();
				}
			} else if ("discFooter".equals(id)) {
				SqlTable pretdisc = getEntity().getData(tableName);
				if ("accId".equals(columnName)) {
					SqlTable accInfo = eTable.getLookupResult();
					if (accInfo != null && accInfo.size() > 0) {
						// Without the ce01_ac app, the picked account is written to the row
						// directly. With the app, the list returned by getAccountList is kept in
						// accList for the pretdisc_accDesc dialog callback.
						if(AppManager.getApp("ce01_ac") == null)
							assignAccount(accInfo, eTable, rowIndex, "pretdisc");
						else{
							accList = MacBeanUtil.getAccountList(getTableModel("pretdisc"), pretdisc, "discFooter", accInfo, eTable, rowIndex, "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));
						}
					} else {
						// Clearing the account also clears aDesc, and calc_adisc then leaves the
						// row out because rows without an accId are skipped.
						pretdisc.setValue(rowIndex, "aDesc", "");
					}
					calc_adisc();
				} else if ("accDesc".equals(columnName)) {
					// Typing .. copies the accDesc of the row above, and does nothing on row 1;
					// typing // copies row 1's accDesc. The account is then looked up from bjm,
					// limited to accounts with isCorrAccAP = 1.
					if(vce.getNewValue().equals("..")){
						if(rowIndex > 1)
							pretdisc.setValue(rowIndex, "accDesc", pretdisc.getValue(rowIndex -1, "accDesc"));
					} else if(vce.getNewValue().equals("//")) {
						pretdisc.setValue(rowIndex, "accDesc", pretdisc.getValue(1, "accDesc"));
					}
					List<FormatCond> bjmtConds = ListLib.newList();
					bjmtConds.add(ErpQueryUtil.simpleCond("bjmt.chaccId.account.isCorrAccAP", "=", "1"));
					loadAccIdFromBjm(pretdisc, "discFooter", rowIndex, "accId", "accDesc", getCoaSetId(), bjmtConds, getBeId());
				} else if ("c_d".equals(columnName)) {
					calc_adisc();
				} else if ("discRate".equals(columnName)) {
					getCalcDelegate().calc_a_adisc_discrate(rowIndex);
					calc_adisc();
				} else if ("amt".equals(columnName)) {
					getCalcDelegate().calc_a_adisc_amt(rowIndex);
					calc_adisc();
				}
			}

		}
	}

	@Override
	public void dialogCallback(ViewActionEvent vae) {
		// Each named dialog resumes a question asked earlier. The header-change dialogs apply the
		// change on YES, or otherwise write back the old value saved in valueChange and refresh
		// that field.
		super.dialogCallback(vae);
		CawDialog dialog = (CawDialog) vae.getSource();
		if ("blackStatus".equals(dialog.getDialogName())) {
			// YES accepts the flagged vendor and goes on exactly as valueChange does for an
			// unflagged one. Any other close status restores oldVenId.
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				if(hasTableData()){
					askClearUnmatchVenData("changeVen");
				} else {
					assign_ven();
				}
			} else {
				getMainData().setLong(1, "venId", (Long)getVariable("oldVenId"));
				WebUtil.update(new String[]{getMTName()+"_venId"});
			}
		} else if ("changeVen".equals(dialog.getDialogName())) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				// clearUnmatchCliFooter is overridden below so that it also prunes lots whose
				// footer row is gone, and it runs before the vendor data is assigned.
				clearUnmatchCliFooter();
				assign_ven();
			} else {
				getMainData().setLong(1, "venId", (Long)getVariable("oldVenId"));
				WebUtil.update(new String[]{getMTName()+"_venId"});
			}
		} else if ("changeCur".equals(dialog.getDialogName())) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				// clearFooter(false) also prunes lots whose footer row was removed, and this
				// happens before the new currency is assigned.
				clearFooter(false);
				assign_cur();
			} else {
				getMainData().setLong(1, "curId", (Long)getVariable("oldCurId"));
				WebUtil.update(new String[]{getMTName()+"_curId"});
			}
		} else if ("changeVirDept".equals(dialog.getDialogName())) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				clearFooter(false);
				checkBsFlow("virDeptId");
			} else {
				getMainData().setLong(1, "virDeptId", (Long)getVariable("oldVirDeptId"));
				WebUtil.update(new String[]{getMTName()+"_virDeptId"});
			}
		} else if ("changeFlowType".equals(dialog.getDialogName())) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				// A zero flow type, or one whose source module list is empty or contains pro^v^,
				// is cleared with clearFooter(false), which keeps the lots of surviving rows. Any
				// other flow type uses clearFooter(), which empties prettlot entirely.
				long flowTypeId = getMainData().getLong(1, "flowTypeId");
				if(flowTypeId == 0) {
					clearFooter(false);
				} else {
					String srcModules = MacBeanUtil.getSrcModuleNames(getMainData().getLong(1, "flowTypeId"), getModule());
					if(StringLib.isEmpty(srcModules) || srcModules.contains("pro^v^")) {
						clearFooter(false);
					} else {
						clearFooter();
					}
				}
			} else {
				getMainData().setLong(1, "flowTypeId", (Long)getVariable("oldFlowTypeId"));
				WebUtil.update(new String[]{getMTName()+"_flowTypeId"});
			}
		} else if ("tablelookup".equals(dialog.getDialogName())) {
			// browseDataParam describes the table lookup that opened this dialog. rowIndex
			// defaults to 1 when the entry is absent, and nothing happens when there is no from
			// entry.
			Map<String, Object> params = (Map<String, Object>) getModuleController().getVariable("browseDataParam");
			int rowIndex = 1;
			if(params != null && params.containsKey("rowIndex")){
				rowIndex = ConvertLib.toInteger(params.get("rowIndex"));
			}
			if (params != null && params.containsKey("from")) {
				// The dialog's data table, possibly null, is stored as currentTable before either
				// branch runs.
				Map<String, Object> retMap = (Map<String, Object>)dialog.getReturn().getResult();
				SqlTable lookupResult = null;
				if (retMap != null)
					lookupResult = (SqlTable) retMap.get("data");
				setVariable(currentTable, lookupResult);
				if (params.get("from").equals("pretdisc_accDesc")) {
					if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
						// The description picked in the dialog is written only on OK. Any pending
						// accList accounts are then assigned starting from the next row, and the
						// list returned becomes the new accList.
						loadBjmFromDialog(dialog, getADisc(), "discFooter", rowIndex, "accDesc");
					}
					if (accList != null && !accList.isEmpty()) {
						SqlTable pretdisc = getEntity().getData("pretdisc");
						accList = MacBeanUtil.assignAccount(pretdisc, "discFooter", rowIndex + 1, accList, "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));
					}
					MacWebUtil.reloadEditTable("discFooter");
				} else if (params.get("from").equals("pretdisc_accId")) {
					if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
						// Each row that the account dialog filled is redrawn on its own, then one
						// partial update refreshes the table.
						List<Integer> updatedRowIndexes = loadAcctIdFromDialog(dialog, getADisc(), "discFooter", rowIndex, "accId", "aDesc");
						EditTable eTable = (EditTable) WebUtil.findComponent("discFooter");
						for(int i : updatedRowIndexes){
							eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
						}
						MacWebUtil.partialUpdateEditTable(eTable);
					} 
				}
			}
		} else if (dialog.getDialogName().startsWith("rempret_")) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
				// A dialog whose name starts with rempret_ loads its result into rempret on OK,
				// and its name is passed along to loadRemark.
				MacBeanUtil.loadRemark(getEntity().getData("rempret"),dialog.getDialogName(), dialog.getReturn().getResult());
			}
		} else if (dialog.getDialogName().equals("genDocType")) {
			// Generate Invoice
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
				// Generating the pi document maps each table of this return to its counterpart:
				// prett to apt, rempret to remtap, pretdisc to pidisc, and the three header side
				// tables to their maintap versions.
				Map<String, String> subTables = new HashMap<>();
				subTables.put("prett", "apt");
				subTables.put("rempret", "remtap");
				subTables.put("pretdisc", "pidisc");
				subTables.put(getMTName() + "_white", "maintap_white");
				subTables.put(getMTName() + "_black", "maintap_black");
				subTables.put(getMTName() + "_beshare", "maintap_beshare");
				JSONObject result = (JSONObject) dialog.getReturn().getResult();
				// A dialog that returns no result still generates, using an empty option object.
				if(result == null) {
					result = new JSONObject();
				}
				// the invoice's header names this return too, which btn_genPI reads to make it once
				result.put("toRefField", "pretId");
				result.put("toMainFooter", "apt");
				result.put("toMainFooterRefField", "pretId");
				MacBeanUtil.xEditorGenYEditor(getModule(), getMainData().getLong(1, "id"), "pi", subTables, result.toJSONString());
			}
		} else if(dialog.getDialogName().equals(getFTName() + "_proId_anfooter")
				|| dialog.getDialogName().equals(getFTName() + "_proId_vqufooter")
				|| dialog.getDialogName().equals(getFTName() + "_proId_pifooter")
				|| dialog.getDialogName().equals(getFTName() + "_proId_asifooter"))  { //lookup for product based on the lookupList
			// These dialogs follow askLoadingOption. On OK with rows, the picked lines fill the
			// footer starting at the row saved under the _rowIndex variable. Discounts and remarks
			// are loaded whenever their flags and tables are set, even if the product dialog was
			// cancelled.
			SqlTable lookupResult;
			if(dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
				Map<String, Object> retMap = (Map<String, Object>)dialog.getReturn().getResult();
				lookupResult = (SqlTable) retMap.get("data");
				if(lookupResult != null && lookupResult.size() > 0){
					EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
					assign_footer(ConvertLib.toInteger(getVariable(getFTName() + "_rowIndex")), eTable, lookupResult);
					MacWebUtil.runUdfUpdate(eTable, "proId", getModuleController());
					MacWebUtil.partialUpdateEditTable(eTable);
				}
			}
			if(ConvertLib.toBoolean(getVariable(getFTName() + "_loadDisc"))
					&& getVariable("discTable") != null){
				assign_disc((SqlTable)getVariable("discTable"));
			}
			if(ConvertLib.toBoolean(getVariable(getFTName() + "_loadRemarks"))
					&& getVariable("remTable") != null && getVariable("remTableName") != null) {
				// Source remarks go into rempret under the stored remTableName. When a poRemTable
				// variable is also present, it is loaded as well under the rempo name.
				assign_remarks((SqlTable) getVariable("remTable"), (String) getVariable("remTableName"));
				if(getVariable("poRemTable") != null){
					assign_remarks((SqlTable) getVariable("poRemTable"), "rempo");
				}
			}
		}
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		// The base handler runs first; btn_genPI and add_ commands are handled here.
		super.actionPerformed(vae);
		String id = vae.getActionCommand();

		if (id.equals("btn_genPI")) {

			long entityId = getMainData().getLong(1, "id");
			// A return that has not been saved yet (id 0) gets no invoice, so the button does
			// nothing.
			if (entityId == 0)
				return;

			// An invoice counts as already generated when a maintap row has pretId equal to this
			// id and fromModule equal to this module type. When no such row exists, the
			// document-type dialog opens; otherwise a message shows the existing invoice code.
			SqlTable pi = ErpQueryUtil.searchDataByCond("maintap", " pretId = " + entityId + " and fromModule = '" + getEntity().getModuleType() + "'");
			if(pi == null || pi.size() == 0) {
				MacWebUtil.showGenDocTypeDialog(null);
			}else {
				WebUtil.showMessage(CawGlobal.getMess("ce01_trdg.invoiceGenerated") + "<br/>" + CawGlobal.getMess("ce01_trdg.invoiceNo") + ":" + pi.getString(1, "code") + "<br/>" + CawGlobal.getMess("ce01_core.cannotContinue"));
			}
			
		} else if (id.startsWith("add_")) {
			// on add -remarks
			String[] splits = id.split("_");
			// An add_ command carries two more parts separated by underscores, so add_a_b passes a
			// and b to addRemark in that order.
			MacBeanUtil.addRemark(splits[1], getEntity().getData( "rempret"), "rempret", splits[2], getBeId());
		}
	}

	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		// Adds search conditions to the lookup about to run. Which conditions apply depends on the
		// search name or component that opened it, and they draw on the header's date, vendor,
		// currency and virDeptId.
		super.lookupParameter(event);
		StParameter param = (StParameter) event.getSource();
		String compId = event.getComponentId();
		List<FormatCond> appendConds = param.getAppendConds();
		if ("dcur".equals(event.getStSearch())) {
			setlookupParameter(param, "dcur");
		} else if ("venContact".equals(event.getStSearch())) {
			// Contacts are limited to the header vendor and to rows that are either the default or
			// not expired, with expiry checking switched on.
			param.setCheckExpired(true);
			appendConds.add(ErpQueryUtil.simpleCond("#vent#.default = 1 or #vent#.expired = 0"));
			appendConds.add(ErpQueryUtil.simpleCond("vent.hId", "=", getMainData().getValueStr(1, "venId")));

		} else if (compId.equals("mainFooter")) {
			int index = event.getLookupAction().getRowIndex();
			String lookupType = event.getLookupAction().getLookupType();
			setVariable(currentRowIndex, index);
			// Multi-document header lookups offer only documents dated on or before the return
			// date. vqu documents must also not have expired by that date, and their vendor must
			// have status Y and not be expired.
			if ("multivqu".equals(lookupType) || "multian".equals(lookupType) || "multipi".equals(lookupType) || "multiasi".equals(lookupType)) {
				appendConds.add(ErpQueryUtil.simpleCond("tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
				if ("multivqu".equals(lookupType)) {
					appendConds.add(ErpQueryUtil.simpleCond("expDate", ">=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
					appendConds.add(ErpQueryUtil.simpleCond("#multivqu.venId.ven#.status = 'Y' and #multivqu.venId.ven#.expired = 0"));
				} 
				// asi documents are matched by asnRefType ven and the header vendor as asnRefId;
				// the other types match venId against getGpCoData(venId). Each vendor, currency
				// and virDeptId filter is skipped while its header field is zero.
				if ("multiasi".equals(lookupType)) {
					appendConds.add(ErpQueryUtil.simpleCond("asnRefType", "=", "ven"));
					long venId = getMainData().getLong(1, "venId");
					if(venId != 0)
						appendConds.add(ErpQueryUtil.simpleCond("asnRefId", "=", venId+""));
				} else {
					long venId = getMainData().getLong(1, "venId");
					if(venId != 0)
						appendConds.add(ErpQueryUtil.simpleCond("venId", "in", getGpCoData(venId)));
				}
				long curId = getMainData().getLong(1, "curId");
				if (curId != 0)
					appendConds.add(ErpQueryUtil.simpleCond("curId", "=", curId + ""));
				long virDeptId = getMainData().getLong(1, "virDeptId");
				if (TradeUtil.useVirDeptSourceId(getBeId())
						&& virDeptId != 0)
					appendConds.add(ErpQueryUtil.simpleCond("virDeptId", "=", virDeptId + ""));
			} else if ("vqufooter".equals(lookupType) || "anfooter".equals(lookupType) || "asifooter".equals(lookupType) || "pifooter".equals(lookupType)) {
				// Footer lookups reach header fields through a path prefix, with anfooter as the
				// default that the other three types replace. When the row already has a sourceId,
				// lines are limited to that document.
				String prefix = "anfooter.hId.multian.";
				if("vqufooter".equals(lookupType)){ 
					prefix = "vqufooter.hId.multivqu.";
				}else if("asifooter".equals(lookupType)){ 
					prefix = "asifooter.hId.multiasi.";
				}else if("pifooter".equals(lookupType)){
					prefix = "pifooter.hId.multipi.";
				}
				if (getMainFooter().getLong(index,"sourceId") != 0) {
					appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainFooter().getLong(index,"sourceId") + ""));
				}
				appendConds.add(ErpQueryUtil.simpleCond(prefix + "tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
				if ("vqufooter".equals(lookupType)) {
					appendConds.add(ErpQueryUtil.simpleCond(prefix + "expDate", ">=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
					appendConds.add(ErpQueryUtil.simpleCond("#vqufooter.hId.multivqu.venId.ven#.status = 'Y' and #vqufooter.hId.multivqu.venId.ven#.expired = 0"));
				}  
				if("anfooter".equals(lookupType) || "pifooter".equals(lookupType) || "vqufooter".equals(lookupType)) {
					long venId = getMainData().getLong(1, "venId");
					if(venId != 0)
						appendConds.add(ErpQueryUtil.simpleCond(prefix + "venId", "in", getGpCoData(venId)));
				} else if ("asifooter".equals(lookupType)) {
					appendConds.add(ErpQueryUtil.simpleCond(prefix + "asnRefType", "=", "ven"));
					long venId = getMainData().getLong(1, "venId");
					if(venId != 0)
						appendConds.add(ErpQueryUtil.simpleCond(prefix + "asnRefId", "=", venId+""));
					// Only asi lines with a negative qty are offered, and assign_footer negates
					// outQty for asi rows.
					appendConds.add(ErpQueryUtil.simpleCond("asifooter.qty", "<", "0"));
				}

				long curId = getMainData().getLong(1, "curId");
				if (curId != 0)
					appendConds.add(ErpQueryUtil.simpleCond(prefix + "curId", "=", curId + ""));
				long virDeptId = getMainData().getLong(1, "virDeptId");
				if (TradeUtil.useVirDeptSourceId(getBeId())
						&& virDeptId != 0)
					appendConds.add(ErpQueryUtil.simpleCond(prefix + "virDeptId", "=", virDeptId + ""));
			}
			
		} else if (compId.equals("discFooter")) {
			// columnName is where the lookup came from, such as pretdisc_accId, and index is the
			// discount row.
			String columnName = event.getLookupAction().getFrom();
			int index = event.getLookupAction().getRowIndex();

			if ("nGroupAcc".equals(event.getLookupAction().getLookupType())) {
				// Account lookups show only accounts with isCorrAccAP = 1. When opened from the
				// account column, they are narrowed further by the row's accDesc through
				// loadAcctCondFromBjm.
				appendConds.add(ErpQueryUtil.simpleCond("#account#.isCorrAccAP = 1"));
				setlookupParameter(param, "nGroupAcc");

				if (columnName.equals("pretdisc_accId")) {
					loadAcctCondFromBjm(param, getADisc().getValueStr(index, "accDesc"), getCoaSetId(), getBeId());
				}
			} else if ("bjm".equals(event.getLookupAction().getLookupType())) {
				setlookupParameter(param, "bjm");
				// A bjm lookup is narrowed by the row's current account.
				loadBjmCondFromAcct(param, getADisc().getLong(index, "accId"));
			}
		}else if("mainFooter_proId_lookupType".equals(compId)
					&& "asifooter".equals(event.getLookupAction().getLookupType())){
			// The proId lookup-type selector applies the same negative-qty filter when it is set
			// to asifooter.
			appendConds.add(ErpQueryUtil.simpleCond("asifooter.qty", "<", "0"));
		}
	}

	/**
	 * Retotals the discount rows into the header. Rows without an account are ignored; c_d
	 * discount adds to ttlDisc and any other value adds to ttlCharge. Example: ttlAmt 1000, a
	 * charge of 50, a discount of 30 and an account-less row of 99 give ttlCharge 50, ttlDisc 30
	 * and amt 1020, rounded to the amount decimals.
	 */
	@Override
	public void calc_adisc() {
		double ttlCharge = 0;
		double ttlDiscount = 0;
		SqlTable  pretdisc = getEntity().getData("pretdisc");
		for (int i = 1; i <= pretdisc.size(); i++) {
			if (pretdisc.getLong(i, "accId") != 0) {
				if ("discount".equals(pretdisc.getString(i, "c_d"))) {
					ttlDiscount += pretdisc.getDouble(i, "amt");
				} else {
					ttlCharge += pretdisc.getDouble(i, "amt");
				}
			}
		}

		getMainData().setValue(1, "ttlCharge", ttlCharge);
		getMainData().setValue(1, "ttlDisc", ttlDiscount);
		getMainData().setValue(1, "amt", MathLib.round(getMainData().getDouble(1, "ttlAmt") + ttlCharge - ttlDiscount, getAmtDecimal()));

		updateSummaryUI();
	}

	@Override
	public void clearFooter() {
		// Besides the base clearing, every lot sub-footer row is removed, including lots of rows
		// that survive.
		super.clearFooter();
		getEntity().getData("prettlot").clear();//clear subfooter data
	}

	@Override
	public void clearFooter(boolean delProSource) {
		// This variant keeps the lots whose footer row survived, through clearSubFooter.
		super.clearFooter(delProSource);
		clearSubFooter();
	}

	@Override
	public void clearUnmatchCliFooter() {
		super.clearUnmatchCliFooter();
		clearSubFooter();
	}

	public void clearSubFooter() {
		// Removes lot rows whose footerKey no longer appears in prett. The index over prett must
		// be built before the delete pass, because the delete condition seeks in it. Example:
		// footer keys A and C, with lots A, B and C, leave lots A and C.
		SqlTable pret = getMainFooter();
		SqlTable prettlot = getEntity().getData("prettlot");

		// static index for main footer
		TableStaticIndexAdapter footerStaticIndex = new TableStaticIndexAdapter(pret) {
			@Override
			public String getIndexKey() {
				return src.getValueStr(srcRow, "footerKey");
			}
		};
		footerStaticIndex.action();// do indexing job

		// default delete row if condition true
		TableDeleteAdapter delete = new TableDeleteAdapter(prettlot) {
			@Override
			public boolean condition() {//unmatched records in sub-footer would be deleted
				return footerStaticIndex.seek(src.getString(srcRow, "footerKey")) < 0;
			}
		};
		delete.action();
	}

	@Override
	public void calc_invamt() {
		// The default path lets a changed total re-derive the discount rows through
		// calc_update_adisc.
		calc_invamt(false);
	}

	public void calc_invamt(boolean notRecalcADISC) {
		// Sums the line amounts of rows that have a product and a nonzero quantity, rounding each
		// to the amount decimals first. With 2 decimals, lines of 100.004 and 50 give 150.00, and
		// rows with qty 0 or no product add nothing.
		double orgTTLAMT = getMainData().getDouble(1, "ttlAmt");
		
		double totalamt = 0;
		SqlTable prett = getMainFooter();
		for (int i = 1; i <= prett.size(); i++) {
			if (prett.getLong(i,"proId") != 0 && prett.getDouble(i,"qty") != 0) {
				totalamt += MathLib.round(prett.getDouble(i,"amt"), getAmtDecimal());
			}
		}
		getMainData().setValue(1, "ttlAmt", totalamt);
		
		// Discount rows are recalculated only when ttlAmt really changed, beyond a 1e-7 tolerance.
		// notRecalcADISC chooses calc_adisc over calc_update_adisc plus a discFooter reload.
		if(MathLib.abs(orgTTLAMT - totalamt) > 0.0000001) {
			if(!notRecalcADISC) {
				getCalcDelegate().calc_update_adisc();
				MacWebUtil.reloadEditTable("discFooter");
			} else {
				calc_adisc();
			}
		}
		// amt is rebuilt from the header's stored ttlCharge and ttlDisc: a total of 150, a charge
		// of 10 and a discount of 5 give 155.
		getMainData().setValue(1, "amt", MathLib.round(totalamt + getMainData().getDouble(1, "ttlCharge") - getMainData().getDouble(1, "ttlDisc"), getAmtDecimal()));
		updateSummaryUI();
	}

	@Override
	public void footerDefault(String tableName, int rowIndex) {
		// New prett rows take the header location, and new pretdisc rows start as a charge.
		super.footerDefault(tableName, rowIndex);
		SqlTable footer = getEntity().getData(tableName);
		if("prett".equals(tableName)) {
			footer.setValue(rowIndex, "locId", getMainData().getValue(1,"locId"));
		}else if("pretdisc".equals(tableName)){
			footer.setValue(rowIndex, "c_d", "charge");
		}
	}

	@Override
	public void afterFooterDelete(String tableName) {
		// Deleting a product row or a discount row retotals the matching part of the header.
		super.afterFooterDelete(tableName);
		if("prett".equals(tableName)){
			calc_invamt();
		}else if("pretdisc".equals(tableName)){
			calc_adisc();
		}
	}
	
	@Override
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
		// reDelivery is editable only on rows that have a reDeliveryId and whose sourceType is an
		// or pi. Without a reDeliveryId, it is locked whatever the source.
		if("prett".equals(tableName) && isIn(columnName, new String[]{"reDelivery"})) {
			if (getMainFooter().getLong(rowIndex, "reDeliveryId") == 0) {
				return false;
			} else if(MacUtil.isIn(getMainFooter().getValueStr(rowIndex, "sourceType"), new String[]{"an", "pi"})) {
				return true;
			} else {
				return false;
			}
		}
		return super.footerCellEditable(tableName, rowIndex, columnName);
	}
	
	@Override
	public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
		// The reDeliveryId lookup uses the type stored on the row, so a row with reDeliveryType po
		// returns po as its lookup type.
		if("prett".equals(tableName) && isIn(columnName, new String[]{"reDeliveryId"})) {
			return getMainFooter().getValueStr(rowIndex, "reDeliveryType");
		}
		return super.getFooterLookupType(tableName, rowIndex, columnName);
	}

	// under here, special for Purchase Return
	public void assign_ven() {
		// Copies vendor data for the header venId into the header and rempret, then rechecks the
		// business flow against the new vendor.
		MacBeanUtil.assignVen(getMainData(), getMTName(), getEntity().getData("rempret"), "rempret", getMainData().getLong(1, "venId"));
		checkBsFlow("venId"); 
	}

	/**
	 * Reprices one product row, and only when its sourceType is pro. The unit price loads when
	 * reload is true or upOrigin is not PRO. The description loads when reload is true or
	 * descOrigin is neither PRO nor VENREF. Example: reload false, upOrigin PRO and descOrigin
	 * VENREF fetch nothing. The unit price is applied only when the header rate is nonzero.
	 */
	@Override
	public void reload_price_one_pro(boolean reload, SqlTable prett, int rowIndex) {
		String upOrigin = getVariable("upOrigin").toString();
		String descOrigin = getVariable("descOrigin").toString();
		boolean loadUp = prett.getValueStr(rowIndex, "sourceType").equals("pro") && (!!reload || !upOrigin.equals("PRO"));
		boolean loadDesc = prett.getValueStr(rowIndex, "sourceType").equals("pro") && (!!reload || (!descOrigin.equals("PRO") && !descOrigin.equals("VENREF")));
		if (loadUp || loadDesc) {
			// get price list
			SqlTable priceList = MacPriceUtil.multi_get_price(Long.valueOf(getMainData().getLong(1, "venId")),
					MacPriceUtil.buildFooterTable(prett, rowIndex), upOrigin, descOrigin);
			if (priceList == null) {
				return;
			}
			// handle price and desc type
			if (getMainData().getDouble(1, "rate") != 0 && loadUp) {
				getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList, true);
				getCalcDelegate().efe_update_qup(rowIndex, prett, true);
				getCalcDelegate().calc_a_mainfooter_up(rowIndex);
			}

			if (loadDesc) {
				getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
			}
		}
	}
	
	@Override
	public void reload_price_one_pro(boolean reload, SqlTable prett, int rowIndex, boolean loadUp, boolean loadDesc) {
		// Unlike the overload above, sourceType is not checked and the caller chooses loadUp and
		// loadDesc, while reload forces both.
		String upOrigin = getVariable("upOrigin").toString();
		String descOrigin = getVariable("descOrigin").toString();
		if(reload
				|| loadUp
				|| loadDesc) {
			SqlTable priceList = MacPriceUtil.multi_get_price(Long.valueOf(getMainData().getLong(1, "venId")),
					MacPriceUtil.buildFooterTable(prett, rowIndex), upOrigin, descOrigin);
			if(priceList != null) {
				if(getMainData().getDouble(1, "rate") != 0 && (reload || loadUp)) {
					getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList, true);
					getCalcDelegate().efe_update_qup(rowIndex, prett, true);
					getCalcDelegate().calc_a_mainfooter_up(rowIndex);
				}
				if(reload || loadDesc) 
					getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
			}
		}
	}
	
	public void load_pro_code(int rowIndex, EditTable eTable, SqlTable proList, boolean clearref) {
		// Fills footer rows from product lookup rows. The first product goes into rowIndex and
		// each further one into a row added through the table model; when addRow is refused, that
		// product is skipped. Every filled row copies sourceType and loadOutQty from the starting
		// row.
		long venId = getMainData().getLong(1, "venId");
		EditTableModel model = getTableModel("prett");
		SqlTable prett = getMainFooter();
		String unitLookup = MacWebUtil.getLookupType(eTable, "unitId");
		String locIdLookup = MacWebUtil.getLookupType(eTable, "locId");
		String locTypeList = TradeUtil.getLocTypeIdList(getBeId(), getModule());
		// The edit table is pointed at the starting row and told that it changed before any rows
		// are added.
		eTable.setCellRowid(model.getRowId(rowIndex));
		eTable.fireTableRowUpdate(eTable.getCellRowid());
		String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
		boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");
		boolean useOrigin = BsFlowUtil.needUseOrigin(getModule(), sourceType);

		List<Integer> rowIndexs = ListLib.newList();
		int currentIndex = rowIndex;
		// generate new line to fill in the lookup pro
		for (int i = 1; i <= proList.size(); i++) {
			if (i != 1) {
				boolean flag = model.triggerTableEvent(eTable, TableAction.ActionType.addRow);
				if (flag == false)
					continue;
				currentIndex = eTable.getNewIndex();
			}
			rowIndexs.add(currentIndex);
			// 1. default header
			prett.setValue(currentIndex, "sourceType", sourceType);
			prett.setValue(currentIndex, "loadOutQty", loadOutQty);
			// 2. pro
			prett.setValue(currentIndex, "proId", proList.getLong(i, "id"));
			prett.setValue(currentIndex, "unitId", proList.getLong(i, "purPro.id.price.id"));
			prett.setValue(currentIndex, "bDesc", proList.getString(i, "bDesc"));
			prett.setValue(currentIndex, "dDesc", proList.getString(i, "dDesc"));
			prett.setValue(currentIndex, "useLotno", proList.getValue(i, "purPro.id.proco.useLotno"));
			prett.setValue(currentIndex, "soleLotno", proList.getValue(i, "purPro.id.proco.soleLotno"));
			prett.setValue(currentIndex, "inventoryItem", proList.getValue(i, "purPro.id.proco.inventoryItem"));
			prett.setValue(currentIndex, "dualUnitNeed", proList.getValue(i, "purPro.id.proco.dualUnitNeed"));
			prett.setValue(currentIndex, "catchWeightNeed", proList.getValue(i, "purPro.id.proco.catchWeightNeed"));
			prett.setValue(currentIndex, "catchWeightUnit", proList.getValue(i, "purPro.id.proco.catchWeightUnit"));
			prett.setValue(currentIndex, "qty", 0);
			prett.setValue(currentIndex, "dualQty", 0);
			setLookupShow(true, "approvedPurPro", proList, i, "");
			setLookupShow(true, unitLookup, proList, i, "purPro.id.price.unitId.unit.");
			if (TradeUtil.checkUseLotnoExpDate(getBeId())
					&& prett.isFieldExist("lotnoExpDate")) {
				// A lot expiry date is set only when the entity uses lot expiry dates and the
				// column exists. expDay 0 gives the maximum date; otherwise the date is tDate plus
				// expDay in expDayUnit.
				int expDay = (int) proList.getValueNum(i, "purPro.id.proco.expDay");
				String expDayUnit = proList.getValueStr(i, "purPro.id.proco.expDayUnit");
				if (expDay == 0) {
					prett.setValue(currentIndex, "lotnoExpDate", DateLib.getMaxDate());
				} else {
					prett.setValue(currentIndex, "lotnoExpDate", DateLib.dateAdd((Date) getMainData().getValue(1, "tDate"), expDay, expDayUnit));
				}
			}
			//set location
			String locName = "purPro.id.proco.locId.loc.";
			// The location defaults to the header's and is replaced by the product's location only
			// when that location's type appears in locTypeList.
			prett.setLong(currentIndex, "locId", getMainData().getLong(1, "locId"));
			if (proList.getLong(i, locName + "id") != 0) {
				// locTypeList is split on any run of non-digits, so 2,7 and 2; 7 both give 2 and
				// 7, and a product location of type 7 is accepted.
				if(Arrays.asList(locTypeList.split("\\D+")).contains(proList.getLong(i, locName + "locTypeId") + "")) {
					prett.setValue(currentIndex, "locId", proList.getValue(i, locName + "id"));
					setLookupShow(true, locIdLookup, proList, i, locName);
				}
			}
			MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", "desc", getFTName(), "bDesc", currentIndex, i, true);
			MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", getFTName(), "dDesc", currentIndex, i, true);
			SqlTable proInfo = proList.genEmptyTable();
			SqlTableLib.copyRow(i, proList, proInfo);
			// 3. generate lot
			TradeBeanUtil.generateLOT(currentIndex, prett);
			// 4. generate subfooter key
			MacUtil.genSubFooterkey(currentIndex, prett);
			getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, proList, i);
		}
		// Dual units and prices are handled after the loop, so all the new rows are priced in a
		// single multi_get_price call.
		MacBeanUtil.assignDualUnit(getBeId(), prett, rowIndexs);
		SqlTable priceList = null;
		// Prices are fetched only when BsFlowUtil.needUseOrigin allows it for the row's
		// sourceType; otherwise the rows keep what the loop set.
		if(useOrigin){
			String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
			String descOrigin = ConvertLib.toString(getVariable("descOrigin"));
			priceList = MacPriceUtil.multi_get_price(Long.valueOf(venId), MacPriceUtil.buildFooterTable(prett, rowIndexs), upOrigin, descOrigin);
		}
		for(int i : rowIndexs){
			if(priceList != null) {
				// With a nonzero header rate, the price list sets the unit price; with a zero
				// rate, it sets only the description.
				if (getMainData().getDouble(1, "rate") != 0) {
					getCalcDelegate().efe_mainfooter_up(true, i, priceList, true);
				} else {
					getCalcDelegate().efe_mainfooter_desc(i, priceList);
				}
			}
			getCalcDelegate().calc_a_mainfooter_up(i);
			// A ctn of zero or less is set to 1.
			if (prett.getDouble(i, "ctn") <= 0) {
				prett.setDouble(i, "ctn", 1);
			}
		}
		calc_invamt();
		// Only a direct product pick (clearref true) runs handlePurchaseRefcode; loads started
		// from refCode skip it.
		if(clearref)
			handlePurchaseRefcode(getBeId(), venId, (Date)getMainData().getValue(1, "tDate")
					, ConvertLib.toString(getVariable("descOrigin")), prett, rowIndexs);
	}

	public void assign_footer(int rowIndex, EditTable eTable, SqlTable lookupResult) {
		// Fills footer rows from lines of a source document, and does nothing for an empty result.
		// mainTable and lotnoTable are read from view variables.
		if(lookupResult == null || lookupResult.size() == 0){
			return;
		}
		SqlTable mainTable = (SqlTable) getVariable("mainTable");
		SqlTable lotnoTable = (SqlTable) getVariable("lotnoTable");

		// The header row whose orderId matches the first line's orderId is copied into the return
		// header. Its flow type, compared with the header's, decides whether prices and
		// descriptions come from the price origin or from the source line.
		int incRow = MacSqlTableLib.seek(mainTable,  new String[]{"orderId"}, lookupResult, 1);
		String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
		boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");
		assign_header(sourceType, SqlTableLib.copyRow(incRow, mainTable), "");
		SqlTable prett = getMainFooter();
		EditTableModel tableModel = getTableModel("prett");
		eTable.setCellRowid(getTableModel("prett").getRowId(rowIndex));
		eTable.fireTableRowUpdate(eTable.getCellRowid());
		long headerFlowTypeId = getMainData().getLong(1, "flowTypeId");
		long flowTypeId =  BsFlowUtil.getFlowTypeId(getModule(), sourceType, SqlTableLib.copyRow(incRow, mainTable), "flowTypeId");
		boolean usePriceOrigin = needUsePriceOrigin(sourceType, headerFlowTypeId, flowTypeId);
		boolean useDescOrigin = needUseDescOrigin(sourceType, headerFlowTypeId, flowTypeId);
		boolean nedRefCode = false;

		String unitIdLookup = MacWebUtil.getLookupType(eTable, "unitId");
		String locIdLookup = MacWebUtil.getLookupType(eTable, "locId");
		String locTypeList = TradeUtil.getLocTypeIdList(getBeId(), getModule());

		List<Integer> rowIndexs = ListLib.newList();
		List<Integer> skipCalcAmtList = ListLib.newList();
		int currentIndex = rowIndex;
		// generate new line to fill in the lookup pro
		for (int i = 1; i <= lookupResult.size(); i++) {
			if (i != 1) {
				boolean flag = tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
				if (flag == false)
					continue;
				currentIndex = eTable.getNewIndex();
			}
			rowIndexs.add(currentIndex);
			// 1. default header
			prett.setValue(currentIndex, "sourceType", sourceType);
			prett.setValue(currentIndex, "loadOutQty", loadOutQty);
			prett.setValue(currentIndex, "sourceId", lookupResult.getValue(i, "orderId"));
			prett.setValue(currentIndex, "sourceLot", lookupResult.getValue(i, "lot"));
			prett.setValue(currentIndex, "sourceCliId", lookupResult.getValue(i, "venId"));
			if(MacUtil.isIn(sourceType, new String[]{"an", "pi"})) {
				prett.setValue(currentIndex, "qcId", lookupResult.getValue(i, "qcId"));
			}
			// 2. pro
			prett.setValue(currentIndex, "proId", lookupResult.getValue(i, "st_id"));
			// the source line's product, by which the source's references (fkCheck) find this line, as a generated line has it
			prett.setValue(currentIndex, "pproId", lookupResult.getValue(i, "st_id"));
			prett.setValue(currentIndex, "unitId", lookupResult.getValue(i, "unitId"));
			prett.setLong(currentIndex, "dualUnitId", lookupResult.getLong(i, "dualUnitId"));
			prett.setValue(currentIndex, "refCode", lookupResult.getValue(i, "refCode"));
			// Any line without a refCode marks the batch for handlePurchaseRefcode at the end.
			if(!nedRefCode && StringLib.isEmpty(prett.getValueStr(currentIndex, "refCode"))) {
				nedRefCode = true;
			}
			// Quantity depends on the source. vqu copies qty and dualQty as they are; asi negates
			// outQty and outDualQty, so an outQty of -4 gives 4; other sources take outQty rounded
			// to the quantity decimals.
			if(sourceType.equals("vqu")) {
				prett.setValue(currentIndex, "qty", lookupResult.getValue(i, "qty"));
				prett.setValue(currentIndex, "dualQty", lookupResult.getValue(i, "dualQty"));
			} else if(sourceType.equals("asi")){
				prett.setValue(currentIndex, "qty", MathLib.round(-lookupResult.getDouble(i, "outQty"), getQtyDecimal()));
				prett.setValue(currentIndex, "dualQty", MathLib.round(-lookupResult.getDouble(i, "outDualQty"), getQtyDecimal()));
			} else {
				prett.setValue(currentIndex, "qty", MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal()));
				prett.setValue(currentIndex, "dualQty", MathLib.round(lookupResult.getDouble(i, "outDualQty"), getQtyDecimal()));
			}
			// 2.2 header ref
			if(lookupResult.isFieldExist("sourceType") && lookupResult.isFieldExist("sourceId") && lookupResult.isFieldExist("sourceLot")) {
				// Reference fields are written in order, and later writes win. First comes the
				// source row's own po or asi link, then a po re-delivery chain, then explicit poId
				// and poLot columns, then asnId and asnLot or a refType link. A po or asi source
				// also takes its reDelivery default from the reDeliveryPret trading setting.
				String curSource = lookupResult.getValueStr(i, "sourceType");
				if(MacUtil.isIn(curSource, new String[]{"po", "asi"})) {
					prett.setValue(currentIndex, "reDelivery", TradeUtil.getTradingSettingData(getBeId()).getBoolean(1, "reDeliveryPret"));
				}
				if(curSource.equals("po")) {
					prett.setValue(currentIndex, "poId", lookupResult.getValue(i, "sourceId"));
					prett.setValue(currentIndex, "poLot", lookupResult.getValue(i, "sourceLot"));
					prett.setValue(currentIndex, "reDeliveryType", lookupResult.getValue(i, "sourceType"));
					prett.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "sourceId"));
					prett.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "sourceLot"));
				} else if(curSource.equals("asi")) {
					prett.setValue(currentIndex, "asnId", lookupResult.getValue(i, "sourceId"));
					prett.setValue(currentIndex, "asnLot", lookupResult.getValue(i, "sourceLot"));
				}
				if(lookupResult.isFieldExist("reDeliveryType") && lookupResult.isFieldExist("reDeliveryId") && lookupResult.isFieldExist("reDeliveryLot")) {
					String refSource = lookupResult.getValueStr(i, "reDeliveryType");
					if(refSource.equals("po")) {
						prett.setValue(currentIndex, "poId", lookupResult.getValue(i, "reDeliveryId"));
						prett.setValue(currentIndex, "poLot", lookupResult.getValue(i, "reDeliveryLot"));
						prett.setValue(currentIndex, "reDeliveryType", lookupResult.getValue(i, "reDeliveryType"));
						prett.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "reDeliveryId"));
						prett.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "reDeliveryLot"));
					}
				}
			}
			if(lookupResult.isFieldExist("poId") && lookupResult.isFieldExist("poLot")) {
				prett.setValue(currentIndex, "poId", lookupResult.getValue(i, "poId"));
				prett.setValue(currentIndex, "poLot", lookupResult.getValue(i, "poLot"));
			}
			if(lookupResult.isFieldExist("asnId") && lookupResult.isFieldExist("asnLot")) {
				prett.setValue(currentIndex, "asnId", lookupResult.getValue(i, "asnId"));
				prett.setValue(currentIndex, "asnLot", lookupResult.getValue(i, "asnLot"));
			} else if(lookupResult.isFieldExist("refType") && lookupResult.isFieldExist("refId") && lookupResult.isFieldExist("refLot")) {
				String refSource = lookupResult.getValueStr(i, "refType");
				if(refSource.equals("asi")) {
					prett.setValue(currentIndex, "asnId", lookupResult.getValue(i, "refId"));
					prett.setValue(currentIndex, "asnLot", lookupResult.getValue(i, "refLot"));
				} else if(refSource.equals("po")) {
					prett.setValue(currentIndex, "reDeliveryType", lookupResult.getValue(i, "refType"));
					prett.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "refId"));
					prett.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "refLot"));
				}
			}
			
			// Without the price origin, the source line supplies the prices. When the whole an or
			// asi quantity is taken (rounded anQty or asiQty equals outQty), up, disc and amt are
			// copied as they are, with asi amounts negated. Such a row then skips recalculation
			// unless isRecalcUp is on. Example: anQty 10 and outQty 10 copy anAmt, while an outQty
			// of 6 is recomputed.
			if(!usePriceOrigin) {
				getCalcDelegate().efe_mainfooter_up(!useDescOrigin, currentIndex, lookupResult, i, false);
				if(lookupResult.isFieldExist("anQty") && MathLib.round(lookupResult.getDouble(i, "anQty"), getQtyDecimal()) 
						== MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal())) {
					getMainFooter().setValue(currentIndex, "up", lookupResult.getValue(i, "up"));
					getMainFooter().setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
					getMainFooter().setValue(currentIndex, "amt", lookupResult.getValue(i, "anAmt"));
					skipCalcAmtList.add(currentIndex);
				} else if(lookupResult.isFieldExist("asiQty") && MathLib.round(lookupResult.getDouble(i, "asiQty"), getQtyDecimal())
						== MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal())) {
					getMainFooter().setValue(currentIndex, "up", lookupResult.getValue(i, "up"));
					getMainFooter().setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
					getMainFooter().setValue(currentIndex, "amt", -lookupResult.getDouble(i, "asiAmt"));
					skipCalcAmtList.add(currentIndex);
				}
			} else if(!useDescOrigin) {
				// With the price origin on but the description origin off, only the description
				// comes from the source line.
				getCalcDelegate().efe_mainfooter_desc(currentIndex, SqlTableLib.copyRow(i, lookupResult));
			}
			//set location
			prett.setLong(currentIndex, "locId", getMainData().getLong(1, "locId"));
			if (lookupResult.getLong(i, "locId") != 0) {
				// The type list is wrapped in commas with spaces removed, so ids match whole: the
				// list 1, 4 becomes ,1,4, which accepts type 4 but not type 14.
				if(("," + locTypeList.replace(" ", "") + ",").contains("," + lookupResult.getLong(i, "locTypeId") + ",")){
					prett.setValue(currentIndex, "locId", lookupResult.getValue(i, "locId"));
					setLookupShow(true, locIdLookup, lookupResult, i, "loc");
				}
			}
			// 3. require use lot no or not
			prett.setValue(currentIndex, "useLotno", lookupResult.getValue(i, "useLotno"));
			prett.setValue(currentIndex, "soleLotno", lookupResult.getValue(i, "soleLotno"));
			prett.setValue(currentIndex, "inventoryItem", lookupResult.getValue(i, "inventoryItem"));

			if(lookupResult.isFieldExist("dualUnitNeed")) {
				prett.setValue(currentIndex, "dualUnitNeed", lookupResult.getValue(i, "dualUnitNeed"));
			}

			if(lookupResult.isFieldExist("catchWeightNeed")) {
				prett.setValue(currentIndex, "catchWeightNeed", lookupResult.getValue(i, "catchWeightNeed"));
			}

			if(lookupResult.isFieldExist("catchWeightUnit")) {
				prett.setValue(currentIndex, "catchWeightUnit", lookupResult.getValue(i, "catchWeightUnit"));
			}

			if (TradeUtil.checkUseLotnoExpDate(getBeId())
					&& prett.isFieldExist("lotnoExpDate")) {
				int expDay = (int) lookupResult.getValueNum(i, "expDay");
				String expDayUnit = lookupResult.getValueStr(i, "expDayUnit");
				if (expDay == 0) {
					prett.setValue(currentIndex, "lotnoExpDate", DateLib.getMaxDate());
				} else {
					prett.setValue(currentIndex, "lotnoExpDate", DateLib.dateAdd((Date) getMainData().getValue(1, "tDate"), expDay, expDayUnit));
				}
			}
			setLookupShow(true, getSourceKeyLookupType(sourceType), lookupResult, i, "st_");
			setLookupShow(true, unitIdLookup, lookupResult, i, "unit");
			TradeBeanUtil.generateLOT(currentIndex, prett);

			// 4. generate subfooter key
			MacUtil.genSubFooterkey(currentIndex, prett);
			getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, lookupResult, i);
			// Lots from lotnoTable are attached to the row through the source line's footerKey.
			TradeBeanUtil.assignedLotnoInfo(currentIndex, getCalcDelegate(), lookupResult.getValueStr(i, "footerKey"), lotnoTable, eTable);
		}
		SqlTable priceList = null;
		// One price fetch serves all the new rows. When only one origin is in use, the other
		// origin string is set equal to it, so with only the description origin on, upOrigin
		// becomes descOrigin.
		if(usePriceOrigin || useDescOrigin) {
			String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
			String descOrigin = ConvertLib.toString(getVariable("descOrigin"));
			if(!usePriceOrigin){
				upOrigin = descOrigin;
			}else if(!useDescOrigin){
				descOrigin = upOrigin;
			}
			priceList = MacPriceUtil.multi_get_price(Long.valueOf(getMainData().getLong(1, "venId")), MacPriceUtil.buildFooterTable(prett, rowIndexs), upOrigin, descOrigin);
		}
		for(int i : rowIndexs){
			if(priceList != null){
				// The unit price comes from the list only when the price origin is on and the rate
				// is nonzero. Otherwise, with the description origin on, only the description is
				// taken.
				if (usePriceOrigin && getMainData().getDouble(1, "rate") != 0) {
					getCalcDelegate().efe_mainfooter_up(useDescOrigin, i, priceList, true);
				} else if(useDescOrigin){
					getCalcDelegate().efe_mainfooter_desc(i, priceList);
				}
			}
			if(skipCalcAmtList.contains(i) && !TradeUtil.isRecalcUp(getBeId())) {
				continue;
			}
			getCalcDelegate().calc_a_mainfooter_up(i);
		}
		calc_invamt();
		// The whole table is redrawn when checkFlowTypeId returns true for the footer.
		if(TradeBeanUtil.checkFlowTypeId(getMainData().getLong(1, "flowTypeId"), getModule(), ConvertLib.toString(getVariable("srcModuleNames")), getMainFooter()))
			eTable.fireTableDataChanged();
		if(nedRefCode)
			handlePurchaseRefcode(getBeId(), getMainData().getLong(1, "venId")
					, (Date)getMainData().getValue(1, "tDate"), ConvertLib.toString(getVariable("descOrigin"))
					, prett, rowIndexs);
	}

	private void assign_disc(SqlTable discTable){
		// Appends discount rows loaded from source documents, between the decorators'
		// beforeAssignDisc and afterAssignDisc calls. Nothing happens when the discFooter
		// component is missing or the table has no rows.
		SqlTable pretdisc = getADisc();
		EditTable eTable = (EditTable) WebUtil.findComponent("discFooter");
		if(eTable != null && discTable != null && discTable.size() > 0){
			String accIdLookup = MacWebUtil.getLookupType(eTable, "accId");
			controller.notifyDecorator(ITransactionDecorator.class, (decorator, params) -> decorator.beforeAssignDisc((SqlTable) params[0]), new Object[]{discTable});
			// Starts from the last existing row, so the new rows follow the current ones.
			int rowIndex = pretdisc.size();
			Set<Long> accList = new HashSet<>();
			for(int i = 1; i <= discTable.size(); i++){
				// With load type 2, an account id that was already seen is skipped only if its
				// orderId differs from the first row's. So (acc 5, order 1) then (acc 5, order 2)
				// keeps only the first, while two rows of order 1 are both kept.
				if(ConvertLib.toInteger(getVariable(getFTName() + "_loadDiscType")) == 2){
					if(!accList.contains(discTable.getLong(i, "id")))
						accList.add(discTable.getLong(i, "id"));
					else if(discTable.getLong(i, "orderId") != discTable.getLong(1, "orderId"))
						continue;
				}
				// the first entry reuses the last row when it has no account yet
				if(i != 1 || rowIndex == 0 || pretdisc.getLong(rowIndex,"accId") != 0){
					// When addRow is refused, that discount entry is dropped.
					boolean flag = getTableModel("pretdisc").triggerTableEvent(eTable, TableAction.ActionType.addRow);
					if (flag == false)
						continue;
					rowIndex = eTable.getNewIndex();
				}
				if(discTable.getLong(i, "id") != 0 ) {
					pretdisc.setValue(rowIndex, "accId", discTable.getLong(i, "id"));
					setLookupShow(true, accIdLookup, discTable, i, "");
				}
				pretdisc.setString(rowIndex, "aDesc", discTable.getString(i, "desc"));
				pretdisc.setString(rowIndex, "accDesc", discTable.getString(i, "accDesc"));
				pretdisc.setValue(rowIndex, "c_d", discTable.getValue(i, "c_d"));
				pretdisc.setValue(rowIndex, "discRate", discTable.getValue(i, "discRate"));
				double discRate = discTable.getDouble(i, "discRate");
				// A positive rate is applied to the absolute ttlAmt, so ttlAmt -200 and rate 5
				// give 10; otherwise the stored amount is copied.
				if(discRate > 0){
					pretdisc.setValue(rowIndex, "amt", MathLib.round(MathLib.abs(getMainData().getDouble(1, "ttlAmt")) * discRate/100, getAmtDecimal()));
				}else{
					pretdisc.setValue(rowIndex, "amt", discTable.getValue(i, "amt"));
				}
				getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, discTable, i);
			}
			// A blank row is added after the loaded ones, and then the table is redrawn and
			// retotaled.
			getTableModel("pretdisc").triggerTableEvent(eTable, TableAction.ActionType.addRow);
			MacWebUtil.reloadEditTable("discFooter");
			calc_adisc();
			controller.notifyDecorator(ITransactionDecorator.class, (decorator, params) -> decorator.afterAssignDisc(), null);
		}
	}

	private void assign_remarks(SqlTable remTable, String remName){
		// Loads source remarks and headings into row 1 of rempret. Load type 2 combines all rows
		// through setI18nField1vsN with a space separator, while other types copy only the first
		// row. remarks are written only when the source table has that column.
		SqlTable rempret = getEntity().getData("rempret");
		if(remTable != null && remTable.size() > 0){
			int loadRemType = ConvertLib.toInteger(getVariable(getFTName() + "_loadRemType"));
			// For any positive load type, the rows are first sorted by serialNo when that column
			// exists.
			if(loadRemType > 0 && remTable.isFieldExist("serialNo"))
				MacSqlTableLib.changeOrder(remTable, "serialNo");
			boolean fromSource = remTable.isFieldExist("remarks");
			if(loadRemType == 2){
				if(fromSource)
					MacBeanUtil.setI18nField1vsN(rempret, remTable, remName, "remarks", "rempret", "remarks", 1, " ", true);
				MacBeanUtil.setI18nField1vsN(rempret, remTable, remName,"heading", "rempret", "heading", 1, " ", true);
			}else{
				if(fromSource){
					rempret.setValue(1, "remarks", remTable.getValue(1, "remarks"));
					MacBeanUtil.setI18nTextFieldValue(rempret, remTable, remName, "remarks", "rempret", "remarks", 1, 1);
				}
				rempret.setValue(1, "heading", remTable.getValue(1, "heading"));
				MacBeanUtil.setI18nTextFieldValue(rempret, remTable, remName, "heading", "rempret", "heading", 1, 1);
			}
			WebUtil.update(new String[]{"rempret_remarks", "rempret_heading"});
		}
	}

	@Override
	public void handleLoadingDisc(String sourceType, SqlTable lookupSourceIdList) {
		// Only an and vqu sources load discounts here. The ids are joined with commas and the
		// trailing comma is dropped, so ids 3 and 8 give 3,8 for the andisc or vqudisc query.
		if(isIn(sourceType, new String[]{"an", "vqu"}) && lookupSourceIdList != null && lookupSourceIdList.size() > 0){
			String idList = "";
			for (int i = 1; i <= lookupSourceIdList.size(); i++) {
				idList += lookupSourceIdList.getLong(i, "id") + ",";
			}

			if (idList.length() > 0) {
				String discName = sourceType.equals("vqu") ? "vqudisc" : "andisc";
				SqlTable discTable = TradeQueryUtil.getDiscTable(discName, idList.substring(0, idList.length()-1));
				assign_disc(discTable);
			}
		}
	}

	@Override
	public void handleLoadingRemarks(String sourceType, SqlTable lookupSourceIdList) {
		// Builds the same id list as for discounts, and the remarks come from mainvqu and remvqu,
		// or from mainan and reman.
		if(isIn(sourceType, new String[]{"an", "vqu"}) && lookupSourceIdList != null && lookupSourceIdList.size() > 0){
			String idList = "";
			for (int i = 1; i <= lookupSourceIdList.size(); i++) {
				idList += lookupSourceIdList.getLong(i, "id") + ",";
			}

			if (idList.length() > 0) {
				String mainTableName = sourceType.equals("vqu") ? "mainvqu" : "mainan";
				String remName = sourceType.equals("vqu") ? "remvqu" : "reman";
				SqlTable remTable = TradeQueryUtil.getRemarks(mainTableName, remName, idList.substring(0, idList.length()-1));
				assign_remarks(remTable, remName);
			}
		}
	}

	public void updateSummaryUI(){
		// Refreshes the four header total fields by their fixed component ids.
		WebUtil.update(new String[]{"mainpret_ttlAmt", "mainpret_ttlCharge", "mainpret_ttlDisc", "mainpret_amt"});
	}
	
	@Override
	public void assign_header(String sourceType, SqlTable lookupList, String lookupType) {
		// After the base header assignment, an empty header vendor is taken from the first row's
		// asnRefId when the list has that column. The vendor field is refreshed in both cases.
		super.assign_header(sourceType, lookupList, lookupType);
		long venId = getMainData().getLong(1, "venId");
		if(venId == 0 && lookupList.isFieldExist("asnRefId")) {
			getMainData().setValue(1, "venId", lookupList.getValue(1, "asnRefId"));
		}
		WebUtil.update(new String[]{getMTName() + "_venId"});
	}

	@Override
	public void clearMainFooterInfo(int rowIndex) {
		// Besides the base clearing, the row's re-delivery flag, type, id and lot are reset.
		super.clearMainFooterInfo(rowIndex);
		getMainFooter().setValue(rowIndex, "reDelivery", false);
		getMainFooter().setValue(rowIndex, "reDeliveryType", "");
		getMainFooter().setValue(rowIndex, "reDeliveryId", 0);
		getMainFooter().setValue(rowIndex, "reDeliveryLot", "");
	}
}
