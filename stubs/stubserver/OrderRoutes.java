package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Call;
import stubserver.StubServer.Fail;
import stubserver.StubState.FundEvent;
import stubserver.StubState.Image;
import stubserver.StubState.Order;
import stubserver.StubState.PaybackEvent;
import stubserver.StubState.Status;
import stubserver.StubState.User;

import static stubserver.StubServer.obj;

/**
 * Part of the stand-in for the app's server (see StubServer).
 * Loan orders: create, update, cancel, send, fetch, the caller's related orders and the main page
 * feed; also builds the full order JSON (OrderResponse) as one caller sees it.
 */
class OrderRoutes {

    static final BigDecimal MIN_FUND_AMOUNT = new BigDecimal("100");
    static final BigDecimal MAX_REQUEST_AMOUNT = new BigDecimal("50000");
    static final BigDecimal MAX_RATE = new BigDecimal("0.24");
    static final int FUND_RAISE_DAYS = 7;
    static final int LIFETIME_MIN_DAYS = 7;

    private final StubState state;

    OrderRoutes(StubState state) {
        this.state = state;
    }

    void register(Map<String, StubServer.Route> routes) {
        routes.put("order/create", this::create);
        routes.put("order/update", this::update);
        routes.put("order/cancel", this::cancel);
        routes.put("order/send", this::send);
        routes.put("order/fetch", this::fetch);
        routes.put("order/relate", this::relate);
        routes.put("feed/list", this::feed);
    }

    /** Digits of a phone number as typed in a contact book: "+86 138-0000-0000" -> "13800000000". */
    static String normalizeMobile(String raw) {
        if (raw == null) {
            return null;
        }
        String digits = raw.replaceAll("\\D", "");
        if (digits.length() > 11 && digits.startsWith("86")) {
            digits = digits.substring(digits.length() - 11);
        }
        return digits.isEmpty() ? null : digits;
    }

    /** An order that exists and is not cancelled; 5001 otherwise. */
    Order order(Call c) {
        Order o = state.getOrder(c.need("orderId"));
        if (o == null || o.status == Status.INVALID) {
            throw new Fail(5001, "订单不存在");
        }
        return o;
    }

    private Order ownOrder(Call c, User u) {
        Order o = order(c);
        if (o.borrowerId != u.userId) {
            throw new Fail(1002, "参数异常：只有借款人可以操作这笔借款");
        }
        return o;
    }

    /** Reads amount, rate, paybackTime, description and paybackMethod into the order. */
    private void readTerms(Call c, Order o) {
        BigDecimal amount = c.decimal("amount");
        if (amount.signum() <= 0 || amount.compareTo(MAX_REQUEST_AMOUNT) > 0) {
            throw new Fail(1002, "参数异常：借款金额应大于0且不超过" + MAX_REQUEST_AMOUNT + "元");
        }
        BigDecimal rate = c.decimal("rate");
        if (rate.signum() < 0 || rate.compareTo(MAX_RATE) > 0) {
            throw new Fail(1002, "参数异常：年化利率不能超过" + MAX_RATE);
        }
        long paybackTime = c.number("paybackTime");
        // Lenient on purpose: the app itself checks orderLifetimeMinDays; here the day must be ahead.
        if (StubState.dayIndex(paybackTime) <= StubState.dayIndex(state.now())) {
            throw new Fail(1002, "参数异常：还款日期应在今天之后");
        }
        String description = c.need("description");
        if (description.length() > 200) {
            throw new Fail(1002, "参数异常：给朋友的话不能超过200字");
        }
        String method = c.str("paybackMethod") == null ? "L" : c.str("paybackMethod");
        if (!method.matches("[LIP]")) {
            throw new Fail(1002, "参数异常：未知的还款方式");
        }
        o.requestAmount = amount.setScale(2, RoundingMode.HALF_UP);
        o.rate = rate.setScale(4, RoundingMode.HALF_UP);
        o.paybackTime = paybackTime;
        o.description = description;
        o.paybackMethod = method;
        o.updateTime = state.now();
    }

    private JsonObject create(Call c) {
        User u = c.user();
        if (!u.verified) {
            throw new Fail(3004, "用户身份尚未通过实名验证");
        }
        Order o = new Order();
        readTerms(c, o);
        o.orderId = String.valueOf(1000 + state.nextId());
        o.borrowerId = u.userId;
        o.contractId = state.nextId();
        o.createTime = state.now();
        o.fundEndTime = o.createTime + FUND_RAISE_DAYS * StubState.DAY;
        state.orders.put(o.orderId, o);
        return orderJson(o, u);
    }

