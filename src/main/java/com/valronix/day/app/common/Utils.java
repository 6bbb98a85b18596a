/*
 * Static helpers for an Android app: reading package and device identity (version name, a device
 * UUID, IMEI, phone number, Google account), formatting the current time, distances and numbers,
 * checking network, foreground activity and debuggable state, and copying streams and files. The
 * methods keep no state of their own. Several read values held by MyApplication, such as a cached
 * account or the user's coordinates. Several identity helpers catch failures and return fixed
 * fallback strings instead of throwing.
 */
package com.valronix.day.app.common;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;
import com.google.android.gms.common.util.Strings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Utils {
    /**
     * Returns the versionName from this app's own PackageInfo, or "" when the lookup throws
     * NameNotFoundException.
     */
    public static String getVersionName(Context context)
    {
        String version = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            version = packageInfo.versionName;
            return version;
        } catch (PackageManager.NameNotFoundException e) {
            return version;
        }
    }

    /** Drops UTF-16 surrogate characters (high and low) from the input. */
    public static String removeSurrogateArea(String input) {
        StringBuffer oSb = new StringBuffer();
        // A null input returns null before any scanning; an empty input gives "".
        if (input == null) {
            return null;
        }
        int iSize = input.length();
        for (int nIdx = 0; nIdx < iSize; nIdx++)
        {
            char cOneChar = input.charAt(nIdx);
            // A char is kept only when it lies outside both the high range D800–DBFF and the low
            // range DC00–DFFF. A character outside the Basic Multilingual Plane is stored as a
            // pair, so it loses both halves, and lone surrogates are dropped too; e.g. "a", such a
            // pair, then "b" becomes "ab".
            if ((cOneChar < '\uD800' || cOneChar > '\uDBFF') && (cOneChar < '\uDC00' || cOneChar > '\uDFFF')) {
                oSb.append(cOneChar);
            }
        }
        return oSb.toString();
    }

    /**
     * Builds a 14-digit local timestamp in year, month, day, hour, minute, second order with no
     * separators, each part after the year padded to two digits by the "00" format.
     */
    public static String getDate() {
        DecimalFormat df = new DecimalFormat("00");
        Calendar calendar = Calendar.getInstance();
        final String year = Integer.toString(calendar.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so adding 1 gives 01–12.
        final String month = df.format(calendar.get(Calendar.MONTH) + 1);
        final String day = df.format(calendar.get(Calendar.DAY_OF_MONTH));
        final String hour;
        // HOUR runs 0–11 within each half day, so adding 12 for PM gives the 24-hour value: 3 PM
        // reads HOUR 3 and becomes "15", noon reads 0 and becomes "12", and midnight stays "00".
        if (calendar.get(Calendar.AM_PM) == Calendar.PM)
            hour = df.format(calendar.get(Calendar.HOUR) + 12);
        else
            hour = df.format(calendar.get(Calendar.HOUR));

        final String minute = df.format(calendar.get(Calendar.MINUTE));
        final String second = df.format(calendar.get(Calendar.SECOND));
        return year + "" + month + day + hour + minute + second;
    }

    /**
     * Derives an ID string from device model, IMEI and SIM serial; without READ_PHONE_STATE it
     * returns "NOT_IME_" plus the device name, and any exception returns "TABLET".
     */
    public static String getDeviceUUID(Context context) {
        try {
            String strImeiSIM = "";
            String strPhoneNum = "";
            final String strDeviceModel = getDeviceName();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "NOT_IME_" + strDeviceModel;
            }
            // Appending "" turns a null result into the text "null", so the hashCode calls below
            // never see null.
            strImeiSIM = tm.getDeviceId() + "";
            strPhoneNum = tm.getSimSerialNumber() + "";

            // The most significant 64 bits are the model's hash. The least significant bits put
            // the IMEI hash in the upper 32 bits and OR in the SIM serial hash. That hash is an
            // int and is sign-extended first, so a negative one sets all upper 32 bits to one. The
            // same three inputs always give the same UUID.
            UUID deviceUuid = new UUID(strDeviceModel.hashCode(), (long) strImeiSIM.hashCode() << 32 | strPhoneNum.hashCode());

            return deviceUuid.toString();

        } catch (Exception ex) {
            return "TABLET";
        }
    }

    /**
     * Avoids repeating the manufacturer when the model string already starts with it; otherwise
     * joins the capitalized manufacturer and the model with "-".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return Strings.capitalize(model);
        } else {
            return Strings.capitalize(manufacturer) + "-" + model;
        }
    }

    /**
     * Returns "NOT_IMEI" when READ_PHONE_STATE is not granted or any call throws, otherwise
     * whatever getDeviceId returns.
     */
    public static String getDeviceIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "NOT_IMEI";
            }

            return tm.getDeviceId();
        } catch (Exception e) {
            return "NOT_IMEI";
        }
    }

    /**
     * Only mobile and Wi-Fi are checked, so any other transport counts as not connected.
     * getNetworkInfo may return null when the device lacks that network type, hence the null
     * guards.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return ((mobile != null && mobile.isConnected()) || (wifi != null && wifi.isConnected()));
    }

    /**
     * Each outcome maps to a fixed string: "00000000000" when READ_PHONE_STATE is not granted,
     * "11111111111" when getLine1Number throws, returns null or empty, or the telephony service is
     * missing, and "22222222222" when anything else throws.
     */
    public static String getPhoneNumber(Context context) {
        try {
            TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (phoneMgr != null) {
                String phoneNum;
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return "00000000000";
                }
                try {
                    phoneNum = phoneMgr.getLine1Number();
                } catch (Exception e) {
                    return "11111111111";
                }
                if (!TextUtils.isEmpty(phoneNum)) {
                    return phoneNum;
                }
            }
        } catch (Exception e) {
            return "22222222222";
        }
        return "11111111111";
    }

    /**
     * A non-empty account cached by MyApplication wins. Otherwise the first AccountManager account
     * whose type is "com.google" supplies its name, and "" is returned when none matches or a
     * lookup throws.
     */
    public static String getGoogleAccount(Context context) {
        try {
            String googleId = MyApplication.getGoogleAccount();
            if ((googleId != null) && (!TextUtils.isEmpty(googleId))) {
                return googleId;
            }
            Account[] accounts = AccountManager.get(context).getAccounts();
            for (int i = 0; i < accounts.length; i++) {
                Account account = accounts[i];
                if (account.type.equals("com.google")) {
                    googleId = account.name;
                    return googleId;
                }
            }
        }
        catch (Exception e)
        {
            return "";
        }
        return "";
    }

    /**
     * Builds the full path of "<fileName>.jpg" in an evecamera folder on external storage when it
     * is mounted, else in the app's data directory, creating the folder if needed; e.g. fileName
     * "p1" gives ".../evecamera/p1.jpg". The mkdirs result is not checked.
     */
    public static String getLocalProfilePath(Context context, String fileName) {
        String path = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try{
                // On Android N and later, calls the StrictMode method
                // disableDeathOnFileUriExposure through reflection before building the path; a
                // failure is only printed.
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        if ("mounted".equals(Environment.getExternalStorageState()))
            path = Environment.getExternalStorageDirectory().getPath() + "/evecamera/";
        else {
            path = context.getApplicationInfo().dataDir + "/";
        }
        File dataDirFile = new File(path);
        if (!dataDirFile.exists()) {
            dataDirFile.mkdirs();
        }
        String strCapturePath = path + fileName + ".jpg";
        return strCapturePath;
    }

    public static boolean isForegroundActivity(Context context, int number, Class<?> cls) {
        // A null cls returns false before any system call. Only the first running task's top
        // activity is compared with cls by fully qualified class name; number only raises how many
        // tasks getRunningTasks is asked for.
        if (cls == null)
            return false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(number + 1);
        final ComponentName topActivity = taskInfo.get(0).topActivity;
        return cls.getName().equals(topActivity.getClassName());
    }

    /**
     * Formats the current local time with the given SimpleDateFormat pattern in the default
     * locale; an invalid pattern makes SimpleDateFormat throw IllegalArgumentException.
     */
    public static String getNowDateTime(String dateFormat){
        Calendar rightNow = Calendar.getInstance();
        Date date = rightNow.getTime();
        return new SimpleDateFormat(dateFormat).format(date);
    }

    /**
     * Reads the stream to its end in 1 KB chunks and returns all bytes; an empty stream yields an
     * empty array, and the stream is left open for the caller to close.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Returns the distance in metres between two latitude/longitude points via
     * Location.distanceTo; the provider names are labels only.
     */
    public static float distance(double curLat, double curLong, double nextLat, double nextLong) {
        Location loc1 = new Location("point A");

        loc1.setLatitude(curLat);
        loc1.setLongitude(curLong);

        Location loc2 = new Location("point B");

        loc2.setLatitude(nextLat);
        loc2.setLongitude(nextLong);

        return loc1.distanceTo(loc2);
    }

    /**
     * Turns the distance from the user's stored position to the given point into a label. For
     * example, 750 m is 0.75 km and gives "750m", and 4.6 km gives "5km". 350 km gives "300km "
     * plus the over text. 600 km, or either point at exactly 0,0, gives the unknown text.
     */
    public static String getDistanceDiff(Context context, double latitude, double longitude) {
        String diff = "";
        double myLatitude = 0.0;
        double myLongitude = 0.0;

        try {
            // If reading or parsing the stored user coordinates throws, the unknown text is
            // returned at once.
            myLatitude = Double.valueOf(MyApplication.getUserLatitude());
            myLongitude = Double.valueOf(MyApplication.getUserLongitude());
        } catch (Exception e) {
            diff = context.getResources().getString(R.string.unknown);
            return diff;
        }

        float distance = distance(myLatitude, myLongitude, latitude, longitude);
        float distanceKm = (distance / 1000);

        if (distanceKm > 500 ||
            distanceKm < 0 ||
            (latitude == 0.0 && longitude == 0.0) ||
            (myLatitude == 0.0 && myLongitude == 0.0))
        {
            diff = context.getResources().getString(R.string.unknown);
        }
        else if (distanceKm > 300)
        {
            diff =  "300km " + context.getResources().getString(R.string.over);
        }
        else if (distanceKm >= 0 && distanceKm <= 0.9)
        {
            diff = String.valueOf(Math.round(distanceKm * 1000)) + "m";
        }
        else
        {
            diff = String.valueOf(Math.round(distanceKm)) + "km";
        }

        return diff;
    }

    /**
     * True when the installed app has FLAG_DEBUGGABLE set; false if the package lookup fails.
     */
    public static boolean isDebuggable(Context appContext)
    {
        PackageManager pm = appContext.getPackageManager();

        try
        {
            ApplicationInfo appInfo = pm.getApplicationInfo(appContext.getPackageName(), 0);
            return (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Copies src into dst, creating or truncating dst. Returns false if src cannot be opened or
     * any read or write fails. Once open, the input is closed in every case.
     */
    public static boolean copyFile(File src, File dst) {
        boolean ret = true;
        try {
            InputStream in = new FileInputStream(src);
            try {
                if (!copyToFile(in, dst)) {
                    ret = false;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Writes the rest of the stream into destFile with a 4 KB buffer and closes the output even on
     * failure; the input stream stays open for copyFile to close.
     */
    private static boolean copyToFile(InputStream inputStream, File destFile) {
        try {
            OutputStream out = new FileOutputStream(destFile);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[4096];
                int len;
                while ((len = inputStream.read(buf)) >= 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Does nothing for a null activity or when no view has focus, since the window token comes
     * from the focused view.
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null)
            return;
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && activity.getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Groups digits in thousands with the default locale's separator, e.g. 1234567 gives
     * "1,234,567" where that separator is a comma.
     */
    public static String convertCommaString(long point) {
        DecimalFormat df = new DecimalFormat("#,###");
        return df.format(point);
    }
}
