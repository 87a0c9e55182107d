/*
 * Builds the printable data set for documents returned by the prtsidn2 stored procedure.
 * initReportStru names the result sets, and genIdsData runs the call for the DTO's main id string.
 * The overridden hooks derive per-line columns, link the header table mainsi to its line table sit
 * and lot table sitlot, translate names, set column labels and tie fields to their id fields. When
 * sitlot is empty, both adjustData and handleFieldRight switch lot printing off on the SidnJrDto.
 * The class has its own two-argument gen_lotno_list, which folds each matching lot row into four
 * newline-separated text columns on the line row.
 */
package com.zaldator.erp.trdg.ireport.provider.sidn;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.erp.core.share.util.MacJrVar;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.TradeJRDataSoruceUtil;
import com.zaldator.erp.trdg.share.data.ireport.sidn.SidnJrDto;
import com.zaldator.erp.trdg.share.util.TradeUtil;

public class SidnProvider extends TradeModuleProvider {

	
	/**
	 * Each setAlias call takes the index returned by the previous one, so call order sets every
	 * alias's index. The first argument is the name used in this class; the second may be shared,
	 * e.g. siguser and apvuser both use user, and loc and mloc both use loc.
	 */
	@Override
	public void initReportStru(CawReportDataSet reData) {
		reData.setQuery(0);
		int i=-1;
		
		i=MacReportUtil.setAlias(reData, i, "mainsi","maintar"); 
		i=MacReportUtil.setAlias(reData, i, "sit","art"); 
		i=MacReportUtil.setAlias(reData, i, "remsi","remtar"); 
		i=MacReportUtil.setAlias(reData, i, "cli","cus"); 
		i=MacReportUtil.setAlias(reData, i, "cur","cur");

		i=MacReportUtil.setAlias(reData, i, "staff","staff"); 
		i=MacReportUtil.setAlias(reData, i, "ratio","price"); 
		i=MacReportUtil.setAlias(reData, i, "sitlot","artlot"); 
		i=MacReportUtil.setAlias(reData, i, "siguser","user"); 
		i=MacReportUtil.setAlias(reData, i, "apvuser","user"); 
		i=MacReportUtil.setAlias(reData, i, "cusacc","cusacc");
		i=MacReportUtil.setAlias(reData, i, "dept","dept");
		i=MacReportUtil.setAlias(reData, i, "virdept","virdept");
		
		i=MacReportUtil.setAlias(reData, i, "pro","pro"); 
		i=MacReportUtil.setAlias(reData, i, "proco","proco"); 
		i=MacReportUtil.setAlias(reData, i, "loc","loc"); 
		i=MacReportUtil.setAlias(reData, i, "lotcost","lotcost"); 
		i=MacReportUtil.setAlias(reData, i, "mloc","loc"); 
		i=MacReportUtil.setAlias(reData, i, "sublotno","lotcost"); 
	}

