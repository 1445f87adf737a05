// Plain stand-in for the flashback add-on's editor state (the add-on is not served).
package com.moulberry.flashback.state;

import java.util.HashSet;
import java.util.Set;

public class EditorState {
    public final ReplayVisuals replayVisuals = new ReplayVisuals();
    public final Set<String> filteredParticles = new HashSet<>();

    public static class ReplayVisuals {
        public boolean renderParticles = true;
    }
}
