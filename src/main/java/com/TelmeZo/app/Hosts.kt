/*
 * Holds one host's profile, artwork and social links; hosts are listed by ascending order.
 */
package com.TelmeZo.app

class Hosts(
    var name: String,
    var hostArtworkUrl: String,
    var description: String,
    var facebookUrl: String,
    var instagramUrl: String,
    var soundcloudUrl: String,
    var order: Int,
)
