/*
 * Declares a class with no fields or methods, so it holds no state.
 */
package com.obleto.homeautomation.supportClasses;

public class Graph
{
}
