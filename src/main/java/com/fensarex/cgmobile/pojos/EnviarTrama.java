/*
 * Runs a self-rescheduling loop that sends queued position frames through CTE.cgmobile, one frame
 * per run. starTimerSendPos builds the Runnable once and posts it on the Handler, and each run
 * reposts itself with the static TIME_TO_WAIT. The send step sets that delay: TIME_NO_ACK (0)
 * right after a written frame with ack() false is removed from the queue, so the next frame goes
 * at once, and TIME_ACK (five minutes) for the other cases. sendPosNow and stopTimerSendPos only
 * repost the same Runnable with a new delay, and status records which of start or stop was called
 * last.
 */
package com.fensarex.cgmobile.pojos;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import com.fensarex.cgmobile.utils.CTE;
import com.fensarex.cgmobile.utils.Utils;

public class EnviarTrama {

    private static final String TAG = "EnviarTrama";
    private Runnable runnableEnviarPos = null;
    /**
     * Created with no Looper argument, so it binds to the constructing thread's Looper; the object
     * must be built on a thread that has one, and inline runs execute there.
     */
    private Handler handlerEnviarPos = new Handler();
    /**
     * Static, so every instance shares one delay; TIME_ACK is 1000 * 60 * 5 = 300000 ms, and
     * TIME_TO_WAIT starts at 0.
     */
    private static long TIME_TO_WAIT = 0, TIME_ACK = 1000 * 60 * 5, TIME_NO_ACK = 0;

    /**
     * Set to 1 by starTimerSendPos and 0 by stopTimerSendPos; read through getStatusEnviarTrama.
     */
    private int status = 0;

    public EnviarTrama() {

    }

