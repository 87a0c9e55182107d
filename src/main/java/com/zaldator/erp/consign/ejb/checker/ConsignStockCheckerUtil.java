/*
 * Routes a named stock or product query to the matching local service and returns that service's
 * table. Product-unit and product-info queries go to the product service, while stock-list and
 * lot-assignment queries go to the stock service. The method returns null when the needed service
 * cannot be reached or the query name is not one of the four it handles.
 */
package com.zaldator.erp.consign.ejb.checker;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.interfaces.local.ProLocal;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.ejb.checker.TradeCheckUtil;
import com.zaldator.erp.trdg.share.interfaces.local.StockLocal;

public class ConsignStockCheckerUtil {

  /**
   * The positional arguments must match the chosen query. Product queries need two, getProStkList
   * needs four and getAssignLotno needs seven; passing fewer throws
   * ArrayIndexOutOfBoundsException.
   */
  public static SqlTable excuteQuery(String queryName, String... param) {
    if (MacUtil.isIn(queryName, new String[] { "getProUnitList", "getProcoInfo" })) {
      ProLocal search = MacCheckerUtil.getProEJB();
      if (search == null) {
        return null;
      }
      if (queryName.equals("getProUnitList")) {
        return search.getProUnitList(param[0],param[1]);
      } else if (queryName.equals("getProcoInfo")) {
        return search.getProcoInfo(param[0],param[1]);
      }
    } else if (MacUtil.isIn(queryName, new String[] { "getProStkList", "getAssignLotno" })) {
      StockLocal search = TradeCheckUtil.getStockEJB();
      if (search == null) {
        return null;
      }
      if (queryName.equals("getProStkList")) {
        return search.getProStkList(param[0], param[1], param[2], param[3]);
      } else if (queryName.equals("getAssignLotno")) {
        return search.getAssignLotno(param[0], param[1], param[2], param[3], param[4], param[5], param[6]);
      }
    }
    return null;
  }
}
