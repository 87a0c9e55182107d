package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.view.MacAcCalcModuleBean;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.ac.share.util.BsFlowAccUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acMultiRec")
@ViewScoped
public class MultiRecBean extends MacAcCalcModuleBean {

  private int selectedDebtorRow = 0;

  private long selectedDebtorId = 0;
  private String selectedAIType = "";
  private SqlTable subFTDepoUsed = new SqlTable();

  private SqlTable subFTInvSetDepoRec = new SqlTable();

  public void assign_depoUsedFooter(
          SqlTable lookupResult, int rowIndex, String applyAIType, long applyAIId, long applyVirDeptId) {
    boolean useUI = false;
    EditTable eTable = null;
    SqlTable footer = new SqlTable();
    if (lookupResult != null && lookupResult.size() > 0) {
      // Writing straight into the on-screen deposit footer is only done when the lookup belongs to
      // the debtor currently selected in the debtor grid; any other debtor's rows go into the
      // stored deposit table instead, so the visible footer never shows another debtor's deposits.
      if (applyAIType.equals(selectedAIType) && selectedDebtorId == applyAIId) {
        useUI = true;
        eTable = (EditTable) WebUtil.findComponent("subFTDepoUsed");
        footer = subFTDepoUsed;
      } else {
        footer = getDepo();
      }
      // Duplicate checking runs before any row is written, against both the stored deposit table
      // and the on-screen footer, so one lookup cannot add a deposit that is already listed.
      checkDuplicated(getDepo(), subFTDepoUsed, lookupResult, footer, rowIndex);
      // SqlTable rows are 1-based, so the loop runs from 1 to size inclusive.
      for (int i = 1; i <= lookupResult.size(); i++) {
        if (VirDeptUtil.enableVirDept(getBeId()) && lookupResult.isFieldExist("virDeptId")) {
          if (FinanceUtil.useVirDeptDepo(getBeId())) {
            // When deposits are tracked per virtual department, lookup rows from a different
            // department than the applying debtor are skipped, and no row is added for them.
            if (lookupResult.getLong(i, "virDeptId") != applyVirDeptId) {
              continue;
            }
          } else if (selectedDebtorRow > 0 && selectedDebtorRow <= getDebtorDetails().size()
                  && applyVirDeptId == 0l) {
            applyVirDeptId = lookupResult.getLong(i, "virDeptId");
            getDebtorDetails().setValue(selectedDebtorRow, "virDeptId", applyVirDeptId);
            EditTable fTable = (EditTable) WebUtil.findComponent("multirecdebtor");
            if (fTable != null) {
              fTable.fireTableRowUpdate(getTableModel("multirecdebtor").getRowId(selectedDebtorRow));
              MacWebUtil.partialUpdateEditTable(fTable);
            }
          }
        }
        // The first lookup row fills the row the user picked, given by rowIndex. Each later row
        // gets a new row, added through the grid event when the footer is on screen so the grid
        // and its model stay in step.
        if (i != 1) {
          if (useUI) {
            boolean flag = getTableModel("subFTDepoUsed").triggerTableEvent(
                    eTable,
                    TableAction.ActionType.addRow);
            // If the grid rejects the add-row event, that lookup row is dropped and the loop goes
            // on to the next one.
            if (!flag) {
              continue;
            }
            rowIndex = eTable.getNewIndex();
          } else {
            rowIndex = footer.addRow();
          }
        }
        footer.setValue(rowIndex, "sTranType", lookupResult.getValue(i, "sTranType"));
        footer.setValue(rowIndex, "sTranTypeMess", lookupResult.getString(i, "sTranTypeMess"));
        footer.setValue(rowIndex, "sTranVirDeptId", lookupResult.getLong(i, "virDeptId"));
        footer.setValue(rowIndex, "sTranId", lookupResult.getValue(i, "sTranId"));
        footer.setValue(rowIndex, "sorId", lookupResult.getValue(i, "sorId"));
        footer.setValue(rowIndex, "refType", lookupResult.getValue(i, "refType"));
        footer.setValue(rowIndex, "refTypeMess", lookupResult.getValue(i, "refTypeMess"));
        footer.setValue(rowIndex, "lot", lookupResult.getValue(i, "lot"));
        footer.setValue(rowIndex, "AIType", lookupResult.getValue(i, "AIType"));
        footer.setValue(rowIndex, "AIId", lookupResult.getValue(i, "AIId"));
        String aiName = "";
        // The lookup's own description is preferred. The name is looked up by AI type and id only
        // when the lookup has no AIDesc column.
        if (lookupResult.isFieldExist("AIDesc")) {
          aiName = lookupResult.getString(i, "AIDesc");
        } else {
          aiName = getDebtorName(AITypeUtil.getAIType(lookupResult.getString(i, "AIType")).getModule(),
                  lookupResult.getLong(i, "AIId"));
        }
        footer.setValue(rowIndex, "AIName", aiName);
        footer.setValue(rowIndex, "applyAIId", applyAIId);
        footer.setValue(rowIndex, "applyAIName", getDebtorName(applyAIType, applyAIId));
        footer.setValue(rowIndex, "applyVirDeptId", applyVirDeptId);
        footer.setValue(rowIndex, "invDate", lookupResult.getValue(i, "tDate"));
        footer.setValue(rowIndex, "curId", lookupResult.getValue(i, "curId"));
        // "rate" is the current exchange rate for the deposit currency, while "depositRate" keeps
        // the rate carried on the deposit itself.
        footer.setValue(rowIndex, "rate", getRate(lookupResult.getLong(i, "curId")));
        footer.setValue(rowIndex, "depositRate", lookupResult.getValue(i, "rate"));
        footer.setValue(rowIndex, "depoReceived", lookupResult.getValue(i, "amt"));
        footer.setValue(rowIndex, "depoUsed", lookupResult.getValue(i, "bal"));
        footer.setValue(rowIndex, "depoBal", lookupResult.getValue(i, "balAmt"));
        for (int j = 1; j <= ErpStaticVar.AICode.numAICode; j++) {
          footer.setValue(rowIndex, "AI" + j, lookupResult.getValue(i, "AI" + j));
        }
        // New rows start with nothing applied; the user enters the amount to use.
        footer.setValue(rowIndex, "depoAmt", 0);
        footer.setValue(rowIndex, "domDepoAmt", 0);
        String sTranLookup = BsFlowAccUtil.getDepUtilisedLookupType(getModule(),
                lookupResult.getString(i, "sTranType"));
        setLookupShow(true, sTranLookup, lookupResult, i, "sTran");
        String sorLookup = BsFlowAccUtil.getDepositLookupType(getModule(), lookupResult.getString(i, "refType"));
        setLookupShow(true, sorLookup, lookupResult, i, "sor");
        String AILookup = AITypeUtil.getAIType(lookupResult.getString(i, "AIType")).getFooterLookupType();
        setLookupShow(true, AILookup, lookupResult, i, "AI");
        // Only the on-screen grid model gets the lookup data copied in, so its lookup display
        // fields match the row just filled.
        if (useUI) {
          getTableModel("subFTDepoUsed").assignedLookupData(
                  eTable.getTableName(),
                  rowIndex,
                  lookupResult,
                  i);
        }
      }
    }
    // Runs even when the lookup is empty or null, so every debtor used in the footers has a row in
    // the debtor grid.
    genDebtorDetails();
  }

