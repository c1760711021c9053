package com.welletec.android.modules;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.welletec.fatapptrunk.AppGlobals;
import com.welletec.fatapptrunk.lifecycle.Lifecycle;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The game's side in tests: its calls into the modules, its messages back, and a fresh process. */
final class GameCalls {
    private GameCalls() {}

    /** Static state outlives a Robolectric test; a new process has no listeners and no messages. */
    static void freshProcess() throws Exception {
        // Lifecycle keeps its listeners in a private list on the shared AppGlobals.lifecycle.
        // Clearing it stops listeners from an earlier test from hearing this one's events.
        Field listeners = Lifecycle.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(AppGlobals.lifecycle)).clear();
        // sentMessages is static, so messages() would otherwise also return what earlier tests
        // sent.
        UnityPlayer.sentMessages.clear();
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The null receiver works only because the field is static.
        field.set(null, value);
    }

    /** A @Keep private method, called by name as the native side calls it. */
    static Object call(Object target, String name, Object... args) throws Throwable {
        // Passing a Class means a static method, which is invoked with a null receiver.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            // Only methods declared on this class are searched, and the first one with the name
            // wins. Overloads are not told apart by their arguments.
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                try {
                    return method.invoke(target instanceof Class ? null : target, args);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflection wrapper so the test sees the method's own exception.
                    throw e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs on a thread of the game's own while the main thread serves the posts it waits for. */
    static void onGameThread(Runnable work) throws InterruptedException {
        Thread game = new Thread(work);
        game.start();
        while (game.isAlive()) {
            idle();
            // The short join keeps the main looper draining. A game thread that blocks on a
            // main-thread post would deadlock against a plain join().
            game.join(5);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Serves the main thread until the condition holds (background work may be involved). */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // This waits at most about 500 × 10 ms = 5 s, then the assertion below fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The messages that Unity received for a method, in order. */
    static List<String> messages(String gameObject, String method) {
        List<String> found = new ArrayList<>();
        for (String[] m : UnityPlayer.sentMessages) {
            // Each entry is {gameObject, method, message}.
            if (m[0].equals(gameObject) && m[1].equals(method)) found.add(m[2]);
        }
        return found;
    }
}
