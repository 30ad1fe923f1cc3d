package com.galteno.app.android

/**
 * Four plain constants naming a details offer; none carry data.
 */
enum class DetailsOffer {
  NONE,
  ASK,
  BUSY,
  DONE,
}
