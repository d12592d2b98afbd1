/*
 * Declares persistence operations on untyped entities: add, modify and delete, lookup by id, and
 * queries returning a list or a single result.
 */
package csdc.topic.dao;

import java.io.Serializable;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public interface ISamplingLdaDao {

    void add(Object entity);
    
    void modify(Object entity);
    
    void delete(Object entity);
    
    <T> T findOne(Class<T> entityClass, Serializable id);

    <T> List<T> query(String queryString);
    
    <T> T query(Class<T> entityClass, String queryString);
}