	/**
	 * Lot printing is turned off first when there are no lot rows. Derived data is then produced
	 * before any relation is declared: displayCode on sit, gen_discCount with mainsi and sidisc,
	 * calc_tran_ttl_qty with sit, mainsi, ratio and the print flags keyed by siId, and finally the
	 * lot text columns.
	 */
	@Override
    public void adjustData(CawReportDataSet reData) {

		super.adjustData(reData);
		SidnJrDto jrDto =(SidnJrDto) getReportDto(); 
		
		if (reData.getSqlResult("sitlot").size()==0)//no lot record
			jrDto.setPrtLotno(false);
		
		handleHtmlField(reData, jrDto);
		gen_displaycode(reData.getSqlResult("sit"), jrDto);
		 
	    gen_discCount(reData.getSqlResult("mainsi"), reData.getSqlResult("sidisc"));
	    TradeJRDataSoruceUtil.calc_tran_ttl_qty( reData.getSqlResult("sit"), reData.getSqlResult("mainsi"), reData.getSqlResult("ratio"),jrDto.isPrtTTLQty(), jrDto.getPrtUnitType() ,"siId");
	    
	    gen_lotno_list(reData.getSqlResult("sit"), reData.getSqlResult("sitlot"));
	    
	    // siId-only calls link on the same key name. cusId is joined both to cli on id and to
	    // cusacc on hId.
	    reData.setRelationTo("mainsi", "siId", "remsi");
	    reData.setRelationTo("mainsi", "cusId", "id", "cli");
	    reData.setRelationTo("mainsi", "curId", "id", "cur");
	    reData.setRelationTo("mainsi", "staffId", "id", "staff");
	    reData.setRelationTo("mainsi", "siId", "siguser");
	    reData.setRelationTo("mainsi", "siId", "apvuser");
	    reData.setRelationTo("mainsi", "cusId", "hId",  "cusacc");
	    reData.setRelationTo("mainsi", "cnDeptId", "id", "dept");
	    reData.setRelationTo("mainsi", "virDeptId", "id", "virdept");

	    reData.setRelationTo("sit", "proId", "id", "pro");
	    reData.setRelationTo("sit", "proId", "hId",  "proco");
	    reData.setRelationTo("sit", "locId", "id", "loc");
	    reData.setRelationTo("sit", "lotNoId","id", "lotcost");	
	    
	    reData.setRelationTo("mainsi", "locId", "id", "mloc");

		reData.setRelationTo("sitlot", "lotNoId", "id", "sublotno");
	    
	    // sit hangs under mainsi on siId, carrying the lookup tables related to sit above. sitlot
	    // hangs under sit on siId plus footerKey, the same pair gen_lotno_list matches on.
	    reData.assignSubReport("mainsi", "sit", new String[]{"pro", "proco", "loc","lotcost"} , "siId");
	    reData.assignSubReport("sit", "sitlot", new String[]{"sublotno"}, new String[]{"siId", "footerKey"});

	    // Label keys pair with column names by position; siId and code share one key, as do the
	    // two cli columns below.
	    reData.setColumnDesc("mainsi",new String[]{"siId" ,"code" ,"man" ,"email" ,"telCountry" ,"telArea" ,"tel" ,"faxCountry" ,"faxArea" ,"fax" ,"jlTypeCode" ,"jlTypeDesc" ,"virDeptCode" ,"virDeptDesc"},
				                                   new String[]{"ce01_trdg.sinno" ,"ce01_trdg.sinno" ,"ce01_core.contactPerson" ,"ce01_core.manEmail" ,"ce01_core.manTelCountry" ,"ce01_core.manTelArea" ,"ce01_core.manTel" ,"ce01_core.manFaxCountry" ,"ce01_core.manFaxArea" ,"ce01_core.manFax" ,"ce01_core.doctypeCode" ,"ce01_core.doctypeDesc" ,"ce01_core.virDeptCode" ,"ce01_core.virDeptDesc"});
	    
	    reData.setColumnDesc("sit",new String[]{"siId" ,"proCode" ,"unitCode" ,"locCode" ,"locDesc" ,"sorCode" ,"cuspono" ,"packingUnitCode" ,"innerUnitCode" ,"sourceCliCode" ,"sourceCliDesc" },
	    		                               new String[]{"ce01_trdg.dnno" ,"ce01_core.proCode" ,"ce01_core.unit" ,"ce01_core.locNo" ,"ce01_core.locDesc" ,"ce01_trdg.sorno" ,"ce01_trdg.cuspono" ,"ce01_core.packingUnit" ,"ce01_core.inner_unit" ,"ce01_core.sourceCusCode" ,"ce01_core.sourceCusDesc" });

	    reData.setColumnDesc("remsi", new String[]{"siId", "shiptel","shipfax"},
	    		                      new String[]{"ce01_trdg.sinno","ce01_trdg.shiptel","ce01_trdg.shipfax"});
	    
	    reData.setColumnDesc("staff", new String[]{"id", "code", "desc"}, new String[]{"ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc"});
	    reData.setColumnDesc("cli", new String[]{"id", "code"}, new String[]{"ce01_core.cus", "ce01_core.cus"});
    }
    
    
    
	/**
	 * The man translation runs only when mainsi is present and has both man and manI18nField, so a
	 * result without those columns is left unchanged. The loc column of sitlot is translated in
	 * every case.
	 */
	@Override
	public void handleI18nField(CawReportDataSet reData) {
		super.handleI18nField(reData);
		CawReportSqlTable main = reData.getSqlResult("mainsi");
		if (main != null && main.isFieldExist("man") && main.isFieldExist("manI18nField"))
			handleI18nField(getReportDto().getLangCode(), main, "man", "manI18nField", "cust", "man");
		
		handleI18nField(getReportDto().getLangCode(), reData.getSqlResult("sitlot"), new String[]{"loc"}, new String[]{"loc"});
	}
	
