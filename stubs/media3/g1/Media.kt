/*
 * Stand-in for Media3's common types (see the README), under the names the app imports: media
 * items and their metadata, audio attributes, playback speed and errors, and the rating, argument
 * check and notification number that the session service imports under short names.
 */
package g1

import android.net.Uri

object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val AUDIO_CONTENT_TYPE_MUSIC = 2
    const val USAGE_MEDIA = 1
}

class AudioAttributes private constructor(val contentType: Int, val usage: Int) {
    class Builder {
        private var contentType = 0
        private var usage = C.USAGE_MEDIA

        fun setContentType(value: Int) = apply { contentType = value }

        fun setUsage(value: Int) = apply { usage = value }

        fun build() = AudioAttributes(contentType, usage)
    }
}

class MediaMetadata private constructor(val title: CharSequence?, val artist: CharSequence?, val artworkUri: Uri?) {
    class Builder {
        private var title: CharSequence? = null
        private var artist: CharSequence? = null
        private var artworkUri: Uri? = null

        fun setTitle(value: CharSequence?) = apply { title = value }

        fun setArtist(value: CharSequence?) = apply { artist = value }

        fun setArtworkUri(value: Uri?) = apply { artworkUri = value }

        fun setIsBrowsable(value: Boolean?) = this

        fun setIsPlayable(value: Boolean?) = this

        fun build() = MediaMetadata(title, artist, artworkUri)
    }
}

class MediaItem private constructor(val mediaId: String, val uri: String?, val mediaMetadata: MediaMetadata?) {
    class Builder {
        private var mediaId = ""
        private var uri: String? = null
        private var metadata: MediaMetadata? = null

        fun setMediaId(value: String) = apply { mediaId = value }

        fun setUri(value: String?) = apply { uri = value }

        fun setMediaMetadata(value: MediaMetadata) = apply { metadata = value }

        fun build() = MediaItem(mediaId, uri, metadata)
    }
}

class PlaybackParameters(val speed: Float)

class PlaybackException(message: String?, cause: Throwable?) : Exception(message, cause)

/** A rating handed to the session callback. */
class g1_2

object o_2 {
    /** Throws IllegalArgumentException when the expression is false. */
    fun h(expression: Boolean) = require(expression)
}

/** Gives the notification number that the notification provider posts under. */
class t_2(val a: Int)
