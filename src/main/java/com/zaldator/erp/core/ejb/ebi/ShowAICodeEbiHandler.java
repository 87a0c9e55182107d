package com.zaldator.erp.core.ejb.ebi;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.ebi.EbiHandler;
import com.zaldator.core.share.ebi.EbiOutputColumn;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Marks output columns whose query alias is an "AI" code (AI followed by digits)
 * not listed in the cached shown-AI codes as id fields, and returns their keys.
 */
public class ShowAICodeEbiHandler implements EbiHandler {

    @Override
    public Set<String> handleOutputCol(Map<String, EbiOutputColumn> ebiOutputCols, Map<String, Object> reportOption) {
        // The list of shown AI codes comes from the cache. The lambda below calls contains on it,
        // so it must be present whenever some alias starts with "AI".
        List<String> aiList = (List<String>) CawCache.getObject("erp_beShowAICode", 0);
        final Pattern aiFormatPattern = Pattern.compile("AI\\d{1,2}");
        Set<String> updateCols = new HashSet<>();
        if (ebiOutputCols != null && ebiOutputCols.size() > 0) {
            ebiOutputCols.forEach((key, outputCol) -> {
                String queryAlias = outputCol.getQueryAlias();
                if (queryAlias != null && queryAlias.startsWith("AI")) {
                    Matcher aiFormatMatcher = aiFormatPattern.matcher(queryAlias);
                    // matches() needs the whole alias to be "AI" plus one or two digits, so
                    // "AI123" does not pass. The code part is everything after "AI", e.g. "AI5"
                    // gives "5", which is compared against the shown list.
                    if (aiFormatMatcher.matches() && !queryAlias.substring(2).isEmpty() &&
                            !aiList.contains(queryAlias.substring(2))
                    ) {
                        // An AI column whose code is not in the shown list is flagged as an id
                        // field, and its key is returned to the caller.
                        outputCol.setIdField(true);
                        updateCols.add(key);
                    }
                }
            });
        }
        return updateCols;
    }
}