    public void starTimerSendPos() {
        Utils.setLog("d", TAG, "1/4 starTimerSendPos()");
        try {
            status = 1;
            // The Runnable is built only on the first call; later calls reuse it, so
            // removeCallbacks can find and cancel its pending post.
            if (runnableEnviarPos == null) {
                Utils.setLog("d", TAG, "1.5/4 runnableEnviarPos == null");
                runnableEnviarPos = new Runnable() {
                    @Override
                    public void run() {
                        Utils.setLog("d", TAG, "2/4 runnableEnviarPos");

                        try {
                            // On API 24 and above the send step runs on an AsyncTask background
                            // thread, which reposts the Runnable itself; below that it runs inline
                            // on the Handler's thread.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                asyncTaskSendPos sendPos = new asyncTaskSendPos();
                                sendPos.execute();

                            } else {
                                runnableEnviarTramaActual();
                                Utils.setLog("d", TAG, "2.5/4 runnableEnviarPos removeCallbacks postDelayed " + TIME_TO_WAIT);
                                handlerEnviarPos.removeCallbacks(runnableEnviarPos);
                                handlerEnviarPos.postDelayed(runnableEnviarPos, TIME_TO_WAIT);
                            }

                        } catch (Exception e) {
                            Utils.setLog("e", TAG, "error: " + e.toString());
                            // Any failure in the send step pushes the retry out by TIME_ACK
                            // instead of looping at a zero delay.
                            TIME_TO_WAIT = TIME_ACK;
                            Utils.setLog("d", TAG, "2.6/4 runnableEnviarPos removeCallbacks postDelayed " + TIME_TO_WAIT);
                            handlerEnviarPos.removeCallbacks(runnableEnviarPos);
                            handlerEnviarPos.postDelayed(runnableEnviarPos, TIME_TO_WAIT);
                        }
                    }
                };
            } else {
                Utils.setLog("d", TAG, "1.5/4 runnableEnviarPos != null");
                // A restart forces a zero delay, so the loop runs as soon as the Handler's thread
                // is free.
                TIME_TO_WAIT = TIME_NO_ACK;
                Utils.setLog("d", TAG, "1.5/4 runnableEnviarPos removeCallbacks postDelayed " + TIME_TO_WAIT);
                handlerEnviarPos.removeCallbacks(runnableEnviarPos);
                handlerEnviarPos.postDelayed(runnableEnviarPos, TIME_TO_WAIT);
            }

            // Records the current date string and the delay chosen, e.g. "<date>: 0" on a restart.
            CTE.timeToWait = Utils.CurrentDateString() + ": " + TIME_TO_WAIT;
            Utils.setLog("d", TAG, "1.6/4 runnableEnviarPos removeCallbacks postDelayed " + TIME_TO_WAIT);
            // Calling removeCallbacks before each postDelayed keeps at most one pending run. The
            // post in the else branch above is cancelled here, so only this one remains.
            handlerEnviarPos.removeCallbacks(runnableEnviarPos);
            handlerEnviarPos.postDelayed(runnableEnviarPos, TIME_TO_WAIT);


        } catch (Exception e) {
            Utils.setLog("e", TAG, "starTimerSendPos() error: " + e.toString());
        }
    }

    public void stopTimerSendPos() {
        Utils.setLog("d", TAG, "stopTimerSendPos() con time to wait 600000");
        status = 0;
        try {
            // Stopping does not cancel the loop; it reposts the Runnable 600000 ms ahead, so one
            // more run still happens later.
            TIME_TO_WAIT = 600000;
            Utils.setLog("d", TAG, "stopTimerSendPos removeCallbacks postDelayed " + TIME_TO_WAIT);
            handlerEnviarPos.removeCallbacks(runnableEnviarPos);
            handlerEnviarPos.postDelayed(runnableEnviarPos, TIME_TO_WAIT);
        } catch (Exception e) {
            Utils.setLog("e", TAG, "stopTimerSendPos error: " + e.toString());
        }

    }

    private void runnableEnviarTramaActual() {

        Utils.setLog("d", TAG, "3/4 runnableEnviarTramaActual()");

        // contPosSinACK grows by one on each run where ack() is true; after three such runs it is
        // 3, and the fourth run restarts the socket and resets the count instead of sending.
        if (CTE.contPosSinACK > 2) {
            Utils.setLog("d", TAG, "Cierro el socket despues de enviar 2 posiciones sin ack");
            CTE.cgmobile.stopSocket();
            CTE.cgmobile.startSocket();
            TIME_TO_WAIT = TIME_ACK;
            CTE.cgmobile.stopTimerSendPos();
            CTE.contPosSinACK = 0;
        } else {

            if (CTE.cgmobile.getColaPosition().size() > 0) {
                Utils.setLog("d", TAG, "runnableEnviarTramaActual size: " + CTE.cgmobile.getColaPosition().size());

                boolean escrita = true;
                try {
                    // Only the head of the queue is sent. It is removed only when ack() returns
                    // false and it was written; otherwise it stays and is sent again after TIME_ACK.
                    CTE.cgmobile.write(CTE.cgmobile.getColaPosition().getPosition(0));
                } catch (Exception e) {
                    // A failed write is counted, and flow still continues to the ack() check.
                    escrita = false;
                    CTE.contTramasError++;
                    Utils.setLog("e", TAG, "write error: " + e.toString() + " (" + CTE.contTramasError + ")");
                }

                // ack() is checked whatever the write result. When it is true, the frame is not
                // removed and the next try waits TIME_ACK.
                if (CTE.cgmobile.ack()) {
                    Utils.setLog("d", TAG, "runnableEnviarTramaActual tiene ack");
                    CTE.contPosSinACK++;
                    Utils.setLog("d", TAG, "contPosSinACK: " + CTE.contPosSinACK);
                    CTE.contTramasError = 0;
                    CTE.contGPS--;
                    TIME_TO_WAIT = TIME_ACK;
                    CTE.timeToWait = Utils.CurrentDateString() + ": " + TIME_TO_WAIT;
                } else if (!escrita) {
                    // Not written: it stays at the head for the next run.
                    TIME_TO_WAIT = TIME_ACK;
                    CTE.timeToWait = Utils.CurrentDateString() + ": " + TIME_TO_WAIT;
                } else {
                    Utils.setLog("d", TAG, "runnableEnviarTramaActual no tiene ack");
                    CTE.contTramasError = 0;
                    CTE.contMsg--;
                    CTE.cgmobile.removeFirstColaPosition();
                    try {
                        CTE.contMensajesEnviados++;
                    } catch (Exception e) {
                        Utils.setLog("e", TAG, "error: " + e.toString());
                    }
                    TIME_TO_WAIT = TIME_NO_ACK;
                    CTE.timeToWait = Utils.CurrentDateString() + ": " + TIME_TO_WAIT;
                }

            } else {
                //Si no tengo nada para enviar analizo si tengo que mandar una posicion nula indicando que estoy en stand by

                CTE.contGPS = 0;
                CTE.contMsg = 0;
                Utils.setLog("d", TAG, "runnableEnviarTramaActual size: " + CTE.cgmobile.getColaPosition().size());
                TIME_TO_WAIT = TIME_ACK;
                CTE.timeToWait = Utils.CurrentDateString() + ": " + TIME_TO_WAIT;

                // Only when the socket status is 1 and the GPS status is 0 is a last position sent
                // with the value 200, the device marked CGMOBILE_OFF and the socket closed.
                if (CTE.cgmobile.getStatusSocket() == 1 && CTE.cgmobile.getStatusGps() == 0) { //Socket abierto pero gps cerrado

                    try {
                        Utils.setLog("e", TAG, "enviarUltimaPosicionConNuevosParam 200 1");
                        CTE.statusDispositivo = CTE.DispositiovStatus.CGMOBILE_OFF.ordinal();
                        CTE.cgmobile.enviarUltimaPosicionConNuevosParam(CTE.ctx, 200);

                    } catch (Exception e) {
                        Utils.setLog("e", TAG, "error enviarUltimaPosicionConNuevosParam 200 1: " + e.toString());
                    }

                    Utils.setLog("d", TAG, "Cierro el socket manualmente");
                    TIME_TO_WAIT = TIME_ACK;
                    CTE.cgmobile.stopSocket();
                    CTE.cgmobile.stopTimerSendPos();
                }
            }
        }

        Utils.setLog("d", TAG, "3/4 runnableEnviarTramaActual() return " + TIME_TO_WAIT);

    }


    public void sendPosNow() {
        Utils.setLog("d", TAG, "0/4 sendPosNow() " + TIME_NO_ACK);
        try {
            // A zero delay cancels any pending run and moves the next one to now, without changing
            // status.
            TIME_TO_WAIT = TIME_NO_ACK;
            CTE.timeToWait = Utils.CurrentDateString() + ": " + TIME_TO_WAIT;
            Utils.setLog("d", TAG, "0.5/4 sendPosNow removeCallbacks postDelayed " + TIME_TO_WAIT);
            handlerEnviarPos.removeCallbacks(runnableEnviarPos);
            handlerEnviarPos.postDelayed(runnableEnviarPos, TIME_TO_WAIT);
        } catch (Exception e) {
            Utils.setLog("e", TAG, "sendPosNow() error: " + e.toString());
        }

    }

    /**
     * Returns 1 after starTimerSendPos and 0 after stopTimerSendPos.
     */
    public int getStatusEnviarTrama() {
        return status;
    }

    /**
     * Runs the send step off the main thread; posting from doInBackground is allowed because the
     * Handler delivers the run to its own Looper thread.
     */
    private class asyncTaskSendPos extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // An exception here is only logged, and the repost below uses whatever
                // TIME_TO_WAIT was set last, without forcing TIME_ACK.
                runnableEnviarTramaActual();
            } catch (Exception e) {
                Utils.setLog("e", TAG, "doInBackground runnableEnviarTramaActual error: " + e.toString());
            }
            Utils.setLog("d", TAG, "2.5/4 doInBackground runnableEnviarPos removeCallbacks postDelayed " + TIME_TO_WAIT);
            handlerEnviarPos.removeCallbacks(runnableEnviarPos);
            handlerEnviarPos.postDelayed(runnableEnviarPos, TIME_TO_WAIT);
            return null;
        }

        protected void onPostExecute(String result) {
            Utils.setLog("d", TAG, "2.6/4 onPostExecute");
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }
}
