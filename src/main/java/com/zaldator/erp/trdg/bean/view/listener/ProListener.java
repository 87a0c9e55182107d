/*
 * A module view listener for a record that has proco and proqct data. On init it picks the first
 * non-expired avail type as the default option and attaches a table listener to the proqct model.
 * After create, a successful read or a refresh, prepareData asks a REST service whether the record
 * is in use, locks key fields if so, and shows or forces the lot-number fields. It also sets
 * enableQC, fills the qcSetDesc values and rebuilds the availDefInfo text. The proqct lookups
 * leave out qc sets already chosen in other rows, and a multi-row lookup result is spread over new
 * rows.
 */
package com.zaldator.erp.trdg.bean.view.listener;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ModuleViewListener;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;

import org.apache.http.HttpResponse;

public class ProListener implements ModuleViewListener {

    ModuleController controller;

    public void controllerInitialized(ViewController rootController) {
        this.controller = (ModuleController) rootController;

        // default avail type: first one not expired
        SqlTable availType = (SqlTable) CawCache.getObject("erp_availType", 0L);
        // Stops at the first row that is not expired; id 3 gives option_def "avail_3". If every
        // row is expired, option_def is left unset.
        if (availType != null && availType.size() > 0) {
            for (int rec = 1; rec <= availType.size(); ++rec) {
                if (!availType.getBoolean(rec, "expired")) {
                    this.controller.setVariable("option_def", "avail_" + availType.getValueStr(rec, "id"));
                    break;
                }
            }
        }

        // Attaches the table listener only when a proqct model is found.
        EditTableModel model = MacWebUtil.getTableModel("proqct");
        if (model != null) {
            model.addListener(new ActionListener());
        }
    }

    private SqlEntity getEntity() {
        if (this.controller != null) {
            return this.controller.getEntity();
        }
        return null;
    }

    public void afterCreated(ModuleAction action) {
        prepareData(action);
    }

