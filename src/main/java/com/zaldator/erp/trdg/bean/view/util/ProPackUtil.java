/*
 * Fetches product packing records ("packs") for the 1-based rows of a line table and copies pack
 * fields onto a row. Packs come from a REST GET service, or from direct propack, unit and price
 * queries when a packing unit is picked. When the header weight or measurement unit changes, each
 * row either takes the pack's stored kg/lb or cm/in values or has its current figures converted
 * arithmetically. Carton count and volume are then derived from qty, perCtn and dimensions.
 * Typical flow: multi_get_propack, then MacSqlTableLib.seek to find the row's pack, then
 * assignPropack, which ends in calc_ctn.
 */
package com.zaldator.erp.trdg.bean.view.util;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.bean.view.IMacCalculateHelper;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;

import java.util.Date;

import org.apache.http.HttpResponse;

public class ProPackUtil {

    /**
     * Sends every row of srcTable; -1 is the "all rows" marker checked in the four-argument
     * overload.
     */
    public static SqlTable multi_get_propack(SqlTable srcTable) {
        return multi_get_propack(srcTable, -1);
    }

    public static SqlTable multi_get_propack(SqlTable srcTable, int rec) {
        // Defaults the key columns to proId, unitId and packingUnitId, sent under their own names.
        return multi_get_propack(srcTable, rec, new String[] { "proId", "unitId", "packingUnitId" });
    }

    public static SqlTable multi_get_propack(SqlTable srcTable, int rec, String[] fields) {
        // Uses each field name as its own alias in the XML.
        return multi_get_propack(srcTable, rec, fields, fields);
    }

    /**
     * Returns null for a null or empty source, a non-OK response or a response with no entity, so
     * callers must handle null. Otherwise the response body is parsed into a SqlTable of packs.
     */
    public static SqlTable multi_get_propack(SqlTable srcTable, int rec, String[] fields, String[] aliasNames) {
        if (srcTable == null || srcTable.size() == 0)
            return null;

        String proInfo = "";
        // With rec -1 all rows go into the XML; otherwise only row rec is passed, as both start
        // and end.
        if (rec == -1)
            proInfo = MacXMLUtil.buildXmlString(srcTable, fields, aliasNames);
        else
            proInfo = MacXMLUtil.buildXmlString(srcTable, fields, aliasNames, rec, rec);

        RestfulWs ws = WsFactory.createWS("erp/trdg/price/propack/", WsType.get);
        // The XML is sent as a header parameter, not a body, because the request is a GET.
        ws.addHeaderParam("proInfo", proInfo);
        HttpResponse response = ws.sendRequest();
        if (!WsFactory.isResponseOK(response))
            return null;

        if (response.getEntity() == null)
            return null;

        return WsFactory.resolveResponseAsSqlTable(response);
    }

    /**
     * changeHeadUnit branches on the literal "weightUnit"; any other type string is treated as a
     * measurement change.
     */
    public static void changeWeightUnit(SqlTable footer, String weightUnit) {
        changeHeadUnit(footer, weightUnit, "weightUnit");
    }

    public static void changeMeasUnit(SqlTable footer, String measUnit) {
        changeHeadUnit(footer, measUnit, "measUnit");
    }

