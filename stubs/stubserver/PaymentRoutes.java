package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Call;
import stubserver.StubServer.Fail;
import stubserver.StubState.BankAccount;
import stubserver.StubState.FundEvent;
import stubserver.StubState.Order;
import stubserver.StubState.PaybackEvent;
import stubserver.StubState.PaymentSession;
import stubserver.StubState.PendingCard;
import stubserver.StubState.Status;
import stubserver.StubState.User;

import static stubserver.StubServer.obj;

/**
 * Part of the stand-in for the app's server (see StubServer).
 * Bank cards and payments. Both confirm with a 6-digit SMS code that the payment provider would
 * send; here it is printed to the log. A payment goes init (status A) -> paySendSms (R) ->
 * payVerifySms (S), which moves the order on and records the fund, withdrawal or payback.
 */
class PaymentRoutes {

    static final List<String> BANKS = Arrays.asList("BOC", "ABC", "CCB", "ICBC", "BOCO", "CIB", "CEB", "SPDB", "CMB", "CMBC");
    private static final BigDecimal CENT = new BigDecimal("0.01");

    private final StubState state;
    private final OrderRoutes orders;

    PaymentRoutes(StubState state, OrderRoutes orders) {
        this.state = state;
        this.orders = orders;
    }

    void register(Map<String, StubServer.Route> routes) {
        routes.put("bankAccount/bindCardInit", this::bindCardInit);
        routes.put("bankAccount/bindCardSendSms", this::bindCardSendSms);
        routes.put("bankAccount/bindCardVerifySms", this::bindCardVerifySms);
        routes.put("bankAccount/unbindCard", this::unbindCard);
        routes.put("bankAccount/fetch", this::fetch);
        routes.put("order/fundInit", this::fundInit);
        routes.put("order/withdrawInit", this::withdrawInit);
        routes.put("order/paybackInit", this::paybackInit);
        routes.put("order/paySendSms", this::paySendSms);
        routes.put("order/payVerifySms", this::payVerifySms);
    }

    // ---- bank cards ----

    private JsonObject accountsJson(User u) {
        JsonArray array = new JsonArray();
        for (BankAccount a : state.getBankAccounts(u.userId)) {
            array.add(obj("accountId", a.accountId, "bankCode", a.bankCode,
                    "maskedAccountNumber", StubState.maskCard(a.accountNumber),
                    "mobileNumber", StubState.maskMobile(a.mobileNumber)));
        }
        return obj("bankAccounts", array);
    }

    private PendingCard readCard(Call c) {
        PendingCard card = new PendingCard();
        card.bankCode = c.need("bankCode");
        card.accountNumber = c.need("accountNumber").replaceAll("\\s", "");
        card.mobileNumber = AccountRoutes.mobile(c, "mobileNumber");
        if (!BANKS.contains(card.bankCode)) {
            throw new Fail(1002, "参数异常：未支持的银行");
        }
        if (!card.accountNumber.matches("\\d{16,20}")) {
            throw new Fail(1002, "参数异常：请输入有效银行卡号");
        }
        return card;
    }

    private static boolean sameCard(PendingCard a, PendingCard b) {
        return a != null && a.bankCode.equals(b.bankCode) && a.accountNumber.equals(b.accountNumber)
                && a.mobileNumber.equals(b.mobileNumber);
    }

    private User verifiedUser(Call c) {
        User u = c.user();
        if (!u.verified) {
            throw new Fail(3004, "用户身份尚未通过实名验证");
        }
        return u;
    }

    private JsonObject bindCardInit(Call c) {
        User u = verifiedUser(c);
        state.pendingCards.put(u.userId, readCard(c));
        return accountsJson(u);
    }

    private JsonObject bindCardSendSms(Call c) {
        User u = verifiedUser(c);
        PendingCard card = readCard(c);
        state.pendingCards.put(u.userId, card);
        state.sendSms(card.mobileNumber, "B", "绑定银行卡 " + card.bankCode + " 尾号"
                + card.accountNumber.substring(card.accountNumber.length() - 4));
        return accountsJson(u);
    }

    private JsonObject bindCardVerifySms(Call c) {
        User u = verifiedUser(c);
        PendingCard card = readCard(c);
        if (!sameCard(state.pendingCards.get(u.userId), card)
                || !state.checkSms(card.mobileNumber, "B", c.str("verificationCode"))) {
            throw new Fail(2002, "验证码错误");
        }
        state.pendingCards.remove(u.userId);
        for (BankAccount a : state.getBankAccounts(u.userId)) {
            if (a.accountNumber.equals(card.accountNumber)) {
                state.bankAccounts.remove(a.accountId);
            }
        }
        BankAccount a = new BankAccount();
        a.accountId = state.nextId();
        a.userId = u.userId;
        a.bankCode = card.bankCode;
        a.accountNumber = card.accountNumber;
        a.mobileNumber = card.mobileNumber;
        a.createTime = state.now();
        state.bankAccounts.put(a.accountId, a);
        return accountsJson(u);
    }

