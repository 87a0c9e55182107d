/*
 * JSF output component that shows a percentage bar. Its style, styleClass and percentage are kept
 * in the state helper so they survive view-state saving. The constructor sets the renderer type to
 * ERPFaces.RenderKit.progressBar, and getFamily returns the family that ProgressBarRenderer
 * registers for, so that pair selects the renderer. The resource dependencies load the stylesheets
 * and scripts the rendered markup relies on.
 */
package com.zaldator.erp.component.progressBar;

import com.zaldator.erp.component.ERPFaces;
import com.zaldator.ui.component.CawComponent;
import com.zaldator.ui.component.CawFacesComponent;

import javax.faces.application.ResourceDependencies;
import javax.faces.application.ResourceDependency;
import javax.faces.component.UIOutput;

@ResourceDependencies({
    @ResourceDependency(library="css/cawfaces", name="cawfaces.min.css"),
    @ResourceDependency(library="bootstrap4/css", name = "bootstrap.min.css"),
    @ResourceDependency(library="js/main", name="jquery-ui.min.js"),
    @ResourceDependency(library="js/main", name="jquery.min.js"),
    @ResourceDependency(library="css/cawfaces", name = "cawfaces.min.css"),
    @ResourceDependency(library="font/cawIcon", name="style.min.css"),
    @ResourceDependency(library="font/cawFaces", name="style.min.css")
})
@CawFacesComponent(value = ERPFaces.CompType.progressBar, 
                   name = "progressBar", 
                   rendererType = ERPFaces.RenderKit.progressBar)
public class ProgressBar extends UIOutput implements CawComponent {

    // The enum constant names serve as the state-helper keys for the three attributes.
    protected enum PropertyKeys {
        style, styleClass, percentage
    }

    public ProgressBar() {
        setRendererType(ERPFaces.RenderKit.progressBar);
    }

    @Override
    public String getRole() {
        return "progressBar";
    }

    public String getStyleClass() {
        return (String) getStateHelper().eval(PropertyKeys.styleClass);
    }

    public String getStyle() {
        return (String) getStateHelper().eval(PropertyKeys.style);
    }

    @Override
    public String getCawObj() {
        return null;
    }

    @Override
    public String getFamily() {
        // Must equal the componentFamily in ProgressBarRenderer's annotation, or JSF will not pair
        // them.
        return "com.macfaces.component";
    }

    public void setStyleClass(String styleClass) {
        getStateHelper().put(PropertyKeys.styleClass, styleClass);
    }

    public void setStyle(String style) {
        getStateHelper().put(PropertyKeys.style, style);
    }

    public String getPercentage() {
        // Defaults to "0%" when unset. The string is used unchanged as the CSS width and as the
        // label text, so it needs its unit, for example "45%".
        return (String) getStateHelper().eval(PropertyKeys.percentage, "0%");
    }

    public void setPercentage(String percentage) {
        getStateHelper().put(PropertyKeys.percentage, percentage);
    }
}
