package com.galteno.app.android
