/*
 * Handles calendar events queued during decode by switching on the action name and calling the
 * component's CalendarModel. Two actions answer the Ajax request directly and then call
 * responseComplete: refresh writes the model's ResourceData as JSON, and reloadFilterCombo writes
 * filter option lists built from corecalendarfilter rows. The other actions go to model callbacks.
 * Filter rows are looked up by id or by filter type through ErpQueryUtil.
 */
package com.zaldator.erp.component.resourceCalendar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.component.resourceCalendar.entity.ResourceData;
import com.zaldator.erp.component.resourceCalendar.entity.ResourceFilter;
import com.zaldator.erp.component.resourceCalendar.interfaces.CalendarModel;
import com.zaldator.erp.component.resourceCalendar.util.CalendarUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.ui.util.FacesUtil;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.faces.context.ResponseWriter;
import javax.faces.event.FacesListener;

public class ResourceCalendarListener implements FacesListener {

  public void processEvent(ResourceCalendarEvent event) {
    String action = event.getAction();

    // Events with no action, or a component with no model, are ignored without output.
    if (action != null) {
      Map<String, String> params = FacesUtil.getRequestParamMap();
      final ResourceCalendar rc = (ResourceCalendar) event.getComponent();
      final CalendarModel model = rc.getModel();
      if (model != null) {
        if (action.equals("refresh")) {
          // Filter ids from the request replace the model's filters before onRefresh runs, so the
          // refresh sees them; a missing parameter leaves the current filter in place.
          if (params.containsKey("resourceId"))
            model.setResourceFilter(getfilterData(ConvertLib.toLong(params.get("resourceId"))));
          if (params.containsKey("sourceId"))
            model.setSourceFilter(getfilterData(ConvertLib.toLong(params.get("sourceId"))));

          String timeZone = params.get("timeZone");
          // The range comes from the client's sDatetime and eDatetime parameters, each parsed
          // together with the client's timeZone.
          Date fromDate = CalendarUtil.parseFCRequestDate(params.get("sDatetime"), timeZone, true);
          Date toDate = CalendarUtil.parseFCRequestDate(params.get("eDatetime"), timeZone, true);
          ResourceData data = model.onRefresh(event, timeZone, fromDate, toDate);
          // A null result is replaced by an empty ResourceData, so the client still gets a JSON
          // body.
          if (data == null) {
            data = new ResourceData();
          }
          // Copies the request's fcContextKey into the reply; the renderer puts a unique key of
          // this name into the client options.
          data.setFcContextKey(params.get("fcContextKey"));
          ResponseWriter resWriter =
              FacesUtil.getContext().getPartialViewContext().getPartialResponseWriter();
          try {
            resWriter.write(JSON.toJSON(data).toString());
          } catch (IOException e) {
            e.printStackTrace();
          }
          // Ends the JSF lifecycle, so no view markup follows the JSON in the response.
          FacesUtil.getContext().responseComplete();
        } else if (action.equals("sourceFilter")) {
          model.onSourceFilter(event);
        } else if (action.equals("resourceFilter")) {
          model.onResourceFilter(event);
        } else if (action.equals("reloadFilterCombo")) {
          String filterType = params.get("filterType");
          ResponseWriter resWriter =
              FacesUtil.getContext().getPartialViewContext().getPartialResponseWriter();
          try {
            resWriter.write(reloadFilterCombo(rc, model, filterType).toString());
          } catch (IOException e) {
            e.printStackTrace();
          }
          FacesUtil.getContext().responseComplete();
        } else if (action.equals("init")) {
          model.onInit(event);
        } else if (action.equals("create")) {
          model.onCreate(event);
        } else if (action.equals("edit")) {
          model.onEdit(event);
        } else if (action.equals("drag")) {
          model.onDrag(event);
        } else if (action.equals("resize")) {
          model.onResize(event);
        } else {
          if (model.beforeCalendarActionPerformed(event)) {
            model.calendarActionPerformed(event);
          }
        }
      }
    }
  }

