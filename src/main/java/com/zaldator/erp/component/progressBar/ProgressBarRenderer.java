/*
 * Renders a ProgressBar as three nested divs: a grey rounded track, a green fill whose width is
 * the percentage string, and a centred label showing the same string. It then writes the
 * component's registration script. Decoding reads nothing from the request, because the bar has no
 * input.
 */
package com.zaldator.erp.component.progressBar;

import com.zaldator.erp.component.ERPFaces;
import com.zaldator.ui.render.CawCoreRenderer;
import com.zaldator.ui.util.CawRenderBuilder;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.render.FacesRenderer;

@FacesRenderer(componentFamily = "com.macfaces.component", rendererType = ERPFaces.RenderKit.progressBar)
public class ProgressBarRenderer extends CawCoreRenderer {
    @Override
    public void decode(FacesContext context, UIComponent component) {
        if ((null == context) || (null == component)) {
            throw new NullPointerException();
        } else {
            return;
        }
    }

    @Override
    public void encodeEnd(FacesContext context, UIComponent component) throws IOException {

        // Writes output only for ProgressBar instances that shouldEncode accepts; anything else
        // produces no markup.
        if (shouldEncode(component) && component instanceof ProgressBar) {
            CawRenderBuilder builder = CawRenderBuilder.getBuilder(context);
            String clientId = component.getClientId(context);
            ProgressBar bar = (ProgressBar) component;
            String percentage = bar.getPercentage();

            // The outer track carries the client id and the component's own class and style,
            // followed by the fixed track style.
            builder.startElement("div").setAttribute("id", clientId)
            .addClass("caw-fs-component")
            .addClass(bar.getStyleClass())
            .addStyle(bar.getStyle())
            .addStyle("width: 100%; background-color: #ddd; border-radius:25px");
            
            // fill colour div
            builder.startElement("div").setAttribute("id", clientId + ":fc").addStyle("width", percentage)
            .addStyle("height: 30px; background-color: #37bc9b; border-radius:25px;" );

            // counting text at the center of div
            builder.startElement("div").addStyle("position: absolute; text-align: center; line-height: 30px; overflow: hidden; color: #434A54; right: 0; left: 0; top: 0;");
            // The label shows the same string as the fill width, so "45%" gives a 45% wide fill
            // labelled "45%".
            builder.append(percentage);
            builder.endElement("div"); //textdiv

            // Elements are closed in reverse order: label first, then fill, then track.
            builder.endElement("div"); // filldiv
            builder.endElement("div"); // basediv
            builder.flush();
            // The script is written after the flushed markup, so the element with the client id
            // already exists.
            encodeScript(context, component);
        } else {
            return;
        }
    }

    /**
     * Protected hook that subclasses can override; by default it only registers the component.
     */
    protected void encodeScript(FacesContext context, UIComponent component) throws IOException {
        encodeRegisterScript(context, component);
    }

}
