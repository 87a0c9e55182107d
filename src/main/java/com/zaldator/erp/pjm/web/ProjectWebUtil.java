/*
 * Static helpers for project screens: preparing a source tree for display, checking that project
 * settings exist for a beId, posting yes/no prompts through WebUtil.askif, and pruning footer rows
 * whose source type differs from a given one. The methods share no state.
 */
package com.zaldator.erp.pjm.web;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.pjm.share.PjmStaticVar;
import com.zaldator.erp.pjm.share.PjmUtil;
import com.zaldator.erp.sho.share.SqlTableUtil;
import com.zaldator.erp.sho.share.StrUtil;
import com.zaldator.erp.sho.share.TreeUtil;
import com.zaldator.erp.sho.web.SHOWebUtil;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.util.MessageUtil;

import java.util.HashMap;
import java.util.Map;

public class ProjectWebUtil {
   /**
    * Account codes are fetched in one search for all account-sourced rows, then every row gets its
    * level number, expanded and loaded flags, and display code.
    */
   public static void assignTreeDefaultValues(SqlTable tree) {
      TreeUtil.defaultTreeStru(tree);
      final SqlTable tree1 = tree;
      // Starts empty, so only rows accepted by the condition below are copied into it.
      SqlTable temp_account = tree.genEmptyTable();
      // collect the account-sourced rows so their codes can be looked up in one search
      ITableAppend supportAppend = new TableAppendAuto(temp_account, tree) {
         @Override
         public boolean condition() {
            return tree1.getString(this.incRow, "sourceType").equals(PjmStaticVar.PjmFile.Sources.account.name());
         }
      };
      supportAppend.action();
      // A single search over all collected codeId values replaces one lookup per tree row.
      SqlTable accounts = SHOWebUtil.searchData("account", temp_account.getLongArray("codeId"));

      for (Integer rec : tree) {
         // Only root rows, level 0, get a levelNo here.
         if (tree.getInteger(rec, "level") == 0) {
            tree.setString(rec, "levelNo", "0");
         }

         tree.setValue(rec, "expanded", true);
         tree.setValue(rec, "loaded", true);

         if (tree.getString(rec, "sourceType").equals(PjmStaticVar.PjmFile.Sources.account.name())) {
            // Finds the account whose id equals this row's codeId.
            int row = SqlTableUtil.seekSingleRow(accounts, "id", tree.getLong(rec, "codeId"));

            // Only a row number above 0 sets codeDisplay; otherwise the existing value is left as
            // it is.
            if (row > 0) {
               tree.setString(rec, "codeDisplay", accounts.getString(row, "code"));
            }
         }
      }
   }

   /**
    * Returns true when beId is 0, without any lookup, or when project settings exist; otherwise it
    * posts a message linking to the settings screen and returns false.
    */
   public static boolean checkViewStatus(long beId, String moduleName) {
      boolean status = true;
      Map<String, Object> params = new HashMap<>();
      params.put("beId", Long.valueOf(beId));
      if (beId != 0L) {
         SqlTable tradeFile = PjmUtil.getProjectSettingData(beId);
         if (tradeFile == null && beId != 0L) {
            // The double quotes in the JSON are swapped for single quotes so it fits inside the
            // double-quoted onclick attribute, e.g. {"beId":5} becomes {'beId':5}.
            String message = CawGlobal.getMess("ce01_core.confNotSet").replace("%module%", "<a onclick=\"top.myApp.openFrame('pjmfile'," + JSONObject.toJSONString(params).replace("\"", "'") + ")\">[" + CawGlobal.getMess("ce01_pjm.pjmfile") + "]</a>");
            MessageUtil.postHtmlMessage(message, false, true);
            status = false;
         }
      }

      return status;
   }

   public static void askClearTableSourceChange(String changeType) {
      WebUtil.askif(changeType, null, CawGlobal.getMess("ce01_pjm.clearTableSourceChange") + " " + CawGlobal.getMess("ce01_core.wannerContinue"), "");
   }

   /**
    * changeType must not be null. Example: "changeProject" with an empty serialNo skips the first
    * branch and falls through to the clearUnmatchTableData1 message.
    */
   public static void askClearUnmatchData(String changeType, String moduleMess, String serialNo) {
      if (changeType.equals("changeProject") && !serialNo.equals("")) {
         // The placeholders are filled with the looked-up module text and the serial number.
         WebUtil.askif(changeType, null, StrUtil.replaceStrWith$(CawGlobal.getMess("ce01_pjm.clearUnmatchTableData"), new Object[]{CawGlobal.getMess(moduleMess), serialNo}) + " " + CawGlobal.getMess("ce01_core.wannerContinue"), "");
      } else if (changeType.equals("changeDate") && !serialNo.equals("")) {
         WebUtil.askif(changeType, null, StrUtil.replaceStrWith$(CawGlobal.getMess("ce01_pjm.clearLaterData"), new Object[]{CawGlobal.getMess(moduleMess), serialNo}) + " " + CawGlobal.getMess("ce01_core.wannerContinue"), "");
      } else if (changeType.equals("changeCus")) {
         // For a customer change the serial number is ignored.
         WebUtil.askif(changeType, null, CawGlobal.getMess("ce01_pjm.clearContactPerson") + " " + CawGlobal.getMess("ce01_core.wannerContinue"), "");
      } else {
         WebUtil.askif(changeType, null, StrUtil.replaceStrWith$(CawGlobal.getMess("ce01_pjm.clearUnmatchTableData1"), new Object[]{CawGlobal.getMess(moduleMess), serialNo}) + " " + CawGlobal.getMess("ce01_core.wannerContinue"), "");
      }

   }

   public static void askLoadRemarks() {
      WebUtil.askif("loadRemarks", null, CawGlobal.getMess("ce01_pjm.loadRemarks"), "");
   }

   /**
    * The answer key joins "clear_" and the table name, e.g. "tree" gives "clear_tree".
    */
   public static void askClearTreeTable(String tableName) {
      WebUtil.askif("clear_" + tableName, null, CawGlobal.getMess("ce01_pjm.clearTreeTable") + " " + CawGlobal.getMess("ce01_core.wannerContinue"), "");
   }

   /**
    * Does nothing if the named component is not found; after pruning or clearing it reloads the
    * edit table.
    */
   public static void clearUnmatchSourceFooter(String mainFooterName, SqlTable mainFooter, final PjmStaticVar.PjmFile.Sources source) {
      EditTable eTable = (EditTable)(Object)WebUtil.findComponent(mainFooterName);
      if (eTable != null) {
         if (mainFooter.isFieldExist("sourceType")) {
            // drop rows that have a source type other than the given one
            ITableDelete delete = new TableDeleteAdapter(mainFooter) {
               public boolean condition() {
                  // Rows with a blank sourceType are kept. Example: with source account, an
                  // "account" row stays and any other non-blank type is deleted.
                  if (!this.src.getString(this.srcRow, "sourceType").equals("") && !this.src.getString(this.srcRow, "sourceType").equals(source.name())) {
                     return true;
                  }
                  return false;
               }
            };
            delete.action();
         } else {
            // Without a sourceType column rows cannot be told apart, so the whole table model is
            // cleared.
            MacWebUtil.getTableModel(mainFooterName).clear();
         }

         // Reloading makes the edit table show the rows deleted or cleared above.
         MacWebUtil.reloadEditTable(mainFooterName);
      }

   }
}