  //recalculate the o/s amount for deposit received
  public void reloadOsDepoBalance() {
    SqlTable multirecdepo = getDepo();
    if (multirecdepo != null && multirecdepo.size() > 0) {
      // The five key columns of each deposit row are packed into XML so the receipts can be loaded
      // again in one call.
      String orderList = MacXMLUtil.buildXmlString(multirecdepo,
              new String[]{"sTranType", "sTranId", "refType", "sorId", "lot"},
              new String[]{"sTranType", "sTranId", "refType", "sorId", "lot"});
      SqlTable orderInfo = load_depositReceipt(orderList, false);
      if (orderInfo != null && orderInfo.size() > 0) {
        for (int i = 1; i <= multirecdepo.size(); i++) {
          // Rows with no source transaction are skipped; they are blank rows with nothing to
          // refresh.
          if (multirecdepo.getLong(i, "sTranId") != 0) {
            // The match uses four keys and leaves out sTranType, though all five are sent in the
            // load request.
            int rec = MacSqlTableLib.seek(
                    orderInfo,
                    new String[]{"sTranId", "refType", "sorId", "lot"},
                    multirecdepo,
                    i);
            // Rows with no match in the reloaded data keep their old received, used, balance and
            // date values.
            if (rec != -1) {
              String sTranLookup = BsFlowAccUtil.getDepUtilisedLookupType(
                      getModule(),
                      multirecdepo.getString(i, "sTranType")
              );
              String sorLookup = BsFlowAccUtil.getDepositLookupType(
                      getModule(),
                      multirecdepo.getString(i, "refType")
              );
              setLookupShow(true, sTranLookup, orderInfo, rec, "sTran");
              setLookupShow(true, sorLookup, orderInfo, rec, "sor");
              multirecdepo.setValue(i, "depoReceived", orderInfo.getValue(rec, "amt"));
              multirecdepo.setValue(i, "depoUsed", orderInfo.getValue(rec, "bal"));
              multirecdepo.setValue(i, "depoBal", orderInfo.getValue(rec, "balAmt"));
              multirecdepo.setValue(i, "invDate", orderInfo.getValue(rec, "tDate"));
            }
          }
        }
      }
    }
  }

