/*
 * Carries a lookup request: StLookupLib.getSearchDto fills in the search name, beId, menu, access
 * and expiry checks, and appends its conditions, then getStResult hands the whole object to
 * SearchEJB's searchData. StLookupLib.getStartEndRow reads startRow and endRow to choose which
 * rows to show. The lists, set and maps start empty, so callers can add to them through the
 * getters, addExtraField or addParam without creating them first.
 */
package com.zaldator.core.share.meta.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** What a lookup is asked for: the search, its conditions, the rows wanted (startRow to endRow, 1-based, 0 for all) and the checks to apply. */
public class StParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String stSearch;
    /**
     * Stays null unless getSearchDto is given a menu, because it only calls setMenu for a non-null
     * value.
     */
    private String menu;
    /**
     * getSearchDto passes its beId through here; the lookups run by fillCacheDto pass 0.
     */
    private long beId;
    /**
     * These four texts start empty rather than null, so reading them needs no null check unless a
     * setter stores null.
     */
    private String quickSearchStr = "";
    private String udfSearchCondStr = "";
    private String srcTable = "";
    private String srcColumn = "";
    private Format format;
    /**
     * Conditions added to the search's own. getSearchDto adds all of its conds here, so
     * fillCacheDto's single "in" condition on the key column arrives this way.
     */
    private List<FormatCond> appendConds = new ArrayList<>();
    private List<FormatCond> userConds = new ArrayList<>();
    private List<FormatCond> footerConds = new ArrayList<>();
    private List<FormatCond> apBindConds = new ArrayList<>();
    /**
     * Keeps insertion order, so addExtraField preserves the order in which fields are first added
     * and ignores a field already present.
     */
    private Set<String> extraFields = new LinkedHashSet<>();
    /**
     * A plain HashMap: addParam with an existing key replaces the earlier value, and no order is
     * kept.
     */
    private Map<String, Object> params = new HashMap<>();
    private Map<String, Object> extInfo = new HashMap<>();
    /**
     * First row wanted, 1-based; getStartEndRow raises 0 or a negative value to 1. For example,
     * startRow 11 with endRow 40 on 25 rows gives rows 11 to 25.
     */
    private int startRow;
    /**
     * Last row wanted, inclusive. A value of 0 or less means the result's last row, and a larger
     * value is cut to the result's size, so endRow 0 on 25 rows gives rows 1 to 25.
     */
    private int endRow;
    private boolean needCount;
    private boolean needShow;
    private boolean moduleSearch;
    /**
     * True by default; fillCacheDto's lookups pass false here.
     */
    private boolean checkAccess = true;
    /**
     * True by default, so expired records are left out unless this is turned off. fillCacheDto
     * passes false so that an expired record named by a stored id is still found.
     */
    private boolean checkExpired = true;
    /**
     * These flags start false, and getSearchDto sets none of them.
     */
    private boolean checkLocked;
    private boolean checkApv;
    private boolean formatCondSkip;
    private boolean bindCondSkip;
    private boolean idField_only;
    private boolean autoComplete;

    public String getStSearch() {
        return stSearch;
    }

    public void setStSearch(String stSearch) {
        this.stSearch = stSearch;
    }

    public String getMenu() {
        return menu;
    }

    public void setMenu(String menu) {
        this.menu = menu;
    }

    public long getBeId() {
        return beId;
    }

    public void setBeId(long beId) {
        this.beId = beId;
    }

    public String getQuickSearchStr() {
        return quickSearchStr;
    }

    public void setQuickSearchStr(String quickSearchStr) {
        this.quickSearchStr = quickSearchStr;
    }

    public String getUdfSearchCondStr() {
        return udfSearchCondStr;
    }

    public void setUdfSearchCondStr(String udfSearchCondStr) {
        this.udfSearchCondStr = udfSearchCondStr;
    }

    public String getSrcTable() {
        return srcTable;
    }

    public void setSrcTable(String srcTable) {
        this.srcTable = srcTable;
    }

    public String getSrcColumn() {
        return srcColumn;
    }

    public void setSrcColumn(String srcColumn) {
        this.srcColumn = srcColumn;
    }

    public Format getFormat() {
        return format;
    }

    public void setFormat(Format format) {
        this.format = format;
    }

    public List<FormatCond> getAppendConds() {
        return appendConds;
    }

    public void setAppendConds(List<FormatCond> appendConds) {
        this.appendConds = appendConds;
    }

    public List<FormatCond> getUserConds() {
        return userConds;
    }

    public void setUserConds(List<FormatCond> userConds) {
        this.userConds = userConds;
    }

    public List<FormatCond> getFooterConds() {
        return footerConds;
    }

    public void setFooterConds(List<FormatCond> footerConds) {
        this.footerConds = footerConds;
    }

    public List<FormatCond> getApBindConds() {
        return apBindConds;
    }

    public void setApBindConds(List<FormatCond> apBindConds) {
        this.apBindConds = apBindConds;
    }

    public Set<String> getExtraFields() {
        return extraFields;
    }

    public void setExtraFields(Set<String> extraFields) {
        this.extraFields = extraFields;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(Map<String, Object> extInfo) {
        this.extInfo = extInfo;
    }

    public int getStartRow() {
        return startRow;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    public int getEndRow() {
        return endRow;
    }

    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }

    public boolean isNeedCount() {
        return needCount;
    }

    public void setNeedCount(boolean needCount) {
        this.needCount = needCount;
    }

    public boolean isNeedShow() {
        return needShow;
    }

    public void setNeedShow(boolean needShow) {
        this.needShow = needShow;
    }

    public boolean isModuleSearch() {
        return moduleSearch;
    }

    public void setModuleSearch(boolean moduleSearch) {
        this.moduleSearch = moduleSearch;
    }

    public boolean isCheckAccess() {
        return checkAccess;
    }

    public void setCheckAccess(boolean checkAccess) {
        this.checkAccess = checkAccess;
    }

    public boolean isCheckExpired() {
        return checkExpired;
    }

    public void setCheckExpired(boolean checkExpired) {
        this.checkExpired = checkExpired;
    }

    public boolean isCheckLocked() {
        return checkLocked;
    }

    public void setCheckLocked(boolean checkLocked) {
        this.checkLocked = checkLocked;
    }

    public boolean isCheckApv() {
        return checkApv;
    }

    public void setCheckApv(boolean checkApv) {
        this.checkApv = checkApv;
    }

    public boolean isFormatCondSkip() {
        return formatCondSkip;
    }

    public void setFormatCondSkip(boolean formatCondSkip) {
        this.formatCondSkip = formatCondSkip;
    }

    public boolean isBindCondSkip() {
        return bindCondSkip;
    }

    public void setBindCondSkip(boolean bindCondSkip) {
        this.bindCondSkip = bindCondSkip;
    }

    public boolean isIdField_only() {
        return idField_only;
    }

    public void setIdField_only(boolean idField_only) {
        this.idField_only = idField_only;
    }

    public boolean isAutoComplete() {
        return autoComplete;
    }

    public void setAutoComplete(boolean autoComplete) {
        this.autoComplete = autoComplete;
    }

    /**
     * Adding a field already in the set leaves it unchanged.
     */
    public void addExtraField(String field) {
        extraFields.add(field);
    }

    /**
     * Replaces any value already stored under the key.
     */
    public void addParam(String key, Object value) {
        params.put(key, value);
    }

}
