/*
 * Runs the formula editor dialog from opening to answer, the way a screen that opens it would. A
 * filter tree becomes the editor's variable options through FormulaUtil.getFormulaVarList. The
 * helper answer then opens the editor with a callback and finds the dialog just opened from the
 * last script the faces context queued. It binds a new FormulaEditorBean to that dialog's key,
 * writes the formula, presses OK and fires the opener's callback. Each test checks what the
 * callback collected: how many answers, the formula text, and that the answer is a fastjson
 * JSONObject.
 */
package com.zaldator.bean.view.dialog;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.util.FormulaUtil;
import com.zaldator.bean.view.FrameController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.component.formula.VariableOption;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.FilterField;

import org.junit.Before;
import org.junit.Test;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The formula editor that FormulaUtil.openEditor opens (/view/dialog/formulaEditor.faces): it offers the fields of a
 * filter tree as its variables and answers the formula written, as a JSON object when the opener asks for one.
 */
public class FormulaEditorBeanTest {

    @Before
    public void setUp() {
        // Each test reads the last script the faces context holds, so the faces state is reset
        // before each one.
        FacesAssistant.resetOffRequest();
    }

    @Test
    public void theFormulaWrittenReachesTheOpenerAsItAskedForIt() {
        List<Object> nodes = new ArrayList<>();
        // A group node with the key pro, and one number field under it whose key is pro.up; the
        // assertions below expect only the field to become a variable.
        nodes.add(FilterField.createGroup("pro", "", "ce01_core.pro"));
        nodes.add(FilterField.createField("pro.up", "pro", "ce01_core.up", "number"));
        // The node list is handed over as a raw List, so the unchecked conversion is suppressed
        // here.
        @SuppressWarnings("unchecked")
        List<VariableOption> variables = FormulaUtil.getFormulaVarList((List) nodes);
        assertEquals(1, variables.size());
        assertEquals("pro.up", variables.get(0).getKey());

        // The seven-argument overload of openEditor, which is given an empty map and a true flag;
        // the assertions below expect it to answer a JSONObject.
        List<Object> answers = answer("pro.up * 1.1", callback -> FormulaUtil.openEditor("", variables, true,
                Collections.emptyMap(), "Number", false, callback));

        assertEquals(1, answers.size());
        assertEquals("pro.up * 1.1", ((Map<?, ?>) answers.get(0)).get("formula"));
        // This compares the exact class rather than using instanceof, so any other Map
        // implementation would fail here.
        assertEquals(JSONObject.class, answers.get(0).getClass());
    }

    /** The VAT formulas' editor (VatRecalSettingBean.showFormula) reads its answer as a JSON object too. */
    @Test
    public void theFormOfTheVatFormulasAnswersJson() {
        List<VariableOption> variables = Collections.singletonList(new VariableOption("amt", "ce01_vat.amt"));
        // The six-argument overload, the one that takes no map, is expected to answer a JSONObject
        // as well.
        List<Object> answers = answer("amt / 1.1", callback -> FormulaUtil.openEditor("amt", variables, null, "Number",
                false, callback));
        assertEquals("amt / 1.1", ((JSONObject) answers.get(0)).getString("formula"));
    }

    /** Opens the editor as the opener does, writes the formula and presses OK: the answers that reach the opener. */
    private static List<Object> answer(String formula, Consumer<DialogCallback> open) {
        // A frame controller named stkConf plays the screen that opens the editor and receives its
        // answer.
        ViewController opener = new FrameController("stkConf");
        List<Object> answers = new ArrayList<>();
        // enter makes the opener the current controller and returns the one it replaced; the
        // finally block puts that one back even if opening throws.
        ViewController previous = opener.enter();
        try {
            // The intersection cast gives the lambda's class both DialogCallback and Serializable;
            // each call appends the dialog's close object to answers.
            open.accept((DialogCallback & Serializable) d -> answers.add(d.getCloseObject()));
        } finally {
            ViewController.release(previous);
        }
        List<String> scripts = FacesAssistant.getCurrentInstance().getScripts();
        // The editor's opening is the newest script queued, so the last element is taken.
        String script = scripts.get(scripts.size() - 1);
        // The text between the first '(' and the last ')' of that script is parsed as a JSON
        // object, and its id field names the dialog to look up.
        CawDialog dialog = CawDialog.findDialog(JSON.parseObject(script.substring(script.indexOf('(') + 1,
                script.lastIndexOf(')'))).getString("id"));

        FormulaEditorBean bean = new FormulaEditorBean();
        // The bean's controller gets the dialog's key as its dialogId parameter, which ties ok()
        // to the dialog opened above.
        ViewController controller = ViewController.create(bean, Collections.singletonMap("dialogId", dialog.getKey()));
        controller.bind(bean);
        bean.setFormula(formula);
        bean.ok();
        // Answers arrive only when the opener fires the callback registered for this dialog key;
        // until then the list is empty.
        opener.fireDialogCallback(dialog.getKey());
        return answers;
    }
}
