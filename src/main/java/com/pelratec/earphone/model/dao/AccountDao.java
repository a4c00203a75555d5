package com.pelratec.earphone.model.dao;

import com.pelratec.earphone.model.entity.AccountEntity;

import java.util.List;

/**
 * Signed-in accounts, keyed by accountId; the last row of getAllAccount is the latest sign-in.
 */
public interface AccountDao {
    /**
     * Inserting an accountId that already exists replaces that row instead of adding one.
     */
    void insertAccount(AccountEntity accountEntity);

    List<AccountEntity> getAllAccount();
}
