/*
 * Checks that ChartboostDelegateJoin.wrap forwards each a_2 method to the wrapped responder. For
 * every public method of a_2 it calls the ChartboostDelegate method with the same name and
 * parameter types on the wrapper. It then compares the responder's last recorded call and, for
 * boolean methods, the answer returned through the wrapper.
 */
package com.welletec.android.modules;

import static org.junit.Assert.assertEquals;

import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.chartboost.sdk.a_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChartboostDelegateJoinTest {
    @Test
    public void everyCallbackAndAnswerReachesTheResponder() throws Exception {
        List<String> calls = new ArrayList<>();
        // The game's responder: notes each call; answers yes to displays and no to requests.
        a_2 responder = (a_2) Proxy.newProxyInstance(a_2.class.getClassLoader(), new Class<?>[] {a_2.class}, (proxy, method, args) -> {
            calls.add(method.getName() + Arrays.toString(args));
            return method.getReturnType() == boolean.class ? method.getName().contains("Display") : null;
        });
        ChartboostDelegate join = ChartboostDelegateJoin.wrap(responder);

        for (Method method : a_2.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // Fixed arguments by type: "loc" for strings, 7 for ints, a click error for
                // click-error parameters and an impression error for every other type.
                args[i] = types[i] == String.class ? "loc" : types[i] == int.class ? (Object) 7
                        : types[i] == CBError.CBClickError.class ? CBError.CBClickError.NO_HOST_ACTIVITY : CBError.CBImpressionError.NO_AD_FOUND;
            }
            // getMethod throws if ChartboostDelegate has no public method with that name and those
            // types, which fails the test.
            Object answer = ChartboostDelegate.class.getMethod(method.getName(), types).invoke(join, args);
            // The proxy receives null args for a method without parameters, so the expected text
            // uses null then too.
            assertEquals(method.getName() + Arrays.toString(types.length == 0 ? null : args), calls.get(calls.size() - 1));
            if (method.getReturnType() == boolean.class) assertEquals(method.getName().contains("Display"), answer);
        }
        // Each forwarded call is recorded once, so this pins the count of a_2's public methods at
        // 29.
        assertEquals(29, calls.size());
    }
}
