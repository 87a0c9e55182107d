/*
 * Backs a view for composing and scheduling a bulk email whose recipients and merge fields come
 * from the module behind a chosen report provider. On create, read and refresh, prepareData
 * unpacks row 1 of the main data into bean lists and DTOs, and builds the sender combo:
 * comma-separated user ids, group-field codes, JSON filter criteria, the schedule and attachment
 * ids. Before every save, updateData packs that state back, so the two must stay exact mirrors of
 * each other. getModule, which derives the module from the provider, drives the filter field
 * trees, the lookup conditions, the PDF-group flag and the dynamic field table rootmassmaildynct.
 * A send-log grid is filled through the SearchListener hooks and refreshLog.
 */
package com.zaldator.erp.root.bean.view.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.bean.decorator.VersionCompareDecorator;
import com.zaldator.bean.util.BpmJSFUtil;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.EntityDiffDto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.dto.FrameRight;
import com.zaldator.core.share.dto.TimeScheduleDto;
import com.zaldator.core.share.dto.UserRightInfo;
import com.zaldator.core.share.dto.UserSettingDto;
import com.zaldator.core.share.email.EmailBookDto;
import com.zaldator.core.share.email.EmailServerCfg;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.UserLib;
import com.zaldator.core.share.menu.UDFMenuTreeNode;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.MdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.pattern.LookupPattern;
import com.zaldator.core.share.meta.pr.CawReport;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.SearchField;
import com.zaldator.core.share.meta.search.SearchFormatSrc;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.root.bean.util.RootQueryUtil;
import com.zaldator.erp.root.bean.util.RootWebUtil;
import com.zaldator.erp.root.share.interfaces.local.MassMailLocal;
import com.zaldator.erp.root.share.lib.RootEJBLib;
import com.zaldator.erp.root.share.util.RootUtil;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.config.ZTreeSimpleNode;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.FieldLocator;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.MessAttributeDecorator;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.config.SearchGridModel;
import com.zaldator.web.config.SearchListener;
import com.zaldator.web.util.MessageUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * View-scoped, so the lists, filters and sender map below survive postbacks within one view.
 * prepareData rebuilds them whenever a record is created, refreshed or successfully read.
 */
@ManagedBean(name = "rootMassMail")
@ViewScoped
public class MassMailBean extends ModuleBean implements SearchListener, VersionCompareDecorator {

    private static final long serialVersionUID = -595107660785249958L;
    /**
     * Filled once in initialized(). Each entry is a provider code, with its message label, from a
     * module the user can reach through the menu tree.
     */
    private List<ComboOption> providerCombo = new ArrayList<>();
    /**
     * Condition tree the user edits for the main filter. It is saved as JSON in filterCriteria,
     * and filterFields holds the fields that can be picked for the current module.
     */
    private FilterGroupDto filterData = new FilterGroupDto();
    private FilterFieldData filterFields = new FilterFieldData();
    /**
     * Same pairing as the main filter, but saved in footerFilter, with fields taken from the
     * module's footer condition fields.
     */
    private FilterGroupDto footerFilterData = new FilterGroupDto();
    private FilterFieldData footerFilterFields = new FilterFieldData();
    /**
     * Attachment ids, saved as a JSON array in attachmentIds. An empty list is saved as an empty
     * string rather than "[]".
     */
    private List<Long> attachFiles = new ArrayList<>();
    /**
     * Addresses from the current user's email book. A non-empty list shows the insert-mail button
     * and is handed to the insertEmailAddr dialog as JSON.
     */
    private List<String> userEmailBook = new ArrayList<>();
    /**
     * To, cc and bcc recipients as user lookup DTOs. Each list is saved as the comma-separated ids
     * of its users.
     */
    private List<StLookupDto> userList = new ArrayList<>();
    private List<StLookupDto> ccUserList = new ArrayList<>();
    private List<StLookupDto> bccUserList = new ArrayList<>();
    /**
     * Chosen group fields. The code holds "table.column" and is what gets saved; the id is only
     * the row index from the column search in prepareData.
     */
    private List<StLookupDto> groupList = new ArrayList<>();
    /**
     * Saved as JSON in schedule. validateValue compares new start and end dates against the dates
     * held here.
     */
    private TimeScheduleDto schDto = new TimeScheduleDto();
    /**
     * Formula field trees cached per module name. An entry is built on the first fn_ action for
     * that module and reused after that.
     */
    private Map<String, FilterFieldData> formulaFieldsMap = new HashMap<>();

    private SearchGridModel logTable;
    private SqlTable logTableData;
    /**
     * Row limit handed to getMailLog when the send log is refreshed.
     */
    private int logSize = 10;

    /**
     * Maps a sender option value to its address. Value 0 is the global mail server account, and
     * other keys are row ids from the user's email-sender table. It is used when the from combo
     * changes and is passed to the preview dialog.
     */
    Map<Long, String> userSenderMap = new HashMap<>();

    /**
     * Runs once per view. It builds the provider combo from every menu node the user may open,
     * sets up the log grid, and hooks the dynamic field table so newly added rows get a button
     * label.
     */
    @Override
    protected void initialized() {
        super.initialized();

        // Acts as a visited set, so a module that several menu nodes point to adds its providers
        // only once.
        Map<String, String> moduleMap = new HashMap<String, String>();
        UDFMenuTreeNode umTreeNode = CawGlobal.getUdfMenu().getUdfMenuRoot();
        appendModule(umTreeNode, moduleMap);
        initLogTable();

        getTableModel("rootmassmaildynct").addListener(new ActionListener());

    }

    /**
     * Depth-first walk of the menu tree. A node adds its module's providers only if it maps to a
     * known module not yet added and the user's frame right on that node is neither null nor
     * noRight. Children are always visited, whether or not the parent qualified.
     */
    private void appendModule(UDFMenuTreeNode menu, final Map<String, String> moduleMap) {
        String moduleName = getModuleName(menu.getRelateModule());
        if (!StringLib.isEmpty(moduleName) && !moduleMap.containsKey(moduleName)) {
            if (CawGlobal.getModule(moduleName) != null) {
                FrameRight right = WebUtil.getFrameRight(menu.getTreeNodeKey(), getBeId());
                // A module skipped here for lack of rights is not put in moduleMap, so another
                // menu node for the same module can still add it later.
                if (right != null && right != UserRightInfo.noRight) {
                    appendProvider(moduleName);
                    moduleMap.put(moduleName, moduleName);
                }
            }
        }
        if (menu.getChildren() != null) {
            for (final UDFMenuTreeNode subMenu : menu.getChildren()) {
                appendModule(subMenu, moduleMap);
            }
        }
    }

