/*
 * Finds records in a SqlTable by a string key. The key is derived per record either from a caller
 * function or from a list of field names joined by SqlTableUtil.getKey, then optionally trimmed
 * and upper-cased. seek and seekAll scan the table linearly and recompute each record's key on
 * every call. getSeekResult and getSeekAllResult instead build a HashMap once and wrap it in a
 * ResultMap for repeated lookups.
 */
package com.zaldator.erp.sho.share;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class SqlIndex {
  private final SqlTable tar;
  private final Function<Integer, String> sqlseek;
  private final List<String> fields;
  private final boolean needTrim;
  private final boolean caseSensitive;

  /**
   * Creates a function-keyed index, leaving fields null so that only sqlseek produces keys.
   */
  public SqlIndex(SqlTable tar, Function<Integer, String> sqlseek, boolean needTrim,
      boolean caseSensitive) {
    this.tar = tar;
    this.sqlseek = sqlseek;
    this.fields = null;
    this.needTrim = needTrim;
    this.caseSensitive = caseSensitive;
  }

  /**
   * Creates a field-keyed index, leaving sqlseek null so that only the listed fields produce keys.
   * needTrim is also passed on to getKey.
   */
  public SqlIndex(SqlTable tar, List<String> fields, boolean needTrim, boolean caseSensitive) {
    this.tar = tar;
    this.fields = fields;
    this.sqlseek = null;
    this.needTrim = needTrim;
    this.caseSensitive = caseSensitive;
  }

  /**
   * use Map to accelerate the searching speed. it checks every record of the SqlTable one by one
   * to build the map, so it may be slow if the table is big size.
   * 
   * @return a map with unique key which it keep the first occurrence position to the map, others
   *         are ignored.
   */
  public ResultMap<String, Integer> getSeekResult() {

    Map<String, Integer> map = new HashMap<>();
    // Record numbers come from iterating the SqlTable itself, in its own order, and that order
    // decides which record counts as the first occurrence.
    for (int rec : tar) {
      // If both the function and the field list are null, every record gets the empty key and all
      // of them fall under "".
      String key = "";
      if (sqlseek != null) {
        key = sqlseek.apply(rec);
      }
      if (fields != null) {
        key = SqlTableUtil.getKey(tar, rec, fields.toArray(new String[] {}), needTrim);
      }
      // Normalization happens before insertion, so with caseSensitive false the keys "ab" and "AB
      // " (when trimmed) both land under "AB".
      if (needTrim) {
        key = key.trim();
      }
      if (!caseSensitive) {
        key = key.toUpperCase();
      }
      // Only the first record seen for a key is stored; later duplicates are dropped.
      if (!map.containsKey(key)) {
        map.put(key, rec);
      }
    }
    return new ResultMap<>(map);
  }

  /**
   * similar to getSeekResult(), but it keep all the record number list related to the key.
   * 
   * @return a map with unique key which it keep the records positions to the map.
   */
  public ResultMap<String, List<Integer>> getSeekAllResult() {

    Map<String, List<Integer>> map = new HashMap<>();
    for (int rec : tar) {
      String key = "";
      if (sqlseek != null) {
        key = sqlseek.apply(rec);
      }
      if (fields != null) {
        key = SqlTableUtil.getKey(tar, rec, fields.toArray(new String[] {}), needTrim);
      }
      if (needTrim) {
        key = key.trim();
      }
      if (!caseSensitive) {
        key = key.toUpperCase();
      }
      // A list is created on a key's first appearance, and every record with that key is then
      // appended in table order.
      if (!map.containsKey(key)) {
        map.put(key, ListLib.newList());
      }
      map.get(key).add(rec);
    }
    return new ResultMap<>(map);
  }

  public List<String> getFields() {
    return fields;
  }

  /**
   * Applies the same normalization to both sides. For example, with needTrim true and
   * caseSensitive false, a record key "ab " matches the target " AB".
   */
  private boolean match(int rec, String tarKey) {
    String key = "";
    if (sqlseek != null) {
      key = sqlseek.apply(rec);
    }
    if (fields != null) {
      key = SqlTableUtil.getKey(tar, rec, fields.toArray(new String[] {}), needTrim);
    }
    if (needTrim) {
      key = key.trim();
      tarKey = tarKey.trim();
    }
    if (!caseSensitive) {
      key = key.toUpperCase();
      tarKey = tarKey.toUpperCase();
    }
    if (tarKey.equals(key)) {
      return true;
    }
    return false;
  }

  /**
   * Converts the value to a string with ConvertLib, then returns every matching record in table
   * order, or an empty list when none match.
   */
  public List<Integer> seekAll(Object o) {
    String tarKey = ConvertLib.toString(o);
    List<Integer> result = ListLib.newList();
    for (int rec : tar) {
      if (match(rec, tarKey)) {
        result.add(rec);
      }
    }
    return result;
  }


  /**
   * Each primitive overload boxes the value and goes through the Object version, so its key text
   * is whatever ConvertLib.toString makes of the boxed value.
   */
  public List<Integer> seekAll(long key) {
    return seekAll(new Long(key));
  };

  public List<Integer> seekAll(int key) {
    return seekAll(new Integer(key));

  };

  public List<Integer> seekAll(double key) {
    return seekAll(new Double(key));

  };

  public List<Integer> seekAll(boolean key) {
    return seekAll(new Boolean(key));
  }

  /**
   * Returns the first record whose key matches, scanning from the start of the table on every
   * call.
   */
  public int seek(Object o) {

    String tarKey = ConvertLib.toString(o);
    for (int rec : tar) {
      if (match(rec, tarKey))
        return rec;
    }
    // -1 means no record matched.
    return -1;
  }

  public int seek(long key) {
    return seek(new Long(key));
  };

  public int seek(int key) {
    return seek(new Integer(key));

  };

  public int seek(double key) {
    return seek(new Double(key));

  };

  public int seek(boolean key) {
    return seek(new Boolean(key));
  }

  /**
   * Is an inner class with a private constructor, so only SqlIndex creates one, wrapping the map
   * that it has just built.
   */
  public class ResultMap<K, T> {
    private Map<K, T> map;

    private ResultMap(Map<K, T> map) {
      this.map = map;
    }

    public int size() {
      return map.size();
    }

    /**
     * Lookup converts the argument with ConvertLib.toString but neither trims nor upper-cases it.
     * With caseSensitive false, or needTrim true, callers must pass the key already in the
     * normalized form used when the map was built.
     */
    public T get(Object key) {
      return map.get(ConvertLib.toString(key));
    }
  }

}
