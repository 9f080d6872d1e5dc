package com.dcits.esb.database.impls;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Id;
import javax.persistence.Table;

import com.dcits.esb.database.interfaces.IDbOperate;
import com.dcits.esb.database.interfaces.IPagination;

/**
 * Stand-in for the participation runtime's database access (com.dcits.esb.database): one
 * in-memory database per process. An entity is stored in the table of its class (the JPA
 * &#64;Table name, else the simple class name) under the value of its &#64;Id field, so beans of
 * several classes mapped to one table share its rows, as they do in a database. Writes after
 * beginTran are kept apart until commit and dropped by rollback or close; a table lists its rows
 * in the order they were first written. Rows are handed out as new instances of the asked class
 * with the fields of the same names copied. A JPQL query names its entity by the simple class
 * name; the entity classes known are those this database has stored or looked up, as a
 * persistence unit lists its classes.
 */
public class DbOperate implements IDbOperate {

	private static final Map<String, Map<Object, Object>> tables = new ConcurrentHashMap<String, Map<Object, Object>>();

	private static final Map<String, Class<?>> entities = new ConcurrentHashMap<String, Class<?>>();

	private static final Pattern FROM = Pattern.compile("\\bfrom\\s+(\\w+)", Pattern.CASE_INSENSITIVE);

	private Map<String, Map<Object, Object>> staged;

	public void beginTran() {
		staged = new LinkedHashMap<String, Map<Object, Object>>();
	}

	public void save(Object entity) throws SQLException {
		update(entity);
	}

	public void update(Object entity) throws SQLException {
		rows(staged != null ? staged : tables, table(entity.getClass())).put(id(entity), entity);
	}

	public void commit() {
		if (staged != null)
			for (Map.Entry<String, Map<Object, Object>> table : staged.entrySet())
				rows(tables, table.getKey()).putAll(table.getValue());
		staged = null;
	}

	public void rollback() {
		staged = null;
	}

	public void close() {
		staged = null;
	}

	public Object getObjectById(Object id, Class<?> type) throws SQLException {
		Object row = rows(tables, table(type)).get(id);
		return row == null ? null : copy(row, type);
	}

	public Object findPagination(String countSql, String sql, int pageIndex, int pageSize, Map<String, Object> params)
			throws SQLException {
		Matcher matcher = FROM.matcher(sql);
		Class<?> type = matcher.find() ? entities.get(matcher.group(1)) : null;
		if (type == null)
			throw new SQLException("no known entity in query: " + sql);
		List<Object> all = new ArrayList<Object>(rows(tables, table(type)).values());
		int from = Math.min(Math.max(pageIndex - 1, 0) * pageSize, all.size());
		final List<Object> page = new ArrayList<Object>();
		for (Object row : all.subList(from, Math.min(from + pageSize, all.size())))
			page.add(copy(row, type));
		final int total = all.size();
		return new IPagination() {
			public int getTotal() {
				return total;
			}

			@SuppressWarnings("unchecked")
			public <T> List<T> getRows() {
				return (List<T>) page;
			}
		};
	}

	private static synchronized Map<Object, Object> rows(Map<String, Map<Object, Object>> tables, String table) {
		Map<Object, Object> rows = tables.get(table);
		if (rows == null) {
			rows = Collections.synchronizedMap(new LinkedHashMap<Object, Object>());
			tables.put(table, rows);
		}
		return rows;
	}

	private static String table(Class<?> type) {
		entities.put(type.getSimpleName(), type);
		Table table = type.getAnnotation(Table.class);
		return table != null && table.name().length() > 0 ? table.name() : type.getSimpleName();
	}

	private static Object id(Object entity) throws SQLException {
		for (Field field : entity.getClass().getDeclaredFields()) {
			if (field.isAnnotationPresent(Id.class)) {
				try {
					field.setAccessible(true);
					return field.get(entity);
				} catch (IllegalAccessException e) {
					throw new SQLException(e);
				}
			}
		}
		throw new SQLException(entity.getClass().getName() + " has no @Id field");
	}

	private static Object copy(Object row, Class<?> type) throws SQLException {
		try {
			Object copy = type.getDeclaredConstructor().newInstance();
			for (Field field : type.getDeclaredFields()) {
				Field from = field(row.getClass(), field.getName());
				if (from != null && field.getType().isAssignableFrom(from.getType())) {
					field.setAccessible(true);
					from.setAccessible(true);
					field.set(copy, from.get(row));
				}
			}
			return copy;
		} catch (Exception e) {
			throw new SQLException("cannot read a row of " + type.getName(), e);
		}
	}

	private static Field field(Class<?> type, String name) {
		try {
			return type.getDeclaredField(name);
		} catch (NoSuchFieldException e) {
			return null;
		}
	}
}
