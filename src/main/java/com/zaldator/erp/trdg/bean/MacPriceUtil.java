/*
 * Builds tables of product, unit and quantity, and sends them to the multi-price web service. The
 * buildFooterTable overloads fill in default column names ("proId", "unitId", "qty"), a row
 * selection and a refCode switch, then pass them to the six-argument version, which does the
 * copying and removes duplicates. The multi_get_price overloads fill in what the caller left out.
 * The module name and date come from the current module entity, the business entity id from the
 * current FrameController, and virDeptId from the entity's main data. The last overload then posts
 * everything to the "erp/trdg/price/multi" service.
 */
package com.zaldator.erp.trdg.bean;

import com.zaldator.bean.CawBeanUtil;
import com.zaldator.bean.view.FrameController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.trdg.share.entity.ProInfo;
import com.zaldator.web.WebUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MacPriceUtil {
  
  /**
   * Row index -1 selects every row of myTable.
   */
  public static SqlTable buildFooterTable(SqlTable myTable, String ...paramList) {
    return buildFooterTable(myTable, -1, paramList);
  }
  
  public static SqlTable buildFooterTable(SqlTable myTable, int rec, String ...paramList) {
    List<Integer> rowList = new ArrayList<>();
    rowList.add(rec);
    return buildFooterTable(myTable, rowList, paramList);
  }

  public static SqlTable buildFooterTable(SqlTable myTable, List<Integer> rowList, String ...paramList) {
    return buildFooterTable(false, myTable, rowList, paramList);
  }

  public static SqlTable buildFooterTable(boolean validRefCode, SqlTable myTable, List<Integer> rowList, String ...paramList) {
    String proId = "proId";
    String unitId = "unitId";
    String qty = "qty";
    // Arguments are read by position: one sets the product column, two also set the unit column,
    // and three also set the quantity column. Any other count keeps all three defaults. Example:
    // ("itemId", "uomId") reads from itemId and uomId, and qty still comes from "qty".
    switch(paramList.length) {
      case 1:
        proId = paramList[0];
        break;
      case 2:
        proId = paramList[0];
        unitId = paramList[1];
        break;
      case 3:
        proId = paramList[0];
        unitId = paramList[1];
        qty = paramList[2];
        break;
    }
    return buildFooterTable(validRefCode, myTable, rowList, proId, unitId, qty);
  }
  
  public static SqlTable buildFooterTable(SqlTable myTable, List<Integer> rowList, String proId, String unitId, String qtyField) {
    return buildFooterTable(false, myTable, rowList, proId, unitId, qtyField);
  }
  
  /**
   * The result always uses the columns proId, unitId and qty, whatever the source columns are
   * called. When validRefCode is true, rows with a non-empty refCode are left out.
   */
  public static SqlTable buildFooterTable(boolean validRefCode, SqlTable myTable, List<Integer> rowList, String proId, String unitId, String qtyField) {
  	SqlTable mainTable = new SqlTable();
    mainTable.addField(new SqlTableField("proId", Long.class));
    mainTable.addField(new SqlTableField("unitId", Long.class));
    mainTable.addField(new SqlTableField("qty", Double.class));
    
    // A table with no refCode column cannot be filtered on it, so the filter is switched off.
    if (!myTable.isFieldExist("refCode")) {
    	validRefCode = false;
    }
    // A product lookup's rows (the stock documents' stPro) have no quantity column: their lines take no quantity.
    if (!myTable.isFieldExist(qtyField)) {
      // The new column is added to the genCopy result, and all later reads use that table.
      myTable = myTable.genCopy();
      myTable.addField(new SqlTableField(qtyField, Double.class));
    }
    
    // Keys join proId, unitId and qty with "^v^". The first row with a given key is kept, so rows
    // (10,3,2), (10,3,2) and (10,3,5) give two output rows. Rows are numbered from 1.
    List<String> proList = ListLib.newList();
    for (Integer rec : rowList) {
      // -1 means all rows of the table
      if (rec == -1) {
        for (int i = 1; i <= myTable.size(); i++) {
          if (validRefCode && !StringLib.isEmpty(myTable.getValueStr(i, "refCode")) ) {
            continue;
          }

          String key = myTable.getValueStr(i, proId) + "^v^" + myTable.getValueStr(i, unitId) + "^v^" + myTable.getValueStr(i, qtyField);
          if (!proList.contains(key)) {
            int index = mainTable.addRow();
            mainTable.setValue(index, "proId", myTable.getValue(i, proId));
            mainTable.setValue(index, "unitId", myTable.getValue(i, unitId));
            mainTable.setValue(index, "qty", myTable.getValue(i, qtyField));
            proList.add(key);
          }
        }
      } else {
        // Any index other than -1 is taken as a single 1-based row number.
        if (validRefCode && !StringLib.isEmpty(myTable.getValueStr(rec, "refCode")) ) {
          continue;
        }

        String key = myTable.getValueStr(rec, proId) + "^v^" + myTable.getValueStr(rec, unitId) + "^v^" + myTable.getValueStr(rec, qtyField);
        if (!proList.contains(key)) {
          int index = mainTable.addRow();
          mainTable.setValue(index, "proId", myTable.getValue(rec, proId));
          mainTable.setValue(index, "unitId", myTable.getValue(rec, unitId));
          mainTable.setValue(index, "qty", myTable.getValue(rec, qtyField));
          proList.add(key);
        }        
      }
    }
    
    return mainTable;    
  }
  
  
  
  public static SqlTable multi_get_price(Long refId, SqlTable FOOTER, String select_up_origin, String select_desc_origin) {
    return multi_get_price(refId, FOOTER, select_up_origin, select_desc_origin, null);
  }
  /**
   * With no module entity, the module name is "" and the date is today. Otherwise the date is
   * tDate from main-data row 1.
   */
  public static SqlTable multi_get_price(Long refId, SqlTable FOOTER, String select_up_origin, String select_desc_origin, String jsonParam) {
    String moduleName = "";
    SqlEntity entity = CawBeanUtil.getModuleEntity();
    Date tDate = DateLib.getCurDate();
    if (entity != null) {
      moduleName = entity.getModuleType();
      tDate = (Date) entity.getMainData().getValue(1, "tDate");
    }
    return multi_get_price(moduleName, refId, tDate, FOOTER, select_up_origin, select_desc_origin, jsonParam);
  }

  public static SqlTable multi_get_price(String moduleName, Long refId, Date tDate, SqlTable FOOTER, String select_up_origin, String select_desc_origin, String jsonParam) {
  	Long beId = 0L;
    // beId stays 0 unless the current view controller is a FrameController.
    if (WebUtil.getViewController() instanceof FrameController) {
      beId = ((FrameController) WebUtil.getViewController()).getBeId();
    }
    return multi_get_price(beId, moduleName, refId, tDate, FOOTER, select_up_origin, select_desc_origin, jsonParam);
  }

  public static SqlTable multi_get_price(Long beId, String moduleName, Long refId, Date tDate, SqlTable FOOTER, String select_up_origin, String select_desc_origin, String jsonParam) {
  	Long virDeptId = 0L;
    SqlEntity entity = CawBeanUtil.getModuleEntity();
    // virDeptId is 0 unless the main data has that column.
    if (entity != null && entity.getMainData().isFieldExist("virDeptId")) {
      virDeptId = entity.getMainData().getLong(1, "virDeptId");
    }
	  return multi_get_price(beId, moduleName, refId, virDeptId, tDate, FOOTER, select_up_origin, select_desc_origin, jsonParam);
	}

  public static SqlTable multi_get_price(Long beId, String moduleName, Long refId, Long virDeptId, Date tDate, SqlTable FOOTER, String select_up_origin, String select_desc_origin, String jsonParam) {
    Map<String, Object> queryParam = new HashMap<>();
    // The FOOTER rows are mapped to ProInfo objects and sent as JSON. The ids are turned into
    // strings by concatenation, so a null id is sent as "null".
    queryParam.put("proInfo", MacJSONUtil.objectToJson(SqlTableLib.toObjectList(FOOTER, ProInfo.class)));
    queryParam.put("moduleName", moduleName);
    queryParam.put("refId", refId + "");
    queryParam.put("virDeptId", virDeptId + "");
    queryParam.put("upOrigin", select_up_origin);
    queryParam.put("descOrigin", select_desc_origin);
    // The extra JSON parameter is only sent when it is non-empty.
    if (!StringLib.isEmpty(jsonParam)) {
      queryParam.put("param", jsonParam);
    }

  
    // The business entity id and the formatted date go into the URL path, not into the parameters.
    return ErpQueryUtil.getWsDataWithHeaderParam("erp/trdg/price/multi/" + beId + "/" + DateLib.dateToString(tDate), queryParam);
  }

}
