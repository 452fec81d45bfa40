package com.fensarex.cgmobile.pojos;

import com.fensarex.cgmobile.utils.CRC16;
import com.fensarex.cgmobile.utils.CTE;
import com.fensarex.cgmobile.utils.Utils;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Reply frame of msg.getBytes().length+20 bytes with bytes 0-3 left zero. For "help": 24 bytes,
 * size 12, payload length 4, text at 15-18, count byte at 19, CRC at 20-23.
 */
public class Mensaje {
    private String TAG = "Mensaje";
    private String msg ="";
    byte[] trama=null;

    public Mensaje(){

    }

    public Mensaje(String m){
        Utils.setLog("d", TAG, "Trama respuesta creada: " + m);
        msg= m;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }


    public void crearTrama(){
        //tamaño de la trama final
        trama = new byte[msg.getBytes().length+20];

        //codigo de la trama
        trama[8]=(byte) 12;

        //codec
        trama[9]=(byte) 1;

        //tipo de trama
        trama[10]=(byte) 6;

        //tamaño de los datos
        updTamTrama();

        //agregar crc
        crearCRC();

        Utils.setLog("d", TAG, "Trama respuesta creada");
        try {
            Utils.setLog("d", TAG, "enviamos");

            // Counted before queuing, so a failed enqueue is still counted; the exception is only
            // logged and never reaches the caller.
            CTE.contMsg++;
            GPS.getColaPosition().addPosition(trama);
        }
        catch (Exception e){
            Utils.setLog("e", TAG, "Trama respuesta enviada y con Exception: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Same frame as crearTrama, but queued at the head so it goes out before pending positions.
     */
    public void crearTramaFirst(){
        //tamaño de la trama final
        trama = new byte[msg.getBytes().length+20];

        //codigo de la trama
        trama[8]=(byte) 12;

        //codec
        trama[9]=(byte) 1;

        //tipo de trama
        trama[10]=(byte) 6;

        //tamaño de los datos
        updTamTrama();

        //agregar crc
        crearCRC();

        Utils.setLog("d", TAG, "crearTramaFirst respuesta creada");
        try {
            Utils.setLog("d", TAG, "enviamos");

            CTE.contMsg++;
            GPS.getColaPosition().addFirst(trama);   //ponemos de primero para que se envie antes que las demas
        }
        catch (Exception e){
            Utils.setLog("e", TAG, "crearTramaFirst respuesta enviada y con Exception: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Must run before crearCRC, which checksums these fields. The size at 4-7 spans byte 8 through
     * the count byte, which is msg.getBytes().length+8.
     */
    private void updTamTrama(){

        //tamaño total de la trama
        int tamTrama = msg.getBytes().length+8;
        trama[4]=(byte) (tamTrama >> 24);
        trama[5]=(byte) (tamTrama >> 16);
        trama[6]=(byte) (tamTrama >> 8);
        trama[7]=(byte) tamTrama;

        //tamano de la respuesta
        int tamPayload = msg.getBytes().length;
        trama[11]=(byte) (tamPayload >> 24);
        trama[12]=(byte) (tamPayload >> 16);
        trama[13]=(byte) (tamPayload >> 8);
        trama[14]=(byte) tamPayload;

        //respuesta
        byte[] text = msg.getBytes();
        for (int i = 0; i < text.length; i++) {
            trama[i+15]=text[i];
        }

        //cuenta
        trama[msg.getBytes().length+15]=(byte) 1;
    }

    /**
     * Covers byte 8 through the count byte; the result goes big-endian into the last 4 bytes.
     */
    private void crearCRC(){
        //agregar crc
        int cont= msg.getBytes().length;
        byte temp[] = Arrays.copyOfRange(trama, 8, cont+16);
        int newCrc = CRC16.calculateCRC(temp);
        byte[] bytes = ByteBuffer.allocate(4).putInt(newCrc).array();
        for (int i = 0; i < bytes.length; i++) {
            trama[i+cont+16]=bytes[i];
        }
    }

    private int traducirEntero(byte[] mensaje){
        return ByteBuffer.wrap(mensaje).getInt();
    }
}
