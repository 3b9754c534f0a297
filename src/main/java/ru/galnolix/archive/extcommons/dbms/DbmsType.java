/*
 * Defines a closed set of two database kinds that code can choose between; the enum holds no
 * fields or methods.
 */
package ru.galnolix.archive.extcommons.dbms;

public enum DbmsType {

    /**
     * Declaration order fixes ordinal() and compareTo() results, so reordering these constants
     * changes both.
     */
    DBMS_TYPE_ORACLE,
    DBMS_TYPE_POSTGRESQL

}
