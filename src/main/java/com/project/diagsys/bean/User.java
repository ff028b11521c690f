/*
 * Member or account record with an id, a name and an integer role. User has no equals, so the
 * tests compare users by this toString text, which covers all three fields.
 */
package com.project.diagsys.bean;

public class User {
    /**
     * A Long so it can be null, as for a member not yet stored.
     */
    private Long userId;
    private String name;
    private int userRole;

    public User(Long userId, String name, int userRole) {
        this.userId = userId;
        this.name = name;
        this.userRole = userRole;
    }

    public Long getUserId() {
        return userId;
    }

    public int getUserRole() {
        return userRole;
    }

    @Override
    public String toString() {
        return "User{userId=" + userId + ", name=" + name + ", userRole=" + userRole + "}";
    }
}
