/*
 * Android service whose onCreate builds the Condusiento object and publishes it in the shared
 * static CTE.condusiento, where the rest of the code reads it. START_STICKY means the system may
 * recreate the service after killing it; that runs onCreate again and replaces the object. Binding
 * clients get a MyBinder that returns the service instance itself.
 */
package com.fensarex.cgmobile;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.fensarex.cgmobile.pojos.Condusiento;
import com.fensarex.cgmobile.utils.CTE;
import com.fensarex.cgmobile.utils.Utils;

public class CondusientoService extends Service{
	private final IBinder myBinder = new MyBinder(); //The IBinder instance.
    
    private static final String TAG = "CondusientoService";
    private int ONGOING_NOTIFICATION_ID = 1;
 
    TelephonyManager telephonyManager = null;	

    public class MyBinder extends Binder{
        CondusientoService getService() {
            return CondusientoService.this;
        }
    }
 
    @Override
    public void onCreate() {
    	Utils.AppendLog(TAG, "onCreate");
    	
    	try{
        	Utils.AppendLog(TAG, "Condusiento()");
        	Utils.setLog("d",TAG, "Condusiento constructor");
			// If the constructor throws, the failure is only logged, and CTE.condusiento keeps
			// whatever value it held before, which is null on a first start.
			CTE.condusiento = new Condusiento(this);
		} catch (Exception e) {
        	Utils.AppendLog(TAG, "Condusiento() error: "+e.toString());
			Utils.setLog("e",TAG, "Condusiento constructor error: "+e.toString());
		}
    }
 
    @Override
    public void onDestroy() {
        super.onDestroy();
    	Utils.AppendLog(TAG, "onDestroy");
    }
 
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }
 
    @Override
    public IBinder onBind(Intent arg0){
        return myBinder;
    }


	private void showMyNotification(){
		Utils.AppendLog(TAG, "showMyNotification");
	}
	
	private void telephonyManager(){
		Utils.AppendLog(TAG, "telephonyManager");
	}
	
}
