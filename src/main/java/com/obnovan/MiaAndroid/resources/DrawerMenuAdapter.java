/*
 * Supplies drawer menu rows from a list of DrawerMenuItem. Each row shows the item's icon, the
 * toString of its type as the title and, for the notification center entry only, a count badge.
 * The ListView recycles rows, so getView hides the badge before each fill and shows it again only
 * when needed.
 */
package com.obnovan.MiaAndroid.resources;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.models.DrawerMenuItem;
import com.obnovan.MiaAndroid.models.DrawerMenuItemType;

import java.util.List;

public class DrawerMenuAdapter extends BaseAdapter {
    private Context context;
    private List<DrawerMenuItem> menuItems;

    public DrawerMenuAdapter(Context context, List<DrawerMenuItem> drawerMenuItems) {
        this.context = context;
        this.menuItems = drawerMenuItems;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return menuItems != null ? menuItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return menuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_drawer_menu_item,null);
        }

        ImageView ivMenuItemIcon = (ImageView)convertView.findViewById(R.id.iv_drawer_menu_item_icon);
        TextView tvMenuItemTitle = (TextView)convertView.findViewById(R.id.tv_drawer_menu_item_text);
        TextView tvNotificationCount = (TextView) convertView.findViewById(R.id.tv_notification_indicator);
        // by default, it is not visible
        tvNotificationCount.setVisibility(View.GONE);

        DrawerMenuItem item = menuItems.get(i);
        ivMenuItemIcon.setImageDrawable(context.getResources().getDrawable(item.iconId));
        tvMenuItemTitle.setText(item.type.toString());
        // The badge shows only when the type is NOTIFICATION_CENTER and additionalInfo is nonzero;
        // for example, 3 shows "3". A count of 0 leaves the badge GONE from the reset above.
        if (item.type == DrawerMenuItemType.NOTIFICATION_CENTER && item.additionalInfo != 0) {
            tvNotificationCount.setVisibility(View.VISIBLE);
            // Appending "" turns the number into text; passing the int straight to setText would
            // make it be read as a string resource id.
            tvNotificationCount.setText(item.additionalInfo + "");
            // bringToFront moves the badge to the top of its parent's drawing order, so it is
            // drawn over overlapping siblings such as the icon.
            tvNotificationCount.bringToFront();
        }
        return convertView;
    }
}
