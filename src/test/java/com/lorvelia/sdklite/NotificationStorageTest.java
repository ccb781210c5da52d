/*
 * Tests the static storage calls of NotificationServiceExtension on its three lists. Normal
 * entries are kept one per level, time-range entries one per msg_id, and day-range entries in
 * dayStart order. The tests also cover the spacing setting, the calls that pick and rotate
 * entries, cooldowns, clearing with the badge broadcast, and push-hour checks. New slots are
 * computed from the clock during each call, so timestamps are checked against a window that starts
 * at setUp. tearDown restores the default time zone.
 */
package com.lorvelia.sdklite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 6 to 12: the static calls the app makes to keep, pick and clear its notifications, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class NotificationStorageTest {
    private static final long MINUTE = 60000L;
    private static final long HOUR = 60 * MINUTE;
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    /**
     * Taken in setUp as the earliest moment any slot could be computed from, which is the lower
     * bound used by assertSlot.
     */
    private long now;

    @Before
    public void setUp() {
        app = Host.install();
        now = System.currentTimeMillis();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static JSONArray list(String json) throws JSONException {
        return new JSONArray(json);
    }

    /**
     * Joins msg_id values in stored order, for example "2,3,4", so one string assertion checks
     * both content and order.
     */
    private static String msgIds(String json) throws JSONException {
        JSONArray list = list(json);
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            ids.append(i == 0 ? "" : ",").append(list.getJSONObject(i).getInt("msg_id"));
        }
        return ids.toString();
    }

    /** Asserts the entry's timestamp is the given minutes after a moment between setUp and now. */
    private void assertSlot(long minutes, JSONObject entry) throws JSONException {
        long timestamp = entry.getLong("timestamp");
        // The slot was computed at some moment between setUp and this check. For 360 minutes, the
        // timestamp must therefore fall between now + 6 hours and the current time + 6 hours.
        assertTrue(entry.toString(), timestamp >= now + minutes * MINUTE
                && timestamp <= System.currentTimeMillis() + minutes * MINUTE);
    }

    /**
     * The title carries the msgId so entries can be told apart, and the image URL is empty so no
     * picture fetch happens.
     */
    private void storeNormal(int level, int msgId) {
        NotificationServiceExtension.storeNotificationData("Title " + msgId, "Message", level, msgId, "", app);
    }

    @Test
    public void normalListKeepsOneEntryPerLevelInLevelOrder() throws Exception {
        storeNormal(2, 1);
        storeNormal(1, 2);
        // This has the same level as msgId 1, so it replaces that entry. Ordering by levels 1, 2
        // and 3 then gives msg_ids 2, 3 and 4.
        storeNormal(2, 3);
        storeNormal(3, 4);

        assertEquals("2,3,4", msgIds(NotificationServiceExtension.getStoredNotifications(app)));
        JSONArray stored = list(NotificationServiceExtension.getStoredNotifications(app));
        // Slots start 360 minutes out and are spaced by the default 60 minutes: 360, 420 and 480.
        assertSlot(360, stored.getJSONObject(0));
        assertSlot(420, stored.getJSONObject(1));
        assertSlot(480, stored.getJSONObject(2));

        assertTrue(NotificationServiceExtension.removeNotificationByLevel(2, app));
        // The first removal finds level 2 and returns true. The second finds nothing and returns
        // false.
        assertFalse(NotificationServiceExtension.removeNotificationByLevel(2, app));
        stored = list(NotificationServiceExtension.getStoredNotifications(app));
        assertEquals("2,4", msgIds(stored.toString()));
        // Removal re-slots what is left, so msgId 4 moves up from 480 to the second slot at 420
        // minutes.
        assertSlot(420, stored.getJSONObject(1));

        NotificationServiceExtension.clearStoredNotifications(app);
        assertEquals("[]", NotificationServiceExtension.getStoredNotifications(app));
        // An empty list yields null rather than an entry.
        assertNull(NotificationServiceExtension.getEarliestReadyNotificationAndDelay(app));
    }

    @Test
    public void spacingSettingIsInMinutesAndSixtyByDefault() throws Exception {
        assertEquals(60, NotificationServiceExtension.getConfigValue(app));
        storeNormal(1, 1);
        storeNormal(2, 2);

        NotificationServiceExtension.setConfigValue(app, 15);
        // Changing the spacing to 15 minutes and resetting returns 2, the number of entries moved.
        // Their slots become 360 and 375 minutes.
        assertEquals(2, NotificationServiceExtension.resetNearbyTimestamps(app));

        JSONArray stored = list(NotificationServiceExtension.getStoredNotifications(app));
        assertSlot(360, stored.getJSONObject(0));
        assertSlot(375, stored.getJSONObject(1));
    }

    @Test
    public void earliestDueEntryIsReturnedAndMovesToTheBack() throws Exception {
        storeNormal(1, 1);
        storeNormal(2, 2);
        storeNormal(3, 3);
        // Level 1 is an hour ahead, while levels 2 and 3 are two and one minutes overdue. Of the
        // due ones, msgId 2 is the earliest.
        Host.setNormalTimes(app, now + HOUR, now - 2 * MINUTE, now - 1 * MINUTE);

        JSONObject taken = NotificationServiceExtension.getEarliestReadyNotificationAndDelay(app);

        assertEquals(2, taken.getInt("msg_id"));
        // The returned entry keeps its old due time, and the stored list is what gets rescheduled.
        assertEquals(now - 2 * MINUTE, taken.getLong("timestamp"));
        JSONArray stored = list(NotificationServiceExtension.getStoredNotifications(app));
        assertEquals("3,1,2", msgIds(stored.toString()));
        assertSlot(51, stored.getJSONObject(0));
        assertSlot(111, stored.getJSONObject(1));
        // After the take the order is 3, 1, 2, with slots at 51, 111 and 171 minutes: the first at
        // 51, then 60 apart.
        assertSlot(171, stored.getJSONObject(2));

        String notDue = NotificationServiceExtension.getStoredNotifications(app);
        assertNull(NotificationServiceExtension.getEarliestReadyNotificationAndDelay(app));
        // With nothing due, the call returns null and leaves the stored JSON unchanged.
        assertEquals(notDue, NotificationServiceExtension.getStoredNotifications(app));
    }

    @Test
    public void rearrangeReturnsTheEarliestAndRotatesTheTimestamps() throws Exception {
        storeNormal(1, 1);
        storeNormal(2, 2);
        storeNormal(3, 3);
        // None of these is due, yet the earliest, msgId 2 at +1h, is still returned.
        Host.setNormalTimes(app, now + 3 * HOUR, now + HOUR, now + 2 * HOUR);

        JSONObject earliest = NotificationServiceExtension.getEarliestReadyNotificationAndRearrange(app);

        assertEquals(2, earliest.getInt("msg_id"));
        JSONArray stored = list(NotificationServiceExtension.getStoredNotifications(app));
        assertEquals("2,3,1", msgIds(stored.toString()));
        assertEquals(now + 2 * HOUR, stored.getJSONObject(0).getLong("timestamp"));
        assertEquals(now + 3 * HOUR, stored.getJSONObject(1).getLong("timestamp"));
        // Each entry takes the next later time and the latest wraps to the earliest. msgId 2 goes
        // from +1h to +2h, msgId 3 from +2h to +3h, and msgId 1 from +3h to +1h. This gives the
        // order 2, 3, 1.
        assertEquals(now + HOUR, stored.getJSONObject(2).getLong("timestamp"));
    }

    private void storeTimeRange(int msgId, String title, long start, long end) {
        // The message holds a %d placeholder, which the take fills with the days left.
        NotificationServiceExtension.storeTimeRangeNotificationData(title, "%d days left", 1, msgId, "", start, end, app);
    }

    @Test
    public void timeRangeListKeepsOneEntryPerMsgIdAndGivesOneInsideItsWindow() throws Exception {
        storeTimeRange(1, "Later", now + HOUR, now + 2 * HOUR);
        storeTimeRange(2, "Over", now - 2 * HOUR, now - HOUR);
        storeTimeRange(3, "Old", now - HOUR, now + 36 * HOUR);
        // This has the same msgId 3, so it replaces the "Old" entry in its place, and the list
        // stays 1, 2, 3, 4.
        storeTimeRange(3, "Sale ends in %d days", now - HOUR, now + 36 * HOUR);
        storeTimeRange(4, "Open too", now - HOUR, now + HOUR);
        assertEquals("1,2,3,4", msgIds(NotificationServiceExtension.getStoredTimeRangeNotifications(app)));

        // Entry 1 has not opened and entry 2 has closed. Entry 3 is the first open entry in stored
        // order, and it is the one taken.
        JSONObject taken = NotificationServiceExtension.getTimeRangeNotificationAndRemove(app);

        assertEquals("Sale ends in 2 days", taken.getString("title"));
        // The end is 36 hours away, which fills %d with 2 in both title and message.
        assertEquals("2 days left", taken.getString("message"));
        JSONArray stored = list(NotificationServiceExtension.getStoredTimeRangeNotifications(app));
        assertEquals("moved to the back", "1,2,4,3", msgIds(stored.toString()));
        // The stored copy keeps the raw template, so later takes format it again.
        assertEquals("Sale ends in %d days", stored.getJSONObject(3).getString("title"));
        assertTrue(NotificationServiceExtension.getLastSuccessTime(app) >= now);

        NotificationServiceExtension.clearStoredTimeRangeNotifications(app);
        assertEquals("[]", NotificationServiceExtension.getStoredTimeRangeNotifications(app));
    }

    /** Sets the time-range entries' last trigger times, in stored order, and the last success time. */
    private void setTimeRangeTimes(long lastSuccess, long... lastTriggerTimes) throws JSONException {
        JSONArray stored = list(NotificationServiceExtension.getStoredTimeRangeNotifications(app));
        for (int i = 0; i < lastTriggerTimes.length; i++) {
            stored.getJSONObject(i).put("lastTriggerTime", lastTriggerTimes[i]);
        }
        // The values are written straight to the preferences with commit, so the next call reads
        // them at once.
        Host.prefs(app).edit().putString("time_range_notifications", stored.toString())
                .putLong("last_success_push_time", lastSuccess).commit();
    }

    @Test
    public void timeRangeEntryWaitsADayLessTwelveMinutesAfterASendAndTheCooldownResetEndsTheWait() throws Exception {
        storeTimeRange(1, "First", now - HOUR, now + HOUR);
        storeTimeRange(2, "Second", now - HOUR, now + HOUR);

        // The wait is 24 hours less 12 minutes, that is 1428 minutes. msgId 1 was sent 1427
        // minutes ago and still waits, while msgId 2 was sent 1429 minutes ago and is taken.
        setTimeRangeTimes(0, now - 24 * HOUR + 13 * MINUTE, now - 24 * HOUR + 11 * MINUTE);
        assertEquals(2, NotificationServiceExtension.getTimeRangeNotificationAndRemove(app).getInt("msg_id"));
        // msgId 2 was just sent and msgId 1 is still a minute short, so neither qualifies.
        setTimeRangeTimes(0, now - 24 * HOUR + 13 * MINUTE, now);
        assertNull(NotificationServiceExtension.getTimeRangeNotificationAndRemove(app));

        NotificationServiceExtension.resetTimeRangeNotificationCooldown(app);
        // The reset ends the per-entry wait, so msgId 1 comes back, the first in stored order.
        assertEquals(1, NotificationServiceExtension.getTimeRangeNotificationAndRemove(app).getInt("msg_id"));
        NotificationServiceExtension.resetTimeRangeNotificationCooldown(app);
        // The reset does not clear the success time that the previous take just set, so the
        // 60-minute gap after any send still applies.
        assertNull("a send just now holds them back", NotificationServiceExtension.getTimeRangeNotificationAndRemove(app));
        setTimeRangeTimes(now - 2 * MINUTE, 0, 0);
        assertNull("the 60 minutes since a send have not passed", NotificationServiceExtension.getTimeRangeNotificationAndRemove(app));
    }

    private void storeDayRange(int msgId, int dayStart) {
        NotificationServiceExtension.storeDayRangeNotificationData("Day " + dayStart, "Message", 1, msgId, "", dayStart, app);
    }

    @Test
    public void dayRangeListIsKeptInDayStartOrderAndGivesAnEntryAfterSixHours() throws Exception {
        // Stored with dayStart 3, 1 and 2, the list keeps them in dayStart order as msg_ids 2, 3,
        // 1.
        storeDayRange(1, 3);
        storeDayRange(2, 1);
        storeDayRange(3, 2);
        storeNormal(1, 9);
        storeNormal(2, 10);
        Host.setNormalTimes(app, now + 9 * HOUR, now + 8 * HOUR);
        assertEquals("2,3,1", msgIds(NotificationServiceExtension.getStoredDayRangeNotifications(app)));
        // Each store records the trigger time as now, so the days since are 0.
        assertEquals(0, NotificationServiceExtension.getDaysSinceLastDayRangeTrigger(app));

        Host.setDayRangeTriggerTime(app, now - 6 * HOUR + MINUTE);
        // The last trigger was 5h59m ago. That is under six hours, so nothing is given even with 5
        // days allowed.
        assertNull("six hours have not passed", NotificationServiceExtension.getDayRangeNotificationAndRemove(5, app));
        Host.setDayRangeTriggerTime(app, now - 6 * HOUR - MINUTE);
        // Six hours have passed, but with 0 days allowed no entry's dayStart of 1 or more
        // qualifies.
        assertNull("not enough days", NotificationServiceExtension.getDayRangeNotificationAndRemove(0, app));

        JSONObject taken = NotificationServiceExtension.getDayRangeNotificationAndRemove(1, app);

        // With 1 day allowed, the entry with dayStart 1, msgId 2, is taken and removed.
        assertEquals(2, taken.getInt("msg_id"));
        assertEquals("3,1", msgIds(NotificationServiceExtension.getStoredDayRangeNotifications(app)));
        JSONArray normal = list(NotificationServiceExtension.getStoredNotifications(app));
        assertEquals("normal times reset in their order", "10,9", msgIds(normal.toString()));
        assertSlot(51, normal.getJSONObject(0));
        // Taking a day-range entry re-slots the normal list by its times. msgId 10 at +8h and
        // msgId 9 at +9h come back as 10 then 9, at 51 and 111 minutes.
        assertSlot(111, normal.getJSONObject(1));

        NotificationServiceExtension.clearStoredDayRangeNotifications(app);
        assertEquals("[]", NotificationServiceExtension.getStoredDayRangeNotifications(app));
    }

    @Test
    public void daysSinceTheLastStoreCountNaturalDays() {
        // -1 means no store time has been recorded.
        assertEquals("never stored", -1, NotificationServiceExtension.getDaysSinceLastDayRangeTrigger(app));

        Host.setLocalTime(0, 10);
        Host.setDayRangeTriggerTime(app, now - 20 * MINUTE);
        // At 00:10, a store 20 minutes earlier fell on the previous calendar day, so the count is
        // 1.
        assertEquals(1, NotificationServiceExtension.getDaysSinceLastDayRangeTrigger(app));

        Host.setLocalTime(23, 50);
        Host.setDayRangeTriggerTime(app, now - 23 * HOUR - 30 * MINUTE);
        // At 23:50, a store 23h30m earlier was at 00:20 the same day, so the count is 0.
        assertEquals(0, NotificationServiceExtension.getDaysSinceLastDayRangeTrigger(app));
    }

    @Test
    public void removeByMsgIdRemovesItFromAllThreeLists() throws Exception {
        storeNormal(1, 7);
        storeNormal(2, 8);
        storeTimeRange(7, "Timed", now, now + HOUR);
        storeTimeRange(8, "Timed", now, now + HOUR);
        storeDayRange(7, 1);
        storeDayRange(8, 2);

        NotificationServiceExtension.removeNotificationByMsgId(7, app);

        assertEquals("8", msgIds(NotificationServiceExtension.getStoredNotifications(app)));
        assertEquals("8", msgIds(NotificationServiceExtension.getStoredTimeRangeNotifications(app)));
        assertEquals("8", msgIds(NotificationServiceExtension.getStoredDayRangeNotifications(app)));
    }

    @Test
    public void clearAllFCMNotificationsCancelsThemAndSetsTheBadgeToZero() {
        // An empty image URL skips the fetch. replaceNormal false posts under tag "4".
        new NotificationHelper(app).sendNotificationWithImage("Title", "Message", "", "4", "active", false, app);

        NotificationServiceExtension.clearAllFCMNotifications(app);

        assertTrue(Host.shownNotifications(app).isEmpty());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The badge update is the last broadcast sent, so it is read from the end of the list.
        Intent badge = broadcasts.get(broadcasts.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(0, badge.getIntExtra("badge_count", -1));
        assertEquals(app.getPackageName(), badge.getStringExtra("badge_count_package_name"));
    }

    @Test
    public void pushHoursRunFromAMinuteBeforeToTwentyNineMinutesAfterEachHour() {
        Host.setLocalTime(8, 59);
        // 8:59 counts for hour 9, since each window opens a minute before the hour.
        assertTrue(NotificationServiceExtension.isCurrentTimeInPushRange("9|15|21"));
        // One unparsable part makes the whole string false, not just that hour.
        assertFalse("malformed", NotificationServiceExtension.isCurrentTimeInPushRange("9|nine|21"));
        Host.setLocalTime(15, 29);
        // Spaces around an hour are accepted, and 15:29 is the last minute of the 15 o'clock
        // window.
        assertTrue(NotificationServiceExtension.isCurrentTimeInPushRange("9| 15"));
        Host.setLocalTime(8, 58);
        assertFalse(NotificationServiceExtension.isCurrentTimeInPushRange("9|15|21"));
        Host.setLocalTime(9, 30);
        assertFalse(NotificationServiceExtension.isCurrentTimeInTargetRange(new int[] {9, 15, 21}));

        Host.setLocalTime(23, 59);
        // 23:59 belongs to hour 0's window, so the window wraps over midnight.
        assertTrue("across midnight", NotificationServiceExtension.isCurrentTimeInTargetRange(new int[] {0}));
        Host.setLocalTime(0, 29);
        assertTrue(NotificationServiceExtension.isCurrentTimeInTargetRange(new int[] {0}));
        // 0:30 is the first minute after the window closes.
        Host.setLocalTime(0, 30);
        assertFalse(NotificationServiceExtension.isCurrentTimeInTargetRange(new int[] {0}));
    }
}
