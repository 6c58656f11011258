/*
 * A Rajawali material plugin that adds only a vertex shader step, scaling the texture coordinate
 * by one half on one axis so the material samples just one half of its texture. With isLR the u
 * coordinate is halved, mapping 0..1 to 0..0.5; otherwise v is halved.
 */
package com.alriza.viewport;

import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.plugins.IMaterialPlugin;
import org.rajawali3d.materials.shaders.AShader;
import org.rajawali3d.materials.shaders.IShaderFragment;

public class StereoPlugin implements IMaterialPlugin {

    /**
     * The generated shader code only rewrites the global texture coordinate and binds no textures
     * of its own.
     */
    private class StereoVertexShaderFragment extends AShader implements IShaderFragment {
        public static final String SHADER_ID = "STEREO_VERTEX_SHADER_FRAGMENT";

        private boolean isLR;

        public StereoVertexShaderFragment(boolean isLR) {
            super(ShaderType.VERTEX_SHADER_FRAGMENT);
            initialize();
            this.isLR = isLR;
        }

        @Override
        public void bindTextures(int nextTextureIndex) {}

        @Override
        public Material.PluginInsertLocation getInsertLocation() {
            return Material.PluginInsertLocation.IGNORE;
        }

        @Override
        public String getShaderId() {
            return SHADER_ID;
        }

        /**
         * Multiplies in place, so every later shader step that reads the texture coordinate sees
         * the halved value.
         */
        @Override
        public void main() {
            RVec2 coord = (RVec2) getGlobal(DefaultShaderVar.G_TEXTURE_COORD);
            if (isLR) {
                coord.x().assignMultiply(0.5f);
            } else {
                coord.y().assignMultiply(0.5f);
            }
        }

        @Override
        public void unbindTextures() {}
    }

    private StereoVertexShaderFragment mVertexShader;

    public StereoPlugin(boolean isLR) {
        mVertexShader = new StereoVertexShaderFragment(isLR);
    }

    @Override
    public void bindTextures(int nextTextureIndex) {
    }

    @Override
    public IShaderFragment getFragmentShaderFragment() {
        // No fragment stage: the halved coordinate from the vertex stage is the only change the
        // plugin makes.
        return null;
    }

    @Override
    public Material.PluginInsertLocation getInsertLocation() {
        return Material.PluginInsertLocation.PRE_LIGHTING;
    }

    @Override
    public IShaderFragment getVertexShaderFragment() {
        return mVertexShader;
    }

    @Override
    public void unbindTextures() {}
}
