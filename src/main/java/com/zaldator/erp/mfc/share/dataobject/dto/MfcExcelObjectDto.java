/*
 * Data transfer object that adds one string-to-string map to ModuleObjectDto; each instance starts
 * with its own empty HashMap, and the setter stores the caller's map itself.
 */
package com.zaldator.erp.mfc.share.dataobject.dto;

import com.zaldator.core.share.dataobject.dto.ModuleObjectDto;

import java.util.HashMap;
import java.util.Map;

public class MfcExcelObjectDto extends ModuleObjectDto {

  private Map<String, String> fileCodeMap = new HashMap<>();

  public Map<String, String> getFileCodeMap() {
    return fileCodeMap;
  }

  public void setFileCodeMap(Map<String, String> fileCodeMap) {
    this.fileCodeMap = fileCodeMap;
  }
}
