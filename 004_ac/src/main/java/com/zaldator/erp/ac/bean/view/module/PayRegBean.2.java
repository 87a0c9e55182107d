package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.web.LookupDecorateEvent;
import java.util.Date;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acPayReg")
@ViewScoped
public class PayRegBean extends MacAcCalcModuleBean {

  public int currentRowIndex = 0;
  private Date startDate;
  private Date endDate;
  private Date sDueDate;
  private Date eDueDate;
  private String sStaffCode;
  private String eStaffCode;
  private String sTranType = "";

  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    super.lookupParameter(event);

    StParameter param = (StParameter) event.getSource();
    String compId = event.getComponentId();

    List<FormatCond> appendConds = param.getAppendConds();
    if (appendConds == null) {
      appendConds = ListLib.newList();
      param.setAppendConds(appendConds);
    }

    if ("dcur".equals(event.getLookupAction().getLookupType())) {
      setlookupParameter(param, "dcur");
    } else if ((getMTName() + "_manId").equals(compId)) {
      // A manager lookup is limited to people under the AI selected on the header.
      appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "AIId") + ""));
    } else if ((getMTName() + "_multiFlowBeId").equals(compId)) {
      // Multi-flow partners must be other business entities that have multi-flow accounting
      // enabled.
      param.getAppendConds().add(ErpQueryUtil.simpleCond("id", "!=", getBeId() + ""));
      param.getAppendConds()
          .add(ErpQueryUtil.simpleCond(" exists (select 1 from befile where #dept#.id = befile.beId and befile.enableAcMultiFlow = 1)"));
    } else if ((getMTName() + "_multiFlowId").equals(compId)) {
      // The lookup is switched to multi-flow transactions between this entity and the chosen
      // target entity. The format is reset so the new search type's default is used.
      String lookupType = "jlMultiFlowTran";
      event.getLookupAction().setLookupType(lookupType);
      param.setStSearch(lookupType);
      param.setFormat(null);
      param.getAppendConds().add(ErpQueryUtil.simpleCond("srcBeId", "=", getBeId() + ""));
      param.getAppendConds()
          .add(ErpQueryUtil.simpleCond("tarBeId", "=", getMainData().getLong(1, "multiFlowBeId") + ""));
    } else if (compId.equals("payregt")) {
      // set lookup restriction
      String columnName = event.getLookupAction().getFrom();
      int index = event.getLookupAction().getRowIndex();
      // The last looked-up row is stored in a public field, so code that runs after selection can
      // tell which footer row started the lookup.
      currentRowIndex = index;
      SqlTable payregt = getMainFooter();
      if ("sTranId".equals(columnName) || "payregt_sTranId".equals(columnName)
          || "venInvNo".equals(columnName)) {
        // get param
        startDate = DateLib.getEmptyTime();
        endDate = (Date) getMainData().getValue(1, "tDate");
        sDueDate = DateLib.getEmptyTime();
        eDueDate = DateLib.getMaxDate();
        sStaffCode = "";
        eStaffCode = "";
        sTranType = payregt.getString(index, "sTranType");

        // set format and table id

        param.setFormat(null);
        param.setBeId(getBeId());

        // Deposit rows may pick only purchase-order-type sources from the deposit balance. A type
        // of "--" is treated as not chosen.
        if ("deposit".equals(payregt.getString(index, "settleType"))) {
          if (!"--".equals(payregt.getString(index, "sTranType")) && MacUtil.isIn(
              payregt.getString(index, "sTranType"),
              new String[]{"po", "pdcoreSjob", "prodSpjob"})) {
            String idListStr = "";
            SqlTable depoBalTable = removeRecordWithoutAccessRight(load_depositBalance("", true));
            // Cached for the "depoPo" branch of lookupData. That branch reads it without a null
            // check, so this must run before a depoPo lookup returns data.
            controller.setVariable("lastDepoBalTable", depoBalTable);
            if (depoBalTable != null && depoBalTable.size() > 0) {
              for (int i = 1; i <= depoBalTable.size(); i++) {
                long id = depoBalTable.getLong(i, "sTranId");
                // Builds a comma-separated id list, with no comma before the first id. For
                // example, ids 5 and 9 give "5,9".
                idListStr += (StringLib.isEmpty(idListStr) ? id + "" : "," + id);
              }
            }
            if (!StringLib.isEmpty(idListStr)) {
              appendConds.add(ErpQueryUtil.simpleCond("id", "in", idListStr));
            } else {
              // With no deposit balance left, an always-false condition makes the lookup return
              // nothing instead of every record.
              appendConds.add(ErpQueryUtil.simpleCond("1 =  2"));
            }
          }
        } else {
          // The sTranId is needed as an extra field so lookupData can match returned rows against
          // the cached outstanding table.
          param.addExtraField("sTranId");
          if (!StringLib.isEmpty(payregt.getString(index, "sTranType")) && MacUtil.isIn(
              payregt.getString(index, "sTranType"),
              new String[]{"apTran", "apIni", "pi", "pdcoreSpi", "prodSi"})) {
            String idListStr = "";
            SqlTable outstandingTable = removeRecordWithoutAccessRight(load_outstandingInvoice());
            if ("venInvNo".equals(columnName)) {
              if (outstandingTable.isFieldExist(columnName)) {
                // Rows are deleted from the bottom up so that deleting row i does not shift rows
                // not yet checked. Only rows with an empty vendor invoice number are dropped,
                // because they cannot be picked by invoice number.
                for (int i = outstandingTable.size(); i >= 1; i--) {
                  if (outstandingTable.getValueStr(i, columnName).isEmpty()) {
                    outstandingTable.deleteRow(i);
                  }
                }
              } else {
                // If the outstanding table has no venInvNo column, no row can match an
                // invoice-number lookup, so the table is emptied and the lookup gets "1 = 2".
                outstandingTable.clear();
              }
            }
            // The filtered table is cached for lookupData, which copies balances and analysis
            // codes from it onto the returned rows. It must be stored after the venInvNo filtering
            // so both sides see the same rows.
            controller.setVariable("lastOsTable", outstandingTable);
            if (outstandingTable != null && outstandingTable.size() > 0) {
              for (int i = 1; i <= outstandingTable.size(); i++) {
                long id = outstandingTable.getLong(i, "sTranId");
                idListStr += (StringLib.isEmpty(idListStr) ? id + "" : "," + id);
              }
            }
            if (!StringLib.isEmpty(idListStr)) {
              appendConds.add(ErpQueryUtil.simpleCond("id", "in", idListStr));
            } else {
              appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
            }
          } else {
            // Only the listed transaction types have outstanding invoices to settle, so any other
            // type gets an always-false condition and an empty lookup.
            appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
          }
        }

        long virDeptId = getMainData().getLong(1, "virDeptId");
        if (VirDeptUtil.enableVirDept(getBeId()) && FinanceUtil
            .useVirDeptSourceId(getBeId())) {
          // When virtual departments drive source selection, a header with no virtual department
          // may not see any source, and the lookup is emptied.
          if (virDeptId == 0) {
            appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
          } else {
            appendConds.add(ErpQueryUtil.simpleCond("virDeptId = " + virDeptId));
          }
        }
      }
    } else if (compId.equals("payregdbt")) {
      // set lookup restriction
      String columnName = event.getLookupAction().getFrom();
      int index = event.getLookupAction().getRowIndex();
      currentRowIndex = index;
      if ("accId".equals(columnName)) {
        Long coaSetId = getCoaSetId();
        appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", coaSetId + ""));
      } else if (event.getLookupAction().getFrom().equals("curId")) {
        setlookupParameter(param, new String[]{"dcur", getMainData().getValueStr(1, "tDate")});
      } else if (columnName.equals("payregdbt_accId")) {
        loadAcctCondFromBjm(param, getDbt().getValueStr(index, "accDesc"), getCoaSetId(), getBeId());
      } else if ("bkopNoId".equals(columnName)) {
        appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "AIId") + ""));
      } else if (event.getLookupAction().getLookupType().equals("bjm")) {
        setlookupParameter(param, "bjm");
        loadBjmCondFromAcct(param, getDbt().getLong(index, "accId"));
      } else if (event.getLookupAction().getLookupType().equals("venpayee")) {
        // params for lookup venpayee
        String AIType = getMainData().getString(1, "AIType");
        long AIId = getMainData().getLong(1, "AIId");
        // Payees exist only for vendors. Any other AI type, or no AI chosen, returns no rows.
        if (AIType.equals("ven") && AIId > 0) {
          appendConds.add(ErpQueryUtil.simpleCond("hId", "=", AIId + ""));
        } else {
          appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
        }
      }
    } else if (compId.equals("payregdepo")) {
      // set lookup restriction
      String columnName = event.getLookupAction().getFrom();
      int index = event.getLookupAction().getRowIndex();
      currentRowIndex = index;
      if ("sTranId".equals(columnName) || "sorId".equals(columnName)
          || "payregdepo_sTranId".equals(columnName)) {
        // set format and table id
        param.setFormat(null);
        param.setBeId(getBeId());
        param.setStSearch("apDepoApp");
        event.getLookupAction().setLookupType("apDepoApp");
        param.getExtraFields().add("sorId");
        param.getExtraFields().add("sTranType");
        param.getExtraFields().add("sTranId");
        param.getExtraFields().add("sTranCode");
        param.getExtraFields().add("sTranDesc");

        SqlTable depoRecTable = load_depositReceipt();
        SqlTable validDepoRecTable = removeRecordWithoutAccessRight(depoRecTable);
        controller.setVariable("lastDepoRecTable", validDepoRecTable);

        String idList = "";
        for (int i = 1; i <= validDepoRecTable.size(); i++) {
          // Each receipt becomes one tuple of (sTranType, sTranId, refType, sorId, lot), matched
          // on all five columns at line 226. String parts are quoted and ids are not, for example
          // "('dep', 12, 'x', 3, 'L1')".
          idList += ("".equals(idList) ? "" : ", ") + "('" + validDepoRecTable.getValueStr(i,
              "sTranType") + "', " + validDepoRecTable.getLong(i, "sTranId") + ", '"
              + validDepoRecTable.getValueStr(i, "refType") + "', " + validDepoRecTable.getLong(i,
              "sorId") + ", '" + validDepoRecTable.getValueStr(i, "lot") + "')";
        }

        // Keeps only deposit lines whose outstanding amount, as of the header date and excluding
        // this document id, is still positive.
        appendConds.add(ErpQueryUtil.simpleCond(
            "calc_fin_outstand2('depo', 'payReg', "
                + getMainData().getLong(1, "id")
                + ",  #apDepoApp#.sTranType,  #apDepoApp#.sTranId, #apDepoApp#.refType, "
                + "#apDepoApp#.sorId, #apDepoApp#.lot, '" + getMainData().getValueStr(1, "tDate")
                + "') > 0"));
        appendConds
            .add(ErpQueryUtil.simpleCond("AIType", "=", getMainData().getString(1, "AIType")));
        appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
        appendConds
            .add(ErpQueryUtil.simpleCond("sTranType", "in", BsFlowAccUtil
                .getDepUtilisedSQLList(getBeId(), getModule())));
        if (!"".equals(idList)) {
          appendConds.add(ErpQueryUtil.simpleCond(
              "(a.sTranType, a.sTranId, a.refType, a.sorId, a.lot) in (" + idList
                  + ")"));
        } else {
          // With no receipt the user has access to, an always-false condition keeps the lookup
          // empty.
          appendConds.add(ErpQueryUtil.simpleCond("1", "=", "2"));
        }

        // The group-company filter is added only when an AI is chosen on the header. With AIId 0,
        // receipts from any AI pass this step.
        if (getMainData().getLong(1, "AIId") != 0) {
          String AIIds = getGpCoData();
          if (!StringLib.isEmpty(AIIds)) {
            appendConds.add(ErpQueryUtil.simpleCond("AIId", "in", AIIds));
          }
        }

        long virDeptId = getMainData().getLong(1, "virDeptId");
        if (VirDeptUtil.enableVirDept(getBeId()) && FinanceUtil
            .useVirDeptDepo(getBeId())) {
          // The same virtual-department rule as for footer sources, here governed by the deposit
          // setting. A header without a virtual department sees no deposits.
          if (virDeptId == 0) {
            appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
          } else {
            appendConds.add(ErpQueryUtil.simpleCond("virDeptId = " + virDeptId));
          }
        }
        appendConds.add(ErpQueryUtil.simpleCond("status", "=", "Y"));
      }
    }
  }

  @Override
  public void lookupData(LookupDecorateEvent event) {
    super.lookupData(event);

    String lookupType;

    lookupType = event.getLookupAction().getLookupType();
    if ("invApTran".equals(lookupType) || "invApIni".equals(lookupType) || "invPi".equals(lookupType)
        || lookupType.endsWith("VenInvNo")) {
      if (lookupType.endsWith("VenInvNo")) {
        // Strips the "VenInvNo" suffix so the invoice-number variants share the same switch below.
        // For example, "invPiVenInvNo" becomes "invPi".
        lookupType = lookupType.substring(0, lookupType.length() - "VenInvNo".length());
      }

      String tranType = "";
      String dataTableName = "";
      switch (lookupType) {
        case "invApTran": {
          tranType = "apTran";
          dataTableName = "lastOsTable";
          break;
        }
        case "invApIni": {
          tranType = "apIni";
          dataTableName = "lastOsTable";
          break;
        }
        case "invPi": {
          tranType = "pi";
          dataTableName = "lastOsTable";
          break;
        }
        default:
          break;
      }

      // Every matched case reads "lastOsTable", which lookupParameter stores for the payregt
      // footer. If nothing was cached, or the type hit the default case and left the name empty,
      // the rows are returned without enrichment.
      if (getVariable(dataTableName) == null) {
        return;
      }
      SqlTable lastOsTable = (SqlTable) getVariable(dataTableName);
      TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(lastOsTable) {
        @Override
        public String getIndexKey() {
          // Index key is the transaction type and id, so the same id under two types never
          // collides.
          return src.getValueStr(srcRow, "sTranType") + "~^~" + src.getValueStr(srcRow, "sTranId");
        }
      };
      footerIndex.action();
      SqlTable myTable = (SqlTable) event.getSource();

      if (myTable != null && myTable.size() > 0) {
        myTable.addField(new SqlTableField("AIId", Long.class));
        myTable.addField(new SqlTableField("AIType", String.class));
        myTable.addField(new SqlTableField("sTranId", Long.class));
        myTable.addField(new SqlTableField("sTranType", String.class));
        myTable.addField(new SqlTableField("sTranTypeMess", String.class));
        myTable.addField(new SqlTableField("sTranCode", String.class));
        myTable.addField(new SqlTableField("AICode", String.class));
        myTable.addField(new SqlTableField("curId", Long.class));
        myTable.addField(new SqlTableField("curCode", String.class));
        myTable.addField(new SqlTableField("rate", Double.class));
        myTable.addField(new SqlTableField("bal", Double.class));
        myTable.addField(new SqlTableField("balAmt", Double.class));
        myTable.addField(new SqlTableField("eDiscAmt", Double.class));
        myTable.addField(new SqlTableField("eDiscRate", Double.class));
        myTable.addField(new SqlTableField("virDeptId", Long.class));
        myTable.addField(new SqlTableField("virDeptCode", String.class));
        myTable.addField(new SqlTableField("virDeptDesc", String.class));
        myTable.addField(new SqlTableField("venInvNo", String.class));
        myTable.addField(new SqlTableField("accDesc", String.class));

        for (int k = 1; k <= ErpStaticVar.AICode.numAICode.intValue(); k++) {
          myTable.addField(new SqlTableField("AI" + k, Long.class));
        }

        for (int i = 1; i <= myTable.size(); i++) {
          long curId = myTable.getLong(i, "id");
          // Rows are matched on the same key built in getIndexKey, type then id joined by "~^~".
          // For example, a pi row with id 1024 seeks "pi~^~1024". A row with no cached partner
          // keeps its added fields unset.
          int rowIndex = footerIndex.seek(tranType + "~^~" + curId);
          if (rowIndex > 0) {
            myTable.setValue(i, "AIId", lastOsTable.getLong(rowIndex, "AIId"));
            myTable.setValue(i, "AIType", lastOsTable.getString(rowIndex, "AIType"));
            myTable.setValue(i, "sTranId", lastOsTable.getLong(rowIndex, "sTranId"));
            myTable.setValue(i, "sTranType", lastOsTable.getString(rowIndex, "sTranType"));
            myTable.setValue(i, "sTranTypeMess", getSTranTypeMess(
                lastOsTable.getString(rowIndex, "sTranType")));
            myTable.setValue(i, "sTranCode", lastOsTable.getString(rowIndex, "code"));
            myTable.setValue(i, "AICode", getLookupDto(
                AITypeUtil.getAIType(lastOsTable
                    .getString(rowIndex, "AIType")).getModule(), lastOsTable
                    .getLong(rowIndex, "AIId")).getCode());
            myTable.setValue(i, "curId", lastOsTable.getValue(rowIndex, "curId"));
            myTable.setValue(i, "curCode", lastOsTable.getString(rowIndex, "curCode"));
            myTable.setValue(i, "rate", lastOsTable.getValue(rowIndex, "rate"));
            myTable.setValue(i, "bal", lastOsTable.getValue(rowIndex, "bal"));
            myTable.setValue(i, "balAmt", lastOsTable.getValue(rowIndex, "balAmt"));
            myTable.setValue(i, "eDiscAmt", lastOsTable.getValue(rowIndex, "eDiscAmt"));
            myTable.setValue(i, "eDiscRate", lastOsTable.getValue(rowIndex, "eDiscRate"));
            myTable.setValue(i, "virDeptId", lastOsTable.getValue(rowIndex, "virDeptId"));
            myTable.setValue(i, "virDeptCode", lastOsTable.getValue(rowIndex, "virDeptCode"));
            myTable.setValue(i, "virDeptDesc", lastOsTable.getValue(rowIndex, "virDeptDesc"));

            myTable.setValue(i, "venInvNo", lastOsTable.getValue(rowIndex, "venInvNo"));
            myTable.setValue(i, "accDesc", lastOsTable.getValue(rowIndex, "accDesc"));

            for (int k = 1; k <= ErpStaticVar.AICode.numAICode.intValue(); k++) {
              myTable.setValue(i, "AI" + k, lastOsTable.getValue(rowIndex, "AI" + k));
            }
          }
        }

        // Default ordering is applied first, and any sort the user requested is applied after it.
        FinanceUtil.defSortOutInvoDepo(getBeId(), myTable);
        MacBeanUtil.sortlookupData(event, myTable);
      }
    } else if ("depoPo".equals(lookupType)) {
      String tranType = "po";

      SqlTable lastDepoBalTable = (SqlTable) getVariable("lastDepoBalTable");
      TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(lastDepoBalTable) {
        @Override
        public String getIndexKey() {
          return src.getValueStr(srcRow, "sTranType") + "~^~" + src.getValueStr(srcRow, "sTranId");
        }
      };
      footerIndex.action();
      SqlTable myTable = (SqlTable) event.getSource();

      if (myTable != null && myTable.size() > 0) {
        myTable.addField(new SqlTableField("sTranId", Long.class));
        myTable.addField(new SqlTableField("sTranType", String.class));
        myTable.addField(new SqlTableField("sTranTypeMess", String.class));
        myTable.addField(new SqlTableField("sTranCode", String.class));
        myTable.addField(new SqlTableField("AIId", Long.class));
        myTable.addField(new SqlTableField("AIType", String.class));
        myTable.addField(new SqlTableField("AICode", String.class));
        myTable.addField(new SqlTableField("curId", Long.class));
        myTable.addField(new SqlTableField("curCode", String.class));
        myTable.addField(new SqlTableField("rate", Double.class));
        myTable.addField(new SqlTableField("bal", Double.class));
        myTable.addField(new SqlTableField("balAmt", Double.class));
        myTable.addField(new SqlTableField("virDeptId", Long.class));
        myTable.addField(new SqlTableField("virDeptCode", String.class));
        myTable.addField(new SqlTableField("virDeptDesc", String.class));
        for (int i = 1; i <= myTable.size(); i++) {
          long curId = myTable.getLong(i, "id");
          int rowIndex = footerIndex.seek(tranType + "~^~" + curId);
          if (rowIndex > 0) {
            myTable.setValue(i, "sTranId", lastDepoBalTable.getLong(rowIndex, "sTranId"));
            myTable.setValue(i, "sTranType", lastDepoBalTable.getString(rowIndex, "sTranType"));
            myTable.setValue(i, "sTranTypeMess", getSTranTypeMess(
                lastDepoBalTable.getString(rowIndex, "sTranType")));
            myTable.setValue(i, "sTranCode", lastDepoBalTable.getString(rowIndex, "code"));
            myTable.setValue(i, "AIId", lastDepoBalTable.getLong(rowIndex, "AIId"));
            // Deposit-balance rows always come from vendors here, so AIType is fixed rather than
            // read from the cache.
            myTable.setValue(i, "AIType", "ven");
            myTable.setValue(i, "AICode", getLookupDto("ven", lastDepoBalTable
                .getLong(rowIndex, "AIId")).getCode());
            myTable.setValue(i, "curId", lastDepoBalTable.getLong(rowIndex, "curId"));
            myTable.setValue(i, "curCode", lastDepoBalTable.getString(rowIndex, "curCode"));
            myTable.setValue(i, "rate", lastDepoBalTable.getValue(rowIndex, "rate"));
            myTable.setValue(i, "bal", lastDepoBalTable.getValue(rowIndex, "bal"));
            myTable.setValue(i, "balAmt", lastDepoBalTable.getValue(rowIndex, "balAmt"));
            myTable.setValue(i, "virDeptId", lastDepoBalTable.getValue(rowIndex, "virDeptId"));
            myTable.setValue(i, "virDeptCode", lastDepoBalTable.getValue(rowIndex, "virDeptCode"));
            myTable.setValue(i, "virDeptDesc", lastDepoBalTable.getValue(rowIndex, "virDeptDesc"));
          }
        }
      }

      // Runs even when myTable is null or empty, outside the guard above.
      MacBeanUtil.sortlookupData(event, myTable);
    }
  }
}
