package com.dradania.amap;

public final class R {
    private R() {}
}
