/*
 * Contract for a player: update its effect, report whether it is playing, start, stop and destroy.
 */
package com.mirino.players;

import com.mirino.beans.Effect;

public interface PlayerInterface {
    /**
     * results true if updated
     * */
    boolean updateEffect(Effect fx);

    boolean isPlaying();
    void start(boolean loop);
    void stop(boolean switching);
    void destroy();
}
