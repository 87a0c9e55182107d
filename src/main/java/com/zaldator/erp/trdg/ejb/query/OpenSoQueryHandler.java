/*
 * Computes outstanding and over-shipped quantities for each sales order row from a shipment table
 * named by the openso argument. init loads and sorts the shipment rows once and indexes them by
 * hId, proId and lot. pass sums basicShipQty over the matching shipment rows, converts the sum
 * with the ratio of the first match and compares it with the row's qty. A running rowIndex ties
 * the order of passed rows to shipment-row positions.
 */
package com.zaldator.erp.trdg.ejb.query;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.query.QueryRowHandler;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;

public class OpenSoQueryHandler extends QueryRowHandler{
    private TableStaticIndexAdapter shipIndex = null;
    /**
     * Loaded only when the openso argument is present.
     */
    private SqlTable ship = null;
    /**
     * A counter starting at 1 that rises by one per passed row while the index exists. Shipment
     * rows at positions above it are left out of the sum.
     */
    private int rowIndex = 1;

    @Override
    protected void init() {
        if(ship == null){
            if(this.getArgMap().containsKey("openso"))
                ship = this.getSqlResultWithTran("select * from " + this.getArgMap().get("openso"));
            // Sorting must come before indexing, since the row numbers held by the index refer to
            // the sorted order.
            MacSqlTableLib.changeOrder(ship, new String[]{"serialCode", "proCode", "lot", "shipmentDate"});
            shipIndex = new TableStaticIndexAdapter(ship) {
                @Override
                public String getIndexKey() {
                    // The key must be built exactly as in pass, with ^v^ separating hId, proId and
                    // lot.
                    return src.getValue(srcRow, "hId") + "^v^" + src.getValue(srcRow, "proId") + "^v^" + src.getValue(srcRow, "lot");
                }
            };
            shipIndex.action();
        }
    }

    @Override
    protected boolean pass(SqlTable rowData) {
        String indexKey = rowData.getValue(1, "hId") + "^v^" + rowData.getValue(1, "proId") + "^v^" + rowData.getValue(1, "lot");
        // Both values are reset first, so a row with no shipment match reports zero outstanding
        // and zero over.
        rowData.setDouble(1, "outQty", 0);
        rowData.setDouble(1, "overQty", 0);

        if(shipIndex != null){
            Integer[] shipRows = shipIndex.seekMultiple(indexKey);
            double ttlShipQty = 0;
            if(shipRows != null && shipRows.length > 0){
                for(int i=0;i<shipRows.length;i++){
                    // Only shipment rows at positions up to the current rowIndex are counted.
                    if(rowIndex >= shipRows[i])
                        ttlShipQty += ship.getDouble(shipRows[i], "basicShipQty");
                }
                // Divides by ratioN/ratioD taken from the first match. For example, 24 basic units
                // with ratioN 12 and ratioD 1 give 2.
                ttlShipQty = MathLib.round(ttlShipQty / ((double) ship.getInteger(shipRows[0], "ratioN") / ship.getInteger(shipRows[0], "ratioD")), 8);

                rowData.setDouble(1, "ttlShipQty", ttlShipQty);
                // For example, qty 5 with ttlShipQty 2 gives outQty 3, while qty 1 would give
                // overQty 1. An exact match leaves both at zero.
                double outQty = rowData.getDouble(1, "qty") - ttlShipQty;
                if(outQty > 0)
                    rowData.setDouble(1, "outQty", outQty);
                else if(outQty < 0)
                    rowData.setDouble(1, "overQty", -outQty);
            }
            rowIndex++;
        }
        return true;
    }
}
