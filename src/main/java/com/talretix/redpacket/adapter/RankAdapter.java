/*
 * Fills item_rank rows for the ranking that follows the top three, loading each avatar with Glide.
 */
package com.talretix.redpacket.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talretix.redpacket.R;
import com.talretix.redpacket.model.IconItem;
import com.talretix.redpacket.util.MoneyFormatUtil;

import java.util.List;

/** The ranking below the top three: places 4, 5, ... with avatar, name and balance. */
public class RankAdapter extends ListAdapter<IconItem> {

    public RankAdapter(Context context, List<IconItem> items) {
        super(context, items, R.layout.item_rank);
    }

    @Override
    protected void bind(View row, IconItem item, int position) {
        ((TextView) row.findViewById(R.id.tv_rank)).setText(String.valueOf(position + 4));
        // The launcher icon stays in the avatar view until the picture has loaded.
        Glide.with(context).load(item.getIcon()).placeholder(R.mipmap.ic_launcher)
                .into((ImageView) row.findViewById(R.id.img_icon));
        ((TextView) row.findViewById(R.id.tv_name)).setText(item.getName());
        ((TextView) row.findViewById(R.id.tv_point)).setText(MoneyFormatUtil.formatCentsAsYuan(item.getAmount()) + "元");
    }
}
