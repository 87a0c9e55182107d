/*
 * Carries a table of cheques for a printout and overrides isOneRowMode to report false. The title
 * falls back to a localised default when empty.
 */
package com.zaldator.erp.ac.share.data.ireport.cheque;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;

public class ChequeJrDto extends MacModuleReportDto {

  private static final long serialVersionUID = -3026759957865338449L;

  /**
   * Starts as an empty table rather than null. setChequeList may replace it with any table,
   * including null.
   */
  private SqlTable chequeList = new SqlTable();

  public ChequeJrDto() 
{
  }

  @Override
  public boolean isOneRowMode() 
{
    return false;
  }

  @Override
  public String getDefaultTitle() {
    return CawGlobal.getMess(this.getLangCode(),"ce01_ac.prtcheque");
  }

  @Override
  public String getTitle() 
{
    return !this.getReportTitle().isEmpty() ? this.getReportTitle() : this.getDefaultTitle();
  }

  public SqlTable getChequeList() 
{
    return chequeList;
  }

  public void setChequeList(SqlTable chequeList) 
{
    this.chequeList = chequeList;
  }
}
