/*
 * Runs SQL through a new PreparedStatement on each call, binds positional parameters as strings,
 * and closes the statement before returning. Queries return one map per row, keyed by lower-cased
 * column label, and updates return the affected row count.
 */
package cn.com.selmenex.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * <p>描述：数据库操作工具</p>
 */
public class DBUtils {

    /**
     * 执行查询，每行一个Map，键为小写的列标签；没有记录时返回空列表
     */
    public static List getResultList(Connection conn, String sql) throws SQLException {
        // An empty parameter array makes bind do nothing, so the SQL must contain no question
        // marks.
        return getResultList(conn, sql, new Object[0]);
    }

    /**
     * 执行带参数的查询，参数按顺序绑定到语句中的问号
     */
    public static List getResultList(Connection conn, String sql, Object[] params) throws SQLException {
        PreparedStatement stmt = conn.prepareStatement(sql);
        try {
            bind(stmt, params);
            ResultSet rs = stmt.executeQuery();
            ResultSetMetaData meta = rs.getMetaData();
            // All rows are read into the list before the finally block closes the statement, which
            // also closes the result set.
            List result = new LinkedList();
            while (rs.next()) {
                Map row = new HashMap();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // Values keep the types getObject gives; labels such as NAME and name collide
                    // on one key, and the later column wins.
                    row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                result.add(row);
            }
            return result;
        } finally {
            stmt.close();
        }
    }

    /**
     * 执行更新语句，返回更新的记录数
     */
    public static int go(Connection conn, String sql) throws SQLException {
        return go(conn, sql, new Object[0]);
    }

    /**
     * 执行带参数的更新语句，参数按顺序绑定到语句中的问号，返回更新的记录数
     */
    public static int go(Connection conn, String sql, Object[] params) throws SQLException {
        PreparedStatement stmt = conn.prepareStatement(sql);
        try {
            bind(stmt, params);
            return stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    /**
     * 参数都按字符串绑定，null绑定为空值
     */
    private static void bind(PreparedStatement stmt, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            // Every value goes through toString, e.g. Integer 5 is bound as "5" and the database
            // converts it.
            stmt.setString(i + 1, params[i] == null ? null : params[i].toString());
        }
    }
}
