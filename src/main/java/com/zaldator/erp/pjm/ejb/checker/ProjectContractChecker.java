/*
 * Holds three pre-save checks for a project main record, annotated with checkOrder values 2, 4 and
 * 1000. adjustData only corrects data: it clears AP/AR work-done links that do not point back to
 * this project. The analysis-level check loads the stored project. It blocks changes to
 * analysis/check level and to cusId, curId or rate once the project has transactions. It queues a
 * revision bump on mainpjchg when staffId changes. checkOnlyLeaf fails the save when an onlyLeaf
 * project's module tables reference non-leaf tree nodes. Returning null lets the save go on, and a
 * CheckMsg reports the failure.
 */
package com.zaldator.erp.pjm.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeRunSqlDto;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.pjm.share.PjmModuleDto;
import com.zaldator.erp.pjm.share.PjmStaticVar;
import com.zaldator.erp.pjm.share.PjmTableDto;
import com.zaldator.erp.pjm.share.PjmUtil;
import com.zaldator.erp.pjm.share.interfaces.local.PjmBaseLocal;
import com.zaldator.erp.pjm.share.lib.PjmEJBLib;
import com.zaldator.erp.sho.ejb.checker.builder.SeRunSqlDtoBuilder;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.SqlTableUtil;
import com.zaldator.erp.sho.share.StrUtil;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

public class ProjectContractChecker {
   /**
    * Keeps each work-done link field (module name + "Id") only if the linked row exists and
    * carries this project's pjId, otherwise sets it to 0. For an unsaved project (id 0), both the
    * AP and AR links are reset. It always returns null, so it never stops the save.
    */
   @EntityCheck(type = CheckType.SAVE,range = CheckRange.BEFORE,actionBreaker = true,checkOrder = 2)
    public CheckMsg adjustData(SeSaveParam param){
        PjmBaseLocal ejb = PjmEJBLib.getProjectBaseEJB();
        SqlEntity entity = param.getSqlEntity();
        SqlTable main = entity.getMainData();
        long pjId = main.getLong(1,"id");
        if(pjId!=0){
            List<PjmStaticVar.WorkDone> workDoneList = Arrays.asList(PjmStaticVar.WorkDone.WorkDoneAP,PjmStaticVar.WorkDone.WorkDoneAR);
            for (PjmStaticVar.WorkDone workDone:workDoneList){
                // The column name is built from the module name, so a module named "x" reads
                // "xId". A value of 0 or below means no link and is left as is.
                long workDoneId = main.getLong(1,workDone.getModuleName()+"Id");
                if(workDoneId>0){
                    // Reads only the pjId column of the linked row, looked up by its id in that
                    // work-done table.
                    SqlTable sqlTable = ejb.getTable(new long[]{workDoneId},"id",workDone.getMtableName(),Arrays.asList("pjId"));
                    if(SHOUtil.hasData(sqlTable)){
                        long newpjId = sqlTable.getLong(1,"pjId");
                        // Example: project 10 linked to a work-done row whose pjId is 12 gets the
                        // link cleared to 0 instead of an error.
                        if(newpjId!=pjId){
                            main.setLong(1,workDone.getModuleName()+"Id",0l);
                        }
                    }else {
                        // No row came back for the id, so the dangling link is dropped.
                        main.setLong(1,workDone.getModuleName()+"Id",0l);
                    }
                }
            }
        }else {
            // A project with id 0 is not yet stored, so no work-done row can belong to it.
            main.setLong(1,PjmStaticVar.WorkDone.WorkDoneAP.getModuleName()+"Id",0l);
            main.setLong(1,PjmStaticVar.WorkDone.WorkDoneAR.getModuleName()+"Id",0l);
        }
        return null;
    }

