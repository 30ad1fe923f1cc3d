/*
 * The three steps a quick action can be in: checking, confirming or declining.
 */
package com.galteno.app.android

enum class QuickStep { CHECKING, CONFIRMING, DECLINING }
