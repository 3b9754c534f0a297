package ru.galnolix.archive.extcommons.ejb;

import java.util.function.Function;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * Выполняет работу теста в транзакции контейнера с EntityManager юнита
 */
@Stateless
public class TxBean {

    @PersistenceContext
    private EntityManager em;

    public <T> T call(Function<EntityManager, T> work) {
        return work.apply(em);
    }
}
