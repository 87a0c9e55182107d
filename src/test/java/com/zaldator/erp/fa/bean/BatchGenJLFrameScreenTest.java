package com.zaldator.erp.fa.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldator.bean.view.FrameController;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.bean.view.ViewController;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.web.config.MessComboOption;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The batch voucher generation screen (menu acBatchGenJL) is a frame, not a module's screen: its controller registers the
 * listeners its menu item's param viewListener names, the fixed asset and prepaid expense ones, which keep their modules
 * to their own batch screens.
 */
public class BatchGenJLFrameScreenTest {

    private static ArrayList<MessComboOption> modules(String... names) {
        ArrayList<MessComboOption> list = new ArrayList<>();
        for (String name : names) {
            MessComboOption option = new MessComboOption();
            option.setValue(name);
            list.add(option);
        }
        return list;
    }

    @Test
    public void fixedAssetAndPrepaidExpenseModulesLeaveTheBatchScreen() {
        FacesAssistant.resetOffRequest();
        ViewBean bean = new ViewBean();
        FrameController controller = (FrameController) ViewController.create(bean,
                Map.of("menuCode", "acBatchGenJL", "beId", "1"));
        controller.setVariable("moduleList", modules("siso", "faFixedAsset", "pexp", "faDisposal"));
        controller.setVariable("tranTypeList", modules("faDisposal", "pi"));
        controller.bind(bean);
        List<String> left = new ArrayList<>();
        for (MessComboOption option : (List<MessComboOption>) controller.getVariable("moduleList")) {
            left.add(String.valueOf(option.getValue()));
        }
        assertEquals(List.of("siso"), left);
        assertEquals(1, ((List<?>) controller.getVariable("tranTypeList")).size());
        assertTrue((Boolean) controller.getVariable("hasOtherBatchGenJlBean"));
    }
}
