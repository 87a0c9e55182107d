package com.zaldator.web.component.lookup;

import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.ui.component.form.inputcombo.InputCombo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import javax.faces.component.FacesComponent;
import javax.faces.context.FacesContext;

/**
 * A field whose value is the id of a record picked by a lookup of its lookup type. With the
 * picked id the client posts, under its client id followed by "_data", the picked row as JSON.
 * It is the field of the screen pages: a combo box too when a bean gives it options.
 */
@FacesComponent(value = "com.zaldator.web.LookupField", createTag = true, tagName = "lookupField",
        namespace = "http://www.zaldator.com/caw")
public class LookupField extends InputCombo {

    private JSONObject requestData;

    public String getLookupType() {
        Object lookupType = getStateHelper().eval("lookupType");
        return lookupType == null ? null : lookupType.toString();
    }

    public void setLookupType(String lookupType) {
        getStateHelper().put("lookupType", lookupType);
    }

    /** The record shown (code and description of the value): the one set for the value, else the value's record of the lookup. */
    public StLookupDto getLookupDto() {
        StLookupDto dto = (StLookupDto) getStateHelper().eval("lookupDto");
        Object value = getValue();
        if (getLookupType() != null && value instanceof Number && (dto == null || dto.getId() != ((Number) value).longValue())) {
            dto = StLookupLib.getDto(getLookupType(), ((Number) value).longValue());
        }
        return dto;
    }

    public void setLookupDto(StLookupDto lookupDto) {
        getStateHelper().put("lookupDto", lookupDto);
    }

    @Override
    public void setRequired(boolean required) {
        super.setRequired(required);
    }

    @Override
    public void decode(FacesContext context) {
        super.decode(context);
        Map<String, String> params = context.getExternalContext().getRequestParameterMap();
        String data = params.get(getClientId(context) + "_data");
        requestData = data == null || data.isEmpty() ? null : JSON.parseObject(data);
    }

    /** The picked row the client posted, or null. */
    public Object getRequestData() {
        return requestData;
    }

    /** The row picked in the field's lookup dialog, in place of the posted one. */
    public void setRequestData(JSONObject requestData) {
        this.requestData = requestData;
    }

    /** The picked record, from the posted row (id, code, desc); for a typed code or id, the record it converts to. */
    public Object getSubmittedDto() {
        if (requestData == null) {
            Object id = getSubmittedValue() == null ? null : getConvertedValue(FacesContext.getCurrentInstance(), getSubmittedValue());
            return id instanceof Number && getLookupType() != null ? StLookupLib.getDto(getLookupType(), ((Number) id).longValue()) : null;
        }
        StLookupDto dto = new StLookupDto();
        dto.setId(requestData.getLongValue("id"));
        dto.setCode(requestData.getString("code"));
        dto.setDesc(requestData.getString("desc"));
        return dto;
    }
}
