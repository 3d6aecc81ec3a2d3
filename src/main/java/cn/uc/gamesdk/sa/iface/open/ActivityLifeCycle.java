/*
 * Seven lifecycle states whose ordinals, 0 to 6, are what plugins receive; reordering them changes
 * the values sent.
 */
package cn.uc.gamesdk.sa.iface.open;

/**
 * The Activity lifecycle callbacks, in the order Android calls them. The plugin receives the ordinal.
 */
public enum ActivityLifeCycle {
    LIFE_ON_CREATE, LIFE_ON_START, LIFE_ON_RESUME, LIFE_ON_PAUSE, LIFE_ON_STOP, LIFE_ON_RESTART, LIFE_ON_DESTROY
}
