/*
 * Prepares the print data for a purchase quotation: it names the tables returned by the prtvqu
 * stored procedure, fetches them for the selected ids, adds display, dimension, carton-label,
 * discount and total-quantity data, and links the header, line, discount, remark, vendor and
 * lookup tables. initReportStru declares the aliases, genIdsData runs the query and passes the
 * result to fillAndAdjustData, and adjustData reshapes the filled tables. adjustData then narrows
 * the packing, dimension, volume and weight print flags on the shared VquJrDto. handleFieldRight
 * pairs printed fields with source fields, and handleI18nField localizes the header contact.
 */
package com.zaldator.erp.trdg.ireport.provider.vqu;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ireport.MacJRDataSourceUtil;
import com.zaldator.erp.core.share.util.MacJrVar;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.TradeJRDataSoruceUtil;
import com.zaldator.erp.trdg.share.data.ireport.vqu.VquJrDto;
import com.zaldator.erp.trdg.share.util.TradeUtil;

public class PurchaseQuotationProvider extends TradeModuleProvider {

    @Override
    public void initReportStru(CawReportDataSet reData) {
        reData.setQuery(0);
        // The index chain starts at -1, and each returned value feeds the next setAlias call. cli
        // aliases the ven table, ratio aliases price, and siguser and apvuser both alias user.
        int i = -1;
        i = MacReportUtil.setAlias(reData, i, "mainvqu", "mainvqu");
        i = MacReportUtil.setAlias(reData, i, "vqut", "vqut");
        i = MacReportUtil.setAlias(reData, i, "vqudisc", "vqudisc");
        i = MacReportUtil.setAlias(reData, i, "remvqu", "remvqu");
        i = MacReportUtil.setAlias(reData, i, "cli", "ven");
        i = MacReportUtil.setAlias(reData, i, "cur", "cur");
        i = MacReportUtil.setAlias(reData, i, "staff", "staff");
        i = MacReportUtil.setAlias(reData, i, "ratio", "price");
        i = MacReportUtil.setAlias(reData, i, "photo", "prophoto");
        i = MacReportUtil.setAlias(reData, i, "siguser", "user");
        i = MacReportUtil.setAlias(reData, i, "apvuser", "user");
        i = MacReportUtil.setAlias(reData, i, "venacc", "venacc");
        i = MacReportUtil.setAlias(reData, i, "dept", "dept");
        i = MacReportUtil.setAlias(reData, i, "virdept", "virdept");
        i = MacReportUtil.setAlias(reData, i, "pro", "pro");
        i = MacReportUtil.setAlias(reData, i, "proco", "proco");
        i = MacReportUtil.setAlias(reData, i, "chacc", "chacc");
    }