    private BankAccount ownAccount(Call c, User u) {
        BankAccount a = state.bankAccounts.get(c.number("accountId"));
        if (a == null || a.userId != u.userId) {
            throw new Fail(8001, "银行账户不存在");
        }
        return a;
    }

    private JsonObject unbindCard(Call c) {
        User u = c.user();
        state.bankAccounts.remove(ownAccount(c, u).accountId);
        return accountsJson(u);
    }

    private JsonObject fetch(Call c) {
        User u = c.user();
        if (state.getBankAccounts(u.userId).isEmpty()) {
            throw new Fail(8001, "银行账户不存在");
        }
        return accountsJson(u);
    }

    // ---- payments ----

    private static void expectStatus(Order o, Status... allowed) {
        if (!Arrays.asList(allowed).contains(o.status)) {
            throw new Fail(5003, "订单状态异常：" + o.status.name());
        }
    }

    private JsonObject paymentJson(Order o, User u, PaymentSession s) {
        JsonObject json = orders.orderJson(o, u);
        json.addProperty("paymentSessionId", s.paymentSessionId);
        json.addProperty("paymentStatus", s.paymentStatus);
        return json;
    }

    private PaymentSession newSession(String type, Order o, User u, BankAccount a, BigDecimal amount) {
        PaymentSession s = new PaymentSession();
        s.paymentSessionId = state.nextId();
        s.type = type;
        s.orderId = o.orderId;
        s.userId = u.userId;
        s.accountId = a.accountId;
        s.amount = amount.setScale(2, RoundingMode.HALF_UP);
        s.paymentStatus = "A";
        s.createTime = state.now();
        state.payments.put(s.paymentSessionId, s);
        return s;
    }

    /** Checks an investment: not one's own loan, within what is left to raise. */
    private void checkFund(Order o, User u, BigDecimal amount) {
        expectStatus(o, Status.SENT, Status.PARTIALLY_FUNDED);
        if (o.borrowerId == u.userId) {
            throw new Fail(1002, "参数异常：不能投资自己的借款");
        }
        BigDecimal left = o.requestAmount.subtract(o.fundAmount());
        if (amount.signum() <= 0 || amount.compareTo(left) > 0) {
            throw new Fail(1002, "参数异常：投资金额超出剩余筹集金额" + StubState.money(left) + "元");
        }
        if (amount.compareTo(OrderRoutes.MIN_FUND_AMOUNT) < 0 && left.compareTo(OrderRoutes.MIN_FUND_AMOUNT) > 0) {
            throw new Fail(1002, "参数异常：投资金额需大于或等于" + OrderRoutes.MIN_FUND_AMOUNT + "元");
        }
    }

    private JsonObject fundInit(Call c) {
        User u = verifiedUser(c);
        Order o = orders.order(c);
        BigDecimal amount = c.decimal("amount");
        checkFund(o, u, amount);
        return paymentJson(o, u, newSession("FUND", o, u, ownAccount(c, u), amount));
    }

    private JsonObject withdrawInit(Call c) {
        User u = verifiedUser(c);
        Order o = orders.order(c);
        if (o.borrowerId != u.userId) {
            throw new Fail(1002, "参数异常：只有借款人可以提现");
        }
        expectStatus(o, Status.FUNDED);
        return paymentJson(o, u, newSession("WITHDRAW", o, u, ownAccount(c, u), o.fundAmount()));
    }

    private JsonObject paybackInit(Call c) {
        User u = verifiedUser(c);
        Order o = orders.order(c);
        if (o.borrowerId != u.userId) {
            throw new Fail(1002, "参数异常：只有借款人可以还款");
        }
        expectStatus(o, Status.WITHDRAWN, Status.PARTIALLY_PAYBACK, Status.OVERDUE);
        BigDecimal amount = c.decimal("amount");
        if (amount.signum() <= 0 || amount.compareTo(state.owedNow(o, null).add(CENT)) > 0) {
            throw new Fail(5005, "超过应还款总额" + StubState.money(state.owedNow(o, null)) + "元");
        }
        PaymentSession s = newSession("PAYBACK", o, u, ownAccount(c, u), amount);
        s.lenderId = c.optNumber("lenderId");
        s.settlesAll = amount.compareTo(state.owedNow(o, null).subtract(CENT)) >= 0;
        return paymentJson(o, u, s);
    }

    private PaymentSession session(Call c, User u, Order o) {
        PaymentSession s = state.payments.get(c.number("paymentSessionId"));
        if (s == null || s.userId != u.userId || !s.orderId.equals(o.orderId)) {
            throw new Fail(1002, "参数异常：支付会话不存在");
        }
        if ("S".equals(s.paymentStatus) || "F".equals(s.paymentStatus)) {
            throw new Fail(5006, "订单状态变化异常：这次支付已经结束");
        }
        return s;
    }

