package com.zaldator.erp.ac.ejb.checker.voucher;
import com.zaldator.core.ejb.bean.general.entity.EntityCalcLib;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.AcError;
import com.zaldator.erp.ac.share.server.mappingfield.MappingHandlerLib;
import com.zaldator.erp.ac.share.util.AiCodeSettingUtil;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoucherLib {

  static class AccPrd implements Serializable {
    private static final long serialVersionUID = -1622510331874363381L;
    Date tDate;
    Long monthlyPeriodId;
    Long weeklyPeriodId;

    public AccPrd(final Date tDate, final Long monthlyPeriodId, final Long weeklyPeriodId) {
      this.tDate = tDate;
      this.monthlyPeriodId = monthlyPeriodId;
      this.weeklyPeriodId = weeklyPeriodId;
    }

    public Date gettDate() {
      return tDate;
    }

    public Long getMonthlyPeriodId() {
      return this.monthlyPeriodId;
    }

    public Long getWeeklyPeriodId() {
      return this.weeklyPeriodId;
    }
  }

  /**
   * Builds the voucher footer rows from the voucher rules. Returns a CheckMsg on error,
   * the SQL parameter map on success, or an empty string when the voucher has no rules.
   */
  private static Object getFooterSql(Long voucherId, Long beId, Long adjAcc, Date curDate, Long tranId, String moduleName, SqlEntity entity, Map<Date, AccPrd> accPrdMap, boolean genModel, String accDFModule, boolean isPost) {
    String footerSql = "";
    String sourceSql = "";
    String refsourceSql = "";
    final SqlTable mainrule = getVoucherRuleMainTable(voucherId);
    final SqlTable ruleTable = getVoucherRuleTable(voucherId);
    if (ruleTable == null || ruleTable.size() == 0) {
      return footerSql;
    }
    Map sqlParamMap = new HashMap();
    final SqlTable mappingTable = getVoucherRuleFieldMappingTable(voucherId);
    int count = 1;
    MacSqlTableLib.changeOrder(ruleTable, new String[]{"itemNo"});
    String remTableName = FinanceUtil.getRemTable(moduleName);
    SqlTable remTable = null;
    if (entity.getSubDatas().containsKey(remTableName)) {
      remTable = (SqlTable) entity.getSubDatas().get(remTableName);
    }
    List<Long> chkList = ListLib.newList();
    boolean validBal = mainrule.getBoolean(1, "isValidBal");
    boolean accReq = mainrule.getBoolean(1, "isAccReq");
    Map<String, Double> adjMap = new HashMap<String, Double>();
    for (int rec = 1; rec <= ruleTable.size(); ++rec) {
      if (ruleTable.getBoolean(rec, "isAdj")) {
        String accFormula = ruleTable.getValueStr(rec, "accFormula");
        long curAcc = getAccId(accFormula, entity.getMainTableName(), entity.getMainData(), entity.getMainTableName(), entity.getMainData());
        if (curAcc != 0) {
          adjAcc = curAcc;
        }
      } else {
        String dateTableName = ruleTable.getValueStr(rec, "dateTableName");
        Date tDate = DateLib.getEmptyTime();
        if (dateTableName.equals(entity.getMainTableName())) {
          tDate = (Date) entity.getData(dateTableName).getValue(1, ruleTable.getValueStr(rec, "dateFieldName"));
        }
        String curTableName = ruleTable.getValueStr(rec, "curTableName");
        Long curId = MacUtil.getDomCurId(beId);
        if (!StringLib.isEmpty(curTableName) && curTableName.equals(entity.getMainTableName())) {
          curId = ConvertLib.toLong(entity.getData(curTableName).getValue(1, ruleTable.getValueStr(rec, "curFieldName")));
        }
        String rateTableName = ruleTable.getValueStr(rec, "rateTableName");
        Double rate = 1.0;
        if (!StringLib.isEmpty(rateTableName) && !StringLib.isEmpty(curTableName) && rateTableName.equals(entity.getMainTableName())) {
          rate = ConvertLib.toDouble(entity.getData(rateTableName).getValue(1, ruleTable.getValueStr(rec, "rateFieldName")));
        }
        String sourceTableName = ruleTable.getValueStr(rec, "sourceTableName");
        String condFormula = ruleTable.getValueStr(rec, "condFormula");
        String accFormula = ruleTable.getValueStr(rec, "accFormula");
        String amtFormula = ruleTable.getValueStr(rec, "amtFormula");
        String domAmtFormula = ruleTable.getValueStr(rec, "domAmtFormula");
        String directionFormula = ruleTable.getValueStr(rec, "directionFormula");
        String accDescFormula = ruleTable.getValueStr(rec, "accDescFormula");
        String particularFormula = ruleTable.getValueStr(rec, "particularFormula");
        String sourceMappingKeyFormula = ruleTable.getValueStr(rec, "sourceMappingKeyFormula");
        String sourceTableKeyFormula = ruleTable.getValueStr(rec, "sourceTableKeyFormula");
        String aiRefModuleFieldName = ruleTable.getValueStr(rec, "aiRefModuleFieldName");
        String aiRefIdFieldName = ruleTable.getValueStr(rec, "aiRefIdFieldName");
        String aiRefLotFieldName = ruleTable.getValueStr(rec, "aiRefLotFieldName");
        String sourceAccMapping = ruleTable.getValueStr(rec, "sourceAccMapping");
        boolean accIdFromSource = ruleTable.getBoolean(rec, "accIdFromSource");
        boolean use3pdAcc = ruleTable.getBoolean(rec, "use3pdAccount");
        boolean forceDirection = ruleTable.getBoolean(rec, "forceDirection");
        if (accIdFromSource && !StringLib.isEmpty(accFormula)) {
          accIdFromSource = false;
        }
        final String footerKey = ruleTable.getValueStr(rec, "footerKey");
        SqlTable v_mappingTable = mappingTable.genEmptyTable();
        final Map<String, Integer> mappingField = new HashMap<String, Integer>();
        ITableAppend append = new TableAppendAuto(v_mappingTable, mappingTable) {
          @Override
          public boolean condition() {
            boolean match = mappingTable.getValueStr(incRow, "footerKey").equals(footerKey);
            if (match) {
              mappingField.put(mappingTable.getValueStr(incRow, "fieldName"), v_mappingTable.size() + 1);
            }
            return match;
          }
        };
        append.action();
        SqlTable sourceTable = null;
        if (entity.getMainTableName().equals(sourceTableName)) {
          sourceTable = entity.getMainData();
        } else {
          sourceTable = entity.getData(sourceTableName);
        }
        Map<String, SqlTable> refDatas = new HashMap<String, SqlTable>();
        if (!StringLib.isEmpty(condFormula)) {
          refDatas = MacCheckerUtil.processRefTableMap(condFormula, entity.getMainTableName(), entity.getMainData(), sourceTableName, sourceTable);
        }
        for (int rowIndex = 1; rowIndex <= sourceTable.size(); ++rowIndex) {
          if (!dateTableName.equals(entity.getMainTableName()) && sourceTable.isFieldExist(ruleTable.getValueStr(rec, "dateFieldName"))) {
            tDate = (Date) sourceTable.getValue(rowIndex, ruleTable.getValueStr(rec, "dateFieldName"));
          }
          if (!StringLib.isEmpty(condFormula)) {
            SqlEntity calcEntity = new SqlEntity();
            calcEntity.setMainData(entity.getMainData());
            calcEntity.setMainTableName(entity.getMainTableName());
            Map<String, SqlTable> subDatas = new HashMap<String, SqlTable>();
            if (!entity.getMainTableName().equals(sourceTableName)) {
              subDatas.put(sourceTableName, SqlTableLib.copyRow(rowIndex, sourceTable));
            }
            if (entity.getSubDatas().containsKey(remTableName)) {
              subDatas.put(remTableName, entity.getSubDatas().get(remTableName));
            }
            subDatas.putAll(getRefTableMap(refDatas, entity.getMainTableName(), remTableName, sourceTableName, SqlTableLib.copyRow(rowIndex, sourceTable)));
            if (subDatas.keySet().size() > 0) {
              calcEntity.setSubDatas(subDatas);
            }
            FilterGroupDto dto = (FilterGroupDto) MacJSONUtil.jsonToObject(condFormula, FilterGroupDto.class);
            if (!EntityCalcLib.isConditionPass(calcEntity, dto)) {
              continue;
            }
          }
          AccPrd accPrd = null;
          if (accPrdMap.containsKey(tDate)) {
            accPrd = accPrdMap.get(tDate);
          } else {
            boolean needChkPrd = isNeedChekPrd(moduleName, mainrule.getBoolean(1, "genModel"));
            Object retAccPrd = getAccPrd(beId, tDate, needChkPrd);
            if (retAccPrd instanceof CheckMsg) {
              return retAccPrd;
            }
            accPrd = (AccPrd) retAccPrd;
            accPrdMap.put(tDate, accPrd);
          }
          if (!StringLib.isEmpty(curTableName) && !curTableName.equals(entity.getMainTableName())) {
            curId = ConvertLib.toLong(sourceTable.getValue(rowIndex, ruleTable.getValueStr(rec, "curFieldName")));
          }
          if (!StringLib.isEmpty(rateTableName) && !StringLib.isEmpty(curTableName) && !rateTableName.equals(entity.getMainTableName())) {
            rate = ConvertLib.toDouble(sourceTable.getValue(rowIndex, ruleTable.getValueStr(rec, "rateFieldName")));
          }
          if (curId == 0) {
            curId = MacUtil.getDomCurId(beId);
            rate = 1.0;
          }
          Double amt = 0.0;
          Double domAmt = 0.0;
          int c_d = 0;
          String accDesc = "''";
          String particular = "''";
          String sourceMappingKey = "''";
          String sourceTableKey = "''";
          Map<String, SqlTable> tableMap = new HashMap<String, SqlTable>();
          tableMap.put(entity.getMainTableName(), entity.getMainData());
          tableMap.put(sourceTableName, SqlTableLib.copyRow(rowIndex, sourceTable));
          if (remTable != null) {
            tableMap.put(remTableName, remTable);
          }
          if (!StringLib.isEmpty(accDescFormula)) {
            accDesc = ConvertLib.toString(calcFormula(true, accDescFormula, tableMap, true, true, 100));
          }
          if (!StringLib.isEmpty(particularFormula)) {
            particular = ConvertLib.toString(calcFormula(false, particularFormula, tableMap, true));
          }
          if (!StringLib.isEmpty(sourceMappingKeyFormula)) {
            sourceMappingKey = ConvertLib.toString(calcFormula(false, sourceMappingKeyFormula, tableMap, true, true, 100));
          }
          if (!StringLib.isEmpty(sourceTableKeyFormula)) {
            sourceTableKey = ConvertLib.toString(calcFormula(false, sourceTableKeyFormula, tableMap, true, true, 100));
          }
          if (!StringLib.isEmpty(amtFormula)) {
            Object value = calcFormula(false, amtFormula, tableMap, false);
            if (ConvertLib.toString(value).equals("NaN")) {
              return CheckMsgLib.createMsg(AcError.VOUCHER_AMT_FORMULA_ERROR, "");
            }
            amt = MathLib.round(ConvertLib.toDouble(value), MacUtil.getAmtDecimal(beId));
          }
          if (!StringLib.isEmpty(domAmtFormula)) {
            Object value = calcFormula(false, domAmtFormula, tableMap, false);
            if (ConvertLib.toString(value).equals("NaN")) {
              return CheckMsgLib.createMsg(AcError.VOUCHER_C_D_FORMULA_ERROR, "");
            }
            domAmt = MathLib.round(ConvertLib.toDouble(value), MacUtil.getAmtDecimal(beId));
          } else {
            domAmt = MathLib.round(amt * rate, MacUtil.getAmtDecimal(beId));
          }
          if (MathLib.round(domAmt, MacUtil.getAmtDecimal(beId)) == 0) {
            continue;
          }
          if (!StringLib.isEmpty(directionFormula)) {
            Object value = calcFormula(false, directionFormula, tableMap, false);
            if (ConvertLib.toString(value).equals("NaN")) {
              return CheckMsgLib.createMsg(AcError.VOUCHER_DOMAMT_FORMULA_ERROR, "");
            }
            c_d = ConvertLib.toInteger(value);
          }
          if (c_d == 1 || c_d == -1) {
            if (!forceDirection && domAmt < 0) {
              amt = MathLib.abs(amt);
              domAmt = MathLib.abs(domAmt);
              c_d *= -1;
            }
          } else if (domAmt > 0) {
            c_d = 1;
          } else {
            amt = MathLib.abs(amt);
            domAmt = MathLib.abs(domAmt);
            c_d = -1;
          }
          if (MathLib.round(amt, MacUtil.getAmtDecimal(beId)) == 0) {
            rate = 0.0;
          }
          String aiRefModule = "";
          if (!StringLib.isEmpty(aiRefModuleFieldName)) {
            aiRefModule = sourceTable.getValueStr(rowIndex, aiRefModuleFieldName);
          }
          Long aiRefId = 0l;
          if (!StringLib.isEmpty(aiRefIdFieldName)) {
            aiRefId = sourceTable.getLong(rowIndex, aiRefIdFieldName);
          }
          String aiRefLot = "";
          if (!StringLib.isEmpty(aiRefLotFieldName)) {
            aiRefLot = sourceTable.getValueStr(rowIndex, aiRefLotFieldName);
          }
          SqlTable aiRefTable = getAiRefTable(aiRefModule, aiRefId, aiRefLot, false, accDFModule);
          String sourceTranType = "";
          long sourceTranId = 0;
          String sourceTranLot = "";
          if (!StringLib.isEmpty(sourceAccMapping)) {
            String[] array = sourceAccMapping.split("\\;");
            if (array.length >= 2) {
              String tranTypeField = array[0];
              String tranIdField = array[1];
              String tranLotField = "";
              if (array.length == 3) {
                tranLotField = array[2];
              }
              if (sourceTable.isFieldExist(tranTypeField) && sourceTable.isFieldExist(tranIdField) && (StringLib.isEmpty(tranLotField) || sourceTable.isFieldExist(tranLotField))) {
                sourceTranType = sourceTable.getValueStr(rowIndex, tranTypeField);
                if (!StringLib.isEmpty(tranLotField)) {
                  sourceTranLot = sourceTable.getValueStr(rowIndex, tranLotField);
                }
                long tranIdValue = 0;
                if (tranIdField.equals("hId")) {
                  tranIdValue = tranId;
                } else {
                  tranIdValue = sourceTable.getLong(rowIndex, tranIdField);
                }
                sourceTranId = tranIdValue;
              }
            }
          }
          long accId = 0;
          if (use3pdAcc) {
            accId = get3pdAccount(beId, ruleTable, rec, sourceTable, rowIndex, entity);
          } else if (accIdFromSource) {
            if (aiRefTable != null && aiRefTable.size() > 0) {
              accId = aiRefTable.getLong(1, "accId");
            }
            String refSource = processRefSourceSqlData(aiRefModule, aiRefId, aiRefLot, moduleName, tranId);
            if (StringLib.isEmpty(refsourceSql)) {
              refsourceSql = refSource;
            } else {
              refsourceSql = refsourceSql + "," + refSource;
            }
          } else if (accId == 0) {
            accId = getAccId(accFormula, entity.getMainTableName(), entity.getMainData(), sourceTableName, SqlTableLib.copyRow(rowIndex, sourceTable));
          }
          if (accIdFromSource && accId == 0) {
            continue;
          }
          boolean groupAcc = false;
          if (accId != 0 && !chkList.contains(accId)) {
            SqlTable chacc = CawDs.getSqlResult("select groupAcc from chacc where id = " + accId);
            if (chacc != null && chacc.size() > 0) {
              groupAcc = chacc.getBoolean(1, "groupAcc");
            }
            chkList.add(accId);
          }
          if (accId == 0 && accReq || groupAcc) {
            StringBuffer buf = new StringBuffer();
            buf.append(CawGlobal.getMess("ce01_ac.genVoucherAccError") + "<br>");
            buf.append(CawGlobal.getMess("ce01_ac.voucherGenerationCode") + " : " + getVoucherRuleMainTable(voucherId).getValueStr(1, "code") + "<br>");
            buf.append(CawGlobal.getMess("ce01_core.rowno") + " : " + rec + "<br>");
            CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
            msg.setInfo_desc(buf.toString());
            msg.setHtmlMessage(true);
            return msg;
          }
          StringBuilder rowValue = new StringBuilder();
          rowValue.append("(");
          rowValue.append("@ID,");
          rowValue.append("'" + StringLib.padl((count++) + "", 6, ' ') + "',");
          rowValue.append(beId + ",");
          rowValue.append("'" + DateLib.dateToString(tDate) + "',");
          rowValue.append("'" + moduleName + "',");
          rowValue.append(tranId + ",");
          rowValue.append(amt + ",");
          rowValue.append(domAmt + ",");
          rowValue.append(c_d + ",");
          rowValue.append(curId + ",");
          rowValue.append(rate + ",");
          rowValue.append(accId + ",");
          rowValue.append("(select " + accDesc + "),");
          rowValue.append("(select " + particular + "),");
          rowValue.append("(select " + sourceMappingKey + "),");
          rowValue.append("(select " + sourceTableKey + "),");
          rowValue.append(0);
          if (!genModel) {
            rowValue.append(",'" + accDFModule + "'");
          }
          String source = "";
          if (!StringLib.isEmpty(sourceAccMapping)) {
            source = processSourceSqlData(sourceTranType, sourceTranId, sourceTranLot, accId);
          }
          for (String fieldName : MappingHandlerLib.getMappingField()) {
            DdTable t = CawGlobal.getDDTable("t");
            DdColumn col = (DdColumn) t.getColumn().get(fieldName);
            Class<?> type = col.getJavaType();
            Object value = col.getDefValue();
            if (mappingField.containsKey(fieldName)) {
              String tableName = v_mappingTable.getValueStr(mappingField.get(fieldName), "sourceTable");
              String sourceField = v_mappingTable.getValueStr(mappingField.get(fieldName), "sourceField");
              String fieldType = v_mappingTable.getValueStr(mappingField.get(fieldName), "fieldType");
              if (fieldType.equals("field") && !StringLib.isEmpty(tableName) && !StringLib.isEmpty(sourceField)) {
                value = getFieldValue(entity.getMainTableName(), entity.getMainData(), sourceTableName, SqlTableLib.copyRow(rowIndex, sourceTable), tableName, sourceField);
              } else if (fieldType.equals("source") && !StringLib.isEmpty(sourceField)) {
                if (aiRefTable != null && aiRefTable.size() > 0 && aiRefTable.isFieldExist(sourceField)) {
                  value = aiRefTable.getValue(1, sourceField);
                }
              } else if (fieldType.equals("value")) {
                value = v_mappingTable.getValue(mappingField.get(fieldName), "defValue");
              } else if (fieldType.equals("formula")) {
                String formula = v_mappingTable.getValueStr(mappingField.get(fieldName), "defValue");
                if (!StringLib.isEmpty(formula)) {
                  value = calcFormula(!"html".equals(col.getDefPattern()), formula, tableMap, (type.equals(String.class)), false, 0);
                }
              }
            }
            if (type.equals(String.class)) {
              value = ConvertLib.toString(value);
            } else if (type.equals(Date.class)) {
              if (value instanceof Date) {
                value = DateLib.dateToString((Date) value);
              } else if (!(value instanceof String)) {
                value = DateLib.dateToString(DateLib.getEmptyTime());
              }
            } else if (type.equals(int.class)) {
              value = ConvertLib.toInteger(value);
            } else if (type.equals(double.class)) {
              value = ConvertLib.toDouble(value);
            } else if (type.equals(long.class)) {
              value = ConvertLib.toLong(value);
            } else if (type.equals(boolean.class)) {
              value = ConvertLib.toBoolean(value) ? 1 : 0;
            }
            if (MacUtil.isIn(fieldName, new String[]{"monthlyPeriodId", "weeklyPeriodId"}) && ConvertLib.toLong(value) == 0) {
              if (fieldName.equals("monthlyPeriodId")) {
                value = accPrd.getMonthlyPeriodId();
              } else if (fieldName.equals("weeklyPeriodId")) {
                value = accPrd.getWeeklyPeriodId();
              }
            }
            if (!type.equals(String.class) && !type.equals(Date.class)) {
              rowValue.append(", " + value);
            } else {
              rowValue.append(", '" + ConvertLib.toString(value).replace("'", "\'\'") + "'");
            }
            if (!StringLib.isEmpty(sourceAccMapping) && MappingHandlerLib.isSourceField(fieldName)) {
              if (!type.equals(String.class) && !type.equals(Date.class)) {
                source += ", " + value;
              } else {
                source += ", '" + ConvertLib.toString(value).replace("'", "\'\'") + "'";
              }
            }
          }
          if (!StringLib.isEmpty(sourceAccMapping)) {
            source += ") ";
            if (StringLib.isEmpty(sourceSql)) {
              sourceSql = source;
            } else {
              sourceSql += "," + source;
            }
          }
          rowValue.append(")");
          footerSql += (footerSql.isEmpty() ? "" : ",") + rowValue;
          // running balance per date, used to add the adjustment row
          double adjAmt = 0;
          String adjKey = DateLib.dateToString(tDate);
          if (adjMap.containsKey(adjKey)) {
            adjAmt = adjMap.get(adjKey);
          }
          adjAmt = MathLib.round(adjAmt + domAmt * c_d, MacUtil.getAmtDecimal(beId));
          adjMap.put(adjKey, adjAmt);
        }
      }
    }
    boolean useAdjExAcc = FinanceUtil.useAdjExAcc(beId);
    String adjExDir = FinanceUtil.getAdjExDir(beId);
    for (String adjKey : adjMap.keySet()) {
      if (!validBal) {
        continue;
      }
      double adjAmt = adjMap.get(adjKey);
      if (MathLib.round(adjAmt, MacUtil.getAmtDecimal(beId)) != 0) {
        adjAmt = MathLib.round(adjAmt, MacUtil.getAmtDecimal(beId));
        if (!useAdjExAcc) {
          CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, "");
          msg.setInfo_desc(CawGlobal.getMess("ce01_ac.jlBalanceError3"));
          msg.setHtmlMessage(true);
          return msg;
        }
        Date tDate = DateLib.parseDate(adjKey.split(",")[0]);
        long virDeptId = 0;
        if (entity.getMainData().isFieldExist("virDeptId")) {
          virDeptId = entity.getMainData().getLong(1, "virDeptId");
        }
        AccPrd accPrd = null;
        if (accPrdMap.containsKey(tDate)) {
          accPrd = accPrdMap.get(tDate);
        } else {
          Object retAccPrd = getAccPrd(beId, tDate);
          if (retAccPrd instanceof CheckMsg) {
            return retAccPrd;
          }
          accPrd = (AccPrd) retAccPrd;
          accPrdMap.put(tDate, accPrd);
        }
        StringBuilder rowValue = new StringBuilder();
        rowValue.append("(");
        rowValue.append("@ID,");
        rowValue.append("'" + StringLib.padl((count++) + "", 6, ' ') + "',");
        rowValue.append(beId + ",");
        rowValue.append("'" + DateLib.dateToString(tDate) + "',");
        rowValue.append("'" + moduleName + "',");
        rowValue.append(tranId + ",");
        double adjAccAmt = MathLib.abs(adjAmt);
        int c_d = adjAmt > 0 ? -1 : 1;
        if (c_d == -1 && adjExDir.equals("credit")) {
          adjAccAmt = -adjAccAmt;
          c_d = 1;
        } else if (c_d == 1 && adjExDir.equals("debit")) {
          adjAccAmt = -adjAccAmt;
          c_d = -1;
        }
        rowValue.append(adjAccAmt + ",");
        rowValue.append(adjAccAmt + ",");
        rowValue.append(c_d + ",");
        rowValue.append(MacUtil.getDomCurId(beId) + ",");
        rowValue.append("1,");
        rowValue.append(adjAcc + ",");
        String accDesc = "";
        SqlTable adjAccInfo = CawDs.getResult("select id, `desc`, i18nField from chacc where id = " + adjAcc + ";");
        if (adjAccInfo != null && adjAccInfo.size() > 0) {
          accDesc = MacUtil.getI18nValueStr(adjAccInfo, "chacc", 1, "desc");
          if (accDesc.isEmpty()) {
            accDesc = adjAccInfo.getValueStr(1, "desc");
          }
        }
        rowValue.append("'" + accDesc.replace("'", "''") + "',");
        rowValue.append("'',");
        rowValue.append("'',");
        rowValue.append("'',");
        rowValue.append(1);
        if (!genModel) {
          rowValue.append(",'" + accDFModule + "'");
        }
        DdTable mainDdt = CawGlobal.getDDTable(entity.getMainTableName());
        Module module = CawGlobal.getModule(moduleName);
        for (String fieldName : MappingHandlerLib.getMappingField()) {
          DdTable t = CawGlobal.getDDTable("t");
          Class<?> type = ((DdColumn) t.getColumn().get(fieldName)).getJavaType();
          Object value = ((DdColumn) t.getColumn().get(fieldName)).getDefValue();
          if (fieldName.equals("virDeptId")) {
            value = virDeptId;
          }
          if (type.equals(String.class)) {
            value = ConvertLib.toString(value);
          } else if (type.equals(Date.class)) {
            if (value instanceof Date) {
              value = DateLib.dateToString((Date) value);
            } else if (!(value instanceof String)) {
              value = DateLib.dateToString(DateLib.getEmptyTime());
            }
          } else if (type.equals(int.class)) {
            value = ConvertLib.toInteger(value);
          } else if (type.equals(double.class)) {
            value = ConvertLib.toDouble(value);
          } else if (type.equals(long.class)) {
            value = ConvertLib.toLong(value);
          } else if (type.equals(boolean.class)) {
            value = ConvertLib.toBoolean(value) ? 1 : 0;
          }
          if (MacUtil.isIn(fieldName, new String[]{"monthlyPeriodId", "weeklyPeriodId"}) && ConvertLib.toLong(value) == 0) {
            if (fieldName.equals("monthlyPeriodId")) {
              value = accPrd.getMonthlyPeriodId();
            } else if (fieldName.equals("weeklyPeriodId")) {
              value = accPrd.getWeeklyPeriodId();
            }
          } else if (fieldName.equals("staffId")) {
            if (mainDdt != null && mainDdt.getColumn().containsKey("staffId")) {
              value = entity.getMainData().getLong(1, "staffId");
            }
          } else if (MacUtil.isIn(fieldName, new String[]{"debtorType"})) {
            if (module != null && ConvertLib.toString(module.getParam().get("aiType")).equals("debtor")) {
              if (mainDdt != null && mainDdt.getColumn().containsKey("AIType")) {
                value = entity.getMainData().getValueStr(1, "AIType");
              }
            } else if (mainDdt != null && mainDdt.getColumn().containsKey("cusId")) {
              value = "cus";
            }
          } else if (MacUtil.isIn(fieldName, new String[]{"cusId"})) {
            if (module != null && ConvertLib.toString(module.getParam().get("aiType")).equals("debtor")) {
              if (mainDdt != null && mainDdt.getColumn().containsKey("AIId")) {
                value = entity.getMainData().getLong(1, "AIId");
              }
            } else if (mainDdt != null && mainDdt.getColumn().containsKey("cusId")) {
              value = entity.getMainData().getLong(1, "cusId");
            }
          } else if (MacUtil.isIn(fieldName, new String[]{"creditorType"})) {
            if (module != null && ConvertLib.toString(module.getParam().get("aiType")).equals("creditor")) {
              if (mainDdt != null && mainDdt.getColumn().containsKey("AIType")) {
                value = entity.getMainData().getValueStr(1, "AIType");
              }
            } else if (mainDdt != null && mainDdt.getColumn().containsKey("venId")) {
              value = "ven";
            }
          } else if (MacUtil.isIn(fieldName, new String[]{"venId"})) {
            if (module != null && ConvertLib.toString(module.getParam().get("aiType")).equals("creditor")) {
              if (mainDdt != null && mainDdt.getColumn().containsKey("AIId")) {
                value = entity.getMainData().getLong(1, "AIId");
              }
            } else if (mainDdt != null && mainDdt.getColumn().containsKey("venId")) {
              value = entity.getMainData().getLong(1, "venId");
            }
          } else if (AiCodeSettingUtil.isAiCodeName(fieldName)) {
            if (mainDdt != null && mainDdt.getColumn().containsKey(fieldName)) {
              value = entity.getMainData().getLong(1, fieldName);
            }
          }
          if (!type.equals(String.class) && !type.equals(Date.class)) {
            rowValue.append(", " + value);
          } else {
            rowValue.append(", '" + ConvertLib.toString(value).replace("'", "\'\'") + "'");
          }
        }
        rowValue.append(")");
        footerSql += (footerSql.isEmpty() ? "" : ",") + rowValue;
      }
    }
    if (!StringLib.isEmpty(footerSql)) {
      sqlParamMap.put("footerSql", footerSql);
    }
    if (MacUtil.isIn(accDFModule, new String[]{"accDF", "accDFE"})) {
      String accdfsourceName = "accdfsource";
      String accdfrefsourceName = "accdfrefsource";
      if (accDFModule.equals("accDFE")) {
        accdfsourceName = "extaccdfsource";
        accdfrefsourceName = "extaccdfrefsource";
      }
      String delSourceSql = " delete from " + accdfsourceName + " where tranType = '" + moduleName + "' and tranId = " + tranId + ";";
      if (!StringLib.isEmpty(sourceSql)) {
        sourceSql = delSourceSql + processSourceInsertSql(accdfsourceName, sourceSql);
      } else {
        sourceSql = delSourceSql;
      }
      sqlParamMap.put("sourceSql", sourceSql);
      String delRefSourceSql = " delete from " + accdfrefsourceName + " where tranType = '" + moduleName + "' and tranId = " + tranId + ";";
      if (!StringLib.isEmpty(refsourceSql)) {
        refsourceSql = delRefSourceSql + "insert into " + accdfrefsourceName + "(sourceType, sourceId, sourceLot, tranType, tranId)values" + refsourceSql;
      } else {
        refsourceSql = delRefSourceSql;
      }
      sqlParamMap.put("refSourceSql", refsourceSql);
    }
    return sqlParamMap;
  }
}
