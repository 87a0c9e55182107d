/*
 * Builds a printable report data set. initReportStru names the result sets by alias, and
 * genIdsData runs the prtru2 stored procedure for the DTO's main id string through the inherited
 * fillAndAdjustData. The overridden hooks translate location columns, derive a displayCode column
 * and link the header table mainru to its detail rows in footer and its lot rows in rutlot. They
 * also attach column labels and tie fields to the id fields they depend on. Every hook except
 * initReportStru calls its superclass version first and casts getReportDto() to RuJrDto.
 */
package com.zaldator.erp.trdg.ireport.provider.ru;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.ru.RuJrDto;

public class RuProvider extends TradeModuleProvider {

	
	/**
	 * Each setAlias call receives the index returned by the previous one, so the order of these
	 * lines fixes the index every alias gets, and inserting or removing one shifts all later
	 * aliases. The first argument is the name used throughout this class. The second may repeat,
	 * which is why siguser and apvuser both use user.
	 */
	@Override
	public void initReportStru(CawReportDataSet reData) {
		reData.setQuery(0);
		int i=-1;
		
		i=MacReportUtil.setAlias(reData, i, "mainru","mainru"); 
		i=MacReportUtil.setAlias(reData, i, "footer","rut"); 
		i=MacReportUtil.setAlias(reData, i, "remru","remru"); 
		i=MacReportUtil.setAlias(reData, i, "rutlot","rutlot"); 


		i=MacReportUtil.setAlias(reData, i, "staff","staff"); 
		i=MacReportUtil.setAlias(reData, i, "siguser","user"); 
		i=MacReportUtil.setAlias(reData, i, "apvuser","user");
		i=MacReportUtil.setAlias(reData, i, "dept","dept");
		i=MacReportUtil.setAlias(reData, i, "virdept","virdept");
		i=MacReportUtil.setAlias(reData, i, "pro","pro"); 
		i=MacReportUtil.setAlias(reData, i, "proco","proco"); 
		
		// Four aliases over loc let the detail rows (loc, aloc) and the header row (mloc, maloc)
		// each join their own location records. sublotno likewise reuses lotcost for the lot rows
		// in rutlot.
		i=MacReportUtil.setAlias(reData, i, "loc","loc"); 
		i=MacReportUtil.setAlias(reData, i, "aloc","loc"); 
		i=MacReportUtil.setAlias(reData, i, "lotcost","lotcost"); 
		i=MacReportUtil.setAlias(reData, i, "mloc","loc"); 
		i=MacReportUtil.setAlias(reData, i, "maloc","loc"); 
		i=MacReportUtil.setAlias(reData, i, "sublotno","lotcost"); 

	}


	/**
	 * The same parallel arrays are applied to the header, detail and lot tables, pairing loc with
	 * loc and loc with aloc, in the DTO's language code.
	 */
	@Override
	public void handleI18nField(CawReportDataSet reData) {
		super.handleI18nField(reData);
		RuJrDto jrDto =(RuJrDto) getReportDto();
		
		handleI18nField(jrDto.getLangCode(), reData.getSqlResult("mainru"), 
				new String[]{"loc", "loc"},
				new String[]{"loc", "aloc"});
		
		handleI18nField(jrDto.getLangCode(), reData.getSqlResult("footer"), 
				new String[]{"loc", "loc"},
				new String[]{"loc", "aloc"});
		
		handleI18nField(jrDto.getLangCode(), reData.getSqlResult("rutlot"), 
				new String[]{"loc", "loc"},
				new String[]{"loc", "aloc"});

	}