    private JsonObject update(Call c) {
        User u = c.user();
        Order o = ownOrder(c, u);
        if (o.status != Status.INITIATED) {
            throw new Fail(5007, "订单状态被锁定：借款已发送，不能再修改");
        }
        readTerms(c, o);
        return orderJson(o, u);
    }

    private JsonObject cancel(Call c) {
        User u = c.user();
        Order o = ownOrder(c, u);
        if (!(o.status == Status.INITIATED || o.status == Status.SENT) || !o.fundEvents.isEmpty()) {
            throw new Fail(5006, "订单状态变化异常：已有投资的借款不能取消");
        }
        o.status = Status.INVALID;
        o.updateTime = state.now();
        return obj("orderId", o.orderId, "orderStatus", o.status.code);
    }

    /** Sends the request (to the listed contacts, if any); the first send starts fund raising. */
    private JsonObject send(Call c) {
        User u = c.user();
        Order o = ownOrder(c, u);
        if (o.status == Status.INITIATED) {
            o.status = Status.SENT;
            o.sentTime = state.now();
            o.fundEndTime = o.sentTime + FUND_RAISE_DAYS * StubState.DAY;
        } else if (o.status != Status.SENT && o.status != Status.PARTIALLY_FUNDED) {
            throw new Fail(5006, "订单状态变化异常：这笔借款不能再发送");
        }
        for (JsonElement e : c.array("contacts")) {
            if (!e.isJsonObject() || !e.getAsJsonObject().has("mobile")) {
                continue;
            }
            String mobile = normalizeMobile(e.getAsJsonObject().get("mobile").getAsString());
            if (mobile != null && o.sentTo.add(mobile)) {
                User friend = state.findUserByMobile(mobile);
                if (friend != null && friend.userId != u.userId) {
                    state.notifyUser(friend.userId, o.orderId, StubState.displayName(u) + "向您发起了借款请求，借款金额"
                            + StubState.money(o.requestAmount) + "元");
                }
            }
        }
        o.updateTime = state.now();
        return orderJson(o, u);
    }

    private JsonObject fetch(Call c) {
        return orderJson(order(c), c.user());
    }

    /** The caller's own loans and investments. */
    private JsonObject relate(Call c) {
        User u = c.user();
        List<Order> list = new ArrayList<Order>();
        for (Order o : state.getOrders()) {
            if (o.status != Status.INVALID && (o.borrowerId == u.userId || o.lenderIds().contains(u.userId))) {
                list.add(o);
            }
        }
        return obj("orderResponses", orderList(list, u));
    }

    /**
     * The main page: the banner items, then the orders the caller may see: their own, those they
     * invested in, and every other user's sent requests. To keep it simple every registered user
     * counts as a friend of every other (so OTHER never occurs); a request sent to the caller's
     * number through order/send is FRIEND_SEND_TO_ME, the rest FRIEND_NOT_SEND_TO_ME.
     */
    private JsonObject feed(Call c) {
        User u = c.user();
        JsonArray activities = new JsonArray();
        for (StubState.OperationItem item : state.operationItems) {
            if (item.isEnabled) {
                activities.add(obj("id", item.id, "type", item.type, "title", item.title,
                        "actionUrl", c.baseUrl + item.path,
                        "bannerImageUrl", c.baseUrl + item.path + "/banner.png",
                        "createTime", item.createTime, "isEnabled", true));
            }
        }
        List<Order> list = new ArrayList<Order>();
        for (Order o : state.getOrders()) {
            boolean related = o.borrowerId == u.userId || o.lenderIds().contains(u.userId);
            if (o.status != Status.INVALID && (related || o.status != Status.INITIATED)) {
                list.add(o);
            }
        }
        return obj("activityResponses", activities, "orderResponses", orderList(list, u));
    }

    /** Newest first, each with its own status block, as the app's list handlers expect. */
    private JsonArray orderList(List<Order> list, User u) {
        list.sort(Comparator.comparingLong((Order o) -> o.createTime).reversed());
        JsonArray array = new JsonArray();
        for (Order o : list) {
            JsonObject json = orderJson(o, u);
            json.add("status", StubServer.statusBlock(state, 0, "成功"));
            array.add(json);
        }
        return array;
    }

