/*
 * Builds a fixed 65-byte position record for upload. The constructors zero the array and stamp
 * constant marker bytes plus a snapshot of the CTE status values. createTrama then writes the
 * measured fields big-endian into fixed slots and finishes with a CRC16 over bytes 8-60, stored at
 * 61-64. Each setter also copies its value into a matching CTE.last* field, so CTE holds the
 * values set most recently on any instance. initializeTrama must run before createTrama, and
 * createTrama must write every field before it takes the CRC.
 */
package com.fensarex.cgmobile.pojos;

import android.util.Log;

import com.fensarex.cgmobile.utils.CRC16;
import com.fensarex.cgmobile.utils.CTE;

import java.nio.ByteBuffer;

public class Position {
    /**
     * tamDataTrama, 65 - 12 = 53, is the span covered by the CRC, bytes 8 through 60, which leaves
     * bytes 61-64 for the CRC itself.
     */
    private int tamAllTrama = 65;
    private int tamDataTrama = tamAllTrama-12;
    private byte trama[];

    private long timeStamp;
    private double longitud;
    private double latitud;
    private int altitud;
    private int angulo;
    private int satelites;
    private int velocidad;
    private int bateria;
    private int contacto;
    private int distanciaEntreDosPuntos;

    /**
     * Unlike Position(int), this constructor catches and logs a failure in initializeTrama instead
     * of throwing it.
     */
    public Position(){
        timeStamp = System.currentTimeMillis();
        trama = new byte[tamAllTrama];
        try{
            initializeTrama(1);
        }
        catch (Exception e){
            Log.e("Position", "error initializeTrama: " + e.toString());
        }
    }

    public Position(int contacto){
        timeStamp = System.currentTimeMillis();
        trama = new byte[tamAllTrama];
        this.contacto = contacto;
        initializeTrama(contacto);
    }

    /**
     * The fields are assigned directly instead of through the setters, so the CTE.last* mirrors
     * are not updated. contacto stays 0, while initializeTrama(1) writes 1 into the frame and into
     * CTE.lastContacto.
     */
    public Position(long timeStamp, double longitud, double latitud, int altitud, int angulo, int satelites, int velocidad, int bateria, int distanciaEntreDosPuntos) {
        this.timeStamp = timeStamp;
        this.longitud = longitud;
        this.latitud = latitud;
        this.altitud = altitud;
        this.angulo = angulo;
        this.satelites = satelites;
        this.velocidad = velocidad;
        this.bateria = bateria;
        this.distanciaEntreDosPuntos = distanciaEntreDosPuntos;

        trama = new byte[tamAllTrama];
        initializeTrama(1);
    }

