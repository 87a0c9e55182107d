/*
 * Static helpers that the JSF view beans of an ERP web client call to fill form and detail-table
 * data. They resolve view-scoped beans, keep the last chosen BE id in the session, and build
 * option lists for BEs, modules, periods, countries and currencies. They also wrap the entity web
 * services and copy lookup data (accounts, bjm texts, rates, customers, vendors, contacts, ship
 * codes, staff) into SqlTable rows, including their per-language columns. Shared state lives in
 * the session map, the StLookupLib DTO cache and the current view controller's variables, which
 * initAssignVariable seeds for canOverWrite, assignCus, assignVen and assginStaff. assignAccount
 * and loadBjmFromAccId call each other, using up one account id per row.
 */
package com.zaldator.erp.core.bean.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.bean.dto.ToolbarStatus;
import com.zaldator.bean.view.FrameController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.sort.SortField;
import com.zaldator.core.share.dto.FieldRight;
import com.zaldator.core.share.dto.FrameRight;
import com.zaldator.core.share.dto.UserRightInfo;
import com.zaldator.core.share.dto.UserSettingDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.DatePart;
import com.zaldator.core.share.lib.EntityLib;
import com.zaldator.core.share.lib.ExcelLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.UserLib;
import com.zaldator.core.share.lib.WsLib;
import com.zaldator.core.share.menu.ImenuInfo;
import com.zaldator.core.share.menu.UDFMenuTreeNode;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.core.share.meta.module.MdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.pattern.TextPattern;
import com.zaldator.core.share.meta.search.Format;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.FormatSort;
import com.zaldator.core.share.meta.search.SearchField;
import com.zaldator.core.share.meta.search.SearchFormatSrc;
import com.zaldator.core.share.meta.search.StInfo;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.restful.base.WsParameter;
import com.zaldator.core.share.restful.base.WsType;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.ModuleFuncRight;
import com.zaldator.erp.core.bean.decorator.AssignDataDecorator;
import com.zaldator.erp.core.bean.decorator.LockDateDecorator;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.view.util.PayMethodHelper;
import com.zaldator.erp.core.share.ErpStaticVar;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.data.ireport.MacModuleReportDto;
import com.zaldator.erp.core.share.interfaces.MenuFilter;
import com.zaldator.erp.core.share.interfaces.local.ProLocal;
import com.zaldator.erp.core.share.lib.MacDateLib;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.BsFlowCoreUtil;
import com.zaldator.erp.core.share.util.LockDateUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.OptionItem;
import com.zaldator.ui.component.buttonselect.BtnSelectOption;
import com.zaldator.ui.component.buttonselect.ButtonSelect;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.component.form.inputcombo.InputCombo;
import com.zaldator.ui.config.BtnSelectItem;
import com.zaldator.ui.config.ImageImpl;
import com.zaldator.ui.config.TreeComboData;
import com.zaldator.ui.config.TreeComboNode;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.CawValueChangeEvent;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.MessAttributeDecorator;
import com.zaldator.web.ViewListener;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.config.LookupAction;
import com.zaldator.web.config.MessComboOption;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.sun.faces.application.ApplicationAssociate;
import com.sun.faces.mgbean.BeanManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.FacesEvent;
import javax.faces.event.PhaseId;

import org.apache.http.HttpResponse;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Holds only static members and no fields, so every call reads its context again from
 * FacesContext, the session map or the current ViewController.
 */
public class MacBeanUtil {

    /**
     * Every controller-variable helper below goes through this call, so they all act on whichever
     * view controller WebUtil reports for the current request.
     */
    public static ViewController getController() {
        return WebUtil.getViewController();
    }

    /**
     * Returns the view-scoped bean stored under beanName, but only if it implements ViewListener
     * and the JSF BeanManager manages a bean of that name. An empty name, a view without a view
     * map, a missing ApplicationAssociate or a non-matching bean all give null.
     */
    public static ViewListener getCurrentBeanInstance(String beanName) {
        ViewListener instance = null;
        if (!StringLib.isEmpty(beanName)) {
            FacesContext context = FacesUtil.getContext();
            // Passing false means no view map is created here; a view that never stored a
            // view-scoped bean yields null, and the method returns null instead of building an
            // empty map.
            Map<String, Object> viewMap = context.getViewRoot().getViewMap(false);
            if (viewMap == null || viewMap.isEmpty()) {
                return instance;
            }
            // The BeanManager is reached through the ApplicationAssociate of the external context;
            // without it managed status cannot be checked, so the lookup gives up.
            ApplicationAssociate applicationAssociate = ApplicationAssociate.getInstance(context.getExternalContext());
            if (applicationAssociate == null) {
                return instance;
            }
            for (Map.Entry<String, Object> entry : viewMap.entrySet()) {
                String name = entry.getKey();
                Object bean = entry.getValue();
                // An object stored under the right name but of another type is skipped, so callers
                // can cast the result to ViewListener without a further check.
                if (beanName.equals(name) && ViewListener.class.isAssignableFrom(bean.getClass())) {
                    BeanManager beanManager = applicationAssociate.getBeanManager();
                    // The name must also be known to the managed-bean manager; the first entry
                    // passing both tests ends the loop.
                    if (beanManager != null && beanManager.isManaged(name)) {
                        instance = (ViewListener) bean;
                        break;
                    }
                }
            }
        }
        return instance;

    }

    /**
     * The BE id chosen most recently in this session wins; only when none is stored, or it
     * converts to 0, does the user's configured default from MacUtil apply. For example, a session
     * value of "12" returns 12 without asking MacUtil.
     */
    public static long getDefBeId() {
        long defBeId = 0;
        if (FacesUtil.getSessionMap(FacesUtil.getContext()).containsKey("latestBE")) {
            defBeId = ConvertLib.toLong(FacesUtil.getSessionMap(FacesUtil.getContext()).get("latestBE"));
        }
        // A 0 here covers both a missing key and a stored value that ConvertLib turns into 0.
        if (defBeId == 0L) {
            defBeId = MacUtil.getDefBeId();
        }
        return defBeId;
    }

    /**
     * Writes the session key read by getDefBeId, but only for users whose setting has followBE on;
     * for others the session is left alone and getDefBeId keeps returning their default. A
     * logged-in user is required, since getUser() is dereferenced directly.
     */
    public static void setDefBeId(long beId) {
        UserSettingDto usDto = UserLib.getSetting(CawContext.getUser().getUid());
        if (usDto != null && usDto.isFollowBE()) {
            FacesUtil.getSessionMap(FacesUtil.getContext()).put("latestBE", beId);
        }
    }

    /**
     * Fills an "aDesc" column with the localized account description for each row's "accId".
     * Account info is fetched once for the whole table and indexed by id, so the per-row match is
     * a seek rather than a query. Rows whose accId is not found keep their aDesc unchanged.
     */
    public static void refreshAccTable(SqlTable accTable) {
        if (accTable == null) {
            return;
        }
        // The column is added before the size check, so even an empty table comes back with an
        // "aDesc" field that screens can bind to.
        accTable.addField(new SqlTableField("aDesc", String.class));
        if (accTable.size() > 0) {
            SqlTable accInfo = ErpQueryUtil.getAccoutInfo(accTable);
            // The index key is each accInfo row's "id" as text; it is compared with the string
            // form of the row's accId. seek returns a row number above 0 on a hit.
            TableStaticIndexAdapter accStaticIndex = new TableStaticIndexAdapter(accInfo) {
                @Override
                public String getIndexKey() {
                    return this.src.getValueStr(this.srcRow, "id");
                }
            };
            // action() builds the index and must run before any seek call.
            accStaticIndex.action();
            for (int i = 1; i <= accTable.size(); i++) {
                int rec = accStaticIndex.seek(accTable.getValueStr(i, "accId"));
                if (rec > 0) {
                    // Reads the description through getI18nValueStr with table name "chacc", so a
                    // multi-language setup yields the text in the current language.
                    accTable.setValue(i, "aDesc", getI18nValueStr("chacc", accInfo, rec, "desc"));
                }
            }
        }

    }

    /**
     * Single-field form; wraps the name in a one-element array for the general version.
     */
    public static boolean needClearTableData(UIComponent component, Object oldValue, Object value, SqlTable table, String emptyField) {
        return needClearTableData(component, oldValue, value, table, new String[]{emptyField});
    }

    /**
     * Decides whether a header value change should clear a detail table. First it works out
     * whether the table holds data: a null table counts as holding data, and so does any row not
     * empty in the given fields. With data, it answers true for a null value or null component,
     * false for a first fill or an unchanged value, and true otherwise. Without data it answers
     * false.
     */
    public static boolean needClearTableData(UIComponent component, Object oldValue, Object value, SqlTable table, String[] emptyFields) {
        boolean has_date = false;
        // has_date (holds data) is set true for a null table, so callers get true back whenever
        // the new value is null.
        if (table == null) {
            has_date = true;
        } else if (table.size() > 0) {
            // With no key fields given, any row at all counts as data; with key fields, a row
            // counts only if it is not empty in those fields per SqlTableLib.isEmptyRow.
            if (!ListLib.isEmptyArray(emptyFields)) {
                List<String> keys = Arrays.asList(emptyFields);
                for (int i = 1; i <= table.size(); i++) {
                    if (!SqlTableLib.isEmptyRow(table, i, keys)) {
                        has_date = true;
                        break;
                    }
                }
            } else {
                has_date = true;
            }
        }
        if (has_date) {
            if (value == null || component == null) {
                return true;
            }
            // A null or "" old value marks a first assignment and an equal value marks no change,
            // and neither needs a clear. For example, old "A" and new "B" with a non-empty row
            // gives true, while old "" and new "B" gives false.
            if (oldValue == null || oldValue.equals("") || value.equals(oldValue)) {
                return false;
            }

            return true;
        }
        return false;
    }


    /**
     * Computes a due date from an invoice date and the payment method names produced by
     * getPayMethod. "credit" adds creditPeriod days. "monthlyPlusCp" moves to the next monthly
     * cut-off, then adds the days. "monthlyWithCp" adds the days, then moves to the next cut-off.
     * "cod" and any other name return a copy of the invoice date. invoiceDate must not be null
     * because it is cloned first, and paymentMethod must not be null because a Java string switch
     * throws NullPointerException on null.
     */
    public static Date credit_period(Date invoiceDate, String paymentMethod, int creditPeriod, int monthEnd) {
        // Starting from a clone means the fall-through cases return a separate Date object rather
        // than the caller's instance.
        Date returnVal = (Date) invoiceDate.clone();
        switch (paymentMethod) {
            case "credit":
                returnVal = DateLib.dateAdd(invoiceDate, creditPeriod, DatePart.Day);
                break;
            case "monthlyPlusCp":
                // monthEnd 0 means the cut-off is the last day of the invoice month.
                if (monthEnd == 0) {
                    returnVal = MacDateLib.getLastDayOfMonth(returnVal);
                } else {
                    // java.util.Date counts months from 0 and years from 1900, so +1 and +1900
                    // give the calendar month and year used in the text below.
                    int curMonth = returnVal.getMonth() + 1;
                    int curYear = returnVal.getYear() + 1900;
                    // The cut-off day is capped at the month's length. For example, monthEnd 31 in
                    // a 30-day month gives day 30.
                    int cutDay = Math.min(monthEnd, MacDateLib.getLastDayOfMonth(returnVal).getDate());
                    // Builds a zero-padded year-month-day string for MacDateLib.parseDate. For
                    // example, year 2030, month 3 and day 5 give "2030-03-05".
                    String thisMonthEnd = curYear + "-" + (curMonth < 10 ? "0" : "") + curMonth + "-" + (cutDay < 10 ? "0" : "") + cutDay;
                    Date monthEndDate = MacDateLib.parseDate(thisMonthEnd);
                    // A cut-off earlier than the invoice date moves to the same day next month; a
                    // cut-off on the invoice day stays. For example, an invoice on the 28th with
                    // monthEnd 25 and creditPeriod 10 takes next month's 25th, then adds 10 days.
                    if (monthEndDate.compareTo(returnVal) < 0) {
                        monthEndDate = DateLib.dateAdd(monthEndDate, 1, DatePart.Month);
                    }
                    returnVal = (Date) monthEndDate.clone();
                }
                // For monthlyPlusCp the credit days count from the cut-off. An invoice on the 20th
                // with monthEnd 25 and 10 days lands 10 days after the 25th.
                returnVal = DateLib.dateAdd(returnVal, creditPeriod, DatePart.Day);
                break;
            case "monthlyWithCp":
                // For monthlyWithCp the days are added first and the result is then moved to a
                // cut-off. For example, the 20th plus 10 days in a 31-day month is the 30th; with
                // monthEnd 0 that becomes the 31st.
                returnVal = DateLib.dateAdd(invoiceDate, creditPeriod, DatePart.Day);
                if (monthEnd == 0) {
                    returnVal = MacDateLib.getLastDayOfMonth(returnVal);
                } else {
                    int curMonth = returnVal.getMonth() + 1;
                    int curYear = returnVal.getYear() + 1900;
                    int cutDay = Math.min(monthEnd, MacDateLib.getLastDayOfMonth(returnVal).getDate());
                    String thisMonthEnd = curYear + "-" + (curMonth < 10 ? "0" : "") + curMonth + "-" + (cutDay < 10 ? "0" : "") + cutDay;
                    Date monthEndDate = MacDateLib.parseDate(thisMonthEnd);
                    if (monthEndDate.compareTo(returnVal) < 0) {
                        monthEndDate = DateLib.dateAdd(monthEndDate, 1, DatePart.Month);
                    }
                    returnVal = (Date) monthEndDate.clone();
                }
                break;
            case "cod":
            // Cash on delivery and unknown names keep the cloned invoice date as the due date.
            default:
                break;
        }
        return returnVal;
    }

    /**
     * Turns a stored payment method into one of the names credit_period switches on. "monthly"
     * with option 2 becomes "monthlyPlusCp", and "monthly" with any other option becomes
     * "monthlyWithCp". Every other method is returned unchanged.
     */
    public static String getPayMethod(String method, int monthlyOption) {
        if ("monthly".equals(method)) {
            if (monthlyOption == 2) {
                return "monthlyPlusCp";
            } else {
                return "monthlyWithCp";
            }
        }
        return method;
    }

    /**
     * Handles a remark picked in a dialog whose name has the form "<table>_<column>". The picked
     * "desc" texts are appended to that column of row 1, then their language variants, and finally
     * the dialog is re-rendered and the frame is flagged as modified. A null result does nothing.
     */
    public static void loadRemark(SqlTable entity, String dialogName, Object result) {
        if (result == null)
            return;

        // Only the first underscore splits the name: "rem_payTerm" gives table "rem" and column
        // "payTerm", and "a_b_c" gives table "a" and column "b_c". A name without "_" makes the
        // second substring call throw.
        String colName = dialogName.substring(dialogName.indexOf("_") + 1);
        String tableName = dialogName.substring(0, dialogName.indexOf("_"));
        String resultField = "desc";
        loadRemark(entity, result, resultField, colName);
        // Runs after the plain append, so the language columns are filled from the same result the
        // plain column just took.
        getI18nRemarkValue(entity, tableName, colName, result, resultField);
        WebUtil.update(new String[]{dialogName});
        // Client-side script: flags the enclosing frame as modified, if a myFrame object exists,
        // so the page treats the appended text as an unsaved change.
        FacesAssistant.getCurrentInstance().execute("if(myFrame) {myFrame.setModified(true);}");
    }

    /**
     * Appends the resultField values of a JSONArray or JSONObject result to row 1 of colName,
     * keeping any text already there. Array entries are each followed by "<br>", while a single
     * object adds no separator. For example, [{desc:"A"},{desc:"B"}] onto "X" gives "XA<br>B<br>".
     * Entries without the key add nothing, and an empty total leaves the cell untouched.
     */
    private static void loadRemark(SqlTable entity, Object result, String resultField, String colName) {
        StringBuffer sb = new StringBuffer();

        if (result instanceof JSONArray) {
            JSONArray remArray = (JSONArray) result;
            for (int j = 0; j < remArray.size(); j++) {
                if (remArray.getJSONObject(j).containsKey(resultField)) {
                    sb.append(remArray.getJSONObject(j).get(resultField)).append("<br>");
                }
            }
        } else {
            // Anything that is not a JSONArray is cast to JSONObject, so the result must be one of
            // these two types.
            JSONObject remObj = (JSONObject) result;
            if (remObj.containsKey(resultField)) {
                sb.append(remObj.get(resultField));
            }
        }
        // Skipping the write when nothing was collected keeps the cell's existing value unchanged.
        if (!sb.toString().isEmpty()) {
            entity.setValue(1, colName, entity.getString(1, colName) + sb.toString());
        }
    }

    /**
     * Adds language-aware text for a remark pick after the plain text was written. It checks
     * whether the source objects carry "__lang" texts and whether the target column is
     * multi-language. For a multi-language target it merges the source records' per-language keys
     * into the objects, then appends the current-language text and each configured language's text
     * to the matching "<column>_<lang>" cells.
     */
    public static void getI18nRemarkValue(SqlTable entity, String tableName, String colName, Object result, String resultField) {
        DdTable ddTable = CawGlobal.getDDTable(tableName);
        DdColumn ddCol = ddTable.getColumn().get(colName);
        MessInfo info = MessLib.getMessInfo();
        boolean useI18n = MessLib.isUseI18n(tableName, colName);
        boolean sourceIsI18nEnabled = false;//source table might not have i18n field
        String targetField = resultField;
        JSONArray remArray = new JSONArray();
        // A single object is re-parsed from its string form into a new object, so keys merged
        // later go into that copy. An array is used as is, so merged keys land in the caller's own
        // JSONArray.
        if (!(result instanceof JSONArray)) {
            JSONObject remObj = JSONObject.parseObject(result.toString());
            remArray.add(remObj);
        } else {
            remArray = (JSONArray) result;
        }
        // Only the first element is checked; the whole array is assumed to share the same shape. A
        // lookup gives "__lang" (the text in the user's language) always; it is a language's own
        // text only where more than one language is on.
        if (remArray.size() > 0 && remArray.getJSONObject(0).containsKey(resultField + "__lang")
                && info != null && info.getI18nLangList().size() > 1) {
            sourceIsI18nEnabled = true;
            targetField = resultField + "__lang";
        }
        // Target is not multi-language but the source is: the plain column took the rows' plain text
        // in loadRemark, so the language-resolved "__lang" text is appended only where they lack it.
        if (sourceIsI18nEnabled && !useI18n && !remArray.getJSONObject(0).containsKey(resultField)) {
            loadRemark(entity, result, targetField, ddCol.getName());
        }

        // All three must hold: i18n is on for this table column, and the data dictionary marks the
        // column as an i18n field.
        if (useI18n && ddCol.isI18nField()) { //i18n is turned on, table is multi lang table, column is I18n column
            if (sourceIsI18nEnabled && remArray.size() > 0) {//source remark has i18n field, need extract all i18nfield and copy to the current source record
                // info cannot be null here because sourceIsI18nEnabled requires it, so every id is
                // added. Ids are quoted and comma-joined, for example "'5','9'", for an "in"
                // condition.
                String idValues = "";
                for (int i = 0; i < remArray.size(); i++) {
                    JSONObject remObj = (JSONObject) remArray.get(i);
                    String id = remObj.getString("id");
                    if (info != null)
                        idValues += (StringLib.isEmpty(idValues) ? "'" + id + "'" : ",'" + id + "'");
                }
                List<FormatCond> remAppendConds = new ArrayList<>();
                // Each remark column has its own search type for fetching the source rows'
                // i18nField; columns not listed here use "rem".
                String stSearch = "rem";
                remAppendConds.add(ErpQueryUtil.simpleCond("id", "in", idValues));
                List<String> remExtFields = new ArrayList<>();
                remExtFields.add("i18nField");

                if (colName.equals("shipMark")) {
                    stSearch = "shipMark";
                } else if (colName.equals("tradeTerm")) {
                    stSearch = "tTerm";
                } else if (colName.equals("payTerm")) {
                    stSearch = "pTerm";
                } else if (colName.equals("packing")) {
                    stSearch = "packing";
                } else if (colName.equals("lTime")) {
                    stSearch = "lTime";
                } else if (colName.equals("statement")) {
                    stSearch = "statement";
                }

                // Only the extra field "i18nField" is requested; each returned row is matched to
                // remark objects by id.
                SqlTable remLookupResult = ErpQueryUtil.searchWsData(stSearch, remExtFields, remAppendConds);
                for (int i = 1; i <= remLookupResult.size(); i++) {
                    long id = remLookupResult.getLong(i, "id");
                    for (int j = 0; j < remArray.size(); j++) {
                        JSONObject remObj = (JSONObject) remArray.get(j);
                        // Rows with an empty i18nField are skipped, so their objects keep only the
                        // keys the lookup gave.
                        if (id == remObj.getLong("id") && !remLookupResult.getString(i, "i18nField").equals("")) {
                            JSONObject i18nObject = JSONObject.parseObject(remLookupResult.getString(i, "i18nField"));
                            Set<Map.Entry<String, Object>> entrySet = i18nObject.entrySet();
                            for (Map.Entry<String, Object> i18nSingleItem : entrySet) {
                                remObj.put(i18nSingleItem.getKey(), i18nSingleItem.getValue());
                            }
                        }
                    }
                }
                // Later loadRemark calls read the merged array, which now carries keys like
                // "desc_<lang>".
                result = remArray;
            }
            // The current language's column gets targetField, which is "desc__lang" when the
            // source is multi-language and "desc" otherwise.
            String thisLang = getCacheLang();
            loadRemark(entity, result, targetField, ddCol.getName() + "_" + thisLang);

            // Each configured language then appends "desc_<key>" to "<column>_<key>"; objects
            // without that key contribute nothing to that cell.
            if (info != null && !info.getI18nLangList().isEmpty()) {
                for (MyMessLang lang : info.getI18nLangList()) {
                    loadRemark(entity, result, resultField + "_" + lang.getKey(), ddCol.getName() + "_" + lang.getKey());
                }
            }
        }
    }

