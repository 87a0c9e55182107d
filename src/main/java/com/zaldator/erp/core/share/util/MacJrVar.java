/*
 * Provides report variables for report templates: company header data, number, date and amount
 * text, and barcode and QR images. The constructor registers an "expired" watermark.
 * getCompany(logoType, beId, virDeptId) loads a dept or virDept row through the search bean and
 * remembers the last loaded type and id in v_logoType and v_logoTypeId, so a repeat call with the
 * same key reuses the held company. initCompany copies the row into the shared company object and
 * into coFax, coWeb and coLogo, which getCoTelAndFax and getCoEmailAndWeb read. Amount formatters
 * take their decimal places from the company id returned by getBeId.
 */
package com.zaldator.erp.core.share.util;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.apv.StatusCalcLib;
import com.zaldator.core.share.dto.ge.GlobalSetting;
import com.zaldator.core.share.dto.ge.WatermarkInfo;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.core.share.util.ireport.CawJrVar;
import com.zaldator.core.share.util.ireport.ReportBaseDto;
import com.zaldator.erp.core.share.interfaces.local.FpsLocal;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.root.share.util.RootJrVar;
import com.zaldator.ir.CawJrCompany;
import com.zaldator.logging.CawLog;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.naming.NamingException;

public class MacJrVar extends RootJrVar {
  private String coFax;
  private String coWeb;
  private String coLogo;
  private String userSeal;
  /**
   * Type and id of the row last loaded into the company; the initial empty type differs from
   * "dept" and "virDept", so the first typed getCompany call always searches.
   */
  private String v_logoType = "";
  private long v_logoTypeId = 0;
  /**
   * Looked up lazily by initFPSEJB; it stays null after a failed lookup, so each later QR request
   * tries the lookup again.
   */
  private FpsLocal FPSEJB;

  public MacJrVar(CawJrVar jrVar){
    super(jrVar);
    handleWaterMark();
  }

  public CawJrCompany getCompany(String logoType, long beId, long virDeptId){
    MacSearchLocal search = MacEJBLib.getMacSearchEJB();
    // Without the search bean or a type, the company already held is returned unchanged.
    if(search == null || StringLib.isEmpty(logoType)){
      return getCompany();
    }
    // A "virDept" request falls back to "dept" when virtual departments are off for beId and no
    // virDeptId is given.
    if(logoType.equals("virDept") && !VirDeptUtil.enableVirDept(beId) && virDeptId == 0){
      logoType = "dept";
    }
    // Example: "dept" with beId 7 looks up id 7, while "virDept" with virDeptId 12 looks up id 12.
    long logoTypeId = logoType.equals("dept")?beId:virDeptId;
    // The key is stored even when the search finds no rows, so a repeat call with the same key
    // does not search again and keeps the previous company data.
    if(!logoType.equals(v_logoType) || logoTypeId != v_logoTypeId){
      SqlTable beTable = search.searchDataById(logoType.toLowerCase(), logoTypeId);
      if(beTable != null && beTable.size() > 0){
        initCompany(beTable,logoType.toLowerCase());
        // initCompany set coId to the row id, so coId is reset to beId. For a virDept row, getBeId
        // still returns the business entity id that the amount formatters use.
        getCompany().setCoId(beId);
      }
      v_logoType = logoType;
      v_logoTypeId = logoTypeId;
    }
    return getCompany();
  }

  /**
   * Records the dept key so that a later getCompany("dept", sameId) reuses this data without a
   * search.
   */
  public void initCompany(SqlTable beTable){
    initCompany(beTable, "dept");
    v_logoType = "dept";
    v_logoTypeId = beTable.getLong(1, "id");
  }

