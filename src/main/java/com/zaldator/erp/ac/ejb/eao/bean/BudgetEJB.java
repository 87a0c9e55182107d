/*
 * A stateless bean that looks up budget exchange rates from the acBudgetCurt search through the
 * injected MacSearchLocal. getRate filters by currency pair and by a date that must fall within a
 * rate's start and end dates. wsGetRate returns that result as a REST response built by
 * CheckMsgLib.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.erp.ac.share.interfaces.local.BudgetLocal;
import com.zaldator.erp.ac.share.interfaces.restful.BudgetRestful;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

@Stateless(name = "ce01_ac/BudgetEJB")
@Local({BudgetLocal.class, BudgetRestful.class})
public class BudgetEJB implements BudgetLocal, BudgetRestful {
	// The container injects this search bean; getRate depends on it.
	@EJB
	private MacSearchLocal search;

	// The first two conditions compare the currency ids as text. The third is raw SQL text with
	// tDate escaped and quoted, and it matches rows where startDate <= tDate <= endDate.
	@Override
	public SqlTable getRate(long curId, long domCurId, String tDate) {
		List<FormatCond> conds = new ArrayList<>();
		conds.add(MacUtil.simpleCond("acBudgetCurt.hId.drate.curId", "=", curId + ""));
		conds.add(MacUtil.simpleCond("acBudgetCurt.hId.drate.domCurId", "=", domCurId + ""));
		conds.add(MacUtil.simpleCond("startDate <= '" + sqlStr(tDate) + "' and a.endDate >= '" + sqlStr(tDate) + "'"));
		return search.searchData(0L, "acBudgetCurt", (List) null, conds);
	}

	// Doubles backslashes and single quotes so tDate cannot break out of its quotes in the raw
	// condition.
	private static String sqlStr(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}

	@Override
	public Response wsGetRate(long curId, long domCurId, String tDate) {

		SqlTable locStatus = getRate(curId, domCurId, tDate);

		// The response is built from the table by CheckMsgLib rather than through the JSON
		// wrapping the other beans use.
		Response.ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(locStatus);

		return builder.build();
	}

}
