package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Part of the stand-in for the app's server (see StubServer).
 * Everything the stand-in server knows, kept in memory. The route classes change it while holding
 * this object's lock; the public accessors take the same lock, so tests may read it at any time.
 */
public class StubState {

    public static final long DAY = 24L * 3600 * 1000;
    /** Days are counted in China time (UTC+8), as the app does. */
    public static final long CHINA_OFFSET = 8L * 3600 * 1000;
    public static final long SMS_CODE_LIFETIME = 10L * 60 * 1000;

    /** Loan statuses, named as the app's LoanStatus constants; each travels as its one-letter code. */
    public enum Status {
        INITIATED("I"), SENT("S"), PARTIALLY_FUNDED("T"), FUNDED("F"), WITHDRAWN("W"), PARTIALLY_PAYBACK("P"),
        CLOSED("C"), OVERDUE("O"), INVALID("E"), EXPIRED("X");

        public final String code;

        Status(String code) {
            this.code = code;
        }
    }

    public static class User {
        public long userId;
        public String mobile, password, name, idNumber;
        public boolean verified;
        public long registerTime;
        public String deviceToken, clientId;
        public final List<String[]> contacts = new ArrayList<String[]>();
        /** Profile fields, keyed by the app's ProfileKeyType values (isBirthdaySet, school...). */
        public final Map<String, String> profile = new HashMap<String, String>();
        public long profileUpdateTime;
    }

    public static class SmsCode {
        public String mobile, code, purpose;
        public long time;
    }

    public static class Image {
        public String fileName;
        public int width, height;
        public boolean isDefault;
    }

    public static class FundEvent {
        public long eventId, lenderId, accountId, eventTime;
        public BigDecimal amount;
    }

    public static class PaybackEvent {
        public long eventId, lenderId, accountId, eventTime;
        public BigDecimal amount;
    }

    public static class Order {
        public String orderId;
        public long borrowerId;
        public BigDecimal requestAmount;
        /** The yearly rate as a fraction, e.g. 0.1250. */
        public BigDecimal rate;
        public long paybackTime, createTime, updateTime, fundEndTime;
        public Long sentTime, withdrawTime, closeTime;
        public long contractId;
        public String description, paybackMethod, iouVersion = "1";
        public Status status = Status.INITIATED;
        public final List<Image> images = new ArrayList<Image>();
        public final List<FundEvent> fundEvents = new ArrayList<FundEvent>();
        public final List<PaybackEvent> paybackEvents = new ArrayList<PaybackEvent>();
        /** Mobile numbers the borrower sent the request to (order/send contacts). */
        public final Set<String> sentTo = new LinkedHashSet<String>();

        public BigDecimal fundAmount() {
            BigDecimal sum = BigDecimal.ZERO;
            for (FundEvent e : fundEvents) {
                sum = sum.add(e.amount);
            }
            return sum;
        }

        public BigDecimal fundedBy(long lenderId) {
            BigDecimal sum = BigDecimal.ZERO;
            for (FundEvent e : fundEvents) {
                if (e.lenderId == lenderId) {
                    sum = sum.add(e.amount);
                }
            }
            return sum;
        }

        /** Paid back to one lender, or to all when lenderId is null. */
        public BigDecimal paidBack(Long lenderId) {
            BigDecimal sum = BigDecimal.ZERO;
            for (PaybackEvent e : paybackEvents) {
                if (lenderId == null || e.lenderId == lenderId) {
                    sum = sum.add(e.amount);
                }
            }
            return sum;
        }

        public Set<Long> lenderIds() {
            Set<Long> ids = new LinkedHashSet<Long>();
            for (FundEvent e : fundEvents) {
                ids.add(e.lenderId);
            }
            return ids;
        }
    }

    public static class BankAccount {
        public long accountId, userId, createTime;
        public String bankCode, accountNumber, mobileNumber;
    }

    /** A card waiting for its SMS code (bindCardInit .. bindCardVerifySms). */
    public static class PendingCard {
        public String bankCode, accountNumber, mobileNumber;
    }

    public static class PaymentSession {
        public long paymentSessionId, userId, accountId;
        public Long lenderId;
        public String orderId, type, code;
        /** PaymentStatus char code: A, R, S... */
        public String paymentStatus;
        public BigDecimal amount;
        public long createTime, codeTime;
        /** A payback that covered the whole debt when it was started. */
        public boolean settlesAll;
    }

    public static class Comment {
        public long commentId, userId, createTime;
        public Long replyCommentId, replyUserId;
        public String orderId, content;
        public boolean isAnonymous, deleted;
    }

    public static class Like {
        public long likeId, userId, createTime;
        public String orderId;
    }

    public static class Notification {
        public long notificationId, userId, createTime;
        public String orderId, content;
        public boolean isRead;
    }

    public static class Feedback {
        public long userId, createTime;
        public String content, miaVersion;
    }

    /** A banner item of the main page feed. */
    public static class OperationItem {
        public long id, createTime;
        public String type, title, path;
        public boolean isEnabled;
    }

