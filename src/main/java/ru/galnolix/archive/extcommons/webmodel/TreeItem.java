/*
 * Holder for one node of a dictionary value tree, with id, display text, code, attribute values
 * and child nodes. Children are typed as JsonOut, so any outputtable item can sit below a node. It
 * implements JsonOut only, so it is built for output.
 */
package ru.galnolix.archive.extcommons.webmodel;

import java.util.List;

import ru.galnolix.archive.core_model.view.desc.VDescAttrValue;
import ru.galnolix.archive.extcommons.json.JsonOut;

/**
 * Узел дерева значений справочника
 *
 */
public class TreeItem implements JsonOut {

    private Long id;
    private String text;
    private String code;

    /**
     * Значения атрибутов, при выводе в json раскладываются по своим кодам
     */
    private List<VDescAttrValue> attrValues;

    /**
     * Дочерние узлы
     */
    private List<JsonOut> children;

    public void setId(Long id) {
        this.id = id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setAttrValues(List<VDescAttrValue> attrValues) {
        this.attrValues = attrValues;
    }

    /**
     * Keeps the caller's list reference; if this is never called, children stays null.
     */
    public void setChildren(List<JsonOut> children) {
        this.children = children;
    }
}
