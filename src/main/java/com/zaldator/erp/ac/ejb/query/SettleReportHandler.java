/*
 * Fills blank document codes on each query row by looking up an id under a module or type name.
 * Three pairs are handled independently and in the same way: settleId with ce01Module fills
 * settleCode, retId with retType fills retNo, and petId with petType fills petNo. Each pair is
 * skipped unless all three of its columns exist. Every row is kept.
 */
package com.zaldator.erp.ac.ejb.query;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.query.QueryRowHandler;

public class SettleReportHandler extends QueryRowHandler {


  @Override
  protected void init() {

  }

  @Override
  protected boolean pass(SqlTable rowData) {
    if(rowData.isFieldExist("settleCode") && rowData.isFieldExist("ce01Module")
        && rowData.isFieldExist("settleId")) {
      String settleModule = rowData.getString(1, "ce01Module");
      long settlerId = rowData.getLong(1, "settleId");
      // A code is only looked up when the id is positive, the module is set and the code is blank;
      // an id with no record leaves the code blank.
      if(settlerId > 0 && !settleModule.isEmpty() && rowData.getValueStr(1,"settleCode").isEmpty()) {
        StLookupDto dto = StLookupLib.getDto(settleModule,settlerId);      
        if(dto != null) {
          rowData.setString(1,"settleCode",dto.getCode());
        }
      }
    }
    
    if(rowData.isFieldExist("retNo") && rowData.isFieldExist("retType")
    	    && rowData.isFieldExist("retId")) {
      String retType = rowData.getString(1, "retType");
      // retId is parsed from its string form, so a value Long.parseLong cannot read throws
      // NumberFormatException.
      long retId = Long.parseLong(rowData.getValueStr(1, "retId"));
      // The lookup runs only when the id is positive, the type is set and retNo is blank. A
      // missing record leaves retNo blank.
      if(retId > 0 && !retType.isEmpty() && rowData.getValueStr(1,"retNo").isEmpty()) {
        StLookupDto dto = StLookupLib.getDto(retType,retId);      
        if(dto != null) {
          rowData.setString(1,"retNo",dto.getCode());
        }
      }
    }
    
    if(rowData.isFieldExist("petNo") && rowData.isFieldExist("petType")
    	    && rowData.isFieldExist("petId")) {
      String petType = rowData.getString(1, "petType");
      // petId follows the same parsing and lookup rules as retId.
      long petId = Long.parseLong(rowData.getValueStr(1, "petId"));
      if(petId > 0 && !petType.isEmpty() && rowData.getValueStr(1,"petNo").isEmpty()) {
        StLookupDto dto = StLookupLib.getDto(petType,petId);      
        if(dto != null) {
          rowData.setString(1,"petNo",dto.getCode());
        }
      }
    }
    
    
    return true;
  }
}
