/*
 * Fills item_sign_in rows from the packet fields of each task. packetPoints is parsed as an
 * integer number of cents, so a null or non-numeric value throws while the row is being bound; a
 * value of "150" shows as +1.5元.
 */
package com.talretix.redpacket.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talretix.redpacket.R;
import com.talretix.redpacket.model.RedPacketInfo;
import com.talretix.redpacket.util.MoneyFormatUtil;

import java.util.List;

/**
 * Rows of sign-in tasks: icon (packetIcon), name (packetLabel), tip (packetFooter), reward
 * (packetPoints, cents) and whether it can be done today (dateDiff 0, or remaining 1).
 */
public class SignInAdapter extends ListAdapter<RedPacketInfo> {

    public SignInAdapter(Context context, List<RedPacketInfo> tasks) {
        super(context, tasks, R.layout.item_sign_in);
    }

    @Override
    protected void bind(View row, RedPacketInfo task, int position) {
        Glide.with(context).load(task.getPacketIcon()).placeholder(R.mipmap.ic_launcher)
                .into((ImageView) row.findViewById(R.id.img_icon));
        ((TextView) row.findViewById(R.id.tv_name)).setText(task.getPacketLabel());
        ((TextView) row.findViewById(R.id.tv_desc)).setText(task.getPacketFooter());
        ((TextView) row.findViewById(R.id.tv_point)).setText(
                "+" + MoneyFormatUtil.formatCentsOneDecimal(Integer.parseInt(task.getPacketPoints())) + "元");
        // A row is due when dateDiff is exactly "0" or remaining is exactly 1. A null dateDiff or
        // "00" does not count as due, and neither does a remaining of 0 or 2.
        boolean due = "0".equals(task.getDateDiff()) || task.getRemaining() == 1;
        ((TextView) row.findViewById(R.id.tv_state)).setText(due ? "今日可领" : "未到时间");
    }
}
