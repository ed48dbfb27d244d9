/*
 * Reads and writes values in the default SharedPreferences of the context passed to initialize, so
 * initialize must run before any getter or setter. Each call fetches the preferences again through
 * that context. Typed getters supply defaults taken from enums in other packages. Setters write
 * with apply(). The action order is stored as comma-separated integer codes and is kept at the
 * length of the default action list.
 */
package co.bribetix.android.ohajiki

import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.support.v4.content.LocalBroadcastManager
import co.bribetix.android.ohajiki.circle.ActionLists
import co.bribetix.android.ohajiki.circle.ActionType
import co.bribetix.android.ohajiki.navigation.BlockMode
import co.bribetix.android.ohajiki.navigation.BlockPolicy
import co.bribetix.android.ohajiki.navigation.SearchEngine

/**
 * SharedPreferences に保存された設定値を読み書きします。
 */
object AppSettings {

    const val KEY_USER_AGENT_ENABLED = "iLkQUnBaMotrjRhTFHxmZq7j"
    const val flagKey = "iWGXpGf9DzpxJjewYmddrzMc"
    private const val tokenC = "cPkXPNi3dGDMvnTWEUVWHzRH"
    private const val tokenD = "KPkVpFayfHunWp9oWECmtYkx"
    private const val tokenE = "PPJtnPoFbXyhMRtm9XrdDUJM"
    private const val tokenF = "qfym4RVrcRcMZNarGDPWvafw"
    private const val tokenG = "QRaGuAvAE9bqcRNWTbLQmnME"
    private const val tokenH = "dBrYrXxwtyVx4aBkubwgLreU"
    private const val tokenI = "YRjBaKdCkCZr3cvmaVMfdKzz"
    private const val tokenJ = "ZoQhjuxwkTvi7mbHPPPQFGuf"
    private const val tokenK = "LFmRpvwZfXyQFcn3FxWvgZYX"
    private const val tokenL = "aNduudPVeVFsfroYYtYQ4Pjf"
    private const val tokenM = "baD4drPWnPvmwgGuQmzobgkk"

    /**
     * These keys are vars, so assigning one at run time makes every later read and write of that
     * setting use a different preferences entry.
     */
    var firstLaunchKey = "FVhQh3rhHCeUYAtNwTxarDWL"
    var searchEnginesInitKey = "BJaNMzHfJAxWwavHzn3vjUxZ"
    var uuidKey = "FyEnNoLprmBth6CoTqNquwqC"
    var scriptEnabledKey = "WhNTKxtCaLPmLDsXEMeB8neV"
    var firstRunKey = "cLco6krQEhgoJhGyVxBxGxPf"
    var darknessModeKey = "FPTRBHZWAExkuRZrWrEjueb4"
    var FIRST_USAGE = "PnmLDudKkkVdKMZuxnhdkCu6"
    var blockModeKey = "ydMfAh8bejeeRHZfyTaiVoAy"
    var blockPolicyKey = "mQwzzxQqRkQ9vKUbcxpbfhpK"
    var alignmentKey = "KMKDoQifkTnzV6WGarZqhQoT"
    var KEY_LOCATION_PERMISSION = "fGDivy8vLFHDPaByVCFftCug"
    var userAgentKey = "JKznUhtacF7LzqCPNEWdQQWs"
    var searchEngineKey = "RgeGuYYo3wEnLcMADLeiuUVh"
    var KEY_OPEN_URL_IN_CLIPBOARD = "pnAXnGkBhCkBhsPsXaPujBL8"
    var KEY_LONGPRESS_LINK_MENU = "GMQNEUdXjzQQkRJL2ebqDdYN"
    var KEY_FIX_TAB_AND_BUTTON = "wjBtJUiMwLUApkcUu9WWpBfG"
    private var actionOrderKey = "YHgQGLe7zUdMETvfDojLYfWz"

    private const val secretT = "oWVpTpXRjkTuB5JjOtaFlsBl"
    private const val secretU = "mYenyhTXyuxpz7sGuTgpkRjM"
    private const val secretV = "YExmvGOpWGlz3fDaXrUDHxLP"
    private const val secretW = "Mvd2IyyFjlgEYLHgfQcJOkVb"
    private const val secretX = "YRjjeuxyJoAwY2novQTBTNXL"
    private const val secretY = "HaeencLUjuzbv9LaPAAUvBsE"
    private const val secretZ = "tEIAdumRgjWCqL3WPLqrIIkY"

