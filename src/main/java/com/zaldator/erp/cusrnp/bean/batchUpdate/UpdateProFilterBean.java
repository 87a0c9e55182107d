/*
 * A view-scoped JSF bean that loads the stored pro filter condition of one portal user and applies
 * an edited condition to a chosen set of users. Selecting a user, or the "loadSetting" command,
 * runs the "user" search for that id and parses its cusrnpProCond JSON into proFilterData. The
 * "applySetting" command serializes proFilterData back to JSON and passes it to
 * CusrnPortalUtil.updateProFilter together with the deduplicated ids from userList. Lookups for
 * both user fields are limited to the portal user ids loaded once at initialization. The filter
 * editor's fields come from the condition fields of the "pro" search format.
 */
package com.zaldator.erp.cusrnp.bean.batchUpdate;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.SearchField;
import com.zaldator.core.share.meta.search.SearchFormatSrc;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.cusrnp.share.util.CusrnPortalUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "cusrnpUpdateProFilterBean")
@ViewScoped
public class UpdateProFilterBean extends MacViewBean{

    private static final long serialVersionUID = -8742181890957543070L;

    /**
     * Zero means no source user is selected, and actionPerformed refuses to load in that case.
     */
    private long userId = 0;
    /**
     * Filled once in initialized and joined by getPortalUserIdsStr into the id list that restricts
     * the user lookups.
     */
    private List<Long> portalUserIds = ListLib.newList();
    /**
     * Target users for applySetting; entries with the same id are sent only once.
     */
    private ArrayList<StLookupDto> userList = new ArrayList<>();
    FilterGroupDto proFilterData = new FilterGroupDto();
    FilterFieldData proFilterFields = new FilterFieldData();

    @Override
    protected void initialized() {
        super.initialized();
        // Must be loaded before any lookup, because lookupParameter builds its "in" condition from
        // these ids.
        portalUserIds = CusrnPortalUtil.getCustomerUsers();
        setProFilterFields(initFilterField());
        // Empty text gives a fresh empty FilterGroupDto, so the editor starts blank.
        setProFilterData("");
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);

        final StParameter param = (StParameter)event.getSource();
        final List<FormatCond> appendConds = param.getAppendConds();

        final String compId = event.getComponentId();

