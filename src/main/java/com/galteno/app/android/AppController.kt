package com.galteno.app.android

import com.galteno.app.core.NoticeProjection

/** What is drawn, as text; see [NoticeProjection]. */
fun drawnLabel(label: String): String = NoticeProjection.drawn(label)
