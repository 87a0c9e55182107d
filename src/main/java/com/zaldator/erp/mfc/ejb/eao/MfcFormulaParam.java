/*
 * Builds in-memory SqlTable lists of formula parameters and of modules. getParamTable fills a
 * cached parameter table once from the fixed list in initParams, and tags each row with whether
 * its module is BE-separate according to MacUtil. getAITypeTable builds a fresh table from
 * AITypeUtil on every call. getTModuleTable makes a company row, then rows for AI-type modules,
 * then rows for modules reached through lookup columns of the data-dictionary table "t". One
 * shared name list keeps each module from being added twice.
 */
package com.zaldator.erp.mfc.ejb.eao;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.List;

public class MfcFormulaParam {

  /**
   * Null until the first getParamTable call. It is read and written only inside that synchronized
   * method.
   */
  private static SqlTable ParamTable = null;

  public static synchronized SqlTable getParamTable() {
    // The table is built once on first call and cached for the JVM's lifetime. The method is
    // synchronized, so concurrent first calls wait for one complete table and share it.
    // The "separate" column is computed at build time and does not change later.
    if (ParamTable == null) {
      // All six columns hold strings, so "required" and "separate" keep "true", "false" or "" as
      // text rather than booleans.
      ParamTable = new SqlTable();
      ParamTable.addField(new SqlTableField("name",String.class));
      ParamTable.addField(new SqlTableField("type",String.class));
      ParamTable.addField(new SqlTableField("mess",String.class));
      ParamTable.addField(new SqlTableField("lookup",String.class));
      ParamTable.addField(new SqlTableField("required",String.class));
      ParamTable.addField(new SqlTableField("separate",String.class));
      // The null check above means this list is built only once, even though initParams returns a
      // new list on each call.
      ArrayList<String[]> params = initParams();

      for (int i = 0; i < params.size(); i++) {
        String[] param = params.get(i);
        int rec = ParamTable.addRow();
        ParamTable.setString(rec,"name",param[0]);
        ParamTable.setString(rec,"type",param[1]);
        ParamTable.setString(rec,"mess",param[2]);
        ParamTable.setString(rec,"lookup",param[3]);
        ParamTable.setString(rec,"required",param[4]);
        // The flag comes from the parameter name, not its lookup. For example, "slm" is checked as
        // module "settlemth" even though its lookup is also "settlemth".
        ParamTable.setString(rec,"separate",separate(param[0]));
      }
    }
    return ParamTable;
  }


