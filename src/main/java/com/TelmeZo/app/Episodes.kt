/*
 * Holds one episode's metadata and its audio, art and video URLs; only videoUrl may be null.
 */
package com.TelmeZo.app

class Episodes(
    var showName: String, var hostName: String, var epTitle: String,
    var epAudioUrl: String, var epArtUrl: String, var epLength : String,
    var epDescription : String, var uploadDate : String, var date : String, var exclusive : String,
    var subscriptionAudioUrl: String,
    var videoUrl: String? = null  // Optional video URL
    )
