/*
 * Prepares the data set for a consignment print report. initReportStru names each result table and
 * the table type it uses. genIdsData builds a CALL to prtconsigncsr for the main id string and
 * passes the query to fillAndAdjustData. adjustData derives item fields such as displayCode and
 * lot number lists, links main, item and lookup tables through key fields, registers the item
 * sub-report and sets column descriptions. handleFieldRight ties each shown field or lookup table
 * to the source field that gates it, and handleI18nField localizes the contact name on the main
 * table.
 */
package com.zaldator.erp.consign.ireport.provider.consigncsr;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.consign.ireport.ConsignModuleProvider;
import com.zaldator.erp.consign.share.data.ireport.consigncsr.ConsignCsrJrDto;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.share.data.ireport.TradeJRDataSoruceUtil;

public class ConsignCsrProvider extends ConsignModuleProvider {
    public void initReportStru(CawReportDataSet reData) {
        reData.setQuery(0);
        // reId starts at -1 and each setAlias returns the id passed into the next call, so
        // reordering these lines changes the id each alias gets.
        int reId = -1;
        reId = MacReportUtil.setAlias(reData, reId, "consignmaincsr", "consignmaincsr");
        reId = MacReportUtil.setAlias(reData, reId, "consigncsrt", "consigncsrt");
        reId = MacReportUtil.setAlias(reData, reId, "consignremcsr", "consignremcsr");
        reId = MacReportUtil.setAlias(reData, reId, "cus", "cus");
        reId = MacReportUtil.setAlias(reData, reId, "cur", "cur");
        reId = MacReportUtil.setAlias(reData, reId, "staff", "staff");
        // The first argument is the name the rest of this class uses and the second is the table
        // type, so ratio is read as a price table.
        reId = MacReportUtil.setAlias(reData, reId, "ratio", "price");
        reId = MacReportUtil.setAlias(reData, reId, "consigncsrtlot", "consigncsrtlot");
        // siguser and apvuser both use the user type, so one table type appears under two names,
        // each later related on csrId.
        reId = MacReportUtil.setAlias(reData, reId, "siguser", "user");
        reId = MacReportUtil.setAlias(reData, reId, "apvuser", "user");
        reId = MacReportUtil.setAlias(reData, reId, "cusacc", "cusacc");
        reId = MacReportUtil.setAlias(reData, reId, "dept", "dept");
        reId = MacReportUtil.setAlias(reData, reId, "virdept", "virdept");
        reId = MacReportUtil.setAlias(reData, reId, "pro", "pro");
        reId = MacReportUtil.setAlias(reData, reId, "proco", "proco");
        reId = MacReportUtil.setAlias(reData, reId, "loc", "loc");
        reId = MacReportUtil.setAlias(reData, reId, "lotcost", "lotcost");
        // mloc is a second loc alias, related in adjustData to the main table's locId, while loc
        // is related to each item's locId.
        reId = MacReportUtil.setAlias(reData, reId, "mloc", "loc");
    }
    
