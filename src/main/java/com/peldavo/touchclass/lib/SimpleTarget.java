package com.peldavo.touchclass.lib;

/**
 * Glide's SimpleTarget under the name the code imports; subclasses override onResourceReady.
 */
public abstract class SimpleTarget<Z> extends com.bumptech.glide.request.target.SimpleTarget<Z> {

    public SimpleTarget() {
        super();
    }

    public SimpleTarget(int width, int height) {
        super(width, height);
    }
}
