/*
 * Two-way contract with the game: Java pushes key/value strings to it and pulls objects back from
 * it.
 */
package com.evmerio;

/**
 * Implemented by the game and handed in through MainActivity.SDKAddListener; the Java side answers
 * the game through it.
 */
public interface SdkListener {
    void SendDataToGame(String key, String value);

    Object getDataFromGame(String key, String value);
}
