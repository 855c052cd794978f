/*
 * Holds one news item; the call-to-action, video and download fields are nullable since an item
 * may lack them.
 */
package com.TelmeZo.app

class Newsfeed(
    var title: String,
    var displayDate: String,
    var bodyText : String,
    var imageUrl: String,
    var hasCTA: Boolean,
    var callToActionName: String?,
    var callToActionUrl: String?,
    var exclusive: Boolean,
    var videoUrl: String?,
    var ctaType: String?,
    var download: String?,
    var downloadText: String?
)
