/*
 * Keeps this screen open while CTE.condusiento reports a non-zero status and closes it once the
 * status reads 0. onResume starts a one-second polling loop on the main thread. onPause cancels
 * that loop, and when the status is 1 or 3 and CTE.flagBloquearUsoTerminal is set, it starts a new
 * instance of this same activity and finishes the current one, so leaving the screen brings it
 * back.
 */
package com.fensarex.cgmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.fensarex.cgmobile.utils.CTE;
import com.fensarex.cgmobile.utils.Utils;

public class Activar extends Activity {
	protected final static String TAG = "Activar";	
	private Handler handler;
	private Runnable r;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String package_name = getApplication().getPackageName();
		// The layout is looked up by name at run time with getIdentifier, not through a generated
		// R constant.
		setContentView(getApplication().getResources().getIdentifier("activity_activar","layout", package_name));
		Utils.setLog("d",TAG, "oncCreate");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Utils.setLog("d",TAG, "onResume");
		// Each resume creates a new Handler and Runnable. onPause removes the callbacks of the
		// current pair before the next resume replaces them.
		handler = new Handler();
		r = new Runnable() {
			private int valorActual = 1;
			@Override
			public void run() {
				Utils.setLog("d",TAG, "run");
		        try{
					if(CTE.condusiento!=null){
						Utils.setLog("d",TAG, "run entro");
			        	if(CTE.condusiento.getStatus()==0){
			        		Utils.setLog("d",TAG, "##parado");
							handler.removeCallbacks(r); //Eliminamos el callback para que no se vuelva a llamar
							finish(); //Terminamos la actividad
			        	}else{
			        		Utils.setLog("d",TAG, "##marcha");
			        		handler.postDelayed(this, 1000); //esperamos 1"
			        	}
					}	        	
		        }catch(Exception e){
		        	Utils.setLog("e",TAG, "run error: "+e.toString());
				}
			}
		};
		
		// The first check runs at once and synchronously. If CTE.condusiento is null, nothing is
		// re-posted, and polling stays stopped until the next resume.
		r.run();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Utils.setLog("d",TAG, "onPause"); 
       	handler.removeCallbacks(r); //Eliminamos el callback para que no se vuelva a llamar
		if(CTE.condusiento!=null&&(CTE.condusiento.getStatus()==1||CTE.condusiento.getStatus()==3)){
			Utils.setLog("d",TAG, "1 o 3");
			if(CTE.flagBloquearUsoTerminal){ //tiene bloqueo de uso de funciones del terminal
				Utils.setLog("d",TAG, "flagBloquearUsoTerminal");
				try {
					Intent cgscreenIntent = new Intent(this, Activar.class);
					startActivity(cgscreenIntent);
					finish();	
			    } catch(Exception e) {
			    	Utils.setLog("e",TAG, "Error abriendo pantalla de bloqueo desde service error: " + e.toString());
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
