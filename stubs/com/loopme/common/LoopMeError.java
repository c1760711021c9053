// Stand-in for a LoopMe load error.
package com.loopme.common;

public class LoopMeError {
    private final String message;

    public LoopMeError(String message) { this.message = message; }

    public String getMessage() { return message; }
}