	/**
	 * Applies the same empty-lot check as adjustData before pairing fields. Display fields are
	 * paired by position with their controlling id field: the tel and fax columns all depend on
	 * mainsi.cusId, and ttlTranQty and ttlTranUnit on sit.qty and sit.unitId.
	 */
	@Override
	public void handleFieldRight(CawReportDataSet reData) {
		super.handleFieldRight(reData);
		SidnJrDto jrDto =(SidnJrDto) getReportDto();
		
		if (reData.getSqlResult("sitlot").size()==0)//no lot record
			jrDto.setPrtLotno(false);
		
		setFieldRight(reData,new String[]{"mainsi.man", "mainsi.telCountry", "mainsi.telArea", "mainsi.tel", "mainsi.fax", "mainsi.jlTypeCode", "mainsi.jlTypeDesc", "mainsi.virDeptCode", "mainsi.virDeptDesc" , "mainsi.ttlTranQty" , "mainsi.ttlTranUnit"},
				             new String[]{"mainsi.manId", "mainsi.cusId", "mainsi.cusId", "mainsi.cusId", "mainsi.cusId","mainsi.jlTypeId", "mainsi.jlTypeId", "mainsi.virDeptId", "mainsi.virDeptId", "sit.qty", "sit.unitId" });

		// sorCode and cuspono both depend on sit.sourceId, and both source client columns depend
		// on sit.sourceCliId.
		setFieldRight(reData,new String[]{"sit.proCode", "sit.unitCode", "sit.packingUnitCode", "sit.innerUnitCode", "sit.sourceCliCode",  "sit.sourceCliDesc","sit.locCode"   , "sit.locDesc", "sit.sorCode","sit.cuspono"},
	 new String[]{"sit.proId"        , "sit.unitId", "sit.packingUnitId"   , "sit.innerUnitId"   , "sit.sourceCliId"   ,"sit.sourceCliId"   , "sit.locId"      , "sit.locId"  , "sit.sourceId","sit.sourceId"        });

		// sitlot.unitCode and sitlot.lotUnit share sitlot.unitId.
		setFieldRight(reData,new String[]{"sitlot.unitCode", "sitlot.lotLotno", "sitlot.lotQty", "sitlot.lotUnit"},
				             new String[]{"sitlot.unitId"  , "sitlot.lotno", "sitlot.qty", "sitlot.unitId"   });

		setFieldRight(reData,new String[]{"remsi.shiptel","remsi.shipfax"}, new String[]{"remsi.shipCodeId","remsi.shipCodeId"});

		setFieldRight(reData,"staff","mainsi.staffId");
		setFieldRight(reData,"cli","mainsi.cusId");
		setFieldRight(reData,"cur","mainsi.curId");	
		setFieldRight(reData,"cusacc","mainsi.cusId");
		setFieldRight(reData,"dept","mainsi.cnDeptId");
		setFieldRight(reData,"virdept","mainsi.virDeptId");	
		setFieldRight(reData,"pro","sit.proId");	
		setFieldRight(reData,"proco","sit.proId");	
		setFieldRight(reData,"loc","sit.locId");	
		setFieldRight(reData,"lotcost","sit.lotNoId");	
	    setFieldRight(reData,"mloc","mainsi.locId");	
	    // The flags follow gen_displaycode. bDesc depends on isPrtBDesc(), dDesc and shipMark
	    // appear only without HTML text, and sorCode, cuspono and refCode always appear.
	    setFieldRight(reData,"sit.displayCode",new String[]{"sit.bDesc", "sit.dDesc" , "sit.shipMark", "sit.sorCode", "sit.cuspono", "sit.refCode"},
		             new boolean[]{jrDto.isPrtBDesc(), jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml(),jrDto.isPrtSmark() && !jrDto.isPrtTextHtml(), true , true , true});
	}
	
	/**
	 * The result of super.genIdsData() is unused. The data set comes from running the prtsidn2
	 * call text through fillAndAdjustData.
	 */
	@Override
	public CawReportDataSet genIdsData() {
		super.genIdsData();
		SidnJrDto jrDto =(SidnJrDto) getReportDto();

	    String sql = "{CALL prtsidn2('" + escapeLiteral(jrDto.getMainIdString()) + "')}";

		MacQuery query = new MacQuery();
		query.setQuery(sql);
		return fillAndAdjustData(query);
	}

