/*
 * Lists the menus of one book, both units and tests, loaded from the local database and sorted by
 * begin page. Each row shows a progress ring and a lock icon. onCreate loads the book and its
 * menus first. A background thread then averages exercise completion per menu, writes the result
 * back to the database and refreshes the list on the UI thread. Rows at index 4 and after stay
 * locked until the book is both purchased and fully downloaded. A payment-success broadcast marks
 * the book purchased and offers the download, and the book's version check runs at most once a
 * day.
 */
package com.belnevia.Exercise.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.belnevia.Exercise.Application.MyApplication;
import com.belnevia.Exercise.R;
import com.belnevia.Exercise.Utils.SharePreferencesUtil;
import com.belnevia.Exercise.dao.DBManager;
import com.belnevia.Exercise.model.Book;
import com.belnevia.Exercise.model.Exercise;
import com.belnevia.Exercise.model.ExerciseDao;
import com.belnevia.Exercise.model.ExerciseGroup;
import com.belnevia.Exercise.model.ExerciseGroupDao;
import com.belnevia.Exercise.model.Menu;
import com.belnevia.Exercise.model.MenuDao;
import com.belnevia.Exercise.ui.dialog.AskForDownloadCompletedDialog;
import com.belnevia.Exercise.ui.dialog.GuidePurchaseDialog;
import com.belnevia.Exercise.widget.RoundProgressBarWidthNumber;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class FirstMenuActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Intent extra key that carries the tapped menu's id to SecondMenuActivity.
     */
    public static final String MENU_ID = "menuId";
    /**
     * Shared by the adapter and the progress thread. loadData fills it on the UI thread before the
     * thread starts.
     */
    private List<Menu> itemList = new ArrayList<>();
    private BaseAdapter moduleAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Menu getItem(int position) {
            return itemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // Rows are recycled through the ViewHolder kept in the view's tag. Kind 1 draws a unit row
        // and kinds 2 and 3 draw a test row, and each init method sets both layouts' visibility
        // because a reused view may have shown the other kind. Any other kind sets nothing on the
        // row.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Menu menu = getItem(position);
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(FirstMenuActivity.this).inflate(R.layout.item_module, null);
                viewHolder = new ViewHolder();
                viewHolder.rl_unit = (RelativeLayout) convertView.findViewById(R.id.rl_unit);
                viewHolder.rl_test = (RelativeLayout) convertView.findViewById(R.id.rl_test);
                viewHolder.tv_unit = (TextView) convertView.findViewById(R.id.tv_unit);
                viewHolder.tv_test = (TextView) convertView.findViewById(R.id.tv_test);
                viewHolder.rpb_progress= (RoundProgressBarWidthNumber) convertView.findViewById(R.id.rpb_progress);
                viewHolder.rpb_progress_test= (RoundProgressBarWidthNumber) convertView.findViewById(R.id.rpb_progress_test);
                viewHolder.iv_lock_unit= (ImageView) convertView.findViewById(R.id.iv_lock_unit);
                viewHolder.iv_lock_test= (ImageView) convertView.findViewById(R.id.iv_lock_test);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if (menu.getMenuKind() == 1) {
                initUnit(menu, viewHolder,position);
            } else if (menu.getMenuKind() == 2) { //检测
              initExamination(menu,viewHolder,position);
            } else if (menu.getMenuKind() == 3) {
                initExamination(menu,viewHolder,position);
            }

            return convertView;
        }

        //初始化 检测的菜单项
        private void initExamination(Menu menu,ViewHolder viewHolder,int position) {
            viewHolder.rl_test.setVisibility(View.VISIBLE);
            viewHolder.tv_test.setText(menu.getUnitName());
            viewHolder.rl_unit.setVisibility(View.GONE);
            if(checkLock( position)){
                viewHolder.iv_lock_test.setVisibility(View.VISIBLE);
                viewHolder.tv_test.setTextColor(Color.GRAY);
            }else{
                viewHolder.iv_lock_test.setVisibility(View.GONE);
                viewHolder.tv_test.setTextColor(Color.BLACK);
            }


            // The ring shows only above 0 after rounding to two decimals. Exactly 1 gets a full
            // green ring. For 0.356: Math.round(35.6)=36, and 0.36 > 0, so the ring shows progress
            // (int)35.6=35 in grey and red. For 0.004: Math.round(0.4)=0, so the ring is hidden. A
            // null value hides it too.
            Float completed = menu.getCompleted();
            if (completed!=null&&completed==1) {
                viewHolder.rpb_progress_test.setVisibility(View.VISIBLE);
                viewHolder.rpb_progress_test.setProgress((int) (menu.getCompleted() * 100));
                viewHolder.rpb_progress_test.setProgressColor(null,0xFF4CAF50);
            }else if(completed!=null&&Math.round(completed * 100)/(float)100>0){
                viewHolder.rpb_progress_test.setVisibility(View.VISIBLE);
                viewHolder.rpb_progress_test.setProgress((int) (menu.getCompleted() * 100));
                viewHolder.rpb_progress_test.setProgressColor(0xFFD3D6DA,0xFFF97679);
            }else{
                viewHolder.rpb_progress_test.setVisibility(View.GONE);
            }

            if(checkLock( position)){
                viewHolder.iv_lock_test.setVisibility(View.VISIBLE);
                viewHolder.tv_test.setTextColor(Color.GRAY);
            }else{
                viewHolder.iv_lock_test.setVisibility(View.GONE);
                viewHolder.tv_test.setTextColor(Color.BLACK);
            }


        }

        //初始化单元菜单项
        private void initUnit(Menu menu, ViewHolder viewHolder,int position) {
            viewHolder.rl_unit.setVisibility(View.VISIBLE);
            viewHolder.tv_unit.setText(menu.getUnitName());
            viewHolder.rl_test.setVisibility(View.GONE);


            // Same progress rule as the test row, applied to the unit ring.
            Float completed = menu.getCompleted();
            if (completed!=null&&completed ==1) {
                viewHolder.rpb_progress.setVisibility(View.VISIBLE);
                viewHolder.rpb_progress.setProgress((int) (menu.getCompleted() * 100));
                viewHolder.rpb_progress.setProgressColor(null,0xFF4CAF50);
            }else if(completed!=null&&Math.round(completed * 100)/(float)100>0){
                viewHolder.rpb_progress.setVisibility(View.VISIBLE);
                viewHolder.rpb_progress.setProgress((int) (menu.getCompleted() * 100));
                viewHolder.rpb_progress.setProgressColor(0xFFD3D6DA,0xFFF97679);
            }else{
                viewHolder.rpb_progress.setVisibility(View.GONE);
            }

            // Locked unit rows get a lock icon and grey text. Unlocked rows must reset both, since
            // the view may be recycled from a locked row.
            if(checkLock( position)){
                viewHolder.iv_lock_unit.setVisibility(View.VISIBLE);
                viewHolder.tv_unit.setTextColor(Color.GRAY);
            }else{
                viewHolder.iv_lock_unit.setVisibility(View.GONE);
                viewHolder.tv_unit.setTextColor(Color.BLACK);
            }



        }

        // Caches one row's views so findViewById runs only when a row view is first inflated.
        class ViewHolder {
            RelativeLayout rl_unit;
            RelativeLayout rl_test;
            TextView tv_unit;
            TextView tv_test;
            RoundProgressBarWidthNumber rpb_progress;
            RoundProgressBarWidthNumber rpb_progress_test;
            ImageView iv_lock_unit;
            ImageView iv_lock_test;
        }
    };
    private ListView lv_module;


    /**
     * Loaded in onCreate and read by the lock, progress, download and purchase logic.
     */
    private Book book;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_menu);
        setBack();
        // load gets the book by this id, and its result is dereferenced right away in setTitle, so
        // the id must exist in the book table.
        String bookId = getIntent().getStringExtra("bookId");

        book = DBManager.getInstance().getBookDao().load(bookId);

        setTitle(book.getGrade());

        // Menus are loaded before updateProgress starts, because the thread walks itemList. The
        // adapter is attached afterwards, and the thread's notifyDataSetChanged redraws it once
        // progress is computed.
        loadData();
        updateProgress();
        if(!itemList.isEmpty()){
            setTitleNote(itemList.get(0).getBook());
        }
        lv_module = (ListView) findViewById(R.id.lv_module);
        lv_module.setAdapter(moduleAdapter);

        lv_module.setOnItemClickListener(this);

        // Registered for the whole lifetime of the activity and unregistered in onDestroy.
        paySuccessReceiver = new PaySuccessReceiver();
        registerReceiver(paySuccessReceiver,new IntentFilter(PAY_SUCCESS));

        //检查是否需要弹出 对话框询问是否下载完全
        checkDownloadCompleted();

        //每天检测书本课本数据是否有新版本更新
        checkBookVersionEverDayOnce();
    }

    private void checkBookVersionEverDayOnce() {


        // The stored timestamp defaults to 0L, so the first run always checks. dayTime is
        // 1000*60*60*24 = 86,400,000 ms, which still fits in int arithmetic before being widened
        // to long.
        long lastCheckTime = (long) SharePreferencesUtil.get(this, "checkBookVersion",0l);
        long currentTimeMillis = System.currentTimeMillis();
        long dayTime=1000*60*60*24;

        if(currentTimeMillis-lastCheckTime>=dayTime){
            //如果已过一天，再次检查更新
            ((MyApplication)getApplication()).checkBookVersion(this,book);
            // The time is saved as soon as the check is called, so the next check waits a full day
            // from this moment.
            SharePreferencesUtil.put(this,"checkBookVersion",currentTimeMillis);
        }


    }

    private void checkDownloadCompleted (){
        // Asks about a full download only when the book has been bought but not yet fully
        // downloaded.
        if(book.getIsPurchased()&&!book.getIsCompleted()){
            new AskForDownloadCompletedDialog(this,book,this).show();
        }
    }

    private void updateProgress(){
        // Runs database queries off the UI thread. For each menu it collects the level-2 groups of
        // this menu and book under every level-1 group of the book. It then averages the completed
        // value of their exercises, leaving out KindId -1, and matches exercises by the group's
        // getExerciseId() value.
        new Thread(){
            @Override
            public void run() {
                for (Menu menu : itemList) {
                    List<ExerciseGroup> exerciseGroups=new ArrayList<ExerciseGroup>();

                    QueryBuilder<ExerciseGroup> exerciseGroupQueryBuilder = DBManager.getInstance().getExerciseGroupDao().queryBuilder();
                    // This level-1 query does not depend on the menu, so every menu repeats the
                    // same query.
                    exerciseGroupQueryBuilder.where(ExerciseGroupDao.Properties.GroupLevel.eq(1));//组级别为1的
                    exerciseGroupQueryBuilder.where(ExerciseGroupDao.Properties.BookId.eq(book.getBookId()));
                    List<ExerciseGroup> exerciseGroupList = exerciseGroupQueryBuilder.list();

                    for (ExerciseGroup exerciseGroup : exerciseGroupList) {//一级组
                        QueryBuilder<ExerciseGroup> subExerciseGroupQueryBuilder = DBManager.getInstance().getExerciseGroupDao().queryBuilder();
                        subExerciseGroupQueryBuilder.where(ExerciseGroupDao.Properties.GroupLevel.eq(2),
                                ExerciseGroupDao.Properties.MenuId.eq(menu.getMenuId()),
                                ExerciseGroupDao.Properties.BookId.eq(book.getBookId()),
                                ExerciseGroupDao.Properties.ParentExerciseGroupId.eq(exerciseGroup.getExerciseGroupId()));

                        List<ExerciseGroup> subGroupList = subExerciseGroupQueryBuilder.list();//得到二级组
                        exerciseGroups.addAll(subGroupList);
                    }
                    float totalProgress=0;
                    int totalSize=0;
                    for (ExerciseGroup exerciseGroup : exerciseGroups) {
                        if(exerciseGroup.getGroupLevel()==1){ // 跳过一级组
                            continue;
                        }

                        List<Exercise> list = DBManager.getInstance().getExerciseDao().queryBuilder()
                                .where(ExerciseDao.Properties.ExerciseGroupId.eq(exerciseGroup.getExerciseId()))
                                .where(ExerciseDao.Properties.KindId.notEq(-1))//排除 KindId 为 -1 的练习
                                .where(ExerciseDao.Properties.BookId.eq(book.getBookId()))
                                .list();

                        for (Exercise exercise : list) {
                            // A null completed value adds 0 but still counts toward the size. For
                            // 1, null and 0.5 the result is 1.5/3 = 0.5.
                            totalProgress+=exercise.getCompleted()==null?0:exercise.getCompleted();
                            totalSize++;
                        }
                    }
                    // A menu with no matching exercises gets 0 instead of the NaN that float 0/0
                    // would give.
                    menu.setCompleted(totalSize==0?0:totalProgress/totalSize);
                }
                // All menus' new completion values are written in one transaction.
                DBManager.getInstance().getMenuDao().updateInTx(itemList);

                // Adapter changes must be signalled on the UI thread.
                FirstMenuActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        moduleAdapter.notifyDataSetChanged();
                    }
                });

            }
        }.start();




    }


    /**
     *  加载数据
     */
    public void loadData() {
        // Clearing first lets a repeat call replace the list without duplicates.
        itemList.clear();
        itemList.addAll(DBManager.getInstance().getMenuDao().queryBuilder().where(MenuDao.Properties.BoodId.eq(book.getBookId())).orderAsc(MenuDao.Properties.BeginPage).list());
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For a locked row, a purchased but incomplete book gets the download prompt. Otherwise,
        // meaning not purchased, the purchase guide opens, because a purchased and complete book
        // never locks.
        if(checkLock(position)) {
            if(!book.getIsCompleted()

                    &&book.getIsPurchased()){
                checkDownloadCompleted();
            }else{
                new GuidePurchaseDialog(this,book,this).show();
            }

        }else {
            Intent intent = new Intent(this, SecondMenuActivity.class);
            intent.putExtra(MENU_ID, itemList.get(position).getMenuId());
            // The request code is not checked on return, since onActivityResult simply redraws the
            // rows.
            startActivityForResult(intent,ACTIVITY_REQUEST_CODE);
        }
    }


    public static final int ACTIVITY_REQUEST_CODE =0;
    /**
     *
     * @param position
     * @return true 显示锁
     */
    private boolean checkLock(int position) {
        // An unpurchased or incomplete book unlocks only positions 0 to 3. Position 4 and after
        // return true, which means the row shows a lock.
        if(book.getIsPurchased() && book.getIsCompleted()){
            return false;
        }else {
            return position >=4?true:false;
        }
    }

    /**
     * Marks the book fully downloaded and persists it. The refresh makes checkLock return false
     * for every row, so all locks disappear.
     */
    public void bookDownloadCompleted(){

        book.setIsCompleted(true);
        DBManager.getInstance().getBookDao().update(book);
        moduleAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Redraws rows from the values already in itemList. Progress is not recomputed here.
        moduleAdapter.notifyDataSetChanged();
    }
    /**
     * Action string the pay-success receiver is registered for.
     */
    public static final String PAY_SUCCESS="com.belneVia.pay_success";
    private PaySuccessReceiver paySuccessReceiver;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(paySuccessReceiver);
    }

    /**
     * On payment success it offers the download, then marks the book purchased and saves it. If no
     * AVUser is logged in, it also asks the user to register so the purchase can be restored. The
     * negative button only closes the dialog, and the positive one opens LoginActivity.
     */
    public class PaySuccessReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            new AskForDownloadCompletedDialog(FirstMenuActivity.this, book,FirstMenuActivity.this).show();
            book.setIsPurchased(true);
            DBManager.getInstance().getBookDao().update(book);

            if(AVUser.getCurrentUser()!=null){

                return;
            }
            new AlertDialog.Builder(FirstMenuActivity.this)
                    .setMessage("为了保存购买记录用于恢复解锁，请尽快注册账号")
                    .setNegativeButton("暂不", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setPositiveButton("注册", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(FirstMenuActivity.this, LoginActivity.class);

                            startActivity(intent);
                        }
                    })
                    .create().show();


        }
    }
}
