/*
 * Shows one menu's exercise units as a flat list: each first-level group that has playable audio
 * is followed by its numbered second-level groups. Taps either play that audio or open the
 * exercise screen. getData builds itemList from the database, the anonymous adapter draws it with
 * two row styles chosen by group level, and onResume rebuilds it so new scores show on return. The
 * menu field is loaded from the "menuId" intent extra and every step reads it. On finish, the
 * average completion of all listed exercises is written back to the menu row.
 */
package com.belnevia.Exercise.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevia.Exercise.R;
import com.belnevia.Exercise.Utils.MediaPlayerViewListManager;
import com.belnevia.Exercise.Utils.SharePreferencesUtil;
import com.belnevia.Exercise.dao.DBManager;
import com.belnevia.Exercise.model.Book;
import com.belnevia.Exercise.model.Exercise;
import com.belnevia.Exercise.model.ExerciseDao;
import com.belnevia.Exercise.model.ExerciseGroup;
import com.belnevia.Exercise.model.ExerciseGroupDao;
import com.belnevia.Exercise.model.Menu;
import com.belnevia.Exercise.widget.MediaPlayerView;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class SecondMenuActivity extends BaseActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    /**
     * Intent extra keys used for both the direct exercise launch and the guide launch; both put
     * the same three values under them.
     */
    public static final String BOOK_ID = "bookId";
    public static final String EXERCISE_ID = "exerciseId";
    public static final String GROUP_KIND_ID = "groupKindId";
    /**
     * Flat list behind both the adapter and the click handler. getData rebuilds it in place, so a
     * list view position is always an index into it.
     */
    private List<ExerciseGroup> itemList = new ArrayList<>();
    //当前媒体控件列表的管理类
    private MediaPlayerViewListManager mediaPlayerViewListManager = new MediaPlayerViewListManager();
    /**
     * Top visible row from the latest onScroll call; onResume reads it to return the list to the
     * same place after the rebuild.
     */
    private int firstVisibleItem;
    /**
     * Loaded from the "menuId" extra and reloaded by getData; its book id feeds the queries, the
     * audio paths and the extras sent to the next screens.
     */
    private Menu menu;
    private ListView lv_unit;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second_menu);
        setBack();
        // menu must be set before getData, initWrongNote and the adapter run, because all of them
        // read it.
        String id = getIntent().getStringExtra("menuId");
        menu = DBManager.getInstance().getMenuDao().load(id);
        setTitle(menu.getUnitName());
        getData();
        initWrongNote();
        // The adapter is attached after getData has filled itemList; onResume rebuilds the list
        // again when the screen first shows.
        lv_unit = (ListView) findViewById(R.id.lv_unit);
        lv_unit.setAdapter(unitAdapter);
        lv_unit.setOnItemClickListener(this);
        lv_unit.setOnScrollListener(this);
    }

    private void initWrongNote() {
        // Passes the book that the current menu belongs to into setTitleNote.
        Book book = menu.getBook();
        setTitleNote(book);
    }

    public void getData() {
        // Clearing first stops the repeated calls from onCreate and onResume from duplicating
        // rows. The menu is reloaded so the queries use its current stored values.
        itemList.clear();
        String menuId = getIntent().getStringExtra("menuId");
        menu = DBManager.getInstance().getMenuDao().load(menuId);
        //一级单元
        QueryBuilder<ExerciseGroup> builder = DBManager.getInstance().getExerciseGroupDao().queryBuilder();
        builder.where(ExerciseGroupDao.Properties.GroupLevel.eq(1))
                .where(ExerciseGroupDao.Properties.BookId.eq(menu.getBoodId()));
        // All first-level groups of the book. Each one becomes a header row only if the inner
        // query finds children for it.
        List<ExerciseGroup> exerciseGroups = builder.list();
        // For each header, its second-level groups are fetched: same parent, same book, same menu
        // and a kindId other than -1. They are sorted by exercise id, so the numbering below
        // follows that order.
        for (int i = 0; i < exerciseGroups.size(); i++) {
            //二级单元
            List<ExerciseGroup> exerciseGroups2 = DBManager.getInstance().getExerciseGroupDao().queryBuilder()
                    .where(ExerciseGroupDao.Properties.GroupLevel.eq(2),
                            ExerciseGroupDao.Properties.ParentExerciseGroupId.eq(exerciseGroups.get(i).getExerciseGroupId()),
                            ExerciseGroupDao.Properties.BookId.eq(menu.getBoodId()),
                            ExerciseGroupDao.Properties.KindId.notEq(-1),
                            ExerciseGroupDao.Properties.MenuId.eq(menuId))
                    .orderAsc(ExerciseGroupDao.Properties.ExerciseId).list();
            // A header with no matching child is skipped entirely, so every header in itemList is
            // directly followed by at least one child row.
            if (!exerciseGroups2.isEmpty()) {
                for (int j = 0; j < exerciseGroups2.size(); j++) {
                    // A name with exactly two dot-separated parts gets its prefix replaced by the
                    // character whose code is 8544 + j, keeping the text after the dot. j restarts
                    // at 0 for each header. For example, the third child of a header, stored as
                    // "7.Dialogue", becomes character 8546 followed by ".Dialogue". Names with no
                    // dot or several dots stay as stored, and so does "7." because split drops the
                    // trailing empty part.
                    String[] split = exerciseGroups2.get(j).getExerciseGroupName().split("\\.");
                    if (split.length == 2) {
                        String unitName = (char) (8544 + j) + "." + split[1];
                        exerciseGroups2.get(j).setExerciseGroupName(unitName);
                    }
                }
                itemList.add(exerciseGroups.get(i));
                itemList.addAll(exerciseGroups2);
            }
        }
    }

    //listview的数据适配器
    private BaseAdapter unitAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public ExerciseGroup getItem(int position) {
            return itemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since rows carry no id of their own and the list is
            // rebuilt on every resume.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every row holds both a play area and a star area. The group level picks which one
            // shows, and both branches set both visibilities because a recycled row may last have
            // shown the other style.
            ExerciseGroup item = getItem(position);
            ViewHolder viewHolder;
            // View holder pattern: a new row is inflated and its child views are cached in its tag
            // once, so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(SecondMenuActivity.this).inflate(R.layout.item_unit, null);
                viewHolder = new ViewHolder();
                viewHolder.ll_play = (LinearLayout) convertView.findViewById(R.id.ll_play);
                viewHolder.ll_star = (LinearLayout) convertView.findViewById(R.id.ll_star);
                viewHolder.tv_play = (TextView) convertView.findViewById(R.id.tv_play);
                viewHolder.tv_star = (TextView) convertView.findViewById(R.id.tv_star);
                viewHolder.iv_play = (MediaPlayerView) convertView.findViewById(R.id.iv_play);
                viewHolder.iv_star = (ImageView) convertView.findViewById(R.id.iv_star);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if (item.getGroupLevel() == 1) {
                viewHolder.ll_play.setVisibility(View.VISIBLE);
                viewHolder.tv_play.setText(item.getExerciseGroupName());
                viewHolder.ll_star.setVisibility(View.GONE);
                Book book = menu.getBook();
                // The audio file sits under the app files dir in bookId/bookId/MP3/. Its name is
                // the menu id and group id joined with no separator: menu "m2" and group "g5" give
                // m2g5.mp3.
                String path = getFilesDir().getPath() + "/" + book.getBookId() + "/" + book.getBookId() + "/" +
                        "MP3" + "/" + menu.getMenuId() + item.getExerciseGroupId() + ".mp3";
                viewHolder.iv_play.setMediaPath(path);
                // The player is handed to the manager every time the row is bound, recycled views
                // included.
                mediaPlayerViewListManager.addMediaPlayerView(viewHolder.iv_play);
            } else {
                viewHolder.ll_play.setVisibility(View.GONE);
                viewHolder.ll_star.setVisibility(View.VISIBLE);

                viewHolder.tv_star.setText(item.getExerciseGroupName());
                // With no score, the star slot turns INVISIBLE rather than GONE, so it keeps its
                // space in the layout. Otherwise a score of 90 or more shows star_33, 75 to 89
                // shows star_22, and anything lower shows star_11. A score of 80 picks star_22.
                if (item.getScore() != null) {
                    viewHolder.iv_star.setVisibility(View.VISIBLE);
                    if (item.getScore() >= 90) {
                        viewHolder.iv_star.setImageResource(R.mipmap.star_33);
                    } else if (item.getScore() >= 75 && item.getScore() < 90) {
                        viewHolder.iv_star.setImageResource(R.mipmap.star_22);
                    } else if (item.getScore() >= 60 && item.getScore() < 75) {
                        viewHolder.iv_star.setImageResource(R.mipmap.star_11);
                    } else {
                        viewHolder.iv_star.setImageResource(R.mipmap.star_11);
                    }
                } else {
                    viewHolder.iv_star.setVisibility(View.INVISIBLE);
                }
                if (item.getKindId() == -1) {
                    // kindId 为 -1 时不显示星星
                    viewHolder.ll_star.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        // Child views of one inflated row, cached in its tag. iv_play is the custom
        // MediaPlayerView; iv_star only shows a star image.
        class ViewHolder {
            //播放按钮
            MediaPlayerView iv_play;
            ImageView iv_star;
            LinearLayout ll_star, ll_play;
            TextView tv_star, tv_play;
        }
    };


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes itemList directly because no header or footer views are added to the
        // list.
        ExerciseGroup exerciseGroup = itemList.get(position);
        if (exerciseGroup.getGroupLevel() == 1) {
            // The player comes from the tapped row, which getView bound to this group's audio
            // path, so a tap toggles between pause and play for that unit.
            MediaPlayerView iv_play = (MediaPlayerView) view.findViewById(R.id.iv_play);
            if (iv_play.isPlaying()) {
                iv_play.pause();//暂停播放
            } else {
                mediaPlayerViewListManager.play(iv_play);
            }
        } else {
            // The first tap on certain kinds opens a guide screen instead; the exercise starts
            // directly only when no guide is shown. Audio is paused after either launch.
            if (!isShowGuide(exerciseGroup.getKindId(), exerciseGroup)) {
                Intent intent = new Intent(this, ExerciseActivity.class);
                intent.putExtra(EXERCISE_ID, exerciseGroup.getExerciseId());
                intent.putExtra(GROUP_KIND_ID, exerciseGroup.getKindId());
                intent.putExtra(BOOK_ID, menu.getBoodId());
                startActivity(intent);
                mediaPlayerViewListManager.allPause();
            }
        }

    }

    @Override
    protected void onStop() {
        // Pausing here stops the audio whenever the screen leaves view, not only when it closes.
        mediaPlayerViewListManager.allPause();
        super.onStop();
    }

    /**
     * Returns true and opens the guide only while the flag for that kind in shared preferences is
     * still false, then sets the flag, so each guide appears once. Kinds 1, 2 and 3 share one
     * flag, so seeing the guide for any of them suppresses it for the others. Kinds not listed
     * never get a guide.
     */
    private boolean isShowGuide(int kindId, ExerciseGroup exerciseGroup) {
        boolean isShowGuide = false;
        switch (kindId) {
            case 2:
            case 3:
            case 1:
                boolean speaking_help_show = (boolean) SharePreferencesUtil.get(this, "speaking_help_show", false);
                if (!speaking_help_show) {
                    isShowGuide = true;
                    showGuideView(R.mipmap.speaking_help, exerciseGroup);
                    SharePreferencesUtil.put(this, "speaking_help_show", true);
                }
                break;
            case 5:
                boolean listening_help = (boolean) SharePreferencesUtil.get(this, "listening_help", false);
                if (!listening_help) {
                    isShowGuide = true;
                    showGuideView(R.mipmap.listening_help, exerciseGroup);
                    SharePreferencesUtil.put(this, "listening_help", true);
                }
                break;
            case 7:
                boolean completion_help = (boolean) SharePreferencesUtil.get(this, "completion_help", false);
                if (!completion_help) {
                    isShowGuide = true;
                    showGuideView(R.mipmap.completion_help, exerciseGroup);
                    SharePreferencesUtil.put(this, "completion_help", true);
                }
                break;
            case 8:
                boolean order_help = (boolean) SharePreferencesUtil.get(this, "order_help", false);
                if (!order_help) {
                    isShowGuide = true;
                    showGuideView(R.mipmap.order_help, exerciseGroup);
                    SharePreferencesUtil.put(this, "order_help", true);
                }
                break;
        }
        return isShowGuide;
    }

    /**
     * Sends the same exercise, kind and book extras as a direct launch, plus the guide image
     * resource under "resId".
     */
    private void showGuideView(int drawable, ExerciseGroup exerciseGroup) {
        Intent intent = new Intent(this, GuideActivity.class);
        intent.putExtra("resId", drawable);
        intent.putExtra(EXERCISE_ID, exerciseGroup.getExerciseId());
        intent.putExtra(GROUP_KIND_ID, exerciseGroup.getKindId());
        intent.putExtra(BOOK_ID, menu.getBoodId());
        startActivity(intent);
        mediaPlayerViewListManager.allPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The menu entity and its group relation are refreshed before getData, so the rebuild
        // reads the scores that exercises stored and not cached values.
        menu.refresh();//刷新单元
        menu.resetMenuToExerciseGroup();
        getData();
        // Setting the adapter again resets the scroll position, so setSelection restores the row
        // recorded by onScroll.
        lv_unit.setAdapter(unitAdapter);
        lv_unit.setSelection(firstVisibleItem);
    }

    @Override
    public void finish() {
        mediaPlayerViewListManager.allPause();
        // Averages the completed value of every exercise in every listed child group. A null value
        // counts as 0 but is still counted. For example, 1, 0.5 and null give 1.5 / 3 = 0.5, which
        // is saved on the menu row; with no exercises at all the menu is saved as 0.
        float completed = 0;
        int count = 0;
        for (ExerciseGroup exerciseGroup : itemList) {
            if (exerciseGroup.getGroupLevel() == 1) {
                continue;
            }
            // Exercises are matched by book id and by an ExerciseGroupId equal to the group's
            // exercise id.
            List<Exercise> exercises = DBManager.getInstance().getExerciseDao().queryBuilder()
                    .where(ExerciseDao.Properties.BookId.eq(menu.getBoodId()))
                    .where(ExerciseDao.Properties.ExerciseGroupId.eq(exerciseGroup.getExerciseId())).list();
            for (Exercise ex : exercises) {
                completed = completed + (ex.getCompleted() == null ? 0 : ex.getCompleted().floatValue());
                count++;
            }
        }
        menu.setCompleted(count == 0 ? 0 : completed / count);
        DBManager.getInstance().getMenuDao().update(menu);
        // Result code 0 goes back to the screen that started this one before the activity closes.
        setResult(0);
        super.finish();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only the top visible index is kept. It updates on every scroll callback and is read back
        // in onResume.
        this.firstVisibleItem = firstVisibleItem;
    }
}
