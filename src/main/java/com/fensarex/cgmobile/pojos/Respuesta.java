/*
 * Interprets one reply from the server and reacts to it. tratarTrama picks one of three cases in
 * order. A first byte of 1 is an IMEI acknowledgment: it starts the position timer and reports the
 * app version. A reply under 19 bytes is a position acknowledgment: when its first four bytes read
 * 1, it drops the head of the shared position queue, saves the queue and triggers the next send.
 * Anything else is a text command, with its length at bytes 11-14 and its text from byte 15.
 * Commands are answered with Mensaje frames that queue themselves on GPS.getColaPosition(), and
 * the counters and settings live in CTE.
 */
package com.fensarex.cgmobile.pojos;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fensarex.cgmobile.utils.CTE;
import com.fensarex.cgmobile.utils.Utils;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Este object va a permitir almacenar y tratar la respuesta recibida.
 */
public class Respuesta {
    private String TAG = "Respuesta";


    private String codeId;
    private int tamanoPayload=0;
    private int tamanoMensaje=0;
    private String mensaje="";

    /**
     * An extra lead byte to skip. It is raised only in the IMEI branch and only when the reply has
     * more than one byte, so the other branches see a nonzero value only when tratarTrama runs
     * again on the same object.
     */
    private int offSet = 0;

    private byte[] respuesta;

    public Respuesta(){

    }

    public Respuesta(byte[] respuesta){
        this.respuesta = respuesta;
    }

    public byte[] getRespuesta() {
        return respuesta;
    }

    public void setRespuesta(byte[] respuesta) {
        this.respuesta = respuesta;
    }

    public String getCodeId() {
        return codeId;
    }

    public void setCodeId(String codeId) {
        this.codeId = codeId;
    }

    public int getTamanoPayload() {
        return tamanoPayload;
    }

    public void setTamanoPayload(int tamanoPayload) {
        this.tamanoPayload = tamanoPayload;
    }

    public int getTamanoMensaje() {
        return tamanoMensaje;
    }

