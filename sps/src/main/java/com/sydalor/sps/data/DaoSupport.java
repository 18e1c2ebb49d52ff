/*
 * Generic data access built on commons-dbutils: each public method turns a bean type and a table
 * name into SQL, binds values taken from bean getters or from a filter map, and runs the statement
 * through the shared QueryRunner. Columns are matched to JavaBean property names found by
 * introspection, with class always dropped and id dropped except in updateList. Filter maps become
 * where clauses through getWhereClause and getWhereArgs, which must see the map in the same order.
 * Failures are printed to standard error and end in null, 0 or a plain return instead of an
 * exception.
 */
package com.sydalor.sps.data;

import com.sydalor.sps.utils.MapUtils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;

public abstract class DaoSupport<T> {
    /**
     * The table name goes into every statement as plain SQL text, never as a bound parameter.
     */
    protected final String table;

    public static final String ID = "id";

    protected final QueryRunner runner;
    /**
     * Used by the dbutils handlers to map result rows and by getPropertyDescriptors to list the
     * columns.
     */
    protected final Class<T> typeClass;

    protected DaoSupport(QueryRunner runner, String table, Class<T> tClass) {
        this.runner = runner;
        this.table = table;
        this.typeClass = tClass;
    }

    /**
     * BeanHandler maps the matching row, so null comes back both when no row has this id and when
     * the query fails.
     */
    public T get(Integer id) {
        String sql = String.format("select * from %s where id=?", table);
        try {
            return runner.query(sql, new BeanHandler<T>(typeClass), id);
        } catch (SQLException e) {
            System.err.printf("Failed to execute query: %s, cause: %s\n", sql, e.getMessage());
        }
        return null;
    }

    /**
     * A null or empty map counts every row; otherwise clause and arguments are built from the same
     * map so placeholders and values line up. Returns 0 on a SQL error.
     */
    public int count(Map<String, Object> params) {
        StringBuilder sql = new StringBuilder(100);
        Object[] args = new Object[0];
        sql.append("select count(*) from ").append(table);
        if (MapUtils.isNotEmpty(params)) {
            args = getWhereArgs(params);
            sql.append(getWhereClause(params));
        }
        try {
            return runner.query(sql.toString(), new ScalarHandler<Integer>(), args);
        } catch (SQLException e) {
            System.err.printf("Failed to execute query: %s, cause: %s\n", sql, e.getMessage());
        }
        return 0;
    }

    /**
     * Returns null on a SQL error, while a query that matches nothing yields the empty list from
     * BeanListHandler.
     */
    public List<T> getList(Map<String, Object> params) {
        StringBuilder sql = new StringBuilder(100);
        Object[] args = new Object[0];
        sql.append("select * from ").append(table);
        if (MapUtils.isNotEmpty(params)) {
            args = getWhereArgs(params);
            sql.append(getWhereClause(params));
        }
        try {
            return runner.query(sql.toString(), new BeanListHandler<T>(typeClass), args);
        } catch (SQLException e) {
            System.err.printf("Failed to execute query: %s, cause: %s\n", sql, e.getMessage());
        }
        return null;
    }

    /**
     * Only non-null properties become columns, so the table defaults apply to the rest; a bean
     * with name "a" and age null gives insert into t(name) values (?). Names and values are added
     * in the same loop, which keeps them aligned. The generated key is read back as an Integer,
     * and null is returned on failure.
     */
    public Integer insert(T t) {
        StringBuilder sql = new StringBuilder(100);
        sql.append("insert into ").append(table).append('(');
        try {
            List<PropertyDescriptor> descriptors = getPropertyDescriptors(false);
            List<Object> args = new ArrayList<>(descriptors.size());
            for (int i = 0; i < descriptors.size(); i++) {
                Object value = getBeanProperty(t, descriptors.get(i));
                if (value != null) {
                    // The comma test looks at args rather than the loop index because skipped
                    // nulls would otherwise leave a leading comma.
                    if (!args.isEmpty()) {
                        sql.append(',');
                    }
                    sql.append(descriptors.get(i).getName());
                    args.add(value);
                }
            }
            sql.append(") values (");
            for (int i = 0; i < args.size(); i++) {
                if (i > 0) {
                    sql.append(',');
                }
                sql.append('?');
            }
            sql.append(')');
            return runner.insert(sql.toString(), new ScalarHandler<Integer>(), args.toArray(new Object[args.size()]));
        } catch (Exception e) {
            System.err.printf("Failed to execute insert: %s, cause: %s\n", sql, e.getMessage());
        }
        return null;
    }

