/* Stand-in for the core SDK's credential storage interface (the real SDK can't be had here). */
package myorder;

/**
 * Where the SDK keeps what it remembers between runs (phone number, password). The host hands
 * one in with MyOrder.setCredentialStorage.
 */
public interface MOCredentialStorage {
    String get(String key);

    void put(String key, String value);
}
