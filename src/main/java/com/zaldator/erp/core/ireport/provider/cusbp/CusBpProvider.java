/*
 * Builds the customer bonus point report. genIdsData calls the prtCusBp stored procedure for the
 * selected customers. initReportStru names the result sets main (customers) and foot (balance
 * movements). adjustData turns foot codes into option labels and accumulates signed points into
 * per-customer totals on main. It then attaches foot to main as a subreport keyed by queryId.
 */
package com.zaldator.erp.core.ireport.provider.cusbp;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.ireport.MacModuleProvider;
import com.zaldator.erp.core.share.data.ireport.cusbp.CusBpJrDto;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacReportUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CusBpProvider extends MacModuleProvider {

	public void initReportStru(CawReportDataSet reData) {
		reData.setQuery(0);

		int i = -1;
		// Each setAlias call receives and returns the running index i, which starts at -1.
		i = MacReportUtil.setAlias(reData, i, "main", "cus");
		i = MacReportUtil.setAlias(reData, i, "foot", "cusbalance");
	}

	@Override
	public void handleI18nField(CawReportDataSet reData) {
		super.handleI18nField(reData);
		CusBpJrDto jrDto = (CusBpJrDto) getReportDto();
		handleI18nField(jrDto.getLangCode(), reData.getSqlResult("foot"), new String[] { "staff" }, new String[] { "staff" });
	}

	@Override
	public void adjustData(CawReportDataSet reData) {
		CusBpJrDto jrDto = (CusBpJrDto) getReportDto();

		handleHtmlField(reData, jrDto);
		gen_displaycode(reData, jrDto);
		handlerSortOrder(reData);

		// Runs after the totals are filled, linking each main row to its foot rows by queryId.
		reData.assignSubReport("main", "foot", null, "queryId");
	}

	@Override
	public CawReportDataSet genIdsData() {
		super.genIdsData();
		CusBpJrDto jrDto = (CusBpJrDto) getReportDto();

		String cusIds = "";
		for (Long id : jrDto.getCusList()) {
			// Ids 5 and 9 give "5,9", passed as one quoted argument: {CALL prtCusBp(beId,'5,9')};
			// an empty customer list sends ''.
			cusIds = cusIds.isEmpty() ? id + "" : cusIds + "," + id;
		}
		String sql = "{CALL prtCusBp(" + jrDto.getBeId() + ",'" + cusIds + "')}";

		MacQuery query = new MacQuery();
		query.setQuery(sql);
		return fillAndAdjustData(query);
	}

	public void gen_displaycode(CawReportDataSet reData, CusBpJrDto jrDto) {
		CawReportSqlTable main = reData.getSqlResult("main");
		CawReportSqlTable foot = reData.getSqlResult("foot");
		// These six columns receive the per-customer totals and nearest expiry computed in the
		// loop below.
		main.addField(new SqlTableField("ttlBp", Double.class));
		main.addField(new SqlTableField("ttlEarn", Double.class));
		main.addField(new SqlTableField("ttlPaym", Double.class));
		main.addField(new SqlTableField("ttlAdjust", Double.class));
		main.addField(new SqlTableField("ttlExpired", Double.class));
		main.addField(new SqlTableField("nextExpDate", Date.class));

		// Each Mess column is only overwritten with a label when its code is found in the matching
		// lookup map below.
		foot.addDupCol("balType", "balTypeMess");
		foot.addDupCol("action", "actionMess");
		foot.addDupCol("sourceApp", "sourceAppMess");


		Map<String, String> balTypeMap = new HashMap<String, String>();
		Map<String, String> balActionMap = new HashMap<String, String>();
		Map<String, String> balAppMap = new HashMap<String, String>();

		// Balance type labels are read from this lookup into balTypeMap.
		OptionsPattern opPattern = (OptionsPattern) (Object) CawGlobal.getPattern("core_balType");
		if (opPattern != null) {
			for (int j = 0; j < opPattern.getItems().size(); j++) {
				OptionItem item = opPattern.getItems().get(j);
				balTypeMap.put(item.getValue(), item.getLabel());
			}
		}

		opPattern = (OptionsPattern) (Object) CawGlobal.getPattern("core_balAction");
		if (opPattern != null) {
			for (int j = 0; j < opPattern.getItems().size(); j++) {
				OptionItem item = opPattern.getItems().get(j);
				balActionMap.put(item.getValue(), item.getLabel());
			}
		}

		opPattern = (OptionsPattern) (Object) CawGlobal.getPattern("core_balApp");
		if (opPattern != null) {
			for (int j = 0; j < opPattern.getItems().size(); j++) {
				OptionItem item = opPattern.getItems().get(j);
				balAppMap.put(item.getValue(), item.getLabel());
			}
		}

		// handling balance list
		int j, index;
		// foot is ordered by queryId and then itemNo before totals are accumulated.
		MacSqlTableLib.changeOrder(foot, new String[] { "queryId", "itemNo" });
		for (j = 1; j <= foot.size(); j++) {
			if (balTypeMap.containsKey(foot.getString(j, "balType"))) {
				foot.setValue(j, "balTypeMess", balTypeMap.get(foot.getString(j, "balType")));
			}

			if (balActionMap.containsKey(foot.getString(j, "action"))) {
				foot.setValue(j, "actionMess", balActionMap.get(foot.getString(j, "action")));
			}

			if (balAppMap.containsKey(foot.getString(j, "sourceApp"))) {
				foot.setValue(j, "sourceAppMess", balAppMap.get(foot.getString(j, "sourceApp")));
			}

			String action = foot.getString(j, "action");
			Date expDate = (Date) foot.getObject(j, "expDate");
			// Points are signed by direction, so 50 points with direction -1 add -50 and reduce
			// the totals.
			double bp = foot.getDouble(j, "bonusPt") * foot.getInteger(j, "direction");

			// seek finds the main row whose queryId matches this foot row; a non-positive index
			// means none, and the row is skipped.
			index = MacSqlTableLib.seek(main, new String[] { "queryId" }, foot, j);

			if (index > 0) {
				main.setValue(index, "ttlBp", main.getDouble(index, "ttlBp") + bp);

				// Every matched row adds to ttlBp, plus at most one of ttlEarn, ttlPaym or
				// ttlAdjust by action; other actions count only toward ttlBp.
				if ("earn".equals(action)) {
					main.setValue(index, "ttlEarn", main.getDouble(index, "ttlEarn") + bp);
				} else if ("use".equals(action)) {
					main.setValue(index, "ttlPaym", main.getDouble(index, "ttlPaym") + bp);
				} else if ("adjust".equals(action)) {
					main.setValue(index, "ttlAdjust", main.getDouble(index, "ttlAdjust") + bp);
				}

				// Rows expiring before today add to ttlExpired; for the rest the earliest expiry
				// is kept, so unexpired rows expiring on days D1 and later D2 leave nextExpDate at
				// D1.
				if (expDate.before(DateLib.getCurDate())) {
					main.setValue(index, "ttlExpired", main.getDouble(index, "ttlExpired") + bp);
				} else {
					Date nextExpDate = (Date) main.getValue(index, "nextExpDate");
					if (DateLib.isEmptyDate(nextExpDate) || expDate.before(nextExpDate)) {
						main.setValue(index, "nextExpDate", expDate);
					}
				}
			}
		}
	}
}
