package com.TelmeZo.app

/**
 * Package-level and mutable, shared by every reader, starting empty.
 */
var timeOfDay: String = ""
