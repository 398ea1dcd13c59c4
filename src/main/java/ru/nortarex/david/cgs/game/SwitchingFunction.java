/*
 * A Function whose result depends on the kind fixed at construction; for kind 0 the argument is
 * ignored.
 */
package ru.nortarex.david.cgs.game;

import java.util.ArrayList;
import java.util.function.Function;

import ru.nortarex.david.cgs.multiplayer.steam.SteamNetworkTransport;

// Kind 0 yields a new empty list; any other kind delegates to SteamNetworkTransport.
public final class SwitchingFunction implements Function {
    public final int kind;

    public SwitchingFunction(int arg) {
        this.kind = arg;
    }

    @Override
    public final Object apply(Object arg) {
        switch (this.kind) {
            case 0:
                return new ArrayList<>();
            case 1:
            default:
                // Any kind but 0 lands here, and the argument must be a Long or the cast throws.
                return SteamNetworkTransport.createSendQueue((Long) arg);
        }
    }
}
