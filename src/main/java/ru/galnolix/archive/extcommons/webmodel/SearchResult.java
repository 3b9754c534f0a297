/*
 * Holds search results for JSON output: values carries the returned items and results the count of
 * the full result set; the two are set independently, so results need not equal values.size().
 */
package ru.galnolix.archive.extcommons.webmodel;

import java.util.ArrayList;
import java.util.List;

import ru.galnolix.archive.extcommons.json.JsonOut;

/**
 * Результаты поиска
 *
 */
public class SearchResult implements JsonOut {

    /**
     * Число результатов в полном массиве результатов
     */
    private Integer results = 0;

    /**
     * Массив результатов
     */
    private List<? extends JsonOut> values = new ArrayList<>();

    public Integer getResults() {
        return results;
    }

    public void setResults(Integer results) {
        this.results = results;
    }

    public List<? extends JsonOut> getValues() {
        return values;
    }

    public void setValues(List<? extends JsonOut> values) {
        this.values = values;
    }
}
