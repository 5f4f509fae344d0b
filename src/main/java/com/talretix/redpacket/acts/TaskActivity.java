/*
 * Shows a four-column grid of reward entries built from two ad feeds and opens a detail screen
 * when one is tapped. onCreate wires the views, registers installReceiver, creates the shared
 * taskList and starts both loads. loadAdList appends type-1 entries from DevInit's list callback.
 * AdLoadTask polls AppConnect on a background thread and, through handler, puts type-2 entries at
 * the front of taskList. TaskAdapter reads taskList for both counting and binding, so every change
 * is followed by notifyDataSetChanged. installReceiver drops entries whose package a broadcast
 * names, and onDestroy unregisters it.
 */
package com.talretix.redpacket.acts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.waps.AdInfo;
import cn.waps.AppConnect;
import cn.waps.SDKUtils;

import com.bumptech.glide.Glide;
import com.dlnetwork.DevInit;
import com.dlnetwork.GetAdListListener;
import com.talretix.redpacket.R;
import com.talretix.redpacket.adapter.GridSpacingDecoration;
import com.talretix.redpacket.adapter.SwipeDragCallback;
import com.talretix.redpacket.model.RedPacketInfo;
import com.talretix.redpacket.util.MoneyFormatUtil;
import com.talretix.redpacket.views.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskActivity extends Activity {
 
    LinearLayout backLayout;
    TextView centerTitle;
    RecyclerView recycler;
 
    TextView rightText;
 
    ItemTouchHelper touchHelper;
    private TaskAdapter adapter;

    /**
     * Shared by both loaders, the adapter and the receiver. Type 1 marks DevInit entries and type
     * 2 marks AppConnect entries, and the click handler picks its extras by that type. It stays
     * null until onCreate creates it, which is why the receiver tests it for null.
     */
    private List<RedPacketInfo> taskList;

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper. It is used only through post, to run list merges and adapter refreshes from the
     * background task and the receiver on the UI thread; handleMessage adds nothing to the base
     * behaviour.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);
        backLayout = (LinearLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        centerTitle = (TextView) findViewById(R.id.tv_center);
        recycler = (RecyclerView) findViewById(R.id.recycler) ;
        rightText = (TextView) findViewById(R.id.tv_right);
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TaskActivity.this,TaskQdActivity.class);
                startActivity(intent);
            }
        });

        // The receiver listens for the custom action "com.talretix" and is unregistered in
        // onDestroy. It is registered here, before taskList is created, so onReceive has to allow
        // for a null list.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talretix");
        registerReceiver(installReceiver, intentFilter);


        // Must exist before setAdapter, since getItemCount reads its size on the first layout.
        taskList = new LinkedList<>();

        centerTitle.setText("应用红包");
        rightText.setText("签到红包");
        // Four columns laid out vertically; the decoration is given the same column count so its
        // spacing lines up with the grid.
        recycler.setLayoutManager(new GridLayoutManager(this,4, LinearLayoutManager.VERTICAL,false));
        recycler.addItemDecoration(new GridSpacingDecoration(4, 10, false));
        adapter = new TaskAdapter();
        recycler.setAdapter(adapter);
        // Gestures reach the adapter through SwipeDragCallback, but TaskAdapter turns swipe off
        // and ignores moves, so items stay where they are.
        touchHelper = new ItemTouchHelper(new SwipeDragCallback(adapter));
        touchHelper.attachToRecyclerView(recycler);
        // Both loads start at once and can finish in either order; whichever lands first,
        // AdLoadTask's entries end up ahead of those already in taskList.
        loadAdList();
        startAdLoad();
    }

    /**
     * Asks DevInit for its ad list and turns every Map element into a type-1 RedPacketInfo by
     * copying the keys it knows; unknown keys are skipped. Values pass through String.valueOf, so
     * a null value is stored as the text "null". Entries are appended to taskList, and the adapter
     * is refreshed once after the whole list, even when it is empty. A failed request leaves the
     * list unchanged.
     */
    private void loadAdList(){
        DevInit.getList(this, 1, 30, new GetAdListListener()
        {
            public void getAdListSucceeded(List list){
                if (list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        Log.i("adList"+i,list.get(i).toString());
                        // Only Map elements are read; any other element is logged and skipped.
                        if ((list.get(i) instanceof Map)) {
                            RedPacketInfo adListBean = new RedPacketInfo();
                            adListBean.setType(1);
                            // Running point sum for this entry, shared by the number and tasks
                            // branches below.
                            int totalPoints = 0;
                            // 利用for循环遍历
                            for (Object entry : (((Map) list.get(i))).entrySet()) {
                                // Map.entrySet 返回映射中包含的映射关系的 Set视图。
                                Object key = ((Map.Entry) entry).getKey();
                                Object value = ((Map.Entry) entry).getValue();
                                if (String.valueOf(key).equals("icon")){
                                    adListBean.setIcon(String.valueOf(value));
                                }else if (String.valueOf(key).equals("text")){
                                    adListBean.setText(String.valueOf(value));
                                }else if (String.valueOf(key).equals("pack_name")){
                                    adListBean.setPackName(String.valueOf(value));
                                }else if (String.valueOf(key).equals("description")){
                                    adListBean.setDescription(String.valueOf(value));
                                }else if (String.valueOf(key).equals("name")){
                                    adListBean.setName(String.valueOf(value));
                                }else if (String.valueOf(key).equals("task_count")){
                                    adListBean.setTaskCount(String.valueOf(value));
                                }else if (String.valueOf(key).equals("number")){
                                    // totalPoints adds up this entry's "number" value and the step_rmb
                                    // of every task, and both branches store the running sum. The
                                    // final total is therefore the same whichever key the map
                                    // gives first. With "number"=100 and steps 20 and 30,
                                    // totalPoints ends at 150.
                                    totalPoints = Integer.parseInt(String.valueOf(value)) + totalPoints;
                                    // The raw string is also kept as the entry's number, which the
                                    // grid label later parses as an int.
                                    adListBean.setNumber(String.valueOf(value));
                                    adListBean.setTotalPoints(totalPoints);
                                }else if (String.valueOf(key).equals("ver")){
                                    adListBean.setVer(String.valueOf(value));
                                }else if (String.valueOf(key).equals("size")){
                                    adListBean.setSize(String.valueOf(value));
                                }else if (String.valueOf(key).equals("tasks")){
                                    adListBean.setTasks(String.valueOf(value));
                                    try {
                                        // The tasks value is parsed as a JSON array, and each
                                        // element must have name, step_rmb and delta. A missing
                                        // field throws JSONException, which skips setTotalPoints
                                        // in this branch.
                                        JSONArray array = new JSONArray(String.valueOf(value));
                                        if (array.length()>0){
                                            for (int n = 0;n < array.length(); n++){
                                                JSONObject jsonObject = array.getJSONObject(n);
                                                String name = jsonObject.getString("name");
                                                int step_rmb  = jsonObject.getInt("step_rmb");
                                                totalPoints +=step_rmb;
                                                String delta = jsonObject.getString("delta");
                                                Log.i("delta"+n,delta);
                                                // Only the first task's reward is kept as the
                                                // first-step value, so steps 20 and 30 give 20.
                                                if (n == 0){
                                                    adListBean.setFirstStepPoints(step_rmb);
                                                }
                                            }
                                            Log.i("zPoint",totalPoints+"");
                                            adListBean.setTotalPoints(totalPoints);
                                        }else {
                                            adListBean.setFirstStepPoints(0);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    Log.i("tasks",String.valueOf(value));
                                }else if (String.valueOf(key).equals("all_down_count")){
                                    adListBean.setAllDownCount(String.valueOf(value));
                                }else if (String.valueOf(key).equals("setup_tips")){
                                    adListBean.setSetupTips(String.valueOf(value));
                                }else if (String.valueOf(key).equals("thumbnail")){
                                    List thumbnaillist = new LinkedList();
                                    try {
                                        // Each array element is kept in its string form; on a
                                        // parse error no thumbnail list is stored for this entry.
                                        JSONArray array = new JSONArray(String.valueOf(value));
                                        for (int n = 0;n < array.length(); n++){
                                            thumbnaillist.add(array.get(n).toString());
                                        }
                                        adListBean.setThumbnails(thumbnaillist);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }else if (String.valueOf(key).equals("ad_type")){
                                    adListBean.setAdType(String.valueOf(value));
                                }
                            }
                            // An entry is added even when some keys were absent, so its fields may
                            // stay unset.
                            taskList.add(adListBean);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
            public void getAdListFailed(String error) {
            }
        });
    }
    /**
     * Runs the AppConnect polling off the main thread, with the activity as the task's context.
     */
    private void startAdLoad(){
        new AdLoadTask(this).execute();
    }
 
    @Override
    protected void onDestroy() {
        Log.i("TaskAct","onDestroy");
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(installReceiver);
        super.onDestroy();
    }

    /**
     * Polls AppConnect for its ad list in the background and hands the results to the UI thread.
     * The Boolean result is always null and no onPostExecute is defined, so all UI work goes
     * through handler.
     */
    private class AdLoadTask extends AsyncTask<Void, Void, Boolean> {

        Context context;
        List<AdInfo> adInfos;
        AdLoadTask(Context context){
            this.context = context;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            Log.i("ContentValues", "doInBackground");
            // i counts only the connected polls that returned no ads. Since the loop runs while i
            // is at most 10, at most eleven such polls are made, one second apart. No network, an
            // exception or a non-empty list each end the loop at once.
            int i = 0;
            for ( ; i <= 10; ){
                try {
                    // Connectivity is checked on every pass, so a connection lost during the
                    // retries ends polling with the toast.
                    if(new SDKUtils(context).isConnect()){
                        //有网络连接
                        adInfos = AppConnect.getInstance(context).getAdInfoList();
                        if (null != adInfos && !adInfos.isEmpty()) {
                            if (adInfos.size() > 0) {
                                // Built on the background thread and read afterwards only inside
                                // the posted runnable.
                                List<RedPacketInfo> newEntries = new LinkedList<>();
                                for (int j =0; j < adInfos.size(); j++){
                                    AdInfo info = adInfos.get(j);
                                    RedPacketInfo bean = new RedPacketInfo();
                                    // The icon is kept as a Bitmap rather than a URL, and
                                    // onBindViewHolder and the click handler both depend on that
                                    // for type 2.
                                    bean.setType(2);
                                    bean.setIconBitmap(info.getAdIcon());
                                    bean.setAdId(info.getAdId());
                                    bean.setPackName(info.getAdPackage());
                                    bean.setNumber(info.getAdPoints()+"");
                                    bean.setFirstStepPoints(info.getAdPoints());
                                    // The first step equals the ad's points and the total is twice
                                    // them, so adPoints 50 gives a first step of 50 and a total of
                                    // 100.
                                    bean.setTotalPoints(info.getAdPoints()+info.getAdPoints());
                                    bean.setSetupTips(info.getAdText());
                                    bean.setName(info.getAdName());
                                    bean.setDescription(info.getDescription());
                                    bean.setSize(info.getFilesize());

                                    // Only a non-empty URL array yields a thumbnail list;
                                    // otherwise setThumbnails is not called for this bean.
                                    if (info.getImageUrls().length > 0){
                                        List thumbnaillist = new LinkedList();
                                        for (int m = 0;m < info.getImageUrls().length; m++){
                                            thumbnaillist.add(info.getImageUrls()[m].toString());
                                        }
                                        bean.setThumbnails(thumbnaillist);
                                    }
                                    newEntries.add(bean);
                                }

                                // Ads from this loader go in front of any type-1 entries already
                                // loaded. The merge runs on the UI thread, where the adapter and
                                // the receiver read taskList; the merged list is copied back into
                                // that same object.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Existing entries are appended after the new ones and the
                                        // combined order is copied back, so a list A, B with new
                                        // X, Y becomes X, Y, A, B.
                                        if (taskList.size()>0){
                                            for (int j = 0; j < taskList.size(); j++){
                                                newEntries.add(taskList.get(j));
                                            }
                                            taskList.clear();
                                            for (int j = 0; j < newEntries.size(); j++){
                                                taskList.add(newEntries.get(j));
                                            }
                                        }else {
                                            for (int j = 0; j < newEntries.size(); j++){
                                                taskList.add(newEntries.get(j));
                                            }
                                        }
                                    }
                                });
                            }

                            // Posted after the merge runnable on the same handler, so the refresh
                            // runs only once the list has changed.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                            // A non-empty list ends polling without the one-second pause.
                            break;
                        }
                        i++;
                    }else {
                        //没有网络连接
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context,"数据获取失败,请检查网络重新加载",Toast.LENGTH_LONG).show();
                            }
                        });
                        break;
                    }
                } catch (Exception e) {
                    Log.i("ContentValues", "InterruptedException");
                    e.printStackTrace();
                    break;
                }
                // The pause follows each pass that neither found ads nor left the loop. An
                // interrupt only cuts the pause short, and polling goes on.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.i("ContentValues", "InterruptedException");
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
    /**
     * Binds taskList to the grid with a single view type. It plugs into SwipeDragCallback but
     * turns off swipe and does nothing on move or dismiss, so only the loaders and the receiver
     * change the list order.
     */
    private class TaskAdapter extends SwipeDragCallback.ItemTouchAdapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.task_adapter2, parent, false)) {
            };
        }

        @Override
        protected boolean isSwipeEnabled() {
            return false;
        }

        @Override
        public void onItemMove(int fromPosition, int toPosition) {

        }

        @Override
        public void onItemDismiss(int position) {
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            CircleImageView icon = (CircleImageView)holder.itemView.findViewById(R.id.icon);
            TextView tv_name = (TextView)holder.itemView.findViewById(R.id.tv_name);

            // A DevInit entry's icon loads from its URL and an AppConnect entry's from its stored
            // Bitmap. When neither is set, the launcher icon is used.
            if(!TextUtils.isEmpty(taskList.get(position).getIcon())) {
                Glide.with(TaskActivity.this).load(taskList.get(position).getIcon()).into(icon);
            }else {
                if (taskList.get(position).getIconBitmap() != null){
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    taskList.get(position).getIconBitmap().compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] bitmapByte =  baos.toByteArray();
                    icon.setImageBitmap(taskList.get(position).getIconBitmap());
                }
                else {
                    Glide.with(TaskActivity.this).load(R.mipmap.ic_launcher).crossFade(1000).into(icon);
                }
            }
            // getNumber is parsed as an int before MoneyFormatUtil.formatCentsOneDecimal formats
            // it, so the stored value must be a decimal integer string. The result is shown with a
            // leading plus sign.
            tv_name.setText("+"+ MoneyFormatUtil.formatCentsOneDecimal(Integer.parseInt(taskList.get(position).getNumber()))+"元");

            // Consuming the long press stops it from also firing the click listener below.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {  //长按监听
                @Override
                public boolean onLongClick(View view) {
                    return true;
                }
            });

            //点击跳转到
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    // position is the index captured at bind time. Both types open
                    // TaskDetailActivity with much the same extras, and the type extra tells that
                    // screen whether to use the icon URL or the IconBit bytes.
                    if (taskList.get(position).getType() == 1){
                        intent = new Intent(TaskActivity.this,TaskDetailActivity.class);
                        intent.putExtra("type",1);
                        intent.putExtra("taskIcon", taskList.get(position).getIcon());
                        intent.putExtra("taskId", taskList.get(position).getAdId());
                        intent.putExtra("taskName", taskList.get(position).getName());
                        intent.putExtra("taskSize", taskList.get(position).getSize());
                        intent.putExtra("taskTip", taskList.get(position).getSetupTips());

                        intent.putExtra("taskDes", taskList.get(position).getDescription());
                        intent.putExtra("pack_name", taskList.get(position).getPackName());

                        intent.putExtra("taskPoint", taskList.get(position).getNumber());

                        intent.putExtra("taskPoint1", taskList.get(position).getFirstStepPoints());
                        intent.putExtra("taskPoint2", taskList.get(position).getTotalPoints());


                        // Only the first two thumbnails are forwarded, as thumbnail1 and
                        // thumbnail2; any later ones are dropped.
                        if (taskList.get(position).getThumbnails().size()>0){
                            for (int i = 0; i < taskList.get(position).getThumbnails().size(); i++) {
                                if (i == 0){
                                    intent.putExtra("thumbnail1",(String) taskList.get(position).getThumbnails().get(i));
                                }
                                if (i == 1){
                                    intent.putExtra("thumbnail2",(String) taskList.get(position).getThumbnails().get(i));
                                }
                            }
                        }
                        startActivity(intent);
                    }else if (taskList.get(position).getType() == 2){
                        intent = new Intent(TaskActivity.this,TaskDetailActivity.class);
                        intent.putExtra("type",2);
                        intent.putExtra("taskIcon", taskList.get(position).getIcon());

                        // A type-2 icon exists only as a Bitmap, so it is sent as PNG bytes at
                        // full quality under IconBit.
                        Bitmap bmp = taskList.get(position).getIconBitmap();
                        //一个Bitmap对象转成byte[]：
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        byte[] bitmapByte =  baos.toByteArray();
                        intent.putExtra("IconBit",bitmapByte);
                        intent.putExtra("taskId", taskList.get(position).getAdId());
                        intent.putExtra("taskName", taskList.get(position).getName());
                        intent.putExtra("taskSize", taskList.get(position).getSize());
                        intent.putExtra("taskTip", taskList.get(position).getSetupTips());
                        intent.putExtra("taskDes", taskList.get(position).getDescription());
                        intent.putExtra("pack_name", taskList.get(position).getPackName());
                        intent.putExtra("taskPoint", taskList.get(position).getNumber());

                        intent.putExtra("taskPoint1", taskList.get(position).getFirstStepPoints());
                        intent.putExtra("taskPoint2", taskList.get(position).getTotalPoints());

                        if (taskList.get(position).getThumbnails().size()>0){
                            for (int i = 0; i < taskList.get(position).getThumbnails().size(); i++) {
                                if (i == 0){
                                    intent.putExtra("thumbnail1",(String) taskList.get(position).getThumbnails().get(i));
                                }
                                if (i == 1){
                                    intent.putExtra("thumbnail2",(String) taskList.get(position).getThumbnails().get(i));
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
            // Reads the shared list directly, so any code that changes taskList must call
            // notifyDataSetChanged before the next layout.
            return taskList.size();
        }
    }

    /**
     * Removes type-1 entries whose package matches "pname" when a "com.talretix" broadcast with type 1
     * arrives. Other types are ignored.
     */
    private BroadcastReceiver installReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive( Context context , Intent intent ) {
            String action = intent.getAction();
            if ( action.equals( "com.talretix") )
            {
                // A missing type extra reads as 0 and is ignored. Matching compares the whole
                // package string against the entries of either loader type.
                String packageName = intent.getStringExtra( "pname" ) ;
                int type = intent.getIntExtra("type",0);
                if (type == 1){
                    if (!TextUtils.isEmpty(packageName) && taskList!=null && taskList.size() > 0){
                        for (int i = 0; i < taskList.size(); i++){
                            if(!TextUtils.isEmpty(taskList.get(i).getPackName())){
                                if(taskList.get(i).getPackName().equals(packageName) ){
                                    // Stepping i back after the removal makes the next element,
                                    // now moved into slot i, get checked too, so every entry with
                                    // that package is removed.
                                    taskList.remove(i);
                                    i--;
                                    // One refresh is posted for each removed entry.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }
        }

    };

}
