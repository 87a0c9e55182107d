/*
 * Rebuilds the flattened group-company tree for a company table and checks a company edit for
 * group loops. reGenTree reads each company's direct group, collects the members of each group,
 * and ranks every group by nesting level. It then expands groups from the lowest level up, so each
 * group also holds its indirect members, and passes the resulting (topCliId, cliId) pairs as XML
 * to the saveCliTree procedure. checkDeadLoop works on its own: it tests a company's group and
 * child list against the pairs already stored in the type's tree table.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupCoTreeUtil {

  /**
   * Returns at once while the rebuild runs on a new thread; reGenTree(String, long) is
   * synchronized, so overlapping rebuilds run one after another.
   */
  public static void runUpdateThreed(final String type, final long beId) {
    Thread myThread = new Thread() {
      @Override
      public void run() {
        GroupCoTreeUtil.reGenTree(type, beId);
      }
    };
    myThread.start();
  }

  public synchronized static void reGenTree(String type, long beId) {
    // type is used directly as the table name; a beId of 0 adds no filter, so every row that has a
    // group is read.
    String sql = "select id as cliId, groupCoId from " + type + " where groupCoId != 0";
    if (beId != 0) {
      sql += " and beId = " + beId;
    }
    SqlTable myTable = CawDs.getResult(sql);
    if (myTable != null && myTable.size() > 0) {
      reGenTree(type, beId, myTable);
    } else {
      try {
        // With no grouped rows the procedure is still called, with an empty XML string. Failures
        // here and after a rebuild are only logged, so callers never see an error.
        CawDs.runUpdate("call saveCliTree('" + type + "', " + beId + ", '')");
      } catch (Exception e) {
        CawLog.error("reGenGroupCoTree Error : " + type + ", beId " + beId + " : " + e);
      }
    }
  }

  public static void reGenTree(String type, long beId, SqlTable myTable) {
    SqlTable treeTable = new SqlTable();
    treeTable.addField(new SqlTableField("topCliId", Long.class));
    treeTable.addField(new SqlTableField("cliId", Long.class));

    // Maps each group id to its direct members: rows with cliId 10 and 11 under group 1, and cliId
    // 1 under group 2, give {1:[10,11], 2:[1]}.
    Map<Long, List<Long>> cliTree = new HashMap<>();
    for (int rec = 1; rec <= myTable.size(); rec++) {
      long groupCoId = myTable.getLong(rec, "groupCoId");
      long cliId = myTable.getLong(rec, "cliId");
      List<Long> cliList = new ArrayList<>();
      if (cliTree.containsKey(groupCoId))
        cliList = cliTree.get(groupCoId);
      cliList.add(cliId);
      cliTree.put(groupCoId, cliList);
    }

    // level of each group company: 1 above its deepest group child, resolved over at most 50 passes
    Map<Long, Integer> cliLLC = new HashMap<>();
    // Each pass resolves groups whose member groups already have levels, and a pass also sees
    // levels set earlier in the same pass. Groups caught in a cycle never resolve, so the loop
    // stops after 50 passes and leaves them out of cliLLC.
    for (int level = 0; cliLLC.size() != cliTree.size(); level++) {
      if (level >= 50)
        break;
      for (long cliId : cliTree.keySet()) {
        if (cliLLC.containsKey(cliId))
          continue;
        int llc = calcLLC(cliTree, cliId, cliLLC);
        if (llc == -1)
          continue;
        cliLLC.put(cliId, llc);
      }
    }

    // expand lowest levels first so each group gets all of its indirect members
    List<Map.Entry<Long, Integer>> wcList = sortMap(cliLLC);
    for (int index = 0; index < wcList.size(); index++) {
      Map.Entry<Long, Integer> entry = wcList.get(index);
      List<Long> cliSourceList = cliTree.get(entry.getKey());
      List<Long> cliList = ClassLib.copyObject(cliSourceList);
      for (Long cliId : cliList) {
        if (!cliTree.containsKey(cliId))
          continue;
        // The member group's list is already expanded because its level is lower.
        cliSourceList.addAll(cliTree.get(cliId));
      }
      cliTree.put(entry.getKey(), cliSourceList);
    }

    // Each group id becomes topCliId once for every member in its expanded list; a company that is
    // not a group never appears as topCliId.
    for (Long topCliId : cliTree.keySet()) {
      List<Long> cliList = cliTree.get(topCliId);
      for (Long cliId : cliList) {
        int i = treeTable.addRow();
        treeTable.setValue(i, "topCliId", topCliId);
        treeTable.setValue(i, "cliId", cliId);
      }
    }

    try {
      CawDs.runUpdate("call saveCliTree('" + type + "', " + beId + ", '" + MacXMLUtil.buildXmlString(treeTable, new String[] {"topCliId", "cliId"}) + "')");
    } catch (Exception e) {
      CawLog.error("reGenGroupCoTree Error : " + type + ", beId " + beId + " : " + e);
    }
  }

  /**
   * Returns 1 when no member is itself a group, otherwise one more than the highest level among
   * member groups. Returns -1 when any member group has no level yet, so the caller retries it on
   * a later pass.
   */
  private static int calcLLC(Map<Long, List<Long>> cliTree, long incliId, Map<Long, Integer> cliLLC) {
    int llc = 1;
    List<Long> cliList = cliTree.get(incliId);
    for (long cliId : cliList) {
      if (!cliTree.containsKey(cliId))
        continue;
      if (!cliLLC.containsKey(cliId)) {
        llc = -1;
        break;
      }
      int tempLLC = cliLLC.get(cliId) + 1;
      if (tempLLC > llc)
        llc = tempLLC;
    }
    return llc;
  }

  /**
   * Orders entries by ascending level; Collections.sort is stable, so ties keep the HashMap's
   * iteration order.
   */
  private static List<Map.Entry<Long, Integer>> sortMap(Map<Long, Integer> wcMap){
    Set<Map.Entry<Long, Integer>> mapEntries = wcMap.entrySet();
    List<Map.Entry<Long, Integer>> result = new LinkedList<Map.Entry<Long, Integer>>(mapEntries);
    Collections.sort(result, new Comparator<Map.Entry<Long, Integer>>() {

      @Override
      public int compare(Map.Entry<Long, Integer> o1, Map.Entry<Long, Integer> o2) {
        return o1.getValue().compareTo(o2.getValue());
      }
    });

    return result;
  }

  // type is the main table name; its tree and child tables are derived from it
  public static CheckMsg checkDeadLoop(String type, SqlTable cliTable, SqlTable childTable){
    // Only row 1 of cliTable is read. A company with no group, or a list with no child rows,
    // passes at once.
    if (cliTable.getLong(1, "groupCoId") == 0L)
      return null;
    if (childTable.size() == 0)
      return null;

    CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_core.groupCoDeadLoop"));
    msg.setInfo_desc(CawGlobal.getMess("ce01_core.groupCoDeadLoop"));

    long id = cliTable.getLong(1, "id");
    long groupCoId = cliTable.getLong(1, "groupCoId");
    // A company naming itself as its own group is a loop; an id of 0 is left out of this test.
    if (id != 0 && id == groupCoId) {
      msg.getLocators().add(new MsgLocator(type, "groupCoId"));
      return msg;
    }

    // Statement 0 asks whether groupCoId already sits under this company. The statement added for
    // child row i asks whether this company, or its group when id is 0, already sits under that
    // child. For example, id 5, group 3 and children 7 and 9 give the pairs (5,3), (7,5) and
    // (9,5).
    String sql = "select 1 from " + type + "tree where topGroupCoId = %AA% and "+ type +"Id = %BB%;";
    StringBuffer list = new StringBuffer();
    list.append(sql.replaceAll("%AA%", String.valueOf(id)).replaceAll("%BB%", String.valueOf(groupCoId)));

    for (int i = 1; i <= childTable.size(); i++){
      long childCoId = childTable.getLong(i, "childCoId");
      // A child equal to the company itself or to its group fails at once, before any query runs.
      if ((id != 0 && id == childCoId) || (groupCoId != 0 && groupCoId == childCoId)){
        MsgLocator locator = new MsgLocator(type + "child", "childCoId");
        locator.setRow(i);
        msg.getLocators().add(locator);
        return msg;
      }

      list.append(sql.replaceAll("%AA%", String.valueOf(childCoId)).replaceAll("%BB%",
              String.valueOf(id == 0? groupCoId : id)));
    }

    // One result comes back per statement, so index 0 maps to the groupCoId field and index i maps
    // to child row i. Each non-empty result adds a locator, and the message is returned only when
    // at least one was added.
    List<SqlTable> results = CawDs.getResults(list.toString());
    if (results != null && results.size() > 0)
      for (int i = 0; i < results.size(); i++){
        if (results.get(i) == null || results.get(i).size() <= 0)
          continue;
        if (i == 0) {
          msg.getLocators().add(new MsgLocator(type, "groupCoId"));
        } else {
          MsgLocator locator = new MsgLocator(type + "child", "childCoId");
          locator.setRow(i);
          msg.getLocators().add(locator);
        }
      }
    if (msg.getLocators().size() > 0)
      return msg;
    return null;
  }
}