    /**
     * Derived columns are filled on footer before any relation is declared: first displayCode,
     * then the lot lists, through the inherited four-argument gen_lotno_list keyed by ruId.
     */
    @Override
    public void adjustData(CawReportDataSet reData) {

		super.adjustData(reData);
		RuJrDto jrDto =(RuJrDto) getReportDto(); 
		handleHtmlField(reData, jrDto);
		gen_displaycode(reData.getSqlResult("footer"), jrDto);
		
		gen_lotno_list(reData.getSqlResult("footer"), reData.getSqlResult("rutlot"),"ruId","ru");
	    
		// Three-argument calls link on the same key name, ruId. The four-argument form names the
		// target's key column (id or hId) separately from the source column.
		reData.setRelationTo("mainru", "ruId", "remru");
		reData.setRelationTo("mainru", "staffId", "id", "staff");
		reData.setRelationTo("mainru", "ruId", "siguser");
		reData.setRelationTo("mainru", "ruId", "apvuser");
		reData.setRelationTo("mainru", "cnDeptId", "id", "dept");
		reData.setRelationTo("mainru", "virDeptId", "id", "virdept");

		reData.setRelationTo("footer", "proId", "id", "pro");
		reData.setRelationTo("footer", "proId", "hId",  "proco");
		reData.setRelationTo("footer", "locId", "id", "loc");
		reData.setRelationTo("footer", "alocId", "id", "aloc");
		reData.setRelationTo("footer", "lotNoId","id", "lotcost");

		reData.setRelationTo("mainru", "locId", "id", "mloc");
		reData.setRelationTo("mainru", "alocId", "id", "maloc");

		reData.setRelationTo("rutlot", "lotNoId", "id", "sublotno");
		
		// footer hangs under mainru on ruId, carrying the lookup tables related to footer above.
		// rutlot hangs under footer on ruId plus footerKey, so a lot row attaches to one detail
		// line rather than to the whole document.
		reData.assignSubReport("mainru", "footer", new String[]{"pro", "proco","loc","aloc","lotcost"} , "ruId");
		reData.assignSubReport("footer", "rutlot", new String[]{"sublotno"}, new String[]{"ruId", "footerKey"});

	    // Label keys pair with column names by position; ruId and code share one label key.
	    reData.setColumnDesc("mainru",new String[]{"ruId", "code", "locCode", "locDesc", "alocCode", "alocDesc", "doctypeCode", "doctypeDesc", "virDeptCode", "virDeptDesc"},
						 new String[]{"ce01_trdg.defStkRec", "ce01_trdg.defStkRec", "ce01_trdg.dLocCode",  "ce01_trdg.dLocDesc",  "ce01_trdg.aLocCode",  "ce01_trdg.aLocDesc",  "ce01_core.doctypeCode",  "ce01_core.doctypeDesc",  "ce01_core.virDeptCode",  "ce01_core.virDeptDesc"});
	    reData.setColumnDesc("footer",new String[]{"ruId", "proCode", "unitCode", "locCode", "locDesc", "alocCode", "alocDesc"},
		    	   new String[]{"ce01_trdg.defStkRec", "ce01_core.proCode", "ce01_core.unitCode",  "ce01_trdg.dLocCode", "ce01_trdg.dLocDesc",  "ce01_trdg.aLocCode",  "ce01_trdg.aLocDesc"});
	    reData.setColumnDesc("remru", "ruId","ce01_trdg.defStkRec");
	    reData.setColumnDesc("staff", new String[]{"id", "code", "desc"}, new String[]{"ce01_core.staff", "ce01_core.staffCode", "ce01_core.staffDesc"});
		
    }
    
    
	/**
	 * Each display field is paired by position with the id field at the same index, e.g.
	 * mainru.locCode and mainru.locDesc both depend on mainru.locId. Whole alias tables are then
	 * tied to a single id field.
	 */
	@Override
	public void handleFieldRight(CawReportDataSet reData) {
		super.handleFieldRight(reData);
		RuJrDto jrDto =(RuJrDto) getReportDto(); 
   
		setFieldRight(reData,new String[]{"mainru.locCode", "mainru.locDesc", "mainru.alocCode", "mainru.alocDesc", "mainru.doctypeCode", "mainru.doctypeDesc",  "mainru.virDeptCode", "mainru.virDeptDesc"},
				             new String[]{"mainru.locId", "mainru.locId", "mainru.alocId", "mainru.alocId", "mainru.doctypeId", "mainru.doctypeId", "mainru.virDeptId", "mainru.virDeptId"});

		setFieldRight(reData,new String[]{"footer.proCode", "footer.unitCode", "footer.locCode", "footer.locDesc", "footer.alocCode", "footer.alocDesc"},
				             new String[]{"footer.proId", "footer.unitId", "footer.locId", "footer.locId", "footer.alocId", "footer.alocId"});

		setFieldRight(reData,"staff","mainru.staffId");
		setFieldRight(reData,"dept","mainru.cnDeptId");
		setFieldRight(reData,"virdept","mainru.virDeptId");	
		setFieldRight(reData,"pro","footer.proId");	
		setFieldRight(reData,"proco","footer.proId");	
		setFieldRight(reData,"loc","footer.locId");	
		setFieldRight(reData,"aloc","footer.alocId");	
		setFieldRight(reData,"lotcost","footer.lotNoId");	
		setFieldRight(reData,"mloc","mainru.locId");	
		setFieldRight(reData,"maloc","mainru.alocId");	
		// The flags match the conditions in gen_displaycode: bDesc is used on isPrtBDesc(), and
		// dDesc only when isPrtDDesc() is set and isPrtTextHtml() is not.
		setFieldRight(reData,"footer.displayCode",new String[]{"footer.bDesc", "footer.dDesc"},
				             new boolean[]{jrDto.isPrtBDesc(), jrDto.isPrtDDesc() && !jrDto.isPrtTextHtml()});

	}
	
	/**
	 * The result of super.genIdsData() is not used. The returned data set comes from the prtru2
	 * call text run through fillAndAdjustData.
	 */
	@Override
	public CawReportDataSet genIdsData() {
		super.genIdsData();
		RuJrDto jrDto =(RuJrDto) getReportDto();

	    String sql = "{CALL prtru2('" + escapeLiteral(jrDto.getMainIdString()) + "')}";

		MacQuery query = new MacQuery();
		query.setQuery(sql);
		return fillAndAdjustData(query);
		
	}

	/**
	 * Doubles every backslash and every single quote before the id string is placed between the
	 * single quotes of the CALL text, e.g. O'Neil becomes O''Neil. A null input returns null.
	 */
	private static String escapeLiteral(String value) {
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * Adds displayCode to the table and fills rows 1 to size(), joining non-empty pieces with a
	 * newline. bDesc goes through br2nl, with styledText true only when the text format is exactly
	 * richText. Example: bDesc A and dDesc B give A\nB; dDesc B alone gives B with no leading
	 * newline.
	 */
	protected void gen_displaycode(CawReportSqlTable query, RuJrDto jrDto) {

	    String mydisplay = "";
	    String mytemp = "";
	    query.addField(new SqlTableField("displayCode", String.class));
	    boolean styledText = "richText".equals(jrDto.getPrtTextFormat()); 
	    for (int i=1;i<=query.size();i++) {

	    	 // Reset for each row so text never carries over; a row with no selected pieces gets
	    	 // an empty string.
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
			   
	    	query.setString(i,"displayCode",mydisplay);
	    }

	}
	
}