  /**
   * Only row 1 of beTable is read, and the translated fields are resolved for the report's
   * language code.
   */
  public void initCompany(SqlTable beTable, String tableName){
    getCompany().setCoId(beTable.getLong(1,"id"));
    getCompany().setCoName(beTable.getString(1,"code"));
    getCompany().setEmail(beTable.getString(1,"email"));
    getCompany().setTel(genTel(beTable.getString(1,"telCountry"),
    beTable.getString(1,"telArea"),
    beTable.getString(1,"tel")));
    String repTitle = MacUtil.getI18nValueStr(beTable,tableName,1,"", "repTitle", getLangCode());
    String coDesc = MacUtil.getI18nValueStr(beTable,tableName,1,"", "desc", getLangCode());
    String addr = MacUtil.getI18nValueStr(beTable,tableName,1,"", "addr", getLangCode());
    String addr2 = MacUtil.getI18nValueStr(beTable,tableName,1,"", "addr2", getLangCode());
    String addr3 = MacUtil.getI18nValueStr(beTable,tableName,1,"", "addr3", getLangCode());
    String postal = MacUtil.getI18nValueStr(beTable,tableName,1,"", "postal", getLangCode());
    String country = MacUtil.getI18nValueStr(beTable,tableName,1,"", "country", getLangCode());
    // The report title, when set, takes the place of the plain description as the company
    // description.
    if(!StringLib.isEmpty(repTitle)){
      getCompany().setCoDesc(repTitle);
    }else{
      getCompany().setCoDesc(coDesc);
    }
    // Example: addr "1 Main St", addr2 "Unit 3" and postal "12345" give "1 Main St\nUnit 3,12345".
    // Lines are joined with newlines and the postal code with a comma.
    StringBuffer buf = new StringBuffer();
    buf.append(addr);
    if(!StringLib.isEmpty(addr2)){buf.append(buf.length() == 0?"":"\n" +addr2);}
    if(!StringLib.isEmpty(addr3)){buf.append(buf.length() == 0?"":"\n" +addr3);}
    if(!StringLib.isEmpty(postal)){buf.append(buf.length() == 0?"":"," +postal);}
    if(!StringLib.isEmpty(country)){buf.append(buf.length() == 0?"":"\n" +country);}
    getCompany().setAddress(buf.toString());
    coFax = genTel(beTable.getString(1,"faxCountry"),beTable.getString(1,"faxArea"),beTable.getString(1,"fax"));
    coWeb = beTable.getString(1,"webSite");
    coLogo = beTable.getString(1,"photoCode");
  }

  /**
   * The first entry that is not expired and has an image, the report's language and a key
   * contained in "expired" is registered under "expired", and the scan stops.
   */
  public void handleWaterMark(){
    for(WatermarkInfo watermarkInfo:StatusCalcLib.getWmList()){
      if(watermarkInfo.isExpired()) continue;

      if(!StringLib.isEmpty(watermarkInfo.getImgCode()) && watermarkInfo.getLangKey().equals(getLangCode())
        &&"expired".contains(watermarkInfo.getKey())){
        getWaterMark().putWarkMark("expired",watermarkInfo.getImgCode());
        break;
      }
    }
  }

  public Long getBeId(){
    return getCompany().getCoId();
  }

  public ByteArrayInputStream gtBarcodeImage(String barcodeFormat, String content){
    return getBarcodeImage(barcodeFormat,content);
  }

  public ByteArrayInputStream gtBarcodeImage(String barcodeFormat, String barcodeContent, int width, int height){
    return getBarcodeImage(barcodeFormat,barcodeContent,width,height);
  }

  public String rep_amt_format(double value){
    // Decimal places come from the amount setting of the current company id.
    int inDecimal = MacUtil.getAmtDecimal(getBeId());
    return jmisNumericToString(value, inDecimal);
  }

  public String rep_amt_format(double value,int roundmode){
    int inDecimal = MacUtil.getAmtDecimal(getBeId());
    return jmisNumericToString(value, inDecimal, true, roundmode);
  }

  public String rep_disc_format(double value){
    int inDecimal = 2;
    // Whole values print with no decimals and others with two: 15.0 prints with 0 places and 12.5
    // with 2.
    if(value==round(value,0)){inDecimal = 0;}
    return jmisNumericToString(value, inDecimal);
  }

  public String jmisNumericToString(double value,int inDecimal){
    return MacUtil.jmisNumericToString(value,inDecimal);
  }

