/*
 * Builds a two-column accounting statement in two steps. genIdsData works out the date ranges of
 * the amount columns, stores them on the report DTO and calls the prtacrepcn procedure. adjustData
 * then rebuilds the returned template rows into report rows. The date-range table on the DTO is
 * the state that later steps share: they read it for column titles, for sorting transaction
 * amounts into columns, and for subtotals. Each template row yields its user-defined rows above
 * and below, plus at most one account row, placed in the left or right column. Subtotals come from
 * per-group totals, either as a running sum or by putting those totals into a formula.
 */
package com.zaldator.erp.ac.ireport.provider.acrepcn;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.DatePart;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.data.ireport.acrepcn.AcRepcnJrDto;
import com.zaldator.erp.ac.share.util.AcRepUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.ireport.MacModuleProvider;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacCalculator;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AcRepcnProvider extends MacModuleProvider{
	//row type
	private final String ROW_TITLE = "title";
	/**
	 * These row-type values go into rowType1 and rowType2. calcSubTtlValue evaluates only sides
	 * marked as subtotal, and addQueryRow treats an empty row type as a free side.
	 */
	private final String ROW_ACC = "account";
	private final String ROW_SUBTOTAL = "subTotal";
	/**
	 * Holds keys of the form "<queryRec>_<side>", where side is 1 for left and 2 for right, for
	 * sumAbove subtotal cells already computed. gen_query clears it on each run so that marks from
	 * an earlier report do not block this one.
	 */
	private final Set<String> calcedSubTtl = new HashSet<String>();

	/**
	 * Registers the aliases that adjustData later uses to look up result tables. The index each
	 * call returns is passed into the next call, starting from -1, so adding or reordering a line
	 * changes the index every later alias receives. The acrepcnacctSubAcc and chacc entries both
	 * pass chacc as their last argument.
	 */
	@Override
	public void initReportStru(CawReportDataSet reData) {
		reData.setQuery(0);
		int index = -1;
		// general
		index = MacReportUtil.setAlias(reData, index, "acrepcn", "acmainrepcn");
		index = MacReportUtil.setAlias(reData, index, "acrepcnt", "acrepcnt");
		index = MacReportUtil.setAlias(reData, index, "acrepcnacct", "acrepcnacct");
		index = MacReportUtil.setAlias(reData, index, "acrepcnudf", "acrepcnudf");
		index = MacReportUtil.setAlias(reData, index, "t", "t");
		index = MacReportUtil.setAlias(reData, index, "acrepcnacctSubAcc", "chacc");
		index = MacReportUtil.setAlias(reData, index, "chacc", "chacc");
		
	}

	/**
	 * Relies on the date-range table that genIdsData stored on the DTO. gen_main must run before
	 * gen_query, because gen_query reads the decimals and the starting left and right row numbers
	 * that gen_main writes into row 1 of acrepcn.
	 */
	@Override
	public void adjustData(CawReportDataSet reData) {
		AcRepcnJrDto jrDto = (AcRepcnJrDto) getReportDto();
		
		//acrepcn
		gen_main(jrDto, reData.getSqlResult("acrepcn"));

		//acrepcnt
		gen_query(jrDto, reData.getSqlResult("acrepcnacct"), reData.getSqlResult("acrepcnt"), reData.getSqlResult("acrepcn"), reData.getSqlResult("acrepcnudf"), reData.getSqlResult("t"), reData.getSqlResult("acrepcnacctSubAcc"));
		
		//assign
		reData.assignSubReport("acrepcn", "acrepcnt", new String[]{"acrepcn"}, "id", "hId");
		// Together with the assignSubReport call above, this links the rebuilt acrepcnt rows to
		// their header through hId, which gen_query copies from the template row onto each row it
		// writes.
		reData.setColumnDesc("acrepcnt", new String[]{"hId"}, new String[]{"ce01_ac.acrepcn"});
		
		//remove
		reData.removeTable("acrepcnacct");
		// gen_query has already read these helper tables, so they are dropped from the dataset. Of
		// the aliases set in initReportStru, only acrepcn and acrepcnt remain.
		reData.removeTable("acrepcnudf");
		reData.removeTable("t");
		reData.removeTable("acrepcnacctSubAcc");
		reData.removeTable("chacc");
	}
	
	/**
	 * Builds the date ranges first, because getMaxGptDate reads them back from the DTO. It then
	 * calls prtacrepcn with the business entity, the escaped report type, the template id, the
	 * balance date, and the ranges as XML holding only their sDate and eDate columns. The result
	 * of super.genIdsData() is not used; the dataset returned comes from fillAndAdjustData.
	 */
	@Override
	public CawReportDataSet genIdsData() {
		super.genIdsData();
		AcRepcnJrDto jrDto = (AcRepcnJrDto) getReportDto();
		
		//t
		SqlTable dateRange = genAmtDateRangeTable(jrDto);
		Date balanceDate = getMaxGptDate(jrDto);
		// The report type and the XML sit between single quotes in the call, so they go through
		// quoteLiteral. The numeric ids are concatenated as they are.
		String sql = "{CALL prtacrepcn(" + jrDto.getBeId() + ", '" + quoteLiteral(jrDto.getReportType()) + "', " +
				jrDto.getAcRepcnId() + ", '" + DateLib.dateToString(balanceDate) + "', '" + 
				quoteLiteral(MacXMLUtil.buildXmlString(dateRange, new String[] { "sDate", "eDate" })) + "')};";

		MacQuery query = new MacQuery();
		query.setQuery(sql);

		return fillAndAdjustData(query);
	}
	
	/**
	 * Doubles each backslash and each single quote for use inside a quoted SQL literal: a'b
	 * becomes a''b, and a single backslash becomes two. Null yields an empty string, so the call
	 * receives ''.
	 */
	private String quoteLiteral(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	//data util
	//main
	private void gen_main(AcRepcnJrDto jrDto, SqlTable acrepcn) {
		// Adds display fields to the header table but fills them only on row 1, so an empty header
		// result gets the columns and no values. amtTitle1 to amtTitle8 match the at most eight
		// ranges that genAmtDateRangeTable can produce. leftRowNo and rightRowNo start from the
		// DTO's numbers and serve as counters that row numbering increments later.
		acrepcn.addField(new SqlTableField("repShowDateFrom", Date.class));
		acrepcn.addField(new SqlTableField("repShowDateTo", Date.class));
		acrepcn.addField(new SqlTableField("repShowUnit", String.class));
		acrepcn.addField(new SqlTableField("repShowTaxNo", String.class));
		acrepcn.addField(new SqlTableField("amtDeci", Integer.class));
		acrepcn.addField(new SqlTableField("amtTitle1", String.class));
		acrepcn.addField(new SqlTableField("amtTitle2", String.class));
		acrepcn.addField(new SqlTableField("amtTitle3", String.class));
		acrepcn.addField(new SqlTableField("amtTitle4", String.class));
		acrepcn.addField(new SqlTableField("amtTitle5", String.class));
		acrepcn.addField(new SqlTableField("amtTitle6", String.class));
		acrepcn.addField(new SqlTableField("amtTitle7", String.class));
		acrepcn.addField(new SqlTableField("amtTitle8", String.class));
		acrepcn.addField(new SqlTableField("leftRowNo", Integer.class));
		acrepcn.addField(new SqlTableField("rightRowNo", Integer.class));
		
		if (acrepcn.size() > 0) {
			acrepcn.setValue(1, "amtDeci", MacUtil.getAmtDecimal(jrDto.getBeId()));
			acrepcn.setValue(1, "leftRowNo", jrDto.getLeftNo());
			acrepcn.setValue(1, "rightRowNo", jrDto.getRightNo());
			
			Date repShowDateFrom;
			Date repShowDateTo;
			Date periodDate = jrDto.getPeriodDate();
			String periodType = jrDto.getPeriodType();
			int periodQuarter = jrDto.getPeriodQuarter();
			// For a quarter report the period date is first moved to the first day of the chosen
			// quarter, so the quarter helpers below work on that quarter.
			if (periodType.equals("quarter")) {
				periodDate = genQuarterFirstDay(periodDate, periodQuarter);
			}
			// A period type other than year, quarter or month leaves both shown dates at
			// DateLib.getEmptyTime().
			repShowDateFrom = DateLib.getEmptyTime();
			repShowDateTo = DateLib.getEmptyTime();
			
			if (periodType.equals("year")) {
				repShowDateFrom = FinanceUtil.getCurYearFirstDay(periodDate);
				repShowDateTo = FinanceUtil.getCurYearLastDay(periodDate);
			} else if (periodType.equals("quarter")) {
				repShowDateFrom = FinanceUtil.getCurQuarterFirstDay(periodDate);
				repShowDateTo = FinanceUtil.getCurQuarterLastDay(periodDate);
			} else if (periodType.equals("month")) {
				repShowDateFrom = FinanceUtil.getCurMonthFirstDay(periodDate);
				repShowDateTo = FinanceUtil.getCurMonthLastDay(periodDate);
			}
			
			acrepcn.setValue(1, "repShowDateFrom", repShowDateFrom);
			acrepcn.setValue(1, "repShowDateTo", repShowDateTo);
			
			// The unit is the symbol of the business entity's domestic currency. If the cur lookup
			// returns no row, an empty string is shown.
			SqlTable cur = CawDs.getResult("select sym from cur where id = " + MacUtil.getDomCurId(jrDto.getBeId()) + ";");
			if (cur != null && cur.size() > 0) {
				acrepcn.setValue(1, "repShowUnit", cur.getValueStr(1, "sym"));
			} else {
				acrepcn.setValue(1, "repShowUnit", "");
			}
			
			// The row numbers of the date-range table are the column positions, so the n-th
			// selected range titles amtTitle<n>. With only lytd and closeBal selected, their
			// titles land in amtTitle1 and amtTitle2. Titles are message keys resolved through
			// CawGlobal.getMess.
			SqlTable dateRange = jrDto.getAmtDateRange();
			for (int dateRangeRec : dateRange) {
				acrepcn.setValue(1, "amtTitle" + dateRangeRec, CawGlobal.getMess(dateRange.getValueStr(dateRangeRec, "amtTitle")));
			}
		}
	}
	
	/**
	 * Adds one row per selected amount column in a fixed order: ytd, lytd, closeBal, openBal,
	 * openYBal, openLYBal, thisPeriodBal, lastPeriodBal. A row's number is therefore its column
	 * position wherever amtTitle<n> and amt<side>_<n> are used. Each row holds an inclusive
	 * sDate..eDate range for sorting transaction dates. amt is reset and summed later, and
	 * isBalance marks the four balance rows that getMaxGptDate inspects.
	 */
	private SqlTable genAmtDateRangeTable(AcRepcnJrDto jrDto) {

		SqlTable dateRange = new SqlTable();
		dateRange.addField(new SqlTableField("type", String.class)); // ytd,
																	// lytd,
																	// ...etc
		dateRange.addField(new SqlTableField("sDate", Date.class)); // use in query
																	// in
																	// report
																	// genration
		dateRange.addField(new SqlTableField("eDate", Date.class)); // use in query
																	// in
																	// report
																	// genration
		dateRange.addField(new SqlTableField("amt", Double.class));
		dateRange.addField(new SqlTableField("amtTitle", String.class));
		dateRange.addField(new SqlTableField("isBalance", Boolean.class));

		int dateRangeRec;
		String periodType = jrDto.getPeriodType();
		int periodQuarter = jrDto.getPeriodQuarter();
		Date periodDate = jrDto.getPeriodDate();
		// This is the same quarter adjustment as in gen_main, so the columns and the shown period
		// cover the same quarter.
		if (periodType.equals("quarter")) {
			periodDate = genQuarterFirstDay(periodDate, periodQuarter);
		}

		// Year to date runs from the first day of the period's year to the period end. For a month
		// report it ends on the last day of that month.
		if (jrDto.isYtd()) {
			dateRangeRec = dateRange.addRow();
			Date sDate = FinanceUtil.getCurYearFirstDay(periodDate);
			Date eDate = DateLib.getEmptyTime();
			if (periodType.equals("year")) {
				eDate = FinanceUtil.getCurYearLastDay(periodDate);
			} else if (periodType.equals("quarter")) {
				eDate = FinanceUtil.getCurQuarterLastDay(periodDate);
			} else if (periodType.equals("month")) {
				eDate = FinanceUtil.getCurMonthLastDay(periodDate);
			}
			dateRange.setValue(dateRangeRec, "type", "ytd");
			dateRange.setValue(dateRangeRec, "sDate", sDate);
			dateRange.setValue(dateRangeRec, "eDate", eDate);
			dateRange.setValue(dateRangeRec, "amt", 0); // set to zero here
			// first, calc in
			// query report
			dateRange.setValue(dateRangeRec, "amtTitle", "ce01_ac.ytd");
			dateRange.setValue(dateRangeRec, "isBalance", false);
		}

		if (jrDto.isLytd()) {
			dateRangeRec = dateRange.addRow();
			// The same range shifted back one year: for a quarter-2 report it runs from the first
			// day of last year to the end of last year's second quarter.
			Date date = DateLib.dateAdd(ClassLib.copyObject(periodDate), -1, DatePart.Year);
			Date sDate = FinanceUtil.getCurYearFirstDay(date);
			Date eDate = DateLib.getEmptyTime();

			if (periodType.equals("year")) {
				eDate = FinanceUtil.getCurYearLastDay(date);
			} else if (periodType.equals("quarter")) {
				eDate = FinanceUtil.getCurQuarterLastDay(date);
			} else if (periodType.equals("month")) {
				eDate = FinanceUtil.getCurMonthLastDay(date);
			}
			dateRange.setValue(dateRangeRec, "type", "lytd");
			dateRange.setValue(dateRangeRec, "sDate", sDate);
			dateRange.setValue(dateRangeRec, "eDate", eDate);
			dateRange.setValue(dateRangeRec, "amt", 0);
			dateRange.setValue(dateRangeRec, "amtTitle", "ce01_ac.lytd");
			dateRange.setValue(dateRangeRec, "isBalance", false);

		}

		// sDate stays at DateLib.getEmptyTime() instead of a period start, so only the period end
		// bounds this range from above.
		if (jrDto.isCloseBal()) {
			dateRangeRec = dateRange.addRow();
			Date sDate = DateLib.getEmptyTime();
			Date eDate = DateLib.getEmptyTime();

			if (periodType.equals("year")) {
				eDate = FinanceUtil.getCurYearLastDay(periodDate);
			} else if (periodType.equals("quarter")) {
				eDate = FinanceUtil.getCurQuarterLastDay(periodDate);
			} else if (periodType.equals("month")) {
				eDate = FinanceUtil.getCurMonthLastDay(periodDate);
			}

			dateRange.setValue(dateRangeRec, "type", "closeBal");
			dateRange.setValue(dateRangeRec, "sDate", sDate);
			dateRange.setValue(dateRangeRec, "eDate", eDate);
			dateRange.setValue(dateRangeRec, "amt", 0);
			dateRange.setValue(dateRangeRec, "amtTitle", "ce01_ac.closeBal");
			dateRange.setValue(dateRangeRec, "isBalance", true);
		}

		// The opening balance ends the day before the period starts; for a month report that is
		// the last day of the previous month.
		if (jrDto.isOpenBal()) {
			dateRangeRec = dateRange.addRow();
			Date sDate = DateLib.getEmptyTime();
			Date eDate = DateLib.getEmptyTime();

			if (periodType.equals("year")) {
				eDate = DateLib.dateAdd(FinanceUtil.getCurYearFirstDay(periodDate), -1, DatePart.Day);
			} else if (periodType.equals("quarter")) {
				eDate = DateLib.dateAdd(FinanceUtil.getCurQuarterFirstDay(periodDate), -1, DatePart.Day);
			} else if (periodType.equals("month")) {
				eDate = DateLib.dateAdd(FinanceUtil.getCurMonthFirstDay(periodDate), -1, DatePart.Day);
			}

			dateRange.setValue(dateRangeRec, "type", "openBal");
			dateRange.setValue(dateRangeRec, "sDate", sDate);
			dateRange.setValue(dateRangeRec, "eDate", eDate);
			dateRange.setValue(dateRangeRec, "amt", 0);
			dateRange.setValue(dateRangeRec, "amtTitle", "ce01_ac.openBal");
			dateRange.setValue(dateRangeRec, "isBalance", true);
		}

		// Ends the day before the period's year starts, whatever the period type.
		if (jrDto.isOpenYBal()) {
			dateRangeRec = dateRange.addRow();
			Date sDate = DateLib.getEmptyTime();
			Date eDate = DateLib.dateAdd(FinanceUtil.getCurYearFirstDay(periodDate), -1, DatePart.Day);

			dateRange.setValue(dateRangeRec, "type", "openYBal");
			dateRange.setValue(dateRangeRec, "sDate", sDate);
			dateRange.setValue(dateRangeRec, "eDate", eDate);
			dateRange.setValue(dateRangeRec, "amt", 0);
			dateRange.setValue(dateRangeRec, "amtTitle", "ce01_ac.openYearBal");
			dateRange.setValue(dateRangeRec, "isBalance", true);
		}

		if (jrDto.isOpenLYBal()) {
			dateRangeRec = dateRange.addRow();
			// Goes back two years and takes that year's last day. A report in year Y therefore
			// ends at the end of year Y-2, the day before year Y-1 starts.
			Date date = DateLib.dateAdd(ClassLib.copyObject(periodDate), -2, DatePart.Year);
			Date sDate = DateLib.getEmptyTime();
			Date eDate = FinanceUtil.getCurYearLastDay(date);

			dateRange.setValue(dateRangeRec, "type", "openLYBal");
			dateRange.setValue(dateRangeRec, "sDate", sDate);
			dateRange.setValue(dateRangeRec, "eDate", eDate);
			dateRange.setValue(dateRangeRec, "amt", 0);
			dateRange.setValue(dateRangeRec, "amtTitle", "ce01_ac.openLastYearBal");
			dateRange.setValue(dateRangeRec, "isBalance", true);
		}

		// Covers only the reporting period itself. Unlike the opening and closing balances, it is
		// not flagged isBalance.
		if (jrDto.isThisPeriodBal()) {
			dateRangeRec = dateRange.addRow();
			Date sDate = DateLib.getEmptyTime();
			Date eDate = DateLib.getEmptyTime();

			if (periodType.equals("year")) {
				sDate = FinanceUtil.getCurYearFirstDay(periodDate);
				eDate = FinanceUtil.getCurYearLastDay(periodDate);
			} else if (periodType.equals("quarter")) {
				sDate = FinanceUtil.getCurQuarterFirstDay(periodDate);
				eDate = FinanceUtil.getCurQuarterLastDay(periodDate);
			} else if (periodType.equals("month")) {
				sDate = FinanceUtil.getCurMonthFirstDay(periodDate);
				eDate = FinanceUtil.getCurMonthLastDay(periodDate);
			}

			dateRange.setValue(dateRangeRec, "type", "thisPeriodBal");
			dateRange.setValue(dateRangeRec, "sDate", sDate);
			dateRange.setValue(dateRangeRec, "eDate", eDate);
			dateRange.setValue(dateRangeRec, "amt", 0);
			dateRange.setValue(dateRangeRec, "amtTitle", "ce01_ac.thisPeriodBal");
			dateRange.setValue(dateRangeRec, "isBalance", false);
		}

		if (jrDto.isLastPeriodBal()) {
			dateRangeRec = dateRange.addRow();
			// The same period one year earlier, so a month report covers that month of the
			// previous year.
			Date date = DateLib.dateAdd(ClassLib.copyObject(periodDate), -1, DatePart.Year);
			Date sDate = DateLib.getEmptyTime();
			Date eDate = DateLib.getEmptyTime();

			if (periodType.equals("year")) {
				sDate = FinanceUtil.getCurYearFirstDay(date);
				eDate = FinanceUtil.getCurYearLastDay(date);
			} else if (periodType.equals("quarter")) {
				sDate = FinanceUtil.getCurQuarterFirstDay(date);
				eDate = FinanceUtil.getCurQuarterLastDay(date);
			} else if (periodType.equals("month")) {
				sDate = FinanceUtil.getCurMonthFirstDay(date);
				eDate = FinanceUtil.getCurMonthLastDay(date);
			}

			dateRange.setValue(dateRangeRec, "type", "lastPeriodBal");
			dateRange.setValue(dateRangeRec, "sDate", sDate);
			dateRange.setValue(dateRangeRec, "eDate", eDate);
			dateRange.setValue(dateRangeRec, "amt", 0);
			dateRange.setValue(dateRangeRec, "amtTitle", "ce01_ac.lastPeriodBal");
			dateRange.setValue(dateRangeRec, "isBalance", false);
		}

		// Stored on the DTO because gen_main, getMaxGptDate, addAccountTypeAmt and calcSubTtlValue
		// read it from there rather than taking it as an argument.
		jrDto.setAmtDateRange(dateRange);
		return dateRange;
	}
	
	/**
	 * Calendar months count from 0, so quarter q maps to month (q-1)*3: quarter 2 gives month 3,
	 * which is April. The year and the time of day come from date, and the quarter is used as
	 * given.
	 */
	private Date genQuarterFirstDay(Date date, int quarter) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.MONTH, ((quarter - 1) * 3));
		calendar.set(Calendar.DATE, 1);
		return calendar.getTime();
	}
	
	/**
	 * Returns the earliest eDate among isBalance rows, since a row replaces the current value only
	 * when its eDate is before it. With closeBal ending at the period end and openBal ending the
	 * day before the period starts, openBal's date is chosen. With no balance rows the result is
	 * DateLib.getEmptyTime().
	 */
	private Date getMaxGptDate(AcRepcnJrDto jrDto) {
		Date balanceDate = null;

		SqlTable dateRange = jrDto.getAmtDateRange();
		for (int dateRangeRec : dateRange) {
			if (dateRange.getBoolean(dateRangeRec, "isBalance")) {
				Date eDate = (Date) dateRange.getValue(dateRangeRec, "eDate");
				if (balanceDate != null && !eDate.before(balanceDate)) {
					continue;
				}
				balanceDate = eDate;
			}
		}
		
		if (balanceDate == null) {
			balanceDate = DateLib.getEmptyTime();
		}
		return balanceDate;
	}
	
	/**
	 * Lays out each output row as two independent sides, suffix 1 for the left column and 2 for
	 * the right. Each side has its own row type, description, row number, formula and amounts
	 * amt<side>_1 to _8, one per date-range row.
	 */
	private void initQueryStru(SqlTable query) {
		query.addField(new SqlTableField("hId", Long.class));
		query.addField(new SqlTableField("formulaType1", String.class));
		query.addField(new SqlTableField("formula1", String.class));
		query.addField(new SqlTableField("rowType1", String.class));
		query.addField(new SqlTableField("desc1", String.class));
		query.addField(new SqlTableField("rowNo1", String.class));
		query.addField(new SqlTableField("crp1", Boolean.class));
		query.addField(new SqlTableField("amt1_1", Double.class));
		query.addField(new SqlTableField("amt1_2", Double.class));
		query.addField(new SqlTableField("amt1_3", Double.class));
		query.addField(new SqlTableField("amt1_4", Double.class));
		query.addField(new SqlTableField("amt1_5", Double.class));
		query.addField(new SqlTableField("amt1_6", Double.class));
		query.addField(new SqlTableField("amt1_7", Double.class));
		query.addField(new SqlTableField("amt1_8", Double.class));
		query.addField(new SqlTableField("formulaType2", String.class));
		query.addField(new SqlTableField("formula2", String.class));
		query.addField(new SqlTableField("rowType2", String.class));
		query.addField(new SqlTableField("desc2", String.class));
		query.addField(new SqlTableField("rowNo2", String.class));
		query.addField(new SqlTableField("crp2", Boolean.class));
		query.addField(new SqlTableField("amt2_1", Double.class));
		query.addField(new SqlTableField("amt2_2", Double.class));
		query.addField(new SqlTableField("amt2_3", Double.class));
		query.addField(new SqlTableField("amt2_4", Double.class));
		query.addField(new SqlTableField("amt2_5", Double.class));
		query.addField(new SqlTableField("amt2_6", Double.class));
		query.addField(new SqlTableField("amt2_7", Double.class));
		query.addField(new SqlTableField("amt2_8", Double.class));
	}
	
	/**
	 * Replaces the template rows in query, the table under the acrepcnt alias, with the laid-out
	 * report rows. Static indexes find account lines by template hId plus footerKey, sub-accounts
	 * by showAccId, and transactions in t by accId.
	 */
	private void gen_query(AcRepcnJrDto jrDto, SqlTable acrepcnacct, SqlTable query, SqlTable acrepcn, SqlTable acrepcnudf, SqlTable t, SqlTable acrepcnacctSubAcc) {
		// The template rows are copied out first, because query itself is cleared and restructured
		// below while the loop walks the copy.
		SqlTable acrepcnt = MacSqlTableLib.copyTable(query);
		calcedSubTtl.clear();
		query.clear();
		initQueryStru(query);
		
		TableStaticIndexAdapter acrepcnacctIndex = MacUtil.getStaticIndex(acrepcnacct, new String[]{"hId", "footerKey"});
		TableStaticIndexAdapter acrepcnacctSubAccIndex = MacUtil.getStaticIndex(acrepcnacctSubAcc, new String[]{"showAccId"});
		TableStaticIndexAdapter tIndex = MacUtil.getStaticIndex(t, new String[]{"accId"});
		
		// Keys take the form groupField<groupFieldId>_<range row>. Template rows with the same
		// groupFieldId add into the same total, whichever side they are on.
		Map<String, Double> ttlAmtMap = new HashMap<String, Double>();
		
		// The output order for each template row is: the UDF rows above, a subtotal refresh, then
		// the account line, then the UDF rows below, then a subtotal refresh.
		for (int acrepcntRec : acrepcnt) {
			//above
			addUdfSubTotalRow(true, jrDto, query, acrepcn, acrepcnt, acrepcntRec, acrepcnudf);
			// Running this before the account line means an above subtotal row sees only the
			// groups added by earlier template rows.
			calcSubTtl(jrDto, query, ttlAmtMap);
			addAccountTypeAmt(jrDto, query, ttlAmtMap, acrepcn, acrepcnt, acrepcntRec, acrepcnacct, acrepcnacctIndex, acrepcnacctSubAcc, acrepcnacctSubAccIndex, t, tIndex);
			
			//below
			addUdfSubTotalRow(false, jrDto, query, acrepcn, acrepcnt, acrepcntRec, acrepcnudf);
			
			//sub total
			calcSubTtl(jrDto, query, ttlAmtMap);
		}
	}
	
	
	/**
	 * Writes each user-defined row whose position equals this groupFieldId's above or below
	 * position code onto the template's side. Rows with subTotalNeed become indented subtotal
	 * rows, and the rest become plain title rows. Any alignment other than "left" goes to the
	 * right side.
	 */
	private void addUdfSubTotalRow(boolean isAbove, AcRepcnJrDto jrDto, SqlTable query, SqlTable acrepcn, SqlTable acrepcnt, int acrepcntRec, SqlTable acrepcnudf) {
		long groupFieldId = acrepcnt.getLong(acrepcntRec, "groupFieldId");
		String alignment = acrepcnt.getValueStr(acrepcntRec, "alignment");
		
		for (int udfRec : acrepcnudf) {
			if ((isAbove && AcRepUtil.getCnAbovePositionType(groupFieldId + "").equals(acrepcnudf.getValueStr(udfRec, "position"))) || 
					(!isAbove && AcRepUtil.getCnBelowPositionType(groupFieldId + "").equals(acrepcnudf.getValueStr(udfRec, "position")))) {
				int queryRec = addQueryRow(query, alignment);
				if (alignment.equals("left")) {
					if (acrepcnudf.getBoolean(udfRec, "subTotalNeed")) {
						query.setValue(queryRec, "rowType1", ROW_SUBTOTAL);
						query.setValue(queryRec, "desc1", getIndentation() + MacUtil.getI18nValueStr(acrepcnudf, "acrepcnudf", udfRec, "title"));
					} else {
						query.setValue(queryRec, "rowType1", ROW_TITLE);
						query.setValue(queryRec, "desc1", MacUtil.getI18nValueStr(acrepcnudf, "acrepcnudf", udfRec, "title"));
					}
					
					//udf also need
					query.setValue(queryRec, "hId", acrepcnt.getValue(acrepcntRec, "hId"));
					// formulaType and formula are copied for title rows too, but only subtotal
					// rows are ever evaluated.
					query.setValue(queryRec, "formulaType1", acrepcnudf.getValue(udfRec, "formulaType"));
					query.setValue(queryRec, "formula1", acrepcnudf.getValue(udfRec, "formula"));
					query.setValue(queryRec, "crp1", false);
					
					// A number is printed only when the DTO asks for row numbers and the row has
					// showRow. The header's counter for that side then advances, so numbering runs
					// across user-defined and account rows in output order.
					if (jrDto.isPrtRowNo() && acrepcnudf.getBoolean(udfRec, "showRow")) {
						query.setValue(queryRec, "rowNo1", acrepcn.getValueStr(1, "leftRowNo"));
						acrepcn.setValue(1, "leftRowNo", acrepcn.getInteger(1, "leftRowNo") + 1);
					} else {
						query.setValue(queryRec, "rowNo1", "");
					}
				} else {
					if (acrepcnudf.getBoolean(udfRec, "subTotalNeed")) {
						query.setValue(queryRec, "rowType2", ROW_SUBTOTAL);
						query.setValue(queryRec, "desc2", getIndentation() + MacUtil.getI18nValueStr(acrepcnudf, "acrepcnudf", udfRec, "title"));
					} else {
						query.setValue(queryRec, "rowType2", ROW_TITLE);
						query.setValue(queryRec, "desc2", MacUtil.getI18nValueStr(acrepcnudf, "acrepcnudf", udfRec, "title"));
					}
					
					//udf also need
					query.setValue(queryRec, "hId", acrepcnt.getValue(acrepcntRec, "hId"));
					query.setValue(queryRec, "formulaType2", acrepcnudf.getValue(udfRec, "formulaType"));
					query.setValue(queryRec, "formula2", acrepcnudf.getValue(udfRec, "formula"));
					query.setValue(queryRec, "crp2", false);
					
					if (jrDto.isPrtRowNo() && acrepcnudf.getBoolean(udfRec, "showRow")) {
						query.setValue(queryRec, "rowNo2", acrepcn.getValueStr(1, "rightRowNo"));
						acrepcn.setValue(1, "rightRowNo", acrepcn.getInteger(1, "rightRowNo") + 1);
					} else {
						query.setValue(queryRec, "rowNo2", "");
					}
				}
			}
		}
	}
	
	/**
	 * Adds at most one account row per template row. When no account lines match its hId and
	 * footerKey, nothing is written and the group totals stay as they were. Otherwise the range
	 * amounts are rebuilt from the transactions of every sub-account under each account line,
	 * copied into the row, and added to the group totals.
	 */
	private void addAccountTypeAmt(AcRepcnJrDto jrDto, SqlTable query, Map<String, Double> ttlAmtMap, SqlTable acrepcn, SqlTable acrepcnt, int acrepcntRec, SqlTable acrepcnacct, TableStaticIndexAdapter acrepcnacctIndex, SqlTable acrepcnacctSubAcc, TableStaticIndexAdapter acrepcnacctSubAccIndex, SqlTable t, TableStaticIndexAdapter tIndex) {
		int queryRec;
		Integer[] acrepcnacctRecs;
		Integer[] acrepcnacctSubAccRecs;
		Integer[] tRecs;
		long accId;
		long groupFieldId = acrepcnt.getLong(acrepcntRec, "groupFieldId");
		String alignment = acrepcnt.getValueStr(acrepcntRec, "alignment");
		long showAccId;
		String operator;
		String amtType;
		int amtDeci = acrepcn.getInteger(1, "amtDeci");
		
		SqlTable dateRange = jrDto.getAmtDateRange();
		
		//account type
		acrepcnacctRecs = acrepcnacctIndex.seekMultiple(MacUtil.getIndexStr(acrepcnt, acrepcntRec, new String[]{"hId", "footerKey"}));
		if (acrepcnacctRecs != null && acrepcnacctRecs.length > 0) {
			//t
			for (int dateRangeRec : dateRange) {
				dateRange.setValue(dateRangeRec, "amt", 0);
			}
			
			for (int acrepcnacctRec : acrepcnacctRecs) {
				showAccId = acrepcnacct.getLong(acrepcnacctRec, "accId");
				amtType = acrepcnacct.getValueStr(acrepcnacctRec, "amtType");
				operator = acrepcnacct.getValueStr(acrepcnacctRec, "operator");
				
				// The account line's accId is looked up as showAccId among the sub-accounts, and
				// each sub-account's own accId is then matched against t. An account with no
				// sub-account rows contributes nothing.
				acrepcnacctSubAccRecs = acrepcnacctSubAccIndex.seekMultiple(showAccId + "");
				if (acrepcnacctSubAccRecs != null && acrepcnacctSubAccRecs.length > 0) {
					for (int acrepcnacctSubAccRec : acrepcnacctSubAccRecs) {
						accId = acrepcnacctSubAcc.getLong(acrepcnacctSubAccRec, "accId");
						tRecs = tIndex.seekMultiple(accId + "");
						if (tRecs != null && tRecs.length > 0) {
							for (int tRec : tRecs) {
								int c_d = t.getInteger(tRec, "c_d");
								Date tDate = (Date) t.getValue(tRec, "tDate");
								double domAmt = t.getValueNum(tRec, "domAmt");
								double operatorAmt = 0;
								
								// dr counts only c_d -1 transactions, cr counts only c_d 1, and
								// any other amtType takes the signed c_d * domAmt. For example,
								// amtType cr with c_d 1, domAmt 50 and operator "-" adds -50,
								// while the same transaction under dr adds 0.
								if (amtType.equals("dr")) {
									if (c_d == -1) {
										operatorAmt = domAmt;
									}
								} else if (amtType.equals("cr")) {
									if (c_d == 1) {
										operatorAmt = domAmt;
									}
								} else {
									operatorAmt = c_d * domAmt;
								}
								
								if (operator.equals("-")) {
									operatorAmt =  -1d * operatorAmt;
								}
								
								// A transaction goes into every range whose inclusive sDate..eDate
								// holds its tDate, so one amount can feed several columns, such as
								// ytd and closeBal. The running sum is rounded to amtDeci after
								// each addition.
								for (int dateRangeRec : dateRange) {
									Date sDate = (Date) dateRange.getValue(dateRangeRec, "sDate");
									Date eDate = (Date) dateRange.getValue(dateRangeRec, "eDate");
									if (tDate.compareTo(sDate) >= 0 && tDate.compareTo(eDate) <= 0) {
										dateRange.setValue(dateRangeRec, "amt", MathLib.round(dateRange.getValueNum(dateRangeRec, "amt") + operatorAmt, amtDeci));
									}
								}
							}
						}
					}
				}
			}
			
			// The row takes the first line whose side is still free, which may sit beside another
			// template's row on the other side.
			queryRec = addQueryRow(query, alignment);
			if (alignment.equals("left")) {
				query.setValue(queryRec, "rowType1", ROW_ACC);
				query.setValue(queryRec, "hId", acrepcnt.getValue(acrepcntRec, "hId"));
				query.setValue(queryRec, "crp1", acrepcnt.getValue(acrepcntRec, "crp"));
				query.setValue(queryRec, "desc1", getIndentation() + MacUtil.getI18nValueStr(acrepcnt, acrepcnt.getValueStr(acrepcntRec, "groupFieldTable"), acrepcntRec, "groupField", "desc"));
				if (jrDto.isPrtRowNo() && acrepcnt.getBoolean(acrepcntRec, "showRow")) {
					query.setValue(queryRec, "rowNo1", acrepcn.getValueStr(1, "leftRowNo"));
					acrepcn.setValue(1, "leftRowNo", acrepcn.getInteger(1, "leftRowNo") + 1);
				} else {
					query.setValue(queryRec, "rowNo1", "");
				}
				// Column n of this side gets the n-th range's amount. The same amount is added
				// into ttlAmtMap under this group and range, rounded to amtDeci.
				for (int dateRangeRec : dateRange) {
					double amt = dateRange.getValueNum(dateRangeRec, "amt");
					query.setValue(queryRec, "amt1_" + dateRangeRec, amt);
					
					String key = "groupField" + groupFieldId + "_" + dateRangeRec;
					double ttlAmt = ConvertLib.toDouble(ttlAmtMap.get(key));
					ttlAmt = MathLib.round(ttlAmt + amt, amtDeci);
					ttlAmtMap.put(key, ttlAmt);
				}
			} else {
				query.setValue(queryRec, "rowType2", ROW_ACC);
				query.setValue(queryRec, "hId", acrepcnt.getValue(acrepcntRec, "hId"));
				query.setValue(queryRec, "crp2", acrepcnt.getValue(acrepcntRec, "crp"));
				query.setValue(queryRec, "desc2", getIndentation() + MacUtil.getI18nValueStr(acrepcnt, acrepcnt.getValueStr(acrepcntRec, "groupFieldTable"), acrepcntRec, "groupField", "desc"));
				if (jrDto.isPrtRowNo() && acrepcnt.getBoolean(acrepcntRec, "showRow")) {
					query.setValue(queryRec, "rowNo2", acrepcn.getValueStr(1, "rightRowNo"));
					acrepcn.setValue(1, "rightRowNo", acrepcn.getInteger(1, "rightRowNo") + 1);
				} else {
					query.setValue(queryRec, "rowNo2", "");
				}
				for (int dateRangeRec : dateRange) {
					double amt = dateRange.getValueNum(dateRangeRec, "amt");
					query.setValue(queryRec, "amt2_" + dateRangeRec, amt);
					
					String key = "groupField" + groupFieldId + "_" + dateRangeRec;
					double ttlAmt = ConvertLib.toDouble(ttlAmtMap.get(key));
					ttlAmt = MathLib.round(ttlAmt + amt, amtDeci);
					ttlAmtMap.put(key, ttlAmt);
				}
			}
		}
	}
	
	/**
	 * Tries both sides of every row laid out so far; calcSubTtlValue skips any side that is not a
	 * subtotal.
	 */
	private void calcSubTtl(AcRepcnJrDto jrDto, SqlTable query, Map<String, Double> ttlAmtMap) {
		// Every query row is checked after each template row's rows above and again after its rows
		// below. A sumAbove row is calculated only once, so it keeps the totals of the groups added
		// up to that point; a formula row is recalculated each time.
		for (int queryRec : query) {
			calcSubTtlValue(jrDto, query, queryRec, ttlAmtMap, "left");
			calcSubTtlValue(jrDto, query, queryRec, ttlAmtMap, "right");
		}
	}
	
	// reuses the first row whose side is still free, otherwise appends a new row
	private int addQueryRow(SqlTable query, String alignment) {
		// Sides fill independently, so both columns are packed from the top. After three left
		// rows, the next two right rows take rows 1 and 2, and a further left row still goes to
		// row 4. A side counts as free when its rowType reads as empty.
		String rowTypeField = alignment.equals("left")? "rowType1" : "rowType2";
		for (int rec : query) {
			if (query.getValueStr(rec, rowTypeField).isEmpty()) {
				return rec;
			}
		}
		
		return query.addRow();
	}
	
	/**
	 * Evaluates the expression with MacCalculator and parses the text result after turning commas
	 * into dots. An exception during evaluation or parsing leaves 0, and NaN or infinite results
	 * also become 0, so such a cell shows zero instead of stopping the report.
	 */
	private double calcFormula(String formula) {
		MacCalculator myCalculator = new MacCalculator();
		
		myCalculator.addFormula("value", formula);
		
		double myValue = 0;
		try {
			myCalculator.recalculateAllFormulas();
			myValue = new Double(myCalculator.getValue("value").replace(",", "."));
		} catch (Exception e) {}
		
		if (Double.isNaN(myValue) || Double.isInfinite(myValue)) {
			myValue = 0;
		}
		
		return myValue;
	}
	
	/**
	 * Evaluates only a subtotal side, once per date range, writing amt<side>_<n>. sumAbove starts
	 * from 0 and appends every group total for that range; totals 100 and 30 give 0+100.0+30.0,
	 * which is 130. Any other formula has each [groupField<id>] placeholder replaced by that
	 * group's total, and placeholders for groups not yet in ttlAmtMap stay in the text.
	 */
	private void calcSubTtlValue(AcRepcnJrDto jrDto, SqlTable query, int queryRec, Map<String, Double> ttlAmtMap, String alignment) {
		SqlTable dateRange = jrDto.getAmtDateRange();
		String alignmentType = alignment.equals("left")? "1" : "2";
		
		if (query.getValueStr(queryRec, "rowType" + alignmentType).equals(ROW_SUBTOTAL)) {
			String formulaType = query.getValueStr(queryRec, "formulaType" + alignmentType);
			// calcedSubTtl.add returns false when the key is already present, so a sumAbove side
			// computed once is skipped on every later pass.
			if (formulaType.equals("sumAbove") && !calcedSubTtl.add(queryRec + "_" + alignmentType)) {
				return;
			}
			String formula = query.getValueStr(queryRec, "formula" + alignmentType);
			
			if (formulaType.equals("sumAbove")) {
				formula = "0";
			}

			for (int dateRangeRec : dateRange) {
				String tempFormula = formula;
				for (String key : ttlAmtMap.keySet()) {
					// A groupFieldId holds no underscore and range rows go only up to 8, so the
					// _<range row> ending selects one range's totals.
					if (key.endsWith("_" + dateRangeRec)) {
						String val = String.valueOf(ttlAmtMap.get(key));
						
						if (formulaType.equals("sumAbove")) {
							tempFormula += "+" + val;
						} else {
							// Removing _<range row> leaves groupField<id>. The pattern that
							// MacUtil.getRegex builds from its bracketed form is then replaced by
							// the total.
							String para = key.replace("_" + dateRangeRec, "");
							tempFormula = tempFormula.replaceAll(MacUtil.getRegex("[" + para + "]"), val);
						}
					}
				}
				
				query.setValue(queryRec, "amt" + alignmentType + "_" + dateRangeRec, calcFormula(tempFormula));
			}
			
		}
	}
	
	/**
	 * Four spaces placed before subtotal and account descriptions; title rows are written without
	 * them.
	 */
	private String getIndentation() {
		return 	"    ";
	}
	
}
