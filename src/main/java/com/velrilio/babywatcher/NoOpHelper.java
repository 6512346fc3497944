/*
 * Holds one static method that returns at once without doing anything.
 */
package com.velrilio.babywatcher;

public abstract class NoOpHelper {

    public static void doNothing() {
    }
}
