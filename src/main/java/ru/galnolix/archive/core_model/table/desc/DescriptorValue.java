/*
 * JPA entity for one value of a dictionary in descriptor_value, with a code, full and short text,
 * a sort position, and links to its group and parent value. The group_id column is written only
 * through the plain groupId field, while the lazy group association reads the same column.
 * Attribute values are mapped from the v_desc_attr_value view, joined on its value_id column and
 * ordered by their id.
 */
package ru.galnolix.archive.core_model.table.desc;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import ru.galnolix.archive.core_model.view.desc.VDescAttrValue;

/**
 * Значение справочника
 */
@Entity
@Table(name = "descriptor_value")
public class DescriptorValue {

    @Id
    private Long id;

    /**
     * Код значения
     */
    private String code;

    /**
     * Полное значение
     */
    private String value;

    /**
     * Краткое значение
     */
    @Column(name = "short_value")
    private String shortValue;

    /**
     * Порядок сортировки
     */
    @Column(name = "sort_index")
    private Integer sortIndex;

    /**
     * Идентификатор справочника
     */
    @Column(name = "group_id")
    private Long groupId;

    /**
     * Идентификатор родительского значения
     */
    @Column(name = "parent_id")
    private Long parentId;

    /**
     * Справочник (только для чтения, пишется через groupId)
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "group_id", insertable = false, updatable = false)
    private DescriptorGroup group;

    /**
     * Значения атрибутов
     */
    @OneToMany(fetch = FetchType.LAZY)
    @OrderBy("id")
    @JoinColumn(name = "value_id", insertable = false, updatable = false)
    private List<VDescAttrValue> attrValues;

    public DescriptorValue() {
    }

    public Long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    public String getShortValue() {
        return shortValue;
    }

    /**
     * This is a lazy collection, so it is loaded on first access, which needs the entity to still
     * be attached to an open persistence context.
     */
    public List<VDescAttrValue> getAttrValues() {
        return attrValues;
    }
}
