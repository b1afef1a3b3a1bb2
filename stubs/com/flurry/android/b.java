/* Stand-in for the analytics service's listener interface (com.flurry.android):
   a() is called when a session starts, which never happens here. */
package com.flurry.android;

public interface b {
    void a();
}
