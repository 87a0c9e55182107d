/*
 * Adds consignment handling to the sales invoice view. It narrows lookup searches on the
 * mainFooter table, reacts to footer cell changes and dialog results, and sends discount, remark
 * and source loading to the current trdgSalesInvoice bean. Lookup filters come from the header,
 * which is row 1 of the main data: date, customer, currency and, when enabled, virtual department.
 * Each handler that needs the bean fetches it fresh through MacBeanUtil and skips its work when it
 * is null. The lookup types chosen for the proId and sourceId cells are read back from view
 * variables named after the footer table.
 */
package com.zaldator.erp.consign.bean.view.listener;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.listener.MacModuleRecordViewListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.bean.view.module.SalesInvoiceBean;
import com.zaldator.erp.trdg.interfaces.LoadingOption;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.config.CawDialog;

import java.util.Date;
import java.util.List;

import javax.faces.component.UIComponent;

public class SalesInvoiceListener extends MacModuleRecordViewListener implements LoadingOption {

	/**
	 * Adds filters to the footer's lookup search so that only source rows matching the invoice
	 * header are offered; the conditions are appended to the parameter's existing list in place.
	 */
	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		StParameter param = (StParameter) event.getSource();
		String compId = event.getComponentId();
		List<FormatCond> appendConds = param.getAppendConds();
		
