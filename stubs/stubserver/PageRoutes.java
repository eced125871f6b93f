package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import stubserver.StubServer.Call;
import stubserver.StubServer.Fail;
import stubserver.StubState.Image;
import stubserver.StubState.Order;
import stubserver.StubState.Status;
import stubserver.StubState.User;

import static stubserver.StubServer.obj;

/**
 * Part of the stand-in for the app's server (see StubServer).
 * Upload tokens and image binding (API), the upload server that stands in for Qiniu
 * (POST /upload?key=..&token=.. with the raw bytes; GET /<key> serves them back), and the plain
 * web pages the app opens: contracts, the loan preview and share page, the banner's page.
 */
class PageRoutes {

    static final int MAX_IMAGES = 9;
    private static final String HTML = "text/html; charset=utf-8";
    private static final String JSON = "application/json; charset=utf-8";

    private final StubState state;

    PageRoutes(StubState state) {
        this.state = state;
    }

    void register(Map<String, StubServer.Route> routes) {
        routes.put("image/fetchToken", this::fetchToken);
        routes.put("image/bindOrder", this::bindOrder);
    }

    private JsonObject fetchToken(Call c) {
        c.user();
        String token = state.randomHex(16);
        state.uploadTokens.add(token);
        return obj("token", token);
    }

    /** Replaces the order's photos by the given metas; the first is the cover if none is marked. */
    private JsonObject bindOrder(Call c) {
        User u = c.user();
        Order o = state.getOrder(c.need("orderId"));
        if (o == null || o.status == Status.INVALID) {
            throw new Fail(5001, "订单不存在");
        }
        if (o.borrowerId != u.userId) {
            throw new Fail(1002, "参数异常：只有借款人可以上传借款照片");
        }
        List<Image> images = new ArrayList<Image>();
        boolean hasDefault = false;
        for (JsonElement e : c.array("imageMetas")) {
            JsonObject m = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            if (!m.has("fileName") || m.get("fileName").isJsonNull()) {
                throw new Fail(1002, "参数异常：照片缺少 fileName");
            }
            Image i = new Image();
            i.fileName = m.get("fileName").getAsString();
            i.width = m.has("width") ? m.get("width").getAsInt() : 0;
            i.height = m.has("height") ? m.get("height").getAsInt() : 0;
            i.isDefault = m.has("isDefault") && m.get("isDefault").getAsBoolean();
            hasDefault |= i.isDefault;
            images.add(i);
        }
        if (images.size() > MAX_IMAGES) {
            throw new Fail(1002, "参数异常：每笔借款最多" + MAX_IMAGES + "张照片");
        }
        if (!hasDefault && !images.isEmpty()) {
            images.get(0).isDefault = true;
        }
        o.images.clear();
        o.images.addAll(images);
        o.updateTime = state.now();
        return obj();
    }

    /** Serves everything outside /api/; returns the HTTP status sent. */
    int serve(HttpExchange ex, String rawPath, byte[] body) throws IOException {
        String path = StubServer.decode(rawPath);
        boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
        if (post && path.equals("/upload")) {
            return upload(ex, body);
        }
        String page;
        synchronized (state) {
            if (path.equals("/webapp/contract/service-contract/current")) {
                page = serviceContract();
            } else if (path.equals("/webapp/contract/iou/1")) {
                page = iou();
            } else if (path.startsWith("/webapp/preview/")) {
                page = orderPage(path.substring("/webapp/preview/".length()), true);
            } else if (path.startsWith("/o/")) {
                page = orderPage(path.substring("/o/".length()), false);
            } else if (path.equals("/webapp/activity/1")) {
                page = guide();
            } else if (path.equals("/webapp/activity/1/banner.png")) {
                StubServer.send(ex, 200, "image/png", banner());
                return 200;
            } else {
                byte[] image = path.length() > 1 ? state.getUpload(path.substring(1)) : null;
                if (image != null) {
                    StubServer.send(ex, 200, "image/jpeg", image);
                    return 200;
                }
                page = null;
            }
        }
        if (page == null) {
            StubServer.send(ex, 404, HTML, html("找不到页面", "<p>页面不存在：" + esc(path) + "</p>")
                    .getBytes(StandardCharsets.UTF_8));
            return 404;
        }
        StubServer.send(ex, 200, HTML, page.getBytes(StandardCharsets.UTF_8));
        return 200;
    }

    private int upload(HttpExchange ex, byte[] body) throws IOException {
        // Key and token are read from the query string and the image from the raw body, unlike
        // Qiniu's form upload, which takes token, key and file as multipart form fields.
        Map<String, JsonElement> query = StubServer.parseQuery(ex.getRequestURI().getRawQuery());
        String key = query.containsKey("key") ? query.get("key").getAsString() : "";
        String token = query.containsKey("token") ? query.get("token").getAsString() : "";
        int code;
        JsonObject reply;
        synchronized (state) {
            if (!state.uploadTokens.contains(token)) {
                code = 401;
                reply = obj("error", "invalid upload token");
            } else if (key.isEmpty() || key.startsWith("/") || body.length == 0) {
                code = 400;
                reply = obj("error", "key and image bytes are required");
            } else {
                state.uploads.put(key, body);
                code = 200;
                // The hash here is the lowercase hex SHA-1 of the bytes, unlike Qiniu, whose reply
                // hash is its etag: URL-safe Base64 of a one-byte prefix followed by a SHA-1
                // digest.
                reply = obj("key", key, "hash", sha1(body));
            }
        }
        StubServer.send(ex, code, JSON, reply.toString().getBytes(StandardCharsets.UTF_8));
        return code;
    }

