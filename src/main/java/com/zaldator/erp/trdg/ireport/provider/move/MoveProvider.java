/*
 * Prepares the data for the stock move document printout, which has two location roles, loc and
 * aloc, on both header and lines. genIdsData builds a call to the prtmove2 stored procedure and
 * passes it to fillAndAdjustData. initReportStru declares the tables under aliases. adjustData
 * adds displayCode and a lot list to movet, links every lookup alias to its key column, and nests
 * movet under mainmove and movetlot under movet. handleFieldRight pairs shown columns and lookups
 * with their id columns, and handleI18nField adds language handling for location columns in
 * movetlot.
 */
package com.zaldator.erp.trdg.ireport.provider.move;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.trdg.share.data.ireport.move.MoveJrDto;

public class MoveProvider extends TradeModuleProvider {

    public void initReportStru(CawReportDataSet reData) {
        reData.setQuery(0);
        // i starts at -1 and is replaced by each setAlias result before the next call, so
        // registration follows this exact order and moving one line changes the value every later
        // call receives.
        int i = -1;
        i = MacReportUtil.setAlias(reData,i,"mainmove","mainmove");
        i = MacReportUtil.setAlias(reData,i,"movet","movet");
        i = MacReportUtil.setAlias(reData,i,"remmove","remmove");
        i = MacReportUtil.setAlias(reData,i,"staff","staff");
        i = MacReportUtil.setAlias(reData,i,"movetlot","movetlot");
        i = MacReportUtil.setAlias(reData,i,"siguser","user");
        i = MacReportUtil.setAlias(reData,i,"apvuser","user");
        i = MacReportUtil.setAlias(reData,i,"dept","dept");
        i = MacReportUtil.setAlias(reData,i,"virdept","virdept");
        i = MacReportUtil.setAlias(reData,i,"pro","pro");
        i = MacReportUtil.setAlias(reData,i,"proco","proco");
        i = MacReportUtil.setAlias(reData,i,"loc","loc");
        // loc, aloc, mloc and maloc are four aliases over the one loc table, so the source and
        // other location can be joined separately at header level (mloc, maloc) and line level
        // (loc, aloc).
        i = MacReportUtil.setAlias(reData,i,"aloc","loc");
        i = MacReportUtil.setAlias(reData,i,"lotcost","lotcost");
        i = MacReportUtil.setAlias(reData,i,"mloc","loc");
        i = MacReportUtil.setAlias(reData,i,"maloc","loc");
        i = MacReportUtil.setAlias(reData,i,"sublotno","lotcost");        
    }

    @Override
    public void adjustData(CawReportDataSet reData) {
        super.adjustData(reData);
        // The cast assumes the report dto is a MoveJrDto; any other type throws
        // ClassCastException.
        MoveJrDto dto = (MoveJrDto)getReportDto();
        handleHtmlField(reData,dto);
        gen_displaycode(reData.getSqlResult("movet"),dto);
        gen_lotno_list(reData.getSqlResult("movet"),reData.getSqlResult("movetlot"),"moveId","move");
        // Three-argument calls give only moveId; four-argument calls name the source column and
        // then the target column, as mainmove.alocId to maloc.id.
        reData.setRelationTo("mainmove","moveId","remmove");  
        reData.setRelationTo("mainmove","staffId","id","staff");
        reData.setRelationTo("mainmove","moveId","siguser");
        reData.setRelationTo("mainmove","moveId","apvuser");
        reData.setRelationTo("mainmove","locId","id","mloc");
        reData.setRelationTo("mainmove","alocId","id","maloc");   
        reData.setRelationTo("mainmove","cnDeptId","id","dept");  
        reData.setRelationTo("mainmove","virDeptId","id","virdept");
        reData.setRelationTo("movet","proId","id","pro");
        // proco is matched on hId rather than id, while pro uses id; both are fed by movet.proId.
        reData.setRelationTo("movet","proId","hId","proco");  
        reData.setRelationTo("movet","locId","id","loc");
        reData.setRelationTo("movet","alocId","id","aloc");
        reData.setRelationTo("movet","lotNoId","id","lotcost"); 
        reData.setRelationTo("movetlot","lotNoId","id","sublotno");
        // movet becomes a sub report of mainmove keyed by moveId and carries the pro, proco, loc,
        // aloc and lotcost lookups related above; movetlot nests under movet on both moveId and
        // footerKey.
        reData.assignSubReport("mainmove","movet",new String[]{"pro","proco","loc","aloc","lotcost"},"moveId");
        reData.assignSubReport("movet","movetlot",new String[]{"sublotno"},new String[]{"moveId","footerKey"});
        // Description keys are assigned by index; alocCode gets ce01_trdg.locFrom and dlocCode
        // gets ce01_trdg.locTo, while both description columns share ce01_core.locDesc.
        reData.setColumnDesc("mainmove",
                new String[]{"moveId","code","alocCode","alocDesc","dlocCode","dlocDesc","doctypeCode","doctypeDesc","virDeptCode","virDeptDesc"},
                new String[]{"ce01_trdg.minno","ce01_trdg.minno","ce01_trdg.locFrom","ce01_core.locDesc","ce01_trdg.locTo","ce01_core.locDesc","ce01_core.doctypeCode","ce01_core.doctypeDesc","ce01_core.virDeptCode","ce01_core.virDeptDesc"});    
        reData.setColumnDesc("movet",
                new String[]{"moveId","proCode","unitCode","alocCode","alocDesc","dlocCode","dlocDesc"},
                new String[]{"ce01_trdg.minno","ce01_core.proCode","ce01_core.unitCode","ce01_core.locFrom","ce01_core.locDesc","ce01_core.locTo","ce01_core.locDesc"});
        reData.setColumnDesc("remmove","moveId","ce01_trdg.minno");
        reData.setColumnDesc("staff",new String[]{"id","code","desc"},new String[]{"ce01_core.staff","ce01_core.staffCode","ce01_core.staffDesc"});        
    }

