/*
 * UIInput subclass that adds nothing to the inherited input behaviour.
 */
package com.zaldator.ui.component.form.inputdate;

import javax.faces.component.UIInput;

public class InputDate extends UIInput {
}
