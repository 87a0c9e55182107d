/*
 * Backs two batch product update screens, chosen by menuCode. "batchUpdateProUc" updates unit cost
 * from a chosen source, and "batchUpdateProRol" updates reorder level and/or availability. init
 * reads beId and menuCode from the request. initialized then checks the business entity against
 * the selectable list and sets up the filters and screen defaults. A button command starts a
 * worker thread that calls the UpdateProLocal EJB with the business entity, the as-at date and
 * both filter groups, and stores the result table under a wait-action id. The client gets that id
 * back as longReqKey and sends a follow-up command, which fetches the table and shows it in a
 * browse dialog.
 */
package com.zaldator.erp.trdg.bean.batchUpdate;

import com.zaldator.core.server.longrequest.LongRequestCache;
import com.zaldator.core.server.longrequest.LongRequestLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.exception.ProcessInterruptException;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.search.SearchField;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.progress.ProgressUtil;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.entity.BrowserData;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.interfaces.local.UpdateProLocal;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.application.WaitAction;
import com.zaldator.ui.component.buttonselect.BtnSelectOption;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.naming.NamingException;

@ManagedBean(name = "trdgUpdateProData")
@ViewScoped
public class UpdateProBean extends MacViewBean {

  private static final long serialVersionUID = -8742181890957543070L;

  /**
   * 0 means no business entity was given in the request.
   */
  long beId = 0l;
  String menuCode = "";
  FilterGroupDto filterData = new FilterGroupDto();
  FilterFieldData filterFields = new FilterFieldData();
  FilterGroupDto footerFilterData = new FilterGroupDto();
  FilterFieldData footerFields = new FilterFieldData();

  /**
   * Holds only the latest worker. It is transient, so it is not serialised with the view-scoped
   * bean.
   */
  private transient Thread waitThread = null;

  /**
   * Only sends an interrupt to a worker that is still running. It does not wait for that worker to
   * finish.
   */
  private void checkWaitAction() {
    if (waitThread != null && waitThread.isAlive()) {
      waitThread.interrupt();
    }
  }


  /**
   * Runs before initialized. With no request map, or with a key missing, the field defaults stay.
   */
  @PostConstruct
  public void init() {
    final Map<String, String> paramMap = FacesUtil.getRequestParamMap();
    if (paramMap != null && (paramMap.containsKey("beId"))) {
      this.beId = ConvertLib.toLong(FacesUtil.getRequestParamMap().get("beId"));
    }
    if (paramMap != null && (paramMap.containsKey("menuCode"))) {
      this.menuCode = paramMap.get("menuCode");
    }
  }

  @Override
  protected void initialized() {
    super.initialized();

    setVariable("menuCode", menuCode);
    final ArrayList<BtnSelectOption> beList = MacBeanUtil.createBeSelectList();
    setVariable("beList", beList);
    // With no id from the request, the stored default business entity is used.
    if (beId == 0l) {
      beId = getDefBeId();
    }
    // If the id is not among the selectable options, the first option is used. Example: beId 7
    // with options 3 and 5 becomes 3. A null or empty list leaves beId as it is.
    if (beList != null && beList.size() > 0) {
      boolean match = false;
      for (BtnSelectOption comb : beList) {
        if (ConvertLib.toLong(comb.getValue()) == beId) {
          match = true;
          break;
        }
      }
      if (!match) {
        beId = ConvertLib.toLong(beList.get(0).getValue());
      }
    }
    setBeId(beId);
    resetFilter();
    setFilterFields(getFilterFields("pro"));
    setFooterFields(getFooterFields("pro"));
    setVariable("asAtDate", DateLib.getCurDate());

    // The unit-cost screen starts with "latestGrn" as its source. The reorder screen starts with
    // both updates ticked and every day and percent value at zero.
    if (menuCode.equals("batchUpdateProUc")) {
      setVariable("funcValue", "latestGrn");
    } else if (menuCode.equals("batchUpdateProRol")) {
      setVariable("updateAvail", true);
      setVariable("updateRol", true);
      setVariable("availDay", 0);
      setVariable("availPercent", 0.0);
      setVariable("rolDay", 0);
      setVariable("rolPercent", 0.0);
    }
  }

  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    super.lookupParameter(event);
    final StParameter param = (StParameter) event.getSource();
    param.setBeId(getBeId());
    event.getLookupAction().setBeId(getBeId());
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    super.valueChange(vce);

