/*
 * Lists the possible results of checking, downloading and installing an update.
 */
package com.galteno.app.android.update

enum class UpdateNote { UP_TO_DATE, CHECK_FAILED, TOO_LARGE, DOWNLOAD_FAILED, DAMAGED, NOT_THIS_APP, DECLINED, REFUSED, NO_SPACE, INSTALLED }
