// Stand-in for the game runtime's storage interface, which the host implements.
package com.fenroren.runtime.mobile;

public interface LocalStorage {
    byte[] get(String key);

    void set(String key, byte[] value);
}
