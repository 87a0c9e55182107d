/*
 * Builds and maintains tree-shaped SqlTables whose rows carry a treeId, a parentId naming the
 * parent's treeId (0 at the top), a level, a dotted levelNo and an isLeaf flag, with rows
 * addressed from 1 to size. getClosureTable walks an ordered tree table with a stack of row
 * indices and passes each node's path to genCT, which writes ancestor, descendant and distance
 * pairs. Several helpers build on getChildTree, which collects the direct children of one treeId,
 * to number children, sum amounts, gather descendants recursively or prune empty nodes.
 * resetRootNode and buildEmptyTree make treeId 1 the root.
 */
package com.zaldator.erp.sho.share;

import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.sho.share.exception.CheckMsgException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Stack;
import java.util.stream.Collectors;

/**
 * Helper methods for tree-structured SqlTables.
 */
public class TreeUtil {
    /**
     * Tells getClosureTable how the rows are ordered; UNKNOWN makes it throw.
     */
    public static enum TreeSort {
        UNKNOWN, DFS, BFS
    }

    /**
     * Pops the top entry of the stack of row indices as the current node and appends one self row
     * with distance 0 plus one row per remaining entry, the bottom entry being the farthest
     * ancestor. For stack [r1, r3, r5] it writes (r5,r5,0), (r1,r5,2) and (r3,r5,1), leaving [r1,
     * r3] for the caller.
     */
    private static void genCT(SqlTable treeTable, Stack<Integer> ancestor, String treeIdField, String parentIdField,
                              SqlTable result) {
        // Nothing is written for an empty table or one lacking either id field.
        if (SHOUtil.noData(treeTable) || !treeTable.isFieldExist(treeIdField) || !treeTable.isFieldExist(parentIdField))
            throw new UnsupportedOperationException("parameter is NOT correct");
        if (result == null) {
            result = new SqlTable();
        }
        // Columns are added on the first call; later calls that pass the same result find them and
        // skip this.
        if (!SqlTableUtil.ifAllFieldsExisted(result,
                Arrays.asList("ancestorId", "descendantId", "distance"))) {
            // check if useful field is exist
            SqlTableUtil.createLongFields(result, "ancestorId", "descendantId");
            SqlTableUtil.createIntegerFields(result, "distance");
        }

        int currentRec, distance;
        currentRec = ancestor.pop();
        distance = ancestor.size();
        // calculate self relationship
        int selfRow = result.addRow();
        result.setLong(selfRow, "ancestorId", treeTable.getLong(currentRec, treeIdField));
        result.setLong(selfRow, "descendantId", treeTable.getLong(currentRec, treeIdField));
        result.setInteger(selfRow, "distance", 0);
        // record the whole relationship for all ancestors of current node
        while (distance > 0) {
            int pairRow = result.addRow();
            // ancestor.size() - distance counts stack positions from the bottom, so the largest
            // distance reads index 0.
            int ancestorRow = ancestor.get(ancestor.size() - distance);

            result.setLong(pairRow, "descendantId", treeTable.getLong(currentRec, treeIdField));
            result.setLong(pairRow, "ancestorId", treeTable.getLong(ancestorRow, treeIdField));
            result.setInteger(pairRow, "distance", distance);

            distance--;
        }
    }

