/*
 * Runs named searches and simple single-table reads for callers on the local and REST interfaces.
 * Each short searchData overload fills defaults and forwards until the nine-argument version
 * builds an StParameter and hands it to the injected SearchLocal. The searchDataBy* methods
 * instead build an StReadParam with one condition string and read through the injected
 * SqlTableCurdEAO. The ws* methods call the matching lookup and wrap the table in a Response with
 * a totalRows header.
 */
package com.zaldator.erp.core.ejb.eao.search;

import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StReadParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.search.Format;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.FormatSort;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.interfaces.restful.MacSearchRestful;
import com.zaldator.erp.core.share.util.MacJSONUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

@Local({MacSearchLocal.class, MacSearchRestful.class})
@Stateless(name = "ce01_core/MacSearchEJB")
public class MacSearchEJB implements MacSearchLocal, MacSearchRestful {

  // Injected by the EJB container; only the nine-argument searchData uses it.
  @EJB
  protected SearchLocal   search;
  
  // Injected by the EJB container; used by the three searchDataBy* reads.
  @EJB
  protected SqlTableCurdEAO curdEAO;

  // fieldList and conds arrive as JSON arrays and params as a JSON object; both branches pass
  // checkAccess true, unlike the interface overloads, which default it to false.
  public Response wsSearchData(Long beId, String searchName, String fieldList, String conds, String params) {
    List<String> extraFieldList = MacJSONUtil.jsonToList(fieldList, String.class);
    List<FormatCond> appendConds = MacJSONUtil.jsonToList(conds, FormatCond.class);
    SqlTable myTable = null;
    if (params != null) {
      // Unchecked cast: the parsed object is treated as a map of parameter names to values.
      Map<String, Object> extraParams = (Map<String, Object>) MacJSONUtil.jsonToObject(params, Map.class);
      myTable = searchData(beId, searchName, extraFieldList, appendConds, extraParams, true);
    } else {
      myTable = searchData(beId, searchName, extraFieldList, appendConds, true);
    }
    int size = 0;
    if (myTable != null) {
      size = myTable.size();
    }
    Response.ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(myTable);
    
    // totalRows is the row count of the returned table, or 0 when the search returns null.
    builder.header("totalRows", size);
    return builder.build();
  }
  
  @Override
  public SqlTable searchData(Long beId, String searchName) {
    return searchData(beId, searchName, false);
  }

  public SqlTable searchData(Long beId, String searchName, boolean checkAccess) {
    // An id of -1 adds no condition, because the id filter below is only added for ids greater
    // than zero.
    return searchData(beId, searchName, new Long(-1), checkAccess);
  }
  
  @Override
  public SqlTable searchData(Long beId, String searchName, Long id) {
    return searchData(beId, searchName, id, false);
  }
  
  @Override
  public SqlTable searchData(Long beId, String searchName, Long id, boolean checkAccess) {
    return searchData(beId, searchName, id, null, checkAccess);
  }
  
  @Override
  public SqlTable searchData(Long beId, String searchName, Long id, List<String> extraFieldList) {
    return searchData(beId, searchName, id, extraFieldList, false);
  }
  
  public SqlTable searchData(Long beId, String searchName, Long id, List<String> extraFieldList, boolean checkAccess) {
    List<FormatCond> appendConds = new ArrayList<FormatCond>();
    // For id 25 this adds the condition id in 25; for zero or negative ids the list stays empty,
    // and the empty list is later skipped.
    if (id > 0) {
      FormatCond cond = new FormatCond();
      cond.setLeftField("id");
      cond.setOperator("in");
      cond.setRightFieldA(id + "");
      appendConds.add(cond);
    }
    return searchData(beId, searchName, extraFieldList, appendConds, checkAccess);
  }

  @Override
  public SqlTable searchData(Long beId, String searchName, List<String> extraFieldList, List<FormatCond> appendConds) {
    return searchData(beId, searchName, extraFieldList, appendConds, false);
  }

  @Override
  public SqlTable searchData(Long beId, String searchName, List<String> extraFieldList, List<FormatCond> appendConds, boolean checkAccess) {
    return searchData(beId, searchName, extraFieldList, appendConds, null, checkAccess);
  }
  
  public SqlTable searchData(Long beId, String searchName, List<String> extraFieldList, List<FormatCond> appendConds, Map<String, Object> extraParams) {
	return searchData(beId, searchName, extraFieldList, appendConds, extraParams, false);
  }
  
  public SqlTable searchData(Long beId, String searchName, List<String> extraFieldList, List<FormatCond> appendConds, Map<String, Object> extraParams, boolean checkAccess) {
	// Defaults here are no extra sorts and loadAll true, so the expired, locked and approval
	// checks stay off on this path.
	return searchData(beId, searchName, extraFieldList, appendConds, extraParams, null, checkAccess, true);
  }
  
