// Stand-in for LoopMe's integration types.
package com.loopme;

public enum IntegrationType {
    FYBER
}
