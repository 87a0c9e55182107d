/*
 * Runs the edit form for a purchase order: one header row, order lines in "pot", charge and
 * discount rows in "podisc", line photos in "pophoto", demand rows in "podemandt" and remark
 * fields in "rempo". Lines arrive through batch generation (loadBatchGenData, then
 * applyBatchOption), through product or source-document lookups (load_pro_code, assign_footer), or
 * through cell edits in valueChange. Each of these paths prices the touched rows and ends in
 * calc_invamt. Header changes that would make lines stale store the old value in a view variable
 * and open a dialog, and dialogCallback then either clears lines or restores that value.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.data.TableGroupSelectAdapter;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.decorator.BatchGenDataDecorator;
import com.zaldator.erp.core.bean.listener.BatchGenListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.MacPriceUtil;
import com.zaldator.erp.trdg.bean.decorator.ITransactionDecorator;
import com.zaldator.erp.trdg.bean.query.TradeQueryUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.erp.trdg.bean.view.util.ProPackUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.component.form.fileupload.FileCell;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction.ActionType;
import com.zaldator.web.component.lookup.LookupField;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject.DialogStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "trdgPurchaseOrder")
@ViewScoped
public class PurchaseOrderBean extends MacCalcModuleBean implements BatchGenListener{
	
	private static final long serialVersionUID = 1L;
	/**
	 * Account ids returned by MacBeanUtil.getAccountList when a discount-row account is picked
	 * while the "ce01_ac" app is present. The "tablelookup" dialog callback hands them to
	 * MacBeanUtil.assignAccount from the next row down and keeps the list it returns, so the list
	 * is shared state between those two handlers.
	 */
	List<Long> accList = new ArrayList<Long>();
	
	/**
	 * Vendor-level QC default, filled by setQcRequired from the vendor's qcRequired flag.
	 * footerDefault copies it into new "pot" rows. When it is true, assignedFooterLookupData uses
	 * it in place of the product's own flag.
	 */
	boolean qcRequired;
	
	public boolean isQcRequired() {
		return qcRequired;
	}

	public void setQcRequired(boolean qcRequired) {
		this.qcRequired = qcRequired;
	}
	
	@Override
	protected void initialized() {
		super.initialized();
		// Hooks this bean into the batch-generation callbacks (afterCreated, afterSaved and
		// actionPerformed also forward to them), which is how loadBatchGenData gets invoked.
		initBatchGenListener();
	}
	
	/**
	 * Fills the header and appends one order line per row of sourceTable. It then optionally
	 * merges or tops up lines (applyBatchOption), links locked material, prices the rows against
	 * the vendor using the summed quantity per product, and recalculates totals. Header values are
	 * taken from row 1 of sourceTable only. extraParam may carry sumProQty, considerMpqMoq,
	 * upOrigin and descOrigin.
	 */
	public void loadBatchGenData(SqlTable sourceTable, JSONObject extraParam) {
		for(String fieldName : sourceTable.getFieldsName()) {
			// The source names its document code and date tranCode and tranDate, while the header
			// uses code and tDate, so these two are mapped explicitly. The generic copy below
			// still handles every other field whose name exists on both sides.
			if(fieldName.equals("tranCode") && getMainData().isFieldExist("code")) {
				getMainData().setValue(1, "code", sourceTable.getValue(1, "tranCode"));
			}else if(fieldName.equals("tranDate") && getMainData().isFieldExist("tDate")) {
				getMainData().setValue(1, "tDate", sourceTable.getValue(1, "tranDate"));
			}
			// The i18n holder field is not copied straight across, and any source field the header
			// lacks is skipped instead of being added.
			if(fieldName.equals(MessLib.i18nField) || !getMainData().isFieldExist(fieldName)) {
				continue;
			}
			getMainData().setValue(1, fieldName, sourceTable.getValue(1, fieldName));
		}
		// The header currency decides the displayed symbol. The exchange-rate field is locked when
		// that currency equals the business entity's domestic currency, because there is nothing
		// to convert.
		long curId = getMainData().getLong(1, "curId");
		MacWebUtil.setCurSym(curId);
		WebUtil.setDisabled(curId == MacUtil.getDomCurId(getBeId()), "mainpo_rate");
		
		// 显示流转源头
		setVariable("srcModuleNames", MacBeanUtil.getSrcModuleNames(getMainData().getLong(1, "flowTypeId"), getModule()));
		
		// 重导联系人
		load_contact();
		
		//备注
		long venId = getMainData().getLong(1, "venId");
		// When the vendor record is found, its default remark texts (trade term, pay term,
		// packing, ship mark), their translations and its shipping method are copied into the
		// single "rempo" row. When there is no vendor or no record, the remarks are left as they
		// are.
		SqlTable venInfo = ErpQueryUtil.searchData("salesVen", venId);
		if(venInfo != null && venInfo.size() > 0) {
			SqlTable rempo = getEntity().getData("rempo");
			String remName = "salesVen.id.remven.";
			rempo.setValue(1, "tradeTerm", venInfo.getString(1, remName + "tradeTerm"));
			rempo.setValue(1, "payTerm", venInfo.getString(1, remName + "payTerm"));
			rempo.setValue(1, "packing", venInfo.getString(1, remName + "packing"));
			rempo.setValue(1, "shipMark", venInfo.getString(1, remName + "shipMark"));
			MacBeanUtil.setI18nTextFieldValue(rempo, venInfo, "remven", remName + "tradeTerm", "rempo", "tradeTerm");
			MacBeanUtil.setI18nTextFieldValue(rempo, venInfo, "remven", remName + "payTerm", "rempo", "payTerm");
			MacBeanUtil.setI18nTextFieldValue(rempo, venInfo, "remven", remName + "packing", "rempo", "packing");
			MacBeanUtil.setI18nTextFieldValue(rempo, venInfo, "remven", remName + "shipMark", "rempo", "shipMark");
			
			String smthLookupType = MacWebUtil.getLookupType("rempo_smthId");
			String smthName = remName + "smthId.smth.";
			// Shows the shipping-method lookup text using the fields under the smthId path of the
			// vendor record, then stores the id itself.
			setLookupShow(false, smthLookupType, venInfo, 1, smthName);
			rempo.setValue(1, "smthId", venInfo.getLong(1, smthName + "id"));
		}
		
		//qc
		List<String> extraFieldList = new ArrayList<String>();
		extraFieldList.add("qcRequired");
		List<FormatCond> appendConds =  new ArrayList<FormatCond>();
		// The id list starts with -1 so the IN condition is never empty. For example, product ids
		// 12 and 15 give "-1,12,15", and an empty sourceTable gives just "-1", which the query
		// matches to nothing.
		StringBuffer proIds = new StringBuffer("-1");
		for(int rec = 1; rec <= sourceTable.size(); rec++) {
			proIds.append("," + sourceTable.getValueStr(rec, "proId"));
		}
		appendConds.add(ErpQueryUtil.simpleCond("id", "in", proIds.toString()));
		// Loads the approved purchase products with the extra qcRequired column, so each new line
		// can inherit its product's QC flag. The index by id is built only when something came
		// back.
		SqlTable proInfo = ErpQueryUtil.searchWsData("approvedPurPro", extraFieldList, appendConds);
		TableStaticIndexAdapter proInfoIndex = null;
		if(proInfo != null && proInfo.size() > 0) {
			proInfoIndex = MacUtil.getStaticIndex(proInfo, new String[]{"id"});
		}
		
		int currentIndex = 0;
		// When the line table component is on the page, rows are added through its addRow event so
		// the UI model stays in step, and a vetoed add skips that source row. Without the
		// component, rows are added to the data table directly.
		EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
		List<Integer> rowIndexs = ListLib.newList();
		for(int rec = 1; rec <= sourceTable.size(); rec++) {
			if (eTable != null) {
				boolean flag = getTableModel(getFTName()).triggerTableEvent(eTable, ActionType.addRow);
				if (!flag)
					continue;
				currentIndex = eTable.getNewIndex();
			} else {
				currentIndex = getMainFooter().addRow();
			}
			rowIndexs.add(currentIndex);
			
			for(String fieldName : sourceTable.getFieldsName()) {
				if(fieldName.equals(MessLib.i18nField) || !getMainFooter().isFieldExist(fieldName)) {
					continue;
				}
				getMainFooter().setValue(currentIndex, fieldName, sourceTable.getValue(rec, fieldName));
			}
			// When the source carries translations, the product texts are restored onto the new
			// "pot" row.
			if (sourceTable.isFieldExist(MessLib.i18nField)) {
				TradeBeanUtil.restoreProI18nField(getMainFooter(), currentIndex, sourceTable, rec, "pot");
			}
			// Lines coming from a purchase requisition ("prqPr") keep their product as the parent
			// product id (pproId).
			if(getMainFooter().getValueStr(currentIndex, "sourceType").equals("prqPr")) {
				getMainFooter().setValue(currentIndex, "pproId", getMainFooter().getValue(currentIndex, "proId"));
			}
			// Each new line gets its own lot and sub-footer key. Photos and demand rows link to
			// the line through that key, so this must happen before anything is attached to the
			// row.
			TradeUtil.generateLot(getModule(), getBeId(), currentIndex, getMainFooter(), null, "lot", "proId");
			MacUtil.genSubFooterkey(currentIndex, getMainFooter());
			
			// The second and third quantity/unit columns start as copies of the main quantity and
			// unit. applyBatchOption later converts all three together.
			getMainFooter().setValue(currentIndex, "qty1", getMainFooter().getValue(currentIndex, "qty"));
			getMainFooter().setValue(currentIndex, "unit1Id", getMainFooter().getValue(currentIndex, "unitId"));
			getMainFooter().setValue(currentIndex, "unit2Id", getMainFooter().getValue(currentIndex, "unitId"));
			TradeBeanUtil.genPrqSourceFields(getModule(), getMainFooter(), currentIndex);
			
			//qc
			if(proInfoIndex != null) {
				// Looks the line's product up in the QC product list. A miss (seek result 0 or
				// below) leaves the row's qcRequired untouched.
				int proInfoRec = proInfoIndex.seek(MacUtil.getIndexStr(getMainFooter(), currentIndex, "proId"));
				if(proInfoRec > 0) {
					getMainFooter().setValue(currentIndex, "qcRequired", proInfo.getValue(proInfoRec, "qcRequired"));
				}
			}
		}
		String sumProQty = "";
		// A sumProQty of "--" is treated like no value, meaning "do not merge lines". Any other
		// non-empty value merges by product, and the value "dDate" also groups by delivery date.
		if (extraParam.containsKey("sumProQty")) {
			sumProQty = ConvertLib.toString(extraParam.get("sumProQty"));
			if (sumProQty.equals("--"))
				sumProQty = "";
		}
		boolean considerMpqMoq = false;
		if (extraParam.containsKey("considerMpqMoq"))
			considerMpqMoq = ConvertLib.toBoolean(extraParam.get("considerMpqMoq"));
		// The returned list can be a different set of rows than the one passed in. When merging is
		// requested, the footer is rebuilt and the old indices no longer exist, so later steps
		// must use this result.
		rowIndexs = applyBatchOption(sumProQty ,considerMpqMoq,rowIndexs);
		autoAssignLockMat(rowIndexs);
		if (eTable != null) {
			// Rows may have been cleared and rebuilt, so the table is switched out of
			// partial-update mode.
			eTable.setPartialUpdate(false);
		}
		
		// The price and description origins come from view variables. Non-empty values in
		// extraParam replace them and are stored back, so later single-row repricing uses the same
		// origins.
		String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
		if (extraParam.containsKey("upOrigin") && !StringLib.isEmpty(extraParam.getString("upOrigin"))) {
			upOrigin = extraParam.getString("upOrigin");
			setVariable("upOrigin", upOrigin);
		}
		String descOrigin = ConvertLib.toString(getVariable("descOrigin"));
		if (extraParam.containsKey("descOrigin") && !StringLib.isEmpty(extraParam.getString("descOrigin"))) {
			descOrigin = extraParam.getString("descOrigin");
			setVariable("descOrigin", descOrigin);
		}
		
		// Pricing is asked for with each product's total quantity across its lines, converted into
		// each line's own unit (see getSumQtyTable). That way quantity-dependent prices reflect
		// the whole order, not a single line.
		SqlTable priceQty = getSumQtyTable(MacPriceUtil.buildFooterTable(getMainFooter(), rowIndexs));
		SqlTable priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "venId"), priceQty, upOrigin, descOrigin);
		for(int i : rowIndexs) {
			// Lines whose sourceType is "pro" always take price and description from the
			// configured origin. Other source types ask needUsePriceOrigin and needUseDescOrigin,
			// passing the header flow type as both flow-type arguments.
			boolean usePriceOrigin = true;
			boolean useDescOrigin = true;
			String sourceType = getMainFooter().getValueStr(i, "sourceType");
			if (!sourceType.equals("pro")) {
				long headerFlowTypeId = getMainData().getLong(1, "flowTypeId");
				long flowTypeId = headerFlowTypeId;
				usePriceOrigin = needUsePriceOrigin(sourceType, headerFlowTypeId, flowTypeId);
				useDescOrigin = needUseDescOrigin(sourceType, headerFlowTypeId, flowTypeId);
			}
			
			if(priceList != null) {
				// With a non-zero exchange rate, the unit price is loaded (efe_mainfooter_up is
				// given true in its first argument). With a zero rate, only the description is
				// taken from the price list.
				if(getMainData().getDouble(1, "rate") != 0) {	
					if (usePriceOrigin)
						getCalcDelegate().efe_mainfooter_up(true, i, priceList, true);
				} else {
					if (useDescOrigin)
						getCalcDelegate().efe_mainfooter_desc(i, priceList);
				}
			}
			// Line amounts are recalculated even when no price list came back, so rows carry
			// consistent values before the header totals are summed.
			getCalcDelegate().calc_a_mainfooter_up(i);
		}
		// Reference codes are filled for all generated rows before calc_invamt, and decorators are
		// notified last with the original source table.
		handlePurchaseRefcode(false, getBeId(), getMainData().getLong(1, "venId"), (Date)getMainData().getValue(1, "tDate"), ConvertLib.toString(getVariable("descOrigin")), getMainFooter(), rowIndexs,"");
		getCalcDelegate().calc_invamt();
		getController().notifyDecorator(BatchGenDataDecorator.class, (dec, params)->(dec).afterLoadData((SqlTable)params[0]), new Object[] {sourceTable});
	}
	
	/**
	 * Returns the same table, with each row's qty replaced by the total quantity of that row's
	 * product across all rows, expressed in that row's unit. Pass one converts every row into the
	 * base unit using ratioN/ratioD (looked up by proId and unit, with 1/1 when there is no match)
	 * and sums per product. Pass two converts each total back with ratioD/ratioN. For example, 2
	 * dozen (12/1) plus 6 pieces (1/1) give 30 base units, so the dozen row becomes 2.5 and the
	 * piece row 30. A null table is returned unchanged.
	 */
	public SqlTable getSumQtyTable(SqlTable table) {
		if(table != null) {
			SqlTable myPrice = ErpQueryUtil.getProRatioList(table, getBeId());
			TableStaticIndexAdapter myPriceIndex = MacUtil.getStaticIndex(myPrice, new String[]{"proId", "priceId"});
			HashMap<Long, Double> sumQty = new HashMap<Long, Double>();
			for(int i = 1; i <= table.size(); i++) {
				long proId = table.getLong(i, "proId");
				double qty = 0;
				
				if(sumQty.containsKey(proId)) {
					qty = sumQty.get(proId);
				}
				// The index is built on proId and priceId but searched with the row's proId and
				// unitId, so a row's unit id is matched against the price entry id.
				int priceRec = myPriceIndex.seek(MacUtil.getIndexStr(table, i, new String[]{"proId", "unitId"}));
				int ratio_n = 1;
				int ratio_d = 1;
				if(priceRec > 0) {
					ratio_n = myPrice.getInteger(priceRec, "ratioN");
					ratio_d = myPrice.getInteger(priceRec, "ratioD");
				}
				// Each converted quantity is rounded to the quantity precision before it is added,
				// so the total is a sum of rounded parts.
				qty += MathLib.round(table.getValueNum(i, "qty") * ratio_n / ratio_d, getQtyDecimal());
				sumQty.put(proId, qty);
			}
			for(int i = 1; i <= table.size(); i++) {
				long proId = table.getLong(i, "proId");
				double qty = 0;
				if(sumQty.containsKey(proId)) {
					qty = sumQty.get(proId);
				}
				int priceRec = myPriceIndex.seek(MacUtil.getIndexStr(table, i, new String[]{"proId", "unitId"}));
				int ratio_n = 1;
				int ratio_d = 1;
				if(priceRec > 0) {
					ratio_n = myPrice.getInteger(priceRec, "ratioN");
					ratio_d = myPrice.getInteger(priceRec, "ratioD");
				}
				// The back-conversion is rounded again, so a total that does not divide evenly
				// into the row's unit is kept to the quantity precision, not exactly.
				qty = MathLib.round(qty * ratio_d / ratio_n, getQtyDecimal());
				table.setValue(i, "qty", qty);
			}
		}
		return table;
	}
	
	/**
	 * Works in three stages. First it converts every footer line whose unit differs from the
	 * product's purchase unit into that purchase unit. Then, when sumProQty is set, it merges
	 * lines per product (and per date when sumProQty is "dDate"). Finally, when considerMpqMoq is
	 * set, it appends top-up lines so each product meets its minimum order and multiple-pack
	 * quantities. Returns the row indices that later pricing should cover.
	 */
	public List<Integer> applyBatchOption(String sumProQty ,boolean considerMpqMoq,List<Integer> rowIndexs) {
		SqlTable temp_priceTable = TradeQueryUtil.getProMOQMPQTable(getBeId(), getMainFooter(), getMainData().getValueStr(1, "tDate"));
		long venId = getMainData().getLong(1, "venId");
		String tDate = DateLib.dateTimeToString((Date)getMainData().getValue(1, "tDate"));
		Map<String, String> fieldMap = new HashMap<String, String>();
		fieldMap.put("poqQty", "basicPoq");
		fieldMap.put("mpqQty", "basicMpq");
		
		// fieldMap pairs poqQty with basicPoq and mpqQty with basicMpq for
		// TradeUtil.updateProPurInfo. The MPQ/MOQ stage later reads priceTable's poqQty and mpqQty
		// columns. With no purchase data at all, every line is left as it is.
		SqlTable priceTable = TradeUtil.updateProPurInfo(getBeId(), venId, tDate, temp_priceTable, fieldMap);
		if (priceTable == null || priceTable.size() <= 0)
			return rowIndexs;
		
		// Price rows are indexed by "proId^v^unitId", and every later lookup builds the same key
		// string from a line.
		ITableStaticIndex myPriceIndex = new TableStaticIndexAdapter(priceTable) {

			@Override
			public String getIndexKey() {
				return src.getLong(srcRow, "proId") + "^v^" + src.getLong(srcRow, "unitId");
			};
		};
		myPriceIndex.action();
		
		// Converts every footer row, not just the rows in rowIndexs. For example, qty 3 in a unit
		// with ratio 12/1, where the purchase unit ratio is 6/1, gives 3 × 12 / 1 × 1 / 6 = 6.
		// qty, qty1 and qty2 are converted alike, and all three unit columns are set to pUnitId.
		for (Iterator<Integer> iterator = getMainFooter().iterator(); iterator.hasNext();) {
			int i = iterator.next();
			int index = myPriceIndex.seek(getMainFooter().getLong(i, "proId") + "^v^" + getMainFooter().getLong(i, "unitId"));
			if (index > 0) {
				long unitId = priceTable.getLong(index, "unitId");
				long pUnitId = priceTable.getLong(index, "pUnitId");
				if (unitId != pUnitId) {
					double qty = MathLib.round(getMainFooter().getValueNum(i, "qty") 
							* priceTable.getInteger(index, "ratioN") / priceTable.getInteger(index, "ratioD") 
							* priceTable.getInteger(index, "pRatioD") / priceTable.getInteger(index, "pRatioN"), getQtyDecimal());
					double qty1 = MathLib.round(getMainFooter().getValueNum(i, "qty1")
							* priceTable.getInteger(index, "ratioN") / priceTable.getInteger(index, "ratioD")
							* priceTable.getInteger(index, "pRatioD") / priceTable.getInteger(index, "pRatioN"), getQtyDecimal());
					double qty2 = MathLib.round(getMainFooter().getValueNum(i, "qty2")
							* priceTable.getInteger(index, "ratioN") / priceTable.getInteger(index, "ratioD")
							* priceTable.getInteger(index, "pRatioD") / priceTable.getInteger(index, "pRatioN"), getQtyDecimal());
					
					getMainFooter().setValue(i, "qty", qty);
					getMainFooter().setValue(i, "qty1", qty1);
					getMainFooter().setValue(i, "qty2", qty2);
					getMainFooter().setValue(i, "unitId", pUnitId);
					getMainFooter().setValue(i, "unit1Id", pUnitId);
					getMainFooter().setValue(i, "unit2Id", pUnitId);
				}
			}
		}
		
		// With no merging and no MPQ/MOQ requested, the unit conversion above is the only change.
		if(StringLib.isEmpty(sumProQty) && !considerMpqMoq) {
			return rowIndexs;
		}
		// Deep copy of the footer taken before it may be cleared. It is the source for grouping
		// and also for the demand rows written to "podemandt" below.
		SqlTable footerData = ClassLib.copyObject(getMainFooter());
		
		TableGroupSelectAdapter select = new TableGroupSelectAdapter(footerData) {
			
			// The grouped result takes the complete field list of the footer, so
			// SqlTableLib.copyRow can later put a group row straight back into the footer.
			@Override
			public void adjustResultStru(SqlTable result) {
				for(SqlTableField field : src.getFields()) {
					result.addField(field);
				}
			}

			@Override
			public boolean condition() {
				return true;
			}

			@Override
			public void groupReuslt(SqlTable result, int row) {
				// Called for each source row folded into a group row. A row whose product/unit has
				// no purchase data contributes nothing, and its quantity is not added.
				int index = myPriceIndex.seek(src.getLong(srcRow, "proId") + "^v^" + src.getLong(srcRow, "unitId"));
				if(index <= 0) {
					return;
				}
				for(String fieldName : src.getFieldsName()) {
					if(MacUtil.isIn(fieldName, new String [] {"qty", "qty1"})) {
						// qty and qty1 are summed after conversion into the purchase unit and
						// rounded at each step. unitId is set to the purchase unit.
						result.setValue(row, fieldName, MathLib.round(result.getDouble(row, fieldName) + src.getDouble(srcRow, fieldName)
								* priceTable.getInteger(index, "ratioN") / priceTable.getInteger(index, "ratioD")
								* priceTable.getInteger(index, "pRatioD") / priceTable.getInteger(index, "pRatioN"), getQtyDecimal()));
					}else if(MacUtil.isIn(fieldName, new String [] {"unitId"})) {
						result.setValue(row, fieldName, priceTable.getValue(index, "pUnitId"));
					}else if (MacUtil.isIn(fieldName, new String[]{"unit1Id", "unit2Id"})) {
						// The secondary unit columns switch to the purchase unit only with the
						// "enableBuyXGetY" setting. Otherwise they keep the last value written for
						// the group.
						if (MacUtil.isBePluginSettingEnabled(getBeId(), "enableBuyXGetY")) {
							result.setValue(row, fieldName, priceTable.getValue(index, "pUnitId"));
						}
					}else if(MacUtil.isIn(fieldName, new String [] {"lot", "footerKey"})) {
						// lot and footerKey keep the first non-empty value, so the merged line
						// reuses one existing line's key, and the demand rows below are linked to
						// that key.
						if(StringLib.isEmpty(result.getValueStr(row, fieldName))) {
							result.setValue(row, fieldName, src.getValue(srcRow, fieldName));
						}
					}else if(MacUtil.isIn(fieldName, new String [] {"sourceType"})) {
						// A merged line no longer points at one source document, so it becomes a
						// plain product line ("pro") with empty source lot and zeroed source,
						// parent-product and requisition-result ids.
						result.setValue(row, fieldName, "pro");
					}else if(MacUtil.isIn(fieldName, new String [] {"sourceLot"})) {
						result.setValue(row, fieldName, "");
					}else if(MacUtil.isIn(fieldName, new String [] {"sourceId", "pproId", "prqResultId"})) {
						result.setValue(row, fieldName, 0);
					}else if(fieldName.equals("dDate") && !sumProQty.equals("dDate")) {
						Date dDate = (Date) result.getValue(row, "dDate");
						Date srcDDate = (Date) src.getValue(srcRow, "dDate");
						if(dDate == null || dDate.after(srcDDate)) {
							result.setValue(row, "dDate", src.getValue(srcRow, fieldName));
						}
					}else {
						result.setValue(row, fieldName, src.getValue(srcRow, fieldName));
					}
				}
			};
		};
		// Grouping is by product, and also by delivery date when sumProQty is "dDate". For
		// example, two lines of product 7 due on different dates stay separate in that mode.
		List<String> groupFields = new ArrayList<String>();
		groupFields.add("proId");
		if(sumProQty.equals("dDate")) {
			groupFields.add("dDate");
		}
		select.setGroupFields(groupFields);
		SqlTable groupData = select.action();
		// proMap collects each product's group rows (several when grouped by date) for the MPQ/MOQ
		// stage. keyMap maps "proId" or "proId^v^date" to the group row, so demand rows can find
		// their merged line.
		Map<Long, List<Integer>> proMap = new HashMap<Long, List<Integer>>();
		Map<String, Integer> keyMap = new HashMap<String, Integer>();
		
		for(int rec = 1; rec <= groupData.size(); rec++) {
			long proId = groupData.getLong(rec, "proId");
			String dDate = groupData.getValueStr(rec, "dDate");
			String key = proId+"";
			if(sumProQty.equals("dDate")) {
				key = proId+"^v^"+dDate;
			}
			List<Integer> recList = new ArrayList<Integer>();
			if(proMap.containsKey(proId)) {
				recList = proMap.get(proId);
			}
			recList.add(rec);
			proMap.put(proId, recList);
			keyMap.put(key, rec);
		}
		
		// When merging, the footer is emptied and refilled with the group rows. Rows vetoed by the
		// add event are skipped, and rowIndexs is rebuilt to hold only the new rows.
		EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
		if(!StringLib.isEmpty(sumProQty)) {
			if(eTable != null) {
				getTableModel(getFTName()).clear();
			}else {
				getMainFooter().clear();
			}
			rowIndexs.clear();
			for(int rec = 1; rec <= groupData.size(); rec++) {
				int currentIndex = 0;
				if (eTable != null) {
					boolean flag = getTableModel(getFTName()).triggerTableEvent(eTable, ActionType.addRow);
					if (!flag)
						continue;
					currentIndex = eTable.getNewIndex();
				} else {
					currentIndex = getMainFooter().addRow();
				}
				rowIndexs.add(currentIndex);
				SqlTableLib.copyRow(rec, groupData, currentIndex, getMainFooter());
			}
			SqlTable podemandt = getEntity().getData("podemandt");
			// Every original line that came from a document (sourceType not "pro") is kept as a
			// demand row. It gets the footerKey of the merged line that absorbed it, so the demand
			// can still be traced after merging.
			for(int rec = 1; rec <= footerData.size(); rec++) {
				if (footerData.getValueStr(rec, "sourceType").equals("pro")) {
					continue;
				}
				long proId = footerData.getLong(rec, "proId");
				String dDate = footerData.getValueStr(rec, "dDate");
				String key = proId+"";
				if(sumProQty.equals("dDate")) {
					key = proId+"^v^"+dDate;
				}
				int i = SqlTableLib.copyRow(rec, footerData, podemandt);
				if(keyMap.containsKey(key)) {
					int index = keyMap.get(key);
					podemandt.setValue(i, "footerKey", groupData.getValueStr(index, "footerKey"));
				}
			}
		}
		// For each product, the group quantities are summed in base units (qty × pRatioN/pRatioD).
		// That sum is raised to the minimum order quantity (poqQty) and then rounded up to a
		// multiple of mpqQty, and the difference becomes a new line. For example, 130 with MOQ 100
		// and MPQ 50 gives 150, so an extra 20 is added. 40 with MOQ 100 and MPQ 0 gives an extra
		// 60.
		if(considerMpqMoq) {
			for(Iterator<Long> iterator = proMap.keySet().iterator(); iterator.hasNext();) {
				long proId = iterator.next();
				List<Integer> recList = proMap.get(proId);
				double basicQty = 0;
				double mpqQty = 0;
				double moqQty = 0;
				int pRatioN = 0; 
				int pRatioD = 0; 
				int i = 0;
				// Group rows with no purchase data are skipped. MPQ, MOQ and ratios come from the
				// last matched row, and i remembers that row as the template for the extra line.
				// When nothing matches, all values stay 0, demandQty ends at 0 and no line is
				// added.
				for(int rec : recList) {
					long unitId = groupData.getLong(rec, "unitId");
					double qty = groupData.getDouble(rec, "qty");
					int index = myPriceIndex.seek(proId + "^v^" + unitId);
					if(index <= 0) {
						continue;
					}
					i = rec;
					mpqQty = priceTable.getDouble(index, "mpqQty");
					moqQty = priceTable.getDouble(index, "poqQty");
					pRatioN = priceTable.getInteger(index, "pRatioN");
					pRatioD = priceTable.getInteger(index, "pRatioD");
					basicQty = MathLib.round(basicQty + qty  * ((double) pRatioN / pRatioD), getQtyDecimal());
				}
				// Negative MPQ or MOQ values disable the top-up for that product.
				if(mpqQty < 0 || moqQty < 0) {
					continue;
				}
				double demandQty = basicQty;
				if(demandQty < moqQty) {
					demandQty = moqQty;
				}
				// An MPQ of 0 means no pack multiple, so only the minimum order applies.
				if(mpqQty != 0) {
					demandQty = mpqQty * MathLib.ceil(demandQty / mpqQty);
				}
				demandQty = MathLib.round(demandQty - basicQty, getQtyDecimal());
				if(demandQty <= 0) {
					continue;
				}
				
				// The extra line copies the template group row, then gets its own lot and footer
				// key so it is not mistaken for the line it was copied from.
				int j = 0;
				if (eTable != null) {
					boolean flag = getTableModel(getFTName()).triggerTableEvent(eTable, ActionType.addRow);
					if (!flag)
						continue;
					j = eTable.getNewIndex();
				} else {
					j = getMainFooter().addRow();
				}
				rowIndexs.add(j);
				
				SqlTableLib.copyRow(i, groupData, j, getMainFooter());
				TradeUtil.generateLot(getModule(), getBeId(), j, getMainFooter(), null, "lot", "proId");
				MacUtil.genSubFooterkey(j, getMainFooter());
				
				// The top-up is converted back from base units into the purchase unit. For
				// example, 20 base units with a 6/1 purchase ratio gives 3.33 at two decimals.
				// qty1 follows only with "enableBuyXGetY".
				getMainFooter().setValue(j, "qty", MathLib.round(demandQty / ((double) pRatioN / pRatioD), getQtyDecimal()));
				if (MacUtil.isBePluginSettingEnabled(getBeId(), "enableBuyXGetY")) {
					getMainFooter().setValue(j, "qty1", MathLib.round(demandQty / ((double) pRatioN / pRatioD), getQtyDecimal()));
				}
			}
		}
		return rowIndexs;
	}
	
	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);
		batchGenListenerAfterCreated(action);	
		prepareData(action);
		if (!(boolean)action.getDataOrDefault("template", false)) {
			if(getMainData() != null) {
				getMainData().setValue(1, "dDate", DateLib.getEmptyTime());
			}
			setVariable("picutre", new FileCell());
			MacBeanUtil.assignVShipCode(getEntity().getData("rempo"), "rempo", "dept", getBeId());
		}
	}
	
	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		if ((boolean) action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
			prepareData(action);
		}
	}
	
	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
		prepareData(action);
	}

	@Override
	public void afterSaved(ModuleAction action) {
		super.afterSaved(action);
		batchGenListenerAfterSaved(action);
	}
	
	/**
	 * Shared by create, read and refresh. It resets pproId on lines without a source, adds the
	 * QC/ASN columns, refreshes the deposit state and sets which header fields are editable. The
	 * vendor, currency, rate and flow-type fields are locked when chkload reports true. The
	 * virtual department is locked only when that is also its source.
	 */
	private void prepareData(ModuleAction action) {
		prepareUIData(action);
		controller.setVariable("footerTableName", "pot");
		
		// Whether the MRP app flag is set decides if the parent-product column is shown.
		controller.setVariable("showPProId", MacUtil.getFlag("ce01_mrp"));
		
		if (getMainData().getLong(1, "locId") != 0) {
			setLookupShow("approvedLoc", getDefaultLocDto());
		}
		
		setCurSym();
		setAsnFields();
		
		refresh_deposit();
		
		boolean isDisable = chkload();
		
		WebUtil.setDisabled(isDisable, getMTName() + "_flowTypeId", getMTName() + "_venId", 
				getMTName() + "_curId", getMTName() + "_rate");
		
		WebUtil.setDisabled(isDisable && TradeUtil.useVirDeptSourceId(getBeId()), getMTName() + "_virDeptId");
		
		// The exchange rate is re-enabled only when the header is not locked, and enableRateField
		// decides the final state.
		if (!isDisable) {
			enableRateField();
		}
		
		runJSScript();
		
		setVariable("countryList", MacBeanUtil.getISOCountryList());
	}
	
	private void prepareUIData(ModuleAction action) {
		refreshAccTable(getADisc());
		refreshPProId(getMainFooter());
	}

	@Override
	public SqlTable getADisc() {
		if (getEntity() == null) {
			return null;
		}
		return getEntity().getData("podisc");
	}
	
	/**
	 * 重载模块功能
	 * @param tableName
	 * @param tarIndex
	 * @param lookupResult
	 * @param rowIndex
	 */
	public void assignedFooterLookupData(String tableName, int tarIndex, SqlTable lookupResult, int rowIndex) {
		if("pot".equals(tableName) && TradeUtil.isQCEnabled(getBeId())) {
			boolean qcRequired = isQcRequired();
			if(!qcRequired && lookupResult.isFieldExist("qcRequired")) {
				qcRequired = ConvertLib.toBoolean(lookupResult.getValue(rowIndex, "qcRequired"));
			}
			getMainFooter().setValue(tarIndex, "qcRequired", qcRequired);
		}
	}

	/**
	 * 自定义添加默认值
	 * @param tableName
	 * @param rowIndex
	 */
	@Override
	public void footerDefault(String tableName, int rowIndex) {
		super.footerDefault(tableName, rowIndex);
		SqlTable footer = getEntity().getData(tableName);
		if("pot".equals(tableName)) {
			// New order lines take the header delivery date, and the vendor QC default when QC is
			// enabled.
			footer.setValue(rowIndex, "dDate", getMainData().getValue(1, "dDate"));
			if(TradeUtil.isQCEnabled(getBeId())){
				footer.setValue(rowIndex, "qcRequired", isQcRequired());
			}
		}else if("podisc".equals(tableName)) {
			// New discount rows default to "charge". calc_adisc counts every row whose c_d is not
			// "discount" as a charge.
			footer.setString(rowIndex, "c_d", "charge");
		}
	}
	
	@Override
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
		if(!StringLib.isEmpty(getFTName()) && tableName.equals(getFTName())){
			if(MacUtil.isIn(columnName, new String[] {"qcRequired"}) ){
				return !getMainFooter().getBoolean(rowIndex, "qcRequiredDisable");
			}	
		}
		return super.footerCellEditable(tableName, rowIndex, columnName);
	}
	
	@Override
	public boolean footerCellVisible(String tableName, String columnName) {
		if (!StringLib.isEmpty(getFTName()) && tableName.equals(getFTName())) {
			// ASN columns are shown only when QC is enabled for the business entity.
			if (MacUtil.isIn(columnName, new String[]{"asnId", "asnLot"})) {
				return TradeUtil.isQCEnabled(getBeId());
			}
		}
		return super.footerCellVisible(tableName, columnName);
	}
	/**
	 * 删除Footer后触发
	 * @param tableName
	 */
	@Override
	public void afterFooterDelete(String tableName) {
		// After an order line is deleted, the photos sharing its footer key (read from the
		// "pot_footerKey" view variable) are removed and totals recalculated. Deleting a discount
		// row only recomputes charge and discount totals. The summary fields are refreshed in both
		// cases.
		super.afterFooterDelete(tableName);
		if("pot".equals(tableName)) {
			String myfooterkey = ConvertLib.toString(getVariable(tableName + "_footerKey"));
			TableDeleteAdapter delete = new TableDeleteAdapter(getEntity().getData("pophoto")) {
				@Override
				public boolean condition() {
					return myfooterkey.equals(src.getString(srcRow, "footerKey"));
				}
			};
			delete.action();
			calc_invamt();
		}else if("podisc".equals(tableName)) {
			calc_adisc();
		}
		updateSummaryUI();
	}
	/**
	 * 每次lookup要传递主表或Footer的内容
	 * @param event
	 */
	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		super.lookupParameter(event);
		StParameter param = (StParameter)event.getSource();
		List<FormatCond> appendConds = param.getAppendConds();
		
		if (event.getLookupAction().getLookupType().equals("dcur")) {
			setlookupParameter(param, "dcur");
		} else if ("venContact".equals(event.getStSearch())) {
			param.setCheckExpired(false);
			appendConds.add(ErpQueryUtil.simpleCond("#vent#.default = 1 or #vent#.expired = 0"));
			appendConds.add(ErpQueryUtil.simpleCond("vent.hId", "=", getMainData().getValueStr(1, "venId")));
		} else if("rempo_shipCodeId".equals(event.getComponentId())){
			setlookupParameter(param, "v_shipcode", getBeId() + "", getMainData().getValueStr(1, "virDeptId"));
		} else if ("mainFooter".equals(event.getComponentId())) {
			int index = event.getLookupAction().getRowIndex();
			String lookupType = event.getLookupAction().getLookupType();
			if ("approvedPurPro".equals(param.getStSearch())) {
				// 产品查找不附加条件
			} else if ("multivqu".equals(lookupType) || "multiso".equals(lookupType)) {
				// Only source documents dated on or before this order's date are offered.
				// Quotations ("multivqu") must also not have expired by that date and must belong
				// to an active, non-expired vendor.
				appendConds.add(ErpQueryUtil.simpleCond("tDate", "<=", DateLib.dateToString((Date)getMainData().getValue(1, "tDate"))));
				
				if ("multivqu".equals(lookupType)) {
					appendConds.add(ErpQueryUtil.simpleCond("expDate", ">=", DateLib.dateToString((Date)getMainData().getValue(1, "tDate"))));
					appendConds.add(ErpQueryUtil.simpleCond("#multivqu.venId.ven#.status = 'Y' and #multivqu.venId.ven#.expired = 0"));
				}
				
				long virDeptId = getMainData().getLong(1, "virDeptId");
				if(TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0){
					appendConds.add(ErpQueryUtil.simpleCond("virDeptId", "=", virDeptId + ""));
				}
				
				// Sales-order lookups skip the vendor and currency filters because those belong to
				// the customer side. For quotations, the vendor filter accepts any vendor in the
				// header vendor's group (getGpCoData).
				if (!"multiso".equals(lookupType)) {
					long venId = getMainData().getLong(1, "venId");
					if (venId != 0L) {
						appendConds.add(ErpQueryUtil.simpleCond("venId", "in", getGpCoData(venId)));
					}
					
					long curId = getMainData().getLong(1, "curId");
					if (curId != 0L) {
						appendConds.add(ErpQueryUtil.simpleCond("curId", "=", curId + ""));
					}
				}
			} else if ("vqufooter".equals(lookupType) || "sofooter".equals(lookupType)) {
				// Line-level lookups apply the same rules, but through the path to the parent
				// document. A filled sourceId on the row also limits results to that one document.
				String prefix = "vqufooter".equals(lookupType) ? "vqufooter.hId.multivqu." : "sofooter.hId.multiso.";
				
				if (getMainFooter().getLong(index, "sourceId") != 0L) {
					appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainFooter().getLong(index, "sourceId") + ""));
				}
				
				appendConds.add(ErpQueryUtil.simpleCond(prefix + "tDate", "<=", DateLib.dateToString((Date)getMainData().getValue(1, "tDate"))));
				
				if ("vqufooter".equals(lookupType)) {
					appendConds.add(ErpQueryUtil.simpleCond(prefix + "expDate", ">=", DateLib.dateToString((Date)getMainData().getValue(1, "tDate"))));
					appendConds.add(ErpQueryUtil.simpleCond("#vqufooter.hId.multivqu.venId.ven#.status = 'Y' and #vqufooter.hId.multivqu.venId.ven#.expired = 0"));
				}
				
				long virDeptId = getMainData().getLong(1, "virDeptId");
				if(TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0){
					appendConds.add(ErpQueryUtil.simpleCond(prefix + "virDeptId", "=", virDeptId + ""));
				}
				
				if (!"sofooter".equals(lookupType)) {
					long venId = getMainData().getLong(1, "venId");
					if (venId != 0L) {
						appendConds.add(ErpQueryUtil.simpleCond(prefix + "venId", "in", getGpCoData(venId)));
					}
					
					long curId = getMainData().getLong(1, "curId");
					if (curId != 0L) {
						appendConds.add(ErpQueryUtil.simpleCond(prefix + "curId", "=", curId + ""));
					}
				}
			}
		}else if ("discFooter".equals(event.getComponentId())) {
			String columnName = event.getLookupAction().getFrom();
			int index = event.getLookupAction().getRowIndex();
			// For discount rows, the account lookup lists only accounts flagged isCorrAccAP. When
			// the lookup is opened from the account id column, the row's account description adds
			// further conditions. The "bjm" lookup is filtered by the row's chosen account.
			if ("nGroupAcc".equals(event.getLookupAction().getLookupType())) {
				appendConds.add(ErpQueryUtil.simpleCond("#account#.isCorrAccAP = 1"));
				setlookupParameter(param, "nGroupAcc");
				if(columnName.equals("podisc_accId")){
					loadAcctCondFromBjm(param, getADisc().getValueStr(index, "accDesc"), getCoaSetId(), getBeId());
				}
			} else if ("bjm".equals(event.getLookupAction().getLookupType())) {
				setlookupParameter(param, "bjm");
				loadBjmCondFromAcct(param, getADisc().getLong(index, "accId"));
			}
		}
	}
	/**
	 * 设置字段值前进行校验
	 * @param ve
	 * @return
	 */
	@Override
	public boolean validateValue(ValidateEvent ve) {
		UIComponent component = ve.getComponent();
		Object value = ve.getNewValue(); 
		if ((getMTName() + "_rate").equals(component.getId())) {
			return ConvertLib.toDouble(value) > 0;
		} else if ((getMTName() + "_cp").equals(component.getId())) {
			return ConvertLib.toInteger(value) >= 0;
		} else if ((getMTName() + "_deporate").equals(component.getId())) {
			return ConvertLib.toDouble(value) >= 0 && ConvertLib.toDouble(value) <= 100;
		} else if ((getMTName() + "_deposit").equals(component.getId())) {
			return ConvertLib.toDouble(value) >= 0 && ConvertLib.toDouble(value) <= getMainData().getDouble(1, "amt");
		}
		
		if(component instanceof EditTable) {
			EditTable eTable = (EditTable)component;
			String columnName = eTable.getCellColumnName();
			if("pot".equals(eTable.getTableName())) {
				if("disc".equals(columnName)) {
					return ConvertLib.toDouble(value) >= 0 && ConvertLib.toDouble(value) <= 100;
				}else if("refCode".equals(columnName)) {
					// A typed reference code that matched nothing in the lookup is rejected only
					// when isVenRefCtrl is true.
					if(StringLib.isNotEmpty(ve.getNewValue().toString()) && MacSqlTableLib.isEmptyTable(eTable.getLookupResult())) {
						return !isVenRefCtrl();
					}
				} else if ((columnName.equals("sourceId")) && isIn(getVarSourceIdLookupType(), new String[]{"multivqu", "multiso"}) ||
						(columnName.equals("proId")) && isIn(getVarProIdLookupType(), new String[]{"vqufooter", "sofooter"})) {
					SqlTable porList = eTable.getLookupResult();
					if (porList != null && porList.size() > 0) {
						// All documents picked in one go must share a flow type compatible with
						// this line's source type.
						if (BsFlowUtil.checkDuplicateFlowType(getModule(), getMainFooter().getValueStr(eTable.getModel().getRowIndex(eTable.getCellRowid()), "sourceType"), porList, "flowTypeId")) {
							MacWebUtil.addValidateMessage(ve.getComponent(), new String[] {"ce01_core.multipleDoctypeWarning"});
							return false;
						}
						// Vendor and currency checks apply only to quotations. A null
						// distinct-currency result counts as mixed currencies.
						if ((columnName.equals("sourceId")) && isIn(getVarSourceIdLookupType(), new String[]{"multivqu"}) ||
								(columnName.equals("proId")) && isIn(getVarProIdLookupType(), new String[]{"vqufooter"})) {
							if (TradeWebUtil.multiGpCoData(porList, "venId", loadGpCoData())) {
								MacWebUtil.addValidateMessage(ve.getComponent(), new String[] {"ce01_trdg.multipleVenWarning"});
								return false;
							}
							
							SqlTable curList = MacSqlTableLib.selectDistinctTable(porList, "curId");
							if (curList == null || curList.size() > 1) {
								MacWebUtil.addValidateMessage(ve.getComponent(), new String[] {"ce01_trdg.differentCurSO"});
								return false;
							}
						}
						SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(porList, "virDeptId");
						if(TradeUtil.useVirDeptSourceId(getBeId()) && (virDeptList == null || virDeptList.size() > 1)){
							MacWebUtil.addValidateMessage(ve.getComponent(), new String[] {"ce01_core.differentVirDept"});
							return false;
						}
					}
				}
			}
		}
		return super.validateValue(ve);
	}
	/**
	 * 处理viewAction事件
	 * @param vae
	 */
	@Override
	public void actionPerformed(ViewActionEvent vae) {
		// Handles toolbar and row buttons. "btn_copyAbove" copies the row above into the selected
		// row. "photo" and "viewProSource" act on the clicked line. Commands of the form
		// "add_<x>_<y>" pass x and y to MacBeanUtil.addRemark.
		super.actionPerformed(vae);
		batchGenListenerActionPerformed(vae);
		String command = vae.getActionCommand();
		if("btn_copyAbove".equals(command)) {
			int rowIndex = 0;
			// The selected row comes from the "selrow" request parameter and defaults to 0. Row 1
			// has nothing above it, so only rows above 1 are handled.
			if(FacesUtil.getRequestParamMap().containsKey("selrow")) {
				rowIndex = Integer.parseInt(FacesUtil.getRequestParamMap().get("selrow"));
			}
			if(rowIndex > 1) {
				SqlTable pot = getMainFooter();
				// Every column except delivery date, id and lot is copied, and a fresh lot and
				// footer key are generated, so the copy does not share identity or photos with the
				// original.
				List<String> fields = pot.genEmptyTable().getFieldsName();
				fields.remove("dDate");
				fields.remove("id");
				fields.remove("lot");
				SqlTableLib.copyRow(rowIndex - 1, pot, fields, rowIndex, pot, fields);
				TradeBeanUtil.generateLOT(rowIndex, pot);
				MacUtil.genSubFooterkey(rowIndex, pot);
				calc_invamt();
				EditTable eTable = (EditTable)WebUtil.findComponent("mainFooter");
				EditTableModel model = getTableModel("pot");
				eTable.fireTableRowUpdate(model.getRowId(rowIndex));
				// When the filled row was the last one, a new empty row is appended so the user
				// can keep typing.
				if(pot.size() == rowIndex) {
					model.triggerTableEvent(eTable, ActionType.addRow);
				}
				MacWebUtil.partialUpdateEditTable(eTable);				
			}
		} else if ("photo".equals(command)) {
			EditTable eTable = (EditTable) vae.getComponent();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			MacWebUtil.editProPhoto(rowIndex, getEntity(), getEntity().getData("pot"), "pophoto");
		} else if ("viewProSource".equals(command)) {
			EditTable eTable = (EditTable) vae.getComponent();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			TradeWebUtil.view_pro_source(getBeId(), rowIndex, getEntity(), "pot", "podemandt", getModule());
		} else if (command.startsWith("add_")) {
			String[] splits = command.split("_");
			MacBeanUtil.addRemark(splits[1], getEntity().getData("rempo"), "rempo", splits[2], getBeId());
		}
	}
	/**
	 * 处理值修改事件
	 * @param vce
	 */
	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
		UIComponent component = vce.getComponent();
		if ((getMTName() + "_dDate").equals(component.getId())) {
			// An emptied header delivery date changes nothing. Otherwise rows with no product or
			// an empty date take the new date. Each row gets its own clone so rows do not share
			// one mutable Date.
			if (DateLib.isEmptyDate((Date) vce.getNewValue())) {
				return;
			}
			SqlTable pot = getEntity().getData("pot");
			for (int i = 1; i <= pot.size(); i++) {
				if (pot.getLong(i, "proId") == 0L || DateLib.isEmptyDate((Date) pot.getValue(i, "dDate"))) {
					pot.setValue(i, "dDate", ((Date) vce.getNewValue()).clone());
				}
			}
			MacWebUtil.reloadEditTable("mainFooter");
		} else if ((getMTName() + "_venId").equals(component.getId())) {
			setVariable("oldVenId", ((Long)vce.getOldValue()).longValue());
			// A blacklisted vendor triggers the "blackStatus" confirmation before anything else.
			// With existing lines the user is asked about clearing lines that do not match, and
			// otherwise the vendor is applied at once.
			if (ErpQueryUtil.efe_check_cli_status(((LookupField)(Object)component).getLookupType(), (Long)vce.getNewValue())) {
				StLookupDto dto = getLookupDto(component, vce.getNewValue());
				WebUtil.askif("blackStatus", null, CawGlobal.getMess("ce01_core.useBlackList").replace("%1", CawGlobal.getMess("ce01_core.ven")).replace("%2", dto.getCode()), "");
			} else if (hasTableData()) {
				askClearUnmatchVenData("changeVen");
			} else {
				assign_valid_ven();
			}
		} else if ((getMTName() + "_curId").equals(component.getId())) {
			setVariable("oldCurId", ((Long)vce.getOldValue()).longValue());
			if (hasTableData()) {
				askClearTableExceptPro("changeCur");
			} else {
				assign_cur();
			}
		} else if ((getMTName() + "_virDeptId").equals(component.getId())) {
			setVariable("oldVirDeptId", ((Long)vce.getOldValue()).longValue());
			// A department change clears lines only when the department restricts source
			// documents. Otherwise flow rules are checked, line prices reloaded and the shipping
			// address refilled from a non-zero department.
			if(TradeUtil.useVirDeptSourceId(getBeId()) && hasTableData()) {
				askClearTableExceptPro("changeVirDept");
			} else {
				checkBsFlow("virDeptId");
				reload_price_pro(); //修改部门后重导产品价格
				long virDeptId = getMainData().getLong(1, "virDeptId");
				if(virDeptId != 0) {
					MacBeanUtil.assignVShipCode(getEntity().getData("rempo"), "rempo", "virDept", virDeptId);
				}
			}
		} else if ((getMTName() + "_flowTypeId").equals(component.getId())) {  
			setVariable("oldFlowTypeId", ((Long)vce.getOldValue()).longValue());
			if(hasTableData()) {
				askClearTableExceptPro("changeFlowType");
			} else {
				MacWebUtil.reloadEditTable("mainFooter");
			}
		} else if ((getMTName() + "_manId").equals(component.getId())) {
			MacBeanUtil.assignContact(getMainData(), getMTName(), "vent", (Long)vce.getNewValue(), true);
		} else if("rempo_shipCodeId".equals(component.getId())) {
			MacBeanUtil.assignVShipCode(getEntity().getData("rempo"), "rempo", "id", (Long)vce.getNewValue());
		} else if ((getMTName() + "_depoRate").equals(component.getId())) {
			calc_deposit();
			WebUtil.update(getMTName() + "_deposit");
		}  
		// 单据分录数据变更处理
		else if (component instanceof EditTable) {
			EditTable eTable = (EditTable)vce.getComponent();
			String tableName = eTable.getTableName();
			String columnName = eTable.getCellColumnName();

			EditTableModel tableModel = this.getTableModel(tableName);
			int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
			if("pot".equals(tableName)) {
				SqlTable pot = getEntity().getData(tableName);
				if("proId".equals(columnName)) {
					// A picked purchase product goes through load_pro_code, and a picked quotation
					// or sales-order line goes through assign_footer. Clearing the lookup wipes
					// the line's product data and recalculates totals.
					SqlTable proList = eTable.getLookupResult();
					if(proList != null && proList.size() > 0) {
						if (getVarProIdLookupType().equals("approvedPurPro")) {
							load_pro_code(rowIndex, proList, eTable, true);
						} else if (getVarProIdLookupType().equals("vqufooter") || getVarProIdLookupType().equals("sofooter")) {
							assign_footer(rowIndex, eTable, proList, getVarProIdLookupType().equals("sofooter"));
						}
					} else {
						clearMainFooterInfo(rowIndex);

						calc_invamt();
					}
				} else if ("sourceId".equals(columnName)) {
					SqlTable lookupList = eTable.getLookupResult();
					if(lookupList != null && lookupList.size() > 0) {
						String lookupType = getVarSourceIdLookupType();
						if (isIn(lookupType, new String[]{"multivqu", "multiso"})){
							// The flow type is captured before assign_header, which can change it.
							// askLoadingOption is told whether it stayed the same. The lookup list
							// and row are stored as view variables for the follow-up loading
							// dialog.
							long bsFlowType = getMainData().getLong(1, "flowTypeId");
							
							assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"), lookupList, lookupType, lookupType.equals("multiso"));
							clearMainFooterInfo(rowIndex);

							setVariable(getFTName() + "_sourceId_lookupList", lookupList);
							setVariable(getFTName() + "_rowIndex", rowIndex);
							askLoadingOption(getMainFooter().getValueStr(rowIndex, "sourceType"), bsFlowType == getMainData().getLong(1, "flowTypeId"));
						}
					} else {						
						// An emptied source also resets the source lot and source vendor,
						// detaching the line from any document.
						clearMainFooterInfo(rowIndex);
						getMainFooter().setValue(rowIndex,"sourceLot", "");	
						getMainFooter().setValue(rowIndex,"sourceCliId", 0);
						calc_invamt();
					}
				} else if("refCode".equals(columnName)) {
					SqlTable lookupList = eTable.getLookupResult();
					if(MacSqlTableLib.isEmptyTable(lookupList)) {
						return;
					}
					// A reference code only loads a product into an empty line of an order that
					// already has a vendor. Existing products are never replaced this way.
					if(pot.getLong(rowIndex, "proId") != 0 || getMainData().getLong(1, "venId") == 0) {
						return;
					}
					long loadProId = lookupList.getLong(1, "proId");
					if(loadProId == 0) {
						return;
					}
					SqlTable proList = ErpQueryUtil.searchWsData(getBeId(), "approvedPurPro", null, 
							TradeUtil.getProductSearchCond(loadProId, "approvedPurPro", getMainData().getValueStr(1, "tDate")), null, null, true, false);
					if (proList == null|| proList.size() == 0) {
						return;
					}
					// clearref is false so the reference code just entered is not overwritten by
					// handlePurchaseRefcode.
					load_pro_code(rowIndex, proList, eTable, false);
				} else if ("qup".equals(columnName)) {
					double qup = pot.getDouble(rowIndex, columnName);
					// The entered price is copied into the unit price only while that is still 0,
					// so an existing price is never overwritten from here.
					if (qup == 0) {
						return;
					}
					if (pot.getDouble(rowIndex, "up") == 0) {
						pot.setDouble(rowIndex, "up", qup);
						
						this.getCalcDelegate().calc_a_mainfooter_up(rowIndex);
						this.calc_invamt();
					}
				} else if ("up".equals(columnName)) {
					// qup is derived from the new unit price first, then line and header amounts
					// follow.
					this.getCalcDelegate().efe_update_qup(rowIndex, pot);
					
					this.getCalcDelegate().calc_a_mainfooter_up(rowIndex);
					this.calc_invamt();
				} else if("amt".equals(columnName)) {
					// Editing the amount back-calculates the line. The header total is updated
					// before qup is refreshed from the result.
					this.getCalcDelegate().calc_a_mainfooter_amt(rowIndex);
					this.calc_invamt();
					this.getCalcDelegate().efe_update_qup(rowIndex, pot);
				} else if ("disc".equals(columnName)) {
					// The previous discount is passed so the line amount can be adjusted from its
					// old value.
					this.getCalcDelegate().calc_a_mainfooter_disc(rowIndex, (Double)vce.getOldValue());
					this.calc_invamt();
				} else if ("qty".equals(columnName)) {
					// Quantity changes reprice the line (reload=false, so only the sources
					// reload_price_one_pro allows) before recomputing amounts and carton counts.
					if (pot.getLong(rowIndex, "proId") != 0L) {
						reload_price_one_pro(false, pot, rowIndex);
					}
					this.getCalcDelegate().calc_a_mainfooter_up(rowIndex);
					this.calc_invamt();
					
					ProPackUtil.calc_ctn(rowIndex, pot);
				} else if ("unitId".equals(columnName)) {
					// A unit change forces a reprice (reload=true) when product and unit are both
					// set. calc_up_byUnit then converts the price between the old and new unit.
					if(pot.getLong(rowIndex, "proId") != 0 && pot.getLong(rowIndex, "unitId") != 0){
						reload_price_one_pro(true, pot, rowIndex);
					}
					super.getCalcDelegate().calc_up_byUnit(rowIndex, (Long)vce.getNewValue(), (Long)vce.getOldValue());
					this.getCalcDelegate().calc_a_mainfooter_up(rowIndex);
					this.calc_invamt();
					
				} else if ("length".equals(eTable.getCellColumnName()) || "width".equals(eTable.getCellColumnName()) || "height".equals(eTable.getCellColumnName())) {
					ProPackUtil.calc_vol(this.getMainData().getString(1, "measUnit"), rowIndex, pot);
				} else if ("perCtn".equals(eTable.getCellColumnName())) {
					ProPackUtil.calc_ctn(rowIndex, pot);
				}
				else  if ("packingUnitId".equals(columnName)) {
					ProPackUtil.changePackingUnit(pot, rowIndex, this);
				}
			}
			// 折扣数据变更处理
			else if("podisc".equals(tableName)) {
				SqlTable podisc = getEntity().getData(tableName);
				if("accId".equals(columnName)) {
					SqlTable accInfo = eTable.getLookupResult();
					if (accInfo != null && accInfo.size() > 0) {
						// Without the "ce01_ac" app, the picked account is written to the row
						// directly. With it, getAccountList handles placement and any ids it
						// returns wait in accList.
						if(AppManager.getApp("ce01_ac") == null){
							assignAccount(accInfo, eTable, rowIndex, "podisc");
						}else{
							accList = MacBeanUtil.getAccountList(this.getTableModel("podisc"), podisc, "discFooter", accInfo, eTable, rowIndex, 
								"accId", "accDesc", this.getBeId(), getMainData().getValueStr(1, "tDate"));
						}
						
					}
					else{
						podisc.setValue(rowIndex, "aDesc", "");
					}
					calc_adisc();
				} else if("accDesc".equals(columnName)){
					// ".." copies the description of the row above (from row 2 down) and "//"
					// copies row 1's. The account is then looked up from the resulting
					// description.
					if (vce.getNewValue().equals("..")) {
						if (rowIndex > 1) {
							podisc.setValue(rowIndex, "accDesc", podisc.getValue(rowIndex-1, "accDesc"));
						}
					} else if (vce.getNewValue().equals("//")){
						podisc.setValue(rowIndex, "accDesc", podisc.getValue(1, "accDesc"));
					}
					List<FormatCond> bjmtConds = ListLib.newList();
					bjmtConds.add(ErpQueryUtil.simpleCond("bjmt.chaccId.account.isCorrAccAP", "=", "1"));
					loadAccIdFromBjm(podisc,"discFooter", rowIndex, "accId", "accDesc", getCoaSetId(), bjmtConds, getBeId());
				} else if ("c_d".equals(columnName)) {
					calc_adisc();
				} else if("discRate".equals(columnName)) {
					this.getCalcDelegate().calc_a_adisc_discrate(rowIndex);
					this.calc_adisc();
					eTable.fireTableRowUpdate(eTable.getCellRowid());
				} else if("amt".equals(columnName)) {
					this.getCalcDelegate().calc_a_adisc_amt(rowIndex);
					this.calc_adisc();
					
					eTable.fireTableRowUpdate(eTable.getCellRowid());
				}
			}
		}
	}
	/**
	 * 自定义product代码
	 * @param rowIndex
	 */
	public void load_pro_code(int rowIndex, SqlTable proList, EditTable eTable, boolean clearref) {
		long venId = getMainData().getLong(1, "venId"); // 缓存供应商
		
		// Builds a single photo query for all picked products. For example, products 12 and 15
		// give "... hId in (12,15)".
		StringBuffer cond = new StringBuffer();
		cond.append("#prophoto#.expired = 0 and #prophoto#.print = 1 and #prophoto#.hId in (");
		for(int i = 1; i <= proList.size(); i++) {
			if(i != 1) {
				cond.append(",");
			}
			cond.append(proList.getLong(i, "id"));
		}
		cond.append(")");
		List<FormatCond> conds = ListLib.newList();
		conds.add(ErpQueryUtil.simpleCond(cond.toString()));
		SqlTable proPhoto = ErpQueryUtil.searchWsData("proPhoto", null, conds);
		proPhoto.addDupCol("photoCode", "code");
		// Photos are indexed by their product id (hId), so seekMultiple returns every photo of a
		// product.
		TableStaticIndexAdapter photoStaticIndex = new TableStaticIndexAdapter(proPhoto) {
			@Override
			public String getIndexKey() {
				return src.getValueStr(srcRow, "hId");
			}
		};
		photoStaticIndex.action();
		
		EditTableModel model = getTableModel("pot");
		SqlTable pot = getMainFooter();
		String unitLookup = MacWebUtil.getLookupType(eTable, "unitId");
		String proLookup = MacWebUtil.getLookupType(eTable, "proId");
		SqlTable pophoto = getEntity().getData("pophoto");
		String proFooterKey = pot.getString(rowIndex, "footerKey");
		// Only the starting row's old photos are removed, since that row is being reused. Added
		// rows start without photos.
		TableDeleteAdapter delete = new TableDeleteAdapter(pophoto) {

			@Override
			public boolean condition() {
				return src.getString(srcRow, "footerKey").equals(proFooterKey);
			}
		};
		delete.action();
		
		eTable.setCellRowid(model.getRowId(rowIndex));
		eTable.fireTableRowUpdate(eTable.getCellRowid());
		
		String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
		boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");
		
		// Whether source-configured prices apply depends on the module and the starting row's
		// sourceType, and is decided once for all products.
		boolean useOrigin = BsFlowUtil.needUseOrigin(getModule(), sourceType);
		
		List<Integer> rowIndexs = ListLib.newList();
		int currentIndex = rowIndex;
		for(int i = 1; i <= proList.size(); i++) {
			if(i != 1) {
				boolean flag = model.triggerTableEvent(eTable, ActionType.addRow);
				if (!flag)
					continue;
				currentIndex = eTable.getNewIndex();
			}
			rowIndexs.add(currentIndex);
			
			pot.setValue(currentIndex, "sourceType", sourceType);
			pot.setValue(currentIndex, "loadOutQty", loadOutQty);
			
			pot.setLong(currentIndex, "proId", proList.getLong(i, "id"));
			pot.setLong(currentIndex, "unitId", proList.getLong(i, "purPro.id.price.id"));
			
			pot.setString(currentIndex, "bDesc", proList.getString(i, "bDesc"));
			pot.setString(currentIndex, "dDesc", proList.getString(i, "dDesc"));
			pot.setValue(currentIndex, "dDate", getMainData().getValue(1, "dDate"));
			
			setLookupShow(true, proLookup, proList, i, "");
			setLookupShow(true, unitLookup, proList, i, "purPro.id.price.unitId.unit.");
			pot.setValue(currentIndex, "useLotno", proList.getValue(i, "purPro.id.proco.useLotno"));
			pot.setValue(currentIndex, "soleLotno", proList.getValue(i, "purPro.id.proco.soleLotno"));
			pot.setValue(currentIndex, "inventoryItem", proList.getValue(i, "purPro.id.proco.inventoryItem"));
			pot.setValue(currentIndex, "dualUnitNeed", proList.getValue(i, "purPro.id.proco.dualUnitNeed"));
			pot.setValue(currentIndex, "catchWeightNeed", proList.getValue(i, "purPro.id.proco.catchWeightNeed"));
			pot.setValue(currentIndex, "catchWeightUnit", proList.getValue(i, "purPro.id.proco.catchWeightUnit"));
			pot.setValue(currentIndex, "qty", 0);
			pot.setValue(currentIndex, "dualQty", 0);
			
			MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", "desc", this.getFTName(), "bDesc", currentIndex, i, true);
			MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", this.getFTName(), "dDesc", currentIndex, i, true);
			
			TradeBeanUtil.generateLOT(currentIndex, pot);
			MacUtil.genSubFooterkey(currentIndex, pot);
			// A row left with an empty delivery date borrows the date of the row above. Row 1 is
			// never changed this way.
			if(((Date)pot.getObject(currentIndex, "dDate")).compareTo(DateLib.getEmptyTime()) == 0 && currentIndex > 1) {
				pot.setObject(currentIndex, "dDate", pot.getValue(currentIndex - 1, "dDate"));
			}
			Integer[] photoIndex = photoStaticIndex.seekMultiple(pot.getValueStr(currentIndex, "proId"));
			if(photoIndex != null && photoIndex.length > 0) {
				String footerKey = pot.getString(currentIndex, "footerKey");
				for(int photo : photoIndex) {
					int index = pophoto.addRow();
					pophoto.setString(index, "footerKey", footerKey);
					pophoto.setLong(index, "photoId", proPhoto.getLong(photo, "id"));
					pophoto.setString(index, "desc", proPhoto.getString(photo, "desc"));
					setLookupShow(true, "proPhoto", proPhoto, photo);
				}
			}
			// Lets the table model apply its own lookup mapping after the explicit field copies,
			// so it can add to or override them.
			getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, proList, i);
		}
		
		MacBeanUtil.assignDualUnit(getBeId(), pot, rowIndexs);
		
		SqlTable priceList = null;
		if (useOrigin) {
			String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
			String descOrigin = ConvertLib.toString(getVariable("descOrigin"));
			priceList = MacPriceUtil.multi_get_price(venId, MacPriceUtil.buildFooterTable(pot, rowIndexs), upOrigin, descOrigin);
		}
		
		for (int i : rowIndexs) {
			if(priceList != null) {
				// With a non-zero exchange rate the price list sets the unit price, and otherwise
				// only the description. Amounts, qup and quantity-derived values are recomputed
				// for each row either way.
				if(getMainData().getDouble(1, "rate") != 0) {
					this.getCalcDelegate().efe_mainfooter_up(true, i, priceList, true);
				} else {
					this.getCalcDelegate().efe_mainfooter_desc(i, priceList);	
				}
			}			
			
			this.getCalcDelegate().calc_a_mainfooter_up(i);
			this.getCalcDelegate().efe_update_qup(i, pot);	
			this.getCalcDelegate().calc_a_mainfooter_qty(i);
		}
			
		this.calc_invamt();
		
		MacWebUtil.reloadEditTable("pophoto");
		
		if (clearref) {
			handlePurchaseRefcode(getBeId(), venId, (Date)getMainData().getValue(1, "tDate"), ConvertLib.toString(this.getVariable("descOrigin")), pot, rowIndexs);
		}
	}
	
	/**
	 * 自定义重载产品数据方法
	 */
	@Override
	public void reload_price_one_pro(boolean reload, SqlTable pot, int rowIndex) {
		String upOrigin = this.getVariable("upOrigin").toString();
		String descOrigin = this.getVariable("descOrigin").toString();
		
		boolean loadUp = pot.getValueStr(rowIndex, "sourceType").equals("pro") && (reload || !upOrigin.equals("PRO"));
		boolean loadDesc = pot.getValueStr(rowIndex, "sourceType").equals("pro") && (reload || !descOrigin.equals("PRO") && !descOrigin.equals("VENREF"));
		if(loadUp || loadDesc) {
			SqlTable priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "venId"), MacPriceUtil.buildFooterTable(pot, rowIndex), upOrigin, descOrigin);
			if(priceList != null) {
				// A zero exchange rate leaves the price alone even when loadUp is set.
				if(getMainData().getDouble(1, "rate") != 0) {
					if(loadUp) {
						this.getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList, true);
						this.getCalcDelegate().efe_update_qup(rowIndex, pot,true);//更新外币单价
						this.getCalcDelegate().calc_a_mainfooter_up(rowIndex);
					}
				}
				if(loadDesc) {
					this.getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
				}else if (priceList.size() > 0){
					ProPackUtil.assignPropack(pot, rowIndex, priceList, 1, this);
				}
			}
			if(priceList == null || priceList.size() == 0) {
				TradeBeanUtil.clearProPack(pot, rowIndex);
			}
		}
	}

	/**
	 * 处理dialog弹窗事件
	 * @param vae
	 */
	@Override
	public void dialogCallback(ViewActionEvent vae) {
		super.dialogCallback(vae);
		CawDialog dialog = (CawDialog) vae.getSource();
		if ("blackStatus".equals(dialog.getDialogName())) {
			if (dialog.getCloseStatus() == DialogStatus.YES) {
				// After the user accepts a blacklisted vendor, the normal vendor-change path runs,
				// including the clear-lines question when lines exist.
				if (hasTableData()) {
					askClearUnmatchVenData("changeVen");
				} else {
					assign_valid_ven();
				}
			} else {
				getMainData().setLong(1, "venId", (long)getVariable("oldVenId"));
				WebUtil.update(getMTName() + "_venId");
			}
		} else if ("changeVen".equals(dialog.getDialogName())) {
			if(dialog.getCloseStatus() == DialogStatus.YES) {
				clearUnmatchCliFooter();
				assign_valid_ven();
			} else {
				getMainData().setLong(1, "venId", (long)getVariable("oldVenId"));
				WebUtil.update(getMTName() + "_venId");
			}
		} else if ("changeCur".equals(dialog.getDialogName())) {
			if (dialog.getCloseStatus() == DialogStatus.YES) {
				// A currency change clears the lines without deleting product-sourced data
				// (clearFooter(false)), then applies the currency.
				clearFooter(false);
				assign_cur();
			} else {
				getMainData().setLong(1, "curId", (long)getVariable("oldCurId"));
				WebUtil.update(getMTName() + "_curId");
			}
		} else if("changeVirDept".equals(dialog.getDialogName())) {
			if(dialog.getCloseStatus() == DialogStatus.YES) {
				clearFooter(false);
				checkBsFlow("virDeptId");
				long virDeptId = getMainData().getLong(1, "virDeptId");
				if(virDeptId != 0) {
					MacBeanUtil.assignVShipCode(getEntity().getData("rempo"), "rempo", "virDept", virDeptId);
				}
			} else {
				getMainData().setLong(1, "virDeptId", (long)getVariable("oldVirDeptId"));
				WebUtil.update(getMTName() + "_virDeptId");
			}
		} else if ("changeFlowType".equals(dialog.getDialogName())) {
			if (dialog.getCloseStatus() == DialogStatus.YES) {
				long flowTypeId = getMainData().getLong(1, "flowTypeId");
				if (flowTypeId == 0) {
					clearFooter(false);
				} else {	
					String srcModules = MacBeanUtil.getSrcModuleNames(getMainData().getLong(1, "flowTypeId"), getModule());
					// A full clear, which also drops photos, is used only when the new flow type
					// has source modules and none of them is "pro". Otherwise product lines are
					// kept through clearFooter(false).
					if(!StringLib.isEmpty(srcModules) && !srcModules.contains("pro^v^")) {
						clearFooter();
					} else {
						clearFooter(false);
					}
				}
			} else {
				getMainData().setLong(1, "flowTypeId", (long)getVariable("oldFlowTypeId"));
				WebUtil.update(getMTName() + "_flowTypeId");
			}
		} else if ("tablelookup".equals(dialog.getDialogName())) {
			Map<String, Object> params = (Map<String, Object>) this.getModuleController().getVariable("browseDataParam");
			if (params != null && params.containsKey("from")) {
				// The browse parameters must carry "from" and "rowIndex". rowIndex is parsed as an
				// int.
				int rowIndex = Integer.parseInt(params.get("rowIndex").toString());
				if (params.get("from").equals("podisc_accDesc")) {
					if (DialogStatus.OK == dialog.getCloseStatus()) {
						this.loadBjmFromDialog(dialog, getADisc(), "discFooter", rowIndex, "accDesc");
					}
					
					// Accounts left over in accList are placed from the row after the edited one.
					// The field then keeps whatever assignAccount returns.
					if (accList != null && !accList.isEmpty()) {
						SqlTable podisc = getEntity().getData("podisc");
						accList = MacBeanUtil.assignAccount(podisc, "discFooter", rowIndex+1, accList, "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));
					}
					
					MacWebUtil.reloadEditTable("discFooter");
				} else if (params.get("from").equals("podisc_accId") && DialogStatus.OK == dialog.getCloseStatus()) {
					List<Integer> updatedRowIndexes = loadAcctIdFromDialog(dialog, getADisc(), "discFooter", rowIndex, "accId", "aDesc");
					EditTable eTable = (EditTable) WebUtil.findComponent("discFooter");
					for(int i : updatedRowIndexes) {
						eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
					}
					MacWebUtil.partialUpdateEditTable(eTable);
				}
			}
		} else if (dialog.getDialogName().startsWith("rempo_")) {
			if(dialog.getCloseStatus() == DialogStatus.OK) {
				MacBeanUtil.loadRemark(getEntity().getData("rempo"), dialog.getDialogName(), dialog.getReturn().getResult());
			}
		} else if (dialog.getDialogName().equals(this.getFTName() + "_proId" + "_vqufooter") || dialog.getDialogName().equals(this.getFTName() + "_proId" + "_sofooter")) {
			// On OK, the picked source lines are loaded into the row stored earlier in
			// "<footer>_rowIndex", and table-side update hooks run for proId.
			if (dialog.getCloseStatus() == DialogStatus.OK) {
				Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
				SqlTable lookupResult = (SqlTable) retMap.get("data");
				if (lookupResult != null && lookupResult.size() > 0) {
					EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
					int rowIndex = ConvertLib.toInteger(this.getVariable(this.getFTName() + "_rowIndex"));
					assign_footer(rowIndex, eTable, lookupResult, dialog.getDialogName().equals(this.getFTName() + "_proId" + "_sofooter"));
					MacWebUtil.runUdfUpdate(eTable, "proId", getModuleController());
					MacWebUtil.partialUpdateEditTable(eTable);
				}
			}

			// Discounts and remarks from the source are applied whenever their load flags and
			// tables are set, whatever button closed the dialog.
			if (ConvertLib.toBoolean(this.getVariable(this.getFTName() + "_loadDisc")) && this.getVariable("discTable") != null) {
				this.assign_disc((SqlTable) this.getVariable("discTable"));
			}

			if (ConvertLib.toBoolean(this.getVariable(this.getFTName() + "_loadRemarks")) && this.getVariable("remTable") != null && this.getVariable("remTableName") != null) {
				this.assign_remarks((SqlTable) this.getVariable("remTable"), (String) this.getVariable("remTableName"));
			}
		}
	}
	
	/**
	 * Adds the QC and ASN columns to the in-memory line table for display and editing. When QC is
	 * enabled, TradeBeanUtil.refreshQcFields fills them for this document.
	 */
	public void setAsnFields() {
		SqlTable mainFooter = getMainFooter();
		mainFooter.addField(new SqlTableField("qcId", Long.class));
		mainFooter.addField(new SqlTableField("qcLot", String.class));
		mainFooter.addField(new SqlTableField("asnId", Long.class));
		mainFooter.addField(new SqlTableField("asnLot", String.class));
		mainFooter.addField(new SqlTableField("qcRequiredDisable", Boolean.class));
		if (TradeUtil.isQCEnabled(getBeId())) {
			TradeBeanUtil.refreshQcFields(getBeId(), getMainData().getLong(1, "id"), getModule(), mainFooter);
		}
	}
	
	/**
	 * Reads the header vendor's QC flag. Nothing changes when QC is disabled, no vendor is set or
	 * the vendor record is missing.
	 */
	public void setQcRequired() {
		if (TradeUtil.isQCEnabled(getBeId())) {
			long venId = getMainData().getLong(1, "venId");
			if (venId != 0) {
				setQcRequired(ErpQueryUtil.searchData("salesVen", venId));
			}
		}
	}
	
	public void setQcRequired(SqlTable venInfo) {
		if (TradeUtil.isQCEnabled(getBeId())) {
			if (venInfo != null && venInfo.size() > 0) {
				setQcRequired(venInfo.getBoolean(1, "qcRequired"));
			}
		}
	}

	/**
	 * 供应商发生改变后执行
	 */
	public void assign_valid_ven() {
		MacBeanUtil.assignVen(getMainData(), getMTName(), getEntity().getData("rempo"), "rempo", getMainData().getLong(1, "venId"));
		checkBsFlow("venId");
		SqlTable pot = getMainFooter();
		if(getVariable("oldVenId") != null && (long)getVariable("oldVenId") > 0) {
			//清空Footer中的参考编号
			for(int i = 1; i <= pot.size(); i++) {
				pot.setString(i, "refCode", "");
			}
			MacWebUtil.reloadEditTable("mainFooter");
		}
		setQcRequired();
	}
	/**
	 * 供应商员工
	 */
	public void load_contact() {
		MacBeanUtil.assignContact(getMainData(), getMTName(), "vent", getMainData().getLong(1, "venId"), false);
	}
	
	public void load_rem_by_ven() {
	}
	
	/**
	 * 清空footer表数据,同时删除产品图片信息
	 */
	@Override
	public void clearFooter() {
		// Besides the base clear, all photos are dropped, because with the lines gone none of them
		// can belong to a line.
		super.clearFooter();
		getEntity().getData("pophoto").clear();
	}
	
	@Override
	public void clearFooter(boolean delProSource) {
		// Keeps photos and demand rows whose line survived the partial clear, and drops the rest.
		super.clearFooter(delProSource);
		clearSubFooter();
	}
	
	/**
	 * 清空原有供应商footer
	 */
	@Override
	public void clearUnmatchCliFooter() {
		super.clearUnmatchCliFooter();
		clearSubFooter();
	}
	
	/**
	 * Removes photos and demand rows that no longer belong to a line. It indexes the current lines
	 * by footerKey and deletes each "pophoto" or "podemandt" row for which seek on that index
	 * returns a negative value.
	 */
	public void clearSubFooter() {
		SqlTable pot = getMainFooter();
		SqlTable pophoto = getEntity().getData("pophoto");
		
		TableStaticIndexAdapter footerStaticIndex = new TableStaticIndexAdapter(pot) {
			
			@Override
			public String getIndexKey() {
				return src.getValueStr(srcRow, "footerKey");
			}
		};
		footerStaticIndex.action();
		
		TableDeleteAdapter delete = new TableDeleteAdapter(pophoto) {
			@Override
			public boolean condition() {
				return footerStaticIndex.seek(src.getString(srcRow, "footerKey")) < 0;
			}
		};
		delete.action();
		
		// 删除无对应分录的需求数据
		SqlTable podemandt = getEntity().getData("podemandt");
		TableDeleteAdapter deleteDemand = new TableDeleteAdapter(podemandt){

			@Override
			public boolean condition() {
				return footerStaticIndex.seek(src.getString(srcRow, "footerKey")) < 0;
			}
			
		};
		deleteDemand.action();
	}
	
	@Override
	public void calc_invamt() {
		calc_invamt(false, true);
	}
	
	/**
	 * 计算总额
	 * @param notRecalcADISC 是否不重新计算附加费/折扣项目的金额
	 */
	public void calc_invamt(boolean notRecalcADISC) {
		calc_invamt(notRecalcADISC, true);
	}
	public void calc_invamt(boolean notRecalcADISC, boolean RecalcDeposit) {
		double myOriginalTTLAMT = getMainData().getDouble(1, "ttlAmt");
		double totalamt = 0;
		SqlTable pot = getMainFooter();
		for(int i = 1; i <= pot.size(); i++) {
			totalamt += MathLib.round(pot.getDouble(i, "amt"), getAmtDecimal());
		}
		getMainData().setValue(1, "ttlAmt", totalamt);
		
		if(MathLib.abs(myOriginalTTLAMT - totalamt) > 1e-07) {
			if(!notRecalcADISC) {
				getCalcDelegate().calc_update_adisc();
				MacWebUtil.reloadEditTable("discFooter");
			}else {
				calc_adisc(RecalcDeposit);
			}
		}
		getMainData().setValue(1, "amt", MathLib.round(totalamt + getMainData().getDouble(1, "ttlCharge") - getMainData().getDouble(1, "ttlDisc"), getAmtDecimal()));
		if (RecalcDeposit) {
			calc_deposit();
		}
		
		updateSummaryUI();
	}
	
	/**
	 * Derives the deposit as amt × depoRate / 100, rounded and not below 0. For example, amt 155
	 * at rate 30 gives 46.5. A rate outside 0–100 leaves the deposit as it is. A rate of 0 keeps a
	 * manually entered deposit that lies within (0, amt].
	 */
	public void calc_deposit() {
		refresh_deposit();
		double depoRate = getMainData().getDouble(1,"depoRate");
		if (depoRate < 0 || depoRate > 100) {
			return;
		}
		double curDeposit = getMainData().getValueNum(1, "deposit");
		if (depoRate <= 0 && curDeposit > 0 && curDeposit <= getMainData().getDouble(1, "amt")) {
			return;
		}
		double deposit = MathLib.round(getMainData().getDouble(1, "amt") * depoRate/ 100, getAmtDecimal());
		getMainData().setValue(1, "deposit", MathLib.max(deposit,0));
	}
	
	/**
	 * A negative order amount zeroes deposit rate and deposit and disables both fields. Otherwise
	 * they are enabled, and both are re-rendered in either case.
	 */
	public void refresh_deposit() {
		boolean editable = true;
		if (getMainData().getDouble(1, "amt") < 0.0) {
			getMainData().setValue(1, "depoRate", 0);
			getMainData().setValue(1, "deposit", 0);
			editable = false;
		}
		WebUtil.setDisabled(!editable, "mainpo_depoRate","mainpo_deposit");
		WebUtil.update("mainpo_depoRate","mainpo_deposit");
	}
	
	@Override
	public void calc_adisc() {
		calc_adisc(true);
	}
	
	/**
	 * 计算附加费/折扣合计金额
	 */
	public void calc_adisc(boolean RecalcDeposit) {
		double ttlCharge = 0;
		double ttlDiscount = 0;
		SqlTable podisc = getEntity().getData("podisc");
		for(int i = 1; i<= podisc.size(); i++) {
			if(podisc.getLong(i, "accId") == 0) {
				continue;
			}
			if("discount".equals(podisc.getString(i, "c_d"))){
				ttlDiscount += podisc.getDouble(i, "amt");
			}else {
				ttlCharge += podisc.getDouble(i, "amt");
			}
		}
		getMainData().setValue(1, "ttlCharge", ttlCharge);
		getMainData().setValue(1, "ttlDisc", ttlDiscount);
		getMainData().setValue(1, "amt", MathLib.round((getMainData().getDouble(1, "ttlAmt") + ttlCharge - ttlDiscount), getAmtDecimal()));
		if (RecalcDeposit) {
			calc_deposit();
		}
		
		updateSummaryUI();
	}
	
	/**
	 * 添加产品footer
	 * @param rowIndex
	 * @param eTable
	 * @param lookupResult
	 */
	public void assign_footer(int rowIndex, EditTable eTable, SqlTable lookupResult, boolean fromSales) {
		if (lookupResult == null || lookupResult.size() <= 0) {
			return;
		}
		
		SqlTable pot = getMainFooter();
		SqlTable pophoto = getEntity().getData("pophoto");
		// The source header rows, lot data and source photos are read from view variables. A null
		// photo table skips photo copying, and the mainTable seek result decides which header row
		// assign_header receives.
		SqlTable mainTable = (SqlTable) getVariable("mainTable");
		SqlTable lotnoTable = (SqlTable) getVariable("lotnoTable");
		SqlTable photoTable = (SqlTable) getVariable("photoFooter");
		
		int incRow = MacSqlTableLib.seek(mainTable, new String[]{"orderId"}, lookupResult, 1);
		
		String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
		boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");
		assign_header(sourceType, SqlTableLib.copyRow(incRow, mainTable), "", fromSales);
		
		TableStaticIndexAdapter photoStaticIndex = null;
		if(photoTable != null) {
			photoStaticIndex = new TableStaticIndexAdapter(photoTable) {
				
				@Override
				public String getIndexKey() {
					return src.getValueStr(srcRow, "orderId") + "^v^" + src.getValueStr(srcRow, "footerKey");
				}
			};
			photoStaticIndex.action();
		}
		eTable.setCellRowid(getTableModel("pot").getRowId(rowIndex));
		eTable.fireTableRowUpdate(eTable.getCellRowid());
		
		long headerFlowTypeId = getMainData().getLong(1, "flowTypeId");
		// The flow type of the source document (not the header) decides whether prices and
		// descriptions come from the source or from the configured origin.
		long flowTypeId = BsFlowUtil.getFlowTypeId(getModule(), sourceType, SqlTableLib.copyRow(incRow, mainTable), "flowTypeId");
		boolean usePriceOrigin = needUsePriceOrigin(sourceType, headerFlowTypeId, flowTypeId);
		boolean useDescOrigin = needUseDescOrigin(sourceType, headerFlowTypeId, flowTypeId);
		
		boolean nedRefCode = fromSales;
		// Sales-order lines carry a customer reference, so their refCode column is dropped and
		// every loaded line is given a purchase reference later (nedRefCode starts true).
		if (fromSales && lookupResult.isFieldExist("refCode")) {
			lookupResult.deleteField("refCode");
		}
		
		String unitIdLookup = MacWebUtil.getLookupType(eTable, "unitId");
		
		List<Integer> rowIndexs = ListLib.newList();
		int currentIndex = rowIndex;
		
		for(int i = 1; i <= lookupResult.size(); i++) {
			if(i != 1) {
				boolean flag = getTableModel("pot").triggerTableEvent(eTable, ActionType.addRow);
				if (!flag)
					continue;
				currentIndex = eTable.getNewIndex();
			}
			rowIndexs.add(currentIndex);
		
			pot.setValue(currentIndex, "sourceType", sourceType);
			pot.setValue(currentIndex, "loadOutQty", loadOutQty);
			pot.setValue(currentIndex, "sourceId", lookupResult.getValue(i, "orderId"));
			pot.setValue(currentIndex, "sourceLot", lookupResult.getValue(i, "lot"));
			pot.setValue(currentIndex, "sourceCliId", lookupResult.getValue(i, "venId"));
			pot.setValue(currentIndex, "proId", lookupResult.getValue(i, "st_id"));
			pot.setValue(currentIndex, "unitId", lookupResult.getValue(i, "unitId"));
			pot.setLong(currentIndex, "dualUnitId", lookupResult.getLong(i, "dualUnitId"));
			if (!fromSales) {
				pot.setValue(currentIndex, "refCode", lookupResult.getValue(i, "refCode"));
				if (!nedRefCode && StringLib.isEmpty(pot.getValueStr(currentIndex, "refCode"))) {
					nedRefCode = true;
				}
			}
			
			if(sourceType.equals("vqu")) {//源单为询价时，拉入询价数量
				pot.setValue(currentIndex, "qty", lookupResult.getValue(i, "qty"));
				pot.setValue(currentIndex, "dualQty", lookupResult.getValue(i, "dualQty"));
				
			} else {
				// Non-quotation sources load only the outstanding quantities (outQty, outDualQty),
				// rounded to the quantity precision.
				pot.setValue(currentIndex, "qty", MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal()));
				pot.setValue(currentIndex, "dualQty", MathLib.round(lookupResult.getDouble(i, "outDualQty"), getQtyDecimal()));
			}
			
			if(lookupResult.isFieldExist("cuspono")) {
				pot.setValue(currentIndex, "cuspono", lookupResult.getValue(i,"cuspono"));
			}
			// When the price does not come from the origin, efe_mainfooter_up copies it from this
			// source row, and it also copies the description when that is not origin-based. When
			// only the description is source-based, just the description is copied.
			if(!usePriceOrigin) {
				this.getCalcDelegate().efe_mainfooter_up(!useDescOrigin, currentIndex, lookupResult, i, false);
			} else if(!useDescOrigin) {
				this.getCalcDelegate().efe_mainfooter_desc(currentIndex, SqlTableLib.copyRow(i, lookupResult));
			}
			pot.setValue(currentIndex, "useLotno", lookupResult.getValue(i, "useLotno"));
			pot.setValue(currentIndex, "soleLotno", lookupResult.getValue(i, "soleLotno"));
			pot.setValue(currentIndex, "inventoryItem", lookupResult.getValue(i, "inventoryItem"));
			
			//双单位
			if (lookupResult.isFieldExist("dualUnitNeed")) {
				pot.setValue(currentIndex, "dualUnitNeed", lookupResult.getValue(i, "dualUnitNeed"));
			}
			if (lookupResult.isFieldExist("catchWeightNeed")) {
				pot.setValue(currentIndex, "catchWeightNeed", lookupResult.getValue(i, "catchWeightNeed"));
			}
			if (lookupResult.isFieldExist("catchWeightUnit")) {
				pot.setValue(currentIndex, "catchWeightUnit", lookupResult.getValue(i, "catchWeightUnit"));
			}
			setLookupShow(true, getSourceKeyLookupType(sourceType), lookupResult, i, "st_");
			setLookupShow(true, unitIdLookup, lookupResult, i, "unit");
			
			TradeBeanUtil.generateLOT(currentIndex, pot);
			MacUtil.genSubFooterkey(currentIndex, pot);
			//图纸数据拷贝
			if(photoTable != null) {
				// Source photos are matched by source document id plus source line footerKey, then
				// re-keyed to the new line's footerKey.
				Integer[] photoIndex = photoStaticIndex.seekMultiple(lookupResult.getValueStr(i, "orderId") + "^v^" + lookupResult.getValueStr(i, "footerKey"));
				if(photoIndex != null && photoIndex.length > 0) {
					String footerKey = pot.getString(currentIndex, "footerKey");
					for(int photo : photoIndex) {
						int index = pophoto.addRow();
						pophoto.setString(index, "footerKey", footerKey);
						pophoto.setLong(index, "photoId", photoTable.getLong(photo, "photoId"));
						pophoto.setString(index, "desc", photoTable.getString(photo, "desc"));
					}
				}
			}
			
			getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, lookupResult, i);
			TradeBeanUtil.assignedLotnoInfo(currentIndex, this.getCalcDelegate(), lookupResult.getValueStr(i, "footerKey"), lotnoTable, eTable);
			
			// The parent product falls back to the line's own product when unset, when the line
			// has no source document, or when it is a plain product line.
			if (pot.getLong(currentIndex, "pproId") == 0 || pot.getLong(currentIndex, "sourceId") == 0 ||
					pot.getValueStr(currentIndex, "sourceType").equals("pro")) {
				pot.setValue(currentIndex, "pproId", pot.getLong(currentIndex, "proId"));
			}
		}
		
		SqlTable priceList = null;
		// When only one of the two comes from the origin, the other origin is set equal to it so a
		// single price-list query serves both. Rows are then priced the same way as in
		// loadBatchGenData.
		if(usePriceOrigin || useDescOrigin) {
			String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
			String descOrigin = ConvertLib.toString(getVariable("descOrigin"));
			if (!usePriceOrigin) {
				upOrigin = descOrigin;
			} else if (!useDescOrigin) {
				descOrigin = upOrigin; 
			}
			priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "venId"), MacPriceUtil.buildFooterTable(pot, rowIndexs), upOrigin, descOrigin);
		}
		for(int i : rowIndexs) {
			if(priceList != null) {
				if(usePriceOrigin && getMainData().getDouble(1, "rate") != 0) {
					this.getCalcDelegate().efe_mainfooter_up(useDescOrigin, i, priceList, true);
				} else if(useDescOrigin){
					this.getCalcDelegate().efe_mainfooter_desc(i, priceList);
				}
			}
			this.getCalcDelegate().efe_update_qup(i, pot);
			this.getCalcDelegate().calc_a_mainfooter_up(i);
			this.getCalcDelegate().calc_a_mainfooter_qty(i);
		}
		calc_invamt();
		
		// 如果按流转源头单号自动合并明细行改变过行数
		if (TradeBeanUtil.checkFlowTypeId(getMainData().getLong(1, "flowTypeId"), getModule(), ConvertLib.toString(getVariable("srcModuleNames")), pot)) {
			eTable.fireTableDataChanged();
		}
		
		if (nedRefCode) {
			this.handlePurchaseRefcode(getBeId(), getMainData().getLong(1, "venId"), 
					(Date)getMainData().getValue(1, "tDate"), ConvertLib.toString(this.getVariable("descOrigin")), pot, rowIndexs);
		}
	}
	
	/**
	 * 添加折扣
	 * @param discTable
	 */
	private void assign_disc(SqlTable discTable) {
		SqlTable podisc = getADisc();
		EditTable eTable = (EditTable) WebUtil.findComponent("discFooter");
		if (eTable == null) {
			return;
		}
		if (discTable != null && discTable.size() > 0) {
			String accIdLookup = MacWebUtil.getLookupType(eTable, "accId");
			
			controller.notifyDecorator(ITransactionDecorator.class, (dec, params) -> dec.beforeAssignDisc((SqlTable) params[0]), new Object[] {discTable});
			
			int rowIndex = podisc.size();
			Set<Long> accList = new HashSet<Long>();
			for (int i = 1; i <= discTable.size(); i++) {
				// With load type 2, the first row for each account id is kept. A repeated account
				// is kept only when it comes from the same order as row 1, and repeats from other
				// orders are skipped.
				if (ConvertLib.toInteger(this.getVariable(this.getFTName() + "_loadDiscType")) == 2 && !accList.contains(discTable.getLong(i, "id"))) {
					accList.add(discTable.getLong(i, "id"));
				} else if (ConvertLib.toInteger(this.getVariable(this.getFTName() + "_loadDiscType")) == 2 && discTable.getLong(i, "orderId") != discTable.getLong(1, "orderId")) {
					continue;
				}
				// A blank last row (no account) is reused for the first incoming row instead of
				// adding another, so no empty row is left in the middle.
				if (!(i == 1 && rowIndex != 0 && podisc.getLong(rowIndex, "accId") == 0)) {
					boolean flag = getTableModel("podisc").triggerTableEvent(eTable, ActionType.addRow);
					if (!flag)
						continue;
					rowIndex = eTable.getNewIndex();
				}
				if (!Long.valueOf(discTable.getLong(i, "id")).equals(0L)) {
					podisc.setValue(rowIndex, "accId", discTable.getLong(i, "id"));
					setLookupShow(true, accIdLookup, discTable, i, "");
				}

				podisc.setString(rowIndex, "aDesc", discTable.getString(i, "desc"));
				podisc.setString(rowIndex, "accDesc", discTable.getString(i, "accDesc"));
				podisc.setValue(rowIndex, "c_d", discTable.getValue(i, "c_d"));
				podisc.setValue(rowIndex, "discRate", discTable.getValue(i, "discRate"));
				double discRate = discTable.getDouble(i, "discRate");
				if (discRate > 0) {
					// Rate-based rows recompute their amount from this order's total, using its
					// absolute value. For example, a ttlAmt of −200 at rate 5 gives 10. Rows
					// without a rate keep the source amount.
					podisc.setValue(rowIndex, "amt", MathLib.round(MathLib.abs(getMainData().getDouble(1, "ttlAmt")) * discRate / 100, getAmtDecimal()));
				} else {
					podisc.setValue(rowIndex, "amt", discTable.getValue(i, "amt"));
				}
				getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, discTable, i);
			}
			
			getTableModel("podisc").triggerTableEvent(eTable, ActionType.addRow);
			MacWebUtil.reloadEditTable("discFooter");
			calc_adisc();
			
			controller.notifyDecorator(ITransactionDecorator.class, (dec, params) -> dec.afterAssignDisc(), null);
		}
	}
	
	/**
	 * 添加备注
	 * @param remTable
	 */
	private void assign_remarks(SqlTable remTable, String remName) {
		SqlTable rempo = getEntity().getData("rempo");
		if(remTable == null || remTable.size() <= 0) {
			return;
		}
		// 按序号排序备注
		int loadRemType = ConvertLib.toInteger(getVariable(getFTName() + "_loadRemType"));
		if (loadRemType > 0 && remTable.isFieldExist("serialNo")) {
			MacSqlTableLib.changeOrder(remTable, "serialNo");
		}
		rempo.setValue(1, "shipCodeId", remTable.getValue(1, "shipCodeId"));
		setLookupShow(false, "v_shipcode", remTable, 1, "shipCode");
		rempo.setValue(1, "shipAd1", remTable.getValue(1, "shipAd1"));
		rempo.setValue(1, "shipAd2", remTable.getValue(1, "shipAd2"));
		rempo.setValue(1, "shipAd3", remTable.getValue(1, "shipAd3"));
		rempo.setValue(1, "shipAd4", remTable.getValue(1, "shipAd4"));
		rempo.setValue(1, "telCountry", remTable.getValue(1, "telCountry"));
		rempo.setValue(1, "telArea", remTable.getValue(1, "telArea"));
		rempo.setValue(1, "tel", remTable.getValue(1, "tel"));
		rempo.setValue(1, "fax", remTable.getValue(1, "fax"));
		rempo.setValue(1, "country", remTable.getValue(1, "country"));
		rempo.setValue(1, "province", remTable.getValue(1, "province"));
		rempo.setValue(1, "city", remTable.getValue(1, "city"));
		rempo.setValue(1, "zipcode", remTable.getValue(1, "zipcode"));
		rempo.setValue(1, "email", remTable.getValue(1, "email"));
		rempo.setValue(1, "recipient", remTable.getValue(1, "recipient"));
		
		MacBeanUtil.setI18nTextFieldValue(rempo, remTable, remName, "rempo", "shipAd1", 1, 1);
		MacBeanUtil.setI18nTextFieldValue(rempo, remTable, remName, "rempo", "shipAd2", 1, 1);
		MacBeanUtil.setI18nTextFieldValue(rempo, remTable, remName, "rempo", "shipAd3", 1, 1);
		MacBeanUtil.setI18nTextFieldValue(rempo, remTable, remName, "rempo", "shipAd4", 1, 1);
		MacBeanUtil.setI18nTextFieldValue(rempo, remTable, remName, "rempo", "recipient", 1, 1);
		if(loadRemType == 2) {
			MacBeanUtil.setI18nField1vsN(rempo, remTable, remName, "heading", "rempo", "heading", 1, " ", true);
			MacBeanUtil.setI18nField1vsN(rempo, remTable, remName, "tradeTerm", "rempo", "tradeTerm", 1, " ", true);
			MacBeanUtil.setI18nField1vsN(rempo, remTable, remName, "payTerm", "rempo", "payTerm", 1, " ", true);
			MacBeanUtil.setI18nField1vsN(rempo, remTable, remName, "packing", "rempo", "packing", 1, " ", true);
			MacBeanUtil.setI18nField1vsN(rempo, remTable, remName, "shipMark", "rempo", "shipMark", 1, " ", true);
			MacBeanUtil.setI18nField1vsN(rempo, remTable, remName, "remarks", "rempo", "remarks", 1, " ", true);
		} else {
			rempo.setValue(1, "tradeTerm", remTable.getValue(1, "tradeTerm"));
			rempo.setValue(1, "payTerm", remTable.getValue(1, "payTerm"));
			rempo.setValue(1, "packing", remTable.getValue(1, "packing"));
			rempo.setValue(1, "remarks", remTable.getValue(1, "remarks"));
			MacBeanUtil.setI18nTextFieldValue(rempo, remTable, remName, "heading", "rempo", "heading", 1, 1);
			MacBeanUtil.setI18nTextFieldValue(rempo, remTable, remName, "payTerm", "rempo", "payTerm", 1, 1);
			MacBeanUtil.setI18nTextFieldValue(rempo, remTable, remName, "packing", "rempo", "packing", 1, 1);
			MacBeanUtil.setI18nTextFieldValue(rempo, remTable, remName, "remarks", "rempo", "remarks", 1, 1);
		}
		
		WebUtil.update("rempo_shipCodeId", "rempo_shipAd1", "rempo_shipAd2", "rempo_shipAd3", "rempo_shipAd4", "rempo_telCountry",
				"rempo_telArea", "rempo_tel", "rempo_fax", "rempo_country", "rempo_province", "rempo_city", "rempo_zipcode", 
				"rempo_email", "rempo_tradeTerm", "rempo_payTerm", "rempo_packing", "rempo_remarks", "rempo_recipient");
	}
	
	@Override
	public void handleLoadingDisc(String sourceType, SqlTable lookupSourceIdList) {
		if (isIn(sourceType, new String[]{"vqu", "oldso"}) && lookupSourceIdList != null && lookupSourceIdList.size() > 0) {
			String idList = "";
			for (int i = 1; i <= lookupSourceIdList.size(); i++) {
				idList += lookupSourceIdList.getLong(i, "id") + ",";
			}
			if (idList.length() > 0) {
				String discName = sourceType.equals("vqu") ? "vqudisc" : "sodisc";
				SqlTable discTable = ErpQueryUtil.searchDataByCond(discName, " id in (" + idList.substring(0, idList.length() - 1) + ")");
				assign_disc(discTable);
			}
		}
	}
	
	@Override
	public void handleLoadingRemarks(String sourceType, SqlTable lookupSourceIdList) {
		// Same id-list building as handleLoadingDisc, but against the quotation or sales-order
		// remark table.
		if (isIn(sourceType, new String[]{"vqu", "oldso"}) && lookupSourceIdList != null && lookupSourceIdList.size() > 0) {
			String idList = "";
			for (int i = 1; i <= lookupSourceIdList.size(); i++) {
				idList += lookupSourceIdList.getLong(i, "id") + ",";
			}
			if (idList.length() > 0) {
				String remName = sourceType.equals("vqu") ? "remvqu" : "remso";
				SqlTable remTable = ErpQueryUtil.searchDataByCond(remName, " id in (" + idList.substring(0, idList.length() - 1) + ")");
				assign_remarks(remTable, remName);
			}
		}
	}
	
	@Override
	public void beforeSave(ModuleAction action) {
		super.beforeSave(action);
		if (getMainData().getDouble(1, "amt") < 0) {
			getMainData().setValue(1, "deposit", 0);
			getMainData().setValue(1, "depoRate", 0);
		}
		
	}
	
	public void updateSummaryUI() {
		WebUtil.update("mainpo_ttlAmt", "mainpo_ttlCharge", "mainpo_ttlDisc", "mainpo_amt", "mainpo_deposit");
	}
	
	/**
	 * When the lock-material flag is on and lot numbers are in use, links each listed line to the
	 * production job product it came from. "prodJob" lines use their source job directly. "prqPr"
	 * lines go through the requisition line with the same product and lot whose source is a
	 * production job. The first match sets lock, job id, job product and job lot.
	 */
	public void autoAssignLockMat(List<Integer> rowIndexs) {
		if(!MacUtil.getFlag("ce01_lockmat") || !TradeUtil.getUseLotno(getBeId())) {
			return;
		}
		for (int rowIndex : rowIndexs) {
			long sourceId = getMainFooter().getLong(rowIndex, "sourceId");
			long proId = getMainFooter().getLong(rowIndex, "proId");
			String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
			String sourceLot = getMainFooter().getValueStr(rowIndex, "sourceLot");
			
			SqlTable jobProTable = null;
			if (sourceType.equals("prodJob")) {
				jobProTable = ErpQueryUtil.searchDataByCond("prodjobprot", "hId = " + sourceId);
			} else if (sourceType.equals("prqPr")) {
				// Single quotes in the lot are doubled so the value stays inside its quoted SQL
				// literal.
				jobProTable = ErpQueryUtil.searchDataByCond("prodjobprot", "hId in ( select sourceId from prqprt where hId = " + sourceId + 
						" and proId = " + proId + " and lot = '" + sourceLot.replace("'", "''") + "' and sourceType='prodJob')");
			}
			if (jobProTable != null && jobProTable.size() > 0) {
				getMainFooter().setValue(rowIndex, "lock", true);
				getMainFooter().setValue(rowIndex, "jobId", jobProTable.getValue(1, "hId"));
				getMainFooter().setValue(rowIndex, "jobProId", jobProTable.getValue(1, "proId"));
				getMainFooter().setValue(rowIndex, "jobLot", jobProTable.getValue(1, "lot"));
			}
		}
	}
	
	@Override
	public void clearMainFooterInfo(int rowIndex) {
		super.clearMainFooterInfo(rowIndex);
		getMainFooter().setValue(rowIndex, "qcRequired", false);
		getMainFooter().setValue(rowIndex, "qcId", 0);
		getMainFooter().setValue(rowIndex, "qcLot", "");
		getMainFooter().setValue(rowIndex, "asnId", 0);
		getMainFooter().setValue(rowIndex, "asnLot", "");
	}
	
	/**
	 * A line without a source document cannot have a separate parent product, so its pproId is
	 * reset.
	 */
	public void refreshPProId(SqlTable footerTable) {
		for(int rec : footerTable) {
			if (footerTable.getLong(rec, "sourceId") == 0L) {
				footerTable.setValue(rec, "pproId", 0L);
			}
		}
	}
	
	@Override
	public void reload_price_one_pro(boolean reload, SqlTable pot, int rowIndex, boolean loadUp, boolean loadDesc) {
		String upOrigin = this.getVariable("upOrigin").toString();
		String descOrigin = this.getVariable("descOrigin").toString();
		if(reload || loadUp || loadDesc) {
			SqlTable priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "venId"), MacPriceUtil.buildFooterTable(pot, rowIndex), upOrigin, descOrigin);
			
			if(priceList != null) {
				if(getMainData().getDouble(1, "rate") != 0) {
					if(reload || loadUp) {
						this.getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList, true);
						this.getCalcDelegate().efe_update_qup(rowIndex, pot,true);//更新外币单价
						this.getCalcDelegate().calc_a_mainfooter_up(rowIndex);
					}
				}
				if(reload || loadDesc) {
					this.getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
				}else if (priceList.size() > 0){
					ProPackUtil.assignPropack(pot, rowIndex, priceList, 1, this);
				}
			}
			
			if(priceList == null || priceList.size() == 0) {
				TradeBeanUtil.clearProPack(pot, rowIndex);
			}
		}
		
		SqlTable pophoto = getEntity().getData("pophoto");
		StringBuffer cond = new StringBuffer();
		cond.append("#prophoto#.expired = 0 and #prophoto#.print = 1 and #prophoto#.hId = ");
		cond.append(pot.getLong(rowIndex, "proId"));
		List<FormatCond> conds = ListLib.newList();
		conds.add(ErpQueryUtil.simpleCond(cond.toString()));
		SqlTable proPhoto = ErpQueryUtil.searchWsData("proPhoto", null, conds);
		proPhoto.addDupCol("photoCode", "code");
		
		// The old photos of this line are removed by footerKey before the product's photos are
		// added, so reloading the same product does not duplicate them.
		String footerKey = pot.getString(rowIndex, "footerKey");
		TableDeleteAdapter delete = new TableDeleteAdapter(pophoto) {

			@Override
			public boolean condition() {
				return src.getString(srcRow, "footerKey").equals(footerKey);
			}
		};
		delete.action();
		
		if(proPhoto != null && proPhoto.size() > 0) {
			for(int i = 1; i <= proPhoto.size(); i++) {
				int index = pophoto.addRow();
				pophoto.setString(index, "footerKey", footerKey);
				pophoto.setLong(index, "photoId", proPhoto.getLong(i, "id"));
				pophoto.setString(index, "desc", proPhoto.getString(i, "desc"));
				setLookupShow(true, "proPhoto", proPhoto, i);
			}
		}
	}
}