    /**
     * Returns "" when the menu code is empty, unknown or has no module, and appendModule treats ""
     * as "no module".
     */
    public String getModuleName(final String menuCode) {
        String moduleName = "";
        if (!StringLib.isEmpty(menuCode)) {
            final MenuItemConfig menu = CawGlobal.getNavMenu(menuCode);
            if (menu != null && menu.getModule() != null) {
                moduleName = menu.getModule();
            }
        }
        return moduleName;
    }

    /**
     * Skips providers that have no report or whose report has an empty DTO setting source. The
     * label is bound through MessAttributeDecorator on the provider's message.
     */
    private void appendProvider(final String moduleName) {
        List<String> providerList = CawGlobal.getProviderCodeByModule(moduleName);
        if (providerList == null) {
            return;
        }
        for (String providerCode : providerList) {
            CawReport cawReport = CawGlobal.getReportByProviderCode(providerCode);
            if (cawReport == null || StringLib.isEmpty(cawReport.getReportDtoSettingSrc())) {
                continue;
            }
            ComboOption option = new ComboOption();
            option.setValue(providerCode);
            option.setValueExpression("label", new MessAttributeDecorator(cawReport.getProviderMess()));
            option.setType("option");
            providerCombo.add(option);
        }
    }

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        prepareData();
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // The status flag defaults to false when absent, so only a read that reports success
        // rebuilds the bean state.
        if ((boolean) action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData();
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData();
    }

    /**
     * Clears all recipient lists and the sender map first, so nothing from a previously shown
     * record survives. It then decodes each stored field in turn, and finally sets the render
     * variables and refreshes the log.
     */
    private void prepareData() {
        userList.clear();
        ccUserList.clear();
        bccUserList.clear();
        groupList.clear();
        userSenderMap.clear();
        // Stored as comma-separated user ids, each resolved through the "user" lookup. Ids that
        // don't resolve are dropped: for "12,99" with no user 99, only user 12 is listed, and the
        // next save writes back just "12".
        String myuserList = getMainData().getString(1, "userList");
        if (!myuserList.isEmpty()) {
            String[] userIds = myuserList.split(",");
            for (String userId : userIds) {
                StLookupDto thisUserDto = StLookupLib.getDto("user", ConvertLib.toLong(userId));
                if (thisUserDto != null) {
                    userList.add(thisUserDto);
                }
            }
        }
        String myccUserList = getMainData().getString(1, "ccUserList");
        if (!myccUserList.isEmpty()) {
            String[] userIds = myccUserList.split(",");
            for (String userId : userIds) {
                StLookupDto thisUserDto = StLookupLib.getDto("user", ConvertLib.toLong(userId));
                if (thisUserDto != null) {
                    ccUserList.add(thisUserDto);
                }
            }
        }
        String mybccUserList = getMainData().getString(1, "bccUserList");
        if (!mybccUserList.isEmpty()) {
            String[] userIds = mybccUserList.split(",");
            for (String userId : userIds) {
                StLookupDto thisUserDto = StLookupLib.getDto("user", ConvertLib.toLong(userId));
                if (thisUserDto != null) {
                    bccUserList.add(thisUserDto);
                }
            }
        }
        String mygroupList = getMainData().getString(1, "groupList");
        if (!mygroupList.isEmpty()) {
            String[] groupFields = mygroupList.split(",");
            // Starts from the always-false "1 = 2" and ORs in one table/column pair per entry, so
            // a value with no valid pair matches no column. For "sales.amount" the condition
            // becomes "id != 0 and (1 = 2  or (tableName = 'sales' and columnName = 'amount'))".
            StringBuffer cond = new StringBuffer("id != 0 and (1 = 2 ");
            for (String groupField : groupFields) {
                String[] tableField = groupField.split("\\.");
                // Entries without a dot give fewer than two parts and are skipped.
                if ((tableField != null) && (tableField.length >= 2)) {
                    String tableName = tableField[0];
                    String columnName = tableField[1];
                    cond.append(" or (tableName = '" + quoteLiteral(tableName) + "' and columnName = '" + quoteLiteral(columnName) + "')");
                }
            }
            cond.append(")");
            final MassMailLocal mailEJB = RootEJBLib.getMassMailEJB();
            if (mailEJB != null) {
                SqlTable myTable = mailEJB.searchColumnList(cond.toString());
                if ((myTable != null) && (myTable.size() > 0)) {
                    for (Iterator iterator = myTable.iterator(); iterator.hasNext();) {
                        // The iterator yields row indexes. That index becomes the DTO id, which
                        // lookupParameter later turns into maxId.
                        int i = (Integer) iterator.next();
                        StLookupDto thisGroupFieldDto = new StLookupDto();
                        thisGroupFieldDto.setId((long) i);
                        thisGroupFieldDto.setCode(myTable.getValueStr(i, "code"));
                        DdTable ddt = CawGlobal.getDDTable(myTable.getValueStr(i, "tableName"));
                        if (ddt != null) {
                            DdColumn ddc = ddt.getColumn().get(myTable.getValueStr(i, "columnName"));
                            if (ddc != null) {
                                // The description stays unset when the table or column is missing
                                // from the data dictionary.
                                thisGroupFieldDto.setDesc(CawGlobal.getMess(ddc.getMess()));
                            }
                        }
                        groupList.add(thisGroupFieldDto);
                    }
                }
            }
        }

        // Missing criteria fall back to an empty group. The field list is rebuilt afterwards
        // because it depends on the provider's module, not on the saved criteria.
        String filterData = getMainData().getValueStr(1, "filterCriteria");
        if (!StringLib.isEmpty(filterData)) {
            setFilterData(RootUtil.jsonToObject(filterData, FilterGroupDto.class));
        } else {
            setFilterData(new FilterGroupDto());
        }
        updateFilterFields();

        String footerFilter = getMainData().getValueStr(1, "footerFilter");
        if (!StringLib.isEmpty(footerFilter)) {
            setFooterFilterData(RootUtil.jsonToObject(footerFilter, FilterGroupDto.class));
        } else {
            setFooterFilterData(new FilterGroupDto());
        }
        updateFooterFilterFields();

        String schedule = getMainData().getValueStr(1, "schedule");
        if (!StringLib.isEmpty(schedule)) {
            setSchDto(RootUtil.jsonToObject(schedule, TimeScheduleDto.class));
        } else {
            setSchDto(new TimeScheduleDto());
        }

        // Reset before reading, so a record without attachments doesn't keep the list from the
        // record shown before it.
        attachFiles = new ArrayList<>();
        userEmailBook = new ArrayList<>();
        String attachmentIds = getMainData().getString(1, "attachmentIds");
        if (StringLib.isNotEmpty(attachmentIds)) {
            // Expects a JSON array of numbers, such as "[5,7]".
            attachFiles = JSON.parseArray(attachmentIds, Long.class);
        }
        UserSettingDto userSetting = UserLib.getSetting(CawContext.getUser().getUid());
        for (EmailBookDto dto : userSetting.getEmailBook()) {
            userEmailBook.add(dto.getEmail());
        }
        controller.setVariable("renderInsertMail", !userEmailBook.isEmpty());

        controller.setVariable("renderTerminate", CawGlobal.getGlobalOption().isEnableMaximum());

        // The first sender option, value 0, is the global mail server account. Rows from the
        // user's email-sender table follow, but only when both the mail user and the account are
        // non-empty, and each is keyed by its row id.
        EmailServerCfg curCfg = CawGlobal.getGlobalOption().getEmailServerCfg();
        ArrayList<ComboOption> sendFromOptions = new ArrayList<>();
        ComboOption option = new ComboOption();
        option.setLabel(curCfg.getUserName() + " (" + curCfg.getEmailAddr() + ")");
        option.setValue(0L);
        sendFromOptions.add(option);
        userSenderMap.put(0L, curCfg.getEmailAddr());
        SqlTable emailSenderData = userSetting.getEmailSender();
        if (emailSenderData != null) {
            for (Iterator iterator = emailSenderData.iterator(); iterator.hasNext();) {
                int i = (Integer) iterator.next();
                String mailUser = emailSenderData.getString(i, "mailUser");
                String mailAccount = emailSenderData.getString(i, "mailAccount");
                if (StringLib.isNotEmpty(mailUser) && StringLib.isNotEmpty(mailAccount)) {
                    option = new ComboOption();
                    option.setLabel(mailUser + " (" + mailAccount + ")");
                    option.setValue(emailSenderData.getLong(i, "id"));
                    sendFromOptions.add(option);
                    userSenderMap.put(emailSenderData.getLong(i, "id"), mailAccount);
                }
            }
        }
        controller.setVariable("sendFromOptions", sendFromOptions);
        // A new record (id 0) defaults to the global server address, with option 0 selected.
        if (getMainData().getLong(1, "id") == 0) {
            getMainData().setValue(1, "sendFrom", curCfg.getEmailAddr());
            getMainData().setValue(1, "from", 0L);
        }

        boolean incPrtDoc = getMainData().getBoolean(1, "incPrtDoc");
        // The print-setting field is shown only while the include-printed-document flag is set.
        WebUtil.setRendered(incPrtDoc, new String[]{"rootmassmail_printsettingId"});
        refreshLog();
        chkNeedPdfGroup();
        SqlTable dynct = getEntity().getData("rootmassmaildynct");
        // Adds display-only columns for the button caption and the column label before updateLabel
        // fills them.
        dynct.addField(new SqlTableField("fieldBtn", String.class));
        dynct.addField(new SqlTableField("fieldMess", String.class));

        if (dynct != null && dynct.size() > 0) {
            updateLabel();
        }
    }

