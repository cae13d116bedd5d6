/*
 * Drives the expiry reminders end to end under Robolectric: through logins on MainActivity and
 * SetUpActivity, through direct calls to CertNotificationManager, and through a boot broadcast.
 * Each test checks the alarms left in the shadow AlarmManager and, where one fires, the
 * notification it posts. Every test starts from TestBackend.reset() and uses the shared
 * application, whose alarm manager and preferences carry state from one call to the next within a
 * test. Expected trigger times are 09:00 local, built by at and dayAt. An alarm's text is read
 * back by body from the EXTRA_BODY of its PendingIntent.
 */
package tw.org.norsavia.mobilecert.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import tw.org.norsavia.mobilecert.R;
import tw.org.norsavia.mobilecert.TestBackend;
import tw.org.norsavia.mobilecert.activity.MainActivity;
import tw.org.norsavia.mobilecert.activity.SetUpActivity;
import tw.org.norsavia.mobilecert.model.MobileCertModel;

/** Expiry reminders: armed from the dashboard, posted by the receiver, re-armed at boot. */
@RunWith(RobolectricTestRunner.class)
public class CertNotificationManagerTest {
    private Application app;
    private AlarmManager alarmManager;

    @Before
    public void setUp() {
        TestBackend.reset();
        app = RuntimeEnvironment.getApplication();
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void lockedCertArmsRemindersThatNotifyAndOpenTheApp() throws Exception {
        // Logs in as an account whose certificate the dashboard shows as locked; reaching that
        // status is followed by seven armed reminders.
        openDashboard("A00105", "pw105", "憑證鎖住中");

        //到期日 2099/12/31：七個階段都還沒到，最早的是 30 天前的 09:00
        assertEquals(7, shadowOf(alarmManager).getScheduledAlarms().size());
        // peekNextScheduledAlarm gives the earliest alarm: 2099/12/31 minus 30 days is 2099/12/01,
        // at 09:00.
        ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertEquals(at(2099, Calendar.DECEMBER, 1), alarm.triggerAtTime);
        // Sending the PendingIntent only queues the broadcast; idling the main looper lets the
        // receiver run and post the notification before it is read.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("行動憑證到期提醒", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("您在【台中院區】的行動憑證將於 2099/12/31 到期（剩 30 天），請及早重新申請。",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification must start MainActivity.
        notification.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherStatusCancelsTheBranchReminders() {
        // Branch "1" is armed directly first, so the empty list afterwards can only come from the
        // dashboard's other status cancelling it.
        CertNotificationManager.getInstance(app).rescheduleReminders("1", "台中院區", "2099-12-31T00:00:00");
        assertEquals(7, shadowOf(alarmManager).getScheduledAlarms().size());

        openDashboard("A00106", "pw106", "作廢處理中");
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }

    @Test
    public void stagesRunFromThirtyDaysBeforeToTheDayAfterAtNineAndPastOnesAreSkipped() {
        CertNotificationManager manager = CertNotificationManager.getInstance(app);
        // The expiry is four days from today, so the 30, 15 and 5 day stages are already past; the
        // 3 day, 1 day, same day and day after stages remain, at days 1, 3, 4 and 5 from today.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 4);
        String strEnd = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(end.getTime());
        String strEndShown = strEnd.replace('-', '/');
        manager.rescheduleReminders("1", "台中院區", strEnd + "T00:00:00");
        // The second identical call must replace, not add: four alarms remain, not eight.
        manager.rescheduleReminders("1", "台中院區", strEnd + "T00:00:00");

        //到期前 30、15、5 天已過；重排不重複
        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        List<Long> triggers = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms) {
            triggers.add(alarm.triggerAtTime);
            // Every alarm must be a 15 minute window rather than an exact time.
            assertEquals(15 * 60 * 1000L, alarm.getWindowLengthMs());
        }
        // Sorted so the check does not depend on the order the shadow lists alarms in.
        triggers.sort(null);
        assertEquals(Arrays.asList(dayAt(1), dayAt(3), dayAt(4), dayAt(5)), triggers);
        // The text depends on the stage: days left before expiry, the day itself, and the day
        // after.
        assertEquals("您在【台中院區】的行動憑證將於 " + strEndShown + " 到期（剩 3 天），請及早重新申請。", body(alarms, dayAt(1)));
        assertEquals("您在【台中院區】的行動憑證今日（" + strEndShown + "）到期，請盡快重新申請。", body(alarms, dayAt(4)));
        assertEquals("您在【台中院區】的行動憑證已於 " + strEndShown + " 到期，請重新申請。", body(alarms, dayAt(5)));

        //沒有到期日（2999）或無法解析：舊提醒也取消
        manager.rescheduleReminders("1", "台中院區", "2999-12-31T00:00:00");
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        // A date without the T time part and a non-date follow; the check after them holds only if
        // nothing is scheduled once the last one has run.
        manager.rescheduleReminders("1", "台中院區", strEnd);
        manager.rescheduleReminders("1", "台中院區", "無");
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }

    @Test
    public void serverListArmsThisDevicesFiftyBeforeSixtyAndCancelsOtherwise() {
        CertNotificationManager manager = CertNotificationManager.getInstance(app);
        // The other device's row is ignored, and this device's status 50 cert wins over its status
        // 60 cert despite the later date: the next alarm is May 1, 30 days before 05-31, not March
        // 1.
        manager.refreshFromServerCertList(Arrays.asList(cert("50", "OTHER-DEVICE", "2099-01-31"),
                cert("60", TestBackend.DEVICE_ID, "2099-03-31"), cert("50", TestBackend.DEVICE_ID, "2099-05-31")), "1", "台中院區");
        assertEquals(at(2099, Calendar.MAY, 1), shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime);

        // With only a status 60 row, that cert is armed, and a null branch name does not stop the
        // arming.
        manager.refreshFromServerCertList(Arrays.asList(cert("60", TestBackend.DEVICE_ID, "2099-03-31")), "1", null);
        assertEquals(at(2099, Calendar.MARCH, 1), shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime);

        // Status 70 is neither 50 nor 60, so the branch's reminders are cancelled.
        manager.refreshFromServerCertList(Arrays.asList(cert("70", TestBackend.DEVICE_ID, "2099-03-31")), "1", "台中院區");
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }

    @Test
    public void bootReArmsEverySavedBranch() {
        // Two branches at seven stages each give the 14 alarms expected after boot.
        CertNotificationManager.getInstance(app).rescheduleReminders("1", "台中院區", "2099-12-31T00:00:00");
        CertNotificationManager.getInstance(app).rescheduleReminders("2", "台北院區", "2099-06-30T00:00:00");
        //重新開機：鬧鐘消失，程序重來
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }
        TestBackend.reset();

        // The boot broadcast must rebuild every saved branch; May 31 09:00 is the 30 day stage of
        // the 2099/06/30 branch.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(14, alarms.size());
        assertEquals("您在【台北院區】的行動憑證將於 2099/06/30 到期（剩 30 天），請及早重新申請。",
                body(alarms, at(2099, Calendar.MAY, 31)));
    }

