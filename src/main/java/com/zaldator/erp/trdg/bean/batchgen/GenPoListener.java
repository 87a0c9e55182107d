/*
 * Batch-generation listener for the "po" module. Its refresh replaces the base one: as well as
 * defaulting dates, staff and department, it seeds ref_qty, keeps dDate no earlier than tranDate,
 * and fills venId, ref_inventoryItem and ref_attrib from product data. It then lets vendor scoring
 * fill vendors still missing. "refreshScore" reruns scoring with overwrite and reloads the grid.
 * The other methods give footer decimals and the default values and combo options for the option
 * fields upOrigin, descOrigin, venScore and sumProQty.
 */
package com.zaldator.erp.trdg.bean.batchgen;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.meta.batchgen.BatchGenOptionField;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.meta.venscore.ModuleScore;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ViewActionEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenPoListener extends GenModuleListener {

  private static final long serialVersionUID = 1L;

  @Override
  public String getSupportModule() {
    return "po";
  }

  /**
   * Replaces the base actionPerformed entirely and does not call it.
   */
  @Override
  public void actionPerformed(ViewActionEvent vae) {
    String command = vae.getActionCommand();
    if (getBeanModule().equals(getSupportModule())) {
      if (command.equals("refresh")) {
        if (this.getShowTable().size() == 0) {
          return;
        }
        long staffId = MacUtil.getDefStaffId();
        long cnDeptId = 0;
        if (this.getShowTable().isFieldExist("cnDeptId")) {
          SqlTable staffInfo = ErpQueryUtil.searchData("staffInfo", staffId);
          if (staffInfo != null && staffInfo.size() > 0) {
            cnDeptId = staffInfo.getLong(1, "staffInfo.dept.dept.id");
          }
        }
        // Product info for all rows is fetched in one call and mapped from proId to its row in
        // proInfo. With duplicate proIds, the last row wins.
        SqlTable proInfo = TradeUtil.getProInfo(this.getShowTable(), getBeId());

        Map<Long, Integer> proMap = new HashMap<>();
        if (proInfo != null && proInfo.size() > 0) {
          for (int rec = 1; rec <= proInfo.size(); ++rec) {
            Long proId = proInfo.getLong(rec, "proId");
            proMap.put(proId, rec);
          }
        }

        for (int rec = 1; rec <= this.getShowTable().size(); ++rec) {
          // ref_qty is seeded from qty only while it is 0, so a repeated refresh keeps the first
          // value.
          if (this.getShowTable().getDouble(rec, "ref_qty") == 0) {
            this.getShowTable().setValue(rec, "ref_qty",
                this.getShowTable().getValue(rec, "qty"));
          }

          // Unlike the base class, tranDate is always written back. The local copy is also raised
          // to the source date, so the dDate check below uses the final value.
          Date tranDate = (Date) this.getShowTable().getValue(rec, "tranDate");
          if (DateLib.isEmptyDate(tranDate)) {
            tranDate = DateLib.getCurDate();
          }
          this.getShowTable().setValue(rec, "tranDate", tranDate);
          if (this.getShowTable().isFieldExist("sourceDate")) {
            Date sourceDate = DateLib.getEmptyTime();
            if (DateLib.isEmptyDate((Date) this.getShowTable().getValue(rec, "sourceDate"))) {

              sourceDate = getSourceDate(this.getShowTable(), rec);
            } else {

              sourceDate = (Date) this.getShowTable().getValue(rec, "sourceDate");
            }
            this.getShowTable().setValue(rec, "sourceDate", sourceDate);

            if (!DateLib.isEmptyDate(sourceDate) && tranDate.before(sourceDate)) {
              this.getShowTable().setValue(rec, "tranDate", sourceDate);
              tranDate = sourceDate;
            }
          }
          // A null dDate, or one earlier than tranDate, becomes tranDate. For example, tranDate
          // day 12 with dDate day 10 gives day 12, while dDate day 15 stays as it is.
          Date dDate = (Date) this.getShowTable().getValue(rec, "dDate");
          if (dDate == null) {

            this.getShowTable().setValue(rec, "dDate", tranDate);
          } else if (dDate.before(tranDate)) {
            this.getShowTable().setValue(rec, "dDate", tranDate);
          }
          if (this.getShowTable().isFieldExist("staffId")) {
            if (this.getShowTable().getLong(rec, "staffId") == 0) {
              this.getShowTable().setValue(rec, "staffId", staffId);
            }
          }
          if (this.getShowTable().isFieldExist("cnDeptId")) {
            if (this.getShowTable().getLong(rec, "cnDeptId") == 0) {
              this.getShowTable().setValue(rec, "cnDeptId", cnDeptId);
            }
          }
          // Rows whose product is absent from proInfo keep their vendor and ref fields unchanged.
          long proId = this.getShowTable().getLong(rec, "proId");
          if (proMap.containsKey(proId)) {
            int index = proMap.get(proId);
            // The product's vendor goes only to rows without a venId, and assignVen sets curId and
            // rate. The ref fields are overwritten on every refresh.
            if (this.getShowTable().getLong(rec, "venId") == 0) {
              this.getShowTable().setValue(rec, "venId", proInfo.getValue(index, "venId"));
              assignVen(proInfo.getLong(index, "venId"), rec);
            }
            this.getShowTable().setValue(rec, "ref_inventoryItem",
                proInfo.getValue(index, "inventoryItem"));
            this.getShowTable().setValue(rec, "ref_attrib", proInfo.getValue(index, "attrib"));
          }
        }
        // Scoring runs last and without force, so it only fills venId values still 0 after the
        // product-vendor step.
        refreshVenScore(false);
      } else if (command.equals("refreshScore")) {
        // Forces vendors to be overwritten for every matched row, and reloads the grid so the
        // changes show.
        refreshVenScore(true);

        MacWebUtil.reloadEditTable("showTable");
      }

    }
  }

  @Override
  public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
    if (getBeanModule().equals(getSupportModule())) {
      if (MacUtil.isIn(columnName, new String[] {"qty", "unitId"})) {
        return true;
      }
    }
    return true;
  }

  @Override
  public int getFooterNumberDecimal(String tableName, int rowIndex, String columnName) {
    // The qty and dualQty footers use the decimals configured for this beId and module, and every
    // other column gets -1.
    if (getBeanModule().equals(getSupportModule())) {
      if (MacUtil.isIn(columnName, new String[] {"qty"})) {
        return TradeUtil.getQtyDecimal(getBeId(), getBeanModule());
      }
      if (MacUtil.isIn(columnName, new String[] {"dualQty"})) {
        return TradeUtil.getDualQtyDecimal(getBeId(), getBeanModule());
      }
    }
    return -1;
  }

  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    if (getBeanModule().equals(getSupportModule())) {
      StParameter param = (StParameter) event.getSource();
      String compId = ConvertLib.toString(event.getComponentId());
      List<FormatCond> conds = param.getAppendConds();
      String from = event.getLookupAction().getFrom();
      int rowIndex = event.getLookupAction().getRowIndex();
      if (compId.equals("showTable")) {
      }
    }
  }

  /**
   * upOrigin and descOrigin default to this module's price and description origin from the trading
   * settings. venScore defaults to the cached score setting's default and is left unchanged when
   * none is cached. sumProQty defaults to "--".
   */
  @Override
  public void processOptionField(BatchGenOptionField field) {
    if (field.getFieldName().equals("upOrigin")) {
      field.setFieldValue(getOriginValue(getBeId(), getSupportModule(), true));
    } else if (field.getFieldName().equals("descOrigin")) {
      field.setFieldValue(getOriginValue(getBeId(), getSupportModule(), false));
    } else if (field.getFieldName().equals("venScore")) {
      ModuleScore moduleSetting = (ModuleScore) CawCache.getObject("trdg_venScore",
          getSupportModule());
      if (moduleSetting != null) {
        field.setFieldValue(moduleSetting.getDefValue());
      }

    } else if (field.getFieldName().equals("sumProQty")) {
      field.setFieldValue("--");
    }
  }

  @Override
  public List<ComboOption> getComboOption(BatchGenOptionField field) {
    // Returns null for fields other than these four, or when their pattern is not found.
    List<ComboOption> optionList = null;
    if (field.getFieldName().equals("upOrigin")) {
      optionList = TradeBeanUtil.creatOriginOption(getBeId(), getSupportModule(), true);
    } else if (field.getFieldName().equals("descOrigin")) {
      optionList = TradeBeanUtil.creatOriginOption(getBeId(), getSupportModule(), false);
    } else if (field.getFieldName().equals("venScore")) {

      // venScore options come from the pattern named by the module plus "_venScore", and sumProQty
      // options from the field's own pattern. Labels are resolved through CawGlobal.getMess.
      OptionsPattern comboPattern =
          (OptionsPattern) CawGlobal.getPattern(getSupportModule() + "_venScore");

      if (comboPattern != null) {
        optionList = new ArrayList<ComboOption>();
        for (OptionItem item : comboPattern.getItems()) {
          ComboOption option = new ComboOption();
          option.setLabel(CawGlobal.getMess(item.getLabel()));
          option.setValue(item.getValue());
          option.setType("option");
          optionList.add(option);
        }
      }
    } else if (field.getFieldName().equals("sumProQty")) {
      OptionsPattern comboPattern =
          (OptionsPattern) CawGlobal.getPattern(field.getPattern());
      if (comboPattern != null) {
        optionList = new ArrayList<ComboOption>();
        for (OptionItem item : comboPattern.getItems()) {
          ComboOption option = new ComboOption();
          option.setLabel(CawGlobal.getMess(item.getLabel()));
          option.setValue(item.getValue());
          option.setType("option");
          optionList.add(option);
        }
      }
    }
    return optionList;
  }

  /**
   * Scans the moduleorigin table for the first row whose module matches and returns its
   * defaultPrice or defaultDesc, depending on isPrice. It returns an empty string when there is no
   * setting or no matching row.
   */
  private Object getOriginValue(long beId, String module, boolean isPrice) {
    Object origin = "";
    Map<String, SqlTable> setting = TradeUtil.getTradingSetting(beId);
    if (setting != null && setting.containsKey("moduleorigin")) {
      SqlTable moduleOrigin = setting.get("moduleorigin");
      for (int moduleRow = 1; moduleRow <= moduleOrigin.size(); ++moduleRow) {
        if (moduleOrigin.getString(moduleRow, "module").equals(module)) {
          origin =
              moduleOrigin.getString(moduleRow, isPrice ? "defaultPrice" : "defaultDesc");
          return origin;
        }
      }
    }
    return origin;
  }
}
