package com.zaldator.ui.component.image;

import java.io.IOException;

import javax.faces.component.FacesComponent;
import javax.faces.component.UIGraphic;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

/**
 * An image of the program's image library, by name.
 */
@FacesComponent(value = "com.zaldator.ui.Image", createTag = true, tagName = "image",
        namespace = "http://www.zaldator.com/caw")
public class Image extends UIGraphic {

    public String getName() {
        return (String) getStateHelper().eval("name");
    }

    public void setName(String name) {
        getStateHelper().put("name", name);
    }

    /** The image of the name as served by the image service (rfws/image/getImage), no address without a name. */
    @Override
    public void encodeEnd(FacesContext context) throws IOException {
        ResponseWriter writer = context.getResponseWriter();
        String name = getName();
        writer.startElement("img", this);
        writer.writeAttribute("id", getClientId(context), null);
        if (name != null && !name.isEmpty()) {
            writer.writeURIAttribute("src", context.getExternalContext().getRequestContextPath() + "/rfws/image/getImage/" + name, null);
            writer.writeAttribute("alt", name, null);
        }
        writer.endElement("img");
    }
}
