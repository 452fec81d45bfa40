/*
 * Holds the app's process-wide state as public static fields, with no instances and no access
 * control, so any class can read or overwrite a value at any time. The fields cover the Android
 * context, socket settings, running counters, the last reported position values, references to
 * on-screen views, status codes and the defaults for driving mode. The status codes are stored as
 * enum ordinals from the nested enums. A Handler and the Runnable demoraParada let callers
 * schedule driving mode to switch off after a delay.
 */
package com.fensarex.cgmobile.utils;

import android.content.Context;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fensarex.cgmobile.pojos.Cgmobile;
import com.fensarex.cgmobile.pojos.Condusiento;
import com.fensarex.cgmobile.sockettcp.SocketAdapter;

import java.util.ArrayList;

public class CTE {
    /**
     * Starts false, and nothing in this class changes it, so it changes only where other code
     * assigns it.
     */
    public static  boolean debug        = false;

    public static Context     ctx             = null;
    public static Cgmobile    cgmobile        = null;
    public static Condusiento condusiento     = null;

    public static int         versionCode     = 0;

    /**
     * Stays null until other code assigns it, so readers must check for null before using it.
     */
    public static byte[]      imeiService     = null;

    public static String      socketKey        = "SocketsForCordova";
    /**
     * Host and port are kept as Strings, so whoever opens the connection must parse the port;
     * socketAdapter stays null until a connection object is assigned.
     */
    public static String      tcpIp            = "203.0.113.10";
    public static String      tcpPort          = "40086";
    public static SocketAdapter socketAdapter  = null;
    /**
     * A plain counter with no upper bound or reset here; only callers increment it or set it back
     * to zero.
     */
    public static int         contTramasSinRespuesta = 0;

    public static boolean     debugCentral     = true;
    public static String      debugCentralID   = "0";

    /**
     * These ints hold ordinal() values, not enum references, so each one starts at 0 because every
     * enum's first constant is its unknown state. Reordering enum constants changes what a stored
     * number means, while appending new constants keeps existing values. For example,
     * gpsCriteriaHigh is 8 and gpsCriteriaLow is 10.
     */
    public static int         statusGPS         = GpsStatus.gpsDesconocido.ordinal();
    public static int         statusBateria     = CTE.BateriaStatus.DESCONOCIDO.ordinal();
    public static int         statusConectividad= CTE.ConectividadStatus.DESCONOCIDO.ordinal();
    public static int         statusDispositivo = CTE.DispositiovStatus.DESCONOCIDO.ordinal();

    public static int         tempBat           = 0;
    /**
     * All zero until the first position is stored, so a real zero latitude or longitude looks the
     * same as having no data.
     */
    public static long        lastTimeStamp     = 0;
    public static double      lastLongitud      = 0;
    public static double      lastLatitud       = 0;
    public static int         lastAltitud       = 0;
    public static int         lastAngulo        = 0;
    public static int         lastSatelites     = 0;
    public static int         lastVelocidad     = 0;
    public static int         lastBateria       = 0;
    public static int         lastDistanciaEntreDosPuntos = 0;
    public static int         lastContacto      = 0;
    public static int         precisionAcelerometro= 5; // Precision en porcentaje para cambio de estado.
    public static int         lastBateryStatusSend = 0;

    /**
     * View references stay null until a screen assigns them, and code that updates them must
     * handle null. The cont counters beside them are separate ints, and nothing here keeps a
     * counter and its TextView in step.
     */
    public static LinearLayout llAcelerometro   = null;
    public static LinearLayout llGps            = null;
    public static LinearLayout llSocket         = null;
    public static TextView    tvNumPosiciones   = null;
    public static TextView    tvNumPosicionesEnv= null;
    public static int         contNumPosicionesEnv = 0;
    public static TextView    tvMensajeGetver   = null;
    public static int         contMensajeGetver = 0;
    public static TextView    tvMensajeGetgps   = null;
    public static int         contMensajeGetgps = 0;
    public static TextView    tvMensajesEnviados= null;
    public static int         contMensajesEnviados = 0;
    public static TextView    tvImeiEnviado     = null;
    public static int         contImeiEnviado   = 0;
    public static TextView    tvErrores         = null;
    public static int         contErrores       = 0;
    public static TextView    tvCriteria        = null;

    /**
     * Battery state is kept as text with "-1" meaning not yet set, unlike the int-based
     * statusBateria above.
     */
    public static String      statusBattery     = "-1";
    public static String      statusBatteryPlug = "-1";
    public static TextView    tvStatusBattery   = null;
    public static TextView    tvStatusBatteryPlug= null;

