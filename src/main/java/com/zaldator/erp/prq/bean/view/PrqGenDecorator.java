/*
 * Hook interface for customising PRQ generation views, where every method has a default that does
 * nothing. Implementers override only the steps they need. Defaults that return values give null
 * rather than empty lists or messages.
 */
package com.zaldator.erp.prq.bean.view;

import com.zaldator.bean.view.ViewDecorator;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.search.FormatCond;

import java.util.List;
import java.util.Map;

public interface PrqGenDecorator extends ViewDecorator{
  default List<String> getMoreFields(){return null;};
  default List<FormatCond> getMoreConds(){return null;};
  default void beforeAssignedData(long beId,SqlTable searchTable){};
  default void assignedShowField(long beId,SqlTable showTable, int rec,SqlTable searchTable,int index){};
  default List<String> getRequiredFields(String moduleName){return null;};
  default CheckMsg validTableData(SqlTable showTable){return null;};
  default void beforeSeparateRecored(SqlTable showTable){};
  default void afterSeparateRecored(Map<String,List<SqlTable>> data){};
}
