/*
 * Defines string constants used as event keys, grouped by flow: borrowing, lending, withdrawing,
 * paying back, the home page, registration, verification, cancelling a loan and sending it again.
 * Each constant's value is exactly its own field name, so a key can be written and looked up by
 * the same identifier, and changing a value while keeping the name would make the two disagree.
 * Most names follow the pattern action, then "On", then the page, as in BorrowCopyLinkOnShare:
 * copy link, on the share page. The class holds no state and no methods.
 */
package com.obnovan.MiaAndroid.infrastructure;

public class UmengEvent {
    /**
     * 借款页面
     */
    // 选择好友页，点击确定
    public static final String SubmitOnSelectFriends = "SubmitOnSelectFriends";
    // 发送短信页，点击确定
    public static final String SubmitOnSendSms = "SubmitOnSendSms";
    // 分享页，点击下一步
    public static final String BorrowNextStepOnShare = "BorrowNextStepOnShare";
    // 分享页，点击更换预览
    public static final String BorrowGetPreviewOnShare = "BorrowGetPreviewOnShare";
    // 借款详情，点击下一步
    public static final String BorrowNextStepOnBorrowDetail = "BorrowNextStepOnBorrowDetail";
    // 分享页，点击完成
    public static final String BorrowFinishOnShare = "BorrowFinishOnShare";
    // 完成页，点击发送更多
    public static final String BorrowSendMoreOnDone = "BorrowSendMoreOnDone";
    // 完成页，点击回到首页
    public static final String BorrowBacktoHomeOnDone = "BorrowBacktoHomeOnDone";
    // 首页，点击借款按键
    public static final String BorrowOnMainPage = "BorrowOnMainPage";
    // 分享给好友页，点击保存发送
    public static final String BorrowSaveSendOnBorrowShareToFriends = "BorrowSaveSendOnBorrowShareToFriends";
    // 保存发送页，点击复制借款链接
    public static final String BorrowCopyLinkOnShare = "BorrowCopyLinkOnShare";
    // 保存发送页，点击微信朋友圈
    public static final String BorrowWechatMomentOnShare = "BorrowWechatMomentOnShare";
    // 保存发送页，点击微信朋友
    public static final String BorrowWechatFriendOnShare = "BorrowWechatFriendOnShare";
    // 保存发送页，点击微博
    public static final String BorrowWeiboOnShare = "BorrowWeiboOnShare";
    // 保存发送页，点击借款预览
    public static final String BorrowAlertPreviewOnShare = "BorrowAlertPreviewOnShare";
    // 保存发送页，点击手机联系人
    public static final String BorrowContactFriendOnShare = "BorrowContactFriendOnShare";
    // 完成页，点击完成
    public static final String BorrowFinishOnDone = "BorrowFinishOnDone";

    /**
     * 出借页面
     */
    // 借款详情页，点击我要出借
    public static final String LendOnLoanDetail = "LendOnLoanDetail";
    // 出借详情页，点击投资按键
    public static final String LendConfirmOnInvestment = "LendConfirmOnInvestment";
    // 输入验证码页面，确定
    public static final String LendConfirmCodeOnVerificationCode = "LendConfirmCodeOnVerificationCode";
    // 投资成功页面，完成按键
    public static final String LendDoneOnPaymentSuccess = "LendDoneOnPaymentSuccess";

    /**
     * 提现页面
     */
    // 出借详情页，点击提现
    public static final String WithdrawOnLoanDetail = "WithdrawOnLoanDetail";
    // 确认提现页，确认提现
    public static final String WithdrawOnConfirmWithdraw = "WithdrawOnConfirmWithdraw";
    // 选择银行卡页，完成
    public static final String WithdrawOnSelectBankCard = "WithdrawOnSelectBankCard";
    // 提现成功页，点击完成
    public static final String WithdrawOnWithdrawSuccess = "WithdrawOnWithdrawSuccess";

    /**
     *
     * 还款页面
     */

    // 对应借出详情页面，点击还款
    public static final String PaybackOnTimeOnLoanDetail = "PaybackOnTimeOnLoanDetail";
    /**
     * Same loan-detail payback tap as the key above; the three keys differ only in their OnTime,
     * Overdue or Advance part, so code choosing among them must pick by that case.
     */
    public static final String PaybackOverdueOnLoanDetail = "PaybackOverdueOnLoanDetail";
    /**
     * Third case of the loan-detail payback split.
     */
    public static final String PaybackAdvanceOnLoanDetail = "PaybackAdvanceOnLoanDetail";

