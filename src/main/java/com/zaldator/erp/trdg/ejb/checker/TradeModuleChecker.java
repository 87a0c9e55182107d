/*
 * Entity hooks for trading modules. Each public hook carries an @EntityCheck annotation that says
 * whether it runs before or after a READ, SAVE or DELETE, and most save hooks also give a
 * checkOrder from -1 to 500 that ranks them against each other. Save hooks work on the param's
 * SqlEntity: the header is row 1 of the main data, and sub tables are found through module params
 * such as mainFooter, mainLotno, matFooter, matLotno and mainDisc. Some hooks rewrite rows in
 * place, while others return a CheckMsg whose MsgLocators name a table, column and row.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.checker.ModuleCheckerUtil;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cluster.CawClusterLib;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.MdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.interfaces.local.ProLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.meta.bsflow.BsFlow;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.util.BsFlowCoreUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.core.share.util.MultiFlowUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.erp.trdg.ejb.checker.lotno.LotnoLib;
import com.zaldator.erp.trdg.share.interfaces.GeneratedLot;
import com.zaldator.erp.trdg.share.interfaces.local.CommonLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.message.TrdgError;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no fields, so each hook works only on its param, on module settings and on cached data it
 * reaches through static utilities. Private helpers feed the hooks: assignedFlowTypeFooter adds
 * and fills a bsFlowDoctypeId column that chkModuleFlowType then compares, and the two
 * updateDualUnit overloads share one product-to-unit map across the tables of a single save.
 * Tables are 1-based, and every TableStaticIndexAdapter must have action() run before seek, which
 * returns a row number above 0 on a hit and 0 or less on a miss.
 */
public class TradeModuleChecker {

  /**
   * Runs after a record is read and returns null on every path, because msg is never assigned.
   * When the module is an inventory module for the record's beId, or uses lot numbers at all, it
   * refreshes lot-attribute fields through LotnoLib. checkUseLotnoTable picks which pair of tables
   * is touched: footer tables (mainFooter, matFooter) when lots live on the footer, or the
   * dedicated lot tables (mainLotno, matLotno) when a separate lot table is used. Only one of the
   * two groups is ever updated.
   */
  @EntityCheck(range = CheckRange.AFTER, type = CheckType.READ)
  public CheckMsg assign_lotnoInfo(SeReadParam param) {
    CheckMsg msg = null;
    // Only row 1 of the main data is read, so the header values are taken from the first row.
    long beId=param.getSqlEntity().getMainData().getLong(1,"beId");
    String moduleName=param.getModule();
    Module module = param.getModuleInfo();
    // The first test depends on the business entity, while the second depends only on the module
    // name. Either one is enough to refresh the lot attributes.
    if(TradeUtil.checkInventoryModule(beId, moduleName) || TradeUtil.getUseLotno(moduleName)){
        boolean useLotnoTable = TradeUtil.checkUseLotnoTable(beId, moduleName);
        // Each block also needs its module param to be present, so a module that configures only
        // some of these tables updates only those.
        if(!useLotnoTable && module.getParam().containsKey("mainFooter")) {
            String mainFooterName = module.getParam().get("mainFooter");
            LotnoLib.updateLotnoAttrField(param.getSqlEntity().getData(mainFooterName));
        }
        if(!useLotnoTable && module.getParam().containsKey("matFooter")) {
            String matFooterName = module.getParam().get("matFooter");
            LotnoLib.updateLotnoAttrField(param.getSqlEntity().getData(matFooterName));
        }

        if(useLotnoTable && module.getParam().containsKey("mainLotno")) {
            String mainLotnoName = module.getParam().get("mainLotno");
            LotnoLib.updateLotnoAttrField(param.getSqlEntity().getData(mainLotnoName));
        }
        if(useLotnoTable && module.getParam().containsKey("matLotno")) {
            String matLotnoName = module.getParam().get("matLotno");
            LotnoLib.updateLotnoAttrField(param.getSqlEntity().getData(matLotnoName));
        }
    }
    return msg;
  }

  /**
   * Runs at order 80 and copies location ids from footer rows onto the lot rows linked to them by
   * footerKey. It acts only when both mainFooter and mainLotno are configured and name different
   * tables. For each lot row, if no footer row has its footerKey, locId is reset to 0; otherwise a
   * lot locId of 0 takes the footer's locId, and a nonzero locId is kept. For example, footer row
   * 2 with footerKey "A" and locId 7 turns a lot row with key "A" and locId 0 into 7, and a lot
   * row with key "Z" into 0.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 80)
  public void assign_loc(SeSaveParam param) {
    Module module = param.getModuleInfo();
    // Empty defaults make the test below skip the whole method when either param is missing.
    String footerTable = "";
    String lotnoTable = "";
    if (module != null && module.getParam().containsKey("mainFooter")) {
      footerTable = module.getParam().get("mainFooter");
    }
    if (module != null && module.getParam().containsKey("mainLotno")) {
      lotnoTable = module.getParam().get("mainLotno");
    }
    // Equal names mean the lot data sits in the footer itself, so there is nothing to copy between
    // tables.
    if (!footerTable.isEmpty() && !lotnoTable.isEmpty() && !footerTable.equals(lotnoTable)) {
      SqlEntity entity = param.getSqlEntity();
      SqlTable mainFooter = entity.getData(footerTable);
      SqlTable mainLotno = entity.getData(lotnoTable);
        // alocId is handled only when both tables carry that column; otherwise only locId is
        // synchronised.
        boolean alocIdExists = mainFooter.isFieldExist("alocId") && mainLotno.isFieldExist("alocId");
      // Index over footer rows keyed by footerKey. action() below must build it before any seek.
      ITableStaticIndex footerIndex = new TableStaticIndexAdapter(mainFooter) {
        @Override
        public String getIndexKey() {
          return src.getValueStr(srcRow, "footerKey");
        }
      };
      footerIndex.action();
      for (int i = 1; i <= mainLotno.size(); i++) {
        int index = footerIndex.seek(mainLotno.getValueStr(i, "footerKey"));
        // A result of 0 or less means no footer row carries this key, so the lot row is orphaned
        // and its location is cleared.
        if (index <= 0) {
          mainLotno.setValue(i, "locId", 0);
        } else if (mainLotno.getLong(i, "locId") == 0) {
          mainLotno.setValue(i, "locId", mainFooter.getLong(index, "locId"));
        }
          // Uses the same rule as locId: orphaned rows are cleared, and blanks take the footer's
          // alocId.
          if (alocIdExists) {
              if(index <= 0){
                  mainLotno.setValue(i, "alocId", 0);
              }else if (mainLotno.getLong(i, "alocId") == 0) {
                  mainLotno.setValue(i, "alocId", mainFooter.getLong(index, "alocId"));
              }
          }
      }
    }
  }

  /**
   * Runs at order 90 for modules under ce01_trdg. It clamps every negative "up" value in the main
   * footer to 0, so -5 becomes 0 and 3 is left unchanged. It does nothing when no mainFooter is
   * configured or when the footer has no "up" column.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 90)
  public void chkUp(SeSaveParam param) {
    if (!MacUtil.matchAppModule(param.getModule(), "ce01_trdg")) {
      return;
    }

    String mainFooterName = param.getModuleInfo().getParam().get("mainFooter");
    if (StringLib.isEmpty(mainFooterName))
      return;
    SqlTable footer = param.getSqlEntity().getData(mainFooterName);
    if (!footer.isFieldExist("up"))
      return;
    if (footer == null || footer.size() <= 0)
      return;
    // Rows are visited 1..size; only values below zero are rewritten, and zero itself is left as
    // is.
    for (int rec = 1; rec <= footer.size(); rec++) {
      if (footer.getDouble(rec, "up") < 0) {
        footer.setValue(rec, "up", 0);
      }
    }
  }

  /**
   * Runs at order 100 as an action breaker, and only while a record is being created. It loads the
   * flowtype row for the header's flowTypeId and, for each enabled chk flag, requires the
   * document's id to appear in the matching comma list. Every failing field adds a locator to a
   * single BSFLOW_COND_ERROR message. Customer and vendor checks use cusId or venId when that
   * column exists; otherwise they fall back to asnRefId when asnRefType is "cus" or "ven", and the
   * locator then points at asnRefId.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 100, actionBreaker = true)
  public CheckMsg chkModuleFlowCondition(SeSaveParam param) {
    if (!MacUtil.matchAppModule(param.getModule(), "ce01_trdg")) {
      return null;
    }

    SqlTable mainData = param.getSqlEntity().getMainData();
    long mainId = mainData.getLong(1, "id");
    // A positive id marks a stored record, and the flow condition check is applied only at
    // creation.
    if (mainId > 0) return null;//edit not check flow condition

    // The message is built up front so locators can pile up across every flag; the end of the
    // method returns it only if at least one locator was added.
    CheckMsg msg = CheckMsgLib.createMsg(TrdgError.BSFLOW_COND_ERROR, "");

    // Without a business flow for the module, or without a flowTypeId column, no condition is
    // checked and the method returns null.
    BsFlow flow = BsFlowUtil.getBsFlow(param.getModule());
    if (flow != null && mainData.isFieldExist("flowTypeId")) {
      long flowTypeId = mainData.getLong(1, "flowTypeId");
      // A flowTypeId of 0 means no flow type was chosen, so nothing is checked.
      if (flowTypeId != 0) {
        StringBuilder sb = new StringBuilder();
        sb.append(" select id, chkCus, cusList, chkVen, venList, chkDocType, docTypeList");
        sb.append(" , chkStaff, staffList, chkDept, deptList, chkVirDept, virDeptList");
        sb.append(" from flowtype");
        sb.append(" where id = " + flowTypeId);
        // A single flowtype row is expected, and every flag and list is read from row 1.
        SqlTable flowTable = CawDs.getResult(sb.toString());
        if (flowTable != null && flowTable.size() > 0) {
          if (flowTable.getBoolean(1, "chkCus")) {
            boolean skipCheck = false;
            boolean isRefField = false;
            String cusId = "";

            // The cusId column wins when it exists; asnRefId is used only on tables that lack
            // cusId.
            if (mainData.isFieldExist("cusId")) {
              cusId = mainData.getValueStr(1, "cusId");
            } else if (mainData.isFieldExist("asnRefId")) {
              // When asnRefType is not "cus", cusId stays "" and skipCheck stays false, so the
              // empty id is still compared with cusList; that passes only when the list holds an
              // empty entry.
              if (mainData.isFieldExist("asnRefType")
                  && "cus".equals(mainData.getValueStr(1, "asnRefType"))) {
                cusId = mainData.getValueStr(1, "asnRefId");
                isRefField = true;
              }
            } else {
              // A table with neither cusId nor asnRefId cannot be checked against the customer
              // list, so the customer check is skipped.
              skipCheck = true;
            }
            // The locator names whichever column supplied the id, so the error lands on asnRefId
            // when the reference field was used.
            if (!skipCheck && !validIdList(cusId, flowTable.getValueStr(1, "cusList"))) {
              MsgLocator locator = new MsgLocator();
              locator.setTableName(param.getSqlEntity().getMainTableName());
              locator.setColName(isRefField ? "asnRefId" : "cusId");
              msg.addLocators(locator);
            }
          }
          if (flowTable.getBoolean(1, "chkVen")) {
            boolean skipCheck = false;
            boolean isRefField = false;
            String venId = "";
            // The vendor check mirrors the customer check, with venId, asnRefType "ven" and
            // venList.
            if (mainData.isFieldExist("venId")) {
              venId = mainData.getValueStr(1, "venId");
            } else if (mainData.isFieldExist("asnRefId")) {
              if (mainData.isFieldExist("asnRefType")
                  && "ven".equals(mainData.getValueStr(1, "asnRefType"))) {
                venId = mainData.getValueStr(1, "asnRefId");
                isRefField = true;
              }
            } else {
              skipCheck = true;
            }
            if (!skipCheck && !validIdList(venId, flowTable.getValueStr(1, "venList"))) {
              MsgLocator locator = new MsgLocator();
              locator.setTableName(param.getSqlEntity().getMainTableName());
              locator.setColName(isRefField ? "asnRefId" : "venId");
              msg.addLocators(locator);
            }
          }
          // The document type, staff, department and virtual-department checks are skipped without
          // any message when the main table lacks the column.
          if (flowTable.getBoolean(1, "chkDocType")) {
            if (mainData.isFieldExist("doctypeId")) {
              if (!validIdList(mainData.getValueStr(1, "doctypeId"), flowTable.getValueStr(1, "docTypeList"))) {
                MsgLocator locator = new MsgLocator();
                locator.setTableName(param.getSqlEntity().getMainTableName());
                locator.setColName("doctypeId");
                msg.addLocators(locator);
              }
            }
          }
          if (flowTable.getBoolean(1, "chkStaff")) {
            if (mainData.isFieldExist("staffId")) {
              if (!validIdList(mainData.getValueStr(1, "staffId"), flowTable.getValueStr(1, "staffList"))) {
                MsgLocator locator = new MsgLocator();
                locator.setTableName(param.getSqlEntity().getMainTableName());
                locator.setColName("staffId");
                msg.addLocators(locator);
              }
            }
          }

          if (flowTable.getBoolean(1, "chkDept")) {
            // The department check compares cnDeptId with deptList.
            if (mainData.isFieldExist("cnDeptId")) {
              if (!validIdList(mainData.getValueStr(1, "cnDeptId"), flowTable.getValueStr(1, "deptList"))) {
                MsgLocator locator = new MsgLocator();
                locator.setTableName(param.getSqlEntity().getMainTableName());
                locator.setColName("cnDeptId");
                msg.addLocators(locator);
              }
            }
          }

          if (flowTable.getBoolean(1, "chkVirDept")) {
            if (mainData.isFieldExist("virDeptId")) {
              if (!validIdList(mainData.getValueStr(1, "virDeptId"), flowTable.getValueStr(1, "virDeptList"))) {
                MsgLocator locator = new MsgLocator();
                locator.setTableName(param.getSqlEntity().getMainTableName());
                locator.setColName("virDeptId");
                msg.addLocators(locator);
              }
            }
          }
        }
      }
    }

    if (msg.getLocators().size() > 0) return msg;
    return null;
  }

  /**
   * Returns true when curId equals one of the comma-separated entries exactly. Entries are not
   * trimmed, so "5, 12" does not accept "12", because the second entry is " 12". String.split
   * drops trailing empty entries, so "5,12," yields 5 and 12. An empty chkList splits into one
   * empty entry, which matches only an empty curId. A null chkList throws NullPointerException at
   * split.
   */
  private boolean validIdList(String curId, String chkList) {
    boolean valid = false;
    String[] ids = chkList.split(",");
    for (String id : ids) {
      if (id.equals(curId)) {
        valid = true;
        break;
      }
    }

    return valid;
  }

