package com.facebook.appevents.a;

class b_2 {
    /**
     * Called before each lifecycle callback is handled. Nothing has to be prepared first here.
     */
    static void b() {
    }
}