    public static SqlTable getClosureTable(SqlTable treeTable, String treeIdField, String parentIdField, String depthField,
                                           TreeSort ts) {
        SqlTable result = new SqlTable();
        if (!SHOUtil.noData(treeTable) && treeTable.isFieldExist(treeIdField) && treeTable.isFieldExist(depthField)
                && treeTable.isFieldExist(parentIdField)) {
            // DFS/BFS can only in tree table
            if (ts == TreeSort.BFS) {
                Stack<Integer> ancestor = new Stack<>();

                // Each node must be followed by its whole subtree; the stack then holds the path
                // from the top-level row down to the current row.
                for (Integer rec : treeTable) {
                    ancestor.push(rec);

                    // The last row has no successor, so every node still on the stack is emitted,
                    // innermost first.
                    if (rec == treeTable.size()) {
                        // if reach the end of the tree table
                        while (!ancestor.isEmpty()) {
                            genCT(treeTable, ancestor, treeIdField, parentIdField, result);
                        }
                        break;
                    }

                    // Nodes are popped and emitted until the top is the next row's parent, because
                    // their subtrees end here; if no entry is that parent, the stack empties.
                    long nextRecParentId = treeTable.getLong(rec + 1, parentIdField);
                    while (!ancestor.isEmpty() && (nextRecParentId != treeTable.getLong(ancestor.peek(), treeIdField))) {
                        // find how many tree nodes can create a pair
                        genCT(treeTable, ancestor, treeIdField, parentIdField, result);
                    }
                }
            }
            if (ts == TreeSort.DFS) {
                // <depth, end of one depth>
                Map<Integer, Integer> depthEnd = new HashMap<>();
                int currentLevel = 0;
                int count = 0;

                for (Integer rec : treeTable) {
                    int level = treeTable.getInteger(rec, depthField);

                    // For each depth, depthEnd stores the count of rows before the scan moved on to
                    // a deeper level, which is that depth's last row. It is the row at which the
                    // backward parent search starts.
                    if (level > currentLevel) {
                        depthEnd.put(currentLevel, count);
                        currentLevel = level;
                    }
                    count++;

                }
                // For levels 0,1,1,2,2 the map becomes {0=1, 1=3, 2=5}.
                depthEnd.put(currentLevel, count);

                // Each row, last to first, gets its own stack, starting with itself and growing by
                // parent, grandparent and so on until a parentId of 0.
                for (int rec = treeTable.size(); rec > 0; rec--) {
                    Stack<Integer> ancestor = new Stack<>();
                    ancestor.push(rec);
                    boolean handled = false;

                    while (!handled) {
                        long currentParent = treeTable.getLong(ancestor.peek(), parentIdField);
                        if (currentParent == 0) {
                            break;
                        }

                        // The search runs backward from the end of the current node's depth, which
                        // covers the shallower rows holding its parent; the first match is pushed.
                        for (int i = depthEnd.get(treeTable.getInteger(ancestor.peek(), depthField)); i > 0; i--) {
                            if (currentParent == treeTable.getLong(i, treeIdField)) {
                                ancestor.push(i);
                                break;
                            }
                        }
                    }

                    // Reversal puts the row itself on top and its farthest ancestor at the bottom,
                    // the layout genCT reads.
                    SHOUtil.reverseStack(ancestor);
                    if (!ancestor.isEmpty())
                        genCT(treeTable, ancestor, treeIdField, parentIdField, result);
                }
            }
            // Neither walk runs for UNKNOWN; it ends here with an exception.
            if (ts == TreeSort.UNKNOWN)
                throw new UnsupportedOperationException("please sort your tree table frist");
            return result;
        }
        // null means missing data or a missing id, parent or depth field, unlike the empty table a
        // walk may return.
        return null;
    }

    /**
     * 根据单据节点标志获取父节点下的第一个末级单据，如果id为leaf，则返回id本身
     * @param tree SqlTable：单据树
     * @param parentIdField String：树形结构对应父节点单据ID的字段名
     * @param treeIdField String：树形结构对应单据ID的字段名
     * @param id long：子树父节点单据ID
     */
    public static long getFristLeafNode(SqlTable tree, String parentIdField, String treeIdField, long id) {
        if(id == 0)
            return 0;

        // temp holds the children of the node just taken; the first child is followed downward
        // until it has no children, and its id is returned. A node without children returns id
        // itself.
        SqlTable temp = SqlTableUtil.cloneFromTable(tree, rec -> tree.getLong(rec, parentIdField) == id);
        while(SHOUtil.hasData(temp)) {
            long curId = temp.getLong(1, treeIdField);
            temp = SqlTableUtil.cloneFromTable(tree, rec -> tree.getLong(rec, parentIdField) == curId);
            if(!SHOUtil.hasData(temp))
                return curId;
        }

        return id;
    }
    /**
     * 根据字段名称更新结构树的金额
     * @param tree SqlTable：单据结构树
     * @param amtField String：结构树单据金额字段名
     * @param srcRowField String：记录来源行号
     */
    public static void re_calc_treeAmt(SqlTable tree, String amtField, String srcRowField) {
        // Each node with a nonzero amount adds that amount and its srcRowField value to every
        // ancestor reached through parentId.
        SqlTable nodesWithAmt = SqlTableUtil.cloneFromTable(tree, rec -> tree.getDouble(rec, amtField) != 0);
        // An ancestor with its own nonzero amount is also in nodesWithAmt, so its amount is
        // carried further up as well.
        for(int rec : nodesWithAmt) {
            double nodeAmt = nodesWithAmt.getDouble(rec, amtField);
            long parentId = nodesWithAmt.getLong(rec, "parentId");
            String srcRow = nodesWithAmt.getString(rec, srcRowField);
            int row;
            // The walk stops at parentId 1 or lower, so treeId 1 never receives sums. Example:
            // amount 5 under treeId 3, whose parent is 2 and grandparent 1, is added to nodes 3
            // and 2 only.
            while(parentId > 1) {
                row = SqlTableUtil.seekSingleRow(tree, "treeId", parentId);
                tree.setDouble(row, amtField, tree.getDouble(row, amtField) + nodeAmt);
                // The first contributor's srcRow is written alone; later ones are appended after a
                // comma.
                tree.setString(row, srcRowField, StringLib.isEmpty(tree.getString(row, srcRowField)) ? srcRow : tree.getString(row, srcRowField) + "," + srcRow);
                parentId = tree.getLong(row, "parentId");
            }
        }
    }

