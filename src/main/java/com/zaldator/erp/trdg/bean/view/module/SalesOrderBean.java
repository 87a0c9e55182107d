/*
 * Backs a view-scoped JSF screen for entering customer orders. Its entity holds one header row
 * (main data, always row 1) and child tables: product lines sot, charges and discounts sodisc,
 * payments sopaym, line photos sophoto and delivery remarks remso. Lifecycle hooks run prepareData
 * to add display-only columns and to lock fields. valueChange, validateValue and dialogCallback
 * react to edits, keeping old header values and lookup results in view variables so a later dialog
 * answer can apply them or roll back. Totals flow one way: calc_invamt sums line amounts into
 * ttlAmt, calc_adisc adds charges and subtracts discounts into amt, and calc_deposit derives the
 * deposit from amt.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.MacPriceUtil;
import com.zaldator.erp.trdg.bean.decorator.ITransactionDecorator;
import com.zaldator.erp.trdg.bean.query.TradeQueryUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.erp.trdg.bean.view.util.ProPackUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.OemIcsUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.lookup.LookupField;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import javax.faces.event.FacesEvent;

import org.apache.http.HttpResponse;

/**
 * View scoped, so the two fields below and the view variables set through setVariable last across
 * the AJAX requests of one page. Per-line price and amount math is handed to getCalcDelegate()
 * from the parent bean, while this class keeps the header totals and the child tables in step with
 * it.
 */
@ManagedBean(name = "trdgSalesOrder")
@ViewScoped
public class SalesOrderBean extends MacCalcModuleBean {

  private static final long serialVersionUID = 1L;

  /**
   * Header-level QC default for the current customer. footerDefault and assignedFooterLookupData
   * read it when they fill the qcRequired column of a product line.
   */
  public boolean isQcRequired() {
    return qcRequired;
  }

  public void setQcRequired(boolean qcRequired) {
    this.qcRequired = qcRequired;
  }

  /**
   * Account ids still waiting to be placed into sodisc rows. A multi-account pick on the
   * discFooter accId column fills it through MacBeanUtil.getAccountList, and the tablelookup
   * dialog callback takes from it, starting at the row after the one just filled.
   */
  List<Long> accList;
  /**
   * Cached from the customer record by setQcRequired(); it keeps its last value when no customer
   * is chosen or QC is off.
   */
  boolean qcRequired;

  /**
   * Starts accList empty so the isEmpty check in the tablelookup callback works before any account
   * pick.
   */
  public SalesOrderBean() {
    accList = new ArrayList<>();
  }

  /**
   * A new record gets empty delivery dates so the user must pick them, unless it was created from
   * a template, in which case the template's dates stay. The dates are written after prepareData,
   * so the deposit and lock state are set up from the record as created.
   */
  @Override
  public void afterCreated(ModuleAction action) {
    super.afterCreated(action);
    prepareData(action);
    if (!action.getDataOrDefault("template", false) && getMainData() != null) {
      getMainData().setValue(1, "dDate", DateLib.getEmptyTime());
      getMainData().setValue(1, "cusDDate", DateLib.getEmptyTime());
    }
  }