	/**
	 * Doubles every backslash and single quote before the id string goes between the quotes of the
	 * CALL text, e.g. a'b becomes a''b. A null input returns null.
	 */
	private static String escapeLiteral(String value) {
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	

	/**
	 * Fills a new displayCode column on rows 1 to size() in a fixed order. bDesc and dDesc come
	 * first as newline-joined text. shipMark, sorCode, refCode and cuspono follow, each added
	 * through gen_displayMessData, which gets the text built so far, a label key and the value.
	 * sorCode, refCode and cuspono are added whenever non-empty and pass through br2nl; shipMark
	 * is passed unchanged.
	 */
	protected void gen_displaycode( CawReportSqlTable query, SidnJrDto jrDto) {

	    String mydisplay = "";
	    String mytemp = "";
	    query.addField(new SqlTableField("displayCode", String.class));
	    boolean styledText = "richText".equals(jrDto.getPrtTextFormat()); 
	    for (int i=1;i<=query.size();i++) {

	    	 // Reset for each row so one line's text never leaks into the next.
	    	 mydisplay ="";
	    	 if (jrDto.isPrtBDesc()) {
	    		   mytemp = query.getString(i,"bDesc");
				   if (!mytemp.isEmpty())
					   mydisplay += (mydisplay.isEmpty() ? "" : "\n") + br2nl(mytemp, styledText);
				 }

		    if (jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml()) {
		    	mytemp = query.getString(i,"dDesc");
		    	if (!mytemp.isEmpty()) 
		    		mydisplay += (mydisplay.isEmpty() ? "" : "\n") + mytemp;
		    }
		    if (jrDto.isPrtSmark() && !jrDto.isPrtTextHtml()) {
		    	mytemp = query.getString(i,"shipMark");
		    	if (!mytemp.isEmpty()) 
		    		mydisplay += gen_displayMessData(mydisplay, "ce01_core.shipMark", mytemp);
		    }	    
		    mytemp = query.getString(i,"sorCode");
	    	if (!mytemp.isEmpty()) 
	    		mydisplay += gen_displayMessData(mydisplay, "ce01_core.orderNo", br2nl(mytemp, styledText));
			   
	    	mytemp = query.getString(i,"refCode");
	    	if (!mytemp.isEmpty()) 
	    		mydisplay += gen_displayMessData(mydisplay, "ce01_trdg.refCodePrint", br2nl(mytemp, styledText)); 
			   
	    	mytemp = query.getString(i,"cuspono");
	    	if (!mytemp.isEmpty()) 
	    		mydisplay += gen_displayMessData(mydisplay, "ce01_trdg.cuspono", br2nl(mytemp, styledText)); 
			   	    		   
	    	query.setString(i,"displayCode",mydisplay);
	    }

	}

	/**
	 * Adds four text columns to the line table. For each line it scans every lot row, lines × lots
	 * comparisons, and appends the lot number, quantity, unit code and expiry date of each lot
	 * whose siId and footerKey match. The decimal count is read once from the first line's beId.
	 * Dates are formatted by the MacJrVar stored under macvar in the parameter map.
	 */
	protected void gen_lotno_list(CawReportSqlTable query, CawReportSqlTable lotno) {

	    query.addField(new SqlTableField("lotLotno",   String.class));
	    query.addField(new SqlTableField("lotQty",      String.class));
	    query.addField(new SqlTableField("lotUnit",     String.class));
	    query.addField(new SqlTableField("lotExpDate",  String.class));

	    MacJrVar jrvar = (MacJrVar) getParaMap().get("macvar");
	    int inDecimal = TradeUtil.getQtyDecimal(query.getLong(1, "beId"),"si");
		for (int i=1;i<=query.size();i++) {
			 for (int j=1;j<=lotno.size();j++) {
				// append each matching lot as a new line on the footer row
				if (query.getLong(i,"siId")== lotno.getLong(j,"siId") 
						&& query.getString(i,"footerKey").equals(lotno.getString(j,"footerKey"))) {
					String lotLotno ="";
					String lotQty    ="";
					String lotUnit   ="";
					String lotExpDate="";
					// A non-empty lotLotno means an earlier lot already filled this line, so all
					// four columns take their previous text plus a newline. The four are always
					// written together, which keeps their lines aligned, e.g. L1\nL2 beside
					// 5\n2.5.
					if (query.getString(i,"lotLotno")!=null && !query.getString(i,"lotLotno").isEmpty()) {
						lotLotno= query.getString(i,"lotLotno") + "\n";
						lotQty    = query.getString(i,"lotQty") + "\n";
						lotUnit   = query.getString(i,"lotUnit") + "\n";
						lotExpDate= query.getString(i,"lotExpDate") + "\n";						
					}
					
					// whole quantities are printed without decimals
					int deciplace=MathLib.round(lotno.getDouble(j,"qty"), 0) == lotno.getDouble(j,"qty") ? 0 :inDecimal;
					query.setValue(i,"lotLotno"  ,lotLotno   +lotno.getString(j,"lotno")   );
					query.setValue(i,"lotQty"    ,lotQty     +MacUtil.jmisNumericToString(lotno.getDouble(j,"qty") ,deciplace));
					query.setValue(i,"lotUnit"   ,lotUnit    +lotno.getString(j,"unitCode"));
					query.setValue(i,"lotExpDate",lotExpDate +jrvar.rep_date_format(lotno.getValue(j,"expDate")));
				}	 				
			 }
		}
	}
	
	
}