    public double getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
        CTE.lastTimeStamp= timeStamp;
    }

    public double getLongitud() {
        return longitud;
    }

    public void setLongitud(double longitud) {
        this.longitud = longitud;
        CTE.lastLongitud= longitud;
    }

    public double getLatitud() {
        return latitud;
    }

    public void setLatitud(double latitud) {
        this.latitud = latitud;
        CTE.lastLatitud= latitud;
    }

    public int getAltitud() {
        return altitud;
    }

    public void setAltitud(int altitud) {
        this.altitud = altitud;
        CTE.lastAltitud= altitud;
    }

    public int getAngulo() {
        return angulo;
    }

    public void setAngulo(int angulo) {
        this.angulo = angulo;
        CTE.lastAngulo= angulo;
    }

    public int getSatelites() {
        return satelites;
    }

    public void setSatelites(int satelites) {
        this.satelites = satelites;
        CTE.lastSatelites= satelites;
    }

    public int getVelocidad() {
        return velocidad;
    }

    public void setVelocidad(int velocidad) {
        this.velocidad = velocidad;
        CTE.lastVelocidad= velocidad;
    }

    public int getBateria() {
        return bateria;
    }

    public void setBateria(int bateria) {
        this.bateria = bateria;
        CTE.lastBateria= bateria;
    }

    public int getDistanciaEntreDosPuntos() {
        return distanciaEntreDosPuntos;
    }

    public void setDistanciaEntreDosPuntos(int distanciaEntreDosPuntos) {
        this.distanciaEntreDosPuntos = distanciaEntreDosPuntos;
        CTE.lastDistanciaEntreDosPuntos= distanciaEntreDosPuntos;
    }

    /**
     * Copies bytes 8 to 60 and leaves out the 4 CRC bytes; createTrama checksums this copy.
     */
    public byte[] getDataTrama(){
        byte[] data = new byte[tamDataTrama];
        for (int i = 0; i < data.length; i++) {
            data[i]=trama[i+8];
        }
        return data;
    }

    /**
     * Can be called again after setters change fields. Each call rewrites the measured slots and
     * recomputes the CRC, but bytes stamped by initializeTrama, including the CTE status snapshot,
     * keep the values read at construction.
     */
    public byte[] createTrama(){

        longToByteTS(timeStamp, 8, 10);
        // Coordinates are stored as degrees times 10^7, truncated toward zero, keeping the low 32
        // bits in two's complement. For example, 2.5 becomes 25000000 = 0x017D7840, stored as
        // bytes 01 7D 78 40.
        longToByte((long)(longitud*10000000),4,19);
        longToByte((long)(latitud*10000000),4,23);
        longToByte(altitud,2,27);
        longToByte(angulo,2,29);
        longToByte(satelites,1,31);

        //convertimos de m/s a km/h
        int velKMH = Math.round(velocidad*3600/1000f);
        // velKMH uses integer math before the float divide: 3 m/s gives 10800/1000f = 10.8, which
        // rounds to 11 km/h.
        longToByte(velKMH,2,32);
        longToByte(bateria,2,51);
        longToByte(distanciaEntreDosPuntos,4,55);


        // Must come after every field write, including any setEventIOID call, or the checksum will
        // not match the bytes sent.
        int newCrc = CRC16.calculateCRC(getDataTrama());
        longToByte(newCrc,4,61);
        Log.d("Position", "newCrc: " + newCrc);
        return trama;
    }

    /**
     * Byte 38 reads the decimal digits of contacto as hex, so contacto 10 is stored as 0x10 = 16,
     * while 0-9 are stored unchanged. Bytes 40-48 copy the CTE status values as they are at this
     * moment.
     */
    private void initializeTrama(int contacto){
        //contacto tambien se guarda en CTE
        CTE.lastContacto = contacto;

        //seteamos a 00 todos eventos,  gps y elementos globales
        for (int i = 0; i < trama.length; i++) {
            trama[i]=(byte) 0;
        }

        //eventIO ID  nuevo
        trama[7]=(byte) Integer.parseInt("35", 16);

        //eventIO ID inicial
        trama[8]=(byte) Integer.parseInt("08", 16);
        trama[9]=(byte) Integer.parseInt("01", 16);


        //contacto
        trama[18]=(byte) Integer.parseInt("00", 16);

        //eventIO ID
        trama[35]=(byte) Integer.parseInt("08", 16);
        trama[36]=(byte) Integer.parseInt("06", 16);
        trama[37]=(byte) Integer.parseInt("01", 16);

        //io notication
        trama[38]=(byte) Integer.parseInt(String.valueOf(contacto), 16);

        //este es el codigo de los DigrintIO
        trama[39]=(byte) Integer.parseInt("15", 16);


            //DigrintIO conectividad
            trama[40]=(byte) CTE.statusConectividad;

            //DigrintIO battery
            trama[41]=(byte) Integer.parseInt("44", 16);
            trama[42]=(byte) CTE.statusBateria ;

            //DigrintIO GPS
            trama[43]=(byte) Integer.parseInt("47", 16);
            trama[44]=(byte) CTE.statusGPS ;

            //Status del dispositivo
            trama[45]=(byte) Integer.parseInt("C8", 16);
            trama[46]=(byte) CTE.statusDispositivo ;

            //tempBat
            trama[47]=(byte) Integer.parseInt("0F", 16);
            trama[48]=(byte) CTE.tempBat ;

            //DigrintIO ignition
            trama[49]=(byte) Integer.parseInt("01", 16);
            trama[50]=(byte) Integer.parseInt("43", 16);

        //eventIO ID
        trama[53]=(byte) Integer.parseInt("01", 16);
        trama[54]=(byte) Integer.parseInt("C7", 16);

        //TOTAL de eventsIO
        trama[60]=(byte) Integer.parseInt("01", 16); //dejamos fijo estos eventsIO, el resto se deja en CERO

    }

    /**
     * Uses the same padding and trimming as longToByte. With len 8 the full 64-bit millisecond
     * count fits in bytes 10-17 without trimming.
     */
    private void longToByteTS(long timeStamp, int len, int first){
        String timeStampHex = Long.toHexString(timeStamp);
        while (timeStampHex.length()<len*2){    // si falta caracteres por delante es decir al principio se le agrega 0
            timeStampHex = "0"+timeStampHex;
        }
        while (timeStampHex.length()>len*2){    // si sobra caracteres al principio me los como
            timeStampHex = timeStampHex.substring(1);
        }

        for (int i = 0; i < len; i++) {
            String actualString = timeStampHex.substring(i*2, (i*2)+2);
            trama[first+i]=(byte) Integer.parseInt(actualString, 16);
        }
    }

    /**
     * Writes the low len bytes of value big-endian, starting at first, by way of a hex string.
     * Leading zeros widen small values, and dropping leading hex digits keeps only the low len*8
     * bits. For example, 85 with len 2 becomes "55", is padded to "0055" and is stored as 00 55;
     * -1 with len 2 is trimmed from sixteen f digits to "ffff".
     */
    private void longToByte(long value, int len, int first){
        String valueHex = Long.toHexString(value);
        while (valueHex.length()<len*2){    // si falta caracteres por delante es decir al principio se le agrega 0
            valueHex = "0"+valueHex;
        }
        while (valueHex.length()>len*2){    // si sobra caracteres al principio me los como
            valueHex = valueHex.substring(1);
        }

        for (int i = 0; i < len; i++) {
            String actualString = valueHex.substring(i*2, (i*2)+2);
            trama[first+i]=(byte) Integer.parseInt(actualString, 16);
        }
    }


    private void intToByte(long timeStamp, int len){
        String timeStampHex = Long.toHexString(timeStamp);
        byte[] bytes = ByteBuffer.allocate(len).putDouble(timeStamp).array();
        for (byte b : bytes) {
            System.out.format("0x%x ", b);
        }
    }

    private void stringToBytes(long timeStamp){
        String timeStampHex = Long.toHexString(timeStamp);
    }

    private void intToByte2(long value){
    }

    /**
     * Byte 34 lies in the CRC span, so this must be called before createTrama for the checksum to
     * cover it; only the low 8 bits of the int are kept.
     */
    public void setEventIOID(int eventIOID){
        trama[34]=(byte) eventIOID;
    }

    public int getContacto() {
        return contacto;
    }

    /**
     * Only the field changes; frame byte 38 and CTE.lastContacto keep the value given at
     * construction.
     */
    public void setContacto(int contacto) {
        this.contacto = contacto;
    }
}