  /**
   * Each array has five elements: name, type, mess, lookup and required. Their positions 0 to 4
   * are the indices getParamTable copies into its columns. Table rows follow this list's order,
   * which gives 81 rows in all.
   */
  private static ArrayList<String[]> initParams() {
    ArrayList<String[]> params = new ArrayList<>();
    // Single-value text parameters. All are required, and an empty lookup means no lookup list.
    params.add(new String[]{"com", "text_sig" , "COMPANY" , "" ,"true"});
    params.add(new String[]{"pdat", "text_sig" , "AS AT DATE" , "" ,"true"});
    params.add(new String[]{"accper", "text_sig" , "ACC PERIOD" , "v_beperiodt" ,"true"});
    params.add(new String[]{"cur", "text_sig" , "CURRENCY" , "mfccur" ,"true"});
    params.add(new String[]{"rate", "text_sig" , "EXRATE" , "" ,"true"});
    params.add(new String[]{"repext", "text_sig" , "ACREPEXT" , "acrepext" ,"true"});

    // Combo-box parameters carry no lookup here.
    params.add(new String[]{"perftype", "combox" , "DATASOURCE" , "" ,"true"});
    params.add(new String[]{"pertype", "combox" , "PERIOD TYPE" , "" ,"true"});
    params.add(new String[]{"calupto", "combox" , "CALCULATE UP TO" , "" ,"true"});
    params.add(new String[]{"valuetype", "combox" , "VALUETYPE" , "" ,"true"});
    params.add(new String[]{"btype", "combox" , "BALANCE TYPE" , "" ,"true"});
    params.add(new String[]{"perttype", "combox" , "TYPE" , "" ,"true"});

    // Check-box flags, all marked required.
    params.add(new String[]{"exa", "chkbox" , "EXCLUDE APPROVED RECORDS" , "" ,"true"});
    params.add(new String[]{"exna", "chkbox" , "EXCLUDE NONAPPROVED RECORDS" , "" ,"true"});
    params.add(new String[]{"exp", "chkbox" , "EXCLUDE POSTED RECORDS" , "" ,"true"});
    params.add(new String[]{"exup", "chkbox" , "EXCLUDE UNPOSTED RECORDS" , "" ,"true"});
    params.add(new String[]{"exye", "chkbox" , "EXCLUDE YEAREND VOUCHER" , "" ,"true"});
    params.add(new String[]{"crp", "chkbox" , "CR = POSITIVE" , "" ,"true"});


    // Multi-value text parameters. Only these three set required to "true", and every later entry
    // uses "".
    params.add(new String[]{"a/c", "text_mul" , "ACCOUNT NO" , "mfcaccount" ,"true"});
    params.add(new String[]{"udat", "text_mul" , "UDF PERIOD" , "" ,"true"});
    params.add(new String[]{"nature", "text_mul" , "ACCOUNT NATURE" , "npAccNature" ,"true"});

    // Adds accgp1 to accgp10. Each uses its own name as the lookup, e.g. i = 3 gives name
    // "accgp3", mess "ACCGP3" and lookup "accgp3".
    for (int i = 1; i <= 10; i++) {
      params.add(new String[]{"accgp" + i, "text_mul" , "ACCGP" + i , "accgp" + i ,""});
    }

    params.add(new String[]{"dep", "text_mul" , "DEPT" , "mfccnDept" ,""});

    params.add(new String[]{"cus", "text_mul" , "CUS" , "mfccus" ,""});
    params.add(new String[]{"ven", "text_mul" , "VEN" , "mfcven" ,""});
    params.add(new String[]{"pro", "text_mul" , "PRO" , "mfcpro" ,""});
    params.add(new String[]{"staff", "text_mul" , "STAFF" , "mfcstaff" ,""});
    params.add(new String[]{"virdept", "text_mul" , "VIRDEPT" , "mfcvirDept" ,""});
    // Shares lookup "mfcvirDept" with virdept above, so both offer the same lookup values.
    params.add(new String[]{"svirdept", "text_mul" , "PARENT VIRDEPT" , "mfcvirDept" ,""});
    params.add(new String[]{"region", "text_mul" , "REGION" , "region" ,""});
    params.add(new String[]{"series", "text_mul" , "SERIES" , "series" ,""});
    params.add(new String[]{"slm", "text_mul" , "SLM" , "settlemth" ,""});
    params.add(new String[]{"jlno", "text_mul" , "VOUCHER NO" , "" ,""});
    params.add(new String[]{"jltype", "text_mul" , "DOCTYPE" , "mfcdoctype" ,""});
    params.add(new String[]{"a2", "text_mul" , "SOURCE TYPE" , "" ,""});
    params.add(new String[]{"a3", "text_mul" , "SOURCE JL" , "" ,""});
    params.add(new String[]{"a1", "text_mul" , "MULTI TYPE" , "" ,""});
    params.add(new String[]{"fijl", "text_mul" , "MULTI FROMJL" , "" ,""});
    params.add(new String[]{"tijl", "text_mul" , "MULTI TOJL" , "" ,""});
    params.add(new String[]{"tibe", "text_mul" , "MULTI TOBE" , "beId" ,""});
    params.add(new String[]{"tidat", "text_mul" , "MULTI TODATE" , "date" ,""});
    params.add(new String[]{"cdat", "text_mul" , "CREATE DATE" , "date" ,""});

    // Adds ai1 to ai30 with lookups aiCode1 to aiCode30. For example, i = 30 gives "ai30" with
    // lookup "aiCode30".
    for (int i = 1; i <= 30; i++) {
      params.add(new String[]{"ai" + i, "text_mul" , "AI" + i , "aiCode" + i ,""});
    }
    return params;
  }

  /**
   * Renames two parameters to their module names before asking MacUtil, and passes every other
   * name through unchanged. So "jltype" is checked as "doctype", while "cus" is checked as "cus".
   */
  private static  String separate(String paramName) {
    String moduleName = paramName;
    if (paramName.equals("slm")) moduleName = "settlemth";
    else if (paramName.equals("jltype")) moduleName = "doctype";

    if (MacUtil.isBESeparate(moduleName)) return "true";
    return "false";
  }

  /**
   * Unlike the parameter table, this is rebuilt on every call. It has one row per AI type, with
   * the module name as name and its upper-cased form as mess.
   */
  public static SqlTable getAITypeTable() {
    SqlTable aiTypeTable = new SqlTable();
    aiTypeTable.addField(new SqlTableField("name",String.class));
    aiTypeTable.addField(new SqlTableField("mess",String.class));
    aiTypeTable.addField(new SqlTableField("lookup",String.class));
    List<AIType> aiTypeList = AITypeUtil.getAllAIType();
    // A null or empty AI-type list yields the three-column table with no rows.
    if (aiTypeList == null || aiTypeList.size() <= 0) return aiTypeTable;

    for (int i = 0; i < aiTypeList.size(); i++) {
      int rec = aiTypeTable.addRow();
      aiTypeTable.setString(rec,"name",aiTypeList.get(i).getModule());
      aiTypeTable.setString(rec,"mess",aiTypeList.get(i).getModule().toUpperCase());
      aiTypeTable.setString(rec,"lookup",aiTypeList.get(i).getLookupType());
    }
    return aiTypeTable;
  }

