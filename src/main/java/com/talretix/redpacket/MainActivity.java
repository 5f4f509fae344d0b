/*
 * Shows the signed-in user's stored WeChat name, avatar and balance, and routes the five buttons
 * to other screens. onCreate starts a share-info request, and the reply comes back to the handler
 * with 1012 in msg.arg1 and the JSON text in msg.obj. A reply with code 0 fills shareOffer. The
 * share and invite buttons depend on that field: until such a reply has arrived they only show a
 * network toast. Once it has arrived, they copy its fields into the extras of Tip2Activity or
 * Tip1Activity. The balance is reread from preferences in every onResume, so a value stored while
 * another screen was open shows on return.
 */
package com.talretix.redpacket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.talretix.redpacket.acts.ExchangeActivity;
import com.talretix.redpacket.acts.PaiHangActivity;
import com.talretix.redpacket.acts.Task2Activity;
import com.talretix.redpacket.acts.Tip1Activity;
import com.talretix.redpacket.acts.Tip2Activity;
import com.talretix.redpacket.util.MoneyFormatUtil;
import com.talretix.redpacket.util.RedPacketApi;
import com.talretix.redpacket.views.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen after sign-in: the user's WeChat name, avatar and balance, and the ways into
 * the app tasks, the withdrawal, the ranking and the share red packet.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Balance text, found in onCreate and rewritten on every onResume.
     */
    TextView pointsView;
    /**
     * Data object of the last share-info reply whose code was 0; null until then, and the share
     * and invite buttons refuse to open while it is null.
     */
    private JSONObject shareOffer;

    /**
     * Runs on the thread that created the activity; only messages whose arg1 is 1012 are handled
     * and all others are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.arg1 == 1012) {
                // TextUtils.isEmpty treats both a null and an empty reply body as a failed
                // request.
                if (TextUtils.isEmpty((String) msg.obj)) {
                    Toast.makeText(MainActivity.this, "网络连接存在问题", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONObject obj = new JSONObject((String) msg.obj);
                    // A non-zero code leaves shareOffer as it was, so an earlier offer stays
                    // usable; a malformed reply only prints the stack trace.
                    if (obj.getInt("code") == 0) {
                        shareOffer = obj.getJSONObject("data");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.back).setVisibility(View.GONE);
        findViewById(R.id.tv_right).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tv_center)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.tv_name)).setText(MyApplication.getString("wxname"));
        // The launcher icon shows in the avatar view until the stored avatar url has loaded.
        Glide.with(this).load(MyApplication.getString("wxtxurl")).placeholder(R.mipmap.ic_launcher)
                .into((CircleImageView) findViewById(R.id.img_tou));
        pointsView = (TextView) findViewById(R.id.tv_point);
        int[] buttons = {R.id.tv_task, R.id.tv_exchange, R.id.tv_rank, R.id.tv_share, R.id.tv_invite};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
        // Passes 1012, the same value the handler checks in msg.arg1.
        RedPacketApi.getInstance().getShareInfo(handler, 1012);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // user_score_u holds cents, so a stored 1250 shows as 12.50; a key never written reads 0
        // and shows 0.00.
        pointsView.setText(MoneyFormatUtil.formatCentsAsYuan(MyApplication.getInt("user_score_u")));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_task:
                startActivity(new Intent(this, Task2Activity.class));
                break;
            case R.id.tv_exchange:
                startActivity(new Intent(this, ExchangeActivity.class));
                break;
            case R.id.tv_rank:
                startActivity(new Intent(this, PaiHangActivity.class));
                break;
            // Share and invite take the same path, and only the target screen differs:
            // Tip2Activity for share, Tip1Activity for invite.
            case R.id.tv_share:
            case R.id.tv_invite:
                if (shareOffer == null) {
                    Toast.makeText(this, "网络连接存在问题", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(this, v.getId() == R.id.tv_share ? Tip2Activity.class : Tip1Activity.class);
                // A missing id becomes -1 and a missing hb_num becomes 0; optString turns missing
                // text fields into empty strings, so the next screen never receives null for them.
                intent.putExtra("id", shareOffer.optInt("id", -1));
                intent.putExtra("hb_num", shareOffer.optInt("hb_num"));
                intent.putExtra("share_title", shareOffer.optString("share_title"));
                intent.putExtra("share_des", shareOffer.optString("share_des"));
                intent.putExtra("share_pic", shareOffer.optString("share_pic"));
                intent.putExtra("share_url", shareOffer.optString("share_url"));
                intent.putExtra("download_url", shareOffer.optString("download_url"));
                intent.putExtra("wxname", MyApplication.getString("wxname"));
                startActivity(intent);
                break;
        }
    }
}
