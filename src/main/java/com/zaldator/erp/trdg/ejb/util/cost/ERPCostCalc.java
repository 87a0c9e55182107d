/*
 * Costs a period's stock movements by one of four methods: periodic average, daily moving average,
 * FIFO layers and exact lot. It writes domUc, uc (domUc divided by the row's rate) and setUcFlag
 * into the outgoing and incoming tables, and appends closing rows to Stock_bal when that table is
 * not null. Row 1 of inVARLIST supplies beId, the period dates and flags, and code_list lists the
 * products to cost. The average and FIFO methods need Stock_in, Stock_out and Stock_open grouped
 * by proId, because each scan starts at the product's first row found by MacSqlTableLib.seek and
 * stops at the first row of another product. Outgoing quantities are negative, so adding them
 * lowers a running quantity; calc_fifo treats a positive outgoing total as stock coming back.
 * CostCalcUtil decides per row whether it already carries its own cost and supplies exception
 * costs, while FIFOUtil records which layers each outgoing transaction used.
 */
package com.zaldator.erp.trdg.ejb.util.cost;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.interfaces.UpdateProCost;
import com.zaldator.erp.trdg.share.meta.costcalc.CalcUcStatus;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * No fields are kept; every method works on locals and on the tables it receives, which it changes
 * in place, so results reach the caller only through those tables.
 */
@SuppressWarnings("rawtypes")
public class ERPCostCalc {

