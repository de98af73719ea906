package com.jalbero.smart.mobile.android.ioref.d;

/**
 * @brief Generic base of the different object store types
 */
public abstract class Store<T> {

}
