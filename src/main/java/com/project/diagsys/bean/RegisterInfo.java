/*
 * Phone number, password and check code for the register and alter-password requests.
 */
package com.project.diagsys.bean;

public class RegisterInfo {
    private String phone;
    private String password;
    private String checkCode;

    public RegisterInfo(String phone, String password, String checkCode) {
        this.phone = phone;
        this.password = password;
        this.checkCode = checkCode;
    }
}