    public void setTamanoMensaje(int tamanoMensaje) {
        this.tamanoMensaje = tamanoMensaje;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    private int numBytes(){
        return respuesta.length;
    }

    /**
     * Requires a non-null, non-empty respuesta. respuesta[0] is read outside any try, so a null or
     * empty array throws, after the counter reset below.
     */
    public void tratarTrama(){
        Utils.setLog("d", TAG, "public void tratarTrama");
        int tam;
        // Any reply resets this counter before it is classified. The first byte is tested before
        // the length, so every reply starting with byte 1 is taken as an IMEI ack whatever its
        // size; a position ack of 00 00 00 01 starts with 0 and falls through to the length test.
        CTE.contTramasSinRespuesta=0;
        //primer caso: recibo un ok indicando que ya he sido registrado.
        if(respuesta[0]==1){
            Utils.setLog("d", TAG, "recibo ack de imei");
            CTE.ackImei++;
            CTE.cgmobile.starTimerSendPos();

            if(numBytes()>1){
                offSet++;
            }
            sendGetVer();
        }
        //segundo caso: recibo un ack de gps con tamaño menor a 19
        else if(numBytes()-offSet<19) {
            CTE.ackGps++;

            Utils.setLog("d", TAG, "recibo ack de gps");
            Utils.setLog("d", TAG, "tamano menor de 19: " + (numBytes()-offSet));
            Utils.setLog("d", TAG, "respuesta: " + traducirEntero(getRespuesta()));

            // Reads bytes 0-3 of the whole reply and ignores offSet. Under 4 bytes traducirEntero
            // returns 0, so such a reply is no ack.
            tam = traducirEntero(getRespuesta());
            // These two counters change for every short reply, even when tam is not 1 and nothing
            // is removed.
            CTE.contPosSinACK=0;
            CTE.contNumPosicionesEnv += 1;
            if(tam== 1){
                try{
                    // Removes the oldest queued frame and saves the queue under "colaPosition"
                    // before asking for the next send, so the saved copy no longer holds the
                    // acknowledged frame.
                    GPS.getColaPosition().removePosition(0);
                    Utils.setLog("d", TAG, "elimino la trama en colaPosition cont: " + GPS.getColaPosition().size());
                    Utils.setObjectSharedPreference(CTE.ctx, GPS.getColaPosition(), "colaPosition");
                    CTE.cgmobile.sendTramaNow();   //con el fin de que envie la siguiente trama
                }
                catch(Exception e){
                    Utils.setLog("e", TAG, "Error: " + e.toString());
                }
            }
        }
        //tercer caso: recibo un mensaje
        else{
            Utils.setLog("d", TAG, "recibo un mensaje");
            try{
                // The length field counts two bytes more than the text. A 21-byte reply with tam 6
                // yields the text at bytes 15-18, for example "help". The check below rejects a
                // tam under 2 and any text longer than the bytes after 15, so copyOfRange never
                // pads with zeros.
                byte[] array = Arrays.copyOfRange(getRespuesta(), 11+offSet, 15+offSet);
                tam = traducirEntero(array);
                if (tam < 2 || tam - 2 > getRespuesta().length - (15+offSet)) {
                    throw new IllegalArgumentException("tamano de mensaje fuera de rango: " + tam);
                }

                String mensaje= traducirMensaje(Arrays.copyOfRange(getRespuesta(), 15+offSet, 15+offSet+tam-2));
                Utils.setLog("d", TAG, "mensaje: " + mensaje);
                Mensaje enviarMensaje;


                // Exact commands use equals, but setlog and setparam use contains, so branch order
                // decides the outcome. Any text that contains "setlog" and is not exactly getver,
                // getgps or getlog lands in the setlog branch.
                if(mensaje.equals("getver")){
                    Utils.setLog("d", TAG, "me llega un getver");
                    try{CTE.contMensajeGetver++;} catch (Exception e){Utils.setLog("e", TAG, "error: " + e.toString());}
                    sendGetVer();
                }
                else if(mensaje.equals("getgps")){
                    Utils.setLog("d", TAG, "me llega un getgps");
                    try{CTE.contMensajeGetgps++;} catch (Exception e){Utils.setLog("e", TAG, "error: " + e.toString());}

                    enviarMensaje = new Mensaje("gps proximamente "+Utils.getDateTime());
                    enviarMensaje.crearTrama();
                }
                else if(mensaje.equals("getlog")){
                    Utils.setLog("d", TAG, "me llega un getlog");
                    String getLogRespuesta = "getlog,0";
                    if (CTE.debugCentral){
                        getLogRespuesta = "getlog,1,"+CTE.debugCentralID;
                    }
                    enviarMensaje = new Mensaje(getLogRespuesta);
                    // getlog and setlog replies go to the front of the queue through
                    // crearTramaFirst, so they are sent before pending positions; every other
                    // reply is appended.
                    enviarMensaje.crearTramaFirst();
                }
                else if(mensaje.contains("setlog")){
                    Utils.setLog("d", TAG, "me llega un setlog");
                    // For example, "setlog,1,77" turns central debug on with ID "77" and answers
                    // "setlog,1,77". A missing second field throws into the outer catch with no
                    // reply, and a missing third field sets the ID to "0".
                    String[] separated= mensaje.split(",");
                    if (separated[1].equals("1")){
                        CTE.debugCentral=true;
                    }
                    else{
                        CTE.debugCentral=false;
                    }
                    try{
                        CTE.debugCentralID=separated[2];
                    }catch (Exception e){
                        CTE.debugCentralID="0";
                    }
                    String setLogRespuesta = "setlog,0";
                    if (CTE.debugCentral){
                        setLogRespuesta = "setlog,1,"+CTE.debugCentralID;
                    }
                    enviarMensaje = new Mensaje(setLogRespuesta);
                    enviarMensaje.crearTramaFirst();

                    //guardamos las varibles de debug central
                    try {
                        Utils.setObjectSharedPreference(CTE.ctx, CTE.debugCentralID, "debugCentralID");
                        if (CTE.debugCentral){
                            Utils.setObjectSharedPreference(CTE.ctx, "1", "debugCentral");
                        }
                        else{
                            Utils.setObjectSharedPreference(CTE.ctx, "0", "debugCentral");
                        }
                    }catch (Exception e){Utils.setLog("e", TAG, "setObjectSharedPreference debugCentral error: " + e.toString());}


                }
                else if(mensaje.equals("help")){
                    Utils.setLog("d", TAG, "me llega un help");
                    enviarMensaje = new Mensaje("getver, getgps, getlog, setlog, getsize, setsize "+Utils.getDateTime());
                    enviarMensaje.crearTrama();
                }
                else if(mensaje.equals("getsize")){
                    Utils.setLog("d", TAG, "me llega un getsize");
                    enviarMensaje = new Mensaje("colaPosition size: "+ GPS.getColaPosition().size()+" "+Utils.getDateTime());
                    enviarMensaje.crearTrama();
                }
                else if(mensaje.equals("setsize")){
                    Utils.setLog("d", TAG, "me llega un setsize");
                    // Empties the whole position queue; the reply reports the size read after
                    // clearing.
                    GPS.getColaPosition().removeAllPosition();
                    enviarMensaje = new Mensaje("colaPosition vaciar: "+ GPS.getColaPosition().size() +" "+Utils.getDateTime());
                    enviarMensaje.crearTrama();
                }
                else if(mensaje.contains("setparam")){
                    Utils.setLog("d", TAG, "me llega un setparam: "+ mensaje);
                    // Expects "setparam <id> <value>" split on single spaces. Fewer than three
                    // parts throws into the outer catch before any reply. The reply is queued
                    // before the value is parsed, so a non-numeric value for 242 or 71 is still
                    // echoed, then throws, and nothing is saved.
                    String[] separated= mensaje.split(" ");
                    //setparam <id> <valor>
                    enviarMensaje = new Mensaje("Param ID:"+separated[1]+" New Val:"+separated[2] );
                    enviarMensaje.crearTrama();

                    // Values above 10 enable central debug and become its ID, leaving CTE.debug
                    // unchanged. For example, "setparam 242 3" turns both flags on. Values outside
                    // 0-3 and not above 10 change nothing, yet the current settings are still
                    // written back to preferences.
                    if (separated[1].equals("242")){
                        Utils.setLog("d", TAG, "me llega un setparam DebugStatus "+separated[2]);
                        //242 es igual a debug CentralDebug

                        //si es mayor a diez se activa debugCentral y el valor es su ID
                        if(Integer.parseInt(separated[2])>10){
                            CTE.debugCentralID=separated[2];
                            CTE.debugCentral=true;
                        }
                        //Puede ser 0: logcat off servidor off
                        //Puede ser 1: logcat on servidor off
                        //Puede ser 2: logcat off servidor on
                        //Puede ser 3: logcat on servidor on
                        else if(separated[2].equals("0")){
                            CTE.debug=false;
                            CTE.debugCentral=false;
                        }
                        else if(separated[2].equals("1")){
                            CTE.debug=true;
                            CTE.debugCentral=false;
                        }
                        else if(separated[2].equals("2")){
                            CTE.debug=false;
                            CTE.debugCentral=true;
                        }
                        else if(separated[2].equals("3")){
                            CTE.debug=true;
                            CTE.debugCentral=true;
                        }
                        //seteamos las nuevas varibles
                        Utils.setObjectSharedPreference(CTE.ctx, CTE.debugCentralID, "debugCentralID");
                        if (CTE.debugCentral){
                            Utils.setObjectSharedPreference(CTE.ctx, "1", "debugCentral");
                        }
                        else{
                            Utils.setObjectSharedPreference(CTE.ctx, "0", "debugCentral");
                        }

                        if (CTE.debug){
                            Utils.setObjectSharedPreference(CTE.ctx, "1", "debug");
                        }
                        else{
                            Utils.setObjectSharedPreference(CTE.ctx, "0", "debug");
                        }

                    }
                    else if (separated[1].equals("71")){
                        // The new precision is stored with no range check.
                        Utils.setLog("d", TAG, "me llega un setparam GpsStatus "+separated[2]);
                        //GPS_Status es igual a precision acelerometro
                        CTE.precisionAcelerometro=Integer.parseInt(separated[2]);
                        Utils.setObjectSharedPreference(CTE.ctx, CTE.precisionAcelerometro , "precisionAcelerometro");
                    }
                }
                else{
                    //no entendi ese mensaje.
                    Utils.setLog("d", TAG, "me llega un mensaje desconocido");
                    enviarMensaje = new Mensaje("mensaje desconocido "+Utils.getDateTime());
                    enviarMensaje.crearTrama();
                }

            }
            catch (Exception e){
                Utils.setLog("e", TAG, "Error: " + e.toString());
            }
        }
    }

    /**
     * Big-endian int from the first 4 bytes; extra bytes are ignored, and fewer than 4 yields 0.
     */
    private int traducirEntero(byte[] mensaje){
        int entero = 0;
        try{
            entero = ByteBuffer.wrap(mensaje).getInt();
        }
        catch (Exception e){
            Utils.setLog("d", TAG, "Error: " + e.toString());
        }

        return entero;
    }

    private String traducirMensaje(byte[] mensaje){
        // Decodes with the platform default charset.
        return new String(mensaje);
    }

    /**
     * Falls back to "3.01" and 301 when the package lookup fails. The result is kept in
     * CTE.versionCodeName and then queued as an ordinary, appended reply.
     */
    private void sendGetVer(){


        PackageInfo pInfo = null;
        String version = "3.01";  //version por defecto
        int verCode = 301;
        try {
            pInfo = CTE.ctx.getPackageManager().getPackageInfo(CTE.ctx.getPackageName(), 0);
            version = pInfo.versionName;
            verCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException nnfe) {
            Utils.setLog("e", TAG, "error get versionname versioncode: " + nnfe.toString());
        }

        CTE.versionCodeName= "FW Ver: " + version+"; VersionCode: " + verCode;

        Mensaje enviarMensaje = new Mensaje(CTE.versionCodeName);
        enviarMensaje.crearTrama();
    }
}
