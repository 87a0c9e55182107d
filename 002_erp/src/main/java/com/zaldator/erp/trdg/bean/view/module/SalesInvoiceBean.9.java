package com.zaldator.erp.trdg.bean.view.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.erp.core.bean.decorator.BatchGenDataDecorator;
import com.zaldator.erp.core.bean.listener.BatchGenListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.bean.MacPriceUtil;
import com.zaldator.erp.trdg.bean.query.TradeQueryUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "trdgSalesInvoice")
@ViewScoped
public class SalesInvoiceBean extends MacCalcModuleBean implements BatchGenListener {

	@Override
	public void loadBatchGenData(SqlTable origTable, final JSONObject param) {
		// The renamed fields (tranCode to code, tranDate to tDate, doctypeId to jlTypeId) are
		// copied in addition to any header field whose name matches exactly.
		for (String fieldName : origTable.getFieldsName()) {
			if (fieldName.equals("tranCode") && getMainData().isFieldExist("code")) {
				getMainData().setValue(1, "code", origTable.getValue(1, "tranCode"));
			} else if (fieldName.equals("tranDate") && getMainData().isFieldExist("tDate")) {
				getMainData().setValue(1, "tDate", origTable.getValue(1, "tranDate"));
			} else if (fieldName.equals("doctypeId") && getMainData().isFieldExist("jlTypeId")) {
				getMainData().setValue(1, "jlTypeId", origTable.getValue(1, "doctypeId"));
			}
			if (getMainData().isFieldExist(fieldName))
				getMainData().setValue(1, fieldName, origTable.getValue(1, fieldName));
		}

		SqlTable _comsoSot = null;
		String cuspono = "";
		SqlTable distSourceTable = MacSqlTableLib
				.selectDistinctTable(origTable, new String[] { "sourceType", "sourceId" });
		// When several sources are present, header fields such as manId and position end up
		// holding the values of the last source read. Their source lines and discounts are
		// appended together.
		for (int i : distSourceTable) {
			String sourceType = distSourceTable.getString(i, "sourceType");
			long sourceId = distSourceTable.getLong(i, "sourceId");
			if ("oldso".equals(sourceType)) {
				if (sourceId != 0) {
					SqlEntity soEntity = MacBeanUtil.readModuleEntity("oldso", sourceId);
					if (soEntity != null) {
						SqlTable mainso = soEntity.getData("mainso");
						getMainData().setValue(1, "manId", mainso.getValue(1, "manId"));
						getMainData().setValue(1, "position", mainso.getValue(1, "position"));
						getMainData().setValue(1, "weightUnit", mainso.getValue(1, "weightUnit"));
						getMainData().setValue(1, "measUnit", mainso.getValue(1, "measUnit"));
						getMainData().setValue(1, "pchuSourceCode", mainso.getValue(1, "code"));
						getMainData().setValue(1, "vehicleId", mainso.getValue(1, "vehicleId"));
						cuspono = mainso.getString(1, "cuspono");
						SqlTable sot = soEntity.getData("sot");
						if (_comsoSot == null) {
							_comsoSot = sot;
						} else {
							SqlTableLib.append(_comsoSot, sot);
						}
						SqlTable remtar = getEntity().getData("remtar");
						SqlTable remso = soEntity.getData("remso");
						// The identity and ownership fields are excluded so the target remark row
						// keeps its own id, revision, header link and item number.
						for (String fieldName : remso.getFieldsName()) {
							if (remtar.isFieldExist(fieldName) && !MacUtil.isIn(fieldName,
									new String[] { "id", "iRev", "hId", "beId", "itemNo", "ce01Module" })) {
								remtar.setValue(1, fieldName, remso.getValue(1, fieldName));
							}
						}
						SqlTable sodisc = soEntity.getData("sodisc");
						SqlTableLib.append(getEntity().getData("sidisc"), sodisc);
					}
				}
			} else if ("dn".equals(sourceType)) {
				if (sourceId != 0) {
					SqlEntity soEntity = MacBeanUtil.readModuleEntity("dn", sourceId);
					if (soEntity != null) {
						SqlTable maindn = soEntity.getData("maindn");
						getMainData().setValue(1, "manId", maindn.getValue(1, "manId"));
						getMainData().setValue(1, "position", maindn.getValue(1, "position"));
						getMainData().setValue(1, "weightUnit", maindn.getValue(1, "weightUnit"));
						getMainData().setValue(1, "measUnit", maindn.getValue(1, "measUnit"));
						SqlTable dnt = soEntity.getData("dnt");
						if (_comsoSot == null) {
							_comsoSot = dnt;
						} else {
							SqlTableLib.append(_comsoSot, dnt);
						}
						SqlTable remtar = getEntity().getData("remtar");
						SqlTable remdn = soEntity.getData("remdn");
						for (String fieldName : remdn.getFieldsName()) {
							if (remtar.isFieldExist(fieldName) && !MacUtil.isIn(fieldName,
									new String[] { "id", "iRev", "hId", "beId", "itemNo", "ce01Module" })) {
								remtar.setValue(1, fieldName, remdn.getValue(1, fieldName));
							}
						}
						SqlTable dndisc = soEntity.getData("dndisc");
						SqlTableLib.append(getEntity().getData("sidisc"), dndisc);
					}
				}
			} else if ("siso".equals(sourceType)) {
				if (sourceId != 0) {
					SqlEntity soEntity = MacBeanUtil.readModuleEntity("siso", sourceId);
					if (soEntity != null) {
						SqlTable maintar = soEntity.getData("maintar");
						getMainData().setValue(1, "manId", maintar.getValue(1, "manId"));
						getMainData().setValue(1, "position", maintar.getValue(1, "position"));
						getMainData().setValue(1, "weightUnit", maintar.getValue(1, "weightUnit"));
						getMainData().setValue(1, "measUnit", maintar.getValue(1, "measUnit"));
						SqlTable art = soEntity.getData("art");
						if (_comsoSot == null) {
							_comsoSot = art;
						} else {
							SqlTableLib.append(_comsoSot, art);
						}
						SqlTable remtar = getEntity().getData("remtar");
						SqlTable sourceRem = soEntity.getData("remtar");
						for (String fieldName : sourceRem.getFieldsName()) {
							if (remtar.isFieldExist(fieldName) && !MacUtil.isIn(fieldName,
									new String[] { "id", "iRev", "hId", "beId", "itemNo", "ce01Module" })) {
								remtar.setValue(1, fieldName, sourceRem.getValue(1, fieldName));
							}
						}
						SqlTable sourceDisc = soEntity.getData("sidisc");
						SqlTableLib.append(getEntity().getData("sidisc"), sourceDisc);
					}
				}
			}
		}
		// _comsoSot stays null when no row has a readable oldso, dn or siso source. The key joins
		// header id, product id and lot with "^v^".
		ITableStaticIndex myIndex = new TableStaticIndexAdapter(_comsoSot) {
			@Override
			public String getIndexKey() {
				return src.getLong(srcRow, "hId") + "^v^" + src.getLong(srcRow, "proId") + "^v^" + src.getString(srcRow,
						"lot");
			}

		};
		myIndex.action();
		long curId = getMainData().getLong(1, "curId");
		MacWebUtil.setCurSym(curId);
		WebUtil.setDisabled(curId == MacUtil.getDomCurId(getBeId()), new String[] { "maintar_rate" });

		setVariable("srcModuleNames",
				MacBeanUtil.getSrcModuleNames(getMainData().getLong(1, "flowTypeId"), getModule()));

		long cusId = getMainData().getLong(1, "cusId");

		List<FormatCond> conds = ListLib.newList();
		conds.add(ErpQueryUtil.simpleCond("id", "=", cusId + ""));
		SqlTable cusInfo = ErpQueryUtil.searchWsData("approvedSalesCus", null, conds);
		if (cusInfo != null && cusInfo.size() > 0) {
			String acc = "salesCus.id.cusacc.";
			getMainData().setValue(1, "hpSetting", cusInfo.getValue(1, acc + "hpSetting"));
			getMainData().setValue(1, "dayOfMonth", cusInfo.getValue(1, acc + "dayOfMonth"));
			getMainData().setValue(1, "aInvMonth", cusInfo.getValue(1, acc + "aInvMonth"));
			// An installment count of 0 from the customer is stored as 1.
			getMainData().setValue(1, "installNo",
					cusInfo.getValueNum(1, acc + "installNo") == 0 ? 1 : cusInfo.getValueNum(1, acc + "installNo"));
		}

		MacBeanUtil.assignContact(getMainData(), getMTName(), "cust", cusId, false);

		int rec;
		int newIndex = 0;

		EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");

		List<Integer> rowIndexs = ListLib.newList();
		// Rows whose addRow event is refused are skipped, so rowIndexs can hold fewer entries than
		// origTable has rows. Every later pass works only on rowIndexs.
		for (rec = 1; rec <= origTable.size(); rec++) {
			if (eTable != null) {
				boolean flag = getTableModel(getFTName()).triggerTableEvent(eTable, TableAction.ActionType.addRow);
				if (!flag) {
					continue;
				}
				newIndex = eTable.getNewIndex();

			} else {
				newIndex = getMainFooter().addRow();
			}
			rowIndexs.add(newIndex);
			int i1 = 0;
			String[] fields = new String[origTable.getFieldsName().size()];
			for (String fieldName : origTable.getFieldsName()) {
				if (getMainFooter().isFieldExist(fieldName)) {
					getMainFooter().setValue(newIndex, fieldName, origTable.getValue(rec, fieldName));
				}
				fields[i1] = fieldName;
				i1++;
			}
			getMainFooter().setValue(newIndex, "useLotno", 1);
			getMainFooter().setValue(newIndex, "inventoryItem", 1);


			getMainFooter().setValue(newIndex, "cuspono", cuspono);

			// The key must be built exactly as getIndexKey above builds it. The footer's sourceId
			// is matched against the source line's hId, and sourceLot against its lot.
			int rec1 = myIndex
					.seek(getMainFooter().getLong(newIndex, "sourceId")
							+ "^v^"
							+ getMainFooter()
							.getLong(newIndex, "proId")
							+ "^v^"
							+ getMainFooter()
							.getString(newIndex, "sourceLot"));
			if (rec1 > 0) {

				// Only fields not already supplied by origTable are filled from the matched source
				// line. Keys, lot and unit fields are also skipped, so the batch row's own values
				// and identity win.
				for (String fieldName : _comsoSot.getFieldsName()) {

					if (getMainFooter().isFieldExist(fieldName)
							&& !MacUtil.isIn(fieldName, fields)
							&& !MacUtil.isIn(fieldName, new String[] { "id", "iRev", "hId",
									"beId", "itemNo", "ce01Module", "sourceType",
									"sourceId", "sourceLot", "proId", "lot",
									"unitId", "footerKey", "lotNoId", "newLotno", "sourceCliId" })) {
						getMainFooter().setValue(newIndex, fieldName, _comsoSot.getValue(rec1, fieldName));
					}
				}
			}
			TradeUtil.generateLot(getModule(), getBeId(), newIndex, getMainFooter(), null, "lot", "proId");
			MacUtil.genSubFooterkey(newIndex, getMainFooter());

			// Unit 1 and unit 2 start out as the row's own qty and unit. The qty itself is not
			// converted here.
			getMainFooter().setValue(newIndex, "qty1", getMainFooter().getValue(newIndex, "qty"));
			getMainFooter().setValue(newIndex, "unit1Id", getMainFooter().getValue(newIndex, "unitId"));
			getMainFooter().setValue(newIndex, "unit2Id", getMainFooter().getValue(newIndex, "unitId"));
			if (TradeUtil.checkUseLotnoTable(getBeId(), "siso")) {
				SqlTable myLotnoTable_temp = null;
				// The lot number table travels as JSON in lotnoTableStr. It is re-keyed to the new
				// footerKey so that its rows attach to this footer row, which is why
				// genSubFooterkey has to run first.
				if (!origTable.getString(rec, "lotnoTableStr").isEmpty())
					myLotnoTable_temp = JSON.parseObject(origTable.getString(rec, "lotnoTableStr"), SqlTable.class);
				SqlTable myLotnoTable = myLotnoTable_temp;
				if (myLotnoTable != null) {
					for (int i = 1; i <= myLotnoTable.size(); i++) {
						myLotnoTable.setValue(i, "footerKey", getMainFooter().getValue(newIndex, "footerKey"));
					}
					SqlTable lotnoTable = getModuleController().getEntity()
							.getData(ConvertLib.toString(getVariable("mainLotnoName")));
					if (lotnoTable != null) {
						ITableAppend lotnoTempAppend = new TableAppendAuto(lotnoTable, myLotnoTable) {
							@Override
							public boolean condition() {
								// A lot row is appended only when it has a lot number or is marked
								// as a new lot, and its qty is nonzero.
								return (!(StringLib.isEmpty(myLotnoTable.getValueStr(incRow, "lotno"))) ||
										myLotnoTable.getInteger(incRow, "newLotno") == 1) &&
										myLotnoTable.getDouble(incRow, "qty") != 0;
							}
						};
						lotnoTempAppend.action();
					}
				}
			}
			if (origTable.isFieldExist("sourceTableDataStr") && !origTable.getValueStr(rec, "sourceTableDataStr").isEmpty()) {
				SqlTable sourceTableData = (SqlTable) MacJSONUtil.jsonToObject(origTable.getValueStr(rec, "sourceTableDataStr"), SqlTable.class);
				if (sourceTableData != null && sourceTableData.size() > 0) {
					assignSourceRelatedFields(getMainFooter(), newIndex, getMainFooter().getValueStr(newIndex, "sourceType"), sourceTableData, 1);
				}
			}
		}
		String sumProQty = "";
		if (param.containsKey("sumProQty")) {
			sumProQty = ConvertLib.toString(param.get("sumProQty"));
			// "--" is treated the same as having no sumProQty value.
			if (sumProQty.equals("--")) {
				sumProQty = "";
			}
		}

		if (eTable != null) {
			eTable.setPartialUpdate(false);
		}

		String upOrigin = ConvertLib.toString(getVariable("upOrigin"));
		// Non-empty origin settings in param replace the stored view variables and stay for later
		// calls.
		if (param.containsKey("upOrigin") && !StringLib.isEmpty(param.getString("upOrigin"))) {
			upOrigin = param.getString("upOrigin");
			setVariable("upOrigin", upOrigin);
		}
		String descOrigin = ConvertLib.toString(getVariable("descOrigin"));
		if (param.containsKey("descOrigin") && !StringLib.isEmpty(param.getString("descOrigin"))) {
			descOrigin = param.getString("descOrigin");
			setVariable("descOrigin", descOrigin);
		}

		SqlTable priceQty = getSumQtyTable(MacPriceUtil.buildFooterTable(getMainFooter(), rowIndexs, new String[] {}));

		SqlTable priceList = MacPriceUtil.multi_get_price(getMainData().getLong(1, "cusId"), priceQty, upOrigin,
				descOrigin);

		SqlTable refCode = TradeQueryUtil
				.getLastSalesRefCode(getBeId(), getMainData().getLong(1, "cusId"),
						(Date) getMainData().getValue(1, "tDate"),
						ConvertLib.toString(getVariable("descOrigin")), getMainFooter(), rowIndexs);
		TableStaticIndexAdapter refCodeStaticIndex = new TableStaticIndexAdapter(refCode) {

			@Override
			public String getIndexKey() {
				return src.getValueStr(srcRow, "proId");
			}
		};
		refCodeStaticIndex.action();

		for (int i : rowIndexs) {
			// A refCode already set on a row is kept. Rows with no match from the last sales
			// reference get an empty string.
			if (StringLib.isEmpty(getMainFooter().getValueStr(i, "refCode"))) {
				int index = refCodeStaticIndex.seek(getMainFooter().getValueStr(i, "proId"));
				if (index > 0) {
					getMainFooter().setValue(i, "refCode", refCode.getValue(index, "refCode"));
				} else {
					getMainFooter().setValue(i, "refCode", "");
				}
			}
			// Price is applied only to rows whose source type is "pro". When the exchange rate is
			// 0, the domestic-amount path is used instead of unit price.
			if (getMainFooter().getString(i, "sourceType").equals("pro") && priceList != null) {
				if (getMainData().getDouble(1, "rate") != 0) {
					getCalcDelegate().efe_mainfooter_up(true, i, priceList, false);
				} else {
					getCalcDelegate().efe_mainfooter_desc(i, priceList);
				}
			}
			getCalcDelegate().calc_a_mainfooter_up(i);
		}

		// Invoice totals are calculated once, after every row's amounts have been recalculated.
		getCalcDelegate().calc_invamt();
		Set<Long> orderIds = new HashSet<>();
		for (int footerRec = 1; footerRec <= getMainFooter().size(); footerRec++) {
			String newsourceType = getMainFooter().getString(footerRec, "sourceType");
			long newsourceId = getMainFooter().getLong(footerRec, "sourceId");
			if ("oldso".equals(newsourceType) && newsourceId != 0) {
				orderIds.add(newsourceId);
			}
		}
		if (orderIds.size() > 0) {
			// The "-1" seed keeps the IN list well-formed. Ids come from every footer row, not
			// just the new ones, and the set removes duplicates.
			StringBuffer buf = new StringBuffer("-1");
			for (Long id : orderIds) {
				buf.append("," + id);
			}
			List<FormatCond> conds1 = ListLib.newList();
			List<String> extraFields = ListLib.newList();
			extraFields.add("mainso.recId");
			conds1.add(ErpQueryUtil.simpleCond("id", "in", buf.toString()));
			SqlTable recInfo = ErpQueryUtil.searchWsData("oldso", extraFields, conds1);
			if (recInfo != null && recInfo.size() > 0) {
				recInfo.addField(new SqlTableField("refType", String.class));
				recInfo.addField(new SqlTableField("lot", String.class));
				recInfo.addField(new SqlTableField("recRegName", String.class));
				// Each order is marked as reference type oldso with lot "A", so that
				// load_depositReceipt can find its deposit receipts.
				for (int k = 1; k <= recInfo.size(); k++) {
					recInfo.setValue(k, "recRegName", "recReg");
					recInfo.setValue(k, "refType", "oldso");
					recInfo.setValue(k, "lot", "A");
				}
				String orderList = MacXMLUtil.buildXmlString(recInfo,
						new String[] { "recRegName", "recId", "refType", "id", "lot" },
						new String[] { "sTranType", "sTranId", "refType", "sorId", "lot" });
				SqlTable orderInfo = load_depositReceipt(orderList);
				if (orderInfo != null && orderInfo.size() > 0) {
					EditTable eTable1 = (EditTable) WebUtil.findComponent("sidepo");
					if (eTable1 != null) {
						assign_depofooter(orderInfo, eTable1);
					}
				}
			}
		}

		// Decorators run last, after totals and deposits are in place, and receive the original
		// batch table.
		getController().notifyDecorator(BatchGenDataDecorator.class,
				(decorator, params) -> _lambda$loadBatchGenData$50((BatchGenDataDecorator) decorator, params),
				new Object[] { origTable });
	}