    // Changing the business entity also resets the as-at date to today and clears both filter
    // groups.
    if (vce.getComponent().getId().equals("beList")) {
      setBeId(ConvertLib.toLong(vce.getNewValue()));
      setVariable("asAtDate", DateLib.getCurDate());
      resetFilter();
    } else if (vce.getComponent().getId().equals("updateRol")) {
      // The day and percent fields can be edited only while their checkbox is ticked.
      WebUtil.setReadonly(!ConvertLib.toBoolean(vce.getNewValue()), "rolDay", "rolPercent");
      WebUtil.update("rolDay", "rolPercent");
    } else if (vce.getComponent().getId().equals("updateAvail")) {
      WebUtil.setReadonly(!ConvertLib.toBoolean(vce.getNewValue()), "availDay", "availPercent");
      WebUtil.update("availDay", "availPercent");
    }

  }

  /**
   * The progress key is read on the request thread and handed to the worker, which sets it as its
   * own. Any earlier worker is interrupted before the new one starts.
   */
  public void updateUc() {
    final String mainProgressKey = ProgressUtil.getProgressKey();
    checkWaitAction();
    final WaitAction waitAction = FacesUtil.getAssistant().registerWaitAction("updateUcBtn");
    waitThread = new Thread(new Runnable() {
      @Override
      public void run() {
        ProgressUtil.setProgressKey(mainProgressKey);
        SqlTable retTable = null;
        try {
          String funcValue = ConvertLib.toString(getVariable("funcValue"));
          // Only these five sources do any work. Any other value skips the progress calls and
          // leaves the result null.
          if (MacUtil.isIn(funcValue, "latestGrn", "latestPo", "vqu1", "vqu2", "avgUc")) {
            ProgressUtil.updateProcess(5);
            final UpdateProLocal proEJB = getUpdateProEJB();

            if (proEJB != null) {
              Date asAt = (Date) getVariable("asAtDate");
              // Progress is set to 5 before this wrapped process starts, and the process is given
              // the span from 5 to 95.
              ProgressUtil.startWrappedProcess("updateProUc",
                  CawGlobal.getMess("ce01_core.batchUpdateProUc"), 5, 95);

              retTable = proEJB.updateProUc(getBeId(), funcValue, asAt, getFilterData(),
                  getFooterFilterData());

              // The first endProcess closes the wrapped process and the second closes the outer
              // one. If the EJB lookup failed, only the outer one is closed.
              ProgressUtil.endProcess();
            }
            ProgressUtil.endProcess();
          }
        } catch (ProcessInterruptException e) {
          CawLog.info(e.getMessage());
        }
        // This runs whether the work finished or was interrupted, under the id that the client
        // receives as longReqKey.
        LongRequestLib.putResult(waitAction.getId(), retTable);
      }
    });
    waitThread.start();
    // The client sends this key back with the afterUpdateUc or afterUpdateRol command.
    FacesUtil.getAssistant().addCallbackParam("longReqKey", waitAction.getId());

  }

  /**
   * Works like updateUc, but the worker reads the availability and reorder inputs from the view
   * variables when it runs.
   */
  public void updateRol() {
    final String mainProgressKey = ProgressUtil.getProgressKey();
    checkWaitAction();
    final WaitAction waitAction = FacesUtil.getAssistant().registerWaitAction("updateRolBtn");

    waitThread = new Thread(new Runnable() {
      @Override
      public void run() {
        ProgressUtil.setProgressKey(mainProgressKey);
        SqlTable retTable = null;

        try {
          ProgressUtil.updateProcess(5);
          final UpdateProLocal proEJB = getUpdateProEJB();

          if (proEJB != null) {
            Date asAt = (Date) getVariable("asAtDate");
            boolean updateAvail = ConvertLib.toBoolean(getVariable("updateAvail"));
            int availDay = ConvertLib.toInteger(getVariable("availDay"));
            double availPercent = ConvertLib.toDouble(getVariable("availPercent"));
            boolean updateRol = ConvertLib.toBoolean(getVariable("updateRol"));
            int rolDay = ConvertLib.toInteger(getVariable("rolDay"));
            double rolPercent = ConvertLib.toDouble(getVariable("rolPercent"));

            // With neither box ticked the EJB is not called and the result stays null. The
            // follow-up command then posts the selectOneOption message.
            if (updateAvail || updateRol) {
              ProgressUtil.startWrappedProcess("updateProRolandAvail",
                  CawGlobal.getMess("ce01_core.batchUpdateProRol"), 5, 95);

              retTable = proEJB.updateProRolAndAvail(getBeId(), asAt, updateAvail, availDay,
                  availPercent, updateRol, rolDay, rolPercent, getFilterData(),
                  getFooterFilterData());

              ProgressUtil.endProcess();
            }
          }
          // Unlike updateUc, the outer process is closed here even when the EJB lookup fails.
          ProgressUtil.endProcess();
        } catch (ProcessInterruptException e) {
          CawLog.info(e.getMessage());
        }
        LongRequestLib.putResult(waitAction.getId(), retTable);
      }
    });
    waitThread.start();
    FacesUtil.getAssistant().addCallbackParam("longReqKey", waitAction.getId());
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);
    String command = vae.getActionCommand();
    BrowserData data = null;
    if (command.equals("ucBtn")) {
      updateUc();
    } else if (command.equals("afterUpdateUc")) {
      // If no cache entry exists for the key sent back by the client, nothing is shown.
      final String longReqKey = FacesUtil.getRequestParamMap().get("longReqKey");
      final LongRequestCache longReqCache = LongRequestLib.get(longReqKey);

      if (longReqCache == null) {
        return;
      }
      SqlTable retTable = (SqlTable) longReqCache.getResult();
      // A null result (nothing ran, or the worker was interrupted) shows no dialog.
      if (retTable != null) {
        data = new BrowserData();
        data.setBrowseData(retTable);
        data.setTitle(CawGlobal.getMess("ce01_core.batchUpdateProUc"));
        data.setDialogWidth(600);
        data.setDialogHeight(380);
        List<BrowseItem> items = new ArrayList<>();
        // The dialog shows two columns: a product lookup and a 250-wide result message.
        items.add(new BrowseItem("proId", "cawLookup", "ce01_core.pro", "pro"));
        items.add(new BrowseItem("infoMess", "cawMess", "ce01_core.updateResult",
            "char100", 250));
        data.setBrowseItems(items);
        MacWebUtil.showBrowseDialog("", data);
      }
    } else if (command.equals("rolBtn")) {
      updateRol();
    } else if (command.equals("afterUpdateRol")) {
      final String longReqKey = FacesUtil.getRequestParamMap().get("longReqKey");
      final LongRequestCache longReqCache = LongRequestLib.get(longReqKey);

      if (longReqCache == null) {
        return;
      }

      boolean updateAvail = ConvertLib.toBoolean(getVariable("updateAvail"));
      boolean updateRol = ConvertLib.toBoolean(getVariable("updateRol"));

      // The checkboxes are read again at follow-up time, not taken from the values the worker
      // used.
      if (!updateAvail && !updateRol) {
        MessageUtil.postMessage(CawGlobal.getMess("ce01_trdg.selectOneOption"));
      } else {
        SqlTable retTable = (SqlTable) longReqCache.getResult();
        if (retTable != null) {
          data = new BrowserData();
          data.setBrowseData(retTable);
          data.setTitle(CawGlobal.getMess("ce01_core.batchUpdateProRol"));
          data.setDialogWidth(600);
          data.setDialogHeight(380);
          List<BrowseItem> items = new ArrayList<>();
          items.add(new BrowseItem("proId", "cawLookup", "ce01_core.pro",
              "pro"));
          items.add(new BrowseItem("infoMess", "cawMess", "ce01_core.updateResult",
              "char100", 250));
          data.setBrowseItems(items);
          // This height replaces the 380 set above.
          data.setDialogHeight(400);
          MacWebUtil.showBrowseDialog("", data);
        }
      }
    }
  }

  /**
   * Falls back to the default message code when menuCode is empty or has no navigation menu entry.
   */
  public String getMenuTitle() {
    String menuTitle = "ce01_prq.prqGen";
    MenuItemConfig menu = null;
    if (!StringLib.isEmpty(menuCode)) {
      menu = CawGlobal.getNavMenu(menuCode);
      if (menu != null) {
        menuTitle = menu.getMessCode();
      }
    }
    return menuTitle;
  }

  public void resetFilter() {
    // The main filter group uses AND mode, and the footer filter group is created with its default
    // constructor. The filter panel is then refreshed to show the cleared filters.
    final FilterGroupDto dto = new FilterGroupDto(FilterGroupDto.FilterMode.and);
    setFilterData(dto);

    setFooterFilterData(new FilterGroupDto());
    WebUtil.update("filterPanel");
  }

  public FilterGroupDto getFilterData() {
    return filterData;
  }

  public void setFilterData(FilterGroupDto filterData) {
    this.filterData = filterData;
  }

  public FilterFieldData getFilterFields() {
    return filterFields;
  }

  public void setFilterFields(FilterFieldData filterFields) {
    this.filterFields = filterFields;
  }

  public FilterGroupDto getFooterFilterData() {
    return footerFilterData;
  }

  public void setFooterFilterData(FilterGroupDto footerFilterData) {
    this.footerFilterData = footerFilterData;
  }

  public FilterFieldData getFooterFields() {
    return footerFields;
  }

  public void setFooterFields(FilterFieldData footerFields) {
    this.footerFields = footerFields;
  }

  public long getBeId() {
    return beId;
  }

  /**
   * Also stores the id as the default business entity, which initialized falls back to when no id
   * is given.
   */
  public void setBeId(long beId) {
    this.beId = beId;
    MacBeanUtil.setDefBeId(beId);
  }

  /**
   * On a NamingException it prints the stack trace and returns null, and both workers then skip
   * the EJB call.
   */
  public static UpdateProLocal getUpdateProEJB() {
    try {
      return JNDILocator.getInstance().lookupEJB("ce01_trdg/UpdateProEJB", UpdateProLocal.class);
    } catch (NamingException e) {
      e.printStackTrace();
      return null;
    }
  }

  public FilterFieldData getFooterFields(String stSearch) {
    final FilterFieldData fieldInfo = new FilterFieldData();

    final List<SearchField> fields = StLookupLib.getFooterCondFields(stSearch);

    // A null or empty field list gives empty filter data.
    if (fields == null || fields.isEmpty()) {
      return fieldInfo;
    }
    for (final SearchField field : fields) {
      // Folder entries become filter groups, and the other entries become fields with their
      // pattern.
      if (field.isFolder()) {
        fieldInfo.addField(FilterField.createGroup(field.getKey(), field.getParentKey(), field.getMess()));
      } else {
        fieldInfo.addField(FilterField.createField(field.getKey(), field.getParentKey(), field.getMess(), field.getPattern()));
      }
    }

    return fieldInfo;
  }

  public FilterFieldData getFilterFields(String stSearch) {
    return MacBeanUtil.getFilterFields(stSearch);
  }

}
