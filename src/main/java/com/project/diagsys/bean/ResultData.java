/*
 * Gson target for member and suggestion replies: a status, which the tests expect to be 0 on
 * success, and a user list t.
 */
package com.project.diagsys.bean;

import java.util.List;

public class ResultData {
    private int status;
    private List<User> t;

    public int getStatus() {
        return status;
    }

    public List<User> getT() {
        return t;
    }
}
