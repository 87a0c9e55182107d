/*
 * Prepares the data for the "k" document printout. genIdsData builds a call to the prtk2 stored
 * procedure and passes it to fillAndAdjustData. initReportStru declares the header, line, remark,
 * lot and lookup tables under aliases. adjustData adds a displayCode column and lot list to the
 * line rows, joins each lookup alias to the column that keys it, and nests the lines under the
 * header and the lot rows under the lines. handleFieldRight pairs shown columns and whole lookups
 * with the id columns they are keyed by, and handleI18nField adds language handling for the lot
 * rows.
 */
package com.zaldator.erp.trdg.ireport.provider.k;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.k.KJrDto;

public class KProvider extends TradeModuleProvider {


    public void initReportStru(CawReportDataSet reData) {
        reData.setQuery(0);
        // 設定表和別名
        int i = -1;
        i = MacReportUtil.setAlias(reData,i,"maink","maink");
        i = MacReportUtil.setAlias(reData,i,"kt","kt");
        i = MacReportUtil.setAlias(reData,i,"remk","remk");
        i = MacReportUtil.setAlias(reData,i,"staff","staff");
        i = MacReportUtil.setAlias(reData,i,"cur","cur");
        i = MacReportUtil.setAlias(reData,i,"ktlot","ktlot");
        // siguser and apvuser are two aliases over the same user table, so the header can be
        // joined to it twice under different names; mloc with loc and sublotno with lotcost reuse
        // a table the same way.
        i = MacReportUtil.setAlias(reData,i,"siguser","user");
        i = MacReportUtil.setAlias(reData,i,"apvuser","user");
        i = MacReportUtil.setAlias(reData,i,"dept","dept");
        i = MacReportUtil.setAlias(reData,i,"virdept","virdept");
        i = MacReportUtil.setAlias(reData,i,"pro","pro");
        i = MacReportUtil.setAlias(reData,i,"proco","proco");
        i = MacReportUtil.setAlias(reData,i,"loc","loc");
        i = MacReportUtil.setAlias(reData,i,"lotcost","lotcost");
        i = MacReportUtil.setAlias(reData,i,"mloc","loc");
        i = MacReportUtil.setAlias(reData,i,"sublotno","lotcost");
    }

    @Override
    public void adjustData(CawReportDataSet reData){
        super.adjustData(reData);
        // The cast assumes the report dto is a KJrDto; any other dto type throws
        // ClassCastException here.
        KJrDto dto = (KJrDto)getReportDto();
        handleHtmlField(reData,dto);
        gen_displaycode(reData.getSqlResult("kt"),dto);
        gen_lotno_list(reData.getSqlResult("kt"),reData.getSqlResult("ktlot"),"kId","k");
        // Calls with three arguments give only kId; those with four name the source column and
        // then the target column, as maink.staffId to staff.id.
        reData.setRelationTo("maink","kId","remk");
        reData.setRelationTo("maink","staffId","id","staff");
        reData.setRelationTo("maink","curId","id","cur");        
        reData.setRelationTo("maink","kId","siguser");
        reData.setRelationTo("maink","kId","apvuser");
        reData.setRelationTo("maink","cnDeptId","id","dept");  
        reData.setRelationTo("maink","virDeptId","id","virdept");
        reData.setRelationTo("kt","proId","id","pro");
        // proco is matched on its hId column rather than id, although it is fed by the same proId
        // as pro.
        reData.setRelationTo("kt","proId","hId","proco");  
        reData.setRelationTo("kt","locId","id","loc");      
        reData.setRelationTo("kt","lotNoId","id","lotcost"); 
        reData.setRelationTo("maink","locId","id","mloc");
        reData.setRelationTo("ktlot","lotNoId","id","sublotno");
        // The line rows become a sub report of the header keyed by kId and carry the pro, proco,
        // loc and lotcost lookups related to them above; the lot rows nest under each line on both
        // kId and footerKey.
        reData.assignSubReport("maink","kt",new String[]{"pro","proco","loc","lotcost"},"kId");
        reData.assignSubReport("kt","ktlot",new String[]{"sublotno"},new String[]{"kId","footerKey"});
        // The two arrays are read by index, so each maink column gets the description key at the
        // same position; kId and code share ce01_trdg.kinno.
        reData.setColumnDesc("maink",
                new String[]{"kId","code","locCode","locDesc","doctypeCode","doctypeDesc","virDeptCode","virDeptDesc"},
                new String[]{"ce01_trdg.kinno","ce01_trdg.kinno","ce01_core.locNo","ce01_core.locDesc","ce01_core.doctypeCode","ce01_core.doctypeDesc","ce01_core.virDeptCode","ce01_core.virDeptDesc"});    
        reData.setColumnDesc("kt",
                new String[]{"kId","proCode","unitCode","locCode","locDesc"},
                new String[]{"ce01_trdg.kinno","ce01_core.proCode","ce01_core.unitCode","ce01_core.locNo","ce01_core.locDesc"});
        reData.setColumnDesc("remk","kId","ce01_trdg.kinno");
        reData.setColumnDesc("staff",new String[]{"id","code","desc"},new String[]{"ce01_core.staff","ce01_core.staffCode","ce01_core.staffDesc"});
    }

