package cn.com.selmenex.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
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
        Statement stmt = conn.createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sql);
            ResultSetMetaData meta = rs.getMetaData();
            List result = new LinkedList();
            while (rs.next()) {
                Map row = new HashMap();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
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
        Statement stmt = conn.createStatement();
        try {
            return stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }
}
