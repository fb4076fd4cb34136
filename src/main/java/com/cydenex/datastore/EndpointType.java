/*
 * Names three endpoint kinds by a lowercase string; fromString matches that string ignoring case
 * and returns null when nothing matches, including for null input.
 */
package com.cydenex.datastore;

public enum EndpointType {

    AUTHORIZATION("authorization"),
    INTROSPECTION("introspection"),
    REVOCATION("revocation");

    private String name;

    private EndpointType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static EndpointType fromString(String value) {
        for (EndpointType type : EndpointType.values()) {
            if (type.name.equalsIgnoreCase(value)) {
                return type;
            }
        }

        return null;
    }
}