    @Override
    public void adjustData(CawReportDataSet reData) {
        super.adjustData(reData);
        VquJrDto jrDto = (VquJrDto) getReportDto();

        handleHtmlField(reData, jrDto);
        // The cur table is localized using the DTO's say-total language.
        handleCurI18nField(reData.getSqlResult("cur"), jrDto.getSayTotallang());

        gen_displaycode(reData.getSqlResult("vqut"), jrDto);
        // Unlike the two-argument gen_dimension in this class, this call takes the header and line
        // tables together with the dimension and volume flags.
        gen_dimension(reData.getSqlResult("mainvqu"), reData.getSqlResult("vqut"), jrDto.isPrtDimension(), jrDto.isPrtVolume());
        gen_ctnLabelField(reData.getSqlResult("vqut"));
        gen_discCount(reData.getSqlResult("mainvqu"), reData.getSqlResult("vqudisc"));

        MacJRDataSourceUtil.assignPhotoTable(reData, "vqut", "photo", jrDto.getPrtPhoto(), jrDto.getPhoto(), "proId");
        // Passes the line, header and ratio tables, the total-quantity flag and the unit type,
        // with vquId as the key shared by header and lines.
        TradeJRDataSoruceUtil.calc_tran_ttl_qty(reData.getSqlResult("vqut"), reData.getSqlResult("mainvqu"),
                reData.getSqlResult("ratio"), jrDto.isPrtTTLQty(), jrDto.getPrtUnitType(), "vquId");
        TradeJRDataSoruceUtil.gen_displayqty(jrDto.getBeId(), jrDto.getModuleName(), reData.getSqlResult("vqut"), jrDto.getLangCode());

        // vqut and vqudisc each become a sub report of mainvqu keyed on vquId; the vendor account
        // links through venacc.hId rather than id.
        reData.setRelationTo("mainvqu", "vquId", "remvqu");
        reData.setRelationTo("mainvqu", "venId", "id", "cli");
        reData.setRelationTo("mainvqu", "curId", "id", "cur");
        reData.setRelationTo("mainvqu", "staffId", "id", "staff");
        reData.setRelationTo("mainvqu", "vquId", "siguser");
        reData.setRelationTo("mainvqu", "vquId", "apvuser");
        reData.setRelationTo("mainvqu", "venId", "hId", "venacc");
        reData.setRelationTo("mainvqu", "cnDeptId", "id", "dept");
        reData.setRelationTo("mainvqu", "virDeptId", "id", "virdept");
        reData.setRelationTo("vqut", "proId", "id", "pro");
        reData.setRelationTo("vqut", "proId", "hId", "proco");
        reData.setRelationTo("vqudisc", "accId", "id", "chacc");
        reData.assignSubReport("mainvqu", "vqut", new String[]{"pro", "proco"}, "vquId");
        reData.assignSubReport("mainvqu", "vqudisc", new String[]{"chacc"}, "vquId");
        // Column names and message keys pair by position; vquId and code share the same
        // quotation-number key.
        reData.setColumnDesc("mainvqu",
                new String[]{"vquId", "code", "man", "email", "telCountry", "telArea", "tel", "faxCountry", "faxArea", "fax", "doctypeCode", "doctypeDesc", "virDeptCode", "virDeptDesc"},
                new String[]{"ce01_trdg.purchaseQuotationNo", "ce01_trdg.purchaseQuotationNo", "ce01_core.contactPerson", "ce01_core.manEmail", "ce01_core.manTelCountry", "ce01_core.manTelArea", "ce01_core.manTel", "ce01_core.manFaxCountry", "ce01_core.manFaxArea", "ce01_core.manFax", "ce01_core.doctypeCode", "ce01_core.doctypeDesc", "ce01_core.virDeptCode", "ce01_core.virDeptDesc"});
        reData.setColumnDesc("vqut",
                new String[]{"vquId", "proCode", "unitCode", "packingUnitCode", "innerUnitCode"},
                new String[]{"ce01_trdg.purchaseQuotationNo", "ce01_core.proCode", "ce01_core.unitCode", "ce01_core.packingUnit", "ce01_core.inner_unit"});
        reData.setColumnDesc("vqudisc", "vquId", "ce01_trdg.purchaseQuotationNo");
        reData.setColumnDesc("remvqu", "vquId", "ce01_trdg.purchaseQuotationNo");
        reData.setColumnDesc("staff",
                new String[]{"id", "code", "desc"},
                new String[]{"ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc"});
        reData.setColumnDesc("cli",
                new String[]{"id", "code"},
                new String[]{"ce01_core.ven", "ce01_core.ven"});

        // beId is read from the first header row, so this step needs at least one mainvqu row.
        long beId = reData.getSqlResult("mainvqu").getLong(1, "beId");
        boolean requiredPacking = TradeUtil.isRequiredPacking(beId);
        boolean requiredDimension = TradeUtil.isRequiredDimension(beId);
        boolean requiredWeight = TradeUtil.isRequiredWeight(beId);
        // Each print flag stays on only when both the user asked for it and the business entity
        // requires that attribute. For example, prtDimension true with dimension not required
        // becomes false. Volume follows the dimension requirement, not a separate one.
        jrDto.setPrtPacking(requiredPacking && jrDto.isPrtPacking());
        jrDto.setPrtDimension(requiredDimension && jrDto.isPrtDimension());
        jrDto.setPrtVolume(requiredDimension && jrDto.isPrtVolume());
        jrDto.setPrtWeight(requiredWeight && jrDto.isPrtWeight());
    }

    @Override
    public void handleFieldRight(CawReportDataSet reData) {
        super.handleFieldRight(reData);
        VquJrDto jrDto = (VquJrDto) getReportDto();

        // Fields pair by position; all the telephone and fax parts are tied to mainvqu.venId, and
        // the header totals are tied to the line fields vqut.qty and vqut.unitId.
        setFieldRight(reData, new String[]{"mainvqu.man", "mainvqu.telCountry", "mainvqu.telArea", "mainvqu.tel", "mainvqu.fax", "mainvqu.doctypeCode", "mainvqu.doctypeDesc", "mainvqu.virDeptCode", "mainvqu.virDeptDesc", "mainvqu.ttlTranQty", "mainvqu.ttlTranUnit"},
                new String[]{"mainvqu.manId", "mainvqu.venId", "mainvqu.venId", "mainvqu.venId", "mainvqu.venId", "mainvqu.doctypeId", "mainvqu.doctypeId", "mainvqu.virDeptId", "mainvqu.virDeptId", "vqut.qty", "vqut.unitId"});
        setFieldRight(reData, new String[]{"vqut.proCode", "vqut.unitCode", "vqut.packingUnitCode", "vqut.innerUnitCode"}, new String[]{"vqut.proId", "vqut.unitId", "vqut.packingUnitId", "vqut.innerUnitId"});
        setFieldRight(reData, "staff", "mainvqu.staffId");
        setFieldRight(reData, "cur", "mainvqu.curId");
        setFieldRight(reData, "cli", "mainvqu.venId");
        setFieldRight(reData, "venacc", "mainvqu.venId");
        setFieldRight(reData, "dept", "mainvqu.cnDeptId");
        setFieldRight(reData, "virdept", "mainvqu.virDeptId");
        setFieldRight(reData, "pro", "vqut.proId");
        setFieldRight(reData, "proco", "vqut.proId");
        setFieldRight(reData, "chacc", "vqudisc.accId");

        // refCode is always paired with true because gen_displaycode includes the reference code
        // whatever the description flags are.
        setFieldRight(reData, "vqut.displayCode",
                new String[]{"vqut.bDesc", "vqut.dDesc", "vqut.refCode"},
                new boolean[]{jrDto.isPrtBDesc(), jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml(), true});
    }

