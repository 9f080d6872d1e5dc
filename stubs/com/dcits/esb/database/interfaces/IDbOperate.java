package com.dcits.esb.database.interfaces;

import java.sql.SQLException;
import java.util.Map;

/**
 * Stand-in for the participation runtime's database access as the generated participation
 * services call it: a transaction around writes of JPA entities, a lookup by primary key and a
 * paged JPQL query.
 */
public interface IDbOperate {

	public void beginTran();

	/**
	 * Inserts the entity.
	 */
	public void save(Object entity) throws SQLException;

	/**
	 * Writes the entity over the row with its primary key.
	 */
	public void update(Object entity) throws SQLException;

	public void commit();

	public void rollback();

	public void close();

	/**
	 * The row with the primary key id as a new instance of type, or null.
	 */
	public Object getObjectById(Object id, Class<?> type) throws SQLException;

	/**
	 * Page pageIndex (from 1) of pageSize rows of the query sql; countSql counts its rows.
	 */
	public Object findPagination(String countSql, String sql, int pageIndex, int pageSize, Map<String, Object> params)
			throws SQLException;
}
