/*
 * When a lookup fills a pexpt row and VatUtil.isRequireTaxCode holds for getBeId(), sets that
 * row's taxCodeId from its accId and the header's tDate. controllerInitialized registers the
 * listener only if the pexpt table model exists.
 */
package com.zaldator.erp.sggst.bean.view.listener;

import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.sggst.share.util.SgGstUtil;
import com.zaldator.erp.vat.share.util.VatUtil;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;

import java.io.Serializable;
import java.util.Date;

public class SgGstPexpListener extends SgGstFooterListener {
  @Override
  public void controllerInitialized(ViewController rootController) {
    super.controllerInitialized(rootController);
    EditTableModel tableModel = getTableModel("pexpt");
    if (tableModel != null) {
      tableModel.addListener(new SgGstTaxCodeTableListener());
    }
  }

  protected class SgGstTaxCodeTableListener implements TableActionListener, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The tax code depends on both the account and the transaction date, which is read from header
     * row 1 and cast to Date.
     */
    @Override
    public void assignedLookupData(String tableName, int tarIndex, SqlTable rSqlTable, int rIndex) {
      if(tableName.equals("pexpt") && VatUtil.isRequireTaxCode(getBeId())) {
        SqlTable t = getEntity().getData("pexpt");
        t.setLong(tarIndex, "taxCodeId",
                SgGstUtil.getTaxCodeId(getBeId(), t.getLong(tarIndex, "accId"),
                        (Date)getMainData().getObject(1, "tDate")));
      }
    }
  }
}
