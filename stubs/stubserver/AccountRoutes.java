package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Call;
import stubserver.StubServer.Fail;
import stubserver.StubState.Order;
import stubserver.StubState.Status;
import stubserver.StubState.User;

import static stubserver.StubServer.obj;

/**
 * Part of the stand-in for the app's server (see StubServer).
 * Config, mobile verification, user account, profile, feedback and push registration routes.
 */
class AccountRoutes {

    static final int PASSWORD_MIN_LENGTH = 6;
    static final List<String> PROFILE_KEYS = Arrays.asList(
            "isBirthdaySet", "relationshipStatus", "occupation", "workExperience", "highestDegree", "school");

    private final StubState state;

    AccountRoutes(StubState state) {
        this.state = state;
    }

    void register(Map<String, StubServer.Route> routes) {
        routes.put("config/fetch", this::configFetch);
        routes.put("mobile/sendVerification", this::sendVerification);
        routes.put("user/register", this::register);
        routes.put("user/login", this::login);
        routes.put("user/forgetPassword", this::forgetPassword);
        routes.put("user/verifyIdentity", this::verifyIdentity);
        routes.put("user/syncContacts", this::syncContacts);
        routes.put("user/modifyPassword", this::modifyPassword);
        routes.put("user/logout", this::logout);
        routes.put("user/refreshToken", this::refreshToken);
        routes.put("getui/init", this::getuiInit);
        routes.put("profile/fetch", this::profileFetch);
        routes.put("profile/update", this::profileUpdate);
        routes.put("feedback/create", this::feedbackCreate);
    }

    private JsonObject configFetch(Call c) {
        return obj("platform", c.str("platform") != null ? c.str("platform") : "Android",
                "platformSupportMinVersion", "1.1.1",
                "userPasswordLengthMinChars", PASSWORD_MIN_LENGTH,
                "orderPaybackRemindAheadDefaultDays", 3,
                "orderPerFundAmountMinYuan", OrderRoutes.MIN_FUND_AMOUNT.toPlainString(),
                "orderRequestAmountMaxYuan", OrderRoutes.MAX_REQUEST_AMOUNT.toPlainString(),
                "orderMaxRate", OrderRoutes.MAX_RATE.toPlainString(),
                "orderFundRaiseDefaultDays", OrderRoutes.FUND_RAISE_DAYS,
                "orderLifetimeMinDays", OrderRoutes.LIFETIME_MIN_DAYS,
                "tokenRefreshIntervalMinMinutes", 30,
                "imageSupportPerOrderMaxCount", 9,
                "orderDescriptionMaxWords", 200,
                "commentContentMaxWords", SocialRoutes.COMMENT_MAX_WORDS);
    }

    static String mobile(Call c, String key) {
        String mobile = c.need(key);
        if (!mobile.matches("1\\d{10}")) {
            throw new Fail(1002, "参数异常：请输入11位有效手机号码");
        }
        return mobile;
    }

    private static String password(Call c, String key) {
        String password = c.need(key);
        if (password.length() < PASSWORD_MIN_LENGTH) {
            throw new Fail(1002, "参数异常：密码至少" + PASSWORD_MIN_LENGTH + "位");
        }
        return password;
    }

    private JsonObject sendVerification(Call c) {
        String mobile = mobile(c, "mobileNumber");
        String purpose = c.str("verificationPurpose");
        boolean exists = state.findUserByMobile(mobile) != null;
        if ("R".equals(purpose)) {
            if (exists) {
                throw new Fail(2003, "手机号码已存在");
            }
            state.sendSms(mobile, purpose, "注册");
        } else if ("P".equals(purpose)) {
            if (!exists) {
                throw new Fail(2001, "手机号码不存在");
            }
            state.sendSms(mobile, purpose, "修改密码");
        } else {
            throw new Fail(2004, "手机短信验证目的未知");
        }
        return obj("mobileNumber", mobile);
    }

    /** The reply the app builds a session from; token may be null (no new session). */
    static JsonObject userJson(User u, String token) {
        return obj("userId", u.userId,
                "userToken", token,
                "mobileNumber", u.mobile,
                "userName", u.name,
                "maskedIdentityNumber", StubState.maskIdNumber(u.idNumber),
                "userVerification", u.verified ? "V" : "U");
    }

