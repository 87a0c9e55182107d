/*
 * Tunes the product lookups. beforeDatalookup asks for extra fields chosen by search name (photo,
 * unit, price, product, approved product and dual unit searches). afterDatalookup fills st_code
 * for the unit and dual unit searches from the unit's code column. The after step acts only when
 * the lookup returned that column, and the before step does not request it.
 */
package com.zaldator.erp.core.ejb.eao.search.slave;

import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.ejb.eao.bean.search.SearchSlaveAdapter;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StParameter;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_core/ProSearchSlave")
@Local({SearchSlave.class})
public class ProSearchSlave extends SearchSlaveAdapter {
    public void afterDatalookup(SearchResult result, StParameter param) {
        // a product's unit row (price) or dual unit row has no code of its own: its unit's code is the lookup's code
        SqlTable table = result.getResultTable();
        // The column path starts with the search name, so "proUnit" gives
        // "proUnit.unitId.unit.code" and "proDualUnit" gives "proDualUnit.unitId.unit.code".
        String unitCode = param.getStSearch() + ".unitId.unit.code";
        // When the result table is null or lacks that column, st_code is left as the lookup set
        // it.
        if (("proUnit".equals(param.getStSearch()) || "proDualUnit".equals(param.getStSearch())) && table != null && table.isFieldExist(unitCode)) {
            table.addDupCol(unitCode, "st_code");
        }
    }

    public void beforeDatalookup(StParameter param) {
        String searchName = param.getStSearch();
        if (searchName.equals("proPhoto")) {
            param.addExtraField("hId");
            param.addExtraField("imgCode");
        } else if (searchName.equals("proUnit")) {
            param.addExtraField("proUnit.up");
            param.addExtraField("proUnit.upCurId");
            param.addExtraField("proUnit.uc");
            param.addExtraField("proUnit.ucCurId");
            param.addExtraField("proUnit.ratioN");
            param.addExtraField("proUnit.ratioD");
            param.addExtraField("proUnit.hId.pro.code");
        } else if (searchName.equals("proPrice")) {
            param.addExtraField("dDesc");
            // Prefix for fields reached through the price record, for example
            // "proPrice.id.price.innerQty".
            String priceName = "proPrice.id.price.";
            param.addExtraField(priceName + "unitId.unit.id");
            param.addExtraField(priceName + "innerQty");
            param.addExtraField(priceName + "innerUnit");
            param.addExtraField(priceName + "perctn");
            param.addExtraField(priceName + "innerUnit");
        } else if ("pro".equals(searchName)) {
            // The plain and approved product searches both add qcRequired; only the plain one adds
            // the proco lot-number and inventory-item flags, and only the approved one adds the
            // unit id.
            param.addExtraField("pro.qcRequired");
            param.addExtraField("pro.id.proco.useLotno");
            param.addExtraField("pro.id.proco.inventoryItem");
        } else if ("approvedPro".equals(searchName)) {
            param.addExtraField("pro.qcRequired");
            param.addExtraField("pro.unitId.unit.id");
        } else if (searchName.equals("proDualUnit")) {
            param.addExtraField("proDualUnit.ratioN");
            param.addExtraField("proDualUnit.ratioD");
        }

    }
}