    /**
     * Every save path packs the bean state into the main data first; without that, edits to
     * recipients, filters, schedule or attachments would not be saved.
     */
    @Override
    protected boolean beforeSaveAsDraftAction(ModuleAction action) {
        updateData();
        return super.beforeSaveAsDraftAction(action);
    }

    @Override
    protected boolean beforeSaveAsTemplateAction(ModuleAction action) {
        updateData();
        return super.beforeSaveAsTemplateAction(action);
    }

    /**
     * Same packing as for drafts and templates, done before a normal save.
     */
    @Override
    protected boolean beforeSaveAction(ModuleAction action) {
        updateData();
        return super.beforeSaveAction(action);
    }

    /**
     * Narrows each lookup to what fits the current mail. The print setting is limited to the
     * chosen provider. Group fields are limited to columns of the module's tables that are not
     * already chosen. Column lookups from the dynamic table leave out fields already in its rows.
     */
    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();
        String compId = ConvertLib.toString(event.getComponentId());
        String lookupType = event.getLookupAction().getLookupType();
        if (compId.equals("rootmassmail_printsettingId")) {
            appendConds.add(RootUtil.simpleCond("provider", "=", getMainData().getString(1, "provider")));
        } else if (compId.equals("groupList")) {
            appendConds.add(RootUtil.simpleCond(getFilterFieldCond(getModule())));
            // The largest id among chosen group fields is passed as maxId, for example 3 for ids
            // 1, 3 and 2, and 0 when none are chosen.
            long maxId = 0;
            for (StLookupDto dto : groupList) {
                if (maxId < dto.getId()) {
                    maxId = dto.getId();
                }
            }
            param.getParams().put("maxId", maxId);
        } else if (compId.equals("rootmassmaildynct") && lookupType.equals("rootColumnList")) {
            appendConds.add(RootUtil.simpleCond(getFilterFieldCond(getModule(), "rootmassmaildynct_fieldBtn")));
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        if ("endDate".equals(ve.getComponent().getId())) {
            Date startDate = schDto.getStartDate();
            Date endDate = (Date) ve.getNewValue();
            if (endDate != null && startDate != null && endDate.before(startDate)) {
                return false;
            }
        } else if ("startDate".equals(ve.getComponent().getId())) {
            Date endDate = schDto.getEndDate();
            Date startDate = (Date) ve.getNewValue();
            if (endDate != null && startDate != null && endDate.before(startDate)) {
                return false;
            }
        }
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        String compId = vce.getComponent().getId();
        // A new provider means a new module, so everything that depends on the module is reset:
        // print setting, both filters and their field lists, PDF grouping, group fields, and the
        // dynamic table, which goes back to one empty row.
        if (compId.equals("rootmassmail_provider")) {
            getMainData().setValue(1, "printsettingId", 0L);
            getMainData().setValue(1, "filterCriteria", RootUtil.objectToJson(new FilterGroupDto()));
            setFilterData(new FilterGroupDto());
            setFooterFilterData(new FilterGroupDto());
            updateFilterFields();
            updateFooterFilterFields();
            WebUtil.update(new String[]{"rootmassmail_printsettingId", "condFilter", "footerFilter"});
            getMainData().setValue(1, "printsettingId", 0);
            getMainData().setValue(1, "pdfGroup", false);
            groupList.clear();
            chkNeedPdfGroup();
            this.clearDynct();
            WebUtil.update(new String[]{"mainPanel"});
        } else if (compId.equals("rootmassmail_emailFormatId")) {
            // Choosing an email format copies its subject and HTML body into the mail; emptying a
            // chosen format clears both (a reopened mail's empty field keeps them).
            long id = (Long) vce.getNewValue();
            if (id > 0) {
                List<String> extraFieldList = ListLib.newList();
                extraFieldList.add("subject");
                extraFieldList.add("htmlContent");
                // Reads the format's subject and HTML body by id. When no row comes back, the mail
                // is left unchanged.
                SqlTable myTable = RootQueryUtil.searchDataByCond("emailFormat", "a.id = " + id, extraFieldList);
                if (myTable != null && myTable.size() > 0) {
                    getMainData().setValue(1, "subject", myTable.getString(1, "subject"));
                    getMainData().setValue(1, "htmlContent", myTable.getString(1, "htmlContent"));
                }
            } else if (ConvertLib.toLong(vce.getOldValue()) > 0) {
                getMainData().setValue(1, "subject", "");
                getMainData().setValue(1, "htmlContent", "");
            }
            WebUtil.update(new String[]{"rootmassmail_subject", "contentHtml"});
        } else if (compId.equals("rootmassmail_from")) {
            // Values not in userSenderMap leave sendFrom unchanged; 0 maps to the global server
            // address.
            long id = ConvertLib.toLong(vce.getNewValue());
            if (userSenderMap.get(id) != null) {
                getMainData().setValue(1, "sendFrom", userSenderMap.get(id));
            }
        } else if (compId.equals("rootmassmail_incPrtDoc")) {
            boolean incPrtDoc = getMainData().getBoolean(1, "incPrtDoc");
            // Turning the flag off hides the print setting and group setting, and also clears the
            // print setting, PDF grouping and group fields, so hidden values are not saved.
            WebUtil.setRendered(incPrtDoc, new String[]{"rootmassmail_printsettingId", "groupSetting"});
            if (!getMainData().getBoolean(1, "incPrtDoc")) {
                getMainData().setValue(1, "printsettingId", 0);
                getMainData().setValue(1, "pdfGroup", false);
                groupList.clear();
            }
            WebUtil.update(new String[]{"mainPanel"});
        } else if (compId.equals("rootmassmail_pdfGroup")) {
            boolean pdfGroup = getMainData().getBoolean(1, "pdfGroup");
            // Turning PDF grouping off drops the chosen group fields.
            if (!pdfGroup) {
                groupList.clear();
            }
            WebUtil.update(new String[]{"mainPanel"});
        } else if (compId.equals("rootmassmail_dyncTable")) {
            WebUtil.update(new String[]{"mainView"});
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        if ("sendMail".equals(command)) {
            // Packs the current bean state first, so the preview dialog gets the latest main data,
            // dynamic table rows, sender options and sender map.
            updateData();
            CawDialog dialog = new CawDialog("/view/erp/root/dialog/massMailPreview.faces", "massMailPreview");
            dialog.addParam("beId", getBeId());
            dialog.addParam("massmail", getMainData());
            dialog.addParam("massmaildynct", getEntity().getData("rootmassmaildynct"));
            dialog.addParam("moduleName", getModule());
            dialog.addParam("sendFromOptions", controller.getVariable("sendFromOptions"));
            dialog.addParam("userSenderMap", userSenderMap);
            WebUtil.showDialog(dialog);
        } else if ("terminate".equals(command)) {
            // Posts the success message as soon as the terminate call returns.
            RootUtil.terminateMassMail(getMainData().getLong(1, "id"));
            MessageUtil.postMessage(CawGlobal.getMess("core.success"));
        } else if (vae.getActionCommand().startsWith("fn_")) {
            // The text after "fn_" is the formula id. The field tree for the current module is
            // built on first use, cached in formulaFieldsMap, and copied into a fresh node list
            // for the handler.
            String id = vae.getActionCommand().substring("fn_".length());
            String moduleName = getModule();
            List<ZTreeSimpleNode> nodes = new ArrayList<>();
            if (!formulaFieldsMap.containsKey(moduleName)) {
                formulaFieldsMap.put(moduleName, getFilterField(moduleName));
            }
            nodes.addAll(formulaFieldsMap.get(moduleName).getNode());
            BpmJSFUtil.formulaHandler(id, nodes, true);
        } else if ("insertEmailAddr".equals(command)) {
            CawDialog dialog = CawDialog.createDialog("/view/dialog/pdfEmailAddress.faces", "insertEmailAddr");
            dialog.addParam("addressList", JSON.toJSONString(userEmailBook));
            // Remembers which request field opened the dialog, so dialogCallback knows which
            // address field to append to.
            dialog.setData("field", FacesUtil.getRequestParamMap().get("field"));
            WebUtil.showDialog(dialog);
        } else if ("refreshLog".equals(command)) {
            refreshLog();
        } else if (vae.getComponent().getId().equals("rootmassmaildynct")) {
            EditTable eTable = (EditTable) vae.getComponent();
            // Only the fieldBtn command opens the column browser, for the row the table reports as
            // clicked.
            int rowIndex = RootWebUtil.getEditTableRowIndex(eTable);
            if (vae.getActionCommand().equals("fieldBtn")) {
                RootWebUtil.browseData(eTable, "fieldBtn", rowIndex);
            }
        } else if (vae.getActionCommand().equals("langChanged")) {
            // Relabels every row in the current language, then reloads the table so the new labels
            // show.
            updateLabel();
            RootWebUtil.reloadEditTable("rootmassmaildynct");

        }
    }

    /**
     * Handles dialogs opened by this bean. It merges picked email addresses into the field that
     * opened the address dialog, and fills dynamic table rows from the column browser.
     */
    public void dialogCallback(ViewActionEvent vae) {
        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        if ("insertEmailAddr".equals(dialogName)) {
            if (DialogObject.DialogStatus.OK.equals(dialog.getCloseStatus())) {
                // Only an OK close with a non-empty addressGroup changes the field. The new
                // addresses are merged into its current value by getEmailAddr.
                JSONObject result = (JSONObject) dialog.getReturn().getResult();
                if (result != null) {
                    JSONArray addressGroup = result.getJSONArray("addressGroup");
                    if (addressGroup.size() > 0) {
                        String field = (String) dialog.getData("field");
                        getMainData().setString(1, field,
                                getEmailAddr(addressGroup, getMainData().getString(1, field)));
                        WebUtil.update(new String[]{"rootmassmail_" + field});
                    }
                }
            }
        } else if ("tablelookup".equals(dialog.getDialogName())) {
            // Handles only column lookups started from the dynamic table's field button,
            // identified by the "from" entry of the browseDataParam controller variable, and only
            // when the dialog closed with OK.
            Map<String, Object> params = (Map<String, Object>) getModuleController().getVariable("browseDataParam");
            if ((params != null && params.containsKey("from") && params.get("from").equals("rootmassmaildynct_fieldBtn")) &&
                    (dialog.getCloseStatus() == DialogObject.DialogStatus.OK)) {
                int rowIndex = Integer.parseInt(params.get("rowIndex").toString());
                Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                SqlTable lookupResult = (SqlTable) retMap.get("data");
                if (lookupResult != null && lookupResult.size() > 0) {
                    // The first picked column fills the row whose button was clicked; each further
                    // column adds a row through an addRow event and writes into its new index. If
                    // adding a row fails, that column is skipped. Three picks from row 2 fill row
                    // 2 plus two new rows.
                    int currentIndex = rowIndex;
                    EditTable eTable  = (EditTable) WebUtil.findComponent("rootmassmaildynct");
                    EditTableModel tableModel = getTableModel("rootmassmaildynct") ;
                    eTable.setCellRowid(tableModel.getRowId(rowIndex)) ;
                    eTable.fireTableRowUpdate(eTable.getCellRowid());

                    SqlTable synct = getEntity().getData("rootmassmaildynct") ;
                    for (int i = 1; i <= lookupResult.size(); i++) {
                        if (i != 1) {
                            boolean flag = tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow) ;
                            if (!flag) {
                                continue;
                            }
                            currentIndex = eTable.getNewIndex();

                        }

                        String tableName = lookupResult.getString(i, "tableName");
                        String columnName = lookupResult.getString(i, "columnName");
                        // Stored as "table.column", the same form updateLabel and
                        // getCurLookupTableColumn expect.
                        synct.setValue(currentIndex, "field", tableName + "." + columnName);
                        synct.setValue(currentIndex, "fieldMess", RootUtil.getColumnMess(tableName, columnName));

                    }
                    RootWebUtil.reloadEditTable("rootmassmaildynct");
                    // Marks the frame as modified on the client, so the filled rows count as
                    // unsaved changes.
                    FacesAssistant.getCurrentInstance().execute("if(myFrame) {myFrame.setModified(true);}");
                }


            }

        }
    }

