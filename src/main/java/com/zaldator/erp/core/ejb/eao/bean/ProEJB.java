/*
 * Serves product queries by calling stored procedures through CawDs, and the ws* methods wrap the
 * query results as REST responses with a "totalRows" header. Several lookups pass the current
 * user's uid, or 0 when no user is in context, into the procedure call. wsHandleProPhoto parses
 * optional JSON photo settings and checks that the product exists. It then reuses or picks a photo
 * code and uploads the image through ImageLocal. Finally it inserts or updates a prophoto row and
 * raises the product's irev in the same batch. getDualUnitMap is built on getDefDualUnit and turns
 * its first result set into a map from hId to id.
 */
package com.zaldator.erp.core.ejb.eao.bean;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.ImageLocal;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.local.ProLocal;
import com.zaldator.erp.core.share.interfaces.restful.ProRestful;
import com.zaldator.erp.core.share.util.MacUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

@Stateless(name = "ce01_core/ProEJB")
@Local({ProRestful.class, ProLocal.class})
public class ProEJB implements ProRestful, ProLocal {

  // Passed to MacUtil.enableDualUnit to decide whether the dual-unit check runs at all.
  public final static String tableName = "pro";

  @EJB(beanName = "ImageEJB")
  private ImageLocal imageEJB;

  @Override
  public SqlTable chkUnitUsed(Long id) {
    MacQuery query = new MacQuery();
    // The uid stays 0 when no user is set in CawContext.
    long uId = 0;
    if (CawContext.getUser() != null) {
      uId = CawContext.getUser().getUid();
    }
    // id and uId are written straight into the CALL text; a null id becomes the literal null.
    query.setQuery("CALL chk_unit_used(" + id + "," + uId + ")");
    return CawDs.getSqlResult(query);
  }

  @Override
  public Response wsChkUnitUsed(Long id) {
    SqlTable myTable = chkUnitUsed(id);
    Response.ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(myTable);
    // The header carries the row count of the same table used for the body.
    builder.header("totalRows", myTable.size());
    return builder.build();

  }

  @Override
  public SqlTable chkTranUsed(Long beId, Long id) {
    MacQuery query = new MacQuery();
    // Unlike chkUnitUsed, no user id is passed to this procedure.
    query.setQuery("CALL chk_tran_used(" + beId + "," + id + ")");
    return CawDs.getSqlResult(query);
  }

  @Override
  public Response wsChkTranUsed(Long beId, Long id) {
    SqlTable myTable = chkTranUsed(beId, id);
    Response.ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(myTable);
    builder.header("totalRows", myTable.size());
    return builder.build();

  }

  @Override
  public SqlTable chkDualUnitUsed(Long beId, Long id) {
    // When dual units are disabled for this business entity and table, null is returned and no
    // procedure is called.
    if (!MacUtil.enableDualUnit(beId, tableName)) {
      return null;
    }
    MacQuery query = new MacQuery();
    query.setQuery("CALL chk_dualunit_used(" + id + ")");
    return CawDs.getSqlResult(query);
  }

  @Override
  public Response wsGetProInfo(String beId, String xml) {
    // Uses the info_pro procedure through getProcoInfo.
    SqlTable myTable = getProcoInfo(beId, xml);
    Response.ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(myTable);
    builder.header("totalRows", myTable.size());
    return builder.build();
  }

  @Override
  public SqlTable getProUnitList(String beId, String xml) {
    MacQuery query = new MacQuery();
    long uId = 0;
    if (CawContext.getUser() != null) {
      uId = CawContext.getUser().getUid();
    }
    // beId and xml are bound as named parameters, while uId is inlined as a number.
    query.setQuery("CALL l_ratio_multi(:beId," + uId + ", :xml)");
    query.addParam("beId", beId);
    query.addParam("xml", xml);
    return CawDs.getSqlResult(query);
  }

  @Override
  public SqlTable getProDualUnitList(String beId, String xml) {
    MacQuery query = new MacQuery();
    long uId = 0;
    if (CawContext.getUser() != null) {
      uId = CawContext.getUser().getUid();
    }
    // Same parameter handling as getProUnitList, but it calls the dual-ratio procedure.
    query.setQuery("CALL l_dual_ratio_multi(:beId," + uId + ", :xml)");
    query.addParam("beId", beId);
    query.addParam("xml", xml);
    return CawDs.getSqlResult(query);
  }

  @Override
  public SqlTable getProcoInfo(String beId, String xml) {
    MacQuery query = new MacQuery();
    long uId = 0;
    if (CawContext.getUser() != null) {
      uId = CawContext.getUser().getUid();
    }
    query.setQuery("CALL info_pro(:beId," + uId + ", :xml)");
    query.addParam("beId", beId);
    query.addParam("xml", xml);
    return CawDs.getSqlResult(query);
  }

