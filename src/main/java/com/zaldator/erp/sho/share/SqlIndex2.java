/*
 * Maps a composite string key, built from the values of several fields, to the list of record
 * numbers holding it. The index is filled lazily by the first seek or multiSeek that finds it
 * empty. It is kept afterwards, so changing the table or fields through the setters does not
 * rebuild it.
 */
package com.zaldator.erp.sho.share;

import com.zaldator.core.share.data.SqlTable;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/*
 * this is the SqlIndex2 record the field index is string type when you call seek(String key).
 */
public class SqlIndex2 {
  protected SqlTable tar;
  protected SqlSeek sqlseek;
  protected List<String> fields;
  /**
   * Key is the joined field values; the value is every record with that key, in scan order.
   */
  protected Map<String, List<Integer>> index = new HashMap<>();

  public SqlIndex2() {
    super();
  }

  /**
   * Reads only the fields list, never sqlseek. The method is synchronized, so two callers cannot
   * fill the map at once.
   */
  public synchronized void buildIndex() {

    for (int rec : tar) {

      // stop building when the thread is interrupted.
      if (rec % 100 == 0) {
        // The interrupt check runs only for record numbers divisible by 100. An interrupt stops
        // the build and leaves a partly filled index that later seeks will use.
        if (Thread.currentThread().isInterrupted()) {
          System.err.println("SqlLib.staticIndex - interrupted");
          return;
        }
      }
      String keyValue = null;
      // Joins field values with "-_-". For example, fields [A, B] with values "X" and "Y" give the
      // key "X-_-Y", so callers must pass keys in this joined form.
      for (String fieldName : fields) {
        keyValue = keyValue == null ? tar.getValueStr(rec, fieldName)
            : keyValue + "-_-" + tar.getValueStr(rec, fieldName);
      }
      // A LinkedList per key keeps records in the order they were scanned.
      if (!index.containsKey(keyValue)) {
        index.put(keyValue, new LinkedList<>());
      }
      List<Integer> recordList = index.get(keyValue);
      recordList.add(rec);
    }

  }

  /**
   * Returns the first record for the exact key, with no trimming or case folding.
   */
  public int seek(String key) {
    if (!SHOUtil.hasData(index)) {
      buildIndex();
    }
    if (SHOUtil.hasData(index)) {
      List<Integer> recordList = index.get(key);
      if (SHOUtil.hasData(recordList)) {
        return recordList.get(0);
      }
    }
    // A key with no records gives 0, not -1.
    return 0;
  }

  public int[] multiSeek(String key) {
    if (!SHOUtil.hasData(index)) {
      buildIndex();
    }
    if (SHOUtil.hasData(index)) {
      List<Integer> recordList = index.get(key);
      if (SHOUtil.hasData(recordList)) {
        return recordList.stream().mapToInt(a -> a).toArray();
      }
    }
    // A key with no records gives a one-element array holding 0.
    return new int[1];
  }
  public SqlIndex2(SqlTable tar, SqlSeek sqlseek) {
    super();
    this.tar = tar;
    this.sqlseek = sqlseek;
  }

  public SqlIndex2(SqlTable tar, List<String> fields) {
    super();
    this.tar = tar;
    this.fields = fields;
  }

  public List<String> getFields() {
    return fields;
  }

  public void setFields(List<String> fields) {
    this.fields = fields;
  }

  public SqlTable getTar() {
    return tar;
  }

  public void setTar(SqlTable tar) {
    this.tar = tar;
  }

  public SqlSeek getSqlseek() {
    return sqlseek;
  }

  public void setSqlseek(SqlSeek sqlseek) {
    this.sqlseek = sqlseek;
  }

}