    private final SecureRandom random = new SecureRandom();
    private long clockOffset;
    private long nextId = 1;

    final Map<Long, User> users = new LinkedHashMap<Long, User>();
    final Map<String, Long> tokens = new HashMap<String, Long>();
    final Map<String, SmsCode> smsCodes = new HashMap<String, SmsCode>();
    String lastPaymentSmsCode;
    final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    final Map<Long, BankAccount> bankAccounts = new LinkedHashMap<Long, BankAccount>();
    final Map<Long, PendingCard> pendingCards = new HashMap<Long, PendingCard>();
    final Map<Long, PaymentSession> payments = new HashMap<Long, PaymentSession>();
    final Set<String> uploadTokens = new LinkedHashSet<String>();
    final Map<String, byte[]> uploads = new LinkedHashMap<String, byte[]>();
    final Map<Long, Comment> comments = new LinkedHashMap<Long, Comment>();
    final List<Like> likes = new ArrayList<Like>();
    final List<Notification> notifications = new ArrayList<Notification>();
    final List<Feedback> feedback = new ArrayList<Feedback>();
    final List<OperationItem> operationItems = new ArrayList<OperationItem>();

    public StubState() {
        OperationItem guide = new OperationItem();
        guide.id = 1;
        guide.type = "WebPage";
        guide.title = "朋友借款指南";
        guide.path = "/webapp/activity/1";
        guide.isEnabled = true;
        guide.createTime = now();
        operationItems.add(guide);
    }

    // ---- clock and ids ----

    /** The server's time: the real time plus what advanceClock added. */
    public synchronized long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** Moves the server's clock forward, e.g. to let a loan run past its payback day. */
    public synchronized void advanceClock(long millis) {
        clockOffset += millis;
    }

    synchronized long nextId() {
        return nextId++;
    }

    static long dayIndex(long time) {
        return Math.floorDiv(time + CHINA_OFFSET, DAY);
    }

    String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    // ---- users and tokens ----

    synchronized User createUser(String mobile, String password) {
        User u = new User();
        u.userId = nextId();
        u.mobile = mobile;
        u.password = password;
        u.name = "";
        u.registerTime = now();
        users.put(u.userId, u);
        return u;
    }

    /** Registers a user and verifies their identity at once (for tests needing another user). */
    public synchronized User createVerifiedUser(String mobile, String password, String name, String idNumber) {
        User u = findUserByMobile(mobile);
        if (u == null) {
            u = createUser(mobile, password);
        }
        u.password = password;
        u.name = name;
        u.idNumber = idNumber;
        u.verified = true;
        return u;
    }

    /** A new userToken for the user, valid until logout or invalidateTokens. */
    public synchronized String issueToken(long userId) {
        String token = randomHex(16);
        tokens.put(token, userId);
        return token;
    }

    /** Makes every token of the user invalid, so its next request gets 6002. */
    public synchronized void invalidateTokens(long userId) {
        tokens.values().removeIf(id -> id == userId);
    }

