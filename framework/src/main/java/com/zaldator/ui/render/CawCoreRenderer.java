package com.zaldator.ui.render;

import com.zaldator.ui.util.CawRenderBuilder;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

public class CawCoreRenderer {

    public void encodeEnd(FacesContext arg0, UIComponent arg1) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void encodeRegisterScript(FacesContext arg0, UIComponent arg1) {
        throw new UnsupportedOperationException();
    }

    public boolean shouldEncode(UIComponent arg0) {
        throw new UnsupportedOperationException();
    }

    public void decode(FacesContext arg0, UIComponent arg1) {
        throw new UnsupportedOperationException();
    }

    public void createComponentDiv(CawRenderBuilder arg0, FacesContext arg1, UIComponent arg2) {
        throw new UnsupportedOperationException();
    }

    protected void createOption(CawRenderBuilder arg0, FacesContext arg1, UIComponent arg2) {
        throw new UnsupportedOperationException();
    }
}
