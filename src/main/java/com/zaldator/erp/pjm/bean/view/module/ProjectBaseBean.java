/*
 * Drives the project-side module screens (the project file and its variation, change and
 * variation-change documents) that keep a cost tree and a price tree beside a header row. Loading
 * a project pulls each tree from the server, merges it into the local rows by id and recomputes
 * row amounts and the level-1 totals in the header. Edits to unit price, quantity, discount or
 * amount flow through re_calc_up, the subclass's re_calc_amt and re_calc_ttlamt. Changing the
 * project, variation order, customer or date opens a confirm dialog that dialogCallback settles,
 * either reloading or clearing the data or restoring the old value kept in a view variable. A
 * footer-key state (ftactionId, ftfooterKey, isEditInfo) tracks which important-date row's staff
 * and contact lists are being edited.
 */
package com.zaldator.erp.pjm.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateFormatLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.progress.ProgressUtil;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.pjm.share.PjmStaticVar;
import com.zaldator.erp.pjm.share.PjmStaticVar.TreeConfig;
import com.zaldator.erp.pjm.share.PjmUtil;
import com.zaldator.erp.pjm.share.interfaces.local.PjmBaseLocal;
import com.zaldator.erp.pjm.share.lib.PjmEJBLib;
import com.zaldator.erp.pjm.web.ProjectWebUtil;
import com.zaldator.erp.sho.share.ListUtil;
import com.zaldator.erp.sho.share.SHOEJBLib;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.SqlTableUtil;
import com.zaldator.erp.sho.share.StrUtil;
import com.zaldator.erp.sho.share.TreeUtil;
import com.zaldator.erp.sho.share.interfaces.local.SearchUtil;
import com.zaldator.erp.sho.web.SHOWebUtil;
import com.zaldator.erp.trdg.bean.view.TradeModuleBean;
import com.zaldator.logging.CawLog;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.edittable.interfaces.TableActionListener;
import com.zaldator.web.component.lookup.LookupField;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.faces.component.UIComponent;

/**
 * Subclasses name their tree tables and supply the per-row amount rule through the two abstract
 * methods. Everything else here is shared by every project module.
 */
public abstract class ProjectBaseBean extends TradeModuleBean {
    private static final long serialVersionUID = 1L;
    /**
     * Set to account in both branches of initialized. It picks the lookup type for codeId, whether
     * assign_footer_account runs and the sourceType written on new tree rows.
     */
    private PjmStaticVar.PjmFile.Sources source;
    /**
     * Taken from the project settings row and written as pjUnitId on new or re-coded tree rows. It
     * stays 0 when the settings lookup does not return exactly one row.
     */
    private long defaultUnitId;
    /**
     * Controller variable names under which a list of tree node ids is kept.
     * CommonTreeTableListener refuses to delete those nodes in the project file module.
     */
    public static final String fixedNodesForCost = "fixedNodesForCost";
    public static final String fixedNodesForPrice = "fixedNodesForPrice";
    /**
     * Amount columns that initTreeData creates as doubles on both trees. They are also among the
     * columns copied from the server tree when a project is read.
     */
    protected static final String[] treeCalcFields = { "pjAmt", "finalAmt", "preVoAmt", "preVochgAmt", "prePjchgAmt", "preTtlAmt" };
    /**
     * Structure columns copied from a neighbouring row, so that an inserted row joins the same
     * parent at the same depth.
     */
    private static final String[] treeSysField = { "level", "isLeaf", "expanded", "loaded", "parentId" };
    protected PjmBaseLocal ejb;
    protected SearchUtil searchUtil;
    /**
     * Staff and contact ids for the important-date row whose footer key is held in ftfooterKey.
     * chgActionId writes them back to the acstaffpj and accontactpj rows under that key when
     * another row is picked.
     */
    private List<Long> acstaffList = new ArrayList<>();
    private List<Long> accontactList = new ArrayList<>();
    /**
     * Read from the controller's cawTableModel variable in initialized. addRowForTreeCur looks up
     * the model by the tree's form id here.
     */
    private Map<String, EditTableModel> tableModelMap;
    private final List<String> wdRelatedFields = Arrays.asList("wd", "vowd", "ttlwd", "wdDate", "vowdEst", "wdEst", "ttlwdEst", "wdDateEst");
    private static final List<String> qtyRelatedFields = Arrays.asList("qty", "pjUnitId", "up", "disc");

    /**
     * Returns the module's cost or price tree for the type, and null for any other type.
     */
    public SqlTable getTree(PjmStaticVar.TreeConfig.TreeType type) {
        if (type == PjmStaticVar.TreeConfig.TreeType.Cost) {
            return getCostTable();
        } else if (type == PjmStaticVar.TreeConfig.TreeType.Price) {
            return getPriceTable();
        }
        return null;
    }

