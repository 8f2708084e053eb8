// Stand-in for the positioning SDK's secret helper. It decodes nothing: the input is passed through.
package com.calvetra.sdk.qtracker.utils;

public class SecurityUtils {
    public static String decrypt(String value) {
        return value;
    }
}
