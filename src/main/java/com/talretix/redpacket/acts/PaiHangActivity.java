/*
 * Shows the current ranking from a JSON array cached under "paihang" and makes no network request.
 * loadRanking splits the entries: the first three fill fixed header slots and the rest feed the
 * list adapter. showTopThree then fills only the slots that have data. Because the others list is
 * the one the adapter was built with, the single notifyDataSetChanged at the end is enough to show
 * the rows.
 */
package com.talretix.redpacket.acts;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talretix.redpacket.MyApplication;
import com.talretix.redpacket.R;
import com.talretix.redpacket.adapter.RankAdapter;
import com.talretix.redpacket.model.IconItem;
import com.talretix.redpacket.util.MoneyFormatUtil;
import com.talretix.redpacket.views.CircleImageView;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaiHangActivity extends Activity {

    LinearLayout backLayout;
    TextView centerTitle;
    TextView rightText;

    CircleImageView firstAvatar,secondAvatar,thirdAvatar;
    TextView firstName,secondName,thirdName;
    TextView firstPoints,secondPoints,thirdPoints;

    /**
     * Holds at most three entries, in array order; index 0 is shown in the first slot.
     */
    private List<IconItem> topThree;
    /**
     * Shared with rankAdapter, so rows added here appear after the adapter is notified.
     */
    private List<IconItem> others;
    private ListView rankList;
    private RankAdapter rankAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pai_hang);

        backLayout = (LinearLayout)findViewById(R.id.back);
        backLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                PaiHangActivity.this.finish();
            }
        });

        centerTitle = (TextView)findViewById(R.id.tv_center);
        rightText   = (TextView)findViewById(R.id.tv_right);

        firstAvatar = (CircleImageView)findViewById(R.id.icon1);
        secondAvatar = (CircleImageView)findViewById(R.id.icon2);
        thirdAvatar = (CircleImageView)findViewById(R.id.icon3);

        firstName   = (TextView)findViewById(R.id.tv_name1);
        firstPoints = (TextView)findViewById(R.id.tv_point1);

        secondName   = (TextView)findViewById(R.id.tv_name2);
        secondPoints = (TextView)findViewById(R.id.tv_point2);

        thirdName   = (TextView)findViewById(R.id.tv_name3);
        thirdPoints = (TextView)findViewById(R.id.tv_point3);

        topThree = new LinkedList<>();
        others = new LinkedList<>();

        centerTitle.setText("本期排行榜");
        rightText.setVisibility(View.GONE);
        rankList = (ListView)findViewById(R.id.listView);
        rankAdapter = new RankAdapter(this,others);
        rankList.setAdapter(rankAdapter);

        // Order matters: the lists must be filled before showTopThree reads topThree and notifies
        // the adapter.
        loadRanking();
        showTopThree();
    }
    /**
     * Keeps the array order as rank order. A missing or empty cache leaves both lists empty. A
     * JSONException on any entry stops the loop but keeps the entries already added. It runs once
     * from onCreate; a second call would append duplicates.
     */
    private void loadRanking(){
        if(!TextUtils.isEmpty(MyApplication.getString("paihang"))){
            try{
                JSONArray array = new JSONArray(MyApplication.getString("paihang"));
                if(array.length()>0){
                    for(int i=0;i<array.length();i++){
                        JSONObject object = array.getJSONObject(i);
                        IconItem item = new IconItem();
                        item.setIcon(object.getString("wxtxurl"));
                        item.setName(object.getString("wxname"));
                        item.setAmount(object.getInt("user_score_u"));

                        // For example, with 5 entries, indexes 0 to 2 go to the header and indexes
                        // 3 and 4 go to the list.
                        if(i<3){
                            topThree.add(item);
                        }else{
                            others.add(item);
                        }
                    }
                }
            }catch (JSONException e){

                e.printStackTrace();
            }
        }
    }
    /**
     * Each slot is filled only if that many entries exist, so with two entries the third slot
     * keeps its layout defaults. Glide shows the launcher icon until the avatar loads, and amounts
     * pass through formatCentsAsYuan with the 元 suffix added.
     */
    private void showTopThree(){
        if(topThree.size()>0){
            Glide.with(this).load(topThree.get(0).getIcon()).placeholder(R.mipmap.ic_launcher).into(firstAvatar);
            firstName.setText(topThree.get(0).getName());
            firstPoints.setText(MoneyFormatUtil.formatCentsAsYuan(topThree.get(0).getAmount())+"元");
        }
        if(topThree.size()>1){
            Glide.with(this).load(topThree.get(1).getIcon()).placeholder(R.mipmap.ic_launcher).into(secondAvatar);
            secondName.setText(topThree.get(1).getName());
            secondPoints.setText(MoneyFormatUtil.formatCentsAsYuan(topThree.get(1).getAmount())+"元");
        }
        if(topThree.size()>2){
            Glide.with(this).load(topThree.get(2).getIcon()).placeholder(R.mipmap.ic_launcher).into(thirdAvatar);
            thirdName.setText(topThree.get(2).getName());
            thirdPoints.setText(MoneyFormatUtil.formatCentsAsYuan(topThree.get(2).getAmount())+"元");

        }

        // Needed because others was filled after the adapter was attached.
        rankAdapter.notifyDataSetChanged();

    }
}
