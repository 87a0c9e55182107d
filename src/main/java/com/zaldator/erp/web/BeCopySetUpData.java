/*
 * Serializable bean holding display and copy settings for one module entry. It stores ids, three
 * disabled flags plus a general one, label and icon text, combo options, lists of table names and
 * a handler class. It has only getters and setters, with no checks or logic.
 */
package com.zaldator.erp.web;

import com.zaldator.ui.component.form.inputcombo.ComboOption;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BeCopySetUpData implements Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * Both ids default to 0 until set.
   */
  private long beId = 0;
  private long settingId = 0;
  private boolean disabled = false;
  private boolean disabledSettingBtn = false;
  private boolean disabledComboBox = false;
  private boolean disabledCopyBtn = false;
  private boolean multiRecord = false;
  private String moduleName;
  private String iconName;
  private String labelMessCode;
  private String labelName;
  /**
   * These default to empty strings rather than null, unlike the other string fields, so they can
   * be concatenated without null checks.
   */
  private String linkPrefix = "";
  private String navMenuCode = "";
  /**
   * The list fields start as empty ArrayLists. Their getters return the live list, so a caller
   * that adds to it changes this object's state directly.
   */
  private List<String> infos = new ArrayList<>();

  /**
   * beList is null until setBeList is called. Because it is serialized with the object, its
   * ComboOption elements need to be serializable too.
   */
  private ArrayList<ComboOption> beList;
  private List<String> excludeTableList = new ArrayList<>();
  private List<String> remainTableList = new ArrayList<>();
  /**
   * Holds a class reference only; nothing here creates an instance of it.
   */
  private Class<?> handler;

  private String infoMessCode = "";
  private String infoMess = "";

  public long getBeId() {
    return beId;
  }

  public void setBeId(long beId) {
    this.beId = beId;
  }

  public ArrayList<ComboOption> getBeList() {
    return beList;
  }

  /**
   * The given list is stored as is, so later changes by the caller show up here.
   */
  public void setBeList(ArrayList<ComboOption> beList) {
    this.beList = beList;
  }

  public String getIconName() {
    return iconName;
  }

  public void setIconName(String iconName) {
    this.iconName = iconName;
  }

  public boolean isDisabled() {
    return disabled;
  }

  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
  }

  public String getLabelMessCode() {
    return labelMessCode;
  }

  public void setLabelMessCode(String labelMessCode) {
    this.labelMessCode = labelMessCode;
  }

  public String getLabelName() {
    return labelName;
  }

  public void setLabelName(String labelName) {
    this.labelName = labelName;
  }

  public String getModuleName() {
    return moduleName;
  }

  public void setModuleName(String moduleName) {
    this.moduleName = moduleName;
  }

  public long getSettingId() {
    return settingId;
  }

  public void setSettingId(long settingId) {
    this.settingId = settingId;
  }

  public List<String> getExcludeTableList() {
    return excludeTableList;
  }

  /**
   * The list is replaced by reference, not copied. Passing null replaces the empty default, so
   * getExcludeTableList can then return null.
   */
  public void setExcludeTableList(List<String> excludeTableList) {
    this.excludeTableList = excludeTableList;
  }

  public String getLinkPrefix() {
    return linkPrefix;
  }

  public void setLinkPrefix(String linkPrefix) {
    this.linkPrefix = linkPrefix;
  }

  public String getNavMenuCode() {
    return navMenuCode;
  }

  public void setNavMenuCode(String navMenuCode) {
    this.navMenuCode = navMenuCode;
  }

  public boolean isDisabledSettingBtn() {
    return disabledSettingBtn;
  }

  public void setDisabledSettingBtn(boolean disabledSettingBtn) {
    this.disabledSettingBtn = disabledSettingBtn;
  }

  public boolean isDisabledComboBox() {
    return disabledComboBox;
  }

  public void setDisabledComboBox(boolean disabledComboBox) {
    this.disabledComboBox = disabledComboBox;
  }

  public boolean isDisabledCopyBtn() {
    return disabledCopyBtn;
  }

  public void setDisabledCopyBtn(boolean disabledCopyBtn) {
    this.disabledCopyBtn = disabledCopyBtn;
  }

  public List<String> getRemainTableList() {
    return remainTableList;
  }

  /**
   * Replaced by reference like the other list setters; a null argument makes getRemainTableList
   * return null.
   */
  public void setRemainTableList(List<String> remainTableList) {
    this.remainTableList = remainTableList;
  }

  public Class<?> getHandler() {
    return handler;
  }

  public void setHandler(Class<?> handler) {
    this.handler = handler;
  }

  public boolean isMultiRecord() {
    return multiRecord;
  }

  public void setMultiRecord(boolean multiRecord) {
    this.multiRecord = multiRecord;
  }

  public List<String> getInfos() {
    return infos;
  }

  /**
   * Replaces the default empty list by reference; passing null makes getInfos return null.
   */
  public void setInfos(List<String> infos) {
    this.infos = infos;
  }

  public String getInfoMessCode() {
    return infoMessCode;
  }

  public void setInfoMessCode(String infoMessCode) {
    this.infoMessCode = infoMessCode;
  }

  public String getInfoMess() {
    return infoMess;
  }

  public void setInfoMess(String infoMess) {
    this.infoMess = infoMess;
  }
}
