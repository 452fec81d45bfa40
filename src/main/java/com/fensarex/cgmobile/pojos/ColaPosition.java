package com.fensarex.cgmobile.pojos;

import com.fensarex.cgmobile.utils.CTE;

import java.util.ArrayList;

/**
 * Frame queue; an insert sends immediately only when the queue goes from empty to one element,
 * otherwise nothing is sent from here.
 */
public class ColaPosition {
	private static final String TAG = "ColaPosition";
	private ArrayList<byte[]> colaPosition; //almaceno la cola de posiciones/tramas
	public ColaPosition(){
		colaPosition = new ArrayList<byte[]>();
	}
	public void addPosition(byte[] position) {
		colaPosition.add(position);
		if(colaPosition.size()==1){
			CTE.cgmobile.sendTramaNow();// si primera posición de la cola envia la trama
		}
	}
	public void addFirst(byte[] position) {
		// The frame goes ahead of the current head, but is sent immediately only if it is the sole
		// element.
		colaPosition.add(0, position);
		if(colaPosition.size()==1){
			CTE.cgmobile.sendTramaNow();// si primera posición de la cola envia la trama
		}
	}

	public byte[] getPosition(int pos){
		return colaPosition.get(pos);
	}
	public void removePosition(int pos) {
		colaPosition.remove(pos);
	}
	public void removeAllPosition() {
		colaPosition.clear();
	}
	public int size() {
		return colaPosition.size();
	}
}