  public SqlTable searchData(Long beId, String searchName, List<String> extraFieldList, List<FormatCond> appendConds, Map<String, Object> extraParams, List<FormatSort> sorts, boolean checkAccess, boolean loadAll) {
    // Bind conditions are kept unless a caller uses the nine-argument form.
    return searchData(beId, searchName, extraFieldList, appendConds, extraParams, sorts, checkAccess, loadAll, false);
  }
  
  public SqlTable searchData(Long beId, String searchName,
      List<String> extraFieldList, List<FormatCond> appendConds, 
      Map<String, Object> extraParams, List<FormatSort> sorts, 
      boolean checkAccess, boolean loadAll, boolean skipBindCond) {
    StParameter stParam = new StParameter();
    stParam.setStSearch(searchName);
    stParam.setCheckAccess(checkAccess);
    stParam.setBindCondSkip(skipBindCond);
    stParam.setBeId(beId);
    
    stParam.setModuleSearch(true);
    stParam.setNeedShow(true);
    // Only loadAll false enables the expired, locked and approval filters; every shorter overload
    // passes true.
    if (!loadAll) {
      stParam.setCheckExpired(true);
      stParam.setCheckLocked(true);
      stParam.setCheckApv(true);
    }
    
    if (extraFieldList != null && extraFieldList.size() > 0) {
      for (String extraField : extraFieldList) {
        stParam.addExtraField(extraField);
      }
    }
    if (appendConds != null && appendConds.size() > 0) {
      stParam.setAppendConds(appendConds);
    }
    // startRow and endRow values are cast to int, so they must be Integer objects; quickSearchStr
    // is converted to a string and every other key becomes a named search parameter.
    if (extraParams != null && extraParams.size() > 0) {
      extraParams.entrySet().forEach(e -> {
    	  if (e.getKey().equals("startRow")) {
    		  stParam.setStartRow((int) e.getValue());
    	  } else if (e.getKey().equals("endRow")) {
    		  stParam.setEndRow((int) e.getValue());
    	  } else if (e.getKey().equals("quickSearchStr")) {
    		  stParam.setQuickSearchStr(ConvertLib.toString(e.getValue()));
    	  } else {
    		  stParam.addParam(e.getKey(), e.getValue());
    	  }
      });
    }
    if (sorts != null) {
    	// A Format is created only when none exists, so any format already on stParam keeps its
    	// other settings and just takes the new sorts.
    	if (stParam.getFormat() == null) {
    		stParam.setFormat(new Format());
    	}
    	stParam.getFormat().setSorts(sorts);
    }
    SearchResult stResult = search.searchData(stParam);
    return stResult.getResultTable();
  }
  
  public Response wsSearchDataByCode(String tableName, String code) {
    SqlTable myTable = searchDataByCode(tableName, code);
    int size = 0;
    if (myTable != null) {
      size = myTable.size();
    }
    Response.ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(myTable);
    builder.header("totalRows", size);
    return builder.build();
  }

  public Response wsSearchDataById(String tableName, Long id) {
    SqlTable myTable = searchDataById(tableName, id);
    int size = 0;
    if (myTable != null) {
      size = myTable.size();
    }
    Response.ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(myTable);
    
    builder.header("totalRows", size);
    return builder.build();
  }
  
  public Response wsSearchDataByCond(String tableName, String cond, int rowLimit) {
    SqlTable myTable = searchDataByCond(tableName, cond, rowLimit);
    int size = 0;
    if (myTable != null) {
      size = myTable.size();
    }
    Response.ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(myTable);
    
    builder.header("totalRows", size);
    return builder.build();
  }
  
  @Override
  public SqlTable searchDataByCode(String tableName, String code) {
    StReadParam param = new StReadParam();
    param.setTableName(tableName);
    // quotes in the code are doubled so the value stays a single SQL literal
    param.setSimpleCond(" code = '" + (code == null ? null : code.replace("'", "''")) + "'");
    return curdEAO.read(param);
  }

  @Override
  public SqlTable searchDataById(String tableName, Long id) {
    StReadParam param = new StReadParam();
    param.setTableName(tableName);
    // The id is placed directly into the condition, so a null id gives id = null.
    param.setSimpleCond(" id = " + id);
    return curdEAO.read(param);
  }
  
  @Override
  public SqlTable searchDataByCond(String tableName, String cond) {
	  // Forwards with a row limit of 0 to the three-argument form.
	  return searchDataByCond(tableName, cond, 0);
  }
  
  public SqlTable searchDataByCond(String tableName, String cond, int rowLimit) {
    StReadParam param = new StReadParam();
    param.setTableName(tableName);
    param.setSimpleCond(cond);
    param.setRowLimit(rowLimit);
    return curdEAO.read(param);
  }

}
