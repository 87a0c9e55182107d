/*
 * Lets a user copy one vendor user's product filter condition onto a set of other vendor users. On
 * setup it loads the vendor user ids, builds the filter field tree from the "pro" search format
 * and starts with an empty filter group. Lookups for the source user ("userId") and the targets
 * ("userList") are limited to those vendor ids. Choosing a source user, by value change or the
 * "loadSetting" command, reads that user's "venrnpProCond" JSON into proFilterData. The
 * "applySetting" command turns the edited group back into JSON and sends it with the deduplicated
 * target ids to VenrnPortalUtil.updateProFilter.
 */
package com.zaldator.erp.venrnp.bean.batchUpdate;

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
import com.zaldator.erp.venrnp.share.util.VenrnPortalUtil;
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

@ManagedBean(name = "venrnpUpdateProFilterBean")
@ViewScoped
public class UpdateProFilterBean extends MacViewBean {

    private static final long serialVersionUID = -8742181890957543070L;

    /**
     * Source user whose filter is loaded; 0 means none chosen, and actionPerformed refuses to load
     * while it is 0 or less.
     */
    private long userId = 0;
    /**
     * Vendor user ids filled in initialized and turned into the "in" list that limits both user
     * lookups.
     */
    private List<Long> portalUserIds = ListLib.newList();
    /**
     * Target users picked in the lookup; the same user may appear more than once, so
     * batchUpdateProFilterData removes repeats before saving.
     */
    private ArrayList<StLookupDto> userList = new ArrayList<>();
    FilterGroupDto proFilterData = new FilterGroupDto();

    FilterFieldData proFilterFields = new FilterFieldData();

    @Override
    protected void initialized() {
        super.initialized();
        // Must run before any lookup opens, because getPortalUserIdsStr reads this list.
        portalUserIds = VenrnPortalUtil.getVendorUsers();
        setProFilterFields(initFilterField());
        // An empty formula makes setProFilterData(String) start the editor with a new, empty
        // FilterGroupDto.
        setProFilterData("");
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();
        String compId = event.getComponentId();
        // Both lookups get the same condition; for vendor ids 5 and 9 it is "id in 5,9".
        if ("userId".equals(compId)) {
            appendConds.add(MacUtil.simpleCond("id", "in", getPortalUserIdsStr()));
        }
        else if ("userList".equals(compId)) {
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
        String compId = component.getId();
        // Only a change of the source user reloads the filter; other fields are left to the
        // parent's handling.
        if ("userId".equals(compId)) {
            loadProFilterData();
        }
    }

    public void loadProFilterData() {
        StParameter stParam = new StParameter();
        stParam.setStSearch("user");
        stParam.setCheckAccess(true);

        List<FormatCond> appendConds = ListLib.newList();
        // The "user" search is run with access checks and narrowed to the one selected id, and the
        // extra field venrnpProCond is asked for so it appears in the result table.
        appendConds.add(ErpQueryUtil.simpleCond("a.id", "=", ConvertLib.toString(userId)));
        stParam.getAppendConds().addAll(appendConds);
        stParam.addExtraField("venrnpProCond");
        SearchResult searchResult = MacEJBLib.getSearchEJB().searchData(stParam);

        SqlTable user = searchResult.getResultTable();
        // With no matching row the editor is reset to an empty group, so the previous user's
        // filter is not left on screen.
        if (user != null && user.size() > 0) {
            setProFilterData(user.getString(1, "venrnpProCond"));
        }
        else {
            setProFilterData("");
        }

        // Re-renders the "proCond" component so the newly loaded filter is shown.
        WebUtil.update("proCond");
    }

    public void batchUpdateProFilterData() {
        List<Long> userIds = ListLib.newList();
        // Keeps the first occurrence of each id; targets 3, 7, 3 become [3, 7].
        for (StLookupDto dto : userList) {
            long id = dto.getId();
            if (!userIds.contains(id)) {
                userIds.add(id);
            }
        }

        // Serialized into the same JSON form that setProFilterData(String) parses, so a saved
        // condition can be loaded again later.
        String proFilterCond = MacJSONUtil.objectToJson(getProFilterData());
        List<CheckMsg> msgs = VenrnPortalUtil.updateProFilter(userIds, proFilterCond);
        // Any returned message counts as failure; only one general error is shown, not the
        // individual messages.
        if (msgs != null && msgs.size() > 0) {
            MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_venrnp.applyFail"));
        }
        else {
            MessageUtil.postMessage(WebMessage.MessageType.SUCCESS, CawGlobal.getMess("ce01_venrnp.applySuccess"));
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        if ("loadSetting".equals(command)) {
            if (userId <= 0) {
                MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_venrnp.selectLoadSettingForm"));
            }
            else {
                loadProFilterData();
            }
        }
        else if ("applySetting".equals(command)) {
            if (userList.size() <= 0) {
                MessageUtil.postMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("ce01_venrnp.selectApplySettingTo"));
            }
            else {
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
     * Parses a stored JSON condition; a null or empty string gives a new empty group instead of
     * parsing.
     */
    public void setProFilterData(String proCondFormula) {
        FilterGroupDto dto = null;
        if (!StringLib.isEmpty(proCondFormula)) {
            dto = MacJSONUtil.jsonToObject(proCondFormula, FilterGroupDto.class);
        }
        else {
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

    /**
     * Folder entries become groups and the rest become fields with their pattern, linked by
     * parentKey into a tree. If the "pro" format or its condition fields are missing, an empty
     * FilterFieldData is returned, so the editor still gets a non-null field set.
     */
    private FilterFieldData initFilterField() {
        FilterFieldData fieldInfo = new FilterFieldData();
        SearchFormatSrc formatData = StLookupLib.getFormatSrc("pro");
        if (formatData != null) {
            List<SearchField> fields = formatData.getCondFields();
            if (fields != null && !fields.isEmpty()) {
                for (SearchField field : fields) {
                    String key = field.getKey();
                    String parentKey = field.getParentKey();
                    String mess = field.getMess();
                    String pattern = field.getPattern();
                    if (field.isFolder()) {
                        fieldInfo.addField(FilterField.createGroup(key, parentKey, mess));
                    }
                    else {
                        fieldInfo.addField(FilterField.createField(key, parentKey, mess, pattern));
                    }
                }
                return fieldInfo;
            }
        }

        return fieldInfo;
    }

    /**
     * Joins the vendor ids with commas: [5, 9, 12] gives "5,9,12". A comma is added only once the
     * builder already holds text, so none comes before the first id.
     */
    private String getPortalUserIdsStr() {
        StringBuilder userStr = new StringBuilder();
        for (Long id : portalUserIds) {
            if (StringLib.isNotEmpty(userStr.toString())) {
                userStr.append(",");
            }
            userStr.append(id);
        }

        return userStr.toString();
    }

}
