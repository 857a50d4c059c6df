package com.google.android.gms.fitness.data;

/**
 * Stand-in for Google Fit's DataType (play-services-fitness, which is not served). The plug-in
 * names the type in HealthFitOption only; no member of it is called.
 */
public final class DataType {
}