    public void adjustData(CawReportDataSet reData) {
    	// The report DTO must be a ConsignCsrJrDto; any other type fails here with a
    	// ClassCastException.
    	ConsignCsrJrDto jrDto = (ConsignCsrJrDto) this.getReportDto();

        handleHtmlField(reData, jrDto);
        handleCurI18nField(reData.getSqlResult("cur"), jrDto.getSayTotallang());
        
        // join the 2 fields(bdesc, ddesc) in one display code field based on parameter
        gen_displaycode(reData.getSqlResult("consigncsrt"), jrDto);

        // generate lotno list
        gen_lotno_list(reData.getSqlResult("consigncsrt"), reData.getSqlResult("consigncsrtlot"), "csrId", "consignCsr");

        // Takes the item, main and ratio tables with the print flag and unit type, keyed on csrId;
        // handleFieldRight gates the main-table ttlTranQty and ttlTranUnit by the item qty and
        // unitId fields.
        TradeJRDataSoruceUtil.calc_tran_ttl_qty(reData.getSqlResult("consigncsrt"), reData.getSqlResult("consignmaincsr"), reData.getSqlResult("ratio"), jrDto.isPrtTTLQty(), jrDto.getPrtUnitType(), "csrId");
        
        // relations to *Main of Main
        reData.setRelationTo("consignmaincsr", "csrId", "consignremcsr");
        // The four-argument form matches a source field to a differently named target field, here
        // cusId to id, where the three-argument form above uses csrId on both sides.
        reData.setRelationTo("consignmaincsr", "cusId", "id", "cus");
        reData.setRelationTo("consignmaincsr", "curId", "id", "cur");
        reData.setRelationTo("consignmaincsr", "staffId", "id", "staff");
        reData.setRelationTo("consignmaincsr", "csrId", "siguser");
        reData.setRelationTo("consignmaincsr", "csrId", "apvuser");
        // Ratio rows are matched on proId and unitId together, so an item finds a ratio only for
        // its own product and unit pair.
        reData.setRelationTo("consigncsrt", new String[]{"proId","unitId"}, new String[]{"proId", "unitId"}, "ratio");
        // cusacc, like proco below, is matched on its hId field instead of id.
        reData.setRelationTo("consignmaincsr", "cusId", "hId", "cusacc");
        reData.setRelationTo("consignmaincsr", "cnDeptId", "id", "dept");
        reData.setRelationTo("consignmaincsr", "virDeptId", "id", "virdept");
        // relations to *Main of item
        reData.setRelationTo("consigncsrt", "proId", "id", "pro");
        reData.setRelationTo("consigncsrt", "proId", "hId", "proco");
        reData.setRelationTo("consigncsrt", "locId", "id", "loc");
        reData.setRelationTo("consigncsrt", "lotNoId", "id", "lotcost");
        reData.setRelationTo("consignmaincsr", "locId", "id", "mloc");

        // register sub-report
        reData.assignSubReport("consignmaincsr", "consigncsrt", new String[]{"pro", "proco", "loc", "lotcost"}, "csrId");
        // set desc field of *Main
        reData.setColumnDesc("consignmaincsr", new String[]{"csrId", "code", "locCode", "locDesc", "man", "email", "telCountry", "telArea", "tel", "faxCountry", "faxArea", "fax", "doctypeCode", "doctypeDesc", "virDeptCode", "virDeptDesc" }, new String[]{"ce01_consign.csrno","ce01_consign.csrno","ce01_core.locNo","ce01_core.locDesc","ce01_core.contactPerson","ce01_core.manEmail","ce01_core.manTelCountry","ce01_core.manTelArea","ce01_core.manTel","ce01_core.manFaxCountry","ce01_core.manFaxArea","ce01_core.manFax","ce01_core.doctypeCode","ce01_core.doctypeDesc","ce01_core.virDeptCode","ce01_core.virDeptDesc"});
        // set desc field of items
        reData.setColumnDesc("consigncsrt", new String[]{ "csrId", "proCode", "unitCode", "locCode", "locDesc", "sorCode", "dnCode", "sourceCliCode", "sourceCliDesc" }, new String[]{"ce01_consign.csrno","ce01_core.proCode","ce01_core.unitCode", "ce01_core.locNo", "ce01_core.locDesc", "ce01_trdg.sorno", "ce01_trdg.dnno", "ce01_core.sourceCusCode", "ce01_core.sourceCusDesc" });
        reData.setColumnDesc("consignremcsr", "csrId", "ce01_consign.csrno");
        reData.setColumnDesc("staff", new String[]{"id","code","desc"}, new String[]{"ce01_core.staff","ce01_core.staffCode","ce01_core.staffDesc"});
        reData.setColumnDesc("cus", new String[]{"id","code"}, new String[]{"ce01_core.cus","ce01_core.cus"});
    }
    
