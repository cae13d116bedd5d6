/*
 * Keeps certificate-expiry reminders per branch number. It parses an end date, sets up to seven
 * wake-up alarms at 09:00 on fixed days around that date, and saves each branch's name and raw end
 * date in SharedPreferences. rescheduleAll later replays that record, for example after boot.
 * Server lists enter through refreshFromServerCertList, which picks one certificate for this
 * device and then reschedules or cancels. Each reschedule cancels first, so a branch keeps one set
 * of alarms. The same preferences also hold a hospital-name cache and last-sync times that limit
 * server refreshes to once a day per branch.
 */
package tw.org.norsavia.mobilecert.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tw.org.norsavia.mobilecert.model.MobileCertModel;
import tw.org.norsavia.mobilecert.receiver.CertNotificationReceiver;

public class CertNotificationManager {

    /**
     * Extra keys that CertNotificationReceiver reads back when the alarm fires.
     */
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BODY = "body";
    public static final String EXTRA_BRANCH_NO = "branchNo";
    public static final String EXTRA_TAG = "tag";

    private static final String PREF_NAME = "CertNotification";
    /**
     * JSON map from branchNo to {name, endDateRaw}. This is the record rescheduleAll replays.
     */
    private static final String KEY_SCHEDULED = "cert_notif_scheduled";
    /**
     * JSON map from branchNo to an epoch-millis string of the last server sync.
     */
    private static final String KEY_LAST_SYNC = "cert_notif_last_sync";
    /**
     * JSON map from branchNo to the last non-empty hospital name seen. It is used when a later
     * call passes no name.
     */
    private static final String KEY_HOSPITAL_NAMES = "cert_notif_hospital_names";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms between server syncs for one branch.
     */
    private static final long SYNC_THROTTLE = 24L * 60 * 60 * 1000;
    private static final int FIRE_HOUR = 9;
    /**
     * setWindow lets the system deliver anywhere from 09:00 to 09:15, so alarms can be batched
     * instead of fired exactly.
     */
    private static final long FIRE_WINDOW = 15L * 60 * 1000;
    private static final String ID_PREFIX = "cert_expiry_";
    /**
     * TAGS and OFFSETS are parallel arrays and must stay the same length. TAGS[i] names the
     * reminder sent OFFSETS[i] days from the end date: "5d" is five days before, "due" is the day
     * itself and "expired" is one day after.
     */
    private static final String[] TAGS =
            {"30d", "15d", "5d", "3d", "1d", "due", "expired"};
    private static final int[] OFFSETS =
            {-30, -15, -5, -3, -1, 0, 1};

    private static final String TAG = "CertNotif";
    private static CertNotificationManager instance;

    private final Context context;
    private final SharedPreferences prefs;