    public void afterRead(ModuleAction action) {
        if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) {
            prepareData(action);
        }
    }

    public void afterRefresh(ModuleAction action) {
        prepareData(action);
    }

    private void prepareData(ModuleAction action) {
        boolean isDisable = false;
        long proId = this.getEntity().getMainData().getLong(1, "id");
        // An id of 0 means an unsaved record, which is never checked against the service.
        if (proId != 0) {

            final StringBuffer path = new StringBuffer();
            // For id 42 the path is "erp/trdg/common/prostatus/42".
            path.append("erp/trdg/common").append("/prostatus/").append(proId);

            RestfulWs ws = WsFactory.createWS(path.toString(), WsType.get);
            HttpResponse response = ws.sendRequest();
            // A failed call or an empty body leaves isDisable false, so the fields stay editable.
            if (WsFactory.isResponseOK(response) && response.getEntity() != null) {
                String info = WsFactory.resolveResponse(response);
                SqlTable myTable = MacJSONUtil.jsonToObject(info, SqlTable.class);
                // The record counts as in use when the first row's "used" value is above 0.
                if (myTable != null && myTable.size() > 0 && myTable.getDouble(1, "used") > 0) {
                    isDisable = true;
                }
            }
        } else {
            // A new record gets maxAvailDef seeded from option_def, set in controllerInitialized.
            this.getEntity().getData("proco").setValue(1, "maxAvailDef",ConvertLib.toString(this.controller.getVariable("option_def")));
        }
        // In-use records lock these four fields; otherwise the fields are explicitly enabled.
        WebUtil.setDisabled(isDisable, "proco_inventoryItem", "proco_attrib", "proco_useLotno", "proco_soleLotno");
        this.controller.setVariable("isProUsed", isDisable);

        // useLotno
        boolean showLotno = !MacUtil.isBESeparate(controller.getModule())
                || TradeUtil.getUseLotno(this.controller.getBeId());
        // Lot fields are shown when the module is not BE-separate or the beId uses lot numbers.
        WebUtil.setRendered(showLotno,"proco_useLotno",
						"proco_soleLotno",
						"proco_autoAssign",
						"basicPro_expday",
						"proco_expDay",
						"proco_expDayUnit");
        this.controller.setVariable("soleLotno", TradeUtil.checkSoleLotno(this.controller.getBeId()));
		boolean useLotno = this.getEntity().getData("proco").getBoolean(1, "useLotno");
		// force sole lot number when the business entity requires it
		if (useLotno && MacUtil.isBESeparate(controller.getModule()) && TradeUtil.checkSoleLotno(
						this.controller.getBeId())) {

			// The entity value is set too, not only the field state, so a save stores soleLotno as
			// true.
			this.getEntity().getData("proco").setValue(1, "soleLotno", true);
			WebUtil.setDisabled(true,
					"proco_soleLotno");
		} else if (isDisable && useLotno && MacUtil.isBESeparate(
				controller.getModule())
				&& !TradeUtil.checkSoleLotno(
				this.controller.getBeId()) && this.getEntity().getData("proco")
				.getBoolean(1, "soleLotno")) {
			// Undoes the disable from the in-use lock for this one field, because the beId does
			// not require sole lot numbers and the flag is on, so the user can still change it.
			WebUtil.setReadonly(false, "proco_soleLotno");
			WebUtil.setDisabled(false, "proco_soleLotno");
		}
		// Also true when beId is 0.
		this.controller.setVariable("enableQC", TradeUtil.isQCEnabled(this.controller.getBeId()) || this.controller.getBeId() == 0);
		final SqlTable proqct = this.getEntity().getData("proqct");
		if (proqct != null) {
			this.refreshQcDesc(proqct);
		}
        // Runs last so it reads maxAvailDef after the seeding above.
        this.updateAvailDefInfo();
	}

    public void lookupParameter(LookupDecorateEvent event) {
        final StParameter param = (StParameter) event.getSource();
        final List<FormatCond> appendConds = param.getAppendConds();

        // filter qc
        if (event.getComponentId().equals("proqct")) {
            // The row being edited is excluded below, so its own current qc set stays selectable.
            int index = event.getLookupAction().getRowIndex();
            String columnName = event.getLookupAction().getFrom();
            SqlTable qcTable = this.getEntity().getData("proqct");

            if (columnName.equals("qcSetId")) {
                // The "-1" seed keeps the list non-empty; with qcSetIds 5, 0, 7 in rows 1 to 3 and
                // row 1 being edited, the list is "-1,7".
                final StringBuffer ids = new StringBuffer("-1");

                for (int i = 1; i <= qcTable.size(); i++) {
                    if (i != index) {
                        if (qcTable.getLong(i, "qcSetId") > 0) {
                            ids.append("," + qcTable.getLong(i, "qcSetId"));
                        }
                    }
                }
                appendConds.add(ErpQueryUtil.simpleCond("id", "not in", ids.toString()));
            }
        }

    }

    public boolean validateValue(ValidateEvent ve) {
        return true;
    }

    public void valueChange(ValueChangeEvent vce) {
        final UIComponent component = vce.getComponent();
        if (component.getId().equals("pro_qcRequired")) {
            // Changing qcRequired re-renders the qc table panel and the seedtime field.
            WebUtil.update("qcTablePanel", "pro_seedtime");
        } else if (component.getId().equals("proco_maxAvailDef")) {
            this.updateAvailDefInfo();
		} else if (component.getId().equals("proqct")) {
			EditTable eTable = (EditTable) vce.getComponent();
			String columnName = eTable.getCellColumnName();
			final EditTableModel tableModel = eTable.getModel();
			// The model maps the edited cell's rowid to the row index used in proqct.
			final int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());
			final SqlTable proqct = this.getEntity().getData("proqct");

			if (columnName.equals("qcSetId")) {
				final SqlTable searchList = eTable.getLookupResult();
				if (searchList != null && searchList.size() > 0) {
					int currentIndex = rowIndex;
					// The first result fills the edited row, and each further result adds a row
					// and fills it; a rejected addRow skips that result. Choosing three sets fills
					// the edited row plus two new rows.
					for (int rec = 1; rec <= searchList.size(); ++rec) {
						if (rec != 1) {
							boolean flag = tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
							if (!flag) {
								continue;
							}
							currentIndex = eTable.getNewIndex();
						}

						proqct.setValue(currentIndex, "qcSetId", searchList.getValue(rec, "id"));
						proqct.setValue(currentIndex, "qcSetDesc", MacUtil.getI18nValueStr(searchList, "qcset", rec, "desc"));
					}
				} else {
					// An empty lookup result clears the description, leaving qcSetId as it is.
					proqct.setValue(rowIndex, "qcSetDesc", "");
				}
			}
		}
	}

    public void actionPerformed(ViewActionEvent vae) {
        final String command = vae.getActionCommand();
        // The formula text comes from message keys, so it is rebuilt in the new language.
        if (command.equals("langChanged")) {
            this.updateAvailDefInfo();
        }
    }

    public void dialogCallback(ViewActionEvent vae) {
    }

    /**
     * Table listener for proqct: it returns an empty lookup search type and makes every cell
     * editable.
     */
    class ActionListener implements TableActionListener, Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public String getLookupSearchType(String tableName, int rowIndex,
                                          String columnName) {
            return "";
        }

        @Override
        public boolean isCellEditable(String tableName, int rowIndex,
                                      String columnName) {

            return true;
        }

    };

    /**
     * Adds a qcSetDesc field, then fills it per row from the qcset lookup DTO for that row's
     * qcSetId, but only when a qcSetId field exists.
     */
    public void refreshQcDesc(SqlTable myTable) {

        myTable.addField(new SqlTableField("qcSetDesc", String.class));
        if (myTable.size() > 0) {
            for (int rec = 1; rec <= myTable.size(); ++rec) {
                if (myTable.isFieldExist("qcSetId")) {
                    myTable.setValue(rec, "qcSetDesc",
                            StLookupLib.getDto("qcset", myTable.getLong(rec, "qcSetId")).getDesc());
                }
            }
        }
    }

	/**
	 * Builds the availDefInfo text only for BE-separate modules whose maxAvailDef is "avail_<id>".
	 * substring(6) drops the prefix, so "avail_3" gives 3. Each formula row for that avail type
	 * with effect inc or dec adds its qty type's message. " + " goes only between terms, while " -
	 * " is always added, so inc A, dec B, inc C reads "A - B + C", and a leading dec starts with "
	 * - ".
	 */
	private void updateAvailDefInfo() {
		String availDefInfo = "";
		if (MacUtil.isBESeparate(this.controller.getModule())) {
			String availDef = this.getEntity().getData("proco").getValueStr(1, "maxAvailDef");
			if (availDef.startsWith("avail_")) {
				SqlTable formulaTable = TradeUtil.getAvailFormulaConfTable(this.controller.getBeId());
				long availId = ConvertLib.toLong(availDef.substring(6));
				if (availId != 0 && formulaTable != null && formulaTable.size() > 0) {
					// 加减
					Map<Long, Integer> qtyMap = new HashMap<>();
					// Maps each qty type id to its row in the cached erp_qtyType table, so a
					// formula's qty type code is found without a rescan.
					SqlTable qtyTypeTable = (SqlTable) CawCache.getObject("erp_qtyType", 0L);
					for (int rec = 1; rec <= qtyTypeTable.size(); ++rec) {
						qtyMap.put(qtyTypeTable.getLong(rec, "id"), rec);
					}
	        		for (int rec = 1; rec <= formulaTable.size(); ++rec) {
	        			if (formulaTable.getLong(rec, "availTypeId") == availId) {
	        				String availEffType = formulaTable.getValueStr(rec, "availEffType");
	        				if (MacUtil.isIn(availEffType, "inc", "dec")) {
	        					if (availEffType.equals("inc")) {
	        						if (!StringLib.isEmpty(availDefInfo)) {
	        							availDefInfo += " + ";
                                    }
	        					} else if (availEffType.equals("dec")) {
	        						availDefInfo += " - ";
	        					}
	        					String mess = "";
								long qtyTypeId = formulaTable.getLong(rec, "qtyTypeId");
	        					if (qtyMap.containsKey(qtyTypeId)) {
									mess = "ce01_trdg.qtyType_" + qtyTypeTable
											.getValueStr(qtyMap.get(qtyTypeId), "code");
	        					}
	        					availDefInfo += CawGlobal.getMess(mess);
	        				}
	        			}
	        		}
	        	}
			}
		}
		// The variable is always set, blank when the conditions above fail, and the field is then
		// re-rendered.
		this.controller.setVariable("availDefInfo", availDefInfo);
		WebUtil.update("availDefInfo");
	}

}
