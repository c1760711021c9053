// Stand-in for Countly's device id kinds, under the name the game's code uses.
package d.a.a.a.i;

public enum a_2 {
    ADVERTISING_ID
}
