/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.velrilio.babywatcher;

public abstract class BridgeGamma {}
