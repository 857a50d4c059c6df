/*
 * Exposes two native string conversions from the aws_data_converter library through static
 * wrappers; the class cannot be instantiated.
 */
package jp.co.dradania.awsdataconverter;

public class AWSDataConverter {

    static {
        // Runs once at class initialization, so the native methods are bound before any wrapper
        // call.
        System.loadLibrary("aws_data_converter");
    }

    private AWSDataConverter() {
    }

    public static String toAwsData(String data) {
        return toAWSData(data);
    }

    public static String fromAwsData(String data) {
        return fromAWSData(data);
    }

    private static native String toAWSData(String data);

    private static native String fromAWSData(String data);
}