    /**
     * 根据指定的父节点TreeId，在单据树中，查找父节点下最后一个单据行号
     * @param tree SqlTable：单据树形结构
     * @return 返回根据树形结构指定父节点TreeId在树形结构中的最后一个单据的单据行号
     */
    public static int getLastChildRowIndex(SqlTable tree, int parentId) {
        if (parentId == 0)
            return 0;
        // The index is keyed by parentId text, so the lookup below passes parentId as a string.
        TableStaticIndexAdapter rowIndex = new TableStaticIndexAdapter(tree) {
            public String getIndexKey() {
                return src.getValueStr(srcRow, "parentId");
            }
        };
        rowIndex.action();

        Integer[] multipleIndex = rowIndex.seekMultiple("" + parentId);
        if (multipleIndex != null && multipleIndex.length > 0) {
            // The last row index returned for that parent is taken; 0 means none found or parentId
            // 0.
            return multipleIndex[multipleIndex.length - 1];
        }
        return 0;
    }

    /**
     * 获取给定结构树给定父节点的子单据指定字段的金额总和
     * @param tree SqlTable：业务单据结构树
     * @param id long：相对父节点的业务单据ID
     * @param amtField String：业务单据金额字段名
     * @return 返回结构树Id的所有子单据指定字段的金额总和
     */
    public static double ttlAmtOfChild(SqlTable tree, long id, String amtField) {
        // Only direct children are summed, since getChildTree matches parentId alone; the sum is
        // rounded to 8 decimals, and a missing field or no children gives 0.
        if(!tree.isFieldExist(amtField))
            return 0d;
        SqlTable childTree = getChildTree(tree, id);
        if(childTree != null && childTree.size() > 0)
            return MathLib.round(Arrays.stream(childTree.getDoubleArray(amtField)).sum(), 8);

        return 0d;
    }

    /**
     * 根据treeId获取对应行的row
     * @param tree 单据结构表
     * @param treeId 结构id
     * @return 该结构id in 单据结构表中的行号
     */
    public static int getRowByTreeId(SqlTable tree, long treeId) { return SqlTableUtil.seekSingleRow(tree, "treeId", treeId); }

    @Deprecated
    public static void assignLevelNoWhileAdd(SqlTable table, int rec){
        long parentId = table.getLong(rec, "parentId");
        // The new row's levelNo follows the highest number among its parent's children.
        String levelNo = nextChildLevelNo(table, parentId);
        table.setString(rec, "levelNo", levelNo);
    }

    @Deprecated
    public static void assignLevelNoWhileDelete(SqlTable table, int rec, boolean assumptionHasOrder) {
        // check table has data
        if(!SHOUtil.hasData(table))
            return;
        long parentId = table.getLong(rec, "parentId");
        long treeId = table.getLong(rec, "treeId");
        // The parent's other children are renumbered with this row's treeId excluded, so its
        // number is freed.
        reAssignLevelNo(table, parentId, treeId, assumptionHasOrder);
    }

    @Deprecated
    public static void reAssignLevelNo(SqlTable table, long id, boolean assumptionHasOrder) {
        // -1 is passed as the excluded child id.
        reAssignLevelNo(table, id, -1l, assumptionHasOrder);
    }

