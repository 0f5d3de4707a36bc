// Stand-in for Glide's Target: what a request loads into (here always an ImageView); the callers call nothing on it.
package com.bumptech.glide.request.target;

public interface Target<R> {
}
