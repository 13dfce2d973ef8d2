/*
 * Stand-in for AndEngine (not served by any registry): the engine's vertex buffer manager. Nothing is
 * drawn, so there are no buffers to manage; entities only take it in their constructors.
 */
package org.andengine.opengl.vbo;

public class VertexBufferObjectManager {
}
