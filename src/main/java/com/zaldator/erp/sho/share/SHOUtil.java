/*
 * Static helpers for the sho module that work over SqlTable row tables. They build CheckMsg
 * validation results with one MsgLocator per bad cell, look up exchange rates and accounting
 * periods, and assign lot codes to detail rows. They also copy multi-language text between tables,
 * adjust navigation menus, and give null/empty/zero tests for many value types. The hasData/noData
 * family is used throughout as the common emptiness test. The accounting-period lookup shares one
 * static cache that initCache must create before getAccprdDtoWithCache can use it.
 */
package com.zaldator.erp.sho.share;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlClassType;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dto.ge.ShareControl;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuFuncUtil;
import com.zaldator.core.share.meta.navmenu.MenuFunction;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.interfaces.local.util.ErpQueryLocal;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.sho.share.builder.BrowseItemsBuilder;
import com.zaldator.erp.sho.share.dto.AccPeriodDto;
import com.zaldator.erp.sho.share.dto.SHODtoFactory;
import com.zaldator.logging.CawLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.naming.NamingException;

import org.apache.commons.lang.ArrayUtils;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class SHOUtil {

    /**
     * Returns null without any lookup when a key is zero or the date is empty. It also returns
     * null when the JNDI lookup of the query EJB fails, in which case the NamingException is only
     * printed. Otherwise it returns whatever ErpQueryLocal.getRate gives for the date formatted by
     * DateUtil.
     */
    public static SqlTable getRateInfo(long uId, long curId, long domCurId, Date tDate) {
        if (uId == 0 || curId == 0 || domCurId == 0 || DateLib.isEmptyDate(tDate)) {
            return null;
        }
        ErpQueryLocal local = null;
        try {
            local = JNDILocator.getInstance().lookupEJB("ce01_core/QueryEJB", ErpQueryLocal.class);
        } catch (NamingException e) {
            e.printStackTrace();
        }
        if (local != null) {
            return local.getRate(uId, curId, domCurId, DateUtil.date2Str(tDate));
        }
        return null;
    }

    /**
     * Reads openRate from the first row of getRateInfo's result, so more than one returned row has
     * no effect. Yields 0 when there is no result or it is empty, which callers cannot tell apart
     * from a stored rate of zero.
     */
    public static double getOpenRate(long uId, long curId, long domCurId, Date tDate) {
        SqlTable result = getRateInfo(uId, curId, domCurId, tDate);
        if (hasData(result)) return result.getDouble(1, "openRate");
        return 0;
    }

    /**
     * Gives the MD5 digest as 32 lowercase hex digits. getBytes uses the platform default charset,
     * so non-ASCII input hashes differently between platforms with different defaults.
     */
    public static String md5(String plainText) {
        byte[] secretBytes = null;
        try {
            secretBytes = MessageDigest.getInstance("md5").digest(plainText.getBytes());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("cannot find Algorithm for MD5");
        }
        // Signum 1 makes the digest read as a positive number. BigInteger.toString drops leading
        // zero digits, so a digest whose first byte is 0x0a comes out as 31 digits and needs the
        // padding below.
        String md5code = new BigInteger(1, secretBytes).toString(16);
        // left-pad with zeros to 32 hex digits
        while (md5code.length() < 32) {
            md5code = "0" + md5code;
        }
        return md5code;
    }

    /**
     * True (treat as separate) when the module name is empty or no ShareControl is cached under
     * it. Only a cached entry can turn this to false.
     */
    public static boolean isBESeparate(String module) {
        if (!StringLib.isEmpty(module)) {
            ShareControl sc = (ShareControl) CawCache.getObject(ShareControl.CACHE_KEY, module);
            if (sc == null) {
                return true;
            }
            return sc.isSeparate();
        }
        return true;
    }

    /**
     * Reverses the stack in place. Popping moves the top element to the queue head, and FIFO
     * re-pushing puts it at the bottom: a stack 1,2,3 with 3 on top ends with 1 on top.
     */
    public static <T> void reverseStack(Stack<T> s) {
        Queue<T> r = new LinkedList<>();
        while (s.size() > 0) {
            r.offer(s.pop());
        }
        while (r.size() > 0) {
            s.push(r.poll());
        }
    }

    /**
     * Returns obj cast to clazz when it is an instance of that class or a subtype, and null
     * otherwise. A wrong type is therefore reported as null rather than as a ClassCastException.
     */
    public static <T> T convert(Object obj, Class<T> clazz) {
        if (obj == null) {
            return null;
        }
        if (obj.getClass() == clazz || clazz.isAssignableFrom(obj.getClass())) {
            return (T) obj;
        }
        return null;
    }

    /**
     * Streams row numbers 1 through table.size() inclusive, the same 1-based numbering the loops
     * below use. An empty table gives an empty stream.
     */
    public static Stream<Integer> asStream(SqlTable table) {
        return IntStream.rangeClosed(1, table.size())
                .boxed();
    }


    /**
     * will check all fields on all rows, return one msg holding every invalid row.
     * @param table SqlTable
     * @param tableName table name
     * @param p Predict function check table rows status
     * @param fieldNames fields input invalidation
     * @return msg
     */
    public static CheckMsg fieldsVaildation(SqlTable table, String tableName,
                                            Predicate<Integer> p,
                                            String... fieldNames) {
        return fieldsVaildation("", table, tableName,
                i -> true, p, fieldNames);
    }


    /**
     * Same as the four-argument form but carries myInfo into the created message. The row
     * condition i -> true checks every row.
     */
    public static CheckMsg fieldsVaildation(String myInfo, SqlTable table,
                                            String tableName,
                                            Predicate<Integer> p,
                                            String... fieldNames) {
        return fieldsVaildation(myInfo, table, tableName,
                i -> true, p, fieldNames);

    }

    /**
     * will check all fields on the rows matching cond, return one msg holding every invalid row
     * @param table SqlTable
     * @param tableName table name
     * @param cond condition to check|compare rows
     * @param pp Predict function check table rows status
     * @param fieldNames fields input invalidation
     * @return msg
     */
    public static CheckMsg fieldsVaildation(String myInfo, SqlTable table,
                                            String tableName,
                                            SqlCond cond,
                                            Predicate<Integer> pp,
                                            String... fieldNames) {
        // Returns null both for an empty or null table and when every row passes. Callers must
        // treat null as "valid".
        CheckMsg msg = null;
        if (SHOUtil.noData(table)) {
            return null;
        }
        for (String fieldName : fieldNames) {
            if (table.isFieldExist(fieldName)) {
                // pp sees only the row, not the field, so a failing row gets one locator for each
                // listed field that exists in the table. Fields missing from the table are skipped
                // silently.
                for (int rec : table) {
                    if (cond.condition(rec)) {
                        boolean correct = pp.test(rec);
                        if (!correct) {
                            // The message is created lazily on the first failure, so all failures
                            // from all fields share one CheckMsg.
                            if (msg == null) {
                                msg = CheckMsgLib.createMsg(
                                        CoreError.INPUT_INVALID, myInfo);
                            }
                            SHOUtil.setRowsForlocators(msg, tableName,
                                    fieldName, Arrays.asList(rec));
                        }
                    }
                }
            }
        }

        return msg;
    }


    /**
     * Checks every row, with no custom message code.
     */
    public static CheckMsg checkDuplicatedRows(SqlTable table, String tableName,
                                               List<String> fieldNames) {
        return checkDuplicatedRows("", table, tableName,
                i -> true, fieldNames);
    }
    /**
     * Check invalid duplication based on the condtion
     * @param table SqlTable
     * @param tableName table name
     * @param fieldNames fields input invalidation
     * @return msg
     */
    public static CheckMsg checkDuplicatedRows(String messCode, SqlTable table, String tableName,
                                     IntPredicate p,
                                     List<String> fieldNames) {
        // SqlTableUtil.hasDuplicateRows supplies the offending row numbers. Only rows accepted by
        // p take part, as passed through to it.
        CheckMsg msg = null;
        List<Integer> errorRows = SqlTableUtil.hasDuplicateRows(table, p, fieldNames);
        if (SHOUtil.hasData(errorRows)) {
            msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
            //no customized mess, will use default
            if (StringLib.isEmpty(messCode)) {
                // With no custom code, the text depends on the field count: one field gives
                // fieldDup, more than one gives fieldsDup. A non-empty messCode is looked up as a
                // message key instead.
                if (fieldNames.size() > 1) {
                    msg.setInfo_desc(CawGlobal.getMess("ce01_xsho.fieldsDup"));
                } else {
                    msg.setInfo_desc(CawGlobal.getMess("ce01_xsho.fieldDup"));
                }
            } else {
                msg.setInfo_desc(CawGlobal.getMess(messCode));
            }

            // Adds one locator per offending row per field, so two duplicated rows over two fields
            // give four locators.
            SHOUtil.setRowsForlocators(msg, tableName, fieldNames, errorRows);
        }

        return msg;
    }


    /**
     * Same as the five-argument form with the default duplicate message.
     */
    public static CheckMsg checkDuplicatedRows(SqlTable table, String tableName,
                                               IntPredicate p,
                                               List<String> fieldNames) {
        return checkDuplicatedRows("", table, tableName, p, fieldNames);
    }


    /**
     * zero, empty or false values are reported as missing required fields
     * @param table SqlTable
     * @param tableName table name
     * @param fieldNames fields input invalidation
     * @return msg
     */
    public static CheckMsg fieldNecessary(SqlTable table, String tableName,
                                            String... fieldNames) {
        return fieldNecessary(table, tableName, i -> true, fieldNames);
    }

    /**
     * A field counts as missing only when the row passes cond and its value is the type's empty
     * value. That means 0 for Double/Integer/Long, "" for String, an empty date for Date/DateTime,
     * and false for Boolean. Fields of any other class are never reported, and fields absent from
     * the table are skipped. The result is null when nothing is missing.
     */
    public static CheckMsg fieldNecessary(SqlTable table, String tableName,
                                          SqlCond cond, String... fieldNames) {
        CheckMsg msg = null;
        for (String fieldName : fieldNames) {
            if (table.isFieldExist(fieldName)) {
                String fieldClassName = table.getField(fieldName).getFieldClassName();
                for (int rec : table) {
                    boolean correct = true;
                    if (!cond.condition(rec)) {
                        continue;
                    }
                    if (MacUtil.isIn(fieldClassName, "Double")) {
                        if (table.getDouble(rec, fieldName) == 0) correct = false;
                    } else if (MacUtil.isIn(fieldClassName, "Integer")) {
                        if (table.getInteger(rec, fieldName) == 0) correct = false;
                    } else if (MacUtil.isIn(fieldClassName, "Long")) {
                        if (table.getLong(rec, fieldName) == 0) correct = false;
                    } else if (MacUtil.isIn(fieldClassName, "String")) {
                        if (table.getValue(rec, fieldName).equals("")) correct = false;
                    } else if (MacUtil.isIn(fieldClassName, "Date", "DateTime")) {
                        if (DateLib.isEmptyDate((Date) table.getValue(rec, fieldName))) correct = false;
                    } else if (MacUtil.isIn(fieldClassName, "Boolean")) {
                        if (!table.getBoolean(rec, fieldName)) correct = false;
                    }

                    if (!correct) {
                        if (msg == null) {
                            // One REQUIRED_FIELD message collects a locator for every missing cell
                            // across all fields and rows.
                            msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "module.required");
                        }

                        MsgLocator locator = new MsgLocator(tableName, fieldName);
                        locator.setRow(rec);
                        msg.getLocators().add(locator);
                    }
                }
            }
        }

        return msg;
    }

    /**
     * This method used to determine whether the row index is inside the valid range of the table
     * @param rec table row index
     * @param table source table
     * @return true, in range; otherwise, out of range
     */
    public static boolean inTableRange(int rec, SqlTable table) {
        if(table != null && rec > 0 && rec <= table.size()){
            return true;
        }
        return false;
    }

    public static String getApprovalStatusDesc(String status) {
        if ("Y".equals(status)) return CawGlobal.getMess("wf.approved");
        if ("R".equals(status)) return CawGlobal.getMess("wf.rejected");
        if ("I".equals(status)) return CawGlobal.getMess("wf.inprogress");
        if ("N".equals(status)) return CawGlobal.getMess("wf.toStart");
        return "";
    }

    //key is ent
    private static Map<Long,Map<Date,AccPeriodDto>> accprdsCache = null;

    /**
     * Names the caches that initCache/destoryCache manage. Accprds is the per-business-entity
     * accounting-period cache used by getAccprdDto with needCache true.
     */
    public static enum Caches {
        Accprds
    }

    /**
     * Replaces the period cache with an empty map, so calling it again discards everything cached
     * so far.
     */
    public static void initCache(Caches cache) {
        if(Caches.Accprds == cache){
            accprdsCache = new HashMap<Long,Map<Date,AccPeriodDto>>();
        }
    }

    /**
     * After this, cached lookups log a warning and return null until initCache runs again.
     */
    public static void destoryCache(Caches cache) {
        if(Caches.Accprds == cache){
            accprdsCache = null;
        }
    }

    /**
     * Shorthand for getAccprdDto with caching on. initCache(Caches.Accprds) must have been called
     * first.
     */
    public static AccPeriodDto getAccprdDtoWithCache(Long beId,Date date) {
        return getAccprdDto(beId,date,true);
    }

    /**
     * With needCache false this goes straight to the uncached lookup. With it true, results are
     * stored per beId and then per exact Date, so two times on the same day are separate keys. For
     * example, a first call for entity 5 on a date creates the inner map for 5. A later call for 5
     * on another date adds a second entry. A repeat of either date is answered from the map.
     */
    public static AccPeriodDto getAccprdDto(Long beId,Date date,boolean needCache) {
        if(needCache) {
            // An uninitialized cache does not fall back to the uncached lookup. The warning is
            // logged and the null branch below returns null.
            if(accprdsCache == null) {
                CawLog.log(Level.WARNING,"sho app, before use cache, you MUST init it frist");
            }

            if(accprdsCache != null) {
                // A null result is not stored, so dates with no period are looked up again on
                // every call.
                if(!accprdsCache.containsKey(beId)) {
                    AccPeriodDto dto = getAccprdDto(beId,date);
                    if(dto != null) {
                        Map<Date,AccPeriodDto> map = new HashMap<>();
                        map.put(date,dto);
                        accprdsCache.put(beId,map);
                        return dto;
                    } else {
                        return null;
                    }
                } else {
                    // The inner map is mutated in place; the put back into the outer map stores
                    // the same object again.
                    Map<Date,AccPeriodDto> map = accprdsCache.get(beId);
                    if(map.containsKey(date)) {
                        return map.get(date);
                    } else {
                        AccPeriodDto dto = getAccprdDto(beId,date);
                        if(dto != null) {
                            map.put(date,dto);
                            accprdsCache.put(beId,map);
                            return dto;
                        } else {
                            return null;
                        }
                    }
                }
            } else {
                return null;
            }
        } else {
            return getAccprdDto(beId,date);
        }
    }
    //从缓存中GET ent对应的日历
    public static AccPeriodDto getAccprdDto(Long beId,Date date) {
        // Zero in any of these means no period of that type covers the date.
        long monthlyPeriodId = 0;
        long weeklyPeriodId = 0;
        long udfPeriodId = 0;

        // The periods of each entity are read from the shared cache under "erp_accPrd". Without a
        // cached table the result is null.
        SqlTable accPrd = (SqlTable) CawCache.getObject("erp_accPrd", beId);
        if ( accPrd != null ) {

            // The period bounds are compared as strings, in the text of a day (a bound at midnight
            // reads as its day alone), so a period's last day falls in it.
            String dateStr = DateLib.dateToString(date);

            for(int i=1; i<=accPrd.size(); i++){
                if (accPrd.getValueStr(i,"startDate").compareTo(dateStr) <=0  &&
                        accPrd.getValueStr(i,"endDate").compareTo(dateStr) >= 0) {

                    // Extra periods never supply an id, even when they cover the date.
                    if (accPrd.getBoolean(i, "isExtra")) {
                        continue; // it is an extra period, try next one.
                    }

                    // If several non-extra periods of one type cover the date, the one in the last
                    // matching row wins. A type other than monthly, weekly or udf is ignored.
                    if (accPrd.getString(i, "accPrdType").equals("monthly")) {
                        monthlyPeriodId = accPrd.getLong(i, "id");
                    }
                    else if (accPrd.getString(i, "accPrdType").equals("weekly")) {
                        weeklyPeriodId = accPrd.getLong(i, "id");
                    }
                    else if (accPrd.getString(i, "accPrdType").equals("udf")) {
                        udfPeriodId = accPrd.getLong(i, "id");
                    }
                }
            }
        }
        else {
            return null;
        }

        // A DTO is returned only when at least one of the three types matched. Unmatched types
        // stay 0 in it.
        if (monthlyPeriodId == 0 &&
                weeklyPeriodId == 0 && udfPeriodId == 0) {
            return null;
        }

        AccPeriodDto accPeriodDto = SHODtoFactory.createAccPeriodDto();
        accPeriodDto.setMonthlyPeriodId(monthlyPeriodId);
        accPeriodDto.setWeeklyPeriodId(weeklyPeriodId);
        accPeriodDto.setUdfPeriodId(udfPeriodId);

        return accPeriodDto;

    }


    /**
     * The function code is added only when it is registered in MenuFuncUtil.sys_fun_map. A missing
     * menu, missing registry or unknown code is logged through error() and nothing is thrown.
     */
    public static void addFunctionForMenu(String menuCode, String functionCode) {
        MenuItemConfig menu = CawGlobal.getNavMenu(menuCode);
        Map<String, MenuFunction> functions = MenuFuncUtil.sys_fun_map;

        if (menu == null || functions == null) {
            error("menu or functions is NOT existed");
            return;
        }

        if (functions.containsKey(functionCode)) {
            menu.getFuncs().add(functionCode);
        } else {
            error("function " + functionCode + " is NOT existed");
        }
    }

    /**
     * Sets the new message code on the menu item and, when the item names a module, on that module
     * as well, so both show the same title. An unknown menu code is only logged.
     */
    public static void renameEditor(String menuCode, String newMess) {
        MenuItemConfig config = CawGlobal.getNavMenu(menuCode);
        if (config != null) {
            config.setMessCode(newMess);
            String moduleName = config.getModule();
            if (moduleName != null) {
                Module module = CawGlobal.getModule(moduleName);
                module.setMess(newMess);
            }
        } else {
            error("cannot find menu that code :" + menuCode);
        }
    }

    /**
     * Falls back to defaultValue both when the attribute is absent and when it is present with an
     * empty value.
     */
    public static String getAttributeValue(Node node, String attribute, String defaultValue) {
        String value = getAttributeValue(node, attribute);
        if (value.isEmpty()) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Returns "" instead of null for a missing attribute, so callers can test with isEmpty.
     */
    public static String getAttributeValue(Node node, String attribute) {
        NamedNodeMap attrMap = node.getAttributes();
        Node attr = attrMap.getNamedItem(attribute);
        if (attr != null) {
            return attr.getNodeValue();
        }
        return "";
    }

    /**
     * Logs through CawLog with the "sho app: " prefix; it does not throw.
     */
    public static void error(String error) {
        CawLog.error("sho app: " + error);
    }

    /**
     * Picks a lot code for row rowIndex of footer that is unique among the lots of other rows
     * carrying the same product code in proField. The result is written into lotField when that
     * field exists and is also returned, trimmed. Lots are either letters (A..Z, AA..ZZ) or digits
     * (0..9, 10..99). An empty string is returned when both kinds are used up.
     */
    public static String generateLot(String module, Long beId,
                              int rowIndex, SqlTable footer,
                              String[] emptyField,
                              String lotField, String proField) {
        // The product code of the target row decides which other rows are compared with it.
        String myCode = footer.getValueStr(rowIndex, proField);
        String mylot = "";
        ArrayList<String> charLot = new ArrayList<String>();  //char lot
        ArrayList<String> numLot = new ArrayList<String>();  //non-char lot
        Pattern charP = Pattern.compile("[A-Z]+");  //one or more letters (A, B, AA, AB ...)
        Pattern numP = Pattern.compile("\\d+");  //one or more digits (0, 1, 10, 11 ...)
        Matcher m;
        boolean calclot = true;

        List<String> emptyFields = null;
        if (!ListLib.isEmptyArray(emptyField)) {
            emptyFields = Arrays.asList(emptyField);
        }

        // Rows are numbered from 1; the target row itself is never compared.
        for (int i = 1; i <= footer.size(); i++) {
            calclot = true;
            // When emptyField names are given, rows for which SqlTableLib.isEmptyRow reports false
            // over those fields are left out of the comparison entirely.
            if (emptyFields != null && rowIndex != i && !SqlTableLib.isEmptyRow(footer, i, emptyFields)) {
                calclot = false;
            } else {
                if (calclot && rowIndex != i) {
                    if (myCode.equals(footer.getValueStr(i, proField))) {
                        String lot = footer.getValueStr(i, lotField);
                        lot = lot == null ? "" : lot;
                        // A lot of letters only counts as a letter lot; anything else that is
                        // non-empty counts as a numeric lot.
                        if (!StringLib.isEmpty(lot)) {
                            m = charP.matcher(lot);
                            if (m.matches()) {
                                charLot.add(lot);
                            } else {
                                numLot.add(lot);
                            }
                        }

                        // Left-padding both sides to width 2 with spaces makes shorter codes sort
                        // first, so "B" (" B") is below "AA". Because digits sort below letters, a
                        // letter lot of the same width wins over a numeric one. mylot ends as the
                        // highest lot seen, and an empty lot never replaces it.
                        if (StringLib.padl(mylot, 2, (char)32).compareTo(StringLib.padl(lot, 2, (char)32)) < 0) {
                            mylot = lot;
                        }
                    }
                }
            }
        }

        // With no lot on any matching row, the first lot is "A".
        if (mylot.equals("")) {
            mylot = "A";
        } else {
            boolean has_char;
            // 702 letter codes exist: 26 one-letter plus 676 two-letter. Capacity is judged from
            // the count collected, which includes repeats.
            has_char = charLot.size() < (26 * 27) ? true : false;

            boolean has_num;
            // 100 numeric codes exist: "0".."9" plus "10".."99".
            has_num = numLot.size() < (10 * 10) ? true : false;

            if (!has_char && !has_num) {
                mylot = "";
            } else {
                m = charP.matcher(mylot);
                // Letters are used when the highest lot is a letter code, or when numbers are used
                // up. For example, other rows with lots A and B give highest B, and genCharLot
                // steps to C. If the highest is numeric but letters are chosen, counting restarts
                // at A and skips used codes.
                if (has_char && (m.matches() || !has_num)) {    //char lot, or no num lot left
                    if (!m.matches()) {
                        mylot = "A";
                    }
                    while (charLot.contains(mylot)) {
                        mylot = genCharLot(mylot);
                    }
                } else if (has_num) {
                    // A highest lot that is not purely digits restarts numeric counting at 0.
                    // Otherwise the search steps forward from the highest numeric lot past every
                    // used code.
                    m = numP.matcher(mylot);
                    if (!m.matches()) {
                        mylot = "0";
                    }
                    while (numLot.contains(mylot)) {
                        mylot = genNumLot(mylot);
                    }
                }
            }
        }

        // Writing back is skipped when the table has no lot column; the computed lot is still
        // returned.
        if (footer.isFieldExist(lotField)) {
            footer.setString(rowIndex, lotField, mylot.trim());
        }

        return mylot.trim();
    }

    /**
     * Next numeric lot after lot. Examples: "0"-"8" step by one, "9" becomes "10", "37" becomes
     * "38", "39" becomes "40", and "99" wraps to "0". Blank input gives "0". Input of any other
     * shape, such as three characters or non-digits, is returned with only its first two
     * characters kept.
     */
    public static String genNumLot(String lot) {
        String mylot = "";
        if (lot.trim().isEmpty()) {
            mylot = "0";
        } else {
            // Right-padding to two characters makes a space in the second position mark a
            // one-digit lot, which the branches below test for.
            mylot = StringLib.padr(lot, 2, (char)32);
            char ascvalue1 = mylot.charAt(0);
            char ascvalue2 = mylot.charAt(1);

            if (ascvalue1 >= '0' && ascvalue1 < '9' && ascvalue2 == 32) { //len is 1,  0-8
                ascvalue1++;
            } else if (ascvalue1 == '9' && ascvalue2 == 32) {  //len is 1,  9
                ascvalue1 = '1';
                ascvalue2 = '0';
            } else if (ascvalue1 >= '0' && ascvalue1 <= '9' && ascvalue2 != 32 && ascvalue2 < '9') { //len is 2
                ascvalue2++;
            } else if (ascvalue1 >= '0' && ascvalue1 < '9' && ascvalue2 != 32 && ascvalue2 == '9') {  //len is 2
                ascvalue1++;
                ascvalue2 = '0';
            } else if (ascvalue1 == '9' && ascvalue2 == '9') { //len is 2
                ascvalue1 = '0';
                ascvalue2 = 32;
            }

            // trim removes the padding space again, so a one-digit result has length 1.
            mylot = new String(new char[]{ascvalue1, ascvalue2}).trim();
        }
        return mylot;
    }

    /**
     * Next letter lot after lot, in the same way as genNumLot. Examples: "A" to "B", "Z" to "AA",
     * "AY" to "AZ", "AZ" to "BA", and "ZZ" wraps to "A". Blank input gives "A".
     */
    public static String genCharLot(String lot) {
        String mylot = "";
        if (lot.trim().isEmpty()) {
            mylot = "A";
        } else {
            mylot = StringLib.padr(lot, 2, (char)32);
            char ascvalue1 = mylot.charAt(0);
            char ascvalue2 = mylot.charAt(1);

            //len is 1,  A-Y
            if (ascvalue1 >= 'A' && ascvalue1 < 'Z' && ascvalue2 == 32) {
                // One letter below Z: step it, keeping the trailing space.
                ascvalue1++;

                //len is 1,  Z
            } else if (ascvalue1 == 'Z' && ascvalue2 == 32) {
                ascvalue1 = 'A';
                ascvalue2 = 'A';

                //len is 2, A-Y
            } else if (ascvalue1 >= 'A' && ascvalue1 <= 'Z' && ascvalue2 != 32 && ascvalue2 < 'Z') {
                ascvalue2++;

                //len is 2,
            } else if (ascvalue1 >= 'A' && ascvalue1 < 'Z' && ascvalue2 != 32 && ascvalue2 == 'Z') {
                ascvalue1++;
                ascvalue2 = 'A';

                //len is 2, reset
            } else if (ascvalue1 == 'Z' && ascvalue2 == 'Z') {
                ascvalue1 = 'A';
                ascvalue2 = 32;
            }

            // The padding space is trimmed off, so one-letter results have length 1.
            mylot = new String(new char[]{ascvalue1, ascvalue2}).trim();
        }
        return mylot;
    }

    /**
     * Copies text for target column colName of srcEntity row targetRow from source row sourceRow,
     * with MessLib deciding whether each side is multi-language. The multi-language values live in
     * a JSON object in the i18nField column, with keys of the form field_lang, and per-language
     * target columns are named colName_lang. A null source does nothing. Source table "pro"
     * copying into bDesc is special-cased: its desc_lang entries map to bDesc_lang.
     */
    public static void setI18nTextFieldValue(SqlTable srcEntity,
                                             SqlTable source,
                                             String sourceTableName,
                                             String sourceColName,
                                             String targetTableName,
                                             String colName,
                                             int targetRow,
                                             int sourceRow,
                                             boolean needSetColValue,
                                             String sourceColNamePrefix) {
        if (source == null)
            return;


        boolean sourceIsI18nEnabled = MessLib.isUseI18n(sourceTableName, sourceColName);
        boolean targetIsI18nEnabled = MessLib.isUseI18n(targetTableName, colName);
        // thisLang is the current language key, used to pick which translation also fills the
        // plain column.
        String thisLang = MacUtil.getCacheLang();

        if (targetIsI18nEnabled) {
            MessInfo info = MessLib.getMessInfo();
            // Every language column of the target is blanked first, so languages the source lacks
            // end up "" rather than keeping old text.
            for (final MyMessLang lang : info.getI18nLangList()) {
                srcEntity.setString(targetRow, colName + "_" + lang.getKey(),"");
            }

            //source table may be also i18n field, copy its i18n fields
            if (sourceIsI18nEnabled && !source.getString(sourceRow, sourceColNamePrefix + "i18nField").equals("")) {
                // Only JSON entries whose key starts with sourceColName_ are copied. The language
                // is the second "_"-separated piece of the key, so desc_en copies into colName_en.
                JSONObject i18nObject = JSONObject.parseObject(source.getString(sourceRow, sourceColNamePrefix + "i18nField"));
                Set<Map.Entry<String,Object>> entrySet = i18nObject.entrySet();
                for (Map.Entry<String,Object> i18nSingleItem : entrySet) {
                    if (i18nSingleItem.getKey().startsWith(sourceColName + "_")) {
                        String lang = i18nSingleItem.getKey().split("_")[1];
                        // For pro to bDesc, desc_lang keys become bDesc_lang; other keys are
                        // written under their own name.
                        if(sourceTableName.equals("pro") && colName.equals("bDesc")) {
                            if (i18nSingleItem.getKey().startsWith("desc")) {
                                srcEntity.setString(targetRow, "bDesc" + "_" + i18nSingleItem.getKey().split("_")[1], i18nSingleItem.getValue().toString());
                            } else {
                                srcEntity.setString(targetRow, i18nSingleItem.getKey(), i18nSingleItem.getValue().toString());
                            }
                        } else {
                            srcEntity.setString(targetRow, colName + "_" + lang, i18nSingleItem.getValue().toString());
                        }

                        // With needSetColValue, the translation of the current language also fills
                        // the plain column.
                        if (needSetColValue && i18nSingleItem.getKey().split("_")[1].equals(thisLang)) {
                            srcEntity.setString(targetRow,colName, i18nSingleItem.getValue().toString());
                        }
                    }
                }
            } else {
                // Without source translations, only the current language column is filled. The
                // value comes from the __lang column when the source is multi-language, or else
                // from the plain source column.
                srcEntity.setString(targetRow, colName + "_" + thisLang,
                        source.getString(sourceRow, sourceIsI18nEnabled?
                                sourceColNamePrefix + sourceColName + "__lang":
                                sourceColNamePrefix + sourceColName));
            }
        } else {
            // A plain target keeps one value: the current-language translation found under either
            // colName or sourceColName in the JSON.
            if (sourceIsI18nEnabled && source.isFieldExist(sourceColNamePrefix + "i18nField") && !source.getString(sourceRow, sourceColNamePrefix + "i18nField").equals("")) {
                JSONObject i18nObject = JSONObject.parseObject(source.getString(sourceRow, sourceColNamePrefix + "i18nField"));
                Set<Map.Entry<String,Object>> entrySet = i18nObject.entrySet();
                for (Map.Entry<String,Object> i18nSingleItem : entrySet) {
                    //key format: field_lang
                    if (i18nSingleItem.getKey().split("_")[0].equals(colName) && i18nSingleItem.getKey().split("_")[1].equals(thisLang)) {
                        srcEntity.setString(targetRow, colName, i18nSingleItem.getValue().toString());
                    } else if (i18nSingleItem.getKey().split("_")[0].equals(sourceColName) && i18nSingleItem.getKey().split("_")[1].equals(thisLang)) {
                        srcEntity.setString(targetRow, colName, i18nSingleItem.getValue().toString());
                    } else if (sourceTableName.equals("pro") && colName.equals("bDesc")) {
                        // For pro to bDesc, every desc_lang entry is still written to bDesc_lang,
                        // and the current language also fills bDesc.
                        if (i18nSingleItem.getKey().startsWith("desc")) {
                            //just need record each lang
                            srcEntity.setString(targetRow, "bDesc" + "_" + i18nSingleItem.getKey().split("_")[1], i18nSingleItem.getValue().toString());
                            if (i18nSingleItem.getKey().split("_")[1].equals(thisLang)) {
                                srcEntity.setString(targetRow, colName, i18nSingleItem.getValue().toString());
                            }
                        }
                    }
                }
            } else if(!sourceColName.equals("")) {
                // Falls back to the single source value. An empty sourceColName leaves the target
                // untouched.
                srcEntity.setString(targetRow, colName, source.getString(sourceRow, sourceIsI18nEnabled?
                        sourceColNamePrefix + sourceColName + "__lang":
                        sourceColNamePrefix + sourceColName));
            }
        }
    }

    /**
     * Boxes each id into a new list in array order; a null array throws.
     */
    @Deprecated
    public static List<Long> asListForLong(final long[] longIds) {
        List<Long> list = new ArrayList<>();
        for (long t : longIds) {
            list.add(t);
        }
        return list;
    }
    /**
     * Null elements are skipped, so the list can be shorter than the array. Each remaining element
     * is cast to Date.
     */
    @Deprecated
    public static List<Date> asListForDate(final Object[] values) {
        List<Date> list = new ArrayList<>();
        for (Object t : values) {
            if(t!=null) list.add((Date)t);
        }
        return list;
    }

    /**
     * Midnight at the start of the day in the JVM default time zone; UDateToLocalDate maps it back
     * to the same day.
     */
    public static java.util.Date localDateToUdate(LocalDate localDate) {
        ZoneId zone = ZoneId.systemDefault();
        Instant instant = localDate.atStartOfDay().atZone(zone).toInstant();
        return Date.from(instant);
    }

    /**
     * Takes the calendar date as seen in the JVM default time zone, dropping the time of day.
     */
    public static LocalDate UDateToLocalDate(java.util.Date date) {
        Instant instant = date.toInstant();
        ZoneId zone = ZoneId.systemDefault();
        LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, zone);
        return localDateTime.toLocalDate();
    }

    /**
     * Removes repeated ids and keeps the first occurrence of each, in original order.
     */
    public static long[] distinct(long[] ids) {
        return Arrays.stream(ids)
                .distinct()
                .toArray();
    }

    /**
     * Starts a builder over a new empty list for the given entity and module.
     */
    public static BrowseItemsBuilder getBrowseItemsBuilder(Long beId, String moduleName) {
        List<BrowseItem> bsItems = new ArrayList<>();
        return new BrowseItemsBuilder(bsItems, beId, moduleName, 2, 2);
    }

    /**
     * Same as getBrowseItemsBuilder with entity 0 and an empty module name.
     */
    public static BrowseItemsBuilder getDefaultBrowseItemsBuilder() {
        List<BrowseItem> bsItems = new ArrayList<>();
        return new BrowseItemsBuilder(bsItems, 0L, "", 2, 2);
    }

    /**
     * Deletes from source every row other than rowindex whose sourceField value occurs in tar's
     * tarField column. It does nothing unless both tables exist and both fields exist with class
     * Long.
     */
    @Deprecated
    public static void DeleteDuplicatedItems (SqlTable source, String sourceField, SqlTable tar, String tarField, int rowindex) {
        if (source == null ||
                tar == null ||
                !source.isFieldExist(sourceField) ||
                !tar.isFieldExist(tarField) ||
                !source.getField(sourceField).getFieldClassName().equals("Long") ||
                !tar.getField(tarField).getFieldClassName().equals("Long")) {
            return;
        }

        // The ids are read once before any row is deleted, so deletions from source do not change
        // the set compared against.
        long[] ids = tar.getLongArray(tarField);
        //delete duplciated items
        ITableDelete delete = new TableDeleteAdapter(source) {
            public boolean condition() {
                if (rowindex != srcRow && ArrayUtils.contains(ids, src.getLong(srcRow, sourceField))) {
                    return true;
                }
                return false;
            }
        };
        delete.action();
    }

    /**
     * True only when every table passed is non-null and has at least one row; one empty table
     * makes it false. With no arguments the loop is skipped and the result is true.
     */
    public static boolean hasData(SqlTable ...tar) {
        for (SqlTable sqlTable : tar) {
            //如果集合中最少有一个 没有数据（为0）则返回false
            if(sqlTable == null || sqlTable.size()<=0){
                return false;
            }
        }
        return true;
    }

    public static boolean noData(SqlTable ...tar) {
        return !hasData(tar);
    }

    /**
     * Sets srcAmtField of row rec to the total of tarAmtField over the tarTable rows that
     * SqlTableUtil.cloneFromTable returns for tarId equal to the row's srcId value. For example,
     * matching amounts 10.5 and 4.5 store 15.0. Nothing happens when srcTable is null or empty.
     */
    public static void calc_sumAmt_backToSrcTable(int rec, SqlTable srcTable, String srcAmtField,
                                                  SqlTable tarTable, String tarAmtField, String srcId, String tarId) {
        if(!SHOUtil.hasData(srcTable)){
            return;
        }

        long id = srcTable.getLong(rec, srcId);
        // Summing a primitive array gives 0.0 when no rows match.
        Double amt = Arrays.stream( SqlTableUtil.cloneFromTable(tarTable, tarId,id).getDoubleArray(tarAmtField) ).sum();

        // A zero sum is stored as 0.
        if(amt != null && amt != 0){
            srcTable.setDouble(rec, srcAmtField, amt);
        } else {
            srcTable.setDouble(rec, srcAmtField, 0d);
        }
    }


    /**
     * Create a Simple Check Msg without locator object.
     * Set Msg to Error.
     * @param messcode
     * @param isMessCode
     * @return
     */
    public static CheckMsg createSimpleErrorChkMsg(String messcode, boolean isMessCode) {
        CheckMsg chkMsg = new CheckMsg();
        chkMsg.setPass(false);
        chkMsg.setType(MsgType.Error);
        if (isMessCode) {
            chkMsg.setInfo_desc(CawGlobal.getMess(messcode));
        } else {
            chkMsg.setInfo_desc(messcode);
        }
        return chkMsg;
    }

    /**
     * Same as the two-argument form with isMessCode true, so the argument is always looked up as a
     * message key.
     */
    public static CheckMsg createSimpleErrorChkMsg(String messcode) {
        CheckMsg chkMsg = new CheckMsg();
        chkMsg.setPass(false);
        chkMsg.setType(MsgType.Error);
        chkMsg.setInfo_desc(CawGlobal.getMess(messcode));
        return chkMsg;
    }


    /**
     * Converts the field list to an array and adds one locator per row per field.
     */
    public static void setRowsForlocators(CheckMsg msg, String tableName,
                                          List<String> fieldNames, List<Integer> errorRows) {
        setRowsForlocators(msg, tableName,
                fieldNames.toArray(new String[]{}),
                errorRows);
    }

    /**
     * Adds one locator per error row for a single field. An existing non-empty locator list is
     * appended to; otherwise a new list is set on the message.
     */
    public static void setRowsForlocators(CheckMsg msg, String tableName,
                                          String fieldName, List<Integer> errorRows) {
        if (msg == null) msg = new CheckMsg();
        List<MsgLocator> locators = msg.getLocators();
        if (!SHOUtil.hasData(locators)) {
            locators = new ArrayList<>();
        }
        for (int i : errorRows) {
            MsgLocator locator = new MsgLocator(tableName, fieldName);
            locator.setRow(i);
            locators.add(locator);
        }
        msg.setLocators(locators);
    }

    /**
     * Adds one locator per field, all on the same row errorRow.
     */
    public static void setRowsForlocators(CheckMsg msg, String tableName,
                                          String fieldNames[], int errorRow) {
        if (msg == null) msg = new CheckMsg();
        List<MsgLocator> locators = msg.getLocators();
        if (!SHOUtil.hasData(locators)) {
            locators = new ArrayList<>();
        }
            for (String fieldName : fieldNames) {
                MsgLocator locator = new MsgLocator(tableName, fieldName);
                locator.setRow(errorRow);
                locators.add(locator);
            }
        msg.setLocators(locators);
    }


    /**
     * Rows form the outer loop, so for rows 2 and 5 and fields a and b the locators come out in
     * the order (2,a), (2,b), (5,a), (5,b).
     */
    public static void setRowsForlocators(CheckMsg msg, String tableName,
                                   String fieldNames[], List<Integer> errorRows) {
        if (msg == null) msg = new CheckMsg();
        List<MsgLocator> locators = msg.getLocators();
        if (!SHOUtil.hasData(locators)) {
            locators = new ArrayList<>();
        }
        for (int i : errorRows) {
            for (String fieldName : fieldNames) {
                MsgLocator locator = new MsgLocator(tableName, fieldName);
                locator.setRow(i);
                locators.add(locator);
            }
        }
        msg.setLocators(locators);
    }

    /**
     * Null and empty maps count as no data; the same holds for the array and collection forms
     * below.
     */
    public static boolean hasData(Map<?, ?> paramList) {
        if (paramList != null && paramList.size() > 0) {
            return true;
        }
        return false;
    }

    public static boolean noData(Map<?, ?> paramList) {
        return !hasData(paramList);
    }

    public static <T> boolean hasData(int[] order) {
        if (order != null && order.length > 0) {
            return true;
        }
        return false;
    }

    public static boolean noData(int [] order) {
        return !hasData(order);
    }

    public static <T> boolean hasData(double[] order) {
        if (order != null && order.length > 0) {
            return true;
        }
        return false;
    }

    public static boolean noData(double[] order) {
        return !hasData(order);
    }

    public static <T> boolean hasData(char[] order) {
        if (order != null && order.length > 0) {
            return true;
        }
        return false;
    }

    public static <T> boolean noData(char [] order) {
        return !hasData(order);
    }


    public static <T> boolean hasData(boolean[] order) {
        if (order != null && order.length > 0) {
            return true;
        }
        return false;
    }

    public static <T> boolean noData(boolean [] order) {
        return !hasData(order);
    }

    public static <T> boolean hasData(long[] order) {
        if (order != null && order.length > 0) {
            return true;
        }
        return false;
    }

    public static <T> boolean noData(long [] order) {
        return !hasData(order);
    }


    public static <T> boolean hasData(T[] order) {
        if (order != null && order.length > 0) {
            return true;
        }
        return false;
    }

    public static <T> boolean noData(T[] order) {
        return !hasData(order);
    }

    public static boolean hasData(Collection<?> c) {
        if (c != null && c.size() > 0) {
            return true;
        }
        return false;
    }

    public static boolean noData(Collection<?> c) {
        return !hasData(c);
    }

    /**
     * An empty date, as defined by DateLib.isEmptyDate, counts as no data.
     */
    public static boolean hasData(Date date) {
        return !DateLib.isEmptyDate(date);
    }

    public static boolean noData(Date date) {
        return !hasData(date); 
    }

    /**
     * Emptiness of a string is whatever StringLib.isEmpty decides.
     */
    public static boolean hasData(String str) {
        return !StringLib.isEmpty(str);
    }

    public static boolean noData(String str) {
        return !hasData(str);
    }

    /**
     * True as soon as any listed field of the row holds data. Numbers count when nonzero, dates
     * when not empty, and strings when not empty. Fields of any other class type, and numeric
     * values of other boxed types, never count. For example, an amount of 0 with a remark "x"
     * gives true.
     */
    public static boolean hasData(SqlTable src, int row, String ...fields) {
        for (String fieldName : fields) {
            if (src.getField(fieldName).getClassType() == SqlClassType.Num) {
                if (src.getValue(row, fieldName) instanceof Long) {
                    // The unboxed value goes to the primitive overloads, where zero means no data.
                    if (hasData((Long) src.getValue(row, fieldName))) { 
                        return true; 
                    } 
                } else if (src.getValue(row, fieldName) instanceof Integer) { 
                    if (hasData((Integer) src.getValue(row, fieldName))) { 
                        return true; 
                    } 
                } else if (src.getValue(row, fieldName) instanceof Double) { 
                    if (hasData((Double) src.getValue(row, fieldName))) { 
                        return true; 
                    } 
                } 
            } else if (src.getField(fieldName).getClassType() == SqlClassType.Date) { 
                if (hasData((Date) src.getValue(row, fieldName))) { 
                    return true; 
                }
            } else if (src.getField(fieldName).getClassType() == SqlClassType.Str) { 
                if (hasData((String) src.getValue(row, fieldName))) { 
                    return true; 
                }
            } 
        }
        // Reached when no listed field holds data, including when no fields are given.
        return false;
    }

    public static boolean noData(SqlTable src, int row, String ...fields) { 
        return !hasData(src, row, fields);
    }

    /**
     * Zero is the only value treated as no data for numbers; negative values count as data.
     */
    public static boolean hasData(long value) {
        if (value == 0) {
            return false;
        }
        return true;
    }

    public static boolean noData(long value) {
        return !hasData(value);
    }

    public static boolean hasData(int value) {
        if (value == 0) {
            return false;
        }
        return true;
    }

    public static boolean noData(int value) {
        return !hasData(value);
    }

    /**
     * Both 0.0 and -0.0 compare equal to 0.0 and so count as no data, while NaN counts as data.
     */
    public static boolean hasData(double value) {
        if (value == 0.0) {
            return false;
        }
        return true;
    }

    public static boolean noData(double value) {
        return !hasData(value);
    }

}
