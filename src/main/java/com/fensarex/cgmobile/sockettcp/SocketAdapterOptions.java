package com.fensarex.cgmobile.sockettcp;

/**
 * Options for SocketAdapter.setOptions; nothing sets or reads one yet.
 */
public class SocketAdapterOptions {
}