    /**
     * Doubles single quotes for use inside a SQL string literal, turning O'Neil into O''Neil; null
     * becomes "".
     */
    private static String quoteLiteral(final String value) {
        return value == null ? "" : value.replace("'", "''");
    }

    /**
     * Appends picked addresses to a semicolon-separated list, skipping blank entries and any
     * already present after trimming. With "a@x;b@x" and picks ["b@x", " c@x"], a separator is
     * added first, b@x is skipped, and the result is "a@x;b@x;c@x;".
     */
    private String getEmailAddr(final JSONArray addressGroup, final String emailAddr) {
        Set<String> addressSet = new HashSet<>();
        StringBuilder sb = new StringBuilder();
        sb.append(emailAddr);
        if (StringLib.isNotEmpty(emailAddr)) {
            String[] emailAddrArray = emailAddr.split(";");
            for (String item : emailAddrArray) {
                if (StringLib.isNotEmpty(item.trim())) {
                    addressSet.add(item.trim());
                }
            }
            // Adds the missing separator before new addresses are appended, but only when the
            // existing text does not already end with one.
            if (!emailAddr.endsWith(";")) {
                sb.append(";");
            }
        }
        for (int i = 0; i < addressGroup.size(); i++) {
            String address = addressGroup.getString(i).trim();
            if (!StringLib.isEmpty(address) && !addressSet.contains(address)) {
                sb.append(address).append(";");
            }
        }
        return sb.toString();
    }

