/*
 * Plain holder for one notification, built either by copying each field of a NotificationResponse
 * or from explicit values.
 */
package com.obnovan.MiaAndroid.models;

import com.obnovan.MiaAndroid.models.response.NotificationResponse;

public class Notification {
    public Long notificationId;

    public String orderId;

    public Long userId;

    public String content;

    public Boolean isRead;

    public Long createTime;

    /**
     * Copies the response's six fields as they are; the response must be non-null, and each boxed
     * field is null wherever the response's is.
     */
    public Notification(NotificationResponse notificationResponse) {
        notificationId = notificationResponse.notificationId;
        orderId = notificationResponse.orderId;
        userId = notificationResponse.userId;
        content = notificationResponse.content;
        isRead = notificationResponse.isRead;
        createTime = notificationResponse.createTime;
    }

    public Notification(Long notificationId, String orderId, Long userId, String content, Boolean isRead, Long createTime) {
        this.notificationId = notificationId;
        this.orderId = orderId;
        this.userId = userId;
        this.content = content;
        this.isRead = isRead;
        this.createTime = createTime;
    }
}
