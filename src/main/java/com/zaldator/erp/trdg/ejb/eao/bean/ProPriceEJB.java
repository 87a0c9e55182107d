/*
 * Looks up unit prices and product descriptions for a set of product-unit rows and returns one
 * merged table. The REST entry points turn their input into a "footer" table of proId, unitId and
 * qty. getMultiProPriceDesc then runs genOriginData twice: once for prices from upOrigin and once
 * for descriptions from descOrigin, sending the description pass only the rows still lacking one.
 * genOriginData calls a class and method configured for each origin through reflection. Rows it
 * cannot resolve go on to the next origin in the origin setting, or to genLastTranData for
 * latest-transaction origins. The merged rows then get default descriptions, and any
 * LoadTradeFooter implementation may replace the result.
 */
package com.zaldator.erp.trdg.ejb.eao.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.PriceDescHandler.PriceDescHandler;
import com.zaldator.erp.trdg.share.entity.ProInfo;
import com.zaldator.erp.trdg.share.interfaces.LoadTradeFooter;
import com.zaldator.erp.trdg.share.interfaces.TradingSettingHelper;
import com.zaldator.erp.trdg.share.interfaces.local.ProPriceLocal;
import com.zaldator.erp.trdg.share.interfaces.restful.ProPriceRestful;
import com.zaldator.erp.trdg.share.meta.origin.LatestTran;
import com.zaldator.erp.trdg.share.meta.origin.PriceDescOrigin;
import com.zaldator.erp.trdg.share.meta.originsetting.OriginOption;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.logging.CawLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

/**
 * The bean has no fields, so each call depends only on its arguments and on global, cached or
 * trading settings.
 */
@Stateless(name = "ce01_trdg/ProPriceEJB")
@Local({ProPriceLocal.class, ProPriceRestful.class})
public class ProPriceEJB implements ProPriceLocal, ProPriceRestful {

  @Override
  public Response wsGetMultiProPrice(String moduleName,
      Long beId,
      Long refId,
      Long virDeptId,
      String date,
      String upOrigin,
      String descOrigin,
      String proInfo,
      String jsonParam) {

    // Null ids become 0 because genOriginData takes primitive longs further down, and unboxing a
    // null Long there would throw a NullPointerException.
    if (moduleName == null) {
      moduleName = "";
    }
    if (refId == null) {
      refId = 0L;
    }
    if (beId == null) {
      beId = 0L;
    }
    if (virDeptId == null) {
      virDeptId = 0L;
    }

    // An empty or unparseable proInfo gives a null return rather than a Response object.
    List<ProInfo> proList = MacJSONUtil.jsonToList(proInfo, ProInfo.class);
    if (proList == null || proList.size() == 0) {
      return null;
    }

    SqlTable myTable = this
        .getMultiProPriceDesc(moduleName, beId, refId, virDeptId, date, upOrigin, descOrigin,
            proList, jsonParam);

    Response.ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(myTable);
    // totalRows is the number of rows in the result table, or 0 when no table came back.
    builder.header("totalRows", (myTable != null ? myTable.size() : 0));
    return builder.build();
  }

  @Override
  public Response wsGetPropack(String proInfo) {
    // The stored-procedure result goes back unchanged, with its row count in the totalRows header.
    SqlTable myTable = this.getPropack(proInfo);
    Response.ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(myTable);
    builder.header("totalRows", myTable.size());
    return builder.build();
  }

  @Override
  public SqlTable getProPriceDesc(String tranType, Long beId, Long refId, Long virDeptId,
      String date, String upOrigin, String descOrigin, ProInfo proObj, String jsonParam) {

    // Wraps the single product in a one-element list so it follows the same multi-product path.
    List<ProInfo> proList = new ArrayList<>();
    proList.add(proObj);
    return getMultiProPriceDesc(tranType, beId, refId, virDeptId, date, upOrigin, descOrigin,
        proList, jsonParam);
  }

  @Override
  public SqlTable getMultiProPriceDesc(String moduleName, Long beId, Long refId, Long virDeptId,
      String date, String upOrigin, String descOrigin, List<ProInfo> proList, String jsonParam) {
    // The order matters: genOriginData reads proField[0] and proField[1] as the product and unit
    // columns when it matches results back to footer rows.
    final String[] proField = new String[]{"proId", "unitId", "qty"};

    SqlTable footer = new SqlTable();
    footer.addField(new SqlTableField("proId", Long.class));
    footer.addField(new SqlTableField("unitId", Long.class));
    footer.addField(new SqlTableField("qty", Double.class));

    // Adds one footer row per list element, in list order. Duplicate product-unit pairs stay as
    // separate rows, and qty is copied as given.
    for (ProInfo obj : proList) {
      int rec = footer.addRow();
      footer.setValue(rec, "proId", obj.getProId());
      footer.setValue(rec, "unitId", obj.getUnitId());
      footer.setValue(rec, "qty", obj.getQty());
    }

    return this.getMultiProPriceDesc(moduleName, beId, refId, virDeptId, date, upOrigin, descOrigin,
        footer, proField, jsonParam);
  }

