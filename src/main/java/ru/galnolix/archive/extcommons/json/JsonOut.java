package ru.galnolix.archive.extcommons.json;

/**
 * Этот интерфейс указывает, что cущность поддерживает маппинг в
 * исходящую json-строку через рефлексию
 */
public interface JsonOut {}
