/*
 * Serializable calendar event carrying its id, title, start and end Dates, colour, icons, the
 * source and resource it belongs to, and the time zone given at construction. Start and end are
 * stored as Dates but read out as text through CalendarUtil. getStartDate and getEndDate return
 * the raw values.
 */
package com.zaldator.erp.component.resourceCalendar.entity;

import com.zaldator.core.share.lib.DateLib;
import com.zaldator.erp.component.resourceCalendar.util.CalendarUtil;

import java.io.Serializable;
import java.util.Date;

public class ResourceEvent implements Serializable {

    private static final long serialVersionUID = 6073859734530306662L;

    private long id;
    private String title;
    private Date start;
    private Date end;
    private int dateDiff;
    private boolean allDayEvent;
    private String color;
    private String icons;
    private String sourceKey;
	private long sourceId;
	private String sourceType;
	private long resId;
	private String resType;
	private String timeZone;

	public ResourceEvent(String tz) {
		this.timeZone = tz;
	}

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStart() {
        // Formats start with DateLib and parses it back through parseFCRequestDate as a start
        // value. parseDateToZonedDate then renders it as yyyy-MM-dd'T'HH:mm:ss in the JVM default
        // zone and appends a literal +00:00.
        return CalendarUtil.parseDateToZonedDate(CalendarUtil.parseFCRequestDate(DateLib.dateTimeToString(start), this.timeZone, true));
    }

	public void setStart(Date startDate) {
		this.start = startDate;
	}

	public Date getStartDate() {
		return this.start;
	}

	public String getEnd() {
		// For an all-day event the end is reported as the start, so the stored end is ignored.
		if(getAllDay()) {
			return CalendarUtil.parseDateToZonedDate(CalendarUtil.parseFCRequestDate(DateLib.dateTimeToString(start), this.timeZone, true));
		}
		return CalendarUtil.parseDateToZonedDate(CalendarUtil.parseFCRequestDate(DateLib.dateTimeToString(end), this.timeZone, true));
	}

	public void setEndDate(Date endDate) {
		this.end = endDate;
	}

	public Date getEndDate() {
		return this.end;
	}

	public int getDateDiff () { return dateDiff; }

	public void setDateDiff(int dateDiff) { this.dateDiff = dateDiff; }

	public boolean getAllDay() {
		return allDayEvent;
	}

	public void setAllDayEvent(boolean allDayEvent) {
		this.allDayEvent = allDayEvent;
	}

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

	public String getIcons() {
		return icons;
	}

	public void setIcons(String icons) {
		this.icons = icons;
	}

    public String getSourceKey() {
        return sourceKey;
    }

    public void setSourceKey(String sourceKey) {
        this.sourceKey = sourceKey;
    }

	public void setSourceId(long sourceId) {
		this.sourceId = sourceId;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	/**
	 * The source id and type are exposed under lookup names; no getter is named after the source
	 * fields.
	 */
	public String getLookupType() {
		return sourceType;
	}

	public long getLookupId() {
		return sourceId;
	}

    public void setResId(long resId) {
        this.resId = resId;
    }

    public long getResId() {
        return resId;
    }

    public void setResType(String resType) {
        this.resType = resType;
    }

    public String getResourceId(){
        // Joins id and type as text, e.g. resId 42 and resType X give 42X, or 42null if no type
        // was set; this is the same shape as ResourceEventResource.getId, which ties an event to
        // its resource row.
        return resId + resType;
    }
}
