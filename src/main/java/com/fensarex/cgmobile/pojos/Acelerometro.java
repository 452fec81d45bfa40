/*
 * Turns GPS tracking off and on through the shared CTE.cgmobile, based on whether accelerometer
 * readings show the device moving. Each event is classed as movement or stillness and updates two
 * counters. Once the stillness count passes its limit, GPS is stopped. After enough movement while
 * stopped, GPS, the socket and the send timer are restarted. Each switch also queues a Mensaje
 * frame. start registers the listener and loads the threshold; stop unregisters it.
 */
package com.fensarex.cgmobile.pojos;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.fensarex.cgmobile.utils.CTE;
import com.fensarex.cgmobile.utils.Utils;

import java.util.List;

public class Acelerometro implements SensorEventListener{
    private String TAG = "Acelerometro";
	private Context ctx = null;
	
	private long last_update = 0;
    private long last_movement = 0;
    private float prevX = 0,prevY = 0,prevZ = 0;
    private float curX = 0,curY = 0,curZ = 0;
    
    protected int contadorParado=0;
    protected int contadorMarcha=0;    
    
    protected String estado="En marcha";
    
    protected boolean gpsParado=false;
    
    private int globalAcelerometro = 0;
	
	public Acelerometro(Context ctx){
        Utils.setLog("d",TAG,"Acelerometro");
		this.ctx = ctx;
	}
	
	public void start(){
        Utils.setLog("d",TAG,"start");
		SensorManager sm = (SensorManager) this.ctx.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensors = sm.getSensorList(Sensor.TYPE_ACCELEROMETER);
		// With no accelerometer, nothing is registered and onSensorChanged never runs, but the
		// precision below is still loaded.
		if (sensors.size() > 0) {
			Sensor s = sensors.get(0);
			sm.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
		} 
		
		try{
			// Any exception while reading the stored value sets the default of 5 and saves it, so
			// later starts read 5 from storage.
			CTE.precisionAcelerometro = (Integer) Utils.getObjectSharedPreference(this.ctx,"precisionAcelerometro",Integer.class); //precisión del acelerómetro	
		}catch(Exception e){
			CTE.precisionAcelerometro = 5; //si no existe la variable la creo
        	Utils.setLog("e",TAG,"error get precisionAcelerometro: "+e.toString());
    		Utils.setObjectSharedPreference(this.ctx, CTE.precisionAcelerometro, "precisionAcelerometro"); //guardo la variable la primera vez
		}
	}
	
	public void stop(){
        Utils.setLog("d",TAG,"stop");
		SensorManager sm = (SensorManager) this.ctx.getSystemService(Context.SENSOR_SERVICE);
		sm.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		synchronized (this) {
			try {
				/**
				 ** Algoritmo
				 ** MOVIMIENTO: algún eje cambia más de 1 respecto a la lectura anterior.
				 **
				 ** Con movimiento -> contadorMarcha++ y se descuenta contadorParado.
				 ** Sin movimiento -> contadorParado++.
				 ** Si contadorParado supera 5000 se para el gps; con el gps parado,
				 ** si contadorMarcha supera la precisión del acelerómetro se vuelve a encender.
				 **
				 **/
		
		        long current_time = event.timestamp;
		        curX = event.values[0];
		        curY = event.values[1];
		        curZ = event.values[2];
	
		        // An all-zero previous reading marks the first event. The previous values are
		        // seeded from it, so its differences are 0 and it counts as stillness.
		        if (prevX == 0 && prevY == 0 && prevZ == 0) {
		            last_update = current_time;
		            last_movement = current_time;
		            prevX = curX;
		            prevY = curY;
		            prevZ = curZ;
		        }
		
		        long timeDiff = current_time - last_update;
	            if(	Math.abs(curX - prevX) > 1 || 
	                Math.abs(curY - prevY) > 1 || 
	                Math.abs(curZ - prevZ) > 1) {
	            	contadorMarcha++;
	            	// Each movement reading removes ten times the running movement count, floored
	            	// at 0. For example, with contadorMarcha now 3 and contadorParado at 100,
	            	// contadorParado becomes 70. contadorMarcha is zeroed only when GPS stops, so
	            	// steady movement drains the stillness count faster and faster.
	            	contadorParado-=(contadorMarcha*10);
	            	if(contadorParado<0){
	            		contadorParado=0;
	            	}
	            }else{
	                contadorParado++; 
	            }
	            
	            if(gpsParado){ //si el gps está parado
	            	// With the default precision of 5, the sixth movement reading after a stop
	            	// restarts tracking. The socket and send timer are started only when their
	            	// status reads 0.
	            	if(contadorMarcha>CTE.precisionAcelerometro){
		            	CTE.statusGPS = CTE.GpsStatus.gpsIniciadoAcelerometro.ordinal();
		            	
		            	globalAcelerometro = 1;
			            estado = "Marcha";

			            contadorParado=0;
			            Utils.setLog("d",TAG,"reinicio gps");
			    		gpsParado=false;

			    		// start gps
			    		CTE.cgmobile.restartGps();
						if(CTE.cgmobile.getStatusSocket()==0){
							CTE.cgmobile.startSocket();
						}
						if(CTE.cgmobile.getStatusEnviarTrama()==0){
							CTE.cgmobile.starTimerSendPos();
						}							
			    		Mensaje enviarMensaje = new Mensaje("Start GPS por acelerometro "+Utils.getDateTime());
			    		enviarMensaje.crearTrama();
		            }
	            }else{
		        	// At the 20 ms nominal rate of SENSOR_DELAY_GAME, 5000 still readings take
		        	// about 100 seconds. contadorMarcha is zeroed so the restart threshold counts
		        	// from this stop.
		        	if(contadorParado>5000){
		        		globalAcelerometro = 0;
			            estado = "Parado";

			            contadorMarcha=0;
				        Utils.setLog("d",TAG,"paro gps");
			    		gpsParado=true;
			    		
			    		// stop gps
			    		CTE.cgmobile.stopGps();
			    		Mensaje enviarMensaje = new Mensaje("Stop GPS por acelerometro "+Utils.getDateTime());
			    		enviarMensaje.crearTrama();
		        	}
	            }
	            
	            prevX = curX;
	            prevY = curY;
	            prevZ = curZ;
	            last_update = current_time;
			}catch(Exception e){
	    		// After an exception, the previous readings and last_update keep their old values,
	    		// so the next event is compared against them.
	    		Utils.setLog("e",TAG,"Estado -> "+estado+"; cont Marcha -> "+contadorMarcha+"; cont Parado -> "+contadorParado);
			}
	    }
	}
}
