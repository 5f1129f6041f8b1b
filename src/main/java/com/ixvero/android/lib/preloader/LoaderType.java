package com.ixvero.android.lib.preloader;

/**
 * The preloader animations: dots that spin and fade, or a bar that snakes across.
 */
public enum LoaderType {
    SPIN_AND_FADE,
    SNAKE_3D
}
