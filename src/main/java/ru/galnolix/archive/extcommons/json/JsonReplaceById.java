package ru.galnolix.archive.extcommons.json;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация указывет, что сущность находится на стороне многие-к-одному
 * и необходимо передавать на клиент только id связанной сущности
 */
@Target(value = {ElementType.FIELD})
@Retention(value = RetentionPolicy.RUNTIME)
@Documented
public @interface JsonReplaceById {}
