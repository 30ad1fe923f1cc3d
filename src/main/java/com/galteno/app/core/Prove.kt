/*
 * Carries two strings, `to` and `expiresAt`, with no checks on either.
 */
package com.galteno.app.core

class Prove(val to: String, val expiresAt: String)