    @Override
    public void handleFieldRight(CawReportDataSet reData){
        super.handleFieldRight(reData);
        MoveJrDto dto = (MoveJrDto)getReportDto();
        // Pairs are read by index: the aloc columns map to mainmove.alocId, and the dloc code and
        // description map to mainmove.locId.
        setFieldRight(reData, 
                 new String[] {"mainmove.alocCode","mainmove.alocDesc","mainmove.dlocCode","mainmove.dlocDesc","mainmove.doctypeCode","mainmove.doctypeDesc","mainmove.virDeptCode","mainmove.virDeptDesc"},
                 new String[] {"mainmove.alocId","mainmove.alocId","mainmove.locId","mainmove.locId","mainmove.doctypeId","mainmove.doctypeId","mainmove.virDeptId","mainmove.virDeptId"} 
                );
        // Line columns pair by index in the same way; alocCode and alocDesc both map to
        // movet.alocId.
        setFieldRight(reData, 
                 new String[] {"movet.proCode","movet.unitCode","movet.alocCode","movet.alocDesc","movet.locCode","movet.locId"},
                 new String[] {"movet.proId","movet.unitId","movet.alocId","movet.alocId","movet.locId","movet.locId"} 
                );
        // Whole lookup aliases are tied to the header or line column that joins them, matching the
        // relations set in adjustData; mloc and maloc follow the header's two location ids.
        setFieldRight(reData,"staff","mainmove.staffId");  
        setFieldRight(reData,"dept","mainmove.cnDeptId");   
        setFieldRight(reData,"virdept","mainmove.virDeptId");
        setFieldRight(reData,"mloc","mainmove.locId"); 
        setFieldRight(reData,"maloc","mainmove.alocId"); 
        setFieldRight(reData,"pro","movet.proId");    
        setFieldRight(reData,"proco","movet.proId"); 
        setFieldRight(reData,"loc","movet.locId"); 
        setFieldRight(reData,"aloc","movet.alocId"); 
        setFieldRight(reData,"lotcost","movet.lotNoId"); 
        // The flags repeat the conditions gen_displaycode uses, so each of bDesc and dDesc is
        // paired with true exactly when its text goes into displayCode.
        setFieldRight(reData,"movet.displayCode",
                new String[] {"movet.bDesc","movet.dDesc"},
                new boolean[]{dto.isPrtBDesc(),dto.isPrtDDesc() && !dto.isPrtTextHtml()});        
    }

    @Override
    public CawReportDataSet genIdsData() {
        super.genIdsData();
        MoveJrDto dto = (MoveJrDto)getReportDto();
        // JDBC escape syntax for a stored procedure call; the dto's main id string is the single
        // quoted argument.
        String sql = "{CALL prtmove2('" + dto.getMainIdString() + "')}";
        MacQuery query = new MacQuery();
        query.setQuery(sql);
        return fillAndAdjustData(query);
    } 
    
    @Override
    public void handleI18nField(CawReportDataSet reData){
        super.handleI18nField(reData);
        // The arrays are read as pairs: loc is applied to both the loc and aloc prefixes of the
        // movetlot rows, using the report's language code.
        handleI18nField(getReportDto().getLangCode(),reData.getSqlResult("movetlot"),new String[]{"loc","loc"},new String[]{"loc","aloc"});
    }    
    
    /**
     * Adds a String column displayCode and fills each row from bDesc and dDesc. bDesc counts when
     * isPrtBDesc is set and passes through br2nl, styled only when the format equals "richText".
     * dDesc counts when isPrtDDesc is set and HTML text printing is off. Non-empty parts join with
     * a newline, so "Steel" and "2m" become "Steel\n2m"; if only dDesc has text the result is
     * "2m", and with both flags off it is "".
     */
    protected void gen_displaycode(CawReportSqlTable query,MoveJrDto dto){
        query.addField(new SqlTableField("displayCode",String.class));          
        final boolean styledText = "richText".equals(dto.getPrtTextFormat());
        String mydisplay = "";
        String mytemp = "";
        // Row numbers run from 1 to size inclusive; on an empty table the column is added but no
        // row is set.
        for(int i = 1 ; i <= query.size() ; i++){
            mydisplay = "";            
            if(dto.isPrtBDesc()){
                mytemp = query.getString(i,"bDesc");
                // Empty text is skipped so no stray newline is added.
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