    private CertNotificationManager(Context context) {
        // Holding the application context means the singleton never keeps a caller's Activity
        // alive.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized CertNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new CertNotificationManager(context);
        }
        return instance;
    }

    /**
     * The name comes from a non-empty caller value, which is also cached, else from the cached
     * name, else the branch number itself. When the end date is empty, unparsable or starts with
     * "2999", no alarms are set and no record is stored.
     */
    public void rescheduleReminders(String branchNo, String hospitalNameFromApi, String endDateRaw) {
        if (branchNo == null || branchNo.isEmpty()) {
            return;
        }

        String hospitalName = safeString(hospitalNameFromApi);
        if (!hospitalName.isEmpty()) {
            storeHospitalName(hospitalName, branchNo);
        } else {
            hospitalName = safeString(hospitalNameForBranchNo(branchNo));
            if (hospitalName.isEmpty()) {
                hospitalName = branchNo;
            }
        }

        // Cancelling first means a changed end date never leaves reminders for the old date. It
        // also drops the schedule record, which is re-added below only when the date parses.
        cancelReminders(branchNo);

        Calendar endDateMidnight = endDateMidnightFromRaw(endDateRaw);
        if (endDateMidnight == null) {
            return;
        }

        // The raw end date is stored, not the parsed one, so rescheduleAll sends it back through
        // the same parsing.
        Map<String, Map<String, String>> scheduled = loadScheduled();
        Map<String, String> entry = new HashMap<String, String>();
        entry.put("name", hospitalName);
        entry.put("endDateRaw", safeString(endDateRaw));
        scheduled.put(branchNo, entry);
        saveScheduled(scheduled);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        String endDateDisplay = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(endDateMidnight.getTime());
        long now = System.currentTimeMillis();
        // Example: if the end date's midnight is D, "30d" fires at D minus 30 days, 09:00, and
        // "expired" at D plus 1 day, 09:00. A call made at 10:00 on D skips the first six as
        // already past and sets only "expired".
        for (int i = 0; i < TAGS.length; i++) {
            Calendar fire = (Calendar) endDateMidnight.clone();
            // Calendar.add rolls across month and year boundaries, so a 30-day offset from an
            // early-month date lands in the previous month.
            fire.add(Calendar.DAY_OF_MONTH, OFFSETS[i]);
            fire.set(Calendar.HOUR_OF_DAY, FIRE_HOUR);
            fire.set(Calendar.MINUTE, 0);
            fire.set(Calendar.SECOND, 0);
            fire.set(Calendar.MILLISECOND, 0);
            long fireAt = fire.getTimeInMillis();
            if (fireAt <= now) {
                continue;
            }
            Intent intent = new Intent(context, CertNotificationReceiver.class);
            intent.setAction(CertNotificationReceiver.ACTION_CERT_EXPIRY);
            intent.putExtra(EXTRA_BRANCH_NO, branchNo);
            intent.putExtra(EXTRA_TAG, TAGS[i]);
            intent.putExtra(EXTRA_TITLE, "行動憑證到期提醒");
            intent.putExtra(EXTRA_BODY, bodyForOffset(OFFSETS[i], hospitalName, endDateDisplay));
            // The request code from branch and tag keeps the seven alarms distinct.
            // FLAG_UPDATE_CURRENT refreshes the extras when a matching PendingIntent still exists.
            PendingIntent pi = PendingIntent.getBroadcast(
                    context, requestCodeFor(branchNo, TAGS[i]), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.setWindow(AlarmManager.RTC_WAKEUP, fireAt, FIRE_WINDOW, pi);
        }
    }

    public void cancelReminders(String branchNo) {
        if (branchNo == null || branchNo.isEmpty()) {
            return;
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // This intent carries no extras yet still matches the scheduled ones. PendingIntent
        // matching compares action, component and request code, not extras.
        for (String tag : TAGS) {
            Intent intent = new Intent(context, CertNotificationReceiver.class);
            intent.setAction(CertNotificationReceiver.ACTION_CERT_EXPIRY);
            PendingIntent pi = PendingIntent.getBroadcast(
                    context, requestCodeFor(branchNo, tag), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.cancel(pi);
        }
        Map<String, Map<String, String>> scheduled = loadScheduled();
        // Preferences are written only when a record was actually removed.
        if (scheduled.remove(branchNo) != null) {
            saveScheduled(scheduled);
        }
    }

    public void rescheduleAll() {
        // loadScheduled returns a freshly deserialized map, so the preference writes
        // rescheduleReminders makes do not disturb this loop. Each stored name is passed back as
        // the caller's name and so is cached again.
        for (Map.Entry<String, Map<String, String>> e : loadScheduled().entrySet()) {
            String branchNo = e.getKey();
            String name = e.getValue().get("name");
            String endRaw = e.getValue().get("endDateRaw");
            rescheduleReminders(branchNo, name, endRaw);
        }
    }

    public void refreshFromServerCertList(List<MobileCertModel.MobileCert> certList,
                                          String branchNo,
                                          String hospitalName) {
        if (branchNo == null || branchNo.isEmpty()) {
            return;
        }
        // Only certificates whose device id equals this device's are considered. Nulls on either
        // side become "" before comparing.
        String deviceId = safeString(FunctionUtil.getDeviceId(context));
        MobileCertModel.MobileCert current = null;
        MobileCertModel.MobileCert lapsed = null;
        if (certList != null) {
            for (MobileCertModel.MobileCert cert : certList) {
                if (!safeString(cert.getStrDeviceId()).equals(deviceId)) {
                    continue;
                }
                String status = safeString(cert.getStrTranStatus());
                // A status "50" certificate wins at once and ends the scan. Otherwise the first
                // status "60" one is kept as a fallback. With neither, the branch's reminders are
                // cancelled.
                if (status.equals("50")) {
                    current = cert;
                    break;
                }
                if (status.equals("60") && lapsed == null) {
                    lapsed = cert;
                }
            }
        }
        MobileCertModel.MobileCert pick = current != null ? current : lapsed;
        if (pick != null) {
            rescheduleReminders(branchNo, hospitalName, pick.getStrEndDate());
        } else {
            cancelReminders(branchNo);
        }
    }

    /**
     * An offset below 0 gives a before-expiry message showing -offset days left (-5 shows 5). An
     * offset of 0 gives a due-today message, and one above 0 an already-expired message. Each
     * message includes the name and the yyyy/MM/dd end date.
     */
    private String bodyForOffset(int offset, String name, String endDateDisplay) {
        if (offset < 0) {
            return "您在【" + name + "】的行動憑證將於 " + endDateDisplay
                    + " 到期（剩 " + (-offset) + " 天），請及早重新申請。";
        } else if (offset == 0) {
            return "您在【" + name + "】的行動憑證今日（" + endDateDisplay + "）到期，請盡快重新申請。";
        } else {
            return "您在【" + name + "】的行動憑證已於 " + endDateDisplay + " 到期，請重新申請。";
        }
    }

    /**
     * Reads, modifies and rewrites the whole JSON map. apply() writes asynchronously.
     */
    private void storeHospitalName(String name, String branchNo) {
        Map<String, String> stored = loadStringMap(KEY_HOSPITAL_NAMES);
        stored.put(branchNo, name);
        prefs.edit().putString(KEY_HOSPITAL_NAMES, new Gson().toJson(stored)).apply();
    }

    /**
     * Returns null rather than "" for unknown or empty names, so callers can test for one case and
     * fall back.
     */
    public String hospitalNameForBranchNo(String branchNo) {
        String name = safeString(loadStringMap(KEY_HOSPITAL_NAMES).get(branchNo));
        return name.isEmpty() ? null : name;
    }

    /**
     * Returns true when there is no record or the stored value is not a number. Otherwise it
     * returns true once 24 h have passed since markServerSynced. Null or empty branch numbers
     * return false.
     */
    public boolean shouldServerSync(String branchNo) {
        if (branchNo == null || branchNo.isEmpty()) {
            return false;
        }
        Map<String, String> lastSync = loadStringMap(KEY_LAST_SYNC);
        String raw = lastSync.get(branchNo);
        if (raw == null) {
            return true;
        }
        try {
            long last = Long.parseLong(raw);
            return System.currentTimeMillis() - last >= SYNC_THROTTLE;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * Records the current time that shouldServerSync compares against.
     */
    public void markServerSynced(String branchNo) {
        if (branchNo == null || branchNo.isEmpty()) {
            return;
        }
        Map<String, String> lastSync = loadStringMap(KEY_LAST_SYNC);
        lastSync.put(branchNo, String.valueOf(System.currentTimeMillis()));
        prefs.edit().putString(KEY_LAST_SYNC, new Gson().toJson(lastSync)).apply();
    }

    /**
     * The hash is deterministic, so the same branch and tag always give the same request code,
     * which is how cancelReminders finds the alarm.
     */
    private int requestCodeFor(String branchNo, String tag) {
        return (ID_PREFIX + branchNo + "_" + tag).hashCode();
    }

    /**
     * Accepts "yyyy-MM-dd", optionally followed by a time. A "T" time part is cut at the T, and
     * any other suffix is cut after 10 characters, as in "yyyy-MM-dd HH:mm". Parsing and the
     * midnight reset use the device's default time zone.
     */
    private Calendar endDateMidnightFromRaw(String endDateRaw) {
        String s = safeString(endDateRaw);
        if (s.isEmpty() || s.startsWith("2999")) {
            return null;
        }
        String datePart = s;
        if (datePart.contains("T")) {
            datePart = datePart.substring(0, datePart.indexOf("T"));
        }
        if (datePart.length() > 10) {
            datePart = datePart.substring(0, 10);
        }
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Calendar cal = Calendar.getInstance();
            cal.setTime(fmt.parse(datePart));
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal;
        } catch (ParseException e) {
            Log.e(TAG, "endDate parse fail: " + s);
            return null;
        }
    }

    /**
     * Missing or empty JSON, or JSON that parses to null, yields a new empty mutable map, so
     * callers can put into it directly.
     */
    private Map<String, String> loadStringMap(String key) {
        String json = prefs.getString(key, "");
        if (json == null || json.isEmpty()) {
            return new HashMap<String, String>();
        }
        Type t = new TypeToken<Map<String, String>>() {}.getType();
        Map<String, String> m = new Gson().fromJson(json, t);
        return m == null ? new HashMap<String, String>() : m;
    }

    /**
     * Applies the same empty and null handling as loadStringMap to the nested schedule map.
     */
    private Map<String, Map<String, String>> loadScheduled() {
        String json = prefs.getString(KEY_SCHEDULED, "");
        if (json == null || json.isEmpty()) {
            return new HashMap<String, Map<String, String>>();
        }
        Type t = new TypeToken<Map<String, Map<String, String>>>() {}.getType();
        Map<String, Map<String, String>> m = new Gson().fromJson(json, t);
        return m == null ? new HashMap<String, Map<String, String>>() : m;
    }

    private void saveScheduled(Map<String, Map<String, String>> scheduled) {
        prefs.edit().putString(KEY_SCHEDULED, new Gson().toJson(scheduled)).apply();
    }

    private String safeString(String s) {
        return s == null ? "" : s;
    }
}
