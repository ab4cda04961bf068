/*
 * Shows the current book's wrong-answer notes as a list grouped under exercise-group headers, and
 * lets the user open one, delete one with a swipe, or start a random test. The book is loaded once
 * from the id in the hosting activity's intent, and every refresh rebuilds the mixed header/note
 * list and installs a new adapter. The adapter tells headers and notes apart by their runtime
 * type, and that same split drives the row layout, the view types and which rows get a delete
 * menu. Every click leaves for WrongExerciseActivity with different extras.
 */
package com.belnevia.Exercise.ui.noteFragment;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.belnevia.Exercise.R;
import com.belnevia.Exercise.Utils.DensityUtil;
import com.belnevia.Exercise.dao.DBManager;
import com.belnevia.Exercise.model.Book;
import com.belnevia.Exercise.model.ExerciseGroupDao;
import com.belnevia.Exercise.model.WrongNote;
import com.belnevia.Exercise.ui.WrongExerciseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the book's wrong notes under their exercise-group headers and handles clicks on them and
 * on the random-test button.
 */
public class WrongFragment extends Fragment implements View.OnClickListener {
    /**
     * Intent extra keys: BOOK_ID is read from the hosting activity's intent and also passed on to
     * WrongExerciseActivity, as are the other two.
     */
    public static final String BOOK_ID = "bookId";
    public static final String IS_RANDOM = "isRandom";
    public static final String EXERCISE_ID = "exerciseId";

    private TextView tv_random_test;

    private SwipeMenuListView lv_wrong_note;
    /**
     * Flat mixed list read by the adapter: String entries are group headers and WrongNote entries
     * are note rows, each header placed just before the first note of its group.
     */
    private List<Object> itemList = new ArrayList<>();
    private MyAdapter adapter;

    /**
     * Set in onActivityCreated before the first refreshData, which reads its notes.
     */
    private Book book;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wrong, null);
        lv_wrong_note = (SwipeMenuListView) view.findViewById(R.id.lv_wrong_note);
        tv_random_test = (TextView) view.findViewById(R.id.tv_random_test);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Intent intent = getActivity().getIntent();
        String bookId = intent.getStringExtra(BOOK_ID);
        // book must be non-null here, since loadWrongNoteData and the random-test click both
        // dereference it.
        book = DBManager.getInstance().getBookDao().load(bookId);

        tv_random_test.setOnClickListener(this);

        refreshData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first start this runs right after onActivityCreated has already refreshed, so the
        // list is built twice; afterwards it picks up changes made while another screen was in
        // front.
        refreshData();
    }

    /**
     * A fresh adapter is created on each call, so the menu creator and both listeners are
     * registered again; the adapter is itself the item and menu click listener.
     */
    private void refreshData() {
        loadWrongNoteData();
        adapter = new MyAdapter();
        lv_wrong_note.setAdapter(adapter);
        lv_wrong_note.setMenuCreator(creator);
        lv_wrong_note.setOnMenuItemClickListener(adapter);
        lv_wrong_note.setOnItemClickListener(adapter);
    }

    /**
     * Rebuilds itemList in note order, adding a group's name the first time its group id is seen.
     * For notes whose group ids are 3, 3, 5 the list becomes [name of 3, note1, note2, name of 5,
     * note3]; a later note of an already seen group is appended without another header.
     */
    private void loadWrongNoteData() {
        itemList.clear();
        book.resetWrongNoteList();
        List<WrongNote> wrongNoteList = book.getWrongNoteList();

        Map<Long, String> groupMap = new HashMap<>();
        for (WrongNote wn : wrongNoteList) {
            long exerciseGroupId = wn.getExercise().getExerciseGroupId().intValue();
            // groupMap only records which group ids already have a header; the stored name itself
            // is not read back.
            if (groupMap.get(exerciseGroupId) == null) {
                // Queries ExerciseGroupDao for rows whose ExerciseId equals the group id and takes
                // the first row's name.
                String exerciseGroupName = DBManager.getInstance().getExerciseGroupDao().queryBuilder()
                        .where(ExerciseGroupDao.Properties.ExerciseId.eq(exerciseGroupId)).list().get(0).getExerciseGroupName();
                itemList.add(exerciseGroupName);
                groupMap.put(exerciseGroupId, exerciseGroupName);
            }
            itemList.add(wn);
        }

    }

    @Override
    public void onClick(View v) {
        // Only the random-test button is registered with this listener.
        switch (v.getId()) {
            case R.id.tv_random_test: {
                Intent intent = new Intent(getActivity(), WrongExerciseActivity.class);
                // The random test gets the book id and IS_RANDOM but no EXERCISE_ID, unlike a note
                // click.
                intent.putExtra(BOOK_ID, book.getBookId());
                intent.putExtra(IS_RANDOM, true);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * Only view type 1 (note rows) gets a swipe menu; headers (type 0) get none. The single delete
     * item is 95 dp wide, converted to pixels for this device.
     */
    SwipeMenuCreator creator = new SwipeMenuCreator() {
        @Override
        public void create(SwipeMenu menu) {
            switch (menu.getViewType()) {
                case 1:
                    SwipeMenuItem item = new SwipeMenuItem(
                            getActivity().getApplicationContext());
                    item.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x68, 0x6B)));
                    item.setWidth(DensityUtil.dip2px(getActivity(), 95));
                    item.setTitle(getString(R.string.delete));
                    item.setTitleColor(Color.WHITE);
                    item.setTitleSize(20);
                    menu.addMenuItem(item);
                    break;
            }
        }
    };

    /**
     * Serves itemList and handles row taps and swipe-menu taps on the same positions.
     */
    class MyAdapter extends BaseAdapter implements SwipeMenuListView.OnMenuItemClickListener, AdapterView.OnItemClickListener {

        @Override
        public int getViewTypeCount() {
            // Two types, matching getItemViewType's 0 and 1, so a recycled row is only reused for
            // the same kind of entry.
            return 2;
        }

        class ViewHolder {
            TextView tv_group;
            TextView tv_content;
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int position) {
            return itemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Hiding tv_content for headers and tv_group for notes is never undone, which works
            // because a recycled view only comes back for its own type.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_wrong_note, null);
                holder = new ViewHolder();
                holder.tv_group = (TextView) convertView.findViewById(R.id.tv_group);
                holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Object o = getItem(position);
            if (o instanceof String) { //title
                holder.tv_content.setVisibility(View.GONE);
                holder.tv_group.setText((String) o);
            } else if (o instanceof WrongNote) { //item
                WrongNote wn = (WrongNote) o;
                holder.tv_group.setVisibility(View.GONE);
                holder.tv_content.setText(wn.getContent());
            }

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Header taps are ignored; a note opens WrongExerciseActivity with only its exercise
            // id.
            Object o = itemList.get(position);
            if (o instanceof String) {
                return;
            }
            WrongNote wrongNote = (WrongNote) o;
            Intent intent = new Intent(getActivity(), WrongExerciseActivity.class);
            intent.putExtra(EXERCISE_ID, wrongNote.getExerciseId());
            startActivity(intent);
        }

        @Override
        public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
            Object o = itemList.get(position);
            if (o instanceof String) {
                return false;
            }
            WrongNote wn = (WrongNote) o;
            DBManager.getInstance().getWrongNoteDao().delete(wn);
            refreshData();
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            Object o = getItem(position);
            return (o instanceof String) ? 0 : 1;
        }
    }
}
