/*
 * Fills tax codes and source-document references across the payregt, payregdbt and payregdepo
 * tables. lookupParameter records in lastLookupType which lookup is starting, and the payregt
 * lookup listener acts only when that was an sTranId lookup, so the two calls must come in that
 * order. When a payregt transaction is chosen, its document code is stored on that row, and the
 * comma-joined codes of all payregt rows are written to every payregdbt and payregdepo row.
 * footerDefault gives newly defaulted rows of those two tables the same joined value. Account
 * lookups in payregdbt take a tax code derived from the account and the transaction date when one
 * is required.
 */
package com.zaldator.erp.sggst.bean.view.listener;

import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.sggst.share.util.SgGstUtil;
import com.zaldator.erp.vat.share.util.VatUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;

import java.io.Serializable;
import java.util.Date;

public class SgGstPayRegListener extends SgGstFooterListener {

  /**
   * Written by lookupParameter and read by SgGstPayregtTableListener; an empty value means the
   * current lookup needs no source-document handling.
   */
  private String lastLookupType = "";

  @Override
  public void controllerInitialized(ViewController rootController) {
    super.controllerInitialized(rootController);
    EditTableModel tableModel = getTableModel("payregdbt");
    if (tableModel != null) {
      tableModel.addListener(new SgGstPayRegListener.SgGstPayregdbtTableListener());
    }
    tableModel = getTableModel("payregt");
    if (tableModel != null) {
      tableModel.addListener(new SgGstPayRegListener.SgGstPayregtTableListener());
    }
  }

  public void lookupParameter(LookupDecorateEvent event) {
    StParameter param = (StParameter) event.getSource();
    String compId = event.getComponentId();

    // Reset first so that an unlisted component or source column leaves the flag empty instead of
    // keeping the previous lookup's value.
    lastLookupType = "";

    if (compId.equals("payregdbt")) {
      if (event.getLookupAction().getFrom().equals("accId")) {
        lastLookupType = "accId";
      } else {
        lastLookupType = "";
      }
    } else if (compId.equals("payregdepo")) {
      if (event.getLookupAction().getFrom().equals("sTranId")) {
        lastLookupType = "sTranId";
      } else {
        lastLookupType = "";
      }
    } else if (event.getComponentId().equals("payregt")) {
      if (event.getLookupAction().getFrom().equals("sTranId")) {
        lastLookupType = "sTranId";
      } else {
        lastLookupType = "";
      }
    }
  }

  @Override
  public void footerDefault(String tableName, int rowIndex) {
    super.footerDefault(tableName, rowIndex);

    // Only payregdbt and payregdepo rows take the joined source reference; other tables get just
    // the base defaults.
    if (MacUtil.isIn(tableName, new String[]{"payregdbt", "payregdepo"})) {
      SqlTable payregt = getEntity().getData("payregt");
      StringBuilder srcDocStr = new StringBuilder();
      // Walks payregt row indexes and joins the non-empty iafSrcDocId values with commas; rows
      // holding "A1", "" and "B2" give "A1,B2".
      for (int i : payregt) {
        if (StringLib.isNotEmpty(payregt.getString(i, "iafSrcDocId"))) {
          if (srcDocStr.length() > 0) {
            srcDocStr.append(",");
          }
          srcDocStr.append(payregt.getString(i, "iafSrcDocId"));

        }
      }

      // With no source documents, the new row keeps whatever iafSrcDocId the base default left.
      if (srcDocStr.length() > 0) {
        SqlTable tarTable = getEntity().getData(tableName);
        tarTable.setString(rowIndex, "iafSrcDocId", srcDocStr.toString());
      }
    }
  }


  protected class SgGstPayregdbtTableListener implements TableActionListener, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * After a payregdbt lookup, sets taxCodeId from the row's accId and the header tDate, but only
     * when a tax code is required.
     */
    @Override
    public void assignedLookupData(String tableName, int tarIndex, SqlTable rSqlTable, int rIndex) {
      if (tableName.equals("payregdbt") && VatUtil.isRequireTaxCode(getBeId())) {
        SqlTable t = getEntity().getData("payregdbt");
        t.setLong(tarIndex, "taxCodeId",
                SgGstUtil.getTaxCodeId(getBeId(), t.getLong(tarIndex, "accId"),
                        (Date) getMainData().getObject(1, "tDate")));
      }
    }
  }

  protected class SgGstPayregtTableListener implements TableActionListener, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public void assignedLookupData(String tableName, int tarIndex, SqlTable rSqlTable, int rIndex) {
      // Combined with the flag, this limits the work to transaction lookups on payregt.
      if (tableName.equals("payregt") && lastLookupType.equals("sTranId")) {
        SqlTable payregt = getEntity().getData("payregt");
        String sTranType = payregt.getString(tarIndex, "sTranType");
        // The document is resolved from the row's sTranType and the id of the chosen lookup row;
        // with no match, the row keeps its previous iafSrcDocId, but the joined list below is
        // still rebuilt.
        StLookupDto dto = StLookupLib.getDto(sTranType, rSqlTable.getLong(rIndex, "id"));
        if(dto != null) {
          payregt.setString(tarIndex, "iafSrcDocId", dto.getCode());
        }

        SqlTable payregdbt = getEntity().getData("payregdbt");
        SqlTable payregdepo = getEntity().getData("payregdepo");
        // The join runs over all payregt rows, so it includes the code just stored along with
        // those of the other rows.
        StringBuilder srcDocStr = new StringBuilder();
        for (int i : payregt) {
          if (StringLib.isNotEmpty(payregt.getString(i, "iafSrcDocId"))) {
            if (srcDocStr.length() > 0) {
              srcDocStr.append(",");
            }
            srcDocStr.append(payregt.getString(i, "iafSrcDocId"));
          }
        }

        // Every payregdbt and payregdepo row is overwritten with the same list; if no payregt row
        // has a code, those rows are left as they were.
        if (srcDocStr.length() > 0) {
          for (int i : payregdbt) {
            payregdbt.setString(i, "iafSrcDocId", srcDocStr.toString());
          }
          for (int i : payregdepo) {
            payregdepo.setString(i, "iafSrcDocId", srcDocStr.toString());
          }
        }
      }
    }
  }
}