  /**
   * Builds sourceId with sourceCombo, resourceId with resourceCombo, or both. An empty filterType
   * reloads both combos. Otherwise filterType is compared with sourceType first and then
   * resourceType, so when the two types are equal only the source combo is sent, and a type that
   * matches neither yields an empty object.
   */
  private JSONObject reloadFilterCombo(ResourceCalendar rc, CalendarModel model, String filterType) {
    JSONObject retObj = new JSONObject();
    SqlTable sourceTable = null;
    SqlTable resourceTable = null;
    if (StringLib.isEmpty(filterType)) {
      sourceTable = getFilterTable(rc.getSourceType());
      resourceTable = getFilterTable(rc.getResourceType());
    } else if (filterType.equals(rc.getSourceType())) {
      sourceTable = getFilterTable(rc.getSourceType());
    } else if (filterType.equals(rc.getResourceType())) {
      resourceTable = getFilterTable(rc.getResourceType());
    }
    // Selected ids stay 0, the value of the "--" placeholder, when the model has no filter.
    long sourceId = 0, resourceId = 0;
    if (model.getSourceFilter() != null) sourceId = model.getSourceFilter().getId();
    if (model.getResourceFilter() != null) resourceId = model.getResourceFilter().getId();
    if (sourceTable != null) {
      JSONArray sourceArray = new JSONArray();
      JSONObject empObj = new JSONObject();
      empObj.put("optionValue", 0);
      empObj.put("option", "--");
      sourceArray.add(empObj);
      // SqlTable rows are read from index 1 through size(), and each row becomes an option of id
      // and desc after the placeholder.
      for (int rec = 1; rec <= sourceTable.size(); rec++) {
        JSONObject obj = new JSONObject();
        obj.put("optionValue", sourceTable.getLong(rec, "id"));
        obj.put("option", sourceTable.getValueStr(rec, "desc"));
        sourceArray.add(obj);
      }
      retObj.put("sourceId", sourceId);
      retObj.put("sourceCombo", sourceArray);
    }
    if (resourceTable != null) {
      JSONArray resourceArray = new JSONArray();
      JSONObject empObj = new JSONObject();
      empObj.put("optionValue", 0);
      empObj.put("option", "--");
      resourceArray.add(empObj);
      for (int rec = 1; rec <= resourceTable.size(); rec++) {
        JSONObject obj = new JSONObject();
        obj.put("optionValue", resourceTable.getLong(rec, "id"));
        obj.put("option", resourceTable.getValueStr(rec, "desc"));
        resourceArray.add(obj);
      }
      retObj.put("resourceId", resourceId);
      retObj.put("resourceCombo", resourceArray);
    }
    return retObj;
  }

  /**
   * Fetches all corecalendarfilter rows whose filterType equals the given type.
   */
  private SqlTable getFilterTable(String filterType) {
    return ErpQueryUtil.searchDataByCond(
        "corecalendarfilter", "filterType = '" + filterType + "'");
  }

  /**
   * Returns a ResourceFilter for the id. When no row is found, none of its setters are called. The
   * stored condition JSON is parsed into a FilterGroupDto.
   */
  private ResourceFilter getfilterData(long filterId) {
    SqlTable filterTable =
        ErpQueryUtil.searchDataByCond(
            "corecalendarfilter", "id = " + filterId + "");
    ResourceFilter filter = new ResourceFilter();
    if (filterTable != null && filterTable.size() > 0) {
      filter.setId(filterId);
      filter.setCode(filterTable.getValueStr(1, "code"));
      filter.setDesc(filterTable.getValueStr(1, "desc"));
      filter.setFilterGroupDto(
          MacJSONUtil.jsonToObject(
              filterTable.getValueStr(1, "condition"), FilterGroupDto.class));
    }
    return filter;
  }
}
