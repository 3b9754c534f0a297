package ru.galnolix.archive.extcommons.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.BatchUpdateException;

import javax.persistence.PersistenceException;

import ru.galnolix.archive.extcommons.dbms.DbmsType;

/**
 * Разные средства обработки исключений
 *
 */
public class ExceptionUtils {

    /**
     * Получение причины исключения PersistenceException, возникшего внутри обработчиков EJB.
     * Его оборачивает UndeclaredThrowableException, оборачивающее в свою очередь InvocationTargetException.
     * @param e исключение, возникшее в обработчике EJB
     * @return причина исключения PersistenceException. Если e не содержит такого исключения, возвращается null
     */
    protected static Throwable getPersistenceExceptionCause(Exception e) {
        // Only the EJB shape UndeclaredThrowableException, then InvocationTargetException, then
        // PersistenceException is unwrapped; any other nesting gives null.
        if (e instanceof UndeclaredThrowableException) {
            Throwable undeclared = ((UndeclaredThrowableException) e).getUndeclaredThrowable();
            if (undeclared instanceof InvocationTargetException) {
                Throwable target = ((InvocationTargetException) undeclared).getTargetException();
                if (target instanceof PersistenceException) {
                    // Returns the cause of the PersistenceException, not the exception itself.
                    return target.getCause();
                }
            }
        }
        return null;
    }

    /**
     * Выделение сообщения о нарушении ограничения из цепочки исключений.
     * @param dbms тип СУБД
     * @param e вызванное исключение
     * @return сообщение о нарушении ограничения, если причиной является ConstraintViolationException, иначе - null
     */
    public static String getConstraintViolationMessage(DbmsType dbms, Exception e) {
        Throwable cause = null;
        if (e instanceof UndeclaredThrowableException) {
            cause = getPersistenceExceptionCause(e);
        }
        // A bare PersistenceException contributes its direct cause; e cannot match both checks.
        if (e instanceof PersistenceException) {
            cause = e.getCause();
        }
        // Matched by class name, so this class needs no Hibernate import; subclasses of that
        // exception do not match.
        if (cause != null && "org.hibernate.exception.ConstraintViolationException".equals(cause.getClass().getCanonicalName())) {
            Throwable inner = cause.getCause();
            // Outside batch updates, the JDBC exception's own message is used for every DBMS.
            if (!(inner instanceof BatchUpdateException)) {
                return inner.getMessage();
            }
            // For batches, Oracle's text is on the BatchUpdateException itself, PostgreSQL's on
            // its chained next exception. Types not listed return null.
            switch(dbms) {
                case DBMS_TYPE_ORACLE:
                    return inner.getMessage();
                case DBMS_TYPE_POSTGRESQL: {
                    Throwable next = ((BatchUpdateException) inner).getNextException();
                    return next.getMessage();
                }
            }
        }
        return null;
    }
}