  @Override
  public SqlTable getMultiProPriceDesc(String moduleName,
      Long beId,
      Long refId,
      Long virDeptId,
      String date,
      String upOrigin,
      String descOrigin,
      SqlTable footer,
      String[] proField,
      String jsonParam) {

    //价格来源可由用户设置
    SqlTable originSetting = TradeUtil.getOriginSetting(beId, true, moduleName);
    //获取判断自定义接口
    PriceDescHandler myPriceHandler = getModulePriceDescHandler(moduleName, true, jsonParam);
    // A handler exists only when jsonParam sets usePriceHandler and the module configures a
    // priceHandler class. A null setting from the handler keeps the default price setting.
    if (myPriceHandler != null) {
      SqlTable myOriginSetting = myPriceHandler.getOriginSetting(beId, true, moduleName);
      if (myOriginSetting != null) {
        originSetting = myOriginSetting;
      }
    }

    SqlTable priceInfo = null;
    Map<String, String> proMap = new HashMap<>();
    // The price pass runs only when upOrigin is given. Each price row records its actual source as
    // upOrigin. When that source equals descOrigin, the row is also marked with that origin and
    // its key goes into proMap. For example, product 12 with unit 3 gives the key "12^v^3".
    if (!StringLib.isEmpty(upOrigin)) {
      priceInfo = genOriginData(moduleName, true, beId, refId, virDeptId, date, upOrigin, footer,
          proField, originSetting, jsonParam);
      if (priceInfo != null) {
        priceInfo.addField(new SqlTableField("upOrigin", String.class));
        priceInfo.addField(new SqlTableField("descOrigin", String.class));

        if (priceInfo.size() > 0) {
          for (int i = 1; i <= priceInfo.size(); i++) {
            String key = priceInfo.getLong(i, "proId") + "^v^" + priceInfo.getLong(i, "unitId");
            String origin = priceInfo.getValueStr(i, "source");
            priceInfo.setValue(i, "upOrigin", origin);
            if (origin.equals(descOrigin)) {
              priceInfo.setValue(i, "descOrigin", origin);
              proMap.put(key, origin);
            }
          }
        }
      }
    }

    // Chooses the rows that still need a description. Suppose upOrigin and descOrigin are both
    // "PRO" and the virtual-department flags for price and description agree. If (12,3) got its
    // price from PRO but (15,1) fell back to another origin, only (15,1) is copied. In every other
    // case the whole footer is copied.
    SqlTable emptyFooter = footer.genEmptyTable();
    if (!StringLib.isEmpty(upOrigin) && upOrigin.equals(descOrigin) &&
        (TradeUtil.useVirDeptPrice(beId) == TradeUtil.useVirDeptDesc(beId))) {
      if (upOrigin.equals(descOrigin)) {
        for (int rec = 1; rec <= footer.size(); rec++) {
          String key = footer.getLong(rec, "proId") + "^v^" + footer.getLong(rec, "unitId");
          if (!proMap.containsKey(key)) {
            SqlTableLib.copyRow(rec, footer, emptyFooter);
          }
        }
      }
    } else {
      emptyFooter = ClassLib.copyObject(footer);
    }

    if (emptyFooter != null && emptyFooter.size() > 0) {
      // The origin setting is reloaded with the description flag, so the description fallback
      // chain follows the description settings, not the price setting or the handler override.
      originSetting = TradeUtil.getOriginSetting(beId, false, moduleName);
      SqlTable descInfo = genOriginData(moduleName, false, beId, refId, virDeptId, date, descOrigin,
          emptyFooter, proField, originSetting, jsonParam);
      if (descInfo != null && descInfo.size() > 0) {
        // source and ce01Module are kept under description names before the price columns are
        // removed. This way the later row copy into priceInfo carries no description-side values
        // for those price columns.
        descInfo.addDupCol("source", "descOrigin");
        descInfo.addDupCol("ce01Module", "ce01ModuleDesc");
        String[] priceFields = {"curId", "rate", "ucCurId", "ucRate", "upCurId", "upRate", "qup",
            "up", "disc", "ce01Module", "sourceId", "itemNo"};
        for (String field : priceFields) {
          if (descInfo.isFieldExist(field)) {
            descInfo.deleteField(field);
          }
        }

        if (priceInfo == null || priceInfo.size() == 0) {
          // No price row: the description rows stand alone, with the (empty) price source that
          // the footer listeners read.
          MacSqlTableLib.changeOrder(descInfo, "proId", false);
          descInfo.addField(new SqlTableField("upOrigin", String.class));
          // This early return skips the default-description step and the LoadTradeFooter calls
          // below.
          return descInfo;
        }

        // These columns receive values from descInfo rows during the merge below.
        priceInfo.addField(new SqlTableField("upOrigin", String.class));
        priceInfo.addField(new SqlTableField("descOrigin", String.class));
        priceInfo.addField(new SqlTableField("ce01ModuleDesc", String.class));
        MacSqlTableLib.changeOrder(descInfo, "proId", false);

        // dataResult is a snapshot of the price rows before the append. A description row is
        // appended only when its proId is missing from that snapshot, so the match here is on
        // product alone, not on unit.
        SqlTable dataResult = ClassLib.copyObject(priceInfo);
        ITableAppend append = new TableAppendAuto(priceInfo, descInfo) {
          @Override
          public boolean condition() {
            return MacSqlTableLib
                .seek(dataResult, new String[]{"proId"}, descInfo, new String[]{"proId"},
                    incRow) == -1;
          }
        };
        append.action();

        // Both tables are ordered by proId before the merge. For each description row, price rows
        // are scanned from k, and every row with the same proId and unitId gets the description
        // row copied over it. After a match followed by a mismatch, k moves to that mismatching
        // row; otherwise it resets to 1. For example, if description row 1 matches price row 2 and
        // price row 3 differs, the next description row starts its scan at price row 3.
        MacSqlTableLib.changeOrder(priceInfo, "proId", false);
        int k = 1;
        boolean merge = false;
        for (int i = 1; i <= descInfo.size(); i++) {
          for (int j = k; j <= priceInfo.size(); j++) {
            if (priceInfo.getLong(j, "proId") == descInfo.getLong(i, "proId") &&
                priceInfo.getLong(j, "unitId") == descInfo.getLong(i, "unitId")) {
              // The price source is saved before the copy and written back afterward, so it
              // survives whatever the description row holds in that column.
              String oriUpOrigin = priceInfo.getString(j, "upOrigin");
              SqlTableLib.copyRow(i, descInfo, j, priceInfo);
              priceInfo.setValue(j, "upOrigin", oriUpOrigin);
              merge = true;
            } else {
              k = merge ? j : 1;
              merge = false;
            }
          }
        }
      }
    }

    if (priceInfo != null && priceInfo.size() > 0) {
      // The user's language is used when a user is in context; otherwise MessLib.sys_en.
      String thisLang = MessLib.sys_en;
      UserDto user = CawContext.getUser();
      if (user != null) {
        thisLang = user.getLang();
      }

      String defaultBDesc = "";
      Map<String, SqlTable> setting = TradeUtil.getTradingSetting(beId);
      // defaultBDesc comes from the first "moduleorigin" setting row whose module equals
      // moduleName, and stays empty when no row matches.
      if (setting != null && setting.containsKey("moduleorigin")) {
        SqlTable moduleOrigin = setting.get("moduleorigin");
        for (int moduleRow = 1; moduleRow <= moduleOrigin.size(); moduleRow++) {
          if (moduleOrigin.getString(moduleRow, "module").equals(moduleName)) {
            defaultBDesc = moduleOrigin.getValueStr(moduleRow, "defaultBDesc");
            break;
          }
        }
      }

      // The i18n value is a one-key JSON object. For language code L it is {"bDesc_L":
      // defaultBDesc}.
      JSONObject json = new JSONObject();
      json.put("bDesc_" + thisLang, defaultBDesc);
      String i18nField = json.toJSONString();
      for (int i = 1; i <= priceInfo.size(); i++) {
        // Rows that no description origin filled get the default basic description, a blank detail
        // description and the i18n JSON built above.
        if (priceInfo.getString(i, "descOrigin").isEmpty()) {
          priceInfo.setValue(i, "bDesc", defaultBDesc);
          priceInfo.setValue(i, "dDesc", ""); //設置空值
          priceInfo.setValue(i, MessLib.i18nField, i18nField);
        }
      }
    }

    // The copy is the fallback result. Each LoadTradeFooter implementation receives the uncopied
    // priceInfo, and any non-null return replaces the result, so the last implementation returning
    // a table wins.
    SqlTable priceDescInfo = ClassLib.copyObject(priceInfo);

    //由 LoadTradeFooter 的实现补充结果
    List<LoadTradeFooter> interfacesList = MacUtil
        .getAllImplClassInstance("com.zaldator.erp.trdg.share.interfaces.LoadTradeFooter",
            LoadTradeFooter.class, true);
    for (LoadTradeFooter impl : interfacesList) {
      SqlTable info = impl.getMultiProPriceDesc(moduleName, beId, refId, virDeptId, date, upOrigin,
          descOrigin, footer, proField, jsonParam, priceInfo);
      if (info != null) {
        priceDescInfo = info;
      }
    }

    return priceDescInfo;

  }

