/*
 * Declares an empty Payment class with no fields or methods of its own.
 */
package com.example.parksimply;

public class Payment {
}