    /**
     * 根据指定的iRow获取改行的treeId的最小子节点行号
     */
    public static int getMinChildId(SqlTable table, int iRow) {
        if(table.size() == 0 || iRow == 0 || iRow == table.size()) // 表为空 , iRow不合法 , iRow为表的最后一行
            return iRow;
        if(table.getBoolean(iRow,"isLeaf")) // 该节点是子节点, 直接返回
            return iRow;
        int mergeRow = iRow;
        // Only rows from iRow onward are scanned, keeping the last whose parentId equals iRow's
        // treeId; children placed before iRow are not seen.
        for(int curRow = iRow ; curRow <= table.size() ; curRow++) {
            if(table.getInteger(iRow, "treeId") == table.getInteger(curRow, "parentId"))
                // 仅仅在直接父子关系上逡巡
                mergeRow = curRow; // 取最后一个直接子节点的row
        }
        if(table.getBoolean(mergeRow, "isLeaf") || mergeRow == iRow) // 叶子节点或无子节点时直接返回
            return mergeRow;
        // Descends through the last child at each level until a leaf or childless node. Example:
        // if treeId 2 has children at rows 4 and 7 and row 7 is a leaf, the result is 7.
        return getMinChildId(table, mergeRow); // 继续查找下一层
    }

    @Deprecated
    public static void reAssignLevelNo(SqlTable table, long id, long excludeChildId, boolean assumptionHasOrder) {
        String currentLevelNo = "";
        int maxChild = 0;
        // If id has no row, currentLevelNo stays empty and children are numbered 1, 2 and so on
        // with no prefix.
        int rec = SqlTableUtil.seekSingleRow(table, "treeId", id);
        if (rec > 0) {
            currentLevelNo = table.getString(rec, "levelNo");
        }
        SqlTable child_table = getChildTree(table, id);
        if (child_table == null || child_table.size() <= 0)
            return;
        // Without the order assumption, children are sorted by level then levelNo before
        // numbering.
        if (!assumptionHasOrder)
            MacSqlTableLib.changeOrder(child_table, new String[] { "level", "levelNo" });
        for (int i : child_table) {
            long childId = child_table.getLong(i, "treeId");
            if (childId == excludeChildId)
                continue;
            // Only non-excluded children are counted, so numbering closes the gap. Example: parent
            // "2" with children A, B, C and B excluded gives A "2.1" and C "2.2".
            maxChild++;
            int childRow = SqlTableUtil.seekSingleRow(table, "treeId", child_table.getLong(i, "treeId"));
            table.setString(childRow, "levelNo",
                    (currentLevelNo.equals("") ? "" : currentLevelNo + ".") + maxChild);
            if (!child_table.getBoolean(i, "isLeaf")) {
                // The child's new levelNo is already in table, where the recursive call reads it
                // as the prefix; deeper levels exclude id 0.
                reAssignLevelNo(table, child_table.getLong(i, "treeId"), 0, assumptionHasOrder);
            }
        }
    }

    /**
     * Returns a table of the same structure with only the rows whose parentId equals id, the
     * direct children; no match gives an empty table.
     */
    public static SqlTable getChildTree( SqlTable table, long id) {
        SqlTable child_table = table.genEmptyTable();
        ITableAppend tableAppend = new TableAppendAuto(child_table,table) {
            @Override
            public boolean condition() {
                if(table.getLong(incRow, "parentId") == id)
                    return true;
                return false;
            }
        };
        tableAppend.action();
        return child_table;
    }

    @Deprecated
    public static String nextChildLevelNo(SqlTable table, long treeId) {
        String currentLevelNo = "";
        int currentLevel = 0;
        int maxChild = 0;
        int rec = SqlTableUtil.seekSingleRow(table, "treeId", treeId);
        if (rec > 0) {
            currentLevelNo = table.getString(rec, "levelNo");
            currentLevel = table.getInteger(rec, "level");
        }
        SqlTable child_table = getChildTree(table, treeId);
        for (int i = 1; i <= child_table.size(); i++) {
            String childLevelNo = child_table.getString(i, "levelNo");
            // Children without a levelNo are ignored.
            if (childLevelNo.equals(""))
                continue;
            String[] childlevels = childLevelNo.split("\\.");
            // A child's number is its levelNo component at the parent's level. Example: parent at
            // level 1 with levelNo "2" and children "2.1" and "2.3" returns "2.4"; under a level-0
            // root with levelNo "" children "1" and "2" give "3".
            if (childlevels.length > 0 && maxChild <= Integer.parseInt(childlevels[currentLevel])) {
                maxChild = Integer.parseInt(childlevels[currentLevel]);
            }
        }
        return (currentLevelNo.equals("") ? "" : currentLevelNo + ".") + (maxChild + 1);
    }

