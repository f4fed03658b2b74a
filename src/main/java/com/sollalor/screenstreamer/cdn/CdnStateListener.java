/*
 * Single-method callback receiving an integer state; visible only within this package.
 */
package com.sollalor.screenstreamer.cdn;

interface CdnStateListener {

    void onStateChanged(int newState);

}
