/*
 * A read-only user record; id is an Integer, so it can be null rather than 0.
 */
package com.vallanex.dsr.model;

public class UserInfoBean {
    private Integer id;
    private String username;
    private String remark;

    public Integer getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getRemark() {
        return remark;
    }
}
