package com.sollalor.averstreamerapp;

/**
 * Passed from CdnControlFragment.saveInstance back into restoreInstance.
 */
public class BaseSaveInstance {
    // override this class to save more data

    public BaseSaveInstance() {

    }
}