    /** LoanRelationType code of the order as the caller sees it. */
    static String relation(Order o, User caller) {
        if (caller == null) {
            return "N"; // NOT_LOGIN
        } else if (o.borrowerId == caller.userId) {
            return "B"; // BORROWER
        } else if (o.lenderIds().contains(caller.userId)) {
            return "L"; // LENDER
        } else if (o.sentTo.contains(caller.mobile)) {
            return "F"; // FRIEND_SEND_TO_ME
        }
        return "S"; // FRIEND_NOT_SEND_TO_ME
    }

    /** The full OrderResponse; a lender's figures are their own share, everyone else's the whole. */
    JsonObject orderJson(Order o, User caller) {
        state.refresh(o);
        String relation = relation(o, caller);
        Long lenderId = "L".equals(relation) ? caller.userId : null;
        BigDecimal principal = lenderId == null ? o.fundAmount() : o.fundedBy(lenderId);
        BigDecimal paid = o.paidBack(lenderId);
        long now = state.now();
        BigDecimal current, fin;
        if (o.status == Status.CLOSED) {
            current = paid;
            fin = paid;
        } else {
            fin = StubState.withInterest(principal, o.rate, o.withdrawTime, now);
            current = fin.subtract(paid).max(BigDecimal.ZERO);
        }
        BigDecimal dueTotal = StubState.withInterest(principal, o.rate,
                o.withdrawTime != null ? o.withdrawTime : now, o.paybackTime);
        JsonObject stats = obj("principal", StubState.money(principal),
                "currentPrincipalAndInterest", StubState.money(current),
                "dueDateTotalPrincipalAndInterest", StubState.money(dueTotal),
                "dueDateRemainingPrincipalAndInterest", StubState.money(o.status == Status.CLOSED
                        ? BigDecimal.ZERO : dueTotal.subtract(paid).max(BigDecimal.ZERO)),
                "finalPrincipalAndInterest", StubState.money(fin));

        User borrower = state.getUser(o.borrowerId);
        JsonArray images = new JsonArray();
        for (Image i : o.images) {
            images.add(obj("fileName", i.fileName, "width", i.width, "height", i.height, "isDefault", i.isDefault));
        }
        JsonArray funds = new JsonArray();
        for (FundEvent e : o.fundEvents) {
            User lender = state.getUser(e.lenderId);
            funds.add(obj("eventId", e.eventId, "lenderId", e.lenderId,
                    "lenderName", StubState.displayName(lender),
                    "lenderMaskedIdentityNumber", StubState.maskIdNumber(lender.idNumber),
                    "lenderMobile", StubState.maskMobile(lender.mobile),
                    "eventTime", e.eventTime, "amount", StubState.money(e.amount), "accountId", e.accountId));
        }
        JsonArray paybacks = new JsonArray();
        for (PaybackEvent e : o.paybackEvents) {
            paybacks.add(obj("lenderId", e.lenderId, "eventId", e.eventId, "eventTime", e.eventTime,
                    "amount", StubState.money(e.amount), "accountId", e.accountId));
        }
        int likeCount = 0;
        boolean liked = false;
        for (StubState.Like l : state.likes) {
            if (l.orderId.equals(o.orderId)) {
                likeCount++;
                liked |= caller != null && l.userId == caller.userId;
            }
        }
        return obj("orderId", o.orderId,
                "borrowerId", o.borrowerId,
                "borrowerName", StubState.displayName(borrower),
                "borrowerMaskedIdentityNumber", StubState.maskIdNumber(borrower.idNumber),
                "borrowerMobile", StubState.maskMobile(borrower.mobile),
                "description", o.description,
                "orderRelationType", relation,
                "paybackMethod", o.paybackMethod,
                "rate", o.rate.toPlainString(),
                "orderStatus", o.status.code,
                "requestAmount", StubState.money(o.requestAmount),
                "fundAmount", StubState.money(o.fundAmount()),
                "paybackTime", o.paybackTime,
                "fundEndTime", o.fundEndTime,
                "withdrawTime", o.withdrawTime,
                "imageMetas", images,
                "fundEvents", funds,
                "paybackEvents", paybacks,
                "createTime", o.createTime,
                "updateTime", o.updateTime,
                "likeCount", likeCount,
                "commentCount", state.getComments(o.orderId).size(),
                "contractId", o.contractId,
                "iouVersion", o.iouVersion,
                "orderStats", stats,
                "isLikedByCaller", liked);
    }
}
