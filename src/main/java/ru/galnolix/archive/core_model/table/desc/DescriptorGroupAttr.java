/*
 * JPA entity for a descriptor_group_attr row, an attribute definition known by id and code; only
 * the id can be read through a getter.
 */
package ru.galnolix.archive.core_model.table.desc;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Описатель (атрибут) группы справочника
 */
@Entity
@Table(name = "descriptor_group_attr")
public class DescriptorGroupAttr {

    @Id
    private Long id;

    /**
     * Код атрибута
     */
    private String code;

    public DescriptorGroupAttr() {
    }

    public Long getId() {
        return id;
    }
}
