/*
 * Offers prqPr footer lines as source rows when batch-generating documents for the "po" module.
 * controllerInitialized stores the controller and builds the search fields. A "refresh" action
 * turns the filter into query conditions and adds an outstanding-quantity condition and a
 * flow-type condition. It then queries the prqprfooter search, passes the result through
 * PrqQueryUtil.getPrqFooter, and appends each resulting row to the show table with source
 * bookkeeping columns. lookupParameter narrows flow-type lookups on show-table rows that came from
 * this source. Filter state lives in three fields read and replaced through the getters and
 * setters.
 */
package com.zaldator.erp.prq.bean.batchgen;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlClassType;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.listener.BatchGenSourceListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.prq.bean.util.PrqQueryUtil;
import com.zaldator.erp.trdg.bean.batchgen.GenModuleListener;
import com.zaldator.erp.trdg.share.interfaces.LoadDataHelper;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.FilterFieldData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PoSourcePrqPrListener implements BatchGenSourceListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Target module: every handler does nothing unless getBeanModule() equals "po".
	 */
	private static final String supportModule = "po";

	ViewController controller;
	/**
	 * Defaults to true, so refresh loads rows without any prior setFilter call.
	 */
	boolean filter = true;
	FilterGroupDto filterData = new FilterGroupDto();
	FilterFieldData filterFields = new FilterFieldData();

	@Override
	public ViewController getViewController() {
		return controller;
	}

	@Override
	public boolean validateValue(ValidateEvent ve) {
		if (getBeanModule().equals(supportModule)) {
		}
		return true;
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		if (getBeanModule().equals(supportModule)) {
		}
	}

	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		if (getBeanModule().equals(supportModule)) {
			StParameter param = (StParameter) event.getSource();
			String compId = ConvertLib.toString(event.getComponentId());

			if (compId.equals("showTable")) {
				int rowIndex = event.getLookupAction().getRowIndex();
				// Only show-table rows whose sourceType is this source's name ("prqPr") get the
				// narrowed lookup; rows from other sources keep the full list.
				if (getShowTable().getValueStr(rowIndex, "sourceType").equals(getName())) {
					long sourceId = getShowTable().getLong(rowIndex, "sourceId");
					// limit flow type lookup to flows linked to the source requisition's flow type
					if (event.getLookupAction().getLookupType().equals("bsFLowType") || event.getLookupAction().getLookupType().equals("approvedBsFLowType")) {

						// Keeps a flow only if its header is the requisition's own flow type, or
						// if its flowTypeId equals that flow type and loadOtherFlowType is 1.
						// #bsFLowType# refers to the lookup's own table, and sourceId is
						// concatenated in as a number.
						param.getAppendConds().add(ErpQueryUtil.simpleCond("(exists(select 1 from bsflow, prqmainpr where bsflow.hId = #bsFLowType#.id and prqmainpr.id="+sourceId
								+ " and (prqmainpr.flowTypeId=bsflow.hId " + " or (bsflow.flowTypeId = prqmainpr.flowTypeId and bsflow.loadOtherFlowType = 1))))"));
					}
				}
			}
		}

	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {

		String command = vae.getActionCommand();

		if (getBeanModule().equals(supportModule)) {
			if (command.equals("refresh")) {

				// With filtering switched off or no show table, a refresh adds nothing.
				if (getFilter() && getShowTable() != null) {

					List<FormatCond> conds = StLookupLib.filter2Cond(getFilterData());
					// These extra fields reach the requisition header through the hId.multiprqpr
					// path. Their values are copied later into the source* columns of each new
					// row.
					List<String> extraFieldList = new ArrayList<String>();
					extraFieldList.add("venId");
					extraFieldList.add(getStSearch() + ".hId.multiprqpr.tDate");
					extraFieldList.add(getStSearch() + ".hId.multiprqpr.staffId");
					extraFieldList.add(getStSearch() + ".hId.multiprqpr.cnDeptId");
					extraFieldList.add(getStSearch() + ".hId.multiprqpr.flowTypeId");
					extraFieldList.add(getStSearch() + ".hId.multiprqpr.doctypeId");

					// The outstanding-quantity condition is added only when the po/prqPr flow item
					// asks to load outstanding lines and its helper resolves. Otherwise every line
					// matching the other conditions is returned.
					BsFlowItem item = BsFlowUtil.getBsFlowItem(supportModule, "prqPr");
					if (item != null && item.isLoadOutstanding()) {
						String sourceModule = item.getModule();
						LoadDataHelper outHelper = BsFlowUtil.getLoadDataHelper(item.getHelper());
						if (outHelper != null) {
							conds.add(outHelper.getOutStandingFormatCond(supportModule, sourceModule, getStSearch(), getBeId(), 0L));
						}
					}

					String prefix = getStSearch() + ".hId.multiprqpr";
					// Requires an unexpired flow type whose bsflow links source prqPr to target
					// po, matched on the header flow type either directly or through
					// loadOtherFlowType = 1, the same rule lookupParameter applies.
					conds.add(ErpQueryUtil.simpleCond("exists (select 1 from flowtype ft, bsflow bf where (bf.hId = #" + prefix + "#.flowTypeId or (bf.flowTypeId = #" + prefix
							+ "#.flowTypeId and bf.loadOtherFlowType = 1)) " + " and bf.srcModuleName = '" + getName() + "'  and bf.tarModuleName = '" + supportModule + "'"
							+ " and ft.id = bf.hId and ft.expired = 0) "));

					SqlTable myTable = ErpQueryUtil.searchWsData(getBeId(), getStSearch(), extraFieldList, conds);
					if (myTable != null && myTable.size() > 0) {

						// The user id stays 0 when there is no user in the context.
						long uId = 0;
						UserDto user = CawContext.getUser();
						if (user != null)
							uId = user.getUid();
						// Today's date is passed as a string. When a list comes back, its first
						// table replaces the raw query result and supplies the rows copied below.
						List<SqlTable> myTables = PrqQueryUtil.getPrqFooter(getBeId(), uId, getStSearch(), myTable, 0L, 0L, DateLib.dateToString(DateLib.getCurDate()), 0L,
								supportModule, 0, 0);
						if (myTables != null) {
							myTable = myTables.get(0);
						}

						for (int rec = 1; rec <= myTable.size(); rec++) {

							// addRow returns the show-table index i, which is separate from the
							// loop's 1-based position rec in myTable.
							int i = getShowTable().addRow();

							// Every date column starts as the empty time, so dates the query does
							// not supply are empty rather than unset.
							for (String fieldName : getShowTable().getFieldsName()) {
								SqlClassType classType = getShowTable().getField(fieldName).getClassType();
								if (classType.equals(SqlClassType.Date) || classType.equals(SqlClassType.DateTime)) {
									getShowTable().setValue(i, fieldName, DateLib.getEmptyTime());
								}
							}

							for (String fieldName : myTable.getFieldsName()) {
								// Only columns present in both tables are copied; the query's
								// other columns are ignored.
								if (getShowTable().isFieldExist(fieldName)) {
									getShowTable().setValue(i, fieldName, myTable.getValue(rec, fieldName));
								}
							}

							getShowTable().setValue(i, "sourceType", getName());
							// orderId becomes sourceId and lot becomes sourceLot. When the result
							// carries outQty, that value replaces the copied qty.
							getShowTable().setValue(i, "sourceId", myTable.getLong(rec, "orderId"));
							getShowTable().setValue(i, "sourceLot", myTable.getValue(rec, "lot"));
							if (myTable.isFieldExist("outQty"))
								getShowTable().setValue(i, "qty", myTable.getValue(rec, "outQty"));

							if (getShowTable().isFieldExist("ref_dDate") && myTable.isFieldExist("dDate")) {
								getShowTable().setValue(i, "ref_dDate", myTable.getValue(rec, "dDate"));
							}

							// An empty transaction date defaults to the current date.
							Date tranDate = (Date) getShowTable().getValue(i, "tranDate");
							if (DateLib.isEmptyDate(tranDate)) {
								tranDate = DateLib.getCurDate();
							}
							getShowTable().setValue(i, "tranDate", tranDate);
							// only for sourcedate
							if (getShowTable().isFieldExist("sourceDate")) {
								Date sourceDate = DateLib.getEmptyTime();
								// An empty sourceDate is looked up from the source module's main
								// table through getSourceDate. If the transaction date is earlier
								// than the source date, it is raised to the source date.
								if (DateLib.isEmptyDate((Date) getShowTable().getValue(i, "sourceDate"))) {
									sourceDate = getSourceDate(getShowTable(), i);
								} else {
									sourceDate = (Date) getShowTable().getValue(i, "sourceDate");
								}
								if (!DateLib.isEmptyDate(sourceDate)) {
									if (tranDate.before(sourceDate)) {
										getShowTable().setValue(i, "tranDate", sourceDate);
									}
								}
							}

							// This runs after the tranDate check, so the comparison above used the
							// earlier value, and sourceDate now ends up holding the requisition
							// header's tDate.
							if (getShowTable().isFieldExist("sourceDate")) {
								getShowTable().setValue(i, "sourceDate", myTable.getValue(rec, getStSearch() + ".hId.multiprqpr.tDate"));
							}

							if (getShowTable().isFieldExist("sourceVenId")) {
								getShowTable().setValue(i, "sourceVenId", myTable.getValue(rec, "venId"));
							}
							if (getShowTable().isFieldExist("sourceFlowTypeId")) {
								getShowTable().setValue(i, "sourceFlowTypeId", myTable.getValue(rec, getStSearch() + ".hId.multiprqpr.flowTypeId"));
							}
							if (getShowTable().isFieldExist("sourceDoctypeId")) {
								getShowTable().setValue(i, "sourceDoctypeId", myTable.getValue(rec, getStSearch() + ".hId.multiprqpr.doctypeId"));
							}
							if (getShowTable().isFieldExist("sourceStaffId")) {
								getShowTable().setValue(i, "sourceStaffId", myTable.getValue(rec, getStSearch() + ".hId.multiprqpr.staffId"));
							}
							if (getShowTable().isFieldExist("sourceCnDeptId")) {
								getShowTable().setValue(i, "sourceCnDeptId", myTable.getValue(rec, getStSearch() + ".hId.multiprqpr.cnDeptId"));
							}

							// A nonzero venId pulls that vendor's details into row i through
							// assignVen; rows with venId 0 are left as they are.
							if (getShowTable().getLong(i, "venId") != 0) {
								GenModuleListener.assignVen(getShowTable(), getBeId(), getShowTable().getLong(i, "venId"), i);
							}

							// set descriptions
							TradeUtil.setI18nDescription("", getShowTable(), i, myTable, rec);

						}
					}
				}
			} else if (command.equals("langChanged")) {
				// A language change rebuilds the search fields so their labels follow the new
				// language.
				resetSearchFields();
			}
		}

	}

	@Override
	public void dialogCallback(ViewActionEvent vae) {
		if (getBeanModule().equals(supportModule)) {
		}
	}

	@Override
	public void controllerInitialized(ViewController controller) {
		// Stores the controller that getViewController returns, before the search fields are
		// built.
		this.controller = controller;
		initSearchFields();
	}

	@Override
	public String getMess() {
		return CawGlobal.getMess("ce01_prq.pr");
	}

	@Override
	public String getName() {
		return "prqPr";
	}

	@Override
	public String getStSearch() {
		return "prqprfooter";
	}

	public boolean getFilter() {
		return filter;
	}

	public void setFilter(boolean filter) {
		this.filter = filter;
	}

	public FilterFieldData getFilterFields() {
		return filterFields;
	}

	@Override
	public void setFilterData(FilterGroupDto filterData) {
		this.filterData = filterData;
	}

	@Override
	public FilterGroupDto getFilterData() {
		return filterData;
	}

	@Override
	public void setFilterFields(FilterFieldData filterFields) {
		this.filterFields = filterFields;
	}

	/**
	 * Reads the row's sourceType and sourceId, resolves the module, and returns tDate from the
	 * record with that id in the module's main table. It returns the empty time if the module is
	 * "pro", is unknown, has no DD table or tDate column, or the record is not found.
	 */
	private Date getSourceDate(SqlTable myTable, int rowIndex) {
		Date sourceDate = DateLib.getEmptyTime();
		String sourceType = myTable.getValueStr(rowIndex, "sourceType");
		long tranId = myTable.getLong(rowIndex, "sourceId");
		Module sourceModule = CawGlobal.getModule(sourceType);
		if (sourceModule != null) {
			if (!sourceModule.getName().equals("pro")) {

				DdTable ddTable = CawGlobal.getDDTable(sourceModule.getMainTable());
				if (ddTable != null) {
					if (ddTable.getColumn().containsKey("tDate")) {
						// When the condition matches, only the first row's tDate is used.
						SqlTable sourceTable = ErpQueryUtil.searchDataByCond(sourceModule.getMainTable(), "id = " + tranId);
						if (sourceTable != null && sourceTable.size() > 0) {
							sourceDate = (Date) sourceTable.getValue(1, "tDate");
						}
					}
				}

			}
		}
		return sourceDate;
	}

}