  private void reload_AIName(String targetTableName, String AIIdFieldName, String AITypeFieldName, String targetField) {
    SqlTable targetTable = getEntity().getData(targetTableName);
    reload_AIName(targetTable, AIIdFieldName, AITypeFieldName, targetField);
  }

  /**
   * Refreshes the display name column on every row from its AI type and the chosen id column. Null
   * or empty tables are left alone.
   */
  private void reload_AIName(SqlTable footer, String AIIdFieldName, String AITypeFieldName, String targetField) {
    if (footer != null && footer.size() > 0) {
      for (int i = 1; i <= footer.size(); i++) {
        long AIId = footer.getLong(i, AIIdFieldName);
        String AIType = footer.getString(i, AITypeFieldName);
        footer.setValue(i, targetField, getDebtorName(AIType, AIId));
      }
    }
  }

  private void reload_allAIName() {
    reload_AIName("multirect", "AIId", "AIType", "AIName");
    // Settlement and apply names are read with the row's own AIType, so a settled or applying
    // debtor is assumed to share the row's AI type.
    reload_AIName("multirect", "settleAIId", "AIType", "settleAIName");
    reload_AIName("multirecdepo", "AIId", "AIType", "AIName");
    reload_AIName("multirecdepo", "applyAIId", "AIType", "applyAIName");
    reload_AIName("multirecdebtor", "AIId", "AIType", "AIName");
  }


  // Returns true if any settlement or deposit row, other than the given one, still refers to the debtor
    public boolean checkNeedAI(String aiType, long aiId, long virDeptId, String tableName, int rowIndex) {

        boolean needAI = false;
        SqlTable multirect = getMainFooter();
        if (multirect != null && multirect.size() > 0) {
            // The search stops at the first match. The row given by tableName and rowIndex is left
            // out, so a row being changed or deleted does not count itself.
            for (int i = 1; i <= multirect.size() && !needAI; i++) {
                if (("multirect".equals(tableName) && i == rowIndex)) {
                    continue;
                }

                if (multirect.getString(i, "AIType").equals(aiType)
                        && multirect.getLong(i, "settleAIId") == aiId
                        && multirect.getLong(i, "settleVirDeptId") == virDeptId) {
                    needAI = true;
                }
            }
        }

        SqlTable multirecdepo = getDepo();
        if (multirecdepo != null && multirecdepo.size() > 0) {
            for (int i = 1; i <= multirecdepo.size() && !needAI; i++) {
                if (("multirecdepo".equals(tableName) && i == rowIndex)) {
                    continue;
                }

                if (multirecdepo.getString(i, "AIType").equals(aiType)
                        && multirecdepo.getLong(i, "applyAIId") == aiId
                        && multirecdepo.getLong(i, "applyVirDeptId") == virDeptId) {
                    needAI = true;
                }
            }
        }
        return needAI;
    }


