/*
 * Read-only JPA mapping of the v_desc_attr_value view. Each row holds one attribute code and its
 * string value for the dictionary value whose id is in value_id, the column that DescriptorValue
 * joins on. A nullable collection flag comes along with each row.
 */
package ru.galnolix.archive.core_model.view.desc;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Значение атрибута значения справочника (представление, только для чтения)
 */
@Entity
@Table(name = "v_desc_attr_value")
public class VDescAttrValue {

    @Id
    private Long id;

    /**
     * Идентификатор значения справочника
     */
    @Column(name = "value_id", insertable = false, updatable = false)
    private Long valueId;

    /**
     * Код атрибута
     */
    @Column(insertable = false, updatable = false)
    private String code;

    /**
     * Значение атрибута
     */
    @Column(name = "attr_value", insertable = false, updatable = false)
    private String attrValue;

    /**
     * Признак атрибута-коллекции
     */
    @Column(name = "is_collection", insertable = false, updatable = false)
    private Boolean isCollection;

    public VDescAttrValue() {
    }

    public String getCode() {
        return code;
    }

    public String getAttrValue() {
        return attrValue;
    }

    /**
     * This is a boxed Boolean, so it is null when the view column is null, and unboxing it
     * directly would then throw NullPointerException.
     */
    public Boolean getIsCollection() {
        return isCollection;
    }
}