    @Override
    public void handleFieldRight(CawReportDataSet reData) {
        // Parent rights are applied first, and the calls below add this report's own fields.
        super.handleFieldRight(reData);                
        ConsignCsrJrDto jrDto = (ConsignCsrJrDto) this.getReportDto();
        
        // Parallel arrays: the field at each index of the first is gated by the field at the same
        // index of the second, so both must keep the same length and order; the contact phone and
        // fax parts are all gated by cusId.
        this.setFieldRight(reData, new String[]{ "consignmaincsr.locCode", "consignmaincsr.locDesc", "consignmaincsr.man", "consignmaincsr.telCountry", "consignmaincsr.telArea", "consignmaincsr.tel", "consignmaincsr.fax", "consignmaincsr.doctypeCode", "consignmaincsr.doctypeDesc","consignmaincsr.virDeptCode", "consignmaincsr.virDeptDesc","consignmaincsr.ttlTranQty" ,"consignmaincsr.ttlTranUnit"}, 
                new String[]{"consignmaincsr.locId",     "consignmaincsr.locId",      "consignmaincsr.manId","consignmaincsr.cusId","consignmaincsr.cusId","consignmaincsr.cusId","consignmaincsr.cusId","consignmaincsr.doctypeId","consignmaincsr.doctypeId","consignmaincsr.virDeptId","consignmaincsr.virDeptId", "consigncsrt.qty", "consigncsrt.unitId"});
        // sorCode and dnCode share sourceId, and both location fields share locId.
        this.setFieldRight(reData, new String[]{"consigncsrt.proCode","consigncsrt.unitCode","consigncsrt.sourceCliCode","consigncsrt.sourceCliDesc","consigncsrt.locCode","consigncsrt.locDesc", "consigncsrt.sorCode", "consigncsrt.dnCode"}, 
                new String[]{    "consigncsrt.proId",    "consigncsrt.unitId",     "consigncsrt.sourceCliId","consigncsrt.sourceCliId", "consigncsrt.locId", "consigncsrt.locId", "consigncsrt.sourceId", "consigncsrt.sourceId"});
        this.setFieldRight(reData, new String[]{"consigncsrtlot.unitCode", "consigncsrtlot.lotLotno", "consigncsrtlot.lotQty", "consigncsrtlot.lotUnit"}, 
                new String[]{"consigncsrtlot.unitId", "consigncsrtlot.lotno", "consigncsrtlot.qty", "consigncsrtlot.unitId"});        
        // From here whole lookup tables are gated by the key that links them, on the main table or
        // the item table.
        this.setFieldRight(reData, "staff", "consignmaincsr.staffId");
        this.setFieldRight(reData, "cus", "consignmaincsr.cusId");
        this.setFieldRight(reData, "cur", "consignmaincsr.curId");
        this.setFieldRight(reData, "cusacc", "consignmaincsr.cusId");
        this.setFieldRight(reData, "dept", "consignmaincsr.cnDeptId");
        this.setFieldRight(reData, "virdept", "consignmaincsr.virDeptId");
        this.setFieldRight(reData, "pro", "consigncsrt.proId");
        this.setFieldRight(reData, "proco", "consigncsrt.proId");
        this.setFieldRight(reData, "loc", "consigncsrt.locId");
        this.setFieldRight(reData, "lotcost", "consigncsrt.lotNoId");
        this.setFieldRight(reData, "mloc", "consignmaincsr.locId");
        
        // The flags repeat the conditions gen_displaycode uses, so displayCode is gated only by
        // the descriptions it actually includes.
        this.setFieldRight(reData,  "consigncsrt.displayCode", 
                new String[]{"consigncsrt.bDesc", "consigncsrt.dDesc"}, 
                new boolean[]{jrDto.isPrtBDesc(), jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml()});
    }
    
    @Override
    public CawReportDataSet genIdsData() {
        super.genIdsData();
        ConsignCsrJrDto jrDto = (ConsignCsrJrDto) this.getReportDto();
        
    	// The id string is escaped by quoteLiteral and placed between single quotes; a null id
    	// string concatenates as the text null, giving prtconsigncsr('null').
    	final String sql = "{CALL prtconsigncsr('" + quoteLiteral(jrDto.getMainIdString()) + "')}";
        MacQuery query = new MacQuery();
        query.setQuery(sql);
        
        return fillAndAdjustData(query);
    }

    /**
     * Escapes a value for a single-quoted SQL literal by doubling backslashes and single quotes,
     * so a'b\c becomes a''b\\c; null stays null.
     */
    private static String quoteLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }


    /**
     * Adds a displayCode string field to the item table and fills it row by row, with rows
     * addressed from 1 through size().
     */
    protected void gen_displaycode(CawReportSqlTable myCwTable, ConsignCsrJrDto jrDto)
    {
        // join the 2 fields(bdesc, ddesc) in one display code field based on parameter
        myCwTable.addField(new SqlTableField("displayCode", String.class));
        // Only the exact format richText sets styledText, which br2nl receives; a null format
        // gives false.
        boolean styledText = "richText".equals(jrDto.getPrtTextFormat());
        String mydisplay = "";
        String mytemp = "";
        for(int i = 1; i <= myCwTable.size(); i++)
        {
            // Reset per row so one item's text never carries into the next.
            mydisplay = "";
            if (jrDto.isPrtBDesc())
            {
                mytemp = myCwTable.getString(i, "bDesc");
                // Empty descriptions are skipped, so an item with both empty gets an empty
                // displayCode rather than a blank line.
                if (!mytemp.isEmpty()) mydisplay += (mydisplay.isEmpty() ? "" : "\n") + br2nl(mytemp, styledText);
            }
            // dDesc is left out when HTML text printing is on, and unlike bDesc it is appended
            // without br2nl; with both printed the result is the converted bDesc, a newline, then
            // dDesc.
            if (jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml())
            {
                mytemp = myCwTable.getString(i, "dDesc");
                if (!mytemp.isEmpty()) mydisplay += (mydisplay.isEmpty() ? "" : "\n") + mytemp;
            }
            myCwTable.setString(i, "displayCode", mydisplay);
        }
    }

	@Override
	public void handleI18nField(CawReportDataSet reData) {
		super.handleI18nField(reData);
		CawReportSqlTable main = reData.getSqlResult("consignmaincsr");
		// Runs only when the main table exists and has both man and manI18nField columns;
		// otherwise man is left as the parent call left it.
		if(main != null && main.isFieldExist("man") && main.isFieldExist("manI18nField")) {
			handleI18nField(this.getReportDto().getLangCode(), main, "man", "manI18nField","cust","man");
		}
	}
}