    /**
     * Runs before any data work, because later handlers rely on ejb, searchUtil and the listeners
     * registered here.
     */
    @Override
    protected void initialized() {
        super.initialized();
        this.tableModelMap = (Map<String, EditTableModel>) this.controller.getVariable("cawTableModel");
        this.ejb = PjmEJBLib.getProjectBaseEJB();
        this.searchUtil = SHOEJBLib.getSearchEJB();
        // Only an answer with exactly one settings row is used. An empty or ambiguous answer is
        // logged and defaultUnitId keeps its 0.
        SqlTable sqlTable = PjmUtil.getProjectSettingData(this.getBeId());
        if (sqlTable == null || sqlTable.size() != 1) {
            CawLog.error("cannot find configuration info for Project");
            this.source = PjmStaticVar.PjmFile.Sources.account;
        } else {
            this.defaultUnitId = sqlTable.getLong(1, "defUnitId");
            this.source = PjmStaticVar.PjmFile.Sources.account;
        }
        // Every tree table that has a model gets the shared listener, which supplies the add and
        // delete rules and the codeId lookup type.
        List<String> tableNames = getTreeTableNames();
        if (tableNames.size() > 0) {
            tableNames.forEach((val) -> {
                if (getTableModel(val) != null) {
                    getTableModel(val).addListener(new CommonTreeTableListener());
                }
            });
        }
        // The important-dates model gets its own listener, so the relatedParties cell can be gated
        // per row.
        EditTableModel tableModel = getTableModel(getImpdatesTableName());
        if (tableModel != null) {
            tableModel.addListener(new TableActionListener() {
                @Override
                public boolean isCellEditable(String table, int rec, String column) {
                    // relatedParties is editable only on rows whose actionId is above 0, so staff
                    // and contacts hang off a chosen action. Every other cell falls back to the
                    // default rule.
                    if (table.contains(getImpdatesTableName()) && column.equals("relatedParties")) {
                        if (getImpdatesTable().getLong(rec, "actionId") > 0) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                    return TableActionListener.super.isCellEditable(table, rec, column);
                }
            });
        }
    }

    /**
     * Inserts a tree row in the same way as a footer add. The model's beforeAction can veto it,
     * and afterAction and afterFooterAction follow only a successful insert. Returns false when
     * vetoed or when no valid index came back.
     */
    private boolean addRowForTreeCur(TreeConfig.TreeType treeType, int rec, boolean isUp) {
        String formId = treeType.getTable();
        EditTable eTable = (EditTable) WebUtil.findComponent(formId);
        EditTableModel tableModel = tableModelMap.get(formId);
        TableAction.ActionType actionType = TableAction.ActionType.addRow;
        TableAction action = new TableAction(actionType, null);
        action.setEditTable(eTable);
        Map<String, Object> requestMap = new HashMap<>();
        action.setRequestMap(requestMap);

        // A false result leaves the tree untouched and is passed back to the caller.
        boolean status = tableModel.beforeAction(action);
        if (status) {
            int newIndex = processAction_add_row_for_tree(treeType, rec, isUp);
            // Row indexes are 1-based, so a result of 0 or less means nothing usable was inserted
            // and the after-action hooks are skipped.
            if (newIndex > 0) {
                eTable.setNewIndex(newIndex);
                tableModel.afterAction(action);
                afterFooterAction(action);
            } else {
                status = false;
            }
        }
        return status;
    }

    /**
     * Adds a blank row, fills dictionary defaults, gives it a fresh treeId, makes it a leaf beside
     * rec and returns its 1-based index.
     */
    private int processAction_add_row_for_tree(TreeConfig.TreeType treeType, int rec, boolean isUp) {
        SqlTable tree = this.getEntity().getData(treeType.getTable());
        // Inserting above reuses rec's index and pushes rec down. Inserting below places the row
        // just after the index that TreeUtil.getMinChildId returns for rec.
        int newIndex = (isUp ? rec : TreeUtil.getMinChildId(tree, rec) + 1);
        tree.addRow(newIndex);
        // For example, treeIds 1, 2 and 5 give a new treeId of 6. An empty column gives 0 + 1 = 1.
        long oldMaxId = Arrays.stream(tree.getLongArray("treeId")).max().orElse(0L);
        long newTreeId = oldMaxId + 1;
        // 默认值处理 DdTable & DdColumn
        DdTable dTable = CawGlobal.getDDTable(treeType.getTable());
        if (dTable != null) {
            Set<String> columnKeys = dTable.getColumn().keySet();
            for (String fieldName : columnKeys) {
                DdColumn col = dTable.getColumn().get(fieldName);
                if (col != null && !StringLib.isEmpty(col.getDefValue())) {
                    // Date defaults are either the literal now(), in any case, or a yyyyMMdd
                    // string. A string that does not parse becomes DateLib's empty time rather
                    // than null.
                    if (col.getType().equals("date") || col.getType().equals("datetime")) {
                        if (col.getDefValue().toLowerCase().equals("now()")) {
                            tree.setValue(newIndex, fieldName, DateLib.getCurDate());
                        } else {
                            Date formatDate = DateFormatLib.createDate(col.getDefValue(), "yyyyMMdd");
                            if (formatDate != null) {
                                tree.setValue(newIndex, fieldName, formatDate);
                            } else {
                                tree.setValue(newIndex, fieldName, DateLib.getEmptyTime());
                            }
                        }
                    } else {
                        // Non-date defaults are stored as the raw dictionary string and left to
                        // setValue to convert.
                        tree.setValue(newIndex, fieldName, col.getDefValue());
                    }
                }
            }
        }
        tree.setLong(newIndex, "treeId", newTreeId);
        // When inserting above, the old rec now sits at newIndex + 1, so both branches copy level,
        // parent and flags from the original row and the new row becomes its sibling.
        SqlTableUtil.copyRowByFields(isUp ? newIndex + 1 : rec, newIndex, treeSysField, tree, tree);
        // Overrides the copied flags. The new row has no children yet, and marking it expanded and
        // loaded keeps the tree view from trying to fetch children for it.
        tree.setBoolean(newIndex, "isLeaf", true);
        tree.setBoolean(newIndex, "expanded", true);
        tree.setBoolean(newIndex, "loaded", true);
        // A marker, not a real level number: footerDefault checks for it and renumbers the
        // parent's children instead of assigning one number for a plain add.
        tree.setString(newIndex, "levelNo", "ADDROWFORTREEUP");
        return newIndex;
    }

    public boolean isViewStatus(Long beId) {
        return ProjectWebUtil.checkViewStatus(this.getBeId(), this.getModule());
    }

    @Override
    public boolean beforeFooterAction(TableAction action) {
        return super.beforeFooterAction(action);
    }

    /**
     * Handles tree-row insertion and the relatedParties button on table rows, the two-step amount
     * recalculation (btn_calc asks, calcAmt runs), project loading and the remarks prompt.
     */
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        TreeConfig.TreeType type;
        int calcLevel;
        if (vae.getComponent() instanceof EditTable) {
            EditTable eTable = (EditTable) vae.getComponent();
            // The row the action was fired from, used for both the tree insert and the
            // important-dates lookup.
            int rec = MacWebUtil.getEditTableRowIndex(eTable);
            if (vae.getActionCommand().startsWith("addRowForTree")) {
                // Only the table named costpj maps to the cost tree. Any other table firing
                // addRowForTree is treated as the price tree.
                type = eTable.getTableName().equals("costpj") ? PjmStaticVar.TreeConfig.TreeType.Cost : PjmStaticVar.TreeConfig.TreeType.Price;
                // Any command ending in "Down" inserts below the current row. Every other
                // addRowForTree command inserts above it, where the tree's rule
                // (CommonTreeTableListener.isActionEnable) lets it.
                if (getTableModel(type.getTable()).isActionEnable(rec, null, vae.getActionCommand()))
                    addRowForTreeCur(type, rec, !vae.getActionCommand().endsWith("Down"));
            }
            // Switches the staff and contact lists to this important-date row, but only when the
            // row has both a footer key and an action.
            if ((vae.getComponent()).getId().equals("impDatesTable") && isIn(command,new String[]{"relatedParties"})) {
                SqlTable impdatespj = this.getImpdatesTable();
                Long actionId = impdatespj.getLong(rec, "actionId");
                String footerKey = impdatespj.getString(rec, "footerKey");
                if (!footerKey.isEmpty() && actionId > 0L) {
                    this.chgActionId(actionId, footerKey);
                }
            }
        }

        // The command suffix picks the tree, cost by default, and stores it in the calcAmt
        // variable. The later calcAmt command reads it from there once the user confirms.
        if (vae.getActionCommand().startsWith("btn_calc")) {
            type = PjmStaticVar.TreeConfig.TreeType.Cost;
            if (vae.getActionCommand().endsWith("price")) {
                this.setVariable("calcAmt", PjmStaticVar.TreeConfig.TreeType.Price);
                type = PjmStaticVar.TreeConfig.TreeType.Price;
            }

            if (vae.getActionCommand().endsWith("cost")) {
                this.setVariable("calcAmt", PjmStaticVar.TreeConfig.TreeType.Cost);
            }

            // A calcLevel above 0 is shown in the prompt. Otherwise the prompt without a level is
            // used.
            if (this.getMainData().getInteger(1, "calcLevel" + StrUtil.captureName(type.getType())) > 0) {
                calcLevel = this.getMainData().getInteger(1, "calcLevel" + StrUtil.captureName(type.getType()));
                WebUtil.askif("calcAmt", null, StrUtil.replaceStrWith$(CawGlobal.getMess("ce01_pjm.autoCalc1") + " " + CawGlobal.getMess("ce01_core.wannerContinue"), PjmStaticVar.TreeConfig.TreeType.Cost == type ? CawGlobal.getMess("ce01_pjm.cost") : CawGlobal.getMess("ce01_pjm.amt"), calcLevel + ""), "");
            } else {
                WebUtil.askif("calcAmt", null, StrUtil.replaceStrWith$(CawGlobal.getMess("ce01_pjm.autoCalc3") + " " + CawGlobal.getMess("ce01_core.wannerContinue"), PjmStaticVar.TreeConfig.TreeType.Cost == type ? CawGlobal.getMess("ce01_pjm.cost") : CawGlobal.getMess("ce01_pjm.amt")), "");
            }
        }

        // Reached after the user confirms the calcAmt dialog. A null type (no prior btn_calc)
        // skips the work but still posts the completion message and hides the wait layer.
        if (vae.getActionCommand().equals("calcAmt")) {
            type = (TreeConfig.TreeType) this.getVariable("calcAmt");
            if (type != null) {
                calcLevel = this.getMainData().getInteger(1, type == TreeConfig.TreeType.Price ? "calcLevelPrice" : "calcLevelCost");
                SqlTable tree = this.getEntity().getData(type.getTableByModule(this.getModule()));
                // Runs before the row loop, with the same tree, type and calcLevel the loop then
                // uses.
                PjmUtil.checkAndAssignAmt(this.getBeId(), tree, type, "amt", calcLevel, true);

                // Rows at or above calcLevel are recomputed as amount edits (isAmt true), so each
                // row's unit price is derived back from its amount. Totals are deferred to a
                // single call after the loop.
                for (int rec : tree) {
                    if (tree.getInteger(rec, "level") <= calcLevel) {
                        this.re_calc_up(type, rec, false, true, false);
                    }
                }

                // One total per tree here, instead of one per row inside the loop.
                this.re_calc_ttlamt(type);
                MacWebUtil.reloadEditTable(type.getTableByModule(this.getModule()));
            }

            MessageUtil.postMessage(CawGlobal.getMess("ce01_pjm.autoCalcComplete"));
            SHOWebUtil.runJs("myView.toggleLayer('frameWait', false)");
        }
        // Both commands read the project. openExistedFile only keeps the document's own staffId
        // and yourRefNo in the variation order module. The progress bar is closed afterwards.
        if (MacUtil.isIn(vae.getActionCommand(), "loadProject", "openExistedFile")) {
            this.readProjectInfo(true, vae.getActionCommand().equals("openExistedFile"));
            ProgressUtil.endProcess();
        }

        if ("loadRemarks".equals(vae.getActionCommand())) {
            ProjectWebUtil.askLoadRemarks();
        }

    }

