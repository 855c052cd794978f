package com.TelmeZo.app

/**
 * The backend's ("signal database") settings. Each is read from a system property, so runs and
 * tests point the app at the backend on this machine.
 */
class SigDef {
    val signalDbUrl: String = System.getProperty("signalDbUrl", "http://127.0.0.1:8765/")
    val userID: String = System.getProperty("signalUserID", "android")
    val aPIKey: String = System.getProperty("signalApiKey", "")
    val subID: String = System.getProperty("signalSubID", "mainsub1")
}
