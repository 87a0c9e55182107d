/*
 * Builds the report data set by calling the prtpian stored procedure with the DTO's main id string
 * and handing the query to the inherited fillAndAdjustData. The tables that come back are named by
 * aliases and given derived columns. They are then linked by key relations, nested as subreports
 * under mainpi and footer, labelled with i18n column descriptions, gated by field rights and
 * localised. Derived fields such as footer.displayCode must exist before handleFieldRight refers
 * to them. All these steps share the PianJrDto returned by getReportDto, whose print flags decide
 * which parts are filled or shown.
 */
package com.zaldator.erp.trdg.ireport.provider.pian;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.core.share.data.ireport.MacJRDataSourceUtil;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.TradeJRDataSoruceUtil;
import com.zaldator.erp.trdg.share.data.ireport.pian.PianJrDto;

public class PianProvider extends TradeModuleProvider {
    public void initReportStru(CawReportDataSet reData) {
        // Each setAlias call receives the running ivtable value from the previous call, starting
        // at -1. Reordering or inserting aliases therefore changes what every later call receives.
        // Some aliases reuse one table so the same data can be related on different keys: siguser
        // and apvuser both use user, loc and mloc both use loc, and lotcost and sublotno both use
        // lotcost.
        reData.setQuery(0);
        int ivtable = -1;
        ivtable = MacReportUtil.setAlias(reData, ivtable, "mainpi", "maintap");
        ivtable = MacReportUtil.setAlias(reData, ivtable, "footer", "apt");
        ivtable = MacReportUtil.setAlias(reData, ivtable, "pidisc", "pidisc");
        ivtable = MacReportUtil.setAlias(reData, ivtable, "rempi", "remtap");
        ivtable = MacReportUtil.setAlias(reData, ivtable, "cli", "ven");
        ivtable = MacReportUtil.setAlias(reData, ivtable, "cur", "cur");
        ivtable = MacReportUtil.setAlias(reData, ivtable, "staff", "staff");
        ivtable = MacReportUtil.setAlias(reData, ivtable, "ratio", "price");
        ivtable = MacReportUtil.setAlias(reData, ivtable, "photo", "prophoto");
        ivtable = MacReportUtil.setAlias(reData, ivtable, "pitlot", "aptlot");
        ivtable = MacReportUtil.setAlias(reData, ivtable, "siguser", "user");
        ivtable = MacReportUtil.setAlias(reData, ivtable, "apvuser", "user");
        ivtable = MacReportUtil.setAlias(reData, ivtable, "venacc", "venacc");
        ivtable = MacReportUtil.setAlias(reData, ivtable, "dept", "dept");
        ivtable = MacReportUtil.setAlias(reData, ivtable, "virdept", "virdept");
        ivtable = MacReportUtil.setAlias(reData, ivtable, "pro", "pro");
        ivtable = MacReportUtil.setAlias(reData, ivtable, "proco", "proco");
        ivtable = MacReportUtil.setAlias(reData, ivtable, "chacc", "chacc");
        ivtable = MacReportUtil.setAlias(reData, ivtable, "loc", "loc");
        ivtable = MacReportUtil.setAlias(reData, ivtable, "lotcost", "lotcost");
        ivtable = MacReportUtil.setAlias(reData, ivtable, "mloc", "loc");
        ivtable = MacReportUtil.setAlias(reData, ivtable, "sublotno", "lotcost");
    }