    public List<ComboOption> getProviderCombo() {
        return providerCombo;
    }

    public void setProviderCombo(List<ComboOption> providerCombo) {
        this.providerCombo = providerCombo;
    }

    public FilterGroupDto getFilterData() {
        return filterData;
    }

    public void setFilterData(FilterGroupDto filterData) {
        this.filterData = filterData;
    }

    public FilterFieldData getFilterFields() {
        return filterFields;
    }

    public void setFilterFields(FilterFieldData filterFields) {
        this.filterFields = filterFields;
    }

    public FilterGroupDto getFooterFilterData() {
        return footerFilterData;
    }

    public FilterFieldData getFooterFilterFields() {
        return footerFilterFields;
    }

    public void setFooterFilterData(FilterGroupDto footerFilterData) {
        this.footerFilterData = footerFilterData;
    }

    public void setFooterFilterFields(FilterFieldData footerFilterFields) {
        this.footerFilterFields = footerFilterFields;
    }

    public List<Long> getAttachFiles() {
        return attachFiles;
    }

    public void setAttachFiles(List<Long> attachFiles) {
        this.attachFiles = attachFiles;
    }

    public List<StLookupDto> getUserList() {
        return userList;
    }

    public void setUserList(List<StLookupDto> userList) {
        this.userList = userList;
    }