    /**
     * Opens the remark generation dialog for one column of a table. It returns without a dialog
     * when type, tableName or columnName is empty, or the table is null. The dialog gets these
     * values, the BE id, and the sysAssignOnly flag read from the autogencode setting of type.
     */
    public static void addRemark(String type, SqlTable table, String tableName, String columnName, long beId) {

        if (StringLib.isEmpty(type) || StringLib.isEmpty(tableName) || StringLib.isEmpty(columnName) || table == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("beId", beId);
        params.put("type", type);
        params.put("table", table);
        params.put("tableName", tableName);
        params.put("columnName", columnName);
        // Reads the autogencode setting on every call, so a changed flag applies to the next
        // dialog opened.
        params.put("sysAssignOnly", MacBeanUtil.isSysAssignOnly(type));

        MacWebUtil.showGenRemarkDialog(params);
    }

    /**
     * Shorthand for the common case: the same column name on source and target, row 1 of each, and
     * the plain column not set.
     */
    public static void setI18nTextFieldValue(SqlTable entity, SqlTable source, String sourceTableName, String targetTableName, String colName) {
        setI18nTextFieldValue(entity, source, sourceTableName, targetTableName, colName, 1, 1);
    }

    /**
     * Same as the three-name form but with needSetColValue true, so MacUtil also fills the plain
     * column in addition to the language columns.
     */
    public static void setI18nTextFieldValue2(SqlTable entity, SqlTable source, String sourceTableName, String targetTableName, String colName) {
        setI18nTextFieldValue(entity, source, sourceTableName, colName, targetTableName, colName, 1, 1, true);
    }

    /**
     * Argument order matters between overloads. With three names the last serves as both source
     * and target column; with four names, as here, the second is the source column and the fourth
     * the target column.
     */
    public static void setI18nTextFieldValue(SqlTable entity, SqlTable source, String sourceTableName, String sourceColName, String targetTableName, String colName) {
        setI18nTextFieldValue(entity, source, sourceTableName, sourceColName, targetTableName, colName, 1, 1);
    }

    /**
     * Three-name form with explicit row numbers; the column name is used on both sides.
     */
    public static void setI18nTextFieldValue(SqlTable entity, SqlTable source, String sourceTableName, String targetTableName, String colName, int entityIndex, int sourceIndex) {
        setI18nTextFieldValue(entity, source, sourceTableName, colName, targetTableName, colName, entityIndex, sourceIndex);
    }

    public static void setI18nTextFieldValue(SqlTable entity, SqlTable source, String sourceTableName, String targetTableName, String colName, int entityIndex, int sourceIndex, boolean needSetColValue) {
        setI18nTextFieldValue(entity, source, sourceTableName, colName, targetTableName, colName, entityIndex, sourceIndex, needSetColValue);
    }

    /**
     * Four-name form with explicit rows; needSetColValue defaults to false.
     */
    public static void setI18nTextFieldValue(SqlTable entity, SqlTable source, String sourceTableName, String sourceColName, String targetTableName, String colName, int entityIndex, int sourceIndex) {
        setI18nTextFieldValue(entity, source, sourceTableName, sourceColName, targetTableName, colName, entityIndex, sourceIndex, false);
    }

    /**
     * Adds an empty source column prefix before the full form.
     */
    public static void setI18nTextFieldValue(SqlTable entity, SqlTable source, String sourceTableName, String sourceColName,
                                             String targetTableName, String colName, int entityIndex, int sourceIndex, boolean needSetColValue) {
        setI18nTextFieldValue(entity, source, sourceTableName, sourceColName, targetTableName, colName, entityIndex, sourceIndex, needSetColValue, "");
    }

    /**
     * All overloads end here; the copying itself is done by MacUtil.setI18nTextFieldValue.
     */
    public static void setI18nTextFieldValue(SqlTable entity, SqlTable source, String sourceTableName, String sourceColName,
                                             String targetTableName, String colName, int entityIndex, int sourceIndex,
                                             boolean needSetColValue, String sourceColNamePrefix) {
        MacUtil.setI18nTextFieldValue(entity, source, sourceTableName, sourceColName, targetTableName, colName, entityIndex, sourceIndex, needSetColValue, sourceColNamePrefix);
    }

    public static void createI18InfoField(SqlTable entity, String tableName) {
        MacUtil.createI18InfoField(entity, tableName);
    }

    public static void saveI18InfoField(SqlTable entity, String tableName) {
        MacUtil.saveI18InfoField(entity, tableName);
    }

    /**
     * Uses the default JSON column "i18nField" when the per-language texts have to be parsed from
     * the row.
     */
    public static String getI18nValueStr(String tableName, SqlTable table, int rowIndex, String fieldName) {
        return getI18nValueStr(tableName, table, rowIndex, fieldName, "i18nField");
    }

    /**
     * Reads the value from a column of the same name as the field.
     */
    public static String getI18nValueStr(String tableName, SqlTable table, int rowIndex, String fieldName, String i18nField) {
        return getI18nValueStr(tableName, table, rowIndex, fieldName, i18nField, fieldName);
    }

    /**
     * Gets a field's display text for one row. For a multi-language field it prefers a ready
     * "<src>__lang" column. If that column is absent, it parses the row's i18nField JSON and takes
     * key "<fieldName>_<current language>". A plain field is read from srcFieldName directly.
     * Anything not found gives "".
     */
    public static String getI18nValueStr(String tableName, SqlTable table, int rowIndex, String fieldName, String i18nField, String srcFieldName) {
        boolean isI18nField = MessLib.isUseI18n(tableName, fieldName);
        if (isI18nField) {
            srcFieldName = srcFieldName + "__lang";
        }
        String retValue = "";
        // For an i18n field this checks the "__lang" column; for a plain field, the column itself.
        if (table.isFieldExist(srcFieldName)) {
            retValue = table.getValueStr(rowIndex, srcFieldName);
        } else if (isI18nField && table.isFieldExist(i18nField)) {//column use i18n field, but table doesn't fetch i18n field, need to parse the field __lang
            JSONObject i18nObject = JSONObject.parseObject(table.getString(rowIndex, i18nField));
            if (i18nObject != null) {
                // The JSON key is built from fieldName, not srcFieldName. For example, field
                // "desc" with cache language "en" reads key "desc_en" from the JSON.
                srcFieldName = fieldName + "_" + getCacheLang();
                if (i18nObject.containsKey(srcFieldName)) {
                    retValue = i18nObject.getString(srcFieldName);
                }
            }
        }
        return retValue;
    }

    /**
     * Current language key as given by MacUtil; the language-column names built in this class use
     * it as a suffix.
     */
    public static String getCacheLang() {
        return MacUtil.getI18nLang();
    }

    /**
     * Searches the "beId" lookup for BEs that are not expired and that have a befile row with
     * enableMultiFlow = 1. photoCode is fetched as well for the button icons.
     */
    public static SqlTable getMultiFlowBeTable() {
        FormatCond cond = new FormatCond();
        cond.setCondString("#dept#.expired = 0");
        List<FormatCond> condList = new ArrayList<>();
        condList.add(cond);
        FormatCond cond2 = new FormatCond();
        // The exists subquery joins on the BE id, so a BE without a befile row, or with the flag
        // off, is left out.
        cond2.setCondString(" exists (select 1 from befile where #dept#.id = befile.beId and befile.enableMultiFlow = 1)");
        condList.add(cond2);
        List<String> extraFieldList = new ArrayList<>();
        extraFieldList.add("photoCode");
        return ErpQueryUtil.searchWsData("beId", extraFieldList, condList);

    }

    /**
     * Same ordered, icon-bearing list as createBeSelectList, limited to multi-flow BEs.
     */
    public static ArrayList<BtnSelectOption> createMultiFlowBeSelectList() {
        SqlTable beTable = getMultiFlowBeTable();
        return createBeSelectList(beTable);
    }

    /**
     * All non-expired BEs from the "beId" lookup, with photoCode for icons.
     */
    public static SqlTable getBeTable() {
        FormatCond cond = new FormatCond();
        cond.setCondString("#dept#.expired = 0");
        List<FormatCond> condList = new ArrayList<>();
        condList.add(cond);
        List<String> extraFieldList = new ArrayList<>();
        extraFieldList.add("photoCode");
        return ErpQueryUtil.searchWsData("beId", extraFieldList, condList);
    }

    /**
     * Builds combo options for all active BEs in the user's preferred order.
     */
    public static ArrayList<ComboOption> createBeList() {
        SqlTable beTable = getBeTable();
        return createBeList(beTable);
    }

    /**
     * Produces one combo option per BE. The user's default BE ids come first, in their setting
     * order; the rest follow in table order. The label is the localized "desc", falling back to
     * "code"; the description is the code and the value the id. For example, table ids [3,5,7] and
     * defaults [7,9] give 7 (9 is not in the table), then 3 and 5.
     */
    public static ArrayList<ComboOption> createBeList(SqlTable beTable) {
        ArrayList<ComboOption> beList = new ArrayList<>();
        if (beTable != null && beTable.size() > 0) {
            // A LinkedHashMap keeps table order for the second pass and maps each id to its row
            // number.
            Map<Long, Integer> beMap = new LinkedHashMap<>();
            Set<Long> addedId = new HashSet<>();
            for (int i = 1; i <= beTable.size(); i++) {
                beMap.put(beTable.getLong(i, "id"), i);
            }
            ComboOption option = new ComboOption();

            // Without a logged-in user the preference pass is skipped and the list follows table
            // order only.
            if (CawContext.getUser() != null) {
                UserSettingDto usDto = UserLib.getSetting(CawContext.getUser().getUid());
                if (usDto != null) {
                    // Default ids not in the table are skipped, so a preference for an expired or
                    // missing BE adds nothing.
                    for (long beId : usDto.getDefBeIds()) {
                        if (beMap.containsKey(beId)) {
                            int i = beMap.get(beId);
                            option = new ComboOption();
                            String label = getI18nValueStr("dept", beTable, i, "desc");
                            if (StringLib.isEmpty(label)) {
                                label = beTable.getValueStr(i, "code");
                            }
                            option.setLabel(label);
                            option.setDescription(beTable.getString(i, "code"));
                            option.setValue(beId);
                            option.setType("option");
                            beList.add(option);
                            addedId.add(beId);
                        }
                    }
                }
            }

            // addedId stops BEs already placed by preference from appearing twice.
            for (long beId : beMap.keySet()) {
                if (!addedId.contains(beId)) {
                    int i = beMap.get(beId);
                    option = new ComboOption();
                    String label = getI18nValueStr("dept", beTable, i, "desc");
                    if (StringLib.isEmpty(label)) {
                        label = beTable.getValueStr(i, "code");
                    }
                    option.setLabel(label);
                    option.setDescription(beTable.getString(i, "code"));
                    option.setValue(beId);
                    option.setType("option");
                    beList.add(option);

                    addedId.add(beId);
                }
            }
        }
        return beList;
    }

    public static ArrayList<BtnSelectOption> createBeSelectList() {
        SqlTable beTable = getBeTable();
        return createBeSelectList(beTable);
    }


    /**
     * Same ordering and labels as createBeList, but builds button-select items that carry the BE
     * id as value and a round icon named by photoCode.
     */
    public static ArrayList<BtnSelectOption> createBeSelectList(SqlTable beTable) {
        ArrayList<BtnSelectOption> beList = new ArrayList<>();
        if (beTable != null && beTable.size() > 0) {
            Map<Long, Integer> beMap = new LinkedHashMap<>();
            Set<Long> addedId = new HashSet<>();
            for (int i = 1; i <= beTable.size(); i++) {
                beMap.put(beTable.getLong(i, "id"), i);
            }
            BtnSelectItem item = new BtnSelectItem();

            if (CawContext.getUser() != null) {
                UserSettingDto usDto = UserLib.getSetting(CawContext.getUser().getUid());
                if (usDto != null) {
                    for (long beId : usDto.getDefBeIds()) {
                        if (beMap.containsKey(beId)) {
                            int i = beMap.get(beId);
                            item = new BtnSelectItem();
                            item.setValue(beTable.getValue(i, "id"));
                            String label = getI18nValueStr("dept", beTable, i, "desc");
                            if (StringLib.isEmpty(label)) {
                                label = beTable.getValueStr(i, "code");
                            }
                            item.setDescription(label);
                            // Each item gets its own icon object from the "images/original"
                            // library, styled with "beIcon img-circle".
                            ImageImpl image = new ImageImpl();
                            image.setLibrary("images/original");
                            image.setName(beTable.getValueStr(i, "photoCode"));
                            image.setStyleClass("beIcon img-circle");
                            item.setIcon(image);
                            beList.add(item);
                            addedId.add(beId);
                        }
                    }
                }
            }

            for (long beId : beMap.keySet()) {
                if (!addedId.contains(beId)) {
                    int i = beMap.get(beId);
                    item = new BtnSelectItem();
                    item.setValue(beTable.getValue(i, "id"));
                    String label = getI18nValueStr("dept", beTable, i, "desc");
                    if (StringLib.isEmpty(label)) {
                        label = beTable.getValueStr(i, "code");
                    }
                    item.setDescription(label);
                    ImageImpl image = new ImageImpl();
                    image.setLibrary("images/original");
                    image.setName(beTable.getValueStr(i, "photoCode"));
                    image.setStyleClass("beIcon img-circle");
                    item.setIcon(image);
                    beList.add(item);
                    addedId.add(beId);
                }
            }
        }
        return beList;
    }

    /**
     * Builds year and period combos for one BE from the main-period view v_beperiodt. The result
     * is JSON with the raw table under "accTable", plus "accYear" and "accPeriod" lists that each
     * start with a "--" option of value 0 followed by the distinct values.
     */
    @Deprecated
    public static JSONObject createPeriodList(Long beId) {

        JSONObject obj = new JSONObject();
        List<ComboOption> accYearList = new ArrayList<>();
        List<ComboOption> accPeriodList = new ArrayList<>();
        List<String> extraFieldList = new ArrayList<>();
        extraFieldList.add("finYear");
        extraFieldList.add("accPeriod");

        List<FormatCond> appendConds = new ArrayList<>();
        // The BE id is concatenated into the condition text together with isMain = 1.
        appendConds.add(ErpQueryUtil.simpleCond("beId = " + beId + " and isMain = 1"));

        SqlTable accPeriod = ErpQueryUtil.searchWsData("v_beperiodt", extraFieldList, appendConds);

        // Distinct years and periods are taken from the one result table, so the two combos vary
        // independently rather than as pairs.
        SqlTable accYear = MacSqlTableLib.selectDistinctTable(accPeriod, "finYear");
        SqlTable accItem = MacSqlTableLib.selectDistinctTable(accPeriod, "accPeriod");

        ComboOption option = new ComboOption();
        option.setLabel("--");
        option.setValue(0);
        option.setType("option");
        accYearList.add(option);

        for (int rec = 1; rec <= accYear.size(); rec++) {
            option = new ComboOption();
            option.setLabel(accYear.getValueStr(rec, "finYear"));
            option.setValue(accYear.getValue(rec, "finYear"));
            option.setType("option");
            accYearList.add(option);
        }
        option = new ComboOption();
        option.setLabel("--");
        option.setValue(0);
        option.setType("option");
        accPeriodList.add(option);
        for (int rec = 1; rec <= accItem.size(); rec++) {
            option = new ComboOption();
            option.setLabel(accItem.getValueStr(rec, "accPeriod"));
            option.setValue(accItem.getValue(rec, "accPeriod"));
            option.setType("option");
            accPeriodList.add(option);
        }

        // The raw table is returned as well, so callers can see which year and period pairs really
        // exist.
        obj.put("accTable", accPeriod);
        obj.put("accYear", accYearList);
        obj.put("accPeriod", accPeriodList);

        return obj;
    }

    /**
     * No filter, BE and APV flags both required, and no right check because beId is 0.
     */
    public static List<MessComboOption> createModuleList() {
        return createModuleList(null);
    }

    public static List<MessComboOption> createModuleList(MenuFilter filter) {
        return createModuleList(filter, true, true);
    }

    public static List<MessComboOption> createModuleList(long beId, MenuFilter filter) {
        return createModuleList(beId, filter, true, true);
    }

    public static List<MessComboOption> createModuleList(MenuFilter filter, boolean considerBe, boolean considerApv) {
        return createModuleList(0, filter, considerBe, considerApv);
    }

    /**
     * Modules whose param "skipConsiderBeApv" is true are listed even when they fail the BE or APV
     * test.
     */
    public static List<MessComboOption> createModuleList(long beId, MenuFilter filter, boolean considerBe, boolean considerApv) {
        return createModuleList(beId, filter, considerBe, considerApv, "skipConsiderBeApv");
    }

    /**
     * Walks the user-defined menu tree from its root and collects each module once, in depth-first
     * order.
     */
    public static List<MessComboOption> createModuleList(long beId, MenuFilter filter, boolean considerBe, boolean considerApv, String skipConsiderParam) {
        List<MessComboOption> menuList = new ArrayList<>();
        Map<String, String> moduleMap = new HashMap<>();
        UDFMenuTreeNode umTreeNode = CawGlobal.getUdfMenu().getUdfMenuRoot();
        appendModule(beId, menuList, filter, umTreeNode, moduleMap, considerBe, considerApv, skipConsiderParam);

        return menuList;
    }

    public static void appendModule(long beId, List<MessComboOption> menuList, MenuFilter filter, UDFMenuTreeNode menu, Map<String, String> moduleMap, boolean considerBe, boolean considerApv) {
        appendModule(beId, menuList, filter, menu, moduleMap, considerBe, considerApv, "");
    }

    /**
     * Visits a menu node and then its children. A module is listed once, when its name is
     * non-empty and new, the filter accepts the node key, and it passes the BE/APV test. With a
     * non-zero beId the user must also have a frame right other than noRight.
     */
    public static void appendModule(long beId, List<MessComboOption> menuList, MenuFilter filter, UDFMenuTreeNode menu, Map<String, String> moduleMap, boolean considerBe, boolean considerApv, String skipConsiderParam) {
        String moduleName = MacUtil.getModuleName(menu.getRelateModule());
        // moduleMap spans the whole walk, so only the first qualifying node of a module decides
        // its place in the list.
        if (!StringLib.isEmpty(moduleName) && !moduleMap.containsKey(moduleName)) {
            if (filter == null || filter.isMenuIncluded(menu.getTreeNodeKey())) {
                Module module = CawGlobal.getModule(moduleName);
                // Needs useBe when considerBe is set and useApv when considerApv is set. A module
                // can also bypass both when skipConsiderParam is non-empty and its param of that
                // name converts to true. An empty skipConsiderParam, as in the seven-argument
                // form, turns the bypass off.
                if (module != null && (((!considerBe || module.isUseBe()) && (!considerApv || module.isUseApv())) ||
                        (!skipConsiderParam.isEmpty() && module.getParam().containsKey(skipConsiderParam) && ConvertLib.toBoolean(module.getParam().get(skipConsiderParam))))) {

                    boolean withRight = true;
                    // beId 0 skips the right check entirely.
                    if (beId != 0) {
                        FrameRight right = WebUtil.getFrameRight(moduleName, beId);
                        if (right == null || right == UserRightInfo.noRight) {
                            withRight = false;
                        }
                    }

                    if (withRight) {
                        MessComboOption option = new MessComboOption();
                        option.setMessCode(module.getMess());
                        option.setValue(moduleName);
                        option.setType("option");
                        menuList.add(option);
                    }

                    // A module is marked as seen even when the right check hid it, so later nodes
                    // of that module are not checked again. Modules rejected by the filter or the
                    // BE/APV test are not marked and may still be added from another node.
                    moduleMap.put(moduleName, moduleName);
                }
            }
        }
        // Children are visited whatever happened to this node, so an excluded parent does not hide
        // its sub-menus.
        if (menu.getChildren() != null) {
            for (UDFMenuTreeNode subMenu : menu.getChildren()) {
                appendModule(beId, menuList, filter, subMenu, moduleMap, considerBe, considerApv, skipConsiderParam);
            }
        }
    }

    public static TreeComboData createTreeModule() {
        return createTreeModule(0, false);
    }

    /**
     * Builds the module tree for field-right setup. checkAccess false lists modules regardless of
     * the user's rights, and beId is used only when checkAccess is true.
     */
    public static TreeComboData createTreeModule(long beId, boolean checkAccess) {
        TreeComboData treeModule = new TreeComboData();
        ImenuInfo umNode = CawGlobal.getUdfMenu().getMenuRoot();
        Set<String> existModule = new HashSet<>();
        applyMenuInfo(umNode, treeModule, existModule, checkAccess, beId);
        return treeModule;
    }

    public static boolean applyMenuInfo(ImenuInfo umNode, TreeComboData pNode, Set<String> existModule) {
        return applyMenuInfo(umNode, pNode, existModule, false, 0);
    }


    /**
     * Adds nodes under umNode to a flat TreeComboData, linked by parent key, and reports whether
     * the subtree added anything. Leaf items are handled first, then folders. A folder node is
     * added only after its subtree yielded something, so it follows its children in insertion
     * order. existModule spans the whole walk, so each module appears once.
     */
    public static boolean applyMenuInfo(ImenuInfo umNode, TreeComboData pNode, Set<String> existModule, boolean checkAccess, long beId) {
        if (umNode == null) {
            return false;
        }
        boolean withNode = false;
        // A node without children adds nothing and returns false.
        if (umNode.getChilds() != null) {
            for (ImenuInfo subNode : umNode.getChilds()) {
                if (subNode.isFolder()) {
                    continue;
                }
                MenuItemConfig menu = CawGlobal.getNavMenu(subNode.getMenuKey());
                if (menu == null) {
                    continue;
                }
                String moduleName = menu.getModule();
                // Nav items without a module, or whose module is already in the tree, are skipped.
                if (moduleName == null || existModule.contains(moduleName)) {
                    continue;
                }
                if (checkAccess) {
                    FrameRight right = WebUtil.getFrameRight(moduleName, beId);
                    if (right == null || right == UserRightInfo.noRight) {
                        continue;
                    }
                }
                Module module = CawGlobal.getModule(moduleName);
                // filterMenu returning true means the module is kept out of the tree.
                if (module == null || filterMenu(module, menu)) {
                    continue;
                }
                // Only modules whose main table has field-right setting enabled appear; the main
                // table entry must exist in the module's table map.
                MdTable table = module.getTable().get(module.getMainTable());
                if (!table.isFieldRightSetting()) {
                    continue;
                }

                // The module is recorded before the node is added, so a later leaf of the same
                // module anywhere in the tree is skipped.
                existModule.add(moduleName);
                TreeComboNode node = new TreeComboNode(subNode.getMenuKey(), umNode.getMenuKey(),
                        CawGlobal.getMess(subNode.getMess()), moduleName);
                pNode.addNode(node);
                withNode = true;

            }

            // Second pass: folders recurse with the same shared set, and their nodes carry no
            // module name.
            for (ImenuInfo subNode : umNode.getChilds()) {
                if (!subNode.isFolder()) {
                    continue;
                }
                TreeComboNode node = new TreeComboNode(subNode.getMenuKey(), umNode.getMenuKey(),
                        CawGlobal.getMess(subNode.getMess()), null);
                // Empty folders are dropped because the node is added only when the recursion
                // returned true.
                if (applyMenuInfo(subNode, pNode, existModule, checkAccess, beId)) {
                    withNode = true;
                    pNode.addNode(node);
                }
            }
        }
        return withNode;
    }

    /**
     * Answers whether a module stays out of the field-right tree. A field data guard of -1 always
     * excludes it and 1 always keeps it. Any other value keeps it only if the menu item offers the
     * SAVE_NEW function.
     */
    public static boolean filterMenu(Module module, MenuItemConfig menuCfg) {
        switch (module.getFieldDataGuard()) {
            case -1:
                return true;
            case 1:
                return false;
            default:
                break;

        }

        if (!menuCfg.withFunc(ModuleFuncRight.SAVE_NEW)) {
            return true;
        }

        return false;
    }

    /**
     * Builds the table choices for a module's field rights: a "--" option with value "" first,
     * then each table that is not a system table, has field-right setting on and has a
     * data-dictionary entry. An unknown module gives an empty list without the "--" entry.
     */
    public static List<OptionItem> getTableCombo(String moduleName) {
        List<OptionItem> tableCombo = new ArrayList<>();
        Module module = CawGlobal.getModule(moduleName);
        if (module == null) {
            return tableCombo;
        }

        ComboOption combo = new ComboOption();
        combo.setLabel("--");
        combo.setValue("");
        tableCombo.add(combo);

        // Options follow the iteration order of the module's table map.
        for (Map.Entry<String, MdTable> entry : module.getTable().entrySet()) {
            MdTable mdTable = entry.getValue();
            if (EntityLib.isSysTable(entry.getKey()) || !mdTable.isFieldRightSetting()) {
                continue;
            }
            DdTable ddTable = CawGlobal.getDDTable(entry.getKey());
            if (ddTable == null) {
                continue;
            }
            combo = new ComboOption();
            // The label is bound as a value expression through MessAttributeDecorator, so it is
            // resolved from the table's message code each time it is rendered rather than fixed
            // here.
            combo.setValueExpression("label", new MessAttributeDecorator(ddTable.getMess()));
            combo.setValue(entry.getKey());
            tableCombo.add(combo);
        }
        return tableCombo;
    }

    public static SqlEntity createModuleEntity(String type) {
        return createModuleEntity(type, "", "");
    }

    /**
     * Asks the server to create a new entity of a module type by POST to entity/create/<type>. It
     * returns the parsed SqlEntity, or null when the response is not OK. userKey and progressKey
     * are sent as headers only when non-empty.
     */
    public static SqlEntity createModuleEntity(String type, String userKey, String progressKey) {
        StringBuffer path = new StringBuffer();
        path.append("entity/create/").append(type);
        WsParameter ws = WsLib.createWsParam(path.toString(), WsType.post);

        if (!StringLib.isEmpty(userKey)) {
            ws.addHeaderParam("userKey", userKey);
        }

        if (!StringLib.isEmpty(progressKey)) {
            ws.addHeaderParam("progressKey", progressKey);
        }

        // menuCode repeats the type; param is sent empty.
        ws.addQueryParam("menuCode", type);
        ws.addQueryParam("param", "");

        HttpResponse response = WsLib.callWs(ws);

        // Any non-OK response gives null with no message, so callers must check for null.
        if (WsFactory.isResponseOK(response)) {
            String info = WsFactory.resolveResponse(response);
            return JSON.parseObject(info, SqlEntity.class);
        } else {
            return null;
        }

    }

    /**
     * Loads one record of a module by id with GET entity/read/<type>, revision "0". It returns
     * null on a non-OK response.
     */
    public static SqlEntity readModuleEntity(String type, long id) {
        StringBuffer path = new StringBuffer();
        path.append("entity/read/").append(type);
        WsParameter ws = WsLib.createWsParam(path.toString(), WsType.get);

        ws.addQueryParam("menuCode", type);
        ws.addQueryParam("id", String.valueOf(id));
        // iRev "0" is always sent; no other revision can be asked for here.
        ws.addQueryParam("iRev", "0");
        ws.addQueryParam("param", "");

        HttpResponse response = WsLib.callWs(ws);
        if (WsFactory.isResponseOK(response)) {
            String info = WsFactory.resolveResponse(response);
            return JSON.parseObject(info, SqlEntity.class);
        } else {
            return null;
        }
    }

    public static Long saveModuleEntity(String type, SqlEntity entity) {
        return saveModuleEntity(type, entity, false);
    }

    public static Long saveModuleEntity(String type, SqlEntity entity, boolean showMsg) {
        return saveModuleEntity(type, entity, showMsg, "saveSuccess", "saveFail");
    }

    /**
     * Saves an entity with PUT entity/save/<type>, sending the whole entity as JSON in a query
     * parameter. It returns the id the server sends back, or 0 on failure, never null. With
     * showMsg, the success or failure message is chosen from the response.
     */
    public static Long saveModuleEntity(String type, SqlEntity entity, boolean showMsg, String successMess, String failMess) {
        long retValue = 0;
        StringBuffer path = new StringBuffer();
        path.append("entity/save/").append(type);
        WsParameter ws = WsLib.createWsParam(path.toString(), WsType.put);

        ws.addQueryParam("menuCode", type);
        // The entity is serialized with fastjson before sending, so only what fastjson writes out
        // reaches the server.
        ws.addQueryParam("entity", JSON.toJSONString(entity));
        ws.addQueryParam("param", "");

        HttpResponse response = WsLib.callWs(ws);
        if (WsFactory.isResponseOK(response)) {

            String info = WsFactory.resolveResponse(response);
            // The OK response body is parsed as a Long, the id of the saved record.
            retValue = JSON.parseObject(info, Long.class);

        }

        // The message is shown for failures too, because WebUtil picks the success or failure text
        // from the response itself.
        if (showMsg) {
            WebUtil.showMessageInfo(response, successMess, failMess);
        }
        return retValue;
    }

    public static boolean deleteModuleRecord(String type, long id) {
        return deleteModuleRecord(type, id, false);
    }

    public static boolean deleteModuleRecord(String type, long id, boolean showMsg) {
        return deleteModuleRecord(type, id, showMsg, "deleteSuccess", "deleteFail");
    }

    /**
     * Deletes a record with DELETE entity/delete/<type> and id. It returns true only on an OK
     * response, and shows messages if asked.
     */
    public static boolean deleteModuleRecord(String type, long id, boolean showMsg, String successMess, String failMess) {
        boolean status = false;
        StringBuffer path = new StringBuffer();
        path.append("entity/delete/").append(type);
        WsParameter ws = WsLib.createWsParam(path.toString(), WsType.delete);

        ws.addQueryParam("menuCode", type);
        ws.addQueryParam("id", String.valueOf(id));
        HttpResponse response = WsLib.callWs(ws);
        // Only the response status decides the result; the body is not read.
        if (WsFactory.isResponseOK(response)) {
            status = true;
        }
        if (showMsg) {
            WebUtil.showMessageInfo(response, successMess, failMess);
        }
        return status;
    }

    public static void setLookupShow(boolean isFooter, String lookupType, SqlTable dataTable, int dataIndex) {
        setLookupShow(isFooter, lookupType, dataTable, dataIndex, "");
    }

    public static void setLookupShow(boolean isFooter, String lookupType, SqlTable dataTable, int dataIndex, String dataField) {
        setLookupShow(isFooter, lookupType, dataTable, dataIndex, dataField, null);
    }

    /**
     * Caches how a looked-up row should display, so the lookup field can show code and description
     * without querying again. The DTO is built from the given row, reading columns with the prefix
     * (and the suffix list, when one is given), and stored under lookupType. A null prefix becomes
     * "". A DTO with id 0 is not cached.
     */
    public static void setLookupShow(boolean isFooter, String lookupType, SqlTable dataTable, int dataIndex, String prefix, String[] suffixs) {
        StLookupDto dto = null;
        if (prefix == null) {
            prefix = "";
        }
        if (suffixs == null) {
            dto = MacUtil.genLookupDto(isFooter, dataTable, dataIndex, prefix);
        } else {
            dto = MacUtil.genLookupDto(isFooter, dataTable, dataIndex, prefix, suffixs);
        }

        // An empty id means there is nothing to display, so the cache entry for lookupType is left
        // as it was.
        if (dto.getId() != 0) {
            StLookupLib.cacheDto(lookupType, dto);
        }
    }

    public static long xEditorGenYEditor(String fromMenu, long fromId, String toMenu, Map<String, String> subTables, String jsonParam) {
        return xEditorGenYEditor(true, fromMenu, fromId, toMenu, subTables, jsonParam);
    }

    /**
     * Asks the server to generate a record of toMenu from record fromId of fromMenu, by PUT to
     * erp/generate/xgeny/<from>/<id>/<to>. subTables go as a JSON header and jsonParam as an
     * optional header. It returns the new record id, or 0 on failure.
     */
    public static long xEditorGenYEditor(boolean showInfo, String fromMenu, long fromId, String toMenu, Map<String, String> subTables, String jsonParam) {
        RestfulWs ws = WsFactory.createWS("erp/generate/xgeny/" + fromMenu + "/" + fromId + "/" + toMenu, com.zaldator.web.rfws.WsType.put);
        ws.addHeaderParam("subTables", JSON.toJSONString(subTables));
        if (StringLib.isNotEmpty(jsonParam)) {
            ws.addHeaderParam("param", jsonParam);
        }
        HttpResponse response = ws.sendRequest();

        long recordId = 0;
        if (WsFactory.isResponseOK(response)) {
            // An OK body must be a plain number; Long.parseLong throws on anything else.
            recordId = Long.parseLong(WsFactory.resolveResponse(response));
        }

        // Failures are always reported, even with showInfo false, because recordId stays 0.
        if (showInfo || recordId == 0) {
            WebUtil.showMessageInfo(response, "saveSuccess", "saveFail");
        }
        return recordId;
    }

    public static void loadBjmFromAccId(SqlTable footerTable, String footerId, int rowIndex, String accIdFieldName, String bjmFieldName, String tDate) {
        loadBjmFromAccId(footerTable, footerId, rowIndex, accIdFieldName, bjmFieldName, new ArrayList<>(), tDate);
    }

    public static void loadBjmFromAccId(SqlTable footerTable, String footerId, int rowIndex, String accIdFieldName, String bjmFieldName, List<Long> accList, String tDate) {
        loadBjmFromAccId(footerTable, footerId, rowIndex, accIdFieldName, bjmFieldName, accList, 0, tDate);

    }

    /**
     * Fills the bjm text of a footer row from its account, then continues with the next account in
     * accList on the next row. Nothing happens unless the "ce01_ac" app is present. With one bjm
     * match the text is taken; with several, a browse dialog opens when the field is empty, which
     * halts the chain. With none, the account name may be used. Each continuation goes through
     * assignAccount at rowIndex + 1.
     */
    public static void loadBjmFromAccId(SqlTable footerTable, String footerId, int rowIndex, String accIdFieldName, String bjmFieldName, List<Long> accList, long beId, String tDate) {

        // The bjm tables belong to the ce01_ac app, so without it the row is left unchanged and no
        // further accounts are assigned.
        if (AppManager.getApp("ce01_ac") == null) {
            return;
        }

        boolean useAccDescToBDesc = true;
        boolean useAccDescToBDescEmpty = true;
        boolean useAccDescToBDescNotEmpty = false;
        // The three flags come from the cached per-BE finance settings, in row 1 of the first
        // table of the cached list. Without a cache entry the defaults stay: account text on, used
        // for an empty field, not used for a filled one.
        Object setting = CawCache.getObject("ac_financeSetting", beId);
        if (setting != null) {
            List<SqlTable> cacheList = (List<SqlTable>) setting;
            if (cacheList != null && cacheList.size() > 0) {
                SqlTable financeFile = cacheList.get(0);
                if (financeFile != null && financeFile.size() > 0) {
                    useAccDescToBDesc = financeFile.getBoolean(1, "useAccDescToBDesc");
                    useAccDescToBDescEmpty = financeFile.getBoolean(1, "useAccDescToBDescEmpty");
                    useAccDescToBDescNotEmpty = financeFile.getBoolean(1, "useAccDescToBDescNotEmpty");
                }
            }
        }

        List<FormatCond> bjmCondList = ListLib.newList();
        // bjmt rows are matched on the row's account id, sent as text.
        bjmCondList.add(ErpQueryUtil.simpleCond("bjmt.chaccId", "=", footerTable.getValueStr(rowIndex, accIdFieldName)));
        SqlTable bjmResult = ErpQueryUtil.searchWsData(beId, "bjmt", null, bjmCondList);
        boolean hasBjmDesc = false;
        if (bjmResult != null && bjmResult.size() > 0) {
            // Exactly one bjm entry: it can be applied without asking the user.
            if (bjmResult.size() == 1) {
                // The bjm text is written only into an empty field, and hasBjmDesc becomes true
                // only in that case. A field the user already filled keeps its text, and
                // hasBjmDesc stays false.
                if (bjmResult.getString(1, "bjmt.hId.bjm.desc") != null && !StringLib.isEmpty(bjmResult.getString(1, "bjmt.hId.bjm.desc")) && StringLib.isEmpty(footerTable.getValueStr(rowIndex, bjmFieldName))) {
                    footerTable.setValue(rowIndex, bjmFieldName, bjmResult.getString(1, "bjmt.hId.bjm.desc"));
                    hasBjmDesc = !StringLib.isEmpty(bjmResult.getString(1, "bjmt.hId.bjm.desc"));
                }
                // When no bjm text was just written, the settings may replace or fill the field
                // with the account name, preferring "accName" (set by assignJVAccount) over
                // "aDesc" (set by assignAccount).
                if (useAccDescToBDescCond(hasBjmDesc, useAccDescToBDesc, useAccDescToBDescEmpty, useAccDescToBDescNotEmpty, footerTable, rowIndex, bjmFieldName)) {
                    if (footerTable.isFieldExist("accName")) {
                        footerTable.setValue(rowIndex, bjmFieldName, footerTable.getValueStr(rowIndex, "accName"));
                    } else
                    if (footerTable.isFieldExist("aDesc")) {
                        footerTable.setValue(rowIndex, bjmFieldName, footerTable.getValueStr(rowIndex, "aDesc"));
                    }
                }
                // accList has already lost the current account, so a non-empty list means more
                // rows are waiting and the next one is filled at rowIndex + 1.
                if (!accList.isEmpty()) {
                    assignAccount(footerTable, footerId, rowIndex + 1, accList, accIdFieldName, bjmFieldName, beId, tDate);
                }
            } else {
                // Several bjm entries and an empty field: the user must pick one, and the
                // remaining accounts are not assigned in this call.
                if (StringLib.isEmpty(footerTable.getValueStr(rowIndex, bjmFieldName))) {
                    MacWebUtil.browseData(footerId, bjmFieldName, rowIndex);
                } else {
                    if (!accList.isEmpty()) {
                        assignAccount(footerTable, footerId, rowIndex + 1, accList, accIdFieldName, bjmFieldName, beId, tDate);
                    }
                }
            }
        } else {
            // No bjm entry for the account: only the account-name rule applies before continuing.
            if (useAccDescToBDescCond(hasBjmDesc, useAccDescToBDesc, useAccDescToBDescEmpty, useAccDescToBDescNotEmpty, footerTable, rowIndex, bjmFieldName)) {
                if (footerTable.isFieldExist("accName")) {
                    footerTable.setValue(rowIndex, bjmFieldName, footerTable.getValueStr(rowIndex, "accName"));
                } else if (footerTable.isFieldExist("aDesc")) {
                    footerTable.setValue(rowIndex, bjmFieldName, footerTable.getValueStr(rowIndex, "aDesc"));
                }
            }
            if (!accList.isEmpty()) {
                assignAccount(footerTable, footerId, rowIndex + 1, accList, accIdFieldName, bjmFieldName, beId, tDate);
            }
        }
    }

    /**
     * True when no bjm text was just written, the feature is on, and either the field is empty
     * with the "empty" option set or the field is filled with the "not empty" option set. With the
     * default flags (true, true, false), an empty field gives true and a filled field gives false.
     */
    private static boolean useAccDescToBDescCond(boolean hasBjmDesc, boolean useAccDescToBDesc,
                                                 boolean useAccDescToBDescEmpty, boolean useAccDescToBDescNotEmpty,
                                                 SqlTable footerTable, int rowIndex, String bjmFieldName){
        return !hasBjmDesc && useAccDescToBDesc &&
                (useAccDescToBDescEmpty && StringLib.isEmpty(footerTable.getValueStr(rowIndex, bjmFieldName))
                        || (useAccDescToBDescNotEmpty && !StringLib.isEmpty(footerTable.getValueStr(rowIndex, bjmFieldName))));
    }

    /**
     * Reverse of loadBjmFromAccId: finds the account for the bjm text in the row. The conditions
     * are appended to the caller's addBjmtCondList itself, or to a new list when it is null. A
     * non-zero coaSetId narrows the search to that account set. One match sets accId and aDesc;
     * several open the account browse dialog; none leaves the row unchanged.
     */
    public static void loadAccIdFromBjm(SqlTable footerTable, String footerId, int rowIndex, String accIdFieldName, String bjmFieldName, Long coaSetId, List<FormatCond> addBjmtCondList, long beId) {
        if (AppManager.getApp("ce01_ac") == null) {
            return;
        }
        // Callers that pass a list see it grow, since the list is not copied.
        if (addBjmtCondList == null) {
            addBjmtCondList = ListLib.newList();
        }
        addBjmtCondList.add(ErpQueryUtil.simpleCond("bjmt.hId.bjm.desc", "=", footerTable.getValueStr(rowIndex, bjmFieldName)));
        // coaSetId is unboxed here, so it must not be null; 0 means no account-set filter.
        if (coaSetId != 0) {
            addBjmtCondList.add(ErpQueryUtil.simpleCond("bjmt.coaSetId", "=", coaSetId + ""));
        }
        SqlTable bjmtResult = ErpQueryUtil.searchWsData(beId, "bjmt", null, addBjmtCondList);
        if (bjmtResult != null && bjmtResult.size() > 0) {
            if (bjmtResult.size() == 1) {

                Long newSAccId = bjmtResult.getLong(1, "chaccId");
                // If the account is not yet in the "nGroupAcc" lookup cache, it is fetched and
                // cached so the field can display it. The cached description is filled with the
                // account code.
                if (!MacUtil.containsDtoKey("nGroupAcc", newSAccId)) {
                    List<FormatCond> appendConds = new ArrayList<>();
                    appendConds.add(ErpQueryUtil.simpleCond("id", "=", newSAccId + ""));
                    SqlTable pendingSAccRecord = ErpQueryUtil.searchWsData(beId, "nGroupAcc", null, appendConds);
                    if (pendingSAccRecord != null && pendingSAccRecord.size() > 0) {
                        for (int i = 1; i <= pendingSAccRecord.size(); i++) {
                            StLookupDto dto = new StLookupDto();
                            dto.setId(newSAccId);
                            dto.setCode(pendingSAccRecord.getString(i, "code"));
                            dto.setDesc(pendingSAccRecord.getString(i, "code"));
                            StLookupLib.cacheDto("nGroupAcc", dto);
                        }
                    }
                }
                // The account id comes from the single bjmt row, and aDesc is taken from the
                // joined account description of the same row.
                footerTable.setLong(rowIndex, accIdFieldName, bjmtResult.getLong(1, "chaccId"));

                if (footerTable.isFieldExist("aDesc")) {
                    footerTable.setValue(rowIndex, "aDesc", bjmtResult.getValue(1, "bjmt.chaccId.account.desc"));
                }
            } else {
                // More than one account shares this bjm text, so the user chooses from the browse
                // dialog.
                MacWebUtil.browseData(footerId, accIdFieldName, true, rowIndex);
            }
        }
    }

    /**
     * Narrows an account lookup to the accounts linked to a bjm text, optionally within one
     * account set. Nothing happens for an empty text or without the ce01_ac app.
     */
    public static void loadAcctCondFromBjm(StParameter stParam, String bjmDesc, long coaSetId, long beId) {
        if (StringLib.isEmpty(bjmDesc) || AppManager.getApp("ce01_ac") == null) {
            return;
        }
        List<FormatCond> bjmtCondList = new ArrayList<>();
        bjmtCondList.add(ErpQueryUtil.simpleCond("bjmt.hId.bjm.desc", "=", bjmDesc));
        if (coaSetId != 0) {
            bjmtCondList.add(ErpQueryUtil.simpleCond("bjmt.coaSetId", "=", coaSetId + ""));
        }
        SqlTable bjmtResult = ErpQueryUtil.searchWsData(beId, "bjmt", null, bjmtCondList);
        String existingSAccId = "";
        // Builds a comma list of linked account ids, for example "4,8" for two rows.
        for (int i = 1; i <= bjmtResult.size(); i++) {
            if (i > 1) {
                existingSAccId += ",";
            }
            existingSAccId += bjmtResult.getLong(i, "chaccId") + "";
        }
        // With no linked accounts no condition is added, so the lookup stays unrestricted rather
        // than empty.
        if (!StringLib.isEmpty(existingSAccId)) {
            stParam.getAppendConds().add(ErpQueryUtil.simpleCond("id", "IN", existingSAccId));
        }
    }

    /**
     * Narrows a bjm lookup for an account: a condition for bjm entries linked to accId, then a
     * second one marked OR for bjm entries that have no bjmt row at all. Nothing is added for
     * accId 0 or without the ce01_ac app.
     */
    public static void loadBjmCondFromAcct(StParameter stParam, long accId) {
        if (accId != 0 && AppManager.getApp("ce01_ac") != null) {
            FormatCond a = ErpQueryUtil.simpleCond("id", "not in", "(select kkt.hId from bjmt kkt)");
            a.setAndOr("OR");
            FormatCond b = ErpQueryUtil.simpleCond("bjm.id.tableBjmt.chaccId", "=", accId + "");
            stParam.getAppendConds().add(b);
            stParam.getAppendConds().add(a);
        }
    }

    public static void enableRateField(SqlTable mainTable, String curFieldName, String rateFieldId) {
        enableRateField(mainTable.getLong(1, "beId"), mainTable, curFieldName, rateFieldId);
    }

    /**
     * Disables the rate field when the document currency in row 1 equals the BE's domestic
     * currency, since that rate is fixed, then re-renders the field.
     */
    public static void enableRateField(long beId, SqlTable mainTable, String curFieldName, String rateFieldId) {
        boolean isDomCur = mainTable.getLong(1, curFieldName) == MacUtil.getDomCurId(beId);
        WebUtil.setDisabled(isDomCur, new String[]{rateFieldId});
        WebUtil.update(new String[]{rateFieldId});
    }

    public static void setRateField(SqlTable mainData, Long domcurId, String mainTableName) {
        setRateField(mainData, domcurId, mainTableName, "curId", "tDate");
    }

    public static void setRateField(SqlTable mainData, Long domcurId, String mainTableName, String curFieldName, String dateField) {
        setRateField(mainData, domcurId, curFieldName, "rate", mainTableName + "_rate", dateField);
    }

    /**
     * Sets the exchange rate in row 1 from the currency and date. No currency gives 0, the
     * domestic currency gives 1, and any other currency takes the "openRate" found for the date,
     * or 0 if none is found. The rate field is disabled for domestic currency. Nothing happens if
     * the rate column is absent.
     */
    public static void setRateField(SqlTable mainData, Long domcurId, String curFieldName, String rateFieldName, String rateFieldId, String dateField) {
        if (mainData.isFieldExist(rateFieldName)) {
            long curId = mainData.getLong(1, curFieldName);
            // domcurId must not be null, because comparing it with the long curId unboxes it.
            boolean isDomCur = curId == domcurId;
            if (curId == 0) {
                mainData.setDouble(1, rateFieldName, 0);
            } else if (isDomCur) {
                mainData.setValue(1, rateFieldName, 1);
            } else {
                // The rate is looked up from this currency to the domestic one on the date in
                // dateField of row 1.
                SqlTable rateInfo = ErpQueryUtil.getRateInfo(mainData.getLong(1, curFieldName), domcurId, mainData.getValueStr(1, dateField));
                if (rateInfo != null && rateInfo.size() > 0) {
                    mainData.setValue(1, rateFieldName, rateInfo.getValue(1, "openRate"));
                } else {
                    mainData.setValue(1, rateFieldName, 0);
                }
            }
            WebUtil.setDisabled(isDomCur, new String[]{rateFieldId});
            WebUtil.update(new String[]{rateFieldId});
        }

    }

    /**
     * Per-row rate for a footer, with the same rules as setRateField but without enabling or
     * disabling any field. The date comes from the footer's dateField, else the footer's tDate,
     * else row 1 of mainData's tDate, else "19000101".
     */
    public static void setFooterRateField(SqlTable mainData,
                                          SqlTable footer,
                                          Long domcurId, String curFieldName, String rateFieldName, String dateField, int rowIndex) {
        if (footer.isFieldExist(rateFieldName)) {
            long curId = footer.getLong(rowIndex, curFieldName);
            boolean isDomCur = curId == domcurId;
            if (curId == 0) {
                footer.setDouble(rowIndex, rateFieldName, 0);
            } else if (isDomCur) {
                footer.setValue(rowIndex, rateFieldName, 1);
            } else {
                // Fallback date text when neither table has a date column.
                String date = "19000101";
                if (footer.isFieldExist(dateField)) {
                    date = footer.getValueStr(rowIndex, dateField);
                } else if (footer.isFieldExist("tDate")) {
                    date = footer.getValueStr(rowIndex, "tDate");
                } else if (mainData.isFieldExist("tDate")) {
                    date = mainData.getValueStr(1, "tDate");
                }
                SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, domcurId, date);
                if (rateInfo != null && rateInfo.size() > 0) {
                    footer.setValue(rowIndex, rateFieldName, rateInfo.getValue(1, "openRate"));
                } else {
                    footer.setValue(rowIndex, rateFieldName, 0);
                }
            }
        }
    }

