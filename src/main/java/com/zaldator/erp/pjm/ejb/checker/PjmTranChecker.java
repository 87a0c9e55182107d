/*
 * Runs project-tracking checks on transaction saves and deletes, but only for modules for which
 * PjmUtil.getPjModuleDto returns a configuration; for any other module every method returns
 * without a message. Before the save, adjustData (checkOrder 1) fills derived fields such as the
 * LevelNo copies, pjmlot/pjmsource and pjId/voId taken from a source document. After that,
 * checkProjectData (20), checkProjectAnalyLevel (30) and checkProjectOnlyLeaf (32) validate the
 * adjusted lines against the project trees. While saving, genAllPjCptForTran writes the derived
 * project cost/price rows on the save connection. While deleting, deleteAllPjCpt removes the
 * allpjcost/allpjprice rows keyed by the transaction id and module name.
 */
package com.zaldator.erp.pjm.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.pjm.share.PjmModuleDto;
import com.zaldator.erp.pjm.share.PjmStaticVar.AnalyLevel;
import com.zaldator.erp.pjm.share.PjmStaticVar.TreeConfig.TreeType;
import com.zaldator.erp.pjm.share.PjmTableDto;
import com.zaldator.erp.pjm.share.PjmUtil;
import com.zaldator.erp.pjm.share.data.ItemDto;
import com.zaldator.erp.pjm.share.interfaces.local.PjmBaseLocal;
import com.zaldator.erp.pjm.share.lib.PjmEJBLib;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.SqlTableUtil;
import com.zaldator.erp.sho.share.StrUtil;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Holds no fields, so no state is shared between checks; each method fetches what it needs from
 * the parameter, PjmUtil or the project EJB.
 */
public class PjmTranChecker {

