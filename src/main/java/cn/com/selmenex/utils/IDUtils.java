/*
 * Hands out rising numbers per counter name from wf_recnum. It increments the counter's row,
 * inserts the row at 1 when none exists, and otherwise reads the incremented value back on the
 * same connection.
 */
package cn.com.selmenex.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <p>描述：记录编号生成工具</p>
 * <p>每个名称一个计数器，保存在表wf_recnum中</p>
 */
public class IDUtils {

    /**
     * 取得名称为name的计数器的下一个编号，第一次取得1
     */
    public static long getRecNumID(Connection conn, String name) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("update wf_recnum set rec_value=rec_value+1 where rec_name=?");
        try {
            ps.setString(1, name);
            // Zero rows updated means the name is new: the first call inserts 1 and returns 1, and
            // the second updates to 2 and reads back 2.
            if (ps.executeUpdate() == 0) {
                ps.close();
                ps = conn.prepareStatement("insert into wf_recnum(rec_name,rec_value) values(?,1)");
                ps.setString(1, name);
                ps.executeUpdate();
                return 1;
            }
            ps.close();
            ps = conn.prepareStatement("select rec_value from wf_recnum where rec_name=?");
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getLong(1);
        } finally {
            ps.close();
        }
    }
}
