/*
 * Drives the column dialog through the view framework without a servlet request. A config screen
 * opens the dialog; a second controller binds the dialog bean to the opened dialog's id, runs its
 * tableColList lookup and presses OK; the screen's callback then collects the ColSelectResult. The
 * order of steps matters: the dialog id can be read only after showDialog has emitted its script,
 * and the answer reaches Config only when fireDialogCallback is called with that id.
 */
package com.zaldator.erp.ac.bean.view.dialog;

import static org.junit.Assert.assertEquals;

import com.zaldator.bean.view.ViewBean;
import com.zaldator.bean.view.ViewController;
import com.zaldator.bean.view.module.query.ColSelectResult;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.ac.ejb.eao.bean.search.slave.TableColListSlave;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.LookupAction;

import com.alibaba.fastjson.JSON;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.faces.component.UICommand;
import javax.faces.component.UIInput;
import javax.faces.event.ValueChangeEvent;

/**
 * The columns an analysis code setting row shows (acAiCodeConfig's column dialog): its lookup of the table's columns
 * (tableColList) offers those not chosen yet, and the ones picked join the columns OK hands back.
 */
public class AICodeSettingColumnDialogTest {

    /** The analysis code configuration's view: it keeps what the dialog answered. */
    static class Config extends ViewBean {
        private static final long serialVersionUID = 1L;
        final List<ColSelectResult> answers = new ArrayList<>();

        @Override
        public void dialogCallback(ViewActionEvent event) {
            // The event's source is the dialog itself, and its return result must be a
            // ColSelectResult or the cast fails the test.
            answers.add((ColSelectResult) ((CawDialog) event.getSource()).getReturn().getResult());
        }
    }

    @Test
    public void theLookupOffersTheTablesOtherColumnsAndThePickedOnesAreHandedBack() throws Exception {
        // Binds a TableColListSlave as the SearchSlave under that name, so the name resolves to a
        // local slave for the search run below.
        TestNaming.bind("ce01_ac/TableColListSlave", SearchSlave.class, new TableColListSlave());
        FacesAssistant.resetOffRequest();
        Config config = new Config();
        ViewController screen = ViewController.create(config, Map.of("menuCode", "aiCodeConfig"));
        screen.bind(config);
        // enter makes this screen the current controller for showDialog and returns the one it
        // replaced, which the finally block restores even if opening throws.
        ViewController previous = screen.enter();
        try {
            CawDialog opened = new CawDialog("/view/erp/ac/dialog/aiCodeSettingColumnDialog", "aiCodeSettingColumnDialog");
            opened.addParam("tarTable", "analy1");
            opened.addParam("selectedCols", "code,desc");
            opened.addParam("rowIndex", 2);
            WebUtil.showDialog(opened);
        } finally {
            ViewController.release(previous);
        }
        List<String> scripts = FacesAssistant.getCurrentInstance().getScripts();
        String script = scripts.get(scripts.size() - 1);
        // Takes the text between the last script's first '(' and last ')', parses it as JSON and
        // reads its id; that id is the key that ties the dialog bean and the callback to this
        // dialog.
        String key = JSON.parseObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))).getString("id");

        AICodeSettingColumnDialogBean bean = new AICodeSettingColumnDialogBean();
        ViewController dialog = ViewController.create(bean, Collections.singletonMap("dialogId", key));
        dialog.bind(bean);
        StParameter param = new StParameter();
        param.setStSearch("tableColList");
        // The lookup decorates param in place, so the search run next with the same param returns
        // what the dialog would offer; the columns already chosen, code and desc, are missing from
        // the expected list.
        dialog.lookupParameter(new LookupDecorateEvent("dtoList", new LookupAction("tableColList", "dtoList", "dtoList", 1, param), param));
        SqlTable offered = new SearchEJB().searchData(param).getResultTable();
        List<String> codes = new ArrayList<>();
        for (int row = 1; row <= offered.size(); row++) {
            codes.add(offered.getString(row, "code"));
        }
        assertEquals(Arrays.asList("beId", "status", "multiFlowSrcId"), codes);

        // the lookup's pick joins the list shown (dtoList), which is the value change of colLookup
        StLookupDto picked = new StLookupDto();
        // Row 2 of the offered table is status, the second of the three codes asserted above,
        // because rows count from 1.
        picked.setId(offered.getLong(2, "id"));
        picked.setCode("status");
        bean.getDtoList().add(picked);
        UIInput colLookup = new UIInput();
        colLookup.setId("colLookup");
        // Passes the whole dtoList as the new value, wrapped in the framework's event, as the
        // page's colLookup would on a pick.
        dialog.valueChange(new com.zaldator.web.ValueChangeEvent(new ValueChangeEvent(colLookup, null, bean.getDtoList())));
        UICommand ok = new UICommand();
        ok.setId("ok");
        dialog.actionPerformed(ok, "ok");
        // OK alone delivers nothing to Config; the callback fires here with the dialog's key. The
        // result keeps the rowIndex 2 passed at opening and appends status after the preselected
        // code and desc.
        screen.fireDialogCallback(key);
        assertEquals(2, config.answers.get(0).getRowIndex());
        assertEquals(Arrays.asList("code", "desc", "status"), new ArrayList<>(config.answers.get(0).getCols()));
    }
}
