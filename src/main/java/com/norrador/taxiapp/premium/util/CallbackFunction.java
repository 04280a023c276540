/*
 * One-method callback interface that hands a single typed result to its caller.
 */
package com.norrador.taxiapp.premium.util;

public interface CallbackFunction<O> {
    void callback(O data);
}
