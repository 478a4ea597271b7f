package com.torbenix.tv.core

/**
 * Ein Lineup: Netzwerk-Info, optionaler Kontoname und die Kanaele.
 *
 * @property network die Netzwerk-Info.
 * @property accountName der Name des Konto-Besitzers; `null` = nicht bekannt.
 */
data class Lineup(
    val network: NetworkInfo = NetworkInfo(),
    val accountName: String? = null,
    val channels: List<Channel> = emptyList(),
    /** Ob gerade eine Kopplung laeuft. */
    val linking: Boolean = false,
)