    synchronized User userByToken(String token) {
        Long id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    public synchronized User findUserByMobile(String mobile) {
        for (User u : users.values()) {
            if (u.mobile.equals(mobile)) {
                return u;
            }
        }
        return null;
    }

    public synchronized User getUser(long userId) {
        return users.get(userId);
    }

    // ---- SMS (printed to the log: the SMS gateway is an outside service) ----

    synchronized SmsCode sendSms(String mobile, String purpose, String what) {
        SmsCode sms = new SmsCode();
        sms.mobile = mobile;
        sms.purpose = purpose;
        sms.code = randomDigits(6);
        sms.time = now();
        smsCodes.put(mobile, sms);
        System.out.println("[stubserver] SMS to " + mobile + ": " + sms.code + " (" + what + ")");
        return sms;
    }

    /** The last SMS code sent to a mobile number (registration, password, card binding, payment). */
    public synchronized String getLastSmsCode(String mobile) {
        SmsCode sms = smsCodes.get(mobile);
        return sms == null ? null : sms.code;
    }

    /** The last payment SMS code (order/paySendSms). */
    public synchronized String getLastPaymentSmsCode() {
        return lastPaymentSmsCode;
    }

    /** True once, for the right unexpired code of that purpose; the code is used up. */
    synchronized boolean checkSms(String mobile, String purpose, String code) {
        SmsCode sms = smsCodes.get(mobile);
        if (sms == null || code == null || !sms.code.equals(code) || !sms.purpose.equals(purpose)
                || now() - sms.time > SMS_CODE_LIFETIME) {
            return false;
        }
        smsCodes.remove(mobile);
        return true;
    }

    // ---- orders ----

    public synchronized Order getOrder(String orderId) {
        Order o = orderId == null ? null : orders.get(orderId);
        if (o != null) {
            refresh(o);
        }
        return o;
    }

    public synchronized List<Order> getOrders() {
        for (Order o : orders.values()) {
            refresh(o);
        }
        return new ArrayList<Order>(orders.values());
    }

    /** Moves an order on by the clock: fund raising ends, the payback day passes. */
    synchronized void refresh(Order o) {
        long now = now();
        if (o.status == Status.SENT && now > o.fundEndTime) {
            o.status = Status.EXPIRED;
        } else if (o.status == Status.PARTIALLY_FUNDED && now > o.fundEndTime) {
            o.status = Status.FUNDED;
        } else if ((o.status == Status.WITHDRAWN || o.status == Status.PARTIALLY_PAYBACK)
                && dayIndex(now) > dayIndex(o.paybackTime)) {
            o.status = Status.OVERDUE;
        }
    }

    /** Simple interest: principal * rate * days / 365, days counted from withdrawal. */
    static BigDecimal withInterest(BigDecimal principal, BigDecimal rate, Long from, long to) {
        long days = from == null ? 0 : Math.max(0, dayIndex(to) - dayIndex(from));
        BigDecimal interest = principal.multiply(rate).multiply(BigDecimal.valueOf(days))
                .divide(BigDecimal.valueOf(365), 2, RoundingMode.HALF_UP);
        return principal.add(interest).setScale(2, RoundingMode.HALF_UP);
    }

    /** What the borrower owes one lender (or all lenders, lenderId null) now, after paybacks. */
    synchronized BigDecimal owedNow(Order o, Long lenderId) {
        BigDecimal principal = lenderId == null ? o.fundAmount() : o.fundedBy(lenderId);
        BigDecimal owed = withInterest(principal, o.rate, o.withdrawTime, now()).subtract(o.paidBack(lenderId));
        return owed.signum() < 0 ? BigDecimal.ZERO.setScale(2) : owed.setScale(2, RoundingMode.HALF_UP);
    }

    // ---- bank accounts ----

    public synchronized List<BankAccount> getBankAccounts(long userId) {
        List<BankAccount> list = new ArrayList<BankAccount>();
        for (BankAccount a : bankAccounts.values()) {
            if (a.userId == userId) {
                list.add(a);
            }
        }
        return list;
    }

    // ---- notifications, feedback, uploads ----

    /** Saves a notification and "pushes" it (the push service is outside: printed to the log). */
    synchronized void notifyUser(long userId, String orderId, String content) {
        Notification n = new Notification();
        n.notificationId = nextId();
        n.userId = userId;
        n.orderId = orderId;
        n.content = content;
        n.createTime = now();
        notifications.add(n);
        User u = users.get(userId);
        System.out.println("[stubserver] PUSH to user " + userId + " (clientId "
                + (u == null ? null : u.clientId) + "): " + content);
    }

    /** A user's notifications, newest first. */
    public synchronized List<Notification> getNotifications(long userId) {
        List<Notification> list = new ArrayList<Notification>();
        for (Notification n : notifications) {
            if (n.userId == userId) {
                list.add(0, n);
            }
        }
        return list;
    }

    public synchronized List<Feedback> getFeedback() {
        return new ArrayList<Feedback>(feedback);
    }

    public synchronized List<Comment> getComments(String orderId) {
        List<Comment> list = new ArrayList<Comment>();
        for (Comment c : comments.values()) {
            if (c.orderId.equals(orderId) && !c.deleted) {
                list.add(c);
            }
        }
        return list;
    }

    /** The stored bytes of an uploaded image, or null. */
    public synchronized byte[] getUpload(String key) {
        return uploads.get(key);
    }

    /** All uploads, by key (e.g. "12/1700000000000.jpg"). */
    public synchronized Map<String, byte[]> getUploads() {
        return Collections.unmodifiableMap(new LinkedHashMap<String, byte[]>(uploads));
    }

    // ---- formatting shared by the routes ----

    static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static String maskMobile(String mobile) {
        if (mobile == null || mobile.length() < 7) {
            return mobile;
        }
        return mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4);
    }

    /** "110101199001011234" -> "1101**********1234". */
    static String maskIdNumber(String id) {
        if (id == null || id.isEmpty()) {
            return "";
        }
        if (id.length() <= 8) {
            return id;
        }
        StringBuilder sb = new StringBuilder(id.substring(0, 4));
        for (int i = 4; i < id.length() - 4; i++) {
            sb.append('*');
        }
        return sb.append(id.substring(id.length() - 4)).toString();
    }

    /** "6222020000001234" -> "6222********1234": the last four digits stay readable. */
    static String maskCard(String number) {
        if (number == null || number.length() <= 8) {
            return number;
        }
        StringBuilder sb = new StringBuilder(number.substring(0, 4));
        for (int i = 4; i < number.length() - 4; i++) {
            sb.append('*');
        }
        return sb.append(number.substring(number.length() - 4)).toString();
    }

    static String date(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return f.format(new Date(time));
    }

    static String displayName(User u) {
        return u == null ? "" : (u.name == null || u.name.isEmpty() ? maskMobile(u.mobile) : u.name);
    }
}
