/*
 * Handles call-state broadcasts by installing, once per process, a PhoneStateListener that then
 * deals with incoming calls on its own. A call is acted on only when it rings while
 * CTE.condusiento reports status 1, CTE.flagNoResponderLlamadasEntrantes is set and no Bluetooth
 * headset is connected. In that case the listener ends the call and records the caller's number.
 * If CTE.flagEnviarSmsAlRemitente is also set, it texts CTE.txtSms to that number. Both fields are
 * static, so the listener outlives the receiver instance that created it.
 */
package com.fensarex.cgmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.fensarex.cgmobile.pojos.Condusiento;
import com.fensarex.cgmobile.utils.CTE;
import com.fensarex.cgmobile.utils.Utils;

public class IncomingCall extends BroadcastReceiver{

    private static Context pcontext;
    private static MyPhoneStateListener PhoneListener;
    private String TAG = "IncomingCall";

	@Override
	public void onReceive(Context context, Intent intent) {

        // This static context is overwritten on every broadcast, and the listener uses the latest
        // one to send the SMS.
        pcontext = context;
        try {
        	Utils.setLog("d",TAG, "condusiento onReceive");
       		TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // One listener for the process: the first broadcast registers it, and it hears every
            // later call state change itself.
            if (PhoneListener == null) {
                MyPhoneStateListener listener = new MyPhoneStateListener();
                tmgr.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
                PhoneListener = listener;
            }
        } catch(Exception e) {
        	Utils.AppendLog(TAG, "condusiento onReceive error: "+e.toString());
	     	Utils.setLog("e","Phone Receive Error", " " + e);
        }
	}

	private class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state,String incomingNumber){
        	Utils.setLog("d",TAG,"condusiento MyPhoneListener; state: "+state+"   incoming no:"+incomingNumber);
        	Utils.setLog("d",TAG,state+"   incoming no:"+incomingNumber);
	        // Other call states are ignored.
	        if(state==TelephonyManager.CALL_STATE_RINGING){
	        	Utils.setLog("d",TAG,"condusiento state == 1");
		        try{
					// A null CTE.condusiento throws here. The outer handler catches it and logs it
					// at debug level, so the call is left ringing.
					if(CTE.condusiento.getStatus()==1){
						Utils.setLog("d",TAG,"condusiento alta velocidad");
			        	if(CTE.flagNoResponderLlamadasEntrantes==true&&Condusiento.isBluetoothHeadsetConnected()==false){ //si está a velocidad alta y tiene señalado que no responda a las llamadas y no está conectado el bluetooth
			        		Utils.setLog("d",TAG,"condusiento flagNoResponderLlamadasEntrantes");
				        	try {
				        		Utils.setLog("d",TAG,"condusiento disconnectCall");
				        		Condusiento.disconnectCall();
				        		// saveNumber runs only when disconnectCall returns without
				        		// throwing.
				        		Condusiento.saveNumber(incomingNumber);
							} catch (Exception e) {
					        	Utils.setLog("e",TAG,"condusiento Error: "+e.toString());
							}
				        	
				        	// This check sits outside the previous try, so the SMS is still
				        	// attempted when ending the call failed.
				        	if(CTE.flagEnviarSmsAlRemitente){//si tiene señalado enviar sms al remitente
				        		Utils.setLog("d",TAG,"condusiento disconnectCall, flagEnviarSmsAlRemitente");
				        		try {
				        			Utils.setLog("d",TAG,"condusiento sendSMS");
				        			Condusiento.sendSMS (pcontext, incomingNumber, CTE.txtSms);
				        		} catch (Exception e) {
						        	Utils.setLog("e",TAG,"conduseinto Error: "+e.toString());
								}
				        	}			            
			        	}
					}	        	
		        }catch(Exception e){
		        	Utils.setLog("d",TAG,"Exception PhoneStateListener "+e.toString());
				}
		        
	        }
        }
	}
}
