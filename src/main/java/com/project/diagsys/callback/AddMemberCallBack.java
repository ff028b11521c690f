/*
 * Reports the outcome of adding a member: a user list on success, or failure.
 */
package com.project.diagsys.callback;

import com.project.diagsys.bean.User;

import java.util.List;

public interface AddMemberCallBack {
    void addSucess(List<User> users);

    void addFail();
}
