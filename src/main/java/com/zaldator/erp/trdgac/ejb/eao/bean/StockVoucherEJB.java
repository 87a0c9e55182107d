/*
 * Runs two read-only SQL queries over stock data for one beId. wsGetStockVoucherDate returns, as a
 * REST response built from the result table, the latest tDate among maint rows flagged isStock.
 * chkStockVoucher lists stockmovement rows in a date range together with their doctype code. It
 * keeps only rows whose tranType has an "accDFS" mainaccdf setting and that have no actempvoucher
 * entry with a nonzero sumJlId.
 */
package com.zaldator.erp.trdgac.ejb.eao.bean;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.erp.trdgac.share.interfaces.local.StockVoucherLocal;
import com.zaldator.erp.trdgac.share.interfaces.restful.StockVoucherRestful;

import java.util.Date;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

@Stateless(name = "ce01_trdgac/JlEJB")
@Local({StockVoucherLocal.class, StockVoucherRestful.class})
public class StockVoucherEJB implements StockVoucherLocal, StockVoucherRestful {

  @Override
  public Response wsGetStockVoucherDate(long beId) {

    StringBuilder sb = new StringBuilder ( );
    // With no matching rows, MAX still gives one row, with genStkJL null.
    sb.append ( "select max(tDate) as genStkJL" );
    sb.append ( " from maint" );
    sb.append ( " where beId = " + beId );
    sb.append ( " and isStock = 1 " );

    SqlTable retTable = CawDs.getSqlResult ( sb.toString ( ) );

    Response.ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder ( retTable );
    return builder.build ( );
  }

  public SqlTable chkStockVoucher(long beId, Date startDate, Date endDate) {
    StringBuilder sb = new StringBuilder ( );

    sb.append ( " select a.*, b.`code` as doctypeCode" );
    sb.append ( " from stockmovement a, doctype b" );

    sb.append ( " where a.beId = " + beId );
    // BETWEEN includes both end dates, which are formatted by DateLib.dateToString and quoted.
    sb.append ( " and a.tDate between "
        + "'" + DateLib.dateToString ( startDate )
        + "' and '"
        + DateLib.dateToString ( endDate )
        + "'" );
    sb.append ( " and a.doctypeId = b.id" );

    sb.append ( " and not exists (select 1 from actempvoucher s " );
    // A movement matches a voucher when its tranType equals ce01Module and its tranId equals
    // sTranId.
    sb.append ( " where s.ce01Module = a.tranType and s.sTranId = a.tranId and s.accDFModule = 'accDFS' and s.sumJlId != 0)" );

    sb.append ( " and exists (select 1 from mainaccdf f " );
    sb.append ( " where f.module = a.tranType and f.beId = a.beId and f.ce01Module = 'accDFS')" );

    return CawDs.getResult ( sb.toString ( ) );
  }
}
