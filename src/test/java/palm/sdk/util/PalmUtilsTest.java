package palm.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PalmUtilsTest {

    @Test
    public void parseAuthResponseReadsQueryOrFragment() {
        Bundle code = PalmUtils.parseAuthResponse("https://cb/x?state=s1&code=c%2B1");
        assertEquals("c+1", code.getString("code"));
        assertEquals("s1", code.getString("state"));

        Bundle token = PalmUtils.parseAuthResponse("https://cb/x#access_token=t1&open_id=o1");
        assertEquals("t1", token.getString("access_token"));
        assertEquals("o1", token.getString("open_id"));

        Bundle error = PalmUtils.parseAuthResponse("https://cb/x?error=access_denied&errorCode=40056");
        assertEquals("40056", error.getString("errorCode"));
        assertEquals("denied", PalmUtils.parseAuthResponse("https://cb#error=denied").getString("error"));
    }

    @Test
    public void parseAuthResponseGivesNullWithoutAnswer() {
        assertNull(PalmUtils.parseAuthResponse("https://cb/x"));
        assertNull(PalmUtils.parseAuthResponse("https://cb/x?state=s1"));
        assertNull(PalmUtils.parseAuthResponse("?code=c1"));
        // a query without an answer is not read as a fragment
        assertNull(PalmUtils.parseAuthResponse("https://cb/x?a=1#access_token=t"));
    }

    @Test
    public void parseQueryStringSkipsAndBlanksOddPairs() {
        Bundle bundle = PalmUtils.parseQueryString("a=b=c&=x&k=&e&n=1&n=2&s=x+y%26z");
        assertEquals("", bundle.getString("a"));
        assertEquals("", bundle.getString("k"));
        assertEquals("", bundle.getString("e"));
        assertEquals("2", bundle.getString("n"));
        assertEquals("x y&z", bundle.getString("s"));
        assertFalse(bundle.containsKey(""));
        assertEquals(0, PalmUtils.parseQueryString(null).size());
    }

    @Test
    public void buildQueryStringEncodesAndStopsAtNull() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("a b", "x y&z");
        params.put("n", 1);
        params.put("gone", null);
        params.put("after", "v");
        String query = PalmUtils.buildQueryString(params);
        assertTrue(query.startsWith("a+b=x+y%26z&n=1"));
        assertFalse(query.contains("after"));
    }
}
