/*
 * Carries one comment on an order, including who wrote it, who it replies to and whether it is
 * anonymous, plus the status inherited from MiaBaseResponse; it is Serializable, so it can be
 * passed whole where Java serialization is needed.
 */
package com.obnovan.MiaAndroid.models.response;

import java.io.Serializable;

public class CommentResponse extends MiaBaseResponse implements Serializable {

   public Long      commentId;

   public String    orderId;

   public Long      userId;

   public String    userName;

   public Long      replyUserId;

   public String    replyUserName;

   public Long      replyCommentId;

   public String    content;

   public Boolean   isAnonymous;

   public Long      createTime;

}
