package com.zaldator.ui.render;

import com.zaldator.ui.util.CawRenderBuilder;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.render.Renderer;

/**
 * Base of the renderers of the program's components: a component is a div with its client id,
 * classes and style, and a script that registers it, with its options, on the client
 * (CawFaces.register).
 */
public class CawCoreRenderer extends Renderer {

    public boolean shouldEncode(UIComponent component) {
        return component.isRendered();
    }

    @Override
    public void decode(FacesContext context, UIComponent component) {
    }

    @Override
    public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
        if (!shouldEncode(component)) {
            return;
        }
        CawRenderBuilder builder = CawRenderBuilder.getBuilder(context);
        createComponentDiv(builder, context, component);
        builder.endElement("div");
        builder.flush();
        encodeRegisterScript(context, component);
    }

    /**
     * Opens the component's div; the caller closes it.
     */
    public void createComponentDiv(CawRenderBuilder builder, FacesContext context, UIComponent component) {
        Object styleClass = component.getAttributes().get("styleClass");
        Object style = component.getAttributes().get("style");
        builder.startElement("div").setAttribute("id", component.getClientId(context)).addClass("caw-fs-component")
                .addClass(styleClass).addStyle(style == null ? null : style.toString());
    }

    /** The options of the component's client side: its id and type. */
    protected void createOption(CawRenderBuilder builder, FacesContext context, UIComponent component) {
        builder.addOption("id", component.getClientId(context));
        builder.addOption("type", component.getRendererType());
    }

    /**
     * Writes the script that registers the component on the client with its options.
     */
    public void encodeRegisterScript(FacesContext context, UIComponent component) {
        CawRenderBuilder builder = CawRenderBuilder.getBuilder(context);
        createOption(builder, context, component);
        builder.startElement("script").setAttribute("type", "text/javascript");
        builder.write("CawFaces.register(" + new JSONObject(builder.getOptions()).toJSONString() + ");");
        builder.endElement("script");
        builder.flush();
    }
}