  @Override
  public Response wsGetProRatio(String beId, String proInfo) {
    // Ratio data comes from getProUnitList, which calls the l_ratio_multi procedure.
    SqlTable result = getProUnitList(beId, proInfo);
    Response.ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(result);
    builder.header("totalRows", result.size());
    return builder.build();
  }

  @Override
  public Response wsGetMatchProUnit(String tDate, String proInfo) {
    SqlTable result = getMatchUnitList(tDate, proInfo);
    Response.ResponseBuilder builder = CheckMsgLib.getSqlTableRespBuilder(result);
    builder.header("totalRows", result.size());
    return builder.build();
  }

  @Override
  public SqlTable getMatchUnitList(String tDate, String xml) {
    if (StringLib.isEmpty(tDate)) {
      // A blank date defaults to today's date as text from DateLib.
      tDate = DateLib.dateToString(DateLib.getCurDate());
    }
    MacQuery query = new MacQuery();
    query.setQuery("CALL l_match_unit_multi(:tDate, :xml)");
    query.addParam("tDate", tDate);
    query.addParam("xml", xml);
    return CawDs.getSqlResult(query);
  }

  @Override
  public Response wsHandleProPhoto(Long id, File img, String photoInfo) {
    // With no photoInfo these defaults apply: a new row, an auto-picked code, print and expired 0,
    // and item number 1.
    String photoCode = "";
    String photoDesc = "";
    int print = 0;
    int expired = 0;
    String imgCode = "";
    int itemno = 1;
    String action = "insert";
    JSONObject photoObj = new JSONObject();
    JSONObject retObj = new JSONObject();
    if (!StringLib.isEmpty(photoInfo)) {
      try {
        // Unparsable JSON still answers HTTP 200, with an error message in the body.
        photoObj = JSONObject.parseObject(photoInfo);
      } catch (Exception e) {
        retObj.put("message", "JSONObject photoInfo error");
        return Response.ok(retObj.toJSONString()).build();
      }

      if (photoObj.containsKey("photoCode")) {
        photoCode = ConvertLib.toString(photoObj.getString("photoCode"));
      }
      if (photoObj.containsKey("photoDesc")) {
        photoDesc = ConvertLib.toString(photoObj.getString("photoDesc"));
      }
      if (photoObj.containsKey("print")) {
        print = photoObj.getIntValue("print");
      }
      if (photoObj.containsKey("expired")) {
        expired = photoObj.getIntValue("expired");
      }
      // Only 0 and 1 are kept; for example, print=5 falls back to 0.
      if (print != 0 && print != 1) {
        print = 0;
      }
      if (expired != 0 && expired != 1) {
        expired = 0;
      }
    }


    // One round trip with two statements. The first checks that the product exists and the second
    // lists its photo codes. Anything other than two result sets answers msg.sql_excep.
    List<SqlTable> results = CawDs.getSqlResults("select id from pro where id=" + id + ";select photoCode from prophoto where hId=" + id + ";");
    if (results != null && results.size() == 2) {
      SqlTable proTable = results.get(0);
      SqlTable prophoto = results.get(1);
      if (proTable != null && proTable.size() != 0) {
        if (prophoto != null && prophoto.size() > 0) {
          // The new item number is one past the existing count; for example, 3 photos give itemno
          // 4.
          itemno = prophoto.size() + 1;
        }
        //indexing prophoto by photoCode
        TableStaticIndexAdapter myTableIndex = new TableStaticIndexAdapter(prophoto) {
          @Override
          public String getIndexKey() {
            return src.getValueStr(srcRow, "photoCode");
          }
        };
        myTableIndex.action();
        if (!StringLib.isEmpty(photoCode)) {
          int myIndex = myTableIndex.seek(photoCode);

          //The photoCode already exists, update the prophoto record.
          if (myIndex > 0) {
            action = "update";
          }
        } else {
          // find the first unused three-digit photo code
          int count = 1;
          // With codes 001 and 002 taken, count 1 gives "001" (found) and count 2 gives "002"
          // (found). Count 3 gives "003", which seek reports as -1, so "003" becomes the code.
          while (StringLib.isEmpty(photoCode)) {

            String tempstr = StringLib.padl(StringLib.tran(count, 0).trim(), 3, '0');
            int myIndex = myTableIndex.seek(tempstr);
            if (myIndex == -1) {
              photoCode = tempstr;
            } else {
              count++;
            }
          }
        }

        //upload image
        try {
          String filename = photoCode;
          if (StringLib.isEmpty(filename)) {
            // The image file's own name is used only when the photo code is still empty.
            filename = img.getName();
          }
          // try-with-resources closes the stream. Any failure in opening or uploading is caught
          // below and leaves imgCode empty.
          try (InputStream input = new BufferedInputStream(new FileInputStream(img))) {
            imgCode = imageEJB.uploadImage(filename, input);
          }
        } catch (Exception e) {
        }

        // An empty imgCode stops processing before any database change.
        if (StringLib.isEmpty(imgCode)) {
          retObj.put("message", "imageEJB.uploadImage error");
          return Response.ok(retObj.toJSONString()).build();
        }

        // insert or update prophoto
        MacQuery query = new MacQuery("");
        StringBuffer sql = new StringBuffer();
        if (action.equals("insert")) {
          sql.append("insert into prophoto(`hId`,`photoCode`,`desc`,`expired`,`print`,`imgCode`,`itemNo`)");
          // itemNo is stored as text left-padded with spaces to six characters; for example, 4
          // becomes "     4".
          sql.append("values(" + id + ", :photoCode, :photoDesc," + expired + "," + print + ", :imgCode, '" + StringLib.padl(itemno + "", 6, ' ') + "');");
        } else {
          sql.append("update prophoto a set ");
          // Only the fields present in the JSON are updated. imgCode always comes last, so the SET
          // list never ends in a comma.
          sql.append(photoObj.containsKey("photoDesc") ? "a.`desc` = :photoDesc," : "");
          sql.append(photoObj.containsKey("expired") ? "a.`expired` = " + expired + "," : "");
          sql.append(photoObj.containsKey("print") ? "a.`print` = " + print + "," : "");
          sql.append("a.`imgCode` = :imgCode ");
          sql.append("where a.hId = " + id + " and a.photoCode = :photoCode;");
        }

        query.addParam("photoCode", photoCode);
        query.addParam("photoDesc", photoDesc);
        query.addParam("imgCode", imgCode);

        // Appended after either statement, so every photo insert or update also raises the
        // product's irev by one.
        sql.append("update pro set irev = irev+1 where id = " + id + ";");

        query.setQuery(sql.toString());
        // The statement result is not inspected; "success" is answered once this call returns.
        CawDs.getSqlResult(query);

        retObj.put("message", "success");
        return Response.ok(retObj.toJSONString()).build();
      } else {
        retObj.put("message", "Product not found.");
        return Response.ok(retObj.toJSONString()).build();
      }
    } else {
      retObj.put("message", CawGlobal.getMess("msg.sql_excep"));
      return Response.ok(retObj.toJSONString()).build();
    }
  }

