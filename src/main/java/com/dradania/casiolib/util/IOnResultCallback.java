package com.dradania.casiolib.util;

/** Told whether an asynchronous request succeeded. */
public interface IOnResultCallback {
    void onResult(boolean aSuccess);
}
