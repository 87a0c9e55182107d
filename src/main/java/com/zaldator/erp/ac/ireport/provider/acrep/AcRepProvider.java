/*
 * Builds the data set for a template-driven accounting report and its cash-flow variant (report
 * type acRepcash). genIdsData adjusts the dto's dates, getReportQuery turns the dto into a
 * prtacrep5 stored-procedure call, and genSearchSql supplies the filtered search SQL that call
 * receives. adjustData then rebuilds the detail table through gen_acrept: it walks the template's
 * nature rows, inserts account rows and their parents through gen_acrept_accLvl and
 * getAddRowIndex, evaluates the user-defined formula rows and removes empty rows. The cash variant
 * swaps field and table names through getNatureName and fills its opening, closing and profit rows
 * from separate balance or report queries. The field tableCount, set by initReportStru, is the
 * stride gen_acrept_other_periods uses to split one combined multi-period result.
 */
package com.zaldator.erp.ac.ireport.provider.acrep;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.DatePart;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.SearchField;
import com.zaldator.core.share.meta.search.SearchFormatSrc;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.data.ireport.acrep.AcRepJrDto;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.ireport.MacModuleProvider;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacCalculator;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends MacModuleProvider and reads every setting from getReportDto(), which each method here
 * casts to AcRepJrDto; tableCount is the only state of its own.
 */
public class AcRepProvider extends MacModuleProvider {

	/**
	 * Number of query result tables that come before acrepc, set by initReportStru;
	 * gen_acrept_other_periods uses it as the stride between the result blocks of concatenated
	 * period queries, so it must be set before a multi-period run.
	 */
	private int tableCount = 0;

	/**
	 * Registers acrepc as a table built in code, then names the query's result tables in the order
	 * the stored procedure returns them; gen_acrept_other_periods and getCashShowProfit read
	 * results by position and rely on that order: acrep, acrept, acreptemt, acreptemudf, chacc,
	 * then acrepcashtitle for a cash report.
	 */
	public void initReportStru(CawReportDataSet reData) {

		reData.setQuery(0);
		reData.addTable("acrepc", new CawReportSqlTable());

		int i = -1;
		i = MacReportUtil.setAlias(reData, i, "acrep", "acmainreptem");
		i = MacReportUtil.setAlias(reData, i, "acrept", "chacc");
		i = MacReportUtil.setAlias(reData, i, "acreptemt", "acreptemt");
		i = MacReportUtil.setAlias(reData, i, "acreptemudf", "acreptemudf");
		i = MacReportUtil.setAlias(reData, i, "chacc", "chacc");

		// Only the cash-flow report gets a title table, and that table is then also counted in
		// tableCount.
		if (((AcRepJrDto) getReportDto()).getReportType().equals("acRepcash")) {
			i = MacReportUtil.setAlias(reData, i, "acrepcashtitle", "acrepcashtitle");
		}

		// Taken before acrepc is aliased: acrepc is filled by gen_acrepc, not read from the query,
		// so it must not widen the per-period stride.
		tableCount = i + 1;

		i = MacReportUtil.setAlias(reData, i, "acrepc", "acrepc");
	}

	/**
	 * Post-processes the raw results: gen_acrepc builds the printed filter conditions and
	 * gen_acrept rebuilds acrept from the helper tables. Sub-reports are linked and the helper
	 * tables removed only afterwards, because gen_acrept still reads them.
	 */
	@Override
	public void adjustData(CawReportDataSet reData) {
		AcRepJrDto jrDto = (AcRepJrDto) getReportDto();

		gen_acrepc(reData.getSqlResult("acrepc"), jrDto);
		// acrepcashtitle is registered only for a cash report, and gen_acrept reads it only in
		// that case.
		gen_acrept(
				reData.getSqlResult("acrep"),
				reData.getSqlResult("acrept"),
				reData.getSqlResult("acreptemt"),
				reData.getSqlResult("acreptemudf"),
				reData.getSqlResult("chacc"),
				jrDto,
				reData.getSqlResult("acrepcashtitle"));

		// Child rows are tied to the header by acrep.id = hId; acrepc is linked the same way.
		reData.assignSubReport("acrep", "acrept", new String[]{"acrep"}, "id", "hId");
		reData.assignSubReport("acrep", "acrepc", null, "id", "hId");

		reData.setColumnDesc("acrep", new String[]{"curId", "curCode", "curDesc", "curSym"},
				new String[]{"ce01_core.cur", "ce01_core.curCode", "ce01_core.curDesc", "ce01_core.curSym"});

		// Message keys for the detail columns, in the same order as the column names.
		reData.setColumnDesc("acrept", new String[]{"hId", "amt", "line", "type"},
				new String[]{"ce01_ac.acreptem", "ce01_core.amt", "ce01_ac.subttlLine", "ce01_core.type"});

		// These tables only feed gen_acrept and are not meant to reach the report output.
		reData.removeTable("acreptemt");
		reData.removeTable("acreptemudf");
		reData.removeTable("chacc");
	}

	/**
	 * The dto's dates are adjusted before the query is built, because getReportQuery turns them
	 * into stored-procedure arguments.
	 */
	@Override
	public CawReportDataSet genIdsData() {
		super.genIdsData();
		AcRepJrDto jrDto = (AcRepJrDto) getReportDto();

		FinanceUtil.resetAcRepFormulaDate(jrDto.getBeId(), jrDto, false);

		// In multi-period mode the main query covers the first period, with dates derived from
		// advSDate; gen_acrept_other_periods fetches the later periods.
		if (jrDto.isShowMultiPeriod()) {
			changeDateFields(jrDto);
		}
		MacQuery query = getReportQuery(jrDto);
		return fillAndAdjustData(query);
	}

	/**
	 * Builds one CALL statement for prtacrep5 with twenty arguments. Numbers go in unquoted and
	 * text goes through sqlStr, while the search SQL texts arrive with their quotes already
	 * doubled by genSearchSql.
	 */
	public MacQuery getReportQuery(AcRepJrDto jrDto) {
		// A search text that is not needed stays empty: the compare texts are built only with
		// requireCompare, and the gpt texts only when the matching data source is "t".
		String footerIds = genSearchSql(jrDto, false, false);
		String footer2Ids = "";
		String gptIds = "";
		String gpt2Ids = "";
		if (jrDto.isRequireCompare()) {
			footer2Ids = genSearchSql(jrDto, true, false);
		}
		if (jrDto.getDataSource().equals("t")) {
			gptIds = genSearchSql(jrDto, false, true);
		}
		if (jrDto.isRequireCompare() && jrDto.getDataSourceCompare().equals("t")) {
			gpt2Ids = genSearchSql(jrDto, true, true);
		}

		boolean isCashReport = jrDto.getReportType().equals("acRepcash");
		// Printing of account codes is switched off on the dto itself, so genDisplayCode leaves
		// codes out of the cash report.
		if (isCashReport) {
			jrDto.setPrtAccCode(false);
		}

		String sDate = DateLib.dateToString(jrDto.getsDate());
		String eDate = DateLib.dateToString(jrDto.geteDate());
		String sDateCompare = DateLib.dateToString(jrDto.getsDateCompare());
		String eDateCompare = DateLib.dateToString(jrDto.geteDateCompare());

		// The trailing semicolon lets gen_acrept_other_periods append several of these statements
		// into one query.
		String sql = "{CALL prtacrep5(" + jrDto.getBeId() + ", '" + sqlStr(jrDto.getBeIds()) + "', '" + sqlStr(jrDto.getReportType()) + "', " + jrDto.getAcreptemId()
				+ ", '" + sDate + "', '" + eDate + "', '" + sDateCompare + "', '" + eDateCompare + "', '" + sqlStr(jrDto.getDataSource()) + "', '" + sqlStr(jrDto.getDataSourceCompare())
				+ "', " + jrDto.getRepCurId() + ", '" + footerIds + "', '" + footer2Ids + "', '" + gptIds + "', '" + gpt2Ids + "', "
				+ jrDto.getAcrepextId() + ", " + jrDto.getAcrepextIdCompare() + ", " + (jrDto.isShowMultiPeriod()? 1 : 0)
				+ ", '" + sqlStr(jrDto.getRepCloseRateSource()) + "', '" + sqlStr(jrDto.getRepAvgRateSource()) + "')};";

		MacQuery query = new MacQuery();
		query.setQuery(sql);
		return query;
	}

