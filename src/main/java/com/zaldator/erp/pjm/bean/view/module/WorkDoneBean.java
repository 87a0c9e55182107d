/*
 * Backs the screen that edits a project's monthly work done, as AR or AP. prepareForData works out
 * the month range from the saved footer dates, keeps a copy of that footer in oldData and empties
 * it. loadProjectInfo then pulls the project header values and calls gen_wdShowTable. That method
 * builds one footer row per top-level tree node per month, copies saved values back from the copy
 * and sums budget changes into latestBudget. initialized must run first, since every later step
 * reads wd and the EJBs it sets. The voucher dates in jlDates and the year/month fields are shared
 * by generation, editing rules and validation.
 */
package com.zaldator.erp.pjm.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.pjm.share.PjmStaticVar.WorkDone;
import com.zaldator.erp.pjm.share.PjmUtil;
import com.zaldator.erp.pjm.share.interfaces.local.PjmBaseLocal;
import com.zaldator.erp.pjm.share.interfaces.local.WorkDoneLocal;
import com.zaldator.erp.pjm.share.lib.PjmEJBLib;
import com.zaldator.erp.sho.share.DateUtil;
import com.zaldator.erp.sho.share.ListUtil;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.SqlIndex;
import com.zaldator.erp.sho.share.SqlTableFormula;
import com.zaldator.erp.sho.share.SqlTableUtil;
import com.zaldator.erp.sho.share.StrUtil;
import com.zaldator.erp.sho.web.SHOWebUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction.ActionType;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject.DialogStatus;
import com.zaldator.web.util.MessageUtil;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

/**
 * WorkDone bean.
 */
@ManagedBean(name = "wdBean")
@ViewScoped
public class WorkDoneBean extends MacModuleBean {

	/**
	 * When true, footerCellEditable locks the estimate columns of any row whose wd and vowd are
	 * both non-zero.
	 */
	private boolean controlEstFields = true;
	/**
	 * Set in initialized from the menu code. It names the footer table and the tree type that
	 * every footer method uses.
	 */
	private WorkDone wd;
	private static final long serialVersionUID = 1L;
	private PjmBaseLocal ejb;
	private WorkDoneLocal wdejb;

	/**
	 * Copy of the saved footer taken in prepareForData before the footer is rebuilt;
	 * re_cal_workdone copies matching rows back from it.
	 */
	private SqlTable oldData = null;
	/**
	 * Dates that already have vouchers, from getWDVouchersDates. They decide which footer months
	 * stay editable and which rows show voucherGenerated.
	 */
	private Date[] jlDates;
	/**
	 * Earliest saved footer date, or the empty time when nothing is saved; validateValue keeps the
	 * start month from passing it.
	 */
	private Date minDate;

	public SqlTable getOldData() {
		return oldData;
	}

	public void setOldData(SqlTable oldData) {
		this.oldData = oldData;
	}

	private Date lastDate;

	private Date lastDateEst;

	/**
	 * Project date. gen_wdShowTable gives no rows to any month that ends before it.
	 */
	private Date tDate = DateLib.getEmptyTime();

	private String pjTitle = "";

	private Long cusId = 0L;

	private Long curId = 0L;

	private double rate = 0d;

	private Long staffId = 0L;

	/**
	 * Columns requested from getMainProject; loadProjectInfo copies them into the fields of the
	 * same names.
	 */
	private final List<String> relatedFields = Arrays.asList("tDate", "pjTitle", "cusId", "curId", "rate", "staffId");

	private Double ttlwd;
	private Double ttlwdEst;

	/**
	 * Resets the project header values to their empty defaults when no project is chosen or the
	 * user declines to load an existing work done.
	 */
	private void clearPjRelatedAttributes() {
		tDate = DateLib.getEmptyTime();
		pjTitle = "";
		cusId = 0L;
		curId = 0L;
		rate = 0d;
		staffId = 0L;
	}

	public String getPjTitle() {
		return pjTitle;
	}

	public void setPjTitle(String pjTitle) {
		this.pjTitle = pjTitle;
	}

