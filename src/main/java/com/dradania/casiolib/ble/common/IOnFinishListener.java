/*
 * Single-callback contract that reports only whether an operation succeeded.
 */
package com.dradania.casiolib.ble.common;

/**
 * 処理の終了通知
 */
public interface IOnFinishListener {
    void onFinish(boolean aSuccess);
}
