package com.zaldator.erp.core.share.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.sort.SortField;
import com.zaldator.core.share.dto.UserSettingDto;
import com.zaldator.core.share.dto.ge.GlobalSetting;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.UserLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.meta.tablemess.CoreTableMessChkResult;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.root.share.util.RootUtil;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.dto.AccPeriodDto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Shared helpers of the ERP: the business entity, user and global settings kept in the caches,
 * module and application lookups, table keys and indexes, multi-language fields, and number,
 * date and amount formatting.
 */
public class MacUtil {

    /**
     * Columns that a copied row never takes over: they identify or version the record it sits in.
     */
    private static final String[] SYS_FIELDS = {"id", "iRev", "hId", "beId", "itemNo", "ce01Module"};

    private static final String KEY_SEPARATOR = "^v^";

    private static final String PLATFORM_APP = "caw";

    // ---------------------------------------------------------------- values and keys

    public static boolean isIn(String value, String... values) {
        if (values == null) {
            return false;
        }
        for (String item : values) {
            if (item == null ? value == null : item.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * "AI1" to "AI30": the analysis code fields of a voucher line.
     */
    public static boolean isAIField(String fieldName) {
        if (fieldName == null || !fieldName.startsWith("AI") || fieldName.length() < 3) {
            return false;
        }
        String number = fieldName.substring(2);
        if (!number.matches("[1-9][0-9]?")) {
            return false;
        }
        int aiCode = Integer.parseInt(number);
        return aiCode <= ErpStaticVar.AICode.numAICode;
    }

    public static FormatCond simpleCond(String condStr) {
        return RootUtil.simpleCond(condStr);
    }

    public static FormatCond simpleCond(String leftField, String operator, String rightField) {
        return RootUtil.simpleCond(leftField, operator, rightField);
    }

    /**
     * The row's values of the key fields, each followed by "^v^".
     */
    public static String getKeyStr(SqlTable table, int rowIndex, String[] keys) {
        StringBuilder keyStr = new StringBuilder();
        for (String key : keys) {
            keyStr.append(table.getValueStr(rowIndex, key)).append(KEY_SEPARATOR);
        }
        return keyStr.toString();
    }

    /**
     * The key getStaticIndex builds for a row: the values of the fields joined by "^v^".
     */
    public static String getIndexStr(SqlTable table, int rowIndex, String... fields) {
        StringBuilder indexStr = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                indexStr.append(KEY_SEPARATOR);
            }
            indexStr.append(table.getValueStr(rowIndex, fields[i]));
        }
        return indexStr.toString();
    }

    /**
     * An index of the table on the fields, already built; seek it with getIndexStr.
     */
    public static TableStaticIndexAdapter getStaticIndex(SqlTable table, String... fields) {
        TableStaticIndexAdapter index = new TableStaticIndexAdapter(table) {
            @Override
            public String getIndexKey() {
                return getIndexStr(src, srcRow, fields);
            }
        };
        index.action();
        return index;
    }

    /**
     * The distinct non-zero ids of the field, comma separated, for an SQL "in" list; "" when
     * there are none.
     */
    public static String getIdByComma(SqlTable table, String fieldName) {
        Set<Long> ids = new LinkedHashSet<>();
        if (table != null && table.isFieldExist(fieldName)) {
            for (int rec = 1; rec <= table.size(); rec++) {
                long id = table.getLong(rec, fieldName);
                if (id != 0) {
                    ids.add(id);
                }
            }
        }
        StringBuilder idStr = new StringBuilder();
        for (Long id : ids) {
            idStr.append(idStr.length() == 0 ? "" : ",").append(id);
        }
        return idStr.toString();
    }

    /**
     * One SQL tuple per row of the fields' values, for "(a, b) in (...)":
     * "('1','x'),('2','y')".
     */
    public static String getFieldsByComma(SqlTable table, String[] fields) {
        StringBuilder tuples = new StringBuilder();
        for (int rec = 1; rec <= table.size(); rec++) {
            tuples.append(rec == 1 ? "(" : ",(");
            for (int i = 0; i < fields.length; i++) {
                tuples.append(i == 0 ? "'" : ",'")
                        .append(table.getValueStr(rec, fields[i]).replace("'", "''")).append("'");
            }
            tuples.append(")");
        }
        return tuples.toString();
    }

    /**
     * Empty text, a zero id or number, an empty date or no value at all.
     */
    public static boolean isFieldEmpty(SqlTable table, int rowIndex, String fieldName) {
        Object value = table.getValue(rowIndex, fieldName);
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() == 0;
        }
        if (value instanceof Date) {
            return DateLib.isEmptyDate((Date) value);
        }
        return false;
    }

    /**
     * Copies the fields both tables have, except the ones that identify the record (id, hId,
     * beId, iRev, itemNo, ce01Module).
     */
    public static void copyRowExceptSys(int srcRow, SqlTable src, int tarRow, SqlTable tar) {
        for (String fieldName : src.getFieldsName()) {
            if (!isIn(fieldName, SYS_FIELDS) && tar.isFieldExist(fieldName)) {
                tar.setValue(tarRow, fieldName, src.getValue(srcRow, fieldName));
            }
        }
    }

    /**
     * The row's footerKey: a main footer row's own key, which its process rows carry in footerKey too (a material
     * row names it in fdFooterKey: PapdBase.getFooterKey).
     */
    public static String getFooterKey(SqlTable footer, int rowIndex) {
        return footer.getValueStr(rowIndex, "footerKey");
    }

    public static String getNdFooterKey(SqlTable footer, int rowIndex) {
        return getFooterKey(footer, rowIndex) + KEY_SEPARATOR + footer.getValueStr(rowIndex, "ndFooterKey");
    }

    public static String getRdFooterKey(SqlTable footer, int rowIndex) {
        return getNdFooterKey(footer, rowIndex) + KEY_SEPARATOR + footer.getValueStr(rowIndex, "rdFooterKey");
    }

    public static void genSubFooterkey(int rowIndex, SqlTable footer) {
        genSubFooterkey(rowIndex, footer, "footerKey");
    }

    public static void genNdFooterkey(int rowIndex, SqlTable footer) {
        genSubFooterkey(rowIndex, footer, "ndFooterKey");
    }

    public static void genRdFooterkey(int rowIndex, SqlTable footer) {
        genSubFooterkey(rowIndex, footer, "rdFooterKey");
    }

    /**
     * Gives a row without a key one that no other row of the table has: one more than the
     * largest numeric key of the column, left-padded to six characters as the stored keys are
     * ("     7"). A row that has a key keeps it.
     */
    public static void genSubFooterkey(int rowIndex, SqlTable footer, String keyField) {
        if (!footer.isFieldExist(keyField) || !footer.getValueStr(rowIndex, keyField).trim().isEmpty()) {
            return;
        }
        long maxKey = 0;
        for (int rec = 1; rec <= footer.size(); rec++) {
            String key = footer.getValueStr(rec, keyField).trim();
            if (key.matches("[0-9]{1,18}")) {
                maxKey = Math.max(maxKey, Long.parseLong(key));
            }
        }
        footer.setValue(rowIndex, keyField, StringLib.padl(String.valueOf(maxKey + 1), 6, ' '));
    }

