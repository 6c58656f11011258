package org.rajawali3d.primitives;

import org.rajawali3d.Object3D;

/**
 * Stand-in for the half-sphere primitive of the Rajawali build that the viewer library was made
 * with; the served Rajawali has none. It is the half of a sphere with positive z, built as the
 * served Sphere builds its rings, and carries a whole texture across that half, as a 180-degree
 * video needs.
 */
public class HalfSphere extends Object3D {

    public HalfSphere(float radius, int segmentsW, int segmentsH) {
        int vertexCount = (segmentsW + 1) * (segmentsH + 1);
        float[] vertices = new float[vertexCount * 3];
        float[] normals = new float[vertexCount * 3];
        float[] textureCoords = new float[vertexCount * 2];
        int[] indices = new int[segmentsW * segmentsH * 6];

        int vertex = 0;
        for (int j = 0; j <= segmentsH; j++) {
            double latitude = Math.PI * j / segmentsH;
            float y = (float) Math.cos(latitude);
            float ring = (float) Math.sin(latitude);
            for (int i = 0; i <= segmentsW; i++) {
                double longitude = Math.PI * i / segmentsW;
                float x = ring * (float) Math.cos(longitude);
                float z = ring * (float) Math.sin(longitude);
                normals[vertex * 3] = x;
                normals[vertex * 3 + 1] = y;
                normals[vertex * 3 + 2] = z;
                vertices[vertex * 3] = radius * x;
                vertices[vertex * 3 + 1] = radius * y;
                vertices[vertex * 3 + 2] = radius * z;
                textureCoords[vertex * 2] = (float) i / segmentsW;
                textureCoords[vertex * 2 + 1] = (float) j / segmentsH;
                vertex++;
            }
        }

        int index = 0;
        for (int j = 0; j < segmentsH; j++) {
            for (int i = 0; i < segmentsW; i++) {
                int topLeft = j * (segmentsW + 1) + i;
                int bottomLeft = topLeft + segmentsW + 1;
                indices[index++] = topLeft;
                indices[index++] = bottomLeft;
                indices[index++] = topLeft + 1;
                indices[index++] = topLeft + 1;
                indices[index++] = bottomLeft;
                indices[index++] = bottomLeft + 1;
            }
        }

        setData(vertices, normals, textureCoords, null, indices, true);
    }
}
