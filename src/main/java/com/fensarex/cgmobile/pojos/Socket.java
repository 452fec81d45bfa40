/*
 * Keeps one TCP connection to the server named by CTE.tcpIp and CTE.tcpPort, stored under the key
 * CTE.socketKey. start() builds a SocketAdapterImpl, attaches five callbacks and opens it. The
 * adapter only enters socketAdapters when the open callback fires, and it leaves when the close
 * callback fires, so write(), stop() and send_imei() can only find it between those two events. On
 * open the IMEI frame is sent, and received bytes are passed to Respuesta. Close events, open
 * failures and failed writes all go to restartSocket(), which waits 30 seconds and then restarts
 * the socket only if frames are still waiting.
 */
package com.fensarex.cgmobile.pojos;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fensarex.cgmobile.sockettcp.Consumer;
import com.fensarex.cgmobile.sockettcp.SocketAdapter;
import com.fensarex.cgmobile.sockettcp.SocketAdapterImpl;
import com.fensarex.cgmobile.utils.CTE;
import com.fensarex.cgmobile.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Socket {
    private static final String TAG = "Socket";
    /**
     * Holds at most one adapter per key. An entry is present only from a confirmed open until the
     * matching close, so getSocketAdapter() treats its absence as "not connected".
     */
    Map<String, SocketAdapter> socketAdapters = new HashMap<>();
    private Context ctx;
    /**
     * Set to 1 when OpenEventHandler is constructed, which happens inside start() before the
     * connection exists. Set back to 0 by stop(), by open errors, by read or write errors and by
     * close.
     */
    private int status = 0;
    /**
     * While true, a delayed restart is already pending, so further failures inside the 30-second
     * wait add no second timer.
     */
    private boolean flagTimerSocketRestart = false;

    public Socket(Context ctx) {
        Utils.setLog("d",TAG,"Socket constructor");
        this.ctx = ctx;
    }

    public void start() {
        Utils.setLog("d",TAG,"start()");
        String key = CTE.socketKey;
        String ip = CTE.tcpIp;
        // A non-numeric CTE.tcpPort throws NumberFormatException here, before any adapter is
        // created.
        int port = Integer.parseInt(CTE.tcpPort);

        SocketAdapter socket = new SocketAdapterImpl();
        socket.setCloseEventHandler(new CloseEventHandler(key));
        socket.setDataConsumer(new DataConsumer(key));
        socket.setErrorEventHandler(new ErrorEventHandler(key));
        socket.setOpenErrorEventHandler(new OpenErrorEventHandler());
        // The adapter is passed in so the open callback can register this same instance in
        // socketAdapters.
        socket.setOpenEventHandler(new OpenEventHandler(key, socket));
        // Opening here does not register the adapter; registration waits for
        // OpenEventHandler.accept.
        socket.open(ip, port);
        // Published right away, even before the open succeeds, unlike the socketAdapters entry.
        CTE.socketAdapter = socket;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void stop() {
        Utils.setLog("d",TAG,"stop()");
        // The status is cleared first, so it reads 0 even when the lookup below throws because the
        // socket never opened.
        status = 0;
        try {
            String key = CTE.socketKey;
            SocketAdapter socket = getSocketAdapter(key);
            // The map entry is removed by CloseEventHandler when the adapter reports the close,
            // not here.
            socket.close();
        } catch (Exception e) {
            Utils.setLog("d",TAG,"stop() error: " + e.toString());
        }
    }

    /**
     * Two kinds of failure reach the caller: IllegalStateException when no adapter is registered,
     * or IOException from the write. Both schedule a restart first.
     */
    public void write(byte[] data) throws IOException {
        // Solo se escribe si esta conectado, sino NO

        SocketAdapter socket = null;
        try {
            String key = CTE.socketKey;
            // If the adapter is not registered, the data is not written, a restart is scheduled
            // and the error goes to the caller, which keeps the frame.
            socket = getSocketAdapter(key);
        } catch (Exception e) {
            Utils.setLog("e",TAG,"function write getSocketAdapter error: " + e.toString());
            restartSocket();
            throw e;
        }
        try {
            socket.write(data);
        } catch (IOException e) {
            Utils.setLog("e", TAG, "function write error: " + e.toString());
            // Any failed write (broken pipe, reset, timeout) schedules a restart; the caller
            // keeps the frame.
            restartSocket();
            throw e;
        }

    }

    /**
     * Coalesces restart requests. The first request stops the position timer and posts one delayed
     * check; later requests only log until the flag is cleared.
     */
    private void restartSocket() {
        Utils.setLog("d",TAG,"restartSocket()");
        if (flagTimerSocketRestart) {
            Utils.setLog("d",TAG,"Esperar a que se reinicie el socket");
            // Si no he reseteado el timer porque sigo en el timer lo que hago es no volver a meter otro timer
            // Es decir si restartService se ejecuta dos veces, solo se lanza un timer
        } else {
            //Si no hay timer metido lo meto y pongo el flagTimerSocketRestart a true
            //Empiezo el timer para reiniciar el socket
            //Como tambien tengo que parar el timerSendPosition primero hago eso
            flagTimerSocketRestart = true;
            try {
                Utils.setLog("d",TAG,"restartSocket() stopTimerSendPos");
                // A failure here is only logged, so the restart timer is still posted.
                CTE.cgmobile.stopTimerSendPos();
            } catch (Exception e) {
                Utils.setLog("e",TAG,"restartSocket() stopTimerSendPos error: " + e.toString());
            }
            try {
                // Posting on the main looper runs the check on the main thread, whichever thread
                // reported the failure.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // A restart happens only when work is pending. For example, with status 0
                        // and three queued positions the socket is stopped and started again; with
                        // status 0 and an empty queue nothing is restarted.
                        if (CTE.cgmobile.getStatusEnviarTrama() == 1 || CTE.cgmobile.getColaPosition().size() > 0) {
                            Utils.setLog("d",TAG,"restartSocket reinicio porque tengo tramas que enviar");
                            //Si tengo una trama en enviando o tengo cola con evento sigo intentado con el reseteo
                            try {
                                //Paro los servicios
                                CTE.cgmobile.stopSocket();
                                //Vuelvo a añadir los servicios
                                CTE.cgmobile.startSocket();
                            } catch (Exception exception) {
                                Utils.setLog("e",TAG,"error restarting service: " + exception.toString());
                            }
                        } else {
                            Utils.setLog("d",TAG, "restartSocket no reinicio porque no tengo tramas que enviar");
                        }
                        // Cleared in both branches through CTE.cgmobile's setter, so a later
                        // failure can schedule a new timer.
                        CTE.cgmobile.setFlagTimerSocketRestart(false);
                    }
                }, 30 * 1000);
            } catch (Exception e) {
                Utils.setLog("e",TAG,"Error function restartService" + e.toString());
            }
        }
    }

    private void dispatchEvent(JSONObject jsonEventObject) {
        Utils.setLog("v",TAG,"dispatchEvent");
    }

    /**
     * Throws IllegalStateException when the key has no adapter, which happens before open
     * completes or after close.
     */
    private SocketAdapter getSocketAdapter(String key) {
        Utils.setLog("v",TAG,"getSocketAdapter");
        Utils.setLog("d",TAG,"function getSocketAdapter");
        if (!socketAdapters.containsKey(key)) {
            Utils.setLog("d",TAG,"function getSocketAdapter Socket isn't connected");
            throw new IllegalStateException("Socket isn't connected.");
        }
        Utils.setLog("d",TAG,"function getSocketAdapter ok");
        return socketAdapters.get(key);
    }

    /**
     * Counts attempts in CTE.contImeiEnviado. It loads the IMEI into CTE.imeiService before
     * writing it through the registered adapter, then loads it again afterwards. Unlike write(), a
     * failed write is only logged: no restart and no exception.
     */
    public void send_imei() throws JSONException {
        Utils.setLog("v",TAG,"function send_imei");
        try {
            CTE.contImeiEnviado++;
        } catch (Exception e) {
            Utils.setLog("e",TAG,"error: " + e.toString());
        }
        String key = CTE.socketKey;
        try {
            Utils.loadImeiService(CTE.ctx);
        } catch (Exception e) {
            Log.e(TAG,"error: " + e);
        }
        SocketAdapter socket = null;
        try {
            Utils.setLog("ed",TAG,"write getSocketAdapter");
            socket = getSocketAdapter(key);
        } catch (Exception e) {
            Utils.setLog("e",TAG,"function write getSocketAdapter error: " + e.toString());
            key = CTE.socketKey;
        }
        try {
            Utils.setLog("d",TAG,"write imeiService");
            // The global adapter is replaced by the one found in the map just before the write.
            CTE.socketAdapter = socket;
            socket.write(CTE.imeiService);
        } catch (IOException e) {
            Utils.setLog("e",TAG,"write imeiService error: " + e.toString());
        }

        try {
            Utils.loadImeiService(CTE.ctx);
        } catch (Exception e) {
            Log.e(TAG,"error: " + e.toString());
        }
    }

    public void setFlagTimerSocketRestart(Boolean f) {
        this.flagTimerSocketRestart = f;
    }

    public Boolean getFlagTimerSocketRestart() {
        return this.flagTimerSocketRestart;
    }

    /**
     * The callback for a completed open. It registers the adapter and then sends the IMEI.
     */
    private class OpenEventHandler implements Consumer<Void> {
        private String key;
        private SocketAdapter socketAdapter;

        public OpenEventHandler(String key, SocketAdapter socketAdapter) {
            Utils.setLog("v",TAG,"OpenEventHandler");
            this.key = key;
            this.socketAdapter = socketAdapter;
            setStatus(1);
        }

        @Override
        public void accept(Void aVoid) {
            Utils.setLog("d",TAG,"function accept in OpenEventHandler");
            Utils.setLog("v",TAG,"accept");
            // Registration must come before send_imei(), because send_imei() looks the adapter up
            // in this map.
            socketAdapters.put(key, socketAdapter);
            try {
                Utils.setLog("d",TAG,"function accept in OpenEventHandler send_imei");
                send_imei();
            } catch (JSONException e) {
                e.printStackTrace();
                Utils.setLog("e",TAG,"function accept in OpenEventHandler send_imei error: " + e.toString());
            }
        }
    }

    /**
     * Marks the socket as down. It retries only while CTE.cgmobile reports socket or GPS status 1;
     * otherwise the failed open is left as is.
     */
    private class OpenErrorEventHandler implements Consumer<String> {
        public OpenErrorEventHandler() {
            Utils.setLog("v",TAG,"OpenErrorEventHandler");
        }

        @Override
        public void accept(String error) {
            Utils.setLog("v",TAG,"accept");
            Utils.setLog("d",TAG,"function accept in OpenErrorEventHandler");
            setStatus(0);
            if ((CTE.cgmobile.getStatusSocket() == 1) || (CTE.cgmobile.getStatusGps() == 1)) {
                restartSocket();
            }
        }
    }


    /**
     * Passes each chunk of received bytes to a new Respuesta. Parse failures are logged and the
     * chunk is dropped, so the consumer keeps receiving.
     */
    private class DataConsumer implements Consumer<byte[]> {
        private String key;

        public DataConsumer(String key) {
            this.key = key;
        }

        @Override
        @SuppressLint("NewApi")
        public void accept(byte[] bytes) {
            Utils.setLog("v",TAG,"accept");
            Utils.setLog("d",TAG,"function accept in DataConsumer");
            try {
                Respuesta respuesta = new Respuesta(bytes);
                respuesta.tratarTrama();
            } catch (Exception e) {
                Utils.setLog("e",TAG,"function accept in DataConsumer error: " + e.toString());
            }
        }

        private List<Byte> toByteList(byte[] bytes) {
            Utils.setLog("v",TAG,"toByteList");
            List<Byte> result = new ArrayList<>(bytes.length);
            for (int i = 0; i < bytes.length; i++) {
                result.add(bytes[i]);
            }
            return result;
        }
    }

    /**
     * Only sets status to 0. It neither unregisters the adapter nor restarts, so recovery depends
     * on a later close event or a failed write.
     */
    private class ErrorEventHandler implements Consumer<String> {

        private String key;

        public ErrorEventHandler(String key) {
            Utils.setLog("v",TAG,"ErrorEventHandler");
            this.key = key;
        }

        @Override
        public void accept(String error) {
            Utils.setLog("v",TAG,"accept");
            Utils.setLog("d",TAG,"function accept in ErrorEventHandler");
            setStatus(0);
        }
    }

    /**
     * The callback for a closed connection. It unregisters the adapter first so later writes fail
     * fast, builds a Close event with hasError and the key, and restarts only while socket or GPS
     * status is 1.
     */
    private class CloseEventHandler implements Consumer<Boolean> {
        private String key;

        public CloseEventHandler(String key) {
            this.key = key;
        }

        @Override
        public void accept(Boolean hasError) {
            Utils.setLog("v",TAG,"accept");
            Utils.setLog("d",TAG,"function accept in class CloseEventHandler");
            socketAdapters.remove(key);
            setStatus(0);
            JSONObject event = new JSONObject();
            try {
                event.put("type", "Close");
                event.put("hasError", hasError.booleanValue());
                event.put("socketKey", key);
                dispatchEvent(event);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if ((CTE.cgmobile.getStatusSocket() == 1) || (CTE.cgmobile.getStatusGps() == 1)) {
                //Como tengo la conexion activa lo que hago es reintentar conectarme
                //Para ello apago y enciendo el servicios a mano.
                restartSocket();
            }
        }
    }

}
