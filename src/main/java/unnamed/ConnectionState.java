/*
 * Three link states, in order of progress toward a working link.
 */
package unnamed;

/**
 * Link state a controller reports to SdkManager.StateListener: disconnected, connecting, connected.
 */
public enum ConnectionState {
    Dis,
    Ing,
    Ed
}
