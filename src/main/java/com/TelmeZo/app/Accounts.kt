/*
 * Holds a set of mutable, nullable text settings. Each one starts as an empty string or as a
 * top-level value; the four show fields start from the first entry of defaultNowPlaying.
 */
package com.TelmeZo.app

/**
 * Building an instance with the defaults reads defaultNowPlaying[0] four times, so that entry must
 * exist at that moment or construction fails.
 */
class Accounts (
        var subscriptionValue: String? = "",
        var subscriptionHeadline: String? = subscriptionTitle,
        var subscriptionBlurb: String? = "",
        var tagline: String? = tagLine,
        var livestreamUrl: String? = liveStream,
        var defaultShow: String? = defaultNowPlaying[0].showName,
        var defaultHost: String? = defaultNowPlaying[0].hostName,
        var defaultShowDescription: String? = defaultNowPlaying[0].showDescription,
        var defaultShowArtworkUrl: String? = defaultNowPlaying[0].showArtworkUrl,
        var tipjarText: String? = tipjarBlurbtext,
        var exContentTitle: String? = "",
        var shoutboxText: String? = ""
        )
