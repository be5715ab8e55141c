/*
 * Tests the CommonUtil rules the lock screen jobs use, without any UI. These cover local midnight,
 * the daily maximum kept in preferences, the two backoff ladders over SettingCode.limitMap and
 * limitRewardMap, and the sign-in count. They also cover jsonToMap, VersionCompare, and the AES
 * encryption the backend decrypts. Each test sets the SettingCode fields it needs, because setUp
 * leaves them empty.
 */
package com.example.tangping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.tangping.util.CommonUtil;
import com.example.tangping.util.SharedPreferencesHelper;
import com.example.tangping.util.VersionCompare;

import org.junit.Test;

import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The rules the jobs rest on: daily maximum, backoff levels, sign-in count, config parsing,
 * versions and the encryption the backend reads.
 */
public class RulesTest extends AppTestBase {
    /**
     * In seconds, fixed once per test instance so every call in a test uses the same now.
     */
    private final long now = CommonUtil.getCurrentTimeMillis() / 1000;

    @Test
    public void tomorrowTimeIsTheNextLocalMidnight() {
        long midnight = CommonUtil.getTomorrowTime(now);
        // The next midnight is strictly after now and at most one day later.
        assertTrue(midnight > now && midnight - now <= 24 * 3600);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(midnight * 1000);
        // The sum of hour, minute and second is zero only if each of them is.
        assertEquals(0, calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) + calendar.get(Calendar.SECOND));
        // Called at midnight itself, it gives the following midnight; the 3600 s delta allows for
        // a daylight saving shift.
        assertEquals(midnight + 24 * 3600, CommonUtil.getTomorrowTime(midnight), 3600);
    }

    @Test
    public void dailyMaximumHoldsUntilMidnightThenClears() {
        SettingCode.dbName = dbName;
        // No maximum has been stored yet for this dbName.
        assertFalse(CommonUtil.maxSlide(app, now));
        long midnight = CommonUtil.getTomorrowTime(now);
        SharedPreferencesHelper.saveBoolean(app, "maxSlide", true);
        SharedPreferencesHelper.saveLong(app, dbName + ":nextSlideTime", midnight);

        // initSlide returns true while the stored maximum holds.
        assertTrue(CommonUtil.initSlide(app, now));
        assertTrue(CommonUtil.maxSlide(app, midnight - 1));
        // At midnight the maximum ends, and the check itself clears the preference and
        // SettingCode.maxSlide.
        assertFalse(CommonUtil.maxSlide(app, midnight));
        assertFalse(SharedPreferencesHelper.getBoolean(app, "maxSlide", true));
        assertFalse(SettingCode.maxSlide);
        assertFalse(CommonUtil.maxSlide(app, now));
    }

    @Test
    public void splashBackoffClimbsLevelsStaysAtLastAndRestarts() {
        SettingCode.limitMap = CommonUtil.jsonToMap("{\"1\":\"1\",\"2\":\"5\",\"3\":\"99999\"}");
        // Level 0 means no wait.
        assertEquals(0, CommonUtil.getCurLimitTime(app));
        // Each setCurLimit call steps one level and returns its value: 1, then 5, then 99999,
        // which then stays at 99999.
        assertEquals(1, CommonUtil.setCurLimit(app));
        assertEquals(1, CommonUtil.getCurLimitTime(app));
        assertEquals(5, CommonUtil.setCurLimit(app));
        assertEquals(99999, CommonUtil.setCurLimit(app));
        assertEquals(99999, CommonUtil.setCurLimit(app));
        // At the top level, curNextLimitTime becomes the next midnight, within 2 s.
        assertEquals(CommonUtil.getTomorrowTime(now), SettingCode.curNextLimitTime, 2);

        // Once curNextLimitTime is reached, the wait reads 0 and the next step starts again at
        // level 1.
        SettingCode.curNextLimitTime = (int) now;
        assertEquals(0, CommonUtil.getCurLimitTime(app));
        assertEquals(1, CommonUtil.setCurLimit(app));
        // setLimitInit returns the ladder to no wait.
        CommonUtil.setLimitInit(app);
        assertEquals(0, CommonUtil.getCurLimitTime(app));

        // Without a key "1" in the map, the first step finds no value and returns 0.
        SettingCode.limitMap = CommonUtil.jsonToMap("{\"2\":\"5\"}");
        assertEquals(0, CommonUtil.setCurLimit(app));
    }

    @Test
    public void rewardBackoffHasItsOwnLevel() {
        SettingCode.limitMap = CommonUtil.jsonToMap("{\"1\":\"3\"}");
        SettingCode.limitRewardMap = CommonUtil.jsonToMap("{\"1\":\"2\",\"2\":\"99999\"}");
        // The reward ladder steps on its own: after two steps it is at 99999 while the splash wait
        // is still 0, although limitMap has a level 1.
        assertEquals(2, CommonUtil.setCurLimitRewardTime(app));
        assertEquals(99999, CommonUtil.setCurLimitRewardTime(app));
        assertEquals(0, CommonUtil.getCurLimitTime(app));
        assertEquals(99999, CommonUtil.getCurLimitRewardTime(app));

        // Reaching curNextLimitRewardTime, or calling setRewardLimitInit, brings the reward wait
        // back to 0.
        SettingCode.curNextLimitRewardTime = (int) now;
        assertEquals(0, CommonUtil.getCurLimitRewardTime(app));
        CommonUtil.setCurLimitRewardTime(app);
        CommonUtil.setRewardLimitInit(app);
        assertEquals(0, CommonUtil.getCurLimitRewardTime(app));
    }

    @Test
    public void signInCountLastsUntilItsTime() {
        SettingCode.dbName = dbName;
        // The count is stored under dbName and holds only while now is before slide_time; at
        // slide_time itself it reads 0.
        assertEquals(0, CommonUtil.maxSignInCount(app, now));
        SharedPreferencesHelper.saveInt(app, dbName + ":slide", 3);
        SharedPreferencesHelper.saveLong(app, dbName + ":slide_time", now + 10);
        assertEquals(3, CommonUtil.maxSignInCount(app, now));
        assertEquals(0, CommonUtil.maxSignInCount(app, now + 10));
    }

    @Test
    public void jsonToMapKeepsNestedJsonAsText() {
        // Non-string values come back as JSON text: the number 2 as "2", and objects and arrays
        // unchanged, so a nested object needs a second jsonToMap.
        Map<String, String> map = CommonUtil.jsonToMap("{\"a\":\"x\",\"b\":2,\"c\":{\"1\":\"5\"},\"d\":[1,2]}");
        assertEquals("x", map.get("a"));
        assertEquals("2", map.get("b"));
        assertEquals("5", CommonUtil.jsonToMap(map.get("c")).get("1"));
        assertEquals("[1,2]", map.get("d"));
        // null and empty input give an empty map rather than an exception.
        assertTrue(CommonUtil.jsonToMap(null).isEmpty());
        assertTrue(CommonUtil.jsonToMap("").isEmpty());
    }

    @Test
    public void versionsCompareNumberByNumber() {
        // Parts compare as numbers, so 2 is less than 10, and a missing part counts as 0.
        assertEquals(-1, VersionCompare.compare("1.2", "1.10"));
        assertEquals(0, VersionCompare.compare("1.2", "1.2.0"));
        assertEquals(1, VersionCompare.compare("2.0", "1.9.9"));
        // The versionName comes from the app's package info.
        assertEquals("1.2", VersionCompare.getVersion(app).get("versionName"));
    }

    @Test
    public void encryptionIsWhatTheBackendDecrypts() throws Exception {
        Properties settings = new Properties();
        // The key is read from the same properties file the backend reads.
        try (FileReader reader = new FileReader("stubs/backend/backend.properties")) {
            settings.load(reader);
        }
        String json = "{\"time\":\"1700000000\",\"oaid\":\"device-1\"}";
        // Decryption uses AES/ECB/PKCS5Padding with the key's UTF-8 bytes, so encryption must
        // return Base64 text of that scheme to round-trip.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(settings.getProperty("aes_key").getBytes(StandardCharsets.UTF_8), "AES"));

        byte[] plain = cipher.doFinal(Base64.getDecoder().decode(CommonUtil.encryption(json)));

        assertEquals(json, new String(plain, StandardCharsets.UTF_8));
        Map<String, Object> params = new HashMap<>();
        params.put("k", "v");
        // A single pair gives key=value with no extra separators.
        assertEquals("k=v", CommonUtil.mapToQueryString(params));
    }
}
