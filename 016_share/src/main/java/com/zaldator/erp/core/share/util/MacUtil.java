package com.zaldator.erp.core.share.util;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.sort.SortField;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.entity.BrowseItem;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MacUtil {

    public static boolean getFlag(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static SqlTable defSortUnusedDepo(Long arg0, SqlTable arg1) {
        throw new UnsupportedOperationException();
    }

    public static Object getI18nFieldInsertSql(String arg0, SqlTable arg1, int arg2, String[] arg3) {
        throw new UnsupportedOperationException();
    }

    public static SqlTable getMobileAppSetting(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isCountryCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean matchAppModule(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static void setI18nValueStr(SqlTable arg0, String arg1, int arg2, String arg3, String arg4) {
        throw new UnsupportedOperationException();
    }

    public static void setI18nValueStr(SqlTable arg0, String arg1, int arg2, String arg3, String arg4, boolean arg5) {
        throw new UnsupportedOperationException();
    }

    public static String getAiCodeDependMessCode(long arg0) {
        throw new UnsupportedOperationException();
    }

    public static Map<String,Object> getPreSettingModule(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static DdColumn getDdColumn(DdTable arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static SortField getUnusedDepoSortField(Long arg0) {
        throw new UnsupportedOperationException();
    }

    public static SqlTable getAccInfoCache(long arg0) {
        throw new UnsupportedOperationException();
    }

    public static SqlTable genEmptyFkCheck() {
        throw new UnsupportedOperationException();
    }

    public static String getI18nValueStr(SqlTable arg0, String arg1, int arg2, String arg3) {
        throw new UnsupportedOperationException();
    }

    public static String getI18nValueStr(SqlTable arg0, String arg1, int arg2, String arg3, String arg4) {
        throw new UnsupportedOperationException();
    }

    public static String getDefaultDateFormat() {
        throw new UnsupportedOperationException();
    }

    public static String getI18nValueStr(SqlTable arg0, String arg1, int arg2, String arg3, String arg4, Object arg5) {
        throw new UnsupportedOperationException();
    }

    public static String getKeyStr(SqlTable arg0, int arg1, String[] arg2) {
        throw new UnsupportedOperationException();
    }

    public static List<SqlTable> getFrozenSetting(long arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isAccTypeDisable(SqlTable arg0, int arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public static Date getAccprdFirstDate(long arg0, Date arg1) {
        throw new UnsupportedOperationException();
    }

    public static String getCacheLang() {
        throw new UnsupportedOperationException();
    }

    public static SqlTable getTableColumnList(boolean arg0, List<String> arg1, List<String> arg2, Map<String,List<String>> arg3, Map<String,List<String>> arg4) {
        throw new UnsupportedOperationException();
    }

    public static StLookupDto genLookupDto(boolean arg0, SqlTable arg1, int arg2, String arg3) {
        throw new UnsupportedOperationException();
    }

    public static StLookupDto genLookupDto(boolean arg0, SqlTable arg1, int arg2, String arg3, String[] arg4) {
        throw new UnsupportedOperationException();
    }

    public static Object jmisSimpleMonth(int arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isStSerchCheckBE(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static String tranfn_c(String arg0, double arg1) {
        throw new UnsupportedOperationException();
    }

    public static String getIndexStr(SqlTable arg0, int arg1, Serializable arg2) {
        throw new UnsupportedOperationException();
    }

    public static List<String> getModuleList() {
        throw new UnsupportedOperationException();
    }

    public static long getDefStaffId() {
        throw new UnsupportedOperationException();
    }

    public static String getIndexStr(SqlTable arg0, int arg1, String arg2, String arg3) {
        throw new UnsupportedOperationException();
    }

    public static String getUDFAttFieldName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isFieldRequired(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean isLastMultiFlowTran(SqlTable arg0, SqlTable arg1) {
        throw new UnsupportedOperationException();
    }

    public static String genTel(String arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public static Set<String> getAppModule(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static Long getDomCurId(long arg0) {
        throw new UnsupportedOperationException();
    }

    public static String getFooterKey(SqlTable arg0, int arg1) {
        throw new UnsupportedOperationException();
    }

    public static SqlTable getGlobalOption() {
        throw new UnsupportedOperationException();
    }

    public static String jmisNumericToString(double arg0, int arg1) {
        throw new UnsupportedOperationException();
    }

    public static void saveI18InfoField(SqlTable arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static Map<String,SqlTable> getBarcodeModuleCache() {
        throw new UnsupportedOperationException();
    }

    public static Date getAccprdLastDate(long arg0) {
        throw new UnsupportedOperationException();
    }

    public static String jmisNumericToString(double arg0, int arg1, boolean arg2, int arg3) {
        throw new UnsupportedOperationException();
    }

    public static String getIdByComma(SqlTable arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static String jmisNumericToString(double arg0, int arg1, boolean arg2) {
        throw new UnsupportedOperationException();
    }

    public static boolean isUseDefStaff() {
        throw new UnsupportedOperationException();
    }

    public static boolean containsDtoKey(String arg0, long arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean enableDualUnit(long arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean isMidMultiFlowTran(SqlTable arg0, SqlTable arg1) {
        throw new UnsupportedOperationException();
    }

    public static List<BrowseItem> getFkCheckDefaultBrowseItems() {
        throw new UnsupportedOperationException();
    }

    public static boolean isIn(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8, String arg9, String arg10, String arg11, String arg12, String arg13, String arg14, String arg15, String arg16, String arg17, String arg18, String arg19, String arg20, String arg21, String arg22, String arg23, String arg24, String arg25, String arg26, String arg27, String arg28, String arg29, String arg30, String arg31, String arg32, String arg33) {
        throw new UnsupportedOperationException();
    }

    public static List<String> orderModuleSet(Object arg0, List<String> arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean isAIField(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean enableCatchWeight(long arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static CheckMsg getTableMsg(long arg0, boolean arg1, String arg2, SqlTable arg3, List<BrowseItem> arg4) {
        throw new UnsupportedOperationException();
    }

    public static String[] getCurSuffixs() {
        throw new UnsupportedOperationException();
    }

    public static boolean isAllowUDFAttribute(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static long getGitsId(long arg0) {
        throw new UnsupportedOperationException();
    }

    public static String getModuleName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isUdfEditor(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static String getNdFooterKey(SqlTable arg0, int arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean isFieldEmpty(SqlTable arg0, int arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public static void setDefDate(String arg0, SqlTable arg1) {
        throw new UnsupportedOperationException();
    }

    public static FormatCond simpleCond(String arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public static Object getFieldsByComma(SqlTable arg0, String[] arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean isEmptyFilter(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isBePluginSettingEnabled(long arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static FormatCond simpleCond(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static SqlTable getGits(Long arg0) {
        throw new UnsupportedOperationException();
    }

    public static Map<String,String> getAllAILookupType() {
        throw new UnsupportedOperationException();
    }

    public static boolean isIn(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8, String arg9, String arg10, String arg11) {
        throw new UnsupportedOperationException();
    }

    public static boolean isSuperUser() {
        throw new UnsupportedOperationException();
    }

    public static boolean isIn(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8, String arg9, String arg10) {
        throw new UnsupportedOperationException();
    }

    public static void genNdFooterkey(int arg0, SqlTable arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean matchAppModuleItself(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean isIn(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8, String arg9, String arg10, String arg11, String arg12, String arg13, String arg14, String arg15, String arg16) {
        throw new UnsupportedOperationException();
    }

    public static void genSubFooterkey(int arg0, SqlTable arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public static boolean isEnabledGroupCo(long arg0) {
        throw new UnsupportedOperationException();
    }

    public static void genSubFooterkey(int arg0, SqlTable arg1) {
        throw new UnsupportedOperationException();
    }

    public static Long getCoaSetId(long arg0) {
        throw new UnsupportedOperationException();
    }

    public static void copyRowExceptSys(int arg0, SqlTable arg1, int arg2, SqlTable arg3) {
        throw new UnsupportedOperationException();
    }

    public static boolean isIn(String arg0, String arg1, String arg2, String arg3) {
        throw new UnsupportedOperationException();
    }

    public static boolean isIn(String arg0, String arg1, String arg2, String arg3, String arg4) {
        throw new UnsupportedOperationException();
    }

    public static Map<Integer,Boolean> getIfAICodeVisible(long arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isIn(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5) {
        throw new UnsupportedOperationException();
    }

    public static String tranfn_e(double arg0) {
        throw new UnsupportedOperationException();
    }

    public static void createI18InfoField(SqlTable arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean isIn(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6) {
        throw new UnsupportedOperationException();
    }

    public static void genRdFooterkey(int arg0, SqlTable arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean isIn(String arg0, Serializable arg1) {
        Object[] values = arg1 instanceof Object[] ? (Object[]) arg1 : new Object[]{arg1};
        for (Object value : values) {
            if (value == null ? arg0 == null : value.equals(arg0)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isIn(String arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public static SqlTable getBeGlobalSetting(long arg0) {
        throw new UnsupportedOperationException();
    }

    public static void resetAttType(long arg0) {
        throw new UnsupportedOperationException();
    }

    public static String getRegex(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isIn(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7) {
        throw new UnsupportedOperationException();
    }

    public static <T> List<T> getAllImplClassInstance(String arg0, Class<T> arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean isIn(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8) {
        throw new UnsupportedOperationException();
    }

    public static <T> List<T> getAllImplClassInstance(String arg0, Class<T> arg1, boolean arg2) {
        throw new UnsupportedOperationException();
    }

    public static String getRdFooterKey(SqlTable arg0, int arg1) {
        throw new UnsupportedOperationException();
    }

    public static long getDefBeId() {
        throw new UnsupportedOperationException();
    }

    public static int getAmtDecimal(long arg0) {
        throw new UnsupportedOperationException();
    }

    public static void setI18nTextFieldValue(SqlTable arg0, SqlTable arg1, String arg2, String arg3, String arg4, String arg5, int arg6, int arg7, boolean arg8, String arg9) {
        throw new UnsupportedOperationException();
    }

    public static SqlTable getAccprdTable(long arg0, Date arg1) {
        throw new UnsupportedOperationException();
    }

    public static String rep_amt_format(long arg0, double arg1) {
        throw new UnsupportedOperationException();
    }

    public static void updateAccTypeSetting(SqlTable arg0, Integer arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public static boolean isEditStaff() {
        throw new UnsupportedOperationException();
    }

    public static boolean isIn(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8, String arg9) {
        throw new UnsupportedOperationException();
    }

    public static String getI18nLang() {
        throw new UnsupportedOperationException();
    }

    public static Locale getCurISOLang() {
        throw new UnsupportedOperationException();
    }

    public static String formatDate(Date arg0) {
        throw new UnsupportedOperationException();
    }

    public static String getI18nLang(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isAllowEditDomAmt(long arg0) {
        throw new UnsupportedOperationException();
    }

    public static TableStaticIndexAdapter getStaticIndex(SqlTable arg0, Serializable arg1) {
        throw new UnsupportedOperationException();
    }

    public static TableStaticIndexAdapter getStaticIndex(SqlTable arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException();
    }

    public static Set<String> getAllModule(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isDefaultLoadGroupCo(long arg0) {
        throw new UnsupportedOperationException();
    }

    public static String getApvStatus(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static boolean isBESeparate(String arg0) {
        throw new UnsupportedOperationException();
    }

    public static SqlTable getColumnList(boolean arg0, List<String> arg1, List<String> arg2, Map<String,List<String>> arg3, List<String> arg4) {
        throw new UnsupportedOperationException();
    }

    public static boolean matchAppDependence(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static boolean isRoleChanged(String arg0, boolean arg1, boolean arg2, SqlTable arg3, SqlTable arg4, SqlTable arg5, SqlTable arg6) {
        throw new UnsupportedOperationException();
    }
}