    /**
     * Fills the document from its project and rebuilds both trees from the server. The server's
     * row order and amounts replace local ones, and rows no longer on the server are removed.
     */
    protected void readProjectInfo(boolean needProgress, boolean openExistedFile) {
        long pjId = this.getMainData().getLong(1, "pjId");
        long voId = 0L;
        SqlTable vo = null;
        // A variation change points at a variation order, so the project id is taken from that
        // order and written back to the header before anything else reads it.
        if (this.getModule().equals("vochg")) {
            voId = this.getMainData().getLong(1, "voId");
            SqlEntity entity = MacBeanUtil.readModuleEntity("vo", voId);
            if (entity != null) {
                vo = entity.getMainData();
                pjId = vo.getLong(1, "pjId");
            }
            this.getMainData().setLong(1, "pjId", pjId);
        }

        // With no project there is nothing to load, so only the calc-level fields are set up and
        // the header is redrawn.
        if (pjId == 0.0) {
            this.initForm();
            WebUtil.update("mainView", "mainHeader");
        } else {
            // Step 1
            SqlEntity pj = MacBeanUtil.readModuleEntity("pjmf", pjId);
            if (needProgress) {
                ProgressUtil.updateProcessStatus(10, CawGlobal.getMess("ce01_pjm.loadMainData"));
            }
            SqlTable main = pj.getMainData();
            // Only the derived modules copy header data. The project file module reads nothing but
            // the trees here.
            if (SHOUtil.hasData(main) && MacUtil.isIn(this.getModule(), "vo", "pjchg", "vochg")) {
                SqlTableUtil.copyRowByFields(1, 1, new String[]{"calcLevelPrice", "calcLevelCost"}, main, this.getMainData());
                if (this.getModule().equals("vo")) {
                    this.getEntity().getMainData().setString(1, "pjTitle", main.getString(1, "pjTitle"));
                    this.getEntity().getMainData().setLong(1, "cusId", main.getLong(1, "cusId"));
                    this.getEntity().getMainData().setLong(1, "curId", main.getLong(1, "curId"));
                    this.getEntity().getMainData().setDouble(1, "rate", main.getDouble(1, "rate"));
                    this.getEntity().getMainData().setLong(1, "flowTypeId", main.getLong(1, "flowTypeId"));
                    // When reopening a saved variation order, its own staff and reference number
                    // are kept. Only a fresh load takes them from the project.
                    if (!openExistedFile) {
                        this.getEntity().getMainData().setLong(1, "staffId", main.getLong(1, "staffId"));
                        this.getEntity().getMainData().setString(1, "yourRefNo", main.getString(1, "yourRefNo"));
                    }
                } else if (MacUtil.isIn(this.getModule(), "vochg", "pjchg")) {
                    this.getEntity().getMainData().setString(1, "pjTitle", main.getString(1, "pjTitle"));
                    this.getEntity().getMainData().setLong(1, "cusId", main.getLong(1, "cusId"));
                    this.getEntity().getMainData().setLong(1, "curId", main.getLong(1, "curId"));
                    this.getEntity().getMainData().setDouble(1, "rate", main.getDouble(1, "rate"));
                    this.getEntity().getMainData().setLong(1, "flowTypeId", main.getLong(1, "flowTypeId"));
                    // A change tied to a variation order takes staff and reference from that
                    // order, and otherwise from the project.
                    if (voId == 0L) {
                        this.getEntity().getMainData().setString(1, "yourRefNo", main.getString(1, "yourRefNo"));
                        this.getEntity().getMainData().setLong(1, "staffId", main.getLong(1, "staffId"));
                    } else if (SHOUtil.hasData(vo)) {
                        this.getEntity().getMainData().setString(1, "yourRefNo", vo.getString(1, "yourRefNo"));
                        this.getEntity().getMainData().setLong(1, "staffId", vo.getLong(1, "staffId"));
                    }
                }
            }

            // Step 2
            Iterator iterator = PjmUtil.getTreeTypes().iterator();

            // The loop exits only through the return once every tree type has been handled. The
            // totals and header refresh therefore run exactly once, after all trees.
            while (true) {
                if (!iterator.hasNext()) {
                    // Step 3
                    if (needProgress) {
                        ProgressUtil.updateProcessStatus(80, CawGlobal.getMess("ce01_pjm.calStatistics"));
                    }

                    this.re_calc_ttlamt(TreeConfig.TreeType.Cost);
                    this.re_calc_ttlamt(TreeConfig.TreeType.Price);
                    WebUtil.update("mainView", "mainHeader");
                    return;
                }

                TreeConfig.TreeType type = (TreeConfig.TreeType) iterator.next();
                SqlTable chg = this.getTree(type);
                if (TreeConfig.TreeType.Cost == type) {
                    if (needProgress) {
                        ProgressUtil.updateProcessStatus(40, CawGlobal.getMess("ce01_pjm.loadCost"));
                    }
                } else if (needProgress) {
                    ProgressUtil.updateProcessStatus(60, CawGlobal.getMess("ce01_pjm.loadPrice"));
                }
                // The server computes the tree with amounts for this module, document id, currency
                // and rate. The voId is only passed for variation changes.
                SqlTable tree = this.ejb.getTreeWithAmtCalc(this.getBeId(), pjId, this.getModule().equals("vochg") ? this.getMainData().getLong(1, "voId") : 0L,
                        type, this.getEntity().getMainData().getLong(1, "id"), this.getModule(), this.getMainData().getLong(1, "curId"), this.getMainData().getDouble(1, "rate"));
                // An empty tree from the server skips only this tree type. The remaining tree
                // types and the total recalculation still run.
                if (!SHOUtil.hasData(tree)) {
                    continue;
                }

                // Local rows with an unset id field (0) or an id missing from the server tree are
                // dropped before merging. Nothing stale or unsaved survives a reload.
                List<Long> ids = ListUtil.longArraysToList(tree.getLongArray("id"));
                SqlTableUtil.deleteByCond(chg, (rec) -> {
                    return chg.getLong(rec, type.getIdField()) == 0L || !ids.contains(chg.getLong(rec, type.getIdField()));
                });

                for(Integer integer : tree) {
                    int rec = (int)integer;
                    int row = 0;
                    // Upsert by id: an existing local row is updated in place, otherwise a row is
                    // appended. A result of 0 or less means no match.
                    row = SqlTableUtil.seekSingleRow(chg, type.getIdField(), tree.getLong(rec, "id"));
                    if (row <= 0) {
                        row = chg.addRow();
                    }

                    // Copies structure, descriptive and amount columns. Cost-only columns such as
                    // curCost are copied as well.
                    SqlTableUtil.copyRowByFields(rec, row, new String[]{"itemNo", "treeId", "parentId", "level", "pproId", "codeId", "sourceType", "accId", "levelNo", "bDesc", "remarks", "ETD", "ETA", "pjAmt", "finalAmt", "preVoAmt", "preVochgAmt", "prePjchgAmt", "preTtlAmt", "curCost", "curbug", "finalCurbug"}, tree, chg);
                    chg.setValue(row, "codeDisplay", chg.getString(row, "bDesc"));
                    chg.setValue(row, type.getIdField(), tree.getLong(rec, "id"));
                    // Row amounts are recomputed one by one without totals. The totals follow once
                    // all trees are merged.
                    this.re_calc_amt(type, row, false, false);
                }

                // Appended rows sit at the end, so reordering by itemNo restores tree order after
                // the merge.
                this.reStruTree(chg);
            }
        }
    }

