package com.dradania.casiolib.airdata;

/**
 * Version of one kind of air data, as listed to the user.
 */
public interface IAirDataVersion {
    String getFileName();

    String getDisplayVersion();
}