  @Override
  public SqlTable getPropack(String proInfo) {
    MacQuery query = new MacQuery();
    // proInfo is embedded inside a quoted CALL argument after escaping. Java string concatenation
    // turns a null value into the text 'null' here.
    query.setQuery("CALL getpropack_multi('" + escapeSqlValue(proInfo) + "')");
    return CawDs.getSqlResult(query);
  }

  //转义字符串以便放入 SQL 单引号内
  private static String escapeSqlValue(String value) {
    // Backslashes are doubled and each single quote becomes two. For example, O'Brien\x becomes
    // O''Brien\\x.
    if (value == null) {
      return null;
    }
    return value.replace("\\", "\\\\").replace("'", "''");
  }

  public SqlTable genOriginData(String moduleName,
      boolean isPrice,
      long beId,
      long refId,
      long virDeptId,
      String date,
      String origin,
      SqlTable footer,
      String[] proField,
      SqlTable originSetting,
      String jsonParam) {

    // Returns rows for the footer from the named origin, or from the origins after it in
    // originSetting for rows that origin did not resolve. Any exception is logged and gives null.
    SqlTable result = null;

    PriceDescHandler myPriceHandler = null;
    // The handler is consulted only in the price pass, and only for the option and the product
    // fields of this origin's own call. The fallback call below receives the original proField.
    if (isPrice) {
      myPriceHandler = getModulePriceDescHandler(moduleName, true, jsonParam);
    }
    try {
      // An empty origin defaults to "PRO".
      if (StringLib.isEmpty(origin)) {
        origin = "PRO";
      }

      boolean nonApproved = false;
      // The first setting row whose origin matches supplies nonApproved. If no row matches,
      // nonApproved stays false and jsonParam is left unchanged.
      if (originSetting != null && originSetting.size() > 0) {
        for (int i = 1; i <= originSetting.size(); i++) {
          if (originSetting.getString(i, "origin").equals(origin)) {
            nonApproved = originSetting.getBoolean(i, "nonApproved");

            if (isPrice) {
              // A missing jsonParam yields a fresh object. considerUnit, considerGroupCo and
              // considerGroupCoLevel overwrite any keys of the same name the caller sent.
              JSONObject param = JSON.parseObject(jsonParam);
              if (param == null) {
                param = new JSONObject();
              }

              boolean considerUnit = originSetting.getBoolean(i, "considerUnit");
              param.put("considerUnit", considerUnit);

              boolean considerGroupCo = originSetting.getBoolean(i, "considerGroupCo");
              param.put("considerGroupCo", considerGroupCo);
              String considerGroupCoLevel = originSetting.getValueStr(i, "considerGroupCoLevel");
              param.put("considerGroupCoLevel", considerGroupCoLevel);

              jsonParam = param.toJSONString();

            }

            break;
          }
        }
      }

      // The module option for this origin may name its own class and method; a handler option
      // replaces it when one is returned.
      OriginOption option =
          isPrice ? TradeUtil.getModulePriceOption(moduleName, origin) :
              TradeUtil.getModuleDescOption(moduleName, origin);

      String[] priceProField = proField;
      if (myPriceHandler != null) {
        OriginOption myOption = myPriceHandler.getModulePriceDescOption(true, moduleName, origin);
        if (myOption != null) {
          option = myOption;
        }

        String[] myProField = myPriceHandler.getProField(true);
        if (myProField != null) {
          priceProField = myProField;
        }
      }

      PriceDescOrigin originData = TradeUtil.getOrigin(origin);

      Map<String, LatestTran> last = originData.getLastTrans();
      // Class name precedence: the option's ejbClass when not empty, then the origin's price or
      // description class.
      String ejbClassName =
          option != null && StringLib.isNotEmpty(option.getEjbClass()) ? option.getEjbClass() :
              isPrice ? originData.getPriceClass() : originData.getDescClass();

      Object ejbClass = null;
      if (StringLib.isNotEmpty(ejbClassName)) {
        // newInstance builds a plain object through the class's no-argument constructor, so the
        // target is not obtained through the EJB container.
        Class<?> classz = Class.forName(ejbClassName);
        ejbClass = classz.newInstance();
      }
      // Without a class, an origin with latest-transaction entries is served by genLastTranData.
      // Otherwise the method returns null at once, which also skips the fallback to later origins.
      if (ejbClass == null) {
        if (last == null || last.isEmpty()) {
          CawLog.error("ejbClass:" + ejbClassName + " is miss!");
          return null;
        } else {
          //来源未配置EJB类时，则以最新交易作为来源
          result = genLastTranData(moduleName, isPrice, beId, refId, virDeptId, date, origin,
              nonApproved, footer, priceProField, jsonParam);
        }
      } else {
        // The method must be declared on that class itself with exactly these eleven parameter
        // types. A missing one throws NoSuchMethodException, which the catch below logs, returning
        // null. The uid argument is null when no user is in context.
        String methodName = (
            option != null && StringLib.isNotEmpty(option.getEjbMethod()) ? option.getEjbMethod() :
                isPrice ? originData.getPriceMethod() : originData.getDescMethod());

        Method method = ejbClass.getClass()
            .getDeclaredMethod(methodName,
                String.class, Long.class, Long.class, Long.class, Long.class,
                String.class, String.class, Boolean.class, SqlTable.class, String[].class,
                String.class);
        if (method == null) {
          CawLog.error("ejbMethod:" + methodName + " is miss!");
        }

        Object data = method
            .invoke(ejbClass, moduleName, beId,
                (CawContext.getUser() == null ? null : CawContext.getUser().getUid()), refId,
                virDeptId, date, origin, nonApproved, footer, priceProField, jsonParam);
        // A non-table return leaves result null, so the whole footer goes to the fallback step.
        if (data != null && data instanceof SqlTable) {
          result = (SqlTable) data;
        }
      }

      // Every returned row's source is overwritten with this origin's name, whatever the called
      // method put there.
      if (result != null) {
        if (!result.isFieldExist("source")) {
          result.addField(new SqlTableField("source", String.class));
        }
        for (int i = 1; i <= result.size(); i++) {
          result.setString(i, "source", origin);
        }
      }

      // Collects footer rows that have no result row with the same product and unit. For example,
      // with footer (12,3) and (15,1) and a result holding only (12,3), only (15,1) goes on to the
      // next origin.
      SqlTable emptyFooter = null;
      if (result == null) {
        emptyFooter = footer;
      } else {
        emptyFooter = footer.genEmptyTable();

        SqlTable dataResult = result;
        ITableAppend append = new TableAppendAuto(emptyFooter, footer) {
          @Override
          public boolean condition() {
            return MacSqlTableLib.seek(dataResult, new String[]{"proId", "unitId"}, footer,
                new String[]{proField[0], proField[1]}, incRow) == -1;
          }
        };
        append.action();
      }

      // Columns that exist only in the fallback table are added to result first so the append
      // lines up. Fallback rows keep the source stamped by their own recursive call.
      if (emptyFooter.size() > 0) {
        SqlTable secData = genSecOriginData(moduleName, isPrice, beId, refId, virDeptId, date,
            origin, emptyFooter, proField, originSetting, jsonParam);

        if (result == null) {
          result = secData;
        } else {
          if (secData != null) {
            for (SqlTableField field : secData.getFields()) {
              if (!result.isFieldExist(field.getName())) {
                result.addField(field);
              }
            }
            SqlTableLib.append(result, secData);
          }
        }
      }

      return result;
    } catch (Exception e) {
      CawLog.logException(e);
    }

    return null;
  }

