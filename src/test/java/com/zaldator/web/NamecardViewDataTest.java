package com.zaldator.web;

import static org.junit.Assert.assertEquals;

import com.zaldator.bean.view.NamecardData;
import com.zaldator.ui.application.FacesAssistant;

import java.util.Map;

import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.ExternalContextWrapper;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextWrapper;

import org.junit.After;
import org.junit.Test;

/**
 * A record's namecard footer opened by its address (erpFooterNamecardBean, whose own menu code lets the user in): its
 * Open opens the record on the screen of the record's module, a journal voucher on the voucher's screen (menu jl).
 */
public class NamecardViewDataTest {

    @After
    public void leaveTheRequest() {
        new FacesContextWrapper(null) {
            {
                setCurrentInstance(null);
            }
        };
    }

    @Test
    public void theRecordOpensOnTheScreenOfItsModule() {
        FacesAssistant.resetOffRequest();
        Map<String, String> params = Map.of("lookupType", "jl", "id", "2", "beId", "1", "menuCode", "erpFooterNamecardBean");
        new FacesContextWrapper(null) {
            {
                setCurrentInstance(this);
            }

            @Override
            public ExternalContext getExternalContext() {
                return new ExternalContextWrapper(null) {
                    @Override
                    public Map<String, String> getRequestParameterMap() {
                        return params;
                    }
                };
            }

            @Override
            public UIViewRoot getViewRoot() {
                return null;
            }
        };
        NamecardData data = WebUtil.getViewData();
        assertEquals(2, data.getId());
        assertEquals("jl", data.getMenuCode());
    }
}
