/*
 * Carries only the identifier of an approval that went through.
 */
package com.galteno.app.core

class Approved(val approvalId: String)
