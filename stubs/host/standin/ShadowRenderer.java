package standin;

import org.rajawali3d.renderer.Renderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for EGL's answer to Rajawali's renderer: no GL context is current here.
 */
@Implements(Renderer.class)
public class ShadowRenderer {

    @Implementation
    public static boolean hasGLContext() {
        return false;
    }
}
