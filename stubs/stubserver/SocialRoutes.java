package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import stubserver.StubServer.Call;
import stubserver.StubServer.Fail;
import stubserver.StubState.Comment;
import stubserver.StubState.Like;
import stubserver.StubState.Notification;
import stubserver.StubState.Order;
import stubserver.StubState.User;

import static stubserver.StubServer.obj;

/**
 * Part of the stand-in for the app's server (see StubServer).
 * Comments, likes and the notification centre.
 */
class SocialRoutes {

    static final int COMMENT_MAX_WORDS = 140;
    static final String ANONYMOUS = "匿名用户";

    private final StubState state;
    private final OrderRoutes orders;

    SocialRoutes(StubState state, OrderRoutes orders) {
        this.state = state;
        this.orders = orders;
    }

    void register(Map<String, StubServer.Route> routes) {
        routes.put("comment/create", this::commentCreate);
        routes.put("comment/fetch", this::commentFetch);
        routes.put("comment/delete", this::commentDelete);
        routes.put("like/create", this::likeCreate);
        routes.put("like/fetch", this::likeFetch);
        routes.put("notification/fetch", this::notificationFetch);
        routes.put("notification/fetchUnreadCount", this::unreadCount);
        routes.put("notification/updateStatus", this::updateStatus);
    }

    private String nameOf(long userId, boolean anonymous) {
        return anonymous ? ANONYMOUS : StubState.displayName(state.getUser(userId));
    }

    private JsonObject commentJson(Comment c) {
        Comment replied = c.replyCommentId == null ? null : state.comments.get(c.replyCommentId);
        return obj("commentId", c.commentId, "orderId", c.orderId, "userId", c.userId,
                "userName", nameOf(c.userId, c.isAnonymous),
                "replyUserId", c.replyUserId,
                "replyUserName", replied == null ? null : nameOf(replied.userId, replied.isAnonymous),
                "replyCommentId", c.replyCommentId,
                "content", c.content, "isAnonymous", c.isAnonymous, "createTime", c.createTime);
    }

    /** Notifies the borrower of a comment and the replied-to user of a reply, never the writer. */
    private JsonObject commentCreate(Call c) {
        User u = c.user();
        Order o = orders.order(c);
        String content = c.need("content");
        if (content.length() > COMMENT_MAX_WORDS) {
            throw new Fail(1002, "参数异常：评论不能超过" + COMMENT_MAX_WORDS + "字");
        }
        Comment comment = new Comment();
        Long replyId = c.optNumber("replyCommentId");
        if (replyId != null) {
            Comment replied = state.comments.get(replyId);
            if (replied == null || replied.deleted || !replied.orderId.equals(o.orderId)) {
                throw new Fail(1002, "参数异常：回复的评论不存在");
            }
            comment.replyCommentId = replyId;
            comment.replyUserId = replied.userId;
        }
        comment.commentId = state.nextId();
        comment.orderId = o.orderId;
        comment.userId = u.userId;
        comment.content = content;
        comment.isAnonymous = c.bool("isAnonymous");
        comment.createTime = state.now();
        state.comments.put(comment.commentId, comment);

        String writer = nameOf(u.userId, comment.isAnonymous);
        if (comment.replyUserId != null && comment.replyUserId != u.userId) {
            state.notifyUser(comment.replyUserId, o.orderId, writer + "回复了您的评论：" + content);
        }
        if (o.borrowerId != u.userId && (comment.replyUserId == null || comment.replyUserId != o.borrowerId)) {
            state.notifyUser(o.borrowerId, o.orderId, writer + "评论了您的借款：" + content);
        }
        return commentJson(comment);
    }

    private JsonObject commentFetch(Call c) {
        c.user();
        JsonArray array = new JsonArray();
        for (Comment comment : state.getComments(orders.order(c).orderId)) {
            array.add(commentJson(comment));
        }
        return obj("commentResponses", array);
    }

    private JsonObject commentDelete(Call c) {
        User u = c.user();
        Comment comment = state.comments.get(c.number("commentId"));
        if (comment == null || comment.deleted) {
            throw new Fail(1002, "参数异常：评论不存在");
        }
        if (comment.userId != u.userId) {
            throw new Fail(1002, "参数异常：只能删除自己的评论");
        }
        comment.deleted = true;
        return obj("commentId", comment.commentId, "orderId", comment.orderId);
    }

    private JsonObject likeJson(Like l) {
        return obj("likeId", l.likeId, "orderId", l.orderId, "userId", l.userId,
                "userName", nameOf(l.userId, false), "createTime", l.createTime);
    }

    /** Likes the order, or takes the caller's like back when there is one already. */
    private JsonObject likeCreate(Call c) {
        User u = c.user();
        Order o = orders.order(c);
        for (Iterator<Like> it = state.likes.iterator(); it.hasNext(); ) {
            Like l = it.next();
            if (l.orderId.equals(o.orderId) && l.userId == u.userId) {
                it.remove();
                return likeJson(l);
            }
        }
        Like l = new Like();
        l.likeId = state.nextId();
        l.orderId = o.orderId;
        l.userId = u.userId;
        l.createTime = state.now();
        state.likes.add(l);
        return likeJson(l);
    }

    /** The caller's like of the order; only orderId when there is none. */
    private JsonObject likeFetch(Call c) {
        User u = c.user();
        Order o = orders.order(c);
        for (Like l : state.likes) {
            if (l.orderId.equals(o.orderId) && l.userId == u.userId) {
                return likeJson(l);
            }
        }
        return obj("orderId", o.orderId, "userId", u.userId);
    }

    private JsonObject notificationFetch(Call c) {
        JsonArray array = new JsonArray();
        for (Notification n : state.getNotifications(c.user().userId)) {
            array.add(obj("notificationId", n.notificationId, "userId", n.userId, "orderId", n.orderId,
                    "content", n.content, "isRead", n.isRead, "createTime", n.createTime));
        }
        return obj("notificationResponses", array);
    }

    private JsonObject unreadCount(Call c) {
        int count = 0;
        for (Notification n : state.getNotifications(c.user().userId)) {
            count += n.isRead ? 0 : 1;
        }
        return obj("unreadCount", count);
    }

    private JsonObject updateStatus(Call c) {
        User u = c.user();
        Set<Long> ids = new LinkedHashSet<Long>();
        for (JsonElement e : c.array("notificationIds")) {
            try {
                ids.add(Long.parseLong(e.getAsString().trim()));
            } catch (RuntimeException ignored) {
                throw new Fail(1002, "参数异常：notificationIds");
            }
        }
        int updated = 0;
        for (Notification n : state.getNotifications(u.userId)) {
            if (ids.contains(n.notificationId) && !n.isRead) {
                n.isRead = true;
                updated++;
            }
        }
        return obj("updatedCount", updated);
    }
}