		// Lookups from any other component keep their conditions unchanged.
		if (compId.equals("mainFooter")) {
			int index = event.getLookupAction().getRowIndex();
			String lookupType = event.getLookupAction().getLookupType();
			// Header-level lookups filter source documents on their own fields; tDate <= invoice
			// date keeps documents dated after the invoice out of the list.
			if ("consignMultico".equals(lookupType) || "consignMulticdn".equals(lookupType)) {
				appendConds.add(ErpQueryUtil.simpleCond("tDate", "<=",
						DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
				long cusId = getMainData().getLong(1, "cusId");
				// A cusId of 0 means no customer is chosen yet, so no customer filter is added;
				// the same holds for curId and virDeptId below.
				if (cusId != 0)
					appendConds.add(ErpQueryUtil.simpleCond("cusId", "in", getGpCoData(cusId)));
				long curId = getMainData().getLong(1, "curId");
				if (curId != 0)
					appendConds.add(ErpQueryUtil.simpleCond("curId", "=", curId + ""));
				long virDeptId = getMainData().getLong(1, "virDeptId");
				if (TradeUtil.useVirDeptSourceId(this.getBeId()) && virDeptId != 0L) {
					appendConds.add(ErpQueryUtil.simpleCond("virDeptId", "=", virDeptId + ""));
				}
			} else if ("consignCofooter".equals(lookupType) || "consignCdnfooter".equals(lookupType)) {
				// Footer-level lookups reach the source header fields through the hId path, so
				// "tDate" becomes "consignCofooter.hId.consignMultico.tDate" for a delivery order
				// line.
				String prefix = "consignCdnfooter".equals(lookupType) ? "consignCdnfooter.hId.consignMulticdn."
						: "consignCofooter.hId.consignMultico.";
				// When this row already names a source document, only lines of that document are
				// offered.
				if (getMainFooter().getLong(index, "sourceId") != 0)
					appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainFooter().getLong(index, "sourceId") + ""));
				appendConds.add(ErpQueryUtil.simpleCond(prefix + "tDate", "<=",
						DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));

				long cusId = getMainData().getLong(1, "cusId");
				if (cusId != 0)
					appendConds.add(ErpQueryUtil.simpleCond(prefix + "cusId", "in", getGpCoData(cusId)));

				long curId = getMainData().getLong(1, "curId");
				if (curId != 0)
					appendConds.add(ErpQueryUtil.simpleCond(prefix + "curId", "=", curId + ""));

				long virDeptId = getMainData().getLong(1, "virDeptId");
				if (TradeUtil.useVirDeptSourceId(this.getBeId()) && virDeptId != 0L) {
					appendConds.add(ErpQueryUtil.simpleCond(prefix + "virDeptId", "=", virDeptId + ""));
				}
			}
		}
	}

	/**
	 * Handles edits in mainFooter cells by passing lookup results to the bean, which fills the row
	 * from the chosen source or product.
	 */
	@Override
	public void valueChange(ValueChangeEvent vce) {
		final UIComponent component = vce.getComponent();
		String id = component.getId();
		if (component instanceof EditTable) {
			final EditTable eTable = (EditTable) vce.getComponent();
			final String columnName = eTable.getCellColumnName();
			final int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			SqlTable lookupList = eTable.getLookupResult();

			// Without a current invoice bean nothing can be assigned, so the change is ignored.
			SalesInvoiceBean curBean = (SalesInvoiceBean) MacBeanUtil.getCurrentBeanInstance("trdgSalesInvoice");
			if (curBean == null)
				return;

			if("mainFooter".equals(id)){
				SqlTable art = this.getMainFooter();
				if ("proId".equals(eTable.getCellColumnName())) {
					SqlTable proList = eTable.getLookupResult();
					if (proList != null && proList.size() > 0) {
						// Only consignment footer lookups are assigned here; other proId lookup
						// types are left to other handling.
						if (MacUtil.isIn(getVarProIdLookupType(), new String[] {"consignCofooter", "consignCdnfooter"}))
							curBean.assign_footer(rowIndex, eTable, proList);
					}
				} else if ("sourceId".equals(columnName)) {
					if (lookupList != null && lookupList.size() > 0) {
						String lookupType = getVarSourceIdLookupType();
						if (MacUtil.isIn(lookupType, new String[] {"consignMultico", "consignMulticdn"}))
							curBean.assign_header(rowIndex, lookupList, lookupType);
					}
				} else if ("refCode".equals(columnName)) {
					// A reference code fills the row only if the lookup found rows, the row has no
					// product yet, a customer is set and the first lookup row has a product; any
					// failed check leaves the row untouched.
					if (lookupList == null || lookupList.size() == 0)
						return;
					else if (art.getLong(rowIndex, "proId") != 0L)
						return;
					else if (this.getMainData().getLong(1, "cusId") == 0L)
						return;
					else if (lookupList.getLong(1, "proId") == 0L)
						return;

					// The lookup type comes from the row's sourceType through the module's flow
					// settings.
					String lookupType = this.getSourceKeyLookupType(art.getString(rowIndex, "sourceType"));
					if (MacUtil.isIn(lookupType, new String[] {"consignCofooter", "consignCdnfooter"})) {
						// The bean reloads matching source lines; an empty result leaves the row
						// as it is.
						SqlTable proList = curBean.load_footer(rowIndex, lookupType, lookupList);
						if (!MacSqlTableLib.isEmptyTable(proList))
							curBean.assign_footer(rowIndex, eTable, proList);
					}
				}
			}
		}
	}

	/**
	 * Dialog names join the footer table name, the column and the lookup type, for example FTName
	 * + "_proId_consignCofooter"; only these two product dialogs are handled here.
	 */
	@Override
	public void dialogCallback(ViewActionEvent vae) {
		CawDialog dialog = (CawDialog) vae.getSource();
		String dialogName = dialog.getDialogName();

		if (MacUtil.isIn(dialogName, new String[] {
				this.getFTName() + "_proId_consignCofooter", 
				this.getFTName() + "_proId_consignCdnfooter"
				})) {
			SalesInvoiceBean curBean = (SalesInvoiceBean) MacBeanUtil.getCurrentBeanInstance("trdgSalesInvoice");
			if (curBean != null)
				curBean.assign_dialog(dialog);
		}
	}

	@Override
	public void additionOption(CawDialog dialog) {
	}

	@Override
	public void handleLoadingDisc(String sourceType, SqlTable lookupSourceIdList) {
		// Discounts are loaded only for consignCo sources; consignCdn lines bring no discount
		// table.
		if (isIn(sourceType, new String[] { "consignCo" })) {
			SalesInvoiceBean curBean = (SalesInvoiceBean) MacBeanUtil.getCurrentBeanInstance("trdgSalesInvoice");
			if (curBean != null)
				curBean.handleLoadingDisc(sourceType, lookupSourceIdList, "consigncodisc");
		}
	}
	
	@Override
	public void handleLoadingRemarks(String sourceType, SqlTable lookupSourceIdList) {
		if (isIn(sourceType, new String[] { "consignCo", "consignCdn" })) {
			SalesInvoiceBean curBean = (SalesInvoiceBean) MacBeanUtil.getCurrentBeanInstance("trdgSalesInvoice");
			if (curBean != null) {
				// Each source type reads remarks from its own pair of main and remark tables.
				if (sourceType.equals("consignCo"))
					curBean.handleLoadingRemarks(sourceType, lookupSourceIdList, "consignmainco", "consignremco");
				else if (sourceType.equals("consignCdn"))
					curBean.handleLoadingRemarks(sourceType, lookupSourceIdList, "consignmaincdn", "consignremcdn");
			}
		}
	}

	@Override
	public void updateMainFooterBySourceId(EditTable eTable, boolean changedFlowType) {
		SalesInvoiceBean curBean = (SalesInvoiceBean) MacBeanUtil.getCurrentBeanInstance("trdgSalesInvoice");
		if (curBean != null)
			curBean.updateMainFooterBySourceId(eTable, changedFlowType);
	}
	
	@Override
	public void assignedFooterLookupData(String tableName, int tarIndex, SqlTable lookupResult, int rowIndex) {
		// Runs only for the art footer table and only when the inventory module check passes for
		// this business entity.
		if ("art".equals(tableName) && TradeUtil.checkInventoryModule(this.getBeId(), this.getModule())) {
			SqlTable art = this.getMainFooter();
			// Guards against a target row beyond the footer's size.
			if (art != null && art.size() >= tarIndex) {
				String sourceType = art.getValueStr(tarIndex, "sourceType");
				// For delivery note lines, the row takes the lookup's alocId as its location. This
				// happens only when the lookup has an alocId (a delivery picked in the source cell
				// has none), it is set and its location type appears in the module's location type
				// list.
				if ("consignCdn".equals(sourceType)) {
					String locTypeList = TradeUtil.getLocTypeIdList(this.getBeId(), this.getModule());
					// The check matches a whole id in the list. For example, type 1 does not match
					// within "12".
					if (lookupResult.isFieldExist("alocId") && lookupResult.getLong(rowIndex, "alocId") != 0L && ("," + locTypeList.replace(" ", "") + ",").contains("," + lookupResult.getLong(rowIndex, "alocTypeId") + ",")) {
						art.setValue(tarIndex, "locId", lookupResult.getValue(rowIndex, "alocId"));
						// When lot rows are kept in a separate table, each lot row with the same
						// footerKey gets the same location, so the lots stay with their line.
						if (TradeUtil.checkUseLotnoTable(getBeId(), getModule())) {
							String footerKey = art.getValueStr(tarIndex, "footerKey");
							SqlTable lotTable = this.getEntity().getData("artlot");
							for (int rec : lotTable) {
								if (footerKey.equals(lotTable.getValueStr(rec, "footerKey")))
									lotTable.setValue(rec, "locId", lookupResult.getValue(rowIndex, "alocId"));
							}
						}
					}
				}
			}
		}
	}

	//*************** 公共方法 ******************** //
	public String getVarProIdLookupType() {
		// Returns the lookup type last recorded for the footer's proId cell, read from the
		// variable "<FTName>_proId_lookupType".
		return ConvertLib.toString(this.getVariable(this.getFTName() + "_proId_lookupType"));
	}
	
	public String getVarSourceIdLookupType() {
		return ConvertLib.toString(this.getVariable(this.getFTName() + "_sourceId_lookupType"));
	}
	
	public String getSourceKeyLookupType(String sourceType) {
		return BsFlowUtil.getSourceKeyLookupType(controller.getModule(), sourceType);
	}
	
	/**
	 * Builds the customer list for "in" filters, passing the loadGpCoData view variable and the
	 * header data to TradeWebUtil.
	 */
	public String getGpCoData(long cliId) {
		boolean loadGpCoData = ConvertLib.toBoolean(this.getVariable("loadGpCoData"));
		return TradeWebUtil.getGpCoData(this.getMainData(), cliId, loadGpCoData);
	}
}