	/**
	 * Periodic weighted average. For each product and each location from genLocTable, the opening
	 * balance plus incoming rows and self-costed outgoing rows of the whole period give one unit
	 * cost, which then goes to every other outgoing row and to incoming rows whose cost waited on
	 * the result. Always returns true. Example: opening 10 at 5 (50) and an incoming 20 at 8 (160)
	 * give 210 / 30 = 7; an outgoing -12 is costed at 7, and the balance row holds 18 at 7.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public boolean calc_avg(SqlTable code_list,SqlTable inVARLIST,SqlTable Stock_in,SqlTable Stock_out,SqlTable Stock_open,SqlTable Stock_bal) {
		// An empty product list leaves every table untouched.
		if(code_list.size() == 0) return true;

		// Passed to every getExceptionUc call of this run, so it lives across all products and
		// locations.
		Map<String,Double> excMap = new HashMap<String,Double>();

		Long beId = inVARLIST.getLong(1,"beId");
		// Quantities are rounded to qtyDeci and unit costs to ucDeci, while amounts are always
		// rounded to 8 places.
		int qtyDeci = TradeUtil.getCalcQtyDecimal(beId);
		int ucDeci = TradeUtil.getCalcUcDecimal(beId);

		List<UpdateProCost> updateProCostList = CostCalcUtil.getUpdateProCostList(false);

		// The index key joins proId and locId with "^v^", so a lookup finds an opening row only
		// when both values match the pair built at the seek below.
		ITableStaticIndex openIndex = new TableStaticIndexAdapter(Stock_open) {
			@Override
			public String getIndexKey() {
				return src.getValueStr(srcRow, "proId") +"^v^"+ src.getValueStr(srcRow, "locId");
			}
		};
		openIndex.action();

		// Each row's locId is one location to average separately; a locId of 0 matches rows of
		// every location in the scans below.
		SqlTable loc = CostCalcUtil.genLocTable(inVARLIST, Stock_open, Stock_in, Stock_out);

		for(int rec = 1; rec <= code_list.size(); rec++){
			Long proId = code_list.getLong(rec,"proId");

			// A value above 0 is the product's first row; the scans then run forward while proId
			// still matches.
			int inIndexF =  MacSqlTableLib.seek(Stock_in,new String[]{"proId"}, code_list, new String[]{"proId"}, rec);
			int outIndexF = MacSqlTableLib.seek(Stock_out,new String[]{"proId"}, code_list, new String[]{"proId"}, rec);

			for(int i=1; i <= loc.size(); i++){
				Long locId = loc.getLong(i,"locId");

				double open_qty = 0, open_uc = 0, open_amt = 0;
				double this_qty = 0, this_amt = 0 ;

				double calc_qty = 0, calc_uc = 0 , calc_amt = 0 ;
				// true once an opening balance or a costed transaction exists for this product/location
				boolean resetUc = false;

				// Incoming rows whose cost is not set yet; they are priced at the period average
				// once it is known and take no part in it.
				Set<Integer> ucSet = new HashSet<Integer>();

				int index = openIndex.seek(proId+"^v^"+ locId);
				if(index > 0 ) {
					open_qty = Stock_open.getDouble(index,"qty");
					open_uc  = Stock_open.getDouble(index,"uc");
					open_amt = MathLib.round((open_qty * open_uc),8);
					resetUc = true;
				}

				if(inIndexF > 0){
					for(int inIndex = inIndexF; inIndex <= Stock_in.size() && Stock_in.getLong(inIndex, "proId") == proId;inIndex++) {
						if(locId == 0 || locId == Stock_in.getLong(inIndex, "locId")) {
							// A null status, or one with isSetUc, means the row brings its own
							// cost into the average.
							CalcUcStatus status = CostCalcUtil.getCalcUc(updateProCostList, CostCalcUtil.stkMth_avg, inIndex, inVARLIST, Stock_in, Stock_out);
							if(status == null || status.isSetUc()) {

								// A row with ucStatus 1 and no unit cost takes the exception cost,
								// converted through rate, before its amount is summed.
								if(Stock_in.getValueNum(inIndex, "ucStatus")==1&&Stock_in.getValueNum(inIndex, "uc")==0){
									double uc = CostCalcUtil.getExceptionUc(CostCalcUtil.stkMth_avg, inVARLIST, Stock_in, inIndex, excMap);
									Stock_in.setValue(inIndex, "exceptionUcOption",Stock_in.getValue(inIndex, "ucOption"));
									Stock_in.setValue(inIndex, "domUc", uc);
									Stock_in.setValue(inIndex, "uc", MathLib.round(uc / Stock_in.getDouble(inIndex, "rate"),ucDeci));
								}

								resetUc = true;
								// Runs after any exception cost is written, so assignedUcBySource
								// sees the row's final domUc.
								CostCalcUtil.assignedUcBySource(beId, Stock_in, inIndex, Stock_out, -1);
								this_qty = MathLib.round((this_qty + Stock_in.getDouble(inIndex, "qty")),qtyDeci);
								this_amt = MathLib.round((this_amt + Stock_in.getDouble(inIndex, "qty") * Stock_in.getDouble(inIndex, "domUc")),8);
							} else {
								ucSet.add(inIndex);
							}
						}
					}
				}
				if(outIndexF > 0){
					for(int outIndex = outIndexF; outIndex <= Stock_out.size() && Stock_out.getLong(outIndex, "proId") == proId;outIndex++) {
						// Rows already costed are left out of both outgoing passes.
						if(!ConvertLib.toBoolean(Stock_out.getValue(outIndex, "setUcFlag"))){
							if(locId == 0 || locId == Stock_out.getLong(outIndex, "locId")) {
								CalcUcStatus status = CostCalcUtil.getCalcUc(updateProCostList, CostCalcUtil.stkMth_avg, false, outIndex, inVARLIST, Stock_in, Stock_out);
								// Outgoing rows carrying their own cost are flagged here, so the
								// pricing pass below skips them and their amount is not counted
								// twice.
								if(status != null && status.isSetUc()) {
									Stock_out.setValue(outIndex, "setUcFlag", true);
									this_qty = MathLib.round((this_qty + Stock_out.getDouble(outIndex, "qty")),qtyDeci);
									this_amt = MathLib.round((this_amt + (Stock_out.getDouble(outIndex, "qty") * Stock_out.getDouble(outIndex, "domUc"))),8);
									resetUc = true;
								}
							}
						}
					}
				}


				// Example: open_amt 50 plus this_amt 160 over 30 units gives calc_uc 7.
				calc_amt = MathLib.round((open_amt + this_amt),8);
				calc_qty = MathLib.round((open_qty + this_qty),qtyDeci);
				// No stock or a negative amount yields a unit cost of 0, which leads the pricing
				// pass to exception costs when no opening or costed row exists; only a negative
				// quantity is logged.
				if(calc_qty <= 0 || calc_amt < 0){
					calc_uc = 0;
					calc_amt = 0;
					if(calc_qty < 0) {
						CawLog.info("calc_avg(proId : " +proId+" , locId : " +locId+" , calc_qty = " + calc_qty + ", calc_amt = " + calc_amt +")");
					}
				}else{
					calc_uc = MathLib.round((calc_amt / calc_qty),ucDeci); // Unit Cost
				}

				// From here calc_amt sums only the amounts of outgoing rows priced below, and
				// calc_qty becomes the closing quantity.
				calc_amt = 0;
				if(outIndexF > 0){
					for(int outIndex = outIndexF; outIndex <= Stock_out.size() && Stock_out.getLong(outIndex, "proId") == proId;outIndex++) {
						if(!ConvertLib.toBoolean(Stock_out.getValue(outIndex, "setUcFlag"))){
							if(locId == 0 || locId == Stock_out.getLong(outIndex, "locId")) {
								// Outgoing qty is negative, so 30 units less an outgoing -12
								// leaves 18.
								calc_qty = MathLib.round((calc_qty + Stock_out.getDouble(outIndex, "qty")),qtyDeci);
								CalcUcStatus status = CostCalcUtil.getCalcUc(updateProCostList, CostCalcUtil.stkMth_avg, false, outIndex, inVARLIST, Stock_in, Stock_out);
								if(status != null && status.isSetUc()) {
									calc_amt = MathLib.round((calc_amt + (Stock_out.getDouble(outIndex, "qty") * Stock_out.getDouble(outIndex, "domUc"))),8);
								} else {
									double uc = calc_uc;
									// Only when neither an opening balance nor a costed row exists
									// and the average is 0 does the row fall back to its exception
									// cost.
									if(!resetUc && calc_uc == 0 ) {
										uc = CostCalcUtil.getExceptionUc(CostCalcUtil.stkMth_avg, inVARLIST, Stock_out, outIndex, excMap);
										Stock_out.setValue(outIndex, "exceptionUcOption",Stock_out.getValue(outIndex, "ucOption"));
									}

									// uc is domUc divided by the row's rate, rounded to ucDeci.
									Stock_out.setValue(outIndex, "domUc", uc);
									Stock_out.setValue(outIndex, "uc", MathLib.round(uc / Stock_out.getDouble(outIndex, "rate"),ucDeci));
									calc_amt = MathLib.round((calc_amt + (Stock_out.getDouble(outIndex, "qty") * uc)),8);
								}
							}
						}
					}
				}

				// Deferred incoming rows get the same unit cost and add their quantity to the
				// closing balance.
				for(Integer rowIndex : ucSet) {
					double uc = calc_uc;
					if(!resetUc && calc_uc == 0 ) {
						uc = CostCalcUtil.getExceptionUc(CostCalcUtil.stkMth_avg, inVARLIST, Stock_in, rowIndex, excMap);
						Stock_in.setValue(rowIndex, "exceptionUcOption", Stock_in.getValue(rowIndex, "ucOption"));
					}
					Stock_in.setValue(rowIndex, "domUc", uc);
					Stock_in.setValue(rowIndex, "uc", MathLib.round(uc / Stock_in.getDouble(rowIndex, "rate"),ucDeci));
					calc_qty = MathLib.round((calc_qty + Stock_in.getDouble(rowIndex, "qty")),qtyDeci);
				}
				// When the average stayed 0 but priced rows left a positive amount, the closing
				// cost is taken from that amount over the closing quantity.
				if(calc_uc == 0 && calc_qty > 0 && calc_amt > 0) {
					calc_uc = MathLib.round((calc_amt / calc_qty),ucDeci);
				}

				// Balance
				if(calc_qty > 0 && Stock_bal!=null) {
					// One balance row per product and location with stock left; itemNo is always
					// 1, padded to width 6.
					int balIndex = Stock_bal.addRow();

					Stock_bal.setValue(balIndex, "beId", beId);
					Stock_bal.setValue(balIndex, "stkMth", CostCalcUtil.stkMth_avg);
					// dateAsAt is the period end date from inVARLIST.
					Stock_bal.setValue(balIndex, "dateAsAt", inVARLIST.getValue(1, "meDate"));
					Stock_bal.setValue(balIndex, "itemNo", StringLib.padl(Integer.toString(1),6,' '));
					Stock_bal.setValue(balIndex, "proId", proId);
					Stock_bal.setValue(balIndex, "locId", locId);
					Stock_bal.setValue(balIndex, "qty", calc_qty);
					Stock_bal.setValue(balIndex, "uc", calc_uc);
					Stock_bal.setValue(balIndex, "curId", MacUtil.getDomCurId(beId));
					Stock_bal.setValue(balIndex, "rate", 1);
				}
			}
		}
		return true;
	}

	/**
	 * Moving average rebuilt day by day from msDate to meDate for each product and location. On
	 * each day with new costed stock the running balance is re-averaged, and that day's uncosted
	 * outgoing rows take the current average. A balance row is added for each re-averaged day
	 * before meDate with stock on hand, plus one for meDate. Always returns true.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public boolean calc_moving_avg(SqlTable code_list,SqlTable inVARLIST,SqlTable Stock_in,SqlTable Stock_out,SqlTable Stock_open,SqlTable Stock_bal) {
		if(code_list.size() == 0) return true;

		Map<String,Double> excMap = new HashMap<String,Double>();

		Long beId = inVARLIST.getLong(1,"beId");
		int qtyDeci = TradeUtil.getCalcQtyDecimal(beId);
		int ucDeci = TradeUtil.getCalcUcDecimal(beId);

		List<UpdateProCost> updateProCostList = CostCalcUtil.getUpdateProCostList(false);

		Date meDate = (Date)DateLib.parseDate(inVARLIST.getValueStr(1,"meDate")).clone();

		ITableStaticIndex openIndex = new TableStaticIndexAdapter(Stock_open) {
			@Override
			public String getIndexKey() {
				return src.getValueStr(srcRow, "proId") +"^v^"+ src.getValueStr(srcRow, "locId");
			}
		};
		openIndex.action();

		SqlTable loc = CostCalcUtil.genLocTable(inVARLIST, Stock_open, Stock_in, Stock_out);

		// With isAllowNs set, resetMovingDate runs on all three tables, with isLocLevel, before
		// any day is scanned.
		if(TradeUtil.isAllowNs(beId)) {
			CostCalcUtil.resetMovingDate(Stock_in, Stock_out, Stock_open, inVARLIST.getBoolean(1, "isLocLevel"));
		}

		for(int rec = 1; rec <= code_list.size(); rec++){
			Long proId = code_list.getLong(rec,"proId");

			int inIndexF = MacSqlTableLib.seek(Stock_in,new String[]{"proId"}, code_list, new String[]{"proId"}, rec);
			int outIndexF= MacSqlTableLib.seek(Stock_out,new String[]{"proId"}, code_list, new String[]{"proId"}, rec);

			for(int i=1; i <= loc.size(); i++){
				Long locId = loc.getLong(i,"locId");
				// Parsed again for every location because the day loop below moves msDate past
				// meDate.
				Date msDate = (Date)DateLib.parseDate(inVARLIST.getValueStr(1,"msDate")).clone();

				double open_qty = 0, open_uc = 0, open_amt = 0;
				double this_qty = 0, this_amt = 0 ;
				// Outgoing quantity and amount priced since the last re-average; they are folded
				// in on the next day with new stock, or into the closing quantity at the end.
				double out_qty = 0, out_amt = 0 ;

				double calc_qty = 0, calc_uc = 0 , calc_amt = 0 ;
				// Quantity on hand after the latest re-average, written to the balance rows.
				double clost_qty = 0;

				// Numbers this product and location's balance rows for itemNo.
				int count = 0;
				// stock_in marks that the current day needs a re-average; resetUc marks that some
				// real cost has been seen, which keeps zero-cost rows from falling back to
				// exception costs.
				boolean stock_in = false, resetUc = false;

				int index = openIndex.seek(proId +"^v^"+ locId);
				if(index > 0 ) {
					open_qty = Stock_open.getDouble(index,"qty");
					open_uc  = Stock_open.getDouble(index,"uc");
					open_amt = MathLib.round((open_qty * open_uc),8);
					stock_in = true;
					resetUc = true;
				}

				// One pass per day from msDate to meDate. Each day's incoming rows and self-costed
				// outgoing rows roll into a new average, and that day's remaining outgoing rows
				// are then costed at it. Incoming rows that the costing order (fifoOrder) puts
				// after the day's first outgoing row join the balance after the outgoing rows, and
				// a pass past meDate then averages them in.
				do{

					Set<Integer> ucSet = new HashSet<Integer>();
					// firstOut is the lowest fifoOrder among the day's outgoing rows, or
					// Double.MAX_VALUE when there are none, so that no incoming row counts as
					// later.
					double firstOut = Double.MAX_VALUE, later_qty = 0, later_amt = 0;
					// outIndexF > 0 sits in the condition so a product with no outgoing rows skips
					// the scan.
					for(int outIndex = outIndexF; outIndexF > 0 && outIndex <= Stock_out.size() && Stock_out.getLong(outIndex, "proId") == proId; outIndex++) {
						if((locId == 0 || locId == Stock_out.getLong(outIndex, "locId")) && msDate.compareTo(DateLib.parseDate(Stock_out.getValueStr(outIndex, "tranDate"))) == 0) {
							firstOut = Math.min(firstOut, Stock_out.getValueNum(outIndex, "fifoOrder"));
						}
					}

					if(inIndexF > 0){
						for(int inIndex = inIndexF; inIndex <= Stock_in.size() && Stock_in.getLong(inIndex, "proId") == proId;inIndex++) {
							// Incoming rows already flagged are skipped; only rows dated exactly
							// msDate are taken on this pass.
							if((locId == 0 || locId == Stock_in.getLong(inIndex, "locId")) && !ConvertLib.toBoolean(Stock_in.getValue(inIndex, "setUcFlag"))) {
								if(msDate.compareTo(DateLib.parseDate(Stock_in.getValueStr(inIndex, "tranDate"))) == 0) {

									CalcUcStatus status = CostCalcUtil.getCalcUc(updateProCostList, CostCalcUtil.stkMth_mavg, inIndex, inVARLIST, Stock_in, Stock_out);
									if(status == null || status.isSetUc()) {
										if(Stock_in.getValueNum(inIndex, "ucStatus")==1&&Stock_in.getValueNum(inIndex, "uc")==0){
											double uc = CostCalcUtil.getExceptionUc(CostCalcUtil.stkMth_mavg, inVARLIST, Stock_in, inIndex, excMap);
											Stock_in.setValue(inIndex, "exceptionUcOption",Stock_in.getValue(inIndex, "ucOption"));
											Stock_in.setValue(inIndex, "domUc", uc);
											Stock_in.setValue(inIndex, "uc", MathLib.round(uc / Stock_in.getDouble(inIndex, "rate"),ucDeci));
										}

										// Runs after any exception cost is written, so the row's
										// final domUc is what is passed on.
										CostCalcUtil.assignedUcBySource(beId, Stock_in, inIndex, Stock_out, -1);
										// An incoming row ordered after the day's first outgoing
										// row must not change that day's outgoing cost. Its qty
										// and amount wait in later_qty and later_amt, and continue
										// leaves stock_in unset for it.
										if(Stock_in.getValueNum(inIndex, "fifoOrder") > firstOut) {
											later_qty = MathLib.round((later_qty + Stock_in.getDouble(inIndex, "qty")),qtyDeci);
											later_amt = MathLib.round((later_amt + Stock_in.getDouble(inIndex, "qty") * Stock_in.getDouble(inIndex, "domUc")),8);
											continue;
										}
										this_qty = MathLib.round((this_qty + Stock_in.getDouble(inIndex, "qty")),qtyDeci);
										this_amt = MathLib.round((this_amt + Stock_in.getDouble(inIndex, "qty") * Stock_in.getDouble(inIndex, "domUc")),8);

										stock_in = true;
										resetUc = true;
									}else {
										// Incoming rows with no cost yet are priced after the
										// day's average.
										ucSet.add(inIndex);
									}

								}
							}
						}
					}

					if(outIndexF > 0){
						for(int outIndex = outIndexF; outIndex <= Stock_out.size() && Stock_out.getLong(outIndex, "proId") == proId;outIndex++) {
							if((locId == 0 || locId == Stock_out.getLong(outIndex, "locId")) && !ConvertLib.toBoolean(Stock_out.getValue(outIndex, "setUcFlag"))) {
								if(msDate.compareTo(DateLib.parseDate(Stock_out.getValueStr(outIndex, "tranDate"))) == 0) {
									CalcUcStatus status = CostCalcUtil.getCalcUc(updateProCostList, CostCalcUtil.stkMth_mavg, false, outIndex, inVARLIST, Stock_in, Stock_out);
									if(status != null && status.isSetUc()) {
										// Self-costed outgoing rows are flagged, and their
										// negative amount enters the day's average, so the pricing
										// loop below skips them.
										Stock_out.setValue(outIndex, "setUcFlag", true);
										double amt = MathLib.round(Stock_out.getDouble(outIndex, "qty") * Stock_out.getDouble(outIndex, "domUc"),8);
										this_amt = MathLib.round((this_amt + amt),8);
										this_qty = MathLib.round((this_qty + Stock_out.getDouble(outIndex, "qty")),qtyDeci);

										stock_in = true;
										resetUc = true;
									}
								}
							}
						}
					}

					// Days with no new costed stock keep the last average; their outgoing rows
					// only pile up in out_qty and out_amt.
					if(stock_in) {

						// When outgoing rows since the last average used up the whole balance,
						// out_amt becomes -open_amt so the old amount cancels exactly and no
						// rounding remainder carries into the new cost.
						if(MathLib.round(open_qty + out_qty,qtyDeci) == 0) {
							out_amt = -open_amt;
						}

						// Example: balance 20 worth 120 (6 each), outgoing -5 worth -30 since
						// then, and new incoming 5 worth 45 give 20 units worth 135, so calc_uc is
						// 6.75.
						calc_amt = MathLib.round((open_amt + this_amt + out_amt),8);
						calc_qty = MathLib.round((open_qty + this_qty + out_qty),qtyDeci);
						clost_qty = calc_qty;
						if(calc_qty <= 0 || calc_amt < 0){
							calc_uc = 0;
							calc_amt = 0;
							CawLog.info("calc_moving_avg(proId : " +proId+" , locId : " +locId+", msDate : " +msDate+ " , calc_qty = " + calc_qty + ", calc_amt = " + calc_amt +")");
						}else{
							calc_uc = MathLib.round((calc_amt / calc_qty),ucDeci); // Unit Cost
						}

						// The new average becomes the opening balance for the next day, and the
						// per-day sums restart at 0.
						open_amt = calc_amt;
						open_qty = calc_qty;
						out_qty = 0; out_amt = 0;
						this_qty = 0; this_amt = 0;

						// Balance
						if(clost_qty > 0 && Stock_bal!=null && msDate.before(meDate)) {
							// Only days before meDate get a dated row here; meDate's balance is
							// written once after the day loop.
							count++;
							int balIndex = Stock_bal.addRow();

							Stock_bal.setValue(balIndex, "beId", beId);
							Stock_bal.setValue(balIndex, "stkMth", CostCalcUtil.stkMth_mavg);
							Stock_bal.setValue(balIndex, "dateAsAt", msDate);
							Stock_bal.setValue(balIndex, "itemNo", StringLib.padl(Integer.toString(count),6,' '));
							Stock_bal.setValue(balIndex, "proId", proId);
							Stock_bal.setValue(balIndex, "locId", locId);
							Stock_bal.setValue(balIndex, "qty", clost_qty);
							Stock_bal.setValue(balIndex, "uc", calc_uc);
							Stock_bal.setValue(balIndex, "curId", MacUtil.getDomCurId(beId));
							Stock_bal.setValue(balIndex, "rate", 1);
						}

					}

					// The day's outgoing rows still unflagged are priced at the rebuilt average,
					// so same-day incoming stock ordered first is included.
					if(outIndexF > 0){
						for(int outIndex = outIndexF; outIndex <= Stock_out.size() && Stock_out.getLong(outIndex, "proId") == proId;outIndex++) {
							if((locId == 0 || locId == Stock_out.getLong(outIndex, "locId")) && !ConvertLib.toBoolean(Stock_out.getValue(outIndex, "setUcFlag"))) {
								if(msDate.compareTo(DateLib.parseDate(Stock_out.getValueStr(outIndex, "tranDate"))) == 0) {

									CalcUcStatus status = CostCalcUtil.getCalcUc(updateProCostList, CostCalcUtil.stkMth_mavg, false, outIndex, inVARLIST, Stock_in, Stock_out);
									if(status == null || !status.isSetUc()) {
										double uc = calc_uc;
										// With no real cost seen and an average of 0, the
										// exception cost is used instead.
										if(!resetUc && calc_uc == 0 ) {
											uc = CostCalcUtil.getExceptionUc(CostCalcUtil.stkMth_mavg, inVARLIST, Stock_out, outIndex, excMap);
											Stock_out.setValue(outIndex, "exceptionUcOption",Stock_out.getValue(outIndex, "ucOption"));
										}
										Stock_out.setValue(outIndex, "domUc", uc);
										Stock_out.setValue(outIndex, "uc",MathLib.round(uc / Stock_out.getDouble(outIndex, "rate"),ucDeci));

										// to Calc UC
										CostCalcUtil.assignedUcBySource(beId, Stock_out, outIndex, Stock_in, -1);
										// Both incoming and outgoing tables are offered this row
										// after its domUc is final.
										CostCalcUtil.assignedUcBySource(beId, Stock_out, outIndex, Stock_out, -1);
									}

									// Every row reaching here adds qty times domUc to calc_amt and
									// to the outgoing sums carried into the next re-average.
									double amt = MathLib.round(Stock_out.getDouble(outIndex, "qty") * Stock_out.getDouble(outIndex, "domUc"),8);
									calc_amt = MathLib.round((calc_amt + amt),8);
									out_amt = MathLib.round((out_amt + amt),8);
									out_qty = MathLib.round((out_qty + Stock_out.getDouble(outIndex, "qty")),qtyDeci);

								}
							}
						}
					}

					// Rows flagged meanwhile are skipped; the rest are priced at the current
					// average and added straight to the running balance, not to the day's average.
					for(Integer j : ucSet) {
						if(ConvertLib.toBoolean(Stock_in.getValue(j, "setUcFlag"))) continue;

						double uc = calc_uc;
						if(!resetUc && calc_uc == 0 ) {
							uc = CostCalcUtil.getExceptionUc(CostCalcUtil.stkMth_mavg, inVARLIST, Stock_in, j, excMap);
							Stock_in.setValue(j, "exceptionUcOption",Stock_in.getValue(j, "ucOption"));
						}

						Stock_in.setValue(j,"domUc",uc);
						Stock_in.setValue(j,"uc",MathLib.round(uc / Stock_in.getDouble(j, "rate"),ucDeci));

						open_qty = MathLib.round((open_qty + Stock_in.getDouble(j,"qty")),qtyDeci);
						open_amt = MathLib.round((open_amt + Stock_in.getDouble(j,"qty") * uc),8);
					}

					// Held-back later rows join the balance now, after the day's outgoing rows
					// were priced without them.
					open_qty = MathLib.round((open_qty + later_qty),qtyDeci);
					open_amt = MathLib.round((open_amt + later_amt),8);
					// A nonzero later_qty also counts as a real cost seen.
					resetUc = resetUc || later_qty != 0;

					msDate = DateLib.dateAdd(msDate, 1, "d");
					// When later rows were added, the next pass must re-average even on a day with
					// no rows, which is why the loop runs past meDate while stock_in is true.
					stock_in = later_qty != 0;

				}while(msDate.compareTo(meDate) <= 0 || stock_in); // base Date Calc

				// Adds the outgoing quantity priced since the last re-average to give the quantity
				// on hand at the end.
				clost_qty = MathLib.round((clost_qty + out_qty),qtyDeci);

				// When the average stayed 0 but a positive amount remains, the closing cost is
				// that amount over the closing quantity.
				if(calc_uc == 0 && clost_qty > 0 && calc_amt > 0) {
					calc_uc = MathLib.round((calc_amt / clost_qty),ucDeci);
				}

				// Only logged; the balance row below is skipped when clost_qty is not positive.
				if(clost_qty <= 0 || calc_amt < 0){
					CawLog.info("calc_moving_avg(proId : " +proId+" , locId : " +locId+", msDate : " +msDate+ " , clost_qty = " + clost_qty + ", calc_amt = " + calc_amt +")");
				}

				// Balance
				if(clost_qty > 0 && Stock_bal!=null) {
					count++;
					int balIndex = Stock_bal.addRow();

					Stock_bal.setValue(balIndex, "beId", beId);
					Stock_bal.setValue(balIndex, "stkMth", CostCalcUtil.stkMth_mavg);
					// The closing row is dated meDate and takes the next itemNo after the daily
					// rows.
					Stock_bal.setValue(balIndex, "dateAsAt", meDate);
					Stock_bal.setValue(balIndex, "itemNo", StringLib.padl(Integer.toString(count),6,' '));
					Stock_bal.setValue(balIndex, "proId", proId);
					Stock_bal.setValue(balIndex, "locId", locId);
					Stock_bal.setValue(balIndex, "qty", clost_qty);
					Stock_bal.setValue(balIndex, "uc", calc_uc);
					Stock_bal.setValue(balIndex, "curId", MacUtil.getDomCurId(beId));
					Stock_bal.setValue(balIndex, "rate", 1);
				}
			}
		}
		return true;
	}

	/**
	 * FIFO layers: each outgoing transaction of a product consumes opening layers first, then
	 * incoming layers, and is costed at the amount drawn divided by the quantity drawn. Positive
	 * outgoing totals are moved into Stock_in as returns, and purchase returns are matched to
	 * their source through FIFOUtil. Shortfalls may wait until the whole date, or a later return,
	 * can be costed. Layer quantities in Stock_open and Stock_in drop as they are consumed, the
	 * assignments are saved at the end, and false is returned when a shortfall cannot be resolved
	 * and isCalcStock is not set.
	 */
	public boolean calc_fifo(SqlTable code_list, SqlTable inVARLIST, SqlTable Stock_in, SqlTable Stock_out,
			SqlTable Stock_open, SqlTable Stock_bal)
 {
		if (code_list.size() == 0) {
			return true;
		}
		Map<String, Double> excMap = new HashMap<String, Double>();

		Long beId = inVARLIST.getLong(1, "beId");
		int qtyDeci = TradeUtil.getCalcQtyDecimal(beId);
		int ucDeci = TradeUtil.getCalcUcDecimal(beId);

		// With isLocLevel off, locId is 0 and an outgoing row may draw from layers at any
		// location.
		boolean locLevel = inVARLIST.getBoolean(1, "isLocLevel");
		// the schedule's run sets isCalcStock; a month closed on the screen (genClosedTable) has no such column
		boolean isCalcStock = inVARLIST.isFieldExist("isCalcStock") && ConvertLib.toBoolean(inVARLIST.getValue(1, "isCalcStock"));

		// Period end, used for the final balance snapshot.
		Date meDate = (Date) DateLib.parseDate(inVARLIST.getValueStr(1, "meDate")).clone();

		// required match tables
		Stock_open.addField(new SqlTableField("isReturn", Boolean.class));
		// isReturn is added to all three tables so returned rows can be marked on Stock_open and
		// on rows copied from Stock_out into Stock_in.
		Stock_in.addField(new SqlTableField("isReturn", Boolean.class));
		Stock_out.addField(new SqlTableField("isReturn", Boolean.class));

		// outAss and outUesd record layer use by outgoing transactions; retAss and retUesd are
		// filled from loadReturnTable only when it yields exactly two tables.
		SqlTable outAss = FIFOUtil.genAssTable();
		SqlTable outUesd = FIFOUtil.genUsedTable();

		SqlTable retAss = FIFOUtil.genAssTable();
		SqlTable retUesd = FIFOUtil.genUsedTable();

		List<SqlTable> retTableList = FIFOUtil.loadReturnTable(beId, code_list);
		if (retTableList != null && retTableList.size() == 2) {
			SqlTableLib.append(retAss, retTableList.get(0));
			SqlTableLib.append(retUesd, retTableList.get(1));

			// Keys join tranId, tranType and proId with "^v^"; opening rows whose key appears in
			// retAss are marked isReturn.
			Map<String, Boolean> retMap = new HashMap<String, Boolean>();

			for (int rec = 1; rec <= retAss.size(); rec++) {
				String key = retAss.getLong(rec, "tranId") +"^v^"+ retAss.getValueStr(rec, "tranType") +"^v^"+ retAss.getLong(rec, "proId");
				if (!retMap.containsKey(key)) {
					retMap.put(key, true);
				}
			}

			for (int rec = 1; rec <= Stock_open.size(); rec++) {
				String key = Stock_open.getLong(rec, "tranId") +"^v^"+ Stock_open.getValueStr(rec, "tranType") +"^v^"+ Stock_open.getLong(rec, "proId");
				if (retMap.containsKey(key)) {
					Stock_open.setValue(rec, "isReturn", true);
				}

			}

		}

		List<UpdateProCost> updateProCostList = CostCalcUtil.getUpdateProCostList(false);

		for (int rec = 1; rec <= code_list.size(); rec++) {

			Long proId = code_list.getLong(rec, "proId");

			// outIndex is the cursor over this product's outgoing rows; it is moved back or
			// forward inside the loop to revisit or skip rows.
			int outIndex = MacSqlTableLib.seek(Stock_out, new String[] { "proId" }, code_list, new String[] { "proId" },
					rec);
			int openIndexF = MacSqlTableLib.seek(Stock_open, new String[] { "proId" }, code_list, new String[] {
					"proId" }, rec);
			int inIndexF = MacSqlTableLib.seek(Stock_in, new String[] { "proId" }, code_list, new String[] { "proId" },
					rec);

			// out_qty is the group's total, negative for a normal issue, and this_qty is the
			// positive quantity drawn so far, so the draw is complete when their sum reaches 0.
			double out_qty = 0;
			double my_qty = 0;
			double this_qty = 0;
			double this_amt = 0;

			double calc_qty = 0, calc_uc = 0, calc_amt = 0;

			// last row of the current outgoing transaction group
			int endIndex = 0;
			Long tranId = 0L;
			String tranType = "";
			Date tranDate = DateLib.getEmptyTime();

			// First outgoing row left waiting for costing by date or for a later return; 0 when
			// nothing waits.
			int lastCalcIndex = 0;

			// First purchase-return row whose costing was put off; the outIndex !=
			// lastPurchaseIndex test lets that row be costed as an ordinary issue when the loop
			// comes back to it.
			int lastPurchaseIndex = 0;
			boolean purchaseReturnFlag = false;

			// Maps each layer row to the quantity drawn for the current group; the layer tables
			// change only once the group is costed.
			Map<Integer, Double> openMap = new HashMap<Integer, Double>();
			Map<Integer, Double> inMap = new HashMap<Integer, Double>();
			int calcOrder = 0;
			if (outIndex > 0) {
				for (; outIndex <= Stock_out.size()
						&& Stock_out.getLong(outIndex, "proId") == proId; outIndex++) {
					if (!ConvertLib.toBoolean(Stock_out.getValue(outIndex, "setUcFlag"))) {
						Date curDate = (Date) Stock_out.getValue(outIndex, "tranDate");
						// When the date moves forward, appendStockInResult writes stock-in balance
						// rows for the span from the previous group's date to this one.
						if (curDate.after(tranDate) && Stock_bal != null) {
							CostCalcUtil.appendStockInResult(Stock_bal, inVARLIST, CostCalcUtil.stkMth_fifo, proId, tranDate, curDate, Stock_open, Stock_in);
						}
						// calcOrder counts visits, so a revisited row gets a new, higher number.
						calcOrder++;	//record the calc order
						Stock_out.setValue(outIndex, "calcOrder",calcOrder);
						long locId = locLevel ? Stock_out.getLong(outIndex, "locId") : 0;

						out_qty = Stock_out.getDouble(outIndex, "qty");
						tranId = Stock_out.getLong(outIndex, "tranId");
						tranType = Stock_out.getValueStr(outIndex, "tranType");
						tranDate = curDate;
						boolean calcOther = false;

						boolean isPurchaseReturn = (outIndex != lastPurchaseIndex && isPurchaseReturn(Stock_out, outIndex));
						endIndex = outIndex;

						// Gathers later unflagged rows with the same tranId and tranType, skipping
						// other locations and moving-module types; for a purchase return, only
						// rows with the same source join. endIndex becomes the last row joined.
						for (int j = outIndex + 1; j <= Stock_out
								.size()
								&& Stock_out.getLong(j, "proId") == proId; j++) {

							if (!(locId == 0 || locId == Stock_out.getLong(j, "locId"))) {
								continue;
							}

							if (ConvertLib.toBoolean(Stock_out.getValue(j, "setUcFlag"))) {
								continue;
							}

							boolean checkTran = false;
							if (tranId.equals(Stock_out.getLong(j, "tranId"))
									&& tranType.equals(Stock_out.getValueStr(
											j, "tranType"))) {
								checkTran = true;
							}

							checkTran = checkTran && !TradeUtil.isMovingModule(Stock_out.getValueStr(j, "tranType"));

							if (checkTran == false) {
								continue;
							}
							if (isPurchaseReturn && !isSamePurchaseReturn(Stock_out, j, outIndex))
								continue;

							out_qty = MathLib.round((out_qty + Stock_out.getDouble(j, "qty")),qtyDeci);

							endIndex = j;
						}

						if (isPurchaseReturn) {
							// A purchase return with a non-positive total first tries to take its
							// cost from its source through assignPurchaseReturnSource; on success
							// with nothing put off, the loop moves past endIndex.
							if (out_qty <= 0) {
								boolean status = FIFOUtil.assignPurchaseReturnSource(beId, Stock_out, outIndex,
										endIndex, out_qty, Stock_in, Stock_open, outAss);
								if (status && lastPurchaseIndex == 0) {
									outIndex = endIndex;
									continue;
								}
							}

							// If the next row starts another purchase return of the same tranId,
							// the scan goes on and the first row put off is remembered.
							if (endIndex < Stock_out.size()
									&& isPurchaseReturn(Stock_out, endIndex + 1)
									&& Stock_out.getLong(endIndex + 1, "tranId") == tranId) {
								if(lastPurchaseIndex == 0) {
									lastPurchaseIndex = outIndex;
								}
								outIndex = endIndex;

							} else {
								// Otherwise the cursor steps back so the loop increment lands on
								// lastPurchaseIndex (this row when none was set before), which is
								// then costed as an ordinary issue.
								if (lastPurchaseIndex == 0) {
									lastPurchaseIndex = outIndex;
									outIndex--;
								} else {
									outIndex = lastPurchaseIndex - 1;
								}
							}
							continue;
						} else {
							// purchaseReturnFlag records that this pass follows put-off purchase
							// returns, which lets the group be costed even when some of its rows
							// are already flagged.
							purchaseReturnFlag = (lastPurchaseIndex != 0);
							lastPurchaseIndex = 0;
						}

						// out_qty > 0: handled as a return into stock in
						if (!(out_qty <= 0)) {

							// A group whose total is positive is costed, flagged, copied into
							// Stock_in and removed from Stock_out, so it becomes a layer that
							// later issues can draw from.
							boolean isReturn = false;
							double uc = 0;

							// The group counts as a return when any row is "sret", is a
							// moving-module type or has a qtyType other than "positive".
							for (int j = outIndex; j <= endIndex; j++) {
								if (Stock_out.getValueStr(j, "tranType").equals("sret")
										|| TradeUtil.isMovingModule(Stock_out.getValueStr(j, "tranType"))
										|| !Stock_out.getValueStr(j, "qtyType").equals("positive")) {
									isReturn = true;
									break;
								}
							}

							if (isReturn) {
								// assignedFIFOReturnUc gives the return its cost; a result of 0,
								// or a group that is not a return, falls back to each row's
								// exception cost.
								uc = FIFOUtil.assignedFIFOReturnUc(beId, inVARLIST, tranType, tranId, tranDate,
										proId, out_qty, Stock_out, outIndex, outAss, outUesd, retAss, excMap);
							}

							for (int j = outIndex; j <= endIndex; j++) {
								if (!isReturn || uc == 0) {
									uc = CostCalcUtil.getExceptionUc(CostCalcUtil.stkMth_fifo, inVARLIST, Stock_out, j, excMap);
									Stock_out.setValue(j, "exceptionUcOption", Stock_out.getValue(j, "ucOption"));
								}

								Stock_out.setValue(j, "domUc", uc);
								Stock_out.setValue(j, "uc", MathLib.round((uc / Stock_out.getDouble(j, "rate")),ucDeci));
								Stock_out.setValue(j, "setUcFlag", true);
								if (isReturn) {
									Stock_out.setValue(j, "isReturn", true);
								}

								SqlTableLib.copyRow(j, Stock_out, Stock_in);
							}

							// Rows are deleted from the last one back so the lower row numbers
							// still point at the right rows.
							for (int j = endIndex; j >= outIndex; j--) {
								Stock_out.deleteRow(j);
							}

							// The row after the deleted group now sits at outIndex, so stepping
							// back lets the loop increment land on it.
							outIndex--;

							Boolean[] fields = { true, true, true, true, true, false, true, true, true, true };
							// Stock_in is re-sorted so the copied rows take their place among this
							// product's layers; sourceType is the one key passed false.
							MacSqlTableLib.changeOrder(Stock_in, new String[] { "proId", "tranDate", "fifoOrder", "tranCode", "locId", "sourceType", "sourceId", "sourceLot", "itemNo", "calcOrder"}, fields);

							// Rows moved, so the product's first incoming row is looked up again.
							inIndexF = MacSqlTableLib.seek(Stock_in, new String[] { "proId" }, code_list, new String[] { "proId" }, rec);

							// Waiting issues are costed again from lastCalcIndex now that the
							// returned stock is available.
							if (lastCalcIndex != 0) {
								outIndex = lastCalcIndex - 1;
								lastCalcIndex = 0;
							}
							continue;

						} // out_qty > 0

						openMap.clear();
						inMap.clear();

						this_amt = 0;
						this_qty = 0;

						if (openIndexF > 0) {
							for (int j = openIndexF; j <= Stock_open.size()
									&& Stock_open.getLong(j, "proId") == proId; j++) {

								if (!(locId == 0 || locId == Stock_open.getLong(j, "locId"))) {
									continue;
								}

								// Stops once the draw covers the issue.
								if ((out_qty + this_qty) == 0) {
									break;
								}
								my_qty = Stock_open.getDouble(j, "qty");

								// Empty or negative layers are skipped.
								if (my_qty <= 0) {
									continue;
								}
								// take only the quantity still needed
								if (!((out_qty + this_qty + my_qty) <= 0)) {
									// Example: out_qty -15 with layers of 10 and 8. The first
									// gives 10 (sum -5); the second would overshoot, so it gives
									// -(-15 + 10) = 5, making this_qty 15.
									my_qty = (out_qty + this_qty) * -1;
								}

								openMap.put(j, my_qty);

								this_qty = MathLib.round((this_qty + my_qty), qtyDeci);

								// appendOutAssData returns the amount drawn from the layer and
								// records the draw in the temporary assignments.
								this_amt = MathLib.round((this_amt + FIFOUtil.appendOutAssData(true, beId, tranType,
										tranId, tranDate, proId, my_qty, Stock_open, j, outAss,
										retAss, retUesd)), 8);

							} // stock_open
						}

						// Incoming layers are used only if opening layers fall short.
						if ((out_qty + this_qty) < 0 && inIndexF > 0) {

							for (int j = inIndexF; j <= Stock_in.size()
									&& Stock_in.getLong(j, "proId") == proId; j++) {

								if (!(locId == 0 || locId == Stock_in.getLong(j, "locId"))) {
									continue;
								}

								if ((out_qty + this_qty) == 0) {
									break;
								}

								// Unless isAllowNs holds, incoming layers dated after the issue
								// are not used.
								if (!TradeUtil.isAllowNs(beId)
										&& tranDate.compareTo(DateLib.parseDate(Stock_in.getValueStr(j, "tranDate"))) < 0) {
										continue;
								}

								my_qty = Stock_in.getDouble(j, "qty");

								if (my_qty <= 0) {
									continue;
								}

								// An incoming layer not costed yet has its cost settled here
								// before use; if its cost still waits on other rows, the draw
								// stops and the issue is marked calcOther.
								if (!ConvertLib.toBoolean(Stock_in.getValue(j, "setUcFlag"))) {
									CalcUcStatus status = CostCalcUtil.getCalcUc(updateProCostList, CostCalcUtil.stkMth_fifo, j, inVARLIST, Stock_in, Stock_out);
									if (status != null && !status.isSetUc()) {
										calcOther = true;
										break;
									}

									Stock_in.setValue(j, "setUcFlag", true);

									if (Stock_in.getValueNum(j, "ucStatus") == 1 && Stock_in.getDouble(j, "uc") == 0) {
										double uc = CostCalcUtil.getExceptionUc(
												CostCalcUtil.stkMth_fifo,
												inVARLIST, Stock_in, j, excMap);
										Stock_in.setValue(j, "exceptionUcOption", Stock_in.getValue(j, "ucOption"));
										Stock_in.setValue(j, "domUc", uc);
										Stock_in.setValue(j, "uc", MathLib.round((uc / Stock_in.getDouble(j, "rate")),ucDeci));
									}

									my_qty = Stock_in.getDouble(j, "qty");
								}

								// take only the quantity still needed
								if (!((out_qty + this_qty + my_qty) <= 0)) {
									my_qty = (out_qty + this_qty) * -1;
								}

								// Set My_qty and Uc
								inMap.put(j, my_qty);
								this_qty = MathLib.round((this_qty + my_qty), qtyDeci);
								this_amt = MathLib.round((this_amt + FIFOUtil.appendOutAssData(true,beId, tranType, tranId, tranDate, proId,
										my_qty, Stock_in, j, outAss, retAss, retUesd)), 8);
							}
						}

						// Unless the pass follows put-off purchase returns, a group holding a
						// flagged row is rebuilt: stepping back makes the loop revisit outIndex,
						// and the grouping then skips flagged rows.
						if (!purchaseReturnFlag) {
							boolean setUcFlag = false;
							for (int j = outIndex; j <= endIndex; j++) {
								if (ConvertLib.toBoolean(Stock_out.getValue(j, "setUcFlag"))) {
									setUcFlag = true;
									break;
								}
							}
							if (setUcFlag) {
								outIndex--;
								continue;
							}
						}

						// A draw that still falls short also counts as calcOther.
						if (!calcOther && out_qty + this_qty < 0) {
							calcOther = true;
						}

						if (calcOther) {
							// endIndex moves over rows already flagged, so the next unflagged row
							// decides what follows.
							for (;ConvertLib.toBoolean(Stock_out.getValue(endIndex + 1, "setUcFlag"));endIndex++);

							boolean calcPerDate = false;

							if (endIndex < Stock_out.size()) {
								Date nextTranDate = (Date) Stock_out.getValue(endIndex+1, "tranDate");
								long nextProId = Stock_out.getLong(endIndex+ 1, "proId");
								// same product on the same date: defer and calculate the whole date together
								if (nextProId == proId.longValue() && tranDate.compareTo(nextTranDate) == 0) {
									// lastCalcIndex keeps the first waiting row, and the cursor
									// jumps past the group.
									lastCalcIndex = (lastCalcIndex == 0 ? outIndex : lastCalcIndex);
									outIndex = endIndex;
									continue;
								}
								// At the date's last group with rows waiting, calcFIFOUcPerDate
								// costs the whole date together; on success the cursor moves on
								// past endIndex.
								if (lastCalcIndex != 0) {
									calcPerDate = true;
								}

							} else if (lastCalcIndex != 0) {
								calcPerDate = true;
							}

							if (calcPerDate) {
								boolean status = CostCalcUtil.calcFIFOUcPerDate(updateProCostList, inVARLIST, proId, lastCalcIndex,tranDate,Stock_in,
										Stock_out, Stock_open, outAss,retAss, retUesd);
								if (status) {
									lastCalcIndex = 0;
									outIndex = endIndex;
									continue;
								}
							}

							// With isAllowNs, a later outgoing row of the product with positive
							// qty lets the issue wait. The cursor jumps so the increment lands on
							// that row, and clearTempAss drops this draw's temporary assignments.
							if(TradeUtil.isAllowNs(beId)) {
								boolean matchPostiveTran = false;
								for(int i=endIndex; i<=Stock_out.size(); i++) {
									if(i==Stock_out.size() || Stock_out.getLong(i+1, "proId") != proId.longValue()) {
										break;
									}
									if(Stock_out.getDouble(i+1, "qty") > 0) {
										lastCalcIndex = (lastCalcIndex == 0 ? outIndex : lastCalcIndex);
										outIndex = i;
										matchPostiveTran = true;
										break;
									}
								}
								if(matchPostiveTran) {
									FIFOUtil.clearTempAss(beId, outAss, retAss, retUesd);
									continue;
								}
							}

							// Otherwise the shortfall is logged and the run stops with false,
							// unless isCalcStock is set, in which case the group is costed from
							// what it could draw.
							CawLog.info("calc_fifo Error (proId : "+proId+" , itemNo : "+Stock_out.getValue(outIndex, "itemNo")+" , tranType : "+Stock_out.getValue(outIndex, "tranType")+", tranId : "+Stock_out.getValue(outIndex, "tranId") + ")");
							if (!isCalcStock) {
								return false;
							}
						}

						calc_amt = this_amt;
						calc_qty = this_qty;

						// Example: drawing 15 units worth 105 gives calc_uc 7; an empty draw gives
						// 0.
						if (calc_qty <= 0 || calc_amt < 0) {
							calc_uc = 0;
						} else {
							calc_uc = MathLib.round((calc_amt / calc_qty), ucDeci); // Unit
						}

						// Every unflagged row of the group on the same location gets the same
						// cost.
						for (; outIndex <= endIndex; outIndex++) {
							if (!(locId == 0 || locId == Stock_out.getLong(outIndex, "locId"))) {
								continue;
							}

							if (ConvertLib.toBoolean(Stock_out.getValue(outIndex, "setUcFlag"))) {
								continue;
							}

							Stock_out.setValue(outIndex, "domUc", calc_uc);
							Stock_out.setValue(outIndex, "uc", MathLib.round(
									(calc_uc / Stock_out.getDouble(outIndex,
											"rate")), ucDeci));
							Stock_out.setValue(outIndex, "setUcFlag", true);
						}
						// The inner loop leaves outIndex at endIndex + 1; stepping back lets the
						// outer increment land there.
						outIndex--;
						// Drawn quantities come off the layers only after the group is costed, so
						// what remains feeds later issues and the final balance.
						for (Integer j : openMap.keySet()) {
							Stock_open.setValue(j, "qty",
									(Stock_open.getDouble(j, "qty") - openMap
											.get(j)));
						}
						for (Integer j : inMap.keySet()) {
							Stock_in.setValue(j, "qty",
									(Stock_in.getDouble(j, "qty") - inMap.get(j)));
						}

						// The group's temporary assignments become permanent.
						FIFOUtil.confirmTempAss(outAss, retAss, retUesd);

						// After a costed group, waiting issues are tried again from lastCalcIndex.
						if (lastCalcIndex != 0) {
							outIndex = lastCalcIndex - 1;
							lastCalcIndex = 0;
						}
					} // OUT
				}
			} // if out

			// assigned uc to stock_in
			calcOrder = 0;
			// Incoming rows get their calcOrder after all issues; rows still unflagged with
			// quantity left have their exception cost settled here.
			if (inIndexF > 0) {
				for (int j = inIndexF; j <= Stock_in.size()	&& Stock_in.getLong(j, "proId") == proId; j++) {
					calcOrder++;
					Stock_in.setValue(j, "calcOrder",calcOrder);	//record the calc order
					if (Stock_in.getDouble(j, "qty") == 0
							|| ConvertLib.toBoolean(Stock_in.getValue(j, "setUcFlag"))) {
						continue;
					}

					CalcUcStatus status = CostCalcUtil.getCalcUc(updateProCostList, CostCalcUtil.stkMth_fifo,j,inVARLIST, Stock_in, Stock_out);
					// A layer whose cost still waits on other rows is only logged and keeps
					// whatever cost it has.
					if (status != null && !status.isSetUc()) {
						CawLog.info("calc_fifo setUc (proId : "
								+ proId
								+ " , itemNo : "
								+ Stock_in.getValue(j, "itemNo")
								+ " , tranType : "
								+ Stock_in.getValue(j, "tranType")
								+ ", tranId : "
								+ Stock_in.getValue(j, "tranId") + ")");
					}
					if (Stock_in.getValueNum(j, "ucStatus") == 1 && Stock_in.getDouble(j, "uc") == 0) {
						double uc = CostCalcUtil.getExceptionUc(CostCalcUtil.stkMth_fifo, inVARLIST, Stock_in, j, excMap);

						Stock_in.setValue(j, "exceptionUcOption", Stock_in.getValue(j, "ucOption"));
						Stock_in.setValue(j, "domUc", uc);
						Stock_in.setValue(j, "uc", MathLib.round((uc / Stock_in.getDouble(j, "rate")),ucDeci));
					}

				}
			}
			// Balance Result
			if (Stock_bal != null) {
				// Snapshots run from the last issue date up to meDate; then the layers left in
				// Stock_open and Stock_in become the balance.
				if (meDate.after(tranDate)) {
					CostCalcUtil.appendStockInResult(Stock_bal, inVARLIST, CostCalcUtil.stkMth_fifo, proId, tranDate,
							meDate, Stock_open, Stock_in);
				}

				CostCalcUtil.appendBalanceResult(Stock_bal, inVARLIST, CostCalcUtil.stkMth_fifo, proId, Stock_open);
				CostCalcUtil.appendBalanceResult(Stock_bal, inVARLIST, CostCalcUtil.stkMth_fifo, proId, Stock_in);
			}

		} // for code list

		// Assignments gathered over every product are saved once, after the loop.
		FIFOUtil.saveAssAndOutTable(inVARLIST, outAss, outUesd, retAss, retUesd);

		return true;
	}