    // Returns the row index of the debtor with the given type, id and virDeptId, or -1 if not found
    private int getAIRowIndex(String aiType, long aiId, long virDeptId) {
        SqlTable multirecdebtor = getDebtorDetails();
        if (multirecdebtor != null) {
            // The key joins type, id and virtual department with a separator so that different
            // combinations cannot produce the same key.
            final String sep = "~^~";
            TableStaticIndexAdapter aiTableIndex = new TableStaticIndexAdapter(multirecdebtor) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "AIType") + sep + src.getValueStr(srcRow, "AIId") + sep
                            + src.getValueStr(srcRow, "virDeptId");
                }
            };
            // The index is built again from the current debtor rows on every call, so it never
            // holds stale rows.
            aiTableIndex.action();
            return aiTableIndex.seek(aiType + sep + aiId + sep + virDeptId);
        }
	  return -1;
	}

    // 根据debtor的类型，id，virdeptId 判断是否存在于debtor 表中，若存在返回true；
    public boolean isAIExists(String aiType, long aiId, long virDeptId) {
        boolean isExists = false;
        // Id 0 means no debtor. When virtual departments are on, a row with id 0 still counts if
        // it has a department.
        if (!VirDeptUtil.enableVirDept(getBeId()) && aiId == 0) {
            return false;
        }
        if (VirDeptUtil.enableVirDept(getBeId()) && aiId == 0 && virDeptId == 0) {
            return false;
        }
        // A result of 0 or less, including -1 for not found, counts as not existing.
        if (getAIRowIndex(aiType, aiId, virDeptId) > 0) {
            isExists = true;
        }
        return isExists;
	}

  public void addDebtorDetails(String aiType, long aiId, String AIName, long virDeptId) {
    // Does nothing for id 0 or for a debtor that is already listed, so calling it again is
    // harmless.
    if (aiId != 0
            && !isAIExists(aiType, aiId, virDeptId)) {
        SqlTable multirecdebtor = getDebtorDetails();
        // The last blank row is reused before a new one is added, so the spare blank row at the
        // end gets filled instead of piling up.
        int rec = getLastBlankRowIndex(multirecdebtor, "AIId");
        if (rec <= 0) {
            EditTable eTable = (EditTable) WebUtil.findComponent("multirecdebtor");
            boolean flag = getTableModel("multirecdebtor").triggerTableEvent(eTable, TableAction.ActionType.addRow);
            // If the grid refuses to add a row, the debtor is not added.
            if (!flag) {
                return;
            }
            rec = eTable.getNewIndex();
        }
        multirecdebtor.setValue(rec, "AIType", aiType);
        multirecdebtor.setLong(rec, "AIId", aiId);
		multirecdebtor.setLong(rec, "virDeptId", virDeptId);
		multirecdebtor.setString(rec, "AIName", AIName);
		MacWebUtil.reloadEditTable("multirecdebtor");
	}
  }

  private int getLastBlankRowIndex(SqlTable table, String pkLongField) {
    if (table != null && table.size() > 0) {
      // The search runs from the bottom up, so the blank row nearest the end is found. It returns
      // -1 for a null or empty table.
      for (int i = table.size(); i > 0; i--) {
        if (table.getLong(i, pkLongField) == 0) {
          return i;
        }
      }
    }
    return -1;
  }

  private void deleteDebtorDetails(String AIType, long AIId, long virDeptId) {
    SqlTable multirecdebtor = getDebtorDetails();
    if (multirecdebtor != null && multirecdebtor.size() > 0) {
      for (int i = 1; i <= multirecdebtor.size(); i++) {
        // Only the first row matching type, id and department is removed.
        if (multirecdebtor.getLong(i, "AIId") == AIId
                && multirecdebtor.getString(i, "AIType").equals(AIType)
                && multirecdebtor.getLong(i, "virDeptId") == virDeptId) {
          multirecdebtor.deleteRow(i);
          break;
        }
      }
    }
    MacWebUtil.reloadEditTable("multirecdebtor");
  }

  /**
   * Every settling debtor from the settlement footer and every applying debtor from the deposit
   * footer is made sure to have a row in the debtor grid.
   */
  private void genDebtorDetails() {
    if (subFTInvSetDepoRec != null && subFTInvSetDepoRec.size() > 0) {
      for (int i = 1; i <= subFTInvSetDepoRec.size(); i++) {
        addDebtorDetails(
                subFTInvSetDepoRec.getString(i, "AIType"),
                subFTInvSetDepoRec.getLong(i, "settleAIId"),
                subFTInvSetDepoRec.getString(i, "settleAIName"),
                subFTInvSetDepoRec.getLong(i, "settleVirDeptId"));
      }
    }

    if (subFTDepoUsed != null && subFTDepoUsed.size() > 0) {
      for (int i = 1; i <= subFTDepoUsed.size(); i++) {
        addDebtorDetails(
                subFTDepoUsed.getString(i, "AIType"),
                subFTDepoUsed.getLong(i, "applyAIId"),
                subFTDepoUsed.getString(i, "applyAIName"),
                subFTDepoUsed.getLong(i, "applyVirDeptId"));
      }
    }
    MacWebUtil.reloadEditTable("multirecdebtor");
  }

  private void updateAllDebtorDetails() {
    updateAllDebtorDetails(true);
  }

  private void updateAllDebtorDetails(boolean reloadTable) {
    // Blank type with id 0 and department 0 is passed only to fill the parameters; with
    // isUpdateAll set to true every row is recalculated. No blank row is added here.
    updateDebtorDetails("", 0, 0, true, false, reloadTable);
  }

  private void updateDebtorDetails(String AIType, long AIId, long virDeptId) {
    updateDebtorDetails(AIType, AIId, virDeptId, false);
  }

  private void updateDebtorDetails(String AIType, long AIId, long virDeptId, boolean isUpdateAll) {
    updateDebtorDetails(AIType, AIId, virDeptId, isUpdateAll, true);
  }

  private void updateDebtorDetails(String AIType, long AIId, long virDeptId, boolean isUpdateAll, boolean autoAddBlankRow) {
    updateDebtorDetails(AIType, AIId, virDeptId, isUpdateAll, autoAddBlankRow, true);
  }

  private void updateDebtorDetails(String AIType, long AIId, long virDeptId, boolean isUpdateAll, boolean autoAddBlankRow, boolean reloadTable) {
    SqlTable multirecdebtor = getDebtorDetails();
    // With rate fixed at 1, the divisions below leave the amounts as they are; they are only
    // rounded to the amount's decimal places.
    double rate = 1;
    EditTable eTable = (EditTable) WebUtil.findComponent("multirecdebtor");
    // Called with isUpdateAll false, only the row matching type, id and department is
    // recalculated.
    for (int i = 1; i <= multirecdebtor.size(); i++) {
      long curAIId = multirecdebtor.getLong(i, "AIId");
      String curAIType = multirecdebtor.getString(i, "AIType");
      long curVirDeptId = multirecdebtor.getLong(i, "virDeptId");
      if (isUpdateAll || ((curAIId == AIId) && curAIType.equals(AIType)
              && curVirDeptId == virDeptId)) {
        multirecdebtor.setDouble(i, "ttlDrAmt", MathLib.round(calDbtAmt(
                "debit",
                curAIType,
                curAIId,
                curVirDeptId
        ) / rate, getAmtDecimal()));
        multirecdebtor.setDouble(i, "ttlCrAmt", MathLib.round(calDbtAmt(
                "credit",
                curAIType,
                curAIId,
                curVirDeptId
        ) / rate, getAmtDecimal()));
        multirecdebtor.setDouble(i, "ttlSetAmt", MathLib.round(calDebtorSettledAmt(
                curAIType,
                curAIId,
                curVirDeptId) / rate, getAmtDecimal()));
        multirecdebtor.setDouble(i, "ttlEDiscAmt", MathLib.round(calDebtorEDiscAmt(
                curAIType,
                curAIId,
                curVirDeptId) / rate, getAmtDecimal()));
        multirecdebtor.setDouble(i, "retAmt", MathLib.round(calDebtorReceivedAmt(
                curAIType,
                curAIId,
                curVirDeptId) / rate, getAmtDecimal()));
        multirecdebtor.setDouble(i, "depoUsed", MathLib.round(calDebtorDepoAppliedAmt(
                curAIType,
                curAIId,
                curVirDeptId) / rate, getAmtDecimal()));
        // diffAmt is stored without the rounding applied to the other totals.
        multirecdebtor.setDouble(i, "diffAmt", calDebtorDebitAmt(
                curAIType,
                curAIId,
                curVirDeptId));
		if (reloadTable && eTable != null) {
			eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
		}
	  }
	}
	// only add a blank row when none exists yet
	if (autoAddBlankRow && getLastBlankRowIndex(multirecdebtor, "AIId") <= 0 && eTable != null) {
	  getTableModel("multirecdebtor").triggerTableEvent(eTable, TableAction.ActionType.addRow);
	}
	// Uses a partial grid update when the grid component is found, and falls back to a full reload
	// when it is not.
	if (reloadTable) {
	  if (eTable != null) {
		MacWebUtil.partialUpdateEditTable(eTable);
	  } else {
		MacWebUtil.reloadEditTable("multirecdebtor");
	  }
	}
  }

  private void calSummaryFields() {
    calRecordCount();
  }

  private boolean hasTableData(String type) {
    boolean hasInvoRecord = false;
    SqlTable multirect = getMainFooter();
    // A row counts as data if it has a debtor, a source transaction or a non-zero amount. Blank
    // rows are ignored.
    for (int i = 1; i <= multirect.size(); i++) {
      if (multirect.getLong(i, "AIId") != 0
              || multirect.getLong(i, "sTranId") != 0
              || multirect.getDouble(i, "amt") != 0) {
        hasInvoRecord = true;
        break;
      }
    }

    boolean hasDepoRecord = false;
    SqlTable multirecdepo = getDepo();
    for (int i = 1; i <= multirecdepo.size(); i++) {
      if (multirecdepo.getLong(i, "AIId") != 0
              || multirecdepo.getLong(i, "sTranId") != 0
              || multirecdepo.getDouble(i, "depoAmt") != 0) {
        hasDepoRecord = true;
        break;
      }
    }
    // When this returns true, a confirm dialog has been shown and the clearing is left to the
    // dialog's answer. False means nothing needs to be cleared.
    if ("invoice".equals(type) && hasInvoRecord) {
      WebUtil.askif("cleartableInvoice", CawGlobal.getMess("ce01_core.clearTableData")
              + " <br>"
              + CawGlobal.getMess("ce01_core.wannerContinue"), null);
      return true;
    }
    if ("deposit".equals(type) && hasDepoRecord) {
      WebUtil.askif("cleartableDeposit", CawGlobal.getMess("ce01_core.clearTableData")
              + " <br>"
              + CawGlobal.getMess("ce01_core.wannerContinue"), null);
      return true;
    }
    // A change of virtual department asks for confirmation only when the filled table actually
    // uses the virtual department of its source or deposit.
    if ("virDept".equals(type)
            && ((FinanceUtil.useVirDeptSourceId(getBeId()) && hasInvoRecord)
            || (FinanceUtil.useVirDeptDepo(getBeId()) && hasDepoRecord))) {
      WebUtil.askif("cleartableVirDept", CawGlobal.getMess("ce01_core.clearTableData")
              + " <br>"
              + CawGlobal.getMess("ce01_core.wannerContinue"), null);
      return true;
    }
    return false;
  }

  private void clearTableData(String type) {
    if ("invoice".endsWith(type)) {
      getMainFooter().clear();
      MacWebUtil.reloadEditTable("multirect");
      // One blank row is added again after clearing, so the grid still has a row to type into.
      getMainFooter().addRow();
    } else {
      getDepo().clear();
      MacWebUtil.reloadEditTable("multirecdepo");
      getDepo().addRow();
    }
    // Debtor totals and summary fields are recalculated after clearing, because they are worked
    // out from the table that was just emptied.
    updateAllDebtorDetails();
    calSummaryFields();
  }

  public int getSelectedDebtorRow() {
    return selectedDebtorRow;
  }

  public void setSelectedDebtorRow(int selectedRow) {
    this.selectedDebtorRow = selectedRow;
    // Row 0 means nothing is selected, and the selected debtor fields are reset to id 0, an empty
    // type and department 0.
    if (selectedRow != 0) {
      SqlTable multirecdebtor = getDebtorDetails();
      this.setSelectedDebtorId(multirecdebtor.getLong(selectedRow, "AIId"));
      this.setSelectedAIType(multirecdebtor.getString(selectedRow, "AIType"));
      this.setSelectedDebtorVirDeptId(multirecdebtor.getLong(selectedRow, "virDeptId"));
    } else {
      this.setSelectedDebtorId(0);
      this.setSelectedAIType("");
      this.setSelectedDebtorVirDeptId(0);
    }
  }

  public long getSelectedDebtorId() {
    return selectedDebtorId;
  }

  public void setSelectedDebtorId(long selectedDebtorId) {
    this.selectedDebtorId = selectedDebtorId;
  }

  public String getSelectedAIType() {
    return selectedAIType;
  }

  public void setSelectedAIType(String selectedAIType) {
    this.selectedAIType = selectedAIType;
  }

}