    /**
     * Unlike insert, every non-id property is a column here, null or not, because one batch
     * statement must fit all rows. Each row's values follow the same descriptor order as the
     * column list.
     */
    public void insertList(Collection<T> list) {
        StringBuilder sql = new StringBuilder(100);
        sql.append("insert into ").append(table).append('(');
        try {
            List<PropertyDescriptor> descriptors = getPropertyDescriptors(false);
            Object[][] args = new Object[list.size()][descriptors.size()];
            for (int i = 0; i < descriptors.size(); i++) {
                if (i > 0) {
                    sql.append(',');
                }
                sql.append(descriptors.get(i).getName());
            }
            sql.append(") values (");
            for (int i = 0; i < descriptors.size(); i++) {
                if (i > 0) {
                    sql.append(',');
                }
                sql.append('?');
            }
            sql.append(')');
            int row = 0;
            for (T item : list) {
                args[row] = new Object[descriptors.size()];
                for (int i = 0; i < descriptors.size(); i++) {
                    args[row][i] = getBeanProperty(item, descriptors.get(i));
                }
                row++;
            }
            runner.batch(sql.toString(), args);
        } catch (Exception e) {
            System.err.printf("Failed to execute batch insert: %s, cause: %s\n", sql, e.getMessage());
        }
    }

    /**
     * Sets every non-id property except those named as keys in params, then filters by params;
     * params {name: "x"} on a bean with age and name gives update t set age=? where name=?. Set
     * values go into args before filter values to match placeholder order. A null or empty map
     * updates every row, and null properties are written as null.
     */
    public void update(T t, Map<String, Object> params) {
        StringBuilder sql = new StringBuilder(100);
        sql.append("update ").append(table).append(" set ");
        try {
            List<PropertyDescriptor> descriptors = getPropertyDescriptors(false);
            List<Object> args = new ArrayList<>(descriptors.size());
            int i = 0;
            for (PropertyDescriptor descriptor : descriptors) {
                // Only an exact key match skips a column, so an operator key such as "age >" does
                // not keep age out of the set list.
                if (params != null && params.containsKey(descriptor.getName()))
                    continue;
                if (i > 0) {
                    sql.append(',');
                }
                sql.append(descriptor.getName()).append("=?");
                args.add(getBeanProperty(t, descriptor));
                i++;
            }
            if (MapUtils.isNotEmpty(params)) {
                sql.append(getWhereClause(params));
                for (Object arg : getWhereArgs(params)) {
                    args.add(arg);
                }
            }
            runner.update(sql.toString(), args.toArray(new Object[args.size()]));
        } catch (Exception e) {
            System.err.printf("Failed to execute update: %s, cause: %s\n", sql, e.getMessage());
        }
    }

    /**
     * Each row array holds the non-id values in descriptor order and the id in its last slot,
     * matching the trailing where id=? placeholder; with properties age, id and name a row is
     * {age, name, id}.
     */
    public void updateList(Collection<T> list) {
        StringBuilder sql = new StringBuilder(100);
        sql.append("update ").append(table).append(" set ");
        try {
            List<PropertyDescriptor> descriptors = getPropertyDescriptors(true);
            Object[][] args = new Object[list.size()][descriptors.size()];
            int i = 0;
            for (PropertyDescriptor descriptor : descriptors) {
                if (!ID.equals(descriptor.getName())) {
                    if (i > 0) {
                        sql.append(',');
                    }
                    sql.append(descriptor.getName()).append("=?");
                    i++;
                }
            }
            sql.append(" where id=?");
            // From here i counts rows and j indexes the non-id slots, reset for each row.
            int j = 0;
            i = 0;
            for (T item : list) {
                for (PropertyDescriptor descriptor : descriptors) {
                    if (ID.equals(descriptor.getName())) {
                        // Reads id directly instead of through getBeanProperty, so an override of
                        // that method does not change the key.
                        args[i][descriptors.size() - 1] = descriptor.getReadMethod().invoke(item);
                    } else {
                        args[i][j] = getBeanProperty(item, descriptor);
                        j++;
                    }
                }
                i++;
                j = 0;
            }
            runner.batch(sql.toString(), args);
        } catch (Exception e) {
            System.err.printf("Failed to execute batch update: %s, cause: %s\n", sql, e.getMessage());
        }
    }