	/**
	 * Overwrites "qty" in the given table in place and returns the same table. A null table is
	 * returned as is. The result is used as the quantity basis for price lookup, so price breaks
	 * apply to the combined quantity of a product.
	 */
	public SqlTable getSumQtyTable(SqlTable table) {
		if (table != null) {
			SqlTable myPrice = ErpQueryUtil.getProRatioList(table, getBeId());
			TableStaticIndexAdapter myPriceIndex = MacUtil.getStaticIndex(myPrice, new String[] { "proId", "priceId" });
			HashMap<Long, Double> sumQty = new HashMap<>();
			for (int i = 1; i <= table.size(); i++) {
				long proId = table.getLong(i, "proId");
				double qty = 0.0;
				if (sumQty.containsKey(proId)) {
					qty = sumQty.get(proId);
				}
				int priceRec = myPriceIndex.seek(MacUtil.getIndexStr(table, i, new String[] { "proId", "unitId" }));
				int ratio_n = 1;
				int ratio_d = 1;
				if (priceRec > 0) {
					// Each row's qty is taken into a shared per-product unit as qty * ratioN /
					// ratioD, then rounded to the BE's qty decimals before adding. With ratioN 12,
					// ratioD 1 and qty 2, this adds 24. Rows with no ratio found keep ratio 1/1.
					ratio_n = myPrice.getInteger(priceRec, "ratioN");
					ratio_d = myPrice.getInteger(priceRec, "ratioD");
				}
				qty += MathLib.round(table.getValueNum(i, "qty") * ratio_n / ratio_d,
						TradeUtil.getQtyDecimal(getBeId()));

				sumQty.put(proId, qty);
			}

			// This second pass has to run only after the first pass has finished over all rows, so
			// that each row sees the complete sum for its product.
			for (int i = 1; i <= table.size(); i++) {
				long proId = table.getLong(i, "proId");
				double qty = 0.0;
				if (sumQty.containsKey(proId)) {
					qty = sumQty.get(proId);
				}

				int priceRec = myPriceIndex.seek(MacUtil.getIndexStr(table, i, new String[] { "proId", "unitId" }));
				int ratio_n = 1;
				int ratio_d = 1;
				if (priceRec > 0) {
					ratio_n = myPrice.getInteger(priceRec, "ratioN");
					ratio_d = myPrice.getInteger(priceRec, "ratioD");
				}
				// Turns the per-product total back into this row's own unit, so every row of a
				// product ends up holding the whole product total, not its own qty. With a total
				// of 30 and ratioN 12, ratioD 1, a row gets 2.5. A ratioN of 0 from the ratio list
				// would divide by zero here.
				qty = MathLib.round(qty * ratio_d / ratio_n, TradeUtil.getQtyDecimal(getBeId()));

				table.setValue(i, "qty", qty);
			}

		}
		return table;
	}

}