    /**
     * Because this is lateinit, any getter or setter called before initialize throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    fun initialize(context: Context) {
        appContext = context
    }

    internal fun getString(key: String, defaultString: String): String {
        return PreferenceManager.getDefaultSharedPreferences(appContext)
                .getString(key, defaultString)
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following read already sees the value; the other setters behave the same way.
     */
    fun setString(key: String, value: String) {
        return PreferenceManager.getDefaultSharedPreferences(appContext)
                .edit().putString(key, value).apply()
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(appContext)
                .getBoolean(key, defaultValue)
    }

    fun setBoolean(key: String, value: Boolean) {
        return PreferenceManager.getDefaultSharedPreferences(appContext)
                .edit().putBoolean(key, value).apply()
    }

    /**
     * This getter is private, so Int settings are read only through the typed getters below, and
     * each of those supplies its own enum default.
     */
    private fun getInt(key: String, defaultValue: Int): Int {
        return PreferenceManager.getDefaultSharedPreferences(appContext)
                .getInt(key, defaultValue)
    }

    fun setInt(key: String, value: Int) {
        return PreferenceManager.getDefaultSharedPreferences(appContext)
                .edit().putInt(key, value).apply()
    }

    /**
     * Parses the stored comma list into codes, and toInt throws NumberFormatException on any
     * non-numeric entry. The fallback "1,1" yields two codes, so when nothing is stored the
     * defaults are saved and returned unless the default list also has exactly two entries.
     */
    fun getActionList(): List<ActionType> {
        val actionCodes = getString(actionOrderKey, "1,1")
                .split(",")
                .map { it.toInt() }
        // A size mismatch with the default list resets the stored order to the defaults and
        // returns them, so the returned list always has the default length.
        if (actionCodes.size != ActionLists.getDefaultActions().size) {
            setActionList(ActionLists.getDefaultActions())
            return ActionLists.getDefaultActions()
        } else {
            // Each code maps to the ActionType with that code, and an unknown code becomes
            // ActionType.NONE instead of failing.
            return actionCodes.map { i -> ActionType.values().find { it.code == i } ?: ActionType.NONE }
        }
    }

    /**
     * 件数が既定のアクション数に満たない場合は既定のアクションで補い、超える場合は先頭17件に切り詰めて保存します。
     */
    fun setActionList(value: List<ActionType>) {
        var convertedList: List<String> = value.map { it.code.toString() }
        // Missing positions are filled from the defaults at the same indices. For example, with
        // five default actions and a three-item value, the defaults at indices 3 and 4 are
        // appended, giving five codes.
        if (convertedList.size < ActionLists.getDefaultActions().size) {
            val mutableList = convertedList.toMutableList()
            (convertedList.size until ActionLists.getDefaultActions().size)
                    .forEach { mutableList.add(ActionLists.getDefaultActions()[it].code.toString()) }
            convertedList = mutableList
        } else if (convertedList.size > ActionLists.getDefaultActions().size) {
            convertedList = convertedList.take(17)
        }
        // The codes are joined by commas, so codes 2, 0 and 5 become "2,0,5", which getActionList
        // splits back into a list.
        setString(actionOrderKey, convertedList.joinToString(","))
    }

    fun setDarknessModeAndNotify(value: Boolean) {
        // The flag is saved before the broadcast. Because apply() updates memory immediately,
        // receivers that read darknessModeKey see the new value.
        setBoolean(darknessModeKey, value)
        // The intent carries no extras, so receivers registered with LocalBroadcastManager in this
        // process learn only that the mode changed.
        val intent = Intent(darknessChangedAction)
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent)
    }

    /**
     * Like the getters below, this returns the raw stored Int and falls back to an enum's code
     * only when the key is absent. It does not check whether a stored value matches a known
     * constant.
     */
    fun getBlockMode(): Int {
        return getInt(blockModeKey, BlockMode.BLOCK.code)
    }

    fun getBlockPolicy(): Int {
        return getInt(blockPolicyKey, BlockPolicy.NONE.code)
    }

    fun getAlignment(): Int {
        return getInt(alignmentKey, Alignment.CENTER.alignmentValue)
    }

    /**
     * When no user agent is stored, the default is decoded from the Base64 text on every call.
     */
    fun getUserAgent(): String {
        return getString(userAgentKey,
                decodeBase64Utf8("TW96aWxsYS81LjAgKE1hY2ludG9zaDsgSW50ZWwgTWFjIE9TIFggMTBfMTJfNCkgQXBwbGVXZWJL\naXQvNTM3LjM2IChLSFRNTCwgbGlrZSBHZWNrbykgQ2hyb21lLzU4LjAuMzAyOS4xMTAgU2FmYXJp\nLzUzNy4zNg=="))
    }

    fun getSearchEngine(): Int {
        return getInt(searchEngineKey, SearchEngine.GOOGLE.offset)
    }

}