    /**
     * Remind keys repeat the OnTime, Overdue and Advance split of the payback keys on the same
     * loan detail page.
     */
    public static final String RemindOnTimeOnLoanDetail = "RemindOnTimeOnLoanDetail";
    public static final String RemindOverdueOnLoanDetail = "RemindOverdueOnLoanDetail";
    public static final String RemindAdvanceOnLoanDetail = "RemindAdvanceOnLoanDetail";

    /**
     * The same three-way payback split, here on the select bank card page; the card-binding keys
     * below carry no such split.
     */
    public static final String PaybackOnTimeOnSelectBankCard = "PaybackOnTimeOnSelectBankCard";
    public static final String PaybackOverdueOnSelectBankCard = "PaybackOverdueOnSelectBankCard";
    public static final String PaybackAdvanceOnSelectBankCard = "PaybackAdvanceOnSelectBankCard";

    // 选择银行卡页面，用新卡按键
    public static final String UseNewCardOnSelectBankCard = "UseNewCardOnSelectBankCard";
    // 绑定新卡详情页面，下一步按键
    public static final String NextOnBindNewCardDetail = "NextOnBindNewCardDetail";
    // 输入银行卡信息页面，确定绑定按键
    public static final String ConfirmOnBindCard = "ConfirmOnBindCard";

    // 对应支付页面，确认支付按键
    public static final String PaybackOnTimeOnConfirmPayment = "PaybackOnTimeOnConfirmPayment";
    /**
     * Overdue and advance counterparts of PaybackOnTimeOnConfirmPayment, following the same
     * three-way pattern as the other payback pages.
     */
    public static final String PaybackOverdueOnConfirmPayment = "PaybackOverdueOnConfirmPayment";
    public static final String PaybackAdvanceOnConfirmPayment = "PaybackAdvanceOnConfirmPayment";

    // 对应支付成功页面，确定按键
    public static final String PaybackOnTimeOnPaymentSuccess = "PaybackOnTimeOnPaymentSuccess";
    /**
     * Overdue and advance counterparts of PaybackOnTimeOnPaymentSuccess, the last page in the
     * payback sequence.
     */
    public static final String PaybackOverdueOnPaymentSuccess = "PaybackOverdueOnPaymentSuccess";
    public static final String PaybackAdvanceOnPaymentSuccess = "PaybackAdvanceOnPaymentSuccess";

    /**
     * 首页
     */
    public static final String ClickLoanInfoCardOnMainPage = "ClickLoanInfoCardOnMainPage";

    /**
     * 注册页
     */
    public static final String GetVerificationCodeOnRegister = "GetVerificationCodeOnRegister";
    /**
     * Register-submit key; it follows the get-code key above on the same register page.
     */
    public static final String RegisterSubmitOnRegister = "RegisterSubmitOnRegister";
    /**
     * Grouped with registration, but its page part names the login page, where the register action
     * is started.
     */
    public static final String RegisterOnLogin = "RegisterOnLogin";

    /**
     * 认证页面
     */
    public static final String VerificationSubmitOnVerification = "VerificationSubmitOnVerification";

    /**
     * 取消借款页面
     */
    public static final String InitialCancelBorrowOnLoanDetail = "InitialCancelBorrowOnLoanDetail";
    /**
     * Initial and Sent prefixes split the same cancel action on the loan detail page into two
     * keys.
     */
    public static final String SentCancelBorrowOnLoanDetail = "SentCancelBorrowOnLoanDetail";

    /**
     * 多次发送好友页面
     */
    public static final String SentSendMoreOnLoanDetail = "SentSendMoreOnLoanDetail";

    /**
     * 多次社交发送页面
     */
    public static final String InitialSendOnLoanDetail = "InitialSendOnLoanDetail";
    /**
     * Each sharing channel (wechat friend, wechat moment, contact friend) has an Initial and a
     * Sent key, mirroring the cancel pair above.
     */
    public static final String InitialSendWechatFriendOnShare = "InitialSendWechatFriendOnShare";
    public static final String SentSendWechatFriendOnShare = "SentSendWechatFriendOnShare";
    public static final String InitialSendWechatMomentOnShare = "InitialSendWechatMomentOnShare";
    public static final String SentSendWechatMomentOnShare = "SentSendWechatMomentOnShare";
    public static final String InitialSendContactFriendOnShare = "InitialSendContactFriendOnShare";
    public static final String SentSendContactFriendOnShare = "SentSendContactFriendOnShare";


}