    private JsonObject paySendSms(Call c) {
        User u = c.user();
        Order o = orders.order(c);
        PaymentSession s = session(c, u, o);
        BankAccount a = state.bankAccounts.get(s.accountId);
        String mobile = a != null ? a.mobileNumber : u.mobile;
        String what = "FUND".equals(s.type) ? "投资" : "WITHDRAW".equals(s.type) ? "提现" : "还款";
        s.code = state.sendSms(mobile, "Y", what + " " + StubState.money(s.amount) + "元").code;
        s.codeTime = state.now();
        s.paymentStatus = "R";
        state.lastPaymentSmsCode = s.code;
        return paymentJson(o, u, s);
    }

    private JsonObject payVerifySms(Call c) {
        User u = c.user();
        Order o = orders.order(c);
        PaymentSession s = session(c, u, o);
        if (!"R".equals(s.paymentStatus) || !s.code.equals(c.str("verificationCode"))
                || state.now() - s.codeTime > StubState.SMS_CODE_LIFETIME) {
            throw new Fail(2002, "验证码错误");
        }
        if (state.bankAccounts.get(s.accountId) == null) {
            throw new Fail(8001, "银行账户不存在");
        }
        try {
            if ("FUND".equals(s.type)) {
                fund(o, u, s);
            } else if ("WITHDRAW".equals(s.type)) {
                withdraw(o, u);
            } else {
                payback(o, u, s);
            }
        } catch (Fail f) {
            s.paymentStatus = "F";
            throw f;
        }
        s.paymentStatus = "S";
        o.updateTime = state.now();
        return paymentJson(o, u, s);
    }

    private void fund(Order o, User u, PaymentSession s) {
        checkFund(o, u, s.amount);
        FundEvent e = new FundEvent();
        e.eventId = state.nextId();
        e.lenderId = u.userId;
        e.accountId = s.accountId;
        e.amount = s.amount;
        e.eventTime = state.now();
        o.fundEvents.add(e);
        o.status = o.fundAmount().compareTo(o.requestAmount) >= 0 ? Status.FUNDED : Status.PARTIALLY_FUNDED;
        state.notifyUser(o.borrowerId, o.orderId, StubState.displayName(u) + "投资了您的借款"
                + StubState.money(s.amount) + "元" + (o.status == Status.FUNDED ? "，借款已筹满，请及时提现" : ""));
    }

    private void withdraw(Order o, User u) {
        expectStatus(o, Status.FUNDED);
        o.withdrawTime = state.now();
        o.status = Status.WITHDRAWN;
        for (long lenderId : o.lenderIds()) {
            state.notifyUser(lenderId, o.orderId, StubState.displayName(u) + "已提现您投资的借款，还款日"
                    + StubState.date(o.paybackTime));
        }
    }

    /**
     * The whole debt (as owed when the payback started, so a day passing in between does not
     * matter) closes the loan, split among the lenders; less is a partial payback.
     */
    private void payback(Order o, User u, PaymentSession s) {
        expectStatus(o, Status.WITHDRAWN, Status.PARTIALLY_PAYBACK, Status.OVERDUE);
        BigDecimal due = state.owedNow(o, null);
        if (!s.settlesAll && s.amount.compareTo(due.add(CENT)) > 0) {
            throw new Fail(5005, "超过应还款总额" + StubState.money(due) + "元");
        }
        if (s.settlesAll || s.amount.compareTo(due.subtract(CENT)) >= 0) {
            BigDecimal left = s.amount;
            for (Iterator<Long> it = o.lenderIds().iterator(); it.hasNext(); ) {
                long lenderId = it.next();
                BigDecimal share = it.hasNext() ? state.owedNow(o, lenderId).min(left) : left;
                left = left.subtract(share);
                addPayback(o, lenderId, s, share);
                state.notifyUser(lenderId, o.orderId, StubState.displayName(u) + "已还款，"
                        + StubState.money(share) + "元将还到您的出借银行卡");
            }
            o.status = Status.CLOSED;
            o.closeTime = state.now();
        } else {
            long lenderId = s.lenderId != null && o.lenderIds().contains(s.lenderId)
                    ? s.lenderId : o.lenderIds().iterator().next();
            addPayback(o, lenderId, s, s.amount);
            if (o.status == Status.WITHDRAWN) {
                o.status = Status.PARTIALLY_PAYBACK;
            }
            state.notifyUser(lenderId, o.orderId, StubState.displayName(u) + "已部分还款"
                    + StubState.money(s.amount) + "元");
        }
    }

    private void addPayback(Order o, long lenderId, PaymentSession s, BigDecimal amount) {
        PaybackEvent e = new PaybackEvent();
        e.eventId = state.nextId();
        e.lenderId = lenderId;
        e.accountId = s.accountId;
        e.amount = amount;
        e.eventTime = state.now();
        o.paybackEvents.add(e);
    }
}
