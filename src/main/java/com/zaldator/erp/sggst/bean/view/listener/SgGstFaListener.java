/*
 * Fills tax codes on the "fadepredbt" rows. After the controller starts, a table listener is
 * attached to that table's model. When a lookup assigns data to a row and the business entity
 * requires tax codes, the row's "taxCodeId" is set from SgGstUtil.getTaxCodeId, using the row's
 * "accId" and the header's "tDate".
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

public class SgGstFaListener extends SgGstFooterListener {
    @Override
    public void controllerInitialized(ViewController rootController) {
        super.controllerInitialized(rootController);

        final EditTableModel tableModel = this.getTableModel("fadepredbt");

        // No listener is attached when the view has no "fadepredbt" table model.
        if (tableModel != null) {
            tableModel.addListener(new SgGstTaxCodeTableListener());
        }
    }

    protected class SgGstTaxCodeTableListener implements TableActionListener, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public void assignedLookupData(final String tableName, final int tarIndex,
                                       final SqlTable lookupResult, final int rowIndex) {
            // Lookups into other tables are ignored. The tax code is read from the row's account
            // as it stands after the lookup, dated by header row 1's "tDate".
            if (tableName.equals("fadepredbt")) {
                if (VatUtil.isRequireTaxCode(getBeId())) {
                    final SqlTable t = SgGstFaListener.this.getEntity().getData("fadepredbt");
                    t.setLong(tarIndex, "taxCodeId", SgGstUtil.getTaxCodeId(getBeId(), t.getLong(tarIndex, "accId"), (Date) SgGstFaListener.this.getMainData().getObject(1, "tDate")));
                }
            }
        }
    }
}
