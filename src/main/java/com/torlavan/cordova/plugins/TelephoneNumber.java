/*
 * A Cordova plugin that answers the "get" action with the device's line-one phone number. If
 * READ_PHONE_NUMBERS is not yet held, execute records the callback, sets requested and asks for
 * the permission on the thread pool. onRequestPermissionResult later reads the number through get.
 * The stored callbackContext and the requested flag carry the state between these two calls.
 */
package com.torlavan.cordova.plugins;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class TelephoneNumber  extends CordovaPlugin {

    /**
     * Set only when execute asks for the permission, and cleared on every path through
     * onRequestPermissionResult.
     */
    boolean requested = false;
    CallbackContext callbackContext;

    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {

        if(action.equals("get")) {
            this.callbackContext = callbackContext;
            if(!cordova.hasPermission(Manifest.permission.READ_PHONE_NUMBERS)) {
                requested = true;
                // Permission not granted yet so request
                cordova.getThreadPool().execute(() -> cordova.requestPermission(TelephoneNumber.this, 1001, Manifest.permission.READ_PHONE_NUMBERS));
                // Returns true with no result yet sent; the reply arrives later from
                // onRequestPermissionResult.
                return true;
            }
            // A null number makes get return false, so control falls through to the plain ERROR
            // below, as it does for any action other than "get".
            if(get(callbackContext))
                return true;
        }
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        return false;
    }

    private boolean get(CallbackContext callbackContext) {
        TelephonyManager tm = (TelephonyManager)cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = tm.getLine1Number();
        if(phoneNumber != null){
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, phoneNumber));
            return true;
        }
        return false;
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        // A single denied grant fails the whole request; empty grantResults (a cancelled request)
        // counts as denied.
        if(grantResults.length == 0)
            grantResults = new int[] {PackageManager.PERMISSION_DENIED};
        for(int r : grantResults) {
            if(r == PackageManager.PERMISSION_DENIED) {
                this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "permission denied"));
                this.requested = false;
                return;
            }
        }
        // A grant reads the number only for a request that execute started; otherwise no result is
        // sent here.
        if(requested) {
            if(!this.get(callbackContext))
                this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
        }
        this.requested = false;
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
    }
}