    @Override
    public void adjustData(CawReportDataSet reData) {
        super.adjustData(reData);
        final PianJrDto jrDto = (PianJrDto) getReportDto();
        // An empty pitlot result turns lot-number printing off in the DTO before any of the
        // derivations below read it.
        if(reData.getSqlResult("pitlot").size() == 0){
            jrDto.setPrtLotno(false);
        }
        handleHtmlField(reData, jrDto);

        // Adds the footer.displayCode column. handleFieldRight later gates that column, so it has
        // to be created here first.
        gen_displaycode(reData.getSqlResult("footer"), jrDto);
        gen_discCount(reData.getSqlResult("mainpi"), reData.getSqlResult("pidisc"));
        // Works on the footer and pitlot tables using the piId key with the pi prefix.
        gen_lotno_list(reData.getSqlResult("footer"),
                reData.getSqlResult("pitlot"), "piId", "pi");
        MacJRDataSourceUtil.assignPhotoTable(reData, "footer", "photo",
                jrDto.getPrtPhoto(), jrDto.getPhoto(), "proId");
        TradeJRDataSoruceUtil.calc_tran_ttl_qty(reData.getSqlResult("footer"),
                reData.getSqlResult("mainpi"),
                reData.getSqlResult("ratio"),
                jrDto.isPrtTTLQty(),
                jrDto.getPrtUnitType(),
                "piId");

        gen_dimension(reData.getSqlResult("mainpi"), reData.getSqlResult("footer"),
                jrDto.isPrtDimension(), jrDto.isPrtVolume());
        gen_ctnLabelField(reData.getSqlResult("footer"));

        TradeJRDataSoruceUtil.gen_displayqty(jrDto.getBeId(), jrDto.getModuleName(),reData.getSqlResult("footer"),
                jrDto.getLangCode());
        // The three-argument calls pass only piId, so they link on that one field. The
        // four-argument calls map a mainpi or footer field to a named field of the target, for
        // example venId to id for cli and venId to hId for venacc.
        reData.setRelationTo("mainpi", "piId", "rempi");
        reData.setRelationTo("mainpi", "venId", "id", "cli");
        reData.setRelationTo("mainpi", "curId", "id", "cur");
        reData.setRelationTo("mainpi", "staffId", "id", "staff");
        reData.setRelationTo("mainpi", "piId", "siguser");
        reData.setRelationTo("mainpi", "piId", "apvuser");
        reData.setRelationTo("mainpi", "venId", "hId", "venacc");
        reData.setRelationTo("mainpi", "cnDeptId", "id", "dept");
        reData.setRelationTo("mainpi", "virDeptId", "id", "virdept");
        reData.setRelationTo("mainpi", "locId", "id", "mloc");
        reData.setRelationTo("footer", "proId", "id", "pro");
        // proco and venacc are keyed by hId rather than id, so the same proId or venId reaches a
        // different column than it does for pro or cli.
        reData.setRelationTo("footer", "proId", "hId", "proco");
        reData.setRelationTo("pidisc", "accId", "id", "chacc");
        reData.setRelationTo("footer", "locId", "id", "loc");
        reData.setRelationTo("footer", "lotNoId", "id", "lotcost");
        reData.setRelationTo("pitlot", "lotNoId", "id", "sublotno");
        // footer rows are nested under mainpi by piId, carrying pro, proco, loc and lotcost.
        // pitlot is nested under footer by the pair piId and footerKey, so lot lines attach to a
        // single footer line rather than to the whole document.
        reData.assignSubReport("mainpi", "footer",
                new String[]{"pro", "proco",
                        "loc", "lotcost"},
                "piId");
        reData.assignSubReport("mainpi", "pidisc",
                new String[]{"chacc"},
                "piId");
        reData.assignSubReport("footer", "pitlot",
                new String[]{"sublotno"},
                new String[]{"piId", "footerKey"});
        // The field names and the i18n keys are parallel arrays matched by position, here sixteen
        // each. piId and code both get ce01_trdg.pinno, so adding a field means adding its key at
        // the same index.
        reData.setColumnDesc("mainpi", new String[]{"piId", "code", "locCode", "locDesc", "man", "email",
                "telCountry", "telArea", "tel", "faxCountry",
                "faxArea", "fax", "doctypeCode", "doctypeDesc"
                , "virDeptCode", "virDeptDesc"}, new String[]{"ce01_trdg.pinno", "ce01_trdg.pinno",
                "ce01_core.locNo", "ce01_core.locDesc", "ce01_core.contactPerson", "ce01_core.manEmail",
                "ce01_core.manTelCountry", "ce01_core.manTelArea", "ce01_core.manTel", "ce01_core.manFaxCountry",
                "ce01_core.manFaxArea", "ce01_core.manFax", "ce01_core.doctypeCode", "ce01_core.doctypeDesc"
                , "ce01_core.virDeptCode", "ce01_core.virDeptDesc"});
        reData.setColumnDesc("pidisc", new String[]{"piId", "aCode", "aDesc"}, new String[]{"ce01_trdg.pinno", "ce01_trdg.accNo", "ce01_trdg.aDesc"});
        reData.setColumnDesc("footer", new String[]{"piId", "proCode", "unitCode", "locCode", "locDesc",
                "porCode", "packingUnitCode", "innerUnitCode",
                "sourceCliCode", "sourceCliDesc"}, new String[]{"ce01_trdg.pinno",
                "ce01_core.proCode", "ce01_core.unitCode","ce01_core.locNo","ce01_core.locDesc",
                "ce01_trdg.purchaseOrder","ce01_core.packingUnit","ce01_core.inner_unit", "ce01_core.sourceVenCode"
                ,"ce01_core.sourceVenDesc"
        });
        reData.setColumnDesc("rempi", "piId", "ce01_trdg.pinno");
        reData.setColumnDesc("staff", new String[]{"id","code","desc"}, new String[]{"ce01_core.staff","ce01_core.staffCode","ce01_core.staffDesc"});
        reData.setColumnDesc("cli", new String[]{"id","code"}, new String[]{"ce01_core.ven","ce01_core.ven"});
    }

