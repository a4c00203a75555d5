/*
 * Declares an empty public class with no fields or methods.
 */
package com.pelratec.earphone.device;

public class BTKit {
}