  public SqlTable genSecOriginData(String moduleName,
      boolean isPrice,
      long beId,
      long refId,
      long virDeptId,
      String date,
      String origin,
      SqlTable footer,
      String[] proField,
      SqlTable originSetting,
      String jsonParam) {

    // The row order of originSetting is the fallback chain. The origin listed after the current
    // one is tried next, for example PRO, then SOLAST, then POLAST. Null comes back when the
    // current origin is last or not listed.
    if (originSetting != null && originSetting.size() > 0) {
      for (int i = 1; i <= originSetting.size(); i++) {
        if (origin.equals(originSetting.getString(i, "origin"))) {
          if (i == originSetting.size()) {
            break;
          } else {
            String secOrigin = originSetting.getString(i + 1, "origin");
            return genOriginData(moduleName, isPrice, beId, refId, virDeptId, date, secOrigin,
                footer,
                proField, originSetting, jsonParam);
          }
        }
      }
    }

    return null;
  }

  public SqlTable genLastTranData(String moduleName,
      boolean isPrice,
      long beId,
      long refId,
      long virDeptId,
      String date,
      String origin,
      boolean nonApproved,
      SqlTable footer,
      String[] proField,
      String jsonParam) {
    // Origin definitions are read from the "trdg_pricedescOrigin" cache; an uncached origin gives
    // null.
    PriceDescOrigin originData = (PriceDescOrigin) CawCache
        .getObject("trdg_pricedescOrigin", origin);

    if (originData == null) {
      return null;
    }

    try {
      String className = isPrice ? originData.getPriceClass() : originData.getDescClass();
      Object ejbClass = null;
      if (StringLib.isNotEmpty(className)) {
        Class<?> classz = Class.forName(className);
        ejbClass = classz.newInstance();
      }

      // When the origin has no class of its own, each latest-transaction entry whose module is
      // selected in the trading setting is queried. Its rows are tagged with that module, filtered
      // and prioritized, and then reduced to one row per product-unit.
      if (ejbClass == null) {

        SqlTable lastSetting = getLastTranTable(beId, origin);
        // The index is keyed by the module column of the selected setting rows, so a transaction's
        // module can be looked up to get its setting row.
        TableStaticIndexAdapter lastIndex = new TableStaticIndexAdapter(lastSetting) {
          @Override
          public String getIndexKey() {
            return src.getString(srcRow, "module");
          }
        };
        lastIndex.action();

        SqlTable result = null;

        Map<String, LatestTran> trans = originData.getLastTrans();

        for (LatestTran transaction : trans.values()) {
          // seek returns a row number, so a value above 0 means the module is selected.
          if (lastSetting != null && lastIndex.seek(transaction.getModule()) > 0) {

            String lastclassName = isPrice ? transaction.getPriceClass() : transaction.getDescClass();
            Object lastejbClass = null;
            if (StringLib.isNotEmpty(lastclassName)) {
              Class<?> lastclassz = Class.forName(lastclassName);
              lastejbClass = lastclassz.newInstance();
            }

            if (lastejbClass == null) {
              CawLog.error("ejbClass:" + lastclassName + " is miss!");
              continue;
            }

            String methodName = isPrice ? transaction.getPriceMethod() : transaction.getDescMethod();

            Method method = lastejbClass.getClass()
                .getDeclaredMethod(methodName,
                    String.class, Long.class, Long.class, Long.class, Long.class,
                    String.class, String.class, Boolean.class, SqlTable.class, String[].class,
                    String.class);
            if (method == null) {
              CawLog.error("ejbMethod:" + methodName + " is miss!");
              continue;
            }

            JSONObject param = null;
            if (!StringLib.isEmpty(jsonParam)) {
              param = JSON.parseObject(jsonParam);
            } else {
              param = new JSONObject();
            }
            // The transaction definition is added under "lastTran" so the called method knows
            // which transaction type it is serving.
            param.put("lastTran", transaction);

            Object data = method
                .invoke(lastejbClass, moduleName, beId, CawContext.getUser().getUid(), refId,
                    virDeptId, date, origin, nonApproved, footer, proField, param.toJSONString());

            if (data != null && data instanceof SqlTable) {

              // Both tables get a ce01Module column before the append so their fields line up.
              if (result != null && !result.isFieldExist("ce01Module")) {
                result.addField(new SqlTableField("ce01Module", String.class));
              }

              if (!((SqlTable) data).isFieldExist("ce01Module")) {
                ((SqlTable) data).addField(new SqlTableField("ce01Module", String.class));
              }
              for (int i = 1; i <= ((SqlTable) data).size(); i++) {
                ((SqlTable) data).setValue(i, "ce01Module", transaction.getModule());
              }

              if (result != null) {
                SqlTableLib.append(result, (SqlTable) data);
              } else {
                result = (SqlTable) data;
              }

            }
          }
        }

        if (result == null) {
          return null;
        }
        if (!result.isFieldExist("priority")) {
          result.addField(new SqlTableField("priority", Integer.class));
        }

        // Copies each row's priority from its module's setting row. Rows whose module is not found
        // in the index are deleted.
        TableDeleteAdapter delete = new TableDeleteAdapter(result) {
          @Override
          public boolean condition() {
            int index = lastIndex.seek(src.getString(srcRow, "ce01Module"));
            if (index >= 0) {
              src.setInteger(srcRow, "priority", lastSetting.getInteger(index, "priority"));
            }
            return index < 1;
          }
        };
        delete.action();

        // After this sort, the loop below keeps only the first row for each product-unit key. The
        // tDate and priority ordering therefore decides which transaction supplies the value.
        MacSqlTableLib
            .changeOrder(result, new String[]{"proId", "unitId", "tDate", "priority"},
                new Boolean[]{true, true, false, true});

        List<String> proUnitList = ListLib.newList();
        SqlTable retTable = result.genEmptyTable();
        for (Iterator iterator = result.iterator(); iterator.hasNext();) {
          int rec = (Integer) iterator.next();
          long proId = result.getLong(rec, "proId");
          long unitId = result.getLong(rec, "unitId");
          String key = proId + "^v^" + unitId;
          if (!proUnitList.contains(key)) {
            SqlTableLib.copyRow(rec, result, retTable);
            proUnitList.add(key);
          }
        }

        return retTable;
      } else {
        // An origin with its own class is called directly with the same eleven-argument signature,
        // without the latest-transaction handling.
        String methodName = isPrice ? originData.getPriceMethod() : originData.getDescMethod();
        Method method = ejbClass.getClass()
            .getDeclaredMethod(methodName,
                String.class, Long.class, Long.class, Long.class, Long.class,
                String.class, String.class, Boolean.class, SqlTable.class, String[].class,
                String.class);

        if (method != null) {
          Object data = method
              .invoke(ejbClass, moduleName, beId, CawContext.getUser().getUid(), refId, virDeptId,
                  date, origin, nonApproved, footer, proField, jsonParam);
          if (data != null && data instanceof SqlTable) {
            return (SqlTable) data;
          }
        }
      }
    } catch (Exception e) {
      CawLog.logException(e);
    }

    return null;
  }

