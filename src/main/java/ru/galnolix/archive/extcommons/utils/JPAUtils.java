package ru.galnolix.archive.extcommons.utils;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;

import ru.galnolix.archive.extcommons.dbms.DbmsType;

/**
 * Средства JPA
 */
public class JPAUtils {

    /**
     * Выполняет stored procedure.
     * @param em текущий persistence context
     * @param dbms: нужно, потому что вызов stored procedure разный для разных СУБД
     * @param procName имя stored procedure, включая имя схемы
     * @param args аргументы stored procedure в той последовательности, в которой они подставляются в вызов
     */
    public static void callStoredProcedure(EntityManager em, DbmsType dbms, String procName, Object... args) {
        Query query = null;
        String procWithParams = procName;
        // Placeholders are positional, ?1..?n; three args turn "s.p" into "s.p(?1,?2,?3)".
        if (args.length > 0) {
            procWithParams += "(";
            for (int i=0; i<args.length; i++) {
                if (i>0) {
                    procWithParams += ",";
                }
                procWithParams += "?" + (i + 1);
            }
            procWithParams += ")";
        } else if (dbms == DbmsType.DBMS_TYPE_POSTGRESQL) {
            procWithParams += "()";
        }
        switch(dbms) {
            case DBMS_TYPE_ORACLE:
                // The call runs as an anonymous PL/SQL block.
                query = em.createNativeQuery("begin " + procWithParams + "; end;");
                bindArguments(query, args);
                query.executeUpdate();
                break;
            case DBMS_TYPE_POSTGRESQL:
                // The PostgreSQL function runs as a row source; the count is read only to execute
                // it and is discarded.
                query = em.createNativeQuery("select count(*) from " + procWithParams);
                bindArguments(query, args);
                query.getSingleResult();
                break;
        }
    }

    /**
     * Positions are 1-based to match the ?n placeholders.
     */
    private static void bindArguments(Query query, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            query.setParameter(i + 1, args[i]);
        }
    }

    /**
     * Формирует регистронезависимый предикат LIKE (вхождение подстроки) для criteria query
     *
     * @param cb билдер criteria query
     * @param expr сравниваемое поле
     * @param value значение для сравнения
     */
    public static Predicate likePredicate(CriteriaBuilder cb, Expression<String> expr, String value) {
        // Both sides are upper-cased; value "ab" gives the pattern "%AB%".
        return cb.like(cb.upper(expr), String.format("%%%1$s%%", value.toUpperCase()));
    }

}