    @Test
    public void serverSyncIsDueOncePerDay() {
        CertNotificationManager manager = CertNotificationManager.getInstance(app);
        // A branch that has never been synced is due.
        assertTrue(manager.shouldServerSync("1"));
        manager.markServerSynced("1");
        assertFalse(manager.shouldServerSync("1"));
        // Sync times are kept per branch, so marking "1" leaves "2" due.
        assertTrue(manager.shouldServerSync("2"));

        long day = 24L * 60 * 60 * 1000;
        // One minute short of 24 hours is not due and exactly 24 hours is, so the bound is
        // inclusive; an unparseable stored time counts as due.
        lastSync("1", String.valueOf(System.currentTimeMillis() - day + 60 * 1000));
        assertFalse(manager.shouldServerSync("1"));
        lastSync("1", String.valueOf(System.currentTimeMillis() - day));
        assertTrue(manager.shouldServerSync("1"));
        lastSync("1", "壞值");
        assertTrue(manager.shouldServerSync("1"));
    }

    private void openDashboard(String strAccount, String strPassword, String strStatus) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner spHosp = main.findViewById(R.id.spHosp);
        // The branch list loads asynchronously, so wait for the spinner to hold the two branches
        // TestBackend serves before logging in.
        TestBackend.waitFor(() -> spHosp.getCount() == 2, "the branch list");
        ((EditText) main.findViewById(R.id.etAccount)).setText(strAccount);
        ((EditText) main.findViewById(R.id.etPassword)).setText(strPassword);
        main.findViewById(R.id.btnLogin).performClick();
        TestBackend.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, "the dashboard");
        // Robolectric only records the started activity, so the dashboard is built by hand from
        // that intent.
        SetUpActivity setUp = Robolectric.buildActivity(SetUpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TextView tvStatusContent = setUp.findViewById(R.id.tvStatusContent);
        // Returns only once the dashboard shows the expected status text.
        TestBackend.waitFor(() -> strStatus.equals(tvStatusContent.getText().toString()), strStatus);
    }

    private void lastSync(String strBranchNo, String strTime) {
        // Overwrites the whole stored map with a single branch entry, keyed by branch number,
        // whose value is a millisecond time as a string.
        app.getSharedPreferences("CertNotification", Context.MODE_PRIVATE).edit()
                .putString("cert_notif_last_sync", "{\"" + strBranchNo + "\":\"" + strTime + "\"}").commit();
    }

    /**
     * Finds the alarm set for that exact trigger time and returns the body its intent carries, or
     * null when none matches.
     */
    private static String body(List<ScheduledAlarm> alarms, long triggerAtTime) {
        for (ScheduledAlarm alarm : alarms) {
            if (alarm.triggerAtTime == triggerAtTime) {
                return shadowOf(alarm.operation).getSavedIntent().getStringExtra(CertNotificationManager.EXTRA_BODY);
            }
        }
        return null;
    }

    private static MobileCertModel.MobileCert cert(String strStatus, String strDeviceId, String strEndDate) {
        MobileCertModel.MobileCert cert = new MobileCertModel.MobileCert();
        cert.setStrTranStatus(strStatus);
        cert.setStrDeviceId(strDeviceId);
        // Adds the T00:00:00 time part, the same form rescheduleReminders is given elsewhere in
        // these tests.
        cert.setStrEndDate(strEndDate + "T00:00:00");
        return cert;
    }

    /** 09:00 local time on that day. */
    private static long at(int intYear, int intMonth, int intDay) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds so the value equals a trigger time exactly;
        // months are zero-based Calendar constants.
        calendar.clear();
        calendar.set(intYear, intMonth, intDay, 9, 0);
        return calendar.getTimeInMillis();
    }

    /** 09:00 local time, intDays from today. */
    private static long dayAt(int intDays) {
        Calendar calendar = Calendar.getInstance();
        // add carries over month and year ends, so the date is right near them.
        calendar.add(Calendar.DAY_OF_MONTH, intDays);
        return at(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }
}