    /**
     * Runs only for a stored project with onlyLeaf set. The pjmf, vo, pjchg and vochg modules are
     * skipped. For each other module table, it collects the ids of tree rows not flagged isLeaf
     * and asks the database whether that table, for this project, references any of them. The
     * first table with a hit returns an error with locators on the offending tree rows.
     */
    @EntityCheck(type = CheckType.SAVE,range = CheckRange.BEFORE,actionBreaker = true,checkOrder = 1000)
    public CheckMsg checkOnlyLeaf(SeSaveParam param){
        CheckMsg msg = null;
        SqlEntity entity = param.getSqlEntity();
        SqlTable main = entity.getMainData();
        long pjId = main.getLong(1,"id");
        if(pjId == 0 || !main.getBoolean(1,"onlyLeaf")){
            return msg;
        }
        List<PjmModuleDto> dtos = PjmUtil.getPjModuleDtos();
        for (PjmModuleDto pjmModuleDto:dtos){
            String module = pjmModuleDto.getModuleName();
            if(MacUtil.isIn(module,"pjmf","vo","pjchg","vochg")){
                continue;
            }
            List<PjmTableDto> tables = pjmModuleDto.getTableNames();
            for (PjmTableDto pjmTableDto:tables){
                PjmStaticVar.TreeConfig.TreeType treeType = pjmTableDto.getType();
                SqlTable tree = entity.getData(treeType.getTable());
                // Any tree row whose isLeaf is not true is treated as a parent node.
                List<Long> parentIds =SHOUtil.asStream(tree).filter(a->tree.getBoolean(a, "isLeaf") != true).map(b->tree.getLong(b,"id")).collect(Collectors.toList());
                MacQuery query = new MacQuery();
                // With no parent nodes in this tree, no row in this table can break the rule.
                if(SHOUtil.noData(parentIds)){
                    continue;
                }
                // Joins mainpj to the module table on pjId, limited to this project and to tree
                // ids in the parent list. Id 0 is excluded because it means the row has no tree
                // node.
                query.setQuery(StrUtil.genSqlStrObjects("select t."+treeType.getIdField()
                                +" "
                                +" as id "
                                +" from mainpj as m" +", "+pjmTableDto.getTableName()+" t "
                                +"where m.id = t.pjId"
                                + " and " + "t."+treeType.getIdField() + " != 0 "
                                +" and "+"t."+treeType.getIdField()+" "
                                +"in (?) and m.id = ?",StrUtil.forIn(parentIds),pjId));

                SqlTable result = CawDs.getSqlResult(query);
                if(SHOUtil.hasData(result)){
                    // Zero ids are filtered again and duplicates removed, since many rows may
                    // point at the same node.
                    List<Long> errorIds = LongStream.of(result.getLongArray("id")).boxed().distinct().filter(i->i!=0).collect(Collectors.toList());
                    msg = SHOUtil.createSimpleErrorChkMsg("ce01_pjm.onlyLeafError2");
                    List<Integer> errorRows = new LinkedList<>();
                    // Maps each offending id back to its row number in the tree table, so the
                    // locators point at levelNo on those rows.
                    for (int rec: tree) {
                        if (tree.getLong(rec,"id") != 0 && errorIds.contains(tree.getLong(rec,"id"))) {
                            errorRows.add(rec);
                        }
                    }

                    SHOUtil.setRowsForlocators(msg,treeType.getTable(),"levelNo",errorRows);
                    // Returns on the first violating table; later tables and modules are not
                    // checked.
                    return msg;
                }
            }
        }
        return msg;
    }
    /**
     * Compares the incoming main row with the stored entity loaded by id. If the project has
     * transactions, a change to analyLevel/checkLevel fails first, then any change to cusId, curId
     * or rate. A staffId change appends an update that increments iRev and copies the new staffId
     * onto every mainpjchg row of this project. The result of checkArApAnalysisCorrect is returned
     * in every path that reaches the end.
     */
    @EntityCheck(type = CheckType.SAVE,range = CheckRange.BEFORE,actionBreaker = true,checkOrder = 4)
    public CheckMsg arapAnalysisCheckAndCurRalatedFieldsAndResetStaffId(SeSaveParam param){
        PjmBaseLocal ejb = PjmEJBLib.getProjectBaseEJB();
        SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
        SqlEntity entity = param.getSqlEntity();
        SqlTable main = entity.getMainData();
        long pjId = main.getLong(1,"id");
        SeReadParam readParam = new SeReadParam(param.getModule());
        readParam.setEntityId(main.getLong(1,"id"));
        // When no stored entity comes back, all comparisons and the revision update are skipped,
        // and only the final analysis check runs.
        SqlEntity oldEntity = curdEao.loadEntity(readParam);
        int analyLevel = main.getInteger(1,"analyLevel");
        int checkLevel = main.getInteger(1,"checkLevel");
        if (oldEntity != null) {
            long staffId = main.getLong(1,"staffId");
            int oldanalyLevel = oldEntity.getMainData().getInteger(1,"analyLevel");
            int oldcheckLevel = oldEntity.getMainData().getInteger(1,"checkLevel");
            long oldStaffId = oldEntity.getMainData().getLong(1,"staffId");

            //arapAnalysis 和旧值不等的时候
            if(analyLevel!=oldanalyLevel || oldcheckLevel !=checkLevel){

                //如果该项目存在交易，就不能修改
                if(ejb.hasTranscation(pjId)){
                    CheckMsg msg =CheckMsgLib.createMsg(CawError.FAILED_SAVE);
                    msg.setInfo_desc(CawGlobal.getMess("ce01_pjm.cannotModifiyAnalyLevel"));
                    return msg;
                }
            }

            // These header fields must stay unchanged once transactions exist, because a non-empty
            // compare result fails the save.
            List<String> cusRelatedFields = Arrays.asList("cusId","curId","rate");

            //如果有交易
            if(ejb.hasTranscation(pjId)){

                //判断客户币别汇率改变
                List<String> result = SqlTableUtil.compareMainFields(oldEntity.getMainData(),main,cusRelatedFields);
                if(SHOUtil.hasData(result)){
                    CheckMsg msg =CheckMsgLib.createMsg(CawError.FAILED_SAVE);
                    msg.setInfo_desc(CawGlobal.getMess("ce01_pjm.existedTranCannotModifyCurAndCus"));
                    return msg;
                }

            }

            //如果员工号码改变自动升revNo
            if(staffId!=oldStaffId){
                // Appends the update to the list from getSqlAfterDtos instead of running it in
                // this check.
                List<SeRunSqlDto> sqlafter = param.getSqlAfterDtos();
                SeRunSqlDtoBuilder.createScripts(sqlafter).add(StrUtil.genSqlStrObjects("update mainpjchg set iRev = iRev + 1, staffId = ?  where pjId = ?",
                        staffId,pjId)).build();
            }


        }

        // Reached for new and existing projects alike. The stored analyLevel integer is mapped to
        // an AnalyLevel value before the check.
        return ejb.checkArApAnalysisCorrect(main.getLong(1,"beId"),main.getLong(1,"id"),PjmStaticVar.AnalyLevel.getAnalyLevel(analyLevel));
    }
}