    @Override
    public void handleFieldRight(CawReportDataSet reData){
        super.handleFieldRight(reData);
        KJrDto dto = (KJrDto)getReportDto();
        // Each shown column is paired by index with an id column, so the code and description of
        // one lookup share an id, e.g. maink.locCode and maink.locDesc both map to maink.locId.
        setFieldRight(reData, 
                 new String[] {"maink.locCode","maink.locDesc","maink.doctypeCode","maink.doctypeDesc","maink.virDeptCode","maink.virDeptDesc"},
                 new String[] {"maink.locId","maink.locId","maink.doctypeId","maink.doctypeId","maink.virDeptId","maink.virDeptId"} 
                );
        setFieldRight(reData, 
                 new String[] {"kt.proCode","kt.unitCode","kt.locCode","kt.locDesc"},
                 new String[] {"kt.proId","kt.unitId","kt.locId","kt.locId"} 
                );
        // Here a whole lookup alias is tied to the header or line column that joins it, matching
        // the relations built in adjustData.
        setFieldRight(reData,"staff","maink.staffId");  
        setFieldRight(reData,"cur","maink.curId");
        setFieldRight(reData,"dept","maink.cnDeptId");    
        setFieldRight(reData,"virdept","maink.virDeptId");
        setFieldRight(reData,"pro","kt.proId");    
        setFieldRight(reData,"proco","kt.proId"); 
        setFieldRight(reData,"loc","kt.locId"); 
        setFieldRight(reData,"lotcost","kt.lotNoId"); 
        setFieldRight(reData,"mloc","maink.locId"); 
        // The flags repeat the conditions gen_displaycode uses, so each source column is paired
        // with true exactly when its text is put into displayCode.
        setFieldRight(reData,"kt.displayCode",
                new String[] {"kt.bDesc","kt.dDesc"},
                new boolean[]{dto.isPrtBDesc(),dto.isPrtDDesc() && !dto.isPrtTextHtml()});        
    }
    
    @Override
    public CawReportDataSet genIdsData() {
        super.genIdsData();
        KJrDto dto = (KJrDto)getReportDto();
        // JDBC escape syntax for a stored procedure call, with the dto's main id string as its
        // single quoted argument.
        String sql = "{CALL prtk2('" + dto.getMainIdString() + "')}";
        MacQuery query = new MacQuery();
        query.setQuery(sql);
        return fillAndAdjustData(query);
    }  
    
    @Override
    public void handleI18nField(CawReportDataSet reData){
        super.handleI18nField(reData);
        // On top of the parent's handling, the ktlot rows get the report's language code applied
        // to their loc columns; the two arrays are read as pairs.
        handleI18nField(getReportDto().getLangCode(),reData.getSqlResult("ktlot"),new String[]{"loc"},new String[]{"loc"});
    }
    
    /**
     * Adds a String column displayCode to the table and fills it row by row from bDesc and dDesc.
     * bDesc is used when isPrtBDesc is set and goes through br2nl, with styledText true only for
     * the exact format "richText". dDesc is used when isPrtDDesc is set and HTML text printing is
     * off. Non-empty parts are joined with a newline: bDesc "Red" and dDesc "Large" give
     * "Red\nLarge", an empty bDesc gives just "Large", and both flags off give "".
     */
    protected void gen_displaycode(CawReportSqlTable query,KJrDto dto){
        query.addField(new SqlTableField("displayCode",String.class));          
        final boolean styledText = "richText".equals(dto.getPrtTextFormat());
        String mydisplay = "";
        String mytemp = "";
        // Rows are numbered from 1 to size, so an empty table adds the column but sets no values.
        for(int i = 1 ; i <= query.size() ; i++){
            // Reset for each row so text never carries over from the previous row.
            mydisplay = "";            
            if(dto.isPrtBDesc()){
                mytemp = query.getString(i,"bDesc");
                if(!mytemp.isEmpty()) 
                    mydisplay += (mydisplay.isEmpty() ? "" : "\n") + br2nl(mytemp,styledText);
            }    
            if(dto.isPrtDDesc() && !dto.isPrtTextHtml()){
                mytemp = query.getString(i,"dDesc");
                if(!mytemp.isEmpty()) 
                    mydisplay += (mydisplay.isEmpty() ? "" : "\n") + mytemp;
            }
            query.setString(i,"displayCode",mydisplay);
        }                  
    }     

}
