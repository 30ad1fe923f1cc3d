package com.galteno.app.ui;

public final class R {
    private R() {
        // don't instantiate this class
    }
}