    /**
     * Builds a one-row pack for the row's product and packing unit from direct queries, derives
     * perCtn in the line's unit from price-row ratios, then assigns record 1 to the row.
     */
    public static void changePackingUnit(SqlTable footer, int rowIndex, IMacCalculateHelper module) {
        // The line's packing unit is one of its product's packs (the packing unit lookup offers no
        // other), and both referenced units exist. Row 1 of each lookup is read without a check.
        SqlTable propack = ErpQueryUtil.searchDataByCond("propack", "hId = "
                + footer.getLong(rowIndex, module.getFooterProField()) + " and packingUnitId = "
                + footer.getLong(rowIndex, "packingUnitId"));

        // Resolves unit codes so the added code columns can be filled.
        SqlTable packUnitTable = ErpQueryUtil.searchDataByCond("unit", "id =" + propack.getLong(1, "packingUnitId"));
        SqlTable innerUnitTable = ErpQueryUtil.searchDataByCond("unit", "id =" + propack.getLong(1, "innerUnitId"));

        // perCtn is added here because the propack query row is not shown to carry it, and
        // assignPropack copies perCtn when both tables have it.
        propack.addField(new SqlTableField("packingUnitCode", String.class));
        propack.addField(new SqlTableField("innerUnitCode", String.class));
        propack.addField(new SqlTableField("perCtn", Number.class));

        propack.setValue(1, "packingUnitCode", packUnitTable.getValue(1, "code"));
        propack.setValue(1, "innerUnitCode", innerUnitTable.getValue(1, "code"));

        // The effective date is today unless the header table has the module's date field, in
        // which case its row 1 value is used.
        Date effDate = DateLib.getCurDate();

        if (module.getMainData().isFieldExist(module.getMainDateField()))
            effDate = (Date) module.getMainData().getValue(1, module.getMainDateField());

        // Selects the price row whose id is the line's unit id, plus any price row of the product
        // in the pack's out unit that is in effect on effDate.
        StringBuilder sb = new StringBuilder();
        long proId = footer.getLong(rowIndex, module.getFooterProField());
        long unitId = footer.getLong(rowIndex, module.getFooterUnitField());
        long outUnitId = propack.getLong(1, "outUnitId");

        // @formatter:off
        sb.append( " id = " + unitId);

        sb.append(" or (");
        sb.append( " effDate <='" + DateLib.dateToString(effDate) + "' and");
        sb.append( " endDate >='" + DateLib.dateToString(effDate) + "' and");
        sb.append( " unitId =" + outUnitId + " and ");
        sb.append( " hId =" + proId);
        sb.append(")");
        //@formatter:on

        SqlTable priceTable = ErpQueryUtil.searchDataByCond("price", sb.toString());

        // A single row, or a null result, leaves perCtn equal to the pack's outQty unconverted.
        // Any count other than 1 or 2 skips both branches, so perCtn is not set here.
        if (priceTable == null || priceTable.size() == 1) {
            propack.setValue(1, "perCtn", propack.getValue(1, "outQty"));

        } else if (priceTable.size() == 2) {

            int priceRatioN = 0;
            int priceRatioD = 0;
            int outUnitRatioN = 0;
            int outUnitRatioD = 0;

            // The query does not fix row order, so the code tests both orders to tell the
            // line-unit row from the out-unit row. If neither order matches, the ratios stay 0.
            if (priceTable.getLong(1, "id") == unitId && priceTable.getLong(2, "unitId") == outUnitId) {

                priceRatioN = priceTable.getInteger(1, "ratioN");
                priceRatioD = priceTable.getInteger(1, "ratioD");

                outUnitRatioN = priceTable.getInteger(2, "ratioN");
                outUnitRatioD = priceTable.getInteger(2, "ratioD");

            } else if (priceTable.getLong(2, "id") == unitId && priceTable.getLong(1, "unitId") == outUnitId) {

                priceRatioN = priceTable.getInteger(2, "ratioN");
                priceRatioD = priceTable.getInteger(2, "ratioD");

                outUnitRatioN = priceTable.getInteger(1, "ratioN");
                outUnitRatioD = priceTable.getInteger(1, "ratioD");
            }

            // Converts outQty from the out unit to the line unit. For example, outQty 12, out-unit
            // ratio 12/1 and line-unit ratio 1/1 give 12 * 12 / 1 / 1 * 1 = 144. The result is
            // rounded to 8 places.
            double perCtn = propack.getValueNum(1, "outQty");

            // A zero in any ratio, including the unmatched case, keeps outQty unconverted and
            // avoids division by zero.
            if (priceRatioN != 0 && priceRatioD != 0 && outUnitRatioN != 0 && outUnitRatioD != 0) {

                // @formatter:off
                perCtn = MathLib.round( 
                        perCtn * outUnitRatioN / outUnitRatioD  
                        / priceRatioN * priceRatioD,
                        8);                
                // @formatter:on
            }

            propack.setValue(1, "perCtn", perCtn);
        }

        // The built pack always has exactly one record, so record 1 is assigned.
        assignPropack(footer, rowIndex, propack, 1, module);
    }