  /**
   * Rebuilds the display columns only when the read action carries a true status flag; plain reads
   * keep the current UI state.
   */
  @Override
  public void afterRead(ModuleAction action) {
    super.afterRead(action);
    if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
      prepareData(action);
    }
  }

  /**
   * A refresh reloads the tables, so the display-only columns (slmDesc, QC and ASN fields) have to
   * be added again by prepareData.
   */
  @Override
  public void afterRefresh(ModuleAction action) {
    super.afterRefresh(action);
    prepareData(action);
  }

  /**
   * Order matters here: the slmDesc column must exist before updateSlmDesc writes to it, and
   * setAsnFields adds the QC columns before refreshQcFields fills them. When chkload reports true,
   * flow type, customer, currency and rate are locked. The virtual department is locked only if
   * that setting also applies to this business entity, and the rate field is re-enabled only when
   * nothing is locked.
   */
  private void prepareData(ModuleAction action) {
    prepareUIData(action);
    // Tells the shared controller which child table holds the product lines.
    controller.setVariable("footerTableName", "sot");
    getSoPaym().addField(new SqlTableField("slmDesc", String.class));
    updateSlmDesc();
    // A location id of 0 means none is chosen, so the approvedLoc lookup display is filled only
    // for a real id.
    if (getMainData().getLong(1, "locId") != 0) {
      setLookupShow("approvedLoc", getDefaultLocDto());
    }
    setCurSym();
    setAsnFields();
    refresh_deposit();
    boolean isDisable = chkload();
    WebUtil.setDisabled(isDisable,
        new String[]{getMTName() + "_flowTypeId", getMTName() + "_cusId",
            getMTName() + "_curId", getMTName() + "_rate"});
    WebUtil.setDisabled(isDisable && TradeUtil.useVirDeptSourceId(getBeId()),
        new String[]{getMTName() + "_virDeptId"});
    if (!isDisable) {
      enableRateField();
    }
    setVariable("countryList", MacBeanUtil.getISOCountryList());
  }

  /**
   * Refreshes the account-based tables sodisc and sopaym before the rest of prepareData reads
   * them.
   */
  private void prepareUIData(ModuleAction action) {
    refreshAccTable(getADisc());
    refreshAccTable(getSoPaym());
  }

  /**
   * Returns null while no entity is loaded; callers during setup should expect that.
   */
  @Override
  public SqlTable getADisc() {
    if (getEntity() == null) {
      return null;
    }
    return getEntity().getData("sodisc");
  }

  /**
   * Recomputes the totals just before saving but passes false for deposit recalculation in both
   * calls, so a deposit typed by the user is saved as entered. calc_invamt(false, false) refreshes
   * sodisc rates only if ttlAmt changed, and calc_adisc(false) then re-sums charges and discounts
   * into amt.
   */
  @Override
  public void beforeSave(ModuleAction action) {
    super.beforeSave(action);
    calc_invamt(false, false);
    calc_adisc(false);
  }

  /**
   * For a product line picked while QC is on, the line's flag is the header default OR the picked
   * row's own qcRequired. For example, header false and picked row true gives true, and a header
   * true gives true whatever the row says. The local variable hides the field of the same name.
   */
  public void assignedFooterLookupData(String tableName, int tarIndex, SqlTable lookupResult,
      int rowIndex) {
    if ("sot".equals(tableName) && TradeUtil.isQCEnabled(getBeId())) {
      boolean qcRequired = isQcRequired();
      if (!qcRequired && lookupResult.isFieldExist("qcRequired")) {
        qcRequired = ConvertLib.toBoolean(lookupResult.getValue(rowIndex, "qcRequired"));
      }
      getMainFooter().setValue(tarIndex, "qcRequired", qcRequired);
    }
  }

  /**
   * Deleting a product line also removes its photos. They are matched by the footer key the
   * controller left in the sot_footerKey variable, and the invoice total is then recalculated.
   * Deleting an sodisc row only needs the charge and discount sums redone.
   */
  @Override
  public void afterFooterDelete(String tableName) {
    super.afterFooterDelete(tableName);
    if ("sot".equals(tableName)) {
      String myfooterkey = ConvertLib.toString(getVariable(tableName + "_footerKey"));
      // The anonymous adapter walks sophoto and removes every row whose footerKey equals the
      // deleted line's key.
      TableDeleteAdapter delete = new TableDeleteAdapter(getEntity().getData("sophoto")) {
        @Override
        public boolean condition() {
          return myfooterkey.equals(src.getString(srcRow, "footerKey"));
        }
      };
      delete.action();
      calc_invamt();
    } else if ("sodisc".equals(tableName)) {
      calc_adisc();
    }
  }

  /**
   * Narrows lookups by adding filter conditions, chosen first by component id and then by lookup
   * type. A header value of 0 means not chosen and adds no filter, so an empty header widens the
   * search instead of matching nothing.
   */
  @Override
  public void lookupParameter(LookupDecorateEvent event) {
    super.lookupParameter(event);
    StParameter param = (StParameter) event.getSource();
    List<FormatCond> appendConds = param.getAppendConds();
    String compId = event.getComponentId();
    if ("dcur".equals(event.getLookupAction().getLookupType())) {
      setlookupParameter(param, "dcur");
    } else if ((getMTName() + "_manId").equals(compId)
        && "salesMan".equals(event.getLookupAction().getLookupType())) {
      // Salesmen, and below the ship codes, are children of the customer, so both are limited to
      // hId equal to the header cusId.
      appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "cusId") + ""));
    } else if ("remso_shipCodeId".equals(compId)
        && "salesShipCode".equals(event.getLookupAction().getLookupType())) {
      appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainData().getLong(1, "cusId") + ""));
    } else if ("mainFooter".equals(compId)) {
      int index = event.getLookupAction().getRowIndex();
      if ("multiqu".equals(event.getLookupAction().getLookupType())) {
        // A multiqu source qualifies only if the order date lies in its tDate..expDate window, its
        // customer is active and not expired, and it matches the customer group, currency and,
        // when that setting is on, the virtual department.
        appendConds.add(ErpQueryUtil.simpleCond("tDate", "<=",
            DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
        appendConds.add(ErpQueryUtil.simpleCond("expDate", ">=",
            DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
        appendConds.add(ErpQueryUtil
            .simpleCond("#multiqu.cusId.cus#.status = 'Y' and #multiqu.cusId.cus#.expired = 0"));
        long cusId = getMainData().getLong(1, "cusId");
        if (cusId != 0) {
          appendConds.add(ErpQueryUtil.simpleCond("cusId", "in", getGpCoData(cusId)));
        }
        long curId = getMainData().getLong(1, "curId");
        if (curId != 0) {
          appendConds.add(ErpQueryUtil.simpleCond("curId", "=", curId + ""));
        }
        long virDeptId = getMainData().getLong(1, "virDeptId");
        if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
          appendConds.add(ErpQueryUtil.simpleCond("virDeptId", "=", virDeptId + ""));
        }
      } else if ("qufooter".equals(event.getLookupAction().getLookupType())) {
        // Same filters as multiqu but reached through the line's header via this path prefix. When
        // the line already has a sourceId, only that one header is searched.
        String prefix = "qufooter.hId.multiqu.";
        if (getMainFooter().getLong(index, "sourceId") != 0) {
          appendConds.add(ErpQueryUtil.simpleCond("hId", "=",
              getMainFooter().getLong(index, "sourceId") + ""));
        } else {
          appendConds.add(ErpQueryUtil.simpleCond(prefix + "tDate", "<=",
              DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
          appendConds.add(ErpQueryUtil.simpleCond(prefix + "expDate", ">=",
              DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
          appendConds.add(ErpQueryUtil.simpleCond(
              "#qufooter.hId.multiqu.cusId.cus#.status = 'Y' and #qufooter.hId.multiqu.cusId.cus#.expired = 0"));
          long cusId = getMainData().getLong(1, "cusId");
          if (cusId != 0) {
            appendConds.add(ErpQueryUtil.simpleCond(prefix + "cusId", "in", getGpCoData(cusId)));
          }
          long curId = getMainData().getLong(1, "curId");
          if (curId != 0) {
            appendConds.add(ErpQueryUtil.simpleCond(prefix + "curId", "=", curId + ""));
          }
          long virDeptId = getMainData().getLong(1, "virDeptId");
          if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
            appendConds.add(ErpQueryUtil.simpleCond(prefix + "virDeptId", "=", virDeptId + ""));
          }
        }
      } else if ("multipo".equals(event.getLookupAction().getLookupType())) {
        // multipo sources are filtered only by date and virtual department; customer and currency
        // are not applied.
        appendConds.add(ErpQueryUtil.simpleCond("tDate", "<=",
            DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
        long virDeptId = getMainData().getLong(1, "virDeptId");
        if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
          appendConds.add(ErpQueryUtil.simpleCond("virDeptId", "=", virDeptId + ""));
        }
      } else if ("pofooter".equals(event.getLookupAction().getLookupType())) {
        String prefix = "pofooter.hId.multipo.";
        // Unlike qufooter, the date and department filters below are still added when a sourceId
        // already pins the header.
        if (getMainFooter().getLong(index, "sourceId") != 0) {
          appendConds.add(ErpQueryUtil.simpleCond("hId", "=",
              getMainFooter().getLong(index, "sourceId") + ""));
        }
        appendConds.add(ErpQueryUtil.simpleCond(prefix + "tDate", "<=",
            DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
        long virDeptId = getMainData().getLong(1, "virDeptId");
        if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0) {
          appendConds.add(ErpQueryUtil.simpleCond(prefix + "virDeptId", "=", virDeptId + ""));
        }
      }
    } else if ("discFooter".equals(compId)) {
      String columnName = event.getLookupAction().getFrom();
      int index = event.getLookupAction().getRowIndex();
      if ("nGroupAcc".equals(event.getLookupAction().getLookupType())) {
        // Only accounts flagged isCorrAccAR in the current chart of accounts set are offered for
        // charges and discounts. When the lookup comes from the accId column, the entered accDesc
        // also narrows it.
        appendConds.add(ErpQueryUtil.simpleCond("isCorrAccAR", "=", "1"));
        appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", getCoaSetId() + ""));
        setlookupParameter(param, "nGroupAcc");
        if (columnName.equals("sodisc_accId")) {
          loadAcctCondFromBjm(param, getEntity().getData("sodisc").getValueStr(index, "accDesc"),
              getCoaSetId(), getBeId());
        }
      } else if ("bjm".equals(event.getLookupAction().getLookupType())) {
        setlookupParameter(param, "bjm");
        loadBjmCondFromAcct(param, getADisc().getLong(index, "accId"));
      }
    } else if ("sopaym".equals(compId)) {
      int index = event.getLookupAction().getRowIndex();
      if ("settlemthAccount".equals(event.getLookupAction().getLookupType())) {
        // Settlement accounts come from the current chart set and, when the payment row already
        // has a settlement method (slmId > 0), only from that method's accounts.
        appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", getCoaSetId() + ""));
        long slmId = getSoPaym().getLong(index, "slmId");
        if (slmId > 0) {
          appendConds
              .add(ErpQueryUtil.simpleCond("settlemthAccount.id.paymentAccount.hId", "=", slmId + ""));
        }
        loadAcctCondFromBjm(param, getSoPaym().getValueStr(index, "accDesc"), getCoaSetId(),
            getBeId());
        param.addParam("changeId", true);
      } else if ("bjm".equals(event.getLookupAction().getLookupType())) {
        setlookupParameter(param, "bjm");
        loadBjmCondFromAcct(param, getSoPaym().getLong(index, "accId"));
      }
    }
  }

  /**
   * Cases that return here decide the answer alone; any case that falls through (empty country, a
   * refCode with a match, a source lookup that passes every check) goes on to the parent's
   * validation.
   */
  @Override
  public boolean validateValue(ValidateEvent ve) {
    UIComponent component = ve.getComponent();
    Object value = ve.getNewValue();
    String id = component.getId();
    if ((getMTName() + "_rate").equals(id)) {
      // The exchange rate must be strictly positive; 0 is rejected.
      return ConvertLib.toDouble(value) > 0;
    } else if ((getMTName() + "_depoRate").equals(id)) {
      // The deposit rate is a percentage from 0 to 100 inclusive, the same range calc_deposit
      // accepts.
      return ConvertLib.toDouble(value) >= 0 && ConvertLib.toDouble(value) <= 100;
    } else if ((getMTName() + "_deposit").equals(id)) {
      // The deposit may not exceed the current order amount: with amt 1000, 1000 passes and 1200
      // fails.
      return ConvertLib.toDouble(value) >= 0
          && ConvertLib.toDouble(value) <= getMainData().getDouble(1, "amt");
    } else if ("remso_country".equals(id)) {
      // An empty country passes on to the parent check; only a non-empty value must be a known
      // country code.
      if (!ve.getNewValue().toString().isEmpty()) {
        return MacUtil.isCountryCode(ve.getNewValue().toString());
      }
    } else if (component instanceof EditTable) {
      EditTable eTable = (EditTable) ve.getComponent();
      String columnName = eTable.getCellColumnName();
      if ("sot".equals(eTable.getTableName())) {
        if ("disc".equals(columnName)) {
          return ConvertLib.toDouble(value) >= 0 && ConvertLib.toDouble(value) <= 100;
        } else if ("refCode".equals(columnName)) {
          // A typed reference code that matches nothing is rejected only when customer reference
          // control is on; otherwise free text is allowed.
          if (StringLib.isNotEmpty(ve.getNewValue().toString())
              && MacSqlTableLib.isEmptyTable(eTable.getLookupResult())) {
            return !isCusRefCtrl();
          }
        } else if ((columnName.equals("sourceId") && isIn(getVarSourceIdLookupType(),
            new String[]{"multiqu", "multipo",})) || (columnName.equals("proId")
            && isIn(getVarProIdLookupType(), new String[]{"qufooter", "pofooter",}))) {
          SqlTable porList = eTable.getLookupResult();
          if (porList != null && porList.size() > 0) {
            // All chosen sources must share one flow type for the line's sourceType.
            if (BsFlowUtil.checkDuplicateFlowType(getModule(),
                getMainFooter().getValueStr(eTable.getModel().getRowIndex(eTable.getCellRowid()),
                    "sourceType"),
                porList, "flowTypeId")) {
              MacWebUtil.addValidateMessage(ve.getComponent(),
                  new String[]{"ce01_core.multipleDoctypeWarning"});
              return false;
            }

            // Customer and currency checks apply only to the multiqu and qufooter sources,
            // matching the filters lookupParameter adds for them.
            if ((columnName.equals("sourceId") && isIn(getVarSourceIdLookupType(),
                new String[]{"multiqu"})) || (columnName.equals("proId")
                && isIn(getVarProIdLookupType(), new String[]{"qufooter"}))) {
              if (TradeWebUtil.multiGpCoData(porList, "cusId", loadGpCoData())) {
                MacWebUtil.addValidateMessage(ve.getComponent(),
                    new String[]{"ce01_trdg.multipleCusWarning"});
                return false;
              }

              // A null or multi-row distinct list means the rows mix currencies: rows with curId 3
              // and 5 give two distinct rows and are refused.
              SqlTable curList = MacSqlTableLib.selectDistinctTable(porList, "curId");
              if (curList == null || curList.size() > 1) {
                MacWebUtil.addValidateMessage(ve.getComponent(),
                    new String[]{"ce01_trdg.differentCurSO"});
                return false;
              }
            }

            // With the virtual department setting on, every chosen source must carry the same
            // virDeptId.
            SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(porList, "virDeptId");
            if (TradeUtil.useVirDeptSourceId(getBeId())
                && (virDeptList == null || virDeptList.size() > 1)) {
              MacWebUtil.addValidateMessage(ve.getComponent(),
                  new String[] {"ce01_core.differentVirDept" });
              return false;
            }
          }
        }
      } else if ("sopaym".equals(eTable.getTableName()) && columnName.equals("amt")) {
        // Payment amounts may be zero or positive; a negative amount is accepted only when the
        // business entity and module allow negative quantities.
        return ConvertLib.toDouble(ve.getNewValue()) >= 0
            || ConvertLib.toDouble(ve.getNewValue()) < 0 && TradeUtil.checkAllowNegativeQty(getBeId(), getModule());
      }
    }

    return super.validateValue(ve);
  }

  @Override
  public void actionPerformed(ViewActionEvent vae) {
    super.actionPerformed(vae);
    String command = vae.getActionCommand();
    // Sends a GET request to the getSearch service with the business entity, search name and
    // module as headers, and only logs the reply body or the raw response.
    if ("testWs".equals(command)) {
      StringBuffer path = new StringBuffer();
      path.append("erp/trdg/merpPhone").append("/getSearch");
      RestfulWs ws = WsFactory.createWS(path.toString(), WsType.get);
      ws.addHeaderParam("beId", getBeId());
      ws.addHeaderParam("stSearch", "bsFlowType");
      ws.addHeaderParam("tranType", getModule());
      HttpResponse response = ws.sendRequest();
      if (WsFactory.isResponseOK(response)) {
        CawLog.info(WsFactory.resolveResponse(response));
      } else {
        CawLog.info(response);
      }
    } else if ("photo".equals(command)) {
      // Opens photo editing for the clicked product line, using the sophoto table.
      EditTable eTable = (EditTable) vae.getComponent();
      int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
      MacWebUtil.editProPhoto(rowIndex, getEntity(), getEntity().getData("sot"), "sophoto");
    } else if (command.startsWith("add_")) {
      // Commands look like add_<a>_<b>. The second and third parts go to addRemark, so the command
      // needs at least two underscores.
      String[] splits = command.split("_");
      MacBeanUtil.addRemark(splits[1], getEntity().getData("remso"), "remso", splits[2], getBeId());
    } else if (command.equals("getGPS")) {
      CawDialog dialog = new CawDialog("/view/erp/core/dialog/gpsSearch", "gpsSearch");
      SqlTable remso = getEntity().getData("remso");

      // Builds a search text from province, city and the four localized ship address lines, joined
      // by spaces.
      String location = remso.getString(1, "province") + " " + remso.getString(1, "city") + " "
          + MacUtil.getI18nValueStr(remso, "remso", 1, "shipAd1")
          + " " + MacUtil.getI18nValueStr(remso, "remso", 1, "shipAd2") + " "
          + MacUtil.getI18nValueStr(remso, "remso", 1, "shipAd3") + " "
          + MacUtil.getI18nValueStr(remso, "remso", 1, "shipAd4");
      // If every part was blank the text is only spaces; it is then sent as empty, so the dialog
      // starts without a location.
      if (location.replace(" ", "").equals("")) {
        location = "";
      }
      dialog.addParam("location", location);
      dialog.addParam("rowIndex", 1);
      WebUtil.showDialog(dialog);
    }
  }

  @Override
  public void valueChange(ValueChangeEvent vce) {
    super.valueChange(vce);
    UIComponent component = vce.getComponent();
    // A header delivery date is copied to lines that have no date yet or no product. Lines with a
    // product and a date keep theirs.
    if ((getMTName() + "_dDate").equals(component.getId())) {
      SqlTable sot = getMainFooter();
      for (int i = 1; i <= sot.size(); i++) {
        if (DateLib.isEmptyDate((Date) sot.getValue(i, "dDate")) || sot.getLong(i, "proId") == 0) {
          sot.setValue(i, "dDate", vce.getNewValue());
        }
      }
      // A header customer date that is still empty follows the new delivery date, and so do the
      // lines with an empty customer date or no product.
      if (DateLib.isEmptyDate((Date) getMainData().getValue(1, "cusDDate"))) {
        getMainData().setValue(1, "cusDDate", vce.getNewValue());
        for (int i = 1; i <= sot.size(); i++) {
          if (DateLib.isEmptyDate((Date) sot.getValue(i, "cusDDate")) || sot
              .getLong(i, "proId") == 0) {
            sot.setValue(i, "cusDDate", vce.getNewValue());
          }
        }
        WebUtil.update(getMTName() + "_cusDDate");
      }
      MacWebUtil.reloadEditTable("mainFooter");
    } else if ((getMTName() + "_cusDDate").equals(component.getId())) {
      SqlTable sot = getMainFooter();
      for (int i = 1; i <= sot.size(); i++) {
        if (DateLib.isEmptyDate((Date) sot.getValue(i, "cusDDate")) || sot
            .getLong(i, "proId") == 0) {
          sot.setValue(i, "cusDDate", vce.getNewValue());
        }
      }
      MacWebUtil.reloadEditTable("mainFooter");
    } else if ((getMTName() + "_manId").equals(component.getId())) {
      MacBeanUtil.assignContact(getMainData(), getMTName(), "cust",
          (Long) vce.getNewValue(), true);
    } else if ("remso_shipCodeId".equals(component.getId())) {
      MacBeanUtil.assignShipCode(getEntity().getData("remso"), "remso", "cusship",
          (Long) vce.getNewValue(), true);
    } else if ((getMTName() + "_cusId").equals(component.getId())) {
      // The old customer is kept so the blackStatus or changeCus dialog can restore it when the
      // user declines.
      setVariable("oldCusId", (long) vce.getOldValue());
      // A customer on the black list first triggers a yes/no warning whose text names the customer
      // code. The change is finished in dialogCallback under blackStatus.
      if (ErpQueryUtil.efe_check_cli_status(((LookupField) component).getLookupType(),
          (Long) vce.getNewValue())) {
        StLookupDto dto = getLookupDto(((LookupField) component).getLookupType(),
            ConvertLib.toLong(vce.getNewValue()));
        WebUtil.askif("blackStatus", null,
            CawGlobal.getMess("ce01_core.useBlackList")
                .replace("%1", CawGlobal.getMess("ce01_core.cus"))
                .replace("%2", dto.getCode()), "");
      } else if (hasTableData()) {
        askClearUnmatchCusData("changeCus");
      } else {
        assign_cus();
      }
    } else if ((getMTName() + "_curId").equals(component.getId())) {
      // Currency, virtual department and flow type changes follow the same pattern: keep the old
      // value, ask before clearing the lines, and let dialogCallback apply or roll back.
      setVariable("oldCurId", (long) vce.getOldValue());
      if (hasTableData()) {
        askClearTableExceptPro("changeCur");
      } else {
        assign_cur();
      }
    } else if ((getMTName() + "_virDeptId").equals(component.getId())) {
      setVariable("oldVirDeptId", (long) vce.getOldValue());
      // The department change asks only when it drives the source filters and lines exist.
      // Otherwise the business flow is checked and every line is re-priced straight away.
      if (TradeUtil.useVirDeptSourceId(getBeId()) && hasTableData()) {
        askClearTableExceptPro("changeVirDept");
      } else {
        checkBsFlow("virDeptId");
        reload_price_pro();
      }
    } else if ((getMTName() + "_flowTypeId").equals(component.getId())) {
      setVariable("oldFlowTypeId", (long) vce.getOldValue());
      if (hasTableData()) {
        askClearTableExceptPro("changeFlowType");
      } else {
        MacWebUtil.reloadEditTable("mainFooter");
      }
    } else if ((getMTName() + "_depoRate").equals(component.getId())) {
      // Only the deposit amount is re-rendered; calc_deposit already keeps it within the 0..amt
      // range.
      calc_deposit();
      WebUtil.update(getMTName() + "_deposit");
    } else if (component instanceof EditTable) {
      EditTable eTable = (EditTable) vce.getComponent();
      String tableName = eTable.getTableName();
      String columnName = eTable.getCellColumnName();
      EditTableModel tableModel = getTableModel(tableName);
      // Maps the edited cell's row id to the 1-based row index used by SqlTable.
      int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
      if ("mainFooter".equals(component.getId())) {
        SqlTable sot = getEntity().getData(tableName);
        if ("proId".equals(columnName)) {
          SqlTable proList = eTable.getLookupResult();
          if (proList != null && proList.size() > 0) {
            // How the picked products are loaded depends on the proId lookup type. Plain products
            // fill the line and clear its reference code. qufooter lines wait for the user's price
            // choice, stored in view variables for the askQuPriceOrigin callback. pofooter lines
            // load at once, using up with fromPurchase true.
            if (getVarProIdLookupType().equals("approvedSalesPro")) {
              load_pro_code(rowIndex, proList, eTable, true);
            } else if (getVarProIdLookupType().equals("qufooter")) {
              setVariable(getFTName() + "_rowIndex", rowIndex);
              setVariable(getFTName() + "_qufooter", proList);
              TradeWebUtil.showAskQuPriceDialog();
            } else if (getVarProIdLookupType().equals("pofooter")) {
              assign_footer(rowIndex, eTable, proList, false, true);
            }
          } else {
            // An emptied product drops the line's data and the totals are redone.
            clearMainFooterInfo(rowIndex);
            calc_invamt();
          }
        } else if ("sourceId".equals(columnName)) {
          SqlTable lookupList = eTable.getLookupResult();
          if (lookupList != null && lookupList.size() > 0) {
            String lookupType = getVarSourceIdLookupType();
            if (isIn(lookupType, new String[] { "multiqu", "multipo" })) {
              // Customer emptiness and the flow type are captured before assign_header, which may
              // fill both from the source. An unchanged flow type is then passed to
              // askLoadingOption as true.
              boolean cusEmpty = getMainData().getLong(1, "cusId") == 0;
              long bsFlowType = getMainData().getLong(1, "flowTypeId");
              assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"), lookupList,
                  lookupType, lookupType.equals("multipo"));
              // If assign_header just supplied the customer from a multiqu source, its ship code
              // is loaded too.
              if (cusEmpty && lookupType.equals("multiqu")) {
                load_shipCode();
              }
              clearMainFooterInfo(rowIndex);
              // The chosen headers and the row are kept for the loading-option dialog that
              // follows.
              setVariable(getFTName() + "_sourceId_lookupList", lookupList);
              setVariable(getFTName() + "_rowIndex", rowIndex);
              askLoadingOption(getMainFooter().getValueStr(rowIndex, "sourceType"),
                  bsFlowType == getMainData().getLong(1, "flowTypeId"));
            }
          } else {
            clearMainFooterInfo(rowIndex);
            // Clearing the source also clears the source lot and the source customer.
            getMainFooter().setValue(rowIndex, "sourceLot", "");
            getMainFooter().setValue(rowIndex, "sourceCliId", 0);
            calc_invamt();
          }
        } else if ("refCode".equals(columnName)) {
          SqlTable lookupList = eTable.getLookupResult();
          // A reference code fills the line only when it matched, the line has no product yet, a
          // customer is chosen and the match carries a product.
          if (MacSqlTableLib.isEmptyTable(lookupList)) {
            return;
          } else {
            if (getMainFooter().getLong(rowIndex, "proId") != 0
                || getMainData().getLong(1, "cusId") == 0) {
              return;
            }
            if (lookupList.getLong(1, "proId") == 0) {
              return;
            }
          }
          // The line's sourceType picks the lookup used to load the product for the matched
          // reference.
          String lookupType = getSourceKeyLookupType(sot.getString(rowIndex, "sourceType"));
          if (lookupType.equals("approvedSalesPro")) {
            // Searches approved sales products for the referenced product as of the order date.
            // The final false in load_pro_code keeps the reference code just entered.
            SqlTable proList = ErpQueryUtil.searchWsData(Long.valueOf(getBeId()), lookupType, null,
                TradeUtil.getProductSearchCond(Long.valueOf(lookupList.getLong(1, "proId")),
                    lookupType, getMainData().getValueStr(1, "tDate")),
                null, null, true, false);
            if (!MacSqlTableLib.isEmptyTable(proList)) {
              load_pro_code(rowIndex, proList, eTable, false);
            }
          } else if (lookupType.equals("qufooter")) {
            SqlTable proList = load_footer(rowIndex, lookupType, lookupList);
            if (!MacSqlTableLib.isEmptyTable(proList)) {
              setVariable(getFTName() + "_rowIndex", rowIndex);
              setVariable(getFTName() + "_qufooter", proList);
              TradeWebUtil.showAskQuPriceDialog();
            }
          } else if (lookupType.equals("pofooter")) {
            SqlTable proList = load_footer(rowIndex, lookupType, lookupList);
            if (!MacSqlTableLib.isEmptyTable(proList)) {
              assign_footer(rowIndex, eTable, proList, false, true);
            }
          }
        } else if ("unitId".equals(eTable.getCellColumnName())) {
          // A unit change re-prices only when both product and unit are set. Then the unit price
          // is converted from the old unit to the new one and the line amount and totals are
          // recomputed.
          if (sot.getLong(rowIndex, "proId") != 0 && sot.getLong(rowIndex, "unitId") != 0) {
            reload_price_one_pro(true, sot, rowIndex);
          }
          getCalcDelegate().calc_up_byUnit(rowIndex, (Long) vce.getNewValue(),
              (Long) vce.getOldValue());
          getCalcDelegate().calc_a_mainfooter_up(rowIndex);
          calc_invamt();
        } else if ("up".equals(eTable.getCellColumnName())) {
          getCalcDelegate().calc_a_mainfooter_up(rowIndex);
          calc_invamt();
        } else if ("disc".equals(eTable.getCellColumnName())) {
          getCalcDelegate().calc_a_mainfooter_disc(rowIndex, (Double) vce.getOldValue());
          calc_invamt();
        } else if ("amt".equals(eTable.getCellColumnName())) {
          getCalcDelegate().calc_a_mainfooter_amt(rowIndex);
          calc_invamt();
        } else if ("qty".equals(eTable.getCellColumnName())) {
          // A quantity change may pick a different price, so the line is re-priced with reload
          // false; the carton count follows the new quantity.
          if (sot.getLong(rowIndex, "proId") != 0) {
            reload_price_one_pro(false, sot, rowIndex);
          }
          getCalcDelegate().calc_a_mainfooter_up(rowIndex);
          calc_invamt();
          ProPackUtil.calc_ctn(rowIndex, sot);
        } else if ("length".equals(eTable.getCellColumnName())
            || "width".equals(eTable.getCellColumnName())
            || "height".equals(eTable.getCellColumnName())) {
          // Volume uses the header measurement unit together with the edited dimensions.
          ProPackUtil.calc_vol(getMainData().getString(1, "measUnit"), rowIndex, sot);
        } else if ("perCtn".equals(eTable.getCellColumnName())) {
          ProPackUtil.calc_ctn(rowIndex, sot);
        } else if ("packingUnitId".equals(columnName)) {
          ProPackUtil.changePackingUnit(sot, rowIndex, this);
        }
      } else if ("discFooter".equals(component.getId())) {
        SqlTable sodisc = getEntity().getData(tableName);
        if ("accId".equals(columnName)) {
          SqlTable accInfo = eTable.getLookupResult();
          if (accInfo != null && accInfo.size() > 0) {
            // Without the ce01_ac app the account is assigned directly. With it, a multi-account
            // pick returns the accounts still to place, which wait in accList for the tablelookup
            // callback.
            if (AppManager.getApp("ce01_ac") == null) {
              assignAccount(accInfo, eTable, rowIndex, "sopaym");
            } else {
              accList = MacBeanUtil.getAccountList(getTableModel("sodisc"), sodisc, "discFooter",
                  accInfo, eTable, rowIndex, "accId", "accDesc", getBeId(),
                  getMainData().getValueStr(1, "tDate"));
            }
          } else {
            sodisc.setValue(rowIndex, "aDesc", "");
          }
        } else if ("discRate".equals(columnName)) {
          getCalcDelegate().calc_a_adisc_discrate(rowIndex);
          eTable.fireTableRowUpdate(eTable.getCellRowid());
        } else if ("amt".equals(columnName)) {
          getCalcDelegate().calc_a_adisc_amt(rowIndex);
          eTable.fireTableRowUpdate(eTable.getCellRowid());
        } else if ("accDesc".equals(eTable.getCellColumnName())) {
          // Shortcuts: ".." copies the row above (ignored on row 1) and "//" copies row 1. The
          // account is then resolved from the description, limited to AR-flagged accounts.
          if (vce.getNewValue().equals("..")) {
            if (rowIndex > 1) {
              sodisc.setValue(rowIndex, "accDesc", sodisc.getValue(rowIndex - 1, "accDesc"));
            }
          } else if (vce.getNewValue().equals("//")) {
            sodisc.setValue(rowIndex, "accDesc", sodisc.getValue(1, "accDesc"));
          }
          List<FormatCond> bjmtConds = ListLib.newList();
          bjmtConds.add(ErpQueryUtil.simpleCond("bjmt.chaccId.account.isCorrAccAR", "=", "1"));
          loadAccIdFromBjm(sodisc, "discFooter", rowIndex, "accId", "accDesc", getCoaSetId(),
              bjmtConds, getBeId());
        }
        // Every discFooter edit ends by re-summing charges and discounts into the header.
        calc_adisc();
      } else if ("sopaym".equals(component.getId())) {
        SqlTable sopaym = getEntity().getData(tableName);
        if ("accId".equals(columnName)) {
          SqlTable accInfo = eTable.getLookupResult();
          if (accInfo != null && accInfo.size() > 0) {
            // assignSettlemthAccount reads the id column, so each accId is copied there first.
            for (int i = 1;i <= accInfo.size();i++) {
              accInfo.setValue(i, "id", accInfo.getValue(i, "accId"));
            }
            TradeBeanUtil.assignSettlemthAccount(accInfo, eTable, sopaym, rowIndex, getBeId());
          } else {
            sopaym.setValue(rowIndex, "aDesc", "");
          }
        } else if ("amt".equals(columnName)) {
          // The home-currency amount is the amount times the header rate, rounded to 2 places: amt
          // 100 at rate 7.8 gives domAmt 780.00.
          sopaym.setValue(rowIndex,"domAmt",MathLib.round(sopaym.getDouble(rowIndex, "amt") * getMainData().getDouble(1,"rate"), 2));
          getCalcDelegate().calc_a_adisc_amt(rowIndex);
          eTable.fireTableRowUpdate(eTable.getCellRowid());
        } else if ("accDesc".equals(eTable.getCellColumnName())) {
          if (vce.getNewValue().equals("..")) {
            if (rowIndex > 1) {
              sopaym.setValue(rowIndex, "accDesc", sopaym.getValue(rowIndex - 1, "accDesc"));
            }
          } else if (vce.getNewValue().equals("//")) {
            sopaym.setValue(rowIndex, "accDesc", sopaym.getValue(1, "accDesc"));
          }
        } else if ("slmId".equals(eTable.getCellColumnName())) {
          SqlTable slmInfo = eTable.getLookupResult();
          if (slmInfo != null && slmInfo.size() > 0) {
            // Each chosen settlement method after the first adds a payment row; a refused add
            // skips that method. Only the first row is preset to the header deposit. Each row then
            // gets the method's accounts for the current chart set.
            for (int i = 1;i <= slmInfo.size();i++) {
              if (i != 1) {
                boolean flag = getTableModel(tableName).triggerTableEvent(eTable,
                    TableAction.ActionType.addRow);
                if (!flag) {
                  continue;
                } else {
                  rowIndex = eTable.getNewIndex();
                }
              }
              sopaym.setValue(rowIndex, "slmId", slmInfo.getValue(i, "id"));
              sopaym.setValue(rowIndex, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmInfo, i, "desc"));
              if (i == 1) {
                sopaym.setDouble(rowIndex, "amt", getMainData().getDouble(i, "deposit"));
              }
              List<FormatCond> conds = ListLib.newList();
              conds.add(ErpQueryUtil.simpleCond("settlemthAccount.id.paymentAccount.hId", "=",
                  slmInfo.getValueStr(i, "id")));
              conds.add(ErpQueryUtil.simpleCond("coaSetId", "=",
                  ConvertLib.toString(getCoaSetId())));
              SqlTable accInfo = ErpQueryUtil.searchWsData("settlemthAccount", null, conds, true);
              TradeBeanUtil.assignSettlemthAccount(accInfo, eTable, sopaym, rowIndex, getBeId());
              getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, slmInfo, i);
            }
          } else {
            sopaym.setValue(rowIndex, "slmDesc", "");
          }
        }
      }
    }
  }

  /**
   * Finishes the flows started in valueChange and actionPerformed. A confirm applies the stored
   * change, and a decline writes back the old value kept in a view variable and re-renders that
   * field.
   */
  @Override
  public void dialogCallback(ViewActionEvent vae) {
    super.dialogCallback(vae);
    CawDialog dialog = (CawDialog) vae.getSource();
    String dialogName = dialog.getDialogName();
    if ("blackStatus".equals(dialogName)) {
      // Accepting a black-listed customer continues exactly as valueChange does for an ordinary
      // customer change.
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
        if (hasTableData()) {
          askClearUnmatchCusData("changeCus");
        } else {
          assign_cus();
        }
      } else {
        getMainData().setLong(1, "cusId", (Long) getVariable("oldCusId"));
        WebUtil.update(getMTName() + "_cusId");
      }
    } else if ("changeCus".equals(dialogName)) {
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
        clearUnmatchCliFooter();
        assign_cus();
      } else {
        getMainData().setLong(1, "cusId", (Long) getVariable("oldCusId"));
        WebUtil.update(getMTName() + "_cusId");
      }
    } else if ("changeCur".equals(dialogName)) {
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
        clearFooter(false);
        assign_cur();
      } else {
        getMainData().setLong(1, "curId", (Long) getVariable("oldCurId"));
        WebUtil.update(getMTName() + "_curId");
      }
    } else if ("changeVirDept".equals(dialog.getDialogName())) {
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
        clearFooter(false);
        checkBsFlow("virDeptId");
      } else {
        getMainData().setLong(1, "virDeptId", (Long) getVariable("oldVirDeptId"));
        WebUtil.update(getMTName() + "_virDeptId");
      }
    } else if ("changeFlowType".equals(dialog.getDialogName())) {
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
        // With no flow type, or a flow whose source modules are empty or contain "pro^v^", only
        // clearFooter(false) runs; otherwise the full clearFooter(), which also drops every photo.
        long flowTypeId = getMainData().getLong(1, "flowTypeId");
        if (flowTypeId == 0) {
          clearFooter(false);
        } else {
          String srcModules = MacBeanUtil.getSrcModuleNames(getMainData().getLong(1,
              "flowTypeId"), getModule());
          if (StringLib.isEmpty(srcModules) || srcModules.contains("pro^v^")) {
            clearFooter(false);
          } else {
            clearFooter();
          }
        }
      } else {
        getMainData().setLong(1, "flowTypeId", (Long) getVariable("oldFlowTypeId"));
        WebUtil.update(getMTName() + "_flowTypeId");
      }
    } else if (dialogName.startsWith("remso_")) {
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
        MacBeanUtil.loadRemark(getEntity().getData("remso"), dialog.getDialogName(),
            dialog.getReturn().getResult());
      }
    } else if ("tablelookup".equals(dialogName)) {
      // rowIndex and from come from the parameters of the browse dialog; rowIndex defaults to 1
      // when absent.
      Map<String, Object> params = (Map<String, Object>) getModuleController().getVariable("browseDataParam");
      int rowIndex = 1;
      if (params != null && params.containsKey("rowIndex")) {
        rowIndex = ConvertLib.toInteger(params.get("rowIndex"));
      }
      if (params != null && params.containsKey("from")) {
        if (params.get("from").equals("sodisc_accDesc")) {
          if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
            loadBjmFromDialog(dialog, getADisc(), "discFooter", rowIndex, "accDesc");
          }
          // After the chosen row is filled, any accounts still in accList go into the following
          // rows, starting at rowIndex + 1. The returned list keeps whatever could not be placed.
          if (accList != null && !accList.isEmpty()) {
            SqlTable sodisc = getEntity().getData("sodisc");
            accList = MacBeanUtil.assignAccount(sodisc, "discFooter", rowIndex + 1, accList,
                "accId", "accDesc", getBeId(), getMainData().getValueStr(1, "tDate"));
          }
          MacWebUtil.reloadEditTable("discFooter");
        } else if (params.get("from").equals("sodisc_accId")) {
          if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
            // Only rows that got a new account are redrawn, then a partial update sends them to
            // the page.
            List<Integer> updatedRowIndexes = loadAcctIdFromDialog(dialog, getADisc(), "discFooter",
                rowIndex, "accId", "aDesc");
            EditTable eTable = (EditTable) WebUtil.findComponent("discFooter");
            for (int i : updatedRowIndexes) {
              eTable.fireTableRowUpdate(eTable.getModel().getRowId(i));
            }
            MacWebUtil.partialUpdateEditTable(eTable);
          }
        }
      }

    } else if (dialogName.startsWith("sopaym_accDesc_")) {
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
        // The target row is the number after the prefix: dialog sopaym_accDesc_3 writes row 3 with
        // the desc of the first returned row.
        int rowIndex = ConvertLib.toInteger(dialogName.substring("sopaym_accDesc_".length()));
        Map<String, Object> retMap = (Map) dialog.getReturn().getResult();
        SqlTable lookupResult = (SqlTable) retMap.get("data");
        getSoPaym().setValue(rowIndex, "accDesc", lookupResult.getValue(1, "desc"));
        EditTable eTable = (EditTable) WebUtil.findComponent("sopaym");
        eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
        MacWebUtil.partialUpdateEditTable(eTable);
      }
    } else if (dialogName.equals("askQuPriceOrigin")) {
      // OK in the price dialog means the source's cifUp price is used, any other close means up.
      // The lines and row come from what valueChange stored under the footer name.
      boolean isCifUp = dialog.getCloseStatus() == DialogObject.DialogStatus.OK;
      SqlTable lookupResult = (SqlTable) getVariable(getFTName() + "_qufooter");
      if (lookupResult != null && lookupResult.size() > 0) {
        EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
        assign_footer(ConvertLib.toInteger(getVariable(getFTName() + "_rowIndex")), eTable,
            lookupResult, isCifUp, false);
        MacWebUtil.runUdfUpdate(eTable, "proId", this.getModuleController());
        MacWebUtil.partialUpdateEditTable(eTable);
      }
    } else if (dialogName.equals(getFTName() + "_proId_qufooter")
        || dialogName.equals(getFTName() + "_proId_pofooter")) {
      // The picked source lines load only on OK, but discounts and remarks below load whenever
      // their flags and stored tables are set, whatever the close status.
      if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
        Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
        SqlTable lookupResult = (SqlTable) retMap.get("data");
        if (lookupResult != null && lookupResult.size() > 0) {
          EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
          assign_footer(ConvertLib.toInteger(getVariable(getFTName() + "_rowIndex")), eTable,
              lookupResult, ConvertLib.toBoolean(getVariable(getFTName() + "_cifupOption")),
              dialog.getDialogName().equals(getFTName() + "_proId_pofooter"));
          MacWebUtil.runUdfUpdate(eTable, "proId", this.getModuleController());
          MacWebUtil.partialUpdateEditTable(eTable);
        }
      }
      if (ConvertLib.toBoolean(getVariable(getFTName() + "_loadDisc"))
          && getVariable("discTable") != null) {
        assign_disc((SqlTable) getVariable("discTable"));
      }
      if (ConvertLib.toBoolean(getVariable(getFTName() + "_loadRemarks"))
          && getVariable("remTable") != null && getVariable("remTableName") != null) {
        assign_remarks((SqlTable) getVariable("remTable"),
            (String) getVariable("remTableName"));
      }
    } else if ("gpsSearch".equals(dialog.getDialogName())) {
      // Only YES applies the found address to remso row 1 and re-renders the delivery address
      // panel.
      if (DialogObject.DialogStatus.YES.equals(dialog.getCloseStatus())) {
        HashMap<String, Object> hm = (HashMap<String, Object>) dialog.getCloseObject();
        MacBeanUtil.assignGpsSearch(getEntity().getData("remso"), "remso", 1, "shipAd", hm);
        WebUtil.update("fpDeliveryAddress");
      }
    }
  }

  /**
   * The QC and ASN columns are display-only additions to the product lines. footerCellEditable and
   * footerCellVisible read them, and clearMainFooterInfo resets them.
   */
  public void setAsnFields() {
    SqlTable mainFooter = getMainFooter();
    mainFooter.addField(new SqlTableField("qcId", Long.class));
    mainFooter.addField(new SqlTableField("qcLot", String.class));
    mainFooter.addField(new SqlTableField("asnId", Long.class));
    mainFooter.addField(new SqlTableField("asnLot", String.class));
    mainFooter.addField(new SqlTableField("qcRequiredDisable", Boolean.class));
    if (TradeUtil.isQCEnabled(getBeId())) {
      TradeBeanUtil.refreshQcFields(getBeId(), getMainData().getLong(1, "id"), getModule(),
          mainFooter);
    }
  }

  /**
   * Customer id 0 leaves the cached flag unchanged, so it can still hold the previous customer's
   * value.
   */
  public void setQcRequired() {
    if (TradeUtil.isQCEnabled(getBeId())) {
      long cusId = getMainData().getLong(1, "cusId");
      if (cusId != 0) {
        setQcRequired(ErpQueryUtil.searchData("salesCus", cusId));
      }
    }
  }

  /**
   * A null or empty customer table leaves the flag unchanged; otherwise row 1's qcRequired is
   * used.
   */
  public void setQcRequired(SqlTable cusInfo) {
    if (TradeUtil.isQCEnabled(getBeId())) {
      if (cusInfo != null && cusInfo.size() > 0) {
        setQcRequired(cusInfo.getBoolean(1, "qcRequired"));
      }
    }
  }

  /**
   * New product lines inherit the header delivery dates and the QC default. New sodisc rows start
   * as charge, which matters because calc_adisc counts any other c_d value as a discount.
   */
  @Override
  public void footerDefault(String tableName, int rowIndex) {
    super.footerDefault(tableName, rowIndex);
    SqlTable footer = getEntity().getData(tableName);
    if ("sot".equals(tableName)) {
      footer.setValue(rowIndex, "dDate", getMainData().getValue(1, "dDate"));
      footer.setValue(rowIndex, "cusDDate", getMainData().getValue(1, "cusDDate"));
      if (TradeUtil.isQCEnabled(getBeId())) {
        footer.setValue(rowIndex, "qcRequired", isQcRequired());
      }
    } else if ("sodisc".equals(tableName)) {
      footer.setString(rowIndex, "c_d", "charge");
    }
  }

  @Override
  public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
    // The qcRequired cell of a product line is locked per row by qcRequiredDisable; other cells
    // and tables go to the parent.
    if (!StringLib.isEmpty(getFTName()) && tableName.equals(getFTName())) {
      if (MacUtil.isIn(columnName, new String[]{"qcRequired"})) {
        return !getMainFooter().getBoolean(rowIndex, "qcRequiredDisable");
      }
    }
    return super.footerCellEditable(tableName, rowIndex, columnName);
  }

  @Override
  public boolean footerCellVisible(String tableName, String columnName) {
    if (!StringLib.isEmpty(getFTName()) && tableName.equals(getFTName())) {
      // ASN columns are shown only when QC is enabled for the business entity.
      if (MacUtil.isIn(columnName, new String[]{"asnId", "asnLot"})) {
        return TradeUtil.isQCEnabled(getBeId());
      }
    }
    return super.footerCellVisible(tableName, columnName);
  }

  public void assign_cus() {
    assign_cus(false);
  }

  /**
   * After copying the customer's data into the header and remso, the business flow is re-checked.
   * When a real previous customer was stored, every line's refCode is blanked and the table
   * reloaded; the QC default is re-read last.
   */
  public void assign_cus(boolean fromSource) {
    MacBeanUtil.assignCus(getMainData(), getMTName(), getEntity().getData("remso"), "remso",
        getMainData().getLong(1, "cusId"), null, null, "", fromSource);
    checkBsFlow("cusId");

    SqlTable sot = getMainFooter();
    if (getVariable("oldCusId") != null && (Long) getVariable("oldCusId") > 0) {
      for (int i = 1;i <= sot.size();i++) {
        sot.setString(i, "refCode", "");
      }
      MacWebUtil.reloadEditTable("mainFooter");
    }
    setQcRequired();
  }

  public void load_contact() {
    MacBeanUtil.assignContact(getMainData(), getMTName(), "cust",
        getMainData().getLong(1, "cusId"), false);
  }

  public void load_shipCode() {
    MacBeanUtil.assignShipCode(getEntity().getData("remso"), "remso", "cusship",
        getMainData().getLong(1, "cusId"), false);
  }

  /**
   * The full clear also empties every photo, not only orphaned ones.
   */
  @Override
  public void clearFooter() {
    super.clearFooter();
    getEntity().getData("sophoto").clear();
  }

  /**
   * After the parent clears lines, any photo left without a product line is removed.
   */
  @Override
  public void clearFooter(boolean delProSource) {
    super.clearFooter(delProSource);
    clearSubFooter();
  }

  @Override
  public void clearUnmatchCliFooter() {
    super.clearUnmatchCliFooter();
    clearSubFooter();
  }

  /**
   * Indexes the remaining lines by footerKey, then deletes each photo whose key has no line. With
   * lines A and B and photos keyed A and C, only the C photo goes.
   */
  public void clearSubFooter() {
    SqlTable sot = getMainFooter();
    SqlTable sophoto = getEntity().getData("sophoto");
    TableStaticIndexAdapter photoStaticIndex = new TableStaticIndexAdapter(sot) {
      @Override
      public String getIndexKey() {
        return src.getValueStr(srcRow, "footerKey");
      }
    };
    photoStaticIndex.action();
    TableDeleteAdapter delete = new TableDeleteAdapter(sophoto) {
      @Override
      public boolean condition() {
        return photoStaticIndex.seek(src.getString(srcRow, "footerKey")) < 0;
      }
    };
    delete.action();
  }

  /**
   * Default: charge and discount rates are refreshed when the total moved, and the deposit is
   * recalculated.
   */
  @Override
  public void calc_invamt() {
    calc_invamt(false, true);
  }

  public void calc_invamt(boolean notRecalcADISC) {
    calc_invamt(notRecalcADISC, true);
  }

  /**
   * Each line amount is rounded to the amount decimals before summing: 10.004 and 20.006 at 2
   * decimals give 10.00 + 20.01 = 30.01. Charges and discounts are redone only if ttlAmt moved by
   * more than 1e-7. amt is then ttlAmt + ttlCharge - ttlDisc, so 30.01 with charge 5 and discount
   * 1 gives 34.01.
   */
  public void calc_invamt(boolean notRecalcADISC, boolean RecalcDeposit) {
    double myOriginalTTLAMT = getMainData().getDouble(1, "ttlAmt");
    double totalamt = 0;
    SqlTable sot = getMainFooter();
    for (int i = 1; i <= sot.size(); i++) {
      totalamt += MathLib.round(sot.getDouble(i, "amt"), getAmtDecimal());
    }
    getMainData().setValue(1, "ttlAmt", totalamt);
    if (MathLib.abs(myOriginalTTLAMT - totalamt) > 0.0000001) {
      // With notRecalcADISC false, the delegate refreshes sodisc against the new total and the
      // table is redrawn. With true, the existing rows are only re-summed.
      if (!notRecalcADISC) {
        getCalcDelegate().calc_update_adisc();
        MacWebUtil.reloadEditTable("discFooter");
      } else {
        calc_adisc(RecalcDeposit);
      }
    }
    getMainData().setValue(1, "amt", MathLib.round(
        totalamt + getMainData().getDouble(1, "ttlCharge")
            - getMainData().getDouble(1, "ttlDisc"), getAmtDecimal()));
    if (RecalcDeposit) {
      calc_deposit();
    }
    updateSummaryUI();
  }

  /**
   * refresh_deposit runs first, so a negative amount has already zeroed the rate and the deposit.
   * A rate outside 0..100 leaves the deposit alone.
   */
  public void calc_deposit() {
    refresh_deposit();
    double depoRate = getMainData().getDouble(1, "depoRate");
    if (depoRate < 0 || depoRate > 100) {
      return;
    }
    double curDeposit = getMainData().getValueNum(1, "deposit");
    // The deposit is recomputed when a rate is set, or when the current deposit is not positive or
    // exceeds amt. Rate 30 on amt 1000 gives 300. At rate 0 a typed deposit of 200 is kept, while
    // 1500 is reset to 0. Double.max keeps the result from dropping below zero.
    if (depoRate > 0 || curDeposit <= 0 || curDeposit > getMainData().getDouble(1, "amt")) {
      double deposit = MathLib.round(
          (getMainData().getDouble(1, "amt") * depoRate / 100.0), getAmtDecimal());
      getMainData().setValue(1, "deposit", Double.max(deposit, 0.00));
    }
  }

  public void refresh_deposit() {
    boolean editable = true;
    // A negative order amount disables both deposit fields after zeroing them; the field ids
    // assume the header table is named mainso.
    if (getMainData().getDouble(1, "amt") < 0) {
      getMainData().setValue(1, "depoRate", 0);
      getMainData().setValue(1, "deposit", 0);
      editable = false;
    }
    WebUtil.setDisabled(!editable,
        new String[]{"mainso_depoRate", "mainso_deposit"});
    WebUtil.update(new String[]{"mainso_depoRate", "mainso_deposit"});
  }

  @Override
  public void calc_adisc() {
    calc_adisc(true);
  }

  /**
   * Rows without an account are ignored. c_d "charge" adds to ttlCharge and any other value to
   * ttlDisc. With ttlAmt 1000, a charge of 50, a discount of 30 and an account-less row of 20, amt
   * becomes 1020.
   */
  public void calc_adisc(boolean RecalcDeposit) {
    double ttlCharge = 0;
    double ttlDiscount = 0;
    SqlTable sodisc = getEntity().getData("sodisc");
    for (int i = 1; i <= sodisc.size(); i++) {
      if (sodisc.getLong(i, "accId") != 0) {
        if ("charge".equals(sodisc.getString(i, "c_d"))) {
          ttlCharge += sodisc.getDouble(i, "amt");
        } else {
          ttlDiscount += sodisc.getDouble(i, "amt");
        }
      }
    }

    getMainData().setValue(1, "ttlCharge", ttlCharge);
    getMainData().setValue(1, "ttlDisc", ttlDiscount);
    getMainData().setValue(1, "amt", MathLib
        .round(getMainData().getDouble(1, "ttlAmt") + ttlCharge - ttlDiscount, getAmtDecimal()));
    if (RecalcDeposit) {
      calc_deposit();
    }
    updateSummaryUI();
  }

  @Override
  public void reload_price_one_pro(boolean reload, SqlTable sot, int rowIndex) {

    // Both origin variables must be set on the controller, since toString is called on them
    // directly.
    String upOrigin = controller.getVariable("upOrigin").toString();
    String descOrigin = controller.getVariable("descOrigin").toString();
    // Only lines whose sourceType is pro are re-priced. The price reloads when forced or when
    // upOrigin is not PRO; the description when forced or when descOrigin is neither PRO nor
    // CUSREF. A quantity change (reload false) with upOrigin PRO therefore keeps the current
    // price.
    boolean loadUp = sot.getValueStr(rowIndex, "sourceType").equals("pro")
        && (reload || !upOrigin.equals("PRO"));
    boolean loadDesc = sot.getValueStr(rowIndex, "sourceType").equals("pro")
        && (reload || (!descOrigin.equals("PRO") && !descOrigin.equals("CUSREF")));

    if (loadUp || loadDesc) {
      SqlTable priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "cusId"),
          MacPriceUtil.buildFooterTable(sot, rowIndex), upOrigin, descOrigin);

      if (priceList != null) {
        // A zero header rate skips the price update, since no converted price can be applied. When
        // the description is not reloaded, the packing data of the first price row is still
        // assigned.
        if (getMainData().getDouble(1, "rate") != 0 && loadUp) {
          getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList);
          getCalcDelegate().calc_a_mainfooter_up(rowIndex);
        }
        if (loadDesc) {
          getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
        } else if (priceList.size() > 0) {
          ProPackUtil.assignPropack(sot, rowIndex, priceList, 1, this);
        }
      }

      // With no price row found, the line's packing data is cleared.
      if (priceList == null || priceList.size() == 0) {
        TradeBeanUtil.clearProPack(sot, rowIndex);
      }
    }

  }

  /**
   * Fills the given line with the first picked product and adds a new line for each further
   * product, skipping any add the table refuses. The printable, non-expired photos of all picked
   * products are fetched in one query, indexed by product id and attached to each new line under
   * its footer key.
   */
  public void load_pro_code(int rowIndex, SqlTable proList, EditTable eTable, boolean clearref) {
    long cusId = getMainData().getLong(1, "cusId");
    StringBuffer cond = new StringBuffer();
    cond.append(
        "#prophoto#.expired = 0 and #prophoto#.print = 1 and #prophoto#.hId in (");
    for (int i = 1; i <= proList.size(); i++) {
      if (i != 1) {
        cond.append(",");
      }
      cond.append(proList.getLong(i, "id"));
    }
    cond.append(")");
    List<FormatCond> conds = ListLib.newList();
    conds.add(ErpQueryUtil.simpleCond(cond.toString()));
    SqlTable proPhoto = ErpQueryUtil.searchWsData("proPhoto", null, conds);
    proPhoto.addDupCol("photoCode", "code");
    TableStaticIndexAdapter photoStaticIndex = new TableStaticIndexAdapter(proPhoto) {
      @Override
      public String getIndexKey() {
        return src.getValueStr(srcRow, "hId");
      }
    };
    photoStaticIndex.action();
    SqlTable sot = getMainFooter();
    SqlTable sophoto = getEntity().getData("sophoto");
    String proFooterKey = sot.getString(rowIndex, "footerKey");
    // Photos already attached to the target line are removed first so a product change does not
    // keep the old product's photos.
    TableDeleteAdapter delete = new TableDeleteAdapter(sophoto) {
      @Override
      public boolean condition() {
        return src.getString(srcRow, "footerKey").equals(proFooterKey);
      }
    };
    delete.action();
    String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
    boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");
    boolean useOrigin = BsFlowUtil.needUseOrigin(getModule(), sourceType);
    int currentIndex = rowIndex;
    List<Integer> rowIndexs = ListLib.newList();
    for (int i = 1; i <= proList.size(); i++) {
      if (i != 1) {
        boolean flag = getTableModel("sot").triggerTableEvent(eTable,
            TableAction.ActionType.addRow);
        if (!flag) {
          continue;
        }
        currentIndex = eTable.getNewIndex();
      }
      rowIndexs.add(currentIndex);
      sot.setValue(currentIndex, "sourceType", sourceType);
      sot.setValue(currentIndex, "loadOutQty", loadOutQty);
      sot.setValue(currentIndex, "proId", proList.getValue(i, "id"));
      sot.setValue(currentIndex, "unitId", proList.getValue(i, "salesPro.id.price.id"));
      sot.setValue(currentIndex, "useLotno", proList.getValue(i, "salesPro.id.proco.useLotno"));
      sot.setValue(currentIndex, "soleLotno", proList.getValue(i, "salesPro.id.proco.soleLotno"));
      sot.setValue(currentIndex, "inventoryItem",
          proList.getValue(i, "salesPro.id.proco.inventoryItem"));
      sot.setValue(currentIndex, "dualUnitNeed",
          proList.getValue(i, "salesPro.id.proco.dualUnitNeed"));
      sot.setValue(currentIndex, "catchWeightNeed",
          proList.getValue(i, "salesPro.id.proco.catchWeightNeed"));
      sot.setValue(currentIndex, "catchWeightUnit",
          proList.getValue(i, "salesPro.id.proco.catchWeightUnit"));
      sot.setValue(currentIndex, "bDesc", proList.getString(i, "desc"));
      sot.setValue(currentIndex, "dDesc", proList.getString(i, "dDesc"));
      setLookupShow(true, "approvedSalesPro", proList, i, "");
      setLookupShow(true, "proUnit", proList, i, "salesPro.id.price.unitId.unit.");
      MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", "desc", getFTName(), "bDesc",
          currentIndex, i, true);
      MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", getFTName(), "dDesc",
          currentIndex, i, true);
      // Quantities start at 0; the price and amount steps below work from there.
      sot.setValue(currentIndex, "qty", 0);
      sot.setValue(currentIndex, "dualQty", 0);
      TradeBeanUtil.generateLOT(currentIndex, sot);
      MacUtil.genSubFooterkey(currentIndex, sot);
      Integer[] photoIndex = photoStaticIndex.seekMultiple(sot.getValueStr(currentIndex, "proId"));
      if (photoIndex != null && photoIndex.length > 0) {
        String footerKey = sot.getString(currentIndex, "footerKey");
        for (Integer photo : photoIndex) {
          int index = sophoto.addRow();
          sophoto.setString(index, "footerKey", footerKey);
          sophoto.setLong(index, "photoId", proPhoto.getLong(photo, "id"));
          sophoto.setString(index, "desc", proPhoto.getString(photo, "desc"));
          setLookupShow(true, "proPhoto", proPhoto, photo);
        }
      }
      getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex,
          proList, i);
    }

    MacBeanUtil.assignDualUnit(getBeId(), sot, rowIndexs);

    SqlTable priceList = null;
    // Prices are fetched in one call for all new lines, only when this module and sourceType use
    // the price origin. With a zero header rate only descriptions are applied; the line amount is
    // computed either way.
    if (useOrigin) {
      String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
      String descOrigin = ConvertLib.toString(getVariable("descOrigin"));
      priceList = MacPriceUtil.multi_get_price(cusId, MacPriceUtil.buildFooterTable(sot, rowIndexs),
          upOrigin, descOrigin);
    }

    for (int i : rowIndexs) {
      if (priceList != null) {
        if (getMainData().getDouble(1, "rate") != 0) {
          getCalcDelegate().efe_mainfooter_up(true, i, priceList);
        } else {
          getCalcDelegate().efe_mainfooter_desc(i, priceList);
        }
      }

      getCalcDelegate().calc_a_mainfooter_up(i);
    }

    calc_invamt();

    // clearref is true when the product came from the product lookup; a refCode match passes false
    // so the typed code is not replaced.
    if (clearref) {
      handleSalesRefcode(getBeId(), getMainData().getLong(1, "cusId"),
          (Date) getMainData().getValue(1, "tDate"),
          ConvertLib.toString(getVariable("descOrigin")), sot, rowIndexs);
    }
  }

  public void prtPicking(FacesEvent event) {
    System.out.println("Print Picking Listtttttttttttttt!");
  }

  /**
   * Re-renders the six header summary fields; the ids assume the header table is named mainso.
   */
  public void updateSummaryUI() {
    WebUtil.update(new String[]{"mainso_ttlAmt", "mainso_ttlCharge", "mainso_ttlDisc",
        "mainso_amt", "mainso_depoRate", "mainso_deposit"});
  }

  /**
   * Loads picked source lines into the product table, starting at rowIndex and adding a row for
   * each further line. It reads the view variables mainTable, lotnoTable and photoFooter, which
   * the loading step must have set. The source header matching the first line's orderId is applied
   * via assign_header before any line is written.
   */
  public void assign_footer(int rowIndex, EditTable eTable, SqlTable lookupResult, boolean isCifUp,
      boolean fromPurchase) {

    if (lookupResult != null && lookupResult.size() > 0) {
      boolean cusEmpty = getMainData().getLong(1, "cusId") == 0;
      SqlTable mainTable = (SqlTable) getVariable("mainTable");
      SqlTable lotnoTable = (SqlTable) getVariable("lotnoTable");
      SqlTable photoTable = (SqlTable) getVariable("photoFooter");
      // incRow is the mainTable row whose orderId matches row 1 of the lookup result.
      int incRow = MacSqlTableLib.seek(mainTable, new String[]{"orderId"}, lookupResult, 1);
      String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
      boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");
      assign_header(sourceType, SqlTableLib.copyRow(incRow, mainTable), "", fromPurchase);

      // A customer just taken from a non-purchase source also brings its ship code.
      if (cusEmpty && (!fromPurchase)) {
        load_shipCode();
      }

      TableStaticIndexAdapter photoStaticIndex = null;
      if (photoTable != null) {
        // Source photos are keyed by orderId and footerKey joined with "^v^", the same key built
        // per line below.
        photoStaticIndex = new TableStaticIndexAdapter(photoTable) {
          @Override
          public String getIndexKey() {
            return src.getValueStr(srcRow, "orderId") + "^v^"
                + src.getValueStr(srcRow, "footerKey");
          }
        };
        photoStaticIndex.action();
      }
      SqlTable sot = getMainFooter();
      SqlTable sophoto = getEntity().getData("sophoto");
      EditTableModel tableModel = getTableModel("sot");
      // Points the table at the target row before any row is added, so the row events below start
      // from that line.
      eTable.setCellRowid(tableModel.getRowId(rowIndex));
      eTable.fireTableRowUpdate(eTable.getCellRowid());
      long headerFlowTypeId = getMainData().getLong(1, "flowTypeId");
      long flowTypeId = BsFlowUtil.getFlowTypeId(getModule(), sourceType,
          SqlTableLib.copyRow(incRow, mainTable), "flowTypeId");
      // Whether price and description come from the source or are re-priced depends on the
      // sourceType and on how the header flow type compares with the source's.
      boolean usePriceOrigin = needUsePriceOrigin(sourceType, headerFlowTypeId, flowTypeId);
      boolean useDescOrigin = needUseDescOrigin(sourceType, headerFlowTypeId, flowTypeId);
      // Purchase sources never supply reference codes, so refCode is dropped from the result and
      // codes are always looked up afterwards. For other sources the lookup runs only if some line
      // came without a code.
      boolean nedRefCode = fromPurchase;
      if (fromPurchase) {
        if (lookupResult.isFieldExist("refCode")) {
          lookupResult.deleteField("refCode");
        }
      }
      int currentIndex = rowIndex;
      List<Integer> rowIndexs = ListLib.newList();
      String unitIdLookup = MacWebUtil.getLookupType(eTable, "unitId");
      for (int i = 1; i <= lookupResult.size(); i++) {
        if (i != 1) {
          boolean flag = tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
          if (!flag) {
            continue;
          }
          currentIndex = eTable.getNewIndex();
        }
        rowIndexs.add(currentIndex);
        sot.setValue(currentIndex, "sourceType", sourceType);
        sot.setValue(currentIndex, "loadOutQty", loadOutQty);
        sot.setValue(currentIndex, "sourceId", lookupResult.getValue(i, "orderId"));
        sot.setValue(currentIndex, "sourceLot", lookupResult.getValue(i, "lot"));
        sot.setValue(currentIndex, "sourceCliId", lookupResult.getValue(i, "cusId"));
        sot.setLong(currentIndex, "proId", lookupResult.getLong(i, "st_id"));
        // the source line's product, by which the source's references (fkCheck) find this line, as a generated line has it
        sot.setLong(currentIndex, "pproId", lookupResult.getLong(i, "st_id"));
        sot.setLong(currentIndex, "unitId", lookupResult.getLong(i, "unitId"));
        sot.setLong(currentIndex, "dualUnitId", lookupResult.getLong(i, "dualUnitId"));
        if (!fromPurchase) {
          sot.setValue(currentIndex, "refCode", lookupResult.getValue(i, "refCode"));
          if (!nedRefCode && StringLib.isEmpty(sot.getValueStr(currentIndex, "refCode"))) {
            nedRefCode = true;
          }
        }
        // oldqu sources copy the quoted quantities; other sources take the outstanding outQty and
        // outDualQty, rounded to the quantity decimals.
        if (sourceType.equals("oldqu")) {
          sot.setValue(currentIndex, "qty", lookupResult.getValue(i, "qty"));
          sot.setValue(currentIndex, "dualQty", lookupResult.getValue(i, "dualQty"));
        } else {
          sot.setValue(currentIndex, "qty",
              MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal()));
          sot.setValue(currentIndex, "dualQty",
              MathLib.round(lookupResult.getDouble(i, "outDualQty"), getQtyDecimal()));
        }
        // When prices are not re-fetched, the source price is used: cifUp if the user chose it,
        // otherwise up, together with its discount.
        if (!usePriceOrigin) {
          sot.setValue(currentIndex, "up",
              isCifUp ? lookupResult.getValue(i, "cifUp") : lookupResult.getValue(i, "up"));
          sot.setValue(currentIndex, "disc", lookupResult.getValue(i, "disc"));
        }
        if (!useDescOrigin) {
          getCalcDelegate().efe_mainfooter_desc(currentIndex, SqlTableLib.copyRow(i, lookupResult));
        }
        sot.setValue(currentIndex, "useLotno", lookupResult.getValue(i, "useLotno"));
        sot.setValue(currentIndex, "soleLotno", lookupResult.getValue(i, "soleLotno"));
        sot.setValue(currentIndex, "inventoryItem", lookupResult.getValue(i, "inventoryItem"));
        if (lookupResult.isFieldExist("dualUnitNeed")) {
          sot.setValue(currentIndex, "dualUnitNeed", lookupResult.getValue(i, "dualUnitNeed"));
        }
        if (lookupResult.isFieldExist("catchWeightNeed")) {
          sot.setValue(currentIndex, "catchWeightNeed", lookupResult.getValue(i, "catchWeightNeed"));
        }
        if (lookupResult.isFieldExist("catchWeightUnit")) {
          sot.setValue(currentIndex, "catchWeightUnit", lookupResult.getValue(i, "catchWeightUnit"));
        }
        setLookupShow(true, getSourceKeyLookupType(sourceType), lookupResult, i, "st_");
        setLookupShow(true, unitIdLookup, lookupResult, i, "unit");
        TradeBeanUtil.generateLOT(currentIndex, sot);
        MacUtil.genSubFooterkey(currentIndex, sot);
        // With OEM enabled, the OEM costing fields are copied and the source line's process and
        // material rows, held in view variables, are assigned to this line.
        if (OemIcsUtil.enableOemIcs(getBeId())) {
          sot.setValue(currentIndex, "oemSourceType", lookupResult.getValue(i, "oemSourceType"));
          sot.setValue(currentIndex, "pc", lookupResult.getValue(i, "pc"));
          sot.setValue(currentIndex, "oemRate", lookupResult.getValue(i, "oemRate"));
          sot.setValue(currentIndex, "oemCurId", lookupResult.getValue(i, "oemCurId"));
          sot.setValue(currentIndex, "markup", lookupResult.getValue(i, "markup"));
          sot.setValue(currentIndex, "matUc", lookupResult.getValue(i, "matUc"));
          sot.setValue(currentIndex, "uc", lookupResult.getValue(i, "uc"));
          sot.setValue(currentIndex, "profit", lookupResult.getValue(i, "profit"));
          SqlTable processFooter = getEntity().getData("sobompt");
          SqlTable matFooter = getEntity().getData("sobomt");
          SqlTable processFooterData = (SqlTable) getVariable("processFooter");
          SqlTable matFooterData = (SqlTable) getVariable("matFooter");
          OemIcsUtil.assign_flow_oem_data(getMainFooter(), currentIndex,
              MacUtil.getIndexStr(lookupResult, i, "orderId", "footerKey"), processFooter, matFooter,
              processFooterData, matFooterData);
        }
        if (photoTable != null) {
          Integer[] photoIndex = photoStaticIndex.seekMultiple(
              lookupResult.getValueStr(i, "orderId") + "^v^"
                  + lookupResult.getValueStr(i, "footerKey"));
          if (photoIndex != null && photoIndex.length > 0) {
            String footerKey = sot.getString(currentIndex, "footerKey");
            for (Integer photo : photoIndex) {
              int index = sophoto.addRow();
              sophoto.setString(index, "footerKey", footerKey);
              sophoto.setLong(index, "photoId", photoTable.getLong(photo, "photoId"));
              sophoto.setString(index, "desc", photoTable.getString(photo, "desc"));
            }
          }
        }
        getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex,
            lookupResult, i);
        // Lot numbers stored for the source line are applied through the calc delegate.
        TradeBeanUtil.assignedLotnoInfo(currentIndex, getCalcDelegate(),
            lookupResult.getValueStr(i, "footerKey"), lotnoTable, eTable);
      }
      SqlTable priceList = null;
      // When only one origin is re-fetched, the other origin string is set equal to it, so a
      // single price call serves both.
      if (usePriceOrigin || useDescOrigin) {
        String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
        String descOrigin = ConvertLib.toString(getVariable("descOrigin"));
        if (!usePriceOrigin) {
          upOrigin = descOrigin;
        } else if (!useDescOrigin) {
          descOrigin = upOrigin;
        }
        priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "cusId"),
            MacPriceUtil.buildFooterTable(sot, rowIndexs), upOrigin, descOrigin);
      }
      for (int i : rowIndexs) {
        if (priceList != null) {
          // Prices apply only with a non-zero rate. With a zero rate and prices re-fetched,
          // nothing from priceList is applied and the line keeps the values copied from the
          // source.
          if (usePriceOrigin && getMainData().getDouble(1, "rate") != 0) {
            getCalcDelegate().efe_mainfooter_up(useDescOrigin, i, priceList);
          } else if (useDescOrigin) {
            getCalcDelegate().efe_mainfooter_desc(i, priceList);
          }
        }
        getCalcDelegate().calc_a_mainfooter_up(i);
      }
      calc_invamt();
      // If checkFlowTypeId reports a change on the lines, the whole table is redrawn.
      if (TradeBeanUtil.checkFlowTypeId(getMainData().getLong(1, "flowTypeId"), getModule(),
          ConvertLib.toString(getVariable("srcModuleNames")), sot)) {
        eTable.fireTableDataChanged();
      }
      if (nedRefCode) {
        handleSalesRefcode(getBeId(), getMainData().getLong(1, "cusId"),
            (Date) getMainData().getValue(1, "tDate"),
            ConvertLib.toString(getVariable("descOrigin")), sot, rowIndexs);
      }
    }
  }

  /**
   * Appends source discount rows to sodisc between the decorators' before and after hooks. The
   * first source row reuses the last existing row only when that row has no account; every other
   * row is added through the table model, and a refused add skips that source row.
   */
  private void assign_disc(SqlTable discTable) {
    SqlTable adisc = getADisc();
    EditTable eTable = (EditTable) WebUtil.findComponent("discFooter");

    if (eTable != null && discTable != null && discTable.size() > 0) {
      String accIdLookup = MacWebUtil.getLookupType(eTable, "accId");
      controller.notifyDecorator(ITransactionDecorator.class,
          (decorator, params) -> decorator.beforeAssignDisc((SqlTable) params[0]), discTable);
      int rowIndex = adisc.size();
      // Local set of seen account ids, separate from the accList field.
      Set<Long> accList = new HashSet<>();
      for (int i = 1; i <= discTable.size(); i++) {
        // With load type 2, a repeated account is kept only from the same order as source row 1.
        // Account 7 in orders 1 and 2 keeps one row, while account 7 twice in order 1 keeps both.
        if (ConvertLib.toInteger(getVariable(getFTName() + "_loadDiscType")) == 2) {
          if (!accList.contains(discTable.getLong(i, "id"))) {
            accList.add(discTable.getLong(i, "id"));
          } else if (discTable.getLong(i, "orderId") != discTable.getLong(1, "orderId")) {
            continue;
          }
        }
        if (i != 1 || rowIndex == 0 || adisc.getLong(rowIndex, "accId") != 0) {
          boolean flag = getTableModel("sodisc").triggerTableEvent(eTable, TableAction.ActionType.addRow);
          if (!flag) {
            continue;
          }
          rowIndex = eTable.getNewIndex();
        }
        if (discTable.getLong(i, "id") != 0) {
          adisc.setValue(rowIndex,"accId", discTable.getLong(i, "id"));
          setLookupShow(true, accIdLookup, discTable, i, "");
        }
        adisc.setString(rowIndex,"aDesc", discTable.getString(i, "desc"));
        adisc.setString(rowIndex,"accDesc", discTable.getString(i, "accDesc"));
        adisc.setValue(rowIndex,"c_d", discTable.getValue(i, "c_d"));
        adisc.setValue(rowIndex,"discRate", discTable.getValue(i, "discRate"));
        double discRate = discTable.getDouble(i, "discRate");
        // A rate-based row is recomputed against this order: round(|ttlAmt| x rate / 100). ttlAmt
        // -500 at 10 gives 50. Rows without a rate keep the source amount.
        if (discRate > 0) {
          adisc.setValue(rowIndex, "amt", MathLib.round(MathLib.abs(
              getMainData().getDouble(1, "ttlAmt")) * discRate / 100, getAmtDecimal()));
        } else {
          adisc.setValue(rowIndex,"amt", discTable.getValue(i, "amt"));
        }
        getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(),
            rowIndex, discTable, i);
      }
      // Leaves a blank row at the end for further input before the sums are redone.
      getTableModel("sodisc").triggerTableEvent(eTable, TableAction.ActionType.addRow);
      MacWebUtil.reloadEditTable("discFooter");
      calc_adisc();
      controller.notifyDecorator(ITransactionDecorator.class,
          (decorator, params) -> decorator.afterAssignDisc(), null);
    }
  }

  /**
   * Copies delivery and contact fields from the first remarks row into remso row 1. With a
   * positive load type and a serialNo column, the rows are ordered by serialNo first, so row 1 is
   * the one with the lowest serial.
   */
  private void assign_remarks(SqlTable remTable, String remName) {
    SqlTable remso = getEntity().getData("remso");
    if (remTable != null && remTable.size() > 0) {
      int loadRemType = ConvertLib.toInteger(getVariable(getFTName() + "_loadRemType"));
      if (loadRemType > 0 && remTable.isFieldExist("serialNo")) {
        MacSqlTableLib.changeOrder(remTable, "serialNo");
      }
      remso.setValue(1, "shipCodeId", remTable.getValue(1, "shipCodeId"));
      if (remTable.isFieldExist("shipCodeCode")) {
        setLookupShow(false, "salesShipCode", remTable, 1, "shipCode");
      }
      remso.setValue(1, "shipAd1", remTable.getValue(1, "shipAd1"));
      remso.setValue(1, "shipAd2", remTable.getValue(1, "shipAd2"));
      remso.setValue(1, "shipAd3", remTable.getValue(1, "shipAd3"));
      remso.setValue(1, "shipAd4", remTable.getValue(1, "shipAd4"));
      remso.setValue(1, "telCountry", remTable.getValue(1, "telCountry"));
      remso.setValue(1, "telArea", remTable.getValue(1, "telArea"));
      remso.setValue(1, "tel", remTable.getValue(1, "tel"));
      remso.setValue(1, "fax", remTable.getValue(1, "fax"));
      remso.setValue(1, "city", remTable.getValue(1, "city"));
      remso.setValue(1, "country", remTable.getValue(1, "country"));
      remso.setValue(1, "zipcode", remTable.getValue(1, "zipcode"));
      remso.setValue(1, "province", remTable.getValue(1, "province"));
      remso.setValue(1, "email", remTable.getValue(1, "email"));
      remso.setValue(1, "gpsLong", remTable.getValue(1, "gpsLong"));
      remso.setValue(1, "gpsLat", remTable.getValue(1, "gpsLat"));
      remso.setValue(1, "recipient", remTable.getValue(1, "recipient"));
      MacBeanUtil.setI18nTextFieldValue(remso, remTable, remName, "remso", "shipAd1", 1, 1);
      MacBeanUtil.setI18nTextFieldValue(remso, remTable, remName, "remso", "shipAd2", 1, 1);
      MacBeanUtil.setI18nTextFieldValue(remso, remTable, remName, "remso", "shipAd3", 1, 1);
      MacBeanUtil.setI18nTextFieldValue(remso, remTable, remName, "remso", "shipAd4", 1, 1);
      // Type 2 merges heading, terms, packing, ship mark and remarks from all source rows, joined
      // by spaces. Other types take them from row 1 only.
      if (loadRemType == 2) {
        MacBeanUtil.setI18nField1vsN(remso, remTable, remName, "heading", "remso", "heading", 1,
            " ", true);
        MacBeanUtil.setI18nField1vsN(remso, remTable, remName, "tradeTerm", "remso",
            "tradeTerm", 1, " ", true);
        MacBeanUtil.setI18nField1vsN(remso, remTable, remName, "payTerm", "remso",
            "payTerm", 1, " ", true);
        MacBeanUtil.setI18nField1vsN(remso, remTable, remName, "packing", "remso",
            "packing", 1, " ", true);
        if (remTable.isFieldExist("shipMark")) {
          MacBeanUtil.setI18nField1vsN(remso, remTable, remName, "shipMark", "remso",
              "shipMark", 1, " ", true);
        }
        MacBeanUtil.setI18nField1vsN(remso, remTable, remName, "remarks", "remso",
            "remarks", 1, " ", true);
      } else {
        remso.setValue(1, "heading", remTable.getValue(1, "heading"));
        remso.setValue(1, "tradeTerm", remTable.getValue(1, "tradeTerm"));
        remso.setValue(1, "payTerm", remTable.getValue(1, "payTerm"));
        remso.setValue(1, "packing", remTable.getValue(1, "packing"));
        if (remTable.isFieldExist("shipMark")) {
          remso.setValue(1, "shipMark", remTable.getValue(1, "shipMark"));
        }
        remso.setValue(1, "remarks", remTable.getValue(1, "remarks"));
        MacBeanUtil.setI18nTextFieldValue(remso, remTable, remName, "heading", "remso",
            "heading", 1, 1);
        MacBeanUtil.setI18nTextFieldValue(remso, remTable, remName, "tradeTerm", "remso",
            "tradeTerm", 1, 1);
        MacBeanUtil.setI18nTextFieldValue(remso, remTable, remName, "payTerm", "remso",
            "payTerm", 1, 1);
        MacBeanUtil.setI18nTextFieldValue(remso, remTable, remName, "packing", "remso",
            "packing", 1, 1);
        if (remTable.isFieldExist("shipMark")) {
          MacBeanUtil.setI18nTextFieldValue(remso, remTable, remName, "shipMark", "remso",
              "shipMark", 1, 1);
        }
        MacBeanUtil.setI18nTextFieldValue(remso, remTable, remName, "remarks", "remso",
            "remarks", 1, 1);
      }
      WebUtil.update(new String[] {"remso_shipCodeId", "remso_shipAd1", "remso_shipAd2",
          "remso_shipAd3", "remso_shipAd4", "remso_telCountry", "remso_telArea", "remso_tel",
          "remso_fax", "remso_city", "remso_country", "remso_zipcode", "remso_province",
          "remso_email", "remso_gpsLong", "remso_gpsLat", "remso_recipient", "remso_heading",
          "remso_tradeTerm", "remso_payTerm", "remso_packing", "remso_shipMark", "remso_remarks"});
    }
  }

  @Override
  public void handleLoadingDisc(String sourceType, SqlTable lookupSourceIdList) {
    // Only oldqu sources carry discounts. Their ids are joined with commas and the trailing comma
    // cut: ids 4 and 9 give "4,9".
    if (isIn(sourceType, new String[] {"oldqu"})) {
      if (lookupSourceIdList != null && lookupSourceIdList.size() > 0) {
        String idList = "";
        for (int i = 1; i <= lookupSourceIdList.size(); i++) {
          idList += lookupSourceIdList.getLong(i, "id") + ",";
        }
        if (idList.length() > 0) {
          SqlTable sodisc = TradeQueryUtil.getDiscTable("qudisc",
              idList.substring(0, idList.length() - 1));
          assign_disc(sodisc);
        }
      }
    }
  }

  @Override
  public void handleLoadingRemarks(String sourceType, SqlTable lookupSourceIdList) {
    // Same id-list building as handleLoadingDisc, reading the remarks of the oldqu headers.
    if (isIn(sourceType, new String[] {"oldqu"})) {
      if (lookupSourceIdList != null && lookupSourceIdList.size() > 0) {
        String idList = "";
        for (int i = 1; i <= lookupSourceIdList.size(); i++) {
          idList += lookupSourceIdList.getLong(i, "id") + ",";
        }
        if (idList.length() > 0) {
          SqlTable remqu = TradeQueryUtil.getRemarks("mainqu", "remqu",
              idList.substring(0, idList.length() - 1));
          assign_remarks(remqu, "remqu");
        }
      }
    }
  }

  /**
   * Returns null while no entity is loaded, like getADisc.
   */
  public SqlTable getSoPaym() {
    if (getEntity() == null) {
      return null;
    }
    return getEntity().getData("sopaym");
  }

  /**
   * Collects the distinct non-zero settlement method ids, fetches them in one query, indexes them
   * by id and writes the localized description into slmDesc of each matching payment row. Rows
   * with no match keep what they had.
   */
  private void updateSlmDesc() {
    SqlTable sopaym = getSoPaym();
    SqlTable slmInfo = MacSqlTableLib.selectDistinctTable(sopaym, "slmId");
    if (slmInfo != null && slmInfo.size() > 0) {
      List<Long> idList = new ArrayList<>();
      for (int i = 1;i <= slmInfo.size();i++) {
        if (slmInfo.getLong(i, "slmId") != 0) {
          idList.add(slmInfo.getLong(i, "slmId"));
        }
      }
      if (idList.size() > 0) {
        SqlTable slmList = ErpQueryUtil.searchData("settlemth", idList);
        TableStaticIndexAdapter slmStaticIndex = new TableStaticIndexAdapter(slmList) {
          @Override
          public String getIndexKey() {
            return src.getValueStr(srcRow, "id");
          }
        };
        slmStaticIndex.action();
        int slmIndex = 0;
        for (int i = 1;i <= sopaym.size();i++) {
          slmIndex = slmStaticIndex.seek(sopaym.getValueStr(i, "slmId"));
          if (slmIndex > 0) {
            sopaym.setValue(i, "slmDesc", MacBeanUtil.getI18nValueStr("settlemth", slmList, slmIndex, "desc"));
          }
        }
      }
    }
  }

  /**
   * Besides the parent's clearing, the QC and ASN columns added by setAsnFields are reset.
   */
  @Override
  public void clearMainFooterInfo(int rowIndex) {
    super.clearMainFooterInfo(rowIndex);
    getMainFooter().setValue(rowIndex, "qcRequired", false);
    getMainFooter().setValue(rowIndex, "qcId", 0);
    getMainFooter().setValue(rowIndex, "qcLot", "");
    getMainFooter().setValue(rowIndex, "asnId", 0);
    getMainFooter().setValue(rowIndex, "asnLot", "");
  }

  @Override
  public void reload_price_one_pro(boolean reload, SqlTable mainFooter, int rowIndex,
      boolean loadUp, boolean loadDesc) {
    // Unlike the three-argument version, the origins are read through toString conversion and
    // loading is driven only by the flags, not by sourceType.
    String ucOrigin = ConvertLib.toString(controller.getVariable("upOrigin"));
    String descOrigin = ConvertLib.toString(controller.getVariable("descOrigin"));
    if (reload || loadUp || loadDesc) {
      SqlTable priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "cusId"),
          MacPriceUtil.buildFooterTable(mainFooter, rowIndex), ucOrigin, descOrigin);
      if (priceList != null) {
        // Prices apply when the header rate is non-zero and reload or loadUp is set; descriptions
        // when reload or loadDesc is set, otherwise only the packing data of the first price row.
        if (getMainData().getDouble(1, "rate") != 0 && (reload || loadUp)) {
          getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList, false);
          getCalcDelegate().calc_a_mainfooter_up(rowIndex);
        }
        if (reload || loadDesc) {
          getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
        } else if (priceList.size() > 0) {
          ProPackUtil.assignPropack(mainFooter, rowIndex, priceList, 1, this);
        }
      }
      if (priceList == null || priceList.size() == 0) {
        TradeBeanUtil.clearProPack(mainFooter, rowIndex);
      }
    }
    // Runs even when no price was loaded: the line's photos are replaced by the printable,
    // non-expired photos of its current product.
    SqlTable sophoto = getEntity().getData("sophoto");
    StringBuffer cond = new StringBuffer();
    cond.append("#prophoto#.expired = 0 and #prophoto#.print = 1 and #prophoto#.hId = ");
    cond.append(mainFooter.getLong(rowIndex, "proId"));
    List<FormatCond> conds = ListLib.newList();
    conds.add(ErpQueryUtil.simpleCond(cond.toString()));
    SqlTable proPhoto = ErpQueryUtil.searchWsData("proPhoto", null, conds);
    proPhoto.addDupCol("photoCode", "code");
    String footerKey = mainFooter.getString(rowIndex, "footerKey");
    TableDeleteAdapter delete = new TableDeleteAdapter(sophoto) {
      @Override
      public boolean condition() {
        return src.getString(srcRow, "footerKey").equals(footerKey);
      }
    };
    delete.action();
    if (proPhoto != null && proPhoto.size() > 0) {
      for (int i = 1; i <= proPhoto.size(); i++) {
        int index = sophoto.addRow();
        sophoto.setString(index, "footerKey", footerKey);
        sophoto.setLong(index, "photoId", proPhoto.getLong(i, "id"));
        sophoto.setString(index, "desc", proPhoto.getString(i, "desc"));
        setLookupShow(true, "proPhoto", proPhoto, i);
      }
    }
  }

  @Override
  public void assign_header(String sourceType, SqlTable lookupList, String lookupType,
      boolean flowTypeOnly) {
    boolean cusEmpty = getMainData().getLong(1, "cusId") == 0;
    super.assign_header(getMainFooter().getValueStr(1, "sourceType"), lookupList, lookupType,
        flowTypeOnly);
    if (cusEmpty) {
      assign_cus(true);
    }
  }

  /**
   * Starts from the parent's mapping, passed through ClassLib.copyObject, and adds the customer
   * delivery date so it also flows from header to lines. With footer table sot and component
   * mainFooter the added key is sot_cusDDate_mainFooter.
   */
  @Override
  public Map<String, String> getRelpaceFieldsFromHeaderToFooters() {
    Map<String, String> map = new HashMap<>();
    if (super.getRelpaceFieldsFromHeaderToFooters() != null) {
      map = (Map) ClassLib.copyObject(super.getRelpaceFieldsFromHeaderToFooters());
    }
    String footerTableName = getFTName();
    String compId = getMainFooterId();
    map.put(footerTableName + "_cusDDate_" + compId, "cusDDate");
    return map;
  }
}