    public static void setAICond(StParameter stParam, String aiCode) {
        stParam.setStSearch(getAILookupType(aiCode));
    }

    /**
     * Gives the search type for an analysis code lookup. With the ce01_ac app it is the "source"
     * configured in aiCodeSetting for aiCode, or "" when none is configured; without the app it is
     * "analy" + aiCode, for example "analy3" for "3".
     */
    public static String getAILookupType(String aiCode) {
        if (AppManager.getApp("ce01_ac") != null) {
            List<FormatCond> condList = new ArrayList<>();
            condList.add(ErpQueryUtil.simpleCond("aiCode", "=", aiCode));
            SqlTable aiCodeConfig = ErpQueryUtil.searchWsData("aiCodeSetting", null, condList);
            if (aiCodeConfig != null && aiCodeConfig.size() > 0) {
                return aiCodeConfig.getString(1, "source");
            }
            return "";
        } else {
            // Without ce01_ac no configuration table is read; the name is built directly.
            return "analy" + aiCode;
        }
    }

    public static Map<String, String> getAllAILookupType() {
        return MacUtil.getAllAILookupType();
    }

    public static Map<Integer, Boolean> getIfAICodeVisible(Long beId) {
        return MacUtil.getIfAICodeVisible(beId);
    }

    public static List<Long> getAccountList(EditTableModel tableModel, SqlTable footerTable, String footerName, SqlTable lookupResult, EditTable eTable, int rowIndex, String accIdFieldName, String bjmFieldName, String tDate) {
        return getAccountList(tableModel, footerTable, footerName, lookupResult, eTable, rowIndex, accIdFieldName, bjmFieldName, 0, tDate);
    }