    private static String sha1(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A plain coloured banner for the operation item, drawn on request. */
    private static byte[] banner() throws IOException {
        BufferedImage image = new BufferedImage(640, 320, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 320; y++) {
            for (int x = 0; x < 640; x++) {
                image.setRGB(x, y, (y / 40) % 2 == 0 ? 0x1E88E5 : 0x1565C0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** An uploaded photo is served by this server at /<key>; other addresses are kept as given. */
    private String imageUrl(String fileName) {
        try {
            String key = new URI(fileName).getPath();
            if (key != null && key.length() > 1 && state.getUpload(key.substring(1)) != null) {
                return key;
            }
        } catch (Exception ignored) {
            // not a URI: keep it
        }
        return fileName;
    }

    /**
     * The loan as an outsider sees it. The preview page defines obnovanOrderPreview.addImage
     * (the app calls it with the photos it has not uploaded yet) and adds the stored ones with it.
     */
    private String orderPage(String orderId, boolean preview) {
        Order o = state.getOrder(orderId);
        if (o == null || o.status == Status.INVALID) {
            return null;
        }
        User borrower = state.getUser(o.borrowerId);
        BigDecimal percent = o.rate.multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP);
        StringBuilder b = new StringBuilder();
        b.append("<h2>").append(esc(StubState.displayName(borrower))).append("的借款请求</h2>")
                .append("<p>借款金额：").append(StubState.money(o.requestAmount)).append("元</p>")
                .append("<p>年化利率：").append(percent.toPlainString()).append("%</p>")
                .append("<p>还款日期：").append(StubState.date(o.paybackTime)).append("</p>")
                .append("<p>已筹集：").append(StubState.money(o.fundAmount())).append("元</p>")
                .append("<p id=\"description\">").append(esc(o.description)).append("</p>")
                .append("<div id=\"images\"></div>")
                .append("<script>\n")
                .append("window.obnovanOrderPreview = window.obnovanOrderPreview || { addImage: function (src, width, height) {\n")
                .append("  var img = document.createElement('img'); img.src = src; img.style.width = '100%';\n")
                .append("  document.getElementById('images').appendChild(img); } };\n");
        for (Image i : o.images) {
            b.append("window.obnovanOrderPreview.addImage('").append(js(imageUrl(i.fileName))).append("', ")
                    .append(i.width).append(", ").append(i.height).append(");\n");
        }
        b.append("</script>");
        if (!preview) {
            b.append("<p>在手机上打开应用即可查看详情并帮助TA。</p>");
        }
        return html(preview ? "借款预览" : "借款请求", b.toString());
    }

    private String serviceContract() {
        return html("用户服务协议", "<h2>用户服务协议</h2>"
                + "<p>一、本协议是您与本平台之间关于使用借款信息服务的约定。注册即表示您同意本协议。</p>"
                + "<p>二、您应使用本人手机号码注册，并如实提供姓名和身份证号完成实名验证。</p>"
                + "<p>三、借款请求只在您与您的朋友之间发布；出借与还款通过您绑定的银行卡完成。</p>"
                + "<p>四、请妥善保管密码和短信验证码，因泄露造成的损失由您自行承担。</p>"
                + "<p>五、本平台依法保护您的个人信息，不会向无关第三方提供。</p>");
    }

    private String iou() {
        return html("借款协议", "<h2>借款协议（版本 1）</h2>"
                + "<p>一、借款人向出借人借入本借款请求所列金额，出借人以其投资金额为限出借。</p>"
                + "<p>二、利息按年化利率单利计算：本金 × 年化利率 × 实际借款天数 ÷ 365，自借款人提现之日起计息。</p>"
                + "<p>三、还款方式为到期还本付息，借款人应在还款日或之前一次还清本息。</p>"
                + "<p>四、逾期未还的，借款人继续按约定利率支付利息，出借人有权依法追讨。</p>"
                + "<p>五、本协议自出借人完成支付时生效，至借款人还清本息时终止。</p>");
    }

    private String guide() {
        return html("朋友借款指南", "<h2>朋友借款指南</h2>"
                + "<ol><li>写下借款金额、利率、还款日期和想对朋友说的话，配上照片。</li>"
                + "<li>把借款请求分享给朋友，朋友在筹款期内投资。</li>"
                + "<li>筹满后提现到您的银行卡，到期按时还款。</li></ol>");
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title)
                + "</title></head><body>" + body + "</body></html>";
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String js(String s) {
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c").replace("\n", "\\n");
    }
}