	public Long getCusId() {
		return cusId;
	}

	public void setCusId(Long cusId) {
		this.cusId = cusId;
	}

	public Long getCurId() {
		return curId;
	}

	public void setCurId(Long curId) {
		this.curId = curId;
	}

	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	public Long getStaffId() {
		return staffId;
	}

	public void setStaffId(Long staffId) {
		this.staffId = staffId;
	}

	/**
	 * Period Bean class
	 *
	 */
	public static class Period {

		/**
		 * constructor
		 *
		 * @param key
		 *            code
		 * @param desc
		 *            description
		 *
		 */
		public Period(String key, String desc) {
			super();
			this.key = key;
			this.desc = desc;
		}

		/**
		 * period's code
		 */
		public String key;
		/**
		 * period's description
		 */
		public String desc;

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}

	}

	/**
	 * period's start year
	 */
	private int syear;

	public int getSyear() {
		return syear;
	}

	public void setSyear(int syear) {
		this.syear = syear;
	}

	/**
	 * period's end year
	 */
	private int eyear;

	public int getEyear() {
		return eyear;
	}

	public void setEyear(int eyear) {
		this.eyear = eyear;
	}

	/**
	 * period's start month
	 */
	private int smonth;

	public int getSmonth() {
		return smonth;
	}

	public void setSmonth(int smonth) {
		this.smonth = smonth;
	}

	/**
	 * period's end month
	 */
	private int emonth;

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	/**
	 * Picks AR when the menu code contains "ar" in any case, otherwise AP, and adds the pjId
	 * column to the main data before anything reads it.
	 */
	@Override
	protected void initialized() {
		super.initialized();
		if (getMenuCode().toLowerCase().contains("ar")) {
			wd = WorkDone.WorkDoneAR;
		} else {
			wd = WorkDone.WorkDoneAP;
		}
		SqlTableUtil.createLongFields(getMainData(), "pjId");
		ejb = PjmEJBLib.getProjectBaseEJB();
		wdejb = PjmEJBLib.getWorkDoneEJB();
	}

	/**
	 * Footer table named by the current work done type; rebuilt on every load and generation.
	 */
	public SqlTable getMainFooter() {
		return getEntity().getData(wd.getFtableName());
	}

	/**
	 * Rows dated on or before the latest voucher date are read-only, except that viewVoucher opens
	 * on a row whose date matches a voucher date exactly. After that date viewVoucher is closed
	 * and other columns fall through to the parent.
	 */
	@Override
	public boolean footerCellEditable(String table, int rec, String colunm) {
		if (isControlEstFields()) {
			if (table.equals(wd.getFtableName()) && (MacUtil.isIn(colunm, "wdTtlEst", "vowdEst", "wdEst"))
					&& getMainFooter().getDouble(rec, "wd") != 0 && getMainFooter().getDouble(rec, "vowd") != 0) {
				return false;
			}
		}
		if (table.equals(wd.getFtableName()) && jlDates != null) {
			Date curDate = (Date) getMainFooter().getObject(rec, "tDate");
			// Example: vouchers on 2024-01-31 and 2024-03-31. A 2024-02-29 row is locked with no
			// viewVoucher, the 2024-03-31 row is locked but viewVoucher opens, and a 2024-04-30
			// row is left to the parent.
			if (curDate.compareTo(DateUtil.getMaxDate(jlDates)) <= 0) {
				if (colunm.equals("viewVoucher")
						&& Arrays.stream(jlDates).anyMatch(t -> t.compareTo(curDate) == 0))
					return true;
				return false;
			} else if (colunm.equals("viewVoucher")) {
				return false;
			}
		}
		return super.footerCellEditable(table, rec, colunm);
	}

	/**
	 * For cost or price footer lookups on the footer table, limits results to level-1 tree rows of
	 * the current record (hId equal to its id), leaving out treeId 1.
	 */
	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		super.lookupParameter(event);

		StParameter param = (StParameter) event.getSource();
		List<FormatCond> appendConds = param.getAppendConds();
		String compId = event.getComponentId();
		if (wd.getFtableName().equals(compId)) {
			int index = event.getLookupAction().getRowIndex();
			if ("pjmfCostFooter".equals(event.getLookupAction().getLookupType())
					|| "pjmfPriceFooter".equals(event.getLookupAction().getLookupType())) {
				appendConds.add(ErpQueryUtil.simpleCond("a.hId", "=",
						String.valueOf(getMainData().getLong(1, "id"))));
				appendConds.add(ErpQueryUtil.simpleCond("a.level", "=", "1"));
				appendConds.add(ErpQueryUtil.simpleCond("a.treeId", "!=", "1"));
			}
		}
	}

	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);
	}

	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
	}

	/**
	 * A pjId above zero loads the project header, currency symbol and statistics table. Zero or
	 * less clears them and sets an empty statistics table. Either way the footer grid is then
	 * regenerated directly, not through table events.
	 */
	private void loadProjectInfo() {
		long pjId = getMainData().getLong(1, "pjId");
		if (pjId > 0) {
			SqlTable mainpj = ejb.getMainProject(Arrays.asList(pjId), relatedFields);
			settDate((Date) mainpj.getValue(1, "tDate"));
			setPjTitle(mainpj.getString(1, "pjTitle"));
			setCusId(mainpj.getLong(1, "cusId"));
			setCurId(mainpj.getLong(1, "curId"));
			MacWebUtil.setCurSym(mainpj.getLong(1, "curId"));
			setStaffId(mainpj.getLong(1, "staffId"));
			setRate(mainpj.getDouble(1, "rate"));
			controller.setVariable("sumTable", ejb.getStatisticsTable(pjId));
		} else {
			clearPjRelatedAttributes();
			controller.setVariable("sumTable", PjmUtil.initStatisticsTable());
		}
		gen_wdShowTable(false, pjId);
	}

	/**
	 * Order matters here. The month range and minDate come from the saved rows, and oldData is
	 * copied before the footer is cleared. Display columns are added before loadProjectInfo
	 * regenerates rows into them.
	 */
	@Override
	protected void prepareForData() {
		super.prepareForData();

		Optional<Date> minDate = Arrays.stream(getMainFooter().getObjectArray("tDate")).map(val -> (Date) val)
				.min((a, b) -> a.compareTo(b));
		Optional<Date> maxDate = Arrays.stream(getMainFooter().getObjectArray("tDate")).map(val -> (Date) val)
				.max((a, b) -> a.compareTo(b));
		if (minDate.isPresent() && maxDate.isPresent()) {
			LocalDate minDateLocal = DateUtil.UDateToLocalDate(minDate.get());
			LocalDate maxDateLocal = null;
			// Saved dates within six months by getTtlMonth: the end is seven months after the
			// first date, e.g. first 2024-01-31 gives 2024/1 to 2024/8. Otherwise the end is the
			// month after the last saved date.
			if (DateUtil.getTtlMonth(minDate.get(), maxDate.get()) <= 6) {
				syear = minDateLocal.getYear();
				smonth = minDateLocal.getMonthValue();
				maxDateLocal = minDateLocal.plusMonths(7);
			} else {
				maxDateLocal = DateUtil.UDateToLocalDate(maxDate.get()).plusMonths(1);
			}
			syear = minDateLocal.getYear();
			smonth = minDateLocal.getMonthValue();
			eyear = maxDateLocal.getYear();
			emonth = maxDateLocal.getMonthValue();
			this.minDate = minDate.get();
		} else {
			// Nothing saved: the range covers the current month and the six before it. Current
			// 2025/3 gives start 2024/9 (3-6+12), current 2025/8 gives start 2025/2.
			eyear = DateUtil.getYear(DateLib.getCurDate());
			emonth = DateUtil.getMonth(DateLib.getCurDate());
			if (emonth <= 6) {
				syear = eyear - 1;
				smonth = emonth - 6 + 12;
			} else {
				syear = eyear;
				smonth = emonth - 6;
			}
			this.minDate = DateLib.getEmptyTime();
		}
		// The copy has to be taken before clear(), because re_cal_workdone restores saved amounts
		// only from oldData.
		oldData = SqlTableUtil.cloneFromTable(getMainFooter());
		getMainFooter().clear();
		SqlTableUtil.createStringFields(getMainFooter(), "treeItemNo");
		SqlTableUtil.createStringFields(getMainFooter(), "codeId");
		SqlTableUtil.createDoubleFields(getMainFooter(), "latestBudget");
		getMainFooter().addField(new SqlTableField("voucherGenerated", Boolean.class));

		// Voucher dates are loaded before loadProjectInfo, so generation can flag voucherGenerated
		// rows.
		jlDates = wdejb.getWDVouchersDates(getMainData().getLong(1, "id"), wd);
		loadProjectInfo();
		lastDate = (Date) getMainData().getObject(1, "wdDate");
		lastDateEst = (Date) getMainData().getObject(1, "wdDateEst");
		ttlwd = getMainData().getDouble(1, "ttlwd");
		ttlwdEst = getMainData().getDouble(1, "ttlwdEst");
	}

	/**
	 * Matches each generated row to a saved one by a key of the date string, "_" and the tree id.
	 * A hit (row above zero) copies the saved row over it, and both totals are recomputed for
	 * every row. Nothing happens when oldData is empty.
	 */
	private void re_cal_workdone() {
		SqlIndex index = null;
		if (SHOUtil.hasData(oldData)) {
			index = SqlTableUtil.generateIndex(oldData, row -> {
				return DateLib.dateToString((Date) oldData.getObject(row, "tDate")) + "_"
						+ oldData.getLong(row, wd.getTreeType().getTable() + "Id");
			});
			for (int rec : getMainFooter()) {
				if (index != null) {
					int row = index
							.seek(DateLib.dateToString((Date) getMainFooter().getObject(rec, "tDate")) + "_"
									+ getMainFooter().getLong(rec, wd.getTreeType().getIdField()));
					if (row > 0) {
						SqlTableUtil.copyRow(row, rec, oldData, getMainFooter());
					}
				}
				SqlTableFormula.build(getMainFooter()).cal_formulaForOneRow("ttlwdEst", "${wdEst}+${vowdEst}", rec);
				SqlTableFormula.build(getMainFooter()).cal_formulaForOneRow("ttlwd", "${wd}+${vowd}", rec);
			}
		}

	}

	/**
	 * Merge-walks the footer and the budget changes, both sorted by item number and then date. For
	 * each footer row it adds the amount of every change to the same item dated before that row,
	 * and carries the running total to the next row of the item.
	 */
	private void cal_workdone_latestbudget() {
		// Example: item A rows for Jan 31 and Feb 29, with changes of 100 on Dec 10, 50 on Jan 15
		// and 30 on Feb 5. Jan 31 gets 150, Feb 29 starts from 150 and gets 180.
		long pjId = getMainData().getLong(1, "pjId");
		if (SHOUtil.hasData(getMainFooter())) {
			List<Date> dates = ListUtil.asListForDate(getMainFooter().getObjectArray("tDate"));
			Date[] max_min = DateUtil.getMaxAndMinDate(dates.toArray(new Date[] {}));
			SqlTable footer = getMainFooter();
			if (max_min != null && max_min.length == 2) {
				// The date range passed is the span of the footer's dates, taken from
				// getMaxAndMinDate.
				SqlTable lastBudget = ejb.getLastBudgetChange(getBeId(), pjId, wd, max_min[1], max_min[0]);
				if (SHOUtil.hasData(lastBudget)) {
					int mainfooter_rec = 1;
					int lastBudget_rec = 1;
					SqlTableUtil.sort(footer, Arrays.asList("treeItemNo", "tDate"));
					SqlTableUtil.sort(lastBudget, Arrays.asList("itemNo", "tDate"));
					while (mainfooter_rec <= getMainFooter().size()) {
						Date footer_date = (Date) footer.getObject(mainfooter_rec, "tDate");
						// skip budget changes of items ordered before the current workdone item
						while (lastBudget_rec <= lastBudget.size() && lastBudget.getString(lastBudget_rec, "itemNo")
								.compareTo(footer.getString(mainfooter_rec, "treeItemNo")) < 0) {
							lastBudget_rec++;
						}
						// add the budget changes of the same item dated before
						// the current workdone row to its latest budget
						while (lastBudget_rec <= lastBudget.size()
								&& lastBudget.getString(lastBudget_rec, "itemNo")
										.equals(footer.getString(mainfooter_rec, "treeItemNo"))
								&& ((Date) lastBudget.getObject(lastBudget_rec, "tDate")).before(footer_date)) {

							footer.setDouble(mainfooter_rec, "latestBudget", footer.getDouble(mainfooter_rec,
									"latestBudget") + lastBudget.getDouble(lastBudget_rec, "amt"));
							lastBudget_rec++;
						}
						// if next workdone item = current item, carry the
						// current latest budget over to the next row
						if (mainfooter_rec < getMainFooter().size() && footer
								.getString(mainfooter_rec + 1, "treeItemNo")
								.equals(footer.getString(mainfooter_rec, "treeItemNo"))) {
							footer.setDouble(mainfooter_rec + 1, "latestBudget",
									footer.getDouble(mainfooter_rec, "latestBudget"));
						}
						mainfooter_rec++;
					}
					// Returns here so the computed totals are kept; each other path wipes
					// latestBudget.
					return;
				}
				SqlTableUtil.clearFields(getMainFooter(), "latestBudget");
			} else {
				SqlTableUtil.clearFields(getMainFooter(), "latestBudget");
			}
		} else {
			SqlTableUtil.clearFields(getMainFooter(), "latestBudget");
		}
	}

	@Override
	public void afterFooterDelete(String tableName) {
		super.afterFooterDelete(tableName);
	}

	/**
	 * needtoUpdate true adds rows through the edit table's addRow event, and a node whose event is
	 * refused gets no row for that month. False appends straight to the data table, as on load.
	 * Afterwards saved values are restored, budgets summed and rows sorted for display by date and
	 * then item.
	 */
	public void gen_wdShowTable(boolean needtoUpdate, long pjId) {
		SqlTable tree = ejb.getTreeWithOutAmtCalc(pjId, wd.getTreeType());
		EditTable eTable = (EditTable) WebUtil.findComponent(wd.getFtableName());
		// Clears the footer grid first, so regeneration replaces rows rather than adding to them.
		SHOWebUtil.clearFooterTable(wd.getFtableName(), false);
		SqlTable topLevel = tree.genEmptyTable();
		SqlTableUtil.appendByCond(topLevel, tree, row -> {
			return tree.getInteger(row, "level") == 1;
		});
		// The grid gets one row per top-level tree node for every month from syear/smonth to
		// eyear/emonth inclusive, so diff counts months minus one. Example: 2023/11 to 2024/2
		// gives 12*1+2-11 = 3, i.e. four months of rows. The saved months stay: as the start cannot
		// pass the first saved month (laterThanFirstWd), the end reaches the last one.
		if (SHOUtil.hasData(oldData)) {
			LocalDate last = DateUtil.UDateToLocalDate(Arrays.stream(oldData.getObjectArray("tDate"))
					.map(val -> (Date) val).max((a, b) -> a.compareTo(b)).get());
			// Months compare as 12*year+month, e.g. a last saved month of 2024/10 (24298) beats an
			// end of 2024/8 (24296) and widens the range.
			if (12 * last.getYear() + last.getMonthValue() > 12 * eyear + emonth) {
				eyear = last.getYear();
				emonth = last.getMonthValue();
			}
		}
		int diff = 12 * (eyear - syear) + emonth - smonth;
		int temmonth = smonth;
		int temyear = syear;
		while (diff >= 0) {
			// A month that ends before the project's date is none of the project's months: it gets no rows.
			boolean projectMonth = tDate == null || !DateUtil.getLastDateOfMonth(temyear, temmonth).before(tDate);
			for (int rec : topLevel) {
				if (!projectMonth) {
					break;
				}
				int currentIndex = 0;
				if (needtoUpdate) {
					boolean flag = getTableModel(wd.getFtableName()).triggerTableEvent(eTable,
							ActionType.addRow);
					if (flag) {
						currentIndex = eTable.getNewIndex();
					} else {
						continue;
					}
				} else {
					currentIndex = getMainFooter().addRow();
				}
				getMainFooter().setValue(currentIndex, wd.getTreeType().getIdField(), topLevel.getLong(rec, "id"));
				getMainFooter().setValue(currentIndex, "codeId", topLevel.getLong(rec, "codeId"));
				getMainFooter().setValue(currentIndex, "treeItemNo", topLevel.getString(rec, "itemNo"));
				getMainFooter().setValue(currentIndex, wd.getTreeType().getIdField() + "LevelNo",
						topLevel.getLong(rec, "id"));
				// Each row is dated the last day of its month, so jlDates, oldData keys and the
				// budget walk all compare on month-end dates.
				getMainFooter().setValue(currentIndex, "tDate", DateUtil.getLastDateOfMonth(temyear, temmonth));

				// Set Voucher Generated
				Date curDate = DateUtil.getLastDateOfMonth(temyear, temmonth);
				if (jlDates != null && Arrays.stream(jlDates).anyMatch(t -> t.compareTo(curDate) == 0))
					getMainFooter().setValue(currentIndex, "voucherGenerated", true);
				else
					getMainFooter().setValue(currentIndex, "voucherGenerated", false);
			}
			// Rolls December into January of the next year.
			if (temmonth >= 12) {
				temmonth = 1;
				temyear++;
			} else {
				temmonth++;
			}
			diff--;
		}
		// Restoring saved rows runs before the budget walk, which sorts by item. The final sort
		// puts rows back in date order.
		re_cal_workdone();
		cal_workdone_latestbudget();

		SqlTableUtil.sort(getMainFooter(), Arrays.asList("tDate", "treeItemNo"));
		SqlTableUtil.clearFields(getMainFooter(), "itemNo");
		MacWebUtil.reloadEditTable(wd.getFtableName());
	}

	/**
	 * btn_generate rebuilds the grid through table events, and only when a project is chosen.
	 */
	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);

		String command = vae.getActionCommand();
		if (!StringLib.isEmpty(command)) {
			if (command.equals("btn_generate")) {
				long pjId = getMainData().getLong(1, "pjId");
				if (pjId > 0) {
					gen_wdShowTable(true, pjId);
				}
			}
		}
	}

	@Override
	public void beforeSave(ModuleAction action) {
		super.beforeSave(action);
	}

	@Override
	public boolean validateValue(ValidateEvent ve) {
		UIComponent component = ve.getComponent();
		String id = component.getId();
		// When a project is picked, reads its wdarId and wdapId. getModule()+"Id" picks the column
		// for this module. If a work done already exists, asks whether to load it and keeps its id
		// for dialogCallback. The value itself is still passed to the parent check.
		if ((getMTName() + "_" + "pjId").equals(id)) {
			long pjId = (long) ve.getNewValue();
			// check if workDone is generated
			List<FormatCond> appendConds = new ArrayList<>();
			appendConds.add(ErpQueryUtil.simpleCond("id", "=", String.valueOf(pjId)));
			SqlTable mainpj = ErpQueryUtil.searchWsData("pjmf", Arrays.asList(new String[] { "wdarId", "wdapId" }),
					appendConds);
			if (SHOUtil.hasData(mainpj)) {
				long wdId = mainpj.getLong(1, getModule() + "Id");
				if (wdId > 0) {
					StLookupDto dto = ejb.getRelatedWorkDone(getwdType(), pjId);
					if (dto != null) {
						WebUtil.askif("loadWorkDone",
								StrUtil.replaceStrWith$(CawGlobal.getMess("ce01_pjm.existedWorkDone"),
										new Object[] { mainpj.getString(1, "code"),
												(getwdType() == WorkDone.WorkDoneAR ? "AR" : "AP") }),
								null);
						controller.setVariable("wdId", wdId);
					}
				}
			}

		} else if (MacUtil.isIn(id, "sYear", "sMonth") && !DateLib.isEmptyDate(minDate)) {
			Date curDate = new Date();
			if (id.equals("sYear")) {
				curDate = DateUtil.getFristDateOfMonth((int) ve.getNewValue(), smonth);
			}
			if (id.equals("sMonth")) {
				curDate = DateUtil.getFristDateOfMonth(syear, (int) ve.getNewValue());
			}
			if (curDate.after(minDate)) {
				MessageUtil.postMessage(CawGlobal.getMess("ce01_pjm.laterThanFirstWd"));
				return false;
			}
		}
		return super.validateValue(ve);
	}

	/**
	 * Answers the loadWorkDone prompt. Yes runs a client script that reads the existing work done
	 * by the stored id. Any other answer drops the project choice and empties the footer and
	 * statistics.
	 */
	@Override
	public void dialogCallback(ViewActionEvent vae) {
		super.dialogCallback(vae);

		CawDialog dialog = (CawDialog) vae.getSource();
		if ("loadWorkDone".equals(dialog.getDialogName())) {
			if (dialog.getCloseStatus() == DialogStatus.YES) {
				Long wdId = (Long) controller.getVariable("wdId");
				if (wdId != null && wdId > 0) {
					FacesAssistant.getCurrentInstance()
							.execute("if(myFrame) {myFrame.triggerAction('read', { id: " + wdId.longValue() + " } );}");
				}
			} else {
				getMainData().setValue(1, "pjId", 0L);
				clearPjRelatedAttributes();
				getMainFooter().clear();
				controller.setVariable("sumTable", PjmUtil.initStatisticsTable());
			}
			WebUtil.update("wdForm");
			// Resets the stored id so a later prompt cannot reuse it.
			controller.setVariable("wdId", 0L);
		}
	}

	/**
	 * Decided by module name, while wd is decided by menu code in initialized.
	 */
	public WorkDone getwdType() {
		if (getModule().equals(WorkDone.WorkDoneAR.getModuleName()))
			return WorkDone.WorkDoneAR;
		else
			return WorkDone.WorkDoneAP;
	}

	public boolean isControlEstFields() {
		return controlEstFields;
	}

	public void setControlEstFields(boolean controlEstFields) {
		this.controlEstFields = controlEstFields;
	}

	/**
	 * Keeps the end period at or after the start. Start 2024/10 with end 2024/8 moves the end
	 * month to 10, and a start year past the end year moves the end year. A project change reloads
	 * its data, then empties the footer until rows are generated again.
	 */
	@Override
	public void valueChange(ValueChangeEvent vce) {
		UIComponent component = vce.getComponent();
		String id = component.getId();
		if ("sMonth".equals(id)) {
			if (syear >= eyear && smonth > emonth) {// if the month of start month > end month,
				emonth = smonth;
				WebUtil.update("eMonth");
			}
		} else if ((getMTName() + "_" + "pjId").equals(id)) {
			loadProjectInfo();
			getMainFooter().clear();
			WebUtil.update("wdForm");
		} else if ("sYear".equals(id)) {
			if (syear > eyear) {
				eyear = syear;
				WebUtil.update("eYear");
			}
		} else if (vce.getComponent() instanceof EditTable) {
			EditTable eTable = (EditTable) vce.getComponent();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			SqlTable myTable = eTable.getLookupResult();

			// Editing an estimate or actual amount recomputes only that row's matching total.
			if (MacUtil.isIn(eTable.getCellColumnName(), "wdEst", "vowdEst")) {
				SqlTableFormula.build(getMainFooter()).cal_formulaForOneRow("ttlwdEst", "${wdEst}+${vowdEst}",
						rowIndex);
			} else if (MacUtil.isIn(eTable.getCellColumnName(), "wd", "vowd")) {
				SqlTableFormula.build(getMainFooter()).cal_formulaForOneRow("ttlwd", "${wd}+${vowd}", rowIndex);
			} else if (eTable.getCellColumnName().equals(wd.getTreeType().getIdField())) {
				if (SHOUtil.hasData(myTable)) {
					load_account(rowIndex, myTable, eTable);
				} else {
					getMainFooter().setString(rowIndex, "levelNo", "");
				}
				eTable.fireTableRowUpdate(eTable.getCellRowid());
			}
		}
	}

	/**
	 * The first lookup result fills the edited row. Each further result adds a row through the
	 * addRow event, and results whose row event is refused are skipped. Every row gets the node
	 * id, levelNo and the lookup's assigned columns.
	 */
	public void load_account(final int rowIndex, final SqlTable sourcelist,
			final EditTable eTable) {
		List<Integer> rowIndexs = ListLib.newList();
		int currentIndex = rowIndex;

		for (int i = 1; i <= sourcelist.size(); i++) {
			if (i != 1) {
				boolean flag = getTableModel(wd.getFtableName()).triggerTableEvent(eTable,
						ActionType.addRow);
				if (flag) {
					currentIndex = eTable.getNewIndex();
				} else {
					continue;
				}
			}
			rowIndexs.add(currentIndex);
			getMainFooter().setLong(currentIndex, wd.getTreeType().getIdField(), sourcelist.getLong(i, "id"));
			getMainFooter().setValue(currentIndex, "levelNo", sourcelist.getString(i, "levelNo"));
			getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, sourcelist,
					i);
		}
	}

	/**
	 * Adding, inserting, deleting and duplicating footer rows are always refused, since rows come
	 * only from generation.
	 */
	@Override
	public boolean footerActionEnable(String tableName, int rowIndex, String columnName, String action) {
		if (action.equals("addBeforeRow") || action.equals("addRow") || action.equals("delRow")
				|| action.equals("dupRow")) {
			return false;
		}
		return super.footerActionEnable(tableName, rowIndex, columnName, action);
	}

	public int getEmonth() {
		return emonth;
	}

	public void setEmonth(int emonth) {
		this.emonth = emonth;
	}

	public Date getLastDate() {
		return DateUtil.getCloneDate(lastDate);
	}

	public void setLastDate(Date lastDate) {
		this.lastDate = lastDate;
	}

	public Date getLastDateEst() {
		return DateUtil.getCloneDate(lastDateEst);
	}

	public void setLastDateEst(Date lastDateEst) {
		this.lastDateEst = lastDateEst;
	}

	public Double getTtlwd() {
		return ttlwd;
	}

	public void setTtlwd(Double ttlwd) {
		this.ttlwd = ttlwd;
	}

	public Double getTtlwdEst() {
		return ttlwdEst;
	}

	public void setTtlwdEst(Double ttlwdEst) {
		this.ttlwdEst = ttlwdEst;
	}

	/**
	 * Chooses the title from the first menuCode request parameter. It returns an empty string when
	 * no faces context, request or parameter is present.
	 */
	public String getWorkDoneTitle() {
		if (FacesContext.getCurrentInstance() == null) {
			return "";
		}
		HttpServletRequest origRequest = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext()
				.getRequest();
		if (origRequest == null) {
			return "";
		}
		origRequest.getPathInfo();
		Map<String, String[]> map = origRequest.getParameterMap();
		String[] menuCodes = map.get("menuCode");

		if (menuCodes != null && menuCodes.length > 0) {
			if (menuCodes[0].equals("wdap")) {
				return CawGlobal.getMess("ce01_pjm.wdap");
			} else if (menuCodes[0].equals("wdar")) {
				return CawGlobal.getMess("ce01_pjm.wdar");
			} else {
				return CawGlobal.getMess("ce01_pjm.wd");
			}
		} else
			return "";
	}

	public Date gettDate() {
		return DateUtil.getCloneDate(tDate);
	}

	/**
	 * Expects a non-null date, since it is cloned.
	 */
	public void settDate(Date tDate) {
		this.tDate = (Date) tDate.clone();
	}

	public Date getMinDate() {
		return DateUtil.getCloneDate(minDate);
	}

	public void setMinDate(Date minDate) {
		this.minDate = (Date) minDate.clone();
	}

}
