/*
 * Holds a report's filter selections and turns them into a list of FormatCond conditions for that
 * report. getFilterConds walks the fields in a fixed order: each non-empty lookup list becomes an
 * "in" condition through list2str, the reference number becomes a "like" condition, and each type
 * or status other than "ALL" becomes an "=" condition. The isPrint flag switches every value from
 * ids and codes to descriptions and resolved messages, so one set of selections yields either
 * machine values or display text. Fields start as empty lists or "ALL", which produce no
 * condition.
 */
package com.zaldator.erp.ac.share.data.ireport.acrep;

import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.meta.aitype.AIType;
import com.zaldator.erp.ac.share.util.AITypeUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AcRepJrFilter implements Serializable {

  private static final long serialVersionUID = -5113267048454097670L;
  /**
   * Selected accounts; each entry contributes its id, or its description when printing, to the
   * accId condition.
   */
  private List<StLookupDto> accList = new ArrayList<>();
  /**
   * Empty means no reference-number condition; any other text is passed unchanged as a "like"
   * value.
   */
  private String refNo = "";

  /**
   * "ALL" is the sentinel for no debtor filter; while it holds, debtorList is ignored entirely.
   */
  private String debtorType = "ALL";
  private String creditorType = "ALL";
  private List<StLookupDto> deptList = new ArrayList<>();
  /**
   * Read only when debtorType is not "ALL", and then it yields the cusId condition.
   */
  private List<StLookupDto> debtorList = new ArrayList<>();
  /**
   * Read only when creditorType is not "ALL", and then it yields the venId condition.
   */
  private List<StLookupDto> creditorList = new ArrayList<>();
  private List<StLookupDto> proList = new ArrayList<>();
  private List<StLookupDto> staffList = new ArrayList<>();
  private List<StLookupDto> virDeptList = new ArrayList<>();
  private List<StLookupDto> jlTypeList = new ArrayList<>();
  private List<StLookupDto> poscoreShopList = new ArrayList<>();

  /**
   * Thirty parallel lists; the list numbered n feeds the condition whose field name is "AIn", so
   * AI7List becomes field "AI7".
   */
  private List<StLookupDto> AI1List = new ArrayList<>();
  private List<StLookupDto> AI2List = new ArrayList<>();
  private List<StLookupDto> AI3List = new ArrayList<>();
  private List<StLookupDto> AI4List = new ArrayList<>();
  private List<StLookupDto> AI5List = new ArrayList<>();
  private List<StLookupDto> AI6List = new ArrayList<>();
  private List<StLookupDto> AI7List = new ArrayList<>();
  private List<StLookupDto> AI8List = new ArrayList<>();
  private List<StLookupDto> AI9List = new ArrayList<>();
  private List<StLookupDto> AI10List = new ArrayList<>();
  private List<StLookupDto> AI11List = new ArrayList<>();
  private List<StLookupDto> AI12List = new ArrayList<>();
  private List<StLookupDto> AI13List = new ArrayList<>();
  private List<StLookupDto> AI14List = new ArrayList<>();
  private List<StLookupDto> AI15List = new ArrayList<>();
  private List<StLookupDto> AI16List = new ArrayList<>();
  private List<StLookupDto> AI17List = new ArrayList<>();
  private List<StLookupDto> AI18List = new ArrayList<>();
  private List<StLookupDto> AI19List = new ArrayList<>();
  private List<StLookupDto> AI20List = new ArrayList<>();
  private List<StLookupDto> AI21List = new ArrayList<>();
  private List<StLookupDto> AI22List = new ArrayList<>();
  private List<StLookupDto> AI23List = new ArrayList<>();
  private List<StLookupDto> AI24List = new ArrayList<>();
  private List<StLookupDto> AI25List = new ArrayList<>();
  private List<StLookupDto> AI26List = new ArrayList<>();
  private List<StLookupDto> AI27List = new ArrayList<>();
  private List<StLookupDto> AI28List = new ArrayList<>();
  private List<StLookupDto> AI29List = new ArrayList<>();
  private List<StLookupDto> AI30List = new ArrayList<>();

  /**
   * Both statuses use "ALL" for no filter; any other value is an option value looked up in a named
   * options pattern when printing.
   */
  private String apvStatus = "ALL";
  private String postStatus = "ALL";

  /**
   * Defaults to the non-print form, so conditions carry ids and codes rather than display text.
   */
  public List<FormatCond> getFilterConds() {
    return getFilterConds(false);
  }

  /**
   * Builds a new list on every call, in this order: account, reference number, department, debtor,
   * creditor, project, staff, virtual department, journal type, shop, the thirty AI lists,
   * approval status, posting status. With every field at its default the result is empty.
   */
  public List<FormatCond> getFilterConds(boolean isPrint) {
    List<FormatCond> filterConds = new ArrayList<>();

    addFormatCond(filterConds, "accId", accList, isPrint);
    addFormatCond(filterConds, "refNo", refNo);

    addFormatCond(filterConds, "cnDeptId", deptList, isPrint);

    // debtorType must not be null, since equals is called on it directly.
    if (!debtorType.equals("ALL")) {
      // The AI type's message text is looked up even when isPrint is false, so the type code must
      // be one AITypeUtil recognizes in both modes.
      AIType curAIType = AITypeUtil.getAIType(debtorType);
      String debtorMess = CawGlobal.getMess(curAIType.getMessCode());
      // For example, a debtor type code gives "debtorType = <code>" normally, but "debtorType =
      // <localized type name>" when printing.
      filterConds.add(MacUtil.simpleCond("debtorType", "=", !isPrint ? debtorType : debtorMess));
      // The selected debtors are attached only after the type condition, and only when at least
      // one is chosen; choosing debtors while the type is "ALL" adds nothing.
      String cusList = list2str(debtorList, isPrint);
      if (!StringLib.isEmpty(cusList)) {
        filterConds.add(MacUtil.simpleCond("cusId", "in", cusList));
      }
    }
    // Mirrors the debtor block for creditors, producing creditorType and venId conditions under
    // the same rules.
    if (!creditorType.equals("ALL")) {
      AIType curAIType = AITypeUtil.getAIType(creditorType);
      String creditorMess = CawGlobal.getMess(curAIType.getMessCode());
      filterConds.add(MacUtil.simpleCond("creditorType", "=", !isPrint ? creditorType : creditorMess));
      String venList = list2str(creditorList, isPrint);
      if (!StringLib.isEmpty(venList)) {
        filterConds.add(MacUtil.simpleCond("venId", "in", venList));
      }
    }
    addFormatCond(filterConds, "proId", proList, isPrint);
    addFormatCond(filterConds, "staffId", staffList, isPrint);
    addFormatCond(filterConds, "virDeptId", virDeptList, isPrint);
    addFormatCond(filterConds, "jlTypeId", jlTypeList, isPrint);
    addFormatCond(filterConds, "poscoreShopId", poscoreShopList, isPrint);

    addFormatCond(filterConds, "AI1", AI1List, isPrint);
    addFormatCond(filterConds, "AI2", AI2List, isPrint);
    addFormatCond(filterConds, "AI3", AI3List, isPrint);
    addFormatCond(filterConds, "AI4", AI4List, isPrint);
    addFormatCond(filterConds, "AI5", AI5List, isPrint);
    addFormatCond(filterConds, "AI6", AI6List, isPrint);
    addFormatCond(filterConds, "AI7", AI7List, isPrint);
    addFormatCond(filterConds, "AI8", AI8List, isPrint);
    addFormatCond(filterConds, "AI9", AI9List, isPrint);
    addFormatCond(filterConds, "AI10", AI10List, isPrint);
    addFormatCond(filterConds, "AI11", AI11List, isPrint);
    addFormatCond(filterConds, "AI12", AI12List, isPrint);
    addFormatCond(filterConds, "AI13", AI13List, isPrint);
    addFormatCond(filterConds, "AI14", AI14List, isPrint);
    addFormatCond(filterConds, "AI15", AI15List, isPrint);
    addFormatCond(filterConds, "AI16", AI16List, isPrint);
    addFormatCond(filterConds, "AI17", AI17List, isPrint);
    addFormatCond(filterConds, "AI18", AI18List, isPrint);
    addFormatCond(filterConds, "AI19", AI19List, isPrint);
    addFormatCond(filterConds, "AI20", AI20List, isPrint);
    addFormatCond(filterConds, "AI21", AI21List, isPrint);
    addFormatCond(filterConds, "AI22", AI22List, isPrint);
    addFormatCond(filterConds, "AI23", AI23List, isPrint);
    addFormatCond(filterConds, "AI24", AI24List, isPrint);
    addFormatCond(filterConds, "AI25", AI25List, isPrint);
    addFormatCond(filterConds, "AI26", AI26List, isPrint);
    addFormatCond(filterConds, "AI27", AI27List, isPrint);
    addFormatCond(filterConds, "AI28", AI28List, isPrint);
    addFormatCond(filterConds, "AI29", AI29List, isPrint);
    addFormatCond(filterConds, "AI30", AI30List, isPrint);
    
    // The status code maps to a label through the accBalApvStatus pattern, and the label is then
    // resolved as a message; if no item matches, the raw code goes to getMess instead.
    if (!apvStatus.equals("ALL")) {
      String mess = CawGlobal.getMess(getPatternLabel("accBalApvStatus", apvStatus));
      filterConds.add(MacUtil.simpleCond("status", "=", !isPrint ? apvStatus : mess));
    }
    // Same two-step label lookup as approval status, using the accBalPostStatus pattern.
    if (!postStatus.equals("ALL")) {
      String mess = CawGlobal.getMess(getPatternLabel("accBalPostStatus", postStatus));
      filterConds.add(MacUtil.simpleCond("postStatus", "=", !isPrint ? postStatus : mess));
    }
    return filterConds;
  }

  /**
   * Adds the text as given; no wildcard characters are inserted here, so any partial matching
   * depends on how "like" values are treated downstream.
   */
  private void addFormatCond(List<FormatCond> filterConds, String field, String str) {
    if (!StringLib.isEmpty(str)) {
      filterConds.add(MacUtil.simpleCond(field, "like", str));
    }
  }

  /**
   * Joins the list into one comma-separated value; an empty list joins to an empty string, which
   * suppresses the condition.
   */
  private void addFormatCond(List<FormatCond> filterConds, String field, List<StLookupDto> lookupList, boolean isPrint) {
    String idList = list2str(lookupList, isPrint);
    if (!StringLib.isEmpty(idList)) {
      filterConds.add(MacUtil.simpleCond(field, "in", idList));
    }
  }

  /**
   * Concatenates one value per entry with commas between them. Example: ids 5 and 12 give "5,12"
   * normally; with isPrint, descriptions "Sales" and "Rent" give "Sales,Rent". An empty list
   * returns "". The list itself must not be null, or the loop throws.
   */
  private String list2str(List<StLookupDto> lookupList, boolean isPrint) {
    String idList = "";
    for (StLookupDto thisLookup : lookupList) {
      String str = !isPrint ? String.valueOf(thisLookup.getId()) : thisLookup.getDesc();
      // The first value goes in without a leading comma; each later one is appended after a comma.
      idList = idList.isEmpty() ? str + "" : idList + "," + str;
    }
    return idList;
  }

  /**
   * Finds the label of the option whose value equals the given code in a globally registered
   * pattern, falling back to the code itself when the pattern is absent or has no match. The cast
   * assumes the named pattern is an OptionsPattern.
   */
  private String getPatternLabel(String patternName, String value) {
    OptionsPattern pattern = (OptionsPattern) CawGlobal.getPattern(patternName);
    if (pattern != null) {
      for (OptionItem item : pattern.getItems()) {
        // The first item with an equal value wins; later items with the same value are never
        // reached.
        if (item.getValue().equals(value)) {
          return item.getLabel();
        }
      }
    }
    return value;
  }

  /**
   * Getters return the stored list itself, so adding to or removing from it changes the next set
   * of conditions.
   */
  public List<StLookupDto> getAccList() {
    return accList;
  }

  /**
   * Replaces the list reference; passing null makes the next getFilterConds call fail when
   * list2str iterates it.
   */
  public void setAccList(List<StLookupDto> accList) {
    this.accList = accList;
  }

  public String getRefNo() {
    return refNo;
  }

  /**
   * A null reference number leaves the "like" condition out only if StringLib.isEmpty treats null
   * as empty.
   */
  public void setRefNo(String refNo) {
    this.refNo = refNo;
  }

  /**
   * @return the debtorType
   */
  public String getDebtorType() {
    return debtorType;
  }

  /**
   * @param debtorType the debtorType to set
   */
  public void setDebtorType(String debtorType) {
    // Setting "ALL" turns the debtor filter off and makes debtorList irrelevant; any other value
    // must be a code AITypeUtil can resolve.
    this.debtorType = debtorType;
  }

  /**
   * @return the creditorType
   */
  public String getCreditorType() {
    return creditorType;
  }

  /**
   * @param creditorType the creditorType to set
   */
  public void setCreditorType(String creditorType) {
    // Setting "ALL" turns the creditor filter off and makes creditorList irrelevant.
    this.creditorType = creditorType;
  }

  public List<StLookupDto> getDeptList() {
    return deptList;
  }

  /**
   * Department selections feed the cnDeptId condition.
   */
  public void setDeptList(List<StLookupDto> deptList) {
    this.deptList = deptList;
  }

  public List<StLookupDto> getDebtorList() {
    return debtorList;
  }

  public void setDebtorList(List<StLookupDto> debtorList) {
    this.debtorList = debtorList;
  }

  public List<StLookupDto> getCreditorList() {
    return creditorList;
  }

  public void setCreditorList(List<StLookupDto> creditorList) {
    this.creditorList = creditorList;
  }

  /**
   * Project selections feed the proId condition.
   */
  public List<StLookupDto> getProList() {
    return proList;
  }

  public void setProList(List<StLookupDto> proList) {
    this.proList = proList;
  }

  /**
   * Staff selections feed the staffId condition.
   */
  public List<StLookupDto> getStaffList() {
    return staffList;
  }

  public void setStaffList(List<StLookupDto> staffList) {
    this.staffList = staffList;
  }

  /**
   * Virtual department selections feed the virDeptId condition.
   */
  public List<StLookupDto> getVirDeptList() {
    return virDeptList;
  }

  public void setVirDeptList(List<StLookupDto> virDeptList) {
    this.virDeptList = virDeptList;
  }

  /**
   * Journal type selections feed the jlTypeId condition.
   */
  public List<StLookupDto> getJlTypeList() {
    return jlTypeList;
  }

  public void setJlTypeList(List<StLookupDto> jlTypeList) {
    this.jlTypeList = jlTypeList;
  }

  /**
   * The thirty AI accessor pairs all work alike: the getter returns the stored list and the setter
   * replaces it, with the number in the name matching the "AIn" condition field.
   */
  public List<StLookupDto> getAI1List() {
    return AI1List;
  }

  /**
   * Assigns without "this." because the parameter name differs in case from the field.
   */
  public void setAI1List(List<StLookupDto> aI1List) {
    AI1List = aI1List;
  }

  public List<StLookupDto> getAI2List() {
    return AI2List;
  }

  public void setAI2List(List<StLookupDto> aI2List) {
    AI2List = aI2List;
  }

  public List<StLookupDto> getAI3List() {
    return AI3List;
  }

  public void setAI3List(List<StLookupDto> aI3List) {
    AI3List = aI3List;
  }

  public List<StLookupDto> getAI4List() {
    return AI4List;
  }

  public void setAI4List(List<StLookupDto> aI4List) {
    AI4List = aI4List;
  }

  public List<StLookupDto> getAI5List() {
    return AI5List;
  }

  public void setAI5List(List<StLookupDto> aI5List) {
    AI5List = aI5List;
  }

  public List<StLookupDto> getAI6List() {
    return AI6List;
  }

  public void setAI6List(List<StLookupDto> aI6List) {
    AI6List = aI6List;
  }

  public List<StLookupDto> getAI7List() {
    return AI7List;
  }

  public void setAI7List(List<StLookupDto> aI7List) {
    AI7List = aI7List;
  }

  public List<StLookupDto> getAI8List() {
    return AI8List;
  }

  public void setAI8List(List<StLookupDto> aI8List) {
    AI8List = aI8List;
  }

  public List<StLookupDto> getAI9List() {
    return AI9List;
  }

  public void setAI9List(List<StLookupDto> aI9List) {
    AI9List = aI9List;
  }

  public List<StLookupDto> getAI10List() {
    return AI10List;
  }

  public void setAI10List(List<StLookupDto> aI10List) {
    AI10List = aI10List;
  }

  public List<StLookupDto> getAI11List() {
    return AI11List;
  }

  public void setAI11List(List<StLookupDto> aI11List) {
    AI11List = aI11List;
  }

  public List<StLookupDto> getAI12List() {
    return AI12List;
  }

  public void setAI12List(List<StLookupDto> aI12List) {
    AI12List = aI12List;
  }

  public List<StLookupDto> getAI13List() {
    return AI13List;
  }

  public void setAI13List(List<StLookupDto> aI13List) {
    AI13List = aI13List;
  }

  public List<StLookupDto> getAI14List() {
    return AI14List;
  }

  public void setAI14List(List<StLookupDto> aI14List) {
    AI14List = aI14List;
  }

  public List<StLookupDto> getAI15List() {
    return AI15List;
  }

  public void setAI15List(List<StLookupDto> aI15List) {
    AI15List = aI15List;
  }

  public List<StLookupDto> getAI16List() {
    return AI16List;
  }

  public void setAI16List(List<StLookupDto> aI16List) {
    AI16List = aI16List;
  }

  public List<StLookupDto> getAI17List() {
    return AI17List;
  }

  public void setAI17List(List<StLookupDto> aI17List) {
    AI17List = aI17List;
  }

  public List<StLookupDto> getAI18List() {
    return AI18List;
  }

  public void setAI18List(List<StLookupDto> aI18List) {
    AI18List = aI18List;
  }

  public List<StLookupDto> getAI19List() {
    return AI19List;
  }

  public void setAI19List(List<StLookupDto> aI19List) {
    AI19List = aI19List;
  }

  public List<StLookupDto> getAI20List() {
    return AI20List;
  }

  public void setAI20List(List<StLookupDto> aI20List) {
    AI20List = aI20List;
  }

  public List<StLookupDto> getAI21List() {
    return AI21List;
  }

  public void setAI21List(List<StLookupDto> aI21List) {
    AI21List = aI21List;
  }

  public List<StLookupDto> getAI22List() {
    return AI22List;
  }

  public void setAI22List(List<StLookupDto> aI22List) {
    AI22List = aI22List;
  }

  public List<StLookupDto> getAI23List() {
    return AI23List;
  }

  public void setAI23List(List<StLookupDto> aI23List) {
    AI23List = aI23List;
  }

  public List<StLookupDto> getAI24List() {
    return AI24List;
  }

  public void setAI24List(List<StLookupDto> aI24List) {
    AI24List = aI24List;
  }

  public List<StLookupDto> getAI25List() {
    return AI25List;
  }

  public void setAI25List(List<StLookupDto> aI25List) {
    AI25List = aI25List;
  }

  public List<StLookupDto> getAI26List() {
    return AI26List;
  }

  public void setAI26List(List<StLookupDto> aI26List) {
    AI26List = aI26List;
  }

  public List<StLookupDto> getAI27List() {
    return AI27List;
  }

  public void setAI27List(List<StLookupDto> aI27List) {
    AI27List = aI27List;
  }

  public List<StLookupDto> getAI28List() {
    return AI28List;
  }

  public void setAI28List(List<StLookupDto> aI28List) {
    AI28List = aI28List;
  }

  public List<StLookupDto> getAI29List() {
    return AI29List;
  }

  public void setAI29List(List<StLookupDto> aI29List) {
    AI29List = aI29List;
  }

  public List<StLookupDto> getAI30List() {
    return AI30List;
  }

  /**
   * AI30List is the last lookup list read before the status conditions are added.
   */
  public void setAI30List(List<StLookupDto> aI30List) {
    AI30List = aI30List;
  }

  /**
   * Returns the stored approval status code, or "ALL" when no filter is set.
   */
  public String getApvStatus() {
    return apvStatus;
  }

  public String getPostStatus() {
    return postStatus;
  }

  /**
   * The value should match an item value in the accBalApvStatus pattern for a printed label;
   * otherwise the raw code is passed to getMess.
   */
  public void setApvStatus(String apvStatus) {
    this.apvStatus = apvStatus;
  }

  /**
   * The value should match an item value in the accBalPostStatus pattern; "ALL" disables the
   * posting-status condition.
   */
  public void setPostStatus(String postStatus) {
    this.postStatus = postStatus;
  }

  public List<StLookupDto> getPoscoreShopList() {
    return poscoreShopList;
  }

  /**
   * Shop selections feed the poscoreShopId condition, which comes just before the thirty AI
   * conditions.
   */
  public void setPoscoreShopList(List<StLookupDto> poscoreShopList) {
    this.poscoreShopList = poscoreShopList;
  }

}
