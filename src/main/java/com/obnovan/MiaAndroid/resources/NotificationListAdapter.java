/*
 * Binds each Notification to a reused or newly inflated row: the unread mark, the content text,
 * and the creation time formatted to the minute. Item ids are positions, so an item's id changes
 * when the list is reordered.
 */
package com.obnovan.MiaAndroid.resources;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.models.Notification;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 通知列表：每行显示通知内容、时间，未读的通知带一个红点。
 * The list is held by reference; the caller refills it and calls notifyDataSetChanged.
 */
public class NotificationListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Notification> notifications;
    /**
     * Formats in the device's default locale and time zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public NotificationListAdapter(Context context, ArrayList<Notification> notifications) {
        this.context = context;
        this.notifications = notifications;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are asked for.
        return notifications != null ? notifications.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent, so layout_ attributes on the item layout's root are not
            // applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_notification_list_item, null);
        }
        View vUnreadMark = convertView.findViewById(R.id.v_notification_unread_mark);
        TextView tvContent = (TextView) convertView.findViewById(R.id.tv_notification_content);
        TextView tvTime = (TextView) convertView.findViewById(R.id.tv_notification_time);

        Notification notification = notifications.get(position);
        // isRead may be null; only an explicit false shows the mark.
        vUnreadMark.setVisibility(Boolean.FALSE.equals(notification.isRead) ? View.VISIBLE : View.INVISIBLE);
        tvContent.setText(notification.content);
        // createTime is read as milliseconds since the epoch. A null time sets an empty string,
        // which also clears any text left in a recycled row.
        tvTime.setText(notification.createTime != null ? dateFormat.format(new Date(notification.createTime)) : "");
        return convertView;
    }
}
