package linktop.bw.fragment;

import android.content.ContentValues;
import android.widget.Button;
import android.widget.ListView;

import com.example.kidproject.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import cssserver.CssServer;
import linktop.bw.activity.BearApplication;
import linktop.bw.activity.MainActivity;
import support.AppTest;
import utils.common.Config;
import utils.db.SQLiteDBHelper;

import static linktop.bw.fragment.InteractiveFragmentTest.PID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 42: words pushed to the watch from the study tab, their pictures and sounds downloaded. */
public class StudyFragmentTest extends AppTest {
    MainActivity main;
    ListView words;

    @Before
    public void bound() throws Exception {
        signedIn(InteractiveFragmentTest.PHONE, "secret1");
        InteractiveFragmentTest.bind(app);
        CssServer.setLongConn(PID, true);
    }

    /** A word of table_words_infos, its picture and sound on the server. */
    private void word(int id, String eng, byte[] img, byte[] sound) {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("engword", eng);
        cv.put("chsmean", "词" + id);
        cv.put("symbol", "[" + eng + "]");
        cv.put("thumbref", CssServer.addFile(eng + ".png", img));
        cv.put("thumbfn", eng + ".png");
        cv.put("soundref", CssServer.addFile(eng + ".mp3", sound));
        cv.put("soundfn", eng + ".mp3");
        SQLiteDBHelper.getInstance(app).getWritableDatabase().insert("table_words_infos", null, cv);
    }

    private void openStudy() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(new Callable<Boolean>() {
            public Boolean call() { return PID.equals(BearApplication.deviceId); }
        });
        main.findViewById(R.id.tab3).performClick();
        words = (ListView) main.findViewById(R.id.sb_lv_words);
    }

    private void pick(int position) {
        words.performItemClick(words.getAdapter().getView(position, null, words), position, position);
    }

    private void toast(final String text) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() { return text.equals(ShadowToast.getTextOfLatestToast()); }
        });
    }

    @Test
    public void pushARangeOfWordsAndTheirFilesAreDownloaded() throws Exception {
        word(1, "apple", new byte[]{1, 1}, new byte[]{2, 2, 2});
        word(2, "boy", new byte[]{3}, new byte[]{4});
        word(3, "cat", new byte[]{5}, new byte[]{6, 6});
        openStudy();
        final File sound = new File(Config.WORDS_SOUND_PATH + "cat.mp3"), image = new File(Config.WORDS_IMAGE_PATH + "apple.png");
        until(new Callable<Boolean>() {
            public Boolean call() { return sound.exists() && image.exists(); }
        });
        assertArrayEquals(new byte[]{6, 6}, Files.readAllBytes(sound.toPath()));
        assertArrayEquals(new byte[]{1, 1}, Files.readAllBytes(image.toPath()));
        assertArrayEquals(new byte[]{4}, Files.readAllBytes(new File(Config.WORDS_SOUND_PATH + "boy.mp3").toPath()));
        assertEquals(3, words.getAdapter().getCount());

        Button push = (Button) main.findViewById(R.id.sb_btn_push);
        push.performClick(); // edit mode
        assertEquals("推送到手表", push.getText().toString());
        push.performClick();
        toast("请点选起止词汇");
        pick(0);
        pick(2);
        push.performClick();
        toast("词汇已推送到手表");
        assertTrue(CssServer.commands(PID).get(0).startsWith("voc_study:1-3:"));
    }

    @Test
    public void noMoneyOrNoConnectionShowTheirMessages() throws Exception {
        word(1, "dog", new byte[]{1}, new byte[]{2});
        openStudy();
        Button push = (Button) main.findViewById(R.id.sb_btn_push);
        push.performClick();
        pick(0);
        CssServer.setMoney(PID, 0);
        push.performClick();
        toast(main.getString(R.string.nomoney));
        CssServer.setMoney(PID, 10);
        CssServer.setLongConn(PID, false);
        push.performClick();
        toast("词汇推送失败");
        assertTrue(CssServer.commands(PID).isEmpty());
    }
}
