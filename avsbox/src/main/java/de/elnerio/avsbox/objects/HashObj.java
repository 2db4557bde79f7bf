/*
 * Immutable key combining connection, name and index, identifying a device object in CreatorObj's
 * map and in listener registration. equals and hashCode both use all three fields, so two keys
 * match only when all three are equal.
 */
package de.elnerio.avsbox.objects;

public class HashObj {

    private final String name;
    private final int index;
    private final int connection;

    public HashObj(int connection, String name, int index) {
        if (name == null) {
            throw new NullPointerException("name");
        }

        this.name = name;
        this.index = index;
        this.connection = connection;
    }

    @Override
    public int hashCode() {
        // Combines the fields with multiplier 83. Example: name hash h, index 4 and connection 0
        // give ((581 + h) * 83 + 4) * 83 + 0, and int overflow wraps around.
        int hash = 7;
        hash = 83 * hash + this.name.hashCode();
        hash = 83 * hash + this.index;
        hash = 83 * hash + this.connection;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so a subclass instance never equals a HashObj.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final HashObj other = (HashObj) obj;
        if (this.index != other.index) {
            return false;
        }
        if (this.connection != other.connection) {
            return false;
        }
        if (!this.name.equals(other.name)) {
            return false;
        }
        return true;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public int getConnection() {
        return connection;
    }

    @Override
    public String toString() {
        return "Versuch{" + "name=" + name + ", index=" + index + ", connection=" + connection + '}';
    }

}
