/*
 * Serializable record tying a card number and bank phone number to a Bank. The nested Bank is
 * serialized along with it, and the boxed Long id may be null, as the no-argument constructor
 * leaves every field.
 */
package com.obnovan.MiaAndroid.models;

import java.io.Serializable;

public class BankAccount implements Serializable {
    public Long id;
    public String cardNumber;
    public String bankPhoneNumber;
    public Bank bank;

    public BankAccount() {
    }

    public BankAccount(Long id, String cardNumber, String bankPhoneNumber, Bank bank) {
        this.id = id;
        this.cardNumber = cardNumber;
        this.bankPhoneNumber = bankPhoneNumber;
        this.bank = bank;
    }

    @Override
    public String toString() {
        return "BankAccount{" +
                "id=" + id +
                ", cardNumber='" + cardNumber + '\'' +
                ", bankPhoneNumber='" + bankPhoneNumber + '\'' +
                ", bank=" + bank +
                '}';
    }
}
