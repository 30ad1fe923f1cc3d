/*
 * Eight plain constants naming a details note; none carry data.
 */
package com.galteno.app.android

enum class DetailsNote {
  ON,
  OFF,
  OFF_HERE,
  OLDER,
  CANCELLED,
  REFUSED,
  UNREACHABLE,
  KEYS,
}
