// Plain stand-in for the flashback add-on's editor state holder (the add-on is not served).
package com.moulberry.flashback.state;

public class EditorStateManager {
    private static EditorState current;

    public static EditorState getCurrent() {
        return current;
    }

    public static void setCurrent(EditorState state) {
        current = state;
    }
}
