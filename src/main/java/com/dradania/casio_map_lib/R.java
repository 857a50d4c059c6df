package com.dradania.casio_map_lib;

public final class R {
    private R() {}
}