  /**
   * Runs at order 100 as an action breaker, checking footer sourceType values against the module's
   * business flow and the header flowTypeId. First, each row's sourceType is normalised or
   * flagged. Next, assignedFlowTypeFooter stamps each row with the flow type it came from. A
   * header flowTypeId of 0 then ends in a required-field check; otherwise the module must appear
   * in the flow type's bsflow settings, and each row must match a setting. It does nothing when
   * there is no flow, no module, no mainFooter, or when the footer lacks sourceType or sourceId.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 100, actionBreaker = true)
  public CheckMsg chkModuleFlowType(SeSaveParam param){
    CheckMsg msg = null;
    if (!MacUtil.matchAppModule(param.getModule(), "ce01_trdg")) {
      return null;
    }

    Module module= param.getModuleInfo();
    BsFlow flow=BsFlowUtil.getBsFlow(param.getModule());
    if(flow !=null && module != null && module.getParam().containsKey("mainFooter")){
      SqlTable mainData=param.getSqlEntity().getMainData();
      String mainTableName = param.getSqlEntity().getMainTableName();
      String footerTableName= module.getParam().get("mainFooter");
      SqlTable footerData= param.getSqlEntity().getData(footerTableName);
      // The header needs flowTypeId, and the footer needs both sourceType and sourceId, before any
      // row is examined.
      if(footerData !=null && mainData.isFieldExist("flowTypeId") && footerData.isFieldExist("sourceType") && footerData.isFieldExist("sourceId")) {
        for (int rec = 1; rec <= footerData.size(); rec++) {
          String sourceType = ConvertLib.toString(footerData.getValueStr(rec, "sourceType"));
          // The row's source type is not one of the flow's configured source types.
          if (!flow.getSourceTypeList().containsKey(sourceType)) {
            // An empty source type is turned into the flow's skip module, and sourceId, sourceLot
            // and sourceCliId are cleared, so the row no longer points at any source document.
            if (StringLib.isEmpty(sourceType)) {
              sourceType = flow.getSkipModule();
              footerData.setValue(rec, "sourceId", 0);
              footerData.setValue(rec, "sourceLot", "");
              footerData.setValue(rec, "sourceCliId", 0);
            } else {
              // One BSFLOW_ERROR message is shared by all bad rows. Its text depends on whether
              // the JSON params set MultiFlowUtil.multiFlowKey.
              if (msg == null) {
                msg = CheckMsgLib.createMsg(TrdgError.BSFLOW_ERROR, "");
                if(param.getJsonParam().getBooleanValue(MultiFlowUtil.multiFlowKey)){
                  msg.setInfo_desc(CawGlobal.getMess("ce01_core.unmatchFlowType1"));
                }else{
                  msg.setInfo_desc(CawGlobal.getMess("ce01_core.unmatchFlowType"));
                }
              }
              MsgLocator locator = new MsgLocator(footerTableName, "sourceType");
              locator.setRow(rec);
              msg.getLocators().add(locator);
            }
          }
          // Writes back the normalised value: either the ConvertLib.toString form of the original,
          // or the skip module for blanks.
          footerData.setValue(rec, "sourceType", sourceType);
        }

        long flowTypeId = mainData.getLong(1, "flowTypeId");

        // Must follow the normalisation loop because it reads sourceType. It adds bsFlowDoctypeId,
        // which the row matching further down compares with the header flow type.
        assignedFlowTypeFooter(param.getModule(), footerData, flowTypeId);

        // No flow type on the header. The field is reported as required only when the flow can
        // source from a real module and the footer really uses such a source.
        if (flowTypeId == 0) {
          boolean check = false;
          // check becomes true if any configured source type maps to a module other than the skip
          // module.
          for (String sourceType : flow.getSourceTypeList().keySet()) {
            if (!BsFlowUtil.getBsFlowModule(param.getModule(), sourceType).equals(flow.getSkipModule())) {
              check = true;
              break;
            }
          }

          // checkFooter becomes true when some footer row comes from a non-skip module whose flow
          // item has isCheckFlowType set.
          boolean checkFooter = false;
          if (footerData != null && footerData.size() > 0) {
            for (int rec = 1; rec <= footerData.size(); rec++) {
              String sourceModule = BsFlowUtil.getBsFlowModule(param.getModule(), footerData.getValueStr(rec, "sourceType"));
              BsFlowItem item = BsFlowUtil.getBsFlowItem(param.getModule(), footerData.getValueStr(rec, "sourceType"));
              if (!sourceModule.equals(flow.getSkipModule()) && (item != null && item.isCheckFlowType())) {
                checkFooter = true;
                break;
              }
            }
          }

          //save without doctypeId
          if (check && checkFooter) {
            // If BSFLOW_ERROR locators already exist, the flowTypeId locator joins that message
            // instead of a new REQUIRED_FIELD one.
            if (msg == null) {
              msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "");
            }
            MsgLocator locator = new MsgLocator(mainTableName, "flowTypeId");
            locator.setId(mainData.getLong(1, "id"));
            msg.getLocators().add(locator);
          }

          // Returns null when nothing was flagged; otherwise the message carries every locator
          // gathered so far.
          return msg;
        }

        // Looks up bsflow rows with hId equal to the flow type. An empty result returns null, so
        // locators gathered in the first loop are not reported; a null result carries on to the
        // settings check.
        SqlTable v_bsflow = MacCheckerUtil.excuteQuery("bsflow", "hId = " + flowTypeId);
        if (v_bsflow != null && v_bsflow.size() == 0) {
          return null;
        }

        // Each settings row names srcModuleName, tarModuleName, allowPro and flowTypeId.
        SqlTable bsFlow = BsFlowUtil.getBsFlowSetting(flowTypeId);
        boolean find = false;
        for (int k = 1; k <= bsFlow.size(); k++) {
          // The current module must appear as a source or a target in at least one setting.
          if (bsFlow.getValueStr(k, "srcModuleName").equals(param.getModule()) || bsFlow.getValueStr(k, "tarModuleName").equals(param.getModule())) {
            find = true;
            break;
          }
        }
        if (!find) {
          if (msg == null) {
            msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
            // The flow type's code is used only for the message text: %1 becomes the module
            // caption and %2 the flow type code.
            SqlTable flowtype=MacCheckerUtil.excuteQuery("flowtype",flowTypeId);
            if(flowtype!=null && flowtype.size() > 0){
              msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.errNotInBsflow").replaceAll("%1", CawGlobal.getMess(module.getMess())).replaceAll("%2",flowtype.getValueStr(1,"code")));
            }
          }
          MsgLocator locator = new MsgLocator(mainTableName, "flowTypeId");
          locator.setId(mainData.getLong(1, "id"));
          msg.getLocators().add(locator);

          return msg;
        }

        // Matches each footer row against the settings; a row that fails every test below gets a
        // sourceType locator.
        for (int rec = 1; rec <= footerData.size(); rec++) {
          String sourceModule = BsFlowUtil.getBsFlowModule(param.getModule(), footerData.getValueStr(rec, "sourceType"));
          boolean match = false;
          // Fast path: the source document has the header's own flow type, and some setting links
          // the row's source module to this module.
          if (footerData.getLong(rec, "bsFlowDoctypeId") == flowTypeId) {
            for (int k = 1; k <= bsFlow.size(); k++) {
              if (bsFlow.getValueStr(k, "srcModuleName").equals(sourceModule) && bsFlow.getValueStr(k, "tarModuleName").equals(param.getModule())) {
                match = true;
                break;
              }
            }
            if (match) continue;
          }

          // Rows without a source document pass unless a setting targeting this module has
          // allowPro off; for example, a single target setting with allowPro false rejects every
          // such row.
          if (sourceModule.equals(flow.getSkipModule())) {
            match=true;
            for (int k = 1; k <= bsFlow.size(); k++) {
              if (bsFlow.getValueStr(k, "tarModuleName").equals(param.getModule()) && !bsFlow.getBoolean(k, "allowPro")) {
                match=false;
                break;
              }
            }
          } else {
            // Rows from real sources need a setting whose source module, target module and
            // flowTypeId all match, where flowTypeId is the source document's flow type.
            long bsFlowDoctypeId = footerData.getLong(rec, "bsFlowDoctypeId");
            for (int k = 1; k <= bsFlow.size(); k++) {
              if (bsFlow.getValueStr(k, "srcModuleName").equals(sourceModule) && bsFlow.getValueStr(k, "tarModuleName").equals(param.getModule()) && bsFlow.getLong(k, "flowTypeId") == bsFlowDoctypeId) {
                match = true;
                break;
              }
            }
          }

          if (!match) {
            if (msg == null) {
              msg = CheckMsgLib.createMsg(TrdgError.BSFLOW_ERROR, "");
              if(param.getJsonParam().getBooleanValue(MultiFlowUtil.multiFlowKey)){
                msg.setInfo_desc(CawGlobal.getMess("ce01_core.unmatchFlowType1"));
              }else{
                msg.setInfo_desc(CawGlobal.getMess("ce01_core.unmatchFlowType"));
              }
            }
            MsgLocator locator = new MsgLocator(footerTableName, "sourceType");
            locator.setRow(rec);
            msg.getLocators().add(locator);
          }
        }

        return msg;
      }
    }
    return msg;
  }

    /**
     * Returns null on every path: msg is never assigned, and only the module guard runs.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 100, actionBreaker = true)
    public CheckMsg chkMultiFlow(SeSaveParam param){
    CheckMsg msg = null;
    if (!MacUtil.matchAppModule(param.getModule(), "ce01_trdg")) {
      return null;
    }
    return msg;
  }


  /**
   * Runs at checkOrder -1, for ce01_trdg modules or trading UDF editor menus. It fills every blank
   * footer lot and then rejects duplicate (proId, lot) pairs through
   * ModuleCheckerUtil.checkDupTableField. A blank lot comes first from the GeneratedLot
   * implementation that accepts the module; TradeUtil.generateLot is used when there is no such
   * implementation or it returns an empty lot. Because generation comes first, generated lots take
   * part in the duplicate check.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder=-1, actionBreaker = true)
  public CheckMsg dupLotChecker(SeSaveParam param) {
    // Returns early only when both tests fail: the module is outside ce01_trdg and the menu is not
    // a trading UDF editor.
    if (!MacUtil.matchAppModule(param.getModule(), "ce01_trdg") &&
            !TradeUtil.isTradingUdfEditor(param.getMenuCode())) {
      return null;
    }
    String footerTable = "";
    // The comma-separated field list passed to the duplicate check.
    String fields = "proId, lot";
    Module module = param.getModuleInfo();
    if (module != null && module.getParam().containsKey("mainFooter")) {
      footerTable = module.getParam().get("mainFooter");
    }
    if (!footerTable.isEmpty()) {
      SqlEntity entity = param.getSqlEntity();
      SqlTable mainTable = entity.getMainData();
      SqlTable mainFooter = entity.getData(footerTable);
      // A footer without proId or lot gets no generated lots and no duplicate check.
      if (mainFooter.isFieldExist("proId") && mainFooter.isFieldExist("lot")) {
        // The generator is resolved once per save and reused for every row.
        GeneratedLot impl= generatedLot(module.getName());
        Long beId = mainTable.getLong(1, "beId");
        for (int rec = 1; rec <= mainFooter.size(); rec++) {
          if(StringLib.isEmpty(mainFooter.getValueStr(rec,"lot"))){
            String lot = "";
            if(impl != null){
              // Passes the module name, business entity, row number, footer table, a null argument
              // and the lot and product field names.
              lot = impl.generate(module.getName(), beId, rec, mainFooter, null,"lot", "proId");
            }
            if(StringLib.isEmpty(lot)){
              lot = TradeUtil.generateLot(module.getName(), beId, rec, mainFooter, null,"lot", "proId");
            }
            mainFooter.setValue(rec,"lot",lot);
          }
        }
        return ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(), mainFooter, footerTable, fields);
      }
    }
    return null;
  }

  /**
   * Scans every GeneratedLot implementation that MacUtil.getAllImplClassInstance returns and takes
   * the first whose originAccept accepts the module name. List order decides which one wins when
   * several accept. Returns null when none accept or the list is empty.
   */
  private GeneratedLot generatedLot(String module){
    List<GeneratedLot> instanceList = MacUtil.getAllImplClassInstance("com.zaldator.erp.trdg.share.interfaces.GeneratedLot", GeneratedLot.class);
    for(GeneratedLot impl : instanceList){
      if(impl.originAccept(module)){
        return impl;
      }
    }
    return null;
  }

