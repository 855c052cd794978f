/*
 * Holds one show's name, host, artwork link, description and sort position.
 */
package com.TelmeZo.app

class Shows
    (var name: String, var host: String, var artworkUrl: String, var description: String, var order: Int)
