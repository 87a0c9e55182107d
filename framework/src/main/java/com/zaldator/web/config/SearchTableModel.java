package com.zaldator.web.config;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.meta.search.Format;
import com.zaldator.core.share.meta.search.FormatCol;
import com.zaldator.core.share.meta.search.SearchField;
import com.zaldator.core.share.meta.search.SearchFormatSrc;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.WebUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A search screen: the search, the fields its filter panel offers, the filter the user set and
 * the format (columns and sorts) its grid shows. Besides the search's system format the user may
 * keep formats of his own for the session.
 */
public class SearchTableModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String USER_FORMATS = "com.zaldator.web.searchFormats";

    private final String stSearch;
    private final StParameter param = new StParameter();
    private FilterGroupDto filterData = new FilterGroupDto();
    private Long formatId = 0L;
    private Object formatOptions;

    public SearchTableModel(String stSearch) {
        this.stSearch = stSearch;
        param.setStSearch(stSearch);
        param.setBeId(viewBeId());
        setFormat(true, true);
    }

    public String getStSearch() {
        return stSearch;
    }

    public StParameter getParam() {
        return param;
    }

    public FilterGroupDto getFilterData() {
        return filterData;
    }

    public void setFilterData(FilterGroupDto filterData) {
        this.filterData = filterData;
    }

    /** The fields of the search's filter panel: its condition fields, in groups. */
    public FilterFieldData getFields() {
        FilterFieldData fields = new FilterFieldData();
        SearchFormatSrc src = StLookupLib.getFormatSrc(stSearch);
        if (src != null && src.getCondFields() != null) {
            for (SearchField field : src.getCondFields()) {
                if (field.isFolder()) {
                    fields.addField(FilterField.createGroup(field.getKey(), field.getParentKey(), field.getMess()));
                } else {
                    fields.addField(FilterField.createField(field.getKey(), field.getParentKey(), field.getMess(),
                            field.getPattern()));
                }
            }
        }
        return fields;
    }

    public Long getFormatId() {
        return formatId;
    }

    public void setFormatId(Long formatId) {
        this.formatId = formatId == null ? 0L : formatId;
    }

    /**
     * Shows the system format (useDefault) or the user's format of the current id.
     *
     * @param reload whether the format is taken again (otherwise the shown one stays)
     */
    public void setFormat(boolean useDefault, boolean reload) {
        if (useDefault) {
            formatId = 0L;
        }
        if (!reload && param.getFormat() != null) {
            return;
        }
        Format format = formatId == 0 ? null : userFormats().get(formatId);
        if (format == null) {
            formatId = 0L;
            format = StLookupLib.getSysFormat(CawGlobal.getSearchInfo(stSearch), viewBeId());
        }
        param.setFormat(format);
    }

    private static long viewBeId() {
        return WebUtil.getViewData() == null ? 0 : WebUtil.getViewData().getBeId();
    }

    /** The formats to choose from; null until asked for again. */
    public Object getFormatOptions() {
        if (formatOptions == null) {
            List<Long> ids = new ArrayList<>();
            ids.add(0L);
            ids.addAll(userFormats().keySet());
            formatOptions = ids;
        }
        return formatOptions;
    }

    public void setFormatOptions(Object formatOptions) {
        this.formatOptions = formatOptions;
    }

    /**
     * Opens the dialog that edits the current format, or a new one.
     */
    public void editFormat(boolean isNew) {
        CawDialog dialog = new CawDialog("/view/dialog/formatConfig.faces", "formatconfig");
        dialog.addParam("stSearch", stSearch);
        dialog.addParam("formatId", isNew ? 0L : formatId);
        dialog.addParam("format", param.getFormat());
        WebUtil.showDialog(dialog);
    }

    /**
     * Keeps the format shown as the user's format of the current id (a new id for the system
     * format).
     *
     * @return the id it is kept under, 0 when there is no format to keep
     */
    public int saveFormat() {
        if (param.getFormat() == null) {
            return 0;
        }
        Map<Long, Format> formats = userFormats();
        if (formatId == 0) {
            formatId = formats.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1;
        }
        formats.put(formatId, param.getFormat());
        formatOptions = null;
        return formatId.intValue();
    }

    /** Drops the user's format of the current id. */
    public boolean deleteFormat() {
        boolean deleted = formatId != 0 && userFormats().remove(formatId) != null;
        if (deleted) {
            formatId = 0L;
        }
        return deleted;
    }

    @SuppressWarnings("unchecked")
    private Map<Long, Format> userFormats() {
        Map<String, Map<Long, Format>> all = (Map<String, Map<Long, Format>>) FacesUtil.getSessionMap()
                .computeIfAbsent(USER_FORMATS, name -> new ConcurrentHashMap<String, Map<Long, Format>>());
        return all.computeIfAbsent(stSearch, name -> new LinkedHashMap<>());
    }

    /** The grid's records: the search's under its format and the user's conditions (the filter's), each by its format's column names. */
    public List<Map<String, Object>> getRows() {
        param.setUserConds(StLookupLib.filter2Cond(filterData));
        SearchResult found = StLookupLib.getStResult(param);
        SqlTable result = found == null ? null : found.getResultTable();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int row = 1; result != null && row <= result.size(); row++) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (FormatCol col : param.getFormat().getCols()) {
                values.put(col.getColName(), WebUtil.getSearchDataVal(result, col.getColName(), row));
            }
            rows.add(values);
        }
        return rows;
    }
}
