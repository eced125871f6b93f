package com.obnovan.MiaAndroid.models.response;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the bankAccount routes: the user's bound cards (empty when the reply carries none).
 */
public class BankAccountResponse extends MiaBaseResponse {

    public List<BankAccount> bankAccounts = new ArrayList<BankAccount>();

    public static class BankAccount {
        public Long accountId;
        public String bankCode;
        public String maskedAccountNumber;
        public String mobileNumber;
    }
}
