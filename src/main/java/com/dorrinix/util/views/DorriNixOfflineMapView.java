/*
 * Declares a class in the views package with no fields, constructors or methods of its own.
 */
package com.dorrinix.util.views;

public class DorriNixOfflineMapView {
}
