/*
 * Exports voucher data to Excel and writes customer and vendor columns as their lookup codes
 * instead of numeric ids. Only the detail table "t" is affected, and all other cells use the
 * inherited value.
 */
package com.zaldator.erp.ac.ejb.bean.dataTran.gener;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dataTran.DataExportConfig;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.core.ejb.bean.dataTran.gener.MacExcelGener;
import com.zaldator.erp.core.share.util.MacUtil;

import org.apache.poi.ss.usermodel.Workbook;

public class VoucherExcelGender extends MacExcelGener {


  @Override
  protected String getColDataValue(SqlEntity entity, SqlTable sqlTable, String tableName, DdColumn ddColumn, int i){
   Object value = sqlTable.getValue(i, ddColumn.getName());
    if (tableName.equals("t") && MacUtil.isIn(ddColumn.getName() , new String[] {"cusId" , "venId"})) {

      String curAIType = sqlTable.getValueStr(i, "debtorType");
      // cusId is read against the row's debtorType and venId against creditorType, so each side
      // can point to a different lookup list.
      if (ddColumn.getName().equals("venId")) {
        curAIType =sqlTable.getValueStr(i,"creditorType") ;
      }
      // A row with no type exports an empty cell and does not fall back to the raw id.
      if (curAIType.isEmpty()) {
        return "";
      }
      String stType = AITypeUtil.getAIType(curAIType).getLookupType();
      StLookupDto dto = StLookupLib.getDto(stType, ConvertLib.toLong(value));
      // If the id has no lookup entry or the entry has no code, the base value is used instead.
      if (dto != null && !StringLib.isEmpty(dto.getCode())) {
        return dto.getCode();
      }
    }

    return super.getColDataValue(entity, sqlTable, tableName, ddColumn, i);
  }

  @Override
  public Workbook exportData(DataExportConfig config, SqlEntity sqlEntity) throws Exception {

    return super.exportData(config, sqlEntity);
  }
}
