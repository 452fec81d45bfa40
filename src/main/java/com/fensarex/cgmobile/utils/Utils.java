/*
 * Static helpers for the app. They start and stop Service4GMobile, register its broadcast
 * receivers, read battery, Bluetooth headset, device ID and time values, and store values in the
 * default SharedPreferences as Base64 or Gson JSON. setLog is the shared logging path. Depending
 * on CTE.debug and CTE.debugCentral, it appends each message to dated files on external storage
 * and queues it in listLog for posting to a central log server, then writes it to Logcat. Chained
 * SendLogCentralTask runs drain that queue one entry at a time through performPostCall, removing
 * the head only when the result is "ok".
 */
package com.fensarex.cgmobile.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.fensarex.cgmobile.receiver.PowerConnectionReceiver;
import com.fensarex.cgmobile.receiver.RestartServiceReceiver;
import com.fensarex.cgmobile.receiver.ShutdownReceiver;
import com.fensarex.cgmobile.receiver.StartupReceiver;
import com.fensarex.cgmobile.services.Service4GMobile;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

public class Utils {

    private static final String TAG = "Utils";
    /**
     * Shared queue of pending central log entries, each {module, time, text}; index 0 is the entry
     * currently being posted, and it stays there until a post returns "ok".
     */
    private static ArrayList<String[]> listLog = new ArrayList<String[]>();
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    /**
     * Returns true without checking or requesting anything, so callers always continue as if
     * permissions were granted.
     */
    public static boolean checkAndRequestPermissions(Context ctx){
        return true;
    }