    @Override
    public void handleFieldRight(CawReportDataSet reData) {
        super.handleFieldRight(reData);
        final PianJrDto jrDto = (PianJrDto) getReportDto();
        // isvisibleString and styleKey are parallel: each field is gated by the right of the field
        // at the same index, so both arrays must keep equal length and order. In this batch there
        // are thirteen of each. mainpi.ttlTranQty and mainpi.ttlTranUnit are gated by footer.qty
        // and footer.unitId.
        String[] isvisibleString = new String[]{"mainpi.locCode",
                "mainpi.locDesc",
                "mainpi.man",
                "mainpi.telCountry",
                "mainpi.telArea",
                "mainpi.tel",
                "mainpi.fax",
                "mainpi.doctypeCode",
                "mainpi.doctypeDesc",
                "mainpi.virDeptCode",
                "mainpi.virDeptDesc",
                "mainpi.ttlTranQty",
                "mainpi.ttlTranUnit"};

        String[] styleKey = new String[]{
                "mainpi.locId",
                "mainpi.locId",
                "mainpi.manId",
                "mainpi.venId",
                "mainpi.venId",
                "mainpi.venId",
                "mainpi.venId",
                "mainpi.doctypeId",
                "mainpi.doctypeId",
                "mainpi.virDeptId",
                "mainpi.virDeptId",
                "footer.qty",
                "footer.unitId"};
        setFieldRight(reData, isvisibleString, styleKey);
        // Nine footer fields are paired with nine keys. The two sourceCli fields share
        // sourceCliId, and porCode is gated by footer.sourceId.
        isvisibleString = new String[]{
                "footer.proCode",
                "footer.unitCode",
                "footer.packingUnitCode",
                "footer.innerUnitCode",
                "footer.sourceCliCode",
                "footer.sourceCliDesc",
                "footer.porCode",
                "footer.locCode",
                "footer.locDesc"
        };
        styleKey = new String[]{
                "footer.proId",
                "footer.unitId",
                "footer.packingUnitId",
                "footer.innerUnitId",
                "footer.sourceCliId",
                "footer.sourceCliId",
                "footer.sourceId",
                "footer.locId",
                "footer.locId",
        };
        setFieldRight(reData, isvisibleString, styleKey);
        isvisibleString = new String[]{
                "pidisc.aCode",
                "pidisc.aDesc"
        };
        styleKey = new String[]{
                "pidisc.accId",
                "pidisc.accId"
        };
        setFieldRight(reData, isvisibleString, styleKey);
        // These calls gate a whole aliased table by one key field. The pairs mirror the
        // setRelationTo links in adjustData, for example cli and venacc both on mainpi.venId.
        setFieldRight(reData, "staff", "mainpi.staffId");
        setFieldRight(reData, "cli", "mainpi.venId");
        setFieldRight(reData, "cur", "mainpi.curId");
        setFieldRight(reData, "venacc", "mainpi.venId");
        setFieldRight(reData, "dept", "mainpi.cnDeptId");
        setFieldRight(reData, "virdept", "mainpi.virDeptId");
        setFieldRight(reData, "pro", "footer.proId");
        setFieldRight(reData, "proco", "footer.proId");
        setFieldRight(reData, "chacc", "pidisc.accId");
        setFieldRight(reData, "loc", "footer.locId");
        setFieldRight(reData, "lotcost", "footer.lotNoId");
        setFieldRight(reData, "mloc", "mainpi.locId");
        // Gates displayCode by its four component fields, with flags that mirror the conditions in
        // gen_displaycode. bDesc counts only when isPrtBDesc is set. dDesc counts only when
        // isPrtDDesc is set and isPrtTextHtml is not. porCode and refCode always count.
        setFieldRight(reData, "footer.displayCode",
                new String[]{
                        "footer.bDesc",
                        "footer.dDesc",
                        "footer.porCode",
                        "footer.refCode"}, new boolean[]{
                        jrDto.isPrtBDesc(),
                        jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml(),
                        true,
                        true
                });
    }

