/*
 * Holds one archive menu entry: title, subtitle, destination name and icon resource.
 */
package com.TelmeZo.app

class ArchiveMenuOptions(val title:String,val subtitle:String,val destination:String, val iconImage:Int)