  /**
   * Rows come in this order: the fixed "com" row, AI-type modules in list order, then
   * lookup-column modules from two passes over table "t". moduleList is passed to both passes so
   * each module appears only once after the AI types.
   */
  public static SqlTable getTModuleTable() {
    SqlTable myTable = new SqlTable();
    myTable.addField(new SqlTableField("code",String.class));
    myTable.addField(new SqlTableField("desc",String.class));
    myTable.addField(new SqlTableField("desc_E",String.class));
    myTable.addField(new SqlTableField("desc_S",String.class));
    myTable.addField(new SqlTableField("desc_C",String.class));
    myTable.addField(new SqlTableField("useBe",Boolean.class));
    List<String> moduleList = ListLib.newList();

    // The company row uses a fixed message key and useBe false. Its code "com" is not put into
    // moduleList.
    String mess = "ce01_core.lawEntity";
    int i = myTable.addRow();
    myTable.setValue(i,"code","com");
    myTable.setValue(i,"desc",CawGlobal.getMess(mess));
    myTable.setValue(i,"desc_E",CawGlobal.getMess(MessLib.sys_en,mess));
    myTable.setValue(i,"desc_S",CawGlobal.getMess(MessLib.sys_cn,mess));
    myTable.setValue(i,"desc_C",CawGlobal.getMess(MessLib.sys_tw,mess));
    myTable.setValue(i,"useBe",false);

    List<AIType> aiTypeList = AITypeUtil.getAllAIType();
    if (aiTypeList != null && aiTypeList.size() > 0) {
      for (AIType aiType : aiTypeList) {
        // AI types whose module cannot be resolved are skipped without a row.
        Module module = CawGlobal.getModule(aiType.getModule());
        if (module == null) continue;

        mess = module.getMess();
        i = myTable.addRow();
        myTable.setValue(i,"code",module.getName());
        myTable.setValue(i,"desc",CawGlobal.getMess(mess));
        myTable.setValue(i,"desc_E",CawGlobal.getMess(MessLib.sys_en,mess));
        myTable.setValue(i,"desc_S",CawGlobal.getMess(MessLib.sys_cn,mess));
        myTable.setValue(i,"desc_C",CawGlobal.getMess(MessLib.sys_tw,mess));
        myTable.setValue(i,"useBe",MacUtil.isBESeparate(module.getName()));

        // Recording the name stops addTModuleField from adding this module again. This loop itself
        // does not check for repeats.
        moduleList.add(module.getName());
      }
    }

    // The first pass skips columns whose names start with "AI". The second pass admits them, but
    // modules already listed are skipped, so it only appends modules first reached through "AI"
    // columns.
    addTModuleField(myTable, 0, moduleList);
    addTModuleField(myTable, 1, moduleList);
    return myTable;
  }

  // Columns starting with "AI" are only taken when order is 1
  private static void addTModuleField(SqlTable myTable, int order, List<String> moduleList) {
    // Without dictionary table "t", nothing is added. Columns are visited in the order
    // getColumn().values() returns them.
    DdTable dTable = CawGlobal.getDDTable("t");
    if (dTable == null) return;
    for (DdColumn field : dTable.getColumn().values()) {
      // User-defined columns never contribute a module.
      if (field.isUdf()) continue;
      if (order != 1 && field.getName().startsWith("AI")) continue;

      CawPattern pattern = CawGlobal.getPattern(field.getDefPattern());
      // Only columns whose default pattern is of type "lookup" can point at a module.
      if( pattern == null || !pattern.getType().equals("lookup")) continue;

      StSearchInfo colSInfo = CawGlobal.getSearchInfo(field.getDefPattern());
      // A column also needs search info with a non-empty access module, and its access field must
      // not be "hId".
      if (colSInfo == null || StringLib.isEmpty(colSInfo.getAccessModule())
          || "hId".equals(colSInfo.getAccessField())) continue;

      Module module = CawGlobal.getModule(colSInfo.getAccessModule());
      if (module == null) continue;

      // Skips modules already added by the AI-type loop or by an earlier column or pass.
      if (moduleList.contains(module.getName())) continue;

      String mess = module.getMess();
      int i = myTable.addRow();
      myTable.setValue(i, "code", module.getName());
      myTable.setValue(i, "desc", CawGlobal.getMess(mess));
      myTable.setValue(i, "desc_E", CawGlobal.getMess(MessLib.sys_en, mess));
      myTable.setValue(i, "desc_S", CawGlobal.getMess(MessLib.sys_cn, mess));
      myTable.setValue(i, "desc_C", CawGlobal.getMess(MessLib.sys_tw, mess));
      myTable.setValue(i, "useBe", MacUtil.isBESeparate(module.getName()));

      // Recording the name makes later columns and the second pass skip this module.
      moduleList.add(module.getName());
    }
  }

}
