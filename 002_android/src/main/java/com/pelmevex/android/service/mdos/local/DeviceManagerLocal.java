/*
 * Declares no members; DeviceManager extends it with network-side accessors.
 */
package com.pelmevex.android.service.mdos.local;

public interface DeviceManagerLocal {


}
