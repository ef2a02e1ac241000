/*
 * Reads users, their roles and their groups from wf_user, wf_user_role and wf_user_group over the
 * Environment's shared connection. Every lookup goes through query, which binds one string
 * parameter and keeps only the first column of each row. findUserById combines three such lookups
 * into a User.
 */
package cn.com.selmenex.user;

import cn.com.selmenex.base.Environment;
import cn.com.selmenex.user.provider.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>描述：用户管理，用户在wf_user表，组成员在wf_user_group表，角色成员在wf_user_role表</p>
 */
public class UserManager {
    private Environment env;

    public UserManager(Environment env) {
        this.env = env;
    }

    /**
     * 按用户ID查找用户，没有该用户时抛出UserException
     */
    public User findUserById(String userId) throws UserException {
        // The existence check runs first, so an unknown ID fails here instead of yielding a User
        // with empty role and group lists.
        if (query("select user_id from wf_user where user_id=?", userId).isEmpty()) {
            throw new UserException(new StringBuffer("没有该用户: ").append(userId).toString());
        }
        return new User(userId, column(query("select role_id from wf_user_role where user_id=?", userId), "role_id"),
                column(query("select group_id from wf_user_group where user_id=?", userId), "group_id"));
    }

    /**
     * 组的成员列表，每个成员一个Map，键user_id
     */
    public List getUsersListByGroupid(String groupId) throws UserException {
        return query("select user_id from wf_user_group where group_id=?", groupId);
    }

    /**
     * 角色的成员列表，每个成员一个Map，键user_id
     */
    public List getUsersListByRoleid(String roleId) throws UserException {
        return query("select user_id from wf_user_role where role_id=?", roleId);
    }

    /**
     * Takes one key from each row map, keeping row order; a row without the key contributes null.
     */
    private List column(List rows, String key) {
        List values = new ArrayList();
        for (int i = 0; i < rows.size(); i++) {
            values.add(((Map) rows.get(i)).get(key));
        }
        return values;
    }

    private List query(String sql, String param) throws UserException {
        try {
            Connection conn = env.getCon();
            PreparedStatement ps = conn.prepareStatement(sql);
            try {
                ps.setString(1, param);
                ResultSet rs = ps.executeQuery();
                List list = new ArrayList();
                while (rs.next()) {
                    Map row = new HashMap();
                    // Only column 1 is read, stored under its lower-cased label, e.g. a label
                    // USER_ID becomes the key user_id that callers look up.
                    row.put(rs.getMetaData().getColumnLabel(1).toLowerCase(), rs.getString(1));
                    list.add(row);
                }
                return list;
            } finally {
                // Closing the statement also closes its result set, while the shared connection
                // stays open for the engine.
                ps.close();
            }
        } catch (SQLException e) {
            throw new UserException(new StringBuffer("读用户信息出错: ").append(param).toString(), e);
        }
    }
}
