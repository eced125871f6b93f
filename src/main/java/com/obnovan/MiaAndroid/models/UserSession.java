/*
 * Keeps the signed-in user's ids, token, verification state, bank accounts and loan requests in
 * one mutable object. A UserResponse fills it through the constructor or through refresh. clear
 * returns it to a signed-out state, and findLoanRequestById searches the loan requests it holds.
 */
package com.obnovan.MiaAndroid.models;

import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.models.response.UserResponse;

import java.util.ArrayList;
import java.util.List;

public class UserSession {
    public Long id;
    public Long userId;
    public String userToken;
    public String userName;
    public String maskedIdentityNumber;
    public String mobileNumber;
    public UserVerificationType userVerificationType;
    public List<BankAccount> bankAccounts = new ArrayList<BankAccount>();
    public ArrayList<LoanRequest> loanRequests = new ArrayList<LoanRequest>();


    public UserSession() {
        // clear writes the same -1 to both ids, so a new session and a cleared one have equal ids.
        id = -1L;
        userId = -1L;
        userVerificationType = UserVerificationType.UNVERIFIED;
    }

    public UserSession(final UserResponse userResponse) {
        // id is not taken from the response and stays null here, unlike the -1 that the
        // no-argument constructor sets.
        this.userId = userResponse.userId;
        this.mobileNumber = userResponse.mobileNumber;
        this.userName = userResponse.userName;
        this.maskedIdentityNumber = userResponse.maskedIdentityNumber;
        this.userToken = userResponse.userToken;
        this.userVerificationType =
                UserVerificationType.fromCharCode(userResponse.userVerification);
    }

    /**
     * Overwrites the same six fields as the response constructor but leaves id, bankAccounts and
     * loanRequests untouched.
     */
    public void refresh(final UserResponse userResponse) {
        this.userId = userResponse.userId;
        this.mobileNumber = userResponse.mobileNumber;
        this.userName = userResponse.userName;
        this.maskedIdentityNumber = userResponse.maskedIdentityNumber;
        this.userToken = userResponse.userToken;
        this.userVerificationType =
                UserVerificationType.fromCharCode(userResponse.userVerification);
    }

    public void clear() {
        id = -1L;
        userId = -1L;
        // These strings become empty and not null, so a cleared session differs from a freshly
        // built default one.
        userToken = "";
        userName = "";
        maskedIdentityNumber = "";
        mobileNumber = "";
        userVerificationType = UserVerificationType.UNVERIFIED;
        bankAccounts.clear();
        loanRequests.clear();
    }
    
    public LoanRequest findLoanRequestById(String id){
    	if(id == null || id.isEmpty()){
    		Logger.getLogger().e("LoanRequest id is null or empty");
    		return null;
    	}
    	// Returns the first request whose id matches and skips entries with a null id; when
    	// nothing matches it returns null without logging.
    	for(LoanRequest request: loanRequests){
    		if(request.id != null && request.id.equals(id)){
    			return request;
    		}
    	}
    	return null;
    	
    }
}
