/*
 * Stand-in for the UVCCamera library's Size (com.serenegiant.usb), not served by any package
 * registry: one frame size a USB camera offers.
 */
package com.serenegiant.usb;

public class Size {
    public int width;
    public int height;
}
