/*
 * Opens one JDBC connection per data source name on first use, from the dsn.<name>.url, user and
 * password entries in ConnectionConfig. It wraps transaction control and closing around that
 * connection. Everyone holding this Environment shares the same Connection, and closeConnection
 * clears it so the next getCon opens a new one.
 */
package cn.com.selmenex.base;

import cn.com.selmenex.ajax.ConnectionConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * <p>描述：一个数据源上的数据库连接环境</p>
 * <p>连接在第一次getCon()时按ConnectionConfig中该数据源的url、用户和密码打开，
 * 流程引擎、存储、用户管理和条件共用这一个连接。</p>
 */
public class Environment {
    private String dsnName;
    private Connection con;

    public Environment(String dsnName) {
        this.dsnName = dsnName;
    }

    public Connection getCon() throws SQLException {
        if (con == null) {
            String prefix = new StringBuffer("dsn.").append(dsnName).append(".").toString();
            String url = ConnectionConfig.getProperty(prefix + "url");
            // Only the url is required; a missing user or password reaches DriverManager as null.
            if (url == null) {
                throw new SQLException(new StringBuffer("未配置数据源: ").append(dsnName).toString());
            }
            con = DriverManager.getConnection(url, ConnectionConfig.getProperty(prefix + "user"),
                    ConnectionConfig.getProperty(prefix + "password"));
        }
        return con;
    }

    /** 开始事务：关闭自动提交 */
    public void beginTransaction() throws SQLException {
        getCon().setAutoCommit(false);
    }

    public void commitConnection() throws SQLException {
        if (con != null) {
            con.commit();
        }
    }

    public void rollbackConnection() throws SQLException {
        if (con != null) {
            con.rollback();
        }
    }

    public void closeConnection() throws SQLException {
        if (con != null) {
            try {
                con.close();
            } finally {
                // Clearing the field in finally means that even a failed close lets the next
                // getCon reconnect.
                con = null;
            }
        }
    }
}