    /**
     * Table names for the important dates and for their per-footer-key staff and contact lists.
     * Subclasses can override the important-dates table.
     */
    protected SqlTable getImpdatesTable() {
        return this.getEntity().getData("impdatespj");
    }

    protected String getImpdatesTableName() {
        return "impdatespj";
    }

    protected SqlTable getAcstaffTable() {
        return this.getEntity().getData("acstaffpj");
    }

    protected SqlTable getAccontactTable() {
        return this.getEntity().getData("accontactpj");
    }

    /**
     * Tree tables this module shows. isTreeTable, getTreeData and listener registration all depend
     * on this list.
     */
    public abstract List<String> getTreeTableNames();

    public void update_price_amount() {
    }

    /**
     * New project files start with an empty tree per type, and row 1 gets the usual footer
     * defaults (source, unit, default account).
     */
    public void afterCreated(ModuleAction action) {
        if (this.getModule().equals("pjmf")) {
            PjmUtil.getTreeTypes().forEach((type) -> {
                SqlTable tree = type == PjmStaticVar.TreeConfig.TreeType.Cost ? this.getCostTable() : this.getPriceTable();
                TreeUtil.buildEmptyTree(tree);
                this.footerDefault(type.getTable(), 1);
            });
        }

        super.afterCreated(action);
    }

    /**
     * Maps a table name to the module's cost or price tree. Returns null for names outside
     * getTreeTableNames or names that match neither type.
     */
    protected SqlTable getTreeData(String table) {
        if (!this.isTreeTable(table)) {
            return null;
        } else {
            if (table.equals(PjmStaticVar.TreeConfig.TreeType.Cost.getTableByModule(this.getModule()))) {
                return this.getCostTable();
            }
            if (table.equals(PjmStaticVar.TreeConfig.TreeType.Price.getTableByModule(this.getModule()))) {
                return this.getPriceTable();
            }
            return null;
        }

    }

    /**
     * Always two entries, cost then price. An entry can be null when the entity lacks that table.
     */
    public List<SqlTable> getTreeTables() {
        return Arrays.asList(new SqlTable[]{this.getCostTable(), this.getPriceTable()});
    }

    /**
     * Adds the display-only actionDesc column and fills it from pjmaction by actionId before the
     * superclass prepares data.
     */
    @Override
    protected void prepareForData() {
        // Tree defaults and the footer-edit state are set up only when the module has an
        // important-dates table.
        if (this.getImpdatesTable() != null) {
            this.getImpdatesTable().addField(new SqlTableField("actionDesc", String.class));
            SHOWebUtil.updateDescOrName(this.getImpdatesTable(), "actionDesc", "pjmaction", "actionId", "desc");

            for (SqlTable node : this.getTreeTables()) {
                ProjectWebUtil.assignTreeDefaultValues(node);
            }

            // Starts with no important-date row selected for staff and contact editing.
            this.setVariable("ftactionId", 0L);
            this.setVariable("ftfooterKey", "");
            this.setVariable("isEditInfo", false);
        }

        super.prepareForData();
    }

