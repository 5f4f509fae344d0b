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
import com.talretix.redpacket.model.RedPacketInfo;
import com.talretix.redpacket.util.MoneyFormatUtil;

import java.util.List;

/**
 * Rows of sign-in tasks: icon (packetName), name (packetLabel), tip (packetFooter), reward
 * (packetTag, cents) and whether it can be done today (date_diff 0 in tipText, or remaining 1).
 */
public class SignInAdapter extends BaseAdapter {

    private final Context context;
    private final List<RedPacketInfo> tasks;

    public SignInAdapter(Context context, List<RedPacketInfo> tasks) {
        this.context = context;
        this.tasks = tasks;
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public Object getItem(int position) {
        return tasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_sign_in, parent, false);
        }
        RedPacketInfo task = tasks.get(position);
        Glide.with(context).load(task.getPacketName()).placeholder(R.mipmap.ic_launcher)
                .into((ImageView) convertView.findViewById(R.id.img_icon));
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(task.getPacketLabel());
        ((TextView) convertView.findViewById(R.id.tv_desc)).setText(task.getPacketFooter());
        String reward = "";
        try {
            reward = "+" + MoneyFormatUtil.formatCentsOneDecimal(Integer.parseInt(task.getPacketTag())) + "元";
        } catch (NumberFormatException e) {
            // no reward shown for a task without a number
        }
        ((TextView) convertView.findViewById(R.id.tv_point)).setText(reward);
        boolean due = "0".equals(task.getTipText()) || task.getRemaining() == 1;
        ((TextView) convertView.findViewById(R.id.tv_state)).setText(due ? "今日可领" : "未到时间");
        return convertView;
    }
}
