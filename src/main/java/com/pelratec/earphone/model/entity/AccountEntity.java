package com.pelratec.earphone.model.entity;

/**
 * The signed-in user (table hotxsz_account, key accountId); also the JSON body of the user update
 * call, where unset fields are left out.
 */
public class AccountEntity {
    private String accountId;
    private String avatar;
    private String nickName;
    private String phone;
    private String email;
    private String areaCode;

    /**
     * For a nickname-only update, where every other field stays null.
     */
    public AccountEntity(String nickName) {
        this.nickName = nickName;
    }

    public AccountEntity(String accountId, String avatar, String nickName, String phone, String email, String areaCode) {
        this.accountId = accountId;
        this.avatar = avatar;
        this.nickName = nickName;
        this.phone = phone;
        this.email = email;
        this.areaCode = areaCode;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAvatar() {
        return avatar;
    }

    /**
     * The getter is spelled getNickname, while the field and the column use nickName. Search for
     * both spellings when renaming.
     */
    public String getNickname() {
        return nickName;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getAreaCode() {
        return areaCode;
    }
}
