/*
 * Shows the bookshelf grid. Books come from the local database, or from a remote JSON list when
 * the table is empty and again on every launch after the first, and that list is merged into the
 * database before the grid reloads. Tapping a book that is not downloaded starts a zip download
 * through MyApplication. ZipDownloadListener drives the tapped cell's progress ring, and on finish
 * installBook unpacks and imports the book on a worker thread. downloadingBooks is shared by the
 * click handler and the listener so the same book is not downloaded twice. A long press on a
 * downloaded book offers update or delete.
 */
package com.belnevia.Exercise.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.belnevia.Exercise.Application.MyApplication;
import com.belnevia.Exercise.R;
import com.belnevia.Exercise.Utils.FileUtils;
import com.belnevia.Exercise.Utils.NetworkUtils;
import com.belnevia.Exercise.Utils.SharePreferencesUtil;
import com.belnevia.Exercise.Utils.Toast;
import com.belnevia.Exercise.common.ImportBookDBTool;
import com.belnevia.Exercise.dao.DBManager;
import com.belnevia.Exercise.model.Book;
import com.belnevia.Exercise.model.Exercise;
import com.belnevia.Exercise.model.ExerciseDao;
import com.belnevia.Exercise.model.ExerciseGroup;
import com.belnevia.Exercise.model.ExerciseGroupDao;
import com.belnevia.Exercise.model.Menu;
import com.belnevia.Exercise.model.WrongNote;
import com.belnevia.Exercise.model.WrongNoteDao;
import com.belnevia.Exercise.nohttp.HttpManager;
import com.belnevia.Exercise.ui.dialog.VersionUpdateDialog;
import com.belnevia.Exercise.widget.RoundProgressBarWidthNumber;
import com.yolanda.nohttp.Headers;
import com.yolanda.nohttp.download.DownloadListener;
import com.yolanda.nohttp.rest.OnResponseListener;
import com.yolanda.nohttp.rest.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zeroturnaround.zip.NameMapper;
import org.zeroturnaround.zip.ZipUtil;