  public SqlTable getLastTranTable(long beId, String origin) {
    // Uses the trading-setting table named for the origin and keeps only its rows whose selected
    // flag is true. For example, SOLAST reads the "sales" table.
    Map<String, SqlTable> tradeSetting = TradeUtil.getTradingSetting(beId);
    String lastTranName = getLastTranTableName(origin);
    SqlTable lastSetting = tradeSetting.get(lastTranName);
    SqlTable lastSetting_v = lastSetting.genEmptyTable();

    ITableAppend footerAppend = new TableAppendAuto(lastSetting_v, lastSetting) {
      @Override
      public boolean condition() {
        return lastSetting.getBoolean(incRow, "selected");
      }
    };
    footerAppend.action();

    return lastSetting_v;
  }

  private String getLastTranTableName(String origin) {
    String tableName = "";
    // The built-in latest-transaction origins map to fixed table names. Any other origin asks each
    // TradingSettingHelper in turn, and the first non-empty name wins. The result is empty when
    // none answers.
    switch (origin) {
      case "SOLAST":
        tableName = "sales";
        break;
      case "POLAST":
        tableName = "purchase";
        break;
      case "STOCKINLAST":
        tableName = "stock";
        break;
      default:
        tableName = "";
        break;
    }

    if (tableName.isEmpty()) {
      List<TradingSettingHelper> tradingSettingHelpers = TradeUtil.getTradingSettingHelper();
      if (tradingSettingHelpers != null && tradingSettingHelpers.size() > 0) {
        for (TradingSettingHelper tradingSettingHelper : tradingSettingHelpers) {
          tableName = tradingSettingHelper.getLastTranTableName(origin);
          if (!tableName.isEmpty()) {
            break;
          }
        }
      }
    }

    return tableName;
  }