        // Both lookup fields get the same restriction, id in the comma-joined portal ids; for
        // example, ids 5 and 9 give "5,9".
        if ("userId".equals(compId)) {
            appendConds.add(MacUtil.simpleCond("id", "in", getPortalUserIdsStr()));
        } else if ("userList".equals(compId)) {
            appendConds.add(MacUtil.simpleCond("id", "in", getPortalUserIdsStr()));
        }
    }

    public boolean validateValue(ValidateEvent ve) {
        return true;
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);

        UIComponent component = vce.getComponent();
        final String compId = component.getId();

        // Picking a source user reloads its stored condition at once, without the loadSetting
        // command.
        if ("userId".equals(compId)) {
            loadProFilterData();
        }
    }

    public void loadProFilterData() {
        StParameter stParam = new StParameter();
        stParam.setStSearch("user");
        stParam.setCheckAccess(true);

        List<FormatCond> appendConds = ListLib.newList();
        // Matches only the selected user; if no row comes back, the else branch below resets the
        // condition to empty.
        appendConds.add(ErpQueryUtil.simpleCond("a.id", "=", ConvertLib.toString(userId)));

        stParam.getAppendConds().addAll(appendConds);
        // Asks the search to return the cusrnpProCond column, and only the first result row is
        // read from it.
        stParam.addExtraField("cusrnpProCond");

        final SearchResult searchResult = MacEJBLib.getSearchEJB().searchData(stParam);
        final SqlTable user = searchResult.getResultTable();

        if (user != null && user.size() > 0) {
            setProFilterData(user.getString(1, "cusrnpProCond"));
        } else {
            setProFilterData("");
        }

        // Re-renders the component with id proCond so the editor shows the newly loaded condition.
        WebUtil.update("proCond");
    }

    public void batchUpdateProFilterData() {
        List<Long> userIds = ListLib.newList();
        // Keeps the first occurrence of each id; for example, selections 3, 7, 3 give [3, 7].
        for(StLookupDto dto : userList) {
            long id = dto.getId();
            if (!userIds.contains(id)) {
                userIds.add(id);
            }
        }

        // Stored as JSON, the same form that setProFilterData(String) parses when loading.
        final String proFilterCond = MacJSONUtil.objectToJson(getProFilterData());

        List<CheckMsg> msgs =  CusrnPortalUtil.updateProFilter(userIds, proFilterCond);
        // Any returned message counts as failure, and only one generic error is posted, not the
        // individual messages.
        if (msgs != null && msgs.size() > 0) {
            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_cusrnp.applyFail"));
        } else {
            MessageUtil.postMessage(WebMessage.MessageType.SUCCESS, CawGlobal.getMess("ce01_cusrnp.applySuccess"));
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);

        String command = vae.getActionCommand();

        if ("loadSetting".equals(command)) {
            // A non-positive id means no source user was chosen, so the user is asked to select
            // one.
            if (userId <= 0) {
                MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_cusrnp.selectLoadSettingForm"));
            } else {
                loadProFilterData();
            }
        } else if ("applySetting".equals(command)) {
            // Applying needs at least one target user.
            if (userList.size() <= 0) {
                MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_cusrnp.selectApplySettingTo"));
            } else {
                batchUpdateProFilterData();
            }
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public ArrayList<StLookupDto> getUserList() {
        return userList;
    }

    public void setUserList(ArrayList<StLookupDto> userList) {
        this.userList = userList;
    }

    public FilterGroupDto getProFilterData() {
        return proFilterData;
    }

    public void setProFilterData(FilterGroupDto proFilterData) {
        this.proFilterData = proFilterData;
    }

    /**
     * Parses a stored JSON condition; empty text yields a new empty FilterGroupDto instead of
     * parsing.
     */
    public void setProFilterData(String proCondFormula) {
        FilterGroupDto dto = null;
        if (!StringLib.isEmpty(proCondFormula)) {
            dto = MacJSONUtil.jsonToObject(proCondFormula, FilterGroupDto.class);
        } else {
            dto = new FilterGroupDto();
        }

        this.proFilterData = dto;
    }

    public FilterFieldData getProFilterFields() {
        return proFilterFields;
    }

    public void setProFilterFields(FilterFieldData proFilterFields) {
        this.proFilterFields = proFilterFields;
    }

    private FilterFieldData initFilterField() {
        FilterFieldData fieldInfo = new FilterFieldData();

        // Folder fields become groups and the others become fields with their pattern; a missing
        // format or an empty field list leaves the returned FilterFieldData empty.
        final SearchFormatSrc formatData = StLookupLib.getFormatSrc("pro");
        if (formatData != null) {
            final List<SearchField> fields = formatData.getCondFields();
            if (fields != null && !fields.isEmpty()) {

                for (SearchField field : fields) {
                    final String key = field.getKey();
                    final String parentKey = field.getParentKey();
                    final String mess = field.getMess();
                    final String pattern = field.getPattern();

                    if (field.isFolder()) {
                        fieldInfo.addField(FilterField.createGroup(key, parentKey, mess));
                    } else {
                        fieldInfo.addField(FilterField.createField(key, parentKey, mess, pattern));
                    }
                }
                return fieldInfo;
            }
        }

        return fieldInfo;

    }

    // access local cache
    private String getPortalUserIdsStr() {
        StringBuilder userStr = new StringBuilder();
        for(Long id : portalUserIds) {
            // A comma goes before every id except the first, decided by whether the builder
            // already has text; an empty id list gives "".
            if (StringLib.isNotEmpty(userStr.toString())) {
                userStr.append(",");
            }
            userStr.append(id);
        }

        return userStr.toString();
    }
}