  @Override
  public SqlTable chkUnitEffDate(Long id) {
    MacQuery query = new MacQuery();
    long uId = 0;
    if (CawContext.getUser() != null) {
      uId = CawContext.getUser().getUid();
    }
    query.setQuery("CALL chk_unit_effDate(" + id + "," + uId + ")");
    return CawDs.getSqlResult(query);
  }

  @Override
  public Map<Long, Long> getDualUnitMap(Long beId, SqlTable proTable, String proFieldName) {
    // An empty map is returned when no default units are found.
    Map<Long, Long> unitMap = new HashMap<Long, Long>();
    List<SqlTable> unitTables = getDefDualUnit(beId, proTable, proFieldName);
    if (unitTables != null) {
      // Only the first result set from l_def_dual_unit is used.
      SqlTable unitTable = unitTables.get(0);
      if (unitTable != null && unitTable.size() > 0) {
        for (int i : unitTable) {
          // Each row's hId becomes the key and its id the value.
          unitMap.put(unitTable.getLong(i, "hId"), unitTable.getLong(i, "id"));
        }
      }
    }
    return unitMap;
  }

  @Override
  public List<SqlTable> getDefDualUnit(Long beId, SqlTable proTable, String proFieldName) {
    String ids = "";
    // Ids are comma-joined; for example, rows holding 5 and 9 give "5,9", passed as one quoted
    // argument.
    for (int rowIndex : proTable) {
      if (!StringLib.isEmpty(ids)) {
        ids += ",";
      }
      ids += proTable.getLong(rowIndex, proFieldName);
    }
    if (!StringLib.isEmpty(ids)) {
      MacQuery query = new MacQuery();
      long uId = 0;
      if (CawContext.getUser() != null) {
        uId = CawContext.getUser().getUid();
      }
      query.setQuery("CALL l_def_dual_unit(" + beId + ", " + uId + ", '" + ids + "')");
      return CawDs.getSqlResults(query);
    }
    // An empty proTable gives null without calling the procedure.
    return null;
  }
}