  /**
   * Runs at order 200 and checks discount-table accounts against the chacc table. It returns an
   * empty list when the module is outside ce01_trdg, has no mainDisc, or no bad accounts are
   * found, and it returns null when no row has a nonzero accId. Up to two messages are added:
   * NOTCOREACCARAPINDISC for accounts that are not control accounts, and NOTGROUPACC for group
   * accounts.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder=200, actionBreaker = true)
  public List<CheckMsg> checkDisc(SeSaveParam param) {
    List<CheckMsg> msgs= ListLib.newList();
    if (!MacUtil.matchAppModule(param.getModule(), "ce01_trdg")) {
      return msgs;
    }
    String discTable = "";
    Module module = param.getModuleInfo();
    if (module != null && module.getParam().containsKey("mainDisc")) {
      discTable = module.getParam().get("mainDisc");
    }
    String tradeType = "";
    if (module != null && module.getParam().containsKey("tradeType")) {
      tradeType = module.getParam().get("tradeType");
    }
    String fieldName="";
    // tradeType picks the control-account flag column: "sales" gives isCorrAccAR, "purchase" gives
    // isCorrAccAP, and any other value leaves fieldName empty, so the flag clause is left out.
    if("sales".equals(tradeType)) {
      fieldName = "isCorrAccAR";
    }else if("purchase".equals(tradeType)) {
      fieldName = "isCorrAccAP";
    }
    if (!discTable.isEmpty()) {
      SqlEntity entity = param.getSqlEntity();
      MacSearchLocal search = MacCheckerUtil.getMacSearchEJB();
      // When the search EJB cannot be reached, the result is a NULL_EXCEPTION message rather than
      // skipping the check.
      if (search == null) {
        CheckMsg validError = CheckMsgLib.createMsg(CawError.NULL_EXCEPTION,
                "SearchLocal is can not access");
        validError.setInfo_desc("SearchLocal is can not access");
        msgs.add(validError);
        return msgs;
      }
      long beId=entity.getMainData().getLong(1,"beId");
      StringBuffer sb=new StringBuffer();
      SqlTable disc = entity.getData(discTable);
      boolean first=true;
      // Builds an id list from nonzero accIds, and first controls the separator. For example,
      // accIds 5, 0 and 9 give "id in (5, 9".
      sb.append("id in (");
      for (int i = 1; i <= disc.size(); i ++) {
        long accId=disc.getLong(i,"accId");
        if(accId!=0L){
          if(!first)sb.append(", ");
          sb.append(disc.getValue(i,"accId"));
          first=false;
        }
      }
      // No nonzero account id was found, so the method returns null rather than the empty list.
      if(first){
        return null;
      }
      // The condition keeps only problem accounts. With sales, ids 5 and 9 and chart set 3, it
      // reads "id in (5, 9) and (groupAcc != 0 or coaSetId != 3 or isCorrAccAR != 1)".
      sb.append(") and (groupAcc != 0 or coaSetId !=  ").append(MacUtil.getCoaSetId(beId));
      if(!"".equals(fieldName))
        sb.append(" or ").append(fieldName).append(" != 1");
      sb.append(")");
      SqlTable result = search.searchDataByCond("chacc", sb.toString());
      if (result != null && result.size() > 0) {
        boolean notControlAcc=false;
        boolean parentAcc=false;
        // The loop stops as soon as both kinds of problem have been seen, since each kind yields
        // at most one message.
        for (int i = 1; i <= result.size(); i++) {
          // An account from another chart-of-accounts set is reported as not a control account.
          if((!"".equals(fieldName) && !result.getBoolean(i,fieldName)) || result.getLong(i,"coaSetId") != MacUtil.getCoaSetId(beId)){
            notControlAcc=true;
          }
          if( result.getBoolean(i,"groupAcc")){
            parentAcc=true;
          }
          if (notControlAcc && parentAcc)
            break;
        }
        if(notControlAcc){
          CheckMsg validError=CheckMsgLib.createMsg(TrdgError.NOTCOREACCARAPINDISC,"");
          msgs.add(validError);
        }
        if(parentAcc){
          CheckMsg validError=CheckMsgLib.createMsg(TrdgError.NOTGROUPACC,"");
          msgs.add(validError);
        }
        return msgs;
      }
    }
    return msgs;
  }

    /**
     * Runs at order 99 for ce01_trdg modules or trading UDF editor menus, and returns null on
     * every path. It removes lot rows whose footerKey matches no footer row. For example, with
     * footer keys "A" and "B", a lot row keyed "C" is deleted and rows keyed "A" are kept. It
     * needs both mainFooter and mainLotno configured, both tables present, and at least one lot
     * row.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 99, actionBreaker = true)
    public CheckMsg delUnmatchedSubdata(SeSaveParam param) {
        if (!MacUtil.matchAppModule(param.getModule(), "ce01_trdg") && !TradeUtil.isTradingUdfEditor(param.getMenuCode())){
            return null;
        }
        String footerTable = "";
        String lotnoTable = "";
        Module module = param.getModuleInfo();
        if (module != null) {
            if (module.getParam().containsKey("mainFooter")) {
                footerTable = module.getParam().get("mainFooter");
            }
            if (module.getParam().containsKey("mainLotno")) {
                lotnoTable = module.getParam().get("mainLotno");
            }
        }
        if (StringLib.isEmpty(footerTable) || StringLib.isEmpty(lotnoTable)){
            return null;
        }
        SqlTable footerData = param.getSqlEntity().getData(footerTable);
        SqlTable lotnoData = param.getSqlEntity().getData(lotnoTable);
        if (footerData == null || lotnoData == null || lotnoData.size() <= 0){
            return null;
        }

        // Index over footer rows by footerKey. It must be built before the delete adapter runs,
        // because condition() seeks in it.
        TableStaticIndexAdapter proStaticIndex = new TableStaticIndexAdapter(footerData) {
            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow, "footerKey");
            }
        };
        proStaticIndex.action();
        // condition() is true for a lot row whose footerKey has no footer row; srcRow is the lot
        // row being tested, and delete.action() applies the test across lotnoData.
        ITableDelete delete = new TableDeleteAdapter(lotnoData) {
            @Override
            public boolean condition() {
                int row = proStaticIndex.seek(lotnoData.getValueStr(srcRow, "footerKey"));
                if (row > 0) {
                    return false;
                }
                return true;
            }
        };
        delete.action();
        return null;
    }

  /**
   * Runs at order 200 for inventory modules of ce01_trdg or trading UDF editors. Every sub table
   * that carries locId or alocId must hold a nonzero value on every row. Each zero adds a locator
   * (table, field, header id, row) to one shared REQUIRED_FIELD message. All sub tables are
   * scanned, not only the footer.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 200, actionBreaker = true)
  public CheckMsg chkInventoryLocation(SeSaveParam param) {
    if (!MacUtil.matchAppModule(param.getModule(), "ce01_trdg") && !TradeUtil.isTradingUdfEditor(param.getMenuCode())){
      return null;
    }
    CheckMsg msg =null;
    SqlTable mainData= param.getSqlEntity().getMainData();
    Long beId=mainData.getLong(1,"beId");
    if(TradeUtil.checkInventoryModule(beId, param.getModule())) {
      String fieldName="locId";
      String alocFieldName="alocId";
      // The order of the sub-data map's keys sets the order of the locators.
      for (String tableName : param.getSqlEntity().getSubDatas().keySet()) {
        SqlTable subData=param.getSqlEntity().getData(tableName);
        if (subData.isFieldExist(fieldName)) {
          for(int i=1;i <=subData.size();i++) {
            if (subData.getLong(i, fieldName) == 0) {
              if (msg == null) {
                msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "module.required");
              }
              MsgLocator locator = new MsgLocator(tableName, fieldName);
              locator.setId(mainData.getLong(1, "id"));
              locator.setRow(i);
              msg.getLocators().add(locator);
            }
          }
        }
          // alocId is checked on its own, so a row with both fields at zero yields two locators.
          if(subData.isFieldExist(alocFieldName)){
              for(int i=1;i <=subData.size();i++){
                  if( subData.getLong(i, alocFieldName)==0){
                      if(msg==null ){
                          msg=CheckMsgLib.createMsg(CawError.REQUIRED_FIELD,"module.required");
                      }
                      MsgLocator locator=new MsgLocator(tableName, alocFieldName);
                      locator.setId(mainData.getLong(1,"id"));
                      locator.setRow(i);
                      msg.getLocators().add(locator);
                  }
              }
          }
      }
    }

    return msg;
  }

  /**
   * Runs at order 110. When negative quantities are not allowed for the business entity and
   * module, it returns NEGQTY at the first footer row with a negative quantity; later rows are not
   * checked. For example, quantities 3, -1 and -2 give one locator at row 2. Modules "st" and
   * "stlot" check qtyCount instead of qty.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 110, actionBreaker = true)
  public CheckMsg chkNegQty(SeSaveParam param) {
    if (!MacUtil.matchAppModule(param.getModule(), "ce01_trdg")) {
      return null;
    }
    String footerTable = "";
    Module module = param.getModuleInfo();
    if (module != null && module.getParam().containsKey("mainFooter")) {
      footerTable = module.getParam().get("mainFooter");
    }
    if (!footerTable.isEmpty()) {
      SqlEntity entity = param.getSqlEntity();
      SqlTable mainFooter = entity.getData(footerTable);
      long beId=entity.getMainData().getLong(1,"beId");
      String qtyField= "qty";
        if(param.getModule().equals("st") || param.getModule().equals("stlot")){
            qtyField="qtyCount";
        }
      boolean allowNegQty=TradeUtil.checkAllowNegativeQty(beId, param.getModule()); //当前beId
      // Nothing is checked when negative quantities are allowed or the footer lacks the chosen
      // quantity column.
      if(!allowNegQty && mainFooter.isFieldExist(qtyField)) {
        for (int i = 1; i <= mainFooter.size(); i++) {
          if (mainFooter.getDouble(i, qtyField) < 0) {
            CheckMsg msg= CheckMsgLib.createMsg(TrdgError.NEGQTY, "");
            MsgLocator locator = new MsgLocator(footerTable, qtyField);
            locator.setId(entity.getMainData().getLong(1,"id"));
            locator.setRow(i);
            msg.getLocators().add(locator);
            return msg;
          }
        }
      }
    }
    return null;
  }

    /**
     * Runs at order 101, without acting as a breaker. It replaces product unit ids with the
     * representative unit (repPriceId) that ProLocal.getMatchUnitList gives for a date, and only
     * when repPriceId is nonzero. It returns null except when ProLocal cannot be reached. Lookups
     * are keyed by product id and unit id joined with "^v^". For example, proId 100 with unitId 7
     * matches the list row proId 100, priceId 7, and repPriceId 9 turns unitId into 9. A
     * repPriceId of 0 leaves 7.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 101)
    public CheckMsg checkUnitId(SeSaveParam param) {
        if (!MacUtil.matchAppModule(param.getModule(), "ce01_trdg")  && !TradeUtil.isTradingUdfEditor(param.getMenuCode())){
            return null;
        }
        // Modules of these two application groups are excluded even when they match ce01_trdg.
        if (MacUtil.matchAppModuleItself(param.getModule(), "ce01_pdcore") || MacUtil.matchAppModuleItself(param.getModule(), "ce01_prod")) {
            return null;
        }
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainData = entity.getMainData();
        // A main table without tDate gets no unit replacement at all, including the extra tables.
        if (!mainData.isFieldExist("tDate")) {
            return null;
        }
        String footerTable = "";
        String lotnoTable = "";
        Module module = param.getModuleInfo();
        if (module != null) {
            if (module.getParam().containsKey("mainFooter")) {
                footerTable = module.getParam().get("mainFooter");
            }
            if (module.getParam().containsKey("mainLotno")) {
                lotnoTable = module.getParam().get("mainLotno");
            }
        }
        if (StringLib.isEmpty(footerTable)) {
            return null;
        }
        SqlTable footerData = entity.getData(footerTable);
        if (footerData != null && footerData.isFieldExist("proId") && footerData.isFieldExist("unitId")) {
            ProLocal search = MacCheckerUtil.getProEJB();
            if (search == null) {
                CheckMsg validError = CheckMsgLib.createMsg(CawError.NULL_EXCEPTION,
                        "ProLocal is can not access");
                validError.setInfo_desc("ProLocal is can not access");
                return validError;
            }
            // An empty transaction date falls back to today's date as a string.
            String tranDate = mainData.getValueStr(1, "tDate");
            if (StringLib.isEmpty(tranDate)) {
                tranDate = DateLib.dateToString(DateLib.getCurDate());
            }
            if (footerData.isFieldExist("sourceId") && footerData.isFieldExist("sourceType")) {
                // Rows are grouped by distinct (sourceId, sourceType) so that each group can be
                // priced at its own source document's date.
                SqlTable chkTable = MacSqlTableLib.selectDistinctTable(footerData, new String[]{"sourceId", "sourceType"});
                for (int index = 1; index <= chkTable.size(); index++) {
                    String sourceType = chkTable.getValueStr(index, "sourceType");
                    Long sourceId = chkTable.getLong(index, "sourceId");
                    String srcTranDate = tranDate;
                    // myTable copies the footer's structure plus incRow. Footer rows that meet
                    // condition() are appended, and manualAppend stores each row's footer row
                    // number in incRow so that replacements can be written back to footerData.
                    SqlTable myTable = footerData.genEmptyTable();
                    myTable.addField(new SqlTableField("incRow", Integer.class));
                    ITableAppend append = new TableAppendAuto(myTable, footerData) {

                        @Override
                        public void manualAppend() {
                            getSrcData().setValue(srcRow, "incRow", incRow);
                        }

                        @Override
                        public boolean condition() {
                            return getIncData().getLong(incRow, "sourceId") == sourceId && getIncData().getValueStr(incRow, "sourceType").equals(sourceType);
                        }
                    };
                    append.action();
                    // The source type maps to a module through the business flow. Its main table
                    // is read only when that module exists.
                    Module sourceModule = CawGlobal.getModule(BsFlowUtil.getBsFlowModule(module.getName(), sourceType));
                    if (sourceModule != null) {
                        String mainTableName = CawGlobal.getModule(BsFlowUtil.getBsFlowModule(module.getName(), sourceType)).getMainTable();
                        // Source type "pro" keeps the transaction date, and so does any source
                        // table whose data dictionary lacks tDate.
                        if (!sourceType.equals("pro") && CawGlobal.getDDTable(mainTableName) != null && CawGlobal.getDDTable(mainTableName).getColumn().containsKey("tDate")) {
                            SqlTable tranTable = CawDs.getSqlResult("select tDate from " + mainTableName + " where id = " + sourceId);
                            if (tranTable != null && tranTable.size() > 0) {
                                srcTranDate = tranTable.getValueStr(1, "tDate");
                            }
                        }
                    }
                    // Only this group's products are sent, as XML built from the proId column.
                    SqlTable unitList = search.getMatchUnitList(srcTranDate, MacXMLUtil.buildXmlString(myTable, new String[]{"proId"}));
                    if (unitList != null && unitList.size() > 0) {
                        ITableStaticIndex proIndex = new TableStaticIndexAdapter(unitList) {
                            @Override
                            public String getIndexKey() {
                                return src.getValueStr(srcRow, "proId") + "^v^" + src.getValueStr(srcRow, "priceId");
                            }
                        };
                        proIndex.action();
                        for (int rec = 1; rec <= myTable.size(); rec++) {
                            int targetRec = myTable.getInteger(rec, "incRow");
                            String footerKey = myTable.getValueStr(rec, "footerKey");
                            // unitId, unit1Id and unit2Id are each replaced on their own, and each
                            // only when the footer has that column.
                            int i = proIndex.seek(myTable.getValueStr(rec, "proId") + "^v^" + myTable.getValueStr(rec, "unitId"));
                            if (i > 0) {
                                if (unitList.getValueNum(i, "repPriceId") != 0)
                                    footerData.setValue(targetRec, "unitId", unitList.getValue(i, "repPriceId"));
                            }
                            if (footerData.isFieldExist("unit1Id")) {
                                i = proIndex.seek(myTable.getValueStr(rec, "proId") + "^v^" + myTable.getValueStr(rec, "unit1Id"));
                                if (i > 0) {
                                    if (unitList.getValueNum(i, "repPriceId") != 0)
                                        footerData.setValue(targetRec, "unit1Id", unitList.getValue(i, "repPriceId"));
                                }
                            }
                            if (footerData.isFieldExist("unit2Id")) {
                                i = proIndex.seek(myTable.getValueStr(rec, "proId") + "^v^" + myTable.getValueStr(rec, "unit2Id"));
                                if (i > 0) {
                                    if (unitList.getValueNum(i, "repPriceId") != 0)
                                        footerData.setValue(targetRec, "unit2Id", unitList.getValue(i, "repPriceId"));
                                }
                            }
                            // Lot rows sharing this footer row's footerKey get the same
                            // replacement, and all lot rows are scanned for each footer row.
                            if (!StringLib.isEmpty(footerKey) && !StringLib.isEmpty(lotnoTable)) {
                                SqlTable lotnoData = entity.getData(lotnoTable);
                                if (lotnoData.isFieldExist("proId") && lotnoData.isFieldExist("unitId")) {
                                    for (int l = 1; l <= lotnoData.size(); l++) {
                                        if (lotnoData.getValueStr(l, "footerKey").equals(footerKey)) {
                                            int i_l = proIndex.seek(lotnoData.getValueStr(l, "proId") + "^v^" + lotnoData.getValueStr(l, "unitId"));
                                            if (i_l > 0) {
                                                if (unitList.getValueNum(i_l, "repPriceId") != 0)
                                                    lotnoData.setValue(l, "unitId", unitList.getValue(i_l, "repPriceId"));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // The footer has no source columns, so there is a single lookup over distinct
                // products at the transaction date.
                SqlTable chkTable = MacSqlTableLib.selectDistinctTable(footerData, "proId");
                if (chkTable != null && chkTable.size() > 0) {
                    SqlTable unitList = search.getMatchUnitList(tranDate, MacXMLUtil.buildXmlString(chkTable, new String[]{"proId"}));
                    if (unitList != null && unitList.size() > 0) {
                        ITableStaticIndex proIndex = new TableStaticIndexAdapter(unitList) {
                            @Override
                            public String getIndexKey() {
                                return src.getValueStr(srcRow, "proId") + "^v^" + src.getValueStr(srcRow, "priceId");
                            }
                        };
                        proIndex.action();
                        for (int rec = 1; rec <= footerData.size(); rec++) {
                            int index = proIndex.seek(footerData.getValueStr(rec, "proId") + "^v^" + footerData.getValueStr(rec, "unitId"));
                            if (index > 0) {
                                if (unitList.getValueNum(index, "repPriceId") != 0)
                                    footerData.setValue(rec, "unitId", unitList.getValue(index, "repPriceId"));
                            }
                        }

                        // In this branch every lot row is checked, whatever its footerKey.
                        if (!StringLib.isEmpty(lotnoTable)) {
                            SqlTable lotnoData = entity.getData(lotnoTable);
                            if (lotnoData.isFieldExist("proId") && lotnoData.isFieldExist("unitId")) {
                                for (int rec = 1; rec <= lotnoData.size(); rec++) {
                                    int index = proIndex.seek(lotnoData.getValueStr(rec, "proId") + "^v^" + lotnoData.getValueStr(rec, "unitId"));
                                    if (index > 0) {
                                        if (unitList.getValueNum(index, "repPriceId") != 0)
                                            lotnoData.setValue(rec, "unitId", unitList.getValue(index, "repPriceId"));
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Extra tables come from the checkUnitIdExtTables param. Their products are gathered
            // into one table and looked up once at the transaction date.
            if (module != null && module.getParam().containsKey("checkUnitIdExtTables")) {
                String extTablesStr = module.getParam().get("checkUnitIdExtTables");
                String[] extTables = extTablesStr.split(";");
                List<String[]> extTablesList = ListLib.newList();
                SqlTable proTable = new SqlTable();
                proTable.addField(new SqlTableField("proId", Long.class));
                for (String str : extTables) {
                    String[] tableInfo = str.split("@");
                    // Each entry is "table@proField@unitField", separated by ";". Only the 3-part
                    // form is used, and the replacement is written to the configured unit field.
                    if (tableInfo != null && tableInfo.length == 3) {
                        if (entity.getData(tableInfo[0]) == null)
                            continue;
                        SqlTable table = entity.getData(tableInfo[0]);
                        // Only tables that have rows are queued for write-back, even when their
                        // product field is missing.
                        if (table.size() > 0) {
                            for (int i = 1; i <= table.size(); i++) {
                                if (table.isFieldExist(tableInfo[1])) {
                                    int rec = proTable.addRow();
                                    proTable.setValue(rec, "proId", table.getLong(i, tableInfo[1]));
                                }
                            }
                            extTablesList.add(tableInfo);
                        }
                    }
                }
                if (proTable != null && proTable.size() > 0) {
                    SqlTable chkTable = MacSqlTableLib.selectDistinctTable(proTable, "proId");
                    SqlTable unitList = search.getMatchUnitList(tranDate, MacXMLUtil.buildXmlString(chkTable, new String[]{"proId"}));
                    if (unitList != null && unitList.size() > 0) {
                        ITableStaticIndex unitListIndex = MacUtil.getStaticIndex(unitList, new String[]{"proId", "priceId"});
                        for (String[] tableInfo : extTablesList) {
                            SqlTable footer = entity.getData(tableInfo[0]);
                            if (footer != null && footer.size() > 0) {
                                for (int rec = 1; rec <= footer.size(); rec++) {
                                    // The key joins the configured product field and unit field
                                    // values with "^v^", and the write goes to the configured unit
                                    // field.
                                    int index = unitListIndex.seek(footer.getValueStr(rec, tableInfo[1]) + "^v^" + footer.getValueStr(rec, tableInfo[2]));
                                    if (index > 0) {
                                        if (unitList.getValueNum(index, "repPriceId") != 0)
                                            footer.setValue(rec, tableInfo[2], unitList.getValue(index, "repPriceId"));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }


  /**
   * Has no checkOrder. For ce01_trdg modules with trading settings for the business entity, it
   * fills an empty tDate on new records and then handles zero-quantity footer rows. If
   * saveWhenZeroQty is set, or the module is "st" or "stlot", such rows are kept. Otherwise, if
   * removeZeroQty is set, they are deleted together with their linked sub-footer rows; if not,
   * each one gets an INPUT_INVALID locator. A true skipCheckZeroQty param turns off the
   * zero-quantity part.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true)
  public CheckMsg checkSetting(SeSaveParam param) {
    if (!MacUtil.matchAppModule(param.getModule(), "ce01_trdg")) {
      return null;
    }
    CheckMsg msg = null;
    SqlEntity entity = param.getSqlEntity();
    SqlTable mainData = entity.getMainData();
    long beId = mainData.getLong(1, "beId");
    SqlTable tradingData = TradeUtil.getTradingSettingData(beId);
    if (tradingData == null || tradingData.size() <= 0) {
      return msg;
    }
    Date tranDate = (Date) mainData.getValue(1, "tDate");
    // The date is filled only on a new entity (entityId 0) with an empty date. The "system"
    // setting uses today; otherwise it uses the tDate of the most recently modified record of the
    // same module and business entity, or today if there is none.
    if(mainData.isFieldExist("tDate") && param.getEntityId() == 0 && DateLib.isEmptyDate(tranDate)) {
      if (tradingData.getString(1, "dateSetting").equals("system"))
        tranDate = DateLib.getCurDate();
      else {
        SqlTable result = CawDs.getSqlResult("select a.tDate from " + entity.getMainTableName() + " a where a.ce01Module = '" + param.getModule() + "' and a.beId = " + beId + " order by a.lastModifyDate desc limit 1");
        if (MacSqlTableLib.isEmptyTable(result))
          tranDate = DateLib.getCurDate();
        else
          tranDate = (Date) result.getValue(1, "tDate");
      }
      mainData.setValue(1, "tDate", tranDate);
    }

    Module module= param.getModuleInfo();
    String footerTable = "";
    // Collects the module tables whose hfName is the footer name, meaning the tables hanging off
    // the footer, so their rows can be removed along with a deleted footer row.
    ArrayList<MdTable> subFooterTable = new ArrayList<>();
    if (module != null && module.getParam().containsKey("mainFooter")) {
      footerTable = module.getParam().get("mainFooter");
      String hfName = footerTable;
      // Blanking footerTable turns off the whole zero-quantity block below.
      if (module.getParam().containsKey("skipCheckZeroQty") && ConvertLib.toBoolean(module.getParam().get("skipCheckZeroQty"))){
        footerTable="";
      }else{
        Map<String, MdTable> tables = module.getTable();
        tables.forEach((key, table) -> {
          if (hfName.equals(table.getHfName())) {
            subFooterTable.add(table);
          }
        });
      }
    }
    if (!footerTable.isEmpty()) {
      SqlTable mainFooter = entity.getData(footerTable);
      boolean saveWhenZeroQty = tradingData.getBoolean(1, "saveWhenZeroQty") || MacUtil.isIn(param.getModule(), new String[]{"st", "stlot"});
      boolean removeZeroQty = tradingData.getBoolean(1, "removeZeroQty");
      if (!saveWhenZeroQty && removeZeroQty) {
        // Walks from the last row down, so deleteRow does not shift rows still to be visited. If
        // rows 2 and 3 are zero, row 3 goes first and then row 2; walking forward would skip the
        // old row 3.
        for (int i = mainFooter.size(); i  > 0; i--) {
          // A footer without a qty column is never treated as zero. For module "k" with dual units
          // enabled, a zero qty counts as zero only if dualQty is also zero.
          boolean zeroQty = (mainFooter.isFieldExist("qty") && mainFooter.getDouble(i, "qty") == 0);
          if(zeroQty && TradeUtil.isDualUnitEnabled(beId) && "k".equals(module.getName())) {
            zeroQty = (mainFooter.isFieldExist("dualQty") && mainFooter.getDouble(i, "dualQty") == 0);
          }
          if (zeroQty) {
            if(subFooterTable.size() >0){
              // Copied into a local because the lambda needs an effectively final row number.
              int rec=i;
              subFooterTable.forEach(subFooter -> {
                SqlTable subFooterData=entity.getData(subFooter.getName());
                // hfKey and sfKey are ";" lists that pair footer columns with sub-footer columns
                // by position; a sub footer whose lists differ in length is skipped.
                String[] hfKeyCols =subFooter.getHfKey().split(";");
                String[] sfKeyCols = subFooter.getSfKey().split(";");
                if(subFooterData!=null && subFooterData.size() > 0 && hfKeyCols.length == sfKeyCols.length){
                  for (int k = subFooterData.size(); k > 0; k--) {
                    boolean match=true;
                    for(int j=0;j<hfKeyCols.length; j++){
                      // A sub row matches only if every paired column has the same
                      // ConvertLib.toString text as the footer row.
                      if(match &&ConvertLib.toString(mainFooter.getValue(rec, hfKeyCols[j])).equals(ConvertLib.toString(subFooterData.getValue(k, sfKeyCols[j])))){
                        match=true;
                      }else{
                        match=false;
                        break;
                      }
                    }
                    if (match) {
                      subFooterData.deleteRow(k);
                    }
                  }
                }
              });
            }
            // The footer row is removed only after its sub rows, because the matching reads values
            // from this row.
            mainFooter.deleteRow(i);
          }
        }
      } else if (!saveWhenZeroQty && !removeZeroQty) {
        // Each zero row adds a locator on the qty column, even when dualQty made the decision.
        for (int i = mainFooter.size(); i  > 0; i--) {
          boolean zeroQty = (mainFooter.isFieldExist("qty") && mainFooter.getDouble(i, "qty") == 0);
          if(zeroQty && TradeUtil.isDualUnitEnabled(beId) && "k".equals(module.getName())) {
            zeroQty = (mainFooter.isFieldExist("dualQty") && mainFooter.getDouble(i, "dualQty") == 0);
          }
          if (zeroQty) {
            if(msg ==null){
              msg= CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
              msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.errorZeroQty"));
            }
            MsgLocator locator = new MsgLocator(footerTable, "qty");
            locator.setId(mainData.getLong(1, "id"));
            locator.setRow(i);
            msg.getLocators().add(locator);
          }
        }
      }
    }
    return msg;
  }
  /**
   * Adds a Long bsFlowDoctypeId column to the footer and sets it row by row. Rows whose source
   * type is skipped get the header flowTypeId; skipped means no flow item, an item that does not
   * check the flow type, or a mapping to the skip module. Other rows get the flowTypeId of their
   * source document, read through one union query, or 0 when it is not found. For example, with
   * header flow type 5, a skipped row gets 5 and a row from a source with flow type 8 gets 8.
   */
  private void assignedFlowTypeFooter(String module, SqlTable mainFooter, long flowTypeId){
    mainFooter.addField(new SqlTableField("bsFlowDoctypeId", Long.class));
    // Distinct (sourceType, sourceId) pairs make each source document appear once in the query.
    SqlTable chkTable = MacSqlTableLib.selectDistinctTable(mainFooter, new String[]{"sourceType", "sourceId"});
    StringBuilder sb = new StringBuilder();
    int count=0;
    List<String> skipList = new ArrayList<>();
    for(int rec =1; rec <= chkTable.size(); rec++){
      String sourceType=chkTable.getValueStr(rec,"sourceType");
      BsFlowItem item= BsFlowUtil.getBsFlowItem(module, sourceType);
      // A source type already marked as skipped is not evaluated again; types that are not skipped
      // add one select per distinct source id.
      if(item != null && item.isCheckFlowType() && !skipList.contains(sourceType)){
        String chkModuleName = BsFlowUtil.getBsFlowModule(module, sourceType);
        if(chkModuleName.equals(BsFlowUtil.getBsFlowSkipModule(module))) {
          skipList.add(sourceType);
        }else {
          // The " union all " separator is appended only together with a select, so a module
          // with no main table adds nothing.
          Module chkModule = CawGlobal.getModule(ConvertLib.toString(chkModuleName));
          if (chkModule != null && !StringLib.isEmpty(chkModule.getMainTable())) {
            if (count != 0) {
              sb.append(" union all ");
            }
            // The source type is written into the select as a literal so that result rows can be
            // matched back by (sourceType, sourceId).
            sb.append(" select '" + sourceType + "' as sourceType,");
            sb.append(" id as sourceId, flowTypeId");
            sb.append(" from " + chkModule.getMainTable());
            sb.append(" where id = " + chkTable.getLong(rec, "sourceId"));
            count += 1;
          }
        }
      }else{
        skipList.add(sourceType);
      }
    }
      // The query runs only when at least one select was added.
      SqlTable myTable = count > 0 ? CawDs.getSqlResult(sb.toString()) : null;
      if (myTable != null && myTable.size() > 0) {
        TableStaticIndexAdapter sourceStaticIndex = new TableStaticIndexAdapter(myTable) {
          @Override
          public String getIndexKey() {
            return src.getValueStr(srcRow, "sourceType") + "^v^" + src.getValueStr(srcRow, "sourceId");
          }
        };
        sourceStaticIndex.action();

        for (int rec = 1; rec <= mainFooter.size(); rec++) {
          // Reset to 0 first, so rows from sources that were not found never keep an earlier
          // value.
          mainFooter.setValue(rec, "bsFlowDoctypeId", 0L);
          String sourceType=mainFooter.getValueStr(rec,"sourceType");
          if(skipList.contains(sourceType)){
            mainFooter.setValue(rec, "bsFlowDoctypeId",flowTypeId) ;
          }else {
            int index = sourceStaticIndex.seek(sourceType + "^v^" + mainFooter.getValueStr(rec, "sourceId"));
            if (index > 0) {
              mainFooter.setValue(rec, "bsFlowDoctypeId", myTable.getValue(index, "flowTypeId"));
            }
          }
        }
    }else{
      // With no result rows, only skipped rows receive the header flow type and all others stay 0.
      for (int rec = 1; rec <= mainFooter.size(); rec++) {
        mainFooter.setValue(rec, "bsFlowDoctypeId", 0L);
        String sourceType=mainFooter.getValueStr(rec,"sourceType");
        if(skipList.contains(sourceType)){
          mainFooter.setValue(rec, "bsFlowDoctypeId",flowTypeId) ;
        }
      }
    }
  }

