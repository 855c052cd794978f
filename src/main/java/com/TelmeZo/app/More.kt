/*
 * Holds one named link with its image URL.
 */
package com.TelmeZo.app

class More(var name: String,
           var linkUrl: String,
           var imageUrl: String,)
