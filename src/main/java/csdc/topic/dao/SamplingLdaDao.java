/*
 * Carries out the entity operations on Hibernate's current session inside Spring-managed
 * transactions. Add, modify and delete unwrap collections and object arrays recursively, so one
 * call can handle nested groups of entities. Each leaf object reaches the session on its own.
 */
package csdc.topic.dao;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Component
public class SamplingLdaDao implements ISamplingLdaDao {

    @Autowired
    SessionFactory sessionFactory;

    public Session getSession() {
        // Returns the session bound to the current transaction, so every call made inside one
        // transactional method shares it.
        return sessionFactory.getCurrentSession();
    }

    @Override
    public void add(Object entity) {
        // Nesting is flattened fully: each element recurses until it is neither a Collection nor
        // an Object[], and only then is it saved.
        if (entity instanceof Collection<?>) {
            for (Object obj : (Collection<?>) entity) {
                add(obj);
            }
        } else if (entity instanceof Object[]) {
            for (Object obj : (Object[]) entity) {
                add(obj);
            }
        } else {
            getSession().save(entity);
        }
    }

    @Override
    public void modify(Object entity) {
        if (entity instanceof Collection<?>) {
            for (Object obj : (Collection<?>) entity) {
                modify(obj);
            }
        } else if (entity instanceof Object[]) {
            for (Object obj : (Object[]) entity) {
                modify(obj);
            }
        } else {
            // saveOrUpdate inserts a transient entity or updates a detached one, whereas save in
            // add only schedules an insert.
            getSession().saveOrUpdate(entity);
        }
    }

    @Override
    public void delete(Object entity) {
        if (entity instanceof Collection<?>) {
            for (Object obj : (Collection<?>) entity) {
                delete(obj);
            }
        } else if (entity instanceof Object[]) {
            for (Object obj : (Object[]) entity) {
                delete(obj);
            }
        } else {
            // Merging first turns a detached instance into the session's persistent copy, and that
            // copy is what delete removes.
            Object o = getSession().merge(entity);
            getSession().delete(o);
        }
    }

    @Override
    public <T> T findOne(Class<T> entityClass, Serializable id) {
        return getSession().get(entityClass, id);
    }

    @Override
    public <T> List<T> query(String queryString) {
        // The string is HQL, and the list comes back as an unchecked List<T>, so a wrong T fails
        // only when an element is used.
        return getSession().createQuery(queryString).list();
    }

    @Override
    public <T> T query(Class<T> entityClass, String queryString) {
        // uniqueResult returns null when nothing matches and throws when more than one row
        // matches; the cast to T is unchecked.
        return (T) getSession().createQuery(queryString).uniqueResult();
    }
}
