/*
 * Builds one eight-node tree twice, in two row orders, as rows of treeId, parentId and level. The
 * root has parent 0 and level 0. It then checks that TreeUtil.getClosureTable returns exactly the
 * expected descendant/ancestor/distance triples. validate holds 21 expected keys: one self pair at
 * distance 0 for each node, plus one pair for every ancestor, with the number of steps as the
 * distance. testDFSChain checks a three-node chain, which gives six rows.
 */
package com.zaldator.sho.test.newsqltable;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.erp.sho.share.SqlTableUtil;
import com.zaldator.erp.sho.share.TreeUtil;
import com.zaldator.erp.sho.share.sqltable.SqlTableOpt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ClosureTableTest {
  
  /**
   * JUnit creates a new test instance for each test method, so setUp fills fresh tables every
   * time.
   */
  SqlTableOpt treeTableDFS = new SqlTableOpt();
  SqlTableOpt treeTableBFS = new SqlTableOpt();
  @Before
  public void setUp() throws Exception {
    /*
     *       1
     *     /   \
     *    2     3
     *   /|\    |
     *  4 5 6   7
     *  |
     *  8
     */
    treeTableDFS.addField(new SqlTableField("treeId", Long.class));
    treeTableDFS.addField(new SqlTableField("parentId", Long.class));
    treeTableDFS.addField(new SqlTableField("level", Integer.class));
    
    // treeTableDFS receives its rows level by level, while treeTableBFS receives each branch all
    // the way down before the next branch.
    treeTableBFS.addField(new SqlTableField("treeId", Long.class));
    treeTableBFS.addField(new SqlTableField("parentId", Long.class));
    treeTableBFS.addField(new SqlTableField("level", Integer.class));
    
    //DFS build
    treeTableDFS.addRow("1", "0", "0");
    // level1
    treeTableDFS.addRow("2", "1", "1");
    treeTableDFS.addRow("3", "1", "1");
    // level2
    treeTableDFS.addRow("4", "2", "2");
    treeTableDFS.addRow("5", "2", "2");
    treeTableDFS.addRow("6", "2", "2");
    treeTableDFS.addRow("7", "3", "2");
    // level3
    treeTableDFS.addRow("8", "4", "3");
    
    // BFS build
    treeTableBFS.addRow("1", "0", "0");
    treeTableBFS.addRow("2", "1", "1");
    treeTableBFS.addRow("4", "2", "2");
    treeTableBFS.addRow("8", "4", "3");
    treeTableBFS.addRow("5", "2", "2");
    treeTableBFS.addRow("6", "2", "2");
    treeTableBFS.addRow("3", "1", "1");
    treeTableBFS.addRow("7", "3", "2");
  }

  @After
  public void tearDown() throws Exception {
  }
  
  @Test
  public void testBFS() {
    SqlTable result = TreeUtil.getClosureTable(treeTableBFS.getTable(), 
        "treeId", "parentId", "level", TreeUtil.TreeSort.BFS);
    new SqlTableOpt(result).printTable();
    
    boolean success = validate(result);
    System.out.println(success ? "success" : "fail");
    assertTrue(success);
  }

  /**
   * Uses multiset-style matching. Each result row removes its key from the list once, so a
   * duplicate result row or an unexpected one is reported as nonexistent. Keys left over at the
   * end are reported as not covered.
   */
  private boolean validate(SqlTable result) {
    System.out.println("返回关系总数"+result.size());
    List<String> keys = new ArrayList<>();
    boolean success = true;
    // 自己到自己
    keys.add("8-_-8-_-0");
    keys.add("7-_-7-_-0");
    keys.add("6-_-6-_-0");
    keys.add("5-_-5-_-0");
    keys.add("4-_-4-_-0");
    keys.add("3-_-3-_-0");
    keys.add("2-_-2-_-0");
    keys.add("1-_-1-_-0");
    // 8关系
    keys.add("8-_-4-_-1");
    keys.add("8-_-2-_-2");
    keys.add("8-_-1-_-3");
    // 4关系
    keys.add("4-_-2-_-1");
    keys.add("4-_-1-_-2");
    // 2 
    keys.add("2-_-1-_-1");
    // 5
    keys.add("5-_-2-_-1");
    keys.add("5-_-1-_-2");
    // 6
    keys.add("6-_-2-_-1");
    keys.add("6-_-1-_-2");
    // 7
    keys.add("7-_-3-_-1");
    keys.add("7-_-1-_-2");
    // 3
    keys.add("3-_-1-_-1");
    
    // A size mismatch marks failure, but the check goes on so that every differing key is still
    // printed.
    if(keys.size()!=result.size()) {
      success = false;
      System.out.println(String.format("总行数不一致 %s 和 %s", result.size(), keys.size()));
    }
    for (Iterator iterator = result.iterator(); iterator.hasNext();) {
      // The iterator yields record numbers, which getKey combines with the descendantId,
      // ancestorId and distance values into one "-_-"-separated key.
      int rec = (Integer) iterator.next();
      String key = SqlTableUtil.getKey(result, rec, "descendantId", "ancestorId", "distance");
      if(keys.contains(key)) {
        keys.remove(key);
      } else {
        success=false;
        System.out.println("不存在的关系: "+key);
      }
    }
    if(keys.size()!=0) {
      success = false;
      for(String key : keys) {
        System.out.println("没有涵盖的关系: "+key);
      }
    }
    
    
    return success;
  }

  @Test
  public void testDFS() {
    SqlTable result = TreeUtil.getClosureTable(treeTableDFS.getTable(), 
        "treeId", "parentId", "level", TreeUtil.TreeSort.DFS);
    new SqlTableOpt(result).printTable();
    
    boolean success = validate(result);
    System.out.println(success ? "success" : "fail");
    assertTrue(success);
  }

  /** A three-level chain: each parent lies in the level just above, so every row finds its ancestors. */
  @Test(timeout = 5000)
  public void testDFSChain() {
    SqlTableOpt chain = new SqlTableOpt();
    chain.addField(new SqlTableField("treeId", Long.class));
    chain.addField(new SqlTableField("parentId", Long.class));
    chain.addField(new SqlTableField("level", Integer.class));
    // Node 1 is the root with parent 0. Nodes 2 and 3 hang one level below their parents.
    chain.addRow("1", "0", "0");
    chain.addRow("2", "1", "1");
    chain.addRow("3", "2", "2");
    SqlTable result = TreeUtil.getClosureTable(chain.getTable(), "treeId", "parentId", "level", TreeUtil.TreeSort.DFS);
    // Six rows: three self pairs at distance 0, plus 2→1 and 3→2 at distance 1 and 3→1 at distance
    // 2.
    assertEquals(6, result.size());
    List<String> keys = new ArrayList<>();
    for (int rec : result) {
      keys.add(SqlTableUtil.getKey(result, rec, "descendantId", "ancestorId", "distance"));
    }
    assertTrue(keys.containsAll(Arrays.asList("3-_-2-_-1", "3-_-1-_-2", "2-_-1-_-1")));
  }

}
