/*
 * Shared report helpers for trading documents derive extra text columns on report tables: stacked
 * lot lines per detail row, a localized carton label, and a dimension and volume string. getJrVar
 * wraps the report variable in a TradeJrVar. Each helper adds its column first and then fills it
 * row by row, using 1-based row indexes. The lot and dimension helpers take their formatter from
 * the 'macvar' entry of the parameter map, and they return early when that entry is absent.
 */
package com.zaldator.erp.trdg.ireport;

import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.ireport.CawJrVar;
import com.zaldator.erp.core.ejb.ireport.MacModuleProvider;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacJrVar;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeJrVar;
import com.zaldator.erp.trdg.share.util.TradeUtil;

public class TradeModuleProvider extends MacModuleProvider {

	@Override
	public MacJrVar getJrVar(CawJrVar jrVar) {
		// Builds a new TradeJrVar around the given variable on every call.
		return new TradeJrVar(jrVar);
	}

	/***
	 *
	 * @param query footer
	 * @param lotno antlot
	 * @param idKey anId
	 * @param module an
	 */
	protected void gen_lotno_list(CawReportSqlTable query, CawReportSqlTable lotno, String idKey, String module) {

		query.addField(new SqlTableField("lotLotno", String.class));
		query.addField(new SqlTableField("lotQty", String.class));
		query.addField(new SqlTableField("lotUnit", String.class));
		query.addField(new SqlTableField("lotExpDate", String.class));
		// The columns are added before this check, so without a 'macvar' entry the table still has
		// them, just unfilled.
		MacJrVar jrvar = (MacJrVar) getParaMap().get("macvar");
		if (jrvar == null) {
			return;
		}
		// The decimal places come from the first row's beId, so every row is formatted with that
		// one setting.
		int inDecimal = TradeUtil.getQtyDecimal(query.getLong(1, "beId"), module);
		for (int i = 1; i <= query.size(); i++) {
			for (int j = 1; j <= lotno.size(); j++) {
				// A lot row matches a detail row only when both idKey and footerKey agree. Each
				// match appends one line to all four columns, so the columns stay aligned line for
				// line.
				if (query.getLong(i, idKey) == lotno.getLong(j, idKey)) {
					if (query.getString(i, "footerKey").equals(lotno.getString(j, "footerKey"))) {
						String lotLotno = "";
						String lotQty = "";
						String lotUnit = "";
						String lotExpDate = "";
						// Earlier matches are kept and followed by a newline, while the first
						// match starts from empty text. For example, lots A then B leave lotLotno
						// as A, a newline, then B.
						if (query.getString(i, "lotLotno") != null && !query.getString(i, "lotLotno").isEmpty()) {
							lotLotno = query.getString(i, "lotLotno") + "\n";
							lotQty = query.getString(i, "lotQty") + "\n";
							lotUnit = query.getString(i, "lotUnit") + "\n";
							lotExpDate = query.getString(i, "lotExpDate") + "\n";
						}
						// Whole quantities drop their decimals: 5.0 rounds to itself and prints
						// with 0 places, while 2.5 uses the module's quantity decimals.
						int deciplace =
								MathLib.round(lotno.getDouble(j, "qty"), 0) == lotno.getDouble(j, "qty") ? 0 : inDecimal;
						query.setValue(i, "lotLotno", lotLotno + lotno.getString(j, "lotno"));
						query.setValue(i, "lotQty",
								lotQty + MacUtil.jmisNumericToString(lotno.getDouble(j, "qty"), deciplace));
						query.setValue(i, "lotUnit", lotUnit + lotno.getString(j, "unitCode"));
						query.setValue(i, "lotExpDate",
								lotExpDate + jrvar.rep_date_format(lotno.getValue(j, "expDate")));
					}
				}
			}
		}
	}

	protected void gen_ctnLabelField(CawReportSqlTable packTable) {
		packTable.addField(new SqlTableField("ctnLabel", String.class));
		String lang = getReportDto().getLangCode();

		for (int i = 1; i <= packTable.size(); i++) {
			String packingUnitCode = packTable.getValueStr(i, "packingUnitCode");
			// The localized carton message has a %unit% placeholder, which is replaced by the
			// row's packing unit code.
			String ctnLable = CawGlobal.getMess(lang, "ce01_trdg.reportCtn").replace("%unit%", packingUnitCode);
			packTable.setValue(i, "ctnLabel", ctnLable);
		}
	}

	protected void gen_dimension(CawReportSqlTable main, CawReportSqlTable query, boolean isPrtDimension,
			boolean isPrtVolume) {
		// Header rows are indexed by id, so each detail row's hId can find its measUnit.
		TableStaticIndexAdapter mainIndex = MacUtil.getStaticIndex(main, new String[] { "id" });
		query.addField(new SqlTableField("dimension", String.class));
		MacJrVar jrvar = (MacJrVar) getParaMap().get("macvar");
		if (jrvar == null) {
			return;
		}
		String mydisplay = "";
		for (int i = 1; i <= query.size(); i++) {
			mydisplay = "";
			if (isPrtDimension) {
				// Length, width and height are shown to three decimals and joined by x.
				mydisplay = jrvar.jmisNumericToString(query.getDouble(i, "length"), 3) + "  x  "
						+ jrvar.jmisNumericToString(query.getDouble(i, "width"), 3) + "  x  "
						+ jrvar.jmisNumericToString(query.getDouble(i, "height"), 3) + "   ";
			}
			if (isPrtVolume) {
				String measUnit = "cbm";
				int mainRec = mainIndex.seek(MacUtil.getIndexStr(query, i, new String[] { "hId" }));
				// With no matching header row the unit stays cbm. Any measUnit other than cbm gets
				// the cuft message.
				if (mainRec > 0) {
					measUnit = main.getValueStr(mainRec, "measUnit");
				}
				String unit = measUnit.equals("cbm") ? "ce01_trdg.cbm" : "ce01_trdg.cuft";
				// The = separator is added only when dimensions were printed, so a volume on its
				// own has no leading =.
				mydisplay = mydisplay + (mydisplay.isEmpty() ? "" : "=  ")
						+ jrvar.jmisNumericToString(query.getDouble(i, "volume"), 3) + "  "
						+ CawGlobal.getMess(getReportDto().getLangCode(), unit) + "  ";
			}
			query.setString(i, "dimension", mydisplay);
		}
	}
}
