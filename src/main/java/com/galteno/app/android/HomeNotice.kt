/*
 * Three notice kinds as plain enum constants, carrying no data.
 */
package com.galteno.app.android

enum class HomeNotice {
  NOT_WAITING,
  SERVER_GONE,
  CANNOT_OPEN,
}