    private JsonObject register(Call c) {
        String mobile = mobile(c, "mobileNumber");
        String code = c.need("verificationCode");
        String password = password(c, "password");
        if (state.findUserByMobile(mobile) != null) {
            throw new Fail(2003, "手机号码已存在");
        }
        if (!state.checkSms(mobile, "R", code)) {
            throw new Fail(2002, "验证码错误");
        }
        User u = state.createUser(mobile, password);
        u.deviceToken = c.str("deviceToken");
        return userJson(u, state.issueToken(u.userId));
    }

    private JsonObject login(Call c) {
        String mobile = mobile(c, "mobileNumber");
        User u = state.findUserByMobile(mobile);
        if (u == null) {
            throw new Fail(3002, "用户不存在");
        }
        if (!u.password.equals(c.str("password"))) {
            throw new Fail(3001, "用户密码无效");
        }
        if (c.str("deviceToken") != null) {
            u.deviceToken = c.str("deviceToken");
        }
        return userJson(u, state.issueToken(u.userId));
    }

    private JsonObject forgetPassword(Call c) {
        String mobile = mobile(c, "mobileNumber");
        String code = c.need("verificationCode");
        String password = password(c, "password");
        User u = state.findUserByMobile(mobile);
        if (u == null) {
            throw new Fail(2001, "手机号码不存在");
        }
        if (!state.checkSms(mobile, "P", code)) {
            throw new Fail(2002, "验证码错误");
        }
        u.password = password;
        state.invalidateTokens(u.userId);
        return obj("mobileNumber", mobile);
    }

    /** A Chinese name and an 18-character ID number make the user VERIFIED; else stays "U". */
    private JsonObject verifyIdentity(Call c) {
        User u = c.user();
        String name = c.need("userName");
        String id = c.need("identityNumber").toUpperCase();
        boolean valid = name.matches("[\\u3400-\\u9fff·]{2,20}") && id.matches("\\d{17}[\\dX]");
        if (valid && !u.verified) {
            u.name = name;
            u.idNumber = id;
            u.verified = true;
        }
        return userJson(u, c.token);
    }

    private JsonObject syncContacts(Call c) {
        User u = c.user();
        u.contacts.clear();
        for (JsonElement e : c.array("contacts")) {
            if (e.isJsonObject()) {
                JsonObject contact = e.getAsJsonObject();
                String mobile = contact.has("mobile") && !contact.get("mobile").isJsonNull()
                        ? OrderRoutes.normalizeMobile(contact.get("mobile").getAsString()) : null;
                String name = contact.has("name") && !contact.get("name").isJsonNull()
                        ? contact.get("name").getAsString() : "";
                if (mobile != null) {
                    u.contacts.add(new String[]{name, mobile});
                }
            }
        }
        return obj("contactCount", u.contacts.size());
    }

    private JsonObject modifyPassword(Call c) {
        User u = c.user();
        if (!u.password.equals(c.str("oldPassword"))) {
            throw new Fail(3001, "用户密码无效");
        }
        u.password = password(c, "newPassword");
        return userJson(u, null);
    }

    /** Ends the session of the header token; answers success even without one. */
    private JsonObject logout(Call c) {
        if (c.token != null) {
            state.tokens.remove(c.token);
        }
        return obj("mobileNumber", c.str("mobileNumber"));
    }

    private JsonObject refreshToken(Call c) {
        User u = c.user();
        return userJson(u, state.issueToken(u.userId));
    }

    private JsonObject getuiInit(Call c) {
        User u = c.user();
        u.deviceToken = c.str("deviceToken");
        u.clientId = c.str("clientId");
        return obj("clientId", u.clientId);
    }

