package com.zaldator.erp.core.bean.view;

import static org.junit.Assert.assertEquals;

import com.zaldator.bean.view.FrameController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;

import org.junit.Test;

/** The row hooks of a bean reach the grids of its view, whenever their models are made. */
public class MacBeanDelegateTest {

    static class LinesBean extends MacViewBean {
        int defaults;

        @Override
        public void footerDefault(String tableName, int rowIndex) {
            defaults++;
        }
    }

    @Test
    public void aGridMadeAfterTheBeanInitializedHearsItsHooksOnceAndASecondInitJoinsNothing() {
        FacesAssistant.resetOffRequest();
        LinesBean bean = new LinesBean();
        FrameController controller = new FrameController("lines");
        controller.bind(bean);
        ViewController previous = controller.enter();
        try {
            // a refresh joins the bean again, as ClosedSettingBean.loadData does
            bean.beanDelegate.init();
            // the grid's model, made when the page draws the grid
            EditTableModel model = controller.getTableModel("lines");
            SqlTable lines = new SqlTable();
            lines.addField(new SqlTableField("qty", Integer.class));
            model.setTable(lines);
            EditTable grid = new EditTable();
            grid.setTableName("lines");
            model.triggerTableEvent(grid, TableAction.ActionType.addRow);
            assertEquals(1, bean.defaults);
            assertEquals(1, model.getListeners().size());
        } finally {
            ViewController.release(previous);
        }
    }
}
