package com.talretix.redpacket.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talretix.redpacket.R;
import com.talretix.redpacket.model.TaskInfo;
import com.talretix.redpacket.util.MoneyFormatUtil;

import java.util.List;

/** Income records: what for, when, and the signed amount in yuan. */
public class EarnDetailAdapter extends BaseAdapter {

    private final Context context;
    private final List<TaskInfo> records;

    public EarnDetailAdapter(Context context, List<TaskInfo> records) {
        this.context = context;
        this.records = records;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_earn_detail, parent, false);
        }
        TaskInfo record = records.get(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(record.getTitle());
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(record.getTime());
        String sign = record.getAmount() >= 0 ? "+" : "";
        ((TextView) convertView.findViewById(R.id.tv_point)).setText(sign + MoneyFormatUtil.formatCentsAsYuan(record.getAmount()) + "元");
        return convertView;
    }
}