    private JsonObject profileFetch(Call c) {
        User caller = c.user();
        Long userId = c.optNumber("userId");
        User u = userId == null ? caller : state.getUser(userId);
        if (u == null) {
            throw new Fail(3002, "用户不存在");
        }
        String birthday = u.idNumber != null && u.idNumber.length() == 18
                ? u.idNumber.substring(6, 10) + "-" + u.idNumber.substring(10, 12) + "-" + u.idNumber.substring(12, 14)
                : "";
        JsonObject o = obj("profileId", u.userId,
                "userId", u.userId,
                "userName", StubState.displayName(u),
                "maskedMobileNumber", StubState.maskMobile(u.mobile),
                "maskedIdentityNumber", StubState.maskIdNumber(u.idNumber),
                "relationshipStatus", u.profile.get("relationshipStatus"),
                "occupation", u.profile.get("occupation"),
                "highestDegree", u.profile.get("highestDegree"),
                "school", u.profile.get("school"),
                "workExperience", u.profile.get("workExperience"),
                "registerTime", StubState.date(u.registerTime),
                "isBirthdaySet", "true".equals(u.profile.get("isBirthdaySet")),
                "birthday", birthday,
                "createTime", u.registerTime,
                "updateTime", u.profileUpdateTime == 0 ? u.registerTime : u.profileUpdateTime);
        addLoanStats(o, u);
        return o;
    }

    /** The borrower's record: loans now due, overdue, repaid on time or late, and overall. */
    private void addLoanStats(JsonObject o, User u) {
        int currentTimes = 0, overdueDueTimes = 0, onTimeTimes = 0, overdueTimes = 0, overallTimes = 0;
        BigDecimal currentTotal = BigDecimal.ZERO, overdueDueTotal = BigDecimal.ZERO, onTimeTotal = BigDecimal.ZERO,
                overdueTotal = BigDecimal.ZERO, overallTotal = BigDecimal.ZERO;
        for (Order order : state.getOrders()) {
            if (order.borrowerId != u.userId || order.withdrawTime == null) {
                continue;
            }
            overallTimes++;
            overallTotal = overallTotal.add(order.fundAmount());
            if (order.status == Status.WITHDRAWN || order.status == Status.PARTIALLY_PAYBACK) {
                currentTimes++;
                currentTotal = currentTotal.add(state.owedNow(order, null));
            } else if (order.status == Status.OVERDUE) {
                overdueDueTimes++;
                overdueDueTotal = overdueDueTotal.add(state.owedNow(order, null));
            } else if (order.status == Status.CLOSED) {
                if (StubState.dayIndex(order.closeTime) > StubState.dayIndex(order.paybackTime)) {
                    overdueTimes++;
                    overdueTotal = overdueTotal.add(order.fundAmount());
                } else {
                    onTimeTimes++;
                    onTimeTotal = onTimeTotal.add(order.fundAmount());
                }
            }
        }
        StubServer.put(o, "currentDueTimes", String.valueOf(currentTimes));
        StubServer.put(o, "currentDueTotal", StubState.money(currentTotal));
        StubServer.put(o, "overdueDueTimes", String.valueOf(overdueDueTimes));
        StubServer.put(o, "overdueDueTotal", StubState.money(overdueDueTotal));
        StubServer.put(o, "onTimeTimes", String.valueOf(onTimeTimes));
        StubServer.put(o, "onTimeTotal", StubState.money(onTimeTotal));
        StubServer.put(o, "overdueTimes", String.valueOf(overdueTimes));
        StubServer.put(o, "overdueTotal", StubState.money(overdueTotal));
        StubServer.put(o, "overallTimes", String.valueOf(overallTimes));
        StubServer.put(o, "overallTotal", StubState.money(overallTotal));
    }

    private JsonObject profileUpdate(Call c) {
        User u = c.user();
        String key = c.need("key");
        if (!PROFILE_KEYS.contains(key)) {
            throw new Fail(1002, "参数异常：未知的资料项 " + key);
        }
        String value = c.str("value");
        if ("isBirthdaySet".equals(key)) {
            value = String.valueOf("true".equalsIgnoreCase(value));
        }
        u.profile.put(key, value == null ? "" : value);
        u.profileUpdateTime = state.now();
        return obj("key", key, "value", u.profile.get(key));
    }

    private JsonObject feedbackCreate(Call c) {
        User u = c.user();
        String content = c.need("content");
        if (content.length() > 200) {
            throw new Fail(1002, "参数异常：反馈不能超过200字");
        }
        StubState.Feedback f = new StubState.Feedback();
        f.userId = u.userId;
        f.content = content;
        f.miaVersion = c.str("miaVersion");
        f.createTime = state.now();
        state.feedback.add(f);
        return obj("userId", u.userId);
    }
}
