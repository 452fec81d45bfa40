/*
 * Facade that owns the GPS, Acelerometro, Socket and EnviarTrama objects, reached by the rest of
 * the code through the static CTE.cgmobile. Most methods log and then delegate to one component,
 * and each restart method stops the component before starting it. The position queue is read
 * through the static GPS.getColaPosition, while removing its head goes through the gps instance.
 */
package com.fensarex.cgmobile.pojos;

import android.content.Context;

import com.fensarex.cgmobile.utils.Utils;

import java.io.IOException;

public class Cgmobile {
	private static String TAG = "Cgmobile";
	private GPS gps = null;
	private Acelerometro acelerometro = null;
	private Socket socket = null;
	private EnviarTrama enviarTrama = null;
	/**
	 * Each component is built in its own try, so a failure leaves only that field null and the
	 * others keep working. A later call that reaches the null field throws NullPointerException.
	 */
	public Cgmobile(Context ctx){
        Utils.setLog("d",TAG,"Cgmobile constructor");
        try{
   			Utils.setLog("d",TAG,"Cgmobile constructor GPS");
			gps = new GPS(ctx,true);
		}catch(Exception e){
   			Utils.setLog("d",TAG,"Cgmobile constructor GPS error: "+e.toString());
		}
        try{
   			Utils.setLog("d",TAG,"Cgmobile constructor Acelerometro");
			acelerometro = new Acelerometro(ctx);
		}catch(Exception e){
   			Utils.setLog("d",TAG,"Cgmobile constructor Acelerometro error: "+e.toString());
		}
        try{
   			Utils.setLog("d",TAG,"Cgmobile constructor Socket");
			socket = new Socket(ctx);
			enviarTrama = new EnviarTrama();
		}catch(Exception e){
   			Utils.setLog("d",TAG,"Cgmobile constructor Socket error: "+e.toString());
		}
        try{
   			Utils.setLog("d",TAG,"Cgmobile constructor EnviarTrama");
			enviarTrama = new EnviarTrama();
		}catch(Exception e){
   			Utils.setLog("d",TAG,"Cgmobile constructor EnviarTrama error: "+e.toString());
		}
	}
	public void startGps() {
		Utils.setLog("d",TAG,"Cgmobile startGps");
		gps.startGPS();
	}
	public void restartGps() {
		Utils.setLog("d",TAG,"Cgmobile restartGps");
		gps.stopGPS();
		gps.startGPS();
	}
	public void stopGps() {
		Utils.setLog("d",TAG,"Cgmobile stopGps");
		gps.stopGPS();
	}
	public void startAcelerometro() {
		Utils.setLog("d",TAG,"Cgmobile startAcelerometro");
		acelerometro.start();
	}
	public void stopAcelerometro() {
		Utils.setLog("d",TAG,"Cgmobile stopAcelerometro");
		acelerometro.stop();
	}
	public void restartAcelerometro() {
		Utils.setLog("d",TAG,"Cgmobile restartAcelerometro");
		acelerometro.stop();
		acelerometro.start();
	}
	public void startSocket() {
		Utils.setLog("d",TAG,"Cgmobile startSocket");
		socket.start();
	}
	public void restartSocket() {
		Utils.setLog("d",TAG,"Cgmobile restartSocket");
		socket.stop();
		socket.start();
	}
	public void stopSocket() {
		Utils.setLog("d",TAG,"Cgmobile stopSocket");
		socket.stop();
	}
	public void starTimerSendPos(){
		Utils.setLog("d",TAG,"Cgmobile starTimerSendPos");
		enviarTrama.starTimerSendPos();
	}
	public void stopTimerSendPos(){
		Utils.setLog("d",TAG,"Cgmobile stopTimerSendPos");
		enviarTrama.stopTimerSendPos();
	}		
	public ColaPosition getColaPosition(){
		Utils.setLog("d",TAG,"Cgmobile getColaPosition");
		return GPS.getColaPosition();
	}
	public void write(byte[] posicion) throws IOException {
		Utils.setLog("d",TAG,"Cgmobile write");
		socket.write(posicion);
	}
	/**
	 * Requires a non-empty queue, because on an empty one getPosition(0) throws
	 * IndexOutOfBoundsException from the underlying ArrayList.
	 */
	public boolean ack() {
		Utils.setLog("d",TAG,"Cgmobile ack");
		boolean ack = true;
		//no se espera ack si la primera trama de la cola tiene 12 en el byte 8 o 15 en el byte 1
		if(GPS.getColaPosition().getPosition(0)[8]==12
				||GPS.getColaPosition().getPosition(0)[1]==15){
			ack = false;
		}
		return ack;
	}
	public void removeFirstColaPosition() {
		Utils.setLog("d",TAG,"Cgmobile removeFirstColaPosition");
		gps.removePosition(0);
	}
	//Envía la trama sin esperar al temporizador
	public void sendTramaNow(){
		// ColaPosition calls this whenever an add leaves its queue holding exactly one frame.
		Utils.setLog("d",TAG,"Cgmobile sendTramaNow");
		enviarTrama.sendPosNow();
	}
	public boolean getChargingBattery(){
		Utils.setLog("d",TAG,"Cgmobile getChargingBattery");
		return gps.getChargingBattery();
	}
	public void setChargingBattery(Boolean charginBattery){
		Utils.setLog("d",TAG,"Cgmobile setChargingBattery");
		gps.setChargingBattery(charginBattery);
	}public void setAcelerometroParada(int contador){
		Utils.setLog("d",TAG,"Cgmobile setAcelerometroParada");
		// Writes the stillness counter directly. The sensor handler stops GPS once this counter
		// exceeds 5000 while GPS is running, so setting it to 5001 makes the next still reading
		// stop GPS.
		acelerometro.contadorParado=contador;
	}public void setAcelerometroMarcha(int contador){
		Utils.setLog("d",TAG,"Cgmobile setAcelerometroMarcha");
		// Writes the movement counter directly. While GPS is stopped, a value above
		// CTE.precisionAcelerometro lets the next sensor reading restart tracking, whether or not
		// that reading shows movement.
		acelerometro.contadorMarcha=contador;
	}
	/**
	 * Acelerometro compares this status and the send-timer status with 0 to decide whether to
	 * start those components on a restart.
	 */
	public int getStatusSocket(){
		Utils.setLog("d",TAG,"Cgmobile getStatusSocket");
		return socket.getStatus();
	}
	public int getStatusGps(){
		Utils.setLog("d",TAG,"Cgmobile getStatusGps");
		return gps.getStatus();
	}
	public int getStatusEnviarTrama(){
		Utils.setLog("d",TAG,"Cgmobile getStatusEnviarTrama");
		return enviarTrama.getStatusEnviarTrama();
	}
	public void setFlagTimerSocketRestart(Boolean status){
		Utils.setLog("d",TAG,"Cgmobile setFlagTimerSocketRestart");
		socket.setFlagTimerSocketRestart(status);
	}
	public boolean getFlagTimerSocketRestart(){
		Utils.setLog("d",TAG,"Cgmobile getFlagTimerSocketRestart");
		return socket.getFlagTimerSocketRestart();
	}
	public void enviarUltimaPosicionConNuevosParam(Context ctx,int eventIOID){
		gps.enviarUltimaPosicionConNuevosParam(ctx, eventIOID);
	}
}