  /**
   * Runs at order 1 for ce01_trdg modules or trading UDF editors whose module uses a business
   * entity and has a mainFooter. It asks MacCheckerUtil.checkEmptyTable to reject an empty footer
   * unless the trading footer settings have a row for this module with emptyFooter set. When the
   * business entity has no footer settings, the empty check always applies. A true skipTradingFile
   * param skips the check.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true, checkOrder = 1)
  public CheckMsg checkTradingEmptyTable(SeSaveParam param) {
    CheckMsg msg = null;
    if (!MacUtil.matchAppModule(param.getModule(), "ce01_trdg") && !TradeUtil.isTradingUdfEditor(param.getMenuCode())){
      return msg;
    }
    Module module = param.getModuleInfo();
    if (module != null && module.isUseBe() && module.getParam().containsKey("mainFooter")) {
      if(ConvertLib.toBoolean(module.getParam().get("skipTradingFile"))){
        return msg;
      }
      String mainFooter = module.getParam().get("mainFooter");
      SqlEntity entity =  param.getSqlEntity();
      SqlTable mainData = entity.getMainData();
      long beId = mainData.getLong(1, "beId");
      SqlTable tradingFooterSetting = TradeUtil.getTradingFooterSetting(beId);
      if (tradingFooterSetting != null && tradingFooterSetting.size() > 0) {
        TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(tradingFooterSetting) {
          @Override
          public String getIndexKey() {
            return src.getString(srcRow, "module");
          }
        };
        footerIndex.action();
        int rowIndex = footerIndex.seek(module.getName());
        // A result below 1 means the module has no settings row, so the default empty-footer check
        // applies.
        if(rowIndex < 1){
          return MacCheckerUtil.checkEmptyTable(param.getSqlEntity().getData(mainFooter), mainFooter);


        }else if(!tradingFooterSetting.getBoolean(rowIndex, "emptyFooter")){
          return MacCheckerUtil.checkEmptyTable(param.getSqlEntity().getData(mainFooter), mainFooter);
        }
      }else{
        msg =  MacCheckerUtil.checkEmptyTable(param.getSqlEntity().getData(mainFooter), mainFooter);
      }
    }
    return msg;
  }

  /**
   * Runs at order 70 and only during import. It acts when lot numbers are used and the module is
   * an inventory module for the business entity, and it reads lots from mainLotno when a lot table
   * is used, otherwise from mainFooter. The validation itself happens only for import_check.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true, checkOrder = 70)
  public CheckMsg checkLotnoByImport(SeSaveParam param) {
    if(!param.getJsonParam().getBooleanValue("import_check") && !param.getJsonParam().getBooleanValue("import_save")){
      return null;
    }
    CheckMsg msg = null;
    Module module = param.getModuleInfo();
    SqlEntity entity = param.getSqlEntity();
    SqlTable mainData = entity.getMainData();
    long beId = mainData.getLong(1, "beId");
    // This overload of getUseLotno takes the business entity, unlike the module-name form used
    // when records are read.
    if (TradeUtil.getUseLotno(beId) && TradeUtil.checkInventoryModule(beId, module.getName())){
      String lotnoTableName = "";
      if (TradeUtil.checkUseLotnoTable(beId, module.getName())) {
        lotnoTableName = module.getParam().get("mainLotno");
      } else {
        lotnoTableName = module.getParam().get("mainFooter");
      }
      SqlTable lotnoTable = entity.getData(lotnoTableName);

      if(param.getJsonParam().getBooleanValue("import_check")){
        StringBuilder sb = new StringBuilder();
        // One select per row with a nonzero lotNoId; it returns that row number when the lotcost
        // record of type 0 belongs to another product or business entity. For example, row 3 with
        // lotNoId 44 and proId 10 is returned if lotcost 44 has proId 11.
        for(int i = 1; i <= lotnoTable.size(); i ++){
          if (lotnoTable.getLong(i, "lotNoId") != 0){
            if(sb.length() > 0) sb.append(" union all ");
            sb.append("select " + i + " as locator ");
            sb.append("from lotcost ");
            sb.append("where id = " + lotnoTable.getLong(i, "lotNoId") + " and ");
            sb.append(" lotnoType = 0 and ");
            sb.append("(proId != " + lotnoTable.getLong(i, "proId"));
            sb.append(" or beId != " + beId + ")");
          }
        }
        // No lot ids were given, so there is nothing to verify.
        if(sb.length()==0){
          return msg;
        }
        SqlTable result = CawDs.getSqlResult(sb.toString());
        if(result != null && result.size() > 0){
          msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
          MsgLocator locator = new MsgLocator(lotnoTableName, "lotNoId");
          // Only the first returned row is reported, as one INPUT_INVALID locator on lotNoId.
          locator.setRow(result.getInteger(1, "locator"));
          msg.getLocators().add(locator);
          return msg;
        }
      }
    }
    return msg;
  }

  /**
   * Runs at order 71 during import. It regenerates footerKey on every footer row through
   * MacUtil.genSubFooterkey and then copies each footer row's key onto the lot rows with the same
   * proId and lot. An empty product-info result from TradeUtil.getProInfo ends the method before
   * any lot row is linked.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 71)
  public void assignFooterKeyByImport(SeSaveParam param) {
    if (!param.getJsonParam().getBooleanValue("import_check")
            && !param.getJsonParam().getBooleanValue("import_save")) {
      return;
    }
    Module module= param.getModuleInfo();
    if(module != null && module.getParam().containsKey("mainFooter")){
      SqlTable mainFooter=param.getSqlEntity().getData(module.getParam().get("mainFooter"));
      for(int i=1;i<=mainFooter.size();i ++){
        MacUtil.genSubFooterkey(i, mainFooter);
      }

      if(module != null && module.getParam().containsKey("mainLotno")) {
        long beId=param.getSqlEntity().getMainData().getLong(1, "beId");
        SqlTable proInfo=TradeUtil.getProInfo(mainFooter, beId);
        if(proInfo==null || proInfo.size()<=0){
          return;
        }
        TableStaticIndexAdapter proStaticIndex = new TableStaticIndexAdapter(proInfo) {
          @Override
          public String getIndexKey() {
            return src.getValueStr(srcRow, "proId");
          }
        };
        proStaticIndex.action();
        SqlTable lotnoTable=param.getSqlEntity().getData(module.getParam().get("mainLotno"));
        for(int i=1;i<=mainFooter.size();i ++){
          long proId=mainFooter.getLong(i, "proId");
          String lot=mainFooter.getValueStr(i, "lot");
          // Every lot row with the same product and lot takes the key. If two footer rows share
          // both values, the later footer row overwrites, so for example rows 1 and 4 with proId
          // 10 and lot "L1" leave row 4's key.
          for(int j=1;j<=lotnoTable.size();j++){
            if(proId==lotnoTable.getLong(j, "proId")&&lot.equals(lotnoTable.getValueStr(j, "lot"))){
              lotnoTable.setValue(j, "footerKey",mainFooter.getValue(i, "footerKey"));
            }
          }
        }
      }
    }
  }

  /**
   * Runs at order 112 when virtual departments are switched on globally and for the business
   * entity, and the header has virDeptId. Under useVirDeptSourceId it makes two checks. First, for
   * a stored record, no document that references this one from a flow module's footer may have a
   * different virDeptId. Second, under chkVirDeptSourceId, every footer source document must share
   * this virDeptId. The first mismatch found ends the method with its error.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true, checkOrder = 112)
  public CheckMsg checkVirDept(SeSaveParam param) {
    if (!MacUtil.matchAppModule(param.getModule(), "ce01_trdg")) {
      return null;
    }
    Module module = param.getModuleInfo();
    SqlTable mainData = param.getSqlEntity().getMainData();
    String footerName = module.getParam().get("mainFooter");
    long beId = mainData.getLong(1, "beId");
    if(VirDeptUtil.getFlag() && VirDeptUtil.enableVirDept(beId)  && mainData.isFieldExist("virDeptId")){
      long tranId = mainData.getLong(1, "id");
      long virDeptId = mainData.getLong(1, "virDeptId");
      if(TradeUtil.useVirDeptSourceId(beId)) {
        if (tranId != 0) {
          BsFlow flow = BsFlowCoreUtil.getBsFlow(module.getName());
          if (flow != null) {
            StringBuilder sb = new StringBuilder();
            // The flow's reference modules are candidates; a module needs a mainFooter and must
            // not be marked to skip the load check.
            for (String moduleName : flow.getRefModuleList().keySet()) {
              Module refModule = CawGlobal.getModule(moduleName);
              if (refModule != null && refModule.getParam().containsKey("mainFooter") && !BsFlowUtil.isSkipCheckLoad(moduleName, module.getName())) {
                DdTable mTable = CawGlobal.getDDTable(refModule.getMainTable());
                DdTable dTable = CawGlobal.getDDTable(refModule.getParam().get("mainFooter"));
                // Column existence comes from the data dictionary, so the union is built only from
                // tables that can answer it.
                if (mTable != null && dTable != null && mTable.getColumn().containsKey("virDeptId") && dTable.getColumn().containsKey("sourceType") && dTable.getColumn().containsKey("sourceId")) {
                  if (sb.length() > 0) sb.append(" union all ");
                  sb.append("select a.code, a.id, a.ce01Module ");
                  // Every select in the union returns the same columns, using 0 and '' when the
                  // footer lacks proId or lot.
                  if (dTable.getColumn().containsKey("proId") && dTable.getColumn().containsKey("lot")) {
                    sb.append(", b.proId, b.lot ");
                  } else {
                    sb.append(", 0 as proId, '' as lot ");
                  }
                  sb.append("from " + refModule.getMainTable() + " a, " + refModule.getParam().get("mainFooter") + " b ");
                  sb.append("where a.beId = " + beId + " and a.virDeptId != " + virDeptId);
                  // Matches footer rows that point at this transaction, limited to the source
                  // types the flow allows between the two modules.
                  sb.append(" and a.id = b.hId and b.sourceId = " + tranId);
                  sb.append(" and b.sourceType in (" + BsFlowUtil.getBsFlowSourceType(moduleName, module.getName()) + ")");
                }
              }
            }
            if (sb.length() > 0) {
              SqlTable result = CawDs.getSqlResult(sb.toString());
              if(result != null && result.size()>0){
                // Only the first conflicting row is described. The JSON holds beId, module,
                // entityId and data, where data is a one-element array with tranType, tranId,
                // tranCode, proId and lot.
                CheckMsg msg = CheckMsgLib.createMsg(CoreError.FOOTERTARGETFKERROR);
                JSONArray errors = new JSONArray();
                msg.setInfo_desc(CawGlobal.getMess("ce01_core.saveColumnReference"));
                MsgLocator locator = new MsgLocator(module.getMainTable(), "virDeptId");
                locator.setRow(1);
                msg.getLocators().add(locator);

                JSONObject errorObj = new JSONObject();
                errorObj.put("tranType", result.getString(1, "ce01Module"));
                errorObj.put("tranId", result.getLong(1, "id"));
                errorObj.put("tranCode", result.getString(1, "code"));
                errorObj.put("proId", result.getLong(1, "proId"));
                errorObj.put("lot", result.getString(1, "lot"));
                errors.add(errorObj);

                JSONObject error = new JSONObject();
                error.put("beId", beId);
                error.put("module", param.getModuleInfo());
                error.put("entityId", tranId);
                error.put("data", errors);
                msg.setJsonStr(error.toJSONString());
                return msg;
              }
            }
          }
        }
        // Runs whether or not the first check applied, including for new records.
        if(TradeUtil.chkVirDeptSourceId(beId, param.getModule())) {
          StringBuffer mysql = new StringBuffer();
          SqlTable footerData = param.getSqlEntity().getData(footerName);
          for (int i = 1; i <= footerData.size(); i++) {
            String sourceType = ConvertLib.toString(footerData.getValueStr(i, "sourceType"));
            String sourceId = ConvertLib.toString(footerData.getValueStr(i, "sourceId"));
            // Rows with an empty source type, an empty source id or source id "0" have no source
            // document and are skipped.
            if (!StringLib.isEmpty(sourceType) && !StringLib.isEmpty(sourceId) && !sourceId.equals("0")) {
              if (mysql.length() > 0) mysql.append(" union all ");
              Module sourceModule = CawGlobal.getModule(BsFlowUtil.getBsFlowModule(module.getName(), sourceType));
              mysql.append("select " + i + " as locator, a.code ");
              mysql.append("from ").append(sourceModule.getMainTable()).append(" as a ");
              mysql.append("where a.id = " + footerData.getLong(i, "sourceId") + " and a.virDeptId != " + virDeptId);
            }
          }
          if (mysql.length() > 0) {
            SqlTable result = CawDs.getSqlResult(mysql.toString());
            if (result != null && result.size() > 0) {
              CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
              msg.setInfo_desc(CawGlobal.getMess("ce01_core.diffVirDept"));
              MsgLocator locator = new MsgLocator(footerName, "sourceId");
              // The locator points at the first footer row that the query returned.
              locator.setRow(result.getInteger(1, "locator"));
              msg.getLocators().add(locator);
              return msg;
            }
          }
        }
      }
    }
    return null;
  }

    /**
     * Runs before any delete but acts only for "udftable" and "udffield" records. It resolves the
     * table name, and for a field also the field name, then refuses the delete with MODULE_DELETE
     * when cached availability sources, or the inventory configuration of any cached business
     * entity, refer to them. A table delete leaves the field name empty, which matches any footer
     * or lot configuration row naming that table.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.DELETE)
    public CheckMsg checkDataDelete(SeDeleteParam param) {
        long entityId = param.getEntityId();
        String module=param.getModule();
        if(module.equals("udftable") || module.equals("udffield")){
            String tablename="";
            String fieldname="";
            if(module.equals("udftable")) {
                SqlTable udftable=CawDs.getSqlResult("select code from udftable where id = " + entityId);
                if(udftable != null && udftable.size() > 0)
                    tablename=udftable.getString(1,"code");
            }else{
                SqlTable udffield=CawDs.getSqlResult("select tableSrc, code from udffield where id = " + entityId);
                if(udffield != null && udffield.size() > 0) {
                    tablename = udffield.getString(1, "tableSrc");
                    fieldname = udffield.getString(1, "code");
                }
            }

            // "table.field" text, for example "mytable.qty", searched for inside each inventory
            // configuration's ucFormula; for a table delete it is "mytable.".
            String tableAndField = tablename + "." + fieldname;
            SqlTable avail = (SqlTable) CawCache.getObject("erp_availSource", 0L);
            if (avail != null && avail.size() > 0) {
                for (int i = 1; i <= avail.size(); i++) {
                    // && binds tighter than ||, so a row matches on its date table and field pair,
                    // or on its footer table when the field name is empty or equals one of the
                    // listed columns.
                    if (avail.getString(i, "dateTableName").equals(tablename) && avail.getString(i, "dateFieldName").equals(fieldname) ||
                            avail.getString(i, "footerTableName").equals(tablename) && (fieldname.isEmpty() || avail.getString(i, "proFieldName").equals(fieldname) ||
                                    avail.getString(i, "unitFieldName").equals(fieldname) || avail.getString(i, "qtyFieldName").equals(fieldname) ||
                                    avail.getString(i, "lotFieldName").equals(fieldname) || avail.getString(i, "sourceTypeFieldName").equals(fieldname) ||
                                    avail.getString(i, "sourceTranFieldName").equals(fieldname) || avail.getString(i, "sourceLotFieldName").equals(fieldname) ||
                                    avail.getString(i, "dDateFieldName").equals(fieldname) || avail.getString(i, "pproFieldName").equals(fieldname))) {
                        CheckMsg msg = CheckMsgLib.createMsg(CawError.MODULE_DELETE, "");
                        msg.setInfo_desc(CawGlobal.getMess("ce01_core.xxxxUsed").replace("%xxxx%", CawGlobal.getMess(module)));
                        return msg;
                    }
                }
            }
            // Only business entities present as keys of the trdg_stkConf cache are checked.
            List<Long> beList2 = CawCache.getCache("trdg_stkConf").getKeys();
            for(Long beId : beList2) {
                SqlTable stock = TradeUtil.getInventoryConfTable(beId);
                if(stock != null && stock.size() > 0){
                    for(int i =1; i<=stock.size(); i++){
                        // Uses the same precedence: date, currency and rate pairs; footer or lot
                        // tables with an empty or listed field; or a formula that mentions the
                        // table and field.
                        if(stock.getString(i,"dateTableName").equals(tablename)&&stock.getString(i,"dateFieldName").equals(fieldname) ||
                                stock.getString(i,"curTableName").equals(tablename)&&stock.getString(i,"curFieldName").equals(fieldname) ||
                                stock.getString(i,"rateTableName").equals(tablename)&&stock.getString(i,"rateFieldName").equals(fieldname) ||
                                stock.getString(i,"footerTableName").equals(tablename) && (fieldname.isEmpty() || stock.getString(i,"proFieldName").equals(fieldname) ||
                                        stock.getString(i,"unitFieldName").equals(fieldname) || stock.getString(i,"qtyFieldName").equals(fieldname) ||
                                        stock.getString(i,"locFieldName").equals(fieldname) || stock.getString(i,"costAmtFieldName").equals(fieldname)) ||
                                stock.getString(i,"lotnoTableName").equals(tablename) && (fieldname.isEmpty() || stock.getString(i,"lotnoName").equals(fieldname) ||
                                        stock.getString(i,"lotnoQtyName").equals(fieldname) || stock.getString(i,"lotnoUnitName").equals(fieldname)) ||
                                stock.getString(i,"ucFormula").contains(tableAndField)) {
                            CheckMsg msg = CheckMsgLib.createMsg(CawError.MODULE_DELETE, "");
                            msg.setInfo_desc(CawGlobal.getMess("ce01_core.xxxxUsed").replace("%xxxx%", CawGlobal.getMess(module)));
                            return msg;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs after any save. For the "udfMenu" module it reloads the origin settings through
     * TradeUtil and then fires the cluster event "trdgUdfMenu" with argument "udf". It always
     * returns null.
     */
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
    public CheckMsg udfMenuAfterSave(SeSaveParam param) {
        String module=param.getModule();
        if(module.equals("udfMenu")){
            TradeUtil.loadOriginSetting();
            CawClusterLib.callClusterEvent("trdgUdfMenu", "udf");
        }
        return null;
    }