    public List<StLookupDto> getCcUserList() {
        return ccUserList;
    }

    public void setCcUserList(List<StLookupDto> ccUserList) {
        this.ccUserList = ccUserList;
    }

    public List<StLookupDto> getBccUserList() {
        return bccUserList;
    }

    public void setBccUserList(List<StLookupDto> bccUserList) {
        this.bccUserList = bccUserList;
    }

    public List<StLookupDto> getGroupList() {
        return groupList;
    }

    public void setGroupList(List<StLookupDto> groupList) {
        this.groupList = groupList;
    }

    public TimeScheduleDto getSchDto() {
        return schDto;
    }

    public void setSchDto(TimeScheduleDto schDto) {
        this.schDto = schDto;
    }

    public SearchGridModel getLogTable() {
        return logTable;
    }

    public void setLogTable(SearchGridModel logTable) {
        this.logTable = logTable;
    }

    public SqlTable getLogTableData() {
        return logTableData;
    }

    public void setLogTableData(SqlTable logTableData) {
        this.logTableData = logTableData;
    }

    public int getLogSize() {
        return logSize;
    }

    public void setLogSize(int logSize) {
        this.logSize = logSize;
    }

    private long getBeId() {
        return getModuleController().getBeId();
    }

    /**
     * Resolves the module of the provider's report, and returns it only if that module has search
     * info. Otherwise it returns "", as when no provider is chosen, and the module-dependent code
     * treats "" as no module.
     */
    public String getModule() {
        CawReport defaultReport = CawGlobal.getReportByProviderCode(getMainData().getString(1, "provider"));
        if (defaultReport != null) {
            String moduleName = defaultReport.getModule();
            if (CawGlobal.getSearchInfo(moduleName) != null) {
                return moduleName;
            }
        }
        return "";
    }

    /**
     * Resets to an empty set first, so a provider without search info or frame rights leaves no
     * stale fields. Folder entries become groups, and the others become fields carrying their
     * pattern.
     */
    private void updateFilterFields() {
        setFilterFields(new FilterFieldData());
        String moduleName = getModule();
        if (CawGlobal.getSearchInfo(moduleName) == null) {
            return;
        }
        FrameRight right = WebUtil.getFrameRight(MacUtil.getMenuCode(moduleName), getBeId());
        if (right != null && right != UserRightInfo.noRight) {
            SearchFormatSrc formatData = StLookupLib.getFormatSrc(moduleName);
            if (formatData != null) {
                List<SearchField> fields = formatData.getCondFields();
                if (fields != null && !fields.isEmpty()) {
                    FilterFieldData fieldInfo = new FilterFieldData();
                    for (SearchField field : fields) {
                        if (field.isFolder()) {
                            fieldInfo.addField(FilterField.createGroup(field.getKey(), field.getParentKey(), field.getMess()));
                        } else {
                            fieldInfo.addField(FilterField.createField(field.getKey(), field.getParentKey(), field.getMess(), field.getPattern()));
                        }
                    }
                    setFilterFields(fieldInfo);
                }
            }
        }
    }

    /**
     * Same build as the main filter, from the module's footer condition fields, but without the
     * frame-right check.
     */
    private void updateFooterFilterFields() {
        setFooterFilterFields(new FilterFieldData());
        String moduleName = getModule();
        if (CawGlobal.getSearchInfo(moduleName) == null) {
            return;
        }
        List<SearchField> fields = StLookupLib.getFooterCondFields(moduleName);
        if (fields != null && !fields.isEmpty()) {
            FilterFieldData fieldInfo = new FilterFieldData();
            for (SearchField field : fields) {
                if (field.isFolder()) {
                    fieldInfo.addField(FilterField.createGroup(field.getKey(), field.getParentKey(), field.getMess()));
                } else {
                    fieldInfo.addField(FilterField.createField(field.getKey(), field.getParentKey(), field.getMess(), field.getPattern()));
                }
            }
            setFooterFilterFields(fieldInfo);
        }
    }

    /**
     * Inverse of prepareData. Users with ids 3 and 8 become "3,8" and an empty list becomes "".
     * Group fields are written as their "table.column" codes, not their ids. Filters and schedule
     * are serialised to JSON.
     */
    private void updateData() {
        getMainData().setValue(1, "beId", getBeId());
        if (attachFiles.isEmpty()) {
            getMainData().setValue(1, "attachmentIds", "");
        } else {
            getMainData().setValue(1, "attachmentIds", JSON.toJSONString(attachFiles));
        }
        String myuserList = "";
        for (StLookupDto thisUser : userList) {
            myuserList = myuserList + (myuserList.isEmpty() ? thisUser.getId() : ("," + thisUser.getId()));
        }
        String myccUserList = "";
        for (StLookupDto thisUser : ccUserList) {
            myccUserList = myccUserList + (myccUserList.isEmpty() ? thisUser.getId() : ("," + thisUser.getId()));
        }
        String mybccUserList = "";
        for (StLookupDto thisUser : bccUserList) {
            mybccUserList = mybccUserList + (mybccUserList.isEmpty() ? thisUser.getId() : ("," + thisUser.getId()));
        }
        String mygroupList = "";
        for (StLookupDto thisGroupField : groupList) {
            mygroupList = mygroupList + (mygroupList.isEmpty() ? thisGroupField.getCode() : ("," + thisGroupField.getCode()));
        }
        getMainData().setValue(1, "userList", myuserList);
        getMainData().setValue(1, "ccUserList", myccUserList);
        getMainData().setValue(1, "bccUserList", mybccUserList);
        getMainData().setValue(1, "groupList", mygroupList);

        getMainData().setValue(1, "filterCriteria", RootUtil.objectToJson(getFilterData()));
        getMainData().setValue(1, "footerFilter", RootUtil.objectToJson(getFooterFilterData()));
        getMainData().setValue(1, "schedule", RootUtil.objectToJson(getSchDto()));
    }

