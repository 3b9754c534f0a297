/*
 * Plain holder for one dictionary value in a flat list, with id, display name, code and attribute
 * values; it implements both JsonOut and JsonIn, so it takes part in JSON output and input.
 */
package ru.galnolix.archive.extcommons.webmodel;

import java.util.List;

import ru.galnolix.archive.core_model.view.desc.VDescAttrValue;
import ru.galnolix.archive.extcommons.json.JsonIn;
import ru.galnolix.archive.extcommons.json.JsonOut;

/**
 * Элемент плоского списка значений справочника
 *
 */
public class ScalarItem implements JsonOut, JsonIn {

    private Long id;
    private String name;
    private String code;

    /**
     * Значения атрибутов, при выводе в json раскладываются по своим кодам
     */
    private List<VDescAttrValue> attrValues;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Stores the given list reference itself, so later changes to that list show in this item.
     */
    public void setAttrValues(List<VDescAttrValue> attrValues) {
        this.attrValues = attrValues;
    }
}
