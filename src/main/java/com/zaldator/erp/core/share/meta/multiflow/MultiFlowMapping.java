/*
 * Maps one source table to one target table as a list of field mappings indexed by source field
 * name, plus a list of handler functions indexed by their keys. As in MultiFlow, each add stores
 * the element's future list index in the map before appending, and each get resolves the key
 * through that index. Duplicate keys leave the older element in the list, but lookups return the
 * newer one.
 */
package com.zaldator.erp.core.share.meta.multiflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiFlowMapping implements Serializable {

  private static final long serialVersionUID = -1741529187640270356L;
  String tarTableName;
  String srcTableName;
  boolean autoMapping;
  Map<String, Integer> fieldMap = new HashMap<String, Integer>();
  List<MultiFlowMappingField> fields = new ArrayList<MultiFlowMappingField>();
  Map<String, Integer> handlerMap = new HashMap<String, Integer>();
  List<MultiFlowFunction> handlers = new ArrayList<MultiFlowFunction>();

  public MultiFlowMapping() {
  }

  /**
   * srcTableName "ORDER" and tarTableName "INVOICE" give "ORDER^v^INVOICE"; an unset name appears
   * as "null".
   */
  public String getKey() {
    return srcTableName + "^v^" + tarTableName;
  }

  /**
   * Indexed by the source field name only, so two fields from the same source column cannot both
   * be found by getField, even when their target fields differ.
   */
  public void addField(MultiFlowMappingField field) {
    fieldMap.put(field.getSrcFieldName(), fields.size());
    fields.add(field);
  }

  public MultiFlowMappingField getField(String fieldName) {
    if (fieldMap.containsKey(fieldName)) {
      return fields.get(fieldMap.get(fieldName));
    }
    return null;
  }

  /**
   * Returns the live list, so removing entries through it desynchronises fieldMap.
   */
  public List<MultiFlowMappingField> getFields() {
    return fields;
  }

  /**
   * Keys come from handler.getKey(), read once here, so later changes to the handler do not
   * re-index it.
   */
  public void addHandler(MultiFlowFunction handler) {
    handlerMap.put(handler.getKey(), handlers.size());
    handlers.add(handler);
  }

  public MultiFlowFunction getHandler(String key) {
    if (handlerMap.containsKey(key)) {
      return handlers.get(handlerMap.get(key));
    }
    return null;
  }

  public List<MultiFlowFunction> getHandlers() {
    return this.handlers;
  }

  public String getTarTableName() {
    return tarTableName;
  }

  public void setTarTableName(String tarTableName) {
    this.tarTableName = tarTableName;
  }

  public String getSrcTableName() {
    return srcTableName;
  }

  public void setSrcTableName(String srcTableName) {
    this.srcTableName = srcTableName;
  }

  public boolean isAutoMapping() {
    return autoMapping;
  }

  public void setAutoMapping(boolean autoMapping) {
    this.autoMapping = autoMapping;
  }
}