    public static TextView    tvTimeToWait      = null;
    public static String      timeToWait        = "";

    public static int         ackGps            = 0;
    public static int         ackImei           = 0;
    public static TextView    tvAckGps          = null;
    public static TextView    tvAckImei         = null;
    public static TextView    tvVersionCode     = null;
    public static TextView    tvRestartService  = null;
    public static String      versionCodeName   = "";

    public static int         contGPS           = 0;
    public static int         contMsg           = 0;
    public static int         contTramasError   = 0; // Contador de tramas con error

    public static int         contPosSinACK     = 0;

    public static boolean     statusCondusiento       = false;

    /**
     * Default thresholds for driving mode, all plain ints, with deltaAvisoVelocidad starting at 0.
     */
    public static int         velocidadParada         = 29;
    public static int         velocidadCirculando     = 29;
    public static int         deltaAvisoVelocidad     = 0;
    public static int         deltaTiempoParada       = 29;
    /**
     * Every behaviour flag defaults to true until configuration or other code overwrites it.
     */
    public static boolean     flagNoMostrarPantallaCirculacion    = true;
    public static boolean     flagBloquearNotificacionesEntrantes = true;
    public static boolean     flagCancelarLlamadaEnCurso          = true;
    public static boolean     flagBloquearUsoTerminal             = true;
    public static boolean     flagNoResponderLlamadasEntrantes    = true;
    public static boolean     flagEnviarSmsAlRemitente            = true;
    public static String      txtSms                  = "Estoy conduciento y la app me protege, le llamaré en cuanto pare el vehículo, gracias y disculpe las molestias";
    public static boolean     altaVelocidad           = false;
    public static boolean     preParado               = false;
    public static int         volume                  = 0;
    public static ProgressBar pbMarcha                = null;
    public static ProgressBar pbParado                = null;

    public static String      lastNumber              = "";
    /**
     * Created once as an empty list and shared by all callers, so it is never null but may hold
     * duplicates unless callers prevent them.
     */
    public static ArrayList<String> saveNumber        = new ArrayList<String>();


    /**
     * Created when the class is first loaded, so it binds to the Looper of the thread that first
     * touches CTE. On a thread without a Looper, the no-argument Handler constructor throws.
     */
    public static Handler handlerCondusiento    = new Handler();

    /**
     * When posted with a delay and not removed, it clears altaVelocidad first and then calls
     * Utils.condusientoOff with the shared context. It runs on the handler's thread.
     */
    public static Runnable demoraParada = new Runnable() {
        public void run() {
            altaVelocidad = false;
            Utils.condusientoOff(CTE.ctx);
        }
    };

    /**
     * Only the ordinals of these constants are stored (see statusGPS), so their order matters.
     */
    public enum GpsStatus{
        /** Status desconocido */
        gpsDesconocido,
        /** GPS del movil activado */
        gpsActivado,
        /** GPS del movil desactivado */
        gpsDesactivado,
        /** GPS del acelerometro encendido */
        gpsIniciadoAcelerometro,
        /** GPS del acelerometro apagado */
        gpsParadoAcelerometro,
        /** CGMobile escuchando señales de posición del satélite */
        gpsDisponible,
        /** CGMobile no se pone en modo escuhca de las señales del satelite */
        gpsNoDisponible,
        /** CGMobile recibe señal, pero no puede calcular ninguna posición */
        gpsFueraDeServicio,
        gpsCriteriaHigh,
        gpsCriteriaMedium,
        gpsCriteriaLow
    }

    public enum BateriaStatus{
        DESCONOCIDO,
        CARGANDO,
        DESCARGANDO,
        NO_CARGANDO,
        BATERIA_BAJA,
        BATERIA_CARGADA // Cuando el telefono está cargado y se ha desenchufado del cargador
    }

    public enum ConectividadStatus{
        DESCONOCIDO,
        MODO_AVION_ON,
        MODO_AVION_OFF,
        WIFI_ON,
        WIFI_OFF,
        LTE_ON,
        LTE_OFF
    }

    public enum DispositiovStatus{
        DESCONOCIDO,
        CGMOBILE_OFF,     /* True cuando apagamos CGMobile desde la pestaña de administrar aplicaciones */
        INICIO_COMPLETADO,/* True cuando el BroadcastReceiver ha completado su primer lanzamiento.*/
        ACCION_APAGADO    /* True cuando el dispositivo ha hecho click sobre el botón apagar. */
    }

    public enum DebugStatus{
        DESCONOCIDO,
        LOCAL,
        REMOTO,
        LOCAL_REMOTO
    }

}
