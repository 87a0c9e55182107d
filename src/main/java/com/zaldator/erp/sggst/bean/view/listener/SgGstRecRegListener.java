/*
 * Extends the GST footer listener for a receipt register view with three tables: recregt holds
 * source transactions, and recregdbt and recregdepo are linked to them. Table listeners added at
 * controller initialisation respond to lookups. Choosing an account on recregdbt fills its tax
 * code. Choosing a source transaction on recregt stores that row's document code, then copies the
 * comma-joined codes of all recregt rows into every recregdbt and recregdepo row. lookupParameter
 * records which field the lookup came from, so the recregt listener acts only after an sTranId
 * lookup. Newly defaulted recregdbt and recregdepo rows receive the same joined list.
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
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;

import java.io.Serializable;
import java.util.Date;

import javax.faces.component.UIComponent;

public class SgGstRecRegListener extends SgGstFooterListener {
  /**
   * Set by lookupParameter to "accId" or "sTranId" for the latest lookup, otherwise ""; the inner
   * table listeners read it through the enclosing instance.
   */
  private String lastLookupType = "";

  @Override
  public void controllerInitialized(ViewController rootController) {
    super.controllerInitialized(rootController);

    // A table may be absent from the view, so each listener is added only when its model exists.
    EditTableModel tableModel = getTableModel("recregdbt");
    if (tableModel != null) {
      tableModel.addListener(new SgGstRecregdbtTableListener());
    }
    tableModel = getTableModel("recregt");
    if (tableModel != null) {
      tableModel.addListener(new SgGstRecregtTableListener());
    }
  }

  public void lookupParameter(LookupDecorateEvent event) {
    StParameter param = (StParameter) event.getSource();
    String compId = event.getComponentId();
    // Cleared first so that a lookup from any other component or field leaves no stale type.
    lastLookupType = "";

    if (compId.equals("recregdbt")) {
      if (event.getLookupAction().getFrom().equals("accId")) {
        lastLookupType = "accId";
      } else {
        lastLookupType = "";
      }
    } else if (compId.equals("recregdepo")) {
      if (event.getLookupAction().getFrom().equals("sTranId")) {
        lastLookupType = "sTranId";
      } else {
        lastLookupType = "";
      }
    } else if (event.getComponentId().equals("recregt")) {
      if (event.getLookupAction().getFrom().equals("sTranId")) {
        lastLookupType = "sTranId";
      } else {
        lastLookupType = "";
      }
    }
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    final UIComponent component = vce.getComponent();
    final String comId = component.getId();

    if (VatUtil.isVatEnabled(getBeId()) && component instanceof EditTable) {
      EditTable eTable = (EditTable) vce.getComponent();
      String tableName = eTable.getTableName();
      String columnName = eTable.getCellColumnName();
      EditTableModel tableModel = getTableModel(tableName);
      int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

      if (comId.equals("recregdbt")
          || comId.equals("recregdepo")
          || comId.equals("recregt")) {
        // no mapping values
      }
    }
  }

  @Override
  public void footerDefault(String tableName, int rowIndex) {
    super.footerDefault(tableName, rowIndex);

    // Joins the recregt codes, skipping empty ones, so codes A, empty and B give "A,B". The new
    // row is changed only when at least one code exists; otherwise it keeps whatever the
    // superclass defaulted.
    if (MacUtil.isIn(tableName, new String[]{"recregdbt", "recregdepo"})) {
      SqlTable recregt = getEntity().getData("recregt");
      StringBuilder srcDocStr = new StringBuilder();

      for (final Integer rowId : recregt) {
        int row = rowId;
        if (StringLib.isNotEmpty(recregt.getString(row, "iafSrcDocId"))) {
          if (srcDocStr.length() > 0) {
            srcDocStr.append(",");
          }
          srcDocStr.append(recregt.getString(row, "iafSrcDocId"));
        }
      }

      if (srcDocStr.length() > 0) {
        SqlTable tarTable = getEntity().getData(tableName);
        tarTable.setString(rowIndex, "iafSrcDocId", srcDocStr.toString());
      }
    }
  }

  /**
   * After a lookup fills a recregdbt row, and only when the entity requires tax codes, sets that
   * row's taxCodeId from its chosen accId and the header date tDate.
   */
  protected class SgGstRecregdbtTableListener implements TableActionListener, Serializable {
    private static final long serialVersionUID = 1L;

    public void assignedLookupData(String tableName, int tarIndex, SqlTable lookupResult, int rowIndex) {
      if (tableName.equals("recregdbt") && VatUtil.isRequireTaxCode(getBeId())) {
        SqlTable dbtTable = getEntity().getData("recregdbt");

        dbtTable.setLong(tarIndex, "taxCodeId", SgGstUtil.getTaxCodeId(getBeId(),
            dbtTable.getLong(tarIndex, "accId"),
            (Date) getMainData().getObject(1, "tDate")));
      }
    }
  }

  protected class SgGstRecregtTableListener implements TableActionListener, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Resolves the looked-up record's id, taken from row rowIndex of lookupResult, together with
     * the target row's sTranType. If a DTO is found, its code becomes that row's iafSrcDocId;
     * otherwise the row keeps its previous value.
     */
    public void assignedLookupData(String tableName, int tarIndex, SqlTable lookupResult, int rowIndex) {
      if (tableName.equals("recregt")
          && lastLookupType.equals("sTranId")) {
        SqlTable recregt = getEntity().getData("recregt");

        String sTranType = recregt.getString(tarIndex, "sTranType");
        StLookupDto dto = StLookupLib.getDto(sTranType, lookupResult.getLong(rowIndex, "id"));
        if (dto != null) {
          recregt.setString(tarIndex, "iafSrcDocId", dto.getCode());
        }

        SqlTable recregdbt = getEntity().getData("recregdbt");
        SqlTable recregdepo = getEntity().getData("recregdepo");
        StringBuilder srcDocStr = new StringBuilder();

        for (final Integer rowId : recregt) {
          int row = rowId;
          if (StringLib.isNotEmpty(recregt.getString(row, "iafSrcDocId"))) {
            if (srcDocStr.length() > 0) {
              srcDocStr.append(",");
            }
            srcDocStr.append(recregt.getString(row, "iafSrcDocId"));
          }
        }

        // Every recregdbt and recregdepo row is overwritten with the same list; if no recregt row
        // has a code, those rows are left unchanged.
        if (srcDocStr.length() > 0) {
          for (final Integer rowId : recregdbt) {
            int row = rowId;
            recregdbt.setString(row, "iafSrcDocId", srcDocStr.toString());
          }
          for (final Integer rowId : recregdepo) {
            int row = rowId;
            recregdepo.setString(row, "iafSrcDocId", srcDocStr.toString());
          }
        }
      }
    }
  }
}
