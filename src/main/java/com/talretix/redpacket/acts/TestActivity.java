/*
 * Shows app tasks in a four-column grid and opens TaskDetailActivity for a tapped task; the
 * header's right button opens TaskQdActivity. onCreate wires the views, attaches an
 * ItemTouchHelper, initialises TaskManager and calls loadTasks once. loadTasks parses the JSON
 * array response into RedPacketInfo rows appended to taskList. It then posts message 111 so that
 * handler refreshes TaskAdapter, which reads the same list. Several row fields are fixed values
 * set in loadTasks rather than read from the response.
 */
package com.talretix.redpacket.acts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talretix.redpacket.R;
import com.talretix.redpacket.adapter.GridSpacingDecoration;
import com.talretix.redpacket.adapter.SwipeDragCallback;
import com.talretix.redpacket.freewall.Task;
import com.talretix.redpacket.freewall.TaskCallback;
import com.talretix.redpacket.freewall.TaskManager;
import com.talretix.redpacket.model.RedPacketInfo;
import com.talretix.redpacket.util.MoneyFormatUtil;
import com.talretix.redpacket.views.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestActivity extends Activity {
    LinearLayout backLayout;
    ItemTouchHelper itemTouchHelper;
    /**
     * loadTasks appends to this list and TaskAdapter reads it through the outer instance; nothing
     * clears it.
     */
    private List<RedPacketInfo> taskList;
    TextView titleView, rightView;
    RecyclerView recyclerView;
    private TaskAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        backLayout = (LinearLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.tv_center);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        rightView = (TextView) findViewById(R.id.tv_right);
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TestActivity.this, TaskQdActivity.class);
                startActivity(intent);
            }
        });
        taskList = new LinkedList<>();
        titleView.setText("应用红包");
        rightView.setText("签到红包");
        // The grid uses four columns, the same column count given to GridSpacingDecoration.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4, OrientationHelper.VERTICAL, false));
        recyclerView.addItemDecoration(new GridSpacingDecoration(4, 10, false));
        adapter = new TaskAdapter();
        recyclerView.setAdapter(adapter);

        // The callback is built from the adapter, whose isSwipeEnabled returns false and whose
        // move and dismiss hooks do nothing, so no gesture changes taskList.
        itemTouchHelper = new ItemTouchHelper(new SwipeDragCallback(adapter));
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // This must run before the fetchTaskList call in loadTasks.
        TaskManager.init(this, "1", "1001", "2.1");

        // loadTasks is called only here, so the list is loaded once per activity creation and not
        // on resume.
        loadTasks();
    }

    private void loadTasks() {
        TaskManager.fetchTaskList(TestActivity.this, new TaskCallback() {
            @Override
            public void onTaskList(List<Task> tasks) {

            }

            @Override
            public void onSuccess(String response) {
                // A null or empty response is skipped, with no log and no refresh.
                if (!TextUtils.isEmpty(response)) {
                    Log.i("result", response);
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        // An empty array adds no rows and sends no refresh message.
                        if (jsonArray.length() > 0) {
                            RedPacketInfo info = null;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                info = new RedPacketInfo();
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // getJSONObject, getInt, getDouble and getString throw
                                // JSONException for a missing or mistyped key. The catch sits
                                // outside the loop, so parsing stops at that element: earlier rows
                                // stay in taskList, but message 111 is not sent.
                                JSONObject packageObject = jsonObject.getJSONObject("package");
                                info.setPlaySeconds(jsonObject.getInt("play_sec"));
                                // price is read as a decimal and stored as whole cents in a
                                // string: 1.25 becomes Math.round(125.0) = 125, stored as "125",
                                // and 0.333 becomes 33.
                                info.setPacketPoints(String.valueOf((int) Math.round(jsonObject.getDouble("price") * 100)));
                                info.setPacketId(jsonObject.getString("package_id"));
                                info.setPacketIcon(packageObject.getString("app_icon"));
                                info.setPacketLabel(packageObject.getString("name"));
                                info.setPacketDescription(packageObject.getString("app_desc"));
                                info.setPacketPackage(packageObject.getString("package_name"));
                                info.setAppUrl(packageObject.getString("app_url"));
                                // Size, tip, received, total and source are fixed here, not read
                                // from the response. A source of 3 is what the click handler
                                // requires to open the detail screen.
                                info.setPacketTitle("3.3M");
                                info.setPacketFooter("试玩3分钟");
                                info.setReceived(100);
                                info.setTotal(500);
                                info.setSource(3);
                                // Each row gets the same two screenshot URLs, which the click
                                // handler passes on as thumbnail1 and thumbnail2.
                                List<String> items = new LinkedList<>();
                                items.add("http://pp.myapp.com/ma_pic2/0/shot_6240_1_1504577007/550");
                                items.add("http://pp.myapp.com/ma_pic2/0/shot_6240_2_1504577007/550");
                                info.setItems(items);
                                taskList.add(info);
                            }
                            // The refresh goes through handler, which was created with the
                            // activity on the main thread. So notifyDataSetChanged runs there
                            // whichever thread delivers onSuccess.
                            handler.sendEmptyMessage(111);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onError(String response) {
                // Errors are only logged, and the grid keeps whatever it already shows.
                Log.i("result", response);
            }
        });
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message 111 triggers a refresh; any other message is ignored.
            if (msg.what == 111) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Binds taskList rows into the grid. As an inner class it reads the activity's taskList
     * directly, so getItemCount tracks every append.
     */
    private class TaskAdapter extends SwipeDragCallback.ItemTouchAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup
                                                                  parent, int viewType) {
            // ViewHolder is abstract, so an empty anonymous subclass is used and every child view
            // is looked up in onBindViewHolder.
            return new RecyclerView.ViewHolder(LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.task_adapter2, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            CircleImageView icon = (CircleImageView) holder.itemView.findViewById(R.id.icon);
            TextView tvName = (TextView) holder.itemView.findViewById(R.id.tv_name);
            // The icon comes from the icon URL through Glide when that is non-empty, otherwise
            // from the row's bitmap, otherwise from the launcher icon with a 1000 ms cross-fade.
            // Rows from loadTasks always set app_icon, so they take the first branch unless it is
            // an empty string.
            if (!TextUtils.isEmpty(taskList.get(position).getPacketIcon())) {
                Glide.with(TestActivity.this).load(taskList.get(position).getPacketIcon()).into(icon);
            } else {
                if (taskList.get(position).getPacketImage() != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    taskList.get(position).getPacketImage().compress(Bitmap.CompressFormat.PNG,100, baos);
                    baos.toByteArray();
                    icon.setImageBitmap(taskList.get(position).getPacketImage());
                } else {
                    Glide.with(TestActivity.this).load(R.mipmap.ic_launcher).crossFade(1000).into(icon);
                }
            }
            // Packet points hold the price in cents as a string. A non-numeric value throws
            // NumberFormatException.
            int score = Integer.parseInt(taskList.get(position).getPacketPoints());
            tvName.setText("+" + MoneyFormatUtil.formatCentsOneDecimal(score) + "元");

            // Returning true consumes the long press, so it does not go on to fire the click
            // listener.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    return true;
                }
            });
            // The handler uses the position captured when this row was bound.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only rows with source 3 open the detail screen. Every row built in loadTasks
                    // sets source 3.
                    if (taskList.get(position).getSource() == 3) {
                        // The detail screen receives each field under its own key: taskPoint is
                        // the cent string, taskPoint1 and taskPoint2 are the fixed 100 and 500,
                        // and tasktime is play_sec.
                        Intent intent = new Intent(TestActivity.this, TaskDetailActivity.class);
                        intent.putExtra("type", 3);
                        intent.putExtra("taskIcon", taskList.get(position).getPacketIcon());
                        intent.putExtra("taskId", taskList.get(position).getPacketId());
                        intent.putExtra("tasktime", taskList.get(position).getPlaySeconds());
                        intent.putExtra("url", taskList.get(position).getAppUrl());
                        intent.putExtra("taskName", taskList.get(position).getPacketLabel());
                        intent.putExtra("taskSize", taskList.get(position).getPacketTitle());
                        intent.putExtra("taskTip", taskList.get(position).getPacketFooter());
                        intent.putExtra("taskDes", taskList.get(position).getPacketDescription());
                        intent.putExtra("pack_name", taskList.get(position).getPacketPackage());
                        intent.putExtra("taskPoint", taskList.get(position).getPacketPoints());
                        intent.putExtra("taskPoint1", taskList.get(position).getReceived());
                        intent.putExtra("taskPoint2", taskList.get(position).getTotal());
                        // Only the first two items are passed, as thumbnail1 and thumbnail2. An
                        // empty list passes neither, and any third item is ignored.
                        if (taskList.get(position).getItems().size() > 0) {
                            for (int i = 0; i < taskList.get(position).getItems().size(); i++) {
                                if (i == 0) {
                                    intent.putExtra("thumbnail1", taskList.get(position).getItems().get(i));
                                }
                                if (i == 1) {
                                    intent.putExtra("thumbnail2", taskList.get(position).getItems().get(i));

                                }
                            }
                        }
                        startActivity(intent);
                    }

                }
            });
        }

        @Override
        public int getItemCount() {
            return taskList.size();
        }

        @Override
        protected boolean isSwipeEnabled() {
            // Turns swiping off for the SwipeDragCallback built from this adapter.
            return false;
        }


        @Override
        public void onItemMove(int fromPosition, int toPosition) {

        }

        @Override
        public void onItemDismiss(int position) {

        }


    }
}
