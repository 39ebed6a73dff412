/*
 * Keeps player settings in the private "settings" preferences. WebViewLayer reads the layer type
 * with a software default and writes it through the caller's editor, so the caller must apply or
 * commit.
 */
package io.valnevo.player

import android.content.Context
import android.content.SharedPreferences
import android.view.View

object PlayerSettings {

    fun getPrefs(context: Context): SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Layer type used to render the WebView.
     *
     * Possible values [View.LAYER_TYPE_NONE], [View.LAYER_TYPE_SOFTWARE], [View.LAYER_TYPE_HARDWARE].
     * Default value is [View.LAYER_TYPE_SOFTWARE].
     */
    object WebViewLayer {

        const val KEY = "gl_layer_type"

        fun get(prefs: SharedPreferences): Int = prefs.getInt(KEY, View.LAYER_TYPE_SOFTWARE)

        fun set(editor: SharedPreferences.Editor, layerType: Int) {
            // Any value other than the three layer constants is silently dropped, leaving the
            // stored value unchanged.
            if (layerType !in intArrayOf(View.LAYER_TYPE_NONE, View.LAYER_TYPE_SOFTWARE, View.LAYER_TYPE_HARDWARE))
                return
            editor.putInt(KEY, layerType)
        }
    }
}
