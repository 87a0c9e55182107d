/*
 * Builds a three-node tree (root 1 with leaves 2 and 3), each node holding a qty. It checks that
 * clearEmptyNode, given the qty column, drops leaf 3, whose qty is zero, and keeps the root and
 * leaf 2.
 */
package com.zaldator.erp.sho.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;

import java.util.Arrays;

import org.junit.Test;

public class TreeUtilTest {

    @Test
    public void clearEmptyNodeKeepsTheNodesThatHoldData() throws Exception {
        SqlTable tree = new SqlTable();
        tree.addField(new SqlTableField("treeId", Long.class));
        tree.addField(new SqlTableField("parentId", Long.class));
        tree.addField(new SqlTableField("isLeaf", Boolean.class));
        tree.addField(new SqlTableField("qty", Double.class));
        // Each triple is treeId, parentId, qty; parent 0 marks the root.
        long[][] nodes = {{1, 0, 0}, {2, 1, 5}, {3, 1, 0}};
        for (long[] node : nodes) {
            int rec = tree.addRow();
            tree.setLong(rec, "treeId", node[0]);
            tree.setLong(rec, "parentId", node[1]);
            tree.setBoolean(rec, "isLeaf", node[0] != 1);
            tree.setDouble(rec, "qty", node[2]);
        }

        // Only qty is named, so a node counts as holding data by that column alone.
        TreeUtil.clearEmptyNode(Arrays.asList("qty"), tree);

        assertArrayEquals(new long[] {1, 2}, tree.getLongArray("treeId"));
        // Row 2 is now leaf 2, and its leaf flag is unchanged by the removal.
        assertTrue(tree.getBoolean(2, "isLeaf"));
    }
}
