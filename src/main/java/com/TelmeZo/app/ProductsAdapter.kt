package com.TelmeZo.app

/**
 * Holds the title of the last product clicked in PurchaseAdapter. It stays empty until a click.
 */
var productID = "" // Get the currently selected in app purchase product ID
