/*
 * Lists vocabulary from table_words_infos and plays a word's pronunciation on tap. An edit mode
 * lets the user mark an inclusive range of words and push it to the watch. When the table is empty
 * the words are fetched from the server in the background, inserted, and initData runs again.
 * Thumbnails and sound files missing on disk are downloaded on a separate thread, and mHandler
 * redraws when they arrive. Push results also come back through mHandler as toasts.
 */
package linktop.bw.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.kidproject.R;
import com.zendatro.API.CSSResult;
import com.zendatro.requestParam.DownloadParam;
import com.zendatro.requestParam.FileEnum;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import linktop.bw.activity.BearApplication;
import linktop.bw.activity.MainActivity;
import linktop.bw.uis.ToastUtil;

import utils.common.Config;
import utils.db.SQLiteDBHelper;
import utils.nets.DownLoadMultiFilesRunnable;
import utils.nets.HttpUtils;
import utils.nets.PushWordsTask;

/**
 * 学习页：table_words_infos 中的词汇（为空时从服务器取得）；编辑状态下选出一段词汇（起止两词）推送到手表。
 */
public class StudyFragment extends BaseFragment {
    /**
     * Array indices follow the column order of the query in initData, so changing that query
     * changes every index used below. Null columns are stored as empty strings.
     */
    private ArrayList<String[]> mWords = new ArrayList<String[]>();// id, engword, chsmean, symbol, thumbref, thumbfn, soundref, soundfn
    private boolean isEdit;
    /**
     * Inclusive selection range over mWords positions, with start never above end; -1 in both
     * means nothing is selected.
     */
    private int start = -1, end = -1;
    private ListView lvWords;
    private Button btnPush;
    private BaseAdapter mAdapter;
    private MediaPlayer mPlayer;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (getActivity() == null) return;
            switch (msg.what) {
                case PushWordsTask.PUSH_SUCCESS:
                    ToastUtil.show(getActivity(), "词汇已推送到手表");
                    break;
                case PushWordsTask.PUSH_FAILER:
                    ToastUtil.show(getActivity(), "词汇推送失败");
                    break;
                case PushWordsTask.NoMoney:
                    ToastUtil.show(getActivity(), R.string.nomoney);
                    break;
                case DownLoadMultiFilesRunnable.MULTIFILES_DOWNLOADED:
                    // Redrawing makes getView decode the freshly downloaded images.
                    mAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sb_fragment_study, container, false);
        lvWords = (ListView) view.findViewById(R.id.sb_lv_words);
        lvWords.setEmptyView(view.findViewById(R.id.sb_tv_empty));
        btnPush = (Button) view.findViewById(R.id.sb_btn_push);
        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mWords.size();
            }

            @Override
            public Object getItem(int position) {
                return mWords.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled; the image is decoded from disk on every bind, and a missing
                // file leaves the image empty.
                if (convertView == null)
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.sb_item_word, parent, false);
                String[] word = mWords.get(position);
                ((TextView) convertView.findViewById(R.id.sb_tv_word)).setText(word[1] + "  " + word[3]);
                ((TextView) convertView.findViewById(R.id.sb_tv_mean)).setText(word[2]);
                ImageView iv = (ImageView) convertView.findViewById(R.id.sb_iv_word);
                iv.setImageBitmap(BitmapFactory.decodeFile(Config.WORDS_IMAGE_PATH + word[5]));
                // Highlighting only shows in edit mode, for positions inside the range.
                boolean selected = isEdit && start != -1 && position >= start && position <= end;
                convertView.setBackgroundColor(selected ? Color.parseColor("#FFE0B2") : Color.TRANSPARENT);
                return convertView;
            }
        };
        lvWords.setAdapter(mAdapter);
        lvWords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Outside edit mode a tap plays the word's sound file.
                if (!isEdit) {
                    playSound(mWords.get(position)[7]);
                } else if (start == -1 || start != end) {
                    start = end = position;
                } else {
                    start = Math.min(start, position);
                    end = Math.max(end, position);
                }
                mAdapter.notifyDataSetChanged();
            }
        });
        btnPush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap only enters edit mode; later taps push the range, or ask for a
                // selection if none is made.
                if (!isEdit) {
                    isEdit = true;
                    btnPush.setText("推送到手表");
                    ((MainActivity) getActivity()).initStudyToolbarPushEdit();
                } else if (start == -1) {
                    ToastUtil.show(getActivity(), "请点选起止词汇");
                } else {
                    PushWordsTask task = new PushWordsTask(getActivity(), mHandler);
                    // Sends the ids of the two end words, not the positions. For example, ids 12
                    // and 20 become "12-20".
                    task.setIds(mWords.get(start)[0] + "-" + mWords.get(end)[0]);
                    task.execute();
                }
            }
        });
        initData();
        return view;
    }

    /** 读取词汇并下载缺少的图片与读音 */
    public void initData() {
        if (mAdapter == null || getActivity() == null) return;
        // Leaves edit mode first because reloading can shift positions under the current
        // selection.
        hideEdit();
        mWords.clear();
        ArrayList<DownloadParam> images = new ArrayList<DownloadParam>(), sounds = new ArrayList<DownloadParam>();
        HashMap<String, DownloadParam> imageMap = new HashMap<String, DownloadParam>(), soundMap = new HashMap<String, DownloadParam>();
        Cursor c = SQLiteDBHelper.getInstance(getActivity()).rawQuery(
                "select id,engword,chsmean,symbol,thumbref,thumbfn,soundref,soundfn from table_words_infos order by id", null);
        while (c.moveToNext()) {
            String[] word = new String[8];
            // Reads each column twice, mapping SQL null to "".
            for (int i = 0; i < 8; i++) word[i] = c.getString(i) == null ? "" : c.getString(i);
            mWords.add(word);
            addParam(word[4], Config.WORDS_IMAGE_PATH + word[5], word[5], images, imageMap);
            addParam(word[6], Config.WORDS_SOUND_PATH + word[7], word[7], sounds, soundMap);
        }
        c.close();
        // An empty table triggers a background fetch, and the lists are still drawn and downloads
        // started for what was read.
        if (mWords.isEmpty()) fetchWords();
        mAdapter.notifyDataSetChanged();
        download(images, imageMap, Config.WORDS_IMAGE_PATH);
        download(sounds, soundMap, Config.WORDS_SOUND_PATH);
    }

    /** 从服务器取词汇存入 table_words_infos，再读取并下载图片与读音 */
    private void fetchWords() {
        // Uses the application context so the background request does not hold on to the activity.
        final Context context = getActivity().getApplicationContext();
        new AsyncTask<Void, Void, CSSResult<Integer, String>>() {
            @Override
            protected CSSResult<Integer, String> doInBackground(Void... params) {
                return HttpUtils.newInstance(context).voc_list();
            }

            @Override
            protected void onPostExecute(CSSResult<Integer, String> result) {
                // Does nothing on a non-200 reply, or when the words have already been loaded by
                // then.
                if (result.getStatus() != 200 || !mWords.isEmpty()) return;// 另一次读取已有词汇
                try {
                    JSONArray words = new JSONArray(result.getResp());
                    SQLiteDatabase db = SQLiteDBHelper.getInstance(context).getWritableDatabase();
                    for (int i = 0; i < words.length(); i++) {
                        ContentValues cv = new ContentValues();
                        for (String col : new String[]{"id", "engword", "chsmean", "symbol", "thumbref", "thumbfn", "orgref", "orgfn", "soundref", "soundfn"})
                            cv.put(col, words.getJSONObject(i).optString(col));
                        db.insert("table_words_infos", null, cv);
                    }
                    // An empty reply array adds nothing and does not reload. A reply that is not
                    // valid JSON is only logged.
                    if (words.length() > 0) initData();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    private void addParam(String r, String path, String fn, ArrayList<DownloadParam> list, HashMap<String, DownloadParam> map) {
        // Nothing is queued when the reference or file name is empty or the file is already on
        // disk.
        if ("".equals(r) || "".equals(fn) || new File(path).exists()) return;
        DownloadParam param = new DownloadParam();
        param.deviId = BearApplication.deviceId;
        param.fn = fn;
        param.r = r;
        param.share = FileEnum.SHAREDFILE;
        param.src = "0";
        list.add(param);
        // The map is keyed by reference, so two words sharing one reference put two entries in the
        // list but only the later one in the map.
        map.put(r, param);
    }

    private void download(ArrayList<DownloadParam> list, HashMap<String, DownloadParam> map, String prefix) {
        if (list.isEmpty()) return;
        // Creates the target folder before the download thread writes into it.
        new File(prefix).mkdirs();
        DownLoadMultiFilesRunnable runnable = new DownLoadMultiFilesRunnable(getActivity(), mHandler);
        runnable.setParamsList(list);
        runnable.setRefMap(map);
        runnable.setPrifixPath(prefix);
        new Thread(runnable).start();
    }

    private void playSound(String fn) {
        // Releases any earlier player so only one pronunciation plays at a time.
        stopPlayRecord();
        File file = new File(Config.WORDS_SOUND_PATH + fn);
        if (!file.exists()) {
            // A missing file is expected while initData's downloads are still running.
            ToastUtil.show(getActivity(), "读音下载中...");
            return;
        }
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(file.getPath());
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception e) {
            // Any error during set-up releases the half-built player.
            stopPlayRecord();
        }
    }

    public boolean isEditStatus() {
        return isEdit;
    }

    public void hideEdit() {
        isEdit = false;
        start = end = -1;
        // Before the view exists only the flags are reset, with no redraw.
        if (btnPush != null) {
            btnPush.setText("选择推送");
            mAdapter.notifyDataSetChanged();
        }
    }

    public void stopPlayRecord() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
