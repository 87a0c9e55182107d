/*
 * Narrows a search to the rows that an outstanding-slave query returns. appendOutIdsCond reads
 * "slaveOutSql" and "slaveName" from the search params and goes on only when the name equals tab.
 * It uses confirmedList to sort the search id into a header search or a footer search, runs the
 * query, and appends one extra condition to stParam. Header searches get an id-in condition built
 * by appendHeaderCond, and footer searches get an (hId, proId, lot) tuple-in condition built by
 * appendFooterCond.
 */
package com.zaldator.erp.trdg.ejb.util.lookup;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.List;

public class OutstrandingSlaveUtil {
	/**
	 * Returns and leaves stParam unchanged unless "slaveOutSql" is present and non-empty,
	 * "slaveName" equals tab, and the search id is in one of confirmedList's two lists. The
	 * header/footer choice comes from stParam.getStSearch(), not from tab.
	 */
	public static void appendOutIdsCond(StParameter stParam,String tab)// tab : multiso,multidn,multipo,multian,sofooter,dnfooter,pofooter,anfooter
	{
		String simpleSt = stParam.getStSearch();
		if (!stParam.getParams().containsKey("slaveOutSql"))
		{
			return;
		}
		else
		{
			String slaveOutSql = ConvertLib.toString(stParam.getParams().get("slaveOutSql"));
			String slaveName = ConvertLib.toString(stParam.getParams().get("slaveName"));
			if (!slaveName.equals(tab))
			{
				return;
			}
			if (StringLib.isEmpty(slaveOutSql))
			{
				return;
			}
			// The first element tells whether the search id was recognised and the second whether
			// it is a header search.
			List<Boolean> cfmList = confirmedList(simpleSt);
			if (cfmList == null || cfmList.size() != 2)
			{
				return;
			}
			boolean isConfirmed = cfmList.get(0);
			boolean isHeader	= cfmList.get(1);
			if (!isConfirmed)
			{
				return;
			}
			SqlTable outTable = CawDs.getResult(slaveOutSql);
			if (outTable == null || outTable.size() <= 0)
			{
				// An empty query result appends 1=2 so the search returns no rows instead of
				// running unfiltered.
				stParam.getAppendConds().add(MacUtil.simpleCond("1","=","2"));
				return;
			}
			if (isHeader)
			{
				appendHeaderCond(stParam,simpleSt,outTable);
			}
			else
			{
				appendFooterCond(stParam,simpleSt,outTable);
			}
		}
	}
	public static void appendHeaderCond(StParameter stParam,String simpleSt,SqlTable outTable)
	{
		appendHeaderCond(stParam,simpleSt,outTable,"orderId");
	}
	/**
	 * Joins the distinct order ids with commas; for example, order ids 5, 5 and 7 become "#src#.id
	 * in (5,7)", where src is the search's source table. It adds nothing when there are no
	 * distinct rows or no search info for simpleSt.
	 */
	public static void appendHeaderCond(StParameter stParam,String simpleSt,SqlTable outTable,String orderIdField)
	{
		SqlTable disTable = MacSqlTableLib.selectDistinctTable(outTable,orderIdField);
		if (disTable == null || disTable.size() <= 0)
		{
			return;
		}
		String ids = "";
		for (int r : disTable)
		{
			if (!StringLib.isEmpty(ids))
			{
				ids += ",";
			}
			ids += disTable.getLong(r,orderIdField);
		}
		StSearchInfo ssInfo = CawGlobal.getSearchInfo(simpleSt);
		if (ssInfo == null)
		{
			return;
		}
		String slaveOutSql = "#" + ssInfo.getSrcSt() + "#.id in (" + ids + ")";
		stParam.getAppendConds().add(MacUtil.simpleCond(slaveOutSql));
	}
	public static void appendFooterCond(StParameter stParam,String simpleSt,SqlTable outTable)
	{
		appendFooterCond(stParam,simpleSt,outTable,"orderId","proId","lot");
	}
	/**
	 * Each row becomes a tuple (orderId,proId,'lot'), with single quotes in lot doubled. For
	 * example, row 12, 34, O'K gives (12,34,'O''K'). The tuples are matched against the hId, proId
	 * and lot columns of the source table.
	 */
	public static void appendFooterCond(StParameter stParam,String simpleSt,SqlTable outTable,String orderId,String proId,String lot)
	{
		String addSql = "";
		for (int r : outTable)
		{
			if (!StringLib.isEmpty(addSql))
			{
				addSql += ",";
			}
			addSql += "(";
			addSql += outTable.getLong(r,orderId) + ",";
			addSql += outTable.getLong(r,proId) + ",";
			addSql += "'" + String.valueOf(outTable.getValueStr(r,lot)).replace("'","''") + "'";
			addSql += ")";
		}
		StSearchInfo ssInfo = CawGlobal.getSearchInfo(simpleSt);
		if (ssInfo == null)
		{
			return;
		}
		String slaveOutSql = "(#" + ssInfo.getSrcSt() + "#.hId,#" + ssInfo.getSrcSt() + "#.proId,#" + ssInfo.getSrcSt() + "#.lot) in (" + addSql + ")";
		stParam.getAppendConds().add(MacUtil.simpleCond(slaveOutSql));
	}
	/**
	 * A search id in neither list gives [false,false], which the caller treats as "add no
	 * condition".
	 */
	private static List<Boolean> confirmedList(String simpleSt)
	{
		List<Boolean> retList = ListLib.newList();
		boolean isConfirmed = false;
		boolean isHeader = false;
		if (MacUtil.isIn(simpleSt,new String[]{"multiso","multidn","multipo","multian"}))
		{
			isHeader = true;
			isConfirmed = true;
		}
		else if (MacUtil.isIn(simpleSt,new String[]{"sofooter","dnfooter","pofooter","anfooter"}))
		{
			isHeader = false;
			isConfirmed = true;
		}
		retList.add(isConfirmed);
		retList.add(isHeader);
		return retList;
	}

}