    @Override
    public CawReportDataSet genIdsData() {
        super.genIdsData();
        VquJrDto jrDto = (VquJrDto) getReportDto();

        // The escaped id string sits inside the single-quoted argument of the prtvqu call.
        String sql = "{CALL prtvqu('" + escapeLiteral(jrDto.getMainIdString()) + "')}";
        MacQuery query = new MacQuery();
        query.setQuery(sql);
        return fillAndAdjustData(query);
    }

    /**
     * Doubles backslashes and then single quotes, so a'b becomes a''b. A null value becomes the
     * text null.
     */
    private static String escapeLiteral(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Same description rules as for bDesc and dDesc, then a non-empty refCode is appended using
     * gen_displayMessData, which receives the text built so far and the refCodePrint message key.
     */
    protected void gen_displaycode(CawReportSqlTable query, VquJrDto jrDto) {
        query.addField(new SqlTableField("displayCode", String.class));

        boolean styledText = "richText".equals(jrDto.getPrtTextFormat());
        String mydisplay = "", mytemp = "";
        for (int i = 1; i <= query.size(); i++) {
            mydisplay = "";
            if (jrDto.isPrtBDesc()) {
                mytemp = query.getString(i, "bDesc");
                if (!mytemp.isEmpty())
                    mydisplay = (mydisplay.isEmpty() ? "" : mydisplay + "\n") + br2nl(mytemp, styledText);
            }
            if (jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml()) {
                mytemp = query.getString(i, "dDesc");
                if (!mytemp.isEmpty())
                    mydisplay = (mydisplay.isEmpty() ? "" : mydisplay + "\n") + mytemp;
            }
            mytemp = query.getString(i, "refCode");
            if (!mytemp.isEmpty())
                mydisplay = mydisplay + gen_displayMessData(mydisplay, "ce01_trdg.refCodePrint", br2nl(mytemp, styledText));

            query.setString(i, "displayCode", mydisplay);
        }
    }

    @Deprecated
    protected void gen_dimension(CawReportSqlTable query, VquJrDto jrDto) {
        query.addField(new SqlTableField("dimension", String.class));
        MacJrVar jrvar = (MacJrVar) getParaMap().get("macvar");

        String mydisplay = "";
        for (int i = 1; i <= query.size(); i++) {
            mydisplay = "";
            if (jrDto.isPrtDimension()) {
                mydisplay = jrvar.jmisNumericToString(query.getDouble(i, "length"), 3)
                        + "  x  " + jrvar.jmisNumericToString(query.getDouble(i, "width"), 3)
                        + "  x  " + jrvar.jmisNumericToString(query.getDouble(i, "height"), 3)
                        + "   ";
            }
            if (jrDto.isPrtVolume()) {
                // A measUnit of exactly cbm selects the cbm message; any other value selects cuft.
                String unit = query.getString(i, "measUnit").equals("cbm") ? "ce01_trdg.cbm" : "ce01_trdg.cuft";
                mydisplay = mydisplay + (mydisplay.isEmpty() ? "" : "=  ")
                        + jrvar.jmisNumericToString(query.getDouble(i, "volume"), 3)
                        + "  " + CawGlobal.getMess(jrDto.getLangCode(), unit)
                        + "  ";
            }
            query.setString(i, "dimension", mydisplay);
        }
    }

    @Override
    public void handleI18nField(CawReportDataSet reData) {
        super.handleI18nField(reData);

        CawReportSqlTable main = reData.getSqlResult("mainvqu");
        // Localization runs only when the header table exists and has both the man field and its
        // manI18nField companion.
        if (main != null && main.isFieldExist("man") && main.isFieldExist("manI18nField")) {
            handleI18nField(getReportDto().getLangCode(), main, "man", "manI18nField", "vent", "man");
        }
    }
}