    /**
     * Builds the field tree for the formula editor. It takes every column of the module's tables
     * whose component type is empty, except skip-lookup, system and built-in columns, and files
     * each under its table name. An unknown module yields an empty tree.
     */
    public static FilterFieldData getFilterField(String moduleName) {
        FilterFieldData filterField = new FilterFieldData();
        Module module = CawGlobal.getModule(moduleName);
        if (module == null) {
            return filterField;
        }
        for (Map.Entry<String, MdTable> entry : module.getTable().entrySet()) {
            final MdTable mdTable = entry.getValue() ;
            if (!mdTable.getCpnType().isEmpty()) {
                continue ;
            }
            DdTable ddTable = CawGlobal.getDDTable(entry.getKey());
            String pKey = entry.getKey();
            for (final DdColumn col : ddTable.getColumn().values()) {
                if (col.isSkipLookup() || col.isSys() || col.isBuildin()) {
                    continue;
                }
                CawPattern pattern = CawGlobal.getPattern(col.getDefPattern());
                if ((Object) pattern instanceof LookupPattern) {
                    // Parent key for the code and description children: the table name followed
                    // directly by the column name, so table "sales" with column "cust" gives
                    // "salescust".
                    String lookupFiled = pKey + col.getName();
                    filterField.addField(FilterField.createGroup(col.getName(), pKey, col.getMess()));
                    filterField
                            .addField(FilterField.createField(col.getName() + "_code", lookupFiled, "#" + col.getMess() + "#.#core.code#", "code"));
                    filterField.addField(
                            FilterField.createField(col.getName() + "_desc", lookupFiled, "#" + col.getMess() + "#.#core.desc#", "desc"));
                } else {
                    filterField.addField(FilterField.createField(col.getName(), pKey, col.getMess(), col.getDefPattern()));
                }
            }

            // Only the module's main table also offers the dynamic table indicator field.
            if (pKey.equals(module.getMainTable())) {
                filterField.addField(FilterField.createField(
                        RootUtil.DyncTableIndicator, pKey, "ce01_root.dyncTable", "char100"));
            }

        }
        return filterField;
    }

    public String getFilterFieldCond(String moduleName) {
        return getFilterFieldCond(moduleName, "groupList");
    }

    /**
     * Builds the condition for column lookups from the same columns getFilterField uses, minus
     * those already chosen by the given component. It starts from the always-false "(1 = 2", so
     * with nothing left it matches no column, and an unknown module returns " 1 = 2 ".
     */
    public String getFilterFieldCond(String moduleName, String compId) {
        StringBuffer cond = new StringBuffer("(1 = 2");
        Module module = CawGlobal.getModule(moduleName);
        if (module == null) {
            return " 1 = 2 ";
        }
        for (Map.Entry<String, MdTable> entry : module.getTable().entrySet()) {
            final MdTable mdTable = entry.getValue() ;
            if (!mdTable.getCpnType().isEmpty()) {
                continue;
            }
            // Entries have the form "table.column", so they can be compared directly against the
            // key built on the next check.
            List<String> excludeFields = getCurLookupTableColumn(compId);
            DdTable ddTable = CawGlobal.getDDTable(entry.getKey());
            for (final DdColumn col : ddTable.getColumn().values()) {
                if (col.isSkipLookup() || col.isSys() || col.isBuildin()) {
                    continue;
                }
                if (excludeFields != null && excludeFields.contains(entry.getKey() + "." + col.getName())) {
                    continue;
                }
                cond.append(" or (a.tableName = '" + entry.getKey() + "' and a.columnName = '" + col.getName() + "')");
            }
        }
        cond.append(")");
        return cond.toString();
    }

    public List<String> getCurLookupTableColumn() {
        return getCurLookupTableColumn("groupList");
    }

    /**
     * Returns the codes of the chosen group fields, or the non-empty field values of the dynamic
     * table rows. Any other component id gives an empty list.
     */
    public List<String> getCurLookupTableColumn(String compId) {
        List<String> curFields = ListLib.newList();
        if (compId.equals("groupList")) {
            for (StLookupDto thisGroupField : groupList) {
                curFields.add(thisGroupField.getCode());
            }
        } else if (compId.equals("rootmassmaildynct_fieldBtn")) {
            SqlTable dynct = getEntity().getData("rootmassmaildynct");
            for (Iterator iterator = dynct.iterator(); iterator.hasNext();) {
                int i = (Integer) iterator.next();
                if (!dynct.getValueStr(i, "field").isEmpty()) {
                    curFields.add(dynct.getValueStr(i, "field"));
                }
            }
        }
        return curFields;
    }

    /**
     * Receiver code and sending user columns are not in the query result; dataDecorator adds and
     * fills them, as it does the row number.
     */
    private void initLogTable() {
        logTable = new SearchGridModel("rootmassmaillog", new ArrayList<>());
        logTable.addListener(this);
        logTable.addColumn("rowNo", "rowNo", 100, null).setAlign("center");
        logTable.addColumn("tranCode");
        logTable.addColumn("tranDate");
        logTable.addColumn("sendFrom");
        logTable.addColumn("receiverType");
        logTable.addColumn("receiverCode", "ce01_root.receiverCode", 0, "");
        logTable.addColumn("receiverEmail");
        logTable.addColumn("cc");
        logTable.addColumn("bcc");
        logTable.addColumn("sendResult");
        logTable.addColumn("sendUserCode", "ce01_root.sendByUser", 0, "");
        logTable.addColumn("sendTime");
    }

    @Override
    public StParameter paramDecorator(StParameter param) {
        if (param.getStSearch().equals("rootmassmaillog")) {
            String massmailId = getMainData().getLong(1, "id") + "";
            param.getAppendConds().add(RootUtil.simpleCond("beId", "=", getBeId() + ""));
            param.getAppendConds().add(RootUtil.simpleCond("massmailId", "=", massmailId));
        }
        return param;
    }