	/**
	 * True for a "pret" row whose sourceType is "an" or a "pi" row whose sourceType is "pi";
	 * calc_fifo treats such rows as purchase returns.
	 */
	public boolean isPurchaseReturn(SqlTable myTable, int rowIndex) {

		String tranType = myTable.getValueStr(rowIndex, "tranType");
		String sourceType = myTable.getValueStr(rowIndex, "sourceType");

		return ("pret".equals(tranType) && "an".equals(sourceType))
				|| ("pi".equals(tranType) && "pi".equals(sourceType));

	}

	/**
	 * Two rows belong to the same purchase return when sourceType, sourceLot, proId and sourceId
	 * all match; calc_fifo uses this to keep a group to one source.
	 */
	public boolean isSamePurchaseReturn(SqlTable myTable, int rowIndex,int chkIndex) {

		return myTable.getValueStr(rowIndex, "sourceType").equals(
				myTable.getValueStr(chkIndex, "sourceType"))
				&& myTable.getValueStr(rowIndex, "sourceLot").equals(
						myTable.getValueStr(chkIndex, "sourceLot"))
				&& myTable.getLong(rowIndex, "proId") == myTable.getLong(
						chkIndex, "proId")
				&& myTable.getLong(rowIndex, "sourceId") == myTable.getLong(
						chkIndex, "sourceId");
	}