  public String jmisNumericToString(double value, int inDecimal, boolean inSeparated){
    return MacUtil.jmisNumericToString(value,inDecimal,inSeparated);
  }

  public String jmisNumericToString(double value, int inDecimal,boolean inSeparated,int roundmode){
    return MacUtil.jmisNumericToString(value,inDecimal,inSeparated,roundmode);
  }

  /**
   * Values that are not dates are returned as they are, so a template can pass any field.
   */
  public Object rep_date_format(Object date){
    if(date instanceof Date){
      return rep_date_format((Date) date);
    }else{
      return date;
    }
  }

  public String rep_date_format(Date date){
    // Empty dates print as an empty string instead of going through the layout below.
    if(DateLib.isEmptyDate(date)) return "";

      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      String year = String.valueOf(cal.get(Calendar.YEAR));
      String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
      String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));

      GlobalSetting global = CawGlobal.getGlobalOption();
      // dateLang picks the layout. 1 uses English month abbreviations with spaces, 2 uses the
      // configured separator with a numeric month, and 3 forces year-month-day with 年, 月 and 日
      // suffixes and no separator. Any other value joins numeric parts with no separator.
      int dateLang = global.getDocDateLanguage();
      String dateSepa = global.getDocDateSeparator();
      // Set the Date Sequence
      String dateSeq = dateLang==3?"yyyy/mm/dd":global.getDocDateSequence().toLowerCase();
      // separator
      String separate = dateLang==2?dateSepa:"";
      String separate2 = dateLang==1?" ":"";

      // Example with day 5 and month 3. With dateLang 1 and a sequence starting "mm", this is "Mar
      // " and the result is "Mar 05 " followed by the year. With dateLang 2, sequence "dd/mm/yyyy"
      // and separator "/", the result is "05/03/" followed by the year. With dateLang 3 it is the
      // year, then 年, then "03月05日".
      String myMonth = dateLang==1?(dateSeq.startsWith("mm")?"":" ")+jmisSimpleMonth(month)+" ":StringLib.padl(month,2,'0');
      String myYear_c = dateLang==3?"年":"";
      String myMonth_c = dateLang==3?"月":"";
      String myDay_c = dateLang==3?"日":"";

      // first part of the sequence
      String myFormattedDate = dateSeq.startsWith("dd")?StringLib.padl(day,2,'0'):
      dateSeq.startsWith("mm")?myMonth:
        StringLib.padl(year,4,'0') + myYear_c;

      // second part of the sequence
      myFormattedDate = myFormattedDate + separate +
        (dateSeq.startsWith("dd")?myMonth:
          dateSeq.startsWith("mm")?StringLib.padl(day,2,'0') + separate2:
            myMonth + myMonth_c);

      // third part of the sequence
      myFormattedDate = myFormattedDate + separate +
        (dateSeq.startsWith("dd")?StringLib.padl(year,4,'0'):
          dateSeq.startsWith("mm")?StringLib.padl(year, 4, '0'):
            StringLib.padl(day,2,'0')+myDay_c);
    return  myFormattedDate;
  }

  public String sayTotal(String myLang, double total, String currencyName)
  {
    // The sign is taken from the rounded total, so an amount that rounds to zero is not marked
    // negative. The magnitude is spelled out, and a translated "negative" note follows in
    // parentheses.
    boolean isNeg = MathLib.round(total,MacUtil.getAmtDecimal(getBeId()))<0;
    total = MathLib.abs(MathLib.round(total,MacUtil.getAmtDecimal(getBeId())));

    // English always appends "only". Other languages append it only when the total has nothing
    // past the first decimal place: 12.30 gets it and 12.35 does not.
    if (myLang.equals("en")){
      return getMess(myLang,"ce01_core.sayTotal")+" "+currencyName.trim()+" "+
        MacUtil.tranfn_e(total).trim()+" "+ getMess(myLang,"ce01_core.only")+
        (isNeg?" ("+ getMess(myLang,"ce01_core.negative")+")":"");
    }else{
      return getMess(myLang,"ce01_core.sayTotal")+" "+currencyName.trim()+" "+ MacUtil.tranfn_c(myLang,total).trim()+ ((total-MathLib.round(total,1))==0?" "+getMess(myLang,"ce01_core.only"):"")+
        (isNeg?" ("+ getMess(myLang,"ce01_core.negative")+")":"");
    }
  }

  public String getCoFax() {
    return coFax;
  }

  public void setCoFax(String coFax) {
    this.coFax = coFax;
  }

  public String getCoWeb() {
    return coWeb;
  }

  public void setCoWeb(String coWeb) {
    this.coWeb = coWeb;
  }

  public String getCoLogo() {
    return coLogo;
  }

  public void setCoLogo(String coLogo) {
    this.coLogo = coLogo;
  }

  public String getUserSeal() {
    return userSeal;
  }

  public void setUserSeal(String userSeal) {
    this.userSeal = userSeal;
  }

  /**
   * Each part is left out when empty, and the fax part starts with a space. This needs the company
   * tel and coFax to be non-null, which initCompany or the setters provide.
   */
  public String getCoTelAndFax(){
    return (!getCompany().getTel().isEmpty()?getMess("ce01_core.tel")+": "+getCompany().getTel().trim():"") +
      (!coFax.isEmpty()?" " + getMess("fax")+ ": " + coFax.trim():"");
  }
  public String getCoEmailAndWeb(){
    return (!getCompany().getEmail().isEmpty()?getMess("email")+": "+getCompany().getEmail().trim():"")+
      (!coWeb.isEmpty()?" " + getMess("webSite") +": "+coWeb.trim():"");
  }

  public String genTel(String country, String area, String tel){
    return MacUtil.genTel(country, area, tel);
  }

  public String jmisSimpleMonth(String myMonth)
  {
    // Integer.valueOf throws NumberFormatException for text that is not numeric.
    return jmisSimpleMonth(Integer.valueOf(myMonth)) ;
  }

  public String jmisSimpleMonth(int myMonth)
  {
    String returnValue = new String();
    // Months 1 to 12 map to English abbreviations, and any other number gives an empty string.
    switch (myMonth-1)
    {
      case 0 		:returnValue = "Jan";
        break;
      case 1 		:returnValue = "Feb";
        break;
      case 2 		:returnValue = "Mar";
        break;
      case 3 		:returnValue = "Apr";
        break;
      case 4 		:returnValue = "May";
        break;
      case 5 		:returnValue = "Jun";
        break;
      case 6 		:returnValue = "Jul";
        break;
      case 7 		:returnValue = "Aug";
        break;
      case 8 		:returnValue = "Sep";
        break;
      case 9 		:returnValue = "Oct";
        break;
      case 10 	:returnValue = "Nov";
        break;
      case 11 	:returnValue = "Dec";
        break;
    }
    return returnValue;
  }

  public String getReportDate(){
    return rep_date_format(new Date());
  }

  public String getReportTime(){
    SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
    return df.format(new Date());
  }

  public double abs(double value){
    return MathLib.abs(value);
  }

  /**
   * This splits a signed amount into columns: -50 gives a debit of 50, and 50 gives a credit of 50
   * with a debit of 0.
   */
  public double rep_debit(double inCuramt){
    return inCuramt<0?-inCuramt:0.0;
  }

  public double rep_credit(double inCuramt){
    return inCuramt>0?inCuramt:0.0;
  }

  public double round(double inValue,int inDecimalPlaces){
    return MathLib.round(inValue, inDecimalPlaces);
  }

  public boolean isEmpty(String str){
    return str ==null || str.trim().isEmpty();
  }

  public String rep_getNumberValue(double inAmt) {
    int inDecimal = MacUtil.getAmtDecimal(getBeId());
    // Negative amounts print as their absolute value in parentheses: -1234.5 prints as "(" plus
    // the formatted 1234.5 plus ")".
    return (inAmt >= 0)?jmisNumericToString(inAmt, inDecimal):"(" + jmisNumericToString(abs(inAmt), inDecimal) + ")";
  }

  public String rep_amt_format(double inAmt,boolean crp,int inDecimal){
    // A false crp flips the sign, so a positive input prints in parentheses.
    double newAmt = inAmt * (crp?1:-1);
    return (newAmt >= 0)?jmisNumericToString(newAmt, inDecimal):"(" + jmisNumericToString(abs(newAmt), inDecimal) + ")";
  }

  public String rep_amt_format(double inAmt,boolean crp,int inDecimal,int roundmode){
    double newAmt = inAmt * (crp?1:-1);
    return (newAmt >= 0)?jmisNumericToString(newAmt, inDecimal,true, roundmode):"(" + jmisNumericToString(abs(newAmt), inDecimal,true, roundmode) + ")";
  }

  public String jmisSimpleMonth(Date date){
    return jmisSimpleMonth(date,0);
  }

  public String jmisSimpleMonth(Date date, int deMonths){
    return jmisSimpleMonth(date,deMonths,false);
  }

  public String jmisSimpleMonth(Date date, int deMonths,boolean needShowYear){
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    int year = cal.get(Calendar.YEAR);
    // The month is stepped back deMonths months. Only one year wrap is handled: month 2 with
    // deMonths 3 gives -1, which becomes month 11 of the previous year. deMonths therefore must
    // stay below the current month plus 12.
    int curMonth = cal.get(Calendar.MONTH)+ 1 - deMonths;
    if(curMonth <= 0){
      year--;
      curMonth+=12;
    }
    String returnVal = "";
    if(getLangCode().equals("en")){
      returnVal = jmisSimpleMonth(curMonth);
    }else{
      returnVal = curMonth + " 月";
    }
    if(needShowYear){
      returnVal = year+"-" + returnVal;
    }
    return returnVal;
  }

  public String rep_getApvMess(String status) {
    return getMess(MacUtil.getApvStatus(status));
  }

  public String getComboDesc(String pattern,String value){
    return getComboDesc(pattern,value, StLookupLib.getCacheLang());
  }

  /**
   * This returns the translated label of the cached options item whose value matches. The loop
   * does not stop at a match, so the last matching item wins. With no cached options pattern or no
   * match, the value comes back unchanged.
   */
  public String getComboDesc(String patternName, String value, String lang){
    String retVal = value;
    if(CawCache.getObject("patternCache", patternName) != null){
      if(CawCache.getObject("patternCache", patternName) instanceof OptionsPattern){
        OptionsPattern pattern = (OptionsPattern) CawCache.getObject("patternCache", patternName);
        for(OptionItem item: pattern.getItems()){
          if(item.getValue().equals(value)){
            String myLang = lang;
            if(StringLib.isEmpty(lang)){
              myLang = StLookupLib.getCacheLang();
            }
            retVal = CawGlobal.getMess(myLang, item.getLabel());
          }
        }
      }
    }
    return retVal;
  }

  public ByteArrayInputStream getFpsQrCode(String moduleName, long moduleId){
    return getFpsQrCode(moduleName, moduleId,0L);
  }

  public ByteArrayInputStream getFpsQrCode(String moduleName, long moduleId, long fpsOffSetId){
    // The result is null when the module or id is missing, when the FPS flag is off, when the bean
    // cannot be found, or when no content is generated. Otherwise the content is rendered with the
    // cut photo type.
    if(StringLib.isEmpty(moduleName) || moduleId == 0 || !MacUtil.getFlag("ce01_fps")) return null;
    initFPSEJB();
    if(FPSEJB != null){
      String qrCodeKey = FPSEJB.genFPSContent(moduleName,moduleId,fpsOffSetId);
      if(!StringLib.isEmpty(qrCodeKey)){
        return getImage(qrCodeKey, ReportBaseDto.PrtPhotoType.cutPhoto.getType());
      }
    }
    return null;
  }

  private void initFPSEJB() {
    if(FPSEJB ==null){
      try {
        // A failed JNDI lookup is logged and leaves the field null.
        FPSEJB = JNDILocator.getInstance().lookupEJB("ce01_fps/FpsEJB", FpsLocal.class);
      } catch (NamingException e) {
        CawLog.logException(e);
      }
    }
  }
}
