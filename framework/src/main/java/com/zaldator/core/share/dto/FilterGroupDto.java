/*
 * Builds a tree of filter parts. A group holds an and/or mode and a list of FilterCriteria, each
 * of which is either a single criterion or a nested group. When fastjson reads a group,
 * setCriterias goes through CriteriasReader, which picks FilterGroupDto or FilterCriteriaDto for
 * each array element. This lets nested groups and their criteria come back from JSON as the right
 * types.
 */
package com.zaldator.core.share.dto;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/** A group of filter criteria (and nested groups) joined by "and" or "or". */
public class FilterGroupDto extends FilterCriteria {

    private static final long serialVersionUID = 1L;

    public enum FilterMode {
        and, or;
    }

    private FilterMode mode = FilterMode.and;
    private List<FilterCriteria> criterias = new ArrayList<>();

    public FilterGroupDto() {
    }

    public FilterGroupDto(FilterMode mode) {
        this.mode = mode;
    }

    public FilterMode getMode() {
        return mode;
    }

    public void setMode(FilterMode mode) {
        this.mode = mode;
    }

    public void addCriteria(FilterCriteria criteria) {
        criterias.add(criteria);
    }

    public List<FilterCriteria> getCriterias() {
        return criterias;
    }

    /**
     * The declared element type FilterCriteria has no fields of its own, so this reader chooses
     * the concrete class for each element.
     */
    @JSONField(deserializeUsing = CriteriasReader.class)
    public void setCriterias(List<FilterCriteria> criterias) {
        this.criterias = criterias;
    }

    /** Reads the criteria of a filter's JSON: a part with "criterias" is a group, another a criterion. */
    public static class CriteriasReader implements ObjectDeserializer {

        @Override
        @SuppressWarnings("unchecked")
        public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
            JSONArray parts = new JSONArray();
            parser.parseArray(parts);
            List<FilterCriteria> criterias = new ArrayList<>();
            // For example, {"mode":"or","criterias":[...]} becomes a FilterGroupDto, whose own
            // setCriterias runs this reader again one level down.
            // {"field":"qty","operator":">","value":5} becomes a FilterCriteriaDto.
            for (int i = 0; parts != null && i < parts.size(); i++) {
                JSONObject part = parts.getJSONObject(i);
                criterias.add(part.toJavaObject(part.containsKey("criterias") ? FilterGroupDto.class : FilterCriteriaDto.class));
            }
            return (T) criterias;
        }

        @Override
        public int getFastMatchToken() {
            return JSONToken.LBRACKET;
        }
    }
}