  @Override
  public Response wsGetMultiProPrice(String moduleName, String beCode, String refCode,
      String virDeptCode, String date, String upOrigin, String descOrigin, String proInfoStr) {

    // In this code-based variant, the module must exist and proInfo must be a non-empty JSON
    // array. Otherwise an INVALID_PARAM error naming the bad argument is returned.
    if (StringLib.isEmpty(moduleName) || CawGlobal.getModule(moduleName) == null) {
      return CheckMsgLib
          .createErrorRespBuilder(CawError.INVALID_PARAM, "moduleName").build();
    }
    JSONArray proInfo = JSON.parseArray(proInfoStr);
    if (StringLib.isEmpty(proInfoStr) || proInfo == null || proInfo.size() == 0) {
      return CheckMsgLib
          .createErrorRespBuilder(CawError.INVALID_PARAM, "proInfo").build();
    }

    MacSearchLocal searchEJB = MacEJBLib.getMacSearchEJB();
    if (searchEJB == null) {
      return CheckMsgLib
          .createErrorRespBuilder(CawError.EXCEPTION, "MacSearchLocal can not be access").build();
    }

    // beCode is resolved through the "dept" search. An unknown or missing code leaves beId at 0,
    // which is rejected.
    long beId = 0;
    if (!StringLib.isEmpty(beCode)) {
      SqlTable myTable = searchEJB.searchDataByCode("dept", beCode);
      if (myTable != null && myTable.size() > 0) {
        beId = myTable.getLong(1, "id");
      }
    }
    if (beId == 0) {
      return CheckMsgLib
          .createErrorRespBuilder(CawError.INVALID_PARAM, "beCode").build();
    }

    // The date is normalized through DateLib. An empty or unparseable date becomes the current
    // date, so the text placed into the price condition below is always reformatted.
    if (StringLib.isEmpty(date)) {
      date = DateLib.dateToString(DateLib.getCurDate());
    } else {
      Date tDate = null;
      try {
        tDate = DateLib.parseDate(date);
      } catch (Exception e) {
        tDate = DateLib.getCurDate();
      }
      date = DateLib.dateToString(tDate);
    }

    SqlTable footer = new SqlTable();
    footer.addField(new SqlTableField("proId", Long.class));
    footer.addField(new SqlTableField("unitId", Long.class));
    footer.addField(new SqlTableField("qty", Double.class));

    Map<Long, String> proMap = new HashMap<>();
    Map<Long, String> unitMap = new HashMap<>();
    for (int i = 0; i < proInfo.size(); i++) {
      JSONObject obj = proInfo.getJSONObject(i);
      // Entries without both proCode and unitCode, or whose product or price row is not found, are
      // skipped without error. The product condition adds the beId when products are separated by
      // business entity. For example, code A1 with beId 7 gives " code = 'A1' and beId = 7".
      if (obj.containsKey("proCode") && obj.containsKey("unitCode")) {
        String proCode = obj.getString("proCode");
        String unitCode = obj.getString("unitCode");

        String cond = " code = '" + escapeSqlValue(proCode) + "'";
        if (MacUtil.isBESeparate("pro")) {
          cond += " and beId = " + beId;
        }
        SqlTable myTable = searchEJB.searchDataByCond("pro", cond);
        if (myTable != null && myTable.size() > 0) {
          long proId = myTable.getLong(1, "id");

          // Looks for a price row of the product that is in effect on the date and whose unit has
          // the given code. The first such row's id is stored as unitId.
          cond = " hId = " + proId + " and '" + date + "' between effDate and endDate ";
          cond += "and exists(select 1 from unit where unit.id = unitId and unit.code = '"
              + escapeSqlValue(unitCode)
              + "')";

          myTable = searchEJB.searchDataByCond("price", cond);
          if (myTable != null && myTable.size() > 0) {
            long unitId = myTable.getLong(1, "id");

            footer.addRow();
            footer.setValue(footer.size(), "proId", proId);
            footer.setValue(footer.size(), "unitId", unitId);

            // qty is set only when the entry supplies one.
            if (obj.containsKey("qty")) {
              footer.setValue(footer.size(), "qty", obj.getDoubleValue("qty"));
            }

            // These maps restore the caller's codes on the output rows.
            proMap.put(proId, proCode);
            unitMap.put(unitId, unitCode);
          }
        }
      }
    }

    if (footer == null || footer.size() == 0) {
      return CheckMsgLib
          .createErrorRespBuilder(CawError.INVALID_PARAM, "proInfo").build();
    }

    // refCode is looked up among customers for sales modules and among vendors for purchase
    // modules. An unknown code leaves refId at 0 and is not an error.
    long refId = 0;
    if (!StringLib.isEmpty(refCode) && !StringLib.isEmpty(moduleName)) {
      Module module = CawGlobal.getModule(moduleName);
      if (module != null) {
        if (TradeUtil.isSalesEditor(moduleName, beId)) {
          String cond = " code = '" + escapeSqlValue(refCode) + "'";
          if (MacUtil.isBESeparate("cus")) {
            cond += " and beId = " + beId;
          }
          SqlTable myTable = searchEJB.searchDataByCond("cus", cond);
          if (myTable != null && myTable.size() > 0) {
            refId = myTable.getLong(1, "id");
          }
        } else if (TradeUtil.isPurchaseEditor(moduleName, beId)) {
          String cond = " code = '" + escapeSqlValue(refCode) + "'";
          if (MacUtil.isBESeparate("ven")) {
            cond += " and beId = " + beId;
          }
          SqlTable myTable = searchEJB.searchDataByCond("ven", cond);
          if (myTable != null && myTable.size() > 0) {
            refId = myTable.getLong(1, "id");
          }
        }
      }
    }

    long virDeptId = 0;
    if (!StringLib.isEmpty(virDeptCode)) {
      // virDeptCode is optional; when it is not found, virDeptId stays 0.
      SqlTable myTable = searchEJB.searchDataByCode("virdept", virDeptCode);
      if (myTable != null && myTable.size() > 0) {
        virDeptId = myTable.getLong(1, "id");
      }
    }

    String[] proField = new String[]{"proId", "unitId", "qty"};
    // The JSON parameter is empty, so no price handler is used for these requests.
    JSONObject jsonParam = new JSONObject();
    SqlTable priceTable = this
        .getMultiProPriceDesc(moduleName, beId, refId, virDeptId, date, upOrigin, descOrigin,
            footer, proField, jsonParam.toJSONString());
    if (priceTable == null) {
      return CheckMsgLib
          .createErrorRespBuilder(CawError.EXCEPTION, "MultiProPriceDesc can not be access").build();
    }

    // Only these columns are returned, and each one only when the price table has it.
    String[] retField = new String[]{"proId", "unitId", "qty",
        "upCurId", "upRate", "up",
        "ucCurId", "ucRate", "uc",
        "disc",
        "measUnit", "weightUnit",
        "lengthCm", "widthCm", "heightCm", "bmctn",
        "lengthIn", "widthIn", "heightIn", "cuftctn",
        "gwkg", "nwkg", "gwlb", "nwlb",
        "packingUnitId", "packingUnitCode", "innerQty",  "innerUnitId", "perCtn",
        "packingDesc", "shipMark",
        "upOrigin", "descOrigin"
    };

    JSONArray retData = new JSONArray();
    for (int rec = 1; rec <= priceTable.size(); rec++) {
      JSONObject obj = new JSONObject();
      for (String fieldName : retField) {
        if (priceTable.isFieldExist(fieldName)) {
          obj.put(fieldName, priceTable.getValue(rec, fieldName));
        }
      }

      String bDesc = priceTable.getValueStr(rec, "bDesc");
      String dDesc = priceTable.getValueStr(rec, "dDesc");

      // An empty basic description falls back to the "desc_" key, then the "bDesc_" key, for the
      // cached language. An empty detail description falls back to the "dDesc_" key.
      if (priceTable.isFieldExist("i18nField")) {
        JSONObject i18nObject = JSONObject
            .parseObject(priceTable.getString(rec, "i18nField"));
        if (StringLib.isEmpty(bDesc) &&
            i18nObject.containsKey("desc_" + MacUtil.getCacheLang())) {
          bDesc = i18nObject.getString("desc_" + MacUtil.getCacheLang());
        }
        if (StringLib.isEmpty(bDesc) &&
            i18nObject.containsKey("bDesc_" + MacUtil.getCacheLang())) {
          bDesc = i18nObject.getString("bDesc_" + MacUtil.getCacheLang());
        }
        if (StringLib.isEmpty(dDesc) &&
            i18nObject.containsKey("dDesc_" + MacUtil.getCacheLang())) {
          dDesc = i18nObject.getString("dDesc_" + MacUtil.getCacheLang());
        }
      }

      obj.put("bDesc", bDesc);
      obj.put("dDesc", dDesc);

      long proId = priceTable.getLong(rec, "proId");
      long unitId = priceTable.getLong(rec, "unitId");

      // Codes are added only for ids resolved from this request's entries.
      if (proMap.containsKey(proId)) {
        obj.put("proCode", proMap.get(proId));
      }

      if (unitMap.containsKey(unitId)) {
        obj.put("unitCode", unitMap.get(unitId));
      }

      retData.add(obj);
    }

    // Unlike the id-based variant, this response carries no totalRows header.
    Response.ResponseBuilder builder = Response.ok(retData);
    return builder.build();
  }

  public PriceDescHandler getModulePriceDescHandler(String moduleName, boolean isPrice,
      String jsonParam) {

    // A handler is created only when jsonParam sets usePriceHandler, or useDescHandler for
    // descriptions, to true. The module must also name a priceHandler or descHandler class, for
    // example {"usePriceHandler":true}. A new instance is built on each call. Any failure,
    // including a class that is not a PriceDescHandler, prints the stack trace and yields null.
    if (!StringLib.isEmpty(jsonParam)) {
      JSONObject param = JSON.parseObject(jsonParam);

      String paraName = isPrice ? "usePriceHandler" : "useDescHandler";

      if (ConvertLib.toBoolean(param.get(paraName))) {
        Module module = CawGlobal.getModule(moduleName);

        String priceDescHandlerParaName = isPrice ? "priceHandler" : "descHandler";
        if (module != null && module.getParam().containsKey(priceDescHandlerParaName)) {
          String className = module.getParam().get(priceDescHandlerParaName);

          try {
            Class<?> classz = Class.forName(className);
            PriceDescHandler myClass = (PriceDescHandler) classz.newInstance();

            return myClass;
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }

    return null;
  }

}
