/*
 * Top-level mutable properties hold app-wide state: station identity and stream address,
 * now-playing details, player and download flags, tip jar and subscription copy, the chosen host
 * and show, and lists of archive, host, show, news, schedule, more and account entries. Code
 * elsewhere in the package reads and writes them directly rather than passing values around. For
 * example, the view holders set selectedShow or selectedHost just before starting a detail
 * activity, and the archive menu records the open screen in currentPage.
 */
package com.TelmeZo.app

// Shared player, station and content state used across the app
var stationName = "Example.fm"
var tagLine = "Nothing But Shoe Throwers"
var liveStream = "https://s2.radio.co/STATION_ID/listen"
var plArtworkURL = "https://assets.example/Square-Logo-Sticker2.jpg"
/**
 * These two copy the values stationName and tagLine hold at startup, because top-level
 * initializers in one file run in textual order; later changes to stationName or tagLine do not
 * reach them.
 */
var plEpisodeTitle = stationName
var plShowName = tagLine
var plEpisodeDescription = ""
var nowPlayingURL = ""
var lastPlayedTime = 0
var justOpened = true
var loadingAudio = false
var audioHasStarted = false
var currentPage = "live"
/**
 * isPlaying is a String, while isPlayerPlaying holds the Boolean player flag; the two are separate
 * properties.
 */
var isPlaying = ""
var isPlayerPlaying = false
var sigDownloadProgress = ""
var sigIsDownloading = false
var sigDownloadUrl = ""
var tipjarMessage = ""
var iapValue = ""
/**
 * The placeholder has zero numbers, empty strings and two nulls, so readers get a non-null
 * Schedule before real now-playing data is loaded.
 */
var loadedNowPlaying = Schedule(0, 0, "", "", "", "", "", "", "", "", "", null, null)
/**
 * This one-entry fallback list is also built from stationName and tagLine at startup.
 */
var defaultNowPlaying = arrayListOf(
    Schedule(
        1, 1,
        "1", "1", stationName,
        "https://assets.example/Uniform+Artwork/shoe-throwers-only.jpg",
        "https://assets.example/Uniform+Artwork/shoe-throwers-only.jpg",
        tagLine, "Playlisting the finest shoe throwers the flat earth has to offer.",
        "Shoe Throwers Only", "FALSE", null, null
    )
)
var tipjarBlurbtext = "Show some love by throwing a few quid into the hat! Our DJs are poor and need money to pay off drug debts."
var subscriptionTitle = "Support The Station For \u00a34.99 A Month"
var subscriptionSubTitle = "Help us to keep the station going and growing"
var tipjarSubscriptionBlurb = "You can also help support the station and get access to exclusive content by subscribing monthly"
var subscriptionBlurb = "By supporting the station each month you get access to exclusive content, exclusive new articles with access to tickets and guest list before anyone else. You will get extended archive episodes and will always be ad-free."
var subscriptionFineDetails = "The subscription is billed monthly and you can cancel at any time. To cancel go to your phones settings and cancel the subscription at least 24hours before your next bill."
var exContentTitle = "This is exclusive. Your need a subscription to access it"
var selectedHost = ""
var selectedHostDescription = ""
var selectedHostArtworkURL = ""
var infoHost = Hosts("", "", "", "", "", "", 0)
var selectedShow = ""
var selectedShowDescription = ""
var selectedShowArtworkURL = ""
/**
 * Each list starts empty, so code that reads it before loading finds zero items instead of null.
 */
var archiveJSON: List<Episodes> = emptyList()
var hostJSON: List<Hosts> = emptyList()
var showsJSON: List<Shows> = emptyList()
var newsJSON: List<Newsfeed> = emptyList()
var scheduleJSON: List<Schedule> = emptyList()
var moreJSON: List<More> = emptyList()
var accountsJSON: List<Accounts> = emptyList()