    /**
     * Spreads several picked accounts over footer rows. One row is added per result after the
     * first, the ids are collected in result order, and assignAccount fills rowIndex, rowIndex + 1
     * and so on. It returns the ids still unassigned: empty when all were placed, non-empty when a
     * browse dialog halted the chain.
     */
    public static List<Long> getAccountList(EditTableModel tableModel, SqlTable footerTable, String footerName, SqlTable lookupResult, EditTable eTable, int rowIndex, String accIdFieldName, String bjmFieldName, long beId, String tDate) {
        List<Long> accList = new ArrayList<>();
        if (lookupResult != null && lookupResult.size() > 0) {
            for (int i = 1; i <= lookupResult.size(); i++) {
                // The current row takes the first account, so three results add two rows.
                if (i != 1) {
                    tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
                }
                accList.add(lookupResult.getLong(i, "id"));
            }

            // The list is used up by assignAccount and loadBjmFromAccId, which call each other one
            // account at a time.
            accList = MacBeanUtil.assignAccount(footerTable, footerName, rowIndex, accList, accIdFieldName, bjmFieldName, beId, tDate);
        }
        return accList;
    }

    public static List<Long> assignAccount(SqlTable footerTable, String footerName, int rowIndex, List<Long> accList, String accIdFieldName, String bjmFieldName, String tDate) {
        return assignAccount(footerTable, footerName, rowIndex, accList, accIdFieldName, bjmFieldName, 0, tDate);
    }

    /**
     * Writes the first account of accList into rowIndex, removes it from the list, and lets
     * loadBjmFromAccId continue with the rest on later rows. It returns the same list object,
     * which by then holds only the accounts not yet placed.
     */
    public static List<Long> assignAccount(SqlTable footerTable, String footerName, int rowIndex, List<Long> accList, String accIdFieldName, String bjmFieldName, long beId, String tDate) {

        // These footer names are journal-style tables with debit/credit columns, handled by
        // assignJVAccount.
        if ("t".equals(footerName)
                || "evt".equals(footerName)
                || "extt".equals(footerName)
                || "acbudt".equals(footerName)
                || "intercoTable".equals(footerName)) {
            return assignJVAccount(footerTable, footerName, rowIndex, accList, accIdFieldName, bjmFieldName, beId, tDate);
        } else {
            if (!accList.isEmpty()) {

                // Only the first id is handled here; the rest are handled by the recursion at the
                // end.
                long accId = accList.get(0);

                List<FormatCond> appendConds = new ArrayList<>();
                appendConds.add(ErpQueryUtil.simpleCond("#account#.id = " + accId));

                List<String> extraField = new ArrayList<>();
                extraField.add("desc");
                extraField.add("direction");
                extraField.add("curId");
                extraField.add("i18nField");

                SqlTable accountInfo = ErpQueryUtil.searchWsData("account", extraField, appendConds);

                if (accountInfo != null && accountInfo.size() > 0) {
                    if (footerTable.isFieldExist("aDesc")) {
                        footerTable.setValue(rowIndex, "aDesc", MacBeanUtil.getI18nValueStr("chacc", accountInfo, 1, "desc"));
                    }
                    assignSettlemth(footerTable, rowIndex, accId);
                    // Currency rules apply only when the footer has "curId". An account with its
                    // own currency fixes curId and its rate. Otherwise the row copies the previous
                    // row's currency and rate; the first row falls back to the domestic currency
                    // with rate 1 if still empty.
                    if (footerTable.isFieldExist("curId")) {
                        boolean isFixedCur = false;
                        if (accountInfo.getLong(1, "curId") != 0) {
                            isFixedCur = true;
                            footerTable.setValue(rowIndex, "curId", accountInfo.getLong(1, "curId"));
                            if (footerTable.isFieldExist("rate")) {
                                footerTable.setValue(rowIndex, "rate", getRate(beId, accountInfo.getLong(1, "curId"), tDate));
                            }
                        }
                        if (footerTable.isFieldExist("isFixedCur")) {
                            footerTable.setBoolean(rowIndex, "isFixedCur", isFixedCur);
                        }
                        // isFixedCur (already stored when that column exists) records whether the
                        // account dictated the currency.
                        if (!isFixedCur) {
                            if (rowIndex > 1) {
                                footerTable.setValue(rowIndex, "curId", footerTable.getLong(rowIndex - 1, "curId"));
                                if (footerTable.isFieldExist("rate")) {
                                    footerTable.setValue(rowIndex, "rate", footerTable.getValue(rowIndex - 1, "rate"));
                                }
                            } else {
                                // On the first row an existing currency is kept; only an empty one
                                // is defaulted.
                                if (footerTable.getLong(rowIndex, "curId") == 0) {
                                    footerTable.setValue(rowIndex, "curId", MacUtil.getDomCurId(beId));
                                    if (footerTable.isFieldExist("rate")) {
                                        footerTable.setValue(rowIndex, "rate", 1);
                                    }
                                }
                            }
                        }
                    }
                }
                // The component with id footerName must be an EditTable, since it is cast
                // directly.
                EditTable eTable = (EditTable) WebUtil.findComponent(footerName);
                String accIdLookup = MacWebUtil.getLookupType(eTable, "accId");
                MacBeanUtil.setLookupShow(true, accIdLookup, accountInfo, 1);
                footerTable.setValue(rowIndex, accIdFieldName, accId);

                eTable.getModel().assignedLookupData(footerName, rowIndex, accountInfo, 1);


                // The id is removed only after the row is filled, so the list the recursion sees
                // no longer holds it.
                accList.remove(0);
                loadBjmFromAccId(footerTable, footerName, rowIndex, accIdFieldName, bjmFieldName, accList, beId, tDate);
            }

            return accList;
        }
    }

    /**
     * Journal variant of assignAccount. It sets accId, the account name, the settlement method and
     * the debit/credit side. A fixed account currency sets curId and rate and recomputes the
     * amount on the chosen side; otherwise the currency and rate come from the previous row, or
     * default to domestic with rate 1. It then removes the id and continues through
     * loadBjmFromAccId.
     */
    public static List<Long> assignJVAccount(SqlTable footerTable, String footerName, int rowIndex, List<Long> accList, String accIdFieldName, String bjmFieldName, long beId, String tDate) {
        if (!accList.isEmpty()) {
            long accId = accList.get(0);
            int amtDecimial = MacUtil.getAmtDecimal(beId);
            long domCurId = MacUtil.getDomCurId(beId);
            // accId is written before the account query, so the row keeps the id even if the
            // account lookup returns nothing.
            footerTable.setValue(rowIndex, accIdFieldName, accId);
            List<FormatCond> appendConds = new ArrayList<>();
            appendConds.add(ErpQueryUtil.simpleCond("#account#.id = " + accId));

            List<String> extraField = new ArrayList<>();
            extraField.add("desc");
            extraField.add("direction");
            extraField.add("curId");
            extraField.add("i18nField");

            SqlTable account = ErpQueryUtil.searchWsData("account", extraField, appendConds);

            if (account != null && account.size() > 0) {
                if (footerTable.isFieldExist("accName")) {
                    footerTable.setValue(rowIndex, "accName", MacBeanUtil.getI18nValueStr("chacc", account, 1, "desc"));
                }
                assignSettlemth(footerTable, rowIndex, accId);
                // The side is set from the account's normal direction and may be left unchanged by
                // assignCDField when an amount is already entered.
                if (footerTable.isFieldExist("c_d")) {
                    String dir = account.getValueStr(1, "direction");
                    assignCDField(footerName, footerTable, rowIndex, dir);
                }
            }
            boolean isFixedCur = false;
            // Unlike assignAccount, "curId" and "rate" are written here without checking that the
            // columns exist, so journal footers must have them.
            if (account != null && account.size() > 0 && account.getLong(1, "curId") != 0) {
                footerTable.setValue(rowIndex, "curId", account.getValue(1, "curId"));
                isFixedCur = true;
                if (footerTable.getLong(rowIndex, "curId") == domCurId) {
                    footerTable.setValue(rowIndex, "rate", 1);
                } else {
                    SqlTable rateInfo = ErpQueryUtil.getRateInfo(footerTable.getLong(rowIndex, "curId"), domCurId, footerTable.getValueStr(rowIndex, "tDate"));
                    if (rateInfo != null && rateInfo.size() > 0) {
                        footerTable.setValue(rowIndex, "rate", rateInfo.getValue(1, "openRate"));
                    } else {
                        footerTable.setValue(rowIndex, "rate", 0);
                    }
                }
                // The domestic amount goes on the chosen side: c_d 1 fills crAmt and -1 fills
                // drAmt, both as round(|amt| × rate, amtDecimal). For example, amt -100, rate 7.8
                // and 2 decimals give 780.00.
                if (footerTable.getInteger(rowIndex, "c_d") == 1) {
                    footerTable.setValue(rowIndex, "crAmt", MathLib.round(MathLib.abs(footerTable.getDouble(rowIndex, "amt")) * footerTable.getDouble(rowIndex, "rate"), amtDecimial));
                } else if (footerTable.getInteger(rowIndex, "c_d") == -1) {
                    footerTable.setValue(rowIndex, "drAmt", MathLib.round(MathLib.abs(footerTable.getDouble(rowIndex, "amt")) * footerTable.getDouble(rowIndex, "rate"), amtDecimial));
                }
            }
            if (footerTable.isFieldExist("isFixedCur")) {
                footerTable.setBoolean(rowIndex, "isFixedCur", isFixedCur);
            }
            // Without a fixed currency, the row copies the previous row's currency and rate;
            // amounts are not recomputed in this case.
            if (!isFixedCur) {
                if (rowIndex > 1) {
                    footerTable.setValue(rowIndex, "curId", footerTable.getLong(rowIndex - 1, "curId"));
                    footerTable.setValue(rowIndex, "rate", footerTable.getValue(rowIndex - 1, "rate"));
                } else {
                    if (footerTable.getLong(rowIndex, "curId") == 0) {
                        footerTable.setValue(rowIndex, "curId", domCurId);
                        footerTable.setValue(rowIndex, "rate", 1);
                    }
                }
            }

            // The table model is told that lookup data was assigned to this row; the account query
            // result, possibly null or empty, is passed through.
            MacWebUtil.getTableModel(footerName).assignedLookupData(footerName, rowIndex, account, 1);

            accList.remove(0);
            loadBjmFromAccId(footerTable, footerName, rowIndex, accIdFieldName, bjmFieldName, accList, beId, tDate);
        }

        return accList;
    }