    /**
     * A null or empty map adds no where clause, so every row in the table is deleted.
     */
    public void delete(Map<String, Object> params) {
        StringBuilder sql = new StringBuilder(100);
        sql.append("delete from ").append(table);
        try {
            int count = MapUtils.isNotEmpty(params) ? params.size() : 0;
            Object[] args = new Object[count];
            if (count > 0) {
                sql.append(getWhereClause(params));
                args = getWhereArgs(params);
            }
            runner.update(sql.toString(), args);
        } catch (Exception e) {
            System.err.printf("Failed to execute delete: %s, cause: %s\n", sql, e.getMessage());
        }
    }

    /**
     * Deletes by id in one batch; the getId method looked up on the first item is reused for the
     * rest, so every item must be of that class.
     */
    public void deleteList(Collection<T> list) {
        StringBuilder sql = new StringBuilder(100);
        sql.append("delete from ").append(table).append(" where id=?");
        try {
            Object[][] args = new Object[list.size()][1];
            Method idGetter = null;
            int i = 0;
            for (T item : list) {
                if (idGetter == null)
                    idGetter = item.getClass().getMethod("getId");
                args[i][0] = idGetter.invoke(item);
                i++;
            }
            runner.batch(sql.toString(), args);
        } catch (Exception e) {
            System.err.printf("Failed to execute batch delete: %s, cause: %s\n", sql, e.getMessage());
        }
    }

    /**
     * Drops class, which every bean gets from Object.getClass, and drops id unless withId is true.
     * Introspection errors are rethrown as SQLException so callers report them like query errors.
     */
    protected List<PropertyDescriptor> getPropertyDescriptors(boolean withId) throws SQLException {
        BeanInfo beanInfo = null;
        try {
            beanInfo = Introspector.getBeanInfo(typeClass);
        } catch (IntrospectionException e) {
            throw new SQLException("Bean introspection failed: " + e.getMessage());
        }
        List<PropertyDescriptor> results = new ArrayList<>();
        for (PropertyDescriptor item : beanInfo.getPropertyDescriptors()) {
            if ((withId || !item.getName().equals(ID)) && !"class".equals(item.getName()))
                results.add(item);
        }
        return results;
    }

    /**
     * Every property read in insert, insertList, update and updateList goes through here, except
     * the id read in updateList.
     */
    protected Object getBeanProperty(T t, PropertyDescriptor descriptor) throws Exception {
        return descriptor.getReadMethod().invoke(t);
    }

    /**
     * Joins one condition per entry with and: a key with no space gets =?, a key with a space
     * after its first character gets a space then ?, so {status: 1, "createTime <": t} gives "
     * where status=? and createTime < ?". A key starting with a space is treated as a plain name.
     * Returns an empty string for a null or empty map.
     */
    protected String getWhereClause(Map<String, Object> params) {
        StringBuilder sql = new StringBuilder(50);
        if (MapUtils.isNotEmpty(params)) {
            sql.append(" where ");
            int i = 0;
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (i > 0) {
                    sql.append(" and ");
                }
                // a key containing a space carries its own operator, e.g. "age >"
                if (entry.getKey().indexOf(' ') > 0) {
                    sql.append(entry.getKey()).append(' ');
                } else {
                    sql.append(entry.getKey()).append('=');
                }
                sql.append('?');
                i++;
            }
        }
        return sql.toString();
    }

    /**
     * Returns the values in entry order, the same order getWhereClause walks, so the map must not
     * change between the two calls. A null or empty map yields an empty array.
     */
    protected Object[] getWhereArgs(Map<String, Object> params) {
        List<Object> args = new ArrayList<>();
        if (MapUtils.isNotEmpty(params)) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                args.add(entry.getValue());
            }
        }
        return args.toArray(new Object[args.size()]);
    }

}