  /**
   * Runs at order 101 for ce01_trdg modules "an", "pret" and "pi" and always returns null. It
   * recomputes invup on every footer row whose qty and stock quantity are both nonzero. It uses
   * preTaxUp instead of up when useVat is enabled, qty1 instead of qty when enableBuyXGetY is
   * enabled, and passQty as the stock quantity for "qc" rows when hasQcSourceStock is set.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true, checkOrder = 101)
  public CheckMsg resetInvUp(SeSaveParam param) {
    if (!MacUtil.matchAppModule(param.getModule(), "ce01_trdg")) {
      return null;
    }
    if (MacUtil.isIn(param.getModule(), new String[]{"an", "pret", "pi"})) {
      String mainFooterName = param.getModuleInfo().getParam().get("mainFooter");
      if (!StringLib.isEmpty(mainFooterName)) {
        long beId = param.getSqlEntity().getMainData().getLong(1, "beId");
        SqlTable footer = param.getSqlEntity().getData(mainFooterName);
        if (footer != null && footer.size() > 0) {
          for (int rec = 1; rec <= footer.size(); rec++) {
            // Both plugin settings are read again on each row, but their values depend only on the
            // business entity.
            boolean bxgy = MacUtil.isBePluginSettingEnabled(beId, "enableBuyXGetY");
            boolean useVat = MacUtil.isBePluginSettingEnabled(beId, "useVat");
            String upField = (useVat) ? "preTaxUp" : "up";
            String qtyField = bxgy ? "qty1" : "qty";
            String stkQtyField = "qty";
            if (footer.getValueStr(rec, "sourceType").equals("qc")) {
              boolean isQcSourceStock = ConvertLib.toBoolean(param.getModuleInfo().getParam().get("hasQcSourceStock"));
              if (isQcSourceStock) {
                stkQtyField = "passQty";
              }
            }
            if (footer.getValueNum(rec, "qty") != 0 && footer.getValueNum(rec, stkQtyField) != 0) {
              // Recomputes invup as (up × qty × (1 − disc/100)) / stkQty, rounded to the cost
              // decimal; e.g. up 10, qty 5, disc 20, stkQty 4 gives 10 × 5 × 0.8 / 4 = 10. The
              // guard above tests both "qty" and stkQtyField, so a zero passQty skips the division.
              footer.setValue(rec, "invup", MathLib.round(footer.getValueNum(rec, upField) * footer.getValueNum(rec, qtyField)*(1-(footer.getValueNum(rec, "disc")/100))/footer.getValueNum(rec, stkQtyField), TradeUtil.getCalcUcDecimal(beId)));
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Runs at order 101 without the ce01_trdg guard and reads the entity's module type rather than
   * the param module. For stored records of listed modules with QC enabled, it delegates to
   * QCChecker.checkQcRequired on the module's fixed footer table. An empty or missing table
   * returns null.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 101, actionBreaker = true)
  public CheckMsg checkQCRequiredData(SeSaveParam param) {
    SqlEntity entity = param.getSqlEntity();
    long tranId = entity.getMainData().getLong(1, "id");
    long beId = entity.getMainData().getLong(1, "beId");
    String moduleName = entity.getModuleType();
    if(tranId != 0 && TradeUtil.isQCEnabled(beId) && MacUtil.isIn(moduleName, new String[]{"oldso", "po", "aso", "asi", "consignCo"})) {
      String chkTableName = "";
      if (moduleName.equals("oldso")) {
        chkTableName = "sot";
      }else if (moduleName.equals("po")) {
        chkTableName = "pot";
      }else if (moduleName.equals("aso")) {
        chkTableName = "asot";
      }else if (moduleName.equals("asi")) {
        chkTableName = "asit";
      }else if (moduleName.equals("consignCo")) {
        chkTableName = "consigncot";
      }
      SqlTable chkTable = entity.getData(chkTableName);
      if(chkTable != null && chkTable.size()>0){
        return QCChecker.checkQcRequired(false, moduleName, tranId, chkTableName, chkTable);
      }
    }

    return null;
  }

  /**
   * Runs at order 500 for any module that has a mainDisc, with the module resolved through
   * CawGlobal rather than the param. Every discount row whose c_d is empty adds a locator to one
   * FAILED_SAVE message, and the message is returned only when at least one locator exists.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 500)
  public CheckMsg checkEmptyCDinDisc(SeSaveParam param) {
    Module module = CawGlobal.getModule(param.getModule());
    if (module != null && module.getParam().containsKey("mainDisc")) {
      String discName = module.getParam().get("mainDisc");
      SqlEntity entity =  param.getSqlEntity();
      SqlTable discData = entity.getData(discName);
      if (discData != null && discData.size() > 0) {
        CheckMsg errorMsg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_trdg.discWithEmptyCd"));
        errorMsg.setInfo_desc(CawGlobal.getMess("ce01_trdg.discWithEmptyCd"));
        for (int i = 1; i <= discData.size(); i++) {
          String c_d = discData.getString(i, "c_d");
          if (StringLib.isEmpty(c_d)) {
            MsgLocator locator = new MsgLocator(discName, "c_d");
            locator.setRow(i);
            errorMsg.getLocators().add(locator);
          }
        }
        if (errorMsg.getLocators().size() > 0) return errorMsg;
      }
    }
    return null;
  }

  /**
   * Runs at order 80 for ce01_trdg modules, only during import, and returns null on every path. It
   * fills a missing sourceCliId (0 or less) on footer rows whose source type is not the flow's
   * skip module and shares this module's trade type. Values come from CommonLocal.get_source_cli,
   * fetched once for the whole footer the first time a row needs one and indexed by (sourceType,
   * sourceId).
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true, checkOrder = 80)
  public CheckMsg assignEmptySourceCli(SeSaveParam param){
    if (!MacUtil.matchAppModule(param.getModule(), "ce01_trdg")) {
      return null;
    }
    CheckMsg msg = null;
    if(!param.getJsonParam().getBooleanValue("import_check") && !param.getJsonParam().getBooleanValue("import_save")){
      return msg;
    }
    SqlEntity entity = param.getSqlEntity();
    SqlTable main = entity.getMainData();
    String tranType = param.getModule();
    long beId = main.getLong(1, "beId");
    Module module = param.getModuleInfo();
    String footerTable = "";
    if (module != null && module.getParam().containsKey("mainFooter")) {
      footerTable = module.getParam().get("mainFooter");
    }

    CommonLocal commonEJB = TrdgEJBLib.getCommonEJB();
    SqlTable sourceCli = null;
    TableStaticIndexAdapter sourceCliIndex = null;

    BsFlow flow = BsFlowUtil.getBsFlow(tranType);
    if(!footerTable.isEmpty()){
      SqlTable footer = entity.getData(footerTable);
      // A footer without sourceCliId has nothing to fill.
      if(!footer.isFieldExist("sourceCliId")){
        return null;
      }

      for(int i : footer){
        if(footer.getLong(i, "sourceCliId") > 0){
          continue;
        }
        String sourceType = footer.getValueStr(i, "sourceType");
        // Without a business flow for the module, no row is filled.
        if(flow != null && !sourceType.equals(flow.getSkipModule()) && TradeUtil.isSameTradeType(tranType, sourceType)){
          if(sourceCli == null){
            sourceCli = commonEJB.get_source_cli(beId, tranType, footer, "");
            sourceCliIndex = MacUtil.getStaticIndex(sourceCli, new String[]{"sourceType", "sourceId"});
          }

          int rec = sourceCliIndex.seek(MacUtil.getIndexStr(footer, i, new String[]{"sourceType", "sourceId"}));
          // Rows with no match in the fetched data keep their value.
          if (rec > 0){
            footer.setValue(i, "sourceCliId", sourceCli.getValue(rec, "sourceCliId"));
          }
        }
      }
    }

    return msg;
  }

  /**
   * Runs at order 100 for ce01_trdg modules and always returns null. It zeroes sourceCliId on
   * every footer row whose source type does not share this module's trade type, so only same-type
   * sources keep a source client.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true, checkOrder = 100)
  public CheckMsg checkSourceCli(SeSaveParam param){
    if (!MacUtil.matchAppModule(param.getModule(), "ce01_trdg")) {
      return null;
    }
    CheckMsg msg = null;
    Module module = param.getModuleInfo();
    String tranType = param.getModule();
    String footerTable = "";
    if (module != null && module.getParam().containsKey("mainFooter")) {
      footerTable = module.getParam().get("mainFooter");
    }
    if(!StringLib.isEmpty(footerTable)) {
      SqlEntity entity = param.getSqlEntity();
      SqlTable footer = entity.getData(footerTable);
      if(footer.isFieldExist("sourceCliId") && footer.isFieldExist("sourceType")){
        for(int i : footer){
          String sourceType = footer.getValueStr(i, "sourceType");
          if(!TradeUtil.isSameTradeType(tranType, sourceType)){
            footer.setValue(i, "sourceCliId", 0);
          }
        }
      }
    }
    return msg;
  }

  /**
   * Runs at order 199 for ce01_trdg modules and always returns null. It fills a missing dualUnitId
   * on the main footer, the main lot table, the material footer and the material lot table, in
   * that order. One map is shared across them, so a product's dual unit is fetched at most once
   * per save. Tables whose param is absent are passed as "" and skipped.
   */
  @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, actionBreaker = true, checkOrder = 199)
  public CheckMsg assignDualUnit(SeSaveParam param){
      if (!MacUtil.matchAppModule(param.getModule(), "ce01_trdg")){
          return null;
      }
      SqlEntity entity = param.getSqlEntity();
      Module module = param.getModuleInfo();

      if (module != null){
          Map<Long, Long> unitMap = new HashMap<>();
          String footerTable = "";
          if (module.getParam().containsKey("mainFooter")) {
              footerTable = module.getParam().get("mainFooter");
          }
          updateDualUnit(unitMap, entity, footerTable);

          String footerLotnoTable = "";
          if (module.getParam().containsKey("mainLotno")) {
              footerLotnoTable = module.getParam().get("mainLotno");
          }
          updateDualUnit(unitMap, entity, footerLotnoTable);

          String matTable = "";
          if (module.getParam().containsKey("matFooter")) {
              matTable = module.getParam().get("matFooter");
          }
          updateDualUnit(unitMap, entity, matTable);

          String matLotnoTable = "";
          if (module.getParam().containsKey("matLotno")) {
              matLotnoTable = module.getParam().get("matLotno");
          }
          updateDualUnit(unitMap, entity, matLotnoTable);
      }

      return null;
  }

    /**
     * Acts only on a configured table that has rows and both proId and dualUnitId columns.
     */
    private void updateDualUnit(Map<Long, Long> unitMap, SqlEntity entity, String tableName) {
      if (StringLib.isEmpty(tableName)){
          return;
      }
      long beId = entity.getMainData().getLong(1, "beId");
      SqlTable footerTable = entity.getData(tableName);
      if (footerTable != null && footerTable.size() > 0 && footerTable.isFieldExist("proId") && footerTable.isFieldExist("dualUnitId")){
          updateDualUnit(unitMap, beId, footerTable);
      }
    }

    /**
     * Only rows with dualUnitId 0 change. A product already in unitMap is filled straight away;
     * other rows are queued, looked up together through ProLocal.getDualUnitMap, merged into the
     * map and then filled. For example, two rows with proId 5 and dual unit 0 are both queued,
     * 5→12 comes back, and both get 12. Products missing from the result, or all queued rows when
     * ProLocal is unavailable, stay at 0.
     */
    private void updateDualUnit(Map<Long, Long> unitMap, long beId, SqlTable proTable){
      SqlTable tempTable = new SqlTable();
      tempTable.addField(new SqlTableField("proId", Long.class));
      List<Integer> recList = ListLib.newList();
      for (int rec : proTable){
          long proId = proTable.getLong(rec, "proId");
          long unitId = proTable.getLong(rec, "dualUnitId");
          if (unitId == 0){
              if (unitMap.containsKey(proId)){
                  proTable.setValue(rec, "dualUnitId", unitMap.get(proId));
              } else {
                  recList.add(rec);
                  int i = tempTable.addRow();
                  tempTable.setValue(i, "proId", proId);
              }
          }
      }

      if (recList.size() > 0){
          ProLocal proEJB = MacEJBLib.getProEJB();
          if (proEJB != null){
              unitMap.putAll(proEJB.getDualUnitMap(beId, tempTable,"proId"));
              for (int rec : recList){
                  long proId = proTable.getLong(rec, "proId");
                  if (unitMap.containsKey(proId)){
                      proTable.setValue(rec, "dualUnitId", unitMap.get(proId));
                  }
              }
          }
      }
    }

    /**
     * Runs at order 200 for ce01_trdg modules with an updateDualUnitTable param and always returns
     * null. Entries are separated by ";" and take the form "table@qty@unit", which writes dualQty
     * and dualUnitId, or "table@qty@unit@dualQty@dualUnit" with explicit targets. Entries of any
     * other length are ignored. Rounding uses the dual-quantity decimal places for the business
     * entity and module.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 200)
    public CheckMsg assignDualQtyUnit(SeSaveParam param){
        if (!MacUtil.matchAppModule(param.getModule(), "ce01_trdg")){
            return null;
        }
        SqlEntity entity = param.getSqlEntity();
        Module module = param.getModuleInfo();

        if (module != null && module.getParam().containsKey("updateDualUnitTable")){
            long beId = entity.getMainData().getLong(1, "beId");
            int decimal = TradeUtil.getDualQtyDecimal(beId, module.getName());
            String dualParam = module.getParam().get("updateDualUnitTable");
            if (!StringLib.isEmpty(dualParam)){
                String[] dualArray = dualParam.split(";");
                for (String dualStr : dualArray){
                    String[] dualSet = dualStr.split("@");
                    if (dualSet.length == 3){
                        String tableName = dualSet[0];
                        String qtyField = dualSet[1];
                        String unitField = dualSet[2];
                        assignDualQtyUnit(decimal, entity.getData(tableName), qtyField, unitField, "dualQty", "dualUnitId");

                    } else if (dualSet.length == 5){
                        String tableName = dualSet[0];
                        String qtyField = dualSet[1];
                        String unitField = dualSet[2];
                        String dualQtyField = dualSet[3];
                        String dualUnitField = dualSet[4];
                        assignDualQtyUnit(decimal, entity.getData(tableName), qtyField, unitField, dualQtyField, dualUnitField);
                    }
                }
            }
        }

      return null;
    }

    /**
     * Sets each row's dual unit to the product's basic dual unit (duId) and its dual quantity to
     * qty × ratioN × dualRefRatio / ratioD / priceRefRatio, rounded to decimal. For example, qty
     * 10, ratioN 12, ratioD 1, dualRefRatio 1 and priceRefRatio 2 give 60. A zero qty,
     * priceRefRatio or ratioD still sets the unit but leaves the dual quantity unchanged. The
     * method returns early when the table is empty or lacks any of the four columns.
     */
    public void assignDualQtyUnit(int decimal, SqlTable proTable, String qtyField, String unitField, String dualQtyField, String dualUnitField){
        if (proTable == null || proTable.size() == 0 || !proTable.isFieldExist(qtyField)
                || !proTable.isFieldExist(unitField) || !proTable.isFieldExist(dualQtyField)
                || !proTable.isFieldExist(dualUnitField)){
            return;
        }

        // Groups row numbers by unit id, so each unit returned by the query updates all its rows
        // at once.
        Map<Long, List<Integer>> recMap = new HashMap<>();
        String unitIds = "";
        for (int rec : proTable){
            long unitId = proTable.getLong(rec, unitField);
            List<Integer> recList = ListLib.newList();
            if (recMap.containsKey(unitId)){
                recList = recMap.get(unitId);
            } else {
                if (!StringLib.isEmpty(unitIds)){
                    unitIds = unitIds + ",";
                }
                // Each distinct unit id is added once; for example, units 7, 9 and 7 give "7,9".
                unitIds = unitIds + unitId;
            }
            recList.add(rec);
            recMap.put(unitId, recList);
        }

        StringBuilder sb = new StringBuilder();
        // Joins the unit row with its product's ratios and the product's basic dual unit, for the
        // listed unit ids only.
        sb.append(" select a.id, a.ratioN, a.ratioD, b.priceRefRatio, b.dualRefRatio, c.id as duId");
        sb.append("  from price a, proco b, produalunit c");
        sb.append(" where a.hId = b.hId");
        sb.append(" and a.id in (" + unitIds + ")");
        sb.append(" and a.hId = c.hId");
        sb.append(" and c.basicUnit = 1");
        MacQuery query = new MacQuery(sb.toString());
        query.setPrintSql(false);
        SqlTable unitTable = CawDs.getResult(query);
        if (unitTable != null && unitTable.size() > 0){
            for (int rec : unitTable){
                long unitId = unitTable.getLong(rec, "id");
                int ratioN = unitTable.getInteger(rec, "ratioN");
                int ratioD = unitTable.getInteger(rec, "ratioD");
                int priceRefRatio = unitTable.getInteger(rec, "priceRefRatio");
                int dualRefRatio = unitTable.getInteger(rec, "dualRefRatio");
                long duId = unitTable.getLong(rec, "duId");
                // A unit id that the query did not return leaves its rows untouched.
                if (recMap.containsKey(unitId)){
                    List<Integer> recList = recMap.get(unitId);
                    for (int index : recList){
                        proTable.setValue(index, dualUnitField, duId);
                        double qty = proTable.getDouble(index, qtyField);
                        if (qty != 0 && priceRefRatio != 0 && ratioD != 0){
                            //(Qty * ratioN * dualRefRatio / ratioD / priceRefRatio
                            proTable.setValue(index, dualQtyField, MathLib.round(qty * ratioN * dualRefRatio / ratioD / priceRefRatio, decimal));
                        }
                    }
                }
            }
        }
    }
}