    /**
     * Fills the settlement method from the account, but only when exactly one settlement method is
     * linked to the account through paymentaccount. Zero or several matches leave slmId unchanged.
     * slmDesc is set too when the footer has it.
     */
    public static void assignSettlemth(SqlTable footerTable, int rowIndex, long accId) {
        if (footerTable.isFieldExist("slmId")) {
            List<FormatCond> conds = ListLib.newList();
            conds.add(ErpQueryUtil.simpleCond(
                    "exists(select 1 from paymentaccount p where #settlemth#.id = p.hId and p.accId = " + accId + ")"));
            SqlTable slmInfo = ErpQueryUtil.searchWsData("settlemth", null, conds, true);
            if (slmInfo != null && slmInfo.size() == 1) {
                footerTable.setValue(rowIndex, "slmId", slmInfo.getLong(1, "id"));
                if (footerTable.isFieldExist("slmDesc")) {
                    footerTable.setValue(rowIndex, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmInfo, 1, "desc"));
                }
            }
        }

    }

    /**
     * Reads the autogencode setting whose code equals module and returns its sysAssignOnly flag;
     * false when no such row exists.
     */
    public static boolean isSysAssignOnly(String module) {
        SqlTable setting = ErpQueryUtil.searchDataByCond("autogencode", "code = " + toSqlLiteral(module));
        if (setting != null && setting.size() > 0) {
            return setting.getBoolean(1, "sysAssignOnly");
        }
        return false;
    }

    /**
     * Quotes a value as an SQL string literal by doubling inner single quotes: a'b becomes 'a''b'.
     * A null value becomes the text 'null' through String.valueOf.
     */
    private static String toSqlLiteral(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }


    /**
     * Reorders a lookup result in place by the sort columns of the lookup's format, skipping sorts
     * without a column name. It returns true only when at least one column was used. The direction
     * list is filled in step with the column list, so the two arrays line up by index.
     */
    public static boolean sortlookupData(LookupDecorateEvent event, SqlTable myTable) {
        LookupAction lua = event.getLookupAction();
        Format myFormat = lua.getParam().getFormat();
        if (myFormat != null) {
            List<FormatSort> fsort = myFormat.getSorts();
            if (fsort != null && fsort.size() > 0) {
                List<String> columnSort = new ArrayList<>();
                List<Boolean> dirSort = new ArrayList<>();
                for (FormatSort tempSort : fsort) {
                    if (StringLib.isEmpty(tempSort.getColName())) {
                        continue;
                    }
                    columnSort.add(tempSort.getColName());
                    dirSort.add(tempSort.isAscending());
                }
                String[] columnSortArr = new String[columnSort.size()];
                Boolean[] dirSortArr = new Boolean[dirSort.size()];

                // When every sort lacked a column name, the table keeps its order and false is
                // returned.
                if (columnSort.size() > 0) {
                    MacSqlTableLib.changeOrder(myTable, columnSort.toArray(columnSortArr), dirSort.toArray(dirSortArr));
                    return true;
                }
            }
        }
        return false;
    }

    public static SortField getUnusedDepoSortField(Long beId) {
        return MacUtil.getUnusedDepoSortField(beId);
    }

    public static SqlTable defSortUnusedDepo(Long beId, SqlTable unusedDepo) {
        return MacUtil.defSortUnusedDepo(beId, unusedDepo);
    }

    /**
     * Lists the source types a flow type allows for a target module, each followed by "^v^", for
     * example "A^v^B^v^pro^v^". flowTypeId is unboxed and must not be null; 0 gives "". When the
     * target appears in no flow row, "pro^v^" is still given if the target is a source whose rows
     * allow products, or if the flow type has no rows at all.
     */
    public static String getSrcModuleNames(Long flowTypeId, String tarModuleName) {
        if (flowTypeId == 0) {
            return "";
        }
        // Multi-receipt and multi-payment share the flow rules of the single registers.
        if ("multiRec".equals(tarModuleName)) {
            tarModuleName = "recReg";
        } else if ("multipay".equals(tarModuleName)) {
            tarModuleName = "payReg";
        }

        StringBuffer cond = new StringBuffer();
        cond.append(" hId = " + flowTypeId);
        cond.append(" and tarModuleName = " + toSqlLiteral(tarModuleName));
        SqlTable bsflow = ErpQueryUtil.searchDataByCond("bsflow", cond.toString());
        if (bsflow != null && bsflow.size() > 0) {
            StringBuffer srcModuleNames = new StringBuffer();
            boolean arrowPro = false;
            for (int i = 1; i <= bsflow.size(); i++) {
                // arrowPro is overwritten on every row, so only the last flow row's allowPro
                // decides whether "pro" is appended.
                arrowPro = bsflow.getBoolean(i, "allowPro");
                String moduleName = bsflow.getString(i, "srcModuleName");
                List<String> sourceTypeList = BsFlowCoreUtil.getBsFlowSourceTypeList(tarModuleName, moduleName);
                for (String sourceType : sourceTypeList) {
                    srcModuleNames.append(sourceType + "^v^");
                }
            }
            // "pro^v^" goes at the end, after all module source types.
            if (arrowPro) {
                srcModuleNames.append("pro" + "^v^");
            }
            return srcModuleNames.toString();
        } else {
            // The target is not a target in this flow, so its rows as a source are checked; the
            // first row with allowPro returns "pro^v^" at once.
            SqlTable srcbsflow = ErpQueryUtil.searchDataByCond("bsflow", " hId = " + flowTypeId + " and srcModuleName = " + toSqlLiteral(tarModuleName));
            String srcModuleNames = "";
            if (srcbsflow != null && srcbsflow.size() > 0) {
                for (int i = 1; i <= srcbsflow.size(); i++) {
                    if (srcbsflow.getBoolean(i, "allowPro")) {
                        srcModuleNames = "pro" + "^v^";
                        return srcModuleNames;
                    }
                }
            } else {
                // A flow type with no rows at all allows products; rows for other modules do not,
                // and then "" is returned.
                SqlTable emptybsflow = ErpQueryUtil.searchDataByCond("bsflow", " hId = " + flowTypeId);
                if (emptybsflow != null && emptybsflow.size() == 0) {
                    srcModuleNames = "pro" + "^v^";
                }
            }

            return srcModuleNames;
        }
    }

    /**
     * Gives the user's right on one column of a table in a module for a BE. The default is
     * editable whenever no frame right, no entry for the table or no entry for the column exists.
     */
    public static FieldRight getFieldRight(String menuCode, long beId, String tableName, String columnName) {
        FrameRight rightInfo = WebUtil.getFrameRight(menuCode, beId);
        if (rightInfo != null) {
            Map<String, FieldRight> fieldRightMap = rightInfo.getFieldRights().get(tableName);
            if (fieldRightMap != null) {
                FieldRight fr = fieldRightMap.get(columnName);
                if (fr != null) {
                    return fr;
                }
            }
        }
        return FieldRight.editable;
    }

    /**
     * Opens the shared yes/no dialog page under dialogName, with message passed as its "message"
     * parameter.
     */
    public static void askIfDialog(String dialogName, String message) {
        CawDialog dialog = new CawDialog("/view/erp/core/dialog/askIf.faces", dialogName);
        dialog.addParam("message", message);
        WebUtil.showDialog(dialog);
    }

    public static void showPriorityInsertDialog(SqlTable footer, int rowIndex, String[] keys, String messField) {
        showPriorityInsertDialog(footer, rowIndex, keys, messField, null);
    }

    /**
     * Warns when the edited row's priority collides with another row of the same key. The last key
     * is the priority field, and a priority of 0 is never checked. A dialog opens for every other
     * row whose full key matches, showing that row's messField, or the lookup code from
     * messPattern's cache when a pattern is given. keys must be non-empty, and rowIndex must lie
     * between 1 and the table size.
     */
    public static void showPriorityInsertDialog(SqlTable footer, int rowIndex, String[] keys, String messField, String messPattern) {
        if (footer != null && footer.size() >= rowIndex && rowIndex > 0 && keys != null) {
            // By convention the priority column is the last key.
            String field = keys[keys.length - 1];
            if (footer.getInteger(rowIndex, field) == 0) {
                return;
            }
            String keyStr = MacUtil.getKeyStr(footer, rowIndex, keys);
            // The edited row is skipped, so it never collides with itself; several collisions open
            // several dialogs.
            for (int i = 1; i <= footer.size(); i++) {
                if (i == rowIndex) {
                    continue;
                }
                if (keyStr.equals(MacUtil.getKeyStr(footer, i, keys))) {
                    CawDialog dialog = new CawDialog("/view/erp/core/dialog/priorityInsertDialog.faces", "priorityInsert");
                    String mess = footer.getValueStr(i, messField);
                    if (!StringLib.isEmpty(messPattern)) {
                        StLookupDto dto = StLookupLib.getDto(messPattern, footer.getLong(i, messField));
                        if (dto != null) {
                            mess = dto.getCode();
                        }
                    }
                    dialog.addParam("mess", mess);
                    WebUtil.showDialog(dialog);
                }
            }
        }
    }

    /**
     * Renumbers priorities after a collision within the group that shares the keys other than the
     * priority. "before" pushes the existing equal row one up, keeping the new row ahead; "after"
     * moves the edited row one up. A chain of rows directly above then shifts up by one until the
     * first gap. Any other action changes nothing.
     */
    public static void orderPriorityInsert(SqlTable footer, int rowIndex, String[] keys, String action) {
        if (footer != null && footer.size() >= rowIndex && rowIndex > 0 && keys != null) {
            // keys2 drops the priority column, so rows are grouped by the remaining keys.
            String[] keys2 = Arrays.copyOf(keys, keys.length - 1);
            String field = keys[keys.length - 1];
            String keyStr = MacUtil.getKeyStr(footer, rowIndex, keys2);
            int priority = footer.getInteger(rowIndex, field);
            int dupIndex = 0;
            SqlTable priorityTable = new SqlTable();
            priorityTable.addField(new SqlTableField("rowIndex", Integer.class));
            priorityTable.addField(new SqlTableField("priority", Integer.class));

            for (int i = 1; i <= footer.size(); i++) {
                if (i == rowIndex) {
                    continue;
                }
                // In the group, a row with the same priority is remembered as dupIndex (the last
                // one found), while rows with a higher priority are collected; lower ones are
                // ignored.
                if (keyStr.equals(MacUtil.getKeyStr(footer, i, keys2))) {
                    if (priority <= footer.getInteger(i, field)) {
                        if (priority == footer.getInteger(i, field)) {
                            dupIndex = i;
                        } else {
                            int rec = priorityTable.addRow();
                            priorityTable.setValue(rec, "rowIndex", i);
                            priorityTable.setValue(rec, "priority", footer.getInteger(i, field));
                        }
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }
            }
            // The collected rows are sorted by priority so the following loop can walk them in
            // order.
            MacSqlTableLib.changeOrder(priorityTable, "priority");
            // Example: the edited row has priority 1 and others have 1, 2, 3 and 5. With "before"
            // the old 1 becomes 2, then 2 becomes 3 and 3 becomes 4; 5 is not next in line, so it
            // stays.
            if ("before".equals(action)) {
                priority++;
                footer.setValue(dupIndex, field, priority);
            } else if ("after".equals(action)) {
                priority++;
                footer.setValue(rowIndex, field, priority);
            }
            // The loop stops at the first collected priority that no longer equals the running
            // number, so rows beyond a gap keep their values.
            for (int i = 1; i <= priorityTable.size(); i++) {
                if (priority == priorityTable.getInteger(i, "priority")) {
                    int rec = priorityTable.getInteger(i, "rowIndex");
                    priority++;
                    footer.setValue(rec, field, priority);
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Exchange rate for a currency on a date: 0 for no currency, 1 for the BE's domestic currency,
     * else the "openRate" of the first rate row, or 0 when no rate exists.
     */
    public static double getRate(long beId, long curId, String tDate) {
        long domCurId = MacUtil.getDomCurId(beId);
        if (curId == 0) {
            return 0;
        }
        if (curId == domCurId) {
            return 1;
        }
        SqlTable rateInfo = ErpQueryUtil.getRateInfo(curId, domCurId, tDate);
        if (rateInfo != null && rateInfo.size() > 0) {
            return rateInfo.getDouble(1, "openRate");
        }
        return 0;
    }

    /**
     * Translated name of a module; "" for an empty code or an unknown module.
     */
    public static String getModuleMess(String moduleCode) {
        String moduleMess = "";
        if (!"".equals(moduleCode)) {
            Module module = CawGlobal.getModule(moduleCode);
            if (module != null) {
            	return CawGlobal.getMess(module.getMess());
            }
        }
        return moduleMess;
    }

    /**
     * Marks in red the BE choices that have no record yet in the module's main table. The main
     * table's rows with a non-zero id give the BEs that have data. The "beSelect" button turns red
     * when the current BE has none and is reset otherwise. Options are only ever set red here;
     * none is reset.
     */
    public static void customizedBeSelect(String moduleName, long curBeId){
        Module m = CawGlobal.getModule(moduleName);
        if(m != null){
            // Every row of the main table with a non-zero id counts; its beId (if non-zero) marks
            // that BE as having data.
            SqlTable setTableInfo = ErpQueryUtil.searchDataByCond(m.getMainTable(), "id != 0");
            List<Long> existsBeIds = new ArrayList<>();
            if(setTableInfo != null && setTableInfo.size() > 0){
                for(int i = 1 ;i <= setTableInfo.size(); i++){
                    long beId = setTableInfo.getLong(i, "beId");
                    if(beId != 0){
                        existsBeIds.add(beId);
                    }
                }
            }
            UIComponent com1=WebUtil.findComponent("beSelect");
            if(com1!=null) {
                if(com1 instanceof ButtonSelect) {
                    ButtonSelect curBtnSelect = (ButtonSelect)WebUtil.findComponent("beSelect");
                    // The button-level style is reset to "" for a BE that has data, so the button
                    // reflects the current BE on each call.
                    if(!existsBeIds.contains(curBeId)){
                        curBtnSelect.getAttributes().put("style-button", "color:red;");
                    }else{
                        curBtnSelect.getAttributes().put("style-button", "");
                    }
                    // Options whose value converts to a positive id and is missing from the list
                    // get red text; only BtnSelectItem options can carry the style.
                    for(BtnSelectOption a : curBtnSelect.getAllOptions() ){
                        long beId = ConvertLib.toLong(a.getValue());
                        if(beId > 0 && !existsBeIds.contains(beId) && a instanceof BtnSelectItem){
                            ((BtnSelectItem)a).setStyle("color:red");
                        }
                    }
                }
            }
        }
    }

    /**
     * Joins one column from every source row into a single entity row, with separateStr between
     * parts. For a plain target, colName is cleared and then each row's text in the current
     * language is appended. For a multi-language target, every language column is cleared and each
     * row's language texts are appended to their own columns. For example, rows "A" and "B" with
     * ", " give "A, B". An empty source changes nothing.
     */
    public static void setI18nField1vsN(SqlTable entity, SqlTable source, String sourceTableName, String sourceColName, String targetTableName, String colName, int entityIndex, String separateStr, boolean needSetColValue) {
        if (MacSqlTableLib.isEmptyTable(source)) {
            return;
        }

        boolean sourceIsI18nEnabled = MessLib.isUseI18n(sourceTableName, sourceColName);
        boolean targetIsI18nEnabled = MessLib.isUseI18n(targetTableName, colName);
        String thisLang = getCacheLang();

        // Plain target: only the current language's text of each source row is kept.
        if (!targetIsI18nEnabled) {
            entity.setString(entityIndex, colName, "");
            for (int i = 1; i <= source.size(); i++) {
                String entityColVal = entity.getValueStr(entityIndex, colName);
                if (sourceIsI18nEnabled && source.isFieldExist("i18nField") &&!source.getString(i, "i18nField").equals("")) {
                    JSONObject i18nObject = JSONObject.parseObject(source.getString(i, "i18nField"));
                    Set<Map.Entry<String, Object>> entrySet = i18nObject.entrySet();
                    boolean found = false;
                    for (Map.Entry<String, Object> i18nSingleItem : entrySet) {
                        // A JSON key "desc_en" splits into "desc" and "en"; it is taken when the
                        // first part equals the target column and the second the current language.
                        if (i18nSingleItem.getKey().split("_")[0].equals(colName) &&
                                i18nSingleItem.getKey().split("_")[1].equals(thisLang)) {
                            entity.setString(entityIndex, colName, entityColVal + (entityColVal.isEmpty() ? "" : separateStr) + i18nSingleItem.getValue().toString());
                            found = true;
                        }
                    }
                    // A row whose JSON has no key for this column and language falls back to its
                    // plain value in colName.
                    if (!found) {
                        entity.setString(entityIndex, colName, entityColVal + (entityColVal.isEmpty() ? "" : separateStr) + source.getString(i, colName));
                    }
                } else {
                    // Rows without usable JSON take the "__lang" column of a multi-language
                    // source, or the plain source column.
                    entity.setString(entityIndex, colName, entityColVal + (entityColVal.isEmpty() ? "" : separateStr) + source.getString(i, sourceIsI18nEnabled? sourceColName + "__lang" : sourceColName));
                }
            }
        } else {
            // Multi-language target: each configured language column starts empty, while colName
            // itself is not cleared in this branch.
            MessInfo info = MessLib.getMessInfo();
            for (MyMessLang lang : info.getI18nLangList()) {
                entity.setString(entityIndex, colName + "_" + lang.getKey(), "");
            }
            for (int i = 1; i <= source.size(); i++) {
                if (sourceIsI18nEnabled && !source.getString(i, "i18nField").equals("")) {
                    JSONObject i18nObject = JSONObject.parseObject(source.getString(i, "i18nField"));
                    Set<Map.Entry<String, Object>> entrySet = i18nObject.entrySet();
                    for (Map.Entry<String, Object> i18nSingleItem : entrySet) {
                        if (i18nSingleItem.getKey().split("_")[0].equals(colName)) {
                            entity.setString(entityIndex, i18nSingleItem.getKey(), entity.getValueStr(entityIndex, i18nSingleItem.getKey())
                                    + (entity.getValueStr(entityIndex, i18nSingleItem.getKey()).isEmpty() ? "" : separateStr) + i18nSingleItem.getValue().toString());
                            // With needSetColValue, the current language's text is also appended
                            // to the plain column.
                            if (needSetColValue && i18nSingleItem.getKey().split("_")[1].equals(thisLang)) {
                                entity.setString(entityIndex, colName,
                                        entity.getValueStr(entityIndex, colName) +
                                                (entity.getValueStr(entityIndex, colName).isEmpty() ? "" : separateStr) + i18nSingleItem.getValue().toString());
                            }
                        }
                    }
                } else {
                    // Rows without JSON only add to the current language's column; other language
                    // columns get nothing from them.
                    entity.setString(entityIndex, colName + "_" + thisLang, entity.getValueStr(entityIndex, colName + "_" + thisLang)
                            + (entity.getValueStr(entityIndex, colName + "_" + thisLang).isEmpty() ? "" : separateStr) + source.getString(i, sourceIsI18nEnabled? sourceColName + "__lang" : sourceColName));
                }
            }

        }
    }

    /**
     * Blanks every language column of colName in row 1 when that column uses i18n; otherwise does
     * nothing.
     */
    public static void clearI18nField(SqlTable entity, String tableName, String colName) {
        if (MessLib.isUseI18n(tableName, colName)) {
            MessInfo info = MessLib.getMessInfo();
            for (MyMessLang lang : info.getI18nLangList()) {
                entity.setString(1, colName + "_" + lang.getKey(), "");
            }
        }
    }

    /**
     * Blanks all language columns of every i18n column of the footer's table in one row, then
     * empties its i18nField JSON. A table without data-dictionary entry is left untouched,
     * including i18nField.
     */
    public static void clearI18nField(SqlTable footerTable, String footerName, int rowIndex) {
        DdTable table = CawGlobal.getDDTable(footerName);
        if (table == null){
            return;
        }
        MessInfo info = MessLib.getMessInfo();
        for (DdColumn col : table.getColumn().values()) {
            if (MessLib.isUseI18n(footerName, col)) {
                for (MyMessLang lang : info.getI18nLangList()) {
                    footerTable.setString(rowIndex, col.getName() + "_" + lang.getKey(), "");
                }
            }
        }
        // The JSON column is cleared too, so no old language text can be parsed back later.
        footerTable.setString(rowIndex, "i18nField", "");
    }

    /**
     * Sets a row's debit/credit indicator from an account direction ("credit" or "debit"). The
     * column type decides the form: the data dictionary type of "c_d" is used, or a fixed type for
     * the discFooter and dbtTable footers when no dictionary entry exists. Any other footer
     * without an entry is left unchanged.
     */
    public static void assignCDField(String footerName, SqlTable footerTable, int rowIndex, String dir) {
        DdTable ddt = CawGlobal.getDDTable(footerName);
        String type = "";
        if( ddt != null ){
            if(ddt.getColumn().containsKey("c_d")) {
                DdColumn ddc = ddt.getColumn().get("c_d");
                type = ddc.getType();
            }
        }else{
            if(footerName.equals("discFooter")){
                type = "varchar";
            }else if(footerName.equals("dbtTable")){
                type = "integer";
            }
        }

        // Text form applies only when amt is 0. For the artrant footer, credit gives "charge" and
        // debit "discount"; for all others, credit gives "discount" and debit "charge".
        if(!StringLib.isEmpty(type)){
            if(type.equals("varchar")){
                if(footerTable.isFieldExist("amt") && MathLib.abs(footerTable.getDouble(rowIndex, "amt")) == 0){
                    if ("credit".equals(dir)) {
                        if(MacUtil.isIn(footerName, "artrant" )){
                            footerTable.setValue(rowIndex, "c_d", "charge");
                        }else{
                            footerTable.setValue(rowIndex, "c_d", "discount");
                        }
                    } else if ("debit".equals(dir)) {
                        if(MacUtil.isIn(footerName, "artrant" )){
                            footerTable.setValue(rowIndex, "c_d", "discount");
                        }else{
                            footerTable.setValue(rowIndex, "c_d", "charge");
                        }
                    }
                }
            }else{
                // Numeric form: credit sets 1 only when drAmt is 0, and debit sets -1 only when
                // crAmt is 0, so an amount already on the other side keeps its sign.
                if ("credit".equals(dir)) {
                    if(footerTable.isFieldExist("drAmt") && MathLib.abs(footerTable.getValueNum(rowIndex, "drAmt")) == 0){
                        footerTable.setValue(rowIndex, "c_d", 1);
                    }
                } else if ("debit".equals(dir)) {
                    if(footerTable.isFieldExist("crAmt") && MathLib.abs(footerTable.getValueNum(rowIndex, "crAmt")) == 0){
                        footerTable.setValue(rowIndex, "c_d", -1);
                    }
                }
            }
        }

    }

    /**
     * The staff field is editable only when MacUtil allows staff editing; the field is re-rendered
     * afterwards.
     */
    public static void enableStaffField(String mainTableName) {
        WebUtil.setDisabled(!MacUtil.isEditStaff(), new String[]{mainTableName + "_staffId"});
        WebUtil.update(new String[]{mainTableName + "_staffId"});
    }

    /**
     * Puts the default staff, and the departments derived from it, into row 1 when staff cannot be
     * edited or is still empty, then refreshes the field's enabled state. Nothing happens when the
     * table lacks "staffId".
     */
    public static void assginDefStaff(SqlTable mainData, String mainTableName) {
        String staffField = "staffId";
        if (mainData != null && mainData.isFieldExist(staffField)) {
            // When staff is not editable the default staff overwrites any value, so a record
            // always carries the default.
            if (!MacUtil.isEditStaff() || mainData.getLong(1, staffField) == 0) {
                long staffId = MacUtil.getDefStaffId();
                mainData.setValue(1, staffField, staffId);
                assginStaff(mainData, mainTableName, staffId);
            }
            enableStaffField(mainTableName);
        }
    }

    @Deprecated
    public static void assignCndept(SqlTable mainData, long staffId, String mainTableName) {
        assginStaff(mainData, mainTableName, staffId);
    }

    /**
     * Passes an empty table name, so assginStaff sets data only: no change events and no
     * re-render.
     */
    @Deprecated
    public static void assginCndept(SqlTable mainData, long staffId) {
        assignCndept(mainData, staffId, "");
    }

    @Deprecated
    public static void assignStaff(SqlTable mainData, SqlTable myTable, String staffName, String deptName) {
        assignStaff(mainData, myTable, staffName, "staff", deptName, "cnDept");
    }

    /**
     * Copies staff and department from a lookup row whose columns are named "<prefix>id", caching
     * their display. This happens only when staff is editable and the looked-up staff id is
     * non-zero.
     */
    @Deprecated
    public static void assignStaff(SqlTable mainData, SqlTable myTable, String staffName, String staffLookup, String deptName, String deptLookup) {
        if (MacUtil.isEditStaff() && myTable.getLong(1, staffName + "id") != 0) {
            setLookupShow(false, staffLookup, myTable, 1, staffName);
            mainData.setValue(1, "staffId", myTable.getLong(1, staffName + "id"));
            setLookupShow(false, deptLookup, myTable, 1, deptName);
            mainData.setValue(1, "cnDeptId", myTable.getLong(1, deptName + "id"));
        }
    }

    /**
     * Uses the BE of the current frame controller, or 0 when the view controller is not a
     * FrameController.
     */
    public static SqlTable removeRecordWithoutAccessRight(SqlTable inTable) {
        Long beId = 0L;
        if(WebUtil.getViewController() instanceof FrameController){
            beId = ((FrameController)WebUtil.getViewController()).getBeId();
        }
        return removeRecordWithoutAccessRight(beId, inTable);
    }

    /**
     * Removes rows pointing to source records that a search no longer returns. Rows are grouped by
     * sTranType, and each module is searched once with its ids. A row whose sTranId is not in the
     * result is deleted. The same table is changed in place and returned; without both columns it
     * is returned unchanged.
     */
    public static SqlTable removeRecordWithoutAccessRight(long beId, SqlTable inTable) {
        if (inTable != null && inTable.size() > 0 && inTable.isFieldExist("sTranType") && inTable.isFieldExist("sTranId")) {
            SqlTable moduleList = MacSqlTableLib.selectDistinctTable(inTable, "sTranType");
            if (moduleList != null && moduleList.size() > 0) {
                for (int i = 1; i <= moduleList.size(); i++) {
                    String searchModule = moduleList.getString(i, "sTranType");
                    String idList = "";
                    for (int j = 1; j <= inTable.size(); j++) {
                        if (inTable.getString(j, "sTranType").equals(searchModule)) {
                            // Ids are joined as "3, 8" for the "in" condition.
                            idList += ("".equals(idList) ? "" : ", ") + inTable.getLong(j, "sTranId");
                        }
                    }
                    List<FormatCond> conds = ListLib.newList();
                    conds.add(ErpQueryUtil.simpleCond("id", "in", idList));
                    SqlTable resultTable = ErpQueryUtil.searchWsData(beId, searchModule, null, conds);
                    // Walking backwards keeps deletions from shifting rows not yet visited.
                    for (int j = inTable.size(); j >= 1; j--) {
                        if (inTable.getString(j, "sTranType").equals(searchModule)) {
                            int rec = MacSqlTableLib.seek(resultTable, new String[]{"id"}, inTable, new String[]{"sTranId"}, j);
                            if (rec == -1) {
                                inTable.deleteRow(j);
                            }
                        }
                    }
                }
            }

        }
        return inTable;
    }

    /**
     * Adds lookup conditions by type: "nGroupAcc" is limited to the BE's account set, and "bjm"
     * gets the condition "1=2".
     */
    public static void setlookupParameter(StParameter stParam, String lookupType, long beId) {
        if (MacUtil.isIn(lookupType, new String[]{"nGroupAcc"})) {
            setlookupParameter(stParam, new String[]{lookupType, MacUtil.getCoaSetId(beId) + ""});
        }else
        if (MacUtil.isIn(lookupType, "bjm" )) {
            // "1=2" is never true in SQL, so the bjm lookup returns nothing; the varargs form
            // applies it only when the ce01_ac app is absent.
            setlookupParameter(stParam, new String[]{lookupType, "1=2"});
        }  
    }

    /**
     * paraList[0] names the lookup type and the rest are its values. nGroupAcc uses paraList[1] as
     * coaSetId. bjm uses paraList[1] as raw condition text. AI uses paraList[1] as the code, only
     * with ce01_ac. v_shipcode uses paraList[1] as the department id and paraList[2] as the
     * virtual department id.
     */
    public static void setlookupParameter(StParameter stParam, String... paraList) {
        if (MacUtil.isIn(paraList[0], new String[]{"nGroupAcc"})) {
            stParam.getAppendConds().add(ErpQueryUtil.simpleCond("coaSetId", "=", paraList[1]));
        } else if (MacUtil.isIn(paraList[0], "bjm" )) {
            if(AppManager.getApp("ce01_ac")==null){//ERP
                stParam.getAppendConds().add(ErpQueryUtil.simpleCond(paraList[1]));
            }
        }else if(MacUtil.isIn(paraList[0], "AI")) {
            if (AppManager.getApp("ce01_ac") != null) {
                setAICond(stParam, paraList[1]);
            }
        }else if(MacUtil.isIn(paraList[0], "v_shipcode")) {
            // SQL evaluates AND before OR, so the text means (dept rows of paraList[1]) or
            // (virDept rows of paraList[2]). The values are inserted into the text unquoted.
            String cond = "#v_shipcode#.module = 'dept' and #v_shipcode#.hId = " + paraList[1] + " or #v_shipcode#.module = 'virDept' and #v_shipcode#.hId = " + paraList[2];
            stParam.getAppendConds().add(ErpQueryUtil.simpleCond(cond));
        }

    }

    /**
     * Every ISO country as "name (code)" in the current language, with value equal to the
     * two-letter code, plus a "--" entry with value "".
     */
    public static ArrayList<ComboOption> getISOCountryList(){
        ArrayList<ComboOption> list = new ArrayList<>();
        ComboOption emptyOption = new ComboOption();
        emptyOption.setLabel("--");
        emptyOption.setValue("");

        list.add(emptyOption);

        Locale curISOLang = MacUtil.getCurISOLang();
        String[] locales = Locale.getISOCountries();
        for (String countryCode : locales) {
            Locale obj = new Locale("", countryCode);
            ComboOption option = new ComboOption();
            option.setLabel(obj.getDisplayName(curISOLang) + " (" + obj.getCountry() + ")");
            option.setValue(obj.getCountry());
            list.add(option);
        }
        // The whole list, including the "--" entry, is sorted ascending by label.
        ListLib.sortObjectList(list, "label", true);
        return list;
    }

    /**
     * Every currency the JVM knows as "name (ISO code)" in the current language, plus "--"; the
     * whole list is sorted by label.
     */
    public static ArrayList<ComboOption> getISOCurrencyList(){
        ArrayList<ComboOption> list = new ArrayList<>();
        ComboOption emptyOption = new ComboOption();
        emptyOption.setLabel("--");
        emptyOption.setValue("");

        list.add(emptyOption);

        Locale curISOLang = MacUtil.getCurISOLang();
        Set<Currency> curList= Currency.getAvailableCurrencies();
        for (Currency cur : curList) {
            ComboOption option = new ComboOption();
            option.setLabel(cur.getDisplayName(curISOLang) + " (" + cur.getCurrencyCode() + ")");
            option.setValue(cur.getCurrencyCode());
            list.add(option);
        }
        ListLib.sortObjectList(list, "label", true);
        return list;
    }

    /**
     * Sets the defaults the assign helpers read from the controller, so a view calls it before
     * them. Departments follow staff, looked-up empty data may not overwrite form values, and
     * customer and vendor data come from the "salesCus" and "salesVen" lookups.
     */
    public static void initAssignVariable(){
        getController().setVariable("assginCnDeptByStaff", true);
        getController().setVariable("assginVirDeptByStaff", true);
        getController().setVariable("assginEmptyLookupData", false);
        getController().setVariable("assginCusLookupType", "salesCus");
        getController().setVariable("assginVenLookupType", "salesVen");
    }

    /**
     * Whether a looked-up id may be written into the form; MacSqlTableLib decides, given the
     * controller's assginEmptyLookupData flag.
     */
    public static boolean canOverWrite(long value){
        boolean allowEmpty = ConvertLib.toBoolean(getController().getVariable("assginEmptyLookupData"));
        return MacSqlTableLib.canOverWrite(value, allowEmpty);
    }

    /**
     * Text version of the same check, used for remark texts.
     */
    public static boolean canOverWrite(String value){
        boolean allowEmpty = ConvertLib.toBoolean(getController().getVariable("assginEmptyLookupData"));
        return MacSqlTableLib.canOverWrite(value, allowEmpty);
    }

    public static void assignCus(SqlTable mainTable, String mainTableName, SqlTable remTable, String remTableName, long id){
        assignCus(mainTable, mainTableName, remTable, remTableName, id, null, null, "");
    }

    public static void assignCus(SqlTable mainTable, String mainTableName, SqlTable remTable, String remTableName, long id, PayMethodHelper helper, SqlTable hpTable, String hpTableName){
        assignCus(mainTable, mainTableName, remTable, remTableName, id, helper, hpTable, hpTableName, false);
    }

    /**
     * Fills a document from customer id. It sets currency (with rate listeners notified) and
     * staff, then remark texts and settlement method, then cp, and, with a helper, the payment
     * method, hire-purchase data and due date. After that it runs the contact and ship-code
     * defaults. For id 0 only those last two run, and they clear the fields. fromSource keeps
     * currency, staff and contact untouched.
     */
    public static void assignCus(SqlTable mainTable, String mainTableName, SqlTable remTable, String remTableName,
                                 long id, PayMethodHelper helper, SqlTable hpTable, String hpTableName, boolean fromSource) {
        if (id > 0) {
            // The lookup type comes from the controller variable set by initAssignVariable; tables
            // with AIType and AIId use "aiTypeLookupType" instead.
            String stSearch = ConvertLib.toString(getController().getVariable("assginCusLookupType"));
            if (mainTable.isFieldExist("AIType") && mainTable.isFieldExist("AIId")) {
                stSearch = ConvertLib.toString(getController().getVariable("aiTypeLookupType"));
            }
            // Result columns are prefixed by the search's source type, for example
            // "<src>.id.cusacc.curId.cur.id", so the source name is resolved first.
            String salesCus = stSearch;
            StSearchInfo ssinfo = CawGlobal.getSearchInfo(stSearch);
            if (ssinfo != null) {
                salesCus = ssinfo.getSrcSt();
            }
            SqlTable cusInfo = ErpQueryUtil.searchData(stSearch, id);
            if (cusInfo != null && cusInfo.size() > 0) {
                // fromSource means the document was generated from another record, so its
                // currency, staff and contact stay as copied.
                if (!fromSource) {
                    String curName = salesCus + ".id.cusacc.curId.cur.";
                    mainTable.setValue(1, "curId", cusInfo.getLong(1, curName + "id"));
                    String curLookupType = MacWebUtil.getLookupType(mainTableName + "_curId");
                    MacBeanUtil.setLookupShow(false, curLookupType, cusInfo, 1, curName, MacUtil.getCurSuffixs());
                    WebUtil.update(new String[]{mainTableName + "_curId"});
                    // Registered AssignDataDecorator instances are told after curId and its lookup
                    // display are set, so they see the new currency.
                    getController().notifyDecorator(AssignDataDecorator.class, (decorator, params) -> decorator.afterAssignCur(), null);
                    assignStaff(mainTable, mainTableName, cusInfo, salesCus + ".staffId.staff.");
                }
                if (remTable != null) {
                    String remName = salesCus + ".id.remcus.";
                    String[] remarks = new String[]{"tradeTerm", "payTerm", "packing", "shipMark"};
                    for (int i = 0; i < remarks.length; i++) {
                        // Each remark is copied only when the column exists and canOverWrite
                        // allows the looked-up text; its language columns are copied alongside it.
                        if (remTable.isFieldExist(remarks[i]) && canOverWrite(cusInfo.getString(1, remName + remarks[i]))) {
                            remTable.setValue(1, remarks[i], cusInfo.getValue(1, remName + remarks[i]));
                            setI18nTextFieldValue(remTable, cusInfo, "remcus", remName + remarks[i], remTableName, remarks[i], 1, 1, true);
                        }
                    }
                    String smthName = remName + "smthId.smth.";
                    if (remTable.isFieldExist("smthId") && canOverWrite(cusInfo.getLong(1, smthName + "id"))) {
                        remTable.setValue(1, "smthId", cusInfo.getValue(1, smthName + "id"));
                        String smthLookupType = MacWebUtil.getLookupType(remTableName + "_smthId");
                        MacBeanUtil.setLookupShow(false, smthLookupType, cusInfo, 1, smthName);
                    }
                    WebUtil.update(new String[]{remTableName + "_smthId", remTableName + "_tradeTerm", remTableName + "_payTerm", remTableName + "_packing", remTableName + "_shipMark"});
                }
                // cp is overwritten unconditionally, even when fromSource is true.
                mainTable.setValue(1, "cp", cusInfo.getValue(1, salesCus + ".id.cusacc.cp"));
                WebUtil.update(new String[]{mainTableName + "_cp"});

                if (helper != null) {
                    String acc = salesCus + ".id.cusacc.";
                    String oldMethod = mainTable.getString(1, "method");
                    // The payment method is normalized through getPayMethod, so credit_period
                    // below receives the names it switches on.
                    mainTable.setValue(1, "method", getPayMethod(cusInfo.getString(1, acc + "method"), cusInfo.getInteger(1, acc + "monthlyOption")));
                    mainTable.setValue(1, "hpSetting", cusInfo.getValue(1, acc + "hpSetting")); // hire purchase
                    mainTable.setValue(1, "dayOfMonth", cusInfo.getValue(1, acc + "dayOfMonth"));
                    mainTable.setValue(1, "aInvMonth", cusInfo.getValue(1, acc + "aInvMonth"));
                    // A zero installNo is stored as 1.
                    mainTable.setValue(1, "installNo", cusInfo.getValueNum(1, acc + "installNo") == 0 ? 1 : cusInfo.getValueNum(1, acc + "installNo"));
                    mainTable.setValue(1, "monthEndDate", cusInfo.getValue(1, acc + "monthlyEnd"));
                    // The due date uses the method, cp and monthEndDate just written; tDate in row
                    // 1 must hold a Date.
                    mainTable.setValue(1, "cpDate", credit_period((Date) mainTable.getValue(1, "tDate"), mainTable.getString(1, "method"), mainTable.getInteger(1, "cp"), ConvertLib.toInteger(mainTable.getValue(1, "monthEndDate"))));
                    // The hire-purchase table must be given here: rows are matched to the
                    // customer's settings by itemNo, and aInvDay and hpRate are copied before the
                    // table is reloaded.
                    if ("hp".equals(mainTable.getString(1, "method"))) {
                        helper.updateHp_installment();
                        SqlTable cushp = ErpQueryUtil.getCusHp(id);
                        if (cushp != null && cushp.size() > 0) {
                            TableStaticIndexAdapter cushpIndexAdp = new TableStaticIndexAdapter(cushp) {
                                @Override
                                public String getIndexKey() {
                                    return this.src.getValueStr(this.srcRow, "itemNo");
                                }
                            };
                            cushpIndexAdp.action();
                            for (int i = 1; i <= hpTable.size(); i++) {
                                int rowIndex = cushpIndexAdp.seek(hpTable.getValueStr(i, "itemNo")); //ItemNo as index
                                if (rowIndex > 0) {
                                    hpTable.setValue(i, "aInvDay", cushp.getValue(rowIndex, "aInvDay"));
                                    hpTable.setValue(i, "hpRate", cushp.getValue(rowIndex, "hpRate"));
                                }
                            }
                            MacWebUtil.reloadEditTable(hpTableName);
                        }

                    }
                    // The helper's screen updates run after all values are in place; oldMethod
                    // lets it know what the method was before.
                    helper.enableMonthEndDate();
                    helper.change_hire_purchase_duedate();
                    helper.show_hire_purchase_page(oldMethod, true);
                }
            }
        }
        // Runs even for id 0, which clears the contact; fromSource skips it.
        if(!fromSource) {
            assignContact(mainTable, mainTableName, "cust", id, false);
        }
        if (remTable != null) {
            assignShipCode(remTable, remTableName, "cusship", id, false);
        }
    }

    public static void assignVen(SqlTable mainTable, String mainTableName, SqlTable remTable, String remTableName, long id){
        assignVen(mainTable, mainTableName, remTable, remTableName, id, null, null, "");
    }
    public static void assignVen(SqlTable mainTable, String mainTableName, SqlTable remTable, String remTableName, long id, PayMethodHelper helper, SqlTable hpTable, String hpTableName) {
        assignVen(mainTable, mainTableName, remTable, remTableName, id, helper, hpTable, hpTableName, false);
    }

    /**
     * Vendor counterpart of assignCus, reading venacc and remven columns and the
     * "assginVenLookupType" variable. It runs no ship-code step.
     */
    public static void assignVen(SqlTable mainTable, String mainTableName, SqlTable remTable, String remTableName,
                                 long id, PayMethodHelper helper, SqlTable hpTable, String hpTableName, boolean fromSource) {
        if (id > 0) {
            String stSearch = ConvertLib.toString(getController().getVariable("assginVenLookupType"));
            if (mainTable.isFieldExist("AIType") && mainTable.isFieldExist("AIId")) {
                stSearch = ConvertLib.toString(getController().getVariable("aiTypeLookupType"));
            }
            String salesVen = stSearch;
            StSearchInfo ssinfo = CawGlobal.getSearchInfo(stSearch);
            if (ssinfo != null) {
                salesVen = ssinfo.getSrcSt();
            }
            SqlTable venInfo = ErpQueryUtil.searchData(stSearch, id);
            if (venInfo != null && venInfo.size() > 0) {
                if (!fromSource) {
                    String curName = salesVen + ".id.venacc.curId.cur.";
                    mainTable.setValue(1, "curId", venInfo.getLong(1, curName + "id"));
                    String curLookupType = MacWebUtil.getLookupType(mainTableName + "_curId");
                    MacBeanUtil.setLookupShow(false, curLookupType, venInfo, 1, curName, MacUtil.getCurSuffixs());
                    WebUtil.update(new String[]{mainTableName + "_curId"});
                    getController().notifyDecorator(AssignDataDecorator.class, (decorator, params) -> decorator.afterAssignCur(), null);
                    assignStaff(mainTable, mainTableName, venInfo, salesVen + ".staffId.staff.");
                }
                if (remTable != null) {
                    String remName = salesVen + ".id.remven.";
                    String[] remarks = new String[]{"tradeTerm", "payTerm", "packing", "shipMark"};
                    for (int i = 0; i < remarks.length; i++) {
                        if (remTable.isFieldExist(remarks[i]) && canOverWrite(venInfo.getString(1, remName + remarks[i]))) {
                            remTable.setValue(1, remarks[i], venInfo.getValue(1, remName + remarks[i]));
                            setI18nTextFieldValue(remTable, venInfo, "remven", remName + remarks[i], remTableName, remarks[i], 1, 1, true);
                        }
                    }
                    String smthName = remName + "smthId.smth.";
                    if (remTable.isFieldExist("smthId") && canOverWrite(venInfo.getLong(1, smthName + "id"))) {
                        remTable.setValue(1, "smthId", venInfo.getValue(1, smthName + "id"));
                        String smthLookupType = MacWebUtil.getLookupType(remTableName + "_smthId");
                        MacBeanUtil.setLookupShow(false, smthLookupType, venInfo, 1, smthName);
                    }
                    WebUtil.update(new String[]{remTableName + "_smthId", remTableName + "_tradeTerm", remTableName + "_payTerm", remTableName + "_packing", remTableName + "_shipMark"});
                }
                mainTable.setValue(1, "cp", venInfo.getValue(1, salesVen + ".id.venacc.cp"));
                WebUtil.update(new String[]{mainTableName + "_cp"});
                // Same payment and hire-purchase steps as for customers, reading the vendor's
                // account columns and vendor hire-purchase rows.
                if (helper != null) {
                    String acc = salesVen + ".id.venacc.";
                    String oldMethod = mainTable.getString(1, "method");
                    mainTable.setValue(1, "method", getPayMethod(venInfo.getString(1, acc + "method"), venInfo.getInteger(1, acc + "monthlyOption")));
                    mainTable.setValue(1, "hpSetting", venInfo.getValue(1, acc + "hpSetting")); // hire purchase
                    mainTable.setValue(1, "dayOfMonth", venInfo.getValue(1, acc + "dayOfMonth"));
                    mainTable.setValue(1, "aInvMonth", venInfo.getValue(1, acc + "aInvMonth"));
                    mainTable.setValue(1, "installNo", venInfo.getValueNum(1, acc + "installNo") == 0 ? 1 : venInfo.getValueNum(1, acc + "installNo"));
                    mainTable.setValue(1, "monthEndDate", venInfo.getValue(1, acc + "monthlyEnd"));
                    mainTable.setValue(1, "cpDate", credit_period((Date) mainTable.getValue(1, "tDate"), mainTable.getString(1, "method"), mainTable.getInteger(1, "cp"), ConvertLib.toInteger(mainTable.getValue(1, "monthEndDate"))));
                    if ("hp".equals(mainTable.getString(1, "method"))) {
                        helper.updateHp_installment();
                        SqlTable venhp = ErpQueryUtil.getVenHp(id);
                        if (venhp != null && venhp.size() > 0) {
                            TableStaticIndexAdapter venhpIndexAdp = new TableStaticIndexAdapter(venhp) {
                                @Override
                                public String getIndexKey() {
                                    return this.src.getValueStr(this.srcRow, "itemNo");
                                }
                            };
                            venhpIndexAdp.action();
                            for (int i = 1; i <= hpTable.size(); i++) {
                                int rowIndex = venhpIndexAdp.seek(hpTable.getValueStr(i, "itemNo")); //ItemNo as index
                                if (rowIndex > 0) {
                                    hpTable.setValue(i, "aInvDay", venhp.getValue(rowIndex, "aInvDay"));
                                    hpTable.setValue(i, "hpRate", venhp.getValue(rowIndex, "hpRate"));
                                }
                            }
                            MacWebUtil.reloadEditTable(hpTableName);
                        }

                    }
                    helper.enableMonthEndDate();
                    helper.change_hire_purchase_duedate();
                    helper.show_hire_purchase_page(oldMethod, true);
                }
            }
        }
        // Also runs for id 0, clearing the contact.
        if(!fromSource) {
            assignContact(mainTable, mainTableName, "vent", id, false);
        }
    }

    /**
     * Sets the contact and position of row 1, or clears them. byId looks up the contact with that
     * id; otherwise it takes the default contact of the parent record id. No match, or id 0,
     * clears manId, position and its language columns. Tables without "manId" are skipped, and
     * both fields are always re-rendered.
     */
    public static void assignContact(SqlTable mainTable, String mainTableName, String i18TableName, long id, boolean byId){
        if(!mainTable.isFieldExist("manId")){
            return;
        }
        boolean clear = true;
        if(id > 0){
            List<String> extraFieldList = ListLib.newList();
            extraFieldList.add("code");
            extraFieldList.add("man");
            extraFieldList.add("position");
            List<FormatCond> appendConds = ListLib.newList();
            // byId is for a chosen contact, and the parent form is for the default contact of a
            // customer or vendor.
            if(byId){
                appendConds.add(ErpQueryUtil.simpleCond("id", "=", id + ""));
            }else{
                appendConds.add(ErpQueryUtil.simpleCond("hId", "=", id + ""));
                appendConds.add(ErpQueryUtil.simpleCond("default", "=", "1"));
            }
            String lookupType =  MacWebUtil.getLookupType(mainTableName + "_manId");
            SqlTable contact = ErpQueryUtil.searchWsData(lookupType, extraFieldList, appendConds, true);
            if (contact != null && contact.size() > 0) {
                clear = false;
                mainTable.setLong(1, "manId", contact.getLong(1, "id"));
                // The display cache gets only id, code and man from the row, without a prefix.
                setLookupShow(false, lookupType, contact, 1, "", new String[]{"id", "code", "man"});
                mainTable.setString(1, "position", contact.getString(1, "position"));
                setI18nTextFieldValue2(mainTable, contact, i18TableName, mainTableName, "position");
            }
        }
        // clear stays true for id 0 and for an empty search, so both reset the fields.
        if(clear){
            mainTable.setValue(1, "manId", 0);
            mainTable.setValue(1, "position", "");
            clearI18nField(mainTable, mainTableName, "position");
        }
        WebUtil.update(new String[]{mainTableName + "_manId", mainTableName + "_position"});
    }

    /**
     * Sets the ship code and its address fields in row 1 from a ship code id (byId) or the default
     * ship code of a parent record, or clears them all. Only fields present in remTable are
     * written. The four address lines also copy their language columns. Without "shipCodeId"
     * nothing happens.
     */
    public static void assignShipCode(SqlTable remTable, String remTableName, String i18TableName, long id, boolean byId){
        if(remTable == null || !remTable.isFieldExist("shipCodeId")){
            return;
        }
        String[] shipFields = {"shipAd1", "shipAd2", "shipAd3", "shipAd4",
                "telCountry", "telArea", "tel", "fax", "country", "province", "city",
                "zipcode", "email", "gpsLong", "gpsLat", "recipient"};

        boolean clear = true;
        if(id > 0) {
            List<String> extraFieldList = ListLib.newList();
            for (String field : shipFields) {
                extraFieldList.add(field);
            }

            List<FormatCond> appendConds = ListLib.newList();
            if (byId) {
                appendConds.add(ErpQueryUtil.simpleCond("id", "=", id + ""));
            } else {
                appendConds.add(ErpQueryUtil.simpleCond("hId", "=", id + ""));
                appendConds.add(ErpQueryUtil.simpleCond("default", "=", "1"));
            }
            String lookupType =  MacWebUtil.getLookupType(remTableName + "_shipCodeId");
            SqlTable shipInfo = ErpQueryUtil.searchWsData(lookupType, extraFieldList, appendConds, true);

            if (shipInfo != null && shipInfo.size() > 0) {
                clear = false;
                // The looked-up row gets a "shipCode" copy of "code" before it is cached for
                // display.
                shipInfo.addDupCol("shipCode", "code");
                remTable.setValue(1, "shipCodeId", shipInfo.getValue(1, "id"));
                MacBeanUtil.setLookupShow(false, lookupType, shipInfo, 1, "");
                for (int i = 0; i < shipFields.length; i++) {
                    if (remTable.isFieldExist(shipFields[i])) {
                        remTable.setValue(1, shipFields[i], shipInfo.getValue(1, shipFields[i]));
                    }
                }
                setI18nTextFieldValue2(remTable, shipInfo, i18TableName, remTableName, "shipAd1");
                setI18nTextFieldValue2(remTable, shipInfo, i18TableName, remTableName, "shipAd2");
                setI18nTextFieldValue2(remTable, shipInfo, i18TableName, remTableName, "shipAd3");
                setI18nTextFieldValue2(remTable, shipInfo, i18TableName, remTableName, "shipAd4");
            }
        }
        // Clearing empties every listed field, coordinates included, and the language columns of
        // the four address lines.
        if(clear){
            remTable.setValue(1, "shipCodeId", 0);
            for (int i = 0; i < shipFields.length; i++) {
                if (remTable.isFieldExist(shipFields[i])) {
                    remTable.setValue(1, shipFields[i], "");
                }
            }
            clearI18nField(remTable, remTableName, "shipAd1");
            clearI18nField(remTable, remTableName, "shipAd2");
            clearI18nField(remTable, remTableName, "shipAd3");
            clearI18nField(remTable, remTableName, "shipAd4");
        }
        // All ship fields are re-rendered, whether they were set or cleared.
        WebUtil.update(new String[]{remTableName + "_shipCodeId", remTableName + "_shipAd1", remTableName + "_shipAd2",
                remTableName + "_shipAd3", remTableName + "_shipAd4", remTableName + "_telCountry", remTableName + "_telArea",
                remTableName + "_tel", remTableName + "_fax", remTableName + "_country", remTableName + "_province",
                remTableName + "_city", remTableName + "_zipcode", remTableName + "_email", remTableName + "_gpsLong",
                remTableName + "_gpsLat", remTableName + "_recipient"});
    }

    /**
     * Ship code variant that searches the combined view "v_shipcode". type "id" looks the row up
     * by id; any other type is the owning module, and that module's default row for parent id is
     * taken. Unlike assignShipCode, coordinates are not copied and recipient also gets language
     * columns. remTable must not be null.
     */
    public static void assignVShipCode(SqlTable remTable, String remTableName, String type, long id){
        String[] shipFields = {"shipAd1", "shipAd2", "shipAd3", "shipAd4",
                "telCountry", "telArea", "tel", "fax", "country", "province", "city",
                "zipcode", "email", "recipient"};

        boolean clear = true;
        if(id > 0) {
            List<String> extraFieldList = ListLib.newList();
            for (String field : shipFields) {
                extraFieldList.add(field);
            }

            List<FormatCond> appendConds = ListLib.newList();
            // For a module type the row must match module, parent id and the default flag.
            if ("id".equals(type)) {
                appendConds.add(ErpQueryUtil.simpleCond("id", "=", id + ""));
            } else {
                appendConds.add(ErpQueryUtil.simpleCond("module", "=", type));
                appendConds.add(ErpQueryUtil.simpleCond("hId", "=", id + ""));
                appendConds.add(ErpQueryUtil.simpleCond("default", "=", "1"));
            }
            SqlTable shipInfo = ErpQueryUtil.searchWsData("v_shipcode", extraFieldList, appendConds, true);

            if (shipInfo != null && shipInfo.size() > 0) {
                clear = false;
                shipInfo.addDupCol("shipCode", "code");
                remTable.setValue(1, "shipCodeId", shipInfo.getValue(1, "id"));
                MacBeanUtil.setLookupShow(false, "v_shipcode", shipInfo, 1, "");
                for (int i = 0; i < shipFields.length; i++) {
                    if (remTable.isFieldExist(shipFields[i])) {
                        remTable.setValue(1, shipFields[i], shipInfo.getValue(1, shipFields[i]));
                    }
                }
                // The language columns are read from the row's own ship table, named after its
                // module in lowercase plus "ship"; module "Dept" gives "deptship".
                String shipTableName = shipInfo.getString(1, "module").toLowerCase() + "ship";
                setI18nTextFieldValue2(remTable, shipInfo, shipTableName, remTableName, "shipAd1");
                setI18nTextFieldValue2(remTable, shipInfo, shipTableName, remTableName, "shipAd2");
                setI18nTextFieldValue2(remTable, shipInfo, shipTableName, remTableName, "shipAd3");
                setI18nTextFieldValue2(remTable, shipInfo, shipTableName, remTableName, "shipAd4");
                setI18nTextFieldValue2(remTable, shipInfo, shipTableName, remTableName, "recipient");
            }
        }
        if(clear){
            remTable.setValue(1, "shipCodeId", 0);
            for (int i = 0; i < shipFields.length; i++) {
                if (remTable.isFieldExist(shipFields[i])) {
                    remTable.setValue(1, shipFields[i], "");
                }
            }
            clearI18nField(remTable, remTableName, "shipAd1");
            clearI18nField(remTable, remTableName, "shipAd2");
            clearI18nField(remTable, remTableName, "shipAd3");
            clearI18nField(remTable, remTableName, "shipAd4");
            clearI18nField(remTable, remTableName, "recipient");
        }
        WebUtil.update(new String[]{remTableName + "_shipCodeId", remTableName + "_shipAd1", remTableName + "_shipAd2",
                remTableName + "_shipAd3", remTableName + "_shipAd4", remTableName + "_telCountry", remTableName + "_telArea",
                remTableName + "_tel", remTableName + "_fax", remTableName + "_country", remTableName + "_province",
                remTableName + "_city", remTableName + "_zipcode", remTableName + "_email", remTableName + "_recipient"});
    }

    /**
     * Sets the contract department and virtual department of row 1 from a staff record, when the
     * columns exist and the controller allows it. The virtual department also needs a beId column
     * whose BE has virtual departments enabled. A staff id of 0 changes nothing.
     */
    public static void assginStaff(SqlTable mainData, String mainTableName, long staffId) {
        boolean assginCnDept = mainData.isFieldExist("cnDeptId") && ConvertLib.toBoolean(getController().getVariable("assginCnDeptByStaff"));
        boolean assginVirDept = mainData.isFieldExist("virDeptId") && ConvertLib.toBoolean(getController().getVariable("assginVirDeptByStaff"));
        // One staff query serves both departments, and it is skipped when neither may be assigned.
        if (staffId != 0 && (assginCnDept || assginVirDept)) {
            SqlTable staffInfo = ErpQueryUtil.searchData("staffInfo", staffId);
            if (staffInfo != null && staffInfo.size() > 0) {
                String deptName = "staffInfo.dept.dept.";
                if (assginCnDept && canOverWrite(staffInfo.getLong(1, deptName + "id"))) {
                    long oldValue = mainData.getLong(1, "cnDeptId");
                    long newValue = staffInfo.getLong(1, deptName + "id");
                    MacBeanUtil.setLookupShow(false, "cnDept", staffInfo, 1, deptName);
                    mainData.setValue(1, "cnDeptId", staffInfo.getLong(1, deptName + "id"));
                    if (!StringLib.isEmpty(mainTableName)) {
                        // A changed value queues a value-change event for the invoke-application
                        // phase, so the field's own change handling runs as if the user had picked
                        // it. Without a table name no component is touched.
                        if (oldValue != newValue) {
                            UIComponent component = WebUtil.findComponent(mainTableName + "_cnDeptId");
                            if (component != null) {
                                FacesEvent newEvent = new CawValueChangeEvent(component, oldValue, newValue);
                                newEvent.setPhaseId(PhaseId.INVOKE_APPLICATION);
                                component.queueEvent(newEvent);
                            }
                        }
                        WebUtil.update(new String[]{mainTableName + "_cnDeptId"});
                    }
                }
                String virDeptName = "staffInfo.virDeptId.virdept.";
                // The virtual department is set only when the row's BE enables virtual
                // departments.
                if (assginVirDept && canOverWrite(staffInfo.getLong(1, virDeptName + "id")) &&
                        mainData.isFieldExist("beId") && VirDeptUtil.enableVirDept(mainData.getLong(1, "beId"))) {
                    long oldValue = mainData.getLong(1, "virDeptId");
                    long newValue = staffInfo.getLong(1, virDeptName + "id");
                    MacBeanUtil.setLookupShow(false, "core_virDept", staffInfo, 1, virDeptName);
                    mainData.setValue(1, "virDeptId", staffInfo.getLong(1, virDeptName + "id"));
                    if (!StringLib.isEmpty(mainTableName)) {
                        if (oldValue != newValue) {
                            UIComponent component = WebUtil.findComponent(mainTableName + "_virDeptId");
                            if (component != null) {
                                FacesEvent newEvent = new CawValueChangeEvent(component, oldValue, newValue);
                                newEvent.setPhaseId(PhaseId.INVOKE_APPLICATION);
                                component.queueEvent(newEvent);
                            }
                        }
                        WebUtil.update(new String[]{mainTableName + "_virDeptId"});
                    }
                }
            }
        }
    }

    /**
     * Copies staff, and the departments derived from it, from a customer or vendor lookup row with
     * column prefix staffName. This happens only when default staff is not in use and the
     * looked-up staff id is non-zero. Unlike assginStaff, no change events are queued; lookup
     * types come from the field components.
     */
    public static void assignStaff(SqlTable mainData, String mainTableName, SqlTable myTable, String staffName) {
        boolean assginCnDept = mainData.isFieldExist("cnDeptId") && ConvertLib.toBoolean(getController().getVariable("assginCnDeptByStaff"));
        boolean assginVirDept = mainData.isFieldExist("virDeptId") && ConvertLib.toBoolean(getController().getVariable("assginVirDeptByStaff"));
        // With default staff in use, the customer's or vendor's staff never replaces it.
        if (!MacUtil.isUseDefStaff() && myTable.getLong(1, staffName + "id") != 0) {
            String staffLookup = MacWebUtil.getLookupType(mainTableName + "_staffId");
            MacBeanUtil.setLookupShow(false, staffLookup, myTable, 1, staffName);
            mainData.setValue(1, "staffId", myTable.getLong(1, staffName + "id"));

            String deptName = staffName + "dept.dept.";
            if (assginCnDept && canOverWrite(myTable.getLong(1, deptName + "id"))) {
                String deptLookup = MacWebUtil.getLookupType(mainTableName + "_cnDeptId");
                MacBeanUtil.setLookupShow(false, deptLookup, myTable, 1, deptName);
                mainData.setValue(1, "cnDeptId", myTable.getLong(1, deptName + "id"));
            }
            String virDeptName = staffName + "virDeptId.virdept.";
            if (assginVirDept && canOverWrite(myTable.getLong(1, virDeptName + "id")) &&
                    mainData.isFieldExist("beId") && VirDeptUtil.enableVirDept(mainData.getLong(1, "beId"))) {
                String virDeptLookup = MacWebUtil.getLookupType(mainTableName + "_virDeptId");
                MacBeanUtil.setLookupShow(false, virDeptLookup, myTable, 1, virDeptName);
                mainData.setValue(1, "virDeptId", myTable.getLong(1, virDeptName + "id"));
            }
            WebUtil.update(new String[]{mainTableName + "_staffId", mainTableName + "_cnDeptId", mainTableName + "_virDeptId"});
        }
    }

    /**
     * Fills empty fields of entity from orgEntity, looking only at row 1 of each module table. It
     * does nothing when empty lookup data may overwrite, or when any argument is null. When entity
     * already has a customer, vendor, contact or ship code that canOverWrite accepts, orgEntity's
     * dependent data is cleared first, so none of it is copied in.
     */
    public static void assignDraftTemplate(Module module, SqlEntity orgEntity, SqlEntity entity){
        boolean allowEmpty = ConvertLib.toBoolean(getController().getVariable("assginEmptyLookupData"));
        // With assginEmptyLookupData true no filling happens at all.
        if(allowEmpty || orgEntity == null || entity == null || module == null){
            return;
        }
        String mainTableName = entity.getMainTableName();
        SqlTable mainTable = entity.getMainData();
        SqlTable orgMainTable = orgEntity.getMainData();
        String remTableName = "";
        SqlTable remTable = null;
        SqlTable orgRemTable = null;
        if(module.getParam().containsKey("remTable")){
            remTableName = module.getParam().get("remTable");
            remTable = entity.getData(remTableName);
            orgRemTable = orgEntity.getData(remTableName);
        }

        // assignCus and assignVen with id 0 only clear orgEntity's contact and, for customers, its
        // ship code; curId is cleared separately here.
        if((mainTable.isFieldExist("cusId") && canOverWrite(mainTable.getLong(1, "cusId")))
                || (mainTable.isFieldExist("venId") && canOverWrite(mainTable.getLong(1, "venId")))
                || (mainTable.isFieldExist("AIType") && mainTable.isFieldExist("AIId") && canOverWrite(mainTable.getLong(1, "AIId")))){
            assignCus(orgMainTable, mainTableName, orgRemTable, remTableName, 0);
            assignVen(orgMainTable, mainTableName, orgRemTable, remTableName, 0);
            orgMainTable.setValue(1, "curId", 0L);
        }
        if(mainTable.isFieldExist("manId") && canOverWrite(mainTable.getLong(1, "manId"))){
            assignContact(orgMainTable, mainTableName, "", 0, true);
        }
        if(remTable != null && remTable.isFieldExist("shipCodeId") && canOverWrite(remTable.getLong(1, "shipCodeId"))){
            assignShipCode(orgRemTable, remTableName, "", 0, true);
        }
        MessInfo info = MessLib.getMessInfo();
        // Tables with a component type are skipped; the others are filled column by column from
        // their data-dictionary entries.
        for (Map.Entry<String, MdTable> entry : module.getTable().entrySet()) {
            if (StringLib.isNotEmpty(entry.getValue().getCpnType())) {
                continue;
            }
            String tableName = entry.getKey();
            DdTable ddTable = CawGlobal.getDDTable(tableName);
            SqlTable myTable = entity.getData(tableName);
            SqlTable orgTable = orgEntity.getData(tableName);
            // System and built-in columns are never copied.
            for (DdColumn col : ddTable.getColumn().values()) {
                if (col.isSys() || col.isBuildin()) {
                    continue;
                }
                CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
                // A lookup column takes orgTable's value only when entity holds 0 there.
                if (pattern instanceof LookupPattern) {
                    if (myTable.getLong(1, col.getName()) == 0) {
                        myTable.setValue(1, col.getName(), orgTable.getValue(1, col.getName()));
                    }
                }
                if(col.getName().equals("heading")){
                    System.out.print("");
                }
                // An empty text column takes orgTable's text, together with every language column
                // when the column uses i18n.
                if (pattern instanceof TextPattern) {
                    if (StringLib.isEmpty(myTable.getString(1, col.getName()))) {
                        myTable.setValue(1, col.getName(), orgTable.getValue(1, col.getName()));
                        if (MessLib.isUseI18n(tableName, col.getName())) {
                            for (MyMessLang lang : info.getI18nLangList()) {
                                String colI18n = col.getName() + "_" + lang.getKey();
                                myTable.setValue(1, colI18n, orgTable.getValue(1, colI18n));
                            }
                        }
                    }
                }
            }
        }
    }

    public static void assignGpsSearch(SqlTable shipTable, String tableName, int rowIndex, String shipAd, HashMap<String, Object> hm){
        shipTable.setDouble(rowIndex, "gpsLong", ConvertLib.toDouble(hm.get("lng")));
        shipTable.setDouble(rowIndex, "gpsLat", ConvertLib.toDouble(hm.get("lat")));
        // An empty address keeps the existing address fields and changes only the coordinates.
        if(!StringLib.isEmpty(ConvertLib.toString(hm.get("address")))){
            shipTable.setValue(rowIndex, "country", ConvertLib.toString(hm.get("country")));
            shipTable.setValue(rowIndex, "province", ConvertLib.toString(hm.get("province")));
            shipTable.setValue(rowIndex, "city", ConvertLib.toString(hm.get("city")));
            shipTable.setValue(rowIndex, "zipcode", ConvertLib.toString(hm.get("postal")));
            String ad = ConvertLib.toString(hm.get("address"));
            MacUtil.setI18nValueStr(shipTable, tableName, rowIndex, shipAd + "1", ad, false);
            MacUtil.setI18nValueStr(shipTable, tableName, rowIndex, shipAd + "2", "");
            MacUtil.setI18nValueStr(shipTable, tableName, rowIndex, shipAd + "3", "");
            MacUtil.setI18nValueStr(shipTable, tableName, rowIndex, shipAd + "4", "");
        }
    }

    /**
     * Adds a group for a related table and one filter field per user-facing column, skipping
     * technical columns, built-in and system columns. The "id" column is added only when
     * fkModuleName is given, typed by that module. Lookup columns, except those with pattern
     * "erp_import_id", also get ".c" code and ".d" description sub-fields of pattern "char100".
     */
    public static void addFilterFKTable(FilterFieldData fields, String groupKey, String tableName, String fieldMess, DdTable table){
        addFilterFKTable(fields, groupKey, tableName, fieldMess, table, "");
    }

    public static void addFilterFKTable(FilterFieldData fields, String groupKey, String tableName, String fieldMess, DdTable table, String fkModuleName){
        fields.addField(FilterField.createGroup(tableName, groupKey, fieldMess));
        for(String fieldName : table.getColumn().keySet()){
            // Technical columns skipped by name, before the data-dictionary flags are checked.
            if(MacUtil.isIn(fieldName, "hId", "itemNo", "footerKey", "ce01MenuCode", "ce01Module", "sysJson", "useAccess", "i18nField", "useAccessAutoCalc", "useAccessWl", "useAccessBl")){
                continue;
            }
            DdColumn field = table.getColumn().get(fieldName);
            if(field.isBuildin() || field.isSys()){
                continue;
            }
            // The key column only makes sense as a link to another module, so it needs
            // fkModuleName.
            if(fieldName.equals("id")){
                if(StringLib.isEmpty(fkModuleName)){
                    continue;
                }
                fields.addField(FilterField.createField(tableName + "." + fieldName, tableName, field.getMess(), fkModuleName));
                continue;
            }
            fields.addField(FilterField.createField(tableName + "."+fieldName, tableName,
                    StringLib.getMessCode(fieldMess, field.getMess(), true), field.getDefPattern()));
            CawPattern pattern = CawGlobal.getPattern(field.getDefPattern());
            // The sub-fields let users filter on the code or description of the looked-up record
            // instead of its id.
            if(pattern instanceof LookupPattern && !pattern.getCode().equals("erp_import_id")){
                fields.addNode(FilterField.createField(tableName + "." + fieldName + ".c", tableName,
                        CawGlobal.getMess(StringLib.getMessCode(fieldMess, field.getMess(), true)) + "." + CawGlobal.getMess("core.code"), "char100"));
                fields.addNode(FilterField.createField(tableName + "." + fieldName + ".d", tableName,
                        CawGlobal.getMess(StringLib.getMessCode(fieldMess, field.getMess(), true)) + "." + CawGlobal.getMess("core.desc"), "char100"));
            }
        }
    }

    /**
     * Writes selected columns of a table to a one-sheet workbook and returns it as a file. Header
     * cells in row 0 hold translated messages, with column width 25. Data rows start at sheet row
     * 1 and alternate two styles. fieldsName and fieldsMess line up by index.
     */
    public static File genExcel(SqlTable myTable, List<String> fieldsName,List<String> fieldsMess, String excelName){
        Workbook wb = ExcelLib.newWorkbook();
        Sheet sheet = ExcelLib.createSheet(wb, excelName);
        Row headerRow = sheet.createRow(0);
        for(int i = 0;i < fieldsMess.size();i++){
            Cell headerCell = headerRow.createCell(i);
            headerCell.setCellValue(CawGlobal.getMess(fieldsMess.get(i)));
            ExcelLib.setColumnWidth(sheet, i, 25);
        }
        CellStyle row1_cellStyle = ExcelLib.createCellStyle(wb, null, false, ExcelLib.row_footer_row1);
        CellStyle row2_cellStyle = ExcelLib.createCellStyle(wb, null, false, ExcelLib.row_footer_row2);
        // Table row i goes to sheet row i, and even rows use the second style.
        for(int i = 1;i <= myTable.size();i++){
            Row row = sheet.createRow(i);
            CellStyle cellStyle = row1_cellStyle;
            if(i % 2 == 0){
                cellStyle = row2_cellStyle;
            }
            for(int j = 0;j < fieldsName.size();j++){
                Cell footerCell = row.createCell(j);
                // Date-time columns are written as formatted text through DateLib; other values go
                // through ConvertLib.toString.
                if(ClassLib.isDateTimeType(myTable.getField(fieldsName.get(j)).getClassType())){
                    footerCell.setCellValue(DateLib.dateToString((Date)myTable.getValue(i, fieldsName.get(j))));
                }else {
                    footerCell.setCellValue(ConvertLib.toString(myTable.getValue(i, fieldsName.get(j))));
                }
                footerCell.setCellStyle(cellStyle);
            }
        }
        wb.setSelectedTab(0);
        return ExcelLib.workbookToFile(wb);
    }

    /**
     * Copies the header value of fieldName into every zero cell of each analysis table named in
     * the module param "aiTable" (";"-separated), then reloads those edit tables. The component id
     * comes from the controller variable "eTableId_<table>", or else the table name.
     */
    public static void assignAI(String moduleName, SqlEntity entity, String fieldName){
        Module module = CawGlobal.getModule(moduleName);
        if(module != null && module.getParam().containsKey("aiTable")){
            String[] splits = module.getParam().get("aiTable").split(";");
            for(int i = 0;i < splits.length;i++){
                SqlTable AITable = entity.getData(splits[i]);
                if(AITable != null && AITable.size() > 0 && AITable.isFieldExist(fieldName)){
                    for(int k = 1;k <= AITable.size();k++){
                        if(AITable.getLong(k, fieldName) == 0){
                            AITable.setValue(k, fieldName, entity.getMainData().getValue(1, fieldName));
                        }
                    }
                    // Views whose edit table id differs from the table name set this variable so
                    // the right component is reloaded.
                    String eTableId = ConvertLib.toString(getController().getVariable("eTableId_" + splits[i]));
                    if(StringLib.isEmpty(eTableId)){
                        eTableId = splits[i];
                    }
                    MacWebUtil.reloadEditTable(eTableId);
                }
            }
        }
    }

    /**
     * Fills one row of tableName with the header's AI1…AIn values where the row holds 0, but only
     * if tableName is listed in "aiTable". No reload is done here.
     */
    public static void assignAI(String moduleName, SqlEntity entity, String tableName, int rowIndex){
        Module module = CawGlobal.getModule(moduleName);
        if(module != null && module.getParam().containsKey("aiTable")){
            String[] splits = module.getParam().get("aiTable").split(";");
            SqlTable AITable = null;
            for(int i = 0;i < splits.length;i++){
                if(splits[i].equals(tableName)){
                    AITable = entity.getData(tableName);
                    break;
                }
            }
            if(AITable != null && AITable.size() > 0){
                // Codes run from 1 to ErpStaticVar.AICode.numAICode, and each must exist in both
                // the header and the table.
                for(int i = 1;i <= ErpStaticVar.AICode.numAICode;i++){
                    String fieldName = "AI" + i;
                    if(entity.getMainData().isFieldExist(fieldName) && AITable.isFieldExist(fieldName)){
                        if(AITable.getLong(rowIndex, fieldName) == 0){
                            AITable.setValue(rowIndex, fieldName, entity.getMainData().getValue(1, fieldName));
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns an options pattern into combo options with translated labels; an unknown or
     * non-options pattern gives an empty list.
     */
    public static List<ComboOption> getFieldPattern(String patternName){
        List<ComboOption> items = new ArrayList<>();
        CawPattern optionPattern = CawGlobal.getPattern(patternName);
        if(optionPattern != null && optionPattern instanceof OptionsPattern){
            List<com.zaldator.core.share.meta.pattern.OptionItem> itemList = ((OptionsPattern)optionPattern).getItems();
            for(com.zaldator.core.share.meta.pattern.OptionItem oi : itemList){
                ComboOption co = new ComboOption();
                co.setLabel(CawGlobal.getMess(oi.getLabel()));
                co.setValue(oi.getValue());
                items.add(co);
            }
        }
        return items;
    }

    /**
     * Builds filter fields from a search's condition fields: folders become groups, the rest
     * become fields. Their patterns are mapped through resetPattern unless the key starts with
     * "udfAT". An empty name or missing format gives empty data.
     */
    public static FilterFieldData getFilterFields(String stSearch){
        FilterFieldData fieldInfo = new FilterFieldData();
        if(!StringLib.isEmpty(stSearch)){
            SearchFormatSrc formatData = StLookupLib.getFormatSrc(stSearch);
            if(formatData != null){
                List<SearchField> fields = formatData.getCondFields();
                if(fields != null && !fields.isEmpty()){
                    for(SearchField field : fields){
                        if(field.isFolder()){
                            fieldInfo.addField(FilterField.createGroup(field.getKey(), field.getParentKey(), field.getMess()));
                        }else{
                            String pattern = field.getPattern();
                            // Keys starting with "udfAT" keep their own pattern unchanged.
                            if(!field.getKey().startsWith("udfAT")) {
                                pattern = resetPattern(field.getPattern());
                            }
                            fieldInfo.addField(FilterField.createField(field.getKey(), field.getParentKey(),
                                    field.getMess(), pattern));
                        }
                    }
                }
            }
        }
        return fieldInfo;
    }


    /**
     * Replaces a lookup pattern by its search's access module when one is set and the access field
     * is not "hId"; all other patterns are returned as given.
     */
    private static String resetPattern(String inPattern){
        String retPattern = inPattern;
        CawPattern pattern = CawGlobal.getPattern(inPattern);
        if(pattern instanceof LookupPattern){
            StSearchInfo stSearch = CawGlobal.getSearchInfoNoInit(inPattern);
            if(stSearch != null
                    && !StringLib.isEmpty(stSearch.getAccessModule())
                    && !stSearch.getAccessField().equals("hId")){
                retPattern = stSearch.getAccessModule();
            }
        }
        return retPattern;
    }


    public static SqlTable genTreeTableByColumnList(SqlTable columnTable){
        return genTreeTableByColumnList(columnTable, false);
    }

    /**
     * Turns a list of table and column rows into a flat parent/child tree table. First comes one
     * row per distinct table, with parentKey set to the table name and messCode to the table's
     * message code. Then one row per column, with parentKey its table and curKey the column name,
     * or "table_._column" when names repeat across tables. "checked" is copied when present.
     */
    public static SqlTable genTreeTableByColumnList(SqlTable columnTable, boolean containDupColumnName){
        SqlTable treeTable = new SqlTable();
        treeTable.addField(new SqlTableField("parentKey", String.class));
        treeTable.addField(new SqlTableField("curKey", String.class));
        treeTable.addField(new SqlTableField("messCode", String.class));
        boolean checkExists = columnTable != null && columnTable.isFieldExist("checked");
        if(checkExists){
            treeTable.addField(new SqlTableField("checked", Boolean.class));
        }
        if(columnTable != null && columnTable.size() > 0) {
            // Distinct pairs of tableName and tableMessCode give the table rows, added before any
            // column row.
            SqlTable disTable = MacSqlTableLib.selectDistinctTable(columnTable, new String[]{"tableName", "tableMessCode"});
            for (int rec : disTable) {
                int index = treeTable.addRow();
                treeTable.setValue(index, "parentKey", disTable.getValueStr(rec, "tableName"));
                treeTable.setValue(index, "messCode", disTable.getValueStr(rec, "tableMessCode"));
            }
            for (int rec : columnTable) {
                int index = treeTable.addRow();
                treeTable.setValue(index, "parentKey", columnTable.getValueStr(rec, "tableName"));
                // The compound key keeps equal column names of different tables apart;
                // getTreeTableColumnName splits it back.
                if(containDupColumnName){
                    treeTable.setValue(index, "curKey", columnTable.getValueStr(rec, "tableName") + "_._" +
                            columnTable.getValueStr(rec, "columnName"));
                }else {
                    treeTable.setValue(index, "curKey", columnTable.getValueStr(rec, "columnName"));
                }
                treeTable.setValue(index, "messCode", columnTable.getValueStr(rec, "messCode"));
                if(checkExists){
                    treeTable.setValue(index, "checked", columnTable.getValue(rec, "checked"));
                }
            }
        }
        return treeTable;
    }

    /**
     * Recovers the column from a compound tree key: "t1_._c1" gives "c1", and a key without "_._"
     * is returned unchanged.
     */
    public static String getTreeTableColumnName(String columnName){
        if(columnName.contains("_._")){
            return columnName.split("_._")[1];
        }else{
            return columnName;
        }
    }

    public static void setModifyField(SqlTable footer, int rowIndex){
        setModifyField(footer, rowIndex, true);
    }

    /**
     * With update, stamps the row with the current time and user. It then always (re)computes
     * "modifyDateStr", adding that text column when missing, as formatted date-time or "" for an
     * empty date.
     */
    public static void setModifyField(SqlTable footer, int rowIndex, boolean update){
        if(update) {
            footer.setValue(rowIndex, "modifyDate", DateLib.getCurTime());
            footer.setValue(rowIndex, "modifyUid", CawContext.getUser().getUid());
        }
        // The display column is added on demand, so any footer can be passed.
        if(!footer.isFieldExist("modifyDateStr")) {
            footer.addField(new SqlTableField("modifyDateStr", String.class));
        }
        Date modifyDate = (Date) footer.getValue(rowIndex, "modifyDate");
        if(DateLib.isEmptyDate(modifyDate)){
            footer.setValue(rowIndex, "modifyDateStr", "");
        }else {
            footer.setValue(rowIndex, "modifyDateStr", DateLib.dateTimeToString(modifyDate));
        }
    }

    public static void resetProDesc(SqlTable myTable){
        resetProDesc(myTable, "proId", "bDesc", "dDesc");
    }

    /**
     * Replaces product descriptions in every row with their current-language texts, when pro.desc
     * or pro.dDesc uses i18n. Product info is fetched once for all rows; rows whose product is not
     * returned keep their text.
     */
    public static void resetProDesc(SqlTable myTable, String proField, String bDescField, String dDescField){
        if(!myTable.isFieldExist(proField)){
            return;
        }
        boolean bUseI18n = MessLib.isUseI18n("pro", "desc");
        boolean dUseI18n = MessLib.isUseI18n("pro", "dDesc");
        if(!bUseI18n && !dUseI18n){
            return;
        }
        // The product ids are sent as XML, with the table's proField mapped to the name "proId".
        String xml =  MacXMLUtil.buildXmlString(myTable, new String[]{proField}, new String[]{"proId"});
        SqlTable proInfo = MacEJBLib.getProEJB().getProcoInfo("0", xml);
        if(proInfo != null && proInfo.size() > 0){
            Map<Long, Integer> recMap = new HashMap<>();
            // proId maps to its row in the result; a repeated proId keeps the last row.
            for(int rec : proInfo){
                recMap.put(proInfo.getLong(rec, "proId"), rec);
            }
            for(int rec : myTable){
                long proId = myTable.getLong(rec, proField);
                if(recMap.containsKey(proId)){
                    int index = recMap.get(proId);
                    if(bUseI18n){
                        myTable.setValue(rec, bDescField, MacBeanUtil.getI18nValueStr("pro", proInfo, index, "desc"));
                    }
                    if(dUseI18n) {
                        myTable.setValue(rec, dDescField, MacBeanUtil.getI18nValueStr("pro", proInfo, index, "dDesc"));
                    }
                }
            }
        }
    }

    /**
     * Gives an empty key field the first free three-digit code "001", "002" and so on, checked
     * against the other rows. For example, with "001" and "002" taken the row gets "003". A filled
     * field is left unchanged.
     */
    public static void assignKeyCode(SqlTable myTable, int rowIndex, String kyeField){
        if(!StringLib.isEmpty(myTable.getString(rowIndex, kyeField))){
            return;
        }
        int count = 1;
        String keyValue = "";
        while (keyValue.equals("")) {
            // The counter is left-padded with zeros to three characters.
            String tempstr = StringLib.padl(StringLib.tran(count, 0).trim(), 3, '0');
            if (!MacWebUtil.validateDuplicate(myTable, kyeField, rowIndex, tempstr)) {
                keyValue = tempstr;
            }
            count++;
        }
        myTable.setValue(rowIndex, kyeField, keyValue);

    }

    public static void refreshFooterDesc(SqlTable footer, String idField, String descField, String stSearch){
        refreshFooterDesc(footer, idField, descField, stSearch, "id", "desc");
    }

    /**
     * Refreshes a description column of footer rows from a lookup. All ids are fetched with one
     * "in" search. The stored table behind the lookup supplies the table name used for the i18n
     * check. Rows whose id is not returned keep their text.
     */
    public static void refreshFooterDesc(SqlTable footer, String idField, String descField, String stSearch, String sourceIdField, String sourceDescField){
        if (footer != null && footer.size() > 0) {
            String idList = MacUtil.getIdByComma(footer, idField);
            if (!StringLib.isEmpty(idList)) {
                List<String> extraFields = ListLib.newList();
                List<FormatCond> conds = ListLib.newList();
                conds.add(ErpQueryUtil.simpleCond(sourceIdField, "in", idList));
                SqlTable myInfo = ErpQueryUtil.searchWsData(stSearch, extraFields, conds, true);
                if (myInfo != null && myInfo.size() > 0) {
                    String stTableName = "";
                    // The table name is found through the search's source type; without one, "" is
                    // passed on to getI18nValueStr.
                    StSearchInfo stSearchInfo = CawGlobal.getSearchInfo(stSearch);
                    if (stSearchInfo != null) {
                        StInfo stInfo = CawGlobal.getStInfo(stSearchInfo.getSrcSt());
                        if (stInfo != null) {
                            stTableName = stInfo.getTable();
                        }
                    }
                    // Rows are matched by the source id column through a static index instead of a
                    // query per row.
                    TableStaticIndexAdapter myInfoIndex = MacUtil.getStaticIndex(myInfo, new String[]{sourceIdField});
                    for (int rowIndex = 1; rowIndex <= footer.size(); rowIndex++) {
                        int row = myInfoIndex.seek(footer.getLong(rowIndex, idField) + "");
                        if (row > 0) {
                            String desc = MacBeanUtil.getI18nValueStr(stTableName, myInfo, row, sourceDescField);
                            footer.setString(rowIndex, descField, desc);
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the current record as frozen when its saved data falls in a locked period, and
     * disables the editing buttons. It reads the record from the server, lets LockDateDecorator
     * add fields, then checks it with LockDateUtil. The results are stored in controller
     * variables. The toolbar status variable must exist.
     */
    public static void chkLockDate(long beId, String module, SqlTable mainData){
        long frozentypeId = 0;
        Date maxFrozenDate = DateLib.getEmptyTime();
        boolean isFrozen = false;
        // New records (id 0) and a failed read are never frozen, so existing button states are
        // kept.
        if(mainData != null && mainData.getLong(1, "id") !=0) {
            SqlEntity moduleEntity = readModuleEntity(module, mainData.getLong(1, "id"));
            if(moduleEntity != null) {
                // Decorators may add fields to the entity before the check, so the lock rules see
                // them.
                getController().notifyDecorator(LockDateDecorator.class, (decorator, params) -> decorator.appendLockDateFields((SqlEntity) params[0]), new Object[]{moduleEntity});
                CheckMsg msg = LockDateUtil.checkEntity(module, moduleEntity, null);
                if (msg != null) {
                    isFrozen = true;
                    JSONObject jsonStr = JSON.parseObject(msg.getJsonStr());
                    if (jsonStr != null) {
                        frozentypeId = jsonStr.getLong("frozentypeId");
                        maxFrozenDate = jsonStr.getDate("maxFrozenDate");
                    }
                }
            }
        }
        Module chkModule = CawGlobal.getModule(module);
        // The frozen indicator is shown only for modules that use BE.
        getController().setVariable("isShowFrozen", chkModule != null && chkModule.isUseBe());
        getController().setVariable("isFrozen", isFrozen);
        getController().setVariable("frozentypeId", frozentypeId);
        getController().setVariable("maxFrozenDate", maxFrozenDate);
        ToolbarStatus ts = (ToolbarStatus) getController().getVariable("ToolbarStatus");
        // Each button's existing disabled state is kept; being frozen can only disable, never
        // re-enable.
        ts.getSave().setDisable(isFrozen || ts.getSave().isDisable());
        ts.getDelete().setDisable(isFrozen || ts.getDelete().isDisable());
        ts.getSaveAndsubmit().setDisable(isFrozen || ts.getSaveAndsubmit().isDisable());
        ts.getSaveAsChangenote().setDisable(isFrozen || ts.getSaveAsChangenote().isDisable());
        ts.getSubmit().setDisable(isFrozen || ts.getSubmit().isDisable());
    }

    public static String getAiCodeDependMessCode(long dependAiCode){
        return MacUtil.getAiCodeDependMessCode(dependAiCode);
    }

    /**
     * Shows a hint under the combo compId for the report's print text format: plainText, richText
     * or html each have their own message. Another format leaves the message code empty. Nothing
     * happens unless "reportDto" is a MacModuleReportDto; the component must be an InputCombo.
     */
    public static void refreshPrtTextFormatInfo(ViewController controller, String compId){
        if(controller.getVariable("reportDto")  instanceof MacModuleReportDto) {
            MacModuleReportDto dto = (MacModuleReportDto) controller.getVariable("reportDto");
            if (dto != null) {
                String prtTextFormat = dto.getPrtTextFormat();
                String messCode = "";
                if (prtTextFormat.equals("plainText")) {
                    messCode = "ce01_core.prtTextFormatInfo1";
                } else if (prtTextFormat.equals("richText")) {
                    messCode = "ce01_core.prtTextFormatInfo2";
                } else if (prtTextFormat.equals("html")) {
                    messCode = "ce01_core.prtTextFormatInfo3";
                }
                InputCombo combo = (InputCombo) WebUtil.findComponent(compId);
                if (combo != null) {
                    combo.setInfo(CawGlobal.getMess(messCode));
                    WebUtil.update(new String[]{compId});
                }
            }
        }
    }


    public static void assignDualUnit(long beId, SqlTable proTable, List<Integer> rowList){
        assignDualUnit(beId, proTable, rowList, "proId", "dualUnitId");
    }

    /**
     * Sets the dual unit of the listed rows from the product EJB's map of product id to unit id.
     * Rows whose product has no entry, and rows not in rowList, are left unchanged; nothing
     * happens without the EJB or its map.
     */
    public static void assignDualUnit(long beId, SqlTable proTable, List<Integer> rowList, String proFieldName, String unitFieldName){
        ProLocal proEJB = MacEJBLib.getProEJB();
        if(proEJB != null) {
            Map<Long, Long> unitMap = proEJB.getDualUnitMap(beId, proTable, proFieldName);
            if(unitMap != null){
                for(int rowIndex : rowList){
                    long proId = proTable.getLong(rowIndex, proFieldName);
                    if(unitMap.containsKey(proId)){
                        proTable.setValue(rowIndex, unitFieldName, unitMap.get(proId));
                    }
                }
            }
        }
    }

}
