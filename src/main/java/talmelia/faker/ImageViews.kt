package talmelia.faker

import android.widget.ImageView
import com.bumptech.glide.Glide

/**
 * Helpers to work with image views
 */

// Loads the image at url into this view with Glide; a new load replaces any earlier one.
fun ImageView.loadFromUrl(url: String) {
    Glide.with(this).load(url).into(this)
}