    @Override
    public SqlTable dataDecorator(SqlTable data, StParameter param) {
        if (param.getStSearch().equals("rootmassmaillog")) {
            data.addField(new SqlTableField("rowNo", String.class));
            data.addField(new SqlTableField("receiverCode", String.class));
            data.addField(new SqlTableField("sendUserCode", String.class));
            int startRow = param.getStartRow();
            for (int i = 1; i <= data.size(); i++) {
                data.setString(i, "rowNo", String.valueOf(startRow + i - 1));
                String receiverType = data.getValueStr(i, "receiverType");
                Module module = CawGlobal.getModule(receiverType);
                if (module != null) {
                    data.setValue(i, "receiverType", CawGlobal.getMess(module.getMess()));
                } else {
                    data.setValue(i, "receiverType", CawGlobal.getMess(receiverType));
                }
                data.setValue(i, "sendResult", CawGlobal.getMess(data.getValueStr(i, "sendResult")));

                StLookupDto useDto = StLookupLib.getDto("simpleUser", data.getLong(i, "sendUserId"));
                if (useDto != null) {
                    data.setValue(i, "sendUserCode", useDto.getCode());
                }
                if (module != null) {
                    StLookupDto revDto = StLookupLib.getDto(receiverType, data.getLong(i, "receiverId"));
                    if (revDto != null) {
                        data.setValue(i, "receiverCode", revDto.getCode());
                    }
                }
            }
        }

        return data;
    }

    /**
     * Compares only the three recipient id lists, as raw strings. Each differing field carries the
     * compared version's user descriptions and a diff mode: ADD when the compared list is empty,
     * DEL when the current one is empty, MOD otherwise. It returns null when either side has no
     * main row.
     */
    @Override public List<FieldLocator> versionCompare(SqlEntity entity, SqlEntity comparedEntity) {
        SqlTable mainData = entity.getMainData();
        SqlTable v_mainData = comparedEntity.getMainData();

        if (mainData == null || mainData.size() == 0 || v_mainData == null || v_mainData.size() == 0) {
            return null;
        }

        List<FieldLocator> fls = new ArrayList<>();
        String[] fields = {"userList", "ccUserList", "bccUserList"};

        for (int i = 0; i < fields.length; i++) {
            String userList = mainData.getString(1, fields[i]);
            String v_userList = v_mainData.getString(1, fields[i]);

            if (!userList.equals(v_userList)) {
                String value = "";
                if (!v_userList.isEmpty()) {
                    String[] userIds = v_userList.split(",");
                    for (String userId : userIds) {
                        StLookupDto thisUserDto = StLookupLib.getDto("user", ConvertLib.toLong(userId));
                        if (thisUserDto != null) {
                            value = value + (value.isEmpty() ? "" : ",") + thisUserDto.getDesc();
                        }
                    }
                }

                FieldLocator fl = new FieldLocator(fields[i]);
                fl.setData("value", value);
                if (v_userList.isEmpty()) {
                    fl.setData("diffMode", EntityDiffDto.DiffMode.ADD.toString());
                } else if (userList.isEmpty()) {
                    fl.setData("diffMode", EntityDiffDto.DiffMode.DEL.toString());
                } else {
                    fl.setData("diffMode", EntityDiffDto.DiffMode.MOD.toString());
                }
                fls.add(fl);
            }
        }
        return fls;
    }

    /**
     * Loads log rows for this business entity and mail id, passing logSize, then re-renders the
     * log panel. prepareData calls it, so the log reloads on every create, read and refresh.
     */
    public void refreshLog() {
        MassMailLocal mailEJB = RootEJBLib.getMassMailEJB() ;
        logTableData = mailEJB.getMailLog(getBeId(), getMainData().getLong(1, "id"), logSize);
        WebUtil.update(new String[]{"logPanel"});
    }

    public void chkNeedPdfGroup() {
        // True only when the provider's module resolves and its specialModuleProvider parameter is
        // not true. With no module the flag is false.
        boolean needPdfGroup = false;
        Module module = CawGlobal.getModule(getModule());
        if (module != null) {
            if (!ConvertLib.toBoolean(module.getParam().get("specialModuleProvider"))) {
                needPdfGroup = true;
            }
        }
        controller.setVariable("needPdfGroup", needPdfGroup);
    }

    /**
     * Wraps the selected provider code as JSON for the view.
     */
    public JSONObject getProviderObj() {
        JSONObject obj = new JSONObject();
        obj.put("providerCode", getMainData().getValue(1, "provider"));
        return obj;
    }

    /**
     * Fills each dynamic table row's column label from its "table.column" value and sets the
     * button caption. Rows without a dot get an empty label.
     */
    private void updateLabel() {
        SqlTable dynct = getEntity().getData("rootmassmaildynct");

        for (int rec = 1; rec <= dynct.size(); rec++) {
            String fieldMess = "";
            String field = dynct.getValueStr(rec, "field");
            if (field.contains(".")) {
                // Turns "sales.amount" into ["sales", "amount"]; only the first two parts are
                // used.
                String[] array = field.replace(".", ";").split(";");
                fieldMess += RootUtil.getColumnMess(array[0], array[1]);
            }
            dynct.setValue(rec, "fieldMess", fieldMess);
            dynct.setValue(rec, "fieldBtn", CawGlobal.getMess("core.edit"));

        }

    }

    /**
     * Kept Serializable because it is attached to a table model owned by this view-scoped bean.
     * Rows added at the end and rows inserted before another both get the default button caption.
     */
    class ActionListener implements TableActionListener, Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public void afterAction(TableAction action) {
            EditTable table = action.getEditTable();
            if (TableAction.ActionType.addRow.equals(action.getActionType())) {
                footerDefault(table.getTableName(), table.getNewIndex());
            } else if (TableAction.ActionType.addBeforeRow.equals(action.getActionType())) {
                footerDefault(table.getTableName(), table.getNewIndex());
            }
        }

    }

    /**
     * Acts only on the dynamic table, giving the new row its edit-button caption.
     */
    public void footerDefault(String tableName, int rowIndex) {
        if ("rootmassmaildynct".equals(tableName)) {
            SqlTable footer = getEntity().getData(tableName);
            footer.setValue(rowIndex, "fieldBtn", CawGlobal.getMess("core.edit"));
        }
    }

    /**
     * Empties both the table model and the entity data, then fires addRow so one fresh row exists;
     * the listener gives that row its caption before the table reloads.
     */
    private void clearDynct() {
        EditTable eTable = (EditTable) WebUtil.findComponent("rootmassmaildynct");
        RootWebUtil.getTableModel("rootmassmaildynct").clear();
        getEntity().getData("rootmassmaildynct").clear();
        RootWebUtil.getTableModel("rootmassmaildynct").triggerTableEvent(eTable, TableAction.ActionType.addRow);
        RootWebUtil.reloadEditTable("rootmassmaildynct");
    }


}
