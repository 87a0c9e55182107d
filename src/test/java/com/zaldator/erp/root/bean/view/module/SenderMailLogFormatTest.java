/*
 * Tests SenderMailLogBean on the rootSenderMaillog menu in two ways. The first binds the bean on
 * entity 2, fires the format.add action, reads the new dialog's id from the last script, binds a
 * FormatConfigBean to that dialog, ticks three columns, presses OK and fires the screen's dialog
 * callback, then checks the search model's format. The second creates its own database with two
 * log rows, binds the real SearchEJB and checks that setting filter data changes the rows the
 * model returns.
 */
package com.zaldator.erp.root.bean.view.module;

import static org.junit.Assert.assertEquals;

import com.zaldator.bean.view.ViewController;
import com.zaldator.bean.view.dialog.FormatConfigBean;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.share.dto.FilterCriteriaDto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.meta.search.FormatCol;
import com.zaldator.core.share.meta.search.Operators;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.ui.application.FacesAssistant;

import com.alibaba.fastjson.JSON;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.faces.component.UICommand;

/**
 * The mass mail log's list (rootSenderMaillog) on an entity: a new format's columns, ticked in the format dialog, are
 * shown once it answers OK, as the user's format 1, and the list searches the screen's entity only; the grid shows the
 * rows of the filter that the filter dialog set.
 */
public class SenderMailLogFormatTest {

    @Test
    public void aNewFormatsColumnsShowAfterOkOnTheScreensEntity() {
        FacesAssistant.resetOffRequest();
        SenderMailLogBean log = new SenderMailLogBean();
        ViewController screen = ViewController.create(log, Map.of("menuCode", "rootSenderMaillog", "beId", "2"));
        screen.bind(log);
        // The beId parameter "2" reaches the search parameters as the long 2.
        assertEquals(2L, log.getSearchModel().getParam().getBeId());
        UICommand add = new UICommand();
        add.setId("formatAdd");
        // A UICommand with id formatAdd stands as the component that fired format.add.
        screen.actionPerformed(add, "format.add");
        List<String> scripts = FacesAssistant.getCurrentInstance().getScripts();
        String script = scripts.get(scripts.size() - 1);
        String key = JSON.parseObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))).getString("id");

        FormatConfigBean config = new FormatConfigBean();
        // The dialog controller is found by the dialogId taken from the script, so the format bean
        // edits the dialog the screen opened.
        ViewController dialog = ViewController.create(config, Collections.singletonMap("dialogId", key));
        dialog.bind(config);
        List<String> chosen = Arrays.asList("rootSenderMaillog.receiverEmail", "rootSenderMaillog.sendResult",
                "rootSenderMaillog.tranCode");
        config.setShown(chosen);
        config.ok();
        // Firing the screen's callback for the dialog hands the OK result back to the log's search
        // model.
        screen.fireDialogCallback(key);

        assertEquals(1L, (long) log.getSearchModel().getFormatId());
        // The format's columns come back in the order they were ticked.
        assertEquals(chosen, log.getSearchModel().getParam().getFormat().getCols().stream().map(FormatCol::getColName)
                .collect(Collectors.toList()));
    }

    @Test
    public void theGridReloadsWithTheFilterTheFilterDialogSet() throws Exception {
        TestDatabase.create("erp_test_maillog");
        // The finally drops the database even when an assertion fails.
        try {
            CawDs.runUpdate("insert into rootmassmaillog (receiverEmail, sendTime) values"
                    + " ('ann@a.test', '2024-01-01'), ('bob@b.test', '2024-01-02')");
            TestNaming.bind("SearchEJB", SearchLocal.class, new SearchEJB());
            FacesAssistant.resetOffRequest();
            SenderMailLogBean log = new SenderMailLogBean();
            ViewController screen = ViewController.create(log, Map.of("menuCode", "rootSenderMaillog"));
            screen.bind(log);
            // Without a filter, both inserted rows are listed.
            assertEquals(2, log.getSearchModel().getRows().size());
            // as the filter dialog's OK sets it (ScreenView's filter command on searchModel.filterData)
            FilterGroupDto filter = new FilterGroupDto();
            filter.addCriteria(new FilterCriteriaDto("rootSenderMaillog.receiverEmail", Operators.EQUAL, "bob@b.test"));
            // Setting the filter data is all it takes for getRows to query again; no reload is
            // called.
            log.getSearchModel().setFilterData(filter);

            List<Map<String, Object>> rows = log.getSearchModel().getRows();
            assertEquals(1, rows.size());
            // Row maps are keyed by the list's code and the field name.
            assertEquals("bob@b.test", rows.get(0).get("rootSenderMaillog.receiverEmail"));
        } finally {
            TestDatabase.drop("erp_test_maillog");
        }
    }
}
