package standin;

import org.rajawali3d.util.Capabilities;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the GPU's answers: Robolectric has no EGL or GL, so Rajawali's questions are
 * answered as a GLES 2.0 device with its guaranteed minimum of 8 texture units would answer them.
 * Nothing is drawn.
 */
@Implements(Capabilities.class)
public class ShadowCapabilities {

    @Implementation
    public static int getGLESMajorVersion() {
        return 2;
    }

    /**
     * The real one asks a GL context that does not exist here.
     */
    @Implementation
    protected void initialize() {
    }

    @Implementation
    public int getMaxTextureImageUnits() {
        return 8;
    }
}