public class MainActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    public static final String BOOK_ID = "bookId";
    /**
     * Backing list for the grid. It holds the same Book instances that the install and delete
     * paths change, so notifyDataSetChanged alone is enough to show their new flags.
     */
    private List<Book> bookList = new ArrayList<>();
    private GridView gv_book;
    private BaseAdapter bookAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return bookList.size();
        }

        @Override
        public Book getItem(int position) {
            return bookList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            final Book bookItem = getItem(position);
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.item_book, null);
                viewHolder = new ViewHolder();
                viewHolder.tv_book_name = (TextView) convertView.findViewById(R.id.tv_book_name);
                viewHolder.iv_cover = (ImageView) convertView.findViewById(R.id.iv_cover);
                viewHolder.tv_undownload = (TextView) convertView.findViewById(R.id.tv_undownload);
                viewHolder.rl_cover = (RelativeLayout) convertView.findViewById(R.id.rl_cover);
                viewHolder.pg_round = (RoundProgressBarWidthNumber) convertView.findViewById(R.id.pg_round);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.book = bookItem;
            // Shows the stored name without its first four characters.
            viewHolder.tv_book_name.setText(bookItem.getBookName().substring(4));
            // A stored cover longer than one byte is loaded straight from the database bytes, so
            // no network request is made for it.
            if (bookItem.getCoverImage() != null && bookItem.getCoverImage().length > 1) {//已经下载过图片
                Glide.with(MainActivity.this).load(bookItem.getCoverImage()).into(viewHolder.iv_cover);
            } else {
                // Otherwise the default cover shows until the URL fetch completes. The bitmap is
                // then PNG-encoded and written into the Book row, so the next bind of this book
                // takes the branch above.
                viewHolder.iv_cover.setImageResource(R.mipmap.default_cover);
                final ViewHolder finalViewHolder = viewHolder;
                Glide.with(MainActivity.this).load(bookItem.getCoverImageUrl()).asBitmap().into(new SimpleTarget<Bitmap>() {//未下载过图片
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        if (finalViewHolder.book == bookItem)//封面到达时这一格可能已换成别的书
                            finalViewHolder.iv_cover.setImageBitmap(bitmap);
                        // The bytes are saved to the book that was bound when the request started,
                        // even if the cell now shows another book, because bookItem is captured
                        // per call.
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        bookItem.setCoverImage(baos.toByteArray());
                        DBManager.getInstance().getBookDao().update(bookItem);//将书籍封面的二进制信息更新到数据库
                    }
                });
            }
            // Downloaded books hide the overlay. The others show the not-downloaded label and hide
            // the progress ring on each rebind; onProgress turns the ring back on while a download
            // runs.
            if (bookItem.getDownload()) {
                viewHolder.rl_cover.setVisibility(View.GONE);
                viewHolder.tv_undownload.setVisibility(View.GONE);
            } else {
                viewHolder.tv_undownload.setVisibility(View.VISIBLE);
                viewHolder.rl_cover.setVisibility(View.VISIBLE);
                viewHolder.pg_round.setVisibility(View.GONE);
            }
            return convertView;
        }

        // Cached child views of one grid cell, plus the book it was last bound to, which the cover
        // callback compares against before setting the image.
        class ViewHolder {
            TextView tv_book_name;
            ImageView iv_cover;
            TextView tv_undownload;
            RelativeLayout rl_cover;
            RoundProgressBarWidthNumber pg_round;
            Book book;
        }
    };

    private ImageView iv_user;
    /**
     * A book is in this set from the listener's onStart until an error, a cancel, or the end of
     * installation; onItemClick refuses to start it again while it is here.
     */
    private Set<Book> downloadingBooks = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Fills bookList before the adapter is attached. When the table is empty this starts an
        // asynchronous fetch instead, which fills the list when it succeeds.
        getBooks();
        DBManager.getInstance().getBookDao().loadAll();
        gv_book = (GridView) findViewById(R.id.gv_book);
        gv_book.setOnItemClickListener(this);
        gv_book.setOnItemLongClickListener(this);
        gv_book.setAdapter(bookAdapter);

        initUserInfo();
        // The stored value is the time of the last launch, and 0 means there has been none. The
        // first launch only records the time, so the version check and the remote refresh run from
        // the second launch on.
        long checkTime = (long) SharePreferencesUtil.get(MainActivity.this, "checkUpdate", 0l);

        long currentTime = System.currentTimeMillis();
        if (checkTime == 0) {
            SharePreferencesUtil.put(MainActivity.this, "checkUpdate", currentTime);
            return;
        } else {
            SharePreferencesUtil.put(MainActivity.this, "checkUpdate", currentTime);
            checkUpdate();
            getBookLisRemote();
        }
    }

    private void checkUpdate() {

        try {
            // Only rows with a higher versionCode than the installed one are returned, newest
            // first, so list.get(0) is the latest. For example, installed 5 with server rows 6 and
            // 8 shows the dialog for 8.
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            AVQuery<AVObject> query = new AVQuery<>("ApkVersion");
            query.whereGreaterThan("versionCode", versionCode);
            query.orderByDescending("versionCode");
            //数据库查询最新大于当前版本的apk的描述
            query.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> list, AVException e) {
                    // A null or empty list, as when no newer version exists, shows nothing.
                    if (list != null && !list.isEmpty()) {
                        AVObject object = list.get(0);
                        boolean necessity = (boolean) object.get("necessity");
                        String updateUrl = (String) object.get("downUrl");
                        String description = (String) object.get("description");
                        new VersionUpdateDialog(MainActivity.this, necessity, updateUrl, description).show();
                        return;
                    }
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void initUserInfo() {
        iv_user = (ImageView) findViewById(R.id.iv_user);
        iv_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, UserCenterActivity.class);
                startActivity(intent);
            }
        });
    }

    private void getBooks() {
        // The remote fetch is started only when the table has no rows; otherwise the stored books
        // are shown without contacting the server.
        long bookCount = DBManager.getInstance().getBookDao().count();
        if (bookCount == 0) {//如果数据库中没有书本信息
            getBookLisRemote();
        } else {//如果有就直接加载
            bookList.addAll(DBManager.getInstance().getBookDao().loadAll());
        }
    }

    /**
     * Fetches the remote book list, merges it into the Book table, then reloads the grid from the
     * table and syncs purchase state.
     */
    private void getBookLisRemote() {
        HttpManager.getInstance().getAsyn("http://www.bookshelf.example/book/index/get_hsd_list", new OnResponseListener<String>() {
            @Override
            public void onStart(int what) {
            }

            @Override
            public void onSucceed(int what, Response<String> response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.get());
                    JSONArray data = jsonObject.getJSONArray("data");
                    List<Book> bookList = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject object = data.getJSONObject(i);
                        // An existing row is reused, so fields the server does not send, such as
                        // the download flag and the cached cover bytes, survive the merge.
                        Book book = DBManager.getInstance().getBookDao().load(object.getString("id"));
                        if (book == null) {
                            book = new Book();
                        }
                        book.setBookId(object.getString("id"));
                        book.setBookName(object.getString("book_name"));
                        book.setPublishingId(object.getString("publishing_id"));
                        book.setSubjectId(object.getString("subject_id"));
                        book.setGrade(object.getString("grade"));
                        book.setBookTypeId(object.getString("book_type_id"));
                        book.setDownloadTryUrl(object.getString("download_try_url"));
                        book.setDownloadCompletedUrl(object.getString("download_completed_url"));
                        book.setCoverImageUrl(object.getString("cover_image_url"));
                        bookList.add(book);
                    }
                    // Writes all merged books in one transaction, replacing rows with the same
                    // book id.
                    DBManager.getInstance().getBookDao().insertOrReplaceInTx(bookList);

                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Runs even after a JSON error, so the grid is reloaded from whatever the
                    // table holds. An empty table leaves the shown list untouched.
                    if (DBManager.getInstance().getBookDao().count() != 0) {
                        // MainActivity.this is needed here because the local bookList above
                        // shadows the field.
                        MainActivity.this.bookList.clear();
                        MainActivity.this.bookList.addAll(DBManager.getInstance().getBookDao().loadAll());
                        MainActivity.this.bookAdapter.notifyDataSetChanged();
                        ((MyApplication) getApplication()).syncPurchasedBookInfo();//将书的购买情况同步到本地的数据库
                    }
                }
            }

            // A failed request changes nothing; the grid keeps its current list.
            @Override
            public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {

            }

            @Override
            public void onFinish(int what) {

            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, final View view, int position, long id) {
        // view is the tapped grid cell. The download path looks up the progress ring inside it, so
        // progress is drawn on the cell that was tapped.
        final Book bookItem = bookList.get(position);
        if (bookItem.getDownload()) {//当前书本已结经下载
            Intent intent = new Intent(MainActivity.this, FirstMenuActivity.class);
            intent.putExtra(BOOK_ID, bookList.get(position).getBookId());
            startActivity(intent);
        } else {
            if (bookItem.getDownloadTryUrl() == null || bookItem.getDownloadTryUrl().isEmpty()) {//不提供赠送
                Toast.show(MainActivity.this, getString(R.string.can_not_download));
                return;
            }
            if (!NetworkUtils.isNetworkAvailable(MainActivity.this)) {//请检查网络连接
                Toast.show(MainActivity.this, getString(R.string.network_unavailable));
                return;
            }
            // Stops a second download of a book whose download has already started.
            if (downloadingBooks.contains(bookItem)) {
                Toast.show(this, "当前书本正在下载");
                return;
            }
            if (!NetworkUtils.isMobileNetwork(MainActivity.this)) {//当前不为手机网络
                downLoadBook(view, bookItem);
            } else {//当前为手机网络
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("当前为手机移动网络，书本内容大约20MB(建议使用wifi下载)，是否继续下载？");
                builder.setNegativeButton(R.string.download_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                    }
                }).setPositiveButton(getString(R.string.dowmload_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        downLoadBook(view, bookItem);
                    }
                });
                builder.create().show();
            }
        }

    }

    private void downLoadBook(final View view, final Book book) {
        // Refuses a book id whose zip path would resolve outside the files directory; for example,
        // an id of ../x gives filesDir/../x.zip.
        if (!isInsideDirectory(getFilesDir(), new File(getFilesDir(), book.getBookId() + ".zip"))) {
            Toast.show(MainActivity.this, getString(R.string.can_not_download));
            return;
        }
        RoundProgressBarWidthNumber mRoundProgressBar = (RoundProgressBarWidthNumber) view.findViewById(R.id.pg_round);
        mRoundProgressBar.setVisibility(View.VISIBLE);
        mRoundProgressBar.setProgress(0);
        mRoundProgressBar.setProgressColor(0xffffff, 0xff999999);
        ((MyApplication) getApplication()).downloadBook(MainActivity.this, book.getDownloadTryUrl(), getFilesDir().getPath()
                , book.getBookId() + ".zip", new ZipDownloadListener(book, view));
    }

    /**
     * Returns true in every case, so a long press never also fires onItemClick. Only downloaded
     * books get the menu.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        final Book book = bookList.get(position);
        if (book.getDownload()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1
                            , new String[]{getString(R.string.update_book)
                            , getString(R.string.delete_book)}),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // which follows the order of the two strings in the adapter array: 0
                            // is update and 1 is delete.
                            switch (which) {
                                case 0://检查版本更新
                                    ((MyApplication) getApplication()).checkBookVersion(MainActivity.this, book);
                                    break;
                                case 1://删除书籍
                                    deleteBookDialog(book);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
            builder.create().show();
        }
        return true;
    }

    /**
     * Asks for confirmation; deleteBook runs only from the positive button.
     */
    private void deleteBookDialog(final Book book) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(book.getBookName())
                .setMessage(getString(R.string.confirm_delete_book))
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteBook(book);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create().show();
    }

    private void deleteBook(final Book book) {
        // File and database removal runs off the UI thread, and the grid refresh is posted back
        // with runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                try {
                    String bookFolder = getFilesDir().getAbsolutePath() + "/" + book.getBookId();
                    String recordFolder = getFilesDir().getAbsolutePath() + "/record/" + book.getBookId();
                    // Each folder is deleted only when its path stays inside its parent directory.
                    if (isInsideDirectory(getFilesDir(), new File(bookFolder))) {
                        FileUtils.delFolder(bookFolder);
                    }
                    if (isInsideDirectory(new File(getFilesDir(), "record"), new File(recordFolder))) {
                        FileUtils.delFolder(recordFolder);
                    }
                    List<Menu> bookToMenu = book.getBookToMenu();
                    List<ExerciseGroup> exerciseGroups = DBManager.getInstance().getExerciseGroupDao().queryBuilder().where(ExerciseGroupDao.Properties.BookId.eq(book.getBookId())).list();
                    List<Exercise> exercises = DBManager.getInstance().getExerciseDao().queryBuilder().where(ExerciseDao.Properties.BookId.eq(book.getBookId())).list();
                    List<WrongNote> wrongNotes = DBManager.getInstance().getWrongNoteDao().queryBuilder().where(WrongNoteDao.Properties.BookId.eq(book.getBookId())).list();
                    // Record rows are reached through each exercise, so they are deleted while the
                    // exercise list is still loaded, before the exercises themselves.
                    for (Exercise e : exercises) {
                        DBManager.getInstance().getRecordDao().deleteInTx(e.getRecordList());
                    }
                    DBManager.getInstance().getMenuDao().deleteInTx(bookToMenu);
                    DBManager.getInstance().getExerciseGroupDao().deleteInTx(exerciseGroups);
                    DBManager.getInstance().getExerciseDao().deleteInTx(exercises);
                    DBManager.getInstance().getWrongNoteDao().deleteInTx(wrongNotes);
                    // The Book row itself is kept with both flags cleared, so the book goes back
                    // to the not-downloaded state and can be downloaded again.
                    book.setDownload(false);
                    book.setIsCompleted(false);
                    book.update();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.show(MainActivity.this, getString(R.string.delete_book_error));
                    // On any failure the method returns before the success refresh is posted.
                    return;
                }
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bookAdapter.notifyDataSetChanged();
                        Toast.show(MainActivity.this, getString(R.string.delete_book_success));
                    }
                });

            }
        }.start();


    }

    /**
     * Listener for one book's zip download, bound to the grid cell that was tapped when it began.
     * It keeps that cell's progress ring and downloadingBooks in step with the download.
     */
    class ZipDownloadListener implements DownloadListener {
        private RoundProgressBarWidthNumber mRoundProgressBar;
        private Book book;
        private View view;

        public ZipDownloadListener(Book book, View view) {
            this.view = view;
            mRoundProgressBar = (RoundProgressBarWidthNumber) view.findViewById(R.id.pg_round);
            mRoundProgressBar.setVisibility(View.VISIBLE);
            mRoundProgressBar.setProgress(0);
            mRoundProgressBar.setProgressColor(0xffffff, 0xff999999);
            this.book = book;
        }

        @Override
        public void onDownloadError(int what, Exception exception) {
            mRoundProgressBar.setVisibility(View.GONE);
            downloadingBooks.remove(book);
        }

        @Override
        public void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount) {
            // The book joins downloadingBooks only when the download actually starts, not when it
            // is requested.
            downloadingBooks.add(book);
        }

        @Override
        public void onProgress(int what, int progress, long fileCount) {
            mRoundProgressBar.setVisibility(View.VISIBLE);
            mRoundProgressBar.setProgress(progress);
        }

        @Override
        public void onFinish(int what, String filePath) {
            //解压、导入大的书本会卡住界面，放到后台线程
            new Thread() {
                @Override
                public void run() {
                    // filePath is not used. installBook rebuilds the zip path from the book id,
                    // which matches the file name given in downLoadBook.
                    installBook(book, view);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // downloadingBooks is cleared only after installation, so a tap during
                            // unpacking still reports the book as downloading.
                            bookAdapter.notifyDataSetChanged();
                            mRoundProgressBar.setVisibility(View.GONE);
                            downloadingBooks.remove(book);
                        }
                    });
                }
            }.start();
        }

        @Override
        public void onCancel(int what) {
            mRoundProgressBar.setVisibility(View.GONE);
            downloadingBooks.remove(book);
        }

    }

    /**
     * Unpacks filesDir/<bookId>.zip into filesDir/<bookId>, imports it into the database, then
     * marks the book downloaded. It runs on the worker thread started in onFinish.
     */
    private void installBook(Book book, View view) {
        File zipFile = new File(getFilesDir().getPath() + "/" + book.getBookId() + ".zip");
        final File bookDirectory = new File(getFilesDir().getPath() + "/" + book.getBookId());
        if (!isInsideDirectory(getFilesDir(), zipFile) || !isInsideDirectory(getFilesDir(), bookDirectory))
            return;
        // An existing directory is not unpacked again, and the import then uses the content it
        // already holds.
        if (!bookDirectory.exists()) {
            if (bookDirectory.mkdir())
                ZipUtil.unpack(zipFile, bookDirectory, new NameMapper() {
                    @Override
                    public String map(String name) {
                        // Entries whose names resolve outside the book directory map to null,
                        // which makes ZipUtil skip them.
                        return isInsideDirectory(bookDirectory, new File(bookDirectory, name)) ? name : null;
                    }
                });
        }
        // If mkdir failed there is nothing to import, so the book stays undownloaded. The zip also
        // stays, since the finally block below is not reached.
        if (!bookDirectory.exists())
            return;
        try {
            ImportBookDBTool.instalBook(MainActivity.this, book);
            // The flag is set only after a successful import, so a failed import leaves the book
            // undownloaded.
            book.setDownload(true);
            book.update();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.show(MainActivity.this, getString(R.string.book_error));
            // A failed import clears the unpacked content so the book can be installed again from
            // a fresh download.
            FileUtils.delAllFile(bookDirectory);
        } finally {
            // deleteFile resolves the name against the files directory, where the zip was saved,
            // and runs whether the import succeeded or not.
            deleteFile(zipFile.getName());
        }
    }

    /**
     * Compares canonical paths, so .. segments and symlinks are resolved first. The trailing
     * separator stops a sibling such as files2 from matching base files, and it makes base itself
     * count as outside. An IOException also counts as outside. For example, with base /data/files,
     * the file /data/files/7/../../x gives /data/x, which fails the check.
     */
    private static boolean isInsideDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {
        // A second back press within 2000 ms of the first exits. The posted runnable resets the
        // flag once that window ends.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.show(this, getString(R.string.double_press_back));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }
}
