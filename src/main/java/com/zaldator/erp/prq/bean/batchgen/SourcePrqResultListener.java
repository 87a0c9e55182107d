/*
 * Shared base for offering prqResult footer rows as batch-generation sources to whichever module a
 * subclass returns from getSupportModule. On "refresh", with filtering on, it builds a fixed field
 * list and the filter conditions and lets subclasses extend both through addMoreField and
 * addMoreCond. It keeps only rows with outstanding quantity and queries prqResultfooter.
 * appendSourceTable then adjusts quantities, and every row is appended to the show table with
 * source bookkeeping. filter defaults to false, so a refresh adds nothing until setFilter(true)
 * has been called.
 */
package com.zaldator.erp.prq.bean.batchgen;

import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlClassType;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.listener.BatchGenSourceListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.prq.bean.util.PrqQueryUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.config.FilterFieldData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SourcePrqResultListener implements BatchGenSourceListener {

	private static final long serialVersionUID = 1L;

	ViewController controller;

	/**
	 * Every handler compares getBeanModule() with this value and does nothing when they differ.
	 */
	public abstract String getSupportModule();

	/**
	 * Extension hook, empty by default. It receives the mutable condition list before the
	 * outstanding-quantity condition is appended.
	 */
	public void addMoreCond(List<FormatCond> conds) {
	};

	/**
	 * Extension hook, empty by default. Fields added here are queried and copied into the show
	 * table wherever a column of the same name exists.
	 */
	public void addMoreField(List<String> fieldList) {
	};

	/**
	 * False by default, unlike the prqPr source listener, so refresh is skipped until the filter
	 * is switched on.
	 */
	boolean filter = false;
	FilterGroupDto filterData = new FilterGroupDto();
	FilterFieldData filterFields = new FilterFieldData();

	@Override
	public ViewController getViewController() {
		return controller;
	}

	@Override
	public boolean validateValue(ValidateEvent ve) {
		if (getBeanModule().equals(getSupportModule())) {
		}
		return true;
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		if (getBeanModule().equals(getSupportModule())) {
		}
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {

		String command = vae.getActionCommand();

		if (getBeanModule().equals(getSupportModule())) {
			if (command.equals("refresh")) {

				if (getFilter() && getShowTable() != null) {

					// Arrays.asList returns a fixed-size list, so it is copied into a new list
					// that addMoreField can grow.
					List<String> tempList = Arrays.asList("id", "tranType", "tranId", "pproId", "proId", "bDesc", "lot", "qty", "unitId", "dDate", "hId");
					List<String> fieldList = ListLib.newList();
					fieldList.addAll(tempList);

					List<FormatCond> conds = StLookupLib.filter2Cond(getFilterData());

					addMoreField(fieldList);
					addMoreCond(conds);

					// only rows with outstanding quantity
					conds.add(ErpQueryUtil.simpleCond("calc_prqkey_outstand(#" + getStSearch() + "#.beId,#" + getStSearch() + "#.hId,#" + getStSearch() + "#.footerKey, #" + getStSearch()
							+ "#.tranType, #" + getStSearch() + "#.tranId,#" + getStSearch() + "#.pproId,#" + getStSearch() + "#.proId,#" + getStSearch() + "#.lot )>0"));

					SqlTable myTable = ErpQueryUtil.searchWsData(getBeId(), getStSearch(), fieldList, conds);

					if (myTable != null && myTable.size() > 0) {
						// Runs before rows are copied, so the show table receives the adjusted
						// qty, and the added ref_qty column is copied too if the show table has
						// one.
						appendSourceTable(myTable);
						for (int rec = 1; rec <= myTable.size(); rec++) {

							int i = getShowTable().addRow();

							for (String fieldName : getShowTable().getFieldsName()) {
								SqlClassType classType = getShowTable().getField(fieldName).getClassType();
								if (classType.equals(SqlClassType.Date) || classType.equals(SqlClassType.DateTime)) {
									getShowTable().setValue(i, fieldName, DateLib.getEmptyTime());
								}
							}

							for (String fieldName : myTable.getFieldsName()) {
								// id and tranId are not copied by name: tranId is written to
								// sourceId below, and id only serves appendSourceTable.
								if (!fieldName.equals("tranId") && !fieldName.equals("id")) {
									if (getShowTable().isFieldExist(fieldName)) {
										getShowTable().setValue(i, fieldName, myTable.getValue(rec, fieldName));
									}
								}
							}

							String tranType = myTable.getValueStr(rec, "tranType");
							long tranId = myTable.getLong(rec, "tranId");

							// The source type is the row's own tranType, not getName(), so each
							// row points back at the document it came from.
							getShowTable().setValue(i, "sourceType", tranType);
							getShowTable().setValue(i, "sourceId", tranId);
							getShowTable().setValue(i, "sourceLot", myTable.getValue(rec, "lot"));

							if (getShowTable().isFieldExist("ref_dDate") && myTable.isFieldExist("dDate")) {
								getShowTable().setValue(i, "ref_dDate", myTable.getValue(rec, "dDate"));
							}

							// The prqResult header id (hId) is recorded on every row as
							// prqResultId.
							getShowTable().setValue(i, "prqResultId", myTable.getValue(rec, "hId"));
						}
					}
				}
			} else if (command.equals("langChanged")) {
				resetSearchFields();
			}
		}

	}

	@Override
	public void dialogCallback(ViewActionEvent vae) {
		if (getBeanModule().equals(getSupportModule())) {
		}
	}

	@Override
	public void controllerInitialized(ViewController controller) {
		// Stores the controller that getViewController returns, then builds the search fields.
		this.controller = controller;
		initSearchFields();
	}

	@Override
	public String getMess() {
		return CawGlobal.getMess("ce01_prq.prqResult");
	}

	@Override
	public String getName() {
		return "prqResult";
	}

	@Override
	public String getStSearch() {
		return "prqResultfooter";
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
	 * Adds a ref_qty column holding each row's original qty, maps ids to row positions, and builds
	 * a comma-separated id list. It fetches outstanding basic quantities for those ids and
	 * rewrites qty on rows where the basic quantity has changed.
	 */
	public void appendSourceTable(SqlTable myTable) {
		myTable.addField(new SqlTableField("ref_qty", Double.class));

		String idList = "";
		Map<Long, Integer> recMap = new HashMap<Long, Integer>();
		for (int rec = 1; rec <= myTable.size(); rec++) {

			long id = myTable.getLong(rec, "id");
			// If an id appears twice, the later row wins the map entry and is the only one
			// adjusted.
			recMap.put(id, rec);
			// A comma goes before every id except the first: ids 5, 8 and 13 give "5,8,13".
			if (!StringLib.isEmpty(idList)) {
				idList += ",";
			}
			idList += id;

			myTable.setValue(rec, "ref_qty", myTable.getValueNum(rec, "qty"));
		}

		SqlTable outTable = PrqQueryUtil.getPrqResult(idList);

		// recalculate qty from the outstanding basic qty where they differ
		if (outTable != null && outTable.size() > 0) {
			for (int rec = 1; rec <= outTable.size(); rec++) {
				long id = outTable.getLong(rec, "id");
				// Result rows whose id is not in the map are ignored, and rows missing from the
				// result keep their qty.
				if (recMap.containsKey(id)) {
					int index = recMap.get(id);
					double orgQty = myTable.getValueNum(index, "qty");
					double outBasicQty = outTable.getValueNum(rec, "outQty");

					int ratioN = outTable.getInteger(rec, "ratioN");
					int ratioD = outTable.getInteger(rec, "ratioD");

					// The unit qty is converted to basic qty with ratioN/ratioD and rounded to the
					// module's quantity decimals. Example: qty 10, ratioN 12, ratioD 1 gives a
					// basic qty of 120.
					double orgBasicQty = MathLib.round(orgQty * ratioN / ratioD, TradeUtil.getQtyDecimal(getBeId(), getBeanModule()));

					if (orgBasicQty != outBasicQty) {
						// Converts the outstanding basic qty back to units. Continuing the
						// example: an outQty of 60 gives 60 * 1 / 12 = 5, which replaces qty 10,
						// while ref_qty keeps 10.
						double calcQty = MathLib.round(outBasicQty * ratioD / ratioN, TradeUtil.getQtyDecimal(getBeId(), getBeanModule()));
						myTable.setValue(index, "qty", calcQty);
					}
				}
			}
		}

	}

}