    /**
     * The items, in the order their modules stand in moduleList; items that are not in it
     * follow in their own order. items is an array or a collection of module names.
     */
    public static List<String> orderModuleSet(Object items, List<String> moduleList) {
        List<String> names = new ArrayList<>();
        if (items instanceof String[]) {
            names.addAll(Arrays.asList((String[]) items));
        } else if (items instanceof Collection) {
            for (Object item : (Collection<?>) items) {
                names.add(String.valueOf(item));
            }
        }
        List<String> ordered = new ArrayList<>();
        if (moduleList != null) {
            for (String module : moduleList) {
                if (names.contains(module) && !ordered.contains(module)) {
                    ordered.add(module);
                }
            }
        }
        for (String name : names) {
            if (!ordered.contains(name)) {
                ordered.add(name);
            }
        }
        return ordered;
    }

    /**
     * A filter saved as JSON ({"mode":..,"criterias":[..]}) that holds no criteria.
     */
    public static boolean isEmptyFilter(String filterJson) {
        if (filterJson == null || filterJson.trim().isEmpty()) {
            return true;
        }
        JSONObject filter = JSON.parseObject(filterJson);
        if (filter == null) {
            return true;
        }
        JSONArray criterias = filter.getJSONArray("criterias");
        return criterias == null || criterias.isEmpty();
    }

    /**
     * Escapes the regular expression characters of the text, so that it can be both the pattern
     * and the replacement of String.replaceAll.
     */
    public static String getRegex(String text) {
        StringBuilder regex = new StringBuilder();
        for (char c : text.toCharArray()) {
            if ("\\^$.|?*+()[]{}".indexOf(c) >= 0) {
                regex.append('\\');
            }
            regex.append(c);
        }
        return regex.toString();
    }

    public static String getUDFAttFieldName(String attTypeCode) {
        return UdfAttributeUtil.getUDFAttFieldName(attTypeCode);
    }

    // ---------------------------------------------------------------- numbers, dates and words

    /**
     * "1,234.50" for (1234.5, 2): grouped, rounded half up.
     */
    public static String jmisNumericToString(double value, int decimal) {
        return jmisNumericToString(value, decimal, true);
    }