    public static void changeProUnit(SqlTable footer, int rowIndex, IMacCalculateHelper module) {
        // Requests packs for this row only, keyed by proId and unitId, so the lookup ignores the
        // current packing unit.
        SqlTable propack = multi_get_propack(footer, rowIndex, new String[] { "proId", "unitId" });
        changeProUnit(footer, rowIndex, propack, module);
    }

    public static void changeProUnit(SqlTable footer, int rowIndex, SqlTable propack, IMacCalculateHelper module) {
        assignPropack(footer, rowIndex, propack, new String[] { "proId", "unitId" }, module);
    }

    /**
     * Seek returns the matching pack record or -1. When no pack matches, the row's pack fields are
     * cleared instead of being left stale.
     */
    public static void assignPropack(SqlTable footer, int rowIndex, SqlTable srcTable, String[] seekFields,
            IMacCalculateHelper module) {
        int rec = MacSqlTableLib.seek(srcTable, seekFields, footer, rowIndex);
        if (rec != -1) {
            assignPropack(footer, rowIndex, srcTable, rec, module);
        } else {
            TradeBeanUtil.clearProPack(footer, rowIndex);
        }

    }

    public static void assignPropack(SqlTable footer, int rowIndex, SqlTable srcTable, int srcIndex,
            IMacCalculateHelper module) {
        assignPropack(module.getMainData(), footer, rowIndex, srcTable, srcIndex);
    }

    /**
     * Copies only those of the six pack fields that exist in both tables. If the source carries
     * weight columns, gross and net weight and dimensions are loaded in the header's units. ctn is
     * then recomputed and the lookup displays are set.
     */
    public static void
            assignPropack(SqlTable main, SqlTable footer, int rowIndex, SqlTable srcTable, int srcIndex) {

        //@formatter:off
        final String fields[] = { "packingUnitId", "innerQty", "innerUnitId", 
                "perCtn", "packingDesc", "shipMark" };
        //@formatter:on

        for (String key : fields)
            if (footer.isFieldExist(key) && srcTable.isFieldExist(key))
                footer.setValue(rowIndex, key, srcTable.getValue(srcIndex, key));

        // A gwkg column marks a source that has the kg/lb and cm/in columns read by the private
        // unit methods. Sources without it, such as the queried propack row, skip those methods.
        boolean loadFromPro = srcTable.isFieldExist("gwkg");

        if (loadFromPro) {
            // Weights are loaded only when the row table has both gw and nw, because both are
            // written together.
            if (footer.isFieldExist("gw") && footer.isFieldExist("nw"))
                ProPackUtil.changeWeightUnit(footer, rowIndex, srcTable, srcIndex,
                        main.getString(1, "weightUnit"));

            // @formatter:off
            if (footer.isFieldExist("length") && footer.isFieldExist("width") 
                        && footer.isFieldExist("height") && footer.isFieldExist("volume"))
                ProPackUtil.changeMeasUnit(footer, rowIndex, srcTable, srcIndex, 
                        main.getString(1, "measUnit"));
            // @formatter: on
        }

        // Runs after the copy so ctn uses the newly assigned packingUnitId and perCtn.
        if (footer.isFieldExist("ctn"))
            calc_ctn(rowIndex, footer);

        if (srcTable.isFieldExist("packingUnitId")) {
            MacBeanUtil.setLookupShow(true, "packingUnit", srcTable, srcIndex, "packingUnit");
        }

        if (srcTable.isFieldExist("innerUnitId"))
            MacBeanUtil.setLookupShow(true, "unit", srcTable, srcIndex, "innerUnit");

    }

