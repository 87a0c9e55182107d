/*
 * Exports finance data to Excel through the shared MacExcelGener flow, with two changes to it. For
 * analysis-code columns it writes the lookup code in place of the stored numeric id. For the
 * AIType column it limits the drop-down list. getColDataValue runs for each cell. It uses
 * isLookupCombo and the row's AI type columns to choose the lookup type, and it falls back to the
 * inherited value whenever no code is found. addComboList lets the base class build its combos
 * first, then edits the inherited eComboMap entry in place.
 */
package com.zaldator.erp.ac.ejb.bean.dataTran.gener;

import com.zaldator.core.ejb.bean.dataTran.gener.ExportColumn;
import com.zaldator.core.ejb.bean.dataTran.gener.ExportCombo;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dataTran.DataExportConfig;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.bean.dataTran.gener.MacExcelGener;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class FinanceHandlerExcelGender extends MacExcelGener {

  /**
   * Returns true only when the column's default pattern is registered globally and is a
   * LookupPattern, so a missing or non-lookup pattern counts as false.
   */
  private boolean isLookupCombo(DdColumn column){
    CawPattern pattern = CawGlobal.getPattern(column.getDefPattern());
    if(pattern == null){
      return false;
    }
    if(pattern instanceof LookupPattern){
      return true;
    }
    return false;
  }

  @Override
  protected String getColDataValue(SqlEntity entity, SqlTable sqlTable, String tableName, DdColumn ddColumn, int i){
   Object value = sqlTable.getValue(i, ddColumn.getName());

    // Only lookup columns whose pattern is exactly dAICode or cAICode are rewritten. The row's
    // AIType is the default type. The side-specific dAIType or cAIType column overrides it only
    // when that column exists in the table.
    if (isLookupCombo(ddColumn) && MacUtil.isIn(ddColumn.getDefPattern(), new String[]{"dAICode", "cAICode" }) ) {
      String curAIType = ConvertLib.toString(sqlTable.getValueStr(i, "AIType"));
      if (ddColumn.getDefPattern().equals("dAICode") && sqlTable.isFieldExist("dAIType")) {
        curAIType =ConvertLib.toString( sqlTable.getValueStr(i,"dAIType")) ;
      }else if (ddColumn.getDefPattern().equals("cAICode") && sqlTable.isFieldExist("cAIType")) {
        curAIType =ConvertLib.toString(sqlTable.getValueStr(i,"cAIType") );
      }
      // The AI type picks which lookup list the stored id belongs to. The id is then converted to
      // a long and resolved in that list.
      String stType = AITypeUtil.getAIType(curAIType).getLookupType();
      StLookupDto dto = StLookupLib.getDto(stType, ConvertLib.toLong(value));
      if (dto != null && !StringLib.isEmpty(dto.getCode())) {
        return dto.getCode();
      }
    }

    // Reached for non-AI columns and whenever the lookup gives no DTO or an empty code, so the raw
    // value is exported as the base class formats it.
    return super.getColDataValue(entity, sqlTable, tableName, ddColumn, i);
  }

  @Override
  public Workbook exportData(DataExportConfig config, SqlEntity sqlEntity) throws Exception {

    return super.exportData(config, sqlEntity);
  }

  @Override
  protected void addComboList(Sheet curSheet, int colIndex, ExportColumn ec) {
    // The base call must come first because it fills eComboMap, which is filtered below.
    super.addComboList(curSheet, colIndex, ec);
    DdColumn col = ec.getCol();
    String fieldName =  col.getName();
    if (fieldName == null || fieldName.isEmpty()) {
      return;
    }
    if (col.getName().equals("AIType")) {
      long beId = getConfig().getBeId();
      // When other AR/AP is disabled for the config's beId, the AIType list keeps only the options
      // whose value equals the column default. For example, a default value X leaves just the X
      // entry, and if no option matches, the list becomes empty.
      if (!FinanceUtil.isEnabledOtherARAP(beId)) {
        String defVal = col.getDefValue();
        String key = col.getDefPattern();
        ExportCombo eCombo ;
        eCombo = eComboMap.get(key);
        if (eCombo != null) {
          List<OptionItem> options = ListLib.newList();
          List<OptionItem> oriOptions = eCombo.getOptions();
          // A null or empty option list is left untouched instead of being replaced.
          if (oriOptions != null && oriOptions.size() > 0) {
            for (OptionItem item : oriOptions) {
              if (item.getValue().equals(defVal)) {
                options.add(item);
              }
            }
            eCombo.setOptions(options);
          }
        }
      }
    }
  }
}