    /**
     * Returns one more than the largest treeId; a null or empty table gives 1.
     */
    public static long getNextTreeId(SqlTable temp) {
        long newTreeId = 0;
        if (temp != null && temp.size() > 0) {
            long[] ids = temp.getLongArray("treeId");
            OptionalLong max = Arrays.stream(ids).max();
            newTreeId = max.orElse(0);
        }
        return newTreeId + 1;
    }

    /**
     * 根节点状态采用默认处理方式
     * @param trees SqlTable...：多棵树
     */
    public static void resetRootNode(SqlTable... trees) {
        for (SqlTable tree : trees) {
            // The first row with parentId 0 becomes the root, or a new row when none exists, and
            // gets treeId 1 and an empty levelNo, so child numbers built from it get no prefix.
            int row = SqlTableUtil.seekSingleRow(tree, "parentId", 0L);
            if (row <= 0) {
                row = tree.addRow();
            }
            tree.setLong(row, "treeId", 1);
            tree.setLong(row, "parentId", 0);
            tree.setInteger(row, "level", 0);
            tree.setString(row, "levelNo", "");
            tree.setBoolean(row, "isLeaf", false);
            if (tree.isFieldExist("expanded"))
                tree.setBoolean(row, "expanded", true);
            if (tree.isFieldExist("loaded"))
                tree.setBoolean(row, "loaded", true);
            if(tree.isFieldExist("codeDisplay"))
                tree.setString(row, "codeDisplay", "");
            // Rows are re-sorted by levelNo after the root is rewritten.
            MacSqlTableLib.changeOrder(tree, "levelNo");
        }
    }

    /**
     * 构建一颗单独只有根节点的单据树
     * @param tree SqlTable：单据树
     */
    public static void buildEmptyTree(SqlTable tree) {
        // Only the three display fields are added when missing; treeId, parentId, level, levelNo
        // and isLeaf must already be defined.
        if(tree.size() != 0) tree.clear();
        if(!tree.isFieldExist("expanded")) tree.addField(new SqlTableField("expanded", java.lang.Boolean.class));
        if(!tree.isFieldExist("loaded")) tree.addField(new SqlTableField("loaded", java.lang.Boolean.class));
        if(!tree.isFieldExist("codeDisplay")) tree.addField(new SqlTableField("codeDisplay", java.lang.String.class));
        int newRowIndex = tree.addRow();
        tree.setLong(newRowIndex, "treeId", 1);
        tree.setString(newRowIndex, "codeDisplay", "");
        tree.setLong(newRowIndex, "parentId", 0);
        tree.setInteger(newRowIndex, "level", 0);
        // Unlike resetRootNode, the root's levelNo is "0", so reAssignLevelNo would prefix its
        // children with "0.".
        tree.setString(newRowIndex, "levelNo", "0");
        tree.setBoolean(newRowIndex, "isLeaf", false);
        tree.setBoolean(newRowIndex, "expanded", true);
        tree.setBoolean(newRowIndex, "loaded", true);
    }

    /**
     * 给单据树添加默认字段
     * @param tree SqlTable：原始单据树
     */
    public static void defaultTreeStru(SqlTable tree) {
        // Adds the same three display fields as buildEmptyTree without touching rows.
        if(!tree.isFieldExist("expanded")) tree.addField(new SqlTableField("expanded", java.lang.Boolean.class));
        if(!tree.isFieldExist("loaded")) tree.addField(new SqlTableField("loaded", java.lang.Boolean.class));
        if(!tree.isFieldExist("codeDisplay")) tree.addField(new SqlTableField("codeDisplay", java.lang.String.class));
    }

    public static List<Long> getDescIds(SqlTable treeTable, List<Long> ids, long parentId) throws CheckMsgException {
        // Starts at level 1 with a limit of 20 nested levels.
        return getDescIds(treeTable, ids, parentId, 1, 20);
    }

