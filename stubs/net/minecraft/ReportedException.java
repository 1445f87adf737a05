// Plain stand-in for the game's class of the same name (the game is not served): a crash wrapped around its cause.
package net.minecraft;

public class ReportedException extends RuntimeException {
    public ReportedException(Throwable cause) {
        super(cause);
    }
}
