package com.talretix.redpacket.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talretix.redpacket.R;
import com.talretix.redpacket.model.IconItem;
import com.talretix.redpacket.util.MoneyFormatUtil;

import java.util.List;

/** The ranking below the top three: places 4, 5, ... with avatar, name and balance. */
public class RankAdapter extends BaseAdapter {

    private final Context context;
    private final List<IconItem> items;

    public RankAdapter(Context context, List<IconItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_rank, parent, false);
        }
        IconItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.tv_rank)).setText(String.valueOf(position + 4));
        Glide.with(context).load(item.getIcon()).placeholder(R.mipmap.ic_launcher)
                .into((ImageView) convertView.findViewById(R.id.img_icon));
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(item.getName());
        ((TextView) convertView.findViewById(R.id.tv_point)).setText(MoneyFormatUtil.formatCentsAsYuan(item.getAmount()) + "元");
        return convertView;
    }
}