    /**
     * 获取子单据TreeId集合
     * @param treeTable SqlTable：单据结构树形结构
     * @param ids List<Long>：缓存ID数组
     * @param parentId long：父单据TreeId
     * @param currentLevel int：当前递归层
     * @param maxLevel int：设置层限制
     * @return 返回父节点下所有子孙单据TreeId的集合
     * @throws CheckMsgException 当递归层超过层限制时抛出异常
     */
    public static List<Long> getDescIds(SqlTable treeTable, List<Long> ids, long parentId, int currentLevel, int maxLevel) throws CheckMsgException {
        // With the defaults, a non-leaf node 20 levels below parentId triggers a call at level 21
        // that throws, even if it has no children.
        if(currentLevel > maxLevel)
            throw CheckMsgException.createSimpleException(null, CawGlobal.getMess("ce01_prm.errortreeId"));
        // A null ids starts a new list; otherwise the caller's list is appended to and returned.
        if(ids == null) ids = new ArrayList<>();
        SqlTable childTree = TreeUtil.getChildTree(treeTable, parentId);
        // Each child is added and then followed at once by its descendants; rows flagged isLeaf
        // are not descended into.
        for (int rec : childTree) {
            ids.add(childTree.getLong(rec, "treeId"));
            if(!childTree.getBoolean(rec, "isLeaf"))
                getDescIds(treeTable, ids, childTree.getLong(rec, "treeId"), currentLevel + 1, maxLevel);
        }
        return ids;
    }

    /**
     * 获取当前结构树等于制定层的数节点
     * @param tree SqlTable：结构单据树
     * @param level int：指定层。即当前单据层
     * @return 等于当前层的节点树
     */
    public static SqlTable getNodesByLevel(SqlTable tree, int level) {
        // A negative level gives null; otherwise a table of the same structure holds the rows at
        // exactly that level.
        if(level < 0)
            return null;
        SqlTable table = tree.genEmptyTable(); // 防止表结构丢失
        ITableAppend tableAppend = new TableAppendAuto(table, tree) {
            @Override
            public boolean condition() {
                if(tree.getInteger(incRow, "level") == level)
                    return true;
                return false;
            }
        };
        tableAppend.action();
        return table;
    }

    /**
     * May throw CheckMsgException from getDescIds when an empty node's subtree is deeper than its
     * limit.
     */
    public static void clearEmptyNode(List<String> necessaryFields, SqlTable ... treeTables) throws CheckMsgException {
        // Without necessary fields no node counts as empty, and nothing is removed.
        if(!SHOUtil.hasData(necessaryFields))
            return;
        List<Long> ids = new ArrayList<>();
        for(SqlTable treeTable : treeTables) {
            for(int rec : treeTable) {
                // Every node except treeId 1 whose necessary fields are all empty is collected
                // together with its descendants, and the list is kept across all the given tables.
                if(treeTable.getLong(rec, "treeId") != 1 && !ids.contains(treeTable.getLong(rec, "treeId"))
                        && SqlTableUtil.ifAllFieldsEmpty(treeTable, necessaryFields, rec)) { // treeId不为1
                    ids.add(treeTable.getLong(rec, "treeId"));
                    // Descendants land in ids here, so the contains check skips them when their
                    // own rows come up.
                    ids = TreeUtil.getDescIds(treeTable, ids, treeTable.getLong(rec, "treeId"));
                }
            }
            // Because ids accumulates over all tables, a treeId removed from an earlier table is
            // removed from this one too.
            TreeUtil.deleteRowsByTreeId(treeTable, ids);

            // >>> 更新字段isLeaf
            List<Long> parentIds = Arrays.stream(treeTable.getLongArray("parentId")).boxed().collect(Collectors.toList());
            // A remaining row is a leaf exactly when no row still names its treeId as parentId.
            for(int rec : treeTable) {
                if(!parentIds.contains(treeTable.getLong(rec, "treeId"))) {
                    treeTable.setBoolean(rec, "isLeaf", true);
                }else {
                    treeTable.setBoolean(rec, "isLeaf", false);
                }
            }
            // <<< 更新字段isLeaf
        }
    }

    public static void deleteRowsByTreeId(SqlTable tar, List<Long> ids) {
        TableDeleteAdapter delete = new TableDeleteAdapter(tar) {
            @Override
            public boolean condition() {
                // Every row of tar whose treeId is in ids is deleted; ids with no row are ignored.
                return ids.contains(src.getLong(srcRow, "treeId"));
            }
        };
        delete.action();
    }
}
