package org.rajawali3d.scene;

import org.rajawali3d.primitives.Cube;
import org.rajawali3d.renderer.Renderer;

/**
 * Stand-in for the Scene of the Rajawali build that the viewer library was made with, which gave
 * its skybox out; the served Scene keeps it to itself. The panorama renderers make their scenes
 * with this one.
 */
public class SkyboxScene extends Scene {

    public SkyboxScene(Renderer renderer) {
        super(renderer);
    }

    /**
     * The skybox that the scene draws, or null before the first frame after setSkybox.
     */
    public Cube getSkybox() {
        return mSkybox;
    }
}