	/**
	 * Renders any value as text, so null becomes "null", and doubles backslashes and single quotes
	 * for use inside a quoted SQL literal; for example a'b\c becomes a''b\\c.
	 */
	private static String sqlStr(Object value) {
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Returns a search's select SQL with its single quotes doubled, for the main or compare side
	 * and for the footer or gpt source; the stored procedures receive it as a quoted argument.
	 * When no search bean is available the result is an empty string.
	 */
	private String genSearchSql(AcRepJrDto jrDto, boolean isCompare, boolean isGpt) {

		String sql = "";

		List<FormatCond> filterCond = null;
		Date sDate = null;
		Date eDate = null;
		Date cDate = null;
		String stSearch = "";
		// The main side reads the plain filter, date and search-source fields of the dto, and the
		// compare side reads their compare counterparts; cDate is used only for the budget
		// condition below.
		if (isCompare == false) {

			filterCond = jrDto.getFilter().getFilterConds();

			sDate = jrDto.getsDate();
			eDate = jrDto.geteDate();
			cDate = jrDto.getcDate();

			stSearch = jrDto.getStSearchSource();
		} else {

			filterCond = jrDto.getFilterCompare().getFilterConds();

			sDate = jrDto.getsDateCompare();
			eDate = jrDto.geteDateCompare();
			cDate = jrDto.getcDateCompare();

			stSearch = jrDto.getStSearchSourceCompare();
		}

		// gpt searches always use the gptInfo source and drop the first refNo condition; because
		// of the break, no later refNo condition is removed.
		if (isGpt == true) {
			stSearch = "gptInfo";

			for (int i = 0; i < filterCond.size(); i++) {
				if (filterCond.get(i).getLeftField().equals("refNo")) {
					filterCond.remove(i);
					break;
				}
			}
		} else {
			// For other searches, the first status condition is pointed at the header status path
			// of the main source or of the compare budget source.
			for (int i = 0; i < filterCond.size(); i++) {
				if (filterCond.get(i).getLeftField().equals("status")) {
					if (isCompare == false) {
						filterCond.get(i).setLeftField("acrep.hId.maint.status");
					} else {
						filterCond.get(i).setLeftField("acrepBudt.hId.acmainbudt.status");
					}
					break;
				}
			}
		}

		SearchLocal searchEJB = MacEJBLib.getSearchEJB();
		if (searchEJB != null) {
			// A null copy is replaced by an empty list, so the business-entity condition can
			// always be added.
			List<FormatCond> appendConds = ClassLib.copyObject(filterCond);
			if (appendConds == null) {
				appendConds = new ArrayList<FormatCond>();
			}
			// With several business entities the condition is an "in" test on the beIds text and
			// the search gets beId 0; otherwise both use the single beId.
			if (jrDto.isIncMultiBe()) {
				appendConds.add(MacUtil.simpleCond("beId", "in", jrDto.getBeIds() + ""));
			} else {
				appendConds.add(MacUtil.simpleCond("beId", "=", jrDto.getBeId() + ""));
			}

			//預算資料只取截至cDate建立的記錄
			if (!isGpt && stSearch.equals("acrepBudt")) {
				appendConds.add(MacUtil.simpleCond("createDatetime", "<=", DateLib.dateToString(cDate)));
			}

			StParameter stParam = new StParameter();
			stParam.setStSearch(stSearch);
			stParam.setCheckAccess(true);
			stParam.setModuleSearch(true);
			stParam.setCheckLocked(true);
			stParam.setCheckApv(true);

			if (!jrDto.isIncMultiBe()) {
				stParam.setBeId(jrDto.getBeId());
			} else {
				stParam.setBeId(0L);
			}

			if (appendConds != null && appendConds.size() > 0) {
				stParam.setAppendConds(appendConds);
			}
			// Quotes are doubled because the text is later placed between single quotes in a CALL
			// statement; for example status = 'A' becomes status = ''A''.
			sql = searchEJB.getSelectSql(stParam).replaceAll("'", "''");
		}

		return sql;
	}

	/**
	 * Lists the main and compare filter conditions with readable field labels so the report can
	 * print them. Labels come from the acrep search format, with status given the approval-status
	 * message, and compare rows get a localized compare suffix in parentheses.
	 */
	protected void gen_acrepc(CawReportSqlTable acrepc, AcRepJrDto jrDto) {

		acrepc.addField(new SqlTableField("hId", long.class));
		acrepc.addField(new SqlTableField("leftField", String.class));
		acrepc.addField(new SqlTableField("operator", String.class));
		acrepc.addField(new SqlTableField("rightField", String.class));

		// Maps a condition field key to its localized label.
		HashMap<String, String> fieldMap = new HashMap<String, String>();
		SearchFormatSrc formatData = StLookupLib.getFormatSrc("acrep");
		if (formatData != null) {
			List<SearchField> fields = formatData.getCondFields();
			if (fields != null && fields.isEmpty() == false) {
				for (SearchField field : fields) {
					fieldMap.put(field.getKey(), CawGlobal.getMess(jrDto.getLangCode(), field.getMess()));
				}
			}
		}
		fieldMap.put("status", CawGlobal.getMess(jrDto.getLangCode(), "ce01_core.approvalStatus"));

		// Each condition becomes one row, keyed by the template id in hId.
		for (FormatCond cond : jrDto.getFilter().getFilterConds(true)) {
			int index = acrepc.addRow();
			acrepc.setValue(index, "hId", jrDto.getAcreptemId());
			acrepc.setValue(index, "leftField", fieldMap.get(cond.getLeftField()));
			acrepc.setValue(index, "rightField", cond.getRightField());
		}

		for (FormatCond cond : jrDto.getFilterCompare().getFilterConds(true)) {
			int index = acrepc.addRow();
			acrepc.setValue(index, "hId", jrDto.getAcreptemId());
			acrepc.setValue(index, "leftField", fieldMap.get(cond.getLeftField()) + "(" + CawGlobal.getMess("ce01_ac.compare") + ")");
			acrepc.setValue(index, "rightField", cond.getRightField());
		}
	}

	/**
	 * Overload for callers that have no cash title table; it passes null for that table.
	 */
	protected void gen_acrept(SqlTable acrept, SqlTable acreptemt, SqlTable acreptemudf, SqlTable chacc, AcRepJrDto jrDto) {
		gen_acrept(acrept, acreptemt, acreptemudf, chacc, jrDto, null);
	}

	/**
	 * Overload without the acrep header table, used by nested and per-period runs;
	 * gen_acrept_accLvl then applies no folder or absolute-amount settings from a header.
	 */
	protected void gen_acrept(SqlTable acrept, SqlTable acreptemt, SqlTable acreptemudf,
							  SqlTable chacc, AcRepJrDto jrDto, SqlTable acrepcashtitle) {

		gen_acrept(null, acrept, acreptemt, acreptemudf, chacc, jrDto, acrepcashtitle);
	}

	/**
	 * Rebuilds acrept as the printable detail table. The raw rows are first copied to acrept_v.
	 * Then, for each nature row of acreptemt in order, it adds cash titles, a nature heading,
	 * account rows, a subtotal and the user-defined rows placed at that nature. The user-defined
	 * formulas are then resolved and evaluated, later periods are added and empty rows are
	 * removed; the formula columns of acreptemudf are rewritten in place.
	 */
	protected void gen_acrept(SqlTable acrep, SqlTable acrept, SqlTable acreptemt, SqlTable acreptemudf,
							  SqlTable chacc, AcRepJrDto jrDto, SqlTable acrepcashtitle) {

		// A raw row is kept only in compare or multi-period mode, or when its amt is not zero;
		// without either mode, a row with amt 0 never reaches the report.
		SqlTable acrept_v = acrept.genEmptyTable();
		ITableAppend append = new TableAppendAuto(acrept_v, acrept) {
			@Override
			public boolean condition() {
				return jrDto.isRequireCompare()
						|| jrDto.isShowMultiPeriod()
						|| acrept.getValueNum(incRow, "amt") != 0;
			}
		};
		append.action();

		boolean isCashReport = jrDto.getReportType().equals("acRepcash");
		final String accNatureIdField = getNatureName(jrDto, "accNatureId");
		final String accNaturedTitleField = getNatureName(jrDto, "accNatureTitle");

		// Index on nature id over the kept raw rows; seek returns a row number above zero when a
		// nature has at least one row.
		TableStaticIndexAdapter acreptStaticIndex = new TableStaticIndexAdapter(acrept_v) {
			@Override
			public String getIndexKey() {
				return src.getValueStr(srcRow, accNatureIdField);
			}
		};
		acreptStaticIndex.action();

		// Rounded totals per nature id for each of the six amount columns; replFormula substitutes
		// them into the user-defined formulas.
		HashMap<Long, Double> subttlMap = new HashMap<Long, Double>();
		HashMap<Long, Double> subttl2Map = new HashMap<Long, Double>();
		HashMap<Long, Double> subttlDrMap = new HashMap<Long, Double>();
		HashMap<Long, Double> subttlCrMap = new HashMap<Long, Double>();
		HashMap<Long, Double> subttlDr2Map = new HashMap<Long, Double>();
		HashMap<Long, Double> subttlCr2Map = new HashMap<Long, Double>();

		int amtDeci = MacUtil.getAmtDecimal(jrDto.getBeId());
		// Row numbers in acrept of the last P&L, cash-profit, opening-cash and closing-cash rows
		// added; 0 means none, since rows start at 1.
		int showPlIndex = 0;
		int showCashProfitIndex = 0;
		int showCashOpenIndex = 0;
		int showCashEndIndex = 0;

		// accDesc starts as a copy of desc in each table that supplies or receives account rows.
		acrept.addDupCol("accDesc", "desc");
		acrept_v.addDupCol("accDesc", "desc");
		chacc.addDupCol("accDesc", "desc");

		if (acrep != null) {
			acrep.addField(new SqlTableField("hasFolderAcc", Boolean.class));
		}

		// The output is rebuilt from acrept_v, so the old rows are cleared; the added fields hold
		// layout data for each output row.
		acrept.clear();
		acrept.addField(new SqlTableField("hId", long.class));
		acrept.addField(new SqlTableField("line", String.class));
		acrept.addField(new SqlTableField("type", String.class));
		acrept.addField(new SqlTableField("accLvl", Integer.class));
		acrept.addField(new SqlTableField("upLvlAccId", long.class));
		acrept.addField(new SqlTableField("topUpLvlAccId", long.class));
		acrept.addField(new SqlTableField("isFolderAcc", Boolean.class));
		acrept.addField(new SqlTableField("accAlignment", String.class));
		acrept.addField(new SqlTableField("direction", String.class));
		acrept.addField(new SqlTableField("crp", Boolean.class));
		acrept.addField(new SqlTableField("bold", Boolean.class));
		acrept.addField(new SqlTableField("rowKey", String.class));

		// Running amounts per chart account; gen_acrept_accLvl adds child amounts into them, so a
		// parent account row carries rolled-up totals.
		chacc.addField(new SqlTableField("amt", Double.class));
		chacc.addField(new SqlTableField("amt2", Double.class));
		chacc.addField(new SqlTableField("dramt", Double.class));
		chacc.addField(new SqlTableField("cramt", Double.class));
		chacc.addField(new SqlTableField("dramt2", Double.class));
		chacc.addField(new SqlTableField("cramt2", Double.class));

		// Output rows follow the template's nature order; each nature can add cash titles, a
		// heading, account rows, a subtotal and user-defined rows, in that order.
		for (int i = 1; i <= acreptemt.size(); i++) {
			int index = 0;
			long accNatureId = acreptemt.getLong(i, accNatureIdField);

			//show cash flow title
			if (isCashReport) {
				// A cash title whose position equals this nature id goes before the nature's rows.
				// It is followed by the user-defined rows whose position matches the title's
				// position type.
				for (int k = 1; k <= acrepcashtitle.size(); k++) {
					if (acrepcashtitle.getValueStr(k, "position").equals(String.valueOf(accNatureId))) {
						index = acrept.addRow();
						acrept.setValue(index, "hId", jrDto.getAcreptemId());
						acrept.setValue(index, "line", "");
						acrept.setValue(index, "type", "nature");
						acrept.setValue(index, accNatureIdField, accNatureId);
						acrept.setValue(index, "accCode", MacUtil.getI18nValueStr(acrepcashtitle, getNatureName(jrDto, "acrepcashtitle"), k, "title"));
						acrept.setValue(index, "bold", acrepcashtitle.getBoolean(k, "bold"));
						acrept.setValue(index, "rowKey", "nature" + "^v^" + accNatureId);

						for (int j = 1; j <= acreptemudf.size(); j++) {
							if (acreptemudf.getValueStr(j, "position").equals(
									FinanceUtil.getCashTitlePositionType(acrepcashtitle.getValueStr(k, "code")))) {
								index = acrept.addRow();
								acrept.setValue(index, "hId", jrDto.getAcreptemId());
								acrept.setValue(index, "line", acreptemudf.getValue(j, "line"));
								acrept.setValue(index, "type", "udfsubtotal");
								acrept.setValue(index, accNatureIdField, accNatureId);
								acrept.setValue(index, "accCode", acreptemudf.getValue(j, "code"));
								acrept.setValue(index, "accDesc", MacUtil.getI18nValueStr(acreptemudf, getNatureName(jrDto, "acreptemudf"), j, "title"));
								if (isCashReport) {
									acrept.setValue(index, "bold", acreptemudf.getBoolean(j, "bold"));
								} else {
									acrept.setValue(index, "bold", true);
								}
								acrept.setValue(index, "direction", "");
								acrept.setValue(index, "crp", acreptemudf.getValue(j, "crp"));
								acrept.setValue(index, "amt", 0);
								acrept.setValue(index, "amt2", 0);
								acrept.setValue(index, "dramt", 0);
								acrept.setValue(index, "cramt", 0);
								acrept.setValue(index, "dramt2", 0);
								acrept.setValue(index, "cramt2", 0);
								acrept.setValue(index, "rowKey", getNatureName(jrDto, "acreptemudf") + "." + acreptemudf.getLong(j, "id"));

								// Special rows take their amounts from outside the formulas:
								// profit from another template's report, and opening or closing
								// cash from balances for both the main and compare periods.
								if (acreptemudf.getBoolean(j, "showProfit")) {
									getCashShowProfit(acreptemudf, j, acrept, index, jrDto);
									showCashProfitIndex = index;
								} else if (acreptemudf.getBoolean(j, "showCashAtBegin")) {
									getCashFlowBal(acrept, index, jrDto, false, true);
									getCashFlowBal(acrept, index, jrDto, true, true);
									showCashOpenIndex = index;
								} else if (acreptemudf.getBoolean(j, "showCashAtEnd")) {
									getCashFlowBal(acrept, index, jrDto, false, false);
									getCashFlowBal(acrept, index, jrDto, true, false);
									showCashEndIndex = index;
								}
							}
						}
					}
				}
			}

			// A nature with no raw row gets no heading, account rows or subtotal, only zero
			// totals.
			if (acreptStaticIndex.seek(String.valueOf(accNatureId)) > 0) {
				if (!isCashReport) {
					index = acrept.addRow();
					acrept.setValue(index, "hId", jrDto.getAcreptemId());
					acrept.setValue(index, "line", "");
					acrept.setValue(index, "type", "nature");
					acrept.setValue(index, accNatureIdField, acreptemt.getValue(i, accNatureIdField));
					acrept.setValue(index, "accCode", acreptemt.getValue(i, accNaturedTitleField));
					acrept.setValue(index, "rowKey", "nature" + "^v^" + acrept.getLong(index, accNatureIdField));
				}

				// Totals are summed from the raw amounts and rounded once at the end; with amtDeci
				// 2, rows of 10.004 and 5.003 sum to 15.007 and give 15.01.
				double total = 0.0;
				double total2 = 0.0;
				double totaldr = 0.0;
				double totalcr = 0.0;
				double totaldr2 = 0.0;
				double totalcr2 = 0.0;
				for (int j = 1; j <= acrept_v.size(); j++) {
					if (acrept_v.getLong(j, accNatureIdField) == accNatureId) {
						// Inserts the account row and its parent rows. The raw amount is still
						// added to the nature total even when gen_acrept_accLvl finds no chart
						// account for it.
						gen_acrept_accLvl(acrep, acrept_v, j, acrept, chacc, acreptemt, i, jrDto);
						total += acrept_v.getValueNum(j, "amt");
						total2 += acrept_v.getValueNum(j, "amt2");
						totaldr += acrept_v.getValueNum(j, "dramt");
						totalcr += acrept_v.getValueNum(j, "cramt");
						totaldr2 += acrept_v.getValueNum(j, "dramt2");
						totalcr2 += acrept_v.getValueNum(j, "cramt2");
					}
				}
				total = MathLib.round(total, amtDeci);
				total2 = MathLib.round(total2, amtDeci);
				totaldr = MathLib.round(totaldr, amtDeci);
				totalcr = MathLib.round(totalcr, amtDeci);
				totaldr2 = MathLib.round(totaldr2, amtDeci);
				totalcr2 = MathLib.round(totalcr2, amtDeci);

				// Empty natures get zero totals in the else branch, so every nature reference in a
				// formula resolves to a number.
				subttlMap.put(accNatureId, total);
				subttl2Map.put(accNatureId, total2);
				subttlDrMap.put(accNatureId, totaldr);
				subttlCrMap.put(accNatureId, totalcr);
				subttlDr2Map.put(accNatureId, totaldr2);
				subttlCr2Map.put(accNatureId, totalcr2);

				// The cash subtotal row is typed account but has an empty accCode, so the later
				// cleanup of coded cash account rows keeps it. Other reports add a subtotal only
				// when the template asks for one.
				if (isCashReport) {
					index = acrept.addRow();
					acrept.setValue(index, "hId", jrDto.getAcreptemId());
					acrept.setValue(index, "line", "");
					acrept.setValue(index, "type", "account");
					acrept.setValue(index, accNatureIdField, acreptemt.getValue(i, accNatureIdField));
					acrept.setValue(index, "accCode", "");
					acrept.setValue(index, "accDesc", MacUtil.getI18nValueStr(acreptemt, getNatureName(jrDto, "acreptemt"), i, accNaturedTitleField));
					acrept.setValue(index, "rowKey", "account_subtotal" + "^v^" + acreptemt.getValue(i, accNatureIdField));
					acrept.setValue(index, "direction", acreptemt.getValue(i, "direction"));
					acrept.setValue(index, "crp", acreptemt.getValue(i, "crp"));
					acrept.setValue(index, "amt", total);
					acrept.setValue(index, "amt2", total2);
					acrept.setValue(index, "dramt", totaldr);
					acrept.setValue(index, "cramt", totalcr);
					acrept.setValue(index, "dramt2", totaldr2);
					acrept.setValue(index, "cramt2", totalcr2);
				} else if (acreptemt.getBoolean(i, "subttlRequired")) {
					index = acrept.addRow();
					acrept.setValue(index, "hId", jrDto.getAcreptemId());
					acrept.setValue(index, "line", acreptemt.getValue(i, "subttlLine"));
					acrept.setValue(index, "type", "subtotal");
					acrept.setValue(index, accNatureIdField, accNatureId);
					acrept.setValue(index, "bold", true);
					acrept.setValue(index, "rowKey", "subtotal" + "^v^" + accNatureId);
					acrept.setValue(index, "accDesc", MacUtil.getI18nValueStr(acreptemt, getNatureName(jrDto, "acreptemt"), i, "subttlTitle"));
					acrept.setValue(index, "direction", acreptemt.getValue(i, "direction"));
					acrept.setValue(index, "crp", acreptemt.getValue(i, "crp"));
					acrept.setValue(index, "amt", total);
					acrept.setValue(index, "amt2", total2);
					acrept.setValue(index, "dramt", totaldr);
					acrept.setValue(index, "cramt", totalcr);
					acrept.setValue(index, "dramt2", totaldr2);
					acrept.setValue(index, "cramt2", totalcr2);
				}
			} else {
				subttlMap.put(accNatureId, 0.0);
				subttl2Map.put(accNatureId, 0.0);
				subttlDrMap.put(accNatureId, 0.0);
				subttlCrMap.put(accNatureId, 0.0);
				subttlDr2Map.put(accNatureId, 0.0);
				subttlCr2Map.put(accNatureId, 0.0);
			}

			// A user-defined row goes after this nature when its position is the nature id, or for
			// cash the position type derived from it. Such rows start at zero and get their
			// amounts later from formulas or special sources.
			for (int k = 1; k <= acreptemudf.size(); k++) {
				if ((!isCashReport && acreptemudf.getValueStr(k, "position").equals(String.valueOf(accNatureId)))
						|| (isCashReport && acreptemudf.getValueStr(k, "position").equals(FinanceUtil.getCashNaturePositionType(String.valueOf(accNatureId))))
						) {
					index = acrept.addRow();
					acrept.setValue(index, "hId", jrDto.getAcreptemId());
					acrept.setValue(index, "line", acreptemudf.getValue(k, "line"));
					acrept.setValue(index, "type", "udfsubtotal");
					acrept.setValue(index, accNatureIdField, accNatureId);
					acrept.setValue(index, "accCode", acreptemudf.getValue(k, "code"));
					acrept.setValue(index, "accDesc", MacUtil.getI18nValueStr(acreptemudf, getNatureName(jrDto, "acreptemudf"), k, "title"));
					if (isCashReport) {
						acrept.setValue(index, "bold", acreptemudf.getBoolean(k, "bold"));
					} else {
						acrept.setValue(index, "bold", true);
					}
					acrept.setValue(index, "direction", "");
					acrept.setValue(index, "crp", acreptemudf.getValue(k, "crp"));
					acrept.setValue(index, "amt", 0);
					acrept.setValue(index, "amt2", 0);
					acrept.setValue(index, "dramt", 0);
					acrept.setValue(index, "cramt", 0);
					acrept.setValue(index, "dramt2", 0);
					acrept.setValue(index, "cramt2", 0);
					acrept.setValue(index, "rowKey", getNatureName(jrDto, "acreptemudf") + "." + acreptemudf.getLong(k, "id"));

					// A P&L row gets its main and compare amounts from closing balances through
					// getPL.
					if (!isCashReport) {
						if (acreptemudf.getBoolean(k, "showPl")) {
							getPL(acrept, index, jrDto, false);
							getPL(acrept, index, jrDto, true);
							showPlIndex = index;
						}
					} else if (acreptemudf.getBoolean(k, "showProfit")) {
						getCashShowProfit(acreptemudf, k, acrept, index, jrDto);
						showCashProfitIndex = index;
					} else if (acreptemudf.getBoolean(k, "showCashAtBegin")) {
						getCashFlowBal(acrept, index, jrDto, false, true);
						getCashFlowBal(acrept, index, jrDto, true, true);
						showCashOpenIndex = index;
					} else if (acreptemudf.getBoolean(k, "showCashAtEnd")) {
						getCashFlowBal(acrept, index, jrDto, false, false);
						getCashFlowBal(acrept, index, jrDto, true, false);
						showCashEndIndex = index;
					}
				}
			}
		}

		// Each amount column needs its own copy of the formula text, because a different set of
		// subtotals is substituted into each.
		acreptemudf.addDupCol("formula", "formula2");
		acreptemudf.addDupCol("formula", "formulaDr");
		acreptemudf.addDupCol("formula", "formulaCr");
		acreptemudf.addDupCol("formula", "formulaDr2");
		acreptemudf.addDupCol("formula", "formulaCr2");

		// Special rows expose their computed amounts as formula text, so other rows can refer to
		// them; if no such row was recorded, the text is 0.0. All other rows have their nature
		// references replaced by subtotals.
		for (int k = 1; k <= acreptemudf.size(); k++) {
			if ((!isCashReport && acreptemudf.getBoolean(k, "showPl"))
					|| (isCashReport && (acreptemudf.getBoolean(k, "showProfit") || acreptemudf.getBoolean(k, "showCashAtBegin")
					|| acreptemudf.getBoolean(k, "showCashAtEnd")))
					) {
				// Every special row of one kind takes the amounts of the last row of that kind
				// that was added.
				int showIndex = showPlIndex;

				if (isCashReport) {
					if (acreptemudf.getBoolean(k, "showProfit")) {
						showIndex = showCashProfitIndex;
					} else if (acreptemudf.getBoolean(k, "showCashAtBegin")) {
						showIndex = showCashOpenIndex;
					} else if (acreptemudf.getBoolean(k, "showCashAtEnd")) {
						showIndex = showCashEndIndex;
					}
				}

				if (showIndex > 0) {
					acreptemudf.setValue(k, "formula", acrept.getValue(showIndex, "amt"));
					acreptemudf.setValue(k, "formula2", acrept.getValue(showIndex, "amt2"));
					acreptemudf.setValue(k, "formulaDr", acrept.getValue(showIndex, "dramt"));
					acreptemudf.setValue(k, "formulaCr", acrept.getValue(showIndex, "cramt"));
					acreptemudf.setValue(k, "formulaDr2", acrept.getValue(showIndex, "dramt2"));
					acreptemudf.setValue(k, "formulaCr2", acrept.getValue(showIndex, "cramt2"));
				} else {
					acreptemudf.setValue(k, "formula", "0.0");
					acreptemudf.setValue(k, "formula2", "0.0");
					acreptemudf.setValue(k, "formulaDr", "0.0");
					acreptemudf.setValue(k, "formulaCr", "0.0");
					acreptemudf.setValue(k, "formulaDr2", "0.0");
					acreptemudf.setValue(k, "formulaCr2", "0.0");
				}
			} else {
				replFormula(acreptemudf, k, "formula", subttlMap, jrDto);
				replFormula(acreptemudf, k, "formula2", subttl2Map, jrDto);
				replFormula(acreptemudf, k, "formulaDr", subttlDrMap, jrDto);
				replFormula(acreptemudf, k, "formulaCr", subttlCrMap, jrDto);
				replFormula(acreptemudf, k, "formulaDr2", subttlDr2Map, jrDto);
				replFormula(acreptemudf, k, "formulaCr2", subttlCr2Map, jrDto);
			}
		}

		// Ten passes over every ordered pair of rows inline one row's formula wherever another row
		// refers to its code, which resolves chains of references. For example, with A = [B]+1 and
		// B = 500.0, A becomes (500.0)+1. References still left after ten passes, such as a cycle,
		// stay in the text that calcFormula receives.
		for (int loop = 0; loop < 10; loop++) {
			for (int k = 1; k <= acreptemudf.size(); k++) {
				for (int m = 1; m <= acreptemudf.size(); m++) {
					if (k != m) {
						loopFormula(acreptemudf, k, m, "formula");
						loopFormula(acreptemudf, k, m, "formula2");
						loopFormula(acreptemudf, k, m, "formulaDr");
						loopFormula(acreptemudf, k, m, "formulaCr");
						loopFormula(acreptemudf, k, m, "formulaDr2");
						loopFormula(acreptemudf, k, m, "formulaCr2");
					}
				}
			}
		}

		// Evaluates each row that is not a special row for this report type. The rounded results
		// go into the acrept row with the same rowKey, and that row's code is cleared.
		for (int k = 1; k <= acreptemudf.size(); k++) {
			if ((isCashReport || !acreptemudf.getBoolean(k, "showPl"))
					&& (!isCashReport || !(acreptemudf.getBoolean(k, "showProfit") || acreptemudf.getBoolean(k, "showCashAtBegin") || acreptemudf.getBoolean(k, "showCashAtEnd")))) {
				double myValue = calcFormula(acreptemudf.getValueStr(k, "formula"));
				double myValue2 = calcFormula(acreptemudf.getValueStr(k, "formula2"));
				double myValueDr = calcFormula(acreptemudf.getValueStr(k, "formulaDr"));
				double myValueCr = calcFormula(acreptemudf.getValueStr(k, "formulaCr"));
				double myValueDr2 = calcFormula(acreptemudf.getValueStr(k, "formulaDr2"));
				double myValueCr2 = calcFormula(acreptemudf.getValueStr(k, "formulaCr2"));

				for (int i = 1; i <= acrept.size(); i++) {
					if (acrept.getValueStr(i, "rowKey").equals(getNatureName(jrDto, "acreptemudf") + "." + acreptemudf.getLong(k, "id"))) {
						acrept.setValue(i, "accCode", "");
						acrept.setValue(i, "amt", MathLib.round(myValue, amtDeci));
						acrept.setValue(i, "amt2", MathLib.round(myValue2, amtDeci));
						acrept.setValue(i, "dramt", MathLib.round(myValueDr, amtDeci));
						acrept.setValue(i, "cramt", MathLib.round(myValueCr, amtDeci));
						acrept.setValue(i, "dramt2", MathLib.round(myValueDr2, amtDeci));
						acrept.setValue(i, "cramt2", MathLib.round(myValueCr2, amtDeci));
					}
				}
			}
		}

		// Added only after all amounts are final, so each period's values can be matched by
		// rowKey.
		if (jrDto.isShowMultiPeriod()) {
			gen_acrept_other_periods(acrept, jrDto);
		}

		//判斷是否沒交易且沒金額
		if (!isCashReport) {
			// The P&L row is dropped when its main and compare amounts are zero in every shown
			// period. This runs before the backward loops, so its stored row number is still
			// valid.
			if (showPlIndex != 0) {
				if (chkAmtZero(jrDto, acrept, showPlIndex, "amt") && chkAmtZero(jrDto, acrept, showPlIndex, "amt2")) {
					acrept.deleteRow(showPlIndex);
				}
			}
			if (jrDto.isShowMultiPeriod()) {
				List<Long> natureIdList = ListLib.newList();
				// Walks backward so that deleting a row does not shift rows still to be visited;
				// it collects the natures that keep at least one account row.
				for (int i = acrept.size(); i >= 1; i--) {
					if (acrept.getValueStr(i, "type").equals("account")) {
						if (chkAmtZero(jrDto, acrept, i, "amt") && chkAmtZero(jrDto, acrept, i, "amt2")) {
							acrept.deleteRow(i);
						} else {
							natureIdList.add(acrept.getLong(i, accNatureIdField));
						}
					}
				}

				// Headings and subtotals of natures whose account rows were all deleted are
				// removed next.
				for (int i = acrept.size(); i >= 1; i--) {
					if (MacUtil.isIn(acrept.getValueStr(i, "type"), new String[]{"nature", "subtotal"})) {
						if (!natureIdList.contains(acrept.getLong(i, accNatureIdField))) {
							acrept.deleteRow(i);
						}
					}
				}
			}
		} else {
			// The profit row is deleted before the closing-cash row is checked using its own
			// stored index. A closing index greater than the profit index is then moved up by one
			// row.
			if (showCashProfitIndex != 0) {
				if (chkAmtZero(jrDto, acrept, showCashProfitIndex, "amt") && chkAmtZero(jrDto, acrept, showCashProfitIndex, "amt2")) {
					acrept.deleteRow(showCashProfitIndex);
					if (showCashEndIndex > showCashProfitIndex) {
						showCashEndIndex--;
					}
				}
			}
			if (showCashEndIndex != 0) {
				if (chkAmtZero(jrDto, acrept, showCashEndIndex, "amt") && chkAmtZero(jrDto, acrept, showCashEndIndex, "amt2")) {
					acrept.deleteRow(showCashEndIndex);
				}
			}

			//刪除有accCode的account行，只保留小計行
			for (int i = acrept.size(); i >= 1; i--) {
				if (acrept.getValueStr(i, "type").equals("account")) {
					// Only rows inserted from account data carry a code here; cash subtotal rows
					// have an empty accCode and stay.
					if (!acrept.getValueStr(i, "accCode").isEmpty()) {
						acrept.deleteRow(i);
					}
				}
			}
		}

		//表頭記錄是否含有多綱目科目
		if (acrep != null) {
			// Sets hasFolderAcc on each header row that owns at least one folder account row,
			// matching acrept.hId to the header id.
			for (int i : acrep) {
				long id = acrep.getLong(i, "id");
				boolean hasFolderAcc = false;
				for (int j : acrept) {
					if (acrept.getLong(j, "hId") == id) {
						if (acrept.getValueStr(j, "type").equals("account")) {
							if (acrept.getBoolean(j, "isFolderAcc")) {
								hasFolderAcc = true;
								break;
							}
						}
					}
				}
				acrep.setValue(i, "hasFolderAcc", hasFolderAcc);
			}
		}

		// Display codes are built last, so they use the indented text of the rows that survived.
		genDisplayCode(jrDto, acrept);
	}

	/**
	 * For one raw row, records its amounts on the chart account and inserts the account's own row,
	 * unless only top accounts are shown. It then climbs the parent chain, adding the raw amounts
	 * to each ancestor and either updating that ancestor's row or inserting a new one. prtAccLvl
	 * selects the levels shown: low shows only accounts with rows, top only level-1 totals,
	 * topAndLow both, and all every level.
	 */
	private void gen_acrept_accLvl(SqlTable acrep, SqlTable acrept_v, int index_v, SqlTable acrept,
								   SqlTable chacc, SqlTable acreptemt, int index_i, AcRepJrDto jrDto) {

		final String accNatureIdField = getNatureName(jrDto, "accNatureId");
		// Without a header table, amtType is empty and isAbs is false, so the folder crp override
		// below never applies.
		String amtType = acrep != null ? acrep.getValueStr(1, "amtType") : "";
		boolean isAbs = acrep != null && acrep.getBoolean(1, "isAbs");
		String prtAccLvl = acreptemt.getString(index_i, "accLvl");
		// Group accounts count as folder accounts only when upper levels are shown as rows of
		// their own.
		boolean hasFolderAcc = MacUtil.isIn(prtAccLvl, new String[]{"all", "topAndLow"});
		boolean crp = acreptemt.getBoolean(index_i, "crp");
		// crp for folder rows under drcr: true unless the nature's direction is debit.
		boolean folderAccNatureCrp = !acreptemt.getValueStr(index_i, "direction").equals("debit");
		String accAlignment = acreptemt.getValueStr(index_i, "accAlignment");
		int amtDeci = MacUtil.getAmtDecimal(jrDto.getBeId());

		// An account missing from the chart yields -1 and adds no row at all.
		int accIndex = MacSqlTableLib.seek(chacc, new String[]{"accId"}, acrept_v, index_v);
		if (accIndex == -1) {
			return;
		}

		chacc.setValue(accIndex, "amt", acrept_v.getValueNum(index_v, "amt"));
		chacc.setValue(accIndex, "amt2", acrept_v.getValueNum(index_v, "amt2"));
		chacc.setValue(accIndex, "dramt", acrept_v.getValueNum(index_v, "dramt"));
		chacc.setValue(accIndex, "cramt", acrept_v.getValueNum(index_v, "cramt"));
		chacc.setValue(accIndex, "dramt2", acrept_v.getValueNum(index_v, "dramt2"));
		chacc.setValue(accIndex, "cramt2", acrept_v.getValueNum(index_v, "cramt2"));

		// Level 1 is the top of the chart; for such an account, its own row is the only row added.
		int accLvl = chacc.getInteger(accIndex, "accLvl");
		boolean isTop = accLvl == 1;

		int childIndex = acrept.size(); //用於同個父節點入表才不會重

		// The account's own row is skipped only when the template shows top accounts and this
		// account is below level 1.
		if (isTop || !prtAccLvl.equals("top")) {
			int index = getAddRowIndex(acreptemt, index_i, chacc, accIndex, acrept, jrDto, 0);
			childIndex = index;
			acrept.addRow(index);
			// Copies the raw row's values first; the layout fields that follow overwrite them.
			SqlTableLib.copyRow(index_v, acrept_v, index, acrept);
			acrept.setValue(index, "hId", jrDto.getAcreptemId());
			acrept.setValue(index, "line", "");
			acrept.setValue(index, "type", "account");
			acrept.setValue(index, "accLvl", chacc.getValue(accIndex, "accLvl"));
			acrept.setValue(index, "upLvlAccId", chacc.getLong(accIndex, "upLvlAccId"));
			acrept.setValue(index, "topUpLvlAccId", chacc.getLong(accIndex, "topUpLvlAccId"));
			acrept.setValue(index, "isFolderAcc", hasFolderAcc && chacc.getBoolean(accIndex, "groupAcc"));
			acrept.setValue(index, "accAlignment", accAlignment);
			// The indent from getLvlStr prefixes both the description and the code, and the rowKey
			// is built from the indented code.
			acrept.setValue(index, "accDesc", getLvlStr(prtAccLvl, accLvl, acrept.getBoolean(index, "isFolderAcc"),
					accAlignment) + MacUtil.getI18nValueStr(acrept, "chacc", index, "desc"));
			acrept.setValue(index, "accCode", getLvlStr(prtAccLvl, accLvl, acrept.getBoolean(index, "isFolderAcc"),
					accAlignment) + acrept.getValueStr(index, "accCode"));
			acrept.setValue(index, "direction", chacc.getValue(accIndex, "direction"));
			acrept.setValue(index, "crp", crp);
			acrept.setValue(index, "rowKey", "account" + "^v^" + acrept.getValueStr(index, "accCode"));
			// For folder rows with absolute amounts, crp follows the nature direction under drcr
			// and the account's own direction under balDir.
			if (isAbs && acrept.getBoolean(index, "isFolderAcc")) {
				if (amtType.equals("drcr")) {
					acrept.setValue(index, "crp", folderAccNatureCrp);
				} else if (amtType.equals("balDir")) {
					boolean folderAccCrp = !chacc.getValueStr(accIndex, "direction").equals("debit");
					acrept.setValue(index, "crp", folderAccCrp);
				}
			}
		}

		// A top account has no parents, and low shows no parent rows, so the climb stops here.
		if (isTop || prtAccLvl.equals("low")) {
			return;
		}

		// accLvl counts down as accIndex moves to the parent, so each pass handles the ancestor
		// one level up, whose level is accLvl - 1.
		for (; accLvl > 1; accLvl--) {

			// The raw amount is added to the parent's running chart amounts, so a newly inserted
			// parent row shows the sum of the children seen so far.
			if (chacc.getLong(accIndex, "upLvlAccId") != 0) {
				long upLvlAccId = chacc.getLong(accIndex, "upLvlAccId");
				for (int i = 1; i <= chacc.size(); i++) {
					if (chacc.getLong(i, "accId") == upLvlAccId) {
						accIndex = i;
						break;
					}
				}

				double amt = MathLib.round(acrept_v.getValueNum(index_v, "amt") + chacc.getValueNum(accIndex, "amt"), amtDeci);
				double amt2 = MathLib.round(acrept_v.getValueNum(index_v, "amt2") + chacc.getValueNum(accIndex, "amt2"), amtDeci);
				double dramt = MathLib.round(acrept_v.getValueNum(index_v, "dramt") + chacc.getValueNum(accIndex, "dramt"), amtDeci);
				double cramt = MathLib.round(acrept_v.getValueNum(index_v, "cramt") + chacc.getValueNum(accIndex, "cramt"), amtDeci);
				double dramt2 = MathLib.round(acrept_v.getValueNum(index_v, "dramt2") + chacc.getValueNum(accIndex, "dramt2"), amtDeci);
				double cramt2 = MathLib.round(acrept_v.getValueNum(index_v, "cramt2") + chacc.getValueNum(accIndex, "cramt2"), amtDeci);

				chacc.setValue(accIndex, "amt", amt);
				chacc.setValue(accIndex, "amt2", amt2);
				chacc.setValue(accIndex, "dramt", dramt);
				chacc.setValue(accIndex, "cramt", cramt);
				chacc.setValue(accIndex, "dramt2", dramt2);
				chacc.setValue(accIndex, "cramt2", cramt2);
			}

			boolean hasAccRecord = false;

			long accNatureId = chacc.getLong(accIndex, accNatureIdField);
			long upLvlAccId = chacc.getLong(accIndex, "upLvlAccId");
			long topUpLvlAccId = chacc.getLong(accIndex, "topUpLvlAccId");
			long accId = chacc.getLong(accIndex, "accId");

			// If a row for this ancestor already exists, the raw amount is added to it; for
			// example, children of 100 and 50 under one parent first insert the parent with 100,
			// then raise it to 150.
			for (int i : acrept) {
				if (acrept.getLong(i, accNatureIdField) == accNatureId
						&& acrept.getLong(i, "topUpLvlAccId") == topUpLvlAccId
						&& acrept.getLong(i, "upLvlAccId") == upLvlAccId
						&& acrept.getLong(i, "accId") == accId) {

					double amt = MathLib.round(acrept_v.getValueNum(index_v, "amt") + acrept.getValueNum(i, "amt"), amtDeci);
					double amt2 = MathLib.round(acrept_v.getValueNum(index_v, "amt2") + acrept.getValueNum(i, "amt2"), amtDeci);
					double dramt = MathLib.round(acrept_v.getValueNum(index_v, "dramt") + acrept.getValueNum(i, "dramt"), amtDeci);
					double cramt = MathLib.round(acrept_v.getValueNum(index_v, "cramt") + acrept.getValueNum(i, "cramt"), amtDeci);
					double dramt2 = MathLib.round(acrept_v.getValueNum(index_v, "dramt2") + acrept.getValueNum(i, "dramt2"), amtDeci);
					double cramt2 = MathLib.round(acrept_v.getValueNum(index_v, "cramt2") + acrept.getValueNum(i, "cramt2"), amtDeci);
					acrept.setValue(i, "amt", amt);
					acrept.setValue(i, "amt2", amt2);
					acrept.setValue(i, "dramt", dramt);
					acrept.setValue(i, "cramt", cramt);
					acrept.setValue(i, "dramt2", dramt2);
					acrept.setValue(i, "cramt2", cramt2);

					hasAccRecord = true;
					break;
				}
			}

			if (hasAccRecord) {
				continue;
			}

			// Except under all, only the level-1 ancestor, reached when accLvl is 2, gets a row;
			// the amounts of skipped levels still accumulate in chacc.
			if (accLvl != 2 && !prtAccLvl.equals("all")) {
				continue;
			}

			// childIndex moves to the new row, so the next ancestor is placed relative to it.
			int index = getAddRowIndex(acreptemt, index_i, chacc, accIndex, acrept, jrDto, childIndex);
			childIndex = index;
			acrept.addRow(index);
			acrept.setValue(index, "hId", jrDto.getAcreptemId());
			acrept.setValue(index, "line", "");
			acrept.setValue(index, "type", "account");
			acrept.setValue(index, "accLvl", chacc.getValue(accIndex, "accLvl"));
			acrept.setValue(index, accNatureIdField, chacc.getValue(accIndex, accNatureIdField));
			acrept.setValue(index, "accId", chacc.getValue(accIndex, "accId"));
			acrept.setValue(index, "isFolderAcc", hasFolderAcc && chacc.getBoolean(accIndex, "groupAcc"));
			acrept.setValue(index, "accCode", getLvlStr(prtAccLvl, accLvl - 1, acrept.getBoolean(index, "isFolderAcc"),
					accAlignment) + chacc.getValueStr(accIndex, "accCode"));
			acrept.setValue(index, "accAlignment", accAlignment);
			acrept.setValue(index, "accDesc", getLvlStr(prtAccLvl, accLvl - 1, acrept.getBoolean(index, "isFolderAcc"),
					accAlignment) + MacUtil.getI18nValueStr(chacc, "chacc", accIndex, "desc"));
			acrept.setValue(index, "upLvlAccId", chacc.getValue(accIndex, "upLvlAccId"));
			acrept.setValue(index, "topUpLvlAccId", chacc.getValue(accIndex, "topUpLvlAccId"));
			acrept.setValue(index, "direction", chacc.getValue(accIndex, "direction"));
			acrept.setValue(index, "crp", crp);
			acrept.setValue(index, "amt", chacc.getValueNum(accIndex, "amt"));
			acrept.setValue(index, "amt2", chacc.getValueNum(accIndex, "amt2"));
			acrept.setValue(index, "dramt", chacc.getValueNum(accIndex, "dramt"));
			acrept.setValue(index, "cramt", chacc.getValueNum(accIndex, "cramt"));
			acrept.setValue(index, "dramt2", chacc.getValueNum(accIndex, "dramt2"));
			acrept.setValue(index, "cramt2", chacc.getValueNum(accIndex, "cramt2"));
			acrept.setValue(index, "rowKey", "account" + "^v^" + acrept.getValueStr(index, "accCode"));
			if (isAbs && acrept.getBoolean(index, "isFolderAcc")) {
				if (amtType.equals("drcr")) {
					acrept.setValue(index, "crp", folderAccNatureCrp);
				} else if (amtType.equals("balDir")) {
					boolean folderAccCrp = !chacc.getValueStr(accIndex, "direction").equals("debit");
					acrept.setValue(index, "crp", folderAccCrp);
				}
			}
		}
	}

	/**
	 * Chooses the insert position for a new account row. Only all and topAndLow place rows
	 * relative to their parent; every other level appends. belowChildAcc puts parents after their
	 * children and aboveChildAcc before them, and folder accounts go next to the last row inserted
	 * for the same raw row.
	 */
	private int getAddRowIndex(SqlTable acreptemt, int index_i, SqlTable chacc, int accIndex,
							   SqlTable acrept, AcRepJrDto jrDto, int childIndex) {

		final String accNatureIdField = getNatureName(jrDto, "accNatureId");
		String prtAccLvl = acreptemt.getString(index_i, "accLvl");
		String pAccPosition = acreptemt.getString(index_i, "pAccPosition");

		if (!MacUtil.isIn(prtAccLvl, new String[]{"all", "topAndLow"})) {
			return acrept.size() + 1;
		}

		// Maps each account id to its last account row in acrept; a later row with the same id
		// replaces an earlier one.
		Map<Long, Integer> accIdRecMap = new HashMap<Long, Integer>();
		for (int i = 1; i <= acrept.size(); i++) {
			long accId = acrept.getLong(i, "accId");
			if (acrept.getValueStr(i, "type").equals("account") && accId > 0) {
				accIdRecMap.put(accId, i);
			}
		}

		int accLvl = chacc.getInteger(accIndex, "accLvl");

		long accNatureId = chacc.getLong(accIndex, accNatureIdField);
		boolean groupAcc = chacc.getBoolean(accIndex, "groupAcc");
		boolean isFolderAcc = MacUtil.isIn(prtAccLvl, new String[]{"all", "topAndLow"}) ? groupAcc : false;
		long upLvlAccId = chacc.getLong(accIndex, "upLvlAccId");
		long topUpLvlAccId = chacc.getLong(accIndex, "topUpLvlAccId");
		long accId = chacc.getLong(accIndex, "accId");

		boolean isAll = MacUtil.isIn(prtAccLvl, new String[]{"all"});
		boolean isTopAndLow = MacUtil.isIn(prtAccLvl, new String[]{"topAndLow"});

		// Under all, the anchor is the direct upper account; under topAndLow, it is the top
		// account.
		long parentNodeAccId = isAll ? upLvlAccId : topUpLvlAccId;

		if (pAccPosition.equals("belowChildAcc")) {
			if (isFolderAcc) {
				// A folder parent goes right after the child just inserted.
				return childIndex + 1;
			}

			// Inserting at the parent's own row pushes the parent down, so the new row lands
			// directly above it.
			if (accIdRecMap.containsKey(parentNodeAccId)) {
				return ConvertLib.toInteger(accIdRecMap.get(parentNodeAccId));
			}

			// Otherwise the scan goes upward from the top account's row, looking for a row of the
			// same nature and top account whose level is one less than this account's, and inserts
			// after it.
			if (accIdRecMap.containsKey(topUpLvlAccId)) {
				int topRec = ConvertLib.toInteger(accIdRecMap.get(topUpLvlAccId));
				for (int i = topRec - 1; i >= 1; i--) {
					if (acrept.getLong(i, accNatureIdField) == accNatureId
							&& acrept.getLong(i, "topUpLvlAccId") != accId
							&& acrept.getLong(i, "topUpLvlAccId") == topUpLvlAccId
							&& acrept.getInteger(i, "accLvl") == accLvl - 1) {

						return i + 1;
					}
				}
			}
		} else if (pAccPosition.equals("aboveChildAcc")) {
			if (isFolderAcc) {
				// A folder parent takes the child's position, which pushes the child below it.
				return childIndex;
			}

			if (accIdRecMap.containsKey(parentNodeAccId)) {
				// The walk starts right after the parent and passes rows of the same nature and
				// top account, and under all only rows at this level or deeper. For example, with
				// the parent at row 5 and rows 6 and 7 matching but not row 8, the new row goes to
				// 8.
				int childStartRec = ConvertLib.toInteger(accIdRecMap.get(parentNodeAccId)) + 1;
				int childLastIndex = childStartRec;
				for (int i = childStartRec; i <= acrept.size() &&
						acrept.getLong(i, accNatureIdField) == accNatureId &&
						acrept.getLong(i, "topUpLvlAccId") != accId &&
						acrept.getLong(i, "topUpLvlAccId") == topUpLvlAccId &&
						(isTopAndLow || (isAll && acrept.getInteger(i, "accLvl") >= accLvl)); i++) {
					childLastIndex = i;
				}
				return childLastIndex + 1;
			}
		}

		// No anchor was found, so the row is appended.
		return acrept.size() + 1;
	}

	/**
	 * Returns the indent for a row: none when only top or low accounts are shown, and none for a
	 * non-folder account unless the alignment is leftIndent. Otherwise it is two spaces per level
	 * below the top, so level 3 gets four spaces.
	 */
	private String getLvlStr(String prtAccLvl, int accLvl, boolean isFolderAcc, String accAlignment) {
		if (MacUtil.isIn(prtAccLvl, new String[]{"top", "low"})) {
			return "";
		}

		if (isFolderAcc == false && accAlignment.equals("leftIndent") == false) {
			return "";
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 1; i < accLvl; i++) {
			sb.append("  ");
		}
		return sb.toString();
	}

	/**
	 * Runs getClosingBalance4 for the main or compare dates, data source and extension id. The
	 * debit, credit and net sums of the first result row go into the main or compare amount
	 * columns of the row; with no result, the row keeps its amounts.
	 */
	private double getPL(SqlTable acrept, int index, AcRepJrDto jrDto, boolean compare) {

		double value = 0.0;

		String sDate = DateLib.dateToString(jrDto.getsDate());
		String eDate = DateLib.dateToString(jrDto.geteDate());
		String dataSource = jrDto.getDataSource();
		long acrepextId = jrDto.getAcrepextId();
		if (compare) {
			sDate = DateLib.dateToString(jrDto.getsDateCompare());
			eDate = DateLib.dateToString(jrDto.geteDateCompare());
			dataSource = jrDto.getDataSourceCompare();
			acrepextId = jrDto.getAcrepextIdCompare();
		}
		// The search texts are built for the same side as the balance, so the main and compare
		// balances each use their own filters.
		String footerIds = genSearchSql(jrDto, compare, false);
		String gptIds = "";
		if (dataSource.equals("t")) {
			gptIds = genSearchSql(jrDto, compare, true);
		}
		String sql = "CALL getClosingBalance4(" + jrDto.getBeId() + ", '" + sqlStr(jrDto.getBeIds()) + "', '" + sDate + "', '" + eDate + "', '"
				+ sqlStr(dataSource) + "', '" + footerIds + "', '" + gptIds + "', " + jrDto.getRepCurId() + ", "
				+ acrepextId + ", '" + sqlStr(jrDto.getReportType()) + "', "
				+ jrDto.getAcreptemId() + ")";
		SqlTable balance = CawDs.getResult(sql);
		if (balance != null && balance.size() > 0) {

			if (compare == false) {
				acrept.setValue(index, "dramt", balance.getDouble(1, "sumDramt"));
				acrept.setValue(index, "cramt", balance.getDouble(1, "sumCramt"));
				acrept.setValue(index, "amt", balance.getDouble(1, "sumAmt"));
			} else {
				acrept.setValue(index, "dramt2", balance.getDouble(1, "sumDramt"));
				acrept.setValue(index, "cramt2", balance.getDouble(1, "sumCramt"));
				acrept.setValue(index, "amt2", balance.getDouble(1, "sumAmt"));
			}
		}

		return value;
	}

	/**
	 * Computes a cash-profit row from a separate ordinary report. The dto copy switches to report
	 * type acreptem for template reptemId, so getNatureName returns the non-cash names. Its query
	 * is run, gen_acrept rebuilds its acrept, and the amounts of the user-defined row
	 * reptemProfitId are copied into the given row.
	 */
	private void getCashShowProfit(SqlTable acrepcashudf, int udfRec, SqlTable acrept, int index, AcRepJrDto jrDto) {
		long reptemId = acrepcashudf.getLong(udfRec, "reptemId");
		long reptemProfitId = acrepcashudf.getLong(udfRec, "reptemProfitId");

		AcRepJrDto jrDto_v = ClassLib.copyObject(jrDto);
		jrDto_v.setReportType("acreptem");
		jrDto_v.setAcreptemId(reptemId);
		// Multi-period is switched off, so the nested report computes only this period.
		jrDto_v.setShowMultiPeriod(false);

		MacQuery query = getReportQuery(jrDto_v);
		// Results follow the alias order set in initReportStru, so tables 1 to 4 are acrept,
		// acreptemt, acreptemudf and chacc; table 0, acrep, is not passed.
		List<SqlTable> profit = CawDs.getResults(query);
		gen_acrept(profit.get(1), profit.get(2), profit.get(3), profit.get(4), jrDto_v);
		SqlTable myProfit = profit.get(1);
		if (myProfit != null && myProfit.size() > 0) {
			for (int i : myProfit) {
				if (myProfit.getValueStr(i, "rowKey").equals(getNatureName(jrDto_v, "acreptemudf") + "." + reptemProfitId)) {
					acrept.setValue(index, "amt", myProfit.getValueNum(i, "amt"));
					acrept.setValue(index, "amt2", myProfit.getValueNum(i, "amt2"));
					acrept.setValue(index, "dramt", myProfit.getValueNum(i, "dramt"));
					acrept.setValue(index, "cramt", myProfit.getValueNum(i, "cramt"));
					acrept.setValue(index, "dramt2", myProfit.getValueNum(i, "dramt2"));
					acrept.setValue(index, "cramt2", myProfit.getValueNum(i, "cramt2"));
				}
			}
		}
	}

	/**
	 * Derives balance dates on a copy of the dto and delegates to getPL. An opening balance ends
	 * the day before the period start, a closing balance ends at the period end, and both start at
	 * DateLib's empty time.
	 */
	private double getCashFlowBal(SqlTable acrept, int index, AcRepJrDto jrDto, boolean compare, boolean isOpen) {

		AcRepJrDto jrDto_v = ClassLib.copyObject(jrDto);
		if (isOpen) {
			if (compare) {
				jrDto_v.seteDateCompare(DateLib.dateAdd(jrDto_v.getsDateCompare(), -1, DatePart.Day));
				jrDto_v.setsDateCompare(DateLib.getEmptyTime());
			} else {
				jrDto_v.seteDate(DateLib.dateAdd(jrDto_v.getsDate(), -1, DatePart.Day));
				jrDto_v.setsDate(DateLib.getEmptyTime());
			}
		} else {
			if (compare) {
				jrDto_v.setsDateCompare(DateLib.getEmptyTime());
			} else {
				jrDto_v.setsDate(DateLib.getEmptyTime());
			}
		}

		return getPL(acrept, index, jrDto_v, compare);
	}

	/**
	 * Adds columns such as amt_periodN for periods 2 to getPeriods(), plus running _period_all
	 * totals. Each period gets a dto copy whose advSDate is moved forward by period - 1 years or
	 * months, and all their CALL statements are joined into one query. Each period's slice of
	 * results is then rebuilt by gen_acrept and matched to acrept by rowKey.
	 */
	protected void gen_acrept_other_periods(SqlTable acrept, AcRepJrDto jrDto) {
		// The _period_all columns start as copies of the first period's amounts and collect every
		// later period; for example, amt 100 with 40 in period 2 and 60 in period 3 gives 200.
		acrept.addDupCol("amt", "amt_period_all");
		acrept.addDupCol("amt2", "amt2_period_all");
		acrept.addDupCol("dramt", "dramt_period_all");
		acrept.addDupCol("cramt", "cramt_period_all");
		acrept.addDupCol("dramt2", "dramt2_period_all");
		acrept.addDupCol("cramt2", "cramt2_period_all");

		int periods = jrDto.getPeriods();
		MacQuery query = null;
		Map<Integer, AcRepJrDto> dtoMap = new HashMap<Integer, AcRepJrDto>();
		for (int period = 2; period <= periods; period++) {
			AcRepJrDto jrDto_v = ClassLib.copyObject(jrDto);
			// Switched off on the copies, so each period's own gen_acrept run does not go on to
			// fetch further periods.
			jrDto_v.setShowMultiPeriod(false);
			if (jrDto_v.getPeriodType().equals("year")) { //年度增加
				jrDto_v.setAdvSDate(DateLib.dateAdd(jrDto.getAdvSDate(), period - 1, DatePart.Year));
				jrDto_v.setAdvSDateCompare(DateLib.dateAdd(jrDto.getAdvSDateCompare(), period - 1, DatePart.Year));
			} else { //月度增加
				jrDto_v.setAdvSDate(DateLib.dateAdd(jrDto.getAdvSDate(), period - 1, DatePart.Month));
				jrDto_v.setAdvSDateCompare(DateLib.dateAdd(jrDto.getAdvSDateCompare(), period - 1, DatePart.Month));
			}

			changeDateFields(jrDto_v);
			// One combined query runs all periods in a single call; dtoMap keeps each period's dto
			// for rebuilding its results.
			if (query == null) {
				query = getReportQuery(jrDto_v);
			} else {
				query.setQuery(query.getQuery() + getReportQuery(jrDto_v).getQuery());
			}
			dtoMap.put(period, jrDto_v);
		}
		List<SqlTable> periodsData = CawDs.getResults(query);

		for (int period = 2; period <= periods; period++) {
			acrept.addField(new SqlTableField("amt_period" + period, Double.class));
			acrept.addField(new SqlTableField("amt2_period" + period, Double.class));
			acrept.addField(new SqlTableField("dramt_period" + period, Double.class));
			acrept.addField(new SqlTableField("cramt_period" + period, Double.class));
			acrept.addField(new SqlTableField("dramt2_period" + period, Double.class));
			acrept.addField(new SqlTableField("cramt2_period" + period, Double.class));

			AcRepJrDto jrDto_v = dtoMap.get(period);
			// Period p's tables start at (p - 2) * tableCount; with a stride of 5, period 4 reads
			// its acrept at index 11.
			int tableCounts = (period - 2) * tableCount;
			gen_acrept(periodsData.get(tableCounts + 1), periodsData.get(tableCounts + 2),
					periodsData.get(tableCounts + 3), periodsData.get(tableCounts + 4), jrDto_v,
					jrDto_v.getReportType().equals("acRepcash") ? periodsData.get(tableCounts + 5) : null);

			SqlTable myPeriodAcrept = periodsData.get(tableCounts + 1);
			// An acrept row with no match in a period leaves that period's columns unset, and the
			// _period_all totals are rounded to 8 decimals.
			if (myPeriodAcrept != null && myPeriodAcrept.size() > 0) {
				TableStaticIndexAdapter myPeriodAcreptIndex = MacUtil.getStaticIndex(myPeriodAcrept, new String[]{"rowKey"});

				for (int index : acrept) {
					int myPeriodAcreptRec = myPeriodAcreptIndex.seek(
							MacUtil.getIndexStr(acrept, index, new String[]{"rowKey"})
					);
					if (myPeriodAcreptRec > 0) {
						acrept.setValue(index, "amt_period" + period, myPeriodAcrept.getValue(myPeriodAcreptRec, "amt"));
						acrept.setValue(index, "amt2_period" + period, myPeriodAcrept.getValue(myPeriodAcreptRec, "amt2"));
						acrept.setValue(index, "dramt_period" + period, myPeriodAcrept.getValue(myPeriodAcreptRec, "dramt"));
						acrept.setValue(index, "cramt_period" + period, myPeriodAcrept.getValue(myPeriodAcreptRec, "cramt"));
						acrept.setValue(index, "dramt2_period" + period, myPeriodAcrept.getValue(myPeriodAcreptRec, "dramt2"));
						acrept.setValue(index, "cramt2_period" + period, myPeriodAcrept.getValue(myPeriodAcreptRec, "cramt2"));

						acrept.setValue(index, "amt_period_all", MathLib.round(acrept.getValueNum(index, "amt_period_all")
								+ acrept.getValueNum(index, "amt_period" + period), 8));
						acrept.setValue(index, "amt2_period_all", MathLib.round(acrept.getValueNum(index, "amt2_period_all")
								+ acrept.getValueNum(index, "amt2_period" + period), 8));
						acrept.setValue(index, "dramt_period_all", MathLib.round(acrept.getValueNum(index, "dramt_period_all")
								+ acrept.getValueNum(index, "dramt_period" + period), 8));
						acrept.setValue(index, "cramt_period_all", MathLib.round(acrept.getValueNum(index, "cramt_period_all")
								+ acrept.getValueNum(index, "cramt_period" + period), 8));
						acrept.setValue(index, "dramt2_period_all", MathLib.round(acrept.getValueNum(index, "dramt2_period_all")
								+ acrept.getValueNum(index, "dramt2_period" + period), 8));
						acrept.setValue(index, "cramt2_period_all", MathLib.round(acrept.getValueNum(index, "cramt2_period_all")
								+ acrept.getValueNum(index, "cramt2_period" + period), 8));
					}
				}
			}
		}
	}

	/**
	 * Replaces each nature reference, written as the nature field name and id in square brackets,
	 * with that nature's subtotal; for example, with a total of 1500.0 for nature 12,
	 * [accNature12]*2 becomes 1500.0*2.
	 */
	private void replFormula(SqlTable acreptemudf, int k, String formulaName, HashMap<Long, Double> subttlMap, AcRepJrDto dto) {
		String formula = acreptemudf.getValueStr(k, formulaName);
		String accNature = getNatureName(dto, "accNature");
		for (Long key : subttlMap.keySet()) {
			formula = formula.replaceAll(
					MacUtil.getRegex("[" + accNature + key + "]"), String.valueOf(subttlMap.get(key)));
		}
		acreptemudf.setValue(k, formulaName, formula);
	}

	/**
	 * Inlines row k's current formula text, in parentheses, wherever row m refers to "[code of k]",
	 * so that "- [k]" negates the whole of k's value.
	 */
	private void loopFormula(SqlTable acreptemudf, int k, int m, String formulaName) {
		String formula = acreptemudf.getValueStr(m, formulaName);
		// m's formula is updated in place, so later pairs in the same pass already see the
		// expanded text. For example, with k coded A as 100.0-20.0, 50.0-[A] becomes
		// 50.0-(100.0-20.0), which evaluates to -30.
		formula = formula.replaceAll(MacUtil.getRegex("[" + acreptemudf.getValueStr(k, "code") + "]"), "(" + acreptemudf.getValueStr(k, formulaName) + ")");
		acreptemudf.setValue(m, formulaName, formula);
	}

	/**
	 * Evaluates a formula string with MacCalculator. Commas in the result are read as decimal
	 * points, and any exception, NaN or infinite value gives 0.0.
	 */
	private double calcFormula(String formula) {
		MacCalculator myCalculator = new MacCalculator();
		myCalculator.addFormula("value", formula);
		double myValue = 0.0;
		try {
			myCalculator.recalculateAllFormulas();
			myValue = new Double(myCalculator.getValue("value").replace(",", "."));
		} catch (Exception ex) {
		}
		if (Double.isNaN(myValue) || Double.isInfinite(myValue)) {
			myValue = 0.0;
		}
		return myValue;
	}

	//現金流量表使用不同的欄位及表名
	private String getNatureName(AcRepJrDto jrDto, String type) {
		if (type.equals("accNatureId")) {
			return jrDto.getReportType().equals("acRepcash") ? "cashNatureId" : "accNatureId";
		} else if (type.equals("accNatureTitle")) {
			return jrDto.getReportType().equals("acRepcash") ? "cashNatureTitle" : "accNatureTitle";
		} else if (type.equals("accNature")) {
			return jrDto.getReportType().equals("acRepcash") ? "cashNature" : "accNature";
		} else if (type.equals("acreptemt")) {
			return jrDto.getReportType().equals("acRepcash") ? "acrepcasht" : "acreptemt";
		} else if (type.equals("acreptemudf")) {
			return jrDto.getReportType().equals("acRepcash") ? "acrepcashudf" : "acreptemudf";
		} else if (type.equals("acrepcashtitle")) {
			return jrDto.getReportType().equals("acRepcash") ? "acrepcashtitle" : "";
		}
		return "";
	}

	/**
	 * Replaces the dto's main and compare dates with the year or month containing advSDate and
	 * advSDateCompare. Balance reports start at DateLib's empty time instead of the first day of
	 * that year or month.
	 */
	private void changeDateFields(AcRepJrDto jrDto) {
		Date sDate = jrDto.getsDate();
		Date eDate = jrDto.geteDate();
		Date sDateCompare = jrDto.getsDateCompare();
		Date eDateCompare = jrDto.geteDateCompare();
		Date advSDate = jrDto.getAdvSDate();
		Date advSDateCompare = jrDto.getAdvSDateCompare();

		if (jrDto.getPeriodType().equals("year")) { //年度
			if (jrDto.isBalance()) {
				sDate = DateLib.getEmptyTime();
				sDateCompare = DateLib.getEmptyTime();
			} else {
				sDate = FinanceUtil.getCurYearFirstDay(advSDate);
				sDateCompare = FinanceUtil.getCurYearFirstDay(advSDateCompare);
			}
			eDate = FinanceUtil.getCurYearLastDay(advSDate);
			eDateCompare = FinanceUtil.getCurYearLastDay(advSDateCompare);
		} else { //月度
			if (jrDto.isBalance()) {
				sDate = DateLib.getEmptyTime();
				sDateCompare = DateLib.getEmptyTime();
			} else {
				sDate = FinanceUtil.getCurMonthFirstDay(advSDate);
				sDateCompare = FinanceUtil.getCurMonthFirstDay(advSDateCompare);
			}
			eDate = FinanceUtil.getCurMonthLastDay(advSDate);
			eDateCompare = FinanceUtil.getCurMonthLastDay(advSDateCompare);
		}

		jrDto.setsDate(sDate);
		jrDto.seteDate(eDate);
		jrDto.setsDateCompare(sDateCompare);
		jrDto.seteDateCompare(eDateCompare);
	}

	private void resetFormulaData() {
	}

	/**
	 * Checks the column itself and, in multi-period mode, each amtName_periodN up to getPeriods(),
	 * stopping at the first non-zero value; with three periods and values 0, 0 and 5, the row is
	 * not zero.
	 */
	private boolean chkAmtZero(AcRepJrDto jrDto, SqlTable acrept, int rowIndex, String amtName) {
		boolean isZero = acrept.getValueNum(rowIndex, amtName) == 0;
		if (isZero && jrDto.isShowMultiPeriod()) {
			int periods = jrDto.getPeriods();
			for (int period = 2; period <= periods && isZero; period++) {
				isZero = acrept.getValueNum(rowIndex, amtName + "_period" + period) == 0;
			}
		}
		return isZero;
	}

	/**
	 * Adds displayAccCode to account rows only: the description, followed by the trimmed code in
	 * parentheses when codes are printed. A space goes between them only if the description is not
	 * blank; for example, description Cash and code 1001 give Cash (1001).
	 */
	private void genDisplayCode(AcRepJrDto jrDto, SqlTable acrept) {
		acrept.addField(new SqlTableField("displayAccCode", String.class));

		for (int i : acrept) {
			if (acrept.getValueStr(i, "type").equals("account")) {
				String displayAccCode = acrept.getValueStr(i, "accDesc");
				if (jrDto.isPrtAccCode()) {
					displayAccCode += (displayAccCode.trim().isEmpty() ? "" : " ") + "(" + acrept.getValueStr(i, "accCode").trim() + ")";
				}
				acrept.setValue(i, "displayAccCode", displayAccCode);
			}
		}
	}
}