    /**
     * Adds an exists condition to the lookup query. a is the alias of the looked-up table, and the
     * condition is built from the row's proId or unitId.
     */
    public static void setlookupParameter(StParameter param, String columnName, SqlTable footer, int rowIndex) {
        StringBuffer buffer = new StringBuffer();
        // Packing-unit lookups are limited to the packing units of the line's product's packs. Any
        // other column is limited to units that are the inner unit of a pack whose out unit has a
        // price row tied to the line's unit id.
        if (columnName.equals("packingUnitId")) {
            buffer.append(" and exists (select null from propack as pp where pp.hId = "
                    + footer.getLong(rowIndex, "proId") + " and pp.packingUnitId = a.id)");
        } else {
            // @formatter:off
            buffer.append(" and exists (select null from price as pi, "
                    + "propack as pp where pi.id = " + footer.getLong(rowIndex, "unitId")
                    + " and pi.unitId = pp.outUnitId and pi.hId = pp.hId and pp.innerUnitId = a.id)");
            // @formatter: on
        }

        param.getAppendConds().add(ErpQueryUtil.simpleCond(buffer.toString()));
    }

    /**
     * ctn is the number of cartons, rounded up: qty 25 with perCtn 12 gives ceil(2.083) = 3. No
     * packing unit or zero qty gives 0.
     */
    public static void calc_ctn(int rowIndex, SqlTable footer) {
        /* Cal ctn */
        if (footer.getLong(rowIndex, "packingUnitId") == 0 || footer.getDouble(rowIndex, "qty") == 0)
            footer.setValue(rowIndex, "ctn", 0);
        else {
            /* Default ctn is 1 if perCtn is 0 or empty */
            if (footer.getDouble(rowIndex, "perCtn") == 0)
                footer.setValue(rowIndex, "ctn", 1);
            else {
                double ctn =
                        Math.ceil(footer.getDouble(rowIndex, "qty") / footer.getDouble(rowIndex, "perCtn"));
                footer.setValue(rowIndex, "ctn", ctn);
            }
        }
    }

    /**
     * With "cbm", centimetre dimensions are divided by 1,000,000 to give cubic metres: 50 x 40 x
     * 30 gives 0.06. Any other value, including null, treats the dimensions as inches and divides
     * by 1728 to give cubic feet. Both results are rounded to 3 places.
     */
    public static void calc_vol(String measUnit, int rowIndex, SqlTable footer) {
        /* Calculate volume */

        if ("cbm".equals(measUnit)) {

            //@formatter:off
            footer.setValue(rowIndex, "volume", 
                    MathLib.round( 
                            footer.getDouble(rowIndex, "length") *
                            footer.getDouble(rowIndex, "width") * 
                            footer.getDouble(rowIndex, "height") / 1000000, 
                            3));        
            // @formatter:on
        } else {
            //@formatter:off
            footer.setValue(rowIndex, "volume", 
                    MathLib.round(
                            footer.getDouble(rowIndex, "length") * 
                            footer.getDouble(rowIndex, "width") *
                            footer.getDouble(rowIndex, "height") / 1728, 
                            3) );      
            // @formatter:on
        }
    }

    /**
     * Fetches packs for all rows in one request, then matches each row on proId, unitId,
     * packingUnitId and perCtn. Matched rows take stored pack values; unmatched rows, or every row
     * when the fetch returns null, are converted arithmetically.
     */
    public static void changeHeadUnit(SqlTable footer, String unitValue, String unitType) {
        SqlTable propack = ProPackUtil.multi_get_propack(footer);

        // Rows are 1-based, so the loop runs from 1 to size inclusive.
        for (int i = 1; i <= footer.size(); i++) {
            int rec = -1;
            if (propack != null && propack.size() > 0) {
                rec = MacSqlTableLib.seek(propack, new String[] { "proId", "unitId", "packingUnitId", "perCtn" },
                        footer, i);
            }

            if (rec != -1) {
                if (unitType.equals("weightUnit")) {
                    ProPackUtil.changeWeightUnit(footer, i, propack, rec, unitValue);
                } else {
                    ProPackUtil.changeMeasUnit(footer, i, propack, rec, unitValue);
                }

            } else {
                if (unitType.equals("weightUnit")) {
                    ProPackUtil.changeWeightUnit(footer, i, unitValue);
                } else {
                    ProPackUtil.changeMeasUnit(footer, i, unitValue);
                }
            }
        }
    }

