package com.zaldator.erp.core.bean.listener;

import com.zaldator.bean.view.FrameController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.erp.core.share.meta.batchgen.BatchGenOptionField;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.ViewListener;

import java.io.Serializable;
import java.util.List;

/**
 * Hooks for the module whose records are batch generated; getBeId, getShowTable and getBeanModule
 * read values stored on the view controller.
 */
public interface BatchGenModuleListener extends ViewListener, Serializable {

  /**
   * return key field names
   *
   * @return List<String> key fields
   */
  List<String> getKeyFields();

  /**
   * return key separate names
   *
   * @return List<String> separate fields
   */
  default List<String> getSeparateFields() {
    // default no separator
    return ListLib.newList();
  }

  /**
   * return the source view controller
   *
   * @return ViewController
   */
  ViewController getViewController();

  /**
   * process current option field
   *
   * @param field {@link BatchGenOptionField}
   */
  default void processOptionField(BatchGenOptionField field) {

  }

  /**
   * return option field data
   *
   * @param field {@link BatchGenOptionField}
   *
   * @return List<ComboOption> the combo options
   */
  default List<ComboOption> getComboOption(BatchGenOptionField field) {
    // Null means the field supplies no combo options of its own.
    return null;
  }

  /**
   * return business entity id from view controller
   *
   * @return beId
   */
  default long getBeId() {
    long beId = 0L;
    ViewController controller = getViewController();
    // Non-frame controllers give beId 0.
    if (controller != null && controller instanceof FrameController) {
      beId = ((FrameController) getViewController()).getBeId();
    }
    return beId;
  }

  /**
   * return show fields table
   *
   * @return show table
   */
  default SqlTable getShowTable() {
    SqlTable showTable = null;
    ViewController controller = getViewController();
    if (controller != null) {
      showTable =
          (SqlTable) controller.getVariable("genShowTable");
    }
    return showTable;
  }

  /**
   * return batch generate target module
   *
   * @return target module
   */
  default String getBeanModule() {
    String moduleName = "";
    ViewController controller = getViewController();
    if (controller != null) {
      moduleName = ConvertLib
          .toString(controller.getVariable("genModuleName"));
    }
    return moduleName;
  }

}
