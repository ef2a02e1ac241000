/*
 * Holds a user's ID with the lists of role and group IDs it belongs to, and answers membership
 * checks by list containment. A grantor user can be attached afterwards.
 */
package cn.com.selmenex.user.provider;

import java.util.List;

/**
 * <p>描述：用户，带有所属的组和角色</p>
 * <p>grantor是代替本用户实际处理的用户，没有时为null</p>
 */
public class User {
    private String id;
    private List roleIds;
    private List groupIds;
    private User grantor;

    public User(String id, List roleIds, List groupIds) {
        this.id = id;
        this.roleIds = roleIds;
        this.groupIds = groupIds;
    }

    public String getId() {
        return id;
    }

    public boolean hasRole(String roleId) {
        // Matching uses equals on the list elements, so role IDs must be Strings like the
        // argument; an Integer 5 would not match "5".
        return roleIds.contains(roleId);
    }

    public boolean inGroup(String groupId) {
        return groupIds.contains(groupId);
    }

    public User getGrantor() {
        return grantor;
    }

    public void setGrantor(User grantor) {
        this.grantor = grantor;
    }
}
