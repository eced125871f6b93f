/*
 * Serializable description of a bank: a drawable logo id, a short code and a display name.
 * getAllBanks builds a fresh list of eight banks on each call. getBankByCode maps a code to a new
 * Bank instance and recognises ten codes; the two extra ones are CMB and CMBC, which are absent
 * from getAllBanks. Neither method caches, so equal banks are separate objects.
 */
package com.obnovan.MiaAndroid.models;

import com.obnovan.MiaAndroid.R;

import java.io.Serializable;
import java.util.ArrayList;

public class Bank implements Serializable {
    public int logoResourceId;
    public String code;
    public String name;

    public Bank(int logoResourceId, String code, String name) {
        this.logoResourceId = logoResourceId;
        this.code = code;
        this.name = name;
    }

    /**
     * Order of insertion is the list order callers see; CMB and CMBC are left out even though
     * getBankByCode resolves them.
     */
    public static ArrayList<Bank> getAllBanks() {
        ArrayList<Bank> banks = new ArrayList<>();
        banks.add(new Bank(R.drawable.bank_logo_boc, "BOC", "中国银行"));
        banks.add(new Bank(R.drawable.bank_logo_abc, "ABC", "农业银行"));
        banks.add(new Bank(R.drawable.bank_logo_ccb, "CCB", "建设银行"));
        banks.add(new Bank(R.drawable.bank_logo_icbc, "ICBC", "工商银行"));
        banks.add(new Bank(R.drawable.bank_logo_boco, "BOCO", "交通银行"));
        banks.add(new Bank(R.drawable.bank_logo_cib, "CIB", "兴业银行"));
        banks.add(new Bank(R.drawable.bank_logo_ceb, "CEB", "光大银行"));
        banks.add(new Bank(R.drawable.bank_logo_spdb, "SPDB", "上海浦东发展银行"));
        return banks;
    }

    /**
     * Matching is exact and case-sensitive, so "icbc" falls to the default branch.
     */
    public static Bank getBankByCode(String bankCode) {
        // Calling equals on the argument means a null code throws NullPointerException rather than
        // reaching the default branch.
        if (bankCode.equals("CMB")) {
            return new Bank(R.drawable.bank_logo_cmb, bankCode, "招商银行");
        } else if (bankCode.equals("BOC")) {
            return new Bank(R.drawable.bank_logo_boc, bankCode, "中国银行");
        } else if (bankCode.equals("ABC")) {
            return new Bank(R.drawable.bank_logo_abc, bankCode, "农业银行");
        } else if (bankCode.equals("CCB")) {
            return new Bank(R.drawable.bank_logo_ccb, bankCode, "建设银行");
        } else if (bankCode.equals("ICBC")) {
            return new Bank(R.drawable.bank_logo_icbc, bankCode, "工商银行");
        } else if (bankCode.equals("BOCO")) {
            return new Bank(R.drawable.bank_logo_boco, bankCode, "交通银行");
        } else if (bankCode.equals("CIB")) {
            return new Bank(R.drawable.bank_logo_cib, bankCode, "兴业银行");
        } else if (bankCode.equals("CEB")) {
            return new Bank(R.drawable.bank_logo_ceb, bankCode, "光大银行");
        } else if (bankCode.equals("SPDB")) {
            return new Bank(R.drawable.bank_logo_spdb, bankCode, "上海浦东发展银行");
        } else if (bankCode.equals("CMBC")) {
            return new Bank(R.drawable.bank_logo_cmbc, bankCode, "民生银行");
        } else {
            // Unmatched input is not kept: the result's code is "UNKNOWN", so the caller cannot
            // read back the code it passed.
            return new Bank(R.drawable.bank_logo_default, "UNKNOWN", "未支持的银行");
        }
    }

    @Override
    public String toString() {
        return "Bank{" +
                "logoResourceId=" + logoResourceId +
                ", code='" + code + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