    /**
     * Scans the running services and matches paquete against each service's full class name, so a
     * simple class name without its package never matches.
     */
    public static boolean isMyServiceRunning(Context ctx, String paquete) {
        Log.d("Utils", "function isMyServiceRunning");
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            Log.d("Utils", "compare with: " + service.service.getClassName());
            if (paquete.equals(service.service.getClassName())) {
                Log.d("Utils", "return true");
                return true;
            }
        }
        Log.d("Utils", "return false");
        return false;
    }

    /**
     * Stores the CTE.imeiService bytes as a Base64 string under "ImeiService"; loadImeiService
     * reads the same key back. commit writes synchronously and reports whether the write
     * succeeded.
     */
    public static boolean saveImeiService(Context ctx) {
        setLog("d","Utils", "saveImeiService imeiService: " + Base64.encodeToString(CTE.imeiService, Base64.DEFAULT));
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor mEdit1 = sp.edit();
        String saveThis = Base64.encodeToString(CTE.imeiService, Base64.DEFAULT);
        mEdit1.putString("ImeiService", saveThis);
        return mEdit1.commit();
    }

    /**
     * Each call registers a new ShutdownReceiver instance on ctx, so calling it twice delivers the
     * broadcast twice.
     */
    public static void startShutdownReceiver(Context ctx){
        try {
            setLog("d","Utils", "startShutdownReceiver");
            IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
            ShutdownReceiver mReceiver = new ShutdownReceiver();
            ctx.registerReceiver(mReceiver, filter);
        } catch (Exception e) {
            setLog("d","Utils", "startShutdownReceiver error: " + e.toString());
        }
    }

    /**
     * Registers at runtime, so it only receives the broadcast while ctx is alive.
     */
    public static void startStartupReceiver(Context ctx) {
        try {
            setLog("d","Utils", "startStartupReceiver");
            IntentFilter filter = new IntentFilter(Intent.ACTION_BOOT_COMPLETED);
            StartupReceiver mReceiver = new StartupReceiver();
            ctx.registerReceiver(mReceiver, filter);
        } catch (Exception e) {
            setLog("e","Utils", "startStartupReceiver error: " + e.toString());
        }
    }

    /**
     * Binding with BIND_AUTO_CREATE creates the service, and startService keeps it running
     * independently of that binding. stopService4GMobile must undo both.
     */
    public static void startService4GMobile(Context ctx) {
        try {
            setLog("d","Utils", "startService4GMobile");
            Intent intent = new Intent(ctx, Service4GMobile.class);
            // The shared static connection is the object stopService4GMobile later passes to
            // unbindService, so the same instance must be used for both calls.
            ctx.bindService(intent, connection,
                    Context.BIND_AUTO_CREATE);
            ctx.startService(intent);
        } catch (Exception e) {
            setLog("e","Utils", "startService4GMobile error: " + e.toString());
        }
    }

    /**
     * Binding callbacks do nothing; the binding exists only to create the service and keep it
     * alive.
     */
    private static final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    public static void stopService4GMobile(Context ctx) {
        try {
            setLog("d","Utils", "funcion stopService4GMobile");
            Intent intent = new Intent(ctx, Service4GMobile.class);
            ctx.stopService(intent);
            // Also drops startService4GMobile's binding, which would keep the service running.
            ctx.unbindService(connection);
        } catch (Exception e) {
            setLog("e","Utils", "stopService4GMobile error: " + e.toString());
        }
    }

    /**
     * Listens for the custom action "IWillStartAuto" rather than a system broadcast; a new
     * RestartServiceReceiver is registered on every call.
     */
    public static void startRestartServiceReceiver(Context ctx) {
        try {
            Log.d(TAG, "startRestartServiceReceiver");
            IntentFilter filter = new IntentFilter("IWillStartAuto");
            RestartServiceReceiver mReceiver = new RestartServiceReceiver();
            ctx.registerReceiver(mReceiver, filter);
        } catch (Exception e) {
            Log.d(TAG, "startRestartServiceReceiver error: " + e.toString());
        }

    }

    /**
     * Messages tagged "Acelerometro1" are dropped completely, including from Logcat. Every other
     * message goes to the file log if CTE.debug is set, to the central queue if CTE.debugCentral
     * is set, then to Logcat. An unknown level such as "x" is logged as debug.
     */
    public static void setLog(String level, String TAG, String text){
        if(!"Acelerometro1".equals(TAG)) {
            if (CTE.debug) {
                AppendLog(TAG, level + "/" + text);
            }

            if (CTE.debugCentral) {
                // Failures while queuing for the server are swallowed, so central logging can
                // never break the caller.
                try {
                    sendLogCentral(TAG, CurrentDateString(), level + "/" + text);
                } catch (Exception e) {

                }
            }
            // The file and central copies carry the level as a prefix, e.g. "e/text", while Logcat
            // uses the matching level method.
            if (level.equals("d")) {
                Log.d(TAG, text);
            } else if (level.equals("e")) {
                Log.e(TAG, text);
            } else if (level.equals("v")) {
                Log.v(TAG, text);
            } else if (level.equals("w")) {
                Log.w(TAG, text);
            } else if (level.equals("i")) {
                Log.i(TAG, text);
            } else {
                Log.d(TAG, text);
            }
        }
    }

    /**
     * Each entry is appended even while a task is already running. The chain started for the first
     * entry picks later entries up in onPostExecute.
     */
    public static void sendLogCentral(String nameFile, String CurrentDateString, String text){
        String[] actualLog = { nameFile, CurrentDateString, text };
        listLog.add(actualLog);
        // Only start a task when the queue was empty; running tasks drain the rest
        if(listLog.size() == 1){
            new SendLogCentralTask().execute(listLog.get(0)[0], listLog.get(0)[1], listLog.get(0)[2]);
        }
    }

    /**
     * One run posts a single queued entry. onPostExecute then starts the next run while entries
     * remain, giving exactly one request in flight at a time.
     */
    static class SendLogCentralTask extends AsyncTask< String, Void, String> {

        protected void onPreExecute(){
        }

        /**
         * params are {module, time, text} copied from the queue head when the task was created.
         */
        protected String doInBackground(String... params) {
            String result = "";
            try{
                // The server identifies the device by CTE.debugCentralID in the query string; the
                // entry itself travels in the form-encoded body.
                String request = "http://logs.example/log4gmobile/server.php?imei="+ CTE.debugCentralID;
                HashMap<String, String> postDataParams = new HashMap<>();
                postDataParams.put("time", params[1]);
                postDataParams.put("log", params[2]);
                postDataParams.put("modulo", params[0]);
                result = Utils.performPostCall(request, postDataParams);
            }catch (Exception e){
                Log.e(TAG, "error: " + e.toString());
                result = "error: " + e.toString();
            }
            // Only "ok" removes the head. "error", an empty string or an exception message all
            // leave the entry to be retried.
            if(!result.equals("error")){
                if(result.equals("ok")){
                    try{
                        listLog.remove(0);
                    }catch(Exception e){

                    }
                }
            }
            return result;
        }

        protected void onProgressUpdate(Void... progress) {

        }

        /**
         * Runs on the main thread, so the Handler created here posts to the main looper.
         */
        protected void onPostExecute(String result) {
            if(listLog.size() > 0){
                // After a failed post its line is still at the head: it is posted again a minute
                // later, not at once, so an unreachable server doesn't keep the task looping.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new SendLogCentralTask().execute(listLog.get(0)[0], listLog.get(0)[1], listLog.get(0)[2]);
                    }
                }, result.equals("ok") ? 0 : 60 * 1000);
            }
        }
    }

    /**
     * Sends the params as an application/x-www-form-urlencoded style body and reduces the outcome
     * to "ok" for HTTP 200 or "error" otherwise. An unknown host also gives "error", and any other
     * exception gives the empty string.
     */
    public static String performPostCall(String requestURL, HashMap<String, String> postDataParams) {
        String response = "";

        try {
            URL url = new URL(requestURL);
            HttpURLConnection conn= (HttpURLConnection) url.openConnection();
            // 15000 ms for both connect and read, so a dead server costs a background task at most
            // about 30 seconds per attempt.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            // The body must be fully written and the stream closed before getResponseCode, which
            // completes the request.
            writer.write(getPostDataString(postDataParams));

            writer.flush();
            writer.close();
            os.close();

            int responseCode=conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                // The response body is read only to consume it; its text is discarded in favour of
                // "ok".
                BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line=br.readLine()) != null) {
                    response+=line;
                }
                br.close();
                response = "ok";
            }
            else {
                response="error";
            }
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            if(e.toString().contains("java.net.UnknownHostException")){
                response="error";
            }
        }

        return response;
    }

    /**
     * Builds key=value pairs joined by "&", each side URL-encoded as UTF-8. An empty map gives "",
     * and pair order follows HashMap iteration, not insertion.
     */
    private static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Reads the sticky battery broadcast without a receiver and scales level to a percentage.
     * Returns 0 when the extras are missing or anything fails.
     */
    public static int getBatteryLevel(Context ctx) {
        setLog("d","Utils", "getBatteryLevel");
        int level = 0;
        try {
            Intent batteryIntent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int rawlevel = batteryIntent.getIntExtra("level", -1);
            int scale = batteryIntent.getIntExtra("scale", -1);
            // A scale of 0 passes this check; the division then throws ArithmeticException, which
            // is caught, and level stays 0.
            if (rawlevel >= 0 && scale >= 0) {
                setLog("d","Utils", "if");
                try{
                    // Integer division truncates: a raw level of 37 on a scale of 50 gives 3700 /
                    // 50 = 74.
                    level = (rawlevel * 100) / scale;
                }catch(Exception e){
                    Log.e(TAG, "error: " + e.toString());
                }
            }else{
                setLog("d","Utils", "else");
            }
        } catch (Exception e) {
            setLog("e","Utils", "getBatteryLevel error: " + e.toString());
        }
        setLog("d","Utils", "level: " + level);
        return level;
    }

    /**
     * Reads a JSON string stored by setObjectSharedPreference and converts it with Gson into
     * objClass. A missing key reads as the empty string, and null is returned when parsing throws.
     */
    public static Object getObjectSharedPreference(Context ctx, String var, Class objClass) {
        setLog("d","Utils", "void getObjectSharedPreference " + var);
        Object obj = null;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            String json = prefs.getString(var, "");
            Gson gson = new Gson();
            obj = gson.fromJson(json, objClass);
        } catch (Exception e) {
            setLog("e","Utils", "void getObjectSharedPreference " + var + " error: " + e.toString());
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Counterpart of getObjectSharedPreference: serialises obj to JSON with Gson under key var,
     * committing synchronously.
     */
    public static void setObjectSharedPreference(Context ctx, Object obj, String var) {
        setLog("d","Utils", "void setObjectSharedPreference " + var);
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            Gson gson = new Gson();
            String json = gson.toJson(obj);
            prefsEditor.putString(var, json);
            prefsEditor.commit();
        } catch (Exception e) {
            setLog("e","Utils", "void setObjectSharedPreference " + var + " error: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Every line is written twice: once to the combined LogUnique file with the file name as a
     * prefix, and once to a per-name file. Both files roll over daily because DateString is part
     * of the name.
     */
    public static void AppendLog(String nameFile, String text) {
        AppendLogUnique(nameFile + "-" + text);
        String s = CurrentDateString() + " - " + text;
        File path = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/4gmobile/");
        // mkdir creates only the last directory level, which is enough because the external
        // storage root already exists.
        if(!path.exists()){
            path.mkdir();
        }
        File logFile = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/4gmobile/" + nameFile + DateString() + ".txt");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
            }
        }
        try {
            //BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(s);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared daily file collecting all AppendLog lines, each prefixed with the time and the
     * originating name.
     */
    public static void AppendLogUnique(String text) {
        String nameFile = "LogUnique";
        String s = Utils.CurrentDateString() + " - " + text;
        File path = new File("sdcard/4gmobile/");
        if(!path.exists()){
            path.mkdir();
        }
        File logFile = new File("sdcard/4gmobile/" + nameFile + Utils.DateString() +".txt");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
            }
        }
        try {
            //BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(s);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Time of day only, without the date, in the Atlantic/Canary zone whatever the device zone is.
     * It is formatted with the default locale's time style.
     */
    public static String CurrentDateString() {
        DateFormat df = DateFormat.getTimeInstance();
        df.setTimeZone(TimeZone.getTimeZone("Atlantic/Canary"));
        return df.format(new Date());
    }

    /**
     * Date.getYear counts from 1900 and getMonth from 0, hence the corrections. Parts are not
     * zero-padded, so single-digit months and days appear as one digit in file names.
     */
    public static String DateString() {
        Date fecha = new Date();
        return fecha.getYear()+1900 + "_" + (fecha.getMonth()+1) + "_" + fecha.getDate();
    }

    /**
     * Local day/month/year hour:minute:second with no zero padding, e.g. five seconds past prints
     * as "5", not "05". On failure it falls back to the Canary time-only string.
     */
    public static String getDateTime() {
        String dateTime = "";
        try {
            Calendar c = Calendar.getInstance();
            int seconds = c.get(Calendar.SECOND);
            int minute = c.get(Calendar.MINUTE);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int day = c.get(Calendar.DATE);
            int month = c.get(Calendar.MONTH) + 1;
            int year = c.get(Calendar.YEAR);
            dateTime = day + "/" + month + "/" + year + " " + hour + ":" + minute + ":" + seconds;
        } catch (Exception e) {
            setLog("e", "Utils", "error getDateTime(): " + e.toString());
            dateTime = Utils.CurrentDateString();
        }
        return dateTime;
    }

    /**
     * One receiver handles plug-in, unplug and battery-level broadcasts. ACTION_BATTERY_CHANGED is
     * sticky, so the current battery state is also delivered right after registration.
     */
    public static void startPowerConnectionReceiver(Context ctx){
        try{
            setLog("d","Utils", "startPowerConnectionReceiver");
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            PowerConnectionReceiver mReceiver = new PowerConnectionReceiver();
            ctx.registerReceiver(mReceiver, filter);
        }catch (Exception e){
            setLog("e","Utils", "startShutdownReceiver error: " + e.toString());
        }
    }

    /**
     * Reverse of saveImeiService: decodes the Base64 string saved under "ImeiService" back into
     * CTE.imeiService.
     */
    public static void loadImeiService(Context mContext) {
        setLog("d","Utils", "loadImeiService");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        String imei = sp.getString("ImeiService", null);
        CTE.imeiService = Base64.decode(imei, Base64.DEFAULT);
        setLog("d","Utils", "loadImeiService imeiService: " + Base64.encodeToString(CTE.imeiService, Base64.DEFAULT));
    }

    /**
     * Returns the telephony device ID, or "error" if it cannot be read. For four specific IDs it
     * also sets CTE.debugCentralID, and for one of them it returns a different ID instead of the
     * real one.
     */
    public static String getImei(Context ctx){
        String imei = "";
        try{
            TelephonyManager mngr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            // Without telephony there is no device ID: that counts as an error too.
            imei = Objects.requireNonNull(mngr.getDeviceId());
        }catch (Exception e){
            setLog("e", "Utils", "error getImei: " + e.toString());
            imei = "error";
        }
        // Unlike updDebugCentralID, IDs not listed here leave CTE.debugCentralID unchanged.
        if(imei.equals("356521041495511")){
            CTE.debugCentralID = "1196";
        }else if(imei.equals("867811028210625")){
            CTE.debugCentralID = "1112";
        }else if(imei.equals("357911073933357")){
            CTE.debugCentralID = "1313";
        }else if(imei.equals("860941032571196")){
            CTE.debugCentralID = "929";
            imei = "de84c023415803b";
        }
        return imei;
    }
    /**
     * Same ID-to-debugCentralID mapping as getImei, but it resets the value to "0" for every other
     * ID and never alters the ID itself.
     */
    private static void updDebugCentralID(String imei){
        if(imei.equals("356521041495511")){
            CTE.debugCentralID = "1196";
        }else if(imei.equals("867811028210625")) {
            CTE.debugCentralID = "1112";
        }else if(imei.equals("357911073933357")) {
            CTE.debugCentralID = "1313";
        }else if(imei.equals("860941032571196")) {
            CTE.debugCentralID = "929";
        }else{
            CTE.debugCentralID = "0";
        }
    }

    /**
     * Only records the call in the file logs; no other action is taken.
     */
    public static void condusientoOff(Context ctx){
        AppendLog("Utils", "condusiento condusientoOff");
    }

    public static void notificarLlamadasPerdidas(Context ctx){
        AppendLog("Utils", "condusiento notificarLlamadasPerdidas");
    }

    public static void normalVolume(Context ctx){
        AppendLog("Utils", "condusiento normalVolume");
    }

    public static void lanzarNotificacionOld(Context ctx, String number){
    }

    /**
     * Shows a notification for a cancelled call whose tap starts ACTION_CALL for number. The fixed
     * ID 11 makes each new notification replace the previous one.
     */
    public static void lanzarNotificacion(Context ctx, String number){
        setLog("d","Utils", "lanzarNotificacion " + number);
        try{
            NotificationManager manager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent resultIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel: " + number));
            // Request code 0 with no flags: a later call may reuse an existing PendingIntent for
            // an equal Intent rather than create a new one.
            final PendingIntent contIntent = PendingIntent.getActivity(ctx, 0, resultIntent, 0);
            Notification.Builder builder = new Notification.Builder(ctx);
            builder.setAutoCancel(false);
            builder.setTicker("Condusiento");
            builder.setContentTitle("Llamada perdida");
            builder.setContentText("Condusiento ha cancelado este número");
            builder.setSmallIcon(android.R.drawable.ic_menu_call);
            builder.setContentIntent(contIntent);
            builder.setOngoing(false);
            builder.setSubText(number);
            builder.build();
            Notification myNotication = builder.build();
            // Setting FLAG_AUTO_CANCEL after build overrides the earlier setAutoCancel(false), so
            // tapping dismisses the notification. Vibration uses the system default pattern.
            myNotication.flags |= Notification.FLAG_AUTO_CANCEL;
            myNotication.defaults |= Notification.DEFAULT_VIBRATE;
            manager.notify(11, myNotication);
        }catch (Exception e){
            setLog("e","Utils", "lanzarNotificacion " + number + " error: " + e.toString());
        }
    }

    public static void setVolume(Context ctx){
        AppendLog("Utils", "condusiento setVolume");
    }

    public static void setNotification(Context ctx, String title, String ticker, String content){
        AppendLog("Utils", "condusiento setNotification");
    }

    /**
     * True only when an adapter exists, is enabled, and reports the headset profile as connected.
     * A missing adapter, a disabled adapter or an exception all give false.
     */
    public static boolean isBluetoothHeadsetConnected(){
        boolean result = false;
        setLog("d","Utils", "isBluetoothHeadsetConnected");
        try{
            final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(mBluetoothAdapter == null){
                setLog("d","Utils", "isBluetoothHeadsetConnected mBluetoothAdapter == null");
            }else if (!mBluetoothAdapter.isEnabled()) {
                setLog("d","Utils", "isBluetoothHeadsetConnected isEnabled == false");
            } else if (mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED) {
                setLog("d","Utils", "isBluetoothHeadsetConnected HEADSET == true");
                result = true;
            }else{
                setLog("d","Utils", "isBluetoothHeadsetConnected HEADSET == false");
            }
        }catch(Exception e){
            setLog("e","Utils", "isBluetoothHeadsetConnected error: " + e.toString());
        }
        return result;
    }

    //obtenemos la fecha
    public static long obtenerFecha() {
        // Adds the zone and daylight-saving offsets to the UTC epoch time, giving local wall-clock
        // seconds counted as if they were UTC. At UTC+1 without DST the result is 3600 seconds
        // above the true epoch seconds.
        Calendar rightNow = Calendar.getInstance();
        long offset = rightNow.get(Calendar.ZONE_OFFSET) +
                rightNow.get(Calendar.DST_OFFSET);
        return (rightNow.getTimeInMillis() + offset) / 1000;
    }

}
