/*
 * Contract a page implements to drive a ResourceCalendar: it keeps the source and resource
 * filters, receives the calendar's init, create, edit, drag, resize and general action callbacks,
 * and supplies data through onRefresh. The two default filter handlers open the same filter
 * dialog, passing the menu code, the filter type taken from the calendar and the current filter.
 * When the dialog closes they refresh the calendar's filter combo. Only on OK do they store the
 * returned filter and ask the client to reload events.
 */
package com.zaldator.erp.component.resourceCalendar.interfaces;

import com.zaldator.erp.component.resourceCalendar.ResourceCalendar;
import com.zaldator.erp.component.resourceCalendar.ResourceCalendarEvent;
import com.zaldator.erp.component.resourceCalendar.entity.ResourceData;
import com.zaldator.erp.component.resourceCalendar.entity.ResourceFilter;
import com.zaldator.erp.component.resourceCalendar.util.CalendarUtil;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;

import java.io.Serializable;
import java.util.Date;

public interface CalendarModel extends Serializable {

    ResourceFilter getSourceFilter();

    void setSourceFilter(ResourceFilter sfilter);

    ResourceFilter getResourceFilter();

    void setResourceFilter(ResourceFilter rfilter);

    /**
     * By default every event is accepted by returning true.
     */
    default boolean beforeCalendarActionPerformed (ResourceCalendarEvent event) {
        return true;
    }

    void calendarActionPerformed (ResourceCalendarEvent event);

    void onInit(ResourceCalendarEvent event);

    void onCreate(ResourceCalendarEvent event);

    void onEdit(ResourceCalendarEvent event);

    void onDrag(ResourceCalendarEvent event);

    void onResize(ResourceCalendarEvent event);

    default void onSourceFilter (ResourceCalendarEvent event) {
        CawDialog dialog = new CawDialog("/view/erp/core/dialog/component/calendarFilter.faces");

        dialog.addParam("dialogModule", "coreCalendarFilter");
		dialog.addParam("menuCode", event.getMenuCode());
		dialog.addParam("filterType", ((ResourceCalendar)event.getComponent()).getSourceType());
		dialog.addParam("resouceFilter", getSourceFilter());

		dialog.setCallback(new DialogCallback() {
			private static final long serialVersionUID = 318984761600660737L;
			@Override
			public void processAction(CawDialog dialog) {
				ResourceCalendar fc = (ResourceCalendar) event.getComponent();
				// Runs on every close, cancel included, before the status is checked.
				CalendarUtil.refreshCalendarCombo(fc, fc.getSourceType());

				if (dialog.getCloseStatus().equals(DialogObject.DialogStatus.OK)) {
					// The dialog result must be a ResourceFilter, or this cast throws
					// ClassCastException.
					ResourceFilter filterData = (ResourceFilter) dialog.getReturn().getResult();
					// The filter is stored before the refresh script is queued.
					setSourceFilter(filterData);
					// reload events with filter
					CalendarUtil.refreshCalendarEvents(fc, false);
				}
			}
		});

		// The callback is attached before the dialog is shown, so it is in place when the dialog
		// closes.
		WebUtil.showDialog(dialog);
    }

    default void onResourceFilter (ResourceCalendarEvent event) {
        CawDialog dialog = new CawDialog("/view/erp/core/dialog/component/calendarFilter.faces");

        dialog.addParam("dialogModule", "coreCalendarFilter");
		dialog.addParam("menuCode", event.getMenuCode());
		dialog.addParam("filterType", ((ResourceCalendar)event.getComponent()).getResourceType());
		dialog.addParam("resouceFilter", getResourceFilter());

		dialog.setCallback(new DialogCallback() {
			private static final long serialVersionUID = 318984761600660737L;
			@Override
			public void processAction(CawDialog dialog) {
				ResourceCalendar fc = (ResourceCalendar) event.getComponent();
				CalendarUtil.refreshCalendarCombo(fc, fc.getResourceType());

				if (dialog.getCloseStatus().equals(DialogObject.DialogStatus.OK)) {
					ResourceFilter filterData = (ResourceFilter) dialog.getReturn().getResult();
					// The reload that follows passes redraw true, where the source handler passes
					// false.
					setResourceFilter(filterData);
					// reload events with filter
					CalendarUtil.refreshCalendarEvents(fc, true);
				}
			}
		});

		WebUtil.showDialog(dialog);
    }

    /**
     * Returns the calendar's data for the given search key and date range as a ResourceData.
     */
    ResourceData onRefresh(ResourceCalendarEvent event, String searchKey, Date start, Date end);

}
