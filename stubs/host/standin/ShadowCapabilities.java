package standin;

import org.rajawali3d.util.Capabilities;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the GPU: Robolectric has no EGL, so Rajawali's question for the GLES version, which
 * its SurfaceView asks before it takes a renderer, is answered with 2. Nothing is drawn.
 */
@Implements(Capabilities.class)
public class ShadowCapabilities {

    @Implementation
    public static int getGLESMajorVersion() {
        return 2;
    }
}
