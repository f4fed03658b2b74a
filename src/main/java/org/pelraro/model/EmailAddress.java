/*
 * Wraps an address and its original text; character checks read the address, while equality and
 * hashing use only the lower-cased original.
 */
package org.pelraro.model;

public class EmailAddress {
    private String address;
    private String original;
    // Lower-cased form of original, used for case-insensitive equality
    private String normalized;

    /**
     * A null original throws NullPointerException here, because it is lower-cased straight away.
     */
    EmailAddress(String address, String original) {
        this.address = address;
        this.original = original;
        this.normalized = original.toLowerCase();
    }

    public String getAddress() {
        return address;
    }

    public boolean hasAtSign() {
        return address.indexOf('@') >= 0;
    }

    public boolean hasPlusSign() {
        return address.indexOf('+') >= 0;
    }

    public String getOriginal() {
        return original;
    }

    public String toString() {
        // No separator is added, so address "a@b" with original "A@B" prints "a@bA@B".
        return getAddress() + getOriginal();
    }

    public boolean equals(Object o) {
        if (o instanceof EmailAddress) {
            // Addresses are ignored, so two instances whose originals differ only in case compare
            // equal.
            return ((EmailAddress) o).normalized.equals(normalized);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return normalized.hashCode();
    }
}