	/**
	 * Exact lot costing: each outgoing row takes the cost of the opening or incoming row with the
	 * same proId and lotNoId, and every incoming row is flagged as costed. It works through maps,
	 * so the tables need no sort order, and it neither checks quantities nor writes balance rows.
	 * Always returns true.
	 */
	@SuppressWarnings("unchecked")
	public boolean calc_lotno(SqlTable code_list, SqlTable inVARLIST,SqlTable Stock_in, SqlTable Stock_out,
			SqlTable Stock_open, SqlTable Stock_bal) {

		if (code_list.size() == 0) {
			return true;
		}

		Map<String, Double> excMap = new HashMap<String, Double>();

		Long beId = inVARLIST.getLong(1, "beId");
		int ucDeci = TradeUtil.getCalcUcDecimal(beId);

		List<UpdateProCost> updateProCostList = CostCalcUtil.getUpdateProCostList(false);

		// proMap limits outgoing rows to products in code_list; outMap collects every matching
		// outgoing row per proId and lotNoId.
		Map<Long, Integer> proMap = new HashMap<Long, Integer>();
		Map<String, List<Integer>> outMap = new HashMap<String, List<Integer>>();

		for (int rec : code_list) {
			proMap.put(code_list.getLong(rec, "proId"), rec);
		}

		for (int rec : Stock_out) {
			if (!proMap.containsKey(Stock_out.getLong(rec, "proId"))) {
				continue;
			}

			String key = Stock_out.getValueStr(rec, "proId") +"^v^"+ Stock_out.getValueStr(rec, "lotNoId");
			List<Integer> recList = new ArrayList<Integer>();
			if (outMap.containsKey(key)) {
				recList = outMap.get(key);
			}

			recList.add(rec);
			outMap.put(key, recList);

		}

		// Opening lots give their uc to all outgoing rows of the same lot.
		for (int openIndex : Stock_open) {
			String key = Stock_open.getValueStr(openIndex, "proId") +"^v^"+ Stock_open.getValueStr(openIndex, "lotNoId");
			if (!outMap.containsKey(key)) {
				continue;
			}

			List<Integer> recList = outMap.get(key);
			for (int outIndex : recList) {
				double uc = Stock_open.getDouble(openIndex, "uc");
				Stock_out.setValue(outIndex, "setUcFlag", true);
				Stock_out.setValue(outIndex, "domUc", uc);
				Stock_out.setValue(outIndex, "uc", MathLib
						.round((uc / Stock_out.getDouble(outIndex, "rate")),ucDeci));
			}
		}

		// Incoming rows are not filtered by code_list. Each one is flagged; one with uc 0 takes
		// its exception cost when ucStatus is 1 and its status sets no cost.
		for (int inIndex : Stock_in) {
			String key = Stock_in.getValueStr(inIndex, "proId") +"^v^"+ Stock_in.getValueStr(inIndex, "lotNoId");
			if (Stock_in.getDouble(inIndex, "uc") == 0) {
				CalcUcStatus status = CostCalcUtil.getCalcUc(updateProCostList, CostCalcUtil.stkMth_exact,inIndex, inVARLIST, Stock_in, Stock_out);
				if (Stock_in.getValueNum(inIndex, "ucStatus") == 1 && (status == null || !status.isSetUc())) {
					double uc = CostCalcUtil.getExceptionUc(CostCalcUtil.stkMth_exact, inVARLIST, Stock_in, inIndex, excMap);
					Stock_in.setValue(inIndex, "domUc", uc);
					Stock_in.setValue(inIndex, "exceptionUcOption", Stock_in.getValue(inIndex, "ucOption"));
					Stock_in.setValue(inIndex, "uc", MathLib.round(
							(uc / Stock_in.getDouble(inIndex, "rate")),ucDeci));
				}
			}
			Stock_in.setValue(inIndex, "setUcFlag", true);

			// An incoming row overrides a cost already taken from an opening row of the same lot,
			// and when several incoming rows share a lot the last one in table order wins.
			if (!outMap.containsKey(key)) {
				continue;
			}

			List<Integer> recList = outMap.get(key);
			for (int outIndex : recList) {
				// domUc is read after any exception cost written above.
				double uc = Stock_in.getDouble(inIndex, "domUc");
				Stock_out.setValue(outIndex, "setUcFlag", true);
				Stock_out.setValue(outIndex, "domUc", uc);
				Stock_out.setValue(outIndex, "uc", MathLib
						.round((uc / Stock_out.getDouble(outIndex, "rate")),ucDeci));

			}
		}

		return true;
	}
}
