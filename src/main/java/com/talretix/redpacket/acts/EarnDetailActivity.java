/*
 * Shows a paged list of income records: onCreate asks for page 0, and each time the scroll view
 * reports the bottom, onBottomReached asks for the next page. Replies come back on the handler,
 * which parses each JSON reply into TaskInfo items and appends them to the list the adapter
 * shares, so pages build up one below another. The requested flag gates paging, and hasMore stops
 * it once a reply brings an empty array. The tip view appears only when the first page is empty.
 */
package com.talretix.redpacket.acts;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talretix.redpacket.MyApplication;
import com.talretix.redpacket.R;
import com.talretix.redpacket.adapter.EarnDetailAdapter;
import com.talretix.redpacket.model.TaskInfo;
import com.talretix.redpacket.util.Md5Util;
import com.talretix.redpacket.util.RedPacketApi;
import com.talretix.redpacket.views.MyListView;
import com.talretix.redpacket.views.MyScrollView;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EarnDetailActivity extends Activity implements MyScrollView.OnScrollToBottomListener,MyScrollView.OnScrollChangedListener{

    LinearLayout backLayout;
    TextView centerTitle;
    TextView rightText;
    TextView tipText;

    /**
     * The same list instance is given to the adapter, so rows are appended in place and the
     * adapter is notified; the list is never replaced.
     */
    private List<TaskInfo> earnItems;
    private EarnDetailAdapter adapter;

    private MyListView listView;
    private MyScrollView scrollView;

    /**
     * Zero-based page number sent with each request. It is advanced before a paging request is
     * sent, so the first bottom reach asks for page 1.
     */
    private int pageIndex = 0;
    /**
     * onBottomReached pages only while this is true. It is cleared as a paging request goes out
     * and set again whenever a 1008 reply is handled.
     */
    private boolean requested = false;
    /**
     * Turns false when a reply's rlt_content is empty. After that no paging request can be sent,
     * so it stays false for the life of the screen.
     */
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earn_detail);

        backLayout = (LinearLayout)findViewById(R.id.back);
        backLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                EarnDetailActivity.this.finish();
            }
        });
        centerTitle = (TextView)findViewById(R.id.tv_center);
        rightText   = (TextView)findViewById(R.id.tv_right);
        tipText = (TextView)findViewById(R.id.tv_ts);

        centerTitle.setText("收入明细");
        rightText.setVisibility(View.GONE);

        scrollView = (MyScrollView) findViewById(R.id.scrollview);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setScrollViewListener(this);
        scrollView.setOnScrollToBottomListener(this);

        earnItems = new LinkedList<>();
        listView = (MyListView)findViewById(R.id.listview);
        adapter = new EarnDetailAdapter(this,earnItems);
        listView.setAdapter(adapter);

        // The clock is shifted by the stored timedelay offset and then divided by 100; for
        // example, 5,000 ms plus a delay of 300 gives "53". The signature is the MD5 of that
        // string with a fixed suffix.
        String timestamp = String.valueOf((System.currentTimeMillis() + MyApplication.getLong("timedelay"))/100);
        String signed = Md5Util.md5(timestamp+"SIGN_SALT_PLACEHOLDER");
        String userid = MyApplication.getString("id");

        // 1008 is the code that the handler's switch matches on msg.arg1.
        RedPacketApi.getInstance().getDetailList(handler,1008,userid,timestamp,signed,pageIndex);
        requested = true;
    }


    @Override
    public void onScrolled(View scrollView, int l, int t, int oldl, int oldt) {

    }

    @Override
    public void onBottomReached(boolean isBottom) {

        // Paging needs all three conditions: the bottom is reached, the gate is open, and the last
        // reply was not empty.
        if(isBottom && requested && hasMore){
            requested = false;
            // Incremented before the request, so after page 0 this sends page 1.
            pageIndex ++;

            String timestamp = String.valueOf((System.currentTimeMillis() + MyApplication.getLong("timedelay"))/100);
            String signed = Md5Util.md5(timestamp+"SIGN_SALT_PLACEHOLDER");
            String userid = MyApplication.getString("id");

            RedPacketApi.getInstance().getDetailList(handler,1008,userid,timestamp,signed,pageIndex);
        }
    }

    /**
     * Created with no Looper argument while the Activity is being built, so it runs on the main
     * thread and may update views directly.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.arg1){
                case 1008: //收入明细列表
                    // The gate reopens before the reply is checked, so an empty, failed or
                    // malformed reply does not block later paging.
                    requested = true;

                    if(!TextUtils.isEmpty((String)msg.obj)){

                        try{
                            JSONObject response = new JSONObject((String) msg.obj);
                            // A missing rlt_flag or rlt_msg key throws JSONException, which skips
                            // the whole reply and only prints a stack trace.
                            int rltFlag = response.getInt("rlt_flag");
                            String errorMsg = response.getString("rlt_msg");

                            if(rltFlag == 1){
                                JSONArray array = response.getJSONArray("rlt_content");
                                if(array.length()>0){
                                    hasMore = true;
                                    for(int i=0;i<array.length();i++){
                                        JSONObject jsonObject = array.getJSONObject(i);
                                        TaskInfo info = new TaskInfo();

                                        // Items whose parse returns false are dropped silently, so
                                        // a page can add fewer rows than the array holds.
                                        if(info.parse(jsonObject)){
                                            earnItems.add(info);
                                        }
                                    }
                                    adapter.notifyDataSetChanged();
                                }else{//没有更多记录
                                    hasMore = false;
                                    // Only an empty first page shows the tip; an empty later page
                                    // just stops paging and keeps the rows already shown.
                                    if(pageIndex == 0){
                                        tipText.setVisibility(View.VISIBLE);
                                    }
                                }

                            }else{
                                if(!TextUtils.isEmpty(errorMsg)){
                                    Toast.makeText(EarnDetailActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                                }
                            }

                        }catch (JSONException e){
                            e.printStackTrace();
                        }

                    }else{
                        // A null or empty reply body is treated as a network failure.
                        Toast.makeText(EarnDetailActivity.this, "网络连接存在问题", Toast.LENGTH_SHORT).show();
                    }

                    break;
            }
        }
    };

}
