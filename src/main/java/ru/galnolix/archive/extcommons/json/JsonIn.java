package ru.galnolix.archive.extcommons.json;

/**
 * Этот интерфейс указывает, что cущность поддерживает маппинг из
 * входящей json-строки через рефлексию
 */
public interface JsonIn {}
