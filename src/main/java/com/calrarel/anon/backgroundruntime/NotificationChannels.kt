package com.calrarel.anon.backgroundruntime

import android.content.Context
import android.content.res.Configuration
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import java.util.Locale

/**
 * The notification channels Anon posts to.
 *
 *  - **SYNC** — quiet and low-importance. Backs the foreground service's own notification.
 *  - **ACTIVITY** — visible when money arrives and when it finishes verifying.
 */
object NotificationChannels {
    /** Quiet progress: the service card and the warm-poll. */
    const val SYNC = "sync"

    /** Activity pings: money arriving or becoming available. */
    const val ACTIVITY = "activity"

    // String resource names for each channel's name and description.
    private const val SYNC_NAME = "anon_channel_sync_name"
    private const val SYNC_DESCRIPTION = "anon_channel_sync_description"
    private const val ACTIVITY_NAME = "anon_channel_activity_name"
    private const val ACTIVITY_DESCRIPTION = "anon_channel_activity_description"

    // Fallbacks used when a string resource cannot be found.
    private const val FALLBACK_SYNC_NAME = "Background sync"
    private const val FALLBACK_SYNC_DESCRIPTION =
        "Progress while your wallet finishes syncing in the background."
    private const val FALLBACK_ACTIVITY_NAME = "Wallet activity"
    private const val FALLBACK_ACTIVITY_DESCRIPTION =
        "Money arriving, and funds finishing verification, while Anon is closed."

    /**
     * Shared by setLanguage (writes) and localized (reads), so both see the same remembered tag.
     */
    private const val PREFS = "anon_notification_channels"
    private const val KEY_LANGUAGE = "language"

    /**
     * Create both channels, with names and descriptions resolved against the remembered language
     * tag, or the current configuration when none is set. A channel keeps the text it was created
     * with, so `setLanguage` calls this again.
     */
    fun ensureAll(context: Context) {
        // Re-creating an existing channel only updates its name and description; the importance,
        // sound, vibration and badge set below apply only when the channel is first created.
        val manager = NotificationManagerCompat.from(context)
        manager.createNotificationChannel(syncChannel(context))
        manager.createNotificationChannel(activityChannel(context))
    }

    /** Ensure just the low-importance sync channel exists. */
    fun ensureSync(context: Context) {
        NotificationManagerCompat.from(context).createNotificationChannel(syncChannel(context))
    }

    /**
     * Whether the user has turned off every notification for this channel in system settings.
     * `importance == NONE` is that opt-out.
     */
    fun blocked(context: Context, channelId: String): Boolean {
        val channel = NotificationManagerCompat.from(context).getNotificationChannelCompat(channelId)
            // A channel that doesn't exist yet isn't blocked.
            ?: return false
        return channel.importance == NotificationManagerCompat.IMPORTANCE_NONE
    }

    /**
     * Record the app language (a blank or null tag clears it) and re-create every channel so its
     * name and description follow it.
     */
    fun setLanguage(context: Context, languageTag: String?) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val current = prefs.getString(KEY_LANGUAGE, null)
        // Unchanged tags skip the write, but the channels are still re-created below so their text
        // follows any configuration change.
        if (current != languageTag) {
            val edit = prefs.edit()
            // A blank tag is removed rather than stored, so localized falls back to the context's
            // own configuration.
            if (languageTag.isNullOrBlank()) edit.remove(KEY_LANGUAGE) else edit.putString(KEY_LANGUAGE, languageTag)
            edit.apply()
        }
        ensureAll(context)
    }

    /**
     * Silent and unbadged, suited to an ongoing service card that should not alert.
     */
    private fun syncChannel(context: Context): NotificationChannelCompat =
        NotificationChannelCompat.Builder(SYNC, NotificationManagerCompat.IMPORTANCE_LOW)
            .setName(text(context, SYNC_NAME, FALLBACK_SYNC_NAME))
            .setDescription(text(context, SYNC_DESCRIPTION, FALLBACK_SYNC_DESCRIPTION))
            .setShowBadge(false)
            .setSound(null, null)
            .setVibrationEnabled(false)
            .build()

    private fun activityChannel(context: Context): NotificationChannelCompat =
        NotificationChannelCompat.Builder(ACTIVITY, NotificationManagerCompat.IMPORTANCE_DEFAULT)
            .setName(text(context, ACTIVITY_NAME, FALLBACK_ACTIVITY_NAME))
            .setDescription(text(context, ACTIVITY_DESCRIPTION, FALLBACK_ACTIVITY_DESCRIPTION))
            .setShowBadge(true)
            .build()

    /** A context whose locale is the remembered language tag, or the given one when none is set. */
    private fun localized(context: Context): Context {
        val language = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, null)
        // No remembered tag: resolve against the given context as it is.
        if (language.isNullOrBlank()) return context
        // Copy first so the given context's own configuration is left unchanged.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(language))
        return context.createConfigurationContext(configuration)
    }

    private fun text(context: Context, resource: String, fallback: String): String {
        // Builds a fresh localized context on each lookup, four times per ensureAll.
        val localized = localized(context)
        // Looked up by name, so a missing string resource yields 0 instead of throwing, and the
        // English fallback is used.
        val id = localized.resources.getIdentifier(resource, "string", context.packageName)
        return if (id == 0) fallback else localized.getString(id)
    }

}
