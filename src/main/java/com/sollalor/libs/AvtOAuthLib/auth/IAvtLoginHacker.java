package com.sollalor.libs.AvtOAuthLib.auth;

/**
 * Implementers return null, not an empty string, when no script exists.
 */
public interface IAvtLoginHacker {
    /**
     * Returns the hack script, or null when none is set.
     * */
    public String getHackScript();
}