    public void afterRead(ModuleAction action) {
        super.afterRead(action);
    }

    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
    }

    /**
     * The table name depends on the module, so the same tree type reads a different table per
     * document kind.
     */
    protected SqlTable getPriceTable() {
        return this.getEntity().getData(TreeConfig.TreeType.Price.getTableByModule(this.getModule()));
    }

    protected SqlTable getCostTable() {
        return this.getEntity().getData(TreeConfig.TreeType.Cost.getTableByModule(this.getModule()));
    }

    public boolean isTreeTable(String table) {
        return this.getTreeTableNames().contains(table);
    }

    public boolean validateValue(ValidateEvent ve) {
        return super.validateValue(ve);
    }

    /**
     * Changes to project, variation order, customer or date either prompt to clear dependent data
     * or load the project directly. Tree and important-dates cell edits update amounts,
     * descriptions and lookup rows.
     */
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();
        String id = component.getId();
        // An earlier non-zero project is remembered for the NO answer of the changeProject dialog.
        // The first pick loads the project without asking.
        if ((this.getMTName() + "_pjId").equals(id)) {
            if (!((Long)vce.getOldValue()).equals(0L)) {
                this.setVariable("oldPjId", vce.getOldValue());
                ProjectWebUtil.askClearUnmatchData("changeProject", CawGlobal.getModule("pjmf").getMess(), SHOWebUtil.getLookupCode(component));
            }else{
                SHOWebUtil.runJsFunc("loadProjectInfo",new String[]{"loadProject","true"});
            }
        }  else if ((this.getMTName() + "_tDate").equals(id)) {

            // A document dated before its project (pjchg, vo) or before its variation order
            // (vochg) is refused through the changeDate dialog, which either clears the link or
            // restores oldTdate.
            Date tDate = (Date)this.getMainData().getObject(1, "tDate");

            if (MacUtil.isIn(this.getModule(), "pjchg", "vo") && this.getMainData().getLong(1, "pjId") != 0L) {
                long pjId = this.getMainData().getLong(1, "pjId");
                SqlTable mainpj = SHOWebUtil.getSearch().searchDataById("mainpj", pjId);
                if (SHOUtil.hasData(mainpj)) {
                    // An equal date passes. Only a strictly earlier date triggers the prompt.
                    boolean pass = tDate.compareTo((Date)mainpj.getValue(1, "tDate")) >= 0;
                    if (!pass) {
                        this.controller.setVariable("oldTdate", vce.getOldValue());
                        ProjectWebUtil.askClearUnmatchData("changeDate", CawGlobal.getModule("pjmf").getMess(), SHOWebUtil.getLookupCode(this.getMTName(), "pjId"));
                    }
                }
            }

            if (MacUtil.isIn(this.getModule(), "vochg") && this.getMainData().getLong(1, "voId") != 0L) {
                long voId = this.getMainData().getLong(1, "voId");
                SqlTable mainvo = SHOWebUtil.getSearch().searchDataById("mainvo", voId);
                if (SHOUtil.hasData(mainvo)) {
                    boolean pass = tDate.compareTo((Date)mainvo.getValue(1, "tDate")) >= 0;
                    if (!pass) {
                        this.controller.setVariable("oldTdate", vce.getOldValue());
                        ProjectWebUtil.askClearUnmatchData("changeDate", CawGlobal.getModule("vo").getMess(), SHOWebUtil.getLookupCode(this.getMTName(), "voId"));
                    }
                }
            }

        } else if ((this.getMTName() + "_cusId").equals(id) && this.getAccontactTable() != null) {
            // Changing the customer prompts only when some contact row already holds a non-zero
            // contactId (the project's contact tables; a variation order has none).
            if (Arrays.stream(this.getEntity().getData("accontactpj").getLongArray("contactId")).filter((val) -> {
                return val != 0L;
            }).count() > 0L || Arrays.stream(this.getEntity().getData("contactpj").getLongArray("contactId")).filter((val) -> {
                return val != 0L;
            }).count() > 0L) {
                // oldCusId restores the customer when the changeCus dialog is answered NO.
                this.setVariable("oldCusId", vce.getOldValue());
                ProjectWebUtil.askClearUnmatchData("changeCus", null, null);
            }
        } else if ((this.getMTName()+"_voId").equals(id)) {
            // Mirrors the project case for the variation order field, remembering oldVoId for the
            // NO answer.
            if (!((Long)vce.getOldValue()).equals(0L)) {
                this.setVariable("oldVoId", vce.getOldValue());
                ProjectWebUtil.askClearUnmatchData("changeProject", CawGlobal.getModule("vo").getMess(), SHOWebUtil.getLookupCode(component));
            }else{
                SHOWebUtil.runJsFunc("loadProjectInfo",new String[]{"loadProject","true"});
            }

        }

        String tableName;
        // The rest handles cell edits. Row indexes come from the model, not from the table
        // component.
        if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();
            EditTableModel tableModel = this.getTableModel(tableName);
            SqlTable lookupList = eTable.getLookupResult();
            int rec = tableModel.getRowIndex(eTable.getCellRowid());

            // Editing unit price, quantity or discount recomputes the amount, while editing amt or
            // finalAmt derives the unit price back. The totals are refreshed in both cases.
            if (this.isTreeTable(tableName) && (columnName.equals("finalAmt") || columnName.equals("amt") || columnName.equals("up") || columnName.equals("qty") || columnName.equals("disc"))) {
                this.re_calc_up(TreeConfig.TreeType.getTypeFromTableName(tableName), rec, true, columnName.equals("amt"), columnName.equals("finalAmt"));
            } else if (tableName.startsWith("impdatespj")) {

                SqlTable impdatespj = this.getImpdatesTable();
                int currentIndex;

                // A multi-select lookup fills the edited row with the first pick and adds a new
                // row for each further pick. A pick whose add is vetoed is skipped.
                if (columnName.equals("actionId")) {
                    currentIndex = rec;
                    if (lookupList != null && lookupList.size() > 0) {
                        for (int i = 1; i <= lookupList.size(); ++i) {
                            // The first pick reuses the edited row. Later picks move currentIndex
                            // to the newly added row.
                            if (i != 1) {
                                boolean flag = this.getTableModel("impdatespj").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                                if (!flag) {
                                    continue;
                                }

                                currentIndex = eTable.getNewIndex();
                            }

                            // Each filled row gets its own footer key, which keys its staff and
                            // contact lists.
                            MacUtil.genSubFooterkey(currentIndex, impdatespj);
                            this.getImpdatesTable().setValue(currentIndex, "actionDesc", lookupList.getString(i, "desc"));
                            this.getImpdatesTable().setValue(currentIndex, "actionId", lookupList.getLong(i, "id"));
                            this.getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, lookupList, i);
                        }
                    }
                }
            }

            if (this.isTreeTable(tableName)) {
                // Clearing the code lookup blanks both descriptions. A pick fills the row from the
                // first lookup result when the source is account.
                if ("codeId".equals(columnName)) {
                    SqlTable tree = this.getTreeData(tableName);
                    if (!SHOUtil.hasData(lookupList)) {
                        tree.setString(rec, "bDesc", "");
                        tree.setString(rec, "codeDisplay", "");
                    } else {
                        if (this.source == PjmStaticVar.PjmFile.Sources.account) {
                            this.assign_footer_account(tree, lookupList, rec, tableName, 1);
                        }
                    }
                } else if ("bDesc".equals(columnName)) {
                    // codeDisplay mirrors bDesc, so a manual description edit shows at once.
                    SqlTable tree = this.getTreeData(tableName);
                    tree.setString(rec, "codeDisplay", tree.getString(rec, "bDesc"));
                }
            }
        } else if ((this.getMTName()+"_cusId").equals(id)) {
            this.setVariable("oldCusId", (Long)vce.getOldValue());
            // A customer flagged by efe_check_cli_status triggers the blackStatus confirmation
            // naming its code. Otherwise the customer's data is applied straight away.
            if (ErpQueryUtil.efe_check_cli_status(((LookupField)component).getLookupType(), (Long)vce.getNewValue())) {
                StLookupDto dto = getLookupDto(((LookupField)component).getLookupType(), ConvertLib.toLong(vce.getNewValue()));
                WebUtil.askif("blackStatus", null, CawGlobal.getMess("ce01_core.useBlackList").replace("%1", CawGlobal.getMess("ce01_core.cus")).replace("%2", dto.getCode()),"");
            } else {
                this.assign_cus();
            }
        }

    }

    /**
     * Fills a tree row from one lookup row: code, description when the lookup has one, an account,
     * the default unit and a quantity of 1.
     */
    public void assign_footer_account(SqlTable tree, SqlTable sourceList, int rec, String tableName, int row) {
        tree.setLong(rec, "codeId", sourceList.getLong(row, "id"));
        if (sourceList.isFieldExist("desc")) {
            tree.setString(rec, "bDesc", sourceList.getString(row, "desc"));
            tree.setString(rec, "codeDisplay", tree.getString(rec, "bDesc"));
        }

        // Account-sourced rows take the first leaf account under the chosen code from the server.
        // Other rows take the tree type's default account.
        if ("account".equals(tree.getString(rec, "sourceType"))) {
            long accId = this.ejb.getFristLeafAccount(this.getBeId(), sourceList.getLong(row, "id"));
            tree.setLong(rec, "accId", accId);
        } else {
            tree.setLong(rec, "accId", PjmUtil.getDefaultAccId(this.getBeId(), TreeConfig.TreeType.getTypeFromTableName(tableName)));
        }

        tree.setLong(rec, "pjUnitId", this.defaultUnitId);
        tree.setDouble(rec, "qty", 1.0D);
    }

    /**
     * Restricts the project and variation order lookups to records dated on or before this
     * document's tDate, the same rule the tDate change check enforces.
     */
    public void lookupParameter(LookupDecorateEvent event) {
        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();
        String id = event.getComponentId();
        if (id != null && (id.equals(this.getMTName() + "_" + "pjId") || id.equals(this.getMTName() + "_" + "voId"))) {
            Date date = (Date)this.getMainData().getObject(1, "tDate");
            // The date is embedded as a quoted string in the condition text, formatted by
            // DateLib.dateToString.
            appendConds.add(ErpQueryUtil.simpleCond(new StringBuilder("a.tDate <= '").append(DateLib.dateToString(date)).append("'").toString()));
        }

    }

    /**
     * Row 1 of a tree table is never editable in the footer. Other tables and rows follow the
     * superclass.
     */
    public boolean footerCellEditable(String table, int row, String column) {
        return this.isTreeTable(table) && row == 1 ? false : super.footerCellEditable(table, row, column);
    }

    /**
     * Creates the typed columns both trees need before data is loaded. Only the cost tree gets the
     * cost-tracking columns.
     */
    protected void initTreeData() {
        PjmUtil.getTreeTypes().forEach((type) -> {
            SqlTable table = this.getTree(type);
            SqlTableUtil.createStringFields(table, new String[]{"levelNo", "codeDisplay", "bDesc", "remarks", "sourceType"});
            SqlTableUtil.createLongFields(table, new String[]{"treeId", "parentId", "pproId", "accId", "codeId"});
            SqlTableUtil.createIntegerFields(table, new String[]{"level"});
            table.addField(new SqlTableField("isLeaf", Boolean.class));
            SqlTableUtil.createDateFields(table, new String[]{"ETD", "ETA"});
            SqlTableUtil.createDoubleFields(table, treeCalcFields);
        });
        SqlTableUtil.createDoubleFields(this.getCostTable(), new String[]{"curCost", "curbug", "finalCurbug"});
    }

    /**
     * Ensures the view columns exist, opens every node and sorts by itemNo. Returns the same table
     * for chaining.
     */
    protected SqlTable reStruTree(SqlTable treeTable) {
        if (!treeTable.isFieldExist("expanded")) {
            treeTable.addField(new SqlTableField("expanded", Boolean.class));
        }

        if (!treeTable.isFieldExist("loaded")) {
            treeTable.addField(new SqlTableField("loaded", Boolean.class));
        }

        if (!treeTable.isFieldExist("codeDisplay")) {
            treeTable.addField(new SqlTableField("codeDisplay", String.class));
        }

        // All rows are expanded and loaded, so the whole tree is shown without lazy loading.
        for (Integer recno : treeTable) {
            treeTable.setBoolean(recno, "expanded", true);
            treeTable.setBoolean(recno, "loaded", true);
        }

        // Tables without itemNo keep their current row order.
        if (treeTable.isFieldExist("itemNo")) {
            MacSqlTableLib.changeOrder(treeTable, "itemNo");
        }

        return treeTable;
    }

    /**
     * Only redraws the total and summary components. No value is recalculated here.
     */
    public void re_calc_others_ttlamt() {
        WebUtil.update("cost_priceTtl", "cost_costTtl", "price_priceTtl", "price_costTtl");
        WebUtil.update("sumTablePanel");
    }

    /**
     * Per-row amount rule supplied by each module. isFinal marks a finalAmt edit, and fromUp is
     * true on every call from re_calc_up.
     */
    public abstract void re_calc_amt(TreeConfig.TreeType type, int row, boolean isFinal, boolean fromUp);

    /**
     * Keeps amount and unit price consistent for one row. Unit-price, quantity or discount edits
     * rebuild the amount, while amt and finalAmt edits rebuild the unit price.
     */
    public void re_calc_up(TreeConfig.TreeType type, int row, boolean re_calc_ttl, boolean isAmt, boolean isFinal) {
        if (!isFinal && !isAmt) {
            // For example, up 12.5, qty 4 and disc 10 give 12.5 × 4 × 90 / 100 = 45, rounded to
            // the amount decimals.
            this.getTree(type).setDouble(row, "amt", MathLib.round(this.getTree(type).getDouble(row, "up") * this.getTree(type).getDouble(row, "qty") * (100.0D - this.getTree(type).getDouble(row, "disc")) / 100.0D, this.getAmtDecimal()));
            if (type == TreeConfig.TreeType.Cost && this.getCostTable().getDouble(row, "amt") != 0.0D) {
                // Cost rows keep curCost as a percentage of the amount. For example, curCost 30
                // and amt 45 give round(0.66667, 4) × 100 = 66.67. A zero amount skips this to
                // avoid a division by zero.
                this.getCostTable().setDouble(row, "curbug", MathLib.round(this.getCostTable().getDouble(row, "curCost") / this.getCostTable().getDouble(row, "amt"), 4) * 100.0D);
            }

            // Runs after amt is set, so the module rule sees the new amount.
            this.re_calc_amt(type, row, false, true);
        } else {
            // Here the module rule runs first, so the unit price is derived from the amount it
            // leaves behind.
            this.re_calc_amt(type, row, isFinal, true);
            // For example, amt 45, qty 4 and disc 10 give 45 / 4 / 0.9 = 12.5. A negative result
            // is clamped to 0. A qty of 0 or a disc of 100 would divide by zero, so the unit price
            // is left unchanged then.
            if (this.getTree(type).getDouble(row, "qty") != 0.0D && this.getTree(type).getDouble(row, "disc") != 100.0D) {
                double up = MathLib.round(this.getTree(type).getDouble(row, "amt") / this.getTree(type).getDouble(row, "qty") / (1.0D - this.getTree(type).getDouble(row, "disc") / 100.0D), this.getUpDecimal());
                this.getTree(type).setDouble(row, "up", up < 0.0D ? 0.0D : up);
            }
        }

        // Callers that loop over many rows pass false and total once at the end.
        if (re_calc_ttl) {
            this.re_calc_ttlamt(type);
        }

    }

    /**
     * Sums amt over level-1 rows into the type's total field on the header and redraws that field
     * under both the cost and price prefixes.
     */
    public void re_calc_ttlamt(TreeConfig.TreeType type) {
        double ttlamt = PjmUtil.get_ttlamt_treeForLevel(this.getTree(type), "amt", 1);
        this.getMainData().setDouble(1, type.getTtlAmtField(), ttlamt);
        WebUtil.update(TreeConfig.TreeType.Cost.getType() + "_" + type.getTtlAmtField(), TreeConfig.TreeType.Price.getType() + "_" + type.getTtlAmtField());
    }

    /**
     * Accessors for the lists being edited for the current footer key.
     */
    public List<Long> getAcstaffList() {
        return this.acstaffList;
    }

    public List<Long> getAccontactList() {
        return this.accontactList;
    }

    /**
     * Replaces the stored list and rewrites the accontactpj rows for the current footer key, one
     * row per id. Without a footer key only the field changes.
     */
    public void setAccontactList(List<Long> accontactList) {
        this.accontactList = accontactList;
        SqlTable accontactpj = this.getAccontactTable();
        String footerKey = (String)this.getVariable("ftfooterKey");
        if (!StringLib.isEmpty(footerKey)) {
            SqlTableUtil.deleteFromTable(accontactpj, "footerKey", footerKey);
            Iterator iterator = accontactList.iterator();

            while (iterator.hasNext()) {
                Long contactId = (Long)iterator.next();
                int i = accontactpj.addRow();
                accontactpj.setString(i, "footerKey", footerKey);
                accontactpj.setLong(i, "contactId", contactId);
            }

        }
    }

    /**
     * Same as setAccontactList, for staff ids and acstaffpj.
     */
    public void setAcstaffList(List<Long> acstaffList) {
        this.acstaffList = acstaffList;
        SqlTable acstaffpj = this.getAcstaffTable();
        String footerKey = (String)this.getVariable("ftfooterKey");
        if (!StringLib.isEmpty(footerKey)) {
            SqlTableUtil.deleteFromTable(acstaffpj, "footerKey", footerKey);
            Iterator iterator = acstaffList.iterator();

            while (iterator.hasNext()) {
                Long staffId = (Long)iterator.next();
                int i = acstaffpj.addRow();
                acstaffpj.setString(i, "footerKey", footerKey);
                acstaffpj.setLong(i, "staffId", staffId);
            }

        }
    }

    /**
     * Settles the prompts raised elsewhere. YES applies the change and NO restores the value saved
     * in a view variable before asking.
     */
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog)vae.getSource();
        final String dialogName = dialog.getDialogName();
        // Confirming fires the calcAmt action on the client and shows the wait layer.
        // actionPerformed hides it again when done.
        if (dialog.getDialogName().equals("calcAmt") && dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
            SHOWebUtil.runJsFunc("myView.triggerAction", new String[]{"calcAmt"});
            SHOWebUtil.runJs("myView.toggleLayer('frameWait', true)");
        }

        Long pjId;
        // YES reloads from the chosen project, or clears the trees and form when none is set. NO
        // puts back oldPjId or oldVoId.
        if (dialog.getDialogName().equals("changeProject")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                if (this.getModule().equals("pjchg") || this.getModule().equals("vo")) {
                    pjId = this.getMainData().getLong(1, "pjId");
                    // The id is written back unchanged before loadProjectInfo runs.
                    if (pjId != null && pjId > 0) {
                        this.getMainData().setLong(1, "pjId", pjId);
                        SHOWebUtil.runJsFunc("loadProjectInfo",new String[]{"loadProject","true"});
                    }else {
                        this.getMainData().setLong(1, "pjId", 0L);
                        if (this.getEntity() != null) {
                            this.getCostTable().clear();
                            this.getPriceTable().clear();
                        }
                        this.initForm();
                    }
                }
                // A variation change finds its project through the chosen variation order. A null
                // search result leaves everything as it is.
                if (this.getModule().equals("vochg")) {
                    Long voId = this.getMainData().getLong(1, "voId");
                    SqlTable result = ErpQueryUtil.searchData("vo", Arrays.asList(voId), Arrays.asList("pjId"));
                    if (result!=null) {
                        pjId = result.getLong(1, "pjId");
                        if (pjId != null && pjId > 0L) {
                            this.getMainData().setLong(1, "pjId", pjId);
                            SHOWebUtil.runJsFunc("loadProjectInfo",new String[]{"loadProject","true"});
                        }else {
                            this.getMainData().setLong(1, "pjId", 0L);
                            if (this.getEntity() != null) {
                                this.getCostTable().clear();
                                this.getPriceTable().clear();
                            }
                            this.initForm();
                        }
                    }
                }

            } else {
                // Restores the earlier id and redraws only that lookup field.
                if (this.getModule().equals("pjchg") || this.getModule().equals("vo")) {
                    this.getMainData().setLong(1, "pjId", (Long)this.getVariable("oldPjId"));
                    WebUtil.update(this.getMTName() + "_pjId");
                }
                if (this.getModule().equals("vochg")) {
                    this.getMainData().setLong(1, "voId", (Long)this.getVariable("oldVoId"));
                    WebUtil.update(this.getMTName() + "_voId");
                }

            }
        }

        // YES drops every contact row and its per-footer contact lists, leaves one blank contact
        // row and clears the footer-edit state. NO restores oldCusId.
        if ("changeCus".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                this.getEntity().getData("contactpj").clear();
                this.getEntity().getData("accontactpj").clear();
                EditTable eTable = (EditTable)WebUtil.findComponent("contactpj");
                // Triggered as a table event, so the model's add-row defaults apply to the blank
                // row.
                this.getTableModel("contactpj").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                MacWebUtil.reloadEditTable("contactpj");
                this.setVariable("ftactionId", 0L);
                this.setVariable("ftfooterKey", "");
                this.setVariable("isEditInfo", false);
                WebUtil.update("impDatesTab");
            } else {
                this.getMainData().setLong(1, "cusId", (Long)this.getVariable("oldCusId"));
                WebUtil.update(this.getMTName() + "_cusId");
            }
        }

        // YES unlinks the document (project, plus variation order for vochg) and clears both
        // trees. NO restores oldTdate.
        if (dialog.getDialogName().equals("changeDate")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                if (this.getModule().equals("pjchg") || this.getModule().equals("vo")) {
                    this.getMainData().setLong(1, "pjId", 0L);
                    if (this.getEntity() != null) {
                        this.getCostTable().clear();
                        this.getPriceTable().clear();
                    }
                    this.initForm();
                }
                if (this.getModule().equals("vochg")) {
                    this.getMainData().setLong(1, "pjId", 0L);
                    this.getMainData().setLong(1, "voId", 0L);
                    if (this.getEntity() != null) {
                        this.getCostTable().clear();
                        this.getPriceTable().clear();
                    }
                    this.initForm();
                }
            } else {
                this.getMainData().setObject(1, "tDate", this.getVariable("oldTdate"));
                WebUtil.update(this.getMTName() + "_tDate");
            }
        }

        // Only YES copies the remarks. Any other answer leaves the remark table as it is.
        if (dialog.getDialogName().equals("loadRemarks")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                this.readProjectRemInfo();
            }
        }

        // Confirming a listed customer either starts the changeCus dialog when data exists, or
        // applies the customer directly.
        if ("blackStatus".equals(dialogName)) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                if (this.hasTableData()) {
                    this.askClearUnmatchCusData("changeCus");
                } else {
                    this.assign_cus();
                }
            } else {
                this.getMainData().setLong(1, "cusId", (Long)this.getVariable("oldCusId"));
                WebUtil.update(this.getMTName() + "_cusId");
            }
        }
    }

    /**
     * Derived modules need the calc-level columns on the header for btn_calc and calcAmt.
     */
    protected void initForm() {
        if (MacUtil.isIn(this.getModule(), "vo", "pjchg", "vochg")) {
            SqlTableUtil.createIntegerFields(this.getMainData(), new String[]{"calcLevelPrice", "calcLevelCost"});
        }
    }

    /**
     * Applies the current customer to the header and the remso table through MacBeanUtil.
     */
    protected void assign_cus() {
        MacBeanUtil.assignCus(this.getMainData(), this.getMTName(), this.getEntity().getData("remso"), "remso", this.getMainData().getLong(1, "cusId"));
    }

    /**
     * Switches staff and contact editing from the previous footer key to currentFooterKey.
     * Clicking the same row again while editing ends the editing instead.
     */
    protected void chgActionId(Long actionId, String currentFooterKey) {
        SqlTable acstaffpj = this.getAcstaffTable();
        SqlTable accontactpj = this.getAccontactTable();
        String oldFooterKey = (String)this.getVariable("ftfooterKey");
        // The in-memory lists are saved back under the old key first, so edits made since the last
        // switch are kept.
        if (!StringLib.isEmpty(oldFooterKey)) {
            SqlTableUtil.deleteFromTable(acstaffpj, "footerKey", oldFooterKey);
            SqlTableUtil.deleteFromTable(accontactpj, "footerKey", oldFooterKey);
            Iterator iterator = this.acstaffList.iterator();

            Long id;
            int i;
            while(iterator.hasNext()) {
                id = (Long)iterator.next();
                i = acstaffpj.addRow();
                acstaffpj.setString(i, "footerKey", oldFooterKey);
                acstaffpj.setLong(i, "staffId", id);
            }

            iterator = this.accontactList.iterator();

            while(iterator.hasNext()) {
                id = (Long)iterator.next();
                i = accontactpj.addRow();
                accontactpj.setString(i, "footerKey", oldFooterKey);
                accontactpj.setLong(i, "contactId", id);
            }
        }

        // The lists are rebuilt from the rows stored under the new key. An empty key leaves them
        // as they are.
        if (!StringLib.isEmpty(currentFooterKey)) {
            this.acstaffList.clear();
            this.acstaffList = (List)Arrays.stream(SqlTableUtil.cloneFromTable(acstaffpj, "footerKey", currentFooterKey).getLongArray("staffId")).boxed().collect(Collectors.toList());
            this.accontactList.clear();
            this.accontactList = (List)Arrays.stream(SqlTableUtil.cloneFromTable(accontactpj, "footerKey", currentFooterKey).getLongArray("contactId")).boxed().collect(Collectors.toList());
        }

        // With editing on, a null new key or the same key as before closes editing. Any other case
        // opens editing for the new action and key.
        if (this.getVariable("isEditInfo") != null && !this.getVariable("isEditInfo").equals(false) && (currentFooterKey == null || oldFooterKey != null && currentFooterKey.equals(oldFooterKey))) {
            this.setVariable("ftactionId", 0);
            this.setVariable("ftfooterKey", null);
            this.setVariable("isEditInfo", false);
        } else {
            this.setVariable("ftactionId", actionId);
            this.setVariable("ftfooterKey", currentFooterKey);
            this.setVariable("isEditInfo", true);
        }

        // Redraws the panel that shows the selected row's staff and contacts.
        WebUtil.update(new String[]{"impDatesPanel"});
    }

    @Override
    public void afterFooterAction(String tableName, TableAction.ActionType actionType) {
        super.afterFooterAction(tableName, actionType);
    }

    /**
     * Applies tree defaults to a freshly added row, then generates footer keys for important-date
     * rows, then calls the superclass.
     */
    @Override
    public void footerDefault(String table, int rec) {
        if (this.isTreeTable(table)) {
            String levelNo = this.getTreeData(table).getString(rec, "levelNo");
            // Rows from addRowForTreeCur renumber all children of their parent. Ordinary adds get
            // one number assigned. Row 1 is skipped in both cases.
            if (levelNo.equals("ADDROWFORTREEUP")) {
                if (rec != 1) {
                    PjmUtil.reAssignLevelNo(this.getTreeData(table), this.getTreeData(table).getLong(rec, "parentId"), 0L, true);
                }
            } else if (rec != 1) {
                PjmUtil.assignLevelNoWhileAdd(this.getTreeData(table), rec);
            }

            // Every new tree row records the source, is marked loaded and gets the type's default
            // account. The unit is set only for account-sourced trees that have pjUnitId.
            this.getTreeData(table).setString(rec, "sourceType", this.source.name());
            this.getTreeData(table).setValue(rec, "loaded", true);
            if (this.source == PjmStaticVar.PjmFile.Sources.account && this.getTreeData(table).isFieldExist("pjUnitId")) {
                this.getTreeData(table).setLong(rec, "pjUnitId", this.defaultUnitId);
            }

            PjmStaticVar.TreeConfig.TreeType type = PjmStaticVar.TreeConfig.TreeType.getTypeFromTableName(table);
            this.getTreeData(table).setLong(rec, "accId", PjmUtil.getDefaultAccId(this.getBeId(), type));
            MacWebUtil.reloadEditTable(table);
        }
        // A fresh important-date row needs its own footer key before staff or contacts can be
        // attached.
        if (table.equals(getImpdatesTableName())) {
            MacUtil.genSubFooterkey(rec, this.getImpdatesTable());
        }

        super.footerDefault(table, rec);
    }

    /**
     * Always allows the delete. It saves the row's parentId and treeId so afterFooterDelete can
     * renumber the siblings once the row is gone.
     */
    public boolean beforeFooterDelete(String table, int rec) {
        if (this.isTreeTable(table)) {
            if (this.getTreeData(table).size() == 0) {
                TreeUtil.buildEmptyTree(this.getTreeData(table));
            } else {
                // These variables must be set before deletion, since the row cannot be read
                // afterwards.
                this.setVariable("parentId", this.getTreeData(table).getLong(rec, "parentId"));
                this.setVariable("treeId", this.getTreeData(table).getLong(rec, "treeId"));
            }
        }

        return true;
    }

    /**
     * Rebuilds an empty tree, or renumbers the deleted row's siblings, then refreshes both totals
     * and the table.
     */
    public void afterFooterDelete(String table) {
        super.afterFooterDelete(table);
        if (this.isTreeTable(table)) {
            if (this.getTreeData(table).size() == 0) {
                TreeUtil.buildEmptyTree(this.getTreeData(table));
            } else {
                // Relies on beforeFooterDelete having stored both ids. Unboxing fails if they were
                // never set.
                long parentId = (Long)this.getVariable("parentId");
                long treeId = (Long)this.getVariable("treeId");
                PjmUtil.reAssignLevelNo(this.getTreeData(table), parentId, treeId, true);
            }

            // Both totals are refreshed whichever tree lost a row.
            this.re_calc_ttlamt(TreeConfig.TreeType.Cost);
            this.re_calc_ttlamt(TreeConfig.TreeType.Price);
            MacWebUtil.reloadEditTable(table);
        }

    }

    @Override
    public boolean beforeFooterAddRow(String table, int rec) {
        return super.beforeFooterAddRow(table, rec);
    }

    public void afterCopyExcel(String table, int row, JSONObject extParams) {
    }

    /**
     * Loads remarks, penalty, insurance and termination from the source record into row 1 of the
     * module's remark table. The source is the variation order for vochg and the project
     * otherwise.
     */
    protected void readProjectRemInfo() {
        long pjId = this.getMainData().getLong(1, "pjId");
        if (pjId == 0.0) {
            WebUtil.update("mainView", "mainHeader");
        } else {
            // The source id for vochg is the variation order, matching the remvo search below.
            long sourceId = this.getModule().equals("vochg") ? this.getMainData().getLong(1, "voId") : this.getMainData().getLong(1, "pjId");
            SqlTable remvo = this.getEntity().getData(this.getremarkTable());
            // The fields are cleared first, so a source without remarks leaves them empty rather
            // than stale.
            SqlTableUtil.clearFields(remvo, new String[]{"remarks", "penalty", "insurance", "termination"});
            // The rows are found by header id, hId, equal to the source id.
            SqlTable rempj = ErpQueryUtil.searchDataByCond(this.getModule().equals("vochg") ? "remvo" : "rempj", "hId=" + sourceId);
            if (rempj != null && rempj.size() > 0) {
                remvo.setValue(1, "remarks", rempj.getValue(1, "remarks"));
                remvo.setValue(1, "penalty", rempj.getValue(1, "penalty"));
                remvo.setValue(1, "insurance", rempj.getValue(1, "insurance"));
                remvo.setValue(1, "termination", rempj.getValue(1, "termination"));
            }

            WebUtil.update("mainView", "mainHeader");
        }
    }

    /**
     * Maps the module to its remark table, with rempj for the project file and any other module.
     */
    protected String getremarkTable() {
        if ("vo".equals(this.getModule())) {
            return "remvo";
        } else if ("pjchg".equals(this.getModule())) {
            return "rempjchg";
        } else {
            return "vochg".equals(this.getModule()) ? "remvochg" : "rempj";
        }
    }

    /**
     * Shared rules for the tree tables: which rows can be added to or deleted, and which lookup
     * the codeId cell uses.
     */
    class CommonTreeTableListener implements TableActionListener {
        CommonTreeTableListener() {
        }

        @Override
        public boolean isCellEditable(String table, int rec, String column) {
            return TableActionListener.super.isCellEditable(table, rec, column);
        }

        /**
         * In the project file module, the nodes in the controller's fixed list cannot be deleted,
         * nor added under when onlyLeaf is set. Row 1 refuses the insert-above and insert-below
         * commands.
         */
        public boolean isActionEnable(String table, int row, String column, String actionCmd) {
            if (ProjectBaseBean.this.getModule().equals("pjmf") && (table.equals(PjmStaticVar.TreeConfig.TreeType.Cost.getTable()) || table.equals(PjmStaticVar.TreeConfig.TreeType.Price.getTable()))) {
                if (actionCmd.equals(TableAction.ActionType.delRow.name()) || actionCmd.equals(TableAction.ActionType.addRow.name())) {
                    boolean used = false;
                    // The price list is used for the price table and the cost list for the cost
                    // table. An empty or missing list fixes no nodes.
                    List<Long> list = (List<Long>) ProjectBaseBean.this.controller.getVariable(table.equals(PjmStaticVar.TreeConfig.TreeType.Price.getTable()) ? "fixedNodesForPrice" : "fixedNodesForCost");
                    if (SHOUtil.hasData(list)) {
                        long id = ProjectBaseBean.this.getTreeData(table).getLong(row, "id");
                        if (list.contains(id)) {
                            used = true;
                        }
                    }

                    if (used) {
                        if (actionCmd.equals(TableAction.ActionType.delRow.name())) {
                            return false;
                        }

                        if (ProjectBaseBean.this.getMainData().getBoolean(1, "onlyLeaf") && actionCmd.equals(TableAction.ActionType.addRow.name())) {
                            return false;
                        }
                    }
                }

                // Row 1 has no siblings, so inserting a row beside it is refused.
                if ((actionCmd.equals("addRowForTreeCurUp") || actionCmd.equals("addRowForTreeCurDown")) && row <= 1) {
                    return false;
                }
            }

            return TableActionListener.super.isActionEnable(table, row, column, actionCmd);
        }

        /**
         * codeId in tree tables uses the account lookup while the source is account. Other cells
         * use the default lookup.
         */
        public String getLookupType(String table, int row, String column) {
            if (ProjectBaseBean.this.isTreeTable(table) && column.equals("codeId") && ProjectBaseBean.this.source == PjmStaticVar.PjmFile.Sources.account) {
                return PjmStaticVar.PjmFile.Sources.account.name();
            }

            return TableActionListener.super.getLookupType(table, row, column);
        }
    }
}
