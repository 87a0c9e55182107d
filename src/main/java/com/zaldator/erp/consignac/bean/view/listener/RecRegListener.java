/*
 * Drives a receipt-register screen whose footer table "recregt" can hold deposit rows drawn from
 * consignment orders ("consignCo"). When a customer is chosen, or when a footer sTranId lookup
 * runs, the listener loads that customer's outstanding deposit balances through
 * ConsignacArQueryUtil. It drops rows the user cannot reach by re-querying each source module,
 * then copies the chosen balances into footer rows. A lookup runs in three steps: lookupParameter
 * loads the balances and stores them in the controller variable "lastDepoBalTable", lookupData
 * then adds balance columns to the lookup rows from that table, and valueChange hands the picked
 * rows to assign_depositfooter. After a read or refresh, reloadOsDepoSettleBalance refreshes the
 * balance columns of existing deposit rows.
 */
package com.zaldator.erp.consignac.bean.view.listener;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.module.RecRegBean;
import com.zaldator.erp.ac.bean.view.util.FinanceBeanUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.consignac.bean.query.ConsignacArQueryUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;

public class RecRegListener implements ModuleViewListener, Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Set in controllerInitialized; almost every method dereferences it, so they all assume
	 * initialisation has already run.
	 */
	ModuleController controller;

	/**
	 * The "acRecReg" bean, whose current row index tells assign_depositfooter which footer row to
	 * fill; autoLoadArInvoice and assign_depositfooter both move that index.
	 */
	private RecRegBean sourceBean = null;

	@Override
	public void controllerInitialized(ViewController rootController) {
		// The controller must be assigned first because getTableModel reads the "cawTableModel"
		// variable through it.
		controller = (ModuleController) rootController;
		// Registering this listener makes the footer table ask getFooterLookupType which lookup to
		// open for each cell.
		getTableModel("recregt").addListener(new DefaultActionListener());
		sourceBean = (RecRegBean) MacBeanUtil.getCurrentBeanInstance("acRecReg");
	}

	private SqlEntity getEntity() {
		if (controller != null)
			return controller.getEntity();
		return null;
	}

	/**
	 * Returns the footer table name held in the "mainFooterName" variable, or an empty string when
	 * that value converts to empty.
	 */
	public String getFTName() {
		if (!StringLib.isEmpty(ConvertLib.toString(controller.getVariable("mainFooterName")))) {
			return ConvertLib.toString(controller.getVariable("mainFooterName"));
		}
		return "";
	}

	public long getBeId() {
		return controller.getBeId();
	}

	/**
	 * Returns null when no footer name is set; once a name is set, getEntity is expected to be
	 * non-null.
	 */
	public SqlTable getMainFooter() {
		if (!StringLib.isEmpty(getFTName())) {
			return getEntity().getData(getFTName());
		}
		return null;
	}

	public String getMTName() {
		if (getEntity() == null) {
			return "";
		}
		return getEntity().getMainTableName();
	}

	public SqlTable getMainData() {
		SqlEntity entity = getEntity();
		if (entity == null)
			return null;
		return entity.getMainData();
	}

	public void setVariable(String key, Serializable value) {
		controller.setVariable(key, value);
	}

	public Serializable getVariable(String key) {
		return controller.getVariable(key);
	}

	@Override
	public void afterCreated(ModuleAction action) {
	}

	@Override
	public void afterRead(ModuleAction action) {
		// Runs only when the action carries a true status flag, which defaults to false when the
		// flag is absent.
		if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
			prepareData(action);

			reloadOsDepoSettleBalance();
		}
	}

	@Override
	public void afterRefresh(ModuleAction action) {
		reloadOsDepoSettleBalance();
	}

	@Override
	public void beforeSave(ModuleAction action) {
	}

	@Override
	public boolean beforeAction(ModuleAction action) {
		return true;
	}

	private void prepareData(ModuleAction action) {
	}

	@Override
	public boolean validateValue(ValidateEvent ve) {
		return true;
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		UIComponent component = vce.getComponent();
		String id = component.getId();

		// Component ids are prefixed with the main table name, so this matches the header AIId
		// field.
		if ((getMTName() + "_AIId").equals(id)) {
			String curAIType = getMainData().getString(1, "AIType");

			// Deposits are reloaded automatically only when the header account type is "cus".
			if ("cus".equals(curAIType)) {
				long oldValue = ConvertLib.toLong(getVariable("oldValue"));

				// Reloads when the stored "oldValue" converts to 0 or differs from the event's old
				// value. For example, a stored 0 always reloads; a stored 5 with event old value 5
				// does not; a stored 5 with event old value 7 does.
				if (oldValue == 0 || oldValue != ConvertLib.toLong(vce.getOldValue())) {
					autoLoadArInvoice();
				}
			}
		} else if (component instanceof EditTable) {
			EditTable eTable = (EditTable) vce.getComponent();
			String columnName = eTable.getCellColumnName();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			// The lookup result holds the rows picked in the cell lookup; assign_depositfooter
			// consumes these rows.
			SqlTable myTable = eTable.getLookupResult();

			if ("recregt".equals(id)) {
				SqlTable recregt = getMainFooter();

				// Footer rows are filled from the lookup only for a deposit row against a
				// consignment order that now has a non-zero sTranId.
				if ("sTranId".equals(columnName)
						&& recregt.getLong(rowIndex, "sTranId") != 0
						&& "deposit".equals(recregt.getString(rowIndex, "settleType"))
						&& "consignCo".equals(recregt.getString(rowIndex, "sTranType"))) {
					assign_depositfooter(eTable, myTable);
				}

				// For any change in recregt, the edited row is redrawn and the received total is
				// recomputed, whether or not rows were assigned.
				eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
				calReceivedAmt();
			}
		}
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
	}

	@Override
	public void dialogCallback(ViewActionEvent vae) {
		CawDialog dialog = (CawDialog) vae.getSource();

		String dialogName = dialog.getDialogName();

		if ("blackStatus".equals(dialogName)) {

		} else if ("cleartable".equals(dialogName)) {
			String lookupType = getVariable("lookupType").toString();

			// Reloads only when the user answered YES, the stored lookup type is "cus" and the
			// header has a customer (AIId > 0).
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES
					&& "cus".equals(lookupType)
					&& getMainData().getLong(1, "AIId") > 0) {
				autoLoadArInvoice();
			}
		}
	}

	/**
	 * The "cawTableModel" variable holds the edit table models keyed by table name; returns null
	 * when it is unset.
	 */
	public Map<String, EditTableModel> getEditTableModels() {
		Serializable tableModels = controller.getVariable("cawTableModel");
		if (tableModels == null) {
			return null;
		}

		return (Map<String, EditTableModel>) tableModels;
	}

	public EditTableModel getTableModel(String tableName) {
		Map<String, EditTableModel> map = getEditTableModels();
		if (map == null)
			return null;
		return map.get(tableName);
	}

	/**
	 * An inner class, so it reaches this listener's footer data when resolving the lookup type of
	 * a footer cell.
	 */
	class DefaultActionListener implements TableActionListener, Serializable {

		private static final long serialVersionUID = 1L;

		@Override
		public String getLookupType(String tableName, int rowIndex, String columnName) {
			return getFooterLookupType(tableName, rowIndex, columnName);
		}
	}

	@Override
	public void lookupData(LookupDecorateEvent event) {

		final String lookupType = event.getLookupAction().getLookupType();
		// Handles only "depoConsignCo", the type getFooterLookupType returns for deposit consignCo
		// sTranId cells.
		if (MacUtil.isIn(lookupType, new String[] { "depoConsignCo" })) {

			final String tranType = "consignCo";
			// Stored by lookupParameter for the same lookup, so that call must run before this
			// one.
			final SqlTable lastDepoBalTable = (SqlTable) getVariable("lastDepoBalTable");
			// Indexes the balances by "sTranType~^~sTranId". For example, consignment order 42 is
			// keyed "consignCo~^~42", which the seek below rebuilds from the fixed type and the
			// lookup row's id.
			TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(lastDepoBalTable) {

				@Override
				public String getIndexKey() {
					return src.getValueStr(srcRow, "sTranType") + "~^~"
							+ src.getValueStr(srcRow, "sTranId");
				}
			};
			footerIndex.action();

			SqlTable myTable = (SqlTable) event.getSource();

			if (myTable != null && myTable.size() > 0) {
				// These columns let each lookup row carry the balance data that
				// assign_depositfooter later reads.
				myTable.addField(new SqlTableField("sTranId", Long.class));
				myTable.addField(new SqlTableField("sTranType", String.class));
				myTable.addField(new SqlTableField("sTranTypeMess", String.class));
				myTable.addField(new SqlTableField("sTranCode", String.class));
				myTable.addField(new SqlTableField("AIId", Long.class));
				myTable.addField(new SqlTableField("AIType", String.class));
				myTable.addField(new SqlTableField("AICode", String.class));
				myTable.addField(new SqlTableField("curId", Long.class));
				myTable.addField(new SqlTableField("curCode", String.class));
				myTable.addField(new SqlTableField("rate", Double.class));
				myTable.addField(new SqlTableField("bal", Double.class));
				myTable.addField(new SqlTableField("balAmt", Double.class));
				myTable.addField(new SqlTableField("virDeptId", Long.class));
				myTable.addField(new SqlTableField("virDeptCode", String.class));
				myTable.addField(new SqlTableField("virDeptDesc", String.class));
				myTable.addField(new SqlTableField("shipCodeId", Long.class));
				myTable.addField(new SqlTableField("remshipAd1", String.class));
				myTable.addField(new SqlTableField("remshipAd2", String.class));
				myTable.addField(new SqlTableField("remshipAd3", String.class));
				myTable.addField(new SqlTableField("remshipAd4", String.class));
				myTable.addField(new SqlTableField("remi18nField", String.class));
				for (int i = 1; i <= myTable.size(); i++) {
					long curId = myTable.getLong(i, "id");
					int rowIndex = footerIndex.seek(tranType + "~^~" + curId);
					// Lookup rows with no matching balance entry keep the added columns empty.
					if (rowIndex > 0) {
						myTable.setValue(i, "sTranId",
								lastDepoBalTable.getLong(rowIndex, "sTranId"));
						myTable.setValue(i, "sTranType",
								lastDepoBalTable.getString(rowIndex, "sTranType"));
						myTable.setValue(i, "sTranTypeMess", getSTranTypeMess(
								lastDepoBalTable.getString(rowIndex, "sTranType")));
						myTable.setValue(i, "sTranCode",
								lastDepoBalTable.getString(rowIndex, "code"));
						myTable.setValue(i, "AIId",
								lastDepoBalTable.getLong(rowIndex, "AIId"));
						// The type is fixed to "cus" because load_depositBalance returns data only
						// for customer headers; the customer code is resolved per row through
						// StLookupLib.
						myTable.setValue(i, "AIType", "cus");
						myTable.setValue(i, "AICode",
								StLookupLib.getDto("cus", lastDepoBalTable.getLong(rowIndex, "AIId")).getCode());
						myTable.setValue(i, "curId",
								lastDepoBalTable.getLong(rowIndex, "curId"));
						myTable.setValue(i, "curCode",
								lastDepoBalTable.getString(rowIndex, "curCode"));
						myTable.setValue(i, "rate",
								lastDepoBalTable.getValue(rowIndex, "rate"));
						myTable.setValue(i, "bal",
								lastDepoBalTable.getValue(rowIndex, "bal"));
						myTable.setValue(i, "balAmt",
								lastDepoBalTable.getValue(rowIndex, "balAmt"));
						myTable.setValue(i, "virDeptId",
								lastDepoBalTable.getValue(rowIndex, "virDeptId"));
						myTable.setValue(i, "virDeptCode",
								lastDepoBalTable.getValue(rowIndex, "virDeptCode"));
						myTable.setValue(i, "virDeptDesc",
								lastDepoBalTable.getValue(rowIndex, "virDeptDesc"));
						// Ship-to and remark fields are copied only when the balance query
						// returned a shipCodeId column.
						if (lastDepoBalTable.isFieldExist("shipCodeId")) {
							myTable.setValue(i, "shipCodeId",
									lastDepoBalTable.getValue(rowIndex, "shipCodeId"));
							myTable.setValue(i, "remshipAd1",
									lastDepoBalTable.getValue(rowIndex, "remshipAd1"));
							myTable.setValue(i, "remshipAd2",
									lastDepoBalTable.getValue(rowIndex, "remshipAd2"));
							myTable.setValue(i, "remshipAd3",
									lastDepoBalTable.getValue(rowIndex, "remshipAd3"));
							myTable.setValue(i, "remshipAd4",
									lastDepoBalTable.getValue(rowIndex, "remshipAd4"));
							myTable.setValue(i, "remi18nField",
									lastDepoBalTable.getValue(rowIndex, "remi18nField"));
						}
					}
				}

			}

			// Sorting runs even when the lookup result is empty.
			MacBeanUtil.sortlookupData(event, myTable);
		}

	}

	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		StParameter param = (StParameter) event.getSource();
		String compId = event.getComponentId();
		List<FormatCond> appendConds = param.getAppendConds();
		// Restricts the sTranId lookup of a deposit consignCo footer row to ids that have an
		// outstanding deposit balance; the format is cleared and the search is limited to the
		// current business entity.
		if (compId.equals("recregt")) {
			String columnName = event.getLookupAction().getFrom();
			int index = event.getLookupAction().getRowIndex();
			SqlTable recregt = getMainFooter();
			if ("sTranId".equals(columnName)) {
				param.setFormat(null);
				param.setBeId(getBeId());
				if ("deposit".equals(recregt.getString(index, "settleType"))
						&& MacUtil.isIn(recregt.getString(index, "sTranType"),
								new String[] { "consignCo" })) {

					// Builds a comma-separated list of sTranIds whose type matches the row's type.
					// For example, ids 10 and 12 give "10,12", which becomes the condition "id in
					// 10,12".
					String idListStr = "";
					SqlTable depoBalTable = load_depositBalance();
					depoBalTable = removeRecordWithoutAccessRight(depoBalTable);
					// Stored even when null, so lookupData always works from this latest load.
					controller.setVariable("lastDepoBalTable", depoBalTable);
					if (depoBalTable != null && depoBalTable.size() > 0) {
						for (int i = 1; i <= depoBalTable.size(); i++) {
							if (depoBalTable.getString(i, "sTranType")
									.equals(recregt.getString(index, "sTranType"))) {
								long id = depoBalTable.getLong(i, "sTranId");
								idListStr = idListStr + (StringLib.isEmpty(idListStr) ? id + "" : "," + id);
							}
						}
					}

					if (!StringLib.isEmpty(idListStr)) {
						appendConds.add(ErpQueryUtil.simpleCond("id", "in", idListStr));
					} else {
						// With no matching deposits, an always-false condition makes the lookup
						// return no rows.
						appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
					}
				}
			}

		}
	}

	/**
	 * Returns "depoConsignCo" for the sTranId cell of a deposit consignCo footer row, and an empty
	 * string for every other cell or table.
	 */
	public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
		if (getMainFooter() != null && tableName.equals("recregt")) {
			SqlTable recregt = getMainFooter();
			if ("sTranId".equals(columnName)
					&& "deposit".equals(recregt.getString(rowIndex, "settleType"))
					&& "consignCo"
							.equals(recregt.getString(rowIndex, "sTranType"))) {
				return "depoConsignCo";
			}
		}
		return "";
	}

	/**
	 * Defaults to no order list, which leaves the loadGpCo flag to the "loadGpCoData" variable.
	 */
	private SqlTable load_depositBalance() {
		return load_depositBalance("");
	}

	private SqlTable load_depositBalance(String orderList) {
		// Defaults loadAll to false.
		return load_depositBalance(orderList, false);
	}

	private SqlTable load_depositBalance(String orderList, boolean loadAll) {

		UserDto user = CawContext.getUser();
		long uId = user.getUid();
		long beId = getBeId();
		// Header row 1 supplies the record id, customer and transaction date for the query.
		long recregId = getMainData().getLong(1, "id");
		Long AIId = getMainData().getLong(1, "AIId");
		String AIType = getMainData().getString(1, "AIType");
		String tDate = DateLib.dateToString((Date) getMainData().getObject(1, "tDate"));
		boolean loadGpCo = ConvertLib.toBoolean(controller.getVariable("loadGpCoData"));

		// Returns null for any header that is not a customer, before any query runs.
		if (!"cus".equals(AIType)) {
			return null;
		}

		// A non-empty order list (the XML of sTranIds built by reloadOsDepoSettleBalance) forces
		// loadGpCo on, whatever "loadGpCoData" holds.
		if (!orderList.equals(""))
			loadGpCo = true;

		List<SqlTable> myTables = ConsignacArQueryUtil.getDepositBalance(beId, uId, AIId, controller.getModule(),
				recregId, tDate, orderList, loadGpCo, loadAll);

		if (myTables != null) {
			// Only the first returned table is used; each of its rows gets a readable label for
			// its transaction type.
			SqlTable myResult = myTables.get(0);
			for (int i = 1; i <= myResult.size(); i++) {
				myResult.setString(i, "sTranTypeMess",
						getSTranTypeMess(myResult.getString(i, "sTranType")));
			}
			return myResult;
		}

		return null;
	}

	/**
	 * Groups rows by sTranType, searches each type's module for the listed sTranIds, and deletes
	 * rows the search does not return. For example, consignCo rows 5 and 6 with a search returning
	 * only 5 leave just row 5. The table is changed in place and returned, and it is returned
	 * unchanged when null, empty or lacking either column.
	 */
	public SqlTable removeRecordWithoutAccessRight(SqlTable inTable) {
		if (inTable != null && inTable.size() > 0 && inTable.isFieldExist("sTranType")
				&& inTable.isFieldExist("sTranId")) {
			SqlTable moduleList = MacSqlTableLib.selectDistinctTable(inTable, "sTranType");
			if (moduleList != null && moduleList.size() > 0) {
				for (int i = 1; i <= moduleList.size(); i++) {
					String searchModule = moduleList.getString(i, "sTranType");
					String idList = "";
					for (int j = 1; j <= inTable.size(); j++) {
						if (inTable.getString(j, "sTranType").equals(searchModule)) {
							idList += (("".equals(idList)) ? "" : ", ") + inTable.getLong(j, "sTranId");
						}
					}
					List<FormatCond> conds = ListLib.newList();
					conds.add(ErpQueryUtil.simpleCond("id", "in", idList));
					SqlTable resultTable = ErpQueryUtil.searchWsData(searchModule, null, conds);
					// Walks backwards so that deleting row j does not shift rows still to be
					// visited.
					for (int j = inTable.size(); j >= 1; j--) {
						if (inTable.getString(j, "sTranType").equals(searchModule)) {
							int rec = MacSqlTableLib.seek(resultTable, new String[] { "id" }, inTable,
									new String[] { "sTranId" }, j);
							if (rec == -1) { // remove
								inTable.deleteRow(j);
							}
						}
					}
				}
			}
		}
		return inTable;
	}

	/**
	 * Maps a transaction type code to its localized label; null or an unknown code gives an empty
	 * string.
	 */
	public String getSTranTypeMess(String sTranType) {
		String mess = "";
		if ("oldso".equals(sTranType)) {
			mess = CawGlobal.getMess("ce01_core.salesOrder");
		} else if ("recReg".equals(sTranType)) {
			mess = CawGlobal.getMess("ce01_ac.recReg");
		} else if ("drIni".equals(sTranType)) {
			mess = CawGlobal.getMess("ce01_ac.drIni");
		} else if ("arTran".equals(sTranType)) {
			mess = CawGlobal.getMess("ce01_ac.arTran");
		} else if ("arIni".equals(sTranType)) {
			mess = CawGlobal.getMess("ce01_ac.arIni");
		} else if ("siso".equals(sTranType)) {
			mess = CawGlobal.getMess("ce01_trdg.salesInvoice");
		} else if ("po".equals(sTranType)) {
			mess = CawGlobal.getMess("ce01_trdg.purchaseOrder");
		} else if ("payReg".equals(sTranType)) {
			mess = CawGlobal.getMess("ce01_ac.payReg");
		} else if ("dpIni".equals(sTranType)) {
			mess = CawGlobal.getMess("ce01_ac.dpIni");
		} else if ("apTran".equals(sTranType)) {
			mess = CawGlobal.getMess("ce01_ac.apTran");
		} else if ("apIni".equals(sTranType)) {
			mess = CawGlobal.getMess("ce01_ac.apIni");
		} else if ("pi".equals(sTranType)) {
			mess = CawGlobal.getMess("ce01_trdg.purchaseInvoice");
		} else if ("consignCo".equals(sTranType)) {
			mess = CawGlobal.getMess("ce01_consign.consignmentOrder");
		}
		return mess;
	}

	/**
	 * The first lookup row fills the current row taken from sourceBean. Each later row asks the
	 * table model to add a row, and a refused add skips that lookup row.
	 */
	public void assign_depositfooter(EditTable eTable, SqlTable lookupResult) {
		SqlTable recregt = getMainFooter();
		// get current entered Row Index ***
		int rowIndex = sourceBean.getCurrentRowIndex();
		// transfer First lookupResult to VirDeptId ***
		if (getMainData().getLong(1, "virDeptId") == 0
				&& lookupResult.isFieldExist("virDeptId")) {
			// Copies the first lookup row's department into the header only when the header has
			// none, then refreshes that header field.
			getMainData().setValue(1, "virDeptId",
					lookupResult.getValue(1, "virDeptId"));

			MacBeanUtil.setLookupShow(false, "core_virDept", lookupResult, 1, "virDept");
			WebUtil.update(new String[] { getMTName() + "_" + "virDeptId" });
		}
		for (int i = 1; i <= lookupResult.size(); i++) {

			if (i != 1) {
				boolean flag = getTableModel("recregt").triggerTableEvent(eTable, TableAction.ActionType.addRow);
				if (!flag) {
					continue;
				}
				rowIndex = eTable.getNewIndex();
			}

			// The lookup type of the sTranId column decides how the transaction's display fields
			// are shown.
			String sTranLookup = MacWebUtil.getLookupType(eTable, "sTranId"); // sTranlookupType
			recregt.setValue(rowIndex, "srcAIId",
					lookupResult.getValue(i, "AIId"));
			recregt.setValue(rowIndex, "sTranId",
					lookupResult.getValue(i, "sTranId"));
			MacBeanUtil.setLookupShow(true, sTranLookup, lookupResult, i, "");

			// New deposit rows start unsettled with amt and domAmt at 0, leaving the amount to be
			// entered.
			recregt.setValue(rowIndex, "settle", false); // Field: Settle
			recregt.setValue(rowIndex, "settleType", "deposit");
			recregt.setValue(rowIndex, "sTranType",
					lookupResult.getValue(i, "sTranType"));
			recregt.setValue(rowIndex, "sTranTypeMess",
					lookupResult.getString(i, "sTranTypeMess"));
			recregt.setValue(rowIndex, "invDate",
					lookupResult.getValue(i, "tDate")); // Field: Invoice Date
			recregt.setValue(rowIndex, "curId",
					lookupResult.getValue(i, "curId"));
			recregt.setValue(rowIndex, "invRate",
					lookupResult.getValue(i, "rate"));
			// The settlement rate starts equal to the deposit's own rate, which was just stored in
			// invRate.
			recregt.setValue(rowIndex, "rate", recregt.getValue(rowIndex, "invRate"));
			recregt.setValue(rowIndex, "amt", 0);
			recregt.setValue(rowIndex, "domAmt", 0);
			// Column names shift here: the lookup's deposit, bal and balAmt become the footer's
			// invNetAmt, paidAmt and bal.
			recregt.setValue(rowIndex, "invNetAmt",
					lookupResult.getValue(i, "deposit"));
			recregt.setValue(rowIndex, "paidAmt",
					lookupResult.getValue(i, "bal")); // Field: Paid in $
			recregt.setValue(rowIndex, "bal",
					lookupResult.getValue(i, "balAmt")); // Field: Balance
			// The lot value is generated for this row from the footer's sTranId column.
			recregt.setValue(rowIndex, "lot",
					FinanceBeanUtil.generateDepoLot(rowIndex, recregt, null, "lot",
							"sTranId"));
			/* Early Disc Amt Control */
			recregt.setValue(rowIndex, "eDiscAmtMax", 0);
			recregt.setValue(rowIndex, "eDiscAmtUsed", 0);
			recregt.setValue(rowIndex, "eDiscAmtAvail", 0);
			recregt.setValue(rowIndex, "eDiscRate", 0);

			if (lookupResult.isFieldExist("shipCodeId")) {
				recregt.setValue(rowIndex, "shipCodeId",
						lookupResult.getValue(i, "shipCodeId"));
				recregt.setValue(rowIndex, "shipAd1",
						lookupResult.getValue(i, "remshipAd1"));
				recregt.setValue(rowIndex, "shipAd2",
						lookupResult.getValue(i, "remshipAd2"));
				recregt.setValue(rowIndex, "shipAd3",
						lookupResult.getValue(i, "remshipAd3"));
				recregt.setValue(rowIndex, "shipAd4",
						lookupResult.getValue(i, "remshipAd4"));
				// The remark table for the localized address fields is chosen from the row's
				// transaction type.
				String remName = FinanceUtil.getRemTable(recregt.getValueStr(rowIndex, "sTranType"));
				MacUtil.setI18nTextFieldValue(recregt, lookupResult, remName, "shipAd1",
						"recregt", "shipAd1", rowIndex, i, false, "rem");
				MacUtil.setI18nTextFieldValue(recregt, lookupResult, remName, "shipAd2",
						"recregt", "shipAd2", rowIndex, i, false, "rem");
				MacUtil.setI18nTextFieldValue(recregt, lookupResult, remName, "shipAd3",
						"recregt", "shipAd3", rowIndex, i, false, "rem");
				MacUtil.setI18nTextFieldValue(recregt, lookupResult, remName, "shipAd4",
						"recregt", "shipAd4", rowIndex, i, false, "rem");
			}

			// Tells the table model that lookup data was assigned, once all the fields above are
			// set.
			getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupResult, i);

		}

		// Unless "fromEditInterAc" is set, a blank trailing row is added and made current. The
		// check uses the last row filled, so it is skipped when that row ended with no sTranId.
		if (!ConvertLib.toBoolean(getVariable("fromEditInterAc"))
				&& recregt.getLong(rowIndex, "sTranId") != 0) {
			getTableModel("recregt").triggerTableEvent(eTable, TableAction.ActionType.addRow);
			sourceBean.setCurrentRowIndex(eTable.getNewIndex());
		}
	}

	/**
	 * Sums the deposit rows into "receivedAmt". Rows in the received currency add amt; others
	 * convert domAmt by the header rate. For example, domAmt 78 at rate 7.8 with 2 decimals adds
	 * 10.00. A zero header rate leaves the total at 0, so no division by zero occurs.
	 */
	public void calReceivedAmt() {
		SqlTable recregt = getMainFooter();
		long receivedAmtCurId = getMainData().getLong(1, "receivedAmtCurId");
		double receivedAmtRate = getMainData().getDouble(1, "receivedAmtRate");
		double ttlReceivedAmt = 0.0;
		if (recregt != null && recregt.size() > 0 && receivedAmtRate != 0) {
			for (int i = 1; i <= recregt.size(); i++) {
				if ("deposit".equals(recregt.getString(i, "settleType"))) {
					if (recregt.getLong(i, "curId") == receivedAmtCurId)
						ttlReceivedAmt += recregt.getDouble(i, "amt");
					else
						ttlReceivedAmt += MathLib.round(recregt.getDouble(i, "domAmt")
								/ receivedAmtRate, getAmtDecimal());
				}
			}
		}
		// The total lives in a view variable, and the UI refresh that follows shows it.
		setVariable("receivedAmt", ttlReceivedAmt);
		updateSummaryUI();
	}

	public void updateSummaryUI() {
		WebUtil.update(new String[] { "receivedAmt", "settledAmt", "depoAppliedAmt", "debitAmt" });
	}

	@SuppressWarnings("unused")
	private double getRate(long curId) {
		if (curId == 0)
			return 0;

		if (curId == getDomCurId()) {
			return 1;
		}

		SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, getDomCurId(),
				getMainData().getValueStr(1, "tDate"));

		if (rateInfo != null && rateInfo.size() > 0)
			return rateInfo.getDouble(1, "openRate");
		return 0.0;
	}

	public int getAmtDecimal() {
		return MacUtil.getAmtDecimal(getBeId());
	}

	public Long getDomCurId() {
		return MacUtil.getDomCurId(getBeId());
	}

	/**
	 * Refreshes invDate, invNetAmt, paidAmt and bal of existing deposit consignCo rows from
	 * current balances, so the figures reflect settlements made since the record was saved.
	 */
	public void reloadOsDepoSettleBalance() {
		SqlTable recregt = getMainFooter();
		// An empty table with the footer's structure collects only the sTranIds to query.
		SqlTable depoSetList = recregt.genEmptyTable();
		int row = 0;
		for (int i = 1; i <= recregt.size(); i++) {
			if (recregt.getLong(i, "sTranId") != 0
					&& "deposit".equals(recregt.getString(i, "settleType"))
					&& "consignCo"
							.equals(recregt.getString(i, "sTranType"))) {
				row = depoSetList.addRow();
				depoSetList.setLong(row, "sTranId",
						recregt.getLong(i, "sTranId"));
			}
		}
		if (depoSetList != null && depoSetList.size() > 0) {
			// The collected ids are sent as XML, which also makes load_depositBalance include
			// group-company data.
			String orderList = MacXMLUtil.buildXmlString(depoSetList, new String[] { "sTranId" },
					new String[] { "sTranId" });
			SqlTable orderInfo = load_depositBalance(orderList);
			if (orderInfo != null && orderInfo.size() > 0) {
				for (int i = 1; i <= recregt.size(); i++) {
					if (recregt.getLong(i, "sTranId") != 0
							&& "deposit".equals(recregt.getString(i, "settleType"))
							&& "consignCo"
									.equals(recregt.getString(i, "sTranType"))) {
						// Matches each qualifying footer row to the returned balances by sTranId;
						// rows with no match keep their old values.
						int rec = MacSqlTableLib.seek(orderInfo, new String[] { "sTranId" },
								recregt, i);
						if (rec != -1) {
							recregt.setValue(i, "invDate", orderInfo.getValue(rec, "tDate"));
							recregt.setValue(i, "invNetAmt",
									orderInfo.getValue(rec, "deposit"));
							recregt.setValue(i, "paidAmt",
									orderInfo.getValue(rec, "bal"));
							recregt.setValue(i, "bal",
									orderInfo.getValue(rec, "balAmt"));
						}

					}
				}
			}
		}
	}

	/**
	 * Fills the footer with every deposit the customer can reach, then recomputes totals through
	 * the bean stored in the "RecRegBean" variable, which is a different bean from sourceBean.
	 */
	public void autoLoadArInvoice() {
		RecRegBean recRegBean = (RecRegBean) getVariable("RecRegBean");
		EditTable eTable = (EditTable) WebUtil.findComponent("recregt");
		// The last existing row is reused as the target when it is blank; otherwise a new row is
		// added and becomes the target.
		int rowIndex = getMainFooter().size();
		sourceBean.setCurrentRowIndex(rowIndex);
		if (getMainFooter().size() == 0 || getMainFooter().getLong(getMainFooter().size(), "sTranId") != 0) {
			getTableModel("recregt").triggerTableEvent(eTable, TableAction.ActionType.addRow);
			rowIndex = eTable.getNewIndex();
			sourceBean.setCurrentRowIndex(rowIndex);
		}

		SqlTable depositList = load_depositBalance();

		depositList = removeRecordWithoutAccessRight(depositList);
		// Orders the deposits by dDate before they are written into footer rows.
		MacSqlTableLib.changeOrder(depositList, new String[] { "dDate" }, false);

		if (depositList != null && depositList.size() > 0) {
			assign_depositfooter(eTable, depositList);
		}

		// Redraws the target row, recomputes received, settled and suspense amounts, then reloads
		// the whole table.
		eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
		recRegBean.calReceivedAmt();
		recRegBean.calSettledAmt();
		recRegBean.calSuspenseAmt();
		MacWebUtil.reloadEditTable("recregt");
	}
}