    @Override
    public CawReportDataSet genIdsData() {
        super.genIdsData();
        PianJrDto jrDto = (PianJrDto) getReportDto();
        // The main id string is formatted into the single quoted argument of the procedure call,
        // so a list of several ids reaches the procedure as one string.
        String sql = "{CALL prtpian('%s')}";
        MacQuery macQuery = new MacQuery();
        sql = String.format(sql, jrDto.getMainIdString());
        macQuery.setQuery(sql);
        return fillAndAdjustData(macQuery);
    }

    /**
     * Builds displayCode for each row, with rows indexed 1 to size. bDesc and dDesc are joined by
     * a newline when the DTO flags allow them. porCode and refCode are then appended through
     * gen_displayMessData, which is passed the text built so far. br2nl is applied to bDesc,
     * porCode and refCode but not to dDesc, and styledText is true only for the exact format
     * "richText". For example, with bDesc "Bolt", dDesc "M6" and both flags on, the text is
     * "Bolt\nM6" before the order number is appended.
     */
    protected void gen_displaycode(CawReportSqlTable query, PianJrDto jrReportDto) {
        query.addField(new SqlTableField("displayCode", String.class));
        boolean styledText = "richText".equals(jrReportDto.getPrtTextFormat());
        String mydisplay = "", mytemp = "";
        for (int i = 1; i <= (query.size()); i++) {
            // Reset for each row so text from one line never carries into the next.
            mydisplay = "";
            if (jrReportDto.isPrtBDesc()) {
                mytemp = query.getString(i, "bDesc");
                if (!mytemp.isEmpty()) {
                    mydisplay += ((mydisplay.isEmpty()) ? "" : "\n") + br2nl(mytemp, styledText);
                }
            }
            if (jrReportDto.isPrtDDesc() && !jrReportDto.isPrtTextHtml()) {
                mytemp = query.getString(i, "dDesc");
                if (!mytemp.isEmpty()) {
                    mydisplay += (mydisplay.isEmpty() ? "" : "\n") + mytemp;
                }
            }
            mytemp = query.getString(i, "porCode");
            if (!mytemp.isEmpty()) {
                mydisplay += gen_displayMessData(mydisplay, "ce01_core.orderNo", br2nl(mytemp, styledText));
            }
            mytemp = query.getString(i, "refCode");
            if (!mytemp.isEmpty()) {
                mydisplay += gen_displayMessData(mydisplay, "ce01_trdg.refCodePrint", br2nl(mytemp, styledText));
            }
            query.setString(i, "displayCode", mydisplay);
        }
    }

    @Override
    public void handleI18nField(CawReportDataSet reData) {
        super.handleI18nField(reData);
        final CawReportSqlTable main = reData.getSqlResult("mainpi");
        // man is localised only when both man and manI18nField are present in mainpi, reading the
        // vent translation source. pitlot.loc is passed on every call.
        if (main != null && main.isFieldExist("man") && main.isFieldExist("manI18nField")) {
            handleI18nField(getReportDto().getLangCode(), main, "man", "manI18nField", "vent", "man");
        }
        handleI18nField(getReportDto().getLangCode(), reData.getSqlResult("pitlot"), new String[]{"loc"}, new String[]{"loc"});
    }
}
