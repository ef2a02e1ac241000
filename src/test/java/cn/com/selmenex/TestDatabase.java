/*
 * A test helper that rebuilds the H2 database behind a configured DSN and fills its user tables.
 * reset drops every object, loads workflow-schema.sql from the classpath, then loads
 * stubs/h2-<dsn>.sql from the working directory, and returns the Environment whose connection the
 * later calls reuse. addUser and update write through that same connection.
 */
package cn.com.selmenex;

import cn.com.selmenex.base.Environment;

import java.io.FileReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.h2.tools.RunScript;

/**
 * Test helper: a fresh H2 database for a DSN of the test configuration (db2: MODE=DB2, oracle:
 * MODE=Oracle), with the product schema and the stubs/ script of that mode loaded.
 */
public class TestDatabase {

    public static Environment reset(String dsnName) throws Exception {
        Environment env = new Environment(dsnName);
        Connection conn = env.getCon();
        // Dropping everything first gives each caller an empty database, whatever an earlier test
        // left behind.
        conn.createStatement().execute("DROP ALL OBJECTS");
        RunScript.execute(conn, new InputStreamReader(TestDatabase.class.getResourceAsStream("/workflow-schema.sql"), "UTF-8"));
        // The stub script is read from the file system, not the classpath, so tests must run with
        // the project root as the working directory.
        RunScript.execute(conn, new FileReader("stubs/h2-" + dsnName + ".sql"));
        return env;
    }

    /** Adds a user with the given comma-separated groups and roles (either may be empty). */
    public static void addUser(Environment env, String userId, String groups, String roles) throws SQLException {
        // The user name is set to the user ID.
        update(env, "insert into wf_user(user_id,user_name) values(?,?)", userId, userId);
        // "".split(",") yields one empty element, which the check below skips, so an empty list
        // adds no rows; "a,,b" adds a and b.
        String[] g = groups.split(",");
        for (int i = 0; i < g.length; i++) {
            if (!g[i].equals("")) update(env, "insert into wf_user_group(user_id,group_id) values(?,?)", userId, g[i]);
        }
        String[] r = roles.split(",");
        for (int i = 0; i < r.length; i++) {
            if (!r[i].equals("")) update(env, "insert into wf_user_role(user_id,role_id) values(?,?)", userId, r[i]);
        }
    }

    public static void update(Environment env, String sql, Object a, Object b) throws SQLException {
        // Always binds exactly two parameters, so every statement passed in must have two
        // placeholders.
        PreparedStatement ps = env.getCon().prepareStatement(sql);
        ps.setObject(1, a);
        ps.setObject(2, b);
        ps.executeUpdate();
        ps.close();
    }
}
