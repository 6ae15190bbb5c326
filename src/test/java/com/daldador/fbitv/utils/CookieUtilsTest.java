/*
 * Checks that stored values of each type survive a fresh CookieUtils instance. They are read back
 * from the named SharedPreferences file, not from memory. The test also checks what missing and
 * cleared keys read as, and how LoginUtils.hasLogin depends on the token and address keys.
 */
package com.daldador.fbitv.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldador.fbitv.AppTestCase;
import com.daldador.fbitv.Consts;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The stored settings, as a later start reads them, and what they say of the login. */
public class CookieUtilsTest extends AppTestCase {

    @Test
    public void valuesOutliveTheInstanceInTheirPreferences() throws Exception {
        CookieUtils cache = CookieUtils.getInstance();
        cache.setCache("s", "v");
        cache.setCache("b", true);
        cache.setLongCache("l", 5L);
        cache.setIntCache("i", 7);
        // Reading the SharedPreferences file directly shows that setCache has already written the
        // value under SP_NAME_FOR_CACHE.
        assertEquals("v", RuntimeEnvironment.getApplication()
                .getSharedPreferences(Consts.SP_NAME_FOR_CACHE, 0).getString("s", null));

        // resetStatics drops the instance, so the later reads must come from the preferences file.
        resetStatics();
        CookieUtils later = CookieUtils.getInstance();
        assertEquals("v", later.getCache("s"));
        assertTrue(later.getBooleanCache("b"));
        assertEquals(5L, later.getLongCache("l"));
        assertEquals(7, later.getIntCache("i"));
        // A missing string reads as null and a missing int reads as -1, while a cleared string
        // reads as an empty string, not null.
        assertNull(later.getCache("missing"));
        assertEquals(-1, later.getIntCache("missing"));
        later.clearCache("s");
        assertEquals("", later.getCache("s"));
    }

    @Test
    public void hasLoginNeedsBothTokenAndAddress() {
        CookieUtils cache = CookieUtils.getInstance();
        // hasLogin is false with only the token set and true once the address is also set;
        // clearing the token alone makes it false again.
        assertFalse(LoginUtils.hasLogin());
        cache.setCache(CookieUtils.CACHE_TOKEN, "t");
        assertFalse(LoginUtils.hasLogin());
        cache.setCache(CookieUtils.CACHE_IP, "127.0.0.1:8080");
        assertTrue(LoginUtils.hasLogin());
        cache.clearCache(CookieUtils.CACHE_TOKEN);
        assertFalse(LoginUtils.hasLogin());
    }
}