    /**
     * "kg" selects the kg columns; any other value selects the lb columns.
     */
    private static void changeWeightUnit(SqlTable footer, int rowIndex, SqlTable propack, int rec, String weightUnit) {
        if ("kg".equals(weightUnit)) {
            // @formatter:off
            footer.setValue(rowIndex, "gw", propack.getValue(rec, "gwkg"));
            footer.setValue(rowIndex, "nw", propack.getValue(rec, "nwkg"));
        } else {
            footer.setValue(rowIndex, "gw", propack.getValue(rec, "gwlb"));
            footer.setValue(rowIndex, "nw", propack.getValue(rec, "nwlb"));
            // @formatter:on
        }
    }

    /**
     * Assumes the current values are in the other unit, so calling twice with the same unit
     * converts twice. With the factor 2.2, going to kg turns 22 into 10, and going the other way
     * turns 10 into 22. Results are rounded to 3 places.
     */
    private static void changeWeightUnit(SqlTable footer, int rowIndex, String weightUnit) {

        if ("kg".equals(weightUnit)) {        
            
            // @formatter:off
            footer.setValue(rowIndex, "gw", MathLib.round(footer.getDouble(rowIndex, "gw") / 2.2, 3));
            footer.setValue(rowIndex, "nw", MathLib.round(footer.getDouble(rowIndex, "nw") / 2.2, 3));
        } else {
            footer.setValue(rowIndex, "gw", MathLib.round(footer.getDouble(rowIndex, "gw") * 2.2, 3));
            footer.setValue(rowIndex, "nw", MathLib.round(footer.getDouble(rowIndex, "nw") * 2.2, 3));
            // @formatter:on
        }
    }

    /**
     * "cbm" selects the cm dimensions and the bmctn volume; any other value selects the inch
     * dimensions and cuftctn. Volume is taken as stored, not recomputed.
     */
    private static void changeMeasUnit(SqlTable footer, int rowIndex, SqlTable propack, int rec, String measUnit) {
        if ("cbm".equals(measUnit)) {

            // @formatter:off
            footer.setValue(rowIndex, "length", propack.getValue(rec, "lengthCm"));
            footer.setValue(rowIndex, "width",  propack.getValue(rec, "widthCm"));
            footer.setValue(rowIndex, "height",  propack.getValue(rec, "heightCm"));
            footer.setValue(rowIndex, "volume",  propack.getValue(rec, "bmctn"));
        } else {
            footer.setValue(rowIndex, "length",  propack.getValue(rec, "lengthIn"));
            footer.setValue(rowIndex, "width",  propack.getValue(rec, "widthIn"));
            footer.setValue(rowIndex, "height",  propack.getValue(rec, "heightIn"));
            footer.setValue(rowIndex, "volume",  propack.getValue(rec, "cuftctn"));
            // @formatter:on
        }
    }

    /**
     * Uses 2.54 per inch: 10 becomes 25.4 when going to cbm, and 25.4 becomes 10 going back. As
     * with weights, the current values are assumed to be in the other unit.
     */
    private static void changeMeasUnit(SqlTable footer, int rowIndex, String measUnit) {
        if ("cbm".equals(measUnit)) {
            //@formatter:off
            footer.setValue(rowIndex, "length", MathLib.round(footer.getDouble(rowIndex, "length") * 2.54,3));
            footer.setValue(rowIndex, "width",  MathLib.round(footer.getDouble(rowIndex, "width") * 2.54, 3));
            footer.setValue(rowIndex, "height",  MathLib.round(footer.getDouble(rowIndex, "height") * 2.54, 3));
        } else {
            footer.setValue(rowIndex, "length", MathLib.round(footer.getDouble(rowIndex, "length") / 2.54, 3));
            footer.setValue(rowIndex, "width",  MathLib.round(footer.getDouble(rowIndex, "width") / 2.54, 3));
            footer.setValue(rowIndex, "height",  MathLib.round(footer.getDouble(rowIndex, "height") / 2.54, 3));
            //@formatter:on
        }

        // Volume is recomputed from the converted dimensions, so it follows their 3-place rounding
        // rather than a stored carton volume.
        calc_vol(measUnit, rowIndex, footer);
    }

}
