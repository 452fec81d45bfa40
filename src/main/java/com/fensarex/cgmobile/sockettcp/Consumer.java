/*
 * A single-method callback that takes one value of type T.
 */
package com.fensarex.cgmobile.sockettcp;

public interface Consumer <T > {
	
    void accept(T data);
}
