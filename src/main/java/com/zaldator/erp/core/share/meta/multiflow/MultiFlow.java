/*
 * Describes a flow from a source module to a target module as three keyed registries of functions,
 * function fields and table mappings, plus a table of option maps. Each registry pairs an
 * insertion-ordered list with a map from key to list index. add* records the index before
 * appending, and get* looks the key up in the map and then reads that list position. The list
 * getters return the live lists, so removing or reordering through them would leave the index maps
 * pointing at the wrong elements.
 */
package com.zaldator.erp.core.share.meta.multiflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class MultiFlow implements Serializable {

  private static final long serialVersionUID = -7165921820764547782L;
  String srcModule;
  String tarModule;
  String ejbClass;
  String msgKeys;
  /**
   * Maps each function key to the function's position in funcs.
   */
  HashMap<String, Integer> funcMap = new HashMap<String, Integer>();
  ArrayList<MultiFlowFunction> funcs = new ArrayList<MultiFlowFunction>();
  HashMap<String, Integer> funcFieldMap = new HashMap<String, Integer>();
  ArrayList<MultiFlowFunctionField> funcFields = new ArrayList<MultiFlowFunctionField>();
  HashMap<String, Integer> mappingMap = new HashMap<String, Integer>();
  ArrayList<MultiFlowMapping> mapping = new ArrayList<MultiFlowMapping>();
  /**
   * Maps an option key to a whole map of options, which addOption stores as given.
   */
  HashMap<String, HashMap<String, MultiFlowOption>> optionMap = new HashMap<String, HashMap<String, MultiFlowOption>>();

  public MultiFlow() {
  }

  /**
   * The containsKey check makes a missing key return null. A key stored with a null value also
   * returns null.
   */
  public HashMap<String, MultiFlowOption> getOption(String key) {
    if (optionMap.containsKey(key)) {
      return optionMap.get(key);
    }
    return null;
  }

  public void addOption(String key, HashMap<String, MultiFlowOption> optionList) {
    optionMap.put(key, optionList);
  }

  /**
   * funcs.size() is read before the add, so it equals the new element's index: the first function
   * gets 0 and the second gets 1. If two functions share a key, the map points at the later one
   * and getFunc returns it, but both stay in getFuncList.
   */
  public void addFunc(MultiFlowFunction func) {
    funcMap.put(func.getKey(), funcs.size());
    funcs.add(func);
  }

  public MultiFlowFunction getFunc(String key) {
    if (funcMap.containsKey(key)) {
      return funcs.get(funcMap.get(key));
    }
    return null;
  }

  public ArrayList<MultiFlowFunction> getFuncList() {
    return funcs;
  }

  /**
   * Follows the same index-then-append rule as addFunc, and has the same behaviour on duplicate
   * keys.
   */
  public void addField(MultiFlowFunctionField field) {
    funcFieldMap.put(field.getKey(), funcFields.size());
    funcFields.add(field);
  }

  public MultiFlowFunctionField getField(String key) {
    if (funcFieldMap.containsKey(key)) {
      return funcFields.get(funcFieldMap.get(key));
    }
    return null;
  }

  public ArrayList<MultiFlowFunctionField> getFuncFieldList() {
    return funcFields;
  }

  /**
   * The key comes from MultiFlowMapping.getKey, source and target table names joined by "^v^".
   * Both names must be set before this call, and renaming them later does not update mappingMap.
   */
  public void addMapping(MultiFlowMapping mapping) {
    mappingMap.put(mapping.getKey(), this.mapping.size());
    this.mapping.add(mapping);
  }

  public MultiFlowMapping getMapping(String key) {
    if (mappingMap.containsKey(key)) {
      return mapping.get(mappingMap.get(key));
    }
    return null;
  }

  public ArrayList<MultiFlowMapping> getMappingList() {
    return this.mapping;
  }

  public String getSrcModule() {
    return srcModule;
  }

  public void setSrcModule(String srcModule) {
    this.srcModule = srcModule;
  }

  public String getTarModule() {
    return tarModule;
  }

  public void setTarModule(String tarModule) {
    this.tarModule = tarModule;
  }

  public String getEjbClass() {
    return ejbClass;
  }

  public void setEjbClass(String ejbClass) {
    this.ejbClass = ejbClass;
  }

  public String getMsgKeys() {
    return msgKeys;
  }

  public void setMsgKeys(String msgKeys) {
    this.msgKeys = msgKeys;
  }
}
