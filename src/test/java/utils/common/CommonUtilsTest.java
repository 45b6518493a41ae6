package utils.common;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.*;

/** The rules the data helpers carry: the watch list's ids, the map datum, the input checks. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {
    @Test
    public void deviceListKeepsWatchIdsOnly() {
        ArrayList<HashMap<String, String>> l = JsonUtils.parseDeviceJson(
                "[{\"p\":1,\"id\":\"c100\"},{\"p\":0,\"id\":\"x200\"},{\"p\":0,\"id\":\"C300\"},{\"id\":\"c400\"},{\"p\":1,\"id\":\"c500\"}]");
        assertEquals(2, l.size());
        assertEquals("c100", l.get(0).get("id"));
        assertEquals("1", l.get(0).get("p"));
        assertEquals("C300", l.get(1).get("id"));
        assertEquals("0", l.get(1).get("p"));
        assertTrue(JsonUtils.parseDeviceJson(null).isEmpty());
        assertTrue(JsonUtils.parseDeviceJson("not json").isEmpty());
    }

    @Test
    public void gpsPointMovesToTheMapDatumInChinaOnly() {
        double[] bj = new GpsCorrect().transform(39.915, 116.404);
        assertEquals(39.91640, bj[0], 1e-5);
        assertEquals(116.41024, bj[1], 1e-5);
        double[] paris = new GpsCorrect().transform(48.85, 2.35);
        assertEquals(48.85, paris[0], 0);
        assertEquals(2.35, paris[1], 0);
    }

    @Test
    public void inputChecks() {
        assertTrue(CheckUtil.isEmail("mum@mail.example"));
        assertFalse(CheckUtil.isEmail("mum@"));
        assertFalse(CheckUtil.isCharIllegal("妈妈2"));
        assertTrue(CheckUtil.isCharIllegal("ma ma!"));
        EditText e = new EditText(RuntimeEnvironment.getApplication());
        CheckUtil.insertLimit(e, 11);
        e.setText("138000000019");
        assertEquals("13800000001", e.getText().toString());
    }
}