    public static String jmisNumericToString(double value, int decimal, boolean separated) {
        return jmisNumericToString(value, decimal, separated, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * roundMode is one of BigDecimal's ROUND_ constants.
     */
    public static String jmisNumericToString(double value, int decimal, boolean separated, int roundMode) {
        int places = Math.max(decimal, 0);
        BigDecimal rounded = new BigDecimal(Double.toString(value)).setScale(places, RoundingMode.valueOf(roundMode));
        StringBuilder pattern = new StringBuilder(separated ? "#,##0" : "0");
        if (places > 0) {
            pattern.append('.');
            for (int i = 0; i < places; i++) {
                pattern.append('0');
            }
        }
        DecimalFormat format = new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        return format.format(rounded);
    }

    public static String rep_amt_format(long beId, double value) {
        return jmisNumericToString(value, getAmtDecimal(beId));
    }

    /**
     * "Jan" to "Dec" for 1 to 12.
     */
    public static String jmisSimpleMonth(int month) {
        return EbiHandlerUtil.jmisSimpleMonth(month, false);
    }

    public static String getDefaultDateFormat() {
        return CawGlobal.getGlobalOption().getDateFormat();
    }

    public static String formatDate(Date date) {
        return DateLib.formatDate(date, getDefaultDateFormat());
    }

    /**
     * Telephone number for print: "+country area number", the empty parts left out; "" without
     * a number.
     */
    public static String genTel(String country, String area, String tel) {
        if (tel == null || tel.trim().isEmpty()) {
            return "";
        }
        StringBuilder display = new StringBuilder();
        if (country != null && !country.trim().isEmpty()) {
            String code = country.trim();
            display.append(code.startsWith("+") ? code : "+" + code).append(' ');
        }
        if (area != null && !area.trim().isEmpty()) {
            display.append(area.trim()).append(' ');
        }
        return display.append(tel.trim()).toString();
    }

    /**
     * An ISO 3166 country code such as "HK" or "us".
     */
    public static boolean isCountryCode(String code) {
        return code != null && Arrays.asList(Locale.getISOCountries()).contains(code.trim().toUpperCase());
    }

    private static final String[] EN_ONES = {"ZERO", "ONE", "TWO", "THREE", "FOUR", "FIVE", "SIX", "SEVEN",
            "EIGHT", "NINE", "TEN", "ELEVEN", "TWELVE", "THIRTEEN", "FOURTEEN", "FIFTEEN", "SIXTEEN",
            "SEVENTEEN", "EIGHTEEN", "NINETEEN"};
    private static final String[] EN_TENS = {"", "", "TWENTY", "THIRTY", "FORTY", "FIFTY", "SIXTY", "SEVENTY",
            "EIGHTY", "NINETY"};
    private static final String[] EN_SCALES = {"", " THOUSAND", " MILLION", " BILLION", " TRILLION"};

    /**
     * An amount in English words as a cheque writes it, rounded to cents:
     * 1234.56 gives "ONE THOUSAND TWO HUNDRED AND THIRTY-FOUR AND CENTS FIFTY-SIX".
     */
    public static String tranfn_e(double amount) {
        BigDecimal value = new BigDecimal(Double.toString(Math.abs(amount))).setScale(2, RoundingMode.HALF_UP);
        long dollars = value.longValue();
        int cents = value.subtract(BigDecimal.valueOf(dollars)).movePointRight(2).intValue();
        String words = dollars == 0 && cents > 0 ? "" : englishWords(dollars);
        if (cents > 0) {
            words = words.isEmpty() ? "CENTS " + englishWords(cents) : words + " AND CENTS " + englishWords(cents);
        }
        return words;
    }

    private static String englishWords(long number) {
        if (number == 0) {
            return EN_ONES[0];
        }
        List<String> groups = new ArrayList<>();
        int scale = 0;
        while (number > 0) {
            int group = (int) (number % 1000);
            if (group > 0) {
                String words = hundredsInWords(group);
                // "AND" joins a last group under a hundred to the higher groups: ONE THOUSAND AND FIVE.
                if (scale == 0 && group < 100 && number >= 1000) {
                    words = "AND " + words;
                }
                groups.add(0, words + EN_SCALES[scale]);
            }
            number /= 1000;
            scale++;
        }
        return String.join(" ", groups);
    }

    private static String hundredsInWords(int number) {
        StringBuilder words = new StringBuilder();
        if (number >= 100) {
            words.append(EN_ONES[number / 100]).append(" HUNDRED");
            number %= 100;
            if (number > 0) {
                words.append(" AND ");
            }
        }
        if (number >= 20) {
            words.append(EN_TENS[number / 10]);
            if (number % 10 > 0) {
                words.append('-').append(EN_ONES[number % 10]);
            }
        } else if (number > 0) {
            words.append(EN_ONES[number]);
        }
        return words.toString();
    }

    private static final String CN_DIGITS_TW = "零壹貳參肆伍陸柒捌玖";
    private static final String CN_DIGITS_CN = "零壹贰叁肆伍陆柒捌玖";

    /**
     * An amount in Chinese capital numerals, rounded to fen: 1234.56 gives
     * "壹仟貳佰參拾肆元伍角陸分" (simplified characters for the simplified Chinese language).
     * The caller adds 整 where no fen follows.
     */
    public static String tranfn_c(String lang, double amount) {
        boolean simplified = lang != null && (lang.equals(MessLib.sys_cn) || lang.toLowerCase().contains("cn"));
        String digits = simplified ? CN_DIGITS_CN : CN_DIGITS_TW;
        String[] units = {"", "拾", "佰", "仟"};
        String[] sections = simplified ? new String[]{"", "万", "亿", "万亿"} : new String[]{"", "萬", "億", "萬億"};

        BigDecimal value = new BigDecimal(Double.toString(Math.abs(amount))).setScale(2, RoundingMode.HALF_UP);
        long yuan = value.longValue();
        int fen = value.subtract(BigDecimal.valueOf(yuan)).movePointRight(2).intValue();
        int jiao = fen / 10;
        fen = fen % 10;

        StringBuilder result = new StringBuilder();
        if (yuan > 0) {
            String number = String.valueOf(yuan);
            boolean zeroPending = false;
            boolean sectionHasValue = false;
            for (int i = 0; i < number.length(); i++) {
                int pos = number.length() - 1 - i;
                int digit = number.charAt(i) - '0';
                if (digit == 0) {
                    zeroPending = true;
                } else {
                    // Zeros between two digits read as one 零, also across a section: 壹仟零壹.
                    if (zeroPending && result.length() > 0) {
                        result.append(digits.charAt(0));
                    }
                    zeroPending = false;
                    result.append(digits.charAt(digit)).append(units[pos % 4]);
                    sectionHasValue = true;
                }
                if (pos % 4 == 0 && pos > 0) {
                    if (sectionHasValue) {
                        result.append(sections[pos / 4]);
                    }
                    sectionHasValue = false;
                }
            }
            result.append('元');
        }
        if (jiao > 0) {
            result.append(digits.charAt(jiao)).append('角');
        } else if (fen > 0 && yuan > 0) {
            result.append(digits.charAt(0));
        }
        if (fen > 0) {
            result.append(digits.charAt(fen)).append('分');
        }
        if (result.length() == 0) {
            result.append(digits.charAt(0)).append('元');
        }
        return result.toString();
    }

    // ---------------------------------------------------------------- business entity settings

    /**
     * The befile row of the business entity, as ErpCacheLib caches it.
     */
    public static SqlTable getBeGlobalSetting(long beId) {
        return (SqlTable) CawCache.getObject("erp_beGlobalSetting", beId);
    }

    private static boolean getBeBoolean(long beId, String fieldName) {
        SqlTable beFile = getBeGlobalSetting(beId);
        return beFile != null && beFile.size() > 0 && beFile.isFieldExist(fieldName) && beFile.getBoolean(1, fieldName);
    }

    /**
     * A switch of the business entity's settings (befile), such as usePapd or enableBuyXGetY.
     */
    public static boolean isBePluginSettingEnabled(long beId, String settingName) {
        return getBeBoolean(beId, settingName);
    }

    public static Long getDomCurId(long beId) {
        SqlTable beFile = getBeGlobalSetting(beId);
        return beFile != null && beFile.size() > 0 ? beFile.getLong(1, "domCurId") : 0L;
    }

    public static Long getCoaSetId(long beId) {
        SqlTable beFile = getBeGlobalSetting(beId);
        return beFile != null && beFile.size() > 0 ? beFile.getLong(1, "coaSetId") : 0L;
    }

    /**
     * Decimal places of amounts: the business entity's amtDeci, 2 where it has none.
     */
    public static int getAmtDecimal(long beId) {
        SqlTable beFile = getBeGlobalSetting(beId);
        if (beFile != null && beFile.size() > 0 && beFile.isFieldExist("amtDeci")) {
            return beFile.getInteger(1, "amtDeci");
        }
        return 2;
    }

    public static boolean isAllowEditDomAmt(long beId) {
        return getBeBoolean(beId, "allowEditDomAmt");
    }

    public static boolean isEnabledGroupCo(long beId) {
        return getBeBoolean(beId, "enableGroupCo");
    }

    public static boolean isDefaultLoadGroupCo(long beId) {
        return isEnabledGroupCo(beId) && getBeBoolean(beId, "defaultLoadGroupCo");
    }

    /**
     * Dual units need the F flag and the business entity's enableDualUnit; the same for every
     * module of the entity.
     */
    public static boolean enableDualUnit(long beId, String moduleName) {
        return SFUtil.isFlagEnable("F") && getBeBoolean(beId, "enableDualUnit");
    }

    public static boolean enableCatchWeight(long beId, String moduleName) {
        return enableDualUnit(beId, moduleName) && getBeBoolean(beId, "enableCatchWeight");
    }

    /**
     * The goods-in-transit location of the business entity (id and code), if it has one.
     */
    public static SqlTable getGits(Long beId) {
        MacQuery query = new MacQuery();
        query.setQuery("select id, code from loc where isGits = 1 and beId = :beId order by id");
        query.addParam("beId", beId);
        return CawDs.getSqlResult(query);
    }

    public static long getGitsId(long beId) {
        SqlTable gits = getGits(beId);
        return gits != null && gits.size() > 0 ? gits.getLong(1, "id") : 0L;
    }

    /**
     * The cached globalsetting row (ErpCacheLib.reInitGlobalOption).
     */
    public static SqlTable getGlobalOption() {
        GlobalSetting gs = CawGlobal.getGlobalOption();
        return gs == null ? null : (SqlTable) CawCache.getObject("erp_globalSetting", gs.getId());
    }

    /**
     * The business entity's frozen settings: header, frozensetting and frozenfieldsetting.
     */
    @SuppressWarnings("unchecked")
    public static List<SqlTable> getFrozenSetting(long beId) {
        return (List<SqlTable>) CawCache.getObject("erp_frozenSetting", beId);
    }

    public static SqlTable getAccInfoCache(long accId) {
        return (SqlTable) CawCache.getObject("erp_accountInfo", accId);
    }

    /**
     * The mobile app setting of the transaction type, cached under its code.
     */
    public static SqlTable getMobileAppSetting(String tranType) {
        return (SqlTable) CawCache.getObject("erp_mobileApp", tranType);
    }

    /**
     * The barcode settings of erp_barcodeModule, one table of rows per module.
     */
    public static Map<String, SqlTable> getBarcodeModuleCache() {
        Map<String, SqlTable> barcodeMap = new HashMap<>();
        SqlTable barcodeModule = (SqlTable) CawCache.getObject("erp_barcodeModule", "erp_barcodeModule");
        if (barcodeModule != null) {
            for (int rec = 1; rec <= barcodeModule.size(); rec++) {
                String moduleName = barcodeModule.getValueStr(rec, "moduleName");
                SqlTable rows = barcodeMap.get(moduleName);
                if (rows == null) {
                    rows = barcodeModule.genEmptyTable();
                    barcodeMap.put(moduleName, rows);
                }
                SqlTableLib.copyRow(rec, barcodeModule, rows);
            }
        }
        return barcodeMap;
    }

    /**
     * Which analysis codes the business entity shows (aiCode to showUI); a code without a setting row of the entity is
     * not shown.
     */
    @SuppressWarnings("unchecked")
    public static Map<Integer, Boolean> getIfAICodeVisible(long beId) {
        Object visible = CawCache.getObject("erp_beShowAICode", beId);
        Map<Integer, Boolean> visibleMap = visible instanceof Map ? new HashMap<>((Map<Integer, Boolean>) visible) : new HashMap<>();
        for (int aiCode = 1; aiCode <= ErpStaticVar.AICode.numAICode; aiCode++) {
            visibleMap.putIfAbsent(aiCode, false);
        }
        return visibleMap;
    }

    /**
     * The lookup type of each analysis code ("1" to "30"): the module the code's setting takes
     * its values from, else its own analy module.
     */
    public static Map<String, String> getAllAILookupType() {
        Map<String, String> lookupTypes = new LinkedHashMap<>();
        for (int aiCode = 1; aiCode <= ErpStaticVar.AICode.numAICode; aiCode++) {
            String lookupType = "analy" + aiCode;
            SqlTable setting = (SqlTable) CawCache.getObject("ac_aiCodeSetting", (long) aiCode);
            if (setting != null && setting.size() > 0 && !setting.getValueStr(1, "source").isEmpty()) {
                lookupType = setting.getValueStr(1, "source");
            }
            lookupTypes.put(String.valueOf(aiCode), lookupType);
        }
        return lookupTypes;
    }

    /**
     * The message of the module an analysis code depends on, for the analyId column.
     */
    public static String getAiCodeDependMessCode(long dependAiCode) {
        SqlTable setting = (SqlTable) CawCache.getObject("ac_aiCodeSetting", dependAiCode);
        if (setting != null && setting.size() > 0) {
            Module module = CawGlobal.getModule(setting.getValueStr(1, "source"));
            if (module != null && module.getMess() != null && !module.getMess().isEmpty()) {
                return module.getMess();
            }
        }
        return "ce01_core.analyId";
    }

    // ---------------------------------------------------------------- accounting periods

    /**
     * One row with the monthly, weekly and user-defined period ids that hold the date (0 where
     * none does); no row when the business entity has no periods cached.
     */
    public static SqlTable getAccprdTable(long beId, Date date) {
        SqlTable table = new SqlTable();
        table.addField(new SqlTableField("monthlyPeriodId", Long.class));
        table.addField(new SqlTableField("weeklyPeriodId", Long.class));
        table.addField(new SqlTableField("udfPeriodId", Long.class));
        if (CawCache.getObject("erp_accPrd", beId) == null) {
            return table;
        }
        AccPeriodDto dto = SHOUtil.getAccprdDto(beId, date);
        int rec = table.addRow();
        table.setValue(rec, "monthlyPeriodId", dto == null ? 0L : dto.getMonthlyPeriodId());
        table.setValue(rec, "weeklyPeriodId", dto == null ? 0L : dto.getWeeklyPeriodId());
        table.setValue(rec, "udfPeriodId", dto == null ? 0L : dto.getUdfPeriodId());
        return table;
    }

    /**
     * The first day of the financial year that holds the date, in the main period type; the first
     * of January of the date's year when no period holds it.
     */
    public static Date getAccprdFirstDate(long beId, Date date) {
        SqlTable accPrd = AccPeriodUtil.getAccPrd(beId, AccPeriodUtil.getMainAccountPeriodType(beId));
        if (accPrd != null) {
            int finYear = 0;
            for (int rec = 1; rec <= accPrd.size() && finYear == 0; rec++) {
                if (!accPrd.getBoolean(rec, "isExtra") && !date.before((Date) accPrd.getValue(rec, "startDate"))
                        && !date.after((Date) accPrd.getValue(rec, "endDate"))) {
                    finYear = accPrd.getInteger(rec, "finYear");
                }
            }
            Date firstDate = null;
            for (int rec = 1; rec <= accPrd.size(); rec++) {
                Date startDate = (Date) accPrd.getValue(rec, "startDate");
                if (finYear != 0 && accPrd.getInteger(rec, "finYear") == finYear
                        && (firstDate == null || startDate.before(firstDate))) {
                    firstDate = startDate;
                }
            }
            if (firstDate != null) {
                return firstDate;
            }
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(cal.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * The last day the business entity's accounting periods reach; null without periods.
     */
    public static Date getAccprdLastDate(long beId) {
        SqlTable accPrd = (SqlTable) CawCache.getObject("erp_accPrd", beId);
        Date lastDate = null;
        if (accPrd != null) {
            for (int rec = 1; rec <= accPrd.size(); rec++) {
                Date endDate = (Date) accPrd.getValue(rec, "endDate");
                if (endDate != null && (lastDate == null || endDate.after(lastDate))) {
                    lastDate = endDate;
                }
            }
        }
        return lastDate;
    }

    // ---------------------------------------------------------------- accounts

    /**
     * Account flags that cannot be set together, as ChaccChecker rejects them: an exchange
     * adjustment or profit and loss account is no bank, cash, revalued, corresponding or foreign
     * currency account, and a revalued account is no corresponding account.
     */
    private static final Map<String, String[]> ACC_TYPE_CONFLICTS = new HashMap<>();

    static {
        ACC_TYPE_CONFLICTS.put("adjExAcc", new String[]{"bankAcc", "cashAcc", "profitLoss", "needReval", "isCorrAccAP", "isCorrAccAR", "curId"});
        ACC_TYPE_CONFLICTS.put("profitLoss", new String[]{"bankAcc", "cashAcc", "adjExAcc", "needReval", "isCorrAccAP", "isCorrAccAR", "curId"});
        ACC_TYPE_CONFLICTS.put("needReval", new String[]{"isCorrAccAP", "isCorrAccAR", "adjExAcc", "profitLoss"});
        for (String field : new String[]{"bankAcc", "cashAcc", "curId"}) {
            ACC_TYPE_CONFLICTS.put(field, new String[]{"adjExAcc", "profitLoss"});
        }
        for (String field : new String[]{"isCorrAccAP", "isCorrAccAR"}) {
            ACC_TYPE_CONFLICTS.put(field, new String[]{"adjExAcc", "profitLoss", "needReval"});
        }
    }

    private static boolean isAccTypeSet(SqlTable account, int rowIndex, String field) {
        if (!account.isFieldExist(field)) {
            return false;
        }
        return field.equals("curId") ? account.getLong(rowIndex, field) != 0 : account.getBoolean(rowIndex, field);
    }

    /**
     * A flag is disabled while a flag it cannot go with is set; the nature of an account under a
     * parent follows the parent.
     */
    public static boolean isAccTypeDisable(SqlTable account, int rowIndex, String field) {
        if (field.equals("accNatureId")) {
            return account.isFieldExist("upLvlAccId") && account.getLong(rowIndex, "upLvlAccId") != 0;
        }
        String[] conflicts = ACC_TYPE_CONFLICTS.get(field);
        if (conflicts != null) {
            for (String conflict : conflicts) {
                if (isAccTypeSet(account, rowIndex, conflict)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * After a flag is set, clears the flags it cannot go with; after the parent changes, takes
     * its nature.
     */
    public static void updateAccTypeSetting(SqlTable account, Integer rowIndex, String field) {
        if (field.equals("upLvlAccId")) {
            long parentId = account.getLong(rowIndex, "upLvlAccId");
            SqlTable parent = parentId == 0 ? null : getAccInfoCache(parentId);
            if (parent != null && parent.size() > 0 && account.isFieldExist("accNatureId")) {
                account.setValue(rowIndex, "accNatureId", parent.getLong(1, "accNatureId"));
            }
            return;
        }
        String[] conflicts = ACC_TYPE_CONFLICTS.get(field);
        if (conflicts == null || !isAccTypeSet(account, rowIndex, field)) {
            return;
        }
        for (String conflict : conflicts) {
            if (account.isFieldExist(conflict)) {
                account.setValue(rowIndex, conflict, conflict.equals("curId") ? (Object) 0L : Boolean.FALSE);
            }
        }
    }

    // ---------------------------------------------------------------- modules and applications

    /**
     * Whether the application is installed in this program.
     */
    public static boolean getFlag(String appName) {
        return appName != null && AppManager.getApp(appName) != null;
    }

    /**
     * The module a menu opens.
     */
    public static String getModuleName(String menuCode) {
        if (menuCode == null || menuCode.isEmpty()) {
            return "";
        }
        MenuItemConfig menu = CawGlobal.getNavMenu(menuCode);
        if (menu != null && menu.getModule() != null && !menu.getModule().isEmpty()) {
            return menu.getModule();
        }
        return CawGlobal.getModule(menuCode) != null ? menuCode : "";
    }

    /**
     * The first menu that opens the module (the role rights are kept by menu code), or the module's name.
     */
    public static String getMenuCode(String moduleName) {
        List<String> menus = CawGlobal.getUdfMenu().getMenus(moduleName);
        return menus.isEmpty() ? moduleName : menus.get(0);
    }

    /**
     * All modules, in the order of the navigation menus, then those no menu opens.
     */
    public static List<String> getModuleList() {
        List<String> modules = new ArrayList<>();
        for (String key : CawGlobal.getUdfMenu().getMenuKeys()) {
            MenuItemConfig menu = CawGlobal.getNavMenu(key);
            if (menu != null && menu.getModule() != null && !menu.getModule().isEmpty()
                    && !modules.contains(menu.getModule()) && CawGlobal.getModule(menu.getModule()) != null) {
                modules.add(menu.getModule());
            }
        }
        if (CawCache.isCacheExist("moduleCache")) {
            for (Object key : CawCache.getCache("moduleCache").getKeys()) {
                if (!modules.contains(String.valueOf(key))) {
                    modules.add(String.valueOf(key));
                }
            }
        }
        return modules;
    }

    /**
     * The modules whose parameter has the value, in module list order, e.g. tradeType = sales.
     */
    public static Map<String, Object> getPreSettingModule(String paramName, String paramValue) {
        Map<String, Object> modules = new LinkedHashMap<>();
        for (String moduleName : getModuleList()) {
            Module module = CawGlobal.getModule(moduleName);
            if (module != null && paramValue != null && paramValue.equals(ConvertLib.toString(module.getParam().get(paramName)))) {
                modules.put(moduleName, module);
            }
        }
        return modules;
    }

    private static String getModuleApp(String moduleName) {
        if (moduleName == null) {
            return null;
        }
        Module module = CawGlobal.getModule(moduleName);
        // A user-defined copy of a module ("so@abc") belongs to the application of its module.
        if (module == null && moduleName.contains("@")) {
            module = CawGlobal.getModule(moduleName.substring(0, moduleName.indexOf('@')));
        }
        return module == null ? null : module.getApp();
    }

    /**
     * The module is one of the application's or of an application built on it (module.xml names
     * each application's bases), or a user-defined copy of one.
     */
    public static boolean matchAppModule(String moduleName, String appName) {
        return AppManager.isBuiltOn(getModuleApp(moduleName), appName);
    }

    /**
     * The module itself is registered under the application.
     */
    public static boolean matchAppModuleItself(String moduleName, String appName) {
        Module module = moduleName == null ? null : CawGlobal.getModule(moduleName);
        return module != null && appName.equals(module.getApp());
    }

    /**
     * The module depends on the application: it is one of its modules, or one of an application
     * built on it, named after it (ce01_trdgac on ce01_trdg).
     */
    public static boolean matchAppDependence(String moduleName, String appName) {
        String app = getModuleApp(moduleName);
        return app != null && app.startsWith(appName);
    }

    /**
     * The modules registered under the application.
     */
    public static Set<String> getAppModule(String appName) {
        Set<String> modules = new LinkedHashSet<>();
        for (String moduleName : getModuleList()) {
            if (matchAppModuleItself(moduleName, appName)) {
                modules.add(moduleName);
            }
        }
        return modules;
    }

    /**
     * The modules that depend on the application; every application is built on the platform
     * ("caw"), so for it all modules.
     */
    public static Set<String> getAllModule(String appName) {
        Set<String> modules = new LinkedHashSet<>();
        for (String moduleName : getModuleList()) {
            if (PLATFORM_APP.equals(appName) ? getModuleApp(moduleName) != null : matchAppDependence(moduleName, appName)) {
                modules.add(moduleName);
            }
        }
        return modules;
    }

    public static boolean isAllowUDFAttribute(String moduleName) {
        Module module = CawGlobal.getModule(moduleName);
        return module != null && module.getParam().containsKey("allowAttSet");
    }

    /**
     * A user-defined editor menu.
     */
    public static boolean isUdfEditor(String menuCode) {
        MenuItemConfig menu = menuCode == null ? null : CawGlobal.getNavMenu(menuCode);
        if (menu != null) {
            return menu.isUdf();
        }
        Module module = menuCode == null ? null : CawGlobal.getModule(menuCode);
        return module != null && module.isUdfEditor();
    }

    public static boolean isFieldRequired(String tableName, String fieldName) {
        DdTable table = CawGlobal.getDDTable(tableName);
        DdColumn column = table == null ? null : table.getColumn().get(fieldName);
        return column != null && column.isRequired();
    }

    public static DdColumn getDdColumn(DdTable table, String fieldName) {
        return RootUtil.getDdColumn(table, fieldName);
    }

    public static SqlTable getColumnList(boolean incI18nField, List<String> tableList, List<String> skipColList,
                                         Map<String, List<String>> skipTableMap, List<String> selList) {
        return RootUtil.getColumnList(incI18nField, tableList, skipColList, skipTableMap, selList);
    }

    /**
     * getColumnList with the selected columns given per table.
     */
    public static SqlTable getTableColumnList(boolean incI18nField, List<String> tableList, List<String> skipColList,
                                              Map<String, List<String>> skipTableMap, Map<String, List<String>> selTableMap) {
        List<String> selList = null;
        if (selTableMap != null) {
            selList = new ArrayList<>();
            for (Map.Entry<String, List<String>> entry : selTableMap.entrySet()) {
                for (String column : entry.getValue()) {
                    selList.add(RootUtil.getSelColName(entry.getKey(), column));
                }
            }
        }
        return RootUtil.getColumnList(incI18nField, tableList, skipColList, skipTableMap, selList);
    }

    /**
     * Whether a module's records are kept apart per business entity; they are unless its share
     * control says otherwise.
     */
    public static boolean isBESeparate(String moduleName) {
        return SHOUtil.isBESeparate(moduleName);
    }

    /**
     * Whether a lookup shows only the records of the current business entity: its module uses
     * business entities and keeps them apart.
     */
    public static boolean isStSerchCheckBE(String lookupType) {
        StSearchInfo info = lookupType == null ? null : CawGlobal.getSearchInfo(lookupType);
        if (info == null) {
            return false;
        }
        String moduleName = info.getAccessModule() == null || info.getAccessModule().isEmpty() ? lookupType : info.getAccessModule();
        Module module = CawGlobal.getModule(moduleName);
        return module != null && module.isUseBe() && isBESeparate(moduleName);
    }

    public static <T> List<T> getAllImplClassInstance(String className, Class<T> clazz) {
        return getAllImplClassInstance(className, clazz, true);
    }

    public static <T> List<T> getAllImplClassInstance(String className, Class<T> clazz, boolean cache) {
        return MacInterface.getInstance().getAllImplClassInstance(className, clazz, cache);
    }

    // ---------------------------------------------------------------- user

    private static SqlTable getUserOption() {
        UserDto user = CawContext.getUser();
        return user == null ? null : (SqlTable) CawCache.getObject("erp_userOption", user.getUid());
    }

    public static boolean isSuperUser() {
        UserDto user = CawContext.getUser();
        return user != null && user.isAdmin();
    }

    /**
     * The user's first default business entity; 0 without one.
     */
    public static long getDefBeId() {
        UserDto user = CawContext.getUser();
        if (user == null) {
            return 0L;
        }
        UserSettingDto setting = UserLib.getSetting(user.getUid());
        if (setting != null && setting.getDefBeIds() != null && !setting.getDefBeIds().isEmpty()) {
            return ConvertLib.toLong(setting.getDefBeIds().get(0));
        }
        return 0L;
    }

    public static long getDefStaffId() {
        SqlTable option = getUserOption();
        return option != null && option.size() > 0 ? option.getLong(1, "defStaffId") : 0L;
    }

    /**
     * New records take the user's default staff when the user has one.
     */
    public static boolean isUseDefStaff() {
        return getDefStaffId() != 0;
    }

    /**
     * The staff of a record may be changed unless the user's option fixes it to the default
     * staff.
     */
    public static boolean isEditStaff() {
        SqlTable option = getUserOption();
        if (option == null || option.size() == 0 || option.getLong(1, "defStaffId") == 0) {
            return true;
        }
        return option.getBoolean(1, "editStaff");
    }

    /**
     * The language key of the user, else the system's default one.
     */
    public static String getI18nLang() {
        UserDto user = CawContext.getUser();
        if (user != null && user.getLang() != null && !user.getLang().isEmpty()) {
            return user.getLang();
        }
        MessInfo info = MessLib.getMessInfo();
        return info == null ? MessLib.sys_en : info.getDefLangKey();
    }

    /**
     * The language key given (a report's language), else the user's.
     */
    public static String getI18nLang(String langCode) {
        return langCode == null || langCode.isEmpty() ? getI18nLang() : langCode;
    }

    public static String getCacheLang() {
        return getI18nLang();
    }

    /**
     * The locale of the user's language, for country and currency names.
     */
    public static Locale getCurISOLang() {
        String langKey = getI18nLang();
        MessInfo info = MessLib.getMessInfo();
        MyMessLang lang = info == null ? null : info.getLangs().get(langKey);
        String tag = lang != null && lang.getLang() != null && !lang.getLang().isEmpty() ? lang.getLang() : langKey;
        Locale locale = tag == null ? Locale.ENGLISH : Locale.forLanguageTag(tag.replace('_', '-'));
        return locale.getLanguage().isEmpty() ? Locale.ENGLISH : locale;
    }

    /**
     * Whether the lookup already holds the record, without reading it.
     */
    public static boolean containsDtoKey(String lookupType, long id) {
        return StLookupLib.containsDto(lookupType, id);
    }

    // ---------------------------------------------------------------- lookups and messages

    private static final String[] DTO_SUFFIXS = {"id", "code", "desc"};

    /**
     * A currency lookup shows its code and symbol.
     */
    public static String[] getCurSuffixs() {
        return new String[]{"id", "code", "sym"};
    }

    public static StLookupDto genLookupDto(boolean isFooter, SqlTable table, int rowIndex, String prefix) {
        return genLookupDto(isFooter, table, rowIndex, prefix, DTO_SUFFIXS);
    }

    /**
     * The lookup entry of a row: id, code and description from the columns prefix + suffix
     * (suffixs name the id, code and description columns). A prefix that names a relation,
     * such as "ven", stands for "ven.".
     */
    public static StLookupDto genLookupDto(boolean isFooter, SqlTable table, int rowIndex, String prefix, String[] suffixs) {
        String myPrefix = prefix == null ? "" : prefix;
        if (!myPrefix.isEmpty() && !myPrefix.endsWith(".") && !myPrefix.endsWith("_")) {
            myPrefix = myPrefix + ".";
        }
        StLookupDto dto = new StLookupDto();
        String idField = myPrefix + suffixs[0];
        dto.setId(table.isFieldExist(idField) ? table.getLong(rowIndex, idField) : 0L);
        if (suffixs.length > 1 && table.isFieldExist(myPrefix + suffixs[1])) {
            dto.setCode(table.getValueStr(rowIndex, myPrefix + suffixs[1]));
        }
        if (suffixs.length > 2 && table.isFieldExist(myPrefix + suffixs[2])) {
            dto.setDesc(table.getValueStr(rowIndex, myPrefix + suffixs[2]));
        }
        return dto;
    }

    /**
     * The message code of an approval status.
     */
    public static String getApvStatus(String status) {
        if ("Y".equals(status)) return "wf.approved";
        if ("R".equals(status)) return "wf.rejected";
        if ("I".equals(status)) return "wf.inprogress";
        if ("N".equals(status)) return "wf.toStart";
        return "";
    }

    /**
     * A message that shows a table: the rows and their columns travel as the message's JSON, as
     * the table message dialog reads them.
     */
    public static CheckMsg getTableMsg(long beId, boolean pass, String messCode, SqlTable table, List<BrowseItem> browseItems) {
        CheckMsg msg = new CheckMsg();
        msg.setPass(pass);
        msg.setType(pass ? MsgType.Warning : MsgType.Error);
        msg.setInfo(CawGlobal.getMess(messCode));
        msg.setInfo_desc(CawGlobal.getMess(messCode));
        CoreTableMessChkResult result = new CoreTableMessChkResult();
        result.setBeId(beId);
        result.setShowTable(table);
        result.setBrowseItems(browseItems);
        msg.setJsonStr(JSON.toJSONString(result));
        return msg;
    }

    /**
     * The table fkCheck.xml and the business flows fill with the references to check.
     */
    public static SqlTable genEmptyFkCheck() {
        SqlTable check = new SqlTable();
        check.addField(new SqlTableField("chkUsed", Boolean.class));
        for (String field : new String[]{"checkId", "srcTable", "refTable", "chkKeyCol", "refKeyCol",
                "refKeyColShowConfig", "keyField", "chkField", "refField", "chkCond", "refCond",
                "refMainTable", "refMainKeyCol", "refMainField", "refMainCond", "chkMess"}) {
            check.addField(new SqlTableField(field, String.class));
        }
        return check;
    }

    /**
     * The columns that show a referencing record: its module, code, product and lot.
     */
    public static List<BrowseItem> getFkCheckDefaultBrowseItems() {
        List<BrowseItem> items = new ArrayList<>();
        items.add(new BrowseItem("tranMess", "cawMess", "moduleName", ""));
        items.add(new BrowseItem("tranCode", "cawText", "ce01_core.tranCode", "char30"));
        items.add(new BrowseItem("proId", "cawLookup", "ce01_core.pro", "pro"));
        items.add(new BrowseItem("lot", "cawText", "ce01_trdg.lot", "char30"));
        return items;
    }

    // ---------------------------------------------------------------- multi-flow and access

    private static boolean hasNextFlow(SqlTable flowTable) {
        if (flowTable != null && flowTable.isFieldExist("flowId")) {
            for (int rec = 1; rec <= flowTable.size(); rec++) {
                if (flowTable.getLong(rec, "flowId") > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isFromMultiFlow(SqlTable mainData) {
        return mainData.isFieldExist("multiFlowSrcId") && mainData.getLong(1, "multiFlowSrcId") > 0
                || mainData.isFieldExist("multiFlowSrcModule") && !mainData.getValueStr(1, "multiFlowSrcModule").isEmpty();
    }

    /**
     * A document a multi-flow generated that starts no further flow.
     */
    public static boolean isLastMultiFlowTran(SqlTable mainData, SqlTable flowTable) {
        return isFromMultiFlow(mainData) && !hasNextFlow(flowTable);
    }

    /**
     * A document a multi-flow generated that starts further flows.
     */
    public static boolean isMidMultiFlowTran(SqlTable mainData, SqlTable flowTable) {
        return isFromMultiFlow(mainData) && hasNextFlow(flowTable);
    }

    private static Set<String> getAccessKeys(SqlTable list) {
        Set<String> keys = new HashSet<>();
        if (list != null) {
            for (int rec = 1; rec <= list.size(); rec++) {
                keys.add((list.isFieldExist("roleId") ? list.getLong(rec, "roleId") : 0L) + "/"
                        + (list.isFieldExist("userId") ? list.getLong(rec, "userId") : 0L));
            }
        }
        return keys;
    }

    /**
     * Whether the access control of a record changed: the switch, or the roles and users of its
     * white or black list.
     */
    public static boolean isRoleChanged(String moduleName, boolean oldUseAccess, boolean newUseAccess,
                                        SqlTable oldWhiteList, SqlTable newWhiteList, SqlTable oldBlackList, SqlTable newBlackList) {
        return oldUseAccess != newUseAccess
                || !getAccessKeys(oldWhiteList).equals(getAccessKeys(newWhiteList))
                || !getAccessKeys(oldBlackList).equals(getAccessKeys(newBlackList));
    }

    /**
     * Unused deposits are offered oldest first.
     */
    public static SortField getUnusedDepoSortField(Long beId) {
        SortField sortField = new SortField();
        sortField.setFieldName("tDate");
        sortField.setAscending(true);
        return sortField;
    }

    /**
     * Orders the deposits by date, then document code and lot where the table has them.
     */
    public static SqlTable defSortUnusedDepo(Long beId, SqlTable unusedDepo) {
        if (unusedDepo == null) {
            return null;
        }
        List<SortField> sortFields = new ArrayList<>();
        sortFields.add(getUnusedDepoSortField(beId));
        for (String fieldName : new String[]{"sTranCode", "lot"}) {
            if (unusedDepo.isFieldExist(fieldName)) {
                SortField sortField = new SortField();
                sortField.setFieldName(fieldName);
                sortField.setAscending(true);
                sortFields.add(sortField);
            }
        }
        SqlTableLib.sort(sortFields, unusedDepo);
        return unusedDepo;
    }

    /**
     * Date columns without a value get the empty date, as the database keeps them.
     */
    public static void setDefDate(String tableName, SqlTable table) {
        for (SqlTableField field : table.getFields()) {
            if (Date.class.isAssignableFrom(field.getFieldClass())) {
                for (int rec = 1; rec <= table.size(); rec++) {
                    if (table.getValue(rec, field.getName()) == null) {
                        table.setValue(rec, field.getName(), DateLib.getEmptyTime());
                    }
                }
            }
        }
    }

    /**
     * Drops the cached lookup entry of the attribute type, so that it is read again.
     */
    public static void resetAttType(long attTypeId) {
        if (attTypeId > 0) {
            StLookupLib.removeDto("attType", attTypeId);
        }
    }

    // ---------------------------------------------------------------- multi-language fields

    private static JSONObject getI18nJson(SqlTable table, int rowIndex) {
        if (table.isFieldExist(MessLib.i18nField)) {
            String json = table.getValueStr(rowIndex, MessLib.i18nField);
            if (!json.isEmpty()) {
                JSONObject i18n = JSON.parseObject(json);
                if (i18n != null) {
                    return i18n;
                }
            }
        }
        return new JSONObject();
    }

    public static String getI18nValueStr(SqlTable table, String tableName, int rowIndex, String fieldName) {
        return getI18nValueStr(table, tableName, rowIndex, "", fieldName);
    }

    public static String getI18nValueStr(SqlTable table, String tableName, int rowIndex, String srcFieldName, String fieldName) {
        return getI18nValueStr(table, tableName, rowIndex, srcFieldName, fieldName, getCacheLang());
    }

    /**
     * The field's text in the language: the column srcFieldName (or fieldName) holds the text of
     * the record's own language, the i18nField JSON the others ("desc_en").
     */
    public static String getI18nValueStr(SqlTable table, String tableName, int rowIndex, String srcFieldName, String fieldName, Object lang) {
        String column = srcFieldName == null || srcFieldName.isEmpty() ? fieldName : srcFieldName;
        String myLang = ConvertLib.toString(lang);
        if (myLang.isEmpty()) {
            myLang = getCacheLang();
        }
        if (MessLib.isUseI18n(tableName, fieldName)) {
            if (myLang.equals(getCacheLang()) && table.isFieldExist(column + "__lang")) {
                return table.getValueStr(rowIndex, column + "__lang");
            }
            String langColumn = fieldName + "_" + myLang;
            if (table.isFieldExist(langColumn) && !table.getValueStr(rowIndex, langColumn).isEmpty()) {
                return table.getValueStr(rowIndex, langColumn);
            }
            String text = getI18nJson(table, rowIndex).getString(langColumn);
            if (text != null && !text.isEmpty()) {
                return text;
            }
        }
        return table.isFieldExist(column) ? table.getValueStr(rowIndex, column) : "";
    }

    public static void setI18nValueStr(SqlTable table, String tableName, int rowIndex, String fieldName, String value) {
        setI18nValueStr(table, tableName, rowIndex, fieldName, value, true);
    }

    /**
     * Sets the field's text, for every language or only the user's.
     */
    public static void setI18nValueStr(SqlTable table, String tableName, int rowIndex, String fieldName, String value, boolean allLang) {
        table.setValue(rowIndex, fieldName, value);
        if (!MessLib.isUseI18n(tableName, fieldName)) {
            return;
        }
        String curLang = getCacheLang();
        for (MyMessLang lang : MessLib.getMessInfo().getI18nLangList()) {
            String langColumn = fieldName + "_" + lang.getKey();
            if ((allLang || lang.getKey().equals(curLang)) && table.isFieldExist(langColumn)) {
                table.setValue(rowIndex, langColumn, value);
            }
        }
    }

    /**
     * Adds a column per language (desc_en) for each multi-language field and fills it from the
     * row's i18nField JSON.
     */
    public static void createI18InfoField(SqlTable table, String tableName) {
        if (table == null || !table.isFieldExist(MessLib.i18nField)) {
            return;
        }
        List<MyMessLang> langs = MessLib.getMessInfo().getI18nLangList();
        for (String fieldName : new ArrayList<>(table.getFieldsName())) {
            if (MessLib.isUseI18n(tableName, fieldName)) {
                for (MyMessLang lang : langs) {
                    if (!table.isFieldExist(fieldName + "_" + lang.getKey())) {
                        table.addField(new SqlTableField(fieldName + "_" + lang.getKey(), String.class));
                    }
                }
            }
        }
        for (int rec = 1; rec <= table.size(); rec++) {
            JSONObject i18n = getI18nJson(table, rec);
            for (Map.Entry<String, Object> entry : i18n.entrySet()) {
                if (table.isFieldExist(entry.getKey())) {
                    table.setString(rec, entry.getKey(), ConvertLib.toString(entry.getValue()));
                }
            }
        }
    }

    /**
     * Writes the language columns of the multi-language fields back into each row's i18nField
     * JSON.
     */
    public static void saveI18InfoField(SqlTable table, String tableName) {
        if (table == null || !table.isFieldExist(MessLib.i18nField)) {
            return;
        }
        List<MyMessLang> langs = MessLib.getMessInfo().getI18nLangList();
        for (int rec = 1; rec <= table.size(); rec++) {
            JSONObject i18n = getI18nJson(table, rec);
            for (String fieldName : table.getFieldsName()) {
                if (MessLib.isUseI18n(tableName, fieldName)) {
                    for (MyMessLang lang : langs) {
                        String langColumn = fieldName + "_" + lang.getKey();
                        if (table.isFieldExist(langColumn)) {
                            i18n.put(langColumn, table.getValueStr(rec, langColumn));
                        }
                    }
                }
            }
            table.setString(rec, MessLib.i18nField, i18n.toJSONString());
        }
    }

    /**
     * The SQL literal of a row's i18nField JSON, with the language columns of the fields.
     */
    public static String getI18nFieldInsertSql(String tableName, SqlTable table, int rowIndex, String[] fields) {
        JSONObject i18n = getI18nJson(table, rowIndex);
        MessInfo info = MessLib.getMessInfo();
        for (String fieldName : fields) {
            if (MessLib.isUseI18n(tableName, fieldName) && info != null) {
                for (MyMessLang lang : info.getI18nLangList()) {
                    String langColumn = fieldName + "_" + lang.getKey();
                    if (table.isFieldExist(langColumn)) {
                        i18n.put(langColumn, table.getValueStr(rowIndex, langColumn));
                    }
                }
            }
        }
        return "'" + i18n.toJSONString().replace("\\", "\\\\").replace("'", "''") + "'";
    }

    public static void setI18nTextFieldValue(SqlTable entity, SqlTable source, String sourceTableName, String sourceColName,
                                             String targetTableName, String colName, int entityIndex, int sourceIndex,
                                             boolean needSetColValue, String sourceColNamePrefix) {
        SHOUtil.setI18nTextFieldValue(entity, source, sourceTableName, sourceColName, targetTableName, colName,
                entityIndex, sourceIndex, needSetColValue, sourceColNamePrefix);
    }
}
