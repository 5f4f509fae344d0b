/*
 * Binds each income record into an item_earn_detail row; the ListAdapter base inflates or reuses
 * the row before calling bind.
 */
package com.talretix.redpacket.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.talretix.redpacket.R;
import com.talretix.redpacket.model.TaskInfo;
import com.talretix.redpacket.util.MoneyFormatUtil;

import java.util.List;

/** Income records: what for, when, and the signed amount in yuan. */
public class EarnDetailAdapter extends ListAdapter<TaskInfo> {

    public EarnDetailAdapter(Context context, List<TaskInfo> records) {
        super(context, records, R.layout.item_earn_detail);
    }

    @Override
    protected void bind(View row, TaskInfo record, int position) {
        ((TextView) row.findViewById(R.id.tv_name)).setText(record.getTitle());
        ((TextView) row.findViewById(R.id.tv_time)).setText(record.getTime());
        String sign = record.getAmount() >= 0 ? "+" : "";
        ((TextView) row.findViewById(R.id.tv_point)).setText(sign + MoneyFormatUtil.formatCentsAsYuan(record.getAmount()) + "元");
    }
}
