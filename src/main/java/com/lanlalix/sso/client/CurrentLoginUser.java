package com.lanlalix.sso.client;

import java.io.Serializable;

/**
 * 当前登录用户, 保存在 Session 属性 SsoClientCurrentLoginUser 中.
 */
public class CurrentLoginUser implements Serializable {
    private static final long serialVersionUID = 1L;
    // 登录账号
    private final String loginUserAccount;
    // CAS账户
    private String loginUserSSOAccount;
    // 本地登录账号
    private String loginUserLocalAccount;
    // 本地登录密码
    private String loginUserLocalPass;
    // 用户唯一号
    private String loginUserId;
    // 用户真实姓名
    private String loginUserName;
    // 用户系统名称
    private String loginUserNick;
    // 用户邮箱
    private String loginUserEmail;
    // 用户电话
    private String loginUserTel;
    // 用户手机
    private String loginUserMobile;
    // 用户身份证号
    private String loginUserIDCard;
    // 用户类型
    private String loginUserType;
    // 所属组织ID
    private String loginUserOrgId;
    // 所属部门编码
    private String loginUserOrgCode;
    // 所属部门名称
    private String loginUserOrgName;
    // 教工号
    private String loginUserStaffNo;
    // 学号
    private String loginUserStudentNo;

    public CurrentLoginUser(String loginUserAccount) {
        this.loginUserAccount = loginUserAccount;
    }

    public String getLoginUserAccount() {
        return loginUserAccount;
    }

    public String getLoginUserSSOAccount() {
        return loginUserSSOAccount;
    }

    public void setLoginUserSSOAccount(String loginUserSSOAccount) {
        this.loginUserSSOAccount = loginUserSSOAccount;
    }

    public String getLoginUserLocalAccount() {
        return loginUserLocalAccount;
    }

    public void setLoginUserLocalAccount(String loginUserLocalAccount) {
        this.loginUserLocalAccount = loginUserLocalAccount;
    }

    public String getLoginUserLocalPass() {
        return loginUserLocalPass;
    }

    public void setLoginUserLocalPass(String loginUserLocalPass) {
        this.loginUserLocalPass = loginUserLocalPass;
    }

    public String getLoginUserId() {
        return loginUserId;
    }

    public void setLoginUserId(String loginUserId) {
        this.loginUserId = loginUserId;
    }

    public String getLoginUserName() {
        return loginUserName;
    }

    public void setLoginUserName(String loginUserName) {
        this.loginUserName = loginUserName;
    }

    public String getLoginUserNick() {
        return loginUserNick;
    }

    public void setLoginUserNick(String loginUserNick) {
        this.loginUserNick = loginUserNick;
    }

    public String getLoginUserEmail() {
        return loginUserEmail;
    }

    public void setLoginUserEmail(String loginUserEmail) {
        this.loginUserEmail = loginUserEmail;
    }

    public String getLoginUserTel() {
        return loginUserTel;
    }

    public void setLoginUserTel(String loginUserTel) {
        this.loginUserTel = loginUserTel;
    }

    public String getLoginUserMobile() {
        return loginUserMobile;
    }

    public void setLoginUserMobile(String loginUserMobile) {
        this.loginUserMobile = loginUserMobile;
    }

    public String getLoginUserIDCard() {
        return loginUserIDCard;
    }

    public void setLoginUserIDCard(String loginUserIDCard) {
        this.loginUserIDCard = loginUserIDCard;
    }

    public String getLoginUserType() {
        return loginUserType;
    }

    public void setLoginUserType(String loginUserType) {
        this.loginUserType = loginUserType;
    }

    public String getLoginUserOrgId() {
        return loginUserOrgId;
    }

    public void setLoginUserOrgId(String loginUserOrgId) {
        this.loginUserOrgId = loginUserOrgId;
    }

    public String getLoginUserOrgCode() {
        return loginUserOrgCode;
    }

    public void setLoginUserOrgCode(String loginUserOrgCode) {
        this.loginUserOrgCode = loginUserOrgCode;
    }

    public String getLoginUserOrgName() {
        return loginUserOrgName;
    }

    public void setLoginUserOrgName(String loginUserOrgName) {
        this.loginUserOrgName = loginUserOrgName;
    }

    public String getLoginUserStaffNo() {
        return loginUserStaffNo;
    }

    public void setLoginUserStaffNo(String loginUserStaffNo) {
        this.loginUserStaffNo = loginUserStaffNo;
    }

    public String getLoginUserStudentNo() {
        return loginUserStudentNo;
    }

    public void setLoginUserStudentNo(String loginUserStudentNo) {
        this.loginUserStudentNo = loginUserStudentNo;
    }
}