    /**
     * <ul>
     * <li>set the LevelNo fields from their id fields,</li>
     * <li>fill pjmlot/pjmsource from the cost node,</li>
     * <li>check sourceLot/sourceType/sourceId mapping and take pjId/voId from the source</li>
     * </ul>
     */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, actionBreaker = true, checkOrder = 1)
    public CheckMsg adjustData(final SeSaveParam param) {
        // Set at most once, by the first row whose source lookup finds nothing; later failing rows
        // add no locators, but every row is still adjusted.
        CheckMsg msg = null;
        final SqlEntity entity = param.getSqlEntity();
        final String module = param.getModule();

        // The configuration lists the line tables to process and the tree type (cost or price) for
        // each one.
        PjmModuleDto dto = PjmUtil.getPjModuleDto(module);

        if (dto != null) {
            CawCache.getElement(StSearchInfo.CACHE_KEY, "");

            final PjmBaseLocal ejb = PjmEJBLib.getProjectBaseEJB();

            final List<PjmTableDto> tableDtos = dto.getTableNames();

            ///////Master table process////////
            final String mainTableName = entity.getMainTableName();

            if (tableDtos != null) {
                // Counts the configured tables named like the main table. When there are none, the
                // main table is not a line table, so its single row gets the LevelNo copies here;
                // e.g. costpjId 57 sets costpjIdLevelNo to 57.
                final long paramLong = tableDtos.stream().filter(tableDto -> {
                    return tableDto.getTableName().equals(mainTableName);
                }).count();

                if (paramLong <= 0) {
                    final SqlTable main = entity.getMainData();
                    // Each copy needs both the id field and its LevelNo field on the main table.
                    final boolean isCostPj = (main.isFieldExist("costpjIdLevelNo")) && (main.isFieldExist("costpjId"));
                    final boolean isPricePj = (main.isFieldExist("pricepjIdLevelNo")) && (main.isFieldExist("pricepjId"));
                    if (isCostPj) { main.setLong(1, "costpjIdLevelNo", main.getLong(1, "costpjId")); }
                    if (isPricePj) { main.setLong(1, "pricepjIdLevelNo", main.getLong(1, "pricepjId")); }
                }

                if (tableDtos != null && tableDtos.size() > 0) {
                    for (final PjmTableDto pjmTableDto : tableDtos) {
                        // keyField is the node id field of this table's tree type, and keyField +
                        // "LevelNo" receives its copy for each row.
                        final String keyField = pjmTableDto.getType().getIdField();
                        final SqlTable table = entity.getData(pjmTableDto.getTableName());

                        // Looks up every node id in the table in one batch, keyed by node id; the
                        // map is used only for the pjmlot fill below.
                        final Map<Long, ItemDto> itemsMap = ejb.getNodesInfo(table.getLongArray(keyField), pjmTableDto.getType());

                        for (final int rec : table) {
                            // A row with sourceType "pjmf" takes its project from sourceId, and
                            // the source lookup further down is skipped for it.
                            boolean isFromSrcPjm = false;
                            if (table.isFieldExist("sourceType")) {
                                isFromSrcPjm = table.getString(rec, "sourceType").equals("pjmf");
                            }

                            if (table.isFieldExist("pjId")) {
                                if (isFromSrcPjm) {
                                    table.setLong(rec, "pjId", table.getLong(rec, "sourceId"));
                                } else {
                                    table.setLong(rec, "pjId", table.getLong(rec, "pjId"));
                                }
                            }
                            // Copies the row's node id into its LevelNo field, e.g. keyField
                            // costpjId with value 57 sets costpjIdLevelNo to 57.
                            table.setLong(rec, keyField + "LevelNo", table.getLong(rec, keyField));


                            //Fill field lot + source when pjm tran
                            if (pjmTableDto.getType() == TreeType.Cost
                                    && SqlTableUtil.ifAllFieldExisted(table, "pjmlot", "pjmsource")) {
                                // Only a cost-type pass reads costpjId, so pjmlot is filled
                                // only when the row's cost node was part of the lookup
                                // above.
                                if (itemsMap.containsKey(table.getLong(rec, "costpjId"))) {
                                    // The lot comes from the node found in the batch lookup, and
                                    // pjmsource is marked "pjmf".
                                    table
                                            .setString(rec, "pjmlot", itemsMap.get(table.getLong(rec, "costpjId")).getLot());
                                    table.setString(rec, "pjmsource", "pjmf");
                                } else {
                                    // A cost id missing from the map, such as 0 on a line without
                                    // a cost node, clears both fields.
                                    table.setString(rec, "pjmlot", "");
                                    table.setString(rec, "pjmsource", "");
                                }
                            }

                            final long keyId = table.getLong(rec, keyField);

                            // The source lookup runs only for rows that have a node (keyId > 0),
                            // were not sourced from "pjmf", and carry all four source fields.
                            if ((keyId > 0) && (!isFromSrcPjm) && (SqlTableUtil
                                    .ifAllFieldExisted(table, "sourceId", "sourceType", "sourceLot", "proId"))) {

                                // Finds the source document's project info from sourceType,
                                // sourceId, sourceLot and proId. The first result row's pjId and
                                // voId overwrite the line's values.
                                final SqlTable result = ejb
                                        .getPreTranPjInfo(table.getString(rec, "sourceType"), table.getLong(rec, "sourceId"),
                                                table.getString(rec, "sourceLot"), table.getLong(rec, "proId"));

                                if (SHOUtil.hasData(result)) {
                                    table.setLong(rec, "pjId", result.getLong(1, "pjId"));
                                    table.setLong(rec, "voId", result.getLong(1, "voId"));
                                    continue;
                                } else {
                                    // No result means the source does not match. The message
                                    // points at sourceType and sourceId of the first such row
                                    // only.
                                    if (msg == null) {
                                        msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                                        SHOUtil.setRowsForlocators(msg, pjmTableDto.getTableName(), new String[]{"sourceType", "sourceId"}, rec);
                                        msg.setInfo_desc(CawGlobal.getMess("ce01_pjm.sourceIsNotCorrect"));
                                    }
                                }
                            }
                        }
                    } // each tables;
                }
            }
        }
        // Null when the module is not configured or every source lookup succeeded.
        return msg;
    }

    /**
     * Confirms that the cost node (costpjId) and the price node (pricepjId) of one row both belong
     * to project pjId. Ids of 0 or below are skipped. The cost node is checked first, and the
     * first mismatch returns a message located on that tree's id field. Example: pjId 10 and
     * costpjId 57, whose node belongs to project 11, gives a message on the cost field.
     */
    private CheckMsg checkNode(final long pjId, final SqlTable table, final String tableName, final int rec) {
        final PjmBaseLocal ejb = PjmEJBLib.getProjectBaseEJB();
        CheckMsg msg = null;
        final long costpjId = table.getLong(rec, "costpjId");
        final long pricepjId = table.getLong(rec, "pricepjId");
        ItemDto node = null;
        if (costpjId > 0) {
            node = ejb.getNodeInfo(costpjId, TreeType.Cost);
            if (pjId != node.getPjId()) {
                msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                msg.setInfo_desc(CawGlobal.getMess("ce01_pjm.projectdataIsNotCorrect"));
                msg.getLocators().add(new MsgLocator(tableName, TreeType.Cost.getIdField(), rec));
                return msg;
            }
        }
        if (pricepjId > 0) {
            node = ejb.getNodeInfo(pricepjId, TreeType.Price);
            if (pjId != node.getPjId()) {
                msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                msg.setInfo_desc(CawGlobal.getMess("ce01_pjm.projectdataIsNotCorrect"));
                msg.getLocators().add(new MsgLocator(tableName, TreeType.Price.getIdField(), rec));
                return msg;
            }
        }
        return null;
    }

    /**
     * Checks that the project, source and cost/price node fields of each line
     * are filled in and belong to the line's project.
     */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, actionBreaker = true, checkOrder = 20)
    public CheckMsg checkProjectData(final SeSaveParam param) {
        // Either returned at once from a checkNode mismatch, or built once and then extended with
        // locators for the rows that fail.
        CheckMsg msg = null;

        final SqlEntity entity = param.getSqlEntity();
        final String module = param.getModule();

        PjmModuleDto dto = PjmUtil.getPjModuleDto(module);

        if (dto != null) {
            // Once set, the flag is never cleared, so the failing row and every row processed
            // after it, in this table and in later tables, add locators to the same message.
            boolean error = false;

            SqlTable main = entity.getMainData();

            long pjId = 0;
            // The main table's own pjId and its nodes are checked first, and a mismatch returns at
            // once. pjId is later reassigned from each line.
            if (main.isFieldExist("pjId")) {
                pjId = main.getLong(1, "pjId");
                msg = checkNode(pjId, main, entity.getMainTableName(), 1);
                if (msg != null) return msg;
            }

            final List<PjmTableDto> tableDtos = dto.getTableNames();
            if (!error && (tableDtos != null) && (tableDtos.size() > 0)) {
                // Distinct names, because several configurations may point at the same table and
                // it should be scanned once.
                final List<String> tables = tableDtos.stream().map(val -> {
                    return val.getTableName();
                }).distinct().collect(Collectors.toList());

                for (final String tableName : tables) {
                    final SqlTable table = entity.getData(tableName);

                    // When the table has both a cost and a price id field, one of the two is
                    // enough; otherwise the single existing field is required.
                    final boolean both = SqlTableUtil.ifAllFieldExisted(table, TreeType.Cost.getIdField(), TreeType.Price.getIdField());

                    for (final int rec : table) {
                        if (!error) {
                            // A "pjmf"-sourced row must name its source; a sourceId of 0 is an
                            // error.
                            if (table.isFieldExist("sourceType")
                                    && table.isFieldExist("sourceId")) {
                                if (table.getString(rec, "sourceType").equals("pjmf")) {
                                    if (table.getLong(rec, "sourceId") == 0) {
                                        error = true;
                                    }
                                }
                            }
                        }

                        // Only lines with a nonzero pjId must carry nodes; lines without a project
                        // skip the node checks.
                        final boolean isPjItem = (table.isFieldExist("pjId")) && (table.getLong(rec, "pjId") != 0);
                        pjId = table.getLong(rec, "pjId");
                        //Cost price;
                        if (!error) {
                            // Example: pjId 10 with costpjId 0 and pricepjId 0 fails here, while
                            // costpjId 0 with pricepjId 8 passes.
                            if (isPjItem && both) {
                                if ((table.getLong(rec, TreeType.Cost.getIdField()) == 0l)
                                        && (table.getLong(rec, TreeType.Price.getIdField()) == 0l)) {
                                    error = true;
                                }
                            }
                        }

                        if (!error) {
                            if (isPjItem && (!both)
                                    && (table.isFieldExist(TreeType.Cost.getIdField()))) {
                                if (table.getLong(rec, TreeType.Cost.getIdField()) == 0) {
                                    error = true;
                                }
                            }
                        }

                        if (!error) {
                            if (isPjItem && (!both)
                                    && (table.isFieldExist(TreeType.Price.getIdField()))) {
                                if (table.getLong(rec, TreeType.Price.getIdField()) == 0) {
                                    error = true;
                                }
                            }
                        }
                        if (!error) {
                            if (isPjItem) {
                                // Runs only after the field checks pass; a node from another
                                // project returns a message located on that node field alone.
                                msg = checkNode(pjId, table, tableName, rec);
                                if (msg != null) return msg;
                            }
                        }


                        // Marks every present field among sourceId, pjId, cost id and price id on
                        // this row, because any of them may be the wrong one.
                        if (error) {
                            if (msg == null) {
                                msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                                msg.setInfo_desc(CawGlobal.getMess("ce01_pjm.projectdataIsNotCorrect"));
                            }

                            MsgLocator locator;
                            if (table.isFieldExist("sourceId")) {
                                locator = new MsgLocator(tableName, "sourceId");
                                locator.setRow(rec);
                                msg.getLocators().add(locator);
                            }
                            if (table.isFieldExist("pjId")) {
                                locator = new MsgLocator(tableName, "pjId");
                                locator.setRow(rec);
                                msg.getLocators().add(locator);
                            }
                            if (table.isFieldExist(TreeType.Cost.getIdField())) {
                                locator = new MsgLocator(tableName, TreeType.Cost.getIdField());
                                locator.setRow(rec);
                                msg.getLocators().add(locator);
                            }

                            if (table.isFieldExist(TreeType.Price.getIdField())) {
                                locator = new MsgLocator(tableName, TreeType.Price.getIdField());
                                locator.setRow(rec);
                                msg.getLocators().add(locator);
                            }
                        }
                    }
                }
            }
        }
        if (msg != null) return msg;
        return msg;
    }

    /**
     * When a project is marked onlyLeaf, only its leaf nodes may be used on the lines.
     */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, actionBreaker = true, checkOrder = 32)
    public CheckMsg checkProjectOnlyLeaf(final SeSaveParam param) {
        final PjmBaseLocal ejb = PjmEJBLib.getProjectBaseEJB();
        CheckMsg msg = null;
        final SqlEntity entity = param.getSqlEntity();
        final String module = param.getModule();
        final SqlTable main = entity.getMainData();

        final PjmModuleDto dto = PjmUtil.getPjModuleDto(module);

        if (dto != null) {
            // The tables are processed in order, and a later table with offending rows replaces
            // the message of an earlier one.
            final List<PjmTableDto> tables = dto.getTableNames();
            for (final PjmTableDto pjmTableDto : tables) {
                final TreeType treeType = pjmTableDto.getType();
                final SqlTable table = entity.getData(pjmTableDto.getTableName());

                // Needs data plus both pjId and the tree's id field, because the query matches
                // nodes through their project.
                if (SHOUtil.hasData(table)
                        && (table.isFieldExist("pjId"))
                        && (table.isFieldExist(treeType.getIdField()))) {

                    // Selects the nodes used on the lines that are not leaves (isLeaf = 0) and
                    // whose project (hId) has onlyLeaf = 1; ids of 0 are excluded. Example: line
                    // ids {57, 58} where 58 is a non-leaf node under such a project returns 58.
                    final StringBuffer sb = new StringBuffer();
                    final long[] ids = table.getLongArray(treeType.getIdField());
                    sb
                            .append(StrUtil.genSqlStrObjects(
                                            "select a.hId as pjId, a.id  from " + treeType.getTable() + " a, mainpj as m "
                                                    + "where m.id = a.hId and m.onlyLeaf = 1 and m.id != 0 "
                                                    + " and a.id != 0 and a.id in (?) and a.isLeaf = 0",
                                            StrUtil.forIn(ids)
                                    )
                            );

                    SqlTable result = CawDs.getSqlResult(sb.toString());
                    if (SHOUtil.hasData(result)) {
                        // A line is reported when its node id is one of the returned ids, so every
                        // line that uses the same offending node is located.
                        final List<Long> errorIds = Arrays.stream(result.getLongArray("id")).boxed().collect(Collectors.toList());
                        List<Integer> errorRows = new LinkedList<>();

                        for (int rec : table) {
                            if (errorIds.contains(table.getLong(rec, treeType.getIdField()))) {
                                errorRows.add(rec);
                            }
                        }
                        // One message per offending table, with a locator on the node id field of
                        // each offending row.
                        msg = SHOUtil.createSimpleErrorChkMsg("ce01_pjm.onlyLeafError");
                        SHOUtil.setRowsForlocators(msg, pjmTableDto.getTableName(), treeType.getIdField(), errorRows);
                    }
                }
            }
        }
        return msg;
    }

    /**
     * Check the lines against the project's analysis level.
     * <ul>
     * <li>if(analylevel==project)</li>
     * <ul>
     * <li>only one project is allowed and it must match the main table's project;</li>
     * </ul>
     * <li>if(analylevel==lineno)</li>
     * <ul>
     * <li>only one node is allowed and it must match the main table's node</li>
     * </ul>
     * </ul>
     */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, actionBreaker = true, checkOrder = 30)
    public CheckMsg checkProjectAnalyLevel(final SeSaveParam param) {
        final PjmBaseLocal ejb = PjmEJBLib.getProjectBaseEJB();
        CheckMsg msg = null;
        final SqlEntity entity = param.getSqlEntity();
        final String module = param.getModule();
        final SqlTable main = entity.getMainData();

        final PjmModuleDto dto = PjmUtil.getPjModuleDto(module);

        if (dto != null) {
            final List<PjmTableDto> tables = dto.getTableNames();
            for (final PjmTableDto pjmTableDto : tables) {
                // Only tables flagged needanalyarap are checked.
                if (!pjmTableDto.isNeedanalyarap()) continue;
                final SqlTable table = entity.getData(pjmTableDto.getTableName());

                if (SHOUtil.hasData(table)
                        && (table.isFieldExist("pjId"))
                        && (table.isFieldExist(pjmTableDto.getType().getIdField()))) {
                    final long[] pjIds = table.getLongArray("pjId");
                    // The analysis level comes from all line projects at once; NoAnaly skips
                    // this table and keeps any message from earlier tables.
                    final AnalyLevel level = ejb.getAnalyLevel(pjIds);
                    switch (level) {
                        case NoAnaly:
                            break;
                        // Project level allows a single distinct project on the lines. More than
                        // one returns at once, and otherwise it must equal the main table's pjId;
                        // e.g. lines {10, 10} with main pjId 12 set the align message.
                        case Project:
                            if (Arrays.stream(pjIds).distinct().count() > 1) {
                                msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                                msg.setInfo_desc(CawGlobal.getMess("ce01_pjm.cannot_save_analyLevel_project"));
                                return msg;

                            } else {
                                // check pjId is same as pjId in main table;
                                if (pjIds.length > 0) {
                                    if (main.isFieldExist("pjId")) {
                                        long pjId = pjIds[0];
                                        if (pjId != main.getLong(1, "pjId")) {
                                            msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                                            msg.setInfo_desc(CawGlobal.getMess("ce01_pjm.cannot_save_analyLevel_align_project"));
                                        }
                                    }
                                }
                            }
                            break;
                        // Line-number level allows a single distinct node. The first node is then
                        // compared with the main table's node field, and a mismatch replaces the
                        // earlier message; e.g. ids {57, 57} with main 60 gives the align message.
                        case LineNo:
                            final long paramLong = Arrays.stream(table.getLongArray(pjmTableDto.getType().getIdField()))
                                    .distinct()
                                    .count();
                            if (paramLong > 1) {
                                msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                                msg.setInfo_desc(CawGlobal.getMess("ce01_pjm.cannot_save_analyLevel_line"));
                            }

                            final long[] ids = table.getLongArray(pjmTableDto.getType().getIdField());
                            if (ids.length > 0) {
                                if (main.isFieldExist(pjmTableDto.getType().getIdField())) {
                                    long id = ids[0];
                                    if (id != main.getLong(1, pjmTableDto.getType().getIdField())) {
                                        msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
                                        msg.setInfo_desc(CawGlobal.getMess("ce01_pjm.cannot_save_analyLevel_align_project_line"));
                                    }
                                }
                            }
                            break;
                    }
                }
            }
        }
        // Except for the early return at project level, the last message set wins, and a later
        // table can overwrite it.
        return msg;
    }

    /**
     * Runs during a delete, on the delete's connection, so the derived project cost and price rows
     * go with the transaction.
     */
    @EntityCheck(range = CheckRange.DELETEING, type = CheckType.DELETE)
    public CheckMsg deleteAllPjCpt(final SeDeleteParam param, final Connection conn) {
        CheckMsg msg = null;
        final String moduleName = param.getModule();

        final PjmModuleDto dto = PjmUtil.getPjModuleDto(moduleName);


        if (dto != null) {
            final List<String> deleteSql = new ArrayList<>();
            final long tranId = param.getEntityId();

            // Rows are matched by the entity id and by tranType equal to the module name; e.g.
            // entity 42 in module m removes rows where tranId = 42 and tranType = 'm'.
            deleteSql.add(StrUtil.genSqlStrObjects("delete from allpjcost where tranId = ? and tranType = ?;", tranId, moduleName));
            deleteSql.add(StrUtil.genSqlStrObjects("delete from allpjprice where tranId = ? and tranType = ?;", tranId, moduleName));

            try {
                MacCheckerUtil.runSqlList(conn, deleteSql);
            } catch (final Exception e) {
                // Any failure in the two deletes is logged and turned into a FAILED_SAVE message.
                msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE);
                msg.setInfo_desc(CawGlobal.getMess(CawError.FAILED_SAVE.getMess()));
                CawLog.error("delete allpjcost/allpjprice fail:" + e.getMessage());
            }
        }
        return msg;
    }

    /**
     * Runs during the save on its connection. It builds one table of derived rows per tree type
     * and writes them with genAllPjDataSql. A null or empty map writes nothing and returns no
     * message, and a false status returns insertAllPjcostError.
     */
    @EntityCheck(type = CheckType.SAVE, range = CheckRange.SAVING, actionBreaker = true, checkOrder = 50)
    public CheckMsg genAllPjCptForTran(final SeSaveParam param, final Connection conn) {
        CheckMsg msg = null;

        final String moduleName = param.getModule();
        final PjmModuleDto dto = PjmUtil.getPjModuleDto(moduleName);

        if (dto != null) {
            final Map<TreeType, SqlTable> allpjtables = PjmCheckerUtil.genAllPjTableData(moduleName, param.getSqlEntity(), conn);
            if ((allpjtables != null) && (allpjtables.size() > 0)) {
                final boolean status = PjmCheckerUtil.genAllPjDataSql(conn, param.getSqlEntity().getMainData(), allpjtables, moduleName);
                if (!status) {
                    msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "ce01_pjm.insertAllPjcostError");
                    msg.setInfo_desc(CawGlobal.getMess("ce01_pjm.insertAllPjcostError"));
                }
            }
        }
        return msg;
    }

    @EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, actionBreaker = true, checkOrder = 3000)
    public List<CheckMsg> dateCheck(final SeSaveParam param) {
        final List<CheckMsg> msgs = ListLib.newList();

        return msgs;

    }
}
