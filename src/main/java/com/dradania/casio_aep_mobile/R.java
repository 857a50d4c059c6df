package com.dradania.casio_aep_mobile;

public final class R {
    private R() {}
}
